/*
 * Converts one element between its packed form, a 40-byte header followed by payload, and its
 * unpacked bytes. unpack reads the header. When byte 4 is nonzero, the payload is a run of zlib
 * blocks whose lengths are read from a table reached through the field at 24. Otherwise the raw
 * bytes follow the header. pack rebuilds header and payload from bytesUnpacked and a FileInfo.
 * adjustPosition must then run once the element's place in the containing file is known, since it
 * writes that position and the header checksum.
 */
package com.rentatec.nfs.bos;

import com.rentatec.nfs.util.Helper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.log4j.Logger;

public class MapDrawerElement {
	private static Logger log = Logger.getLogger(MapDrawerElement.class);
	private Adler32 adler = new Adler32();
	private byte[] bytesUnpacked;
	private byte[] bytesPacked;
	private int offsetInFile;
	private int offsetBlocksInBytes;
	private String name;

	public MapDrawerElement(String elementName) {
		this.name = elementName;
	}

	public void unpack(BufferedWriter controlStream, int numBytesShortend) {
		byte[] dest = null;
		int numAdditionalZeros = 0;
		// Byte 4 holds the version that pack writes; any nonzero value selects the block path
		// here.
		if (bytesPacked[4] != 0) { // compressed in blocks
			// dest is sized from the total that pack stores at 12, so the inflated blocks together
			// must fit in it, or arraycopy throws.
			int lenUnpacked = (int) Helper.getLong(bytesPacked, 12);
			int numBlocks = bytesPacked[20] & 0xFF; // byte 21 is kept apart as byte21
			// The field at 24 holds the block table's absolute file position, so subtracting
			// offsetInFile gives its index in bytesPacked; e.g. an element at file offset 1000
			// with its table at 1500 gives pos 500.
			int pos = (int) (Helper.getLong(bytesPacked, 24) - offsetInFile);
			// Blocks start right after the 40-byte header and lie end to end, so each one begins
			// where the previous one ended.
			int offset = 40; // verschiebung
			dest = new byte[lenUnpacked];
			int destOffset = 0;
			for (int i = 0; i < numBlocks; i++) {
				int lenBlock = Helper.getInt(bytesPacked, pos + i * 2);
				byte[] src = new byte[lenBlock];
				System.arraycopy(bytesPacked, offset, src, 0, lenBlock);
				ResultClass result = unpackV2(src, 0);
				System.arraycopy(result.dest, 0, dest, destOffset,
						result.dest.length);
				destOffset += result.dest.length;
				offset += lenBlock;
			}
			// Trailing bytes after the data, the 2-byte length table and the 4-byte checksum; e.g.
			// 600 bytes, data ending at 500 and 10 blocks gives 600-500-4-20 = 76 before the
			// caller's shortened count is subtracted. This matches the padding pack appends from
			// numAdditionalZeros.
			numAdditionalZeros = bytesPacked.length - offset - 4 - 2 * numBlocks;
			numAdditionalZeros -= numBytesShortend;
		} else {
			int lenUnpacked = (int) Helper.getLong(bytesPacked, 12);
			dest = new byte[lenUnpacked];
			int offset = 40;
			// Stored elements copy lenUnpacked bytes straight from offset 40, with no
			// decompression.
			System.arraycopy(bytesPacked, offset, dest, 0, lenUnpacked);
		}
		bytesUnpacked = dest;
		try {
			// A null stream skips the report; otherwise each element writes one
			// semicolon-separated line of header values in FileInfo's field order.
			if (controlStream != null) {
				int pageSize = Helper.getInt(bytesPacked, 16);
				controlStream.write(name + ";" + bytesPacked[4] + ";"
						+ bytesPacked[8] + ";" + bytesPacked[9] + ";"
						+ bytesPacked[10] + ";" + bytesPacked[11] + ";"
						+ pageSize + ";" + numAdditionalZeros + ";"
						+ bytesPacked[21] + "\n");
			}
		} catch (IOException e) {
			// A write failure is only logged; bytesUnpacked is already set, so the unpack still
			// counts.
			log.error(e, e);
		}
	}

	public void pack(int num, FileInfo fileInfo) {
		List<byte[]> result = new ArrayList<byte[]>();
		byte[] checksumBytes = null;
		byte[] length;
		int pageSize = fileInfo.pageSize;
		if (fileInfo.fileVersion == 3) {
			// Version 3 splits the data into pageSize chunks, with the last one shorter; e.g.
			// 10000 bytes with pageSize 4096 gives chunks of 4096, 4096 and 1808, each deflated on
			// its own.
			for (int offset = 0; offset < bytesUnpacked.length; offset += pageSize) {
				int len = offset + pageSize > bytesUnpacked.length ? bytesUnpacked.length
						- offset
						: pageSize;
				byte[] b = packBytes(bytesUnpacked, offset, len);
				result.add(b);
			}
			int totalLength = 0;
			for (byte[] b : result) {
				totalLength += b.length;
			}
			// Layout: 40-byte header, compressed blocks, a 2-byte little-endian length per block,
			// a 4-byte checksum of that table, then numAdditionalZeros zero bytes.
			bytesPacked = new byte[totalLength + 40 + 2 * result.size() + 4
					+ fileInfo.numAdditionalZeros];
			int pos = 40;
			ByteBuffer blockSizes = ByteBuffer.allocate(result.size() * 2);
			blockSizes.order(ByteOrder.LITTLE_ENDIAN);
			for (byte[] b : result) {
				System.arraycopy(b, 0, bytesPacked, pos, b.length);
				pos += b.length;
				blockSizes.putShort((short) b.length);
			}
			// Where the length table starts; the payload checksum stops here, and adjustPosition
			// adds the file position to it for the field at 24.
			offsetBlocksInBytes = pos;
			blockSizes.rewind();
			byte[] blockSize = new byte[blockSizes.capacity()];
			blockSizes.get(blockSize);
			System.arraycopy(blockSize, 0, bytesPacked, pos, blockSize.length);
			pos += blockSize.length;

			// This checksum is Adler-32 over the length table alone, not the blocks.
			adler.reset();
			adler.update(blockSize);
			checksumBytes = intToBytes((int) adler.getValue(),
					ByteOrder.LITTLE_ENDIAN);
			System.arraycopy(checksumBytes, 0, bytesPacked, pos,
					checksumBytes.length);
			pos += 4;
		} else {
			// Without blocks the payload runs to the array end, so the payload checksum covers
			// every byte after the header.
			offsetBlocksInBytes = bytesUnpacked.length + 40;
			bytesPacked = new byte[bytesUnpacked.length + 40];
			System.arraycopy(bytesUnpacked, 0, bytesPacked, 40,
					bytesUnpacked.length);
		}

		// file signature
		bytesPacked[0] = (byte) 0x17;
		bytesPacked[1] = (byte) 0x0d;
		bytesPacked[2] = (byte) 0xd3;
		bytesPacked[3] = (byte) 0x05;
		// The header is filled after the payload because the block count and table offset are only
		// known now; bytes 24-27 (version 3) and 36-39 are left for adjustPosition.
		bytesPacked[4] = (byte) fileInfo.fileVersion;
		bytesPacked[5] = 0;
		bytesPacked[6] = 0;
		bytesPacked[7] = 0;
		bytesPacked[8] = (byte) fileInfo.b1;
		bytesPacked[9] = (byte) fileInfo.b2;
		bytesPacked[10] = (byte) fileInfo.b3;
		bytesPacked[11] = (byte) fileInfo.b4;
		length = intToBytes(bytesUnpacked.length, ByteOrder.LITTLE_ENDIAN);
		System.arraycopy(length, 0, bytesPacked, 12, length.length);
		length = intToBytes(pageSize, ByteOrder.LITTLE_ENDIAN);
		// Only the low two bytes of pageSize are stored, at 16 and 17.
		System.arraycopy(length, 0, bytesPacked, 16, 2);
		bytesPacked[18] = 0;
		bytesPacked[19] = 0;
		if (fileInfo.fileVersion == 3) {
			// The block count takes one byte, which unpack reads back as 0-255 through & 0xFF.
			bytesPacked[20] = (byte) result.size();
		} else {
			bytesPacked[20] = 0;
		}
		bytesPacked[21] = (byte) fileInfo.byte21;
		bytesPacked[22] = 0;
		bytesPacked[23] = 0;
		bytesPacked[28] = 0;
		bytesPacked[29] = 0;
		bytesPacked[30] = 0;
		bytesPacked[31] = 0;
		// Payload checksum at 32, taken over the bytes from 40 up to the length table, or to the
		// end for stored elements.
		adler.reset();
		adler.update(bytesPacked, 40, offsetBlocksInBytes - 40);
		checksumBytes = intToBytes((int) adler.getValue(),
				ByteOrder.LITTLE_ENDIAN);
		System.arraycopy(checksumBytes, 0, bytesPacked, 32,
				checksumBytes.length);
	}

	/**
	 * pos is the element's start in the containing file. The header checksum at 36 covers bytes
	 * 0-35, including the payload checksum at 32, so this must run after pack.
	 */
	public void adjustPosition(int pos, int num, int fileVersion) {
		if (fileVersion == 3) {
			byte[] length = intToBytes(pos + offsetBlocksInBytes,
					ByteOrder.LITTLE_ENDIAN);
			System.arraycopy(length, 0, bytesPacked, 24, length.length);
		}
		adler.reset();
		adler.update(bytesPacked, 0, 36);
		byte[] checksumBytes = intToBytes((int) adler.getValue(),
				ByteOrder.LITTLE_ENDIAN);
		System.arraycopy(checksumBytes, 0, bytesPacked, 36,
				checksumBytes.length);
	}

	/**
	 * Returns the four bytes of i in the given order; e.g. 0x01020304 little-endian gives 04 03 02
	 * 01.
	 */
	private byte[] intToBytes(int i, ByteOrder b) {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.order(b);
		buf.putInt(i);
		buf.rewind();
		byte[] bytesToStore = new byte[buf.capacity()];
		buf.get(bytesToStore);
		return bytesToStore;
	}

	public byte[] getBytesUnpacked() {
		return bytesUnpacked;
	}

	public void setBytesUnpacked(byte[] bytesUnpacked) {
		this.bytesUnpacked = bytesUnpacked;
	}

	public byte[] getBytesPacked() {
		return bytesPacked;
	}

	/**
	 * offsetInFile must be the element's start in the file, since unpack subtracts it from the
	 * absolute table position.
	 */
	public void setBytesPacked(byte[] bytesPacked, int offsetInFile) {
		this.bytesPacked = bytesPacked;
		this.offsetInFile = offsetInFile;
	}

	/**
	 * Inflates zlib data from offset; a corrupt block throws with its cause. One block is capped at
	 * 13631488 bytes.
	 */
	private ResultClass unpackV2(byte[] src, int offset) {
		ResultClass result = null;
		try {
			// Each block inflates into this fixed buffer, and only the bytes actually produced are
			// copied out at the end.
			int size = 13631488; // unpacked block is not larger than 13MB
			byte[] dest = new byte[size];
			int srcLen = src.length;
			Inflater decompressor = new Inflater();
			int num = 0;
			int numAvail = 0;
			int destOffset = 0;
			int srcOffset = offset;

			result = new ResultClass();
			decompressor.setInput(src, srcOffset, srcLen - srcOffset);
			while (true) {
				num = decompressor.inflate(dest, destOffset, dest.length
						- destOffset);
				// The loop ends once inflate yields no more bytes, e.g. at the end of the zlib
				// stream.
				if (num <= 0)
					break;
				numAvail = decompressor.getRemaining();
				destOffset += num;
			}
			srcOffset = src.length - numAvail;
			result.numPackedBytes = src.length - srcOffset - numAvail;
			decompressor.reset();
			decompressor.end();
			decompressor = null;
			result.dest = new byte[destOffset];
			result.numPackedBytes = srcOffset;
			System.arraycopy(dest, 0, result.dest, 0, destOffset);
		} catch (Exception e) {
			throw new IllegalArgumentException("Corrupt block in " + name, e);
		}
		return result;
	}

	private byte[] packBytes(byte[] b, int offset, int len) {
		try {
			byte[] output = new byte[200000];
			// Fastest level with a zlib header and trailer (nowrap false), which is the format
			// that unpackV2's default Inflater reads back.
			Deflater compresser = new Deflater(Deflater.BEST_SPEED, false);
			compresser.setInput(b, offset, len);
			compresser.finish();
			int compressedDataLength = compresser.deflate(output);
			compresser.end();
			byte[] bOut = new byte[compressedDataLength];
			System.arraycopy(output, 0, bOut, 0, bOut.length);
			return bOut;
		} catch (Exception e) {
			return null;
		}
	}

}
