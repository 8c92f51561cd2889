/*
 * Plain-socket HTTP server on one port, one thread per connection. GET /video streams the newest
 * JPEG from FrameSource as multipart/x-mixed-replace, each new array once; GET /api/... is answered
 * by Control.onApi as JSON, null meaning 404; any other path is 404.
 */
package com.zz.phonecam;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * start, stop and restart are synchronized on the instance, and a non-null serverSocket marks a
 * running server; each accepted socket stays in conns from accept until its serve thread's finally
 * removes it.
 */
public class MjpegServer {

    private static final String TAG = "PhoneCam";
    /**
     * Written as "--phonecamframe" before every JPEG part and named in the Content-Type header, so
     * viewers can split the stream.
     */
    private static final String BOUNDARY = "phonecamframe";

    /**
     * Polled every 10 ms or so by each /video connection; a frame is sent only when the returned
     * array is a different object from the last one sent, so a source that refilled one array in
     * place would have its later frames skipped.
     */
    public interface FrameSource { byte[] latestJpeg(); }

    /**
     * Gets the path with "/api/" still on it and the text after '?', or null when the target has
     * no '?'.
     */
    public interface Control { String onApi(String path, String q); }

    private final int port;
    private final FrameSource frames;
    private final Control control;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    /** Open connections, closed by stop() so that streams end with the server. */
    private final Set<Socket> conns = new HashSet<>();
    /**
     * Raised on entry to stream and lowered in its finally, so a viewer that hangs up is counted
     * until the next frame write fails.
     */
    private final AtomicInteger clients = new AtomicInteger();

    public MjpegServer(int port, FrameSource frames, Control control, Context ctx) {
        this.port = port;
        this.frames = frames;
        this.control = control;
    }

    /**
     * A call while running returns at once; a failed bind is only logged and leaves serverSocket
     * null, so a later start can try again.
     */
    public synchronized void start() {
        if (serverSocket != null) return;
        try {
            final ServerSocket ss = new ServerSocket();
            // SO_REUSEADDR must be set before bind; it lets restart bind the same port while
            // connections of the old server linger in TIME_WAIT.
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(port));
            serverSocket = ss;
            acceptThread = new Thread(new Runnable() { @Override public void run() { acceptLoop(ss); } },
                    "phonecam-http");
            acceptThread.start();
            Log.i(TAG, "http server on port " + port);
        } catch (IOException e) {
            Log.e(TAG, "http server start failed", e);
        }
    }

    public synchronized void stop() {
        if (serverSocket == null) return;
        // Closing the socket makes the blocked accept() throw, and acceptLoop then ends because
        // isClosed is true.
        closeQuietly(serverSocket);
        serverSocket = null;
        // The port is only released once the thread blocked in accept() has left it.
        try {
            acceptThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        List<Socket> open;
        // Copied under the lock because serve threads remove their sockets from conns while these
        // are being closed.
        synchronized (conns) { open = new ArrayList<>(conns); }
        // A closed /video socket makes the next write in stream throw, which is how streams end.
        for (Socket s : open) closeQuietly(s);
    }

    public synchronized void restart() {
        stop();
        start();
    }

    /** Number of open /video connections. */
    public int clientCount() { return clients.get(); }

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                final Socket s = ss.accept();
                synchronized (conns) { conns.add(s); }
                new Thread(new Runnable() { @Override public void run() { serve(s); } },
                        "phonecam-conn").start();
            } catch (IOException e) {
                if (!ss.isClosed()) Log.w(TAG, "accept failed", e);
            }
        }
    }

    private void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            if (line == null) return;
            for (String h = in.readLine(); h != null && h.length() > 0; h = in.readLine()) { /* headers unused */ }
            String[] parts = line.split(" ");
            // For "GET /api/zoom?x=2 HTTP/1.1" the target is "/api/zoom?x=2", giving path
            // "/api/zoom" and q "x=2"; a line with no space gives "/", which ends as 404.
            String target = parts.length > 1 ? parts[1] : "/";
            int qi = target.indexOf('?');
            String path = qi < 0 ? target : target.substring(0, qi);
            String q = qi < 0 ? null : target.substring(qi + 1);
            OutputStream out = s.getOutputStream();
            if (path.equals("/video")) {
                stream(out);
                return;
            }
            String body = path.startsWith("/api/") ? control.onApi(path, q) : null;
            if (body == null) respond(out, "404 Not Found", "text/plain", "not found");
            else respond(out, "200 OK", "application/json; charset=utf-8", body);
        } catch (IOException e) {
            Log.d(TAG, "connection ended: " + e);
        } finally {
            synchronized (conns) { conns.remove(s); }
            closeQuietly(s);
        }
    }

    private void stream(OutputStream out) throws IOException {
        clients.incrementAndGet();
        try {
            out.write(("HTTP/1.0 200 OK\r\nConnection: close\r\nCache-Control: no-cache\r\n"
                    + "Content-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            byte[] sent = null;
            while (true) {
                byte[] jpg = frames.latestJpeg();
                // Compared by reference: the same array is never sent twice in a row, while an
                // equal copy in a new array is sent again.
                if (jpg == null || jpg == sent) {
                    Thread.sleep(10);
                    continue;
                }
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.write(jpg);
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                sent = jpg;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            clients.decrementAndGet();
        }
    }

    private static void respond(OutputStream out, String status, String type, String body) throws IOException {
        // Length counts UTF-8 bytes, not characters, so non-ASCII JSON gets the right
        // Content-Length.
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 " + status + "\r\nConnection: close\r\nContent-Type: " + type
                + "\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try { c.close(); } catch (IOException ignore) {}
    }
}
