package de.bellevik.cbotspigot.api;

import de.bellevik.cbotspigot.spigot.SpigotMain;

import java.lang.reflect.Field;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandMap;
import org.bukkit.command.defaults.BukkitCommand;

/**
 * Base type for modules. ModuleManager creates the subclass named by "main" in module.cbot through
 * its no-arg constructor, gives that instance the entries and that class, and stores it.
 */
public class CBotS_Module {

	Map<String, String> moduleDesc;
	Class<? extends CBotS_Module> mainClass;

	public CBotS_Module(Map<String, String> moduleDesc, Class<? extends CBotS_Module> mainClass) {
		this.moduleDesc = moduleDesc;
		this.mainClass = mainClass;
	}

	/**
	 * Used when a module subclass is instantiated by reflection; ModuleManager then sets the
	 * entries and the main class.
	 */
	public CBotS_Module() {
		this.moduleDesc = null;
		this.mainClass = null;
	}

	public void onModuleEnable() {
	}

	public void onModuleDisable() {
	}

	public Map<String, String> getModuleDesc() {
		return moduleDesc;
	}

	public Class<? extends CBotS_Module> getMainClass() {
		return mainClass;
	}

	public static enum InfoType {

		VERSION, LATEST_VERSION, BOT_ONLINE

	}

	/**
	 * Always returns a string, so BOT_ONLINE gives "true" or "false". Types without a case fall
	 * through to the enum name.
	 */
	public String getCBotSInfo(InfoType type) {
		switch (type) {
		case VERSION:
			return SpigotMain.getInstance().getDescription().getVersion();
		case LATEST_VERSION:
			return SpigotMain.getInstance().getUpdater().getNewestVersion();
		case BOT_ONLINE:
			return SpigotMain.getInstance().getBot().getTs3Query().isConnected() + "";
		default:
			break;
		}
		return type.toString();
	}

	@SuppressWarnings("deprecation")
	public void registerCommand(BukkitCommand command) {
		try {
			if (command.isRegistered()) return;

			// The server's commandMap field is private, so it is read by reflection. "CBot-Spigot"
			// is passed as the fallback prefix to CommandMap.register.
			final Field commandMapField = Bukkit.getServer().getClass().getDeclaredField("commandMap");
			commandMapField.setAccessible(true);

			final CommandMap commandMap = (CommandMap) commandMapField.get(Bukkit.getServer());
			commandMap.register("CBot-Spigot", command);
		} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException exception) {
			exception.printStackTrace();
		}
	}

}
