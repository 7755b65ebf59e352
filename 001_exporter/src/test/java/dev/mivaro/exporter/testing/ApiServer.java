/*
 * Plays the validation and ingest API on a port the OS picks, and base holds the resulting URL.
 * Every request adds its headers and a line of method, path and body to two lists, in the same
 * order, so a test can match a header set to its request by index. The test sets status to choose
 * the answer, and only a 200 on a path ending in validate-key gets a JSON body.
 */
package dev.mivaro.exporter.testing;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server on 127.0.0.1 that plays the validation and ingest API in the boot tests of both modules:
 * it records each request and answers with the status that a test sets.
 */
public final class ApiServer implements AutoCloseable {

  private static final String VALIDATION =
      "{\"applicationId\":\"7c1e2a9e-3f4b-4d61-9b7a-0c5d2e8f1a01\",\"applicationName\":\"shop\",\"resolvedEnvironment\":\"qa\"}";

  public final List<Headers> headers = new CopyOnWriteArrayList<>();
  public final List<String> requests = new CopyOnWriteArrayList<>();
  /**
   * Volatile so a status set on the test thread is seen by the server's handler thread.
   */
  public volatile int status = 200;
  public final String base;
  private final HttpServer server;

  public ApiServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      headers.add(ex.getRequestHeaders());
      requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + body);
      // Any other path or status gets an empty body, which the next lines send as no body at all.
      byte[] out = status == 200 && ex.getRequestURI().getPath().endsWith("validate-key")
          ? VALIDATION.getBytes(StandardCharsets.UTF_8) : new byte[0];
      ex.getResponseHeaders().add("Content-Type", "application/json");
      // Added to every answer, so a 429 carries a Retry-After value the transport test can check.
      ex.getResponseHeaders().add("Retry-After", "42");
      // A length of -1 tells HttpServer that no body follows; writing the empty array then adds
      // nothing.
      ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    // A delay of 0 stops the server at once without waiting for open exchanges.
    server.stop(0);
  }
}
