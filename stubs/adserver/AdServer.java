// Stand-in for the ad network's server, which is not rebuilt here. It answers HTTPS with the test certificate of
// stubs/adserver.p12 (for imp.adserver.example, password "adserver"), serves stubs/ads.json at /ads/ and any other
// file of stubs/ by its name, and prints each /impression/ query that it gets. Runs reach it through the proxy
// settings https.proxyHost/https.proxyPort: its port takes the proxy's CONNECT and tunnels it to the server.
// Alone: java stubs/adserver/AdServer.java PORT
package adserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AdServer
{
  // the impression queries received, in order
  public static final List<String> impressions = new CopyOnWriteArrayList<>();

  // the certificate's key store, which the clients of the stand-in trust
  public static KeyStore keyStore()
    throws Exception
  {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream stream = new FileInputStream("stubs/adserver.p12"))
    {
      keys.load(stream, "adserver".toCharArray());
    }
    return keys;
  }

  // starts the server and returns the port of its proxy
  public static int start(int port)
    throws Exception
  {
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore(), "adserver".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", exchange ->
    {
      String path = exchange.getRequestURI().getPath();
      byte[] body = new byte[0];
      int status = 200;
      if (path.startsWith("/impression/"))
      {
        impressions.add(exchange.getRequestURI().getQuery());
        System.out.println("impression: " + exchange.getRequestURI().getQuery());
      }
      else
      {
        Path file = Path.of("stubs", path.equals("/ads/") ? "ads.json" : path.substring(1));
        if (Files.isRegularFile(file))
          body = Files.readAllBytes(file);
        else
          status = 404;
      }
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    new Thread(() ->
    {
      try
      {
        while (true)
        {
          Socket client = proxy.accept();
          new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
        }
      }
      catch (IOException exception)
      {
        exception.printStackTrace();
      }
    }).start();
    return proxy.getLocalPort();
  }

  // answers the CONNECT request, then pipes the bytes both ways between the client and the server
  private static void tunnel(Socket client, int serverPort)
  {
    try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), serverPort))
    {
      InputStream request = client.getInputStream();
      // the request's head ends with an empty line: four line-end bytes in a row
      for (int lineEnds = 0, c; lineEnds < 4 && (c = request.read()) >= 0;)
        lineEnds = c == '\r' || c == '\n' ? lineEnds + 1 : 0;
      client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
      Thread answers = new Thread(() ->
      {
        try
        {
          server.getInputStream().transferTo(client.getOutputStream());
        }
        catch (IOException exception)
        {
          // the client closed the tunnel
        }
      });
      answers.start();
      request.transferTo(server.getOutputStream());
      server.shutdownOutput();
      answers.join();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  public static void main(String[] args)
    throws Exception
  {
    start(Integer.parseInt(args[0]));
  }
}
