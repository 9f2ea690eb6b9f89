// Stand-in for the app's server: `java stubs/ApiServer.java [port]` from the project's root (port
// 8080 by default). Users (email,password,name per line) and song titles: users.txt, songs.txt.
// /verify?email=&password= gives code "0", or "-1" with a message; /songs gives the titles and,
// for a known user's email, the user's name and email.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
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
                query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            String[] user = {"", "", ""};
            for (String line : Files.readAllLines(Paths.get("stubs/users.txt"))) {
                if (line.startsWith(query.get("email") + ",")) {
                    user = line.split(",");
                }
            }
            String reply = "{\"code\":\"-1\",\"message\":\"Wrong email or password\"}";
            if (exchange.getRequestURI().getPath().equals("/songs")) {
                reply = "{\"code\":\"0\",\"songs\":[\"" + String.join("\",\"", Files.readAllLines(Paths.get("stubs/songs.txt")))
                        + "\"]" + (user[0].isEmpty() ? "" : ",\"name\":\"" + user[2] + "\",\"email\":\"" + user[0] + "\"") + "}";
            } else if (!user[0].isEmpty() && user[1].equals(query.get("password"))) {
                reply = "{\"code\":\"0\"}";
            }
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
