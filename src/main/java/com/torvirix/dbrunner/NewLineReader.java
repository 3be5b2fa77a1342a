package com.torvirix.dbrunner;

import java.io.Closeable;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringWriter;

/**
 * Reads lines and keeps the line break that ended each one ("\n", "\r\n" or "\r"), so that
 * pre + line + post for every line, then pre + post once more at the end, gives back the input
 * exactly.
 */
public class NewLineReader implements Closeable {

	private final PushbackReader reader;
	private String postNewLine = "";

	public NewLineReader(Reader reader) {
		this.reader = new PushbackReader(reader);
	}

	/**
	 * The next line without its line break, or null at the end of the input.
	 */
	public String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		postNewLine = "";
		int c;
		while ((c = reader.read()) != -1) {
			if (c == '\n') {
				postNewLine = "\n";
				return line.toString();
			}
			if (c == '\r') {
				int next = reader.read();
				if (next == '\n') {
					postNewLine = "\r\n";
				} else {
					postNewLine = "\r";
					if (next != -1) {
						reader.unread(next);
					}
				}
				return line.toString();
			}
			line.append((char) c);
		}
		return line.length() > 0 ? line.toString() : null;
	}

	/**
	 * The line break that goes before the line just read; the breaks are all kept after their
	 * lines, so this is empty.
	 */
	public String getPreNewLine() {
		return "";
	}

	/**
	 * The line break that ended the line just read, empty for a last line without one.
	 */
	public String getPostNewLine() {
		return postNewLine;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	public static String readAll(Reader reader) throws IOException {
		StringWriter writer = new StringWriter();
		reader.transferTo(writer);
		return writer.toString();
	}
}
