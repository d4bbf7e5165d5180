// Stand-in for the ad network's server, which is not rebuilt here. It serves stubs/ads.json at /ads/ and any
// other file of stubs/ by its name, and prints each /impression/ query that it gets. Runs reach it through
// the proxy settings http.proxyHost/http.proxyPort. Alone: java stubs/adserver/AdServer.java PORT
package adserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdServer
{
  // the impression queries received, in order
  public static final List<String> impressions = new CopyOnWriteArrayList<>();

  public static HttpServer start(int port)
    throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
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
    return server;
  }

  public static void main(String[] args)
    throws IOException
  {
    start(Integer.parseInt(args[0]));
  }
}
