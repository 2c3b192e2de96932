/*
 * Converts one element between its packed form, a 40-byte header followed by a payload, and its
 * unpacked bytes. Callers set the packed bytes with their file offset before unpack, or set the
 * unpacked bytes before pack. After pack, adjustPosition must run once the element's file position
 * is known, because it fills in the block-table position and the header checksum. For versions
 * other than 0, unpack inflates each block listed in the table and can report header fields to a
 * control stream. pack rebuilds the layout from FileInfo, deflating page-sized chunks for version
 * 3 and storing the raw bytes otherwise.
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

public class MapDrawerElement
{
	private static Logger log = Logger.getLogger(MapDrawerElement.class);
	/**
	 * Shared by every checksum step, so it is reset before each use; Adler32 otherwise keeps
	 * accumulating.
	 */
	private Adler32 adler = new Adler32();
	private byte[] bytesUnpacked;
	private byte[] bytesPacked;
	/**
	 * Absolute file position of bytesPacked; unpack subtracts it from the absolute table position
	 * stored in the header.
	 */
	private int offsetInFile;
	/**
	 * Index just past the payload; pack checksums bytes 40 up to here, and adjustPosition adds the
	 * file position to it.
	 */
	private int offsetBlocksInBytes;
	private String name;
	
	public MapDrawerElement(String elementName)
	{
		this.name = elementName;
	}
	
	/**
	 * numBytesShortend only lowers the padding count written to the control stream; it does not
	 * change the unpacked bytes.
	 */
	public void unpack(BufferedWriter controlStream, String sep_controlStream, int numBytesShortend)
	{
		int fileVersion = this.bytesPacked[4];
		byte[] dest = null;
		int numAdditionalZeros = 0;
		
		if(fileVersion == 0)
		{
			// Version 0 stores the payload uncompressed right after the header, with its length at
			// offset 12.
			int lenUnpacked = (int)Helper.getLong(bytesPacked, 12);
			dest = new byte[lenUnpacked];
			int offset = 40;
			System.arraycopy(bytesPacked, offset, dest, 0, lenUnpacked);
		}
		else
		{
			int lenUnpacked = (int)Helper.getLong(bytesPacked, 12);
			int numBlocks = Helper.getByte(bytesPacked, 20); // byte 21 is kept apart as byte21
			// Example: a stored position of 5000 with offsetInFile 1000 puts the table at index
			// 4000, with entries two bytes apart.
			int pos = (int)Helper.getLong(bytesPacked, 24) - this.offsetInFile;
			int offset = 40;
			dest = new byte[lenUnpacked];
			
			int destOffset = 0;
			for(int i=0;i<numBlocks;i++)
			{	
				int lenBlock = Helper.getInt(this.bytesPacked, pos + i*2);
				byte[] src = new byte[lenBlock];
				// Blocks lie back to back from index 40, so each block starts where the previous
				// one ended, in table order.
				System.arraycopy(this.bytesPacked, offset, src, 0, lenBlock);
				ResultClass result = unpackV2(src, 0);
				System.arraycopy(result.dest, 0, dest, destOffset, result.dest.length);
				destOffset += result.dest.length;
				offset += lenBlock;
			}
			// Trailing bytes left after the blocks, the table and the 4-byte checksum; e.g. 1100
			// bytes, blocks ending at 1000 and 3 blocks give 1100-1000-4-6 = 90.
			numAdditionalZeros = this.bytesPacked.length - offset - 4 - 2*numBlocks;
			numAdditionalZeros -= numBytesShortend;
		}
		
		this.bytesUnpacked = dest;
		try
		{
			if(controlStream!=null)
			{
				int pageSize = Helper.getInt(this.bytesPacked, 16);
				// Writes the fields pack needs to rebuild the header: version, bytes 8-11, page
				// size, padding count and byte 21.
				controlStream.write( this.name + sep_controlStream + fileVersion + sep_controlStream+ this.bytesPacked[8] + sep_controlStream + this.bytesPacked[9] + sep_controlStream + this.bytesPacked[10] + sep_controlStream + this.bytesPacked[11] + sep_controlStream + pageSize + sep_controlStream + numAdditionalZeros+ sep_controlStream + this.bytesPacked[21] + "\n" );
			}
		}
		catch(IOException e)
		{
			log.error(e, e);
		}
	}
	
	public void pack(int num, FileInfo fileInfo)
	{
		List<byte[]>result = new ArrayList<byte[]>();
		int offset;
		int len;
		byte[] checksumBytes = null;
		byte[] b;
		int pageSize = fileInfo.pageSize;
		ByteBuffer blockSizes;
		byte[] blockSize;
		int pos;
		
		if(fileInfo.fileVersion==3)
		{
			for(offset=0; offset<this.bytesUnpacked.length; offset+= pageSize)
			{
				// Example: 10000 bytes with pageSize 4096 give chunks of 4096, 4096 and 1808
				// bytes.
				len = offset + pageSize > this.bytesUnpacked.length ? this.bytesUnpacked.length - offset : pageSize;
				b = packBytes(this.bytesUnpacked, offset, len);
				result.add(b);
			}
			
			int totalLength = 0;
			for(byte[] b1	:	result)
			{
				totalLength+=b1.length;
			}
			
			// Ergebnis mit dem Header zusammenbauen
			this.bytesPacked = new byte[totalLength + 40 + 2*result.size() + 4 + fileInfo.numAdditionalZeros];
			pos = 40;
			blockSizes = ByteBuffer.allocate(result.size()*2);
			blockSizes.order(ByteOrder.LITTLE_ENDIAN);

			for(byte[] b2	:	result)
			{
				System.arraycopy(b2, 0, this.bytesPacked, pos, b2.length);
				pos+=b2.length;
				// Block sizes go into the table as 16-bit little-endian values in block order.
				blockSizes.putShort((short)b2.length);
			}
			this.offsetBlocksInBytes = pos;
			blockSizes.rewind();
			blockSize = new byte[blockSizes.capacity()];
			blockSizes.get(blockSize);
			System.arraycopy(blockSize, 0, this.bytesPacked, pos, blockSize.length);
			pos+= blockSize.length;

			// Adler32 der Blockgrößen
			adler.reset();
			adler.update(blockSize);
			// This checksum covers only the size table and sits directly after it.
			checksumBytes = intToBytes((int)adler.getValue(), ByteOrder.LITTLE_ENDIAN);
			System.arraycopy(checksumBytes, 0, this.bytesPacked, pos, checksumBytes.length);
			pos+=4;
		}
		else
		{
			// Non-3 versions keep the bytes raw; the end of the payload takes the place of the
			// table position.
			this.offsetBlocksInBytes = this.bytesUnpacked.length + 40;
			this.bytesPacked = new byte[this.bytesUnpacked.length + 40];
			System.arraycopy(this.bytesUnpacked, 0, this.bytesPacked, 40, this.bytesUnpacked.length);
			
		}
		
		// Header
		this.bytesPacked[0] = (byte)0x17;
		this.bytesPacked[1] = (byte)0x0d;
		this.bytesPacked[2] = (byte)0xd3;
		this.bytesPacked[3] = (byte)0x05;
		this.bytesPacked[4] = (byte)fileInfo.fileVersion;
		this.bytesPacked[5] = 0;
		this.bytesPacked[6] = 0;
		this.bytesPacked[7] = 0;
		
		this.bytesPacked[8] = (byte)fileInfo.b1;
		this.bytesPacked[9] = (byte)fileInfo.b2;
		this.bytesPacked[10] = (byte)fileInfo.b3;
		this.bytesPacked[11] = (byte)fileInfo.b4;
		
		byte[] length = intToBytes(this.bytesUnpacked.length, ByteOrder.LITTLE_ENDIAN);
		System.arraycopy(length, 0, this.bytesPacked, 12, length.length);
		
		length = intToBytes(pageSize, ByteOrder.LITTLE_ENDIAN);
		// Only the low two bytes of the page size are kept, at 16-17.
		System.arraycopy(length, 0, this.bytesPacked, 16, 2);
	 
		
		this.bytesPacked[18] = 0;
		this.bytesPacked[19] = 0;
		
		if(fileInfo.fileVersion==3)
		{
			this.bytesPacked[20] = (byte)result.size();
		}
		else
		{
			this.bytesPacked[20] = 0;
		}
		
		this.bytesPacked[21] = (byte)fileInfo.byte21;
		this.bytesPacked[22] = 0;
		this.bytesPacked[23] = 0;
		// Bytes 24-27 are left for adjustPosition to fill in.
		this.bytesPacked[28] = 0;
		this.bytesPacked[29] = 0;
		this.bytesPacked[30] = 0;
		this.bytesPacked[31] = 0;
		
		// Adler32
		this.adler.reset();
		// Payload checksum at offset 32; adjustPosition's header checksum covers this field, so
		// this step must come first.
		this.adler.update(this.bytesPacked, 40, this.offsetBlocksInBytes-40);
		checksumBytes = intToBytes((int)this.adler.getValue(), ByteOrder.LITTLE_ENDIAN);
		System.arraycopy(checksumBytes, 0, this.bytesPacked, 32, checksumBytes.length);
	}
	
	public void adjustPosition(int pos, int num, int fileVersion)
	{
		if(fileVersion==3)
		{
			// Example: pos 2048 and a table at index 1500 store 3548, which unpack turns back into
			// 1500 when offsetInFile is 2048.
			byte[] length = intToBytes(pos+this.offsetBlocksInBytes, ByteOrder.LITTLE_ENDIAN);
			System.arraycopy(length, 0, this.bytesPacked, 24, length.length);
		}
		
		// Adler 32 am Ende des Headers aktualisieren
		this.adler.reset();
		// Covers bytes 0-35, including the position just written, so it must be recomputed after
		// any header change.
		this.adler.update(this.bytesPacked, 0, 36);
		byte[] checksumBytes = intToBytes((int)this.adler.getValue(), ByteOrder.LITTLE_ENDIAN);
		System.arraycopy(checksumBytes, 0, this.bytesPacked, 36, checksumBytes.length);
	}
	/**
	 * Returns the four bytes of i in the given order; 258 little-endian gives 02 01 00 00.
	 */
	private byte[] intToBytes(int i, ByteOrder b)
	{
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.order(b);
		buf.putInt(i);
		buf.rewind();
		byte[] bytesToStore = new byte[buf.capacity()];
		buf.get(bytesToStore);
		return bytesToStore;
	}
	public byte[] getBytesUnpacked()
	{
		return bytesUnpacked;
	}

	public void setBytesUnpacked(byte[] bytesUnpacked)
	{
		this.bytesUnpacked = bytesUnpacked;
	}

	public byte[] getBytesPacked()
	{
		return bytesPacked;
	}

	/**
	 * The offset must be the file position of bytesPacked[0], because unpack uses it to locate the
	 * block table.
	 */
	public void setBytesPacked(byte[] bytesPacked, int offsetInFile)
	{
		this.bytesPacked = bytesPacked;
		this.offsetInFile = offsetInFile;
	}
	
	/**
	 * Inflates one zlib block into a 13 MiB buffer and returns a copy of exactly the bytes
	 * produced; any failure is rethrown as IllegalArgumentException naming this element.
	 */
	private ResultClass unpackV2(byte[] src, int offset)
	{
		Inflater decompressor = null;
		ResultClass result = null;

		try
		{
			int size = 13 * 1024 * 1024;
			int numAvail;
			byte[] dest = new byte[size];
			int num;
			int srcLen = src.length;
			decompressor = new Inflater();
			numAvail = 0;
			int destOffset = 0;
			int srcOffset = offset;
			result = new ResultClass();

			decompressor.setInput(src, srcOffset, srcLen - srcOffset);
			// Stops when inflate yields nothing more, meaning the stream finished, needs more
			// input or the buffer is full.
			while ((num = decompressor.inflate(dest, destOffset, dest.length - destOffset)) > 0)
			{
				numAvail = decompressor.getRemaining();
				destOffset += num;
			}
			srcOffset = src.length - numAvail;

			result.numPackedBytes = src.length - srcOffset - numAvail;

			decompressor.reset();
			decompressor.end();
			decompressor = null;

			// trim excess space
			result.dest = new byte[destOffset];
			// Ends as the count of input bytes consumed: the source length minus what the last
			// productive inflate left unread.
			result.numPackedBytes = srcOffset;
			System.arraycopy(dest, 0, result.dest, 0, destOffset);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Corrupt block in " + this.name, e);
		}

		return result;
	}
	private byte[] packBytes(byte[] b, int offset, int len)
	{
		byte[] output;
		byte[] bOut;
		int compressedDataLength;
		try
		{
			output = new byte[200000];
			// BEST_SPEED with the zlib header kept, which matches the plain Inflater used by
			// unpackV2.
			Deflater compresser = new Deflater(Deflater.BEST_SPEED, false);
			compresser.setInput(b, offset, len);
			compresser.finish();
			// A single deflate call into the 200000-byte buffer; only the bytes it wrote are
			// copied out.
			compressedDataLength = compresser.deflate(output);
			compresser.end();

			bOut = new byte[compressedDataLength];
			System.arraycopy(output, 0, bOut, 0, bOut.length);
		}
		catch (Exception e)
		{
			// Any failure returns null, so pack then fails when it reads this block's length.
			bOut = null;
		}
		return bOut;
	}
	
	
}
