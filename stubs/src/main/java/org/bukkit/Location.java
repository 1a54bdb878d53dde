// Stand-in for the Bukkit API's Location (not the real server).
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

public class Location {
	private final World world;
	private final double x, y, z;
	private final float yaw, pitch;

	public Location(World world, double x, double y, double z, float yaw, float pitch) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
		this.pitch = pitch;
	}

	public World getWorld() {
		return world;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public float getYaw() {
		return yaw;
	}

	public float getPitch() {
		return pitch;
	}

	/** The map written to YAML; "==" names the type so loading turns it back into a Location. */
	public Map<String, Object> serialize() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("==", "org.bukkit.Location");
		m.put("world", world.getName());
		m.put("x", x);
		m.put("y", y);
		m.put("z", z);
		m.put("yaw", (double) yaw);
		m.put("pitch", (double) pitch);
		return m;
	}

	public static Location deserialize(Map<?, ?> m) {
		// Makes a World that carries only the saved name, where Bukkit looks the world up by name
		// and throws for an unknown world.
		final String name = String.valueOf(m.get("world"));
		return new Location(() -> name, num(m, "x"), num(m, "y"), num(m, "z"), (float) num(m, "yaw"), (float) num(m, "pitch"));
	}

	private static double num(Map<?, ?> m, String key) {
		Object o = m.get(key);
		return o instanceof Number ? ((Number) o).doubleValue() : 0;
	}
}
