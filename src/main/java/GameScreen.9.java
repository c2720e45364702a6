import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Main game canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] shortTables;
    public static byte[] byteValues;
    public static int[] params;
    public static int[] stats;

    /** Variable for continuous sound playback. */
    public static Player player;
    public static int keyCode;
    public static int keyState;
    public static int lastKey;
    public static int tick;
    public static int currentTime;
    public static int gameTime;
    public static int deltaTime;
    public static boolean soundOn;
    public static int loopCount;
    public static boolean vibrateOn;
    public static int menuIndex;
    public static int[] layout;
    public static short[] gameVars;

    /** The whole string content in this game. */
    public static String[] strings;
    public static int textX;

    /** GameCanvas screen buffer graphics context. */
    public static Graphics graphics;
    public static boolean running;
    public static int textY;

    /** Force full-screen render request. */
    public static boolean fullRedraw;
    public static int currentImageId;
    public static int[] tileTypes;
    public static int[] tileValues;
    public static int tileIndex;
    public static int dataOffset;
    public static int totalFrames;
    public static int[] highScores;
    public static String[] highScoreNames;
    public static short[] spriteOffsets;
    public static short[] spriteSizes;
    public static short[] spriteFlags;
    public static int dialogPageCount;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int scrollX;
    public static int scrollY;
    public static int cursorX;
    public static int cursorY;
    public static String scriptText;
    public static int animFrame;
    public static int dialogPage;
    public static int dialogTimer;
    public static int dialogStart;
    public static int dialogEnd;
    public static int dialogSpeed;
    public static int randomSeed;

    /** Name typed in on the name entry screen. */
    public static String nameInput;
    public static int tempValue;
    public static byte[] eventFlags;
    public static boolean extraRound;
    public static boolean goldBonusRound;
    public static boolean cardBonusRound;
    public static int goldItem;
    public static int cardItem;
    public static int itemEffect;
    public static int cardBonusCount;
    public static String statusText;
    public static int bonusTotal;
    public static int scoreValue;
    public static int costAmount;
    public static int totalScore;
    public static int coinCount;
    public static int monsterLevel;
    public static int diceCount;
    public static int diceBaseX;
    public static int bonusPoints;
    public static int goldCount;
    public static int scoreDirection;
    public static int monsterCounter;
    public static int monsterId;
    public static int bonusLevel;
    public static int[] itemIds;
    public static boolean noticePending;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int selectedIndex;
    public static int[] menuIds;
    public static int statCoins;
    public static int statScore;
    public static int statLevel;
    public static int statMask;
    public static int statTimer;
    public static byte pendingMessage;
    public static boolean lowCoinsWarned;
    public static boolean lowScoreWarned;
    public static boolean gameOverSequence;
    public static boolean bonusRoundPending;
    public static boolean inputReady;
    public static boolean cardsMatched;
    public static int scoreRank;
    public static int animStartTime;
    public static boolean restartMusic;

    /** Array for storing particles, each block takes up 100, using 800 in total. */
    public static int[] particles;
    public static int particleCount;
    public static int[] waveOffsets;
    public static int waveStartTime;
    public static int wavePhase;
    public static int waveDirection;
    public static int shakeStrength;
    public static int waveX;
    public static int waveY;
    public static int wavePrevX;
    public static int wavePrevY;
    public static boolean dialogOpen;
    public static int itemMessageId;
    public static boolean musicSuppressed;
    public static int nextMonsterId;
    public static boolean altMusic;

    /**
     * Sets up the given state and shows the dialog text that belongs to it.
     */
    private static void updateStateMessage(int state) {
        String statusMsg = "";
        // Warning flags are cleared whenever a state is entered, so each warning can show again.
        lowScoreWarned = lowCoinsWarned = gameOverSequence = extraRound = false;
        switch (state) {
            case 10:
                musicSuppressed = false;
                // Setting the start 2000 before zero keeps the level animation hidden until a real
                // start time is set.
                animStartTime = -2000;
                scoreRank = -2;
                inputReady = true;
                cardsMatched = lowCoinsWarned = lowScoreWarned = gameOverSequence = bonusRoundPending = false;
                itemEffect = bonusLevel = 0;
                pendingMessage = 1;
                resetTurn();
                // gameVars[324] is cleared before saving so the saved game records this reset.
                gameVars[324] = 0;
                saveGame();
                popScreen();
                pushScreen(11);
                break;

            case 11:
                // Play background music
                if (restartMusic) {
                    stopAllSounds();
                    if (!altMusic) playSound(27, 200, 0);
                    else playSound(28, 200, 0);
                    restartMusic = false;
                }

                if (diceCount < 1) drawIndexedRow(90, 1);
                else drawIndexedRow(88, 3);
                rightSoftKey = 8;

                // pendingMessage is shown once on entering state 11 and then cleared. A value of 1
                // gives the greeting and 2 gives the turn summary.
                if (pendingMessage > 0) {
                    leftSoftKey = 18;
                    rightSoftKey = -1;
                    if (pendingMessage == 1) showDialog(strings[194], false);
                    else if (pendingMessage == 2) {
                        statusMsg = replacePlaceholder(strings[195], new StringBuffer().append(diceCount).toString(), 1);
                        // Only the first matching follow-up hint is added, in the same order the
                        // key handler uses to start rounds.
                        if (itemEffect > 0) statusMsg = replacePlaceholder(statusMsg, strings[198], 2);
                        else if (goldItem > 0 && goldItem < 5) statusMsg = replacePlaceholder(statusMsg, strings[196], 2);
                        else if (cardItem > 0 && cardBonusCount < 1 + bonusLevel)
                            statusMsg = replacePlaceholder(statusMsg, strings[197], 2);
                        else statusMsg = replacePlaceholder(statusMsg, "", 2);
                        showDialog(statusMsg, false);
                    }
                    pendingMessage = 0;
                    // These values are captured for the stats panel at the moment the message is
                    // shown.
                    statCoins = coinCount;
                    statScore = getCurrentScore();
                    statLevel = monsterLevel;
                    statMask = 0x0fffffff;
                }
                break;

            case 12:
                generateDeck();
                setRowData(false, itemIds, diceBaseX);
                break;

            case 13:
                // Each item id below 105 has its own text at 82 + (id - 100).
                int nextTab = 82 + (itemIds[selectedIndex] - 100);
                if (itemIds[selectedIndex] >= 105) {
                    bonusLevel = itemIds[selectedIndex] - 105;
                    if (bonusLevel < 2) bonusLevel = 2;
                    else bonusLevel++;
                    statusMsg = replacePlaceholder(strings[87], new StringBuffer().append(bonusLevel).toString(), 1);
                    showDialog(statusMsg, false);
                } else {
                    if (itemIds[selectedIndex] == 103) {
                        int probIndex = 6 + selectedIndex;
                        // Item 103 reads its second value from the parallel half of itemIds, six
                        // slots past the selection.
                        statusMsg = replacePlaceholder(strings[nextTab], strings[itemIds[probIndex]], 1);
                        showDialog(statusMsg, false);
                    } else showDialog(strings[nextTab], false);
                }
                break;

            case 14:
                leftSoftKey = 2;
                rightSoftKey = 3;
                dialogOpen = false;
                showDialogFromTable(bonusPoints, 24 + 112, true, false);
                break;

            case 15:
                cardsMatched = true;
                playSound(21, 1, 1);
                leftSoftKey = 2;
                rightSoftKey = 3;

                if (bonusTotal <= 2000 && scoreValue > 2 * costAmount)
                    statusMsg = strings[81];
                else {
                    statusMsg = strings[147];
                    statusMsg = replacePlaceholder(statusMsg, new StringBuffer().append(diceCount).toString(), 1);
                    statusMsg = replacePlaceholder(statusMsg, new StringBuffer().append(formatWithCommas(costAmount)).toString(), 2);
                    // Only 80% of gold counts toward covering the cost. For example, 1000 gold
                    // covers 800.
                    if (scoreValue + goldCount * 80 / 100 - costAmount < 0)
                        statusMsg = replacePlaceholder(statusMsg, strings[146], 3);
                    else
                        statusMsg = replacePlaceholder(statusMsg, "", 3);
                }
                showDialog(statusMsg, false);
                break;

            case 16:
                restartMusic = false;
                // Sound playing behavior differentiation.
                if (getScoreDelta() < 5000) playSound(23, 1, 1);
                else if (getScoreDelta() < 10000) playSound(24, 1, 1);
                else playSound(25, 1, 1);
                goldItem = 0;
                saveGame();
                leftSoftKey = 18;
                rightSoftKey = -1;
                statusMsg = strings[148];
                statusMsg = replacePlaceholder(statusMsg, new StringBuffer().append(diceCount).toString(), 1);
                if (goldCount < 1) statusMsg = replacePlaceholder(statusMsg, "", 2);
                else {
                    String bonusStr = replacePlaceholder(strings[149], new StringBuffer().append(formatWithCommas(goldCount)).toString(), 1);
                    statusMsg = replacePlaceholder(statusMsg, bonusStr, 2);
                }
                statusMsg = replacePlaceholder(statusMsg, new StringBuffer().append(formatWithCommas(costAmount)).toString(), 3);
                int scoreInt = getScoreDelta();
                if (scoreInt < 0)
                    statusMsg = replacePlaceholder(statusMsg, strings[45], 5);
                else
                    statusMsg = replacePlaceholder(statusMsg, strings[44], 5);
                statusMsg = replacePlaceholder(statusMsg, new StringBuffer().append(formatWithCommas(scoreInt)).toString(), 4);
                // After a card match there is a one-in-three chance of adding one of five extra
                // lines, strings 40..44.
                if (cardsMatched && (nextRandomNonNegative() % 3 == 0)) {
                    int achi = nextRandomNonNegative() % 5;
                    statusMsg = replacePlaceholder(statusMsg, strings[40 + achi], 6);
                } else
                    statusMsg = replacePlaceholder(statusMsg, "", 6);
                // The match flag is cleared so the extra line can only follow the next card match.
                cardsMatched = false;
                showDialog(statusMsg, false);

                if (!musicSuppressed) {
                    stopAllSounds();
                    if (getScoreDelta() < 5000) playSound(30, 200, 0);
                    else playSound(29, 200, 0);
                }
                break;

            case 17:
                animStartTime = -2000;
                leftSoftKey = 18;
                rightSoftKey = -1;
                if (scoreDirection == 1) {
                    statusMsg = strings[46];
                } else if (scoreDirection == -1) {
                    statusMsg = strings[47];
                }
                // Levels 0..99 map to texts 21..25 by steps of 20. Anything above 99 uses the last
                // one.
                int unfinishedChances = monsterLevel > 99 ? 4 : monsterLevel / 20;
                statusMsg = replacePlaceholder(statusMsg, strings[21 + unfinishedChances], 1);
                showDialog(statusMsg, false);
                break;
        }
        // End switch.

        resetKeys();
    }

    /**
     * Update/draw: used to continuously draw screen/dialog/button elements
     * during certain phase.
     */
    private static void drawScreenState(int state) {
        switch (state) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                drawStatsPanel();
                break;
            default:
                break;
        }

        if (dialogOpen) {
            updatePanelSlide();
            if (inputReady) renderDialogOverlay();
        }

        if (currentTime < animStartTime + 2000) {
            int scoreLevel = monsterLevel / 20;
            // The band is monsterLevel / 20, capped at 4. It drops by one in the first five levels
            // of a band. For example, 43 gives 2, then 1 because 43 % 20 = 3.
            if (scoreLevel > 4) scoreLevel = 4;
            else if (scoreLevel > 0 && monsterLevel % 20 < 5)
                scoreLevel--;
            // The frame cycles through 16, 17 and 18, changing every 200/3 ms of elapsed time.
            // Each level band moves the drawing 9 pixels down.
            drawFrame(16 + 30 * (currentTime - animStartTime) / 2000 % 3, 70 + 9 * scoreLevel, 4, 3, 0);
        } else if (!inputReady) inputReady = true;

        // Soft keys are drawn only when no queued dialog continues.
        if (!continueQueuedDialog_check())
            drawSoftKeys(leftSoftKey, rightSoftKey);
    }

    /**
     * Update/draw: used to listen for key.
     */
    private static void handleKey(int key, int state) {
        // While a dialog is open it handles the key first.
        if (dialogOpen) {
            handleKeyInput(key);
            // The open dialog takes the key first. Only these two key masks are kept from reaching
            // the state handling below.
            if (!containsKey(key, 131074) && !containsKey(key, 131072)) {
                // do nothing
            } else return;
        } else
            musicSuppressed = false;

        switch (state) {
            case 11:
                if (dialogOpen) {
                    if (!isDialogDone())
                        return; // No input is allowed until the dialog is closed.
                    int var;
                    if (itemEffect > 0) {
                        stopAllSounds();
                        changeState(itemEffect);
                        fullRedraw = true;
                        return;
                    } else if (goldItem > 0 && goldItem < 5) {
                        stopAllSounds();
                        var = (monsterLevel - 1) / 20;
                        // Bonus is 10000 per 20-level band plus a base 10000, with a jitter of
                        // -5000..+4990 in steps of 10. For example, monsterLevel 45 gives band 2,
                        // so 25000..34990.
                        var = 10000 + var * 10000 + (nextRandomNonNegative() % (500 + 500) - 500) * 10;
                        bonusPoints = var;
                        goldBonusRound = true;
                        startBonusRound();
                        fullRedraw = true;
                        return;
                    } else if (cardItem > 0 && cardBonusCount < 1 + bonusLevel) {
                        stopAllSounds();
                        var = (monsterLevel - 1) / 20;
                        var = 10000 + var * 10000 + (nextRandomNonNegative() % (500 + 500) - 500) * 10;
                        bonusPoints = var;
                        cardBonusRound = true;
                        beginRound();
                        fullRedraw = true;
                        return;
                    }
                    popScreen();
                    pushScreen(11);
                    return;
                } else if (containsKey(key, 262152)) {
                    playSound(20, 1, 1);
                    if (menuIds[selectedIndex] == 88) {
                        pushScreen(12);
                    } else if (menuIds[selectedIndex] == 90) {
                        changeState(5);
                        popScreen();
                        fullRedraw = true;
                        stopAllSounds();
                        playSound(20, 1, 1);
                        return;
                    } else if (menuIds[selectedIndex] == 89) {
                        // This choice is refused once coins exceed 70.
                        if (coinCount > 70) {
                            leftSoftKey = 18;
                            rightSoftKey = -1;
                            showDialog(strings[53], false);
                            return;
                        }
                        popScreen();
                        pushScreen(15);
                        return;
                    }
                } else if (containsKey(key, 43)) {
                    popScreen();
                    startGame();
                    return;
                }
                handleNavigation(key);
                break;

            case 12:
                if (dialogOpen) {
                    if (!isDialogDone())
                        return; // No input is allowed until the dialog is closed.
                    popScreen();
                    pushScreen(12);
                } else if (containsKey(key, 262152)) {
                    // Coin price: 10 by default, 40 for menu entry 104, or 10 per bonusLevel for
                    // items 105..109.
                    int itemDeal = 10;
                    if (menuIds[selectedIndex] == 104)
                        itemDeal = 10 + 30;
                    else if (itemIds[selectedIndex] >= 105 && itemIds[selectedIndex] <= 109) {
                        itemDeal = 10 * bonusLevel;
                    }
                    if (coinCount < itemDeal) {
                        playSound(22, 1, 1);
                        leftSoftKey = 18;
                        rightSoftKey = -1;
                        showDialogById(76, false, false);
                    } else {
                        playSound(20, 1, 1);
                        // bonusLevel is itemId - 105, raised to at least 2, else plus one. So 105
                        // and 106 give 2, 107 gives 3, and 109 gives 5. Lower ids also end at 2.
                        bonusLevel = itemIds[selectedIndex] - 105;
                        if (bonusLevel < 2) bonusLevel = 2;
                        else bonusLevel++;
                        itemDeal = 1;
                        // Dice needed: 1 by default, 4 for entry 104, or bonusLevel for items
                        // 105..109.
                        if (menuIds[selectedIndex] == 104)
                            itemDeal = 1 + 3;
                        else if (itemIds[selectedIndex] >= 105 && itemIds[selectedIndex] <= 109) {
                            itemDeal = bonusLevel;
                        }
                        if (diceCount < itemDeal) {
                            leftSoftKey = 18;
                            rightSoftKey = -1;
                            showDialog(strings[29], false);
                        } else
                            pushScreen(13);
                    }
                } else if (containsKey(key, 43)) {
                    playSound(16, 1, 1);
                    popScreen();
                } else
                    handleNavigation(key);
                break;

            case 13:
                if (containsKey(key, 262152)) {
                    if (!isDialogDone())
                        return; // No input until the dialog is closed.
                    useItem();
                } else if (containsKey(key, 43)) {
                    if (!isDialogDone())
                        return; // No input until the dialog is closed.
                    playSound(16, 1, 1);
                    popScreen();
                }
                break;

            case 14:
                if (containsKey(key, 262152)) {
                    if (!isDialogDone())
                        return; // No input until the dialog is closed.
                    useItem();
                } else if (containsKey(key, 43)) {
                    if (!isDialogDone())
                        return; // No input until the dialog is closed.
                    popScreen();
                }
                break;

            case 15:
                if (containsKey(key, 262152)) {
                    if (!isDialogDone())
                        return; // No input is allowed until the dialog is closed.
                    advanceTurn();
                    musicSuppressed = true;
                    popScreen();
                    pushScreen(16);
                } else if (containsKey(key, 43)) {
                    if (!isDialogDone())
                        return; // No input until the dialog is closed.
                    popScreen();
                    pushScreen(11);
                }
                break;

            case 16:
                // The first key after the animation only re-enables input and is otherwise
                // ignored.
                if (!inputReady) {
                    inputReady = true;
                    return;
                }
                // End-of-turn checks run in a fixed priority order, one per key press. Each one
                // waits for the current dialog to finish before it shows the next.
                if (containsKey(key, 262152) || containsKey(key, 43)) {
                    if (gameOverSequence) {
                        // Page through the dialog first.
                        if (dialogPage < dialogPageCount - 1) {
                            closeDialog();
                            return;
                        }
                        gameVars[324] = 2;
                        // Dice remaining with no high score rank goes straight back to the menu.
                        if (diceCount >= 1 && scoreRank <= -1) {
                            if (!isDialogDone())
                                return; // No input is allowed until the dialog is closed.
                            diceCount = 0;
                            saveGame();
                            fullRedraw = true;
                            drawMainMenu();
                        } else if (bonusRoundPending) {
                            initBonusRound();
                            bonusRoundPending = false;
                        } else {
                            if (!isDialogDone())
                                return; // No input until the dialog is closed.
                            endBonusRound();
                            String statusMsg = scoreRank == (-1) ? strings[78] : strings[77];
                            // The final figure is always totalScore + scoreValue + costAmount, the
                            // same sum used for ranking and insertion.
                            statusMsg = replacePlaceholder(statusMsg, formatWithCommas(totalScore + scoreValue + costAmount), 1);
                            showDialog(statusMsg, false);
                            gameOverSequence = false;
                        }
                    } else if (scoreRank != (-2)) { // There is a high score and needs an entry.
                        if (!isDialogDone())
                            return; // No input is allowed until the dialog is closed.
                        if (scoreRank > -1) {
                            String statusMsg = buildScoreName(strings[48], "", 18, 10);
                            insertScore(0, statusMsg, totalScore + scoreValue + costAmount, 0, 0, null);
                        }
                        scoreRank = -2;
                        diceCount = 0;
                        saveGame();
                        fullRedraw = true;
                        drawMainMenu();
                    } else if (diceCount < 1 || scoreValue < 0) {
                        if (!isDialogDone())
                            return; // No input until the dialog is closed.
                        if (diceCount > 0) {
                            scoreValue = 0;
                            showDialog(strings[50], false);
                        } else
                            showDialog(strings[51], false);
                        bonusRoundPending = true;
                        gameOverSequence = true;
                        gameVars[327] = 0;
                        // scoreRank -2 means no entry is pending. The rank found here decides
                        // later whether a name entry is inserted.
                        scoreRank = findScoreRank(0, totalScore + scoreValue + costAmount);
                    } else if (coinCount < 10 && !lowCoinsWarned) {
                        if (!isDialogDone())
                            return; // No input until the dialog is closed.
                        showDialogById(74, false, false);
                        lowCoinsWarned = true;
                    } else if (scoreValue < 5000 * 4 && !lowScoreWarned) {
                        if (!isDialogDone())
                            return; // No input until the dialog is closed.
                        showDialogById(75, false, false);
                        lowScoreWarned = true;
                    } else if (noticePending) {
                        noticePending = false;
                        if (!isDialogDone())
                            return; // No input until the dialog is closed.
                        showDialog(strings[59], false);
                    } else if (monsterCounter >= 8 + 4) {
                        if (!isDialogDone())
                            return; // No input until the dialog is closed.
                        monsterCounter = 0;
                        monsterId = nextMonsterId;
                        showDialog(replacePlaceholder(strings[60], strings[54 + monsterId], 1), false);
                    } else {
                        if (!isDialogDone())
                            return; // No input until the dialog is closed.
                        lowCoinsWarned = lowScoreWarned = false;
                        popScreen();
                        pushScreen(11);
                    }
                } // End if input key.
                break;

            case 17: // dialog finished, turn to state 16
                if (containsKey(key, 262152)) {
                    if (!isDialogDone())
                        return; // No input until the dialog is closed.
                    // This starts the 2-second level animation in state 16. Input stays off until
                    // it ends or a key is pressed.
                    animStartTime = currentTime;
                    inputReady = false;
                    popScreen();
                    pushScreen(16);
                }
                break;
            default:
                break;
        } // End switch.

        resetKeys();
    }

    /**
     * Ends the current game and goes back to the menu.
     */
    private static void startGame() {
        stopAllSounds();
        playSound(27, 200, 0);
        gameVars[324] = 0;
        dialogOpen = false;
        // Setting 2 makes the next entry to state 11 show the turn summary.
        pendingMessage = 2;
        saveGame();
        clearRowData();
        drawMainMenu();
        fullRedraw = true;
    }

    /**
     * Uses the selected item.
     */
    private static void useItem() {
        if (menuIds[selectedIndex] == 103 && tileTypes[tileIndex] != 14) {
            // Item 103 off tile type 14 first goes to state 14 with a message picked by its paired
            // value minus 110.
            itemMessageId = 53 + (itemIds[selectedIndex + 6] - 110);
            popScreen();
            pushScreen(14);
            return;
        }
        stopAllSounds();
        if (tileTypes[tileIndex] != 14) {
            if (menuIds[selectedIndex] == 104) {
                goldBonusRound = true;
                startBonusRound();
                gameVars[405] = 71;
            } else
                goldBonusRound = false;
            if (itemIds[selectedIndex] >= 105 && itemIds[selectedIndex] <= 109) {
                cardBonusRound = true;
                beginRound();
                gameVars[405] = 69;
            } else
                cardBonusRound = false;
        }
        if (!goldBonusRound && !cardBonusRound) {
            gameVars[405] = 70;
            if (tileTypes[tileIndex] != 14) {
                // The effect number is id - 99, so 102 gives 3. The paired slot is cleared so the
                // item is used only once.
                itemEffect = (itemIds[selectedIndex] - 100) + 1;
                changeState(itemEffect);
                itemIds[selectedIndex + 6] = 0;
            } else {
                // On tile type 14, effect 4 is always used, whatever was selected.
                itemEffect = 4;
                changeState(4);
            }
        }
        // The round cost is charged on every path that gets this far. The item 103 path returns
        // before the charge.
        applyRoundCost();
        fullRedraw = true;
    }

    /**
     * Builds the high score list text.
     */
    private static String buildHelpText(int section) {
        byte amount = 0;
        switch (section) {
            case 18:
                amount = 10;
                StringBuffer szTmp = new StringBuffer();
                loadRecords(0);
                // This requires at least 10 names and scores to be loaded. Each entry takes two
                // lines: rank and name, then the score.
                for (int i = 0; i < amount; i++) {
                    // First row: rank and name.
                    szTmp.append('\u0018');
                    szTmp.append('\u0014');
                    szTmp.append('\u001b');
                    szTmp.append(1);
                    szTmp.append(':');
                    szTmp.append('\u001a');
                    szTmp.append(i + 1);
                    szTmp.append(". ");
                    szTmp.append(highScoreNames[i]);
                    szTmp.append('\n');
                    // Second row: the score.
                    szTmp.append('\u0015');
                    szTmp.append('\u001b');
                    szTmp.append(2);
                    szTmp.append(':');
                    szTmp.append("$ ");
                    szTmp.append(formatWithCommas(highScores[i]));
                    szTmp.append('\u0018');
                    szTmp.append('\n');
                } // End for each line.
                return szTmp.toString();
        }
        // Only section 18 builds text. Any other section gives an empty string.
        return "";
    }

    /**
     * Draws the name entry screen.
     */
    private static void drawNameEntry() {
        drawBackdropCheck();
        drawSoftKeys(18, -1);
        graphics.setColor(14606079);
        drawText(0, strings[48], 7, 80, 20);
        graphics.setColor(5724155);
        drawText(0, strings[49], 7, 95, 20);
        graphics.setColor(7533);
        graphics.fillRect(7, 110, 161, 15);
        graphics.setColor(5724155);
        graphics.drawRect(7, 110, 161, 15);
        graphics.setColor(14606079);
        // The trailing underscore after the typed name works as a cursor.
        drawText(0, new StringBuffer().append(nameInput).append('_').toString(), 9, 113, 20);
    }

    /** Duration for the given index. */
    private static int getTimeLimit(int index) {
        switch (index) {
            case 0:
                return 1800000;
            case 1:
                return 1400000;
            case 2:
                return 1000000;
            case 3:
                return 800000;
            case 4:
                return 600000;
            case 5:
                return 400000;
            case 6:
                return 300000;
            case 7:
                return 250000;
            case 8:
                return 180000;
            // Any index outside 0..8, negative included, gets the shortest limit.
            default:
                return 100000;
        }
    }

    private static int getDefaultMode() {
        return 0;
    }

    private static String getLabel(int labelIndex) {
        // Labels come from strings 30 onward.
        return strings[30 + labelIndex];
    }

    private static void initParticles() {
        particleCount = 0;
        // This allocates eight blocks of 100. initWaves only resets the count and reuses this
        // array.
        particles = new int[800];
    }

    private static void updateParticles() {
        int dx, x, y;
        dx = x = y = 0;
        dx = deltaTime;
        // The step is capped at 150 so one long frame cannot throw particles far off course or
        // make them jump.
        if (dx > 150) dx = 150;
        for (int i = 0; i < particleCount; i++) {
            // Particles use eight 100-int blocks: x, y, vx, vy, ax, ay, frame, birth time.
            // Acceleration is scaled by dx and then shifted right by 8.
            particles[i + 200] += (particles[i + 400] * dx) >> 8; // Vx += Ax.
            particles[i + 300] += (particles[i + 500] * dx) >> 8; // Vy += Ay.
            particles[i] += particles[i + 200] * dx; // x += Vx.
            particles[i + 100] += particles[i + 300] * dx; // y += Vy.

            // Recycle of overdue particles.
            if (particles[i + 700] + 600 < gameTime) {
                removeParticle(i);
                // removeParticle moves the last particle into slot i, so i is stepped back to
                // process that moved particle too.
                i--;
            } else {
                // invisible particle recycling.
                x = particles[i] >> 16;
                y = particles[i + 100] >> 16;
                // Positions are 16.16 fixed point, so shifting right by 16 gives pixels. Anything
                // outside 0..176 by 0..208 is dropped.
                if (x < 0 || x > 176 || y < 0 || y > 208) {
                    removeParticle(i);
                    i--;
                }
            }
        } // End for each particle.
    }

    private static void removeParticle(int i) {
        // Removal swaps the last particle into slot i across all eight blocks. This keeps the list
        // packed but does not keep its order.
        particleCount--;
        for (int j = 0; j < 8; j++)
            particles[i + j * 100] = particles[particleCount + j * 100];
    }

    private static void drawParticles() {
        for (int i = 0; i < particleCount; i++)
            drawFrame(particles[i + 600], particles[i] >> 16, particles[i + 100] >> 16, 3, 0);
    }

    private static void addParticle(int x, int y, int dx, int dy, int ddx, int ddy, int frameData) {
        // The store holds at most 100 particles. New ones are silently dropped when it is full.
        if (particleCount == 100) return;
        // Coordinates are stored as 16.16 fixed point. Velocity and acceleration are stored
        // exactly as passed.
        particles[particleCount] = x << 16;
        particles[particleCount + 100] = y << 16;
        particles[particleCount + 200] = dx;
        particles[particleCount + 300] = dy;
        particles[particleCount + 400] = ddx;
        particles[particleCount + 500] = ddy;
        particles[particleCount + 600] = frameData;
        particles[particleCount + 700] = gameTime;
        particleCount++;
    }

    private static void initWaves() {
        loadFrame(2);
        wavePhase = 0;
        waveDirection = 1;
        shakeStrength = 0;
        waveStartTime = gameTime;
        // There are 24 offsets, six groups of four. jitterWaves changes only the first 12.
        waveOffsets = new int[6 * 4];
        waveX = 0;
        waveY = 0;
        wavePrevY = -300;
        wavePrevX = -300;
        // Old particles are discarded by resetting the count. The array is kept.
        particleCount = 0;
    } // End define initWaves.

    /** Adds random jitter to the wave offsets; level 0 starts a shake instead. */
    private static void jitterWaves(int level) {
        if (level == 0) {
            setShake(true);
            return;
        }
        for (int i = 0; i < 4 * 3; i++)
            waveOffsets[i] += nextRandomNonNegative() % (5 - level);
    }

    /** Sets the shake strength. */
    private static void setShake(boolean inited) {
        if (inited) {
            shakeStrength = 1;
            return;
        }
        // Without inited, the strength is a 24th of the play height. For example, 192 gives 8.
        shakeStrength = getPlayHeight() / 8 / 3;
    }

}// End class.
