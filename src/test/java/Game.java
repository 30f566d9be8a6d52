/*
 * Boots the real MIDlet once per JVM in a headless emulator with a 360 by 640 screen. Tests push
 * pointer and key events into the canvas and poll its private fields by reflection, always by
 * polling, because the game runs on its own thread. The first start settles the record store
 * folder in phone.home. restart launches a second JVM on that folder, whose main prints what the
 * game loaded, so a test can check what was saved.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test fixture: starts the real MIDlet in MicroEmulator once per JVM (surefire forks one JVM per
 * test class), with the record stores in a new folder, and drives it through the canvas's own
 * callbacks as the host does. The game's state is read from the canvas's fields.
 */
final class Game {

    static final int SPLASH = 0, MAIN_MENU = 2, OPTIONS = 3, TOP_SCORES = 4, HELP = 5, ABOUT = 6, PLAYING = 7,
            GAME_PAUSED = 8, LEVEL_NOT_COMPLETED = 9, LEVEL_COMPLETED = 10, GAME_OVER = 11, CONFIRM_EXIT = 12;
    static final int SELECT = -6, BACK = -7;
    static RollerBallMidlet midlet;
    static RollerBallCanvas canvas;

    private Game() {
    }

    /**
     * Synchronized and guarded by midlet, so later calls return at once. A phone.home already
     * given, as restart passes it, reuses that folder instead of making a new one under target.
     */
    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        if (System.getProperty("phone.home") == null) {
            Files.createDirectories(Paths.get("target"));
            System.setProperty("phone.home", Files.createTempDirectory(Paths.get("target"), "phone").toAbsolutePath().toString());
        }
        System.setProperty("user.home", System.getProperty("phone.home"));
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--resizableDevice", "360", "640",
                "RollerBallMidlet"});
        midlet = (RollerBallMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
    }

    /**
     * Starts the game and leaves the splash for the main menu with a tap.
     */
    static void toMenu() throws Exception {
        start();
        // Only while the splash is still up, since an earlier test in the same JVM may have left
        // it; the tap waits for frame 150.
        if (state() == SPLASH) {
            waitFor("TOUCH TO CONTINUE", () -> intField("frameCount") >= 150);
            tap(180, 320);
            waitFor("main menu", () -> state() == MAIN_MENU);
        }
    }

    /**
     * A missing field name becomes an AssertionError, so the test fails with the cause.
     */
    static Object get(String name) {
        try {
            Field field = RollerBallCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field field = RollerBallCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int intField(String name) {
        return ((Number) get(name)).intValue();
    }

    static int state() {
        return intField("gameState");
    }

    /**
     * Polls every 10 ms for up to 20 seconds; the timeout message names what was awaited and the
     * state at that moment.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Waits past the 19 frames in which the pause menu and the exit question ignore input.
     */
    static void waitForMenuSlide() throws InterruptedException {
        waitFor("slide-in", () -> intField("frameCount") > 20);
    }

    /**
     * Calls the canvas straight from the test thread, as the host's event thread would.
     */
    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    static void tap(TouchButton button) {
        // 10 pixels in from the top-left corner, so any image larger than 10 by 10 takes the tap.
        tap(button.x + 10, button.y + 10);
    }

    /**
     * Presses a key, waits until the game thread takes it, then releases it.
     */
    static void key(int code) throws InterruptedException {
        // The release waits for pendingKey to fall back to 0, so the game thread has taken the
        // press before the release reaches it.
        canvas.keyPressed(code);
        waitFor("key " + code, () -> intField("pendingKey") == 0);
        canvas.keyReleased(code);
    }

    /**
     * Holds a key for about the given number of frames while aiming.
     */
    static void hold(int code, int frames) throws InterruptedException {
        canvas.keyPressed(code);
        // Counts 25 ms per frame, so 10 frames hold the key for 250 ms.
        Thread.sleep(frames * 25L);
        canvas.keyReleased(code);
    }

    static void waitForRest() throws InterruptedException {
        // Also done when the game has left PLAYING, for a shot that ended the level.
        waitFor("ball to stop", () -> state() != PLAYING || intField("subState") == 1);
    }

    /**
     * Aims by pressing beside the ball, opposite the target, and shoots with a drag of the given
     * length from the ball (25 to 50 launches at 12 to 25).
     */
    static void drag(int targetX, int targetY, int length) throws InterruptedException {
        int ballX = intField("ballX"), ballY = intField("ballY");
        // The distance is floored at 1, so a target on the ball itself doesn't divide by zero and
        // the press lands on the ball.
        double d = Math.max(1, Math.hypot(targetX - ballX, targetY - ballY));
        // Steps length pixels back from the ball along the target's direction: ball (180, 350),
        // target (180, 250) and length 30 give d 100 and a press at (180, 380).
        int x = (int) Math.round(ballX - (targetX - ballX) * length / d);
        int y = (int) Math.round(ballY - (targetY - ballY) * length / d);
        canvas.pointerPressed(x, y);
        canvas.pointerDragged(x, y);
        canvas.pointerReleased(x, y);
        // Waits for the ball to roll (subState 2) or for the level to end, then for the ball to
        // stop.
        waitFor("shot", () -> intField("subState") == 2 || state() != PLAYING);
        waitForRest();
    }

    /**
     * Counts every pickup as taken, then taps the ball: a shot with no power ends the level.
     */
    static void finishLevel() throws InterruptedException {
        waitForRest();
        set("remaining", 0);
        // Waiting for rest first makes the tap land where the ball stopped.
        tap(intField("ballX"), intField("ballY"));
        waitFor("level end", () -> state() != PLAYING);
    }

    /**
     * Starts the game again in a new JVM on the same record stores and returns what it loaded.
     */
    static String restart() throws Exception {
        // Uses the same java binary and class path, headless AWT, the parent's phone.home, and
        // Game as the main class. stderr is merged into stdout, so one read drains both.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Dphone.home=" + System.getProperty("phone.home"), "Game").redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Keeps only lines that start with the loaded prefix, minus its 7 characters; the
                // loop ends when the child's output closes.
                if (line.startsWith("loaded ")) {
                    out.append(line.substring(7));
                }
            }
        }
        process.waitFor();
        return out.toString();
    }

    /**
     * The five top-score names, then the five scores.
     */
    static String table() {
        return java.util.Arrays.toString((Object[]) get("scoreNames")) + java.util.Arrays.toString((int[]) get("scores"));
    }

    /**
     * The restarted game: prints the scores and settings that its start loaded, and whether the
     * splash tune plays.
     */
    public static void main(String[] args) throws Exception {
        start();
        // players[0] is the splash tune; the result is true only when it exists and is STARTED.
        javax.microedition.media.Player splash = ((javax.microedition.media.Player[]) get("players"))[0];
        System.out.println("loaded " + table() + " settings "
                + java.util.Arrays.toString((byte[]) get("settings")) + " splash tune "
                + (splash != null && splash.getState() == javax.microedition.media.Player.STARTED));
        // Exits explicitly so that restart's read reaches the end of the stream.
        System.exit(0);
    }

    static final int KEY_NUM2 = Canvas.KEY_NUM2, KEY_NUM4 = Canvas.KEY_NUM4, KEY_NUM5 = Canvas.KEY_NUM5,
            KEY_NUM6 = Canvas.KEY_NUM6, KEY_NUM8 = Canvas.KEY_NUM8;
}
