/*
 * Shows a scrolling map image with markers and a cursor. The screen is built in eight loadNext
 * steps that must run in order, because later steps use the items, images and viewport that
 * earlier steps set. The cursor is stored in the host's e and f fields in map-image pixels, and
 * Integer.MAX_VALUE there means it has not been placed yet. Key presses set direction bits that
 * onTick turns into timed cursor moves, and the map scrolls only when the cursor would leave the
 * viewport. updateFocus finds the marker under the cursor and shows its name, and confirming
 * passes that marker's slot to the board.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ScrollMap extends LayoutContainer {
  private Host host;
  private Board world;
  private int startTime;
  private int lastTime;
  private int pressTime;
  /**
   * Part of the 16.16 step not yet turned into cursor movement; it is carried into the next
   * onTick.
   */
  private int accum;
  /**
   * Index of the last marker whose slot equals the board's phase, or -1; step 5 uses it to place
   * an unset cursor.
   */
  private int focusIndex;
  /**
   * Marker under the cursor, or -1; it is drawn highlighted and the confirm keys select it.
   */
  private int hoverIndex;
  private int itemCount;
  /**
   * Bits 0x4 and 0x8 move the cursor toward smaller or larger x, and bits 0x1 and 0x2 toward
   * smaller or larger y. A press sets one bit and clears its opposite, and the release clears that
   * bit.
   */
  private int dirFlags;
  private Rect viewport;
  /**
   * Not used as a rectangle: x to width is the allowed range of mapX, and y to height is the range
   * of mapY, both set in step 4.
   */
  private Rect mapBounds;
  /**
   * Screen position of the map image's top-left corner, so map pixel p is drawn at mapX + p.
   */
  private int mapX;
  private int mapY;
  private int upArrowX;
  private int upArrowY;
  private int downArrowX;
  private int downArrowY;

  private Image mapImage;
  private Image upArrow;
  private Image downArrow;

  private Sprite markerSprite;

  private ItemEntry[] items;

  private boolean showUp;
  private boolean showDown;

  /**
   * fixedX and fixedY are 16.16 fractions of the map image size, which step 2 turns into screenX
   * and screenY pixels; slot is the value a selection passes to the board.
   */
  static class ItemEntry {
    public int fixedX;
    public int fixedY;
    public int nameId;
    public int boardIndex;
    public int slot;

    public int screenX;
    public int screenY;

    public int frame;
    public boolean visible;
  }

  /**
   * The soft keys stay cleared until step 7 sets them, and -1 in both indices means no marker.
   */
  public ScrollMap(Board board, Host host) {
    super(host, 0);

    viewport = new Rect();
    mapBounds = new Rect();
    this.host = host;
    world = board;
    hoverIndex = -1;
    focusIndex = -1;
    showUp = true;
    showDown = true;

    this.typeId = 1002;

    host.setSoftKeys(-1, -1);
  }

  /**
   * Within the viewport clip it draws the background, the map, the visible markers, frame 3 over
   * the hovered marker, frame 4 at the cursor, and then the scroll hints. super.paint runs
   * afterwards, so the child panel is drawn on top.
   */
  public final void paint(Renderer graphics) {
    graphics.pushClip();
    if (graphics.intersectClip(viewport)) {
      graphics.fillBox(viewport, 0);
      graphics.drawImage(mapImage, mapX, mapY);

      // draw all visible markers at their computed screen positions
      for (int i = 0; i < itemCount; i++) {
        if (items[i].visible) {
          markerSprite.paintFrame(graphics, mapX + items[i].screenX, mapY + items[i].screenY, items[i].frame);
        }
      }

      // highlight hovered item
      if (hoverIndex != -1) {
        markerSprite.paintFrame(graphics, mapX + items[hoverIndex].screenX, mapY + items[hoverIndex].screenY, 3);
      }

      markerSprite.paintFrame(graphics, mapX + host.e, mapY + host.f, 4);

      if (showUp) {
        graphics.drawImage(upArrow, upArrowX, upArrowY);
      }
      if (showDown) {
        graphics.drawImage(downArrow, downArrowX, downArrowY);
      }
    }
    graphics.popClip();

    super.paint(graphics);
  }

  /**
   * Every key counts as handled, including keys not listed. Direction presses also restart
   * pressTime, which onTick uses to switch to fast scrolling after one second.
   */
  public final boolean onKeyDown(int keyMask, int action) throws IOException {
    switch (action) {
    case 32768:
      dirFlags &= ~0x8;
      dirFlags |= 0x4;
      pressTime = GameCanvas.currentTime();
      break;
    case 65536:
      dirFlags &= ~0x4;
      dirFlags |= 0x8;
      pressTime = GameCanvas.currentTime();
      break;
    case 131072:
      dirFlags &= ~0x2;
      dirFlags |= 0x1;
      pressTime = GameCanvas.currentTime();
      break;
    case 262144:
      dirFlags &= ~0x1;
      dirFlags |= 0x2;
      pressTime = GameCanvas.currentTime();
      break;
    case 524288:
    case 134217728:
      // select the hovered marker
      if (hoverIndex != -1) {
        world.requestLevel(items[hoverIndex].slot, 0);
        world.clearBlocked();
        host.closeScreen(this);

        // add node 1001 if it is not there yet
        if (host.findNode(1001) == null) {
          host.pushScreen(1001, true, 1);
        }
      }
      break;
    case 268435456:
      // Step 7 also opens screen 1003 if the board is still paused when loading ends, and both
      // paths check first that it is not already open.
      world.setPaused(true);
      if (host.findNode(1003) == null) {
        host.pushScreen(1003, false, 0);
      }
      break;
    }

    return true;
  }

  /**
   * Clears only the released direction's bit, so if the opposite key was pressed in the meantime
   * its bit stays set.
   */
  public final boolean onKeyUp(int keyMask, int action) throws IOException {
    switch (action) {
    case 32768:
      dirFlags &= ~0x4;
      break;
    case 65536:
      dirFlags &= ~0x8;
      break;
    case 131072:
      dirFlags &= ~0x1;
      break;
    case 262144:
      dirFlags &= ~0x2;
      break;
    }

    return true;
  }

  public final void onCreate() throws IOException {
    super.onCreate();
  }

  /**
   * lastTime is updated on every tick, moving or not, so after a new press the elapsed time is
   * counted from the previous tick and not from the last move.
   */
  public final void onTick(int time) throws IOException {
    if (dirFlags != 0) {
      int elapsed = time - lastTime;
      int sincePress = time - pressTime;
      if (elapsed > 0) {
        // The fast rate is about three times the slow rate, and each step is the rate times the
        // elapsed milliseconds plus the remainder carried in accum.
        int step;
        // fast scroll after 1 second of held key, slow otherwise
        if (sincePress > 1000) {
          // 6554 / 65536 is about 0.1 in 16.16 fixed point
          step = 6554 * elapsed + accum;
        } else {
          // ~2185 = 0x889
          step = 2185 * elapsed + accum;
        }
        short amount;
        // amount is the rounded movement and consumed is its fixed-point value. step minus
        // consumed becomes the new accum even when amount is 0, so small steps build up over ticks
        // until they move the cursor.
        int consumed = GameCanvas.toFixed(amount = GameCanvas.roundFixed(step));
        if (amount > 0) {
          int dx;
          // horizontal input
          if ((dirFlags & 0x4) != 0) {
            dx = -amount;
          } else if ((dirFlags & 0x8) != 0) {
            dx = amount;
          } else {
            dx = 0;
          }
          int dy;
          // vertical input
          if ((dirFlags & 0x1) != 0) {
            dy = -amount;
          } else if ((dirFlags & 0x2) != 0) {
            dy = amount;
          } else {
            dy = 0;
          }
          host.e = host.e + dx;
          host.f = host.f + dy;

          // clamp scroll position to map bounds
          int minX = Math.min(-mapBounds.x, 0);
          int maxX = Math.max(viewport.width - mapBounds.width, mapImage.getWidth()) - 1;
          if (host.e < minX) {
            host.e = minX;
          } else if (host.e > maxX) {
            host.e = maxX;
          }
          int minY = Math.min(-mapBounds.y, 0);
          int maxY = Math.max(viewport.height - mapBounds.height, mapImage.getHeight()) - 1;
          if (host.f < minY) {
            host.f = minY;
          } else if (host.f > maxY) {
            host.f = maxY;
          }

          // recompute arrow hint visibility
          showUp = true;
          showDown = true;

          // mapX changes only when the cursor's screen x, mapX + e, would leave the viewport's
          // span, and then the map moves just far enough to hold the cursor at that edge. mapY
          // works the same way.
          if (mapX < -host.e + viewport.x) {
            mapX = -host.e + viewport.x;
          } else if (mapX > -host.e + viewport.x + viewport.width) {
            mapX = -host.e + viewport.x + viewport.width;
          }
          if (mapY < -host.f + viewport.y) {
            mapY = -host.f + viewport.y;
          } else if (mapY > -host.f + viewport.y + viewport.height) {
            mapY = -host.f + viewport.y + viewport.height;
          }
          // The up hint is hidden once the map's top is at or below the viewport top, and the down
          // hint once mapY is within one pixel of its lowest value from step 4.
          if (mapY >= viewport.y) {
            showUp = false;
          }
          if (mapY <= mapBounds.y + 1) {
            showDown = false;
          }

          updateFocus();
          // Hover is rechecked after every move, and the viewport area is passed up to the root.
          propagateBounds(viewport);
        }
        accum = step - consumed;
      }
    }
    lastTime = time;
  }

  public final int loadNext(int step) throws IOException {
    switch (step) {
    // case 0: read marker entries
    case 0:
      DataInputStream stream;

      // Each record has nameId, slot, the int fixedX and fixedY, boardIndex and a frame byte,
      // after a count and two skipped shorts. The step's return value rises toward 100 as the
      // steps finish.
      world.releaseImages();
      stream = world.openPackEntry(186, 1);
      itemCount = stream.readShort();
      items = new ItemEntry[itemCount];
      stream.readShort();
      stream.readShort();
      for (int i = 0; i < itemCount; i++) {
        items[i] = new ItemEntry();
        items[i].nameId = stream.readShort();
        items[i].slot = stream.readShort();
        items[i].fixedX = stream.readInt();
        items[i].fixedY = stream.readInt();
        items[i].boardIndex = stream.readShort();
        items[i].frame = stream.readByte();
      }

      return 20;
    // case 1: load resources
    case 1:
      mapImage = GameCanvas.loadImage(180, 20);
      upArrow = GameCanvas.loadImage(180, 7);
      downArrow = GameCanvas.loadImage(180, 8);

      markerSprite = host.createSprite(180, 21, -1, -1, 180, 22);

      return 30;
    // case 2: compute screen positions
    case 2:
      // The panel that updateFocus uses gets this screen's inner width. For example, fixedX 32768
      // on an image 200 wide gives screenX 32768 * 200 >> 16 = 100.
      LayoutContainer panel = (LayoutContainer)findById(-243627045);
      panel.setSize(getInnerWidth(), panel.getHeight());
      
      for (int i = 0; i < itemCount; i++) {
        items[i].screenX = items[i].fixedX * mapImage.getWidth() >> 0x10;
        items[i].screenY = items[i].fixedY * mapImage.getHeight() >> 0x10;

        // entries without a board index are always visible
        if (items[i].boardIndex == -1) {
          items[i].visible = true;
        } else {
          items[i].visible = world.checkPassable((byte)items[i].boardIndex);
        }
        // When several markers share the phase slot, the last one becomes the focus.
        if (items[i].slot == world.phase) {
          focusIndex = i;
        }
      }

      return 40;
    // case 3: override entries from the world's slots
    case 3:
      // For each of the three board slots that has a variant, that entry takes the row's name and
      // slot ~i, which is -1, -2 or -3 for i from 0 to 2, and a selection passes this value on
      // unchanged.
      for (int i = 0; i < 3; i++) {
        int entry;
        if ((entry = world.getTileVariant(i)) != -1) {
          int tile = world.getTileId(i);
          items[entry].nameId = world.getRowNameId(tile);
          items[entry].slot = ~i;
        }
      }

      return 50;
    // case 4: compute draw ranges
    case 4:
      LayoutNode header = findById(351066823);
      // The viewport is the inner area below the header. When the image is smaller than the
      // viewport, x and width both hold the centred position, so the map cannot move; otherwise
      // mapX runs from viewport.x + viewport.width - image width up to viewport.x. For example,
      // viewport y 20, height 200 and image height 300 give mapY from -80 to 20.
      viewport.set(0, header.getHeight(), getInnerWidth(), getInnerHeight() - header.getHeight());
      if (viewport.width > mapImage.getWidth()) {
        mapBounds.x = viewport.x + (viewport.width - mapImage.getWidth() >> 1);
        mapBounds.width = mapBounds.x;
      } else {
        mapBounds.x = viewport.x + viewport.width - mapImage.getWidth();
        mapBounds.width = viewport.x;
      }
      if (viewport.height > mapImage.getHeight()) {
        mapBounds.y = viewport.y + (viewport.height - mapImage.getHeight() >> 1);
        mapBounds.height = mapBounds.y;
      } else {
        mapBounds.y = viewport.y + viewport.height - mapImage.getHeight();
        mapBounds.height = viewport.y;
      }

      return 70;
    // case 5: initial cursor position
    case 5:
      // center on focus marker, or on the map when there is none
      if (host.e == Integer.MAX_VALUE) {
        // A cursor placed on an earlier visit is kept.
        if (focusIndex == -1) {
          host.e = mapImage.getWidth() >> 1;
          host.f = mapImage.getHeight() >> 1;
        } else {
          host.e = items[focusIndex].screenX;
          host.f = items[focusIndex].screenY;
        }
      }

      return 80;
    // case 6: compute map draw position
    case 6:
      // Centres the cursor in the viewport and then clamps to the step 4 range, so near the map's
      // edges the cursor sits off centre.
      mapX = -host.e + viewport.x + (viewport.width >> 1);
      mapY = -host.f + viewport.y + (viewport.height >> 1);

      // clamp to map bounds
      if (mapX < mapBounds.x) {
        mapX = mapBounds.x;
      } else if (mapX > mapBounds.width) {
        mapX = mapBounds.width;
      }
      if (mapY < mapBounds.y) {
        mapY = mapBounds.y;
      } else if (mapY > mapBounds.height) {
        mapY = mapBounds.height;
      }

      return 90;
    case 7:
      // top arrow: at the horizontal middle, at the top of the viewport
      upArrowX = (viewport.width >> 1) - (upArrow.getWidth() >> 1);
      upArrowY = viewport.y;

      // bottom arrow: same x, at the bottom of the viewport
      downArrowX = upArrowX;
      downArrowY = viewport.y + viewport.height - downArrow.getHeight();
      // updateFocus needs the viewport, markers and cursor from the earlier steps. The timers and
      // accum are reset so that the first tick does not move the cursor by the whole loading time.
      updateFocus();

      startTime = GameCanvas.currentTime();
      lastTime = startTime;
      accum = 0;

      if (world.paused && host.findNode(1003) == null) {
        host.pushScreen(1003, false, 0);
      }

      host.setSoftKeys(147, 145);

      return 100;
    default:
      return 100;
    }
  }

  /**
   * Drops the images, then lets super deactivate the children; markerSprite and items are kept.
   */
  public final void onDestroy() throws IOException {
    mapImage = null;
    upArrow = null;
    downArrow = null;

    super.onDestroy();
  }
  
  /**
   * Takes the first visible marker whose sprite frame box at its screen position contains the
   * cursor, and both are in map pixels. If the hover has not changed, the method returns early, so
   * the label is rebuilt only on a change.
   */
  private void updateFocus() throws IOException {
    // find which marker the cursor is hovering over
    int found = -1;
    Rect probe = new Rect();
    for (int i = 0; i < itemCount; i++) {
      if (items[i].visible) {
        markerSprite.getFrameBounds(probe, items[i].screenX, items[i].screenY);
        if (probe.contains(host.e, host.f)) {
          found = i;
          break;
        }
      }
    }
    if (hoverIndex == found) {
      return;
    }
    hoverIndex = found;

    LayoutNode panelNode = findById(-243627045);
    Dialog label = (Dialog)findById(-1569513538);
    if (found != -1) {
      int nameId = items[found].nameId;

      LayoutContainer panel;
      (panel = (LayoutContainer)findById(-243627045)).setSize(getWidth(), getHeight());

      if (nameId != -1) {
        label.setText(world.getLabel(nameId));
      } else {
        label.setText("");
      }
      label.setInnerSize(0, 0);
      label.activate();
      panel.pack();
      panel.setSize(getWidth(), panel.getHeight() + 3);
      label.enabled = true;
      panel.enabled = true;
    }
    else {
      label.enabled = false;
      panelNode.enabled = false;
    }
    // Both branches end by passing the label's area and the viewport up to the root.
    label.invalidate();
    propagateBounds(viewport);
  }
}
