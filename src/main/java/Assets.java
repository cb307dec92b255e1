import javax.microedition.lcdui.Image;

/**
 * Loads the game's images, "/" + name + ".png", as the splash loads its own.
 */
public class Assets {
    public Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }
}
