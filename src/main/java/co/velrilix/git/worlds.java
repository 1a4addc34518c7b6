/*
 * Acts as the NeoForge entry point that wires the mod into the game's event system and exposes a
 * shared manager. The constructor runs first. It attaches the common-setup and creative-tab
 * listeners to the mod bus, registers this instance on the game bus, hands the tab register to the
 * mod bus, and registers the COMMON config spec and a config screen factory. Common setup later
 * fetches the manager singleton into a static field and logs the Config values. Game-bus handlers
 * log server start and register the command tree. A client-only nested subscriber logs the
 * signed-in user during client setup.
 */
package co.velrilix.git;

import co.velrilix.git.commands.GitWorldsCommand;
import co.velrilix.git.core.GitWorldsManager;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * Main mod class for Git Worlds - A Minecraft NeoForge mod that provides
 * Git version control for Minecraft worlds.
 */
@Mod(worlds.MODID)
public class worlds
{
    /** The unique mod identifier used throughout the mod system */
    public static final String MODID = "gitworlds";
    
    /** Logger instance for debugging and error reporting */
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /** Deferred register for creative mode tabs */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(
        Registries.CREATIVE_MODE_TAB, MODID);

    /** 
     * Creative mode tab for Git Worlds, placed after the spawn eggs tab.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> GIT_WORLDS_TAB = CREATIVE_MODE_TABS.register("git_worlds_tab", () -> CreativeModeTab.builder()
        .title(Component.translatable("itemGroup.gitworlds")) // The language key for the title of your CreativeModeTab
        .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
        .icon(() -> Items.WRITTEN_BOOK.getDefaultInstance())
        .displayItems((parameters, output) -> {
            // This is the only item placed in the tab. The lambda runs whenever the tab's contents
            // are built, and the icon supplier above shows the same item.
            output.accept(Items.WRITTEN_BOOK); // Add the written book to the tab
        }).build());

    /** Reference to the global Git Worlds manager instance */
    private static GitWorldsManager gitWorldsManager;

    /**
     * Main constructor for the Git Worlds mod.
     * Initializes event listeners and registers mod components.
     * 
     * @param modEventBus The mod event bus for registration events
     * @param modContainer The mod container for configuration
     */
    public worlds(IEventBus modEventBus, ModContainer modContainer)
    {
        // FML calls this constructor with the mod bus and container. Everything attached here must
        // be in place before those buses fire their registration and setup events, or the handlers
        // would miss them.
        LOGGER.info("Initializing Git Worlds mod...");
        
        // Register the commonSetup method for modloading
        modEventBus.addListener(this::commonSetup);

        // Register the Deferred Register to the mod event bus so tabs get registered
        CREATIVE_MODE_TABS.register(modEventBus);

        // Register ourselves for server and other game events we are interested in
        NeoForge.EVENT_BUS.register(this);

        // Register the creative tab contents listener
        modEventBus.addListener(this::addCreative);

        // Register our mod's ModConfigSpec so that FML can create and load the config file for us
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        
        // Register configuration screen factory
        modContainer.registerExtensionPoint(IConfigScreenFactory.class, 
            () -> (container, parent) -> new GitWorldsConfigScreen(parent));
            
        // At this point only listeners, the tab register, the config spec and the screen factory
        // are attached. None of their work has run yet.
        LOGGER.info("Git Worlds mod initialization completed");
    }

    /**
     * Common setup method called during mod loading phase.
     * Initializes the Git Worlds manager and logs the configuration.
     * 
     * @param event The FML common setup event containing initialization data
     */
    private void commonSetup(FMLCommonSetupEvent event)
    {
        // Runs on the mod bus after construction. This is the only place the static
        // gitWorldsManager field is assigned, so getGitWorldsManager returns null until this
        // method has run.
        LOGGER.info("Git Worlds common setup starting...");
        
        // Initialize the Git Worlds manager
        gitWorldsManager = GitWorldsManager.getInstance();
        
        // Log configuration summary for debugging
        LOGGER.info("Git Worlds configuration:");
        // These values are read straight from Config's static fields. The log therefore shows
        // whatever Config holds at common-setup time, and the interval is printed in minutes via
        // toMinutes.
        LOGGER.info("- Auto-commit interval: {} minutes", Config.snapInterval.toMinutes());
        LOGGER.info("- Branch template: {}", Config.branchTemplate);
        LOGGER.info("- GitHub privacy: {}", Config.githubPrivacy);
        LOGGER.info("- Auto GitHub sync: {}", Config.autoGithubSync);
        LOGGER.info("- Debug logging: {}", Config.enableDebugLogging);
        
        LOGGER.info("Git Worlds common setup completed");
    }

    /**
     * Creative tab contents hook; currently adds nothing.
     * 
     * @param event The creative mode tab contents event
     */
    private void addCreative(BuildCreativeModeTabContentsEvent event)
    {
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
        }
    }

    /**
     * Handles server starting events for Git Worlds functionality.
     * 
     * @param event The server starting event
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event)
    {
        // Called through the game-bus registration in the constructor, not through the mod bus.
        LOGGER.info("Git Worlds: Server starting - ready for world management");
        
        // When the flag is off, the debug line is skipped entirely. When it is on, the line still
        // only appears if the logger's debug level is enabled.
        if (Config.enableDebugLogging) {
            LOGGER.debug("Git Worlds debug mode enabled");
        }
    }

    /**
     * Registers Git Worlds commands with the Brigadier command dispatcher.
     * 
     * @param event The RegisterCommandsEvent containing the command dispatcher
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event)
    {
        // Runs on the game bus, which can fire this event more than once. Each time, the fresh
        // dispatcher is passed to GitWorldsCommand so the command tree exists for that dispatcher.
        LOGGER.info("Registering Git Worlds commands...");
        
        // Register the main /gitworlds command
        GitWorldsCommand.register(event.getDispatcher());
        
        LOGGER.info("Git Worlds commands registered successfully");
    }

    /**
     * Gets the global Git Worlds manager instance.
     * 
     * @return The GitWorldsManager instance, or null if not initialized
     */
    public static GitWorldsManager getGitWorldsManager() {
        // Returns the shared field as is. Callers that run before commonSetup receive null.
        return gitWorldsManager;
    }

    /**
     * Client-side event handlers for Git Worlds.
     */
    @EventBusSubscriber(modid = MODID, value = Dist.CLIENT)
    public static class ClientModEvents
    {
        /**
         * Handles client setup events.
         * 
         * @param event The client setup event
         */
        @SubscribeEvent
        public static void onClientSetup(final FMLClientSetupEvent event)
        {
            // The annotation registers this handler automatically and only on the physical client,
            // so client classes such as Minecraft are never touched on a dedicated server.
            LOGGER.info("Git Worlds client setup starting...");
            
            // Initialize client-side Git Worlds functionality
            String playerName = Minecraft.getInstance().getUser().getName();
            // The name comes from the client's signed-in user and is only logged here, not stored.
            LOGGER.info("Git Worlds initialized for player: {}", playerName);
            
            // enqueueWork defers the lambda to the main thread instead of running it on the
            // parallel setup thread, so both debug lines print later.
            event.enqueueWork(() -> {
                LOGGER.debug("Git Worlds client-side initialization completed");
                LOGGER.debug("Git Worlds client initialization completed");
            });
            
            // This line is logged before the enqueued work runs, so it can appear ahead of the two
            // debug messages.
            LOGGER.info("Git Worlds client setup completed");
        }
    }
}
