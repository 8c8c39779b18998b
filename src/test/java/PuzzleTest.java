/*
 * Checks each map's puzzle by walking the player with GameBase's go and then reading door
 * collisions, story flags and object states. @Before starts a fresh new game for every test, so
 * flags from one puzzle never carry into another, even though all tests share one MIDlet and run
 * in no fixed order. Each test then warps with jump to its puzzle map's entry cell. Leaving and
 * re-entering a map shows what the game keeps or reverts when the map is left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The puzzle rules of checkStoryEvents on the maps that hold them, and checkCondition when a
 * map is left. Each test starts a new game and goes to its map as the hub's warp does.
 */
public class PuzzleTest
  extends GameBase
{
  @BeforeClass
  public static void musicOff()
    throws Exception
  {
    title(false);
  }
  
  @Before
  public void newGame()
    throws Exception
  {
    newPlay();
  }
  
  static void closed(int type, int group, boolean closed)
  {
    MapObject o = obj(type, group);
    // A door counts as closed when its cell's collision value is 99.
    assertEquals("door " + type + "/" + group + " closed", closed, g.getCollision(o.cell.x, o.cell.y) == 99);
  }
  
  /**
   * Map 52: both switches open door group 11, the first time with a camera pan, and directly
   * when the map is entered again.
   */
  @Test
  public void switchesOpenTheDoorWithAPanTheFirstTime()
    throws Exception
  {
    jump(2, 3, 10, 4, 9);
    go(UP, 2);
    go(LEFT, 2);
    go(UP, 2);
    closed(22, 11, true);
    // subs is cleared so that only sub-states seen during the next steps count; bit 6 is the
    // camera quest.
    subs = 0;
    go(RIGHT, 5);
    assertTrue("camera quest", (subs & 1 << 6) != 0);
    closed(22, 11, false);
    assertTrue(g.flagsB[11]);
    go(LEFT, 3);
    go(UP, 4);
    assertTrue("item taken", g.itemFlagsB[5]);
    subs = 0;
    // Nine steps down leave map 52 for the hub, and one step up re-enters it, where the door must
    // already be open without a second pan.
    go(DOWN, 9);
    settle();
    assertEquals(3, g.mapId);
    go(UP, 1);
    settle();
    assertEquals(52, g.mapId);
    assertEquals("no quest", 0, subs & 1 << 6);
    closed(22, 11, false);
  }
  
  /**
   * Map 18: tiles stepped out of order spoil the set, and leaving the unsolved map reverts them;
   * in order they open door group 14, and the solved map keeps its state when left.
   */
  @Test
  public void stepTilesOpenTheDoorOnlyInOrder()
    throws Exception
  {
    jump(2, 1, 5, 4, 8);
    go(UP, 2);
    go(LEFT, 1);
    go(UP, 1);
    go(RIGHT, 2);
    go(DOWN, 1);
    assertEquals(6, g.stepCount);
    // With the tiles stepped out of order, the door stays shut.
    closed(22, 14, true);
    go(LEFT, 1);
    // Leaving and re-entering the unsolved map puts the first tile object back to state 0.
    go(DOWN, 3);
    settle();
    go(UP, 1);
    settle();
    assertEquals(18, g.mapId);
    assertEquals("tiles reverted", 0, obj(8, 0).state);
    // The same tiles stepped in the right order open door group 14 and set flagsB[14].
    go(UP, 1);
    go(LEFT, 1);
    go(UP, 2);
    go(RIGHT, 1);
    go(DOWN, 1);
    go(RIGHT, 1);
    go(UP, 1);
    closed(22, 14, false);
    assertTrue(g.flagsB[14]);
    go(DOWN, 1);
    go(LEFT, 1);
    go(DOWN, 3);
    settle();
    go(UP, 1);
    settle();
    closed(22, 14, false);
    // After the solved map is left and entered again, the tile object keeps a state of 3 or more.
    assertTrue("tiles kept", obj(8, 0).state >= 3);
  }
  
  /**
   * Map 51: one plate alone opens nothing and springs back; with the block on the other plate,
   * the player's step opens door group 10.
   */
  @Test
  public void triggerPlatesMustBeHeldTogether()
    throws Exception
  {
    jump(2, 3, 9, 4, 8);
    go(UP, 2);
    go(LEFT, 2);
    go(UP, 1);
    MapObject plate = g.getCellObject(2, 5, 0);
    // Standing on the plate gives it state 3, and stepping off returns it to 0, so one plate alone
    // never opens the door.
    assertEquals(3, plate.state);
    go(DOWN, 1);
    assertEquals("released", 0, plate.state);
    closed(22, 10, true);
    // This route pushes the block onto the other plate at (7,5). The door opens only when the
    // player then stands on the first plate as well.
    go(RIGHT, 2);
    go(DOWN, 1);
    go(RIGHT, 2);
    go(DOWN, 1);
    go(RIGHT, 1);
    go(UP, 2);
    assertTrue("block on the plate", g.getCellObject(7, 5, 1) != null);
    closed(22, 10, true);
    go(LEFT, 5);
    go(UP, 1);
    closed(22, 10, false);
    assertTrue(g.flagsB[10]);
  }
  
  /**
   * Map 16: a block pushed onto the target opens gate group 13.
   */
  @Test
  public void blockOnTheTargetOpensTheGate()
    throws Exception
  {
    jump(2, 1, 3, 4, 6);
    closed(6, 13, true);
    // Right, up and two steps left push the block onto the target, which opens gate group 13.
    go(RIGHT, 1);
    go(UP, 1);
    go(LEFT, 2);
    closed(6, 13, false);
    assertTrue(g.flagsB[13]);
  }
  
  /**
   * Map 1's switch opens gate group 2 and runs script 14, which gives the ability; on map 0 the
   * ability (once per cooldown) defeats the three monsters, and the last frees NPC group 11.
   */
  @Test
  public void abilityDefeatsTheMonstersThatHoldTheBarrier()
    throws Exception
  {
    jump(1, 2, 1, 4, 6);
    go(LEFT, 2);
    go(UP, 1);
    settle();
    closed(6, 2, false);
    // Script 14's ability command leaves MapObject.abilityPhase at 1.
    assertEquals(1, MapObject.abilityPhase);
    jump(1, 1, 1, 4, 11);
    // deadMonsterTotal counts down from 3 as the monsters are defeated.
    assertEquals(3, g.deadMonsterTotal);
    assertNull("the spawn walk leaves no copy", g.getCellObject(3, 7, 1));
    go(UP, 1);
    press(FIRE);
    assertEquals(2, g.deadMonsterTotal);
    go(LEFT, 2);
    go(UP, 1);
    press(FIRE);
    // A second fire before the cooldown reaches 0 has no effect.
    assertEquals("cooling down", 2, g.deadMonsterTotal);
    waitUntil("cooldown", 15000, () -> pl().cooldown == 0);
    press(FIRE);
    assertEquals(1, g.deadMonsterTotal);
    assertNull("the monster on (2,5) fell", g.getCellObject(2, 5, 1));
    go(RIGHT, 5);
    closed(17, 11, true);
    go(UP, 1);
    waitUntil("cooldown", 15000, () -> pl().cooldown == 0);
    press(FIRE);
    // Defeating the last monster starts a camera quest (sub-state 6) that frees NPC group 11.
    waitUntil("camera quest", 5000, () -> g.subState == 6);
    settle();
    closed(17, 11, false);
    assertTrue(g.npcFlagsB[11]);
  }
  
  /**
   * Maps 8 and 11 (reached by the hub's pad I and by a warp): the first solved runs script 20,
   * the second script 21; back on the hub, script 4 takes its branch for both.
   */
  @Test
  public void mapsEightAndElevenSolvedInTurnRunScripts20And21()
    throws Exception
  {
    jump(1, 2, 3, 12, 6);
    go(UP, 1);
    settle();
    assertEquals(8, g.mapId);
    // Map 8, solved first, runs script 20 with one line of kind 1 (story text 30). Map 11, solved
    // second, runs script 21 with two lines.
    assertEquals(line(1, 30), stepOnBothSwitches());
    jump(1, 3, 4, 5, 4);
    assertEquals(line(1, 31) + line(0, 32), stepOnBothSwitches());
    assertTrue(g.flagsB[7]);
    // Holding down walks into the warp back to the hub, where script 4 says story text 33 and the
    // player ends at (14,6).
    hold(DOWN);
    waitUntil("warp to map 3", 20000, () -> g.mapId == 3);
    release();
    assertEquals(line(1, 33), messages());
    at(14, 6);
  }
  
  static String stepOnBothSwitches()
    throws Exception
  {
    go(LEFT, 3);
    go(UP, 1);
    go(RIGHT, 2);
    // The last step is a plain press, not go, so the script's messages are left unanswered for
    // messages() to read and record.
    press(RIGHT);
    return messages();
  }
}
