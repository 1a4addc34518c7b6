/*
 * Stand-in for the game's LevelStorageSource: the saves folder. A save is a folder with a
 * level.dat, read here as the Properties file the stand-in server writes (LevelName=...). An access
 * to a save holds its session.lock, as the game's does, until it is closed.
 */
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Stream;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    /** Summaries of the saves, by folder name; folders without a readable level.dat are skipped. */
    public List<LevelSummary> loadLevelSummaries() {
        if (!Files.isDirectory(baseDir)) {
            return List.of();
        }
        try (Stream<Path> folders = Files.list(baseDir)) {
            return folders.sorted().map(LevelStorageSource::readSummary).filter(Objects::nonNull).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    public LevelStorageAccess validateAndCreateAccess(String levelId) throws IOException {
        if (levelId.isEmpty() || levelId.startsWith(".") || levelId.contains("/") || levelId.contains("\\")) {
            throw new IOException("Invalid world folder name: " + levelId);
        }
        return new LevelStorageAccess(baseDir.resolve(levelId));
    }

    private static LevelSummary readSummary(Path folder) {
        Path levelDat = folder.resolve("level.dat");
        if (!Files.isRegularFile(levelDat)) {
            return null;
        }
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(levelDat)) {
            data.load(reader);
        } catch (IOException e) {
            return null;
        }
        String levelId = folder.getFileName().toString();
        return new LevelSummary(levelId, data.getProperty("LevelName", levelId));
    }

    public static class LevelStorageAccess implements AutoCloseable {
        private final Path folder;
        private final FileChannel lock;

        LevelStorageAccess(Path folder) throws IOException {
            this.folder = folder;
            lock = FileChannel.open(Files.createDirectories(folder).resolve("session.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock held;
            try {
                held = lock.tryLock();
            } catch (OverlappingFileLockException e) {
                held = null;
            }
            if (held == null) {
                lock.close();
                throw new IOException(folder.resolve("session.lock") + ": already locked (possibly by other Minecraft instance?)");
            }
        }

        /**
         * The save's summary, or null when it has no level.dat. The game reads it from the data
         * given (the save's level.dat), so a null throws, as there.
         */
        public LevelSummary getSummary(Object levelData) {
            Objects.requireNonNull(levelData, "levelData");
            return readSummary(folder);
        }

        @Override
        public void close() throws IOException {
            lock.close();
        }
    }
}
