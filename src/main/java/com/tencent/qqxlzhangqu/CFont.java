/*
 * Measures and draws text with inline markup, either through a system Font with a (text, outline)
 * colour pair per page (type 0) or through a sprite whose frames are glyphs and whose palettes are
 * pages (type 2). drawStringAt goes through drawLines, which sets the static rangeStart/rangeEnd
 * for each line before calling drawText. drawText calls measureChars to resolve the anchor, then
 * hands the characters to drawRichChars in font mode or drawCharsPlain in sprite mode. Markup
 * characters switch pages, toggle an outline, draw icons from the static sprites table, or draw
 * digits with altFont. init must fill metrics before any measuring, and the static buffers, range
 * and clip are shared by every instance.
 */
package com.tencent.qqxlzhangqu;

public class CFont {

	/**
	 * Results of the last measureChars call, read by drawText for anchoring and by
	 * getTextWidth/getTextHeight.
	 */
	static int textWidth, textHeight;
	/**
	 * Page saved by a restorePage draw; being static, a nested draw would overwrite it.
	 */
	static int savedPage;

	// 0 = system font, 2 = sprite font
	private int type = 0;

	private Font font;
	private int[] pageColors = null;
	private ASprite sprite = null;

	/**
	 * [0] line height (also returned as ascent), [1] line spacing, [2] char spacing, [3] space
	 * width; each is stored as a byte, so values outside -128..127 wrap.
	 */
	private byte[]  metrics = new byte[4];

	static char   ESCAPE_CHAR    = '\\';
	/**
	 * Opens and closes a link in drawRichChars, and records a (line, width) mark in computeBreaks.
	 */
	static char   COLOR_CHAR     = 25;
	/**
	 * Equal to ESCAPE_CHAR, so two escape characters in a row return to the default page.
	 */
	static char   RESET_CHAR     = '\\';
	static char   ICON_CHAR      = '$';
	static char   TOGGLE_CHAR    = '^';
	static char   FONTSWITCHTO_CHAR    = 199;
	/**
	 * Picks which offset copies drawCharsShadow paints.
	 */
	static int	OUTLINE_MODE = 0;

	/**
	 * -1 means the whole text; otherwise measureChars and drawText use the half-open range
	 * [rangeStart, rangeEnd). drawLines sets both and resets them to -1.
	 */
	static int rangeStart = -1, rangeEnd = -1;
	/**
	 * Caps the absolute end index; for example, a 20-char string with maxChars 8 uses only chars
	 * 0..7. -1 disables the cap.
	 */
	static int maxChars = -1;

	/**
	 * Strings are copied here before parsing, so a range must fit in 1024 chars or getChars
	 * throws.
	 */
	private static char[] charBuffer = new char[1024];
	/**
	 * Output of computeBreaks: [0] holds the line count, followed by one (end index, width) pair
	 * per line; 250 shorts fit 124 lines.
	 */
	static short[] lineBuffer;
	static short[] lineIndexBuffer;

	/**
	 * While true, each segment is first painted with an outline; TOGGLE_CHAR flips it and the
	 * value persists between calls.
	 */
	private boolean  inverted = false;
	private boolean  drawPending = false, styleChanged = false;
	private boolean  inLink = false;
	private int  linkPage = 4, selectedLinkPage = 0;
	private int      page = 0, defaultPage = 0;
	private int      pageCount = 0;

	private char pendingChar;

	private static ASprite sprites[] = null;
	private static CFont   symbolFont = null;
	private static int     symbolWidth = 0;
	/**
	 * How icons are taken from sprites: 0 uses modules, 1 frames, 2 animation frames.
	 */
	private static int     fontKind = 1;
	private static CFont  altFont = null;

	private short  mapSize;
	/**
	 * Hash buckets indexed by char code modulo mapSize; built by setCharMap and read by mapChar.
	 */
	private short[][] charMap;
	
	private int[] glyphMap = null;
	private BitmapFont bitmapFont = null;
	/**
	 * x, y, w, h shared by all fonts; drawRichChars skips segments outside it vertically and cuts
	 * characters past its right edge.
	 */
	private static int[] clipRect = {0, 0, 480, 320};

	/**
	 * The charMap is set before init because computeSpaceWidth maps ' ' through it; the base
	 * font's arrays are shared, not copied.
	 */
	CFont (ASprite sprite, byte[][] pageSprites, CFont base) {
		type = 2;
		this.sprite = sprite;
		if( pageSprites != null ) {
			for( int i=0; i<pageSprites.length; i++ ) {
				// Palette i becomes page i, so pageCount equals the number of palettes.
				sprite.loadPalette( i, pageSprites[i] );
			}
			pageCount = pageSprites.length;
			setPage( 0 );
		}
		copyCharMap(base);	
		init ();
	}

	CFont (ASprite sprite, byte[][] pageSprites, short[] charMap) {
		type = 2;
		this.sprite = sprite;
		if( pageSprites != null ) {
			for( int i=0; i<pageSprites.length; i++ ) {
				sprite.loadPalette( i, pageSprites[i] );
			}
			pageCount = pageSprites.length;
			setPage( 0 );
		}
		setCharMap ( charMap );
		init ();
	}

	/**
	 * pageColors holds one (text colour, outline colour) pair per page. For example, a length of 6
	 * gives 3 pages, and page 2 reads [4] and [5].
	 */
	CFont(int[] pageColors, Font font) {
		type = 0;
		this.font = font;
		// The font is set on the shared GLLib.graphics at construction.
		GLLib.graphics.setFont(this.font);
		setPageColors(pageColors);
		init ();
	}

	/**
	 * Fills lineStart with start-1, then the index of each c, then end, and returns the number of
	 * lines. For "ab\ncd" with start 0 and end 5, it gives {-1,2,5} and returns 2, so line i spans
	 * lineStart[i]+1 up to lineStart[i+1]. lineStart needs occurrences+2 slots.
	 */
	static int findLines (String text, int start, int end, char c, int[] lineStart)
	{
		int lines = 0;
		lineStart[0] = start - 1;
		while (start < end)
		{
			if (text.charAt (start) == c)
			{
				lineStart[++lines] = start;
			}
			start++;
		}
		lineStart[++lines] = end;
		return lines;
	}

	static void setClip ( int x, int y, int w, int h ) {
		clipRect[0] = x;
		clipRect[1] = y;
		clipRect[2] = w;
		clipRect[3] = h;
	}

	/**
	 * An index that isValidSprite rejects draws an opaque black square of symbolWidth instead. A
	 * badge of 1..9 adds that digit at the bottom-right, because drawCharAt adds '0'.
	 */
	private static void drawSymbol(Graphics g, int spriteIx, int frame, int badge, int x, int y) {

		if (isValidSprite(spriteIx, frame)) {
			// Any other fontKind paints no icon, but the badge below is still drawn.
			switch (fontKind) {
			case 0:
				sprites[spriteIx].paintModule(g, frame, x, y, 0);
				break;
			case 1:
				sprites[spriteIx].paintFrame(g, frame, x, y, 0);
				break;
			case 2:
				sprites[spriteIx].paintAFrame(g, frame, 0, x, y, 0);
				break;
			}
		} else {
			ImageCache.setColor(g, 0xFF000000);
			ImageCache.fillRect(g, x, y, symbolWidth, symbolWidth);
		}

		// The badge is drawn with symbolFont, so setSprites must have supplied one.
		if (badge > 0 && badge < 10) {
			// anchored right | bottom
			symbolFont.drawCharAt(g, badge, x + symbolWidth - 1, y + symbolWidth - 1, 40);
		}

	}

	/**
	 * symbolWidth is the advance of every icon: the width of frame 0 when fontKind is 1, otherwise
	 * the width of module 0. A null sprites[0] leaves the old width.
	 */
	public static void setSprites(ASprite spr[], CFont symbol) {
		sprites = spr;
		symbolFont = symbol;
		if (sprites[0] != null) {
			symbolWidth = (fontKind == 1) ? sprites[0].getFrameWidth(0) : sprites[0].getModuleWidth(0);
		}
	}

	/**
	 * Which count bounds frame depends on fontKind: modules for 0, frames for 1 and 2.
	 */
	private static boolean isValidSprite(int spriteIx, int frame) {
		return sprites != null && spriteIx >= 0 && spriteIx < sprites.length
				&& sprites[spriteIx] != null && frame >= 0
				&& (fontKind != 0 || frame < sprites[spriteIx].getModuleCount())
				&& ((fontKind != 1 && fontKind != 2) || frame < sprites[spriteIx].getFrameCount());
	}

	final static void setIconChar (char ics) {
		ICON_CHAR = ics;
	}
	public final static void setAltFont (CFont font) {
		altFont = font;
	}
	final static void setToggleChar (char tgs) {
		TOGGLE_CHAR = tgs;
	}

	/**
	 * In sprite mode the width is that of the first module of the mapped frame; a frame past the
	 * frame count falls back to frame 0.
	 */
	private final int getCharWidth (char chr) {
		int width = 0;

		if (isUsingFont()) {
			width = font.measureChar(chr);
		} else if (isSpriteMode()) {
			int sid = this.mapChar(chr);
			if (sid >= this.sprite.getFrameCount()) {
				sid = 0;
			}
			width = this.sprite.getFrameModuleWidth(sid, 0);
		}
		return width;
	}

	final static int getTextWidth() {
		return textWidth;
	}
	final static int getTextHeight() {
		return textHeight;
	}
	final static char getEscapeChar() {
		return ESCAPE_CHAR;
	}
	final static char getResetChar() {
		return RESET_CHAR;
	}
	final static char getIconChar() {
		return ICON_CHAR;
	}
	final static char getToggleChar() {
		return TOGGLE_CHAR;
	}
	public final static char getFontSwitchChar () {
		return FONTSWITCHTO_CHAR;
	}
	

	int measureChar (char chr) {
		return getCharWidth (chr);
	}
	/**
	 * Returns the text colour of a page. With no pageColors, or a page out of range, it returns
	 * opaque black.
	 */
	final int getTextColor (int page) {
		if( pageColors != null ) {
			if ((page >= 0) && (page < pageCount)) {
				page <<= 1;
				return pageColors[page];
			}
		}
		return 0xFF000000;
	}


	/**
	 * Joins the lines from computeBreaks and inserts '\n' before each line after the first, unless
	 * that line already starts with the newline it broke at. For example, "abcdef" with room for 3
	 * chars becomes "abc\ndef".
	 */
	String wrapText (String text, int maxWidth) {
		String txt = "";
		short[] lines = computeBreaks (text, maxWidth, 0);
		short ix = 0;
		for (int i = 0; i < lines[0]; i++) {
			if ((ix != 0) && ((ix >= text.length()) || text.charAt(ix) != '\n')) {
				txt += '\n';
			}
			txt += text.substring(ix, lines[(i << 1) + 1]);
			ix = lines[(i << 1) + 1];
		}
		return txt;
	}

	void copyCharMap (CFont base) {
		charMap = base.getCharMap();
		mapSize = base.getMapSize();
	}

	/**
	 * Applies pendingChar, set by an escape or a link marker: RESET_CHAR selects the default page,
	 * and any other char code is used as a page number, which setPage ignores when out of range.
	 */
	void flushStyle (Graphics g) {
		if (styleChanged) {
			if (pendingChar == RESET_CHAR) {
				setPage (getDefaultPage ());
			} else {
				setPage (pendingChar);
			}
			if (isUsingFont()) {
				g.setColor( getTextColor(getPage()) );
			}
			styleChanged = false;
		}
	}
	/**
	 * charIx is an offset from '0', so 5 draws '5'. Anchor 40 (0x20|8) moves the glyph left by its
	 * width and up by the line height.
	 */
	void drawCharAt (Graphics g, int charIx, int x, int y, int anchor) {
		charIx += '0';
		int chrW = getCharWidth ((char)charIx);
		int chrH = getLineHeight ();

		// 0x2b: right (8), horizontal center (1), bottom (0x20) or vertical center (2)
		if ((anchor & 0x2b) != 0) {
			if ((anchor & 8) != 0) {
				x -= chrW;
			} else if ((anchor & 1) != 0) {
				x -= (chrW >> 1);
			}
			if ((anchor & 0x20) != 0) {
				y -= chrH;
			} else if ((anchor & 2) != 0) {
				y -= (chrH >> 1);
			}
		}
		if (isUsingFont()) {
			// anchored top | left
			g.drawChar ((char)charIx, x, y, 20);
		} else if (isSpriteMode()) {
			// Shifts y down one line height, as drawText does for sprite text.
			y += getLineHeight ();
			sprite.paintFrame( g, this.mapChar((char)charIx), x, y, 0 );
		}
	}


	final void drawString (Graphics g, String s, int x, int y, int anchor) {
		drawStringWith(g, s, x, y, anchor, true, -1);
	}
	/**
	 * lineCount starts at 2 for findLines' newlines+2 slots. Bottom and centre anchoring shift by
	 * the extra rows only, since each line's drawText anchors by its own height. Pages changed in
	 * one line carry into the next.
	 */
	void drawLines (Graphics g, String s, int x, int y, int anchor, int start, int end) {
		int lineCount = 2;
		for (int i = start; i < end; i++) {
			lineCount += (s.charAt (i) == '\n') ? 1 : 0;
		}
		int[] lineStart = new int[lineCount];
		lineCount = findLines (s, start, end, '\n', lineStart);
		int rowHeight = getLineSpacing () + getLineHeight ();
		// For example, 3 lines with rowHeight 12 and a bottom anchor move y up by 24.
		if ((anchor & 0x20) != 0) {
			y -= (lineCount - 1) * (rowHeight);
		} else if ((anchor & 2) != 0) {
			y -= ((lineCount - 1) * (rowHeight)) >> 1;
		}
		for (int i = 0; i < lineCount; i++) {
			// The +1 skips the newline itself.
			rangeStart = lineStart[i] + 1;
			rangeEnd = lineStart[i + 1];
			drawStringWith(g, s, x, y + (i*(rowHeight)), anchor, false, -1);
		}
		// Reset so that later draws use the whole text again.
		rangeStart = -1;
		rangeEnd = -1;
	}


	void drawStringWith (Graphics g, String s, int x, int y, int anchor, boolean restorePage, int selectedLink) {
		drawText (g, s, null, x, y, anchor, restorePage, selectedLink);
	}
	/**
	 * Saves and restores the Graphics colour in font mode. With restorePage, the page is restored
	 * afterwards so escapes do not leak past the call.
	 */
	void drawText (Graphics g, String s, char[] cs, int x, int y, int anchor, boolean restorePage, int selectedLink) {
		if (s != null || cs != null) {
			int savedColor=0;
			if (isUsingFont()) {
				savedColor = g.getColor();
				g.setColor(getTextColor(getPage()));
			} else if (isSpriteMode()) {
				y += getLineHeight ();
			}
			// Measuring uses the same range and maxChars as the draw, so the anchor offset matches
			// the drawn text.
			measureChars (s, cs);
			if ((anchor & 0x2b) != 0) {
				if ((anchor & 8) != 0) {
					x -= textWidth;
				} else if ((anchor & 1) != 0) {
					x -= textWidth >> 1;
				}
				if ((anchor & 0x20) != 0) {
					y -= textHeight;
				} else if ((anchor & 2) != 0) {
					y -= textHeight >> 1;
				}
			}
			if (restorePage) {
				savedPage = page;
			}
			boolean charsAreStrings = s != null;
			int i = (rangeStart < 0) ? 0 : rangeStart;
			// For example, range 4..9 copies chars 4..8 into charBuffer[0..4], and end becomes 5.
			int end = (rangeEnd < 0) ? (charsAreStrings ? s.length() : cs.length) : rangeEnd;
			if (maxChars >= 0 && end > maxChars) {
				end = maxChars;
			}
			if (charsAreStrings) {
				cs = charBuffer;
				s.getChars (i, end, cs, 0);
				end -= i;
				i = 0;
			}
			if (isUsingFont()) {
				drawRichChars(g, cs, i, end, x, y, selectedLink);
				g.setColor (savedColor);
			} else if (isSpriteMode()) {
				drawCharsPlain(g, cs, i, end, x, y);
			}
			if (restorePage) {
				page = savedPage;
			}
		}
	}


	/**
	 * length is a count. Outline mode 1 draws two diagonal copies, mode 2 one bottom-right copy,
	 * and any other mode four orthogonal copies. The text colour is restored afterwards.
	 */
	void drawCharsShadow (Graphics g, char[] lineCs, int ix, int length, int x, int y) {
		int textPage = getPage ();
		// Outlines use the outline colour of the current page.
		g.setColor (getOutlineColor(getPage()));
		switch( OUTLINE_MODE ) {
		case 1: {
			g.drawChars (lineCs, ix, length, x-1, y-1, 0);
			g.drawChars (lineCs, ix, length, x+1, y+1, 0);
		} break;
		case 2:
			g.drawChars (lineCs, ix, length, x+1, y+1, 0);
			break;
		default: {
			g.drawChars (lineCs, ix, length, x-1, y, 0);
			g.drawChars (lineCs, ix, length, x+1, y, 0);
			g.drawChars (lineCs, ix, length, x, y-1, 0);
			g.drawChars (lineCs, ix, length, x, y+1, 0);
			
		}};
		g.setColor (getTextColor(textPage));
	}

	/**
	 * Splits the chars into segments at markup, newlines and the end. y and segX hold the pending
	 * segment's position, penY and penX the pen position. Link selectedLink gets selectedLinkPage;
	 * the other links get linkPage.
	 */
	void drawRichChars (Graphics g, char[] lineCs, int ix, int end, int x, int y, int selectedLink) {
		boolean segmentEnds = false;
		// drawPending takes the value of inverted at the start of each segment, so a toggle
		// affects the segment that follows it.
		drawPending = inverted;
		int linkIndex = 0;
		int clipEnd = end;
		int segX = x;
		int segLen = end;
		int segStart = ix;
		int penY = y;
		int penX = x;
		int cIX;
		for (; ix < end; ix = cIX + 1) {
			char cX = lineCs[ix];
			boolean advance;
			// The following char becomes pendingChar and is applied by flushStyle once the current
			// segment is drawn; cIX steps over it, so an escape needs a following char.
			if (cX == ESCAPE_CHAR) {
				segmentEnds = true;
				cIX = ix + 1;
				cX = pendingChar = lineCs[cIX];
				styleChanged = true;
				advance = false;
				segLen = ix - segStart;
			} else if (cX == TOGGLE_CHAR) {
				segLen = ix - segStart;
				segmentEnds = true;
				inverted = !inverted;
				cIX = ix;
				advance = false;
			} else if (cX == ICON_CHAR) {
				segLen = ix - segStart;
				cIX = ix + 1;
				cX = lineCs[cIX];
				// icon char: sprite index, badge digit, frame + 32
				int spriteIx = (cX >> 12) & 0xF;
				int badge = (cX >> 8) & 0xF;
				int frame = (cX & 0xFF) - 32;
				// For example, 0x2325 gives sprite 2, badge 3 and frame 5; a low byte below 32
				// clamps to frame 0.
				frame = (frame < 0) ? 0 : frame;
				int imgH = 0;
				if (isValidSprite(spriteIx, frame)) {
					switch (fontKind) {
					case 0:
						imgH = sprites[spriteIx].getModuleHeight(frame);
						break;
					case 1:
						imgH = sprites[spriteIx].getFrameHeight(frame);
						break;
					case 2:
						imgH = sprites[spriteIx].getAnimFrameHeight(frame, 0);
						break;
					}
				} else {
					imgH = symbolWidth;
				}
				// The icon is centred on the line; a line height of 16 and an icon height of 10
				// offset it by 3.
				drawSymbol(g, spriteIx, frame, badge, penX, penY + ((getLineHeight() - imgH) >> 1));
				penX += (symbolWidth + getCharSpacing ());
				advance = false;
				segmentEnds = true;
			} else if (cX == FONTSWITCHTO_CHAR) {
				segLen = ix - segStart;
				for (cIX = ix + 1; cIX < end && lineCs[cIX] != FONTSWITCHTO_CHAR; cIX++) {
					// anchored left | vertical center
					altFont.drawCharAt (g, lineCs[cIX] - 48, penX, penY + (getLineHeight() >> 1), 6);
					penX += altFont.getCharWidth (lineCs[cIX]) + altFont.getCharSpacing();
				}
				advance = false;
				segmentEnds = true;
			} else if (cX == COLOR_CHAR) {
				segLen = ix - segStart;
				segmentEnds = true;
				if (!inLink) {
					// inLink persists between calls: an opening marker picks a page, and the
					// next marker resets to the default page.
					if (linkIndex++ == selectedLink) {
						pendingChar = (char)selectedLinkPage;
					} else {
						pendingChar =(char) linkPage;
					}
				} else {
					pendingChar = RESET_CHAR;
				}
				inLink = !inLink;
				styleChanged = true;
				cIX = ix;
				advance = false;
			} else if (cX > ' ') {
				// In font mode '|' ends the segment without taking width, which splits runs with
				// no visible gap.
				if (isUsingFont() && cX == '|') {
					segmentEnds = true;
					cIX = ix;
					advance = false;
					segLen = ix - segStart;
				} else {
					cIX = ix;
					advance = true;
				}
			} else if (isUsingFont()
					&& cX == '|') {
				segmentEnds = true;
				cIX = ix;
				advance = false;
				segLen = ix - segStart;
			} else if (cX == ' ') {
				penX += getSpaceWidth();
				cIX = ix;
				advance = false;
			} else if (cX == '\n') {
				segLen = ix - segStart;
				segmentEnds = true;
				penY += getLineSpacing () + getLineHeight ();
				cIX = ix;
				advance = false;
				penX = x;
				clipEnd = end;
			} else {
				segmentEnds = true;
				cIX = ix;
				advance = false;
				segLen = ix - segStart;
			}
			// When a segment ends, lineCs[segStart .. segStart+segLen) is drawn at (segX, y), and
			// the next segment starts just after the marker at the current pen position. segLen <=
			// 0 means there is nothing to draw, so only the style is applied.
			if (segmentEnds) {
				if (segLen <= 0) {
					drawPending = inverted;
					flushStyle (g);
					y = penY;
					segX = penX;
					segStart = cIX + 1;
					segmentEnds = false;
					continue;
				}
				if (drawPending) {
					drawCharsShadow(g, lineCs, segStart, segLen, segX, y);
				}
				// Skipped when the segment's top is below the clip bottom or its bottom is above
				// the clip top; a segment crossing clipEnd is cut there.
				if (segStart < clipEnd
						&& y < clipRect[1] + clipRect[3]
						&& getLineSpacing () + y + getLineHeight () > clipRect[1]) {
					g.drawChars (lineCs, segStart, ((segStart + segLen) > clipEnd) ? (clipEnd - segStart) : segLen, segX, y, 0);
				}
				segStart = cIX + 1;
				drawPending = inverted;
				// The style is flushed after drawing, so a page change affects only the following
				// segment.
				flushStyle (g);
				y = penY;
				segX = penX;
				segmentEnds = false;
			}
			// For example, with a clip right edge of 480, the char whose advance passes 480
			// becomes the last one drawn, because clipEnd is set just after it.
			if (advance) {
				penX += getCharWidth (cX) + getCharSpacing ();
				// stop drawing past the right edge of the clip
				if (penX > clipRect[0] + clipRect[2] && cIX + 1 < clipEnd) {
					clipEnd = cIX + 1;
				}
			}
		}
		// Draws the trailing segment, which no marker has closed.
		if (segStart >= 0 && segStart < end) {
			if (drawPending) {
				drawCharsShadow(g, lineCs, segStart, end - segStart, segX, y);
			}
			if ((segStart < clipEnd) && (y < clipRect[1] + clipRect[3])
					&& (getLineSpacing () + y + getLineHeight () > clipRect[1])) {
				g.drawChars (lineCs, segStart, ((end <= clipEnd) ? (end - segStart) : (clipEnd - segStart)), segX, y, 0);
			}
		}
	}



	final void measure (String s) {
		measureChars (s, null);
	}
	/**
	 * Uses the same advances as drawRichChars and drawCharsPlain, so measured and drawn widths
	 * agree.
	 */
	void measureChars (String s, char[] lineCs) {
		if (s != null || lineCs != null) {
			boolean charsAreStrings = s != null;
			int i = (rangeStart < 0) ? 0 : rangeStart;
			int end = (rangeEnd < 0) ? (charsAreStrings ? s.length() : lineCs.length) : rangeEnd;
			if (maxChars >= 0 && end > maxChars) {
				end = maxChars;
			}
			if (charsAreStrings) {
				lineCs = charBuffer;
				s.getChars (i, end, lineCs, 0);
				end -= i;
				i = 0;
			}
			textWidth = 0;
			// Height starts at one line, and each newline adds spacing plus height; for example, 2
			// newlines with height 16 and spacing 4 give 56.
			textHeight = getLineHeight ();
			int lineW = 0;
			for (int cIX = i; cIX < end; cIX++) {
				char chr = lineCs[cIX];
				if (chr == ESCAPE_CHAR) {
					cIX += 1;
				} else if (chr == TOGGLE_CHAR) {
					// the toggle marker takes no width
				} else if (chr == ICON_CHAR) {
					lineW += (symbolWidth + getCharSpacing ());
					cIX += 1;
				} else if (chr == FONTSWITCHTO_CHAR) {
					// A switch run must be closed by a second marker inside the buffer, because
					// this loop has no end bound.
					cIX += 1;
					// the switch markers are not drawn, so they take no width
					while (lineCs[cIX] != FONTSWITCHTO_CHAR) {
						lineW += altFont.getCharWidth(lineCs[cIX]) + altFont.getCharSpacing();
						cIX++;
					}
				} else if (chr <= ' ') {
					if (chr == ' '
							|| (isUsingFont() && chr == '|')) {
						if (chr == ' ') {
							lineW += getSpaceWidth();
						}
					} else if (chr == '\n') {
						if (lineW > textWidth) {
							textWidth = lineW;
						}
						lineW = 0;
						textHeight += getLineSpacing () + getLineHeight ();
					}
				} else {
					if ((isUsingFont())&&(chr == '|')) {
					} else {
						lineW += getCharWidth(chr) + getCharSpacing ();
					}
				}
			}
			if (lineW > textWidth) {
				textWidth = lineW;
			}
			// Removes the trailing char spacing; for example, "ab" with widths 5 and 6 and spacing
			// 1 gives 5+1+6+1-1 = 12.
			if (textWidth > 0) {
				textWidth -= getCharSpacing ();
			}
		}
	}


	final void setReversed(boolean r) {
		inverted = r;
	}
	/**
	 * colors must not be null. pageCount is half its length.
	 */
	final void setPageColors(int[] colors) {
		pageColors = colors;
		pageCount = pageColors.length >> 1;
		setPage (0);
	}


	/**
	 * Sprite mode only. mapData holds the bucket count, one (char, frame) pair per bucket, then
	 * records of (bucket, n, n pairs). For example, {2,'B',5,'A',6,0,1,'D',7} makes bucket 0
	 * {'B',5,'D',7}. A later record for the same bucket keeps only the first pair of the earlier
	 * one.
	 */
	void setCharMap( short[] mapData ) {
		if( !isUsingFont() ) {
			mapSize = mapData[0];
			charMap = new short[mapSize][];
			int p=1;
			for( int i=0; i<mapSize; i++ ) {
				charMap[i] = new short[2];
				charMap[i][0] = mapData[p++];
				charMap[i][1] = mapData[p++];
			}
			// Each record's bucket must be below mapSize, because it replaces charMap[bucket].
			while( p < mapData.length ) {
				short bucket = mapData[p++];
				short count = mapData[p++];
				short[] old;
				short[] pairs = new short[2 + count*2];
				old = charMap[bucket];
				pairs[0] = old[0];
				pairs[1] = old[1];
				for( int i=0; i<count; i++ ) {
					pairs[2 + i*2]   = mapData[p++];
					pairs[2 + i*2+1] = mapData[p++];
				}
				charMap[bucket] = pairs;
			}
		}
	}


	final boolean isUsingFont() {
		return type == 0;
	}
	/**
	 * Greedy per-character breaking, so a break can fall inside a word. The result lives in the
	 * shared static lineBuffer, and a later call overwrites it.
	 */
	short[] computeBreaks(String s, int maxWidth, int indentW) {	
		if (lineBuffer == null) {
			lineBuffer = new short[250];
		}
		if (lineIndexBuffer == null) {
			lineIndexBuffer = new short[250];
		}
		short[] lines = null;
		int len = s.length();
		short lineW = 0;
		short slot = 1;
		int line = 0;
		int markIx = 0;
		if (isUsingFont()) {
			for (int i = 0; i < len; i++) {
				char chr = s.charAt(i);
				if (chr == '\n') {
					line++;
					// The break index is the newline itself, so the next line starts with '\n'.
					lineBuffer[slot++] = (short) i;
					lineBuffer[slot++] = lineW;
					lineW = 0;
				} else if (chr == COLOR_CHAR) {
					lineIndexBuffer[markIx++] = (short) line;
					lineIndexBuffer[markIx++] = lineW;
				} else if (chr < ' ') {
					// other control characters take no width
				} else if (chr == ESCAPE_CHAR) {
					i += 1;
				} else if (chr == TOGGLE_CHAR) {
					// the toggle marker takes no width
				} else {
					int chrW = 0;
					boolean icon = false;
					if (chr == ICON_CHAR) {
						chrW = symbolWidth + getCharSpacing ();
						icon = true;
					} else {
						if (chr == ' ') {
							chrW = getSpaceWidth ();
						} else {
							chrW = getCharWidth (chr) + getCharSpacing ();
						}
					}
					// Widening maxWidth to at least one char's width means every char fits on an
					// empty line, so the break below cannot repeat forever.
					maxWidth = (maxWidth < chrW) ? chrW : maxWidth;
					lineW += chrW;
					// For example, with maxWidth 10 and chars of width 4, the third char reaches
					// 12, so the line breaks at it with width 8, and i -= 1 processes that char
					// again on the new line.
					if (lineW > maxWidth) {
						line++;
						lineBuffer[slot++] = (short) i;
						lineBuffer[slot++] = (short) (lineW - chrW );
						lineW = 0;
						i -= 1;
					} else {
						// The icon's data char is skipped only when the icon fits; after a break
						// the icon is read again in full.
						if (icon) {
							i += 1;
						}
					}
				}
			}
			lineBuffer[slot++] = (short) len;
			lineBuffer[slot++] = lineW;
			// slot is 1+2*lines, so 2 lines give slot=5 and 5>>1=2.
			lineBuffer[0] = (short) (slot >> 1);
			lines = lineBuffer;
		} else {
			lines = lineBuffer;
		}
		return lines;
	}



	final int getOutlineColor (int page) {
		if( pageColors != null ) {
			if ((page >= 0) && (page < pageCount)) {
				// The outline colour sits at the odd index; page 2 reads [5].
				page = (page << 1) + 1;
				return pageColors[page];
			}
		}
		return 0xFF000000;
	}

	final void drawStringAt(Graphics g, String s, int x, int y, int anchor) {
		drawLines(g, s, x, y, anchor, 0, s.length());
	}


	/**
	 * Sprite-mode counterpart of drawRichChars: escapes change the page at once, toggles only flip
	 * inverted, and control chars other than newline draw nothing.
	 */
	void drawCharsPlain(Graphics g, char[] lineCs, int ix, int end, int x, int y) {
		int penX = x;
		for (int i = ix; i < end; i++) {
			char chr = lineCs[i];
			if (chr == ESCAPE_CHAR) {
				char pageChar = lineCs[++i];
				if (pageChar == RESET_CHAR) {
					setPage (getDefaultPage ());
				} else {
					setPage (pageChar);
				}
			} else if (chr == TOGGLE_CHAR) {
				inverted = !inverted;
			} else if (chr == ICON_CHAR) {
				i += 1;
				chr = lineCs[i];
				int spriteIx = (chr >> 12) & 0xF;
				int badge = (chr >> 8) & 0xF;
				int frame = (chr & 0xFF) - 32;
				frame = (frame < 0) ? 0 : frame;
				drawSymbol(g, spriteIx, frame, badge, penX, y);
				penX += (symbolWidth + getCharSpacing ());
			} else if (chr == ' ') {
				penX += getSpaceWidth();
			} else if (chr == '\n') {
				y += getLineSpacing () + getLineHeight ();
				penX = x;
			} else if (chr >= ' ') {
				int sid = this.mapChar(chr);
				// mapChar returns frame 1 for unmapped chars; a frame index past the frame count
				// falls back to frame 0.
				if (sid >= this.sprite.getFrameCount()) {
					GLLib.debugLog( "Character not available: c = "  + chr);
					sid = 0;
				}
				sprite.paintFrame( g, sid, penX, y, 0 );
				penX += getCharWidth (chr) + getCharSpacing ();
			}
		}
	}


	final boolean isSpriteMode() {
		return type == 2;
	}
	void updateSprite(int page) {
		if( sprite != null ) {
			sprite.setPalette(page);
		}
	}

	
	final short[][] getCharMap () {
		return charMap;
	}
	/**
	 * For the map {2,'B',5,'A',6,0,1,'D',7}, 'A' (65) hashes to bucket 1 and maps to 6, and 'D'
	 * (68) goes to bucket 0, misses 'B' and maps to 7. Unmapped chars give 1, and in font mode the
	 * code is returned unchanged.
	 */
	int mapChar (int chrId) {
		if( !isUsingFont() ) {
			// hashed by char code; extra (char, frame) pairs follow the first pair
			int bucket = chrId % mapSize;
			if (charMap[bucket][0] == chrId) {
				chrId = charMap[bucket][1];
			} else {
				int i = 2;
				int length = charMap[bucket].length;
				while (i < length && charMap[bucket][i] != chrId) {
					i += 2;
				}
				if (i >= length) {
					chrId = 1;
				} else {
					chrId = charMap[bucket][i + 1];
				}
			}
		}
		return chrId;
	}

	final short getMapSize () {
		return mapSize;
	}
	final int getPage() {
		return page;
	}
	/**
	 * Pages outside 0..pageCount-1 are ignored. In sprite mode a valid page switches the palette,
	 * and in font mode the colour is applied later by drawText or flushStyle.
	 */
	void setPage (int page) {
		if( (page < pageCount)&&(page >= 0) ) {
			this.page = page;
			if (isUsingFont()) {
				if (pageColors != null) {
				}
			} else if (isSpriteMode()){
				updateSprite(page);
			}
		}
	}
	
	final int getDefaultPage () {
		return defaultPage;
	}
	final void setDefaultPage (int page) {
		if( (page < pageCount)&&(page >= 0) ) {
			defaultPage = page;
		}
	}


	/**
	 * init resets char spacing to 0, so this must be called after construction.
	 */
	final void setCharSpacing (int spacing) {
		metrics[2] = (byte)spacing;
	}
	/**
	 * This also sets the line height and ascent; the line spacing derived from it is not
	 * recomputed.
	 */
	final void setCharHeight (int height) {
		metrics[0] = (byte)height;
	}

	/**
	 * Font-mode line spacing is a quarter of the line height, so computeLineHeight runs first.
	 */
	void init()
	{
		computeLineHeight ();
		computeLineSpacing ();
		computeSpaceWidth ();
		computeCharSpacing ();
	}


	void onPageChanged (int page) {
	}

	final int getAscent ()
	{
		return metrics[0];
	}
	final int getLineSpacing ()
	{
		return metrics[1];
	}
	void computeLineSpacing ()
	{
		if (isUsingFont()) {
			metrics[1] = (byte)(metrics[0] >> 2);
		} else if (isSpriteMode()) {
			// Taken from the vertical module offsets of frame 0: module 1's y minus module 0's
			// gives the height, and module 2's minus module 1's gives the spacing. Offsets 0, 16
			// and 20 give a height of 16 and a spacing of 4.
			metrics[1] = (byte)(sprite.getFrameModuleY(0,2)-sprite.getFrameModuleY(0,1));
		}
	}
	final int getCharSpacing ()
	{
		return metrics[2];
	}
	void computeCharSpacing ()
	{
		if (isUsingFont()) {
			metrics[2] = 0;
		} else if (isSpriteMode()) {
			metrics[2] = 0;
		}
	}
	final int getSpaceWidth ()
	{
		return metrics[3];
	}
	void computeSpaceWidth () {
		if (isUsingFont()) {
			metrics[3] = (byte)font.measureChar(' ');
		} else if (isSpriteMode()){
			metrics[3] = (byte)this.sprite.getFrameModuleWidth(this.mapChar(' '),0);
		}
	}
	final int getLineHeight () {
		return metrics[0];
	}
	void computeLineHeight () {
		if (isUsingFont()) {
			metrics[0] = (byte)font.getLineHeight();
		} else if (isSpriteMode()) {
			metrics[0] = (byte)(-sprite.getFrameModuleY(0,0)+sprite.getFrameModuleY(0,1));
		}
	}
}
