/*
 * Stand-in for the Gmail API server (gmail.googleapis.com over HTTPS; the hosts file stubs/hosts
 * points the name at this machine, and the build's trust store holds its key). It answers the
 * users/me labels list, drafts list and draft get that the app makes, for the account that the
 * request's access token stands for, from RFC 822 draft files: one folder an account, named by the
 * account, under the folder that the setting stubs.gmail.root names. A draft's labels are DRAFT
 * and those that its X-Gmail-Labels header names.
 */
package stubs;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.model.Draft;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListDraftsResponse;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GmailServer {
	private static final String PREFIX = "/gmail/v1/users/me/";
	private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

	private final File root;
	private final Map<String, String> accountsByToken = new ConcurrentHashMap<>();

	GmailServer(File root) {
		this.root = root;
	}

	/** The device's sign-in gave this access token for the account. */
	void grant(String token, String account) {
		accountsByToken.put(token, account);
	}

	HttpsServer start(File keyStore, char[] password) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
		tls.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext(PREFIX, exchange -> {
			try {
				serve(exchange);
			} catch (Exception e) {
				VendorServer.answer(exchange, 500, error(500, e.toString()));
			}
		});
		server.start();
		return server;
	}

	private void serve(HttpExchange exchange) throws Exception {
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		String account = accountsByToken.get(authorization.replaceFirst("^Bearer ", ""));
		if (account == null) {
			VendorServer.answer(exchange, 401, error(401, "Invalid Credentials"));
			return;
		}
		File folder = new File(root, account);
		// Only the path is read, so query parameters such as pageToken, maxResults or format never
		// apply; every list comes whole and every draft comes in full form, unlike Gmail.
		String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
		if (path.equals("labels")) {
			VendorServer.answer(exchange, 200, JSON.toString(labels(folder)));
		} else if (path.equals("drafts")) {
			List<Draft> drafts = new ArrayList<>();
			for (File file : draftFiles(folder)) {
				drafts.add(new Draft().setId(draftId(file)).setMessage(new Message().setId(messageId(file)).setThreadId(messageId(file))));
			}
			ListDraftsResponse list = new ListDraftsResponse().setResultSizeEstimate((long) drafts.size());
			VendorServer.answer(exchange, 200, JSON.toString(drafts.isEmpty() ? list : list.setDrafts(drafts)));
		} else if (path.startsWith("drafts/")) {
			for (File file : draftFiles(folder)) {
				if (draftId(file).equals(path.substring("drafts/".length()))) {
					VendorServer.answer(exchange, 200, JSON.toString(draft(file)));
					return;
				}
			}
			VendorServer.answer(exchange, 404, error(404, "Requested entity was not found."));
		} else {
			VendorServer.answer(exchange, 404, error(404, "Not Found"));
		}
	}

	private ListLabelsResponse labels(File folder) throws Exception {
		TreeSet<String> names = new TreeSet<>();
		for (File file : draftFiles(folder)) {
			names.addAll(labelIds(parse(file)));
		}
		// Only DRAFT and the names in the files' headers are listed, where Gmail also lists its
		// other system labels such as INBOX and SENT.
		names.add("DRAFT");
		List<Label> labels = new ArrayList<>();
		for (String name : names) {
			labels.add(new Label().setId(name).setName(name).setType(name.equals("DRAFT") ? "system" : "user"));
		}
		return new ListLabelsResponse().setLabels(labels);
	}

	private Draft draft(File file) throws Exception {
		MimeMessage mime = parse(file);
		MessagePart payload = part(mime, "");
		StringBuilder text = new StringBuilder();
		plainText(mime, text);
		// No historyId, internalDate or sizeEstimate is set, though Gmail's messages carry them.
		Message message = new Message().setId(messageId(file)).setThreadId(messageId(file))
				.setLabelIds(labelIds(mime)).setSnippet(snippet(text.toString())).setPayload(payload);
		return new Draft().setId(draftId(file)).setMessage(message);
	}

	private static MessagePart part(Part mime, String partId) throws Exception {
		List<MessagePartHeader> headers = new ArrayList<>();
		for (Enumeration<Header> all = mime.getAllHeaders(); all.hasMoreElements(); ) {
			Header header = all.nextElement();
			headers.add(new MessagePartHeader().setName(header.getName()).setValue(header.getValue()));
		}
		// Filenames are always empty and every body carries its data inline, where Gmail names
		// attachment parts and gives large bodies an attachmentId instead.
		MessagePart part = new MessagePart().setPartId(partId).setMimeType(mime.getContentType().split(";")[0].trim().toLowerCase())
				.setFilename("").setHeaders(headers);
		if (mime.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) mime.getContent();
			List<MessagePart> parts = new ArrayList<>();
			for (int i = 0; i < multipart.getCount(); i++) {
				parts.add(part(multipart.getBodyPart(i), partId.isEmpty() ? String.valueOf(i) : partId + "." + i));
			}
			part.setBody(new MessagePartBody().setSize(0)).setParts(parts);
		} else {
			byte[] data;
			try (InputStream in = mime.getInputStream()) {
				data = in.readAllBytes();
			}
			part.setBody(new MessagePartBody().setSize(data.length).encodeData(data));
		}
		return part;
	}

	private static void plainText(Part mime, StringBuilder text) throws Exception {
		if (mime.isMimeType("text/plain") && text.length() == 0) {
			text.append(mime.getContent());
		} else if (mime.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) mime.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				plainText(multipart.getBodyPart(i), text);
			}
		}
	}

	/** As Gmail's: the text's start, white space folded, HTML-escaped. */
	private static String snippet(String text) {
		String folded = text.replaceAll("\\s+", " ").trim();
		if (folded.length() > 100) {
			folded = folded.substring(0, 100);
		}
		return folded.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static List<String> labelIds(MimeMessage mime) throws MessagingException {
		List<String> ids = new ArrayList<>();
		ids.add("DRAFT");
		String named = mime.getHeader("X-Gmail-Labels", ",");
		if (named != null) {
			for (String id : named.split(",")) {
				if (!id.trim().isEmpty()) {
					ids.add(id.trim());
				}
			}
		}
		return ids;
	}

	private static MimeMessage parse(File file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			return new MimeMessage(Session.getInstance(new Properties()), in);
		}
	}

	private static List<File> draftFiles(File folder) {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".eml"));
		if (files == null) {
			return new ArrayList<>();
		}
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	private static String messageId(File file) {
		return file.getName().replaceAll("\\.eml$", "");
	}

	private static String draftId(File file) {
		return "r-" + messageId(file);
	}

	/**
	 * The error body has only a code and a message, where Gmail's also carries an errors list and
	 * a status.
	 */
	private static String error(int code, String message) {
		return "{\"error\":{\"code\":" + code + ",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
	}
}
