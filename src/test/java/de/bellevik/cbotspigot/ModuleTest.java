/*
 * Checks how the plugin loads module jars from plugins/CBot-S/Modules. A working module is
 * enabled, gets its command and is disabled by stopbot. Each broken jar prints a
 * CBotModuleException and is not kept. prepare makes the folders with one start, then places the
 * answer the update check reads. module() rebuilds the single jar before each load, and each await
 * only looks at lines after the previous match.
 */
package de.bellevik.cbotspigot;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String MAIN = "main=de.bellevik.cbotspigot.SampleModule\n";
	/** What can follow once a module failed or was disabled: only the stop's line may come first. */
	private static final Pattern AFTER = Pattern.compile("was loaded successfully|\\[SampleModule\\]|All modules were disabled");

	/** A first start writes the settings and the Modules folder; the update check answers 2.0. */
	@BeforeClass
	public static void prepare() throws Exception {
		try (StandInServer s = new StandInServer(tmp.getRoot())) {
			s.start().await("[TEAMSPEAK] Bot connected successfully.");
			s.stop();
		}
		// The file sits under web/ at the host and path of the latest-version request. The update
		// check then gets {"name":"2.0"}, which /sample prints as the newest version.
		File latest = new File(tmp.getRoot(), "web/api.spiget.org/v2/resources/59127/versions/latest");
		latest.getParentFile().mkdirs();
		Files.write(latest.toPath(), "{\"name\":\"2.0\"}".getBytes(StandardCharsets.UTF_8));
	}

	/** Empties plugins/CBot-S/Modules and puts one jar there with SampleModule's classes and, unless null, a module.cbot. */
	private static void module(String name, String cbot) throws Exception {
		File folder = new File(tmp.getRoot(), "plugins/CBot-S/Modules");
		// Deleting earlier jars leaves one module per load, so a leftover working jar cannot hide
		// a broken case. This relies on prepare having created the folder.
		for (File old : folder.listFiles()) old.delete();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, name)))) {
			if (cbot != null) {
				jar.putNextEntry(new JarEntry("module.cbot"));
				jar.write(cbot.getBytes(StandardCharsets.UTF_8));
			}
			// Info and Failing compile to their own .class files, so each is packed separately.
			// The jar holds all three whatever main class module.cbot names.
			for (String c : new String[] {"SampleModule", "SampleModule$Info", "SampleModule$Failing"}) {
				jar.putNextEntry(new JarEntry("de/bellevik/cbotspigot/" + c + ".class"));
				jar.write(Files.readAllBytes(Paths.get(ModuleTest.class.getResource(c + ".class").toURI())));
			}
		}
	}

	@Test
	public void moduleIsEnabledGivesItsCommandAndStopbotDisablesIt() throws Exception {
		module("sample.jar", "# a comment and a blank line\n" + MAIN + "\nname=Sample\n");
		try (StandInServer s = new StandInServer(tmp.getRoot())) {
			s.start().await("[SampleModule] enabled");
			s.await("[MODULES] Module Sample was loaded successfully.");
			s.send("join Steve").send("op Steve").send("Steve: /sample");
			s.await("[Steve] 1.0 2.0 true");
			s.send("Steve: /cbot stopbot").await("[SampleModule] disabled /sample");
			s.await("[MODULES] All modules were disabled.");
			s.send("stop");
			// The first line after stop that matches AFTER must be the all-disabled one. A module
			// still stored would print its own disable line first.
			assertTrue("the module map was emptied", s.await(AFTER, 20000).contains("All modules were disabled"));
			s.await("[Server] Stopped");
		}
	}

	@Test
	public void brokenModulesArePrintedAndNotStored() throws Exception {
		String[][] cases = {
			{"nocbot.jar", null, "module.cbot file could not be found!"},
			{"nomain.jar", "name=Sample\n", "Invalid module.cbot: Statement 'main' could not be found"},
			{"noname.jar", MAIN, "Invalid module.cbot: Statement 'name' could not be found"},
			{"notmodule.jar", "main=de.bellevik.cbotspigot.SampleModule$Info\nname=Info\n",
					"Given main class 'de.bellevik.cbotspigot.SampleModule$Info' does not extend CBotS_Module"},
			{"failing.jar", "main=de.bellevik.cbotspigot.SampleModule$Failing\nname=Failing\n",
					"Main class 'de.bellevik.cbotspigot.SampleModule$Failing' could not be enabled: java.lang.IllegalStateException: no database"}};
		// Only the first jar is present at the start. The later ones are swapped in while the
		// server runs and loaded through startbot.
		module(cases[0][0], cases[0][1]);
		try (StandInServer s = new StandInServer(tmp.getRoot())) {
			s.start().send("join Steve").send("op Steve");
			for (int i = 0; i < cases.length; i++) {
				if (i > 0) {
					module(cases[i][0], cases[i][1]);
					s.send("Steve: /cbot startbot");
				}
				s.await("CBotModuleException: " + cases[i][2]);
				// Every case but the last ends with stopbot so the next jar can be loaded. The
				// last case stops the server, which disables modules too.
				s.send(i < cases.length - 1 ? "Steve: /cbot stopbot" : "stop");
				assertTrue(cases[i][0] + " was stored", s.await(AFTER, 20000).contains("All modules were disabled"));
			}
			s.await("[Server] Stopped");
		}
	}
}
