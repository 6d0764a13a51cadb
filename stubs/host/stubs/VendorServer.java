/*
 * Stand-in for the vendor's server at www.vendor.example, which the app reaches at
 * LoginManager.apiUrl (the hosts file stubs/hosts points the name at this machine):
 * - the licence API always refuses, in the form LicenseApi reads;
 * - the e-mail script Email.php checks what it gets and stores each mail as a file in the folder
 *   that the setting stubs.mail.store names, answering in the form LicenseApi.sendEmail reads.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class VendorServer {
	private static final String[] REQUIRED_FIELDS = {"to", "subject", "message"};

	private final File mailStore;

	VendorServer(File mailStore) {
		this.mailStore = mailStore;
	}

	HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/api/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/api/Email.php")) {
				email(exchange);
			} else {
				answer(exchange, 200, "<?xml version=\"1.0\"?><responce><error message=\"This device has no licence for "
						+ escape(query(exchange.getRequestURI().getRawQuery()).get("app")) + ".\"/></responce>");
			}
		});
		server.start();
		return server;
	}

	private void email(HttpExchange exchange) throws IOException {
		Map<String, String> fields = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		for (String field : REQUIRED_FIELDS) {
			if (fields.get(field) == null || fields.get(field).isEmpty()) {
				answer(exchange, 200, "<response status=\"error\" msg=\"Missing field: " + field + "\"/>");
				return;
			}
		}
		String message = fields.get("message");
		if ("yes".equals(fields.get("messageBase64Encoded"))) {
			message = new String(Base64.getMimeDecoder().decode(message), StandardCharsets.UTF_8);
		}
		mailStore.mkdirs();
		File mail = File.createTempFile("mail-", ".txt", mailStore);
		Files.write(mail.toPath(), ("To: " + fields.get("to") + "\nSubject: " + fields.get("subject") + "\n\n" + message)
				.getBytes(StandardCharsets.UTF_8));
		answer(exchange, 200, "<response status=\"ok\"/>");
	}

	private static Map<String, String> query(String text) {
		Map<String, String> fields = new HashMap<>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return fields;
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
