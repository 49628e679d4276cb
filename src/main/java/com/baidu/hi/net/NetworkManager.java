package com.baidu.hi.net;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The long connection to the IM server: one client socket, a reader thread that cuts the stream
 * into packets (header lines up to a blank line, then content-length bytes) and hands them to
 * the dispatcher, and a writer for the requests.
 */
public class NetworkManager {

    private static final String TAG = "NetworkManager";

    private static final AtomicInteger SEQUENCE = new AtomicInteger(1);

    private static volatile NetworkManager instance;

    /** Told when the connection goes down without disconnect() being called. */
    public interface ConnectionListener {
        void onConnectionLost();
    }

    private final CommandDispatcher dispatcher = new CommandDispatcher();

    private final RetryControl sender = new RetryControl(this);

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "im-timeouts");
        t.setDaemon(true);
        return t;
    });

    private volatile Socket socket;

    private OutputStream out;

    private volatile ConnectionListener connectionListener;

    private NetworkManager() {
        timer.scheduleWithFixedDelay(() -> dispatcher.expire(false), 1, 1, TimeUnit.SECONDS);
    }

    public static NetworkManager getInstance() {
        if (instance == null) {
            synchronized (NetworkManager.class) {
                if (instance == null) {
                    instance = new NetworkManager();
                }
            }
        }
        return instance;
    }

    /** Sequence number of the next packet; requests take one each, answers echo it. */
    public static int nextSequence() {
        return SEQUENCE.getAndIncrement();
    }

    public CommandDispatcher getDispatcher() {
        return dispatcher;
    }

    public RetryControl getSender() {
        return sender;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    /** Opens the socket to host:port (closing any earlier one) and starts reading. */
    public synchronized void connect(String host, int port, int timeoutMillis) throws IOException {
        close();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), timeoutMillis);
            s.setTcpNoDelay(true);
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ce) {
                e.addSuppressed(ce);
            }
            throw e;
        }
        socket = s;
        out = s.getOutputStream();
        final InputStream in = s.getInputStream();
        Thread reader = new Thread(() -> readLoop(s, in), "im-reader");
        reader.setDaemon(true);
        reader.start();
        LogUtil.i(TAG, "connected to " + host + ":" + port);
    }

    /**
     * Closes on purpose: the connection listener is not told, waiting requests time out now.
     * Listeners are called outside this object's lock, as one may hold its own lock and send.
     */
    public void disconnect() {
        synchronized (this) {
            close();
        }
        dispatcher.expire(true);
    }

    private void close() {
        Socket s = socket;
        socket = null;
        out = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                LogUtil.w(TAG, "close: " + e);
            }
        }
    }

    public int send(BaseCommand3 command) {
        return send(command, null);
    }

    /**
     * Writes the request; its answer goes to listener (or, with none, to the listeners of its
     * key). Returns the request's seq. Without a connection the request times out at once.
     */
    public int send(BaseCommand3 command, CommandListener listener) {
        byte[] bytes = command.toBytes();
        dispatcher.onSent(command, listener);
        synchronized (this) {
            try {
                if (out == null) {
                    throw new IOException("not connected");
                }
                out.write(bytes);
                out.flush();
                LogUtil.d(TAG, "sent " + command);
                return command.seq;
            } catch (IOException e) {
                LogUtil.w(TAG, "send failed " + command + ": " + e);
            }
        }
        dispatcher.fail(command.seq);
        return command.seq;
    }

    private void readLoop(Socket s, InputStream in) {
        try {
            byte[] packet;
            while ((packet = readPacket(in)) != null) {
                BaseResponse response = BaseResponse.parseResponse(packet);
                if (response == null) {
                    LogUtil.w(TAG, "bad packet: " + new String(packet, StandardCharsets.UTF_8));
                    continue;
                }
                LogUtil.d(TAG, "received " + response);
                dispatcher.dispatch(response);
            }
        } catch (IOException e) {
            LogUtil.w(TAG, "read: " + e);
        }
        boolean lost;
        synchronized (this) {
            lost = socket == s;
            if (lost) {
                close();
            }
        }
        if (lost) {
            dispatcher.expire(true);
            ConnectionListener l = connectionListener;
            if (l != null) {
                l.onConnectionLost();
            }
        }
    }

    /** One packet: header bytes through the blank line, then content-length body bytes. */
    static byte[] readPacket(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int contentLength = 0;
        StringBuilder line = new StringBuilder();
        boolean started = false;
        int b;
        while ((b = in.read()) != -1) {
            if (!started && (b == '\r' || b == '\n')) {
                continue;
            }
            started = true;
            buf.write(b);
            if (b == '\n') {
                String l = line.toString().trim();
                line.setLength(0);
                if (l.isEmpty()) {
                    break;
                }
                if (l.regionMatches(true, 0, "content-length:", 0, 15)) {
                    contentLength = Integer.parseInt(l.substring(15).trim());
                }
            } else if (b != '\r') {
                line.append((char) b);
            }
        }
        if (b == -1) {
            return null;
        }
        byte[] body = new byte[contentLength];
        int read = 0;
        while (read < contentLength) {
            int n = in.read(body, read, contentLength - read);
            if (n < 0) {
                return null;
            }
            read += n;
        }
        buf.write(body);
        return buf.toByteArray();
    }
}
