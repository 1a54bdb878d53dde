/*
 * Drives the TeamSpeak bot through console commands and reads the [TS] lines the query side
 * prints. firstStart runs once in an empty folder and leaves settings with a bot section and flood
 * rate UNLIMITED. Each test then starts from its own copy of that folder, so it can change
 * settings or stop and restart without affecting the others. Setup steps await the line that
 * proves the previous step happened, because the console and the bot act on separate threads.
 */
package de.bellevik.cbotspigot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs that go through the TeamSpeak bot, on the ServerQuery stand-in. */
public class TeamSpeakBotTest {

	/**
	 * P is the prefix alone, without a player name, so it can follow any sender's bracket.
	 */
	private static final String SETTINGS = "plugins/CBot-S/settings.yml", P = "§3§lC§b§lBot§3§l-§b§lS §8§l» §7";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File base;

	/** The first start in an empty folder: the bot connects on Bot.start's second path, 100 ticks after enable. */
	@BeforeClass
	public static void firstStart() throws Exception {
		base = tmp.newFolder();
		try (StandInServer s = new StandInServer(base)) {
			s.start().await("[Server] Enabled CBot-S");
			long enabled = System.currentTimeMillis();
			s.await("[TS] bot nickname: CBot-S");
			s.await("[TEAMSPEAK] Bot connected successfully.");
			// More than 4 s between enable and connect shows the first start waited its 100 ticks,
			// which is 5 s at 20 ticks per second.
			assertTrue(System.currentTimeMillis() - enabled > 4000);
			s.stop();
			// The flood rate is written after the stop, so every copy starts without a delay
			// between queries.
			s.set(SETTINGS, "bot.flood-rate", "UNLIMITED");
		}
	}

	/** A copy of the folder of the first start: settings.yml with a bot section (Bot.start connects at once), flood rate UNLIMITED. */
	private static StandInServer copy() throws Exception {
		Path from = base.toPath(), to = tmp.newFolder().toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk yields parents before children, so each folder exists before its files
			// are copied into it. REPLACE_EXISTING allows copying onto the empty root newFolder
			// already made.
			for (Path p : (Iterable<Path>) paths::iterator) Files.copy(p, to.resolve(from.relativize(p)), StandardCopyOption.REPLACE_EXISTING);
		}
		return new StandInServer(to.toFile());
	}

	private static StandInServer up(StandInServer s) throws Exception {
		// The listener registration line is awaited before any TeamSpeak event is sent.
		s.start().await("[TEAMSPEAK] Listeners were registered successfully.");
		return s;
	}

	/** Steve may do everything, Bob only has cbot.command. */
	private static void players(StandInServer s) throws Exception {
		// perm grants Bob one permission, so commands that need more than cbot.command refuse him.
		s.send("join Steve").send("op Steve").send("join Bob").send("perm Bob cbot.command");
	}

	@Test
	public void infoCommandsAndStop() throws Exception {
		try (StandInServer s = up(copy())) {
			s.send("join Steve").send("op Steve").send("ts join Alice abcAlice=").send("ts channelcreate Alice Lobby");
			s.await("[TS] channel 2 created: Lobby");
			s.send("Steve: /cbot status").await("[Steve] §7Online: §a✔");
			s.await("[Steve] §7Floodrate (MS): §a0 [Unlimited]");
			// The count includes the bot's own query client, so Alice makes 2.
			s.send("Steve: /cbot clients").await("[Steve] " + P + "Clients: §e2");
			// the bot's own query client is left out
			s.send("Steve: /cbot clientlist");
			// await returns the whole matched line, so the list must hold only Alice with her ids
			// and the click action.
			assertEquals("[Steve] §eAlice [DBID: 2, ID: 2] {RUN_COMMAND /cbot clientgui 2}", s.await("[Steve] §e"));
			s.send("Steve: /cbot channellist");
			assertEquals("[Steve] §6Default Channel [ID: 1], §6Lobby [ID: 2]", s.await("[Steve] §6"));
			s.send("stop").await("[TEAMSPEAK] Disconnected bot successfully.");
			s.await("[Server] Stopped");
		}
	}

	@Test
	public void wrongPasswordFailsAndPortSelectsTheServer() throws Exception {
		try (StandInServer s = copy()) {
			// TS_PASSWORD=x makes the query login fail, and the plugin then skips loading modules.
			s.start("TS_PASSWORD", "x").await("[TS] query login as serveradmin failed");
			s.await("[TEAMSPEAK] Bot could'nt connect to the teamspeak server: A \"login\" command returned with a server error.");
			s.await("[MODULES] The modules were not loaded because the bot could not connect to the server.");
			s.stop();
			// there is no virtual server 2: only the port (9987) can select the server
			s.set(SETTINGS, "bot.virtual-server.use", "PORT");
			s.set(SETTINGS, "bot.virtual-server.id", 2);
			s.start().await("[TEAMSPEAK] Bot connected successfully.");
			s.stop();
		}
	}

	@Test
	public void moveKickAndBanClients() throws Exception {
		try (StandInServer s = copy()) {
			// Turned off so that joining clients get no welcome text.
			s.set(SETTINGS, "bot.welcome-message.boolean", false);
			players(up(s));
			s.send("ts join Alice abcAlice=").send("ts join Carl abcCarl=").send("ts join Dora abcDora=").send("ts channelcreate Alice Lobby");
			s.await("[TS] channel 2 created: Lobby");
			s.send("Steve: /cbot moveclient 2 2").await("[TS] moved Alice to channel 2");
			s.await("[Steve] " + P + "This client was moved successfully.");
			// ### in a reason becomes a space, since command arguments split on spaces:
			// Spam###in###chat arrives as Spam in chat.
			s.send("Steve: /cbot kickclient 3 Spam###in###chat").await("[TS] kicked Carl (reason: Spam in chat)");
			s.await("[Steve] " + P + "This client was kicked successfully.");
			s.send("Steve: /cbot banclient 4 Bad###guy 60").await("[TS] banned Dora for 60 s (reason: Bad guy)");
			s.await("[Steve] " + P + "This client was banned successfully.");
			// Rejoining with the banned identity shows the ban holds. Clients 2 afterwards counts
			// the bot and Alice, since Carl was kicked and Dora banned.
			s.send("ts join Dora abcDora=").await("[TS] Dora is banned (reason: Bad guy)");
			s.send("Steve: /cbot clients").await("[Steve] " + P + "Clients: §e2");
			// Each moderation command is tried with an unknown id 9, with a non-numeric id x that
			// gives its usage line, and by Bob without the permission.
			for (String c : new String[]{"moveclient %s 2", "kickclient %s x", "banclient %s x 60"}) {
				s.send("Steve: /cbot " + String.format(c, 9)).await("[Steve] " + P + "This client could not be found.");
				s.send("Steve: /cbot " + String.format(c, "x")).await("[Steve] " + P + "§e/cbot " + c.split(" ")[0] + " <Client ID>");
				s.send("Bob: /cbot " + String.format(c, 2)).await("[Bob] " + P + "§cYou do not have the right permissions to do that.");
			}
			s.stop();
		}
	}

	@Test
	public void stopAndStartTheBot() throws Exception {
		try (StandInServer s = up(copy())) {
			players(s);
			s.send("Steve: /cbot startbot").await("[Steve] " + P + "§cThe bot is already online.");
			s.send("Bob: /cbot stopbot").await("[Bob] " + P + "§cYou do not have the right permissions to do that.");
			s.send("Steve: /cbot stopbot").await("[TEAMSPEAK] Disconnected bot successfully.");
			s.await("[Steve] " + P + "§aThe bot was stopped successfully.");
			s.send("Steve: /cbot stopbot").await("[Steve] " + P + "§cThe bot is already offline.");
			s.send("Steve: /cbot status").await("[Steve] §7Online: §c✘");
			s.send("Bob: /cbot startbot").await("[Bob] " + P + "§cYou do not have the right permissions to do that.");
			s.send("Steve: /cbot startbot").await("[Steve] " + P + "§aThe bot was started successfully.");
			// the nickname is free again and the old query client is gone: the stop quit the query
			s.await("[TS] bot nickname: CBot-S");
			s.await("[TEAMSPEAK] Listeners were registered successfully.");
			s.send("Steve: /cbot clients").await("[Steve] " + P + "Clients: §e1");
			s.stop();
		}
	}

	@Test
	public void teamSpeakCommandsAndWelcomeMessage() throws Exception {
		try (StandInServer s = copy()) {
			// {ue} in a message setting comes out as ü, as the text message line shows.
			s.set(SETTINGS, "commands.test.message", "Hello {ue}");
			up(s).send("ts join Alice abcAlice=");
			s.await("Welcome, Alice! Your client id is abcAlice= and your database id is 2.");
			s.send("ts say Alice !test").await("[TS] text message to Alice: Hello ü");
			// Unknown ! commands get the prefix in BBCode colours followed by a red error.
			s.send("ts say Alice !foo").await("[TS] text message to Alice: [B][color=darkcyan]C[color=cyan]Bot[color=darkcyan]-[color=cyan]S [/color]» [/B][color=red]This command could not be found.");
			s.stop();
		}
	}

	@Test
	public void eventLogShowsTheTeamSpeakEvents() throws Exception {
		try (StandInServer s = up(copy())) {
			s.send("join Steve").send("op Steve").send("Steve: /cbot eventlog").await(P + "You will now receive event log messages.");
			s.send("ts join Alice abcAlice=").await("§8[§6Event Log§8] §7Client Alice (DBID: 2, UUID: abcAlice=) has joined");
			String[] events = {"serveredit Alice", "channelcreate Alice Lobby", "channelmove Alice 2 1", "channeldelete Alice 2", "usekey Alice tok1", "leave Alice"};
			for (String e : events) s.send("ts " + e);
			// the listener runs events on several threads, so the lines come in any order
			StringBuilder log = new StringBuilder();
			// Each await takes the next Event Log line in Steve's chat whatever it says. The six
			// lines are gathered first and then checked in any order.
			for (int i = 0; i < events.length; i++) log.append(s.await(Pattern.compile("\\[Steve\\] .*Event Log"), 20000)).append('\n');
			for (String line : new String[]{"Server was edited by Alice (DBID: 2, UUID: abcAlice=)",
					"Channel 2 was created by Alice", "Channel 2 was moved by Alice", "Channel 2 was deleted by Alice",
					"Privilege Key tok1 was used by Alice", "Client Alice (UUID: abcAlice=) has left"}) {
				assertTrue(log.toString(), log.toString().contains("§8[§6Event Log§8] §7" + line + "\n"));
			}
			s.stop();
		}
	}

	@Test
	public void stateChannel() throws Exception {
		try (StandInServer s = up(copy())) {
			s.send("join Steve").send("op Steve").send("ts join Alice abcAlice=").send("ts channelcreate Alice Lobby");
			s.send("Steve: /cbot addstatechannel x").await("[Steve] " + P + "This channel could not be found.");
			s.send("Steve: /cbot addstatechannel 9").await("[Steve] " + P + "This channel could not be found.");
			s.send("Steve: /cbot addstatechannel 2").await("[Steve] " + P + "The statechannel was set.");
			s.stop();
			assertEquals(2, s.get(SETTINGS, "state-channels.channels.0.channelId"));
			assertEquals("Lobby", s.get(SETTINGS, "state-channels.channels.0.channelName"));
			// update-time 1 makes the channels refresh often enough for the awaits below.
			s.set(SETTINGS, "state-channels.update-time", 1);
			// a channel that no longer exists comes first: the next one is still updated
			s.set(SETTINGS, "state-channels.channels.0.channelId", 9);
			s.set(SETTINGS, "state-channels.channels.1.channelId", 2);
			s.set(SETTINGS, "state-channels.channels.1.channelName", "%mc-current-players%/%mc-max-players% on %mc-version%");
			s.set(SETTINGS, "state-channels.channels.1.channelDescription", "TPS %mc-tps-0%, CBot %cbot-version%");
			// The greedy ".* v" cuts everything up to the last " v" of the enable line, leaving
			// the version that %cbot-version% must show.
			String version = s.start().send("ts join Alice abcAlice=").send("ts channelcreate Alice Lobby").await("[Server] Enabled CBot-S v").replaceFirst(".* v", "");
			// 0/20 on 1.8.8 means no players online out of 20 slots, with the server's version
			// filled into the name template.
			s.await("[TS] channel 2 name: 0/20 on 1.8.8");
			// The TPS figure varies, so the description is matched with a pattern allowing a
			// decimal point or comma.
			s.await(Pattern.compile("\\[TS\\] channel 2 description: TPS \\d+([.,]\\d+)?, CBot " + Pattern.quote(version) + "$"), 20000);
			// A join turns the name into 1/20, showing it follows player changes.
			s.send("join Steve").await("[TS] channel 2 name: 1/20 on 1.8.8");
			s.stop();
		}
	}
}
