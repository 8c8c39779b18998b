/*
 * Shared harness for the test classes. boot runs once per class: it starts the emulator on a
 * daemon thread and polls until Game.game reaches the title. Input goes straight to
 * GameCanvas.keyPressed and keyReleased; press pairs them around frame boundaries (changes of
 * frameCount), and ready holds them back until the game would accept them. Every other wait polls
 * static game fields every few milliseconds under a deadline and fails with a named assertion when
 * time runs out. sleep also records each sub-state it samples in subs.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as the emulator does (MicroEmulator's Headless, in this JVM; surefire gives
 * every test class a fresh one) and plays it through the canvas's own key handlers.
 */
public abstract class GameBase
{
  /**
   * The negative codes are the canvas codes fed for the arrows, fire and soft keys. STAR and HASH
   * are the character codes of '*' and '#'.
   */
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int LSOFT = -6;
  static final int RSOFT = -7;
  static final int STAR = 42;
  static final int HASH = 35;
  static final int FRAME = 83;
  static GameCanvas g;
  static boolean sawLoading;
  /**
   * A bit for each map sub-state seen while the test waited (1 << subState).
   */
  static int subs;
  
  interface Cond
  {
    boolean ok() throws Exception;
  }
  
  @BeforeClass
  public static void boot()
    throws Exception
  {
    boot(new String[0]);
  }
  
  /**
   * Extra emulator arguments go before the MIDlet's name. Waits for the title (state 2) and notes
   * whether the loading screen (state 3) was up on the way.
   */
  static void boot(String[] extra)
    throws Exception
  {
    // With two extras the array has five slots: the class loader flag and its value, the extras at
    // 2 and 3, and GMIDlet last.
    final String[] args = new String[extra.length + 3];
    args[0] = "--appclassloader";
    args[1] = "system";
    System.arraycopy(extra, 0, args, 2, extra.length);
    args[args.length - 1] = "GMIDlet";
    Thread t = new Thread(() -> Headless.main(args));
    // A daemon thread does not keep the JVM alive once the tests finish.
    t.setDaemon(true);
    t.start();
    long end = System.currentTimeMillis() + 30000;
    while ((g == null) || (g.state != 2))
    {
      assertTrue("the title comes up", System.currentTimeMillis() < end);
      if ((GMIDlet.gameInstance != null) && (Game.game != null))
      {
        g = Game.game;
        // OR-ed so that one sighting of the loading screen stays recorded.
        sawLoading |= (g.state == 3) && (g.loadingMessage.equals("数据载入中"));
      }
      Thread.sleep(2);
    }
  }
  
  static void sleep(long ms)
  {
    if (g != null) {
      // Only the sub-states present at the moments of sleeping are recorded, so tests clear subs
      // before the steps they watch.
      subs |= 1 << g.subState;
    }
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException ex) {}
  }
  
  static void waitUntil(String what, long ms, Cond c)
    throws Exception
  {
    long end = System.currentTimeMillis() + ms;
    // The condition is checked before the first sleep, so a wait that is already met returns at
    // once.
    while (!c.ok())
    {
      assertTrue(what, System.currentTimeMillis() < end);
      sleep(20);
    }
  }
  
  /**
   * The game takes no input during a fade, and in a message or prompt only once its panel is up
   * and laid out; a key is pressed when it would be seen.
   */
  static void ready()
    throws Exception
  {
    waitUntil("ready for a key", 20000, () -> !Game.inMapTransition && ((Game.gameMode == 0) || (Game.gameMode == 3) || Game.promptLaidOut));
  }
  
  /**
   * Waits for the end of a frame (at most a second: no frames run while the canvas is hidden).
   */
  static void frame()
  {
    long t = Game.frameCount;
    // 500 polls of 2 ms cap the wait at about one second.
    for (int i = 0; (i < 500) && (Game.frameCount == t); i++) {
      sleep(2);
    }
  }
  
  /**
   * A key down until one frame has seen it, so that it is seen once and by one screen only.
   */
  static void press(int key)
    throws Exception
  {
    hold(key);
    release();
  }
  
  static void hold(int key)
    throws Exception
  {
    // The key goes in right after a frame ends, so the next frame sees it from its start.
    ready();
    frame();
    g.keyPressed(key);
    for (int i = 0; (i < 500) && (Game.screenSizes[1] == 0); i++) {
      sleep(2);
    }
  }
  
  static void release()
  {
    g.keyReleased(0);
    // Two frame ends after the release make sure that one full frame has run without the key.
    frame();
    frame();
  }
  
  /**
   * Title: music on (left soft) or off (right soft), which leads to the main menu.
   */
  static void title(boolean music)
    throws Exception
  {
    press(music ? LSOFT : RSOFT);
    waitUntil("main menu", 5000, () -> g.state == 5);
  }
  
  /**
   * Moves the main menu's cursor to entry n with right.
   */
  static void select(int n)
    throws Exception
  {
    waitUntil("main menu", 10000, () -> g.state == 5);
    while (g.selectedIndex != n) {
      press(RIGHT);
    }
  }
  
  static void menu(int n)
    throws Exception
  {
    select(n);
    press(FIRE);
  }
  
  /**
   * Acknowledges a message (game mode 1): keys until it is closed or a script's next line
   * replaces it; returns its text.
   */
  static String readMessage()
    throws Exception
  {
    waitUntil("a message", 10000, () -> Game.gameMode == 1);
    String s = Game.promptText.toString();
    // Stops as soon as the text changes, so the next line of the same script is left for the next
    // read.
    while ((Game.gameMode == 1) && s.equals(Game.promptText.toString())) {
      press(FIRE);
    }
    return s;
  }
  
  /**
   * Reads every message until the script running ends.
   */
  static void readAll()
    throws Exception
  {
    waitUntil("script ends", 60000, () -> {
      if ((Game.gameMode == 1) && Game.promptLaidOut) {
        press(FIRE);
      }
      // Fire is pressed inside the condition, so messages are answered while the wait polls.
      return (g.phase == 0) && (Game.gameMode == 0) && !g.scriptRequested;
    });
  }
  
  static MapObject pl()
  {
    return GameCanvas.playerSprite;
  }
  
  /**
   * Plays on to plain map play (sub-state 0, no fade, message, script or load pending): reads
   * the messages and skips a marker tour on the way.
   */
  static void settle()
    throws Exception
  {
    long end = System.currentTimeMillis() + 60000;
    // Each pass does one thing: fire answers a laid-out message, '#' ends a tour (sub-state 3),
    // and anything else, such as a fade, is waited out.
    while ((g.state != 6) || (g.subState != 0) || (Game.gameMode != 0) || (g.phase != 0) || g.scriptRequested || g.pendingLoad || Game.inMapTransition)
    {
      assertTrue("plain play", System.currentTimeMillis() < end);
      if (!Game.inMapTransition && (Game.gameMode == 1) && Game.promptLaidOut) {
        press(FIRE);
      } else if (!Game.inMapTransition && (g.state == 6) && (g.subState == 3) && (Game.gameMode == 0)) {
        // '#' skips the tour and does nothing in play.
        press(HASH);
      } else {
        sleep(20);
      }
    }
  }
  
  /**
   * A new game as the tutorial's skip starts it: map 3, cell (4,26), hp 200.
   */
  static void newPlay()
    throws Exception
  {
    // Passes false, where a script's newgame command passes true.
    g.startNewGame(false);
    settle();
  }
  
  /**
   * Goes to a map as a warp does.
   */
  static void jump(int a, int b, int c, int x, int y)
    throws Exception
  {
    g.setStage(a, b, c, x, y, 0, 0);
    settle();
  }
  
  /**
   * Reads the messages until the script running (or about to run) has ended and nothing is
   * pending; returns "kind:text" for each. A portrait has slid in before its text shows.
   */
  static String messages()
    throws Exception
  {
    // A StringBuffer is used because the lambda can only capture a final reference and cannot
    // reassign a String.
    StringBuffer said = new StringBuffer();
    waitUntil("script ends", 90000, () -> {
      if ((Game.gameMode == 1) && Game.promptLaidOut)
      {
        int kind = GameCanvas.messageKind;
        // A negative kind has no portrait. Kind 1, for example, expects animation 46 standing at
        // its target x.
        assertTrue("portrait in place", (kind < 0) || ((GameCanvas.messageSprite.animId == 45 + kind) && (GameCanvas.messageSprite.pos.x == GameCanvas.messageTargetX)));
        said.append(kind + ":" + readMessage() + "|");
      }
      return (g.phase == 0) && (Game.gameMode == 0) && !g.scriptRequested && !g.pendingLoad && !Game.inMapTransition;
    });
    return said.toString();
  }
  
  static String line(int kind, int id)
  {
    // Builds the same "kind:text|" form that messages() returns, so the expected output of a
    // script can be compared as one string.
    return kind + ":" + Game.storyText(id) + "|";
  }
  
  /**
   * n steps with a direction key, each to its end (or refused), reading any message and waiting
   * out any camera quest (sub-state 6) on the way.
   */
  static void go(int key, int n)
    throws Exception
  {
    for (int i = 0; i < n; i++)
    {
      press(key);
      // A message is answered only while the step goes on, so one that follows the step is left
      // for the caller to read.
      waitUntil("step ends", 30000, () -> {
        // The step is over once the player has left states 1 and 13 and no camera quest is
        // running.
        if ((pl().state != 1) && (pl().state != 13) && (g.subState != 6)) {
          return true;
        }
        if ((Game.gameMode == 1) && Game.promptLaidOut) {
          press(FIRE);
        }
        return false;
      });
      // The step may have ended in the middle of a frame that goes on (a warp is taken after the
      // player arrives): the frame is let finish.
      frame();
    }
  }
  
  static void at(int x, int y)
  {
    // Reports both the expected cell and the one found.
    assertTrue("player at " + x + "," + y + ", was " + pl().cell.x + "," + pl().cell.y, pl().cell.isAt(x, y));
  }
  
  static MapObject obj(int type, int group)
  {
    return g.findObject(type, group);
  }
}
