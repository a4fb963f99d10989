package stubs.httplogin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import stubs.common.StandInServer;

/**
 * Stand-in for the remote HTTP login server that 012_http's HttpDomainPasswordLoginService posts to.
 * Users come from a properties file: user.NAME.password, .name, .mail, .groups (comma-separated);
 * credentials, when set, is the base64 user:password the caller must send as Basic authorization.
 * Each form-encoded POST names its operation in op; json=1 asks for JSON, else plain text. A 200 reply
 * is a success, 403/404 a refusal; the body is never empty.
 */
public class HttpLoginServer extends StandInServer {
	private static final List<String> OPERATIONS = List.of("changePassword", "getGroups", "getGroupMembers",
			"searchUser", "deactivateUser", "sendPassword");

	private final Properties users;
	private final Gson gson = new Gson();

	public HttpLoginServer(int port, Properties users) throws IOException {
		super(port, "/");
		this.users = users;
		start();
	}

	@Override
	protected synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String credentials = users.getProperty("credentials");
		if (credentials != null && !("Basic " + credentials).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			reply(exchange, 401, null, "unauthorized");
			return;
		}
		boolean json = "1".equals(form.get("json"));
		String user = form.get("user");
		String domain = form.get("domain");
		boolean known = user != null && users.getProperty("user." + user + ".password") != null;
		boolean enabled = known && !Boolean.parseBoolean(users.getProperty("user." + user + ".disabled"));
		switch (String.valueOf(form.get("op"))) {
		case "tryLogin" -> {
			if (enabled && users.getProperty("user." + user + ".password").equals(form.get("password")))
				reply(exchange, 200, null, json ? gson.toJson(userJson(user, domain)) : user);
			else
				reply(exchange, 403, null, "denied");
		}
		case "getSupportedOperations" -> reply(exchange, 200, null, json ? gson.toJson(OPERATIONS) : String.join(",", OPERATIONS));
		case "searchUser" -> {
			if (known)
				reply(exchange, 200, null, json ? gson.toJson(userJson(user, domain)) : user);
			else
				reply(exchange, 404, null, "unknown user");
		}
		case "getGroups" -> {
			if (!known) {
				reply(exchange, 404, null, "unknown user");
				return;
			}
			List<Map<String, String>> groups = new ArrayList<>();
			for (String group : groupsOf(user))
				groups.add(Map.of("group", group, "prettyName", group, "domain", String.valueOf(domain)));
			reply(exchange, 200, null, json ? gson.toJson(groups) : textList(groupsOf(user)));
		}
		case "getGroupMembers" -> {
			List<String> members = new ArrayList<>();
			List<Map<String, String>> memberJson = new ArrayList<>();
			for (String name : users.stringPropertyNames())
				if (name.startsWith("user.") && name.endsWith(".password")) {
					String member = name.substring(5, name.length() - ".password".length());
					if (groupsOf(member).contains(form.get("group"))) {
						members.add(member);
						memberJson.add(userJson(member, domain));
					}
				}
			reply(exchange, 200, null, json ? gson.toJson(memberJson) : textList(members));
		}
		case "changePassword" -> {
			if (enabled && users.getProperty("user." + user + ".password").equals(form.get("oldPassword"))) {
				users.setProperty("user." + user + ".password", form.get("newPassword"));
				reply(exchange, 200, null, "OK");
			} else
				reply(exchange, 403, null, "denied");
		}
		case "deactivateUser" -> {
			if (known) {
				users.setProperty("user." + user + ".disabled", "true");
				reply(exchange, 200, null, "OK");
			} else
				reply(exchange, 404, null, "unknown user");
		}
		case "sendPassword" -> reply(exchange, known ? 200 : 404, null, known ? "OK" : "unknown user");
		default -> reply(exchange, 400, null, "unknown operation");
		}
	}

	private List<String> groupsOf(String user) {
		List<String> groups = new ArrayList<>();
		for (String group : users.getProperty("user." + user + ".groups", "").split(","))
			if (!group.isBlank())
				groups.add(group.trim());
		return groups;
	}

	private Map<String, String> userJson(String user, String domain) {
		Map<String, String> json = new LinkedHashMap<>();
		json.put("user", user);
		json.put("prettyName", users.getProperty("user." + user + ".name", user));
		json.put("domain", domain);
		json.put("eMailAddress", users.getProperty("user." + user + ".mail"));
		return json;
	}

	private static String textList(List<String> names) {
		return names.isEmpty() ? "-" : String.join(",", names);
	}

	/** Starts the server: HttpLoginServer PORT USERS.properties */
	public static void main(String[] args) throws IOException {
		var users = loadSettings(args[1]);
		var server = new HttpLoginServer(Integer.parseInt(args[0]), users);
		System.out.println("HTTP login server on port " + server.getPort());
	}
}
