import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] shortTables;
    public static int[] primaryInts;
    public static int[] secondaryInts;
    public static int screenState;
    public static Player musicPlayer;
    public static int screenTimer;
    public static Font font;
    public static int menuIndex;
    public static int menuOffset;
    public static int menuCount;
    public static int gameTime;
    public static int frameDelta;
    public static int scrollValue;
    public static byte[] progressFlags;
    public static short[] gameVars;
    public static boolean optionFlag;
    public static byte loadStep;
    public static int levelIndex;
    public static String[] texts;
    public static Graphics graphics;
    public static ByteArrayOutputStream outputBuffer;
    public static boolean resumeRequested;
    public static boolean menuHidden;
    public static boolean menuLocked;
    public static int[] screenIds;
    public static int[] slotValues;
    public static int screenLevel;
    public static int scrollOffset;
    public static int hudValue;
    public static int selectionY;
    public static short[] lineOffsets;
    public static short[] lineData;
    public static short[] entryTable;
    public static int lineCount;
    public static int entryTableLength;
    public static int textMargin;
    public static int textBlockHeight;
    public static int visibleLines;
    public static int textBlockLines;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewScale;
    public static String statusText;
    public static int stepCount;
    public static int stepDelay;
    public static int stepIndex;
    public static int stepLimit;
    public static int turnCount;
    public static int turnIndex;
    public static int turnLimit;
    public static int turnDelay;
    public static int roundCount;
    public static String titleText;
    public static boolean eventPending;
    public static boolean eventDone;
    public static int roundScore;
    public static int roundKills;
    public static int roundTime;
    public static int roundBonus;
    public static int money;
    public static int primaryPoints;
    public static int statPoints;
    public static int lowerBarPercent;
    public static int progressValue;
    public static int remainingCount;
    public static int[] entryCodes;
    public static int listPadX;
    public static int listPadY;
    public static int selectedIndex;
    public static int rowCount;
    public static int hintScroll;
    public static int listTop;
    public static int listBottom;
    public static boolean compactLayout;
    public static int[] itemIndexes;
    public static int previousLowerPercent;
    public static int previousUpperPercent;
    public static int previousProgress;
    public static int changeTime;
    public static int firstLine;
    public static int borderScroll;
    public static int lineScroll;
    public static byte gamePhase;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean soundOn;
    public static boolean firePressed;
    public static int pendingAction;
    public static int actionTime;
    public static boolean introActive;
    public static short[] levelData;
    public static int introStep;
    public static int introTimer;
    public static int introFrame;
    public static boolean dialogOpen;
    public static boolean dialogClosing;
    public static boolean dialogWaiting;
    public static int[] shopItems;
    public static int[] shopExtras;
    public static int shopCursor;
    public static int lastShopCursor;
    public static boolean shopDirty;
    public static int[] levelTable;
    public static int[] spawnTable;
    public static int shopMode;
    public static int shopItem;
    public static int shopSlot;
    public static int cachedPrimary;
    public static int cachedSecondary;
    public static int cachedPrice;
    private static String[] checkKeys;
    private static long checkSalt;
    private int checkState;
    private static long newGameCheck = 19526;
    private static int menuCheck = -1559911950;
    private static int selectionCheck = 2012448541;

    private static void openRowList(boolean compact, int[] rows, int count) {
        resetLayout(compact);
        rowCount = count;
        for (int i = 0; i < rowCount; i++) itemIndexes[i] = rows[i];
        drawRowList(itemIndexes);
    }

    private static void resetLayout(boolean compact) {
        firstLine = 0;
        borderScroll = 0;
        listPadX = 5;
        listPadY = 6;
        lineScroll = 0;
        selectedIndex = 0;
        hintScroll = 176 << 16;
        // The row array is created once with 12 slots, so openRowList must not pass more than 12
        // rows. clearRowData drops it, and the next reset creates a new one.
        if (itemIndexes == null) itemIndexes = new int[12];
        compactLayout = compact;
        // The compact layout uses a taller list area (27 to 164) than the normal one (60 to 154).
        if (compact) {
            listTop = 27;
            listBottom = 164;
        } else {
            listTop = 60;
            listBottom = 154;
        }
    }

    private static void drawPanelFrame(int x, int y, int height) {
        graphics.setColor(14680062);
        // Width 176 - 2x leaves equal margins on both sides of the 176 px screen.
        graphics.drawRect(x, y, 176 - 2 * x - 1, height);
        graphics.setColor(2112137);
        graphics.fillRect(x + 1, y + 1, 176 - 2 * x - 2, height - 1);
    }

    private static void drawHintLine() {
        if (dialogOpen) return;
        setClipRect(5, 178, 166, 12);
        graphics.setColor(1979509);
        graphics.fillRect(3, 178, 170, 12);
        String shown = "";
        int blinkWidth = 0;
        String label = fillPlaceholder(texts[62], new StringBuffer().append(remainingCount).toString(), 1);
        label = label + " ";
        // The counter label blinks while few are left; its width is kept so the text does not jump
        if (((gameTime / 200) & 1) == 0 && remainingCount <= 9) blinkWidth = stringWidth(0, label); else shown = label;
        // Screens 12 and 13 take the hint from entryCodes, and codes of 105 or more share
        // texts[99]. Other screens index texts by row item plus rowCount.
        if (screenIds[screenLevel] == 12 || screenIds[screenLevel] == 13) {
            if (entryCodes[selectedIndex] >= 105) shown += texts[99]; else shown += texts[entryCodes[selectedIndex] - 6];
        } else
            shown += texts[itemIndexes[selectedIndex] + rowCount];
        // Scroll position is 16.16 fixed point
        hintScroll -= frameDelta << 12;
        int textWidth = stringWidth(0, shown) + blinkWidth;
        if ((hintScroll >> 16) <= -textWidth) hintScroll += (textWidth + 44) << 16;
        int x = hintScroll >> 16;
        x += blinkWidth;
        graphics.setColor(31215);
        // Copies repeat with the same 44 px gap until the 176 px width is filled, so the scroll
        // looks continuous.
        while (x < 176) {
            drawText(0, shown, x, 178, 20);
            x += textWidth + 44;
        }
        setClipRect(0, 0, 176, 208);
    }

    private static void drawStatsPanel() {
        graphics.setColor(1979509);
        graphics.fillRect(5, 14, 166, 176);
        drawPanelBorder(6, 15, 13);
        drawImage(40, 14, 18, 20, 0);
        drawNumber(11, 1, money, 30, 18, 20);
        drawPanelBorder(6, 31, 26);
        drawImage(39, 14, 34, 20, 0);
        drawNumber(11, 1, statPoints, 30, 34, 20);
        drawImage(41, 14, 47, 20, 0);
        drawNumber(11, 1, primaryPoints, 30, 47, 20);
        drawPanelBorder(6, 157, 18);
        drawImage(32, 16, 158, 20, 0);
        // Screen 15 previews the lower bar with the upper value added, capped at 100. It is
        // restored to previousLowerPercent after drawing.
        if (screenIds[screenLevel] == 15) {
            previousLowerPercent = lowerBarPercent;
            lowerBarPercent += upperBarPercent();
            if (lowerBarPercent > 100) lowerBarPercent = 100;
            // Keeps the change timer inside its first 400 units on screen 15, so the preview keeps
            // blinking.
            if ((gameTime - changeTime) > 400) changeTime = gameTime;
        }
        // A change stays highlighted for 3000 time units. After that the previous values are
        // brought up to date, so no difference is left to show.
        if ((gameTime - changeTime) > 3000) {
            previousLowerPercent = lowerBarPercent;
            previousUpperPercent = upperBarPercent();
            previousProgress = progressValue;
            // 268435455 marks that no change is being shown
            changeTime = 268435455;
        }
        graphics.setColor(1847925);
        graphics.fillRect(27, 161, 122, 4);
        graphics.setColor(3644670);
        // Bars are 122 px wide, so the fill is 122 * percent / 100; 50% gives 61 px.
        graphics.fillRect(27, 161, 122 * upperBarPercent() / 100, 4);
        // The segment between old and new value blinks, alternating every 200 time units. Losses
        // and gains get different colours.
        if (((gameTime - changeTime) / 200 & 1) == 0) {
            if (upperBarPercent() < previousUpperPercent) {
                graphics.setColor(1124157);
                graphics.fillRect(27 + 122 * upperBarPercent() / 100, 161, 122 * (previousUpperPercent - upperBarPercent()) / 100, 4);
            } else if (upperBarPercent() > previousUpperPercent) {
                graphics.setColor(9488639);
                graphics.fillRect(27 + 122 * upperBarPercent() / 100 - 122 * (upperBarPercent() - previousUpperPercent) / 100, 161, 122 * (upperBarPercent() - previousUpperPercent) / 100, 4);
            } else if (screenIds[screenLevel] == 15) {
                graphics.setColor(9488639);
                graphics.fillRect(27, 161, 122 * upperBarPercent() / 100, 4);
            }
        }
        drawImage(19 + ((gameTime >> 8) & 1), 16, 166, 20, 0);
        graphics.setColor(1847925);
        graphics.fillRect(27, 169, 122, 4);
        graphics.setColor(575529);
        graphics.fillRect(27, 169, 122 * lowerBarPercent / 100, 4);
        if (((gameTime - changeTime) / 200 & 1) == 0) {
            if (lowerBarPercent < previousLowerPercent) {
                graphics.setColor(1015330);
                graphics.fillRect(27 + 122 * lowerBarPercent / 100, 169, 122 * (previousLowerPercent - lowerBarPercent) / 100, 4);
            } else if (lowerBarPercent > previousLowerPercent) {
                graphics.setColor(6356859);
                graphics.fillRect(27 + 122 * lowerBarPercent / 100 - 122 * (lowerBarPercent - previousLowerPercent) / 100, 169, 122 * (lowerBarPercent - previousLowerPercent) / 100, 4);
            }
        }
        if (screenIds[screenLevel] == 15) lowerBarPercent = previousLowerPercent;
        drawHintLine();
        drawPanelFrame(6, listTop, listBottom - listTop);
        drawSelectionBar();
    }

    private static void drawMenuScreen() {
        // Nothing is drawn unless the key hash matches
        if (menuCheck != hashKey(checkKeys[16]) - checkSalt) return;

        drawFooterBar();

        fillGradientH(165, 0, 11, 11, 11053489, 13620697, 24);

        fillGradientH(165, 189, 11, 19, 3355461, 10530998, 24);
        fillGradientH(174, 11, 2, 178, 10530998, 14213089, 24);

        drawImage(22, 112, 0, 20, 0);
        drawImage(23, 132, 208, 36, 0);

        graphics.setColor(10526888);
        graphics.fillRect(118, 0, 47, 11);
        graphics.setColor(3421254);
        graphics.fillRect(142, 189, 23, 19);
        graphics.setColor(4671332);
        graphics.drawLine(142, 189, 165, 189);

        graphics.setColor(1644845);
        graphics.fillRect(0, 0, 112, 11);
        graphics.fillRect(0, 0, 2, 193);

        graphics.setColor(16711422);
        drawHorizontalLine(0, 0, 176);
        drawVerticalLine(0, 0, 208);

        drawImage(25, 0, 0, 20, 0);
        drawImage(24, 176, 0, 24, 0);

        drawScreenBorder(2, 11, 171, 192);
        drawProgressTicks();

        // The frame and progress ticks are drawn even with a dialog open; only the scroll arrows
        // are skipped.
        if (dialogOpen) return;

        // Arrows appear only on screens 11 and 12 or in the compact layout. Each side shows only
        // when the selection can move that way.
        if (screenIds[screenLevel] == 11 || screenIds[screenLevel] == 12 || compactLayout) {
            boolean hasPrev = false;
            if (selectedIndex > 0) {
                hasPrev = true;
            }

            boolean hasNext = false;
            if (selectedIndex < rowCount - 1) {
                hasNext = true;
            }

            drawScrollArrows(hasPrev, hasNext);
        }
    }

    /**
     * Values under 1000 come back unchanged. 1234567 gives head 1, so "1," then "234," then "567",
     * making "1,234,567"; 123456 gives head 0, so no leading comma and "123,456".
     */
    private static String formatWithCommas(int value) {
        String formatted;
        value = verifiedAbs(value);
        String digits = value + "";
        int length = digits.length();
        if (length < 4) return digits;
        int head = length % 3;
        formatted = digits.substring(0, head);
        if (head != 0) formatted += ',';
        while (head + 3 < length) {
            formatted += digits.substring(head, head + 3) + ',';
            head += 3;
        }
        formatted += digits.substring(head);
        return formatted;
    }

    /**
     * Image index for a digit is digitBase plus its value, and image 12 is the comma. Styles 20
     * and 6 draw left to right from x; styles 24 and 10 treat x as the right edge. Any other style
     * draws nothing.
     */
    private static void drawNumber(int prefix, int digitBase, int value, int x, int y, int style) {
        String digits = formatWithCommas(value);
        int length = digits.length();
        int didx;
        if (style == 20 || style == 6) {
            if (prefix > 0) {
                drawImage(prefix, x, y, style, 0);
                x += imageWidth(prefix) + 1;
            }
            for (didx = 0; didx < length; didx++) {
                if (digits.charAt(didx) == ',') {
                    // The comma sits 6 px lower than the digits and advances 2 px here, but only 1
                    // px on the right-aligned path.
                    drawImage(12, x, y + 7 - 1, style, 0);
                    x += 2;
                } else {
                    drawImage(digitBase + (digits.charAt(didx) - 48), x, y, style, 0);
                    x += imageWidth(digitBase + (digits.charAt(didx) - 48));
                }
            }
        } else if (style == 24 || style == 10) {
            // Right-aligned: digits are drawn from last to first
            for (didx = length - 1; didx > -1; didx--) {
                if (digits.charAt(didx) == ',') {
                    x -= 1;
                    drawImage(12, x, y + 7 - 1, style, 0);
                } else {
                    drawImage(digitBase + (digits.charAt(didx) - 48), x, y, style, 0);
                    x -= imageWidth(digitBase + (digits.charAt(didx) - 48));
                }
            }
            // The prefix ends up at the left end, after all digits have moved x leftwards.
            if (prefix > 0) drawImage(prefix, x, y, style, 0);
        }
    }

    private static void drawSelectionBar() {
        if (selectionCheck != hashKey(checkKeys[18]) - checkSalt) return;
        if (dialogOpen) return;
        // entryTable stores three values per entry: index 0 is its first line, index 2 its height
        // in pixels. The first line is clamped to 0 through lineCount - 1.
        firstLine = entryTable[selectedIndex * 3];
        if (firstLine < 0) firstLine = 0;
        else if (firstLine >= lineCount - 1) firstLine = lineCount - 1;

        setClipRect(5, listTop, 166, listBottom - listTop);
        drawHighlightBar(lineOffsets[entryTable[selectedIndex * 3]] - lineOffsets[firstLine], entryTable[selectedIndex * 3 + 2]);
        drawTextLines(0, 7, listTop + 1, firstLine + lineScroll);
        setClipRect(0, 0, 176, 208);
    }

    private static void handleNavigation(int key) {
        // Number of text lines the selected entry covers. For example, a 48 px entry with 96 px
        // over 8 lines (12 px each) gives 4.
        int steps = entryTable[selectedIndex * 3 + 2] / (textBlockHeight / textBlockLines);
        if (hasKey(key, 131072)) {
            playSound(18, 1, 1);
            // An entry taller than the view scrolls line by line first. Selection moves up only
            // once lineScroll would drop below 0.
            if (visibleLines < steps) {
                if (--lineScroll >= 0) return;
                lineScroll = 0;
            }
            if (--selectedIndex < 0) selectedIndex = 0;
            else hintScroll = 171 << 16;
        } else if (hasKey(key, 131074)) {
            playSound(18, 1, 1);
            // Scrolls down until the entry's last line is visible, then resets the scroll and
            // moves to the next entry.
            if (++lineScroll <= steps - visibleLines) return;
            lineScroll = 0;
            // Selection stays within 0 to entryTableLength/3 - 1, since entryTable holds three
            // values per entry. The hint text restarts only when the selection really changed.
            if (++selectedIndex > entryTableLength / 3 - 1) selectedIndex = entryTableLength / 3 - 1;
            else hintScroll = 171 << 16;
        }
    }

    private static void clearRowData() {
        itemIndexes = null;
    }

    private static void drawFooterBar() {
        graphics.setColor(1644845);
        graphics.fillRect(0, 193, 176, 193);
        graphics.setColor(2829133);
        graphics.fillRect(0, 193, 176, 1);
    }

    private static void drawRowList(int[] rows) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < rowCount; i++) {
            buffer.append('\u0018');
            buffer.append('\u0014');
            buffer.append('\u0019');
            buffer.append(i);
            buffer.append(":");
            buffer.append('\u001b');
            buffer.append(i + 1);
            buffer.append(':');
            buffer.append('\u001a');
            // On screen 12 each row's text has its placeholder filled from entryCodes starting at
            // index 6.
            if (screenIds[screenLevel] == 12) buffer.append(fillPlaceholder(texts[rows[i]], texts[entryCodes[i + 6]], 1));
            else buffer.append(texts[rows[i]]);
            buffer.append('\u0018');
            buffer.append('\n');
        }
        // Each row is wrapped in control characters that showMessage reads. Rows are separated by
        // newlines.
        showMessage(0, buffer.toString(), 162, listBottom - listTop, true);
    }

    private static void drawShopBackground() {
        graphics.setColor(2112137);
        graphics.fillRect(5, 14, 166, 176);
        fillGradientH(5, 14, 11, 190, 3519211, 2112137, 24);
        fillGradientH(160, 14, 11, 190, 2112137, 3519211, 24);
        drawShopPanel();
    }

    private static void drawShopPanel() {
        drawPanelBorder(5, 14, 13);
        drawPanelBorder(5, 164, 12);
        drawPanelBorder(5, 177, 12);
        if (shopMode == -1) shopItem = shopItems[shopCursor];
        if (shopMode > 0) {
            drawNumber(41, 1, slotPrimaryStat(shopSlot, selectedIndex), 11, 167, 20);
            drawNumber(32, 1, slotSecondaryStat(shopSlot, selectedIndex), 165, 167, 24);
            drawNumber(11, 1, slotPrice(shopSlot, selectedIndex), 165, 180, 24);
        } else {
            // Values are recomputed only when the cursor moved
            if (lastShopCursor != shopCursor) {
                cachedPrimary = itemPrimaryStat(shopItem);
                cachedSecondary = itemSecondaryStat(shopItem, false);
                cachedPrice = selectedItemPrice();
            }
            drawNumber(41, 1, cachedPrimary, 11, 167, 20);
            drawNumber(32, 1, cachedSecondary, 165, 167, 24);
            drawNumber(11, 1, cachedPrice, 165, 180, 24);
        }
        drawNumber(40, 1, money, 11, 180, 20);
    }

    private static void drawScreenBorder(int x, int y, int width, int bottom) {
        for (int i = 0; i < 3; i++) {
            if (i == 0) graphics.setColor(1644845);
            else if (i == 1) graphics.setColor(7434674);
            else if (i == 2) graphics.setColor(0);
            graphics.drawRect(x + i, y + i, width - i * 2, bottom - i * 2 - y);
        }
        // borderScroll is 20.12 fixed point and moves frameDelta/8 px per frame. Past 640 px it
        // wraps to -64. It is drawn only below 176, so the sweep is followed by a pause.
        if (((borderScroll >> 12) + 64) > 704) borderScroll = -64 << 12;
        else borderScroll += frameDelta << 9;
        if ((borderScroll >> 12) < 176) {
            // One-pixel clip rows confine the moving image to the top and bottom border lines.
            setClipRect(3, y + 1, 170, 1);
            drawImage(21, 1 + (borderScroll >> 12), y + 1, 0, 0);
            setClipRect(3, bottom - 1, 170, 1);
            drawImage(21, 1 + (borderScroll >> 12), bottom - 1, 0, 0);
            setClipRect(0, 0, 176, 208);
        }
    }

    private static void drawPanelBorder(int x, int y, int height) {
        fillGradientV(x + 1, y + 1, 176 - 2 * x - 2, height - 1, 2846392, 2441879, 24);
        graphics.setColor(5802495);
        graphics.drawRect(x, y, 176 - 2 * x - 1, height);
    }

    private static void drawProgressTicks() {
        int remaining = progressValue;
        // While a change is shown, the old progress value appears on alternate 200-unit phases.
        if (changeTime != 268435455 && (((gameTime - changeTime) / 200) & 1) == 0) remaining = previousProgress;
        int tickX = 66;
        // Five ticks of 20 points each, 9 px apart. A full tick uses image 30; otherwise 26 plus
        // remaining/5. For example, 47 gives full, full, 26+1, then two empty ticks.
        for (int i = 0; i < 5; ++i, remaining -= 20, tickX += 9) {
            if (remaining < 0) drawImage(26, tickX, 1, 20, 0);
            else drawImage(26 + (remaining / 20 > 0 ? 4 : remaining / 5), tickX, 1, 20, 0);
        }
    }

    private static void drawHighlightBar(int offset, int height) {
        // drawRect covers height+1 pixels, so one is taken off to match the fill.
        --height;
        int inset = 7;
        if (compactLayout) inset = 5;
        int top = offset + (listTop + 1);
        fillGradientV(inset + 1, top + 1, 176 - 2 * inset - 2, height - 1, 2441879, 2846392, 24);
        graphics.setColor(31215);
        graphics.drawRect(inset, top, 176 - 2 * inset - 1, height);
    }

    private static void startNewGame() {
        // Setup runs only when the stored value matches the key hash minus the salt; otherwise
        // nothing changes.
        if (newGameCheck != hashKey(checkKeys[11]) - checkSalt) return;
        endIntro();
        pendingAction = -2;
        gamePhase = 0;
        actionTime = -2000;
        soundOn = true;
        firePressed = false;
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        // The tables must be loaded before prepareGameData and prepareGameState run.
        levelTable = loadIntTable(0, 1418, 4184, (int[]) null);
        spawnTable = loadIntTable(0, 5602, 1388, (int[]) null);
        shopItems = loadIntTable(0, 62, 1208, (int[]) null);
        shopExtras = loadIntTable(0, 1270, 148, (int[]) null);
        prepareGameData();
        prepareGameState();
        // Invalid progress, no remaining count or negative money forces gameVars[324] to 2.
        if (!isProgressValid()) {
            gameVars[324] = 2;
            gameVars[327] = 0;
        } else if (remainingCount < 1 || money < 0) gameVars[324] = 2;
        // progressFlags[3] is set to 1 only by changeScreen code 1. Until then gameVars[327] is
        // reset on every new game.
        if (progressFlags[3] == 0) gameVars[327] = 0;
        levelData = loadShortTable(14, true);
        setupLevel();
        finishNewGame();
        gamePhase = 2;
        // Starts with no bar change highlighted.
        changeTime = 268435455;
        shopDirty = false;
    }

    private static void changeScreen(int code) {
        if (newGameCheck != hashKey(checkKeys[11]) - checkSalt) return;
        // Codes 1, 20 and 11 are the same ones getScreenTitle gives titles for.
        if (code == 1) {
            switchMode(10);
            progressFlags[3] = 1;
            applyMode();
        }
        if (code == 20) {
            dialogOpen = false;
            dialogClosing = false;
            dialogWaiting = false;
            // Round counters and event flags are cleared before restartRound.
            roundTime = 0;
            roundKills = 0;
            roundBonus = 0;
            roundScore = 0;
            eventPending = false;
            eventDone = false;
            restartRound();
        }
        if (code == 11) {
            dialogOpen = false;
            dialogClosing = false;
            dialogWaiting = false;
            resetView();
            playSound(27, 200, 0);
            gamePhase = 2;
            resumeRequested = true;
            resumeGame();
        }
    }

    private static String getScreenTitle(int code) {
        if (code == 1) return texts[192];
        if (code == 20) return texts[72];
        if (code == 11) return texts[73];
        return null;
    }

    private static void refreshFlags() {
        introActive = true;
        startIntro();
    }

    private static void advanceStage2() {
        advanceStage();
    }

    private static void drawMainMenu() {
        graphics.setColor(2112137);

        graphics.fillRect(5, 14, 166, 176);
        fillGradientV(5, 14, 166, 13, 3519211, 2112137, 24);
        fillGradientV(5, 177, 166, 13, 2112137, 3519211, 24);

        if (screenIds[screenLevel] != 16) {
            drawImage(0, 88, 14, 17, 0);

            if (!menuLocked && !menuHidden && scrollOffset == 0) {
                // The highlight is one pixel taller than the font and starts one pixel above
                // selectionY. It is skipped while the menu is locked, hidden or scrolled, and on
                // screen 16.
                fillGradientV(0, selectionY - 1, 176, selectionY + fontHeight(0) - selectionY + 1, 2441879, 2846392, 24);
                graphics.setColor(31215);
                graphics.drawRect(0, selectionY - 1, 176, selectionY + fontHeight(0) - selectionY + 1);
            }
        }

        drawMenuScreen();
    }

}
