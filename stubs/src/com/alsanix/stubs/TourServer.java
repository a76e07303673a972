// Stands in for the product's tour server (api.travelguide.example and app.guide-service.example), which
// cannot be had. A small HTTPS server over a data folder:
//   GET /api/v2/tours                  -> catalogue.json; Basic auth "<app id>:<token>" as held in credentials.txt
//   GET /api/v2/tours/<id>/v1_package  -> the folder tours/<id>/ zipped; Basic auth; "Range: bytes=N-" gives 206
//   GET /images/<name>                 -> images/<name>, no auth
// Query strings are ignored. The zip is built the same way every time (sorted entries, fixed times, stored),
// so its length can be written as "size" in the catalogue. Settings (system properties): tourserver.data,
// tourserver.keystore (PKCS12) and tourserver.storepass.
package com.alsanix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TourServer {

	private static final long ENTRY_TIME = 1367409600000L; // 2013-05-01T12:00:00Z
	private static final Pattern PACKAGE = Pattern.compile("/api/v2/tours/(\\d+)/v1_package");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

	private final File data;
	private final int port;
	private HttpsServer server;
	private ExecutorService executor;

	public TourServer(File data, int port) {
		this.data = data;
		this.port = port;
	}

	/** Data folder from tourserver.data (default stubs/tour-server). */
	public TourServer(int port) {
		this(new File(System.getProperty("tourserver.data", "stubs/tour-server")), port);
	}

	public void start() throws Exception {
		char[] pass = System.getProperty("tourserver.storepass", "changeit").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("tourserver.keystore", "target/tls/tourserver.p12"));
		try {
			keyStore.load(in, pass);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Matcher pkg = PACKAGE.matcher(path);
			if (!"GET".equals(exchange.getRequestMethod())) {
				send(exchange, 405, new byte[0], "text/plain");
			} else if (path.equals("/api/v2/tours") || pkg.matches()) {
				if (!authorized(exchange)) {
					exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"tours\"");
					send(exchange, 401, "Unauthorized".getBytes("UTF-8"), "text/plain");
				} else if (!pkg.matches()) {
					sendFile(exchange, new File(data, "catalogue.json"), "application/json");
				} else if (new File(data, "tours/" + pkg.group(1)).isDirectory()) {
					sendPackage(exchange, zip(new File(data, "tours/" + pkg.group(1))));
				} else {
					send(exchange, 404, new byte[0], "text/plain");
				}
			} else if (path.startsWith("/images/") && !path.contains("..")) {
				sendFile(exchange, new File(data, path), path.endsWith(".png") ? "image/png" : "application/octet-stream");
			} else {
				send(exchange, 404, new byte[0], "text/plain");
			}
		} finally {
			exchange.close();
		}
	}

	private boolean authorized(HttpExchange exchange) throws IOException {
		File file = new File(data, "credentials.txt");
		String credentials = file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8").trim() : "";
		String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8"));
		return !credentials.isEmpty() && expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
	}

	private static void sendPackage(HttpExchange exchange, byte[] zip) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher from = RANGE.matcher(range == null ? "" : range);
		if (!from.matches()) {
			send(exchange, 200, zip, "application/zip");
		} else if (Long.parseLong(from.group(1)) >= zip.length) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
			send(exchange, 416, new byte[0], "text/plain");
		} else {
			int start = Integer.parseInt(from.group(1));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (zip.length - 1) + "/" + zip.length);
			send(exchange, 206, Arrays.copyOfRange(zip, start, zip.length), "application/zip");
		}
	}

	private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
		if (file.isFile()) {
			send(exchange, 200, Files.readAllBytes(file.toPath()), type);
		} else {
			send(exchange, 404, new byte[0], "text/plain");
		}
	}

	/** A fixed Content-Length always (never chunked); an empty body is sent as length -1, i.e. none. */
	private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	/** The folder's files zipped with paths relative to it: sorted, stored, fixed times, so always the same length. */
	public static byte[] zip(File dir) throws IOException {
		List<String> names = new ArrayList<String>();
		list(dir, "", names);
		Collections.sort(names);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String name : names) {
			byte[] content = Files.readAllBytes(new File(dir, name).toPath());
			CRC32 crc = new CRC32();
			crc.update(content);
			ZipEntry entry = new ZipEntry(name);
			entry.setMethod(ZipEntry.STORED);
			entry.setTime(ENTRY_TIME);
			entry.setSize(content.length);
			entry.setCompressedSize(content.length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(content);
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static void list(File dir, String prefix, List<String> names) {
		File[] files = dir.listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.isDirectory()) {
				list(file, prefix + file.getName() + "/", names);
			} else {
				names.add(prefix + file.getName());
			}
		}
	}

	/** Usage: TourServer [port (443)] [data folder]. Key store from tourserver.keystore / tourserver.storepass. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		TourServer tourServer = args.length > 1 ? new TourServer(new File(args[1]), port) : new TourServer(port);
		tourServer.start();
		System.out.println("Tour server on https://127.0.0.1:" + tourServer.getPort() + "/ serving " + tourServer.data);
	}
}
