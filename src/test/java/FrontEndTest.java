/*
 * Drives the front-end screens of one booted MIDlet through GameBase's key helpers and checks the
 * game's public fields after each step. The NAME_ASCENDING order and the letter prefixes fix the
 * sequence, so each test starts where the previous one left the main menu (state 5). The exit test
 * destroys the MIDlet, so it must sort last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start, music off, the main menu, Continue with no save, the settings outside play, help
 * and about, the exit; the fade a state change waits for and text paging. The tests run in
 * name order on one MIDlet, each from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest
  extends GameBase
{
  @Test
  public void a_startShowsLoadingThenTitleThenMusicOffOpensMenu()
    throws Exception
  {
    // sawLoading was collected by boot while it waited for the title.
    assertTrue("loading screen with its message", sawLoading);
    assertEquals(2, g.state);
    assertFalse("title question and soft keys", Game.text(20).equals("") || Game.text(21).equals("") || Game.text(22).equals(""));
    // Right soft on the title turns music off, which the next checks read as screenFlags[4] false
    // and a stopped player.
    title(false);
    assertFalse(Game.screenFlags[4]);
    assertEquals("music stopped", 1, GameCanvas.bgm.getState());
  }
  
  @Test
  public void b_menuWrapsBothWaysAndAnimates()
    throws Exception
  {
    // Left from entry 0 wraps to the last entry, 5. Holding the key lets the moving cursor
    // animation (21) be seen before the release.
    hold(LEFT);
    waitUntil("cursor moves", 1000, () -> GameCanvas.cursorSprite.animId == 21);
    release();
    assertEquals(5, g.selectedIndex);
    // The menu sprite follows the entry as 22 + index: 27 for entry 5 and 22 for entry 0.
    assertEquals(27, Game.menuSprite.animId);
    waitUntil("cursor back to idle", 5000, () -> GameCanvas.cursorSprite.animId == 20);
    press(RIGHT);
    assertEquals(0, g.selectedIndex);
    assertEquals(22, Game.menuSprite.animId);
  }
  
  @Test
  public void c_continueWithNoSaveSaysSo()
    throws Exception
  {
    menu(1);
    assertEquals(Game.text(25) + Game.text(31), readMessage());
    // The menu stays up after the message is read.
    assertEquals(5, g.state);
  }
  
  @Test
  public void d_settingsToggleMusicAndRefuseSaveAndLoad()
    throws Exception
  {
    menu(2);
    waitUntil("settings", 5000, () -> g.state == 7);
    press(FIRE);
    assertTrue(Game.screenFlags[4]);
    assertEquals("music plays", 0, GameCanvas.bgm.getState());
    // Down moves to the storage line, where left soft asks to save.
    press(DOWN);
    press(LSOFT);
    assertEquals("save refused outside play", Game.text(25) + Game.text(26) + Game.text(18), readMessage());
    // Right sets storageChoice to 1, and fire then tries to load.
    press(RIGHT);
    assertEquals(1, g.storageChoice);
    press(FIRE);
    assertEquals("no save to load", Game.text(25) + Game.text(31), readMessage());
    press(RSOFT);
    assertEquals(5, g.state);
  }
  
  /**
   * A state change fades out for fadeTime(4) * 3 frames before the new state is entered.
   */
  @Test
  public void e_stateChangeWaitsForItsFade()
    throws Exception
  {
    select(3);
    // Holding from the press means the frame count is measured from the moment the entry is fired.
    // Six frames is fadeTime(4) * 3 with fadeTime(4) equal to 2.
    hold(FIRE);
    long start = Game.frameCount;
    waitUntil("help", 5000, () -> g.state == 8);
    long frames = Game.frameCount - start;
    release();
    assertTrue("fade of 6 frames (one either way as sampled), was " + frames, (frames >= 5) && (frames <= 8));
  }
  
  @Test
  public void f_helpPagesStopAtBothEnds()
    throws Exception
  {
    waitUntil("help", 5000, () -> g.state == 8);
    // Up on the first page stays at page 0. Down is then pressed until the page stops changing,
    // which leaves last at the final page.
    press(UP);
    assertEquals(0, Game.pageState[0]);
    int last = -1;
    while (Game.pageState[0] != last)
    {
      last = Game.pageState[0];
      press(DOWN);
    }
    assertTrue("help has two pages or more", last > 0);
    press(UP);
    assertEquals(last - 1, Game.pageState[0]);
    press(RSOFT);
    assertEquals(5, g.state);
    menu(4);
    waitUntil("about", 5000, () -> g.state == 9);
    press(DOWN);
    // The about screen keeps its page in pageState[1].
    assertEquals(1, Game.pageState[1]);
    press(RSOFT);
    assertEquals(5, g.state);
  }
  
  @Test
  public void z_exitEndsTheRunLoopAndTheMIDlet()
    throws Exception
  {
    menu(5);
    // The z prefix sorts this test last, since nothing can run after the MIDlet is destroyed.
    waitUntil("MIDlet destroyed", 5000, () -> MIDletBridge.getCurrentMIDlet() != GMIDlet.gameInstance);
    assertTrue(Game.screenFlags[2]);
    assertNull("music released", GameCanvas.bgm);
    // The run loop is over when no live thread has a GameCanvas frame on its stack.
    waitUntil("run loop ended", 5000, () -> {
      for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
        for (StackTraceElement e : st) {
          if (e.getClassName().equals("GameCanvas")) {
            return false;
          }
        }
      }
      return true;
    });
  }
}
