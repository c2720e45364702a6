import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A series left through the pause menu: back to the office resumes the same game; quitting ends it. */
public class SeriesPauseTest {
    @Test
    public void backToOfficeResumesTheSeriesAndQuitEndsIt() {
        Player.toJob(105);
        Player.pressUntil(Player.FIRE, "the series", () -> GameScreen.inGame && GameScreen.inRandomSeries);
        int game = GameScreen.currentGame;
        pause();
        assertEquals(69, GameScreen.shortTable[405]);
        // Item 11 goes back to the office. The series must come back with the same game and round.
        confirm(11, "the hub", () -> Player.screen() == 11 && GameScreen.isDialogOpen);
        assertTrue(GameScreen.laidOutText.contains("Your series goes on"));
        Player.pressUntil(Player.FIRE, "the series again", () -> GameScreen.inGame);
        assertTrue(GameScreen.inRandomSeries);
        assertEquals(game, GameScreen.currentGame);
        assertEquals(1, GameScreen.randomSeriesRound);

        pause();
        confirm(20, "the week report", () -> Player.screen() == 16 && !GameScreen.inGame);
        assertFalse(GameScreen.inRandomSeries);
        assertEquals(0, GameScreen.randomSeriesGame);
        // Quitting does not give back the series' weeks: the count stays at the 50 it had during
        // the series.
        assertEquals(50, GameScreen.weeksLeft);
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
        // Steps down one item at a time and waits for each change, so a lost press is pressed
        // again.
        while (Player.item() != item) {
            int from = Player.item();
            Player.pressUntil(Player.DOWN, "the item", () -> Player.item() != from);
        }
        Player.pressUntil(Player.FIRE, "the question", () -> GameScreen.confirmShown);
        // SOFT_LEFT answers Yes.
        Player.pressUntil(Player.SOFT_LEFT, what, done);
    }
}
