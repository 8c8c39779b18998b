/*
 * Plays map 3 and its neighbours on one MIDlet with music on, checking player cells, hp, collision
 * values, menu state and pause state. Most tests start with newPlay, which settles into plain play
 * at cell (4,26), so each route is counted from there. The tests that end at the main menu leave
 * it ready for the next new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Map play on map 3, the hub: the marker tour, walking, walls, pushing and a warp, falls and game
 * over, the restart from the checkpoint, pause, the in-game menu. Music is on (left soft). The
 * tests run in name order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
  extends GameBase
{
  @BeforeClass
  public static void musicOn()
    throws Exception
  {
    // Left soft on the title turns music on; the test reads bgm state 0 as playing.
    title(true);
    assertEquals("music plays", 0, GameCanvas.bgm.getState());
  }
  
  /**
   * The first entry to map 3 (from the main menu) tours its three markers, then the camera comes
   * back to the player.
   */
  @Test
  public void a_tourVisitsTheMarkersAndReturns()
    throws Exception
  {
    g.startNewGame(false);
    waitUntil("tour", 10000, () -> (g.state == 6) && (g.subState == 3));
    int seen = 0;
    int top = 9999;
    // Records the highest marker count and the camera's highest point while the tour lasts,
    // answering any message on the way.
    while (g.subState == 3)
    {
      if ((Game.gameMode == 1) && Game.promptLaidOut) {
        press(FIRE);
      }
      seen = Math.max(seen, g.markerCount);
      top = Math.min(top, GameCanvas.cursorRect.y);
      sleep(10);
    }
    assertEquals("markers visited", 3, seen);
    assertTrue("the camera went up to row 2, top " + top, top < 140);
    assertTrue("back at the player", GameCanvas.cursorRect.y > 300);
    settle();
    at(4, 26);
  }
  
  @Test
  public void b_walkStopsAtWallsPushesIntoHoleAndWarps()
    throws Exception
  {
    newPlay();
    int camera = GameCanvas.cameraRect.x;
    // From (4,26) only three steps fit; the fourth is refused at the wall, which leaves the player
    // at (1,26).
    go(LEFT, 4);
    at(1, 26);
    assertTrue("camera follows", GameCanvas.cameraRect.x < camera);
    go(RIGHT, 6);
    // Six steps right reach (7,26), and two up reach (7,24), just below the block at (7,23), with
    // the hole (collision 98) beyond it at (7,22).
    go(UP, 2);
    at(7, 24);
    MapObject block = g.getCellObject(7, 23, 1);
    assertEquals(4, block.type);
    assertEquals(98, g.getCollision(7, 22));
    // This push moves the block into the hole, which gives it state 7 and clears the hole's
    // collision.
    go(UP, 1);
    assertEquals("sunk block fills the hole", 7, block.state);
    assertEquals(0, g.getCollision(7, 22));
    // Up is held, not pressed, so the player keeps walking until the warp fires; the landing cell
    // on map 18 is (4,8).
    hold(UP);
    waitUntil("warp D to map 18", 20000, () -> g.mapId == 18);
    release();
    settle();
    at(4, 8);
  }
  
  /**
   * A fall costs 5 hp and returns to the last safe cell; at 0 hp the game is over, script 23
   * speaks and a key returns to the main menu. (hp is lowered by hand, not by 39 falls.)
   */
  @Test
  public void c_fallCostsHpThenGameOverReturnsToMenu()
    throws Exception
  {
    newPlay();
    // Two steps left and four up from (4,26) lead into a fall (state 7). Settling returns the
    // player to (2,23), the last safe cell.
    go(LEFT, 2);
    go(UP, 4);
    assertEquals(7, pl().state);
    settle();
    at(2, 23);
    assertEquals(195, pl().hp);
    // From 200 hp at 5 per fall, 40 falls would be needed in all; setting hp to 5 makes the next
    // fall the last.
    pl().hp = 5;
    go(UP, 1);
    waitUntil("game over", 10000, () -> g.subState == 1);
    assertEquals(Game.storyText(25), readMessage());
    assertEquals(0, pl().hp);
    press(FIRE);
    waitUntil("main menu", 10000, () -> g.state == 5);
  }
  
  @Test
  public void d_anyKeySkipsTheTour()
    throws Exception
  {
    g.startNewGame(false);
    waitUntil("tour", 10000, () -> (g.state == 6) && (g.subState == 3) && (Game.gameMode == 1));
    // The tour stays in sub-state 3 after its messages until a key is pressed.
    readAll();
    assertEquals(3, g.subState);
    press(DOWN);
    assertEquals(0, g.subState);
    assertTrue("camera at the player", GameCanvas.cursorRect.y > 300);
  }
  
  @Test
  public void e_starRestartsFromCheckpointExceptOnMap0()
    throws Exception
  {
    newPlay();
    go(RIGHT, 3);
    go(UP, 2);
    // Star opens a confirmation (game mode 2). Right soft cancels without moving the player, and
    // left soft restarts.
    press(STAR);
    assertEquals(2, Game.gameMode);
    press(RSOFT);
    assertEquals("cancelled", 0, Game.gameMode);
    at(7, 24);
    press(STAR);
    press(LSOFT);
    settle();
    at(4, 26);
    assertTrue("block back", g.getCellObject(7, 24, 1) != null);
    assertNull(g.getCellObject(7, 23, 1));
    // This warp lands on map 0, where star does not open the confirmation.
    jump(1, 1, 1, 4, 11);
    assertEquals(0, g.mapId);
    press(STAR);
    assertEquals("refused on map 0", 0, Game.gameMode);
  }
  
  @Test
  public void f_pauseByKeyOrByThePhoneStopsMusicUntilRightSoft()
    throws Exception
  {
    newPlay();
    press(RSOFT);
    assertTrue(g.resumeRequested);
    assertEquals(1, GameCanvas.bgm.getState());
    press(LSOFT);
    // Left soft leaves the game paused.
    assertTrue("only right soft resumes", g.resumeRequested);
    press(RSOFT);
    assertFalse(g.resumeRequested);
    assertEquals(0, GameCanvas.bgm.getState());
    Display d = Display.getDisplay(GMIDlet.gameInstance);
    // Showing another screen hides the canvas as an incoming call would. This pauses the game and
    // stops the music until right soft is pressed once the canvas is back.
    d.setCurrent(new Form("call"));
    waitUntil("hidden", 5000, () -> !g.canvasVisible);
    assertTrue(g.resumeRequested);
    assertEquals(1, GameCanvas.bgm.getState());
    d.setCurrent(g);
    waitUntil("shown", 5000, () -> g.canvasVisible);
    press(RSOFT);
    assertFalse(g.resumeRequested);
    assertEquals(0, GameCanvas.bgm.getState());
    assertEquals(6, g.state);
  }
  
  @Test
  public void g_inGameMenuWrapsResumesAndConfirmsBackToTitle()
    throws Exception
  {
    newPlay();
    press(LSOFT);
    waitUntil("in-game menu", 5000, () -> g.state == 20);
    // Up from the first entry wraps to entry 5, and down comes back to entry 0, which resumes
    // play.
    press(UP);
    assertEquals(5, g.menuIndex);
    press(DOWN);
    press(FIRE);
    assertEquals("resumed", 6, g.state);
    press(LSOFT);
    waitUntil("in-game menu", 5000, () -> g.state == 20);
    press(DOWN);
    // Entry 1 asks for confirmation. Right soft cancels back to the menu; after fire reopens the
    // prompt, left soft goes to the main menu.
    press(FIRE);
    assertEquals(2, Game.gameMode);
    press(RSOFT);
    assertEquals(0, Game.gameMode);
    assertEquals(20, g.state);
    press(FIRE);
    press(LSOFT);
    waitUntil("main menu", 5000, () -> g.state == 5);
  }
}
