import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Touch button: an image drawn with its top-left corner at (a, b), and a second image shown while
 * it is pressed. A press on it followed by a release on it selects it.
 */
public class b {

    public int a, b;
    private Image image, pressedImage;
    private boolean pressed;

    public b(int x, int y, String imagePath, String pressedImagePath) throws IOException {
        a = x;
        this.b = y;
        image = Image.createImage(imagePath);
        pressedImage = Image.createImage(pressedImagePath);
    }

    public void a(int x, int y) {
        a = x;
        this.b = y;
    }

    public void a(Graphics g) {
        g.drawImage(pressed ? pressedImage : image, a, this.b, Graphics.TOP | Graphics.LEFT);
    }

    private boolean contains(int x, int y) {
        return x >= a && x < a + image.getWidth() && y >= this.b && y < this.b + image.getHeight();
    }

    /**
     * Pointer press: marks the button pressed when (x, y) is on it and returns whether it is.
     */
    public boolean a_2(int x, int y) {
        pressed = contains(x, y);
        return pressed;
    }

    /**
     * Pointer release: true when a press on the button ends on it. Clears the mark either way.
     */
    public boolean b(int x, int y) {
        boolean selected = pressed && contains(x, y);
        pressed = false;
        return selected;
    }
}
