/*
 * Round-trips ROADS and README through NgFs_FileElement. packedFile writes a folder whose rebuild
 * data sit under reCreateInfo and packs it with rescanFromDisk. The tests extract with writeToDisk
 * and compare. packedFile is public and takes the temp directory so NgFs_ExtractorTest can build
 * the same file.
 */
package com.rentatec.nfs.bos;

import static com.rentatec.nfs.bos.NFSFileElementTest.README;
import static com.rentatec.nfs.bos.NFSFileElementTest.ROADS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * V0.9's Extract and Create on a file that its own Create packed from a folder made here: one
 * element of version 3, compressed over three pages of 4096 bytes, and one raw of version 0.
 */
public class NgFs_FileElementTest {
    @TempDir
    File tmp;

    /** Packs the made folder into made/new_map.nfs as MainFrame's Create does, and moves it up. */
    public static File packedFile(File tmp) throws IOException {
        File made = new File(tmp, "made/map.nfs.dir");
        byte[] header = new byte[68];
        // Only byte 36 is nonzero. Extract must give back the packed file's first 68 bytes as
        // 1_MapDrawer_B68.bin.
        header[36] = 2;
        FileUtils.writeByteArrayToFile(new File(made, "reCreateInfo/1_MapDrawer_B68.bin"), header);
        // Tab and "= " separate key from value. Both lines, the empty value included, must come
        // back unchanged.
        FileUtils.writeStringToFile(new File(made, "reCreateInfo/2_MapDrawer_Info.dat"),
                "Country\t= DEU\nEmpty\t= \n", "UTF-8");
        // Tab-separated: the name, then eight numbers, each expected back verbatim after extract.
        FileUtils.writeStringToFile(new File(made, "reCreateInfo/3_structure.csv"),
                "roads.dat\t3\t1\t2\t3\t-4\t4096\t5\t7\nreadme.txt\t0\t0\t0\t0\t0\t0\t0\t0\n", "UTF-8");
        FileUtils.writeByteArrayToFile(new File(made, "roads.dat"), ROADS);
        FileUtils.writeByteArrayToFile(new File(made, "readme.txt"), README);
        NgFs_FileElement.rescanFromDisk(made, "map.nfs");
        File file = new File(tmp, "new_map.nfs");
        // Moved up to tmp so extract's map.nfs.dir lands in tmp instead of over the hand-made
        // folder.
        FileUtils.moveFile(new File(made.getParentFile(), "new_map.nfs"), file);
        return file;
    }

    /** As MainFrame's Extract: the name without "new_"; the folder drops the prefix too. */
    private static File extract(File file) {
        // The folder is named from the element name, map.nfs.dir, next to the file.
        new NgFs_FileElement(file, "map.nfs").writeToDisk();
        return new File(file.getParentFile(), "map.nfs.dir");
    }

    @Test
    void extractWritesElementsAndReCreateInfo() throws IOException {
        File file = packedFile(tmp);
        File dir = extract(file);
        new NgFs_FileElement(null, "map.nfs").writeToDisk(); // no file: nothing to do

        assertArrayEquals(ROADS, FileUtils.readFileToByteArray(new File(dir, "roads.dat")));
        assertArrayEquals(README, FileUtils.readFileToByteArray(new File(dir, "readme.txt")));
        assertArrayEquals(Arrays.copyOf(FileUtils.readFileToByteArray(file), 68),
                FileUtils.readFileToByteArray(new File(dir, "reCreateInfo/1_MapDrawer_B68.bin")));
        assertEquals(Arrays.asList("Country\t= DEU", "Empty\t= "),
                FileUtils.readLines(new File(dir, "reCreateInfo/2_MapDrawer_Info.dat"), "UTF-8"));
        assertEquals(Arrays.asList("roads.dat\t3\t1\t2\t3\t-4\t4096\t5\t7", "readme.txt\t0\t0\t0\t0\t0\t0\t0\t0"),
                FileUtils.readLines(new File(dir, "reCreateInfo/3_structure.csv"), "UTF-8"));
    }

    @Test
    void createPacksTheFolderBackToTheSameFile() throws IOException {
        File file = packedFile(tmp);
        byte[] packed = FileUtils.readFileToByteArray(file);
        File dir = extract(file);

        // Writes tmp/new_map.nfs, the same path as file, overwriting it. Equal bytes show that
        // re-packing reproduces the file.
        NgFs_FileElement.rescanFromDisk(dir, "map.nfs");

        assertArrayEquals(packed, FileUtils.readFileToByteArray(file));
        dir = extract(file);
        assertArrayEquals(ROADS, FileUtils.readFileToByteArray(new File(dir, "roads.dat")));
        assertArrayEquals(README, FileUtils.readFileToByteArray(new File(dir, "readme.txt")));
    }
}
