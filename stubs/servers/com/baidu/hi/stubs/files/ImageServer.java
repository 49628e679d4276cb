package com.baidu.hi.stubs.files;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stands in on 127.0.0.1 for the image server whose address the IM server hands out (imagesvr),
 * speaking the binary packets of com.baidu.hi.image: a 36-byte little-endian header (version,
 * command, seq, uid, session, body length) and a body. It answers 2 (authorise) with 26 bytes,
 * 37 (upload: md5, kind, extension, bytes) by storing the bytes under their md5, 40 (fetch: name,
 * kind) with the stored image behind a 60-byte description, and 47 (thumbnail) with a thumbnail it
 * makes of the stored image (at most 120 pixels a side, PNG) behind a 138-byte description.
 * Answers carry the command with the top bit set; status 0 is success, 404 an unknown name.
 *
 * <pre>
 * ImageServer images = new ImageServer(0).start();
 * Hosts.im().setImagePort(images.getPort());     // before the app logs in (imagesvr)
 * </pre>
 */
public class ImageServer implements Closeable {
    private static final int THUMB = 120;

    private final ServerSocket socket;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public ImageServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public ImageServer start() {
        Thread t = new Thread(this::acceptLoop, "image-server-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The stored bytes of an image (by md5), null when none. */
    public byte[] image(String md5) {
        return images.get(md5);
    }

    /** Keeps an image under its md5, as another client's upload would. */
    public void put(String md5, byte[] data) {
        images.put(md5, data);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "image-server-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            while (true) {
                byte[] head = new byte[36];
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                h.getShort();
                short command = h.getShort();
                int seq = h.getInt();
                long uid = h.getLong();
                h.getLong();
                byte[] body = new byte[h.getInt()];
                in.readFully(body);
                out.write(answer(command, seq, uid, ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)));
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the line
        }
    }

    private byte[] answer(short command, int seq, long uid, ByteBuffer body) throws IOException {
        switch (command) {
            case 2:
                return packet(command, seq, uid, new byte[26]);
            case 37: {
                String md5 = text(body, 32);
                body.getInt();
                text(body, 16);
                byte[] data = new byte[body.remaining()];
                body.get(data);
                images.put(md5, data);
                return packet(command, seq, uid, info(40, 0, 0, md5).array());
            }
            case 40:
            case 47: {
                String name = text(body, 32);
                byte[] image = images.get(name);
                BufferedImage picture = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
                byte[] data = image == null ? new byte[0] : command == 40 ? image : thumbnail(picture);
                ByteBuffer info = info(command == 40 ? 60 : 138, image == null ? 404 : 0, data.length, null);
                info.putInt(image == null ? 0 : image.length);
                info.putInt(picture == null ? 0 : picture.getWidth()).putInt(picture == null ? 0 : picture.getHeight());
                info.put(fixed(name));
                byte[] all = new byte[info.capacity() + data.length];
                System.arraycopy(info.array(), 0, all, 0, info.capacity());
                System.arraycopy(data, 0, all, info.capacity(), data.length);
                return packet(command, seq, uid, all);
            }
            default:
                return packet(command, seq, uid, info(40, 400, 0, "").array());
        }
    }

    /** A description block of the given size: status, data length, then (short form) the md5. */
    private static ByteBuffer info(int size, int status, int dataLen, String md5) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(status).putInt(dataLen);
        if (md5 != null) {
            b.put(fixed(md5));
        }
        return b;
    }

    private static byte[] thumbnail(BufferedImage picture) throws IOException {
        if (picture == null) {
            return new byte[0];
        }
        double scale = Math.min(1.0, (double) THUMB / Math.max(picture.getWidth(), picture.getHeight()));
        int w = Math.max(1, (int) (picture.getWidth() * scale));
        int hgt = Math.max(1, (int) (picture.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, hgt, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(picture, 0, 0, w, hgt, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "png", out);
        return out.toByteArray();
    }

    private static byte[] packet(short command, int seq, long uid, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(36 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 3).putShort((short) (command | 0x8000)).putInt(seq).putLong(uid).putLong(0).putInt(body.length);
        // The header's fields fill 28 of its 36 bytes; the body starts after the whole header.
        b.position(36);
        return b.put(body).array();
    }

    private static String text(ByteBuffer b, int length) {
        byte[] bytes = new byte[length];
        b.get(bytes);
        return new String(bytes, StandardCharsets.US_ASCII).trim();
    }

    private static byte[] fixed(String text) {
        byte[] out = new byte[32];
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, out, 0, Math.min(32, b.length));
        return out;
    }
}
