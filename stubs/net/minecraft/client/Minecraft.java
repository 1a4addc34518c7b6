/*
 * Stand-in for the game client (net.minecraft.client.Minecraft): the open screen, the player while
 * in a world, and the game thread's task queue. renderFrame draws the screen into an image of an
 * 854x640 GUI-unit window (tall enough for a full commit graph); handleGuiLine turns the console's
 * GUI lines into mouse and keys.
 */
package net.minecraft.client;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

public class Minecraft {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int WIDTH = 854;
    private static final int HEIGHT = 640;
    private static final List<String> GUI_LINES = List.of("click", "move", "type", "key", "scroll", "screen", "shot");
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public Screen screen;
    public LocalPlayer player;
    private final User user;
    private final LevelStorageSource levelSource;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private GuiGraphics lastFrame;
    private double mouseX;
    private double mouseY;

    public Minecraft(File gameDirectory, User user) {
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.levelSource = new LevelStorageSource(gameDirectory.toPath().resolve("saves"));
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    /** Queues a task for the game thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** On the game thread: runs the queued tasks, and those they queue; true when any ran. */
    public boolean runTasks() {
        boolean ran = false;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            ran = true;
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task", e);
            }
        }
        return ran;
    }

    /** Shows a screen; null means the world, or the title screen while not in one. */
    public void setScreen(Screen screen) {
        if (screen == null && player == null) {
            screen = new TitleScreen();
        }
        if (screen != null) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen));
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, WIDTH, HEIGHT);
        }
    }

    public void renderFrame() {
        lastFrame = null;
        Screen current = screen;
        if (current != null) {
            GuiGraphics graphics = new GuiGraphics(WIDTH, HEIGHT);
            graphics.fill(0, 0, WIDTH, HEIGHT, 0xFF28303C);
            current.render(graphics, (int) mouseX, (int) mouseY, 0);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(current, graphics));
            lastFrame = graphics;
        }
    }

    /**
     * Handles a console GUI line: click (label | x y), move x y, type text, key code,
     * scroll [[x y] delta], screen, shot file.png. False when the line is not one of these.
     */
    public boolean handleGuiLine(String line) {
        int space = line.indexOf(' ');
        String command = space < 0 ? line.strip() : line.substring(0, space);
        String arg = space < 0 ? "" : line.substring(space + 1);
        if (!GUI_LINES.contains(command)) {
            return false;
        }
        if (screen == null) {
            System.out.println("No screen is open");
            return true;
        }
        String[] numbers = arg.strip().split(" +");
        try {
            switch (command) {
                case "click" -> {
                    if (arg.strip().matches("-?\\d+ +-?\\d+")) {
                        click(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]));
                    } else {
                        clickLabel(arg.strip());
                    }
                }
                case "move" -> moveMouse(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]));
                case "type" -> arg.chars().forEach(c -> screen.charTyped((char) c, 0));
                case "key" -> screen.keyPressed(Integer.parseInt(numbers[0]), 0, 0);
                case "scroll" -> {
                    if (numbers.length == 3) {
                        moveMouse(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]));
                    }
                    double delta = arg.isBlank() ? -1 : Double.parseDouble(numbers[numbers.length - 1]);
                    screen.mouseScrolled(mouseX, mouseY, 0, delta);
                }
                case "screen" -> {
                    renderFrame();
                    System.out.println("Screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
                    lastFrame.drawn().forEach(drawn -> System.out.println("  " + drawn));
                }
                default -> {
                    renderFrame();
                    ImageIO.write(lastFrame.image(), "png", new File(arg.strip()));
                    System.out.println("Saved screenshot as " + arg.strip());
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            System.out.println("Bad GUI line: " + line);
        } catch (IOException e) {
            System.out.println("Could not save screenshot: " + e.getMessage());
        }
        return true;
    }

    private void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        screen.mouseMoved(x, y);
    }

    private void click(double x, double y) {
        moveMouse(x, y);
        screen.mouseClicked(x, y, 0);
    }

    /** Clicks the centre of the first active widget with that label in a freshly drawn frame. */
    private void clickLabel(String label) {
        renderFrame();
        for (AbstractWidget widget : lastFrame.widgets()) {
            if (widget.active && widget.getMessage().getString().equals(label)) {
                click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                return;
            }
        }
        System.out.println("No active widget labelled \"" + label + "\"");
    }
}
