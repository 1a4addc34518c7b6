/*
 * Wraps three GitHub REST calls: reading the authenticated user, creating a repository for that
 * user, and looking up a repository by owner and name. All calls share one HttpClient, send the
 * token in an Authorization header and decode JSON replies with Gson into the nested data classes.
 * Failures are split three ways. Transport errors and interruption are thrown, and a bad URI is
 * rethrown as IOException. Any HTTP status other than the expected one becomes a null result.
 * testAuthentication builds on getCurrentUser and turns every failure into false.
 */
package co.velrilix.git.github;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.slf4j.Logger;

/**
 * Client for interacting with GitHub's REST API
 */
public class GitHubApiClient {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Each request URI is this base joined to a path by plain string concatenation. No encoding is
     * applied except where a method does it itself. The system property gitworlds.githubApiBase
     * replaces it, e.g. to reach a local stand-in.
     */
    private static final String GITHUB_API_BASE = System.getProperty("gitworlds.githubApiBase", "https://api.github.com");
    
    private final HttpClient httpClient;
    private final Gson gson;
    private final String authToken;
    
    public GitHubApiClient(String personalAccessToken) {
        this.authToken = personalAccessToken;
        this.gson = new Gson();
        // Only connecting is limited, to 30 seconds. None of the requests built below sets its own
        // timeout.
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();
    }
    
    /**
     * Get current authenticated user information
     */
    public UserInfo getCurrentUser() throws IOException, InterruptedException {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(new URI(GITHUB_API_BASE + "/user"))
                .header("Authorization", "token " + authToken)
                .header("Accept", "application/vnd.github.v3+json")
                .build();
            
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            
            // Only 200 counts as success. Any other status, such as a rejected token, is logged
            // with its body and returned as null, so callers see all failed lookups alike.
            if (response.statusCode() == 200) {
                // Gson fills only the fields declared in UserInfo and ignores the rest of the
                // reply.
                return gson.fromJson(response.body(), UserInfo.class);
            } else {
                LOGGER.error("Failed to get current user: {} - {}", response.statusCode(), response.body());
                return null;
            }
        } catch (URISyntaxException e) {
            // The URI here is built from the API base. The checked exception is converted so that
            // callers deal only with IOException and InterruptedException.
            throw new IOException("Invalid URI", e);
        }
    }
    
    /**
     * Create a new repository for the current user
     */
    public RepositoryInfo createRepository(String repoName, String description, boolean isPrivate) throws IOException, InterruptedException {
        try {
            // Sanitize repository name for GitHub
            String sanitizedRepoName = repoName.replaceAll("[^a-zA-Z0-9._-]", "-");
            
            // Create request body
            CreateRepositoryRequest request = new CreateRepositoryRequest();
            // Every character outside letters, digits, dot, underscore and hyphen becomes one
            // hyphen; for example, "My World!" becomes "My-World-". The log lines below still
            // print the caller's original name.
            request.name = sanitizedRepoName;
            request.description = description;
            request.privateRepo = isPrivate;
            // auto_init makes GitHub create an initial commit, so the new repository has a default
            // branch right away.
            request.autoInit = true; // Initialize with README
            
            String jsonBody = gson.toJson(request);
            
            HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(new URI(GITHUB_API_BASE + "/user/repos"))
                .header("Authorization", "token " + authToken)
                .header("Accept", "application/vnd.github.v3+json")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();
            
            HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            
            // Creation counts as successful only with 201 Created. Any other status, for example a
            // name conflict, is logged and returned as null.
            if (response.statusCode() == 201) {
                LOGGER.info("Repository '{}' created successfully", repoName);
                return gson.fromJson(response.body(), RepositoryInfo.class);
            } else {
                LOGGER.error("Failed to create repository '{}': {} - {}", repoName, response.statusCode(), response.body());
                return null;
            }
        } catch (URISyntaxException e) {
            throw new IOException("Invalid URI", e);
        }
    }
    
    /**
     * Get repository information
     */
    public RepositoryInfo getRepository(String owner, String repoName) throws IOException, InterruptedException {
        try {
            // URL encode the repository name to handle spaces and special characters
            String encodedRepoName = URLEncoder.encode(repoName, StandardCharsets.UTF_8);
            HttpRequest request = HttpRequest.newBuilder()
                .uri(new URI(GITHUB_API_BASE + "/repos/" + owner + "/" + encodedRepoName))
                .header("Authorization", "token " + authToken)
                .header("Accept", "application/vnd.github.v3+json")
                .build();
            
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            
            if (response.statusCode() == 200) {
                return gson.fromJson(response.body(), RepositoryInfo.class);
            } else if (response.statusCode() == 404) {
                // A 404 is returned as null without logging, and callers cannot tell it apart from
                // the logged failures below.
                return null; // Repository doesn't exist
            } else {
                LOGGER.error("Failed to get repository '{}/{}': {} - {}", owner, repoName, response.statusCode(), response.body());
                return null;
            }
        } catch (URISyntaxException e) {
            throw new IOException("Invalid URI", e);
        }
    }
    
    /**
     * Test if the current authentication is valid
     */
    public boolean testAuthentication() {
        try {
            UserInfo user = getCurrentUser();
            // A 200 reply whose JSON has no login also counts as not authenticated.
            return user != null && user.login != null;
        } catch (Exception e) {
            // Any exception, network errors and interruption included, is logged and turned into
            // false.
            LOGGER.error("Authentication test failed", e);
            return false;
        }
    }
    
    // Data classes for JSON serialization
    
    public static class UserInfo {
        public String login;
        /**
         * Boxed, so a missing id stays null rather than becoming 0.
         */
        public Long id;
        public String name;
        public String email;
        @SerializedName("avatar_url")
        public String avatarUrl;
        @SerializedName("html_url")
        public String htmlUrl;
    }
    
    /**
     * Decoded reply for both repository creation and lookup. "private" is a Java keyword, so the
     * field is named privateRepo; it stays false if the key is absent.
     */
    public static class RepositoryInfo {
        public String name;
        @SerializedName("full_name")
        public String fullName;
        public String description;
        @SerializedName("private")
        public boolean privateRepo;
        @SerializedName("html_url")
        public String htmlUrl;
        @SerializedName("clone_url")
        public String cloneUrl;
        @SerializedName("ssh_url")
        public String sshUrl;
        @SerializedName("git_url")
        public String gitUrl;
        public Owner owner;
        @SerializedName("default_branch")
        public String defaultBranch;
        /**
         * Timestamps are kept as the raw strings GitHub sends and are not parsed.
         */
        @SerializedName("created_at")
        public String createdAt;
        @SerializedName("updated_at")
        public String updatedAt;
        
        /**
         * Only the login and profile link are read from the nested owner object.
         */
        public static class Owner {
            public String login;
            @SerializedName("html_url")
            public String htmlUrl;
        }
    }
    
    /**
     * Request body for POST /user/repos. Gson always writes the two booleans and, with its default
     * settings, leaves out a null description.
     */
    private static class CreateRepositoryRequest {
        public String name;
        public String description;
        @SerializedName("private")
        public boolean privateRepo;
        @SerializedName("auto_init")
        public boolean autoInit;
    }
}
