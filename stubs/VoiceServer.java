/*
 * Stand-in for the app's voice server, which can't be had here. Start it with
 *   java stubs/VoiceServer.java PORT
 * and point the app's "server_url" setting at http://127.0.0.1:PORT.
 *
 *   GET  /app/voice/i?title=&content=&pkg=&udid=  speech of the title and the text
 *   POST /app/share (form uri, subject, udid)       fetches the page at uri (sent encoded twice)
 *                                                   and answers with speech of subject and text
 *
 * The speech is a WAV made by espeak-ng. A request without the text gets 400, a page that can't
 * be fetched 502.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class VoiceServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/app/voice/i", exchange -> {
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            speak(exchange, query.get("title"), query.get("content"));
        });
        server.createContext("/app/share", exchange -> {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String uri = form.get("uri") == null ? null : URLDecoder.decode(form.get("uri"), StandardCharsets.UTF_8);
            String text;
            try {
                HttpResponse<String> page = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                        .send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofString());
                if (page.statusCode() != 200) {
                    throw new IOException("page answered " + page.statusCode());
                }
                text = pageText(page.body());
            } catch (Exception e) {
                answer(exchange, 502, ("cannot fetch " + uri + ": " + e).getBytes(StandardCharsets.UTF_8));
                return;
            }
            speak(exchange, form.get("subject"), text);
        });
        server.start();
        System.out.println("voice server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** The visible text of a page: no scripts, styles or tags, with the common entities read. */
    static String pageText(String html) {
        return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ")
                .replaceAll("(?s)<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&")
                .replaceAll("\\s+", " ").trim();
    }

    static void speak(HttpExchange exchange, String title, String text) throws IOException {
        if (text == null || text.isBlank()) {
            answer(exchange, 400, "no text to read".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String words = title == null || title.isBlank() ? text : title + "。" + text;
        File wav = File.createTempFile("voice", ".wav");
        try {
            Process espeak = new ProcessBuilder("espeak-ng", "-v", "cmn", "-w", wav.getPath(), "--stdin")
                    .redirectErrorStream(true).start();
            try (OutputStream in = espeak.getOutputStream()) {
                in.write(words.getBytes(StandardCharsets.UTF_8));
            }
            espeak.getInputStream().readAllBytes();
            if (espeak.waitFor() != 0 || wav.length() == 0) {
                answer(exchange, 500, "espeak-ng failed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            answer(exchange, 200, Files.readAllBytes(wav.toPath()));
        } catch (InterruptedException e) {
            answer(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            wav.delete();
        }
    }

    static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
