/*
 * Implements /verify, which starts the link between a Minecraft player and a TeamSpeak identity or
 * removes an existing link. With no argument it puts a pending entry into UtilClass's verify map,
 * keyed by the player's UUID string and holding a hash of that UUID and the current time. It then
 * shows a verify command built from the configured command symbol and the UUID, and schedules a
 * sync task that drops the entry after the configured number of seconds if it still holds the same
 * hash. With "remove" it deletes the stored link, deletes the client's i_icon_id permission and
 * removes the player's TeamSpeak client from the mapped server groups. The whole command is gated
 * by the verify setting.
 */
package de.bellevik.cbotspigot.spigot.commands;

import com.github.theholywaffle.teamspeak3.api.exception.TS3CommandFailedException;

import de.bellevik.cbotspigot.general.FileManager;
import de.bellevik.cbotspigot.general.Messages;
import de.bellevik.cbotspigot.general.PrefixManager;
import de.bellevik.cbotspigot.general.Settings;
import de.bellevik.cbotspigot.general.UtilClass;
import de.bellevik.cbotspigot.spigot.SpigotMain;

import java.io.File;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Holds no state of its own: pending requests live in UtilClass and the stored TeamSpeak ids in
 * verified-users.yml.
 */
public class VerifyCommand implements CommandExecutor {
    @Override
    public boolean onCommand(final CommandSender sender, final Command cmd, final String commandLabel, final String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(Messages.getMessage("spigot.wrong-commandsender"));
            return false;
        }
        // The setting is parsed as a boolean from its text, so any value other than "true" (in any
        // case) disables the command.
        if (!Boolean.parseBoolean(Settings.getValue(Settings.Value.VERIFY_BOOL).toString())) {
            sender.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.verify-not-enabled"));
            return false;
        }
        final Player player = (Player) sender;
        if (args.length == 0) {
            if (!UtilClass.isVerified(player.getUniqueId())) {
                // A second /verify while a request is pending is refused and does not replace the
                // pending request.
                if (UtilClass.getVerify().containsKey(player.getUniqueId().toString())) {
                    player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.verify-still-in-process"));
                    return false;
                }
                // The hash tags this request, so the timeout below only removes its own entry. If
                // the entry has already gone and the player starts a new request, the new entry
                // holds a different hash and outlives the old timer.
                final int hash = (player.getUniqueId().toString() + System.currentTimeMillis()).hashCode();
                UtilClass.getVerify().put(player.getUniqueId().toString(), hash);
                player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.verify-step1").replace("%verify-command%", Settings.getValue(Settings.Value.COMMAND_SYMBOL) + "verify " + player.getUniqueId()).replace("%seconds%", Settings.getValue(Settings.Value.VERIFY_TIME).toString()));
                // The delay is in server ticks and the setting is in seconds, so 60 seconds
                // becomes 1200 ticks at 20 ticks per second.
                Bukkit.getScheduler().scheduleSyncDelayedTask(SpigotMain.getInstance(), new Runnable() {
                    @Override
                    public void run() {
                        if (UtilClass.getVerify().containsKey(player.getUniqueId().toString()) && UtilClass.getVerify().get(player.getUniqueId().toString()).equals(hash)) {
                            UtilClass.getVerify().remove(player.getUniqueId().toString());
                            player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.verify-canceled"));
                        }
                    }
                }, Integer.valueOf(Settings.getValue(Settings.Value.VERIFY_TIME).toString()) * 20);
            } else {
                player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.verify-already-verified"));
            }
        } else if (args.length == 1 && args[0].equalsIgnoreCase("remove")) {
            if (!UtilClass.isVerified(player.getUniqueId())) {
                player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.verify-not-verified"));
                return false;
            }
            // The stored TeamSpeak unique id is read before removeVerified runs, because every
            // TeamSpeak call after that needs it.
            final String tsUUID = YamlConfiguration.loadConfiguration(new File("plugins//CBot-S//verified-users.yml")).getString(player.getUniqueId().toString());
            UtilClass.removeVerified(player.getUniqueId());
            try {
                // Resolves the database id, which the permission and server group calls take in
                // place of the unique id.
                final int databaseId = SpigotMain.getInstance().getBot().getTs3Api().getDatabaseClientByUId(tsUUID).getDatabaseId();
                SpigotMain.getInstance().getBot().getTs3Api().deleteClientPermission(databaseId, "i_icon_id");
                // The groups are read the way the TeamSpeak verify command gave them: each entry whose
                // permission the player has, else the default group.
                boolean hasRankGroup = false;
                // Each non-default group entry has a perm and an id, and the player's Minecraft
                // permissions decide which TeamSpeak groups to remove. A failure for a single
                // group is ignored, so the loop moves on to the next entry.
                for (String key : FileManager.getFileManager().getSettings().getConfigurationSection("verify-system.teamspeak-groups").getKeys(false)) {
                    if (!key.equalsIgnoreCase("default") && player.hasPermission(FileManager.getFileManager().getSettings().getString("verify-system.teamspeak-groups." + key + ".perm"))) {
                        hasRankGroup = true;
                        try {
                            SpigotMain.getInstance().getBot().getTs3Api().removeClientFromServerGroup(FileManager.getFileManager().getSettings().getInt("verify-system.teamspeak-groups." + key + ".id"), databaseId);
                        } catch (TS3CommandFailedException e) {
                        }
                    }
                }
                // Example: with groups vip and default configured and no vip permission, only the
                // group id stored at verify-system.teamspeak-groups.default is removed.
                if (!hasRankGroup)
                    SpigotMain.getInstance().getBot().getTs3Api().removeClientFromServerGroup(FileManager.getFileManager().getSettings().getInt("verify-system.teamspeak-groups.default"), databaseId);
                player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.verify-unverified"));
            } catch (TS3CommandFailedException ex) {
                // Any failed query that is not caught earlier ends here, including the database id
                // lookup. By then the local link has already been removed.
                player.sendMessage("§c[BOT ERROR] " + ex.getMessage() + " | Stacktrace: " + Arrays.toString(ex.getStackTrace()));
            }
        } else {
            player.sendMessage(PrefixManager.getPrefix(true) + "§e/verify §8| §e/verify remove");
        }
        // Unlike the early exits, the normal path returns true, so Bukkit shows no usage text.
        return true;
    }
}
