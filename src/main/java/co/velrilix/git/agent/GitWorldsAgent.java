/*
 * Runs as a standalone process that listens on a loopback TCP port, reads one text command per
 * line from each client and writes back exactly one response line per command. The accept loop
 * hands each connection to a shared cached thread pool, where processCommand splits off the
 * command word and dispatches to monitoring, emergency commit, ping or shutdown handling. Monitors
 * live in a concurrent map keyed by the world path string as received and also run on the pool,
 * polling the newest file modification time. One running flag is shared by the accept loop, client
 * loops and monitors, and shutdown clears it once before stopping monitors, closing the server
 * socket and draining the pool.
 */
package co.velrilix.git.agent;

import co.velrilix.git.core.GitRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * GitWorldsAgent - Lightweight external agent for GitWorlds
 * 
 * This agent runs as a separate process that monitors world directories
 * and performs Git operations.
 * 
 * Communication occurs via TCP socket on the specified port.
 * 
 * Usage: java GitWorldsAgent <port>
 */
public class GitWorldsAgent {
    
    private static final Logger LOGGER = Logger.getLogger(GitWorldsAgent.class.getName());
    /**
     * Prefix format for every console line this class prints.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    
    private final int port;
    /**
     * Starts true and is cleared only by the compareAndSet in shutdown, which is what lets
     * shutdown run its body a single time however many callers reach it.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Runs client handlers, world monitors and the SHUTDOWN task; a cached pool makes a new thread
     * when none is idle, so each long-lived monitor keeps one thread busy.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * The key is the world path exactly as the client sent it, so two spellings of one directory
     * give two independent monitors.
     */
    private final ConcurrentHashMap<String, WorldMonitor> worldMonitors = new ConcurrentHashMap<>();
    private final Path agentWorkDir;
    /**
     * Pause between two scans by each monitor; a stopped monitor can keep its thread for up to
     * this long.
     */
    private final long monitorIntervalMs;
    
    /**
     * Assigned only in start, so shutdown must allow for it being null when it runs before the
     * bind.
     */
    private ServerSocket serverSocket;
    
    /**
     * Creates a new GitWorldsAgent instance.
     * 
     * @param port The TCP port to listen on
     */
    public GitWorldsAgent(int port) {
        this.port = port;
        // Use user home directory + .gitworlds/agent for the work directory
        this.agentWorkDir = Paths.get(System.getProperty("user.home"), ".gitworlds", "agent");
        this.monitorIntervalMs = 30000L; // 30 seconds default
        
        try {
            // A failure here is only logged and the constructor still returns a usable agent.
            Files.createDirectories(agentWorkDir);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to create agent work directory: " + agentWorkDir, e);
        }
    }
    
    /**
     * Main entry point for the agent.
     * 
     * @param args Command line arguments - expects port number as first argument
     */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: java GitWorldsAgent <port>");
            System.exit(1);
        }
        
        int port;
        try {
            port = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            System.err.println("Invalid port number: " + args[0]);
            System.exit(1);
            // System.exit never returns, but the compiler cannot know that, so this return is what
            // makes port definitely assigned below.
            return;
        }
        
        GitWorldsAgent agent = new GitWorldsAgent(port);
        
        // Add shutdown hook for graceful shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The hook and the finally block in start can both call shutdown; whichever comes
            // second returns at once.
            System.out.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Shutdown signal received");
            agent.shutdown();
        }));
        
        // Start the agent
        agent.start();
    }
    
    /**
     * Starts the agent and begins listening for connections.
     */
    public void start() {
        System.out.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Starting on port " + port);
        LOGGER.info("GitWorldsAgent starting on port " + port);
        
        try {
            System.out.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Attempting to bind to port " + port);
            
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            // Bounds each accept call to five seconds so the loop rechecks the running flag even
            // when no client ever connects.
            serverSocket.setSoTimeout(5000); // 5 second timeout for accept()
            
            // Bind to the loopback interface only: the mod connects from this machine
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            
            System.out.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Successfully bound to port " + port);
            LOGGER.info("GitWorldsAgent listening on port " + port);
            
            // Accept client connections
            while (running.get()) {
                try {
                    System.out.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Waiting for connections...");
                    Socket clientSocket = serverSocket.accept();
                    
                    System.out.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Client connected from " + clientSocket.getRemoteSocketAddress());
                    LOGGER.info("Client connected from " + clientSocket.getRemoteSocketAddress());
                    
                    // Handle client in a separate thread
                    executor.submit(() -> handleClient(clientSocket));
                    
                } catch (SocketTimeoutException e) {
                    // Normal timeout, continue loop to check running flag
                } catch (IOException e) {
                    // Closing the server socket in shutdown makes a blocked accept throw, so the
                    // error is reported only while the agent is still meant to run.
                    if (running.get()) {
                        System.err.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Error accepting client connection: " + e.getMessage());
                        LOGGER.log(Level.SEVERE, "Error handling client connection", e);
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Failed to start server on port " + port + ": " + e.getMessage());
            LOGGER.log(Level.SEVERE, "Failed to bind to port " + port + ": " + e.getMessage(), e);
            // System.exit does not return, so the finally block is not reached on this path; the
            // shutdown hook calls shutdown instead.
            System.exit(1);
        } finally {
            // On the normal path the loop ended because shutdown already cleared the flag, so this
            // call returns immediately.
            shutdown();
        }
    }
    
    /**
     * Handles communication with a connected client.
     * 
     * @param clientSocket The client socket connection
     */
    private void handleClient(Socket clientSocket) {
        System.out.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Handling client connection from " + clientSocket.getRemoteSocketAddress());
        
        // The writer flushes on each println, so every response reaches the client as soon as it
        // is written.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
             PrintWriter writer = new PrintWriter(clientSocket.getOutputStream(), true)) {
            
            String command;
            // The flag is tested only after a line arrives, so a line received after shutdown
            // began ends the loop without any reply.
            while ((command = reader.readLine()) != null && running.get()) {
                System.out.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Received command: " + command);
                
                String response = processCommand(command);
                System.out.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Sending response: " + response);
                writer.println(response);
                
                // Check if it's a shutdown command
                if ("SHUTDOWN".equals(command)) {
                    break;
                }
            }
            
        } catch (IOException e) {
            if (running.get()) {
                LOGGER.log(Level.INFO, "Client connection closed: " + e.getMessage());
            }
        } finally {
            try {
                System.out.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Closing client connection");
                clientSocket.close();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Error closing client socket", e);
            }
        }
    }
    
    /**
     * Processes commands received from a client.
     * 
     * @param command The command string
     * @return The response to send back to the client
     */
    private String processCommand(String command) {
        // Limit 2 keeps the remainder intact: "MONITOR /a b/w Steve main" gives "MONITOR" and "/a
        // b/w Steve main". An empty line yields one empty word and falls to the unknown-command
        // reply; command words are case-sensitive.
        String[] parts = command.split(" ", 2);
        String cmd = parts[0];
        // Everything after the command word; a world path may hold spaces
        String args = parts.length > 1 ? parts[1] : "";
        
        try {
            switch (cmd) {
                case "MONITOR":
                    // MONITOR <worldPath> <playerName> <branchName>; the last two words are the names
                    int branchStart = args.lastIndexOf(' ');
                    // Tracing "/a b/w Steve main": branchStart is the space before "main",
                    // playerStart the space before "Steve", giving path "/a b/w". With only "w
                    // main", playerStart is -1 and the error is returned; the branchStart guard
                    // avoids searching from a negative index.
                    int playerStart = branchStart > 0 ? args.lastIndexOf(' ', branchStart - 1) : -1;
                    // Requiring a position above zero also rejects an empty path, and player and
                    // branch names can never contain spaces.
                    if (playerStart > 0) {
                        return startMonitoring(args.substring(0, playerStart),
                            args.substring(playerStart + 1, branchStart), args.substring(branchStart + 1));
                    }
                    return "ERROR: MONITOR requires <worldPath> <playerName> <branchName>";
                    
                case "STOP_MONITOR":
                    // STOP_MONITOR <worldPath>
                    if (!args.isEmpty()) {
                        // The path must match the string used in MONITOR exactly, trailing
                        // separators included, or no monitor is found.
                        return stopMonitoring(args);
                    }
                    return "ERROR: STOP_MONITOR requires <worldPath>";
                    
                case "EMERGENCY_COMMIT":
                    // The path is the longest leading part that names a directory; the rest, if any,
                    // is the message
                    if (!args.isEmpty()) {
                        int pathEnd = args.length();
                        // Tracing "/srv/my world saving now" where only "/srv/my world" is a
                        // directory: the end moves back to the space before "now", then before
                        // "saving", then stops, leaving "saving now" as the message. If no prefix
                        // is a directory, lastIndexOf reaches -1 and the loop ends.
                        while (pathEnd > 0 && !Files.isDirectory(Paths.get(args.substring(0, pathEnd)))) {
                            pathEnd = args.lastIndexOf(' ', pathEnd - 1);
                        }
                        // With no directory prefix found, the whole argument is used as the path
                        // with the default message.
                        pathEnd = pathEnd > 0 ? pathEnd : args.length();
                        String message = pathEnd < args.length() ? args.substring(pathEnd + 1) : "Emergency commit by GitWorldsAgent";
                        return emergencyCommit(args.substring(0, pathEnd), message);
                    }
                    return "ERROR: EMERGENCY_COMMIT requires <worldPath> [message]";
                    
                case "PING":
                    return "PONG";
                    
                case "SHUTDOWN":
                    // Graceful shutdown
                    executor.submit(this::shutdown);
                    return "SHUTTING_DOWN";
                    
                default:
                    return "ERROR: Unknown command: " + cmd;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error processing command: " + command, e);
            return "ERROR: " + e.getMessage();
        }
    }
    
    /**
     * Starts monitoring a world directory for changes.
     * 
     * @param worldPath   The world directory path
     * @param playerName  The player name
     * @param branchName  The branch name
     * @return Response message
     */
    private String startMonitoring(String worldPath, String playerName, String branchName) {
        Path worldDir = Paths.get(worldPath);
        
        // Only existence is tested, so a regular file also passes this check.
        if (!Files.exists(worldDir)) {
            return "ERROR: World directory does not exist: " + worldPath;
        }
        
        WorldMonitor monitor = new WorldMonitor(worldDir, playerName, branchName);
        // put replaces any monitor for the same path string; the old one is then stopped and
        // leaves its loop only after its current sleep ends.
        WorldMonitor previous = worldMonitors.put(worldPath, monitor);
        if (previous != null) {
            previous.stop();
        }
        executor.submit(monitor);
        
        LOGGER.info("Started monitoring world: " + worldPath + " for player: " + playerName + " on branch: " + branchName);
        return "OK: Monitoring started for " + worldPath;
    }
    
    /**
     * Stops monitoring a world directory.
     * 
     * @param worldPath The world directory path
     * @return Response message
     */
    private String stopMonitoring(String worldPath) {
        WorldMonitor monitor = worldMonitors.remove(worldPath);
        if (monitor != null) {
            monitor.stop();
            LOGGER.info("Stopped monitoring world: " + worldPath);
            return "OK: Monitoring stopped for " + worldPath;
        }
        return "ERROR: No monitor found for " + worldPath;
    }
    
    /**
     * Performs an emergency commit for a world.
     * 
     * @param worldPath The world directory path
     * @param message   The commit message
     * @return Response message
     */
    private String emergencyCommit(String worldPath, String message) {
        try {
            Path worldDir = Paths.get(worldPath);
            // A root path has no file name, so getFileName returns null and the resulting
            // exception turns into an ERROR reply through the catch below.
            GitRepository repo = new GitRepository(worldDir, worldDir.getFileName().toString());
            
            String commitHash;
            try {
                commitHash = repo.commitChanges(0, "[EMERGENCY] " + message);
            } finally {
                // Closing in finally releases the repository even when commitChanges throws; that
                // exception then reaches the outer catch.
                repo.close();
            }
            
            // A null hash is reported as no changes; otherwise only its first eight characters are
            // sent and logged.
            if (commitHash != null) {
                LOGGER.info("Emergency commit successful for world: " + worldPath + " - " + commitHash.substring(0, 8));
                return "OK: Emergency commit " + commitHash.substring(0, 8);
            } else {
                return "OK: No changes to commit";
            }
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Emergency commit failed for world: " + worldPath, e);
            return "ERROR: Emergency commit failed - " + e.getMessage();
        }
    }
    
    /**
     * Shuts down the agent gracefully.
     */
    public void shutdown() {
        // Called from the shutdown hook, from start's finally and from the SHUTDOWN task; only the
        // caller that flips true to false goes on.
        if (!running.compareAndSet(true, false)) {
            return; // Already shutting down
        }
        
        System.out.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Shutting down gracefully...");
        LOGGER.info("GitWorldsAgent shutting down");
        
        // Stop all world monitors
        System.out.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Stopping " + worldMonitors.size() + " world monitors");
        // stop only clears each flag; a monitor thread ends when it wakes from its sleep or when
        // shutdownNow below interrupts it.
        worldMonitors.values().forEach(WorldMonitor::stop);
        worldMonitors.clear();
        
        // Close server socket
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                System.out.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Closing server socket on port " + port);
                // Closing the socket makes a blocked accept throw at once, so start's loop ends
                // without waiting out the five-second timeout.
                serverSocket.close();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Error closing server socket", e);
            }
        }
        
        // Shutdown executor
        System.out.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Shutting down executor service");
        // No new tasks are accepted after this; running tasks get five seconds, then an interrupt
        // and two more seconds.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                System.out.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Force shutting down executor");
                executor.shutdownNow();
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    System.err.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Executor did not terminate");
                }
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt status that catching InterruptedException cleared, so callers
            // up the stack still see it.
            Thread.currentThread().interrupt();
        }
        
        System.out.println("[" + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "] GitWorldsAgent: Shutdown complete");
        LOGGER.info("GitWorldsAgent shutdown complete");
    }
    
    /**
     * Monitors a world directory for file changes.
     */
    private class WorldMonitor implements Runnable {
        private final Path worldDir;
        private final String playerName;
        private final String branchName;
        /**
         * Cleared only by stop; the loop also ends when the agent's running flag clears.
         */
        private final AtomicBoolean monitoring = new AtomicBoolean(true);
        /**
         * Written only by the monitor thread once the constructor has set the baseline.
         */
        private long lastModified = 0;
        
        public WorldMonitor(Path worldDir, String playerName, String branchName) {
            this.worldDir = worldDir;
            this.playerName = playerName;
            this.branchName = branchName;
            // The baseline is taken on the caller's thread, so edits made before monitoring began
            // are not reported as changes.
            this.lastModified = getLastModifiedTime();
        }
        
        @Override
        public void run() {
            LOGGER.info("World monitor started for: " + worldDir);
            
            while (monitoring.get() && running.get()) {
                try {
                    long currentModified = getLastModifiedTime();
                    
                    // Only a newer maximum counts: with a baseline of 1000 and a scan finding
                    // 1500, the change is logged and the baseline becomes 1500; deleting the
                    // newest file lowers the maximum and is not reported.
                    if (currentModified > lastModified) {
                        // Changes detected
                        LOGGER.info("Changes detected in world: " + worldDir);
                        lastModified = currentModified;
                    }
                    
                    // The sleep is what spaces the full directory walks; a flag cleared by stop is
                    // seen only after it ends.
                    Thread.sleep(monitorIntervalMs);
                    
                } catch (InterruptedException e) {
                    // An interrupt, such as the one from shutdownNow, ends the monitor instead of
                    // being swallowed.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Other errors, including UncheckedIOException thrown by Files.walk while
                    // iterating, are logged and the next scan is still tried.
                    LOGGER.log(Level.SEVERE, "Error in world monitor for: " + worldDir, e);
                }
            }
            
            LOGGER.info("World monitor stopped for: " + worldDir);
        }
        
        private long getLastModifiedTime() {
            // Try-with-resources closes the directory handles that Files.walk keeps open during
            // the walk.
            try (Stream<Path> paths = Files.walk(worldDir)) {
                return paths
                    .filter(Files::isRegularFile)
                    .filter(path -> !path.toString().contains(".git"))
                    .mapToLong(path -> {
                        try {
                            return Files.getLastModifiedTime(path).toMillis();
                        } catch (IOException e) {
                            // An unreadable file counts as zero, so it never raises the maximum.
                            return 0L;
                        }
                    })
                    .max()
                    .orElse(0L);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Error getting last modified time for: " + worldDir, e);
                // A failed walk also returns zero, so that scan reports no change and the baseline
                // stays as it was.
                return 0L;
            }
        }
        
        public void stop() {
            // Only sets the flag; the run loop sees it at its next check after sleeping.
            monitoring.set(false);
        }
    }
}
