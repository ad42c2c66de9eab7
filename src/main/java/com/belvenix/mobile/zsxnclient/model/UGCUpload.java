/*
 * Packs a report's title, optional trimmed description and attachment files into one package file,
 * then uploads that package over a TCP socket in two request and response rounds. doupload must
 * come first: packageFile writes the package and sets totalsize, and only then does UploadThread
 * call upload. upload sends a task request, reads back a result and offset, and streams the
 * package from that offset. Outcome goes to AddFileActivity.setProgressStatus as 0 in progress, 1
 * done, 2 failed or 3 cancelled. cancel, called from another thread, shares socket and mIsCancel
 * with the worker.
 */
package com.belvenix.mobile.zsxnclient.model;

import android.text.TextUtils;
import android.util.Log;

import com.belvenix.mobile.utils.StringUtil;
import com.belvenix.mobile.zsxnclient.activity.AddFileActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

public class UGCUpload {
	private String tag = "UGCUpload";

	/**
	 * Five ints written and read through DataOutputStream and DataInputStream, high byte first,
	 * which gives the 20 bytes recorded in SIZE. dwLength counts header plus body, so a 100-byte
	 * body gives 120.
	 */
	private class MSG_HEADER {
		int dwFlag; // = 0x07091750;
		int dwLength; // = sizeof(MSG_HEADER) + xxx;
		int dwCommandID;
		int dwVersion;
		int dwReverse;
		int SIZE = 20;

		public MSG_HEADER() {
			this.dwFlag = 0x07091750;
		}

		public int sendmsg(DataOutputStream dos) throws IOException {
			// send header
			dos.writeInt(dwFlag);
			dos.writeInt(dwLength);
			dos.writeInt(dwCommandID);
			dos.writeInt(dwVersion);
			dos.writeInt(dwReverse);
			return 0;
		}

		/**
		 * Fills all five fields from the stream; readBody then relies on dwLength alone to size
		 * the body that follows.
		 */
		public int readmsg(DataInputStream dis) throws IOException {
			// read header
			dwFlag = dis.readInt();
			dwLength = dis.readInt();
			dwCommandID = dis.readInt();
			dwVersion = dis.readInt();
			dwReverse = dis.readInt();

			return 0;
		}
	}
	/**
	 * Package header values: a six-character marker, version byte 1, and the entry count that
	 * packageFile sets.
	 */
	private class UGC_FILE_HEADER {
		String chUGCFlag; // ="UGCPKG";
		byte chVersion; // =1;
		int dwFileCount;

		UGC_FILE_HEADER() {
			chUGCFlag = "UGCPKG";
			chVersion = 1;
		}
	}

	private static final String basepath = BusinessUtil.basepath;
	private static String pkgfilename = "temp.pkg";
	/**
	 * The package always lives at basepath/temp.pkg; packageFile deletes and rebuilds it, and
	 * upload reopens it by the same path.
	 */
	private static String pkgFullname = basepath + "/" + pkgfilename;
	private UploadInfo reportInfo;
	/**
	 * Package length in bytes. It is set at the end of packageFile, then used by upload both as
	 * the announced total size and to work out the length still to send.
	 */
	private int totalsize;

	/**
	 * These defaults are always replaced by the constructor's host and port arguments.
	 */
	private String UGC_SERVER_HOST ="203.0.113.10" ;
	private int UGC_SERVER_PORT =7120;

	private String username;
	private int userid;
	private String contactName = "";
	private String contactPhone = "";

	/**
	 * Set by cancel on the caller's thread and read by the worker, both in the send loop and when
	 * an exception is classified in run.
	 */
	private boolean mIsCancel = false;


	/* 任务创建请求(请求后 UGC 会建立任务事务) */
	int MSG_CMD_TASK = 0x00100001;
	// 回复 <response><taskid>任务id</taskid><result>0/1/2</result><offset>12</offset>
	// </response>
	// result 为 0 表示 UGC 收到的信息足以完成任务， 1 为文件错误， 2 为xml错误
	// 当 result==1 时 offset 表示出错的文件索引（0 为第一个）

	/* 文件发送请求 */
	int MSG_CMD_UPLOAD = 0x00100002;

	private Socket socket = null;
	private AddFileActivity addFileActivity;
	
	/**
	 * port is parsed with Integer.valueOf, so a non-numeric port throws NumberFormatException
	 * here, before any packaging happens.
	 */
	public UGCUpload(UploadInfo reportInfo, int userid, String username,String host,String port) {
		this.reportInfo = reportInfo;
		this.username = username;
		this.userid = userid;
		contactName = reportInfo.getUserName();
		contactPhone = reportInfo.getUserPhone();
		UGC_SERVER_HOST =host;
		UGC_SERVER_PORT =Integer.valueOf(port);
	}

	/**
	 *  将要发送的文件打包
	 * @param reportInfo
	 * @return
	 * @throws Exception
	 */
	private int packageFile(UploadInfo reportInfo) throws Exception {
		// Any earlier package is removed first. If any attachment path does not exist, it returns
		// 1 without writing a new package; otherwise it returns 0. Layout: an 11-byte header, one
		// 4-byte offset slot per entry, then the entries in the order title, description,
		// attachments.
		File pkgfile = new File(pkgFullname);
		if (pkgfile.exists())
			pkgfile.delete();

		ArrayList<FileItem> files = reportInfo.getFiles();

		// 检查所有附件是否存在
		for (int i = 0; i < files.size(); i++) {
			String filename = files.get(i).getFilename();
			File file = new File(filename);
			if (!file.exists()) {
				return 1; // 文件不存在
			}
		}
		// 标题
		int filecount = 1;
		// 如果有内容再加1
		if (!"".equals(StringUtil.StrTrim(reportInfo.getDescription()))) {
			filecount++;
		}

		// 再加上附件文件
		filecount += files.size();

		// 文件头
		UGC_FILE_HEADER fileheader = new UGC_FILE_HEADER();
		// Example: a title, a non-blank description and 2 attachments give filecount 4, with one
		// offset slot reserved for each entry.
		fileheader.dwFileCount = filecount;

		// 读取文件数据并打包到pkgfile
		@SuppressWarnings("resource")
		RandomAccessFile file = new RandomAccessFile(pkgFullname, "rw");

		// 写文件头标识UGCPKG（6个字节）1个字节版本号，4个字节文件数，偏移表为文件数*4B
		writeHeader(file, fileheader);
		int fileOffSet[] = new int[filecount];

		// 先用占位符标记offset信息，在最后再写入正确的offset信息
		for (int i = 0; i < filecount; i++) {
			// The slots are zero-filled only to reserve space; the real offsets replace them once
			// each entry's start is known.
			file.writeInt(0);
		}
		// 把标题放在第一位
		int index = 0;

		String name = "title";

		String content = reportInfo.getTitle();
		// Offsets are absolute positions in the package, so the title always starts at 11 + 4 *
		// filecount, which is 27 for 4 entries.
		fileOffSet[index++] = (int) file.getFilePointer();
		writefile(file, (byte) 1, (byte) 0, name, content);

		String desc = StringUtil.StrTrim(reportInfo.getDescription());

		// 如果有内容再写入描述
		if (!"".equals(desc)) {
			// The description entry is written only when its trimmed text is non-blank, matching
			// the earlier filecount increment so slots and entries stay equal in number.
			name = "content";
			fileOffSet[index++] = (int) file.getFilePointer();
			writefile(file, (byte) 2, (byte) 0, name, desc);
		}
		byte filetype = 0;
		for (int i = 0; i < files.size(); i++) {
			FileItem fileitem = files.get(i);
			String filename = fileitem.getFilename();

			fileOffSet[index++] = (int) file.getFilePointer();
			// Each attachment's entry type byte comes from its type string, and its entry data is
			// the file's raw bytes.
			filetype = getFileType(fileitem.getFiletype());
			writeAttfile(file, filetype, (byte) 0, filename);
		}
		// 回写文件全长及偏移地址信息
		totalsize = (int) file.getFilePointer();
		// Seeks past the 6-byte marker, the version byte and the 4-byte count to the offset table.
		// The offsets are then written low byte first through intToByteArray.
		int headerLength = 11; // 6 + 1 + 4
		file.seek(headerLength);
		for (int i = 0; i < filecount; i++) {
			file.write(intToByteArray(fileOffSet[i]), 0, 4);
		}
		file.close();
		return 0;
	}

	/**
	 * 写附件文件
	 * @param file     
	 * @param type     文件类型(3)
	 * @param xz       旋转信息(0)
	 * @param filename 附件文件名字
	 * @throws IOException   IO异常
	 */
	private void writeAttfile(RandomAccessFile file, byte type, byte xz,
			String filename) throws IOException {
		// Entry layout: type byte, rotation byte, 4-byte little-endian name length, name bytes,
		// 4-byte little-endian data length, then the data. Here the name is the attachment's full
		// path as given.
		file.writeByte(type); // 文本类型写入的字节数根据版本可以扩展成固定长度
		file.writeByte(xz);
		byte[] filenameBytes = filename.getBytes();
		file.write(intToByteArray(filenameBytes.length), 0, 4); // 文本长度
		file.write(filenameBytes, 0, filenameBytes.length);

		// 文件长度
		File att = new File(filename);
		// The data length is taken from the File before copying, so the size field is written
		// ahead of the bytes it describes.
		file.write(intToByteArray((int) att.length()), 0, 4);

		// 附件直接copy到文件
		byte databuf[] = new byte[1024];
		FileInputStream fileInputStream = new FileInputStream(att);
		try {
			System.out.println("复制文件:" + filename + ", 长度："
					+ fileInputStream.available() + "字节");

			// Copies whole 1024-byte blocks while at least that many bytes report as available,
			// then copies the rest one byte at a time until read returns -1.
			while (fileInputStream.available() >= 1024) {
				fileInputStream.read(databuf);
				file.write(databuf, 0, databuf.length);
			}
			// 读取剩余字节
			int thebyte = 0;
			while ((thebyte = fileInputStream.read()) != -1) {
				file.writeByte(thebyte);
			}
		} finally {
			fileInputStream.close();
		}

	}

	/**
	 * Maps the attachment type string to an entry type byte: "1" gives 3, "3" gives 4 and "2"
	 * gives 5. Any other value, including null, keeps the default of 3.
	 */
	private byte getFileType(String str){
		byte type =3;
		if("1".equals(str)){//视频
			type = 3;
		}else if("3".equals(str)){//图集
			type = 4;
		}else if("2".equals(str)){//音频
			type = 5;
		}
		return type;
	}
	/**
	 * 写字段内容
	 * @param file
	 * @param type    字段类型（标题为1，内容为2）
	 * @param xz      旋转信息
	 * @param name    字段名（title、content）
	 * @param content 字段内容
	 * @throws Exception  异常
	 * 
	 */
	private void writefile(RandomAccessFile file, byte type, byte xz,
			String name, String content) throws Exception {
		// Same entry layout as writeAttfile, but the data is the content string encoded with the
		// platform default charset instead of a file's bytes.
		file.writeByte(type); // 文本类型写入的字节数根据版本可以扩展成固定长度
		file.writeByte(xz);
		file.write(intToByteArray(name.length()), 0, 4); // 文本长度
		file.write(name.getBytes(), 0, name.length());

		// 读取内容
		file.write(intToByteArray(content.getBytes().length), 0, 4);
		file.write(content.getBytes(), 0, content.getBytes().length);

	}

	/**
	 * 写文件头标识UGCPKG（6个字节）1个字节版本号，4个字节文件数
	 * @param file
	 * @param header
	 * @throws IOException
	 */
	private void writeHeader(RandomAccessFile file, UGC_FILE_HEADER header)
			throws IOException {
		// Writes 11 bytes: the marker, the version, then the count low byte first. That length is
		// why packageFile seeks to 11 for the offset table.
		file.write(header.chUGCFlag.getBytes(), 0, header.chUGCFlag.length());
		file.writeByte(header.chVersion);
		file.write(intToByteArray(header.dwFileCount), 0, 4);

	}

	/**
	 *  int转换byte数组
	 * @param i  int值
	 * @return
	 */
	public byte[] intToByteArray(int i) {
		// Little-endian order: 0x01020304 gives the bytes 04 03 02 01. The package file uses this
		// order, while the socket headers use writeInt's high-byte-first order.
		byte[] result = new byte[4];
		// 低位在前
		result[3] = (byte) ((i >> 24) & 0xff);
		result[2] = (byte) ((i >> 16) & 0xff);
		result[1] = (byte) ((i >> 8) & 0xff);
		result[0] = (byte) (i & 0xff);

		return result;
	}

	/**
	 * 上传UGC  
	 * @param addFileActivity
	 * @throws Exception
	 */
	public void doupload(AddFileActivity addFileActivity) throws Exception {
		// Packaging runs on the caller's thread; only the network exchange moves to UploadThread.
		this.addFileActivity =addFileActivity;
		// A missing attachment (packageFile returns 1) is reported as a failed upload and nothing is sent.
		if (packageFile(reportInfo) != 0) {
			addFileActivity.setProgressStatus(2, 0, 0);
			return;
		}
		// ugcUpload must be set before start, because run uses it right away.
		uploadThread = new UploadThread();
		uploadThread.ugcUpload = this;
		uploadThread.start();
	}

	// 上传
	public UploadThread uploadThread;

	/**
	 * Runs upload on its own thread. Any exception becomes status 3 if a cancel was requested and
	 * status 2 otherwise, and the shared socket is closed in every case.
	 */
	private class UploadThread extends Thread {
		public UGCUpload ugcUpload = null;

		@Override
		public void run() {
			try {
				ugcUpload.upload(Thread.currentThread());
			} catch (Exception e) {
				if (mIsCancel) { // 取消
					addFileActivity.setProgressStatus(3, 0, 0);
				} else { // 上传失败
					addFileActivity.setProgressStatus(2, 0, 0);
				}
				e.printStackTrace();
			} finally {
				try {
					if (socket != null)
						socket.close();
				} catch (IOException e) {
				}
			}

		}
	};

	/**
	 * Keeps reading until buf is completely filled, and throws IOException if a read returns no
	 * bytes first.
	 */
	private void readBuf(DataInputStream dis, byte[] buf) throws IOException {
		int toread = buf.length;
		int offset = 0;

		while (toread > 0) {
			int readlen = dis.read(buf, offset, toread);
			if (readlen <= 0) {
				throw new IOException();
			}
			offset += readlen;
			toread -= readlen;
		}
	}

	/**
	 * Reads the body that follows a header: dwLength minus the 20 header bytes, in chunks of at
	 * most 1024 via readFully. For example, dwLength 90 reads 70 bytes. A length below 20 is
	 * rejected before anything is read.
	 */
	private byte[] readBody(DataInputStream dis, MSG_HEADER header) throws IOException {
		if (header.dwLength < header.SIZE) {
			throw new IOException("invalid message length: " + header.dwLength);
		}
		int remaining = header.dwLength - header.SIZE;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			dis.readFully(chunk, 0, n);
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * Removes dashes, colons and spaces, so "ab-cd:ef gh" becomes "abcdefgh"; the result names
	 * both the task and the package file on the server.
	 */
	private String getTaskid(String time){
    	return time.replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");

    }
	// 上传
	public void upload(Thread thread) throws Exception {
		// With true as the third argument this is a stream socket. It is stored in the field so
		// that cancel and run's finally block can close it.
		socket = new Socket(UGC_SERVER_HOST, UGC_SERVER_PORT, true);

		DataInputStream dis = new DataInputStream(new BufferedInputStream(
				socket.getInputStream()));
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
				socket.getOutputStream()));
		
		String taskid = getTaskid(reportInfo.getDatetime());
		// The user name, contact and phone are HTML-escaped before going into the XML. totalsize
		// tells the server the full package length.
		String msg = String
				.format("<request><taskid>%s</taskid><filename>%s.pkg</filename><totalsize>%d</totalsize><userid>%d</userid><username>%s</username><contact>%s</contact><phone>%s</phone><platform>android</platform><restart>no</restart></request>",
						taskid, taskid, totalsize, userid, TextUtils.htmlEncode(username),
						TextUtils.htmlEncode(contactName), TextUtils.htmlEncode(contactPhone));
		byte[] msgBytes = msg.getBytes();

		MSG_HEADER req = new MSG_HEADER();
		req.dwCommandID = MSG_CMD_TASK;
		req.dwVersion = 1;
		// The length uses the encoded byte count, not msg.length(), so any multi-byte characters
		// are counted correctly.
		req.dwLength = req.SIZE + msgBytes.length;
		req.sendmsg(dos);
		dos.write(msgBytes, 0, msgBytes.length);
		dos.flush();
		Log.v("abc", msg.length() + "");
		MSG_HEADER resp = new MSG_HEADER();
		resp.readmsg(dis);

		byte buf[] = readBody(dis, resp);

		String msgcontent = new String(buf);
		HashMap<String, String> dataMap = new HashMap<String, String>();
		// The reply fields land in dataMap. A result of "0" lets the upload go ahead, and its
		// offset is then used as the byte position to resume from.
		WAPI.parse_upload_result(msgcontent, dataMap);

		// 0表示成功，断点续传
		if ("0".equals(StringUtil.StrTrim(dataMap.get("result")))) {
			// A missing or non-numeric offset falls back to 0, so the whole package is sent.
			// Example: totalsize 5000 and offset 2000 leave 3000 bytes to send.
			int beginoffset = StringUtil.parseStrToInt(
					StringUtil.StrTrim(dataMap.get("offset")), 0);
			int uploadFileLength = totalsize - beginoffset;
			Log.v(tag, "length:" + uploadFileLength);
			// 文件发送请求
			MSG_HEADER req2 = new MSG_HEADER();
			req2.dwCommandID = MSG_CMD_UPLOAD;
			req2.dwVersion = 1;
			// The declared length is the 20-byte header, two 4-byte ints (total size and start
			// offset) and the remaining package bytes; 3000 bytes left gives 3028.
			req2.dwLength = req2.SIZE + 4 + 4 + uploadFileLength;
			req2.sendmsg(dos);
			dos.writeInt(totalsize);
			dos.writeInt(beginoffset);
			dos.flush();

			// 读文件发送
			RandomAccessFile f = new RandomAccessFile(pkgFullname, "r");
			f.seek(beginoffset);
			byte databuf[] = new byte[1024];
			int readlen;
			int len = uploadFileLength;
			while (len > 0) {
				// A cancel is checked before each chunk; the socket is closed when run() ends.
				if (thread.isInterrupted() || mIsCancel) {
					f.close();
					addFileActivity.setProgressStatus(3, 0, 0);
					return;
				}
				// Each read asks for at most 1024 bytes. len shrinks by the count actually read,
				// and progress reports the bytes sent so far against uploadFileLength.
				if (len > 1024) {
					readlen = 1024;
				} else {
					readlen = len;
				}
				readlen = f.read(databuf, 0, readlen);
				dos.write(databuf, 0, readlen);
				dos.flush();
				len -= readlen;
				addFileActivity.setProgressStatus(0, uploadFileLength,uploadFileLength - len);
			}
			f.close();
			
			// After the data, the server replies with a second header and body, whose result
			// chooses status 1 or 2.
			MSG_HEADER resp2 = new MSG_HEADER();
			resp2.readmsg(dis);

			byte buf2[] = readBody(dis, resp2);

			String msgcontent2 = new String(buf2);

			HashMap<String, String> dataMap2 = new HashMap<String, String>();
			WAPI.parse_upload_result(msgcontent2, dataMap2);
			// <response><taskid>任务id</taskid><result>0/1/2</result></response>
			// 当 result==1 时 offset 表示出错的文件索引（0 为第一个）

			// 0表示成功
			if ("0".equals(StringUtil.StrTrim(dataMap2.get("result")))) {
				addFileActivity.setProgressStatus(1, uploadFileLength,
						uploadFileLength);
			} else {
				addFileActivity.setProgressStatus(2, 0, 0);
			}

		} else {
			// Any first result other than "0" ends here with status 2, and no package data is
			// sent.
			addFileActivity.setProgressStatus(2, 0,
					0);
		}
	}

	// 停止
	public void cancel() {
		// mIsCancel is set before the socket is closed, so the exception that closing causes in a
		// blocked worker is reported by run as status 3 rather than 2.
		try {
			mIsCancel = true;
			if (socket != null) {
				socket.close();
			}
			uploadThread.interrupt();
		} catch (Exception e) {

		}

	}
}
