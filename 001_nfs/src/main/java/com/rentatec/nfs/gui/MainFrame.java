/*
 * Builds the tool's main Swing window with three buttons and acts as its window and action
 * listener. Each button's action command selects a branch in actionPerformed. Unpack reads a
 * chosen .NFS file into a FileElement and passes it to NFSFileElement.writeToDisk. Pack derives an
 * output name from a folder ending in ".nfs.dir" and calls NFSFileElement.rescanFromDisk. Both
 * branches share the file dialog held by NFSExtractor.getInstance(), and closing the window exits
 * the VM.
 */
package com.rentatec.nfs.gui;

import com.rentatec.nfs.NFSExtractor;
import com.rentatec.nfs.bos.FileElement;
import com.rentatec.nfs.bos.NFSFileElement;
import com.rentatec.nfs.gui.swing.JPanelEnhanced;
import com.rentatec.nfs.util.Helper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class MainFrame extends WindowAdapter implements WindowListener,
		ChangeListener, ActionListener {

	/**
	 * Logger for this class
	 */
	private static Logger log = Logger.getLogger(MainFrame.class);
	
	/**
	 * Built by createMainPanel and used as the frame's content pane; its GridBagLayout holds the
	 * minimum row and column sizes set in createGUI.
	 */
	private JPanelEnhanced mainPanel;
	
	private JFrame jFrame;

	/**
	 * Builds and shows the window at once; later button actions reach the extractor through
	 * NFSExtractor.getInstance().
	 */
	public MainFrame(final NFSExtractor skinner){

		super();		
		createGUI();
	}

	/**
	 * The frame is shown once while still empty and again after its content pane is set. The final
	 * setSize after pack fixes the window at 400 by 70 pixels, replacing the packed size. The
	 * credits dialog is modal, so this method returns only after it is dismissed.
	 */
	private void createGUI() {
		JFrame.setDefaultLookAndFeelDecorated(true);
		jFrame = new JFrame("nfs Extractor V0.8 - ToolAuthor - nfs-tools.example");
		// Closing is left entirely to windowClosing below.
		jFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        try {
        	jFrame.setVisible(false);
        	JFrame.setDefaultLookAndFeelDecorated(true);
        	SwingUtilities.updateComponentTreeUI(jFrame);
    		jFrame.setSize(new Dimension(400, 300));
    		jFrame.pack();
    		jFrame.setVisible(true);
        } catch (Exception e) {
        	System.out.println(e);
        	e.printStackTrace();
        }

		mainPanel = createMainPanel();
        // The buttons sit in row 1 and odd columns, so these small minimums on rows 0, 2 and 4 and
        // on columns 0 and 2 act as spacing; column 0 here replaces the 10 set in createMainPanel.
        mainPanel.setRowHeight(0, 2);
        mainPanel.setRowHeight(2, 2);
        mainPanel.setRowHeight(4, 3);
	    
        mainPanel.setColumnWidth(0, 3);
        mainPanel.setColumnWidth(2, 3);

        jFrame.addWindowListener(this);

        jFrame.setContentPane(mainPanel);
        
		jFrame.pack();
		jFrame.setLocation(400, 300);
		jFrame.setSize(400, 70);
		jFrame.setVisible(true);
		JOptionPane.showMessageDialog(jFrame, "<html><center><H3>NFS Extractor</H3></center><br>Author: ToolAuthor<br>Uploaded to: www.nfs-tools.example<br><br>See there for updates and further info.", "Credits", JOptionPane.INFORMATION_MESSAGE, null);
	}
	
	/**
	 * Places the three buttons in row 1 at columns 1, 3 and 5, reusing one constraints object.
	 * GridBagLayout keeps a copy of the constraints at each add, so changing gridx afterwards
	 * affects only buttons added later.
	 */
	private JPanelEnhanced createMainPanel() {

		final JPanelEnhanced mainPanel = new JPanelEnhanced();		
		mainPanel.setLayout(new GridBagLayout());
		
		final GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		
		final JButton button1 = new JButton( "Extract NFS file");
		// The action command, not the label, selects the branch in actionPerformed, so the two
		// must stay in step.
		button1.setActionCommand("Unpack");
		mainPanel.add(button1, c);
		button1.addActionListener(this);

		final JButton button2 = new JButton( "Create NFS File");
		button2.setActionCommand("Pack");
		button2.addActionListener(this);
		c.gridx = 3;
		mainPanel.add(button2, c);

		final JButton button3 = new JButton( "Help");
		button3.setActionCommand("Help");
		button3.addActionListener(this);
		c.gridx = 5;
		mainPanel.add(button3, c);
		
        mainPanel.setColumnWidth(0, 10);
        mainPanel.setColumnWidth(4, 20);

		return mainPanel;
	}

	public JFrame getJFrame() {
		return jFrame;
	}

	/** Returns an ImageIcon, or null if the path was invalid. */
	public static ImageIcon createImageIcon(final String path) {
		final URL imgURL = MainFrame.class.getClassLoader().getResource(
				path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			return null;
		}
	}
	
	@Override
	public void windowClosing(final WindowEvent e){

        final Runnable doRun = new Runnable(){
                @Override
                public void run(){
                	System.exit(1);
                }
           };
        new Thread(doRun).start();
        
        try {
			Thread.sleep(1000000L);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
	
	@Override
	public void stateChanged(ChangeEvent se) {
		// nothing to do here
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Unpack")) {
			NFSExtractor.getInstance().getFileDialog().setDialogTitle("...choose the NFS file...");
			
			final int returnVal = NFSExtractor.getInstance().getFileDialog().showOpenDialog(jFrame);
		    // Any result other than approve, such as a cancelled dialog, ends the action without a
		    // message.
		    if (returnVal != JFileChooser.APPROVE_OPTION)
		    	return;

			final File file = NFSExtractor.getInstance().getFileDialog().getSelectedFile();
		    if (!file.exists()) {
				JOptionPane.showMessageDialog(jFrame, "<html><center><H3>Error</H3></center>" +
													  "<br>The file " + file.getName() +
													  " does not exist.", "Not existing", JOptionPane.ERROR_MESSAGE, null);
		    	return;
		    }

		    // This runs before the suffix check below, so it receives every existing file that is
		    // chosen.
		    NFSExtractor.getInstance().getMobileNavigator().setMapDrawerFile(file);

		    // The check ignores case: "map.nfs" and "MAP.NFS" both pass.
		    if (
		         !file.getName().toUpperCase().endsWith(".NFS"))
			    {
					JOptionPane.showMessageDialog(jFrame, "<html><center><H3>Error</H3></center>" +
														  "<br>The file " + file.getName() +
														  " is not a Rentatec NFS file.", "Not a valid file", JOptionPane.ERROR_MESSAGE, null);
				return;
			    }
			try {
				String name = file.getName();
				
				// A "new_" prefix, as the Pack branch writes it, is dropped from the element name:
				// "new_map.nfs" becomes "map.nfs".
				if (name.startsWith("new_")) {
					name = name.substring(4);
				}
				// The whole file is read into memory before writeToDisk receives the chosen file
				// and the element.
				final FileElement mapDrawerFileElement = new FileElement(name, Helper.getBytesFromFile(file));
				final NFSFileElement nfsFileElement = new NFSFileElement();
				nfsFileElement.writeToDisk(file, mapDrawerFileElement);
			} catch (final IOException e1) {
				JOptionPane.showMessageDialog(jFrame, "<html><center><H3>Error</H3></center>" +
						   "<br>Unable to read the file " + file.getName() +
						   ".", "Unreadable file", JOptionPane.ERROR_MESSAGE, null);
			}

		} else if (e.getActionCommand().equals("Pack")) {
			NFSExtractor.getInstance().getFileDialog().setDialogTitle("...choose any file within the directory to pack..." +
														  "NFS file created using directory name");
			final int returnVal = NFSExtractor.getInstance().getFileDialog().showOpenDialog(jFrame);
		    if (returnVal != JFileChooser.APPROVE_OPTION)
		    	return;

			final File file = NFSExtractor.getInstance().getFileDialog().getSelectedFile();
			// Only the name of the chosen file's parent folder matters; the file itself just
			// identifies that folder.
			final String fileName = file.getParentFile().getName(); 
		    // This check is case-sensitive, unlike the Unpack branch: "MAP.NFS.DIR" is rejected.
		    if (!fileName.endsWith(".nfs.dir")) {
				JOptionPane.showMessageDialog(jFrame, "<html><center><H3>Error</H3></center>" +
													  "<br>The parent directory name does not end with \".nfs.dir\". So I don't know how the NFS file should be named...", 
											  "Not a valid file", JOptionPane.ERROR_MESSAGE, null);
		    	return;
		    }

		    final File dir = file.getParentFile();
		    // strip ".dir" from the directory name and prefix "new_"
		    final File nfsFile = new File(file.getParentFile().getParentFile() + File.separator + "new_" + fileName.substring(0, fileName.length() - 4));

		    log.info(fileName);
		    try {
		    	// Any exception is caught, and its text is shown in the error dialog.
		    	NFSFileElement.rescanFromDisk(dir, nfsFile);
		    } catch (final Exception e1) {
				JOptionPane.showMessageDialog(jFrame, "<html><center><H3>Error</H3></center>" +
						   "<br>Unable to create the file " + nfsFile.getName() +
						   ":<br>" + e1, "Not created", JOptionPane.ERROR_MESSAGE, null);
		    }
		} else if (e.getActionCommand().equals("Help")) {
			JOptionPane.showMessageDialog(jFrame, 
					  "<html><center><H3>Help</H3></center>" +
					  "<br>This tool can be used to unpack a Rentatec NFS file.<br/>" +
					  "After having unpacked a file you can modify the contents and pack again.<br/>" +
					  "<br/><UL>" +
					  "<LI><B>Extract NFS File</B>: Choose the NFS file to unpack.<br/>" +
					  "A directory with the name of your NFS file (and \".dir\" appended) will be (re-)created below and will contain the files.</LI>" +
					  "<br/>" +
					  "<LI><B>Create NFS File</B>: Allows you to re-create the NFS file.<br/>" +
					  "Please choose one of the extracted files from an NFS file. The program will use the directory of that file and re-create<br/>" +
					  " the NFS file using all the other files in the same directory.<br/>" +
					  " The resulting NFS file will be saved in the parent directory and will have the additional prefix \"new_\" (so that<br/>" +
					  " the original file remains unchanged...)</LI>" +
					  "</UL> " +
					  "<br/><br/>Please note: The file structure has not been decrypted completely. Thus errors may occur. You cannot add or delete files, you can only change the files." , 
							  "Help - How to use", JOptionPane.PLAIN_MESSAGE, null);
		}
	}

}
