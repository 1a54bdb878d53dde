/*
 * Keeps the plugin's settings.yml both in memory and on disk. The file is read when the object is
 * constructed. init writes a full default set only when the file is absent, then migrates older
 * layouts and adds or removes options by premium state. Every change goes to the in-memory
 * FileConfiguration first, and save writes it to disk. Settings, Messages and PrefixManager read
 * from that same object through the static accessor, so until init has run they see only what the
 * file held at construction.
 */
package de.bellevik.cbotspigot.general;

import de.bellevik.cbotspigot.spigot.SpigotMain;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class FileManager {

	/**
	 * Relative path, resolved against the process working directory.
	 */
	private File settingsFile = new File("plugins//CBot-S//settings.yml");
	/**
	 * Field initializers run in declaration order, so settingsFile must stay declared above this
	 * line. The file is read only here; init never reloads it, so later edits on disk are not
	 * picked up.
	 */
	private FileConfiguration settings = YamlConfiguration.loadConfiguration(getSettingsFile());

	/**
	 * Get the plugin's file manager
	 * @return SpigotMain.getFileManager()
	 */
	public static FileManager getFileManager() {
		return SpigotMain.getInstance().getFileManager();
	}

	/**
	 * Initiates the plugin's file manager
	 */
	public void init() {
		// Defaults are written only when no file exists. An existing file is never overwritten,
		// and any keys missing from it are not restored here but by updateConfig and checkConfig.
		if (!getSettingsFile().exists()) {
			getSettings().options().header("Available languages: de, en | Available flood rates: UNLIMITED, DEFAULT");
			// Messages looks keys up under messages.<language lowercased>. With en, the key
			// spigot.no-perms is read from messages.en.spigot.no-perms; a language with no
			// messages section gets the not-found text from Messages.
			getSettings().set("language", "en");
			getSettings().set("command-symbol", "!");
			// Written in the section-sign form. The prefix check in updateConfig matches this
			// exact string and rewrites it to the ampersand form during the same init, and
			// PrefixManager turns the ampersands back into color codes.
			getSettings().set("prefix.spigot", "§3§lC§b§lBot§3§l-§b§lS §8§l» §7");
			getSettings().set("prefix.teamspeak", "[B][color=darkcyan]C[color=cyan]Bot[color=darkcyan]-[color=cyan]S [/color]» [/B]");
			getSettings().set("bot.host", "127.0.0.1");
			getSettings().set("bot.port", 10011);
			getSettings().set("bot.virtual-server.use", "ID");
			getSettings().set("bot.virtual-server.id", 1);
			getSettings().set("bot.virtual-server.port", 9987);
			getSettings().set("bot.flood-rate", "DEFAULT");
			getSettings().set("bot.query-login.username", "serveradmin");
			getSettings().set("bot.query-login.password", "YourQueryPassword");
			getSettings().set("bot.welcome-message.boolean", true);
			getSettings().set("bot.welcome-message.message", "\n\n\n\n\n\n\n\n\n\n\nWelcome, %client-name%! Your client id is %client-unique-id% and your database id is %client-db-id%.\nWe wish you lots of fun on our teamspeak server!");
			getSettings().set("commands.test.enabled", true);
			getSettings().set("commands.test.message", "Create your own commands!");
			getSettings().set("verify-system.enabled", false);
			// A fresh file holds this flat group only briefly. updateConfig finds no
			// teamspeak-groups section, so it moves the value to teamspeak-groups.default = 7 and
			// teamspeak-groups.1.id = 7 and deletes this key.
			getSettings().set("verify-system.teamspeak-group", 7);
			getSettings().set("verify-system.time-till-timeout", 180);
			// Because this section exists, updateConfig skips its block that adds state-channel
			// messages.
			getSettings().set("state-channels.update-time", 10);
			// Each English key has a German twin under messages.de with the same suffix. If a key
			// exists in only one language, Messages returns its not-found text whenever the other
			// language is selected.
			getSettings().set("messages.en.spigot.wrong-commandsender", "&cYou're not allowed to perform this command. This command can only be performed ingame.");
			getSettings().set("messages.en.spigot.no-perms", "&cYou do not have the right permissions to do that.");
			getSettings().set("messages.en.spigot.all-commands", "All available commands:");
			getSettings().set("messages.en.spigot.loading-clients", "&aLoading clients...");
			getSettings().set("messages.en.spigot.loading-channels", "&aLoading channels...");
			getSettings().set("messages.en.spigot.client-not-found", "This client could not be found.");
			getSettings().set("messages.en.spigot.channel-not-found", "This channel could not be found.");
			getSettings().set("messages.en.spigot.client-banned-successfully", "This client was banned successfully.");
			getSettings().set("messages.en.spigot.client-kicked-successfully", "This client was kicked successfully.");
			getSettings().set("messages.en.spigot.client-moved-successfully", "This client was moved successfully.");
			getSettings().set("messages.en.spigot.eventlog-added", "You will now receive event log messages.");
			getSettings().set("messages.en.spigot.eventlog-removed", "You will no longer receive event log messages.");
			getSettings().set("messages.en.spigot.verify-not-enabled", "&cThe verify system was not enabled.");
			getSettings().set("messages.en.spigot.verify-step1", "Please connect to our Teamspeak and enter this command in the channel: &e%verify-command% &7You have %seconds% seconds till the process will be canceled.");
			getSettings().set("messages.en.spigot.verify-success", "Your UUID was &asuccessfully &7verified with identity %identity%.");
			getSettings().set("messages.en.spigot.verify-canceled", "&cThe verify process was &ccanceled &7because you took to long.");
			getSettings().set("messages.en.spigot.verify-already-verified", "This uuid is already verified. Unverify your uuid ingame with &e/verify remove");
			getSettings().set("messages.en.spigot.verify-not-verified", "This uuid is not verified.");
			getSettings().set("messages.en.spigot.verify-unverified", "You were &asuccessfully &7unverified.");
			getSettings().set("messages.en.spigot.verify-still-in-process", "&cYou are still in the verify process.");
			getSettings().set("messages.en.spigot.statechannel-set", "The statechannel was set.");
			getSettings().set("messages.en.spigot.bot-online", "&cThe bot is already online.");
			getSettings().set("messages.en.spigot.bot-offline", "&cThe bot is already offline.");
			getSettings().set("messages.en.spigot.bot-started", "&aThe bot was started successfully.");
			getSettings().set("messages.en.spigot.bot-stopped", "&aThe bot was stopped successfully.");
			getSettings().set("messages.en.teamspeak.command-not-found", "[color=red]This command could not be found.");
			getSettings().set("messages.en.teamspeak.verify-not-enabled", "[color=red]The verify system was not enabled.");
			getSettings().set("messages.en.teamspeak.verify-success", "Your identity was successfully verified with UUID %uuid%.");
			getSettings().set("messages.en.teamspeak.verify-uuid-not-found", "This uuid could not be found.");
			getSettings().set("messages.en.teamspeak.verify-already-verified", "This identity is already verified. Unverify your identity ingame with [color=gold]/verify remove");
			getSettings().set("messages.de.spigot.wrong-commandsender", "&cDu darst diesen Command nicht ausführen. Dieser Command kann nur ingame ausgeführt werden.");
			getSettings().set("messages.de.spigot.no-perms", "&cDu hast nicht die benötigten Permissions.");
			getSettings().set("messages.de.spigot.all-commands", "Alle verfügbaren commands:");
			getSettings().set("messages.de.spigot.loading-clients", "&aLade Clients...");
			getSettings().set("messages.de.spigot.loading-channels", "&aLade Channels...");
			getSettings().set("messages.de.spigot.client-not-found", "Dieser Client wurde nicht gefunden.");
			getSettings().set("messages.de.spigot.channel-not-found", "Dieser Channel wurde nicht gefunden.");
			getSettings().set("messages.de.spigot.client-banned-successfully", "Dieser Client wurde erfolgreich gebannt.");
			getSettings().set("messages.de.spigot.client-kicked-successfully", "Dieser Client wurde erfolgreich gekickt.");
			getSettings().set("messages.de.spigot.client-moved-successfully", "Dieser Client wurde erfolgreich verschoben.");
			getSettings().set("messages.de.spigot.eventlog-added", "Du wirst nun EventLog Nachrichten erhalten.");
			getSettings().set("messages.de.spigot.eventlog-removed", "Du wirst nun keine EventLog Nachrichten mehr erhalten.");
			getSettings().set("messages.de.spigot.verify-not-enabled", "&cDas Verifizierungssystem ist nicht aktiviert.");
			getSettings().set("messages.de.spigot.verify-step1", "Bitte verbinde dich zu unserem Teamspeak Server und gebe folgenden Command in den Channel ein: &e%verify-command% &7Du hast %seconds% Sekunden, bis der Verifizierungsprozess gestoppt wird.");
			getSettings().set("messages.de.spigot.verify-success", "Deine UUID wurde &aerfolgreich &7mit der Identität %identity% verifiziert.");
			getSettings().set("messages.de.spigot.verify-canceled", "&cDer Verifizierungsprozess wurde &cgestoppt&7, da du zu lange gebraucht hast.");
			getSettings().set("messages.de.spigot.verify-already-verified", "Diese UUID ist bereits verifiziert. Entverifiziere deine UUID ingame mit &e/verify remove");
			getSettings().set("messages.de.spigot.verify-not-verified", "Diese UUID ist nicht verifiziert.");
			getSettings().set("messages.de.spigot.verify-unverified", "Du hast dich &aerfolgreich &7entverifiziert.");
			getSettings().set("messages.de.spigot.verify-still-in-process", "&cDu bist noch im Verifizierungsprozess.");
			getSettings().set("messages.de.spigot.statechannel-set", "Der Statechannel wurde gesetzt.");
			getSettings().set("messages.de.spigot.bot-online", "&cDer Bot ist bereits Online.");
			getSettings().set("messages.de.spigot.bot-offline", "&cDer Bot ist bereits Offline.");
			getSettings().set("messages.de.spigot.bot-started", "&aDer Bot wurde erfolgreich gestartet.");
			getSettings().set("messages.de.spigot.bot-stopped", "&aDer Bot wurde erfolgreich gestoppt.");
			getSettings().set("messages.de.teamspeak.command-not-found", "[color=red]Dieser Command wurde nicht gefunden.");
			getSettings().set("messages.de.teamspeak.verify-not-enabled", "[color=red]Das Verifizierungssystem ist nicht aktiviert.");
			getSettings().set("messages.de.teamspeak.verify-success", "Deine Identität wurde erfolgreich mit UUID %uuid% verifiziert.");
			getSettings().set("messages.de.teamspeak.verify-uuid-not-found", "Diese UUID wurde nicht gefunden.");
			getSettings().set("messages.de.teamspeak.verify-already-verified", "Diese Identität ist bereits verifiziert. Entverifiziere dich ingame mit [color=gold]/verify remove");
			// This save makes the file exist for the final exists check in updateConfig; the
			// migrations then edit the same in-memory values and save again.
			save();
		}
		// Migrations run before checkConfig, so the premium options are judged against the
		// migrated file. On a fresh install they also rewrite defaults set above, such as the
		// prefix and the flat group key.
		updateConfig(); // Update config for new options
		// When updateConfig re-runs init, this runs twice: once inside the nested init and once
		// here.
		checkConfig();
	}

	/**
	 * Adds or removes the premium-only options depending on the premium state
	 */
	private void checkConfig() {
		// The premium branch adds each option only when it is missing, so values the user has
		// edited survive repeated init calls.
		if(SpigotMain.getInstance().isPremium()) {
			if(!getSettings().contains("bot.name")) {
				getSettings().set("bot.name", "CBot-S");
			}
			if(!getSettings().contains("bot.description")) {
				getSettings().set("bot.description", "CBot-S by Example Dev");
			}
			if(!getSettings().contains("bot.channel")) {
				getSettings().set("bot.channel", 1);
			}
			if(!getSettings().contains("top-teamspeak-user.enabled")) {
				getSettings().set("top-teamspeak-user.enabled", true);
			}
			// Both branches save even when no key changed.
			save();
		} else {
			// Without premium, the same keys are deleted by setting them to null. Their values are
			// lost, and a later premium init writes the defaults again instead of restoring them.
			if(getSettings().contains("bot.name")) {
				getSettings().set("bot.name", null);
			}
			if(getSettings().contains("bot.description")) {
				getSettings().set("bot.description", null);
			}
			if(getSettings().contains("bot.channel")) {
				getSettings().set("bot.channel", null);
			}
			// This removes the whole top-teamspeak-user section, including any keys beside
			// enabled, while the premium branch only adds enabled.
			if(getSettings().contains("top-teamspeak-user")) {
				getSettings().set("top-teamspeak-user", null);
			}
			save();
		}
	}

	/**
	 * Updates the settings file with new messages and new options
	 */
	public void updateConfig() {
		// Every block that edits the file sets this flag. On a fresh install the group,
		// writeVerifiedUser, prefix and icon blocks fire, so init runs a second time; that pass
		// finds every guard false and stops. A new block must make its own condition false once
		// applied, or init recurses without end.
		boolean changed = false;
		// contains is true for a section as well as a leaf, so any file with
		// state-channels.update-time skips this block. Other files get the update time plus six
		// messages per language.
		if(!getSettings().contains("state-channels")) {
			getSettings().set("state-channels.update-time", 10);
			getSettings().set("messages.en.spigot.channel-not-found", "This channel could not be found.");
			getSettings().set("messages.en.spigot.statechannel-set", "The statechannel was set.");
			getSettings().set("messages.en.spigot.bot-online", "&cThe bot is already online.");
			getSettings().set("messages.en.spigot.bot-offline", "&cThe bot is already offline.");
			getSettings().set("messages.en.spigot.bot-started", "&aThe bot was started successfully.");
			getSettings().set("messages.en.spigot.bot-stopped", "&aThe bot was stopped successfully.");
			getSettings().set("messages.de.spigot.channel-not-found", "Dieser Channel wurde nicht gefunden.");
			getSettings().set("messages.de.spigot.statechannel-set", "Der Statechannel wurde gesetzt.");
			getSettings().set("messages.de.spigot.bot-online", "&cDer Bot ist bereits Online.");
			getSettings().set("messages.de.spigot.bot-offline", "&cDer Bot ist bereits Offline.");
			getSettings().set("messages.de.spigot.bot-started", "&aDer Bot wurde erfolgreich gestartet.");
			getSettings().set("messages.de.spigot.bot-stopped", "&aDer Bot wurde erfolgreich gestoppt.");
			save();
			changed = true;
		}
		// Replaces the flat bot.virtual-server-id with the virtual-server section. The old id is
		// carried over.
		if(!getSettings().contains("bot.virtual-server.use") && getSettings().contains("bot.virtual-server-id")) {
			// getInt gives 0 when the old value is not a number, and that 0 is what gets carried
			// over.
			int virtualServerId = getSettings().getInt("bot.virtual-server-id");
			getSettings().set("bot.virtual-server-id", null);
			getSettings().set("bot.virtual-server.use", "ID");
			getSettings().set("bot.virtual-server.id", virtualServerId);
			getSettings().set("bot.virtual-server.port", 9987);
			save();
			changed = true;
		}
		// The old group number is carried over to both new entries.
		if(!getSettings().contains("verify-system.teamspeak-groups") && getSettings().contains("verify-system.teamspeak-group")) {
			int teamspeakGroup = getSettings().getInt("verify-system.teamspeak-group");
			getSettings().set("verify-system.teamspeak-group", null);
			getSettings().set("verify-system.teamspeak-groups.default", teamspeakGroup);
			getSettings().set("verify-system.teamspeak-groups.1.id", teamspeakGroup);
			getSettings().set("verify-system.teamspeak-groups.1.perm", "cbot.verify.some-rank-permission");
			save();
			changed = true;
		}
		// The old key is still present here only when teamspeak-groups already exists, because the
		// block above removes it otherwise. In that case its value is dropped without being
		// copied.
		if(getSettings().contains("verify-system.teamspeak-group")) {
			getSettings().set("verify-system.teamspeak-group", null);
			save();
			changed = true;
		}
		// Only absence is checked, so a user's false is kept.
		if(!getSettings().contains("bot.welcome-message.writeVerifiedUser")) {
			getSettings().set("bot.welcome-message.writeVerifiedUser", true);
			save();
			changed = true;
		}
		// A missing prefix.spigot gives null, which equals the old form nowhere.
		if("§3§lC§b§lBot§3§l-§b§lS §8§l» §7".equals(getSettings().getString("prefix.spigot"))) {
			getSettings().set("prefix.spigot", "&3&lC&b&lBot&3&l-&b&lS &8&l» &7");
			save();
			changed = true;
		}
		// As above, only a missing key is set to true.
		if(!getSettings().contains("verify-system.icon")) {
			getSettings().set("verify-system.icon", true);
			save();
			changed = true;
		}
		// A file that could not be written is not read again: init would only fill it anew.
		if(changed && getSettingsFile().exists()) init();
	}

	/**
	 * Saves the settings file
	 */
	public void save() {
		// An IOException is printed and swallowed. The in-memory settings keep the change, and the
		// caller cannot tell that the write failed.
		try {
			getSettings().save(getSettingsFile());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live object: set calls made through it are seen by every reader at once but
	 * reach disk only after save.
	 */
	public FileConfiguration getSettings() {
		return settings;
	}

	public File getSettingsFile() {
		return settingsFile;
	}

}
