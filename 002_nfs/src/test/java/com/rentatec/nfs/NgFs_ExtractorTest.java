/*
 * Drives the running program's window through OpenWindows: buttons, Help and Credits boxes, and
 * Extract's handling of a missing file and of a file with another extension.
 */
package com.rentatec.nfs;

import static com.rentatec.nfs.bos.NFSFileElementTest.README;
import static com.rentatec.nfs.gui.OpenWindows.buttonTexts;
import static com.rentatec.nfs.gui.OpenWindows.chooseInFileDialog;
import static com.rentatec.nfs.gui.OpenWindows.click;
import static com.rentatec.nfs.gui.OpenWindows.closeDialog;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentatec.nfs.bos.NgFs_FileElementTest;

import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NgFs_ExtractorTest {

    @TempDir
    File tmp;

    /**
     * No dialog needs closing at start, so this only polls every 50 ms, with no limit, until the
     * main frame exists.
     */
    private static JFrame window() throws InterruptedException {
        while (NgFs_Extractor.getInstance().getMainFrame() == null) {
            Thread.sleep(50);
        }
        return NgFs_Extractor.getInstance().getMainFrame().getJFrame();
    }

    @Test
    void startOpensTheWindowWithItsButtons() throws Exception {
        JFrame frame = window();
        assertTrue(frame.isShowing());
        // Only the prefix is checked. The text after the dash is not fixed by this test.
        assertTrue(frame.getTitle().startsWith("nfs Extractor V0.9 - "), frame.getTitle());
        assertEquals(Arrays.asList("Extract NFS file", "Create NFS File", "Help", "Credits"),
                buttonTexts(frame.getContentPane()));
    }

    @Test
    void helpAndCreditsShowTheirText() throws Exception {
        click(window(), "Help");
        String help = closeDialog("Help - How to use");
        assertTrue(help.contains("Extract NFS File") && help.contains("Create NFS File"), help);
        click(window(), "Credits");
        assertTrue(closeDialog("Credits").contains("NFS Extractor"));
    }

    @Test
    void extractRefusesAMissingFileAndOnlyWarnsOfAnotherExtension() throws Exception {
        // The answering thread is started before the click because the click returns at once and
        // the file dialog is shown afterwards.
        chooseInFileDialog(new File(tmp, "missing.nfs"));
        click(window(), "Extract NFS file");
        assertTrue(closeDialog("Not existing").contains("missing.nfs"));

        File renamed = new File(tmp, "map.bin");
        // A valid packed file under a .bin name separates the extension check from the content
        // check.
        assertTrue(NgFs_FileElementTest.packedFile(tmp).renameTo(renamed));
        chooseInFileDialog(renamed);
        click(window(), "Extract NFS file");
        // This warning's box is closed, yet extraction still goes on into map.bin.dir.
        assertTrue(closeDialog("Not a valid file extension").contains("map.bin"));
        File readme = new File(tmp, "map.bin.dir/readme.txt");
        // Extraction may still be running after the warning, so this waits up to 10 s (200 × 50
        // ms). A missing file reports length 0 and keeps the loop going.
        for (int i = 0; i < 200 && readme.length() < README.length; i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(README, FileUtils.readFileToByteArray(readme));
    }
}
