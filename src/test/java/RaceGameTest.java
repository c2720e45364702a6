/*
 * Plays mini-game 4, the race for a stake, in one career: once won and once lost. startRace is
 * shared by both tests. It opens job 103, reads the stake at the stake question and reads the
 * money once the race has begun. Each test checks the final money against those two values. The
 * tests run in name order on shared game state, so the second test starts from the hub the first
 * one leaves, at the rating of 23 the win gave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mini-game 4: the race against the rival for the week's stake. Helpers are TapGameTest's. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceGameTest {
    static int stake;
    static int money;

    /** Accepts the stake and starts the race; the stake is charged only at the end. */
    static void startRace() {
        TapGameTest.openJob(103);
        TapGameTest.pressUntil(Player.FIRE, "the stake question", () -> Player.screen() == 14);
        // Read at the question, before the race, because the stake only moves money when the race
        // ends.
        stake = GameScreen.raceStake;
        TapGameTest.pressUntil(Player.FIRE, "mini-game 4", () -> GameScreen.inGame && GameScreen.currentGame == 4);
        money = GameScreen.playerMoney;
    }

    @Test
    public void a_winningTheRaceEarnsTheStake() {
        TapGameTest.newCareer();
        GameScreen.playerRating = 18; // the rating 2 below the next rank
        startRace();
        TapGameTest.pressUntil(Player.FIRE, "the countdown", () -> GameScreen.countdownStart != -1);
        TapGameTest.pressUntil(Player.UP, "the race", () -> GameScreen.countdownStart == -1);
        // Each tapLitPad returns only after the hit count rises, so every lit pad is hit and the
        // player reaches 100 first.
        while (!GameScreen.isRoundOver) {
            TapGameTest.tapLitPad();
        }
        assertEquals(100, GameScreen.playerProgress);
        assertTrue("the rival behind", GameScreen.rivalProgress < 100);
        Player.waitFor("the result", () -> GameScreen.isDialogOpen);
        assertEquals(money + stake, GameScreen.playerMoney);
        assertEquals("a perfect race adds 5", 23, GameScreen.playerRating);
        TapGameTest.closeResult(17); // promoted
    }

    @Test
    public void b_losingTheRaceCostsTheStake() {
        TapGameTest.toHubMenu();
        startRace();
        // No key is pressed in this race, so the player's progress stays at 0 while the rival runs
        // on and wins.
        Player.waitFor("the rival half-way", () -> GameScreen.rivalProgress >= 50);
        Player.waitFor("the result", () -> GameScreen.isRoundOver && GameScreen.isDialogOpen);
        assertEquals(0, GameScreen.playerProgress);
        assertEquals(money - stake, GameScreen.playerMoney);
        // The first test left the rating at 23, and 23 - 10 = 13.
        assertEquals("a lost race takes 10", 13, GameScreen.playerRating);
        TapGameTest.closeResult(17); // demoted
    }
}
