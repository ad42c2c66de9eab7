/*
 * String helpers that treat null input as empty text: trimming, number parsing with a default,
 * e-mail checks, MD5 hex digests, file-extension extraction and byte-count formatting.
 */
package com.belvenix.mobile.utils;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class StringUtil {
	/**
	 * Word characters, dots, plus and minus before the at sign, then at least two dot-separated
	 * domain labels.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/** null 变为 ""，其余（字符串或数字）转成去掉首尾空白的字符串 */
	public static String StrTrim(Object o) {
		return o == null ? "" : o.toString().trim();
	}

	public static int parseStrToInt(String s, int defValue) {
		try {
			// Null becomes "", which fails parsing and returns defValue; " 42 " gives 42, and
			// out-of-range text also gives defValue.
			return Integer.parseInt(StrTrim(s));
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public static long parseStrToLong(String s, long defValue) {
		try {
			return Long.parseLong(StrTrim(s));
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}

	/** 32 位小写十六进制的 MD5 */
	public static String MD5Encode(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(StrTrim(s).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** Extension of the last path segment of a file name or URL (query and fragment ignored), "" when none. */
	public static String getFileExtName(String name) {
		// E.g. "dir/photo.jpg?size=2" becomes "dir/photo.jpg", then "photo.jpg", giving "jpg";
		// "dir.v2/readme" gives "".
		String s = StrTrim(name).replaceAll("[?#].*$", "");
		s = s.substring(s.lastIndexOf('/') + 1);
		int dot = s.lastIndexOf('.');
		return dot < 0 ? "" : s.substring(dot + 1);
	}

	/** 字节数（字符串）转为 B/KB/MB/GB/TB 表示 */
	public static String readableFileSize(String size) {
		long n = parseStrToLong(size, 0);
		if (n <= 0)
			return "0B";
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		// Picks the unit from log base 1024, capped at TB: "1536" gives g = 1, so 1536/1024 = 1.5,
		// shown as "1.5KB".
		int g = Math.min((int) (Math.log10(n) / Math.log10(1024)), units.length - 1);
		return new DecimalFormat("#,##0.#").format(n / Math.pow(1024, g)) + units[g];
	}
}
