// Stand-in for the game's update server, which can't be reached from here: on a free loopback
// port it answers /Android/version.json with one version and serves that version's archive.
package com.cynoria.mkxpz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public final class UpdateServer
{
    private final HttpServer server;
    private final String baseUrl;

    public UpdateServer(String version, File archive) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/Android/version.json"))
            {
                String downloadUrl = baseUrl + "/" + archive.getName();
                respond(exchange, 200, ("{\"version\":" + JSONObject.quote(version)
                    + ",\"download_url\":" + JSONObject.quote(downloadUrl) + "}").getBytes(StandardCharsets.UTF_8));
            }
            else if (path.equals("/" + archive.getName()) && archive.isFile())
                respond(exchange, 200, Files.readAllBytes(archive.toPath()));
            else respond(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    public String getVersionUrl()
    {
        return baseUrl + "/Android/version.json";
    }

    public void stop()
    {
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody())
        {
            output.write(body);
        }
    }
}
