// Stand-in for a TeamSpeak 3 server's ServerQuery and file transfer (not the real server).
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/**
 * A plain ServerQuery server speaking the text protocol as teamspeak3-api 1.2.0 uses it: one
 * virtual server (id 1, port 9987), channels, clients, database clients, server group members,
 * client permissions, bans and uploaded files (icons). Settings: ts.port, ts.ftport, ts.user,
 * ts.password. Everything in the state is guarded by S; a connection's output by the connection.
 */
public class TeamSpeakServer {

	private static final Object S = new Object();
	/**
	 * There is exactly one virtual server, with id 1 on voice port 9987, whereas a real TeamSpeak
	 * instance can host several.
	 */
	private static final int SID = 1, VPORT = 9987;
	private static final Set<String> EVENTS = new HashSet<>(Arrays.asList("server", "channel", "textserver", "textchannel", "textprivate", "tokenused"));
	private static final String user = System.getProperty("ts.user", "serveradmin"), password = System.getProperty("ts.password", "YourQueryPassword");
	private static final int ftPort = Integer.getInteger("ts.ftport", 30033);
	private static boolean started;

	private static final Map<Integer, Chan> channels = new LinkedHashMap<>();
	private static final Map<Integer, Cl> clients = new LinkedHashMap<>();
	private static final Map<Integer, Db> dbs = new LinkedHashMap<>();
	private static final Map<Integer, Set<Integer>> groups = new HashMap<>();
	private static final Map<Integer, Map<String, Integer>> perms = new HashMap<>();
	private static final List<Ban> bans = new ArrayList<>();
	private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private static final Map<String, Upload> uploads = new HashMap<>();
	private static final List<Conn> conns = new CopyOnWriteArrayList<>();
	private static int nextClid = 1, nextCid = 1, nextDbid = 1, nextBan = 1, nextFt = 1;

	static class Chan { int id, pid, order; boolean def; final Map<String, String> p = new LinkedHashMap<>(); }
	static class Cl { int id, cid, type; String nick; Db db; Conn conn; }
	static class Db { int id, total; String uid, nick, desc = ""; long created, last; }
	static class Ban { String uid, reason; long until; }
	static class Upload { final String key, name; final long size; Upload(String k, String n, long s) { key = k; name = n; size = s; } }
	static class Err extends RuntimeException { final int id; Err(int id, String m) { super(m); this.id = id; } }

	/** A notification: sent to query connections registered for one of cats (space separated). */
	static class Ev {
		final String cats, name; final Map<String, String> p; Set<Conn> only; boolean target;
		Ev(String cats, String name, Map<String, String> p) { this.cats = cats; this.name = name; this.p = p; }
	}

	static class Conn {
		final Socket s; OutputStream out; boolean login, used; String user; volatile Cl me;
		final Set<String> events = Collections.synchronizedSet(new HashSet<>());
		Conn(Socket s) { this.s = s; }
		synchronized void send(String text) {
			try { out.write(text.getBytes(StandardCharsets.UTF_8)); out.flush(); } catch (IOException ignored) { }
		}
	}

	static {
		Chan c = newChan("Default Channel", 0);
		c.def = true;
		dbFor(user, user);
	}

	/** Starts listening; settings come from system properties. Must not block. */
	public static void start() {
		synchronized (S) {
			if (started) return;
			started = true;
		}
		int port = Integer.getInteger("ts.port", 10011);
		if (!listen(port, true)) return;
		listen(ftPort, false);
		out("ServerQuery stand-in listening on 127.0.0.1:" + port);
	}

	/** Accepts query (or file transfer) connections on daemon threads. */
	private static boolean listen(int port, boolean query) {
		final ServerSocket ss;
		try {
			ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			out("cannot listen" + (query ? "" : " for file transfers") + " on 127.0.0.1:" + port + ": " + e.getMessage());
			return false;
		}
		daemon("TS accept " + port, () -> {
			while (true) {
				try {
					Socket s = ss.accept();
					daemon("TS " + s.getPort(), () -> { if (query) serve(new Conn(s)); else transfer(s); });
				} catch (IOException e) { return; }
			}
		});
		return true;
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	static void out(String s) {
		System.out.println("[TS] " + s.replace("\r", "").replace("\n", "\\n"));
	}

	// ---- query connections ----

	static void serve(Conn c) {
		try {
			c.out = c.s.getOutputStream();
			c.s.setTcpNoDelay(true);
			conns.add(c);
			c.send("TS3\n\rWelcome to the TeamSpeak 3 ServerQuery interface, type \"help\" for a list of commands and \"help <command>\" for information on a specific command.\n\r");
			BufferedReader r = new BufferedReader(new InputStreamReader(c.s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) continue;
				int sp = line.indexOf(' ');
				String name = (sp < 0 ? line : line.substring(0, sp)).toLowerCase();
				String rest = sp < 0 ? "" : line.substring(sp + 1).trim();
				List<Ev> evs = new ArrayList<>();
				String ans;
				synchronized (S) {
					try {
						String d = exec(c, name, rest, evs);
						ans = (d.isEmpty() ? "" : d + "\n\r") + "error id=0 msg=ok\n\r";
					} catch (Err e) {
						ans = "error id=" + e.id + " msg=" + enc(e.getMessage()) + "\n\r";
					} catch (RuntimeException e) { // bad numbers, missing values
						ans = "error id=1538 msg=" + enc("invalid parameter") + "\n\r";
					}
				}
				c.send(ans);
				fire(evs);
				if (name.equals("quit")) break;
			}
		} catch (IOException ignored) {
		} finally {
			conns.remove(c);
			synchronized (S) { if (c.me != null) clients.remove(c.me.id); }
			try { c.s.close(); } catch (IOException ignored) { }
		}
	}

	/** Runs one command under S. Returns the answer's data (may be empty); throws Err. */
	static String exec(Conn c, String cmd, String rest, List<Ev> evs) {
		P p = new P(rest);
		if (cmd.equals("quit") || cmd.equals("whoami") && !c.used) {
			return cmd.equals("quit") ? "" : fmt(m("virtualserver_status", "unknown", "virtualserver_id", 0, "client_id", 0,
					"client_channel_id", 0, "client_login_name", c.login ? c.user : ""));
		}
		if (cmd.equals("login")) {
			String[] t = rest.split(" +");
			String u, pw;
			if (rest.startsWith("client_login_name=")) { u = p.s("client_login_name"); pw = p.s("client_login_password"); }
			else if (t.length >= 2) { u = dec(t[0]); pw = dec(t[1]); }
			else throw new Err(1538, "invalid parameter");
			if (!u.equals(user) || !pw.equals(password)) {
				out("query login as " + u + " failed");
				throw new Err(520, "invalid loginname or password");
			}
			c.login = true;
			c.user = u;
			return "";
		}
		if (!c.login) throw new Err(518, "not logged in");
		if (cmd.equals("use")) {
			boolean ok = p.has("sid") ? p.i("sid") == SID : p.has("port") ? p.i("port") == VPORT : false;
			if (!ok) throw new Err(1024, "invalid serverID");
			c.used = true;
			if (c.me == null) c.me = newCl(c.user + " from 127.0.0.1:" + c.s.getPort(), dbFor(c.user, c.user), 1, c);
			if (p.has("client_nickname")) rename(c.me, p.s("client_nickname"));
			return "";
		}
		if (!c.used) throw new Err(1024, "invalid serverID");
		Cl me = c.me;
		if (cmd.equals("whoami")) {
			return fmt(m("virtualserver_status", "online", "virtualserver_id", SID, "virtualserver_unique_identifier", "StandInServer1Uid=",
					"virtualserver_port", VPORT, "client_id", me.id, "client_channel_id", me.cid, "client_nickname", me.nick,
					"client_database_id", me.db.id, "client_login_name", c.user, "client_unique_identifier", me.db.uid, "client_origin_server_id", SID));
		} else if (cmd.equals("servernotifyregister")) {
			// Only the event name is read; the id that a real server takes with event=channel is
			// ignored, so channel events here cover every channel.
			String ev = p.s("event").toLowerCase();
			if (!EVENTS.contains(ev)) throw new Err(1538, "invalid parameter");
			c.events.add(ev);
		} else if (cmd.equals("servernotifyunregister")) {
			c.events.clear();
		} else if (cmd.equals("clientupdate")) {
			edit(me, p.g.get(0));
		} else if (cmd.equals("clientedit")) {
			Map<String, String> props = new LinkedHashMap<>(p.g.get(0));
			Cl t = cl(Integer.parseInt(props.remove("clid")));
			edit(t, props);
		} else if (cmd.equals("clientmove")) {
			int cid = chan(p.i("cid")).id;
			List<Cl> ts = new ArrayList<>();
			for (String id : p.all("clid")) if (ts.add(cl(Integer.parseInt(id))) && ts.get(ts.size() - 1).cid == cid) throw new Err(770, "already member of channel");
			for (Cl t : ts) {
				t.cid = cid;
				out("moved " + t.nick + " to channel " + cid);
				ev(evs, "channel", "clientmoved", m("ctid", cid, "reasonid", t == me ? 0 : 1, "clid", t.id), me);
			}
		} else if (cmd.equals("clientlist")) {
			List<Map<String, String>> l = new ArrayList<>();
			for (Cl t : clients.values()) {
				Map<String, String> x = m("clid", t.id);
				x.putAll(cprops(t));
				l.add(x);
			}
			return fmt(l);
		} else if (cmd.equals("clientinfo")) {
			Cl t = cl(p.i("clid"));
			Map<String, String> x = cprops(t);
			x.put("client_login_name", t.conn != null ? t.conn.user : "");
			return fmt(x);
		} else if (cmd.equals("clientgetids")) {
			String uid = p.s("cluid");
			List<Map<String, String>> l = new ArrayList<>();
			for (Cl t : clients.values()) if (t.db.uid.equals(uid)) l.add(m("cluid", uid, "clid", t.id, "name", t.nick));
			if (l.isEmpty()) throw new Err(1281, "database empty result set");
			return fmt(l);
		} else if (cmd.equals("clientdbfind")) {
			String pat = p.s("pattern");
			List<Map<String, String>> l = new ArrayList<>();
			for (Db d : dbs.values()) {
				// The pattern is not matched as SQL LIKE, as on a real server: every % is dropped
				// and the rest is searched as a case-insensitive substring, so "%ab%c" finds
				// nicknames containing "abc".
				if (p.opts.contains("uid") ? d.uid.equals(pat) : d.nick.toLowerCase().contains(pat.replace("%", "").toLowerCase())) l.add(m("cldbid", d.id));
			}
			if (l.isEmpty()) throw new Err(1281, "database empty result set");
			return fmt(l);
		} else if (cmd.equals("clientdbinfo")) {
			Db d = db(p.i("cldbid"));
			return fmt(m("client_unique_identifier", d.uid, "client_nickname", d.nick, "client_database_id", d.id, "client_created", d.created / 1000,
					"client_lastconnected", d.last / 1000, "client_totalconnections", d.total, "client_description", d.desc,
					"client_icon_id", icon(d), "client_lastip", "127.0.0.1"));
		} else if (cmd.equals("channellist")) {
			List<Map<String, String>> l = new ArrayList<>();
			for (Chan ch : channels.values()) {
				Map<String, String> x = m("cid", ch.id);
				x.putAll(chprops(ch));
				x.remove("channel_description");
				int n = 0;
				for (Cl t : clients.values()) if (t.cid == ch.id) n++;
				x.putAll(m("total_clients", n, "total_clients_family", n));
				l.add(x);
			}
			return fmt(l);
		} else if (cmd.equals("channelinfo")) {
			return fmt(chprops(chan(p.i("cid"))));
		} else if (cmd.equals("channeledit")) {
			Map<String, String> props = new LinkedHashMap<>(p.g.get(0));
			Chan ch = chan(Integer.parseInt(props.remove("cid")));
			if (props.containsKey("channel_name")) checkChannelName(props.get("channel_name"), ch);
			for (Map.Entry<String, String> e : props.entrySet()) {
				ch.p.put(e.getKey(), e.getValue());
				out("channel " + ch.id + " " + e.getKey().replaceFirst("^channel_", "") + ": " + e.getValue());
			}
		} else if (cmd.equals("sendtextmessage")) {
			// Only targetmode 1, a private message, is accepted; a real server also takes 2 for a
			// channel and 3 for the whole server.
			if (p.i("targetmode") != 1) throw new Err(1538, "invalid parameter");
			String msg = p.s("msg");
			Cl t = cl(p.i("target"));
			out("text message to " + t.nick + ": " + msg);
			ev(evs, "textprivate", "textmessage", m("targetmode", 1, "msg", msg, "target", t.id), me).only = new HashSet<>(Arrays.asList(c, t.conn));
		} else if (cmd.equals("clientkick")) {
			// Only reasonid 5, a server kick, is accepted; a real server also takes 4 to kick from
			// a channel.
			if (p.i("reasonid") != 5) throw new Err(1538, "invalid parameter");
			String msg = p.o("reasonmsg", "");
			List<Cl> ts = new ArrayList<>();
			for (String id : p.all("clid")) ts.add(cl(Integer.parseInt(id)));
			for (Cl t : ts) {
				out("kicked " + t.nick + reasonText(msg));
				remove(evs, t, 5, msg, me, null);
			}
		} else if (cmd.equals("banclient")) {
			Cl t = cl(p.i("clid"));
			long time = p.has("time") ? Long.parseLong(p.s("time")) : 0;
			Ban b = new Ban();
			b.uid = t.db.uid;
			b.reason = p.o("banreason", "");
			b.until = time > 0 ? System.currentTimeMillis() + time * 1000 : 0;
			bans.add(b);
			out("banned " + t.nick + (time > 0 ? " for " + time + " s" : " permanently") + reasonText(b.reason));
			remove(evs, t, 6, b.reason, me, "" + time);
			return fmt(m("banid", nextBan++));
		} else if (cmd.equals("servergroupaddclient") || cmd.equals("servergroupdelclient")) {
			int sgid = p.i("sgid");
			// Any positive sgid counts as a group; a real server answers 2560 for a group that
			// does not exist.
			if (sgid <= 0) throw new Err(2560, "invalid group ID");
			Db d = db(p.i("cldbid"));
			Set<Integer> s = groups.computeIfAbsent(d.id, k -> new TreeSet<>());
			if (cmd.equals("servergroupaddclient")) {
				if (!s.add(sgid)) throw new Err(2561, "duplicate entry");
				out(d.nick + " added to server group " + sgid);
			} else {
				if (!s.remove(sgid)) throw new Err(2563, "empty result set");
				out(d.nick + " removed from server group " + sgid);
			}
		} else if (cmd.equals("clientaddperm")) {
			Db d = db(p.i("cldbid"));
			String perm = p.s("permsid");
			int v = p.i("permvalue");
			// Any permsid is stored as given, while a real server rejects a permission name it
			// does not know.
			perms.computeIfAbsent(d.id, k -> new LinkedHashMap<>()).put(perm, v);
			out("permission " + perm + "=" + v + " added to " + d.nick);
		} else if (cmd.equals("clientdelperm")) {
			Db d = db(p.i("cldbid"));
			String perm = p.s("permsid");
			Map<String, Integer> ps = perms.get(d.id);
			if (ps != null && ps.remove(perm) != null) out("permission " + perm + " deleted from " + d.nick);
		} else if (cmd.equals("ftinitupload")) {
			int cid = p.i("cid");
			if (cid != 0) chan(cid);
			String name = p.s("name"), key = cid + name;
			if (files.containsKey(key) && !"1".equals(p.o("overwrite", "0"))) {
				return fmt(m("clientftfid", p.s("clientftfid"), "status", 2050, "msg", "file already exists"));
			}
			String ftkey = UUID.randomUUID().toString().replace("-", "");
			uploads.put(ftkey, new Upload(key, name, Long.parseLong(p.s("size"))));
			return fmt(m("clientftfid", p.s("clientftfid"), "serverftfid", nextFt++, "ftkey", ftkey, "port", ftPort,
					"seekpos", 0, "proto", 0, "ip", "0.0.0.0"));
		} else {
			// Every command not handled above answers 256, including real ServerQuery commands
			// such as serverinfo.
			throw new Err(256, "command not found");
		}
		return "";
	}

	private static String reasonText(String msg) {
		return msg.isEmpty() ? "" : " (reason: " + msg + ")";
	}

	/** clientupdate / clientedit properties. */
	private static void edit(Cl t, Map<String, String> props) {
		String who = t.type == 1 ? "bot" : t.nick;
		for (Map.Entry<String, String> e : props.entrySet()) {
			if (e.getKey().equals("client_nickname")) {
				rename(t, e.getValue());
				out(who + " nickname: " + t.nick);
			} else if (e.getKey().equals("client_description")) {
				t.db.desc = e.getValue();
				out(who + " description: " + e.getValue());
			}
		}
	}

	private static void rename(Cl t, String nick) {
		if (nick.isEmpty()) throw new Err(1538, "invalid parameter");
		for (Cl o : clients.values()) if (o != t && o.nick.equalsIgnoreCase(nick)) throw new Err(513, "nickname is already in use");
		t.nick = nick;
	}

	/** Removes a client (kick 5, ban 6, leave 8) with a notifyclientleftview. */
	private static void remove(List<Ev> evs, Cl t, int reason, String msg, Cl inv, String bantime) {
		clients.remove(t.id);
		if (t.conn != null) { t.conn.me = null; try { t.conn.s.close(); } catch (IOException ignored) { } }
		Map<String, String> e = m("cfid", t.cid, "ctid", 0, "reasonid", reason, "reasonmsg", msg, "clid", t.id);
		if (bantime != null) e.put("bantime", bantime);
		ev(evs, "server channel", "clientleftview", e, inv);
	}

	private static Map<String, String> invoker(Cl t) {
		return m("invokerid", t.id, "invokername", t.nick, "invokeruid", t.db.uid);
	}

	/** Adds an event with the invoker's properties. */
	private static Ev ev(List<Ev> evs, String cats, String name, Map<String, String> p, Cl inv) {
		p.putAll(invoker(inv));
		Ev e = new Ev(cats, name, p);
		evs.add(e);
		return e;
	}

	private static Map<String, String> cprops(Cl t) {
		boolean q = t.type == 1;
		Set<Integer> g = groups.get(t.db.id);
		StringBuilder sg = new StringBuilder();
		if (g != null) for (int id : g) sg.append(sg.length() > 0 ? "," : "").append(id);
		// Away, mute, talker, version, platform and IP fields are fixed values here, not read from
		// a connected client as on a real server.
		return m("cid", t.cid, "client_database_id", t.db.id, "client_nickname", t.nick, "client_type", t.type,
				"client_unique_identifier", t.db.uid, "client_away", 0, "client_input_muted", 0, "client_output_muted", 0,
				"client_is_talker", 0, "client_created", t.db.created / 1000, "client_lastconnected", t.db.last / 1000,
				"client_totalconnections", t.db.total, "client_servergroups", sg.length() > 0 ? sg : q ? "2" : "8", "client_channel_group_id", 8,
				"client_version", q ? "ServerQuery" : "3.5.6", "client_platform", q ? "ServerQuery" : "Linux", "client_icon_id", icon(t.db),
				"client_description", t.db.desc, "connection_client_ip", "127.0.0.1");
	}

	private static Map<String, String> chprops(Chan ch) {
		Map<String, String> x = m("pid", ch.pid, "channel_order", ch.order);
		x.putAll(ch.p);
		// Codec, quality, client limits and the permanent flag are the same fixed values for every
		// channel, unlike a real server's settings per channel.
		x.putAll(m("channel_flag_default", ch.def ? 1 : 0, "channel_flag_permanent", 1, "channel_codec", 4, "channel_codec_quality", 6,
				"channel_maxclients", -1, "channel_maxfamilyclients", -1));
		return x;
	}

	/** i_icon_id as TeamSpeak shows it: the unsigned value of the signed permission value. */
	private static long icon(Db d) {
		Map<String, Integer> ps = perms.get(d.id);
		Integer v = ps == null ? null : ps.get("i_icon_id");
		return v == null ? 0 : v & 0xffffffffL;
	}

	private static <T> T get(Map<Integer, T> map, int id, int err, String msg) {
		T t = map.get(id);
		if (t == null) throw new Err(err, msg);
		return t;
	}

	private static Cl cl(int id) { return get(clients, id, 512, "invalid clientID"); }
	private static Db db(int id) { return get(dbs, id, 512, "invalid clientID"); }
	private static Chan chan(int id) { return get(channels, id, 768, "invalid channelID"); }

	private static int defaultCid() {
		for (Chan ch : channels.values()) if (ch.def) return ch.id;
		return 0;
	}

	private static void checkChannelName(String name, Chan self) {
		if (name.isEmpty()) throw new Err(1538, "invalid parameter");
		for (Chan ch : channels.values()) if (ch != self && ch.p.get("channel_name").equals(name)) throw new Err(771, "channel name is already in use");
	}

	private static Chan newChan(String name, int pid) {
		Chan ch = new Chan();
		ch.id = nextCid++;
		ch.pid = pid;
		for (Chan o : channels.values()) if (o.pid == pid) ch.order = o.id;
		ch.p.put("channel_name", name);
		ch.p.put("channel_topic", "");
		ch.p.put("channel_description", "");
		channels.put(ch.id, ch);
		return ch;
	}

	private static Cl newCl(String nick, Db db, int type, Conn c) {
		Cl t = new Cl();
		t.id = nextClid++;
		t.cid = defaultCid();
		t.nick = nick;
		t.db = db;
		t.type = type;
		t.conn = c;
		clients.put(t.id, t);
		return t;
	}

	private static Db dbFor(String uid, String nick) {
		for (Db d : dbs.values()) if (d.uid.equals(uid)) return d;
		Db d = new Db();
		d.id = nextDbid++;
		d.uid = uid;
		d.nick = nick;
		d.created = d.last = System.currentTimeMillis();
		dbs.put(d.id, d);
		return d;
	}

	/** Sends events to the query connections registered for them; each line under the connection's lock. */
	static void fire(List<Ev> evs) {
		for (Ev ev : evs) {
			for (Conn c : conns) {
				Cl me = c.me;
				if (me == null || ev.only != null && !ev.only.contains(c)) continue;
				boolean reg = false;
				for (String cat : ev.cats.split(" ")) reg |= c.events.contains(cat);
				if (!reg) continue;
				Map<String, String> p = ev.p;
				if (ev.target) { p = new LinkedHashMap<>(p); p.put("target", "" + me.id); }
				c.send("notify" + ev.name + " " + fmt(p) + "\n\r");
			}
		}
	}

	// ---- file transfer ----

	static void transfer(Socket so) {
		try {
			so.setSoTimeout(15000);
			InputStream in = so.getInputStream();
			byte[] k = new byte[32];
			int n = 0, r;
			while (n < k.length && (r = in.read(k, n, k.length - n)) > 0) n += r;
			Upload u;
			// Only uploads are served; this stub issues no download keys, so a transfer is always
			// read as incoming data.
			synchronized (S) { u = uploads.remove(new String(k, 0, n, StandardCharsets.US_ASCII)); }
			if (u == null) { out("file transfer with an unknown key refused"); return; }
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[16384];
			while (b.size() < u.size && (r = in.read(buf, 0, (int) Math.min(buf.length, u.size - b.size()))) > 0) b.write(buf, 0, r);
			if (b.size() < u.size) { out("upload of " + u.name + " incomplete (" + b.size() + " of " + u.size + " bytes)"); return; }
			byte[] data = b.toByteArray();
			synchronized (S) { files.put(u.key, data); }
			CRC32 crc = new CRC32();
			crc.update(data);
			out((u.name.startsWith("/icon_") ? "icon " + crc.getValue() : "file " + u.name) + " uploaded (" + data.length + " bytes)");
		} catch (IOException e) {
			out("file transfer failed: " + e.getMessage());
		} finally {
			try { so.close(); } catch (IOException ignored) { }
		}
	}

	// ---- console ----

	/** One console line that started with "ts ", without that word. */
	public static void console(String line) {
		String[] a = line.trim().split(" +", 3);
		String cmd = a[0], nick = a.length > 1 ? a[1] : "", rest = a.length > 2 ? a[2].trim() : "";
		List<Ev> evs = new ArrayList<>();
		synchronized (S) {
			try {
				consoleCmd(cmd, nick, rest, evs);
			} catch (Err e) {
				out(e.getMessage());
			} catch (NumberFormatException e) {
				out("not a number: " + e.getMessage());
			}
		}
		fire(evs);
	}

	private static void consoleCmd(String cmd, String nick, String rest, List<Ev> evs) {
		boolean known = cmd.matches("join|leave|say|serveredit|channelcreate|channeldelete|channelmove|usekey");
		if (!known || nick.isEmpty() || !cmd.matches("leave|serveredit") && rest.isEmpty()) {
			throw new Err(0, "usage: ts join <nick> <uid> | leave <nick> | say <nick> <text> | serveredit <nick> | channelcreate <nick> <name>"
					+ " | channeldelete <nick> <cid> | channelmove <nick> <cid> <parent cid> | usekey <nick> <token>");
		}
		if (cmd.equals("join")) {
			for (Cl o : clients.values()) if (o.nick.equalsIgnoreCase(nick)) throw new Err(0, "nickname " + nick + " is already in use");
			String uid = rest.split(" ")[0];
			for (Ban b : bans) {
				if (b.uid.equals(uid) && (b.until == 0 || b.until > System.currentTimeMillis())) throw new Err(0, nick + " is banned" + reasonText(b.reason));
			}
			Cl t = newCl(nick, dbFor(uid, nick), 0, null);
			t.db.nick = nick;
			t.db.last = System.currentTimeMillis();
			t.db.total++;
			out(nick + " joined (clid " + t.id + ", dbid " + t.db.id + ")");
			Map<String, String> e = m("cfid", 0, "ctid", t.cid, "reasonid", 0, "clid", t.id);
			e.putAll(cprops(t));
			e.remove("cid");
			evs.add(new Ev("server channel", "cliententerview", e));
			return;
		}
		Cl t = null;
		for (Cl o : clients.values()) if (o.nick.equals(nick)) t = o;
		if (t == null) throw new Err(0, "no client named " + nick);
		if (cmd.equals("leave")) {
			out(nick + " left");
			remove(evs, t, 8, "leaving", t, null);
		} else if (cmd.equals("say")) {
			ev(evs, "textprivate", "textmessage", m("targetmode", 1, "msg", rest, "target", 0), t).target = true;
		} else if (cmd.equals("serveredit")) {
			ev(evs, "server", "serveredited", m("reasonid", 10), t);
		} else if (cmd.equals("channelcreate")) {
			checkChannelName(rest, null);
			Chan ch = newChan(rest, 0);
			out("channel " + ch.id + " created: " + rest);
			Map<String, String> e = m("cid", ch.id, "cpid", 0);
			e.putAll(chprops(ch));
			e.remove("pid");
			ev(evs, "channel", "channelcreated", e, t);
		} else if (cmd.equals("channeldelete")) {
			Chan ch = consoleChan(rest.split(" ")[0]);
			if (ch.def) throw new Err(0, "the default channel can't be deleted");
			deleteChan(ch, t, evs);
		} else if (cmd.equals("channelmove")) {
			String[] x = rest.split(" +");
			if (x.length < 2) throw new Err(0, "usage: ts channelmove <nick> <cid> <parent cid>");
			Chan ch = consoleChan(x[0]);
			int pid = Integer.parseInt(x[1]);
			for (int p = pid; p != 0; p = consoleChan("" + p).pid) if (p == ch.id) throw new Err(0, "channel " + ch.id + " can't be moved under itself");
			ch.pid = pid;
			ch.order = 0;
			out("channel " + ch.id + " moved under " + pid);
			ev(evs, "channel", "channelmoved", m("cid", ch.id, "cpid", pid, "order", 0, "reasonid", 1), t);
		} else if (cmd.equals("usekey")) {
			ev(evs, "tokenused", "tokenused", m("clid", t.id, "cldbid", t.db.id, "cluid", t.db.uid, "token", rest, "tokencustomset", "", "token1", 0, "token2", 0), t);
		}
	}

	private static Chan consoleChan(String id) { return get(channels, Integer.parseInt(id), 0, "no channel " + id); }

	private static void deleteChan(Chan ch, Cl inv, List<Ev> evs) {
		for (Chan sub : new ArrayList<>(channels.values())) if (sub.pid == ch.id) deleteChan(sub, inv, evs);
		channels.remove(ch.id);
		for (Cl o : clients.values()) if (o.cid == ch.id) o.cid = defaultCid();
		out("channel " + ch.id + " deleted");
		ev(evs, "channel", "channeldeleted", m("cid", ch.id), inv);
	}

	// ---- protocol text ----

	/** Parsed parameters: groups separated by '|', key=value pairs, -options and bare values. */
	static class P {
		final List<Map<String, String>> g = new ArrayList<>();
		final Set<String> opts = new HashSet<>();
		P(String rest) {
			for (String grp : rest.split("\\|", -1)) {
				Map<String, String> m = new LinkedHashMap<>();
				g.add(m);
				for (String t : grp.split(" ")) {
					int e = t.indexOf('=');
					if (t.isEmpty()) continue;
					if (e >= 0) m.put(dec(t.substring(0, e)), dec(t.substring(e + 1)));
					else if (t.startsWith("-")) opts.add(dec(t.substring(1)));
					else m.put(dec(t), "");
				}
			}
		}
		boolean has(String k) { return g.get(0).containsKey(k); }
		String o(String k, String def) { String v = g.get(0).get(k); return v == null ? def : v; }
		String s(String k) { String v = g.get(0).get(k); if (v == null) throw new Err(1538, "invalid parameter"); return v; }
		int i(String k) { return Integer.parseInt(s(k)); }
		List<String> all(String k) {
			List<String> l = new ArrayList<>();
			for (Map<String, String> m : g) if (m.containsKey(k)) l.add(m.get(k));
			if (l.isEmpty()) throw new Err(1538, "invalid parameter");
			return l;
		}
	}

	static Map<String, String> m(Object... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], String.valueOf(kv[i + 1]));
		return m;
	}

	static String fmt(Map<String, String> m) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : m.entrySet()) b.append(b.length() > 0 ? " " : "").append(e.getKey()).append('=').append(enc(e.getValue()));
		return b.toString();
	}

	static String fmt(List<Map<String, String>> l) {
		StringBuilder b = new StringBuilder();
		for (Map<String, String> m : l) b.append(b.length() > 0 ? "|" : "").append(fmt(m));
		return b.toString();
	}

	private static final String RAW = "\\/ |\b\f\n\r\t\007\013", ESC = "\\/spbfnrtav";

	static String enc(String s) {
		StringBuilder b = new StringBuilder();
		for (char ch : s.toCharArray()) {
			int i = RAW.indexOf(ch);
			if (i < 0) b.append(ch); else b.append('\\').append(ESC.charAt(i));
		}
		return b.toString();
	}

	static String dec(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			int j = ch == '\\' && i + 1 < s.length() ? ESC.indexOf(s.charAt(i + 1)) : -1;
			if (j < 0) b.append(ch); else { b.append(RAW.charAt(j)); i++; }
		}
		return b.toString();
	}
}
