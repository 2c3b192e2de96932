package com.rentatec.nfs.bos;

import com.rentatec.nfs.util.Helper;

import java.io.File;
import java.io.IOException;

public class MobileNavigator
{
	private File mapDrawerFile;
	private FileElement mapDrawerFileElement;

	public File getMapDrawerFile()
	{
		return mapDrawerFile;
	}

	/**
	 * If reading fails, only the stack trace is printed, and the previous file and file element
	 * are kept.
	 */
	public void setMapDrawerFile(File mapDrawerFile)
	{
		try
		{
			this.mapDrawerFileElement = new FileElement(mapDrawerFile.getName(), Helper.getBytesFromFile(mapDrawerFile));
			this.mapDrawerFile = mapDrawerFile;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public FileElement getMapDrawerFileElement()
	{
		return mapDrawerFileElement;
	}
	
	public static String getTempDataDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "inspectorskinner") + File.separator;
	}
}
