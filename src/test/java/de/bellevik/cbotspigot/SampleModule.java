package de.bellevik.cbotspigot;

import de.bellevik.cbotspigot.api.CBotS_Module;

import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.BukkitCommand;

/** The module ModuleTest packs into a jar: it prints when enabled and disabled and adds /sample, which it keeps. */
public class SampleModule extends CBotS_Module {

	private Info info;

	@Override
	public void onModuleEnable() {
		System.out.println("[SampleModule] enabled");
		registerCommand(info = new Info(this));
	}

	@Override
	public void onModuleDisable() {
		System.out.println("[SampleModule] disabled /" + info.getName());
	}

	/** A module whose enable fails. */
	public static class Failing extends CBotS_Module {
		@Override
		public void onModuleEnable() {
			throw new IllegalStateException("no database");
		}
	}

	/** /sample tells the sender the plug-in's version, the newest version and whether the bot is online. */
	public static class Info extends BukkitCommand {
		private final CBotS_Module module;

		public Info(CBotS_Module module) {
			super("sample");
			this.module = module;
		}

		@Override
		public boolean execute(CommandSender sender, String label, String[] args) {
			sender.sendMessage(module.getCBotSInfo(InfoType.VERSION) + " " + module.getCBotSInfo(InfoType.LATEST_VERSION) + " " + module.getCBotSInfo(InfoType.BOT_ONLINE));
			return true;
		}
	}
}
