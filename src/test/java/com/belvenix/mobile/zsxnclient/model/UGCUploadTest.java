/*
 * Runs UGCUpload in two cases. The first uploads to the portal's UGC port, then parses the
 * temp.pkg file left in storage field by field. The second uploads to a one-shot local socket that
 * sends back two scripted replies, and checks which alert the activity shows. Each pass waits for
 * the alert dialog, because the result only appears after doupload returns.
 */
package com.belvenix.mobile.zsxnclient.model;

import static com.belvenix.mobile.zsxnclient.activity.UploadActivityTest.file;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.activity.AddFileActivity;
import com.belvenix.mobile.zsxnclient.activity.UploadActivityTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import portal.Portal;

public class UGCUploadTest extends PortalTestBase {
	/** Title, description (left out when empty) and files, at the offsets the header gives; the UGC stand-in accepts it. */
	@Test
	public void packsWhatTheServerReadsBack() throws Exception {
		UploadActivityTest.freshStorage();
		// The package is read back from this directory, so the directory is created before the
		// upload runs.
		new File(BusinessUtil.basepath).mkdirs();
		AddFileActivity a = Robolectric.buildActivity(AddFileActivity.class).setup().get();
		String pic = file("pic1.jpg", "p.jpg"), clip = file("clip.mp4", "v.mp4");
		// Two passes: one description with a space inside it, and one that is only a space. The
		// second trims to empty, so hasDesc is false and no content entry is expected.
		for (String desc : new String[] { "湖边 散步", " " }) {
			UploadInfo u = UploadActivityTest.draft("公园一日", "0", "3", pic, "");
			u.setDescription(desc);
			u.setDatetime("2020-01-02 03:04:05");
			// A second file entry, the clip, is borrowed from a throwaway draft. The package then
			// holds a picture and a video after the text entries.
			u.getFiles().add(UploadActivityTest.draft("", "0", "1", clip, "").getFiles().get(0));
			// Reset, so the dialog awaited below belongs to this pass and not the previous one.
			ShadowAlertDialog.reset();
			new UGCUpload(u, 7, "tester", "127.0.0.1", "" + Portal.ugcPort()).doupload(a);
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("上传成功！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

			byte[] p = Files.readAllBytes(new File(BusinessUtil.basepath, "temp.pkg").toPath());
			// Counts, offsets and lengths are little-endian 32-bit ints read through this buffer.
			// Single bytes are read from p directly.
			ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
			boolean hasDesc = desc.trim().length() > 0;
			String[] names = hasDesc ? new String[] { "title", "content", pic, clip } : new String[] { "title", pic, clip };
			// Expected type byte of each entry in order: 1 for the title, 2 for the description, 4
			// for the picture, 3 for the clip.
			int[] types = hasDesc ? new int[] { 1, 2, 4, 3 } : new int[] { 1, 4, 3 };
			assertEquals("UGCPKG", new String(p, 0, 6, StandardCharsets.US_ASCII));
			assertEquals(1, p[6]);
			assertEquals(names.length, b.getInt(7));
			// Layout: a 6-byte magic, a version byte at 6, the entry count at 7, then one 4-byte
			// offset per entry. With four entries the first entry starts at 11 + 16 = 27.
			int pos = 11 + 4 * names.length;
			for (int i = 0; i < names.length; i++) {
				// Each offset slot must point exactly at where the previous entry ended.
				assertEquals(pos, b.getInt(11 + 4 * i));
				assertEquals(types[i], p[pos]);
				// Entry header: type byte at pos, an unchecked byte at pos+1, the name length at
				// pos+2, the name from pos+6, then the data length right after the name.
				int nameLen = b.getInt(pos + 2);
				assertEquals(names[i], new String(p, pos + 6, nameLen, StandardCharsets.UTF_8));
				int len = b.getInt(pos + 6 + nameLen);
				// Skips 10 header bytes plus the name to land on the data. For example, the name
				// "title" moves pos by 15.
				pos += 10 + nameLen;
				// Text entries carry their UTF-8 bytes. File entries must match the file on disk
				// byte for byte.
				byte[] data = i == 0 ? "公园一日".getBytes(StandardCharsets.UTF_8) : types[i] == 2 ? "湖边 散步".getBytes(StandardCharsets.UTF_8)
						: Files.readAllBytes(new File(names[i]).toPath());
				assertArrayEquals(data, java.util.Arrays.copyOfRange(p, pos, pos + len));
				pos += len;
			}
			// Nothing may follow the last entry.
			assertEquals(p.length, pos);
		}
	}

	/** The server takes the task but its final reply is a file error (result 1): the screen says the upload failed. */
	@Test
	public void rejectedPackageShowsFailure() throws Exception {
		UploadActivityTest.freshStorage();
		new File(BusinessUtil.basepath).mkdirs();
		AddFileActivity a = Robolectric.buildActivity(AddFileActivity.class).setup().get();
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread server = new Thread(() -> {
			try (Socket s = ss.accept()) {
				DataOutputStream o = new DataOutputStream(s.getOutputStream());
				for (int r = 0; r < 2; r++) { // both replies at once: result 0 to the task, then 1 to the package
					// r goes both into the result element and into the third header int, so the
					// first reply carries result 0 and the second result 1.
					byte[] body = ("<response><taskid>20200102030405</taskid><result>" + r + "</result><offset>0</offset></response>").getBytes();
					// Five big-endian ints precede each body. The second is 20 + body length,
					// which covers the five-int header plus the body.
					for (int v : new int[] { 0x07091750, 20 + body.length, 0x00100001 + r, 1, 0 })
						o.writeInt(v);
					o.write(body);
				}
				// Draining the client's bytes until it closes keeps the socket open while the
				// upload sends its data.
				s.getInputStream().transferTo(OutputStream.nullOutputStream());
			} catch (IOException e) {
			}
		});
		// Daemon, so a thread still blocked in accept or read cannot keep the JVM alive after the
		// test.
		server.setDaemon(true);
		server.start();
		UploadInfo u = UploadActivityTest.draft("公园一日", "0", "3", file("pic1.jpg", "p.jpg"), "");
		u.setDatetime("2020-01-02 03:04:05");
		new UGCUpload(u, 7, "tester", "127.0.0.1", "" + ss.getLocalPort()).doupload(a);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("上传失败！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ss.close();
	}
}
