// Replacement for the app's server, which cannot be had here: a small HTTP server on this machine
// (the JDK's) answering the paths of the strings resource from the data file that it is given
// (stubs/server/data.json), and serving the other files beside that file.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {

	public final List<String> mailingList = new ArrayList<String>();
	public final Set<String> loggedIn = new HashSet<String>();
	public final Map<String, JSONObject> facebookProfiles = new HashMap<String, JSONObject>();
	public int devices;
	/** Read for each request, so that a run can swap it. */
	public File dataFile;

	private final HttpServer http;

	public AppServer(File dataFile, int port) throws IOException {
		this.dataFile = dataFile;
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", exchange -> {
			try {
				answer(exchange);
			} catch (JSONException e) {
				send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private synchronized void answer(HttpExchange exchange) throws IOException, JSONException {
		JSONObject data = new JSONObject(Files.readString(dataFile.toPath()));
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		String id = path.length > 1 ? path[1] : "";
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String body = null;

		switch (path[0]) {
		case "get_app":
			JSONObject app = data.getJSONObject("apps").optJSONObject(id);
			body = app == null ? null : app.toString();
			break;
		case "register_device":
			body = String.valueOf(++devices);
			break;
		case "login":
			JSONObject user = data.getJSONObject("users").optJSONObject(form.getOrDefault("username", ""));
			if (user != null && user.getString("password").equals(form.get("password"))) {
				loggedIn.add(form.get("device"));
				body = user.getJSONObject("profile").toString();
			} else {
				send(exchange, 401, new byte[0]);
				return;
			}
			break;
		case "logout":
			body = new JSONObject().put("logged_out", loggedIn.remove(form.get("device"))).toString();
			break;
		case "mailing_list_register":
			mailingList.add(form.get("email"));
			body = new JSONObject().put("registered", form.get("email")).toString();
			break;
		case "promo":
			body = new JSONObject().put("message", data.getJSONObject("promos").optString(id, "")).toString();
			break;
		case "facebook_register":
			String token = form.get("token");
			if (!facebookProfiles.containsKey(token))
				facebookProfiles.put(token, new JSONObject().put("id", facebookProfiles.size() + 1).put("token", token));
			body = new JSONObject().put("user_profile", facebookProfiles.get(token)).toString();
			break;
		default:
			File file = new File(dataFile.getParentFile(), path[0]);
			if (file.isFile()) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
				return;
			}
		}
		if (body == null)
			send(exchange, 404, new byte[0]);
		else
			send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2)
				form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
