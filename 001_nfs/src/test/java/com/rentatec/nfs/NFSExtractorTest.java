/*
 * Drives the running program's window through the OpenWindows helpers. It answers file dialogs,
 * clicks buttons and reads message boxes by title. All tests share one program instance, so
 * window() starts it at most once per test run and then waits for its main frame.
 */
package com.rentatec.nfs;

import static com.rentatec.nfs.gui.OpenWindows.buttonTexts;
import static com.rentatec.nfs.gui.OpenWindows.chooseInFileDialog;
import static com.rentatec.nfs.gui.OpenWindows.click;
import static com.rentatec.nfs.gui.OpenWindows.closeDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NFSExtractorTest {
	/**
	 * Static because JUnit makes a new test object per test. It holds the Credits text captured on
	 * the first window() call and stays null until then.
	 */
	private static String credits;

	@TempDir
	File tmp;

	/** Starts the program once, answering the Credits box it shows first. */
	private static JFrame window() throws Exception {
		// Only the first call starts the program. The Credits box it shows is closed here, and its
		// text is kept for the start test's check.
		if (credits == null) {
			NFSExtractor.getInstance();
			credits = closeDialog("Credits");
		}
		// Polls every 50 ms with no time limit, so a frame that never appears hangs the test.
		while (NFSExtractor.getInstance().getMainFrame() == null) {
			Thread.sleep(50);
		}
		return NFSExtractor.getInstance().getMainFrame().getJFrame();
	}

	@Test
	void startShowsCreditsThenTheWindowWithItsButtons() throws Exception {
		JFrame frame = window();
		assertTrue(credits.contains("NFS Extractor"), credits);
		assertTrue(frame.isShowing());
		// Only the prefix is checked. The text after the dash is not fixed by this test.
		assertTrue(frame.getTitle().startsWith("nfs Extractor V0.8 - "), frame.getTitle());
		assertEquals(Arrays.asList("Extract NFS file", "Create NFS File", "Help"),
				buttonTexts(frame.getContentPane()));
	}

	@Test
	void helpExplainsExtractAndCreate() throws Exception {
		click(window(), "Help");
		String help = closeDialog("Help - How to use");
		assertTrue(help.contains("Extract NFS File") && help.contains("Create NFS File"), help);
	}

	@Test
	void extractAndCreateRefuseAFileTheyCannotUse() throws Exception {
		// The answering thread starts before the click because click returns at once through
		// invokeLater. The helper then polls until the file dialog shows.
		chooseInFileDialog(new File(tmp, "missing.nfs"));
		click(window(), "Extract NFS file");
		assertTrue(closeDialog("Not existing").contains("missing.nfs"));

		File notNfs = new File(tmp, "map.txt");
		assertTrue(notNfs.createNewFile());
		chooseInFileDialog(notNfs);
		click(window(), "Extract NFS file");
		assertTrue(closeDialog("Not a valid file").contains("map.txt"));
		// A file refused as invalid must not leave a half-made .dir folder behind.
		assertFalse(new File(tmp, "map.txt.dir").exists());

		chooseInFileDialog(notNfs);
		click(window(), "Create NFS File");
		assertTrue(closeDialog("Not a valid file").contains(".nfs.dir"));
		// The single entry is map.txt, so neither refused Extract nor refused Create wrote
		// anything into tmp.
		assertEquals(1, tmp.list().length);
	}
}
