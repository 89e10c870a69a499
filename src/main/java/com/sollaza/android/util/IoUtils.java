/*
 * The reader copies the file into memory through a buffer and decodes it once, at the end. The
 * writer replaces whatever the file held before. Both close their stream in finally, even when
 * reading or writing throws.
 */
package com.sollaza.android.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes UTF-8 text files in the app's private files directory.
 */
public class IoUtils {

	public static String readStringFromFile(String fileName, Context ctx) throws IOException {
		InputStream in = ctx.openFileInput(fileName);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// Decoding only after every byte is read keeps a multi-byte character that is split
			// across two reads intact.
			return out.toString("UTF-8");
		}
		finally {
			in.close();
		}
	}

	public static void writeStringToFile(String fileName, String data, Context ctx) throws IOException {
		OutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(data.getBytes("UTF-8"));
		}
		finally {
			out.close();
		}
	}
}
