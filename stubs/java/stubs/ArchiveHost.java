// Stand-in for the archive host that the app names (no such server can be had here): a small HTTP
// server on this machine that serves the files of one folder by URL path and answers 404 for the
// rest. The app reaches it unchanged, through the JVM's http.proxyHost / http.proxyPort.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ArchiveHost
{
	private final HttpServer server;

	/** Serves root on a free port of 127.0.0.1 and points the JVM's HTTP proxy at it. */
	public ArchiveHost(final File root) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
			if (inside && file.isFile())
			{
				byte[] body = Files.readAllBytes(file.toPath());
				// Not image/*: the JVM's URL.getContent() would turn that into an AWT ImageProducer,
				// where Android gives the InputStream that the app reads.
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(body);
				}
			}
			else
			{
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop()
	{
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
