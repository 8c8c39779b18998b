// Stand-in for the Nokia UI API's Sound, which no registry serves. It keeps the state a player of
// the melody would have (playing after play, stopped after stop); it plays no audio.
package com.nokia.mid.sound;

public class Sound
{
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;
  public static final int SOUND_UNINITIALIZED = 3;
  public static final int FORMAT_TONE = 1;
  private int state;
  
  public Sound(byte[] data, int type)
  {
    state = ((data != null) && (type == FORMAT_TONE)) ? SOUND_STOPPED : SOUND_UNINITIALIZED;
  }
  
  /**
   * Ignores loop and stays playing until stop; Nokia's Sound stops when the melody ends.
   */
  public void play(int loop)
  {
    if (state != SOUND_UNINITIALIZED) {
      state = SOUND_PLAYING;
    }
  }
  
  public void stop()
  {
    if (state != SOUND_UNINITIALIZED) {
      state = SOUND_STOPPED;
    }
  }
  
  public int getState()
  {
    return state;
  }
}
