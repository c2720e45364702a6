import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause and resume: the game hidden or paused drops to the pause menu; its items go back. */
public class PauseTest {
    static void toJob() {
        // isGameStarted comes first. The wait for inGame covers the loading of the job's
        // resources.
        TapGameTest.pressUntil(Player.FIRE, "the job", () -> GameScreen.isGameStarted && GameScreen.currentGame == 1);
        Player.waitFor("the job's first frames", () -> GameScreen.inGame); // its resources are loaded
    }

    static void toPauseMenu() {
        Player.waitFor("the pause menu", () -> !GameScreen.inGame && Player.screen() == 2);
        // The pause menu always opens with the cursor on Resume (item 10).
        assertEquals("Resume first", 10, Player.item());
    }

    /** Chooses a pause-menu item and answers its question with Yes. */
    static void chooseAndConfirm(int item, String what, Player.Condition done) {
        Player.choose(item);
        TapGameTest.pressUntil(Player.SOFT_LEFT, what, done);
    }

    @Test
    public void pausedOrHiddenTheJobWaitsInThePauseMenu() throws Exception {
        TapGameTest.newCareer();
        TapGameTest.openJob(100);
        toJob();
        int weeks = GameScreen.weeksLeft;

        // Pauses through the emulator's MIDlet access, as the phone itself would.
        MIDletBridge.getMIDletAccess().pauseApp();
        toPauseMenu();
        MIDletBridge.getMIDletAccess().startApp();
        TapGameTest.pressUntil(Player.FIRE, "Resume", () -> GameScreen.inGame);
        assertEquals("the same job", 1, GameScreen.currentGame);

        // A call comes in: another screen hides the game's canvas.
        GameApp.display.setCurrent(new Form("Call"));
        toPauseMenu();
        GameApp.display.setCurrent(GameApp.canvas);
        // Item 11 goes back to the office and keeps the job set (singleGame 1), so toJob enters it
        // again.
        chooseAndConfirm(11, "back to the office", () -> Player.screen() == 11);
        assertEquals("the job goes on", 1, GameScreen.singleGame);
        toJob();

        MIDletBridge.getMIDletAccess().pauseApp();
        toPauseMenu();
        MIDletBridge.getMIDletAccess().startApp();
        // Item 20 gives the job up. Its week was already spent when the job started, so weeksLeft
        // stays the same.
        chooseAndConfirm(20, "the week report", () -> Player.screen() == 16);
        assertEquals("the job is given up", 0, GameScreen.singleGame);
        assertEquals("its week was spent", weeks, GameScreen.weeksLeft);
        TapGameTest.toHubMenu();

        // Hidden in the office (no job under way), the game stays there.
        GameApp.display.setCurrent(new Form("Call"));
        Player.waitFor("hidden", () -> GameScreen.appSuspended);
        GameApp.display.setCurrent(GameApp.canvas);
        // The key is pressed until the hub moves, because a press right after the canvas comes
        // back may be lost.
        TapGameTest.pressUntil(Player.DOWN, "the office again", () -> GameScreen.selectedRow == 1);
        assertEquals(11, Player.screen());
    }
}
