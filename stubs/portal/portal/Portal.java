package portal;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Starts and stops the portal stand-in; shared by the tests and the start command.
 * <pre>
 *   Portal.start();   // HTTP server (PortalHttp) and UGC upload server (PortalUgc) on free ports of 127.0.0.1;
 *                     // sets http.proxyHost=127.0.0.1, http.proxyPort=HTTP port and an empty http.nonProxyHosts,
 *                     // so every app request (any host, the code's fixed IP included) goes to the stand-in
 *   ...
 *   Portal.stop();    // stops both servers and restores the three properties
 * </pre>
 * Data: directory named by system property portal.data, default stubs/portal/data (portal.txt and files).
 */
public final class Portal {
	private static final String[] KEYS = { "http.proxyHost", "http.proxyPort", "http.nonProxyHosts" };
	private static final String[] saved = new String[KEYS.length];
	private static HttpServer http;
	private static PortalUgc ugc;

	private Portal() {
	}

	public static synchronized void start() throws IOException {
		if (http != null)
			return;
		ugc = new PortalUgc();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		http.createContext("/", new PortalHttp(new File(System.getProperty("portal.data", "stubs/portal/data")), ugc.port()));
		http.setExecutor(Executors.newCachedThreadPool(Portal::daemon));
		http.start();
		String[] values = { "127.0.0.1", "" + httpPort(), "" };
		for (int i = 0; i < KEYS.length; i++) {
			saved[i] = System.getProperty(KEYS[i]);
			System.setProperty(KEYS[i], values[i]);
		}
	}

	public static synchronized void stop() {
		if (http == null)
			return;
		http.stop(0);
		try {
			ugc.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		http = null;
		ugc = null;
		for (int i = 0; i < KEYS.length; i++) {
			if (saved[i] == null)
				System.clearProperty(KEYS[i]);
			else
				System.setProperty(KEYS[i], saved[i]);
		}
	}

	public static synchronized int httpPort() {
		return http.getAddress().getPort();
	}

	public static synchronized int ugcPort() {
		return ugc.port();
	}

	static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "portal");
		t.setDaemon(true);
		return t;
	}
}
