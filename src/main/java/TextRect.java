/**
 * A plain rectangle. For map objects x and y are cells or world pixels; anchor is the Graphics
 * anchor the owner draws with (0 means the default, top-left).
 */
public class TextRect
{
  int x;
  int y;
  int width;
  int height;
  /**
   * Sprite tests only its Graphics.TOP bit.
   */
  int anchor;
  
  void set(int x, int y, int w, int h)
  {
    // Leaves anchor as it was.
    this.x = x;
    this.y = y;
    width = w;
    height = h;
  }
  
  void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
  
  void setSize(int w, int h)
  {
    width = w;
    height = h;
  }
  
  boolean isAt(int x, int y)
  {
    return (this.x == x) && (this.y == y);
  }
  
  boolean matches(TextRect other)
  {
    // Compares positions only; width and height are ignored.
    return isAt(other.x, other.y);
  }
}
