// Stand-in for the Bukkit API's ConfigurationSection (not the real server): dotted paths over nested sections.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;

public class ConfigurationSection {
	/** Keys in insertion order; values are plain objects, Locations or child sections. */
	private final Map<String, Object> map = new LinkedHashMap<>();
	/** The root configuration: every section of one file locks on it. */
	protected final Object lock;

	protected ConfigurationSection(Object lock) {
		this.lock = lock != null ? lock : this;
	}

	/** The section that holds the last part of the path, or null (created on the way if asked). */
	private ConfigurationSection parent(String[] parts, boolean create) {
		ConfigurationSection s = this;
		for (int i = 0; i < parts.length - 1 && s != null; i++) {
			Object o = s.map.get(parts[i]);
			if (!(o instanceof ConfigurationSection) && create) s.map.put(parts[i], o = new ConfigurationSection(lock));
			s = o instanceof ConfigurationSection ? (ConfigurationSection) o : null;
		}
		return s;
	}

	public Object get(String path) {
		synchronized (lock) {
			String[] parts = path.split("\\.", -1);
			ConfigurationSection s = parent(parts, false);
			return s == null ? null : s.map.get(parts[parts.length - 1]);
		}
	}

	/** A null value removes the path. */
	public void set(String path, Object value) {
		synchronized (lock) {
			String[] parts = path.split("\\.", -1);
			ConfigurationSection s = parent(parts, value != null);
			if (s == null) return;
			if (value == null) s.map.remove(parts[parts.length - 1]);
			else s.map.put(parts[parts.length - 1], value);
		}
	}

	public boolean contains(String path) {
		return get(path) != null;
	}

	public String getString(String path) {
		Object o = get(path);
		return o == null ? null : o.toString();
	}

	public int getInt(String path) {
		Object o = get(path);
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}

	public long getLong(String path) {
		Object o = get(path);
		return o instanceof Number ? ((Number) o).longValue() : 0;
	}

	public boolean getBoolean(String path) {
		Object o = get(path);
		return o instanceof Boolean && (Boolean) o;
	}

	public ConfigurationSection getConfigurationSection(String path) {
		Object o = get(path);
		return o instanceof ConfigurationSection ? (ConfigurationSection) o : null;
	}

	public Set<String> getKeys(boolean deep) {
		synchronized (lock) {
			Set<String> keys = new LinkedHashSet<>();
			for (Map.Entry<String, Object> e : map.entrySet()) {
				keys.add(e.getKey());
				if (deep && e.getValue() instanceof ConfigurationSection)
					for (String k : ((ConfigurationSection) e.getValue()).getKeys(true)) keys.add(e.getKey() + "." + k);
			}
			return keys;
		}
	}

	/** Plain maps for writing (call with the lock held). */
	protected Map<String, Object> toMap() {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			Object v = e.getValue();
			m.put(e.getKey(), v instanceof ConfigurationSection ? ((ConfigurationSection) v).toMap() : v instanceof Location ? ((Location) v).serialize() : v);
		}
		return m;
	}

	/** Takes loaded maps in: keys become strings, maps become sections or Locations (call with the lock held). */
	protected void load(Map<?, ?> m) {
		for (Map.Entry<?, ?> e : m.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Map) {
				Map<?, ?> vm = (Map<?, ?>) v;
				if ("org.bukkit.Location".equals(vm.get("=="))) v = Location.deserialize(vm);
				else {
					ConfigurationSection s = new ConfigurationSection(lock);
					s.load(vm);
					v = s;
				}
			}
			map.put(String.valueOf(e.getKey()), v);
		}
	}
}
