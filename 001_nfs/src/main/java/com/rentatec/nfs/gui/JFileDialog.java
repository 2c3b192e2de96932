/*
 * Wraps an AWT FileDialog behind method names that match JFileChooser. Callers set a title and a
 * starting file, show the dialog in load or save mode, get JFileChooser approve or cancel codes
 * back, and then read the chosen file.
 */
package com.rentatec.nfs.gui;

import java.awt.FileDialog;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

public class JFileDialog extends FileDialog {

	private static final long serialVersionUID = -23255066468413084L;

	public JFileDialog(JFrame frame) {
		super(frame);
	}
	
    public void setDialogTitle(final String title) {
        super.setTitle(title);
    }

    public void setFileFilter(final FileNameExtensionFilter filter) {
    	// not implemented
    }

    /**
     * For a directory, only that folder is preselected and the name is cleared; for a file, its
     * parent folder and its bare name are set separately.
     */
    public void setSelectedFile(final File selectedFile) {
    	if (selectedFile.isDirectory()) {
    		super.setDirectory(selectedFile.getAbsolutePath());
    		super.setFile(null);
    	} else {
    		super.setDirectory(selectedFile.getParentFile().getAbsolutePath());
    		super.setFile(selectedFile.getName());    		
    	}
    }
    
    /**
     * An AWT FileDialog is modal, so setVisible blocks until it closes; a null file name
     * afterwards means the user cancelled and maps to CANCEL_OPTION.
     */
    public int showOpenDialog(final JFrame frame) {
    	super.setMode(FileDialog.LOAD);
    	super.setVisible(true);
    	String file = super.getFile();
    	if (file != null) {
    		return JFileChooser.APPROVE_OPTION;
    	} else {
    		return JFileChooser.CANCEL_OPTION;
    	}
    }

    public int showSaveDialog(final JFrame frame) {
    	super.setMode(FileDialog.SAVE);
    	super.setVisible(true);
    	String file = super.getFile();
    	if (file != null) {
    		return JFileChooser.APPROVE_OPTION;
    	} else {
    		return JFileChooser.CANCEL_OPTION;
    	}
    }
    
    /**
     * Meaningful only after an approved show call; the directory and name strings are joined
     * exactly as FileDialog returns them.
     */
    public File getSelectedFile() {
    	String dir = super.getDirectory();
    	String file = super.getFile();
   		return new File(dir + file);
    }

}
