/*
 * Hit-tests pointer events against a rectangle sized by the normal image, and picks which of two
 * images to draw. pointerPressed stores whether the press landed inside, and pointerReleased reads
 * and clears that flag. A selection therefore needs a press and a release both inside, in that
 * order, and a drag off the button cancels it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Touch button: an image drawn with its top-left corner at (x, y), and a second image shown while
 * it is pressed. A press on it followed by a release on it selects it.
 */
public class TouchButton {

    public int x, y;
    private Image image, pressedImage;
    private boolean pressed;

    public TouchButton(int x, int y, String imagePath, String pressedImagePath) throws IOException {
        this.x = x;
        this.y = y;
        image = Image.createImage(imagePath);
        pressedImage = Image.createImage(pressedImagePath);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        g.drawImage(pressed ? pressedImage : image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Half-open bounds: a button at x 10 with a 50-pixel-wide image takes x 10 to 59, and x 60 is
     * outside.
     */
    private boolean contains(int x, int y) {
        return x >= this.x && x < this.x + image.getWidth() && y >= this.y && y < this.y + image.getHeight();
    }

    /**
     * Pointer press: marks the button pressed when (x, y) is on it and returns whether it is.
     */
    public boolean pointerPressed(int x, int y) {
        pressed = contains(x, y);
        return pressed;
    }

    /**
     * Pointer release: true when a press on the button ends on it. Clears the mark either way.
     */
    public boolean pointerReleased(int x, int y) {
        boolean selected = pressed && contains(x, y);
        pressed = false;
        return selected;
    }
}
