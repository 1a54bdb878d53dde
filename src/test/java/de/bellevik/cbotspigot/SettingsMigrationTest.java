/*
 * Writes a settings.yml with old keys before the first start, then checks that the plugin moves
 * their values to the new layout. virtual-server-id becomes virtual-server.id with use ID. The
 * single verify group becomes both the default and the first rank group. Each old key is removed.
 */
package de.bellevik.cbotspigot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsMigrationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void oldKeysKeepTheOwnersValues() throws Exception {
		try (StandInServer s = new StandInServer(tmp.getRoot())) {
			String settings = "plugins/CBot-S/settings.yml";
			s.set(settings, "prefix.spigot", "&7");
			s.set(settings, "bot.virtual-server-id", 2);
			s.set(settings, "verify-system.teamspeak-group", 9);
			s.start().await("[SPIGOT] Commands registered successfully.");
			assertEquals(2, s.get(settings, "bot.virtual-server.id"));
			assertEquals("ID", s.get(settings, "bot.virtual-server.use"));
			assertNull(s.get(settings, "bot.virtual-server-id"));
			assertEquals(9, s.get(settings, "verify-system.teamspeak-groups.default"));
			assertEquals(9, s.get(settings, "verify-system.teamspeak-groups.1.id"));
			assertNull(s.get(settings, "verify-system.teamspeak-group"));
			s.stop();
		}
	}
}
