/*
 * Stand-in for the naming server and the address server, for the README's run, the example and the
 * tests. It answers queryNodes, the unit list and the env from a data file, read anew on each
 * request. Arguments: port (default 8080), data file (default stubs/server/hosts.json).
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

public class StubServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/hosts.json");
        start(port, data);
        System.out.println("stand-in server on localhost:" + port + " with " + data);
    }

    /**
     * Port 0 takes a free port: see getAddress() of the server returned.
     */
    public static HttpServer start(int port, final File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                int code = 200;
                String body;
                try {
                    body = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(),
                        JsonParser.parseString(new String(Files.readAllBytes(data.toPath()),
                            StandardCharsets.UTF_8)).getAsJsonObject());
                    if (body == null) {
                        code = 404;
                        body = "not found";
                    }
                } catch (RuntimeException e) {
                    code = 500;
                    body = "failed: " + e;
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private static String answer(String path, String query, JsonObject data) {
        JsonArray hosts = data.getAsJsonArray("hosts");
        if ("/vipserver/api/queryNodes".equals(path)) {
            JsonArray nodes = new JsonArray();
            for (String ip : param(query, "ips").split(",")) {
                for (JsonElement host : hosts) {
                    if (ip.equals(host.getAsJsonObject().get("ip").getAsString())) {
                        nodes.add(host);
                        break;
                    }
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("timestamp", System.currentTimeMillis());
            reply.add("armoryCacheMillis", data.get("armoryCacheMillis"));
            if (data.has("useAddressServer")) {
                reply.add("useAddressServer", data.get("useAddressServer"));
            }
            reply.add("nodes", nodes);
            return reply.toString();
        }
        if ("/diamond-server/unit-list".equals(path)) {
            Set<String> units = new LinkedHashSet<String>();
            for (JsonElement host : hosts) {
                units.add(host.getAsJsonObject().get("unit").getAsString() + "\n");
            }
            return String.join("", units);
        }
        if ("/env".equals(path)) {
            return data.get("env").getAsString() + "\n";
        }
        return null;
    }

    private static String param(String query, String name) {
        for (String pair : String.valueOf(query).split("&")) {
            if (pair.startsWith(name + "=")) {
                try {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return "";
    }
}
