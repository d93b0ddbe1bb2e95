/*
 * A full-screen 240x320 Canvas holds its loading flow, its message panels and several drawing
 * helpers, with nearly all state in static fields shared across calls. loadStep and renderState
 * are step machines: each call paints one frame, runs the step chosen by actionTimer and then
 * increments it. loadStep brings in the startup resources and ends by calling setScreen(3).
 * renderState frees menu assets, resets the round and loads the game assets, ending by calling
 * setScreen(9). showMessage wraps text into messages and computes the clip rectangle that
 * drawMessage later paints with drawPanel.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class DisplayState extends Canvas implements Runnable {

	private static long startTime = 0;
	/**
	 * Wrapped lines built by showMessage; drawMessage shows pageStep of them starting at
	 * scrollOffset2.
	 */
	private static String[] messages;

	private static int stateTimer = 0;
	private int lastMenuIndex = -1;
	private static int cursor = 0;
	private static int hintCount = 0;

	private static Random random = new Random();

	/**
	 * Lines shown per message page; showMessage always resets it to 2, which fixes the panel
	 * height at 2*15+9 = 39.
	 */
	private static int pageStep = 2;

	private static int scrollOffset2 = 0;

	private static SpriteSheet textRenderer = null;

	private static int difficultyLevel = 0;
	private static boolean hasImageSupport = false;
	private static boolean soundEnabled = false;
	private static boolean flagD = false;
	private static SpriteSheet mmgSprite = null;
	private SpriteSheet backgroundSprite2 = null;
	private SpriteSheet activePanel = null;
	private static SpriteSheet bigFont = null;
	private static SpriteSheet introSprite = null;
	private static SpriteSheet hudLayer = null;
	private static SpriteSheet hbSprite = null;
	private static SpriteSheet backgroundImage = null;
	private static SpriteAnimator activeSprite = null;
	private static SpriteAnimator bannerImage = null;
	private static SpriteAnimator overlayAnim = null;
	private static SpriteAnimator boardLeftAnimation = null;
	private static SpriteAnimator boardRightAnimation = null;
	private static SpriteSheet backgroundSprite3 = null;
	private static SpriteSheet boardImageAlt = null;
	private static SpriteAnimator boardTiles = null;
	private static SpriteAnimator boardTilesAlt = null;
	private static SpriteSheet extraSprite1 = null;
	private static SpriteSheet barSprite = null;
	private static SpriteSheet femaleSecondSprite = null;
	private static SpriteSheet boardImage = null;
	private static SpriteSheet bodyListB = null;
	private static SpriteSheet titleBar = null;
	private static SpriteAnimator liAnimation = null;
	private static SpriteSheet cursorSprite = null;
	private static SpriteSheet cursorImage = null;
	private static SpriteSheet cardSprite = null;
	private static SpriteAnimator scoreLeftAnim = null;
	private static SpriteAnimator scoreRightAnim = null;
	private static SpriteAnimator leftArrow = null;
	private static SpriteAnimator rightArrow = null;
	private static SpriteAnimator carTitle = null;
	private static SpriteAnimator bottomArrow = null;
	private static SpriteSheet mmSprite = null;
	private static SpriteSheet backSprite = null;
	private static SpriteSheet audienceSprite = null;
	private SpriteAnimator audienceAnim = null;
	private static SpriteSheet arrowSprites = null;
	private SpriteAnimator audienceSecondAnim = null;
	private static SpriteSheet buttonSprites = null;
	private static SpriteSheet cursorSprites = null;
	private SpriteSheet boSprite = null;
	private SpriteSheet bannerSprite = null;
	/**
	 * Seven animators on bannerSprite, all created by renderState step 25 once /PT is loaded.
	 */
	private SpriteAnimator[] views = new SpriteAnimator[7];
	private static SpriteSheet bSprite = null;
	private static SpriteSheet cardSprite2 = null;
	private static SpriteAnimator cbAnim = null;
	private static SpriteSheet cardSprite3 = null;
	private static SpriteSheet cardSprite4 = null;
	private static SpriteAnimator congratsAnim = null;
	private static SpriteSheet bannerPanel = null;
	private static SpriteAnimator confirmButton = null;

	private static boolean hasPendingRedraw = false;

	private static boolean isGameOver = false;
	private static int difficulty = 1;
	/**
	 * Indexed by difficulty - 1, so difficulty 1 maps to 6 and difficulty 5 or more maps to 1.
	 */
	private static final int levelSizes[] = {
			6, 5, 4, 3, 1, 1, 1, 1, 1
	};
	/**
	 * Starts at levelSizes[0] = 6 because difficulty starts at 1.
	 */
	private static int cardsLeft = levelSizes[difficulty - 1];

	private static String loadedSection = null;
	private static long idleTicks = 0;
	private static int screenState = 0;

	private static SpriteSheet borderSprite = null;
	private static SpriteAnimator barAnim = null;
	private static byte binaryData[];
	private static SpriteSheet bodySprites[];

	private static int blinkTimer;
	private static int fadeTimer;
	private static boolean needsRedraw;

	private static int cursorRow;

	private static int animTarget;

	private static boolean bonusRound;
	private static int animFrames;
	private static boolean cardRevealed[];

	private static int anim;
	private static int bonusY;

	private static int dialogType;
	private static int cheatSlot;

	/**
	 * clipX..clipH hold the message panel rectangle that showMessage computes.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static int alertCount;

	private static boolean drawButtonFrame;
	private static SpriteSheet bgSprite2;
	private static SpriteAnimator carouselWidget;
	private static SpriteSheet partnerLogoSprite;
	private static Image logoImage;

	private static boolean confirmPending;

	private static SpriteSheet digitSprite;
	private static SpriteSheet backgroundSprite;
	private static SpriteAnimator counterWidget;

	private static int frameColor;
	private static int fillColor;
	/**
	 * Shared step counter for both loadStep and renderState; drawProgressBar also reads it to size
	 * its fill.
	 */
	private static int actionTimer;

	private static int soundMode;
	private static int lastScore;
	private static boolean gameOver;
	private static boolean flagG;
	private static boolean isMultiplayer;
	private static boolean flagI;
	private static boolean isTutorial;
	private static int bestLevel;
	private static int currentLevel2;

	private static String player2Name;
	private static int altLocale;
	private static int colorA;
	private static int colorB;
	private static int colorC;
	private static int boardFrame;
	/**
	 * Read in groups of four (colorA, colorB, colorC, boardFrame) starting at a slot that
	 * renderState step 0 picks.
	 */
	private static final int paletteTable[];

	private int altScore = 0;
	private int activeCount = 0;
	/**
	 * Five entries per level, addressed as currentLevel2 * 5 + i.
	 */
	private static int[] activeFlags;
	private static PlayerProfile networkClient;

	private static String[] strings;

	private static InputStream dataStream;
	/**
	 * When set, loadStep reads the whole chunk into a byte array and parses it from memory instead
	 * of from dataStream.
	 */
	private static boolean compressedFlag;

	private static byte[] configBytes;

	/**
	 * alertIndex -1 means no prefix; any other value prepends strings[alertIndex] before tags are
	 * resolved and the text is wrapped to width with bigFont. Worked example: width 200 wraps at
	 * 200, widens to 212, height 39, clipX = 120 - 106 = 14, clipY = 47 - 39 - 4 = 4.
	 */
	private static void showMessage(int alertIndex, String text, int width, int extra) {
		messages = null;
		if (alertIndex != -1) {
			messages = bigFont.wrapText(resolveTags(strings[alertIndex] + text), width);
		} else {
			messages = bigFont.wrapText(resolveTags(text), width);
		}
		pageStep = 2;
		alertCount = alertIndex;
		scrollOffset2 = 0;
		// Widened only after wrapping, so the text keeps the requested width while the panel gains
		// 6 pixels on each side, matching the side insets drawPanel clips to.
		width += 12;
		int height = (pageStep * 15) + 9;
		clipX = 120 - (width >> 1);
		// Places the panel so that its bottom edge always lands at y 43, whatever its height.
		clipY = 47 - height - 1 - 3;
		clipW = width;
		clipH = height;
		needsRedraw = true;
	}

	/**
	 * The text is always centered at x 120 no matter what left is; lines start 6 pixels below the
	 * top and are spaced 15 apart.
	 */
	private void drawMessage(Graphics graphics, int left, int top, int width, int height) {
		drawPanel(graphics, left, top, width, height, false, 0);
		String[] items = messages;
		Graphics g = graphics;
		top += 6;
		for (int i = scrollOffset2; i < scrollOffset2 + pageStep; i++) {
			// Skips indices past the end, so the last page may show fewer than pageStep lines.
			if (i < items.length) {
				bigFont.setPalette(0);
				bigFont.drawString(g, items[i], 120, top, 1);
				top += 15;
			}
		}
	}

	/**
	 * Assembles a framed box from buttonSprites modules: module 0 tiles the top and bottom edges,
	 * module 1 tiles the sides and module 2 supplies the corners. The interior is solid white, or
	 * a white pattern carrying alpha when tinted. Saved colors are restored at the end only when
	 * tinted.
	 */
	private static void drawPanel(Graphics graphics, int left, int top, int width, int height, boolean tinted, int alpha) {
		if (tinted) {
			buttonSprites.saveColors();
			buttonSprites.setAlpha(alpha);
		}
		graphics.setClip(left, top, width, height);
		int tileW = buttonSprites.moduleWidth(0);
		int tileH = buttonSprites.moduleHeight(1);
		int rowY = top + buttonSprites.moduleHeight(0);
		int cursorX = left;
		int inset = buttonSprites.moduleWidth(1);
		graphics.setClip(0, 0, 240, 320);
		// Edge tiles are clipped 6 pixels in from each side so they leave room for the corner
		// modules.
		graphics.setClip(left + 6, top, width - 12, height);
		int right = cursorX + width;
		for (; cursorX < right; cursorX += tileW) {
			buttonSprites.paintModule(graphics, 0, 0, cursorX, top, 0, 0, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		int bottom = rowY + height;
		// Side tiles are clipped 6 pixels short of the bottom so they stop before the bottom edge
		// row.
		graphics.setClip(left, top, width, height - 6);
		for (; rowY < bottom; rowY += tileH) {
			buttonSprites.paintModule(graphics, 0, 1, left, rowY, 0, 0, 0);
			if (tinted) {
				// Puts alpha in the top byte over white; for example alpha 0x80 gives 0x80FFFFFF.
				fillPattern((alpha & 0xff) << 24 | 0xffffff);
				fillClipped(graphics, left + inset, rowY, width - inset, tileH);
			} else {
				graphics.setColor(-1);
				graphics.fillRect(left + inset, rowY, width - inset, tileH);
			}
			// Uses the same side module at the right edge, drawn with transform argument 1.
			buttonSprites.paintModule(graphics, 0, 1, left + width, rowY, 1, 0, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setClip(left, top, width, height);
		// Four corners
		buttonSprites.paintModule(graphics, 0, 2, left, top, 0, 0, 0);
		buttonSprites.paintModule(graphics, 0, 2, left + width, top, 1, 0, 0);
		buttonSprites.paintModule(graphics, 0, 2, left, top + height, 2, 0, 0);
		buttonSprites.paintModule(graphics, 0, 2, left + width, top + height, 3, 0, 0);
		graphics.setClip(0, 0, 240, 320);
		graphics.setClip(left + 6, top, width - 12, height);
		int rightEdge = left + width;
		for (int cx = left; cx < rightEdge; cx += tileW) {
			buttonSprites.paintModule(graphics, 0, 0, cx, top + height, 2, 0, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		if (drawButtonFrame) {
			// Blink frames 0, 4 and 11 draw the cursor at x 94 and frame 7 draws it at x 84. On
			// other frames it stays at x 94 only while screenState is 8, so it appears to jump.
			if (blinkTimer == 0 || blinkTimer == 4 || blinkTimer == 11) {
				cursorSprites.paintModule(graphics, 0, 0, 94, top + height - 2, 0, 0, 0);
			} else if (blinkTimer == 7) {
				cursorSprites.paintModule(graphics, 0, 0, 84, top + height - 2, 0, 0, 0);
			} else if (screenState == 8) {
				cursorSprites.paintModule(graphics, 0, 0, 94, top + height - 2, 0, 0, 0);
			}
		}
		int iconW = cardSprite.frameWidth(cardSprite.animFrame(19, 0));
		int iconH = cardSprite.frameHeight(cardSprite.animFrame(19, 0));
		// The icon from animation 19 sits two icon widths and heights in from the bottom-right
		// corner, and only on untinted framed panels.
		if (!tinted && drawButtonFrame) {
			cardSprite.paintAnimFrame(graphics, 19, 0, left + width - (iconW << 1), top + 2 + height - (iconH << 1), 0, 0, 0);
		}
		if (tinted) {
			buttonSprites.restoreColors();
		}
	}

	/**
	 * The x argument is ignored and every panel starts at x 6. The cursor and icon are suppressed
	 * for this draw, and drawButtonFrame is always true afterwards whatever it was before.
	 */
	private static void drawBorderlessPanel(Graphics graphics, int ignoredX, int top, int width, int height, boolean tinted, int alpha) {
		drawButtonFrame = false;
		drawPanel(graphics, 6, top, width, height, tinted, alpha);
		drawButtonFrame = true;
	}

	// Loads one group of resources per call while the splash is shown
	private void loadStep(Graphics graphics) {
		// Every step repaints the splash first, centered at (120, 160), so the screen stays drawn
		// while that step's loading blocks.
		fillWhite(graphics);
		backgroundSprite2.paintFrame(graphics, 0, 240 >> 1, 320 >> 1, 0, 0, 0);

		switch (actionTimer++) {
		case 0:
			SpriteSheet.setOption(0, 15);
			SpriteSheet.setOption(2, 16);
			openResource("/BIN");
			// The /BIN block becomes data shared by every SpriteSheet, so it has to be loaded
			// before any loadLayer call in later steps.
			SpriteSheet.sharedData = readBlock(0);
			closeStream();

			clearStrings();
			String path = "/TEXT";
			clearStrings();
			openResource(path);
			seekChunk(0);
			if (compressedFlag) {
				byte[] bytes = readBlock(0);
				ByteArrayInputStream stream;
				readStringTable(stream = new ByteArrayInputStream(bytes));
			} else {
				readStringTable(dataStream);
			}
			closeStream();
			cacheStrings();
			// Strings are only valid after this step; showMessage and every later strings[...]
			// lookup depend on it.
			strings = getAllStrings();
			break;

		case 1:
			syncSaveRecord(false);
			openResource("/ENDEMOL");
			(partnerLogoSprite = loadLayer(0, 0)).cacheImages(0, 0, -1, -1);
			partnerLogoSprite.freeRawData();
			closeStream();
			// A value of 1 at offset 4 of the config triggers a sync of the score record on top of
			// the save record.
			if (configBytes[4] == 1) {
				syncScoreRecord(false);
			}
			openResource("/SP");
			activePanel = loadLayer(0, 0);
			activePanel.setCacheMode(2);
			closeStream();
			break;

		case 2:
			openResource("/MMG");
			(mmgSprite = loadLayer(0, 0)).setCacheMode(2);
			mmgSprite.setPalette(1);
			closeStream();
			// ButtonHelper is set up with the 240x320 screen size; the difficulty level and image
			// support are read back from it right away.
			ButtonHelper.init(GloftAPOAL.instance, this, 240, 320);
			difficultyLevel = ButtonHelper.getDifficultyLevel();
			hasImageSupport = ButtonHelper.supportsImages();
			if (!soundEnabled && hasImageSupport) {
				try {
					logoImage = Image.createImage("/new.png");
				} catch (Exception ex) {
					Exception err = ex;
					ex.toString();
				}
			}
			String xPlayerUrl = ((MIDlet) GloftAPOAL.instance).getAppProperty("XPlayerURL");
			String ggiProperty = ((MIDlet) GloftAPOAL.instance).getAppProperty("GGI");
			flagD = false;
			if (xPlayerUrl != null && xPlayerUrl.length() > 0 && ggiProperty != null && ggiProperty.length() > 0
					&& xPlayerUrl.indexOf("http://") != -1) {
				flagD = true;
			}
			String scoreSendingProperty;
			if ((scoreSendingProperty = ((MIDlet) GloftAPOAL.instance).getAppProperty("HAS-SCORE-SENDING")) != null) {
				flagD = flagD && scoreSendingProperty.equals("1");
			} else {
				flagD = false;
			}
			if (flagD) {
				networkClient = new PlayerProfile(GloftAPOAL.instance);
			} else {
				break;
			}
			break;

		case 3:
			openResource("/F");
			// Layer 1 becomes the message font used by showMessage and drawMessage; layer 0 draws
			// the loading caption in renderState.
			bigFont = loadLayer(1, 0);
			textRenderer = loadLayer(0, 0);
			closeStream();
			break;

		case 4:
			openResource("/MT");
			digitSprite = loadLayer(0, 0);
			backgroundSprite = loadLayer(1, 0);
			closeStream();
			counterWidget = new SpriteAnimator(digitSprite);
			break;

		case 5:
			openResource("/SOUND");
			loadSounds();
			closeStream();
			openResource("/EP");
			(bgSprite2 = loadLayer(0, 0)).cacheImages(0, 0, -1, -1);
			bgSprite2.freeRawData();
			carouselWidget = new SpriteAnimator(bgSprite2);
			closeStream();
			break;

		case 6:
			bodySprites = new SpriteSheet[3];
			openResource("/BN");
			for (int index = 0; index < 3; index++) {
				bodySprites[index] = loadLayer(index + 0, 0);
			}
			closeStream();
			openResource("/PHE");
			(borderSprite = loadLayer(0, 0)).cacheImages(0, 0, -1, -1);
			borderSprite.freeRawData();
			(barAnim = new SpriteAnimator(borderSprite)).setAnimation(0, 0);
			closeStream();
			break;

		case 7:
			openResource("/M0");
			(cardSprite = loadLayer(0, 0)).setCacheMode(0);
			(cursorSprite = loadLayer(1, 0)).cacheImages(0, 0, -1, -1);
			cursorSprite.freeRawData();
			(cursorImage = loadLayer(2, 0)).cacheImages(0, 0, -1, -1);
			cursorImage.freeRawData();
			closeStream();
			// All six animators share cardSprite and each keeps its own animation and position;
			// drawTitleBar uses the two score ones.
			scoreLeftAnim = new SpriteAnimator(cardSprite);
			scoreRightAnim = new SpriteAnimator(cardSprite);
			leftArrow = new SpriteAnimator(cardSprite);
			rightArrow = new SpriteAnimator(cardSprite);
			carTitle = new SpriteAnimator(cardSprite);
			bottomArrow = new SpriteAnimator(cardSprite);
			break;

		case 8:
			openResource("/MM");
			(mmSprite = loadLayer(0, 0)).setCacheMode(2);
			closeStream();
			break;

		case 9:
			openResource("/LI");
			(titleBar = loadLayer(0, 0)).cacheImages(0, 0, -1, -1);
			titleBar.freeRawData();
			liAnimation = new SpriteAnimator(titleBar);
			closeStream();
			openResource("/D");
			// drawPanel depends on these two sheets, so no message panel can be drawn before this
			// step.
			buttonSprites = loadLayer(0, 0);
			cursorSprites = loadLayer(1, 0);
			closeStream();
			break;

		case 10:
			openResource("/PRS_M");
			// Both character sets are loaded here; renderState step 0 later drops the one that is
			// not needed.
			backgroundSprite3 = loadLayer(0, 0);
			barSprite = loadLayer(1, 0);
			boardImage = loadLayer(2, 0);
			(boardTiles = new SpriteAnimator(backgroundSprite3)).setAnimation(0, 1);
			boardTiles.setPosition(0, 0);
			closeStream();
			openResource("/PRS_F");
			boardImageAlt = loadLayer(0, 0);
			femaleSecondSprite = loadLayer(1, 0);
			bodyListB = loadLayer(2, 0);
			(boardTilesAlt = new SpriteAnimator(boardImageAlt)).setPosition(0, 0);
			boardTilesAlt.setAnimation(0, 1);
			closeStream();
			break;

		case 11:
			// The splash sheet is released and control moves to screen 3 with the idle counter and
			// cheat buffer reset.
			backgroundSprite2 = null;
			setScreen(3);
			idleTicks = 0;
			resetCheatBuffer();
			break;
		}
	}

	/**
	 * Clears the game-only sprites so the null checks in renderState steps 21 to 31 load them
	 * again. The arrow, HB and DSG sheets are disposed before their references are dropped.
	 */
	private void releaseResources() {
		if (boardLeftAnimation != null) {
			boardLeftAnimation = null;
		}
		if (boardRightAnimation != null) {
			boardRightAnimation = null;
		}
		if (cbAnim != null) {
			cbAnim = null;
		}
		if (audienceAnim != null) {
			audienceAnim = null;
		}
		audienceSprite = null;
		if (audienceSecondAnim != null) {
			audienceSecondAnim = null;
		}
		if (arrowSprites != null) {
			arrowSprites.dispose();
		}
		arrowSprites = null;
		bSprite = null;
		cardSprite2 = null;
		cardSprite3 = null;
		for (int index = 0; index < views.length; index++) {
			if (views[index] != null) {
				views[index] = null;
			}
		}
		bannerSprite = null;
		if (overlayAnim != null) {
			overlayAnim = null;
		}
		hudLayer = null;
		activeSprite = null;
		backgroundImage = null;
		if (hbSprite != null) {
			hbSprite.dispose();
		}
		hbSprite = null;
		boSprite = null;
		if (backSprite != null) {
			backSprite.dispose();
		}
		backSprite = null;
		if (congratsAnim != null) {
			congratsAnim = null;
		}
		cardSprite4 = null;
		if (confirmButton != null) {
			confirmButton = null;
		}
		bannerPanel = null;
		extraSprite1 = null;
	}

	private void resetState() {
		dialogType = 0;
		stateTimer = 0;
		isGameOver = false;
		bonusRound = false;
		hasPendingRedraw = false;
		altScore = 0;
		gameOver = false;
		// cardsLeft is set back to the level 1 size before shuffleOrder runs, and difficulty is
		// then reset to 1 to match.
		cardsLeft = levelSizes[0];
		shuffleOrder();
		difficulty = 1;
		lastScore = 0;
		blinkTimer = -1;
		fadeTimer = 0;
		// abs(nextInt() % 2) is 0 or 1, so cursorRow starts at row 0 or row 7 at random.
		if ((cursorRow = Math.abs(random.nextInt() % 2) * 7) < 0) {
			cursorRow = 0;
		}
	}

	/**
	 * Set 1 frees the /PRS_F group and any other value frees the /PRS_M group, which is the group
	 * that step 33 of renderState does not load for that value.
	 */
	private static void releaseCharacterSet(int set) {
		if (set == 1) {
			boardImageAlt = null;
			boardTilesAlt = null;
			femaleSecondSprite = null;
			bodyListB = null;
		} else {
			backgroundSprite3 = null;
			boardTiles = null;
			barSprite = null;
			boardImage = null;
		}
	}

	// Frees menu resources and loads the game ones step by step
	private void renderState(Graphics graphics) {
		fillBlack(graphics);
		// The title animation and caption are shown only once /LI is loaded; otherwise the
		// progress bar is drawn.
		if (titleBar != null && liAnimation != null) {
			int savedState = textRenderer.getPalette();
			textRenderer.setPalette(3);
			textRenderer.drawString(graphics, strings[17], 240 >> 1, 275, 3);
			textRenderer.setPalette(savedState);
			liAnimation.setAnimation(0, 0);
			liAnimation.setPosition(240 >> 1, 320 >> 1);
			liAnimation.paint(graphics);
		} else {
			drawProgressBar(graphics, 34);
		}
		switch (actionTimer++) {
		// A negative start counts up to 0 with nothing loaded.
		case -2:
		case -1:
			break;

		case 0:
			if (carouselWidget != null) {
				carouselWidget = null;
			}
			bgSprite2 = null;
			if (bannerImage != null) {
				bannerImage = null;
			}
			introSprite = null;
			activeSprite = null;
			if (congratsAnim != null) {
				congratsAnim = null;
			}
			cardSprite4 = null;
			bodySprites = null;
			if (mmgSprite != null) {
				mmgSprite.dispose();
			}
			mmgSprite = null;
			resetState();
			// A random opponent is picked: altLocale is 0 or 1 and the name index is 0..15 added
			// to 262 or 278. The palette slot is 16 * altLocale + 4 * (0..3); for example
			// altLocale 1 with a random value of 2 gives slot 24 and reads entries 24 to 27, and
			// only if slot + 4 fits the table.
			if (isTutorial) {
				int prevAltLocale = altLocale;
				altLocale = Math.abs(random.nextInt() % 2);
				int abs = Math.abs(random.nextInt() % 16);
				player2Name = altLocale == 1 ? strings[abs + 278] : strings[abs + 262];
				int slot;
				if ((slot = 16 * altLocale + (Math.abs(random.nextInt() % 4) << 2)) + 4 <= paletteTable.length) {
					colorA = paletteTable[slot];
					colorB = paletteTable[slot + 1];
					colorC = paletteTable[slot + 2];
					boardFrame = paletteTable[slot + 3];
				}
				// extraSprite1 belongs to one character set, so it is dropped when the opponent's
				// set changes.
				if (prevAltLocale != altLocale) {
					extraSprite1 = null;
				}
				releaseCharacterSet(altLocale);
			} else {
				releaseCharacterSet(soundMode);
			}
			stopAllAudio();
			break;

		case 1:
			if (!isTutorial) {
				// In tutorial mode the game assets stay loaded, and the null checks below skip
				// reloading them.
				releaseResources();
				break;
			}
			break;

		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
			// Spreads nineteen garbage-collection passes, each followed by a 50 ms pause, between
			// freeing and loading.
			System.gc();
			try {
				Thread.sleep(50);
			} catch (Exception ex) {
				break;
			}
			break;

		case 21:
			if (hudLayer == null) {
				openResource("/W1");
				hudLayer = loadLayer(0, 0);
				(overlayAnim = new SpriteAnimator(hudLayer)).setPosition(0, 0);
				closeStream();
			}
			// activeSprite has to be set here because step 29 restarts it when flagI is set.
			activeSprite = overlayAnim;
			break;

		case 22:
			if (hbSprite == null) {
				openResource("/HB");
				(hbSprite = loadLayer(0, 0)).setCacheMode(2);
				closeStream();
			} else {
				break;
			}
			break;

		case 23:
			if (bSprite == null) {
				openResource("/B");
				bSprite = loadLayer(0, 0);
				closeStream();
			} else {
				break;
			}
			break;

		case 24:
			if (cardSprite2 == null || cardSprite3 == null) {
				if (cardSprite2 == null) {
					openResource("/CB");
					cardSprite2 = loadLayer(0, 0);
					cbAnim = new SpriteAnimator(cardSprite2);
				}
				if (cardSprite3 == null) {
					cardSprite3 = loadLayer(1, 0);
				}
				closeStream();
			} else {
				break;
			}
			break;

		case 25:
			if (bannerSprite == null) {
				openResource("/PT");
				bannerSprite = loadLayer(0, 0);
				for (int index = 0; index < views.length; index++) {
					views[index] = new SpriteAnimator(bannerSprite);
				}
				closeStream();
			}
			if (isTutorial && bannerPanel == null) {
				openResource("/DL");
				bannerPanel = loadLayer(0, 0);
				confirmButton = new SpriteAnimator(bannerPanel);
				closeStream();
			} else {
				break;
			}
			break;

		case 26:
			if (backgroundImage == null) {
				openResource("/DK");
				backgroundImage = loadLayer(0, 0);
				closeStream();
			} else {
				break;
			}
			break;

		case 27:
			break;

		case 28:
			shuffleOrder();
			break;

		case 29:
			blinkTimer = -1;
			if (flagI) {
				fadeTimer = 1;
				animFrames = 12;
				activeSprite.restart();
				activeSprite.setAnimation(animFrames, 1);
			} else {
				fadeTimer = 0;
			}
			if ((cursorRow = Math.abs(random.nextInt() % 2) * 7) < 0) {
				cursorRow = 0;
			}
			stateTimer = 0;
			break;

		case 30:
			if (audienceSprite == null) {
				openResource("/AUDIENCE");
				audienceSprite = loadLayer(0, 0);
				audienceAnim = new SpriteAnimator(audienceSprite);
				(arrowSprites = loadLayer(1, 0)).setCacheMode(2);
				audienceSecondAnim = new SpriteAnimator(arrowSprites);
				closeStream();
			}
			audienceAnim.restart();
			audienceSecondAnim.restart();
			break;

		case 31:
			if (backSprite == null) {
				openResource("/DSG");
				(backSprite = loadLayer(0, 0)).setCacheMode(2);
				closeStream();
			}
			if (boSprite == null) {
				openResource("/BO");
				boSprite = loadLayer(0, 0);
				boardLeftAnimation = new SpriteAnimator(boSprite);
				boardRightAnimation = new SpriteAnimator(boSprite);
				boardLeftAnimation.setPosition(0, 195);
				// The right board is placed so that the right edge of its animation 4 frame meets
				// x 240.
				boardRightAnimation.setPosition(240 - boSprite.frameWidth(boSprite.animFrame(4, 0)), 195);
				closeStream();
			} else {
				break;
			}
			break;

		case 32:
			break;

		case 33:
			// Tutorial mode loads the full character set for altLocale plus layer 3. Otherwise
			// only layer 3 is loaded, from the set that matches soundMode.
			if (isTutorial) {
				if (altLocale == 1) {
					openResource("/PRS_M");
					if (backgroundSprite3 == null) {
						backgroundSprite3 = loadLayer(0, 0);
						barSprite = loadLayer(1, 0);
						boardImage = loadLayer(2, 0);
						(boardTiles = new SpriteAnimator(backgroundSprite3)).setPosition(0, 0);
						boardTiles.setAnimation(0, 1);
					}
					if (extraSprite1 == null) {
						extraSprite1 = loadLayer(3, 0);
					}
					closeStream();
					break;
				} else if (altLocale == 0) {
					openResource("/PRS_F");
					if (boardImageAlt == null) {
						boardImageAlt = loadLayer(0, 0);
						femaleSecondSprite = loadLayer(1, 0);
						bodyListB = loadLayer(2, 0);
						(boardTilesAlt = new SpriteAnimator(boardImageAlt)).setPosition(0, 0);
						boardTilesAlt.setAnimation(0, 1);
					}
					if (extraSprite1 == null) {
						extraSprite1 = loadLayer(3, 0);
					}
					closeStream();
					break;
				}
				break;
			} else if (soundMode == 1) {
				if (extraSprite1 == null) {
					openResource("/PRS_M");
					extraSprite1 = loadLayer(3, 0);
					closeStream();
					break;
				}
				break;
			} else if (extraSprite1 == null) {
				openResource("/PRS_F");
				extraSprite1 = loadLayer(3, 0);
				closeStream();
				break;
			}
			break;

		case 34:
			System.gc();
			try {
				Thread.sleep(50);
			} catch (Exception ex) {
			}
			syncSaveRecord(false);
			if (isTutorial) {
				// When confirmed on a level below bestLevel, or when flagG is set, that level's
				// five flags are cleared; the count below then holds the nonzero flags that
				// remain.
				if (confirmPending && (currentLevel2 < bestLevel || flagG)) {
					for (int index = 0; index < 5; index++) {
						activeFlags[(currentLevel2 * 5) + index] = 0;
					}
				}
				activeCount = 0;
				for (int index = 0; index < 5; index++) {
					if (activeFlags[(currentLevel2 * 5) + index] != 0) {
						activeCount++;
					}
				}
				// Tutorial mode enters state 13 and otherwise state 0; in both cases multiplayer
				// is cleared and the game moves to screen 9.
				setState(13);
			} else {
				setState(0);
			}
			needsRedraw = false;
			isMultiplayer = false;
			setScreen(9);
			break;
		}
	}

	// Loading bar; the fill is measured against 34 loading steps
	private static void drawProgressBar(Graphics graphics, int progress) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(frameColor);
		graphics.drawRoundRect(69, 304, 101, 3, 2, 2);
		graphics.setColor(fillColor);
		// The fill width comes from actionTimer; for example step 17 gives 1700 / 34 = 50 pixels,
		// half of the 100-pixel track inside the 101-pixel outline.
		graphics.fillRect(70, 305, (actionTimer * 100) / 34, 2);
	}

	private static void drawHeader(Graphics graphics) {
		// Nothing is drawn until loadStep step 4 has loaded digitSprite.
		if (digitSprite != null) {
			digitSprite.paintAnimFrame(graphics, 0, 0, 120, 6, 0, 0, 0);
		}
	}

	private static void drawTitleBar(Graphics graphics, int top, int width, int height) {
		// Integer.MAX_VALUE is 0x7FFFFFFF, which is the same alpha-over-white form drawPanel
		// builds, here with alpha 0x7F; the band extends 2 pixels past the black bar on each side.
		fillPattern(Integer.MAX_VALUE);
		fillClipped(graphics, 0, top - 2, 240, height + 4);
		graphics.setColor(0);
		graphics.fillRect(0, top - 1, 240, height + 2);
		scoreLeftAnim.setAnimation(0, 0);
		// The arrows sit 15 pixels outside a centered span of the given width; for example width
		// 100 puts them at x 55 and x 185, vertically centered on the bar.
		scoreLeftAnim.setPosition(((240 - width) >> 1) - 15, top + (height >> 1));
		scoreLeftAnim.paint(graphics);
		scoreRightAnim.setAnimation(1, 0);
		scoreRightAnim.setPosition(((width + 240) >> 1) + 15, top + (height >> 1));
		scoreRightAnim.paint(graphics);
	}

}
