/*
 * Stand-in for the deployment server, which commands other machines and is not here. It answers
 * EnvironmentClient's one request from an inventory file and listens on localhost only:
 *
 *   java -cp target/classes:target/lib/* com.torrotix.ud.server.DeploymentServerStandIn PORT TOKEN INVENTORY
 *
 * The inventory holds one line per component in an application's environment:
 * environment|application|component|version,version. GET /environments/versions with the query
 * environment, application and component lists the versions; DELETE lists them and removes them
 * from the file. A password other than TOKEN is answered with 401.
 */
package com.torrotix.ud.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DeploymentServerStandIn implements HttpHandler {
    private final String token;
    private final Path inventory;

    public DeploymentServerStandIn(String token, Path inventory) {
        this.token = token;
        this.inventory = inventory;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/environments/versions", new DeploymentServerStandIn(args[1], Paths.get(args[2])));
        server.start();
        System.out.println("Deployment server stand-in listening on http://localhost:" + args[0]);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String credentials = authorization == null || !authorization.startsWith("Basic ") ? ""
                    : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            if (!credentials.contains(":") || !credentials.substring(credentials.indexOf(':') + 1).equals(token)) {
                answer(exchange, 401, "Invalid credentials");
                return;
            }
            String method = exchange.getRequestMethod();
            if (!method.equals("GET") && !method.equals("DELETE")) {
                answer(exchange, 405, "Method not allowed");
                return;
            }
            Map<String, String> query = new HashMap<String, String>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                query.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
            }
            String key = query.get("environment") + "|" + query.get("application") + "|" + query.get("component") + "|";
            List<String> lines = new ArrayList<String>(Files.readAllLines(inventory, StandardCharsets.UTF_8));
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith(key)) {
                    JSONArray versions = new JSONArray();
                    for (String version : lines.get(i).substring(key.length()).split(",")) {
                        if (!version.trim().isEmpty()) {
                            versions.put(new JSONObject().put("name", version.trim()));
                        }
                    }
                    if (method.equals("DELETE")) {
                        lines.set(i, key);
                        Files.write(inventory, lines, StandardCharsets.UTF_8);
                    }
                    answer(exchange, 200, versions.toString());
                    return;
                }
            }
            answer(exchange, 404, "No component " + query.get("component") + " in application "
                    + query.get("application") + " and environment " + query.get("environment"));
        } catch (JSONException e) {
            answer(exchange, 500, e.getMessage());
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
