// Stand-in for the study server, which is outside this project: the app's survey uploads go to it
// when the server URL setting points at it. It answers a POST on /upload_trip_survey,
// /upload_daily_survey or /upload_proxy_survey with "ok" when the form carries an activationCode
// and a deviceSurveyId, with "missing" otherwise, and keeps every form it received.
// By hand: java stubs/StudyServer.java [port]  (prints the URL to store as the server URL)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StudyServer {
    private static final String[] PATHS = {"/upload_trip_survey", "/upload_daily_survey", "/upload_proxy_survey"};

    /** Each form received, with the path it came to under "path". */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public StudyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String path : PATHS) {
            server.createContext(path, this::upload);
        }
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                         URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        boolean post = "POST".equals(exchange.getRequestMethod());
        String answer = post && !form.getOrDefault("activationCode", "").isEmpty()
                && !form.getOrDefault("deviceSurveyId", "").isEmpty() ? "ok" : "missing";
        form.put("path", exchange.getRequestURI().getPath());
        received.add(form);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(post ? 200 : 405, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StudyServer server = new StudyServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
    }
}
