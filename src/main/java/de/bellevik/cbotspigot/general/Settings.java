/*
 * Maps fixed option names to their dotted paths in settings.yml and reads the current value
 * through the shared FileManager configuration on each call.
 */
package de.bellevik.cbotspigot.general;

public class Settings {

	public static enum Value {
		
		LANGUAGE("language"),
		PREFIX_TS("prefix.teamspeak"),
		PREFIX_SPIGOT("prefix.spigot"),
		COMMAND_SYMBOL("command-symbol"),
		FLOODRATE("bot.flood-rate"),
		VERIFY_BOOL("verify-system.enabled"),
		VERIFY_TIME("verify-system.time-till-timeout"),
		USE_VIRTUALSERVERID("bot.virtual-server.use"),
		BOT_WRITE_VERIFIED("bot.welcome-message.writeVerifiedUser");
		
		String settingsPath;
		
		Value(String settingsPath) {
			this.settingsPath = settingsPath;
		}
		
		public String getSettingsPath() {
			return settingsPath;
		}
		
	}
	
	/**
	 * Returns a settings value
	 * @param value Settings value
	 * @return found value
	 */
	public static Object getValue(Value value) {
		// Returns the raw stored object, or null for an absent path, so callers convert it
		// themselves.
		return FileManager.getFileManager().getSettings().get(value.settingsPath);
	}
	
}
