package host.tasks;

import host.net.ServerTls;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

/**
 * Replacement for the Google Tasks API on www.googleapis.com (127.0.0.7, https 443, certificate stubs/server.p12):
 * GET tasks/v1/users/@me/lists and tasks/v1/lists/{list}/tasks, from the lists and tasks a try or a test gives it.
 * Each list belongs to the account whose OAuth2 token (the one the GoogleAuthUtil stand-in hands out for it) a call
 * must carry as "Authorization: Bearer"; an unknown token gets 401, another account's list 404. stop() forgets all.
 */
public final class TasksServer {
	private static HttpsServer server;
	/** List id -> {token, title}. */
	private static final Map<String, String[]> lists = new LinkedHashMap<String, String[]>();
	/** Tasks in the order the user arranged them: {list id, JSON object}. */
	private static final List<String[]> tasks = new ArrayList<String[]>();

	private TasksServer() {
	}

	public static synchronized void start() throws Exception {
		SSLContext tls = ServerTls.context();
		server = HttpsServer.create(new InetSocketAddress("127.0.0.7", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", TasksServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		lists.clear();
		tasks.clear();
	}

	/** A task list of the account signed in with token. */
	public static synchronized void list(String token, String id, String title) {
		lists.put(id, new String[] {token, title});
	}

	/** A task; parent null for a top-level one, due null for none. */
	public static synchronized void task(String list, String id, String title, String parent, Date due,
			boolean completed) {
		StringBuilder json = new StringBuilder("{\"kind\":\"tasks#task\",\"id\":").append(quote(id))
				.append(",\"title\":").append(quote(title))
				.append(",\"status\":\"").append(completed ? "completed" : "needsAction").append('"');
		if (parent != null) {
			json.append(",\"parent\":").append(quote(parent));
		}
		if (due != null) {
			SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
			json.append(",\"due\":\"").append(rfc3339.format(due)).append('"');
		}
		tasks.add(new String[] {list, json.append('}').toString()});
	}

	private static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
		String path = exchange.getRequestURI().getPath();
		boolean known = false;
		for (String[] list : lists.values()) {
			known |= list[0].equals(token);
		}
		if (!known) {
			reply(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
		} else if (path.equals("/tasks/v1/users/@me/lists")) {
			StringBuilder items = new StringBuilder();
			for (Map.Entry<String, String[]> list : lists.entrySet()) {
				if (list.getValue()[0].equals(token)) {
					items.append(items.length() > 0 ? "," : "").append("{\"kind\":\"tasks#taskList\",\"id\":")
							.append(quote(list.getKey())).append(",\"title\":").append(quote(list.getValue()[1])).append('}');
				}
			}
			reply(exchange, 200, "{\"kind\":\"tasks#taskLists\",\"items\":[" + items + "]}");
		} else if (path.startsWith("/tasks/v1/lists/") && path.endsWith("/tasks")) {
			String id = path.substring("/tasks/v1/lists/".length(), path.length() - "/tasks".length());
			if (!lists.containsKey(id) || !lists.get(id)[0].equals(token)) {
				reply(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
				return;
			}
			StringBuilder items = new StringBuilder();
			for (String[] task : tasks) {
				if (task[0].equals(id)) {
					items.append(items.length() > 0 ? "," : "").append(task[1]);
				}
			}
			// a list without tasks has no "items", as Google sends it
			reply(exchange, 200, "{\"kind\":\"tasks#tasks\"" + (items.length() > 0 ? ",\"items\":[" + items + "]" : "") + "}");
		} else {
			reply(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
		}
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
