/*
 * Bukkit plugin entry point. It builds the TeamSpeak bot, command manager, updater, module manager
 * and file manager, and exposes them through a static instance. onEnable runs a fixed sequence:
 * premium check, object construction, custom command loading, update check, Minecraft command and
 * listener registration, bot start, PlaceholderAPI detection and TeamSpeak command registration.
 * If channels are configured, it then starts a repeating task that keeps those TeamSpeak channels'
 * names and descriptions in line with server state. That task is gated by the botReady flag, which
 * is changed through setBotReady; onDisable stops the bot.
 */
package de.bellevik.cbotspigot.spigot;

import com.github.theholywaffle.teamspeak3.api.ChannelProperty;
import com.github.theholywaffle.teamspeak3.api.exception.TS3CommandFailedException;
import com.github.theholywaffle.teamspeak3.api.wrapper.ChannelInfo;

import de.bellevik.cbotspigot.api.ModuleManager;
import de.bellevik.cbotspigot.general.FileManager;
import de.bellevik.cbotspigot.general.Updater;
import de.bellevik.cbotspigot.general.UtilClass;
import de.bellevik.cbotspigot.spigot.commands.CBotCommand;
import de.bellevik.cbotspigot.spigot.commands.VerifyCommand;
import de.bellevik.cbotspigot.spigot.listeners.AsyncPlayerChatListener;
import de.bellevik.cbotspigot.spigot.listeners.InventoryClickListener;
import de.bellevik.cbotspigot.teamspeak.Bot;
import de.bellevik.cbotspigot.teamspeak.CommandManager;
import de.bellevik.cbotspigot.teamspeak.objects.TopTeamspeakUser;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class SpigotMain extends JavaPlugin {

    /**
     * Assigned at the start of onEnable; getInstance returns null before that.
     */
    private static SpigotMain instance;
    private Bot bot;
    private CommandManager commandManager;
    /**
     * UUIDs of players who receive UtilClass.sendEventLog messages. It is read from an
     * asynchronous thread.
     */
    private List<UUID> eventLog;
    private Updater updater;
    private ModuleManager moduleManager;
    private BukkitTask stateChannelScheduler;
    private FileManager fileManager;
    private TopTeamspeakUser topTeamspeakUser;

    /**
     * Stays false until setBotReady changes it. While it is false, the state-channel task skips
     * every run.
     */
    private boolean botReady = false;
    private boolean placeholderApiHooked;
    private boolean premium = false;

    public static SpigotMain getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Must come first, because later steps such as the Updater construction and listener
        // registration pass getInstance().
        instance = this;

        try {
            // Premium is true only when the decimal string of the local host address's hashCode
            // appears in the fetched registered list. A failed fetch gives an empty list and so
            // false. hashCode can be negative, so a result of -123 is looked up as -123.
            premium = UtilClass.getRegistered().contains(InetAddress.getLocalHost().getHostAddress().hashCode() + "");
            if (premium) System.out.println("[PREMIUM] Thank you for purchasing the premium version!");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        fileManager = new FileManager();
        eventLog = new ArrayList<>();
        new FileManager().init();
        topTeamspeakUser = new TopTeamspeakUser();
        bot = new Bot();
        commandManager = new CommandManager();
        updater = new Updater("59127", getInstance());
        moduleManager = new ModuleManager();

        // Needs the CommandManager created above and runs before the bot starts.
        getCommandManager().loadCustomCommands();

        getUpdater().checkForNewUpdate();

        System.out.println("[SPIGOT] Registering all commands...");
        // The cbot executor receives the display list built by getAllSubcommands.
        getCommand("cbot").setExecutor(new CBotCommand(getAllSubcommands()));
        getCommand("verify").setExecutor(new VerifyCommand());
        System.out.println("[SPIGOT] Commands registered successfully.");

        System.out.println("[SPIGOT] Registering all listeners...");
        Bukkit.getPluginManager().registerEvents(new InventoryClickListener(), getInstance());
        Bukkit.getPluginManager().registerEvents(new AsyncPlayerChatListener(), getInstance());
        System.out.println("[SPIGOT] Listeners registered successfully.");

        // Starts the bot after Minecraft commands and listeners are in place; TeamSpeak commands
        // are registered only after this call.
        getBot().start();

        // Checked once at enable time; a PlaceholderAPI enabled later is not detected.
        placeholderApiHooked = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");

        if (isPlaceholderApiHooked()) System.out.println("[PAPI] Successfully hooked into PlaceholderAPI.");

        System.out.println("[TEAMSPEAK] Registering all commands...");
        // The TeamSpeak verify command is registered only when verify-system.enabled is true; a
        // missing setting reads as false.
        if (FileManager.getFileManager().getSettings().getBoolean("verify-system.enabled"))
            getCommandManager().registerCommand("verify", new de.bellevik.cbotspigot.teamspeak.commands.VerifyCommand());
        System.out.println("[TEAMSPEAK] Commands registered successfully.");

        // The task is created only if the state-channels.channels section exists. It starts with
        // no delay and repeats every state-channels.update-time seconds, converted to ticks at 20
        // per second, so 30 becomes 600 ticks.
        if (FileManager.getFileManager().getSettings().contains("state-channels.channels")) {
            stateChannelScheduler = new BukkitRunnable() {
                @Override
                public void run() {
                    if (!isBotReady()) return;
                    // Each child key of the section describes one channel through its channelId,
                    // channelName and channelDescription entries.
                    for (String key : FileManager.getFileManager().getSettings().getConfigurationSection("state-channels.channels").getKeys(false)) {
                        int channelId = FileManager.getFileManager().getSettings().getInt("state-channels.channels." + key + ".channelId");
                        String channelName = UtilClass.replaceStateChannelPlaceholders(FileManager.getFileManager().getSettings().getString("state-channels.channels." + key + ".channelName"));
                        String channelDescription = UtilClass.replaceStateChannelPlaceholders(FileManager.getFileManager().getSettings().getString("state-channels.channels." + key + ".channelDescription"));

                        // The channel is read first so an unchanged channel causes no edit
                        // requests. A channel that can't be read is skipped until the next tick.
                        ChannelInfo info;
                        try {
                            info = getBot().getTs3Api().getChannelInfo(channelId);
                        } catch (TS3CommandFailedException ignored) {
                            continue;
                        }

                        // No need to update the channel when name and description are unchanged
                        if(info.getName().equals(channelName) && info.getDescription().equals(channelDescription))
                            continue;

                        // Name and description are edited in separate tries, so a failure on one,
                        // such as a name the server rejects, still lets the other be attempted.
                        // Both failures are ignored.
                        try {
                            getBot().getTs3Api().editChannel(channelId, ChannelProperty.CHANNEL_NAME, channelName);
                        } catch (NullPointerException | TS3CommandFailedException ignored) {
                        }
                        try {
                            getBot().getTs3Api().editChannel(channelId, ChannelProperty.CHANNEL_DESCRIPTION, channelDescription);
                        } catch (NullPointerException | TS3CommandFailedException ignored) {
                        }
                    }
                }
            }.runTaskTimerAsynchronously(getInstance(), 0L, FileManager.getFileManager().getSettings().getInt("state-channels.update-time") * 20L);
        }
    }

    /**
     * Builds the help text: a coloured header for finished subcommands with their usage strings,
     * then a second header for work-in-progress ones.
     */
    private List<String> getAllSubcommands() {
        List<String> list = new ArrayList<>();

        list.add("§a§lFully implemented:");
        list.add("help");
        list.add("status");
        list.add("updater");
        list.add("clients");
        list.add("clientlist");
        list.add("channellist");
        list.add("eventlog");
        list.add("moveclient <Client ID> <Channel ID>");
        list.add("kickclient <Client ID> <Reason>");
        list.add("banclient <Client ID> <Reason> <Length>");
        list.add("servergui");
        list.add("startbot");
        list.add("stopbot");
        list.add("credits");
        list.add("settopuserlocation <1, 2, 3>");

        // Not ready yet
        list.add("§e§lWork-in-progress:");
        list.add("clientgui <Client ID>");

        return list;
    }

    @Override
    public void onDisable() {
        // Stops the TeamSpeak bot when the plugin shuts down.
        getBot().stop();
    }

    public Bot getBot() {
        return bot;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public List<UUID> getEventLog() {
        return eventLog;
    }

    public Updater getUpdater() {
        return updater;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public BukkitTask getStateChannelScheduler() {
        return stateChannelScheduler;
    }

    /**
     * Returns the instance created in onEnable, or the one last passed to setFileManager.
     */
    public FileManager getFileManager() {
        return fileManager;
    }

    public boolean isBotReady() {
        return botReady;
    }

    /**
     * Opens or closes the gate that the state-channel task checks on each run.
     */
    public void setBotReady(boolean botReady) {
        this.botReady = botReady;
    }

    public void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public boolean isPlaceholderApiHooked() {
        return placeholderApiHooked;
    }

    public boolean isPremium() {
        return premium;
    }

    public TopTeamspeakUser getTopTeamspeakUser() {
        return topTeamspeakUser;
    }
}
