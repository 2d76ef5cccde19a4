// Loopback stand-in for the news feed host of the caller-ID SDK's after-call news card: serves
// GET /rss as an RSS 2.0 document built from the items listed in the feed file of its folder.
// ClientConfig.setNewsFeedUrl(url() + "/rss") points the news card at it.
package loopback;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class NewsFeedServer extends LoopbackServer {

    /** One item a line: title|description|link|pubDate */
    public static final String FEED = "feed.txt";

    public NewsFeedServer(File folder) throws IOException {
        super(folder);
    }

    /** Adds an item at the end of the feed. */
    public void addItem(String title, String description, String link, String pubDate) throws IOException {
        String line = title + "|" + description + "|" + link + "|" + pubDate + "\n";
        Files.write(new File(store, FEED).toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        if (!"GET".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/rss")) {
            respond(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>News</title><link>" + url() + "</link><description>News</description>\n");
        File feed = new File(store, FEED);
        if (feed.exists()) {
            for (String line : Files.readAllLines(feed.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|", -1);
                if (f.length < 4) {
                    continue;
                }
                xml.append("<item><title>").append(escape(f[0])).append("</title><description>").append(escape(f[1]))
                        .append("</description><link>").append(escape(f[2])).append("</link><pubDate>").append(escape(f[3]))
                        .append("</pubDate></item>\n");
            }
        }
        xml.append("</channel></rss>\n");
        byte[] bytes = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
