/*
 * Keeps two lookup tables keyed by the full command text, configured command symbol included: one
 * maps to Command objects registered in code, the other to plain text replies read from the
 * "commands" settings section. loadCustomCommands fills the reply table on an async thread, and
 * the bot's stop clears both tables.
 */
package de.bellevik.cbotspigot.teamspeak;

import de.bellevik.cbotspigot.general.FileManager;
import de.bellevik.cbotspigot.general.Settings;
import de.bellevik.cbotspigot.spigot.SpigotMain;
import de.bellevik.cbotspigot.teamspeak.objects.Command;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;

public class CommandManager {

    /**
     * Both are plain HashMaps; this class writes to them from an async task, and Bot.stop clears
     * them.
     */
    private Map<String, String> customCommands;
    private Map<String, Command> commands;

    public CommandManager(){
        customCommands = new HashMap<>();
        commands = new HashMap<>();
    }

    /**
     * Returns a new, empty manager on each call, so commands registered on another instance are
     * not seen.
     */
    public static CommandManager getCommandManager(){
        return new CommandManager();
    }

    /**
     * The key is the command symbol joined to the lowercased name, so a symbol of "!" and the name
     * "Help" give "!help". Registering the same name again replaces the earlier Command.
     */
    public void registerCommand(String commandString, Command command){
        getCommands().put(Settings.getValue(Settings.Value.COMMAND_SYMBOL) + commandString.toLowerCase(), command);
    }

    public void loadCustomCommands(){
        Bukkit.getScheduler().runTaskAsynchronously(SpigotMain.getInstance(), new Runnable() {
            @Override
            public void run() {
                if(FileManager.getFileManager().getSettings().contains("commands")){
                    // getKeys(false) lists only the direct children of the commands section, one
                    // per custom command.
                    for(String key : FileManager.getFileManager().getSettings().getConfigurationSection("commands").getKeys(false)){
                        try {
                            // An entry whose enabled flag is false or missing is skipped.
                            if(FileManager.getFileManager().getSettings().getBoolean("commands." + key + ".enabled")){
                                // The key is lowercased before its placeholders are replaced, so
                                // "Gr{UE}ss" becomes "gr{ue}ss" and then "grüss". The message
                                // keeps its case, and its uppercase placeholders are replaced as
                                // well.
                                getCustomCommands().put(Settings.getValue(Settings.Value.COMMAND_SYMBOL).toString() + key.toLowerCase().replace("{ue}", "ü").replace("{oe}", "ö").replace("{ae}", "ä"), FileManager.getFileManager().getSettings().getString("commands." + key + ".message").replace("{ue}", "ü").replace("{oe}", "ö").replace("{ae}", "ä").replace("{UE}", "Ü").replace("{OE}", "Ö").replace("{AE}", "Ä"));
                            }
                        }catch (NullPointerException ex){
                            // A missing message, which makes getString return null, or a null
                            // COMMAND_SYMBOL value ends up here, and only that one entry is
                            // skipped.
                            System.err.println("[TEAMSPEAK] Error while trying to register command " + key + ": " + ex.getMessage());
                        }
                    }
                }
            }
        });
    }

    public Map<String, String> getCustomCommands() {
        return customCommands;
    }

    public Map<String, Command> getCommands() {
        return commands;
    }
}
