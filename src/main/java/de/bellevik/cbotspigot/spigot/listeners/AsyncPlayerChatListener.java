/*
 * Holds back chat from players who have an entry in UtilClass's reasons map by cancelling the
 * event, so their message is not broadcast.
 */
package de.bellevik.cbotspigot.spigot.listeners;

import de.bellevik.cbotspigot.general.UtilClass;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class AsyncPlayerChatListener implements Listener {

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // Runs at HIGHEST priority and skips chat that is already cancelled; players without an
        // entry chat as usual.
        if (!UtilClass.getReasons().containsKey(event.getPlayer().getUniqueId())) return;
            // Cancellation comes before the switch, so a flagged player's message is suppressed
            // whatever the reason type.
            event.setCancelled(true);
            Player player = event.getPlayer();
            // No reason type has a chat handler yet
            switch (UtilClass.getReasons().get(player.getUniqueId()).getType()) {
                default:
                    return;
            }
    }
}
