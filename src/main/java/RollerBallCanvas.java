/*
 * A full-screen MIDP game screen for a ball-shooting puzzle. The player aims a ball by dragging or
 * with keys, and the ball bounces around a tiled board. Touching stars, diamonds and single
 * diamonds collects them, bouncing off boxes collects those, and holes and mines cost points. One
 * game thread runs `run()` about every 25 ms: it advances whatever `gameState` selects, then
 * repaints. Key and pointer callbacks mostly just store a code in `pendingKey`, which that loop
 * passes to `handleInput()`. Level art, tile grids and object positions load lazily in
 * `setupLevel()`. Scores and settings persist in two RMS record stores, and everything is drawn on
 * a fixed 360x640 logical canvas centred on the real screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the Runnable for its own game thread and as the CommandListener for the high-score
 * name box. Nearly all state is static, so the game thread, the image-loading thread and the event
 * thread that delivers key and pointer callbacks all read and write the same fields.
 */
public class RollerBallCanvas extends GameCanvas implements Runnable, CommandListener {

    /**
     * Values of `gameState`. `run()`, `paint()`, `handleInput()` and the pointer handlers each
     * switch on these, so a new state needs a case in each place that should react to it.
     */
    private static final int SPLASH = 0;
    private static final int LOADING = 1;
    private static final int MAIN_MENU = 2;
    private static final int OPTIONS = 3;
    private static final int TOP_SCORES = 4;
    private static final int HELP = 5;
    private static final int ABOUT = 6;
    private static final int PLAYING = 7;
    private static final int GAME_PAUSED = 8;
    private static final int LEVEL_NOT_COMPLETED = 9;
    private static final int LEVEL_COMPLETED = 10;
    private static final int GAME_OVER = 11;
    private static final int CONFIRM_EXIT = 12;
    /**
     * Static so that the static `vibrate()` can reach the display; set once in the constructor
     * before any other use.
     */
    private static RollerBallMidlet midlet;
    private Thread gameThread;
    /**
     * `canvasWidth` and `canvasHeight` are the fixed logical size. `offsetX` and `offsetY` centre
     * it on the real screen and go negative when the screen is smaller. While `gameState` is
     * PLAYING, `subState` 1 means aiming and 2 means the ball is moving.
     */
    private static int screenWidth, screenHeight, canvasWidth, canvasHeight, gameState, subState, offsetX, offsetY;
    private static long frameStart, frameTime;
    /**
     * Used only for the random deflection a fan gives the ball.
     */
    private Random random;
    // 6 = select, 7 = back, otherwise the numeric key code
    private static int pendingKey = 0;
    /**
     * Built on the image-loading thread, so they can still be null for the first frames.
     * `onStateChanged()` repositions the menu buttons each time the main menu is entered.
     */
    public static TouchButton menuContinueButton, menuNewGameButton, menuOptionsButton, menuHighScoreButton, menuHelpButton,
            menuAboutButton, menuExitButton, soundOnButton, soundOffButton,
            vibrationOnButton, vibrationOffButton;
    private static Image nameImage, titleImage, fontImages[], menuBg, leftArrow, rightArrow, optionStripe, aboutLogo,
            splashLogo, helpImg;
    private static Sprite optionTopSprite;
    /**
     * `menuCount` is the number of key-selectable entries: 6 with Continue, 5 without and 3 on the
     * pause menu. `menuIndex` wraps within that count. `helpPage` runs from 0 to 2.
     */
    private static int menuCount, menuIndex, helpPage;
    /**
     * `showContinue` adds the Continue button to the main menu. `aimed` records that a shot was
     * set up since the last `resetBall()`, and `keyReleased()` launches only when it is set.
     */
    private static boolean showContinue, aimed;
    /**
     * Each byte is 0 or 1. `playMusic()` plays only when the sound byte is 1, and `vibrate()` acts
     * only when the vibration byte is 1.
     */
    private static byte settings[] = new byte[2]; //[0]=> sound, [1]=> vibration,
    private static String helpTexts[], bonusLabels[];
    /**
     * Per-world and per-obstacle images are loaded lazily by `setupLevel()` and kept once loaded.
     */
    private static Image band, ball, tiles[], stars[], boxes[], worldFrames[], worldImages[], ballShadow,
            diamonds[], singleDiamonds[], hole, mines[], blast, fan;
    private static Sprite ballSprite;
    /**
     * `frameCount` doubles as a timer that state changes reset, driving slide-in animations and
     * input delays. `animCount` cycles from 0 to 20. `level` is a 1-based position in
     * `levelOrder`. `lastLevel` lets an unchanged level skip reloading its grid, and `worldIndex`
     * runs from 0 to 2.
     */
    private static int frameCount, animCount, level, lastLevel, worldIndex;
    /**
     * 12 rows by 10 columns of tile codes. 0 is empty, and 1 to 3 are solid tiles that index
     * `tiles`.
     */
    private static byte grid[][];
    private static int starX[], starY[];
    /**
     * The state arrays for stars, boxes, diamonds and single diamonds share one rule. A value of 0
     * or more means visible and picks the image variant. From -10 up to -2 the item has just been
     * taken: its score label floats upward one pixel per tick. At -1 it is gone.
     */
    private static byte starState[], starCount;
    /**
     * `bonus50X` and `bonus50Y` hold the boxes, whose collision treats each as a square
     * `boxWidths[state]` wide centred on its point.
     */
    private static int bonus50X[], bonus50Y[], boxWidths[];
    private static byte bonus50State[], bonus50Count;
    /**
     * Capacities are fixed: 10 diamonds, 24 single diamonds, 108 stars and 100 boxes.
     * `loadLevelObjects()` stops reading once a kind fills up.
     */
    private static int diamondX[], diamondY[];
    private static byte diamondState[], diamondCount;
    private static int singleX[], singleY[];
    private static byte singleState[], singleCount;
    private static int mineX[], mineY[];
    /**
     * A `mineState` of 0 or 1 picks the mine image. A value below -1 means the blast animation is
     * running, with `mineFrame` counting its ten frames, and -1 means destroyed.
     */
    private static byte mineState[], mineFrame[], mineCount;
    private static int fanX[], fanY[];
    /**
     * -1 marks an empty fan slot. Otherwise the value is the animation frame, from 0 to 2.
     */
    private static byte fanState[];
    /**
     * A `holeX` of -1 marks an unused slot. There are 2 slots normally and 8 once level 15 has
     * been reached.
     */
    private static int holeX[], holeY[];
    /**
     * `savedX` and `savedY` are where the ball was two ticks ago, and a negative `savedX` flags a
     * ball sitting in a hole. The ball moves in straight segments: its position is (`startX`,
     * `startY`) plus `travelDist` pixels along `angle` (degrees, y down). `power` is pixels per
     * tick, `remaining` counts collectibles left, and `boardX` and `boardY` are the board's
     * top-left corner.
     */
    private static int savedX, savedY, remaining, tileW, tileH, ballX, ballY, startX, startY, travelDist, angle, power,
            powerTick, radius, boardX = 30, boardY = 84, aimX1, aimY1, aimX2, aimY2;
    /**
     * `levelTime`, `timeLeft` and `elapsedOffset` are whole seconds, while `levelStartTime` is a
     * millisecond clock reading taken when play last started or resumed.
     */
    private static long timeLeft, levelStartTime, elapsedOffset, levelTime;
    /**
     * Maps play order to level file numbers: `level` 3 loads `LEVEL5.txt` and `xandy5.txt`. Its
     * length of 15 also marks the final level.
     */
    private int levelOrder[] = {1, 2, 5, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    private TextBox nameBox;
    private Command okCommand, cancelCommand;
    private String playerName;
    /**
     * Parallel arrays kept sorted from highest to lowest score. Slot `i` is stored as record `i +
     * 1`.
     */
    private String scoreNames[] = {"", "", "", "", ""};
    private int score, scores[] = {0, 0, 0, 0, 0};
    /**
     * A shared handle that each persistence method opens and closes itself.
     */
    private RecordStore recordStore;
    /**
     * `players[0]` plays the splash tune and `players[1]` the in-game music.
     */
    private static Player players[];
    /**
     * The splash stream is kept and reused by `playMusic(0)`. `playMusic(1)` replaces it with a
     * fresh background stream on each call.
     */
    private static InputStream midiStream;
    /**
     * The home button shown during play. Releasing on it acts as the back key, which pauses the
     * game.
     */
    private static TouchButton menuButton;
    /**
     * Set when a press lands within 80 px of the ball while aiming. Cleared on every release
     * during play.
     */
    private boolean dragging;
    /**
     * Glyph advance widths in pixels, one row per font type, indexed by character code minus 33,
     * so entry 0 is '!'. `drawText()` uses these both to measure lines and to step between glyphs.
     */
    private static final int fontWidths[][] =
            {
                    {5, 8, 14, 10, 11, 12, 5, 7, 7, 7, 11, 5, 9, 5, 11, 12, 5, 11, 11, 11, 11, 11, 12, 11, 12, 5, 5, 10, 8, 10,
                            11, 13, 13, 13, 12, 13, 12, 12, 13, 12, 5, 8, 12, 11, 15, 14, 14, 12, 14, 12, 12, 13, 12, 12,
                            15, 14, 14, 12, 8, 11, 8, 13, 10, 6, 11, 10, 10, 10, 10, 9, 10, 10, 5, 7, 10, 5, 13, 10, 11, 10, 10,
                            8, 10, 9, 10, 10, 14, 11, 10, 10, 8, 5, 8, 10, 0, 0}
            };
    /**
     * For font type `f`, entry `2f` is the column pitch of the glyph sheet and `2f+1` is the row
     * height. Glyph `c` sits in column `c >> 4` and row `c & 15`.
     */
    private static final int fontHeights[] = {15, 18};

    /**
     * Loads scores and settings before any audio, because `playMusic(0)` reads the sound setting.
     * An image that fails to load ends the try block silently, but the game thread still starts.
     * Example: a 240x320 screen gives offsets (-60, -160), so the logical canvas is centred and
     * cropped.
     */
    public RollerBallCanvas(RollerBallMidlet midlet) {
        super(false);
        setFullScreenMode(true);
        RollerBallCanvas.midlet = midlet;
        random = new Random();
        screenWidth = getWidth();
        screenHeight = getHeight();
        canvasWidth = 360;
        canvasHeight = 640;
        offsetX = (screenWidth - canvasWidth) >> 1;
        offsetY = (screenHeight - canvasHeight) >> 1;

        loadScores();
        loadSettings();

        try {
            splashLogo = Image.createImage("/res360x640/nextwavelogo.png");
            // Created before `playMusic(0)` runs, since that call stores into `players[0]`.
            players = new Player[2];
            menuBg = Image.createImage("/res360x640/menuBg1.png");
            fontImages = new Image[1];
            fontImages[0] = Image.createImage("/res360x640/font0.png");
            nameImage = Image.createImage("/res360x640/name.png");
            titleImage = Image.createImage("/res360x640/name1.png");
            // The splash stays in its waiting phase until the background loader started next sets
            // `frameCount` to 50.
            gameState = SPLASH;
            loadImages();
            playMusic(0);
        } catch (Exception exception) {
        }
        startThread();
    }

    private void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Hands the display to a 10-character text box. From then on `commandAction()` receives its
     * result, and the canvas gets no input until it is made current again.
     */
    public final void showNameEntry() {
        nameBox = new TextBox("Enter Your Name", "", 10, TextField.ANY);
        nameBox.setTicker(new Ticker("You Got High Score!"));
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("CANCEL", Command.CANCEL, 1);
        nameBox.addCommand(okCommand);
        nameBox.addCommand(cancelCommand);
        nameBox.setCommandListener(this);
        midlet.display.setCurrent(nameBox);
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        // OK with empty text returns at once and leaves the box on screen. OK with text records
        // and saves the score. Cancel drops the score. Both OK-with-text and Cancel end on the
        // main menu without Continue.
        if (command == okCommand) {
            if (nameBox.getString() != null && nameBox.getString().length() > 0) {
                playerName = nameBox.getString();
                nameBox.removeCommand(okCommand);
                nameBox.removeCommand(cancelCommand);
                okCommand = null;
                cancelCommand = null;
                nameBox = null;
                insertScore();
                saveScores();
            } else {
                return;
            }

        } else if (command == cancelCommand) {
            nameBox.removeCommand(okCommand);
            nameBox.removeCommand(cancelCommand);
            okCommand = null;
            cancelCommand = null;
            nameBox = null;
        } else {
            return;
        }

        showContinue = false;
        gameState = MAIN_MENU;
        onStateChanged();
        midlet.display.setCurrent(midlet.canvas);
    }

    /**
     * A score must strictly beat the lowest stored score to qualify, so a tie with fifth place is
     * not recorded. A non-qualifying score goes straight to the main menu.
     */
    public final void checkHighScore(int s) {
        if (s > scores[4]) {
            score = s;
            showNameEntry();
        } else {
            showContinue = false;
            gameState = MAIN_MENU;
            onStateChanged();
            midlet.display.setCurrent(midlet.canvas);
        }
    }

    /**
     * Overwrites the last slot, then bubbles the new entry upward. Example: scores
     * {500,300,200,100,50} and a new 250. Slot 4 becomes 250. Swapping with 100 gives
     * {..,200,250,100}, swapping with 200 gives {500,300,250,200,100}, and 300 stops it. An equal
     * score stays below the existing one.
     */
    private final void insertScore() {
        int last = 4;
        if (score > scores[last]) {
            scores[last] = score;
            scoreNames[last] = playerName;

            for (int i = 4; i > 0; i--) {
                if (scores[i] > scores[i - 1]) {
                    scores[i] = scores[i - 1];
                    scoreNames[i] = scoreNames[i - 1];
                    scores[i - 1] = score;
                    scoreNames[i - 1] = playerName;
                } else {
                    // Setting `i` to 0 ends the loop after the decrement, since no higher slot can
                    // be smaller.
                    i = 0;
                }
            }
        }
    }

    /**
     * A new store is seeded with five records of score 0 and name "None", which get IDs 1 to 5.
     * Otherwise each record ID `n` is read back into slot `n - 1`. Any failure is swallowed,
     * leaving the in-memory defaults.
     */
    private final void loadScores() {
        try {
            recordStore = RecordStore.openRecordStore("SCORE", true);
            if (recordStore.getNumRecords() == 0) {
                int i;
                // Record layout: `writeInt` score followed by `writeUTF` name. `saveScores()` and
                // `resetScores()` write this same layout.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(60);
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeInt(0);
                dataOutputStream.writeUTF("None");
                dataOutputStream.flush();
                dataOutputStream.close();
                byte[] bArray = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();

                for (i = 0; i < 5; i++) {
                    scores[i] = 0;
                    scoreNames[i] = "None";
                    recordStore.addRecord(bArray, 0, bArray.length);
                }
            } else {
                for (int i = recordStore.getNextRecordID() - 1; i > 0; i--) {
                    byte[] bArray = recordStore.getRecord(i);
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bArray, 0, bArray.length));
                    scores[i - 1] = dataInputStream.readInt();
                    scoreNames[i - 1] = dataInputStream.readUTF();
                    dataInputStream.close();
                }
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Overwrites records 1 to 5 in place with the default entry, which needs the records
     * `loadScores()` created. The arrays are cleared as it goes, so a failure part way leaves
     * memory and store matching up to that slot.
     */
    private final void resetScores() {
        try {
            recordStore = RecordStore.openRecordStore("SCORE", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(60);
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(0);
            dataOutputStream.writeUTF("None");
            dataOutputStream.flush();
            dataOutputStream.close();
            byte[] bArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();

            for (int i = 1; i < 6; i++) {
                scores[i - 1] = 0;
                scoreNames[i - 1] = "None";
                recordStore.setRecord(i, bArray, 0, bArray.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites all five records from the arrays, one record per slot. Errors are swallowed, so a
     * failed save leaves only the in-memory table updated.
     */
    private final void saveScores() {
        try {
            recordStore = RecordStore.openRecordStore("SCORE", true);
            for (int i = 1; i < 6; i++) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(60);
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeInt(scores[i - 1]);
                dataOutputStream.writeUTF(scoreNames[i - 1]);
                dataOutputStream.flush();
                dataOutputStream.close();
                byte[] bArray = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
                recordStore.setRecord(i, bArray, 0, bArray.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * On first run the store gets the current array, which is all zeros (sound off, vibration
     * off). Later runs replace the array object with record 1.
     */
    private final void loadSettings() {
        try {
            recordStore = RecordStore.openRecordStore("SETTING1", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(settings, 0, settings.length);
            } else {
                settings = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes record 1, which `loadSettings()` created. It is called when leaving Options and just
     * before exit.
     */
    private final void saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore("SETTING1", true);
            recordStore.setRecord(1, settings, 0, settings.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing unless sound is on. Both tunes loop without end (loop count -1). Only the
     * background case closes the earlier player before creating a new one.
     */
    public final void playMusic(int i) {
        if (settings[0] != 1) {
            return;
        }
        switch (i) {
            case 0:
                if (midiStream == null) {
                    midiStream = getClass().getResourceAsStream("/res360x640/splash.mid");
                }
                try {
                    players[i] = Manager.createPlayer(midiStream, "audio/midi");
                    players[i].setLoopCount(-1);
                    players[i].start();
                } catch (Exception exception) {
                }
                break;

            case 1:
                midiStream = getClass().getResourceAsStream("/res360x640/backgroundMusic.mid");
                try {
                    if (players[i] != null) {
                        players[i].close();
                    }
                    players[i] = Manager.createPlayer(midiStream, "audio/midi");
                    players[i].setLoopCount(-1);
                    players[i].start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * A 300 ms vibration, skipped when vibration is off.
     */
    public static void vibrate() {
        if (settings[1] != 1) {
            return;
        } else {
            midlet.display.vibrate(300);
        }
    }

    /**
     * Stops only players in the STARTED state and does not close them. `playMusic(1)` closes the
     * old background player when it replaces it.
     */
    public static void stopMusic() {
        try {
            if (players[0] != null && players[0].getState() == Player.STARTED) {
                players[0].stop();
            }
            if (players[1] != null && players[1].getState() == Player.STARTED) {
                players[1].stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads most shared art on a separate thread so the splash can draw meanwhile. Results are
     * published through the static setters. An exception skips everything after it, including the
     * final `setFrameCounter` call, and is swallowed.
     */
    private static void loadImages() {
        Thread thread = new Thread() {
            @Override
            public final void run() {
                try {
                    int length;
                    // The null checks keep buttons from being rebuilt if this runs again.
                    if (menuContinueButton == null) {
                        menuContinueButton = new TouchButton(0, 0, "/res360x640/continue0.png", "/res360x640/continue1.png");
                        menuNewGameButton = new TouchButton(0, 0, "/res360x640/newgame0.png", "/res360x640/newgame1.png");
                        menuHighScoreButton = new TouchButton(0, 0, "/res360x640/highscore0.png", "/res360x640/highscore1.png");
                        menuOptionsButton = new TouchButton(0, 0, "/res360x640/option0.png", "/res360x640/option1.png");
                        menuHelpButton = new TouchButton(0, 0, "/res360x640/help0.png", "/res360x640/help1.png");
                        menuAboutButton = new TouchButton(0, 0, "/res360x640/about0.png", "/res360x640/about1.png");
                        menuExitButton = new TouchButton(235, 605, "/res360x640/exit0.png", "/res360x640/exit1.png");
                    }
                    if (soundOnButton == null) {
                        // Each on/off pair shares one position and the Options screen draws one of
                        // the two. On 360x640 the sound button sits at (99, 267) and the vibration
                        // button at (76, 332).
                        soundOnButton = new TouchButton((getCanvasWidth() - 161) >> 1, (getCanvasHeight() - 106) >> 1,
                                "/res360x640/soundon0.png", "/res360x640/soundon1.png");
                        soundOffButton = new TouchButton((getCanvasWidth() - 161) >> 1, (getCanvasHeight() - 106) >> 1,
                                "/res360x640/soundoff0.png", "/res360x640/soundoff1.png");
                        vibrationOnButton = new TouchButton((getCanvasWidth() - 207) >> 1, soundOffButton.y + 65,
                                "/res360x640/vibrationon0.png", "/res360x640/vibrationon1.png");
                        vibrationOffButton = new TouchButton((getCanvasWidth() - 207) >> 1, soundOffButton.y + 65,
                                "/res360x640/vibrationoff0.png", "/res360x640/vibrationoff1.png");
                    }
                    setLeftArrow(Image.createImage("/res360x640/leftArrow.png"));
                    setRightArrow(Image.createImage("/res360x640/rightArrow.png"));
                    Image.createImage("/res360x640/nums.png");
                    setBand(Image.createImage("/res360x640/band.png"));
                    setBall(Image.createImage("/res360x640/ball.png"));
                    // The collision radius is 2 px less than half the ball image width.
                    setRadius((getBall().getWidth() >> 1) - 2);
                    // Slot 0 stays null because grid code 0 means an empty cell. Only codes 1 to 3
                    // are drawn.
                    setTiles(new Image[4]);
                    length = getTiles().length;
                    for (byte i = 1; i < length; i++) {
                        getTiles()[i] = Image.createImage("/res360x640/tile" + i + ".png");
                    }

                    // Every tile is taken to be the size of `tile1`. Board collision and drawing
                    // use these values.
                    setTileWidth(getTiles()[1].getWidth());
                    setTileHeight(getTiles()[1].getHeight());
                    setStars(new Image[3]);
                    length = getStars().length;
                    for (byte i = 0; i < length; i++) {
                        getStars()[i] = Image.createImage("/res360x640/star" + i + ".png");
                    }
                    setBoxes(new Image[3]);
                    int boxCount = getBoxes().length;
                    // Box image widths are kept because collision treats each box as a square of
                    // that width.
                    setBoxWidths(new int[boxCount]);
                    for (byte i = 0; i < boxCount; i++) {
                        getBoxes()[i] = Image.createImage("/res360x640/box" + i + ".png");
                        getBoxWidths()[i] = getBoxes()[i].getWidth();
                    }
                    Image ballMarkerImage = Image.createImage("/res360x640/arrow.png");
                    // Frames of 29x30 px used as the direction marker while aiming. `paint()`
                    // picks a frame and a rotation from `angle`.
                    setBallSprite(new Sprite(ballMarkerImage, 29, 30));
                    Image.createImage("/res360x640/timeBar.png");
                    setOptionTop(new Sprite(Image.createImage("/res360x640/optionTop.png")));
                    setOptionStripe(Image.createImage("/res360x640/optionStripe.png"));
                    setBallShadow(Image.createImage("/res360x640/ballShadow.png"));
                    setMenuButton(new TouchButton(getCanvasWidth() - 120, (getCanvasHeight() - 158),
                            "/res360x640/home0.png", "/res360x640/home1.png"));
                    // lets the splash screen leave its waiting phase
                    setFrameCounter(50);
                } catch (Exception e) {
                }
            }
        };
        thread.start();
    }

    /**
     * Builds the level at position `level` and starts play. Art loads by world and obstacle kind,
     * the grid and objects load from files, every item's state is reset, and the ball goes to the
     * level's start point. Out-of-range levels are clamped to 1. The world comes from the
     * position: levels 1 to 5 are world 0, 6 to 10 world 1 and 11 to 15 world 2.
     */
    private final void setupLevel() {
        if (level > levelOrder.length) {
            level = 1;
        }

        if (level < 1) {
            level = 1;
        }

        bonus50Count = starCount = diamondCount = singleCount = 0;
        remaining = 0;
        int worldChanged = 0;
        try {
            if (worldImages == null) {
                worldImages = new Image[3];
                worldFrames = new Image[5];
                worldIndex = -1;
            }

            int world = 0;
            if (level < 6) {
                world = 0;
                worldChanged = (worldIndex == world) ? 0 : 1;
            } else if (level < 11) {
                world = 1;
                worldChanged = (worldIndex == world) ? 0 : 1;
            } else {
                world = 2;
                worldChanged = (worldIndex == world) ? 0 : 1;
            }
            worldIndex = world;

            // Frame art is reloaded only when the world changes, while each world's board image is
            // cached for good once loaded.
            if (worldChanged != 0) {
                worldFrames[0] = worldFrames[1] = worldFrames[2] = worldFrames[3] = worldFrames[4] = null;
                worldFrames[0] = Image.createImage("/res360x640/WORLD" + worldIndex + "/topFrame" + worldIndex + ".png");
                worldFrames[1] = Image.createImage("/res360x640/WORLD" + worldIndex + "/bottomFrame" + worldIndex + ".png");
                worldFrames[2] = Image.createImage("/res360x640/WORLD" + worldIndex + "/leftFrame" + worldIndex + ".png");
                worldFrames[3] = Image.createImage("/res360x640/WORLD" + worldIndex + "/rightFrame" + worldIndex + ".png");
                worldFrames[4] = Image.createImage("/res360x640/WORLD" + worldIndex + "/bottom" + worldIndex + ".png");
            }

            if (worldImages[worldIndex] == null) {
                worldImages[worldIndex] = Image.createImage("/res360x640/WORLD" + worldIndex + "/world" + worldIndex + ".png");
            }

            // Obstacle kinds unlock by position: diamonds from level 2, single diamonds from 3,
            // holes from 4, and mines and fans from 5.
            if (level > 1) {
                if (diamonds == null) {
                    diamonds = new Image[3];

                    int length = diamonds.length;
                    for (byte i = 0; i < length; i++) {
                        diamonds[i] = Image.createImage("/res360x640/diamond" + i + ".png");
                    }

                    diamondX = new int[10];
                    diamondY = new int[diamondX.length];
                    diamondState = new byte[diamondX.length];
                }

                if (level > 2) {
                    if (singleDiamonds == null) {
                        singleDiamonds = new Image[4];
                        int length = singleDiamonds.length;
                        for (byte i = 0; i < length; i++) {
                            singleDiamonds[i] = Image.createImage("/res360x640/singleDiamond" + i + ".png");
                        }

                        singleX = new int[24];
                        singleY = new int[singleX.length];
                        singleState = new byte[singleX.length];
                    }
                }

                if (level > 3) {
                    if (hole == null) {
                        hole = Image.createImage("/res360x640/hole0.png");
                        holeX = new int[2];
                        holeY = new int[holeX.length];
                    } else if (level == 15) {
                        if (holeX.length < 8) {
                            holeX = new int[8];
                            holeY = new int[holeX.length];
                        }
                    }
                }

                if (level > 4) {
                    if (mines == null) {
                        mines = new Image[2];
                        mines[0] = Image.createImage("/res360x640/mine0.png");
                        mines[1] = Image.createImage("/res360x640/mine1.png");
                        blast = Image.createImage("/res360x640/blast.png");
                        mineX = new int[5];
                        mineY = new int[mineX.length];
                        mineState = new byte[mineX.length];
                        mineFrame = new byte[mineX.length];
                        fanX = new int[2];
                        fanY = new int[fanX.length];
                        fanState = new byte[fanX.length];
                        fan = Image.createImage("/res360x640/fan.png");
                    } else if (level == 15) {
                        if (fanX.length < 5) {
                            fanX = new int[5];
                            fanY = new int[fanX.length];
                            fanState = new byte[fanX.length];
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // A retried level keeps its grid. Only a change of level reloads it.
        if (lastLevel != level) {
            loadLevelGrid(levelOrder[level - 1]);
        }
        lastLevel = level;
        if (starX == null) {
            starX = new int[108];
            starY = new int[starX.length];
            starState = new byte[starX.length];
        }

        // One pass over all 108 star slots; the `i < length` guards reset the smaller arrays'
        // slots in the same pass. Visible items take the world number as their image variant, and
        // holes and fans start as empty slots.
        for (int i = 0, length = starState.length; i < length; ++i) {
            switch (worldIndex) {
                case 0:
                    starState[i] = 0;
                    break;
                case 1:
                    starState[i] = 1;
                    break;
                case 2:
                    starState[i] = 2;
                    break;
            }

            if (diamonds != null && i < diamondX.length) {
                switch (worldIndex) {
                    case 0:
                        diamondState[i] = 0;
                        break;
                    case 1:
                        diamondState[i] = 1;
                        break;
                    case 2:
                        diamondState[i] = 2;
                        break;
                }
            }

            if (singleDiamonds != null && i < singleX.length) {
                switch (worldIndex) {
                    case 0:
                        singleState[i] = 0;
                        break;
                    case 1:
                        singleState[i] = 1;
                        break;
                    case 2:
                        singleState[i] = 2;
                        // Levels whose files are 14 and 15 use the fourth single-diamond image.
                        if (levelOrder[level - 1] > 13) {
                            singleState[i] = 3;
                        }
                        break;
                }
            }

            if (mines != null && i < mineX.length) {
                switch (worldIndex) {
                    case 0:
                        mineState[i] = 0;
                        break;
                    case 1:
                        mineState[i] = 1;
                        break;
                    case 2:
                        mineState[i] = 1;
                        break;
                }
            }
            if (hole != null && i < holeX.length) {
                holeX[i] = -1;
            }

            if (fan != null && i < fanX.length) {
                fanState[i] = -1;
            }
        }

        if (bonus50X == null) {
            bonus50X = new int[100];
            bonus50Y = new int[bonus50X.length];
            bonus50State = new byte[bonus50X.length];
        }

        for (int i = 0, length = bonus50State.length; i < length; ++i) {
            switch (worldIndex) {
                case 0:
                    bonus50State[i] = 0;
                    break;
                case 1:
                    bonus50State[i] = 1;
                    break;
                case 2:
                    bonus50State[i] = 2;
                    break;
            }
        }

        // The default time is 180 s; the two final level files extend it to 240 s.
        levelTime = 180;
        if (level <= levelOrder.length) {
            loadLevelObjects(levelOrder[level - 1]);
        }
        // Start positions are keyed by level file number, not by play position.
        switch (levelOrder[level - 1]) {
            case 1:
                ballX = startX = (canvasWidth >> 1);
                startY = ballY = 280;
                break;
            case 2:
                startX = ballX = 244;
                startY = ballY = 316;
                break;
            case 3:
                startX = ballX = 79;
                startY = ballY = 297;
                break;
            case 4:
                startX = ballX = 75;
                startY = ballY = 282;
                break;
            case 5:
                startX = ballX = 46;
                startY = ballY = 186;
                break;
            case 6:
                startX = ballX = 296;
                startY = ballY = 247;
                break;
            case 7:
                startX = ballX = 226;
                startY = ballY = 170;
                break;
            case 8:
                startX = ballX = 114;
                startY = ballY = 301;
                break;
            case 9:
                startX = ballX = 99;
                startY = ballY = 329;
                break;
            case 10:
                startX = ballX = 76;
                startY = ballY = 399;
                break;
            case 11:
                startX = ballX = 195;
                startY = ballY = 339;
                break;
            case 12:
                startX = ballX = 158;
                startY = ballY = 260;
                break;
            case 13:
                startX = ballX = 179;
                startY = ballY = 427;
                break;
            case 14:
                startX = ballX = 135;
                startY = ballY = 98;
                levelTime = 240;
                break;
            case 15:
                startX = ballX = 46;
                startY = ballY = 179;
                levelTime = 240;
                break;
        }
        // Only collectibles count toward completion. Holes, mines and fans do not.
        remaining = starCount + bonus50Count + diamondCount + singleCount;
        travelDist = 0;
        // The aim marker sits 20 px ahead of the ball and the aim line ends 25 px behind it.
        // Example: `angle` 0 gives `cosine` 16384, so `aimX1` is `startX + 20`, and `cosine(180)`
        // is -16384, so `aimX2` is `startX - 25`.
        aimX1 = startX + ((20 * cosine(angle)) >> 14);
        aimY1 = startY + ((20 * sine(angle)) >> 14);
        aimX2 = startX + ((25 * cosine((angle + 180) % 360)) >> 14);
        aimY2 = startY + ((25 * sine((angle + 180) % 360)) >> 14);
        elapsedOffset = 0;
        levelStartTime = System.currentTimeMillis();
        gameState = PLAYING;
        subState = 1;
        resetBall();
    }

    /**
     * Reads records of one type byte followed by two shorts (x, y, sign dropped). Types are 0
     * star, 1 box, 2 single diamond, 3 diamond, 4 hole, 5 mine and 6 fan. An unknown type reads no
     * coordinates, and its next byte is taken as a type. The parameter is the file number.
     */
    private final void loadLevelObjects(int level) {
        byte bonus50Index = 0, starIndex = 0, singleIndex = 0, diamondIndex = 0, holeIndex = 0, mineIndex = 0,
                fanIndex = 0;

        InputStream is;
        DataInputStream dataInputStream;

        byte type;

        try {
            is = getClass().getResourceAsStream("/res360x640/xandy" + level + ".txt");
            dataInputStream = new DataInputStream(is);
            type = dataInputStream.readByte();
            try {
                while (true) {
                    switch (type) {
                        case 0:
                            starX[starIndex] = Math.abs(dataInputStream.readShort());
                            starY[starIndex] = Math.abs(dataInputStream.readShort());
                            starIndex++;
                            break;

                        case 1:
                            bonus50X[bonus50Index] = Math.abs(dataInputStream.readShort());
                            bonus50Y[bonus50Index] = Math.abs(dataInputStream.readShort());
                            bonus50Index++;
                            break;

                        case 3:
                            diamondX[diamondIndex] = Math.abs(dataInputStream.readShort());
                            diamondY[diamondIndex] = Math.abs(dataInputStream.readShort());
                            diamondIndex++;
                            break;

                        case 2:
                            singleX[singleIndex] = Math.abs(dataInputStream.readShort());
                            singleY[singleIndex] = Math.abs(dataInputStream.readShort());
                            singleIndex++;
                            break;

                        case 4:
                            holeX[holeIndex] = Math.abs(dataInputStream.readShort());
                            holeY[holeIndex] = Math.abs(dataInputStream.readShort());
                            holeIndex++;
                            break;

                        case 5:
                            mineX[mineIndex] = Math.abs(dataInputStream.readShort());
                            mineY[mineIndex] = Math.abs(dataInputStream.readShort());
                            mineIndex++;
                            break;

                        case 6:
                            fanX[fanIndex] = Math.abs(dataInputStream.readShort());
                            fanY[fanIndex] = Math.abs(dataInputStream.readShort());
                            fanState[fanIndex] = 0;
                            fanIndex++;
                            break;
                    }
                    type = dataInputStream.readByte();
                }
            } catch (EOFException e) {
            } catch (ArrayIndexOutOfBoundsException e) {
            }
            dataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Hole and fan counts are not stored; their unused slots stay marked -1 from
        // `setupLevel()`.
        bonus50Count = bonus50Index;
        starCount = starIndex;
        diamondCount = diamondIndex;
        singleCount = singleIndex;
        mineCount = mineIndex;
    }

    /**
     * Fills `grid` row by row from the digits '0' to '3' in the file and ignores every other
     * character, so line breaks and spaces are free. Cells the file does not reach keep their
     * earlier contents, and digits after the last cell keep overwriting that cell.
     */
    private final void loadLevelGrid(int level) {
        InputStream inputStream;
        InputStreamReader inputStreamReader;
        int c, columns, row = 0, column = 0;

        try {
            inputStream = getClass().getResourceAsStream("/res360x640/LEVEL" + level + ".txt");
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");

            if (grid == null) {
                grid = new byte[12][10];
            }

            int rows = grid.length;
            columns = grid[0].length;

            while ((c = inputStreamReader.read()) != -1) {
                if (c == '0' || c == '1' || c == '2' || c == '3') {
                    grid[row][column] = (byte) (c - '0');
                    if (column < columns - 1) {
                        ++column;
                    } else if (row < rows - 1) {
                        ++row;
                        columns = grid[row].length;
                        column = 0;
                    }
                }
            }
            inputStreamReader.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs the entry work for the newly set `gameState`. Callers must set the state first. A few
     * paths set PLAYING or MAIN_MENU without calling it, so those skip the entry work.
     */
    private final void onStateChanged() {
        switch (gameState) {
            case MAIN_MENU:
                // Buttons are stacked from y 180, 70 px apart with Continue and 75 px apart
                // without. Without Continue the rows are 180, 255, 330, 405 and 480.
                if (showContinue) {
                    menuCount = 6;
                    menuContinueButton.setPosition(95, 180);
                    menuNewGameButton.setPosition(menuContinueButton.x, menuContinueButton.y + 70);
                    menuHighScoreButton.setPosition(menuContinueButton.x, menuNewGameButton.y + 70);
                    menuOptionsButton.setPosition(menuContinueButton.x, menuHighScoreButton.y + 70);
                    menuHelpButton.setPosition(menuContinueButton.x, menuOptionsButton.y + 70);
                    menuAboutButton.setPosition(menuContinueButton.x, menuHelpButton.y + 70);
                } else {
                    menuCount = 5;
                    menuNewGameButton.setPosition(95, 180);
                    menuHighScoreButton.setPosition(menuNewGameButton.x, menuNewGameButton.y + 75);
                    menuOptionsButton.setPosition(menuNewGameButton.x, menuHighScoreButton.y + 75);
                    menuHelpButton.setPosition(menuNewGameButton.x, menuOptionsButton.y + 75);
                    menuAboutButton.setPosition(menuNewGameButton.x, menuHelpButton.y + 75);
                }
                menuIndex = 0;
                stopMusic();
                break;
            case OPTIONS:
                helpPage = 0;
                break;
            case HELP:
                helpPage = 0;
                if (helpTexts == null) {
                    helpTexts = new String[2];
                    helpTexts[0] = "Shoot the ball to collect the stars, blocks and diamonds.\nTouch and drag the ball to choose the direction you want to hit, and release it to shoot the ball.";
                    helpTexts[1] = "When you collect all the stars, blocks and diamonds, you complete a level. As the level increases, there will be more obstacles. So, watch out!";
                    bonusLabels = new String[7];
                    bonusLabels[0] = "+10";
                    bonusLabels[1] = "+50";
                    bonusLabels[2] = "+80";
                    bonusLabels[3] = "+100";
                    bonusLabels[4] = "-100";
                    bonusLabels[5] = "-100";
                    bonusLabels[6] = "0";
                }
                if (helpImg == null) {
                    try {
                        helpImg = Image.createImage("/res360x640/helpImg.png");
                    } catch (Exception e) {
                    }
                }
                break;
            case ABOUT:
                if (aboutLogo == null) {
                    try {
                        aboutLogo = Image.createImage("/res360x640/aboutLogo.png");
                    } catch (Exception e) {
                    }
                }
                break;
            // Entering PLAYING this way always rebuilds the level through `setupLevel()`. Resuming
            // goes around this.
            case PLAYING:
                frameCount = 0;
                levelStartTime = System.currentTimeMillis();
                elapsedOffset = 0;
                setupLevel();
                break;
            case GAME_PAUSED:
                menuIndex = 0;
                menuCount = 3;
                break;
            case LEVEL_NOT_COMPLETED:
            case LEVEL_COMPLETED:
            case GAME_OVER:
                stopMusic();
                break;
        }
    }

    /**
     * The loop runs while `gameThread` still refers to this thread. Each tick handles one pending
     * key and advances the current state, then repaints and sleeps out the rest of 25 ms.
     * Exceptions are printed and the loop goes on.
     */
    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        while (gameThread == thread) {
            frameStart = System.currentTimeMillis();
            try {
                ++frameCount;
                ++animCount;
                if (animCount > 20) {
                    animCount = 0;
                }
                switch (gameState) {
                    case SPLASH:
                        // The splash holds `frameCount` at 0 until the loader sets it to 50. After
                        // that it counts up: the logo shows until 100, and the fire key (or any
                        // touch) is accepted from 150.
                        if (frameCount >= 50) {
                            if (frameCount >= 150) {
                                if (pendingKey == KEY_NUM5) {
                                    pendingKey = 0;
                                    nameImage = null;
                                    stopMusic();
                                    midiStream = null;
                                    players[0] = null;
                                    gameState = MAIN_MENU;
                                    onStateChanged();
                                }
                            }
                        } else {
                            frameCount = 0;
                        }
                        break;
                    case MAIN_MENU:
                    case OPTIONS:
                    case TOP_SCORES:
                    case HELP:
                    case ABOUT:
                    case GAME_PAUSED:
                    case LEVEL_NOT_COMPLETED:
                    case LEVEL_COMPLETED:
                    case GAME_OVER:
                    case CONFIRM_EXIT:
                        if (pendingKey != 0) {
                            handleInput();
                        }
                        break;
                    case PLAYING:
                        // Whole seconds left. Example: `levelTime` 180, `elapsedOffset` 30 from
                        // before a pause and 12500 ms since resuming gives 180 - (30 + 12) = 138.
                        timeLeft = levelTime - (elapsedOffset + (frameStart - levelStartTime) / 1000L);
                        // This check runs on each tick while `timeLeft` equals 10, so the
                        // vibration repeats throughout that second.
                        if (timeLeft == 10L) {
                            vibrate();
                        }
                        if (pendingKey != 0) {
                            handleInput();
                        }
                        switch (subState) {
                            case 2:
                                updateBall();
                                break;
                            default:
                                break;
                        }
                        // Mines advance a frame every fourth tick, type 0 cycling 2 frames and
                        // type 1 cycling 5. A blast moves on every second tick and clears after
                        // ten frames, and fans cycle three frames.
                        if ((frameCount & 1) == 0) {
                            for (byte i = 0; i < mineCount; ++i) {
                                if (mineState[i] > -1) {
                                    if ((frameCount & 3) == 0) {
                                        ++mineFrame[i];
                                        switch (mineState[i]) {
                                            case 0:
                                                if (mineFrame[i] > 1) {
                                                    mineFrame[i] = 0;
                                                }
                                                break;

                                            case 1:
                                                if (mineFrame[i] > 4) {
                                                    mineFrame[i] = 0;
                                                }
                                                break;
                                        }
                                    }
                                } else if (mineState[i] < -1) {
                                    ++mineFrame[i];
                                    if (mineFrame[i] > 9) {
                                        mineState[i] = -1;
                                    }
                                }
                            }
                            if (fanState != null) {
                                for (byte i = 0; i < fanState.length; ++i) {
                                    if (fanState[i] > -1) {
                                        ++fanState[i];
                                        if (fanState[i] > 2) {
                                            fanState[i] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        // When time runs out, the level counts as completed only if nothing
                        // remains. The last level leads to GAME_OVER instead.
                        if (timeLeft == 0L) {
                            frameCount = 0;
                            gameState = remaining == 0 ? (level == levelOrder.length ? GAME_OVER : LEVEL_COMPLETED) : LEVEL_NOT_COMPLETED;
                            onStateChanged();
                        }
                        break;
                }
                repaint();
                frameTime = System.currentTimeMillis() - frameStart;
                // Pads each tick to 25 ms. Slower ticks run late and are not made up.
                if (frameTime < 25L) {
                    Thread.sleep(25L - frameTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts on `menuIndex`: 0 Continue, 1 New Game, 2 Options, 3 Top Scores, 4 Help, 5 About.
     * Continue moves on after a cleared level, restarts the level if time ran out, or otherwise
     * resumes with the clock carried over through `elapsedOffset`.
     */
    private final void handleMenuSelect() {
        switch (menuIndex) {
            case 0:
                frameCount = 0;
                gameState = PLAYING;
                if (remaining == 0) {
                    ++level;
                    setupLevel();
                } else {
                    if (timeLeft == 0L) {
                        elapsedOffset = 0;
                        setupLevel();
                    } else {
                        // A ball that still had power when play stopped goes straight back into
                        // motion.
                        subState = power > 0 ? 2 : 1;
                        elapsedOffset = levelTime - timeLeft;
                    }
                    levelStartTime = System.currentTimeMillis();
                }
                stopMusic();
                playMusic(1);
                break;
            case 1:
                level = 1;
                gameState = PLAYING;
                subState = 1;
                score = 0;
                onStateChanged();
                stopMusic();
                playMusic(1);
                break;
            case 2:
                gameState = OPTIONS;
                onStateChanged();
                break;
            case 3:
                gameState = TOP_SCORES;
                onStateChanged();
                break;
            case 4:
                gameState = HELP;
                onStateChanged();
                break;
            case 5:
                gameState = ABOUT;
                onStateChanged();
                break;
        }
        pendingKey = 0;
    }

    /**
     * Returns true after at most one bounce per call: a board edge, else the first solid tile
     * found, else the first box hit. Every bounce reflects `angle` and starts a new straight
     * segment from the current position. A box hit also collects that box.
     */
    private final boolean collideObstacles() {
        boolean collision = false;
        try {
            if (ballY < boardY + radius + 1) {
                // Top and bottom walls mirror the vertical direction. Example: 240 becomes 120.
                angle = 360 - angle;
                ballY = boardY + radius + 1;
                startX = ballX;
                startY = ballY;
                travelDist = 0;
                collision = true;
            } else if (ballY > boardY + grid.length * tileH - radius - 1) {
                angle = 360 - angle;
                ballY = boardY + grid.length * tileH - radius - 1;
                startX = ballX;
                startY = ballY;
                travelDist = 0;
                collision = true;
            } else if (ballX < boardX + radius + 1) {
                // Side walls mirror the horizontal direction while staying in the same half. At
                // the left wall 150 becomes 30 and 210 becomes 540 - 210 = 330. At the right wall
                // 30 becomes 150 and 330 becomes 210.
                angle = (angle > 180 ? 540 : 180) - angle;
                ballX = boardX + radius + 1;
                startX = ballX;
                startY = ballY;
                travelDist = 0;
                collision = true;
            } else if (ballX > (canvasWidth - boardX) - radius - 1) {
                angle = (angle < 90 ? 180 : 540) - angle;
                ballX = (canvasWidth - boardX) - radius - 1;
                startX = ballX;
                startY = ballY;
                travelDist = 0;
                collision = true;
            } else {
                // only the tiles around the ball are checked
                int rowEnd, colEnd, rowStart, colStart;
                // Example: if `tileH` were 30, `ballY` 200 gives (116 / 30) - 2 = 1, so rows 1 to
                // 4 are scanned, clamped to the grid.
                rowStart = (((ballY - boardY) / tileH) - 2);
                rowStart = (rowStart >= 0) ? rowStart : 0;
                rowEnd = (rowStart + 4 <= grid.length) ? rowStart + 4 : grid.length;
                colStart = (((ballX - boardX) / tileW) - 2);
                colStart = (colStart >= 0) ? colStart : 0;
                colEnd = (colStart + 4 <= grid[rowStart].length) ? colStart + 4 : grid[rowStart].length;
                for (int j = rowStart; j < rowEnd; ++j) {
                    int tileY = boardY + j * tileH;
                    // Stops at the first row whose top is more than one tile below the ball.
                    if (tileY - tileH > ballY) {
                        break;
                    }
                    for (int i = colStart; i < colEnd; ++i) {
                        int tileX = boardX + i * tileW;
                        // Only codes 1 to 3 block, and only tiles whose centre is within 22 px of
                        // the ball on at least one axis are tested. The sides are then tried in
                        // order left, right, bottom, top, each using a 5 px band at that edge.
                        if ((grid[j][i] == 1 || grid[j][i] == 2 || grid[j][i] == 3) && (Math.abs(ballX - (tileX + (tileW >> 1))) < 22 || Math.abs(ballY - (tileY + (tileH >> 1))) < 22)) {
                            if (ballX + radius >= tileX && ballX + radius <= tileX + 5 && ballY + radius > tileY && ballY - radius < tileY + tileH) {
                                // The ball is placed 13 px clear of the face it hit, so the next
                                // step does not hit the same face again.
                                ballX = tileX - 13;
                                angle = (angle < 90 ? 180 : 540) - angle;
                                collision = true;
                            } else if (ballX - radius >= tileX + tileW - 5 && ballX - radius <= tileX + tileW && ballY + radius > tileY && ballY - radius < tileY + tileH) {
                                ballX = tileX + tileW + 13;
                                angle = (angle > 180 ? 540 : 180) - angle;
                                collision = true;
                            } else if (ballY - radius >= tileY + tileH - 5 && ballY - radius <= tileY + tileH && ballX + radius > tileX && ballX - radius < tileX + tileW) {
                                ballY = tileY + tileH + 13;
                                angle = 360 - angle;
                                collision = true;
                            } else if (ballY + radius >= tileY && ballY + radius <= tileY + 5 && ballX + radius > tileX && ballX - radius < tileX + tileW) {
                                ballY = tileY - 13;
                                angle = 360 - angle;
                                collision = true;
                            }
                        }
                        if (collision) {
                            startX = ballX;
                            startY = ballY;
                            travelDist = 0;
                            // Setting `j` ends the row loop as well once one tile has bounced the
                            // ball.
                            j = rowEnd;
                            break;
                        }
                    }
                }
                // Boxes are collected by bouncing off them rather than by overlap, and only when
                // no tile was hit this step. Their edge bands and push-out are 8 px.
                if (bonus50X != null && !collision) {
                    for (byte i = 0; i < bonus50Count; ++i) {
                        if (bonus50State[i] > -1) {
                            // The box's top-left corner, found from its centre point and the width
                            // of its current image.
                            int bY = bonus50Y[i] - (boxWidths[bonus50State[i]] >> 1);
                            int bX = bonus50X[i] - (boxWidths[bonus50State[i]] >> 1);
                            if (Math.abs(ballX - (bX + (boxWidths[bonus50State[i]] >> 1))) < 10 || Math.abs(ballY - (bY + (boxWidths[bonus50State[i]] >> 1))) < 10) {
                                if (ballX + radius >= bX && ballX + radius <= bX + 8 && ballY + radius > bY && ballY - radius < bY + boxWidths[bonus50State[i]]) {
                                    ballX = bX - 8;
                                    angle = (angle < 90 ? 180 : 540) - angle;
                                    collision = true;
                                } else if (ballX - radius >= (bX + boxWidths[bonus50State[i]]) - 8 && ballX - radius <= bX + boxWidths[bonus50State[i]] && ballY + radius > bY && ballY - radius < bY + boxWidths[bonus50State[i]]) {
                                    ballX = (bX + boxWidths[bonus50State[i]]) + 8;
                                    angle = (angle > 180 ? 540 : 180) - angle;
                                    collision = true;
                                } else if (ballY - radius >= (bY + boxWidths[bonus50State[i]]) - 8 && ballY - radius <= bY + boxWidths[bonus50State[i]] && ballX + radius >= bX && ballX - radius <= bX + boxWidths[bonus50State[i]]) {
                                    ballY = (bY + boxWidths[bonus50State[i]]) + 8;
                                    angle = 360 - angle;
                                    collision = true;
                                } else if (ballY + radius >= bY && ballY + radius <= bY + 8 && ballX + radius >= bX && ballX - radius <= bX + boxWidths[bonus50State[i]]) {
                                    ballY = bY - 8;
                                    angle = 360 - angle;
                                    collision = true;
                                }
                            }
                            if (collision) {
                                startX = ballX;
                                startY = ballY;
                                travelDist = 0;
                                bonus50State[i] = -10;
                                --remaining;
                                score += 50;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return collision;
    }

    /**
     * Runs each tick while `subState` is 2. Handles the hole pause, power decay, stepping the ball
     * pixel by pixel with collision checks, pickups, fans and the floating score labels. When
     * power reaches 0 the shot ends and completion is checked.
     */
    private final void updateBall() {
        // a negative savedX means the ball fell into a hole
        if (savedX < 0) {
            // The ball sits on the hole for ten ticks and then returns to where it was two ticks
            // before it fell. With power already 0, the next tick ends the shot.
            if (frameCount > 10) {
                ballX = Math.abs(savedX);
                savedX = ballX;
                ballY = savedY;
            }
            return;
        }
        // The restore point is taken every other tick.
        if ((frameCount & 1) == 0) {
            savedX = ballX;
            savedY = ballY;
        }
        if (power > 0) {
            ++powerTick;
            // Speed falls by 1 every 5 ticks above 5, every 10 ticks from 3 to 5, and every 15
            // ticks at 1 or 2. `powerTick` keeps counting across those bands.
            if (power > 5) {
                if (powerTick % 5 == 0) {
                    --power;
                }
            } else if (power > 2) {
                if (powerTick % 10 == 0) {
                    --power;
                }
            } else if (powerTick % 15 == 0) {
                --power;
            }

            int oldTravelDist = travelDist;

            // Advancing one pixel at a time lets a fast ball stop at the first face it meets.
            // After a bounce the rest of this tick's movement is dropped.
            for (int i = 0; i < power; ++i) {
                travelDist = oldTravelDist + i + 1;
                // Fixed-point step. Example: `angle` 45 gives `sine` and `cosine` 11585, and at
                // distance 10 that is 115850 >> 14 = 7, so the ball sits 7 px right and 7 px down
                // from the segment start.
                ballX = startX + ((travelDist * cosine(angle)) >> 14);
                ballY = startY + ((travelDist * sine(angle)) >> 14);
                if (power < 1) {
                    power = 0;
                    powerTick = 0;
                    resetBall();
                } else if (collideObstacles()) {
                    break;
                }
            }
        } else {
            resetBall();
            // Completion is checked only once the ball has stopped.
            if (remaining == 0) {
                frameCount = 0;
                gameState = level == levelOrder.length ? GAME_OVER : LEVEL_COMPLETED;
                onStateChanged();
            }
        }
        // Only indices below `starCount` are visited. Diamonds, single diamonds, holes and mines
        // are checked through the same index. Each pickup ends the loop, so at most one item is
        // taken per tick.
        for (byte i = 0; i < starCount; ++i) {
            if (starState[i] > -1) {
                // Stars are taken within an 18 px square around their centre, diamonds and single
                // diamonds within 25 px, mines within 20 px and holes within 13 px.
                if (Math.abs(starX[i] - ballX) < 18 && Math.abs(starY[i] - ballY) < 18) {
                    starState[i] = -10;
                    --remaining;
                    score += 10;
                    break;
                }
            } else if (starState[i] < -1) {
                ++starState[i];
                --starY[i];
            }
            if (i < diamondCount) {
                if (diamondState[i] > -1) {
                    if (Math.abs(diamondX[i] - ballX) < 25 && Math.abs(diamondY[i] - ballY) < 25) {
                        diamondState[i] = -10;
                        --remaining;
                        score += 100;
                        break;
                    }
                } else if (diamondState[i] < -1) {
                    ++diamondState[i];
                    --diamondY[i];
                }
            }
            if (i < singleCount) {
                if (singleState[i] > -1) {
                    if (Math.abs(singleX[i] - ballX) < 25 && Math.abs(singleY[i] - ballY) < 25) {
                        singleState[i] = -10;
                        --remaining;
                        score += 80;
                        break;
                    }
                } else if (singleState[i] < -1) {
                    ++singleState[i];
                    --singleY[i];
                }
            }
            // A hole costs 100 points (never below 0), centres the ball on the hole, stops it and
            // starts the ten-tick pause. Negating `savedX` is how the next call knows it is in a
            // hole.
            if (holeX != null && i < holeX.length && holeX[i] > -1 && Math.abs(holeX[i] - ballX) < 13 && Math.abs(holeY[i] - ballY) < 13) {
                score -= 100;
                if (score < 0) {
                    score = 0;
                }
                ballX = holeX[i];
                ballY = holeY[i];
                savedX = -savedX;
                power = 0;
                frameCount = 0;
                break;
            }
            if (i < mineCount && mineState[i] > -1) {
                if (Math.abs(mineX[i] - ballX) < 20 && Math.abs(mineY[i] - ballY) < 20) {
                    mineState[i] = -10;
                    mineFrame[i] = 0;
                    score -= 100;
                    if (score < 0) {
                        score = 0;
                    }
                    break;
                }
            }
        }
        if (fanState != null) {
            for (byte i = 0; i < fanState.length; ++i) {
                if (fanState[i] > -1) {
                    // A fan adds 3 to speed, up to 15, and turns the ball by -44 to 44 degrees. It
                    // acts on each tick the ball is within 16 px. Example: an angle of 10 turned
                    // by -30 gives -20, which wraps to 340.
                    if (Math.abs(fanX[i] - ballX) < 16 && Math.abs(fanY[i] - ballY) < 16) {
                        startX = ballX;
                        startY = ballY;
                        travelDist = 0;
                        power += 3;
                        if (power > 15) {
                            power = 15;
                        }
                        angle += random.nextInt() % 45;
                        angle = (angle < 0 ? 360 + angle : (angle > 360 ? angle - 360 : angle));
                        frameCount = 0;
                    }
                }
            }
        }
        if (bonus50X != null) {
            for (byte i = 0; i < bonus50Count; ++i) {
                if (bonus50State[i] < -1) {
                    ++bonus50State[i];
                    --bonus50Y[i];
                }
            }
        }
    }

    /**
     * Ends a shot: the current spot becomes the new segment origin, speed drops to 0, the aim
     * points are refreshed, and collected items still showing a score label are hidden. It returns
     * to aiming with `aimed` cleared, so the next shot needs a fresh aim.
     */
    private static final void resetBall() {
        startX = ballX;
        startY = ballY;
        travelDist = 0;
        power = 0;
        aimX1 = startX + ((20 * cosine(angle)) >> 14);
        aimY1 = startY + ((20 * sine(angle)) >> 14);
        aimX2 = startX + ((25 * cosine((angle + 180) % 360)) >> 14);
        aimY2 = startY + ((25 * sine((angle + 180) % 360)) >> 14);
        for (int i = 0; i < bonus50Count; ++i) {
            if (bonus50State[i] < 0) {
                bonus50State[i] = -1;
            }
        }
        for (int j = 0; j < starCount; ++j) {
            if (starState[j] < 0) {
                starState[j] = -1;
            }
            if (j < diamondCount && diamondState[j] < 0) {
                diamondState[j] = -1;
            }
            if (j < singleCount && singleState[j] < 0) {
                singleState[j] = -1;
            }
        }
        subState = 1;
        aimed = false;
    }

    /**
     * Consumes `pendingKey` for the current state. 6 selects, 7 goes back, and the numeric codes
     * move through menus, turn pages or aim. While aiming during play, arrow and fire codes stay
     * pending, so a held key acts on each tick until `keyReleased()` clears it.
     */
    private final void handleInput() {
        if (pendingKey == 6) {
            switch (gameState) {
                case MAIN_MENU:
                    if (menuIndex > -1) {
                        // Without Continue, menu position 0 is New Game, so the index is shifted
                        // up by one to match `handleMenuSelect()` and restored afterwards.
                        if (menuCount == 5) {
                            menuIndex++;
                            handleMenuSelect();
                            menuIndex--;
                        } else {
                            handleMenuSelect();
                        }
                    }
                    break;
                case OPTIONS:
                    stopMusic();
                    settings[0] = (byte) ((settings[0] + 1) % 2);
                    break;
                case TOP_SCORES:
                    resetScores();
                    gameState = MAIN_MENU;
                    break;
                case GAME_PAUSED:
                    // Input waits until `frameCount` exceeds 18 ticks (18 * 20 = 360), so the
                    // pause band has finished sliding in.
                    if (frameCount * 20 > canvasWidth) {
                        switch (menuIndex) {
                            case 0:
                                pendingKey = 0;
                                frameCount = 0;
                                // Resuming keeps the time already used: `elapsedOffset` takes what
                                // had elapsed before the pause, and the clock restarts now.
                                elapsedOffset = levelTime - timeLeft;
                                levelStartTime = System.currentTimeMillis();
                                stopMusic();
                                playMusic(1);
                                gameState = PLAYING;
                                break;
                            case 1:
                                showContinue = true;
                                gameState = MAIN_MENU;
                                onStateChanged();
                                stopMusic();
                                break;
                            case 2:
                                stopMusic();
                                settings[0] = (byte) ((settings[0] + 1) % 2);
                                playMusic(1);
                                break;
                        }
                    }
                    break;
                // Falls through on purpose: after advancing the level, both cases rebuild the
                // level and restart the music.
                case LEVEL_COMPLETED:
                    ++level;
                case LEVEL_NOT_COMPLETED:
                    setupLevel();
                    stopMusic();
                    playMusic(1);
                    break;
                case CONFIRM_EXIT:
                    if (frameCount * 20 > canvasWidth) {
                        saveSettings();
                        midlet.exit();
                    }
                    break;
            }
            pendingKey = 0;
        } else if (pendingKey == 7) {
            switch (gameState) {
                case MAIN_MENU:
                    gameState = CONFIRM_EXIT;
                    frameCount = 0;
                    break;
                // Falls through after saving, so Options returns to the menu like the other
                // information screens.
                case OPTIONS:
                    saveSettings();
                    stopMusic();
                case TOP_SCORES:
                case HELP:
                case ABOUT:
                    gameState = MAIN_MENU;
                    break;
                case PLAYING:
                    switch (subState) {
                        case 1:
                        case 2:
                            gameState = GAME_PAUSED;
                            frameCount = 0;
                            onStateChanged();
                            break;
                    }
                    break;
                case LEVEL_NOT_COMPLETED:
                case LEVEL_COMPLETED:
                    showContinue = true;
                    gameState = MAIN_MENU;
                    onStateChanged();
                    break;
                case GAME_OVER:
                    checkHighScore(score);
                    break;
                case CONFIRM_EXIT:
                    if (frameCount * 20 > canvasWidth) {
                        gameState = MAIN_MENU;
                    }
                    break;
            }
            pendingKey = 0;
        } else if (pendingKey == KEY_NUM2) {
            switch (gameState) {
                case MAIN_MENU:
                case GAME_PAUSED:
                    // Wraps upward. Example: with 3 entries, moving up from 0 gives (0 + 3 - 1) %
                    // 3 = 2.
                    menuIndex = (menuIndex + menuCount - 1) % menuCount;
                    break;
            }
        } else if (pendingKey == KEY_NUM8) {
            switch (gameState) {
                case MAIN_MENU:
                case GAME_PAUSED:
                    menuIndex = (menuIndex + 1) % menuCount;
                    break;
            }
        } else if (pendingKey == KEY_NUM4) {
            switch (gameState) {
                case HELP:
                    // Moves to the previous of the three help pages, wrapping from 0 to 2.
                    helpPage = (helpPage + 2) % 3;
                    break;
                case PLAYING:
                    switch (subState) {
                        case 1:
                            // While aiming, `power` is reused as a turning speed. Each held tick
                            // adds 1 up to 20 and turns by that much, so from 0 the angle goes 1,
                            // 3, 6, 10. Turning does not set `aimed`.
                            if (power < 20) {
                                ++power;
                            }
                            angle = (angle - power) % 360;
                            if (angle < 0) {
                                angle = 360 + angle;
                            }
                            aimX1 = startX + ((20 * cosine(angle)) >> 14);
                            aimY1 = startY + ((20 * sine(angle)) >> 14);
                            aimX2 = startX + ((25 * cosine((angle + 180) % 360)) >> 14);
                            aimY2 = startY + ((25 * sine((angle + 180) % 360)) >> 14);
                            break;
                    }
                    break;
            }
        } else if (pendingKey == KEY_NUM6) {
            switch (gameState) {
                case HELP:
                    helpPage = (helpPage + 1) % 3;
                    break;
                case PLAYING:
                    switch (subState) {
                        case 1:
                            if (power < 20) {
                                ++power;
                            }
                            angle = (angle + power) % 360;
                            aimX1 = startX + ((20 * cosine(angle)) >> 14);
                            aimY1 = startY + ((20 * sine(angle)) >> 14);
                            aimX2 = startX + ((25 * cosine((angle + 180) % 360)) >> 14);
                            aimY2 = startY + ((25 * sine((angle + 180) % 360)) >> 14);
                            break;
                    }
                    break;
            }

        } else if (pendingKey == KEY_NUM5) {
            switch (gameState) {
                case MAIN_MENU:
                case GAME_PAUSED:
                    pendingKey = 6;
                    handleInput();
                    break;
                case PLAYING:
                    switch (subState) {
                        case 1:
                            // Each tick the fire key is held adds 2 to the shot strength, wrapping
                            // from 48 back to 0, and the aim line grows to 15 + 2 * power px.
                            // Example: power 20 draws a 55 px line.
                            power = (power + 2) % 50;
                            aimX2 = startX + (((15 + power * 2) * cosine((angle + 180) % 360)) >> 14);
                            aimY2 = startY + (((15 + power * 2) * sine((angle + 180) % 360)) >> 14);
                            aimed = true;
                            break;
                    }
                    break;
            }
        }
        // Keys are kept only while aiming in play; in every other state they are consumed after
        // one tick.
        if (gameState != PLAYING || subState != 1) {
            pendingKey = 0;
        }
    }

    /**
     * Slides a band in from the right at 40 px per frame, which covers 360 px in 9 frames, then
     * holds it still. The band is drawn as twelve 32 px copies across three clipped strips. The
     * full clip is restored at the end.
     */
    private static final void drawTransition(Graphics graphics) {
        if (frameCount * 40 < canvasWidth) {
            for (int i = 0; i < (canvasWidth / 32) + 1; ++i) {
                graphics.setClip(0, (canvasHeight >> 1) - 28 - 55, canvasWidth, 55);
                graphics.drawImage(band, (canvasWidth - frameCount * 40) + i * 32, ((canvasHeight >> 1) - 31) - 31, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, (canvasHeight >> 1) - 28, canvasWidth, 37);
                graphics.drawImage(band, (canvasWidth - frameCount * 40) + i * 32, (canvasHeight >> 1) - 36, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, (canvasHeight >> 1) - 28 + 37, canvasWidth, 55);
                graphics.drawImage(band, (canvasWidth - frameCount * 40) + i * 32, ((canvasHeight >> 1) - 31) + 32, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            for (int i = 0; i < (canvasWidth / 32) + 1; ++i) {
                graphics.setClip(0, (canvasHeight >> 1) - 28 - 55, canvasWidth, 55);
                graphics.drawImage(band, i * 32, ((canvasHeight >> 1) - 31) - 31, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, (canvasHeight >> 1) - 28, canvasWidth, 37);
                graphics.drawImage(band, i * 32, (canvasHeight >> 1) - 36, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, (canvasHeight >> 1) - 28 + 37, canvasWidth, 55);
                graphics.drawImage(band, i * 32, ((canvasHeight >> 1) - 31) + 32, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Paints the backdrop shared by Options, Top Scores, About and Help. The top border sprite is
     * painted again rotated 180 degrees at the bottom, with its transform reset first because it
     * is shared.
     */
    private static final void drawBackground(Graphics graphics) {
        graphics.setColor(2300946);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.drawImage(optionStripe, 0, 25, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(optionStripe, 120, 25, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(optionStripe, 240, 25, Graphics.TOP | Graphics.LEFT);
        optionTopSprite.setTransform(Sprite.TRANS_NONE);
        optionTopSprite.setPosition(((canvasWidth - 220) >> 1) - 70, 15);
        optionTopSprite.paint(graphics);
        optionTopSprite.setTransform(Sprite.TRANS_ROT180);
        optionTopSprite.setPosition(((canvasWidth - 220) >> 1) - 70, canvasHeight - 37);
        optionTopSprite.paint(graphics);
    }

    /**
     * Apart from the LOADING state, clears the whole screen, then translates and clips so that
     * everything after is drawn in 360x640 logical coordinates.
     */
    public final void paint(Graphics g) {
        if (gameState == LOADING) {
            g.setColor(0x000000);
            g.fillRect(offsetX, offsetY + (canvasHeight >> 1) - 30, canvasWidth, 60);

            if (animCount < 5) {
                drawText("LOADING", g, offsetX + ((canvasWidth - 82) >> 1), offsetY + (canvasHeight >> 1) - 24, 0, canvasWidth, 0);
            } else if (animCount < 10) {
                drawText("LOADING .", g, offsetX + ((canvasWidth - 82) >> 1), offsetY + (canvasHeight >> 1) - 24, 0, canvasWidth, 0);
            } else if (animCount < 15) {
                drawText("LOADING . .", g, offsetX + ((canvasWidth - 82) >> 1), offsetY + (canvasHeight >> 1) - 24, 0, canvasWidth, 0);
            } else if (animCount < 21) {
                drawText("LOADING . . .", g, offsetX + ((canvasWidth - 82) >> 1), offsetY + (canvasHeight >> 1) - 24, 0, canvasWidth, 0);
            }
            return;
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.translate(offsetX, offsetY);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        switch (gameState) {
            case SPLASH:
                // The logo shows for the first 100 counted frames. After that comes the menu art,
                // with the loading text until frame 150 and then a blinking touch prompt.
                if (frameCount < 100) {
                    g.drawImage(splashLogo, canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    if (menuBg != null) {
                        g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(nameImage, ((canvasWidth - 257) >> 1) + 5, (canvasHeight >> 1) - 113, Graphics.TOP | Graphics.LEFT);
                    }
                    if (frameCount < 150) {
                        if (animCount < 5) {
                            drawText("LOADING", g, (canvasWidth - 82) >> 1, canvasHeight - 24, 0, canvasWidth, 0);
                        } else if (animCount < 10) {
                            drawText("LOADING .", g, (canvasWidth - 82) >> 1, canvasHeight - 24, 0, canvasWidth, 0);
                        } else if (animCount < 15) {
                            drawText("LOADING . .", g, (canvasWidth - 82) >> 1, canvasHeight - 24, 0, canvasWidth, 0);
                        } else if (animCount < 21) {
                            drawText("LOADING . . .", g, (canvasWidth - 82) >> 1, canvasHeight - 24, 0, canvasWidth, 0);
                        }
                    } else {
                        if (animCount < 10) {
                            drawText("TOUCH TO CONTINUE", g, 0, canvasHeight - 24, 0, canvasWidth, 1);
                        }
                    }
                }
                break;
            case MAIN_MENU:
            case CONFIRM_EXIT:
                g.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, ((canvasWidth - 251) >> 1), 17, Graphics.TOP | Graphics.LEFT);
                if (showContinue) {
                    menuContinueButton.paint(g);
                }
                menuNewGameButton.paint(g);
                menuOptionsButton.paint(g);
                menuHighScoreButton.paint(g);
                menuHelpButton.paint(g);
                menuAboutButton.paint(g);
                menuExitButton.paint(g);
                // The exit question slides in over the menu at 40 px per frame. The YES and NO
                // labels match the touch areas in `pointerReleased()`.
                if (gameState == CONFIRM_EXIT) {
                    int tempX;
                    if (frameCount * 40 < canvasWidth) {
                        for (int i = 0; i < (canvasWidth / 32) + 1; ++i) {
                            g.drawImage(band, (canvasWidth - frameCount * 40) + i * 32, (canvasHeight >> 1) - 31, Graphics.TOP | Graphics.LEFT);
                        }
                        tempX = (-canvasWidth + frameCount * 40);
                    } else {
                        for (int i = 0; i < (canvasWidth / 32) + 1; ++i) {
                            g.drawImage(band, i * 32, (canvasHeight >> 1) - 31, Graphics.TOP | Graphics.LEFT);
                        }
                        tempX = 0;
                    }
                    drawText("DO YOU WANT TO EXIT?", g, tempX, (canvasHeight >> 1) - 7, 0, canvasWidth, 1);

                    g.setColor(11231789);
                    g.fillRect(0, canvasHeight - 50, canvasWidth, 50);
                    drawText("YES", g, 5, canvasHeight - 26, 0, canvasWidth, 0);
                    drawText("NO", g, canvasWidth - 5, canvasHeight - 26, 0, canvasWidth - 10, 2);
                }
                break;
            case OPTIONS:
                drawBackground(g);
                g.drawImage(titleImage, (canvasWidth - 251) >> 1, 50, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, canvasWidth, canvasHeight);
                ((settings[0] == 0) ? soundOnButton : soundOffButton).paint(g);
                ((settings[1] == 0) ? vibrationOnButton : vibrationOffButton).paint(g);
                drawText("BACK", g, canvasWidth - 5, canvasHeight - 60, 0, canvasWidth - 10, 2);
                break;
            case TOP_SCORES:
                drawBackground(g);
                g.drawImage(titleImage, (canvasWidth - 251) >> 1, 50, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, canvasWidth, canvasHeight);
                // Rows are 70 px apart from y 160. Names are left-aligned at x 40 and scores
                // right-aligned at x 320.
                for (int i = 0; i < 5; ++i) {
                    drawText(scoreNames[i], g, 40, 160 + i * 70, 0, 100, 0);
                    drawText("" + scores[i], g, canvasWidth - 40, 160 + i * 70, 0, 100, 2);
                }
                drawText("RESET", g, 5, canvasHeight - 60, 0, canvasWidth, 0);
                drawText("BACK", g, canvasWidth - 5, canvasHeight - 60, 0, canvasWidth - 10, 2);
                break;
            case ABOUT:
                drawBackground(g);
                g.drawImage(titleImage, (canvasWidth - 251) >> 1, 50, Graphics.TOP | Graphics.LEFT);
                g.setClip((canvasWidth - 109) >> 1, 120, canvasWidth, 19);
                g.setClip(0, 0, canvasWidth, canvasHeight);
                drawText("VERSION 1.0", g, 23, 115, 0, canvasWidth - 48, 1);
                drawText("DEVELOPED BY", g, 23, 160, 0, canvasWidth - 48, 1);
                g.drawImage(aboutLogo, canvasWidth >> 1, canvasHeight - 400, Graphics.HCENTER | Graphics.TOP);
                drawText("BACK", g, canvasWidth - 5, canvasHeight - 60, 0, canvasWidth - 10, 2);
                break;
            case HELP:
                drawBackground(g);
                g.drawImage(titleImage, (canvasWidth - 251) >> 1, 50, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, canvasWidth, canvasHeight);
                // Page index 2, one past the text pages, shows the bonus legend. The counter
                // therefore shows three pages.
                if (helpTexts.length == helpPage) {
                    g.drawImage(helpImg, 50, 240, Graphics.TOP | Graphics.LEFT);
                    drawText("-", g, canvasWidth >> 1, 235, 0, canvasWidth, 0);
                    drawText(bonusLabels[0], g, canvasWidth - 50, 242, 0, canvasWidth, 2);
                    drawText("-", g, canvasWidth >> 1, 262, 0, canvasWidth, 0);
                    drawText(bonusLabels[1], g, canvasWidth - 50, 269, 0, canvasWidth, 2);
                    drawText("-", g, canvasWidth >> 1, 286, 0, canvasWidth, 0);
                    drawText(bonusLabels[2], g, canvasWidth - 50, 289, 0, canvasWidth, 2);
                    drawText("-", g, canvasWidth >> 1, 321, 0, canvasWidth, 0);
                    drawText(bonusLabels[3], g, canvasWidth - 50, 323, 0, canvasWidth, 2);
                    drawText("-", g, canvasWidth >> 1, 361, 0, canvasWidth, 0);
                    drawText(bonusLabels[4], g, canvasWidth - 50, 363, 0, canvasWidth, 2);
                    drawText("-", g, canvasWidth >> 1, 401, 0, canvasWidth, 0);
                    drawText(bonusLabels[5], g, canvasWidth - 50, 403, 0, canvasWidth, 2);
                    drawText("-", g, canvasWidth >> 1, 445, 0, canvasWidth, 0);
                    drawText(bonusLabels[6], g, canvasWidth - 50, 447, 0, canvasWidth, 2);
                } else {
                    drawText(helpTexts[helpPage], g, 18, 250, 0, canvasWidth - 46, 1);
                }
                drawText((helpPage + 1) + "/" + (helpTexts.length + 1), g, 5, canvasHeight - 58, 0, canvasWidth, 1);
                g.drawImage(leftArrow, 153, canvasHeight - 55, Graphics.TOP | Graphics.LEFT);
                g.drawImage(rightArrow, 209, canvasHeight - 55, Graphics.TOP | Graphics.LEFT);
                drawText("BACK", g, canvasWidth - 5, canvasHeight - 60, 0, canvasWidth - 10, 2);
                break;
            case PLAYING:
            case GAME_PAUSED:
            case LEVEL_NOT_COMPLETED:
            case LEVEL_COMPLETED:
            case GAME_OVER:
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.setColor(0xCB9664);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                if (worldFrames[4] != null) {
                    g.drawImage(worldFrames[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(worldFrames[1], 0, canvasHeight - 195, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(worldFrames[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(worldFrames[3], canvasWidth - 30, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(worldFrames[4], 0, canvasHeight - 183, Graphics.TOP | Graphics.LEFT);
                }

                // Score, level and time sit in the bottom frame at x 91, centred in 124 px.
                drawText("" + score, g, 91, canvasHeight - 150, 0, 124, 1);
                drawText("" + level, g, 91, canvasHeight - 102, 0, 124, 1);
                // Formats as 0M:SS. Example: 125 s gives "02:0" + 5 = "02:05", and 70 s gives
                // "01:10".
                drawText((timeLeft % 60 < 10 ? "0" + (timeLeft / 60) + ":" + 0 : "0" + (timeLeft / 60) + ":") + timeLeft % 60, g, 91, canvasHeight - 52, 0, 124, 1);

                menuButton.paint(g);
                if (worldImages[worldIndex] != null) {
                    g.drawImage(worldImages[worldIndex], boardX, boardY, Graphics.TOP | Graphics.LEFT);
                }
                if (hole != null) {
                    for (byte i = 0; i < holeX.length; ++i) {
                        if (holeX[i] > -1) {
                            g.drawImage(hole, holeX[i], holeY[i], Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
                if (fan != null) {
                    // Fan and mine images are horizontal strips. Clipping to a 30 px window and
                    // shifting the image left by frame * 30 shows one frame, and the blast uses 64
                    // px frames the same way.
                    for (byte i = 0; i < fanState.length; ++i) {
                        if (fanState[i] > -1) {
                            g.setClip(fanX[i] - 15, fanY[i] - 15, 30, 30);
                            g.drawImage(fan, fanX[i] - 15 - fanState[i] * 30, fanY[i] - 15, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                for (byte i = 0; i < mineCount; ++i) {
                    if (mineState[i] > -1) {
                        g.setClip(mineX[i] - 15, mineY[i] - 15, 30, 30);
                        g.drawImage(mines[mineState[i]], mineX[i] - 15 - (mineFrame[i] * 30), mineY[i] - 15, Graphics.TOP | Graphics.LEFT);
                    } else if (mineState[i] < -1) {
                        g.setClip(mineX[i] - 32, mineY[i] - 32, 64, 64);
                        g.drawImage(blast, mineX[i] - 32 - (mineFrame[i] * 64), mineY[i] - 32, Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.drawImage(ballShadow, ballX + 1, ballY + 1, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(ball, ballX, ballY, Graphics.HCENTER | Graphics.VCENTER);
                // Tiles are drawn after the ball, so they cover it where they overlap.
                if (grid != null) {
                    int i, j, rows = grid.length, columns;
                    for (i = 0; i < rows; ++i) {
                        columns = grid[i].length;
                        for (j = 0; j < columns; ++j) {
                            if (grid[i][j] > 0) {
                                g.drawImage(tiles[grid[i][j]], boardX + (tileW >> 1) + j * tileW, boardY + (tileH >> 1) + i * tileH, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                    }
                }
                for (byte i = 0; i < starCount; ++i) {
                    if (starState[i] > -1) {
                        g.drawImage(stars[starState[i]], starX[i], starY[i], Graphics.HCENTER | Graphics.VCENTER);
                    } else if (starState[i] < -1) {
                        drawText("+10", g, starX[i] - 5, starY[i], 0, canvasWidth, 0);
                    }
                }
                for (byte i = 0; i < singleCount; ++i) {
                    if (singleState[i] > -1) {
                        g.drawImage(singleDiamonds[singleState[i]], singleX[i], singleY[i], Graphics.HCENTER | Graphics.VCENTER);
                    } else if (singleState[i] < -1) {
                        drawText("+80", g, singleX[i] - 5, singleY[i], 0, canvasWidth, 0);
                    }
                }
                for (byte i = 0; i < bonus50Count; ++i) {
                    if (bonus50State[i] > -1) {
                        g.drawImage(boxes[bonus50State[i]], bonus50X[i], bonus50Y[i], Graphics.HCENTER | Graphics.VCENTER);
                    } else if (bonus50State[i] < -1) {
                        drawText("+50", g, bonus50X[i] - 5, bonus50Y[i], 0, canvasWidth, 0);
                    }
                }
                for (byte i = 0; i < diamondCount; ++i) {
                    if (diamondState[i] > -1) {
                        g.drawImage(diamonds[diamondState[i]], diamondX[i], diamondY[i], Graphics.HCENTER | Graphics.VCENTER);
                    } else if (diamondState[i] < -1) {
                        drawText("+100", g, diamondX[i] - 10, diamondY[i], 0, canvasWidth, 0);
                    }
                }

                switch (gameState) {
                    case PLAYING:
                        switch (subState) {
                            // While aiming, draws the pull-back line, the direction marker and the
                            // ball again on top. The marker frame is `angle / 5`, with 18 frames
                            // per quarter turn rotated in 90 degree steps. Example: `angle` 100
                            // gives 20, which is the ROT90 transform with frame 2.
                            case 1:
                                g.setColor(0xffffff);
                                g.drawLine(aimX2, aimY2, ballX, ballY);
                                int t = Math.abs(angle / 5);
                                if (t < 18) {
                                    ballSprite.setTransform(Sprite.TRANS_NONE);
                                    ballSprite.setFrame(t);
                                } else if (t < 36) {
                                    ballSprite.setTransform(Sprite.TRANS_ROT90);
                                    ballSprite.setFrame(t - 18);
                                } else if (t < 54) {
                                    ballSprite.setTransform(Sprite.TRANS_ROT180);
                                    ballSprite.setFrame(t - 36);
                                } else if (t < 72) {
                                    ballSprite.setTransform(Sprite.TRANS_ROT270);
                                    ballSprite.setFrame(t - 54);
                                }
                                ballSprite.setPosition(aimX1 - 14, aimY1 - 14);
                                ballSprite.paint(g);
                                g.drawImage(ball, ballX, ballY, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                        }
                        break;
                    case GAME_PAUSED: {
                        drawTransition(g);
                        int tempX;
                        if (frameCount * 40 < canvasWidth) {
                            tempX = (-canvasWidth + frameCount * 40);
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                            // Shifts the pause menu down 156 px, so its rows land at y 273, 311
                            // and 349. These rows and the highlight box match the touch bands in
                            // the pointer handlers.
                            g.translate(0, 156);
                            drawText("RESUME", g, tempX, 117, 0, canvasWidth, 1);
                            drawText("MAIN MENU", g, tempX, 155, 0, canvasWidth, 1);
                            drawText((settings[0] == 0 ? "SOUND  ON" : "SOUND  OFF"), g, tempX, 193, 0, canvasWidth, 1);
                            g.translate(0, -156);
                        } else {
                            g.setClip(0, 0, canvasWidth, canvasHeight);
                            g.translate(0, 156);
                            g.setColor(5732085);
                            g.fillRect(112, 116 + menuIndex * 38 - 2, 136, 22);
                            g.setColor(932607);
                            g.drawRect(112, 116 + menuIndex * 38 - 2, 136, 22);
                            drawText("RESUME", g, 0, 117, 0, canvasWidth, 1);
                            drawText("MAIN MENU", g, 0, 155, 0, canvasWidth, 1);
                            drawText((settings[0] == 0 ? "SOUND  ON" : "SOUND  OFF"), g, 0, 193, 0, canvasWidth, 1);
                            g.translate(0, -156);
                        }
                    }
                    break;
                    case LEVEL_NOT_COMPLETED: {
                        drawTransition(g);
                        int tempX;
                        if (frameCount * 40 < canvasWidth) {
                            tempX = -canvasWidth + frameCount * 40;
                        } else {
                            tempX = 0;
                        }
                        drawText("TIMES UP", g, tempX, (canvasHeight >> 1) - 22, 0, canvasWidth, 1);
                        drawText("TRY AGAIN?", g, tempX, (canvasHeight >> 1) + 3, 0, canvasWidth, 1);
                        g.setColor(11231789);
                        g.fillRect(0, canvasHeight - 50, canvasWidth, 50);
                        drawText("YES", g, 5, canvasHeight - 26, 0, canvasWidth, 0);
                        drawText("NO", g, canvasWidth - 5, canvasHeight - 26, 0, canvasWidth, 2);
                    }
                    break;
                    case LEVEL_COMPLETED: {
                        drawTransition(g);
                        int tempX;
                        if (frameCount * 40 < canvasWidth) {
                            tempX = -canvasWidth + frameCount * 40;
                        } else {
                            tempX = 0;
                        }
                        drawText("...LEVEL COMPLETED...", g, tempX, (canvasHeight >> 1) - 2, 0, canvasWidth, 1);
                        g.setColor(11231789);
                        g.fillRect(0, canvasHeight - 50, canvasWidth, 50);
                        drawText("NEXT LEVEL", g, 5, canvasHeight - 26, 0, canvasWidth, 0);
                        drawText("MENU", g, canvasWidth - 5, canvasHeight - 26, 0, canvasWidth, 2);
                    }
                    break;
                    case GAME_OVER:
                        drawTransition(g);
                        if (frameCount * 40 < canvasWidth) {
                            drawText("GAME OVER", g, -canvasWidth + frameCount * 40, (canvasHeight >> 1) - 22, 0, canvasWidth, 1);
                            drawText("YOU HAVE FINISHED ALL LEVELS", g, -canvasWidth + frameCount * 40, (canvasHeight >> 1) + 3, 0, canvasWidth, 1);
                        } else {
                            drawText("GAME OVER", g, 0, (canvasHeight >> 1) - 22, 0, canvasWidth, 1);
                            drawText("YOU HAVE FINISHED ALL LEVELS", g, 0, (canvasHeight >> 1) + 3, 0, canvasWidth, 1);
                        }
                        g.setColor(11231789);
                        g.fillRect(0, canvasHeight - 50, canvasWidth, 50);
                        drawText("MENU", g, canvasWidth - 5, canvasHeight - 26, 0, canvasWidth, 2);
                        break;
                }
                break;
        }
    }

    /**
     * Converts to logical coordinates, then highlights menu buttons or starts a drag during play.
     */
    @Override
    public void pointerPressed(int x, int y) {
        boolean selectProcessed = false;
        x -= offsetX;
        y -= offsetY;
        switch (gameState) {
            case MAIN_MENU:
                if (showContinue) {
                    selectProcessed = menuContinueButton.pointerPressed(x, y);
                }
                // The first button under the touch wins because of short-circuit evaluation. Exit
                // is tried only when no other button took it.
                if (!(selectProcessed || (selectProcessed = menuNewGameButton.pointerPressed(x, y)) || (selectProcessed = menuHighScoreButton.pointerPressed(x, y)) || (selectProcessed = menuOptionsButton.pointerPressed(x, y)) || (selectProcessed = menuHelpButton.pointerPressed(x, y)) || (selectProcessed = menuAboutButton.pointerPressed(x, y)))) {
                    menuExitButton.pointerPressed(x, y);
                }
                break;
            case OPTIONS:
                if (settings[0] == 0) {
                    soundOnButton.pointerPressed(x, y);
                } else {
                    soundOffButton.pointerPressed(x, y);
                }
                if (settings[1] == 0) {
                    vibrationOnButton.pointerPressed(x, y);
                } else {
                    vibrationOffButton.pointerPressed(x, y);
                }
                break;
            case PLAYING:
                if (!(selectProcessed = menuButton.pointerPressed(x, y))) {
                    switch (subState) {
                        case 1:
                            // A drag starts only within an 80 px square around the ball. The angle
                            // points from the touch toward the ball, so pulling behind the ball
                            // aims forward.
                            if (Math.abs(ballX - x) < 80 && Math.abs(ballY - y) < 80) {
                                angle = getAngle(x, y, ballX, ballY);
                                aimX1 = startX + ((20 * cosine(angle)) >> 14);
                                aimY1 = startY + ((20 * sine(angle)) >> 14);
                                aimX2 = startX + ((25 * cosine((angle + 180) % 360)) >> 14);
                                aimY2 = startY + ((25 * sine((angle + 180) % 360)) >> 14);
                                dragging = true;
                                aimed = true;
                            }
                            break;
                    }
                }
                break;
            case GAME_PAUSED:
                // A press only selects a pause menu row. `pointerReleased()` acts only if the
                // release lands on the same row.
                if (x > 110 && x < 250 && y > 262 && y < 301) {
                    menuIndex = 0;
                } else if (x > 110 && x < 250 && y > 301 && y < 340) {
                    menuIndex = 1;
                } else if (x > 110 && x < 250 && y > 339 && y < 378) {
                    menuIndex = 2;
                }
                break;
        }
    }

    /**
     * Turns a release into an action, mostly by sending codes 6 (select) and 7 (back) through
     * `keyPressed()`. The main menu buttons call `handleMenuSelect()` directly on the event thread
     * instead.
     */
    @Override
    public void pointerReleased(int x, int y) {
        boolean selectProcessed = false;
        x -= offsetX;
        y -= offsetY;
        switch (gameState) {
            case SPLASH:
                keyPressed(KEY_NUM5);
                break;
            case MAIN_MENU:
                if (selectProcessed = menuExitButton.pointerReleased(x, y)) {
                    keyPressed(7);
                    return;
                }
                if (showContinue && (selectProcessed = menuContinueButton.pointerReleased(x, y))) {
                    menuIndex = 0;
                    handleMenuSelect();
                }
                if (!selectProcessed) {
                    if (menuNewGameButton.pointerReleased(x, y)) {
                        menuIndex = 1;
                        handleMenuSelect();
                        return;
                    }
                    if (menuOptionsButton.pointerReleased(x, y)) {
                        menuIndex = 2;
                        handleMenuSelect();
                        return;
                    }
                    if (menuHighScoreButton.pointerReleased(x, y)) {
                        menuIndex = 3;
                        handleMenuSelect();
                        return;
                    }
                    if (menuHelpButton.pointerReleased(x, y)) {
                        menuIndex = 4;
                        handleMenuSelect();
                        return;
                    }
                    if (menuAboutButton.pointerReleased(x, y)) {
                        menuIndex = 5;
                        handleMenuSelect();
                        return;
                    }
                }
                break;
            case OPTIONS:
                if (settings[0] == 0) {
                    if (selectProcessed = soundOnButton.pointerReleased(x, y)) {
                        settings[0] = 1;
                    }
                } else if (selectProcessed = soundOffButton.pointerReleased(x, y)) {
                    settings[0] = 0;
                }
                if (settings[1] == 0) {
                    if (selectProcessed = vibrationOnButton.pointerReleased(x, y)) {
                        settings[1] = 1;
                    }
                } else if (selectProcessed = vibrationOffButton.pointerReleased(x, y)) {
                    settings[1] = 0;
                }
                // The bottom-right 80 px corner acts as back. A small bottom-left area sends
                // select, which toggles sound.
                if (x > canvasWidth - 80 && y > canvasHeight - 80) {
                    keyPressed(7);
                } else if (x > 0 && x < 40 && y > canvasHeight - 30 && y < canvasHeight) {
                    keyPressed(6);
                }
                break;
            case TOP_SCORES:
                if (x > canvasWidth - 80 && y > canvasHeight - 80) {
                    keyPressed(7);
                } else if (x < 100 && y > canvasHeight - 80) {
                    keyPressed(6);
                }
                break;
            case HELP:
                if (x > canvasWidth - 80 && y > canvasHeight - 80) {
                    keyPressed(7);
                } else if (x > (canvasWidth >> 1) - 100 && x < (canvasWidth >> 1) && y > canvasHeight - 100 && y < canvasHeight) {
                    keyPressed(KEY_NUM4);
                } else if (x > (canvasWidth >> 1) && x < (canvasWidth >> 1) + 100 && y > canvasHeight - 100 && y < canvasHeight) {
                    keyPressed(KEY_NUM6);
                }
                break;
            case ABOUT:
                if (x > canvasWidth - 80 && y > canvasHeight - 80) {
                    keyPressed(7);
                }
                break;
            case PLAYING:
                if (selectProcessed = menuButton.pointerReleased(x, y)) {
                    keyPressed(7);
                } else {
                    switch (subState) {
                        case 1:
                            // Ending a drag counts as releasing the fire key, which launches the
                            // shot set up by the drag.
                            if (dragging) {
                                keyReleased(KEY_NUM5);
                            }
                            break;
                    }
                }
                dragging = false;
                break;
            case GAME_PAUSED:
                selectProcessed = false;
                if (x > 110 && x < 250 && y > 262 && y < 301) {
                    selectProcessed = menuIndex == 0;
                } else if (x > 110 && x < 250 && y > 301 && y < 340) {
                    selectProcessed = menuIndex == 1;
                } else if (x > 110 && x < 250 && y > 339 && y < 378) {
                    selectProcessed = menuIndex == 2;
                }

                if (selectProcessed) {
                    keyPressed(6);
                }
                break;
            case LEVEL_NOT_COMPLETED:
            case LEVEL_COMPLETED:
            case CONFIRM_EXIT:
                // On the end screens and the exit question, bottom-right means back (NO or MENU)
                // and bottom-left means select (YES or NEXT LEVEL).
                if (x > canvasWidth - 80 && y > canvasHeight - 100) {
                    keyPressed(7);
                } else if (x < 125 && y > canvasHeight - 100) {
                    keyPressed(6);
                }
                break;
            case GAME_OVER:
                if (x > canvasWidth - 80 && y > canvasHeight - 80) {
                    keyPressed(7);
                }
                break;
        }
    }

    /**
     * While a drag is active the ball points away from the finger. The finger's distance from the
     * start point becomes the strength, clamped to 25..100 and shown as the aim line length.
     * `gameState` is not checked here, so it relies on `dragging` being set only during play.
     */
    @Override
    public void pointerDragged(int x, int y) {
        x -= offsetX;
        y -= offsetY;
        switch (subState) {
            case 1:
                if (dragging) {
                    angle = getAngle(x, y, ballX, ballY);
                    power = getSpeed(startX, startY, x, y);
                    power = (power > 100) ? 100 : ((power < 25) ? 25 : power);
                    aimX1 = startX + ((20 * cosine(angle)) >> 14);
                    aimY1 = startY + ((20 * sine(angle)) >> 14);
                    aimX2 = startX + ((power * cosine((angle + 180) % 360)) >> 14);
                    aimY2 = startY + ((power * sine((angle + 180) % 360)) >> 14);
                }
                break;
        }
    }

    /**
     * Only records a normalised code for the game thread. Raw codes 6 and 21 mean select, and 7
     * and 22 mean back, in either sign. Numeric keys pass through, other keys map through their
     * game action, and anything unmapped is ignored.
     */
    public final void keyPressed(int keyCode) {
        int code;
        if (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 21) {
            code = 6;
        } else if (Math.abs(keyCode) == 7 || Math.abs(keyCode) == 22) {
            code = 7;
        } else if (keyCode == KEY_NUM2) {
            code = KEY_NUM2;
        } else if (keyCode == KEY_NUM8) {
            code = KEY_NUM8;
        } else if (keyCode == KEY_NUM4) {
            code = KEY_NUM4;
        } else if (keyCode == KEY_NUM6) {
            code = KEY_NUM6;
        } else if (keyCode == KEY_NUM5) {
            code = KEY_NUM5;
        } else {
            switch (getGameAction(keyCode)) {
                case UP:
                    code = KEY_NUM2;
                    break;
                case LEFT:
                    code = KEY_NUM4;
                    break;
                case RIGHT:
                    code = KEY_NUM6;
                    break;
                case DOWN:
                    code = KEY_NUM8;
                    break;
                case FIRE:
                    code = KEY_NUM5;
                    break;
                default:
                    return;
            }
        }
        pendingKey = code;
    }

    /**
     * Releasing a key while aiming launches the shot if one was aimed: strength is capped at 50
     * and halved. A drag of 60 px gives 60, capped to 50 and halved to 25 px per tick. A halved
     * value of 0 ends the shot on the next tick. Without an aim, the turning speed is discarded.
     */
    public final void keyReleased(int keyCode) {
        if (gameState == PLAYING) {
            switch (subState) {
                case 1:
                    if (aimed) {
                        subState = 2;
                        if (power > 50) {
                            power = 50;
                        }
                        power = power >> 1;
                    } else {
                        power = 0;
                    }
                    break;
            }
        }
        pendingKey = 0;
    }

    @Override
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * 91 entries for indices 0 to 90, rising from 0 to 16384. sine() reflects other angles onto
     * this range, and callers shift products right by 14 to divide by 16384.
     */
    private static final short sinTable[] = {0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964,
            4240, 4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924,
            7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923, 9162, 9397, 9630,
            9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786,
            11982, 12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583,
            13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849, 14968,
            15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897,
            15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344,
            16362, 16374, 16382, 16384
        };
    /**
     * Ascending limits used by `getAngle()`: the entry index is the angle in degrees, from 0 to
     * 45, for a scaled ratio of the smaller to the larger offset, with 1024 at 45.
     */
    public static final short angleThresholds[] = {0, 18, 36, 54, 72, 90, 108, 126, 144, 162,
        181, 199, 218, 236, 255, 274, 294, 313, 333, 353,
        373, 393, 414, 435, 456, 477, 499, 522, 544, 568,
        591, 615, 640, 665, 691, 717, 744, 772, 800, 829,
        859, 890, 922, 955, 989, 1024
    };

    /**
     * Folds any angle onto 0..90 and looks it up in `sinTable`, negating it for the lower
     * half-turn. Example: 200 gives -`sinTable[20]` = -5604. 360 stays 360 and gives 0.
     */
    private static final int sine(int angle) {
        angle = (angle < 0) ? (angle % 360 + 360) : ((angle > 360) ? angle % 360 : angle);
        if (angle < 91) {
            return sinTable[angle];
        } else if (angle < 181) {
            return sinTable[180 - angle];
        } else if (angle < 271) {
            return -sinTable[angle - 180];
        } else {
            return -sinTable[360 - angle];
        }
    }

    /**
     * Offset by 90 from sine(): cosine(0) is 16384 and cosine(90) is 0. Every ballX and aim x
     * computation uses this one, and every y computation uses sine().
     */
    private static int cosine(int angle) {
        // Angles above 90 pass a negative value that `sine()` wraps. Example: `cosine(120)` is
        // `sine(-30)`, which wraps to 330 and gives -8192.
        return sine(90 - angle);
    }

    /**
     * Distance between two points without a square root: the larger axis offset is divided by the
     * matching cosine or sine. Angles within 45 degrees of horizontal use x and the rest use y,
     * which keeps the divisor at 11585 or more. Example: (0,0) to (30,40) has angle 53, uses y,
     * and gives (40 << 14) / 13085 = 50.
     */
    public static int getSpeed(int x1, int y1, int x2, int y2) {
        int direction = getAngle(x1, y1, x2, y2);
        int delta;
        int factor;
        switch ((direction + 45) % 360 / 90) {
            case 0:
            case 2:
                delta = (x2 - x1) << 14;
                factor = cosine(direction);
                break;
            default:
                delta = (y2 - y1) << 14;
                factor = sine(direction);
                break;
        }
        return Math.abs(delta / factor);
    }

    /**
     * Direction from the first point to the second in degrees, with y pointing down, so 90 is
     * straight down. Zero offsets count as 1, so equal points give 45. Example: a 30 by 40 offset
     * gives ratio 768, which matches index 37, and 90 - 37 = 53. Moving left mirrors that to 180 -
     * 53, and moving up to 360 minus the result.
     */
    public static int getAngle(int x1, int y1, int x2, int y2) {
        int absX = Math.abs(x2 - x1);
        int absY = Math.abs(y2 - y1);
        absX = absX > 0 ? absX : 1;
        absY = absY > 0 ? absY : 1;
        int ratio = (absX >= absY ? (absY << 10) / absX : (absX << 10) / absY);
        int index;
        switch (ratio) {
            case 0:
                index = ratio;
                break;
            case 1024:
                index = 45;
                break;
            default:
                // Starts the linear search at one of a few fixed points to shorten it. The loop
                // then advances to the first limit not below the ratio.
                index = (ratio < 181 ? 1 : (ratio < 353 ? 10 : (ratio < 544 ? 19 : (ratio < 772 ? 28 : 37))));
                while (ratio > angleThresholds[index]) {
                    ++index;
                }
        }
        index = (absX >= absY ? index : 90 - index);
        index = (x2 < x1 ? 180 - index : index);
        index = (y2 < y1 ? 360 - index : index);
        return index;
    }

    // alignment: 0 = left, 1 = centered in size, 2 = right
    private static final void drawText(String text, Graphics g, int x, int y, int fontType, int size, int alignment) {
        char[] chars = text.toCharArray();
        int lineEnd = 0;
        int clipx = g.getClipX(), clipy = g.getClipY(), clipw = g.getClipWidth(), cliph = g.getClipHeight();
        boolean lineOverflowed = false;
        int len = chars.length;
        for (int currIndex = 0; currIndex < len; currIndex++) {
            int lineWidth = 0;
            int wordWidth = 0;
            int temp = currIndex;
            int lineStart = currIndex;
            while (lineWidth + wordWidth <= size) {
                if (temp == len || chars[temp] == '\n') {
                    lineWidth += wordWidth;
                    lineEnd = temp;
                    break;
                }
                if (chars[temp] != ' ' && chars[temp] != '\u00a0') {
                    if (chars[temp] > ' ' && chars[temp] <= '\u007f') {
                        if (fontType == 2) {
                            wordWidth += fontWidths[fontType][chars[temp] - 33] - 2;
                        } else {
                            wordWidth += fontWidths[fontType][chars[temp] - 33];
                        }
                        if (lineWidth == 0 && wordWidth > size) {
                            lineWidth += wordWidth;
                            lineEnd = temp;
                            lineOverflowed = true;
                            break;
                        }
                    } else {
                        lineWidth += wordWidth;
                        lineEnd = temp;
                        wordWidth = 3;
                    }
                } else {
                    lineWidth += wordWidth;
                    lineEnd = temp;
                    wordWidth = 3;
                }
                temp++;
            }
            // Example: centred text with `size` 360 and a 100 px line starts 130 px right of `x`.
            // With right alignment, `x` is the right edge.
            int startX = alignment == 0 ? x : (alignment == 1 ? x + ((size - lineWidth) >> 1) : x - lineWidth);
            for (int j = lineStart; j < lineEnd; ++j) {
                int checkChar = chars[j] - 33;
                if (chars[j] > ' ' && chars[j] != '\u00a0') {
                    if (chars[j] <= '\u007f') {
                        // `clipRect` narrows the clip to one glyph cell, and the sheet is shifted
                        // so that glyph's cell lands at `startX`. The clip is then restored,
                        // because `clipRect` can only shrink it.
                        g.clipRect(startX, y, fontWidths[fontType][checkChar] + 1, fontHeights[fontType * 2 + 1]);
                        g.drawImage(fontImages[fontType], startX - (checkChar >> 4) * fontHeights[fontType * 2], y - (checkChar & 0xf) * fontHeights[fontType * 2 + 1], Graphics.TOP | Graphics.LEFT);
                        if (fontType == 2) {
                            startX += fontWidths[fontType][checkChar] - 2;
                        } else {
                            startX += fontWidths[fontType][checkChar];
                        }
                    } else {
                        // typographic quotes are drawn with the apostrophe glyph
                        if (chars[j] == '\u2019' || chars[j] == '\u2018' || chars[j] == '\u201b') {
                            chars[j] = '\'';
                            int charCode = chars[j] - 33;
                            g.clipRect(startX, y, fontWidths[fontType][charCode] + 1, fontHeights[fontType * 2 + 1]);
                            g.drawImage(fontImages[fontType], startX - (charCode >> 4) * fontHeights[fontType * 2], y - (charCode & 0xf) * fontHeights[fontType * 2 + 1], Graphics.TOP | Graphics.LEFT);
                        }
                        startX += 3;
                    }
                } else {
                    startX += 5;
                }
                g.setClip(clipx, clipy, clipw, cliph);
            }
            g.setClip(clipx, clipy, clipw, cliph);
            y += fontHeights[fontType * 2 + 1] + 5;
            // Normally the next pass starts just past the space or newline that ended the line.
            // After a word overflowed, it starts at the character that did not fit.
            currIndex = lineEnd - (lineOverflowed ? 1 : 0);
            lineOverflowed = false;
        }
    }

    /**
     * Re-centres the logical canvas when the screen size changes.
     */
    @Override
    public void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        offsetX = (screenWidth - canvasWidth) >> 1;
        offsetY = (screenHeight - canvasHeight) >> 1;
    }

    /**
     * Stops music whenever the canvas is hidden, and pauses a running game so its clock stops at
     * the time shown.
     */
    @Override
    public void hideNotify() {
        stopMusic();
        if (gameState == PLAYING) {
            gameState = GAME_PAUSED;
            frameCount = 0;
            onStateChanged();
        }
    }

    @Override
    public void showNotify() {
    }

    public static int getCanvasWidth() {
        return canvasWidth;
    }

    public static int getCanvasHeight() {
        return canvasHeight;
    }

    /**
     * These static setters let the image-loading thread publish what it loads into the shared
     * fields. Each returns the value it stored.
     */
    public static Image setLeftArrow(Image wLeftArrow) {
        return leftArrow = wLeftArrow;
    }

    public static Image setRightArrow(Image wRightArrow) {
        return rightArrow = wRightArrow;
    }

    public static Image setBand(Image wBand) {
        return band = wBand;
    }

    public static Image setBall(Image wBall) {
        return ball = wBall;
    }

    public static int setRadius(int wRadius) {
        return radius = wRadius;
    }

    public static Image getBall() {
        return ball;
    }

    public static Image[] setTiles(Image wTiles[]) {
        return tiles = wTiles;
    }

    public static Image[] getTiles() {
        return tiles;
    }

    public static int setTileWidth(int wTileW) {
        return tileW = wTileW;
    }

    public static int setTileHeight(int wTileH) {
        return tileH = wTileH;
    }

    public static Image[] setStars(Image wStars[]) {
        return stars = wStars;
    }

    public static Image[] getStars() {
        return stars;
    }

    public static Image[] setBoxes(Image wBoxes[]) {
        return boxes = wBoxes;
    }

    public static Image[] getBoxes() {
        return boxes;
    }

    public static int[] setBoxWidths(int wBoxWidth[]) {
        return boxWidths = wBoxWidth;
    }

    public static int[] getBoxWidths() {
        return boxWidths;
    }

    public static Sprite setBallSprite(Sprite wBallSprite) {
        return ballSprite = wBallSprite;
    }

    public static Sprite setOptionTop(Sprite optionTop) {
        return optionTopSprite = optionTop;
    }

    public static Image setOptionStripe(Image wOptionStripe) {
        return optionStripe = wOptionStripe;
    }

    public static Image setBallShadow(Image wballShadow) {
        return ballShadow = wballShadow;
    }

    public static TouchButton setMenuButton(TouchButton wMenuButton) {
        return menuButton = wMenuButton;
    }

    /**
     * Called by the loader to release the splash from its waiting phase.
     */
    public static int setFrameCounter(int i) {
        return frameCount = i;
    }
}
