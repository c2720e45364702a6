import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A series left through the pause menu: back to the office resumes the same game; quitting ends it. */
public class SeriesPauseTest {
    @Test
    public void backToOfficeResumesTheSeriesAndQuitEndsIt() {
        toJob(105);
        pressUntil(Player.FIRE, "the series", () -> GameScreen.inGame && GameScreen.inTournament);
        int game = GameScreen.gameState;
        pause();
        assertEquals(69, GameScreen.shortTable[405]);
        confirm(11, "the hub", () -> Player.screen() == 11 && GameScreen.isChoiceOpen);
        assertTrue(GameScreen.currentLine.contains("Your series goes on"));
        pressUntil(Player.FIRE, "the series again", () -> GameScreen.inGame);
        assertTrue(GameScreen.inTournament);
        assertEquals(game, GameScreen.gameState);
        assertEquals(1, GameScreen.accelerationX);

        pause();
        confirm(20, "the week report", () -> Player.screen() == 16 && !GameScreen.inGame);
        assertFalse(GameScreen.inTournament);
        assertEquals(0, GameScreen.dashTimer);
        assertEquals(50, GameScreen.charSpacing);
    }

    /** The phone hides and shows the game, which opens the pause menu. */
    private static void pause() {
        Player.sleep(500);
        GameScreen.instance.hideNotify();
        Player.sleep(300);
        GameScreen.instance.showNotify();
        Player.waitFor("the pause menu", () -> Player.screen() == 2 && !GameScreen.inGame);
    }

    /** Chooses a menu item and answers Yes to its question. */
    private static void confirm(int item, String what, Player.Condition done) {
        while (Player.item() != item) {
            int from = Player.item();
            pressUntil(Player.DOWN, "the item", () -> Player.item() != from);
        }
        pressUntil(Player.FIRE, "the question", () -> GameScreen.inOptions);
        pressUntil(Player.SOFT_LEFT, what, done);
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
