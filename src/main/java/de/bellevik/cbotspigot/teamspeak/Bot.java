/*
 * Connects a TeamSpeak server query on a Bukkit async thread, sets up the bot client from the
 * plugin settings, then loads plugin modules, and later tears all of this down. start fills the
 * three connection fields in order: the config, then the query built from it, then the API taken
 * from the connected query. stop and registerListeners read these fields through the getters, so
 * they work only on an instance whose start has got that far. Readiness is reported to SpigotMain
 * with setBotReady only after the listeners are registered, and stop clears it first.
 */
package de.bellevik.cbotspigot.teamspeak;

import com.github.theholywaffle.teamspeak3.TS3Api;
import com.github.theholywaffle.teamspeak3.TS3Config;
import com.github.theholywaffle.teamspeak3.TS3Query;
import com.github.theholywaffle.teamspeak3.api.ClientProperty;
import com.github.theholywaffle.teamspeak3.api.exception.TS3CommandFailedException;
import com.github.theholywaffle.teamspeak3.api.exception.TS3ConnectionFailedException;

import de.bellevik.cbotspigot.api.CBotS_Module;
import de.bellevik.cbotspigot.general.FileManager;
import de.bellevik.cbotspigot.general.Settings;
import de.bellevik.cbotspigot.spigot.SpigotMain;
import de.bellevik.cbotspigot.teamspeak.listeners.TeamspeakListener;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

public class Bot {

    /**
     * These stay null until start's async task reaches the matching assignment.
     */
    private TS3Config ts3Config;
    private TS3Query ts3Query;
    private TS3Api ts3Api;

    public static void main(String[] args) {

    }

    /**
     * Returns a fresh Bot on every call, with null connection fields. State that start sets on one
     * instance is not visible through another instance obtained here.
     */
    public static Bot getInstance() {
        return new Bot();
    }

    public void start() {
        // When the settings already hold a "bot" section, the connection is made at once;
        // otherwise a new FileManager is installed and the connection is tried after a delay.
        if(FileManager.getFileManager().getSettings().contains("bot")){
            // The connect, login and selection calls run off the main server thread, so their
            // network round trips do not hold up the server.
            Bukkit.getScheduler().runTaskAsynchronously(SpigotMain.getInstance(), new Runnable() {
                @Override
                public void run() {
                    try {
                        System.out.println("[TEAMSPEAK] Trying to connect the query to the teamspeak server...");
                        FileManager manager = SpigotMain.getInstance().getFileManager();
                        ts3Config = new TS3Config();
                        getTs3Config().setEnableCommunicationsLogging(true);
                        getTs3Config().setHost(manager.getSettings().getString("bot.host"));
                        // Bukkit's getInt returns 0 for a missing or non-integer key, so an unset
                        // bot.port falls back to query port 10011.
                        getTs3Config().setQueryPort(manager.getSettings().getInt("bot.port") == 0 ? 10011 : manager.getSettings().getInt("bot.port"));
                        try {
                            // getString returns null when bot.flood-rate is absent, and the
                            // resulting NullPointerException is caught and DEFAULT used. Any value
                            // other than UNLIMITED, in any letter case, also gives DEFAULT.
                            getTs3Config().setFloodRate(FileManager.getFileManager().getSettings().getString("bot.flood-rate").equalsIgnoreCase("UNLIMITED") ? TS3Query.FloodRate.UNLIMITED : TS3Query.FloodRate.DEFAULT);
                        } catch (NullPointerException ex) {
                            getTs3Config().setFloodRate(TS3Query.FloodRate.DEFAULT);
                        }
                        // The query object is created before connect, so the catch block below
                        // finds it non-null when it checks isConnected.
                        ts3Query = new TS3Query(getTs3Config());

                        getTs3Query().connect();

                        ts3Api = getTs3Query().getApi();
                        // Login and virtual server selection must come before setNickname and
                        // editClient, which act on this session's client on the selected server.
                        getTs3Api().login(manager.getSettings().getString("bot.query-login.username"), manager.getSettings().getString("bot.query-login.password"));

                        try {
                            // A USE_VIRTUALSERVERID value of exactly "ID" selects by
                            // bot.virtual-server.id; any other value selects by
                            // bot.virtual-server.port.
                            if(Settings.getValue(Settings.Value.USE_VIRTUALSERVERID).toString().equals("ID")) getTs3Api().selectVirtualServerById(manager.getSettings().getInt("bot.virtual-server.id"));
                            else getTs3Api().selectVirtualServerByPort(manager.getSettings().getInt("bot.virtual-server.port"));
                        }catch (NullPointerException ex){
                            System.out.println("-----------------------------------------");
                            System.out.println("Seems like your config got updated! Please restart your server to load the changes.");
                            System.out.println("-----------------------------------------");
                            // After a NullPointerException, for example from a null Settings
                            // value, virtual server 1 is selected.
                            getTs3Api().selectVirtualServerById(1);
                        }
                        // The nickname comes from bot.name when that key exists, otherwise from
                        // the fixed "CBot-S".
                        getTs3Api().setNickname((SpigotMain.getInstance().getFileManager().getSettings().contains("bot.name") ? SpigotMain.getInstance().getFileManager().getSettings().getString("bot.name") : "CBot-S"));
                        // The description is written to the bot's own client ID taken from whoAmI,
                        // with a fixed default when bot.description is absent.
                        getTs3Api().editClient(getTs3Api().whoAmI().getId(), ClientProperty.CLIENT_DESCRIPTION, (SpigotMain.getInstance().getFileManager().getSettings().contains("bot.description") ? SpigotMain.getInstance().getFileManager().getSettings().getString("bot.description") : "CBot-S by Mira Holt"));

                        // The bot moves only when bot.channel is set and differs from its current
                        // channel, so it is never moved into the channel it already occupies.
                        if(SpigotMain.getInstance().getFileManager().getSettings().contains("bot.channel") && (SpigotMain.getInstance().getFileManager().getSettings().getInt("bot.channel") != getTs3Api().whoAmI().getChannelId()))
                            getTs3Api().moveClient(getTs3Api().whoAmI().getId(), SpigotMain.getInstance().getFileManager().getSettings().getInt("bot.channel"));

                        // On success the listeners come first, then the ready flag, then the
                        // modules, so modules load only once the bot is connected and listening.
                        if (getTs3Query().isConnected()) {
                            System.out.println("[TEAMSPEAK] Bot connected successfully.");
                            System.out.println("[TEAMSPEAK] Trying to register listeners..");
                            registerListeners();
                            System.out.println("[TEAMSPEAK] Listeners were registered successfully.");
                            SpigotMain.getInstance().setBotReady(true);
                            System.out.println("[MODULES] Attempting to load the modules...");
                            // mkdirs creates the folder on the first run and leaves an existing
                            // folder alone. An empty folder ends the task after a log line.
                            new File("plugins//CBot-S//Modules").mkdirs();
                            if(new File("plugins//CBot-S//Modules").listFiles().length == 0){
                                System.out.println("[MODULES] No modules found.");
                                return;
                            }
                            // Each file in the folder is passed to loadModule, with no filtering
                            // here by name or type.
                            for(File file : new File("plugins//CBot-S//Modules").listFiles()) SpigotMain.getInstance().getModuleManager().loadModule(file);
                        } else {
                            System.err.println("[TEAMSPEAK] Bot could'nt connect to the teamspeak server.");
                            System.out.println("[MODULES] The modules were not loaded because the bot could not connect to the server.");
                        }
                    } catch (TS3ConnectionFailedException | TS3CommandFailedException ex) {
                        // This closes a query whose connect succeeded but whose login, selection
                        // or client edit failed, so the half-set-up session is not left open.
                        if (getTs3Query().isConnected()) getTs3Query().exit();
                        System.err.println("[TEAMSPEAK] Bot could'nt connect to the teamspeak server: " + ex.getMessage());
                        System.out.println("[MODULES] The modules were not loaded because the bot could not connect to the server.");
                    }
                }
            });
        }else{
            // Without a bot section, a new FileManager replaces the current one before the delayed
            // attempt reads its settings.
            SpigotMain.getInstance().setFileManager(new FileManager());
            new BukkitRunnable() {
                @Override
                public void run() {
                    Bukkit.getScheduler().runTaskAsynchronously(SpigotMain.getInstance(), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                System.out.println("[TEAMSPEAK] Trying to connect the query to the teamspeak server...");
                                FileManager manager = SpigotMain.getInstance().getFileManager();
                                // Unlike the immediate path, this one leaves communications
                                // logging off, always uses the nickname CBot-S, and sets no
                                // description or channel.
                                ts3Config = new TS3Config();
                                getTs3Config().setHost(manager.getSettings().getString("bot.host"));
                                getTs3Config().setQueryPort(manager.getSettings().getInt("bot.port") == 0 ? 10011 : manager.getSettings().getInt("bot.port"));
                                try {
                                    getTs3Config().setFloodRate(FileManager.getFileManager().getSettings().getString("bot.flood-rate").equalsIgnoreCase("UNLIMITED") ? TS3Query.FloodRate.UNLIMITED : TS3Query.FloodRate.DEFAULT);
                                } catch (NullPointerException ex) {
                                    getTs3Config().setFloodRate(TS3Query.FloodRate.DEFAULT);
                                }
                                ts3Query = new TS3Query(getTs3Config());

                                getTs3Query().connect();

                                ts3Api = getTs3Query().getApi();
                                getTs3Api().login(manager.getSettings().getString("bot.query-login.username"), manager.getSettings().getString("bot.query-login.password"));

                                try {
                                    if(Settings.getValue(Settings.Value.USE_VIRTUALSERVERID).toString().equals("ID")) getTs3Api().selectVirtualServerById(manager.getSettings().getInt("bot.virtual-server.id"));
                                    else getTs3Api().selectVirtualServerByPort(manager.getSettings().getInt("bot.virtual-server.port"));
                                }catch (NullPointerException ex){
                                    System.out.println("-----------------------------------------");
                                    System.out.println("Seems like your config got updated! Please restart your server to load the changes.");
                                    System.out.println("-----------------------------------------");
                                    getTs3Api().selectVirtualServerById(1);
                                }
                                getTs3Api().setNickname("CBot-S");

                                if (getTs3Query().isConnected()) {
                                    System.out.println("[TEAMSPEAK] Bot connected successfully.");
                                    System.out.println("[TEAMSPEAK] Trying to register listeners..");
                                    registerListeners();
                                    System.out.println("[TEAMSPEAK] Listeners were registered successfully.");
                                    SpigotMain.getInstance().setBotReady(true);
                                    System.out.println("[MODULES] Attempting to load the modules...");
                                    new File("plugins//CBot-S//Modules").mkdirs();
                                    if(new File("plugins//CBot-S//Modules").listFiles().length == 0){
                                        System.out.println("[MODULES] No modules found.");
                                        return;
                                    }
                                    for(File file : new File("plugins//CBot-S//Modules").listFiles()) SpigotMain.getInstance().getModuleManager().loadModule(file);
                                } else {
                                    System.err.println("[TEAMSPEAK] Bot could'nt connect to the teamspeak server.");
                                    System.out.println("[MODULES] The modules were not loaded because the bot could not connect to the server.");
                                }
                            } catch (TS3ConnectionFailedException | TS3CommandFailedException ex) {
                                if (getTs3Query().isConnected()) getTs3Query().exit();
                                System.err.println("[TEAMSPEAK] Bot could'nt connect to the teamspeak server: " + ex.getMessage());
                                System.out.println("[MODULES] The modules were not loaded because the bot could not connect to the server.");
                            }
                        }
                    });
                }
            }.runTaskLaterAsynchronously(SpigotMain.getInstance(), 100);
        }
    }

    /**
     * The ready flag drops first. Then the periodic state-channel task is cancelled and both
     * command maps are emptied, then the modules are disabled, and last the query is closed.
     */
    public void stop() {
        SpigotMain.getInstance().setBotReady(false);
        // The scheduler is null when no state-channel task was started, and in that case nothing
        // is cancelled.
        if(SpigotMain.getInstance().getStateChannelScheduler() != null) SpigotMain.getInstance().getStateChannelScheduler().cancel();
        SpigotMain.getInstance().getCommandManager().getCommands().clear();
        SpigotMain.getInstance().getCommandManager().getCustomCommands().clear();
        System.out.println("[MODULES] Disabling all modules...");
        // Each loaded module gets its onModuleDisable call before the map is cleared, so no
        // disabled module is left registered.
        for(CBotS_Module module : SpigotMain.getInstance().getModuleManager().getModules().values()){
            Class<? extends CBotS_Module> mainClass = module.getMainClass();
            try {
                // onModuleDisable is invoked on the loaded module object. A main class that doesn't
                // declare it has nothing to disable; other failures are printed.
                Method method = mainClass.getDeclaredMethod("onModuleDisable");
                // setAccessible(true) allows the call even when the method is not public. An
                // exception thrown inside the module arrives wrapped in InvocationTargetException
                // and is printed, and the loop goes on with the next module.
                method.setAccessible(true);
                method.invoke(module);
            } catch (NoSuchMethodException e) {
            } catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        SpigotMain.getInstance().getModuleManager().getModules().clear();
        System.out.println("[MODULES] All modules were disabled.");
        System.out.println("[TEAMSPEAK] Trying to disconnect the bot...");
        try {
            // ts3Query is null when start never created it. That NullPointerException is
            // swallowed, as is a failed unregister command, and the success message below prints
            // in either case.
            if (getTs3Query().isConnected()) {
                getTs3Api().unregisterAllEvents();
                getTs3Query().exit();
            }
        } catch (NullPointerException | TS3CommandFailedException e) {
        }
        System.out.println("[TEAMSPEAK] Disconnected bot successfully.");
    }

    /**
     * Subscribes to all server events, then attaches the handler. This needs a logged-in API with
     * a selected server, and in this code it is called only from start's connected path.
     */
    public void registerListeners() {
        getTs3Api().registerAllEvents();
        getTs3Api().addTS3Listeners(new TeamspeakListener());
    }

    public TS3Config getTs3Config() {
        return ts3Config;
    }

    public TS3Query getTs3Query() {
        return ts3Query;
    }

    public TS3Api getTs3Api() {
        return ts3Api;
    }

}
