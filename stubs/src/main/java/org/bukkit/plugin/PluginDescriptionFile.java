// Stand-in for the Bukkit API's PluginDescriptionFile (not the real server): reads plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
	private final String name, version, main;
	private final Set<String> commands = new LinkedHashSet<>();

	public PluginDescriptionFile(InputStream in) {
		Map<?, ?> m = new Yaml().load(in);
		// A missing key becomes the text "null"; Bukkit's class throws InvalidDescriptionException
		// instead.
		name = String.valueOf(m.get("name"));
		version = String.valueOf(m.get("version"));
		main = String.valueOf(m.get("main"));
		if (m.get("commands") instanceof Map)
			for (Object k : ((Map<?, ?>) m.get("commands")).keySet()) commands.add(String.valueOf(k));
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getMain() {
		return main;
	}

	public Set<String> getCommands() {
		return commands;
	}
}
