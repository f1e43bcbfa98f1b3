/*
 * A grid widget that lays items out in cells, moves a cursor over them by key or touch, keeps a
 * fixed number of selection slots and shows a caption about the item under the cursor.
 * loadFromData reads layout and event ids from a short array, sizes the cells, then fills items
 * through loadItems and setItemsRange, which switches to a scrolling layout when items outnumber
 * the cells. A gridType of -1 marks a free list of many items; the other handled values bind a
 * single slot taken from an animator's arrays. Each onKey call rebuilds the caption text, moves
 * the cursor, handles the confirm key and then touch input. paint records the cursor cell's
 * position, and paintCaption reads it and draws the caption once a second has passed since the
 * form's lastTick.
 */
package com.tencent.qqxlzhangqu;

public class CGrid extends CWidget {

	/**
	 * Shared by every grid; initCellSize sets both to 24 pixels.
	 */
	private static int cellWidth;

	private static int cellHeight;

	static final int[] frameColors = { 0xFFFF0000, 0xFFFFFFFF, 0xFFFF0000 };

	static final int[] panelColors = { 0xFFE9DAAF, 0xFFFFFFFF, 0xFFFFFFFF,
			0xFF5500FF };

	/**
	 * Empty-slot icons: indexed by gridType for 0..8 and by gridType - 16 for 16..24 in paintSlot.
	 */
	static final int[] iconIds = { 1, 3, 0, 9, 18, 13, 12, 4, 17 };

	/**
	 * Empty-slot icons for gridType 9..13, indexed by gridType - 9 (five entries for five types).
	 */
	static final int[] extraIconIds = { 10, 7, 11, 8, 16 };

	/**
	 * Empty-slot captions, indexed the same way as iconIds in buildInfoText.
	 */
	static final int[] textKeys = { 771, 773, 772, 774, 775, 778, 781, 776,777 };

	private CWidgetBase[] items;

	/**
	 * Number of selection slots; a negative value makes selectItem move the cursor instead of
	 * filling a slot.
	 */
	private int selectionCount;

	/**
	 * Holds selectionCount slots; -1 marks a free slot, any other value is an index into items.
	 */
	private int[] selection;

	private int columns;

	private int rows;

	/**
	 * firstIndex..lastIndex is the inclusive range of items the grid shows and navigates.
	 */
	private int firstIndex;

	private int lastIndex;

	/**
	 * Index of the top-left cell of the current page in paged mode; kept a multiple of columns
	 * above firstIndex.
	 */
	private int scrollIndex;
	
	private int cursor;
	
	/**
	 * visibleStart and visibleEnd are item indices derived from scrollOffset by
	 * updateVisibleRange.
	 */
	private int visibleStart;

	private int visibleEnd;
	
	/**
	 * Added to a touched cell's index to get the new cursor in handleTouch.
	 */
	private int baseIndex;

	/**
	 * In mode 0, left and right wrap inside the current row.
	 */
	private int mode;

	/**
	 * Space on each side of a cell: 10 for a free grid with more than one item, else 0.
	 */
	private int padding;
	
	/**
	 * -1 is a free list; 0..25 pick which animator slot loadItems binds and which empty icon and
	 * caption are shown.
	 */
	private int gridType;

	private int animatorId;
	
	/**
	 * Bit 1 makes paintItem use drawDefault instead of draw plus cooldown overlay.
	 */
	private int flags3;

	private int pendingIndex = 0;

	/**
	 * Total content height in pixels for the scrolling layout; scrollOffset ranges from
	 * savedBounds[3] - scrollLimit up to 0.
	 */
	private int scrollLimit = 0;

	/**
	 * These ids are resolved into changeEvent and selectEvent by bind.
	 */
	private int changeEventId = -1;
	
	private int selectEventId = -1;

	private int lastCursor = -1;
	
	private CWidget changeEvent;

	private CWidget selectEvent;
	
	private int eventId;

	private CWidget event;

	private String text = "";

	/**
	 * text after wrapping to 440 pixels; textWidth and textHeight are its measured size.
	 */
	private String renderedText = "";

	private int textWidth;

	private int textHeight;

	/**
	 * Screen position of the cursor cell, recorded by paint and read by paintCaption.
	 */
	private int cursorX = 0;
	
	private int cursorY = 0;

	/**
	 * Bit set passed to buildInfoText; battle and replay add bits 16 and 32.
	 */
	private int infoFlags = 1;

	private int defaultInfoFlags = 1;

	/**
	 * isSelectable(int) needs an item flag in common with this mask; bits 8 and 16 also change
	 * selectItem's messages.
	 */
	private int selectableMask = 0xffffff;

	/**
	 * Set by setItemsRange once items outnumber rows * columns; it turns on clipping and the extra
	 * drawn rows.
	 */
	private boolean scrollable = false;

	private int contentHeight;

	/**
	 * Counts calls of moveCursor without movement; drives the cursor frame's pulse.
	 */
	private int blinkTimer = 0;
	
	/**
	 * Item flags that must all be present, else paintItem draws a placeholder over the item.
	 */
	private int drawMask = 0;
	
	CGrid() {
	}

	/**
	 * The form must be set first, since loadFromData reads it when choosing an animator and
	 * stamping lastTick.
	 */
	CGrid(short[] data, CForm form) {
		setForm(form);
		loadFromData(data);
	}
	
	// each bit of flags adds one kind of line to the text
	private String buildInfoText(int flags) {
		String info = "";
		if (items != null && (flags & 1) == 0) {
			CWidgetBase item = items[cursor];
			if (item != null) {
				int type = item.getType();
				if ((flags & 2) != 0) {
					if (item.isRole() && !((Role) item).isLocked()
							&& !((Role) item).isDetailed() && !CGame.inBattle
							&& !CGame.inReplay) {
						// On form 12, with the top bar's tab 1 selected, the role is described
						// against the outgoing animator instead of the incoming one.
						if (form.getFormId() == 12
								&& ((CTopBar) form.findWidgetById(3)).getSelectedIndex() == 1) {
							info = info + CGame.describeRole((Role) item, form.getAnimatorOut());
						} else {
							info = info + CGame.describeRole((Role) item, form.getAnimatorIn());
						}
					} else if (item.isSkill()) {
						info = info + CGame.describeSkill((Skill) item);
					} else if (item.isSkillSprite()) {
						String nameLine = info + item.getName();
						info = nameLine + "\n" + ((SkillSprite) item).getLevel()
								+ CGame.getString(691);
					} else {
						info = info + item.getName();
					}
				} else {
					info = "";
				}

				if (item.hidden) {
					info = info + "\n" + CGame.getString(1241);
				}

				if (!item.interactive) {
					info = info + "\n" + CGame.getString(2189);
				}

				if ((flags & 0x200) != 0 && item.getHint() != null) {
					info = info
							+ (info.equals("") ? item.getHint() : "\n"
									+ item.getHint());
				}

				if ((flags & 0x100) != 0) {
					info = info + "\n" + CGame.getString(1788) + ": "
							+ item.actionParam + CGame.getString(CGame.actionTextIds[item.getActionMask()]);
				}

				if ((flags & 4) != 0) {
					info = info + "\n" + item.getActionParam()
							+ CGame.getUnitText(item.getActionMask());
					if (item.getActionMask() == 6) {
						info = info + "\n" + CGame.getString(971)
								+ CGame.slotText(item.slotIndex);
					}
				}

				if ((flags & 8) != 0) {
					switch (type) {
					case 3:
						info = info + "\n" + CGame.getString(1786) + ": "
								+ ((Role) item).getPrice()
								+ CGame.getUnitText(1);
						break;
					case 2:
						info = info + "\n" + CGame.getString(1786) + ": "
								+ ((Skill2) item).getPrice() + CGame.getUnitText(1);
						break;
					case 9:
						info = info + "\n" + CGame.getString(1785) + ": "
								+ ((Skill) item).getPrice()
								+ CGame.getUnitText(((Skill) item).getTypeA());
						break;
					}
				}
				if ((flags & 0x10) != 0) {
					switch (type) {
					case 3:
						Role role = (Role) item;
						if (role.isMovable()) {
							// Both values are divided by 10 with integer division, so durability
							// 257 of 1000 shows as "25/100".
							info = info + "\n" + role.durability / 10 + "/"
									+ role.maxDurability / 10;
						}
						break;
					default:
						break;
					}
				}
				if ((flags & 0x400) != 0 && item.typeCode != 0) {
					info = info + "\n" + CGame.getString(1190)
							+ item.typeCode;
				}

				if ((flags & 0x40) != 0 && CGame.ownerValues != null && item.ownerId >= 0
						&& item.ownerId < CGame.ownerValues.length) {
					// An owner value of -1 shows a fixed string instead of the number.
					if (CGame.ownerValues[item.ownerId] == -1) {
						info = info
								+ "\n"
								+ CGame.getString(2068)
								+ ": " + CGame.getString(2069);
					} else {
						info = info
								+ "\n"
								+ CGame.getString(2068)
								+ ": " + CGame.ownerValues[item.ownerId];
					}
				}
			} else if (item == null) {
				// With no item under the cursor, the caption describes the empty slot; gridType -1
				// matches no branch and leaves it empty.
				if (gridType >= 0 && gridType <= 8) {
					info = CGame.getString(textKeys[gridType]);
				} else if (gridType >= 9 && gridType <= 12) {
					info = CGame.getString(779);
				} else if (gridType == 25) {
					info = CGame.getString(1424);
				} else if (gridType == 13) {
					info = CGame.getString(780);
				} else if (gridType == 14 || gridType == 15 || gridType == 26) {
					info = CGame.getString(781);
				} else if (gridType >= 16 && gridType <= 24) {
					info = CGame.getString(textKeys[gridType - 16]);
				}
			} else {
				info = text;
			}
		}
		return info;
	}

	/**
	 * Moves the page forward by whole rows so that index falls on the last visible page; it never
	 * moves back. With columns 4, rows 2 and scrollIndex 0, index 9 gives pageSteps (9 - 8) / 4 +
	 * 1 = 1, so scrollIndex becomes 4 and cells 4..11 show.
	 */
	private void scrollToIndex(int index) {
		int end = columns * rows + scrollIndex;
		if (index >= end) {
			int pageSteps = (index - end) / columns + 1;
			int base = scrollIndex;
			scrollIndex = pageSteps * columns + base;
		}
	}

	/**
	 * Pins the offset to the top on the first row and to the bottom on the last row unless a drag
	 * is in progress, then clamps it. With savedBounds[3] 100 and scrollLimit 340 the range is
	 * -240..0, so -300 becomes -240; content no taller than the view always sits at 0.
	 */
	private void clampScroll() {
		int offset = 0;
		if (isFirstRow() && dragPhase == 0) {
			scrollOffset = 0;
		} else if (isLastRow() && dragPhase == 0) {
			scrollOffset = savedBounds[3] - scrollLimit;
		}
		if (savedBounds[3] < scrollLimit) {
			if (scrollOffset > 0) {
				scrollOffset = 0;
			} else if (scrollOffset < savedBounds[3] - scrollLimit) {
				offset = savedBounds[3] - scrollLimit;
				scrollOffset = offset;
			} else {
				offset = scrollOffset;
			}
			scrollOffset = offset;
		} else {
			scrollOffset = 0;
		}
	}

	/**
	 * With cellHeight 24 and padding 10, rowStep is 44; scrollOffset -100, a view height of 100
	 * and 4 columns give visibleStart 100 / 44 * 4 = 8 and visibleEnd 200 / 44 * 4 = 16.
	 */
	private void updateVisibleRange() {
		int rowStep = cellHeight + (padding << 1);
		visibleStart = -scrollOffset / rowStep * columns;
		visibleEnd = (-scrollOffset + savedBounds[3]) / rowStep * columns;
	}

	private void refreshText() {
		// Without focus, or on a form that is not on top, the blink and the caption delay restart
		// so the caption stays hidden.
		if (form != null && (form.getFocusId() != getId() || !form.isTopForm())) {
			blinkTimer = 0;
			form.lastTick = GLLib.getTime();
			lastCursor = -1;
		} else {
			if (cursor != lastCursor) {
				lastCursor = cursor;
			}
			String label = buildInfoText(infoFlags);
			// Wrapping and measuring run only when the text changes; textWidth and textHeight are
			// copied from CFont's static fields right after measure, before another measure can
			// overwrite them.
			if (text == null || !text.equals(label)) {
				text = label;
				renderedText = CGame.fonts[0].wrapText(text, 440);
				CGame.fonts[0].measure(renderedText);
				textWidth = CFont.textWidth;
				textHeight = CFont.textHeight;
			}
		}
	}
	
	private void applyInfoFlags() {
		if (CGame.inBattle || CGame.inReplay) {
			addInfoFlag(16);
			addInfoFlag(32);
		}
	}

	/**
	 * force draws the placeholder regardless of drawMask. With drawMask 6, an item with flags 2
	 * gives 2 != 6 and gets a placeholder; drawMask 0 never adds one unless forced.
	 */
	private void paintItem(Graphics graphics, CWidgetBase item, int cellX, int cellY, boolean force) {
		if (item != null) {
			if ((flags3 & 1) != 0) {
				item.drawDefault(graphics, cellX, cellY);
			} else {
				// the icon (a stack with its count), then its cooldown
				item.draw(graphics, cellX, cellY);
				item.drawCooldownOverlay(graphics, cellX, cellY);
			}
			if (force || (drawMask & item.getFlags()) != drawMask) {
				item.drawPlaceholder(graphics, cellX, cellY);
			}
			if (item.isRole() && ((Role) item).isPaused()) {
				CGame.drawMarkedCell(graphics, cellX, cellY, cellWidth, cellHeight);
			}
			// A marker sprite appears on items whose hpPercent is not 100 and that have no target.
			if (item.hpPercent != 100 && item.targetIndex == -1) {
				CGame.drawSprite(graphics, 0, 64, cellX, cellY);
			}
			if (item.canHeal()) {
				CGame.drawSprite(graphics, 4, 12, cellX, cellY);
			}
		}
	}

	/**
	 * An empty slot shows its gridType's icon and a frame sprite; 14 and 15 fall through to just
	 * the frame. A dead role (outside gridType 5) or an unset skill gets a red tint.
	 */
	private void paintSlot(Graphics graphics, CWidgetBase item, int cellX, int cellY, boolean force) {
		if (item == null) {
			if (gridType >= 0 && gridType <= 8) {
				int index = gridType;
				CGame.drawSlotIcon(graphics, 3, iconIds[index], cellX, cellY, 0);
			} else if (gridType >= 9 && gridType <= 13) {
				int index = gridType - 9;
				CGame.drawSlotIcon(graphics, 3, extraIconIds[index], cellX, cellY, 0);
			} else if (gridType >= 16 && gridType <= 24) {
				int index = gridType - 16;
				CGame.drawSlotIcon(graphics, 3, iconIds[index], cellX, cellY, 0);
			} else if (gridType == 25) {
				CGame.drawSlotIcon(graphics, 3, 10, cellX, cellY, 0);
			}
			CGame.drawSprite(graphics, 1, 1, cellX, cellY);
		} else {
			item.draw(graphics, cellX, cellY);
			item.drawCooldownOverlay(graphics, cellX, cellY);
			if ((item.isRole() && ((Role) item).getDurability() == 0 && gridType != 5)
					|| (item.isSkill() && ((Skill) item).isUnset())) {
				CGame.drawTintedFrame(graphics, 1, 1, cellX, cellY, 0x7FFF0000);
			}
		}
	}

	static void initCellSize() {
		cellWidth = 24;
		cellHeight = 24;
	}

	/**
	 * True for a grid of one item or any slot grid, which turns off touch hit tests and offscreen
	 * checks.
	 */
	private boolean isPagingDisabled() {
		return lastIndex == firstIndex || gridType > -1;
	}

	@Override
	public void release() {
		// Only on form 12 are the roles in range resumed and the marked flag cleared, before the
		// arrays are dropped.
		if (form != null && form.getFormId() == 12
				&& items != null) {
			for (int i = firstIndex; i <= lastIndex; i++) {
				if (items[i] != null && items[i].isRole()) {
					((Role) items[i]).resume();
				}
			}
			CGame.rolesMarked = false;
		}
		items = null;
		selection = null;
	}

	/**
	 * A null event stores id 0 alongside the null reference.
	 */
	public void setEvent(CEvent event) {
		if (event == null) {
			eventId = 0;
			this.event = null;
		} else {
			eventId = event.id;
			this.event = event;
		}
	}

	@Override
	public void paint(Graphics graphics) {
		CGame.resetClip(graphics);
		if (gridType == -1) {
			drawNestedFrames(graphics, x - 3, y - 3, width + 6, height + 6, borderColors);
		}
		if (items == null) {
			drawBorderedBox(graphics, x, y, cellWidth, cellHeight, checkColors);
			if (isFocused()) {
				form.drawCornerFrame(graphics, 7, x - 4, y - 4, cellWidth + 8, cellHeight + 8);
			}
		} else {
			int start = visibleStart;
			// A single-row grid pages by scrollIndex; other grids start from the scrolled
			// visibleStart.
			if (rows == 1) {
				start = scrollIndex;
			}
			int rowStep = cellHeight + (padding << 1);
			int colStep = cellWidth + (padding << 1);
			// scrollOffset is at most 0, so the first drawn row starts above y by the offset's
			// remainder: offset -100 with rowStep 44 gives originY = y - 12.
			int originY = y - -scrollOffset % rowStep;
			if (scrollable) {
				graphics.setClipRect(x, y, width, height);
			}
			for (int row = 0; row < rows; row++) {
				int rowY = originY + rowStep * row;
				int col = 0;
				for (; col < columns && start <= lastIndex; start++, col++) {
					int cellX = x + colStep * col + padding;
					int cellY = rowY + padding;
					drawBorderedBox(graphics, cellX, cellY, cellWidth, cellHeight, checkColors);
					CWidgetBase item = items[start];
					if (gridType == -1) {
						paintItem(graphics, item, cellX, cellY, false);
					} else {
						paintSlot(graphics, item, cellX, cellY, false);
					}
					if (isFocused()) {
						if (isInSelection(start)) {
							form.drawCornerFrame(graphics, 6, cellX - 4, cellY - 4, cellWidth + 8, cellHeight + 8);
						}
						if (cursor == start) {
							cursorX = cellX;
							cursorY = cellY;
							// The cursor frame pulses: blinkTimer % 10 of 0..5 draws it normally,
							// 6..9 one pixel larger on each side.
							if (blinkTimer % 10 <= 5) {
								form.drawCornerFrame(graphics, 7, cellX - 4, cellY - 4, cellWidth + 8, cellHeight + 8);
							} else {
								form.drawCornerFrame(graphics, 7, cellX - 4 - 1, cellY - 4 - 1, cellWidth + 8 + 2, cellHeight + 8 + 2);
							}
						}
						if (cursor == start && (CGame.inBattle || CGame.inReplay)
								&& item != null && item.isRole()
								&& ((Role) item).canAct()) {
							CGame.sprites[5].paintFrame(graphics, 56, cellX + 6, cellY - 6, 0);
						}
					}
				}
			}
			drawScrollBar(graphics, savedBounds, scrollLimit, scrollOffset);
			CGame.resetClip(graphics);
		}
	}

	/**
	 * Each slot grid binds one item with one selection slot and a page size of 1. gridType 18
	 * takes wornPieces[2] of the outgoing animator when the form has one; -1 re-applies the
	 * current items; types 14, 15 and 26 load nothing.
	 */
	public void loadItems(Animator animator) {
		if (gridType == -1) {
			setItems(items, selectionCount);
		} else if (gridType == 5) {
			// On form 12 with an active pointer, the current animator becomes the form's outgoing
			// animator if none is set yet.
			if (form.getAnimatorOut() == null && Actor.pointerId != -1
					&& form.getFormId() == 12) {
				form.setAnimatorOut(CGame.getCurrentAnimator());
			}
			CGame.loadSlotItems(form.getAnimatorOut());
			setItemsRange(CGame.slotItems, 0, 1, 1, 1);
		} else if (gridType >= 0 && gridType <= 8) {
			int index = gridType;
			if (animator.wornPieces != null && index >= 0 && index < animator.wornPieces.length) {
				setItemsRange(animator.wornPieces, index, 1, 1, 1);
			}
		} else if (gridType >= 9 && gridType <= 13) {
			int index = gridType - 9;
			if (animator.equipment != null && index >= 0 && index < animator.equipment.length) {
				setItemsRange(animator.equipment, index, 1, 1, 1);
			}
		} else if (gridType >= 16 && gridType <= 24) {
			if (form.getAnimatorOut() != null) {
				animator = form.getAnimatorOut();
			}
			int index = gridType - 16;
			if (animator.wornPieces != null && index >= 0 && index < animator.wornPieces.length) {
				setItemsRange(animator.wornPieces, index, 1, 1, 1);
			}
		} else if (gridType == 25) {
			if (form.getAnimatorOut() != null) {
				animator = form.getAnimatorOut();
			}
			int index = gridType - 25;
			if (animator.outfit != null && index >= 0 && index < animator.outfit.length) {
				setItemsRange(animator.outfit, index, 1, 1, 1);
			}
		}
	}

	/**
	 * A page size of -1 makes lastIndex reach the array's end.
	 */
	public void setItems(CWidgetBase[] sprites, int count) {
		if (sprites == null) {
			selection = null;
		} else {
			setItemsRange(sprites, 0, sprites.length, count, -1);
		}
	}

	/**
	 * pageSize < 1 extends lastIndex to at least the array's last index; otherwise lastIndex =
	 * scrollIndex + pageSize - 1. slotCount <= 0 drops the selection.
	 */
	public void setItemsRange(CWidgetBase[] sprites, int first, int length, int slotCount, int pageSize) {
		if (sprites == null) {
			selection = null;
		} else {
			items = sprites;
			firstIndex = first;
			lastIndex = first + length - 1;
			// A cursor outside first..first + length - 1 is moved to first.
			if (cursor < first) {
				cursor = first;
			}
			if (cursor > first + length - 1) {
				cursor = first;
			}
			baseIndex = first;
			scrollIndex = firstIndex;

			if (pageSize < 1) {
				lastIndex = lastIndex > sprites.length - 1 ? lastIndex
						: sprites.length - 1;
			} else {
				lastIndex = scrollIndex + pageSize - 1;
			}
			selectionCount = slotCount;
			if (slotCount <= 0) {
				selection = null;
			} else {
				selection = new int[selectionCount];
				CGame.fillRange(selection, 0, -1, selectionCount);
			}

			// more items than visible cells: switch to a scrolling layout
			if (lastIndex - firstIndex + 1 > rows * columns) {
				scrollable = true;
				columns = (width - 20) / (cellWidth + (padding << 1));
				columns = columns > 1 ? columns : 1;
				int itemTotal = lastIndex - firstIndex + 1;
				contentHeight = ((itemTotal % columns > 0 ? 1 : 0) + itemTotal
						/ columns)
						* (cellHeight + (padding << 1));
			}
			// These use rows and columns before the scrolling rows are recalculated below.
			setAtTop(isFirstRow());
			setAtBottom(isLastRow());
			if (scrollable) {
				// Two extra rows are drawn so partly scrolled rows at the top and bottom still
				// fill the view.
				rows = height / (cellHeight + (padding << 1)) + 2;
				int partialRow = (lastIndex + 1) % columns != 0 ? 1
						: 0;
				// Counts rows from index 0 through lastIndex, which matches contentHeight only
				// when firstIndex is 0.
				scrollLimit = (cellHeight + (padding << 1))
						* ((lastIndex + 1) / columns + partialRow);
			}
		}
	}

	/**
	 * reset runs first and clears the old selection slots. Fields 13..22 of data set mode, item
	 * count, slot count, gridType, the three event ids, info flags, animator id and flags3. Width
	 * 180 and height 90 with padding 10 give 4 columns and 2 rows, each clamped to at least 1.
	 */
	public void loadFromData(short[] data) {
		reset();
		loadBase(data);
		mode = data[13];
		firstIndex = 0;
		lastIndex = data[14] - 1;
		scrollIndex = 0;
		selectionCount = data[15];
		gridType = data[16];
		changeEventId = data[17];
		selectEventId = data[18];
		eventId = data[19];
		animatorId = data[21];
		flags3 = data[22];
		defaultInfoFlags = infoFlags = data[20];
		initCellSize();
		if (lastIndex != firstIndex && gridType <= -1) {
			padding = 10;
		} else {
			padding = 0;
		}
		rows = height / (cellHeight + (padding << 1));
		columns = width / (cellWidth + (padding << 1));
		rows = rows > 1 ? rows : 1;
		columns = columns > 1 ? columns : 1;
		// Forms 79 and 81 use their incoming animator when present; every other form looks up the
		// animator by animatorId.
		if (form != null && form.getAnimatorIn() != null
				&& (form.getFormId() == 79 || form.getFormId() == 81)) {
			loadItems(form.getAnimatorIn());
		} else {
			loadItems(CGame.getAnimator(animatorId));
		}
		setAtTop(isFirstRow());
		setAtBottom(isLastRow());
		applyInfoFlags();
		if (padding != 0) {
			addFlags(16);
		}
		form.lastTick = GLLib.getTime();
	}

	// a selection whose item has gone is cleared
	public boolean isInSelection(int index) {
		boolean found = false;
		int slot = 0;
		while (slot < selectionCount) {
			if (selection[slot] != index) {
				slot++;
				continue;
			}
			if (items == null || index < 0 || index >= items.length || items[index] != null) {
				found = true;
			} else {
				selection[slot] = -1;
			}
			break;
		}
		return found;
	}

	public boolean isCursorOffscreen(boolean includeRow) {
		boolean result = false;
		if (!isPagingDisabled()) {
			// With includeRow, a cursor one row past visibleEnd still counts as on-screen.
			int extra = includeRow ? columns : 0;
			if (visibleStart > cursor || extra + visibleEnd <= cursor) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns {x, y, width, height} for an index on the current page, or null otherwise. The
	 * position ignores scrollOffset. With 4 columns, padding 10 and scrollIndex 0, index 5 is at
	 * column 1, row 1, giving x + 54 and y + 54.
	 */
	@Override
	public int[] getBounds(int index) {
		int[] bounds = null;
		if (index <= lastIndex && index >= firstIndex && index >= scrollIndex
				&& index <= scrollIndex + (rows * columns - 1)) {
			int rowStep = cellHeight + (padding << 1);
			int colOffset = (cellWidth + (padding << 1))
					* ((index - scrollIndex) % columns);
			int rowOffset = rowStep * ((index - scrollIndex) / columns);
			int boundX = colOffset + padding + x;
			int boundY = rowOffset + padding;
			bounds = new int[] { boundX, y + boundY, cellWidth, cellHeight };
		}
		return bounds;
	}

	/**
	 * Must run after the form holds its widgets; the general event is notified right away.
	 */
	@Override
	public void bind() {
		if (form != null) {
			selectEvent = form.findWidgetById(selectEventId);
			event = form.findWidgetById(eventId);
			changeEvent = form.findWidgetById(changeEventId);
			if (event != null) {
				notifyEvent(event);
			}
		}
	}

	/**
	 * Toggles index in the selection: a slot already holding it is freed, otherwise the first free
	 * slot takes it; with every slot full nothing changes. Non-interactive items, and roles of
	 * quality 3 or more while mask bit 8 or 16 is set, only raise a message.
	 */
	public void selectItem(int index) {
		int free = 0;
		if (index <= lastIndex && index >= firstIndex && items[index] != null) {
			CWidgetBase item = items[index];
			if (!item.interactive) {
				CGame.showMessage(3, CGame.getString(1405));
			} else if (item.isRole()
					&& ((Role) item).getQuality() >= 3
					&& ((selectableMask & 16) != 0 || (selectableMask & 8) != 0)) {
				CGame.showMessage(3, CGame.getString(1403));
			} else {
				if (isSelectable(index)) {
					if (selectionCount < 0) {
						cursor = index;
					}
					for (int k = 0; k < selectionCount; k++) {
						if (selection[k] == index) {
							selection[k] = -1;
							return;
						}
					}
					for (; free < selectionCount; free++) {
						if (selection[free] == -1) {
							selection[free] = index;
							return;
						}
					}
					return;
				}
				if ((selectableMask & 16) != 0) {
					CGame.showMessage(3, CGame.getString(1033));
				} else if ((selectableMask & 8) != 0) {
					CGame.showMessage(3, CGame.getString(1034));
				} else {
					CGame.showMessage(3, CGame.getString(1789));
				}
			}
		}
	}

	public void setSelectEvent(CEvent selectEvent) {
		if (selectEvent == null) {
			selectEventId = 0;
			this.selectEvent = null;
		} else {
			selectEventId = selectEvent.id;
			this.selectEvent = selectEvent;
		}
	}

	public void paintCaption(Graphics graphics) {
		// The caption waits until GLLib.getTime() is at least 1000 past the form's lastTick.
		if (GLLib.getTime() - form.lastTick >= 1000L
				&& !isCursorOffscreen(true) && text != null && !text.equals("")) {
			int cursorX = this.cursorX;
			int cursorY = this.cursorY;
			int offsetY = cellHeight + 8;
			// Centres the caption under the cursor cell; with cellWidth 24 and textWidth 100, (32
			// - 100) >> 1 shifts it 34 pixels left of cursorX.
			int x = (cellWidth + 8 - textWidth >> 1) + cursorX;
			CGame.drawTooltip(graphics, renderedText, x, cursorY + offsetY, cursorY, textWidth, textHeight);
		}
	}

	/**
	 * Scrolls only when the cursor is outside the visible rows, putting its row at the top or the
	 * bottom of the view. With rowStep 44 and 4 columns, cursor 13 is on row 3: toTop gives -132;
	 * bottom in a view of 100 gives 100 - 176 = -76. The result is clamped as in clampScroll.
	 */
	public void scrollToEdge(boolean toTop) {
		int offset = 0;
		clampScroll();
		if (isCursorOffscreen(false)) {
			int rowStep = cellHeight + (padding << 1);
			if (toTop) {
				scrollOffset = -(rowStep * (cursor / columns));
			} else {
				scrollOffset = savedBounds[3] - rowStep * (cursor / columns + 1);
			}
			if (savedBounds[3] < scrollLimit) {
				if (scrollOffset > 0) {
					scrollOffset = 0;
				} else if (scrollOffset < savedBounds[3] - scrollLimit) {
					offset = savedBounds[3] - scrollLimit;
					scrollOffset = offset;
				} else {
					offset = scrollOffset;
				}
				scrollOffset = offset;
			} else {
				scrollOffset = 0;
			}
		}
	}

	/**
	 * Row position is measured from firstIndex.
	 */
	public boolean isFirstInRow() {
		int rel = cursor - firstIndex;
		return rel / columns * columns == rel;
	}

	/**
	 * The last item counts as the end of its row even when the row is short.
	 */
	public boolean isLastInRow() {
		boolean result = true;
		if (cursor != lastIndex) {
			int rel = cursor - firstIndex;
			if (rel - rel / columns * columns != columns - 1) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Needs more than one item. A negative count gives one slot per index up to lastIndex + 1, or
	 * keeps a larger count. Any call replaces the old array, so earlier selections are lost.
	 */
	public boolean setSelectionCount(int count) {
		boolean result;
		if (items != null && items.length > 1) {
			if (count < 0) {
				selectionCount = selectionCount > lastIndex + 1 ? selectionCount : lastIndex + 1;
			} else {
				selectionCount = count;
			}
			if (count == 0) {
				selection = null;
				result = true;
			} else {
				selection = new int[selectionCount];
				CGame.fillRange(selection, 0, -1, selectionCount);
				result = true;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * A press within 10 pixels of a visible cell moves the cursor there and keeps the previous
	 * cursor in hit; a miss leaves hit at -1.
	 */
	public void handleTouch(int touch) {
		if (items != null) {
			applyScroll(touch);
			int rowStep = cellHeight + (padding << 1);
			int colStep = cellWidth + (padding << 1);
			updateVisibleRange();
			if (startX != -1 && startY != -1) {
				int hit;
				search: {
					if (!isPagingDisabled() && containsPoint(startX, startY)) {
						int originY = y - -scrollOffset % rowStep;
						int start = visibleStart;
						for (int row = 0; row < rows; row++) {
							int rowY = originY + rowStep * row;
							int col = 0;
							for (; col < columns && start <= lastIndex; start++, col++) {
								int cellX = x + colStep * col + padding;
								int cellY = rowY + padding;
								if (CGame.isPointInRect(startX, startY, cellX - 10, cellY - 10,
												cellWidth + 20, cellHeight + 20)) {
									hit = cursor;
									cursor = baseIndex + start;
									clampScroll();
									updateVisibleRange();
									break search;
								}
							}
						}
					}
					hit = -1;
				}
				// Only the focused widget reacts, and only on a hit or when paging is off.
				if (form.getFocusId() == getId() && (hit != -1 || isPagingDisabled())) {
					if (firstIndex != lastIndex && gridType <= -1) {
						// A tap on a new cell moves the cursor. A tap on the cursor cell toggles
						// its selection, or fires selectEvent when there is at most one slot.
						if (cursor != hit) {
							form.lastTick = GLLib.getTime();
							notifyEvent(changeEvent);
						} else if (selectionCount > 1) {
							selectItem(cursor);
						} else {
							notifyEvent(selectEvent);
						}
					} else if (containsPoint(startX, startY)) {
						notifyEvent(selectEvent);
					}
				}
			}
		}
	}

	/**
	 * Compares row numbers relative to firstIndex; with 4 columns and items 0..9, cursor 8 is on
	 * row 2, the last row.
	 */
	public boolean isLastRow() {
		return (cursor - firstIndex) / columns >= (lastIndex - firstIndex) / columns;
	}

	public boolean isFirstRow() {
		return cursor - columns < firstIndex;
	}

	/**
	 * Order matters: the caption text is built from the cursor before this call's move; the edge
	 * flags are set next, then keys, then the confirm key, then touch.
	 */
	@Override
	public void onKey(int key) {
		if (items != null) {
			refreshText();
			setAtTop(isFirstRow());
			setAtBottom(isLastRow());
			moveCursor(key);
			if (GLLib.isKeyPressed(5)) {
				if (selectionCount > 1) {
					selectItem(cursor);
				} else {
					notifyEvent(selectEvent);
				}
			}
			handleTouch(key);
		}
	}
	
	void applyScroll(int value) {
		handleScrollDrag(savedBounds, scrollLimit);
	}

	public int getSelectionCount() {
		return selectionCount;
	}

	/**
	 * Flag 1 moves up a row, flag 2 down a row, flag 4 right and flag 3 left. In mode 0, left and
	 * right wrap inside the row. Any move restarts the caption delay and fires changeEvent; else
	 * blinkTimer counts up.
	 */
	void moveCursor(int dir) {
		int changed = 1;
		int previous = cursor;
		int moved;
		if (isKeyPressedOrRepeated(1) && !isFirstRow()) {
			cursor -= columns;
			if (cursor < scrollIndex) {
				scrollIndex -= columns;
				if (scrollIndex < firstIndex) {
					scrollIndex = firstIndex;
				}
			}
			scrollToEdge(true);
			moved = 1;
		} else {
			moved = 0;
		}
		if (isKeyPressedOrRepeated(2)) {
			cursor += columns;
			if (cursor > lastIndex) {
				if (firstIndex + columns <= lastIndex) {
					cursor = lastIndex;
				} else {
					cursor -= columns;
				}
			}
			if ((cursor - scrollIndex) / columns >= rows) {
				scrollIndex += columns;
			}
			scrollToEdge(false);
			moved = 1;
		}
		if (isKeyPressedOrRepeated(4)) {
			if (isLastInRow() && mode == 0) {
				// Wraps to the row start; the start is computed from 0, not from firstIndex.
				cursor = cursor / columns * columns;
			} else if (cursor < lastIndex) {
				cursor++;
			}
			moved = 1;
		}
		if (isKeyPressedOrRepeated(3)) {
			if (isFirstInRow() && mode == 0) {
				cursor += columns - 1;
				if (cursor > lastIndex) {
					cursor = lastIndex;
				}
			} else if (cursor > firstIndex) {
				cursor--;
			}
		} else {
			changed = moved;
		}
		if (changed != 0) {
			form.lastTick = GLLib.getTime();
			blinkTimer = 0;
			notifyEvent(changeEvent);
		} else {
			blinkTimer++;
		}
	}

	/**
	 * True when items is null or every entry is null, and false as soon as any item exists.
	 */
	@Override
	public boolean isSelectable() {
		boolean result = false;
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					return result;
				}
			}
		}
		return true;
	}

	@Override
	public boolean isSelected(int index) {
		return isInSelection(index);
	}

	public void addInfoFlag(int flag) {
		infoFlags |= flag;
	}

	public int[] getSelection() {
		return selection;
	}

	public void setInfoFlags(int flags) {
		this.infoFlags = flags;
	}

	/**
	 * One entry per selection slot: the selected item's owner id, or -1 for a free slot. selection
	 * must not be null.
	 */
	public int[] getSelectedIds() {
		int[] ids = new int[selection.length];
		CGame.fill(ids, -1);
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] >= 0) {
				ids[i] = items[selection[i]].getOwnerId();
			}
		}
		return ids;
	}

	public int getCursor() {
		return cursor;
	}

	/**
	 * Searches only firstIndex..lastIndex and moves the page so the match is visible.
	 */
	public boolean selectById(int id) {
		if (items != null) {
			for (int i = firstIndex; i <= lastIndex; i++) {
				if (items[i] != null && items[i].getId() == id) {
					cursor = i;
					scrollToIndex(i);
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public CWidgetBase getCursorItem() {
		return items == null ? null : items[cursor];
	}

	/**
	 * Indices outside the range are ignored.
	 */
	public void setCursor(int index) {
		if (index >= firstIndex && index <= lastIndex) {
			cursor = index;
			scrollToIndex(index);
		}
	}

	public void setSelectableMask(int mask) {
		this.selectableMask = mask;
	}

	public int[] getCursorBounds() {
		return getBounds(getCursor());
	}

	/**
	 * With the default mask 0xffffff, any item with a flag in the low 24 bits is accepted.
	 */
	public boolean isSelectable(int index) {
		return index < items.length
				&& items[index] != null
				&& (selectableMask & items[index].getFlags()) != 0;
	}

	public CWidgetBase[] getItems() {
		return items;
	}

	public void reset() {
		selectableMask = 0xffffff;
		// selectionCount must not exceed selection's length here.
		for (int i = 0; i < selectionCount; i++) {
			selection[i] = -1;
		}
	}

	public void setDrawMask(int mask) {
		this.drawMask = mask;
	}
	
	public int getGridType() {
		return gridType; 
	}
}
