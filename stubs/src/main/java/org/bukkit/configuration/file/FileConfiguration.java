// Stand-in for the Bukkit API's FileConfiguration (not the real server).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
	private final Options options = new Options();

	protected FileConfiguration() {
		super(null);
	}

	public Options options() {
		return options;
	}

	public abstract String saveToString();

	/** Writes UTF-8, creating missing parent folders. */
	public void save(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) parent.mkdirs();
		Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Holds only the header, where Bukkit's options also hold default copying and the path
	 * separator.
	 */
	public static class Options {
		private volatile String header;

		public String header() {
			return header;
		}

		public Options header(String header) {
			this.header = header;
			return this;
		}
	}
}
