/*
 * Checks that a game saved in one JVM comes back exactly after a restart in another. boot starts
 * this class's main as a child JVM whose user.home is a new temporary directory, echoes its output
 * and keeps the text after "SAVED ", then points this JVM's user.home at the same directory and
 * boots the MIDlet on the file record store. The test compares dump() of the continued game with
 * that captured string, so both runs must build dump() the same way and the child must exit 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Save and continue: a game saved from the in-game settings comes back whole after the MIDlet is
 * closed and started again. The first run is another JVM (main below) with the emulator's file
 * record store in a temporary home; this JVM starts the MIDlet again on the same store.
 */
public class SaveTest
  extends GameBase
{
  /**
   * Stays null if the child never printed a SAVED line; the test checks that before comparing.
   */
  static String saved;
  
  @BeforeClass
  public static void boot()
    throws Exception
  {
    File home = Files.createTempDirectory("rms").toFile();
    // Uses the same java binary and class path, so the child runs main of this class; the merged
    // error stream puts its stack traces into the echoed output.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SaveTest").redirectErrorStream(true).start();
    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
    // The output is read to its end before waitFor, so the child cannot block on a full pipe.
    for (String line = r.readLine(); line != null; line = r.readLine())
    {
      System.out.println(line);
      if (line.startsWith("SAVED ")) {
        saved = line.substring(6);
      }
    }
    assertEquals("first run", 0, p.waitFor());
    // Set only after the child has exited, so this JVM opens the store the child wrote.
    System.setProperty("user.home", home.getPath());
    boot(new String[] { "--rms", "file" });
  }
  
  /**
   * The first run: a block pushed, a fall (hp 195), a step aside, then settings, save, confirm;
   * then the in-game exit, confirmed.
   */
  public static void main(String[] args)
  {
    try
    {
      boot(new String[] { "--rms", "file" });
      title(false);
      newPlay();
      go(RIGHT, 3);
      go(UP, 2);
      go(LEFT, 5);
      go(UP, 2);
      settle();
      go(RIGHT, 1);
      press(LSOFT);
      waitUntil("in-game menu", 5000, () -> g.state == 20);
      press(DOWN);
      press(DOWN);
      press(FIRE);
      waitUntil("settings", 5000, () -> g.state == 7);
      press(DOWN);
      press(LSOFT);
      press(LSOFT);
      assertEquals(Game.text(30), readMessage());
      // Captured right after the save message, while the state is the one that was written.
      System.out.println("SAVED " + dump());
      press(RSOFT);
      press(UP);
      press(UP);
      press(UP);
      press(FIRE);
      press(LSOFT);
      waitUntil("MIDlet destroyed", 5000, () -> MIDletBridge.getCurrentMIDlet() != GMIDlet.gameInstance);
      System.exit(0);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      // Any failure exits with 1, which makes the exit-code assert in boot fail.
      System.exit(1);
    }
  }
  
  static String dump()
  {
    StringBuffer b = new StringBuffer();
    // Holds the map, hp, cell and direction, then the four flag arrays, then each object slot; a
    // slot with type 3, state 7 at 6,16 reads " 3/7@6,16", and an empty slot reads " -".
    b.append(g.mapId + " hp " + pl().hp + " at " + pl().cell.x + "," + pl().cell.y + " facing " + pl().direction);
    b.append(Arrays.toString(g.flagsB) + Arrays.toString(g.itemFlagsB) + Arrays.toString(g.npcFlagsB) + Arrays.toString(g.monsterFlagsB));
    for (int i = 0; i < g.objects.length; i++)
    {
      MapObject o = g.objects[i];
      b.append(o == null ? " -" : " " + o.type + "/" + o.state + "@" + o.cell.x + "," + o.cell.y);
    }
    return b.toString();
  }
  
  @Test
  public void continueAfterRestartBringsBackTheSavedGame()
    throws Exception
  {
    assertNotNull("saved in the first run", saved);
    title(false);
    menu(1);
    settle();
    // A field that dump covers but the load does not restore shows up as a string mismatch.
    assertEquals(saved, dump());
    int x = pl().cell.x;
    go(LEFT, 1);
    // One step left must lower x by exactly one, which shows that the loaded game takes input.
    assertEquals("walks on", x - 1, pl().cell.x);
  }
}
