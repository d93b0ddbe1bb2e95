/*
 * Static and instance helpers of the game's Canvas that drive two linked screens and a hidden code
 * entry. A crop screen lets the player move a 45x45 box over the pixel array held by VideoCapture,
 * then copies that square into backupData with a mask applied and sets gameState to 2. An
 * appearance menu of six rows reads and writes the slots of appearanceState, which paintMenu4
 * renders as a character preview with colour swatches, while paintRows scrolls a four-row window
 * over the six rows. Digit keys feed a rolling five-digit buffer whose value, when mask 0x800000L
 * is pressed, toggles static cheat flags. Almost all state is static and shared between the input
 * and paint methods, so each paint shows the result of the last input update.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Screen extends Canvas implements Runnable {

    public static Screen   instance;
    public static Random   random = new Random();
    public static int      mode = 2;
    public static int      offset = 0;
    public static Sprite   font = null;
    /**
     * Read once during class initialisation through the MIDP getAppProperty call, so
     * GloftAPOAL.instance must already hold the running MIDlet before Screen is first touched; a
     * null there makes the static initialiser fail.
     */
    public static final String appVersion =
            ((MIDlet) GloftAPOAL.instance).getAppProperty("MIDlet-Version");

    public static int          frameCounter = 0;
    public static Sprite       backdrop = null;
    public static Sprite       femaleTopSprite = null;
    public static Sprite       femaleImage = null;
    public static Sprite2      femaleCharacter = null;
    public static Sprite2      femaleSprite = null;
    public static Sprite       bodyFont = null;
    public static Sprite       femaleBodyImage = null;
    public static Sprite       bezelA = null;
    public static Sprite       bezelB = null;
    public static Sprite       bigFont = null;
    public static Sprite2      iconSprite = null;
    public static Sprite2      rightArrow = null;
    public static Sprite2      leftMenu = null;
    public static Sprite2      bottomMenu = null;
    public static Sprite       backdrop3 = null;
    public static Sprite       backdropB = null;
    public static int          screenWidth;
    public static int          screenHeight;
    private static Sprite      bannerTiles = null;
    private static Sprite2     cursor = null;
    private static int         keyState;
    private int                countA = 0;
    private int                countB = 0;
    private int                countC = 0;
    private static int         cheatBufferA;
    private static int         cheatBufferB;
    private static int         cheatBufferC;
    public static int          bonusLevel;
    /**
     * Written by the 79799 code with all but the last entry of defaultAppearance, so it needs at
     * least defaultAppearance.length - 1 slots.
     */
    private static int[]       filledRows;
    /**
     * A 45x45 ARGB square drawn with alpha over the character in paintMenu4 when
     * appearanceState[4] is 1; while null it is skipped.
     */
    public static int[]        frameBuffer;
    public static final int[]  defaultAppearance;
    public static int          cheatLevel;
    public static int          cheatX;
    public static int          cheatY;
    public static boolean      cheatActive;
    public static int          lastLevel2;
    public static int          lastMenuState;
    public static int          bodyY;
    public static String[]     strings;
    public static Image        maskImage;
    public static int          gameState;
    /**
     * Offset of the captured picture inside the 320x140 preview area; kept at zero or below, so a
     * picture column is cursorX - scrollX.
     */
    private static int         scrollX;
    private static int         scrollY;
    /**
     * Top-left of the 45x45 selection box in preview-area coordinates, kept inside the area and
     * inside the picture.
     */
    private static int         cursorX;
    private static int         cursorY3;
    /**
     * Receives the 2025 (45*45) pixels cropped by scrollPreview, stored row by row.
     */
    private static int[]       backupData;
    /**
     * Selected menu row, 0 to 5: rows 0 to 3 edit the hair, body, top and shoe indices, row 4
     * handles the picture flag, and row 5 reacts only to the confirm mask.
     */
    private static int         roundCount2;
    private static int         shoeIndex;
    private static int         hairIndex;
    private static int         bodyIndex;
    private static int         topIndex;
    /**
     * Ids of the four visible rows, top to bottom, always consecutive; paintRows shifts it by one
     * when the selection moves outside it.
     */
    public int[]               roundOrder = {0, 1, 2, 3};
    /**
     * Current x of each row's graphic, indexed by row id; the selected row slides toward 300 while
     * the others rest further right.
     */
    private int[]              rowX = new int[6];
    private static final int[] rowIconIds;
    private static final int[] rowLabelIds;
    /**
     * Slots: 0 shoe frame, 1 hair, 2 body, 3 top, and 4 a flag that, when 1, shows frameBuffer on
     * the preview. Values are stored as bytes, so indices must stay below 128.
     */
    private static byte[]      appearanceState;
    /**
     * Indexed by roundCount2, so it needs an entry for each of the six rows.
     */
    private static final int[] actionLabelIds;
    /**
     * Swatch colours indexed by frame number; each array needs at least as many entries as the
     * frame count of the sprite it is paired with in paintMenu4 (bezelA, bezelB, bodyFont,
     * femaleTopSprite, femaleImage).
     */
    private static final int[] shoeColorsA;
    private static final int[] shoeColorsB;
    private static final int[] bodyColors;
    private static final int[] topColorsA;
    private static final int[] topColorsB;
    /**
     * Rolling decimal entry for runCheatCode; inputModulus stays 0 until resetCheatInput runs, and
     * while it is 0 processCheatKeys does nothing.
     */
    public static int          inputBuffer;
    public static int          inputModulus;
    public static boolean      cheatUnlockAll;
    public static boolean      cheatMaxStats;
    public static boolean      cheatFreeze;
    public static boolean      cheatDebug;
    public static boolean      autoWin;

    // Moves the 45x45 selection cursor over the captured picture and copies the selection
    private static void scrollPreview() {
        // screenW and screenH are the width (also the row stride) and height of
        // VideoCapture.pixels, matching the three drawRGB cases in paintPreview: 240x320 when the
        // screen is wider than tall, otherwise 320x240, or the real screen size when either side
        // is at or under 320 by 240.
        int screenW = 320;
        int screenH = 240;
        if (screenWidth > screenHeight) {
            screenW = 240;
            screenH = 320;
        }
        if (screenWidth <= 320 || screenHeight <= 240) {
            screenW = screenWidth;
            screenH = screenHeight;
        }
        // Only one direction is handled per call, checked in the order decrease y, increase y,
        // decrease x, increase x. Each step moves the box by 2 pixels; once it comes within 30
        // pixels of an edge of the 320x140 area while picture remains beyond that edge, the
        // picture scrolls instead and the box is pinned 30 pixels from that edge.
        if (isKeyHeld(0x8000008L, true)) {
            cursorY3 -= 2;
            if (scrollY < 0) {
                if (cursorY3 - 0 <= 30) {
                    scrollY += 2;
                    cursorY3 = 0 + 30;
                }
            }
            if (cursorY3 <= 0) {
                cursorY3 = 0;
            }
            if (scrollY >= 0) {
                scrollY = 0;
            }
        } else if (isKeyHeld(0x10000200L, true)) {
            cursorY3 += 2;
            // Worked case with screenH 320: scrollY can fall to 140 - 320 = -180, which shows the
            // bottom of the picture; while scrolling, the box bottom is pinned at 140 - 30 = 110,
            // so cursorY3 stays at 65.
            if (scrollY + screenH > 140) {
                if (140 - cursorY3 - 45 <= 30) {
                    scrollY -= 2;
                    cursorY3 = 140 - 45 - 30;
                }
            }
            if (cursorY3 + 45 >= 140) {
                cursorY3 = 140 - 45;
            }
            // Re-aligns the picture bottom with the area bottom if the step above overshot it.
            if (scrollY + screenH <= 140) {
                scrollY = 140 - screenH;
            }
            // A picture no taller than the area never scrolls, and the next check keeps the box
            // inside it; for example, screenH 120 caps cursorY3 at 75.
            if (screenH <= 140) {
                scrollY = 0;
            }
            if (cursorY3 + 45 > scrollY + screenH) {
                cursorY3 = scrollY + screenH - 45;
            }
        } else if (isKeyHeld(0x20000020L, true)) {
            cursorX -= 2;
            if (scrollX < 0) {
                if (cursorX - 0 <= 30) {
                    scrollX += 2;
                    cursorX = 0 + 30;
                }
            }
            if (cursorX <= 0) {
                cursorX = 0;
            }
            if (scrollX >= 0) {
                scrollX = 0;
            }
        } else if (isKeyHeld(0x40000080L, true)) {
            cursorX += 2;
            // Same scheme horizontally against the 320-wide area; a picture no wider than 320
            // never scrolls sideways.
            if (scrollX + screenW > 320) {
                if (320 - cursorX - 45 <= 30) {
                    scrollX -= 2;
                    cursorX = 320 - 45 - 30;
                }
            }
            if (cursorX + 45 >= 320) {
                cursorX = 320 - 45;
            }
            if (scrollX + screenW <= 320) {
                scrollX = 320 - screenW;
            }
            if (screenW <= 320) {
                scrollX = 0;
            }
            if (cursorX + 45 > scrollX + screenW) {
                cursorX = scrollX + screenW - 45;
            }
        }
        // Copies the box contents from picture row cursorY3 - scrollY + i and column cursorX -
        // scrollX + j, using screenW as the stride; for example, scrollX -10 and cursorX 50 start
        // at column 60.
        if (isKeyHeld(0x180000040L, false)) {
            try {
                for (int i = 0; i < 45; i++) {
                    for (int j = 0; j < 45; j++) {
                        backupData[j + i * 45]
                                = VideoCapture.pixels[cursorX - scrollX + j +
                                        screenW * (cursorY3 - scrollY + i)];
                    }
                }
                // maskImage must be at least 45x45. Each of its opaque-black pixels (0xFF000000)
                // clears the alpha byte of the matching cropped pixel, so that pixel becomes fully
                // transparent when drawn with alpha.
                int[] buffer = new int[2025];
                maskImage.getRGB(buffer, 0, 45, 0, 0, 45, 45);
                for (int i = 0; i < 45; i++) {
                    for (int j = 0; j < 45; j++) {
                        if (buffer[i * 45 + j] == -16777216) {
                            backupData[i * 45 + j] &= 0xffffff;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure in the copy, such as an index past the end of the picture or a
                // missing mask, is swallowed, and the state still advances with whatever was
                // copied.
                ex.toString();
            }
            gameState = 2;
            // Requests a collection once the temporary 2025-int mask buffer is garbage.
            System.gc();
            playSfx(20);
        }
        // Mask 0x200000000L returns gameState to 0 without touching backupData.
        if (isKeyHeld(0x200000000L, false)) {
            gameState = 0;
            setFontColor(43);
            playSfx(20);
        }
    }

    private static void paintPreview(Graphics g) {
        // Clips to the full 320x240 for the text and frame, then narrows to the 140-pixel-high
        // preview area so the picture cannot overdraw the text at y 190.
        g.setClip(0, 0, 320, 240);
        fillBlack(g);
        String text = font.wrapText(strings[335], 307);
        font.setIndex(3);
        font.drawTextCentered(g, text, 160, 190, 3);
        drawFrame(g, 40, 333);
        font.setIndex(0);
        g.setClip(0, 0, 320, 140);
        // Draws from offset 0 with the same stride as scrollPreview's screenW, placed at (scrollX,
        // scrollY), so a negative scroll shifts the picture up or left.
        if (screenWidth > 320 && screenHeight > 240) {
            if (screenWidth > screenHeight) {
                g.drawRGB(VideoCapture.pixels, 0, 240, scrollX,
                    scrollY, 240, 320, false);
            } else {
                g.drawRGB(VideoCapture.pixels, 0, 320, scrollX,
                    scrollY, 320, 240, false);
            }
        } else {
            g.drawRGB(VideoCapture.pixels, 0, screenWidth, scrollX,
                scrollY, screenWidth, screenHeight, false);
        }
        drawSelectionArrows(g, cursorX, cursorY3, 45, 45);
    }

    /**
     * Draws red corner brackets 2 pixels outside the box, each corner made of a 2x5 bar and a 5x2
     * bar. It then draws four sprites centred on the sides: sequence 12 below, 11 above, 9 left
     * and 10 right, with the top and left ones offset by the sizes of bigFont's frames for
     * sequences 11 and 9.
     */
    private static void drawSelectionArrows(Graphics g, int boxX, int boxY, int boxW, int boxH) {
        g.setColor(0xff0000);
        int arrowLen = 5;
        g.fillRect((boxX - 2) - 0, (boxY - 2) - 0, 2, arrowLen);
        g.fillRect((boxX - 2) - 0, (boxY - 2) - 0, arrowLen, 2);
        g.fillRect((boxX - 2) - 0, (boxY + boxH - arrowLen + 2) + 0, 2, arrowLen);
        g.fillRect((boxX - 2) - 0, (boxY + boxH) + 0, arrowLen, 2);
        g.fillRect((boxX + boxW + 2 - arrowLen) + 0, (boxY - 2) - 0, arrowLen, 2);
        g.fillRect((boxX + boxW) + 0, (boxY - 2) - 0, 2, arrowLen);
        g.fillRect((boxX + boxW + 2 - arrowLen) + 0, (boxY + boxH) + 0, arrowLen, 2);
        g.fillRect((boxX + boxW) + 0, (boxY + boxH + 2 - arrowLen) + 0, 2, arrowLen);
        int iconH = bigFont.frameHeight(bigFont.frameIndex(11, 0));
        int iconW = bigFont.frameWidth(bigFont.frameIndex(9, 0));
        bottomMenu.setSequence(12, 0);
        bottomMenu.setPosition(boxX + (boxW >> 1), boxY + boxH);
        bottomMenu.draw(g);
        leftMenu.setSequence(11, 0);
        leftMenu.setPosition(boxX + (boxW >> 1), boxY - iconH);
        leftMenu.draw(g);
        iconSprite.setSequence(9, 0);
        iconSprite.setPosition(boxX - iconW, boxY + (boxH >> 1));
        iconSprite.draw(g);
        rightArrow.setSequence(10, 0);
        rightArrow.setPosition(boxX + boxW, boxY + (boxH >> 1));
        rightArrow.draw(g);
    }

    /**
     * Refreshes the four working indices from appearanceState; updateMenuInput calls it after
     * every row change, so the arrows edit the stored values of the newly selected row.
     */
    private static void loadSelectionFromState() {
        shoeIndex = appearanceState[0];
        hairIndex = appearanceState[1];
        bodyIndex = appearanceState[2];
        topIndex = appearanceState[3];
    }

    /**
     * Runs once per input frame. It first handles row navigation or confirm, then left/right
     * editing of the selected row, and that editing writes the row's index back to appearanceState
     * on every call.
     */
    private void updateMenuInput() {
        if (isKeyHeld(0x8000008L, false)) {
            roundCount2--;
            // Moving above row 0 lands on roundOrder[0], which is 0 whenever the window starts at
            // the top.
            if (roundCount2 < 0) {
                roundCount2 = roundOrder[0];
            }
            loadSelectionFromState();
            playSfx(19);
        } else if (isKeyHeld(0x10000200L, false)) {
            roundCount2++;
            // Moving past row 5 lands on roundOrder[3], the last visible row.
            if (roundCount2 >= 6) {
                roundCount2 = roundOrder[3];
            }
            loadSelectionFromState();
            playSfx(19);
        } else if (isKeyHeld(0x180000040L, false)) {
            // Confirm on row 5 opens screen 44; on rows 0 to 3 it acts like moving down and
            // returns, so the same press is not also handled as an edit. Row 4 has no case here
            // and reaches its own handling below.
            switch (roundCount2) {
                case 5:
                    openScreen(44, 331);
                    playSfx(20);
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                    roundCount2++;
                    if (roundCount2 >= 6) {
                        roundCount2 = roundOrder[3];
                    }
                    loadSelectionFromState();
                    playSfx(20);
                    return;
            }
        } else if (isKeyHeld(0x200000000L, false)) {
            setFontColor(29);
        }
        switch (roundCount2) {
            case 0:
                // Hair wraps within 0 to 2 in both bonusLevel modes: -1 becomes 2 and 3 becomes 0.
                if (isKeyHeld(0x20000020L, false)) {
                    hairIndex--;
                    if (hairIndex < 0) {
                        if (bonusLevel == 1) {
                        }
                        hairIndex = 2;
                    }
                    playSfx(19);
                } else if (isKeyHeld(0x40000080L, false)) {
                    hairIndex = hairIndex + 1;
                    if (bonusLevel == 1) {
                        if (hairIndex >= 3) {
                            hairIndex = 0;
                        }
                    } else if (hairIndex >= 3) {
                        hairIndex = 0;
                    }
                    playSfx(19);
                }
                appearanceState[1] = (byte) hairIndex;
                break;
            case 1:
                if (isKeyHeld(0x20000020L, false)) {
                    bodyIndex = bodyIndex - 1;
                    if (bodyIndex < 0) {
                        // Body wraps over bodyFont's frames; for example, 4 frames give the cycle
                        // 0, 1, 2, 3, 0.
                        bodyIndex = bodyFont.frameCount - 1;
                    }
                    playSfx(19);
                } else if (isKeyHeld(0x40000080L, false)) {
                    bodyIndex = bodyIndex + 1;
                    if (bodyIndex >= bodyFont.frameCount) {
                        bodyIndex = 0;
                    }
                    playSfx(19);
                }
                appearanceState[2] = (byte) bodyIndex;
                break;
            case 2:
                if (isKeyHeld(0x20000020L, false)) {
                    topIndex--;
                    // The top and shoe rows wrap over femaleTopSprite and bezelA when bonusLevel
                    // is 1, otherwise over femaleImage and bezelB, matching the sprites that
                    // paintMenu4 draws.
                    if (bonusLevel == 1) {
                        if (topIndex < 0) {
                            topIndex = femaleTopSprite.frameCount - 1;
                        }
                    } else if (topIndex < 0) {
                        topIndex = femaleImage.frameCount - 1;
                    }
                    playSfx(19);
                } else if (isKeyHeld(0x40000080L, false)) {
                    topIndex = topIndex + 1;
                    if (bonusLevel == 1) {
                        if (topIndex >= femaleTopSprite.frameCount) {
                            topIndex = 0;
                        }
                    } else if (topIndex >= femaleImage.frameCount) {
                        topIndex = 0;
                    }
                    playSfx(19);
                }
                appearanceState[3] = (byte) topIndex;
                break;
            case 3:
                if (isKeyHeld(0x20000020L, false)) {
                    shoeIndex = shoeIndex - 1;
                    if (bonusLevel == 1) {
                        if (shoeIndex < 0) {
                            shoeIndex = bezelA.frameCount - 1;
                        }
                    } else if (shoeIndex < 0) {
                        shoeIndex = bezelB.frameCount - 1;
                    }
                    playSfx(19);
                } else if (isKeyHeld(0x40000080L, false)) {
                    shoeIndex = shoeIndex + 1;
                    if (bonusLevel == 1) {
                        if (shoeIndex >= bezelA.frameCount) {
                            shoeIndex = 0;
                        }
                    } else if (shoeIndex >= bezelB.frameCount) {
                        shoeIndex = 0;
                    }
                    playSfx(19);
                }
                appearanceState[0] = (byte) shoeIndex;
                break;
            case 4:
                // On row 4, one mask opens screen 44 with 537; the other clears the picture flag
                // in slot 4, which hides frameBuffer in paintMenu4 and skips persistScores on the
                // next resetMenu.
                if (isKeyHeld(0x80000040L, false)) {
                    openScreen(44, 537);
                    playSfx(20);
                } else if (isKeyHeld(0x100000000L, false)) {
                    if (appearanceState[4] == 1) {
                        appearanceState[4] = (byte) 0;
                        playSfx(20);
                    }
                }
                break;
        }
    }

    /**
     * Paints the appearance menu: the character preview at offset (-14,-40), the row list, and
     * then a 40-pixel panel from y 162 holding the editor for the selected row, with a footer
     * label at y 228.
     */
    private void paintMenu4(Graphics g) {
        paintBackgroundAlt(g);
        int arrowSize = bigFont.frameHeight(bigFont.frameIndex(9, 0));
        // In bonus mode the character, top, optional picture, shoe and body layers are drawn in
        // that order, so each later layer covers the earlier ones.
        if (bonusLevel == 1) {
            femaleTopSprite.setIndex(appearanceState[3]);
            femaleCharacter.setPosition(-14, -40);
            femaleCharacter.draw(g);
            femaleTopSprite.draw(g, 1, 0, -14, -40, 0, 0, 0);
            if (appearanceState[4] == 1) {
                if (frameBuffer != null) {
                    g.drawRGB(frameBuffer, 0, 45, 87, 25, 45, 45, true);
                }
            }
            bezelA.setIndex(appearanceState[0]);
            bezelA.draw(g, 0, 0, -14, -40, 0, 0, 0);
            bodyFont.setIndex(appearanceState[2]);
            // bodyFont's second draw argument is 3 times the hair slot, plus 9 when the picture is
            // shown and hair is 0; for example, hair 2 gives 6, and picture with hair 0 gives 9.
            if (appearanceState[4] == 1 && frameBuffer != null
                    && appearanceState[1] == 0) {
                bodyFont.draw(g, 0 + 3 * appearanceState[1] + 9, 0, -14, -40, 0, 0, 0);
            } else {
                bodyFont.draw(g, 0 + 3 * appearanceState[1], 0, -14, -40, 0, 0, 0);
            }
        } else {
            femaleImage.setIndex(appearanceState[3]);
            femaleSprite.setPosition(-14, -40);
            femaleSprite.draw(g);
            femaleImage.draw(g, 1, 0, -14, -40, 0, 0, 0);
            if (appearanceState[4] == 1) {
                if (frameBuffer != null) {
                    g.drawRGB(frameBuffer, 0, 45, 85, 33, 45, 45, true);
                }
            }
            bezelB.setIndex(appearanceState[0]);
            bezelB.draw(g, 0, 0, -14, -40, 0, 0, 0);
            femaleBodyImage.setIndex(appearanceState[2]);
            // Outside bonus mode the hair slot is passed directly, without the factor of 3.
            femaleBodyImage.draw(g, 0 + appearanceState[1], 0, -14, -40, 0, 0, 0);
        }
        paintRows(g);
        fillArray(Integer.MAX_VALUE);
        // The tiled band is drawn and then blacked out from y 163 for 38 rows, leaving a 1-pixel
        // tiled line above and below the panel.
        drawTiled(g, 0, 162, 320, 40);
        g.setColor(0);
        g.fillRect(0, 163, 320, 38);
        font.setIndex(3);
        switch (roundCount2) {
            case 0:
                font.drawText(g, strings[321], 80, 182, 3);
                // Shown 1-based, so hair index 0 reads as 1.
                font.drawText(g, ("" + (hairIndex + 1)), 240, 182, 3);
                iconSprite.setSequence(9, 0);
                iconSprite.setPosition(230 - arrowSize, 182);
                iconSprite.draw(g);
                rightArrow.setSequence(10, 0);
                rightArrow.setPosition(255, 182);
                rightArrow.draw(g);
                font.drawText(g, strings[actionLabelIds[roundCount2]], 160, 228, 3);
                break;
            case 1:
                int bodyArr[] = bodyColors;
                int iconW = 30;
                int iconH = 30;
                int boxCount = bodyFont.frameCount;
                int spacing = 16;
                // The shift binds looser than the minus, so this is (320 - total) / 2 with total =
                // boxCount*30 + (boxCount-1)*16. For example, 4 swatches give a total of 168 and
                // startX 76, and the right arrow then sits at 76 + 46*4 - 16 + 5 = 249, 5 pixels
                // after the last swatch.
                int startX = 320 - (boxCount * iconW + (boxCount - 1) * spacing) >> 1;
                for (int i = 0; i < boxCount; i++) {
                    int x = startX + i * (iconW + spacing);
                    g.setColor(bodyArr[i]);
                    g.fillRect(x, 166, iconW, iconH);
                    g.setColor(0xffffff);
                    g.drawRect(x, 166, iconW, iconH);
                    // The cursor sprite marks the current swatch.
                    if (i == bodyIndex) {
                        drawSelectionBox(g, x, 166, iconW, iconH);
                    }
                }
                iconSprite.setSequence(9, 0);
                iconSprite.setPosition(startX - arrowSize, 182);
                iconSprite.draw(g);
                rightArrow.setSequence(10, 0);
                rightArrow.setPosition(startX + (iconW + spacing) * boxCount - spacing + 5, 182);
                rightArrow.draw(g);
                font.drawText(g, strings[actionLabelIds[roundCount2]], 160, 228, 3);
                break;
            case 2:
                // Swatch count and colour table follow the same bonusLevel choice as the top row's
                // wrap in updateMenuInput.
                boxCount = 0;
                int topArr[];
                if (bonusLevel == 1) {
                    topArr = topColorsA;
                    boxCount = femaleTopSprite.frameCount;
                } else {
                    topArr = topColorsB;
                    boxCount = femaleImage.frameCount;
                }
                iconW = 30;
                iconH = 30;
                spacing = 16;
                startX = 320 - (boxCount * iconW + (boxCount - 1) * spacing) >> 1;
                for (int i = 0; i < boxCount; i++) {
                    int x = startX + i * (iconW + spacing);
                    g.setColor(topArr[i]);
                    g.fillRect(x, 166, iconW, iconH);
                    g.setColor(0xffffff);
                    g.drawRect(x, 166, iconW, iconH);
                    if (i == topIndex) {
                        drawSelectionBox(g, x, 166, iconW, iconH);
                    }
                }
                iconSprite.setSequence(9, 0);
                iconSprite.setPosition(startX - arrowSize, 182);
                iconSprite.draw(g);
                rightArrow.setSequence(10, 0);
                rightArrow.setPosition(startX + (iconW + spacing) * boxCount - spacing + 5, 182);
                rightArrow.draw(g);
                font.drawText(g, strings[actionLabelIds[roundCount2]], 160, 228, 3);
                break;
            case 3:
                boxCount = 0;
                int shoeArr[];
                if (bonusLevel == 1) {
                    shoeArr = shoeColorsA;
                    boxCount = bezelA.frameCount;
                } else {
                    shoeArr = shoeColorsB;
                    boxCount = bezelB.frameCount;
                }
                iconW = 30;
                iconH = 30;
                spacing = 16;
                startX = 320 - (boxCount * iconW + (boxCount - 1) * spacing) >> 1;
                for (int i = 0; i < boxCount; i++) {
                    int x = startX + i * (iconW + spacing);
                    g.setColor(shoeArr[i]);
                    g.fillRect(x, 166, iconW, iconH);
                    g.setColor(0xffffff);
                    g.drawRect(x, 166, iconW, iconH);
                    if (i == shoeIndex) {
                        drawSelectionBox(g, x, 166, iconW, iconH);
                    }
                }
                iconSprite.setSequence(9, 0);
                iconSprite.setPosition(startX - arrowSize, 182);
                iconSprite.draw(g);
                rightArrow.setSequence(10, 0);
                rightArrow.setPosition(startX + (iconW + spacing) * boxCount - spacing + 5, 182);
                rightArrow.draw(g);
                font.drawText(g, strings[actionLabelIds[roundCount2]], 160, 228, 3);
                break;
            case 4:
                // Row 4 shows wrapped text centred half a line below the middle of the panel.
                String mugshotText = font.wrapText(strings[332], 300);
                font.drawTextCentered(g, mugshotText, 160, 182 + (font.lineHeight() >> 1), 3);
                font.drawText(g, strings[actionLabelIds[roundCount2]], 160, 228, 3);
                break;
            case 5:
                // Row 5 has no editor, so its label goes in the panel instead of the footer.
                font.drawText(g, strings[actionLabelIds[roundCount2]], 160, 182, 3);
                break;
        }
        font.setIndex(3);
        // drawFrame's second argument depends on whether row 4 is selected and, on row 4, on the
        // picture flag.
        if (roundCount2 == 4) {
            if (appearanceState[4] == 1) {
                drawFrame(g, 334, 41);
            } else {
                drawFrame(g, 46, 41);
            }
        } else {
            drawFrame(g, 40, 41);
        }
        font.setIndex(0);
    }

    /**
     * Returns the menu to row 0, with row 0 already at its slid-in x of 300 and the other rows at
     * rest. It then calls persistState(false), calls persistScores(false) only when the picture
     * flag is set, and reloads the working indices.
     */
    private void resetMenu() {
        roundCount2 = 0;
        for (int i = 0; i < 4; i++) {
            roundOrder[i] = i;
        }
        int w = bigFont.frameWidth(bigFont.frameIndex(4, 0));
        for (int i = 0; i < 6; i++) {
            if (i == roundCount2) {
                rowX[i] = 300;
            } else {
                // Rest position; for example, a 100-wide frame gives 320 + 50 - 40 + 10 = 340.
                rowX[i] = 320 + (w >> 1) - 40 + 10;
            }
        }
        persistState(false);
        if (appearanceState[4] == 1) {
            persistScores(false);
        }
        loadSelectionFromState();
    }

    /**
     * Draws the four rows listed in roundOrder, spaced by frame height plus 3 from y 20, each with
     * its bigFont icon and a label placed relative to rowX.
     */
    private void paintRows(Graphics g) {
        int upArrowH = bigFont.frameHeight(bigFont.frameIndex(11, 0));
        int h = bigFont.frameHeight(bigFont.frameIndex(4, 0));
        int w = bigFont.frameWidth(bigFont.frameIndex(4, 0));
        for (int idx = 0; idx < roundOrder.length; idx++) {
            int i = roundOrder[idx];
            int y = 20 + (h + 3) * idx;
            bigFont.draw(g, rowIconIds[i], 0, rowX[i], y, 0, 0, 0);
            font.drawText(g, strings[rowLabelIds[i]], rowX[i] - (w >> 1) + 40 - 10, y + (h >> 1), 6);
            // The selected row gets a white outline and slides left 10 pixels per paint until it
            // reaches x 300; every other row jumps straight back to rest.
            if (i == roundCount2) {
                g.setColor(0xffffff);
                g.drawRect(rowX[i] - (w >> 1), y, w, h);
                rowX[i] -= 10;
                if (rowX[i] < 300) {
                    rowX[i] = 300;
                }
            } else {
                rowX[i] = 320 + (w >> 1) - 40 + 10;
            }
        }
        // When the selection is past the window, the window shifts down by one and drops the top
        // id, so {0,1,2,3} with row 4 selected becomes {1,2,3,4}; the check below handles the
        // opposite direction. The dropped row is never the selected one, so the loop above has
        // just put it at rest and the position check passes.
        if (roundCount2 > roundOrder[3]) {
            if (rowX[roundOrder[3]] == 320 + (w >> 1) - 40 + 10) {
                roundOrder[0] = roundOrder[1];
                roundOrder[1] = roundOrder[2];
                roundOrder[2] = roundOrder[3];
                roundOrder[3] = roundCount2;
            }
        }
        if (roundCount2 < roundOrder[0]) {
            if (rowX[roundOrder[0]] == 320 + (w >> 1) - 40 + 10) {
                roundOrder[3] = roundOrder[2];
                roundOrder[2] = roundOrder[1];
                roundOrder[1] = roundOrder[0];
                roundOrder[0] = roundCount2;
            }
        }
        // The up marker is drawn above the first row unless row 0 is selected, and the down marker
        // below the fourth row unless row 5 is selected.
        if (roundCount2 > 0) {
            leftMenu.setSequence(11, 0);
            leftMenu.setPosition(280, 20 - upArrowH - 6);
            leftMenu.draw(g);
        }
        if (roundCount2 < 5) {
            bottomMenu.setSequence(12, 0);
            bottomMenu.setPosition(280, 20 + (20 + (h + 3) * 3) + 14);
            bottomMenu.draw(g);
        }
    }

    /**
     * Centres the cursor sprite on the box, using bannerTiles frame 0 for its size, and places it
     * 4 pixels below the exact centre.
     */
    private static void drawSelectionBox(Graphics g, int boxX, int boxY, int boxW, int boxH) {
        cursor.setPosition(boxX + (boxW >> 1) - (bannerTiles.frameWidth(bannerTiles.frameIndex(0, 0)) >> 1), boxY + (boxH >> 1) - (bannerTiles.frameHeight(bannerTiles.frameIndex(0, 0)) >> 1) + 4);
        cursor.draw(g);
    }

    /**
     * Sets inputModulus to 10^4 = 10000, which both enables processCheatKeys and limits the buffer
     * to five digits.
     */
    private static void resetCheatInput() {
        inputBuffer = 0;
        inputModulus = 1;
        for (int i = 1; i < 5; i++) {
            inputModulus *= 10;
        }
    }

    /**
     * Each digit key found held in this call appends its digit, checked in order 0 to 9, so the
     * mask 0x800000L sees any digits from the same call.
     */
    private static void processCheatKeys() {
        if (inputModulus == 0){
            return;
        }
        if (isKeyHeld(0x2L, false)) {
            appendCheatDigit(0);
        }
        if (isKeyHeld(0x4L, false)) {
            appendCheatDigit(1);
        }
        if (isKeyHeld(0x8L, false)) {
            appendCheatDigit(2);
        }
        if (isKeyHeld(0x10L, false)) {
            appendCheatDigit(3);
        }
        if (isKeyHeld(0x20L, false)) {
            appendCheatDigit(4);
        }
        if (isKeyHeld(0x40L, false)) {
            appendCheatDigit(5);
        }
        if (isKeyHeld(0x80L, false)) {
            appendCheatDigit(6);
        }
        if (isKeyHeld(0x100L, false)) {
            appendCheatDigit(7);
        }
        if (isKeyHeld(0x200L, false)) {
            appendCheatDigit(8);
        }
        if (isKeyHeld(0x400L, false)) {
            appendCheatDigit(9);
        }
        if (isKeyHeld(0x800000L, false)) {
            runCheatCode();
        }
    }

    /**
     * Keeps the last four digits and appends the new one, so the buffer always holds the last five
     * digits entered: 12345 followed by 6 gives 2345*10 + 6 = 23456.
     */
    private static void appendCheatDigit(int digit) {
        inputBuffer %= inputModulus;
        inputBuffer = inputBuffer * 10 + digit;
    }

    /**
     * Acts only on an exact match, after which it clears the buffer; any other value is left in
     * place so further digits keep rolling. cheatFreeze excludes cheatUnlockAll and cheatMaxStats:
     * turning either of those on clears cheatFreeze, and turning cheatFreeze on clears both.
     */
    private static void runCheatCode() {
        switch (inputBuffer) {
            case 33777:
                autoWin = !autoWin;
                inputBuffer = 0;
                break;
            case 77997:
                cheatUnlockAll = !cheatUnlockAll;
                if (cheatUnlockAll) {
                    cheatFreeze = false;
                }
                inputBuffer = 0;
                break;
            case 77999:
                cheatMaxStats = !cheatMaxStats;
                if (cheatMaxStats) {
                    cheatFreeze = false;
                }
                inputBuffer = 0;
                break;
            case 79797:
                cheatLevel = 3;
                cheatActive = true;
                inputBuffer = 0;
                break;
            // Besides setting cheatLevel and cheatActive, this code copies all but the last
            // defaultAppearance entry into filledRows, calls persistState(true) and sets cheatX to
            // 3 and cheatY to 4.
            case 79799:
                cheatLevel = 3;
                cheatActive = true;
                for (int i = 0; i < defaultAppearance.length - 1; i++) {
                    filledRows[i] = defaultAppearance[i];
                }
                persistState(true);
                cheatX = 3;
                cheatY = 4;
                inputBuffer = 0;
                break;
            case 99779:
                cheatFreeze = !cheatFreeze;
                if (cheatFreeze) {
                    cheatMaxStats = false;
                    cheatUnlockAll = false;
                }
                inputBuffer = 0;
                break;
            case 99999:
                cheatDebug = !cheatDebug;
                inputBuffer = 0;
                break;
        }
    }

}
