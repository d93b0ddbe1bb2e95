/*
 * Runs one screen of a 24-card picking game on a 240x320 canvas, with nearly all state held in
 * static fields that every method shares. Cards sit in cells: cardRevealed is indexed by cell
 * position, cardValues maps a position to a card value, and cellHidden and cardThresholds are
 * indexed by that value. handleTileInput moves a cursor over cellRows, holds one cell at a time,
 * slides the button animation and leads into state 4. applyPick then counts rounds through
 * levelSizes. drawTileList and drawChosenCards paint two columns of twelve values, and updateTurn
 * steps the reveal counters and chooses the next state.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DisplayState extends Canvas implements Runnable {

	private static long lastFrameTime = 0L;
	private static boolean started = false;
	private static String[] textLines;
	private static int stateTimer = 0;
	private static int frameCount = 0;
	private static Random random = new Random();
	private static int turnPhase = 2;
	private static int stepCounter = 0;
	private static SpriteSheet textRenderer = null;
	private static boolean resourcesLoaded = false;
	private static SpriteSheet logoSprite = null;
	private static SpriteAnimator activeSprite = null;
	private static SpriteAnimator cursorAnimator = null;
	private static SpriteSheet backgroundSprite = null;
	private static SpriteSheet frameSprite = null;
	private static SpriteSheet iconSprite = null;
	private static SpriteSheet arrowSprite = null;
	private static SpriteSheet digitSprite = null;
	private static SpriteSheet panelSprite = null;
	private static SpriteSheet titleSprite = null;
	private static SpriteSheet labelSprite = null;
	private SpriteSheet bannerSprite = null;
	private SpriteAnimator[] views = new SpriteAnimator[7];
	private static SpriteSheet buttonSprite = null;
	private static SpriteSheet bannerPanel = null;
	private static SpriteAnimator confirmButton = null;
	private static int nextScreen = 1;
	private static boolean newRound = false;
	private static int currentLevel3 = -1;
	private static int chosenIndex = -1;
	private static int chosenNumber = -1;
	private static int difficulty = 1;
	private static final int[] levelSizes;
	/**
	 * levelSizes is assigned inside this initializer, so cardsLeft starts at levelSizes[0] = 6
	 * while difficulty starts at 1, which points at the next round's size. After six picks
	 * cardsLeft becomes levelSizes[1] = 5 and difficulty becomes 2.
	 */
	private static int cardsLeft = (levelSizes = new int[] { 6, 5, 4, 3, 1, 1, 1, 1, 1 })[0];
	private static String sizeLabel = null;
	private static int sizeLabelWidth = 0;
	private static int moveTicks = 0;
	private static int rowY = 0;
	private static int lastCard = 0;
	private static int gameMode = 1;
	private static boolean needsRedraw;
	private static int modeLevel;
	private static int phraseIndex;
	private static int currentScore;
	private static int animFrames;
	private static int menuPos;
	private static boolean onLeftSide;
	/**
	 * Indexed by cell number minus one, because the entries of cellRows count cells from 1.
	 */
	private static boolean[] cardRevealed;
	/**
	 * Indexed by card value (0 to 23), not by cell position; cardValues converts a position into a
	 * value.
	 */
	private static boolean[] cellHidden;
	private static int[] cardValues;
	private static int[] cardThresholds;
	private static int gridRow;
	private static int digitIndex;
	/**
	 * Rows of cell numbers counted from 1. Rows can differ in length, so every row change clamps
	 * digitIndex to the new row's last index.
	 */
	private static final int[][] cellRows;
	private static int collisionCount;
	private static boolean dirty2;
	private static int idleTimer;
	private static boolean autoScroll;
	private int advanceStep = 1;
	private int lastMenuIndex = -1;
	private static int anim = 0;
	private boolean playerWon = false;
	private boolean playerLost = false;
	private int menuIndex = 0;
	private int pendingRow = 0;
	private int pendingCol = 0;
	private static boolean gameOver;
	private static boolean isTutorial;
	private static String player2Name;
	private int[] chosenCards;
	private int levelPhase = 1;
	private boolean bonusEarned = false;
	private static String[] strings;
	private static boolean toggleA;
	private static boolean toggleB;
	private static boolean toggleC;

	/**
	 * Each Math.abs(random.nextInt() % n) yields 0 to n-1, so each branch picks from a fixed block
	 * of strings. A win alone gives 93 to 96, or 97 when difficulty is 1, and a loss alone gives
	 * 98 to 101. Any other case looks at the top values 19 to 23.
	 */
	private String pickMessage() {
		if (this.playerWon && !this.playerLost) {
			if (difficulty != 1) {
				return strings[(93 + Math.abs(random.nextInt() % 4))];
			}
			return strings[97];
		}

		if (this.playerLost && !this.playerWon) {
			return strings[(98 + Math.abs(random.nextInt() % 4))];
		}

		// True when exactly one of two things holds: value 23 is hidden, or value 23 is the
		// current pick.
		if (((this.cellHidden[23]) || (this.currentLevel3 == 23))
				&& ((this.currentLevel3 != 23) || (!this.cellHidden[23]))) {

			// Entered when 23 was hidden by an earlier reveal rather than being the current pick,
			// or when any of 19 to 22 is already hidden.
			if (((this.cellHidden[23]) && (this.currentLevel3 != 23))
					|| (this.cellHidden[22]) || (this.cellHidden[21])
					|| (this.cellHidden[20]) || (this.cellHidden[19])) {

				if (((this.cellHidden[23]) || (this.currentLevel3 == 23))
						&& (this.cellHidden[22]) && (this.cellHidden[21])
						&& (this.cellHidden[20]) && (this.cellHidden[19])) {
					// Every value from 19 to 23 is gone, counting the current pick of 23, so one
					// of 109 to 111 is used.
					return strings[109 + Math.abs(random.nextInt() % 3)];
				}
				int temp;
				// Draws again until the index differs from the last one stored in menuIndex, so
				// two calls in a row never return the same string from 112 to 114.
				do {
					temp = Math.abs(random.nextInt() % 3);
				} while (temp == this.menuIndex);
				this.menuIndex = temp;
				return strings[(112 + this.menuIndex)];
			}

			// Reached only when 23 is the current pick and none of 19 to 23 is hidden otherwise.
			return strings[106 + Math.abs(random.nextInt() % 3)];
		}
		return strings[(102 + Math.abs(random.nextInt() % 4))];
	}

	private static String gameOverText() {
		int i = 0;
		if (!gameOver) {
			i = 212;
		} else {
			i = 215;
		}
		// Picks one of three consecutive strings, 212 to 214 or 215 to 217, depending on gameOver.
		return strings[(i + Math.abs(random.nextInt() % 3))];
	}

	private boolean isChosenCard(final int i) {
		// Outside the tutorial this always returns false, so cards count as chosen only in
		// tutorial mode.
		if (!isTutorial || this.chosenCards == null) {
			return false;
		}
		for (int k = 0; k < this.chosenCards.length; k++) {
			if (i == this.chosenCards[k]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rows start at y = 45 and step by 21, so the twelfth row sits at 45 + 11*21 = 276. Values 0
	 * to 11 fill the left column and 12 to 23 the right. Text is centered at half the width of
	 * banner frame (2, 0).
	 */
	private void drawTileList(Graphics g) {
		final int i = 45;
		int k = i;

		final int l = this.bannerSprite
				.getFrameWidth(this.bannerSprite.getFrameIndex(2, 0));

		for (int i1 = 0; i1 < 12; i1++)
		{
			int j1 = 0;
			String s = null;
			// The cell equal to lastCard is not painted here; only its row y is stored in rowY for
			// later use.
			if (i1 != lastCard) {
				if ((this.cellHidden[i1]) && (i1 != this.currentLevel3)
						&& (!isChosenCard(i1))) {
					// Sequence 0 draws a left cell normally and 2 draws it hidden. A hidden value
					// still shows normally if it is the current pick or a chosen tutorial card.
					j1 = 2;
				}
				if (i1 < 1)
					s = "" + "0,0" + this.cardThresholds[i1] + "}";
				else if (i1 == 1)
					s = strings[455];
				else if (i1 == 3)
					s = strings[477];
				else if (i1 == 5)
					s = strings[499];
				else {
					s = formatPrice("" + this.cardThresholds[i1]);
				}
				// All static cells share views[6], which is moved and repainted for each one.
				// Indexes 0 to 5 stay free for chosen cards.
				this.drawCardAt(g, j1, 0, k, 0 + (l >> 1), s, 6);
			} else {
				this.rowY = k;
			}
			j1 = 3;

			// The right column uses sequences 3 and 5, and its text always goes through
			// formatPrice.
			if (i1 + 12 != lastCard) {
				if ((this.cellHidden[(i1 + 12)]) && (i1 + 12 != this.currentLevel3)
						&& (!isChosenCard(i1 + 12))) {
					j1 = 5;
				}

				s = "" + this.cardThresholds[(i1 + 12)];
				s = formatPrice(s);

				this.drawCardAt(g, j1, 240 - l, k, 240 - (l >> 1), s, 6);
			} else {
				this.rowY = k;
			}
			k += 21;
		}

		if (!isTutorial) {
			if (nextScreen == 1) {
				drawSoftKeys(g, 46, 41);
			} else if (nextScreen == 2) {
				// With nextScreen at 2, gameMode switches to 2 and pendingCol restarts, which
				// begins the chosen-card reveal that updateTurn drives.
				this.pendingCol = 0;
				gameMode = 2;

			}

		} else if (gameMode == 1) {
			drawSoftKeys(g, 46, 41);
		}
	}

	/**
	 * Each chosen card k finds its row by scanning both columns, then paints with views[k], so
	 * chosenCards must hold at most six entries. pendingRow counts three calls per step: the first
	 * card shows on calls 1 to 3, and the second joins on call 4.
	 */
	private void drawChosenCards(Graphics g) {
		for (int k = 0; (k < this.chosenCards.length) && (k <= this.pendingCol); k++) {
			int i = 45;

			for (int i1 = 0; i1 < 12; i1++)
			{
				if (i1 == this.chosenCards[k]) {
					this.rowY = i;
					break;
				}

				if (i1 + 12 == this.chosenCards[k]) {
					this.rowY = i;
					break;
				}
				i += 21;
			}
			drawCardSlot(g, this.chosenCards[k], k);
		}

		if (this.pendingRow < 2) {
			this.pendingRow += 1;
		} else {
			this.pendingRow = 0;
			this.pendingCol += 1;
		}

		// Clamped so that later calls keep redrawing every card without reading past the array.
		if (this.pendingCol >= this.chosenCards.length) {
			this.pendingCol = (this.chosenCards.length - 1);
		}
	}

	/**
	 * Values below 12 belong to the left half (x 0 to 120) and the rest to the right half. The
	 * 18-pixel strip is repainted with the background before the card is drawn, and then the full
	 * 240x320 clip is restored.
	 */
	private void drawCardSlot(Graphics g, int value, int index) {
		String s = null;
		final int i = this.bannerSprite
				.getFrameWidth(this.bannerSprite.getFrameIndex(2, 0));

		if (value < 12) {
			if (value < 1)
				s = "" + "0,0" + this.cardThresholds[value] + "}";
			else if (value == 1)
				s = strings[455];
			else if (value == 3)
				s = strings[477];
			else if (value == 5)
				s = strings[499];
			else {
				s = formatPrice("" + this.cardThresholds[value]);
			}

			g.setClip(0, this.rowY, 120, 18);
			drawBackground(g);
			g.setClip(0, 0, 240, 320);

			// The value text shows only once that view's animation has reached its last frame;
			// until then the card is drawn without text.
			if (this.views[index].isAtLastFrame())
				this.drawCardAt(g, 1, 0, this.rowY, 0 + (i >> 1), s, index);
			else {
				this.drawCardAt(g, 1, 0, this.rowY, 0 + (i >> 1), null, index);
			}

		} else {
			s = formatPrice("" + this.cardThresholds[value]);

			g.setClip(120, this.rowY, 120, 18);
			drawBackground(g);
			g.setClip(0, 0, 240, 320);

			if (this.views[index].isAtLastFrame())
				this.drawCardAt(g, 4, 240 - i, this.rowY, 240 - (i >> 1), s, index);
			else
				this.drawCardAt(g, 4, 240 - i, this.rowY, 240 - (i >> 1), null, index);
		}
	}

	/**
	 * Text is drawn 9 pixels below yPos, which is the middle of the 18-pixel row. The palette
	 * depends on the sequence type and is reset to 0 afterwards, so later text uses the default
	 * palette.
	 */
	private void drawCardAt(Graphics g, int type, int xPos, int yPos, int textX, String text, int viewIndex) {
		this.views[viewIndex].setSequence(type, 1);
		this.views[viewIndex].setPosition(xPos, yPos);
		this.views[viewIndex].paint(g);

		if (text != null) {
			if (type == 0) {
				textRenderer.setPalette(2);
			} else if (type == 3) {
				textRenderer.setPalette(1);
			} else if ((type == 2) || (type == 5) || (type == 1) || (type == 4)) {
				textRenderer.setPalette(4);
			}
			textRenderer.drawString(g, text, textX, yPos + 9, 3);
			textRenderer.setPalette(0);
		}
	}

	private void showPrompt() {
		// Equals the number of revealed cells minus one. With 20 cells still free, this gives 24 -
		// 21 = 3.
		final int turnNumber = 24 - (countFreeTiles() + 1);
		String s = turnNumber + strings[92] + "^" + pickMessage();

		if (isTutorial) {
			final int tt = Math.abs(random.nextInt() % 4);
			// hasLowMajority chooses between the blocks 356 to 359 and 360 to 363. player2Name
			// then replaces "$$$" in the chosen string.
			int k = hasLowMajority() ? tt + 356 : tt + 360;
			s = strings[k];
			s = replaceAll(s, "$$$", player2Name);
			showMessage(-1, s, 220, 2);
		} else {
			showMessage(91, s, 220, 2);
		}
		// Clearing both flags means the next pickMessage falls through to the value checks unless
		// a new win or loss is recorded.
		this.playerLost = false;
		this.playerWon = false;
	}

	/**
	 * In gameMode 2, moveTicks rises once every four calls because stateTimer must pass 2 first.
	 * After moveTicks exceeds 5, collisionCount grows by 5 per call up to 105. Only then do the
	 * last frame of view v and key mask 49184 end the reveal.
	 */
	private void updateTurn() {
		int v = 0;
		if ((isTutorial) && (this.chosenCards != null)) {
			// In the tutorial, the last chosen card's view decides when the reveal is finished;
			// otherwise view 0 decides.
			v = this.chosenCards.length - 1;
		}
		if (gameMode == 2) {
			if (this.moveTicks > 5) {
				if (this.collisionCount < 105) {
					this.collisionCount += 5;
					stateTimer = 0;
				} else if ((this.views[v].isAtLastFrame())
						&& (isKeyHeld(49184, false))) {
					this.collisionCount = 0;
					stateTimer = 0;
					this.rowY = 0;
					this.moveTicks = 0;

					if (!newRound) {
						setState(2);
						autoScroll = false;
						idleTimer = 321;
						nextScreen = 3;
					} else {
						// At the end of a round a prompt is shown, and the reward is computed as
						// the screen enters state 4 with modeLevel 2.
						showPrompt();
						stateTimer = 0;
						lastCard = -1;
						setState(4);
						modeLevel = 2;
						animFrames = 23;
						activeSprite.setSequence(animFrames, 1);
						currentScore = computeReward();
					}

					this.chosenCards = null;
				}
			} else if (stateTimer++ > 2) {
				this.moveTicks += 1;
				stateTimer = 0;
			}
		}

		if (gameMode == 2) {
			if (isKeyHeld(49184, false))
				return;
		} else if (gameMode == 1) {
			if (isKeyHeld(65536, false)) {
				stateTimer = 0;
				this.rowY = 0;

				if (isTutorial) {
					setState(10);
					levelPhase = 1;
				} else if ((modeLevel == 7) || (modeLevel == 9)) {
					setState(4);
				} else if ((nextScreen == 1) && (!isTutorial)) {
					setState(2);
					autoScroll = false;
					idleTimer = 321;
					nextScreen = 3;
				}
			}
		}
	}

	/**
	 * Marks the cursor cell as revealed and hides its value. With toggleA, the remaining cardsLeft
	 * - 1 cells are hidden as well and cardsLeft is forced to 1, so this pick ends the round.
	 */
	private void applyPick() {
		stateTimer = 0;
		this.collisionCount = 0;
		cardRevealed[(cellRows[gridRow][digitIndex] - 1)] = true;
		cellHidden[cardValues[(cellRows[gridRow][digitIndex] - 1)]] = true;

		if (toggleA) {
			hideCells(cardsLeft - 1, true);
			cardsLeft = 1;
		} else if ((toggleB) || (toggleC)) {
			int fd = 0;
			for (int g = difficulty; g < levelSizes.length; g++) {
				fd += levelSizes[g];
			}
			// fd counts every card still due from the current round onward. For example,
			// difficulty 1 and cardsLeft 6 give fd = 17 and skip = 21. Because difficulty then
			// jumps to the last index, the decrement below loads levelSizes[8] = 1 and sets
			// newRound.
			final int skip = fd + cardsLeft - 1 - 1;
			if (toggleB)
				hideCells(skip, true);
			else {
				hideCells(skip, false);
			}
			cardsLeft = 1;
			difficulty = (levelSizes.length - 1);
		}

		this.turnPhase = 2;
		this.stepCounter = 0;

		if (difficulty < levelSizes.length) {
			// Once cardsLeft reaches 0, the next round's size is loaded. Otherwise the remaining
			// count goes into sizeLabel, with strings 81 or 82 depending on whether more than one
			// card is left, and its width is cached.
			if (--cardsLeft < 1) {
				cardsLeft = levelSizes[difficulty];
				difficulty += 1;
				newRound = true;
			} else {
				newRound = false;

				sizeLabel = strings[80] + " " + cardsLeft
				+ strings[(cardsLeft > 1 ? 81 : 82)];
				sizeLabelWidth = textRenderer.stringWidth(sizeLabel);
			}

			final int cardValue = cardValues[(cellRows[gridRow][digitIndex] - 1)];
			this.menuPos = cardThresholds[cardValue];

			// Values 0, 1, 22 and 23 go straight to state 4 with modeLevel 10 and a dedicated
			// message and sound. Every other value starts the column reveal in state 3 with
			// gameMode 2.
			if ((cardValue == 0) || (cardValue == 1) || (cardValue == 22)
					|| (cardValue == 23)) {
				int textId = 0;
				setState(4);
				modeLevel = 10;

				if (cardValue >= 22) {
					animFrames = 20;

					textId = 206 + Math.abs(random.nextInt() % 2);

					stopMusic();
					playSound(24);
				} else if ((cardValue == 0) || (cardValue == 1)) {
					animFrames = 18;

					textId = 209 + Math.abs(random.nextInt() % 2);

					stopMusic();
					playSound(25);
				}

				final String menuText = "" + this.menuPos;

				String shown;
				// "***" is replaced by the amount. Value 0 uses the same "0,0" wrapping as the
				// tile list, and value 1 uses strings[455] instead of a number.
				if (cardValue == 0) {
					shown = "0,0" + menuText + "}";
				} else {
					shown = formatPrice(menuText);
				}

				final String baseText = strings[textId];
				String messageText;
				if (cardValue == 1)
					messageText = replaceAll(baseText, "***", strings[455]);
				else {
					messageText = replaceAll(baseText, "***", shown);
				}
				showMessage(-1, messageText, 216, 2);

				needsRedraw = false;

				activeSprite.reset();
				activeSprite.setSequence(animFrames, 1);
			} else {
				this.views[0].setSequence(0, 1);
				gameMode = 2;
				setState(3);
			}
		}
	}

	private static int countFreeTiles() {
		int k = 0;
		for (int i = 23; i >= 0; i--) {
			if (!cardRevealed[i]) {
				k++;
			}
		}
		return k;
	}

	/**
	 * advanceStep 1 moves the cursor and accepts a pick, 2 runs the button slide, and 3 waits for
	 * confirmButton. Each skip loop ends only if the row still holds an unrevealed cell.
	 */
	private void handleTileInput() {
		if (this.advanceStep == 1) {
			if (isKeyHeld(4112, false)) {

				if (--digitIndex < 0) {
					digitIndex = (cellRows[gridRow].length - 1);
				}

				while (cardRevealed[(cellRows[gridRow][digitIndex] - 1)]) {
					if (--digitIndex < 0) {
						digitIndex = (cellRows[gridRow].length - 1);
					}
				}
				playSound(10);
			} else if (isKeyHeld(8256, false)) {

				if (++digitIndex > cellRows[gridRow].length - 1) {
					digitIndex = 0;
				}

				while (cardRevealed[(cellRows[gridRow][digitIndex] - 1)]) {
					if (++digitIndex > cellRows[gridRow].length - 1) {
						digitIndex = 0;
					}
				}
				playSound(10);
			} else if (isKeyHeld(1028, false)) {

				if (--gridRow < 0) {
					gridRow = (cellRows.length - 1);
				}

				if (digitIndex >= cellRows[gridRow].length) {
					digitIndex = (cellRows[gridRow].length - 1);
				}

				// When the landing cell is revealed, the free cell is searched for from the row
				// end nearer to digitIndex. If the whole row is revealed, gridRow moves one more
				// step in the same direction and wraps.
				while (cardRevealed[(cellRows[gridRow][digitIndex] - 1)]) {
					if (digitIndex >= cellRows[gridRow].length) {
						digitIndex = (cellRows[gridRow].length - 1);
					}
					int i = 1;

					if (digitIndex > cellRows[gridRow].length >> 1) {
						for (int k = cellRows[gridRow].length - 1; k >= 0; k--) {
							if (!cardRevealed[(cellRows[gridRow][k] - 1)]) {
								digitIndex = k;
								i = 0;
								break;
							}
						}
					} else {
						for (int k = 0; k < cellRows[gridRow].length; k++) {
							if (!cardRevealed[(cellRows[gridRow][k] - 1)]) {
								digitIndex = k;
								i = 0;
								break;
							}
						}
					}
					if (i != 0) {
						gridRow -= 1;
					}

					if (gridRow < 0) {
						gridRow = (cellRows.length - 1);
					}

					if (digitIndex > cellRows[gridRow].length - 1) {
						digitIndex = (cellRows[gridRow].length - 1);
					}
				}
				playSound(10);
			} else if (isKeyHeld(2304, false)) {

				if (++gridRow > cellRows.length - 1) {
					gridRow = 0;
				}

				if (digitIndex >= cellRows[gridRow].length) {
					digitIndex = (cellRows[gridRow].length - 1);
				}

				// Moving with mask 2304 also rejects a cell whose value equals currentLevel3.
				while ((cardRevealed[(cellRows[gridRow][digitIndex] - 1)])
						|| (this.currentLevel3 == cardValues[(cellRows[gridRow][digitIndex] - 1)])) {
					if (digitIndex >= cellRows[gridRow].length) {
						digitIndex = (cellRows[gridRow].length - 1);
					}
					int i = 1;

					if (digitIndex > cellRows[gridRow].length >> 1) {
						for (int k = cellRows[gridRow].length - 1; k >= 0; k--) {
							if (!cardRevealed[(cellRows[gridRow][k] - 1)]) {
								digitIndex = k;
								i = 0;
								break;
							}
						}
					} else {
						for (int k = 0; k < cellRows[gridRow].length; k++) {
							if (!cardRevealed[(cellRows[gridRow][k] - 1)]) {
								digitIndex = k;
								i = 0;
								break;
							}
						}
					}
					if (i != 0) {
						gridRow += 1;
					}

					if (gridRow > cellRows.length - 1) {
						gridRow = 0;
					}

					if (digitIndex > cellRows[gridRow].length - 1) {
						digitIndex = (cellRows[gridRow].length - 1);
					}
				}
				playSound(10);
			} else if ((isKeyHeld(16416, false)) && (this.advanceStep == 1)) {

				// The new cell is taken and the previously held cell at lastMenuIndex is released
				// afterwards, so only one cell stays held at a time.
				cardRevealed[(cellRows[gridRow][digitIndex] - 1)] = true;
				cellHidden[cardValues[(cellRows[gridRow][digitIndex] - 1)]] = true;
				this.lastMenuIndex = this.chosenIndex;
				this.currentLevel3 = cardValues[(cellRows[gridRow][digitIndex] - 1)];
				this.chosenIndex = (cellRows[gridRow][digitIndex] - 1);
				this.chosenNumber = cellRows[gridRow][digitIndex];


				buildGridLayout();

				cardRevealed[this.lastMenuIndex] = false;
				cellHidden[cardValues[this.lastMenuIndex]] = false;
				this.advanceStep = 2;
			}
		} else if ((this.advanceStep == 3) && (confirmButton.isAtLastFrame())) {
			// When onLeftSide is false, pickRandomEntry chooses the cell and the same swap of held
			// cells follows. Otherwise the screen goes to state 4 with modeLevel 8 at once.
			if (!onLeftSide) {
				// the card is picked automatically
				updateAvailableCells();
				final int pick = pickRandomEntry();
				cardRevealed[pick] = true;
				cellHidden[cardValues[pick]] = true;
				this.lastMenuIndex = this.chosenIndex;
				this.currentLevel3 = cardValues[pick];
				this.chosenIndex = pick;
				this.chosenNumber = (pick + 1);

				buildGridLayout();
				cardRevealed[this.lastMenuIndex] = false;
				cellHidden[cardValues[this.lastMenuIndex]] = false;
				this.advanceStep = 2;

			} else {
				setState(4);
				this.bonusEarned = false;
				stateTimer = 0;
				animFrames = 14;

				activeSprite.reset();
				activeSprite.setSequence(animFrames, 1);
				modeLevel = 8;
				stateTimer = 0;
				dirty2 = true;

				final String animatedName = strings[84];

				final int freeCount = countFreeTiles() + 1;

				// countFreeTiles() + 1 equals 2 exactly when a single unrevealed cell is left, and
				// then strings[134] is appended.
				if (freeCount == 2) {
					showMessage(-1, animatedName + " " + strings[134], 220, 2);
				} else {
					showMessage(-1, animatedName, 220, 2);
				}
			}
		}

		if (isKeyHeld(32768, false)) {
			resumeGame();
		}

		if (this.advanceStep == 2) {
			int buttonWidth = buttonSprite
					.getFrameWidth(buttonSprite.getFrameIndex(24, 0));

			// move right until past the screen edge, then back left to x = 129
			if (anim - (buttonWidth >> 1) >= 240 || this.lastMenuIndex == -1) {
				this.lastMenuIndex = -1;
				if (anim <= 129) {
					anim = 129;

					if (isKeyHeld(16416, false)) {
						setState(4);
						this.bonusEarned = false;
						stateTimer = 0;
						animFrames = 14;

						activeSprite.reset();
						activeSprite.setSequence(animFrames, 1);
						modeLevel = 8;
						stateTimer = 0;
						dirty2 = true;
						// phraseIndex ranges from 0 to 5 and picks one of strings 85 to 90. The
						// number shown is chosenIndex + 1, which matches the cell numbering in
						// cellRows.
						phraseIndex = Math.abs(random.nextInt() % 6);

						final String animatedName = strings[83] + (this.chosenIndex + 1)
						+ "." + " " + strings[84] + " " + strings[(85 + phraseIndex)];

						final int freeCount = countFreeTiles() + 1;

						if (freeCount == 2) {
							showMessage(-1, animatedName + " " + strings[134],
									220, 2);
						} else {
							showMessage(-1, animatedName, 220, 2);
						}
					}
				} else {
					anim -= 10;
				}
			} else
				anim += 10;
		}
		else if (this.advanceStep == 1) {
			// While the cursor is active, the available cells are recomputed on every call.
			updateAvailableCells();
		}
	}
}
