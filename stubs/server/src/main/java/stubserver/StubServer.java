/*
 * Stand-in: a small working replacement of the app-store server's REST service, with only
 * what the two ImpRestServices clients call. State is kept in memory. HTTP, or HTTPS when a
 * PKCS12 keystore is given. Served by NanoHTTPD, since the JDK's HttpServer refuses request paths
 * that start with "//", which the command line sends.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import fi.iki.elonen.NanoHTTPD;

import net.dongliu.apk.parser.ByteArrayApkFile;
import net.dongliu.apk.parser.bean.ApkMeta;

@SuppressWarnings("unchecked")
public class StubServer extends NanoHTTPD {

	/** An answer: HTTP status and JSON (or plain text) body. */
	private static class Reply extends Exception {
		final int status;

		Reply(int status, String body) {
			super(body);
			this.status = status;
		}
	}

	private final String context;
	private final String credentials;
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final Map<List<String>, JSONObject> apps = new LinkedHashMap<List<String>, JSONObject>();
	private final JSONObject settings = new JSONObject();
	private int nextCid = 1;

	public static void main(String[] args) throws Exception {
		int port = 8080;
		String context = "/applicationcenter", user = "appcenteradmin", password = "admin";
		File keystore = null;
		String storepass = "";
		for (int i = 0; i + 1 < args.length; i += 2) {
			String value = args[i + 1];
			switch (args[i]) {
			case "-port": port = Integer.parseInt(value); break;
			case "-context": context = value; break;
			case "-user": user = value; break;
			case "-password": password = value; break;
			case "-keystore": keystore = new File(value); break;
			case "-storepass": storepass = value; break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		StubServer server = start(port, context, user, password, keystore, storepass);
		System.out.println("Serving " + (keystore == null ? "http" : "https") + "://localhost:"
				+ server.getPort() + context + " for user " + user);
	}

	public static StubServer start(int port, String context, String user, String password, File keystore,
			String storepass) throws Exception {
		StubServer server = new StubServer(port, context, user + ":" + password);
		if (keystore != null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, storepass.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, storepass.toCharArray());
			server.makeSecure(makeSSLSocketFactory(ks, kmf), null);
		}
		server.start(SOCKET_READ_TIMEOUT, false);
		return server;
	}

	private StubServer(int port, String context, String credentials) {
		super(port);
		this.context = ("/" + context + "/").replaceAll("/{2,}", "/");
		this.credentials = credentials;
	}

	public int getPort() {
		return getListeningPort();
	}

	/** The app stored under os + pkg + version, or null. */
	public synchronized JSONObject app(String os, String pkg, String version) {
		return apps.get(Arrays.asList(os, pkg, version));
	}

	public synchronized JSONObject settings() {
		return settings;
	}

	/** Checks the credentials, then answers the request; the URI comes URL-decoded. */
	public synchronized Response serve(IHTTPSession session) {
		String method = session.getMethod().name();
		String path = session.getUri().replaceAll("/{2,}", "/");
		Map<String, String> headers = session.getHeaders();
		int status = 200;
		String answer;
		try {
			String length = headers.get("content-length");
			byte[] body = session.getInputStream().readNBytes(length == null ? 0 : Integer.parseInt(length));
			String auth = headers.get("authorization");
			if (auth == null || !auth.equals("Basic "
					+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))))
				throw new Reply(401, "wrong user or password");
			if (!path.startsWith(context + "service/"))
				throw new Reply(404, "no such service");
			List<String> seg = Arrays.asList(path.substring(context.length() + "service/".length()).split("/"));
			answer = route(method, seg, session.getQueryParameterString(), body, headers.get("content-type"));
		} catch (Reply r) {
			status = r.status;
			answer = r.getMessage();
		} catch (Exception e) {
			status = 400;
			answer = String.valueOf(e);
		}
		System.out.println(method + " " + path + " " + status);
		return newFixedLengthResponse(Response.Status.lookup(status), "application/json", answer);
	}

	private String route(String method, List<String> seg, String query, byte[] body, String contentType)
			throws Exception {
		String where = String.join("/", seg.subList(0, Math.min(2, seg.size())));
		int n = seg.size();
		if (method.equals("POST") && n == 4 && where.equals("desktop/upload") && seg.get(2).equals("filetype"))
			return upload(seg.get(3), body, contentType).toString();
		if (where.equals("desktop/application")) {
			if (method.equals("POST") && n == 2)
				return store(parseObject(body), true);
			if (method.equals("PUT") && n == 3)
				return store(parseObject(body), false);
			if (method.equals("DELETE") && (n == 5 || (n == 4 && "version=all".equals(query))))
				return delete(seg.get(2), seg.get(3), n == 5 ? seg.get(4) : null);
		}
		if (method.equals("GET") && seg.get(0).equals("directory")) {
			if (n == 4) {
				JSONObject app = app(seg.get(1), seg.get(2), seg.get(3));
				if (app == null)
					throw new Reply(404, "no such app");
				return app.toString();
			}
			if (n == 2) {
				JSONArray found = new JSONArray();
				for (JSONObject app : apps.values())
					if (seg.get(1).equals(app.get("pkg")))
						found.add(app);
				if (found.isEmpty())
					throw new Reply(404, "no such package");
				return found.toString();
			}
		}
		if (n == 1 && seg.get(0).equals("userAndConfigInfo") && (method.equals("GET") || method.equals("PUT"))) {
			if (method.equals("PUT"))
				settings.putAll(parseObject(body));
			JSONObject info = new JSONObject();
			info.put("user", credentials.substring(0, credentials.indexOf(':')));
			info.put("settings", settings);
			return info.toString();
		}
		throw new Reply(404, "no such service");
	}

	/** Keeps the uploaded file's bytes under a new cid and reads the app's identity from them. */
	private JSONArray upload(String ext, byte[] body, String contentType) throws Exception {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = contentType == null ? "" : contentType.replaceFirst(".*boundary=", "");
		int start = text.indexOf("\r\n\r\n");
		int end = text.lastIndexOf("\r\n--" + boundary);
		if (boundary.isEmpty() || start < 0 || end < start + 4)
			throw new Reply(400, "not a multipart upload");
		byte[] data = Arrays.copyOfRange(body, start + 4, end);

		JSONObject info = new JSONObject();
		if (ext.equals("apk")) {
			try (ByteArrayApkFile apk = new ByteArrayApkFile(data)) {
				ApkMeta meta = apk.getApkMeta();
				info.put("pkg", meta.getPackageName());
				info.put("version", String.valueOf(meta.getVersionCode()));
				info.put("versionName", meta.getVersionName());
				info.put("label", meta.getLabel());
			}
		} else if (ext.equals("ipa")) {
			NSDictionary plist = infoPlist(data);
			info.put("pkg", string(plist, "CFBundleIdentifier"));
			info.put("version", string(plist, "CFBundleVersion"));
			info.put("versionName", string(plist, "CFBundleShortVersionString"));
			String label = string(plist, "CFBundleDisplayName");
			info.put("label", label != null ? label : string(plist, "CFBundleName"));
		} else {
			throw new Reply(400, "unsupported file type " + ext);
		}
		if (info.get("pkg") == null || info.get("version") == null)
			throw new Reply(400, "the file names no package or version");
		String cid = "c" + nextCid++;
		uploads.put(cid, data);
		info.put("cid", cid);
		info.put("size", data.length);
		JSONArray reply = new JSONArray();
		reply.add(info);
		return reply;
	}

	private static NSDictionary infoPlist(byte[] ipa) throws Exception {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ipa))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				if (e.getName().matches("Payload/[^/]+\\.app/Info\\.plist"))
					return (NSDictionary) PropertyListParser.parse(zip.readAllBytes());
		}
		throw new Reply(400, "no Payload/*.app/Info.plist in the file");
	}

	private static String string(NSDictionary plist, String key) {
		NSObject value = plist.objectForKey(key);
		return value == null ? null : value.toString();
	}

	/** POST adds a new app (409 if it exists); PUT replaces it. Answers an array holding the app. */
	private String store(JSONObject app, boolean create) throws Reply {
		List<String> key = Arrays.asList((String) app.get("os"), (String) app.get("pkg"), (String) app.get("version"));
		if (create && apps.containsKey(key))
			throw new Reply(409, "the app exists already");
		if (create && app.get("files") instanceof List)
			for (Object file : (List<Object>) app.get("files"))
				if (!uploads.containsKey(((Map<String, Object>) file).get("cid")))
					throw new Reply(400, "unknown cid in " + file);
		apps.put(key, app);
		JSONArray reply = new JSONArray();
		reply.add(app);
		return reply.toString();
	}

	/** Removes one version, or every version when version is null. */
	private String delete(String os, String pkg, String version) throws Reply {
		JSONArray removed = new JSONArray();
		for (Iterator<JSONObject> it = apps.values().iterator(); it.hasNext();) {
			JSONObject app = it.next();
			if (os.equals(app.get("os")) && pkg.equals(app.get("pkg"))
					&& (version == null || version.equals(app.get("version")))) {
				removed.add(app.get("version"));
				it.remove();
			}
		}
		if (removed.isEmpty())
			throw new Reply(404, "no such app");
		JSONObject reply = new JSONObject();
		reply.put("os", os);
		reply.put("pkg", pkg);
		reply.put("removed", removed);
		return reply.toString();
	}

	private static JSONObject parseObject(byte[] body) throws Exception {
		return (JSONObject) JSONValue.parseWithException(new String(body, StandardCharsets.UTF_8));
	}
}
