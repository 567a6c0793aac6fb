package com.telnono.talkcards.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the bundle server (bundles.example and www.bundles.example), which can't be had:
 * a file server on 127.0.0.1 that answers each request with the file under its folder
 * (stubs/server) at the request's path, and 404 where there is none. The app's URLs stay as they
 * are: the JVM reaches the server as its HTTP proxy (http.proxyHost=127.0.0.1 and
 * http.proxyPort=the server's port).
 */
public class BundleServer {

	/**
	 * Starts the server on a free port of 127.0.0.1.
	 *
	 * @param folder The folder whose files are served.
	 * @return The running server; getAddress().getPort() is its port.
	 */
	public static HttpServer start(final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, exchange.getRequestURI().getPath());
				if (file.isFile()) {
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
