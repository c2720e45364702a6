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
        stake = GameScreen.baseScore;
        TapGameTest.pressUntil(Player.FIRE, "mini-game 4", () -> GameScreen.inGame && GameScreen.gameState == 4);
        money = GameScreen.healthValue;
    }

    @Test
    public void a_winningTheRaceEarnsTheStake() {
        TapGameTest.newCareer();
        GameScreen.depth = 18; // the rating 2 below the next rank
        startRace();
        TapGameTest.pressUntil(Player.FIRE, "the countdown", () -> GameScreen.messageTimer != -1);
        TapGameTest.pressUntil(Player.UP, "the race", () -> GameScreen.messageTimer == -1);
        while (!GameScreen.isBonusActive) {
            TapGameTest.tapLitPad();
        }
        assertEquals(100, GameScreen.bonusStart);
        assertTrue("the rival behind", GameScreen.bonusJitter < 100);
        Player.waitFor("the result", () -> GameScreen.isChoiceOpen);
        assertEquals(money + stake, GameScreen.healthValue);
        assertEquals("a perfect race adds 5", 23, GameScreen.depth);
        TapGameTest.closeResult(17); // promoted
    }

    @Test
    public void b_losingTheRaceCostsTheStake() {
        TapGameTest.toHubMenu();
        startRace();
        Player.waitFor("the rival half-way", () -> GameScreen.bonusJitter >= 50);
        Player.waitFor("the result", () -> GameScreen.isBonusActive && GameScreen.isChoiceOpen);
        assertEquals(0, GameScreen.bonusStart);
        assertEquals(money - stake, GameScreen.healthValue);
        assertEquals("a lost race takes 10", 13, GameScreen.depth);
        TapGameTest.closeResult(17); // demoted
    }
}
