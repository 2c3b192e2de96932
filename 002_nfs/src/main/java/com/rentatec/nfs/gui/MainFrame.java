/*
 * Builds a Swing window with four buttons and routes their action commands through actionPerformed
 * to unpack an NFS file into a directory, pack such a directory back into a file, or show help and
 * credits. The instance listens to its own frame and buttons, so all behaviour runs on whatever
 * thread delivers those events. Unpacking and packing both take the file dialog from
 * NgFs_Extractor.getInstance(), and the file picked there decides what NgFs_FileElement reads or
 * rebuilds. Every user message passes through Msg, which adds an HTML heading chosen by the
 * message kind.
 */
package com.rentatec.nfs.gui;

import com.rentatec.nfs.NgFs_Extractor;
import com.rentatec.nfs.bos.FileElement;
import com.rentatec.nfs.bos.NgFs_FileElement;
import com.rentatec.nfs.gui.swing.JPanelEnhanced;
import com.rentatec.nfs.util.Helper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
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
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

/**
 * This is the main GUI for the NFS extraction tool V0.9
 * 
 */
public class MainFrame extends WindowAdapter implements WindowListener, ChangeListener, ActionListener  {

    private static Logger log = Logger.getLogger(MainFrame.class);
    private JPanelEnhanced mainPanel;
    private JFrame jFrame;

    /**
     * All building happens in createGUI, so the frame is already visible when the constructor
     * returns.
     */
    public MainFrame(NgFs_Extractor skinner) {
        createGUI();
    }

    /**
     * Create the GUI and show it. For thread safety, this method should be invoked from the event dispatch thread.
     */
    private void createGUI() {
        // Decoration applies only to frames created afterwards, so this call must come before the
        // JFrame is constructed.
        JFrame.setDefaultLookAndFeelDecorated(true);
        jFrame = new JFrame("nfs Extractor V0.9 - ExampleAuthor - tools.example");
        // Closing does nothing by itself; the window ends the program only through windowClosing
        // below, which works because this object is added as the window listener further down.
        jFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // The frame is shown here while still empty, then packed and shown again at the end once
        // the content pane is set.
        try {
        	jFrame.setVisible(false);
        	JFrame.setDefaultLookAndFeelDecorated(true);
            SwingUtilities.updateComponentTreeUI(jFrame);
            jFrame.setSize(new Dimension(400, 300));
            jFrame.pack();
            jFrame.setVisible(true);
        } catch (Exception e1) {
            System.out.println(e1);
            e1.printStackTrace();
        }
        // build and add main content panel
        mainPanel = createMainPanel();
        // Buttons sit in row 1 and in columns 1, 3, 5 and 7 (see createMainPanel), so the rows and
        // columns sized here hold no component.
        mainPanel.setRowHeight(0, 2);
        mainPanel.setRowHeight(2, 2);
        mainPanel.setRowHeight(4, 3);
        mainPanel.setColumnWidth(0, 3);
        mainPanel.setColumnWidth(2, 3);
        
        jFrame.addWindowListener(this);
        jFrame.setContentPane(mainPanel);
        jFrame.pack();
        // Position is set after pack, so the frame opens at its packed size with its top-left
        // corner at 400, 300.
        jFrame.setLocation(400, 300);
        jFrame.setVisible(true);
    }

    /**
     * show some credits information... 
     * @throws HeadlessException
     */
    private void ShowCredits() throws HeadlessException {
		MsgInfo("Author: ExampleAuthor<br>"
		    	  + "Uploaded to: www.tools.example<br><br>"
		    	  + "See there for updates and further info.", 
		    	  "Credits");
	}


    
    /**
     * creates the main panel
     * @return
     */
    private JPanelEnhanced createMainPanel() {
        // create main panel
        JPanelEnhanced mainPanel = new JPanelEnhanced();
        mainPanel.setLayout(new GridBagLayout());
        // One constraints object is reused for all four buttons; GridBagLayout copies it on each
        // add, so changing gridx afterwards only moves later buttons, and equal weights split
        // extra space evenly.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH; // fills available space
        c.gridx = 1; // first column
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1; // enlarge in x (default = 0)
        c.weighty = 1; // enlarge in y (default = 0)

        // 1 row with buttons
        JButton button1 = new JButton("Extract NFS file");
        // Each action command must equal one of the strings tested in actionPerformed, or the
        // button does nothing.
        button1.setActionCommand("Unpack");
        mainPanel.add(button1, c);
        button1.addActionListener(this);
        
        JButton button2 = new JButton("Create NFS File");
        button2.setActionCommand("Pack");
        button2.addActionListener(this);
        c.gridx = 3;
        mainPanel.add(button2, c);

        JButton button3 = new JButton("Help");
        button3.setActionCommand("Help");
        button3.addActionListener(this);
        c.gridx = 5;
        mainPanel.add(button3, c);
        
        JButton button4 = new JButton("Credits");
        button4.setActionCommand("Credits");
        button4.addActionListener(this);
        c.gridx = 7;
        mainPanel.add(button4, c);
        
        mainPanel.setColumnWidth(0, 10);
        mainPanel.setColumnWidth(4, 20);
        
        return mainPanel;
    }

    public JFrame getJFrame() {
        return jFrame;
    }

    /**
     * The path is resolved from the class loader, so it is relative to the classpath root; a
     * missing resource gives null, not an exception.
     */
    public static ImageIcon createImageIcon(String path) {
        URL imgURL = MainFrame.class.getClassLoader().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            return null;
        }
    }

    /**
     * The exit with status 1 runs on a new thread while this listener thread sleeps; if the sleep
     * is interrupted, the stack trace is printed and the method returns.
     */
    public void windowClosing(WindowEvent e) {
        // start a new Thread to exit the program
        Runnable doRun = new Runnable() {
            public void run() {
                System.exit(1);
            }
        };
        new Thread(doRun).start();
        try {
            Thread.sleep(1000000L); // sleep until dead
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Commands other than the four listed are ignored.
        String actionCommand = e.getActionCommand();
        if (actionCommand.equals("Unpack")) {
            Action_Unpack();
        } else if (actionCommand.equals("Pack")) {
        	Action_Pack();
        } else if (actionCommand.equals("Help")) {
        	Action_Help();
        } else if (actionCommand.equals("Credits")) {
        	ShowCredits();
        }
    }
    
    /**
     * show help
     * @throws HeadlessException
     */
	private void Action_Help() throws HeadlessException {
		MsgHelp("This tool can be used to unpack a Rentatec NFS file.<br/>"
	    	  + "After having unpacked a file you can modify the contents and pack again.<br/><br/>"
	          + "<UL><LI><B>Extract NFS File</B>: Choose the NFS file to unpack.<br/>"
	          + "A directory with the name of your NFS file (and \".dir\" appended) will be (re-)created below and will contain the files.</LI><br/>"
	          + "<LI><B>Create NFS File</B>: Allows you to re-create the NFS file.<br/>"
	          + "Please choose one of the extracted files from an NFS file. The program will use the directory of that file and re-create<br/> " 
	          + "the NFS file using all the other files in the same directory.<br/> " 
	          + "The resulting NFS file will be saved in the parent directory and will have the additional prefix \"new_\" (so that<br/> "
	          + "the original file remains unchanged...)</LI></UL> <br/><br/>"
	          + "Please note: The file structure has not been decrypted completely. Thus errors may occur. "
	          + "You cannot add or delete files, you can only change the files.", "Help - How to use");
    }

	/**
	 * pack file
	 * @return
	 * @throws HeadlessException
	 */
	private boolean Action_Pack() throws HeadlessException {
		// Returns true when the dialog is cancelled or the directory name is unusable, and false
		// otherwise, including after a packing error was reported.
		NgFs_Extractor NFSExtract = NgFs_Extractor.getInstance();
        NFSExtract.getFileDialog().setDialogTitle("...choose any file within the directory to pack...NFS file created using directory name");
        if (JFileChooser.APPROVE_OPTION != NFSExtract.getFileDialog().showOpenDialog(jFrame)) {
            return true;
        } else {
            // The chosen file only identifies its parent directory, which is what gets packed; for
            // ".../data.nfs.dir/a.bin", dir is "data.nfs.dir".
            File dir = NFSExtract.getFileDialog().getSelectedFile().getParentFile();
            String fileName = dir.getName();
            if (!fileName.endsWith(".nfs.dir")) {
                MsgErr("The parent directory name does not end with \".nfs.dir\". So I don't know how the NFS file should be named...", "Not a valid file");
                return true;
            } else {
                // Dropping the last four characters removes ".dir": "data.nfs.dir" becomes
                // "data.nfs", the name handed to rescanFromDisk.
                fileName = fileName.substring(0, fileName.length() - 4);
                log.info(fileName);
                try {
                    NgFs_FileElement.rescanFromDisk(dir, fileName);
                } catch (Exception e) {
                    // The message names the output file as NewFile_Prefix plus that name, since
                    // packing does not overwrite the file of the plain name.
                    MsgErr("Unable to create the file " + NgFs_FileElement.NewFile_Prefix + fileName + ":<br>" + e, "Not created");
                }
            }
        }
		return false;
	}

	/**
	 * unpack file
	 * @return
	 * @throws HeadlessException
	 */
	private boolean Action_Unpack() throws HeadlessException {
		NgFs_Extractor NFSExtract = NgFs_Extractor.getInstance();
        JFileDialog FileDialog = NFSExtract.getFileDialog();
        FileDialog.setDialogTitle("...choose the NFS file...");
        // JFileDialog.setFileFilter does nothing, so any file can be picked; the extension is
        // checked later in NFS_Extract.
        FileDialog.setFileFilter(new FileNameExtensionFilter("Rentatec NFS file", "nfs"));
        if (JFileChooser.APPROVE_OPTION != NFSExtract.getFileDialog().showOpenDialog(jFrame)) {
        	return true;
        }
        File file = FileDialog.getSelectedFile();
        // A typed name in the dialog can point to a file that does not exist, so this check runs
        // before reading.
        if (!file.exists()) {
            MsgErr("The file " + file.getName() + " does not exist.","Not existing");
            return true;
        }
        NFS_Extract(NFSExtract, file);
		return false;
	}

	/**
	 * unpack the complete NFS file
	 * @param NFSExtract
	 * @param file
	 * @throws HeadlessException
	 */
	private void NFS_Extract(NgFs_Extractor NFSExtract, File file)
			throws HeadlessException {
		// The upper-case comparison accepts ".nfs" in any case; a wrong extension only shows an
		// error, and extraction still goes on.
		if (!file.getName().toUpperCase().endsWith(".NFS")) {
		    MsgErr("The file "+file.getName()+" doesn't end with .nfs and so is not a Rentatec NFS file.", "Not a valid file extension");
		}
		try {
		    String name = file.getName();
		    // A file produced by packing starts with NewFile_Prefix; removing it passes on the
		    // same name as the file it was packed from.
		    if( name.startsWith(NgFs_FileElement.NewFile_Prefix) ) {
		    	name = name.substring(NgFs_FileElement.NewFile_Prefix.length());
		    }
		    FileElement rootFile = new FileElement(name, Helper.getBytesFromFile(file));
		    NgFs_FileElement NFSFile = new NgFs_FileElement(file, name);
		    NFSFile.writeToDisk();
		} catch (IOException e1) {
		    MsgErr("Unable to read the file "+file.getName()+".", "Unreadable file - "+e1.getMessage());
		} catch (Exception e) {
		    MsgErr("Well there was some error - proably in NFSFileElement().writeToDisk .","Error - "+e.getMessage());
		}
	}

	private void Msg(String msg, String title, int msg_type ) throws HeadlessException {
        // A null icon makes JOptionPane use the default icon for msg_type.
        JOptionPane.showMessageDialog(jFrame, msg, title, msg_type, null);
    }

	private void MsgErr(String msg, String title) throws HeadlessException {
        // The leading "<html>" makes JOptionPane render the whole text as HTML, so callers can use
        // tags such as <br> and lists in their messages.
        Msg("<html><center><H3>Error</H3></center><br>"+msg, title, JOptionPane.ERROR_MESSAGE);
    }

	private void MsgHelp(String msg, String title) throws HeadlessException {
		Msg("<html><center><H3>Help</H3></center><br>"+msg, title, JOptionPane.PLAIN_MESSAGE );
	}

	private void MsgInfo(String msg, String title) throws HeadlessException {
		Msg("<html><center><H3>NFS Extractor</H3></center><br>"+msg, title, JOptionPane.INFORMATION_MESSAGE );
	}

}
