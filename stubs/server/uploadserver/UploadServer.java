/*
 * Stand-in for the upload server, which this machine cannot reach. It keeps the body of each
 * upload as a file in the folder it is given, prints one line per upload and answers 200; an
 * empty body gets 400. Start it with: java stubs/server/uploadserver/UploadServer.java FOLDER [PORT]
 */
package uploadserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = start(new File(args[0]), port);
        System.out.println("upload server on port " + server.getAddress().getPort() + ", keeping uploads in " + args[0]);
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static HttpServer start(File folder, int port) throws IOException {
        folder.mkdirs();
        AtomicInteger uploads = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length == 0) {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": empty body, 400");
                exchange.sendResponseHeaders(400, -1);
            } else {
                File file = new File(folder, "upload-" + uploads.incrementAndGet() + ".json");
                Files.write(file.toPath(), body);
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + body.length + " bytes kept in " + file);
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
