/*
 * Runs three interactive screens on a MIDP canvas: a picture screen where a 60x60 frame is moved
 * over CameraCapture.pixels and cut out, a six-row customization menu, and digit-by-digit cheat
 * entry. Each update method reads keys through isKeyHeld and changes static cursor and selection
 * fields. The matching paint method then draws from those same fields, so an update must run
 * before the paint that shows it. Nearly all state is static and shared: sprite sheets and
 * animation players loaded elsewhere, the strings table, cropBuffer, backBuffer and the five-byte
 * flagBytes record that the menu edits in place.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {

	public static Game instance;

	public static int stateCounter = 0;
	public static int modeSetting = 2;
	public static int modeIndex = 0;

	public static SpriteSheet font = null;

	/**
	 * Read from the application descriptor when the class initializes; getAppProperty returns null
	 * if the property is absent, and GloftAPOAL.instance must already be set before Game is first
	 * touched.
	 */
	public static final String appVersion = ((MIDlet) GloftAPOAL.instance).getAppProperty("MIDlet-Version");

	public static final String hasScoreSending = ((MIDlet) GloftAPOAL.instance).getAppProperty("HAS-SCORE-SENDING");

	public static SpriteSheet backgroundSprites = null;
	public static SpriteSheet boardSprite = null;
	public static AnimationPlayer easyList = null;
	public static AnimationPlayer hardList = null;

	public static SpriteSheet boardSprites = null;

	public static SpriteSheet flagSprite = null;
	public static SpriteSheet bannerPanel = null;
	public static SpriteSheet bannerSprite = null;

	public static SpriteSheet frameSprite = null;
	public static AnimationPlayer leftArrow = null;
	public static AnimationPlayer medalAnimD = null;
	public static AnimationPlayer mainMenuList = null;
	public static AnimationPlayer downArrow = null;
	public static SpriteSheet bannerPainter = null;
	public static SpriteSheet dialogPanel = null;
	/**
	 * Both are used to choose the picture size and the row stride into CameraCapture.pixels, for
	 * scrolling as well as drawing.
	 */
	public static int screenWidth, screenHeight;

	private static SpriteSheet barFont = null;
	private static AnimationPlayer cursorSprite2 = null;

	private int savedValue = 0;
	private int savedIndex = 0;
	private int savedCount = 0;

	private static int dialogStep;
	private static int animTick;
	private static int drawTick;
	private static int scrollDirY;

	public static int caseMode;

	/**
	 * Filled from defaultSequence by cheat 79799 just before transferRecords(true).
	 */
	private static int[] clearedLevels;

	/**
	 * A 60x60 ARGB block drawn over the character preview with alpha honored, only while
	 * flagBytes[4] is 1 and it is non-null.
	 */
	public static int[] backBuffer;

	public static final int[] defaultSequence;

	public static int cheatLevel;

	public static int cheatMaxLevel;

	public static int cheatNextLevel;

	public static boolean autoFill;

	public static int dialogX;

	public static int dialogY;

	public static int dialogWidth;

	public static String[] strings;

	/**
	 * Must be at least 60x60; its opaque-black pixels mark where cropped pixels lose their alpha.
	 */
	public static Image maskImage;

	/**
	 * Set to 2 after a crop is taken and to 0 when the picture screen is left with the back key.
	 */
	public static int boardY;

	/**
	 * The offsets are never positive; they shift the picture left and up by the amount scrolled.
	 */
	private static int mapOffsetX;
	private static int mapOffsetY;
	private static int cursorMapX;
	private static int cursorMapY;

	/**
	 * Row-major 60x60 block, index col + row * 60, so it needs at least 3600 entries.
	 */
	private static int[] cropBuffer;

	/**
	 * Selected menu row, kept in 0..5 by wrap-around in updateCharacterSelect.
	 */
	private static int menuIndex2;
	private static int bodyIndex;
	private static int optionIndex;
	private static int accessoryIndex;
	private static int headIndex;

	/**
	 * Per-row x position, animated each paint between 220 for the selected row and a rest position
	 * further right.
	 */
	private int[] rowX = new int[6];

	private static final int[] rowImageIds;
	private static final int[] rowLabelIds;
	/**
	 * Indices 0..3 mirror bodyIndex, optionIndex, accessoryIndex and headIndex; index 4 is a 0/1
	 * flag that gates drawing backBuffer.
	 */
	private static byte[] flagBytes;
	private static final int[] rowTitleIds;
	private static final int[] leftBodyColors;
	private static final int[] rightBodyColors;
	private static final int[] accessoryColors;
	private static final int[] leftHeadColors;
	private static final int[] rightHeadColors;

	public static int cheatCode;
	/**
	 * 10000 once initCheatCodes has run, so cheatCode keeps at most five digits; 0 turns cheat
	 * polling off.
	 */
	public static int cheatModulo;

	public static boolean autoSolve;
	public static boolean autoSolveAll;
	public static boolean autoFinish;
	public static boolean skipLevelEnabled;
	public static boolean debugOverlayEnabled;

	/**
	 * Moves the crop frame 2 px per frame while a direction mask is held, and scrolls the picture
	 * instead once the frame gets within 30 px of the visible edge. The visible area is 240x220,
	 * matching the clip set in paintMapScreen. The picture is 240x320 in portrait or 320x240 in
	 * landscape, but the screen size is used whenever the screen is at most 240 wide or 320 tall.
	 */
	private static void updateMapScroll() {
		int viewWidth = 240;
		int viewHeight = 320;
		if(screenWidth > screenHeight) {
			viewWidth = 320;
			viewHeight = 240;
		}

		if(screenWidth <= 240 || screenHeight <= 320) {
			viewWidth = screenWidth;
			viewHeight = screenHeight;
		}

		// Example: cursorMapY 31 becomes 29, which is at most 30, and with mapOffsetY -10 the
		// offset becomes -9 and the cursor is pinned at 30. The picture moves down 1 px per frame
		// while the frame holds still.
		if(isKeyHeld(1028, true)) {
			cursorMapY -= 2;
			if(mapOffsetY < 0 && cursorMapY - 0 <= 30) {
				++mapOffsetY;
				cursorMapY = 30;
			}

			if(cursorMapY <= 0) {
				cursorMapY = 0;
			}

			if(mapOffsetY >= 0) {
				mapOffsetY = 0;
			}
		} else if(isKeyHeld(2304, true)) {
			cursorMapY += 2;
			// 220 - cursorMapY - 60 <= 30 means cursorMapY >= 130, so the frame is pinned at 130
			// while the picture scrolls up.
			if(mapOffsetY + viewHeight > 220 && 220 - cursorMapY - 60 <= 30) {
				mapOffsetY -= 2;
				cursorMapY = 130;
			}

			// 160 is the lowest frame top that keeps the 60 px frame inside the 220 px area.
			if(cursorMapY + 60 >= 220) {
				cursorMapY = 160;
			}

			// Lowest offset is 220 - viewHeight; for a 320-tall picture that is -100, where its
			// bottom edge meets the area's bottom.
			if(mapOffsetY + viewHeight <= 220) {
				mapOffsetY = 220 - viewHeight;
			}

			// A picture no taller than the area never scrolls.
			if(viewHeight <= 220) {
				mapOffsetY = 0;
			}

			// Keeps the frame from passing the picture's bottom edge on short screens.
			if(cursorMapY + 60 > mapOffsetY + viewHeight) {
				cursorMapY = mapOffsetY + viewHeight - 60;
			}
		} else if(isKeyHeld(4112, true)) {
			// Mirrors the upward case along x; unlike the vertical case, the offset changes by 2
			// here.
			cursorMapX -= 2;
			if(mapOffsetX < 0 && cursorMapX - 0 <= 30) {
				cursorMapX = 30;
				mapOffsetX += 2;
			}

			if(cursorMapX <= 0) {
				cursorMapX = 0;
			}

			if(mapOffsetX >= 0) {
				mapOffsetX = 0;
			}
		} else if(isKeyHeld(8256, true)) {
			cursorMapX += 2;
			// Scrolling starts once cursorMapX >= 150, the horizontal counterpart of 130 above.
			if(mapOffsetX + viewWidth > 240 && 240 - cursorMapX - 60 <= 30) {
				mapOffsetX -= 2;
				cursorMapX = 150;
			}

			// 180 keeps the frame inside the 240 px width.
			if(cursorMapX + 60 >= 240) {
				cursorMapX = 180;
			}

			// Lowest offset is 240 - viewWidth, for example -80 for a 320-wide picture.
			if(mapOffsetX + viewWidth <= 240) {
				mapOffsetX = 240 - viewWidth;
			}

			if(viewWidth <= 240) {
				mapOffsetX = 0;
			}

			if(cursorMapX + 60 > mapOffsetX + viewWidth) {
				cursorMapX = mapOffsetX + viewWidth - 60;
			}
		}

		int row;
		int maskCol;
		int col;
		// Confirm copies the 60x60 pixels under the frame into cropBuffer. The picture coordinate
		// is the frame position minus the offset, and the stride is viewWidth, which equals the
		// scanlength paintMapScreen passes to drawRGB.
		if(isKeyHeld(49184, false)) {
			try {
				for(row = 0; row < 60; ++row) {
					for(col = 0; col < 60; ++col) {
						cropBuffer[col + row * 60] = CameraCapture.pixels[cursorMapX - mapOffsetX + col + viewWidth * (cursorMapY - mapOffsetY + row)];
					}
				}

				// 3600 is 60 * 60; the mask is read fresh on each confirm.
				int[] mask = new int[3600];
				maskImage.getRGB(mask, 0, 60, 0, 0, 60, 60);

				// Pixels under the black part of the mask lose their alpha.
				for(row = 0; row < 60; ++row) {
					for(maskCol = 0; maskCol < 60; ++maskCol) {
						if(mask[maskCol + row * 60] == -16777216) {
							cropBuffer[maskCol + row * 60] = 0xffffff & cropBuffer[maskCol + row * 60];
						}
					}
				}
			} catch (Exception ex) {
				// Any exception during the copy or masking is discarded, leaving cropBuffer
				// however far it got, and the steps below still run.
				ex.toString();
			}

			// Marks that a crop was taken, then asks the VM to collect the temporary mask array.
			boardY = 2;
			System.gc();
			playSfx(24);
		}

		// The back mask leaves for screen 43 without taking a crop.
		if(isKeyHeld(65536, false)) {
			boardY = 0;
			setScreen(43);
			playSfx(24);
		}

	}

	/**
	 * Text and soft keys are drawn with the full 240x320 clip. The clip is then narrowed to
	 * 240x220 so the picture and frame cannot cover the hint below. Negative map offsets passed as
	 * drawRGB x and y shift the picture left and up.
	 */
	private static void paintMapScreen(Graphics graphics) {
		int clipY = 0;
		int clipX = 0;
		int clipWidth = 240;
		int clipHeight = 320;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		drawMenu(graphics);
		String hint = font.wrapString(strings[335], 210);
		font.setFrame(3);
		font.drawText(graphics, hint, 120, 270, 3);
		drawSoftKeys(graphics, 40, 333);
		font.setFrame(0);
		graphics.setClip(0, 0, 240, 220);
		if(screenWidth > 240 && screenHeight > 320) {
			if(screenWidth > screenHeight) {
				// Scanlength equals the drawn width here, so each picture row follows the previous
				// one in CameraCapture.pixels.
				graphics.drawRGB(CameraCapture.pixels, 0, 320, mapOffsetX, mapOffsetY, 320, 240, false);
			} else {
				graphics.drawRGB(CameraCapture.pixels, 0, 240, mapOffsetX, mapOffsetY, 240, 320, false);
			}
		} else {
			graphics.drawRGB(CameraCapture.pixels, 0, screenWidth, mapOffsetX, mapOffsetY, screenWidth, screenHeight, false);
		}

		drawFrameAndArrows(graphics, cursorMapX, cursorMapY, 60, 60);
	}

	/**
	 * Draws eight 2x5 and 5x2 red (0xFF0000) bars as corner brackets just outside the box, then an
	 * arrow at the middle of each side. The top and left arrows are moved out by the height of
	 * anim 11 and the width of anim 9 so they sit outside the frame. These players are shared with
	 * the menu paints, so anim and position are set before every draw.
	 */
	private static void drawFrameAndArrows(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(16711680);
		graphics.fillRect(x - 2 - 0, y - 2 - 0, 2, 5);
		graphics.fillRect(x - 2 - 0, y - 2 - 0, 5, 2);
		graphics.fillRect(x - 2 - 0, y + height - 5 + 2 + 0, 2, 5);
		graphics.fillRect(x - 2 - 0, y + height + 0, 5, 2);
		graphics.fillRect(x + width + 2 - 5 + 0, y - 2 - 0, 5, 2);
		graphics.fillRect(x + width + 0, y - 2 - 0, 2, 5);
		graphics.fillRect(x + width + 2 - 5 + 0, y + height + 0, 5, 2);
		graphics.fillRect(x + width + 0, y + height + 2 - 5 + 0, 2, 5);
		int arrowHeight = frameSprite.getFrameHeight(frameSprite.getAnimFrame(11, 0));
		int arrowWidth = frameSprite.getFrameWidth(frameSprite.getAnimFrame(9, 0));
		downArrow.setAnim(12, 0);
		downArrow.setPosition(x + (width >> 1), y + height);
		downArrow.draw(graphics);
		mainMenuList.setAnim(11, 0);
		mainMenuList.setPosition(x + (width >> 1), y - arrowHeight);
		mainMenuList.draw(graphics);
		leftArrow.setAnim(9, 0);
		leftArrow.setPosition(x - arrowWidth, y + (height >> 1));
		leftArrow.draw(graphics);
		medalAnimD.setAnim(10, 0);
		medalAnimD.setPosition(x + width, y + (height >> 1));
		medalAnimD.draw(graphics);
	}

	/**
	 * Called after every row change so that left and right edits on the new row start from the
	 * stored value.
	 */
	private static void loadSelectionIndices() {
		bodyIndex = flagBytes[0];
		optionIndex = flagBytes[1];
		accessoryIndex = flagBytes[2];
		headIndex = flagBytes[3];
	}

	/**
	 * Vertical masks move the selected row with wrap-around. Confirm on rows 0..3 advances to the
	 * next row, confirm on row 5 pushes screen 44, and back goes to screen 29 with a looping
	 * sound. The second switch then applies left and right to the current row.
	 */
	private void updateCharacterSelect() {
		if(isKeyHeld(1028, false)) {
			--menuIndex2;
			if(menuIndex2 < 0) {
				menuIndex2 = 5;
			}

			loadSelectionIndices();
			playSfx(23);
		} else if(isKeyHeld(2304, false)) {
			++menuIndex2;
			if(menuIndex2 >= 6) {
				menuIndex2 = 0;
			}

			loadSelectionIndices();
			playSfx(23);
		} else if(isKeyHeld(49184, false)) {
			// On rows 0..3 the return skips left/right handling for that frame; row 4 has no
			// confirm action here.
			switch(menuIndex2) {
				case 0:
				case 1:
				case 2:
				case 3:
					++menuIndex2;
					if(menuIndex2 >= 6) {
						menuIndex2 = 0;
					}

					loadSelectionIndices();
					playSfx(24);
					return;
				case 5:
					pushScreen(44, 331);
					playSfx(24);
					break;
				default:
					break;
			}
		} else if(isKeyHeld(65536, false)) {
			setScreen(29);
			playSoundWithLoop(8, -1);
		}

		// Each row writes its working index back into flagBytes every frame, even with no key
		// held, so the record always matches what is shown.
		switch(menuIndex2) {
			case 0:
				if(isKeyHeld(4112, false)) {
					--optionIndex;
					if(optionIndex < 0) {
						if(caseMode == 1) {
							optionIndex = 2;
						} else {
							optionIndex = 2;
						}
					}

					playSfx(23);
				} else if(isKeyHeld(8256, false)) {
					++optionIndex;
					if(caseMode == 1) {
						if(optionIndex >= 3) {
							optionIndex = 0;
						}
					} else if(optionIndex >= 3) {
						optionIndex = 0;
					}

					playSfx(23);
				}

				// Both caseMode branches cycle optionIndex over 0..2.
				flagBytes[1] = (byte)optionIndex;
				return;
			case 1:
				if(isKeyHeld(4112, false)) {
					--accessoryIndex;
					if(accessoryIndex < 0) {
						accessoryIndex = boardSprites.frameCount - 1;
					}

					playSfx(23);
				} else if(isKeyHeld(8256, false)) {
					++accessoryIndex;
					if(accessoryIndex >= boardSprites.frameCount) {
						accessoryIndex = 0;
					}

					playSfx(23);
				}

				flagBytes[2] = (byte)accessoryIndex;
				return;
			case 2:
				// Head and body ranges come from different sheets depending on caseMode, so
				// caseMode must not change while indices from the other mode are stored.
				if(isKeyHeld(4112, false)) {
					--headIndex;
					if(caseMode == 1) {
						if(headIndex < 0) {
							headIndex = backgroundSprites.frameCount - 1;
						}
					} else if(headIndex < 0) {
						headIndex = boardSprite.frameCount - 1;
					}

					playSfx(23);
				} else if(isKeyHeld(8256, false)) {
					++headIndex;
					if(caseMode == 1) {
						if(headIndex >= backgroundSprites.frameCount) {
							headIndex = 0;
						}
					} else if(headIndex >= boardSprite.frameCount) {
						headIndex = 0;
					}

					playSfx(23);
				}

				flagBytes[3] = (byte)headIndex;
				return;
			case 3:
				if(isKeyHeld(4112, false)) {
					--bodyIndex;
					if(caseMode == 1) {
						if(bodyIndex < 0) {
							bodyIndex = bannerPanel.frameCount - 1;
						}
					} else if(bodyIndex < 0) {
						bodyIndex = bannerSprite.frameCount - 1;
					}

					playSfx(23);
				} else if(isKeyHeld(8256, false)) {
					++bodyIndex;
					if(caseMode == 1) {
						if(bodyIndex >= bannerPanel.frameCount) {
							bodyIndex = 0;
						}
					} else if(bodyIndex >= bannerSprite.frameCount) {
						bodyIndex = 0;
					}

					playSfx(23);
				}

				flagBytes[0] = (byte)bodyIndex;
				return;
			case 4:
				// Row 4 has its own confirm mask, which pushes screen 44 with a different string
				// id than row 5.
				if(isKeyHeld(16416, false)) {
					pushScreen(44, 533);
					playSfx(24);
					return;
				}

				// Clearing the flag hides backBuffer in the preview and switches the left soft key
				// in paintCharacterSelect.
				if(isKeyHeld(32768, false) && flagBytes[4] == 1) {
					flagBytes[4] = 0;
					playSfx(24);
				}
			default:
		}
	}

	/**
	 * Draws the character preview, then the sliding menu rows, then a bottom strip for the
	 * selected row, then soft keys. Every preview layer is drawn at the same anchor (-35, -30) so
	 * the frames line up. caseMode 1 uses easyList, backgroundSprites, bannerPanel and
	 * boardSprites; any other value uses hardList, boardSprite, bannerSprite and flagSprite.
	 */
	private void paintCharacterSelect(Graphics graphics) {
		drawBackdrop(graphics);
		fillRecord(-1728053248);
		drawTiledImage(graphics, 0, 0, 240, 320);
		int arrowOffset = frameSprite.getFrameHeight(frameSprite.getAnimFrame(9, 0));
		int cellX;
		int count;
		int startX;
		if(caseMode == 1) {
			backgroundSprites.setFrame(flagBytes[3]);
			easyList.setPosition(-35, -30);
			easyList.draw(graphics);
			backgroundSprites.paintAnimFrame(graphics, 1, 0, -35, -30, 0, 0, 0);
			// Drawn with processAlpha true, so pixels whose alpha was cleared show through; the
			// position differs per caseMode (53,61 versus 49,77).
			if(flagBytes[4] == 1 && backBuffer != null) {
				graphics.drawRGB(backBuffer, 0, 60, 53, 61, 60, 60, true);
			}

			bannerPanel.setFrame(flagBytes[0]);
			bannerPanel.paintAnimFrame(graphics, 0, 0, -35, -30, 0, 0, 0);
			boardSprites.setFrame(flagBytes[2]);
			// With the picture shown and option 0, anim 9 replaces the usual anim 0.
			if(flagBytes[4] == 1 && backBuffer != null && flagBytes[1] == 0) {
				boardSprites.paintAnimFrame(graphics, 9, 0, -35, -30, 0, 0, 0);
			} else {
				// Anim is option * 3, giving 0, 3 or 6.
				boardSprites.paintAnimFrame(graphics, 0 + flagBytes[1] * 3, 0, -35, -30, 0, 0, 0);
			}
		} else {
			boardSprite.setFrame(flagBytes[3]);
			hardList.setPosition(-35, -30);
			hardList.draw(graphics);
			boardSprite.paintAnimFrame(graphics, 1, 0, -35, -30, 0, 0, 0);
			if(flagBytes[4] == 1 && backBuffer != null) {
				graphics.drawRGB(backBuffer, 0, 60, 49, 77, 60, 60, true);
			}

			bannerSprite.setFrame(flagBytes[0]);
			bannerSprite.paintAnimFrame(graphics, 0, 0, -35, -30, 0, 0, 0);
			flagSprite.setFrame(flagBytes[2]);
			// Here the option is used directly as the anim, 0..2.
			flagSprite.paintAnimFrame(graphics, 0 + flagBytes[1], 0, -35, -30, 0, 0, 0);
		}

		paintMenuRows(graphics);
		fillRecord(2147483647);
		drawTiledImage(graphics, 0, 240, 240, 50);
		// Solid black band under the bottom-strip content, 48 px tall starting at y 241.
		graphics.setColor(0);
		graphics.fillRect(0, 241, 240, 48);
		font.setFrame(3);
		switch(menuIndex2) {
			case 0:
				font.drawString(graphics, strings[321], 60, 265, 3);
				font.drawString(graphics, "" + (optionIndex + 1), 180, 265, 3);
				leftArrow.setAnim(9, 0);
				leftArrow.setPosition(170 - arrowOffset, 265);
				leftArrow.draw(graphics);
				medalAnimD.setAnim(10, 0);
				medalAnimD.setPosition(195, 265);
				medalAnimD.draw(graphics);
				font.drawString(graphics, strings[rowTitleIds[menuIndex2]], 120, 298, 3);
				break;
			case 1:
				cellX = 0;
				count = boardSprites.frameCount;
				int[] colors = accessoryColors;
				// Shift binds looser than minus, so this is (240 - total) >> 1. Example: 4 cells
				// give 4*40 + 3*16 = 208, so startX = 16 and cells sit at 16, 72, 128 and 184.
				startX = 240 - (count * 40 + (count - 1) * 16) >> 1;

				int index;
				for(index = 0; index < count; ++index) {
					cellX = startX + index * 56;
					// Colors are indexed by frame index, so each color table needs at least
					// frameCount entries.
					graphics.setColor(colors[index]);
					graphics.fillRect(cellX, 245, 40, 40);
					graphics.setColor(16777215);
					graphics.drawRect(cellX, 245, 40, 40);
					if(index == accessoryIndex) {
						drawCursorCentered(graphics, cellX, 245, 40, 40);
					}
				}

				leftArrow.setAnim(9, 0);
				leftArrow.setPosition(startX - arrowOffset, 265);
				leftArrow.draw(graphics);
				medalAnimD.setAnim(10, 0);
				// startX + count*56 - 16 is the last cell's right edge; the arrow sits 5 px past
				// it.
				medalAnimD.setPosition(startX + count * 56 - 16 + 5, 265);
				medalAnimD.draw(graphics);
				font.drawString(graphics, strings[rowTitleIds[menuIndex2]], 120, 298, 3);
				break;
			case 2:
				cellX = 0;
				if(caseMode == 1) {
					count = backgroundSprites.frameCount;
					colors = leftHeadColors;
				} else {
					count = boardSprite.frameCount;
					colors = rightHeadColors;
				}

				startX = 240 - (count * 40 + (count - 1) * 16) >> 1;

				for(index = 0; index < count; ++index) {
					cellX = startX + index * 56;
					graphics.setColor(colors[index]);
					graphics.fillRect(cellX, 245, 40, 40);
					graphics.setColor(16777215);
					graphics.drawRect(cellX, 245, 40, 40);
					if(index == headIndex) {
						drawCursorCentered(graphics, cellX, 245, 40, 40);
					}
				}

				leftArrow.setAnim(9, 0);
				leftArrow.setPosition(startX - arrowOffset, 265);
				leftArrow.draw(graphics);
				medalAnimD.setAnim(10, 0);
				medalAnimD.setPosition(startX + count * 56 - 16 + 5, 265);
				medalAnimD.draw(graphics);
				font.drawString(graphics, strings[rowTitleIds[menuIndex2]], 120, 298, 3);
				break;
			case 3:
				cellX = 0;
				if(caseMode == 1) {
					count = bannerPanel.frameCount;
					colors = leftBodyColors;
				} else {
					count = bannerSprite.frameCount;
					colors = rightBodyColors;
				}

				startX = 240 - (count * 40 + (count - 1) * 16) >> 1;

				for(index = 0; index < count; ++index) {
					cellX = startX + index * 56;
					graphics.setColor(colors[index]);
					graphics.fillRect(cellX, 245, 40, 40);
					graphics.setColor(16777215);
					graphics.drawRect(cellX, 245, 40, 40);
					if(index == bodyIndex) {
						drawCursorCentered(graphics, cellX, 245, 40, 40);
					}
				}

				leftArrow.setAnim(9, 0);
				leftArrow.setPosition(startX - arrowOffset, 265);
				leftArrow.draw(graphics);
				medalAnimD.setAnim(10, 0);
				medalAnimD.setPosition(startX + count * 56 - 16 + 5, 265);
				medalAnimD.draw(graphics);
				font.drawString(graphics, strings[rowTitleIds[menuIndex2]], 120, 298, 3);
				break;
			case 4:
				// Row 4 shows a wrapped hint, moved down by half the font height, instead of
				// swatches.
				String hint = font.wrapString(strings[332], 220);
				font.drawText(graphics, hint, 120, 265 + (font.getBaseHeight() >> 1), 3);
				font.drawString(graphics, strings[rowTitleIds[menuIndex2]], 120, 298, 3);
				break;
			case 5:
				font.drawString(graphics, strings[rowTitleIds[menuIndex2]], 120, 265, 3);
			default:
				break;
		}

		font.setFrame(3);
		// Row 4 picks its left soft key from the picture flag; every other row uses the same pair.
		if(menuIndex2 == 4) {
			if(flagBytes[4] == 1) {
				drawSoftKeys(graphics, 334, 41);
			} else {
				drawSoftKeys(graphics, 46, 41);
			}
		} else {
			drawSoftKeys(graphics, 40, 41);
		}

		font.setFrame(0);
	}

	/**
	 * Selects row 0 and snaps every row to its final slide position, so the menu opens without
	 * animating. transferRecords(false) runs before flagBytes is read into the working indices.
	 */
	private void resetCharacterSelect() {
		menuIndex2 = 0;
		int rowWidth = frameSprite.getFrameWidth(frameSprite.getAnimFrame(4, 0));

		for(int row = 0; row < 6; ++row) {
			if(row == menuIndex2) {
				rowX[row] = 220;
			} else {
				// Rest position 240 + rowWidth/2 - 30; for rowWidth 100 that is 260.
				rowX[row] = 240 + (rowWidth >> 1) - 40 + 10;
			}
		}

		transferRecords(false);
		if(flagBytes[4] == 1) {
			setPaused(false);
		}

		loadSelectionIndices();
	}

	/**
	 * Row tops are 25 + (rowHeight + 3) * row; with rowHeight 30 they are 25, 58, 91, 124, 157 and
	 * 190. Painting also advances the slide by 10 px per call, so rows only animate while this
	 * runs.
	 */
	private void paintMenuRows(Graphics graphics) {
		int topArrowHeight = frameSprite.getFrameHeight(frameSprite.getAnimFrame(11, 0));
		int rowHeight = frameSprite.getFrameHeight(frameSprite.getAnimFrame(4, 0));
		int rowWidth = frameSprite.getFrameWidth(frameSprite.getAnimFrame(4, 0));

		for(int row = 0; row < 6; ++row) {
			int rowY = 25 + (rowHeight + 3) * row;
			frameSprite.paintAnimFrame(graphics, rowImageIds[row], 0, rowX[row], rowY, 0, 0, 0);
			// The label sits 30 px in from the row's left edge, so it moves with the slide.
			font.drawString(graphics, strings[rowLabelIds[row]], rowX[row] - (rowWidth >> 1) + 40 - 10, rowY + (rowHeight >> 1), 6);
			// The selected row slides left, the others slide back right.
			if(row == menuIndex2) {
				graphics.setColor(16777215);
				graphics.drawRect(rowX[row] - (rowWidth >> 1), rowY, rowWidth, rowHeight);
				// The selected row slides from the rest position toward 220; the others slide back
				// to the rest position computed in resetCharacterSelect.
				rowX[row] -= 10;
				if(rowX[row] < 220) {
					rowX[row] = 220;
				}
			} else {
				rowX[row] += 10;
				if(rowX[row] > 240 + (rowWidth >> 1) - 40 + 10) {
					rowX[row] = 240 + (rowWidth >> 1) - 40 + 10;
				}
			}
		}

		mainMenuList.setAnim(11, 0);
		mainMenuList.setPosition(200, 25 - topArrowHeight - 5);
		mainMenuList.draw(graphics);
		downArrow.setAnim(12, 0);
		// 25 + (rowHeight + 3) * 5 is the last row's top; the arrow is placed another 30 px below
		// that.
		downArrow.setPosition(200, 25 + (25 + (rowHeight + 3) * 5) + 5);
		downArrow.draw(graphics);
	}

	/**
	 * Centers cursorSprite2 on the cell using the size of barFont's anim 0 frame, then lowers it
	 * by 4 px.
	 */
	private static void drawCursorCentered(Graphics graphics, int x, int y, int width, int height) {
		cursorSprite2.setPosition(x + (width >> 1) - (barFont.getFrameWidth(barFont.getAnimFrame(0, 0)) >> 1), y + (height >> 1) - (barFont.getFrameHeight(barFont.getAnimFrame(0, 0)) >> 1) + 4);
		cursorSprite2.draw(graphics);
	}

	/**
	 * After four multiplications cheatModulo is 10^4 = 10000.
	 */
	private static void initCheatCodes() {
		cheatCode = 0;
		cheatModulo = 1;

		for(int power = 1; power < 5; ++power) {
			cheatModulo *= 10;
		}

	}

	/**
	 * Static ints start at 0, so polling does nothing until initCheatCodes has run.
	 */
	private static void pollCheatKeys() {
		if(cheatModulo == 0) {
			return;
		}

		// Masks 1 through 512 map to digits 0..9 in order; if several are pressed in one frame,
		// they are appended in ascending digit order.
		if(isKeyHeld(1, false)) {
			appendCheatDigit(0);
		}

		if(isKeyHeld(2, false)) {
			appendCheatDigit(1);
		}

		if(isKeyHeld(4, false)) {
			appendCheatDigit(2);
		}

		if(isKeyHeld(8, false)) {
			appendCheatDigit(3);
		}

		if(isKeyHeld(16, false)) {
			appendCheatDigit(4);
		}

		if(isKeyHeld(32, false)) {
			appendCheatDigit(5);
		}

		if(isKeyHeld(64, false)) {
			appendCheatDigit(6);
		}

		if(isKeyHeld(128, false)) {
			appendCheatDigit(7);
		}

		if(isKeyHeld(256, false)) {
			appendCheatDigit(8);
		}

		if(isKeyHeld(512, false)) {
			appendCheatDigit(9);
		}

		// Checking does not clear an unmatched code, so later digits keep rolling into it.
		if(isKeyHeld(262144, false)) {
			checkCheatCode();
		}

	}

	// Keeps only the last digits that fit below cheatModulo, then appends the new one.
	private static void appendCheatDigit(int digit) {
		// Example: cheatCode 33777 then digit 9 gives 33777 % 10000 = 3777, then 3777 * 10 + 9 =
		// 37779.
		cheatCode %= cheatModulo;
		cheatCode = cheatCode * 10 + digit;
	}

	/**
	 * A matching code changes its flags and resets cheatCode to 0; any other value is left as
	 * entered.
	 */
	private static void checkCheatCode() {
		switch(cheatCode) {
			case 33777:
				debugOverlayEnabled = !debugOverlayEnabled;
				cheatCode = 0;
				break;
			case 77997:
				autoSolve = !autoSolve;
				// Turning autoSolve or autoSolveAll on turns autoFinish off, and 99779 does the
				// reverse, so autoFinish is never on together with either one after an enable.
				if(autoSolve) {
					autoFinish = false;
				}

				cheatCode = 0;
				return;
			case 77999:
				autoSolveAll = !autoSolveAll;
				if(autoSolveAll) {
					autoFinish = false;
				}

				cheatCode = 0;
				return;
			case 79797:
				cheatLevel = 3;
				autoFill = true;
				cheatCode = 0;
				return;
			case 79799:
				cheatLevel = 3;
				autoFill = true;
				int index;
				// Copies every entry of defaultSequence except the last, so clearedLevels needs at
				// least length - 1 slots.
				for(index = 0; index < defaultSequence.length - 1; ++index) {
					clearedLevels[index] = defaultSequence[index];
				}

				// Runs after the copy so that transferRecords sees the new cleared levels.
				transferRecords(true);
				cheatMaxLevel = 3;
				cheatNextLevel = 4;
				cheatCode = 0;
				return;
			case 99779:
				autoFinish = !autoFinish;
				if(autoFinish) {
					autoSolveAll = false;
					autoSolve = false;
				}

				cheatCode = 0;
				return;
			case 99999:
				// The break is missing here, but default is empty, so the toggle behaves like the
				// other cases.
				skipLevelEnabled = !skipLevelEnabled;
				cheatCode = 0;
			default:
		}
	}

}
