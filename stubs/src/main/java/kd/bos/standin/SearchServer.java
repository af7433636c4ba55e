/*
 * Part of the platform stand-in: the search server the ES client talks to, a small HTTP server on
 * 127.0.0.1 (a free port). It answers HEAD / (the client's ping) with 200 while available and 503
 * otherwise, counts the pings, and answers any other request with 404.
 */
package kd.bos.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SearchServer {

    private final HttpServer server;

    private final AtomicInteger pings = new AtomicInteger();

    private volatile boolean available = true;

    private SearchServer(HttpServer server) {
        this.server = server;
    }

    public static SearchServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        SearchServer searchServer = new SearchServer(http);
        http.createContext("/", searchServer::answer);
        http.start();
        return searchServer;
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 404;
        if ("HEAD".equals(exchange.getRequestMethod()) && "/".equals(exchange.getRequestURI().getPath())) {
            pings.incrementAndGet();
            status = available ? 200 : 503;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public int getPings() {
        return pings.get();
    }

    public void stop() {
        server.stop(0);
    }
}
