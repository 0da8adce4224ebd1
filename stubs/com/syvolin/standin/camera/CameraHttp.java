// Stand-in for the camera (a device), not part of the app: the camera's small HTTP/1.1 server on loopback.
// Plain sockets, because com.sun.net.httpserver answers 400 to the request lines OkHttp sends here
// (the query keeps JSON's { } [ ] | unescaped, which java.net.URI rejects).
package com.syvolin.standin.camera;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

final class CameraHttp {
    interface Handler {
        Reply handle(Request request) throws Exception;
    }

    static final class Request {
        String method, query;
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];

        /** A query parameter, URL-decoded ('+' is a space, as URLEncoder writes it). */
        String param(String name) throws UnsupportedEncodingException {
            if (query == null) return null;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (key.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
            return null;
        }

        /** The content of the multipart/form-data part with this name, or null. */
        byte[] part(String name) {
            String type = headers.get("content-type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (b < 0) return null;
            String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length + 2; // skip CRLF after the delimiter
                int next = indexOf(body, delim, start);
                if (next < 0) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd > 0 && headEnd < next) {
                    String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                    if (head.contains("name=\"" + name + "\"")) { // the content ends with CRLF before the delimiter
                        return Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                    }
                }
                pos = next;
            }
            return null;
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final ServerSocket server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "camera-standin-http");
        t.setDaemon(true);
        return t;
    });
    private final Handler handler;

    CameraHttp(int port, Handler handler) throws IOException {
        this.handler = handler;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        pool.execute(this::acceptLoop);
    }

    int port() {
        return server.getLocalPort();
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One request per connection; the reply closes it (the app sends Connection: close). */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] line = readLine(in).split(" ");
            if (line.length < 2) return;
            Request request = new Request();
            request.method = line[0];
            int q = line[1].indexOf('?');
            request.query = q < 0 ? null : line[1].substring(q + 1);
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int c = h.indexOf(':');
                if (c > 0) request.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            request.body = readBody(in, request.headers);
            Reply reply;
            try {
                reply = handler.handle(request);
            } catch (Exception e) {
                reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            // Every status other than 200 goes out with the reason phrase "Error" rather than the
            // standard HTTP/1.1 phrase for that code, such as "Not Found".
            String head = "HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Error") + "\r\nContent-Type: "
                    + reply.type + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Only a Content-Length body is read, so a chunked request body comes out empty here,
        // whereas an HTTP/1.1 server would decode the chunks.
        if (headers.containsKey("content-length")) {
            copy(in, buf, Long.parseLong(headers.get("content-length")));
        }
        return buf.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, long n) throws IOException {
        byte[] b = new byte[8192];
        while (n > 0) {
            int r = in.read(b, 0, (int) Math.min(b.length, n));
            if (r < 0) throw new IOException("body cut short");
            out.write(b, 0, r);
            n -= r;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
