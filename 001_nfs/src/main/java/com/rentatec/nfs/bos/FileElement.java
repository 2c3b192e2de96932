/*
 * Node of an in-memory file tree that carries a path string, its raw bytes and an optional image.
 * addChild appends children in insertion order and points each child's parent link back at this
 * node, so trees built through addChild keep both directions consistent. Setting an image also
 * derives a smoothly scaled 16x16 icon, and setting null clears the icon as well.
 */
package com.rentatec.nfs.bos;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

public class FileElement {
	private List<FileElement> childNodes = new ArrayList<FileElement>();
	private String file;
	private FileElement parent;
	private byte[] bytes;
	/**
	 * Package-visible scratch value with no meaning inside this class itself.
	 */
	int tempValue;
	private BufferedImage bufferedImage;
	private ImageIcon image;

	public FileElement(String file, byte[] bytes) {
		this.file = file;
		this.bytes = bytes;
		parent = null;
	}

	public BufferedImage getBufferedImage() {
		return bufferedImage;
	}

	public void setBufferedImage(BufferedImage img) {
		bufferedImage = img;
		if (bufferedImage == null) {
			image = null;
		} else {
			image = new ImageIcon(bufferedImage.getScaledInstance(16, 16,
					Image.SCALE_SMOOTH));
		}
	}

	public ImageIcon getImage() {
		return image;
	}

	public int getTempValue() {
		return tempValue;
	}

	public void setTempValue(int tempValue) {
		this.tempValue = tempValue;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String getFile() {
		return file;
	}

	/**
	 * Returns the text after the last '/', e.g. "maps/a.bin" gives "a.bin"; a path with no slash
	 * is returned whole, and a trailing slash gives an empty string.
	 */
	public String getName() {
		int pos = file.lastIndexOf('/');
		if (pos >= 0) {
			return file.substring(pos + 1);
		}
		return file;
	}

	public void addChild(FileElement node) {
		node.setParent(this);
		childNodes.add(node);
	}

	public List<FileElement> getChildNodes() {
		return childNodes;
	}

	public FileElement getParent() {
		return parent;
	}

	public void setParent(FileElement parent) {
		this.parent = parent;
	}

	public void clearChildren() {
		childNodes.clear();
	}

	public int getChildCount() {
		return childNodes.size();
	}

	@Override
	public String toString() {
		return file;
	}
}
