// Stand-in for the app's server (not the real one): run `java stubs/ApiServer.java [port]` from the
// project's root (port 8080 by default). Users (email,password,name) and song titles come from
// users.txt and songs.txt beside it.
//   /verify?email=&password=  ->  {"code":"0"} or {"code":"-1","message":...}
//   /songs[?email=]           ->  {"code":"0","songs":[...]} and, for a known user, "name" and "email"
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(
                new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String[] user = null;
            for (String line : read("users.txt")) {
                String[] u = line.split(",", 3);
                if (u[0].equals(query.get("email"))) {
                    user = u;
                }
            }
            String reply;
            if (exchange.getRequestURI().getPath().equals("/verify")) {
                reply = user != null && user[1].equals(query.get("password"))
                        ? "{\"code\":\"0\",\"message\":\"OK\"}"
                        : "{\"code\":\"-1\",\"message\":\"Wrong email or password\"}";
            } else {
                StringBuilder songs = new StringBuilder();
                for (String title : read("songs.txt")) {
                    songs.append(songs.length() == 0 ? "" : ",").append(quote(title));
                }
                reply = "{\"code\":\"0\",\"songs\":[" + songs + "]"
                        + (user == null ? "" : ",\"name\":" + quote(user[2]) + ",\"email\":" + quote(user[0])) + "}";
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    static List<String> read(String name) throws java.io.IOException {
        return Files.readAllLines(Paths.get("stubs", name));
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
