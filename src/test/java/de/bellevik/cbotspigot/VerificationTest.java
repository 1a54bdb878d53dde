/*
 * Runs the verify system end to end. A player starts /verify in game and a TeamSpeak client
 * answers with !verify and that UUID. The bot then gives a server group and records the pair both
 * ways in verified-users.yml. With icons on, it also fetches the player's head, uploads it and
 * sets it as the client's icon. prepare writes the settings once. Each test copies them with its
 * own changes into a fresh folder and waits for the listener line before sending events.
 */
package de.bellevik.cbotspigot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerificationTest {

	private static final String SETTINGS = "plugins/CBot-S/settings.yml", USERS = "plugins/CBot-S/verified-users.yml";

	@ClassRule
	public static TemporaryFolder base = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The first start writes the default settings; then verification on, an 8 s timeout, rank group 9, no flood delay. */
	@BeforeClass
	public static void prepare() throws Exception {
		try (StandInServer s = new StandInServer(base.getRoot())) {
			s.start().await("[TEAMSPEAK] Bot connected successfully.");
			s.stop();
			s.set(SETTINGS, "verify-system.enabled", true);
			s.set(SETTINGS, "verify-system.time-till-timeout", 8);
			s.set(SETTINGS, "verify-system.teamspeak-groups.1.id", 9);
			s.set(SETTINGS, "bot.flood-rate", "UNLIMITED");
		}
	}

	/** Starts in a new folder with the prepared settings, changed by path/value pairs. */
	private static void start(StandInServer s, Object... settings) throws Exception {
		s.file(SETTINGS).getParentFile().mkdirs();
		Files.copy(base.getRoot().toPath().resolve(SETTINGS), s.file(SETTINGS).toPath());
		Files.copy(base.getRoot().toPath().resolve("stand-in.p12"), s.file("stand-in.p12").toPath());
		for (int i = 0; i < settings.length; i += 2) s.set(SETTINGS, (String) settings[i], settings[i + 1]);
		s.start().await("[TEAMSPEAK] Listeners were registered successfully.");
	}

	private static String join(StandInServer s, String player) throws Exception {
		s.send("join " + player);
		// The join line ends with the UUID, so removing everything up to the last space leaves it.
		return s.await(player + " joined with UUID ").replaceAll(".* ", "");
	}

	/** The client joins as abc&lt;nick&gt;= and gets the welcome message. */
	private static void client(StandInServer s, String nick) throws Exception {
		// The identity is built from the nick, so abcAlice= in the assertions is Alice's.
		s.send("ts join " + nick + " abc" + nick + "=");
		s.await("Welcome, " + nick + "!");
	}

	/** Waits until the bot has handled every earlier event: events reach its listener in order. */
	private static void sync(StandInServer s, String nick) throws Exception {
		// ? is no command, so the bot always answers with the not-found error, which serves as the
		// marker.
		s.send("ts say " + nick + " ?");
		s.await("text message to " + nick + ": [B][color=darkcyan]C[color=cyan]Bot[color=darkcyan]-[color=cyan]S [/color]» [/B][color=red]This command could not be found.");
	}

	private static void verified(StandInServer s, String uuid, String uid) throws Exception {
		// Both directions are written, UUID to identity and identity to UUID, as a verification
		// records them.
		s.set(USERS, uuid, uid);
		s.set(USERS, uid, uuid);
	}

	@Test
	public void verifyGivesDefaultGroupRecordsAndIcon() throws Exception {
		try (StandInServer s = new StandInServer(tmp.getRoot())) {
			start(s);
			String steve = join(s, "Steve");
			join(s, "Bob");
			client(s, "Alice");
			s.send("Steve: /verify").send("Bob: /verify");
			// The first [Steve] line is his request, with his UUID and the 8 s timeout from
			// prepare.
			assertTrue(s.await("[Steve] ").contains("§e!verify " + steve + " §7You have 8 seconds"));
			s.send("ts say Alice !verify " + steve);
			// Steve has no rank permission, so he gets default group 7.
			s.await("[TS] Alice added to server group 7");
			assertTrue(s.await("text message to Alice: ").endsWith("Your identity was successfully verified with UUID " + steve + "."));
			assertTrue(s.await("[Steve] ").endsWith("Your UUID was §asuccessfully §7verified with identity abcAlice=."));
			s.await("[WEB] GET minotar.net/avatar/Steve/16.png -> 200");
			// The icon id is the third word of the upload line. The permission line must then show
			// the same id, cast to int.
			long icon = Long.parseLong(s.await(Pattern.compile("\\[TS\\] icon \\d+ uploaded"), 20000).split(" ")[2]);
			s.await("[TS] permission i_icon_id=" + (int) icon + " added to Alice");
			assertEquals("abcAlice=", s.get(USERS, steve));
			assertEquals(steve, s.get(USERS, "abcAlice="));
			// icons.yml keeps the id under the player name, compared as long whatever number type
			// YAML returns.
			assertEquals(icon, ((Number) s.get("plugins/CBot-S/icons.yml", "Steve")).longValue());
			// Bob's request, made just after Steve's, times out; Steve's ended with the verification.
			assertTrue(s.await(Pattern.compile("canceled"), 20000).startsWith("[Bob] "));
			s.stop();
		}
	}

	@Test
	public void verifyRefusals() throws Exception {
		try (StandInServer s = new StandInServer(tmp.getRoot())) {
			start(s);
			String steve = join(s, "Steve"), bob = join(s, "Bob");
			client(s, "Alice");
			// Without a UUID the reply is the usage line. With Bob's UUID, sent before Bob ran
			// /verify, the UUID is not found.
			s.send("ts say Alice !verify");
			assertTrue(s.await("text message to Alice: ").endsWith("[/B]!verify <uuid>"));
			s.send("ts say Alice !verify " + bob);
			assertTrue(s.await("text message to Alice: ").endsWith("[/B]This uuid could not be found."));
			s.send("Steve: /verify").send("Steve: /verify");
			s.await("[Steve] ");
			// A second /verify while the first request is open is refused.
			assertTrue(s.await("[Steve] ").endsWith("§cYou are still in the verify process."));
			s.send("Bob: /verify");
			s.await("[Bob] ");
			s.send("ts say Alice !verify " + steve);
			s.await("verified with identity abcAlice=");
			sync(s, "Alice");
			// Alice is now tied to Steve, so using her identity for Bob is refused.
			s.send("ts say Alice !verify " + bob);
			assertTrue(s.await("text message to Alice: ").endsWith("[/B]This identity is already verified. Unverify your identity ingame with [color=gold]/verify remove"));
			s.send("Steve: /verify");
			assertTrue(s.await("[Steve] ").endsWith("This uuid is already verified. Unverify your uuid ingame with §e/verify remove"));
			s.stop();
		}
	}

	@Test
	public void verifyRemove() throws Exception {
		try (StandInServer s = new StandInServer(tmp.getRoot())) {
			start(s);
			String steve = join(s, "Steve");
			client(s, "Alice");
			s.send("Steve: /verify").send("ts say Alice !verify " + steve);
			s.await("[TS] Alice added to server group 7");
			sync(s, "Alice");
			s.send("Steve: /verify remove");
			s.await("[TS] permission i_icon_id deleted from Alice");
			s.await("[TS] Alice removed from server group 7");
			assertTrue(s.await("[Steve] ").endsWith("You were §asuccessfully §7unverified."));
			assertNull(s.get(USERS, steve));
			assertNull(s.get(USERS, "abcAlice="));
			s.send("Steve: /verify remove");
			assertTrue(s.await("[Steve] ").endsWith("This uuid is not verified."));
			s.stop();
		}
	}

	/** Both sides pick the groups by the player's permissions: the entry's group instead of the default. With the icon off, no icon permission. */
	@Test
	public void rankPermissionGroupIsGivenAndTakenBack() throws Exception {
		try (StandInServer s = new StandInServer(tmp.getRoot())) {
			// With the icon off, the removal below must show no permission line before the group
			// removal.
			start(s, "verify-system.icon", false);
			String bob = join(s, "Bob");
			// This permission makes both sides pick group 9 from prepare instead of default 7.
			s.send("perm Bob cbot.verify.some-rank-permission");
			client(s, "Carl");
			s.send("Bob: /verify").send("ts say Carl !verify " + bob);
			assertEquals("[TS] Carl added to server group 9", s.await("added to server group"));
			sync(s, "Carl");
			s.send("Bob: /verify remove");
			// The pattern takes whichever of a permission line or the group removal comes first,
			// so the equality shows no icon permission was touched.
			assertEquals("[TS] Carl removed from server group 9", s.await(Pattern.compile("\\[TS\\] permission|removed from server group"), 60000));
			assertTrue(s.await("[Bob] ").endsWith("You were §asuccessfully §7unverified."));
			s.stop();
		}
	}

	@Test
	public void verifiedIdentityGetsNoWelcome() throws Exception {
		try (StandInServer s = new StandInServer(tmp.getRoot())) {
			verified(s, "00000000-0000-0000-0000-000000000001", "abcAlice=");
			// With writeVerifiedUser off, Alice's first text message is the reply to ?, not a
			// welcome.
			start(s, "bot.welcome-message.writeVerifiedUser", false);
			client(s, "Carl");
			s.send("ts join Alice abcAlice=").send("ts say Alice ?");
			assertTrue(s.await("text message to Alice: ").endsWith("This command could not be found."));
			s.stop();
		}
	}

	@Test
	public void verifiedClientsOnlineTimeIsKept() throws Exception {
		try (StandInServer s = new StandInServer(tmp.getRoot())) {
			verified(s, "00000000-0000-0000-0000-000000000001", "abcAlice=");
			// Alice starts with 100000 recorded. After at least 1000 ms online and a leave, it
			// must reach 101000 or more, so time is added to the kept value.
			s.set("plugins/CBot-S/TopTeamspeakUser.yml", "abcAlice=", 100000);
			start(s);
			client(s, "Carl");
			client(s, "Alice");
			Thread.sleep(1000);
			s.send("ts leave Alice");
			// Carl's reply marks the leave as handled before the file is read.
			sync(s, "Carl");
			assertTrue(((Number) s.get("plugins/CBot-S/TopTeamspeakUser.yml", "abcAlice=")).longValue() >= 101000);
			s.stop();
		}
	}
}
