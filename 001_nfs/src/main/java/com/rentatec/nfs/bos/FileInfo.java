/*
 * Mutable header values, in the column order unpack reports, that pack copies into a rebuilt
 * element.
 */
package com.rentatec.nfs.bos;

public class FileInfo {
	public int fileVersion;
	public int b1;
	public int b2;
	public int b3;
	public int b4;
	public int pageSize;
	public int numAdditionalZeros;
	public int byte21;
}
