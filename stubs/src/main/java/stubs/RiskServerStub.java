/*
 * A stand-in for the risk server, which can't be had here. GET /config answers the configuration
 * that points RiskModule at this server, and POST /collect keeps each payload it receives and
 * prints it, one line each. Start it with: java stubs/src/main/java/stubs/RiskServerStub.java PORT INTERVAL
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RiskServerStub {
  private final HttpServer server;
  private final BlockingQueue<String> payloads = new LinkedBlockingQueue<String>();

  /** Listens on 127.0.0.1 at port (0 takes a free one); sendInterval is the seconds between sends. */
  public RiskServerStub(int port, final int sendInterval) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/config", exchange -> {
      if (!"GET".equals(exchange.getRequestMethod())) {
        answer(exchange, 405, "");
        return;
      }
      answer(exchange, 200, "{\"endpoint_url\": \"" + getUrl() + "/collect\", \"send_interval\": " + sendInterval + "}");
    });
    server.createContext("/collect", exchange -> {
      if (!"POST".equals(exchange.getRequestMethod())) {
        answer(exchange, 405, "");
        return;
      }
      String payload = read(exchange.getRequestBody());
      payloads.add(payload);
      System.out.println(payload);
      answer(exchange, 200, "");
    });
    server.start();
  }

  /** The server's base URL; its configuration is at getUrl() + "/config". */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The oldest payload not yet taken, waiting up to the given milliseconds for one; null if none came. */
  public String nextPayload(long millis) throws InterruptedException {
    return payloads.poll(millis, TimeUnit.MILLISECONDS);
  }

  public void stop() {
    server.stop(0);
  }

  private static String read(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = input.read(buffer)) != -1; ) {
      output.write(buffer, 0, n);
    }
    return output.toString("UTF-8");
  }

  private static void answer(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    RiskServerStub stub = new RiskServerStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
    System.out.println("Risk server stand-in at " + stub.getUrl() + "/config");
  }
}
