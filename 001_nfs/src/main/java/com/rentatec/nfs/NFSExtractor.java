/*
 * Starts the Swing tool and holds its shared state in one lazily created singleton: the
 * MobileNavigator data model, a Properties object and a lazily built file dialog. main clears the
 * security manager, then getInstance creates the instance and queues MainFrame construction on the
 * event dispatch thread. mainFrame stays null until that queued task runs, so getFileDialog must
 * only be called after the frame exists.
 */
package com.rentatec.nfs;

import com.rentatec.nfs.bos.MobileNavigator;
import com.rentatec.nfs.gui.JFileDialog;
import com.rentatec.nfs.gui.MainFrame;

import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * Inspector for MobileNavigator
 * 
 */
public class NFSExtractor {
	private static NFSExtractor inspector;
	public static final String APP_TITLE = "nfs Extractor V0.8 - SampleMaker - tools.example";
	private MainFrame mainFrame;
	private Properties properties = new Properties();
	private JFileDialog fileChooser;
	private MobileNavigator mobileNavigator;

	private NFSExtractor() {
		mobileNavigator = new MobileNavigator();
	}

	public static synchronized NFSExtractor getInstance() {
		if (inspector == null) {
			inspector = new NFSExtractor();
			// init runs only after the static field is assigned, so the queued Runnable passes a
			// non-null instance to MainFrame.
			inspector.init();
		}
		return inspector;
	}

	private void init() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mainFrame = new MainFrame(inspector);
			}
		});
	}

	/**
	 * Main Method
	 * 
	 * @param args
	 *            No args supported so far
	 */
	public static void main(String[] args) {
		try {
			// If this throws, the error is only printed and startup continues.
			System.setSecurityManager(null);
		} catch (Exception e) {
			System.out
					.println("System.setSecurityManager(null) ging leider nicht...:"
							+ e);
		}
		getInstance();
	}

	public JFileDialog getFileDialog() {
		if (fileChooser == null) {
			fileChooser = new JFileDialog(mainFrame.getJFrame());
		}
		return fileChooser;
	}

	public MainFrame getMainFrame() {
		return mainFrame;
	}

	public Properties getProperties() {
		return properties;
	}

	public MobileNavigator getMobileNavigator() {
		return mobileNavigator;
	}

	public void setMobileNavigator(MobileNavigator mobileNavigator) {
		this.mobileNavigator = mobileNavigator;
	}
}
