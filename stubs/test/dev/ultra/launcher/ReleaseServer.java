// Stand-in for the release server at Updater.LATEST, which cannot be reached here: a small HTTP
// server on loopback that answers /latest with the latest-release JSON built from the files that
// lie in its folder (each an asset with name and browser_download_url), and serves those files
// under /download/. With no folder there is no release, and /latest answers 404.
// Alone: java stubs/test/dev/ultra/launcher/ReleaseServer.java FOLDER PORT
package dev.ultra.launcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public final class ReleaseServer {
  private ReleaseServer() {}

  public static HttpServer start(File folder, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/latest", x -> {
      File[] files = folder.listFiles(File::isFile);
      if (files == null) { send(x, 404, "no release".getBytes(StandardCharsets.UTF_8)); return; }
      Arrays.sort(files);
      StringBuilder json = new StringBuilder("{\"assets\":[");
      for (int i = 0; i < files.length; i++)
        json.append(i == 0 ? "" : ",").append("{\"name\":\"").append(files[i].getName())
            .append("\",\"browser_download_url\":\"").append(base).append("/download/")
            .append(files[i].getName()).append("\"}");
      send(x, 200, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    });
    server.createContext("/download/", x -> {
      File f = new File(folder, x.getRequestURI().getPath().substring("/download/".length()));
      if (f.isFile() && f.getParentFile().equals(folder)) send(x, 200, Files.readAllBytes(f.toPath()));
      else send(x, 404, "no such asset".getBytes(StandardCharsets.UTF_8));
    });
    server.start();
    return server;
  }

  private static void send(HttpExchange x, int code, byte[] body) throws IOException {
    System.out.println("release server: " + x.getRequestURI() + " -> " + code + ", " + body.length + " bytes");
    x.sendResponseHeaders(code, body.length);
    try (OutputStream out = x.getResponseBody()) { out.write(body); }
  }

  public static void main(String[] args) throws IOException {
    HttpServer s = start(new File(args[0]).getAbsoluteFile(), Integer.parseInt(args[1]));
    System.out.println("release server: http://127.0.0.1:" + s.getAddress().getPort() + "/latest");
  }
}
