package de.bellevik.cbotspigot.api;

import de.bellevik.cbotspigot.api.exceptions.CBotModuleException;
import de.bellevik.cbotspigot.spigot.SpigotMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

public class ModuleManager {

	private Map<String, CBotS_Module> modules;

	public ModuleManager() {
		this.modules = new HashMap<>();
	}

	/**
	 * Loads one module jar and enables it. Each failed check throws CBotModuleException to the
	 * caller, so no module is stored.
	 */
	public void loadModule(File file) {
		System.out.println("[MODULES] Loading file '" + file.getName() + "'...");

		JarFile jar = null;
		try {
			jar = new JarFile(file);
		} catch (IOException ex) {
			throw new CBotModuleException("File '" + file.getName() + "' is not a valid jar file.");
		}

		Class<? extends CBotS_Module> mainClass = null;
		Map<String, String> addonCbotEntries = new HashMap<>();
		JarEntry jarEntry = jar.getJarEntry("module.cbot");
		if (jarEntry == null) {
			throw new CBotModuleException("module.cbot file could not be found!");
		}

		try {
			Scanner scanner = new Scanner(jar.getInputStream(jarEntry));
			while (scanner.hasNextLine()) {
				// Each line splits on '=', with the key lowercased and the value kept as written.
				// "Main=a.b.C" stores main -> a.b.C, and text after a second '=' is dropped. A
				// line with no '=', such as a blank line or a comment, is skipped.
				String[] statement = scanner.nextLine().split("=");
				if (statement.length < 2) continue;
				addonCbotEntries.put(statement[0].toLowerCase(), statement[1]);
			}
			scanner.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		if (!addonCbotEntries.containsKey("main")) {
			throw new CBotModuleException("Invalid module.cbot: Statement 'main' could not be found");
		}

		if (!addonCbotEntries.containsKey("name")) {
			throw new CBotModuleException("Invalid module.cbot: Statement 'name' could not be found");
		}

		try {
			JarInputStream jarInputStream = new JarInputStream(new FileInputStream(file));
			JarEntry entry;

			while (true) {
				entry = jarInputStream.getNextJarEntry();
				if (entry == null) break;
				if ((entry.getName().endsWith(".class"))) {
					// Turns the entry path into a binary class name, e.g. "a/b/C.class" ->
					// "a.b.C". Only the entry equal to the "main" value is loaded.
					String name = entry.getName().replaceAll("/", "\\.");
					String clazzName = name.substring(0, name.lastIndexOf('.'));

					if(!clazzName.equals(addonCbotEntries.get("main"))) continue;

					// The jar URL is built from the working directory plus plugins/CBot-S/Modules
					// and the file name, not from the given File's path, so the jar must sit in
					// that folder. The parent loader is the plugin's, so module classes resolve
					// CBotS_Module to the same class.
					URLClassLoader child = new URLClassLoader(new URL[] {
							new URL("file:///" + System.getProperty("user.dir") + "/plugins/CBot-S/Modules/" + file.getName())
					}, SpigotMain.class.getClassLoader());
					// initialize=true runs the main class's static initializers here.
					Class<?> clazz = Class.forName(clazzName, true, child);

					try {
						mainClass = clazz.asSubclass(CBotS_Module.class);
					} catch (ClassCastException e) {
						throw new CBotModuleException("Given main class '" + clazzName + "' does not extend CBotS_Module");
					}
				}
			}
		} catch (IOException | ClassNotFoundException e) {}

		if (mainClass == null) {
			throw new CBotModuleException("Main class could not be found");
		}

		CBotS_Module module = null;
		try {
			// getDeclaredMethod only finds onModuleEnable declared on the main class itself. If it
			// is only inherited, NoSuchMethodException is swallowed and nothing runs. Any other
			// failure, including an exception from the enable call, throws and stores no module.
			module = mainClass.newInstance();
			module.moduleDesc = addonCbotEntries;
			module.mainClass = mainClass;
			Method method = mainClass.getDeclaredMethod("onModuleEnable");
			method.setAccessible(true);
			method.invoke(module);
		} catch(NoSuchMethodException e) {
		} catch(SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException e) {
			throw new CBotModuleException("Main class '" + mainClass.getName() + "' could not be enabled: " + (e instanceof InvocationTargetException ? e.getCause() : e));
		}

		// Keyed by the "name" value. A later module with the same name replaces the earlier entry.
		// The stored object is the enabled instance, so stop disables that same object.
		getModules().put(addonCbotEntries.get("name"), module);
		System.out.println("[MODULES] Module " + addonCbotEntries.get("name") + " was loaded successfully.");
	}

	public Map<String, CBotS_Module> getModules() {
		return modules;
	}

}
