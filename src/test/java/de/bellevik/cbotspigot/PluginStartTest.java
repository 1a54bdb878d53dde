/*
 * Checks the plugin by the lines it prints. A single shared server is started once for the class,
 * with Steve as operator and Bob without rights, and serves the tests that only send commands.
 * Tests that need other settings or a fresh folder start their own server in a per-test folder.
 * Each await consumes console lines up to its match, so tests on the shared server only see output
 * that came after earlier tests' matches.
 */
package de.bellevik.cbotspigot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in on the stand-in Spigot server: enable, the /cbot and /verify commands, the
 * language, PlaceholderAPI, stop.
 */
public class PluginStartTest {

	private static final String SETTINGS = "plugins/CBot-S/settings.yml";
	/**
	 * The start of a message to Steve: his name in brackets followed by the plugin prefix with its
	 * colour codes.
	 */
	private static final String PREFIX = "[Steve] §3§lC§b§lBot§3§l-§b§lS §8§l» §7";

	@ClassRule
	public static TemporaryFolder shared = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Started in startShared and stopped in stopShared. Tests using it share its players, settings
	 * file and console position, so none may rely on running in a given order.
	 */
	private static StandInServer server;

	@BeforeClass
	public static void startShared() throws Exception {
		server = new StandInServer(shared.getRoot()).start();
		// The first start reads its settings after 100 ticks, when the bot starts connecting.
		server.await("[TEAMSPEAK] Trying to connect the query to the teamspeak server...");
		// Bob joins but is never made operator, which subcommandsNeedCbotCommand relies on.
		server.send("join Steve").send("op Steve").send("join Bob").await("Bob joined");
	}

	@AfterClass
	public static void stopShared() throws Exception {
		server.stop();
		server.close();
	}

	/** A server folder whose settings.yml is the shared one's, with changes. */
	private StandInServer withSettings(Object... changes) throws Exception {
		// The tmp rule gives each test its own folder, so settings changed here never reach the
		// shared server.
		StandInServer s = new StandInServer(tmp.getRoot());
		s.file(SETTINGS).getParentFile().mkdirs();
		Files.copy(server.file(SETTINGS).toPath(), s.file(SETTINGS).toPath());
		// changes holds path/value pairs, so its length must be even.
		for (int i = 0; i < changes.length; i += 2) s.set(SETTINGS, (String) changes[i], changes[i + 1]);
		return s;
	}

	@Test
	public void enableInAnEmptyFolderWritesTheDefaultsAndGoesOnWithoutTheBot() throws Exception {
		// With TS_PORT set to 10012 the bot's connection fails, yet the plugin finishes enabling
		// and still handles a join.
		try (StandInServer s = new StandInServer(tmp.getRoot()).start("TS_PORT", "10012")) {
			s.await("[SPIGOT] Registering all commands...");
			s.await("[TEAMSPEAK] Registering all commands...");
			s.await("[Server] Enabled CBot-S");
			// These are the defaults a first start writes: the prefix with & colour codes, group 7
			// as both the default and the first rank entry, and no old single-group key.
			assertEquals("&3&lC&b&lBot&3&l-&b&lS &8&l» &7", s.get(SETTINGS, "prefix.spigot"));
			assertEquals(7, s.get(SETTINGS, "verify-system.teamspeak-groups.default"));
			assertEquals(7, s.get(SETTINGS, "verify-system.teamspeak-groups.1.id"));
			assertNull(s.get(SETTINGS, "verify-system.teamspeak-group"));
			s.await("[TEAMSPEAK] Bot could'nt connect to the teamspeak server");
			s.send("join Steve").await("Steve joined with UUID");
			s.stop();
		}
	}

	@Test
	public void stopRunsOnDisable() throws Exception {
		try (StandInServer s = new StandInServer(tmp.getRoot()).start()) {
			s.await("[Server] Enabled CBot-S");
			s.send("stop").await("[MODULES] Disabling all modules...");
			s.await("[TEAMSPEAK] Disconnected bot successfully.");
			s.await("[Server] Stopped");
		}
	}

	@Test
	public void cbotShowsTheInfoBlock() throws Exception {
		// Error is the value the Updater holds when its request or parse failed.
		server.send("Steve: /cbot").await("[Steve] §7You are using version 1.0. The latest version is Error.");
	}

	@Test
	public void helpListsTheSubcommands() throws Exception {
		server.send("Steve: /cbot help").await(PREFIX + "All available commands:");
		server.await("[Steve] §a§lFully implemented:");
		server.await("[Steve] §b/cbot help");
		server.await("[Steve] §b/cbot settopuserlocation <1, 2, 3>");
		server.await("[Steve] §e§lWork-in-progress:");
		server.await("[Steve] §b/cbot clientgui <Client ID>");
	}

	@Test
	public void eventlogTogglesTheLog() throws Exception {
		server.send("Steve: /cbot eventlog").await(PREFIX + "You will now receive event log messages.");
		server.send("Steve: /cbot eventlog").await(PREFIX + "You will no longer receive event log messages.");
	}

	@Test
	public void clientguiIsNotImplementedYet() throws Exception {
		server.send("Steve: /cbot clientgui 3").await("[Steve] §eThis feature is not implemented yet.");
	}

	@Test
	public void serverguiIsRefusedWithoutPremium() throws Exception {
		server.send("Steve: /cbot servergui").await(PREFIX + "§cThis feature is only available in the premium version.");
	}

	@Test
	public void setTopUserLocationStoresTheLocation() throws Exception {
		server.send("Steve: /cbot settopuserlocation 2").await("[Steve] §a✔");
		assertEquals(64.0, server.get(SETTINGS, "top-teamspeak-user.locations.2.y"));
		// Only slots 1 to 3 are accepted. Slot 4 gets the help hint instead of being stored.
		server.send("Steve: /cbot settopuserlocation 4").await(PREFIX + "§e/cbot help");
	}

	@Test
	public void unknownSubcommandsGetTheHelpHint() throws Exception {
		// Unknown names get the hint with one to five words after /cbot.
		for (String args : new String[]{"foo", "foo 1", "foo 1 2", "foo 1 2 3", "foo 1 2 3 4"}) {
			server.send("Steve: /cbot " + args).await(PREFIX + "§e/cbot help");
		}
	}

	@Test
	public void subcommandsNeedCbotCommand() throws Exception {
		server.send("Bob: /cbot help").await("[Bob] §3§lC§b§lBot§3§l-§b§lS §8§l» §7§cYou do not have the right permissions to do that.");
	}

	@Test
	public void theConsoleIsRefused() throws Exception {
		server.send("/cbot help").await("[Console] §cYou're not allowed to perform this command. This command can only be performed ingame.");
		server.send("/verify").await("[Console] §cYou're not allowed to perform this command.");
	}

	@Test
	public void verifyIsRefusedWhenNotEnabled() throws Exception {
		server.send("Steve: /verify").await(PREFIX + "§cThe verify system was not enabled.");
	}

	@Test
	public void verifyStartsAndCancelsARequest() throws Exception {
		// A 2 second timeout lets the cancel message arrive well within await's 60 second limit.
		try (StandInServer s = withSettings("verify-system.enabled", true, "verify-system.time-till-timeout", 2).start()) {
			s.await("[Server] Enabled CBot-S");
			// The UUID is read back from the join line because the /verify message must contain
			// it.
			String uuid = s.send("join Steve").await("Steve joined with UUID").split("UUID ")[1];
			s.send("Steve: /verify").await(PREFIX + "Please connect to our Teamspeak and enter this command in the channel: §e!verify " + uuid + " §7You have 2 seconds");
			s.await("[Steve] §3§lC§b§lBot§3§l-§b§lS §8§l» §7§cThe verify process was §ccanceled");
			s.stop();
		}
	}

	@Test
	public void placeholderApiFillsMessagePlaceholdersWhenInstalled() throws Exception {
		// With PLACEHOLDERAPI set, the plugin hooks into PlaceholderAPI and fills %player_name% in
		// a message setting with the sender's name.
		try (StandInServer s = withSettings("messages.en.spigot.eventlog-added", "Hi %player_name%").start("PLACEHOLDERAPI", "true")) {
			s.await("[PAPI] Successfully hooked into PlaceholderAPI.");
			s.send("join Steve").send("op Steve").send("Steve: /cbot eventlog").await(PREFIX + "Hi Steve");
			s.stop();
		}
	}

	@Test
	public void germanMessages() throws Exception {
		try (StandInServer s = withSettings("language", "de").start()) {
			s.await("[Server] Enabled CBot-S");
			s.send("join Steve").send("op Steve").send("Steve: /cbot eventlog").await(PREFIX + "Du wirst nun EventLog Nachrichten erhalten.");
			s.send("Steve: /verify").await(PREFIX + "§cDas Verifizierungssystem ist nicht aktiviert.");
			s.stop();
		}
	}
}
