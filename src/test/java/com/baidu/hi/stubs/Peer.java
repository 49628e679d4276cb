package com.baidu.hi.stubs;

import com.baidu.hi.stubs.im.ImPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The other account in a test: a second client on a raw socket to the IM stand-in, speaking
 * its packets, so a test can see what the app sends and send to the app.
 */
public final class Peer implements AutoCloseable {

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final AtomicInteger seq = new AtomicInteger(1);

    public Peer(String account, String password) throws IOException {
        this(account, password, "8", "");
    }

    /** Signed in from that platform (2 a PC) and device. */
    public Peer(String account, String password, String platform, String device) throws IOException {
        socket = new Socket("127.0.0.1", Hosts.im().getPort());
        socket.setSoTimeout(10000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        if (!"200".equals(call(packet("user", "login").put("account", account).put("password", password)
                .put("platform", platform).put("device_id", device)).get("code"))) {
            throw new IOException("login refused: " + account);
        }
        call(packet("user", "login_ready").body("<login/>"));
    }

    /** A request packet with the next seq. */
    public ImPacket packet(String module, String method) {
        return new ImPacket(module, "1.0", "R", seq.getAndIncrement()).put("method", method);
    }

    public void send(ImPacket p) throws IOException {
        out.write(p.toBytes());
        out.flush();
    }

    /** Sends and waits for the answer of the same command. */
    public ImPacket call(ImPacket p) throws IOException {
        send(p);
        return readUntil(p.key());
    }

    /** Reads packets until one of {@code key} ("module:method") comes; null when the line ends. */
    public ImPacket readUntil(String key) throws IOException {
        while (true) {
            ImPacket p = ImPacket.read(in);
            if (p == null || p.key().equals(key)) {
                return p;
            }
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
