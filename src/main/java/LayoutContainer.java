import java.io.DataInputStream;
import java.io.IOException;

public class LayoutContainer extends LayoutNode {
  public LayoutNode firstChild;
  public LayoutNode lastChild;
  public int layoutMode;
  public boolean autoSize;
  public int childCount;
  public int spacing;
  public Rect bounds2;
  public Rect contentBounds;
  public Rect extraBounds;
  public boolean attached;
  private Rect tmpRect;

  public LayoutContainer(GameCanvas canvas, int layoutMode) {
    super(canvas);

    bounds2 = new Rect();
    contentBounds = new Rect();
    extraBounds = new Rect();
    new Rect();
    new Rect();
    tmpRect = new Rect();
    this.layoutMode = layoutMode;

    tagId = 0;
  }

  public void dispose() throws IOException {
    deactivate();
    removeAll();
  }

  public final void setSize(int width, int height) {
    super.setSize(width, height);
    for (LayoutNode child = firstChild; child != null; child = child.prevSibling) {
      child.layout();
    }
    layoutChildren();
    if (attached) {
      pieces.queueLayout(this);
    }
  }

  public final void setPosition(int x, int y) {
    super.setPosition(x, y);
    for (LayoutNode child = firstChild; child != null; child = child.prevSibling) {
      child.layout();
    }
    layoutChildren();
    if (attached) {
      pieces.queueLayout(this);
    }
  }

  public void paint(Graphics graphics) {
    super.paint(graphics);
    graphics.translate(stringTable2.a, stringTable2.b);
    graphics.translate(textInput.a, textInput.b);
    if (childCount > 0) {
      paintChildren(graphics);
    }
    graphics.translate(-textInput.a, -textInput.b);
    graphics.translate(-stringTable2.a, -stringTable2.b);
  }

  public void onTick(int time) throws IOException {
  }

  public int measureItem(int index) throws IOException {
    return 100;
  }

  public final void setSpacing(int spacing) {
    if (this.spacing != spacing) {
      this.spacing = spacing;
      layoutChildren();
    }
  }

  public final void addChild(LayoutNode child) {
    if (child == null) {
      return;
    }

    child.nextSibling = lastChild;
    child.prevSibling = null;
    if (lastChild != null) {
      lastChild.prevSibling = child;
    }
    lastChild = child;
    if (firstChild == null) {
      firstChild = child;
    }
    child.parent = this;
    childCount++;
    layoutChildren();
  }

  public final void removeChild(LayoutNode child) {
    if (child == null) {
      return;
    }

    if (firstChild == child) {
      firstChild = child.prevSibling;
      if (firstChild != null) {
        firstChild.nextSibling = null;
      }
    } else {
      child.nextSibling.prevSibling = child.prevSibling;
    }
    if (lastChild == child) {
      lastChild = child.nextSibling;
      if (lastChild != null) {
        lastChild.prevSibling = null;
      }
    } else {
      child.prevSibling.nextSibling = child.nextSibling;
    }
    child.parent = null;
    childCount--;
  }

  public final void removeAll() {
    while (firstChild != null) {
      LayoutNode child = firstChild;
      firstChild = child.prevSibling;
      child.parent = null;
      child.prevSibling = null;
      child.nextSibling = null;
      if (child instanceof LayoutContainer) {
        ((LayoutContainer)child).removeAll();
      }
    }
    lastChild = null;
    childCount = 0;
  }

  public boolean isSelectable(int index) throws IOException {
    return false;
  }

  public boolean onKeyDown(int source, int key) throws IOException {
    return false;
  }

  public boolean onKeyUp(int source, int key) throws IOException {
    return false;
  }

  public final void invalidate() {
    propagateBounds(null);
  }

  public final void globalToLocal(Rect result, Rect m) {
    result.a = m.a - getLeft() - getPadLeft();
    result.b = m.b - getTop() - getPadTop();
    result.c = m.c;
    result.d = m.d;
  }

  public final void localToGlobal(Rect result, Rect m) {
    result.a = m.a + getLeft() + getPadLeft();
    result.b = m.b + getTop() + getPadTop();
    result.c = m.c;
    result.d = m.d;
  }

  public final void layoutChildren() {
    switch (layoutMode) {
    case 1:
      int y = 0;
      for (LayoutNode child = firstChild; child != null; child = child.prevSibling) {
        child.setLocation(child.getLeft(), y);
        y += child.getHeight() + spacing;
      }
      break;
    case 2:
      int x = 0;
      for (LayoutNode child = firstChild; child != null; child = child.prevSibling) {
        child.setLocation(x, child.getTop());
        x += child.getWidth() + spacing;
      }
      break;
    }
  }

  public final void pack() {
    int minX = 5000;
    int minY = 5000;
    for (LayoutNode child = firstChild; child != null; child = child.prevSibling) {
      minX = Math.min(minX, child.getLeft());
      minY = Math.min(minY, child.getTop());
    }
    if (minX != 0 || minY != 0) {
      for (LayoutNode child = firstChild; child != null; child = child.prevSibling) {
        child.move(-minX, -minY);
      }
    }
    int maxW = 0;
    int maxH = 0;
    for (LayoutNode child = firstChild; child != null; child = child.prevSibling) {
      int cx = child.getLeft() + child.getWidth();
      int cy = child.getTop() + child.getHeight();
      maxW = Math.max(maxW, cx);
      maxH = Math.max(maxH, cy);
    }
    setPosition(maxW, maxH);
    layout();
    if (attached) {
      pieces.queueLayout(this);
    } else {
      propagateClip(null);
    }
  }

  public final LayoutNode getChild(int index) {
    LayoutNode child;
    int n;
    for (child = firstChild, n = 0; n < index && child != null; n++) {
      child = child.prevSibling;
    }
    return child;
  }

  public final LayoutNode findById(int id) {
    for (LayoutNode child = firstChild; child != null; child = child.prevSibling) {
      if (id == child.uid) {
        return child;
      }
    }
    for (LayoutNode child = firstChild; child != null; child = child.prevSibling) {
      if (child.tagId == 0) {
        LayoutNode found;
        if ((found = ((LayoutContainer)child).findById(id)) != null) {
          return found;
        }
      }
    }
    return null;
  }

  public final void propagateBounds(Rect clip) {
    // copy clip, or fall back to stringTable2
    // offset by current position + padding
    LayoutContainer n = this;
    if (clip != null) {
      tmpRect.copyFrom(clip);
      tmpRect.a += n.getLeft() + n.getPadLeft();
      tmpRect.b += n.getTop() + n.getPadTop();
    } else {
      tmpRect.copyFrom(stringTable2);
    }
    // walk up to root, accumulating parent offsets
    while (n.parent != null) {
      tmpRect.a += n.parent.getLeft() + n.parent.getPadLeft();
      tmpRect.b += n.parent.getTop() + n.parent.getPadTop();
      n = n.parent;
    }
    if (n.attached) {
      pieces.queueBounds(n, tmpRect);
    }
  }

  private void propagateClip(Rect clip) {
    LayoutContainer n = this;
    if (clip != null) {
      tmpRect.copyFrom(clip);
      tmpRect.a += n.getLeft() + n.getPadLeft();
      tmpRect.b += n.getTop() + n.getPadTop();
    } else {
      tmpRect.copyFrom(stringTable2);
    }
    while (n.parent != null) {
      tmpRect.a += n.parent.getLeft() + n.parent.getPadLeft();
      tmpRect.b += n.parent.getTop() + n.parent.getPadTop();
      n = n.parent;
    }
    if (n.attached) {
      pieces.queueClip(n, tmpRect);
    }
  }

  public final void readHeader(DataInputStream stream) throws IOException {
    // reads mode, spacing and autoSize

    layoutMode = (int)stream.readShort( );
    spacing = (int)stream.readShort( );
    autoSize = stream.readBoolean();
  }

  public void readExtra(DataInputStream stream) throws IOException {
    readHeader(stream);
    for (short childId = stream.readShort(); childId != -1; childId = stream.readShort()) {
      LayoutNode child = pieces.createNode((int)childId);
      child.readFrom(stream);
      addChild(child);
    }
  }

  public void onCreate() throws IOException {
    // use explicit size from data if available
    if (textInput.c > 0 && textInput.d > 0) {
      setPosition(textInput.c, textInput.d);
    } else {
      // build size from stringTable2 + screen/parent
      int width = stringTable2.c;
      int height = stringTable2.d;
      if (stringTable2.c <= 0) {
        if (parent != null && parent.getInnerWidth() > 0) {
          width += parent.getInnerWidth();
        } else {
          width += pieces.screenWidth();
        }
      }
      if (stringTable2.d <= 0) {
        if (parent != null && parent.getInnerHeight() > 0) {
          height += parent.getInnerHeight();
        } else {
          height += pieces.screenHeight();
        }
      }
      setSize(width, height);
    }
    // activate resizable children
    for (LayoutNode child = firstChild; child != null; child = child.prevSibling) {
      if (child.resizable) {
        child.activate();
        child.layout();
      }
    }
    if (autoSize) {
      pack();
    }
  }

  public void onDestroy() throws IOException {
    for (LayoutNode child = firstChild; child != null; child = child.prevSibling) {
      child.deactivate();
    }
  }

  private void paintChildren(Graphics g) {
    // iterate the linked list
    int baseX = g.a;
    int baseY = g.b;
    for (LayoutNode child = lastChild; child != null; child = child.nextSibling) {
      // skip invisible/inactive
      if (!child.enabled || !child.active) continue;
      // compute child region into extraBounds
      extraBounds.a = baseX + child.getLeft();
      extraBounds.b = baseY + child.getTop();
      extraBounds.c = child.getWidth();
      extraBounds.d = child.getHeight();
      // save g state, test intersection, paint if visible, restore
      g.save();
      if (g.clipIntersects(extraBounds)) {
        child.paint(g);
      }
      g.restore();
    }
  }
}
