import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 2, swap-sort in memorise mode: left/right move the cursor, up swaps, a sorted row scores. */
public class SortGameTest {
    @Test
    public void memoriseRoundScoresSortedRowsAndEndsOnTime() {
        toJob(101);
        pressUntil(Player.FIRE, "game 2", () -> GameScreen.inGame && GameScreen.gameState == 2);
        assertEquals(7500, GameScreen.healthValue);
        assertEquals(90, GameScreen.energy);
        assertEquals(51, GameScreen.charSpacing);
        pressUntil(Player.FIRE, "the countdown", () -> !GameScreen.isChoiceOpen);
        Player.waitFor("the round", () -> GameScreen.messageTimer == -1 && GameScreen.dragOriginX != 9999999);

        pressUntil(Player.RIGHT, "the cursor right", () -> GameScreen.swapCount == 1);
        pressUntil(Player.LEFT, "the cursor left", () -> GameScreen.swapCount == 0);
        Player.press(Player.LEFT);
        assertEquals(0, GameScreen.swapCount);

        // A swap that leaves the row unsorted exchanges two symbols and uses one move of the budget;
        // spending the whole budget so costs 5 and deals a new row, with no score.
        int[] row = GameScreen.currentOrder.clone();
        int at = unsortingSwap(), budget = GameScreen.selectedIndex, deals = GameScreen.cursorIndex;
        swap(at);
        if (budget > 1) {
            int t = row[at];
            row[at] = row[at + 1];
            row[at + 1] = t;
            assertArrayEquals(row, GameScreen.currentOrder);
            assertEquals(1, GameScreen.targetIndex);
            while (GameScreen.cursorIndex == deals) {
                swap(unsortingSwap());
            }
        }
        assertEquals(deals + 1, GameScreen.cursorIndex);
        assertEquals(5, GameScreen.cursorPos);
        assertEquals(0, GameScreen.comboCount4);

        // Each sorted row scores and deals the next one.
        for (int solved = 0; solved < 3; solved++) {
            int score = GameScreen.comboCount4;
            deals = GameScreen.cursorIndex;
            while (GameScreen.cursorIndex == deals) {
                swap(sortingSwap());
            }
            assertTrue(GameScreen.comboCount4 > score);
        }

        Player.waitFor("the result", () -> GameScreen.isChoiceOpen && GameScreen.delayUntil == -1);
        assertEquals(7500 + GameScreen.comboCount4, GameScreen.healthValue);
        int pct = Math.max(0, Math.min(100, (500 - 100 * GameScreen.cursorPos / GameScreen.cursorIndex) / 4));
        assertEquals(pct > 89 ? 5 : pct > 75 ? 3 : 0, GameScreen.depth);
        pressUntil(Player.FIRE, "the week report", () -> !GameScreen.inGame && Player.screen() == 16);
    }

    /** A cursor position whose swap leaves the row unsorted. */
    private static int unsortingSwap() {
        int[] c = GameScreen.currentOrder, t = GameScreen.targetOrder;
        int n = GameScreen.drawPass;
        for (int p = 0; ; p++) {
            int[] d = c.clone();
            d[p] = c[p + 1];
            d[p + 1] = c[p];
            if (!java.util.Arrays.equals(java.util.Arrays.copyOf(d, n), java.util.Arrays.copyOf(t, n))) {
                return p;
            }
        }
    }

    /** The swap that brings the first wrong cell's symbol one step nearer. */
    private static int sortingSwap() {
        int[] c = GameScreen.currentOrder, t = GameScreen.targetOrder;
        int i = 0;
        while (c[i] == t[i]) {
            i++;
        }
        int j = i + 1;
        while (c[j] != t[i]) {
            j++;
        }
        return j - 1;
    }

    /** Moves the cursor to a position and presses up once the last swap has slid into place. */
    private static void swap(int at) {
        while (GameScreen.swapCount != at) {
            int from = GameScreen.swapCount;
            pressUntil(at < from ? Player.LEFT : Player.RIGHT, "the cursor", () -> GameScreen.swapCount != from);
        }
        Player.waitFor("the slide", () -> GameScreen.animStartTime == 0);
        int moves = GameScreen.targetIndex, deals = GameScreen.cursorIndex;
        pressUntil(Player.UP, "a swap", () -> GameScreen.targetIndex != moves || GameScreen.cursorIndex != deals);
        // Settled: the slide is over, or a new row is dealt (after a sorted row or a spent budget).
        Player.waitFor("the swap settled", () -> GameScreen.animStartTime == 0 || GameScreen.cursorIndex != deals);
    }

    /** Presses a key until the game shows the change; a press the game dropped is pressed again. */
    private static void pressUntil(int key, String what, Player.Condition done) {
        for (int i = 0; i < 20 && !done.holds(); i++) {
            Player.press(key);
            long end = System.currentTimeMillis() + 2000;
            while (!done.holds() && System.currentTimeMillis() < end) {
                Player.sleep(20);
            }
        }
        Player.waitFor(what, done);
    }

    /** Starts new careers until the first week offers the job, then opens its description. */
    private static void toJob(int job) {
        Player.start();
        Player.waitFor("the sound question", () -> GameScreen.dialogOpen && GameScreen.inOptions);
        pressUntil(Player.SOFT_RIGHT, "the intro", () -> !GameScreen.inOptions);
        pressUntil(Player.FIRE, "the main menu", () -> !GameScreen.dialogOpen && Player.screen() == 0);
        while (true) {
            while (Player.item() != 1) {
                int from = Player.item();
                pressUntil(Player.DOWN, "New career", () -> Player.item() != from);
            }
            pressUntil(Player.FIRE, "the hub or a confirmation", () -> Player.screen() == 11 || GameScreen.inOptions);
            if (GameScreen.inOptions) {
                pressUntil(Player.SOFT_LEFT, "the hub", () -> Player.screen() == 11);
            }
            pressUntil(Player.FIRE, "the greeting read", () -> Player.screen() == 11 && !GameScreen.isChoiceOpen);
            for (int i = 0; i < GameScreen.animStart; i++) {
                if (GameScreen.handValues[i] == job) {
                    openJob(job);
                    return;
                }
            }
            pressUntil(Player.SOFT_RIGHT, "the main menu", () -> Player.screen() == 0 && !GameScreen.inGame && !GameScreen.loaded);
        }
    }

    /** From the hub: the job list, the job, its description. */
    private static void openJob(int job) {
        pressUntil(Player.FIRE, "the job list", () -> Player.screen() == 12 && GameScreen.recordTable[0] >= 100);
        int i = 0;
        while (GameScreen.handValues[i] != job) {
            i++;
        }
        while (GameScreen.backgroundOffset < i) {
            int from = GameScreen.backgroundOffset;
            pressUntil(Player.DOWN, "the next job", () -> GameScreen.backgroundOffset != from);
        }
        pressUntil(Player.FIRE, "the job description", () -> Player.screen() == 13);
    }
}
