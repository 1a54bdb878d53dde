// Stand-in for the Bukkit API's World (not the real server): a name only.
package org.bukkit;

public interface World {
	String getName();
}
