/*
 * Starts, connects to and talks to a separate Java process over a localhost socket, using one
 * command line out and one response line back. startAgent first tries an already-listening agent.
 * If that fails, it waits on a known live process, then kills leftovers (its own process and
 * whatever listens on the port). Finally it spawns a fresh JVM with a built classpath and polls
 * connectToAgent until a PING/PONG handshake succeeds. The connected flag, socket, writer and
 * reader are shared state: connectToAgent sets them, disconnect clears them, and sendCommand and
 * the MONITOR, STOP_MONITOR and EMERGENCY_COMMIT helpers need the flag set. sendCommand and
 * disconnect hold the instance lock, so one command line and its reply are never split.
 * shutdownAgent sends SHUTDOWN, then destroys the process.
 */
package co.velrilix.git.agent;

import co.velrilix.git.Config;

import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Handles communication with the GitWorldsAgent process.
 * 
 * This class provides the interface between the Minecraft mod and the external
 * GitWorldsAgent process, using a socket-based communication protocol. It handles
 * process lifecycle management, connection establishment, and command transmission.
 * 
 */
public class AgentCommunicator
{
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /** Process reference for the GitWorldsAgent */
    private Process agentProcess;
    
    /** Socket connection for command transmission */
    private Socket socket;
    
    /** Output stream for sending commands */
    private PrintWriter writer;
    
    /** Input stream for receiving responses */
    private BufferedReader reader;
    
    /** Connection state flag */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    
    /** Socket port for agent communication */
    private final int port = Config.AGENT_PORT_VALUE;
    
    /**
     * Starts the GitWorldsAgent process if not already running.
     * 
     * @return true if the agent is running and connected, false otherwise
     */
    public boolean startAgent() {
        // If already connected and working, don't restart
        if (connected.get()) {
            // This fast path avoids taking the lock when a previous call has already completed the
            // handshake.
            LOGGER.debug("Agent already running and connected");
            return true;
        }
        
        // Re-check the connection state while holding the lock
        synchronized (this) {
            // The flag is checked again under the lock because another thread may have connected
            // while this one waited. Without this check, a second agent could be spawned.
            if (connected.get()) {
                return true;
            }
            
            // Connection is attempted in three stages, cheapest first: an agent already listening,
            // then a process this instance started earlier, then a fresh spawn.
            try {
                // First try to connect to existing agent
                if (connectToAgent()) {
                    LOGGER.info("Connected to existing GitWorldsAgent");
                    return true;
                }
                
                // Check if there's already an agent process running
                if (agentProcess != null && agentProcess.isAlive()) {
                    // The process is alive but did not answer the first attempt. It gets five more
                    // tries, one second apart, roughly five seconds in total, before it is treated
                    // as stuck and killed.
                    LOGGER.info("GitWorldsAgent process already running, attempting connection");
                    // Try connection again with multiple attempts
                    for (int i = 0; i < 5; i++) {
                        Thread.sleep(1000);
                        if (connectToAgent()) {
                            LOGGER.info("Connected to existing GitWorldsAgent process");
                            return true;
                        }
                    }
                }
                
                // Clean up any existing agent processes before spawning new one
                cleanupExistingAgents();
                
                // Spawn new agent process
                LOGGER.info("Spawning new GitWorldsAgent process");
                // A false result means either the JVM could not be started or it exited within its
                // first half second.
                if (!spawnAgentProcess()) {
                    LOGGER.error("Failed to spawn GitWorldsAgent process");
                    return false;
                }
                
                // Wait for agent to start
                LOGGER.debug("Waiting for GitWorldsAgent to initialize...");
                // Two seconds are given for the new JVM to open its listening socket before the
                // first connection attempt.
                Thread.sleep(2000);
                
                // Try to connect with multiple attempts
                for (int i = 0; i < 10; i++) {
                    // Up to ten attempts are made, sleeping one second after each failure. In the
                    // worst case, startup waits about 2 + 10 seconds plus the time each refused
                    // connect or handshake read takes.
                    LOGGER.debug("Connection attempt {} of 10", i + 1);
                    if (connectToAgent()) {
                        LOGGER.info("Successfully connected to GitWorldsAgent on attempt {}", i + 1);
                        return true;
                    }
                    Thread.sleep(1000);
                }
                
                // Check if process is still alive for better error messaging
                if (agentProcess != null && agentProcess.isAlive()) {
                    // A live process that never completes the handshake is reported differently
                    // from one that exited, so the log tells the two failures apart.
                    LOGGER.error("GitWorldsAgent process is running but not accepting connections on port {}", port);
                } else {
                    LOGGER.error("GitWorldsAgent process died during startup");
                }
                
                LOGGER.error("Failed to connect to GitWorldsAgent after startup");
                return false;
                
            } catch (Exception e) {
                // Any exception ends the startup with false, including an InterruptedException
                // thrown by one of the sleeps.
                LOGGER.error("Error starting GitWorldsAgent", e);
                return false;
            }
        }
    }
    
    /**
     * Spawns the GitWorldsAgent process using ProcessBuilder.
     * 
     * @return true if the process was started successfully
     */
    private boolean spawnAgentProcess() {
        // The command runs the same Java installation as the game with the agent class and the
        // port as its single argument. For example, it becomes <java.home>/bin/java -cp
        // <classpath> co.velrilix.git.agent.GitWorldsAgent <port>.
        try {
            // Get Java executable path
            String javaExecutable = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            
            // Get classpath for development environment
            String classpath = buildDevelopmentClasspath();
            
            // Build command for agent process
            ProcessBuilder pb = new ProcessBuilder(
                javaExecutable,
                "-cp", classpath,
                "co.velrilix.git.agent.GitWorldsAgent",
                String.valueOf(port)
            );
            
            // Set working directory to the current working directory
            pb.directory(new File(System.getProperty("user.dir")));
            
            // Redirect output to inherit to see agent logs in console
            pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            // Stdout goes straight to the game's console. Stderr is piped so the thread below can
            // relay it through this logger.
            pb.redirectError(ProcessBuilder.Redirect.PIPE);
            
            LOGGER.info("Starting GitWorldsAgent with command: {} -cp {} co.velrilix.git.agent.GitWorldsAgent {}", 
                       javaExecutable, classpath, port);
            
            // The field is assigned before the relay thread and the shutdown hook are created,
            // since both read agentProcess from the field.
            agentProcess = pb.start();
            
            // Start a thread to monitor stderr
            new Thread(() -> {
                // The loop ends when the stream closes, which happens when the agent process
                // exits.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(agentProcess.getErrorStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Every stderr line is logged at error level, whatever its content.
                        LOGGER.error("GitWorldsAgent stderr: {}", line);
                    }
                } catch (IOException e) {
                    LOGGER.debug("Error reading agent stderr", e);
                }
            }).start();
            
            // Shutdown hook to clean up agent process
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // The hook runs at JVM exit and kills whichever process the field holds at that
                // moment, if it is still alive.
                if (agentProcess != null && agentProcess.isAlive()) {
                    LOGGER.info("Shutting down GitWorldsAgent process");
                    agentProcess.destroyForcibly();
                }
            }));
            
            LOGGER.info("GitWorldsAgent process spawned with PID: {}", agentProcess.pid());
            
            // Check if process started successfully
            Thread.sleep(500); // Give it a moment to start
            // The half-second check catches a JVM that fails at once, for example on a bad
            // classpath. exitValue is only read here because the process is known to have ended.
            if (!agentProcess.isAlive()) {
                int exitCode = agentProcess.exitValue();
                LOGGER.error("GitWorldsAgent process died immediately with exit code: {}", exitCode);
                return false;
            }
            
            return true;
            
        } catch (Exception e) {
            LOGGER.error("Failed to spawn GitWorldsAgent process", e);
            return false;
        }
    }
    
    /**
     * Cleans up any existing GitWorldsAgent processes to avoid conflicts.
     */
    private void cleanupExistingAgents() {
        // Always runs just before a spawn, so the port is free for the new agent.
        try {
            // Kill any existing agent process
            if (agentProcess != null && agentProcess.isAlive()) {
                LOGGER.info("Terminating existing GitWorldsAgent process (PID: {})", agentProcess.pid());
                agentProcess.destroyForcibly();
                
                // Wait for termination
                boolean terminated = agentProcess.waitFor(3, TimeUnit.SECONDS);
                // destroyForcibly does not wait, so waitFor caps the wait at three seconds. A
                // process that outlives it is only warned about.
                if (!terminated) {
                    LOGGER.warn("GitWorldsAgent process did not terminate gracefully");
                }
            }
            
            // Kill any process using our port
            killProcessOnPort(port);
            
            // Wait a moment for processes to clean up
            Thread.sleep(1000);
            
        } catch (Exception e) {
            // Failures here are only logged. startAgent continues and spawns anyway.
            LOGGER.warn("Error during agent cleanup: {}", e.getMessage());
        }
    }
    
    /**
     * Attempts to find and kill the first process listening on the specified port.
     */
    private void killProcessOnPort(int port) {
        // Scans netstat -ano output for a listening socket on the port and kills its owner with
        // taskkill. If either tool cannot run, the exception is logged at debug and nothing is
        // killed.
        try {
            // Use netstat to find process using the port
            ProcessBuilder pb = new ProcessBuilder("netstat", "-ano");
            Process process = pb.start();
            
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains(":" + port + " ") && line.contains("LISTENING")) {
                        String[] parts = line.trim().split("\\s+");
                        if (parts.length > 0) {
                            // The PID is taken as the last whitespace-separated token. In the
                            // example above that is 4321, which leads to taskkill /F /PID 4321.
                            String pid = parts[parts.length - 1];
                            try {
                                LOGGER.info("Killing process {} using port {}", pid, port);
                                ProcessBuilder killPb = new ProcessBuilder("taskkill", "/F", "/PID", pid);
                                killPb.start().waitFor();
                            } catch (Exception e) {
                                LOGGER.debug("Failed to kill process {}: {}", pid, e.getMessage());
                            }
                        }
                        // Only the first matching line is handled, even if its kill failed.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Error checking for processes on port {}: {}", port, e.getMessage());
        }
    }
    
    /**
     * Builds the classpath for development environment.
     * Includes both the current mod's compiled classes and all dependencies.
     */
    private String buildDevelopmentClasspath() {
        // The result is built in order from the working directory. With user.dir /proj and
        // separator ":", it becomes /proj/build/classes/java/main:/proj/build/resources/main:
        // followed by the running JVM's own class path.
        StringBuilder cp = new StringBuilder();
        String separator = System.getProperty("path.separator");
        String projectRoot = System.getProperty("user.dir");
        
        // Add our compiled classes
        cp.append(projectRoot).append(File.separator).append("build").append(File.separator)
          .append("classes").append(File.separator).append("java").append(File.separator).append("main");
        cp.append(separator);
        
        // Add main resources
        cp.append(projectRoot).append(File.separator).append("build").append(File.separator)
          .append("resources").append(File.separator).append("main");
        cp.append(separator);
      
        // Add the original classpath (includes all dependencies)
        String originalClasspath = System.getProperty("java.class.path");
        // When java.class.path is missing or empty, the result ends with a trailing separator
        // after the resources entry.
        if (originalClasspath != null && !originalClasspath.isEmpty()) {
            cp.append(originalClasspath);
        }
        
        String result = cp.toString();
        LOGGER.debug("Built development classpath: {}", result);
        return result;
    }
    
    /**
     * Attempts to establish a connection to the GitWorldsAgent.
     * 
     * @return true if connection was successful
     */
    private boolean connectToAgent() {
        try {
            // Close any existing connection first
            if (socket != null && !socket.isClosed()) {
                // disconnect also clears the connected flag, so a failed reconnect leaves the
                // communicator marked disconnected.
                disconnect();
            }
            
            // Create new persistent connection
            socket = new Socket("localhost", port);
            // The ten-second read timeout applies to every later readLine, including those in
            // sendCommand. A silent agent raises SocketTimeoutException, an IOException, instead
            // of blocking forever.
            socket.setSoTimeout(10000); // 10 second timeout
            socket.setKeepAlive(true);  // Enable keep-alive for persistent connection
            writer = new PrintWriter(socket.getOutputStream(), true);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            
            // Send ping to test connection
            writer.println("PING");
            // The first line read after PING is the handshake reply. A null here means the agent
            // closed the connection.
            String response = reader.readLine();
            
            // Only an exact PONG marks the connection usable. Any other line, or null, tears the
            // socket down and returns false.
            if ("PONG".equals(response)) {
                connected.set(true);
                LOGGER.info("Connected to GitWorldsAgent on port {} with persistent connection", port);
                return true;
            } else {
                LOGGER.warn("Unexpected response from GitWorldsAgent: {}", response);
                disconnect();
                return false;
            }
            
        } catch (IOException e) {
            // Refused connections are expected while the agent is still starting, so they are
            // logged only at debug.
            LOGGER.debug("Failed to connect to GitWorldsAgent: {}", e.getMessage());
            disconnect();
            return false;
        }
    }
    
    /**
     * Sends a command to the GitWorldsAgent.
     * 
     * @param command The command to send
     * @return The response from the agent, or an error message if communication failed
     */
    public synchronized String sendCommand(String command) {
        // Nothing is written unless the handshake has succeeded. The caller gets an ERROR string
        // instead of an exception.
        if (!connected.get()) {
            LOGGER.warn("Not connected to GitWorldsAgent");
            return "ERROR: Not connected to agent";
        }
        
        try {
            // Send command
            writer.println(command);
            
            // Read response
            String response = reader.readLine();
            
            // The response is one line. It is null when the agent closed the stream; the flag is then
            // cleared so the next startAgent reconnects, and the null is returned as is.
            LOGGER.debug("Agent command: {} -> {}", command, response);
            if (response == null) {
                connected.set(false);
            }
            return response;
            
        } catch (IOException e) {
            // Any IOException, including a read timeout, clears the flag but keeps the socket
            // fields. The next connectToAgent closes them before reconnecting.
            LOGGER.error("Error sending command to agent: {}", command, e);
            connected.set(false);
            return "ERROR: Communication failed";
        }
    }
    
    /**
     * Sends a command to the GitWorldsAgent asynchronously.
     * 
     * @param command The command to send
     * @return A CompletableFuture containing the response
     */
    public CompletableFuture<String> sendCommandAsync(String command) {
        // Runs sendCommand on the common pool over the same shared writer and reader as
        // synchronous calls; sendCommand's lock keeps them apart.
        return CompletableFuture.supplyAsync(() -> sendCommand(command));
    }
    
    /**
     * Starts monitoring a world directory.
     * 
     * @param worldDir The world directory to monitor
     * @param playerName The player name
     * @param branchName The branch name
     * @return The response from the agent
     */
    public String startWorldMonitoring(Path worldDir, String playerName, String branchName) {
        // Arguments are joined with single spaces in a fixed order. For example, world saves/w1,
        // player p1 and branch main give "MONITOR <absolute path of saves/w1> p1 main".
        String command = String.format("MONITOR %s %s %s", 
            worldDir.toAbsolutePath().toString(), playerName, branchName);
        return sendCommand(command);
    }
    
    /**
     * Stops monitoring a world directory.
     * 
     * @param worldDir The world directory to stop monitoring
     * @return The response from the agent
     */
    public String stopWorldMonitoring(Path worldDir) {
        // The path is made absolute, so the agent receives the same form that MONITOR sent for
        // this world.
        String command = String.format("STOP_MONITOR %s", worldDir.toAbsolutePath().toString());
        return sendCommand(command);
    }
    
    /**
     * Triggers an emergency commit.
     * 
     * @param worldDir The world directory
     * @param message The commit message
     * @return The response from the agent
     */
    public String emergencyCommit(Path worldDir, String message) {
        // The message goes last, after the absolute world path, separated by one space.
        String command = String.format("EMERGENCY_COMMIT %s %s", 
            worldDir.toAbsolutePath().toString(), message);
        return sendCommand(command);
    }
    
    /**
     * Checks if the communicator is connected to the agent.
     * 
     * @return true if connected
     */
    public boolean isConnected() {
        // This does a real PING round trip rather than only trusting the flag, so a dead agent is
        // detected here.
        if (!connected.get()) {
            return false;
        }
        
        // Test connection with ping
        try {
            String response = sendCommand("PING");
            // True only for PONG. On an I/O failure, sendCommand has already returned an ERROR
            // string and cleared the flag.
            return "PONG".equals(response);
        } catch (Exception e) {
            connected.set(false);
            return false;
        }
    }
    
    /**
     * Disconnects from the agent without stopping it.
     */
    public synchronized void disconnect() {
        // The flag is cleared first, so sendCommand reports "not connected" while the streams are
        // being closed.
        connected.set(false);
        
        try {
            if (writer != null) {
                writer.close();
            }
            if (reader != null) {
                reader.close();
            }
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        } catch (IOException e) {
            LOGGER.debug("Error closing agent connection", e);
        }
        
        // The fields are nulled so later null checks in connectToAgent and disconnect treat the
        // connection as gone.
        writer = null;
        reader = null;
        socket = null;
    }
    
    /**
     * Shuts down the agent process completely.
     */
    public void shutdownAgent() {
        // SHUTDOWN is only sent over a live connection. The call waits for one reply line, up to
        // the socket timeout.
        if (connected.get()) {
            try {
                sendCommand("SHUTDOWN");
                // Gives the agent a second to exit by itself before it is forcibly destroyed
                // below.
                Thread.sleep(1000); // Give agent time to shutdown gracefully
            } catch (Exception e) {
                LOGGER.debug("Error sending shutdown command", e);
            }
        }
        
        disconnect();
        
        if (agentProcess != null && agentProcess.isAlive()) {
            LOGGER.info("Forcibly terminating GitWorldsAgent process");
            agentProcess.destroyForcibly();
            
            try {
                // Wait for process to terminate
                agentProcess.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that waitFor cleared, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
        
        // Clearing the field means the next startAgent skips the live-process retry stage and goes
        // straight to cleanup and spawn.
        agentProcess = null;
    }
}
