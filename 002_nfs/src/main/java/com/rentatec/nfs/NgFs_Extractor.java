/*
 * Starts the Swing extractor as a lazily created singleton that holds shared state: the main
 * frame, a Properties object, a lazily built file dialog and the current MobileNavigator. main
 * clears the security manager, printing the exception if that fails, then calls getInstance, which
 * builds the instance and queues MainFrame construction on the event dispatch thread. Until that
 * queued task has run, getMainFrame returns null and getFileDialog cannot reach the frame it
 * needs.
 */
package com.rentatec.nfs;

import com.rentatec.nfs.bos.MobileNavigator;
import com.rentatec.nfs.gui.JFileDialog;
import com.rentatec.nfs.gui.MainFrame;

import java.util.Properties;

import javax.swing.SwingUtilities;

public class NgFs_Extractor
{
	private static NgFs_Extractor inspector;

	public static final String APP_TITLE = "nfs Extractor V0.9 - SampleMaker - maps.example";

	private MainFrame mainFrame;
	private Properties properties = new Properties();
	private JFileDialog fileChooser;
	private MobileNavigator mobileNavigator = new MobileNavigator();

	/**
	 * Synchronized, so concurrent first calls create and initialise only one instance.
	 */
	public static synchronized NgFs_Extractor getInstance()
	{
		if (inspector == null)
		{
			inspector = new NgFs_Extractor();
			inspector.init();
		}

		return inspector;
	}

	private void init()
	{
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run()
			{
				mainFrame = new MainFrame(inspector);
			}
		});
	}

	public static void main(String[] args)
	{
		try
		{
			System.setSecurityManager(null);
		}
		catch (Exception e)
		{
			System.out.println("System.setSecurityManager(null) ging leider nicht...:" + e);
		}

		getInstance();
	}

	public JFileDialog getFileDialog()
	{
		if (fileChooser == null)
		{
			fileChooser = new JFileDialog(this.mainFrame.getJFrame());
		}

		return fileChooser;
	}

	public MainFrame getMainFrame()
	{
		return mainFrame;
	}

	public Properties getProperties()
	{
		return properties;
	}

	public MobileNavigator getMobileNavigator()
	{
		return mobileNavigator;
	}

	public void setMobileNavigator(MobileNavigator mobileNavigator)
	{
		this.mobileNavigator = mobileNavigator;
	}
}
