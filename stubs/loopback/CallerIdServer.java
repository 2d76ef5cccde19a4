// Loopback stand-in for the caller-ID SDK's backend (POST /api from CalldoradoCommunicationService):
// answers the config handshake with a server config (a new client id the first time), looks
// searched numbers (AES encrypted by the SDK) up in the directory file of its folder, and records
// spam reports and reviews there. Replies go in the SDK's reply transport (gzip + Base64 of the
// JSON). CalldoradoApplication.serverUrl (or meta-data com.calldorado.ServerUrl) points the SDK
// at url().
package loopback;

import android.util.Base64;

import com.calldorado.util.CryptoUtil;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

public class CallerIdServer extends LoopbackServer {

    /** One listing a line: number|name|type|business(0/1)|spam(0/1)|city|country */
    public static final String DIRECTORY = "directory.txt";
    public static final String SPAM_LOG = "spam.jsonl";
    public static final String REVIEW_LOG = "reviews.jsonl";

    private final AtomicInteger clients = new AtomicInteger();

    public CallerIdServer(File folder) throws IOException {
        super(folder);
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/api")) {
            respond(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
        JSONObject client = request.optJSONObject("client");
        String clid = client == null ? "0" : client.optString("clid", "0");
        JSONArray replies = new JSONArray();
        switch (request.optString("request")) {
            case "init":
            case "trigger":
                replies.put(config("0".equals(clid) ? "clid-" + clients.incrementAndGet() : clid));
                break;
            case "search":
                replies.put(search(request));
                break;
            case "spam-add":
                JSONArray spam = request.optJSONArray("spam");
                for (int i = 0; spam != null && i < spam.length(); i++) {
                    append(SPAM_LOG, spam.getJSONObject(i).put("clid", clid));
                }
                replies.put(new JSONObject().put("type", "command").put("command", "ack"));
                break;
            case "review":
                append(REVIEW_LOG, new JSONObject().put("clid", clid).put("client", client)
                        .put("time", System.currentTimeMillis()));
                replies.put(new JSONObject().put("type", "command").put("command", "ack"));
                break;
            default:
                respond(exchange, 400, "{\"error\":\"unknown request\"}");
                return;
        }
        respond(exchange, 200, transport(new JSONObject().put("replies", replies).toString()));
    }

    /** The server config of a client: handlers act at once (0 days), third-party libraries off. */
    private static JSONObject config(String clid) throws JSONException {
        return new JSONObject().put("type", "cfg").put("ret", 0).put("Frk", clid).put("resetDays", 0)
                .put("loadType", 0).put("vO1", true).put("QHm", false).put("ZqM", false).put("CiW", false)
                .put("Ykc", false).put("cDS", false).put("hMC", false).put("jrx", false).put("t0S", 1);
    }

    private JSONObject search(JSONObject request) throws IOException, JSONException {
        byte[] cipher = Base64.decode(request.getString("phone"), Base64.NO_WRAP);
        byte[] iv = Base64.decode(request.getString("iv"), Base64.NO_WRAP);
        String number = CryptoUtil.decrypt(cipher, iv);
        JSONObject reply = new JSONObject().put("type", "search").put("phone", number);
        String[] listing = lookUp(number);
        if (listing == null) {
            return reply.put("ret", 1).put("status", 100).put("items", new JSONArray());
        }
        JSONObject phone = new JSONObject().put("number", listing[0]).put("type", listing[2]);
        JSONObject address = new JSONObject().put("city", listing[5]).put("country", listing[6]);
        JSONObject item = new JSONObject().put("name", listing[1]).put("type", listing[2])
                .put("source", "directory").put("business", "1".equals(listing[3]))
                .put("spam", "1".equals(listing[4])).put("phones", new JSONArray().put(phone))
                .put("addresses", new JSONArray().put(address));
        return reply.put("ret", 0).put("status", 0).put("items", new JSONArray().put(item));
    }

    /** The listing whose number has the same digits, or null. */
    private String[] lookUp(String number) throws IOException {
        File file = new File(store, DIRECTORY);
        if (number == null || !file.exists()) {
            return null;
        }
        String digits = number.replaceAll("[^0-9]", "");
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f.length == 7 && f[0].replaceAll("[^0-9]", "").equals(digits)) {
                return f;
            }
        }
        return null;
    }

    private synchronized void append(String log, JSONObject entry) throws IOException {
        Writer w = new OutputStreamWriter(new FileOutputStream(new File(store, log), true), StandardCharsets.UTF_8);
        try {
            w.write(entry.toString());
            w.write('\n');
        } finally {
            w.close();
        }
    }

    /** gzip, then Base64. */
    private static String transport(String json) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(zipped);
        gz.write(json.getBytes(StandardCharsets.UTF_8));
        gz.close();
        return Base64.encodeToString(zipped.toByteArray(), Base64.NO_WRAP);
    }
}
