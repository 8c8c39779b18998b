/*
 * Plays the tutorial on map 53 in three dependent steps on one MIDlet, started by
 * startNewGame(true). chapter() is the shared entry check: it waits for the first laid-out
 * message, reads it, checks the start cell, then waits for chapterStep 2 before any move is sent.
 * Each test leaves the game where the next one expects it. a ends inside chapter 2, b relies on
 * that chapter's block, and c skips from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tutorial on map 53 (sub-state 5): chapter 1 played to its exit, a failure of chapter 2
 * and its restart, and the skip. The tests run in name order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest
  extends GameBase
{
  @BeforeClass
  public static void newGame()
    throws Exception
  {
    title(false);
    g.startNewGame(true);
  }
  
  /**
   * Reads the chapter's first message, then waits out the cursor's walk until the player is free.
   */
  static void chapter(int n, int text)
    throws Exception
  {
    waitUntil("chapter " + n, 20000, () -> (g.mapId == 53) && (g.subState == 5) && (Game.gameMode == 1) && Game.promptLaidOut);
    assertEquals(n, g.chapter);
    assertEquals(Game.storyText(text), readMessage());
    // Every chapter starts the player at 1,19.
    at(1, 19);
    waitUntil("player freed", 20000, () -> g.chapterStep == 2);
  }
  
  /**
   * Chapter 1: the block pushed into the hole opens the exit, and the exit loads chapter 2.
   */
  @Test
  public void a_chapterOneEndsAtTheExitAndLoadsChapterTwo()
    throws Exception
  {
    chapter(1, 6);
    go(RIGHT, 4);
    go(UP, 3);
    assertEquals("block sunk", 7, obj(4, 1).state);
    assertEquals(Game.storyText(7), readMessage());
    go(LEFT, 4);
    go(UP, 6);
    chapter(2, 8);
  }
  
  /**
   * Chapter 2: left alone, the moving block reaches the mark; the chapter starts again.
   */
  @Test
  public void b_chapterTwoRestartsWhenTheBlockReachesTheMark()
    throws Exception
  {
    // Taken before the message is read, so the cell checked next is where the block ended up.
    MapObject block = obj(3, 2);
    assertEquals(Game.storyText(9), readMessage());
    assertTrue("on the mark", block.cell.isAt(6, 16));
    chapter(2, 8);
    // After the restart the block is back at 6,12, four rows above the mark at 6,16.
    assertTrue("block back", obj(3, 2).cell.isAt(6, 12));
  }
  
  /**
   * Right soft asks to skip the tutorial; confirming starts the game on map 3.
   */
  @Test
  public void c_skipStartsMap3()
    throws Exception
  {
    press(RSOFT);
    assertEquals(Game.text(28) + Game.text(29) + Game.text(24), Game.promptText.toString());
    press(LSOFT);
    settle();
    assertEquals(3, g.mapId);
    at(4, 26);
  }
}
