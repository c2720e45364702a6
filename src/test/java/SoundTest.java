import static org.junit.Assert.*;

import org.junit.Test;

/** Sound on at the start: the intro and menu music, an effect in the hub, the volume step, sound off. */
public class SoundTest {
    static {
        System.setProperty("javax.sound.sampled.Clip", "FakeAudio"); // WAV players on any machine
    }

    private static boolean started(Object player) {
        return player instanceof javax.microedition.media.Player
                && ((javax.microedition.media.Player) player).getState() == javax.microedition.media.Player.STARTED;
    }

    @Test
    public void soundPlaysFollowsTheVolumeAndStops() {
        Player.start();
        Player.waitFor("the sound question", () -> GameScreen.dialogOpen && GameScreen.inOptions);
        // A press before the game clears its keys after showing the question is lost: press again.
        for (int i = 0; i < 3 && GameScreen.inOptions; i++) {
            Player.sleep(500);
            Player.press(Player.SOFT_LEFT);
            for (long end = System.currentTimeMillis() + 10000; GameScreen.inOptions && System.currentTimeMillis() < end; )
                Player.sleep(20);
        }
        Player.waitFor("the intro music", () -> GameScreen.dialogOpen && started(GameScreen.musicPlayer));
        Object intro = GameScreen.musicPlayer;
        Player.press(Player.FIRE);
        Player.waitFor("the menu music", () -> Player.screen() == 0 && GameScreen.musicPlayer != intro
                && started(GameScreen.musicPlayer));

        // The hub: the job list's move sound is a WAV player of its own; the music plays on.
        Player.choose(1);
        for (int i = 0; i < 10 && Player.screen() != 12; i++) {
            Player.press(Player.FIRE); // closes the presenter's dialog, then opens the job list
            Player.sleep(300);
        }
        assertEquals(12, Player.screen());
        Player.press(Player.DOWN);
        Player.waitFor("the move sound", () -> FakeAudio.running(GameScreen.cachedObjects[18]));
        assertTrue(started(GameScreen.musicPlayer));

        // Back in the main menu, with the hub music: options, volume one step down, then sound off.
        Player.press(Player.SOFT_RIGHT);
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor("the main menu", () -> Player.screen() == 0 && started(GameScreen.musicPlayer));
        Player.choose(2);
        Player.press(Player.DOWN);
        assertEquals(7, Player.item());
        assertEquals(75, GameScreen.frameCount2);
        Player.press(Player.LEFT);
        Player.waitFor("the volume step", () -> GameScreen.saveFlags[1] == 56);
        assertEquals(65, GameScreen.frameCount2); // the level the players' VolumeControl gets
        Player.press(Player.UP);
        Player.press(Player.FIRE);
        Player.waitFor("sound off", () -> GameScreen.saveFlags[0] == 0);
        Player.waitFor("the music stopped", () -> GameScreen.musicPlayer.getState() == javax.microedition.media.Player.CLOSED);
    }
}
