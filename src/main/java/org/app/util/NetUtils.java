package org.app.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public class NetUtils {

	/**
	 * A client whose connect, read and connection-wait timeouts are timeout ms; it follows the JVM's proxy settings.
	 * It speaks http only: httpclient's SSL factory cannot load beside the older org.apache.http classes of the
	 * Android jar, so an https request fails with an IOException.
	 */
	public static HttpClient getHttpClient(int timeout) {
		// One value bounds three waits: the socket connect, each socket read, and taking a
		// connection from the manager.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
				.setConnectionRequestTimeout(timeout).build();
		// The manager holds a single connection, and only "http" is registered, so no other scheme
		// has a socket factory.
		BasicHttpClientConnectionManager manager = new BasicHttpClientConnectionManager(RegistryBuilder
				.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		// useSystemProperties makes the builder read the proxy and other standard JVM networking
		// properties.
		return HttpClientBuilder.create().useSystemProperties().setConnectionManager(manager)
				.setDefaultRequestConfig(config).build();
	}

	/** A connection to url that gives up after 10 s connecting or 20 s without data. */
	public static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		return conn;
	}

	/**
	 * No timeouts are set here, unlike openConnection; the caller closes the stream.
	 */
	public static InputStream getInputStream(String url) throws IOException {
		return new URL(url).openStream();
	}
}
