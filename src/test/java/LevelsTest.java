/*
 * Walks all 15 positions of a new game in levelOrder and checks each one against its resource
 * files. The count per record type in the object file must match the counters the canvas loaded.
 * No object may sit near the ball's start. The tile grid must equal the level file, and no tile
 * may lie under the ball. Each position is then ended with finishLevel and the bottom-left NEXT
 * LEVEL tap, and after the last one the game must show GAME OVER.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;

public class LevelsTest {

    /** Counts the entries of an object array that a level uses (above -1); none when it is not made yet. */
    private static int used(String field) {
        // Array.getLength and getInt accept any primitive array; a null field, not yet created,
        // counts 0.
        Object states = Game.get(field);
        int n = 0;
        for (int i = 0; states != null && i < java.lang.reflect.Array.getLength(states); i++) {
            if (java.lang.reflect.Array.getInt(states, i) > -1) {
                n++;
            }
        }
        return n;
    }

    /**
     * Every position, reached through NEXT LEVEL, loads all of its file's tiles and objects, and
     * its ball start is clear; after the last one comes GAME OVER.
     */
    @Test
    public void everyPositionLoadsWholeWithAClearStart() throws Exception {
        Game.toMenu();
        Game.tap(RollerBallCanvas.menuNewGameButton);
        int[] order = (int[]) Game.get("levelOrder");
        for (int position = 1; position <= 15; position++) {
            int p = position;
            Game.waitFor("position " + p, () -> Game.state() == Game.PLAYING && Game.intField("level") == p);
            int file = order[position - 1];
            String where = "file " + file + ": ";

            // Seven counters indexed by record type, in the same order as the loaded array below.
            int[] records = new int[7];
            int x = Game.intField("ballX"), y = Game.intField("ballY"), radius = Game.intField("radius");
            try (DataInputStream in = new DataInputStream(RollerBallCanvas.class.getResourceAsStream("/res360x640/xandy" + file + ".txt"))) {
                // Each record is a type byte and two shorts; the loop ends only on EOFException at
                // the end of the resource.
                while (true) {
                    int type = in.readByte(), ox = in.readShort(), oy = in.readShort();
                    records[type]++;
                    // Fails when an object lies less than 40 pixels from the start on both axes,
                    // that is, inside a 79-pixel square.
                    if (Math.abs(ox - x) < 40 && Math.abs(oy - y) < 40) {
                        throw new AssertionError(where + "object near the start");
                    }
                }
            } catch (EOFException end) {
            }
            int[] loaded = {Game.intField("starCount"), Game.intField("bonus50Count"), Game.intField("singleCount"),
                Game.intField("diamondCount"), used("holeX"),
                Game.intField("mineCount"), used("fanState")};
            assertEquals(where + "records loaded", java.util.Arrays.toString(records), java.util.Arrays.toString(loaded));

            byte[][] grid = (byte[][]) Game.get("grid");
            try (InputStream in = RollerBallCanvas.class.getResourceAsStream("/res360x640/LEVEL" + file + ".txt");
                    Scanner rows = new Scanner(in, StandardCharsets.UTF_8.name())) {
                for (int r = 0; r < 12; r++) {
                    String row = rows.next();
                    for (int c = 0; c < 10; c++) {
                        assertEquals(where + "cell " + r + "," + c, row.charAt(c) - '0', grid[r][c]);
                        // Cell (r, c) spans x from 30+30c to 60+30c and y from 84+30r to 114+30r,
                        // for example x 30 to 59 and y 84 to 113 for r 0, c 0. The cell is tested
                        // against the ball's bounding square.
                        boolean underBall = x + radius >= 30 + 30 * c && x - radius < 60 + 30 * c
                                && y + radius >= 84 + 30 * r && y - radius < 114 + 30 * r;
                        if (underBall && grid[r][c] != 0) {
                            throw new AssertionError(where + "tile under the start");
                        }
                    }
                }
            }
            Game.finishLevel();
            if (position < 15) {
                assertEquals(Game.LEVEL_COMPLETED, Game.state());
                Game.tap(20, 620);
            }
        }
        assertEquals(Game.GAME_OVER, Game.state());
    }
}
