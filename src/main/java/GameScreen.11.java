import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable
{

    public static short tileMap[][];
    public static byte[] byteBuffer;
    public static int scoreTable[];
    public static int gamePhase;
    public static int colorTable[];
    public static int coins;
    public static Player musicPlayer;
    public static int combo;
    public static int cursorX;
    public static int stageIndex;
    public static int frameCount;
    public static int currentTime;
    public static int bgColorTime;
    public static short shortTable[];
    public static DataInputStream dataStream;
    public static String[] labels;
    public static int rewardTable[];
    public static Graphics graphics;
    public static int doorIndex;
    public static int heartCount;
    public static int ammoCount;
    public static int dialogHeight;
    public static int animStart;
    public static int animStep;
    public static int backgroundOffset;
    public static int clipWidth;
    public static int clipY;
    public static int bgOffset;
    public static int messageTimer;
    public static int cameraX;
    public static boolean inMatch;
    public static boolean inTournament;
    public static int healthValue;
    public static int depth;
    public static int fontWidth;
    public static int charSpacing;
    public static int visibleRows;
    public static int baseScore;
    public static int bankedPoints;
    public static int bonusPrevious;
    public static int bet;
    public static int cameraX2;
    public static int bonusState;
    public static int comboCount2;
    public static int frameCounter;
    public static int combo2;
    public static int baseScale;
    public static int particleCount;
    public static int scrollSpeed;
    public static int menuIndex;
    public static int menuOffset;
    public static short sineTable[];
    public static int roundBonus;
    public static int checkpoint;
    public static int bgRgb;
    public static boolean isEnabled;
    public static int lastDirection;
    public static int lastVertical;
    public static int bonusCounter;
    public static int bonusLimit;
    public static int bonusTotal;
    public static int flashStart;
    public static int jitter[];
    public static int jitterTime;
    public static int bgScroll;
    public static int laneStart;
    public static int payout;
    public static int hits;
    public static int dialogTick;
    public static int deadline;
    public static int accuracy;
    public static int fails;
    public static int attempts3;
    public static int accuracyPoints;
    public static int blinkRate;
    public static int feedbackStart;
    public static int decayTime;
    public static boolean isVisible;
    public static int bonusBoost;
    public static int bonusTotal2;
    public static int playerProgress;
    public static int bonusEventTime;
    public static int bonusJitter;
    public static int bonusStart;
    private static String[] encodedStrings;
    private static long hashSalt;
    private int digest;
    private static long checkSum13 = 19545;
    private static int checkSum14 = 1779230842;

    private static void drawIdleHints()
    {
        // The hints blink on a 500 ms cycle and are drawn only in its second half.
        if(currentTime - bonusTotal > 500)
            bonusTotal = currentTime;
        if(currentTime - bonusTotal > 250)
        {
            drawFrame(97, 49, 158, 24, 0);
            drawFrame(98, 127, 158, 20, 0);
            drawFrame(99, 88, 172, 17, 0);
        }
    }

    private static void drawHintFrame(int i)
    {
        // integrity check: nothing is drawn unless the digest matches
        if(checkSum13 != hashString(encodedStrings[13]) - hashSalt)
            return;
        if(currentTime - bonusTotal > 500)
            bonusTotal = currentTime;
        // This uses the same 500 ms cycle, drawing only in the second half.
        if(currentTime - bonusTotal > 250)
            return;
        switch(i)
        {
        case 0:
            drawFrame(97, 49, 158, 24, 0);
            break;

        case 1:
            drawFrame(99, 88, 172, 17, 0);
            break;

        case 2:
            drawFrame(98, 127, 158, 20, 0);
            break;
        }
    }

    private static void resetRound()
    {
        // Frame set 3 is loaded here and released through resetPhase in releaseResources, so those
        // calls must stay paired.
        loadFrame(3);
        isEnabled = false;
        lastDirection = 0;
        lastVertical = 0;
        // Setting the start 300 ms in the past means the 300 ms flash and feedback effects count
        // as already expired from time 0.
        flashStart = -300;
        checkpoint = 0;
        bgRgb = 0;
        bonusCounter = 0;
        bonusLimit = 0;
        bonusTotal = 0;
        feedbackStart = -300;
        roundBonus = 0;
    }
    
    private static void drawChoiceFeedback(int i)
    {
        // A code of 0 draws nothing and leaves lastDirection and lastVertical unchanged.
        if(i == 0)
            return;
        switch(bonusLimit)
        {
        case -1:
            if(currentTime - bonusCounter < 100)
                drawFrame(103, 40, 145, 24, 4);
            else
            if(currentTime - bonusCounter < 200)
                drawFrame(103, 30, 145, 24, 4);
            break;

        case 1:
            if(currentTime - bonusCounter < 100)
                drawFrame(103, 136, 145, 20, 0);
            else
            if(currentTime - bonusCounter < 200)
                drawFrame(103, 146, 145, 20, 0);
            break;

        case -2:
            if(i == -1 && currentTime - bonusCounter < 100)
                drawFrame(103, 88 + nextRandomNonNegative() % 5 - 2, 172, 20, 0);
            break;

        case 2:
            if(i == 1 && currentTime - bonusCounter < 100)
                drawFrame(103, 88 + nextRandomNonNegative() % 5 - 2, 172, 24, 4);
            break;
        }
        if(currentTime - bonusCounter > 400)
        {
            if(i == -1 || lastDirection == 2)
                drawFrame(103, 127, 197, 20, 0);
            if(i == 1 || lastDirection == -2)
                drawFrame(103, 49, 197, 24, 4);
        }
        switch(i)
        {
        case -10: 
            drawFrame(103, 127, 197, 20, 0);
            drawFrame(103, 49, 197, 24, 4);
            break;

        case -1:
            drawFrame(103, 49, 158, 24, 4);
            lastDirection = i;
            break;

        case 1:
            drawFrame(103, 127, 158, 20, 0);
            lastDirection = i;
            break;

        case 2:
            // The centre frame follows the side last drawn. If lastDirection is still 0, nothing
            // is drawn.
            if(lastDirection < 0)
            {
                lastDirection = -2;
                drawFrame(103, 88, 172, 20, 0);
            } else
            if(lastDirection > 0)
            {
                lastDirection = 2;
                drawFrame(103, 88, 172, 24, 4);
            }
            break;

        case 4:
            drawFrame(103, 49, 50, 40, 2);
            drawFrame(103, 127, 30, 36, 5);
            lastVertical = i;
            break;

        case 3:
            drawFrame(103, 127, 50, 36, 5);
            drawFrame(103, 49, 30, 40, 2);
            lastVertical = i;
            break;

        case 5:
            if(lastVertical == 3)
            {
                drawFrame(103, 88, 36, 36, 5);
                drawFrame(103, 49, 30, 40, 2);
            } else
            if(lastVertical == 4)
            {
                drawFrame(103, 88, 36, 40, 2);
                drawFrame(103, 127, 30, 36, 5);
            }
            break;
        }
    }

    private static void drawCardPanel(boolean flag, boolean flag1)
    {
        int i = 0x2f2b2f;
        int j = 0x837683;
        if(flag)
            if(currentTime - flashStart < 300)
            {
                // Shifting by 8 turns the elapsed time into a 0..255 blend over 300 ms. For
                // example, 150 ms gives 128.
                i = blendColors(0xff0000, 0x0b320b, (currentTime - flashStart << 8) / 300);
                j = blendColors(0x880000, 0x23ca24, (currentTime - flashStart << 8) / 300);
            } else
            {
                i = 0x0b320b;
                j = 0x23ca24;
            }
        if(!flag1)
        {
            fillGradientV(0, 139, 176, 69, i, j, 16);
            drawRoundButton(-20, 139);
            drawRoundButton(118, 139);
            graphics.setColor(0x111111);
            if(bgScroll == 1)
                graphics.setColor(0xacff);
            graphics.fillRect(61, 160, 54, 48);
            drawFrame(104, 88, 208, 33, 0);
            for(int k = 0; k < 176; k += 10)
                drawFrame(105, k, 139, 36, 5);

        } else
        {
            fillGradientV(0, 0, 176, 69, j, i, 16);
            drawRoundButton(-20, -9);
            drawRoundButton(118, -9);
            drawFrame(104, 88, 0, 17, 0);
            for(int l = 0; l < 176; l += 10)
                drawFrame(105, l, 69, 20, 0);

        }
    }

    private static void drawRoundButton(int i, int j)
    {
        // The light colours are used only for a lower button on the active lane's side: left for
        // lane 0, right for lane 2. Lane 1 lights the centre block instead.
        if((bgScroll != 0 || i >= 88) && (bgScroll != 2 || i <= 88) || j <= 104)
        {
            graphics.setColor(0x2d5663);
            graphics.fillArc(i, j, 77, 77, 0, 360);
            graphics.setColor(0x553799);
            graphics.fillRect((i + 39) - 12, (j + 39) - 11, 24, 22);
        } else
        {
            graphics.setColor(0xacff);
            graphics.fillArc(i, j, 77, 77, 0, 360);
            graphics.setColor(0x13ffd4);
            graphics.fillRect((i + 39) - 12, (j + 39) - 11, 24, 22);
        }
        drawFrame(95, i + 39, j + 39, 3, (currentTime / 100) & 3);
        drawFrame(94, i, j, 20, 5);
        drawFrame(94, i, j + 39, 20, 0);
        drawFrame(94, i + 39, j, 20, 2);
        drawFrame(94, i + 39, j + 39, 20, 4);
        // The second index is masked after subtracting 128, because minus binds tighter than &, so
        // a negative result wraps into 0..511. Table entries are scaled so that 16384 is one, so a
        // full entry moves the marker 19 pixels from the centre at (i + 39, j + 39).
        drawFrame(96, i + 39 - (19 * sineTable[(currentTime >> 1) & 0x1ff] >> 14), j + 39 - (19 * sineTable[511 & (currentTime >> 1) - 128] >> 14), 3, 0);
    }

    private static void drawPlayfield(boolean flag)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        if(flag)
        {
            drawCardPanel(!isEnabled, false);
            drawCardPanel(isEnabled, true);
            return;
        } else
        {
            drawBackdrop();
            drawCardPanel(!isEnabled, false);
            return;
        }
    }

    private static void spawnParticles(int i)
    {
        // These coordinates match the lane positions used by drawChoiceFeedback.
        int x = 49;
        int y = 158;
        if(i == 2)
            x = 127;
        if(i == 1)
        {
            x = 88;
            y = 172;
        }
        int j = 16;
        if(dialogTick == 0)
            j = 13;
        // Particle count is (3 - dialogTick) * 4: 12 for the fastest tap, 0 for the slowest
        // in-window tap, and none for a late tap, because the loop bound is then negative.
        for(int k = 0; k < (4 - dialogTick - 1) * 4; k++)
            addParticle(x, y, 0, 0, (nextRandomNonNegative() % 2 != 0 ? 4096 : -4096) * (nextRandomNonNegative() % 4 + 1), (nextRandomNonNegative() % 2 != 0 ? 4096 : -4096) * (nextRandomNonNegative() % 4 + 1), j + k % 3);

    }

    private static int computeProgress(boolean flag)
    {
        // When flag is true and the player trails, the result is forced to 0 whatever the accuracy
        // was.
        if(flag && playerProgress < bonusTotal2)
        {
            adjustScore(0);
            return 0;
        }
        int i = 0;
        if(attempts3 > 0)
            i = (100 * accuracyPoints) / (attempts3 * 5);
        adjustScore(i);
        return i;
    }

    private static void resetPhase()
    {
        unloadFrame(3);
    }

    private static void initGame3()
    {
        resetRound();
        jitter = new int[32];
        for(int i = 0; i < jitter.length; i++)
            jitter[i] = 0;

        attempts3 = 0;
        accuracyPoints = 0;
        bonusLimit = 0;
        jitterTime = 0;
        blinkRate = 0;
        dialogTick = 0;
        accuracy = 0;
        hits = 0;
        fails = 0;
        isVisible = false;
        // This value marks a round that has not started. updateTimers and updateBonus call
        // startSpin only while deadline still holds it.
        deadline = 0xf423f;
        payout = 0;
        // Lane -1 makes handleKeyPress ignore every key until startSpin picks a lane.
        bgScroll = -1;
        isEnabled = false;
        laneStart = 0;
    }

    private static void startSpin()
    {
        bgScroll = 1;
        advanceStage();
        laneStart = currentTime;
        deadline = currentTime;
        decayTime = currentTime;
    }

    private static void updateTimers()
    {
        if(messageTimer == -1 && deadline == 0xf423f)
            startSpin();
        updateParticles();
        // Once a lane has waited past its window, blinkRate drops by 1 every 200 ms, with 0 as the
        // floor.
        if(currentTime - decayTime > 200 && currentTime - laneStart > 2500 - 10 * depth)
        {
            if(--blinkRate < 0)
                blinkRate = 0;
            decayTime = currentTime;
        }
        // The round lasts 15000 ms plus 150 ms per depth level after the deadline mark.
        if(currentTime - deadline > 15000 + 150 * depth)
            payOut();
    }

    private static void payOut()
    {
        // This is set first, so handleKeyPress ignores input while the result is pending.
        isVisible = true;
        // Multiply before dividing so the integer maths keeps precision. With depth 10, accuracy
        // 20 and 2 fails: 60 * 1600 / 100 * 2 = 1920. Each fail costs twice what one accuracy
        // point earns.
        payout = (depth + 50) * (100 * accuracy - 200 * fails) / 100 * 2;
        if(payout < 0)
            payout = 0;
        // When checkScoreAward returns true, nothing else runs on this call.
        if(checkScoreAward(payout))
            return;
        cameraX = 18;
        if(inTournament)
        {
            int i = computeProgress(false);
            healthValue += payout;
            showResultMessage(i, payout, false, 135);
        } else
        if(inMatch)
        {
            // This is the same percentage as computeProgress, worked out before computeProgress
            // runs.
            int j = attempts3 > 0 ? (100 * accuracyPoints) / (attempts3 * 5) : 0;
            bankedPoints += payout / 4;
            // The grade label is chosen by percentage band: 0–24, 25–49, 50–74 and 75–89 map to
            // 159..162, and 90 or more maps to 163.
            showDialog(replacePlaceholder(labels[159 + (j <= 89 ? j / 25 : 4)], "", 1), false);
            computeProgress(false);
        } else
        {
            healthValue += payout;
            int k = computeProgress(false);
            showResultMessage(k, payout, true, 135);
        }
    }

    /**
     * Lanes 0, 1 and 2 map to feedback codes -1, 2 and 1. Any other lane draws both sides.
     */
    private static void handleButton(int i)
    {
        switch(i)
        {
        case 0:
            drawChoiceFeedback(-1);
            break;

        case 1:
            drawChoiceFeedback(2);
            break;

        case 2:
            drawChoiceFeedback(1);
            break;

        default:
            drawChoiceFeedback(-10);
            break;
        }
    }

    private static void drawGameScene()
    {
        drawPlayfield(false);
        drawReels();
        if(currentTime - feedbackStart < 300)
            fillGradientV(0, 104, 176, 35, 0, blendColors(0x181233 * (4 - dialogTick), 0, (currentTime - feedbackStart << 8) / 300), 16);
        if(messageTimer > -1)
            drawIdleHints();
        handleButton(bgScroll);
        // The third argument is the share of round time used, as a percentage. Once the result
        // shows, drawScrollColumn fills it to 100.
        drawScrollColumn(0, 139, 1 + (100 * (currentTime - deadline)) / (15000 + 150 * depth));
        if(currentTime - laneStart > 2500 - 10 * depth)
            drawHintFrame(bgScroll);
        drawParticles();
        drawFrame(108, 176, 208, 40, 0);
        if(currentTime - feedbackStart < 300)
            drawGradeLabel(dialogTick + 1);
    }

    private static void drawReels()
    {
        // The jitter layout is: slots 0..7 hold x offsets, 8..15 x steps, 16..23 y offsets and
        // 24..31 y steps. Offsets are clamped to ±6 and steps are redrawn from -1..1.
        if(frameCount - jitterTime > 100)
        {
            for(int i = 0; i < 8; i++)
            {
                jitter[i] += jitter[i + 8];
                if(jitter[i] > 6)
                    jitter[i] = 6;
                if(jitter[i] < -6)
                    jitter[i] = -6;
                jitter[i + 16] += jitter[i + 24];
                if(jitter[i + 16] > 6)
                    jitter[i + 16] = 6;
                if(jitter[i + 16] < -6)
                    jitter[i + 16] = -6;
                jitter[i + 8] = nextRandomNonNegative() % 3 - 1;
                jitter[i + 24] = nextRandomNonNegative() % 3 - 1;
            }

            jitterTime = frameCount;
        }
        // Reel counts grow with blinkRate as one large reel per 16, one medium per 8 and one small
        // per 4. They are capped at 4, 3 and 2, the most that fit in 176 pixels.
        int j = blinkRate >> 4;
        int k = blinkRate >> 3;
        int l = blinkRate >> 2;
        if(j * 36 > 176)
            j = 4;
        if(k * 54 > 176)
            k = 3;
        if(l * 72 > 176)
            l = 2;
        // This counter runs across all three loops, so neighbouring sprites take different jitter
        // slots.
        int i1 = 0;
        for(int j1 = 0; j1 < j; j1++)
        {
            drawFrame(102, (j - 1) * 6 + j1 * 36 + 88 - j * 24 + jitter[i1 % 8], jitter[(i1 % 8) + 16] + 9, 0, 0);
            i1++;
        }

        for(int k1 = 0; k1 < k; k1++)
        {
            drawFrame(101, (k - 1) * 9 + k1 * 54 + 88 - k * 36 + jitter[i1 % 8], jitter[(i1 % 8) + 16] + 13, 0, 0);
            i1++;
        }

        for(int l1 = 0; l1 < l; l1++)
        {
            drawFrame(100, (l - 1) * 11 + l1 * 72 + 88 - l * 47 + jitter[i1 % 8], jitter[(i1 % 8) + 16] + 17, 0, 0);
            i1++;
        }

    }

    private static void handleKeyPress(int i)
    {
        if(isVisible)
            return;
        if(bgScroll == -1)
            return;
        // Only the first matching key is handled per call. The right lane scores a hit, and any
        // other lane counts as a miss.
        if(containsKey(i, 131076))
        {
            bonusCounter = currentTime;
            if(bgScroll == 0)
            {
                bonusLimit = -1;
                onWinTap(0);
            } else
            {
                bonusLimit = 0;
                onMissTap(0);
            }
            return;
        }
        if(containsKey(i, 131072))
        {
            bonusCounter = currentTime;
            if(bgScroll == 1)
            {
                // The centre lane keeps the recoil direction drawChoiceFeedback stored, so the
                // feedback moves the matching way.
                if(lastDirection == 2)
                    bonusLimit = 2;
                else
                if(lastDirection == -2)
                    bonusLimit = -2;
                onWinTap(1);
            } else
            {
                bonusLimit = 0;
                onMissTap(1);
            }
            return;
        }
        if(containsKey(i, 131078))
        {
            bonusCounter = currentTime;
            if(bgScroll == 2)
            {
                bonusLimit = 1;
                onWinTap(2);
            } else
            {
                bonusLimit = 0;
                onMissTap(2);
            }
            return;
        }
    }

    private static void onWinTap(int i)
    {
        hits++;
        playSound(11, 1, 1);
        // This sorts the tap into quarters of the lane window: 0 to 3 inside it, 4 or more when
        // late. With depth 0 the window is 2500 ms, so a tap after 1000 ms gives 4000 / 2500 = 1,
        // which adds 3 accuracy and 4 accuracy points. A late tap adds nothing or subtracts
        // accuracy.
        dialogTick = (4 * (currentTime - laneStart)) / (2500 - 10 * depth);
        accuracy += 4 - dialogTick;
        // The blinkRate bonus applies only to taps inside the window. Late taps still score the
        // accuracy terms above.
        if(currentTime - laneStart < 2500 - 10 * depth)
        {
            feedbackStart = currentTime;
            blinkRate += (4 - dialogTick) - 1;
        }
        advanceStage();
        playerProgress += 5;
        attempts3++;
        accuracyPoints += 5 - dialogTick;
        spawnParticles(i);
    }

    private static void onMissTap(int lane)
    {
        if(lane == -1)
            return;
        playSound(10, 1, 1);
        blinkRate = 0;
        dialogTick = -1;
        fails++;
        // A miss pulls the deadline 3 s earlier, so the round ends 3 s sooner in updateTimers.
        // Setting dialogTick to -1 makes the accuracy points below grow by 0.
        deadline -= 3000;
        advanceStage();
        playerProgress -= 5;
        if(playerProgress < 0)
            playerProgress = 0;
        attempts3++;
        accuracyPoints += dialogTick + 1;
        flashStart = currentTime;
    }

    private static void advanceStage()
    {
        // Adding 1 or 2 modulo 3 always moves to a different lane of 0..2. startSpin sets lane 1
        // first, so the opening lane is 0 or 2.
        bgScroll = (bgScroll + (nextRandomNonNegative() % 2 + 1)) % 3;
        laneStart = currentTime;
    }

    private static void drawScrollColumn(int i, int j, int k)
    {
        if(isVisible)
            k = 100;
        int l = 0;
        if(currentTime - flashStart < 300)
            l = 1;
        // Rows above the threshold use frame 113 and the rest use 112. The column shakes by one
        // pixel during the 300 ms miss flash.
        for(int i1 = j; i1 > i; i1 -= 8)
            if(i1 > ((j - i) * k) / 100)
                drawFrame(113, 176 - l * (nextRandomNonNegative() % 3 - 1), i1, 40, 0);
            else
                drawFrame(112, 176 - l * (nextRandomNonNegative() % 3 - 1), i1, 40, 0);

    }

    private static void drawBackdrop()
    {
        if(frameCount - checkpoint > 50)
        {
            int i;
            // The chance of a bright flash is 1 in (30 - blinkRate), never worse than 1 in 2. It
            // is checked once more than 50 frames have passed.
            if((i = 30 - blinkRate) < 2)
                i = 2;
            if(nextRandomNonNegative() % i == 0)
            {
                if(blinkRate >> 4 != 0)
                    bgRgb = 0x60f6ff;
                else
                if(blinkRate >> 3 != 0)
                    bgRgb = 0x40b6bf;
                else
                    bgRgb = 0x20969f;
            } else
            {
                bgRgb = 0x0e565a;
            }
            checkpoint = frameCount;
        }
        fillGradientV(0, 0, 176, 70, bgRgb, 0, 24);
    }

    private static void releaseResources()
    {
        resetPhase();
        jitter = null;
    }

    private static void resetSession()
    {
        bonusStart = 0;
        bonusTotal2 = 0;
        playerProgress = 0;
        bonusBoost = 3;
        bonusEventTime = 0;
        bonusJitter = 0;
        initGame3();
    }

    private static void checkStart()
    {
        // integrity check: the spin only starts when the digest matches
        if(checkSum14 != hashString(encodedStrings[14]) - hashSalt)
            return;
        startSpin();
    }

    private static void updateBonus()
    {
        if(messageTimer == -1 && deadline == 0xf423f)
            startSpin();
        updateParticles();
        // The rival total gains 5 every 900 - 2.5 * depth ms, shifted by -100..149 ms. At depth 20
        // that is every 750..999 ms. It stops once the result is showing.
        if(currentTime - bonusEventTime >= 900 - (depth * 5) / 2 + bonusJitter && !isVisible)
        {
            bonusBoost = nextRandomNonNegative() % 3 + 3;
            bonusTotal2 += 5;
            bonusEventTime = currentTime;
            bonusJitter = nextRandomNonNegative() % 250 - 100;
        }
        // Whichever side reaches 100 first ends the round.
        if(playerProgress >= 100 || bonusTotal2 >= 100)
            triggerBonusPayout();
    }

    private static void triggerBonusPayout()
    {
        isVisible = true;
        // The start time is kept from the first call, so the settle delay is measured from when
        // the round first ended.
        if(bonusStart == 0)
            bonusStart = currentTime;
        if(checkScoreAward(baseScore))
            return;
        // The settle delay is 700 ms plus 10 ms per point of the lower of the two totals. For
        // example, progress 100 against 60 waits 1300 ms. drawProgressBar and drawMeterBar repeat
        // the same expression, so all three must change together.
        if(currentTime - bonusStart < 700 + 10 * (playerProgress >= bonusTotal2 ? bonusTotal2 : playerProgress))
            return;
        isVisible = true;
        cameraX = 18;
        if(inTournament)
        {
            int i = computeProgress(true);
            // A tie counts as a win for the player.
            if(playerProgress >= bonusTotal2)
            {
                healthValue += baseScore;
                showResultMessage(i, baseScore, true, 135);
            } else
            {
                healthValue -= baseScore;
                showResultMessage(i, baseScore, true, 137);
            }
        } else
        if(inMatch)
        {
            int j = 0;
            int k = attempts3 > 0 ? (100 * accuracyPoints) / (attempts3 * 5) : 0;
            if(playerProgress >= bonusTotal2)
                j = bankedPoints / 4;
            else
                k = 0;
            bankedPoints += j;
            healthValue += bankedPoints - bonusPrevious;
            showDialog(replacePlaceholder(labels[159 + (k <= 89 ? k / 25 : 4)], "", 1), false);
            computeProgress(true);
        } else
        {
            int l = computeProgress(true);
            if(playerProgress >= bonusTotal2)
            {
                healthValue += baseScore;
                showResultMessage(l, baseScore, true, 135);
            } else
            {
                healthValue -= baseScore;
                showResultMessage(l, baseScore, true, 137);
            }
        }
    }

    private static void drawProgressBar()
    {
        for(int i = 0; i < 176; i += 32)
        {
            drawFrame(106, i, 104, 20, 0);
            drawFrame(106, i, 104, 36, 5);
        }

        graphics.setColor(0x282428);
        graphics.fillRect(0, 113, 176, 1);
        graphics.fillRect(0, 94, 176, 1);
        graphics.fillRect(0, 125, 176, 1);
        graphics.fillRect(0, 82, 176, 1);
        graphics.setColor(0x464346);
        graphics.fillRect(0, 126, 176, 1);
        graphics.fillRect(0, 81, 176, 1);
        graphics.fillRect(0, 112, 176, 1);
        graphics.fillRect(0, 95, 176, 1);
        int j;
        // Percentages map to 176 pixels and are capped, since either total can pass 100 before the
        // check runs.
        if((j = (176 * playerProgress) / 100) > 176)
            j = 176;
        int k;
        if((k = (176 * bonusTotal2) / 100) > 176)
            k = 176;
        // While the result settles, the losing side's bar shrinks to zero over the settle delay.
        if(bonusStart > 0)
            if(j < k)
                j -= (j * (currentTime - bonusStart)) / (700 + 10 * (playerProgress >= bonusTotal2 ? bonusTotal2 : playerProgress));
            else
                k -= (k * (currentTime - bonusStart)) / (700 + 10 * (playerProgress >= bonusTotal2 ? bonusTotal2 : playerProgress));
        drawMeterBar(j, 112);
        drawMeterBar(k, 83);
        graphics.setColor(0xffffff);
        graphics.drawLine(0, 112, j, 112);
        graphics.drawLine(0, 96, k, 96);
        drawFrame(107, j - 6, 106, 20, 0);
        drawFrame(107, k - 6, 102, 36, 5);
    }

    private static void drawMeterBar(int barWidth, int barY)
    {
        // The colour runs from red at 0 to yellow at 88, then to green at 176. For example, width
        // 132 gives a blend of (44 << 8) / 89 = 126.
        if(barWidth < 88)
            graphics.setColor(blendColors(0xff0000, 0xffff00, (barWidth << 8) / 88));
        else
            graphics.setColor(blendColors(0xffff00, 0xff00, ((barWidth - 88) << 8) / 89));
        graphics.fillRect(0, barY, barWidth, 13);
        if(barWidth > 116)
        {
            // The highlight starts 116 pixels in and widens as the bar grows: width 146 starts it
            // at 58, and width 176 at 0.
            int i1 = 116 - ((116 * (barWidth - 116)) / 60);
            if(bonusStart > 0 && barWidth >= 176)
            {
                if(currentTime - bonusStart > 700 + 10 * (playerProgress >= bonusTotal2 ? bonusTotal2 : playerProgress))
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, barY, barWidth, 13);
                } else
                {
                    if(currentTime - bonusStart < (700 + 10 * (playerProgress >= bonusTotal2 ? bonusTotal2 : playerProgress)) >> 1)
                        fillGradientH(i1, barY, barWidth - i1, 13, blendColors(0xff00, 0xffffff, (256 * (currentTime - bonusStart)) / ((700 + 10 * (playerProgress >= bonusTotal2 ? bonusTotal2 : playerProgress)) >> 1)), 0xffffff, 16);
                    else
                    {
                        graphics.setColor(blendColors(0xffffff, 0, (256 * (currentTime - bonusStart)) / ((700 + 10 * (playerProgress >= bonusTotal2 ? bonusTotal2 : playerProgress)) >> 1)));
                        graphics.fillRect(0, barY, barWidth, 13);
                    }
                    if(barY > 104)
                    {
                        // During the settle delay a spark sweeps back and forth across the
                        // player's bar once per quarter of the delay.
                        int k1 = 176 - (176 * ((currentTime - bonusStart) % ((700 + 10 * (playerProgress >= bonusTotal2 ? bonusTotal2 : playerProgress)) / 4))) / ((700 + 10 * (playerProgress >= bonusTotal2 ? bonusTotal2 : playerProgress)) / 4);
                        if(((currentTime - bonusStart) / ((700 + 10 * (playerProgress >= bonusTotal2 ? bonusTotal2 : playerProgress)) / 4) & 1) == 0)
                            k1 = (176 * ((currentTime - bonusStart) % ((700 + 10 * (playerProgress >= bonusTotal2 ? bonusTotal2 : playerProgress)) / 4))) / ((700 + 10 * (playerProgress >= bonusTotal2 ? bonusTotal2 : playerProgress)) / 4);
                        addParticle(k1, barY + 6, 0, 0, (nextRandomNonNegative() % 2 != 0 ? 1024 : -1024) * (nextRandomNonNegative() % 4 + 1), (nextRandomNonNegative() % 2 != 0 ? 1024 : -1024) * (nextRandomNonNegative() % 4 + 1), 13 + nextRandomNonNegative() % 3);
                    }
                }
            } else
            {
                fillGradientH(i1, barY, barWidth - i1, 13, blendColors(0xffff00, 0xff00, ((barWidth - 88) << 8) / 89), 0xffffff, 16);
            }
        }
    }
}
