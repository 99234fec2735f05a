/*
 * Stand-in for the subscription service at http://kids.subscriptions.example/ (a billing service that
 * can't be had here): an HTTP server on 127.0.0.1 port 80, which the host name reaches through
 * stubs/hosts. It answers checkSubscription.jsp and createSubscription.jsp from their query in the
 * flat JSON that SubscriptionStore reads. It answers unpaid unless a test's own call to subscribe()
 * marked the token; it never subscribes anyone by itself.
 */
package example.subscriptions.kids;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SubscriptionService {

	private final Map<String, String> expiryByToken = new ConcurrentHashMap<String, String>();
	private HttpServer server;

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/checkSubscription.jsp", new Reply(false));
		server.createContext("/createSubscription.jsp", new Reply(true));
		server.start();
	}

	public void stop(){
		server.stop(0);
	}

	/** Marks the auth token subscribed until expiry ("yyyy-MM-dd HH:mm:ss"). */
	public void subscribe(String authToken, String expiry){
		expiryByToken.put(authToken, expiry);
	}

	private final class Reply implements HttpHandler {
		private final boolean create;

		Reply(boolean create){
			this.create = create;
		}

		public void handle(HttpExchange exchange) throws IOException {
			String token = queryValue(exchange.getRequestURI().getRawQuery(), "authToken");
			String json;
			if(token.equals("")) json = "{\"sub\":false,\"err\":\"103\"}";
			else if(expiryByToken.containsKey(token)) json = "{\"sub\":true,\"exp\":\"" + expiryByToken.get(token) + "\"}";
			else if(create) json = "{\"sub\":false,\"err\":\"unpaid\"}";
			else json = "{\"sub\":false}";
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static String queryValue(String query, String key){
		if(query != null){
			for(String pair : query.split("&")){
				int eq = pair.indexOf('=');
				if(eq > 0 && pair.substring(0, eq).equals(key)){
					return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}
}
