package com.tencent.qqxlzhangqu;

import java.util.Vector;

public class CListColumn {

	private CForm form;
	
	private CString[] cells;
	private Vector items;
	private int[][] cellParams;
	
	private int x, width;
	private int mode = 0;
	private boolean frozen = false;
	
	private int state = 0;
	
	private boolean hasCell(int i) {
		return (this.cellParams != null && i >= 0 && i < this.cellParams.length) && this.cellParams[i] != null;
	}	
	
	/**
	 * The column width only grows here and includes 10 of padding. In mode 1 the text width comes
	 * from the cell params, which give -1 when none exist.
	 */
	public void updateWidth(int i) {
		int tmpW = this.cells[i].getFontHeight();
		String cellText = this.cells[i].getText();
		if (cellText != null && !cellText.equals("")) {
			if (this.mode == 0) {
				this.cells[i].stripNewlines();
				if (this.cells[i].getLinkCount() > 0) {
					this.cells[i].wrap(this.cells[i].getTextWidth());
				}
			} else {
				if (this.mode == 1) {
					this.cells[i].wrap(getCellWidth(i));
				}
			}
			tmpW = this.cells[i].getTextHeight() + 10;
		}
		this.width = (this.width > tmpW) ? this.width : tmpW;
	}
	
	public void setForm(CForm aForm) {
		this.form = aForm;
	}
	
	public void setItems(Vector aItems) {
		this.items = aItems;
	}

	/**
	 * Slot 3 holds the running scroll offset, so it is left untouched here; only resetScroll
	 * clears it. Slot 4 is the cell's colour page.
	 */
	public void setCellParams (int index, int acellW, int acellX, int aAlingh, int aColor, int aTextId) {
		if (hasCell(index)) {
			this.cellParams[index][0] = acellW;
			this.cellParams[index][1] = acellX;
			this.cellParams[index][2] = aAlingh;
			this.cellParams[index][4] = aColor;
			this.cellParams[index][5] = aTextId;	
		}
	}		
			
	public void setCell(int index, String aText, String aParams) {
		if (this.cells != null && index >= 0 && index < this.cells.length) {
			if (this.cells[index] == null) {
				this.cells[index] = new CString( aText, aParams);
				this.cells[index].setForm(this.form);
			} else {
				this.cells[index].setTextAndLinks( aText, aParams);
			}
			updateWidth(index);
		}		
	}
	
	public void clearLayout() {
		this.width = 0;
	}

	public void setX(int ax) {
		this.x = ax;
	}
	
	public void setMode (int aMode) {
		this.mode = aMode;
	}
		
	public void setText(String aText) {
		this.state = 3;
		this.cells = new CString[1];
		this.cells[0] = new CString (aText, null);
		this.cells[0].setForm(this.form);
		this.cells[0].stripNewlines();
		this.width = this.cells[0].getTextHeight() + 10; //paddingX
	}

	public void setArrowDown () {
		this.state = 2;
		// Passes the text id of the down arrow.
		setTextFromResource(663);
	}
	
	public void setArrowUp () {
		this.state = 1;
		// Passes the text id of the up arrow.
		setTextFromResource(662);
	}
		
	public void refreshCells() {
		if (this.cells != null) {
			for (int i = 0; i< this.cells.length; i++) {
				if (this.cells[i] != null) {
					this.cells[i].updateMetrics();
				}
			}
		}
	}
	
	/**
	 * Replaces all cells with a single one and sets the width outright rather than taking the
	 * maximum. The state is not changed here.
	 */
	public void setTextFromResource(int aTextId) {
		this.cells = new CString[1];
		this.cells[0] = new CString (CGame.getString(aTextId), null);
		this.cells[0].setForm(this.form);
		this.cells[0].stripNewlines();
		this.width = this.cells[0].getTextHeight() + 10; //paddingX
	}
		
	CListColumn (int cellsCount) {
		this.cells = new CString [cellsCount];
		this.cellParams = new int [cellsCount][6]; 
		this.x = 0;
		this.width = 0;
		this.frozen = false;
		this.state = 0;
	}
	
	/**
	 * No cellParams are created here, so hasCell is always false for this column.
	 */
	CListColumn () {// for arrow (single string)
		this.x = 0;
		this.width = 0;
		this.frozen = false;
		this.state = 0;
	}
	
	public int getCellWidth (int index) {
		return (!hasCell(index)) ? -1 : this.cellParams[index][0];
	}
		
	public String getCellText(int index) {
		return (this.cells == null || index < 0 || index >= this.cells.length || this.cells[index] == null) ? null : this.cells[index].getText();
	}
	
	public int getX() {
		return this.x;
	}
	
	/**
	 * Freezing or unfreezing restarts every cell's scroll.
	 */
	public void freeze() {
		this.frozen = true;
		resetScroll();
	}
	
	public void unfreeze() {
		this.frozen = false;
		resetScroll();
	}	
	
	public void resetScroll() {
		if (this.cells != null) {
			for (int i = 0; i < this.cells.length; i++) {
				if (hasCell(i)) {
					this.cellParams[i][3] = 0;
				}
			}
		}
	}

	/**
	 * Runs only in the normal state; arrow and text columns have no per-cell layout or scrolling.
	 */
	public void updateCells(int x1, int y, int inputX, int inputY, int inputType, int[] viewPort, int offsetX, int offsetY) {
		if (this.cells != null && this.state == 0) {
			int cellW = 0;
			int cellPosX = 0;
			for (int i = 0; i < this.cells.length; i++) {
				if (this.cells[i] != null) {
					int alingh;
					if (hasCell(i)) {
						alingh = this.cellParams[i][2];
						cellPosX = this.cellParams[i][1];
						cellW = this.cellParams[i][0];
						
						// advance horizontal scroll of text wider than its cell, wrapping around
						if (this.cells[i].getTextWidth() > this.cellParams[i][0]) {
							this.cellParams[i][3]++;
							// Wraps once the offset passes the text width, restarting one cell
							// width to the left. With cell width 50 and text width 80, the offset
							// climbs 0, 1, ... 81, then jumps to -50.
							if (this.cellParams[i][3] > this.cells[i].getTextWidth()) {
								this.cellParams[i][3] = -this.cellParams[i][0];
							}
						}
					} else {
						alingh = 0;
					}
					this.cells[i].handlePointer(CGame.alignTextX(x1 + cellPosX, cellW, alingh), CGame.alignTextY(this.x + y, this.width, alingh), inputX, inputY, inputType, viewPort, offsetX, offsetY, alingh);
				}
			}
		}
	}

	/**
	 * The column is stacked vertically: x + y is its top edge and width is used as its height.
	 * viewPort is {x, y, w, h}.
	 */
	public void paintColumn(Graphics g, int x1, int y, int viewPortW, int aFocusEff, int[] viewPort) {		
		if (this.cells != null) {
			// Skips drawing when the column lies entirely above or below the viewport.
			if (this.x + y >= viewPort[1] + viewPort[3] || this.x + y + this.width <= viewPort[1]) {
				return;
			}
			
			int yFin = this.x + y + this.width;
			int hFin = this.width;
			int yStart = y + this.x;
			if (yStart < viewPort[1]) {
				yStart = viewPort[1];
				hFin = yFin - yStart;
			}
			// Trims the height at the viewport bottom. With y + x = 90, height 30 and a viewport
			// ending at 100, hFin becomes 10.
			if (yFin > viewPort[1] + viewPort[3]) {
				yFin = viewPort[1] + viewPort[3];
				hFin = yFin - yStart;
			}
						
			if (this.state == 0) {
				int alingh = 0;
				int cellPosX = 0;
				int cellW = 0;
				int dxScroll = 0;
				boolean isRec = false;
								
				for (int i = 0; i< this.cells.length; i++) {
					if (this.cells[i] != null) {
						
					if (!isFrozen()) {
						this.cells[i].setSelectedLink(-1);
					}

					alingh = 0;				
					if (hasCell(i)) {
						alingh = this.cellParams[i][2];
						cellPosX = this.cellParams[i][1];
						cellW = this.cellParams[i][0];
						dxScroll = this.cellParams[i][3];
						isRec = (this.cellParams[i][5] > 0);
					}
												
					// Clips to this cell's own box so scrolled text stays within the cell.
					g.setClipRect(x1 + cellPosX, yStart, cellW, hFin);
									
					// The selected row keeps the list's selection colour; other rows use their
					// cell's own colour.
					this.cells[i].setPage(hasCell(i) && !isFrozen() ? this.cellParams[i][4] : aFocusEff);
					this.cells[i].drawText( g, CGame.alignTextX(x1 + cellPosX, cellW, alingh) - dxScroll, CGame.alignTextY(y+this.x, this.width, alingh), alingh, isRec);
					// restore viewport
					g.setClipRect(viewPort[0],viewPort[1], viewPort[2], viewPort[3]);

					}
				}
			} else {
				// Arrow and text columns draw their single cell centred in the visible strip.
				g.setClipRect(x1, yStart, viewPortW, hFin);
				this.cells[0].setPage(aFocusEff);
				this.cells[0].draw( g, x1 + (viewPortW >> 1), y + this.x + (this.width >> 1), 3);
			}
			CGame.resetClip(g);
		}
	}
	
	public boolean isStateOne() {
		return this.state == 1;
	}
	
	public boolean isStateTwo() {
		return this.state == 2;
	}

	public boolean isStateNormal() {
		return this.state == 0;
	}
	
	public boolean isFrozen() {
		return this.frozen;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public Vector getItems() {
		return this.items;
	}
	
	public boolean isFirstCellEmpty() {
		return this.cells == null || (this.cells[0] != null && this.cells [0].isFirstLink());
	}
	
	public boolean isFirstCellDone() {
		return this.cells == null || (this.cells[0] != null && this.cells [0].isLastLink());
	}
	
	public void release() {
		if (this.cells != null) {
			for (int i = 0; i< this.cells.length;i++) {
				if (this.cells[i] != null) {
					this.cells[i].clear();
					this.cells[i] = null;
				}
			}
			this.cells = null;
		}
		
		if (this.items != null) {
			// Empties the same Vector that was passed to setItems, so the caller's list is cleared
			// too.
			this.items.removeAllElements();
			this.items = null;
		}
	}
	
}
