/*
 * Draws and handles input for several menu, score and name-entry screens on a 240-pixel-wide
 * canvas, with almost all state held in static fields shared by every method. selectedIndex picks
 * the highlighted item, and idleTicks is one frame counter used by the result-screen delay, the
 * menu reset and the arrow bounce. Name entry is multi-tap: handleKeyInput and flushPendingChar
 * cycle a pending letter in caretChar and commit it to inputText, and drawMenuButton paints that
 * text with its caret. The result screen waits a few frames, clears every score and progress
 * field, calls syncRecord(true) and then moves to screen 24.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	private static long startTime = 0L;
	private static boolean musicOn = false;
	/**
	 * Frame counter shared by drawResultScreen, updateBounce and the key handlers, so one screen's
	 * counting shifts another's timing.
	 */
	private static int idleTicks = 0;
	private static int selectedIndex = 0;
	private static int step = 2;
	private static int offset = 0;
	private static Sprite textFont = null;
	private static int pendingAction = 0;
	private static boolean adsDisabled = false;
	private static boolean continuePlaying = false;
	private static Sprite tileSprite = null;
	private static Sprite buttonSprite = null;
	private static Sprite buttonSprite2 = null;
	private static Sprite aboutLayer = null;
	private static Sprite buttonSprites = null;
	private static Sprite cursorSprites = null;
	private Sprite boardLayer = null;
	private Sprite helpLayer = null;
	private static Sprite badgeSprite = null;
	private static int animTick;
	private static int currentScreen = 0;
	private static byte[] dataBuffer;
	private static long bestScore2;
	private static int chosenCount;
	private static int lastLevelFlag;
	private static int pendingRow;
	private static int bestScore;
	private static long balance;
	private static int bestTimeNormalCs;
	private static long bestCoins;
	private static int bestFraction;
	private static Animator gridCursor;
	private static Sprite mtLayer;
	private static int bounceOffset;
	private static boolean bounceUp;
	private static int[] mainMenuIds;
	private static int[] optionMenuIds;
	/**
	 * Cached text lines for the scrollable list; moveSelection drops the cache whenever the
	 * selection changes.
	 */
	private String[] currentLines;
	/**
	 * Index of the first line drawScrollableList paints; it is reset to 0 on every selection
	 * change.
	 */
	private int firstVisibleLine = 0;
	private static int[] optionRoutes;
	private static boolean advanced;
	private static boolean canContinue;
	private static int[] scoreBuf;
	private static int[] allScores;
	private static boolean cursorHidden;
	/**
	 * Letter being cycled by repeated taps, shown after the name but not yet appended to
	 * inputText.
	 */
	private static char caretChar;
	/**
	 * Committed name text; the input code never lets it grow past 7 characters.
	 */
	private static String inputText;
	private static char[][] keyLetters;
	private static int caseMode;
	private static int charSetIndex;
	private static int[] alphabetTable;
	/**
	 * Letter count of the key being cycled, used as the wrap limit for blinkTimer; 0 means no
	 * cycle has started.
	 */
	private static int cursorX;
	/**
	 * Position in the current key's letter row that the next tap will pick.
	 */
	private static int blinkTimer;
	/**
	 * Count of committed characters: commits add one, deletes remove one, and above 6 the caret is
	 * hidden.
	 */
	private static int animTimer;
	/**
	 * Digit key whose letters are being cycled, or -1 when no letter is pending.
	 */
	private static int deleteIndex;
	private static int[] menuItemIds;
	/**
	 * Holds -1 until drawKeypadScreen first measures the button frames and stores their sizes
	 * here.
	 */
	private static int bigIconWidth;
	private static int bigIconHeight;
	private static int smallIconWidth;
	private static int smallIconHeight;
	private static int marqueeX;
	private static boolean hiScoreSaved;
	private static boolean forceClear;
	/**
	 * Board values as 4 rows of 5, stored row-major at row * 5 + col; 0 marks an empty cell.
	 */
	private static int[] boardScores;
	private static int maxSeriesA;
	private static int minSeriesA;
	private static int dragX;
	private static int dragY;
	private static int bestRankA;
	private static int minSeriesC;
	private static int bestRankB;
	private static int minSeriesD;
	private static String playerName;
	private static int completedCount;
	private static boolean timedMode;
	private static boolean finished;
	private static int levelCount;
	private static int[] cellScores;
	private static SessionState networkClient;
	private static String[] labels;
	private static byte[] choiceBytes;

	/**
	 * Counts the full rows from the top, stopping at the first row that holds a zero. For example,
	 * rows 0 and 1 full and a zero in row 2 gives 2. When finished is set, the count is always 3.
	 */
	private static void countCompletedRows() {
		if (finished == true) {
			completedCount = 3;
		} else {
			int filledRows = 0;

			for (int row = 0; row < 4; row++) {
				boolean rowFull = true;

				for (int col = 0; col < 5; col++) {
					if (boardScores[row * 5 + col] == 0) {
						rowFull = false;
						break;
					}
				}

				if (rowFull == false) {
					break;
				}

				filledRows++;
			}

			// A changed count restarts gridCursor on sequence 42, except when the old count was 0,
			// so the first count of a board plays no animation.
			if (filledRows != completedCount && completedCount != 0) {
				gridCursor.reset();
				gridCursor.setSequence(42, 1);
			}

			completedCount = filledRows;
		}
	}

	/**
	 * The two items use selectedIndex values 13 and 14 rather than 0 and 1, which is why
	 * handleMenuKeys tests those numbers. Items sit 35 px apart from y 85, and the selected one
	 * gets a banner and a different button frame.
	 */
	private static void drawModeMenu(Graphics graphics) {
		drawBackdrop(graphics);
		textFont.setPalette(1);
		textFont.paintText(graphics, labels[9], 240 / 2, 10, 3);
		textFont.setPalette(0);
		int menuItemHeight = buttonSprite.getFrameHeight(buttonSprite.getFrameIndex(4, 0));
		int menuItemWidth = buttonSprite.getFrameWidth(buttonSprite.getFrameIndex(4, 0));
		int menuY = 85;
		Object variable = null;

		for (int i = 13; i < 15; i++) {
			if (selectedIndex == i) {
				drawBanner(graphics, menuY, menuItemWidth, menuItemHeight);
				buttonSprite.paintElement(graphics, 4, 0, 240 / 2, menuY, 0, 0, 0);
			} else {
				buttonSprite.paintElement(graphics, 3, 0, 240 / 2, menuY, 0, 0, 0);
			}

			String itemText;
			if (i != 13) {
				itemText = labels[mainMenuIds[1]];
			} else {
				// The first item shows its label, then labels[15] or labels[16] depending on
				// musicOn.
				itemText =
						labels[mainMenuIds[0]]
								+ " :  "
								+ (musicOn ? labels[15] : labels[16]);
			}

			textFont.paintText(graphics, itemText, 240 / 2, menuY + (menuItemHeight >> 1), 3);
			menuY += 35;
		}

		drawSoftKeys(graphics, 40, 41);
	}

	private static void handleMenuKeys() {
		if (testKey(49184, false)) {
			if (selectedIndex == 13) {
				// The assignment flips musicOn and tests the new value. Switching on plays effect
				// 20 and pauses 100 ms. Switching off stops the music.
				if (musicOn = !musicOn) {
					try {
						playEffect(20);
						Thread.sleep(100L);
					} catch (Exception exception) {
					}

					return;
				}

				stopMusicSafely();
				return;
			}

			if (selectedIndex == 14) {
				playEffect(20);
				idleTicks = 0;
				// Clears idleTicks before pushing screen 24 so the next screen's frame counting
				// starts from zero.
				pushScreen(24, 334);
				return;
			}
		} else {
			if (testKey(65536, false)) {
				changeScreen(7);
				playEffect(21);
				return;
			}

			// With only two items, either direction key just swaps between 13 and 14.
			if (testKey(1028, false) || testKey(2304, false)) {
				playEffect(19);
				if (selectedIndex == 13) {
					selectedIndex = 14;
					return;
				}

				if (selectedIndex == 14) {
					selectedIndex = 13;
					return;
				}
			}
		}
	}

	/**
	 * Paints only a black screen and a label while idleTicks is 1 or 2. The reset block runs on
	 * both the third and the fourth frame. On the fifth frame it switches to screen 24 with item
	 * 14 selected.
	 */
	private static void drawResultScreen(Graphics graphics) {
		drawBlackBackground(graphics);
		textFont.setPalette(3);
		drawSoftKeys(graphics, 46, 46);
		textFont.paintText(graphics, labels[60], 240 / 2, 289, 3);
		textFont.setPalette(0);
		++idleTicks;
		if (idleTicks <= 2) {
			return;
		}

		if (idleTicks > 4) {
			changeScreen(24);
			selectedIndex = 14;
			return;
		}

		if (idleTicks > 2) {
			RecordStore store;
			// When continuePlaying is set, the session token is emptied and the client state
			// reset. A new id is written over record 1 of the "UUID" store, but only if the store
			// already holds a record. Any failure is swallowed.
			if (continuePlaying) {
				networkClient.token = new String("");
				networkClient.resetState();
				store = null;

				try {
					store = RecordStore.openRecordStore("UUID", true);
					if (store.getNumRecords() >= 1) {
						networkClient.uuid = SessionState.generateId();
						byte[] bytes = networkClient.uuid.getBytes();
						store.setRecord(1, bytes, 0, bytes.length);
					}
				} catch (Exception ex) {
					// the store is closed below
				} finally {
					try {
						store.closeRecordStore();
					} catch (Exception ex) {}
				}
			}

			// From here every name-entry, score, best-value and board field is returned to its
			// starting value before syncRecord(true) runs.
			playerName = "";
			inputText = "";
			charSetIndex = 0;
			hiScoreSaved = false;
			forceClear = false;
			caseMode = 1;
			animTimer = 0;

			for (int i = 0; i < 5; i++) {
				choiceBytes[i] = 0;
			}

			balance = 0L;
			bestTimeNormalCs = 0;
			maxSeriesA = 0;
			minSeriesA = 0;
			dragX = 0;
			dragY = 0;
			bestCoins = 0L;
			bestFraction = 0;
			bestRankA = 0;
			minSeriesC = 0;
			bestRankB = 0;
			minSeriesD = 0;
			bestScore2 = 0L;

			for (int i = 0; i < dataBuffer.length; i++) {
				dataBuffer[i] = 0;
			}

			for (int i = 0; i < 20; i++) {
				scoreBuf[i] = 0;
			}

			for (int i = 0; i < 20; i++) {
				allScores[i] = 0;
			}

			for (int i = 0; i < 20; i++) {
				boardScores[i] = 0;
			}

			levelCount = 0;

			// cellScores is cleared for 15 * 4 = 60 entries.
			for (int i = 0; i < 15 * 4; i++) {
				cellScores[i] = 0;
			}

			syncRecord(true);
		}
	}

	/**
	 * Same layout as drawModeMenu, but items are 0 and 1 and their labels come through
	 * optionMenuIds.
	 */
	private static void drawSettingsMenu(Graphics graphics) {
		drawBackdrop(graphics);
		textFont.setPalette(1);
		textFont.paintText(graphics, labels[10], 240 / 2, 10, 3);
		textFont.setPalette(0);
		int itemHeight = buttonSprite.getFrameHeight(buttonSprite.getFrameIndex(4, 0));
		int itemWidth = buttonSprite.getFrameWidth(buttonSprite.getFrameIndex(4, 0));
		int itemY = 85;

		for (int i = 0; i < 2; i++) {
			if (selectedIndex == i) {
				drawBanner(graphics, itemY, itemWidth, itemHeight);
				buttonSprite.paintElement(graphics, 4, 0, 240 / 2, itemY, 0, 0, 0);
			} else {
				buttonSprite.paintElement(graphics, 3, 0, 240 / 2, itemY, 0, 0, 0);
			}

			textFont.setPalette(0);
			textFont.paintText(graphics, labels[optionMenuIds[i]], 240 / 2, itemY + (itemHeight >> 1), 3);
			itemY += 35;
		}

		drawSoftKeys(graphics, 40, 41);
	}

	/**
	 * Arrows move outward by bounceOffset, so they pulse as updateBounce changes it.
	 */
	private static void drawSideArrows(Graphics graphics, int leftX, int y, int rightX) {
		buttonSprite.paintElement(graphics, 9, 0, leftX - bounceOffset, y, 0, 0, 0);
		buttonSprite.paintElement(graphics, 10, 0, rightX + bounceOffset, y, 0, 0, 0);
	}

	/**
	 * The argument is not read. Because idleTicks is post-incremented and reset only after passing
	 * 5, the offset changes once every 7 calls, going 0, 2, 4, 2, 0 and turning at each end.
	 */
	private static void updateBounce(int ignored) {
		if (idleTicks++ > 5) {
			idleTicks = 0;
			if (bounceUp) {
				if ((bounceOffset -= 2) <= 0) {
					bounceUp = false;
				}
				return;
			}

			if ((bounceOffset += 2) >= 4) {
				bounceUp = true;
			}
		}
	}

	/**
	 * Wraps the selection through 0..4, so stepping -1 from 0 gives 4. The text cache and scroll
	 * position are then cleared.
	 */
	private void moveSelection(int delta) {
		currentLines = null;
		if ((selectedIndex += delta) > 4) {
			selectedIndex = 0;
		} else if (selectedIndex < 0) {
			selectedIndex = 4;
		}

		firstVisibleLine = 0;
	}

	/**
	 * Shows at most 12 lines, 17 px apart, centred vertically in the height bounds[3] starting
	 * from bounds[1]. firstVisibleLine plus the shown count must not pass items.length. Example:
	 * 12 lines with a height of 200 start at y + 100 - 102 + 1 = y - 1.
	 */
	private void drawScrollableList(
			Graphics graphics,
			String[] items,
			int[] bounds,
			int topBarHeight,
			int bottomBarHeight,
			int listY,
			Sprite layer,
			boolean repeat) {
		int x = bounds[0];
		int y = bounds[1];
		int lineCount = items.length;
		int listHeight = 12;
		if (lineCount <= 12) {
			listHeight = lineCount;
		}

		int startY;
		if (listHeight % 2 == 1) {
			startY = y + ((bounds[3] >> 1) - ((listHeight - 1) * 17 >> 1) - 7);
		} else {
			startY = y + ((bounds[3] >> 1) - (listHeight * 17 >> 1) + 1);
		}

		for (int i = firstVisibleLine; i < firstVisibleLine + listHeight; i++) {
			layer.paintText(graphics, items[i].trim(), x, startY, 1 | 16);
			if (i + 1 > items.length) {
				break;
			}

			startY += 17;
		}

		// A down arrow at y 272 shows only while lines remain below the window, and an up arrow at
		// y 40 only once the list has scrolled.
		if (firstVisibleLine + 12 < items.length) {
			buttonSprite.paintElement(graphics, 6, 0, 240 / 2, 272, 0, 0, 0);
		}

		if (firstVisibleLine > 0) {
			buttonSprite.paintElement(graphics, 5, 0, 240 / 2, 40, 0, 0, 0);
		}
	}

	/**
	 * Draws a 24 px outer and a 22 px inner square with the label at their centre. It returns y +
	 * 25 when a sub-label is painted below, otherwise y.
	 */
	private static int drawKeyButton(
			Graphics graphics, String keyLabel, int x, int y, String subLabel) {
		graphics.setColor(136, 136, 136);
		graphics.drawRect(x - 1, y - 1, 24, 24);
		graphics.setColor(204, 204, 204);
		graphics.drawRect(x, y, 22, 22);
		textFont.paintText(graphics, keyLabel, x + 11, y + 11, 3);
		if (subLabel != null) {
			textFont.paintText(graphics, subLabel, x + 11, y + 25, 1);
			return y + 25;
		}

		return y;
	}

	/**
	 * Centres the lines on y 160 at 17 px spacing. Example: 3 items start at 160 - 17 - 7 = 136,
	 * giving 136, 153 and 170. 4 items start at 160 - 34 = 126.
	 */
	private static void drawCenteredList(
			Graphics graphics,
			String[] items,
			int ignored,
			int listY,
			Sprite layer,
			boolean repeat) {
		int gapAdjust = 0;
		int startY;
		if (items.length % 2 == 1) {
			startY = 160 - ((items.length - 1) * 17 >> 1) - 7;
		} else {
			startY = 160 - (items.length * 17 >> 1);
		}

		if (currentScreen == 14) {
		}

		for (int i = 0; i < items.length; i++) {
			layer.paintText(graphics, items[i], 240 / 2, startY, 1 | 16);
			startY += 17;
		}
	}

	/**
	 * The item count comes from optionRoutes.length, with labels taken through optionRoutes.
	 */
	private static void drawLevelMenu(Graphics graphics) {
		drawBackdrop(graphics);
		textFont.setPalette(1);
		textFont.paintText(graphics, labels[8], 240 / 2, 10, 3);
		textFont.setPalette(0);
		int itemHeight = buttonSprite.getFrameHeight(buttonSprite.getFrameIndex(4, 0));
		int itemWidth = buttonSprite.getFrameWidth(buttonSprite.getFrameIndex(4, 0));

		int itemY = 85;

		for (int i = 0; i < optionRoutes.length; i++) {
			if (selectedIndex == i) {
				drawBanner(graphics, itemY, itemWidth, itemHeight);
				buttonSprite.paintElement(graphics, 4, 0, 240 / 2, itemY, 0, 0, 0);
			} else {
				buttonSprite.paintElement(graphics, 3, 0, 240 / 2, itemY, 0, 0, 0);
			}

			textFont.paintText(
					graphics, labels[optionRoutes[i]], 240 / 2, itemY + (itemHeight >> 1), 3);
			itemY += 35;
		}

		drawSoftKeys(graphics, 40, 41);
	}

	/**
	 * Uses scoreBuf when canContinue and advanced are set, or when only timedMode is set.
	 * Otherwise it uses allScores. Slot 19 is the newest value and gets its own colours and a
	 * marker.
	 */
	private void drawScoreGraph(Graphics graphics) {
		textFont.setPalette(3);
		int[] values = null;
		if (canContinue) {
			if (advanced) {
				values = scoreBuf;
			} else {
				values = allScores;
			}

		} else if (timedMode) {
			values = scoreBuf;
		} else {
			values = allScores;
		}

		drawBackdrop(graphics);
		graphics.setColor(15589055);
		graphics.drawRect(58, 51, 169, 186);
		graphics.setColor(9402185);
		graphics.drawRect(59, 52, 167, 184);

		// index of the first bar in the trailing run of non-zero values
		int firstIndex = 20;
		// Steps back from slot 19 while values are non-zero, so bars cover only the trailing run.
		// An earlier zero hides everything before it.
		for (int i = 19; i >= 0 && values[i] != 0; i--) {
			firstIndex--;
		}

		int column = 0;

		for (int i = firstIndex; i < 20; i++) {
			if (values[i] != 0) {
				if (i == 19) {
					graphics.setColor(13374464);
				} else {
					graphics.setColor(13400576);
				}

				// Each bar is 3 px wide in an 8 px column starting at x 66, with height value /
				// 2857. Example: 285700 gives 100 px, so the top is at y 135.
				graphics.drawLine(
						65 + (column << 3) + 1, 235 - values[i] / 2857, 65 + (column << 3) + 1, 235);
				graphics.drawLine(
						65 + (column << 3) + 2, 235 - values[i] / 2857, 65 + (column << 3) + 2, 235);
				if (i == 19) {
					graphics.setColor(16738135);
				} else {
					graphics.setColor(16759895);
				}

				graphics.drawLine(
						65 + (column << 3) + 3, 235 - values[i] / 2857, 65 + (column << 3) + 3, 235);
			}

			column++;
		}

		// A small downward triangle floats above the newest bar and bobs by half of bounceOffset.
		if (values[19] != 0) {
			int markerColumn = 19 - firstIndex;
			int markerY = 235 - values[19] / 2857 + bounceOffset / 2;
			graphics.drawLine(65 + (markerColumn << 3), markerY - 6, 65 + (markerColumn << 3) + 4, markerY - 6);
			graphics.drawLine(65 + (markerColumn << 3) + 1, markerY - 5, 65 + (markerColumn << 3) + 3, markerY - 5);
			graphics.drawLine(65 + (markerColumn << 3) + 2, markerY - 4, 65 + (markerColumn << 3) + 2, markerY - 4);
		}

		// Axis marks 0k to 500k sit 35 px apart, matching the bar scale because 100000 / 2857 is
		// about 35.
		for (int i = 0; i <= 6; i++) {
			if (i != 6) {
				textFont.paintText(
						graphics,
						new StringBuffer().append(i * 100).append("k").toString(),
						55,
						235 - i * 35 - 7,
						8 | 16);
			} else {
				textFont.paintText(graphics, " ", 55, 32, 8 | 16);
			}
		}

		String title = labels[142];
		drawSideArrows(graphics, 21, 12, 219);
		updateBounce(5);
		textFont.paintText(graphics, title, 240 / 2, 2, 1);
		String subtitle = labels[141];
		textFont.paintText(graphics, subtitle, 240 / 2, 2 + textFont.getLineHeight() + 3, 1);
		String axisLabel =
				new StringBuffer()
						.append("20 ")
						.append(labels[143])
						.append(" ")
						.append(labels[144])
						.toString();
		textFont.paintText(graphics, axisLabel, 142, 241, 1);
		// The prompt appears when continuing is not offered, or when advanced and continuePlaying
		// are both set. It blinks, showing only while animTick % 10 is 6 to 9.
		if (!canContinue || advanced && continuePlaying) {
			fillArray(-1308622848);
			drawFrame(graphics, 0, 271, 240, 26);
			if (animTick % 10 > 5) {
				String buttonText;
				if (canContinue) {
					buttonText = labels[319];
				} else {
					buttonText = labels[140];
				}

				textFont.paintText(graphics, buttonText, 240 / 2, 284, 3);
			}
		}

		textFont.setPalette(0);
		if (canContinue) {
			drawSoftKeys(graphics, 46, 41);
		}
	}

	/**
	 * Commits the pending letter once more than a second has passed since the last tap, or as soon
	 * as focus leaves item 0. It does nothing when the name already has 7 characters. After the
	 * seventh commit the caret is hidden.
	 */
	private static void flushPendingChar() {
		if (deleteIndex > -1
				&& (System.currentTimeMillis() - startTime > 1000L || selectedIndex != 0)
				&& inputText.length() != 7) {
			blinkTimer = 0;
			cursorX = 0;
			inputText = new StringBuffer().append(inputText).append(caretChar).toString();
			caretChar = ' ';
			animTimer++;
			deleteIndex = -1;
			if (animTimer > 6) {
				cursorHidden = true;
			}

			startTime = -1L;
		}
	}

	private static void handleKeyInput() {
		// With a letter pending, clear only drops that letter. Otherwise it removes the last
		// committed character, and when the count falls to 2 the hint marquee restarts at the
		// right edge.
		if (testKey(32768, false)) {
			if (inputText.length() > 0) {
				cursorHidden = false;
				if (deleteIndex == -1) {
					inputText = inputText.substring(0, inputText.length() - 1);
					if (--animTimer == 2) {
						marqueeX = 240;
					}
				}

				deleteIndex = -1;
				caretChar = ' ';
				blinkTimer = 0;
				cursorX = 0;
				return;
			}
		} else {
			int digit = getPressedDigit();
			if (cursorHidden || digit < 0) {
				return;
			}

			// Pressing a different digit while a letter is pending commits that letter first and
			// restarts the cycle for the new key.
			if (deleteIndex != digit && deleteIndex > -1 && digit >= 0 && digit <= 9) {
				cursorX = 0;
				inputText = new StringBuffer().append(inputText).append(caretChar).toString();
				animTimer++;
				blinkTimer = 0;
				startTime = -1L;
			}

			// At 7 characters the pending state is dropped and the caret hidden, so further digits
			// are ignored until a delete.
			if (inputText.length() >= 7) {
				deleteIndex = -1;
				cursorHidden = true;
				return;
			}

			if (digit >= 0 && digit <= 9) {
				deleteIndex = digit;
				startTime = System.currentTimeMillis();
				// The first tap on a key records how many letters it has; later taps of the same
				// key wrap blinkTimer at that count.
				if (cursorX == 0) {
					cursorX = keyLetters[digit].length;
					idleTicks = 0;
				}

				// If blinkTimer points past this key's letters, the first letter is used instead.
				// On a 3-letter key, taps pick positions 0, 1, 2 and then 0 again.
				try {
					caretChar = keyLetters[digit][blinkTimer];
				} catch (Exception ex) {
					ex.toString();
					caretChar = keyLetters[digit][0];
				}

				if (++blinkTimer >= cursorX) {
					blinkTimer = 0;
				}
			}
		}
	}

	/**
	 * Maps the single-bit masks 1 through 512 to digits 0 through 9, testing in that order.
	 * Returns -1 when none match.
	 */
	private static int getPressedDigit() {
		if (testKey(1, false)) {
			return 0;
		}

		if (testKey(2, false)) {
			return 1;
		}

		if (testKey(4, false)) {
			return 2;
		}

		if (testKey(8, false)) {
			return 3;
		}

		if (testKey(16, false)) {
			return 4;
		}

		if (testKey(32, false)) {
			return 5;
		}

		if (testKey(64, false)) {
			return 6;
		}

		if (testKey(128, false)) {
			return 7;
		}

		if (testKey(256, false)) {
			return 8;
		}

		if (testKey(512, false)) {
			return 9;
		}

		return -1;
	}

	private static void drawKeypadScreen(Graphics graphics) {
		drawBackdrop(graphics);
		drawTitleBackground(graphics);
		// The frame sizes are measured only once and kept in static fields.
		if (bigIconWidth == -1) {
			int bigIconIndex = 13;
			bigIconWidth = buttonSprite.getFrameWidth(buttonSprite.getFrameIndex(bigIconIndex, 0));
			bigIconHeight = buttonSprite.getFrameHeight(buttonSprite.getFrameIndex(bigIconIndex, 0));
			smallIconWidth = buttonSprite.getFrameWidth(buttonSprite.getFrameIndex(2, 0));
			smallIconHeight = buttonSprite.getFrameHeight(buttonSprite.getFrameIndex(2, 0));
		}

		int bigWidth = bigIconWidth;
		int bigHeight = bigIconHeight;
		int smallWidth = smallIconWidth;
		int smallHeight = smallIconHeight;
		int padding = 5;
		int textX = ((240 - bigWidth) >> 1) + padding - 1;

		// Four rows start at y 85, spaced by the big frame height plus 10. Item 47 is painted as a
		// bar at y 240, brighter once the name has more than 2 characters. Item 56 uses the small
		// frame, and all others use the big one.
		for (int i = 0; i < 4; i++) {
			int itemY = 85 + i * (10 + bigHeight);
			if (menuItemIds[i] == 47) {
				if (inputText.length() > 2) {
					mtLayer.setPalette(0);
				} else {
					mtLayer.setPalette(1);
				}

				mtLayer.paintElement(graphics, 2, 0, 0, 240, 0, 0, 0);
				mtLayer.setPalette(0);
				if (i == selectedIndex) {
					graphics.setColor(16777215);
					graphics.drawLine(0, 240, 240, 240);
					graphics.drawLine(0, 240 + 52, 240, 240 + 52);
				}
			} else if (menuItemIds[i] == 56) {
				if (i == selectedIndex) {
					drawBanner(graphics, itemY, smallWidth, smallHeight);
				}

				buttonSprite.paintElement(graphics, 2, 0, 240 / 2, itemY, 0, 0, 0);
				textFont.paintText(graphics, labels[menuItemIds[i]], textX, itemY + 13, 2);

				drawMenuButton(graphics, i, itemY, smallWidth, smallHeight);
			} else {
				if (i == selectedIndex) {
					drawBanner(graphics, itemY, bigWidth, bigHeight);
				}

				buttonSprite.paintElement(graphics, 13, 0, 240 / 2, itemY, 0, 0, 0);
				textFont.paintText(graphics, labels[menuItemIds[i]], textX, itemY + (bigHeight >> 1), 2);
				drawMenuButton(graphics, i, itemY, bigWidth, bigHeight);
			}
		}

		textFont.setPalette(3);
		// The soft-key pair depends on focus and name length: row 3 with more than 2 characters,
		// row 0 with any text, or the default pair otherwise.
		if (selectedIndex == 3 && inputText.length() > 2) {
			drawSoftKeys(graphics, 40, 41);
		} else if (selectedIndex == 0 && inputText.length() > 0) {
			drawSoftKeys(graphics, 528, 41);
		} else {
			drawSoftKeys(graphics, 46, 41);
		}

		textFont.setPalette(0);
	}

	/**
	 * Content sits at x 100 plus a quarter of the button width, centred on the button height. Rows
	 * 0 to 2 draw the name, the letter-case mode and the character set; any other index draws
	 * nothing.
	 */
	private static void drawMenuButton(Graphics graphics, int buttonIndex, int buttonY, int w, int h) {
		int centerX = 120 + (w >> 2) - 20;
		int centerY = buttonY + (h >> 1);

		switch (buttonIndex) {
			case 0:
				if (inputText.length() > 0) {
					textFont.paintText(graphics, inputText, centerX, centerY, 3);
				}

				// The pending letter is drawn after the name, and it is underlined only while
				// there is room for another character.
				if (!cursorHidden && buttonIndex == selectedIndex) {
					graphics.setColor(0);
					int textWidth = textFont.stringWidth(inputText);
					textFont.paintText(
							graphics,
							new StringBuffer().append("").append(caretChar).toString(),
							centerX + (textWidth >> 1),
							centerY,
							2);
					if (inputText.length() < 7) {
						graphics.drawLine(
								centerX + (textWidth >> 1),
								centerY + (textFont.getCharHeight(0) >> 1) + 2,
								centerX
										+ (textWidth >> 1)
										+ textFont.stringWidth(
										new StringBuffer()
												.append("")
												.append(caretChar)
												.toString()),
								centerY + (textFont.getCharHeight(0) >> 1) + 2);
					}
				}

				textFont.setPalette(3);
				if (inputText.length() < 3) {
					textFont.paintText(graphics, labels[529], marqueeX, 240 - textFont.getLineHeight(), 2);
				}

				textFont.setPalette(0);
				// The hint moves 2 px left on each paint and wraps back to x 240 once it has fully
				// left the screen, even while it is hidden.
				if ((marqueeX -= 2) < -textFont.stringWidth(labels[529])) {
					marqueeX = 240;
					return;
				}
				break;
			case 1:
				String modeText;
				if (caseMode == 0) {
					modeText = labels[58];
				} else {
					modeText = labels[57];
				}

				int w1 = textFont.stringWidth(modeText);
				textFont.paintText(graphics, modeText, centerX, centerY, 3);
				if (buttonIndex == selectedIndex) {
					int arrowWidth = buttonSprite.getFrameWidth(buttonSprite.getFrameIndex(9, 0));
					// The arrows sit just outside the text width, separated from it by the font's
					// character spacing.
					int leftX = centerX - (w1 >> 1) - textFont.getCharSpacing(0) - arrowWidth;
					int rightX = centerX + (w1 >> 1) + textFont.getCharSpacing(0);
					buttonSprite.paintElement(graphics, 9, 0, leftX, centerY, 0, 0, 0);
					buttonSprite.paintElement(graphics, 10, 0, rightX, centerY, 0, 0, 0);
				}
				break;
			case 2:
				String charSetText = labels[alphabetTable[charSetIndex]];
				int charSetWidth = textFont.stringWidth(charSetText);
				int rowY = buttonY + 30;
				textFont.paintText(graphics, charSetText, 240 / 2, rowY, 3);
				if (buttonIndex == selectedIndex) {
					int arrowWidth = buttonSprite.getFrameWidth(buttonSprite.getFrameIndex(9, 0));
					// The character-set arrows sit 30 px below the row and 5 px closer to the text
					// than the case-mode arrows.
					int leftX = 240 / 2 - (charSetWidth >> 1) - textFont.getCharSpacing(0) - arrowWidth + 5;
					int rightX = 240 / 2 + (charSetWidth >> 1) + textFont.getCharSpacing(0) - 5;
					buttonSprite.paintElement(graphics, 9, 0, leftX, rowY, 0, 0, 0);
					buttonSprite.paintElement(graphics, 10, 0, rightX, rowY, 0, 0, 0);
					return;
				}
				break;
			default:
				break;
		}
	}

}
