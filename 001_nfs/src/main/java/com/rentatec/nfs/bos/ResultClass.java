/*
 * Holds inflated bytes and the number of compressed bytes consumed to produce them.
 */
package com.rentatec.nfs.bos;

public class ResultClass {
    public int numPackedBytes;
    public byte[] dest;
}
