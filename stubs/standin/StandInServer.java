// Stand-in for the maker's ad and promotion servers, which can't be had: an HTTP proxy on this machine
// for the wallpaper's own URLs (http.proxyHost, http.proxyPort). GET http://HOST/PATH answers from the
// file ROOT/HOST/PATH: a .php file's next line, in turn, or any other file whole.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
    private final HttpServer server;
    private final File root;
    private final Map<File, Integer> linesServed = new HashMap<>();

    public StandInServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public StandInServer() throws IOException {
        this(new File("stubs/data"));
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getHost() + exchange.getRequestURI().getPath());
        byte[] body = new byte[0];
        if (file.isFile() && file.getName().endsWith(".php")) {
            List<String> lines = Files.readAllLines(file.toPath());
            body = lines.get((linesServed.merge(file, 1, Integer::sum) - 1) % lines.size()).getBytes("UTF-8");
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
