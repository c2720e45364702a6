import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] shortTables;
    public static byte[] byteData;
    public static int[] intData;
    public static int loadStep;
    public static int keyStates;
    public static Player musicPlayer;
    public static int keysPressed;
    public static int keysReleased;
    public static int screenId;
    public static int nextScreenId;
    public static int menuSelection;
    public static int gameTime;
    public static int currentTime;
    public static int menuSize;
    public static boolean menuVisible;
    public static int scrollY;
    public static int cursorX;
    public static int cursorY;
    public static int viewWidth;
    public static int viewHeight;
    public static int frameCounter;
    public static byte[] mapLayer;
    public static byte[] mapFlags;
    public static short[] spriteOffsets;
    public static int[] config;
    public static byte languageIndex;
    public static boolean soundOn;
    public static String[] texts;
    public static int[] fontWidths;
    public static boolean vibrationOn;
    public static Graphics graphics;
    public static boolean musicRunning;
    public static boolean musicChanged;
    public static boolean repaintNeeded;
    public static int[] keyMapping;
    public static int[] keyCodes;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int textColor;
    public static int lineHeight;
    public static int lineCount;
    public static int textScroll;
    public static int pageIndex;
    public static short[] spriteWidths;
    public static short[] spriteHeights;
    public static int animFrame;
    public static int animTimer;
    public static int effectX;
    public static int effectY;
    public static int effectTimer;
    public static int shakeX;
    public static int shakeY;
    public static int fadeLevel;
    public static int fadeTarget;
    public static int blinkTimer;
    public static int flashTimer;
    public static int loadingStage;
    public static String statusText;
    public static boolean quitRequested;
    public static int currentGame;
    public static int countdownStart;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static boolean sequenceMode;
    public static boolean randomMode;
    public static int sequenceGame;
    public static int randomGame;
    public static int tutorialFlags;
    public static boolean instructionsVisible;
    public static boolean seriesActive;
    public static boolean seriesMessagePending;
    public static int countdownSoundIndex;
    public static int lastCountdownTick;
    public static int resultSoundTime;
    public static int messageState;
    public static int randomRound;
    public static String inputText;
    public static int recovery;
    public static int money;
    public static int previousMoney;
    public static int weeklyCost;
    public static int pendingAmount;
    public static int energy;
    public static int energyAtStart;
    public static int ratingAtStart;
    public static int rating;
    public static int weeksLeft;
    public static int scheduleCount;
    public static int plannedWeek;
    public static int targetAmount;
    public static int bonus;
    public static int lastBonus;
    public static int rankTrend;
    public static int weeksPlayed;
    public static int extraPoints;
    public static int recoveryBase;
    public static int randomRounds;
    public static int[] schedule;
    public static boolean milestoneReached;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int displayCount;
    public static int panelHeight;
    public static int[] displayIds;
    public static int shownRecoveryGain;
    public static int shownRecovery;
    public static int shownRating;
    public static int statsChangedTime;
    public static boolean rankChanged;
    public static boolean finalStageStarted;
    public static int iconIndex;
    public static int iconTimer;
    public static int hintIndex;
    public static int hintTimer;
    public static int hintCount;
    public static int roundStartTime;
    public static int finalStageTimer;
    public static boolean messageBoxActive;
    public static boolean screenDirty;
    public static int eventCount;
    public static boolean gameOver;
    public static byte[] progressFlags;
    private static String[] checkKeys;
    private static long checkOffset;
    private int integrityState;
    private static int sequenceStartCheck = -1891894823;
    private static int primaryCheck = -126577053;
    private static long rankCheck = -1165753490;
    private static int gradientCheck = -1165753490;
    private static int sequenceStepCheck = 2012448541;

    // Draws a top-to-bottom colour gradient in the given number of steps.
    private static void fillVerticalGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        // Rejects rectangles entirely outside the 176x208 screen or with negative size; partly
        // visible ones are still drawn whole.
        if (x < 176 && x + width >= 0 && y < 208 && y + height >= 0 && width >= 0 && height >= 0) {
            // Band positions are 8.8 fixed point so fractional band heights do not pile up their
            // error. Example: height 100 in 8 steps gives stepSize 3200, i.e. 12.5 pixels per
            // band.
            int stepSize = (height << 8) / steps;
            // One extra pixel per band covers the fraction dropped by the shift, so neighbouring
            // bands overlap instead of leaving gaps; 12.5 becomes 13.
            int bandHeight = (stepSize >> 8) + 1;
            int red = fromColor >> 16 & 0xff;
            int green = fromColor >> 8 & 0xff;
            int blue = fromColor & 0xff;
            // Per-band colour increments are also 8.8 fixed point, so a step smaller than one
            // colour level still adds up over the bands.
            int redStep = ((toColor >> 16 & 0xff) - red << 8) / steps;
            int greenStep = ((toColor >> 8 & 0xff) - green << 8) / steps;
            int blueStep = ((toColor & 0xff) - blue << 8) / steps;
            int redFixed = red << 8;
            int greenFixed = green << 8;
            int blueFixed = blue << 8;
            for (int position = y << 8; position < y + height << 8; position += stepSize) {
                // Bands below the bottom screen edge are skipped by returning early, since no
                // later band can be visible either.
                if (position >> 8 >= 208) {
                    return;
                }
                // Shifting the fixed-point channels back drops their fractional bits and packs
                // them into 0xRRGGBB.
                graphics.setColor(redFixed << 8 & 0xff0000 | greenFixed & 0xff00 | blueFixed >> 8 & 0xff);
                graphics.fillRect(x, position >> 8, width, bandHeight);
                redFixed += redStep;
                greenFixed += greenStep;
                blueFixed += blueStep;
            }
        }
    }

    // Draws a left-to-right colour gradient in the given number of steps.
    private static void fillHorizontalGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        // integrity check
        if (gradientCheck != checksum(checkKeys[12]) - checkOffset) {
            return;
        }
        if (x < 176 && x + width >= 0 && y < 208 && y + height >= 0 && width >= 0 && height >= 0) {
            // Same 8.8 fixed-point scheme as the vertical gradient, with bands running along x.
            // There is no early exit at the right screen edge.
            int stepSize = (width << 8) / steps;
            int bandWidth = (stepSize >> 8) + 1;
            int red = fromColor >> 16 & 0xff;
            int green = fromColor >> 8 & 0xff;
            int blue = fromColor & 0xff;
            int redStep = ((toColor >> 16 & 0xff) - red << 8) / steps;
            int greenStep = ((toColor >> 8 & 0xff) - green << 8) / steps;
            int blueStep = ((toColor & 0xff) - blue << 8) / steps;
            int redFixed = red << 8;
            int greenFixed = green << 8;
            int blueFixed = blue << 8;
            for (int position = x << 8; position < x + width << 8; position += stepSize) {
                graphics.setColor((redFixed << 8 & 0xff0000) + (greenFixed & 0xff00) + (blueFixed >> 8 & 0xff));
                graphics.fillRect(position >> 8, y, bandWidth, height);
                redFixed += redStep;
                greenFixed += greenStep;
                blueFixed += blueStep;
            }
        }
    }

    // Mixes two RGB colours; alpha runs from 0 (first colour) to 256 (second colour).
    private static int blendColors(int firstColor, int secondColor, int alpha) {
        // Red and blue are weighted in one multiply, because the 0xff00ff mask leaves 8 free bits
        // above each channel for the product. Green is weighted on its own. After the shift each
        // channel is its weighted average: alpha 128 gives the midpoint, 256 gives the second
        // colour.
        return ((firstColor & 0xff00ff) * (256 - alpha) + (secondColor & 0xff00ff) * alpha & ~0xff00ff
                | (firstColor & 0xff00) * (256 - alpha) + (secondColor & 0xff00) * alpha & 0xff0000) >> 8;
    }

    private static void resetTutorialState() {
        messageState = 0;
        countdownStart = -1;
        messageBoxActive = false;
        countdownSoundIndex = 0;
        displayIds = null;
        leftSoftKey = -1;
        rightSoftKey = -1;
        tutorialFlags = 0;
        quitRequested = false;
        currentGame = 0;
        sequenceMode = false;
        randomMode = false;
        sequenceGame = 0;
        randomGame = 0;
        instructionsVisible = false;
        seriesActive = false;
        seriesMessagePending = false;
        resultSoundTime = 0;
    }

    private static void loadGameResources() {
        loadImageGroup(3);
        loadSoundGroup(4);
        loadTextGroup(1);
    }

    private static void unloadGameResources() {
        clearGameState();
        switchMiniGame(0);
        unloadImageGroup(3);
        unloadSoundGroup(4);
        unloadTextGroup(1);
    }

    private static void requestQuit() {
        // integrity check
        if (primaryCheck != checksum(checkKeys[4]) - checkOffset) {
            return;
        }
        quitRequested = true;
    }

    private static void handleGameKeys(int keys) {
        // Both flags are read before the countdown test, but any key while the countdown runs only
        // cuts it short.
        boolean confirmPressed = isKeyDown(keys, 43);
        boolean selectPressed = isKeyDown(keys, 262152);
        if (countdownStart > -1) {
            finishCountdown();
            return;
        }
        if (messageBoxActive) {
            // In game 5 either key advances the message box; the other games take only the select
            // key, or the two keys tested further down.
            if (5 == currentGame && (selectPressed || confirmPressed)) {
                if (!messageFinished()) {
                    return;
                }
            } else {
                if (5 != currentGame && selectPressed) {
                    if (!messageFinished()) {
                        return;
                    }
                    // A pending series message has priority over open instructions, so a series
                    // shows its own message before the next game's countdown can start.
                    if (seriesMessagePending) {
                        seriesMessagePending = false;
                        instructionsVisible = false;
                        if (sequenceMode) {
                            showGameMessage(sequenceGame);
                        } else if (randomMode) {
                            showGameMessage(randomGame);
                        }
                        return;
                    }
                    if (instructionsVisible) {
                        closeInstructions();
                        return;
                    }
                    handleMessageKeys(keys);
                    return;
                }
                if (isKeyDown(keys, 131072) || isKeyDown(keys, 131074)) {
                    handleMessageKeys(keys);
                    return;
                }
            }
        }
        switch (currentGame) {
            case 1:
                handleFirstGameKeys(keys);
                break;
            case 2:
                handleSecondGameKeys(keys);
                break;
            case 3:
                handleThirdGameKeys(keys);
                break;
            case 4:
                handleFourthGameKeys(keys);
                break;
            case 5:
                handleFifthGameKeys(keys);
                break;
            default:
                break;
        }
        // Music that stopped or changed during play is restarted on the confirm key, except in
        // game 5.
        if (5 != currentGame && isKeyDown(keys, 43) && (musicChanged || !musicRunning)) {
            resumeMusic();
        }
    }

    private static boolean updateGame() {
        if (countdownStart != -1) {
            // One tick sound per elapsed second. startCountdown sets lastCountdownTick far in the
            // past, so the first tick sounds on the first frame.
            if (currentTime - lastCountdownTick > 1000) {
                lastCountdownTick = currentTime;
                stopSound();
                playSound(0, 1, 1);
            }
            // Integer seconds above 2 means the countdown ends once 3000 ms have passed. In that
            // same frame the game update below runs, because finishCountdown resets countdownStart
            // to -1.
            if ((currentTime - countdownStart) / 1000 > 2) {
                finishCountdown();
            }
        }
        if (quitRequested) {
            return false;
        }
        // The mini game is not updated while the countdown runs; only a repaint is requested.
        if (countdownStart > -1) {
            repaintNeeded = true;
            return true;
        }
        if (messageBoxActive) {
            updateMessage();
        } else {
            switch (currentGame) {
                case 1:
                    updateFirstGame();
                    break;
                case 2:
                    updateSecondGame();
                    break;
                case 3:
                    updateThirdGame();
                    break;
                case 4:
                    updateFourthGame();
                    break;
                default:
                    break;
            }
        }
        repaintNeeded = true;
        return true;
    }

    private static void drawGame() {
        switch (currentGame) {
            case 1:
                drawFirstGame();
                break;
            case 2:
                drawSecondGame();
                break;
            case 3:
                drawThirdGame();
                break;
            case 4:
                drawFourthGame();
                break;
            case 5:
                drawFifthGame();
                break;
            default:
                break;
        }
        // Draw order is game, message box, countdown number, soft keys, so each layer paints over
        // the ones before it.
        if (messageBoxActive) {
            drawMessage();
        }
        if (currentGame < 5) {
            drawCountdown();
        }
        if (!hidesSoftKeys()) {
            drawSoftKeys(leftSoftKey, rightSoftKey);
        }
    }

    private static void startCountdown() {
        countdownStart = currentTime;
        lastCountdownTick = -999999;
        roundStartTime = currentTime;
    }

    private static void finishCountdown() {
        countdownStart = -1;
        beginMiniGame();
    }

    private static void drawCountdown() {
        if (countdownStart == -1) {
            return;
        }
        int seconds;
        if ((seconds = (currentTime - countdownStart) / 1000) > 2) {
            return;
        }
        // Seconds 0, 1 and 2 select images 109, 110 and 111.
        drawImage(109 + seconds, 88, 104, 3, 0);
    }

    private static void beginMiniGame() {
        screenDirty = true;
        // The & 7 cycles the start sound through indices 31 to 38 across rounds.
        playSound(31 + (countdownSoundIndex++ & 7), 200, 0);
        switch (currentGame) {
            case 1:
                beginFirstGame();
                break;
            case 2:
                beginSecondGame();
                break;
            case 3:
                beginThirdGame();
                break;
            case 4:
                beginFourthGame();
                break;
            default:
                break;
        }
        // Keys held during the countdown are dropped, so they do not carry into the first frame of
        // play.
        resetKeys();
    }

    // Leaves the current mini game and, unless the argument is 0, enters the given one.
    private static void switchMiniGame(int nextGame) {
        resultSoundTime = 0;
        gameOver = false;
        switch (currentGame) {
            case 1:
                exitFirstGame();
                break;
            case 2:
                exitSecondGame();
                break;
            case 3:
                exitThirdGame();
                break;
            case 4:
                exitFirstGame();
                break;
            case 5:
                exitFifthGame();
                break;
            default:
                break;
        }
        if (nextGame == 0) {
            return;
        }
        currentGame = nextGame;
        if (!sequenceMode && !randomMode) {
            instructionsVisible = false;
        }
        countdownStart = -1;
        switch (currentGame) {
            case 1:
                initFirstGame();
                break;
            case 2:
                initSecondGame();
                break;
            case 3:
                initThirdGame();
                break;
            case 4:
                initFourthGame();
                break;
            case 5:
                finalStageStarted = true;
                countdownStart = -1;
                finalStageTimer = 0;
                initFifthGame();
                break;
            default:
                break;
        }
        // Game 5 gets no instruction text and costs no energy. Games 1 to 4 show texts 140 to 143.
        if (currentGame < 5) {
            showGameMessage(140 + (currentGame - 1));
            spendEnergy(currentGame);
        }
        // 268435455 marks the stats change time as unset; showStats only stamps gameTime while it
        // holds this value.
        statsChangedTime = 268435455;
    }

    private static void showGameMessage(int textIndex) {
        screenDirty = true;
        // Outside a series, textIndex is shown only if the game's own tutorial bit (8 for game 4)
        // is clear. Inside a series the argument is ignored and the message is built from
        // sequenceGame or randomGame.
        if (!sequenceMode && !randomMode) {
            if ((tutorialFlags & 8) == 0) {
                instructionsVisible = true;
                showMessage(texts[textIndex], false);
            }
        } else if (seriesMessagePending) {
            instructionsVisible = true;
            if (randomMode) {
                String message = replacePlaceholder(texts[63], texts[100 + randomGame - 1], 1);
                if (randomGame == 4) {
                    showMessage(replacePlaceholder(message, texts[110 + nextRandom() % 5], 1), false);
                } else {
                    // (ratingAtStart - 1) / 20 truncates toward zero in Java, so ratings 0 to 20
                    // both map to rank 0.
                    showMessage(replacePlaceholder(message, texts[randomCommentIndex((ratingAtStart - 1) / 20)], 1), false);
                }
            } else if (sequenceGame == 4) {
                showMessage(replacePlaceholder(texts[67], texts[110 + nextRandom() % 5], 1), false);
            } else {
                showMessage(texts[64 + sequenceGame - 1], false);
            }
        }
        if (instructionsVisible) {
            leftSoftKey = 18;
            rightSoftKey = -1;
        } else {
            leftSoftKey = -1;
            rightSoftKey = -1;
        }
        // The countdown only starts straight away when nothing is waiting to be read; otherwise
        // closing the message starts it.
        if (currentGame < 5 && !instructionsVisible && !seriesMessagePending) {
            startCountdown();
        }
    }

    private static void closeInstructions() {
        leftSoftKey = -1;
        rightSoftKey = -1;
        if (sequenceMode) {
            // Tutorial bits are added, not ORed, so each one must only be added while it is still
            // clear, or the sum carries into the next bit. The bits are 1, 2, 4, 8 for games 1 to
            // 4, 16 for the random series and 32 for the sequence.
            tutorialFlags += 32;
            seriesMessagePending = true;
            showGameMessage(sequenceGame);
            return;
        }
        if (randomMode) {
            tutorialFlags += 16;
            seriesMessagePending = true;
            showGameMessage(randomGame);
            return;
        }
        instructionsVisible = false;
        switch (currentGame) {
            case 1:
                tutorialFlags++;
                break;
            case 2:
                tutorialFlags += 2;
                break;
            case 3:
                tutorialFlags += 4;
                break;
            case 4:
                tutorialFlags += 8;
                break;
            default:
                break;
        }
        startCountdown();
    }

    private static void finishMiniGame() {
        resetKeys();
        if (sequenceMode && seriesActive) {
            if (!advanceSequence()) {
                return;
            }
            screenDirty = true;
            // rankTrend first holds the rank at series start (rating / 20); updateRankTrend then
            // turns it into -1, 0 or 1.
            rankTrend = ratingAtStart / 20;
            updateRankTrend();
            int gradeIndex = 0;
            if (rating - ratingAtStart > 0) {
                // Each 6 rating points gained lifts the grade one step. Example: a gain of 13
                // gives 1 + 2 = 3, text 172; 4 is the cap.
                gradeIndex = 1 + (rating - ratingAtStart) / 6;
            }
            if (gradeIndex > 4) {
                gradeIndex = 4;
            }
            int textIndex = 169 + gradeIndex;
            String summary = replacePlaceholder(replacePlaceholder(texts[174], new StringBuffer().append(energyAtStart - energy).toString(), 1), formatMoney(bonus - lastBonus), 2);
            showMessage(replacePlaceholder(texts[textIndex], summary, 1), false);
            seriesActive = false;
            return;
        }
        if (randomMode && seriesActive) {
            if (!advanceRandomSeries(false)) {
                return;
            }
            screenDirty = true;
            rankTrend = ratingAtStart / 20;
            updateRankTrend();
            int gradeIndex = 0;
            if (rating - ratingAtStart > 0) {
                // This grade is scaled by randomRounds. Example: a gain of 9 over 3 rounds gives
                // (9 - 1) / 3 = 2, text 166.
                gradeIndex = (rating - ratingAtStart - 1) / randomRounds;
            }
            if (gradeIndex > 4) {
                gradeIndex = 4;
            }
            int textIndex = 164 + gradeIndex;
            String summary = replacePlaceholder(replacePlaceholder(texts[175], new StringBuffer().append(energyAtStart - energy).toString(), 1),
                    new StringBuffer().append(formatMoney(money - previousMoney - bonus + weeklyCost)).toString(), 2);
            showMessage(replacePlaceholder(texts[textIndex], summary, 1), false);
            seriesActive = false;
            return;
        }
        sequenceMode = false;
        randomMode = false;
        sequenceGame = 0;
        randomGame = 0;
        messageState = 0;
        if (musicChanged || !musicRunning) {
            resumeMusic();
        }
        if (5 == currentGame) {
            setScreen(11);
        } else if (rankTrend != 0 && rankTrend <= 4) {
            rankChanged = true;
            setScreen(17);
        } else {
            setScreen(16);
        }
        switchMiniGame(0);
    }

    private static void startSequence() {
        // integrity check
        if (sequenceStartCheck != checksum(checkKeys[2]) - checkOffset) {
            return;
        }
        seriesActive = true;
        if ((tutorialFlags & 0x20) == 0) {
            instructionsVisible = true;
            showMessage(texts[144], false);
        } else {
            seriesMessagePending = true;
        }
        // A sequence already under way is resumed: stepping back one lets advanceSequence re-enter
        // the same game.
        if (sequenceGame > 0) {
            sequenceGame--;
            advanceSequence();
            return;
        }
        ratingAtStart = rating;
        energyAtStart = energy;
        sequenceGame = 1;
        refreshStatus();
        switchMiniGame(sequenceGame);
    }

    // Moves to the next game of the sequence; returns true once all four have been played.
    private static boolean advanceSequence() {
        // integrity check
        if (sequenceStepCheck != checksum(checkKeys[18]) - checkOffset) {
            return false;
        }
        // sequenceGame stays at 5 after the last game until finishMiniGame clears it.
        if (++sequenceGame > 4) {
            return true;
        }
        seriesMessagePending = true;
        instructionsVisible = true;
        refreshStatus();
        switchMiniGame(sequenceGame);
        return false;
    }

    private static void startRandomSeries() {
        seriesActive = true;
        if (randomGame > 0) {
            // Resuming steps the round back one and passes repeat=true, so the same game is
            // replayed and the round count is restored.
            randomRound--;
            advanceRandomSeries(true);
            return;
        }
        energyAtStart = energy;
        ratingAtStart = rating;
        previousMoney = money;
        randomGame = nextRandom() % 4 + 1;
        randomRound = 0;
        advanceRandomSeries(false);
    }

    // Picks the next random game; returns true once all rounds have been played.
    private static boolean advanceRandomSeries(boolean repeat) {
        if (!repeat && randomRound != 0) {
            // Adding 1 to 3 places (mod 4) means the next game always differs from the previous
            // one. Example: game 4 with offset 0 gives game 1.
            randomGame = (randomGame + nextRandom() % 3) % 4 + 1;
        }
        // The series ends after randomRounds games; randomGame 0 then marks it as not started.
        if (++randomRound == randomRounds + 1) {
            randomGame = 0;
            return true;
        }
        if ((tutorialFlags & 0x10) == 0) {
            instructionsVisible = true;
            showMessage(texts[145], false);
        } else {
            seriesMessagePending = true;
        }
        switchMiniGame(randomGame);
        refreshStatus();
        return false;
    }

    private static void showResult(int score, int amount, boolean unusedFlag, int textIndex) {
        // Placeholder 1 is the rank name for the current rating, placeholder 2 the formatted
        // amount.
        String summary = replacePlaceholder(replacePlaceholder(texts[textIndex], texts[21 + (rating - 1) / 20], 1), formatMoney(amount), 2);
        // Scores 0 to 89 map to grades score / 25, so 0 to 3; scores above 89 map to 4, so texts
        // 159 to 163.
        showMessage(replacePlaceholder(texts[159 + (score > 89 ? 4 : score / 25)], summary, 1), false);
    }

    // Plays the result jingle, then a sound matching the amount earned; returns false once done.
    private static boolean playRewardSounds(int amount) {
        // resultSoundTime is 0 before the jingle, a deadline while waiting, and -1 once the amount
        // sound has played.
        if (resultSoundTime == 0) {
            stopSound();
            playSound(12, 1, 1);
            resultSoundTime = currentTime + config[56];
            return true;
        }
        if (currentTime > resultSoundTime) {
            // An amount of 0 or less plays no second sound.
            if (amount > 30000) {
                playSound(3, 1, 1);
            } else if (amount > 10000) {
                playSound(2, 1, 1);
            } else if (amount > 0) {
                playSound(1, 1, 1);
            }
            resultSoundTime = -1;
            return false;
        }
        return true;
    }

    private static void resetCareer() {
        randomRounds = 0;
        rankTrend = 0;
        milestoneReached = false;
        weeksPlayed = 0;
        energyAtStart = 0;
        randomGame = 0;
        extraPoints = 0;
        eventCount = 0;
        tutorialFlags = 0;
        sequenceGame = 0;
        inputText = "";
        recoveryBase = 500;
        recovery = 500;
        money = 10000;
        weeklyCost = 2500;
        pendingAmount = 0;
        energy = 100;
        rating = 0;
        weeksLeft = 52;
        bonus = 0;
        lastBonus = 0;
        plannedWeek = 0;
        targetAmount = 0;
        // Only the text half of the schedule is cleared; planWeek overwrites item entries 0 to 5.
        // schedule must have been created by initCareer first.
        for (int index = 6; index < 12; index++) {
            schedule[index] = 0;
        }
        // plannedWeek 0 differs from weeksLeft 52 here, so the first week is always planned.
        planWeek();
        for (int index = 0; index < progressFlags.length; index++) {
            progressFlags[index] = 0;
        }
    }

    private static void initCareer() {
        createTables();
        schedule = new int[12];
    }

    private static int randomCommentIndex(int rank) {
        switch (rank) {
            case -1:
            case 2:
                return 115 + nextRandom() % 10;
            case 0:
                return 115 + nextRandom() % 2;
            case 1:
                return 115 + nextRandom() % 5;
            case 3:
                return 125 + nextRandom() % 5;
            case 4:
                return 124 + nextRandom() % 11;
            default:
                return 115;
        }
    }

    // Fills the schedule for the current week: entries 0..5 hold items, 6..11 their text indices.
    private static void planWeek() {
        // Planning at most once per value of weeksLeft keeps the week's random choices stable
        // across calls.
        if (plannedWeek == weeksLeft) {
            return;
        }
        plannedWeek = weeksLeft;
        // Base of 10000 plus 10000 per rank, plus (n - 500) * 10 for n = nextRandom() % 1000.
        // Example: rating 50 and n 700 give 10000 + 20000 + 2000 = 32000.
        targetAmount = 10000 + (rating - 1) / 20 * 10000 + (nextRandom() % 1000 - 500) * 10;
        // Two items at first, then 0 or 1 more above rating 30, 1 or 2 more above 60, so 2 to 4.
        scheduleCount = 2;
        if (rating > 60) {
            scheduleCount += 1 + nextRandom() % 2;
        } else if (rating > 30) {
            scheduleCount += nextRandom() % 2;
        }
        int rankText = 110 + (rating - 1) / 20;
        switch (scheduleCount) {
            case 3:
                if (nextRandom() % 2 == 0) {
                    schedule[0] = nextRandom() % 2 + 101;
                    schedule[6] = randomCommentIndex(-1);
                    schedule[1] = 100;
                    schedule[7] = randomCommentIndex(-1);
                    schedule[2] = 103;
                    schedule[8] = rankText;
                    break;
                }
                schedule[0] = nextRandom() % 2 * 3 + 100;
                if (schedule[0] == 103) {
                    schedule[6] = rankText;
                } else {
                    schedule[6] = randomCommentIndex(-1);
                }
                schedule[1] = 101;
                schedule[7] = randomCommentIndex(-1);
                schedule[2] = 102;
                schedule[8] = randomCommentIndex(-1);
                break;
            case 4:
                for (int slot = 0; slot < 4; slot++) {
                    schedule[slot] = 100 + slot;
                    schedule[slot + 6] = randomCommentIndex(-1);
                }
                schedule[9] = rankText;
                break;
            default:
                schedule[0] = nextRandom() % 2 + 101;
                schedule[6] = randomCommentIndex(-1);
                schedule[1] = nextRandom() % 2 * 3 + 100;
                schedule[7] = randomCommentIndex(-1);
                if (schedule[1] == 103) {
                    schedule[7] = rankText;
                }
                break;
        }
        // Item 104 is added when weeksLeft is not a multiple of 4. The item below is added when
        // weeksLeft + 2 is not. At most 6 items fill entries 0 to 5, with their texts in entries 6
        // to 11.
        if ((weeksLeft & 3) != 0) {
            schedule[scheduleCount] = 104;
            scheduleCount++;
        }
        if ((weeksLeft + 2 & 3) != 0) {
            schedule[scheduleCount] = 105 + (rating - 1) / 20;
            // The item is 105 plus the rank, so subtracting 105 passes the rank back to
            // randomCommentIndex.
            schedule[scheduleCount + 6] = randomCommentIndex(schedule[scheduleCount] - 105);
            scheduleCount++;
        }
    }

    private static void applyScore(int score) {
        int change;
        if (score > 89) {
            change = 5;
        } else if (score > 75) {
            change = 3;
        } else if (score > 49) {
            change = 0;
        } else if (score > 25) {
            change = -5;
        } else {
            change = -10;
        }
        // Outside a series the old rank is stored before the change, so updateRankTrend can
        // compare it; series compare against ratingAtStart instead.
        if (!randomMode && !sequenceMode) {
            rankTrend = rating / 20;
        }
        rating += change;
        if (rating > 100) {
            rating = 100;
        } else if (rating < 0) {
            rating = 0;
        }
        if (!randomMode && !sequenceMode) {
            updateRankTrend();
        }
    }

    // Turns the rank stored in rankTrend into -1, 0 or 1 compared with the current rank.
    private static void updateRankTrend() {
        // integrity check
        if (rankCheck != checksum(checkKeys[5]) - checkOffset) {
            return;
        }
        // A stored rank above 4 (rating 100 gives rank 5) is left unchanged rather than turned
        // into a trend.
        if (rankTrend > 4) {
            return;
        }
        if (rating / 20 > rankTrend) {
            rankTrend = 1;
            return;
        }
        if (rating / 20 < rankTrend) {
            rankTrend = -1;
            return;
        }
        if (rating / 20 == rankTrend) {
            rankTrend = 0;
        }
    }

    private static void endWeek() {
        advanceWeek();
        energy += energyRecovery();
        if (energy >= 100) {
            energy = 100;
        }
    }

    private static void advanceWeek() {
        if (sequenceMode) {
            weeksLeft -= 4;
            weeksPlayed += 4;
        } else if (randomMode) {
            weeksLeft -= randomRounds;
            weeksPlayed += randomRounds;
        } else {
            weeksLeft--;
            weeksPlayed++;
        }
        if (weeksPlayed == 10) {
            milestoneReached = true;
        }
        previousMoney = money;
        money -= weeklyCost;
        // The bonus decays by a fifth on each call, whatever the number of weeks counted: 1000,
        // then 800, then 640.
        bonus = bonus * 80 / 100;
        money += bonus;
        lastBonus = bonus;
        refreshStatus();
    }

    private static int moneyChange() {
        // integrity check
        if (primaryCheck != checksum(checkKeys[4]) - checkOffset) {
            return 0;
        }
        return money - previousMoney;
    }

    private static int energyRecovery() {
        // recovery is kept between 0 and 10000, so energy gains range from 0 to 100; the starting
        // 500 gives 5 per week.
        return recovery / 100;
    }

    private static void spendEnergy(int game) {
        energy -= energyCost(game);
        if (energy < 0) {
            energy = 0;
        }
    }

    private static int energyCost(int game) {
        switch (game) {
            case 1:
                return 10;
            case 2:
                return 10;
            case 3:
                return 10;
            case 4:
                return 10;
            default:
                return 0;
        }
    }

    private static void addRecovery(int amount) {
        // Only recovery is clamped. recoveryBase keeps the unclamped sum, so later changes start
        // from it. Example: 9900 + 300 shows 10000, then - 300 gives 9900.
        recoveryBase += amount;
        recovery = recoveryBase;
        if (recovery > 10000) {
            recovery = 10000;
            return;
        }
        if (recovery < 0) {
            recovery = 0;
        }
    }

    private static void showStats(int firstId, int count) {
        prepareList(false);
        // The time is stamped only on the first change after the unset marker, so the change timer
        // is not restarted every frame.
        if ((shownRecoveryGain != energyRecovery() || shownRecovery != recovery || shownRating != rating) && statsChangedTime == 268435455) {
            statsChangedTime = gameTime;
        }
        displayCount = count;
        // displayIds must hold at least count entries; resetTutorialState sets it to null.
        for (int index = 0; index < displayCount; index++) {
            displayIds[index] = firstId + index;
        }
        showStatItems(displayIds);
    }

    private static void showItems(int[] items) {
        showItemList(true, items, items.length);
    }
}
