/*
 * Runs the whole game on one full-screen canvas: a thread calls updateFrame and then a synchronous
 * repaint about every 83 ms, and paint draws whatever state and sub-state updateFrame left behind.
 * Input arrives through keyPressed and keyReleased as bit masks, which updateKeyState turns into
 * once-per-press edges for the menus, map play, prompts and tutorials. A state or sub-state change
 * can wait for a fade, and handleEvents finishes it when the fade ends. handleEvents also loads
 * maps from map.dat and places objects, whose packed ints and per-map copies are kept in step with
 * three copies of each flag set. Progress goes to a single record in the "mota" record store, and
 * one tone sequence serves as background music.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * keyStates and keyFlags are the same arrays as Game.screenSizes and Game.screenFlags, and many
 * fields are static. Code that reaches this canvas through Game.game and ScriptRunner.canvas
 * therefore works on the same state.
 */
public class GameCanvas
  extends FullCanvas
  implements Runnable
{
  public static final int STATE_TITLE_LOADING = 1;
  public static final int STATE_INTRO = 2;
  public static final int STATE_MENU_SAVE = 3;
  public static final int STATE_MAP = 5;
  public static final int STATE_MENU_MAIN = 6;
  public static final int STATE_SETTINGS = 7;
  public static final int STATE_SOUND = 8;
  public static final int STATE_DIALOG = 9;
  public static final int STATE_BATTLE = 20;
  public static final int STATE_ENDING = 25;
  public static final int STATE_EXIT = 100;
  public static final int KEY_NONE = 0;
  public static final int KEY_UP = 1;
  public static final int KEY_DOWN = 2;
  public static final int KEY_LEFT = 3;
  public static final int KEY_FIRE = 5;
  public static final int KEY_SOFT_LEFT = 6;
  public static final int KEY_SOFT_RIGHT = 7;
  public static final int MODE_NORMAL = 8;
  public static final int MODE_ALT = 9;
  public static final int DIR_NONE = 0;
  public static final int DIR_UP = 1;
  public static final int DIR_DOWN = 2;
  public static final int FACE_DOWN = 0;
  public static final int FACE_LEFT = 1;
  public static final int FACE_RIGHT = 6;
  public static final int ALIGN_TOP = 0;
  public static final int ALIGN_LEFT = 1;
  public static final int ALIGN_CENTER = 2;
  public static final int ALIGN_RIGHT = 3;
  public static final int ALIGN_BOTTOM = 4;
  public static final int ITEM_TYPE_ACTIVE = 5;
  public static final int ITEM_TYPE_MAX = 6;
  public static final int LAYER_BASE = 0;
  public static final int LAYER_OBJECT = 1;
  public static final int LAYER_EVENT = 2;
  public static final int LAYER_TOP = 3;
  public static final int LAYER_UI = 4;
  public static final int MAX_LAYERS = 8;
  int screenLeft;
  int screenTop;
  int dragX;
  int playerHp;
  /**
   * Last mask built by mapKeyCode. A code that matches no case leaves it unchanged, so that call
   * returns the previous key's mask again.
   */
  int keyMask;
  int lastKeyMask;
  long frameTime;
  long lastFrameTime;
  /**
   * Both are frame counts read from Game.frameCount, not clock times. Their differences go into
   * keyStates[2] and keyStates[3].
   */
  long keyPressTime;
  long keyReleaseTime;
  /**
   * Shared with Game.screenSizes. Slot 0 holds the mask of keys now down and slot 1 the mask seen
   * last frame. Slot 2 holds the frames the last key was held and slot 3 the frames between a
   * release and the next press. The code also reads slots 4 and 5 as the screen width and height
   * and slots 8 and 11 as the screen centre.
   */
  private int[] keyStates;
  /**
   * Shared with Game.screenFlags. Slot 0 is set while a key is down, slot 1 arms keyPressed for
   * the next press, slot 2 ends the run loop and slot 4 turns music on for playSound.
   */
  private boolean[] keyFlags;
  boolean needRedraw;
  boolean canvasVisible;
  boolean resumeRequested;
  /**
   * With update and paint both done inside a frame, 83 ms gives at most about 12 frames a second.
   * run busy-yields away whatever time is left of each frame.
   */
  long frameDelayMs = 83L;
  static final int FONT_SIZE = 12;
  /**
   * Valid only while paint runs. It is nulled on every exit, so the drawing helpers below may only
   * be called from paint.
   */
  static Graphics currentGraphics;
  /**
   * Earlier states saved by enterState for popState, at most eight deep. stackTop is the index of
   * the top entry and -1 means empty.
   */
  byte[] stateStack;
  int stackTop = -1;
  public static MapObject playerSprite;
  public static MapObject battleSprite;
  public static Sprite statusBox;
  public static Sprite hpBox;
  public static Sprite cursorSprite;
  public static Sprite areaPicture;
  public static Sprite messageSprite;
  public static int mapStartX;
  public static int mapStartY;
  public static int startDirection;
  public static int startState;
  public static int safeCellX;
  public static int safeCellY;
  public static int safeDirection;
  public static int checkpointX;
  public static int checkpointY;
  public static int checkpointDirection;
  public static int checkpointState;
  public static int mapIndexC;
  public static int mapIndexB;
  public static int mapIndexA;
  public static int currentMapId;
  public static int mapId;
  public static int previousMapId;
  public static int actorCellX;
  public static int actorCellY;
  public static int scrollX;
  public static int scrollY;
  public static boolean scrollDone;
  TextRect textRect = new TextRect();
  
  int menuCursor;
  boolean inDialogState;
  /**
   * Top-level state. paint and updateFrame dispatch on 1, 2, 3, 5, 6, 7, 8, 9, 20 and 100. State 3
   * is also held during enterState, so the loading screen shows while a state is set up.
   */
  int state;
  /**
   * Sub-state inside state 6. 0 is normal play, 1 the screen reached when the player enters state
   * 3, and 2 a blank screen. 3 is the marker tour of an unvisited map, 5 the tutorial chapters and
   * 6 a camera pan for a quest. 7 waits on battleSprite while a script is paused, and 8 and 9 show
   * scrolling story text.
   */
  int subState = 0;
  
  int settingsRow = 0;
  
  int mapLayer = 2;
  
  int storageChoice = 0;
  
  int frameCounter;
  /**
   * Index 0 to 5 of the highlighted title-menu entry. The menu sprite shows animation 22 plus this
   * index.
   */
  int selectedIndex;
  /**
   * Index 0 to 5 of the highlighted entry in state 20; entry i shows Game.text(i + 6).
   */
  int menuIndex;
  int dummyField;
  /**
   * Screen offset at which the map is drawn. loadMap sets its x to half the spare width when the
   * map is narrower than cameraRect, and to 0 otherwise.
   */
  static TextRect viewportOffset = new TextRect();
  /**
   * Top-left of the visible area in map pixels, sized to the screen by startGame. moveCameraTo
   * keeps this corner inside cameraBounds.
   */
  static TextRect cameraRect = new TextRect();
  /**
   * Camera limits. x and y are the smallest allowed corner, and width and height are how far the
   * corner may move beyond them, not a drawing size.
   */
  static TextRect cameraBounds = new TextRect();
  /**
   * Centre of cameraRect as last set by moveCameraTo. The marker tour and the quest pans compare
   * their targets against it.
   */
  static TextRect cursorRect = new TextRect();
  /**
   * 1 while a script is running. updateFrame then calls ScriptRunner.step instead of handling
   * input, and runScript loops on it.
   */
  int phase;
  Vector objectList;
  int objectCount;
  /**
   * Bits that went down this frame, rebuilt by updateKeyState. It is static so that isKeyHeld can
   * be called without an instance.
   */
  static int pressedMask;
  boolean isNewGame;
  boolean isLoadingSave;
  RecordStore recordStore;
  boolean hasSave = false;
  /**
   * Target of a changeState that waits on a fade. inStateChange tells handleEvents to finish the
   * change once the fade is done; pendingSubState and inSubStateChange do the same for sub-states.
   */
  int pendingState;
  boolean inStateChange;
  int pendingSubState;
  boolean inSubStateChange;
  /**
   * Side sprite for the current message: -1 means none, 0 slides in from the left and 1 or more
   * from the right. messageTargetX is where the sprite stops.
   */
  public static int messageKind = -1;
  public static int messageTargetX = 0;
  /**
   * Reused by drawLoadingScreen on each paint instead of building a new string; loadDots dots are
   * appended to loadingMessage.
   */
  public static StringBuffer loadText = new StringBuffer();
  public String loadingMessage = "数据载入中";
  public int loadDots = 0;
  
  /**
   * A 240 by 224 pixel cache of map tiles, written through backGraphics and copied to the screen
   * by drawClippedImage.
   */
  Image backBuffer;
  Graphics backGraphics;
  int viewWidth;
  int viewHeight;
  /**
   * Forces drawMap to redraw the whole cache on its next call. It is set after every map load and
   * every camera jump.
   */
  boolean needsFullRedraw = true;
  /**
   * Tile columns and rows the cache held after the last drawMap. drawMap compares them with the
   * new ones to find what scrolled in.
   */
  int prevTileX;
  int prevTileEndX;
  int prevTileY;
  int prevTileEndY;
  
  /**
   * Number of maps. It sizes objectFlagsSaved, objectDataSaved and mapVisited and bounds the save
   * loops.
   */
  static int MAP_COUNT = 55;
  /**
   * First map id of each group used by getMapId. Consecutive differences give the group sizes 1,
   * 7, 6, 12, 17, 10 and 2, which sum to 55, matching MAP_COUNT.
   */
  int[] mapIdBase = { 0, 1, 8, 14, 26, 43, 53, 55 };
  /**
   * Index 0, with tileHeight[0], is the drawn tile size of 16 by 8 pixels. Index 1, 32 by 16, sets
   * the camera margins in loadMap and the cell size in moveCursorTo.
   */
  int[] tileWidth = { 16, 32 };
  /**
   * cameraPad[1] is the smallest camera x on maps wider than the screen, and tileImageRect[1] is
   * the smallest camera y on every map.
   */
  int[] cameraPad = { 8, 16 };
  int[] tileHeight = { 8, 16 };
  int[] tileImageRect = { 4, 8 };
  
  /**
   * Layer 0, one byte per cell in row order. The value minus one is the tile in Game.currentImage,
   * so 0 draws black.
   */
  byte[] cellTerrain;
  
  /**
   * One int per cell of layer 1. Bits 0-5 are a 1-based index into mapEvents. Bits 6-7 are the
   * collision code. Bytes 1 to 3 hold 1-based object slot numbers written by setCellByte. Loading
   * fills only the low byte.
   */
  int[] cellFlags;
  
  /**
   * Width in cells of layer 0 and layer 1; mapSizeY holds the heights. Both layers are read from
   * map.dat and can differ in size.
   */
  int[] mapSize = new int[2];
  int[] mapSizeY = new int[2];
  int eventCount;
  /**
   * Number of object slots on the current map. Every per-slot array and the objects array share
   * this length.
   */
  int objectSlots;
  /**
   * Packed event ints read from map.dat. The low 6 bits of a layer 1 cell select one of them,
   * counting from 1.
   */
  int[] mapEvents;
  
  /**
   * Live objects by slot: objects[i] has slot i + 1. An entry is null where the stored code is 0
   * or the chapter filter drops the object.
   */
  MapObject[] objects;
  
  /**
   * Indexed by map id; getMapId never exceeds 54, so every id has a slot.
   */
  int[][] objectFlagsSaved = new int[MAP_COUNT][];
  /**
   * Parallel to objectFlagsSaved: the group value stored with each object code of a map.
   */
  short[][] objectDataSaved = new short[MAP_COUNT][];
  
  /**
   * Current packed code of each slot. syncObject rewrites it from the live object before it is
   * stored.
   */
  int[] objectIds;
  /**
   * objectTypes and objectDataB hold each slot's code and group as read from map.dat on this
   * visit.
   */
  int[] objectTypes;
  /**
   * Checkpoint copies of objectIds and objectDataA. They are taken on a first visit and by
   * commitMapState, and restored by restoreFlags and storeMapObjects.
   */
  int[] objectIdsBackup;
  /**
   * Group value of each slot, passed to createObject as the object's data.
   */
  short[] objectDataA;
  short[] objectDataB;
  short[] objectDataBackup;
  /**
   * Holds x,y pairs. While objects spawn, markerCount is the next write position in ints and
   * markerTotal counts markers. handleEvents resets markerCount to 0 before sub-state 3, where
   * it becomes the index of the marker being visited.
   */
  int[] markerPoints = new int[30];
  int markerCount;
  int markerTotal;
  /**
   * Slots of spawned objects of types 40, 41, 42, 44 and 45, up to ten. deadMonsterCount is the
   * next index and deadMonsterTotal the count, which maps 0 and 12 and script 25 test for zero.
   */
  int[] deadMonsters = new int[10];
  int deadCount;
  
  int deadMonsterCount;
  
  int deadMonsterTotal;
  
  /**
   * Set when a map is left. On re-entry a visited map skips the marker tour and play starts at
   * once.
   */
  boolean[] mapVisited = new boolean[MAP_COUNT];
  /**
   * pendingLoad makes handleEvents load a map once the fade ends. pendingMapLoad makes loadMap
   * rebuild the current map from its checkpoint instead of switching maps.
   */
  boolean pendingLoad = false;
  boolean pendingMapLoad = false;
  
  /**
   * A request from queueSpawn for one type 27 object at spawnX, spawnY, which flushObjects creates
   * on its next run.
   */
  boolean pendingSpawn;
  int spawnX;
  int spawnY;
  /**
   * stepLimit counts spawned objects of types 8 to 10. areStepTilesDone is true when stepCount
   * equals it and stepFlag is set.
   */
  int stepCount;
  int stepLimit;
  
  int switchCount;
  int triggerCount;
  int kindOneEventCount;
  
  boolean stepFlag;
  /**
   * Flipped by toggleObject. Maps 16 and 20 act on it in checkStoryEvents and then clear it.
   */
  boolean bossReady;
  
  /**
   * Must be true for canTrigger to pass; clearTriggers sets it false.
   */
  boolean doorOpen;
  int lastCellX;
  int lastCellY;
  /**
   * The quest in progress. questKind 0 or 1 opens or closes door group questId, and 2 or 3 turns
   * NPC group questId on or off. questX and questY are the point the camera pans to first.
   */
  int questKind;
  int questId;
  int questStep;
  int questX;
  int questY;
  /**
   * Slot indexes of the tutorial pieces, found by findObjectIndex when the tutorial sub-state
   * starts: the cursor object, the exit and each chapter's blocks, switch, target and door. Most
   * are set to -1 when the chapter does not use them.
   */
  int cursorObject;
  int chapterOneBlock;
  int chapterTwoBlock;
  int chapterThreeBlock;
  int switchObject;
  int targetObject;
  int exitObject;
  int doorObject;
  /**
   * Tutorial chapter 1 to 5. On maps 53 and 54, createObject only makes objects whose data equals
   * it, plus types 26 and 17.
   */
  int chapter;
  int chapterStep;
  /**
   * Centre and radius of the circle drawn on the pause picture. splashActive chooses between the
   * picture and the plain pause text.
   */
  int splashX;
  int splashY;
  int splashFrame;
  boolean splashActive;
  /**
   * While set, setStage records actorCellX and actorCellY instead of moving the checkpoint, and
   * loadMap places only battleSprite.
   */
  boolean battleMode;
  static int FLAG_COUNT = 20;
  
  /**
   * Three copies of each flag set. B is the live copy that play changes, A is committed when a map
   * is left or a quest ends, and C is the checkpoint taken from A. The item, NPC and monster flags
   * follow the same rule.
   */
  public boolean[] flagsA = new boolean[FLAG_COUNT];
  public boolean[] flagsB = new boolean[FLAG_COUNT];
  public boolean[] flagsC = new boolean[FLAG_COUNT];
  static int EVENT_FLAG_COUNT = 20;
  /**
   * Per-map switch flags, cleared by resetMapState and by each group change. checkStoryEvents
   * tests indices 1 to 5.
   */
  public boolean[] eventFlags = new boolean[EVENT_FLAG_COUNT];
  static int ITEM_FLAG_COUNT = 15;
  public boolean[] itemFlagsA = new boolean[ITEM_FLAG_COUNT];
  public boolean[] itemFlagsB = new boolean[ITEM_FLAG_COUNT];
  public boolean[] itemFlagsC = new boolean[ITEM_FLAG_COUNT];
  static int NPC_FLAG_COUNT = 20;
  public boolean[] npcFlagsA = new boolean[NPC_FLAG_COUNT];
  public boolean[] npcFlagsB = new boolean[NPC_FLAG_COUNT];
  public boolean[] npcFlagsC = new boolean[NPC_FLAG_COUNT];
  
  /**
   * Set by requestScript; updateFrame starts scriptId with scriptFlags on the next frame. A second
   * request made before then replaces the first.
   */
  boolean scriptRequested;
  int scriptId;
  int scriptFlags;
  static int MONSTER_FLAG_COUNT = 40;
  
  /**
   * Per-monster one-shot flags handed out by pickOption. The A, B and C copies behave like the
   * other flag sets.
   */
  boolean[] monsterFlagsA = new boolean[MONSTER_FLAG_COUNT];
  boolean[] monsterFlagsB = new boolean[MONSTER_FLAG_COUNT];
  boolean[] monsterFlagsC = new boolean[MONSTER_FLAG_COUNT];
  /**
   * currentSound is the id last passed to playSound, and requestedSound is the one resumeMusic
   * replays.
   */
  int currentSound = -1;
  int requestedSound = -1;
  
  /**
   * One static Sound, built on first use and kept until releaseSound.
   */
  static Sound bgm;
  
  /**
   * Set when the tone fails to start. updateFrame then retries once the state is 5 or later.
   */
  boolean soundFailed;
  /**
   * Tone-sequence bytes given to the Sound constructor with FORMAT_TONE. Every sound id plays this
   * same sequence.
   */
  byte[] melodyData = { 2, 74, 58, 64, 4, 0, -75, 30, 106, 6, 96, 104, -123, -96, 98, 5, -104, 97, 5, -104, 85, -124, 16, -125, 76, 53, 2, 16, 52, -61, 76, 32, -126, 12, 73, -72, 40, -116, 18, 105, 38, 32, 94, 6, 24, 86, 4, 32, 81, -124, -32, 66, 4, -104, 69, -124, 16, -125, 108, 55, 2, 16, 54, -61, 108, 32, -125, 76, 32, -61, 112, 33, 3, 112, 32, -126, 16, 73, 20, 32, -38, 13, 49, 38, -104, 97, -118, 34, -60, 26, 98, 77, 48, -61, 20, 69, -120, 54, -60, -101, 97, -90, 40, -101, 16, 109, -119, 54, -61, 76, 81, 54, 18, 97, 54, 36, -45, 13, -92, -85, 11, 48, -101, 10, -112, 0 };
  
  public GameCanvas()
  {
    // Registers this canvas before anything else, so Game and ScriptRunner can reach it during
    // startGame and during script runs.
    Game.game = this;
    ScriptRunner.canvas = this;
    
    System.gc();
    initLayout();
    // State 1 lasts only one frame: updateFrame calls changeState(2, -1), and entering state 2
    // runs startGame.
    state = 1;
    Game.tickTimer = 0L;
    Game.frameCount = 0L;
    Display.getDisplay(GMIDlet.gameInstance).setCurrent(this);
    // The canvas is made current before the thread starts, so the first frames have a display to
    // paint on.
    new Thread(this).start();
  }
  
  protected void initLayout()
  {
    // Key state and screen metrics live in Game's arrays; see keyStates and keyFlags.
    keyStates = Game.screenSizes;
    keyFlags = Game.screenFlags;
    stateStack = new byte[8];
    
    needRedraw = true;
    
    // Text area inset 2 pixels on three sides and 13 at the bottom. On a 176 by 208 screen it is
    // 172 by 193 at (2, 2).
    textRect.set(2, 2, keyStates[4] - 4, keyStates[5] - 15);
  }
  
  protected void hideNotify()
  {
    // Acts only from the title state on: it stops music and switches to the resume screen.
    if (state >= 2)
    {
      stopMusic();
      // During normal map play the pause screen shows the picture for the current map indices.
      if ((state == 6) && (subState == 0)) {
        showResumePicture(mapIndexA, mapIndexB, mapIndexC);
      }
      canvasVisible = false;
      // run stops updating while canvasVisible is false. Once the canvas is shown again,
      // updateFrame keeps the resume screen up until key 131072 is pressed.
      resumeRequested = true;
    }
  }
  
  protected void showNotify()
  {
    // Forces the help and about pages to repaint, since they otherwise draw only when needRedraw
    // is set.
    needRedraw = true;
    canvasVisible = true;
  }
  
  /**
   * Only the first press after a release is recorded; further presses are ignored until
   * keyReleased sets flag 1 again. Times are frame counts from Game.frameCount. keyStates[3] records
   * the gap since the last release.
   */
  protected void keyPressed(int keyCode)
  {
    // Because flag 1 is cleared here, a second key pressed while the first is still down is not
    // added to the mask.
    if (keyFlags[1])
    {
      keyStates[0] |= mapKeyCode(keyCode);
      keyFlags[0] = true;
      keyFlags[1] = false;
    }
    keyPressTime = Game.frameCount;
    keyStates[3] = ((int)(keyPressTime - keyReleaseTime));
  }
  
  protected void keyReleased(int keyCode)
  {
    // Any release clears every key bit and re-arms keyPressed, whichever key was let go.
    keyStates[0] = 0;
    keyFlags[1] = true;
    keyFlags[0] = false;
    keyReleaseTime = Game.frameCount;
    keyStates[2] = ((int)(keyReleaseTime - keyPressTime));
  }
  
  private int mapKeyCode(int code)
  {
    // Codes are matched by absolute value, so -1 and 1 both give 4096. Magnitudes 1 to 7 and 11
    // map to bits 12 to 19, with 5 giving 262144, 6 giving 65536 and 7 giving 131072. 35 and 42,
    // the MIDP codes for '#' and '*', give 2048 and 1024.
    int abs = Math.abs(code);
    if (abs < 35) {
      switch (abs)
      {
      case KEY_UP: 
        keyMask = 4096;
        break;
      case KEY_DOWN: 
        keyMask = 16384;
        break;
      case KEY_LEFT: 
        keyMask = 32768;
        break;
      case 4: 
        keyMask = 8192;
        break;
      case KEY_FIRE: 
        keyMask = 262144;
        break;
      case KEY_SOFT_LEFT: 
        keyMask = 65536;
        break;
      case KEY_SOFT_RIGHT: 
        keyMask = 131072;
        break;
      case 11: 
        keyMask = 524288;
        break;
      }
    } else if (abs < 48) {
      switch (abs)
      {
      case 35: 
        keyMask = 2048;
        break;
      case 42: 
        keyMask = 1024;
        break;
      }
    } else if (abs <= 57) {
      // Digit keys 0-9 map to bits 0-9
      keyMask = 1 << abs - 48;
    }
    return keyMask;
  }
  
  private void updateKeyState()
  {
    // Keeps the bits that are set now but were clear last frame. Example: last mask 0 and current
    // mask 4096 give 4096. On the next frame, with the key still down, 4096 ^ 4096 gives 0, so
    // each press acts once.
    pressedMask = (keyStates[1] ^ keyStates[0]) & keyStates[0];
    keyStates[1] = keyStates[0];
  }
  
  public static final boolean isKeyHeld(int mask)
  {
    // Reads the edge mask, so it is true only on the frame the key went down. isKeyDown tests the
    // mask held since the last update.
    return (pressedMask & mask) != 0;
  }
  
  public final boolean isKeyDown(int mask)
  {
    return (keyStates[1] & mask) != 0;
  }
  
  public final void clearKeyState()
  {
    // Also wipes the current mask, so a key still held makes no new edge until it is released and
    // pressed again.
    pressedMask = 0;
    keyStates[0] = (keyStates[1] = 0);
  }
  
  void pushState(int newState)
  {
    // Pre-increments, so the first push lands at index 0.
    stateStack[(++stackTop)] = ((byte)newState);
  }
  
  int popState()
  {
    // An empty stack returns the current state, so a back key then leaves the state as it is.
    if (isStateStackEmpty()) {
      return state;
    }
    return stateStack[(stackTop--)];
  }
  
  boolean isStateStackEmpty()
  {
    return stackTop == -1;
  }
  
  void clearStateStack()
  {
    stackTop = -1;
  }
  
  protected void paint(Graphics canvasGraphics)
  {
    currentGraphics = canvasGraphics;
    try
    {
      // The resume screen replaces every other layer, fades and prompts included.
      if (resumeRequested)
      {
        drawResumeScreen();
      }
      else
      {
        // States 1 and 100 draw nothing of their own; the overlay layers below still draw.
        switch (state)
        {
        case 2: 
          drawTitleScreen();
          break;
        case 3: 
          drawLoadingScreen();
          break;
        case 5: 
          drawTitleMenu();
          break;
        case 6: 
          drawState(subState);
          break;
        case 7: 
          drawSettings();
          break;
        case 8: 
          drawHelp();
          break;
        case 9: 
          drawAbout();
          break;
        case 20: 
          drawGameMenu();
          break;
        }
        // The fade, prompt and overlay layers draw after every state's screen, in this order.
        Game.paintFade();
        Game.paintPrompt();
        Game.paintOverlay();
        if (state == 6)
        {
          // A player in state 7 is drawn once more, above the fade and prompt layers. updateFrame
          // makes the player fall in that state.
          switch (playerSprite.state)
          {
          case 7: 
            playerSprite.draw();
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Any exception drops the rest of the frame; the graphics reference is still cleared.
      currentGraphics = null;
      return;
    }
    currentGraphics = null;
  }
  
  public void run()
  {
    // Flag 2 is set in state 100. The loop then ends, releases the sound and quits the MIDlet.
    while (!keyFlags[2])
    {
      Thread.yield();
      // While the canvas is hidden nothing updates or repaints, and the loop only yields.
      if (canvasVisible)
      {
        long startMillis = System.currentTimeMillis();
        try
        {
          // Update, then paint synchronously, so each paint shows the state just computed.
          updateFrame();
          repaintNow();
          // Frame counting, and with it key timing and the tick timer, advances only while
          // Game.gameRunning is set.
          if (Game.gameRunning)
          {
            Game.frameCount += 1L;
            if ((state == 6) && (Game.gameMode == 0)) {
              Game.tickTimer += 1L;
            }
            // tickTimer reaches 13 before Game.tick runs and is reset. At 83 ms a frame that is about
            // once every 1.08 s of map play in game mode 0.
            if (Game.tickTimer > 12L)
            {
              Game.tick(false);
              Game.tickTimer = 0L;
            }
          }
          // Busy-yields until frameDelayMs has passed since the frame began. A negative elapsed
          // time, which happens if the clock steps back, ends the wait at once.
          for (;;)
          {
            Thread.yield();
            long elapsed = System.currentTimeMillis() - startMillis;
            if ((elapsed >= frameDelayMs) || (elapsed < 0L)) {
              break;
            }
          }
        }
        catch (Exception ex)
        {
          // A failing frame is logged and the loop carries on with the next one.
          ex.printStackTrace();
        }
      }
    }
    releaseSound();
    GMIDlet.quit();
  }
  
  public void repaintNow()
  {
    repaint();
    // serviceRepaints blocks until paint has run, which keeps update and paint in step on this
    // thread.
    serviceRepaints();
  }
  
  public void repaintAndSleep()
  {
    repaint();
    serviceRepaints();
    sleepMillis(60);
  }
  
  public void sleepMillis(int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  void updateFrame()
    throws Exception
  {
    // Must run first so that every branch below sees this frame's key edges.
    updateKeyState();
    if (resumeRequested)
    {
      // While paused only key 131072 is looked at; it restarts the music and returns to play.
      if (isKeyHeld(131072))
      {
        resumeMusic();
        needRedraw = true;
        splashActive = false;
        resumeRequested = false;
      }
      return;
    }
    // A tone that failed to start is retried once the title menu or a later state has been
    // reached.
    if ((soundFailed) && (state >= 5))
    {
      soundFailed = false;
      resumeMusic();
    }
    // No input is handled while a fade is in progress, but handleEvents below still runs.
    if (!Game.inMapTransition)
    {
      // In game modes other than 0 and 3, the prompt overlay takes all input through updatePrompt.
      if ((Game.gameMode != 0) && (Game.gameMode != 3))
      {
        updatePrompt();
      }
      else
      {
        // startMapScript may turn the request down; the request is cleared either way.
        if (scriptRequested)
        {
          startMapScript(scriptId, scriptFlags);
          scriptRequested = false;
        }
        // While a script runs it gets the frame, and the state's own input handling is skipped.
        if (phase == 1)
        {
          ScriptRunner.step();
        }
        else
        {
          switch (state)
          {
          case 1: 
            // An immediate change with no fade, so startGame runs on the very first frame.
            changeState(2, -1);
            break;
          case 2: 
            // Key 65536 enters the menu with music on and key 131072 with music off. keyFlags[4]
            // is the switch that playSound reads.
            if (isKeyHeld(65536))
            {
              keyFlags[4] = true;
              changeState(5, -1);
            }
            else if (isKeyHeld(131072))
            {
              keyFlags[4] = false;
              changeState(5, -1);
            }
            break;
          case 5: 
            if (keyStates[0] != 0) {
              // 32770 matches 32768 (code 3) or 2 (digit 1), and 8224 matches 8192 (code 4) or 32
              // (digit 5). Adding 5 modulo 6 steps back one entry, so entry 0 wraps to 5.
              if (isKeyHeld(32770))
              {
                selectedIndex = (selectedIndex + 5) % 6;
                Game.menuSprite.setFrame(0);
                Game.menuSprite.setAnimation(22 + selectedIndex);
                cursorSprite.setAnimation(21);
              }
              else if (isKeyHeld(8224))
              {
                selectedIndex = (selectedIndex + 1) % 6;
                Game.menuSprite.setFrame(0);
                Game.menuSprite.setAnimation(22 + selectedIndex);
                cursorSprite.setAnimation(21);
              }
              else if ((isKeyHeld(65536)) || (isKeyHeld(262144))) {
                switch (selectedIndex)
                {
                case 0: 
                  // The state change waits for a fade, but sub-state 8 is set at once, so the
                  // scrolling text starts as soon as state 6 is entered.
                  playerSprite.reset();
                  changeState(6, 2);
                  changeSubState(8, -1);
                  break;
                case 1: 
                  if (hasSave)
                  {
                    loadSavedGame();
                  }
                  else
                  {
                    String msg = Game.text(25) + Game.text(31);
                    showMessage(-1, msg, true, false);
                  }
                  break;
                case 2: 
                  // Settings, help and about are entered after a fade of Game.fadeTime(4). Each
                  // one returns through popState when key 131072 is pressed.
                  changeState(7, Game.fadeTime(4));
                  break;
                case 3: 
                  changeState(8, Game.fadeTime(4));
                  break;
                case 4: 
                  changeState(9, Game.fadeTime(4));
                  break;
                case 5: 
                  changeState(100, Game.fadeTime(4));
                }
              }
            }
            // Animation 21 plays once after each move, and then 20 resumes. When the cursor
            // animation has ended and the menu sprite is no longer playing, the menu sprite holds
            // frame 1.
            if (cursorSprite.animId == 21)
            {
              if (cursorSprite.animDone) {
                cursorSprite.setAnimation(20);
              }
            }
            else if ((cursorSprite.animDone) && (!Game.menuSprite.playing)) {
              Game.menuSprite.setFrame(1);
            }
            break;
          case 6: 
            handleStateInput(subState);
            break;
          case 7: 
            switch (settingsRow)
            {
            case 0: 
              if ((isKeyHeld(65536)) || (isKeyHeld(262144)))
              {
                // resumeMusic calls playSound, which plays or stops the tone according to the flag
                // just toggled.
                keyFlags[4] = (!keyFlags[4]);
                resumeMusic();
              }
              if (Game.musicIcon.animDone) {
                Game.musicIcon.restart();
              }
              break;
            case 1: 
              if ((isKeyHeld(32770)) || (isKeyHeld(8224)))
              {
                // storageChoice toggles between 0 (save) and 1 (load).
                storageChoice += 1;
                storageChoice &= 0x1;
              }
              else if ((isKeyHeld(65536)) || (isKeyHeld(262144)))
              {
                if (storageChoice == 0)
                {
                  // Saving needs normal play (sub-state 0) on maps 0 to 52. Otherwise an error
                  // text is shown instead of the prompt.
                  if ((mapId >= 0) && (mapId < 53) && (subState == 0))
                  {
                    String question = Game.text(12) + Game.text(23) + Game.text(18) + Game.text(24);
                    
                    // The answer to this prompt is handled in the state 7, row 1 branch of
                    // updatePrompt.
                    Game.showPrompt(question);
                  }
                  else
                  {
                    String msg = Game.text(25) + Game.text(26) + Game.text(18);
                    showMessage(-1, msg, true, false);
                  }
                }
                else if (hasSave)
                {
                  String question = Game.text(12) + Game.text(23) + Game.text(19) + Game.text(24);
                  
                  Game.showPrompt(question);
                }
                else
                {
                  String msg = Game.text(25) + Game.text(31);
                  showMessage(-1, msg, true, false);
                }
              }
              break;
            }
            // 131072 returns to whichever state opened the settings. 4100 (code 1 or digit 2) and
            // 16400 (code 2 or digit 4) pick the music row or the storage row.
            if (isKeyHeld(131072))
            {
              state = popState();
              needRedraw = true;
            }
            else if (isKeyHeld(4100))
            {
              settingsRow = 0;
            }
            else if (isKeyHeld(16400))
            {
              settingsRow = 1;
            }
            break;
          case 8: 
            // Game.pageUp and Game.pageDown return true when the page changed, and only then is a
            // redraw asked for.
            if (isKeyHeld(4100))
            {
              if (Game.pageUp(0)) {
                needRedraw = true;
              }
            }
            else if (isKeyHeld(16400))
            {
              if (Game.pageDown(0)) {
                needRedraw = true;
              }
            }
            else if (isKeyHeld(131072))
            {
              state = popState();
              needRedraw = true;
            }
            break;
          case 9: 
            if (isKeyHeld(4100))
            {
              if (Game.pageUp(1)) {
                needRedraw = true;
              }
            }
            else if (isKeyHeld(16400))
            {
              if (Game.pageDown(1)) {
                needRedraw = true;
              }
            }
            else if (isKeyHeld(131072))
            {
              state = popState();
              needRedraw = true;
            }
            break;
          case 20: 
            if (keyStates[0] == 0) {
              break;
            }
            // Entries 1 and 5 only raise a yes or no prompt; updatePrompt acts on the answer using
            // menuIndex.
            if ((isKeyHeld(65536)) || (isKeyHeld(262144))) {
              switch (menuIndex)
              {
              case 0: 
                needRedraw = true;
                state = popState();
                break;
              case 1: 
              {
                String question = Game.text(12) + Game.text(23) + Game.text(27) + Game.text(7) + Game.text(24);
                
                Game.showPrompt(question);
                break;
              }
              case 2: 
                changeState(7, Game.fadeTime(4));
                break;
              case 3: 
                changeState(8, Game.fadeTime(4));
                break;
              case 4: 
                changeState(9, Game.fadeTime(4));
                break;
              case 5: 
              {
                String question = Game.text(12) + Game.text(23) + Game.text(11) + Game.text(24);
                
                Game.showPrompt(question);
              }
              }
            }
            else if (isKeyHeld(131072))
            {
              needRedraw = true;
              state = popState();
            }
            else if (isKeyHeld(4100))
            {
              menuIndex = (menuIndex + 5) % 6;
            }
            else if (isKeyHeld(16400))
            {
              menuIndex = (menuIndex + 1) % 6;
            }
            break;
          case 100: 
            // The run loop ends at the top of its next pass.
            keyFlags[2] = true;
          }
        }
      }
    }
    // Runs every frame, fades included, because fades are where it does its work.
    handleEvents();
    if (state == 6)
    {
      switch (playerSprite.state)
      {
      case 7: 
        // Falling speed grows by 3 each frame. From rest the player drops 3, 6 and 9 pixels, 18 in
        // total after three frames.
        playerSprite.velocityY += 3;
        playerSprite.pos.setPosition(playerSprite.pos.x, playerSprite.pos.y + playerSprite.velocityY);
      }
    }
  }
  
  void startGame()
    throws Exception
  {
    // State 3 shows the loading screen while images, texts and sprites load. The previous state is
    // pushed here and restored at the end.
    needRedraw = true;
    pushState(state);
    state = 3;
    // Paints the loading screen now, before the slow loading starts.
    repaintNow();
    objectList = new Vector();
    Game.loadImages();
    Game.loadTexts();
    // The tile cache holds 15 columns by 28 rows of 16 by 8 tiles.
    viewWidth = 240;
    viewHeight = 224;
    
    viewportOffset.setPosition(0, 0);
    cameraRect.setSize(keyStates[4], keyStates[5]);
    Game.cursorLayer.set(0, 0, keyStates[4], keyStates[5]);
    backBuffer = Image.createImage(viewWidth, viewHeight);
    backGraphics = backBuffer.getGraphics();
    Game.prepareScreen();
    Game.setPalette(-1);
    playerSprite = new MapObject(1, 0, 1);
    Game.baseSprite = new Sprite(0, 0);
    cursorSprite = new Sprite(0, 21);
    cursorSprite.setPosition(keyStates[8], keyStates[11]);
    Game.menuSprite = new Sprite(0, 22);
    Game.menuSprite.setPosition(keyStates[8], keyStates[5] - 30);
    statusBox = new Sprite(0, 16);
    // Bottom-right corner with a 2 pixel margin; hpBox takes the bottom-left corner.
    statusBox.setPosition(keyStates[4] - statusBox.width - 2, keyStates[5] - statusBox.height - 2);
    statusBox.setAnimation(16);
    
    hpBox = new Sprite(0, 18);
    hpBox.setPosition(2, keyStates[5] - hpBox.height - 2);
    hpBox.setAnimation(18);
    Game.musicIcon = new Sprite(0, 28);
    Game.musicIcon.setAnimation(28);
    Game.sprite1 = new Sprite(0, 30);
    Game.sprite2 = new Sprite(0, 31);
    Game.sprite3 = new Sprite(0, 32);
    Game.promptPanel = new Sprite(0, 36);
    areaPicture = new Sprite(0, 39);
    areaPicture.setPosition(keyStates[8], keyStates[11]);
    messageSprite = new Sprite(0, 45);
    battleSprite = new MapObject(55, 0);
    // Checked once here; readWriteSave keeps it up to date afterwards.
    hasSave = hasSaveRecord();
    // Script 0 runs to completion on this thread before the title appears.
    runScript();
    sleepMillis(100);
    state = popState();
  }
  
  /**
   * Resets every per-map object list, visit mark and flag copy for a fresh run. NPC flag 17 starts
   * set in all three copies.
   */
  void clearMapFlags()
  {
    for (int i = 0; i < MAP_COUNT; i++)
    {
      objectFlagsSaved[i] = null;
      objectDataSaved[i] = null;
      mapVisited[i] = false;
    }
    for (int i = 0; i < FLAG_COUNT; i++)
    {
      flagsA[i] = false;
      flagsB[i] = false;
      flagsC[i] = false;
    }
    for (int i = 0; i < ITEM_FLAG_COUNT; i++)
    {
      itemFlagsA[i] = false;
      itemFlagsB[i] = false;
      itemFlagsC[i] = false;
    }
    for (int i = 0; i < NPC_FLAG_COUNT; i++)
    {
      npcFlagsA[i] = false;
      npcFlagsB[i] = false;
      npcFlagsC[i] = false;
    }
    for (int i = 0; i < MONSTER_FLAG_COUNT; i++)
    {
      monsterFlagsA[i] = false;
      monsterFlagsC[i] = false;
      monsterFlagsB[i] = false;
    }
    npcFlagsC[17] = true;
    npcFlagsB[17] = true;
    npcFlagsA[17] = true;
  }
  
  /**
   * Copies the committed A flags into the checkpoint C copies, which restoreFlags and the save
   * record use.
   */
  void backupFlags()
  {
    int i;
    for (i = 0; i < FLAG_COUNT; i++) {
      flagsC[i] = flagsA[i];
    }
    for (i = 0; i < ITEM_FLAG_COUNT; i++) {
      itemFlagsC[i] = itemFlagsA[i];
    }
    for (i = 0; i < NPC_FLAG_COUNT; i++) {
      npcFlagsC[i] = npcFlagsA[i];
    }
    for (i = 0; i < MONSTER_FLAG_COUNT; i++) {
      monsterFlagsC[i] = monsterFlagsA[i];
    }
  }
  
  /**
   * Rolls this map back to its checkpoint: the stored object codes, every flag copy and the start
   * position. objectFlagsSaved[mapId] must hold at least objectSlots entries.
   */
  void restoreFlags()
  {
    int i;
    for (i = 0; i < objectSlots; i++)
    {
      objectFlagsSaved[mapId][i] = (objectIds[i] = objectIdsBackup[i]);
      objectDataSaved[mapId][i] = (objectDataA[i] = objectDataBackup[i]);
    }
    for (i = 0; i < FLAG_COUNT; i++) {
      flagsA[i] = (flagsB[i] = flagsC[i]);
    }
    for (i = 0; i < ITEM_FLAG_COUNT; i++) {
      itemFlagsA[i] = (itemFlagsB[i] = itemFlagsC[i]);
    }
    for (i = 0; i < NPC_FLAG_COUNT; i++) {
      npcFlagsA[i] = (npcFlagsB[i] = npcFlagsC[i]);
    }
    for (i = 0; i < MONSTER_FLAG_COUNT; i++) {
      monsterFlagsA[i] = (monsterFlagsB[i] = monsterFlagsC[i]);
    }
    mapStartX = checkpointX;
    mapStartY = checkpointY;
    startDirection = checkpointDirection;
    startState = checkpointState;
  }
  
  /**
   * Starts a run from fixed positions. With true it uses map indices (3, 1, 1), which getMapId
   * turns into map 53, at cell (1, 19) with chapter 1. With false it uses indices (1, 2, 3), map
   * 3, at cell (4, 26).
   */
  void startNewGame(boolean newGame)
  {
    // 200 is the hp at which drawHpBar shows a full 93 px bar.
    playerSprite.hp = 200;
    
    MapObject.abilityPhase = 0;
    playerSprite.canMove = true;
    
    // With ability phase 0 this resets the status box to animation 16.
    statusBox.setAnimation(16 + MapObject.abilityPhase);
    
    // Flags are cleared before setStage, so the map loads with no stored objects.
    clearMapFlags();
    playerSprite.setState(0);
    isNewGame = newGame;
    if (isNewGame)
    {
      startDirection = (checkpointDirection = 0);
      mapStartX = (checkpointX = 1);
      mapStartY = (checkpointY = 19);
      
      mapIndexA = 3;
      mapIndexB = 1;
      mapIndexC = 1;
      startState = (checkpointState = 0);
      chapter = 1;
    }
    else
    {
      startDirection = (checkpointDirection = 0);
      mapStartX = (checkpointX = 4);
      mapStartY = (checkpointY = 26);
      
      mapIndexA = 1;
      mapIndexB = 2;
      mapIndexC = 3;
      startState = (checkpointState = 0);
    }
    // setStage starts a fade. handleEvents loads the map when it ends and enters the tutorial
    // sub-state when isNewGame is true.
    setStage(mapIndexA, mapIndexB, mapIndexC, mapStartX, mapStartY, startDirection, startState);
  }
  
  /**
   * Reads the record, then copies the loaded A flags into the live B copies and this map's stored
   * objects into objectIds and objectDataA. A fade then hands the map load to handleEvents.
   */
  void loadSavedGame()
  {
    readWriteSave(false);
    
    // A loaded game starts with an empty state stack.
    clearStateStack();
    pendingLoad = true;
    isNewGame = false;
    // isLoadingSave keeps loadMap from storing the old map's data over what was just read; loadMap
    // clears it afterwards.
    isLoadingSave = true;
    saveAllFlags(false);
    storeMapObjects(false);
    Game.startFade(2, false, 2, 0);
  }
  
  /**
   * On maps 0 and 48 the game rolls back to the checkpoint before writing. Elsewhere the live
   * flags are committed and the objects stored, taken from the live objects on every map except
   * map 10.
   */
  boolean saveGame()
  {
    if ((mapId != 0) && (mapId != 48))
    {
      saveAllFlags(true);
      storeMapObjects(mapId != 10);
    }
    else
    {
      restoreFlags();
    }
    return readWriteSave(true);
  }
  
  /**
   * openRecordStore with true creates the store if it does not exist. Any exception counts as no
   * save.
   */
  boolean hasSaveRecord()
  {
    boolean exists = false;
    try
    {
      RecordStore store = RecordStore.openRecordStore("mota", true);
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      
      exists = enumeration.hasNextElement();
      enumeration.destroy();
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception ex) {}
    return exists;
  }
  
  /**
   * Reads or writes the single save record in the "mota" store. The write branch and the read
   * branch must list the same fields in the same order and widths. If one changes without the
   * other, every later field is read from the wrong offset. Returns whether the record was written.
   */
  boolean readWriteSave(boolean write)
  {
    RecordStore store = null;
    boolean written = false;
    try
    {
      store = RecordStore.openRecordStore("mota", true);
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      if (write)
      {
        Game.saveBuffer = new ByteArrayOutputStream();
        Game.saveOutput = new DataOutputStream(Game.saveBuffer);
        // Record layout, part one: 17 shorts. They are hp, ability phase, direction, state, cell x,
        // cell y, the three map indices, previousMapId, checkpointX, checkpointY,
        // checkpointDirection, checkpointState, safeCellX, safeCellY and safeDirection. Each value
        // must fit in a signed 16-bit short.
        Game.saveOutput.writeShort(playerSprite.hp);
        
        Game.saveOutput.writeShort(MapObject.abilityPhase);
        
        Game.saveOutput.writeShort(playerSprite.direction);
        
        Game.saveOutput.writeShort(playerSprite.state);
        
        Game.saveOutput.writeShort(playerSprite.cell.x);
        Game.saveOutput.writeShort(playerSprite.cell.y);
        Game.saveOutput.writeShort(mapIndexA);
        Game.saveOutput.writeShort(mapIndexB);
        Game.saveOutput.writeShort(mapIndexC);
        Game.saveOutput.writeShort(previousMapId);
        Game.saveOutput.writeShort(checkpointX);
        Game.saveOutput.writeShort(checkpointY);
        Game.saveOutput.writeShort(checkpointDirection);
        Game.saveOutput.writeShort(checkpointState);
        Game.saveOutput.writeShort(safeCellX);
        Game.saveOutput.writeShort(safeCellY);
        Game.saveOutput.writeShort(safeDirection);
        // Next come objectSlots and, for each slot, the checkpoint code as an int and its group as
        // a short.
        Game.saveOutput.writeShort(objectSlots);
        for (int i = 0; i < objectSlots; i++)
        {
          Game.saveOutput.writeInt(objectIdsBackup[i]);
          Game.saveOutput.writeShort(objectDataBackup[i]);
        }
        // The mapVisited block is written here and again after the per-map object lists. The
        // reader consumes both copies, and the second one wins.
        for (int i = 0; i < MAP_COUNT; i++) {
          Game.saveOutput.writeBoolean(mapVisited[i]);
        }
        // The C (checkpoint) flag copies follow in the order items, NPCs, rooms, monsters. The A
        // copies later use the same order.
        for (int i = 0; i < ITEM_FLAG_COUNT; i++) {
          Game.saveOutput.writeBoolean(itemFlagsC[i]);
        }
        for (int i = 0; i < NPC_FLAG_COUNT; i++) {
          Game.saveOutput.writeBoolean(npcFlagsC[i]);
        }
        for (int i = 0; i < FLAG_COUNT; i++) {
          Game.saveOutput.writeBoolean(flagsC[i]);
        }
        for (int i = 0; i < MONSTER_FLAG_COUNT; i++) {
          Game.saveOutput.writeBoolean(monsterFlagsC[i]);
        }
        // Each map's stored list is written as a short count, 0 for none, followed by pairs of an
        // int code and a short group.
        for (int i = 0; i < MAP_COUNT; i++) {
          if (objectFlagsSaved[i] == null)
          {
            Game.saveOutput.writeShort(0);
          }
          else
          {
            int count = objectFlagsSaved[i].length;
            Game.saveOutput.writeShort(count);
            for (int j = 0; j < count; j++)
            {
              Game.saveOutput.writeInt(objectFlagsSaved[i][j]);
              Game.saveOutput.writeShort(objectDataSaved[i][j]);
            }
          }
        }
        for (int i = 0; i < MAP_COUNT; i++) {
          Game.saveOutput.writeBoolean(mapVisited[i]);
        }
        for (int i = 0; i < ITEM_FLAG_COUNT; i++) {
          Game.saveOutput.writeBoolean(itemFlagsA[i]);
        }
        for (int i = 0; i < NPC_FLAG_COUNT; i++) {
          Game.saveOutput.writeBoolean(npcFlagsA[i]);
        }
        for (int i = 0; i < FLAG_COUNT; i++) {
          Game.saveOutput.writeBoolean(flagsA[i]);
        }
        for (int i = 0; i < MONSTER_FLAG_COUNT; i++) {
          Game.saveOutput.writeBoolean(monsterFlagsA[i]);
        }
        // With no slots and no stored lists the record is 34 + 2 + 150 + 110 + 150 = 446 bytes.
        // That is the 17 shorts, the slot count, a flag block, 55 zero counts and the second flag
        // block.
        byte[] data = Game.saveBuffer.toByteArray();
        // Only the first record is ever used; when it exists it is overwritten in place.
        if (enumeration.hasNextElement()) {
          store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
        } else {
          store.addRecord(data, 0, data.length);
        }
        hasSave = true;
        written = true;
        Game.saveBuffer.close();
        Game.saveOutput.close();
        Game.saveBuffer = null;
        Game.saveOutput = null;
      }
      else if (enumeration.hasNextElement())
      {
        byte[] data = store.getRecord(enumeration.nextRecordId());
        Game.loadBuffer = new ByteArrayInputStream(data);
        Game.loadInput = new DataInputStream(Game.loadBuffer);
        playerSprite.hp = Game.loadInput.readShort();
        MapObject.abilityPhase = Game.loadInput.readShort();
        
        statusBox.setAnimation(16 + MapObject.abilityPhase);
        
        // These reads follow the write order: direction, state, cell x, cell y. setPose takes
        // direction first and state second.
        startDirection = Game.loadInput.readShort();
        startState = Game.loadInput.readShort();
        mapStartX = Game.loadInput.readShort();
        mapStartY = Game.loadInput.readShort();
        playerSprite.setPose(startDirection, startState);
        playerSprite.setCell(mapStartX, mapStartY);
        mapIndexA = Game.loadInput.readShort();
        mapIndexB = Game.loadInput.readShort();
        mapIndexC = Game.loadInput.readShort();
        // mapId is rebuilt from the saved indices. getMapId maps any out-of-range combination
        // to 0.
        mapId = getMapId(mapIndexA, mapIndexB, mapIndexC);
        previousMapId = Game.loadInput.readShort();
        checkpointX = Game.loadInput.readShort();
        checkpointY = Game.loadInput.readShort();
        checkpointDirection = Game.loadInput.readShort();
        checkpointState = Game.loadInput.readShort();
        safeCellX = Game.loadInput.readShort();
        safeCellY = Game.loadInput.readShort();
        safeDirection = Game.loadInput.readShort();
        // The slot arrays are sized from the record, and loadMap keeps them while isLoadingSave is
        // set.
        objectSlots = Game.loadInput.readShort();
        objectIdsBackup = new int[objectSlots];
        objectDataBackup = new short[objectSlots];
        objectIds = new int[objectSlots];
        objectDataA = new short[objectSlots];
        for (int i = 0; i < objectSlots; i++)
        {
          objectIdsBackup[i] = Game.loadInput.readInt();
          objectDataBackup[i] = Game.loadInput.readShort();
        }
        for (int i = 0; i < MAP_COUNT; i++) {
          mapVisited[i] = Game.loadInput.readBoolean();
        }
        for (int i = 0; i < ITEM_FLAG_COUNT; i++) {
          itemFlagsC[i] = Game.loadInput.readBoolean();
        }
        for (int i = 0; i < NPC_FLAG_COUNT; i++) {
          npcFlagsC[i] = Game.loadInput.readBoolean();
        }
        for (int i = 0; i < FLAG_COUNT; i++) {
          flagsC[i] = Game.loadInput.readBoolean();
        }
        for (int i = 0; i < MONSTER_FLAG_COUNT; i++) {
          monsterFlagsC[i] = Game.loadInput.readBoolean();
        }
        for (int i = 0; i < MAP_COUNT; i++)
        {
          short count = Game.loadInput.readShort();
          objectFlagsSaved[i] = null;
          objectDataSaved[i] = null;
          // A count of 0 leaves the map's list null, so that map is read fresh from map.dat on its
          // next visit.
          if (count > 0)
          {
            objectFlagsSaved[i] = new int[count];
            objectDataSaved[i] = new short[count];
            for (int j = 0; j < count; j++)
            {
              objectFlagsSaved[i][j] = Game.loadInput.readInt();
              objectDataSaved[i][j] = Game.loadInput.readShort();
            }
          }
        }
        for (int i = 0; i < MAP_COUNT; i++) {
          mapVisited[i] = Game.loadInput.readBoolean();
        }
        for (int i = 0; i < ITEM_FLAG_COUNT; i++) {
          itemFlagsA[i] = Game.loadInput.readBoolean();
        }
        for (int i = 0; i < NPC_FLAG_COUNT; i++) {
          npcFlagsA[i] = Game.loadInput.readBoolean();
        }
        for (int i = 0; i < FLAG_COUNT; i++) {
          flagsA[i] = Game.loadInput.readBoolean();
        }
        for (int i = 0; i < MONSTER_FLAG_COUNT; i++) {
          monsterFlagsA[i] = Game.loadInput.readBoolean();
        }
        hasSave = true;
        Game.loadInput.close();
        Game.loadBuffer.close();
        Game.loadInput = null;
        Game.loadBuffer = null;
      }
      enumeration.destroy();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    // A separate try, so the store is closed even when reading or writing failed.
    try
    {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    System.gc();
    // False for every read and for a failed write.
    return written;
  }
  
  void changeState(int newState, int dialogTime)
  {
    inStateChange = true;
    pendingState = newState;
    // A negative time switches at once. Otherwise a fade starts, and handleEvents calls back here
    // with -1 once the fade has finished.
    if (dialogTime < 0)
    {
      enterState(newState);
      pendingState = -1;
      inStateChange = false;
    }
    else
    {
      Game.startFade(dialogTime, false, 2, 0);
    }
  }
  
  void enterState(int newState)
  {
    try
    {
      // Re-entering the same state pushes nothing, so popState never returns to the state itself.
      if (state != newState) {
        pushState(state);
      }
      needRedraw = true;
      // State 3 paints the loading screen while the setup below runs.
      state = 3;
      switch (newState)
      {
      case 2: 
        startGame();
        break;
      case 3: 
        playerHp = 0;
        break;
      case 5: 
        // The main menu starts a fresh stack and forgets both map ids, so no map counts as
        // current.
        clearStateStack();
        selectedIndex = 0;
        previousMapId = -1;
        mapId = -1;
        cursorSprite.setAnimation(20);
        Game.menuSprite.setFrame(0);
        Game.menuSprite.setAnimation(22);
        playSound(0);
        Game.setDrawMode(1);
        break;
      case 7: 
        settingsRow = 0;
        storageChoice = 0;
        break;
      case 8: 
        // Help and about text are laid out once here into textRect; the draw methods only page
        // through them.
        Game.layoutText(Game.helpText.toString(), textRect.x, textRect.y, textRect.width, textRect.height, 0, false);
        
        break;
      case 9: 
        Game.layoutText(Game.aboutText.toString(), textRect.x, textRect.y, textRect.width, textRect.height, 1, false);
        
        break;
      case 20: 
        menuIndex = 0;
        
        Game.setDrawMode(1);
        break;
      }
      // Clears all key state, so the key that caused the change does not act again in the new
      // state.
      keyStates[3] = (keyStates[2] = keyStates[1] = keyStates[0] = pressedMask = 0);
      keyFlags[1] = true;
      keyFlags[0] = false;
      state = newState;
      inStateChange = false;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  void changeSubState(int newSubState, int time)
  {
    inSubStateChange = true;
    pendingSubState = newSubState;
    // Follows the same pattern as changeState: handleEvents completes a delayed change after the
    // fade.
    if (time < 0)
    {
      enterSubState(newSubState);
      pendingSubState = -1;
      inSubStateChange = false;
    }
    else
    {
      Game.startFade(time, false, 2, 0);
    }
  }
  
  /**
   * Sets up a sub-state before it becomes current. findObjectIndex returns 0 for a missing object,
   * so the tutorial's cursor and exit objects fall back to slot 0.
   */
  void enterSubState(int newSubState)
  {
    switch (newSubState)
    {
    case 1: 
      // Sub-state 1 only queues script 23; updateFrame starts it on the next frame.
      Game.game.requestScript(23, 0);
      
      break;
    case 5: 
      chapterStep = 0;
      Game.resetStep();
      targetObject = -1;
      switchObject = -1;
      chapterThreeBlock = -1;
      chapterTwoBlock = -1;
      chapterOneBlock = -1;
      cursorObject = findObjectIndex(26, 0);
      exitObject = findObjectIndex(17, 0);
      objects[cursorObject].setVisible(0);
      // Each chapter's pieces are looked up with the chapter number as their group.
      switch (chapter)
      {
      case 1: 
        chapterOneBlock = findObjectIndex(4, chapter);
        break;
      case 2: 
        chapterTwoBlock = findObjectIndex(3, chapter);
        switchObject = findObjectIndex(7, chapter);
        
        break;
      case 3: 
        chapterThreeBlock = findObjectIndex(2, chapter);
        switchObject = findObjectIndex(7, chapter);
        
        break;
      case 4: 
        chapterThreeBlock = findObjectIndex(2, chapter);
        switchObject = findObjectIndex(7, chapter);
        
        targetObject = findObjectIndex(11, chapter);
        doorObject = findObjectIndex(22, chapter);
      }
      break;
    case 6: 
      questStep = 0;
      break;
    case 8: 
    case 9: 
      // Scrolling text starts 3 pixels from the left edge and 25 pixels above the bottom edge.
      scrollX = 3;
      scrollY = (keyStates[5] - 25);
      scrollDone = false;
    }
    subState = newSubState;
  }
  
  void handleStateInput(int stateId)
    throws Exception
  {
    switch (stateId)
    {
    // The menu cannot open while the player is in state 1, 7 or 13. The mask 1024 offers a restart
    // of the map from its checkpoint, except on maps 0 and 48.
    case 0: 
      if (isKeyHeld(65536))
      {
        if ((playerSprite.state == 1) || (playerSprite.state == 7) || (playerSprite.state == 13)) {
          break;
        }
        changeState(20, Game.fadeTime(4));
      }
      else if (isKeyHeld(131072))
      {
        showResumePicture(mapIndexA, mapIndexB, mapIndexC);
        stopMusic();
        resumeRequested = true;
      }
      else if (isKeyHeld(1024))
      {
        if ((mapId == 0) || (mapId == 48)) {
          break;
        }
        String question = Game.text(12) + Game.text(23) + Game.text(32) + Game.text(24);
        
        Game.showPrompt(question);
      }
      else if (!pendingLoad) {
        // Objects update on any frame where none of the three keys above was newly pressed, unless
        // a map load is pending.
        flushObjects();
      }
      break;
    case 1: 
      // Fire or key 131072 leaves for the title after a fade.
      if ((isKeyHeld(262144)) || (isKeyHeld(131072)))
      {
        endBattleEffect();
        Game.closePrompt();
        changeState(5, Game.fadeTime(4));
      }
      break;
    case 2: 
      if ((isKeyHeld(262144)) || (isKeyHeld(131072)))
      {
        endBattleEffect();
        Game.closePrompt();
        changeState(5, Game.fadeTime(4));
      }
      break;
    case 3: 
      // Any held key ends the tour, hides the markers and jumps the camera straight back to the
      // player.
      if (keyStates[0] != 0)
      {
        resetObjects();
        moveCameraTo(playerSprite.pos.x, playerSprite.pos.y);
        needsFullRedraw = true;
        changeSubState(0, -1);
        break;
      }
      // Only marker objects (type 26) animate during the tour.
      for (int i = 0; i < objectSlots; i++) {
        if ((objects[i] != null) && (objects[i].type == 26)) {
          objects[i].update();
        }
      }
      if (markerCount < markerTotal)
      {
        for (int i = 0; i < markerTotal; i++) {
          // Other markers already within keyStates[8] by keyStates[11] of the camera centre are
          // zeroed, so the tour does not visit them separately.
          if ((i != markerCount) && (Game.isNear(markerPoints[(i << 1)], markerPoints[((i << 1) + 1)], cursorRect.x, cursorRect.y, keyStates[8], keyStates[11])))
          {
            markerPoints[(i << 1)] = 0;
            markerPoints[((i << 1) + 1)] = 0;
          }
        }
        // Moves on to the next marker when this one was zeroed, when the camera is within 60
        // pixels of it, or when isNearCursor reports that the camera has stopped moving towards
        // it.
        if (((markerPoints[(markerCount << 1)] == 0) && (markerPoints[((markerCount << 1) + 1)] == 0)) || (Game.isNear(markerPoints[(markerCount << 1)], markerPoints[((markerCount << 1) + 1)], cursorRect.x, cursorRect.y, 60, 60)) || (!isNearCursor(markerPoints[(markerCount << 1)], markerPoints[((markerCount << 1) + 1)]))) {
          markerCount += 1;
        }
        break;
      }
      // After the last marker the camera pans back. Play resumes once it reaches the player or can
      // move no further.
      if ((!playerSprite.pos.isAt(cursorRect.x, cursorRect.y)) && (isNearCursor(playerSprite.pos.x, playerSprite.pos.y))) {
        break;
      }
      resetObjects();
      changeSubState(0, -1);
      break;
    case 5: 
      // Key 65536 opens the game menu and key 131072 offers to leave the tutorial; updatePrompt
      // handles the answer.
      if (isKeyHeld(65536))
      {
        changeState(20, Game.fadeTime(4));
      }
      else if (isKeyHeld(131072))
      {
        String question = Game.text(28) + Game.text(29) + Game.text(24);
        
        Game.showPrompt(question);
      }
      else if (!pendingLoad)
      {
        // Each chapter goes through chapterStep 0, 1 and 2. Step 0 shows a text and locks the
        // player. Step 1 moves the cursor object over the pieces as Game.tutorialStep rises, then
        // unlocks the player. Step 2 waits for the goal, and in chapters 2 and 3 step 9 restarts
        // the stage.
        switch (chapter)
        {
        case 1: 
          switch (chapterStep)
          {
          case 0: 
            showMessage(1, Game.storyText(6), true, true);
            chapterStep += 1;
            Game.resetStep();
            playerSprite.canMove = false;
            break;
          case 1: 
            clearKeyState();
            if (Game.tutorialStep < 1)
            {
              // Gives the cursor object pose state 4, direction 0 and anchor 16 and places it on
              // the block's cell.
              setObjectMoveTarget(4, 0, 16, objects[chapterOneBlock].cell.x, objects[chapterOneBlock].cell.y);
              
              moveCursorTo(objects[chapterOneBlock].cell.x, objects[chapterOneBlock].cell.y);
            }
            else if (!isNearCursor(playerSprite.pos.x, playerSprite.pos.y))
            {
              playerSprite.canMove = true;
              hideCursor();
              chapterStep += 1;
              Game.resetStep();
            }
            break;
          case 2: 
            // The chapter ends once the block reaches state 7 and the tutorial step has moved past
            // 0.
            if (objects[chapterOneBlock].state == 7)
            {
              if (Game.tutorialStep > 0)
              {
                showMessage(1, Game.storyText(7), true, true);
                openExit();
                chapterStep += 1;
              }
            }
            else
            {
              Game.resetStep();
            }
            break;
          }
          break;
        case 2: 
          switch (chapterStep)
          {
          case 0: 
            showMessage(1, Game.storyText(8), true, true);
            chapterStep += 1;
            Game.resetStep();
            playerSprite.canMove = false;
            break;
          case 1: 
            clearKeyState();
            if (Game.tutorialStep < 1)
            {
              setObjectMoveTarget(0, 0, 16, objects[chapterTwoBlock].cell.x, objects[chapterTwoBlock].cell.y);
              
              moveCursorTo(objects[chapterTwoBlock].cell.x, objects[chapterTwoBlock].cell.y);
            }
            else if (Game.tutorialStep < 2)
            {
              setObjectMoveTarget(4, 0, 0, objects[switchObject].cell.x, objects[switchObject].cell.y);
              
              moveCursorTo(objects[switchObject].cell.x, objects[switchObject].cell.y);
            }
            else if (!isNearCursor(playerSprite.pos.x, playerSprite.pos.y))
            {
              playerSprite.canMove = true;
              hideCursor();
              chapterStep += 1;
              Game.resetStep();
            }
            break;
          case 2: 
            if (Game.tutorialStep > 1)
            {
              objects[chapterTwoBlock].step();
              // If the block lands on a cell whose event has kind 5, a text is shown and step 9
              // restarts the stage on the next frame.
              if (getEventKind(getEventAt(objects[chapterTwoBlock].cell.x, objects[chapterTwoBlock].cell.y)) == 5)
              {
                showMessage(1, Game.storyText(9), true, true);
                chapterStep = 9;
              }
              Game.resetStep();
            }
            if (objects[switchObject].state == 3)
            {
              objects[switchObject].step();
              if (objects[switchObject].progress != 0)
              {
                showMessage(1, Game.storyText(10), true, true);
                
                openExit();
                chapterStep += 1;
              }
            }
            break;
          case 9: 
            // Reloads the same stage from its start values, which puts the pieces back.
            setStage(mapIndexA, mapIndexB, mapIndexC, mapStartX, mapStartY, startDirection, startState);
          }
          break;
        case 3: 
          switch (chapterStep)
          {
          case 0: 
            showMessage(1, Game.storyText(11), true, true);
            chapterStep += 1;
            Game.resetStep();
            playerSprite.canMove = false;
            break;
          case 1: 
            clearKeyState();
            if (Game.tutorialStep < 1)
            {
              setObjectMoveTarget(0, 0, 16, objects[chapterThreeBlock].cell.x, objects[chapterThreeBlock].cell.y);
              
              moveCursorTo(objects[chapterThreeBlock].cell.x, objects[chapterThreeBlock].cell.y);
            }
            else if (Game.tutorialStep < 2)
            {
              // Targets a fixed cell, (3, 12), rather than an object's cell.
              setObjectMoveTarget(0, 1, 16, 3, 12);
              moveCursorTo(3, 12);
            }
            else if (Game.tutorialStep < 3)
            {
              setObjectMoveTarget(4, 0, 0, objects[switchObject].cell.x, objects[switchObject].cell.y);
              
              moveCursorTo(objects[switchObject].cell.x, objects[switchObject].cell.y);
            }
            else if (!isNearCursor(playerSprite.pos.x, playerSprite.pos.y))
            {
              playerSprite.canMove = true;
              hideCursor();
              chapterStep += 1;
              Game.resetStep();
            }
            break;
          case 2: 
            if (Game.tutorialStep > 1)
            {
              objects[chapterThreeBlock].step();
              if (getEventKind(getEventAt(objects[chapterThreeBlock].cell.x, objects[chapterThreeBlock].cell.y)) == 5)
              {
                showMessage(1, Game.storyText(12), true, true);
                chapterStep = 9;
              }
              Game.resetStep();
            }
            if (objects[switchObject].state == 3)
            {
              objects[switchObject].step();
              if (objects[switchObject].progress != 0)
              {
                showMessage(1, Game.storyText(13), true, true);
                
                openExit();
                chapterStep += 1;
              }
            }
            break;
          case 9: 
            setStage(mapIndexA, mapIndexB, mapIndexC, mapStartX, mapStartY, startDirection, startState);
          }
          break;
        case 4: 
          switch (chapterStep)
          {
          case 0: 
            showMessage(1, Game.storyText(14), true, true);
            chapterStep += 1;
            Game.resetStep();
            playerSprite.canMove = false;
            break;
          case 1: 
            clearKeyState();
            if (Game.tutorialStep < 1)
            {
              setObjectMoveTarget(0, 0, 16, objects[chapterThreeBlock].cell.x, objects[chapterThreeBlock].cell.y);
              
              moveCursorTo(objects[chapterThreeBlock].cell.x, objects[chapterThreeBlock].cell.y);
            }
            else if (Game.tutorialStep < 2)
            {
              setObjectMoveTarget(4, 0, 0, objects[switchObject].cell.x, objects[switchObject].cell.y);
              
              moveCursorTo(objects[switchObject].cell.x, objects[switchObject].cell.y);
            }
            else if (Game.tutorialStep < 3)
            {
              setObjectMoveTarget(4, 0, 0, objects[targetObject].cell.x, objects[targetObject].cell.y);
              
              moveCursorTo(objects[targetObject].cell.x, objects[targetObject].cell.y);
            }
            else if (!isNearCursor(playerSprite.pos.x, playerSprite.pos.y))
            {
              playerSprite.canMove = true;
              hideCursor();
              chapterStep += 1;
              Game.resetStep();
              itemFlagsB[11] = true;
            }
            break;
          case 2: 
            if ((objects[switchObject].state == 3) && 
              (objects[targetObject].state == 3))
            {
              showMessage(1, Game.storyText(15), true, true);
              openExit();
              objects[doorObject].setState(2);
              chapterStep += 1;
            }
            break;
          }
          break;
        case 5: 
          switch (chapterStep)
          {
          case 0: 
            showMessage(1, Game.storyText(16), true, true);
            chapterStep += 1;
            Game.resetStep();
            playerSprite.canMove = false;
            break;
          case 1: 
            clearKeyState();
            if (Game.tutorialStep < 1)
            {
              // Chapter 5 walks the cursor over six fixed cells in turn.
              setObjectMoveTarget(4, 0, 0, 2, 14);
              moveCursorTo(2, 14);
            }
            else if (Game.tutorialStep < 2)
            {
              setObjectMoveTarget(4, 0, 0, 2, 13);
              moveCursorTo(2, 13);
            }
            else if (Game.tutorialStep < 3)
            {
              setObjectMoveTarget(4, 0, 0, 3, 14);
              moveCursorTo(3, 14);
            }
            else if (Game.tutorialStep < 4)
            {
              setObjectMoveTarget(4, 0, 0, 2, 15);
              moveCursorTo(2, 15);
            }
            else if (Game.tutorialStep < 5)
            {
              setObjectMoveTarget(4, 0, 0, 3, 16);
              moveCursorTo(3, 16);
            }
            else if (Game.tutorialStep < 6)
            {
              setObjectMoveTarget(4, 0, 0, 3, 15);
              moveCursorTo(3, 15);
            }
            else if (!isNearCursor(playerSprite.pos.x, playerSprite.pos.y))
            {
              playerSprite.canMove = true;
              hideCursor();
              chapterStep += 1;
              Game.resetStep();
            }
            break;
          case 2: 
            // Chapter 5 completes when areStepTilesDone reports that every counted step tile is
            // done.
            if (areStepTilesDone())
            {
              showMessage(1, Game.storyText(17), true, true);
              openExit();
              chapterStep += 1;
            }
            break;
          }
          break;
        }
        // Objects update after the tutorial logic on each frame.
        flushObjects();
      }
      break;
    case 6: 
      switch (questStep)
      {
      case 0: 
        // Step 0 pans towards questX, questY and waits until the camera is there or stops moving.
        if ((!cursorRect.isAt(questX, questY)) && (isNearCursor(questX, questY))) {
          break;
        }
        questStep += 1;
        break;
      case 1: 
        switch (questKind)
        {
        case 0: 
          // Kinds 0 and 1 open or close door group questId; kinds 2 and 3 turn NPC group questId
          // on or off.
          setDoorGroup(questId, true);
          break;
        case 1: 
          setDoorGroup(questId, false);
          break;
        case 2: 
          setObjectGroup(questId, true);
          break;
        case 3: 
          setObjectGroup(questId, false);
          break;
        }
        questStep += 1;
        Game.resetStep();
        break;
      case 2: 
        // The result becomes the new checkpoint, except on map 20 and for kind 3.
        if ((mapId != 20) && (questKind != 3)) {
          commitMapState();
        }
        questStep += 1;
        break;
      case 3: 
        // Step 3 pans back and returns to play once the camera reaches the player or stops.
        if ((!playerSprite.pos.isAt(cursorRect.x, cursorRect.y)) && (isNearCursor(playerSprite.pos.x, playerSprite.pos.y))) {
          break;
        }
        changeSubState(0, -1);
        break;
      }
      break;
    case 7: 
      if (isKeyHeld(131072))
      {
        String question = Game.text(28) + Game.text(34) + Game.text(24);
        
        Game.showPrompt(question);
      }
      else if ((!pendingLoad) && 
        ((battleSprite.animDone) || (battleSprite.arrived))) {
        // The paused script resumes once battleSprite has finished its animation or has arrived.
        ScriptRunner.resume();
      }
      break;
    case 8: 
      if (isKeyHeld(131072))
      {
        String question = Game.text(23) + Game.text(28) + Game.text(24);
        
        Game.showPrompt(question);
      }
      else if (scrollDone)
      {
        // Once scrollDone is set, script 24 is queued.
        requestScript(24, 0);
      }
      else
      {
        // Scrolls 2 px per frame until scrollDone turns true.
        scrollY -= 2;
      }
      break;
    case 9: 
      if (scrollDone)
      {
        // At the end of the closing text, battle mode and the script stop, and the title follows
        // after a fade of time 2.
        endBattleEffect();
        ScriptRunner.stop();
        changeState(5, 2);
      }
      else
      {
        scrollY -= 2;
      }
      break;
    }
  }
  
  boolean moveCursorTo(int x, int y)
  {
    // Game.setCell uses the 32 by 16 cell size. The camera then steps towards Game.cellRect, and
    // the result is true while it is still moving.
    Game.setCell(x, y, tileWidth[1], tileHeight[1], 1);
    return isNearCursor(Game.cellRect.x, Game.cellRect.y);
  }
  
  // Steps the camera at most 5 pixels per axis towards the point; true while it still moves
  boolean isNearCursor(int x, int y)
  {
    boolean result = false;
    if (cursorRect.x < x)
    {
      // Example: with the centre at x 100 and a target of 112, the camera moves to 105 now, 110 on
      // the next call and 112 after that. A move that cameraBounds clamps away returns false.
      if (moveCameraTo(Math.min(x, cursorRect.x + 5), cursorRect.y)) {
        result = true;
      }
    }
    else if ((cursorRect.x > x) && 
      (moveCameraTo(Math.max(x, cursorRect.x - 5), cursorRect.y))) {
      result = true;
    }
    if (cursorRect.y < y)
    {
      if (moveCameraTo(cursorRect.x, Math.min(y, cursorRect.y + 5))) {
        result = true;
      }
    }
    else if ((cursorRect.y > y) && 
      (moveCameraTo(cursorRect.x, Math.max(y, cursorRect.y - 5)))) {
      result = true;
    }
    return result;
  }
  
  void drawState(int stateId)
    throws Exception
  {
    switch (stateId)
    {
    case 0: 
    case 3: 
    case 5: 
    case 6: 
    case 7: 
      // When the map is narrower than the screen, the side strips are cleared first.
      if (viewportOffset.x > 0) {
        fillBackground(0, 1);
      }
      Game.setDrawMode(2);
      drawMap(cameraRect.x, cameraRect.y);
      drawObjects();
      // Sub-state 0 adds the hp bar and status box, and 5 adds the status box and soft keys. 3 and
      // 7 add soft keys only, and 6 adds nothing.
      if (stateId != 6)
      {
        if (stateId == 0)
        {
          drawHud(true, true);
          break;
        }
        if (stateId == 5) {
          drawHud(false, true);
        }
        Game.drawSoftKeys(1, 3);
      }
      break;
    case 1: 
      fillBackground(0, 1);
      // The text appears only outside prompts and when no script is queued.
      if ((Game.gameMode == 0) && (!scriptRequested))
      {
        String gameOverText = Game.text(33);
        Game.drawOutlined(currentGraphics, gameOverText, keyStates[8], keyStates[11], 17, 16711680, 16777215, 1);
      }
      Game.drawSoftKeys(1, 3);
      break;
    case 2: 
      fillBackground(0, 1);
      break;
    case 8: 
      // Sub-states 8 and 9 draw background image 23 and a story text at scrollX, scrollY, wrapped
      // to the screen width.
      currentGraphics.drawImage(Game.images[23], keyStates[8], 0, 17);
      
      Game.drawWrapped(currentGraphics, Game.storyText(19), scrollX, scrollY, keyStates[4]);
      Game.drawSoftKeys(1, 3);
      break;
    case 9: 
      currentGraphics.drawImage(Game.images[23], keyStates[8], 0, 17);
      
      Game.drawWrapped(currentGraphics, Game.storyText(20), scrollX, scrollY, keyStates[4]);
      break;
    }
  }
  
  /**
   * Kind -1 shows text only. Kind 0 places the side sprite at the left edge and kind 1 or more at
   * the right edge. With slideIn it starts off-screen, and updatePrompt moves it to messageTargetX.
   */
  public void showMessage(int kind, String text, boolean modal, boolean slideIn)
  {
    messageKind = kind;
    Game.setMessage(text, modal);
    if (messageKind >= 0)
    {
      messageSprite.setAnimation(45 + kind);
      if (messageKind == 0)
      {
        if (slideIn) {
          // The sprite sits just above the prompt panel. With slideIn it starts fully past the
          // left edge.
          messageSprite.pos.setPosition(-messageSprite.width, keyStates[5] - Game.promptPanel.height - messageSprite.height);
        } else {
          messageSprite.pos.setPosition(0, keyStates[5] - Game.promptPanel.height - messageSprite.height);
        }
        messageTargetX = 0;
      }
      else
      {
        if (slideIn) {
          // On the right side it starts just past the right edge and stops flush with it.
          messageSprite.pos.setPosition(keyStates[4], keyStates[5] - Game.promptPanel.height - messageSprite.height);
        } else {
          messageSprite.pos.setPosition(keyStates[4] - messageSprite.width, keyStates[5] - Game.promptPanel.height - messageSprite.height);
        }
        messageTargetX = (keyStates[4] - messageSprite.width);
      }
    }
  }
  
  public void updatePrompt()
  {
    // Phase 1: the panel rises until it rests on the bottom edge. Within 15 pixels of rest
    // panelAccel becomes -3, so the speed drops by 3 a frame to a floor of 2, and the max() stops
    // the panel exactly at rest.
    if (Game.promptPanel.pos.y != keyStates[5] - Game.promptPanel.height)
    {
      if (Game.promptPanel.pos.y < keyStates[5] - Game.promptPanel.height + 15) {
        Game.panelAccel = -3;
      }
      Game.panelSpeed = Math.max(2, Game.panelSpeed + Game.panelAccel);
      
      Game.promptPanel.pos.y = Math.max(keyStates[5] - Game.promptPanel.height, Game.promptPanel.pos.y - Game.panelSpeed);
      return;
    }
    // Phase 2: the side sprite slides 15 pixels a frame until it reaches messageTargetX.
    if ((messageKind >= 0) && (messageSprite.pos.x != messageTargetX))
    {
      if (messageKind == 0) {
        messageSprite.pos.x = Math.min(messageTargetX, messageSprite.pos.x + 15);
      } else {
        messageSprite.pos.x = Math.max(messageTargetX, messageSprite.pos.x - 15);
      }
      return;
    }
    // Phase 3 runs once per prompt. Mode 1 uses panel animation 37 and mode 2 animation 38, and
    // the text is laid out into the panel's content area.
    if (!Game.promptLaidOut)
    {
      switch (Game.gameMode)
      {
      case 1: 
        Game.promptPanel.setAnimation(37);
        break;
      case 2: 
        Game.promptPanel.setAnimation(38);
      }
      int promptX = Game.promptPanel.contentX;
      int promptY = Game.promptPanel.contentY;
      int promptW = Game.promptPanel.contentWidth;
      int promptH = Game.promptPanel.contentHeight;
      Game.promptRect.set(promptX, promptY, promptW, promptH);
      Game.layoutText(Game.promptText.toString(), promptX, promptY, promptW, promptH, 2, Game.gameMode == 1);
      
      Game.promptLaidOut = true;
      return;
    }
    switch (Game.gameMode)
    {
    case 1: 
      // Key 16400, fire or key 131072 first reveals the whole page and then turns it. On the last
      // page it reports result 2 to the script.
      if ((isKeyHeld(16400)) || (isKeyHeld(262144)) || (isKeyHeld(131072)))
      {
        if (Game.lastPageShown)
        {
          Game.setResult(2);
          // If a script took the result it keeps running in mode 3; otherwise the prompt closes.
          if (ScriptRunner.resume()) {
            Game.gameMode = 3;
          } else {
            Game.closePrompt();
          }
          Game.resetPrompt();
        }
        else if (!Game.textRevealed)
        {
          Game.textRevealed = true;
        }
        else
        {
          Game.pageDown(2);
        }
      }
      break;
    case 2: 
      // Mode 2 is a yes or no question. Key 65536 confirms and acts on the state that raised it;
      // key 131072 closes it.
      switch (state)
      {
      case 6: 
        switch (subState)
        {
        case 0: 
          // Restart from checkpoint: flags and objects roll back, and the map reloads through the
          // pendingMapLoad path.
          if (isKeyHeld(65536))
          {
            Game.closePrompt();
            restoreFlags();
            pendingMapLoad = true;
            setStage(mapIndexA, mapIndexB, mapIndexC, mapStartX, mapStartY, startDirection, startState);
          }
          break;
        case 5: 
          // Leaving the tutorial starts the main game on map 3.
          if (isKeyHeld(65536))
          {
            Game.closePrompt();
            endBattleEffect();
            startNewGame(false);
          }
          break;
        case 7: 
          if (isKeyHeld(65536))
          {
            Game.closePrompt();
            endBattleEffect();
            ScriptRunner.stop();
            // Starts the tutorial when battleSprite shows animation 0. Otherwise it goes to map
            // indices (2, 3, 7), id 49, at cell (4, 20).
            if (battleSprite.animId == 0)
            {
              startNewGame(true);
            }
            else
            {
              setStage(2, 3, 7, 4, 20, 0, 0);
            }
          }
          break;
        case 8: 
          if (isKeyHeld(65536))
          {
            Game.closePrompt();
            endBattleEffect();
            ScriptRunner.stop();
            requestScript(24, 0);
          }
          break;
        }
        if (isKeyHeld(131072)) {
          Game.closePrompt();
        }
        break;
      case 7: 
        switch (settingsRow)
        {
        case 1: 
          if (isKeyHeld(65536))
          {
            Game.closePrompt();
            if (storageChoice == 0)
            {
              if ((mapId >= 0) && (mapId < 53))
              {
                // Shows Game.text(30) when the write succeeded and an error text otherwise.
                String msg = saveGame() ? Game.text(30) : Game.text(25) + Game.text(18);
                showMessage(-1, msg, true, true);
              }
            }
            else if (hasSave)
            {
              loadSavedGame();
            }
            else
            {
              String msg = Game.text(25) + Game.text(31);
              showMessage(-1, msg, true, false);
            }
          }
          else if (isKeyHeld(131072))
          {
            Game.closePrompt();
          }
          break;
        }
        break;
      case 20: 
        if (isKeyHeld(65536))
        {
          Game.closePrompt();
          // Entry 1 returns to the title and entry 5 quits, both after a fade.
          if (menuIndex == 1) {
            changeState(5, Game.fadeTime(4));
          } else if (menuIndex == 5) {
            changeState(100, Game.fadeTime(4));
          }
        }
        else if (isKeyHeld(131072))
        {
          Game.closePrompt();
        }
        break;
      }
      break;
    // Mode 3 ignores input while the script that took the last result carries on.
    case 3: 
      break;
    default: 
      // Any other mode closes the prompt.
      Game.closePrompt();
    }
  }
  
  public void handleEvents()
  {
    // Does nothing until a fade has finished. It then completes one pending action, checked in
    // this order: state change, sub-state change, map load, player state.
    if (!Game.inMapTransition) {
      return;
    }
    if (!Game.isFadeDone()) {
      return;
    }
    if (inStateChange)
    {
      changeState(pendingState, -1);
      // Fades back in, with time 3 when entering map play and 0 otherwise.
      Game.startFade(pendingState == 6 ? 3 : 0, true, 2, 0);
    }
    else if (inSubStateChange)
    {
      changeSubState(pendingSubState, -1);
      Game.startFade(3, true, 2, 0);
    }
    else if (pendingLoad)
    {
      // Loads the map for the current indices and picks how play begins: battle, tutorial,
      // straight play on a visited map, or the marker tour.
      currentMapId = getMapId(mapIndexA, mapIndexB, mapIndexC);
      changeState(6, -1);
      if (battleMode)
      {
        loadMap(currentMapId);
        changeSubState(7, -1);
      }
      else if (isNewGame)
      {
        loadMap(currentMapId);
        resetObjects();
        changeSubState(5, -1);
      }
      else if ((currentMapId > 0) && (mapVisited[currentMapId]))
      {
        loadMap(currentMapId);
        resetObjects();
        changeSubState(0, -1);
      }
      else
      {
        // Map 0, and any map not yet visited, starts with the marker tour; markerCount restarts as
        // the tour index.
        loadMap(currentMapId);
        markerCount = 0;
        changeSubState(3, -1);
      }
      Game.startFade(3, true, 2, 0);
    }
    else if (state == 6)
    {
      // Player state 3 ends in sub-state 1, with no fade back in.
      if (playerSprite.state == 3)
      {
        changeSubState(1, -1);
        Game.endFade();
      }
      else if (playerSprite.state == 7)
      {
        // A fall puts the player back on the cell held in safeCellX and safeCellY, at a cost of
        // 5 hp floored at 0. At 0 hp the player switches to state 3 and sub-state 1.
        playerSprite.setCell(safeCellX, safeCellY);
        playerSprite.hp = Math.max(0, playerSprite.hp - 5);
        if (playerSprite.hp > 0)
        {
          playerSprite.setPose(safeDirection, 0);
          moveCameraTo(playerSprite.pos.x, playerSprite.pos.y);
          needsFullRedraw = true;
          Game.startFade(3, true, 2, 0);
        }
        else
        {
          playerSprite.setState(3);
          changeSubState(1, -1);
          Game.endFade();
        }
      }
      else
      {
        Game.endFade();
      }
    }
    else
    {
      Game.endFade();
    }
  }
  
  void drawLoadingScreen()
  {
    currentGraphics.setColor(0);
    currentGraphics.fillRect(0, 0, keyStates[4], keyStates[5]);
    
    Game.setText(loadText, loadingMessage);
    // loadDots dots follow the loading text.
    for (int i = 0; i < loadDots; i++) {
      loadText.append(".");
    }
    Game.drawString(currentGraphics, loadText.toString(), keyStates[8] - keyStates[6] * 2, keyStates[5] - 20, 20, 65280, 1);
  }
  
  void drawTitleScreen()
  {
    currentGraphics.drawImage(Game.images[12], keyStates[8], keyStates[11], 3);
    
    Game.drawOutlined(currentGraphics, Game.text(20), keyStates[8], keyStates[5] - keyStates[7] * 2, 17, 16711680, 16777215, 1);
    
    Game.drawOutlined(currentGraphics, Game.text(21), 2, keyStates[5] - keyStates[7], 20, 16711680, 16777215, 1);
    
    Game.drawOutlined(currentGraphics, Game.text(22), keyStates[4] - 2, keyStates[5] - keyStates[7], 24, 16711680, 16777215, 1);
  }
  
  void drawTitleMenu()
  {
    cursorSprite.draw();
    Game.menuSprite.draw();
  }
  
  void drawResumeScreen()
  {
    currentGraphics.setFont(Game.font);
    fillBackground(0, 1);
    if (splashActive)
    {
      // The circle radius cycles 1, 2, 3, 4, 5, 1 on successive paints.
      splashFrame = (splashFrame % 5 + 1);
      areaPicture.draw();
      Game.drawSoftKeys(1, 3);
      currentGraphics.setColor(16711680);
      currentGraphics.drawArc(splashX - splashFrame, splashY - splashFrame, splashFrame * 2, splashFrame * 2, 0, 360);
      
      Game.drawOutlined(currentGraphics, Game.text(17), keyStates[8], 10, 17, 16777215, 8421504, 1);
    }
    else
    {
      Game.drawOutlined(currentGraphics, Game.text(17), keyStates[8], keyStates[12], 17, 16777215, 8421504, 1);
    }
    Game.drawSoftKey(currentGraphics, 2, Game.text(13), false);
  }
  
  void drawSettings()
    throws Exception
  {
    // The rows sit at keyStates[12] and keyStates[13]. The storage label follows storageChoice,
    // and the arrow frames mark the selected row.
    int musicY = keyStates[12];
    int saveY = keyStates[13];
    currentGraphics.drawImage(Game.images[23], keyStates[8], 0, 17);
    
    int leftX = keyStates[8] - 50;
    Game.drawOutlined(currentGraphics, "音乐设置", keyStates[8], musicY - 12, 17, 16711680, 16777215, 1);
    
    currentGraphics.setColor(16777215);
    if (storageChoice == 0) {
      Game.drawOutlined(currentGraphics, "储存进度", keyStates[8], saveY - (keyStates[7] >> 1), 17, 16711680, 16777215, 1);
    } else {
      Game.drawOutlined(currentGraphics, "读取进度", keyStates[8], saveY - (keyStates[7] >> 1), 17, 65280, 16777215, 1);
    }
    Game.drawSoftKeys(1, 3);
    switch (settingsRow)
    {
    case 0: 
      // The music icon shows animation 29 when music is on and 28 when it is off.
      if (keyFlags[4])
      {
        if (Game.musicIcon.animId != 29) {
          Game.musicIcon.setAnimation(29);
        }
      }
      else if (Game.musicIcon.animId != 28) {
        Game.musicIcon.setAnimation(28);
      }
      Game.drawFrame(34, keyStates[8] - keyStates[6] * 3, musicY - 3, 1);
      Game.drawFrame(35, keyStates[8] + keyStates[6] * 3, musicY - 3, 0);
      Game.drawFrame(33, keyStates[8] - 3, keyStates[11] - 3, 0);
      Game.drawSoftKeys(2, 2);
      break;
    case 1: 
      Game.drawFrame(34, keyStates[8] - keyStates[6] * 3, saveY - 3, 1);
      Game.drawFrame(35, keyStates[8] + keyStates[6] * 3, saveY - 3, 0);
      Game.drawFrame(32, keyStates[8] - 3, keyStates[11] - 3, 0);
      Game.drawSoftKeys(0, 2);
      break;
    case 2: 
      Game.drawSoftKeys(0, 2);
    }
  }
  
  void drawAbout()
  {
    // Redraws only when asked or during a fade; otherwise the last page stays on screen.
    if ((needRedraw) || (Game.inMapTransition))
    {
      currentGraphics.setFont(Game.font);
      currentGraphics.drawImage(Game.images[23], keyStates[8], 0, 17);
      Game.drawPage(currentGraphics, Game.aboutText, textRect.x, textRect.y, textRect.width, textRect.height, 16759296, 0, 1, false, Game.pageState);
      
      needRedraw = false;
    }
    Game.drawSoftKeys(1, 3);
  }
  
  void drawHelp()
  {
    // Help also keeps redrawing until Game.textRevealed is set.
    if ((needRedraw) || (Game.inMapTransition) || (!Game.textRevealed))
    {
      currentGraphics.setFont(Game.font);
      currentGraphics.drawImage(Game.images[23], keyStates[8], 0, 17);
      Game.drawPage(currentGraphics, Game.helpText, textRect.x, textRect.y, textRect.width, textRect.height, 16759296, 0, 0, false, Game.pageState);
      
      needRedraw = false;
    }
    Game.drawSoftKeys(1, 3);
  }
  
  void drawGameMenu()
  {
    currentGraphics.setFont(Game.font);
    currentGraphics.drawImage(Game.images[23], keyStates[8], 0, 17);
    // Six entries, Game.text(6) to text(11), spaced keyStates[7] plus 1 pixels apart from y = 40.
    // With a spacing value of 12 they sit at 40, 53, 66 and so on.
    for (int i = 0; i < 6; i++)
    {
      currentGraphics.setFont(Game.font);
      if (i == menuIndex) {
        Game.drawOutlined(currentGraphics, Game.text(i + 6), keyStates[8], 40 + i * (keyStates[7] + 1), 17, 16711680, 8388608, 1);
      } else {
        Game.drawOutlined(currentGraphics, Game.text(i + 6), keyStates[8], 40 + i * (keyStates[7] + 1), 17, 16777215, 8421504, 1);
      }
    }
  }
  
  void fillBackground(int color, int mode)
  {
    // Mode 1 fills the screen with a solid colour and resets the clip. Modes 2 and 3 draw
    // gradients mirrored about the centre row or centre column.
    switch (mode)
    {
    case 1: 
      currentGraphics.setColor(color);
      currentGraphics.setClip(0, 0, keyStates[4], keyStates[5]);
      currentGraphics.fillRect(0, 0, keyStates[4], keyStates[5]);
      break;
    case 2: 
    {
      int shift = color == 255 ? 0 : color == 65280 ? 1 : 2;
      for (int i = 0; i < keyStates[11]; i++)
      {
        currentGraphics.setColor(keyStates[11] - i << 1 << (shift << 3));
        
        currentGraphics.drawLine(0, keyStates[11] - i, keyStates[4], keyStates[11] - i);
        
        currentGraphics.drawLine(0, keyStates[11] + i, keyStates[4], keyStates[11] + i);
      }
      break;
    }
    case 3: 
    {
      int shift = color == 255 ? 0 : color == 65280 ? 1 : 2;
      for (int i = 0; i < keyStates[8]; i++)
      {
        currentGraphics.setColor(keyStates[8] - i << 1 << (shift << 3));
        
        currentGraphics.drawLine(keyStates[8] - i, 0, keyStates[8] - i, keyStates[5]);
        currentGraphics.drawLine(keyStates[8] + i, 0, keyStates[8] + i, keyStates[5]);
      }
      break;
    }
    }
  }
  
  // The back buffer is a wrapping tile cache; only newly exposed rows and columns are redrawn
  void drawMap(int x, int y)
  {
    // Cache bounds in tiles, starting one tile before the camera: 15 columns and 28 rows for the
    // 240 by 224 cache.
    int startCol = Game.cellOf(x, tileWidth[0]) - 1;
    int endCol = startCol + viewWidth / tileWidth[0] - 1;
    int startRow = Game.cellOf(y, tileHeight[0]) - 1;
    int endRow = startRow + viewHeight / tileHeight[0] - 1;
    if (needsFullRedraw)
    {
      needsFullRedraw = false;
      drawTileRegionFull(backGraphics, startCol, startRow, endCol, endRow);
      prevTileX = startCol;
      prevTileEndX = endCol;
      prevTileY = startRow;
      prevTileEndY = endRow;
    }
    // Example: prevTileX 2, startCol 3 and endCol 17 redraw only column 17. Moving back to
    // startCol 2 redraws only column 2.
    if (prevTileX != startCol)
    {
      int from;
      int to;
      if (prevTileX < startCol)
      {
        from = endCol - (startCol - prevTileX) + 1;
        to = endCol;
      }
      else
      {
        from = startCol;
        to = prevTileX - 1;
      }
      drawTileRegionFull(backGraphics, from, startRow, to, endRow);
      prevTileX = startCol;
      prevTileEndX = endCol;
    }
    // Rows follow the same rule, across the new column range.
    if (prevTileY != startRow)
    {
      int from;
      int to;
      if (prevTileY < startRow)
      {
        from = endRow - (startRow - prevTileY) + 1;
        to = endRow;
      }
      else
      {
        from = startRow;
        to = prevTileY - 1;
      }
      drawTileRegionFull(backGraphics, startCol, from, endCol, to);
      prevTileY = startRow;prevTileEndY = endRow;
    }
    // Where the camera's position in the cache wraps, the copy is split into two or four pieces
    // that meet on screen.
    int wrapX = Game.wrap(x, viewWidth);
    int wrapY = Game.wrap(y, viewHeight);
    int wrapEndX = Game.wrap(x + cameraRect.width, viewWidth);
    int wrapEndY = Game.wrap(y + cameraRect.height, viewHeight);
    if (wrapEndX > wrapX)
    {
      if (wrapEndY > wrapY) {
        drawClippedImage(0, 0, cameraRect.width, cameraRect.height, wrapX, wrapY);
      } else {
        drawClippedImage(0, 0, cameraRect.width, cameraRect.height - wrapEndY, wrapX, wrapY);
        drawClippedImage(0, cameraRect.height - wrapEndY, cameraRect.width, wrapEndY, wrapX, 0);
      }
    }
    else if (wrapEndY > wrapY)
    {
      drawClippedImage(0, 0, cameraRect.width - wrapEndX, cameraRect.height, wrapX, wrapY);
      drawClippedImage(cameraRect.width - wrapEndX, 0, wrapEndX, cameraRect.height, 0, wrapY);
    }
    else
    {
      drawClippedImage(0, 0, cameraRect.width - wrapEndX, cameraRect.height - wrapEndY, wrapX, wrapY);
      
      drawClippedImage(0, cameraRect.height - wrapEndY, cameraRect.width - wrapEndX, wrapEndY, wrapX, 0);
      
      drawClippedImage(cameraRect.width - wrapEndX, 0, wrapEndX, cameraRect.height - wrapEndY, 0, wrapY);
      
      drawClippedImage(cameraRect.width - wrapEndX, cameraRect.height - wrapEndY, wrapEndX, wrapEndY, 0, 0);
    }
  }
  
  void drawTileRegionFull(Graphics graphics, int fromCol, int fromRow, int toCol, int toRow)
  {
    int tileW = tileWidth[0];
    int tileH = tileHeight[0];
    // Destination positions wrap at the cache size, so a given tile always lands in the same cache
    // cell.
    int rowStartX = Game.wrap(fromCol * tileW, viewWidth);
    int drawY = Game.wrap(fromRow * tileH, viewHeight);
    for (int row = fromRow; row <= toRow; row++)
    {
      int drawX = rowStartX;
      for (int col = fromCol; col <= toCol; col++)
      {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        Game.cellRect = Game.cellAt(col * tileW, row * tileH, tileW, tileH, 0);
        
        // Terrain value 0, which is also what off-map cells read, becomes tile -1 and is filled
        // black.
        drawTileImage(graphics, getCellValue(Game.cellRect) - 1, drawX, drawY, tileW, tileH, 0, 0);
        
        drawX += tileW;
        if (drawX >= viewWidth) {
          drawX -= viewWidth;
        }
      }
      drawY += tileH;
      if (drawY >= viewHeight) {
        drawY -= viewHeight;
      }
    }
  }
  
  void drawTileImage(Graphics graphics, int tile, int x, int y, int w, int h, int ox, int oy)
  {
    graphics.clipRect(x, y, w, h);
    if (tile < 0)
    {
      graphics.setColor(0);
      graphics.fillRect(x, y, w, h);
    }
    else
    {
      // The whole tile sheet is drawn offset so that the wanted tile falls inside the clip.
      // Example: 8 sheet columns and tile 10 give column 2, row 1, so the sheet is drawn 32 pixels
      // left of and 8 pixels above the cell.
      graphics.drawImage(Game.currentImage, x - tile % Game.tileColumns * w - ox, y - tile / Game.tileColumns * h - oy, 20);
    }
  }
  
  void drawClippedImage(int x, int y, int w, int h, int ox, int oy)
  {
    int clipX = viewportOffset.x + x;
    int clipY = viewportOffset.y + y;
    currentGraphics.setClip(clipX, clipY, w, h);
    
    // Positions the cache so that its point (ox, oy) lands at screen (x, y) plus viewportOffset.
    currentGraphics.drawImage(backBuffer, clipX - ox, clipY - oy, 20);
  }
  
  void noop() {}
  
  boolean moveCameraTo(int x, int y)
  {
    // Takes a centre point and clamps the resulting corner. Example: with cameraBounds x 16, width
    // 272 and screenSizes[8] 88, a centre x of 50 gives corner 16 and a centre x of 500 gives 288.
    cameraRect.x = Math.min(cameraBounds.x + cameraBounds.width, Math.max(cameraBounds.x, x - Game.screenSizes[8]));
    
    cameraRect.y = Math.min(cameraBounds.y + cameraBounds.height, Math.max(cameraBounds.y, y - Game.screenSizes[11]));
    
    int cx = cameraRect.x + cameraRect.width / 2;
    int cy = cameraRect.y + cameraRect.height / 2;
    // Returns false when the centre did not move; the pan loops use this to tell that the camera
    // has settled.
    if (cursorRect.isAt(cx, cy)) {
      return false;
    }
    cursorRect.setPosition(cx, cy);
    return true;
  }
  
  boolean isCameraAtTarget()
  {
    // True when the camera sits on a limit of its range on both axes.
    return ((cameraRect.x == cameraBounds.x + cameraBounds.width) || (cameraRect.x == cameraBounds.x)) && ((cameraRect.y == cameraBounds.y + cameraBounds.height) || (cameraRect.y == cameraBounds.y));
  }
  
  boolean isValidCell(int x, int y, int layer)
  {
    // Layer 0 is terrain and layer 1 the flag layer; each has its own size.
    return (x >= 0) && (y >= 0) && (x < mapSize[layer]) && (y < mapSizeY[layer]);
  }
  
  boolean isCellInView(int x, int y)
  {
    // Tests against every position the camera can cover, not only the current view.
    return Game.contains(x, y, cameraBounds.x, cameraBounds.y, cameraBounds.width + cameraRect.width, cameraBounds.height + cameraRect.height);
  }
  
  boolean isInViewport(int x, int y)
  {
    return Game.contains(x, y, cameraRect.x, cameraRect.y, cameraRect.width, cameraRect.height);
  }
  
  /**
   * Example: a=2, b=1, c=3 gives group 3. mapIdBase[4] - mapIdBase[3] = 12 maps, so c is
   * valid and the id is 14+3-1 = 16. An out-of-range a or c gives 0. group+1 must stay inside the
   * table, so b is limited accordingly, and ids run from 0 to 54.
   */
  int getMapId(int a, int b, int c)
  {
    if ((a <= 0) || (a > 3)) {
      return 0;
    }
    int group = (a - 1) * 3 + (b - 1);
    if ((c <= 0) || (c > mapIdBase[(group + 1)] - mapIdBase[group])) {
      return 0;
    }
    return mapIdBase[group] + c - 1;
  }
  
  boolean isCurrentMap()
  {
    // In loadMap's store step previousMapId still names the map entered before the one being left.
    // So this is true when the destination is that earlier map.
    return previousMapId == currentMapId;
  }
  
  /**
   * Drops the old map's objects and slot arrays. The backups and the per-map stores are kept.
   */
  void releaseMapData()
  {
    if (objects != null)
    {
      int length = objects.length;
      for (int i = 0; i < length; i++) {
        objects[i] = null;
      }
      objects = null;
    }
    mapEvents = null;
    objectIds = null;
    objectTypes = null;
    objectDataA = null;
    objectDataB = null;
  }
  
  void setStage(int mapA, int mapB, int mapC, int cellX, int cellY, int direction, int playerState)
  {
    mapIndexC = mapC;
    mapIndexB = mapB;
    mapIndexA = mapA;
    // In battle mode only the actor cell is recorded, and the checkpoint stays as it was.
    if (battleMode)
    {
      actorCellX = cellX;
      actorCellY = cellY;
    }
    else
    {
      mapStartX = (checkpointX = cellX);
      mapStartY = (checkpointY = cellY);
      
      startDirection = (checkpointDirection = direction);
      startState = (checkpointState = playerState);
    }
    // The load itself happens in handleEvents when the fade ends.
    pendingLoad = true;
    Game.startFade(2, false, 2, 0);
  }
  
  void loadMap(int mapIdArg)
  {
    // Checkpoint restart of the current map. The terrain and flag layers are read again, objects
    // are rebuilt from objectIds and events are replayed; the slot arrays and mapEvents are
    // reused.
    if (pendingMapLoad)
    {
      resetMapState();
      objectList.removeAllElements();
      playerSprite.setCell(mapStartX, mapStartY);
      playerSprite.setPose(startDirection, startState);
      objectList.addElement(playerSprite);
      try
      {
        Game.loadInput = Game.openResource("/res/date/map.dat");
        short mapCount = Game.loadInput.readShort();
        if (mapId >= mapCount) {
          return;
        }
        // map.dat starts with a short map count and one int offset per map, each counted from the
        // end of that table. Example: with 55 maps, map 3 skips 12 bytes, reads its offset, then
        // skips 204 bytes plus the offset.
        Game.loadInput.skipBytes(mapId * 4);
        int offset = Game.loadInput.readInt();
        Game.loadInput.skipBytes((mapCount - mapId - 1) * 4 + offset);
        mapSize[0] = Game.loadInput.readShort();
        mapSizeY[0] = Game.loadInput.readShort();
        mapSize[1] = Game.loadInput.readShort();
        mapSizeY[1] = Game.loadInput.readShort();
        int terrainSize = mapSize[0] * mapSizeY[0];
        cellTerrain = new byte[terrainSize];
        for (int i = 0; i < terrainSize; i++) {
          cellTerrain[i] = Game.loadInput.readByte();
        }
        int flagSize = mapSize[1] * mapSizeY[1];
        cellFlags = new int[flagSize];
        for (int i = 0; i < flagSize; i++) {
          // Only the low byte of each cell comes from the file; setCellByte fills the object bytes
          // later.
          cellFlags[i] = Game.loadInput.readByte() & 0xFF;
        }
        Game.loadInput.close();
        Game.loadInput = null;
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      for (int i = 0; i < objectSlots; i++) {
        objects[i] = createObject(objectIds[i], objectDataA[i], i + 1);
      }
      sortObjects();
      for (int i = 0; i < eventCount; i++) {
        processEvent(mapEvents[i]);
      }
      moveCameraTo(playerSprite.pos.x, playerSprite.pos.y);
      checkStoryEvents();
    }
    else
    {
      // Leaving a map commits the live flags, copies them to the checkpoint and marks the map
      // visited. Its objects are stored from their live state when checkCondition allows, and from
      // the checkpoint otherwise.
      if ((mapId >= 0) && (mapId < 53) && (!isLoadingSave))
      {
        saveAllFlags(true);
        backupFlags();
        mapVisited[mapId] = true;
        storeMapObjects(checkCondition(mapId));
      }
      previousMapId = mapId;
      mapId = mapIdArg;
      if (!isLoadingSave) {
        releaseMapData();
      }
      resetMapState();
      try
      {
        // Maps whose first index is 2 use image 2 as the tile sheet; all others use image 1.
        Game.currentImage = mapIndexA == 2 ? Game.images[2] : Game.images[1];
        
        Game.imageW = Game.currentImage.getWidth();
        Game.imageH = Game.currentImage.getHeight();
        Game.loadInput = Game.openResource("/res/date/map.dat");
        short mapCount = Game.loadInput.readShort();
        if (mapId >= mapCount) {
          return;
        }
        Game.loadInput.skipBytes(mapId * 4);
        int offset = Game.loadInput.readInt();
        Game.loadInput.skipBytes((mapCount - mapId - 1) * 4 + offset);
        
        mapSize[0] = Game.loadInput.readShort();
        mapSizeY[0] = Game.loadInput.readShort();
        mapSize[1] = Game.loadInput.readShort();
        mapSizeY[1] = Game.loadInput.readShort();
        Game.tileColumns = Game.imageW / tileWidth[0];
        Game.tileRows = Game.imageH / tileHeight[0];
        int mapW = mapSize[0] * tileWidth[0];
        int mapH = mapSizeY[0] * tileHeight[0];
        // Half the spare screen width, positive when the map is narrower than the view.
        int offsetX = cameraRect.width - mapW >> 1;
        int offsetY = cameraRect.height - mapH >> 1;
        if (offsetX > 0) {
          viewportOffset.setPosition(offsetX, 0);
        } else {
          viewportOffset.setPosition(0, 0);
        }
        // Example: a 480 pixel wide map on a 176 pixel view gives 272. The camera x then ranges
        // from 16 to 288 and stops 16 pixels short of each side.
        int max = Math.max(0, mapW - tileWidth[1] - cameraRect.width);
        int max1 = Math.max(0, mapH - tileHeight[1] - cameraRect.height);
        // A map no wider than the view gets a fixed camera x of 0. The y range always starts at 8.
        if (offsetX >= 0) {
          cameraBounds.set(0, tileImageRect[1], 0, max1);
        } else {
          cameraBounds.set(cameraPad[1], tileImageRect[1], max, max1);
        }
        int terrainSize = mapSize[0] * mapSizeY[0];
        cellTerrain = new byte[terrainSize];
        for (int i = 0; i < terrainSize; i++) {
          cellTerrain[i] = Game.loadInput.readByte();
        }
        int flagSize = mapSize[1] * mapSizeY[1];
        cellFlags = new int[flagSize];
        for (int i = 0; i < flagSize; i++) {
          cellFlags[i] = Game.loadInput.readByte() & 0xFF;
        }
        objectList.removeAllElements();
        // Outside battle the file goes on with objects and events; in battle neither is read.
        if (!battleMode)
        {
          playerSprite.setCell(mapStartX, mapStartY);
          playerSprite.setPose(startDirection, startState);
          objectList.addElement(playerSprite);
          objectSlots = Game.loadInput.readShort();
          objects = objectSlots > 0 ? new MapObject[objectSlots] : null;
          objectTypes = objectSlots > 0 ? new int[objectSlots] : null;
          objectDataB = objectSlots > 0 ? new short[objectSlots] : null;
          // During a save load the current and backup arrays come from the record and are kept.
          if (!isLoadingSave)
          {
            objectIdsBackup = objectSlots > 0 ? new int[objectSlots] : null;
            objectDataBackup = objectSlots > 0 ? new short[objectSlots] : null;
            objectIds = objectSlots > 0 ? new int[objectSlots] : null;
            objectDataA = objectSlots > 0 ? new short[objectSlots] : null;
          }
          // On a return visit the file's objects go only into objectTypes and objectDataB; the
          // stored list decides what is created.
          if ((objectFlagsSaved[mapId] != null) && (objectDataSaved[mapId] != null)) {
            for (int i = 0; i < objectSlots; i++)
            {
              objectTypes[i] = Game.loadInput.readInt();
              objectDataB[i] = Game.loadInput.readShort();
              if (!isLoadingSave)
              {
                objectIdsBackup[i] = (objectIds[i] = objectFlagsSaved[mapId][i]);
                objectDataBackup[i] = (objectDataA[i] = objectDataSaved[mapId][i]);
              }
              objects[i] = createObject(objectIds[i], objectDataA[i], i + 1);
            }
          } else {
            // On a first visit every copy (stored, current, backup and file) starts from the
            // file's values.
            objectFlagsSaved[mapId] = (objectSlots > 0 ? new int[objectSlots] : null);
            objectDataSaved[mapId] = (objectSlots > 0 ? new short[objectSlots] : null);
            for (int i = 0; i < objectSlots; i++)
            {
              int readInt = Game.loadInput.readInt();
              objectFlagsSaved[mapId][i] = readInt;
              objectIds[i] = readInt;
              objectTypes[i] = readInt;
              objectIdsBackup[i] = readInt;
              short readShort = Game.loadInput.readShort();
              objectDataSaved[mapId][i] = readShort;
              objectDataA[i] = readShort;
              objectDataB[i] = readShort;
              objectDataBackup[i] = readShort;
              objects[i] = createObject(objectIds[i], objectDataA[i], i + 1);
            }
          }
          sortObjects();
          // Each event is replayed as it is read, so scripts in events are queued on every load.
          eventCount = Game.loadInput.readShort();
          mapEvents = new int[eventCount];
          for (int i = 0; i < eventCount; i++)
          {
            mapEvents[i] = Game.loadInput.readInt();
            processEvent(mapEvents[i]);
          }
          moveCameraTo(playerSprite.pos.x, playerSprite.pos.y);
          checkStoryEvents();
        }
        else
        {
          battleSprite.setCell(actorCellX, actorCellY);
          objectList.addElement(battleSprite);
          moveCameraTo(battleSprite.pos.x, battleSprite.pos.y);
        }
        Game.loadInput.close();
        Game.loadInput = null;
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    // Every load ends with a full redraw, cleared load flags and cleared keys.
    needsFullRedraw = true;
    pendingMapLoad = false;
    isLoadingSave = false;
    pendingLoad = false;
    keyStates[3] = (keyStates[2] = keyStates[1] = keyStates[0] = pressedMask = 0);
    keyFlags[1] = true;
    keyFlags[0] = false;
  }
  
  /**
   * Per-type setup before an object is placed on the grid. Objects in state 19 are taken off the
   * grid instead. Types 8 to 10 raise stepLimit, which areStepTilesDone compares against.
   */
  void onObjectSpawn(MapObject obj)
  {
    if (obj == null) {
      return;
    }
    if (obj.state == 19)
    {
      obj.unplace();
      return;
    }
    switch (obj.type)
    {
    case 5: 
      obj.setFacing(obj.direction);
      break;
    case 7: 
      // Switches are counted, and one already in state 3 sets eventFlags at its group index.
      switchCount += 1;
      if (obj.state == 3) {
        eventFlags[obj.group] = true;
      }
      break;
    case 8: 
    case 9: 
    case 10: 
      stepLimit += 1;
      break;
    case 12: 
      // Type 12 starts in state 3 when its item flag is set. Otherwise it starts in state 0 in
      // mode 1 and in state 6 in other modes.
      if (itemFlagsB[obj.group]) {
        obj.setState(3);
      } else if (obj.mode == 1) {
        obj.setState(0);
      } else {
        obj.setState(6);
      }
      break;
    case 13: 
      if (obj.state == 0) {
        obj.animBase = 12;
      } else {
        obj.animBase = 0;
      }
      obj.setFacing(obj.direction);
      break;
    case 14: 
      // Type 14 takes its state from room flags 5, 6 and 7.
      if (flagsB[7]) {
        obj.setState(3);
      } else if ((!flagsB[5]) && (!flagsB[6])) {
        obj.setState(0);
      } else {
        obj.setState(8);
      }
      break;
    case 17: 
    case 18: 
    case 19: 
      // NPC types 17 to 19 start in state 3 when the live NPC flag of their group is set.
      if (npcFlagsB[obj.group]) {
        obj.setState(3);
      } else {
        obj.setState(0);
      }
      break;
    case 26: 
      obj.mode = 2;
      if (obj.state == 4)
      {
        markerPoints[(markerCount++)] = obj.pos.x;
        markerPoints[(markerCount++)] = obj.pos.y;
        markerTotal += 1;
      }
      break;
    case 29: 
      triggerCount += 1;
      break;
    case 40: 
    case 41: 
    case 42: 
    case 44: 
    case 45: 
      // Records the slot of each of these types; there is room for 10 entries.
      deadMonsters[(deadMonsterCount++)] = obj.slot;
      deadMonsterTotal += 1;
      if (obj.type == 42) {
        // Held in objects[] before its walk, so each step's unplace clears the cell it leaves.
        objects[obj.slot - 1] = obj;
        for (int i = 0; i < 3; i++)
        {
          Game.moveRect(obj.target, Game.directionOf(obj.direction), 1);
          
          obj.moveTo(obj.target.x, obj.target.y);
        }
      }
      break;
    }
    // place runs last, after the per-type setup.
    obj.place();
  }
  
  void processEvent(int event)
  {
    // Only kinds 1 and 9 act at load time, and kind 1 is only counted. Example: event 0x00050019
    // has kind 9, script id 5 and flags 1.
    switch (getEventKind(event))
    {
    case 1: 
      kindOneEventCount += 1;
      break;
    case 9: 
      // requestScript only queues the script. updateFrame starts it on the next frame through
      // startMapScript.
      requestScript(getHighBits(event), getLowBits(event));
    }
  }
  
  /**
   * Clears the per-map counters before a load so that onObjectSpawn counts afresh.
   */
  void resetMapState()
  {
    clearEventFlags();
    markerCount = 0;
    markerTotal = 0;
    kindOneEventCount = (triggerCount = stepLimit = switchCount = deadMonsterTotal = deadMonsterCount = 0);
    lastCellY = (lastCellX = -1);
    resetSteps();
    clearBossFlag();
  }
  
  void storeMapObjects(boolean fromObjects)
  {
    // Maps with no stored list, and mapId -1, are left alone.
    if ((mapId < 0) || (objectFlagsSaved[mapId] == null)) {
      return;
    }
    // With true, each live object is synced into objectIds and then stored. With false during a
    // save load, the store is copied into the current arrays. With false otherwise, the store and
    // current arrays are reset to the checkpoint.
    if (fromObjects) {
      for (int i = 0; i < objectSlots; i++) {
        syncObject(objects[i]);
      }
    }
    int length = objectFlagsSaved[mapId].length;
    for (int i = 0; i < length; i++) {
      if (fromObjects)
      {
        objectFlagsSaved[mapId][i] = objectIds[i];
        objectDataSaved[mapId][i] = objectDataA[i];
      }
      else if (isLoadingSave)
      {
        objectIds[i] = objectFlagsSaved[mapId][i];
        objectDataA[i] = objectDataSaved[mapId][i];
      }
      else
      {
        objectFlagsSaved[mapId][i] = (objectIds[i] = objectIdsBackup[i]);
        objectDataSaved[mapId][i] = (objectDataA[i] = objectDataBackup[i]);
      }
    }
  }
  
  /**
   * Makes the map's present state the new checkpoint. Flags go from B to A to C, and each live
   * object goes into the current, backup and stored arrays.
   */
  void commitMapState()
  {
    saveAllFlags(true);
    backupFlags();
    for (int i = 0; i < objectSlots; i++)
    {
      syncObject(objects[i]);
      objectFlagsSaved[mapId][i] = (objectIdsBackup[i] = objectIds[i]);
      objectDataSaved[mapId][i] = (objectDataBackup[i] = objectDataA[i]);
    }
  }
  
  void syncObject(MapObject obj)
  {
    if (obj == null) {
      return;
    }
    // Slots count from 1, so slot n is written at index n - 1.
    objectIds[(obj.slot - 1)] = encodeObject(obj);
    
    objectDataA[(obj.slot - 1)] = getObjectGroup(obj);
  }
  
  /**
   * true copies the live B flags into A; false copies A back into B.
   */
  void saveAllFlags(boolean apply)
  {
    copyRoomFlags(apply);
    copyItemFlags(apply);
    copyNpcFlags(apply);
    copyMonsterFlags(apply);
  }
  
  void copyRoomFlags(boolean apply)
  {
    for (int i = 0; i < FLAG_COUNT; i++) {
      if (apply) {
        flagsA[i] = flagsB[i];
      } else {
        flagsB[i] = flagsA[i];
      }
    }
  }
  
  void copyItemFlags(boolean apply)
  {
    for (int i = 0; i < ITEM_FLAG_COUNT; i++) {
      if (apply) {
        itemFlagsA[i] = itemFlagsB[i];
      } else {
        itemFlagsB[i] = itemFlagsA[i];
      }
    }
  }
  
  void copyNpcFlags(boolean apply)
  {
    for (int i = 0; i < NPC_FLAG_COUNT; i++) {
      if (apply) {
        npcFlagsA[i] = npcFlagsB[i];
      } else {
        npcFlagsB[i] = npcFlagsA[i];
      }
    }
  }
  
  void copyMonsterFlags(boolean apply)
  {
    for (int i = 0; i < MONSTER_FLAG_COUNT; i++) {
      if (apply) {
        monsterFlagsA[i] = monsterFlagsB[i];
      } else {
        monsterFlagsB[i] = monsterFlagsA[i];
      }
    }
  }
  
  int getCellValue(TextRect cell)
  {
    return getCellTerrain(cell.x, cell.y);
  }
  
  int getCellTerrain(int x, int y)
  {
    // Row-major: cell (3, 2) on a map 20 cells wide is byte 43. Off-map cells read 0.
    if (isValidCell(x, y, 0)) {
      return cellTerrain[(x + y * mapSize[0])];
    }
    return 0;
  }
  
  // Bits 6-7 of a cell select its collision code
  int getCollision(int x, int y)
  {
    if (isValidCell(x, y, 1)) {
      // Codes 0, 1 and 2 give 0, 98 and 99. Code 3 and off-map cells also give 99.
      switch (cellFlags[(x + y * mapSize[1])] >> 6 & 0x3)
      {
      case 0: 
        return 0;
      case 1: 
        return 98;
      case 2: 
        return 99;
      default: 
        break;
      }
    }
    return 99;
  }
  
  void setCollision(int x, int y, int value)
  {
    if (isValidCell(x, y, 1))
    {
      // Clears bits 6 and 7 and stores the low two bits of value there. Off-map cells are ignored.
      cellFlags[(x + y * mapSize[1])] &= 0xFFFFFF3F;
      cellFlags[(x + y * mapSize[1])] |= (value & 0x3) << 6;
    }
  }
  
  int getEventAt(int x, int y)
  {
    if (isValidCell(x, y, 1)) {
      return decodeEvent(cellFlags[(x + y * mapSize[1])]);
    }
    return 0;
  }
  
  // The low 6 bits of a cell index the map's event list, starting at 1
  int decodeEvent(int value)
  {
    int index = value & 0x3F;
    if ((index > 0) && (index <= eventCount)) {
      return mapEvents[(index - 1)];
    }
    return 0;
  }
  
  int getEventKind(int value)
  {
    // By the getters below, an event has its kind in bits 0 to 3. The rest is either group 4-9,
    // direction 10-12, flags 13-15, x 16-21, y 22-27 and type 28-31, or a 12-bit value in bits
    // 4-15 and a 16-bit value in bits 16-31.
    return value & 0xF;
  }
  
  int getGroupBits(int value)
  {
    return value >> 4 & 0x3F;
  }
  
  int getDirBits(int value)
  {
    return value >> 10 & 0x7;
  }
  
  int getFlagBits(int value)
  {
    return value >> 13 & 0x7;
  }
  
  int getXBits(int value)
  {
    return value >> 16 & 0x3F;
  }
  
  int getYBits(int value)
  {
    return value >> 22 & 0x3F;
  }
  
  int getTypeBits(int value)
  {
    return value >> 28 & 0xF;
  }
  
  /**
   * getAltBits, getRowBits, getNibbleBits and getLowBits all return bits 4 to 15. getWideBits,
   * getPairBits and getHighBits all return bits 16 to 31.
   */
  int getAltBits(int value)
  {
    return value >> 4 & 0xFFF;
  }
  
  int getWideBits(int value)
  {
    return value >> 16 & 0xFFFF;
  }
  
  int getRowBits(int value)
  {
    return value >> 4 & 0xFFF;
  }
  
  int getPairBits(int value)
  {
    return value >> 16 & 0xFFFF;
  }
  
  int getNibbleBits(int value)
  {
    return value >> 4 & 0xFFF;
  }
  
  int getHighBits(int value)
  {
    return value >> 16 & 0xFFFF;
  }
  
  int getLowBits(int value)
  {
    return value >> 4 & 0xFFF;
  }
  
  void setCellByte(int x, int y, int value, int shift)
  {
    if (isValidCell(x, y, 1))
    {
      // shift 0, 1 or 2 selects byte 1, 2 or 3 of the cell, since shift + 1 << 3 parses as (shift
      // + 1) * 8. Example: shift 1 clears bits 16 to 23 and stores the value there.
      cellFlags[(x + y * mapSize[1])] &= (255 << (shift + 1 << 3) ^ 0xFFFFFFFF);
      cellFlags[(x + y * mapSize[1])] |= (value & 0xFF) << (shift + 1 << 3);
    }
  }
  
  MapObject getCellObject(int x, int y, int slot)
  {
    if (isValidCell(x, y, 1)) {
      return getObjectByte(cellFlags[(x + y * mapSize[1])], slot);
    }
    return null;
  }
  
  MapObject getObjectByte(int value, int slot)
  {
    // Uses the same byte selection as setCellByte and yields a 1-based slot.
    return getObjectById(value >> (slot + 1 << 3) & 0xFF);
  }
  
  MapObject getObjectById(int id)
  {
    // 0 and any id above objectSlots mean no object.
    if ((id > 0) && (id <= objectSlots)) {
      return objects[(id - 1)];
    }
    return null;
  }
  
  int getObjectType(int value)
  {
    // These getters unpack the layout written by encodeObject.
    return value & 0x3F;
  }
  
  int getObjectState(int value)
  {
    return value >> 6 & 0x1F;
  }
  
  int getObjectDirection(int value)
  {
    return value >> 11 & 0x7;
  }
  
  int getObjectMode(int value)
  {
    return value >> 14 & 0x3;
  }
  
  int getObjectCellX(int value)
  {
    return value >> 16 & 0xFF;
  }
  
  int getObjectCellY(int value)
  {
    return value >> 24 & 0xFF;
  }
  
  // Packs type (6 bits), state (5), direction (3), mode (2) and the cell position (8 + 8)
  int encodeObject(MapObject obj)
  {
    if (obj.type == 13)
    {
      // Before packing, a type 13 object resting on its target cell over a kind 6 event takes its
      // direction from the event and returns to state 0. Type 5 does the same with a kind 7 event
      // but keeps its state.
      if (obj.cell.matches(obj.target))
      {
        int event = getEventAt(obj.cell.x, obj.cell.y);
        if (getEventKind(event) == 6)
        {
          obj.direction = getNibbleBits(event);
          obj.setState(0);
        }
      }
    }
    else if ((obj.type == 5) && (obj.cell.matches(obj.target)))
    {
      int event = getEventAt(obj.cell.x, obj.cell.y);
      if (getEventKind(event) == 7) {
        obj.direction = getNibbleBits(event);
      }
    }
    // Example: type 5, state 3, direction 2 and mode 1 at cell (10, 20) pack to 5 + 192 + 4096 +
    // 16384 + 655360 + 335544320 = 336220357. Values wider than their field are masked.
    return obj.type & 0x3F | (obj.state & 0x1F) << 6 | (obj.direction & 0x7) << 11 | (obj.mode & 0x3) << 14 | (obj.cell.x & 0xFF) << 16 | (obj.cell.y & 0xFF) << 24;
  }
  
  short getObjectGroup(MapObject obj)
  {
    return (short)obj.group;
  }
  
  MapObject createObject(int id, int data, int slot)
  {
    // Code 0, or a code whose type bits are 0, gives no object.
    if (id == 0) {
      return null;
    }
    int type = getObjectType(id);
    MapObject obj = null;
    if (type > 0)
    {
      int objectState = getObjectState(id);
      int direction = getObjectDirection(id);
      int mode = getObjectMode(id);
      int cellX = getObjectCellX(id);
      int cellY = getObjectCellY(id);
      // On maps 53 and 54 only the current chapter's objects and types 26 and 17 are made.
      if (mapId >= 53)
      {
        if ((data == chapter) || (type == 26) || (type == 17))
        {
          obj = newObject(type, 0, mode, data, cellX, cellY, slot);
          obj.setPose(direction, objectState);
          // A state 19 object is still returned and kept in its slot, but it is not set up and not
          // listed for update and drawing.
          if (obj.state != 19)
          {
            onObjectSpawn(obj);
            objectList.addElement(obj);
          }
        }
      }
      else
      {
        obj = newObject(type, 0, mode, data, cellX, cellY, slot);
        obj.setPose(direction, objectState);
        if (obj.state != 19)
        {
          onObjectSpawn(obj);
          objectList.addElement(obj);
        }
      }
    }
    return obj;
  }
  
  MapObject newObject(int type, int variant, int mode, int group, int cellX, int cellY, int slot)
  {
    MapObject obj = new MapObject(type, variant, mode, group, cellX, cellY);
    obj.slot = slot;
    return obj;
  }
  
  void queueSpawn(int x, int y)
  {
    pendingSpawn = true;
    spawnX = x;
    spawnY = y;
  }
  
  void spawnQueuedObject()
  {
    // Creates a type 27 object in state 0 and mode 1 at the queued pixel position. It has no slot
    // and is not stored with the map.
    MapObject obj = new MapObject(27, 0);
    obj.setState(0);
    obj.setPosition(spawnX, spawnY);
    obj.mode = 1;
    obj.reset();
    objectList.addElement(obj);
  }
  
  void flushObjects()
    throws Exception
  {
    // A queued spawn is added first and the list resorted so it is drawn in order.
    if (pendingSpawn)
    {
      spawnQueuedObject();
      sortObjects();
      pendingSpawn = false;
    }
    objectCount = objectList.size();
    // playerSprite.beginUpdate runs before any object updates.
    playerSprite.beginUpdate();
    for (int i = 0; i < objectCount; i++)
    {
      MapObject obj = (MapObject)objectList.elementAt(i);
      if (obj.state != 19)
      {
        obj.update();
      }
      else
      {
        // State 19 objects are dropped from the list. The index steps back so the next element is
        // not skipped.
        objectList.removeElementAt(i);
        i--;
        objectCount = objectList.size();
      }
    }
    // Resorted after the updates, since movement can change the draw order.
    sortObjects();
  }
  
  void drawObjects()
  {
    objectCount = objectList.size();
    for (int i = 0; i < objectCount;)
    {
      MapObject obj = (MapObject)objectList.elementAt(i);
      try
      {
        obj.draw();
        i++;
      }
      catch (Exception ex)
      {
        // An exception stops drawing the remaining objects for this frame.
        return;
      }
    }
  }
  
  void drawHud(boolean showHp, boolean showStatus)
    throws Exception
  {
    Game.setDrawMode(1);
    if (showStatus) {
      drawStatusBox();
    }
    if (showHp) {
      drawHpBar(playerSprite.hp);
    }
  }
  
  void drawStatusBox()
    throws Exception
  {
    // In the tutorial sub-state the box sits at x 10; otherwise it is flush right.
    statusBox.pos.x = (subState == 5 ? 10 : keyStates[4] - statusBox.width - 2);
    // The box moves to the top when the player is low on screen and back to the bottom when the
    // player is high. In the band between, it stays where it is.
    if (playerSprite.pos.y - cameraRect.y > keyStates[13])
    {
      statusBox.pos.y = 2;
      statusBox.updateBounds();
    }
    else if (playerSprite.pos.y - cameraRect.y < keyStates[11] - 10)
    {
      statusBox.pos.y = (keyStates[5] - statusBox.height - 2);
      statusBox.updateBounds();
    }
    statusBox.draw();
    if (MapObject.abilityPhase == 1)
    {
      int barX = statusBox.drawX - 6;
      int barY = statusBox.drawY;
      int barW = 4;
      currentGraphics.setColor(65280);
      if (playerSprite.cooldown > 0)
      {
        // The cooldown bar fills from the bottom: with height 20, cooldown 5 and maxCooldown 10,
        // the top 10 pixels stay empty. When the cooldown is over the bar is full and flashes on
        // even frames.
        int scaled = playerSprite.cooldown * statusBox.height;
        int filled = scaled / MapObject.maxCooldown;
        currentGraphics.fillRect(barX, barY + filled, barW, statusBox.height - filled);
      }
      else
      {
        if ((Game.frameCount & 1L) == 0L) {
          currentGraphics.setColor(16776960);
        }
        currentGraphics.fillRect(barX, barY, barW, statusBox.height);
      }
      currentGraphics.setColor(16777215);
      currentGraphics.drawRect(barX, barY, barW, statusBox.height);
    }
  }
  
  void drawHpBar(int value)
    throws Exception
  {
    if (playerSprite.pos.y - cameraRect.y > keyStates[13])
    {
      hpBox.pos.y = 2;
      hpBox.updateBounds();
    }
    else if (playerSprite.pos.y - cameraRect.y < keyStates[11] - 10)
    {
      hpBox.pos.y = (keyStates[5] - hpBox.height - 2);
      hpBox.updateBounds();
    }
    hpBox.draw();
    int barX = hpBox.contentX;
    int barY = hpBox.contentY;
    // Example: hp 100 gives a bar of 100 * 93 / 200 = 46 pixels. The clip reveals that much of
    // image 4.
    int width = value * 93 / 200;
    currentGraphics.setClip(barX, barY, width, 4);
    currentGraphics.drawImage(Game.images[4], barX - 3, barY - 10, 20);
    currentGraphics.setClip(0, 0, keyStates[4], keyStates[5]);
  }
  
  void drawMarker(int cell, int x, int y, int align)
  {
    // Align 0 anchors the top-left at (x, y), 1 the top-right, 2 the bottom-left and 3 the
    // bottom-right. A negative cell draws nothing.
    if (cell < 0) {
      return;
    }
    messageSprite.setAnimation(45 + cell);
    switch (align)
    {
    case 0: 
      messageSprite.setPosition(x, y);
      break;
    case 1: 
      messageSprite.setPosition(x - messageSprite.width, y);
      break;
    case 2: 
      messageSprite.setPosition(x, y - messageSprite.height);
      break;
    case 3: 
      messageSprite.setPosition(x - messageSprite.width, y - messageSprite.height);
    }
    messageSprite.draw();
  }
  
  void sortObjects()
  {
    int size = objectList.size();
    // For each position, any later object that isBehind the current one is swapped in, so objects
    // behind are drawn first. The cost grows with the square of the list size.
    for (int i = 0; i < size; i++)
    {
      MapObject obj = (MapObject)objectList.elementAt(i);
      for (int j = i + 1; j < size; j++) {
        if (((MapObject)objectList.elementAt(j)).isBehind(obj))
        {
          swapObjects(i, j);
          obj = (MapObject)objectList.elementAt(i);
        }
      }
    }
  }
  
  void swapObjects(int first, int second)
  {
    MapObject obj = (MapObject)objectList.elementAt(first);
    objectList.setElementAt(objectList.elementAt(second), first);
    objectList.setElementAt(obj, second);
  }
  
  void resetSteps()
  {
    stepCount = 0;
    stepFlag = true;
  }
  
  boolean areStepTilesDone()
  {
    // A map with no step tiles never counts as done.
    if (stepLimit == 0) {
      return false;
    }
    if ((stepCount == stepLimit) && (stepFlag)) {
      return true;
    }
    return false;
  }
  
  void activateReadyObjects()
  {
    // Moves every step tile (types 8 to 10) in state 3 on to state 4.
    for (int i = 0; i < objectSlots; i++) {
      if ((objects[i] != null) && ((objects[i].type == 8) || (objects[i].type == 9) || (objects[i].type == 10)) && (objects[i].state == 3)) {
        objects[i].setState(4);
      }
    }
  }
  
  void clearBossFlag()
  {
    bossReady = false;
  }
  
  void toggleObject(MapObject obj)
  {
    // Flipping bossReady and rerunning checkStoryEvents lets maps 16 and 20 react at once.
    obj.setState(3);
    bossReady = (!bossReady);
    checkStoryEvents();
  }
  
  void activateObject(MapObject obj)
  {
    // An object already on (state 2 or 3) is left alone. Groups 1 to 10 also set their item flag,
    // and on map 12 the committed copy as well.
    if ((obj.state == 3) || (obj.state == 2)) {
      return;
    }
    obj.setState(2);
    npcFlagsB[obj.group] = true;
    if ((obj.group < 11) && (obj.group > 0))
    {
      if (mapId == 12) {
        itemFlagsA[obj.group] = true;
      }
      itemFlagsB[obj.group] = true;
    }
  }
  
  void deactivateObject(MapObject obj)
  {
    // Mirrors activateObject: an object already in state 0 is left alone, and the same flags are
    // cleared.
    if (obj.state == 0) {
      return;
    }
    obj.setState(0);
    npcFlagsB[obj.group] = false;
    if ((obj.group < 11) && (obj.group > 0))
    {
      if (mapId == 12) {
        itemFlagsA[obj.group] = false;
      }
      itemFlagsB[obj.group] = false;
    }
  }
  
  void setObjectGroup(int group, boolean on)
  {
    for (int i = 0; i < objectSlots; i++) {
      if ((objects[i] != null) && ((objects[i].type == 17) || (objects[i].type == 18) || (objects[i].type == 19)) && (objects[i].group == group)) {
        if (on) {
          activateObject(objects[i]);
        } else {
          deactivateObject(objects[i]);
        }
      }
    }
    // Event flags are cleared and a waiting script is resumed after the group changes.
    clearEventFlags();
    ScriptRunner.resume();
  }
  
  void setDoorGroup(int group, boolean on)
  {
    for (int i = 0; i < objectSlots; i++) {
      if ((objects[i] != null) && (objects[i].type == 22) && (objects[i].group == group)) {
        if (on)
        {
          // Opening moves only closed doors (state 0) to state 2; closing forces state 0.
          if (objects[i].state == 0) {
            objects[i].setState(2);
          }
        }
        else {
          objects[i].setState(0);
        }
      }
    }
    clearEventFlags();
  }
  
  void setGateGroup(int group, boolean on)
  {
    for (int i = 0; i < objectSlots; i++) {
      if ((objects[i] != null) && (objects[i].type == 6) && (objects[i].group == group)) {
        // Gates (type 6) go to state 0 when on and state 3 when off.
        if (on) {
          objects[i].setState(0);
        } else {
          objects[i].setState(3);
        }
      }
    }
    clearEventFlags();
  }
  
  void setTriggerGroup(int group, int newState)
  {
    for (int i = 0; i < objectSlots; i++) {
      if ((objects[i] != null) && (objects[i].type == 12) && (objects[i].group == group)) {
        objects[i].setState(newState);
      }
    }
    clearEventFlags();
  }
  
  boolean canTrigger(int group)
  {
    // Needs at least one trigger on the map and doorOpen set. Then every type 29 object of the
    // group must be in state 3.
    if ((triggerCount == 0) || (!doorOpen)) {
      return false;
    }
    for (int i = 0; i < objectSlots; i++) {
      if ((objects[i] != null) && (objects[i].type == 29) && (objects[i].group == group) && (objects[i].state != 3)) {
        return false;
      }
    }
    return true;
  }
  
  void clearTriggers()
  {
    for (int i = 0; i < objectSlots; i++) {
      if ((objects[i] != null) && (objects[i].type == 29) && (objects[i].state == 3)) {
        objects[i].setState(4);
      }
    }
    doorOpen = false;
  }
  
  void resetObjects()
  {
    // Hides markers shown by the tour (type 26 in state 4) and empties the marker list.
    for (int i = 0; i < objectSlots; i++) {
      if (objects[i] != null) {
        switch (objects[i].type)
        {
        case 26: 
          if (objects[i].state == 4) {
            objects[i].setVisible(0);
          }
          break;
        }
      }
    }
    markerCount = (markerTotal = 0);
  }
  
  void setObjectStates(int kind, int value, boolean on)
  {
    // Shows or hides markers. A kind above 0 limits the change to that state and a value above 0
    // to that group; 0 for either means any.
    for (int i = 0; i < objectSlots; i++) {
      if (objects[i] != null) {
        switch (objects[i].type)
        {
        case 26: 
          if (kind > 0)
          {
            if (objects[i].state == kind) {
              if (value > 0)
              {
                if (value == objects[i].group) {
                  if (on) {
                    objects[i].setVisible(1);
                  } else {
                    objects[i].setVisible(0);
                  }
                }
              }
              else if (on) {
                objects[i].setVisible(1);
              } else {
                objects[i].setVisible(0);
              }
            }
          }
          else if (value > 0)
          {
            if (value == objects[i].group) {
              if (on) {
                objects[i].setVisible(1);
              } else {
                objects[i].setVisible(0);
              }
            }
          }
          else if (on) {
            objects[i].setVisible(1);
          } else {
            objects[i].setVisible(0);
          }
          break;
        }
      }
    }
  }
  
  void beginQuest(int kind, int id)
  {
    questStep = 0;
    questKind = kind;
    questId = id;
    // The first matching door or NPC gives the pan target. If none is found, questX and questY
    // keep their old values, which is how the coordinates from setQuestTarget take effect.
    switch (questKind)
    {
    case 0: 
    case 1: 
      for (int i = 0; i < objectSlots; i++) {
        if ((objects[i] != null) && (objects[i].type == 22) && (objects[i].group == id))
        {
          questX = objects[i].pos.x;
          questY = objects[i].pos.y;
          break;
        }
      }
      break;
    case 2: 
    case 3: 
      for (int i = 0; i < objectSlots; i++) {
        if ((objects[i] != null) && ((objects[i].type == 17) || (objects[i].type == 18) || (objects[i].type == 19)) && (objects[i].group == id))
        {
          questX = objects[i].pos.x;
          questY = objects[i].pos.y;
          break;
        }
      }
    }
    changeSubState(6, -1);
  }
  
  void setQuestTarget(int kind, int id, int questX1, int questY1)
  {
    this.questX = questX1;
    this.questY = questY1;
    beginQuest(kind, id);
  }
  
  MapObject findObject(int type, int id)
  {
    // Returns the first object whose type and group both match, or null.
    for (int i = 0; i < objectSlots; i++) {
      if ((objects[i] != null) && (objects[i].type == type) && (objects[i].group == id)) {
        return objects[i];
      }
    }
    return null;
  }
  
  int findObjectIndex(int type, int id)
  {
    // Returns the 0-based slot of the first match, or 0 when nothing matches.
    for (int i = 0; i < objectSlots; i++) {
      if ((objects[i] != null) && (objects[i].type == type) && (objects[i].group == id)) {
        return objects[i].slot - 1;
      }
    }
    return 0;
  }
  
  void setObjectMoveTarget(int x, int y, int cellIndex, int tx, int ty)
  {
    // A negative tx or ty leaves the cursor object where it is. The first argument becomes its
    // state and the second its direction, and setPose is skipped when both already match.
    if ((tx >= 0) && (ty >= 0)) {
      objects[cursorObject].setCell(tx, ty);
    }
    objects[cursorObject].pos.anchor = cellIndex;
    if ((objects[cursorObject].state != x) || (objects[cursorObject].direction != y)) {
      objects[cursorObject].setPose(y, x);
    }
    objects[cursorObject].setVisible(1);
  }
  
  void hideCursor()
  {
    objects[cursorObject].setVisible(0);
  }
  
  void openExit()
  {
    objects[exitObject].setState(2);
  }
  
  void showResumePicture(int a, int b, int c)
  {
    // Uses animation 39 plus the group and frame c - 1: indices (1, 2, 3) give animation 40, frame
    // 2. The circle is centred on the picture.
    areaPicture.setAnimation(39 + (a - 1) * 3 + (b - 1));
    areaPicture.selectFrame(c - 1);
    splashX = (areaPicture.drawX + areaPicture.width / 2);
    splashY = (areaPicture.drawY + areaPicture.height / 2);
    splashFrame = 1;
    splashActive = true;
  }
  
  void startBattleEffect(int animation, int mapA, int mapB, int mapC, int cellX, int cellY)
  {
    battleMode = true;
    battleSprite.setAnimation(animation);
    battleSprite.setPlayMode(1);
    // With all three indices 0 or more the stage changes through setStage. A negative index keeps
    // the map and only moves battleSprite and the camera.
    if ((mapA >= 0) && (mapB >= 0) && (mapC >= 0))
    {
      setStage(mapA, mapB, mapC, cellX, cellY, 0, 0);
    }
    else
    {
      battleSprite.setCell(cellX, cellY);
      moveCameraTo(battleSprite.pos.x, battleSprite.pos.y);
    }
  }
  
  void endBattleEffect()
  {
    battleMode = false;
  }
  
  void clearEventFlags()
  {
    for (int i = 0; i < EVENT_FLAG_COUNT; i++) {
      eventFlags[i] = false;
    }
  }
  
  void setEventFlag(int index, int value)
  {
    // Any nonzero value sets the flag, and the story checks run straight away.
    eventFlags[index] = (value != 0);
    checkStoryEvents();
  }
  
  void setFlagB(int index, int value)
  {
    flagsB[index] = (value != 0);
  }
  
  void checkStoryEvents()
  {
    // Per-map puzzle checks. Most follow one pattern: when the map's conditions hold, the first
    // time a quest pans to the door or NPC group and opens it, and later the group is opened
    // directly. A flag records that it happened.
    switch (mapId)
    {
    case 25: 
      if ((eventFlags[1]) && (eventFlags[2]) && (eventFlags[3])) {
        if (!npcFlagsB[16]) {
          beginQuest(2, 16);
        } else {
          setObjectGroup(16, true);
        }
      }
      break;
    case 45: 
      if ((eventFlags[1]) && (eventFlags[2]) && (eventFlags[3])) {
        if (!npcFlagsB[14]) {
          beginQuest(2, 14);
        } else {
          setObjectGroup(14, true);
        }
      }
      break;
    case 44: 
      if ((eventFlags[1]) && (eventFlags[2])) {
        if (!npcFlagsB[13]) {
          beginQuest(2, 13);
        } else {
          setObjectGroup(13, true);
        }
      }
      break;
    case 0: 
      if (deadMonsterTotal == 0) {
        if (!npcFlagsB[11]) {
          beginQuest(2, 11);
        } else {
          setObjectGroup(11, true);
        }
      }
      break;
    case 43: 
      if ((eventFlags[1]) && (eventFlags[2])) {
        if (!npcFlagsB[12]) {
          beginQuest(2, 12);
        } else {
          setObjectGroup(12, true);
        }
      }
      break;
    case 32: 
      if ((eventFlags[1]) && (eventFlags[2]) && (eventFlags[3]) && (eventFlags[4])) {
        if (!npcFlagsB[15]) {
          beginQuest(2, 15);
        } else {
          setObjectGroup(15, true);
        }
      }
      break;
    case 33: 
      if ((eventFlags[1]) && (eventFlags[2]) && (eventFlags[3]) && (eventFlags[4]) && (!flagsB[12]))
      {
        beginQuest(0, 12);
        setFlagB(12, 1);
      }
      break;
    case 51: 
      if (canTrigger(10))
      {
        if (!flagsB[10]) {
          beginQuest(0, 10);
        } else {
          setDoorGroup(10, true);
        }
        setFlagB(10, 1);
      }
      break;
    case 18: 
      if (areStepTilesDone())
      {
        if (!flagsB[14]) {
          beginQuest(0, 14);
        } else {
          setDoorGroup(14, true);
        }
        setFlagB(14, 1);
      }
      break;
    case 19: 
      if (areStepTilesDone())
      {
        if (!flagsB[15]) {
          beginQuest(0, 15);
        } else {
          setDoorGroup(15, true);
        }
        setFlagB(15, 1);
      }
      break;
    case 21: 
      if ((eventFlags[1]) && (eventFlags[2]) && (eventFlags[3]))
      {
        if (!flagsB[18]) {
          beginQuest(0, 18);
        } else {
          setDoorGroup(18, true);
        }
        setFlagB(18, 1);
      }
      break;
    case 20: 
      if (areStepTilesDone())
      {
        if (!flagsB[16]) {
          beginQuest(0, 16);
        } else {
          setDoorGroup(16, true);
        }
        setFlagB(16, 1);
      }
      if (bossReady)
      {
        if (!flagsB[17]) {
          beginQuest(0, 17);
        } else {
          setDoorGroup(17, true);
        }
        setFlagB(17, 1);
        bossReady = false;
      }
      break;
    case 52: 
      if ((eventFlags[1]) && (eventFlags[2]))
      {
        if (!flagsB[11]) {
          beginQuest(0, 11);
        } else {
          setDoorGroup(11, true);
        }
        setFlagB(11, 1);
      }
      break;
    case 1: 
      // Map 1 opens gate group 2 once and queues script 14.
      if ((eventFlags[1]) && (!flagsB[2]))
      {
        setGateGroup(2, true);
        setFlagB(2, 1);
        requestScript(14, 0);
      }
      break;
    case 5: 
      // Map 5 sets the gates, triggers and markers of group 4 from room flags 4 and 7 every time
      // it is checked.
      if (flagsB[4])
      {
        setGateGroup(4, false);
        setTriggerGroup(4, 6);
        setObjectStates(3, 4, true);
      }
      else if (flagsB[7])
      {
        if (itemFlagsB[4]) {
          setTriggerGroup(4, 3);
        } else {
          setTriggerGroup(4, 0);
        }
        setObjectStates(3, 4, false);
      }
      else
      {
        setGateGroup(4, true);
        setTriggerGroup(4, 6);
        setObjectStates(3, 4, false);
      }
      break;
    case 4: 
      if ((eventFlags[1]) && (eventFlags[2]) && (eventFlags[3]) && (eventFlags[4]) && (eventFlags[5]))
      {
        if (!flagsB[3])
        {
          beginQuest(0, 3);
        }
        else
        {
          setDoorGroup(3, true);
        }
        setFlagB(3, 1);
      }
      break;
    case 12: 
      // While item flag 3 is unset and no tracked monsters remain, group 3's type 12 objects go to
      // state 0. One that stands on the player's cell is first moved to cell (6, 20).
      if ((!itemFlagsB[3]) && (deadMonsterTotal == 0)) {
        for (int i = 0; i < objectSlots; i++) {
          if ((objects[i] != null) && (objects[i].type == 12) && (objects[i].group == 3))
          {
            if (objects[i].cell.matches(playerSprite.cell))
            {
              objects[i].unplace();
              objects[i].setCell(6, 20);
              objects[i].place();
            }
            objects[i].setState(0);
          }
        }
      }
      break;
    case 8: 
      // Maps 8 and 11 each set their own room flag once. When the other map's flag is already set,
      // flag 7 is set too and script 21 runs instead of 20.
      if ((eventFlags[1]) && (eventFlags[2]) && (!flagsB[5]))
      {
        setFlagB(5, 1);
        if (flagsB[6])
        {
          flagsB[7] = true;
          requestScript(21, 0);
        }
        else
        {
          requestScript(20, 0);
        }
      }
      break;
    case 11: 
      if ((eventFlags[1]) && (eventFlags[2]) && (!flagsB[6]))
      {
        setFlagB(6, 1);
        if (flagsB[5])
        {
          flagsB[7] = true;
          requestScript(21, 0);
        }
        else
        {
          requestScript(20, 0);
        }
      }
      break;
    case 6: 
      if ((eventFlags[1]) && (eventFlags[2]) && (!flagsB[4]))
      {
        setFlagB(4, 1);
        requestScript(19, 0);
      }
      break;
    case 16: 
      if (bossReady)
      {
        setGateGroup(13, true);
        setFlagB(13, 1);
        bossReady = false;
      }
      break;
    }
  }
  
  boolean checkCondition(int cond)
  {
    // Tells loadMap whether to store a map's objects from their live state (true) or reset them to
    // the checkpoint (false). Many maps require flags, and map 1 is always true. The long list is
    // true unless the destination is the map entered from, and unknown ids give false.
    boolean result = false;
    switch (cond)
    {
    case 12: 
      if (itemFlagsB[3]) {
        result = true;
      }
      break;
    case 11: 
      if ((itemFlagsB[1]) && (flagsB[6])) {
        result = true;
      }
      break;
    case 8: 
      if ((itemFlagsB[2]) && (flagsB[5])) {
        result = true;
      }
      break;
    case 14: 
      if (itemFlagsB[8]) {
        result = true;
      }
      break;
    case 6: 
      if (flagsB[4]) {
        result = true;
      }
      break;
    case 16: 
      if (flagsB[13]) {
        result = true;
      }
      break;
    case 18: 
      if (flagsB[14]) {
        result = true;
      }
      break;
    case 19: 
      if (flagsB[15]) {
        result = true;
      }
      break;
    case 20: 
      if ((flagsB[16]) && (flagsB[17]) && (itemFlagsB[10])) {
        result = true;
      }
      break;
    case 21: 
      if (flagsB[18]) {
        result = true;
      }
      break;
    case 51: 
      if ((itemFlagsB[6]) && (flagsB[10])) {
        result = true;
      }
      break;
    case 52: 
      if ((!isCurrentMap()) && (flagsB[11])) {
        result = true;
      }
      break;
    case 33: 
      // For id 33 the answer depends on the destination map in currentMapId; other destinations
      // give false.
      switch (currentMapId)
      {
      case 30: 
        return eventFlags[1];
      case 36: 
      case 38: 
        return eventFlags[2];
      case 37: 
      case 39: 
        return eventFlags[3];
      case 32: 
        return (flagsB[12]) || (itemFlagsB[9]);
      case 28: 
      case 31: 
        return eventFlags[4];
      }
      break;
    case 35: 
      if (itemFlagsB[7]) {
        result = true;
      }
      break;
    case 0: 
    case 2: 
    case 3: 
    case 5: 
    case 7: 
    case 9: 
    case 13: 
    case 15: 
    case 17: 
    case 22: 
    case 23: 
    case 24: 
    case 25: 
    case 26: 
    case 27: 
    case 28: 
    case 29: 
    case 30: 
    case 31: 
    case 32: 
    case 34: 
    case 36: 
    case 37: 
    case 38: 
    case 39: 
    case 40: 
    case 41: 
    case 42: 
    case 43: 
    case 44: 
    case 46: 
    case 47: 
    case 48: 
    case 49: 
    case 50: 
      if (!isCurrentMap()) {
        result = true;
      }
      break;
    case 1: 
      result = true;
    }
    return result;
  }
  
  void runScript()
  {
    ScriptRunner.load("/res/date/script.bin");
    ScriptRunner.start(0, false);
    // Steps the script on this thread until phase leaves 1, before the title appears.
    while (phase == 1) {
      ScriptRunner.step();
    }
  }
  
  void requestScript(int id, int flags)
  {
    scriptRequested = true;
    scriptId = id;
    scriptFlags = flags;
  }
  
  void startMapScript(int id, int flags)
  {
    // Script 4 is skipped once monster flag 4 is live, and script 25 while any tracked monster
    // remains.
    if (((id == 4) && (monsterFlagsB[4])) || ((id == 25) && (deadMonsterTotal > 0))) {
      return;
    }
    ScriptRunner.start(id, true);
  }
  
  int pickOption(int kind)
  {
    // A result of 10 means nothing to pick. A pick marks its monster flag in the live and
    // committed copies, so it is chosen only once. Example: kind 3 with room flag 7 set and
    // monster flag 8 clear gives 0; the next call with kind 3 moves on to flag 6 or flag 3.
    int pick = 10;
    switch (kind)
    {
    case 11: 
      if ((flagsB[4]) && (!monsterFlagsB[15]))
      {
        monsterFlagsB[15] = true;
        pick = 0;
        monsterFlagsA[15] = true;
      }
      else if ((flagsB[7]) && (!monsterFlagsB[11]))
      {
        monsterFlagsB[11] = true;
        pick = 1;
        monsterFlagsA[11] = true;
      }
      break;
    case 3: 
      if ((flagsB[7]) && (!monsterFlagsB[8]))
      {
        monsterFlagsB[8] = true;
        pick = 0;
        monsterFlagsA[8] = true;
      }
      else if (((flagsB[6]) || (flagsB[5])) && (!monsterFlagsB[6]))
      {
        monsterFlagsB[6] = true;
        pick = 1;
        monsterFlagsA[6] = true;
      }
      else if (!monsterFlagsB[3])
      {
        monsterFlagsB[3] = true;
        pick = 2;
        monsterFlagsA[3] = true;
      }
      break;
    case 9: 
      if (!itemFlagsB[3]) {
        pick = 0;
      }
      break;
    case 10: 
    // These kinds always give 0 and mark nothing.
    case 12: 
    case 14: 
    case 16: 
    case 17: 
    case 18: 
    case 19: 
    case 20: 
    case 21: 
    case 22: 
    case 23: 
    case 24: 
    case 25: 
      pick = 0;
      break;
    // Other kinds index the monster flags directly and give 0 only the first time.
    default: 
      if (!monsterFlagsB[kind])
      {
        monsterFlagsB[kind] = true;
        pick = 0;
        monsterFlagsA[kind] = true;
      }
      break;
    }
    return pick;
  }
  
  void playSound(int id)
  {
    // The Sound is built lazily from melodyData and shared by every id.
    if (bgm == null) {
      bgm = new Sound(melodyData, Sound.FORMAT_TONE);
    }
    try
    {
      // A different id stops the tone first; the same id plays it again without stopping it.
      if (id != currentSound) {
        stopMusic();
      }
      if (keyFlags[4])
      {
        bgm.play(0);
        // soundFailed is set when the tone is not playing right after play, and updateFrame
        // retries later.
        soundFailed = bgm.getState() != Sound.SOUND_PLAYING;
      }
      else
      {
        // With music off the tone is stopped, but the id is still recorded for resumeMusic.
        stopMusic();
      }
      currentSound = id;
      requestedSound = id;
    }
    catch (Exception ex)
    {
      soundFailed = true;
      currentSound = id;
      requestedSound = id;
    }
  }
  
  void stopMusic()
  {
    if (bgm != null) {
      bgm.stop();
    }
  }
  
  void resumeMusic()
  {
    playSound(requestedSound);
  }
  
  void releaseSound()
  {
    if (bgm != null)
    {
      bgm.stop();
      bgm = null;
    }
  }
}
