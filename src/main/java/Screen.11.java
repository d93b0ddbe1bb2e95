/*
 * Runs the game's menu and stage screens on a MIDP canvas and saves progress in record stores.
 * Nearly all state sits in static fields, so draw methods and their update counterparts work
 * through shared counters: menuAnimState picks the screen, loadStage steps the stage intro one
 * resource per frame, and buttonSpacing steps the stage result sequence. drawCurrentState and
 * updateCurrentState dispatch on the same menuAnimState values, so a new state needs a case in
 * both. persistState and persistScores pack fields into one little-endian record each with the
 * read and write helpers, and reading must follow the exact order of writing.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Screen extends Canvas implements Runnable {
	public static Screen instance;
	public static long pressedKeys;
	/**
	 * Wrapped text lines shared by the help, credits and message screens; each draw wraps only
	 * when this is null, so code that changes the text must set it back to null first.
	 */
	public static String[] entries = null;
	public static int stateTimer = 0;
	public static int menuIndex = 0;
	public static Random random = new Random();
	/**
	 * Lines moved per page in updateStageResult, while offset is the first line of the page shown.
	 */
	public static int mode = 2;
	public static int offset = 0;
	public static Sprite font = null;
	/**
	 * getAppProperty returns null when the descriptor lacks the attribute, and the cast needs the
	 * instance to be a MIDlet already set when this class initializes.
	 */
	public static final String appVersion = ((MIDlet) GloftAPOAL.instance).getAppProperty("MIDlet-Version");
	public static int frameCounter = 0;
	private static boolean allReady = false;
	private static Sprite fontBody = null;
	private Sprite fontTitle = null;
	private Sprite activeScreen = null;
	private static Sprite panelB = null;
	public static Sprite backdrop = null;
	public static Sprite2 mainMenu = null;
	public static Sprite2 centerReel = null;
	public static Sprite2 boardLeftView = null;
	public static Sprite bgSpriteD = null;
	public static Sprite backdrop2 = null;
	public static Sprite2 backdropLayer = null;
	public static Sprite bezelA = null;
	public static Sprite backdrop3 = null;
	public static Sprite audienceLayer = null;
	private Sprite2 audienceActor = null;
	private int[] scrollAmounts = new int[7];
	public static int animTick;
	public static int nextScreen = 0;
	public static final int[] labelIds = new int[] { 453, 450, 451, 452 };
	/**
	 * One byte per entry of tileCodes, saved and loaded as raw bytes by persistState, so its
	 * length is part of the record layout.
	 */
	public static byte[] collected = new byte[tileCodes.length];
	public static long bestTimeMs = 0L;
	public static Sprite[] buttons = null;
	public static int curtainY = 0;
	private static int animTimer;
	public static final boolean[] cellRevealed;
	private int freeCount = 24;
	public static boolean needsRedraw;
	public static long elapsedTime2;
	public static int cashLow;
	public static long bankHigh;
	public static int bankLow;
	private static int bannerX;
	private static int bannerY;
	private static int bannerW;
	private static int bannerH;
	public static Sprite cellSprite;
	public static Sprite2 introSprite;
	public static Sprite overlayScene;
	public static boolean menuActive;
	/**
	 * Step counter for drawStageIntro; it rises by one per drawn frame, and 9 or more means
	 * loading is done.
	 */
	private static int loadStage;
	public int cursorMode = 0;
	public static int[] levelTimes;
	public static int[] levelScores;
	public static String playerName;
	public static int bonusLevel;
	public static int answerSlot;
	public static int charCount;
	public static int charPos;
	public static int cursorY2;
	public static int animFrame;
	public static int menuWidth;
	public static int menuHeight;
	public static int gridY;
	private static RecordStore recordStore;
	private static boolean hasSavedData;
	private static boolean allCleared;
	/**
	 * Result for each of the 20 grid cells, indexed by cellIndex minus one; zero means the cell
	 * has no result yet.
	 */
	private static int[] filledRows;
	private static int hitCount;
	private static int missCount;
	private static int comboCount;
	private static int bestCombo;
	private static int coinCount;
	private static int gemCount;
	private static int keyCount;
	private static int shieldCount;
	private static String savedName;
	private static int savedNameLength;
	/**
	 * Byte size of the save buffer in persistState; it must be at least 560 plus collected.length
	 * plus the saved name's length.
	 */
	public static final int levelCount;
	private static String scoreStoreName;
	/**
	 * 2025 ints stored as one 8100-byte record by persistScores.
	 */
	public static int[] frameBuffer;
	/**
	 * Per-cell targets: computeProgressPercent counts a cell as done when its filledRows value
	 * reaches this one.
	 */
	public static final int[] defaultAppearance;
	/**
	 * Screen chosen by drawCurrentState and updateCurrentState: 1 level select, 2 stage result, 4
	 * stage intro, 8 help.
	 */
	private static int menuAnimState;
	/**
	 * Step of the stage result sequence, 0 to 7, moved on by updateStageResult and
	 * advanceStageResult.
	 */
	public static int buttonSpacing;
	/**
	 * Highest unlocked row of the level grid; rows above it draw as locked.
	 */
	public static int cheatLevel;
	/**
	 * Selected row (cheatX) and column (cheatY) of the level grid, in the order cellIndex takes
	 * them.
	 */
	public static int cheatX;
	public static int cheatY;
	public static int currentLevel2;
	public static boolean canContinue;
	private static int menuDefault;
	private static int[] scoreTable;
	public static int faceY;
	public static String[] strings;
	public static int lastByte;
	public static int inputLength;
	public static int inputPos;
	public static int prevKeyB;
	private static byte[] appearanceState;

	/**
	 * Stores the int low byte first and returns the offset just past it, so calls chain as i =
	 * writeInt(data, i, v); e.g. 0x01020304 becomes bytes 04 03 02 01.
	 */
	private static int writeInt(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value & 255);
		buffer[offset++] = (byte) (value >>> 8 & 255);
		buffer[offset++] = (byte) (value >>> 16 & 255);
		buffer[offset++] = (byte) (value >>> 24 & 255);
		return offset;
	}

	/**
	 * Same low-byte-first order over eight bytes; returns the offset plus 8.
	 */
	private static int writeLong(byte[] buffer, int offset, long value) {
		buffer[offset++] = (byte) (int) (value & 255L);
		buffer[offset++] = (byte) (int) (value >>> 8 & 255L);
		buffer[offset++] = (byte) (int) (value >>> 16 & 255L);
		buffer[offset++] = (byte) (int) (value >>> 24 & 255L);
		buffer[offset++] = (byte) (int) (value >>> 32 & 255L);
		buffer[offset++] = (byte) (int) (value >>> 40 & 255L);
		buffer[offset++] = (byte) (int) (value >>> 48 & 255L);
		buffer[offset++] = (byte) (int) (value >>> 56 & 255L);
		return offset;
	}

	/**
	 * Keeps only the low 16 bits, so values above 65535 lose their high part; returns the offset
	 * plus 2.
	 */
	private static int writeShort(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value & 255);
		buffer[offset++] = (byte) (value >>> 8 & 255);
		return offset;
	}

	/**
	 * Reverses writeInt; the offset is passed by value, so callers must add 4 themselves, as
	 * persistState does after each read.
	 */
	private static int readInt(byte[] buffer, int offset) {
		return buffer[(offset++)] & 0xFF | (buffer[(offset++)] & 0xFF) << 8
				| (buffer[(offset++)] & 0xFF) << 16 | (buffer[offset] & 0xFF) << 24;
	}

	/**
	 * Reverses writeLong; callers add 8 to their own offset.
	 */
	private static long readLong(byte[] buffer, int offset) {
		return buffer[(offset++)] & 0xFFL | (buffer[(offset++)] & 0xFFL) << 8
				| (buffer[(offset++)] & 0xFFL) << 16 | (buffer[(offset++)] & 0xFFL) << 24
				| (buffer[(offset++)] & 0xFFL) << 32 | (buffer[(offset++)] & 0xFFL) << 40
				| (buffer[(offset++)] & 0xFFL) << 48 | (buffer[offset] & 0xFFL) << 56;
	}

	/**
	 * Returns 0 to 65535, since both bytes are masked before combining; callers add 2.
	 */
	private static int readShort(byte[] buffer, int offset) {
		return buffer[(offset++)] & 0xFF | (buffer[offset] & 0xFF) << 8;
	}

	/**
	 * Encodes with the platform default charset and copies text.length() bytes, one per character,
	 * returning the offset past them; the length itself must be written before this call.
	 */
	private static int writeString(byte[] buffer, int offset, String text) {
		byte[] bytes = text.getBytes();
		for (int i = 0; i < text.length(); i++) {
			buffer[(offset++)] = bytes[i];
		}
		return offset;
	}

	/**
	 * Decodes length bytes with the default charset, the counterpart of writeString.
	 */
	private static String readString(byte[] buffer, int offset, int length) {
		return new String(buffer, offset, length);
	}

	/**
	 * Saves when save is true, else loads, using the first record of store APOAL, created if
	 * absent. Any exception, including a buffer too small for the layout, is caught and dropped,
	 * so a failed save writes nothing and a failed load keeps the fields read so far and leaves
	 * the rest untouched; with no record, load changes nothing.
	 */
	private static void persistState(boolean save) {
		try {
			recordStore = RecordStore.openRecordStore("APOAL", true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(
					null, null, false);
			if (save) {
				savedNameLength = savedName.length();
				// Layout: 4 flag bytes, 20 ints, counter longs and ints, collected bytes, one
				// bonusLevel byte, 5 appearance bytes, 100 more ints, menuDefault, a 2-byte name
				// length and the name: 560 fixed bytes plus collected.length plus the name, with
				// any spare bytes left zero.
				byte[] data = new byte[levelCount];
				int i = 0;
				data[(i++)] = (byte) (hasSavedData ? 1 : 0);
				data[(i++)] = (byte) (allReady ? 1 : 0);
				data[(i++)] = (byte) (menuActive ? 1 : 0);
				data[(i++)] = (byte) (allCleared ? 1 : 0);
				for (int j = 0; j < 20; j++) {
					i = writeInt(data, i, filledRows[j]);
				}
				i = writeLong(data, i, elapsedTime2);
				i = writeInt(data, i, cashLow);
				i = writeInt(data, i, hitCount);
				i = writeInt(data, i, missCount);
				i = writeInt(data, i, comboCount);
				i = writeInt(data, i, bestCombo);
				i = writeLong(data, i, bankHigh);
				i = writeInt(data, i, bankLow);
				i = writeInt(data, i, coinCount);
				i = writeInt(data, i, gemCount);
				i = writeInt(data, i, keyCount);
				i = writeInt(data, i, shieldCount);
				i = writeLong(data, i, bestTimeMs);
				for (int j = 0; j < collected.length; j++) {
					data[(i++)] = collected[j];
				}
				// Only the low 8 bits survive; on load the byte is sign-extended, so values above
				// 127 come back negative.
				data[(i++)] = (byte) bonusLevel;
				for (int j = 0; j < 5; j++) {
					data[(i++)] = appearanceState[j];
				}
				for (int j = 0; j < 20; j++) {
					i = writeInt(data, i, levelTimes[j]);
				}
				for (int j = 0; j < 20; j++) {
					i = writeInt(data, i, levelScores[j]);
				}
				for (int j = 0; j < 60; j++) {
					i = writeInt(data, i, scoreTable[j]);
				}
				i = writeInt(data, i, menuDefault);
				i = writeShort(data, i, savedNameLength);
				i = writeString(data, i, savedName);
				// Only one record is kept: the first one found is overwritten, otherwise a new one
				// is added.
				if (enumeration.hasNextElement()) {
					int recordId = enumeration.nextRecordId();
					recordStore.setRecord(recordId, data, 0, data.length);
				} else {
					recordStore.addRecord(data, 0, data.length);
				}
			} else if (enumeration.hasNextElement()) {
				// Reads fields in exactly the order written above, moving k by each field's size
				// after reading it.
				int k = 0;
				int recordId = enumeration.nextRecordId();
				byte[] data = recordStore.getRecord(recordId);
				hasSavedData = data[(k++)] != 0;
				allReady = data[(k++)] != 0;
				menuActive = data[(k++)] != 0;
				allCleared = data[(k++)] != 0;
				for (int n = 0; n < 20; n++) {
					filledRows[n] = readInt(data, k);
					k += 4;
				}
				elapsedTime2 = readLong(data, k);
				k += 8;
				cashLow = readInt(data, k);
				k += 4;
				hitCount = readInt(data, k);
				k += 4;
				missCount = readInt(data, k);
				k += 4;
				comboCount = readInt(data, k);
				k += 4;
				bestCombo = readInt(data, k);
				k += 4;
				bankHigh = readLong(data, k);
				k += 8;
				bankLow = readInt(data, k);
				k += 4;
				coinCount = readInt(data, k);
				k += 4;
				gemCount = readInt(data, k);
				k += 4;
				keyCount = readInt(data, k);
				k += 4;
				shieldCount = readInt(data, k);
				k += 4;
				bestTimeMs = readLong(data, k);
				k += 8;
				for (int n = 0; n < collected.length; n++) {
					collected[n] = data[(k++)];
				}
				bonusLevel = data[(k++)];
				for (int n = 0; n < 5; n++) {
					appearanceState[n] = data[(k++)];
				}
				for (int n = 0; n < 20; n++) {
					levelTimes[n] = readInt(data, k);
					k += 4;
				}
				for (int n = 0; n < 20; n++) {
					levelScores[n] = readInt(data, k);
					k += 4;
				}
				for (int n = 0; n < 60; n++) {
					scoreTable[n] = readInt(data, k);
					k += 4;
				}
				menuDefault = readInt(data, k);
				k += 4;
				savedNameLength = readShort(data, k);
				k += 2;
				savedName = readString(data, k, savedNameLength);
				// playerName is capped at 7 characters for display, while savedName keeps the full
				// text for the next save.
				playerName = savedName;
				if (playerName.length() > 7) {
					playerName = playerName.substring(0, 7);
				}
			}
			enumeration.destroy();
		} catch (Exception ex) {
			ex.toString();
		}
		// Closing has its own try so it is still attempted after a read or write failure, and
		// recordStore is cleared so it is only non-null while the store is open.
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
				recordStore = null;
			}
		} catch (Exception ex) {
			ex.toString();
		}
	}

	/**
	 * Saves or loads frameBuffer as 2025 little-endian ints (8100 bytes) in the single record of
	 * the store named scoreStoreName.
	 */
	private static void persistScores(boolean save) {
		RecordStore store = null;
		try {
			RecordEnumeration enumeration = (store = RecordStore.openRecordStore(scoreStoreName,
					true)).enumerateRecords(null, null, false);
			if (save) {
				// Saving needs at least 2025 entries; a null or shorter buffer returns without
				// writing.
				if ((frameBuffer == null) || (frameBuffer.length < 2025)) {
					enumeration.destroy();
					store.closeRecordStore();
					return;
				}
				byte[] data = new byte[8100];
				int i = 0;
				for (int j = 0; j < 2025; j++) {
					i = writeInt(data, i, frameBuffer[j]);
				}
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} else if (enumeration.hasNextElement()) {
				byte[] data = store.getRecord(enumeration.nextRecordId());
				int i = 0;
				// Loading always makes a fresh 2025-entry array, whatever length frameBuffer had
				// before.
				frameBuffer = null;
				frameBuffer = new int[2025];
				for (int j = 0; j < 2025; j++) {
					frameBuffer[j] = readInt(data, i);
					i += 4;
				}
			}
			enumeration.destroy();
		} catch (Exception ex) {
			ex.toString();
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.toString();
		}
	}

	/**
	 * Loads the sprite from /GL on first use and keeps it in fontTitle, then draws frame 0 at
	 * 160,120, the middle of the 320 by 240 area the other screens fill.
	 */
	private void drawTitleScreen(Graphics graphics) {
		drawBase(graphics);
		if (fontTitle == null) {
			loadSpriteFile("/GL");
			fontTitle = loadSprite(0, 0);
			closeStream();
		}
		fontTitle.draw(graphics, 0, 160, 120, 0, 0, 0);
	}

	/**
	 * overlayScene must already be loaded, since this method never loads it.
	 */
	private static void drawSplashScreen(Graphics graphics) {
		drawBase(graphics);
		overlayScene.draw(graphics, 0, 160, 120, 0, 0, 0);
	}

	/**
	 * Wraps strings[62] to 320 pixels once and caches the lines in entries; drawCreditsText shares
	 * that cache, so switching between the two needs entries set to null.
	 */
	private void drawHelpText(Graphics graphics) {
		drawBase(graphics);
		font.setColor(0);
		if (entries == null) {
			entries = font.wrapLines(strings[62], 320);
		}
		drawCenteredLines(graphics, entries, 14, 2, font, false);
	}

	/**
	 * Same as drawHelpText but with strings[61].
	 */
	private void drawCreditsText(Graphics graphics) {
		drawBase(graphics);
		font.setColor(0);
		if (entries == null) {
			entries = font.wrapLines(strings[61], 320);
		}
		drawCenteredLines(graphics, entries, 14, 2, font, false);
	}

	/**
	 * The prompt blinks: animTick % 10 > 5 holds for 6 to 9, so it shows 4 of every 10 ticks.
	 * tickCountdown runs once per drawn frame.
	 */
	private void drawLoadingOverlay(Graphics graphics) {
		drawFrame(graphics, 46, 46);
		if (activeScreen != null) {
			activeScreen.draw(graphics, 0, 0, 0, 0, 0, 0);
		}
		font.setColor(3);
		if (animTick % 10 > 5) {
			font.drawText(graphics, strings[59], 160, 213, 3);
		}
		font.setColor(0);
		tickCountdown();
	}

	/**
	 * Spreads loading over frames: the switch runs on loadStage++, so each call does one step and
	 * moves on, and steps 1 to 3 only show a frame. Until step 9 it shows strings[17] over
	 * backdropLayer once backdrop2 and backdropLayer exist, otherwise a progress bar.
	 */
	private void drawStageIntro(Graphics graphics) {
		clearScreen(graphics);
		if (loadStage < 9) {
			if ((backdrop2 != null) && (backdropLayer != null)) {
				// Keeps the font's palette so the title color does not leak into later draws.
				int i = font.paletteIndex;
				font.setColor(3);
				font.drawText(graphics, strings[17], 160, 67, 3);
				font.setColor(i);
				backdropLayer.setFrame(0, 0);
				backdropLayer.setPosition(160, 120);
				backdropLayer.paint(graphics);
			} else {
				drawProgressBar(graphics, 14);
			}
		}
		switch (loadStage++) {
		case 0:
			stopAllSounds();
			entries = null;
			break;
		case 4:
			entries = null;
			break;
		case 5:
			// Each resource loads only the first time; later passes reuse it and only reset the
			// actor.
			if (audienceLayer == null) {
				loadSpriteFile("/AUDIENCE");
				audienceLayer = loadSprite(0, 0);
				audienceLayer.setLayer(2);
				audienceActor = new Sprite2(audienceLayer);
				closeStream();
			}
			audienceActor.reset();
			break;
		case 6:
			if (panelB == null) {
				loadSpriteFile("/W");
				panelB = loadSprite(0, 0);
				panelB.setBounds(0, 0, -1, -1);
				panelB.update();
				centerReel = new Sprite2(panelB);
				centerReel.setPosition(0, 0);
				closeStream();
			}
			// mainMenu is the same object as centerReel, so the stage result animation plays on
			// the /W sprite.
			mainMenu = centerReel;
			if (backdrop == null) {
				loadSpriteFile("/HB");
				backdrop = loadSprite(0, 0);
				backdrop.setLayer(2);
				closeStream();
			}
			break;
		case 7:
			if (fontBody == null) {
				loadSpriteFile("/MMG");
				fontBody = loadSprite(0, 0);
				fontBody.setLayer(2);
				closeStream();
			}
			fontBody.setColor(0);
			break;
		// After this step loadStage becomes 9, which updateCurrentState waits for before switching
		// to the stage result.
		case 8:
			canContinue = true;
		}
		drawFrame(graphics, 46, 46);
	}

	/**
	 * Draws the screen chosen by menuAnimState; states 2, 5 and 6 also overlay the message banner
	 * whenever entries holds text.
	 */
	private void drawCurrentState(Graphics graphics) {
		switch (menuAnimState) {
		case 1:
			drawLevelSelect(graphics);
			break;
		case 2:
			drawStageResult(graphics);
			break;
		case 4:
			drawStageIntro(graphics);
			break;
		case 8:
			paintHelpScreen(graphics);
		}
		if (((menuAnimState == 2) || (menuAnimState == 5) || (menuAnimState == 6)) && (entries != null)) {
			paintMessage(graphics, bannerX, bannerY, bannerW, bannerH);
		}
	}

	/**
	 * Per-tick logic for the same states; state 4 hands over to state 2 at step 0 once
	 * drawStageIntro has reached step 9. advanceAnimator runs every tick in every state.
	 */
	private void updateCurrentState() {
		switch (menuAnimState) {
		case 1:
			handleNavigation();
			break;
		case 2:
			updateStageResult();
			break;
		case 4:
			if (loadStage >= 9) {
				buttonSpacing = 0;
				menuAnimState = 2;
				playSfx(13);
			}
			break;
		}
		advanceAnimator();
	}

	/**
	 * Steps 0 and 1 show the level number on a panel, step 0 with a blinking prompt and step 1
	 * with a fill whose top byte is curtainY. Step 6 shows only the audience animation; other
	 * steps draw the background and mainMenu, with the curtainY fill in steps 2 and 7 and a frame
	 * after step 3.
	 */
	private void drawStageResult(Graphics graphics) {
		if ((buttonSpacing == 0) || (buttonSpacing == 1)) {
			paintOverlay2(graphics);
			drawPanelQuiet(graphics, 56, 70, 226, 50, true, 90);
			font.setColor(0);
			font.drawText(graphics, new StringBuffer().append(strings[155]).append(" :  ").append(currentLevel2)
					.toString(), 180, 95, 3);
			if (buttonSpacing != 0) {
				fillArray(curtainY << 24);
				drawTiled(graphics, 0, 0, 320, 240);
			} else if (animTick % 10 > 5) {
				font.drawText(graphics, strings[59], 160, 213, 3);
			}
		} else {
			if (buttonSpacing == 6) {
				clearScreen(graphics);
				audienceActor.paint(graphics);
				return;
			}
			paintBackgroundImage(graphics);
			if (buttonSpacing != 7) {
				mainMenu.setPosition(0, 0);
				mainMenu.paint(graphics);
			}
			if ((buttonSpacing == 2) || (buttonSpacing == 7)) {
				fillArray(curtainY << 24);
				drawTiled(graphics, 0, 0, 320, 240);
			} else if (buttonSpacing > 3) {
				drawFrame(graphics, 44, 46);
			}
		}
	}

	/**
	 * Step 0 waits for any key; step 1 raises curtainY by 30 per tick from 8 until it passes 240
	 * (8 ticks, ending at 248); step 2 lowers it by 30 until it drops below 0 (9 ticks, ending at
	 * -22).
	 */
	private void updateStageResult() {
		if (buttonSpacing == 0) {
			if (isKeyHeld(-1L, false)) {
				buttonSpacing = 1;
				curtainY = 8;
			}
			stateTimer = 0;
			return;
		}
		if (buttonSpacing == 1) {
			curtainY += 30;
			if (curtainY > 240) {
				buttonSpacing = 2;
				animTimer = 6;
				mainMenu.reset();
				mainMenu.setFrame(animTimer, 1);
			}
			stateTimer = 0;
			return;
		}
		if (buttonSpacing == 2) {
			curtainY -= 30;
			if (curtainY < 0) {
				buttonSpacing = 3;
				animTimer = 6;
				mainMenu.reset();
				mainMenu.setFrame(animTimer, 1);
			}
			stateTimer = 0;
			return;
		}
		if (buttonSpacing == 3) {
			// stateTimer counts 0 to 5 without advancing, so the step moves on at the seventh
			// tick.
			if (stateTimer++ <= 5) {
				return;
			}
			advanceStageResult();
		} else {
			if (buttonSpacing == 6) {
				if (audienceActor.isDone()) {
					buttonSpacing = 7;
					curtainY = 8;
					stateTimer = 0;
					setFontColor(16);
					loadStage = 0;
				}
				return;
			}
			// Step 7 only keeps raising curtainY; this method moves it to no other step.
			if (buttonSpacing == 7) {
				curtainY += 30;
				if (curtainY > 240) {
					return;
				}
				return;
			}
			if (isKeyHeld(4294967296L, false)) {
				menuIndex = 0;
				nextScreen = 19;
				stopCurrentSound();
				playSfx(20);
				return;
			}
			if (!isKeyHeld(2147483712L, false)) {
				return;
			}
			playSfx(8);
			// Pages through entries mode lines at a time: with 5 lines and mode 2, offset goes 0,
			// 2, 4, and at 4 the test 6 < 5 fails, so the sequence advances. entries must be
			// non-null here.
			if (offset + mode < entries.length) {
				mainMenu.reset();
				// Frame 4 becomes 3 before the mainMenu animation restarts.
				if (animTimer == 4) {
					animTimer = 3;
				}
				mainMenu.setFrame(animTimer, 1);
				offset += mode;
			} else {
				advanceStageResult();
			}
		}

		// Reached after step 3 advances and after a page turn, so each new step or page starts its
		// wait from zero.
		stateTimer = 0;
	}

	/**
	 * Moves steps 3 to 6 on by one, clearing entries so the next message is wrapped afresh, and
	 * restarts mainMenu at frame animTimer.
	 */
	private void advanceStageResult() {
		if (buttonSpacing < 7) {
			entries = null;
			if (buttonSpacing == 3) {
				playSound(1);
				animTimer = 8;
				showMessage(-1, strings[454], 206, 2);
			} else if (buttonSpacing == 4) {
				animTimer = 8;
				String str;
				// Replaces *** in strings[156] with the target of level currentLevel2, which is
				// 1-based and so must lie between 1 and defaultAppearance.length.
				showMessage(-1,
						replaceAll(str = strings[156], "***",
								formatScore(new StringBuffer().append("").append(defaultAppearance[(currentLevel2 - 1)])
										.toString())),
						206, 2);
			} else if (buttonSpacing == 5) {
				playSfx(13);
				audienceActor.setFrame(1, 1);
			}
			buttonSpacing += 1;
			mainMenu.reset();
			mainMenu.setFrame(animTimer, 1);
		}
	}

	/**
	 * Draws a 4-row by 5-column grid, cells 44 pixels apart across from x 52 and 40 down from y
	 * 29. Rows up to cheatLevel show their cells, the row equal to cheatLevel shows introSprite
	 * instead while it plays, and higher rows show the single locked frame 41.
	 */
	private void drawLevelSelect(Graphics graphics) {
		int j = 0;
		int k = 0;
		drawBackground(graphics);
		font.setColor(1);
		font.drawText(graphics, strings[155], 160, 10, 3);
		font.setColor(0);
		needsRedraw = false;
		for (int m = 0, i3 = 0; m < 4; m++) {
			if (cheatLevel >= m) {
				if ((cheatLevel == m) && (introSprite.frameCount > 0) && (!introSprite.isDone())) {
					introSprite.setPosition(52, 29 + k);
					introSprite.paint(graphics);
				} else {
					for (int n = 0; n < 5; n++) {
						// cellIndex is 1-based, so cell runs 0 to 19: frames 1 to 20 draw normal
						// cells and 21 to 40 (0x15 plus cell), over frame 0, the selected one.
						int cell = cellIndex(m, n) - 1;
						if ((m == cheatX) && (n == cheatY)) {
							cellSprite.draw(graphics, 0, 0, 52 + j, 29 + k, 0, 0, 0);
							cellSprite.draw(graphics, (0x15) + cell, 0, 52 + j, 29 + k, 0, 0, 0);
						} else {
							cellSprite.draw(graphics, 1 + cell, 0, 52 + j, 29 + k, 0, 0, 0);
						}
						if (filledRows[cell] != 0) {
							// The badge is aligned to the right and bottom of a 30-pixel cell and
							// pushed 5 pixels lower.
							bezelA.draw(graphics, 0,
									52 + j + 30 - bezelA.frameWidth(0) + 0,
									(29 + k + 30 - bezelA.frameHeight(0)) + (5), 0, 0, 0);
						}
						j += 44;
					}
				}
			} else {
				cellSprite.draw(graphics, 41, 0, 52, 29 + k, 0, 0, 0);
			}
			j = 0;
			k += 40;
		}
		drawPanelQuiet(graphics, 16, 192, 290, 48, true, 70);
		// The bottom panel shows the selected cell's result and its target, or only the target
		// when the cell has no result.
		int score = filledRows[(cellIndex(cheatX, cheatY) - 1)];
		font.setColor(3);
		if (score > 0) {
			font.drawText(graphics, strings[157], 60, 201, 0);
			String s1 = formatScore(new StringBuffer().append("").append(score).toString());
			font.drawText(graphics, s1, 220, 201, 8);
			font.drawText(graphics, strings[158], 60, 216, 0);
			s1 = formatScore2(new StringBuffer().append(""
					+ defaultAppearance[(cellIndex(cheatX, cheatY) - 1)]).toString());
			font.drawText(graphics, s1, 220, 216, 8);
		} else {
			font.drawText(graphics, strings[158], 60, 216, 2);
			String s1 = formatScore2(new StringBuffer().append("").append(defaultAppearance[(cellIndex(cheatX, cheatY) - 1)])
					.toString());
			font.drawText(graphics, s1, 220, 216, 10);
		}
		if (menuActive) {
			drawFrame(graphics, 40, 41);
		}
		font.setColor(1);
		if (!menuActive) {
			drawPanelQuiet(graphics, 16, 48, 290, 144, false, 90);
			String s2 = font.fitText(strings[532], 280);
			font.setColor(0);
			// + binds tighter than >>, so the y is (lineHeight + 240) / 2, e.g. 128 for a 16-pixel
			// line.
			font.drawText(graphics, s2, 160, font.lineHeight() + 240 >> 1, 3, 0, s2.length());
			fillArray(2147483647);
			drawTiled(graphics, 0, 225, 320, 18);
			fillArray(-872415232);
			drawTiled(graphics, 0, 226, 320, 16);
			font.setColor(3);
			if (animTick % 10 > 5) {
				font.drawText(graphics, strings[140], 160, 234, 3);
			}
			font.setColor(0);
		}
	}

	/**
	 * Returns row * 5 + column + 1, a 1-based cell number: row 2, column 3 gives 20 - 10 + 3 + 1 =
	 * 14. Row wraps once, 4 or more to 0 and below 0 to 3; column is not checked.
	 */
	private static int cellIndex(int row, int column) {
		if (row > 3) {
			row = 0;
		} else if (row < 0) {
			row = 3;
		}
		return 20 - (4 - row) * 5 + column + 1;
	}

	/**
	 * Percent of cells whose result meets its target, rounded down: 7 of 20 gives 35. filledRows
	 * must be at least as long as defaultAppearance.
	 */
	private static int computeProgressPercent() {
		int i = 0;
		for (int j = 0; j < defaultAppearance.length; j++) {
			if (filledRows[j] >= defaultAppearance[j]) {
				i++;
			}
		}
		return i * 100 / defaultAppearance.length;
	}

	/**
	 * Scans row by row and selects the first cell with no result; if every cell has one, the
	 * selection stays as it was.
	 */
	private void findFirstOpenCell() {
		int i = 0;
		for (int j = 0; j < 4; j++) {
			for (int k = 0; k < 5; k++) {
				int m = cellIndex(j, k) - 1;
				if (filledRows[m] == 0) {
					cheatY = k;
					cheatX = j;
					return;
				}
			}
		}
	}

}
