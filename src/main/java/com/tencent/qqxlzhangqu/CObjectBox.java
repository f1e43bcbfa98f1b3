/*
 * A form widget that draws one kind of content inside its box, chosen by mode: -1 nothing, 0
 * centred text, 1 an image, 2 an animation with an optional counter, 3 a plain view, 4 an
 * animation with a wrapped label, 5 a stage of selectable actors, 6 content drawn by CGame, 7 a
 * counter only. Each setter stores its content and switches mode, except setCounter, which picks
 * mode 7 only while no mode is set. loadFromData reads the frame setting, the widget ids and the
 * flags. bind then resolves those ids through the form. onKey reports the pressed widget on focus
 * changes and the target widget on key 5, then passes control to handleInput, where a pointer
 * press in mode 5 can select another actor.
 */
package com.tencent.qqxlzhangqu;

public class CObjectBox extends CWidget {
	static final int[] bgColorsSelected = { -2426, -16777216, -2426, -16777216 };
	static final int[] bgColorsNormal = { -1441912, -16777216, -1441912, -16777216 };
	private CWidget targetWidget;
	/**
	 * Size in pixels of the hit box centred on each actor's screen position in handleInput.
	 */
	private static int boxWidth = 32;
	private static int boxHeight = 32;
	private String text;
	private boolean framed;
	private int defaultWidgetId;
	private int pressedWidgetId;
	private int targetWidgetId;
	private CWidget defaultWidget;
	private CWidget pressedWidget;
	/**
	 * -1 draws no content and is the only mode in which setCounter switches to mode 7.
	 */
	private int mode = -1;
	/**
	 * Set by loadFromData and cleared in onKey once the pressed widget has been notified, so that
	 * notice is sent once after each load.
	 */
	private boolean needsRefresh = true;
	private AnimPlayer animation;
	private AnimPlayer counterAnimation;
	private Stage scene;
	private Actor selectedActor;
	/**
	 * Fixed-point copy of the selected actor's position, used to place the selection view and to
	 * tell when the caption may show.
	 */
	private int posX;
	private int posY;
	private int frameIndex;
	/**
	 * Bits tested in paint: 8 or focus picks the focused frame colour, 1 the alternate colour, 4 a
	 * corner frame when focused, 2 a highlight and 16 a red outline.
	 */
	private int boxFlags;
	private AnimPlayer view;
	private AnimPlayer counterView;
	private Image image;

	CObjectBox() {
	}

	CObjectBox(short[] data, CForm form) {
		setForm(form);
		loadFromData(data);
	}

	/**
	 * Converts the fixed-point position to pixels with rounding toward zero, so posX -640 gives -2
	 * rather than the -3 of a plain shift, then subtracts the camera and plays the actor's
	 * animation index plus one.
	 */
	private void drawSelection(Graphics g, Actor actor) {
		if (view != null && actor != null) {
			// positions are fixed point with 8 fractional bits
			view.setPosition((posX < 0 ? -1 : 1) * ((posX < 0 ? -posX : posX) >> 8) - CGame.cameraX, (posY < 0 ? -1 : 1) * ((posY < 0 ? -posY : posY) >> 8) - CGame.cameraY);
			view.playFrom(actor.getAnimIndex() + 1, -1);
			view.draw(g);
			view.advance();
		}
	}

	private void copyPositionFrom(Actor source) {
		posX = source.posX;
		posY = source.posY;
	}

	private boolean isAtPosition(Actor actor) {
		return posX == actor.posX && posY == actor.posY;
	}

	/**
	 * Scans layer 5 for actors of type 10008, preferring the one whose first counter equals
	 * CGame.selectedElement and otherwise taking the first one found, then marks it selected and
	 * moves the box position onto it.
	 */
	private void pickSelection() {
		selectedActor = null;
		if (scene != null && scene.actors != null && scene.actors[5] != null) {
			Actor first = null;
			for (int slot = 0; slot < scene.actors[5].length; slot++) {
				Actor candidate = scene.actors[5][slot];
				if (candidate == null || candidate.actorType != 10008) {
					continue;
				}
				if (first == null) {
					first = candidate;
				}
				if (candidate.getFirstCounter() == CGame.selectedElement) {
					selectedActor = candidate;
					break;
				}
			}
			if (selectedActor == null) {
				selectedActor = first;
			}
			selectedActor.setSelected(true);
			copyPositionFrom(selectedActor);
		}
	}

	/**
	 * A null argument clears the target. A non-null widget is accepted only if its type is 100;
	 * any other widget is ignored and the old target is kept.
	 */
	public void setTarget(CWidget target) {
		if (target == null) {
			targetWidget = target;
		} else if (target.getType() == 100) {
			targetWidget = target;
			targetWidgetId = target.getId();
		}
	}

	private int getViewOffset() {
		// Used as a horizontal offset. For width 96 it gives 64 when a counter is shown and 48
		// when not, leaving room for the counter at getCounterOffset() = 24.
		return counterView != null && counterAnimation != null ? width * 2 / 3 : width >> 1;
	}

	private int getCounterOffset() {
		return width / 4;
	}

	public void setImage(Image image) {
		this.image = image;
		mode = 1;
	}

	@Override
	public void paint(Graphics g) {
		// Focus or flag 8 takes precedence over flag 1 for the frame colour, and palette[18] is
		// the default.
		if (framed) {
			CGame.resetClip(g);
			if (isFocused() || hasFlag(boxFlags, 8)) {
				drawFrameWithCorners(g, x, y, width, height, palette[19]);
			} else if (hasFlag(boxFlags, 1)) {
				drawFrameWithCorners(g, x, y, width, height, palette[37]);
			} else {
				drawFrameWithCorners(g, x, y, width, height, palette[18]);
			}
		}
		if (hasFlag(boxFlags, 4) && isFocused()) {
			form.drawCornerFrame(g, 7, x - 4, y - 4, width + 8, height + 8);
		}
		if (hasFlag(boxFlags, 2)) {
			CGame.drawHighlight(g, x, y, width, height);
		}
		if (hasFlag(boxFlags, 16)) {
			CGame.drawRect(g, x, y, width, height, -65536);
		}
		int drawX = x;
		int drawY = y;
		// Content is clipped to the box, and the clip is reset at the end so later drawing is not
		// limited to this widget.
		g.setClipRect(x, y, width, height);
		switch (mode) {
		case 0:
			// Anchor 0x3 centres the text on the box centre.
			CGame.drawText(g, CGame.fonts[0], 0, text, drawX + (width >> 1), drawY + (height >> 1), 0x3, false);
			break;
		case 1:
			g.drawImage(image, x, y, 0);
			break;
		case 2:
			if (view != null && animation != null) {
				// The counter is drawn before the main view, so the view is painted over it where
				// they overlap.
				if (counterView != null && counterAnimation != null) {
					counterView.playFrom(0, -1);
					counterView.getSprite().setNumber(CGame.getCounterNumber(counterAnimation));
					counterView.setPosition(drawX + getCounterOffset(), drawY + height - 40);
					counterView.draw(g);
					counterView.advance();
				}
				CGame.updateAnimation(animation, true);
				// The animation's state is 1 while focused and 0 otherwise, so focus swaps the
				// played animation.
				view.playFrom(animation.getAnimForState(isFocused() ? 1 : 0), -1);
				view.setPosition(drawX + getViewOffset(), drawY + height - 10);
				view.draw(g);
				view.advance();
			}
			break;
		case 3:
			if (view != null) {
				view.setPosition(drawX + (width >> 1), drawY + height - 10);
				view.draw(g);
				view.advance();
			}
			break;
		case 4:
			if (view != null && animation != null) {
				if (counterView != null && counterAnimation != null) {
					counterView.playFrom(0, -1);
					counterView.getSprite().setNumber(CGame.getCounterNumber(counterAnimation));
					counterView.setPosition(drawX + getCounterOffset(), drawY + height - height / 8);
					counterView.draw(g);
					counterView.advance();
				}
				CGame.updateAnimation(animation, true);
				view.playFrom(animation.getAnimForState(isFocused() ? 1 : 0), -1);
				view.setPosition(drawX + getViewOffset(), drawY + height - height / 8);
				view.draw(g);
				view.advance();
				// The clip is reset before the label so text placed above the view sprite can
				// extend beyond the box.
				CGame.resetClip(g);
				if (text != null) {
					CGame.drawText(g, CGame.fonts[0], 0, text, drawX + (width >> 1), drawY + height - 10 - view.getSpriteFrameHeight(), 0x3, false);
				}
			}
			break;
		case 5:
			if (scene != null) {
				scene.paint(g);
				if (selectedActor != null) {
					drawSelection(g, selectedActor);
					// handleInput copies the selected actor's position before changing the
					// selection, so after a new pick the caption shows only from the next input
					// pass onward.
					if (isAtPosition(selectedActor)) {
						selectedActor.drawCaption(g);
					}
				}
			}
			break;
		case 6:
			CGame.drawObjectBoxContent(g, this, frameIndex);
			break;
		case 7:
			if (counterView != null && counterAnimation != null) {
				counterView.playFrom(0, -1);
				counterView.getSprite().setNumber(CGame.getCounterNumber(counterAnimation));
				counterView.setPosition(drawX + (width >> 1), drawY + height * 6 / 7);
				counterView.draw(g);
				counterView.advance();
			}
		}
		CGame.resetClip(g);
	}

	public void setText(String text) {
		this.text = text;
		mode = 0;
	}

	/**
	 * The stage argument shadows the field; onKey passes the field.
	 */
	public void handleInput(int keyCode, Stage scene) {
		switch (mode) {
		case 5:
			// Mode 5 needs a selection already picked by setSelectionScene; a null stage picks none.
			if (selectedActor == null) {
				break;
			}
			posX = selectedActor.posX;
			posY = selectedActor.posY;
			if (scene != null) {
				scene.update();
				CGame.refreshStage(scene);
			}
			// startX and startY are -1 when no pointer press is recorded, and no hit test is done
			// then.
			if (startX != -1 && startY != -1) {
				Actor hit = null;
				for (int slot = 0; slot < scene.actors[5].length; slot++) {
					Actor candidate = scene.actors[5][slot];
					if (candidate == null || candidate.actorType != 10008) {
						continue;
					}
					// Hit box of boxWidth by boxHeight centred on the actor's pixel position
					// relative to the camera. For example, posX 25600 and cameraFixedX 12800 give
					// 50 px, so the box spans x 34 to 66.
					if (CGame.isPointInRect(startX, startY, (candidate.posX - CGame.cameraFixedX < 0 ? -1 : 1) * ((candidate.posX - CGame.cameraFixedX < 0 ? -(candidate.posX - CGame.cameraFixedX) : candidate.posX - CGame.cameraFixedX) >> 8) - (boxWidth >> 1), (candidate.posY - CGame.cameraFixedY < 0 ? -1 : 1) * ((candidate.posY - CGame.cameraFixedY < 0 ? -(candidate.posY - CGame.cameraFixedY) : candidate.posY - CGame.cameraFixedY) >> 8) - (boxHeight >> 1), boxWidth, boxHeight)) {
						hit = candidate;
						break;
					}
				}
				// A press already consumed elsewhere is ignored. Otherwise the old actor is
				// deselected before the new one is selected, and the target widget is notified.
				if (hit != null && !CGame.isPointerConsumed(startX, startY)) {
					selectedActor.setSelected(false);
					selectedActor = hit;
					selectedActor.setSelected(true);
					notifyEvent(targetWidget);
				}
			}
			break;
		default:
			// Outside mode 5, the target is notified only when this widget holds the form's focus
			// and the press lies inside it.
			if (form.getFocusId() == getId() && containsPoint(startX, startY)) {
				notifyEvent(targetWidget);
			}
		}
	}

	@Override
	public void onKey(int key) {
		// This fires when focused and either the widget was just loaded, the global focusDirty
		// flag is set, or the form's focus id differs from this widget's id. Both flags are
		// cleared afterward.
		if (isFocused() && (needsRefresh || CGame.focusDirty || form.getFocusId() != getId()) && pressedWidget != null) {
			notifyEvent(pressedWidget);
			needsRefresh = false;
			CGame.focusDirty = false;
		}
		if (GLLib.isKeyPressed(5)) {
			notifyEvent(targetWidget);
		}
		handleInput(key, scene);
	}

	public void sendEvent(int actionId, int[] params) {
		CEvent event = new CEvent();
		event.setState(actionId, params, null);
		notifyEvent(event);
		// Flag 64 is removed after the event is sent.
		removeFlags(64);
	}

	public AnimPlayer getAnimation() {
		return animation;
	}

	void setFlag(int flag) {
		boxFlags |= flag;
	}

	int getBoxFlags() {
		return boxFlags;
	}

	public void setView(AnimPlayer view) {
		this.view = view;
		mode = 3;
	}

	/**
	 * Same as setAnimatedViewLoop with looping off.
	 */
	public void setAnimatedView(AnimPlayer visual, AnimPlayer timer) {
		setAnimatedViewLoop(visual, timer, false);
	}

	public void setAnimatedViewLoop(AnimPlayer visual, AnimPlayer timer, boolean loop) {
		view = visual;
		animation = timer;
		mode = 2;
		if (timer != null) {
			timer.setLoop(loop);
		}
	}

	public void setLabel(AnimPlayer visual, AnimPlayer timer, String label) {
		setLabel(visual, timer, label, false);
	}

	/**
	 * The label is wrapped to the current width when it is set, so a later width change does not
	 * rewrap it.
	 */
	public void setLabel(AnimPlayer visual, AnimPlayer timer, String label, boolean loop) {
		view = visual;
		animation = timer;
		if (label != null) {
			text = CGame.fonts[0].wrapText(label, width);
		}
		mode = 4;
		if (timer != null) {
			timer.setLoop(loop);
		}
	}

	/**
	 * Keeps any mode already chosen; the counter is then drawn only by modes 2, 4 and 7.
	 */
	public void setCounter(AnimPlayer player, AnimPlayer timer, boolean loop) {
		counterView = player;
		counterAnimation = timer;
		if (mode == -1) {
			mode = 7;
		}
		if (timer != null) {
			timer.setLoop(loop);
		}
	}

	public void setSprite(Stage scene, int frameIndex) {
		this.scene = scene;
		this.frameIndex = frameIndex;
		mode = 6;
	}

	/**
	 * After the initial selection is picked, the stage is centred on that actor's position.
	 */
	public void setSelectionScene(Stage scene, AnimPlayer spritePlayer) {
		this.scene = scene;
		if (this.scene != null) {
			view = spritePlayer;
			pickSelection();
			CGame.centerStageOn(this.scene, posX, posY, true);
		}
		mode = 5;
	}

	public void setTargetId(int targetId) {
		targetWidgetId = targetId;
		if (form != null) {
			targetWidget = form.findWidgetById(targetWidgetId);
		}
	}

	/**
	 * Animations advance only in the modes that draw them.
	 */
	public void advanceAnimation() {
		if ((mode == 4 || mode == 2) && animation != null) {
			animation.advance();
		}
	}

	public void advanceCounter() {
		if ((mode == 4 || mode == 2 || mode == 7) && counterAnimation != null) {
			counterAnimation.advance();
		}
	}

	/**
	 * Indices 13 to 17 follow the fields read by loadBase. Text and image are cleared, so content
	 * setters must be called after loading.
	 */
	public void loadFromData(short[] data) {
		loadBase(data);
		framed = data[13] > 0;
		defaultWidgetId = data[14];
		pressedWidgetId = data[15];
		targetWidgetId = data[16];
		boxFlags = data[17];
		text = null;
		image = null;
		needsRefresh = true;
	}

	@Override
	public void bind() {
		if (form != null) {
			defaultWidget = form.findWidgetById(defaultWidgetId);
			pressedWidget = form.findWidgetById(pressedWidgetId);
			targetWidget = form.findWidgetById(targetWidgetId);
		}
		notifyEvent(defaultWidget);
	}

	/**
	 * Returns -1 when nothing is selected, otherwise the selected actor's first counter.
	 */
	public int getSelectedId() {
		return selectedActor == null ? -1 : selectedActor.getFirstCounter();
	}

	public Stage getScene() {
		return scene;
	}

	/**
	 * A selection counts only if the actor's second counter is above zero.
	 */
	public boolean hasSelection() {
		return selectedActor != null && selectedActor.getSecondCounter() > 0;
	}

	@Override
	public void release() {
		if (view != null) {
			view = null;
		}
		image = null;
		scene = null;
		selectedActor = null;
	}

	void clearFlag(int flag) {
		boxFlags &= ~flag;
	}
}
