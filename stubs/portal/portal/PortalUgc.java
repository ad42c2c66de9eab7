package portal;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the portal's UGC upload server (the peer of model.UGCUpload). Each connection sends
 * a task request (XML) and, after result 0, the package; the package is checked (UGCPKG header,
 * version, file count, offset table, entries, total size) and answered with result 0, 1 (file
 * error, offset = index of the faulty file) or 2 (request XML error).
 */
class PortalUgc implements Runnable {
	private static final int FLAG = 0x07091750, TASK = 0x00100001, UPLOAD = 0x00100002;
	private final ServerSocket server;

	PortalUgc() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Portal.daemon(this).start();
	}

	int port() {
		return server.getLocalPort();
	}

	void close() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Portal.daemon(() -> serve(s)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try (Socket c = s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
			DataOutputStream out = new DataOutputStream(c.getOutputStream());
			String xml = new String(read(in, TASK), StandardCharsets.UTF_8);
			String taskid = tag(xml, "taskid");
			long total = -1;
			try {
				total = Long.parseLong(tag(xml, "totalsize"));
			} catch (NumberFormatException e) {
				// 留作 -1：请求有误
			}
			boolean valid = xml.startsWith("<request>") && xml.endsWith("</request>") && !taskid.isEmpty()
					&& tag(xml, "filename").equals(taskid + ".pkg") && total > 11 && !tag(xml, "userid").isEmpty();
			reply(out, TASK, taskid, valid ? 0 : 2, 0);
			if (!valid)
				return;
			ByteBuffer body = ByteBuffer.wrap(read(in, UPLOAD));
			int size = body.getInt(), begin = body.getInt();
			byte[] pkg = new byte[body.remaining()];
			body.get(pkg);
			int bad = size != total || begin != 0 || pkg.length != total ? 0 : check(pkg);
			reply(out, UPLOAD, taskid, bad < 0 ? 0 : 1, Math.max(bad, 0));
		} catch (IOException e) {
			// 连接中断（取消上传）
		}
	}

	/** 检查包，正确返回 -1，否则返回出错文件的索引（文件头有误为 0） */
	static int check(byte[] p) {
		ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
		if (p.length < 11 || !new String(p, 0, 6, StandardCharsets.ISO_8859_1).equals("UGCPKG") || p[6] != 1)
			return 0;
		int n = b.getInt(7);
		if (n < 1 || 11 + 4L * n > p.length)
			return 0;
		int pos = 11 + 4 * n;
		for (int i = 0; i < n; i++) {
			try {
				int type = p[pos];
				if (b.getInt(11 + 4 * i) != pos || type < 1 || type > 5 || (i == 0) != (type == 1))
					return i;
				int nameLen = b.getInt(pos + 2);
				pos += 6 + nameLen;
				int dataLen = b.getInt(pos);
				pos += 4 + dataLen;
				if (nameLen < 1 || dataLen < 0 || pos > p.length || pos < 0)
					return i;
			} catch (IndexOutOfBoundsException e) {
				return i;
			}
		}
		return pos == p.length ? -1 : n - 1;
	}

	private static byte[] read(DataInputStream in, int command) throws IOException {
		int flag = in.readInt(), length = in.readInt(), cmd = in.readInt();
		in.readInt();
		in.readInt();
		if (flag != FLAG || cmd != command || length < 20)
			throw new IOException("bad message");
		byte[] body = new byte[length - 20];
		in.readFully(body);
		return body;
	}

	private static void reply(DataOutputStream out, int command, String taskid, int result, int offset) throws IOException {
		byte[] body = ("<response><taskid>" + taskid + "</taskid><result>" + result + "</result><offset>" + offset
				+ "</offset></response>").getBytes(StandardCharsets.UTF_8);
		out.writeInt(FLAG);
		out.writeInt(20 + body.length);
		out.writeInt(command);
		out.writeInt(1);
		out.writeInt(0);
		out.write(body);
		out.flush();
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : "";
	}
}
