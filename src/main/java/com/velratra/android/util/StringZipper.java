package com.velratra.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Packs a string for upload: its UTF-8 bytes, gzip-compressed.
 */
public class StringZipper {

	public static byte[] zipStringToBytes(String input) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(input.getBytes("UTF-8"));
		gzip.close();
		return bytes.toByteArray();
	}
}
