/*
 * Draws and runs a one-row letter picker that scrolls an A to Z strip under a fixed selector box.
 * Each slot of chAlphabet holds a letter index from 0 to 25. updateKeyboard moves the strip 3 px
 * per call while a direction flag is set, and once the offset passes one square it rotates every
 * slot by one letter. The selected letter is read from the middle slot, minus one with wrap. The
 * hit-test methods map touches to the left arrow, the right arrow or the select area.
 */
package com.minotra.superdogfree;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class VKey {
    static final int COLOR_BG = 0xFF5810;
    static final int COLOR_ARROWS = 0xFFFFFF;
    static final int COLOR_SELECTOR = 0xFF0000;
    static final int COLOR_FONT = 0;

    static int[] chAlphabet;
    static char[] chars = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
    /**
     * The top of the picker, as set by setPosition; every drawing and hit test is placed relative
     * to it.
     */
    private static int iPosY = 0;
    /**
     * The current scroll offset in pixels; it is reset to 0 after each full step of one square.
     */
    private static int iPosX = 0;
    private static int iKeyboardX = 0;
    private static int iWidth;

    static int iNbOfChars;
    private static int SqrW = 25;
    private static int SqrH = 25;
    private static int SqrPosY;

    /**
     * Shifts the slots so that the strip is centred on the display.
     */
    private static int iPosXOffset = 0;

    static boolean keyReleased = false;
    /**
     * Stops updateKeyboard after the step in which a key release was seen; keyPressed clears it
     * again.
     */
    static boolean allKeysReleased = false;
    public static StringBuffer sb = new StringBuffer();

    private static int iMiddleY = 0;
    private static int displayW = 0;
    private static int displayH = 0;

    private static boolean moveLeft = false;
    private static boolean moveRight = false;

    public static void initVkey(int w, int displayWidth, int displayHeight, Font fnt) {
        displayW = displayWidth;
        displayH = displayHeight;
        iWidth = w;

        // Example: w=240 gives 240/25 + 4 = 13 slots, with the middle slot at index 6.
        iNbOfChars = (w / SqrW) + 4;

        chAlphabet = new int[iNbOfChars];

        int hlpW = (w >> 1) / SqrW;
        iPosXOffset = (displayW >> 1) - hlpW * SqrW;

        // The vertical offset that centres the font inside a square of height SqrH.
        SqrPosY = (SqrH - fnt.getHeight()) >> 1;
        iMiddleY = fnt.getHeight() >> 1;
        for (int i = 0; i < iNbOfChars; i++) {
            chAlphabet[i] = i;
        }
        iKeyboardX = (displayW - iWidth) >> 1;
    }

    public static void setPosition(int y) {
        iPosY = y;
    }

    public static char getChar() {
        // Example: the middle slot holds 6 at first, so the index is 5 and the letter is F; a
        // value of 0 wraps to 25, which is Z.
        int charIdx = (chAlphabet[(iNbOfChars >> 1)] - 1 < 0) ? 25 : chAlphabet[(iNbOfChars >> 1)] - 1;
        return chars[charIdx];
    }

    public static String getString() {
        sb.setLength(0);
        int activeCharIdx = iNbOfChars >> 1;

        // While the strip is offset to the right, the slot left of the middle is read instead.
        if (iPosX > 0) {
            activeCharIdx--;
        }

        int charIdx = (chAlphabet[activeCharIdx] - 1 < 0) ? 25 : chAlphabet[activeCharIdx] - 1;
        return sb.append(chars[charIdx]).toString();
    }

    public static void updateKeyboard() {
        if (!allKeysReleased) {
            if (moveLeft) {
                iPosX += 3;
            }

            if (moveRight) {
                iPosX -= 3;
            }

            // Example: with moveLeft set, after 9 calls iPosX is 27, which is over 25, so every
            // slot index is decremented, with 0 wrapping to 25.
            if (Math.abs(iPosX) > SqrW) {

                if (iPosX < 0) {
                    for (int i = 0; i < iNbOfChars; i++) {
                        chAlphabet[i] = (chAlphabet[i] + 1 > 25) ? 0 : chAlphabet[i] + 1;
                    }

                }

                if (iPosX > 0) {
                    for (int i = 0; i < iNbOfChars; i++) {
                        chAlphabet[i] = (chAlphabet[i] - 1 < 0) ? 25 : chAlphabet[i] - 1;
                    }
                }

                iPosX = 0;

                // once the key is released, stop after this step
                if (keyReleased) {
                    allKeysReleased = true;
                }

            }

        }

    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, displayW, displayH);

        g.setColor(COLOR_BG);
        // The bar's height is the font height plus 10 px.
        g.fillRect(iKeyboardX, iPosY, iWidth, (iMiddleY << 1) + 10);

        g.setColor(COLOR_ARROWS);
        g.fillTriangle(iKeyboardX, iPosY + iMiddleY, iKeyboardX + 25, iPosY, iKeyboardX + 25, iPosY + (iMiddleY << 1));
        g.fillTriangle(iKeyboardX + iWidth, iPosY + iMiddleY, iKeyboardX + iWidth - 25, iPosY, iKeyboardX + iWidth - 25, iPosY + (iMiddleY << 1));

        // Clips the letters to the strip between the two 25 px arrows, with 1 px to spare on each
        // side.
        g.setClip(iKeyboardX + 26, 0, iWidth - 52, displayH);

        // chars
        g.setColor(COLOR_FONT);
        for (int charIdx = 0; charIdx < iNbOfChars; charIdx++) {
            g.drawString(String.valueOf(chars[chAlphabet[charIdx]]), (charIdx - 1) * SqrW + iPosX + iPosXOffset, iPosY - 3, 0);
        }

        // selector
        g.setColor(COLOR_SELECTOR);
        // Two nested rectangles give the selector a 2 px border, centred on the keyboard.
        g.drawRect(iKeyboardX + (iWidth >> 1) - ((SqrW - 1) >> 1), iPosY - SqrPosY, SqrW - 1, SqrH - 1);
        g.drawRect(iKeyboardX + (iWidth >> 1) - ((SqrW + 1) >> 1), iPosY - SqrPosY - 1, SqrW + 1, SqrH + 1);
    }

    public static void keyReleased() {
        keyReleased = true;
    }

    public static void keyPressed() {
        keyReleased = false;
        allKeysReleased = false;
    }

    public static int getPosKeyboard() {
        return iPosY;
    }

    public static boolean isVKeyLeft(int x, int y) {
        // Each area is widened by a 12 px margin so that touches near the edge still count; the
        // select area lies between the two widened arrow areas.
        return (y > iPosY - 12 && y < iPosY + (iMiddleY << 1) + 12 && x > iKeyboardX - 12 && x < iKeyboardX + 25 + 12);
    }

    public static boolean isVKeyRight(int x, int y) {
        return (y > iPosY - 12 && y < iPosY + (iMiddleY << 1) + 12 && x > iKeyboardX + iWidth - 25 - 12 && x < iKeyboardX + iWidth + 12);
    }

    public static boolean isVKeySelect(int x, int y) {
        return (y > iPosY - 12 && y < iPosY + (iMiddleY << 1) + 12 && x < iKeyboardX + iWidth - 25 - 12 && x > iKeyboardX + 25 + 12);
    }

    public static void movingLeft(boolean moving) {
        moveLeft = moving;
    }

    public static void movingRight(boolean moving) {
        moveRight = moving;
    }

}
