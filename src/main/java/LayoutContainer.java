/*
 * Keeps child nodes in a doubly linked list from firstChild to lastChild, and lays them out,
 * paints them and passes size, bounds and clip updates up the tree. addChild appends a child and
 * re-runs layoutChildren: mode 1 stacks children vertically, mode 2 horizontally, and any other
 * mode leaves their positions alone. readExtra builds the children from a stream, and onCreate
 * then sizes the container, activates children and packs it when autoSize is set. Positions are
 * relative to the parent's content box, so the propagate methods add each ancestor's offsets, and
 * only an attached root queues the result.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class LayoutContainer extends LayoutNode {
  public LayoutNode firstChild;
  public LayoutNode lastChild;
  public int layoutMode;
  public boolean autoSize;
  public int childCount;
  public int spacing;
  public Rect spareBounds;
  public Rect contentBounds;
  public Rect childBounds;
  public boolean attached;
  private Rect tmpRect;

  public LayoutContainer(GameCanvas canvas, int layoutMode) {
    super(canvas);

    spareBounds = new Rect();
    contentBounds = new Rect();
    childBounds = new Rect();
    new Rect();
    new Rect();
    tmpRect = new Rect();
    this.layoutMode = layoutMode;

    // kind 0 marks a container, and findById relies on this mark to cast a child to
    // LayoutContainer before recursing into it.
    kind = 0;
  }

  public void dispose() throws IOException {
    deactivate();
    removeAll();
  }

  /**
   * Each child lays itself out against the new size first, then layoutChildren restacks the
   * children by their new sizes, and only an attached container asks the canvas for another layout
   * pass.
   */
  public final void setSize(int width, int height) {
    super.setSize(width, height);
    for (LayoutNode child = firstChild; child != null; child = child.next) {
      child.layout();
    }
    layoutChildren();
    if (attached) {
      canvas.queueLayout(this);
    }
  }

  public final void setInnerSize(int width, int height) {
    super.setInnerSize(width, height);
    for (LayoutNode child = firstChild; child != null; child = child.next) {
      child.layout();
    }
    layoutChildren();
    if (attached) {
      canvas.queueLayout(this);
    }
  }

  /**
   * Translating by bounds and then by the inner offset moves the origin to the content box, where
   * child coordinates are measured. The two translations are undone in reverse order, so the
   * caller's origin comes back even when there are no children.
   */
  public void paint(Renderer graphics) {
    super.paint(graphics);
    graphics.translate(bounds.x, bounds.y);
    graphics.translate(inner.x, inner.y);
    if (childCount > 0) {
      paintChildren(graphics);
    }
    graphics.translate(-inner.x, -inner.y);
    graphics.translate(-bounds.x, -bounds.y);
  }

  public void onTick(int time) throws IOException {
  }

  /**
   * Returns 100 at once, which is the same value ScrollMap's step-by-step override returns when
   * its last step ends.
   */
  public int loadNext(int step) throws IOException {
    return 100;
  }

  public final void setSpacing(int spacing) {
    if (this.spacing != spacing) {
      this.spacing = spacing;
      layoutChildren();
    }
  }

  /**
   * The child goes at the tail. paintChildren walks the list backward, so the child added first is
   * painted last. A null child is ignored.
   */
  public final void addChild(LayoutNode child) {
    if (child == null) {
      return;
    }

    child.previous = lastChild;
    child.next = null;
    if (lastChild != null) {
      lastChild.next = child;
    }
    lastChild = child;
    if (firstChild == null) {
      firstChild = child;
    }
    child.parent = this;
    childCount++;
    layoutChildren();
  }

  /**
   * Unlinks the child in constant time through its own links. The child must be in this list,
   * because the previous link of a non-first child and the next link of a non-last child are
   * dereferenced. Unlike addChild, this does not relayout the siblings.
   */
  public final void removeChild(LayoutNode child) {
    if (child == null) {
      return;
    }

    if (firstChild == child) {
      firstChild = child.next;
      if (firstChild != null) {
        firstChild.previous = null;
      }
    } else {
      child.previous.next = child.next;
    }
    if (lastChild == child) {
      lastChild = child.previous;
      if (lastChild != null) {
        lastChild.next = null;
      }
    } else {
      child.next.previous = child.previous;
    }
    child.parent = null;
    childCount--;
  }

  /**
   * Takes children off the front one at a time, clears their links and empties nested containers
   * recursively. lastChild and childCount are reset only after the loop ends.
   */
  public final void removeAll() {
    while (firstChild != null) {
      LayoutNode child = firstChild;
      firstChild = child.next;
      child.parent = null;
      child.next = null;
      child.previous = null;
      if (child instanceof LayoutContainer) {
        ((LayoutContainer)child).removeAll();
      }
    }
    lastChild = null;
    childCount = 0;
  }

  public boolean onCommand(int command) throws IOException {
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

  /**
   * Subtracts this container's left, top and padding, which turns a rectangle in the parent's
   * space into one in this container's content space; localToGlobal adds them back. Each field is
   * read before it is written, so result may be rect itself.
   */
  public final void globalToLocal(Rect result, Rect rect) {
    result.x = rect.x - getLeft() - getPadLeft();
    result.y = rect.y - getTop() - getPadTop();
    result.width = rect.width;
    result.height = rect.height;
  }

  public final void localToGlobal(Rect result, Rect rect) {
    result.x = rect.x + getLeft() + getPadLeft();
    result.y = rect.y + getTop() + getPadTop();
    result.width = rect.width;
    result.height = rect.height;
  }

  /**
   * Each child's top (mode 1) or left (mode 2) becomes the sum of the earlier children's extents
   * plus spacing, and the other axis is kept. With spacing 2 and heights 10 and 20, the tops are 0
   * and 12, and a third child would go at 34. Sizes never change here.
   */
  public final void layoutChildren() {
    switch (layoutMode) {
    case 1:
      int y = 0;
      for (LayoutNode child = firstChild; child != null; child = child.next) {
        child.setLocation(child.getLeft(), y);
        y += child.getHeight() + spacing;
      }
      break;
    case 2:
      int x = 0;
      for (LayoutNode child = firstChild; child != null; child = child.next) {
        child.setLocation(x, child.getTop());
        x += child.getWidth() + spacing;
      }
      break;
    }
  }

  /**
   * Moves all children so that the smallest left and the smallest top become 0, then sizes the
   * content box to the furthest right and bottom edges. For example, children at (4,6) sized 10x10
   * and at (20,6) sized 5x5 move by (-4,-6) and give an inner size of 21x10. The scan starts at
   * 5000, so children that all sit beyond 5000 move only by 5000. With no children, the inner size
   * becomes 0x0.
   */
  public final void pack() {
    int minX = 5000;
    int minY = 5000;
    for (LayoutNode child = firstChild; child != null; child = child.next) {
      minX = Math.min(minX, child.getLeft());
      minY = Math.min(minY, child.getTop());
    }
    if (minX != 0 || minY != 0) {
      for (LayoutNode child = firstChild; child != null; child = child.next) {
        child.move(-minX, -minY);
      }
    }
    int maxW = 0;
    int maxH = 0;
    for (LayoutNode child = firstChild; child != null; child = child.next) {
      int cx = child.getLeft() + child.getWidth();
      int cy = child.getTop() + child.getHeight();
      maxW = Math.max(maxW, cx);
      maxH = Math.max(maxH, cy);
    }
    setInnerSize(maxW, maxH);
    layout();
    // An attached container queues a layout pass; otherwise its clip is passed to the root, which
    // queues it only if the root is attached.
    if (attached) {
      canvas.queueLayout(this);
    } else {
      propagateClip(null);
    }
  }

  /**
   * Follows next links from the head. An index past the end gives null, and 0 or a negative index
   * gives the first child.
   */
  public final LayoutNode getChild(int index) {
    LayoutNode child;
    int n;
    for (child = firstChild, n = 0; n < index && child != null; n++) {
      child = child.next;
    }
    return child;
  }

  /**
   * Checks the tags of direct children first and only then recurses into container children in
   * order, so a direct match wins over a deeper node with the same tag.
   */
  public final LayoutNode findById(int id) {
    for (LayoutNode child = firstChild; child != null; child = child.next) {
      if (id == child.tag) {
        return child;
      }
    }
    for (LayoutNode child = firstChild; child != null; child = child.next) {
      if (child.kind == 0) {
        LayoutNode found;
        if ((found = ((LayoutContainer)child).findById(id)) != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * For example, with a clip x of 5, a container at left 10 with padding 2 and a root parent at
   * left 30 with padding 4, the result is 5 + 12 + 34 = 51. Without a clip, bounds is already in
   * the parent's space, so only the ancestors' offsets are added.
   */
  public final void propagateBounds(Rect clip) {
    // copy clip, or fall back to bounds
    // offset by current position + padding
    LayoutContainer n = this;
    if (clip != null) {
      tmpRect.copyFrom(clip);
      tmpRect.x += n.getLeft() + n.getPadLeft();
      tmpRect.y += n.getTop() + n.getPadTop();
    } else {
      tmpRect.copyFrom(bounds);
    }
    // walk up to root, accumulating parent offsets
    while (n.parent != null) {
      tmpRect.x += n.parent.getLeft() + n.parent.getPadLeft();
      tmpRect.y += n.parent.getTop() + n.parent.getPadTop();
      n = n.parent;
    }
    if (n.attached) {
      canvas.queueBounds(n, tmpRect);
    }
  }

  /**
   * Walks the tree the same way as propagateBounds but queues the rectangle as a clip.
   */
  private void propagateClip(Rect clip) {
    LayoutContainer n = this;
    if (clip != null) {
      tmpRect.copyFrom(clip);
      tmpRect.x += n.getLeft() + n.getPadLeft();
      tmpRect.y += n.getTop() + n.getPadTop();
    } else {
      tmpRect.copyFrom(bounds);
    }
    while (n.parent != null) {
      tmpRect.x += n.parent.getLeft() + n.parent.getPadLeft();
      tmpRect.y += n.parent.getTop() + n.parent.getPadTop();
      n = n.parent;
    }
    if (n.attached) {
      canvas.queueClip(n, tmpRect);
    }
  }

  public final void readHeader(DataInputStream stream) throws IOException {
    // reads mode, spacing and autoSize

    layoutMode = stream.readShort( );
    spacing = stream.readShort( );
    autoSize = stream.readBoolean();
  }

  /**
   * Child records follow the header. Each one starts with a type id given to createNode and reads
   * its own data before it is appended, so stream order becomes child order. An id of -1 ends the
   * list.
   */
  public void readExtra(DataInputStream stream) throws IOException {
    readHeader(stream);
    for (short childId = stream.readShort(); childId != -1; childId = stream.readShort()) {
      LayoutNode child = canvas.createNode(childId);
      child.readFrom(stream);
      addChild(child);
    }
  }

  public void onCreate() throws IOException {
    // use explicit size from data if available
    if (inner.width > 0 && inner.height > 0) {
      setInnerSize(inner.width, inner.height);
    } else {
      // build size from bounds + screen/parent
      int width = bounds.width;
      int height = bounds.height;
      // A bound that is zero or negative counts as an offset from the space available: width -10
      // inside a parent 240 wide gives 230, and when the parent's width is unknown the screen
      // width is used.
      if (bounds.width <= 0) {
        if (parent != null && parent.getInnerWidth() > 0) {
          width += parent.getInnerWidth();
        } else {
          width += canvas.screenWidth();
        }
      }
      if (bounds.height <= 0) {
        if (parent != null && parent.getInnerHeight() > 0) {
          height += parent.getInnerHeight();
        } else {
          height += canvas.screenHeight();
        }
      }
      setSize(width, height);
    }
    // activate resizable children
    for (LayoutNode child = firstChild; child != null; child = child.next) {
      if (child.autoActivate) {
        child.activate();
        child.layout();
      }
    }
    if (autoSize) {
      pack();
    }
  }

  /**
   * Children stay linked here; dispose calls deactivate and then removeAll to unlink them.
   */
  public void onDestroy() throws IOException {
    for (LayoutNode child = firstChild; child != null; child = child.next) {
      child.deactivate();
    }
  }

  /**
   * Walks from lastChild back to firstChild, so the first child is painted last and ends up on
   * top. childBounds adds the renderer's current origin, set by paint's translations, to the
   * child's position. Children that are disabled, inactive or outside the clip are skipped, and
   * popClip restores the clip before the next sibling.
   */
  private void paintChildren(Renderer g) {
    // iterate the linked list
    int baseX = g.originX;
    int baseY = g.originY;
    for (LayoutNode child = lastChild; child != null; child = child.previous) {
      // skip invisible/inactive
      if (!child.enabled || !child.active) continue;
      // compute child region into childBounds
      childBounds.x = baseX + child.getLeft();
      childBounds.y = baseY + child.getTop();
      childBounds.width = child.getWidth();
      childBounds.height = child.getHeight();
      // save g state, test intersection, paint if visible, restore
      g.pushClip();
      if (g.intersectClip(childBounds)) {
        child.paint(g);
      }
      g.popClip();
    }
  }
}
