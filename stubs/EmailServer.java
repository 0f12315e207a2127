/*
 * Stand-in for the Email service at www.transit.example that the app's error reports are sent to;
 * that service can't be had here. It listens on 127.0.0.1, port 80 (stubs/hosts points the host
 * name here), and "sends" each email it is asked for by printing its subject and body, the body's
 * <br> as line breaks. Start it with: java stubs/EmailServer.java
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class EmailServer
{
	public static HttpServer start(final PrintStream out) throws IOException
	{
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/Email", exchange ->
		{
			final Map<String, String> parameters = new HashMap<>();
			for(final String pair : exchange.getRequestURI().getRawQuery().split("&"))
			{
				final String[] nameAndValue = pair.split("=", 2);
				parameters.put(nameAndValue[0], URLDecoder.decode(nameAndValue.length > 1 ? nameAndValue[1] : "", StandardCharsets.UTF_8));
			}
			out.println("Subject: " + parameters.get("subject"));
			out.println(parameters.get("body").replace("<br>", "\n"));
			out.flush();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		EmailServer.start(System.out);
		System.out.println("Email stand-in listening on http://127.0.0.1:80/Email");
	}
}
