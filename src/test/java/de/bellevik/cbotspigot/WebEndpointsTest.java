/*
 * Drives the CBot-S plug-in through a StandInServer whose web answers are files under the shared
 * folder's web directory, and checks the lines it prints to the console and to players. The web
 * method writes or deletes an answer file, start boots the server and brings Steve in as op, and
 * each test then sends commands and awaits the printed lines. Answer files and settings left by
 * one test stay in the folder for the next. So each test writes the answers it depends on, and the
 * state-channel test puts its settings back afterwards.
 */
package de.bellevik.cbotspigot;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs resting on the web stand-in; one folder, started once empty, shared by all. */
public class WebEndpointsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String SETTINGS = "plugins/CBot-S/settings.yml";
	private static final String LATEST = "api.spiget.org/v2/resources/59127/versions/latest";

	@BeforeClass
	public static void firstStart() throws Exception {
		try (StandInServer s = new StandInServer(tmp.getRoot())) {
			// Waits for the bot to connect before stopping, so the first start finishes its
			// startup; every test then starts again in this same folder.
			s.start().await("[TEAMSPEAK] Bot connected successfully.");
			s.stop();
		}
	}

	/** Writes the web answer at host/path, or removes it (a 404) for null. */
	private static void web(String path, String body) throws Exception {
		// The path is the host followed by the request path, so LATEST becomes
		// web/api.spiget.org/v2/resources/59127/versions/latest; parent folders are made so the
		// first answer for a new host can be written.
		File file = new File(tmp.getRoot(), "web/" + path);
		file.getParentFile().mkdirs();
		// Deleting a file that is not there only returns false, so setting a null answer twice is
		// harmless.
		if (body == null) file.delete();
		else Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
	}

	/** Starts, awaits the line, then the bot, and lets Steve in as op. */
	private static StandInServer start(StandInServer s, String line) throws Exception {
		s.start().await(line);
		s.await("[TEAMSPEAK] Bot connected successfully.");
		return s.send("join Steve").send("op Steve");
	}

	@Test
	public void updaterReportsFailureSameAndNewVersion() throws Exception {
		// With no answer, the version check fails at startup, and status shows ? until an answer
		// is written.
		web(LATEST, null);
		try (StandInServer s = new StandInServer(tmp.getRoot())) {
			start(s, "[UPDATER] Could not check for updates.");
			s.send("Steve: /cbot status").await("[Steve] §7Plugin up-to-date: §e?");
			s.send("Steve: /cbot updater").await("[Steve] §3§lC§b§lBot§3§l-§b§lS §8§l» §7§cCould not check for updates.");
			// 1.0 equals the installed version, which the state-channel test's startup line shows
			// as 1.0, so this reads as up to date; 2.0 below reads as newer.
			web(LATEST, "{\"name\":\"1.0\"}");
			s.send("Steve: /cbot updater").await("§7§aThe plugin is up to date.");
			web(LATEST, "{\"name\":\"2.0\"}");
			s.send("Steve: /cbot updater").await("§7§eA new version is available: §62.0");
			s.stop();
		}
	}

	@Test
	public void infoBlockAndStatusShowTheLatestVersion() throws Exception {
		web(LATEST, "{\"name\":\"1.0\"}");
		try (StandInServer s = new StandInServer(tmp.getRoot())) {
			start(s, "[UPDATER] The plugin is up to date (1.0).");
			s.send("Steve: /cbot").await("[Steve] §7You are using version 1.0. The latest version is 1.0.");
			s.send("Steve: /cbot status").await("[Steve] §7Plugin up-to-date: §a✔");
			web(LATEST, "{\"name\":\"2.0\"}");
			// Sends /cbot updater first so the 2.0 answer is fetched again before the info block
			// is read.
			s.send("Steve: /cbot updater").send("Steve: /cbot").await("The latest version is 2.0.");
			s.send("Steve: /cbot status").await("[Steve] §7Plugin up-to-date: §c✘");
			s.stop();
		}
	}

	@Test
	public void creditsListEachDonator() throws Exception {
		// The awaited lines expect EURO to be printed as €, and the two extra ampersands before &a
		// to be dropped while &a becomes a colour code.
		web("plugin-data.example/credits.json", "{\"donators\":[\"Alice 5 EURO\",\"&&&aBob\"]}");
		try (StandInServer s = new StandInServer(tmp.getRoot())) {
			// Waits only for the [UPDATER] prefix because this test writes no LATEST answer, so
			// the version check sees whatever an earlier test left.
			start(s, "[UPDATER]");
			s.send("Steve: /cbot credits").await("§7§e§lCredits:");
			s.await("[Steve] §8- §6Alice 5 €");
			s.await("[Steve] §8- §6§aBob");
			s.stop();
		}
	}

	@Test
	public void stateChannelGetsItsValuesFromTheWeb() throws Exception {
		web(LATEST, "{\"name\":\"2.0\"}");
		web("api.spiget.org/v2/resources/59127/index", "{\"downloads\":1234}");
		try (StandInServer s = new StandInServer(tmp.getRoot())) {
			String channel = "state-channels.channels.0.";
			s.set(SETTINGS, "state-channels.update-time", 1);
			s.set(SETTINGS, channel + "channelId", 1);
			// %cbot-downloads% takes 1234 from the index answer, %cbot-latest-version% takes 2.0,
			// and %cbot-uptodate% gives false because 2.0 differs from the installed 1.0.
			s.set(SETTINGS, channel + "channelName", "%cbot-downloads% downloads, latest %cbot-latest-version%");
			s.set(SETTINGS, channel + "channelDescription", "up to date: %cbot-uptodate%");
			s.start().await("[UPDATER] A new version is available: 2.0 (installed: 1.0)");
			s.await("[TS] channel 1 name: 1234 downloads, latest 2.0");
			s.await("[TS] channel 1 description: up to date: false");
			s.stop();
			// Replaces the whole state-channels section with one holding only update-time 10, so
			// channel 0 and the update time of 1 do not carry into later tests that share this
			// folder.
			s.set(SETTINGS, "state-channels", Collections.singletonMap("update-time", 10));
		}
	}

	@Test
	public void premiumStaysOff() throws Exception {
		// the licence list is refused even where a file stands
		web("plugin-data.example/registered.json", "{\"registered\":[]}");
		try (StandInServer s = new StandInServer(tmp.getRoot())) {
			start(s, "[WEB] GET plugin-data.example/registered.json -> 403");
			s.send("Steve: /cbot status").await("[Steve] §7Premium version: §c✘");
			s.send("Steve: /cbot servergui").await("§7§cThis feature is only available in the premium version.");
			s.stop();
		}
	}
}
