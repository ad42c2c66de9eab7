/*
 * Gives each org.app test class one HTTP server on an ephemeral port, started before and stopped
 * after the class, plus a new temporary folder per test. Tests build addresses with url and choose
 * the answer by path and query. GATE holds back chosen requests, and HITS counts every request
 * handled, so a test can tell how many actually reached the network.
 */
package org.app;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the org.app tests: a temporary folder and an HTTP server on 127.0.0.1. /echo answers {"m":method,"q":raw
 * body}; /img a PNG of w x h, red or (noise) random; /big 1 MiB + 1 bytes; other paths status s, body b in charset e.
 * A query holding "wait" is answered after GATE is released.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Starts with no permits, and each release lets one waiting request through. A waiting request
	 * gives up after 10 s and is answered anyway.
	 */
	public static final Semaphore GATE = new Semaphore(0);
	public static final AtomicInteger HITS = new AtomicInteger();
	/**
	 * Static, so url() works only between start and stop of the current class.
	 */
	private static HttpServer server;

	@BeforeClass
	public static void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool keeps a request parked on GATE from blocking the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ServerTestBase::handle);
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	public static String url(String pathAndQuery) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
	}

	/** PortalTestBase.await, for the org.app tests. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		PortalTestBase.await(done);
	}

	private static void handle(HttpExchange ex) throws IOException {
		HITS.incrementAndGet();
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		// Keys without '=' map to "", so "wait" and "noise" work as flags. Values are URL-decoded
		// as UTF-8; keys are not.
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			q.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		try {
			if (q.containsKey("wait"))
				GATE.tryAcquire(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		String path = ex.getRequestURI().getPath();
		int status = 200;
		byte[] body;
		if (path.equals("/echo")) {
			body = ("{\"m\":\"" + ex.getRequestMethod() + "\",\"q\":\"" + new String(ex.getRequestBody().readAllBytes(), "UTF-8")
					+ "\"}").getBytes("UTF-8");
		} else if (path.equals("/img")) {
			// A missing w or h makes parseInt throw NumberFormatException.
			BufferedImage img = new BufferedImage(Integer.parseInt(q.get("w")), Integer.parseInt(q.get("h")),
					BufferedImage.TYPE_INT_ARGB);
			// Seed 1 gives the same noise on every run, and the alpha bits are forced to opaque.
			Random r = new Random(1);
			for (int x = 0; x < img.getWidth(); x++)
				for (int y = 0; y < img.getHeight(); y++)
					img.setRGB(x, y, q.containsKey("noise") ? r.nextInt() | 0xff000000 : 0xffff0000);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			body = out.toByteArray();
		} else if (path.equals("/big")) {
			// One byte more than 1 MiB, all zeros, for size-limit tests.
			body = new byte[1024 * 1024 + 1];
		} else {
			status = Integer.parseInt(q.getOrDefault("s", "200"));
			// The body is encoded in the charset named by e, so e=GBK sends GBK bytes.
			body = q.getOrDefault("b", "").getBytes(q.getOrDefault("e", "UTF-8"));
		}
		// -1 tells HttpServer there is no body, whereas 0 would mean a chunked body of unknown
		// length.
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
