/*
 * Stand-in for the maker's news feed server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that serves one RSS 2.0 file (stubs/feed/news.rss by default) at every path. The app
 * reaches it through the url_RSSNews setting. Run alone: java stubs/feed/RssFeedServer.java [port] [file]
 */
package feed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class RssFeedServer implements AutoCloseable {
    public static final String DEFAULT_FEED = "stubs/feed/news.rss";

    private final HttpServer server;

    private RssFeedServer(HttpServer pServer) {
        server = pServer;
    }

    /** Serves pFeed on 127.0.0.1:pPort until closed; each request reads the file anew. */
    public static RssFeedServer start(int pPort, Path pFeed) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(pFeed);
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new RssFeedServer(server);
    }

    /** The port of a URL such as the app's url_RSSNews setting. */
    public static int port(String pUrl) {
        return java.net.URI.create(pUrl).getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] pArgs) throws IOException {
        int port = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8765;
        start(port, Paths.get(pArgs.length > 1 ? pArgs[1] : DEFAULT_FEED));
        System.out.println("feed on http://127.0.0.1:" + port + "/news.rss");
    }
}
