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
	 * Whole file is read into memory; on IOException the previous element stays.
	 */
	public void setMapDrawerFile(File mapDrawerFile) {
		this.mapDrawerFile = mapDrawerFile;
		try {
			mapDrawerFileElement = new FileElement(mapDrawerFile.getName(),
					Helper.getBytesFromFile(mapDrawerFile));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public FileElement getMapDrawerFileElement() {
		return mapDrawerFileElement;
	}

	/**
	 * No separator is added after java.io.tmpdir, so the result depends on whether it ends with
	 * one.
	 */
	public static String getTempDataDirectory() {
		return System.getProperty("java.io.tmpdir") + "inspectorskinner"
				+ File.separator;
	}
}
