import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
  GameScreen canvas;
  public Display display;
  private Thread thread;

  protected void startApp()
  {
    // Resumed after a pause, the game runs already: show it again rather than start anew.
    if (this.canvas != null) {
      showMain();
      return;
    }
    new SplashCanvas(this).start();
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }

  public void initMain()
  {
    this.canvas = null;
    this.display = Display.getDisplay(this);
    this.canvas = new GameScreen(this);
    // Starts the canvas's run method on its own thread.
    this.thread = new Thread(this.canvas);
    this.thread.start();
  }

  public void showMain()
  {
    // Call only after initMain, which sets display and canvas.
    this.display.setCurrent(this.canvas);
  }
}
