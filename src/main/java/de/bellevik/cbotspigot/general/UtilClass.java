/*
 * Static helpers for the Bukkit side of the plugin. They keep a YAML-backed two-way link between
 * Minecraft player UUIDs and TeamSpeak unique IDs, send event-log lines to selected players, open
 * a one-row client menu, read server TPS by reflection, and fetch JSON over blocking HTTP GET
 * requests. The verification links live in one FileConfiguration loaded when the class is first
 * used, and every add or remove writes it back to disk. replaceStateChannelPlaceholders pulls
 * several helpers together: each call reads TPS three times, parses the server version and makes
 * one HTTP request for the download count.
 */
package de.bellevik.cbotspigot.general;

import com.github.theholywaffle.teamspeak3.api.wrapper.Client;

import de.bellevik.cbotspigot.spigot.SpigotMain;
import de.bellevik.cbotspigot.spigot.objects.ClientGUIInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.json.JSONArray;
import org.json.JSONObject;

public class UtilClass {

    private static @Getter Map<String, Integer> verify = new HashMap<>();
    /**
     * Loaded once at class initialisation. It holds both directions of each link, so a key may be
     * either a player UUID string or a TeamSpeak unique ID, and the value is always the other
     * side.
     */
    private static FileConfiguration verifyCfg = YamlConfiguration.loadConfiguration(new File("plugins//CBot-S//verified-users.yml"));
    private static @Getter Map<UUID, ClientGUIInfo> reasons = new HashMap<>();

    public enum ReasonType {
        KICK,
        BAN
    }

    /**
     * Sends from an asynchronous scheduler task rather than the calling thread. Only online
     * players whose UUID is in SpigotMain's event-log list receive the line, with the plugin
     * prefix and an Event Log tag; everyone else sees nothing.
     */
    public static void sendEventLog(String log) {
        Bukkit.getScheduler().runTaskAsynchronously(SpigotMain.getInstance(), new Runnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (SpigotMain.getInstance().getEventLog().contains(player.getUniqueId())) {
                        player.sendMessage(PrefixManager.getPrefix(true) + "§8[§6Event Log§8] §7" + log);
                    }
                }
            }
        });
    }

    /**
     * Stores the link in both directions, player UUID to TeamSpeak ID and TeamSpeak ID to player
     * UUID, so both isVerified overloads and getUUID can find it. The whole file is then saved; a
     * failed save is only printed and the in-memory entries remain.
     */
    public static void addVerified(UUID uuid, String tsUUID) {
        verifyCfg.set(uuid.toString(), tsUUID);
        verifyCfg.set(tsUUID, uuid.toString());
        try {
            verifyCfg.save(new File("plugins//CBot-S//verified-users.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void removeVerified(UUID uuid) {
        // The TeamSpeak-side key has to be cleared first, because it is found by reading the
        // player's entry, which the next line deletes.
        verifyCfg.set(verifyCfg.getString(uuid.toString()), null);
        verifyCfg.set(uuid.toString(), null);
        try {
            verifyCfg.save(new File("plugins//CBot-S//verified-users.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both overloads only test whether the key is present. Because addVerified writes both
     * directions, either ID of a linked pair gives true.
     */
    public static boolean isVerified(String tsUUID) {
        return verifyCfg.contains(tsUUID);
    }

    public static boolean isVerified(UUID uuid) {
        return verifyCfg.contains(uuid.toString());
    }

    /**
     * Reads the reverse entry written by addVerified and parses it back into a UUID.
     */
    public static UUID getUUID(String tsUUID) {
        return UUID.fromString(verifyCfg.getString(tsUUID));
    }

    public static void openClientGui(int clientId, Player player) {
        // Takes two server queries: the numeric client ID is first turned into its unique
        // identifier, and the client is then fetched by that identifier to get its nickname.
        Client client = SpigotMain.getInstance().getBot().getTs3Api().getClientByUId(SpigotMain.getInstance().getBot().getTs3Api().getClientInfo(clientId).getUniqueIdentifier());
        String title = "§b§lCGUI: §7" + client.getNickname() + " #" + clientId;
        // The menu is a single row of 9 slots. Titles longer than 32 characters are cut to their
        // first 29 characters plus three dots, so a 40-character title becomes exactly 32
        // characters.
        Inventory inventory = Bukkit.createInventory(null, 9, title.length() > 32 ? title.substring(0, 29) + "..." : title);
        // Any language value other than en, compared without case, gets the German labels. Both
        // branches place ban in slot 2, kick in the middle slot 4 and move in slot 6, so click
        // handling can rely on slot numbers.
        if (Settings.getValue(Settings.Value.LANGUAGE).toString().equalsIgnoreCase("en")) {
            inventory.setItem(4, new ItemBuilder(Material.IRON_DOOR).setAmount(1).setDisplayname("§cKick client").build());
            inventory.setItem(2, new ItemBuilder(Material.IRON_SWORD).setAmount(1).setDisplayname("§cBan client").build());
            inventory.setItem(6, new ItemBuilder(Material.FISHING_ROD).setAmount(1).setDisplayname("§eMove client").build());
        } else {
            inventory.setItem(4, new ItemBuilder(Material.IRON_DOOR).setAmount(1).setDisplayname("§cClient kicken").build());
            inventory.setItem(2, new ItemBuilder(Material.IRON_SWORD).setAmount(1).setDisplayname("§cClient verbannen").build());
            inventory.setItem(6, new ItemBuilder(Material.FISHING_ROD).setAmount(1).setDisplayname("§eClient verschieben").build());
        }

        player.openInventory(inventory);
    }

    /**
     * time is an index into the server's recentTps array; replaceStateChannelPlaceholders passes
     * 0, 1 and 2. The value is shown with at most two decimals, so 19.98712 becomes 19.99. Any
     * reflection failure is printed and null is returned.
     */
    public static String getTPS(int time) {
        try {
            final DecimalFormat format = new DecimalFormat("##.##");
            final Object mcServer = getNMSClass("MinecraftServer").getMethod("getServer").invoke(null);
            final Field recentTps = mcServer.getClass().getField("recentTps");
            double[] tps = (double[]) recentTps.get(mcServer);
            return format.format(tps[time]);
        } catch (NoSuchFieldException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Uses the last segment of the running server implementation's package name as the versioned
     * package, so the lookup follows whatever server build is running. A missing class is rethrown
     * as an unchecked exception.
     */
    private static Class<?> getNMSClass(String className) {
        String name = Bukkit.getServer().getClass().getPackage().getName();
        String version = name.substring(name.lastIndexOf('.') + 1);
        try {
            return Class.forName("net.minecraft.server." + version + "." + className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static String getVersionString() {
        // Keeps the text between the first opening and the last closing parenthesis of
        // Bukkit.getVersion() and removes the MC: label, leaving only the game version.
        return Bukkit.getVersion().substring(Bukkit.getVersion().indexOf("(") + 1, Bukkit.getVersion().lastIndexOf(")")).replace("MC: ", "");
    }

    /**
     * Returns the downloads field of the fetched JSON record, or 0 when the connection or read
     * fails with an IOException.
     */
    public static int getPluginDownloads() {
        try {
            String url = "https://api.spiget.org/v2/resources/59127";
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            // optional default is GET
            con.setRequestMethod("GET");

            //add request header
            con.setRequestProperty("User-Agent", "CBot-S");

            // Sends the request without checking the status code. For an error status,
            // getInputStream throws an IOException, which ends in the 0 result.
            con.getResponseCode();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // Lines are joined without separators, which JSON parsing does not need.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            JSONObject object = new JSONObject(response.toString());

            return object.getInt("downloads");
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * Values are recomputed on every call, including three TPS reads and a blocking HTTP request,
     * even for placeholders the input string does not contain. SpigotMain calls it from an
     * asynchronous timer task.
     */
    public static String replaceStateChannelPlaceholders(String string) {
        return string.replace("%mc-current-players%", Bukkit.getOnlinePlayers().size() + "")
                .replace("%mc-max-players%", Bukkit.getMaxPlayers() + "")
                .replace("%mc-tps-0%", getTPS(0))
                .replace("%mc-tps-1%", getTPS(1))
                .replace("%mc-tps-2%", getTPS(2))
                .replace("%mc-version%", getVersionString())
                .replace("%cbot-version%", SpigotMain.getInstance().getDescription().getVersion())
                .replace("%cbot-latest-version%", SpigotMain.getInstance().getUpdater().getNewestVersion())
                .replace("%cbot-uptodate%", SpigotMain.getInstance().getUpdater().isUpToDate() + "")
                .replace("%cbot-downloads%", getPluginDownloads() + "");
    }

    /**
     * Same request steps as getPluginDownloads, returning the donators array converted to strings.
     * An IOException returns the still-empty list as a zero-length array.
     */
    public static String[] getDonators() {
        List<String> list = new ArrayList<>();
        try {
            String url = "https://plugin-data.example/credits.json";
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            // optional default is GET
            con.setRequestMethod("GET");

            //add request header
            con.setRequestProperty("User-Agent", "CBot-S");

            con.getResponseCode();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            JSONObject object = new JSONObject(response.toString());

            JSONArray array = object.getJSONArray("donators");

            return array.toList().toArray(new String[array.toList().size()]);
        } catch (IOException ex) {
            return list.toArray(new String[list.size()]);
        }
    }

    /**
     * Returns the registered array as raw objects, or an empty list on IOException. SpigotMain
     * checks it for a string made from the hashed local host address.
     */
    public static List<Object> getRegistered() {
        List<Object> list = new ArrayList<>();
        try {
            String url = "https://plugin-data.example/registered.json";
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            // optional default is GET
            con.setRequestMethod("GET");

            //add request header
            con.setRequestProperty("User-Agent", "CBot-S");

            con.getResponseCode();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            JSONObject object = new JSONObject(response.toString());

            JSONArray array = object.getJSONArray("registered");

            return array.toList();
        } catch (IOException ex) {
            return list;
        }
    }

}
