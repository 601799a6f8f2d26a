/*
 * Stand-in for the game's high-score server, which is not to be had: it answers the game's
 * GET /sh as ScoreMidlet.sendRegistration sends it, and keeps the scores in memory.
 * The game reaches it through the JVM's http proxy settings (http.proxyHost 127.0.0.1,
 * http.proxyPort the port given here).
 *
 * Start: java stubs/ScoreServer.java [port]   (port 8099 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class ScoreServer {

  static final String BASE64_ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  static final int SCORE_MASK = 0xA1BFA7E3;

  static final int LIST_SIZE = 5;

  /** Each name's best score. */
  final Map<String, Integer> best = new HashMap<>();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    ScoreServer scores = new ScoreServer();
    server.createContext("/sh", scores::handle);
    server.start();
    System.out.println("Score server stand-in on 127.0.0.1:" + port);
  }

  void handle(HttpExchange exchange) throws IOException {
    String answer;
    if (!"GET".equals(exchange.getRequestMethod()) || !"/sh".equals(exchange.getRequestURI().getPath())) {
      answer = "0;Unknown request";
    }
    else {
      answer = answer(exchange.getRequestURI().getRawQuery());
    }
    byte[] body = answer.getBytes(StandardCharsets.ISO_8859_1);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** The answer to one submission, from the query as the game writes it. */
  synchronized String answer(String query) {
    Map<String, String> fields = new HashMap<>();
    for (String pair : (query == null ? "" : query).split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        fields.put(pair.substring(0, eq), pair.substring(eq + 1));
      }
    }
    String name = fields.containsKey("name") ? unescape(fields.get("name")) : "";
    String data = fields.get("data");
    if (name.isEmpty() || data == null || data.length() != 12) {
      return "0;Name or data missing";
    }
    int masked = decode(data.substring(0, 6));
    CRC32 check = new CRC32();
    check.update(Integer.toString(masked).getBytes(StandardCharsets.ISO_8859_1));
    if (data.matches(".*[^A-Za-z0-9+/].*") || (int) check.getValue() != decode(data.substring(6))) {
      return "0;Score data not valid";
    }
    best.merge(name, masked ^ SCORE_MASK, Math::max);

    List<Map.Entry<String, Integer>> list = new ArrayList<>(best.entrySet());
    list.sort((a, b) -> b.getValue() - a.getValue());
    StringBuilder buf = new StringBuilder().append(best.get(name));
    for (Map.Entry<String, Integer> entry : list.subList(0, Math.min(LIST_SIZE, list.size()))) {
      buf.append(';').append(entry.getKey()).append(';').append(entry.getValue());
    }
    return buf.toString();
  }

  /** Reads six characters of the game's base64 alphabet (ScoreMidlet.encodeBase64). */
  static int decode(String text) {
    int value = 0;
    for (int i = 0; i < 6; i++) {
      int digit = BASE64_ALPHABET.indexOf(text.charAt(i));
      // five characters of six bits, then the lowest two bits in the top of the sixth
      value = i < 5 ? (value << 6) | digit : (value << 2) | (digit >> 4);
    }
    return value;
  }

  /** Undoes the game's %XX escapes (ScoreMidlet.urlEncode). */
  static String unescape(String text) {
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '%' && i + 2 < text.length()) {
        buf.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else {
        buf.append(c);
      }
    }
    return buf.toString();
  }
}
