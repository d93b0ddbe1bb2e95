/*
 * Runs several screens of a grid-based game on a MIDP Canvas, with nearly all state held in static
 * fields shared by the input handlers and painters. Each screen pairs an update method with a draw
 * method. The update method reads held keys through isKeyHeld and changes state, timers and screen
 * numbers, and the draw method paints from that same state. The screens are a level list, a 4-by-5
 * slot grid, a six-digit amount entry, a result evaluation and a record of five scores per level.
 * dealRound deals random cards and advances difficulty, and handleEditInput turns the entered
 * digits into altScore. updateResult compares altScore with computeReward and the remaining card
 * thresholds, and updatePlacing then stores the score into activeFlags and unlocks the next level.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class DisplayState extends Canvas implements Runnable {
	private static Display display;
	private static long startTime = 0L;
	private static boolean initDone = false;
	private static String[] messages;
	private static int stateTimer = 0;
	private static int cursor = 0;
	private static int menuSelection = 0;
	private static Random random = new Random();
	private static int turnPhase = 2;
	private static int stepCounter = 0;
	private static SpriteSheet textRenderer = null;
	private static String appVersion = ((MIDlet) GloftAPOAL.instance).getAppProperty("MIDlet-Version");
	private static boolean soundEnabled = false;
	private static boolean vibrationEnabled = false;
	private static SpriteSheet hud = null;
	private static SpriteSheet bigFont = null;
	private static SpriteSheet backgroundImage = null;
	private static SpriteAnimator activeSprite = null;
	private static SpriteAnimator bannerImage = null;
	private static SpriteSheet backgroundSprite3 = null;
	private static SpriteSheet cursorSprite = null;
	private static SpriteSheet cardSprite = null;
	private static SpriteAnimator carTitle = null;
	private static SpriteAnimator bottomArrow = null;
	private static SpriteSheet mmSprite = null;
	private static SpriteSheet backSprite = null;
	/**
	 * One animator per dealt card; dealRound restarts the first chosenCards.length of them, so a
	 * round can deal at most 7 cards.
	 */
	private SpriteAnimator[] views = new SpriteAnimator[7];
	private static SpriteSheet cardSprite3 = null;
	private static SpriteSheet cardSprite4 = null;
	private static SpriteSheet bannerPanel = null;
	private static SpriteAnimator confirmButton = null;
	private static int nextScreen = 1;
	private static boolean hasMoved = false;
	private static boolean isGameOver = false;
	private static int difficulty = 1;
	/**
	 * Cards dealt per round, indexed by difficulty; dealRound refills cardsLeft from here after
	 * each round, so rounds deal 6, 5, 4, 3, then 1 from the fifth round on.
	 */
	private static final int[] levelSizes = {6, 5, 4, 3, 1, 1, 1, 1, 1};
	private static int cardsLeft = levelSizes[0];
	private static int lastCard = 0;
	private static int gameMode = 1;
	private static int timer2;
	private static boolean needsRedraw;
	private static int fadeAlpha;
	private static int scrollY;
	private static int modeLevel;
	private static int menuDepth;
	private static int animFrames;
	private static int frameDelay;
	private static boolean[] cardRevealed;
	private static boolean[] cellHidden;
	private static int[] cardValues;
	private static int[] cardThresholds;
	private static int layoutX;
	private static int layoutY;
	private static int layoutWidth;
	private static int layoutHeight;
	private static int layoutGap;
	private int anchorY = 24;
	/**
	 * Candidate cells for the next random pick; pickRandomEntry reads only the first anchorY
	 * entries.
	 */
	private int[] availableCells = new int[24];
	private static boolean dirty2;
	private int pendingRow = 0;
	private int pendingCol = 0;
	private static SpriteSheet bgSprite2;
	private static SpriteAnimator carouselWidget;
	private static boolean helpOpen;
	private static boolean confirmPending;
	private static SpriteSheet backgroundSprite;
	/**
	 * First level index shown in the seven-row list window; cursorX is the cursor's row within
	 * that window (0 to 6) and cursor is its absolute level index.
	 */
	private static int cursorMode;
	private static int cursorX;
	private static int lastScore;
	private static boolean gameOver;
	/**
	 * Per-slot values and thresholds, indexed by slotIndex(row, col) - 1, so 0 to 19.
	 */
	private static int[] activeValues;
	private static int[] thresholds;
	/**
	 * Rows up to and including this index are drawn open in drawGrid.
	 */
	private static int completedRows;
	private static int cursorRow2;
	private static int cursorCol;
	private static boolean isTutorial;
	private static int bestLevel;
	private static int currentLevel2;
	/**
	 * Filled back to front by dealRound, one entry per dealt card.
	 */
	private int[] chosenCards;
	/**
	 * Values 1 to 6 select digits[activeDigit - 1]; 0 selects the OK position.
	 */
	private int activeDigit = 1;
	/**
	 * Entered amount digits, least significant first; -1 marks an empty digit.
	 */
	private int[] digits = new int[6];
	private int altScore = 0;
	private boolean confirmed2 = false;
	private boolean isHighScore = false;
	private boolean dirty = false;
	private static int resultPhase;
	private boolean bonusEarned = false;
	private int activeCount = 0;
	/**
	 * Five score entries per level, stored at level * 5 + entry.
	 */
	private static int[] activeFlags;
	private boolean isNewRecord = false;
	private int editStage = 0;
	/**
	 * Per-level limits for level indexes 0 to 11; sumRowScore / 100 must not exceed the level's
	 * limit for the row to count as a record.
	 */
	private int[] levelCosts = {320000, 280000, 250000, 220000, 210000, 200000, 190000, 180000, 175000, 170000, 165000, 160000};
	private boolean animating = false;
	private static String[] strings;
	private static boolean autoWin;

	/**
	 * Paints the slot grid, an info panel for the selected slot and, unless helpOpen is set, a
	 * help overlay with a blinking prompt.
	 */
	private void drawGrid(Graphics g) {
		int x = 0;
		int y = 0;
		drawBackground(g);
		backgroundSprite.paintFrame(g, 1, 120, 0, 0, 0, 0);
		dirty2 = false;
		// Cells sit 45 pixels apart across and 48 down from (10, 57); x is reset after each row,
		// so row r, col c lands at (10 + 45c, 57 + 48r).
		for (int row = 0; row < 4; row++) {
			// Rows past completedRows draw a single locked strip (frame 41) instead of their
			// slots.
			if (completedRows >= row) {
				if (completedRows == row && carouselWidget.frame > 0 && !carouselWidget.isAtLastFrame()) {
					// the row being unlocked plays its animation instead of its slots
					carouselWidget.setPosition(10, y + 57);
					carouselWidget.paint(g);
				} else {
					for (int col = 0; col < 5; col++) {
						int slot = slotIndex(row, col) - 1;
						// The selected cell draws blank frame 0 with its highlighted frame slot +
						// 21 on top; other cells use frame slot + 1, so each of the 20 slots has
						// one normal and one highlighted frame.
						if (row == cursorRow2 && col == cursorCol) {
							bgSprite2.drawFrame(g, 0, 0, x + 10, y + 57, 0, 0, 0);
							bgSprite2.drawFrame(g, slot + 21, 0, x + 10, y + 57, 0, 0, 0);
						} else {
							bgSprite2.drawFrame(g, slot + 1, 0, x + 10, y + 57, 0, 0, 0);
						}
						// A nonzero value marks the slot as filled; the marker is aligned to the
						// bottom-right corner of the 39-pixel cell and pushed 5 pixels lower.
						if (activeValues[slot] != 0) {
							cursorSprite.paintFrame(g, 0, x + 10 + 39 - cursorSprite.getFrameWidth(0), y + 57 + 39 - cursorSprite.getFrameHeight(0) + 5, 0, 0, 0);
						}
						x += 45;
					}
				}
			} else {
				bgSprite2.drawFrame(g, 41, 0, 10, y + 57, 0, 0, 0);
			}
			x = 0;
			y += 48;
		}

		drawBorderlessPanel(g, 6, 254, 228, 50, true, 70);
		// The panel always reads the cursor's slot; a positive value shows both value and
		// threshold, otherwise only the threshold on a single centred line.
		int value = activeValues[slotIndex(cursorRow2, cursorCol) - 1];
		textRenderer.setPalette(3);
		if (value > 0) {
			textRenderer.drawString(g, strings[157], 20, 262, 0);
			String v1 = formatPrice(new StringBuffer().append("").append(value).toString());
			textRenderer.drawString(g, v1, 220, 262, 8);
			textRenderer.drawString(g, strings[158], 20, 282, 0);
			v1 = formatPrice(new StringBuffer().append("").append(thresholds[slotIndex(cursorRow2, cursorCol) - 1]).toString());
			textRenderer.drawString(g, v1, 220, 282, 8);
		} else {
			textRenderer.drawString(g, strings[158], 20, 279, 2);
			String v2_1 = formatPrice(new StringBuffer().append("").append(thresholds[slotIndex(cursorRow2, cursorCol) - 1]).toString());
			textRenderer.drawString(g, v2_1, 220, 279, 10);
		}

		if (helpOpen) {
			drawSoftKeys(g, 40, 41);
		}

		textRenderer.setPalette(1);
		// With helpOpen set, only the soft keys are added; otherwise the panel, wrapped text and
		// prompt strip below cover the grid.
		if (helpOpen) {
			return;
		}

		drawBorderlessPanel(g, 6, 85, 228, 150, false, 90);
		String v1_1 = textRenderer.wrapText(strings[532], 216);
		textRenderer.setPalette(0);
		// The shift binds after the addition, so the text starts at (320 + font height) / 2.
		textRenderer.drawTextRange(g, v1_1, 120, 320 + textRenderer.getFontHeight() >> 1, 3, 0, v1_1.length());
		// Two fills with different patterns give the prompt strip a one-pixel edge around a
		// 26-pixel inner band.
		fillPattern(2147483647);
		fillClipped(g, 0, 291, 240, 28);
		fillPattern(-872415232);
		fillClipped(g, 0, 292, 240, 26);
		textRenderer.setPalette(3);
		// timer2 % 10 is above 5 only for 6 to 9, so the prompt shows for four ticks out of every
		// ten.
		if (timer2 % 10 > 5) {
			textRenderer.drawString(g, strings[140], 120, 305, 3);
		}

		textRenderer.setPalette(0);
	}

	// Row wraps around: above 3 becomes 0, below 0 becomes 3
	private static int slotIndex(int row, int col) {
		int v0;
		if(row > 3) {
			v0 = 0;
		}
		else {
			v0 = row < 0 ? 3 : row;
		}

		return 20 - (4 - v0) * 5 + col + 1;
	}

	/**
	 * Moves the grid cursor to the first slot, scanning row by row, whose value is 0; if every
	 * slot is filled the cursor stays where it was.
	 */
	private void findEmptySlot() {
		// Find next empty slot
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 5; col++) {
				int slot = slotIndex(row, col) - 1;
				if (activeValues[slot] == 0) {
					cursorCol = col;
					cursorRow2 = row;
					return;
				}
			}
		}
	}

	/**
	 * Moves the level-list cursor and scroll window. Confirm and back are tested independently, so
	 * if both are held, setScreen(7) is the last one applied.
	 */
	private static void handleMenuInput() {
		if(DisplayState.isKeyHeld(1028, false)) {
			DisplayState.playSound(19);
			--DisplayState.cursorX;
			--DisplayState.cursor;
			// Stepping above the window top scrolls the window up by one instead of moving the
			// row.
			if(DisplayState.cursorX < 0) {
				DisplayState.cursorX = 0;
				if(DisplayState.cursorMode > 0) {
					--DisplayState.cursorMode;
				}
			}

			// When cursor reaches 0, the window is pinned to the top so that row and index agree.
			if(DisplayState.cursor < 0) {
				DisplayState.cursor = 0;
				DisplayState.cursorMode = 0;
			}
		}
		else if(DisplayState.isKeyHeld(2304, false)) {
			DisplayState.playSound(19);
			// Forward movement stops at bestLevel, so levels beyond it can't be selected; moving
			// past the seventh row scrolls the window down.
			if(DisplayState.cursor < DisplayState.bestLevel) {
				++DisplayState.cursorX;
				++DisplayState.cursor;
				if(DisplayState.cursorX > 6) {
					++DisplayState.cursorMode;
					DisplayState.cursorX = 6;
				}
			}
		}

		if(DisplayState.isKeyHeld(49184, false)) {
			DisplayState.isTutorial = true;
			DisplayState.currentLevel2 = DisplayState.cursor;
			// Replaying a level below bestLevel clears its five stored scores; the frontier level
			// keeps its entries.
			if(DisplayState.currentLevel2 < DisplayState.bestLevel) {
				for(int v4 = 0; v4 < 5; ++v4) {
					DisplayState.activeFlags[DisplayState.currentLevel2 * 5 + v4] = 0;
				}
			}

			DisplayState.confirmPending = true;
			DisplayState.setScreen(16);
		}

		if(!DisplayState.isKeyHeld(65536, false)) {
			return;
		}

		DisplayState.setScreen(7);
		DisplayState.playSound(21);
	}

	/**
	 * Paints up to seven level rows, starting at cursorMode and stopping after index 11; row i
	 * sits at y = 55 + i * (height + 9).
	 */
	private static void drawList(Graphics g) {
		DisplayState.needsRedraw = false;
		DisplayState.drawBackground(g);
		DisplayState.drawHeader(g);
		int v3 = DisplayState.bgSprite2.getFrameWidth(DisplayState.bgSprite2.getFrameId(43, 0));
		int height = DisplayState.bgSprite2.getFrameHeight(DisplayState.bgSprite2.getFrameId(43, 0));
		// (240 - width) >> 1 centres the locked frame on the 240-pixel width.
		int lockedX = 240 - v3 >> 1;
		int v11 = DisplayState.cursorMode;
		for(int v7 = 0; v11 < 12 && v7 < 7; ++v7, ++v11) {
			int v9 = 55 + v7 * (9 + height);
			DisplayState.textRenderer.setPalette(0);
			// The selected row gets a title bar and frame 4, other unlocked rows get frame 3, and
			// both are labelled strings[389 + level]; levels beyond bestLevel show only the locked
			// frame.
			if(v11 == DisplayState.cursor) {
				DisplayState.drawTitleBar(g, v9, v3, height);
				DisplayState.cardSprite.drawFrame(g, 4, 0, 120, v9, 0, 0, 0);
				DisplayState.textRenderer.drawString(g, DisplayState.strings[v11 + 389], 120, v9 + (height >> 1), 3);
			}
			else if(v11 <= bestLevel) {
				DisplayState.cardSprite.drawFrame(g, 3, 0, 120, v9, 0, 0, 0);
				DisplayState.textRenderer.drawString(g, DisplayState.strings[v11 + 389], 120, v9 + (height >> 1), 3);
			}
			else {
				DisplayState.bgSprite2.drawFrame(g, 43, 0, lockedX, v9, 0, 0, 0);
			}
		}

		// The upper arrow shows whenever earlier levels exist; the lower one shows only when the
		// cursor is at neither index 11 nor bestLevel, so it can still move forward.
		if(DisplayState.cursor != 0) {
			DisplayState.carTitle.setSequence(11, 0);
			DisplayState.carTitle.setPosition(120, 40);
			DisplayState.carTitle.paint(g);
		}

		if(DisplayState.cursor != 11 && DisplayState.cursor != DisplayState.bestLevel) {
			DisplayState.bottomArrow.setSequence(12, 0);
			DisplayState.bottomArrow.setPosition(120, 55 + 7 * (height + 9) - 5);
			DisplayState.bottomArrow.paint(g);
		}

		DisplayState.drawSoftKeys(g, 40, 41);
	}

	/**
	 * Returns one of the first anchorY entries of availableCells; Math.abs of the remainder yields
	 * 0 to anchorY - 1, so anchorY must be positive and at most 24.
	 */
	private int pickRandomEntry() {
		return this.availableCells[Math.abs(DisplayState.random.nextInt() % this.anchorY)];
	}

	/**
	 * Deals cardsLeft random cells, marking each cell revealed and its value hidden, then sets up
	 * the next round's size and message.
	 */
	private void dealRound() {
		DisplayState.stateTimer = 0;
		this.chosenCards = null;
		this.chosenCards = new int[DisplayState.cardsLeft];

		// Filled from the back: with cardsLeft 6 the picks land at indexes 5 down to 0, and the
		// loop exits with cardsLeft at 0. cardsLeft must be at least 1 on entry, because index
		// cardsLeft - 1 is written before the test.
		do {
			// Refreshed before each pick, after the previous iteration has already marked its cell
			// in cardRevealed.
			this.updateAvailableCells();
			int v0 = this.pickRandomEntry();
			DisplayState.cardRevealed[v0] = true;
			DisplayState.cellHidden[DisplayState.cardValues[v0]] = true;
			DisplayState.turnPhase = 2;
			DisplayState.stepCounter = 0;
			this.chosenCards[DisplayState.cardsLeft - 1] = DisplayState.cardValues[v0];
			DisplayState.lastCard = this.chosenCards[DisplayState.cardsLeft - 1];
		}
		while(--DisplayState.cardsLeft >= 1);

		// The loop always leaves cardsLeft at 0, so the refill below always runs; at difficulty 1
		// it reloads 5 cards and moves to difficulty 2. Once difficulty reaches the length of
		// levelSizes, no message, refill or state change happens.
		if(DisplayState.difficulty < DisplayState.levelSizes.length) {
			DisplayState.showMessage(348 + (DisplayState.difficulty - 1), "", 206, 2);
			if(DisplayState.cardsLeft < 1) {
				DisplayState.cardsLeft = DisplayState.levelSizes[DisplayState.difficulty];
				++DisplayState.difficulty;
				DisplayState.isGameOver = true;
			}

			this.pendingRow = 0;
			this.pendingCol = 0;
			for(int v1 = 0; v1 < this.chosenCards.length; ++v1) {
				this.views[v1].setSequence(0, 1);
			}

			setState(3);
			DisplayState.gameMode = 2;
		}
	}

	/**
	 * Empties all six digits with -1 and clears the amount; handleEditInput adds onto altScore, so
	 * this must run before each new entry.
	 */
	private void resetSlots() {
		int v1;
		for(v1 = 0; v1 < 6; ++v1) {
			this.digits[v1] = -1;
		}

		this.altScore = 0;
		this.confirmed2 = false;
	}

	/**
	 * Edits the six-digit amount. cursor 0 is the digit row and cursor 1 is the button below it;
	 * both confirm paths enter state 4 with animation 29.
	 */
	private void handleEditInput() {
		int v2;
		if(DisplayState.cursor > 1) {
			DisplayState.cursor = 1;
		}

		if(DisplayState.isKeyHeld(1024, false) || DisplayState.isKeyHeld(2048, false)) {
			DisplayState.cursor = DisplayState.cursor == 0 ? 1 : 0;
		}

		if(DisplayState.cursor == 0) {
			// Moving between positions first turns an empty current digit into 0. 4096 steps
			// toward more significant positions, capped at 6, and 8192 steps toward OK at 0.
			if(DisplayState.isKeyHeld(4096, false)) {
				if(this.activeDigit - 1 >= 0 && this.activeDigit - 1 < this.digits.length && this.digits[this.activeDigit - 1] < 0) {
					this.digits[this.activeDigit - 1] = 0;
				}

				++this.activeDigit;
				if(this.activeDigit > 6) {
					this.activeDigit = 6;
				}
			}
			else if(DisplayState.isKeyHeld(8192, false)) {
				if(this.activeDigit - 1 >= 0 && this.activeDigit - 1 < this.digits.length && this.digits[this.activeDigit - 1] < 0) {
					this.digits[this.activeDigit - 1] = 0;
				}

				--this.activeDigit;
				if(this.activeDigit < 0) {
					this.activeDigit = 0;
				}
			}
			else if(DisplayState.isKeyHeld(16416, false) && this.activeDigit == 0) {
				// digits are stored least significant first
				for(int v0_1 = 0; v0_1 < 6; ++v0_1) {
					// Empty and zero digits add nothing; digits [5, 2, -1, -1, -1, -1] give 5 + 2
					// * 10 = 25, which the multiply below turns into 2500.
					if(this.digits[v0_1] > 0) {
						int power = 1;
						for(int p = 0; p < v0_1; ++p) {
							power *= 10;
						}
						this.altScore += this.digits[v0_1] * power;
					}
				}

				this.altScore *= 100;
				DisplayState.stateTimer = 0;
				DisplayState.setState(4);
				DisplayState.modeLevel = 4;
				DisplayState.animFrames = 29;
				DisplayState.activeSprite.setSequence(DisplayState.animFrames, 1);
			}
			else if(DisplayState.readDigitKey() >= 0) {
				v2 = DisplayState.readDigitKey();
				if(this.activeDigit != 0) {
					this.digits[this.activeDigit - 1] = v2;
				}

				--this.activeDigit;
				if(this.activeDigit < 0) {
					this.activeDigit = 0;
				}
			}
		}
		else if(DisplayState.cursor == 1 && DisplayState.isKeyHeld(16416, false)) {
			DisplayState.stateTimer = 0;
			DisplayState.setState(4);
			DisplayState.modeLevel = 4;
			this.confirmed2 = true;
			DisplayState.animFrames = 29;
			DisplayState.activeSprite.setSequence(DisplayState.animFrames, 1);
		}

		if(DisplayState.isKeyHeld(32768, false)) {
			this.resumeGame();
			return;
		}

		if(!DisplayState.isKeyHeld(65536, false)) {
			return;
		}

		// Back returns to state 3 with nextScreen 1 and gameMode 1.
		DisplayState.stateTimer = 0;
		DisplayState.setState(3);
		DisplayState.nextScreen = 1;
		DisplayState.gameMode = 1;
		DisplayState.needsRedraw = false;
	}

	/**
	 * Paints the entry row: positions 6 down to 0 run left to right at x = 40 + 20 * column, so
	 * digits[5] sits at x 40, digits[0] at x 140 and OK at x 185.
	 */
	private void drawEntryScreen(Graphics g) {
		DisplayState.drawSplash2(g);
		if(DisplayState.activeSprite.frame > 11) {
			DisplayState.backgroundImage.paintFrame(g, 0, 0, 0, 0, 0, 0);
		}

		DisplayState.activeSprite.setPosition(0, 0);
		DisplayState.activeSprite.paint(g);
		DisplayState.textRenderer.drawString(g, DisplayState.strings[381], 120, 150, 3);
		int v9 = DisplayState.cardSprite.getFrameWidth(DisplayState.cardSprite.getFrameId(13, 0));
		int v1 = DisplayState.cardSprite.getFrameHeight(DisplayState.cardSprite.getFrameId(13, 0));
		// The highlight bar follows cursor: y 160 for the digit row, y 200 for the button below
		// it.
		if(DisplayState.cursor == 0) {
			DisplayState.drawTitleBar(g, 160, v9, v1);
		}
		else {
			DisplayState.drawTitleBar(g, 200, v9, v1);
		}

		DisplayState.cardSprite.drawFrame(g, 13, 0, 120, 160, 0, 0, 0);
		DisplayState.cardSprite.drawFrame(g, 13, 0, 120, 200, 0, 0, 0);
		DisplayState.textRenderer.drawString(g, DisplayState.strings[530], 120, (v1 + 320 >> 1) + 40, 3);
		int column = 0;
		for(int v0_1 = 6; v0_1 >= 0; --v0_1) {
			int v3 = 40 + column * 20;
			// The active position blinks only while cursor is 0; the OK box is wider (25 pixels)
			// and shifted right to cover the OK label.
			if(v0_1 == this.activeDigit && DisplayState.timer2 % 10 > 5 && DisplayState.cursor == 0) {
				if(this.activeDigit != 0) {
					DisplayState.fillPattern(-1308622593);
					DisplayState.fillClipped(g, v3 - 7, 165, 15, 20);
				}
				else {
					DisplayState.fillPattern(-1308622593);
					DisplayState.fillClipped(g, v3 - 12 + 20 + 5, 165, 25, 20);
				}
			}

			// An empty digit shows "0" while OK is selected, matching the amount computed on
			// confirm, and "-" otherwise.
			if(v0_1 != 0) {
				if(this.digits[v0_1 - 1] >= 0) {
					DisplayState.textRenderer.drawString(g, new StringBuffer().append("").append(this.digits[v0_1 - 1]).toString(), v3, 175, 3);
				}
				else if(this.activeDigit == 0) {
					DisplayState.textRenderer.drawString(g, "0", v3, 175, 3);
				}
				else {
					DisplayState.textRenderer.drawString(g, "-", v3, 175, 3);
				}

				// Separators are drawn after digits[3] and after digits[0].
				if(v0_1 - 1 == 3) {
					DisplayState.textRenderer.drawString(g, " ", v3 + 10, 175, 3);
				}
				else if(v0_1 - 1 == 0) {
					DisplayState.textRenderer.drawString(g, "}", v3 + 15, 175, 3);
				}
			}
			else {
				DisplayState.textRenderer.drawString(g, "OK", v3 + 20 + 5, 175, 3);
			}

			column++;
		}

		DisplayState.drawSoftKeys(g, 44, 45);
	}

	/**
	 * Drives the result through resultPhase: 0 decides the outcome and queues a message, 1 pages
	 * through it, and 2 waits for the confirm animation and then builds the score message.
	 * stateTimer counts every call.
	 */
	private void updateResult() {
		// Resume is tested without returning, so the phase logic still runs in the same call.
		if(DisplayState.isKeyHeld(32768, false)) {
			this.resumeGame();
		}

		if(DisplayState.resultPhase == 0) {
			int v0 = this.altScore;
			boolean v1;
			if(DisplayState.autoWin) {
				v1 = true;
			}
			else if(v0 > 0) {
				int v4 = this.computeReward();
				int v6 = 23;
				int v2;
				// highest still available threshold
				while(true) {
					// Index 0 is never tested; if slots 23 down to 1 are all hidden, the threshold
					// becomes -1, which any amount at or above the reward meets.
					if(v6 <= 0) {
						v2 = -1;
						break;
					}

					if(!DisplayState.cellHidden[v6]) {
						v2 = DisplayState.cardThresholds[v6];
						break;
					}

					--v6;
				}

				// An amount below the reward always loses and one at or above the threshold always
				// wins; between the two, the chance rises in steps of ten percent.
				if(v0 >= v4) {
					if(v0 >= v2) {
						v1 = true;
					}
					else {
						// Example: reward 1000 and threshold 2000 give a step of 100. An amount of
						// 1250 exceeds 1000, 1100 and 1200 but not 1300, so v6_1 ends at 4 and the
						// win chance is 40 in 100. An amount equal to the reward still gets 10.
						int v4_1 = (v2 - v4) / 10;
						int v6_1 = 1;
						for(int v2_1 = 0; v2_1 < 10 && v0 > v4 + v2_1 * v4_1; ++v2_1) {
							++v6_1;
						}

						int v0_1 = Math.abs(DisplayState.random.nextInt() % 100);
						v1 = v0_1 < v6_1 * 10;
					}
				}
				else {
					v1 = false;
				}
			}
			else {
				v1 = false;
			}

			this.isHighScore = v1;
			DisplayState.needsRedraw = true;
			// Picks one of four messages: 0x174 to 0x177 for a win, 0x178 to 0x17B for a loss.
			int v3_1 = Math.abs(DisplayState.random.nextInt() % 4);
			if(this.isHighScore) {
				DisplayState.menuDepth = 1;
				DisplayState.showMessage(0x174 + v3_1, "", 206, 2);
			}
			else {
				DisplayState.menuDepth = 2;
				DisplayState.showMessage(0x178 + v3_1, "", 206, 2);
			}

			DisplayState.resultPhase = 1;
		}
		else if(DisplayState.resultPhase == 1) {
			if(DisplayState.isKeyHeld(16416, false)) {
				// Confirm pages forward by turnPhase entries; at the last page it starts the
				// confirm animation, sequence 0 for a win and 1 for a loss.
				if(DisplayState.stepCounter + DisplayState.turnPhase < DisplayState.messages.length) {
					DisplayState.stepCounter += DisplayState.turnPhase;
				}
				else {
					this.dirty = true;
					DisplayState.confirmButton.reset();
					DisplayState.confirmButton.setSequence(this.isHighScore ? 0 : 1, 1);
					DisplayState.playSound(9);
					DisplayState.resultPhase = 2;
					DisplayState.needsRedraw = false;
				}
			}
		}
		else if(DisplayState.resultPhase == 2 && DisplayState.isKeyHeld(16416, false) && DisplayState.confirmButton.isAtLastFrame()) {
			DisplayState.menuDepth = 0;
			if(this.isHighScore) {
				// A win keeps the amount as lastScore for updatePlacing and appends strings[134]
				// to the score label.
				this.bonusEarned = true;
				DisplayState.lastScore = this.altScore;
				DisplayState.gameOver = true;
				DisplayState.stateTimer = 0;
				DisplayState.modeLevel = 1;
				DisplayState.hasMoved = true;
				DisplayState.animFrames = 14;
				DisplayState.activeSprite.reset();
				DisplayState.activeSprite.setSequence(DisplayState.animFrames, 1);
				DisplayState.modeLevel = 8;
				DisplayState.stateTimer = 0;
				DisplayState.dirty2 = true;
				DisplayState.showMessage(-1, new StringBuffer().append(DisplayState.buildScoreLabel()).append(" ").append(DisplayState.strings[134]).toString(), 220, 2);
			}
			else {
				this.bonusEarned = false;
				DisplayState.stateTimer = 0;
				DisplayState.animFrames = 14;
				DisplayState.activeSprite.reset();
				DisplayState.activeSprite.setSequence(DisplayState.animFrames, 1);
				DisplayState.modeLevel = 8;
				DisplayState.stateTimer = 0;
				DisplayState.dirty2 = true;
				// A loss appends strings[134] only when getRoundCount() + 1 equals 2.
				int v3_3 = DisplayState.getRoundCount() + 1;
				if(v3_3 == 2) {
					DisplayState.showMessage(-1, new StringBuffer().append(DisplayState.buildScoreLabel()).append(" ").append(DisplayState.strings[134]).toString(), 220, 2);
				}
				else {
					DisplayState.showMessage(-1, DisplayState.buildScoreLabel(), 220, 2);
				}
			}
		}

		++DisplayState.stateTimer;
	}

	/**
	 * Returns false as soon as any chosen card is 22 or more; otherwise returns true only when
	 * cards under 12 outnumber cards from 12 to 21. [3, 5, 14] gives 2 against 1 and true, while a
	 * tie gives false.
	 */
	private boolean hasLowMajority() {
		int v1 = 0;
		int v2 = 0;
		int v0;
		for(v0 = 0; v0 < this.chosenCards.length; ++v0) {
			if(this.chosenCards[v0] >= 22) {
				return false;
			}

			if(this.chosenCards[v0] < 12) {
				++v2;
			}
			else {
				++v1;
			}
		}

		if(v2 > v1) {
			return true;
		}

		return false;
	}

	private void updatePlacing() {
		DisplayState.needsRedraw = false;
		// While animating, fadeAlpha climbs by 10 per call; starting from 0 it reaches 100 on the
		// eleventh call, which resets state, advances activeCount, saves and returns to screen 16.
		if(this.animating) {
			if(DisplayState.fadeAlpha >= 100) {
				this.resetState();
				DisplayState.isTutorial = true;
				++this.activeCount;
				DisplayState.syncSaveRecord(true);
				DisplayState.confirmPending = false;
				DisplayState.setScreen(16);
				this.animating = false;
				return;
			}

			DisplayState.fadeAlpha += 10;
			return;
		}

		if(DisplayState.isKeyHeld(16416, false)) {
			switch(this.editStage) {
				case 0: {
					int v0_2 = this.sumRowScore();
					// Stage 0 compares the row total, divided by 100, with this level's cost; a
					// total at or under the cost counts as a new record.
					if(v0_2 / 100 > this.levelCosts[DisplayState.currentLevel2]) {
						this.isNewRecord = false;
					}
					else {
						this.isNewRecord = true;
					}

					// Each of the first four entries starts a fade and leaves the row open; the
					// fifth entry, or a total over the cost, moves to stage 1 instead.
					if(this.activeCount != 4 && this.isNewRecord) {
						DisplayState.activeFlags[DisplayState.currentLevel2 * 5 + this.activeCount] = DisplayState.lastScore;
						this.animating = true;
						DisplayState.fadeAlpha = 0;
						break;
					}

					this.editStage = 1;
					break;
				}
				case 1: {
					// Within cost, the score is stored and the row closed; finishing the frontier
					// level unlocks the next one, capped at 11.
					if(this.isNewRecord) {
						DisplayState.activeFlags[DisplayState.currentLevel2 * 5 + this.activeCount] = DisplayState.lastScore;
						this.activeCount = 0;
						if(DisplayState.currentLevel2 == DisplayState.bestLevel) {
							++DisplayState.bestLevel;
							if(DisplayState.bestLevel >= 12) {
								DisplayState.bestLevel = 11;
							}

							this.editStage = 2;
						}
						else {
							DisplayState.setScreen(18);
						}
					}
					else {
						// Over cost wipes all five entries of the level and pushes state 9 with
						// 438.
						this.activeCount = 0;
						for(int v0 = 0; v0 < 5; ++v0) {
							DisplayState.activeFlags[DisplayState.currentLevel2 * 5 + v0] = 0;
						}

						DisplayState.pushState(9, 438);
					}

					DisplayState.syncSaveRecord(true);
					break;
				}
				case 2: {
					DisplayState.setScreen(18);
					break;
				}
				default:
					break;
			}
		}

		// Resume is accepted only while fadeAlpha is 0 or less.
		if(DisplayState.isKeyHeld(32768, false) && DisplayState.fadeAlpha <= 0) {
			this.resumeGame();
		}
	}

	/**
	 * Totals the level's five entries with lastScore standing in for the entry at activeCount, so
	 * the new score counts before it is stored; with activeCount 2 the total is entries 0, 1, 3
	 * and 4 plus lastScore.
	 */
	private int sumRowScore() {
		int v2 = 0;
		int v0;
		for(v0 = 0; v0 < 5; ++v0) {
			if(v0 == this.activeCount) {
				v2 += DisplayState.lastScore;
			}
			else {
				v2 += DisplayState.activeFlags[DisplayState.currentLevel2 * 5 + v0];
			}
		}

		return v2;
	}
}
