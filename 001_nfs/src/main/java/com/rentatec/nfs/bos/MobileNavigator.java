package com.rentatec.nfs.bos;

import com.rentatec.nfs.util.Helper;

import java.io.File;
import java.io.IOException;

/**
 * Representing the content of the MobileNavigator.
 * 
 */
public class MobileNavigator {
	private File mapDrawerFile;
	private FileElement mapDrawerFileElement;

	public File getMapDrawerFile() {
		return mapDrawerFile;
	}

	/**
	 * Whole file is read into memory; on IOException the previous file and element stay.
	 */
	public void setMapDrawerFile(File mapDrawerFile) {
		try {
			mapDrawerFileElement = new FileElement(mapDrawerFile.getName(),
					Helper.getBytesFromFile(mapDrawerFile));
			this.mapDrawerFile = mapDrawerFile;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public FileElement getMapDrawerFileElement() {
		return mapDrawerFileElement;
	}

	/**
	 * The folder inspectorskinner inside java.io.tmpdir, whether or not that ends with a separator.
	 */
	public static String getTempDataDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "inspectorskinner")
				+ File.separator;
	}
}
