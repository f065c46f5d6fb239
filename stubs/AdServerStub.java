// Stand-in for the SDK's outside ad server, for tests and local runs: it serves only the files it is given and makes up no ad.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServerStub {
    private static final Pattern SLOTID = Pattern.compile("\"slotid\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final File dir;
    private final List<String> requests = new ArrayList<>();
    private final List<String> bodies = new ArrayList<>();

    public AdServerStub(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    public synchronized List<String> bodies() { return new ArrayList<>(bodies); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                requests.add(method + " " + path + (query == null ? "" : "?" + query));
                if ("POST".equals(method)) bodies.add(body);
            }
            String name;
            if ("POST".equals(method) && (path.endsWith("/get.php") || path.endsWith("/video.php"))) {
                Matcher m = SLOTID.matcher(body);
                name = m.find() ? m.group(1) + ".json" : null;
            } else if ("GET".equals(method) && path.endsWith("/config.php")) {
                name = "config.json";
            } else {
                name = path.substring(path.lastIndexOf('/') + 1);
            }
            byte[] out = new byte[0];
            File f = name == null || name.contains("/") || name.contains("\\") ? null : new File(dir, name);
            if (f != null && f.isFile()) {
                out = Files.readAllBytes(f.toPath());
                if (name.endsWith(".json")) ex.getResponseHeaders().set("Content-Type", "application/json");
            }
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                try (OutputStream os = ex.getResponseBody()) { os.write(out); }
            }
        } finally {
            ex.close();
        }
    }

    public static void main(String[] args) throws IOException {
        AdServerStub stub = new AdServerStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("AdServerStub listening on http://127.0.0.1:" + stub.port() + " serving " + args[1]);
    }
}
