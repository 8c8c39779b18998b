/*
 * Static state and helpers that the canvas and map objects share. The static initializer measures
 * the screen into screenSizes; loadImages and loadTexts fill the image table and the text table.
 * Prompt text goes from openPrompt into promptText, is split into lines and pages of slot 2 by
 * layoutText, and is then drawn by paintPrompt, which reveals three characters a frame through
 * drawPage. lines, pageLines and pageState are indexed by slot and shared by the paging, reveal
 * and drawing methods, so a slot must be laid out before it is paged or drawn. A fade runs as
 * startFade, then paintFade once a frame until isFadeDone, then endFade.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared state and helpers of the game: screen metrics, texts and their paging, the fade, the
 * prompt and message overlay, text drawing and the geometry helpers. The methods that take no
 * Graphics draw on GameCanvas.currentGraphics, so they work only inside paint.
 */
public class Game
{
  /**
   * GMIDlet.startApp treats null as "no canvas yet" and builds one only then.
   */
  static GameCanvas game;
  static long tickTimer;
  static long frameCount;
  static boolean gameRunning = true;
  /**
   * Indices 4 to 13 are set by the static initializer: width, height, width of a wide character,
   * font height, then half, quarter and three quarters of the width and of the height. For a 240 x
   * 320 screen, 8 to 10 are 120, 60 and 180, and 11 to 13 are 160, 80 and 240.
   */
  static int[] screenSizes = new int[14];
  static boolean[] screenFlags = new boolean[5];
  static int gameMode;
  static boolean inMapTransition;
  static boolean promptLaidOut;
  static boolean textRevealed;
  static boolean lastPageShown;
  static int panelSpeed;
  static int panelAccel;
  static int tutorialStep;
  static Sprite menuSprite;
  static Sprite musicIcon;
  static Sprite baseSprite;
  static Sprite sprite1;
  static Sprite sprite2;
  static Sprite sprite3;
  static Sprite promptPanel;
  static Font font;
  static Image[] images = new Image[24];
  static Image currentImage;
  static int imageW;
  static int imageH;
  static int tileColumns;
  static int tileRows;
  /**
   * setCell and cellAt return their result here, and each call overwrites it, so it must be read
   * before the next call.
   */
  static TextRect cellRect = new TextRect();
  static TextRect cursorLayer = new TextRect();
  static TextRect promptRect = new TextRect();
  static StringBuffer promptText = new StringBuffer();
  static String helpText = "";
  static String aboutText = "";
  /**
   * The page shown in each layout slot: 0 help, 1 about, 2 prompt.
   */
  static int[] pageState = new int[3];
  static ByteArrayOutputStream saveBuffer;
  static DataOutputStream saveOutput;
  static ByteArrayInputStream loadBuffer;
  static DataInputStream loadInput;
  /**
   * 1 draws sprites at screen coordinates, 2 at world coordinates (Sprite reads it).
   */
  static int drawMode = 1;
  /**
   * The value a resumed script reads (setResult).
   */
  static int result;
  
  /**
   * T<n> and S<n> entries of res/text.txt.
   */
  static Hashtable texts = new Hashtable();
  /**
   * The laid-out lines of each slot, and how many fit on one page.
   */
  static Vector[] lines = { new Vector(), new Vector(), new Vector() };
  /**
   * Starting at 1 keeps pageCount and pageChars from dividing by zero before a slot is laid out.
   */
  static int[] pageLines = { 1, 1, 1 };
  /**
   * Characters of the prompt page revealed so far, while textRevealed is false.
   */
  static int revealed;
  static int fadeFrames;
  static int fadeCount;
  static boolean fadeIn;
  static int fadeColor;
  /**
   * drawWrapped compares by reference: the same String object reuses wrappedLines, while another
   * object with equal text is split again.
   */
  static String wrappedText;
  static Vector wrappedLines;
  /**
   * Cell steps of moveRect, indexed by direction: 0 none, 1 up, 2 down, 3 left, 4 right.
   */
  static final int[] DIR_X = { 0, 0, 0, -1, 1 };
  static final int[] DIR_Y = { 0, -1, 1, 0, 0 };
  
  // The screen is measured on a throwaway full-screen canvas before GameCanvas reads it.
  static
  {
    Canvas canvas = new Canvas()
    {
      protected void paint(Graphics g) {}
    };
    // Full-screen mode is set before reading the size, so the measured area includes what a title
    // bar or soft-key bar would otherwise take.
    canvas.setFullScreenMode(true);
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    screenSizes[4] = w;
    screenSizes[5] = h;
    screenSizes[6] = font.charWidth('中');
    screenSizes[7] = font.getHeight();
    screenSizes[8] = w / 2;
    screenSizes[9] = w / 4;
    screenSizes[10] = w * 3 / 4;
    screenSizes[11] = h / 2;
    screenSizes[12] = h / 4;
    screenSizes[13] = h * 3 / 4;
  }
  
  /**
   * A black (or fadeColor) curtain closing from the top and bottom edges while fading out, and
   * opening while fading in. Each call counts one frame of the fade.
   */
  static void paintFade()
  {
    if (!inMapTransition) {
      return;
    }
    // The count stops at fadeFrames, so once isFadeDone holds, the curtain stays at its final size
    // until endFade.
    if (fadeCount < fadeFrames) {
      fadeCount += 1;
    }
    int half = screenSizes[11];
    // With half 160, fadeFrames 6 and fadeCount 3, each band is 80 px high; with fadeFrames 0 each
    // band is the full half at once.
    int size = fadeFrames == 0 ? half : half * fadeCount / fadeFrames;
    if (fadeIn) {
      // Fading in reverses the size: on the last frame it is 160 - 160 = 0, the screen fully open.
      size = half - size;
    }
    Graphics g = GameCanvas.currentGraphics;
    g.setColor(fadeColor);
    g.fillRect(0, 0, screenSizes[4], size);
    g.fillRect(0, screenSizes[5] - size, screenSizes[4], size);
  }
  
  /**
   * The prompt panel with its text, the yes/no labels of a prompt, and the side portrait of a
   * message. Both sprites are placed by writes to pos, so their bounds are updated here.
   */
  static void paintPrompt()
  {
    if (gameMode == 0) {
      return;
    }
    // The panel and portrait are screen-fixed and need draw mode 1; the caller's mode is restored
    // afterwards, so world drawing that follows is unaffected.
    int mode = drawMode;
    drawMode = 1;
    promptPanel.updateBounds();
    promptPanel.draw();
    if (GameCanvas.messageKind >= 0)
    {
      GameCanvas.messageSprite.updateBounds();
      GameCanvas.messageSprite.draw();
    }
    drawMode = mode;
    if (!promptLaidOut) {
      return;
    }
    if (!textRevealed)
    {
      // Three characters a frame, so a 30-character page is fully shown after 10 frames.
      revealed += 3;
      textRevealed = revealed >= pageChars(2);
    }
    // Recomputed every frame, because textRevealed may have just turned true.
    lastPageShown = isLastPage();
    drawPage(GameCanvas.currentGraphics, promptText.toString(), promptRect.x, promptRect.y, promptRect.width, promptRect.height, 16777215, 0, 2, !textRevealed, pageState);
    // Mode 2 is a prompt opened by showPrompt; only it gets the confirm and back hints.
    if (gameMode == 2) {
      drawSoftKeys(1, 3);
    }
  }
  
  /**
   * Nothing is drawn above the prompt.
   */
  static void paintOverlay() {}
  
  /**
   * Runs about once a second of map play: advances the tutorial clock and the player's ability
   * cooldown.
   */
  static void tick(boolean fast)
  {
    tutorialStep += 1;
    // The count stops at 0, and beginUpdate allows fire only at 0.
    if (GameCanvas.playerSprite.cooldown > 0) {
      GameCanvas.playerSprite.cooldown -= 1;
    }
  }
  
  /**
   * The tutorial's exit, stepped on once open: the next chapter on the same map from its start
   * cell, or after the fifth the game itself, placed as the tutorial's skip places it.
   */
  static void nextChapter()
  {
    GameCanvas c = game;
    if (c.chapter < 5)
    {
      // Chapters count up to 5; each one reloads the stored map at its stored start cell,
      // direction and state.
      c.chapter += 1;
      c.setStage(c.mapIndexA, c.mapIndexB, c.mapIndexC, c.mapStartX, c.mapStartY, c.startDirection, c.startState);
    }
    else
    {
      c.startNewGame(false);
    }
  }
  
  static String text(int id)
  {
    return entry("T" + id);
  }
  
  static String storyText(int id)
  {
    return entry("S" + id);
  }
  
  static String entry(String key)
  {
    String s = (String)texts.get(key);
    // A missing key gives an empty string, so callers can draw or lay out the result without a
    // null check.
    return s == null ? "" : s;
  }
  
  /**
   * Every caller passes 4, a state change with a short fade.
   */
  static int fadeTime(int kind)
  {
    return 2;
  }
  
  static void showPrompt(String text)
  {
    openPrompt(text, 2);
  }
  
  /**
   * Modal is always true: a message holds the input until it is acknowledged.
   */
  static void setMessage(String text, boolean modal)
  {
    openPrompt(text, 1);
  }
  
  /**
   * Puts the panel below the screen; updatePrompt slides it up and then lays the text out.
   */
  static void openPrompt(String text, int mode)
  {
    gameMode = mode;
    setText(promptText, text);
    // The old layout flags are cleared, so paintPrompt draws no text until the new text has been
    // laid out.
    resetPrompt();
    panelSpeed = 12;
    panelAccel = 0;
    // The panel's y is the screen height, its top edge just below the bottom of the screen.
    promptPanel.pos.setPosition(0, screenSizes[5]);
  }
  
  static void closePrompt()
  {
    gameMode = 0;
    // Parking the panel below the screen makes the next openPrompt start from the same place.
    promptPanel.pos.y = screenSizes[5];
  }
  
  static void resetPrompt()
  {
    promptLaidOut = false;
    textRevealed = false;
    lastPageShown = false;
  }
  
  static void setResult(int value)
  {
    result = value;
  }
  
  static boolean pageUp(int slot)
  {
    // Both page methods return false at the first or last page, so a caller can tell whether the
    // page actually turned.
    if (pageState[slot] == 0) {
      return false;
    }
    pageState[slot] -= 1;
    return true;
  }
  
  static boolean pageDown(int slot)
  {
    if (pageState[slot] >= pageCount(slot) - 1) {
      return false;
    }
    pageState[slot] += 1;
    lastPageShown = isLastPage();
    return true;
  }
  
  static int pageCount(int slot)
  {
    // Ceiling division: 7 lines at 3 a page give (7 + 2) / 3 = 3 pages. An empty slot gives 0, and
    // then pageDown and isLastPage compare against -1.
    return (lines[slot].size() + pageLines[slot] - 1) / pageLines[slot];
  }
  
  static boolean isLastPage()
  {
    return textRevealed && pageState[2] >= pageCount(2) - 1;
  }
  
  /**
   * Characters on the current page of a slot.
   */
  static int pageChars(int slot)
  {
    int n = 0;
    Vector v = lines[slot];
    int first = pageState[slot] * pageLines[slot];
    for (int i = first; (i < first + pageLines[slot]) && (i < v.size()); i++) {
      n += ((String)v.elementAt(i)).length();
    }
    return n;
  }
  
  /**
   * Splits the text into lines that fit w and pages of the lines that fit h, and shows the first
   * page. With reveal the prompt's characters appear a few a frame, until textRevealed.
   */
  static void layoutText(String text, int x, int y, int w, int h, int slot, boolean reveal)
  {
    lines[slot] = splitLines(text, w);
    // At least one line a page, even when h is smaller than the font height.
    pageLines[slot] = Math.max(1, h / font.getHeight());
    pageState[slot] = 0;
    // textRevealed is one flag, not one per slot, so laying out any slot sets it.
    textRevealed = !reveal;
    if (slot == 2)
    {
      revealed = 0;
      lastPageShown = isLastPage();
    }
  }
  
  /**
   * Breaks at '\n' and before any character that would cross w.
   */
  static Vector splitLines(String s, int w)
  {
    Vector v = new Vector();
    int start = 0;
    int width = 0;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\n')
      {
        v.addElement(s.substring(start, i));
        start = i + 1;
        width = 0;
      }
      else
      {
        // The i > start test keeps at least one character on a line, so a character wider than w
        // still moves the scan forward.
        if ((width + font.charWidth(c) > w) && (i > start))
        {
          // A closing mark does not start a line: it takes the character before it along.
          int end = (i - 1 > start) && ("，。！？：；、）”…".indexOf(c) >= 0) ? i - 1 : i;
          v.addElement(s.substring(start, end));
          start = end;
          // The new line's width starts with whatever was carried over. With 16 px characters and
          // w 48, "ABC。" breaks at the mark: the line "AB" is closed, "C" is carried (16 px), and
          // then the mark adds 16 to make 32.
          width = font.substringWidth(s, end, i - end);
        }
        width += font.charWidth(c);
      }
    }
    // The remainder is always added, so the result has at least one line: an empty string gives
    // one empty line, and a trailing '\n' gives a trailing empty line.
    v.addElement(s.substring(start));
    return v;
  }
  
  /**
   * Draws the current page of a slot laid out by layoutText; with reveal only the characters
   * revealed so far.
   */
  static void drawPage(Graphics g, String text, int x, int y, int w, int h, int color, int color2, int slot, boolean reveal, int[] state)
  {
    Vector v = lines[slot];
    int n = pageLines[slot];
    int first = state[slot] * n;
    // left is the character budget of the reveal. With 7 revealed and lines of 5, the first line
    // is drawn whole, the second as 2 characters, and the loop then stops.
    int left = reveal ? revealed : Integer.MAX_VALUE;
    for (int i = first; (i < first + n) && (i < v.size()) && (left > 0); i++)
    {
      String s = (String)v.elementAt(i);
      if (s.length() > left) {
        s = s.substring(0, left);
      }
      left -= s.length();
      // Anchor 20 is TOP | LEFT; each line sits one font height below the one before.
      drawOutlined(g, s, x, y + (i - first) * font.getHeight(), 20, color, color2, 1);
    }
  }
  
  /**
   * Draws the text wrapped to the screen less the margin x on both sides, from y downwards. Once
   * the last line is above the top of the screen, GameCanvas.scrollDone ends the scroll.
   */
  static void drawWrapped(Graphics g, String s, int x, int y, int width)
  {
    if (s != wrappedText)
    {
      wrappedText = s;
      // The lines are split to the width left after the margin x on both sides, and drawing starts
      // at x.
      wrappedLines = splitLines(s, width - 2 * x);
    }
    int lh = font.getHeight();
    for (int i = 0; i < wrappedLines.size(); i++) {
      drawOutlined(g, (String)wrappedLines.elementAt(i), x, y + i * lh, 20, 16777215, 0, 1);
    }
    // The test is on the bottom of the whole block of text, not the first line.
    if (y + wrappedLines.size() * lh < 0) {
      GameCanvas.scrollDone = true;
    }
  }
  
  static void loadImages()
    throws IOException
  {
    // Only these five slots of images are filled; the others stay null.
    int[] ids = { 1, 2, 4, 12, 23 };
    for (int i = 0; i < ids.length; i++) {
      images[ids[i]] = Image.createImage("/res/" + ids[i] + ".png");
    }
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  }
  
  /**
   * Reads res/text.txt (UTF-8). A line is "T<n>=text" (text), "S<n>=text" (storyText), "H=text"
   * (a line of the help) or "A=text" (a line of the about text); "\n" in a text breaks the line.
   * Blank lines and lines starting with '#' are skipped.
   */
  static void loadTexts()
    throws IOException
  {
    InputStreamReader in = new InputStreamReader(openResource("/res/text.txt"), "UTF-8");
    StringBuffer all = new StringBuffer();
    char[] buf = new char[512];
    int n;
    // read returns -1 at the end of the stream, which ends the loop.
    while ((n = in.read(buf)) > 0) {
      all.append(buf, 0, n);
    }
    in.close();
    // The extra '\n' makes the last line count even when the file does not end with one.
    all.append('\n');
    StringBuffer help = new StringBuffer();
    StringBuffer about = new StringBuffer();
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < all.length(); i++)
    {
      char c = all.charAt(i);
      if (c != '\n')
      {
        // '\r' is dropped, so files with CRLF line ends give the same keys and texts.
        if (c != '\r') {
          line.append(c);
        }
        continue;
      }
      String s = line.toString();
      line.setLength(0);
      int eq = s.indexOf('=');
      // eq < 1 also skips blank lines (no '=') and lines that start with '='.
      if ((eq < 1) || (s.charAt(0) == '#')) {
        continue;
      }
      // Only the first '=' splits the line, so later '=' signs stay in the value.
      String value = unescape(s.substring(eq + 1));
      switch (s.charAt(0))
      {
      // Any key whose first character is 'H' or 'A' goes to the help or about text, whatever
      // follows that character.
      case 'H': 
        addLine(help, value);
        break;
      case 'A': 
        addLine(about, value);
        break;
      default: 
        // "T12=..." is stored under "T12" and read by text(12). A key that appears twice keeps its
        // last value.
        texts.put(s.substring(0, eq), value);
      }
    }
    helpText = help.toString();
    aboutText = about.toString();
  }
  
  static void addLine(StringBuffer b, String s)
  {
    // Lines are joined with '\n' only between them, never before the first.
    if (b.length() > 0) {
      b.append('\n');
    }
    b.append(s);
  }
  
  static String unescape(String s)
  {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // Only a backslash directly followed by 'n' is replaced; any other backslash, including a
      // trailing one, is copied as it is.
      if ((c == '\\') && (i + 1 < s.length()) && (s.charAt(i + 1) == 'n'))
      {
        c = '\n';
        i++;
      }
      b.append(c);
    }
    return b.toString();
  }
  
  static DataInputStream openResource(String path)
  {
    return new DataInputStream(GameCanvas.class.getResourceAsStream(path));
  }
  
  /**
   * Nothing needs setting up once the back buffer exists.
   */
  static void prepareScreen() {}
  
  /**
   * The screens use no palette; -1, the only value passed, keeps the default colours.
   */
  static void setPalette(int palette) {}
  
  /**
   * A fade of time * 3 frames, out (the curtain closes) or in (it opens); 0 is done at once.
   * Kind 2, the only one used, is the curtain.
   */
  static void startFade(int time, boolean in, int kind, int color)
  {
    // time 2 gives a fade of 6 frames.
    fadeFrames = time * 3;
    fadeCount = 0;
    fadeIn = in;
    fadeColor = color;
    // The same flag also stops the player's input in MapObject.beginUpdate while the curtain
    // moves.
    inMapTransition = true;
  }
  
  static boolean isFadeDone()
  {
    // A fade of 0 frames counts as done at once.
    return fadeCount >= fadeFrames;
  }
  
  static void endFade()
  {
    inMapTransition = false;
  }
  
  static void setDrawMode(int mode)
  {
    drawMode = mode;
  }
  
  static void resetStep()
  {
    tutorialStep = 0;
  }
  
  static boolean isNear(int x1, int y1, int x2, int y2, int dx, int dy)
  {
    // Both bounds are inclusive: points exactly dx apart are still near.
    return (Math.abs(x1 - x2) <= dx) && (Math.abs(y1 - y2) <= dy);
  }
  
  /**
   * cellRect becomes the centre point of cell (cx, cy) of a w x h grid, in pixels.
   */
  static void setCell(int cx, int cy, int w, int h, int layer)
  {
    cellRect.setPosition(cx * w + w / 2, cy * h + h / 2);
  }
  
  /**
   * cellRect becomes the cell of a w x h grid that holds the pixel (px, py).
   */
  static TextRect cellAt(int px, int py, int w, int h, int layer)
  {
    cellRect.setPosition(cellOf(px, w), cellOf(py, h));
    return cellRect;
  }
  
  /**
   * The floor of v / size, also for negative v.
   */
  static int cellOf(int v, int size)
  {
    // Java division truncates towards zero, so a negative v is shifted first. With v -1 and size
    // 32, (-1 - 32 + 1) / 32 = -1, where -1 / 32 would give 0.
    return v >= 0 ? v / size : (v - size + 1) / size;
  }
  
  static int wrap(int v, int size)
  {
    // For negative v too: wrap(-1, 5) is (-1 + 5) % 5 = 4.
    return (v % size + size) % size;
  }
  
  static boolean contains(int x, int y, int rx, int ry, int rw, int rh)
  {
    // A half-open box: rx + rw and ry + rh lie outside.
    return (x >= rx) && (x < rx + rw) && (y >= ry) && (y < ry + rh);
  }
  
  /**
   * Moves the rectangle n cells in direction dir (DIR_X/DIR_Y).
   */
  static void moveRect(TextRect rect, int dir, int n)
  {
    // With dir 3 and n 2, x goes down by 2 and y stays the same.
    rect.setPosition(rect.x + DIR_X[dir] * n, rect.y + DIR_Y[dir] * n);
  }
  
  /**
   * An object's direction code is already the moveRect direction: 0 none, 1 up, 2 down, 3 left,
   * 4 right, the order of the key codes.
   */
  static int directionOf(int direction)
  {
    return direction;
  }
  
  /**
   * Soft-key hints in the bottom corners. Ids: 0 nothing, 1 "confirm" (text 14), 2 an up/down
   * arrow above the corner (up and down change the row), 3 "back" (text 16).
   */
  static void drawSoftKeys(int left, int right)
  {
    // The left id is drawn at side 0 and the right id at side 2.
    drawSoftKeyId(0, left);
    drawSoftKeyId(2, right);
  }
  
  static void drawSoftKeyId(int side, int id)
  {
    Graphics g = GameCanvas.currentGraphics;
    if (id == 2)
    {
      // The arrow sits 8 px inside the chosen edge and just above the bottom text line. It is two
      // triangles, one pointing up above y and one pointing down below it.
      int x = side == 0 ? 8 : screenSizes[4] - 8;
      int y = screenSizes[5] - screenSizes[7] - 9;
      g.setColor(16777215);
      g.fillTriangle(x - 4, y - 2, x + 4, y - 2, x, y - 6);
      g.fillTriangle(x - 4, y + 2, x + 4, y + 2, x, y + 6);
    }
    else if (id != 0)
    {
      // Id 1 reads text 14 and id 3 reads text 16.
      drawSoftKey(g, side, text(13 + id), false);
    }
  }
  
  /**
   * A label at the bottom: side 0 left, 1 centre, 2 right.
   */
  static void drawSoftKey(Graphics g, int side, String label, boolean highlight)
  {
    // These are the anchors BOTTOM | LEFT, BOTTOM | HCENTER and BOTTOM | RIGHT of Graphics.
    int anchor = side == 0 ? 36 : side == 1 ? 33 : 40;
    // x is 2, 2 + (w - 4) / 2 or w - 2; for a width of 240 that is 2, 120 and 238. A highlighted
    // label is yellow, the others white.
    drawOutlined(g, label, 2 + side * (screenSizes[4] - 4) / 2, screenSizes[5] - 1, anchor, highlight ? 16776960 : 16777215, 0, 1);
  }
  
  /**
   * Text with an outline `width` px thick in the outline colour.
   */
  static void drawOutlined(Graphics g, String s, int x, int y, int anchor, int color, int outline, int width)
  {
    // With width 1 the outline takes the 8 surrounding offsets. The main text is drawn last so it
    // stays on top, making 9 drawString calls in all.
    for (int dx = -width; dx <= width; dx++) {
      for (int dy = -width; dy <= width; dy++) {
        if ((dx != 0) || (dy != 0)) {
          drawString(g, s, x + dx, y + dy, anchor, outline, width);
        }
      }
    }
    drawString(g, s, x, y, anchor, color, width);
  }
  
  /**
   * Plain text in the game font; width is the outline width of drawOutlined and unused here.
   */
  static void drawString(Graphics g, String s, int x, int y, int anchor, int color, int width)
  {
    g.setFont(font);
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }
  
  static void setText(StringBuffer buffer, String s)
  {
    buffer.setLength(0);
    buffer.append(s);
  }
  
  /**
   * Draws animation id at (x, y) through baseSprite; 33, the music icon, is musicIcon, whose
   * animation (28 off, 29 on) the settings screen keeps up to date. The last argument is 1 for
   * the left arrow (34) and 0 otherwise; the sheet holds both arrows, so it needs no flip.
   */
  static void drawFrame(int id, int x, int y, int side)
  {
    Sprite s = id == 33 ? musicIcon : baseSprite;
    // setAnimation is only called when baseSprite shows another animation; musicIcon is never
    // switched here.
    if ((s == baseSprite) && (s.animId != id)) {
      s.setAnimation(id);
    }
    s.setPosition(x, y);
    s.draw();
  }
}
