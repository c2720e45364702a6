import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimeZone;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] tileMap;
    public static int[] scoreTable;
    public static int bonusState;
    public static int[] colorTable;
    public static int frameIndex;
    public static int frameCount;
    public static Player musicPlayer;
    public static boolean soundOn;
    public static Font smallFont;
    public static Font boldMediumFont;
    public static Font textFont;
    public static int cameraX2;
    public static int bonusPoints;
    public static Graphics screenGraphics;
    public static int clipWidth;
    public static int cursorX;
    public static int tickCounter;
    public static int frameCounter;
    public static int pageCount;
    public static boolean backspaced;
    public static int animationTick;
    public static boolean paused;
    public static int[] buttonStates;
    public static byte[] saveFlags;
    public static short[] shortTable;
    public static boolean hidden;
    public static String[] labels;
    public static boolean[] enabledItems;
    public static int animationStep;
    public static Graphics graphics;
    public static boolean statusFlag;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveWriter;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadReader;
    public static boolean hasSave;
    public static int bonus;
    public static boolean inList;
    public static boolean loaded;
    public static boolean dialogOpen;
    public static boolean inOptions;
    public static boolean confirmPending;
    public static int elapsedTime;
    public static int[] cardColors;
    public static int[] cardSuits;
    public static int[] cellIds;
    public static int currentIndex;
    public static int bet;
    public static int comboCount;
    public static int cursorRow;
    public static int scrollOffset;
    public static int coins;
    public static int visibleRows;
    public static int dealRow;
    public static int comboCount2;
    public static int[] highScores;
    public static String[] dialogLines;
    public static short[] enemyData;
    public static short[] eventData;
    public static int maxStage;
    public static int columnCount;
    public static int spacing;
    public static int offsetX;
    public static int cellWidth;
    public static int alignMode;
    public static int comboCount3;
    public static int alphaLevel;
    public static int barFillX;
    public static int scanIndex;
    public static int flashTimer;
    public static int dayNumber;
    public static int endX;
    public static int bossHealth;
    public static int bossPhase;
    public static String playerName;
    public static byte[] audioBytes;
    private static String[] stringTable;
    private static long timeBase;
    private int cachedHash;
    private int cachedTime;
    private static long var_DANGER = -1165753490;
    private static int max_GRAVITY = 1779230842;

    private static void handleMenuInput(int keys) {
        if (loaded) {
            return;
        }
        if (inOptions) {
            if (containsKey(keys, 262160)) {
                handleAction(13, 1);
            }
            if (containsKey(keys, 43)) {
                handleAction(14, 1);
            }
            // The row is moved first and then clamped to 0..alignMode-1.
            if (containsKey(keys, 131084) && --dealRow < 0) {
                dealRow = 0;
            }
            if (containsKey(keys, 131086) && ++dealRow >= alignMode - 1) {
                dealRow = alignMode - 1;
            }
            return;
        }
        if (dialogOpen) {
            // The dialog closes only once confirmPending is set.
            if (confirmPending && containsKey(keys, 327702)) {
                dialogOpen = false;
                unloadFrame(1);
                unusedHook(1);
                refreshMenu();
                resetKeys();
            }
            return;
        }
        switch (cursorRow) {
            case 0:
                {
                    int var_dir = 0;
                    if (containsKey(keys, 131084)) {
                        var_dir = -1;
                    }
                    if (containsKey(keys, 131086)) {
                        var_dir = 1;
                    }
                    // move the selection, skipping disabled entries
                    while (var_dir != 0) {
                        backspaced = true;
                        animationTick = frameCounter;
                        bet += var_dir;
                        if (bet < 0) {
                            bet = comboCount - 1;
                        }
                        if (bet >= comboCount) {
                            bet = 0;
                        }
                        short var_uIndex3 = shortTable[322 + (cellIds[bet] * 4) + 2];
                        if (var_uIndex3 == 0) {
                            var_dir = 0;
                        }
                    }
                    int item1 = cellIds[bet];
                    if (!containsKey(keys, 262160) && !containsKey(keys, 131099) && !containsKey(keys, 131101)) {
                        break;
                    }
                    // Confirm gives 1, and the two side keys give 2 and 3, so the action can tell
                    // a select from a left or right change.
                    int var_arg = 1;
                    if (!containsKey(keys, 262160)) {
                        if (containsKey(keys, 131099)) {
                            var_arg = 2;
                        } else if (containsKey(keys, 131101)) {
                            var_arg = 3;
                        }
                    }
                    handleAction(item1, var_arg);
                    break;
                }
            case 1:
                if (containsKey(keys, 131086)) {
                    // The scroll moves a page of offsetX lines at a time and is clamped to
                    // 0..comboCount3.
                    coins += offsetX;
                }
                if (containsKey(keys, 131084)) {
                    coins -= offsetX;
                }
                if (coins > comboCount3) {
                    coins = comboCount3;
                }
                if (coins < 0) {
                    coins = 0;
                }
                break;
            case 2:
                handleKey(keys, cardColors[currentIndex]);
                if (containsKey(keys, 131084) || containsKey(keys, 131086)) {
                    backspaced = true;
                    animationTick = frameCounter;
                }
                return;
            default:
                break;
        }
        if (containsKey(keys, 43)) {
            // On the root screen, the back key maps to action 10 when there is a save and to
            // action 5 otherwise. Deeper screens use action 12. These match soft-key labels 9, 8
            // and 6 in paintScreen.
            if (currentIndex == 0) {
                if (hasSave) {
                    handleAction(10, 1);
                } else {
                    handleAction(5, 1);
                }
                return;
            }
            handleAction(12, 1);
        }
    }

    private static void resetMenuIndex() {
        currentIndex = -1;
    }

    private static void loadScreen() {
        // integrity check against the string table
        if (var_DANGER != hashString(stringTable[5]) - timeBase) {
            return;
        }
        int item2 = cardColors[currentIndex];
        // shortTable holds the screen's position at 303 plus the screen id. The screen entry at
        // 229 plus that position gives the type at +0, the item count at +2 and the item ids from
        // +3. Item data starts at 322 with four shorts per item: kind, parameter, state and label.
        short var_vW4PosIndex = shortTable[303 + item2];
        cursorRow = shortTable[229 + var_vW4PosIndex];
        comboCount = 0;
        scrollOffset = 0;
        if (cursorRow == 0) {
            int var_preError = -1;
            for (int item4 = 3; item4 < shortTable[229 + var_vW4PosIndex + 2] + 3; item4++) {
                short var_vWSlotId = shortTable[229 + var_vW4PosIndex + item4];
                // Items in state 2 are left out of the list. The first item in state 0 is
                // remembered as the fallback selection.
                if (var_vWSlotId != -1 && shortTable[322 + (var_vWSlotId * 4) + 2] != 2) {
                    cellIds[comboCount] = var_vWSlotId;
                    if (var_preError == -1 && shortTable[322 + (var_vWSlotId * 4) + 2] == 0) {
                        var_preError = comboCount;
                    }
                    comboCount++;
                }
            }
            // If the restored selection is not in state 0, it moves to the first item that is.
            if ((shortTable[322 + (cellIds[bet] * 4) + 2] != 0) && var_preError > -1) {
                bet = var_preError;
            }
            return;
        }
        if (cursorRow == 1) {
            String var_INPUT_CMD = "";
            short var_DEFA = shortTable[229 + var_vW4PosIndex + 2];
            short var_recordIndex = shortTable[229 + var_vW4PosIndex + 3];
            switch (var_DEFA) {
                case 1:
                    var_INPUT_CMD = labels[var_recordIndex];
                    if (item2 == 3) {
                        var_INPUT_CMD = new StringBuffer().append(var_INPUT_CMD).append("\n\n").append(labels[180]).toString();
                    }
                    break;
                case 2:
                    // Record and help sources are used only for indexes below 256; otherwise the
                    // text stays empty.
                    if (var_recordIndex < 256) {
                        var_INPUT_CMD = serializeRecords(var_recordIndex);
                    }
                    break;
                case 3:
                    if (var_recordIndex < 256) {
                        var_INPUT_CMD = buildHelpText(var_recordIndex);
                    }
                    break;
                default:
                    break;
            }
            showMessage(0, var_INPUT_CMD, 166, 125, false);
            coins = 0;
            comboCount++;
            return;
        }
        if (cursorRow == 2) {
            enterState(item2);
        }
    }

    /**
     * cardColors is a stack of screen ids, and cardSuits holds the selection each screen had. With
     * currentIndex at -1, the first push saves nothing and lands at slot 0.
     */
    private static void pushScreen(int name) {
        if (currentIndex >= 0) {
            cardSuits[currentIndex] = bet;
        }
        currentIndex++;
        cardColors[currentIndex] = name;
        bet = 0;
        loadScreen();
    }

    private static void popScreen() {
        currentIndex--;
        // The saved selection is restored before loadScreen, which may move it to the first
        // selectable item.
        bet = cardSuits[currentIndex];
        loadScreen();
    }

    private static void drawScrollArrows(boolean var_beat, boolean var_beatX2) {
        if (hidden) {
            return;
        }
        // Because of operator precedence this is (1 + font height) >> 1, so a 13 px font gives 7
        // px arrows.
        int var_height3 = 208 - (207 - getFontHeight(1024)) >> 1;
        int posY = 208 - var_height3;
        int var_height1 = var_height3;
        // dark shadow first, then the arrow one pixel offset
        graphics.setColor(0);
        if (var_beat) {
            fillTriangle(88 - var_height1, posY - 1, 88, posY - var_height3 - 1, 88 + var_height1, posY - 1);
        }
        if (var_beatX2) {
            fillTriangle(88 - var_height1, posY + 1, 88, posY + var_height3 + 1, 88 + var_height1, posY + 1);
        }
        posY--;
        graphics.setColor(6926803);
        if (var_beat) {
            fillTriangle(89 - var_height1, posY - 1, 89, posY - var_height3 - 1, 89 + var_height1, posY - 1);
        }
        if (var_beatX2) {
            fillTriangle(89 - var_height1, posY + 1, 89, posY + var_height3 + 1, 89 + var_height1, posY + 1);
        }
    }

    private static void drawSideArrows(boolean var_beat, boolean var_beatX2, int var_length, int posY) {
        if (hidden) {
            return;
        }
        int var_colorStr2 = posY + (getFontHeight(0) >> 1);
        int var_length4 = getFontHeight(0) >> 1;
        int var_length2 = var_length >> 1;
        int var_length22 = 88 - var_length2;
        int var_length23 = 88 + var_length2;
        // The arrow width is forced odd, so 6 becomes 7. The arrows are pulled inside the 176 px
        // screen width when they would leave it.
        int var_posY = (var_length4 & 1) != 0 ? var_length4 : var_length4 + 1;
        boolean z = false;
        if (var_length22 - var_posY < 0) {
            var_length22 = var_posY;
            z = true;
        }
        if (var_length23 + var_posY >= 176) {
            var_length23 = 176 - var_posY;
            z = true;
        }
        // clamped arrows are only drawn while the selection is animating
        if (!z || backspaced) {
            graphics.setColor(6926803);
            if (var_beat) {
                fillTriangle(var_length22 - 1, var_colorStr2 - var_length4, var_length22 - var_posY, var_colorStr2, var_length22 - 1, var_colorStr2 + var_length4);
            }
            if (var_beatX2) {
                fillTriangle(var_length23 + 1, var_colorStr2 - var_length4, var_length23 + var_posY, var_colorStr2, var_length23 + 1, var_colorStr2 + var_length4);
            }
        }
    }

    private static void drawSoftKeys(int leftId, int rightId) {
        if (hidden) {
            return;
        }
        cameraX2 = 0;
        graphics.setColor(7700618);
        if (leftId != -1) {
            drawText(1024, labels[leftId], 2, 207 - getFontHeight(1024), 20);
        }
        if (rightId != -1) {
            drawText(1024, labels[rightId], 174, 207 - getFontHeight(1024), 24);
        }
    }

    private static void paintScreen() {
        setClipArea(0, 0, 176, 208);
        if (inOptions) {
            drawMainMenu();
            graphics.setColor(6926803);
            drawTextLines(0, 5, 65, dealRow * offsetX);
            boolean var_two = false;
            if (dealRow > 0) {
                var_two = true;
            }
            boolean var_validationMode = false;
            if (dealRow < alignMode - 1) {
                var_validationMode = true;
            }
            drawScrollArrows(var_two, var_validationMode);
            drawSoftKeys(2, 3);
            return;
        }
        if (dialogOpen) {
            advanceStage2();
            drawSoftKeys(177, -1);
            return;
        }
        inList = true;
        drawMainMenu();
        int rowY = 65;
        int leftKey = -1;
        boolean showUp = false;
        boolean showDown = false;
        int rightKey;
        if (currentIndex > 0) {
            rightKey = 6;
        } else if (hasSave) {
            rightKey = 9;
        } else {
            rightKey = 8;
        }
        switch (cursorRow) {
            case 0:
                for (int item5 = scrollOffset; item5 < comboCount && item5 - scrollOffset < visibleRows; item5++) {
                    int slotId = cellIds[item5] * 4;
                    short var_uIndex5 = shortTable[322 + slotId];
                    short var_uIndexX2 = shortTable[322 + slotId + 1];
                    short var_uIndex6 = shortTable[322 + slotId + 2];
                    short var_labelId = shortTable[322 + slotId + 3];
                    String var_uIndexX4 = labels[var_labelId];
                    int var_maxLife = 6926803;
                    if (var_uIndex5 == 4) {
                        String var_uIndexX3 = new StringBuffer().append(var_uIndexX4).append(" : ").toString();
                        if (saveFlags[var_uIndexX2] == 1) {
                            var_uIndexX4 = new StringBuffer().append(var_uIndexX3).append(labels[10]).toString();
                        } else {
                            var_uIndexX4 = new StringBuffer().append(var_uIndexX3).append(labels[11]).toString();
                        }
                    }
                    int textX = 88;
                    if (var_uIndex5 == 5) {
                        var_uIndexX4 = new StringBuffer().append(var_uIndexX4).append(" : ").toString();
                        int textWidth = getTextWidth(0, var_uIndexX4);
                        // label and level bar are centred together
                        int barX = 88 - (textWidth + getLabelWidth() >> 1) + textWidth;
                        textX = barX - (textWidth >> 1);
                        // Parameter 0 shows the sound level in saveFlags[1], as do the soft-key
                        // choice and adjustVolume.
                        if (var_uIndexX2 == 0) {
                            drawLevelBar(barX, rowY, getLabelWidth(), getFontHeight(0), saveFlags[1]);
                        } else {
                            drawLevelBar(barX, rowY, getLabelWidth(), getFontHeight(0), saveFlags[var_uIndexX2]);
                        }
                    }
                    if (var_uIndex6 == 1) {
                        // State 1 items are drawn dimmed and never take the highlight or set a
                        // soft key.
                        var_maxLife = 3355460;
                    } else if (item5 == bet) {
                        var_maxLife = 14870782;
                        if (var_uIndex5 == 4) {
                            leftKey = 7;
                        } else if (var_uIndex5 == 5) {
                            if (var_uIndexX2 == 0) {
                                int var_on = 0;
                                if (saveFlags[1] != 0) {
                                    var_on = 1;
                                }
                                // The left soft key is label 10 or 11, depending on whether the
                                // level is zero.
                                leftKey = var_on + 10;
                            } else {
                                int var_on = 0;
                                if (saveFlags[var_uIndexX2] != 0) {
                                    var_on = 1;
                                }
                                leftKey = var_on + 10;
                            }
                        } else {
                            leftKey = 5;
                        }
                    }
                    cameraX2 = 0;
                    graphics.setColor(var_maxLife);
                    drawText(0, var_uIndexX4, textX, rowY, 17);
                    if ((var_uIndex5 == 5 || var_uIndex5 == 6) && item5 == bet) {
                        // Shifting right by two undoes the times-four offset to recover the item
                        // id.
                        int var_keyState4Index = slotId >> 2;
                        int arrowWidth = getTextWidth(0,
                                new StringBuffer().append(labels[shortTable[322 + (var_keyState4Index * 4) + 3]])
                                .append(var_uIndex5 == 5 ? " : " : "").toString());
                        int var_colorStr2 = 1;
                        if (var_uIndex5 == 5) {
                            var_colorStr2 = getLabelWidth();
                        }
                        drawSideArrows(true, true, arrowWidth + var_colorStr2 + 2 + 2, rowY);
                    }
                    rowY += getFontHeight(0);
                }
                if (scrollOffset > 0) {
                    showUp = true;
                }
                // The down arrow shows only while rows remain below the visible window.
                if (scrollOffset < comboCount - visibleRows) {
                    showDown = true;
                }
                drawScrollArrows(showUp, showDown);
                drawSoftKeys(leftKey, rightKey);
                return;
            case 1:
                graphics.setColor(6926803);
                drawTextLines(0, 5, 65, coins);
                if (coins > 0) {
                    showUp = true;
                }
                if (coins < comboCount3) {
                    showDown = true;
                }
                drawScrollArrows(showUp, showDown);
                drawSoftKeys(-1, rightKey);
                return;
            case 2:
                drawStatus(cardColors[currentIndex]);
                break;
            default:
                break;
        }
    }

    private static void adjustVolume(int delta, int initiator) {
        if (delta == 0) {
            if (initiator == 100) {
                // 100 toggles between silent and the full level of 64. Other initiators step by 8
                // and wrap, so 64 + 8 becomes 0 and 0 - 8 becomes 64. Any change with a non-zero
                // delta is ignored.
                saveFlags[1] = (byte) (saveFlags[1] > 0 ? 0 : 64);
            } else if (initiator > 0) {
                byte b = (byte) (saveFlags[1] + 8);
                saveFlags[1] = b;
                if (b > 64) {
                    saveFlags[1] = 0;
                }
            } else {
                saveFlags[1] = (byte) (saveFlags[1] - 8);
                if (saveFlags[1] < 0) {
                    saveFlags[1] = 64;
                }
            }
            // saveFlags[0] tracks whether the level is non-zero, and sounds are loaded whenever it
            // turns on.
            if (saveFlags[1] == 0) {
                saveFlags[0] = 0;
            } else {
                saveFlags[0] = 1;
                loadSounds();
            }
            setVolume(saveFlags[1]);
        }
    }

    private static int getLabelWidth() {
        return 44;
    }

    private static void drawLevelBar(int x, int y, int level, int dropped, int debt) {
        // eight segments, value ranges 0..64
        int var_levelValue = (level << 8) / 8;
        for (int item = 0; item < 8; item++) {
            // The level ranges over 0..64, so each segment stands for 8. Level 32 lights 4
            // segments, and 7 lights none.
            if (((debt * 8) >> 6) > item) {
                graphics.setColor(6926803);
            } else {
                graphics.setColor(1979509);
            }
            int var_positionY = y + 1;
            int var_levelValueX2 = var_levelValue >> 8;
            int var_color = dropped - 2;
            graphics.fillRect(x + (item * (var_levelValue >> 8)), var_positionY, var_levelValueX2 - 1, var_color);
        }
    }

    private static int findScoreRank(int gameType, int score) {
        // A cached table for a different game type is reloaded first. Ties rank below the stored
        // score, because only a strictly greater score takes a place. The result is -1 when the
        // score beats none of the ten.
        if (comboCount2 != gameType || highScores == null) {
            loadRecords(gameType);
        }
        for (int rank = 0; rank < 10; rank++) {
            if (score > highScores[rank]) {
                return rank;
            }
        }
        return -1;
    }

    private static int insertScore(int gameType, String name, int score, int level, int accountId, String map) {
        if (comboCount2 != gameType || highScores == null) {
            loadRecords(gameType);
        }
        int var_inserted = -1;
        int rank = 0;
        while (rank < 10) {
            if (score <= highScores[rank]) {
                rank++;
                continue;
            }
            if (accountId == 0) {
                // shift every row from this rank down by one
                for (int row = 8; row >= rank; row--) {
                    for (int col = 0; col < 5; col++) {
                        // The score table is stored column by column in strides of ten: score at
                        // 0-9, place at 10-19, level at 20-29, seconds at 30-39 and account id at
                        // 40-49; names sit at 0-9 of dialogLines and maps at 10-19. Each shift
                        // must move all five int columns and both string columns together.
                        highScores[row + 1 + 10 * col] = highScores[row + 10 * col];
                    }
                    for (int col = 0; col < 2; col++) {
                        dialogLines[row + 1 + 10 * col] = dialogLines[row + 10 * col];
                    }
                }
            } else {
                // an account keeps only one row in the table
                int existing = -1;
                for (int row = 0; row < 10; row++) {
                    if (highScores[row + 40] == accountId) {
                        existing = row;
                    }
                }
                if (existing == -1) {
                    for (int row = 8; row >= rank; row--) {
                        for (int col = 0; col < 5; col++) {
                            highScores[row + 1 + 10 * col] = highScores[row + 10 * col];
                        }
                        for (int col = 0; col < 2; col++) {
                            dialogLines[row + 1 + 10 * col] = dialogLines[row + 10 * col];
                        }
                    }
                } else {
                    if (existing < rank) {
                        break;
                    }
                    if (existing > rank) {
                        // Only rows between the new rank and the account's old row move down, so
                        // the old row is overwritten and the table stays at ten rows.
                        for (int row = existing - 1; row >= rank; row--) {
                            for (int col = 0; col < 5; col++) {
                                highScores[row + 1 + 10 * col] = highScores[row + 10 * col];
                            }
                            for (int col = 0; col < 2; col++) {
                                dialogLines[row + 1 + 10 * col] = dialogLines[row + 10 * col];
                            }
                        }
                    }
                }
            }
            if (name == null) {
                // without a name the local date is used instead
                int secs = (int) (currentTime() / 1000L);
                splitTime(secs);
                if (bossPhase == -1) {
                    // The offset is looked up once and then cached in bossPhase. The arguments
                    // follow TimeZone.getOffset: era 1, year, zero-based month, day, day of week
                    // and milliseconds of the day, and the result is converted to seconds.
                    bossPhase = TimeZone.getDefault().getOffset(1, bossHealth, endX - 1, dayNumber, 1, flashTimer * 1000) / 1000;
                }
                // The time is split a second time with the zone offset added, so the date shows in
                // local time.
                splitTime(secs + bossPhase);
                name = formatDate(labels[1]);
            }
            highScores[rank] = score;
            highScores[rank + 10] = rank;
            highScores[rank + 20] = level;
            highScores[rank + 30] = (int) (currentTime() / 1000L);
            highScores[rank + 40] = accountId;
            dialogLines[rank] = name;
            // A null map is stored as an empty string because saveRecords writes every entry with
            // writeUTF, and writeUTF cannot write null.
            dialogLines[rank + 10] = map == null ? "" : map;
            var_inserted = rank;
            break;
        }
        if (var_inserted < 0) {
            return -1;
        }
        // equal scores of accounts share a place
        int var_place = 1;
        int var_lastScore = -1;
        for (int row = 0; row < 10; row++) {
            if (highScores[row] == var_lastScore && highScores[row + 40] != 0) {
                highScores[row + 10] = var_place;
            } else {
                highScores[row + 10] = row + 1;
                var_place = row + 1;
                var_lastScore = highScores[row];
            }
        }
        saveRecords();
        return var_inserted;
    }

    private static boolean loadRecords(int gameType) {
        if (highScores == null) {
            highScores = new int[50];
            dialogLines = new String[20];
        }
        comboCount2 = gameType;
        // The record name is "420" followed by the game type, so type 0 gives "4200".
        String var_recordName = new StringBuffer().append("420").append(comboCount2).toString();
        byte[] var_recordStore = loadRecord(var_recordName);
        if (var_recordStore != null) {
            try {
                loadBuffer = new ByteArrayInputStream(var_recordStore);
                loadReader = new DataInputStream(loadBuffer);
                // The read order of 50 ints and then 20 UTF strings must match the write order in
                // saveRecords.
                for (int var_index = 0; var_index < highScores.length; var_index++) {
                    highScores[var_index] = loadReader.readInt();
                }
                for (int var_index2 = 0; var_index2 < dialogLines.length; var_index2++) {
                    dialogLines[var_index2] = loadReader.readUTF();
                }
                loadBuffer = null;
                loadReader = null;
                return true;
            } catch (Exception e) {
                return true;
            }
        }
        // When no record exists, defaults are written and false is returned.
        resetRecords(gameType);
        return false;
    }

    private static boolean saveRecords() {
        // While the type is negative, nothing has been loaded, so nothing is written.
        if (comboCount2 < 0) {
            return false;
        }
        boolean var_menuExtra = false;
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(saveBuffer);
            for (int var_index = 0; var_index < highScores.length; var_index++) {
                saveWriter.writeInt(highScores[var_index]);
            }
            for (int var_index2 = 0; var_index2 < dialogLines.length; var_index2++) {
                saveWriter.writeUTF(dialogLines[var_index2]);
            }
            byte[] var_recordStore = saveBuffer.toByteArray();
            saveBuffer = null;
            saveWriter = null;
            String var_recordName = new StringBuffer().append("420").append(comboCount2).toString();
            boolean saveRecord = saveRecord(var_recordName, var_recordStore);
            return saveRecord;
        } catch (Exception e) {
            return var_menuExtra;
        }
    }

    private static void refreshRecords() {
        int var_origType = comboCount2;
        // Only game type 0 is reset. The previous type is then restored so the cached table type
        // stays consistent.
        for (int item2 = 0; item2 < 1; item2++) {
            resetRecords(item2);
        }
        comboCount2 = var_origType;
    }

    private static void resetRecords(int gameType) {
        if (highScores == null) {
            highScores = new int[50];
            dialogLines = new String[20];
        }
        comboCount2 = gameType;
        for (int item3 = 0; item3 < 10; item3++) {
            highScores[item3 + 10] = item3 + 1;
            highScores[item3] = getTimeLimit(item3);
            highScores[item3 + 20] = getDefaultMode();
            dialogLines[item3] = getLabel(item3);
            highScores[item3 + 40] = 0;
            highScores[item3 + 30] = (int) (currentTime() / 1000L);
            dialogLines[item3 + 10] = "";
        }
        saveRecords();
    }

    private static String serializeRecords(int gameType) {
        if (comboCount2 != gameType) {
            loadRecords(gameType);
        }
        StringBuffer var_timeLimitStr = new StringBuffer();
        for (int item3 = 0; item3 < 10; item3++) {
            // Each row is written as marker, place, space, name, marker, score. The two control
            // characters are left for the text layout to interpret.
            var_timeLimitStr.append('\u0014');
            var_timeLimitStr.append(highScores[item3 + 10]);
            var_timeLimitStr.append(' ');
            var_timeLimitStr.append(dialogLines[item3]);
            var_timeLimitStr.append('\u0015');
            var_timeLimitStr.append(highScores[item3]);
        }
        String var_resultCollection = var_timeLimitStr.toString();
        return var_resultCollection;
    }

    private static void showMessage(int contentList, String content, int pw, int ph, boolean prevState) {
        // integrity check against the string table
        if (max_GRAVITY != hashString(stringTable[14]) - timeBase) {
            return;
        }
        // Two pixels are taken off the width before layout.
        layoutText(-1, contentList, content, pw - 2, ph, prevState, true);
        // This is the number of lines per page, at least 1. For example, 125 px at a 13 px font
        // gives 9.
        offsetX = ph / getFontHeight(contentList);
        if (offsetX < 1) {
            offsetX = 1;
        }
        cellWidth = columnCount;
        alignMode = 1;
        // count the pages of laid-out lines
        for (int var_objid = 1; var_objid < columnCount; var_objid++) {
            if (enemyData[var_objid] - enemyData[scanIndex] >= spacing) {
                scanIndex = var_objid - 1;
                alignMode++;
            }
        }
        // comboCount3 is the largest scroll value that handleMenuInput allows.
        comboCount3 = maxStage - 1;
    }
}
