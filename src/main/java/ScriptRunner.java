/*
 * Loads a packed command table once and runs it as a step-by-step script engine whose state is
 * canvas.phase. load fills offsets and data, and start points pc at a script and sets phase 1. The
 * caller then calls step, which runs commands in a loop until one sets phase 2 (a wait), a pan
 * rewinds itself, or stop sets phase 0. When the awaited event is over, resume puts phase back to
 * 1 and the next step goes on from pc. All state is static, so only one script runs at a time, and
 * starting another overwrites pc.
 */
import java.io.DataInputStream;

/**
 * Runs the story scripts of /res/date/script.bin, which tools/mkscript.py builds from
 * tools/script.txt. The file is big-endian: short count, short size, short offset[count] (where
 * script id i starts in the commands; ids without a script point at an end), then byte
 * command[size]. A command is an opcode byte followed by its arguments, each a signed short:
 *   0 nop                        canvas.noop()
 *   1 end                        the script ends
 *   2 say kind text              showMessage(kind, Game.storyText(text)); waits for the reader
 *   3 battle anim a b c x y      startBattleEffect (a negative a, b or c stays on this map); waits
 *                                until the battle sprite is done or has arrived
 *   4 pan dx dy                  moves the camera by (dx, dy) a frame until isCameraAtTarget
 *   5 quest kind id x y          setQuestTarget at world pixel (x, y); waits for setObjectGroup
 *   6 pick kind n target[n]      goes on at target[min(pickOption(kind), n - 1)], an offset in the
 *                                commands
 *   7 object type id state       findObject(type, id).setState(state)
 *   8 ability phase              MapObject.abilityPhase, shown by the status box (16 + phase)
 *   9 newgame                    ends battle mode and starts a new game (the tutorial)
 *  10 stage a b c x y            ends battle mode and goes to map (a, b, c), cell (x, y)
 *  11 ending time                changeSubState(9, time): the ending scrolls, and then stop() ends it
 *  12 pause n                    repaints n times, 60 ms apart, inside one step
 * canvas.phase is 1 while a script runs, 2 while it waits for resume and 0 without a script. A
 * message left open after resume (game mode 3) closes before any command but the next say.
 */
public class ScriptRunner
{
  /**
   * Must be set before start, step, resume or stop, which all read or write its phase.
   */
  static GameCanvas canvas;
  /** The commands of all scripts. */
  static byte[] data;
  /** Where each script id starts in data. */
  static int[] offsets;
  /** The next command. */
  static int pc;
  
  static void load(String path)
  {
    try
    {
      // The header shorts are read in file order (count, then size, then each offset) before the
      // command bytes. If reading fails, the trace is printed and data and offsets keep their
      // earlier values, which are null on a first load.
      DataInputStream in = Game.openResource(path);
      offsets = new int[in.readShort()];
      data = new byte[in.readShort()];
      for (int i = 0; i < offsets.length; i++) {
        offsets[i] = in.readShort();
      }
      in.readFully(data);
      in.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  /**
   * The boot script is started with async false and stepped by runScript; both run alike here.
   */
  static void start(int id, boolean async)
  {
    // Only positions pc and marks the script as running. Nothing runs until step is called, and
    // async changes nothing.
    pc = offsets[id];
    canvas.phase = 1;
  }
  
  /** Reads the next argument. */
  static int arg()
  {
    // pc moves past the argument before it is read, so calls within one expression read
    // consecutive shorts in order. The high byte keeps its sign and the low byte is masked: bytes
    // FF FE give (-256) | 254 = -2.
    pc += 2;
    return (data[pc - 2] << 8) | (data[pc - 1] & 0xFF);
  }
  
  /**
   * Runs commands until one waits or the script ends.
   */
  static void step()
  {
    while (canvas.phase == 1)
    {
      // Kept so that a pan that has not arrived can rewind to its own opcode.
      int at = pc;
      int op = data[pc++];
      if ((Game.gameMode == 3) && (op != 2)) {
        Game.closePrompt();
      }
      switch (op)
      {
      case 0: 
        canvas.noop();
        break;
      case 1: 
        stop();
        break;
      case 2: 
        // Java evaluates arguments left to right, so kind is read before text, as in the file. The
        // same holds for the six battle arguments below.
        canvas.showMessage(arg(), Game.storyText(arg()), true, true);
        canvas.phase = 2;
        break;
      case 3: 
        canvas.startBattleEffect(arg(), arg(), arg(), arg(), arg(), arg());
        canvas.phase = 2;
        break;
      case 4: 
        canvas.moveCameraTo(GameCanvas.cursorRect.x + arg(), GameCanvas.cursorRect.y + arg());
        if (!canvas.isCameraAtTarget())
        {
          // Rewinding makes the next step re-read and re-apply the same pan. Returning leaves
          // phase at 1, so the script counts as running, not waiting.
          pc = at;
          return;
        }
        break;
      case 5: 
        canvas.setQuestTarget(arg(), arg(), arg(), arg());
        canvas.phase = 2;
        break;
      case 6: 
        int pick = canvas.pickOption(arg());
        int count = arg();
        // Skips earlier targets at two bytes each. With pick 5 and count 3 it skips min(5, 2) = 2
        // entries and reads the third target, which becomes pc as an absolute offset into data.
        pc += 2 * Math.min(pick, count - 1);
        pc = arg();
        break;
      case 7: 
        // The receiver findObject(type, id) is evaluated before setState's argument, so the three
        // shorts are still read in order.
        canvas.findObject(arg(), arg()).setState(arg());
        break;
      case 8: 
        MapObject.abilityPhase = arg();
        GameCanvas.statusBox.setAnimation(16 + MapObject.abilityPhase);
        break;
      case 9: 
        canvas.endBattleEffect();
        canvas.startNewGame(true);
        break;
      case 10: 
        canvas.endBattleEffect();
        canvas.setStage(arg(), arg(), arg(), arg(), arg(), 0, 0);
        break;
      case 11: 
        canvas.changeSubState(9, arg());
        canvas.phase = 2;
        break;
      case 12: 
        // The count is read once, and the whole pause runs inside this call, so step does not
        // return until all n repaints are done.
        for (int i = arg(); i > 0; i--) {
          canvas.repaintAndSleep();
        }
      }
    }
  }
  
  /**
   * Goes on after a wait. Returns false when no script was waiting.
   */
  static boolean resume()
  {
    // Only a waiting script is resumed, and its commands go on at the next call to step.
    if (canvas.phase != 2) {
      return false;
    }
    canvas.phase = 1;
    return true;
  }
  
  static void stop()
  {
    canvas.phase = 0;
  }
}
