// Stand-in for the Bukkit API's YamlConfiguration (not the real server): hands on to SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

	/** A missing or unreadable file gives an empty configuration. */
	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration c = new YamlConfiguration();
		if (file.isFile()) {
			try {
				c.loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return c;
	}

	/** Leading "#" lines become the header. */
	public void loadFromString(String text) {
		StringBuilder header = new StringBuilder();
		for (String line : text.split("\r?\n")) {
			if (!line.startsWith("#")) break;
			header.append(header.length() > 0 ? "\n" : "").append(line.replaceFirst("^# ?", ""));
		}
		if (header.length() > 0) options().header(header.toString());
		// Malformed YAML throws SnakeYAML's own exception here, where Bukkit wraps it in
		// InvalidConfigurationException.
		Object o = new Yaml().load(text);
		// Content whose top level is not a map is silently ignored here; Bukkit throws
		// InvalidConfigurationException for it.
		if (o instanceof Map) {
			synchronized (lock) {
				load((Map<?, ?>) o);
			}
		}
	}

	@Override
	public String saveToString() {
		DumperOptions d = new DumperOptions();
		d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		d.setIndent(2);
		StringBuilder out = new StringBuilder();
		if (options().header() != null) {
			for (String line : options().header().split("\n")) out.append("# ").append(line).append('\n');
			out.append('\n');
		}
		String body;
		synchronized (lock) {
			body = new Yaml(d).dump(toMap());
		}
		return out.append(body.equals("{}\n") ? "" : body).toString();
	}
}
