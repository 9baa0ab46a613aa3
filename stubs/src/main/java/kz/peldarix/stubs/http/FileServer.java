package kz.peldarix.stubs.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the exchange's update server and its RSS news site, which can't be reached from
 * here: a small HTTP server on loopback that serves the files of one folder as they are.
 * Arguments: port, folder. The update server's folder holds "version" (the latest build number),
 * "next.jar" (the new version) and "calendar.xml"; the news site's holds ru/feed/news/main (the feed).
 * Run in the folder run/: {@code mvn -q compile exec:exec -Dmain=kz.peldarix.stubs.http.FileServer
 * -Dargs='8087 ../stubs/update'} (update.url in update.properties), and {@code -Dargs='80 ../stubs/news'}
 * with "127.0.0.1 news.example" in /etc/hosts (the news address is fixed in NewsPanel).
 */
public class FileServer {

    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(root.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args[1]).getAbsoluteFile();
        start(Integer.parseInt(args[0]), root);
        System.out.println("Serving " + root + " on 127.0.0.1:" + args[0]);
    }
}
