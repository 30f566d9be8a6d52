/*
 * Drives game over into the top-five table: the name box, its OK and CANCEL commands, the stored
 * order, and RESET from Top Scores. Scores are forced by setting level and score during position
 * 1. The table is also read from a restarted JVM to show that it was saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run in name order, so the empty table is checked first and the later tests start from the
 * three entries it stores.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest {

    @Before
    public void menu() throws Exception {
        Game.toMenu();
        assertEquals(Game.MAIN_MENU, Game.state());
    }

    /** Plays position 1 but ends it as the last position, with the given score, and leaves GAME OVER with MENU. */
    private static void gameOverWith(int score) throws Exception {
        Game.tap(RollerBallCanvas.menuNewGameButton);
        Game.waitFor("play", () -> Game.state() == Game.PLAYING);
        // With level 15, finishing counts as the last position, so GAME OVER follows.
        Game.set("level", 15);
        Game.set("score", score);
        Game.finishLevel();
        assertEquals(Game.GAME_OVER, Game.state());
        Game.tap(340, 620);
        // A non-null nameBox means the score qualified and its box must be showing; otherwise the
        // game must go straight to the menu.
        Game.waitFor("name box or menu", () -> Game.get("nameBox") != null
                ? Game.midlet.display.getCurrent() == Game.get("nameBox") : Game.state() == Game.MAIN_MENU);
    }

    private static void answer(String name, String command) throws InterruptedException {
        TextBox box = (TextBox) Game.get("nameBox");
        box.setString(name);
        Game.canvas.commandAction((Command) Game.get(command), box);
        // An accepted answer clears nameBox and the canvas returns; a refused one keeps the box on
        // screen.
        Game.waitFor("screen", () -> Game.midlet.display.getCurrent() == (Game.get("nameBox") == null ? Game.canvas : box));
    }

    private static String restartedTable() throws Exception {
        // Drops the settings part, leaving the names and the scores.
        return Game.restart().replaceAll(" settings.*", "");
    }

    /** A high score asks for a name, refuses an empty one, and stores it in order (ties below). */
    @Test
    public void gameOverAsksForTheNameAndStoresTheScoreInOrder() throws Exception {
        assertEquals("[None, None, None, None, None][0, 0, 0, 0, 0]", Game.table());
        gameOverWith(500);
        answer("", "okCommand");
        assertNotNull(Game.get("nameBox"));
        assertEquals(Game.GAME_OVER, Game.state());
        answer("ANNA", "okCommand");
        assertEquals(Game.MAIN_MENU, Game.state());
        gameOverWith(600);
        answer("BEN", "okCommand");
        // A second 500 ranks below the earlier 500, so CARL follows ANNA.
        gameOverWith(500);
        answer("CARL", "okCommand");
        String expected = "[BEN, ANNA, CARL, None, None][600, 500, 500, 0, 0]";
        assertEquals(expected, Game.table());
        assertEquals(expected, restartedTable());
    }

    /** CANCEL keeps the table, and a score not above the fifth goes straight to the menu. */
    @Test
    public void nameBoxCancelOrLowScoreLeavesTheTable() throws Exception {
        String before = Game.table();
        gameOverWith(300);
        answer("DORA", "cancelCommand");
        assertEquals(Game.MAIN_MENU, Game.state());
        // The fifth score left by the first test is 0, and a score equal to it isn't above it, so
        // no box is made.
        gameOverWith(((int[]) Game.get("scores"))[4]);
        assertNull(Game.get("nameBox"));
        assertEquals(Game.MAIN_MENU, Game.state());
        assertEquals(before, Game.table());
    }

    /** Top Scores shows the stored table; RESET clears it for good; BACK returns. */
    @Test
    public void topScoresResetClearsTheStore() throws Exception {
        Game.tap(RollerBallCanvas.menuHighScoreButton);
        Game.waitFor("top scores", () -> Game.state() == Game.TOP_SCORES);
        assertEquals(Game.table(), restartedTable());
        Game.tap(340, 620);
        Game.waitFor("menu", () -> Game.state() == Game.MAIN_MENU);
        Game.tap(RollerBallCanvas.menuHighScoreButton);
        Game.waitFor("top scores", () -> Game.state() == Game.TOP_SCORES);
        // The bottom-left tap is RESET, which returns to the menu.
        Game.tap(20, 620);
        Game.waitFor("reset", () -> Game.state() == Game.MAIN_MENU);
        assertArrayEquals(new int[5], (int[]) Game.get("scores"));
        assertEquals("[None, None, None, None, None][0, 0, 0, 0, 0]", restartedTable());
    }
}
