/*
 * Stand-in for the GitHub REST API (api.github.com) that GitHubApiClient calls: GET /user,
 * POST /user/repos and GET /repos/{owner}/{name}. Repositories are bare Git repositories
 * <repos>/<login>/<name>.git; their clone_url is that folder's path.
 * Arguments: <port> <repos folder> <token>=<login>[,<name>,<email>] ...
 */
package com.github.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GitHubStandIn {
    private static final Gson GSON = new Gson();

    /** Starts the server and returns it; its address is http://127.0.0.1:<port>. */
    public static HttpServer start(int port, Path repos, String... accounts) throws IOException {
        Map<String, String[]> users = new HashMap<>();
        for (String account : accounts) {
            String[] tokenAndUser = account.split("=", 2);
            users.put(tokenAndUser[0], tokenAndUser[1].split(",", 3));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            try (exchange) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String[] user = auth != null && auth.startsWith("token ") ? users.get(auth.substring(6)) : null;
                String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath();
                String[] path = request.split("/");
                if (request.equals("GET /user") && user != null) {
                    Map<String, Object> reply = new LinkedHashMap<>();
                    reply.put("login", user[0]);
                    reply.put("name", user.length > 1 ? user[1] : null);
                    reply.put("email", user.length > 2 ? user[2] : null);
                    // These links point at this server, which answers them with 404, or 401
                    // without a token, unlike GitHub, which serves an avatar image and a profile
                    // page there.
                    reply.put("avatar_url", base + "/" + user[0] + ".png");
                    reply.put("html_url", base + "/" + user[0]);
                    send(exchange, 200, reply);
                } else if (request.equals("POST /user/repos") && user != null) {
                    JsonObject body = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                    String name = body.get("name").getAsString();
                    Path dir = repos.resolve(user[0]).resolve(name + ".git");
                    if (Files.exists(dir)) {
                        send(exchange, 422, Map.of("message", "Repository creation failed: name already exists on this account"));
                        return;
                    }
                    // Body fields other than name, description and private are ignored, so
                    // auto_init makes no first commit here as it does on GitHub.
                    Files.createDirectories(dir);
                    // New repositories start on master here; GitHub names a new repository's
                    // default branch by the account's setting, main unless it was changed.
                    Process git = new ProcessBuilder("git", "init", "-q", "--bare", "-b", "master", dir.toString()).inheritIO().start();
                    if (git.waitFor() != 0) {
                        send(exchange, 500, Map.of("message", "git init failed"));
                        return;
                    }
                    // Git's own marks: gitweb's description file, and git-daemon-export-ok for a public repository.
                    Files.writeString(dir.resolve("description"), body.has("description") ? body.get("description").getAsString() : "");
                    if (!body.has("private") || !body.get("private").getAsBoolean()) {
                        Files.createFile(dir.resolve("git-daemon-export-ok"));
                    }
                    send(exchange, 201, repository(base, user[0], name, dir));
                } else if (request.startsWith("GET /repos/") && path.length == 4) {
                    String name = URLDecoder.decode(path[3], StandardCharsets.UTF_8);
                    Path dir = repos.resolve(path[2]).resolve(name + ".git");
                    boolean visible = Files.exists(dir.resolve("git-daemon-export-ok")) || user != null && user[0].equals(path[2]);
                    if (Files.isDirectory(dir) && visible) {
                        send(exchange, 200, repository(base, path[2], name, dir));
                    } else {
                        send(exchange, 404, Map.of("message", "Not Found"));
                    }
                } else {
                    send(exchange, user == null ? 401 : 404, Map.of("message", user == null ? "Bad credentials" : "Not Found"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        String[] accounts = new String[args.length - 2];
        System.arraycopy(args, 2, accounts, 0, accounts.length);
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]).toAbsolutePath(), accounts);
        System.out.println("GitHub stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The repository as GitHub describes it, read from its bare repository. */
    private static Map<String, Object> repository(String base, String owner, String name, Path dir) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("name", name);
        reply.put("full_name", owner + "/" + name);
        reply.put("description", Files.readString(dir.resolve("description")));
        reply.put("private", !Files.exists(dir.resolve("git-daemon-export-ok")));
        reply.put("html_url", base + "/" + owner + "/" + name);
        reply.put("clone_url", dir.toAbsolutePath().toString());
        reply.put("owner", Map.of("login", owner, "html_url", base + "/" + owner));
        reply.put("default_branch", Files.readString(dir.resolve("HEAD")).trim().replace("ref: refs/heads/", ""));
        return reply;
    }

    private static void send(HttpExchange exchange, int status, Object reply) throws IOException {
        byte[] body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        // Replies carry no X-OAuth-Scopes header, which GitHub sends on requests made with a
        // classic token to list its scopes.
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
