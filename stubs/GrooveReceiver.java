/*
 * Stand-in for the desktop receiver that the app's Audio to MIDI posts to. The real one turns
 * the lines into MIDI control changes; this one prints them.
 *
 * Run: java stubs/GrooveReceiver.java [port]   (port 8765 unless given, like the app's default)
 *
 * POST /api/groove/send with {"lines": ["G1 CC 1 20 101", ...]} prints each line and answers
 * 200; a body it can't read gets 400.
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GrooveReceiver {

  private static final Pattern BODY = Pattern.compile("\\s*\\{\\s*\"lines\"\\s*:\\s*\\[(.*)]\\s*}\\s*", Pattern.DOTALL);
  private static final Pattern LINE = Pattern.compile("\\s*\"([^\"\\\\]*)\"\\s*(,|$)");
  private static final Pattern CC = Pattern.compile("(\\S+) CC (\\d+) (\\d+) (\\d+)");

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/api/groove/send", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Matcher b = BODY.matcher(body);
      int status = 400;
      if ("POST".equals(ex.getRequestMethod()) && b.matches()) {
        StringBuilder out = new StringBuilder();
        Matcher l = LINE.matcher(b.group(1));
        int end = 0;
        while (l.lookingAt()) {
          Matcher cc = CC.matcher(l.group(1));
          out.append(cc.matches()
              ? cc.group(1) + ": control " + cc.group(3) + " = " + cc.group(4) + " on channel " + cc.group(2)
              : l.group(1)).append('\n');
          end = l.end();
          l.region(end, b.group(1).length());
        }
        if (end == b.group(1).length()) { System.out.print(out); status = 200; }
      }
      ex.sendResponseHeaders(status, -1);
      ex.close();
    });
    server.start();
    System.out.println("receiver on port " + port + ", POST /api/groove/send");
  }
}
