/*
 * Round-trips a small map through NFSFileElement. packedFile writes an unpacked folder by hand and
 * packs it with rescanFromDisk. extract unpacks it with writeToDisk, and the tests compare the
 * folder contents or the re-packed bytes. Each test builds its file in its own temp directory.
 */
package com.rentatec.nfs.bos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * V0.8's Extract and Create on a file that its own Create packed from a folder made here: one
 * element of version 3, compressed over three pages of 4096 bytes, and one raw of version 0. V0.9's
 * tests take the same elements.
 */
public class NFSFileElementTest {
	/**
	 * 10000 bytes span three 4096-byte pages: 4096 + 4096 + 1808.
	 */
	public static final byte[] ROADS = new byte[10000];
	public static final byte[] README = "Hello map\n".getBytes();
	static {
		// The fixed seed makes ROADS the same on every run, so packing gives the same bytes each
		// time.
		Random random = new Random(1);
		for (int i = 0; i < ROADS.length; i++) {
			ROADS[i] = (byte) "ABCDEFGH \n".charAt(random.nextInt(10));
		}
	}

	@TempDir
	File tmp;

	/** Packs the made folder into made/new_map.nfs as MainFrame's Create does, and moves it up. */
	private File packedFile() throws IOException {
		File made = new File(tmp, "made/map.nfs.dir");
		// Only byte 36 is nonzero. The extract test expects the packed file's first 68 bytes back
		// in this header file.
		byte[] header = new byte[68];
		header[36] = 2;
		FileUtils.writeByteArrayToFile(new File(made, "MapDrawer_B68.dat"), header);
		// An empty value and a value holding '=' check that extraction gives the lines back
		// exactly as written.
		FileUtils.writeStringToFile(new File(made, "MapDrawer_Info.dat"), "Country=DEU\nEmpty=\nUrl=a=b\n", "UTF-8");
		FileUtils.writeStringToFile(new File(made, "000_baseElement.txt"), "roads.dat\nreadme.txt\n", "UTF-8");
		// One line per element: the name, then eight numbers that must come back unchanged after
		// extract, including the -4.
		FileUtils.writeStringToFile(new File(made, "structure.txt"),
				"roads.dat;3;1;2;3;-4;4096;5;7\nreadme.txt;0;0;0;0;0;0;0;0\n", "UTF-8");
		FileUtils.writeByteArrayToFile(new File(made, "roads.dat"), ROADS);
		FileUtils.writeByteArrayToFile(new File(made, "readme.txt"), README);
		// Create writes new_map.nfs beside the folder. Moving it up to tmp makes extract's
		// map.nfs.dir land in tmp instead of over the hand-made folder.
		File nfs = new File(made.getParentFile(), "new_map.nfs");
		NFSFileElement.rescanFromDisk(made, nfs);
		File file = new File(tmp, "new_map.nfs");
		FileUtils.moveFile(nfs, file);
		return file;
	}

	/** As MainFrame's Extract: the element is named without "new_", the file is passed whole. */
	private static File extract(File file) throws IOException {
		// The element gets the file's whole bytes under the name map.nfs. Its folder, map.nfs.dir,
		// is therefore written next to the file.
		new NFSFileElement().writeToDisk(file, new FileElement("map.nfs", FileUtils.readFileToByteArray(file)));
		return new File(file.getParentFile(), "map.nfs.dir");
	}

	@Test
	void extractWritesHeaderInfoStructureAndElements() throws IOException {
		File file = packedFile();
		File dir = extract(file);

		assertArrayEquals(Arrays.copyOf(FileUtils.readFileToByteArray(file), 68),
				FileUtils.readFileToByteArray(new File(dir, "MapDrawer_B68.dat")));
		assertEquals(Arrays.asList("Country=DEU", "Empty=", "Url=a=b"),
				FileUtils.readLines(new File(dir, "MapDrawer_Info.dat"), "UTF-8"));
		assertEquals(Arrays.asList("roads.dat", "readme.txt"),
				FileUtils.readLines(new File(dir, "000_baseElement.txt"), "UTF-8"));
		assertEquals(Arrays.asList("roads.dat;3;1;2;3;-4;4096;5;7", "readme.txt;0;0;0;0;0;0;0;0"),
				FileUtils.readLines(new File(dir, "structure.txt"), "UTF-8"));
		assertArrayEquals(ROADS, FileUtils.readFileToByteArray(new File(dir, "roads.dat")));
		assertArrayEquals(README, FileUtils.readFileToByteArray(new File(dir, "readme.txt")));
	}

	@Test
	void createPacksTheFolderBackToTheSameFile() throws IOException {
		File file = packedFile();
		byte[] packed = FileUtils.readFileToByteArray(file);
		File dir = extract(file);

		// The target is tmp/new_map.nfs, the same path as file, so the old file is overwritten.
		// Equal bytes afterwards show that packing the extracted folder reproduces the file.
		NFSFileElement.rescanFromDisk(dir, new File(tmp, "new_map.nfs"));

		assertArrayEquals(packed, FileUtils.readFileToByteArray(file));
		dir = extract(file);
		assertArrayEquals(ROADS, FileUtils.readFileToByteArray(new File(dir, "roads.dat")));
		assertArrayEquals(README, FileUtils.readFileToByteArray(new File(dir, "readme.txt")));
	}

	@Test
	void createFailsAndLeavesNoFileWhenAnElementIsMissing() throws IOException {
		File file = packedFile();
		File dir = extract(file);
		// readme.txt is still listed in the structure, so Create now has an element it cannot
		// read.
		assertTrue(new File(dir, "readme.txt").delete());

		// The target is the existing packed file itself.
		assertThrows(IOException.class, () -> NFSFileElement.rescanFromDisk(dir, file));
		// After the failure nothing is left at the target path: neither a partial file nor the old
		// one.
		assertFalse(file.exists());
	}
}
