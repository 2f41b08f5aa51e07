/*
 * Builds tile levels in memory and checks how TileMap reads them, tracks blocked cells, evaluates
 * condition nodes, saves and restores entities, and moves them a cell at a time. Level serves item
 * templates from a map instead of resources, and its constructor loads the condition nodes and a
 * value table; loaded() then reads the map from level(). The writer helpers must emit fields in
 * exactly the order the readers take them, since one stray byte shifts every later record.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileMapTest {
  /**
   * These template ids are the keys of Level.templates, and entity records name them.
   */
  static final int CRATE = 0x5eed0001, WALKER = 0x5eed0002;
  static final int WALL = 1;

  @BeforeClass
  public static void device() {
    assertTrue(Device.started());
  }

  /** A map whose templates come from memory and whose walls are left out of the regions. */
  static class Level extends TileMap {
    final Map<Integer, ByteArrayOutputStream> templates = new HashMap<Integer, ByteArrayOutputStream>();

    Level() throws IOException {
      // The crate is 2 by 1 with kind 0 and ten params (100 to 109). The walker is 1 by 1 with
      // kind -1 and no params.
      templates.put(CRATE, template(CRATE, 0x10, 2, 1, 0, 10));
      templates.put(WALKER, template(WALKER, 0x10, 1, 1, -1, 0));
      // The condition nodes are in place after construction, so the condition tests need no map.
      load(null, DataTest.in(conditions()), DataTest.in(table(5, 6)), 0, 0);
    }

    public DataInputStream openResource(int id) {
      return DataTest.in(templates.get(id));
    }

    public boolean isSolid(byte type) {
      return type == WALL;
    }
  }

  /**
   * An ItemInfo record: no events, params 100, 101 ..., one sequence of one choice whose text is
   * "Push", and one group (choice number 1) holding sequence 0.
   */
  static ByteArrayOutputStream template(int id, int flags, int width, int height, int kind, int params) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(id);
    out.writeInt(id);
    out.writeInt(flags);
    out.writeByte(width);
    out.writeByte(height);
    out.writeByte(kind);
    out.writeShort(-1);
    out.writeShort(params);
    // Params are 100 + i, which lets the restore test tell template defaults from saved changes.
    for (int i = 0; i < params; i++) out.writeInt(100 + i);
    out.writeByte(0);
    for (int i = 0; i < 5; i++) out.writeByte(-1);
    // Push is the text of the one choice, read back as getSequence(0).getChild(0).
    DataTest.writeStrings(out, "Push");
    out.writeByte(1);
    out.writeShort(0);
    out.writeShort(0);
    out.writeInt(id);
    out.writeShort(0);
    out.writeByte(1);
    int[] choice = { 0, 0, 0, 0, -1 };
    for (int v : choice) out.writeShort(v);
    out.writeInt(-1);
    out.writeInt(0);
    out.writeBoolean(true);
    out.writeByte(1);
    out.writeShort(0);
    out.writeShort(0);
    out.writeByte(1);
    out.writeInt(0);
    return bytes;
  }

  /** A ValueTable record with these values and no strings. */
  static ByteArrayOutputStream table(int... values) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(0);
    out.writeShort(0);
    out.writeInt(values.length);
    for (int v : values) out.writeInt(v);
    DataTest.writeStrings(out);
    return bytes;
  }

  /** 8 state bits; node 0 = 1 and 2, node 1 = 1 or 2, node 2 = 1 and not 3, node 3 = 1 or not 3. */
  static ByteArrayOutputStream conditions() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(0);
    out.writeShort(0);
    out.writeShort(8);
    // Each node is {mask, term, term}. Bit 0x8000 makes it an any-of node instead of all-of, and a
    // low mask bit negates a term; value 2 negates the second term, flag 3.
    int[][] nodes = { { 0, 1, 2 }, { 0x8000, 1, 2 }, { 2, 1, 3 }, { 0x8002, 1, 3 } };
    out.writeShort(nodes.length);
    for (int[] node : nodes) {
      // This is the term count, 2 for every node here, followed by the mask and the terms.
      out.writeByte(node.length - 1);
      for (int v : node) out.writeShort(v);
    }
    return bytes;
  }

  /** A run of len cells of a type from (col, row); dir 0 +col, 1 -row, 2 +row, 3 -col. */
  static void run(DataOutputStream out, int type, int dir, int len, int col, int row) throws IOException {
    // Type goes in bits 0 to 4, direction in bits 5 and 6, and length from bit 7, so run(out, 1,
    // 2, 3, 5, 1) writes 1 + 64 + 384 = 449. A type of 32 or more, or a direction of 4 or more,
    // would spill into the next field.
    out.writeShort(type | dir << 5 | len << 7);
    out.writeByte(col);
    out.writeByte(row);
  }

  /** An entity record without keys; its extras byte and extras follow. */
  static void entity(DataOutputStream out, int template, int stamp, int col, int row) throws IOException {
    out.writeInt(template);
    out.writeInt(stamp);
    out.writeByte(col);
    out.writeByte(row);
    out.writeByte(0);
  }

  /**
   * 6 by 4 cells: walls along row 0 and down column 5 in two runs and a single one at (0,3); a
   * walker (stamp 72) at (3,2) with one extra and the extras flag, a 2 by 1 crate (71) at (1,2).
   */
  static ByteArrayOutputStream level() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(0);
    out.writeShort(0);
    out.writeInt(6);
    out.writeInt(4);
    out.writeShort(1);
    out.writeInt(-1);
    table(0).writeTo(out);
    out.writeShort(2);
    out.writeByte(0);
    out.writeByte(WALL);
    // The first run covers row 0, columns 0 to 5, going +col. The second covers column 5, rows 1
    // to 3, going +row.
    run(out, 1, 0, 6, 0, 0);
    run(out, 1, 2, 3, 5, 1);
    out.writeShort(0);
    out.writeByte(1);
    out.writeByte(3);
    out.writeByte(1);
    out.writeByte(0);
    out.writeByte(1);
    out.writeShort(2);
    out.writeInt(CRATE);
    out.writeInt(WALKER);
    out.writeShort(2);
    entity(out, WALKER, 72, 3, 2);
    // In the flags byte 0x81, the high bit is what the walker reports as waypointsLoop, and the
    // low seven bits give one extra. Its bytes 4 and 5 and pause 777 follow.
    out.writeByte(0x81);
    out.writeByte(4);
    out.writeByte(5);
    out.writeInt(777);
    entity(out, CRATE, 71, 1, 2);
    out.writeByte(0);
    return bytes;
  }

  static Level loaded(boolean entities) throws IOException {
    Level level = new Level();
    // entities is passed to loadMap. Tests pass false when they need only the templates or when a
    // restore supplies the entities.
    level.loadMap(DataTest.in(level()), entities);
    return level;
  }

  // ---------------------------------------------------------------- level map

  @Test
  public void runsAndGroupsSetTheCellTypes() throws IOException {
    Level level = loaded(true);
    for (int col = 0; col < 6; col++) assertEquals(WALL, level.getTileType(col, 0));
    for (int row = 1; row < 4; row++) assertEquals(WALL, level.getTileType(5, row));
    assertEquals(WALL, level.getTileType(0, 3));
    // (0, 3) is the only wall in row 3, and (4, 2) is open ground.
    assertEquals(0, level.getTileType(1, 3));
    assertEquals(0, level.getTileType(4, 2));
  }

  @Test
  public void attachedEntitiesOccupyEveryCellTheyCover() throws IOException {
    Level level = loaded(true);
    // The crate's 2 by 1 footprint blocks (1,2) and (2,2), and the walker blocks (3,2); (4,2) and
    // (1,1) stay free.
    assertTrue(level.isBlocked(1, 2));
    assertTrue(level.isBlocked(2, 2));
    assertTrue(level.isBlocked(3, 2));
    assertFalse(level.isBlocked(4, 2));
    assertFalse(level.isBlocked(1, 1));
    assertSame(level.regionAt(1, 2), level.findSpriteByKey(71).region);
  }

  @Test
  public void templatesAreReadWithTheirSequencesAndGroups() throws IOException {
    // Templates load with the map even when entities do not.
    ItemInfo crate = loaded(false).findTemplate(CRATE);
    assertEquals("Push", crate.getSequence(0).getChild(0).getText());
    // Group 1 holds one byte, 0, which names sequence 0.
    assertTrue(crate.isGroup((byte) 1));
    assertEquals(0, crate.getGroup((byte) 1).byteAt(0));
  }

  @Test
  public void flaggedExtrasCountByTheirLowSevenBits() throws IOException {
    Level level = loaded(true);
    Entity walker = level.findSpriteByKey(72);
    // The crate still lands at column 1, which shows the reader took exactly one extra's bytes;
    // counting 129 from the whole byte would have misread it.
    assertTrue(walker.waypointsLoop());
    assertEquals(1, walker.getWaypointCount());
    assertEquals(777, walker.getWaypointPause(0));
    assertEquals(1, level.findSpriteByKey(71).tileCol);
  }

  // ---------------------------------------------------------------- condition nodes

  @Test
  public void aNodeWithoutTheHighMaskBitNeedsAllItsTerms() throws IOException {
    Level level = new Level();
    level.setFlag(1, true);
    // Node 0 needs flags 1 and 2 together.
    assertFalse(level.checkPassable((byte) 0));
    level.setFlag(2, true);
    assertTrue(level.checkPassable((byte) 0));
  }

  @Test
  public void aNodeWithTheHighMaskBitNeedsAnyTerm() throws IOException {
    Level level = new Level();
    // Node 1 needs either flag, so with none set it is false.
    assertFalse(level.checkPassable((byte) 1));
    level.setFlag(2, true);
    assertTrue(level.checkPassable((byte) 1));
  }

  @Test
  public void aMaskBitNegatesItsTerm() throws IOException {
    Level level = new Level();
    // Node 3 (1 or not 3) is true with no flags set. Setting flag 3 makes node 2 (1 and not 3)
    // false, and then clearing flag 1 leaves node 3 with neither term true.
    assertTrue(level.checkPassable((byte) 3));
    level.setFlag(1, true);
    assertTrue(level.checkPassable((byte) 2));
    level.setFlag(3, true);
    assertFalse(level.checkPassable((byte) 2));
    level.setFlag(1, false);
    assertFalse(level.checkPassable((byte) 3));
  }

  // ---------------------------------------------------------------- save and restore

  @Test
  public void restoreBringsBackChangedParamsOverTheTemplateDefaults() throws IOException {
    Level saved = loaded(true);
    Entity crate = saved.findSpriteByKey(71);
    // Params 1 and 9 change, while params 0 and 8 keep their template defaults.
    crate.setParam(1, -7);
    crate.setParam(9, 12345);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    saved.save(new DataOutputStream(bytes), true);

    // This level loads without entities, so the crate returns only through restore. It comes back
    // with its template defaults, the saved changes, its column and its blocked cells.
    Level restored = loaded(false);
    restored.restore(DataTest.in(bytes), true);
    Entity back = restored.findSpriteByKey(71);
    assertEquals(100, back.getParam(0));
    assertEquals(-7, back.getParam(1));
    assertEquals(108, back.getParam(8));
    assertEquals(12345, back.getParam(9));
    assertEquals(1, back.tileCol);
    assertTrue(restored.isBlocked(2, 2));
  }

  // ---------------------------------------------------------------- moving

  @Test
  public void aStepEndsOnTheNextCellAndFreesTheOneLeft() throws IOException {
    Level level = loaded(true);
    Entity walker = level.findSpriteByKey(72);
    // Direction 2 is +row, so the walker heads from (3,2) to (3,3), and both cells stay blocked
    // while the step is under way.
    assertTrue(walker.startMove((byte) 2));
    walker.clearQueued();
    assertTrue(level.isBlocked(3, 2));
    assertTrue(level.isBlocked(3, 3));
    // Two moves of 0x8000 complete the step: the first returns false, and the second returns true,
    // ends on row 3 and frees (3,2).
    assertFalse(walker.moveBy(0x8000, 0));
    assertTrue(walker.moveBy(0x8000, 0));
    assertEquals(3, walker.tileRow);
    assertFalse(level.isBlocked(3, 2));
    assertTrue(level.isBlocked(3, 3));
  }

  @Test
  public void aDetachedEntityThatStopsLeavesNoBlocker() throws IOException {
    Level level = loaded(true);
    Entity walker = level.findSpriteByKey(72);
    // Once detached, the walker's stopped move leaves (3,2) unblocked.
    walker.setAttached(false);
    assertTrue(walker.startMove((byte) 2));
    assertTrue(walker.stopMove());
    assertFalse(level.isBlocked(3, 2));
  }

  @Test
  public void aStepIntoAnOccupiedCellIsRefused() throws IOException {
    Level level = loaded(true);
    Entity walker = level.findSpriteByKey(72);
    // Direction 3 is -col, toward (2,2) under the crate. The refusal leaves the walker's cell
    // blocked and (3,3) free.
    assertFalse(walker.startMove((byte) 3));
    assertTrue(level.isBlocked(3, 2));
    assertFalse(level.isBlocked(3, 3));
  }
}
