// Stand-in for the video host that MainActivity asks for its list: a small server that lists the
// video files of a folder as [["url", ...]] at the list's address and serves each file at its URL.
// Run it as `java stubs/videohost/VideoHost.java <folder> [port]` (port 80 by default); the hosts
// file beside it points videohost.example at this machine.
package videohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class VideoHost {
    static final String LIST = "/ZZ_Inmportant/directory/Files/00/00/00/00/00/00/00/Good_Night_Video/Good_Night_Videos.php";
    static final String VIDEOS = "/videos/";

    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(LIST, exchange -> {
            try (Stream<Path> files = Files.list(folder)) {
                String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + VIDEOS;
                List<String> urls = files.filter(Files::isRegularFile)
                        .map(file -> "\"" + host + URLEncoder.encode(file.getFileName().toString(), StandardCharsets.UTF_8).replace("+", "%20") + "\"")
                        .sorted().collect(Collectors.toList());
                answer(exchange, 200, ("[[" + String.join(",", urls) + "]]").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                answer(exchange, 500, ("cannot list " + folder + ": " + e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext(VIDEOS, exchange -> {
            String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(VIDEOS.length()), StandardCharsets.UTF_8);
            Path file = folder.resolve(name);
            if (Files.isRegularFile(file)) {
                answer(exchange, 200, Files.readAllBytes(file));
            } else {
                answer(exchange, 404, ("no video " + name).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        start(folder, port);
        System.out.println("Video host on port " + port + " serving " + folder.toAbsolutePath());
    }
}
