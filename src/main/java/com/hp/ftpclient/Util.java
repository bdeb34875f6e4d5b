package com.hp.ftpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class Util {

	/* one line up to LF, without CR LF; null at the end of the stream */
	static String read_line_from_InputStream(InputStream is) {

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Starts at -1 so that a read failure before any byte counts as the end of the stream.
		int c = -1;
		try {
			while ((c = is.read()) >= 0 && c != '\n') {
				buf.write(c);
			}
		} catch (IOException e) {
			/* taken as the end of the stream */
		}
		// A last line without LF is still returned; null comes only when no byte was read.
		if (c < 0 && buf.size() == 0) {
			return null;
		}
		byte[] b = buf.toByteArray();
		int len = b.length;
		if (len > 0 && b[len - 1] == '\r') {
			--len;
		}
		// The bytes are decoded with the platform default charset.
		return new String(b, 0, len);
	}
}
