/*
 * Drives the main menu through taps, keys and a resize, and checks what it paints and which screen
 * follows. Every test starts at the main menu from @Before and returns there, because all the
 * tests share one running game in this JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void menu() throws Exception {
        Game.toMenu();
        assertEquals(Game.MAIN_MENU, Game.state());
    }

    /** Paints the canvas as the host would on a screen of the given size and returns one pixel. */
    private static int pixel(int width, int height, int x, int y) {
        // Paints into an off-screen image of the given size and masks off alpha, so plain RGB
        // values are compared.
        Image image = Image.createImage(width, height);
        Game.canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** A press shows the button's pressed image, the release on it selects it. */
    @Test
    public void tapShowsPressedImageAndSelectsOnRelease() throws Exception {
        // 20 pixels inside the Options button, read once before and once during the press.
        int x = RollerBallCanvas.menuOptionsButton.x + 20, y = RollerBallCanvas.menuOptionsButton.y + 20;
        int normal = pixel(360, 640, x, y);
        Game.canvas.pointerPressed(x, y);
        assertNotEquals("pressed image", normal, pixel(360, 640, x, y));
        Game.canvas.pointerReleased(x, y);
        Game.waitFor("options", () -> Game.state() == Game.OPTIONS);
        Game.key(Game.BACK);
        Game.waitFor("menu", () -> Game.state() == Game.MAIN_MENU);
    }

    /** A press that slides off the button selects nothing. */
    @Test
    public void releaseOffTheButtonSelectsNothing() throws Exception {
        int x = RollerBallCanvas.menuHelpButton.x + 20, y = RollerBallCanvas.menuHelpButton.y + 20;
        Game.canvas.pointerPressed(x, y);
        // The release is far above the button; the sleep gives the game thread time to act before
        // the state is checked.
        Game.canvas.pointerReleased(x, 20);
        Thread.sleep(100);
        assertEquals(Game.MAIN_MENU, Game.state());
    }

    /** Keys 2 and 8 move the choice round the five entries and 5 picks it. */
    @Test
    public void keysMoveTheChoiceAndFivePicks() throws Exception {
        // From entry 0, key 2 wraps up to 4 and key 8 wraps back to 0. The second 2 returns to
        // entry 4, which 5 opens as About.
        Game.key(Game.KEY_NUM2);
        assertEquals(4, Game.intField("menuIndex"));
        Game.key(Game.KEY_NUM8);
        assertEquals(0, Game.intField("menuIndex"));
        Game.key(Game.KEY_NUM2);
        Game.key(Game.KEY_NUM5);
        Game.waitFor("about", () -> Game.state() == Game.ABOUT);
        Game.key(Game.BACK);
        Game.waitFor("menu", () -> Game.state() == Game.MAIN_MENU);
    }

    /** Three help pages turned by the arrows and keys 4/6, then BACK. */
    @Test
    public void helpTurnsThreePages() throws Exception {
        Game.tap(RollerBallCanvas.menuHelpButton);
        Game.waitFor("help", () -> Game.state() == Game.HELP);
        assertEquals(0, Game.intField("helpPage"));
        // The right arrow at (230, 600) turns page 0 to 1, key 6 goes to 2, and a further 6 wraps
        // to 0.
        Game.tap(230, 600);
        Game.waitFor("page 2", () -> Game.intField("helpPage") == 1);
        Game.key(Game.KEY_NUM6);
        assertEquals(2, Game.intField("helpPage"));
        assertNotNull("bonus table image", Game.get("helpImg"));
        Game.key(Game.KEY_NUM6);
        assertEquals(0, Game.intField("helpPage"));
        // The left arrow at (130, 600) wraps from page 0 back to page 2.
        Game.tap(130, 600);
        Game.waitFor("last page", () -> Game.intField("helpPage") == 2);
        Game.key(Game.KEY_NUM4);
        assertEquals(1, Game.intField("helpPage"));
        Game.tap(340, 620);
        Game.waitFor("menu", () -> Game.state() == Game.MAIN_MENU);
    }

    /** About shows its logo; BACK returns. */
    @Test
    public void aboutShowsLogoAndBackReturns() throws Exception {
        Game.tap(RollerBallCanvas.menuAboutButton);
        Game.waitFor("about", () -> Game.state() == Game.ABOUT);
        Image logo = (Image) Game.get("aboutLogo");
        assertNotNull(logo);
        Game.tap(340, 620);
        Game.waitFor("menu", () -> Game.state() == Game.MAIN_MENU);
    }

    /**
     * On a larger screen the 360 by 640 canvas is drawn centred, with black around it, and
     * a tap at a button's drawn place selects it.
     */
    @Test
    public void sizeChangedCentresTheCanvas() throws Exception {
        int menuColour = pixel(360, 640, 5, 5);
        Game.canvas.sizeChanged(400, 700);
        try {
            // The offsets are (400 - 360) / 2 = 20 and (700 - 640) / 2 = 30, so (19, 29) lies just
            // above-left of the canvas and (380, 670) just below-right; both must be black.
            assertEquals(0, pixel(400, 700, 19, 29));
            // (25, 35) is the menu's pixel (5, 5) shifted by 20 and 30.
            assertEquals(menuColour, pixel(400, 700, 25, 35));
            assertEquals(0, pixel(400, 700, 380, 670));
            // The far corner of the drawn Options button, 20 and 30 pixels in from the screen's.
            Game.tap(RollerBallCanvas.menuOptionsButton.x + 165 + 20, RollerBallCanvas.menuOptionsButton.y + 50 + 30);
            Game.waitFor("options", () -> Game.state() == Game.OPTIONS);
            Game.key(Game.BACK);
            Game.waitFor("menu", () -> Game.state() == Game.MAIN_MENU);
        } finally {
            // Restores 360 by 640 even after a failed assertion, so later tests' coordinates still
            // hit.
            Game.canvas.sizeChanged(360, 640);
        }
    }
}
