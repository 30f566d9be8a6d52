/*
 * Plays the first positions of a new game: shots by drag and by keys, the screens after a
 * completed or timed-out level, and pausing. Time is forced by moving levelStartTime back, since a
 * level allows 180 s. Each test begins at position 1 with 10 pickups, reached from wherever the
 * previous test left the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {

    @Before
    public void newGame() throws Exception {
        Game.toMenu();
        // An earlier test may have left play running: BACK pauses it, and the centre tap on the
        // pause menu goes to the main menu.
        if (Game.state() != Game.MAIN_MENU) {
            Game.key(Game.BACK);
            Game.waitForMenuSlide();
            Game.tap(180, 320);
            Game.waitFor("menu", () -> Game.state() == Game.MAIN_MENU);
        }
        Game.tap(RollerBallCanvas.menuNewGameButton);
        Game.waitFor("play", () -> Game.state() == Game.PLAYING && Game.intField("level") == 1);
        assertEquals(10, Game.intField("remaining"));
    }

    private static long timeLeft() {
        return ((Number) Game.get("timeLeft")).longValue();
    }

    /** A drag shot rolls over a star and scores it; the keys turn, charge and shoot. */
    @Test
    public void dragAndKeyShotsRollAndCollect() throws Exception {
        Game.drag(225, 280, 30);
        int score = Game.intField("score");
        assertTrue("star taken", score >= 10);
        // Holds only if every pickup so far scored 10: score / 10 must equal 10 minus the pickups
        // still remaining.
        assertEquals(10 - Game.intField("remaining"), score / 10);
        assertTrue(timeLeft() > 170 && timeLeft() <= 180);

        int angle = Game.intField("angle"), x = Game.intField("ballX"), y = Game.intField("ballY");
        // Key 4 held for five frames turns the aim; key 5 held and then released charges and
        // fires.
        Game.hold(Game.KEY_NUM4, 5);
        assertNotEquals(angle, Game.intField("angle"));
        Game.hold(Game.KEY_NUM5, 10);
        Game.waitForRest();
        assertTrue("ball moved", Game.intField("ballX") != x || Game.intField("ballY") != y);
    }

    /** NEXT LEVEL and Continue go on to the next position; after time up, YES and Continue replay it. */
    @Test
    public void levelEndsLeadOnOrReplay() throws Exception {
        Game.finishLevel();
        assertEquals(Game.LEVEL_COMPLETED, Game.state());
        // Bottom-left is NEXT LEVEL; after the second level, bottom-right goes to the menu, where
        // Continue opens the following position.
        Game.tap(20, 620);
        Game.waitFor("position 2", () -> Game.state() == Game.PLAYING && Game.intField("level") == 2);
        Game.finishLevel();
        Game.tap(340, 620);
        Game.waitFor("menu", () -> Game.state() == Game.MAIN_MENU);
        Game.tap(RollerBallCanvas.menuContinueButton);
        Game.waitFor("position 3", () -> Game.state() == Game.PLAYING && Game.intField("level") == 3);
        int items = Game.intField("remaining");

        // 180 s back uses up the whole level time, so the game reports the level not completed.
        Game.set("levelStartTime", System.currentTimeMillis() - 180000);
        Game.waitFor("times up", () -> Game.state() == Game.LEVEL_NOT_COMPLETED);
        Game.tap(20, 620);
        // timeLeft above 170 shows the clock restarted, while the position stays 3.
        Game.waitFor("replay", () -> Game.state() == Game.PLAYING && timeLeft() > 170);
        assertEquals(3, Game.intField("level"));
        Game.set("levelStartTime", System.currentTimeMillis() - 180000);
        Game.waitFor("times up", () -> Game.state() == Game.LEVEL_NOT_COMPLETED);
        Game.tap(340, 620);
        Game.waitFor("menu", () -> Game.state() == Game.MAIN_MENU);
        Game.tap(RollerBallCanvas.menuContinueButton);
        Game.waitFor("replay", () -> Game.state() == Game.PLAYING && timeLeft() > 170);
        assertEquals(3, Game.intField("level"));
        // The replay through Continue brings back every pickup the position had at its start.
        assertEquals(items, Game.intField("remaining"));
    }

    /** Back while rolling pauses; RESUME and Continue keep the time left; hideNotify pauses and stops the tune, which the next resume releases. */
    @Test
    public void pauseKeepsTheTimeLeft() throws Exception {
        // A press, drag and release at one point fire a shot, which is then seen rolling as
        // subState 2.
        Game.canvas.pointerPressed(180, 350);
        Game.canvas.pointerDragged(180, 350);
        Game.canvas.pointerReleased(180, 350);
        Game.waitFor("rolling", () -> Game.intField("subState") == 2);
        Game.key(Game.BACK);
        assertEquals(Game.GAME_PAUSED, Game.state());
        Game.waitForMenuSlide();
        long left = timeLeft();
        Thread.sleep(1500);
        Game.tap(180, 280);
        Game.waitFor("resume", () -> Game.state() == Game.PLAYING);
        assertEquals(2, Game.intField("subState"));
        // If the 1.5 s paused were counted, at least one second would be lost; one second of slack
        // allows for a tick in between.
        assertTrue(timeLeft() >= left - 1);

        Game.key(Game.BACK);
        Game.waitForMenuSlide();
        // The centre tap on the pause menu goes to the main menu.
        Game.tap(180, 320);
        Game.waitFor("menu", () -> Game.state() == Game.MAIN_MENU);
        Thread.sleep(1500);
        Game.tap(RollerBallCanvas.menuContinueButton);
        Game.waitFor("continue", () -> Game.state() == Game.PLAYING);
        Thread.sleep(100);
        assertTrue(timeLeft() >= left - 1);

        ((byte[]) Game.get("settings"))[0] = 1;
        // Sound was turned on directly, so the resume below starts the in-play tune.
        Game.key(Game.BACK);
        Game.waitForMenuSlide();
        Game.tap(180, 280);
        Game.waitFor("resume", () -> Game.state() == Game.PLAYING);
        Player tune = ((Player[]) Game.get("players"))[1];
        assertEquals(Player.STARTED, tune.getState());
        Game.canvas.hideNotify();
        assertEquals(Game.GAME_PAUSED, Game.state());
        assertNotEquals(Player.STARTED, tune.getState());
        Game.waitForMenuSlide();
        Game.tap(180, 280);
        Game.waitFor("resume", () -> Game.state() == Game.PLAYING);
        assertEquals(Player.STARTED, ((Player[]) Game.get("players"))[1].getState());
        assertEquals("the stopped tune is released", Player.CLOSED, tune.getState());
    }
}
