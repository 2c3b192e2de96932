/*
 * Converts between a packed container file and a directory of loose files, in both directions.
 * writeToDisk reads the container in order: a 68-byte header, a compressed key/value info block,
 * an 8-byte-per-element table, a compressed list of element names, and then the packed element
 * bodies. It writes each element to its own file, along with the text sidecars MapDrawer_Info.dat,
 * 000_baseElement.txt and structure.txt. rescanFromDisk reads those same files back and rebuilds
 * the container. It patches the length fields in the saved header and appends an Adler-32 checksum
 * after each section.
 */
package com.rentatec.nfs.bos;

import com.rentatec.nfs.util.Helper;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class NFSFileElement {

	private static Logger log = Logger.getLogger(NFSFileElement.class);

	/**
	 * Übernimmt ein FileElement und unpackt die Informationen in die ausgewählte Directory.
	 */
	public void writeToDisk(File nfsFile, FileElement fileElement) {
		
		// Returns before any work when no container is given, so every later nfsFile != null check
		// passes.
		if (nfsFile==null) return;

		File destDir = null;
		if (nfsFile != null) {
			String name = nfsFile.getName();
			// Example: "new_map.nfs" in /x gives the directory /x/map.nfs.dir, because
			// substring(4) removes exactly the "new_" prefix.
			if (name.startsWith("new_")) {
				name = name.substring(4);
			}
			destDir = new File(nfsFile.getParent() + File.separator + name+".dir");
			try {
				// Any earlier extraction is wiped first; if deletion fails, the whole extraction
				// is abandoned.
				FileUtils.deleteDirectory(destDir);
			} catch (IOException e) {
				log.fatal(e.toString());
				return;
			}
			
			// Creation is tried up to ten times, 100 ms apart; if the tenth attempt also fails,
			// the method returns without writing anything.
			for (int i=0;i<10;i++){
				if (destDir.mkdirs()) {
					break;
				}
				else {
					log.info("Error round "+i);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					if (i==9) {
						log.info("Unable to create dir...");
						return;
					}
				}
			}
		}
		
		int NFS_ELEMENTS_COUNT = 0;

		// Zuerst den HeaderSegmentBlock auslesen...:
		byte[] data = fileElement.getBytes();
		
		// Die ersten 68 Bytes stellen die B68-Infos dar...
		byte[] chunk = new byte[68];
		// The raw header is stored unchanged so rescanFromDisk can reuse it and patch only its
		// count and length fields.
		System.arraycopy(data, 0, chunk, 0, 68);
		
		if (nfsFile != null) {
			try {

				FileOutputStream out = new FileOutputStream(destDir.getAbsolutePath() + File.separator + "MapDrawer_B68.dat");
				out.write(chunk, 0, chunk.length);
				out.close();
			} catch (Exception e) {
				System.out.println("Error:" + e);
				e.printStackTrace();
			}
		}
		
		// Das nächste Bytefeld beginnt bei 72...
		ResultClass result = unpack(data, 72);

		// The info block was inflated from offset 72, which is past the 68-byte header and its
		// 4-byte checksum. On failure, chunk still holds the header and no info file is written.
		if (result != null) {
			chunk = result.dest;
		} else {
			System.out.println("Fehler! Konnte die Mapdrawer-Infos nicht entpacken!");
		}

		if (nfsFile != null && result != null) {
			try {
				writeMapDrawerInfo(destDir.getAbsolutePath() + File.separator + "MapDrawer_Info.dat", chunk);
			} catch (Exception e) {
				System.out.println("Error:" + e);
				e.printStackTrace();
			}
		}

		// Zählen, Länge und Offset ermitteln
		NFS_ELEMENTS_COUNT = (int) Helper.getLong(data, 36);
		// Header offset 36 holds the element count and offset 44 the packed length of the name
		// list, as rescanFromDisk writes them. The added 4 covers the checksum that follows the
		// packed names.
		int lenElement0 = (int) Helper.getLong(data, 44);
		lenElement0 = lenElement0 + 4;
		// After the first 4096-byte block come count*8 table bytes and a 4-byte checksum, then the
		// packed names with their checksum. Example: 3 elements and 50 packed name bytes put the
		// first body at 4096+24+4+54 = 4178.
		int posOffset_BaseElement = 4096 + NFS_ELEMENTS_COUNT * 8 + 4 + lenElement0;
		int posOffset_Content = posOffset_BaseElement;

		chunk = new byte[lenElement0];
		System.arraycopy(data, 4096 + NFS_ELEMENTS_COUNT * 8 + 4, chunk, 0, chunk.length);

		String fileName = "000_baseElement";
		// The copy includes the trailing checksum; inflation stops at the end of the compressed
		// stream, so those 4 bytes are left unread.
		result = unpack(chunk, 0);
		if (result==null) {
			log.error("Fehler beim Entpacken der baseElements");
			return;
		}
		byte[] baseBytes = new byte[result.dest.length];
		System.arraycopy(result.dest, 0, baseBytes, 0, result.dest.length);
		
		int pos = 0;
		List<String> fileNames = new ArrayList<String>();
		do {
			// Each name is a 2-byte little-endian length followed by its bytes; for example, 05 00
			// and five characters advance pos by 7. fileNames is indexed by table position below,
			// so it needs at least NFS_ELEMENTS_COUNT entries.
			int len = baseBytes[pos+1]*256+baseBytes[pos];
			String name = new String(baseBytes, pos+2, len);
			fileNames.add(name);
			pos+=len+2;
		} while (pos<baseBytes.length);

		BufferedWriter controlStream = null;
		if (nfsFile != null) {
			try {
				// This result becomes 000_baseElement.txt, one name per line, which rescanFromDisk
				// reads back as the element order.
				List<String> baseElements = getBaseElements(baseBytes);
				
				BufferedWriter writer = new BufferedWriter(new FileWriter(destDir.getAbsolutePath() + (File.separator + "000_baseElement.txt")));
				for (String elt : baseElements) {
					writer.write(elt+"\n");
				}
				writer.close();

				// structure.txt stays open through the loop because each element's unpack receives
				// it. rescanFromDisk later parses its semicolon-separated lines into FileInfo
				// records.
				controlStream = new BufferedWriter(new FileWriter(destDir.getAbsolutePath() + (File.separator + "structure.txt")));

			} catch (Exception e) {
				System.out.println("Error:" + e);
				e.printStackTrace();
			}
		}

		for (int i = 0; i < NFS_ELEMENTS_COUNT; i++) {

			// Of each 8-byte table entry, the int at +4 is the packed size; the first int is the
			// name position written by rescanFromDisk.
			int len = (int) Helper.getLong(data, 4096 + i * 8 + 4);

			fileName = fileNames.get(i);
			chunk = new byte[len];

			int numBytesShortend = 0;
			// Länge auf die noch vorhandenen Bytes kürzen
			if (len > data.length - posOffset_Content) {
				log.error("Gekürzt!! Von " + len + " auf "
						+ (data.length - posOffset_Content));
				numBytesShortend = (len - (data.length - posOffset_Content));
				len = data.length - posOffset_Content;
			}
			System.arraycopy(data, posOffset_Content, chunk, 0, len);

			MapDrawerElement element = new MapDrawerElement(fileName);
			// The absolute offset of the body within the container is handed over with the bytes.
			element.setBytesPacked(chunk, posOffset_Content);
			element.unpack(controlStream, numBytesShortend);

			if (destDir != null) {
				try {
					// resolveInside rejects names that would land outside destDir; an error on one
					// element is logged and the loop goes on.
					FileOutputStream out = new FileOutputStream(resolveInside(destDir, fileName));
					out.write(element.getBytesUnpacked());
					out.close();
				} catch (Exception e) {
					log.error(e, e);
				}
			}

			// Advances by the possibly shortened length, so the next body starts directly after
			// this one.
			posOffset_Content += len;
		}
		try {
			if (controlStream!=null) {
				controlStream.close();
			}
		} catch (IOException e1) {
			log.error(e1, e1);
		}
	}
	
	/**
	 * Packs the folder into nfsFile. On any error the half-written nfsFile is deleted and the error
	 * is thrown on.
	 */
	public static void rescanFromDisk(File dir, File nfsFile) throws IOException {
		// One checksum object is reset before each section, so each checksum covers only that
		// section's bytes.
		Adler32 adler = new Adler32();
		DataOutputStream destFos = null;
		try {
			destFos = new DataOutputStream(new FileOutputStream(nfsFile));
			byte[] headerBytes = FileUtils.readFileToByteArray(new File(dir.getAbsolutePath() + File.separator + "MapDrawer_B68.dat"));
			List<String> baseElements = FileUtils.readLines(new File(dir.getAbsolutePath() + File.separator + "000_baseElement.txt"), "UTF-8");
			
			byte[] baseBytes = createBaseElements(baseElements);
			
			// The unpacked length, name offsets and name order are all taken from the unpacked
			// bytes, because baseBytes is replaced by its packed form just below.
			byte[] lengthBytesBaseElementUnpacked = intToBytes(baseBytes.length, ByteOrder.LITTLE_ENDIAN);
			Map<String, Integer> names = transformBaseElement(baseBytes);
			List<String> elements = getBaseElements(baseBytes);

			baseBytes = packBytes(baseBytes);

			byte[] lengthBytesBaseElementPacked = intToBytes(baseBytes.length, ByteOrder.LITTLE_ENDIAN);
			
			// The structure buffer is sized from this count, so writing more names than it allows
			// throws and the half-written file is deleted.
			int numElements = (int) Helper.getLong(headerBytes, 36);
			
			// Jetzt neue Länge des BaseElements in den Header eintragen:
			System.arraycopy(lengthBytesBaseElementPacked, 0, headerBytes, 44, 4);
			// Offsets 44 and 48 receive the packed and unpacked name-list lengths; offsets 24 and
			// 28 below receive the same two lengths for the info block.
			System.arraycopy(lengthBytesBaseElementUnpacked, 0, headerBytes, 48, 4);
			// MapDrawer_Info.dat lesen und dann eintragen...
			List<String> strings = FileUtils.readLines(new File(dir.getAbsolutePath() + File.separator + "MapDrawer_Info.dat"), "UTF-8");
			ByteBuffer info = ByteBuffer.allocate(4096);
			for (String s : strings) {
				// Each "key=value" line becomes a 0 byte, a one-byte key length, the key, a
				// one-byte value length and the value. For example, "a=bc" gives 00 01 'a' 02 'b'
				// 'c'. The limit of 2 keeps any further '=' inside the value.
				String[] arr = s.split("=", 2);
				info.put((byte)0);
				info.put((byte)arr[0].getBytes().length);
				info.put(arr[0].getBytes());
				
				if (arr.length>=2 && arr[1]!=null) {
					info.put((byte)arr[1].getBytes().length);
					info.put(arr[1].getBytes());
				}
				else {
					// Wenn ein Wert leer ist, nur 0 eintragen...
					info.put((byte)0);
				}
			}
			// rewind sets the position to 0 and get moves it back to the same count, so
			// info.position() below still gives the unpacked length.
			byte[] bytesToStore = new byte[info.position()];
			info.rewind();
			info.get(bytesToStore);
			
			byte[] infoBytes = packBytes(bytesToStore);
			
			byte[] lengthBytesInfoElementUnpacked = intToBytes(info.position(), ByteOrder.LITTLE_ENDIAN);
			byte[] lengthBytesInfoElementPacked = intToBytes(infoBytes.length, ByteOrder.LITTLE_ENDIAN);
			
			System.arraycopy(lengthBytesInfoElementPacked, 0, headerBytes, 24, 4);
			System.arraycopy(lengthBytesInfoElementUnpacked, 0, headerBytes, 28, 4);
			
			// Header schreiben...
			destFos.write(headerBytes);
			// The header's checksum is written right after it.
			adler.reset();
			adler.update(headerBytes);
			byte[] checksumElements = intToBytes((int) adler.getValue(), ByteOrder.LITTLE_ENDIAN);
			destFos.write(checksumElements);
			// Info-Element schreiben...
			destFos.write(infoBytes);
			adler.reset();
			adler.update(infoBytes);
			checksumElements = intToBytes((int) adler.getValue(), ByteOrder.LITTLE_ENDIAN);
			destFos.write(checksumElements);
			// Bis zum nächsten 4096Byte-Block Nullbytes hinzufügen...
			for (int i=0; i<4024-infoBytes.length-4; i++) {
				destFos.write(0);
			}
			
			strings = FileUtils.readLines(new File(dir.getAbsolutePath() + File.separator + "structure.txt"), "UTF-8");
			Map<String, FileInfo> fileInfos = new HashMap<String, FileInfo>();
			// Each line is name;version;b1;b2;b3;b4;pageSize;numAdditionalZeros;byte21, keyed by
			// name. A malformed line throws and aborts the pack.
			for (String s : strings) {
				String[] arr = s.split(";");
				FileInfo fileInfo = new FileInfo();
				fileInfo.fileVersion = Integer.valueOf(arr[1]);
				fileInfo.b1 = Integer.valueOf(arr[2]);
				fileInfo.b2 = Integer.valueOf(arr[3]);
				fileInfo.b3 = Integer.valueOf(arr[4]);
				fileInfo.b4 = Integer.valueOf(arr[5]);
				fileInfo.pageSize = Integer.valueOf(arr[6]);
				fileInfo.numAdditionalZeros = Integer.valueOf(arr[7]);
				fileInfo.byte21 = Integer.valueOf(arr[8]);
				fileInfos.put(arr[0], fileInfo);
			}
			
			// Struktur erzeugen...
			ByteBuffer structure = ByteBuffer.allocate(numElements * 8);
			structure.order(ByteOrder.LITTLE_ENDIAN);
			Map<String, MapDrawerElement> fileBytes = new HashMap<String, MapDrawerElement>();
			int num = 0;
			// Entries follow the name-list order: first the name's byte offset in the unpacked
			// list, then the packed size. This is the pair layout writeToDisk reads back.
			for (String elementName : elements) {
				Integer positionOfName = names.get(elementName);
				FileInfo fileInfo = fileInfos.get(elementName);
				
				structure.putInt(positionOfName);
				MapDrawerElement element = new MapDrawerElement(elementName);
				File thisFile = resolveInside(dir, elementName);
				byte[] elementBytes = FileUtils.readFileToByteArray(thisFile);
				element.setBytesUnpacked(elementBytes);
				
				// Packed elements are kept in fileBytes until their final file offsets are known
				// after the table and names are written.
				element.pack(num, fileInfo);
				fileBytes.put(elementName, element);
				int size = element.getBytesPacked().length;
				structure.putInt(size);
				num++;
			}
			structure.rewind();
			bytesToStore = new byte[structure.capacity()];
			structure.get(bytesToStore);
			destFos.write(bytesToStore);
			adler.reset();
			adler.update(bytesToStore);
			long checkSum = adler.getValue();
			checksumElements = intToBytes((int) checkSum, ByteOrder.LITTLE_ENDIAN);
			destFos.write(checksumElements);

			// BaseElement...
			destFos.write(baseBytes);
			
			adler.reset();
			adler.update(baseBytes);
			checkSum = adler.getValue();
			checksumElements = intToBytes((int) checkSum, ByteOrder.LITTLE_ENDIAN);
			destFos.write(checksumElements);
			
			// Zum Schluß: einzelne FileElements anhängen...
			destFos.flush();
			// size() counts the bytes written so far, which is the offset where the first element
			// body begins.
			int currentPos = destFos.size();
			num = 0;
			FileInfo fileInfo = null;
			for (String elementName : elements) {
				fileInfo = fileInfos.get(elementName);
				MapDrawerElement element = fileBytes.get(elementName);
				// Each element gets its final offset, index and version before its bytes are
				// written; currentPos then advances by the packed length.
				element.adjustPosition(currentPos, num, fileInfo.fileVersion);
				destFos.write(element.getBytesPacked());
				currentPos += element.getBytesPacked().length;
				num++;
			}
			// fileInfo here belongs to the last element; if its version is 3, one extra zero byte
			// ends the file.
			if (fileInfo.fileVersion==3) {
				destFos.write(0);
			}
			
			destFos.close();
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			if (destFos != null) {
				IOUtils.closeQuietly(destFos);
				nfsFile.delete();
			}
			throw e;
		}		
	}

	/**
	 * Zerlegt das baseElement in seine Bestandteile.
	 * @param data das entpackte baseElement
	 * @return Liste mit den Namen der eingelesenen Elemente
	 */
	private static List<String> getBaseElements(byte[] data) {
		// Uses the same 2-byte little-endian length prefix as the parse in writeToDisk; a length
		// running past the end makes the String constructor throw.
		List<String> names = new ArrayList<String>();
		int i = 0;
		while (i<data.length) {
			int len = data[i] + data[i+1]*256;
			i+=2;
			String name = new String(data, i, len);
			i+=len;
			names.add(name);
		}
		
		return names;
	}
	
	/**
	 * Produces the format getBaseElements reads: the low length byte, a zero high byte, then the
	 * name bytes in the platform default charset.
	 */
	private static byte[] createBaseElements(List<String> baseElements) {
		int len = 0;
		for (String s : baseElements) {
			len += (s.getBytes().length + 2);
		}
		byte[] bytes = new byte[len];
		int currentPos = 0;
		for (String s : baseElements) {
			byte[] nameBytes = s.getBytes();
			bytes[currentPos++] = (byte) nameBytes.length;
			bytes[currentPos++] = 0;
			System.arraycopy(nameBytes, 0, bytes, currentPos, nameBytes.length);
			currentPos += nameBytes.length;
		}
		
		return bytes;
	}

	/**
	 * Übersetzt das baseElements in eine Map mit den Entries: filename/start_location in Bytes.
	 * Ziel ist es später die Offset-Werte zu ermitteln.
	 * @param data das entpackte baseElement
	 */
	private static Map<String, Integer> transformBaseElement(byte[] data) {
		// Records the start of each entry's length prefix. Example: names "ab" and "c" map to 0
		// and 4.
		Map<String, Integer> names = new HashMap<String, Integer>();
		int i = 0;
		while (i<data.length) {
			int len = data[i] + data[i+1]*256;
			int pos = i;
			i+=2;
			String name = new String(data, i, len);
			i+=len;
			names.put(name, pos);
		}
		
		return names;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so a name like "../x" throws. The appended
	 * separator keeps a sibling such as "dir2" from matching "dir".
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File target = new File(base.getAbsolutePath() + File.separator + name);
		String basePath = base.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid element name: " + name);
		}
		return target;
	}

	/**
	 * Example: 300 in little-endian order gives 2C 01 00 00.
	 */
	private static byte[] intToBytes(int value, ByteOrder order) {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.order(order);
		buf.putInt(value);
		buf.rewind();
		byte[] bytesToStore = new byte[buf.capacity()];
		buf.get(bytesToStore);
		
		return bytesToStore;
	}

    /**
     * Uses a zlib-wrapped stream at best speed, written with one deflate call into a fixed buffer;
     * any exception returns null.
     */
    private static byte[] packBytes(byte[] input) {
        try {
			byte[] output = new byte[200000];
			Deflater compresser = new Deflater(Deflater.BEST_SPEED, false);
			compresser.setInput(input);
			compresser.finish();
			int compressedDataLength = compresser.deflate(output);
			compresser.end();
			byte[] packed = new byte[compressedDataLength];
			System.arraycopy(output, 0, packed, 0, packed.length);
			return packed;
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Inflates from offset into a 13 MiB buffer until inflate returns 0. numPackedBytes is the
	 * input length minus the bytes left unconsumed. Any exception yields null, which callers treat
	 * as failure.
	 */
	private ResultClass unpack(byte[] packed, int offset) {
		ResultClass result = null;
		try {
			// Create the decompressor and give it the data to decompress
			int size = 13 * 1024 * 1024;
			byte[] dest = new byte[size];

			int len = packed.length;
			Inflater decompressor = new Inflater();
			decompressor.setInput(packed, offset, len - offset);

			int bytesRead = 0;
			while (true) {
				int num = decompressor.inflate(dest, bytesRead, dest.length - bytesRead);
				if (num > 0) {
					bytesRead += num;
				} else {
					break;
				}
			}
			// Restliche Eingabebytes vor dem Freigeben des Decompressors abfragen
			int numAvail = decompressor.getRemaining();
			decompressor.end();

			result = new ResultClass();
			result.numPackedBytes = packed.length - offset - numAvail;
			result.dest = new byte[bytesRead];
			System.arraycopy(dest, 0, result.dest, 0, bytesRead);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * Reads the records built in rescanFromDisk and writes them as "key=value" lines: a 2-byte
	 * big-endian key length, the key, a 1-byte value length, then the value. Adding 256 turns a
	 * negative signed byte into 0–255, so -56 becomes 200.
	 */
	private void writeMapDrawerInfo(String fileName, byte[] data) {
		// Und den Rest der Bytes ausgeben...
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName))) {

			int i = 0;
			while (i < data.length) {
				int len = data[i] * 256 + data[i + 1];
				i += 2;
				String name = new String(data, i, len);
				i += len;
				len = data[i];
				if (len < 0)
					len += 256;
				i++;
				try {
					String value = new String(data, i, len);
					i += len;
					writer.write(name + "=" + value + "\n");
				} catch (Exception e) {
					len = 4;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
