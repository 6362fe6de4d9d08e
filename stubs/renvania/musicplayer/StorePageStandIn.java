package renvania.musicplayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app store's details page, served on loopback: for the package named by the
 * "id" query it renders the listed version and its recent changes in the page's markup; an
 * unlisted package gets 404.
 */
public final class StorePageStandIn {

    private static HttpServer server;
    private static final Map<String, String[]> LISTINGS = new ConcurrentHashMap<String, String[]>();

    private StorePageStandIn() {}

    /** Lists a package with its version and recent changes. */
    public static void list(String packageName, String version, String... changes) {
        LISTINGS.put(packageName, new String[] {version, String.join("\n", changes)});
    }

    /** Takes a package off the store, as if it had never been listed. */
    public static void unlist(String packageName) {
        LISTINGS.remove(packageName);
    }

    /** The details page address for a package, starting the server on first use. */
    public static synchronized String address(String packageName) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/store/apps/details", exchange -> {
                String id = "";
                String query = exchange.getRequestURI().getQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    if (pair.startsWith("id=")) id = pair.substring(3);
                }
                String[] listing = LISTINGS.get(id);
                StringBuilder page = new StringBuilder("<html><body>");
                if (listing != null) {
                    page.append("<div itemprop=\"softwareVersion\">").append(listing[0]).append("</div>");
                    for (String change : listing[1].split("\n")) page.append("<div class=\"recent-change\">").append(change).append("</div>");
                }
                byte[] body = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(listing == null ? 404 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/store/apps/details?id=" + packageName + "&hl=en";
    }
}
