package com.tencent.qqxlzhangqu;

import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.view.KeyEvent;

import java.util.Vector;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginHelper;

/**
 * The game: state machine, form stack, world and the shared helpers every class reaches as
 * CGame.x. GLLib's statics (gameState, handler, getString, the pointer and key states) are
 * inherited. One instance exists (GameView.game); RenderThread drives it with beginFrame, update,
 * endFrame and paint.
 */
public class CGame extends GLLib {

	// ------------------------------------------------------------------------------------------------------------
	// states (gameState values the code tests)

	/** Boot: the loading form shows for a moment after the resources are loaded. */
	private static final int STATE_LOADING = 0;
	/** Login form (main form 5, native text entry). */
	private static final int STATE_LOGIN = 1;
	/** Waiting for the game server. */
	private static final int STATE_CONNECTING = 2;
	/** Stage change: the new map is loaded, then the world runs. */
	private static final int STATE_STAGE_CHANGE = 3;
	/** Battle: skill actions are allowed (CWidgetBase). */
	private static final int STATE_BATTLE = 4;
	/** In the world: commands are queued, riding is possible. */
	private static final int STATE_WORLD = 7;
	/** Talking to talkingAnimator. */
	private static final int STATE_TALK = 10;
	/** Login picture check (LoginListener). */
	private static final int STATE_CAPTCHA = 1984;

	/** Form ids of the first screens (ids of main forms, see getFormData). */
	private static final int FORM_LOADING = 0;
	private static final int FORM_LOGIN = 5;
	private static final int FORM_PICTURE = 6;
	/** Sub-form used by showDialog: title label 1, text label 2, OK event 3, cancel event 4. */
	private static final int SUBFORM_DIALOG = 1;
	/** Sub-form states are offset so they never clash with a main form's state. */
	private static final int SUBFORM_STATE = 1000;

	/** Packs under src/main/assets (made by src/main/data/DataGen.java). */
	private static final String TEXT_PACK = "text.pack";
	private static final String FORM_PACK = "form.pack";
	/** form.pack holds the 109 main forms, then the 86 sub-forms. */
	private static final int MAIN_FORM_COUNT = 109;
	private static final int SUBFORM_COUNT = 86;
	/** The top form took this frame's keys (Actor's commands then get none). */
	private static boolean formHadKeys;
	/** The touch going on began over a form or the keyboard. */
	private static boolean touchOnForm;

	/** Font pages (text colour, outline colour) used by colour codes: page n is colour n. */
	private static final int[] FONT_PAGES = {
		0xFFFFFFFF, 0xFF000000, // 0 white
		0xFF000000, 0xFFFFFFFF, // 1 black
		0xFFFFE040, 0xFF402000, // 2 yellow
		0xFFFF4040, 0xFF400000, // 3 red
		0xFF60FF60, 0xFF003000, // 4 green
		0xFF60C0FF, 0xFF002040, // 5 blue
		0xFFC080FF, 0xFF200040, // 6 purple
		0xFFFF9020, 0xFF402000, // 7 orange
		0xFFB0B0B0, 0xFF202020, // 8 grey
		0xFF603010, 0xFFFFE0B0, // 9 title (dark, for light panels)
	};

	// ------------------------------------------------------------------------------------------------------------
	// screen, drawing, resources

	static int screenWidth = 480;
	static int screenHeight = 320;
	/** Off-screen buffer for list rendering (CList). */
	static Image bufferImage;
	static Graphics bufferGraphics;
	/** Graphics around RenderThread's canvas. */
	private static Graphics screenGraphics;
	/** One system Font per entry of fonts, set on the Graphics before a CFont draws. */
	private static Font[] systemFonts;
	/** Fonts: [0] the default text font. */
	static CFont[] fonts;
	/** Fonts per style (actor damage numbers); [0] is fonts[0]. */
	static CFont[] fontSprites;
	/** UI sprites: [0] frames and corners, [3] slot icons, [5] HUD, [8] soft keyboard. */
	static ASprite[] sprites;
	static ASprite actorSprite;
	static ASprite overlaySprite;
	/** Loaded actor sprites by id, and their palette variants. */
	private static ASprite[] spriteCache = new ASprite[64];
	/** Scratch rectangle (x, y, w, h) filled by getFrameRect/getFModuleRect/getLayerRect. */
	static int[] tempRect = new int[4];
	/** The tile maps' scroll buffer and the Graphics tiles are drawn into it with (TileMap). */
	static Image mapBufferImage;
	static Graphics mapBufferGraphics;
	/** The map layer behind full-screen forms. */
	static TileMap background;
	static boolean paused;
	/** Set by GameView.setActive: while true the frame is not repainted. */
	static boolean viewActive;
	private static boolean redrawRequested = true;
	/** Hit numbers over actors: actor, text, time left (ms). */
	static Vector hitTexts = new Vector();
	private static final int HIT_TIME = 1000;
	/** Frames left of the red flash after the player was hurt. */
	private static int hurtFlash;
	private static ToneGenerator tones;

	// ------------------------------------------------------------------------------------------------------------
	// input

	/** Quick phrases for text boxes (# key) and their pixel widths. */
	static String[] hotKeyTexts;
	static int[] hotKeyTextWidths;
	/** The soft keyboard for number and password boxes; also the popup over the forms. */
	static SoftKeyBoard softKeyboard;
	/** Player command from the HUD or the world (-1 none), consumed by getCommand. */
	private static int pendingCommand = -1;
	/** Action codes of the actor last loaded with hot keys. */
	private static int actionCodeA = -1;
	private static int actionCodeB = -1;
	/** Facing directions as angleToDirection's mode: 2 for the four walking directions. */
	private static int directionMode = 2;
	private static final Object keyLock = new Object();
	private static final boolean[] pressedNow = new boolean[25];

	// ------------------------------------------------------------------------------------------------------------
	// forms

	/** Open forms, top = last. */
	static Vector formStack = new Vector();
	static int detailMode;
	static boolean focusDirty;
	static int listMode;
	static Object[] listEntries = new Object[0];
	static Object[] extraEntries = new Object[0];
	static Object[] teamSlots;
	/** Storage slots (Animator.storageSlots, read by the storage answer; null = empty) and the slot a menu serves. */
	static Object[] storageSlots;
	static int currentSlot;
	static final int STORAGE_SLOTS = 20;
	static int[][] entryTable;
	static int[] currentEntry = new int[4];
	static int[] pendingEntry;
	/** Shared list layout (CList rows from sharedColumns). */
	static Vector[] sharedColumns = new Vector[8];
	static boolean sharedLayoutSet;
	static int sharedCellWidth;
	static int sharedCellX;
	static int sharedCellAlign;
	static int sharedCellColor;
	/** Info panel texts (Animator.infoText). */
	static CString[] infoTexts = {new CString()};
	/** Per check box option set: [i][2] the item text ids (CEvent action 10). */
	static int[][][] checkBoxOptions;
	static int pendingScreen = -1;
	/** The form being updated, and the forms closed during that update. */
	private static CForm updatingForm;
	private static Vector closingForms = new Vector();
	/** Forms kept on the stack but not drawn (hideForm). */
	private static Vector hiddenForms = new Vector();
	/** Commands of the open dialog (Vectors as posted by CEvent: action code, params...). */
	private static Vector dialogOk;
	private static Vector dialogCancel;
	private static String dialogTitle;
	private static String dialogText;

	// ------------------------------------------------------------------------------------------------------------
	// text

	static int[] actionTextIds;
	static String[] confirmTexts;
	static String[] promptTexts;
	static String headerText;
	static String bodyText;
	static String firstTitle;
	static Object[] firstRows;
	static Object[] firstValues;
	static String secondTitle;
	static Object[] secondRows;
	static Object[] secondValues;
	/** Font page (colour) of each item quality, from grey to orange. */
	static int[] qualityColors = {8, 0, 4, 5, 6, 7};
	static String skipLabelState = "";
	static String skipLabelStateAlt = "";
	static String[] slotTitles = new String[16];
	static String[] slotTitlesAlt = new String[16];
	/** Messages shown over the screen: text, channel, time left (ms). */
	static Vector messages = new Vector();
	/** Chat/message log. */
	private static Vector messageLog = new Vector();
	private static final int MESSAGE_TIME = 3000;
	private static final int MESSAGE_LOG_SIZE = 50;

	// ------------------------------------------------------------------------------------------------------------
	// world

	/** The current stage: actors, collision, paths. */
	static Stage stage;
	static int currentMap;
	static int currentSceneId;
	static int cameraX;
	static int cameraY;
	/** Camera snapshot taken at the start of a frame, used for hit tests. */
	static int cameraFixedX;
	static int cameraFixedY;
	static int subCameraX;
	static int subCameraY;
	static int scrollX;
	static int scrollY;
	static int mapViewX;
	static int mapViewY;
	static int mapViewWidth = 480;
	static int mapViewHeight = 320;
	static boolean mapHidden;
	static boolean ghostMode;
	static boolean inBattle;
	static boolean inReplay;
	static int nearbyId;
	static int[][] objectTable = new int[0][];
	static Actor selectedActor;
	static int selectedElement;
	static int selectedTarget = -1;
	/** Target ids the player can cycle through. */
	private static int[] targetIds = new int[0];
	static int[][] actorRecords = new int[0][];
	static Animator talkingAnimator;
	static int eventStateA;
	static int eventStateB;
	static int eventAnimA;
	static int eventAnimB;
	static int mainQuestCount;

	// ------------------------------------------------------------------------------------------------------------
	// player, party, items

	/** The local player's character data. */
	static Animator player;
	static int memberCount;
	static Animator[] members;
	static Object[] memberNames;
	static Object[] applicantNames;
	static String[] friendNames;
	static int[] ownerValues;
	static boolean rolesMarked;
	static int[] bagPositions;
	static int selectedItem;
	static int selectedItemId;
	static CWidgetBase[] slotItems;
	static int bagCount;
	static int storageCount;
	static int visitCapacity;

	// ------------------------------------------------------------------------------------------------------------
	// options, tables

	static int gameMode;
	/** Option bits (bit 7: alarms and hints). */
	private static int optionFlags = 1 << 7;
	static boolean showAllObjects;
	static boolean reputationToggle;
	static long autoPlayTimer;
	static boolean timeoutEnabled;
	static long timeoutDuration;
	static int tableMode;
	static int[] levelTable;
	static int[] stageTable;
	static int[] statusTable;
	static int[] readyTable;
	static int[] timerTable;
	static int[] costTable;
	static int[] levelTableAlt;
	static int[] stageTableAlt;
	static int[] statusTableAlt;
	static int[] readyTableAlt;
	static int[] timerTableAlt;
	static int[] costTableAlt;
	static int[] baseFrames;
	static int[] baseValues;
	static int[] baseOffsets;
	static int[] baseExtras;
	static int[] altFrames;
	static int[] altValues;
	static int[] altOffsets;
	static int[] altExtras;

	// ------------------------------------------------------------------------------------------------------------
	// network, login

	static int connectionMode;
	static int serverIndex;
	static String[] serverAddresses = new String[3];
	/** The game server connection. */
	static TCP session;
	/** Commands of the game server (stubs/server/java/gameserver/GameServer.java). */
	static final int CMD_LOGIN = 10000;
	/** Chat line (client: the text; server: speaker and text) and name group (u8 group, then CGame.readGroup's list). */
	static final int CMD_CHAT = 11001;
	static final int CMD_GROUP = 11002;
	/** A player's gear to view (client: the name; server: u8 0 found, Animator.readBasic, readWornPieceDetails, readEquipmentDetails). */
	static final int CMD_VIEW = 11003;
	/** The target packet of a skill (Actor.buildTargetPacket); its answer, and what the server pushes of the fights, is readFight's. */
	static final int CMD_TARGET = 12023;
	/** A command (executeCommand); its answer carries the updates it made (readCommandAnswer). */
	static final int CMD_COMMAND = 12000;
	/** Another actor's walked path (Actor.queueMoveSteps: u8 type code, i32 id, i16 x, i16 y, u8 n, n x {i8 dx, i8 dy}). */
	static final int CMD_PATH = 12010;
	/** Actors appear (readActors) and leave. */
	static final int CMD_ACTORS = 12011;
	/** An actor is moved (Actor.parseSkill: u8 type code, i32 id, 0 the own character; i32 source, i16 x, i16 y, then the own character's i16 variant, i16 scene). */
	static final int CMD_WARP = 12012;
	/** A scene to enter (readScene), after the own character's warp to it. */
	static final int CMD_SCENE = 12013;
	/** The game connection has been up since connect (its end then starts the auto-login). */
	private static boolean linkUp;
	/** The map tiles' sprite (sprites.pack id). */
	private static final int MAP_TILES = 6;
	/** ms to wait for the login answer. */
	private static final int CONNECT_TIMEOUT = 10000;
	static long timeOffsetSec;
	static long timeOffsetMs;
	static boolean autoLoginMode;
	/** Login picture from the sign-in SDK (state 1984). */
	private static Image pictureImage;
	/** Account being signed in (the picture check answers for it). */
	private static String pictureAccount;
	/** Account signed in, and its signature. */
	private static String loginAccount;
	private static WUserSigInfo loginSig;
	/** Requests sent and not yet answered. */
	private static int pendingRequests;
	private static long frameStart;
	/** When the current state was entered. */
	private static long stateStartTime;

	// ------------------------------------------------------------------------------------------------------------
	// life cycle

	/** The two nulls stand for the midlet and display of the port; context and handler are the view's. */
	public CGame(Object midlet, Object display, Context context, Handler handler) {
		super();
		GLLib.context = context;
		GLLib.handler = handler;
		init();
		loadOptions();
		loadResources();
		// a new game shows none of the messages an earlier one left
		messages.removeAllElements();
		messageLog.removeAllElements();
		hitTexts.removeAllElements();
		frameStart = getTime();
		changeState(STATE_LOADING);
	}

	/** Loads the text table, the sine table, fonts, UI sprites, the soft keyboard and the data tables. */
	private static void loadResources() {
		loadText(TEXT_PACK, 0);
		initMath("math.pack", 0, -1);
		if (graphics == null) {
			graphics = new Graphics();
		}
		// [0] the text font; then the number styles: bold, large bold, small
		systemFonts = new Font[] {Font.create(0, 0, 16), Font.create(0, 1, 16), Font.create(0, 1, 20), Font.create(0, 0, 12)};
		fontSprites = new CFont[systemFonts.length];
		for (int i = 0; i < fontSprites.length; i++) {
			fontSprites[i] = new CFont(FONT_PAGES, systemFonts[i]);
		}
		fonts = new CFont[] {fontSprites[0]};
		sprites = new ASprite[9];
		packOpen("sprites.pack");
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = loadSprite(i);
		}
		packClose();
		CFont.setSprites(sprites, fonts[0]);
		actorSprite = sprites[1];
		overlaySprite = sprites[2];
		bufferImage = Image.createBlank(screenWidth, screenHeight);
		bufferGraphics = bufferImage.getGraphics();
		// The tile maps' wrap-around buffer: the view plus one tile per axis, for tiles up to 48 px.
		mapBufferImage = Image.createBlank(544, 384);
		mapBufferGraphics = mapBufferImage.getGraphics();
		hotKeyTexts = new String[] {getString(HOT_KEY_TEXTS), getString(HOT_KEY_TEXTS + 1), getString(HOT_KEY_TEXTS + 2)};
		hotKeyTextWidths = new int[hotKeyTexts.length];
		for (int i = 0; i < hotKeyTexts.length; i++) {
			fonts[0].measure(hotKeyTexts[i]);
			hotKeyTextWidths[i] = CFont.textWidth;
		}
		softKeyboard = new SoftKeyBoard();
		softKeyboard.init();
		actionTextIds = new int[7];
		for (int i = 0; i < actionTextIds.length; i++) {
			actionTextIds[i] = ACTION_TEXTS + i;
		}
		pointsType = getString(POINTS_LABEL);
		// the info panel's text (Animator.buildInfoText measures it with fonts[0]) and its request lines
		infoTexts = new CString[] {new CString()};
		promptTexts = new String[] {getString(REQUEST_TEXTS), getString(REQUEST_TEXTS + 2)};
		confirmTexts = new String[] {getString(REQUEST_TEXTS + 1), getString(REQUEST_TEXTS + 3)};
		// the two building slots' tables (Actor.refreshLabels), filled from the server's data
		levelTable = new int[2];
		stageTable = new int[2];
		statusTable = new int[2];
		readyTable = new int[2];
		timerTable = new int[2];
		costTable = new int[2];
		levelTableAlt = new int[2];
		stageTableAlt = new int[2];
		statusTableAlt = new int[2];
		readyTableAlt = new int[2];
		timerTableAlt = new int[2];
		costTableAlt = new int[2];
		// no state panel shown yet: an unnamed one
		currentState = new Animator();
		records = readTable(0);
		dataRows = readTable(1);
		objects = readTable(2);
		loadItemTables();
	}

	/** The item record tables of data.pack: 5 stacks, 6 equipment, 7 special slot items, 8 buffs, 9 names. */
	private static void loadItemTables() {
		packOpen("data.pack");
		Skill2.load(packReadData(5));
		Role.loadRecords(packReadData(6));
		Skill.loadRecords(packReadData(7));
		MessageEntry.load(packReadData(8));
		NameTable.loadRecords(packReadData(9));
		packClose();
	}

	/** Reads sprite id from the open pack, or null if the pack has none under that id. */
	private static ASprite loadSprite(int id) {
		byte[] data = packReadData(id);
		if (data == null || data.length == 0) {
			return null;
		}
		ASprite sprite = new ASprite();
		sprite.load(data, 0);
		return sprite;
	}

	/** Applies the keys queued by keyPressed/keyReleased and the touches queued since the last frame. */
	static void beginFrame() {
		// frameTime: ms from the start of the last frame to this one's (update, paint and the render thread's sleep)
		long now = getTime();
		frameTime = now > frameStart ? now - frameStart : 0;
		frameStart = now;
		synchronized (keyLock) {
			for (int k = 0; k < keyStates.length; k++) {
				previousKeyStates[k] = keyStates[k];
				if (keyStates[k] == 1) {
					keyStates[k] = 2;
				}
			}
			// A release queued after a press in the same frame waits one frame, so every press is
			// seen once as fresh (state 1).
			int kept = 0;
			for (int i = 0; i < keyQueueSize; i++) {
				int key = keyQueueCodes[i];
				if (keyQueueStates[i] == 1) {
					keyStates[key] = 1;
					pressedNow[key] = true;
				} else if (pressedNow[key]) {
					keyQueueCodes[kept] = keyQueueCodes[i];
					keyQueueStates[kept++] = 0;
				} else {
					keyStates[key] = 0;
				}
			}
			for (int k = 0; k < pressedNow.length; k++) {
				pressedNow[k] = false;
			}
			keyQueueSize = (short) kept;
		}
		applyTouches();
		cameraFixedX = cameraX;
		cameraFixedY = cameraY;
	}

	/** Counts the frame and clears the pointer's one-shot events. */
	static void endFrame() {
		frameCounter++;
		resetPointerEvents();
	}

	void update() {
		switch (gameState) {
		case STATE_LOADING:
			if (formStack.isEmpty()) {
				openScreen(FORM_LOADING);
			}
			// The loading form shows for a moment, then the login screen takes over.
			if (getTime() - stateStartTime > 1500) {
				changeState(STATE_LOGIN);
			}
			break;
		case STATE_CONNECTING:
		case STATE_STAGE_CHANGE:
		case STATE_BATTLE:
		case STATE_WORLD:
		case STATE_TALK:
			receivePackets();
			break;
		}
		// a touch that began on a form or the keyboard is not the world's, though its press closed them
		if (isPointerPressed()) {
			touchOnForm = getTopForm() != null || (softKeyboard != null && softKeyboard.isVisible());
		}
		if (softKeyboard != null && softKeyboard.isVisible()) {
			softKeyboard.handleInput();
		} else {
			updateTopForm();
		}
		// the talk's menus are closed: back to the world
		if (gameState == STATE_TALK && getTopForm() == null) {
			talkingAnimator = null;
			changeState(STATE_WORLD);
		}
		if (stage != null && !paused && (gameState == STATE_WORLD || gameState == STATE_BATTLE)) {
			if (getTopForm() == null && isPointerReleased() && !touchOnForm) {
				pendingCommand = shortcutAt(getPointerReleasedX(), getPointerReleasedY(), pendingCommand);
				// a tap beside the bar on a monster makes it the target, chosen by hand as cycling does (Actor.nextTarget);
				// elsewhere it walks the leader to that map point (state 3, Actor.interactTile)
				Actor monster = monsterAt(cameraX + getPointerReleasedX(), cameraY + getPointerReleasedY());
				Actor person;
				if (shortcutAt(getPointerReleasedX(), getPointerReleasedY(), -1) != -1) {
					// the bar's command is set above
				} else if (monster != null) {
					Actor.currentTarget = monster;
					Actor.manualTarget = true;
					Actor.showTargetCursor(monster);
				} else if (Actor.leader != null && (person = personAt(cameraX + getPointerReleasedX(), cameraY + getPointerReleasedY())) != null) {
					// the leader goes to the player or NPC; there it talks to the player, or makes the NPC its target (Actor.interactTile)
					Actor.leader.walkTo(person.posX >> 8, person.posY >> 8, person.actorType, person.actorId);
				} else if (Actor.leader != null) {
					Actor.leader.walkTo(cameraX + getPointerReleasedX(), cameraY + getPointerReleasedY(), -1, -1);
				}
			}
			Mission.firePending();
			stage.update();
		}
	}

	/** The monster (type 20000) the leader can target (Actor.isAttackable) whose body covers map point x, y; null when none. */
	static Actor monsterAt(int x, int y) {
		for (int i = 0; Actor.leader != null && i < stage.updateCount; i++) {
			Actor actor = stage.actorAt(stage.updateList[i]);
			if (actor != null && actor.actorType == 20000 && Actor.isAttackable(actor)
					&& isPointInRect(x, y, (actor.posX >> 8) - 16, (actor.posY >> 8) - 32, 32, 36)) {
				return actor;
			}
		}
		return null;
	}

	/** The other player (type 10001) or NPC (20001) whose body covers map point x, y; null when none. */
	static Actor personAt(int x, int y) {
		for (int i = 0; i < stage.updateCount; i++) {
			Actor actor = stage.actorAt(stage.updateList[i]);
			if (actor != null && (actor.actorType == 10001 || actor.actorType == 20001)
					&& isPointInRect(x, y, (actor.posX >> 8) - 16, (actor.posY >> 8) - 40, 32, 44)) {
				return actor;
			}
		}
		return null;
	}

	/** The shortcut bar: the 5 slots of the page shown (Animator.page) at the bottom right, the page button left of them. */
	private static final int BAR_X = 300;
	private static final int BAR_Y = 284;
	private static final int BAR_SLOT = 34;

	/** The command of a tap on the bar: 8 to 12 a slot, 16 the page button (Actor.decideAction); else command. */
	static int shortcutAt(int x, int y, int command) {
		if (y < BAR_Y || y >= BAR_Y + BAR_SLOT || x < BAR_X - BAR_SLOT || x >= BAR_X + 5 * BAR_SLOT) {
			return command;
		}
		return x < BAR_X ? 16 : 8 + (x - BAR_X) / BAR_SLOT;
	}

	/** Draws the bar: each slot's icon with its cooldown, the page number, and the own buff shown. */
	private static void paintShortcutBar(Graphics g) {
		fillRect(g, BAR_X - BAR_SLOT, BAR_Y, BAR_SLOT - 2, BAR_SLOT - 2, 0xC0604020);
		drawText(g, fonts[0], 0, Integer.toString(Animator.page + 1), BAR_X - BAR_SLOT / 2 - 1, BAR_Y + BAR_SLOT / 2 - 1, 3, true);
		for (int i = 0; i < 5; i++) {
			int x = BAR_X + i * BAR_SLOT;
			fillRect(g, x, BAR_Y, BAR_SLOT - 2, BAR_SLOT - 2, 0xC0302010);
			CWidgetBase item = Animator.getCurrentShortcut(i);
			if (item != null) {
				item.draw(g, x + 1, BAR_Y + 1);
				item.drawCooldownOverlay(g, x + 1, BAR_Y + 1);
			}
		}
		// the own buffs over the page button, one a second in turn (Animator.getDisplayedBuff), with the seconds left
		MessageEntry buff = player != null ? player.getDisplayedBuff() : null;
		if (buff != null) {
			buff.drawLabel(g, BAR_X - BAR_SLOT, BAR_Y - 18);
			if (buff.getExpiry() > 0) {
				drawText(g, fonts[0], 0, (buff.getExpiry() + 999) / 1000 + "s", BAR_X - BAR_SLOT + 18, BAR_Y - 10, 2, true);
			}
		}
	}

	/** Draws the current frame into RenderThread's buffer canvas. */
	static void paint(Canvas canvas) {
		if (screenGraphics == null || screenGraphics.getCanvas() != canvas) {
			screenGraphics = new Graphics(canvas);
		}
		Graphics g = screenGraphics;
		resetClip(g);
		g.setFont(systemFonts[0]);
		g.setColor(0xFF000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (stage != null && !mapHidden && gameState != STATE_LOADING && gameState != STATE_LOGIN) {
			stage.paint(g);
			if (gameState == STATE_WORLD || gameState == STATE_BATTLE) {
				paintShortcutBar(g);
			}
		}
		if (gameState == STATE_CAPTCHA && pictureImage != null) {
			g.drawImage(pictureImage, (screenWidth - pictureImage.getWidth()) >> 1, 40, 20);
		}
		for (int i = 0; i < formStack.size(); i++) {
			CForm form = (CForm) formStack.elementAt(i);
			if (!hiddenForms.contains(form)) {
				resetClip(g);
				form.paint(g);
			}
		}
		resetClip(g);
		if (softKeyboard != null) {
			softKeyboard.paint(g);
		}
		paintHitTexts(g);
		if (hurtFlash > 0) {
			hurtFlash--;
			fillRect(g, 0, 0, screenWidth, screenHeight, 0x60FF0000);
		}
		paintMessages(g);
		redrawRequested = false;
	}

	/** Ages the messages drawn over the screen. */
	void afterPaint() {
		updateMessages();
	}

	static void requestRedraw() {
		redrawRequested = true;
	}

	static void keyPressed(int keyCode, KeyEvent event) {
		queueKey(keyCode, 1);
	}

	static void keyReleased(int keyCode, KeyEvent event) {
		queueKey(keyCode, 0);
	}

	/** Queues a mapped key for beginFrame; keys the key map does not know are dropped. */
	private static void queueKey(int keyCode, int state) {
		int key = getKeyIndex(keyCode);
		if (key <= 0 || !keysEnabled) {
			return;
		}
		synchronized (keyLock) {
			if (keyQueueSize < keyQueueCodes.length) {
				keyQueueCodes[keyQueueSize] = (byte) key;
				keyQueueStates[keyQueueSize++] = (byte) state;
			}
			if (state == 1) {
				lastKeyPressed = keyCode;
			} else {
				lastKeyReleased = keyCode;
			}
		}
	}

	/** True while back belongs to the game: the soft keyboard is up, or the top form answers the right soft key. */
	static boolean handlesBack() {
		return rightSoftKeyWidget() != null || (softKeyboard != null && softKeyboard.isVisible());
	}

	/**
	 * What answers the top form's right soft key: its right soft key button (Back, Cancel), else its
	 * menu; null with none (the screens, the death notice: there back, as in the world, asks to leave).
	 */
	private static CWidget rightSoftKeyWidget() {
		CForm top = getTopForm();
		for (int i = 0; top != null && i < top.getWidgetCount(); i++) {
			if (top.isCommandBarOf(top.getWidgetAt(i), 1)) {
				return top.getWidgetAt(i);
			}
		}
		return top != null ? top.getMenuWidget() : null;
	}

	/** Back/exit routed into the game: closes the soft keyboard, else does what the top form's right soft key does. */
	void onBack() {
		if (softKeyboard != null && softKeyboard.isVisible()) {
			softKeyboard.requestClose();
			return;
		}
		// the key itself would not do: the login form (5) holds the keys off (CForm.loadForm)
		CWidget widget = rightSoftKeyWidget();
		if (widget instanceof CCommandBar) {
			((CCommandBar) widget).fire();
		} else if (widget != null) {
			closeForm(widget.getForm().getFormId());
		}
	}

	/** Exit is refused while a request to the server is pending. */
	static boolean isExitBlocked() {
		return isBusy();
	}

	// ------------------------------------------------------------------------------------------------------------
	// state machine

	static void changeState(int state) {
		changeState(state, -1, -1);
	}

	/**
	 * Leaves the current state and enters the new one. x and y place the state's panel (talk: the
	 * dialogue opens at the bottom-left corner, 0, 320).
	 */
	static void changeState(int state, int x, int y) {
		previousState = gameState;
		gameState = state;
		nextState = state;
		stateStartTime = getTime();
		switch (state) {
		case STATE_LOADING:
			closeAllForms();
			openScreen(FORM_LOADING);
			break;
		case STATE_LOGIN:
			closeAllForms();
			openScreen(FORM_LOGIN);
			// the account box holds the last account signed in
			byte[] lastAccount = loadRecord("account");
			if (lastAccount != null && getWidget(FORM_LOGIN, 1) != null) {
				((CTextBox) getWidget(FORM_LOGIN, 1)).trySetText(new String(lastAccount));
			}
			resetConnection();
			break;
		case STATE_CAPTCHA:
			closeAllForms();
			openScreen(FORM_PICTURE);
			break;
		case STATE_STAGE_CHANGE:
			closeAllForms();
			refreshView();
			break;
		case STATE_WORLD:
		case STATE_BATTLE:
			inBattle = state == STATE_BATTLE;
			break;
		case STATE_TALK:
			if (x >= 0) {
				openMenu(0, x, y);
			}
			break;
		}
		requestRedraw();
	}

	/** Sub-state of the world: a scene switch on the same map (a) and its phase (b). */
	static void setSubState(int a, int b) {
		previousState = b;
		nextState = a;
		refreshView();
	}

	// ------------------------------------------------------------------------------------------------------------
	// form stack

	private static CForm getTopForm() {
		return formStack.isEmpty() ? null : (CForm) formStack.lastElement();
	}

	/** Reads form id from form.pack: main forms 0..108 first, then sub-forms. Null if the pack has none. */
	private static byte[] readForm(int index) {
		packOpen(FORM_PACK);
		byte[] data = packReadData(index);
		packClose();
		return data == null || data.length == 0 ? null : data;
	}

	static byte[] getFormData(int id) {
		return readForm(id);
	}

	static byte[] getSubFormData(int id) {
		return readForm(MAIN_FORM_COUNT + id);
	}

	/** Pushes a form and tells the view (message 3). */
	private static void pushForm(CForm form, int state) {
		// the form it covers is drawn on but no longer updated: its widgets are bound now (the
		// login form and a failure dialog open in one frame)
		if (getTopForm() != null) {
			getTopForm().updateWidgets();
		}
		form.setState(state);
		formStack.addElement(form);
		form.sendFormOpen();
		requestRedraw();
	}

	/** Opens main form id over the others, unless it is already open. */
	static void openScreen(int id) {
		openScreen(id, player);
	}

	/** Opens main form id showing character (its primary character; a viewed player has no secondary one). */
	private static void openScreen(int id, Animator character) {
		if (findForm(id) != null) {
			return;
		}
		CForm form = new CForm(id, character, character == player ? talkingAnimator : null);
		if (form.getWidgetCount() > 0) {
			pushForm(form, id);
			fillForm(form);
		}
	}

	/**
	 * Opens sub-form id as a menu over the top form. The menu is placed with its corner at x, y:
	 * on the right half it extends to the left, on the lower half upwards.
	 */
	static void openMenu(int id, int x, int y) {
		openSubForm(id, x, y, null, 0);
	}

	/** parentWidget: the top form's widget the sub-form serves (a menu's item conditions look at it). */
	private static CForm openSubForm(int id, int x, int y, Vector params, int parentWidget) {
		CForm top = getTopForm();
		CForm form = new CForm(id, top != null ? top.getState() : -1, parentWidget, params);
		if (form.getWidgetCount() <= 0) {
			return null;
		}
		CWidget menu = form.getMenuWidget();
		if (menu != null && x >= 0) {
			menu.setX(x >= screenWidth >> 1 ? x - form.getMenuWidth() : x);
			menu.setY(y >= screenHeight >> 1 ? y - form.getMenuHeight() : y);
		}
		pushForm(form, SUBFORM_STATE + id);
		return form;
	}

	/** Opens sub-form id as a centred dialog; params are handed to the form. An id past the sub-forms is a text id, shown in the dialog. */
	static void openDialog(int id, Vector params) {
		if (id >= SUBFORM_COUNT) {
			showDialog(null, getString(id), null, null);
		} else {
			openSubForm(id, -1, -1, params, 0);
		}
	}

	/** The open popup with sub-form id (type 0: any). */
	static CForm findPopup(int type, int id) {
		return findForm(SUBFORM_STATE + id);
	}

	/** Closes the topmost form loaded from form id. */
	static void closeForm(int id) {
		for (int i = formStack.size() - 1; i >= 0; i--) {
			CForm form = (CForm) formStack.elementAt(i);
			if (form.getFormId() == id && !closingForms.contains(form)) {
				removeForm(i);
				return;
			}
		}
	}

	/**
	 * Takes the form off the stack. A form usually closes itself from inside its own update (a
	 * button or menu item fired), so its widgets are released once that update has returned.
	 */
	private static void removeForm(int index) {
		CForm form = (CForm) formStack.elementAt(index);
		if (closingForms.contains(form)) {
			return;
		}
		// the form being updated leaves the stack after its update (CForm's update reads the stack's top)
		if (form != updatingForm) {
			formStack.removeElementAt(index);
		}
		hiddenForms.removeElement(form);
		form.sendFormClose();
		if (updatingForm != null) {
			closingForms.addElement(form);
		} else {
			form.close();
		}
		requestRedraw();
	}

	/** Updates the top form with this frame's key, then closes the forms it closed meanwhile. */
	private static void updateTopForm() {
		CForm top = getTopForm();
		formHadKeys = top != null;
		if (top != null) {
			int key = getPressedKey();
			updatingForm = top;
			try {
				top.update(key < 0 ? 0 : key);
			} finally {
				updatingForm = null;
			}
			while (!closingForms.isEmpty()) {
				CForm form = (CForm) closingForms.firstElement();
				closingForms.removeElementAt(0);
				formStack.removeElement(form);
				form.close();
			}
		}
	}

	private static void closeAllForms() {
		// top down once: the form being updated stays on the stack until its update ends (removeForm)
		for (int i = formStack.size() - 1; i >= 0; i--) {
			removeForm(i);
		}
	}

	/** Closes every menu (sub-form) over the main forms. */
	static void closeMenus() {
		for (int i = formStack.size() - 1; i >= 0; i--) {
			if (((CForm) formStack.elementAt(i)).getState() >= SUBFORM_STATE) {
				removeForm(i);
			}
		}
	}

	/** The open form with this state (main forms: their id; sub-forms: 1000 + id). */
	static CForm findForm(int state) {
		for (int i = formStack.size() - 1; i >= 0; i--) {
			CForm form = (CForm) formStack.elementAt(i);
			if (form.getState() == state) {
				return form;
			}
		}
		return null;
	}

	/** Widget id of the topmost open form loaded from form id (MessageHandler, menu conditions). */
	static CWidget getWidget(int formId, int id) {
		for (int i = formStack.size() - 1; i >= 0; i--) {
			CForm form = (CForm) formStack.elementAt(i);
			if (form.getFormId() == formId) {
				return form.findWidgetById(id);
			}
		}
		return null;
	}

	static void hideForm(int state) {
		CForm form = findForm(state);
		if (form != null && !hiddenForms.contains(form)) {
			hiddenForms.addElement(form);
			requestRedraw();
		}
	}

	static void showForm(int state) {
		CForm form = findForm(state);
		if (form != null) {
			hiddenForms.removeElement(form);
			requestRedraw();
		}
	}

	/** Called by CForm.close: a closed dialog drops its commands, the equipment panel (12) its role marks. */
	static void onFormClosed(int state, int id) {
		if (state == SUBFORM_STATE + SUBFORM_DIALOG) {
			dialogOk = null;
			dialogCancel = null;
		}
		if (id == 12) {
			rolesMarked = false;
		}
	}

	/** Focus changes matter to forms with an object box, which fires its pressed event on a new focus. */
	static boolean hasFocusListener() {
		CForm top = getTopForm();
		return top != null && top.getWidgetByType(11) != null;
	}

	/** A widget gained focus: the object boxes take it as a focus change (focusDirty). */
	static void onFocusChanged(boolean gained, CForm form, CWidget widget) {
		if (gained) {
			focusDirty = true;
		}
	}

	/** Redraws panel form id after its data changed. */
	static void refreshPanel(int id) {
		CForm form = findForm(id);
		if (form != null) {
			form.clearFlags();
			requestRedraw();
		}
	}

	/**
	 * True when a tap at (x, y) belongs to something over an object box: the soft keyboard, or a
	 * control of the top form there (backdrops and object boxes themselves do not count).
	 */
	static boolean isPointerConsumed(int x, int y) {
		if (softKeyboard != null && softKeyboard.isVisible()) {
			return true;
		}
		CForm top = getTopForm();
		for (int w = 0; top != null && w < top.getWidgetCount(); w++) {
			CWidget widget = top.getWidgetAt(w);
			if (widget != null && widget.getType() != 9 && widget.getType() != 11 && widget.getType() < 100
					&& !widget.hasFlags(8) && widget.containsPoint(x, y)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------------------------------------------------
	// events, dialogs, messages

	/** A dialog button: the action code and its parameters, as CEvent posts them. */
	static Vector makeCommand(int action, int[] params) {
		Vector command = new Vector();
		command.addElement(new Integer(action));
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				command.addElement(new Integer(params[i]));
			}
		}
		return command;
	}

	/** The predefined commands: 6 retry the sign-in, 8 back to the login screen, others close. */
	static Vector dialogCommand(int action) {
		return makeCommand(action, null);
	}

	/** Opens the dialog sub-form with title, text and the commands of its two buttons. */
	static void showDialog(String title, String text, Vector ok, Vector cancel) {
		closeForm(SUBFORM_DIALOG);
		dialogTitle = title != null ? title : "";
		dialogText = text != null ? text : "";
		dialogOk = ok;
		dialogCancel = cancel;
		CForm form = openSubForm(SUBFORM_DIALOG, -1, -1, null, 0);
		if (form != null) {
			setWidgetText(form, 1, dialogTitle);
			setWidgetText(form, 2, dialogText);
		}
	}

	private static void setWidgetText(CForm form, int id, String text) {
		CWidget widget = form.findWidgetById(id);
		if (widget != null) {
			widget.setTitle(text);
		}
	}

	/**
	 * Runs the event a form widget fired: params[0] is the action code, then its parameters (and
	 * CEvent's items last). Form id is the posting form's id, widget the event's widget id.
	 */
	static void postEvent(int formId, int widget, Vector params) {
		int action = ((Integer) params.elementAt(0)).intValue();
		switch (action) {
		case 1: // close the posting form
			closeForm(formId);
			break;
		case 2: // open main form p1
			openScreen(intParam(params, 1));
			break;
		case 3: // open sub-form p1 as a menu at (p2, p3) for the posting widget (a grid's cursor is the menu's slot)
			if (getWidget(formId, widget) instanceof CGrid) {
				currentSlot = ((CGrid) getWidget(formId, widget)).getCursor();
			}
			openSubForm(intParam(params, 1), intParam(params, 2), intParam(params, 3), null, widget);
			break;
		case 4: // close form p1 (-1: the posting form)
			closeForm(intParam(params, 1) < 0 ? formId : intParam(params, 1));
			break;
		case 10: // the downed leader rises again (command 15; the answer gives the health back, Actor.tickLying)
			closeForm(formId);
			executeCommand(new int[] {15}, true);
			break;
		case 6: // sign in again
		case 8: // back to the login screen
			closeForm(SUBFORM_DIALOG);
			changeState(STATE_LOGIN);
			break;
		case 13: // log in with the login form's account and password
			submitLogin(formId);
			break;
		case 14: // answer the picture check with the picture form's code
			submitPictureCode(formId);
			break;
		case 20: // send the chat line of the chat form's box 1
			sendChat();
			break;
		case 42: // take the storage item of the menu's slot out into the bag
			executeCommand(new int[] {10, currentSlot}, true);
			break;
		case 43: // put the item at the cursor of the storage form's bag grid into the menu's (empty) slot
			CWidget bag = findForm(3) != null ? findForm(3).findWidgetById(2) : null;
			CWidgetBase stored = bag instanceof CGrid ? ((CGrid) bag).getCursorItem() : null;
			if (stored != null) {
				executeCommand(new int[] {11, stored.ownerId, currentSlot}, true);
			}
			break;
		case 44: // view the gear of the member list's chosen player (the answer opens 79, or 81 for the own)
			CWidget members = findForm(22) != null ? findForm(22).findWidgetById(1) : null;
			int row = members instanceof CList ? ((CList) members).getSelectedIndex() : -1;
			if (memberNames != null && row >= 0 && row < memberNames.length) {
				sendText(CMD_VIEW, (String) memberNames[row]);
			}
			break;
		case 112: // open dialog p1 (a sub-form, or a text id)
			openDialog(intParam(params, 1), null);
			break;
		case 40: // use the bag item at the cursor of the posting grid: a stack is used, gear or a mount worn
			useItem(getWidget(formId, widget));
			break;
		case 41: // take off the worn item at the cursor of the posting grid
			CWidget worn = getWidget(formId, widget);
			CWidgetBase item = worn instanceof CGrid ? ((CGrid) worn).getCursorItem() : null;
			if (item != null) {
				executeCommand(new int[] {9, item.id}, true);
			}
			break;
		case 50: // buy (or, in a points shop, exchange) one of the goods of the shop list's row
			CWidget goods = getWidget(formId, 1);
			Vector goodsRow = goods instanceof CList ? ((CList) goods).getSelectedItems() : null;
			if (goodsRow != null) {
				executeCommand(new int[] {8, ((Integer) goodsRow.elementAt(0)).intValue(), 1}, true);
			}
			break;
		case 51: // go to the target of the quest chosen in list 1 of 27: it becomes the running quest, the server tells the place
			CWidget questList = findForm(27) != null ? findForm(27).findWidgetById(1) : null;
			Vector questRow = questList instanceof CList ? ((CList) questList).getSelectedItems() : null;
			if (questRow != null && questRow.size() > 0) {
				runningQuest = Animator.quests[((Integer) questRow.elementAt(0)).intValue()];
				executeCommand(new int[] {14, runningQuest.missionId}, true);
			}
			break;
		case 300: // a dialog button: p1 1 = OK, 0 = cancel; runs the command showDialog was given
			if (formId == SUBFORM_DIALOG) {
				Vector command = intParam(params, 1) == 1 ? dialogOk : dialogCancel;
				closeForm(SUBFORM_DIALOG);
				if (command != null) {
					postEvent(-1, widget, command);
				}
			}
			break;
		default:
			break;
		}
	}

	/** Puts the game's data into a panel just opened (lists, grids, texts); member lists are asked of the server. */
	private static void fillForm(CForm form) {
		switch (form.getFormId()) {
		case 3: // storage: its slots (grid 1, asked of the server) and the bag (grid 2)
			storageSlots = Animator.storageSlots;
			CWidget slots = form.findWidgetById(1);
			if (slots instanceof CGrid) {
				((CGrid) slots).setItemsRange(Animator.storageSlots, 0, STORAGE_SLOTS, 1, STORAGE_SLOTS);
			}
			setGridItems(form, 2, Animator.bagSlots);
			executeCommand(new int[] {12}, true);
			break;
		case 7: // skills
			setGridItems(form, 1, Animator.learnedSkills);
			break;
		case 9: // status
		case 12: // character: its label 42
		case 79: // a player viewed: the same (the form's character)
		case 81:
			Animator shown = form.getAnimatorIn();
			setWidgetText(form, form.getFormId() == 9 ? 1 : 42, shown == null ? "" : shown.name + "\n" + getString(2718) + " " + shown.level);
			break;
		case 22: // team
			requestGroup(2);
			break;
		case 27: // quests: title and state per row; the row's item is its quest index
			CWidget quests = form.findWidgetById(1);
			if (quests instanceof CList && Animator.quests != null) {
				Vector rows = new Vector();
				for (int i = 0; i < Animator.quests.length; i++) {
					if (Animator.quests[i] != null) {
						rows.addElement(new Integer(i));
					}
				}
				String[][] texts = new String[rows.size()][];
				Vector[] items = new Vector[rows.size()];
				for (int i = 0; i < texts.length; i++) {
					Mission quest = Animator.quests[((Integer) rows.elementAt(i)).intValue()];
					String state = quest.getStateText();
					texts[i] = new String[] {quest.title, state != null ? state : ""};
					items[i] = new Vector();
					items[i].addElement(rows.elementAt(i));
				}
				((CList) quests).setData(texts, null, items, 0);
			}
			break;
		case 28: // the quest chosen in 27: title, state and each task's progress
			CForm questList = findForm(27);
			CWidget list = questList != null ? questList.findWidgetById(1) : null;
			Vector row = list instanceof CList ? ((CList) list).getSelectedItems() : null;
			Mission quest = row != null && row.size() > 0 ? Animator.quests[((Integer) row.elementAt(0)).intValue()] : null;
			if (quest != null) {
				StringBuffer text = new StringBuffer(quest.title);
				for (int i = 0; quest.tasks != null && i < quest.tasks.length; i++) {
					String task = quest.getTaskLabel(i);
					text.append('\n').append(task != null ? task : "");
				}
				setWidgetText(form, 1, text.toString());
			}
			break;
		case 30: // messages
			synchronized (messageLog) {
				StringBuffer text = new StringBuffer();
				for (int i = 0; i < messageLog.size(); i++) {
					text.append(messageLog.elementAt(i)).append('\n');
				}
				setWidgetText(form, 1, text.toString());
			}
			break;
		case 50: // friends
			requestGroup(1);
			break;
		case FORM_SHOP: // the shop: its goods are asked of the server (command 13), the answer fills list 1
			executeCommand(new int[] {13}, true);
			break;
		case 55: // items: the bag, and what the player wears (the gear, then the special slots with the mount)
			setGridItems(form, 1, Animator.bagSlots);
			CWidgetBase[] worn = new CWidgetBase[18];
			if (player.wornPieces != null) {
				System.arraycopy(player.wornPieces, 0, worn, 0, 13);
			}
			if (player.equipment != null) {
				System.arraycopy(player.equipment, 0, worn, 13, 5);
			}
			setGridItems(form, 2, worn);
			break;
		}
	}

	static final int FORM_SHOP = 35;

	/**
	 * Shows the goods (Animator.readGoods) in list 1 of the open shop: name and price per row; a row's items are its
	 * goods index and its currency's label, the list's data its goods mode (1 bought with money, 3 exchanged for
	 * points), which CEvent's action 12 matches to name the buy button (1546, 1547) or disable it.
	 */
	private static void showGoods(Animator shop) {
		CForm form = findForm(FORM_SHOP);
		CWidget list = form != null ? form.findWidgetById(1) : null;
		if (!(list instanceof CList)) {
			return;
		}
		String currency = shop.getGoodsMode() == 3 ? pointsType : getString(646);
		String[][] rows = new String[shop.getGoodsCount()][];
		Vector[] items = new Vector[rows.length];
		for (int i = 0; i < rows.length; i++) {
			CWidgetBase item = shop.goods[i] != null ? shop.goods[i] : CWidgetBase.createSprite(shop.goodsIds[i]);
			rows[i] = new String[] {item != null ? item.getName() : "", shop.getGoodsPrice(i) + " " + currency};
			items[i] = new Vector();
			items[i].addElement(new Integer(i));
			items[i].addElement(currency);
		}
		Vector params = new Vector();
		params.addElement(new Integer(shop.getGoodsCapacity()));
		params.addElement(new Integer(shop.getGoodsMode()));
		((CList) list).setDataParams(params);
		((CList) list).setData(rows, null, items, 0);
		requestRedraw();
	}

	private static void setGridItems(CForm form, int id, CWidgetBase[] items) {
		CWidget grid = form.findWidgetById(id);
		if (grid instanceof CGrid) {
			((CGrid) grid).setItems(items, 1);
		}
	}

	/** Shows names in list 1 of the open form formId; each row's item is its member id (the player's own refId). */
	private static void showNames(int formId, Object[] names) {
		CForm form = findForm(formId);
		CWidget list = form != null ? form.findWidgetById(1) : null;
		if (!(list instanceof CList) || names == null) {
			return;
		}
		String[][] rows = new String[names.length][];
		Vector[] items = new Vector[names.length];
		for (int i = 0; i < names.length; i++) {
			rows[i] = new String[] {(String) names[i]};
			items[i] = new Vector();
			boolean own = player != null && sameText((String) names[i], player.name);
			items[i].addElement(new Integer(own ? player.refId : player.refId + 1 + i));
		}
		((CList) list).setData(rows, null, items, 0);
		requestRedraw();
	}

	/** Asks the server for name group n (1 friends, 2 team members); the answer fills the open list. */
	private static void requestGroup(int group) {
		byte[] packet = createPacket(session, 7, CMD_GROUP);
		writeByte(packet, 6, (byte) group);
		send(packet);
	}

	/** Sends the chat form's line ([u8 L][L - 1 bytes UTF-8][0]); the server's echo shows it. */
	private static void sendChat() {
		CForm chat = findForm(56);
		CWidget box = chat != null ? chat.findWidgetById(1) : null;
		String text = box instanceof CTextBox ? ((CTextBox) box).getText() : null;
		if (isEmpty(text)) {
			return;
		}
		sendText(CMD_CHAT, text);
		((CTextBox) box).trySetText("");
	}

	/** Sends command's request of one packet string ([u8 L][L - 1 bytes UTF-8][0]). */
	private static void sendText(int command, String text) {
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return;
		}
		byte[] packet = createPacket(session, 8 + bytes.length, command);
		writeByte(packet, 6, (byte) (bytes.length + 1));
		System.arraycopy(bytes, 0, packet, 7, bytes.length);
		send(packet);
	}

	/** A viewed player's gear: form 79 (read-only) shows another player, 81 the own character. */
	private static void readView(byte[] data) {
		if (data.length > 7 && readUByte(data, 6) == 0) {
			Animator viewed = new Animator();
			viewed.readEquipmentDetails(data, viewed.readWornPieceDetails(data, viewed.readBasic(data, 7)));
			openScreen(player != null && sameText(viewed.name, player.name) ? 81 : 79, viewed);
		}
	}

	/** A chat line: the speaker's name and the text (packet strings); shown and kept in the message log. */
	private static void readChat(byte[] data) {
		int length = readUByte(data, 6);
		String name = length > 1 ? decodeUTF8(data, 7, length - 1) : "";
		int offset = 7 + length;
		length = readUByte(data, offset);
		postMessage(1, name + ": " + (length > 1 ? decodeUTF8(data, offset + 1, length - 1) : ""), true);
	}

	private static int intParam(Vector params, int index) {
		if (index < params.size() && params.elementAt(index) instanceof Integer) {
			return ((Integer) params.elementAt(index)).intValue();
		}
		return -1;
	}

	/** Shows a message over the screen: channel 1 system, 2 gain, 3 tip, 4 quest. */
	static void showMessage(int channel, String text) {
		if (isEmpty(text)) {
			return;
		}
		synchronized (messages) {
			if (messages.size() >= 4) {
				messages.removeElementAt(0);
			}
			messages.addElement(new Object[] {text, new Integer(channel), new long[] {MESSAGE_TIME}});
		}
		requestRedraw();
	}

	static void showMessage(String text) {
		showMessage(3, text);
	}

	static void showTextId(int channel, int id) {
		showMessage(channel, getString(id));
	}

	/** Shows text on a channel and, if log is set, keeps it in the message log. */
	static void postMessage(int channel, String text, boolean log) {
		showMessage(channel, text);
		if (log) {
			addMessage(text);
		}
	}

	/** Appends a line to the message log; the oldest lines drop out. */
	static void addMessage(String text) {
		synchronized (messageLog) {
			messageLog.addElement(text);
			while (messageLog.size() > MESSAGE_LOG_SIZE) {
				messageLog.removeElementAt(0);
			}
		}
	}

	/** "+amount name" gain notice. */
	static void addGainText(int amount, String name) {
		showMessage(2, colorText("+" + amount + " " + name, 4, false));
	}

	private static void updateMessages() {
		synchronized (hitTexts) {
			for (int i = hitTexts.size() - 1; i >= 0; i--) {
				long[] left = (long[]) ((Object[]) hitTexts.elementAt(i))[2];
				left[0] -= frameTime > 0 ? frameTime : 62;
				if (left[0] <= 0) {
					hitTexts.removeElementAt(i);
				}
			}
		}
		synchronized (messages) {
			for (int i = messages.size() - 1; i >= 0; i--) {
				long[] left = (long[]) ((Object[]) messages.elementAt(i))[2];
				left[0] -= frameTime > 0 ? frameTime : 62;
				if (left[0] <= 0) {
					messages.removeElementAt(i);
					requestRedraw();
				}
			}
		}
	}

	/** Draws the messages as boxes near the top of the screen, newest last. */
	private static void paintMessages(Graphics g) {
		synchronized (messages) {
			int y = 40;
			for (int i = 0; i < messages.size(); i++) {
				Object[] message = (Object[]) messages.elementAt(i);
				String text = (String) message[0];
				fonts[0].measure(text);
				int w = CFont.textWidth + 16;
				int h = CFont.textHeight + 8;
				fillRectTwoColor(g, (screenWidth - w) >> 1, y, w, h, 0xC0000000, 0xFFFFE040);
				drawText(g, fonts[0], 0, text, screenWidth >> 1, y + 4, 17, false);
				y += h + 4;
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------
	// text

	/** Text ids of computed ranges in the text table. */
	private static final int UNIT_TEXTS = 2300;
	private static final int SLOT_TEXTS = 2320;
	private static final int ACTION_TEXTS = 2340;
	private static final int FLAG_TEXTS = 2360;
	private static final int TITLE_KEY_TEXTS = 2380;
	private static final int HOT_KEY_TEXTS = 2257;
	private static final int POINTS_LABEL = 2260;
	private static final int REQUEST_TEXTS = 2261;
	private static final int RECORD_TEXTS = 2390;
	private static final int POINTS_TEXT = 2395;
	private static final int PACK_TEXTS = 2400;
	private static final int PACK_GROUP_SIZE = 200;
	private static final int SLOT_TITLE_TEXTS = 3400;

	static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	static boolean sameText(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Text index of group (0..4): the names and notes of items, skills and hints. */
	static String getPackText(int group, int index) {
		if (group < 0 || index < 0 || index >= PACK_GROUP_SIZE) {
			return "";
		}
		String text = getString(PACK_TEXTS + group * PACK_GROUP_SIZE + index);
		return text != null ? text : "";
	}

	/** Text from a form record: a text id, with placeholders filled from the character. */
	static String loadText(short id, Animator context) {
		return id < 0 ? "" : formatText(getString(id), context);
	}

	/** Captions are held in the table's one language. */
	static String localize(String caption, Object character) {
		return caption;
	}

	/** Replaces every from in text by to. */
	static String replaceAll(String text, String from, String to) {
		if (text == null || isEmpty(from)) {
			return text;
		}
		StringBuffer out = new StringBuffer();
		int start = 0;
		int at;
		while ((at = text.indexOf(from, start)) >= 0) {
			out.append(text.substring(start, at)).append(to);
			start = at + from.length();
		}
		return out.append(text.substring(start)).toString();
	}

	static String replaceToken(int id, String token, String value) {
		return replaceAll(getString(id), token, value);
	}

	/**
	 * Colour code for the fonts: page is a font page (colour, -1 keeps the colour), outline draws
	 * the text with its outline colour around it.
	 */
	static String colorText(String text, int page, boolean outline) {
		if (text == null) {
			return "";
		}
		String coloured = page < 0 ? text
				: "" + CFont.ESCAPE_CHAR + (char) page + text + CFont.ESCAPE_CHAR + CFont.RESET_CHAR;
		return outline ? CFont.TOGGLE_CHAR + coloured + CFont.TOGGLE_CHAR : coloured;
	}

	static String colorTextById(int id, int page, boolean outline) {
		return colorText(getString(id), page, outline);
	}

	/** Inline icon: frame of sprite set, in palette. */
	static String iconText(int set, int frame, int palette) {
		return "" + CFont.ICON_CHAR + (char) (((set & 0xF) << 12) | ((palette & 0xF) << 8) | ((frame + 32) & 0xFF));
	}

	/** Icon (when set >= 0), coloured text and value: "<icon>text value". */
	static String formatIcon(String text, int page, boolean outline, int set, int frame, int value) {
		return formatText(text, page, outline, set, frame, value, false);
	}

	/** As formatIcon; textOnly leaves the value out. */
	static String formatText(String text, int page, boolean outline, int set, int frame, int value, boolean textOnly) {
		StringBuffer out = new StringBuffer();
		if (set >= 0) {
			out.append(iconText(set, frame, 0));
		}
		if (text != null) {
			out.append(colorText(text, page, outline));
		}
		if (!textOnly) {
			out.append(colorText(formatNumber(value), page, outline));
		}
		return out.toString();
	}

	/** Fills the character placeholders: %n name, %l level. */
	static String formatText(String text, Animator context) {
		if (text == null || context == null) {
			return text;
		}
		text = replaceAll(text, "%n", context.getName());
		return replaceAll(text, "%l", Integer.toString(context.level));
	}

	/** Groups of three digits: 1234567 gives "1,234,567". */
	static String formatNumber(int value) {
		String digits = Integer.toString(value < 0 ? -value : value);
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && (digits.length() - i) % 3 == 0) {
				out.append(',');
			}
			out.append(digits.charAt(i));
		}
		return value < 0 ? "-" + out : out.toString();
	}

	/** Hundredths as a percentage: 1234 gives "12.34%". */
	static String formatPercent(int value) {
		int fraction = (value < 0 ? -value : value) % 100;
		return (value < 0 ? "-" : "") + (value < 0 ? -value : value) / 100 + "." + (fraction < 10 ? "0" : "") + fraction + "%";
	}

	/** Seconds as h:mm:ss, or m:ss under an hour. */
	static String formatTime(int seconds) {
		return seconds >= 3600 ? formatTimeLong(seconds) : formatTimeShort(seconds);
	}

	/** m:ss (minutes keep counting past 59). */
	static String formatTimeShort(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		int s = seconds % 60;
		return seconds / 60 + ":" + (s < 10 ? "0" : "") + s;
	}

	/** h:mm:ss. */
	static String formatTimeLong(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		int m = seconds / 60 % 60;
		int s = seconds % 60;
		return seconds / 3600 + ":" + (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
	}

	/** An action's parameter with its unit: "25 HP". */
	static String formatValue(int actionMask, int param) {
		return param + getUnitText(actionMask);
	}

	static String getUnitText(int actionMask) {
		String text = actionMask >= 0 && actionMask < 20 ? getString(UNIT_TEXTS + actionMask) : null;
		return text != null ? text : "";
	}

	static String slotText(int slot) {
		String text = slot >= 0 && slot < 20 ? getString(SLOT_TEXTS + slot) : null;
		return text != null ? text : "";
	}

	/** Hint id of group with arg for %d. */
	static String formatHint(int group, int id, int arg) {
		return replaceAll(getPackText(group, id), "%d", Integer.toString(arg));
	}

	/** Skill text of group/icon with its points. */
	static String formatSkillInfo(int group, int icon, int points) {
		return getPackText(group, icon) + (points > 0 ? " " + replaceToken(POINTS_TEXT, "%d", Integer.toString(points)) : "");
	}

	static String flagName(Animator character, int flag) {
		String text = flag >= 0 && flag < 20 ? getString(FLAG_TEXTS + flag) : null;
		return text != null ? text : "";
	}

	static String titleKeyName(int key) {
		String text = key >= 0 && key < 20 ? getString(TITLE_KEY_TEXTS + key) : null;
		return text != null ? text : "";
	}

	static String joinTexts(String header, String body) {
		return isEmpty(header) ? (body != null ? body : "") : isEmpty(body) ? header : header + "\n" + body;
	}

	/** Title, then one "row: value" line per row; coloured values when highlight is set. */
	static String buildList(String title, Object[] rows, Object[] values, boolean highlight) {
		StringBuffer out = new StringBuffer(title != null ? title : "");
		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				Object value = values != null && i < values.length ? values[i] : null;
				out.append('\n').append(rows[i]);
				if (value != null) {
					out.append(": ").append(highlight ? colorText(value.toString(), 2, false) : value.toString());
				}
			}
		}
		return out.toString();
	}

	/** A title text from a packet ([u8 L][L - 1 bytes UTF-8][0], as every packet string), in font page. */
	static String readTitleText(byte[] data, int offset, int page) {
		int length = readUByte(data, offset);
		return colorText(length > 1 ? decodeUTF8(data, offset + 1, length - 1) : "", page, false);
	}

	static String getSelectionText() {
		return joinTexts(headerText, bodyText);
	}

	static String getTooltipText() {
		return bodyText;
	}

	/** The name with each of the three record suffixes (texts 2390..2392 hold "%n ..."). */
	static String getRecordName0(String name) {
		return replaceToken(RECORD_TEXTS, "%n", name);
	}

	static String getRecordName1(String name) {
		return replaceToken(RECORD_TEXTS + 1, "%n", name);
	}

	static String getRecordName2(String name) {
		return replaceToken(RECORD_TEXTS + 2, "%n", name);
	}

	// ------------------------------------------------------------------------------------------------------------
	// drawing

	static void resetClip(Graphics g) {
		g.setClipRect(0, 0, screenWidth, screenHeight);
	}

	/** Opaque colour from a form colour: 0xRRGGBB gets full alpha, ARGB values stay. */
	static int convertColor(int color) {
		return (color & 0xFF000000) == 0 ? color | 0xFF000000 : color;
	}

	static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	static void drawRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.drawRectOutline(x, y, w, h);
	}

	/** Box filled with color and framed one shade darker. */
	static void drawBox(Graphics g, int x, int y, int w, int h, int color) {
		fillRectTwoColor(g, x, y, w, h, color, (color & 0xFF000000) | (color >> 1 & 0x7F7F7F));
	}

	static void fillRectTwoColor(Graphics g, int x, int y, int w, int h, int fill, int border) {
		fillRect(g, x, y, w, h, fill);
		drawRect(g, x, y, w - 1, h - 1, border);
	}

	/** colors: fill, then outline colours from the outside in. */
	static void fillRectColors(Graphics g, int x, int y, int w, int h, int[] colors) {
		fillRect(g, x, y, w, h, colors[0]);
		for (int i = 1; i < colors.length; i++) {
			int d = i - 1;
			drawRect(g, x + d, y + d, w - 1 - (d << 1), h - 1 - (d << 1), colors[i]);
		}
	}

	/** Translucent white over the selected box. */
	static void drawHighlight(Graphics g, int x, int y, int w, int h) {
		fillRect(g, x, y, w, h, 0x60FFFFFF);
		drawRect(g, x, y, w - 1, h - 1, 0xFFFFE040);
	}

	/** Red frame over a marked grid cell. */
	static void drawMarkedCell(Graphics g, int x, int y, int w, int h) {
		drawRect(g, x, y, w - 1, h - 1, 0xFFFF4040);
		drawRect(g, x + 1, y + 1, w - 3, h - 3, 0xFFFF4040);
	}

	/** Frame of UI sprite set at x, y. */
	static void drawSprite(Graphics g, int set, int frame, int x, int y) {
		drawSlotIcon(g, set, frame, x, y, 0);
	}

	static void drawSlotIcon(Graphics g, int set, int frame, int x, int y, int flags) {
		if (set >= 0 && set < sprites.length && sprites[set] != null && frame >= 0 && frame < sprites[set].getFrameCount()) {
			sprites[set].paintFrame(g, frame, x, y, flags);
		}
	}

	/** The frame with an ARGB tint over its bounds. */
	static void drawTintedFrame(Graphics g, int set, int frame, int x, int y, int tint) {
		drawSprite(g, set, frame, x, y);
		if (sprites[set] != null && frame < sprites[set].getFrameCount()) {
			fillRect(g, x, y, sprites[set].getFrameWidth(frame), sprites[set].getFrameHeight(frame), tint);
		}
	}

	/** Skill icon with its use count in the lower right corner. */
	static void drawSkillIcon(Graphics g, int set, int frame, int x, int y, int count) {
		drawSprite(g, set, frame, x, y);
		if (count > 0 && sprites[set] != null && frame < sprites[set].getFrameCount()) {
			drawText(g, fonts[0], 0, Integer.toString(count), x + sprites[set].getFrameWidth(frame), y + sprites[set].getFrameHeight(frame), 40, true);
		}
	}

	/** Cooldown over an icon at x, y: the part still to run (left of max) darkened from the top. */
	static void drawCooldown(Graphics g, int max, int left, int x, int y) {
		if (max <= 0 || left <= 0) {
			return;
		}
		// UI frame 0 has the icon size.
		int w = sprites[0].getFrameWidth(0);
		int h = sprites[0].getFrameHeight(0) * (left > max ? max : left) / max;
		fillRect(g, x, y + sprites[0].getFrameHeight(0) - h, w, h, 0xA0000000);
	}

	/** Map marker of type at x, y (HUD sprite, frame 30 + type). */
	static void drawMarker(Graphics g, int type, int x, int y) {
		if (sprites[5] != null && 30 + type < sprites[5].getFrameCount()) {
			sprites[5].paintFrame(g, 30 + type, x - (sprites[5].getFrameWidth(30 + type) >> 1), y - sprites[5].getFrameHeight(30 + type), 0);
		}
	}

	/**
	 * Text with font in font page color at x, y by anchor (1 h-centre, 8 right, 2 v-centre, 32
	 * bottom); outline draws it with the page's outline colour around it. Lines break at '\n'.
	 */
	static void drawText(Graphics g, CFont font, int color, String text, int x, int y, int anchor, boolean outline) {
		if (text == null || font == null) {
			return;
		}
		for (int i = 0; i < fontSprites.length; i++) {
			if (fontSprites[i] == font) {
				g.setFont(systemFonts[i]);
			}
		}
		CFont.setClip(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		int page = font.getPage();
		int defaultPage = font.getDefaultPage();
		// A reset code in the text returns to this call's colour.
		font.setDefaultPage(color);
		font.setPage(color);
		font.setReversed(outline);
		if (text.indexOf('\n') >= 0) {
			font.drawStringAt(g, text, x, y, anchor);
		} else {
			font.drawString(g, text, x, y, anchor);
		}
		font.setReversed(false);
		font.setDefaultPage(defaultPage);
		font.setPage(page);
	}

	static void drawNumber(Graphics g, CFont font, int color, int number, int x, int y, int anchor, boolean outline) {
		drawText(g, font, color, Integer.toString(number), x, y, anchor, outline);
	}

	/** Wrapped text in a w x h box at x, y, clipped to clip (x, y, w, h). */
	static void drawTextBox(Graphics g, String text, int w, int h, int x, int y, int[] clip) {
		g.setClipRect(clip[0], clip[1], clip[2], clip[3]);
		fillRectTwoColor(g, x - 4, y - 4, w + 8, h + 8, 0xE0202840, 0xFFB0C0FF);
		drawText(g, fonts[0], 0, wrapText(text, w), x, y, 20, false);
		resetClip(g);
	}

	/** Tooltip box with text at x, y (kept on screen); cursorY is the cell it describes. */
	static void drawTooltip(Graphics g, String text, int x, int y, int cursorY, int w, int h) {
		x = x < 2 ? 2 : x + w + 10 > screenWidth ? screenWidth - w - 10 : x;
		if (y + h + 8 > screenHeight) {
			y = cursorY - h - 8;
		}
		fillRectTwoColor(g, x, y, w + 8, h + 8, 0xE0202840, 0xFFB0C0FF);
		drawText(g, fonts[0], 0, text, x + 4, y + 4, 20, false);
	}

	/** Sprite box content (mode 6): frame index of the actor sprite, standing on the box's bottom centre. */
	static void drawObjectBoxContent(Graphics g, CObjectBox box, int index) {
		ASprite sprite = getSprite(1);
		if (sprite != null && index >= 0 && index < sprite.getFrameCount()) {
			g.clipRect(box.getX(), box.getY(), box.getWidth(), box.getHeight());
			sprite.paintFrame(g, index, box.getX() + (box.getWidth() >> 1), box.getY() + box.getHeight() - 4, 0);
		}
	}

	/** Breaks text into lines of at most width pixels with fonts[0]. */
	private static String wrapText(String text, int width) {
		if (text == null) {
			return "";
		}
		short[] lines = fonts[0].computeBreaks(text, width, 0);
		StringBuffer out = new StringBuffer();
		int start = 0;
		for (int i = 0; i < lines[0]; i++) {
			int end = lines[1 + (i << 1)];
			if (start < end) {
				out.append(text.substring(start, end).trim());
			}
			if (i < lines[0] - 1) {
				out.append('\n');
			}
			start = end;
		}
		return out.toString();
	}

	/** x of text anchored in (x, w): 1 centre, 8 right, else left. */
	static int alignTextX(int x, int w, int anchor) {
		return (anchor & 1) != 0 ? x + (w >> 1) : (anchor & 8) != 0 ? x + w : x;
	}

	/** y of text anchored in (y, h): 2 centre, 32 bottom, else top. */
	static int alignTextY(int y, int h, int anchor) {
		return (anchor & 2) != 0 ? y + (h >> 1) : (anchor & 32) != 0 ? y + h : y;
	}

	// ------------------------------------------------------------------------------------------------------------
	// hit tests, maths, arrays

	static boolean isPointInRect(int px, int py, int x, int y, int w, int h) {
		return px >= x && py >= y && px < x + w && py < y + h;
	}

	/** rect is {x, y, w, h}. */
	static boolean isPointInRect(int px, int py, int[] rect) {
		return rect != null && isPointInRect(px, py, rect[0], rect[1], rect[2], rect[3]);
	}

	/** True when rectangles (x, y, w, h) and (ax, ay, aw, ah) overlap. */
	static boolean isInArea(int x, int y, int w, int h, int ax, int ay, int aw, int ah) {
		return x < ax + aw && ax < x + w && y < ay + ah && ay < y + h;
	}

	static boolean overlaps(int[] a, int[] b) {
		return isInArea(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
	}

	/** True when inner lies wholly inside outer. */
	static boolean rectInside(int[] inner, int[] outer) {
		return inner[0] >= outer[0] && inner[1] >= outer[1]
				&& inner[0] + inner[2] <= outer[0] + outer[2] && inner[1] + inner[3] <= outer[1] + outer[3];
	}

	/** Distance between two points (the longer axis plus half the shorter, as on a grid). */
	static int distance(int x1, int y1, int x2, int y2) {
		int dx = abs(x2 - x1);
		int dy = abs(y2 - y1);
		return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
	}

	/** x part of length along angle. */
	static int projectX(int angle, int length) {
		return (int) ((long) cos(angle) * length >> 8);
	}

	static int projectY(int angle, int length) {
		return (int) ((long) sin(angle) * length >> 8);
	}

	/**
	 * Facing for a GLLib angle (0 right, 90 down on screen) among 1 << mode directions, clockwise
	 * from up: mode 2 gives 0 up, 1 right, 2 down, 3 left; mode 3 adds the diagonals between them.
	 */
	static int angleToDirection(int angle, int mode) {
		int count = 1 << mode;
		int full = ANGLE_360;
		angle = ((angle % full) + full) % full;
		int sector = (angle * count + (full >> 1)) / full % count;
		return (sector + (count >> 2)) % count;
	}

	static void fill(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	static void fill(short[] array, short value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	/** count entries from index from set to value. */
	static void fillRange(int[] array, int from, int value, int count) {
		for (int i = from; i < from + count && i < array.length; i++) {
			array[i] = value;
		}
	}

	/** A copy of table with row inserted at index. */
	static int[][] appendRow(int[][] table, int[] row, int index) {
		int[][] grown = new int[table.length + 1][];
		System.arraycopy(table, 0, grown, 0, index);
		grown[index] = row;
		System.arraycopy(table, index, grown, index + 1, table.length - index);
		return grown;
	}

	// ------------------------------------------------------------------------------------------------------------
	// input

	/** The key index pressed this frame (GLLib key map: 6..15 digits 0..9), -1 none. */
	static int getKeyAction() {
		return getPressedKey();
	}

	/** Digit 1..9 pressed this frame as 0..8, else -1. */
	static int getNumberKey() {
		int key = getPressedKey();
		return key >= 7 && key <= 15 ? key - 7 : -1;
	}

	/** The world's (Actor's) key test: a key the top form had this frame does not reach the world as well. */
	public static boolean isKeyPressed(int key) {
		return !formHadKeys && GLLib.isKeyPressed(key);
	}

	/** The player's command: one set by the HUD, else the key pressed this frame. */
	static int getCommand() {
		int command = pendingCommand;
		pendingCommand = -1;
		// a key the top form had this frame does not reach the world as well
		return command != -1 ? command : formHadKeys ? -1 : getPressedKey();
	}

	static int getDirectionMode() {
		return directionMode;
	}

	/** The hot-key action codes of the actor just loaded; runPendingAction queues code A as the next command. */
	static void bindActionCodes(int a, int b) {
		actionCodeA = a;
		actionCodeB = b;
	}

	// ------------------------------------------------------------------------------------------------------------
	// world

	/** Actor of type with id on the stage. */
	static Actor findActor(int type, int id) {
		return stage != null ? stage.findActor(type, id) : null;
	}

	static boolean isSceneReady() {
		return stage != null && gameState != STATE_STAGE_CHANGE;
	}

	/** Scenes of the safe list (towns) forbid fights. */
	static boolean isSafeScene(int sceneId) {
		for (int i = 0; i < SAFE_SCENES.length; i++) {
			if (SAFE_SCENES[i] == sceneId) {
				return true;
			}
		}
		return false;
	}

	private static final int[] SAFE_SCENES = {0, 1};

	/** Centres the camera on the actor. */
	static void focusOn(Actor actor) {
		if (actor != null) {
			selectedActor = actor;
			centerStageOn(stage, actor.posX, actor.posY, false);
		}
	}

	/** Camera of stage centred on x, y (fixed point, 8 bits), clamped to the map. */
	static void centerStageOn(Stage target, int x, int y, boolean smooth) {
		int cx = (x >> 8) - (mapViewWidth >> 1);
		int cy = (y >> 8) - (mapViewHeight >> 1);
		if (target != null) {
			cx = max(0, min(cx, target.getWidth() - mapViewWidth));
			cy = max(0, min(cy, target.getHeight() - mapViewHeight));
		}
		if (smooth) {
			// half way, rounded toward the goal (halving down left the camera a pixel short of it for good)
			cx -= (cx - cameraX) / 2;
			cy -= (cy - cameraY) / 2;
		}
		cameraX = cx;
		cameraY = cy;
		requestRedraw();
	}

	static void resetCamera() {
		scrollX = 0;
		scrollY = 0;
		if (Actor.leader != null) {
			focusOn(Actor.leader);
		}
	}

	static void refreshView() {
		cameraFixedX = cameraX;
		cameraFixedY = cameraY;
		requestRedraw();
	}

	static void refreshStage(Stage target) {
		if (target != null) {
			target.sortDraw();
		}
		requestRedraw();
	}

	/** After each stage tick the camera follows the leader. */
	static void onStageUpdated() {
		if (Actor.leader != null && scrollX == 0 && scrollY == 0) {
			centerStageOn(stage, Actor.leader.posX, Actor.leader.posY, true);
		}
		// the leader came near an area (a type 30000 actor, Actor.checkProximity): its event goes to the server
		if (nearbyId > 0) {
			triggerEvent(nearbyId);
			nearbyId = 0;
		}
	}

	static int objectX(int index) {
		return objectTable[index][2];
	}

	static int objectY(int index) {
		return objectTable[index][3];
	}

	/** Rebuilds the list of hostile actors the player can target. */
	static void refreshTargets() {
		if (stage == null) {
			targetIds = new int[0];
			return;
		}
		int[] ids = new int[stage.updateCount];
		int n = 0;
		for (int i = 0; i < stage.updateCount; i++) {
			Actor actor = stage.actorAt(stage.updateList[i]);
			if (actor != null && isHostile(actor)) {
				ids[n++] = stage.updateList[i];
			}
		}
		targetIds = new int[n];
		System.arraycopy(ids, 0, targetIds, 0, n);
	}

	/** The NPC of id on the stage: its id (Actor.interactTile makes it the target), else -1. */
	static int indexOfTarget(int id) {
		return findActor(20001, id) != null ? id : -1;
	}

	/** Makes the NPC of id (Actor.useTarget, interactTile) the selected actor. */
	static void activateTarget(int id) {
		selectedTarget = id;
		selectedActor = findActor(20001, id);
	}

	static boolean isHostile(Actor actor) {
		return actor != null && actor.actorType == 20001;
	}

	static boolean isFriendly(Actor actor) {
		return actor != null && (actor.actorType == 10000 || actor.actorType == 10001);
	}

	static boolean isMarked(Actor actor) {
		return actor != null && actor == selectedActor;
	}

	/** A hit of source on target: the change rises over the target for a second (red damage, green healing). */
	static void reportHit(Actor source, Actor target, int effect, int change, int flags) {
		if (target == Actor.leader && change < 0) {
			onPlayerHurt();
		}
		if (target != null && change != 0) {
			synchronized (hitTexts) {
				hitTexts.addElement(new Object[] {target, (change > 0 ? "+" : "") + change, new long[] {HIT_TIME}});
			}
		}
		requestRedraw();
	}

	/** Draws the hit numbers over their actors, rising as they age. */
	private static void paintHitTexts(Graphics g) {
		synchronized (hitTexts) {
			for (int i = 0; i < hitTexts.size(); i++) {
				Object[] hit = (Object[]) hitTexts.elementAt(i);
				Actor target = (Actor) hit[0];
				String text = (String) hit[1];
				int rise = (int) (HIT_TIME - ((long[]) hit[2])[0]) / 40;
				drawText(g, fontSprites[1], text.charAt(0) == '+' ? 4 : 3, text, target.screenX, target.screenY - 40 - rise, 33, true);
			}
		}
	}

	/** The screen flashes red for a few frames. */
	static void onPlayerHurt() {
		hurtFlash = 3;
		requestRedraw();
	}

	/** Tile event of the stage (doors, teleports): handed to the server as a command. */
	static void triggerEvent(int id) {
		executeCommand(new int[] {3, id}, true);
	}

	static void runEvent(int id) {
		executeCommand(new int[] {4, id}, true);
	}

	static void runPendingAction() {
		if (pendingCommand == -1 && actionCodeA != -1) {
			pendingCommand = actionCodeA;
		}
	}

	static void setEventState(int event, boolean active, int value) {
		if (event == 1) {
			eventStateA = active ? 3 : 0;
			eventAnimA = value;
		} else {
			eventStateB = active ? 3 : 0;
			eventAnimB = value;
		}
	}

	/** The text of a skill's refusal: SkillSprite.computeStatus's reason code (Actor.triggerEvent) is text 3600 + code. */
	static int refusalTextId(int code) {
		return code > 0 ? REFUSAL_TEXTS + code : -1;
	}

	private static final int REFUSAL_TEXTS = 3600;

	// ------------------------------------------------------------------------------------------------------------
	// network

	/** Opens the game server connection ("socket://host:port"); a signed-in account logs in on it. */
	static void connect(String url) {
		if (session != null) {
			session.disconnect();
		}
		session = new TCP(url);
		session.connect();
		linkUp = false;
		connectionMode = 1;
		pendingRequests = 0;
		if (loginAccount != null) {
			sendLogin();
		}
	}

	/** A server from the list: while connected, connect has moved to it, and its login answer is awaited. */
	static void onServerChanged() {
		if (connectionMode == 1 && loginAccount != null) {
			changeState(STATE_CONNECTING);
		}
	}

	/** Ends the game connection and fetches the server list again (the login screen). */
	static void resetConnection() {
		if (session != null) {
			session.disconnect();
			session = null;
		}
		connectionMode = 0;
		// requests of the closed connection get no answer, and would block the exit
		pendingRequests = 0;
		loginAccount = null;
		fetchServerList();
	}

	/** Starts ServerConfigLoader; the system property "serverlist.url" points it at a list server. */
	static void fetchServerList() {
		String url = System.getProperty("serverlist.url");
		if (url != null) {
			ServerConfigLoader.setUrl(url);
		}
		new ServerConfigLoader().start();
	}

	/** The login: the signed-in account as a string ([u8 L][L - 1 bytes UTF-8][0]). */
	static void sendLogin() {
		byte[] name;
		try {
			name = loginAccount.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return;
		}
		byte[] packet = createPacket(session, 8 + name.length, CMD_LOGIN);
		writeByte(packet, 6, (byte) (name.length + 1));
		System.arraycopy(name, 0, packet, 7, name.length);
		send(packet);
	}

	/** A packet of size bytes: total length and command (big-endian) at 0 and 2, sequence at 4, data from 6. */
	static byte[] createPacket(TCP connection, int size, int command) {
		byte[] packet = new byte[size];
		writeShort(packet, 0, (short) size);
		writeShort(packet, 2, (short) command);
		writeShort(packet, 4, (short) frameCounter);
		return packet;
	}

	private static void send(byte[] packet) {
		if (session != null && packet != null) {
			session.send(packet, 0, packet.length);
			pendingRequests++;
		}
	}

	static void sendPath() {
		send(Actor.buildPathPacket());
	}

	static void sendSync() {
		send(Actor.buildTargetPacket());
	}

	/** A command of the actors' scripts: sent to the server (queued while the world runs). */
	static void executeCommand(int[] command, boolean immediate) {
		byte[] packet = createPacket(session, 6 + (command.length << 2), CMD_COMMAND);
		for (int i = 0; i < command.length; i++) {
			writeInt(packet, 6 + (i << 2), command[i]);
		}
		send(packet);
	}

	static boolean isBusy() {
		return pendingRequests > 0;
	}

	static int getPendingCount() {
		return pendingRequests;
	}

	/** Reads the packets the connection has buffered; each answer ends one pending request. */
	private static void receivePackets() {
		byte[] packet;
		while (session != null && (packet = session.receive(null)) != null) {
			// what the server sends of itself (sequence 0: other actors, the fights) answers no request
			if (pendingRequests > 0 && readUShort(packet, 4) != 0) {
				pendingRequests--;
			}
			switch (readUShort(packet, 2)) {
			case CMD_LOGIN:
				readLogin(packet);
				break;
			case CMD_CHAT:
				readChat(packet);
				break;
			case CMD_TARGET:
				readFight(packet);
				break;
			case CMD_GROUP:
				readGroup(packet, 7, readUByte(packet, 6));
				showNames(22, memberNames);
				showNames(50, friendNames);
				break;
			case CMD_COMMAND:
				readCommandAnswer(packet);
				break;
			case CMD_VIEW:
				readView(packet);
				break;
			case CMD_PATH:
				Actor walker = packet.length > 16 ? findActor(Actor.fromWireType(readUByte(packet, 6)), readInt(packet, 7)) : null;
				if (walker != null) {
					walker.queueMoveSteps(packet);
				}
				break;
			case CMD_ACTORS:
				readActors(packet);
				break;
			case CMD_WARP:
				Actor moved = readInt(packet, 7) == 0 ? Actor.leader : findActor(Actor.fromWireType(readUByte(packet, 6)), readInt(packet, 7));
				if (moved != null) {
					moved.parseSkill(packet, 11);
				}
				break;
			case CMD_SCENE:
				readScene(packet, 6);
				// the leader stands where the scene put it (the warp's place)
				Actor.leader.setLeaderState(0);
				changeState(STATE_WORLD);
				break;
			}
		}
		if (session != null && session.connected) {
			linkUp = true;
		} else if (linkUp && loginAccount != null) {
			// The server closed the connection: sign in again without the password, then reconnect.
			linkUp = false;
			autoLoginMode = true;
			changeState(STATE_CONNECTING);
			QQXL.loginHelper.GetStWithoutPasswd(loginAccount, 0L, 0L, new WUserSigInfo());
		}
		// No answer to the login: the server can't be reached.
		if (gameState == STATE_CONNECTING && getTime() - stateStartTime > CONNECT_TIMEOUT) {
			changeState(STATE_LOGIN);
			showDialog(null, getString(1713), dialogCommand(8), dialogCommand(8));
		}
	}

	/**
	 * The login answer: u8 result (0 ok), then the own character (Animator.readFull), bag, u16
	 * length + the skill table (SkillSprite.load), learned skills, shortcuts, quests, buffs and the
	 * scene to enter.
	 */
	private static void readLogin(byte[] data) {
		int result = readUByte(data, 6);
		if (result != 0) {
			changeState(STATE_LOGIN);
			onLoginError(QQXL.loginHelper, result);
			return;
		}
		Animator.resetGame();
		Actor.initWidgetSprites();
		Actor.initBuffers();
		player = new Animator();
		int pos = player.readFull(data, 7);
		pos = Animator.readBagSlots(data, pos);
		int length = readUShort(data, pos);
		SkillSprite.load(slice(data, pos + 2, length));
		pos = Animator.readLearnedSkills(data, pos + 2 + length);
		pos = Animator.readShortcutIds(data, pos);
		Animator.refreshShortcuts();
		pos = Animator.readQuests(data, pos);
		pos = player.readBuffs(data, pos);
		changeState(STATE_STAGE_CHANGE);
		readScene(data, pos);
		changeState(STATE_WORLD);
	}

	/**
	 * Fights: u16 text id of a refused skill (0 none); u8 n casts, each u16 source type, i32 source id, u16 cast
	 * sequence, u16 skill id and the hit block (Actor.queueHitBlock: u8 n, n x {u8 type code, i32 id, u8 flags,
	 * i16 value}, u16 slot); u8 n states {u16 type, i32 id, i32 hp, i32 max hp, u8 side (Actor.getFaction; a side other than
	 * the leader's makes a monster hostile, Actor.updateRelationFlags)}; u8 n buffs {u16 type, i32 id,
	 * u16 buff id, i32 seconds; 0 ends it}. The leader is type 10000.
	 */
	static void readFight(byte[] data) {
		int refusal = readUShort(data, 6);
		if (refusal != 0) {
			showTextId(3, refusal);
		}
		int pos = 8;
		for (int n = readUByte(data, pos++); n > 0; n--) {
			Actor source = fightActor(readUShort(data, pos), readInt(data, pos + 2));
			int count = readUByte(data, pos + 10);
			if (source != null) {
				source.queueHitBlock(readUShort(data, pos + 6), readUShort(data, pos + 8), data, pos + 10);
			}
			pos += 10 + 1 + count * 8 + 2;
		}
		for (int n = readUByte(data, pos++); n > 0; n--, pos += 15) {
			Actor actor = fightActor(readUShort(data, pos), readInt(data, pos + 2));
			if (actor != null && actor.body != null) {
				// an actor down (or not yet alive) that gets health back comes back where it stands
				boolean down = actor.isDown();
				actor.body.setHp(readInt(data, pos + 6));
				actor.body.setMaxHp(readInt(data, pos + 10));
				actor.body.faction = readUByte(data, pos + 14);
				actor.updateRelationFlags();
				if (down && !actor.isDown() && actor != Actor.leader) {
					actor.queueSync(0, actor.posX >> 8, actor.posY >> 8, 0, 0);
				}
			}
		}
		for (int n = readUByte(data, pos++); n > 0; n--, pos += 12) {
			Actor actor = fightActor(readUShort(data, pos), readInt(data, pos + 2));
			// 0 seconds: the buff ended (its entry stays at 0 s until the server takes it, MessageEntry.buildTooltip)
			if (actor != null && actor.body != null && readInt(data, pos + 8) == 0) {
				actor.body.removeBuffById(readUShort(data, pos + 6));
			} else if (actor != null && actor.body != null) {
				actor.body.addBuff(readUShort(data, pos + 6), readInt(data, pos + 8));
			}
		}
		requestRedraw();
	}

	/**
	 * Actors: u8 n appearing, each u8 type code (Actor.fromWireType), i32 id and its record (Actor.parseData; a
	 * monster's or NPC's starts with its data id); u8 n leaving, each u8 type code, i32 id.
	 */
	static void readActors(byte[] data) {
		if (stage == null) {
			return;
		}
		int pos = 7;
		for (int n = readUByte(data, 6); n > 0; n--) {
			int type = Actor.fromWireType(readUByte(data, pos));
			Actor actor = stage.spawn(type, readInt(data, pos + 1), 3, readShort(data, pos + 5));
			pos = actor != null ? actor.parseData(data, pos + 5) : Actor.readBlock(type, data, pos + 5);
		}
		for (int n = readUByte(data, pos++); n > 0; n--, pos += 5) {
			Actor actor = findActor(Actor.fromWireType(readUByte(data, pos)), readInt(data, pos + 1));
			if (actor != null) {
				actor.markDirty();
			}
		}
		requestRedraw();
	}

	private static Actor fightActor(int type, int id) {
		return type == 10000 ? Actor.leader : findActor(type, id);
	}

	/**
	 * The answer to a command: u8 n updates, each a kind byte and its data: 1 the bag (Animator.readBagSlots;
	 * the shortcut slots follow their stacks, quests count the items), 2 a quest's state
	 * (Animator.readQuestUpdate), 3 a quest done (i32 id), 4 an own attribute (u8 key, i32 value), 5 the
	 * currencies (i32 primary, i32 secondary), 6 a message (u16 text id), 7 what the player wears
	 * (Animator.readWornPieces, readEquipment; the mount, if any, rides), 8 the storage (Animator.readStorageSlots), 9 the
	 * shop's goods (Animator.readGoods), 10 where the running quest's target is (i32 x, y, object id; the leader walks there).
	 */
	private static void readCommandAnswer(byte[] data) {
		int count = data.length > 6 ? readUByte(data, 6) : 0;
		int pos = 7;
		for (int i = 0; i < count; i++) {
			switch (readUByte(data, pos++)) {
			case 1:
				pos = Animator.readBagSlots(data, pos);
				Animator.refreshShortcuts();
				for (int k = 0; k < Animator.bagSlots.length; k++) {
					CWidgetBase item = Animator.bagSlots[k];
					if (item != null && item.isSkill2()) {
						Animator.dispatchItemEvent(item.id, ((Skill2) item).getPoints(), 0, 8);
					}
				}
				break;
			case 2:
				pos = Animator.readQuestUpdate(data, pos);
				break;
			case 3:
				Animator.removeQuest(readInt(data, pos));
				pos += 4;
				break;
			case 4:
				player.setAttribute(readUByte(data, pos), readInt(data, pos + 1));
				pos += 5;
				break;
			case 5:
				player.currencyPrimary = readInt(data, pos);
				player.currencySecondary = readInt(data, pos + 4);
				pos += 8;
				break;
			case 6:
				showTextId(3, readUShort(data, pos));
				pos += 2;
				break;
			case 8:
				pos = Animator.readStorageSlots(data, pos);
				break;
			case 9:
				pos = player.readGoods(data, pos);
				showGoods(player);
				break;
			case 10:
				closeForm(27);   // the quest list (its menu closed itself), so that the walk shows
				Mission.setPendingParams(STATE_WORLD, readInt(data, pos), readInt(data, pos + 4), readInt(data, pos + 8), -1);
				pos += 12;
				break;
			case 7:
				pos = player.readEquipment(data, player.readWornPieces(data, pos));
				mount = player.getMount();
				player.setFlag(13);
				refreshBody(player);
				if (findForm(55) != null) {
					fillForm(findForm(55));
				}
				break;
			}
		}
		requestRedraw();
	}

	/** A stack is used (Skill2.canUse), gear or a mount worn (command 7) when Role.checkState allows it. */
	private static void useItem(CWidget grid) {
		CWidgetBase item = grid instanceof CGrid ? ((CGrid) grid).getCursorItem() : null;
		if (item instanceof Skill2) {
			if (item.canUse(Actor.leader) != 0) {
				showTextId(3, 3501);
			}
		} else if (item instanceof Role && ((Role) item).checkState(false, player) != 0) {
			showTextId(3, 3502);
		} else if (item instanceof Role || item instanceof Skill) {
			executeCommand(new int[] {7, item.ownerId}, true);
		}
	}

	/** Copies length bytes of data from offset. */
	private static byte[] slice(byte[] data, int offset, int length) {
		byte[] part = new byte[length];
		System.arraycopy(data, offset, part, 0, length);
		return part;
	}

	/**
	 * A scene: u16 length + the stage table (Stage.loadData); the tile map as TileMap reads it (4
	 * bytes columns and rows, a frame and a flag byte per tile, sprite 6's tiles); the collision (4
	 * bytes columns and rows of 16-pixel cells, a byte per cell); u16 length + the actors
	 * (Stage.loadActors). The own character stands at its position from readFull.
	 */
	static int readScene(byte[] data, int pos) {
		int length = readUShort(data, pos);
		Stage.loadData(slice(data, pos + 2, length));
		pos += 2 + length;
		if (stage != null) {
			stage.destroy();
		}
		currentSceneId = player.sceneId;
		stage = new Stage(0, currentSceneId);
		byte[] size = slice(data, pos, 4);
		int tiles = readUnsignedShortLE(size, 0) * readUnsignedShortLE(size, 2);
		pos += 4;
		if (mapBufferImage == null) {
			mapBufferImage = Image.createBlank(screenWidth + 64, screenHeight + 64);
			mapBufferGraphics = mapBufferImage.getGraphics();
		}
		stage.loadLayer(0, sprites[MAP_TILES], null, size, slice(data, pos, tiles), slice(data, pos + tiles, tiles));
		pos += 2 * tiles;
		size = slice(data, pos, 4);
		int cells = readUnsignedShortLE(size, 0) * readUnsignedShortLE(size, 2);
		stage.setCollision(size, slice(data, pos + 4, cells));
		pos += 4 + cells;
		stage.initPath();
		length = readUShort(data, pos);
		Actor.ensureLeader();
		stage.loadActors(slice(data, pos + 2, length));
		stage.addActor(new int[] {10000, 0, player.posX, player.posY, 2, 0, 0});
		stage.setUpActors();
		resetCamera();
		return pos + 2 + length;
	}

	// ------------------------------------------------------------------------------------------------------------
	// login

	/** The login form's OK: account (text box 1) and password (text box 2) go to the sign-in SDK. */
	private static void submitLogin(int formId) {
		CWidget account = getWidget(formId, 1);
		CWidget password = getWidget(formId, 2);
		if (account == null || password == null || QQXL.loginHelper == null) {
			return;
		}
		String name = ((CTextBox) account).getText();
		if (isEmpty(name)) {
			showTextId(3, 1027);
			return;
		}
		autoLoginMode = false;
		pictureAccount = name;
		QQXL.loginHelper.GetStWithPasswd(name, 0L, 0L, ((CTextBox) password).getText(), new WUserSigInfo());
	}

	/** The picture form's OK: its code (text box 1) goes to the sign-in SDK for the account being signed in. */
	private static void submitPictureCode(int formId) {
		CWidget code = getWidget(formId, 1);
		if (code == null || pictureAccount == null) {
			return;
		}
		QQXL.loginHelper.CheckPictureAndGetSt(pictureAccount, ((CTextBox) code).getText().getBytes(), new WUserSigInfo());
	}

	/** The sign-in asks for a picture check: the picture is shown (state 1984). */
	static void setPictureData(byte[] data) {
		pictureImage = data != null && data.length > 0 ? Image.fromBytes(data, 0, data.length) : null;
		if (gameState != STATE_CAPTCHA) {
			changeState(STATE_CAPTCHA);
		}
		requestRedraw();
	}

	/** Signed in: go on to the game server. */
	static void onLoginSuccess(String account, WUserSigInfo sig) {
		loginAccount = account;
		loginSig = sig;
		saveRecord("account", account.getBytes());
		changeState(STATE_CONNECTING);
		if (serverAddresses[serverIndex] != null) {
			connect("socket://" + serverAddresses[serverIndex]);
		} else {
			// no list yet: the loader connects when it has one
			connectionMode = 1;
			fetchServerList();
		}
	}

	/** Sign-in failed: show the SDK's message and offer the login screen again. */
	static void onLoginError(WtloginHelper helper, int code) {
		showDialog(null, getString(1713) + " (" + code + ")", dialogCommand(8), dialogCommand(8));
	}

	// ------------------------------------------------------------------------------------------------------------
	// options

	static boolean isOptionEnabled(int bit) {
		return (optionFlags & 1 << bit) != 0;
	}

	/** The option bits saved in the record store "options", else the defaults. */
	private static void loadOptions() {
		byte[] data = loadRecord("options");
		optionFlags = data != null && data.length == 4 ? readIntLE(data, 0) : 1 << 7;
	}

	/** Turns an option on or off and saves the bits, so they come back after a restart. */
	static void setOption(int bit, boolean on) {
		optionFlags = on ? optionFlags | 1 << bit : optionFlags & ~(1 << bit);
		byte[] data = new byte[4];
		writeIntLE(data, 0, optionFlags);
		saveRecord("options", data);
	}

	static boolean effectsEnabled() {
		return isOptionEnabled(0);
	}

	static boolean isLabelHidden() {
		return isOptionEnabled(1);
	}

	static boolean showAllLabels() {
		return isOptionEnabled(2);
	}

	static boolean isAltLayout() {
		return isOptionEnabled(3);
	}

	static boolean isAutoPlay() {
		return isOptionEnabled(4);
	}

	static boolean isReputationMode() {
		return reputationToggle;
	}

	static boolean isSelectMode() {
		return listMode == 1;
	}

	static boolean isViewMode() {
		return listMode == 2;
	}

	/** The alarm (every 30 s while option 7 is on): a message once the player has been idle too long. */
	static void handleAlarm() {
		if (timeoutEnabled && getTime() - stateStartTime > timeoutDuration) {
			showTextId(3, 2100);
		}
	}

	static void playConfirmSound() {
		playTone(ToneGenerator.TONE_PROP_ACK);
	}

	static void playCancelSound() {
		playTone(ToneGenerator.TONE_PROP_NACK);
	}

	/** A short UI tone; devices without audio output stay silent. */
	private static void playTone(int tone) {
		try {
			if (tones == null) {
				tones = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
			}
			tones.startTone(tone, 80);
		} catch (RuntimeException e) {
			tones = null;
		}
	}

	// ------------------------------------------------------------------------------------------------------------
	// data tables (data.pack: 0 records, 1 data rows, 2 objects, 3 table 0, 4 table 1)

	/** Rows {id, values...} of the record, data and object tables. */
	private static int[][] records = new int[0][];
	private static int[][] dataRows = new int[0][];
	private static int[][] objects = new int[0][];

	/** Rows of table id of data.pack: a count, then per row a length and the values (LE ints). */
	private static int[][] readTable(int id) {
		packOpen("data.pack");
		byte[] data = packReadData(id);
		packClose();
		if (data == null || data.length < 4) {
			return new int[0][];
		}
		int[][] rows = new int[readIntLE(data, 0)][];
		int offset = 4;
		for (int r = 0; r < rows.length; r++) {
			rows[r] = new int[readIntLE(data, offset)];
			offset += 4;
			for (int c = 0; c < rows[r].length; c++, offset += 4) {
				rows[r][c] = readIntLE(data, offset);
			}
		}
		return rows;
	}

	/** Table 0 fills the base columns, table 1 the alt ones (one row per map id). */
	static void loadTable(int id) {
		int[][] rows = readTable(3 + id);
		int[][] columns = new int[4][rows.length];
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < 4 && c + 1 < rows[r].length; c++) {
				columns[c][r] = rows[r][c + 1];
			}
		}
		if (id == 0) {
			baseFrames = columns[0];
			baseValues = columns[1];
			baseOffsets = columns[2];
			baseExtras = columns[3];
		} else {
			altFrames = columns[0];
			altValues = columns[1];
			altOffsets = columns[2];
			altExtras = columns[3];
		}
	}

	private static int rowOf(int[][] table, int id) {
		for (int i = 0; i < table.length; i++) {
			if (table[i][0] == id) {
				return i;
			}
		}
		return -1;
	}

	private static int field(int[][] table, int row, int column) {
		return row >= 0 && row < table.length && column < table[row].length ? table[row][column] : 0;
	}

	static int recordIndex(int id) {
		return rowOf(records, id);
	}

	static int recordValue(int index, int column) {
		return field(records, index, column);
	}

	static int recordNameId(int index) {
		return field(records, index, 4);
	}

	static int[] findRecord(int id) {
		int row = rowOf(records, id);
		return row >= 0 ? records[row] : null;
	}

	/** The record a record links to (column 5), 0 for none. */
	static int getRecordLink(int[] record) {
		return record != null && record.length > 5 ? record[5] : 0;
	}

	static int getEntityType(int id) {
		return field(records, rowOf(records, id), 1) >> 16;
	}

	static int getDataIndex(int id) {
		return rowOf(dataRows, id);
	}

	static int getDataField(int index, int column) {
		return field(dataRows, index, column);
	}

	static int getDataType(int index) {
		return field(dataRows, index, 1);
	}

	/** Object (item/task) type: column 1 of the object table, -1 if unknown. */
	static int getObjectType(int id) {
		int row = rowOf(objects, id);
		return row >= 0 ? field(objects, row, 1) : -1;
	}

	static int getCategory(int id) {
		return field(objects, rowOf(objects, id), 2);
	}

	static int[] findObject(int id) {
		int row = rowOf(objects, id);
		return row >= 0 ? objects[row] : null;
	}

	/** Name of an object row (its text id in column 3). */
	static String getObjectName(int[] object) {
		return object != null && object.length > 3 ? getString(object[3]) : "";
	}

	/** Template id to actor type (type table column 1). */
	static int resolveType(int templateId) {
		return field(records, rowOf(records, templateId), 1) & 0xFFFF;
	}

	static int getTypeValue(int type, int column) {
		return field(records, rowOf(records, type), column);
	}

	static String getTypeLabel(int type) {
		int id = field(records, rowOf(records, type), 4);
		return id > 0 ? getString(id) : "";
	}

	/** Ids from 24576 on have no animation. */
	static boolean isNoAnim(int id) {
		return id < 0 || id >= 24576;
	}

	static boolean isDefaultPalette(int palette) {
		return palette <= 0;
	}

	static int getModelIndex(int modelId) {
		return rowOf(dataRows, modelId);
	}

	static int getSpriteForModel(int modelIndex) {
		return field(dataRows, modelIndex, 3);
	}

	/** Loaded sprites by slot; the slot of a data id is its sprite id (column 3). */
	static int getResourceSlot(int id) {
		int sprite = field(dataRows, rowOf(dataRows, id), 3);
		return sprite >= 0 && sprite < spriteCache.length ? sprite : -1;
	}

	static void releaseSlot(int slot) {
		if (slot >= 0 && slot < spriteCache.length) {
			spriteCache[slot] = null;
		}
	}

	/** Actor sprite id (1.. from sprites.pack), loaded on first use. */
	static ASprite getSprite(int id) {
		if (id < 0 || id >= spriteCache.length) {
			return null;
		}
		if (spriteCache[id] == null) {
			if (id < sprites.length && sprites[id] != null) {
				spriteCache[id] = sprites[id];
			} else {
				packOpen("sprites.pack");
				spriteCache[id] = loadSprite(id);
				packClose();
			}
		}
		return spriteCache[id];
	}

	/** Sprite id drawn with palette. */
	static ASprite getSprite(int id, int palette) {
		ASprite sprite = getSprite(id);
		if (sprite != null) {
			sprite.setPalette(palette);
		}
		return sprite;
	}

	static ASprite getBodySprite(Animator character, boolean full) {
		return getSprite(character.spriteId > 0 ? character.spriteId : 1);
	}

	static int frameOf(Animator character) {
		return character.faceId;
	}

	/** Number the counter sprite shows: the counter animation's frame. */
	static int getCounterNumber(AnimPlayer counter) {
		return counter.getFrame();
	}

	static int getUpgradeStage(int id) {
		return field(objects, rowOf(objects, id), 4);
	}

	static int getUpgradeFrame(int level, int id) {
		return field(objects, rowOf(objects, id), 5) + level;
	}

	/** Title text id of slot at stage (the slot titles follow each other, 4 stages each). */
	static int getSlotTextId(int slot, int stage) {
		return SLOT_TITLE_TEXTS + ((slot & 0xF) << 2) + (stage & 3);
	}

	static int getSlotValue(int slot) {
		return ownerValues != null && slot >= 0 && slot < ownerValues.length ? ownerValues[slot] : -1;
	}

	/** The count of the stack stored in the storage slot (0 for a single piece or none). */
	static int getSlotAmount(int slot) {
		return storageSlots != null && slot >= 0 && slot < storageSlots.length && storageSlots[slot] instanceof Skill2 ? ((Skill2) storageSlots[slot]).getPoints() : 0;
	}

	/** Internal currency is held in tenths. */
	static int toDisplayValue(int value) {
		return value / 10;
	}

	static int visitIndex(int id) {
		return id % visitCapacity;
	}

	static int getInfoMode(int refId) {
		return refId == selectedItemId ? detailMode : -1;
	}

	// ------------------------------------------------------------------------------------------------------------
	// player, party, items, quests (packet data is big-endian)

	/** Pet or summon of the player (its state tells whether it is out). */
	static SkillSprite companion;
	/** Mount of the player; riding needs it ready. */
	static CWidgetBase mount;
	/** The running quest (its target chosen in the quest list: the leader walks there, Mission.handleTrigger) and scripted event. */
	static Mission runningQuest;
	static Mission currentEvent;
	/** The state panel being shown: its name decides whether labels show (skipLabelState). */
	static Animator currentState;
	/** Label of the points currency in shop lists. */
	static String pointsType = "";
	/** Mission slot states. */
	private static int[] missionStates = new int[16];

	static int getStatValue(short[] stats, int key) {
		return stats != null && key >= 0 && key < stats.length ? stats[key] : 0;
	}

	static void setStatValue(short[] stats, int key, int value) {
		if (stats != null && key >= 0 && key < stats.length) {
			stats[key] = (short) value;
		}
	}

	/** Character data of list id: 0 the player, 1 the character being talked to. */
	static Animator getAnimator(int id) {
		return id == 1 ? talkingAnimator : player;
	}

	/** The character the open form shows (the talked-to one, else the player). */
	static Animator getCurrentAnimator() {
		return talkingAnimator != null ? talkingAnimator : player;
	}

	/** The slot grid (type 5) shows one slot: the piece the secondary character wears at 5, empty without one. */
	static void loadSlotItems(Animator character) {
		slotItems = new CWidgetBase[] {character != null && character.wornPieces != null ? character.wornPieces[5] : null};
	}

	/** Clears the list (every slot). */
	static void resetItems(Object[] list) {
		for (int i = 0; i < list.length; i++) {
			list[i] = null;
		}
	}

	/**
	 * Item list (count read by the caller into bagCount or storageCount): per entry a slot byte and a 16-bit
	 * id, then what the item's class reads: a stack (category 2) its 16-bit count, equipment (3)
	 * its state, a skill book (9) its entries. The slot is the item's owner id.
	 */
	static int readItems(CWidgetBase[] list, byte[] data, int offset, int listType, int mode) {
		int count = listType == 0 ? bagCount : storageCount;
		resetItems(list);
		for (int i = 0; i < count; i++) {
			int slot = readUByte(data, offset);
			int id = readUShort(data, offset + 1);
			offset += 3;
			CWidgetBase item;
			switch (CWidgetBase.mapCategory(id)) {
			case 2:
				item = new Skill2(id, slot, readUShort(data, offset), 0);
				offset += 2;
				break;
			case 3:
				Role role = new Role(id, slot, -1, -1);
				offset = role.readState(data, offset);
				item = role;
				break;
			case 9:
				Skill skill = new Skill(id, slot);
				offset = skill.readEntries(data, offset);
				item = skill;
				break;
			default:
				item = CWidgetBase.createSprite(id);
				break;
			}
			if (slot < list.length) {
				list[slot] = item;
			}
		}
		return offset;
	}

	/** Equipment: a count byte, then per entry a slot byte and a 16-bit id. */
	static int readEquips(Skill[] list, byte[] data, int offset, int type, int mode) {
		int count = readUByte(data, offset++);
		for (int i = 0; i < count; i++) {
			int slot = readUByte(data, offset);
			int id = readUShort(data, offset + 1);
			offset += 3;
			if (slot < list.length) {
				list[slot] = id > 0 ? new Skill(id, slot) : null;
			}
		}
		return offset;
	}

	/** One learned skill: SkillSprite's 14-byte record; index becomes its slot. */
	static int readLearnedSkill(SkillSprite[] list, int index, byte[] data, int offset) {
		list[index] = new SkillSprite();
		return list[index].readFrom(data, offset, index);
	}

	/** Name group n (1 friends, 2 members, 3 applicants): a count, then packet strings ([u8 L][L - 1 bytes UTF-8][0]). */
	static int readGroup(byte[] data, int offset, int group) {
		int count = readUByte(data, offset++);
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			int length = readUByte(data, offset);
			names[i] = length > 1 ? decodeUTF8(data, offset + 1, length - 1) : "";
			offset += 1 + length;
		}
		if (group == 1) {
			friendNames = names;
		} else if (group == 2) {
			memberNames = names;
		} else {
			applicantNames = names;
		}
		return offset;
	}

	static boolean isFriend(String name) {
		if (friendNames != null) {
			for (int i = 0; i < friendNames.length; i++) {
				if (sameText(friendNames[i], name)) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean hasTeam() {
		return memberCount > 0;
	}

	/** The player leads the team when the first member is the player. */
	static boolean isTeamLeader() {
		return hasTeam() && members != null && members.length > 0 && members[0] == player;
	}

	static void onUnionChanged() {
		refreshPanel(22);
	}

	private static int countUsed(Object[] list) {
		int n = 0;
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i] != null) {
				n++;
			}
		}
		return n;
	}

	static int usedBagCount() {
		return countUsed(Animator.bagSlots);
	}

	static int usedStorageCount() {
		return countUsed(Animator.storageSlots);
	}

	static int getItemCount() {
		return usedBagCount();
	}

	/** Items of id in the bag. */
	static int countOf(int id) {
		int n = 0;
		for (int i = 0; i < Animator.bagSlots.length; i++) {
			if (Animator.bagSlots[i] != null && Animator.bagSlots[i].id == id) {
				n++;
			}
		}
		return n;
	}

	/** Bag items can be linked into chat. */
	static boolean isInsertable(CWidgetBase item) {
		return item != null && selectedItem > 0;
	}

	static void resetSelection() {
		selectedItem = 0;
		selectedItemId = -1;
	}

	static void notifySelectionChanged() {
		requestRedraw();
	}

	/** The object box page shows bag position index page: page ids count from 1. */
	static int getObjectIndexByPageId(int page) {
		return page - 1;
	}

	/** 1 when the page's bag position holds an item (managed), else 0. */
	static int getObjectManageStateByPageId(int page) {
		int index = getObjectIndexByPageId(page);
		return bagPositions != null && index >= 0 && index < bagPositions.length && bagPositions[index] >= 0 ? 1 : 0;
	}

	/** A link in text: "form:id" opens main form id, anything else goes to the web page. */
	static void openLink(String link, int x, int y, CForm form) {
		if (link.startsWith("form:")) {
			openScreen(Integer.parseInt(link.substring(5)));
		} else {
			((QQXL) context).openWebView(link);
		}
	}

	static String describe(Animator character, boolean full) {
		String text = character.getName() + " Lv." + character.level;
		return full ? text + "\n" + describeRank(character) : text;
	}

	static String describeRank(Animator character) {
		return hasTitleKey(character) ? titleKeyName(character.titleKey) : "";
	}

	static boolean hasTitleKey(Animator character) {
		return character.titleKey > 0;
	}

	static boolean hasSpecialState(Animator character) {
		return character.hasFlag(9);
	}

	static boolean isExtendedRange(Animator character) {
		return character.hasFlag(10);
	}

	/** A role's name, and whose it is when owner is another character. */
	static String describeRole(Role role, Animator owner) {
		String text = role.getName();
		return owner != null && owner != player ? text + " (" + owner.getName() + ")" : text;
	}

	static String describeSkill(Skill skill) {
		return skill.getName();
	}

	/** Appearance part ids (10) of the character's equipment, -1 for none. */
	static int[] computeAppearance(Animator character, boolean full) {
		int[] parts = new int[10];
		fill(parts, -1);
		for (int i = 0; character.equipment != null && i < character.equipment.length && i < parts.length; i++) {
			if (character.equipment[i] != null) {
				parts[i] = character.equipment[i].id;
			}
		}
		return parts;
	}

	static void applyAppearancePart(int part, int id, boolean immediate) {
		loadAppearancePart(part, (byte) id, immediate ? 1 : 0);
	}

	/** Loads the sprite of appearance part id (sprites 16.. in sprites.pack). */
	static void loadAppearancePart(int part, byte id, int mode) {
		if (id >= 0) {
			getSprite(16 + (id & 0x1F));
		}
	}

	static void applyOutfit(int id, boolean immediate) {
		loadOutfit(id, immediate ? 1 : 0);
	}

	static void loadOutfit(int id, int mode) {
		if (id >= 0) {
			getSprite(48 + (id & 0xF));
		}
	}

	static void refreshBody(Animator character) {
		if (character != null) {
			getBodySprite(character, true);
		}
		requestRedraw();
	}

	/** Moves the object box animation on one frame. */
	static void updateAnimation(AnimPlayer animation, boolean animate) {
		if (animate) {
			animation.advance();
		}
	}

	static boolean checkSkill(SkillSprite skill) {
		return player != null && skill.getTier() <= player.level;
	}

	/** Casts skill of owner: a command to the server (5 = skill). */
	static void castSkill(int ownerId, boolean auto) {
		executeCommand(new int[] {5, ownerId, auto ? 1 : 0}, true);
	}

	static void triggerSkill5() {
		castSkill(5, false);
	}

	static void triggerSkill59() {
		castSkill(59, false);
	}

	static void cancelActions() {
		pendingCommand = -1;
	}

	static void completeMission(int id) {
		executeCommand(new int[] {6, id}, true);
	}

	static void setMissionState(int slot, int state) {
		if (slot >= 0 && slot < missionStates.length) {
			missionStates[slot] = state;
		}
		refreshPanel(27);
	}
}
