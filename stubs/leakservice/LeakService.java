/*
 * Stand-in for the leak service, which can't be had here. One small server answers for
 * www.leakservice.example and www.service.example on 127.0.0.1 (stubs/hosts points both names
 * there), plain http on port 80 and https on 443. Its data is seeded from stubs/leakservice.json
 * and stubs/images/<id>.jpg, and what is posted is kept and handed back.
 */
package leakservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.fileupload.MultipartStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeakService implements HttpHandler {

	private static final Pattern LEAKS = Pattern
			.compile("/api/calms/([^/]+)/leaks(?:/(\\d+)/(image|audio)(?:/(\\d+))?)?");
	private static final Pattern PART = Pattern
			.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");
	private static LeakService running;

	JSONObject users;
	JSONArray calms;
	final Map<String, String> tokens = new HashMap<String, String>();
	/** Leaks by CALMS id, then by leak id. */
	public final Map<String, Map<Long, JSONObject>> leaks = new HashMap<String, Map<Long, JSONObject>>();
	/** Stored images ("calms/leak/image id") and voice files ("calms/leak/audio"). */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** "METHOD path" of every request, in order; "http " before one that came over plain http. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** While set, every connection is dropped with no answer, as in a network outage. */
	public volatile boolean down;

	/**
	 * Starts the server once in this JVM and (re)seeds its data from stubs/.
	 */
	public static synchronized LeakService start() throws Exception {
		if (running == null) {
			running = new LeakService();
			InetAddress loopback = InetAddress.getByName("127.0.0.1");
			HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
			http.createContext("/", running);
			http.start();
			char[] password = System.getProperty("leakservice.password").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(new FileInputStream(System.getProperty("leakservice.keystore")), password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			https.createContext("/", running);
			https.start();
		}
		running.seed();
		return running;
	}

	synchronized void seed() throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(
				"stubs/leakservice.json").toPath()), StandardCharsets.UTF_8));
		users = data.getJSONObject("users");
		calms = data.getJSONArray("calms");
		tokens.clear();
		leaks.clear();
		files.clear();
		requests.clear();
		down = false;
		JSONObject seeded = data.getJSONObject("leaks");
		for (int i = 0; i < calms.length(); i++) {
			String calmsId = calms.getJSONObject(i).getString("id");
			JSONArray list = seeded.optJSONArray(calmsId);
			leaks.put(calmsId, new TreeMap<Long, JSONObject>());
			for (int j = 0; list != null && j < list.length(); j++) {
				JSONObject leak = list.getJSONObject(j);
				leaks.get(calmsId).put(leak.getLong("leakid"), leak);
				JSONArray images = leak.getJSONArray("images");
				for (int k = 0; k < images.length(); k++) {
					File image = new File("stubs/images/" + images.getLong(k) + ".jpg");
					if (image.exists())
						files.put(calmsId + "/" + leak.getLong("leakid") + "/" + images.getLong(k),
								Files.readAllBytes(image.toPath()));
				}
			}
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		boolean post = ex.getRequestMethod().equals("POST");
		requests.add((ex instanceof HttpsExchange ? "" : "http ") + ex.getRequestMethod() + " " + path);
		if (down) {
			ex.close();
			return;
		}
		try {
			synchronized (this) {
				answer(ex, path, post);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void answer(HttpExchange ex, String path, boolean post) throws Exception {
		if (path.equals("/api/login")) {
			Map<String, String> form = params(new String(readAll(ex), StandardCharsets.UTF_8));
			JSONObject user = users.optJSONObject(String.valueOf(form.get("username")));
			if (post && user != null && user.getString("password").equals(form.get("password"))) {
				String token = UUID.randomUUID().toString();
				tokens.put(token, form.get("username"));
				text(ex, 200, token);
			} else
				text(ex, 401, "Invalid login");
			return;
		}
		String user = tokens.get(params(ex.getRequestURI().getRawQuery()).get("accesstoken"));
		Matcher m = LEAKS.matcher(path);
		if (user == null) {
			text(ex, 401, "Unknown access token");
		} else if (path.equals("/api/user")) {
			json(ex, users.getJSONObject(user).getJSONObject("details").toString());
		} else if (path.equals("/api/calms")) {
			json(ex, calms.toString());
		} else if (!m.matches() || !leaks.containsKey(m.group(1))) {
			text(ex, 404, "Not found");
		} else if (m.group(2) == null) {
			Map<Long, JSONObject> calmsLeaks = leaks.get(m.group(1));
			if (post) {
				JSONArray posted = new JSONArray(new String(readAll(ex), StandardCharsets.UTF_8));
				for (int i = 0; i < posted.length(); i++)
					calmsLeaks.put(posted.getJSONObject(i).getLong("leakid"), posted.getJSONObject(i));
				json(ex, new JSONObject().put("status", "ok").put("leaks", posted.length()).toString());
			} else
				json(ex, new JSONArray(calmsLeaks.values()).toString());
		} else {
			String leakKey = m.group(1) + "/" + m.group(2);
			JSONObject leak = leaks.get(m.group(1)).get(Long.parseLong(m.group(2)));
			if (m.group(4) != null) {
				byte[] image = files.get(leakKey + "/" + m.group(4));
				if (image == null)
					text(ex, 404, "No such image");
				else
					reply(ex, 200, "image/jpeg", image);
			} else if (!post || leak == null) {
				text(ex, 404, "Not found");
			} else {
				Map.Entry<String, byte[]> part = readPart(ex, m.group(3));
				if (m.group(3).equals("audio")) {
					files.put(leakKey + "/audio", part.getValue());
				} else {
					long imageId = Long.parseLong(part.getKey().replace(".jpg", ""));
					files.put(leakKey + "/" + imageId, part.getValue());
					JSONArray images = leak.getJSONArray("images");
					boolean known = false;
					for (int i = 0; i < images.length(); i++)
						known |= images.getLong(i) == imageId;
					if (!known)
						images.put(imageId);
				}
				json(ex, new JSONObject().put("status", "ok").toString());
			}
		}
	}

	/**
	 * The file name and the bytes of the multipart field with that name.
	 */
	private static Map.Entry<String, byte[]> readPart(HttpExchange ex, String field) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		MultipartStream stream = new MultipartStream(ex.getRequestBody(),
				boundary.getBytes(StandardCharsets.ISO_8859_1), 4096, null);
		for (boolean more = stream.skipPreamble(); more; more = stream.readBoundary()) {
			Matcher name = PART.matcher(stream.readHeaders());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			stream.readBodyData(body);
			if (name.find() && name.group(1).equals(field))
				return new AbstractMap.SimpleEntry<String, byte[]>(name.group(2), body.toByteArray());
		}
		throw new IOException("No multipart field " + field);
	}

	private static Map<String, String> params(String text) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return map;
	}

	private static byte[] readAll(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = ex.getRequestBody().read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void text(HttpExchange ex, int status, String body) throws IOException {
		reply(ex, status, "text/plain", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		reply(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
