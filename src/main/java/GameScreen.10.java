import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
   public static short[][] shortTables;
   public static int[] intTable;
   public static int gameState;
   public static int[] intBuffer;
   public static Player player;
   public static int checkpointIndex;
   public static int currentTime;
   public static int scrollSpeed;
   public static int currentIndex;
   public static short[] shortTable;
   public static String[] labels;
   public static int[] beatTimes;
   public static Graphics graphics;
   public static int accelerationX;
   public static int climbSpeed;
   public static int hintLevel;
   public static int delayUntil;
   public static int friction;
   public static int gravity;
   public static int lastBonusTime;
   public static int beatCount;
   public static int currentBeatIndex;
   public static int perfectCount;
   public static int missCount;
   public static int feedbackTimer;
   public static byte[] byteData;
   public static int feedbackType;
   public static int messageTimer;
   public static int camY;
   public static int bonusTicks;
   public static boolean inMatch;
   public static boolean inTournament;
   public static int slipTimer;
   public static int itemsTotal;
   public static int sessionTime;
   public static int coins2;
   public static int bestScore;
   public static int boardScroll;
   public static int scrollOffset2;
   public static int dashTimer;
   public static String statusText;
   public static int invincibleTimer;
   public static int healthValue;
   public static int bossHealth;
   public static int bossMaxHealth;
   public static int bossPhase;
   public static int bossTimer;
   public static int health;
   public static int energy;
   public static int depth;
   public static int bankedPoints;
   public static short[] sineTable;
   public static int[] heights;
   public static int heightTime;
   public static int activeBar;
   public static int barStep;
   public static int bonusMultiplier;
   public static int camX;
   public static int attempts2;
   public static int groundOffset;
   public static int cursorPos;
   public static int[] targetOrder;
   public static int[] currentOrder;
   public static int cursorIndex;
   public static int swapCount;
   public static int moveCount;
   public static int animStartTime;
   public static int dragOriginX;
   public static int animIndex;
   public static int comboCount4;
   public static int exitPending;
   public static int drawPass;
   public static int centerPulse;
   public static int comboLevel;
   public static boolean isMemorizing;
   public static boolean isChecking;
   public static int[] rowData;
   public static int crossVisible;
   public static int checkScore;
   public static int pendingPoints;
   public static int gauge;
   public static int bonusStartTime;
   public static int sparklePhase;
   public static int bonusRowY;
   public static boolean isBonusReady2;
   public static boolean dialogActive;
   private static String[] encodedStrings;
   private static long timeSalt;
   private int frameCounter;
   // Expected values of hashString(encodedStrings[n]) - timeSalt (integrity checks)
   private static int checkKey0 = 1402502940;
   private static int checkCodeA = -1891894823;
   private static long checkSum13 = 19545;
   private static int checkSeed16 = -1559911950;
   private static int checkKey18 = 2012448541;

   /**
    * Band colour blended toward tint by fade. fade falls from 256 to 0 over 300 ms after a solve
    * (groundOffset), or after a failure (cursorPos) with a red tint. The solve wins when both are
    * recent. At 150 ms fade is 256 - (150<<8)/300 = 128.
    */
   private static int getBarColor(int band, int shade) {
      int fade = 0;
      int tint = 14540253; // 0xDDDDDD
      if ((currentTime - groundOffset) < 300) {
         fade = 256 - ((currentTime - groundOffset) << 8) / 300;
      } else if ((currentTime - cursorPos) < 300) {
         fade = 256 - ((currentTime - cursorPos) << 8) / 300;
         tint = 14483456; // 0xDD0000
      }

      // Grey palette while gauge is below 200 outside memorizing. shade 1..3 multiplies the base,
      // and 0x555555 * 3 = 0xFFFFFF.
      if (gauge < 200 && !isMemorizing) {
         switch (band) {
            case 0:
               return blendColors(1842204 * shade, tint, fade);
            case 1:
               return blendColors(2434341 * shade, tint, fade);
            case 2:
               return blendColors(3881787 * shade, tint, fade);
            case 3:
               return blendColors(5592405 * shade, tint, fade);
         }
      } else switch (band) {
         case 0:
            return blendColors(21807 * shade, tint, fade);
         case 1:
            return blendColors(1003327 * shade, tint, fade);
         case 2:
            return blendColors(2047829 * shade, tint, fade);
         case 3:
            return blendColors(5578511 * shade, tint, fade);
      }

      return 0;
   }

   /**
    * heights holds 24 ints. Entries 0..11 are bar heights in 8-px steps. Entries 12..23 are a
    * jitter of -1..1, redrawn every 100 ms and added on alternate 100 ms slices.
    */
   private static void drawBars() {
      if (currentTime - heightTime > 100) {
         for (int k = 0; k < 12; ++k) {
            heights[k + 12] = (nextRandomNonNegative() % 3) - 1;
         }
         heightTime = currentTime;
         // Bars sink by 1..3 per refresh but not below two thirds of bonusMultiplier (9 gives a
         // floor of 6). It is cleared once no bar is above it.
         if (bonusMultiplier != 0) {
            boolean allLow = true;
            for (int k = 0; k < 12; ++k) {
               heights[k] -= (nextRandomNonNegative() % 3) + 1;
               if (heights[k] < bonusMultiplier - (bonusMultiplier / 3)) {
                  heights[k] = bonusMultiplier - (bonusMultiplier / 3);
               }

               if (heights[k] > bonusMultiplier) {
                  allLow = false;
               }
            }

            if (allLow) {
               bonusMultiplier = 0;
            }
         }

         // After time is up bars drain with no floor, and a height of zero or less draws nothing.
         if (isTimeUp()) {
            for (int k = 0; k < 12; ++k) {
               heights[k] -= (nextRandomNonNegative() % 3) + 1;
            }
         }
      }

      // When the refresh above just ran, heightTime equals currentTime, so the highlight only
      // moves in calls 76..100 ms after a refresh. activeBar reaches 13 or -1 before reversing.
      if (currentTime - heightTime > 75) {
         activeBar += barStep;
         if (activeBar > 12 || activeBar < 0) {
            barStep = -barStep;
         }
      }

      // unit is 192/8/4 = 6. Each higher band repaints from the top, so h = 14 gives a 112 px
      // base, 64 px of band 1 and 16 px of band 2. Columns sit at x = 22 + 11*col and are 9 px
      // wide.
      int unit = (getPlayHeight() / 8 / 4);
      int twoUnit = unit * 2;
      int threeUnit = unit * 3;
      int playHeight = getPlayHeight();
      for (int col = 0; col < 12; ++col) {
         int shade;
         if (col == activeBar) {
            shade = 3;
         } else if (col != activeBar - 1 && col != activeBar + 1) {
            shade = 1;
         } else {
            shade = 2;
         }

         int h = heights[col];
         if (currentTime / 100 % 2 == 1) {
            h += heights[col + 12];
         }

         graphics.setColor(getBarColor(0, shade));
         graphics.fillRect((col * 11) + 18 + 4, playHeight - h * 8, 9, h * 8);
         if (h > unit) {
            graphics.setColor(getBarColor(1, shade));
            graphics.fillRect((col * 11) + 18 + 4, playHeight - h * 8, 9, (h - unit) * 8);
         }

         if (h > twoUnit) {
            graphics.setColor(getBarColor(2, shade));
            graphics.fillRect((col * 11) + 18 + 4, playHeight - h * 8, 9, (h - twoUnit) * 8);
         }

         if (h > threeUnit) {
            graphics.setColor(getBarColor(3, shade));
            graphics.fillRect((col * 11) + 18 + 4, playHeight - h * 8, 9, (h - threeUnit) * 8);
         }
      }

   }

   /**
    * barSize is the elapsed round time in pixels: at depth 0, 15 s of 30 s gives 96 of 192. Before
    * markStart it is negative, so every row uses frame 113.
    */
   private static void drawScene() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      int playHeight = getPlayHeight();
      int barSize = playHeight * (currentTime - dragOriginX) / (30000 + depth * 300);

      drawBars();

      graphics.setColor(1252356);

      int offset = 0;
      // For 300 ms after a failure the right column shakes by -2, 0 or 2 px per row.
      if (currentTime - cursorPos < 300) {
         offset = 2;
      }

      for (int y = 0; y < playHeight; y += 8) {
         graphics.drawLine(18, y, 158, y);
         drawFrame(91, 18, y, 20, 0);
         drawFrame(91, 158, y, 24, 4);
         if (y >= barSize) {
            drawFrame(113, 176 - offset * ((nextRandomNonNegative() % 3) - 1), y, 24, 0);
         } else {
            drawFrame(112, 176 - offset * ((nextRandomNonNegative() % 3) - 1), y, 24, 0);
         }

         drawFrame(90, 0, y, 20, 0);
      }

      graphics.setColor(6160);
      graphics.drawLine(0, playHeight, 176, playHeight);
      graphics.setColor(538665);
      graphics.drawLine(0, playHeight + 1, 176, playHeight + 1);
      drawFrame(108, 176, 208, 40, 0);
      if (currentTime - groundOffset < 300) {
         drawBorder(centerPulse);
      }

   }

   /**
    * Tiers 1..4 each have a colour. Any other tier draws no border.
    */
   private static void drawBorder(int tier) {
      switch(tier) {
         case 1:
            graphics.setColor(7470834);
            break;
         case 2:
            graphics.setColor(15793920);
            break;
         case 3:
            graphics.setColor(13684699);
            break;
         case 4:
            graphics.setColor(10589939);
            break;
         default:
            return;
      }

      graphics.drawRect(0, 0, 175, 207);
   }

   /**
    * A height of 0 collapses every layout scaled by it.
    */
   private static int getPlayHeight() {
      if (checkSum13 != hashString(encodedStrings[13]) - timeSalt) {
         return 0;
      } else {
         return 192;
      }
   }

   /**
    * The row of exitPending 24-px cells is centred on x = 88; 3 cells start at 52. The cursor sits
    * between the two cells a swap exchanges.
    */
   private static void drawCursor(int y) {
      if (dialogActive) {
         return;
      }
      drawFrame(92, (88 - ((24 * exitPending) >> 1)) + (cursorIndex + 1) * 24, 12 + y, 3, 0);
   }

   /**
    * Deals a puzzle. exitPending is 3 + depth/40 cells (3 below depth 40, 5 from depth 80), and
    * the arrays hold only 5, so depth must stay below 120. Values lie in 0..6, and depth/30 must
    * stay at most 5 or the modulo divisor reaches zero. targetOrder keeps the dealt values and
    * currentOrder gets scrambled.
    */
   private static void shuffleOrder() {
      // When the check fails, the previous puzzle and all counters stay as they are.
      if (checkCodeA != hashString(encodedStrings[2]) - timeSalt) {
         return;
      }
      exitPending = 3 + depth / 40;
      moveCount = 0;
      int base = nextRandomNonNegative() % (8 - (2 + depth / 30));
      for (int k = 0; k < exitPending; ++k) {
         currentOrder[k] = nextRandomNonNegative() % (2 + depth / 30) + base;
         targetOrder[k] = currentOrder[k];
      }

      swapCount = nextRandomNonNegative() % exitPending + 1;
      // start is 0..exitPending-2 so that start+1 stays in range. The wrap below keeps it there.
      int start = nextRandomNonNegative() % (exitPending - 1);
      int wrong = 0;
      // Equal neighbours are not swapped but are counted in wrong. After the subtraction,
      // swapCount is the number of swaps actually applied, which is the move budget updateRound
      // enforces.
      for (int s = 0; s < swapCount; ++s) {
         if (currentOrder[start] != currentOrder[start + 1]) {
            int tmp = currentOrder[start];
            currentOrder[start] = currentOrder[start + 1];
            currentOrder[start + 1] = tmp;
            ++start;
         } else {
            ++wrong;
         }

         if (start > (exitPending - 2)) {
            start = 0;
         }
      }

      swapCount -= wrong;
      // Deals again when every swap met equal neighbours. With at least 2 possible values a later
      // draw differs, so the recursion ends, but its depth is random.
      if (swapCount == 0) {
         shuffleOrder();
         return;
      }

      // attempts2 counts deals and is the divisor of the rating in finishRound2 and
      // finishChecking.
      ++attempts2;
      // A swap touches cursorIndex + 1, so the cursor must stay within 0..exitPending-2.
      if (cursorIndex < 0) {
         cursorIndex = 0;
      } else if (cursorIndex > exitPending - 2) {
         cursorIndex = exitPending - 2;
      }

   }

   private static boolean isOrderSorted() {
      boolean sorted = true;
      for (int k = 0; k < exitPending; ++k) {
         if (targetOrder[k] != currentOrder[k]) {
            sorted = false;
         }
      }

      return sorted;
   }

   /**
    * The swap is already applied when the animation starts. During 256 ms the cells at animIndex
    * and animIndex+1 each draw their new value sliding 24 px from its old slot. Targets use frames
    * 81+ for 150 ms after a solve, otherwise 67+.
    */
   private static void drawSequence(int rowY, int movingY) {
      if (dialogActive) {
         return;
      }
      int refY = getPlayHeight() - 12;
      for (int k = 0; k < exitPending; ++k) {
         if (currentTime - groundOffset < 150) {
            drawFrame(81 + targetOrder[k], (88 - ((24 * exitPending) >> 1)) + k * 24, refY, 0, 0);
         } else {
            drawFrame(67 + targetOrder[k], (88 - ((24 * exitPending) >> 1)) + k * 24, refY, 0, 0);
         }

         if (animStartTime == 0) {
            drawFrame(67 + currentOrder[k], (88 - ((24 * exitPending) >> 1)) + k * 24, rowY, 0, 0);
         } else if (k == animIndex && moveCount != 0) {
            drawFrame(67 + currentOrder[k + 1], (88 - ((24 * exitPending) >> 1)) + k * 24 + (24 * (currentTime - animStartTime)) / 256, movingY, 0, 0);
         } else if (k == animIndex + 1 && moveCount != 0) {
            drawFrame(67 + currentOrder[k - 1], (88 - ((24 * exitPending) >> 1)) + k * 24 - (24 * (currentTime - animStartTime)) / 256, movingY, 0, 0);
         } else {
            drawFrame(67 + currentOrder[k], (88 - ((24 * exitPending) >> 1)) + k * 24, movingY, 0, 0);
         }
      }

   }

   private static void releaseBars() {
      if (checkKey18 != hashString(encodedStrings[18]) - timeSalt) {
         return;
      }
      unloadFrame(2);
      heights = null;
   }

   /**
    * A dragOriginX of 9999999 marks the timer as not started and keeps isTimeUp false until
    * markStart.
    */
   private static void resetRound2() {
      resetSharedState();
      isMemorizing = true;
      isChecking = false;
      comboLevel = 0;
      cursorIndex = 0;
      animStartTime = 0;
      drawPass = 0;
      dragOriginX = 9999999;
      comboCount4 = 0;
      centerPulse = 0;
      targetOrder = new int[5];
      currentOrder = new int[5];
      shuffleOrder();
   }

   private static void markStart() {
      drawPass = currentTime;
      dragOriginX = currentTime;
   }

   private static void updateRound() {
      if (messageTimer == -1 && dragOriginX == 9999999) {
         markStart();
      }
      updateParticles();
      if (isTimeUp() && isMemorizing) {
         finishRound2();
         return;
      }

      // After each 256 ms animation, a solve deals a new puzzle. Otherwise, once moveCount reaches
      // swapCount the budget is spent and the attempt fails.
      if (currentTime - animStartTime >= 256) {
         animStartTime = 0;
         // Clears the solve flag after the animation that follows a fresh deal, so each solve
         // deals only once.
         if (moveCount == 0) {
            isChecking = false;
         }

         if (isChecking) {
            groundOffset = currentTime;
            shuffleOrder();
            startAnim();
            return;
         }

         if (moveCount == swapCount && !isChecking) {
            handleFail();
         }
      }

   }

   /**
    * The round lasts 30000 + 300*depth ms, e.g. 33 s at depth 10.
    */
   private static boolean isTimeUp() {
      if (currentTime - dragOriginX >= 30000 + depth * 300) {
         return true;
      }

      return false;
   }

   /**
    * A failure adds 5 to camX, more than the worst solve tier of 4.
    */
   private static void handleFail() {
      playSound(14, 1, 1);
      comboLevel = 0;
      centerPulse = 0;
      camX += 5;
      shuffleOrder();
      if (isTimeUp()) {
         finishRound2();
         return;
      }

      cursorPos = currentTime;
      jitterWaves(centerPulse);
      startAnim();
   }

   private static void finishRound2() {
      if (checkScoreAward(comboCount4)) {
         return;
      }
      animStartTime = 0;
      int pct = 0;
      if (camX != 0) {
         // Rating: an average cost of 2 per deal gives (500 - 200)/4 = 75, clamped to 0..100.
         pct = ((500 - ((100 * camX) / attempts2)) / 4);
      }

      if (pct < 0) {
         pct = 0;
      } else if (pct > 100) {
         pct = 100;
      }

      camY = 18;
      if (inTournament) {
         healthValue += comboCount4;
         adjustScore(pct);
         showResultMessage(pct, comboCount4, false, 135);
         return;
      } else if (inMatch) {
         adjustScore(pct);
         bankedPoints += comboCount4 / 4;
         // Label 159..163 covers pct 0..24, 25..49, 50..74, 75..89 and 90 or more.
         showDialog(replacePlaceholder(labels[159 + (pct > 89 ? 4 : pct / 25)], "", 1), false);
         return;
      }

      healthValue += comboCount4;
      adjustScore(pct);
      showResultMessage(pct, comboCount4, true, 135);
   }

   /**
    * Tier = 1 + 4*elapsed/(4000*swapCount), capped at 4. 2 swaps solved in 3 s give 1 + 12000/8000
    * = 2. The tier divides the score, adds to camX, and (4 - tier)*4 particles spawn.
    */
   private static void handleSuccess() {
      playSound(13, 1, 1);
      comboLevel++;
      if (swapCount != 0) {
         centerPulse = 1 + 4 * (currentTime - drawPass) / (4000 * swapCount);
      }

      if (centerPulse > 4) {
         centerPulse = 4;
      }

      drawPass = currentTime;
      camX += centerPulse;
      // Integer math, left to right: 3 cells, combo 1, tier 1 give 100/1*3/5 = 60.
      comboCount4 += comboLevel * ((exitPending - 2) * 200 - 100) / centerPulse * exitPending / 5;
      jitterWaves(centerPulse);
      int spriteBase = 16;
      if (centerPulse == 1) {
         spriteBase = 13;
      }

      for (int k = 0; k < (4 - centerPulse) * 4; ++k) {
         addParticle(88, (getPlayHeight() / (swapCount + 1)) * moveCount, 0, 0, ((nextRandomNonNegative() % 2 == 0 ? -1 : 1) * 2048 * ((nextRandomNonNegative() % 4) + 1))
               , ((nextRandomNonNegative() % 2 == 0 ? -1 : 1) * 2048 * ((nextRandomNonNegative() % 4) + 1)), spriteBase + k % 3);
      }

   }

   /**
    * Rows are spaced playHeight/(swapCount+1) apart (48 px for 3 swaps). The active row slides
    * down one row per 256 ms animation.
    */
   private static void drawMemorizeScreen() {
      drawScene();
      int rowH = getPlayHeight() / (swapCount + 1);
      int top = rowH - 12;
      for (int k = 0; k < swapCount; ++k) {
         drawFrame(93, 0, top + rowH * k, 20, 0);
         drawNumberString(0, 1, k + 1, 6, 5 + top + rowH * k, 6);
      }

      drawSequence(rowH * (moveCount + 1) - 12, top + rowH * (moveCount - 1) + rowH * (currentTime - animStartTime) / 256);
      if (animStartTime != 0) {
         drawCursor(top + rowH * (moveCount - 1) + rowH * (currentTime - animStartTime) / 256);
      } else {
         drawCursor(top + rowH * moveCount);
      }

      drawParticles();
   }

   private static void handleKey(int keys) {
      if (hasKey(keys, 131076)) {
         cursorIndex--;
      } else if (hasKey(keys, 131078)) {
         cursorIndex++;
      }

      if (cursorIndex < 0) {
         cursorIndex = 0;
      } else if (cursorIndex > exitPending - 2) {
         cursorIndex = exitPending - 2;
      }

      if (hasKey(keys, 131072)) {
         swapCursorItems();
      }
   }

   /**
    * Input is dropped during an animation so animIndex and currentOrder match what drawSequence
    * shows.
    */
   private static void swapCursorItems() {
      if (animStartTime != 0) {
         return;
      }
      playSound(15, 1, 1);
      startAnim();
      ++moveCount;
      int tmp = currentOrder[cursorIndex];
      currentOrder[cursorIndex] = currentOrder[cursorIndex + 1];
      currentOrder[cursorIndex + 1] = tmp;
      // In memorizing mode the solve is scored here. isChecking makes updateRound deal again after
      // the animation, and in checking mode recordRound does the scoring.
      if (isOrderSorted()) {
         if (isMemorizing) {
            handleSuccess();
         }

         isChecking = true;
      }

   }

   /**
    * Each release stops at its own check, leaving the buffers below it allocated.
    */
   private static void releaseOrders() {
      if (checkKey0 != hashString(encodedStrings[0]) - timeSalt) {
         return;
      }
      releaseBars();
      targetOrder = null;
      currentOrder = null;
   }

   private static void startAnim() {
      animStartTime = currentTime;
      animIndex = cursorIndex;
   }

   /**
    * resetRound2 runs first because several fields it sets are overridden after. Both calls deal,
    * so attempts2 starts at two deals. bonusStartTime starts one bonus length back, so no bonus is
    * active at time 0. rowData is 30 row positions followed by 30 rows of 5 cells.
    */
   private static void initGame2() {
      isBonusReady2 = false;
      sparklePhase = 0;
      crossVisible = 0;
      gauge = 200;
      bonusStartTime = -(3000 + depth * 30);
      resetRound2();
      checkScore = 0;
      pendingPoints = 0;
      isMemorizing = false;
      comboLevel = 1;
      bonusRowY = 0;
      shuffleOrder();
      rowData = new int[180];
      for (int k = 0; k < 180; ++k) {
         rowData[k] = 0;
      }
   }

   private static void restartTimer() {
      markStart();
   }

   private static void updateCheckRound() {
      if (checkSeed16 != hashString(encodedStrings[16]) - timeSalt) {
         return;
      }
      if (messageTimer == -1 && dragOriginX == 9999999) {
         markStart();
      }
      updateRound();
      // gauge 200 is normal fall speed, 100 is half speed during a bonus, and 10000 is 50x once
      // time is up. Positions are scaled by 5000 + 100*depth per pixel.
      if (isTimeUp()) {
         approachGauge(10000);
      } else if (currentTime - bonusStartTime < 3000 + depth * 30) {
         approachGauge(100);
      } else {
         approachGauge(200);
      }

      int step = (getPlayHeight() - 12) * scrollSpeed;
      for (int k = 0; k < crossVisible + 1; ++k) {
         rowData[k] += gauge * step / 200;
         // A row reached the bottom of the play area
         if (rowData[k] / (5000 + depth * 100) + 12 >= getPlayHeight()) {
            // The live row moves to slot 0. Solved rows at 30+ are kept but hidden once
            // crossVisible is 0.
            rowData[0] = rowData[crossVisible];

            for (int k2 = 1; k2 < 30; ++k2) {
               rowData[k2] = 0;
            }

            if (crossVisible != 0 || isTimeUp()) {
               settleBonus();
            } else {
               handleTimeoutRound();
            }

            if (isTimeUp() && crossVisible == 0) {
               finishChecking();
               return;
            }

            crossVisible = 0;
            break;
         }
      }

      if (isChecking) {
         recordRound();
      }

   }

   /**
    * Moves by scrollSpeed per call without overshooting.
    */
   private static void approachGauge(int target) {
      if (gauge < target) {
         gauge += scrollSpeed;
         if (gauge > target) {
            gauge = target;
         }

      } else if (gauge > target) {
         gauge -= scrollSpeed;
         if (gauge < target) {
            gauge = target;
         }
      }

   }

   private static void finishChecking() {
      if (checkScoreAward(checkScore)) {
         return;
      }

      animStartTime = 0;
      int pct;
      if ((pct = ((500 - ((100 * camX) / attempts2)) / 4)) < 0) {
         pct = 0;
      } else if (pct > 100) {
         pct = 100;
      }

      camY = 18;
      if (inTournament) {
         healthValue += checkScore;
         adjustScore(pct);
         showResultMessage(pct, checkScore, false, 135);
         return;
      } else if (inMatch) {
         bankedPoints += checkScore / 4;
         adjustScore(pct);
         showDialog(replacePlaceholder(labels[159 + (pct > 89 ? 4 : pct / 25)], "", 1), false);
         return;
      }

      healthValue += checkScore;
      adjustScore(pct);
      showResultMessage(pct, checkScore, true, 135);
   }

   /**
    * Rows landing together multiply: 300 pending, 2 rows and 5 cells give 600.
    */
   private static void settleBonus() {
      checkScore += pendingPoints * crossVisible * exitPending / 5;
      pendingPoints = 0;

      if (!isTimeUp()) {
         setShake(false);
      }
   }

   /**
    * Cells are stored at 30 + 5*crossVisible before the counter advances. 4 cells at tier 2 add
    * 300/2/2 = 75.
    */
   private static void recordRound() {
      if (swapCount != 0) {
         centerPulse = 1 + 4 * (currentTime - drawPass) / (4000 * swapCount);
      }

      if (centerPulse > 4) {
         centerPulse = 4;
      }

      drawPass = currentTime;
      animStartTime = 0;
      playSound(13, 1, 1);

      // Solved rows are stored from index 30, five slots per row
      for (int k = 0; k < exitPending; ++k) {
         rowData[crossVisible * 5 + k + 30] = currentOrder[k];
      }

      camX += centerPulse;
      pendingPoints += comboLevel * ((exitPending - 2) * 200 - 100) / centerPulse / centerPulse;
      jitterWaves(centerPulse);
      ++crossVisible;
      shuffleOrder();
      isChecking = false;
      int spriteBase = 16;
      if (centerPulse == 1) {
         spriteBase = 13;
      }

      for (int k = 0; k < (4 - centerPulse) * 4; ++k) {
         addParticle(88, rowData[crossVisible - 1] / (5000 + depth * 100) + 12, 0, 0, ((nextRandomNonNegative() % 2 == 0 ? -1 : 1) * 2048 * ((nextRandomNonNegative() % 4) + 1))
               , ((nextRandomNonNegative() % 2 == 0 ? -1 : 1) * 2048 * ((nextRandomNonNegative() % 4) + 1)), spriteBase + k % 3);
      }

      // A claimed bonus extends the timer by its own length, 3000 + 30*depth ms.
      if (isBonusReady2) {
         isBonusReady2 = false;
         bonusStartTime = currentTime;
         bonusRowY = rowData[crossVisible - 1] / (5000 + depth * 100);

         for (int k = 0; k < 20; ++k) {
            addParticle(88, bonusRowY, 4096 * ((nextRandomNonNegative() % 4) + 1), 0, 4096 * ((nextRandomNonNegative() % 4) + 1), 0, 13 + k % 3);
         }

         for (int k = 0; k < 10; ++k) {
            addParticle(44, bonusRowY - 3, 4096 * ((nextRandomNonNegative() % 4) + 1), 0, 4096 * ((nextRandomNonNegative() % 4) + 1), 0, 13 + k % 3);
            addParticle(44, bonusRowY + 3, 4096 * ((nextRandomNonNegative() % 4) + 1), 0, 4096 * ((nextRandomNonNegative() % 4) + 1), 0, 13 + k % 3);
         }

         dragOriginX += 3000 + depth * 30;
      }

      // A bonus becomes ready on every 15th deal, never while one runs.
      if (attempts2 % 15 == 0 && currentTime - bonusStartTime > 3000 + depth * 30) {
         isBonusReady2 = true;
      }

      groundOffset = currentTime;
   }

   private static void handleTimeoutRound() {
      playSound(14, 1, 1);
      camX += 5;
      cursorPos = currentTime;
      jitterWaves(0);
      shuffleOrder();
      rowData[0] = 0;
   }

   private static void drawChecking() {
      drawScene();
      int flash = 0;

      // During the first eighth of a bonus, solved rows use frames offset by 7 and the newest gets
      // a marker line.
      if (currentTime - bonusStartTime < (3000 + depth * 30) / 8) {
         flash = 7;
      }

      for (int k = 0; k < crossVisible; ++k) {
         drawFrame(93, 0, rowData[k] / (5000 + depth * 100), 20, 0);
         drawNumberString(0, 1, k + 1, 13, 5 + rowData[k] / (5000 + depth * 100), 10);

         for (int n = 0; n < exitPending; ++n) {
            drawFrame(flash + 74 + rowData[k * 5 + n + 30], (88 - ((24 * exitPending) >> 1)) + n * 24, rowData[k] / (5000 + depth * 100), 20, 0);
         }

         if (flash != 0 && k == crossVisible - 1) {
            for (int n = 0; n < 176; n += 24) {
               drawFrame(88, n, rowData[k] / (5000 + depth * 100) + 12, 6, 0);
            }
         }
      }

      int rowVal = rowData[crossVisible] / (5000 + depth * 100);
      drawSequence(rowVal, rowVal);
      drawCursor(rowVal);
      if (isBonusReady2 && !isTimeUp()) {
         for (int n = 0; n < exitPending; ++n) {
            for (int layer = 0; layer < 3; ++layer) {
               // The index is masked to 0..511, and +128 shifts the second coordinate by a quarter
               // of that cycle.
               drawFrame(13 + layer, ((12 * sineTable[(n * (512 / exitPending) + layer * 64) + sparklePhase / 2 & 511]) >> 14) + (88 - ((24 * exitPending) >> 1)) + 12 + n * 24, ((12 * sineTable[((n * (512 / exitPending) + layer * 64) + sparklePhase / 2 + 128) & 511]) >> 14) + 12 + rowData[crossVisible] / (5000 + depth * 100), 3, 0);
            }
         }

         sparklePhase += scrollSpeed;

      } else if (currentTime - bonusStartTime < 3000 + depth * 30 && crossVisible != 0 && !isTimeUp()) {
         drawWipeTransition();
      }

      drawParticles();
   }

   private static void drawWipeTransition() {
      int playHeight = getPlayHeight();
      int wipe = playHeight * (currentTime - bonusStartTime) / (3000 + depth * 30);

      for (int y = 0; y < playHeight; y += 8) {
         if (y >= wipe) {
            drawFrame(89, 176, y, 24, 0);
         } else {
            drawFrame(112, 176, y, 24, 0);
         }
      }

   }

   /**
    * moveCount is pinned at 999, so the budget failure in updateRound never matches here, and
    * drawSequence still animates.
    */
   private static void handleInput(int keys) {
      if (isTimeUp()) {
         return;
      }
      handleKey(keys);
      moveCount = 999;
   }

   private static void releaseRecords() {
      releaseOrders();
      rowData = null;
   }
}
