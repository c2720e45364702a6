import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 2, swap-sort in memorise mode: left/right move the cursor, up swaps, a sorted row scores. */
public class SortGameTest {
    @Test
    public void memoriseRoundScoresSortedRowsAndEndsOnTime() {
        Player.toJob(101);
        Player.pressUntil(Player.FIRE, "game 2", () -> GameScreen.inGame && GameScreen.currentGame == 2);
        // The values after taking this job in the first week: 7500 money, 90 energy (one game's 10
        // spent), 51 weeks left.
        assertEquals(7500, GameScreen.playerMoney);
        assertEquals(90, GameScreen.energy);
        assertEquals(51, GameScreen.weeksLeft);
        Player.pressUntil(Player.FIRE, "the countdown", () -> !GameScreen.isDialogOpen);
        Player.waitFor("the round", () -> GameScreen.countdownStart == -1 && GameScreen.sortRoundStartTime != 9999999);

        Player.pressUntil(Player.RIGHT, "the cursor right", () -> GameScreen.cursorCell == 1);
        Player.pressUntil(Player.LEFT, "the cursor left", () -> GameScreen.cursorCell == 0);
        // LEFT at cell 0 leaves the cursor there; it does not wrap round.
        Player.press(Player.LEFT);
        assertEquals(0, GameScreen.cursorCell);

        // A swap that leaves the row unsorted exchanges two symbols and uses one move of the budget;
        // spending the whole budget so costs 5 and deals a new row, with no score.
        int[] row = GameScreen.currentOrder.clone();
        int at = unsortingSwap(), budget = GameScreen.moveBudget, deals = GameScreen.dealCount;
        Player.swap(at);
        // With a budget of 1, the one swap already spent it and dealt a new row, so there is no
        // old row to compare.
        if (budget > 1) {
            int t = row[at];
            row[at] = row[at + 1];
            row[at + 1] = t;
            assertArrayEquals(row, GameScreen.currentOrder);
            assertEquals(1, GameScreen.movesUsed);
            while (GameScreen.dealCount == deals) {
                Player.swap(unsortingSwap());
            }
        }
        assertEquals(deals + 1, GameScreen.dealCount);
        assertEquals(5, GameScreen.penaltyPoints);
        assertEquals(0, GameScreen.memorizeReward);

        // Each sorted row scores and deals the next one.
        for (int solved = 0; solved < 3; solved++) {
            int score = GameScreen.memorizeReward;
            deals = GameScreen.dealCount;
            while (GameScreen.dealCount == deals) {
                Player.swap(Player.sortingSwap());
            }
            assertTrue(GameScreen.memorizeReward > score);
        }

        Player.waitFor("the result", () -> GameScreen.isDialogOpen && GameScreen.delayUntil == -1);
        // The reward is paid only when the result shows.
        assertEquals(7500 + GameScreen.memorizeReward, GameScreen.playerMoney);
        // pct = (500 - 100 * penalty / deals) / 4, kept in 0..100. For example, 5 points over 4
        // deals gives (500 - 125) / 4 = 93, which earns a rating of 5.
        int pct = Math.max(0, Math.min(100, (500 - 100 * GameScreen.penaltyPoints / GameScreen.dealCount) / 4));
        assertEquals(pct > 89 ? 5 : pct > 75 ? 3 : 0, GameScreen.playerRating);
        Player.pressUntil(Player.FIRE, "the week report", () -> !GameScreen.inGame && Player.screen() == 16);
    }

    /** A cursor position whose swap leaves the row unsorted. */
    private static int unsortingSwap() {
        // Only the first cellCount entries are compared. The loop has no bound: the row needs a
        // swap that leaves it unsorted, or p runs past the array.
        int[] c = GameScreen.currentOrder, t = GameScreen.targetOrder;
        int n = GameScreen.cellCount;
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
