/*
 * Shows a full-screen splash image on a black background from its own thread, then hands control
 * to the Main MIDlet. The constructor loads the image and makes this canvas current, and start()
 * runs run(), which paces frames at frameDelay milliseconds and counts time toward elapsed only
 * while the canvas is shown. Once elapsed passes maxElapsed, it calls initMain and then showMain.
 * The static midlet field is shared by getOtherDisplayable and launchMain.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends FullCanvas
  implements Runnable
{
  public int frameDelay;
  public long maxElapsed;
  public long elapsed;
  public static MIDlet midlet;
  private Image image;

  public SplashCanvas(MIDlet paramMIDlet)
  {
    this.frameDelay = 50;
    this.maxElapsed = 2000L;
    this.elapsed = 0L;

    midlet = paramMIDlet;

    loadImage();
    Display.getDisplay(midlet).setCurrent(this);
  }

  public static Displayable getOtherDisplayable()
  {
    // Gives null when nothing is current or the splash itself is current, otherwise whatever
    // displayable is current.
    return
      Display.getDisplay(midlet)
               .getCurrent() == null ? null : 
      Display.getDisplay(midlet)
               .getCurrent() instanceof SplashCanvas ? null : 
      Display.getDisplay(midlet)
               .getCurrent();
  }

  public void start()
  {
    new Thread(this).start();
  }

  public void run() {
    // Show the splash until the accumulated frame time exceeds maxElapsed
    while (this.elapsed <= this.maxElapsed) {
      if (isShown()) {
        long l = System.currentTimeMillis();
        update();

        repaint();
        serviceRepaints();

        int i = (int)(System.currentTimeMillis() - l);
        if (i < this.frameDelay)
        {
          try
          {
            Thread.sleep(this.frameDelay - i);
          }
          catch (Exception localException1)
          {
          }
          // Elapsed grows by the sleep length, so with frameDelay 50 a 20 ms frame sleeps and adds
          // 30, and each frame counts as 50 ms.
          this.elapsed += (this.frameDelay - i);
          continue;
        }

        this.elapsed += this.frameDelay;
      }
    }

    onStop();
    try
    {
      launchMain();
    } catch (Exception localException2) {
    }
  }

  private void onStop() {
  }

  public void loadImage() {
    try {
      this.image = Image.createImage("/minisoyo.png");
    }
    catch (Exception localException)
    {
    }
  }

  public void update()
  {
  }

  /**
   * Any MIDlet other than Main fails this cast, and run swallows the exception.
   */
  public void launchMain() throws Exception {
    ((Main)this.midlet).initMain();
    ((Main)this.midlet).showMain();
  }

  protected void paint(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, getWidth(), getHeight());
    paramGraphics.setColor(16777215);
    // Anchor 3 is HCENTER|VCENTER, so the image is centred on screen, and nothing is drawn if
    // loading failed.
    if (this.image != null)
      paramGraphics.drawImage(
        this.image, 
        getWidth() / 2, 
        getHeight() / 2, 3);
  }
}
