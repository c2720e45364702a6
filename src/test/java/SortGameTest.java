import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 2, swap-sort in memorise mode: left/right move the cursor, up swaps, a sorted row scores. */
public class SortGameTest {
    @Test
    public void memoriseRoundScoresSortedRowsAndEndsOnTime() {
        Player.toJob(101);
        Player.pressUntil(Player.FIRE, "game 2", () -> GameScreen.inGame && GameScreen.gameState == 2);
        assertEquals(7500, GameScreen.healthValue);
        assertEquals(90, GameScreen.energy);
        assertEquals(51, GameScreen.charSpacing);
        Player.pressUntil(Player.FIRE, "the countdown", () -> !GameScreen.isChoiceOpen);
        Player.waitFor("the round", () -> GameScreen.messageTimer == -1 && GameScreen.dragOriginX != 9999999);

        Player.pressUntil(Player.RIGHT, "the cursor right", () -> GameScreen.swapCount == 1);
        Player.pressUntil(Player.LEFT, "the cursor left", () -> GameScreen.swapCount == 0);
        Player.press(Player.LEFT);
        assertEquals(0, GameScreen.swapCount);

        // A swap that leaves the row unsorted exchanges two symbols and uses one move of the budget;
        // spending the whole budget so costs 5 and deals a new row, with no score.
        int[] row = GameScreen.currentOrder.clone();
        int at = unsortingSwap(), budget = GameScreen.selectedIndex, deals = GameScreen.cursorIndex;
        Player.swap(at);
        if (budget > 1) {
            int t = row[at];
            row[at] = row[at + 1];
            row[at + 1] = t;
            assertArrayEquals(row, GameScreen.currentOrder);
            assertEquals(1, GameScreen.targetIndex);
            while (GameScreen.cursorIndex == deals) {
                Player.swap(unsortingSwap());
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
                Player.swap(Player.sortingSwap());
            }
            assertTrue(GameScreen.comboCount4 > score);
        }

        Player.waitFor("the result", () -> GameScreen.isChoiceOpen && GameScreen.delayUntil == -1);
        assertEquals(7500 + GameScreen.comboCount4, GameScreen.healthValue);
        int pct = Math.max(0, Math.min(100, (500 - 100 * GameScreen.cursorPos / GameScreen.cursorIndex) / 4));
        assertEquals(pct > 89 ? 5 : pct > 75 ? 3 : 0, GameScreen.depth);
        Player.pressUntil(Player.FIRE, "the week report", () -> !GameScreen.inGame && Player.screen() == 16);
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

}
