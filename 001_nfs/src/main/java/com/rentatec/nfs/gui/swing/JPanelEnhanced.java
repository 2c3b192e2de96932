/*
 * Extends JPanel with helpers that set minimum row heights and column widths by writing the public
 * rowHeights and columnWidths arrays of the panel's GridBagLayout. Any other layout makes the cast
 * throw ClassCastException, so set a GridBagLayout first.
 */
package com.rentatec.nfs.gui.swing;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class JPanelEnhanced extends JPanel {

	public static final long serialVersionUID = -17261343218327L;

	public void setRowHeight(final int row, final int height) {
		setRowMinHeight(row, height);
	}
	
	public void setColumnWidth(final int column, final int aWidth) {
		setColumnMinWidth(column, aWidth);
	}

	/**
	 * Grows the array to index c when needed, copying the old entries and leaving new ones at
	 * zero: setting column 4 on {a, b} gives {a, b, 0, 0, w}.
	 */
	public void setColumnMinWidth(final int c, final int w) {
	    final GridBagLayout gbl = (GridBagLayout)getLayout();

	    int[] ws=gbl.columnWidths;
	    if (ws==null) {
	      ws=new int[c+1];
	    } 
	    /* A too short array needs 
	     expanding */
	    else if (ws.length<c+1) {
	      ws=new int[c+1];
	      /* Copy old values over to 
		 new array */
	      System.arraycopy(gbl.columnWidths,0,ws,0,gbl.columnWidths.length);
	    }
	    ws[c]=w;
	    gbl.columnWidths=ws;
	  }

	  /**
	   * Same growth rule as setColumnMinWidth, applied to rowHeights.
	   */
	  public void setRowMinHeight(final int r, final int h) {
	    final GridBagLayout gbl = (GridBagLayout)getLayout();

	    int[] hs=gbl.rowHeights;
	    if (hs==null) {
	      hs=new int[r+1];
	    } else if (hs.length<r+1) {
	      hs=new int[r+1];
	      System.arraycopy(gbl.rowHeights,0,hs,0,gbl.rowHeights.length);
	    }
	    hs[r]=h;
	    gbl.rowHeights=hs;
	  }  

}
