// Loopback stand-in for the debug-config server of the SDK's debug screen
// (AdvertisingIdTask.debugConfigUrl points at configUrl()): POST keeps the client's request body
// (last in posted.json of its folder), GET serves the reply set with setConfig, or 404 before that.
package loopback;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DebugConfigServer extends LoopbackServer {

    public static final String POSTED = "posted.json";

    private volatile String config;
    private volatile int served;

    public DebugConfigServer(File folder) throws IOException {
        super(folder);
    }

    /** The reply the next GET serves ({"replies": [...]}). */
    public void setConfig(String json) {
        config = json;
    }

    /** How many GETs got the config. */
    public int served() {
        return served;
    }

    public String configUrl() {
        return url() + "/api/rootObject";
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestURI().getPath().equals("/api/rootObject")) {
            respond(exchange, 404, "{}");
        } else if ("POST".equals(exchange.getRequestMethod())) {
            Files.write(new File(store, POSTED).toPath(), body(exchange));
            respond(exchange, 200, "{}");
        } else if (config != null) {
            served++;
            respond(exchange, 200, config);
        } else {
            respond(exchange, 404, "{}");
        }
    }
}
