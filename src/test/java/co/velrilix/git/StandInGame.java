package co.velrilix.git;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;

/**
 * Boots the stand-in game in this JVM (one game per test class, which surefire forks alone) and
 * plays typed lines, returning what they printed.
 */
public final class StandInGame {
    public static Path gameDir;

    /** Writes the config (token file under the game folder, no agent, plus the given lines) and boots. */
    public static String boot(Path dir, String... settings) throws Exception {
        gameDir = dir;
        Path config = dir.resolve("config/gitworlds-common.toml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "githubTokenPath = \"" + dir.resolve("token/token.dat") + "\"\n"
            + "enableAgentProcess = false\n" + String.join("\n", settings) + "\n");
        return capture(() -> Main.boot(dir, "Dev"));
    }

    public static String run(String... lines) throws Exception {
        return capture(() -> {
            for (String line : lines) {
                Main.handle(line);
            }
        });
    }

    public static Path world(String name) {
        return gameDir.resolve("saves").resolve(name);
    }

    /** Runs git in the folder and returns its trimmed output. */
    public static String git(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output.trim();
    }

    private interface Action {
        void run() throws Exception;
    }

    private static String capture(Action action) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                buffer.write(b);
                original.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.out.flush();
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
