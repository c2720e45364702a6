import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidletAndSavesTheOptions() throws Exception {
        Player.toMainMenu(true);
        Player.choose(5);
        // Exit stops the game thread first, and only after that is the MIDlet destroyed.
        Player.waitFor("the game thread to stop", () -> GameScreen.gameThread == null);
        Player.waitFor("the MIDlet destroyed", () -> GameApp.canvas == null);
        assertNull(GameApp.display);
        // false does not create the store, so this throws unless Exit wrote "ropt". Byte 0 is the
        // sound answer (1 for Yes), and byte 1 is the volume.
        RecordStore options = RecordStore.openRecordStore("ropt", false);
        assertEquals(1, options.getRecord(1)[0]);
        assertEquals(64, options.getRecord(1)[1]);
        // Started again in the same VM, the game is built anew and comes back to its main menu.
        Player.start();
        Player.answerSoundAndSkipIntro(true);
    }
}
