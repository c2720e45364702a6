import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] shortTables;
    public static byte[] resourceData;
    public static int bonusState;
    public static int[] linesState;
    public static Player musicPlayer;
    public static int frameCount2;
    public static int menuIndex;
    public static int clipWidth;
    public static int frameCounter;
    public static int currentTime;
    public static int pageCount;
    public static boolean backspaced;
    public static int scrollOffset2;
    public static byte[] settings;
    public static short[] stateFlags;
    public static boolean initialized;
    public static boolean paused2;
    public static String[] texts;
    public static Graphics graphics;
    public static boolean soundOn2;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static int[] slotTypes;
    public static int[] bets;
    public static int[] gamePhases;
    public static int currentIndex;
    public static int coins;
    public static int animStep;
    public static int cursorY;
    public static int maxStage;
    public static int roundNumber;
    public static int offsetX;
    public static int dialogPageCount;
    public static int bonusCount;
    public static int scrollY;
    public static int selectedItem;
    public static String messageText;
    public static int dialogBoxX;
    public static int dialogBoxY;
    public static int dialogBoxWidth;
    public static int dialogBoxHeight;
    public static int dialogTextY;
    public static int dialogTextTop;
    public static int dialogTextSlot;
    public static int dialogPage;
    public static int scanIndex;
    public static int bossHealth;
    public static int bossPhase;
    public static int cameraX;
    public static int cameraY;
    public static int invincibleTimer;
    public static int dashTimer;
    public static int bestScore;
    public static int friction;
    public static int accelerationX;
    public static String statusText;
    public static int coins2;
    public static int healthValue;
    public static int bonusTicks;
    public static int ammo;
    public static int health;
    public static int energy;
    public static int hintLevel;
    public static int depth;
    public static int charSpacing;
    public static int bankedPoints;
    public static int bonusPrevious;
    public static int combo;
    public static int rankIndex;
    public static int baseTempo;
    public static int bgColorTime;
    public static int[] doorStates;
    public static int cardStack;
    public static int bestScore2;
    public static boolean altLayout;
    public static int bestTime;
    public static int attempts;
    public static int deaths;
    public static int enemyIndex;
    public static int bulletCount;
    public static int bulletIndex;
    public static int maxRetries;
    public static int difficulty2;
    public static int stageNumber;
    public static short[] sineTable;
    public static int barValue;
    public static int barTarget;
    public static int activeBar;
    public static int barStep;
    public static int bonusMultiplier;
    public static int camX;
    public static int attempts2;
    public static int hitCount;
    public static int roundStartTime;
    public static int[] bonusSlots;
    public static int checkpoint;
    public static int currentLevel;
    public static int lastEventTime;
    public static int stageIndex;
    public static int bonusTarget;
    public static int stageStartTime;
    public static int hudState;
    public static int bonusStart;
    public static int dialogOpenTime;
    public static int dialogX;
    public static int dialogSlideTime;
    public static int panelImage;
    public static int dialogHoldTime;
    public static int dialogOption;
    public static boolean dialogActive;
    public static boolean isSelected;
    public static int bannerStep;
    public static int bannerValue;
    public static int bannerCount;
    public static int bannerTarget;
    public static int altPanelImage;
    public static int queuedDialog;
    public static boolean confirmShown;
    public static boolean dirtyFlag;
    public static int bannerOffset;
    public static boolean canExit;
    public static boolean isBonusRound;
    public static boolean bonusReady;
    public static int bonusNextAt;
    public static int bonusCountCurrent;
    public static int[] bonusSprites;
    public static int bonusHintIndex;
    public static int bonusHintAt;
    public static int idleSince;
    public static int[] levelData;
    public static int[] objectData;
    public static int[] tileData;
    public static int mapX;
    public static int mapWidth;
    public static int mapY;
    public static int mapHeight;
    public static int cursorCol;
    public static int cursorRow;
    public static int selectedSlot;
    public static int currentSlot;
    public static int slotTimer;
    public static int zoom;
    public static int zoomOffsetX;
    public static int zoomOffsetY;
    public static int scaleStep;
    public static boolean isAlt;
    public static boolean isAltTwo;
    public static int moveCount;
    public static int moveTimer;
    public static int moveTarget;
    public static boolean isDashing;
    public static boolean isClimbing2;
    public static boolean isStunned;
    public static int dealRow;
    public static boolean isHurt;
    public static int averageRatio;
    public static int difficulty3;
    public static int animFrame2;
    public static int animSpeed;
    public static int camY;
    public static int camX2;
    public static int zoomTarget;
    public static int zoomDelta;
    public static boolean dirty;
    public static int tutorialStep;
    public static byte[] bitmap;
    private static String[] checkKeys;
    private static long timeSalt;
    private int checkState;

    // Integrity check values, compared against the hashes of the check keys.
    private static int dialogKey = 1402502940;
    private static long bonusKey = 1841584988;
    private static long checkSum13 = 19545;
    private static int bonusTimerKey = 2012448541;

    private static void renderPlayScreen() {
        prepareFrame(true);
        if (currentTime - stageStartTime < 300) {
            // Fades in over the first 300 time units of a stage. (elapsed << 8) / 300 maps elapsed
            // time to a blend amount from 0 to 255; for example, elapsed 150 gives 128.
            fillGradient(0, 104, 176, 35, 0, blendColor(1577523 * (4 - stageIndex), 0, (currentTime - stageStartTime << 8) / 300), 16);
        }
        drawLevel(currentLevel);
        drawHud(hudState);
        // bossPhase -1 means no boss is present.
        if (bossPhase > -1) {
            drawBoss();
        }
        // Events come faster as depth grows. Depth 100 gives an interval of 1500, and from depth
        // 250 on the interval is 0 or less, so an event spawns every frame.
        if (currentTime - lastEventTime > 2500 - 10 * depth) {
            spawnEvent(currentLevel);
        }
        drawEffects();
        drawImage(108, 176, 208, 40, 0);
        drawParticles();
        if (currentTime - stageStartTime < 300) {
            // Drawn last so the title sits on top of the HUD, effects and particles.
            drawStageTitle(stageIndex + 1);
        }
    }

    private static void tryStartAction(int action) {
        // Input is ignored while bonusStart is nonzero.
        if (bonusStart != 0) {
            return;
        }
        handleKeyPress(action);
    }

    private static void resetTransitionState() {
        // Clears the bonus hint state along with the dialog and banner fields.
        clearBonusTimer();
        dialogOpenTime = 0;
        dialogX = 0;
        dialogSlideTime = 0;
        panelImage = 0;
        dialogHoldTime = 0;
        dialogOption = 0;
        dialogActive = false;
        isSelected = false;
        bannerStep = 0;
        bannerValue = 0;
        bannerCount = 0;
        bannerTarget = 0;
        altPanelImage = 0;
        confirmShown = false;
        dirtyFlag = false;
        bannerOffset = 0;
        canExit = false;
    }

    private static void advanceDialog() {
        // Returns without changing any banner state unless checkSum13 equals the hash of
        // checkKeys[13] minus timeSalt.
        if (checkSum13 != hashString(checkKeys[13]) - timeSalt) {
            return;
        }
        dialogActive = false;
        confirmShown = true;
        // -1441792 is -176 << 13, so the banner starts one full 176-pixel screen width off the
        // left edge, in 13-bit fixed point.
        bannerOffset = -1441792;
        bannerStep = 0;
        bannerCount = 0;
        // dialogOption alternates between 0 and 1. The post-increment at the showDialog call makes
        // the next call pick the other text, and a value of 2 wraps back to 0.
        if (dialogOption >= 2) {
            dialogOption = 0;
        }
        if (dialogOption == 0) {
            bannerValue = dealRow;
            bannerTarget = health;
        } else if (dialogOption == 1) {
            bannerValue = countFlags();
            bannerTarget = ammo;
        }
        showDialog(texts[150 + dialogOption++], false);
        isSelected = false;
        dialogHoldTime = 0;
    }

    private static void showDialog(String text, boolean rightAligned) {
        // Ignored while a dialog is already showing, so a second request is dropped, not queued.
        if (dialogActive) {
            return;
        }
        resetKeys();
        dialogActive = true;
        isSelected = true;
        dialogSlideTime = 0;
        if (!rightAligned) {
            panelImage = 48;
            dialogX = -50;
        } else {
            dialogX = 226;
            panelImage = altPanelImage;
        }
        if (confirmShown) {
            showMessage(0, text, 165, 48, true);
        } else {
            drawBoxedText(0, text, 5, 26, 165, 102, 5, 6, 15, true);
        }
        // 61 is the soft-key label shown while more pages remain; -1 means there is none.
        if (dialogPage < dialogPageCount - 1) {
            queuedDialog = 61;
        } else {
            queuedDialog = -1;
        }
        dialogOpenTime = currentTime;
        if (canExit) {
            playSound(21, 128, 1);
        } else {
            playSound(19, 128, 1);
        }
    }

    private static void showDialogFromTable(int id, int count,
            boolean align,
            boolean keepOpen) {
        String text = replacePlaceholder(texts[count], formatWithCommas(id), 1);
        showDialog(text, align);
    }

    private static void showDialogById(int id, boolean align, boolean keepOpen) {
        showDialog(texts[id], align);
    }

    private static void drawDialog() {
        // The bonus round owns the whole screen, so no dialog is drawn while it runs.
        if (isBonusRound) {
            drawBonusRound();
            return;
        }
        if (canExit) {
            drawWaterScene();
        }
        if (isSelected) {
            if (dirtyFlag) {
                redrawBackground();
            }
            if (slotTypes[currentIndex] != 15 && (tutorialStep != 0 || !altLayout)) {
                drawImage(panelImage, dialogX, 193, 40, 0);
            } else {
                drawImage(panelImage, dialogX >> 1, 193, 40, 0);
            }
        }
        if (canExit) {
            drawImage(43, dialogX - 25 + 3, 149, 3, 0);
        }
        // Dialog contents are drawn only once the panel has slid in to x 50 or beyond.
        if (dialogX >= 50) {
            if (confirmShown) {
                // Banner slides in, holds for two seconds, then slides out and the next one starts.
                if (dialogHoldTime == -1) {
                    // Slides out at pageCount << 11 per tick, a quarter pixel per pageCount unit,
                    // which is half the slide-in speed. Once the banner is fully past the right
                    // edge at x 176, the next banner is started.
                    bannerOffset += pageCount << 11;
                    if (bannerOffset >> 13 >= 176) {
                        dialogHoldTime = 0;
                        advanceDialog();
                    }
                } else {
                    // Slides in at half a pixel per pageCount unit and clamps at x 0. The hold
                    // timer starts only once the banner is fully on screen.
                    bannerOffset += pageCount << 12;
                    if (bannerOffset >> 13 >= 0) {
                        bannerOffset = 0;
                    }
                    if (bannerOffset > -1) {
                        // dialogHoldTime has three states: 0 means not yet holding, a frameCounter
                        // stamp means holding, and -1 means sliding out.
                        if (dialogHoldTime == 0) {
                            dialogHoldTime = frameCounter;
                        } else if (frameCounter - dialogHoldTime > 2000) {
                            dialogHoldTime = -1;
                        }
                    }
                }
                drawTextPage(0, (bannerOffset >> 13) + 5, 14, 0);
                return;
            }
            drawDialogFrame(dialogBoxX, dialogBoxY, dialogBoxWidth, dialogBoxHeight);
            graphics.setColor(4150375);
            drawTextPage(dialogTextSlot, dialogTextY, dialogTextTop, dialogPage);
        }
    }

    private static void drawDialogFrame(int x, int y, int width, int height) {
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        // The edges are tiled every 5 pixels and stop 5 short of the far side. The corners are
        // drawn afterwards so they cover the tile seams.
        for (int px = x; px < x + width - 5; px += 5) {
            drawImage(49, px, y, 36, 5);
            drawImage(49, px, y + height, 20, 0);
        }
        drawImage(49, x + width, y, 40, 5);
        drawImage(49, x + width, y + height, 24, 0);
        for (int py = y; py < y + height - 5; py += 5) {
            drawImage(49, x, py, 24, 1);
            drawImage(49, x + width, py, 20, 3);
        }
        drawImage(49, x, y + height, 40, 1);
        drawImage(49, x + width, y + height, 36, 3);
        drawImage(51, x, y, 40, 1);
        drawImage(51, x, y + height, 24, 0);
        drawImage(51, x + width, y + height, 20, 3);
        drawImage(51, x + width, y, 36, 2);
        // The pointer sits under the left eighth for the left panel (48) and under the right
        // eighth otherwise, mirrored.
        if (panelImage == 48) {
            drawImage(50, x + (width >> 3), y + height + 1, 20, 0);
        } else {
            drawImage(50, x + width - (width >> 3), y + height + 1, 20, 4);
        }
        if (dialogPage > 0) {
            drawImage(52, x + width >> 1, y, 17, 5);
        }
        if (dialogPage < dialogPageCount - 1) {
            drawImage(52, x + width >> 1, y + height, 33, 0);
        }
    }

    private static void updatePanelSlide() {
        // During the bonus round this tick moves the bonus sprites instead of the panel.
        if (isBonusRound) {
            updateBonusSprites();
            return;
        }
        if (panelImage == 48) {
            dialogSlideTime += pageCount;
            // dialogX rises linearly and reaches 50 when dialogSlideTime reaches 250, then is
            // clamped there.
            dialogX = 50 * dialogSlideTime / 250;
            if (dialogX > 50) {
                dialogX = 50;
            }
        } else {
            dialogSlideTime -= pageCount;
            dialogX = 50 * dialogSlideTime / 250;
            if (dialogX < 176) {
                dialogX = 176;
            }
        }
    }

    private static void handleKeyInput(int key) {
        // The at-least-one-tick gap keeps a press in the same tick the dialog opened from
        // finishing it.
        if (containsKey(key, 262152) && currentTime - dialogOpenTime >= 1 && isDialogDone()) {
            finishRound();
        }
        if (containsKey(key, 131072)) {
            findWrapPoint(3);
            if (dialogPage < dialogPageCount - 1) {
                queuedDialog = 61;
            }
        } else if (containsKey(key, 131074)) {
            closeDialog();
        }
    }

    private static boolean continueQueuedDialog() {
        if (queuedDialog != -1) {
            drawSoftKeys(queuedDialog, -1);
            return true;
        }
        return false;
    }

    private static void closeDialog() {
        findWrapPoint(1);
        if (dialogPage >= dialogPageCount - 1) {
            queuedDialog = -1;
        }
    }

    private static boolean isDialogDone() {
        // Unless dialogKey matches the hash of checkKeys[0] minus timeSalt, this reports false and
        // leaves the page and flags untouched.
        if (dialogKey != hashString(checkKeys[0]) - timeSalt) {
            return false;
        }
        // On the last page this closes the dialog and returns true. Otherwise it turns the page
        // and returns false.
        if (dialogPage >= dialogPageCount - 1) {
            dialogActive = false;
            confirmShown = false;
            dirtyFlag = false;
            return true;
        }
        closeDialog();
        return false;
    }

    private static void drawWaterScene() {
        fillGradient(5, 140, 166, 50, 1337005, 6537973, 16);
        graphics.setColor(1337005);
        graphics.fillRect(5, 14, 166, 126);
        int x = 0;
        for (int y = 165; y > 14; y -= 5) {
            drawImage(45, x, y, 36, 0);
            for (int upperY = y - 30; upperY > 14; upperY -= 10) {
                drawImage(46, x, upperY, 36, 0);
            }
            x += 10;
        }
        // frameCounter & 0x1ff keeps the index within the 512 entries that every sineTable lookup
        // here assumes.
        short wave = sineTable[frameCounter & 0x1ff];
        drawImage(44, 160, 179, 40, 0);
        drawImage(47, 112, 147, 40, 0);
        // Redraw both images one row at a time with a sine offset to make them ripple.
        for (int row = 0; row < 57; row++) {
            // Shift binds looser than minus, so this is (57 - row) << 8 divided by row + 1. Row 0
            // gives 14592 and row 56 gives 4, so phase changes fastest near the top. The masked
            // index keeps any sum inside the 512-entry sine table.
            int phase = (57 - row << 8) / (row + 1);
            int srcY;
            // srcY selects which source row to copy onto this screen row. Rows whose shifted
            // source would fall outside the 57-row image are skipped rather than clamped.
            if ((srcY = 57 - row - ((wave >> 15) - 11) - 28 + (sineTable[row + phase + (frameCounter >> 2) & 0x1ff] * 5 >> 14)) >= 0 && srcY < 57) {
                drawImageSlice(44, 160, 179 + row - 14, 24, 64, 1, 0, srcY);
            }
        }
        for (int row = 0; row < 20; row++) {
            int phase = (20 - row << 8) / (row + 1);
            int srcY;
            // Same ripple for the 20-row image, with half the sine amplitude and the wave offset
            // doubled.
            if ((srcY = 20 - row - -(wave * 2 >> 15) - 10 + (sineTable[row + phase + (frameCounter >> 2) & 0x1ff] * 4 >> 14)) >= 0 && srcY < 20) {
                drawImageSlice(47, 112, 142 + row, 24, 19, 1, 0, srcY);
            }
        }
        drawWaterOverlay();
    }

    private static void clearBonusTimer() {
        // The bonus flags are cleared only when bonusTimerKey matches the hash of checkKeys[18]
        // minus timeSalt.
        if (bonusTimerKey != hashString(checkKeys[18]) - timeSalt) {
            return;
        }
        isBonusRound = false;
        bonusHintIndex = 0;
        bonusHintAt = 0;
    }

    private static void initBonusRound() {
        loadFrame(3);
        bonusSlots = new int[32];
        for (int i = 0; i < bonusSlots.length; i++) {
            bonusSlots[i] = 0;
        }
        checkpoint = frameCounter;
        roundStartTime = frameCounter;
        if (difficulty2 < 0) {
            bonusTarget = 5;
        } else {
            // Difficulty 1 gives a target of 40, and 11 gives 10. A negative difficulty uses a
            // fixed target of 5.
            bonusTarget = 40 - 30 * (difficulty2 - 1) / 10;
        }
        if (difficulty2 < 0) {
            bonusCountCurrent = 0;
        } else {
            // Difficulty 1 gives 5 sprites, 6 gives 3 and 11 gives 0. The clamp below keeps the
            // count within the five slots per block.
            bonusCountCurrent = 5 - 5 * (difficulty2 - 1) / 10;
        }
        if (bonusCountCurrent < 0) {
            bonusCountCurrent = 0;
        }
        if (bonusCountCurrent > 5) {
            bonusCountCurrent = 5;
        }
        // Blocks of five: x, y (fixed point, 7 bits), x speed, y speed.
        bonusSprites = new int[20];
        for (int i = 0; i < bonusCountCurrent; i++) {
            // Sprites are spread 25 pixels apart from x 50: i = 4 gives 50 + 504 / 5 = 150. Each
            // starts at the bottom edge (y 208) rising at 1 to 3 units per tick.
            bonusSprites[i] = (50 + i * 126 / 5) << 7;
            bonusSprites[i + 5] = 208 << 7;
            bonusSprites[i + 10] = 0;
            bonusSprites[i + 15] = -1 - nextRandomNonNegative() % 3;
        }
        bonusNextAt = frameCounter + 1500;
        isBonusRound = true;
        bonusReady = false;
    }

    private static void endBonusRound() {
        // The flag is cleared before the arrays are nulled, so draw and update paths gated on
        // isBonusRound stop reading them.
        isBonusRound = false;
        freeBonusArrays();
    }

    private static void freeBonusArrays() {
        bonusSprites = null;
        bonusSlots = null;
        // Releases frame 3, which initBonusRound loaded.
        unloadFrame(3);
    }

    private static void updateBonusSprites() {
        // Sprites move only when bonusKey matches the hash of checkKeys[9] minus timeSalt.
        if (bonusKey != hashString(checkKeys[9]) - timeSalt) {
            return;
        }
        for (int i = 0; i < bonusCountCurrent; i++) {
            bonusSprites[i] += bonusSprites[i + 10] * pageCount;
            bonusSprites[i + 5] += bonusSprites[i + 15] * pageCount;
            // Rising stops at y 143. A sprite falling below y 168 bounces up with a speed of -25
            // to -23.
            if ((bonusSprites[i + 5] >> 7) < 143) {
                bonusSprites[i + 15] = 0;
                bonusSprites[i + 5] = 143 << 7;
            } else if (
                (bonusSprites[i + 5] >> 7) > 168 && bonusSprites[i + 15] > 0
            ) {
                bonusSprites[i + 15] = -25 + nextRandomNonNegative() % 3;
                bonusSprites[i + 5] = 168 << 7;
            }
            // Gravity: the y speed grows by one every update.
            bonusSprites[i + 15]++;
        }
    }

    private static void drawBonusRound() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        drawBackground();
        drawScenery();
        drawImage(48, 0, 193, 36, 0);
        drawImage(42, 27, 143, 3, 0);
        for (int i = 0; i < bonusCountCurrent; i++) {
            drawImage(53 + i, bonusSprites[i] >> 7, bonusSprites[i + 5] >> 7, 20, 0);
        }
        // A burst fires 750 to 1249 frameCounter units after the previous one. The 12 particles
        // start at the screen centre (88, 104) with random signs and speeds of 4096 to 16384.
        if (frameCounter - bonusNextAt > 750 + nextRandomNonNegative() % 500) {
            for (int i = 0; i < 12; i++) {
                spawnParticle(88, 104, 0, 0, (nextRandomNonNegative() % 2 == 0 ? -1 : 1) * 4096 * (nextRandomNonNegative() % 4 + 1),
                        (nextRandomNonNegative() % 2 == 0 ? -1 : 1) * 4096 * (nextRandomNonNegative() % 4 + 1), 13 + i % 6);
            }
            bonusNextAt = frameCounter;
            bonusReady = true;
        }
        updateParticles();
        drawParticles();
        graphics.fillRect(0, 193, 176, 15);
        graphics.setColor(11149892);
        if (bonusReady) {
            // Hints rotate every 2000 frameCounter units, but only after the first burst has set
            // bonusReady.
            if (frameCounter - bonusHintAt > 2000) {
                showNextBonusHint();
            }
            drawTextPage(0, 0, 52, 0);
        }
    }

    private static void showNextBonusHint() {
        String text = texts[26 + bonusHintIndex];
        if (bonusHintIndex == 0) {
            text = replacePlaceholder(text, formatWithCommas(health + healthValue + ammo), 1);
        } else if (bonusHintIndex == 1) {
            // depth / 20 picks one of texts 21 to 25, with everything above 99 capped at 25. For
            // example, depth 45 selects texts[23].
            text = replacePlaceholder(text, texts[21 + (depth > 99 ? 4 : depth / 20)], 1);
        } else if (bonusHintIndex == 2) {
            text = replacePlaceholder(text, texts[54 + rankIndex], 1);
        }
        showMessage(0, text, 176, 208, true);
        // Cycles through the three hint texts, 26 to 28.
        if (++bonusHintIndex > 2) {
            bonusHintIndex = 0;
        }
        bonusHintAt = frameCounter;
    }

    private static void saveGame() {
        // The flag is set only when healthValue is positive and charSpacing is at least 1.
        // Otherwise settings[3] is cleared and the options are saved as well.
        if (healthValue > 0 && charSpacing >= 1) {
            stateFlags[327] = 1;
        } else {
            stateFlags[327] = 0;
            settings[3] = 0;
            saveOptions();
        }
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // Field order here must match loadGame exactly. The bitmap must have the same length
            // when saving and when loading, since it is written and read byte by byte with no
            // length prefix.
            dataOut.writeUTF(statusText);
            dataOut.writeInt(coins2);
            dataOut.writeInt(healthValue);
            dataOut.writeInt(ammo);
            dataOut.writeInt(health);
            dataOut.writeInt(energy);
            dataOut.writeInt(depth);
            dataOut.writeInt(charSpacing);
            dataOut.writeInt(invincibleTimer);
            dataOut.writeInt(bankedPoints);
            dataOut.writeInt(bestScore);
            dataOut.writeInt(dashTimer);
            dataOut.writeInt(hintLevel);
            dataOut.writeInt(bonusTicks);
            dataOut.writeInt(accelerationX);
            dataOut.writeInt(combo);
            dataOut.writeInt(rankIndex);
            dataOut.writeInt(friction);
            dataOut.writeInt(bgColorTime);
            dataOut.writeInt(baseTempo);
            dataOut.writeInt(bonusPrevious);
            for (int i = 0; i < bitmap.length; i++) {
                dataOut.writeByte(bitmap[i]);
            }
        } catch (Exception e) {
        }
        byte[] data = byteOut.toByteArray();
        byteOut = null;
        dataOut = null;
        saveRecord("savegame", data);
    }

    private static boolean loadGame() {
        byte[] data;
        if ((data = loadRecord("savegame")) == null) {
            return false;
        }
        stateFlags[324] = 0;
        try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);
            statusText = dataIn.readUTF();
            coins2 = dataIn.readInt();
            healthValue = dataIn.readInt();
            ammo = dataIn.readInt();
            health = dataIn.readInt();
            energy = dataIn.readInt();
            depth = dataIn.readInt();
            charSpacing = dataIn.readInt();
            invincibleTimer = dataIn.readInt();
            bankedPoints = dataIn.readInt();
            bestScore = dataIn.readInt();
            dashTimer = dataIn.readInt();
            hintLevel = dataIn.readInt();
            bonusTicks = dataIn.readInt();
            accelerationX = dataIn.readInt();
            combo = dataIn.readInt();
            rankIndex = dataIn.readInt();
            friction = dataIn.readInt();
            bgColorTime = dataIn.readInt();
            baseTempo = dataIn.readInt();
            bonusPrevious = dataIn.readInt();
            for (int i = 0; i < bitmap.length; i++) {
                bitmap[i] = dataIn.readByte();
            }
            byteIn = null;
            dataIn = null;
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    private static void throttledTick() {
        // If frameCounter is behind idleSince, idleSince is moved 1000 units back so the next
        // check fires at once.
        if (idleSince > frameCounter) {
            idleSince = frameCounter - 1000;
        }
        // Runs updateAnimations at most once every 100 frameCounter units.
        if (frameCounter - idleSince > 100) {
            updateAnimations();
            idleSince = frameCounter;
        }
    }

    private static void drawLoadingScreen() {
        // The lit run advances one segment every 64 frameCounter units.
        int step = frameCounter >> 6;
        graphics.setColor(851);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(14680062);
        if (paused2) {
            drawText(512, texts[68], 88, 98, 33);
        }
        graphics.setColor(67208);
        graphics.fillRect(43, 110, 91, 10);
        int lit = 0;
        int x = 44;
        // 18 segments, 4 pixels wide at a 5-pixel pitch, span x 44 to 133 inside the 91-pixel
        // track. Up to six segments after step % 18 are lit, shaded outer, middle, inner, inner,
        // middle, outer. Near the end the run is cut short; for example, step % 18 = 15 lights
        // only 16 and 17.
        for (int i = 0; i < 18; i++) {
            if (i > step % 18 && lit < 6) {
                if (lit != 0 && lit != 5) {
                    if (lit != 1 && lit != 4) {
                        if (lit == 2 || lit == 3) {
                            graphics.setColor(14680062);
                        }
                    } else {
                        graphics.setColor(6401785);
                    }
                } else {
                    graphics.setColor(31215);
                }
                lit++;
            } else {
                graphics.setColor(542805);
            }
            graphics.fillRect(x, 110, 4, 10);
            x += 5;
        }
    }

    private static void startNewGame2() {
        loadFrame(5);
        loadStrings(4);
        dirty = false;
        tutorialStep = -1;
        isAlt = false;
        isAltTwo = true;
        currentSlot = 2;
        slotTimer = 0;
        selectedSlot = 0;
        isHurt = false;
        averageRatio = 0;
        difficulty3 = 0;
        mapX = 0;
        mapWidth = 0;
        mapY = 0;
        mapHeight = 0;
        cursorRow = 0;
        cursorCol = 0;
        scaleStep = 1;
        moveTimer = 0;
        moveTarget = 0;
        moveCount = 0;
        camX2 = 0;
        camY = 0;
        zoomTarget = 0;
        zoomDelta = 0;
        isDashing = false;
        isClimbing2 = false;
        isStunned = false;
        dealRow = 0;
        for (int k = 0; k < levelData[1]; k++) {
            setFlag(k);
        }
        setFlag(36);
        // Three ints per entry counted by levelData[0].
        tileData = new int[levelData[0] * 3];
        layoutObjects(-1);
        advanceDialog();
        animFrame2 = 1;
        animSpeed = 1;
        if (mapWidth > mapHeight) {
            // Integer division of the larger map side by the matching screen side; for example, a
            // map 352 wide on the 176-wide screen gives 2.
            zoom = mapWidth / 176;
        } else {
            zoom = mapHeight / 208;
        }
        zoomOffsetX = 0;
        zoomOffsetY = 0;
        // Four ints per object, each starting at a random value of 1 to 3 in 16.16 fixed point.
        objectData = new int[levelData[1] * 4];
        for (int k = 0; k < objectData.length; k++) {
            objectData[k] = (nextRandomNonNegative() % 3 + 1) << 16;
        }
        setupRound(0);
        cameraX = 230;
        cameraY = 8;
        playSound(4, 1, 1);
    }
}
