// Stand-in for the app's server: `java stubs/ApiServer.java` serves port 8080 from users.txt
// (email,password,name) and songs.txt. Reply lines: code, message; for songs name, email, titles.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ApiServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/", exchange -> {
            String query = "&" + URLDecoder.decode(exchange.getRequestURI().getRawQuery() + "&", "UTF-8");
            String[] user = {"", "&", ""};
            for (String line : Files.readAllLines(Paths.get("stubs/users.txt"))) {
                user = query.contains("&email=" + line.split(",")[0] + "&") ? line.split(",") : user;
            }
            String reply = exchange.getRequestURI().getPath().equals("/songs")
                    ? "0\n\n" + user[2] + "\n" + user[0] + "\n" + String.join("\n", Files.readAllLines(Paths.get("stubs/songs.txt")))
                    : query.contains("&password=" + user[1] + "&") ? "0\n" : "-1\nWrong email or password";
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Serving on port 8080");
    }
}
