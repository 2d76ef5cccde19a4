// Loopback stand-in for the Dropbox API v2 endpoints the app's DbxClientV2 calls: files/upload,
// files/move_v2, files/delete_v2. The app folder is a local folder; a call with another access
// token than the linked account's is refused as invalid_access_token (HTTP 401).
package loopback;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxServer extends LoopbackServer {

    private final String accessToken;

    public DropboxServer(File appFolder, String accessToken) throws IOException {
        super(appFolder);
        this.accessToken = accessToken;
    }

    /** The stored file for a Dropbox path like "/allcalls/a.mp3". */
    public File file(String dropboxPath) {
        return new File(store, dropboxPath);
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        if (!accessToken.equals(bearer(exchange))) {
            respond(exchange, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/2/files/upload")) {
            JSONObject arg = new JSONObject(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
            File target = file(arg.getString("path"));
            target.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(target)) {
                out.write(body(exchange));
            }
            respond(exchange, 200, metadata(arg.getString("path"), target).toString());
        } else if (path.equals("/2/files/move_v2")) {
            JSONObject arg = new JSONObject(new String(body(exchange), "UTF-8"));
            File from = file(arg.getString("from_path"));
            File to = file(arg.getString("to_path"));
            to.getParentFile().mkdirs();
            if (!from.isFile() || !from.renameTo(to)) {
                notFound(exchange, "from_lookup");
                return;
            }
            respond(exchange, 200, new JSONObject().put("metadata", metadata(arg.getString("to_path"), to)).toString());
        } else if (path.equals("/2/files/delete_v2")) {
            JSONObject arg = new JSONObject(new String(body(exchange), "UTF-8"));
            File target = file(arg.getString("path"));
            if (!target.isFile()) {
                notFound(exchange, "path_lookup");
                return;
            }
            JSONObject md = metadata(arg.getString("path"), target);
            target.delete();
            respond(exchange, 200, new JSONObject().put("metadata", md).toString());
        } else {
            respond(exchange, 404, "{}");
        }
    }

    private static void notFound(HttpExchange exchange, String tag) throws IOException {
        respond(exchange, 409, "{\"error_summary\":\"" + tag + "/not_found/\",\"error\":{\".tag\":\"" + tag
                + "\",\"" + tag + "\":{\".tag\":\"not_found\"}}}");
    }

    private static JSONObject metadata(String dropboxPath, File file) throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = utc.format(new Date(file.lastModified()));
        return new JSONObject()
                .put(".tag", "file")
                .put("name", file.getName())
                .put("id", "id:" + Integer.toHexString(dropboxPath.toLowerCase(Locale.US).hashCode()))
                .put("client_modified", modified)
                .put("server_modified", modified)
                .put("rev", String.format(Locale.US, "%016x", file.lastModified()))
                .put("size", file.length())
                .put("path_lower", dropboxPath.toLowerCase(Locale.US))
                .put("path_display", dropboxPath);
    }
}
