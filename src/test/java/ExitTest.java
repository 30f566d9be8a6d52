/*
 * Checks the exit question. The Exit button and the BACK key both open it, NO returns to the menu,
 * and YES ends the MIDlet after writing the settings that a fresh JVM then reads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    /** Exit asks DO YOU WANT TO EXIT?; NO returns, YES saves the settings and ends the MIDlet. */
    @Test
    public void exitAsksThenNoReturnsAndYesEnds() throws Exception {
        Game.toMenu();
        Game.tap(RollerBallCanvas.menuExitButton);
        Game.waitFor("exit question", () -> Game.state() == Game.CONFIRM_EXIT);
        Game.waitForMenuSlide();
        Game.tap(340, 620);
        Game.waitFor("menu", () -> Game.state() == Game.MAIN_MENU);

        ((byte[]) Game.get("settings"))[1] = 1;
        // The vibration byte was set directly above, so the restart can show it only if YES saved
        // it. BACK opens the question at once.
        Game.key(Game.BACK);
        assertEquals(Game.CONFIRM_EXIT, Game.state());
        assertSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
        Game.waitForMenuSlide();
        Game.tap(20, 620);
        Game.waitFor("MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
        String loaded = Game.restart();
        assertTrue(loaded, loaded.contains("settings [0, 1]"));
    }
}
