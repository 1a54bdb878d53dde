/*
 * Handles the verify command sent by a TeamSpeak client and links a pending Minecraft UUID to that
 * client's unique identifier. It first checks that verification is enabled, that the UUID is
 * pending in the verify map and that the client is not already verified. It then assigns server
 * groups from the verify-system.teamspeak-groups settings, records the link and confirms to the
 * client. If the Minecraft player is online, it also tells them and uploads their avatar as a
 * TeamSpeak icon, keeping the icon id by player name in icons.yml.
 */
package de.bellevik.cbotspigot.teamspeak.commands;

import com.github.theholywaffle.teamspeak3.api.exception.TS3CommandFailedException;
import com.github.theholywaffle.teamspeak3.api.wrapper.Client;

import de.bellevik.cbotspigot.general.FileManager;
import de.bellevik.cbotspigot.general.Messages;
import de.bellevik.cbotspigot.general.PrefixManager;
import de.bellevik.cbotspigot.general.Settings;
import de.bellevik.cbotspigot.general.UtilClass;
import de.bellevik.cbotspigot.spigot.SpigotMain;
import de.bellevik.cbotspigot.teamspeak.objects.Command;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class VerifyCommand extends Command {

    @Override
    public void onExecution(String cmd, String[] args, Client client) {
        // The setting is turned into a string and parsed, so any value other than "true" (in any
        // case) disables verification.
        if (!Boolean.parseBoolean(Settings.getValue(Settings.Value.VERIFY_BOOL).toString())) {
            SpigotMain.getInstance().getBot().getTs3Api().sendPrivateMessage(client.getId(),
                        (PrefixManager.getPrefix(false) + Messages.getMessage("teamspeak.verify-not-enabled")));
            return;
        }
        // With no arguments the client gets a usage hint built from the configured command symbol.
        if (args.length == 0) {
            SpigotMain.getInstance().getBot().getTs3Api().sendPrivateMessage(client.getId(),
                    (PrefixManager.getPrefix(false) + Settings.getValue(Settings.Value.COMMAND_SYMBOL) + "verify <uuid>"));
        } else if (args.length == 1) {
            // Only UUIDs already pending in the verify map are accepted, and keys are compared as
            // exact strings, so the UUID text must match the stored key character for character.
            if (!UtilClass.getVerify().containsKey(args[0])) {
                SpigotMain.getInstance().getBot().getTs3Api().sendPrivateMessage(
                        client.getId(),
                        (PrefixManager.getPrefix(false) + Messages.getMessage("teamspeak.verify-uuid-not-found"))
                );
                return;
            }
            // A TeamSpeak identity that is already linked is rejected, so it cannot verify a
            // second UUID.
            if (UtilClass.isVerified(client.getUniqueIdentifier())) {
                SpigotMain.getInstance().getBot().getTs3Api().sendPrivateMessage(
                        client.getId(),
                        (PrefixManager.getPrefix(false) + Messages.getMessage("teamspeak.verify-already-verified"))
                );
                return;
            }
            try {
                // The player stays null when offline, and then no rank group can match, so only
                // the default group is added.
                Player player = null;
                if (Bukkit.getPlayer(UUID.fromString(args[0])) != null)
                    player = Bukkit.getPlayer(UUID.fromString(args[0]));
                boolean hasRankGroup = false;
                // Each group key other than "default" is tested against the player's permission at
                // ".perm", and every match adds the group at ".id", so one player can receive
                // several groups.
                for (String key : SpigotMain.getInstance().getFileManager().getSettings().getConfigurationSection("verify-system.teamspeak-groups").getKeys(false)) {
                    if (!key.equalsIgnoreCase("default") && player != null)
                        if (player.hasPermission(FileManager.getFileManager().getSettings().getString("verify-system.teamspeak-groups." + key + ".perm"))) {
                            hasRankGroup = true;
                            // A failure to add one rank group is swallowed so the remaining groups
                            // are still tried.
                            try {
                                SpigotMain.getInstance().getBot().getTs3Api().addClientToServerGroup(FileManager.getFileManager().getSettings().getInt("verify-system.teamspeak-groups." + key + ".id"), client.getDatabaseId());
                            } catch (TS3CommandFailedException e) {
                            }
                        }
                }
                // The default group is added only when no rank group matched; a failure here jumps
                // to the outer catch before addVerified, so the UUID stays pending and the command
                // can be retried.
                if (!hasRankGroup)
                    SpigotMain.getInstance().getBot().getTs3Api().addClientToServerGroup(FileManager.getFileManager().getSettings().getInt("verify-system.teamspeak-groups.default"), client.getDatabaseId());
                UtilClass.addVerified(UUID.fromString(args[0]), client.getUniqueIdentifier());
                SpigotMain.getInstance().getBot().getTs3Api().sendPrivateMessage(
                        client.getId(),
                        (PrefixManager.getPrefix(false) + Messages.getMessage("teamspeak.verify-success").replace("%uuid%", args[0]))
                );
                if (player != null) {
                    // icons.yml maps a player name to an uploaded icon id and is read from disk on
                    // each verification.
                    File file = new File("plugins//CBot-S//icons.yml");
                    FileConfiguration configuration = YamlConfiguration.loadConfiguration(file);
                    player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.verify-success", player).replace("%identity%", client.getUniqueIdentifier()));
                    // The first verification for a name uploads the avatar and stores the returned
                    // icon id.
                    if (!configuration.contains(player.getName())) {
                        configuration.set(player.getName(), SpigotMain.getInstance().getBot().getTs3Api().uploadIconDirect(this.getIcon(player.getName())));
                        configuration.save(file);
                    }
                    // The icon is granted through the i_icon_id permission only when
                    // verify-system.icon is true.
                    if (SpigotMain.getInstance().getFileManager().getSettings().getBoolean("verify-system.icon"))
                        SpigotMain.getInstance().getBot().getTs3Api().addClientPermission(client.getDatabaseId(), "i_icon_id", configuration.getInt(player.getName()), false);
                    configuration.set(player.getName(), SpigotMain.getInstance().getBot().getTs3Api().uploadIconDirect(this.getIcon(player.getName())));
                    configuration.save(file);
                    if (SpigotMain.getInstance().getFileManager().getSettings().getBoolean("verify-system.icon"))
                        SpigotMain.getInstance().getBot().getTs3Api().addClientPermission(client.getDatabaseId(), "i_icon_id", configuration.getInt(player.getName()), false);
                }
                // The pending UUID is removed only after groups, link and icon handling have all
                // finished without an exception.
                UtilClass.getVerify().remove(args[0]);
            } catch (TS3CommandFailedException ex) {
                // TeamSpeak command failures are reported to the client in red, with the message
                // and the stack trace.
                SpigotMain.getInstance().getBot().getTs3Api().sendPrivateMessage(
                        client.getId(),
                        "[color=red][BOT ERROR] " + ex.getMessage() + " | Stacktrace: " + Arrays.toString(ex.getStackTrace())
                );
            } catch (IOException e) {
                // On an IOException, for example while saving icons.yml, the pending entry is
                // dropped even though addVerified has already run.
                UtilClass.getVerify().remove(args[0]);
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the avatar image for the given name and copies it in 1024-byte chunks until read
     * returns -1. It returns null on any IOException.
     */
    private byte[] getIcon(String skin) {
        try {
            InputStream in = new BufferedInputStream(new URL("https://minotar.net/avatar/" + skin + "/16.png").openStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while (-1 != (n = in.read(buf))) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            return out.toByteArray();
        } catch (IOException ignored) {
            return null;
        }
    }

}
