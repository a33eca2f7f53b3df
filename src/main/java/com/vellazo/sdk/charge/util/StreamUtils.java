/*
 * A static helper with no instances that drains an InputStream into a String.
 */
package com.vellazo.sdk.charge.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {
	private StreamUtils() {
	}

	/** Reads the stream to its end as UTF-8 and closes it. */
	public static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies 4 KB at a time; the loop ends on -1 at the end of the stream, and also on a read
		// of 0 bytes.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		// The stream is closed only when reading succeeds; if read throws, the caller still owns
		// the stream.
		in.close();
		return out.toString("UTF-8");
	}
}
