// Stand-in for CraftBukkit's server (not the real server): loads ./plugins/*.jar and takes actions from standard input.
package org.bukkit.craftbukkit.v1_8_R3;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class CraftServer implements Server, PluginManager {
	static final World WORLD = () -> "world";

	/** Read by plug-ins through reflection, as on CraftBukkit. */
	private final SimpleCommandMap commandMap = new SimpleCommandMap();
	final CraftScheduler scheduler = new CraftScheduler();
	private final Thread mainThread = Thread.currentThread();
	private final List<CraftPlayer> players = new CopyOnWriteArrayList<>();
	private final List<JavaPlugin> enabled = new CopyOnWriteArrayList<>();
	private final List<Handler> handlers = new CopyOnWriteArrayList<>();
	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			System.out.println("[Console] " + message);
		}

		public boolean hasPermission(String node) {
			return true;
		}

		public String getName() {
			return "CONSOLE";
		}
	};

	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, "UTF-8"));
		standin.TeamSpeakServer.start();
		standin.WebServer.start();
		CraftServer server = new CraftServer();
		Bukkit.setServer(server);
		server.loadPlugins();
		server.readConsole();
		server.scheduler.loop();
	}

	private void loadPlugins() {
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null) return;
		// Plug-ins load and enable in file-name order only; depend and softdepend in plugin.yml
		// are never read, while CraftBukkit orders loading by them.
		Arrays.sort(jars);
		List<JavaPlugin> loaded = new ArrayList<>();
		if (Boolean.getBoolean("placeholderapi")) {
			// Installed and enabled before the jars, as softdepend orders it on a real server.
			JavaPlugin placeholderApi = new JavaPlugin() {
			};
			placeholderApi.init(new PluginDescriptionFile(new ByteArrayInputStream("{name: PlaceholderAPI, version: stand-in}".getBytes(StandardCharsets.UTF_8))), new HashMap<>());
			loaded.add(placeholderApi);
		}
		for (File file : jars) {
			try (JarFile jar = new JarFile(file)) {
				PluginDescriptionFile description = new PluginDescriptionFile(jar.getInputStream(jar.getJarEntry("plugin.yml")));
				ClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, CraftServer.class.getClassLoader());
				JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
				Map<String, PluginCommand> commands = new LinkedHashMap<>();
				for (String name : description.getCommands()) {
					PluginCommand command = new PluginCommand(name, plugin);
					commands.put(name.toLowerCase(), command);
					commandMap.register(description.getName().toLowerCase(), command);
				}
				plugin.init(description, commands);
				loaded.add(plugin);
			} catch (Throwable t) {
				System.out.println("[Server] Could not load " + file);
				t.printStackTrace();
			}
		}
		for (JavaPlugin plugin : loaded) {
			try {
				enabled.add(plugin);
				plugin.onEnable();
				System.out.println("[Server] Enabled " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
			} catch (Throwable t) {
				enabled.remove(plugin);
				System.out.println("[Server] Could not enable " + plugin.getDescription().getName());
				t.printStackTrace();
			}
		}
	}

	/** Each line of standard input is run on the main thread; the end of input stops the server. */
	private void readConsole() {
		Thread reader = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			try {
				for (String line; (line = in.readLine()) != null; ) {
					final String action = line;
					scheduler.sync(() -> handle(action));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			scheduler.sync(this::stop);
		}, "Console reader");
		reader.setDaemon(true);
		reader.start();
	}

	private void handle(String line) {
		String[] w = line.trim().split(" +");
		int colon = line.indexOf(": ");
		CraftPlayer player = w.length > 1 ? online(w[1]) : null;
		if (line.trim().equals("stop")) stop();
		else if (line.startsWith("ts ")) standin.TeamSpeakServer.console(line.substring(3));
		else if (line.startsWith("/")) dispatch(console, line.substring(1));
		else if (w[0].equals("join") && w.length == 2) join(w[1]);
		else if (colon > 0 && online(line.substring(0, colon)) != null) online(line.substring(0, colon)).chat(line.substring(colon + 2));
		else if (Arrays.asList("op 2", "perm 3", "click 3").contains(w[0] + " " + w.length)) {
			if (player == null) System.out.println("No player " + w[1] + " online");
			else if (w[0].equals("op")) player.op = true;
			else if (w[0].equals("perm")) player.permissions.add(w[2]);
			else click(player, Integer.parseInt(w[2]));
		} else dispatch(console, line);
	}

	private CraftPlayer online(String name) {
		for (CraftPlayer p : players) if (p.getName().equalsIgnoreCase(name)) return p;
		return null;
	}

	private void join(String name) {
		if (online(name) != null) {
			System.out.println(name + " is already online");
			return;
		}
		CraftPlayer player = new CraftPlayer(this, name);
		players.add(player);
		System.out.println(name + " joined with UUID " + player.getUniqueId());
		callEvent(new PlayerJoinEvent(player));
	}

	private void click(CraftPlayer player, int slot) {
		Inventory inventory = player.open;
		if (inventory == null) System.out.println("[" + player.getName() + "] has no inventory open");
		else callEvent(new InventoryClickEvent(inventory, inventory.getItem(slot), player));
	}

	private void stop() {
		for (JavaPlugin plugin : enabled) {
			try {
				plugin.onDisable();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		System.out.println("[Server] Stopped");
		System.exit(0);
	}

	void runOnMain(Runnable task) {
		if (Thread.currentThread() == mainThread) task.run();
		else scheduler.sync(task);
	}

	void dispatch(CommandSender sender, String commandLine) {
		if (!commandMap.dispatch(sender, commandLine)) sender.sendMessage("Unknown command. Type \"/help\" for help.");
	}

	// Server

	public CraftScheduler getScheduler() {
		return scheduler;
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public Collection<? extends Player> getOnlinePlayers() {
		return Collections.unmodifiableList(players);
	}

	public int getMaxPlayers() {
		// Fixed at 20 in this stub; CraftBukkit takes max-players from server.properties.
		return 20;
	}

	public String getVersion() {
		return "git-Spigot-stand-in (MC: 1.8.8)";
	}

	/**
	 * The owner is ignored and any size is accepted here; CraftBukkit rejects a size that is not a
	 * multiple of 9.
	 */
	public Inventory createInventory(InventoryHolder owner, final int size, final String title) {
		return new Inventory() {
			private final ItemStack[] items = new ItemStack[size];

			public String getTitle() {
				return title;
			}

			public int getSize() {
				return size;
			}

			public ItemStack getItem(int slot) {
				return items[slot];
			}

			public void setItem(int slot, ItemStack item) {
				items[slot] = item;
			}
		};
	}

	public Player getPlayer(UUID id) {
		for (CraftPlayer p : players) if (p.getUniqueId().equals(id)) return p;
		return null;
	}

	// PluginManager

	private static class Handler {
		final Object listener;
		final Method method;
		final EventHandler info;

		Handler(Object listener, Method method, EventHandler info) {
			this.listener = listener;
			this.method = method;
			this.info = info;
		}
	}

	/**
	 * Only methods declared on the listener's own class are scanned, and the plug-in argument is
	 * ignored; Bukkit also picks up inherited public handlers and throws
	 * IllegalPluginAccessException for a plug-in that is not enabled.
	 */
	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method m : listener.getClass().getDeclaredMethods()) {
			EventHandler info = m.getAnnotation(EventHandler.class);
			if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
			m.setAccessible(true);
			handlers.add(new Handler(listener, m, info));
		}
	}

	public boolean isPluginEnabled(String name) {
		for (JavaPlugin p : enabled) if (p.getDescription().getName().equalsIgnoreCase(name)) return true;
		return false;
	}

	/** Runs the matching handlers by priority; a handler with ignoreCancelled skips a cancelled event. */
	public void callEvent(Event event) {
		List<Handler> list = new ArrayList<>(handlers);
		list.sort(Comparator.comparing(h -> h.info.priority()));
		for (Handler h : list) {
			if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
			if (h.info.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
			try {
				h.method.invoke(h.listener, event);
			} catch (InvocationTargetException e) {
				e.getCause().printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Commands by lower-case name, and by "prefix:name". */
	static class SimpleCommandMap implements CommandMap {
		private final Map<String, Command> known = new ConcurrentHashMap<>();

		public boolean register(String fallbackPrefix, Command command) {
			String name = command.getName().toLowerCase();
			known.put(fallbackPrefix.toLowerCase() + ":" + name, command);
			boolean own = known.putIfAbsent(name, command) == null;
			command.register(this);
			return own;
		}

		public boolean dispatch(CommandSender sender, String commandLine) {
			String[] parts = commandLine.split(" ");
			Command command = known.get(parts[0].toLowerCase());
			if (command == null) return false;
			try {
				// A command that throws is printed and still counts as handled; Bukkit's
				// SimpleCommandMap wraps the error in a CommandException and throws it.
				command.execute(sender, parts[0].toLowerCase(), Arrays.copyOfRange(parts, 1, parts.length));
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return true;
		}
	}
}
