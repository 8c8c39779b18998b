/*
 * Parses the animation table once, when the class loads, and keeps one image for all sprites; each
 * instance then tracks one animation row and its current frame. setAnimation copies the row's
 * sizes into the instance, and setPosition and draw recompute the placement through updateBounds.
 * draw both paints and advances the frame, so the number of draw calls sets the animation's pace.
 * A play-once animation ends in setFrame(1), which freezes it on its last frame and raises
 * animDone for callers to poll.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated frame of the one sprite sheet, res/sprite.png. res/sprite.txt holds one line per
 * animation: id frames loop w h ox oy cx cy cw ch sx sy ('#' starts a comment line). Frames advance
 * one per draw().
 */
public class Sprite
{
  static Image sheetImage;
  /** The line of each animation id, indexed like the file's columns (0 is the id). */
  static int[][] animations = new int[100][];
  TextRect pos = new TextRect();
  int width;
  int height;
  int drawX;
  int drawY;
  int contentX;
  int contentY;
  int contentWidth;
  int contentHeight;
  int animId;
  boolean animDone;
  boolean playing;
  int[] animation;
  int frame;
  boolean looping;
  
  static
  {
    try
    {
      sheetImage = Image.createImage("/res/sprite.png");
      InputStream in = Sprite.class.getResourceAsStream("/res/sprite.txt");
      // Numbers are built digit by digit, and any other character ends one, so a '-' cannot make a
      // value negative. A line counts only if exactly 13 numbers have been read when its newline
      // arrives.
      int[] row = new int[13];
      int count = 0;
      int value = 0;
      boolean inNumber = false;
      boolean comment = false;
      for (int c = in.read(); c >= 0; c = in.read())
      {
        if (c == '#') {
          comment = true;
        }
        if ((!comment) && (c >= '0') && (c <= '9'))
        {
          value = value * 10 + c - '0';
          inNumber = true;
        }
        else if (inNumber)
        {
          row[count++] = value;
          value = 0;
          inNumber = false;
        }
        if (c == '\n')
        {
          // Short lines and comment lines are dropped, and a last line without a newline is never
          // stored.
          if (count == 13)
          {
            animations[row[0]] = row;
            row = new int[13];
          }
          count = 0;
          comment = false;
        }
      }
      in.close();
    }
    catch (Exception ex) {}
  }
  
  public Sprite(int sheet, int anim)
  {
    setAnimation(anim);
  }
  
  /**
   * Starts animation anim at its first frame and takes its size and content rectangle.
   */
  void setAnimation(int anim)
  {
    animId = anim;
    // The id must have a row in sprite.txt. The row array itself is kept, so every sprite on one
    // animation reads the same array.
    animation = animations[anim];
    frame = 0;
    animDone = false;
    playing = true;
    looping = animation[2] == 1;
    width = animation[3];
    height = animation[4];
    contentWidth = animation[9];
    contentHeight = animation[10];
    updateBounds();
  }
  
  /**
   * 0 restarts at the first frame; any other value rests on the last frame.
   */
  void setFrame(int frame)
  {
    playing = frame == 0;
    animDone = !playing;
    this.frame = playing ? 0 : animation[1] - 1;
  }
  
  void setPosition(int x, int y)
  {
    pos.setPosition(x, y);
    updateBounds();
  }
  
  /**
   * Paints the current frame at (drawX, drawY), in world coordinates in draw mode 2, then
   * advances it. A play-once animation stops on its last frame and sets animDone.
   */
  void draw()
  {
    updateBounds();
    int x = drawX;
    int y = drawY;
    if (Game.drawMode == 2)
    {
      x += GameCanvas.viewportOffset.x - GameCanvas.cameraRect.x;
      y += GameCanvas.viewportOffset.y - GameCanvas.cameraRect.y;
    }
    Graphics g = GameCanvas.currentGraphics;
    g.setClip(x, y, width, height);
    // Clipped to one frame, the whole sheet is shifted so that this frame's column lands at x.
    // With sx 32, frame 2 and width 16, the sheet is drawn at x - 64. Anchor 20 is Graphics.TOP |
    // Graphics.LEFT.
    g.drawImage(sheetImage, x - animation[11] - frame * width, y - animation[12], 20);
    // The clip is reset so that later drawing is not confined to this frame.
    g.setClip(0, 0, Game.screenSizes[4], Game.screenSizes[5]);
    if (playing)
    {
      if (frame < animation[1] - 1) {
        frame++;
      } else if (looping) {
        frame = 0;
      } else {
        setFrame(1);
      }
    }
  }
  
  void restart()
  {
    // Re-reading the row also resets looping to the file's value, which undoes setPlayMode.
    setAnimation(animId);
  }
  
  /**
   * Recomputes drawX/drawY and the content rectangle from pos. A pos anchor with Graphics.TOP
   * puts the top edge at pos.y.
   */
  void updateBounds()
  {
    drawX = pos.x - animation[5];
    // Example: with ox 8 and oy 16 at pos (40, 100), drawX is 32 and drawY is 84, or 100 when the
    // anchor has the TOP bit.
    drawY = (pos.anchor & Graphics.TOP) != 0 ? pos.y : pos.y - animation[6];
    contentX = drawX + animation[7];
    contentY = drawY + animation[8];
  }
  
  /**
   * Shows frame n of the animation and stops there.
   */
  void selectFrame(int frame)
  {
    // animDone is left as it was, so a frame held this way is not reported as done.
    this.frame = frame;
    playing = false;
  }
  
  /**
   * 1 plays the current animation once, 0 loops it.
   */
  void setPlayMode(int mode)
  {
    // Does not restart the animation; the new mode takes effect when draw reaches the last frame.
    looping = mode == 0;
  }
}
