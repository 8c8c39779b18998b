/*
 * Runs the game's scripts in the emulator and checks what they produce: prompts built from
 * Game.text pieces, message sequences built by line(), and the map and sub-state each script ends
 * in. NAME_ASCENDING fixes the order, and all tests share one MIDlet, so each test starts where
 * the one before it stopped. b leaves the tutorial through the in-game menu, while c and d reset
 * through startNewGame or newPlay. Changing the state in which one test ends can break the next
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The scripts: new game and intro, messages and a once-only line, both cutscenes skipped, the
 * ending. The tests run in name order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest
  extends GameBase
{
  @BeforeClass
  public static void musicOff()
    throws Exception
  {
    // Runs once for the class, so every test starts from the MIDlet as the title screen leaves it.
    title(false);
  }
  
  /**
   * The intro scrolls (its skip prompt cancelled) until it is out of sight; script 24 then waits
   * for the cutscene, says its four lines and starts the tutorial, whose first message pages.
   */
  @Test
  public void a_introScrollsOutThenScript24LeadsIntoTheTutorial()
    throws Exception
  {
    menu(0);
    waitUntil("intro", 5000, () -> (g.state == 6) && (g.subState == 8) && !Game.inMapTransition);
    // Taken before the skip prompt and compared after it is cancelled, to show that scrolling
    // resumed.
    int y = GameCanvas.scrollY;
    press(RSOFT);
    // The first right soft opens the skip prompt and the second cancels it, which returns gameMode
    // to 0.
    assertEquals(Game.text(23) + Game.text(28) + Game.text(24), Game.promptText.toString());
    press(RSOFT);
    assertEquals("cancelled", 0, Game.gameMode);
    sleep(300);
    assertTrue("scrolls", GameCanvas.scrollY < y);
    // The long wait lets the intro scroll out of sight at its own pace.
    waitUntil("cutscene", 60000, () -> g.subState == 7);
    assertEquals(54, g.mapId);
    assertEquals(0, GameCanvas.battleSprite.animId);
    waitUntil("first line", 30000, () -> Game.gameMode == 1);
    // Either flag shows the lines began only after the cutscene sprite had finished or arrived.
    assertTrue("said after the cutscene", GameCanvas.battleSprite.animDone || GameCanvas.battleSprite.arrived);
    assertEquals(line(-1, 21) + line(1, 22) + line(0, 23) + line(1, 24), messages());
    waitUntil("tutorial", 10000, () -> (g.mapId == 53) && (g.subState == 5) && (Game.gameMode == 1) && Game.promptLaidOut);
    assertEquals(Game.storyText(6), Game.promptText.toString());
    press(FIRE);
    // Paging takes two presses: the first reveals the whole page and the second moves pageState[2]
    // from 0 to 1.
    assertTrue("first key shows the whole page", Game.textRevealed);
    assertEquals(0, Game.pageState[2]);
    press(FIRE);
    assertEquals("next key turns the page", 1, Game.pageState[2]);
    readMessage();
  }
  
  /**
   * Confirmed skips stop the script in the middle: the intro's leads to script 24, whose
   * cutscene's skip (animation 0) starts the tutorial without its lines; the hub's way down
   * (script 26, animation 44) skipped leads to map 49.
   */
  @Test
  public void b_cutsceneSkipsGoToTheTutorialAndToMap49()
    throws Exception
  {
    // Left soft, down, fire, then left soft again leave the tutorial from the in-game menu, so the
    // intro can be started again.
    press(LSOFT);
    waitUntil("in-game menu", 5000, () -> g.state == 20);
    press(DOWN);
    press(FIRE);
    press(LSOFT);
    menu(0);
    waitUntil("intro", 5000, () -> (g.subState == 8) && !Game.inMapTransition);
    press(RSOFT);
    press(LSOFT);
    waitUntil("cutscene", 10000, () -> (g.subState == 7) && !Game.inMapTransition);
    press(RSOFT);
    // The cutscene's skip prompt is built from texts 28, 34 and 24, unlike the intro's 23, 28 and
    // 24.
    assertEquals(Game.text(28) + Game.text(34) + Game.text(24), Game.promptText.toString());
    press(LSOFT);
    // Phase 0 right after confirming shows the script was stopped, not left running.
    assertEquals(0, g.phase);
    waitUntil("tutorial", 10000, () -> (g.mapId == 53) && (Game.gameMode == 1));
    assertEquals("no line of script 24", Game.storyText(6), Game.promptText.toString());
    newPlay();
    jump(1, 2, 3, 13, 2);
    // One press up from the cell set by jump starts script 26, whose cutscene uses animation 44.
    press(UP);
    waitUntil("way down", 10000, () -> (g.subState == 7) && !Game.inMapTransition);
    assertEquals(44, GameCanvas.battleSprite.animId);
    press(RSOFT);
    press(LSOFT);
    settle();
    assertEquals(49, g.mapId);
    at(4, 20);
  }
  
  /**
   * Script 4 runs when map 3 loads: the first time (pickOption) its two lines with the master's
   * and the hero's portraits, later the other branch.
   */
  @Test
  public void c_hubScriptSaysItsFirstLinesOnce()
    throws Exception
  {
    g.startNewGame(false);
    assertEquals(line(1, 35) + line(0, 36), messages());
    settle();
    g.setStage(1, 2, 3, 4, 26, 0, 0);
    assertEquals(line(1, 37), messages());
  }
  
  /**
   * The cell before the seal starts script 22: lines around a camera quest that opens the door,
   * then the ending scrolls (sub-state 9) and the main menu returns.
   */
  @Test
  public void d_endingScrollsThenReturnsToTheMenu()
    throws Exception
  {
    newPlay();
    jump(2, 3, 5, 3, 4);
    press(UP);
    waitUntil("ending script", 10000, () -> g.phase != 0);
    // Cleared here so that the bits checked below come only from sub-states entered during the
    // ending.
    subs = 0;
    assertEquals(line(1, 43) + line(-1, 44) + line(0, 45), messages());
    // Bits 6 and 9 must both be set, one for the quest and one for the ending scroll.
    assertTrue("quest and ending", (subs & (1 << 6 | 1 << 9)) == (1 << 6 | 1 << 9));
    assertEquals(2, obj(22, 1).state);
    assertEquals(5, g.state);
    assertEquals("the menu is drawn on the screen, not in the world", 1, Game.drawMode);
  }
}
