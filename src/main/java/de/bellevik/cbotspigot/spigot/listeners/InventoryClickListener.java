/*
 * Intercepts clicks in the plugin's two menus, which it recognises by inventory title prefix, and
 * stops items being moved in them. In the server menu, paper sends a clickable invite message, and
 * redstone and emerald run the bot stop and start commands as the clicking player. Other items,
 * and every item in the client menu, do nothing beyond the cancelled click.
 */
package de.bellevik.cbotspigot.spigot.listeners;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class InventoryClickListener implements Listener {
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Any inventory whose title starts with neither prefix is left alone, and its click goes
        // through unchanged.
        if (!(event.getInventory().getTitle().startsWith("§b§lCGUI: §7") || event.getInventory().getTitle().startsWith("§6§lServer GUI")))
            return;
        ItemStack current = event.getCurrentItem();
        // The cast assumes the clicker is a Player.
        Player player = (Player) event.getWhoClicked();
        // The click is cancelled before the null check, so clicks on empty slots in these menus
        // are blocked as well.
        event.setCancelled(true);
        if (current == null) return;
        // This is an exact title match, unlike the prefix test above, so a title that only starts
        // with the server prefix takes the client branch.
        boolean serverGui = event.getInventory().getTitle().equals("§6§lServer GUI");
        if (!serverGui) {
            // Client GUI items have no action yet
            if (current.getType() == Material.IRON_SWORD) {
            } else if (current.getType() == Material.IRON_DOOR) {
            }else if (current.getType() == Material.FISHING_ROD) {
            }else {
                return;
            }
        }else {
            if (current.getType() == Material.PAPER) {
                // The click event on the component opens the invite address in the player's client
                // when the message is clicked.
                TextComponent textComponent = new TextComponent("§b§lClick here to accept discord invite!");
                textComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://invite.example/server"));
                player.closeInventory();
                player.spigot().sendMessage(textComponent);
            } else if (current.getType() == Material.REDSTONE) {
                player.closeInventory();
                // chat with a leading slash runs the text as a command sent by this player, so the
                // player's own permissions apply to /cbot.
                player.chat("/cbot stopbot");
            }else if (current.getType() == Material.EMERALD) {
                player.closeInventory();
                player.chat("/cbot startbot");
            }else {
                return;
            }
        }
        }


        }
