package co.velrilix.git.ui;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.slf4j.Logger;

/**
 * Event handler for integrating Git Worlds functionality into the world selection screen.
 * This handler listens for screen initialization events and adds Git Worlds UI elements
 * to the world selection screen using reflection.
 */
@EventBusSubscriber(modid = "gitworlds", value = Dist.CLIENT)
public class WorldSelectionHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Handles screen initialization events to integrate Git Worlds UI elements.
     * This method is called when any screen is initialized, and we check if it's
     * the world selection screen to add our Git Worlds functionality.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Check if this is the world selection screen
        if (!(event.getScreen() instanceof SelectWorldScreen worldScreen)) {
            return;
        }
        
        try {
            // Reset button initialization state for new screen
            buttonsInitialized = false;
            // Static state outlives each screen instance, so it is reset on every init; otherwise
            // buttons from the previous screen would be kept and no new ones added.
            worldButtons.clear();
            
            // Integrate Git Worlds UI elements
            integrateGitWorldsUI(worldScreen);
            
        } catch (Exception e) {
            // Errors are only logged so the vanilla world selection screen still works without the
            // extra buttons.
            LOGGER.error("Failed to integrate Git Worlds UI into world selection: {}", e.getMessage(), e);
            // Don't throw exception - just log the error and continue with vanilla functionality
        }
    }
    
    /**
     * Handles screen render events to update button positions and ensure proper rendering.
     */
    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        // Check if this is the world selection screen
        if (!(event.getScreen() instanceof SelectWorldScreen worldScreen)) {
            return;
        }
        
        try {
            // Update and render Git Worlds buttons
            renderGitWorldsButtons(worldScreen, event.getGuiGraphics());
            
        } catch (Exception e) {
            LOGGER.debug("Error rendering Git Worlds buttons: {}", e.getMessage());
        }
    }
    
    /**
     * Checks that the world selection list of the screen is reachable.
     * The history buttons themselves are added during rendering.
     * 
     * @param worldScreen The world selection screen to integrate with
     */
    private static void integrateGitWorldsUI(SelectWorldScreen worldScreen) {
        try {
            // Find the world selection list using reflection
            WorldSelectionList worldList = getWorldSelectionList(worldScreen);
            // Only checks reachability here; a null result means the field lookup found no list
            // and the buttons will also be skipped at render time.
            if (worldList == null) {
                LOGGER.warn("Could not access world selection list for Git Worlds integration");
                return;
            }
            
            LOGGER.debug("Successfully accessed world selection list for Git Worlds integration");
        } catch (Exception e) {
            LOGGER.error("Failed to integrate Git Worlds UI: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Stores the current screen's Git Worlds buttons for dynamic updating.
     */
    private static final Map<String, Button> worldButtons = new HashMap<>();
    private static boolean buttonsInitialized = false;
    
    /**
     * Renders Git Worlds buttons on the world selection screen.
     * This method ensures buttons are properly positioned and rendered.
     */
    private static void renderGitWorldsButtons(SelectWorldScreen worldScreen, GuiGraphics guiGraphics) {
        try {
            WorldSelectionList worldList = getWorldSelectionList(worldScreen);
            if (worldList == null) {
                return;
            }
            
            // Initialize buttons if not done yet
            if (!buttonsInitialized) {
                // Runs once per screen init, at the first frame whose list holds world entries;
                // while the game still loads the worlds the list holds only its loading entry, so
                // this is tried again at the next frame.
                addGitWorldsButtons(worldScreen);
                buttonsInitialized = getVisibleWorldEntries(worldList).stream()
                    .anyMatch(entry -> getWorldNameFromEntry(entry) != null);
            }
            
            // Update button positions based on the list position
            updateButtonPositions(worldScreen, worldList);
            
        } catch (Exception e) {
            LOGGER.debug("Error rendering Git Worlds buttons: {}", e.getMessage());
        }
    }
    
    /**
     * Adds Git Worlds buttons directly to the world selection screen.
     * This method creates Minecraft Button widgets and adds them to the screen using reflection.
     */
    private static void addGitWorldsButtons(SelectWorldScreen worldScreen) {
        try {
            WorldSelectionList worldList = getWorldSelectionList(worldScreen);
            if (worldList == null) {
                return;
            }
            
            // Clear previous buttons
            worldButtons.clear();
            
            // Get the list of world entries
            List<?> entries = getVisibleWorldEntries(worldList);
            
            // Find the addRenderableWidget method in Screen class
            Method addWidgetMethod = null;
            try {
                // The addRenderableWidget method is in the base Screen class
                Class<?> screenClass = worldScreen.getClass().getSuperclass();
                for (Method method : screenClass.getDeclaredMethods()) {
                    if (method.getName().equals("addRenderableWidget") && 
                        method.getParameterCount() == 1) {
                        addWidgetMethod = method;
                        // The method is protected on the screen, so accessibility must be forced
                        // before it can be invoked from outside.
                        addWidgetMethod.setAccessible(true);
                        break;
                    }
                }
                if (addWidgetMethod == null) {
                    LOGGER.error("Could not find addRenderableWidget method in Screen class");
                    return;
                }
            } catch (Exception e) {
                LOGGER.error("Error accessing addRenderableWidget method: {}", e.getMessage());
                return;
            }
            
            // The index is the position in the full entry list, not among visible rows, so it
            // drives the computed Y offset.
            for (int i = 0; i < entries.size(); i++) {
                Object entry = entries.get(i);
                String worldName = getWorldNameFromEntry(entry);
                String worldPath = getWorldPathFromEntry(entry);
                
                // Check if this world has Git history
                if (worldName != null && worldPath != null && WorldHistoryButton.hasVersionHistory(worldPath)) {
                    // Calculate button position
                    int entryY = getEntryYPosition(worldList, i);
                    // A 20 pixel button placed 30 pixels from the right edge leaves a 10 pixel
                    // margin.
                    int buttonX = worldScreen.width - 30;
                    // The 8 pixel offset places the 20 pixel button inside the 36 pixel row, e.g.
                    // row 2 with list top 40 gives Y 40 + 72 + 8 = 120.
                    int buttonY = entryY + 8;
                    
                    // Create and add the button
                    Button historyButton = WorldHistoryButton.createCompactHistoryButton(
                        worldScreen, worldName, worldPath, buttonX, buttonY);
                    
                    try {
                        addWidgetMethod.invoke(worldScreen, historyButton);
                        // Buttons are keyed by world path, so two entries resolving to the same
                        // path keep only the last button in the map.
                        worldButtons.put(worldPath, historyButton);
                        LOGGER.debug("Added Git Worlds history button for world: {} at ({}, {})", worldName, buttonX, buttonY);
                    } catch (Exception e) {
                        LOGGER.error("Failed to add button widget for world {}: {}", worldName, e.getMessage());
                    }
                }
            }
            
        } catch (Exception e) {
            LOGGER.error("Error adding Git Worlds buttons: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Updates button positions based on the entry positions in the world list.
     */
    private static void updateButtonPositions(SelectWorldScreen worldScreen, WorldSelectionList worldList) {
        try {
            List<?> entries = getVisibleWorldEntries(worldList);
            // Worlds the search has filtered out of the list keep their buttons, hidden until they
            // are listed again.
            worldButtons.values().forEach(button -> button.visible = false);
            
            for (int i = 0; i < entries.size(); i++) {
                Object entry = entries.get(i);
                String worldPath = getWorldPathFromEntry(entry);
                
                // Only worlds that received a button at creation are moved; worlds added later get
                // no button until the next init.
                if (worldPath != null && worldButtons.containsKey(worldPath)) {
                    Button button = worldButtons.get(worldPath);
                    
                    // Calculate updated position
                    int entryY = getEntryYPosition(worldList, i);
                    int buttonX = worldScreen.width - 30;
                    int buttonY = entryY + 8;
                    
                    // Update button position (buttons automatically render themselves); the
                    // button of a row scrolled out of the list area is hidden.
                    button.setX(buttonX);
                    button.setY(buttonY);
                    button.visible = buttonY >= worldList.getY() && buttonY + 20 <= worldList.getBottom();
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Error updating button positions: {}", e.getMessage());
        }
    }
    
    /**
     * Uses reflection to access the WorldSelectionList from a SelectWorldScreen,
     * which does not expose it directly.
     * 
     * @param worldScreen The world selection screen
     * @return The WorldSelectionList instance, or null if not accessible
     */
    private static WorldSelectionList getWorldSelectionList(SelectWorldScreen worldScreen) {
        try {
            // Try to find the field that contains the WorldSelectionList
            for (Field field : worldScreen.getClass().getDeclaredFields()) {
                // Matches the exact type only; a subclass-typed field would not be found, and the
                // first matching field wins.
                if (field.getType() == WorldSelectionList.class) {
                    field.setAccessible(true);
                    return (WorldSelectionList) field.get(worldScreen);
                }
            }
            
            return null;
        } catch (Exception e) {
            LOGGER.debug("Could not access WorldSelectionList: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Gets the list of world entries.
     * 
     * @param worldList The WorldSelectionList instance
     * @return List of world entries, or empty list if not accessible
     */
    private static List<?> getVisibleWorldEntries(WorldSelectionList worldList) {
        try {
            // Try to access the children() method which returns the list of entries
            Method getChildrenMethod = worldList.getClass().getMethod("children");
            // children() is public, so getMethod finds it; failure yields an empty list and
            // therefore no buttons.
            return (List<?>) getChildrenMethod.invoke(worldList);
        } catch (Exception e) {
            LOGGER.debug("Could not get world entries: {}", e.getMessage());
            return List.of();
        }
    }
    
    /**
     * Gets the world name from a world list entry.
     * 
     * @param entry The world list entry
     * @return The world name, or null if not accessible
     */
    private static String getWorldNameFromEntry(Object entry) {
        try {
            // Try to get the world name from the entry
            Method getNameMethod = entry.getClass().getMethod("getLevelName");
            return (String) getNameMethod.invoke(entry);
        } catch (Exception e) {
            LOGGER.debug("Could not get world name from entry: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Gets the world path from a world list entry.
     * This attempts to find the world save directory path through various reflection methods.
     * 
     * @param entry The world list entry
     * @return The world directory path, or null if not accessible
     */
    private static String getWorldPathFromEntry(Object entry) {
        try {
            // Try different methods to get the world path
            
            // Method 1: Try getLevelSummary().getLevelId()
            try {
                Method getLevelSummaryMethod = entry.getClass().getMethod("getLevelSummary");
                Object levelSummary = getLevelSummaryMethod.invoke(entry);
                if (levelSummary != null) {
                    try {
                        Method getLevelIdMethod = levelSummary.getClass().getMethod("getLevelId");
                        // The level id names the save folder, so it is tried before the display
                        // name.
                        String levelId = (String) getLevelIdMethod.invoke(levelSummary);
                        if (levelId != null) {
                            // Paths are built with a forward slash separator and resolved later
                            // through Paths.get.
                            return getMinecraftSavesDirectory() + "/" + levelId;
                        }
                    } catch (Exception e) {
                        // Continue to next method
                    }
                    
                    // Try getDirectoryName() on level summary
                    try {
                        Method getDirectoryNameMethod = levelSummary.getClass().getMethod("getDirectoryName");
                        String dirName = (String) getDirectoryNameMethod.invoke(levelSummary);
                        if (dirName != null) {
                            return getMinecraftSavesDirectory() + "/" + dirName;
                        }
                    } catch (Exception e) {
                        // Continue to next method
                    }
                }
            } catch (Exception e) {
                // Continue to next method
            }
            
            // Method 2: Try direct getPath() method
            try {
                Method getPathMethod = entry.getClass().getMethod("getPath");
                Object pathObj = getPathMethod.invoke(entry);
                if (pathObj != null) {
                    // A returned path object is used as is, without prefixing the saves directory.
                    return pathObj.toString();
                }
            } catch (Exception e) {
                // Continue to fallback
            }
            
            // Method 3: Try getDirectoryName() directly on entry
            try {
                Method getDirNameMethod = entry.getClass().getMethod("getDirectoryName");
                String dirName = (String) getDirNameMethod.invoke(entry);
                if (dirName != null) {
                    return getMinecraftSavesDirectory() + "/" + dirName;
                }
            } catch (Exception e) {
                // Continue to fallback
            }
            
            // Fallback: use world name to construct path
            String worldName = getWorldNameFromEntry(entry);
            if (worldName != null) {
                // Last resort uses the display name, which yields the right folder only when it
                // matches the folder name.
                return getMinecraftSavesDirectory() + "/" + worldName;
            }
            
            return null;
        } catch (Exception e) {
            LOGGER.debug("Could not get world path from entry: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Gets the Minecraft saves directory path.
     * 
     * @return The path to the saves directory
     */
    private static String getMinecraftSavesDirectory() {
        try {
            // Absolute so the resulting world path does not depend on the working directory.
            return new File(Minecraft.getInstance().gameDirectory, "saves").getAbsolutePath();
        } catch (Exception e) {
            LOGGER.debug("Could not get Minecraft saves directory: {}", e.getMessage());
            // Fallback to a reasonable default
            return System.getProperty("user.dir") + "/saves";
        }
    }
    
    /**
     * Gets the Y position of a world entry in the list.
     * 
     * @param worldList The WorldSelectionList instance
     * @param index The index of the entry
     * @return The Y position in pixels
     */
    private static int getEntryYPosition(WorldSelectionList worldList, int index) {
        try {
            int listTop = worldList.getY() - (int) worldList.scrollAmount();
            int entryHeight = 36; // Standard world entry height in Minecraft
            // Follows scrolling but ignores any list header, so positions are exact for rows of 36
            // pixels; e.g. index 3 with top 32, scrolled by 20, gives 12 + 108 = 120.
            return listTop + (index * entryHeight);
        } catch (Exception e) {
            LOGGER.debug("Could not calculate entry Y position: {}", e.getMessage());
            // 0 places the button at the top of the screen rather than skipping it.
            return 0;
        }
    }
    
    /**
     * Looks up the world list field of the selection screen by its type name.
     * No entries are extracted; an empty list is always returned.
     * 
     * @param worldScreen The world selection screen
     * @return An empty list
     */
    private static List<?> getWorldEntries(SelectWorldScreen worldScreen) {
        try {
            Field worldListField = null;
            
            // Find the first field whose type looks like a world or selection list
            for (Field field : worldScreen.getClass().getDeclaredFields()) {
                // Matches on type name text, so the first field whose type name contains either
                // fragment is taken; this may differ from the exact-type lookup.
                if (field.getType().getName().contains("WorldList")
                        || field.getType().getName().contains("SelectionList")) {
                    worldListField = field;
                    break;
                }
            }
            
            if (worldListField != null) {
                worldListField.setAccessible(true);
                // The value read here is discarded; the call only confirms the field is readable.
                worldListField.get(worldScreen);
                LOGGER.debug("Found world list field: {}", worldListField.getName());
            }
            
        } catch (Exception e) {
            LOGGER.debug("Could not access world entries via reflection: {}", e.getMessage());
        }
        
        return List.of();
    }
}
