package com.rentatec.nfs.gui;

import java.awt.FileDialog;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * FileDialog offering the method names of JFileChooser, so it can be used in its place.
 */
public class JFileDialog extends FileDialog {

	private static final long serialVersionUID = -23255066468413084L;

	public JFileDialog(JFrame jFrame){
		super(jFrame);
	}

	public void setDialogTitle(String title) {
		super.setTitle(title);
	}

	/**
	 * Don't filter...
	 * @param fileNameExtensionFilter
	 */
	public void setFileFilter(FileNameExtensionFilter fileNameExtensionFilter) {
		// don't filter
	}

	/**
	 * Uses setDirectory for a directory, otherwise setDirectory and setFile
	 * @param selectedFile
	 */
	public void setSelectedFile(File selectedFile) {
		// Needs a non-null file. A non-directory must have a parent, because its path is split
		// into a directory and a name.
		if(selectedFile.isDirectory()){
			super.setDirectory(selectedFile.getAbsolutePath());
			// Clears any name left from an earlier choice.
			super.setFile(null);
		} else {
			super.setDirectory(selectedFile.getParentFile().getAbsolutePath());
			super.setFile(selectedFile.getName());
		}
	}

	/**
	 * The AWT file dialog is modal, so setVisible returns only after the choice. Returns
	 * JFileChooser's APPROVE_OPTION when a file was picked and CANCEL_OPTION on cancel.
	 */
	public int showOpenDialog(JFrame jFrame) {
		super.setMode(FileDialog.LOAD);
		super.setVisible(true);
		String filename = super.getFile();
		if(filename != null){
			return JFileChooser.APPROVE_OPTION;
		} else {
			return JFileChooser.CANCEL_OPTION;
		}
	}

	public int showSaveDialog(JFrame jFrame){
		super.setMode(FileDialog.SAVE);
		super.setVisible(true);
		String filename = super.getFile();
		if(filename != null){
			return JFileChooser.APPROVE_OPTION;
		} else {
			return JFileChooser.CANCEL_OPTION;
		}
	}

	public File getSelectedFile() {
		String directory = super.getDirectory();
		String file = super.getFile();
		// Relies on the directory string ending with a separator, as FileDialog returns it. Call
		// this only after a show method returned APPROVE_OPTION.
		return new File(directory + file);
	}
}
