// Stand-in for graph.facebook.com, which can't be reached here: an HTTP proxy that takes CONNECT
// graph.facebook.com:443 and speaks TLS as that host, with a self-signed certificate in target/graph.jks,
// answering app access token requests for the apps it is given.
// Run: java stubs/Graph.java PORT APP_ID=SECRET...
import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

public class Graph {
	static Map<String, String> apps;

	public static void main(String[] args) throws Exception {
		apps = pairs(Arrays.copyOfRange(args, 1, args.length));
		File store = new File("target/graph.jks");
		if (!store.exists()) {
			store.getParentFile().mkdirs();
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
					"-dname", "CN=graph.facebook.com", "-ext", "san=dns:graph.facebook.com", "-storetype", "JKS",
					"-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(KeyStore.getInstance(store, "changeit".toCharArray()), "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("Graph stand-in on port " + args[0]);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket, tls)).start();
		}
	}

	static void serve(Socket socket, SSLContext tls) {
		try (Socket proxied = socket) {
			// Any other first line is dropped without a reply, where a real proxy would answer
			// with an error status.
			if (!head(socket.getInputStream()).startsWith("CONNECT graph.facebook.com:443 ")) return;
			socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
			SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, "graph.facebook.com", 443, true);
			ssl.setUseClientMode(false);
			String[] request = head(ssl.getInputStream()).split("[ ?]");
			// Only the query is checked; request[1], the path, is just logged, so any path gets a
			// token, unlike the real Graph API, which gives tokens only at its token endpoint.
			Map<String, String> query = pairs(request[2].split("&"));
			String app = query.get("client_id"), secret = apps.get(app), error = null;
			if (!"client_credentials".equals(query.get("grant_type"))) error = "Unsupported grant_type";
			else if (secret == null) error = "Error validating application. Invalid application ID.";
			else if (!secret.equals(query.get("client_secret"))) error = "Error validating client secret.";
			String body = error == null ? "access_token=" + app + "|" + Integer.toHexString(secret.hashCode())
					: "{\"error\":{\"message\":\"" + error + "\",\"type\":\"OAuthException\"}}";
			ssl.getOutputStream().write(("HTTP/1.1 " + (error == null ? "200 OK\r\nContent-Type: text/plain"
					: "400 Bad Request\r\nContent-Type: application/json") + "\r\nContent-Length: " + body.length()
					+ "\r\nConnection: close\r\n\r\n" + body).getBytes());
			System.out.println("GET " + request[1] + " client_id=" + app + ": " + (error == null ? 200 : 400));
		} catch (Exception e) {
			System.out.println("failed: " + e);
		}
	}

	static Map<String, String> pairs(String[] pairs) {
		Map<String, String> map = new HashMap<>();
		for (String pair : pairs)
			map.put(pair.split("=", 2)[0], pair.substring(pair.indexOf('=') + 1));
		return map;
	}

	// reads the request line and skips the headers
	static String head(InputStream in) throws IOException {
		String first = null;
		for (StringBuilder line = new StringBuilder(); ; line.setLength(0)) {
			for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
				if (c != '\r') line.append((char) c);
			if (first == null) first = line.toString();
			if (line.length() == 0) return first;
		}
	}
}
