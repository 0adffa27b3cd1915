// Stand-in for the servers the code reaches (app services, gifting, geo lookup, notification lists and
// images, the analytics stream): one small HTTP server on 127.0.0.1 that serves the files of the folder
// a run gives it, and hands requests under a registered path to that path's handler.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StandInServer {
    private static StandInServer current;

    private final HttpServer server;
    private final File root;

    private StandInServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        handle("/kinesis/", new KinesisHandler());
        handle("/gifting/", new GiftingHandler(root));
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1 over the files of root, in place of the one running. */
    public static synchronized StandInServer start(File root) throws IOException {
        stop();
        current = new StandInServer(root);
        return current;
    }

    /** The running server, or null. */
    public static synchronized StandInServer current() {
        return current;
    }

    public static synchronized void stop() {
        if (current != null) {
            current.server.stop(0);
            current = null;
        }
    }

    /** The base URL, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Requests under path go to handler rather than to the files. */
    public void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            respond(exchange, 404, new byte[0]);
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(file.lastModified())));
        respond(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    /** Sends status and body; a HEAD request gets the length alone. */
    public static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }
}
