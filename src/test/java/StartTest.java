/*
 * The splash stays up after frame 150 with its buttons loaded, and only a tap opens the five-entry
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    /** The splash waits for the image loader, then a tap opens the main menu. */
    @Test
    public void splashLoadsThenTapOpensMenu() throws Exception {
        Game.start();
        assertEquals(Game.SPLASH, Game.state());
        Game.waitFor("TOUCH TO CONTINUE", () -> Game.intField("frameCount") >= 150);
        assertNotNull("buttons loaded", RollerBallCanvas.menuExitButton);
        // Reaching frame 150 alone doesn't leave the splash.
        assertEquals(Game.SPLASH, Game.state());
        Game.tap(180, 320);
        Game.waitFor("main menu", () -> Game.state() == Game.MAIN_MENU);
        assertEquals(5, Game.intField("menuCount"));
    }
}
