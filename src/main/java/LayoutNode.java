/*
 * Defines a layout tree node that loads its geometry and style from a binary stream and keeps two
 * rectangles in step: outer bounds and the inner content area inside padding and an optional
 * one-pixel border. setSize and setInnerSize each derive one rectangle from the other and then
 * call layout. layout places the node using alignment and pivot rules against the parent's inner
 * area, the screen or the previous sibling. It then asks the parent to lay out its children.
 * activate and deactivate wrap the onCreate and onDestroy hooks and track the active flag that
 * setStyle checks.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class LayoutNode {
  /**
   * Both kind and typeId start at -1; subclasses such as MediaScreen assign their own typeId.
   */
  public int kind;
  public int typeId;
  public GameCanvas canvas;
  public LayoutNode previous;
  public LayoutNode next;
  public LayoutContainer parent;
  /**
   * Content area: x and y are its offset inside bounds (padding plus one pixel when style bit 2 is
   * set), width and height its size.
   */
  public Rect inner = new Rect();
  /**
   * x and y are relative to the parent's inner area (see getX); width and height include padding
   * and border.
   */
  public Rect bounds = new Rect();
  public int padX;
  public int padY;
  public int fillColor;
  public int outlineColor;
  public int tag;
  /**
   * Bit 1 makes paint fill bounds with fillColor; bit 2 draws an outline and reserves one pixel
   * per side for it in the size methods.
   */
  public int style;
  public int offsetX;
  public int offsetY;
  public int data;
  public boolean enabled;
  public boolean autoActivate;
  public boolean active;
  /**
   * 0 leaves the coordinate untouched; 2 and 3 anchor to the centre or far edge of the parent's
   * inner area (the screen when there is no parent); 4, 5 and 6 anchor to the previous sibling's
   * start, centre or end.
   */
  public int alignX;
  public int alignY;
  /**
   * 0 picks the pivot from the alignment, 2 uses the node's centre and 3 its far edge; any other
   * value pivots at the near edge.
   */
  public int pivotX;
  public int pivotY;

  public LayoutNode(GameCanvas canvas) {
    this.canvas = canvas;
    this.kind = -1;
    this.typeId = -1;
    // Defaults for nodes built in code; readFrom overwrites both flags.
    this.autoActivate = true;
    this.enabled = true;
    this.inner.clear();
    this.bounds.clear();
  }

  /**
   * The read order is the stream format: each call consumes a fixed number of bytes, so moving one
   * read shifts every field after it. inner.x and inner.y are not stored and come from the next
   * setSize or setInnerSize. Subclasses read their own fields in readExtra, after the common ones.
   */
  public final void readFrom(DataInputStream stream) throws IOException {
    this.tag = stream.readInt();
    this.bounds.x = stream.readShort();
    this.bounds.y = stream.readShort();
    this.bounds.width = stream.readShort();
    this.bounds.height = stream.readShort();
    this.inner.width = stream.readShort();
    this.inner.height = stream.readShort();
    this.padX = stream.readShort();
    this.padY = stream.readShort();
    this.style = stream.readInt();
    this.fillColor = stream.readInt();
    this.outlineColor = stream.readInt();
    this.data = stream.readInt();
    this.enabled = stream.readBoolean();
    this.alignX = stream.readShort();
    this.alignY = stream.readShort();
    this.pivotX = stream.readShort();
    this.pivotY = stream.readShort();
    this.offsetX = stream.readShort();
    this.offsetY = stream.readShort();
    this.autoActivate = stream.readBoolean();
    this.readExtra(stream);
  }

  public void readExtra(DataInputStream stream) throws IOException {
  }

  /**
   * The two style bits are checked independently, so both can apply; the fill goes first so the
   * outline stays on top.
   */
  public void paint(Renderer graphics) {
    if ((this.style & 1) != 0) {
      graphics.fillBox(this.bounds, this.fillColor);
    }

    if ((this.style & 2) != 0) {
      graphics.drawBorder(this.bounds, this.outlineColor);
    }

  }

  /**
   * onCreate runs while active is still false, so a setStyle call inside it does not resize the
   * node.
   */
  public final void activate() throws IOException {
    this.onCreate();
    this.active = true;
  }

  /**
   * active stays true while onDestroy runs and is cleared only after it returns.
   */
  public final void deactivate() throws IOException {
    this.onDestroy();
    this.active = false;
  }

  public void onCreate() throws IOException {
  }

  public void onDestroy() throws IOException {
  }

  /**
   * Returns the position relative to the parent's inner area, not the screen position; getX and
   * getY give that.
   */
  public final int getLeft() {
    return this.bounds.x;
  }

  public final int getTop() {
    return this.bounds.y;
  }

  public final int getWidth() {
    return this.bounds.width;
  }

  public final int getHeight() {
    return this.bounds.height;
  }

  /**
   * Offset of the content area from the node's own top-left corner.
   */
  public final int getPadLeft() {
    return this.inner.x;
  }

  public final int getPadTop() {
    return this.inner.y;
  }

  public final int getInnerWidth() {
    return this.inner.width;
  }

  public final int getInnerHeight() {
    return this.inner.height;
  }

  /**
   * Derives the content area from the outer size. Example with padX 3 and border bit set: width 50
   * gives inner.x 4 and inner.width 50 - 6 - 2 = 42. The closing layout also relays the parent.
   */
  public void setSize(int width, int height) {
    this.bounds.width = width;
    this.bounds.height = height;
    if ((this.style & 2) != 0) {
      this.inner.x = 1 + this.padX;
      this.inner.y = 1 + this.padY;
      this.inner.width = this.bounds.width - (this.padX << 1) - 2;
      this.inner.height = this.bounds.height - (this.padY << 1) - 2;
    } else {
      this.inner.x = this.padX;
      this.inner.y = this.padY;
      this.inner.width = this.bounds.width - (this.padX << 1);
      this.inner.height = this.bounds.height - (this.padY << 1);
    }

    this.layout();
  }

  /**
   * Inverse of setSize: with padX 3 and the border bit set, an inner width of 42 gives an outer
   * width of 42 + 6 + 2 = 50.
   */
  public void setInnerSize(int width, int height) {
    this.inner.width = width;
    this.inner.height = height;
    if ((this.style & 2) != 0) {
      this.inner.x = 1 + this.padX;
      this.inner.y = 1 + this.padY;
      this.bounds.width = this.inner.width + (this.padX << 1) + 2;
      this.bounds.height = this.inner.height + (this.padY << 1) + 2;
    } else {
      this.inner.x = this.padX;
      this.inner.y = this.padY;
      this.bounds.width = this.inner.width + (this.padX << 1);
      this.bounds.height = this.inner.height + (this.padY << 1);
    }

    this.layout();
  }

  /**
   * Adding or removing the border bit changes the outer size by two pixels per axis while the
   * inner size stays fixed. An inactive node keeps its rectangles until the next setSize or
   * setInnerSize.
   */
  public final void setStyle(int style) {
    this.style = style;
    if (this.active) {
      this.setInnerSize(this.inner.width, this.inner.height);
    }

  }

  /**
   * Does not call layout, and a later layout overwrites whichever axis has a non-zero alignment.
   */
  public final void move(int dx, int dy) {
    this.bounds.x += dx;
    this.bounds.y += dy;
  }

  public final void setLocation(int x, int y) {
    this.bounds.x = x;
    this.bounds.y = y;
  }

  /**
   * Screen x: adds each ancestor's position and content offset. Example: own x 5 inside a parent
   * at x 10 with inner.x 4 gives 19.
   */
  public final int getX() {
    int x = this.bounds.x;

    for(LayoutNode node = this.parent; node != null; node = node.parent) {
      x += node.bounds.x + node.inner.x;
    }

    return x;
  }

  public final int getY() {
    int y = this.bounds.y;

    for(LayoutNode node = this.parent; node != null; node = node.parent) {
      y += node.bounds.y + node.inner.y;
    }

    return y;
  }

  /**
   * Each axis is computed independently and only when its alignment is non-zero. Example: alignX
   * 2, pivotX 0, width 40, offsetX 0, parent inner width 100 gives pivot 20 and x = -20 + 50 = 30,
   * which centres the node.
   */
  public final void layout() {
    if (this.alignX != 0) {
      int pivot = 0;
      switch(this.pivotX) {
        case 0:
          switch(this.alignX) {
            case 2:
            case 5:
              pivot = this.bounds.width >> 1;
              break;
            case 3:
            case 4:
              pivot = this.bounds.width;
              break;
            default:
              break;
          }
          break;
        case 2:
          pivot = this.bounds.width >> 1;
          break;
        case 3:
          pivot = this.bounds.width;
          break;
        default:
          break;
      }

      // Starts from the pivot-shifted offset. For alignments 4 to 6 with no previous sibling, this
      // is the final value.
      this.bounds.x = -pivot + this.offsetX;
      switch(this.alignX) {
        case 2:
          if (this.parent != null) {
            this.bounds.x += this.parent.getInnerWidth() >> 1;
          } else {
            this.bounds.x += this.canvas.screenWidth() >> 1;
          }
          break;
        case 3:
          if (this.parent != null) {
            this.bounds.x += this.parent.getInnerWidth();
          } else {
            this.bounds.x += this.canvas.screenWidth();
          }
          break;
        case 4:
          if (this.previous != null) {
            this.bounds.x += this.previous.getLeft();
          }
          break;
        case 5:
          if (this.previous != null) {
            this.bounds.x += this.previous.getLeft() + (this.previous.getWidth() >> 1);
          }
          break;
        case 6:
          if (this.previous != null) {
            this.bounds.x += this.previous.getLeft() + this.previous.getWidth();
          }
          break;
        default:
          break;
      }
    }

    // Same rules as the horizontal pass, using heights, tops and screenHeight.
    if (this.alignY != 0) {
      int pivot = 0;
      switch(this.pivotY) {
        case 0:
          switch(this.alignY) {
            case 2:
            case 5:
              pivot = this.bounds.height >> 1;
              break;
            case 3:
            case 4:
              pivot = this.bounds.height;
              break;
            default:
              break;
          }
          break;
        case 2:
          pivot = this.bounds.height >> 1;
          break;
        case 3:
          pivot = this.bounds.height;
          break;
        default:
          break;
      }

      this.bounds.y = -pivot + this.offsetY;
      switch(this.alignY) {
        case 2:
          if (this.parent != null) {
            this.bounds.y += this.parent.getInnerHeight() >> 1;
          } else {
            this.bounds.y += this.canvas.screenHeight() >> 1;
          }
          break;
        case 3:
          if (this.parent != null) {
            this.bounds.y += this.parent.getInnerHeight();
          } else {
            this.bounds.y += this.canvas.screenHeight();
          }
          break;
        case 4:
          if (this.previous != null) {
            this.bounds.y += this.previous.getTop();
          }
          break;
        case 5:
          if (this.previous != null) {
            this.bounds.y += this.previous.getTop() + (this.previous.getHeight() >> 1);
          }
          break;
        case 6:
          if (this.previous != null) {
            this.bounds.y += this.previous.getTop() + this.previous.getHeight();
          }
          break;
        default:
          break;
      }
    }

    // Every layout ends by rearranging the parent's children, so resizing a node also updates its
    // siblings.
    if (this.parent != null) {
      this.parent.layoutChildren();
    }

  }
}
