/*
 * Entry point: startApp keeps this MIDlet in gameInstance for quit, builds the GameCanvas on the
 * first start while Game.game is null, and after a pause shows the existing canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp creates the one GameCanvas the first time; later calls after a pause only
 * show it again.
 */
public class GMIDlet
  extends MIDlet
{
  static GMIDlet gameInstance;
  
  protected void startApp()
  {
    gameInstance = this;
    if (Game.game == null) {
      new GameCanvas();
    } else {
      Display.getDisplay(this).setCurrent(Game.game);
    }
  }
  
  protected void pauseApp() {}
  
  protected void destroyApp(boolean unconditional) {}
  
  static void quit()
  {
    gameInstance.destroyApp(true);
    gameInstance.notifyDestroyed();
  }
}
