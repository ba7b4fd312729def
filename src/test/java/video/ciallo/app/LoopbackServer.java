// Stand-in for the network: a media and cover host on loopback, over HTTP, or over HTTPS with the
// certificate of localhost in loopback.p12 (test data). It counts the requests it answers.
package video.ciallo.app;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Each instance binds its own free port on the loopback address and starts at once, so URLs must
 * come from that instance's url; close stops it without waiting for open exchanges.
 */
final class LoopbackServer implements AutoCloseable {
  private static final char[] PASSWORD = "loopback".toCharArray();
  /**
   * Counts every request to a registered path before it is answered. The server's thread writes it
   * while the test thread reads it, hence the atomic.
   */
  final AtomicInteger requests = new AtomicInteger();
  private final HttpServer server;
  private final String scheme;

  LoopbackServer(boolean https) throws Exception {
    // Port 0 lets the system pick a free port, which url reads back.
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    if (https) {
      // A backlog of 0 takes the system default.
      HttpsServer secure = HttpsServer.create(address, 0);
      secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
      server = secure;
    } else {
      server = HttpServer.create(address, 0);
    }
    scheme = https ? "https" : "http";
    server.start();
  }

  /** TLS with the test certificate, for the server and, in the test alone, for its clients. */
  static SSLContext tls() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    // One PKCS12 store supplies both the server's key and the clients' trust anchor.
    try (InputStream input = LoopbackServer.class.getResourceAsStream("/loopback.p12")) {
      store.load(input, PASSWORD);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, PASSWORD);
    TrustManagerFactory trust =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(store);
    // The provider is named so that the context comes from the JVM's own SunJSSE rather than
    // another registered TLS provider.
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    return context;
  }

  /** Answers path with status and body; a redirect's body is its Location. */
  void serve(String path, int status, byte[] body) {
    server.createContext(path, exchange -> {
      requests.incrementAndGet();
      // Any 3xx status sends the body as Location, and -1 tells HttpServer there is no body. Other
      // statuses send the full body with its exact length.
      if (status / 100 == 3) {
        exchange.getResponseHeaders().set("Location", new String(body, StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(status, -1);
      } else {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
  }

  String url(String path) {
    // The host is written as localhost to match the certificate, even though the server listens on
    // the loopback address.
    return scheme + "://localhost:" + server.getAddress().getPort() + path;
  }

  @Override
  public void close() {
    // A delay of 0 stops the server at once and frees the port.
    server.stop(0);
  }
}
