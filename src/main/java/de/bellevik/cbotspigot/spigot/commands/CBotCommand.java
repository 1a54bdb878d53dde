/*
 * Handles the /cbot command for players. It checks the argument count first and then the first
 * argument, matched without regard to case. The subcommands show plugin info, status and help,
 * list TeamSpeak clients and channels, toggle the event log, start or stop the bot and open a
 * server inventory. They also store state channels and top-user locations, and move, kick or ban
 * TeamSpeak clients. Bot, updater and config access goes through the SpigotMain singleton and
 * FileManager. The help, client list, channel list and credits output runs on Bukkit async tasks,
 * so the command returns before that output is sent.
 */
package de.bellevik.cbotspigot.spigot.commands;

import com.github.theholywaffle.teamspeak3.TS3Query;
import com.github.theholywaffle.teamspeak3.api.exception.TS3CommandFailedException;
import com.github.theholywaffle.teamspeak3.api.wrapper.Channel;
import com.github.theholywaffle.teamspeak3.api.wrapper.ChannelInfo;
import com.github.theholywaffle.teamspeak3.api.wrapper.Client;

import de.bellevik.cbotspigot.general.FileManager;
import de.bellevik.cbotspigot.general.ItemBuilder;
import de.bellevik.cbotspigot.general.Messages;
import de.bellevik.cbotspigot.general.PrefixManager;
import de.bellevik.cbotspigot.general.Settings;
import de.bellevik.cbotspigot.general.UtilClass;
import de.bellevik.cbotspigot.spigot.SpigotMain;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * The only state kept between calls is the help list given at construction.
 */
public class CBotCommand implements CommandExecutor {

    /**
     * Lines printed by /cbot help. An entry that starts with the section sign is sent unchanged,
     * and any other entry gets "§b/cbot " in front of it.
     */
    private List<String> commands;

    /**
     * With an empty list, /cbot help prints only its header message.
     */
    public CBotCommand() {
        this.commands = new ArrayList<>();
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show up in
     * /cbot help.
     */
    public CBotCommand(final List<String> commands) {
        this.commands = commands;
    }

    /**
     * Non-players are rejected first, because every reply and several subcommands need a Player.
     * With no arguments it prints the about box, or in premium mode only the help hint, and checks
     * no permission. Any argument needs cbot.command. Dispatch goes by args.length first, so
     * "/cbot moveclient 5" with two arguments lands in the two-argument branch and only gets the
     * help hint. Every path returns false, which makes Bukkit also print the command's usage text
     * from plugin.yml if one is set.
     */
    @Override
    public boolean onCommand(final CommandSender sender, final Command cmd, final String commandLabel, final String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(Messages.getMessage("spigot.wrong-commandsender"));
            return false;
        }
        final Player player = (Player) sender;
        if (args.length == 0) {
            // Premium installs skip the about box and only point to the help subcommand.
            if (SpigotMain.getInstance().isPremium()) {
                player.sendMessage(PrefixManager.getPrefix(true) + "§e/cbot help");
                return false;
            }
            player.sendMessage("§8§m--------------------");
            player.sendMessage("➤ §3§lC§b§lBot§3§l-§b§lS");
            player.sendMessage("§bCBot-S §7is an Spigot version of §bCBot§7. The original §bCBot §7can be found here: §nhttps://repo.example/cbot");
            // Shows the version from plugin.yml next to the newest version the updater last
            // reported.
            player.sendMessage("§7You are using version " + SpigotMain.getInstance().getDescription().getVersion() + ". The latest version is " + SpigotMain.getInstance().getUpdater().getNewestVersion() + ".");
            player.sendMessage("§eDownload CBot-S at §6SpigotMC.org§e: §nhttps://downloads.example/cbot-s");
            player.sendMessage("§8§m--------------------");
        } else {
            // The permission is checked on sender, which is the same object as player here.
            if (!sender.hasPermission("cbot.command")) {
                player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.no-perms", player));
                return false;
            }
            if (args.length == 1) {
                if (args[0].equalsIgnoreCase("help")) {
                    player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.all-commands", player));
                    // The header above is sent on the main thread first, and the help lines follow
                    // from an async task.
                    Bukkit.getScheduler().runTaskAsynchronously(SpigotMain.getInstance(), new Runnable() {
                        @Override
                        public void run() {
                            for (String key : commands) {
                                if (!key.startsWith("§")) {
                                    player.sendMessage("§b/cbot " + key);
                                } else {
                                    player.sendMessage(key);
                                }
                            }
                        }
                    });
                } else if (args[0].equalsIgnoreCase("status")) {
                    player.sendMessage("§8§m--------------------");
                    // "Online" reflects whether the query connection is open right now, not what
                    // isBotReady returns.
                    player.sendMessage("§7Online: " + (SpigotMain.getInstance().getBot().getTs3Query().isConnected() ? "§a✔" : "§c✘"));
                    // Nested ternary: an updater result of "Error" shows a question mark before
                    // isUpToDate is consulted; otherwise a tick or a cross is shown.
                    player.sendMessage("§7Plugin up-to-date: " + (SpigotMain.getInstance().getUpdater().getNewestVersion().equals("Error") ? "§e?" : SpigotMain.getInstance().getUpdater().isUpToDate() ? "§a✔" : "§c✘"));
                    // Only the exact setting text DEFAULT maps to the default flood rate. Any
                    // other value is shown as unlimited, and the milliseconds come from the
                    // library's FloodRate constants.
                    player.sendMessage("§7Floodrate (MS): §a" + (Settings.getValue(Settings.Value.FLOODRATE).toString().equals("DEFAULT") ? TS3Query.FloodRate.DEFAULT.getMs() + " [Default]" : TS3Query.FloodRate.UNLIMITED.getMs() + " [Unlimited]"));
                    player.sendMessage("§7Premium version: " + (SpigotMain.getInstance().isPremium() ? "§a✔" : "§c✘"));
                    player.sendMessage("§8§m--------------------");
                } else if (args[0].equalsIgnoreCase("updater")) {
                    SpigotMain.getInstance().getUpdater().checkForNewUpdate(player);
                } else if (args[0].equalsIgnoreCase("clients")) {
                    // Counts every client the API returns, server query clients included, while
                    // clientlist leaves those out.
                    player.sendMessage(PrefixManager.getPrefix(true) + "Clients: §e" + SpigotMain.getInstance().getBot().getTs3Api().getClients().size());
                } else if (args[0].equalsIgnoreCase("clientlist")) {
                    player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.loading-clients", player));
                    // Builds one clickable chat component per client on an async task, because
                    // getClients queries the TeamSpeak server.
                    Bukkit.getScheduler().runTaskAsynchronously(SpigotMain.getInstance(), new Runnable() {
                        @Override
                        public void run() {
                            final List<TextComponent> components = new ArrayList<>();
                            for (final Client c : SpigotMain.getInstance().getBot().getTs3Api().getClients()) {
                                // Server query clients are not listed.
                                if (!c.isServerQueryClient()) {
                                    final TextComponent component = new TextComponent("§e" + c.getNickname() + " [DBID: " + c.getDatabaseId() + ", ID: " + c.getId() + "], ");
                                    component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new TextComponent[]{new TextComponent("\n§b§lOpen Client-GUI\n§7" + c.getNickname() + ", " + c.getId() + "\n")}));
                                    // Clicking an entry makes the player run "/cbot clientgui
                                    // <id>", which goes through the two-argument branch.
                                    component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/cbot clientgui " + c.getId()));
                                    components.add(component);
                                }
                            }
                            // Strip the trailing ", " from the last entry
                            if (!components.isEmpty()) {
                                // The last component is taken out, cut by two characters and
                                // appended again, so it stays the final component.
                                final TextComponent textComponent = components.get(components.size() - 1);
                                components.remove(textComponent);
                                textComponent.setText(textComponent.getText().substring(0, textComponent.getText().length() - 2));
                                components.add(textComponent);
                            }
                            // All components go out as one chat message; with no listed clients
                            // the array is empty.
                            player.spigot().sendMessage(components.toArray(new TextComponent[components.size()]));
                        }
                    });
                } else if (args[0].equalsIgnoreCase("channellist")) {
                    player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.loading-channels", player));
                    Bukkit.getScheduler().runTaskAsynchronously(SpigotMain.getInstance(), new Runnable() {
                        @Override
                        public void run() {
                            // Channels are joined in the order the server returns them, each
                            // followed by ", ", and the final separator is cut off before sending.
                            String finalString = "";
                            for (final Channel c : SpigotMain.getInstance().getBot().getTs3Api().getChannels()) {
                                finalString += ("§6" + c.getName() + " [ID: " + c.getId() + "], ");
                            }
                            player.sendMessage(finalString.substring(0, finalString.length() - 2));
                        }
                    });
                } else if (args[0].equalsIgnoreCase("eventlog")) {
                    // Toggles the player's UUID in the event log collection held by SpigotMain: a
                    // UUID already present is removed, an absent one is added.
                    if (SpigotMain.getInstance().getEventLog().contains(player.getUniqueId())) {
                        SpigotMain.getInstance().getEventLog().remove(player.getUniqueId());
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.eventlog-removed", player));
                    } else {
                        SpigotMain.getInstance().getEventLog().add(player.getUniqueId());
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.eventlog-added", player));
                    }
                } else if (args[0].equalsIgnoreCase("startbot")) {
                    // Needs cbot.startbot on top of cbot.command.
                    if (!player.hasPermission("cbot.startbot")) {
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.no-perms", player));
                        return false;
                    }
                    // Refuses when isBotReady already reports the bot as up, so start is only
                    // called while it is not ready.
                    if (SpigotMain.getInstance().isBotReady()) {
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.bot-online", player));
                        return false;
                    }
                    // Written to standard output, which the server console shows, together with
                    // the player's name.
                    System.out.println("[TEAMSPEAK] Bot got force-started by " + player.getName());
                    SpigotMain.getInstance().getBot().start();
                    player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.bot-started", player));
                } else if (args[0].equalsIgnoreCase("stopbot")) {
                    if (!player.hasPermission("cbot.stopbot")) {
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.no-perms", player));
                        return false;
                    }
                    // Mirror of startbot: stopping needs cbot.stopbot and a bot that isReady
                    // reports as up.
                    if (!SpigotMain.getInstance().isBotReady()) {
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.bot-offline", player));
                        return false;
                    }
                    System.out.println("[TEAMSPEAK] Bot got force-stopped by " + player.getName());
                    SpigotMain.getInstance().getBot().stop();
                    player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.bot-stopped", player));
                } else if (args[0].equalsIgnoreCase("servergui")) {
                    // Premium-only; other installs get a message and no inventory.
                    if (!SpigotMain.getInstance().isPremium()) {
                        player.sendMessage(PrefixManager.getPrefix(true) + "§cThis feature is only available in the premium version.");
                        return false;
                    }
                    // Nine-slot inventory with no holder; slots 0, 1 and 8 are filled and the
                    // others stay empty.
                    final Inventory inventory = Bukkit.createInventory(null, 9, "§6§lServer GUI");
                    inventory.setItem(0, new ItemBuilder(Material.EMERALD).setDisplayname("§aBot Start").build());
                    inventory.setItem(1, new ItemBuilder(Material.REDSTONE).setDisplayname("§cBot Stop").build());
                    inventory.setItem(8, new ItemBuilder(Material.PAPER).setDisplayname("§7More features comming soon!").setLore(new String[]{"§fSubmit features here:", "§6chat.example/invite"}).build());
                    player.openInventory(inventory);
                } else if (args[0].equalsIgnoreCase("credits")) {
                    player.sendMessage(PrefixManager.getPrefix(true) + "§e§lCredits:");
                    Bukkit.getScheduler().runTaskAsynchronously(SpigotMain.getInstance(), new Runnable() {
                        @Override
                        public void run() {
                            // Donator entries use "EURO" and "&&&" as placeholders, replaced by
                            // the euro sign and the section sign before display.
                            for (final String string : UtilClass.getDonators()) {
                                player.sendMessage("§8- §6" + string.replace("EURO", "€").replace("&&&", "§"));
                            }
                        }
                    });
                } else {
                    player.sendMessage(PrefixManager.getPrefix(true) + "§e/cbot help");
                }
            } else if (args.length == 2) {
                if (args[0].equalsIgnoreCase("clientgui")) {
                    player.sendMessage("§eThis feature is not implemented yet.");
                    return false;
                }
                if (args[0].equalsIgnoreCase("addstatechannel")) {
                    // An id that is not all digits is reported as an unknown channel without
                    // querying the server.
                    if (!args[1].matches("\\d+")) {
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.channel-not-found", player));
                        return false;
                    }
                    try {
                        // A failed channel query, or a NullPointerException anywhere in this
                        // block, ends in the channel-not-found reply below.
                        final ChannelInfo info = SpigotMain.getInstance().getBot().getTs3Api().getChannelInfo(Integer.parseInt(args[1]));
                        // Next free index in the state channel list
                        final int count = FileManager.getFileManager().getSettings().contains("state-channels.channels") ? FileManager.getFileManager().getSettings().getConfigurationSection("state-channels.channels").getKeys(false).size() : 0;
                        // Example: with entries 0 and 1 already stored, count is 2, so the new
                        // channel's id, name and description go under state-channels.channels.2.
                        FileManager.getFileManager().getSettings().set("state-channels.channels." + count + ".channelId", info.getId());
                        FileManager.getFileManager().getSettings().set("state-channels.channels." + count + ".channelName", info.getName());
                        FileManager.getFileManager().getSettings().set("state-channels.channels." + count + ".channelDescription", info.getDescription());
                        // All three values are written to the file by a single save.
                        FileManager.getFileManager().save();
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.statechannel-set", player));
                    } catch (TS3CommandFailedException | NullPointerException ex) {
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.channel-not-found", player));
                    }
                } else if (args[0].equalsIgnoreCase("setTopUserLocation")) {
                    if (args[1].equalsIgnoreCase("1")) {
                        // Stores the player's current location as top-user location 1. Values 2
                        // and 3 below do the same for their slots, and any other value only shows
                        // the help hint.
                        SpigotMain.getInstance().getFileManager().getSettings().set("top-teamspeak-user.locations.1", player.getLocation());
                        SpigotMain.getInstance().getFileManager().save();
                        player.sendMessage("§a✔");
                    } else if (args[1].equalsIgnoreCase("2")) {
                        SpigotMain.getInstance().getFileManager().getSettings().set("top-teamspeak-user.locations.2", player.getLocation());
                        SpigotMain.getInstance().getFileManager().save();
                        player.sendMessage("§a✔");
                    } else if (args[1].equalsIgnoreCase("3")) {
                        SpigotMain.getInstance().getFileManager().getSettings().set("top-teamspeak-user.locations.3", player.getLocation());
                        SpigotMain.getInstance().getFileManager().save();
                        player.sendMessage("§a✔");
                    } else {
                        player.sendMessage(PrefixManager.getPrefix(true) + "§e/cbot help");
                    }
                } else {
                    player.sendMessage(PrefixManager.getPrefix(true) + "§e/cbot help");
                }
            } else if (args.length == 3) {
                if (args[0].equalsIgnoreCase("moveclient")) {
                    if (!player.hasPermission("cbot.moveclient")) {
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.no-perms", player));
                        return false;
                    }
                    // Both ids must be digit strings; otherwise the usage line is shown and
                    // nothing is sent to the server.
                    if (!args[1].matches("\\d+") || !args[2].matches("\\d+")) {
                        player.sendMessage(PrefixManager.getPrefix(true) + "§e/cbot moveclient <Client ID> <Channel ID>");
                        return false;
                    }
                    final int clid = Integer.parseInt(args[1]);
                    final int cid = Integer.parseInt(args[2]);
                    // The client must be online before the move is tried. A failure of the move
                    // itself comes back as TS3CommandFailedException, and its message is shown to
                    // the player.
                    if (!SpigotMain.getInstance().getBot().getTs3Api().isClientOnline(clid)) {
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.client-not-found", player));
                        return false;
                    }
                    try {
                        SpigotMain.getInstance().getBot().getTs3Api().moveClient(clid, cid);
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.client-moved-successfully", player));
                    } catch (TS3CommandFailedException ex) {
                        player.sendMessage(PrefixManager.getPrefix(true) + "§cError: " + ex.getMessage());
                    }
                } else if (args[0].equalsIgnoreCase("kickclient")) {
                    if (!player.hasPermission("cbot.kickclient")) {
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.no-perms", player));
                        return false;
                    }
                    if (!args[1].matches("\\d+")) {
                        player.sendMessage(PrefixManager.getPrefix(true) + "§e/cbot kickclient <Client ID> <Reason>");
                        return false;
                    }
                    final int clid = Integer.parseInt(args[1]);
                    // The reason is a single argument, so "###" stands for a space: "spam###again"
                    // becomes "spam again".
                    final String kickReason = args[2].replace("###", " ");
                    if (!SpigotMain.getInstance().getBot().getTs3Api().isClientOnline(clid)) {
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.client-not-found", player));
                        return false;
                    }
                    try {
                        // This form of kickClientFromServer takes the reason first, then an array
                        // of client ids.
                        SpigotMain.getInstance().getBot().getTs3Api().kickClientFromServer(kickReason, new int[]{clid});
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.client-kicked-successfully", player));
                    } catch (TS3CommandFailedException ex) {
                        player.sendMessage(PrefixManager.getPrefix(true) + "§cError: " + ex.getMessage());
                    }
                } else {
                    player.sendMessage(PrefixManager.getPrefix(true) + "§e/cbot help");
                }
            } else if (args.length == 4) {
                if (args[0].equalsIgnoreCase("banclient")) {
                    if (!player.hasPermission("cbot.banclient")) {
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.no-perms", player));
                        return false;
                    }
                    // Client id and length must be digit strings; the reason may be any single
                    // argument.
                    if (!args[1].matches("\\d+") || !args[3].matches("\\d+")) {
                        player.sendMessage(PrefixManager.getPrefix(true) + "§e/cbot banclient <Client ID> <Reason> <Length>");
                        return false;
                    }
                    final int clid = Integer.parseInt(args[1]);
                    final String banReason = args[2].replace("###", " ");
                    // Passed unchanged to banClient as the ban duration.
                    final long length = Long.parseLong(args[3]);
                    if (!SpigotMain.getInstance().getBot().getTs3Api().isClientOnline(clid)) {
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.client-not-found", player));
                        return false;
                    }
                    try {
                        SpigotMain.getInstance().getBot().getTs3Api().banClient(clid, length, banReason);
                        player.sendMessage(PrefixManager.getPrefix(true) + Messages.getMessage("spigot.client-banned-successfully", player));
                    } catch (TS3CommandFailedException ex) {
                        player.sendMessage(PrefixManager.getPrefix(true) + "§cError: " + ex.getMessage());
                    }
                } else {
                    player.sendMessage(PrefixManager.getPrefix(true) + "§e/cbot help");
                }
            } else {
                player.sendMessage(PrefixManager.getPrefix(true) + "§e/cbot help");
            }
        }
        // Reached by every branch that did not return early; like those branches, it returns
        // false.
        return false;
    }

}
