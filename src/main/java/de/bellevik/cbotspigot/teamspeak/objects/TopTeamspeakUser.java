/*
 * Periodically ranks the entries of TopTeamspeakUser.yml by their stored number and shows the top
 * three as NPCs at three configured locations. The constructor builds a repeating task. The task
 * merges the file's keys into a map, sorts them in descending order, stores the first three as
 * UUIDs in topUsers and then calls setNpcs, which reads topUsers by index. The task and a
 * PlayerJoinListener are started only when the server version string contains 1.8.8. save writes
 * the in-memory configuration back to the same file.
 */
package de.bellevik.cbotspigot.teamspeak.objects;

import de.bellevik.cbotspigot.general.FileManager;
import de.bellevik.cbotspigot.general.UtilClass;
import de.bellevik.cbotspigot.spigot.SpigotMain;
import de.bellevik.cbotspigot.spigot.listeners.PlayerJoinListener;
import de.bellevik.cerusapi.utilities.NPC;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitRunnable;

public class TopTeamspeakUser {

    private BukkitRunnable runnable;

    private File topTeamspeakuserFile = new File("plugins//CBot-S//TopTeamspeakUser.yml");
    private FileConfiguration topTeamspeakUserConfig = YamlConfiguration.loadConfiguration(getTopTeamspeakuserFile());

    private List<UUID> topUsers = new ArrayList<>();

    private NPC top1;
    private NPC top2;
    private NPC top3;

    public TopTeamspeakUser(){
        final FileManager fileManager = SpigotMain.getInstance().getFileManager();
        // The map lives as long as the task and is only ever added to, so keys removed from the
        // file keep their last value in later rankings.
        final Map<String, Long> clients = new HashMap<>();

        this.runnable = new BukkitRunnable() {
            @Override
            public void run() {
                // Skips the whole run unless the feature is enabled and all three location entries
                // exist, so setNpcs never gets a missing location.
                if(!fileManager.getSettings().getBoolean("top-teamspeak-user.enabled") || !fileManager.getSettings().contains("top-teamspeak-user.locations.1") || !fileManager.getSettings().contains("top-teamspeak-user.locations.2") || !fileManager.getSettings().contains("top-teamspeak-user.locations.3"))
                    return;

                UtilClass.sendEventLog("Reloading TopTeamspeakUsers...");
                // Only top-level keys are read, and getLong gives 0 for a key without a number.
                for(String key : getTopTeamspeakUserConfig().getKeys(false))
                    clients.put(key, getTopTeamspeakUserConfig().getLong(key));

                final List<String> sorted = sort(clients);


                // With fewer than three entries, topUsers and the NPCs are left as they were.
                if(sorted.size() >= 3){
                    getTopUsers().clear();
                    getTopUsers().add(UtilClass.getUUID(sorted.get(0)));
                    getTopUsers().add(UtilClass.getUUID(sorted.get(1)));
                    getTopUsers().add(UtilClass.getUUID(sorted.get(2)));

                    setNpcs(
                            (Location) fileManager.getSettings().get("top-teamspeak-user.locations.1"),
                            (Location) fileManager.getSettings().get("top-teamspeak-user.locations.2"),
                            (Location) fileManager.getSettings().get("top-teamspeak-user.locations.3")
                    );
                }
            }
        };

        // On other versions the task object still exists but is never started, and the listener is
        // not registered.
        if(!Bukkit.getVersion().contains("1.8.8")){
            System.out.println("[VERSION INCOMPATIBILITY] The TopTeamspeakUser feature will only work with Spigot 1.8.8!");
            return;
        }

        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(), SpigotMain.getInstance());

        // Starts immediately and repeats every 72000 ticks, which at the normal 20 ticks per
        // second is one hour.
        getRunnable().runTaskTimerAsynchronously(SpigotMain.getInstance(), 0, 72000);
    }

    /**
     * Orders keys by value, highest first: {a=5, b=9, c=2} gives [b, a, c]. Equal values keep the
     * map's own iteration order.
     */
    private static List<String> sort(Map<String, Long> map) {
        return map.entrySet().stream()
                .sorted(Collections.reverseOrder(Comparator.comparing(Map.Entry::getValue)))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Needs at least three entries in topUsers, which the task fills just before it calls this
     * method.
     */
    public void setNpcs(Location top1, Location top2, Location top3){
        this.top1 = new NPC("§e§l#1", top1, getTopUsers().get(0));
        this.top2 = new NPC("§7§l#2", top2, getTopUsers().get(1));
        this.top3 = new NPC("§6§l#3", top3, getTopUsers().get(2));

        getTop1().spawn();
        getTop2().spawn();
        getTop3().spawn();

    }

    public void save(){
        try {
            getTopTeamspeakUserConfig().save(getTopTeamspeakuserFile());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public BukkitRunnable getRunnable() {
        return runnable;
    }

    public FileConfiguration getTopTeamspeakUserConfig() {
        return topTeamspeakUserConfig;
    }

    public File getTopTeamspeakuserFile() {
        return topTeamspeakuserFile;
    }

    public NPC getTop1() {
        return top1;
    }

    public NPC getTop2() {
        return top2;
    }

    public NPC getTop3() {
        return top3;
    }

    public List<UUID> getTopUsers() {
        return topUsers;
    }
}
