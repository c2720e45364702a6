import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 3, swap-sort in falling-rows mode: rows fall, a sorted row stacks and scores when it lands. */
public class FallingRowsTest {
    @Test
    public void fallingRowsStackAndScoreAndTheRoundEndsOnTime() {
        Player.toJob(102);
        Player.pressUntil(Player.FIRE, "game 3", () -> GameScreen.inGame && GameScreen.currentGame == 3);
        // The job's week is already paid: 10,000 - 2,500 money, 100 - 10 energy, 52 - 1 weeks.
        assertEquals(7500, GameScreen.playerMoney);
        assertEquals(90, GameScreen.energy);
        assertEquals(51, GameScreen.weeksLeft);
        Player.pressUntil(Player.FIRE, "the countdown", () -> !GameScreen.isDialogOpen);
        // sortRoundStartTime stays 9999999 until the round really starts.
        Player.waitFor("the round", () -> GameScreen.countdownStart == -1 && GameScreen.sortRoundStartTime != 9999999);

        // The row falls; landing unsorted costs 5 and deals a new row, with no score.
        int deals = GameScreen.dealCount;
        Player.waitFor("the row falling", () -> GameScreen.fallingRows[0] > 100000);
        Player.waitFor("the row landing", () -> GameScreen.penaltyPoints == 5);
        assertEquals(deals + 1, GameScreen.dealCount);
        assertEquals(0, GameScreen.fallingRowsReward);

        // A sorted row is stacked with pending points and a new row is dealt above it.
        while (GameScreen.solvedRowCount == 0) {
            // A row that lands unsorted while it is being sorted deals again: count from the last swap.
            deals = GameScreen.dealCount;
            Player.swap(Player.sortingSwap());
        }
        assertEquals(deals + 1, GameScreen.dealCount);
        int pending = GameScreen.pendingPoints;
        assertTrue(pending > 0);
        assertEquals(0, GameScreen.fallingRowsReward);
        // The stack scores when it lands: pending points x rows x cells / 5.
        Player.waitFor("the stack landing", () -> GameScreen.solvedRowCount == 0);
        // Integer division rounds down: with 10 pending points, one row of 3 cells gives 10 * 1 *
        // 3 / 5 = 6.
        assertEquals(pending * 3 / 5, GameScreen.fallingRowsReward);
        assertEquals(0, GameScreen.pendingPoints);

        Player.waitFor("the result", () -> GameScreen.isDialogOpen && GameScreen.delayUntil == -1);
        assertEquals(7500 + GameScreen.fallingRowsReward, GameScreen.playerMoney);
        // The percentage drops by the penalty per deal and is clamped to 0..100. With 5 penalty
        // points over 5 deals it is (500 - 100) / 4 = 100, which gives rating 5.
        int pct = Math.max(0, Math.min(100, (500 - 100 * GameScreen.penaltyPoints / GameScreen.dealCount) / 4));
        assertEquals(pct > 89 ? 5 : pct > 75 ? 3 : 0, GameScreen.playerRating);
        Player.pressUntil(Player.FIRE, "the week report", () -> !GameScreen.inGame && Player.screen() == 16);
    }

}
