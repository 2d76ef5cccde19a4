// Loopback stand-in for the measurement SDK's servers (com.pritavex.sdk.framework): the
// configuration service (GET /dsc: the JSON configuration with its expiry, salt and SHA-256
// signature headers, whose names are case-sensitive, hence a plain socket server), the upload
// server (POST /upload: keeps each export or log zip under its file name) and the throughput test
// files (GET /download/<size>KB.bin, POST /upload-test). HTTP/1.0 on 127.0.0.1, a free port.
package loopback;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class MeasurementServer {
    private final File store;
    private final ServerSocket server;
    private volatile String config = "{}";

    public MeasurementServer(File uploadFolder) throws IOException {
        store = uploadFolder;
        store.mkdirs();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (Exception e) {
                    // one failed exchange; the next is served
                }
            }
        }, "measurement-server");
        thread.setDaemon(true);
        thread.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The configuration the service hands out from now on. */
    public void setConfig(String json) {
        config = json;
    }

    /** A received upload by its file name. */
    public File upload(String fileName) {
        return new File(store, fileName);
    }

    private void serve(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        String[] request = readLine(in).split(" ");
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);
        String target = request[1];
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        OutputStream out = socket.getOutputStream();
        if (path.startsWith("/dsc")) {
            long now = System.currentTimeMillis() / 1000L;
            String salt = Base64.getEncoder().encodeToString(
                    String.valueOf(now + 3600L).getBytes(StandardCharsets.UTF_8));
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((salt + config).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            respond(out, config.getBytes(StandardCharsets.UTF_8), "uTimeSeconds: " + now,
                    "uTimeSecondsSalt: " + salt, "Signature0: " + hex);
        } else if (path.startsWith("/upload-test")) {
            respond(out, ("{\"received\":" + length + "}").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/upload")) {
            String name = "upload.zip";
            for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
                if (pair.startsWith("file=")) {
                    name = new File(URLDecoder.decode(pair.substring(5), "UTF-8")).getName();
                }
            }
            try (OutputStream file = new FileOutputStream(new File(store, name))) {
                file.write(body);
            }
            respond(out, ("{\"stored\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/download/")) {
            int kb = Integer.parseInt(path.substring("/download/".length()).replace("KB.bin", ""));
            respond(out, new byte[kb * 1024]);
        } else {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.flush();
    }

    private static void respond(OutputStream out, byte[] body, String... headers) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.0 200 OK\r\n");
        for (String header : headers) {
            head.append(header).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }
}
