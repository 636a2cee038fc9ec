/**
 * Stand-in for the KD vendor server (mobileKD/*.aspx and kdimg/): an HTTP server on 127.0.0.1 that answers
 * from the data files in kdserver/ and from what clients sent before (users, notes, check codes, key lists).
 */
package com.torrorix.kd.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class KdServer {
	private static final String PREFIX = "/mobileKD/";

	private final HttpServer server;
	private final Random random = new SecureRandom();
	private final Map<String, String> brands = new LinkedHashMap<String, String>();	// id -> name
	private final Map<String, String[]> remotes = new LinkedHashMap<String, String[]>();	// keyId -> brandId, makeable, 13 record fields
	private final Map<String, String[]> users = new HashMap<String, String[]>();	// UserID/UserType -> password, server id
	private final Map<String, String> notes = new HashMap<String, String>();	// serverId/keyId/Field -> value
	private final Map<String, String> codes = new HashMap<String, String>();	// serverId -> check code not yet used
	private final Map<String, String> uploads = new HashMap<String, String>();	// serverId -> uploaded key ids
	private final List<String> version = lines("version.txt");
	private final String firmware = lines("firmware.txt").get(0);
	private int nextId;
	private static KdServer running;

	private KdServer() throws IOException {
		for (String l : lines("brands.txt")) {
			brands.put(l.substring(0, l.indexOf(',')), l.substring(l.indexOf(',') + 1));
		}
		for (String l : lines("remotes.txt")) {
			String[] r = l.split(",", -1);
			remotes.put(r[2], r);
		}
		for (String l : lines("users.txt")) {
			String[] u = l.split(",");
			users.put(u[0] + "/" + u[2], new String[] { u[1], u[3] });
			nextId = Math.max(nextId, Integer.parseInt(u[3]) + 1);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PREFIX, this::handle);
		server.start();
	}

	/** Starts the server and points the app at it (System property kd.server). */
	/** One server a class loader: the app reads kd.server once, when AppConstants loads. */
	public static synchronized KdServer start() {
		if (null != running) {
			return running;
		}
		try {
			running = new KdServer();
			System.setProperty("kd.server", running.baseUrl());
			return running;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
	}

	public static synchronized void stop() {
		if (null != running) {
			running.server.stop(0);
			running = null;
		}
	}

	/** Off: every page answers 404, as a server that is down would; on: the pages are served again. */
	public synchronized void serve(boolean on) {
		if (on) {
			server.createContext(PREFIX, this::handle);
		} else {
			server.removeContext(PREFIX);
		}
	}

	/** The key ids user serverUserId uploaded through editUseKeyLst.aspx ("101,201"), null if none. */
	public synchronized String keysUploadedBy(String serverUserId) {
		return uploads.get(serverUserId);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			p.putAll(params(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
		}
		String page = ex.getRequestURI().getPath().substring(PREFIX.length());
		byte[] body;
		if (page.startsWith("kdimg/")) {
			body = file(page);
		} else {
			String text = answer(page, p);
			body = null == text ? null : text.getBytes(UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		}
		if (null == body) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	private String answer(String page, Map<String, String> p) {
		String uid = p.get("UserID"), key = p.get("KeyID"), bad;
		String user = uid + "/" + p.get("UserType"), note = uid + "/" + key + "/";
		switch (page) {
		case "brandpage.aspx":
			return brands.entrySet().stream().map(e -> e.getKey() + "," + e.getValue()).collect(Collectors.joining("#")) + "#|";
		case "keypage.aspx":
			return remotes.values().stream().filter(r -> r[0].equals(p.get("brandid")))
					.map(r -> String.join(",", Arrays.copyOfRange(r, 2, 15))).collect(Collectors.joining("#")) + "#|";
		case "keyverpage.aspx":
			return version.get(0) + "#|" + version.get(1);
		case "FireVerPage.aspx":
			return firmware + "#|";
		case "Login.aspx":
			return (null == users.get(user) ? "1" : users.get(user)[0].equals(p.get("Password")) ? users.get(user)[1] : "2") + "#|";
		case "Regist.aspx":
			if (users.containsKey(user)) {
				return "1#|";
			}
			users.put(user, new String[] { p.get("Password"), String.valueOf(nextId++) });
			return "0#|";
		case "getPriValue.aspx":
			if (null != (bad = check(uid, key))) {
				return bad;
			}
			// title,author,subject,personalNote,userStatus,tag,feedback,content,customizePartNo,price
			return String.join(",", " ", " ", " ", text(notes.get(note + "PersonalNote"), true), "0", " ",
					text(notes.get(note + "Feedback"), false), text(notes.get(note + "NoteContent"), true),
					remotes.get(key)[9], text(notes.get(note + "Price"), false)) + "#|";
		case "editPriValue.aspx":
			if (null != (bad = check(uid, key))) {
				return bad;
			}
			notes.put(note + p.get("Field"), p.get("Value"));
			return "0#|";
		case "getchkcode.aspx":
			if (null != (bad = check(uid, key))) {
				return bad;
			}
			codes.put(uid, String.valueOf(100000 + random.nextInt(900000)));
			return codes.get(uid) + "#|";
		case "editUseKeyLst.aspx":
			if (null != (bad = check(uid, p.get("KeyIDLst").split(",")))) {
				return bad;
			}
			if (!p.get("chkCode").equals(codes.get(uid))) {
				return "3#|";
			}
			codes.remove(uid);	// 校验码只能用一次
			uploads.merge(uid, p.get("KeyIDLst"), (a, b) -> a + "," + b);
			return "0#|";
		default:
			return null;
		}
	}

	/** "1#|" unknown server user id, "2#|" unknown key, null when both are known. */
	private String check(String serverId, String... keys) {
		if (users.values().stream().noneMatch(u -> u[1].equals(serverId))) {
			return "1#|";
		}
		return Arrays.stream(keys).allMatch(remotes::containsKey) ? null : "2#|";
	}

	/** A text field of getPriValue: blank " ", "," sent as "*", and (full) spaces as "?". */
	private static String text(String s, boolean full) {
		if (null == s || s.isEmpty()) {
			return " ";
		}
		s = s.replace(",", "*");
		return full ? s.replace(" ", "?") : s;
	}

	/** kdimg/key/<keyId>.png: a solid square; kdimg/codeData/<keyId>.bin: the 4096-byte code data. */
	private byte[] file(String page) throws IOException {
		String name = page.substring(page.lastIndexOf('/') + 1);
		String[] r = remotes.get(name.substring(0, Math.max(0, name.indexOf('.'))));
		if (null == r) {
			return null;
		}
		int id = Integer.parseInt(r[2]);
		if (page.equals("kdimg/key/" + id + ".png")) {
			return png(id);
		}
		if (!page.equals("kdimg/codeData/" + id + ".bin")) {
			return null;
		}
		byte[] b = new byte[4096];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (id + i * 7);
		}
		Arrays.fill(b, 3904, 3910, (byte) 0);
		if ("1".equals(r[1])) {	// 手机可生成：标记 0x88 0x48 + 频率(小端 float)
			b[3904] = (byte) 0x88;
			b[3905] = 0x48;
			int f = Float.floatToIntBits(Float.parseFloat(r[6]));
			for (int i = 0; i < 4; i++) {
				b[3906 + i] = (byte) (f >> (8 * i));
			}
		}
		return b;
	}

	/** A 16x16 RGB PNG of one colour taken from the key id. */
	private static byte[] png(int id) throws IOException {
		int w = 16, row = 1 + w * 3;
		byte[] pixels = new byte[w * row];
		byte[] rgb = { (byte) (40 + id % 7 * 30), (byte) (90 + id % 5 * 30), (byte) 200 };
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = i % row == 0 ? 0 : rgb[(i % row - 1) % 3];
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(pixels);
		}
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(UTF_8));
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(type.getBytes(UTF_8));
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	private static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : null == s || s.isEmpty() ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
		return m;
	}

	/** The data file's lines, without blank lines and "#" comments. */
	private static List<String> lines(String name) {
		try (InputStream in = KdServer.class.getResourceAsStream("/kdserver/" + name)) {
			return new String(in.readAllBytes(), UTF_8).lines().filter(l -> !l.isBlank() && !l.startsWith("#")).collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
