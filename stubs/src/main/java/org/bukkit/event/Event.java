// Stand-in for the Bukkit API's Event (not the real server).
package org.bukkit.event;

public abstract class Event {
}
