/*
 * Static helpers that read a file into bytes, format byte arrays as hex and ASCII dumps, map
 * between text offsets and line numbers, parse '#' marks in names, and decode little-endian 16-bit
 * and 32-bit values. The methods share no state.
 */
package com.rentatec.nfs.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Helper {

	/**
	 * Reads the contents of a file to a byte array
	 * 
	 * @param file	the file to read
	 * @return		the content of the file
	 * @throws IOException
	 */
	public static byte[] getBytesFromFile(final File file) throws IOException {
		// The buffer is sized from file.length() cast to int, and reading stops when it is full or
		// the stream ends; if the stream ends early, the tail stays zero.
		final InputStream is = new FileInputStream(file);

		// Get the size of the file
		final long length = file.length();

		// Create the byte array to hold the data
		final byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than requested, so offset advances by each partial count.
		while (offset < bytes.length
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		// Close the input stream and return bytes
		is.close();
		return bytes;
	}

	/**
	 * Appends a dump of cntBytes bytes, starting at pos and 16 per row, to three parallel
	 * builders: one address, one hex and one ASCII line per row, so they stay aligned line by
	 * line. The lookup tables are rebuilt on every call.
	 */
	public static void writeBytes(final StringBuilder address, final StringBuilder hex, final StringBuilder asc, final byte[] bytes, final int pos,
			final int cntBytes) {
		int numWritten;
		final String[] hexCodes = new String[256];
		final char[] ascCodes = new char[256];
		numWritten = 0;
		int b;
		String s;
		// Bytes -128..127 are indexed as b+128. A negative byte gives eight hex digits, so only
		// the last two are kept: -1 becomes " FF", and 5 becomes " 05".
		for (b = -128; b <= 127; b++) {
			hexCodes[b + 128] = Integer.toHexString(b).toUpperCase();
			if (hexCodes[b + 128].length() < 2) {
				hexCodes[b + 128] = " 0" + hexCodes[b + 128];
			} else if (hexCodes[b + 128].length() > 2) {
				hexCodes[b + 128] = " "
						+ hexCodes[b + 128].substring(hexCodes[b + 128]
								.length() - 2);
			} else {
				hexCodes[b + 128] = " " + hexCodes[b + 128];
			}

			// Negative bytes and codes below 32 show as '.'; values 32..127 show as the character
			// itself.
			if (b < -31) {
				ascCodes[b + 128] = '.';
			} else if (b < 32) {
				ascCodes[b + 128] = '.';
			} else {
				ascCodes[b + 128] = (char) b;
			}
		}
		int cntShown;
		int h;
		// Addresses use 4 hex digits while the last address shown stays below 60000, otherwise 6.
		int maxAddressLength = pos + cntBytes < 60000 ? 4 : 6;
		while (numWritten < cntBytes) {
			// Example: pos 0x10 with numWritten 16 gives "0x0020" when four digits are used.
			s = "00000000" + Integer.toHexString(pos + numWritten);
			s = s.substring(s.length() - maxAddressLength);
			address.append("0x" + s + "\n");
			if (cntBytes - numWritten > 16) {
				cntShown = 16;
			} else {
				cntShown = cntBytes - numWritten;
			}
			// The first byte of a row drops its leading space, and a short last row is padded with
			// three spaces per missing byte, so every hex line is 47 characters wide.
			hex.append(hexCodes[bytes[pos + numWritten] + 128].substring(1));
			for (h = 1; h < cntShown; h++) {
				hex.append(hexCodes[bytes[pos + numWritten + h] + 128]);
			}
			for (h = cntShown; h < 16; h++) {
				hex.append("   ");
			}
			hex.append("\n");
			for (h = 0; h < cntShown; h++) {
				asc.append(ascCodes[bytes[pos + numWritten + h] + 128]);
			}
			asc.append("\n");

			numWritten += cntShown;
		}
	}

	/**
	 * Counts newlines before pos, clamped to the length, giving a zero-based line: in "a\nb", pos
	 * 2 gives 1.
	 */
	public static int getLineNumber(final String s, final int pos) {
		final int len = s.length();
		int lineNo = 0;
		int pos1 = pos;
		if (len < pos1) {
			pos1 = len;
		}
		for (int i = 0; i < pos1; i++) {
			if (s.charAt(i) == '\n') {
				lineNo++;
			}
		}
		return lineNo;
	}

	/**
	 * Returns the text offset of the beginning of the given line
	 * 
	 * @param s
	 *            the text to search
	 * @param searchLineNo
	 *            the line number; 0 returns 0
	 * @return the offset, or -1 if the line does not exist
	 */
	public static int getTextOffset(final String s, final int searchLineNo) {
		final int len = s.length();
		int offset = 0;
		int lineNo = 0;
		if (searchLineNo != lineNo) {
			for (int i = 0; i < len; i++) {
				if (s.charAt(i) == '\n') {
					lineNo++;
					if (searchLineNo == lineNo) {
						offset = i + 1;
						break;
					}
				}
			}
			// After a search, offset 0 means not found, because every line after the first starts
			// at offset 1 or later.
			if (offset == 0) {
				return -1;
			}
		}
		return offset;
	}

	/**
	 * Only negative values are trimmed to len digits, from their 16-digit two's-complement form;
	 * positive values are not padded. toHex(255, 8) gives "ff", and toHex(-1, 2) gives "ff".
	 */
	public static String toHex(final long l, final int len) {
		String s = Long.toHexString(l);
		if (l < 0) {
			s = s.substring(s.length() - len);
		}
		return s;
	}

	public static String toHex(final int l, final int len) {
		// Widening to long gives a negative int 16 hex digits before it is trimmed.
		String s = Long.toHexString(l);
		if (l < 0) {
			s = s.substring(s.length() - len);
		}
		return s;
	}

	public static String arrayToString(final long[] l) {
		final StringBuilder bld = new StringBuilder();
		for (final long l1 : l) {
			bld.append(" 0x" + toHex(l1, 8));
		}
		// Drops the leading space of the first entry; an empty array makes substring(1) throw
		// StringIndexOutOfBoundsException.
		return bld.toString().substring(1);
	}

	public static String arrayToStringBytes(final int[] l) {
		final StringBuilder bld = new StringBuilder();
		for (final long l1 : l) {
			bld.append(" 0x" + toHex(l1, 2));
		}
		return bld.toString().substring(1);
	}

	public static String isTextFollowing(final byte[] bytes, final int cnt) {
		final int minAscii = 3;
		int numAscii = 0;
		// Scans from cnt to the first zero byte, stopping before the last array element. Returns
		// the run as a string if it has at least three bytes, all in 0x20..0x7F; otherwise it
		// returns null.
		for (int i = cnt; i < bytes.length - 1 && bytes[i] != 0; i++) {
			if (bytes[i] < 0x20 || bytes[i] >= 0x80) {
				return null;
			}
			numAscii++;
		}
		if (numAscii >= minAscii) {
			return new String(bytes, cnt, numAscii);
		} else {
			return null;
		}
	}

	/**
	 * getInner("a[bc]d", '[', ']') returns "bc". The end mark is searched behind the begin mark, so
	 * getInner("a'bc'd", '\'', '\'') returns "bc" too.
	 */
	public static String getInner(final String s, final char cBegin,
			final char cEnd) {
		final int pos1 = s.indexOf(cBegin);
		if (pos1 < 0) {
			return null;
		}
		final int pos2 = s.indexOf(cEnd, pos1 + 1);
		if (pos2 < 0) {
			return null;
		}
		return s.substring(pos1 + 1, pos2);
	}

	public static int getMark(final String s) throws NumberFormatException {
		// No '#' gives 0 and a trailing '#' gives 0x8000; otherwise the decimal text after the
		// first '#' is parsed, so "a#12" gives 12 and "a#x" throws.
		int pos = s.indexOf('#');
		if (pos < 0) {
			return 0;
		} else if (pos == s.length() - 1) {
			// default if nothing following '#'
			return 0x8000;
		} else {
			return Integer.valueOf(s.substring(pos + 1));
		}
	}

	public static String removeMark(final String s) {
		// Keeps the text before the first '#': "a#12" gives "a".
		final int pos = s.indexOf('#');
		if (pos < 0) {
			return s;
		} else {
			return s.substring(0, pos);
		}
	}

	public static String writeBytes(final String prefix, final int[] bytes) {
		// Uppercase hex, padded to two digits only when a value has one digit, 16 per line, each
		// line starting with prefix; after a multiple of 16 values the result ends with a newline
		// and a bare prefix.
		int numPerLine = 0;
		final StringBuilder bld = new StringBuilder(prefix);
		for (int i = 0; i < bytes.length; i++) {
			String s = Integer.toHexString(bytes[i]).toUpperCase();
			if (s.length() == 1) {
				s = "0" + s;
			}
			if (numPerLine > 0) {
				bld.append(" " + s);
			} else {
				bld.append(s);
			}
			numPerLine++;
			if (numPerLine == 16) {
				bld.append("\n" + prefix);
				numPerLine = 0;
			}
		}
		return bld.toString();
	}

	/**
	 * Little-endian: bytes {0x01,0x02,0x03,0x04} give 0x04030201. The top byte is shifted as a
	 * long, so results of 0x80000000 and above stay positive. An index out of range prints the
	 * exception and returns 0.
	 */
	public static long getLong(final byte[] bytes, final int cnt) {
		int l1, l2, l3, l4;
		try {
			l1 = bytes[cnt];
			l2 = bytes[cnt + 1];
			l3 = bytes[cnt + 2];
			l4 = bytes[cnt + 3];
			// Java bytes are signed, so adding 256 maps -1 to 255.
			if (l1 < 0) {
				l1 += 256;
			}
			if (l2 < 0) {
				l2 += 256;
			}
			if (l3 < 0) {
				l3 += 256;
			}
			if (l4 < 0) {
				l4 += 256;
			}
		} catch (final Exception e) {
			System.out.print(e);
			return 0L;
		}

		return ((long) l4 << 24) + (l3 << 16) + (l2 << 8) + l1;
	}

	/**
	 * Little-endian unsigned 16-bit: {0x34,0x12} gives 0x1234. Unlike getLong, an index out of
	 * range throws.
	 */
	public static int getInt(final byte[] bytes, final int cnt) {
		int l1, l2;
		l1 = bytes[cnt];
		l2 = bytes[cnt + 1];
		if (l1 < 0) {
			l1 += 256;
		}
		if (l2 < 0) {
			l2 += 256;
		}

		return l2 * 256 + l1;
	}

}
