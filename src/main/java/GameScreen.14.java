import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] tileMap;
    public static Player musicPlayer;
    
    public static int cameraY2;
    public static int lives;
    
    public static int pageCount;
    public static int averageStep;
    public static int startTime;
    
    public static String[] labels;
    public static boolean[] flags;
    public static Graphics graphics;
    
    public static boolean soundOn2;
    
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveWriter;
    public static DataInputStream loadReader;
    public static boolean hasSave;
    public static boolean inGame;
    public static boolean drawingLoading;
    public static boolean isTransition;
    public static boolean gameOver;
    public static boolean inList;
    public static boolean loaded;
    public static int[] highScores;
    
    public static int cellSpan;
    public static int layoutMode;
    public static int payout;
    public static int offsetX;
    public static int bonusCount;
    public static int barLeft;
    public static String statusText;
    public static int panelState;
    public static int panelFrame;
    public static int cameraX;
    public static int cameraY;
    public static int healthValue;
    public static int ammo;
    public static int health;
    public static int depth;
    public static int backgroundOffset;
    public static int flashTimer2;
    
    public static boolean compactLayout;
    
    public static int[] colorStack;
    public static int bonusMultiplier;
    
    public static int intValueV;
    public static int intValueW;
    public static int gauge;
    public static int intValueY;
    public static int intValueZ;
    public static int intValueAA;
    public static int checkpoint;
    public static int bgRgb;
    public static int intValueAD;
    public static int intValueAE;
    public static boolean dialogActive;
    public static int[] intArrayH;
    public static int[] helpTable;
    public static int[] intArrayK;
    public static int[] intArrayL;
    public static int[] intArrayM;
    public static int intValueBZ;
    public static int intValueCA;
    public static int intValueCB;
    public static int currentSlot;
    public static int gameState2;
    public static boolean isAlt;
    public static boolean isAltTwo;
    public static int difficulty3;
    public static boolean dirty;
    public static int activeSlot;
    public static int intValueCV;
    public static int intValueCW;
    public static int intValueCX;
    public static int intValueCY;
    public static int intValueCZ;
    public static int intValueDA;
    public static int intValueDB;
    public static int intValueDC;
    public static boolean isMarked;
    public static boolean isCleared;
    public static boolean isCompleted;
    public static byte[] bitmap;
    
    private static String[] stringTable;
    
    private static long timeBase;
    
    private int digestC;
    
    private static int dialogKey = 1402502940;
    private static long checkEleven = 19526L;
    private static long checkNineteen = 19526L;

    private static void drawMessage(String message) {
        drawMenuScreen();
        graphics.setColor(0xffffff);
        if ((!isAltTwo && currentSlot != -1) || gameState2 == 3) {
            drawShopPanel();
            setClipRect(6, 14, 164, 14);
            graphics.setColor(0xffffff);
            // 164 matches the clip width set above. Anything that fits is centred at x=88 (anchor
            // 17 is HCENTER|TOP). Anything wider scrolls.
            int width = getTextWidth(0, message);
            if (width > 164) {
                // text wider than the bar scrolls as a marquee (16.16 fixed point)
                flashTimer2 -= pageCount << 12;
                // Once the whole text has left the bar, the timer jumps ahead by one copy plus a
                // 44-pixel gap, so the loop below always starts with a visible copy.
                if ((flashTimer2 >> 16) <= -width) {
                    flashTimer2 += (width + 44) << 16;
                }
                // Copies repeat every width+44 pixels until x reaches 176, the screen width, so
                // the bar never shows a hole.
                for (int i2 = flashTimer2 >> 16; i2 < 176; i2 += width + 44) {
                    drawText(0, message, i2, 15, 20);
                }
            } else {
                drawText(0, message, 88, 15, 17);
            }
        }
        setClipRect(0, 0, 176, 208);
    }

    private static int layoutX(int value) {
        return intArrayH[value + 2] - intValueBZ;
    }

    private static int layoutY(int value) {
        // Returns 0 whenever hashString(stringTable[11]) - timeBase differs from checkEleven.
        // readOffsetB, getBonus and drawLevelPanel use the same kind of guard with other table
        // entries.
        if (checkEleven != hashString(stringTable[11]) - timeBase) {
            return 0;
        }
        return intArrayH[value + 3] - intValueCA;
    }

    private static int readOffsetA(int value) {
        // Entries are stored biased by 0x20000, so a stored value below that reads back negative.
        return intArrayH[value + 4] - 0x20000;
    }

    private static int readOffsetB(int value) {
        if (dialogKey != hashString(stringTable[0]) - timeBase) {
            return 0;
        }
        return intArrayH[value + 5] - 0x20000;
    }

    private static boolean checkFlag(int value) {
        if (!isFlagSet(value)) {
            return false;
        }
        return true;
    }

    private static void startLevel(int value) {
        isCompleted = false;
        intValueCV = value;
        isMarked = false;
        isCleared = false;
        intValueCY = -1;
        activeSlot = 0;
        // Caches the unit's bonus total, its income including built levels, and its purchase cost
        // for this screen.
        intValueDA = computeBaseCost(intValueCV);
        intValueDB = computeIncome(intValueCV, false);
        intValueDC = getUnitCost();
        refreshPrompt();
    }

    private static void refreshScreen() {
        handleRound();
    }

    private static void handleRound() {
        if (isCompleted || (!isMarked && !isCleared)) {
            drawLevelPanel();
            return;
        }
        drawShopBackground();
        // Unit names sit at labels offset 524, matching the +524 key in intArrayM.
        drawMessage(labels[intArrayH[currentSlot] + 524]);
    }

    private static void drawLevelPanel() {
        if (checkNineteen != hashString(stringTable[19]) - timeBase) {
            return;
        }
        String str = null;
        if (activeSlot == 0) {
            str = labels[205];
        } else if (activeSlot == 1) {
            str = labels[intValueCX];
        }
        drawShopBackground();
        if (!isAlt && !dialogActive) {
            drawSelectionBar();
        }
        graphics.setColor(0xffffff);
        if (str != null) {
            // Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT, so the frames sit at both ends of the
            // bar.
            drawFrame(helpTable[intValueCV], 8, 17, 20, 0);
            drawFrame(helpTable[intValueCV], 168, 17, 24, 0);
            drawMessage(str);
        }
    }

    private static void showPrompt(String action, String name, int value, boolean canPay) {
        if (canPay) {
            cameraX = 2;
            cameraY = 3;
        } else {
            cameraX = 18;
            cameraY = -1;
        }
        // Placeholder 1 takes the name and placeholder 2 takes the comma-formatted amount. canPay
        // selects the other pair of cameraX/cameraY values.
        String str = replacePlaceholder(action, name, 1);
        showDialog(replacePlaceholder(str, formatWithCommas(value), 2), false);
    }

    private static void purchaseLevel() {
        dirty = true;
        isMarked = false;
        isCleared = true;
        intValueCY = -1;
        intValueCZ = 1;
        healthValue -= getUnitCost();
        adjustTempo(getUnitIncome());
        ammo += getUnitBonus();
        setFlag(intValueCV);
        showPrompt(labels[199], labels[intArrayH[currentSlot] + 524], getUnitCost(), false);
    }

    private static void handleKeyAction(int action) {
        boolean back = containsKey(action, 43);
        boolean fire = containsKey(action, 262152);
        if (fire) {
            if (isMarked) {
                // intValueCY picks the pending action. 0 buys the unit. 1 pays for a level in an
                // empty slot. 2 removes the owned level for a refund. 3 replaces the built level
                // with the selected one.
                if (intValueCY == 0) {
                    purchaseLevel();
                } else if (intValueCY == 1) {
                    sellAction();
                    activeSlot = 0;
                } else if (intValueCY == 2) {
                    upgradeAction();
                } else if (intValueCY != 3) {
                    return;
                } else {
                    buildAction();
                    activeSlot = 0;
                }
                updateSelection(-1);
                saveGame();
                health = sumScore();
                return;
            } else if (isCleared) {
                isCompleted = false;
                isCleared = false;
                // intValueCZ 0 means the unit itself could not be paid for, so confirming the
                // message leaves the screen.
                if (intValueCZ == 0) {
                    cancelAction();
                    return;
                } else {
                    refreshPrompt();
                    return;
                }
            } else if (activeSlot == 0) {
                intValueCX = colorStack[backgroundOffset];
                intValueCW = backgroundOffset;
                if (!canAfford(backgroundOffset)) {
                    if (intValueCV == 36) {
                        // Tier prices for unit 36. The initial value also covers a
                        // backgroundOffset outside 0..4.
                        int cost = 150000;
                        if (backgroundOffset == 0) {
                            cost = 150000;
                        } else if (backgroundOffset == 1) {
                            cost = 300000;
                        } else if (backgroundOffset == 2) {
                            cost = 600000;
                        } else if (backgroundOffset == 3) {
                            cost = 1200000;
                        } else if (backgroundOffset == 4) {
                            cost = 2200000;
                        }
                        showPrompt(labels[209], formatWithCommas(cost), 1, false);
                    } else {
                        showPrompt(labels[210], "", 0, false);
                    }
                    isCleared = true;
                    isCompleted = true;
                    intValueCZ = 3;
                    return;
                } else if (intValueCV == 36 && (intValueCX - 519) >= difficulty3 && !checkCell(intValueCV, intValueCW, backgroundOffset + 1)) {
                    showPrompt(labels[209], "", 0, false);
                    isCleared = true;
                    isCompleted = true;
                    intValueCZ = 3;
                    return;
                }
            }
            if (activeSlot == 1) {
                if (checkCell(intValueCV, intValueCW, backgroundOffset + 1)) {
                    isMarked = true;
                    isCompleted = true;
                    intValueCY = 2;
                    String tipText = labels[202];
                    if (intValueCV == 25 || intValueCV == 27) {
                        tipText = replacePlaceholder(labels[224], new StringBuffer().append(getBonus(intValueCX, backgroundOffset)).toString(), 2);
                    } else if (intValueCV == 36) {
                        tipText = labels[217];
                    } else if (intValueCV == 12 || intValueCV == 13) {
                        tipText = labels[219];
                    }
                    // Taking a level off refunds (25 + depth/2)% of its cost, with integer
                    // division. Example: depth 10 and cost 1000 give 30%, so 300.
                    showPrompt(tipText, labels[getBuildingId(intValueCX, backgroundOffset)], ((25 + (depth / 2)) * getCost(intValueCX, backgroundOffset)) / 100, true);
                    return;
                } else if (healthValue < getCost(intValueCX, backgroundOffset)) {
                    showPrompt(labels[200], labels[getBuildingId(intValueCX, backgroundOffset)], getCost(intValueCX, backgroundOffset) - healthValue, false);
                    isCleared = true;
                    isCompleted = true;
                    intValueCZ = 3;
                    return;
                } else if (checkCell(intValueCV, intValueCW, 0)) {
                    String str = labels[201];
                    if (intValueCV == 25 || intValueCV == 27) {
                        str = replacePlaceholder(labels[211], new StringBuffer().append(getBonus(intValueCX, backgroundOffset)).toString(), 2);
                    } else if (intValueCV == 36) {
                        str = replacePlaceholder(labels[213], new StringBuffer().append(getBonus(intValueCX, backgroundOffset)).toString(), 2);
                    }
                    int cost = getCost(intValueCX, backgroundOffset);
                    if (intValueCV == 12 || intValueCV == 13) {
                        str = replacePlaceholder(labels[215], new StringBuffer().append(getBonus(intValueCX, backgroundOffset)).toString(), 5);
                    }
                    if (intValueCV != 25 && intValueCV != 27 && intValueCV != 36 && intValueCV != 12 && intValueCV != 13) {
                        // Only for units other than 12, 13, 25, 27 and 36: placeholder 3 gets a
                        // warning when the cost is at least 90% of the balance, or a note when the
                        // cost is under 1000.
                        if (((cost * 100) / healthValue) >= 90) {
                            str = replacePlaceholder(str, labels[206], 3);
                        } else if (cost < 1000) {
                            str = replacePlaceholder(str, labels[207], 3);
                        } else {
                            str = replacePlaceholder(str, "", 3);
                        }
                    }
                    showPrompt(str, labels[getBuildingId(intValueCX, backgroundOffset)], cost, true);
                    intValueCY = 1;
                    isMarked = true;
                    isCompleted = true;
                    return;
                } else {
                    int building = 0;
                    int i = 1;
                    // Finds the level now built in this slot. Cell value i holds level i-1, so i-1
                    // is the level being replaced.
                    while (i < 8 && !checkCell(intValueCV, intValueCW, i)) {
                        i++;
                    }
                    isMarked = true;
                    isCompleted = true;
                    intValueCY = 3;
                    String str2 = labels[204];
                    if (intValueCV == 25 || intValueCV == 27) {
                        str2 = replacePlaceholder(replacePlaceholder(replacePlaceholder(labels[223], labels[getBuildingId(intValueCX, i - 1)], 1), labels[getBuildingId(intValueCX, backgroundOffset)], 2), new StringBuffer().append(getBonus(intValueCX, backgroundOffset)).toString(), 3);
                    } else if (intValueCV == 36) {
                        str2 = replacePlaceholder(replacePlaceholder(labels[218], labels[getBuildingId(intValueCX, i - 1)], 1), labels[getBuildingId(intValueCX, backgroundOffset)], 2);
                    } else if (intValueCV == 12 || intValueCV == 13) {
                        str2 = replacePlaceholder(replacePlaceholder(replacePlaceholder(replacePlaceholder(labels[221], labels[getBuildingId(intValueCX, i - 1)], 2), labels[getBuildingId(intValueCX, backgroundOffset)], 1), new StringBuffer().append(getCost(intValueCX, backgroundOffset)).toString(), 3), new StringBuffer().append(getBonus(intValueCX, backgroundOffset)).toString(), 5);
                    }
                    showPrompt(replacePlaceholder(replacePlaceholder(str2, labels[getBuildingId(intValueCX, backgroundOffset)], 3), formatWithCommas(getCost(intValueCX, backgroundOffset)), 4), labels[getBuildingId(intValueCX, i - 1)], ((25 + (depth / 2)) * getCost(intValueCX, i - 1)) / 100, true);
                    return;
                }
            }
            activeSlot++;
            refreshPrompt();
            return;
        } else if (back) {
            if (activeSlot == 1) {
                if (isCleared) {
                    isCompleted = false;
                    isCleared = false;
                    refreshPrompt();
                    return;
                } else if (isMarked) {
                    playSound(20, 1, 1);
                    isCompleted = false;
                    isMarked = false;
                    refreshPrompt();
                    return;
                }
            }
            // With a message showing on the first page, back only closes the message and keeps the
            // player on the page.
            if (activeSlot == 0 && intValueCZ != 0 && isCleared) {
                isCleared = false;
                refreshPrompt();
                return;
            }
            activeSlot--;
            // Backing out past the first page leaves the screen through cancelAction.
            if (activeSlot == -1) {
                cancelAction();
                return;
            }
            playSound(16, 1, 1);
            refreshPrompt();
            return;
        } else if (isMarked || isCleared) {
            return;
        } else {
            handleNavigation(action);
            flashTimer2 = 88;
            if (activeSlot == 1) {
                if (checkCell(intValueCV, intValueCW, backgroundOffset + 1)) {
                    cameraX = 232;
                    cameraY = 6;
                    return;
                }
                cameraX = 231;
                cameraY = 6;
                return;
            }
            return;
        }
    }

    /**
     * activeSlot -1 marks the screen as left, and gameState2 steps back one state.
     */
    private static void cancelAction() {
        playSound(9, 1, 1);
        activeSlot = -1;
        gameState2--;
        compactLayout = false;
    }

    private static void showOutcome(int mode, String message, int level) {
        String head;
        String detailKey;
        String result;
        int name = backgroundOffset;
        if (intValueCV == 25 || intValueCV == 27) {
            head = labels[225];
            if (mode == 0) {
                name = level;
            } else if (mode == 2) {
                head = labels[212];
            }
            result = replacePlaceholder(head, new StringBuffer().append(getBonus(intValueCX, backgroundOffset)).toString(), 2);
        } else if (intValueCV == 12 || intValueCV == 13) {
            head = labels[228];
            if (mode == 0) {
                head = replacePlaceholder(head, labels[getBuildingId(intValueCX, level)], 2);
            } else if (mode == 1) {
                head = labels[220];
            } else if (mode == 2) {
                head = labels[216];
            }
            if (mode > 0) {
                result = replacePlaceholder(head, new StringBuffer().append(getBonus(intValueCX, backgroundOffset)).toString(), 5);
            } else {
                result = replacePlaceholder(head, labels[getBuildingId(intValueCX, backgroundOffset)], 1);
            }
        } else if (intValueCV != 36) {
            result = message;
        } else if (mode == 0) {
            result = replacePlaceholder(replacePlaceholder(labels[227], labels[getBuildingId(intValueCX, level)], 2), labels[getBuildingId(intValueCX, backgroundOffset)], 1);
        } else if (mode == 1) {
            result = labels[226];
        } else if (mode == 2) {
            result = labels[214];
        } else {
            result = message;
        }
        if (mode == 0) {
            detailKey = replacePlaceholder(replacePlaceholder(result, labels[getBuildingId(intValueCX, level)], 3), formatWithCommas(((25 + (depth / 2)) * getCost(intValueCX, level)) / 100), 4);
            result = detailKey;
            detailKey = labels[getBuildingId(intValueCX, name)];
            name = getCost(intValueCX, backgroundOffset);
        } else if (mode == 1) {
            detailKey = labels[getBuildingId(intValueCX, level)];
            name = ((25 + (depth / 2)) * getCost(intValueCX, level)) / 100;
        } else {
            detailKey = labels[getBuildingId(intValueCX, backgroundOffset)];
            name = getCost(intValueCX, backgroundOffset);
        }
        showPrompt(result, detailKey, name, false);
    }

    /**
     * Modes 0..2 are reached from intValueCY 3, 2 and 1. Mode 0 nets the refund for the old level
     * against the new level's cost. Mode 1 refunds and removes income and bonus. Mode 2 charges
     * the cost and adds income and bonus. Positive cost raises healthValue.
     */
    private static void applyResult(int mode) {
        isMarked = false;
        isCleared = true;
        int level = backgroundOffset;
        if (mode < 2) {
            level = 0;
            // Finds the first built level. The loop stops at 7, so level is 7 when no cell is set.
            while (level < 7 && !checkCell(intValueCV, intValueCW, level + 1)) {
                level++;
            }
        }
        int cost = getCost(intValueCX, level);
        int bonus = getBonus(intValueCX, level);
        int income = getIncome(intValueCX, level);
        String msg = labels[199];
        switch (mode) {
            case 0:
                cost = ((25 + (depth / 2)) * cost / 100) - getCost(intValueCX, backgroundOffset);
                income = getIncome(intValueCX, backgroundOffset) - income;
                bonus = getBonus(intValueCX, backgroundOffset) - bonus;
                msg = labels[208];
                break;
            case 1:
                cost = ((25 + (depth / 2)) * cost / 100);
                income = -income;
                bonus = -bonus;
                msg = labels[203];
                break;
            case 2:
                cost = -cost;
                income = getIncome(intValueCX, level);
                bonus = getBonus(intValueCX, level);
                break;
        }
        // The prompt is built first and the balances change afterwards, so the prompt's own
        // lookups do not read the changed values.
        showOutcome(mode, msg, level);
        healthValue += cost;
        adjustTempo(income);
        ammo += bonus;
    }

    private static void buildAction() {
        applyResult(0);
        dirty = true;
        clearCell(intValueCV, intValueCW);
        setCell(intValueCV, intValueCW, backgroundOffset + 1);
        intValueCZ = 2;
        intValueCY = -1;
        playSound(5, 1, 1);
    }

    private static void upgradeAction() {
        applyResult(1);
        intValueCZ = 4;
        clearCell(intValueCV, intValueCW);
    }

    private static void sellAction() {
        applyResult(2);
        dirty = true;
        setCell(intValueCV, intValueCW, backgroundOffset + 1);
        intValueCZ = 2;
        intValueCY = -1;
        playSound(5, 1, 1);
    }

    private static void refreshPrompt() {
        // An unowned unit must be bought before its slots are shown. If the balance is short, the
        // prompt shows the shortfall getUnitCost() - healthValue.
        if (!isFlagSet(intValueCV)) {
            if (healthValue < getUnitCost()) {
                showPrompt(labels[200], labels[intArrayH[currentSlot] + 524], getUnitCost() - healthValue, false);
                intValueCZ = 0;
                isCleared = true;
                return;
            }
            isMarked = true;
            intValueCY = 0;
            showPrompt(replacePlaceholder(labels[201], "", 3), labels[intArrayH[currentSlot] + 524], getUnitCost(), true);
            cameraX = 2;
            cameraY = 3;
            return;
        }
        switch (activeSlot) {
            case 0:
                layoutObjects(getUnitIds());
                flashTimer2 = 88;
                cameraX = 5;
                cameraY = 6;
                return;
            case 1:
                layoutObjects(getCostList());
                flashTimer2 = 88;
                if (checkCell(intValueCV, intValueCW, backgroundOffset + 1)) {
                    cameraX = 232;
                } else {
                    cameraX = 231;
                }
                cameraY = 6;
                return;
            default:
                return;
        }
    }

    private static int[] getCostList() {
        int index = findCostIndex(intValueCX);
        int[] arr = new int[intArrayL[index + 1]];
        for (int i2 = 0; i2 < arr.length; i2++) {
            arr[i2] = intArrayL[index + 2 + (i2 * 4)];
        }
        return arr;
    }

    /**
     * intArrayL holds records of [id, n, then n groups of (buildingId, cost, income, bonus)], so
     * each record is 2+4n ints. An id that is not present returns intArrayL.length, and the
     * getters then read past the end.
     */
    private static int findCostIndex(int value) {
        int i2 = 0;
        while (i2 < intArrayL.length && intArrayL[i2] != value) {
            i2 += (intArrayL[i2 + 1] * 4) + 2;
        }
        return i2;
    }

    private static int getCost(int value, int mode) {
        // index+3+mode*4 is the cost field of level group mode. The getters below read the other
        // fields of the same group.
        return intArrayL[findCostIndex(value) + 1 + (mode * 4) + 2];
    }

    private static int getIncome(int value, int mode) {
        return intArrayL[findCostIndex(value) + 2 + (mode * 4) + 2];
    }

    private static int getBonus(int value, int mode) {
        if (checkEleven != hashString(stringTable[11]) - timeBase) {
            return 0;
        }
        return intArrayL[findCostIndex(value) + 2 + (mode * 4) + 3];
    }

    private static int getBuildingId(int value, int mode) {
        return intArrayL[findCostIndex(value) + 2 + (mode * 4)];
    }

    /**
     * intArrayM holds records of [unitId+524, unitCost, income, bonus, n, then n cost-record ids].
     * The +524 is the same offset used to look up unit names in labels.
     */
    private static int findUnitIndex(int value) {
        int i2 = 0;
        while (i2 < intArrayM.length && intArrayM[i2] != value + 524) {
            i2 += intArrayM[i2 + 4] + 5;
        }
        return i2;
    }

    private static int[] getUnitIds() {
        int index = findUnitIndex(intValueCV);
        int[] arr = new int[intArrayM[index + 4]];
        for (int i2 = 0; i2 < arr.length; i2++) {
            arr[i2] = intArrayM[index + 5 + i2];
        }
        return arr;
    }

    private static int getUnitCost() {
        return intArrayM[findUnitIndex(intValueCV) + 1];
    }

    private static int getUnitIncome() {
        return intArrayM[findUnitIndex(intValueCV) + 2];
    }

    /**
     * Passing true returns only the unit's base income. So does an unowned unit. Otherwise the
     * income of every built level in every slot is added.
     */
    private static int computeIncome(int value, boolean applyResult) {
        int index = findUnitIndex(value);
        int income = intArrayM[index + 2];
        if (applyResult) {
            return income;
        }
        if (!isFlagSet(value)) {
            return income;
        }
        for (int i2 = 0; i2 < intArrayM[index + 4]; i2++) {
            int level = intArrayL[findCostIndex(intArrayM[index + 5 + i2]) + 1];
            for (int i3 = 0; i3 < level; i3++) {
                if (checkCell(value, i2, i3 + 1)) {
                    income += getIncome(intArrayM[index + 5 + i2], i3);
                }
            }
        }
        return income;
    }

    /**
     * Unit 36 stays locked while colorStack[value]-519 is at least difficulty3. A slot that
     * already holds any level counts as affordable. Otherwise the slot's level-0 cost is checked
     * against the balance.
     */
    private static boolean canAfford(int value) {
        if (intValueCV == 36 && colorStack[value] - 519 >= difficulty3) {
            return false;
        }
        int level = intArrayL[findCostIndex(intArrayM[findUnitIndex(intValueCB) + 5 + value]) + 1];
        int i2 = 0;
        while (i2 < level + 1) {
            if (!checkCell(intValueCB, value, i2 + 1)) {
                i2++;
            } else {
                return true;
            }
        }
        if (healthValue < getCost(colorStack[value], 0)) {
            return false;
        }
        return true;
    }

    private static boolean canAffordLevel(int level) {
        if (checkCell(intValueCB, intValueCW, level + 1)) {
            return true;
        }
        if (healthValue < getCost(intValueCX, level)) {
            return false;
        }
        return true;
    }

    private static int computeTotal(int value, int mode, boolean forced) {
        int index = findUnitIndex(value);
        int total = 0;
        int last = 0;
        // For these units, slot 0's built level (0 when empty) is also written to intArrayK at
        // intArrayH[0]*2 + value.
        boolean isSale = value != 12 && value != 13 && value != 25 && value < 27;
        boolean firstZero = true;
        if (isFlagSet(value) || forced) {
            for (int i2 = 0; i2 < intArrayM[index + 4]; i2++) {
                int level = intArrayL[findCostIndex(intArrayM[index + 5 + i2]) + 1];
                for (int i3 = 0; i3 < level; i3++) {
                    if (checkCell(value, i2, i3 + 1)) {
                        total += getIncome(intArrayM[index + 5 + i2], i3);
                        if (isSale && i2 == 0) {
                            firstZero = false;
                            intArrayK[(intArrayH[0] * 2) + value] = i3 + 1;
                        }
                    }
                    // last adds up each slot's top-level income, whether built or not. Mode 2
                    // returns that sum. Other modes return the built total.
                    if (i3 == level - 1 && mode > 0) {
                        last += getIncome(intArrayM[index + 5 + i2], i3);
                    }
                }
                if (firstZero && isSale && i2 == 0) {
                    intArrayK[(intArrayH[0] * 2) + value] = 0;
                }
            }
        }
        if (mode == 2) {
            return last;
        }
        return total;
    }

    private static int getUnitBonus() {
        return intArrayM[findUnitIndex(intValueCV) + 3];
    }

    private static int computeBaseCost(int value) {
        int index = findUnitIndex(value);
        int total = intArrayM[index + 3];
        if (isFlagSet(value)) {
            for (int i2 = 0; i2 < intArrayM[index + 4]; i2++) {
                // 7 is the largest value a 3-bit cell can hold past 0, so every possible level is
                // checked.
                for (int i3 = 0; i3 < 7; i3++) {
                    if (checkCell(value, i2, i3 + 1)) {
                        total += getBonus(intArrayM[index + 5 + i2], i3);
                    }
                }
            }
            return total;
        }
        return total;
    }

    private static void initBitBuffer() {
        bitmap = new byte[110];
    }

    private static void clearCell(int row, int col) {
        setCell(row, col, 0);
    }

    // each cell stores a 3-bit value packed into the bitmap, possibly spanning two bytes
    private static void setCell(int row, int col, int val) {
        // A cell is 3 bits at bit offset 40 + row*21 + col*3, so each row holds 7 columns.
        // Example: row 1, col 2 gives bit 67, which is byte 8, shift 3. The 110-byte bitmap has
        // 880 bits, so rows stay below 40. val must be 0..7, and 0 means empty.
        int loc = 40 + (row * 7 * 3) + (col * 3);
        int index = loc >> 3;
        bitmap[index] = blendBits(bitmap[index], (byte) (val << (loc & 7)), (byte) (7 << (loc & 7)));
        // At shift 6 or 7 the (byte) cast drops the top bits of the value, so they go into the
        // next byte. Example: at shift 6, val>>2 with mask 1 puts bit 2 of val into bit 0 of
        // index+1.
        if ((loc & 7) > 5) {
            bitmap[index + 1] = blendBits(bitmap[index + 1], (byte) (val >> (8 - (loc & 7))), (byte) (7 >> (8 - (loc & 7))));
        }
    }
}
