import static org.junit.Assert.*;

import org.junit.Test;

/** Sound on at the start: the intro and menu music, an effect in the hub, the volume step, sound off. */
public class SoundTest {
    static {
        // Set in the static block so that it is in place before the first Clip is requested.
        System.setProperty("javax.sound.sampled.Clip", "FakeAudio"); // WAV players on any machine
    }

    /**
     * False for null and for any object that is not a media Player.
     */
    private static boolean started(Object player) {
        return player instanceof javax.microedition.media.Player
                && ((javax.microedition.media.Player) player).getState() == javax.microedition.media.Player.STARTED;
    }

    private static void waitFor(String what, Player.Condition c) {
        try {
            Player.waitFor(what, c);
        } catch (AssertionError e) {
            // Adds the screen and music state to the timeout message.
            throw new AssertionError(e.getMessage() + ": screen " + Player.screen() + ", in game " + GameScreen.inGame
                    + ", music " + (GameScreen.musicPlayer == null ? "none" : GameScreen.musicPlayer.getState()));
        }
    }

    /** Presses a key, waits up to 5 s for a condition, and presses again while it does not hold. */
    private static void pressUntil(int key, String what, Player.Condition c) {
        // At most 4 presses, with up to 5 s after each. The final waitFor then gives the timeout
        // message.
        for (int i = 0; i < 4 && !c.holds(); i++) {
            Player.press(key);
            for (long end = System.currentTimeMillis() + 5000; !c.holds() && System.currentTimeMillis() < end; )
                Player.sleep(20);
        }
        waitFor(what, c);
    }

    @Test
    public void soundPlaysFollowsTheVolumeAndStops() {
        Player.start();
        waitFor("the sound question", () -> GameScreen.inIntro && GameScreen.confirmShown);
        // A press before the game clears its keys after showing the question is lost: press again.
        pressUntil(Player.SOFT_LEFT, "sound on", () -> !GameScreen.confirmShown);
        waitFor("the intro music", () -> GameScreen.inIntro && started(GameScreen.musicPlayer));
        // Kept so the menu music can be checked to be a new player.
        Object intro = GameScreen.musicPlayer;
        Player.press(Player.FIRE);
        waitFor("the menu music", () -> Player.screen() == 0 && GameScreen.musicPlayer != intro
                && started(GameScreen.musicPlayer));

        // The hub: the job list's move sound is a WAV player of its own; the music plays on.
        Player.choose(1);
        waitFor("the hub", () -> Player.screen() == 11);
        pressUntil(Player.FIRE, "the job list", () -> Player.screen() == 12); // after the presenter's dialog
        Player.press(Player.DOWN);
        waitFor("the move sound", () -> FakeAudio.running(GameScreen.cachedSounds[18]));
        assertTrue(started(GameScreen.musicPlayer));

        // Back in the main menu, with the hub music: options, volume one step down, then sound off.
        Player.press(Player.SOFT_RIGHT);
        waitFor("the hub", () -> Player.screen() == 11);
        Player.press(Player.SOFT_RIGHT);
        waitFor("the main menu", () -> Player.screen() == 0 && !GameScreen.inGame && started(GameScreen.musicPlayer));
        pressUntil(Player.DOWN, "options", () -> Player.item() == 2);
        Player.press(Player.FIRE);
        waitFor("options", () -> Player.screen() == 1);
        pressUntil(Player.DOWN, "the volume", () -> Player.item() == 7);
        assertEquals(75, GameScreen.volumeLevel);
        Player.press(Player.LEFT);
        waitFor("the volume step", () -> GameScreen.settings[1] == 56);
        assertEquals(65, GameScreen.volumeLevel); // the level the players' VolumeControl gets
        pressUntil(Player.UP, "the sound switch", () -> Player.item() == 8);
        Player.press(Player.FIRE);
        waitFor("sound off", () -> GameScreen.settings[0] == 0);
        // Turning sound off closes the music player; stopping it alone would not be enough.
        waitFor("the music stopped", () -> GameScreen.musicPlayer.getState() == javax.microedition.media.Player.CLOSED);
    }
}
