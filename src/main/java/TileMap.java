import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class TileMap {

  public GameCanvas owner;
  private ValueTable labels = new ValueTable();
  private ValueTable values = new ValueTable();

  public ItemList currentSequence;
  public byte currentIndex;
  public Entity selected;

  // Loaded sprite templates and the two draw queues used while rendering.
  private NodeList templates   = new NodeList();
  private NodeList sortedSprites = new NodeList();
  private NodeList earlySprites = new NodeList();

  // Camera position (16.16 fixed point), the view rect and the clip rect
  // fetched from the graphics context while rendering.
  private Offset viewOffset = new Offset();
  public  Rect   viewRect   = new Rect();
  private Rect   clipRect = new Rect();

  // Cells inside this rect that carry bit 7 are not drawn in the second pass.
  private Rect cutaway = new Rect();

  // Scratch rectangles, allocated once up front.
  private Rect  cellBounds  = new Rect();
  private Rect  dirtyRect   = new Rect();
  private Rect  movedBounds = new Rect();
  private Rect  tmpRect     = new Rect();
  private Rect  growRect  = new Rect();

  // Visible cell range of the current render.
  private int startCol, endCol, startRow, endRow;

  // Condition nodes: an offset per node followed by {size, mask, refs...}.
  private short[] nodeData;
  // State bits, packed eight to a byte.
  private byte  [] bits;

  private int nodeCount, nodeCapacity;
  private int bitCount;
  private int spriteSerial;

  // Number of columns and rows that fit into the view rect.
  public int visibleCols, visibleRows;

  // View size in 16.16 fixed-point cells.
  private int viewWidth, viewHeight;

  // Extra rows above the map that the camera and drawing take into account.
  private int spacing;

  // First map column and row shown when the map is larger than the view.
  private int scrollCol, scrollRow;

  // Tile type table; cell values are looked up here by their low five bits.
  private byte [] tileTypes;

  // One byte per cell. The low five bits are the tile type, bit 5 (32) marks
  // the cell as occupied, bit 6 (64) draws the tile beneath the sprites and
  // bit 7 (128) hides it inside the cutaway.
  private byte [] cellFlags;

  // Highlight flag per cell; highlighted tiles are drawn with image 16.
  private boolean[] cellHighlights;

  public int time;
  private int lastTime;
  public int tileWidth, tileHeight;

  // Horizontal shift in pixels applied per row.
  private int skew;

  // Images for every tile type.
  private Image [] tileImages;

  private SpatialIndex regionIndex  = new SpatialIndex();

  public  NodeList   regionList  = new NodeList();
  private PieceList[]regions;
  private PieceList  outsideRegion  = new PieceList();

  public  Entity anchor;
  private boolean  needsRebuild;

  public int width, height;  // map cell width and height.
  public boolean paused;
  public int drawOffsetX, drawOffsetY;
  public int drawX, drawY;

  public final DataInputStream openPackEntry(int pack, int entry)
      throws IOException {

    byte[] bytes = GameCanvas.loadBytes(pack, entry);

    ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
    return new DataInputStream(buffer);
  }

  // Makes the given sprite the selected one and starts the given sequence on it.
  public final void selectSprite(Entity sprite, byte sequ, int index, int startTime) throws IOException {

    ItemInfo tile = sprite.definition;

    // A sequence index may name a group; one of its members is picked at random.
    if (tile.isGroup(sequ) == true) {
      ByteBlock block  = tile.getGroup(sequ);
      sequ = block.byteAt(owner.nextRandom(block.size()));
    }
    ItemList sequence = tile.getSequence(sequ);

    currentSequence = sequence;
    currentIndex    = (byte)index;

    // Move on to the next usable item if the initial one's condition fails.
    byte condition = currentSequence.getChild(currentIndex).condition;
    if (condition != -1 && !checkPassable(condition)) {
      currentIndex = findNextItem(currentSequence,currentIndex);
    }

    selected = sprite;

    onSequenceChange(sequence, (byte)1);

    setPaused(true);
  }

  // Evaluates a condition node against the state bits. A set mask bit negates
  // its term. With the mask's high bit clear every term must hold, with it set
  // one holding term is enough.
  public final boolean checkPassable(byte node) {
    short index = nodeData[node];
    short size  = nodeData[index+0];
    short refs  = nodeData[index+1];

    if ((refs & 0x8000) == 0) {
      for (int n = 0; n < size; n++) {
        boolean bitSet = isBitSet(nodeData[index+n+2]);

        if ((refs & (1 << n)) == 0) {
          if (!bitSet) {
            return false;
          }
        } else if (bitSet) {
          return false;
        }
      }
      return true;
    }

    for (int n = 0; n < size; n++) {
      boolean bitSet = isBitSet(nodeData[index+n+2]);

      if ((refs & (1 << n)) == 0) {
        if (bitSet) {
          return true;
        }
      } else if (!bitSet) {
        return true;
      }
    }
    return false;
  }

  public final boolean isBitSet(int i) {
    if (((bits[i>>3] >> (i & 0x7)) & 1) != 0) {
      return true;
    }
    return false;
  }

  // Sets or clears a state bit and reports the change to onStateChange.
  public final void setFlag(int i, boolean b) throws IOException {
    int byteOffset = i >> 3;
    int bitValue   = i & 0x7;

    boolean last = (bits[byteOffset] & (1 << bitValue)) != 0;
    if (b == true) {
      bits[byteOffset] |= (1 << bitValue);
    } else {
      bits[byteOffset] &= ~(1 << bitValue);
    }

    onStateChange(i, b, last);
  }

  public final String getLabel(int id) {
    return labels.getString(id);
  }

  public final int getLabelIndex(int id) {
    return labels.getValue(id);
  }

  public final void setLabel(int id,int index) {
    labels.setValue(id,index);
  }

  public final int getValue(int slot) {
    return values.getValue(slot);
  }

  // Returns the loaded template with the given id, or null.
  public final ItemInfo findTemplate(int id) {

    for (ListNode node = templates.head; node != null; node = node.next) {
      ItemInfo tile = (ItemInfo)node;

      if (tile.id == id) {
        return tile;
      }
    }
    return null;
  }

  public static void retainSprite(Entity sprite) {
    sprite.retain();
  }

  public final boolean removeSprite(Entity sprite) throws IOException {
    return destroySprite(sprite,false);
  }

  public final Entity loadSprite(DataInputStream dataIn, int now) throws IOException {
    ItemInfo tile = null;
    Entity      sprite = null;

    int tileId = dataIn.readInt();

    tile = findTemplate(tileId);

    // Load the template only if it is not in memory yet.
    if (tile == null) {
      DataInputStream stream = openResource(tileId);
      tile = new ItemInfo();
      tile.load(stream);
      templates.add(tile);
    }

    sprite = new Entity(owner,this,tile,spriteSerial++);
    sprite.load(dataIn,now);

    if ((sprite.flags & 4) != 0) {
      sprite.fireEvent(null,(byte)0,0);
    }

    retainSprite(sprite);

    sprite.tileCol--;
    sprite.updateTile();

    return sprite;
  }

  public final Entity findSpriteById(int id) {
    for (ListNode node = regionList.head; node != null; node = node.next) {
      PieceList  region = (PieceList)node;
      Entity sprite;

      for (ListNode node2 = region.entities.head; node2 != null; node2 = node2.next) {
        sprite = (Entity)node2;

        if (sprite.index == id) {
          return sprite;
        }
      }
    }
    return null;
  }

  public final Entity findSpriteByKey(int key) {
    for (ListNode node = regionList.head; node != null; node = node.next) {
      PieceList region = (PieceList)node;

      for (ListNode node2 = region.entities.head; node2 != null; node2 = node2.next) {
        Entity sprite = (Entity)node2;

        if (sprite.stamp == key ) {
          return sprite;
        }
      }
    }
    return null;
  }

  // Returns the next sprite whose template has the given id, continuing after
  // 'previous' when it is given.
  public final Entity findNextOfType(int templateId, Entity previous) {
    ListNode  node = null, node2 = null;

    if (previous== null) {
      node  = regionList.head;
      node2 = null;
    } else {
      node = previous.region;
      node2 = previous.next;

      if (node2 == null) {
        node = node.next;
      }
    }

    while (node != null) {
      PieceList  region = (PieceList)node;

      if (node2 == null) {
        node2 = region.entities.head;
      }
      while (node2 != null) {
        Entity candidate = (Entity)node2;

        node2 = node2.next;

        if (candidate.definition.id == templateId) {
          return candidate;
        }
      }
      node = node.next;
    }
    return null;
  }

  // Returns the next sprite standing on the given cell.
  public final Entity findNextAt(int col, int row, Entity previous) {
    ListNode    node = null;
    Entity candidate;

    if (previous== null) {
      PieceList  region = regionAt(col,row);

      if (region == null) {
        return null;
      }
      node = region.entities.head;
    } else {
      node = previous.next;
    }

    while (node != null) {
      candidate = (Entity)node;

      if (candidate.tileCol == col && candidate.tileRow == row ) {
        return candidate;
      }
      node = node.next;
    }
    return null;
  }

  // Returns the next sprite whose area covers the given cell.
  public final Entity findNextCovering(int col, int row, Entity previous) {
    ListNode    node = null;
    Entity candidate;

    if (previous== null) {
      PieceList  region = regionAt(col,row);

      if (region == null) {
        return null;
      }
      node = region.entities.head;
    } else {
      node = previous.next;
    }

    while (node != null) {
      candidate = (Entity)node;

      if (candidate.tileCol      <= col
          && candidate.tileCol + candidate.width     > col
          && candidate.tileRow   >= row
          && candidate.tileRow - candidate.height < row ) {
        return candidate;
      }
      node = node.next;
    }
    return null;
  }

  // Returns the next sprite whose bounds intersect the rect (intersect true)
  // or pass the rect's contains test (intersect false).
  public final Entity findNextInRect(Rect rect, boolean intersect, Entity previous) {
    ListNode  node = null, node2 = null;

    if (previous== null) {
      node = regionList.head;
      node2 = null;
    } else {
      node  = previous.region;
      node2 = previous.next;

      if (node2 == null) {
        node = node.next;
      }
    }

    while (node != null) {
      PieceList region = (PieceList)node;

      if (node2 == null) {
        node2 = region.entities.head;
      }
      while (node2 != null) {
        Entity sprite = (Entity)node2;

        sprite.fillBounds(tmpRect);
        node2 = node2.next;

        if (intersect == true) {
          if (rect.intersects(tmpRect)) {
            return sprite;
          }
        } else {
          if (rect.containsRect(tmpRect)) {
            return sprite;
          }
        }
      }
      node = node.next;
    }
    return null;
  }

  // No range checks are done here.
  public final byte getCellFlag(int x, int y) {
    return cellFlags[x + (y * width)];
  }

  public final byte getTileType(int x, int y) {
    byte flags = getCellFlag(x,y);

    return tileTypes[flags&31];
  }

  public final void markOccupied(Entity sprite, boolean b) {
    markArea(sprite,sprite.tileCol,sprite.tileRow,b);
  }

  // Sets or clears the occupied bit on every cell the sprite covers, going up
  // from its base row.
  public final void markArea(Entity sprite, int col, int row, boolean b) {
    byte w = sprite.width;
    byte h = sprite.height;

    if (w + h == 1) {
      cellFlags[col + row * width]  = (byte)((cellFlags[col+row*width]&0xFF)&~32 | ((b)?32:0));
      return;
    }

    int i = col+((row)*width);

    for (int n = h; n-- != 0;) {
      for (int m = 0; m < w; m++) {
        cellFlags[i+m] = (byte)((cellFlags[i+m]&0xFF)&~32 | ((b)?32:0));
      }
      i -= width;
    }
  }

  public final void markCell(int col, int row, boolean b) {
    cellFlags[col + row * width] = (byte)((cellFlags[col+row*width]&0xFF)&~32 | ((b)?32:0));
  }

  public final void setHighlight(int col, int row, boolean b) {

    cellHighlights[col + row * width] = b;
  }

  // Cells outside the map count as blocked.
  public final boolean isBlocked(int col, int row) {

    if (col<0 || row<0 || col >= width || row >= height) {
      return true;
    }

    if ((cellFlags[col+ row*width] & 32)!= 0) {
      return true;
    }
    return false;
  }

  public final boolean isSpriteBlocked(Entity sprite) {
    return isAreaBlocked(sprite, sprite.tileCol, sprite.tileRow);
  }

  // Returns true if the sprite's area at the given cell leaves the map or
  // touches an occupied cell.
  public final boolean isAreaBlocked(Entity sprite, int col, int row) {
    byte w = sprite.width;
    byte h = sprite.height;

    if (col<0
        || row-h+1<0
        || col+w > width
        || row >= height ) {
      return true;
    }

    if (w + h == 1) {
      if ((cellFlags[col+row*width]&32)!= 0) {
        return true;
      }
      return false;
    }

    int i = col+((row)*width);

    for (int j = h; j-- != 0;) {
      for (int k = 0; k < w; k++) {
        if ((cellFlags[i+k] & 32)!= 0) {
          return true;
        }
      }
      i -= width;
    }
    return false;
  }

  // Sends event 4 to every sprite in the same region that has flag 2 set and
  // overlaps the given sprite.
  public final void notifySpriteMoved(Entity sprite, int e) throws IOException {
    PieceList       origin = sprite.region;
    Entity candidate;

    sprite.fillBounds(movedBounds);

    for (ListNode node = origin.entities.head; node != null; node = node.next) {
      candidate = (Entity)node;

      if (candidate == sprite) {
        continue;
      }
      if ((candidate.flags & 2) == 0) {
        continue;
      }
      candidate.fillBounds(tmpRect);

      if (movedBounds.intersects(tmpRect)) {
        candidate.fireEvent(sprite,(byte)4,e);
      }
    }
  }

  public static void sendSpriteEvent(Entity emitter, Entity target, byte event, int data) throws IOException {
    target.fireEvent(emitter,event,data);
  }

  public void setPaused(boolean b) throws IOException {

    if (paused != b) {

      if (b == false && currentSequence != null) {
        b = true;
      }
      paused = b;
    }
  }

  // Centres the camera on the given fixed-point position, clamped to the map,
  // and updates the scroll cell.
  public final void computeView(int col, int row) {
    int tw   = GameCanvas.toFixed(tileWidth);
    int th   = GameCanvas.toFixed(tileHeight);
    int minW = 0 - GameCanvas.divFixed(height*skew, tileWidth-skew);
    int maxW = GameCanvas.toFixed(width-1)-viewWidth-minW;
    int minH = 0 - GameCanvas.toFixed(spacing);
    int maxH = GameCanvas.toFixed(height-1)-viewHeight;
    int posW = col - (viewWidth>>1);
    int posH = row - (viewHeight>>1);

    // If the map is shorter than the view, centre it vertically.
    if (minH > maxH) {
      minH = maxH = minH+maxH>>1;
    }
    posW = GameCanvas.clamp(posW,minW,maxW);
    posH = GameCanvas.clamp(posH,minH,maxH);

    int s = GameCanvas.toFixed(skew);

    viewOffset.x = GameCanvas.mulFixed(tw, posW) - GameCanvas.mulFixed(posW+posH,s);
    viewOffset.y = GameCanvas.mulFixed(th, posH);

    if (width > visibleCols) {
      scrollCol = GameCanvas.clamp(GameCanvas.fromFixed(posW),0,width-visibleCols);
    } else {
      scrollCol = 0;
    }
    if (height > visibleRows) {
      scrollRow = GameCanvas.clamp(GameCanvas.fromFixed(posH),0,height-visibleRows);
      return;
    }
    scrollRow = 0;
  }

  // Converts a fixed-point map position into pixel draw offsets.
  public final void computeDrawOffset(Offset offset) {
    int tw = GameCanvas.toFixed(tileWidth);
    int th = GameCanvas.toFixed(tileHeight);
    int s = GameCanvas.toFixed(skew);

    int px = GameCanvas.mulFixed(offset.x,tw)-GameCanvas.mulFixed(offset.x+offset.y,s);
    int py = GameCanvas.mulFixed(offset.y,th);
    drawOffsetX = GameCanvas.fromFixed(px);
    drawOffsetY = GameCanvas.fromFixed(py);
  }

  private void setScroll(int scrollCol, int scrollRow) {
    drawX = scrollCol*tileWidth-(scrollCol+scrollRow)*skew;
    drawY = scrollRow*tileHeight;
  }

  public final void setCutaway(Rect r) {
    cutaway.copyFrom(r);
  }

  // Sets the view rect and derives how many cells fit into it. Expects the
  // tile images to be set.
  public final void setViewport(Rect rect) {
    viewRect.copyFrom(rect);

    tileWidth  = tileImages[0].getWidth();
    tileHeight = tileImages[0].getHeight();

    viewWidth = GameCanvas.divFixed(viewRect.width, tileWidth-skew);
    viewHeight = GameCanvas.divFixed(viewRect.height, tileHeight  );

    // Skewed rows need extra columns.
    viewWidth += viewHeight*skew/(tileWidth-skew);

    visibleCols = (viewWidth>>16)+2;
    visibleRows = (viewHeight>>16)+3;
  }

  public final PieceList regionAt(int col, int row) {
    int index = 0;
    PieceList region;

    if ((index = regionIndex.lookup(col,row)) > 0) {
      region = regions[index];
      if (region.bounds.contains(col,row)) {
        return region;
      }
    }
    return null;
  }

  public final PieceList joinOutsideRegion(Entity sprite) {
    outsideRegion.addEntity(sprite);

    return outsideRegion;
  }

  public final void setAnchor(Entity sprite) {
    anchor  = sprite;
    needsRebuild = true;
  }

  public final void activateRegion(PieceList region) {
    region.open();

    needsRebuild = true;
  }

  public final void deactivateRegion(PieceList region) {
    region.close();

    needsRebuild = true;
  }

  // Marks the regions reachable from the sprite's region as active, plus
  // every region carrying flag 8.
  public final void refreshRegions(Entity sprite) {

    for (ListNode node = regionList.head; node != null; node = node.next) {
      PieceList region = (PieceList)node;

      region.state &= ~5;
    }
    PieceList start = sprite.region;

    start.state |= 4;
    markRegionReachable(start);

    for (ListNode node = regionList.head; node != null; node = node.next) {
      PieceList region = (PieceList)node;

      if ((region.state & 8) != 0) {
        region.state |= 1;
      }
    }
  }

  public void onSpriteUpdate(byte event, Entity sprite, int message, int time, Object param) throws IOException {
  }

  public void onSpriteEvent(byte event, Entity sprite, int state, int time) throws IOException {
  }

  // Tile types for which this returns true are left out of the regions.
  public boolean isSolid(byte type) {
    return false;
  }

  // Reads the state bits, the condition nodes and the labels.
  public final void load(GameCanvas canvas, DataInputStream fileIn, DataInputStream labelIn,
                         int spacingValue, int skewValue) throws IOException {

    int count, mask, dataSize, length;

    cutaway.set(-1,-1,0,0);
    viewRect.set(0,0,1,1);

    owner = canvas;
    spacing    = spacingValue;
    tileWidth   = -1;
    tileHeight  = -1;
    scrollCol   = 0;
    scrollRow   = 0;
    skew     = skewValue;

    fileIn.readUnsignedShort();
    fileIn.readUnsignedShort();

    bitCount = fileIn.readUnsignedShort();
    bits = new byte[bitCount+7>>3];

    nodeCount = fileIn.readUnsignedShort();
    nodeCapacity = nodeCount;
    nodeData = new short[nodeCapacity];

    dataSize = nodeCount;

    for (int n = 0; n < nodeCount; n++) {
      count = fileIn.readUnsignedByte();
      nodeCapacity += count+2;

      mask = fileIn.readUnsignedShort();

      // Grow the table when the entry does not fit.
      if ((length = nodeData.length) < nodeCapacity) {
        short [] grown = new short[length*(nodeCapacity/length+1)];
        System.arraycopy(nodeData,0,grown,0,nodeData.length);
        nodeData = grown;
      }

      nodeData[n] = (short)dataSize;
      nodeData[dataSize+0] = (short)(count);
      nodeData[dataSize+1] = (short)(mask);

      for (int m = 0; m < count; m++) {
        nodeData[dataSize+m+2] = (short)fileIn.readUnsignedShort();
      }
      dataSize += count+2;
    }
    // Trim the table to its final size.
    short newNodes[] = new short[nodeCapacity];
    System.arraycopy(nodeData,0,newNodes,0,newNodes.length);
    nodeData = newNodes;

    labels.load(labelIn);
  }

  public void release() throws IOException {
    reset();
    labels.release();

    nodeData  = null;
    bits  = null;
  }

  // Advances the map to the given time: runs the update handlers of sprites
  // in active regions, then destroys sprites flagged with 8.
  public final void update(int now, int interpolation) throws IOException {
    ListNode        next;
    PieceList        region;
    Entity sprite;

    if (paused == false) {
      int delta = Math.min(now-lastTime,150);
      lastTime = now;
      time += GameCanvas.mulFixed(delta,interpolation);
      int step = GameCanvas.mulFixed(GameCanvas.toFixed(delta),66);

      if (needsRebuild) {
        needsRebuild = false;
        refreshRegions(anchor);
      }

      for (ListNode node = regionList.head; node != null; node = node.next) {
        region = (PieceList)node;

        if ((region.state & 1) != 0) {

          for (ListNode node2 = region.entities.head; node2 != null; node2 = next) {
            sprite = (Entity)node2;
            next = node2.next;

            byte handler = sprite.definition.updateHandler;

            if (handler != -1) {
              onSpriteUpdate(handler,sprite,time,step,null);
            }
          }
        }
      }

      for (ListNode node = regionList.head; node != null; node = node.next) {
        region = (PieceList)node;

        if ((region.state & 1) != 0) {
          for (ListNode node2 = region.entities.head; node2 != null; node2 = next) {
            next = node2.next;
            sprite = (Entity)node2;

            if ((sprite.flags & 8) != 0) {
              destroySprite(sprite,true);
            }
          }
        }
      }
    }
  }

  // Draws the map. Tiles with bit 6 go first, then the sprites of visible
  // regions are drawn interleaved with the remaining tiles row by row.
  public final void render(Renderer g) throws IOException {
    PieceList region;
    Entity sprite;
    ListNode next;

    g.pushClip();

    if (g.intersectClip(viewRect)) {

      g.fillBox(null,0x404040);

      g.getClip(clipRect);

      if (clipRect.containsRect(viewRect)) {
        startCol = 0;
        endCol   = visibleCols;
        startRow = 0;
        endRow   = visibleRows;
      } else {

        startCol = clipRect.x/(tileWidth-skew);
        endCol   = (clipRect.x+clipRect.width+(tileWidth-skew<<1)-1)/(tileWidth-skew);
        startRow = clipRect.y/tileHeight;
        endRow   = (clipRect.y+clipRect.height+(tileHeight<<1)-1)/tileHeight;

        if (startCol >= endCol || startRow >= endRow) {
          g.popClip();
          return;
        }
        // Skewed rows reach further to the right.
        endCol += (endRow-startRow)*skew/(tileWidth-skew);
      }
      endCol = Math.min(endCol,width-scrollCol);
      endRow = Math.min(endRow,height-scrollRow);

      short shiftX = GameCanvas.roundFixed(viewOffset.x);
      short shiftY = GameCanvas.roundFixed(viewOffset.y);

      g.translate(-shiftX,-shiftY);

      int tile = scrollRow*width+scrollCol;
      setScroll(scrollCol,scrollRow);
      int rowX = drawX;
      int rowY = drawY;
      int step = tileWidth-skew;

      for (int row = startRow; row < endRow; row++) {
        int x = rowX;

        for (int col = startCol; col < endCol; col++) {
          byte attribute = cellFlags[tile+col];

          if ((attribute & 64) != 0) {
            byte type = (byte)(attribute&31);

            if (tileImages[type] != null) {
              int y = rowY-tileImages[type].getHeight();
              if (cellHighlights[tile+col]) {
                g.drawImage(tileImages[16],x,y);
              } else {
                g.drawImage(tileImages[type],x,y);
              }
            }
          }
          x += step;
        }
        tile += width;
        rowY += tileHeight;
        rowX -= skew;
      }

      int firstCol = startCol+scrollCol;
      int lastCol  = Math.min(endCol+scrollCol,width);
      int firstRow = startRow+scrollRow;
      int lastRow  = Math.min(endRow+scrollRow,height);

      dirtyRect.set(firstCol,firstRow,lastCol-firstCol,lastRow-firstRow);

      // Move the visible sprites of active regions into the draw queues.
      for (ListNode node = regionList.head; node != null; node = node.next) {
        region = (PieceList)node;
        region.state &= ~16;

        if ((region.state & 1) != 0) {

          Rect bounds = region.bounds;
          cellBounds.x = bounds.x-3;
          cellBounds.width = bounds.width+6;
          cellBounds.y = bounds.y-spacing-3;
          cellBounds.height = bounds.height+spacing+6;

          if (dirtyRect.intersects(cellBounds)) {
            region.state |= 16;

            for (ListNode node2 = region.entities.head; node2 != null; node2 = next) {
              next = node2.next;
              sprite = (Entity)node2;

              if ((sprite.flags & 1) != 0) {
                int left   = sprite.tileCol;
                int right  = left+sprite.width;
                int top    = sprite.tileRow-sprite.tileSpan;
                int bottom = sprite.tileRow;

                if (right > firstCol && left < lastCol && bottom >= firstRow && top < lastRow) {
                  region.removeEntity(sprite);

                  // Sprites flagged with 256 are drawn before the tiles.
                  if ((sprite.flags & 256) == 0) {
                    sortedSprites.add(node2);
                  } else {
                    earlySprites.add(node2);
                  }
                }
              }
            }
          }
        }
      }

      if (earlySprites.isEmpty() == false) {

        sortSpritesByPriority(earlySprites);

        do {
          sprite = (Entity)earlySprites.removeLast();

          sprite.region.addEntity(sprite);

          byte code = sprite.definition.drawHandler;

          if (code != -1) {
            onSpriteUpdate(code,sprite,0,time,g);
          }
        } while (earlySprites.isEmpty() == false);
      }

      sortSpritesByPriority(sortedSprites);

      tile = scrollRow*width+scrollCol;
      sprite = (Entity)sortedSprites.tail;
      int lastDrawRow = Math.min(lastRow+spacing,height);

      setScroll(scrollCol,scrollRow);
      rowX = drawX;
      rowY = drawY;

      for (int row = firstRow; row < lastDrawRow; row++) {

        // Draw sprites that belong to earlier rows or lie left of the view.
        for (; sprite != null && (sprite.tileRow < row || sprite.tileCol + sprite.width < firstCol); sprite = (Entity)sprite.prev) {
          byte code = sprite.definition.drawHandler;

          if (code != -1) {
            onSpriteUpdate(code,sprite,0,time,g);
          }
        }
        int x = rowX;

        for (int col = firstCol; col < lastCol; col++) {
          int i = col-firstCol;
          byte attribute = cellFlags[tile+i];

          if ((attribute & 64) == 0) {
            byte type = (byte)(attribute&31);

            if (tileImages[type] != null && ((cellFlags[tile+i]&128) == 0 || !cutaway.contains(col,row))) {
              int y = rowY-tileImages[type].getHeight();
              g.drawImage(tileImages[type],x,y);
            }
          }

          for (; sprite != null && sprite.tileRow == row && sprite.tileCol == col; sprite = (Entity)sprite.prev) {
            byte code = sprite.definition.drawHandler;

            if (code != -1) {
              onSpriteUpdate(code,sprite,0,time,g);
            }
          }
          x += step;
        }
        tile += width;
        rowY += tileHeight;
        rowX -= skew;
      }
      for (; sprite != null; sprite = (Entity)sprite.prev) {
        byte code = sprite.definition.drawHandler;

        if (code != -1) {
          onSpriteUpdate(code,sprite,0,time,g);
        }
      }

      // Put the drawn sprites back into their regions.
      while (sortedSprites.isEmpty() == false) {
        sprite = (Entity)sortedSprites.removeFirst();

        sprite.region.addEntity(sprite);
      }
      g.translate(shiftX,shiftY);
    }
    g.popClip();
  }

  public final void readLabels(DataInputStream file) throws IOException {
    labels.release();
    labels.load(file);
  }

  public final void clearBits() {
    int endWidth = bitCount+7>>3;

    for (int i = 0; i < endWidth; i++) {
      bits[i] = (byte)0;
    }
  }

  public final void save(DataOutputStream fileOut, boolean full) throws IOException {
    Entity sprite, targetSprite;
    int        lastId, minId, count;

    fileOut.writeShort(44536);
    fileOut.writeShort(8);

    labels.save(fileOut);

    fileOut.write(bits,0,bitCount+7>>3);

    if (full == false) {
      return;
    }

    values.save(fileOut);

    fileOut.writeInt(viewOffset.x);
    fileOut.writeInt(viewOffset.y);
    fileOut.writeInt(scrollCol);
    fileOut.writeInt(scrollRow);

    fileOut.writeShort(cutaway.x);
    fileOut.writeShort(cutaway.y);
    fileOut.writeShort(cutaway.width);
    fileOut.writeShort(cutaway.height);

    fileOut.writeInt(time);
    fileOut.writeBoolean(paused);

    fileOut.writeInt(spriteSerial);
    count = 0;

    for (ListNode node = regionList.head; node != null; node = node.next) {
      count += ((PieceList)node).entities.count;
    }
    fileOut.writeInt(count);

    for (ListNode node = regionList.head; node != null; node = node.next) {
      PieceList region = (PieceList)node;

      for (ListNode node2 = region.entities.head; node2 != null; node2 = node2.next) {
        sprite = (Entity)node2;
        sprite.save(fileOut);
      }
    }

    // Write the sprite states in ascending order of their index.
    lastId = 0;

    while (true) {
      targetSprite = null;
      minId = Integer.MAX_VALUE;

      for (ListNode node = regionList.head; node != null; node = node.next) {
        PieceList region = (PieceList)node;

        for (ListNode node2 = region.entities.head; node2 != null; node2 = node2.next) {
          sprite = (Entity)node2;

          if (sprite.index < minId && sprite.index > lastId) {
            targetSprite = sprite;
            minId  = sprite.index;
          }
        }
      }
      if (targetSprite == null) {
        break;
      }
      targetSprite.saveChildren(fileOut);
      lastId = minId;
    }

    // Write the selected sprite, its sequence and item, or -1 if none.
    if (selected != null) {
      ItemInfo tile   = selected.definition;
      int        found  = -1;

      for (int i = 0; i < tile.sequenceCount; i++) {
        if (tile.getSequence(i) == currentSequence) {
          found = i;
          break;
        }
      }

      fileOut.writeInt(selected.index);
      fileOut.writeInt(found);
      fileOut.writeInt(currentIndex);
      return;
    }
    fileOut.writeInt(-1);
  }

  public final void restore(DataInputStream fileIn, boolean full) throws IOException {

    Entity sprite, targetSprite;
    ItemInfo tile;
    DataInputStream stream;
    int id, tileId, n, lastId, minId;

    fileIn.readUnsignedShort();
    fileIn.readUnsignedShort();

    labels.loadValues(fileIn);
    fileIn.readFully(bits,0,bitCount+7>>3);

    if (full == false) {
      return;
    }

    values.loadValues(fileIn);

    viewOffset.x = fileIn.readInt();
    viewOffset.y = fileIn.readInt();
    scrollCol  = fileIn.readInt();
    scrollRow  = fileIn.readInt();

    cutaway.x  = fileIn.readShort();
    cutaway.y  = fileIn.readShort();
    cutaway.width = fileIn.readShort();
    cutaway.height = fileIn.readShort();

    time = fileIn.readInt();
    paused = fileIn.readBoolean();

    spriteSerial = fileIn.readInt();
    n  = fileIn.readInt();

    PieceList loaded = new PieceList();

    for (int iSpr = 0; iSpr < n; iSpr++) {
      id     = fileIn.readInt();
      tileId = fileIn.readInt();
      tile = findTemplate(tileId);

      if (tile == null ) {
        stream = openResource(tileId);
        tile = new ItemInfo();
        tile.load(stream);
        templates.add(tile);
      }
      sprite = new Entity(owner,this,tile,id);
      sprite.restore(fileIn);

      if ((sprite.flags & 4) != 0) {
        sprite.fireEvent(null,(byte)0,0);
      }
      retainSprite(sprite);

      loaded.addEntity(sprite);
    }

    rebuildRegions(loaded.entities);

    while (loaded.entities.isEmpty() == false) {
      sprite = (Entity)loaded.entities.removeFirst();
      sprite.tileCol--;
      sprite.updateTile();
    }

    // Read the sprite states in ascending order of their index.
    lastId = 0;

    while (true) {
      targetSprite = null;
      minId = Integer.MAX_VALUE;

      for (ListNode node = regionList.head; node != null; node = node.next) {
        PieceList region = (PieceList)node;

        for (ListNode node2 = region.entities.head; node2 != null; node2 = node2.next) {
          sprite = (Entity)node2;

          if (sprite.index < minId && sprite.index > lastId) {
            targetSprite = sprite;
            minId  = sprite.index;
          }
        }
      }
      if (targetSprite == null) {
        break;
      }
      targetSprite.loadChildren(fileIn,time);
      lastId = minId;
    }

    // Reselect the sprite that was selected when saving, if any.
    id = fileIn.readInt();

    if (id != -1) {
      int sequ  = fileIn.readInt();
      int index = fileIn.readInt();
      selectSprite(findSpriteById(id),(byte)sequ,index,time);
    }

    lastTime = GameCanvas.currentTime();
  }

  public final void clearRefs() {
    currentSequence = null;
    selected   = null;
    anchor = null;
  }

  // Loads the map cells and the templates it uses; sprites only when
  // loadSpriteNow is true.
  public final void loadMap(DataInputStream fileIn, boolean loadSpriteNow) throws IOException {

    int i, n;
    Entity sprite;
    ItemInfo tile;
    int dirSteps[] = new int[] {1,0,0,-1,0,1,-1,0};

    currentSequence = null;
    currentIndex    = -1;
    selected     = null;
    time      = 0;
    lastTime    = 0;
    anchor = null;
    needsRebuild   = false;

    fileIn.readUnsignedShort();
    fileIn.readUnsignedShort();

    width = fileIn.readInt();
    height = fileIn.readInt();

    // Skipped entries.
    i = fileIn.readUnsignedShort();

    for (int k = 0; k < i; k++) {
      fileIn.readInt();
    }

    values.load(fileIn);

    int typeCount = fileIn.readUnsignedShort();
    tileTypes     = new byte[typeCount];

    for (int k = 0; k < typeCount; k++) {
      tileTypes[k] = (byte)fileIn.readUnsignedByte();
    }

    cellFlags   = new byte[width*height];
    cellHighlights = new boolean[width*height];

    // Runs: type in bits 0-4, direction in bits 5-6, length in bits 7-15,
    // followed by the start column and row. A zero tag ends the list.
    while ((i = fileIn.readUnsignedShort()) != 0) {

      int type   = i >> 0 & 0x1f;
      int dir    = i >> 5 & 3;
      int length = i >> 7 & 0x1ff;
      int cellCol = fileIn.readUnsignedByte();
      int cellRow = fileIn.readUnsignedByte();

      for (int k = 0; k < length; k++) {
        cellFlags[cellRow*width+cellCol]      = tileTypes[type];
        cellHighlights[cellRow*width+cellCol] = false;

        cellCol += dirSteps[dir*2+0];
        cellRow += dirSteps[dir*2+1];
      }
    }

    // Single cells, grouped by row.
    i = fileIn.readUnsignedByte();

    for (int x = 0; x < i; x++) {
      int row   = fileIn.readUnsignedByte();
      int count = fileIn.readUnsignedByte();
      int base  = row*width;

      for (int j = 0; j < count; j++) {
        int col  = fileIn.readUnsignedByte();
        int type = fileIn.readUnsignedByte();

        cellFlags[base+col] = tileTypes[type];
      }
    }

    // Templates used by the map; each is loaded only once.
    n = fileIn.readUnsignedShort();

    for (int iTemplate = 0; iTemplate < n; iTemplate++) {
      i = fileIn.readInt();

      if (findTemplate(i) == null) {
        DataInputStream stream = openResource(i);

        tile = new ItemInfo();
        tile.load(stream);
        templates.add(tile);
      }
    }

    if (loadSpriteNow == false) {
      return;
    }

    n = fileIn.readUnsignedShort();
    spriteSerial  = 1;

    PieceList loaded = new PieceList();

    for (int iSpr = 0; iSpr < n; iSpr++) {
      tile = findTemplate(fileIn.readInt());

      sprite = new Entity(owner,this,tile,spriteSerial++);
      sprite.load(fileIn,0);

      if ((sprite.flags & 4) != 0) {
        sprite.fireEvent(null,(byte)0,0);
      }
      retainSprite(sprite);

      loaded.addEntity(sprite);
    }

    rebuildRegions(loaded.entities);

    while (loaded.entities.isEmpty() == false) {
      sprite = (Entity)loaded.entities.removeFirst();
      sprite.tileCol--;
      sprite.updateTile();
    }
  }

  // Ends the current sequence, destroys all sprites and releases the regions,
  // templates and cell data.
  public final void reset() throws IOException {
    ListNode node, node2;
    PieceList region;
    Entity sprite;
    ItemInfo tile;

    if (currentSequence != null) {
      onSequenceChange(currentSequence,(byte)2);
    }

    for (ListNode regionNode = regionList.head; regionNode != null; regionNode = regionNode.next) {
      region = (PieceList)regionNode;

      for (ListNode spriteNode = region.entities.head; spriteNode != null; spriteNode = node2) {
        node2 = spriteNode.next;

        sprite = (Entity)spriteNode;

        destroySprite(sprite,true);
      }
    }
    outsideRegion.entities.clear();

    if (regionList.isEmpty() == false) {
      regionList.remove(outsideRegion);
      regionList.clear();
    }

    regions = null;
    regionIndex.clear();

    node = templates.head;

    while (node != null) {
      node2 = node.next;
      tile = (ItemInfo)node;

      tile.dispose();
      templates.remove(node);
      node   = node2;
    }
    cellFlags   = null;
    cellHighlights = null;
    tileTypes = null;

    values.release();

    clearRefs();
  }

  // Sets the tile images; the viewport is recomputed when the tile size changes.
  public final void setTileImages(Image[] images) {
    tileImages = images;

    if (tileImages != null && (tileImages[0].getWidth() != tileWidth || tileImages[0].getHeight() != tileHeight)) {
      setViewport(viewRect);
    }
  }

  // Commands: 0 moves to the next item, 1 to the previous one, 2 selects the
  // current item.
  public final boolean handleCommand(byte code) throws IOException {

    if (currentSequence == null) {
      return false;
    }
    byte curN = 0;

    switch (code) {
    case 0:
      curN = 4;
      currentIndex = findNextItem(currentSequence,currentIndex);
      break;

    case 1:
      curN = 3;
      currentIndex = findPrevItem(currentSequence,currentIndex);
      break;

    case 2:
      curN = 5;
      break;

    default:break;
    }
    if (curN != 0) {
      onSequenceChange(currentSequence,curN);

      // On select, end the sequence and run the item's event and follow-up.
      if (curN == 5) {
        int        time = this.time;
        StringRef member  = currentSequence.getChild(currentIndex);

        Entity     sprite   = selected;

        onSequenceChange(currentSequence,(byte)2);

        currentSequence = null;
        selected   = null;

        byte   commId = member.eventScript;

        if (commId != -1) {
          onSpriteEvent(commId,sprite,member.eventState,time);
        }
        curN = member.nextSequence;

        sprite.setSequence(curN);

        if (member.closes == false) {
          selectSprite(sprite,curN,0,time);
        } else {
          setPaused(false);
        }
      }
      return true;
    }
    return false;
  }

  public void onStateChange(int index, boolean value, boolean previous) throws IOException {
  }

  public void onSequenceChange(ItemList sequence, byte change) throws IOException {
  }

  public DataInputStream openResource(int id) throws IOException {
    return null;
  }

  // Optionally detaches the sprite from its region, destroys it when only
  // one reference is left and releases it.
  private static boolean destroySprite(Entity sprite, boolean detach) throws IOException {
    if (detach == true) {
      PieceList  regionReference;

      if ((regionReference = sprite.region) != null) {
        regionReference.removeEntity(sprite);
        sprite.region = null;
      }

      sprite.releaseChildren();
    }

    if (sprite.refCount == 1) {
      sprite.destroy();
    }
    return sprite.release();
  }

  // Bottom-up merge sort of the list, by descending depth.
  private static void sortSpritesByPriority(NodeList list) {
    ListNode head, node, picked;
    int width, n2, n3;
    Entity sa, sb;

    for (width = 1; width < list.count ; width <<= 1) {

      head = list.head;
      list.head = null;
      list.tail = null;

      for (; head != null; head = node) {

        // Split off a left run of up to 'width' nodes starting at head; the
        // right run starts at node.
        node = head;
        n3 = width;

        for (n2 = 0; n2 < width && node != null; n2++) {
          node = node.next;
        }

        while (n2 != 0 || n3 != 0 && node != null) {
          if (n2 == 0) {
            picked = node;
            node = node.next;
            n3--;
          } else if (n3 != 0 && node != null) {
            sa = (Entity)head;
            sb = (Entity)node;

            if (sa.depth > sb.depth) {
              picked = head;
              head = head.next;
              n2--;
            } else {
              picked = node;
              node = node.next;
              n3--;
            }
          } else {
            picked = head;
            head = head.next;
            n2--;
          }

          if (list.tail != null) {
            picked.prev    = list.tail;
            list.tail.next = picked;
          } else {
            list.head  = picked;
          }
          list.tail = picked;
        }
      }

      list.head.prev = null;
      list.tail.next = null;
    }
  }

  // Bottom-up merge sort of the regions, by ascending index.
  private static void sortRegions(NodeList list) {
    ListNode head, node, picked;
    int width, n2, n3;
    PieceList sa, sb;

    for (width = 1; width < list.count; width <<= 1) {

      head   = list.head;
      list.head = null;
      list.tail = null;

      for (; head != null; head = node) {

        node = head;
        n3 = width;

        for (n2 = 0; n2 < width && node != null; n2++) {
          node = node.next;
        }

        while (n2 != 0 || n3 != 0 && node != null) {
          if (n2 == 0) {
            picked = node;
            node = node.next;
            n3--;
          } else if (n3 != 0 && node != null) {
            sa = (PieceList)head;
            sb = (PieceList)node;

            if (sa.index <= sb.index) {
              picked = head;
              head = head.next;
              n2--;
            } else {
              picked = node;
              node = node.next;
              n3--;
            }
          } else {
            picked = head;
            head = head.next;
            n2--;
          }

          if (list.tail != null) {
            picked.prev    = list.tail;
            list.tail.next = picked;
          } else {
            list.head  = picked;
          }
          list.tail = picked;
        }
      }

      list.head.prev = null;
      list.tail.next = null;
    }
  }

  // Returns the next item whose condition holds (or has none), or start if
  // there is none.
  private byte findNextItem(ItemList sequence,byte start) {

    byte        i, condition;

    for (i = start; i < sequence.getChildCount()-1 ; ) {
      i++;

      condition = sequence.getChild(i).condition;

      if ( condition == -1 || checkPassable(condition)) {
        return i;
      }
    }
    return start;
  }

  // Returns the previous item whose condition holds (or has none), or start
  // if there is none.
  private byte findPrevItem(ItemList sequence,byte start) {
    byte        i, condition;

    for (i = start; i > 0; ) {
      i--;

      condition = sequence.getChild(i).condition;

      if ( condition == -1 || checkPassable(condition)) {
        return i;
      }
    }
    return start;
  }

  // Activates the region and, if it carries flag 2, recursively every
  // neighbour not yet marked with flag 4.
  private void markRegionReachable(PieceList region) {
    PieceList neighbor;

    if ((region.state & 0x1) != 0) {
      return;
    }
    region.state |= 0x1;

    if ((region.state & 2) != 0) {
      for (int iNeighbor = 0; iNeighbor < region.neighbourCount; iNeighbor++) {
        neighbor = regions[region.neighbours[iNeighbor]];

        if ((neighbor.state & 4) != 0) {
          continue;
        }
        neighbor.state |= 4;
        markRegionReachable(neighbor);
      }
    }
  }

  // Builds the regions from the sprites and the free map area, indexes,
  // sorts and links them.
  private void rebuildRegions(NodeList regList) {

    createRegionsFromSprites(regList);
    buildRegions();

    regionIndex.build(regionList);

    sortRegions(regionList);

    regionList.addFirst(outsideRegion);

    regions = new PieceList[regionList.count];

    int count = 0;

    for (ListNode node = regionList.head; node != null; node = node.next) {
      regions[count++] = (PieceList)node;
    }

    linkRegions();
  }

  // Creates a region covering each sprite that has flag 512 set.
  private void createRegionsFromSprites(NodeList regList) {
    PieceList       region;
    Entity sprite;

    for (ListNode node = regList.head; node != null; node = node.next) {
      sprite = (Entity)node;

      if ((sprite.flags & 512) == 0) {
        continue;
      }
      region = new PieceList();

      regionList.add(region);

      region.state = 8;
      region.neighbourCount = 0;
      region.index = regionList.count;
      region.bounds.set(sprite.tileCol,sprite.tileRow-sprite.height+1,sprite.width,sprite.height);
    }
  }

  // Covers the free cells of the map with rectangular regions, growing each
  // one cell at a time while the new area stays free.
  private void buildRegions() {
    PieceList       region, other;
    boolean      found, grew, valid;

    while (true) {

      // Only the row loop is left on a hit, so the last column holding a
      // free, uncovered cell wins.
      int tmpCol = 0;
      int tmpRow = 0;
      found = false;

      for (int col = 0; col < width; col++) {
        for (int row = 0; row < height; row++) {
          if (isSolid(getTileType(col,row)) == false && regionAtCell(col,row) == null ) {
            found  = true;
            tmpCol = col;
            tmpRow = row;
            break;
          }
        }
      }

      if (found == false) {
        return;
      }

      region = new PieceList();

      regionList.add(region);

      region.state = 2;
      region.neighbourCount = 0;
      region.index = regionList.count;
      region.bounds.set(tmpCol,tmpRow,1,1);

      do {
        grew = false;

        for (int dir = 0; dir < 4; dir++) {
          growRect.copyFrom(region.bounds);

          switch (dir) {
          case 0:
            growRect.width++;
            break;

          case 1:
            growRect.y--;
            growRect.height++;
            break;

          case 2:
            growRect.height++;
            break;

          case 3:
            growRect.x--;
            growRect.width++;
            break;

          default:
            break;
          }

          valid = true;

          for (int rCol = 0; rCol < growRect.width; rCol++) {
            for (int rRow = 0; rRow < growRect.height; rRow++) {

              if (growRect.x < 0
                  || growRect.y < 0
                  || growRect.x+rCol >= width
                  || growRect.y+rRow >= height ) {
                valid = false;
                break;
              }

              if (isSolid(getTileType(growRect.x + rCol, growRect.y + rRow)) == true) {
                valid = false;
                break;
              }
            }
          }

          // The grown area must not overlap any other region.
          if (valid == true) {
            other = null;

            while ((other = findRegionAfter(growRect,other)) != null) {
              if (other != region) {
                valid = false;
                break;
              }
            }
          }

          if (valid == true) {
            grew = true;

            region.bounds.copyFrom(growRect);
          }
        }
      } while (grew == true);
    }
  }

  // Records every pair of regions that touch along an edge as neighbours.
  private void linkRegions() {
    PieceList regionA, regionB;
    boolean     found;
    ListNode  nodeA, nodeB;

    for (nodeA = regionList.head; nodeA != null; nodeA = nodeA.next) {
      regionA = (PieceList)nodeA;

      for (nodeB = regionList.head; nodeB != null; nodeB = nodeB.next) {
        regionB = (PieceList)nodeB;

        found = false;

        // Adjoining in x with overlap in y.
        if (regionA.bounds.x == regionB.bounds.x+regionB.bounds.width
            || regionA.bounds.x+regionA.bounds.width == regionB.bounds.x) {

          if (regionA.bounds.y >= regionB.bounds.y
              && regionA.bounds.y < regionB.bounds.y+regionB.bounds.height) {
            found = true;
          } else if (regionB.bounds.y >= regionA.bounds.y
              && regionB.bounds.y < regionA.bounds.y+regionA.bounds.height) {
            found = true;
          }
        }
        // Adjoining in y with overlap in x.
        if (regionA.bounds.y == regionB.bounds.y+regionB.bounds.height
            || regionA.bounds.y+regionA.bounds.height == regionB.bounds.y) {

          if (regionA.bounds.x >= regionB.bounds.x
              && regionA.bounds.x < regionB.bounds.x+regionB.bounds.width) {
            found = true;
          } else if (regionB.bounds.x  >= regionA.bounds.x
              && regionB.bounds.x < regionA.bounds.x+regionA.bounds.width) {
            found = true;
          }
        }
        if (found == false) {
          continue;
        }

        // Add the link unless it already exists.
        found = false;

        for (int iNeighbor = 0; iNeighbor < regionA.neighbourCount; iNeighbor++) {
          if (regionA.neighbours[iNeighbor] == regionB.index) {
            found = true;
            break;
          }
        }
        if (found == false) {
          regionA.neighbours[regionA.neighbourCount++] = regionB.index;
        }
      }
    }
  }

  private PieceList regionAtCell(int col, int row) {
    PieceList region;

    for (ListNode node = regionList.head; node != null; node = node.next) {
      region = (PieceList)node;

      if (region.bounds.contains(col, row)) {
        return region;
      }
    }
    return null;
  }

  // Returns the next region after 'previous' whose bounds intersect the rect.
  private PieceList findRegionAfter(Rect rect, PieceList previous) {
    ListNode        node;
    PieceList region;

    node = previous == null ? regionList.head : previous.next;

    while (node != null) {
      region = (PieceList)node;

      if (region.bounds.intersects(rect)) {
        return region;
      }
      node = node.next;
    }
    return null;
  }
}
