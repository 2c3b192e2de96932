package com.rentatec.nfs.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Helper {

	/**
	 * get content of a file to a byte array
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		// The length is cast to int, so files must stay below 2 GiB. Reading stops early at end of
		// stream, and unread bytes stay 0.
		long length = file.length();
		byte[] bytes = new byte[(int) length];
		int offset = 0;
		int numRead = 0;
		while (offset < bytes.length
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}
		is.close();
		return bytes;
	}

	/**
	 * write a hex dump of the bytes: addresses, hex codes and chars, 16 bytes per line
	 * 
	 * @param address
	 * @param hex
	 * @param asc
	 * @param bytes
	 * @param pos
	 * @param numBytes
	 */
	public static void writeBytes(StringBuilder address, StringBuilder hex, StringBuilder asc, byte[] bytes,int pos, int numBytes) {
		int numWritten = 0; // number of bytes already written
		int numToWrite;
		// convert values byte = -128 ... 127,
		String hexCodes[] = new String[256]; // byte code -128 .. 127 to 0..256
		char ascCodes[] = new char[256]; // byte code -128 .. 127 to 0..256
		for(int b = -128; b <= 127; b++) {
			hexCodes[b+128] = Integer.toHexString(b).toUpperCase();
			if(hexCodes[b+128].length() < 2) {
				hexCodes[b+128] = " 0" + hexCodes[b+128]; 
			} else {
				if(hexCodes[b+128].length() > 2) {
					hexCodes[b+128] = " " + hexCodes[b+128].substring(hexCodes[b+128].length() - 2);
				} else {
					hexCodes[b+128] = " " + hexCodes[b+128];
				}
			}
			// Negative bytes and control characters show as '.'; 32 to 127 are printed as they
			// are.
			if(b < -31) { // greek and other characters following
				ascCodes[b+128] = '.';
			} else { 
				if(b < 32) { // control characters, line feed
					ascCodes[b+128] = '.';
				} else {
					ascCodes[b+128] = (char) b;
				}
			}
		}
		// 4 hex digits while the last address shown stays below 60000, otherwise 6, so a dump at
		// 0x12345 prints as "0x012345".
		int numHexDigits = pos + numBytes < 60000 ? 4 : 6; // numHexDigits should be 6 for bigger files
		while (numWritten < numBytes) {
			// write address
			String hexPos = "00000000" + Integer.toHexString(pos + numWritten);
			hexPos = hexPos.substring(hexPos.length() - numHexDigits); // 6 for bigger files, 4 for smaller
			address.append("0x"+hexPos+"\n");
			
			// write chars
			numToWrite = (numBytes - numWritten) > 16 ? 16 : (numBytes - numWritten);

			// The first byte on a line drops its leading space; short lines are padded to 16
			// columns. Requires pos + numBytes <= bytes.length.
			hex.append(hexCodes[bytes[pos + numWritten] + 128].substring(1));
			for (int i = 1; i < numToWrite; i++) {
				hex.append(hexCodes[bytes[pos + numWritten + i] + 128]);
			}
			// fill to 16
			for (int i = numToWrite; i < 16; i++) {
				hex.append("   ");
			}
			hex.append("\n");

			for (int i = 0; i < numToWrite; i++) {
				asc.append(ascCodes[bytes[pos + numWritten + i] + 128]);
			}
			asc.append("\n");
			numWritten += numToWrite;
		}
	}

	/**
	 * Gives the zero-based line of pos. A pos beyond the end is clamped, and a negative pos gives
	 * 0.
	 */
	public static int getLineNumber(String s, int pos) {
		int len = s.length();
		if (len < pos) {
			pos = len;
		}
		int lineNo = 0;
		// count line breaks
		for (int i = 0; i < pos; i++) {
			if (s.charAt(i) == '\n') {
				lineNo++;
			}
		}
		return lineNo;
	}

	/**
	 * Gives the start offset of the zero-based line, or -1 if there are too few lines. For
	 * "ab\ncd", line 1 gives 3.
	 */
	public static int getTextOffset(String s, int searchLineNo) {
		int len = s.length();
		int lineNo = 0; // current line number
		int offset = 0;
		if (searchLineNo == lineNo) {
			return offset; // lineNo = 0 is always 0...
		}
		for (int i = 0; i < len; i++) {
			if (s.charAt(i) == '\n') {
				lineNo++;
				if (searchLineNo == lineNo) {
					offset = i + 1;
					break; // found
				}
			}
		}
		if (offset == 0) {
			return -1;
		} else {
			return offset;
		}
	}

	/**
	 * converts to hexadecimal, negative values are cut to the last len chars
	 * 
	 * @param i
	 * @param len
	 * @return
	 */
	public static String toHex(long i, int len) {
		String s = Long.toHexString(i);
		// Negative values are cut to the last len digits: -1 with len 8 gives "ffffffff". Positive
		// values are neither padded nor cut. The digits are lowercase.
		if (i < 0) {
			s = s.substring(s.length() - len);
		}
		return s;
	}

	public static String toHex(int i, int len) {
		// The int is sign-extended to long, so negatives have 16 digits before the cut.
		String s = Long.toHexString(i);
		if (i < 0) {
			s = s.substring(s.length() - len);
		}
		return s;
	}

	public static String arrayToString(long[] l) {
		StringBuilder bld = new StringBuilder();
		for (long l1 : l) {
			bld.append(" 0x" + toHex(l1, 8));
		}
		// Drops the leading space. An empty array makes substring(1) throw.
		return bld.toString().substring(1);
	}

	public static String arrayToStringBytes(int[] l) {
		StringBuilder bld = new StringBuilder();
		for (long l1 : l) {
			bld.append(" 0x" + toHex(l1, 2));
		}
		return bld.toString().substring(1);
	}

	/**
	 * Search some plain text with defined minimal length Method finds complete
	 * text, no matter how long it is!
	 * 
	 * @param bytes
	 * @param cnt
	 * @return
	 */
	public static String isTextFollowing(byte[] bytes, int cnt) {
		int minAscii = 3; // minimum length for ASCII text
		int numAscii = 0;
		int i = cnt;
		// The last array byte is never examined. Any negative byte or control byte returns null;
		// "abc\0" at cnt gives "abc". The String uses the platform charset.
		while (i < bytes.length - 1 && bytes[i] != 0) { // no zero byte had been reached after the length...
			if (bytes[i] < 32 || bytes[i] >= 128) {
				return null; // no data or ascii text, 128...255 is not ASCII
			} else {
				numAscii++;
				i++;
			}
		}
		if (numAscii >= minAscii) {
			return new String(bytes, cnt, numAscii); // sucessfully found text...
		}
		return null; // found nothing
	}

	public static String getInner(String s, char cBegin, char cEnd) {
		int pos1 = s.indexOf(cBegin);
		if (pos1 < 0) {
			return null;
		}
		int pos2 = s.indexOf(cEnd, pos1 + 1);
		if (pos2 < 0) {
			return null;
		}
		// Text between the first cBegin and the next cEnd behind it: "a[bc]d" gives "bc".
		return s.substring(pos1 + 1, pos2);
	}

	/**
	 * Try to read the following mark number
	 * 
	 * @param s
	 * @return
	 */
	public static int getMark(String s) throws NumberFormatException {
		// No '#' gives 0, and a trailing '#' gives 0x8000. Otherwise the rest after the first '#'
		// is parsed: "x#12" gives 12.
		int pos = s.indexOf('#');
		if (pos < 0) {
			return 0;
		}
		if (pos == s.length() - 1) {
			return 0x8000;
		}
		return Integer.valueOf(s.substring(pos + 1));
	}

	public static String removeMark(String s) {
		int pos = s.indexOf('#');
		if (pos < 0) {
			return s;
		} else {
			return s.substring(0, pos);
		}
	}
	
	/**
	 * write bytes as hex codes, 16 per line
	 * 
	 * @param prefix
	 *            is used for each line of output at the beginning
	 * @param bytes
	 * @return
	 */
	public static String writeBytes(String prefix, int[] bytes) {
		StringBuilder bld = new StringBuilder(prefix);
		int numPerLine = 0; // 16 bytes per line
		for (int i = 0; i < bytes.length; i++) {
			String s = Integer.toHexString(bytes[i]).toUpperCase();
			if (s.length() == 1) {
				s = "0" + s;
			}
			// After every 16th value a newline and the prefix follow, so a multiple of 16 ends
			// with a bare prefix.
			if (numPerLine > 0) { // not the first?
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
	 * get a 32-bit value from byte array (LSB format)
	 * 
	 * @param bytes
	 * @param cnt
	 * @return
	 */
	public static long getLong(byte[] bytes, int cnt) {
		int l1; // lowest 2 byte
		int l3; // highest 2
		try {
			l1 = getInt(bytes, cnt);
			l3 = getInt(bytes, cnt + 2);
			// Little-endian and unsigned: FF FF FF FF gives 0xFFFFFFFF. A bad index or null array
			// prints the exception and returns 0.
			return ((long) l3 << 16) | l1;
		} catch (Exception e) { // IndexOutOfBounds or NullPointer...
			System.out.print(e);
			return 0;
		}
	}
	
	/**
	 * get a 8-bit byte value from byte array and return as positive integer
	 * 
	 * @param bytes
	 * @param cnt
	 * @return
	 */
	public static int getByte(byte[] bytes, int cnt) {
		int l1; // lowest byte
		l1 = bytes[cnt];
		// Result range is 0 to 255: 0xF0 (-16) gives 240.
		if (l1 < 0) {
			l1 += 256;
		}
			return l1;
	}
	
	/**
	 * get a 16-bit integer value from byte array (LSB format)
	 * 
	 * @param bytes
	 * @param cnt
	 * @return
	 */
	public static int getInt(byte[] bytes, int cnt) {
		int l1; // lowest byte
		int l2;
		l1 = getByte (bytes, cnt);
		l2 = getByte (bytes , cnt +1);
		// Little-endian: bytes 34 12 give 0x1234, range 0 to 65535.
		return (l2 << 8) | l1;
	}

	/**
	 * get a 16-bit integer value from byte array (BIG ENDIAN format)
	 * @param bytes
	 * @param cnt
	 * @return
	 */
	public static int getInt_BE(byte[] bytes, int cnt) {
		int l1; // highest byte
		int l2; // lowest byte
		l1 = getByte (bytes, cnt);
		l2 = getByte (bytes , cnt +1);
		// Big-endian: bytes 12 34 give 0x1234.
		return (l1 << 8) | l2;
	}
	
	

}
