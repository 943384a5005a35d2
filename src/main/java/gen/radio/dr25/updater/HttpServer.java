/*
 * Wraps the JDK HTTP server so callers can register handlers, then start and stop it. Requests run
 * on a one-thread pool, so one exchange is handled at a time.
 */
package gen.radio.dr25.updater;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpServer {
    private final com.sun.net.httpserver.HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(1);

    public HttpServer(int port) throws IOException {
        // Any port outside 1..65534 falls back to 8080. For example, 0 or 70000 gives 8080.
        if (port <= 0 || port >= 65535 )
            port = 8080;

        server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(port), 50);
        server.setExecutor(executor);
    }

    public HttpContext createContext(String context, HttpHandler handler) {
         if (server != null)
             return server.createContext(context, handler);
         return null;
     }

    public void start() {
        server.start();
    }

    public void stop() {
        // Waits up to one second for open exchanges, then ends the worker pool.
        server.stop(1);
        executor.shutdown();
    }
}
