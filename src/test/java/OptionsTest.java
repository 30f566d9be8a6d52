/*
 * Follows the two settings bytes, sound at index 0 and vibration at 1, from the Options buttons
 * through the save on leaving and the read in a restarted JVM, then into play. A proxy around the
 * emulator's device records each vibrate duration and forwards every call to the real device.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class OptionsTest {

    /**
     * The buttons toggle, BACK saves SETTING1 and the next start reads it and plays the
     * splash tune; in play the tune runs and the device vibrates at 10 seconds left.
     */
    @Test
    public void togglesSaveAndDriveSoundAndVibration() throws Exception {
        Game.toMenu();
        Game.tap(RollerBallCanvas.menuOptionsButton);
        Game.waitFor("options", () -> Game.state() == Game.OPTIONS);
        byte[] settings = (byte[]) Game.get("settings");
        // This JVM has new record stores, so both bytes start at 0.
        assertArrayEquals(new byte[] {0, 0}, settings);
        Game.tap(RollerBallCanvas.soundOnButton);
        Game.tap(RollerBallCanvas.vibrationOnButton);
        assertArrayEquals(new byte[] {1, 1}, settings);
        Game.tap(RollerBallCanvas.soundOffButton);
        assertEquals(0, settings[0]);
        Game.tap(RollerBallCanvas.soundOnButton);
        // Leaving with the bottom-right tap stores [1, 1], which the restarted JVM must load.
        Game.tap(340, 620);
        Game.waitFor("menu", () -> Game.state() == Game.MAIN_MENU);
        String loaded = Game.restart();
        assertTrue(loaded, loaded.endsWith("settings [1, 1] splash tune true"));

        List<Integer> vibrations = new CopyOnWriteArrayList<>();
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
        Game.tap(RollerBallCanvas.menuNewGameButton);
        Game.waitFor("play", () -> Game.state() == Game.PLAYING);
        Player tune = ((Player[]) Game.get("players"))[1];
        assertEquals(Player.STARTED, tune.getState());
        // No vibration at the level's start, with far more than 10 seconds left.
        Thread.sleep(300);
        assertTrue(vibrations.isEmpty());
        // Moves the start 170.5 s back: with 180 s per level, 9.5 s remain, just under the
        // 10-second mark.
        Game.set("levelStartTime", System.currentTimeMillis() - 170500);
        Game.waitFor("vibration", () -> !vibrations.isEmpty());
        assertEquals(300, (int) vibrations.get(0));
    }
}
