/*
 * Starts the game and waits, in turn, for the canvas's game thread to be alive, the canvas to be
 * shown and the data loaded.
 */
import org.junit.Test;

public class StartTest {
    @Test
    public void splashEndsAndTheGameThreadRuns() {
        Player.start();
        Player.waitFor("the game canvas's thread", () -> GameScreen.gameThread != null && GameScreen.gameThread.isAlive());
        Player.waitFor("the game canvas shown", () -> GameScreen.instance.isShown());
        Player.waitFor("the data loaded", () -> GameScreen.initialized);
    }
}
