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
        // A 30 s limit over all presses.
        long end = System.currentTimeMillis() + 30000;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The text is compared by reference, so a new layout counts as a change even if its
            // content is equal.
            String text = GameScreen.savedLayoutText;
            int screen = Player.screen();
            Player.press(key);
            // 150 waits of 20 ms give 3 s before the key is pressed again.
            for (int i = 0; i < 150 && !done.holds() && text == GameScreen.savedLayoutText && screen == Player.screen(); i++) {
                Player.sleep(20);
            }
        }
    }

    /** Starts the game and a new career (over any saved one); ends on the hub's menu. */
    static void newCareer() {
        Player.start();
        Player.waitFor("the sound question", () -> GameScreen.inIntro && GameScreen.confirmShown);
        pressUntil(Player.SOFT_RIGHT, "the intro", () -> GameScreen.inIntro && !GameScreen.confirmShown);
        pressUntil(Player.FIRE, "the main menu", () -> !GameScreen.inIntro && Player.screen() == 0);
        Player.choose(1); // New career, below Continue when there is a save
        // With a save present, a question comes first; without one, the hub opens at once and the
        // SOFT_LEFT below is never pressed.
        pressUntil(Player.FIRE, "new career", () -> Player.screen() == 11 || GameScreen.confirmShown);
        pressUntil(Player.SOFT_LEFT, "the hub", () -> Player.screen() == 11);
        toHubMenu();
    }

    /** Closes the hub's messages (week summary, rank change, greeting) until its menu shows. */
    static void toHubMenu() {
        pressUntil(Player.FIRE, "the hub menu", () -> Player.screen() == 11 && !GameScreen.isDialogOpen);
    }

    /** The week's jobs are random: this week offers the given one first. Opens its description. */
    static void openJob(int item) {
        // Slot 0 is the first job in the list, so one FIRE opens it.
        GameScreen.weekJobs[0] = item;
        GameScreen.weekJobs[6] = 110;
        GameScreen.plannedWeeksLeft = GameScreen.weeksLeft; // the week counts as planned
        pressUntil(Player.FIRE, "the job list", () -> Player.screen() == 12);
        pressUntil(Player.FIRE, "the job's description", () -> Player.screen() == 13);
    }

    /** Presses the key of the lit pad (0 left, 1 up, 2 right) until the hit counts. */
    static void tapLitPad() {
        int hits = GameScreen.hitTotal;
        // The lane is read before the press, and a hit counts only as a rise of hitTotal from its
        // value now.
        int lane = GameScreen.activeLane;
        pressUntil(lane == 0 ? Player.LEFT : lane == 1 ? Player.UP : Player.RIGHT, "a hit", () -> GameScreen.hitTotal > hits);
    }

    /** Closes the result once play time has moved on from the frame it opened in. */
    static void closeResult(int screen) {
        Player.waitFor("a tick of play", () -> GameScreen.playTime != GameScreen.dialogOpenTime);
        pressUntil(Player.FIRE, "screen " + screen, () -> Player.screen() == screen);
    }

    @Test
    public void a_tappingTheLitPadsPaysWhenTheRoundEnds() {
        // a_ starts the career; b_ runs after it in name order and goes on from its hub.
        newCareer();
        openJob(100);
        pressUntil(Player.FIRE, "mini-game 1", () -> GameScreen.inGame && GameScreen.currentGame == 1);
        assertTrue("instructions the first time", GameScreen.isDialogOpen && GameScreen.awaitingInput);
        pressUntil(Player.FIRE, "the countdown", () -> GameScreen.countdownStart != -1);
        assertEquals("no pad lit in the countdown", -1, GameScreen.activeLane);
        // DOWN during the countdown skips it.
        pressUntil(Player.DOWN, "the countdown skipped", () -> GameScreen.countdownStart == -1);
        for (int i = 0; i < 6; i++) {
            tapLitPad();
        }
        assertTrue("a streak", GameScreen.crowdLevel > 0);
        Player.press(Player.DOWN); // not a pad: neither hit nor miss
        int lane = GameScreen.activeLane;
        int roundStart = GameScreen.roundStartMark;
        // The key is never the lit pad's: RIGHT when lane 0 is lit, LEFT otherwise.
        pressUntil(lane == 0 ? Player.RIGHT : Player.LEFT, "a miss", () -> GameScreen.missCount == 1);
        assertEquals(6, GameScreen.hitTotal);
        assertEquals("the streak is lost", 0, GameScreen.crowdLevel);
        assertEquals("a miss costs 3 s", roundStart - 3000, GameScreen.roundStartMark);
        // Read before the result, so the payout must be added exactly once.
        int money = GameScreen.playerMoney;
        Player.waitFor("the round's result", () -> GameScreen.isRoundOver && GameScreen.isDialogOpen);
        assertTrue(GameScreen.roundPayout > 0);
        assertEquals("the payout", money + GameScreen.roundPayout, GameScreen.playerMoney);
        assertTrue("the rating rises", GameScreen.playerRating > 0);
        closeResult(16); // the week summary; no rank change from rating 0 to below 20
    }

    @Test
    public void b_theSecondPlayHasNoInstructionsAndTheCountdownRunsOut() {
        toHubMenu();
        openJob(100);
        pressUntil(Player.FIRE, "mini-game 1 again", () -> GameScreen.inGame && GameScreen.currentGame == 1);
        // Instructions show only the first time a game is played.
        assertFalse("no instructions", GameScreen.isDialogOpen);
        int start = GameScreen.countdownStart;
        assertTrue("the countdown at once", start != -1);
        Player.waitFor("a lit pad", () -> GameScreen.activeLane != -1);
        assertEquals(-1, GameScreen.countdownStart);
        // The countdown lasts at least 3000 ms of play time, and no pad lights before it ends.
        assertTrue("3 s of countdown", GameScreen.playTime - start >= 3000);
    }
}
