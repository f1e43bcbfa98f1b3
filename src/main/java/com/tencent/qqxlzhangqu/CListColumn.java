/*
 * Holds one row of a list: either a data row of several text cells, or a single centred string
 * used as an up arrow, a down arrow or a plain text row. Each data cell is a CString paired with a
 * six-int parameter slot that gives its width, x offset, alignment, scroll offset, colour page and
 * translate flag. Row height starts from text height plus 10 and grows as cells are set;
 * clearLayout resets it before re-measuring. updateCells advances the scrolling of over-wide text
 * and passes pointer input on, and paintColumn clips to the viewport and draws. setForm must come
 * before cells are created, because the form is handed to each CString only when it is built.
 */
package com.tencent.qqxlzhangqu;

import java.util.Vector;

public class CListColumn {

	private CForm form;
	
	/**
	 * Cell texts; a null entry is skipped by layout, input, paint and release.
	 */
	private CString[] cells;
	private Vector items;
	/**
	 * Per-cell slots: 0 width, 1 x offset, 2 align, 3 scroll offset, 4 colour page, 5 translate
	 * flag (on when above 0). Stays null for rows built with the no-argument constructor.
	 */
	private int[][] cellParams;
	
	private int y, height;
	/**
	 * 0 strips newlines and wraps to the text's own width only when it has links; 1 wraps to the
	 * cell width; any other value leaves the text unwrapped.
	 */
	private int mode = 0;
	private boolean selected = false;
	
	/**
	 * 0 data row, 1 arrow up, 2 arrow down, 3 single text row; every state other than 0 paints one
	 * centred string.
	 */
	private int state = 0;
	
	/**
	 * Fails when cellParams is null, so single-string rows act as having no parameters.
	 */
	private boolean hasCell(int i) {
		return (this.cellParams != null && i >= 0 && i < this.cellParams.length) && this.cellParams[i] != null;
	}	
	
	/**
	 * The row height only grows here and includes 10 of padding. In mode 1 the text width comes
	 * from the cell params, which give -1 when none exist.
	 */
	public void updateHeight(int i) {
		int rowHeight = this.cells[i].getFontHeight();
		String cellText = this.cells[i].getText();
		// A null or empty text keeps just the font height, with no padding added.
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
			rowHeight = this.cells[i].getTextHeight() + 10;
		}
		// Taking the maximum lets the tallest cell set the row: cells measuring 20 and 34 leave
		// height 34.
		this.height = (this.height > rowHeight) ? this.height : rowHeight;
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
	public void setCellParams (int index, int width, int x, int align, int color, int translate) {
		if (hasCell(index)) {
			this.cellParams[index][0] = width;
			this.cellParams[index][1] = x;
			this.cellParams[index][2] = align;
			this.cellParams[index][4] = color;
			this.cellParams[index][5] = translate;	
		}
	}		
			
	/**
	 * Indexes outside the array are ignored; an existing CString is reused rather than replaced.
	 */
	public void setCell(int index, String aText, String aParams) {
		if (this.cells != null && index >= 0 && index < this.cells.length) {
			if (this.cells[index] == null) {
				this.cells[index] = new CString( aText, aParams);
				this.cells[index].setForm(this.form);
			} else {
				this.cells[index].setTextAndLinks( aText, aParams);
			}
			updateHeight(index);
		}		
	}
	
	public void clearLayout() {
		this.height = 0;
	}

	public void setY(int y) {
		this.y = y;
	}
	
	public void setMode (int aMode) {
		this.mode = aMode;
	}
		
	public void setText(String aText) {
		// Replaces any cells with one string and sets the height outright instead of growing it.
		this.state = 3;
		this.cells = new CString[1];
		this.cells[0] = new CString (aText, null);
		this.cells[0].setForm(this.form);
		this.cells[0].stripNewlines();
		this.height = this.cells[0].getTextHeight() + 10; //paddingX
	}

	public void setArrowDown () {
		this.state = 2;
		// The arrow's text is read from the game string table by id.
		setTextFromResource(663);
	}
	
	public void setArrowUp () {
		this.state = 1;
		setTextFromResource(662);
	}
		
	public void refreshCells() {
		if (this.cells != null) {
			for (int i = 0; i< this.cells.length; i++) {
				if (this.cells[i] != null) {
					// Re-measures each cell; the row height is not recomputed here.
					this.cells[i].updateMetrics();
				}
			}
		}
	}
	
	public void setTextFromResource(int textId) {
		this.cells = new CString[1];
		this.cells[0] = new CString (CGame.getString(textId), null);
		this.cells[0].setForm(this.form);
		this.cells[0].stripNewlines();
		this.height = this.cells[0].getTextHeight() + 10; //paddingX
	}
		
	CListColumn (int cellsCount) {
		this.cells = new CString [cellsCount];
		// Every slot starts at zero, so a cell has width 0 and no scroll until setCellParams is
		// called.
		this.cellParams = new int [cellsCount][6]; 
		this.y = 0;
		this.height = 0;
		this.selected = false;
		this.state = 0;
	}
	
	/**
	 * With no cellParams, getCellWidth gives -1 and resetScroll does nothing.
	 */
	CListColumn () {// for arrow (single string)
		this.y = 0;
		this.height = 0;
		this.selected = false;
		this.state = 0;
	}
	
	public int getCellWidth (int index) {
		return (!hasCell(index)) ? -1 : this.cellParams[index][0];
	}
		
	public String getCellText(int index) {
		return (this.cells == null || index < 0 || index >= this.cells.length || this.cells[index] == null) ? null : this.cells[index].getText();
	}
	
	public int getY() {
		return this.y;
	}
	
	/**
	 * Selecting or deselecting restarts every cell's scroll.
	 */
	public void select() {
		this.selected = true;
		resetScroll();
	}
	
	public void deselect() {
		this.selected = false;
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

	public void updateCells(int left, int top, int inputX, int inputY, int inputType, int[] viewPort, int offsetX, int offsetY) {
		// Arrow and text rows get no scrolling and no pointer handling.
		if (this.cells != null && this.state == 0) {
			int cellW = 0;
			int cellPosX = 0;
			for (int i = 0; i < this.cells.length; i++) {
				if (this.cells[i] != null) {
					int align;
					if (hasCell(i)) {
						align = this.cellParams[i][2];
						cellPosX = this.cellParams[i][1];
						cellW = this.cellParams[i][0];
						
						// advance horizontal scroll of text wider than its cell, wrapping around
						if (this.cells[i].getTextWidth() > this.cellParams[i][0]) {
							// The offset rises by one on each call, so updateCells must run every
							// frame for the text to move.
							this.cellParams[i][3]++;
							// Wraps once the offset passes the text width, restarting one cell
							// width to the left. With cell width 50 and text width 80, the offset
							// climbs 0, 1, ... 81, then jumps to -50.
							if (this.cellParams[i][3] > this.cells[i].getTextWidth()) {
								this.cellParams[i][3] = -this.cellParams[i][0];
							}
						}
					} else {
						align = 0;
					}
					this.cells[i].handlePointer(CGame.alignTextX(left + cellPosX, cellW, align), CGame.alignTextY(this.y + top, this.height, align), inputX, inputY, inputType, viewPort, offsetX, offsetY, align);
				}
			}
		}
	}

	/**
	 * Rows are stacked vertically: top + y is the row's top edge.
	 * viewPort is {x, y, w, h}.
	 */
	public void paintColumn(Graphics g, int left, int top, int viewPortW, int textColor, int[] viewPort) {		
		if (this.cells != null) {
			// Skips rows wholly outside the viewport: with a viewport at y 0 and height 100, a row
			// whose top is at 100 is not drawn.
			if (this.y + top >= viewPort[1] + viewPort[3] || this.y + top + this.height <= viewPort[1]) {
				return;
			}
			
			int yFin = this.y + top + this.height;
			int hFin = this.height;
			int yStart = top + this.y;
			// Clips the part above the viewport: a row top at -5 with height 30 draws from 0 with
			// height 25.
			if (yStart < viewPort[1]) {
				yStart = viewPort[1];
				hFin = yFin - yStart;
			}
			// Trims the height at the viewport bottom. With top + y = 90, height 30 and a viewport
			// ending at 100, hFin becomes 10.
			if (yFin > viewPort[1] + viewPort[3]) {
				yFin = viewPort[1] + viewPort[3];
				hFin = yFin - yStart;
			}
						
			if (this.state == 0) {
				int align = 0;
				int cellPosX = 0;
				int cellW = 0;
				int dxScroll = 0;
				boolean translate = false;
								
				for (int i = 0; i< this.cells.length; i++) {
					if (this.cells[i] != null) {
						
					// Unselected rows drop any link highlight.
					if (!isSelected()) {
						this.cells[i].setSelectedLink(-1);
					}

					align = 0;				
					if (hasCell(i)) {
						align = this.cellParams[i][2];
						cellPosX = this.cellParams[i][1];
						cellW = this.cellParams[i][0];
						dxScroll = this.cellParams[i][3];
						translate = (this.cellParams[i][5] > 0);
					}
												
					// Clips to the cell's column inside the visible band so that scrolled text
					// does not spill into neighbouring cells.
					g.setClipRect(left + cellPosX, yStart, cellW, hFin);
									
					// The selected row keeps the list's selection colour; other rows use their
					// cell's own colour.
					this.cells[i].setPage(hasCell(i) && !isSelected() ? this.cellParams[i][4] : textColor);
					// The x position moves left by the scroll offset, which makes over-wide text
					// run across its cell.
					this.cells[i].drawText( g, CGame.alignTextX(left + cellPosX, cellW, align) - dxScroll, CGame.alignTextY(top+this.y, this.height, align), align, translate);
					// restore viewport
					g.setClipRect(viewPort[0],viewPort[1], viewPort[2], viewPort[3]);

					}
				}
			} else {
				// Single-string rows clip across the full viewport width and are drawn at the
				// row's centre, using anchor 3.
				g.setClipRect(left, yStart, viewPortW, hFin);
				this.cells[0].setPage(textColor);
				this.cells[0].draw( g, left + (viewPortW >> 1), top + this.y + (this.height >> 1), 3);
			}
			// Clears the clip so that later painting is not limited to this row.
			CGame.resetClip(g);
		}
	}
	
	public boolean isArrowUp() {
		return this.state == 1;
	}
	
	public boolean isArrowDown() {
		return this.state == 2;
	}

	public boolean isDataRow() {
		return this.state == 0;
	}
	
	public boolean isSelected() {
		return this.selected;
	}
	
	public int getHeight() {
		return this.height;
	}
	
	public Vector getItems() {
		return this.items;
	}
	
	public boolean isAtFirstLine() {
		// Only the first cell is checked; a missing cells array counts as being at the first line,
		// and a null first cell does not.
		return this.cells == null || (this.cells[0] != null && this.cells [0].isFirstLink());
	}
	
	public boolean isAtLastLine() {
		return this.cells == null || (this.cells[0] != null && this.cells [0].isLastLink());
	}
	
	/**
	 * Clears and drops every cell, then empties and drops the item list; the parameter slots are
	 * left in place.
	 */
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
			this.items.removeAllElements();
			this.items = null;
		}
	}
	
}
