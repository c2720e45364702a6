import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mini-game 1 (tap the lit pad) and the framework around it: instructions, countdown, result, rating. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TapGameTest {
    /**
     * Presses a key until the condition holds. A key pressed just as the game clears its keys (on a
     * new screen) is lost, so it is pressed again when nothing has changed for 3 s.
     */
    static void pressUntil(int key, String what, Player.Condition done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            String text = GameScreen.titleText;
            int screen = Player.screen();
            Player.press(key);
            for (int i = 0; i < 150 && !done.holds() && text == GameScreen.titleText && screen == Player.screen(); i++) {
                Player.sleep(20);
            }
        }
    }

    /** Starts the game and a new career (over any saved one); ends on the hub's menu. */
    static void newCareer() {
        Player.start();
        Player.waitFor("the sound question", () -> GameScreen.dialogOpen && GameScreen.inOptions);
        pressUntil(Player.SOFT_RIGHT, "the intro", () -> GameScreen.dialogOpen && !GameScreen.inOptions);
        pressUntil(Player.FIRE, "the main menu", () -> !GameScreen.dialogOpen && Player.screen() == 0);
        Player.choose(1); // New career, below Continue when there is a save
        pressUntil(Player.FIRE, "new career", () -> Player.screen() == 11 || GameScreen.inOptions);
        pressUntil(Player.SOFT_LEFT, "the hub", () -> Player.screen() == 11);
        toHubMenu();
    }

    /** Closes the hub's messages (week summary, rank change, greeting) until its menu shows. */
    static void toHubMenu() {
        pressUntil(Player.FIRE, "the hub menu", () -> Player.screen() == 11 && !GameScreen.isChoiceOpen);
    }

    /** The week's jobs are random: this week offers the given one first. Opens its description. */
    static void openJob(int item) {
        GameScreen.handValues[0] = item;
        GameScreen.handValues[6] = 110;
        GameScreen.fontWidth = GameScreen.charSpacing; // the week counts as planned
        pressUntil(Player.FIRE, "the job list", () -> Player.screen() == 12);
        pressUntil(Player.FIRE, "the job's description", () -> Player.screen() == 13);
    }

    /** Presses the key of the lit pad (0 left, 1 up, 2 right) until the hit counts. */
    static void tapLitPad() {
        int hits = GameScreen.deadline;
        int lane = GameScreen.scrollSpeed;
        pressUntil(lane == 0 ? Player.LEFT : lane == 1 ? Player.UP : Player.RIGHT, "a hit", () -> GameScreen.deadline > hits);
    }

    /** Closes the result once play time has moved on from the frame it opened in. */
    static void closeResult(int screen) {
        Player.waitFor("a tick of play", () -> GameScreen.currentTime != GameScreen.bonusSpeed);
        pressUntil(Player.FIRE, "screen " + screen, () -> Player.screen() == screen);
    }

    @Test
    public void a_tappingTheLitPadsPaysWhenTheRoundEnds() {
        newCareer();
        openJob(100);
        pressUntil(Player.FIRE, "mini-game 1", () -> GameScreen.inGame && GameScreen.gameState == 1);
        assertTrue("instructions the first time", GameScreen.isChoiceOpen && GameScreen.awaitingInput);
        pressUntil(Player.FIRE, "the countdown", () -> GameScreen.messageTimer != -1);
        assertEquals("no pad lit in the countdown", -1, GameScreen.scrollSpeed);
        pressUntil(Player.DOWN, "the countdown skipped", () -> GameScreen.messageTimer == -1);
        for (int i = 0; i < 6; i++) {
            tapLitPad();
        }
        assertTrue("a streak", GameScreen.feedbackValue > 0);
        Player.press(Player.DOWN); // not a pad: neither hit nor miss
        int lane = GameScreen.scrollSpeed;
        int roundStart = GameScreen.fails;
        pressUntil(lane == 0 ? Player.RIGHT : Player.LEFT, "a miss", () -> GameScreen.targetTime == 1);
        assertEquals(6, GameScreen.deadline);
        assertEquals("the streak is lost", 0, GameScreen.feedbackValue);
        assertEquals("a miss costs 3 s", roundStart - 3000, GameScreen.fails);
        int money = GameScreen.healthValue;
        Player.waitFor("the round's result", () -> GameScreen.isBonusActive && GameScreen.isChoiceOpen);
        assertTrue(GameScreen.dialogTick > 0);
        assertEquals("the payout", money + GameScreen.dialogTick, GameScreen.healthValue);
        assertTrue("the rating rises", GameScreen.depth > 0);
        closeResult(16); // the week summary; no rank change from rating 0 to below 20
    }

    @Test
    public void b_theSecondPlayHasNoInstructionsAndTheCountdownRunsOut() {
        toHubMenu();
        openJob(100);
        pressUntil(Player.FIRE, "mini-game 1 again", () -> GameScreen.inGame && GameScreen.gameState == 1);
        assertFalse("no instructions", GameScreen.isChoiceOpen);
        int start = GameScreen.messageTimer;
        assertTrue("the countdown at once", start != -1);
        Player.waitFor("a lit pad", () -> GameScreen.scrollSpeed != -1);
        assertEquals(-1, GameScreen.messageTimer);
        assertTrue("3 s of countdown", GameScreen.currentTime - start >= 3000);
    }
}
