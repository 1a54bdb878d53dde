package de.bellevik.cbotspigot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;

/**
 * Runs the README's start command (stubs/start.sh) in a folder and talks to its console.
 */
public class StandInServer implements AutoCloseable {

	private final File folder;
	private Process process;
	private Writer console;
	private final List<String> lines = new ArrayList<>();
	private int cursor;

	public StandInServer(File folder) {
		this.folder = folder;
	}

	/** Starts the server; env holds pairs of environment variable names and values. */
	public StandInServer start(String... env) throws IOException {
		ProcessBuilder builder = new ProcessBuilder("bash", "stubs/start.sh", folder.getPath()).redirectErrorStream(true);
		for (int i = 0; i < env.length; i += 2) builder.environment().put(env[i], env[i + 1]);
		Process process = builder.start();
		this.process = process;
		console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) {
					System.out.println(line);
					synchronized (lines) {
						lines.add(line);
						lines.notifyAll();
					}
				}
			} catch (IOException ignored) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		return this;
	}

	/** Types one console line. */
	public StandInServer send(String line) throws IOException {
		console.write(line + "\n");
		console.flush();
		return this;
	}

	/** Waits for the next line, after the last one awaited, that contains the text; gives it. */
	public String await(String text) throws InterruptedException {
		return await(Pattern.compile(Pattern.quote(text)), 60000);
	}

	public String await(Pattern pattern, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (lines) {
			while (true) {
				for (; cursor < lines.size(); cursor++) {
					if (pattern.matcher(lines.get(cursor)).find()) return lines.get(cursor++);
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) fail("No line matched " + pattern + " in time");
				lines.wait(left);
			}
		}
	}

	/** Asserts that no line printed so far, after the last one awaited, contains the text. */
	public void assertNone(String text) {
		synchronized (lines) {
			for (int i = cursor; i < lines.size(); i++) assertFalse(lines.get(i), lines.get(i).contains(text));
		}
	}

	/** Stops the server with the console's stop action. */
	public void stop() throws Exception {
		send("stop");
		await("[Server] Stopped");
		process.waitFor();
	}

	@Override
	public void close() throws InterruptedException {
		if (process != null) process.destroyForcibly().waitFor();
	}

	public File file(String path) {
		return new File(folder, path);
	}

	/** Reads a YAML file of the server folder. */
	public Map<String, Object> yaml(String path) throws IOException {
		return new Yaml().load(new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8));
	}

	/** Gives the value at a dotted path of a YAML file, or null. */
	@SuppressWarnings("unchecked")
	public Object get(String file, String path) throws IOException {
		Object value = yaml(file);
		for (String key : path.split("\\.")) value = value == null ? null : ((Map<String, Object>) value).get(key);
		return value;
	}

	/** Sets the value at a dotted path of a YAML file, making sections as needed. */
	@SuppressWarnings("unchecked")
	public void set(String file, String path, Object value) throws IOException {
		Map<String, Object> root = file(file).exists() ? yaml(file) : new java.util.LinkedHashMap<>();
		Map<String, Object> section = root;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) section = (Map<String, Object>) section.computeIfAbsent(keys[i], k -> new java.util.LinkedHashMap<>());
		section.put(keys[keys.length - 1], value);
		file(file).getParentFile().mkdirs();
		Files.write(file(file).toPath(), new Yaml().dumpAsMap(root).getBytes(StandardCharsets.UTF_8));
	}
}
