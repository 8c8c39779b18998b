// Stand-in for the Nokia UI API's FullCanvas, which no registry serves. It is a plain MIDP 2.0
// Canvas in full-screen mode, so the soft keys reach keyPressed as -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas
  extends Canvas
{
  /**
   * Commands stay allowed here; Nokia's FullCanvas throws on addCommand.
   */
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
