// Loopback stand-in for the SpRecord REST API the app's SpRecordClient calls: accounts/token,
// accounts/isset, users/plan and records (multipart upload). Accounts are e-mail/token pairs
// registered with addAccount; uploads with an unknown user token are refused (HTTP 401). Each
// upload is kept as the file plus a ".fields" file with the form fields.
package loopback;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class SpRecordServer extends LoopbackServer {

    private final Map<String, String> tokensByEmail = new HashMap<>();

    public SpRecordServer(File uploadFolder) throws IOException {
        super(uploadFolder);
    }

    public synchronized void addAccount(String email, String token) {
        tokensByEmail.put(email, token);
    }

    /** A received recording by its file name. */
    public File upload(String fileName) {
        return new File(store, fileName);
    }

    /** The form fields sent with a received recording. */
    public Properties fields(String fileName) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new java.io.FileInputStream(new File(store, fileName + ".fields"))) {
            p.load(in);
        }
        return p;
    }

    private synchronized boolean known(String token) {
        return token != null && tokensByEmail.containsValue(token);
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange);
        if (path.equals("/accounts/token")) {
            String token;
            synchronized (this) {
                token = tokensByEmail.get(q.get("email"));
            }
            if (token == null) {
                fail(exchange, 404);
            } else {
                ok(exchange, new JSONObject().put("token", token));
            }
        } else if (path.equals("/accounts/isset")) {
            if (known(q.get("user"))) {
                ok(exchange, new JSONObject());
            } else {
                fail(exchange, 401);
            }
        } else if (path.equals("/users/plan")) {
            if (known(q.get("user"))) {
                ok(exchange, new JSONObject().put("pay", false));
            } else {
                fail(exchange, 401);
            }
        } else if (path.equals("/records") && exchange.getRequestMethod().equals("POST")) {
            record(exchange);
        } else {
            respond(exchange, 404, "{}");
        }
    }

    private void record(HttpExchange exchange) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        MimeMultipart form = new MimeMultipart(new ByteArrayDataSource(body(exchange), type));
        Properties fields = new Properties();
        String fileName = null;
        byte[] file = null;
        for (int i = 0; i < form.getCount(); i++) {
            BodyPart part = form.getBodyPart(i);
            String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
            byte[] value = read(part.getInputStream());
            if ("file".equals(name)) {
                fileName = new File(part.getFileName()).getName();
                file = value;
            } else {
                fields.setProperty(name, new String(value, "UTF-8"));
            }
        }
        if (!known(fields.getProperty("user"))) {
            respond(exchange, 401, "{\"success\":false,\"data\":{\"status\":401}}");
            return;
        }
        if (fileName == null) {
            respond(exchange, 400, "{\"success\":false,\"data\":{\"status\":400}}");
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(store, fileName))) {
            out.write(file);
        }
        try (FileOutputStream out = new FileOutputStream(new File(store, fileName + ".fields"))) {
            fields.store(out, null);
        }
        ok(exchange, new JSONObject().put("name", fileName));
    }

    private static void ok(HttpExchange exchange, JSONObject data) throws Exception {
        respond(exchange, 200, new JSONObject().put("success", true).put("data", data).toString());
    }

    private static void fail(HttpExchange exchange, int status) throws Exception {
        respond(exchange, 200, new JSONObject().put("success", false)
                .put("data", new JSONObject().put("status", status)).toString());
    }
}
