/*
 * Starts one GitWorldsAgent on a free port and drives it with one-line requests over fresh
 * sockets. The tests run in a fixed order because they share that agent: monitoring, emergency
 * commits and the listen-address check come first. The communicator test uses its own fake server,
 * and the last test shuts the agent down.
 */
package co.velrilix.git.agent;

import static co.velrilix.git.StandInGame.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import co.velrilix.git.Config;
import co.velrilix.git.core.GitRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The agent's commands over its socket, one line out and one line back. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GitWorldsAgentTest {
    private static int port;
    @TempDir
    static Path dir;

    @BeforeAll
    static void startAgent() throws Exception {
        // Binding to port 0 picks a free port, which is released again for the agent to use.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The agent starts on a separate thread so this method can go on to poll it.
        new Thread(() -> new GitWorldsAgent(port).start()).start();
        // Tries PING up to 50 times at 100 ms, about five seconds. If no PONG comes, the loop just
        // ends.
        for (int i = 0; i < 50 && !"PONG".equals(send("PING")); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Each request opens a new connection. Any error comes back as its text, so a failed connect
     * shows up in the assertion message.
     */
    private static String send(String command) {
        try (Socket socket = new Socket("localhost", port);
             PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
             BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            writer.println(command);
            return reader.readLine();
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Test
    @Order(1)
    void monitorsAWorldWhosePathHoldsASpace() throws Exception {
        Path world = Files.createDirectories(dir.resolve("New World"));

        // The path contains a space and is followed by the player and session branch, yet the
        // reply names the full path.
        assertEquals("OK: Monitoring started for " + world, send("MONITOR " + world + " Dev 1.21.8-1812261200"));
        assertEquals("OK: Monitoring stopped for " + world, send("STOP_MONITOR " + world));
        // The second stop finds no monitor, which shows the first stop removed it.
        assertEquals("ERROR: No monitor found for " + world, send("STOP_MONITOR " + world));
    }

    @Test
    @Order(2)
    void emergencyCommitTakesTheWholeMessageOrItsDefault() throws Exception {
        Path world = Files.createDirectories(dir.resolve("Crashed World"));
        // Creates the repository so the emergency commit has one to commit into.
        new GitRepository(world, "Crashed World").close();
        Files.writeString(world.resolve("level.dat"), "1");

        // Everything after the path, spaces included, becomes the message, prefixed with
        // [EMERGENCY].
        assertTrue(send("EMERGENCY_COMMIT " + world + " game crashed here").startsWith("OK: Emergency commit "));
        assertEquals("[EMERGENCY] game crashed here", git(world, "log", "-1", "--format=%s"));
        // level.dat changes again so the second emergency commit has something to record.
        Files.writeString(world.resolve("level.dat"), "2");
        assertTrue(send("EMERGENCY_COMMIT " + world).startsWith("OK: Emergency commit "));
        assertEquals("[EMERGENCY] Emergency commit by GitWorldsAgent", git(world, "log", "-1", "--format=%s"));
    }

    @Test
    @Order(3)
    void listensOnThisMachineOnly() throws Exception {
        // Picks any non-loopback IPv4 address, and the test is skipped when there is none.
        InetAddress outside = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
            .filter(address -> address instanceof Inet4Address && !address.isLoopbackAddress()).findFirst().orElse(null);
        assumeTrue(outside != null, "this machine has no address besides loopback");
        // A refused connection on that address shows the agent listens on loopback only.
        assertThrows(ConnectException.class, () -> new Socket(outside, port).close());
    }

    @Test
    @Order(4)
    void communicatorReconnectsAfterTheAgentHungUp() throws Exception {
        AtomicInteger connections = new AtomicInteger();
        try (ServerSocket agent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Answers the handshake, then hangs up after the next command, as an agent that exits
            Thread thread = new Thread(() -> {
                while (true) {
                    try (Socket client = agent.accept();
                         PrintWriter writer = new PrintWriter(client.getOutputStream(), true);
                         BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()))) {
                        connections.incrementAndGet();
                        reader.readLine();
                        writer.println("PONG");
                        reader.readLine();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
            // Points the communicator at the fake server through the config port.
            Config.AGENT_PORT_VALUE = agent.getLocalPort();
            AgentCommunicator communicator = new AgentCommunicator();

            assertTrue(communicator.startAgent());
            // The fake server reads PING and closes without replying, so sendCommand yields null.
            assertNull(communicator.sendCommand("PING"));
            // The second start must open a new connection, which the count of 2 confirms.
            assertTrue(communicator.startAgent());
            assertEquals(2, connections.get());
        }
    }

    @Test
    @Order(5)
    void refusesUnknownCommandsAndShutsDown() {
        // The unknown command's text is echoed after the error prefix.
        assertEquals("ERROR: Unknown command: STATUS", send("STATUS"));
        // Runs last because it stops the shared agent.
        assertEquals("SHUTTING_DOWN", send("SHUTDOWN"));
    }
}
