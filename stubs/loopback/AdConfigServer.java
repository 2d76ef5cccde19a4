// Loopback stand-in for the ad-config server AdParamsAsyncTask reads (GET /ads.txt): it serves
// the JSON it was given with setConfig, or 404 before that.
package loopback;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;

public class AdConfigServer extends LoopbackServer {

    private volatile String config;

    public AdConfigServer(File folder) throws IOException {
        super(folder);
    }

    public void setConfig(String json) {
        config = json;
    }

    /** URL of the config file. */
    public String configUrl() {
        return url() + "/ads.txt";
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        if (exchange.getRequestURI().getPath().equals("/ads.txt") && config != null) {
            respond(exchange, 200, config);
        } else {
            respond(exchange, 404, "{}");
        }
    }
}
