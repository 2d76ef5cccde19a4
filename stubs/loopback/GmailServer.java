// Loopback stand-in for the Gmail API v1 endpoints the app calls: users.labels.list and
// users.messages.send (JSON "raw" form and the message/rfc822 media upload). Each sent mail is
// kept as an .eml file; a call without a bearer token is refused (HTTP 401).
package loopback;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

public class GmailServer extends LoopbackServer {

    private int sent;

    public GmailServer(File mailFolder) throws IOException {
        super(mailFolder);
    }

    /** Root URL for Gmail.Builder.setRootUrl. */
    public String rootUrl() {
        return url() + "/";
    }

    /** The sent mails, oldest first. */
    public File[] sentMails() {
        File[] mails = store.listFiles((dir, name) -> name.endsWith(".eml"));
        Arrays.sort(mails);
        return mails;
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        if (bearer(exchange) == null) {
            respond(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.matches("/gmail/v1/users/[^/]+/labels") && exchange.getRequestMethod().equals("GET")) {
            JSONArray labels = new JSONArray();
            for (String name : new String[]{"INBOX", "SENT"}) {
                labels.put(new JSONObject().put("id", name).put("name", name).put("type", "system"));
            }
            respond(exchange, 200, new JSONObject().put("labels", labels).toString());
        } else if (path.matches("/gmail/v1/users/[^/]+/messages/send")) {
            JSONObject message = new JSONObject(new String(body(exchange), "UTF-8"));
            keep(exchange, Base64.getUrlDecoder().decode(message.getString("raw")));
        } else if (path.matches("/upload/gmail/v1/users/[^/]+/messages/send")) {
            keep(exchange, body(exchange));
        } else {
            respond(exchange, 404, "{}");
        }
    }

    private synchronized void keep(HttpExchange exchange, byte[] mail) throws Exception {
        sent++;
        try (FileOutputStream out = new FileOutputStream(new File(store, String.format("%05d.eml", sent)))) {
            out.write(mail);
        }
        String id = Integer.toHexString(0x1000 + sent);
        respond(exchange, 200, new JSONObject().put("id", id).put("threadId", id)
                .put("labelIds", new JSONArray().put("SENT")).toString());
    }
}
