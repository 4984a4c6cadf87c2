/*
 * Replacement for the maker's switch server, whose URL the asset cds.bat holds: listens on loopback
 * and answers every POST with status 200 and the switch value it was started with.
 * Run: java stubs/switchserver/SwitchServer.java PORT VALUE   (e.g. 47321 5)
 */
package switchserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SwitchServer {
	public static HttpServer start(int port, String value) throws IOException {
		final byte[] body = value.getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			if ("POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(405, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("switch server on loopback port " + args[0] + ", answering " + args[1]);
	}
}
