/*
 * An entity template, loaded once per id and shared by every Entity placed from it. load reads
 * this big-endian DataInputStream record:
 *
 *   i32 id                  the hash that maps, saves and TileMap.findTemplate refer to it by
 *   i32 nameHash            the hash of its kind, which templates may share; Board's kind checks
 *                           (isSpecialKind, computeDamage, computeStepCost) read it
 *   i32 defaultFlags        an Entity's flags when placed
 *   i8  width, i8 height    cells covered, going right and up from its base cell
 *   i8  kind                -1: PieceList.addEntity appends it to its region, others go first
 *   i16 nameId              level string index of its name, -1 for none
 *   i16 paramCount; i32 defaultParams[paramCount]
 *   i8  initialFacing
 *   i8  spawnEvent, i8 destroyEvent, i8 triggerEvent, i8 updateHandler, i8 drawHandler
 *                           script numbers passed to TileMap.onSpriteUpdate, -1 for none
 *   StringTable pool        (i32 size; blob of u16 count, u16 offsets, NUL-ended strings) the
 *                           texts of its sequences; size is at least 2
 *   u8  sequenceCount; sequenceCount x ItemList (read with the pool)
 *   u8  groupCount; groupCount x ByteBlock
 *
 * Numbers 0 .. sequenceCount-1 name the sequences and the numbers after them name the groups, in
 * order; a group's bytes are sequence numbers, of which TileMap.selectSprite picks one at random.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ItemInfo extends ListNode {
  public int id;
  public int nameHash;
  public int defaultFlags;
  public byte width, height;
  public byte kind;
  public int nameId;
  public short paramCount;
  public int[] defaultParams;
  public byte initialFacing;
  public byte spawnEvent, destroyEvent, triggerEvent;
  public byte updateHandler, drawHandler;
  public int sequenceCount;

  private StringTable pool;
  private ItemList[] sequences;
  private ByteBlock[] groups;

  public final void load(DataInputStream stream) throws IOException {
    id = stream.readInt();
    nameHash = stream.readInt();
    defaultFlags = stream.readInt();
    width = stream.readByte();
    height = stream.readByte();
    kind = stream.readByte();
    nameId = stream.readShort();

    paramCount = stream.readShort();
    defaultParams = new int[paramCount];
    for (int i=0; i<paramCount; i++) {
      defaultParams[i] = stream.readInt();
    }

    initialFacing = stream.readByte();
    spawnEvent = stream.readByte();
    destroyEvent = stream.readByte();
    triggerEvent = stream.readByte();
    updateHandler = stream.readByte();
    drawHandler = stream.readByte();

    pool = new StringTable();
    pool.read(stream);

    sequenceCount = stream.readUnsignedByte();
    sequences = new ItemList[sequenceCount];
    for (int i=0; i<sequenceCount; i++) {
      sequences[i] = new ItemList();
      sequences[i].load(pool, stream);
    }

    groups = new ByteBlock[stream.readUnsignedByte()];
    for (int i=0; i<groups.length; i++) {
      groups[i] = new ByteBlock();
      groups[i].read(stream);
    }
  }

  public final void dispose() {
    pool.release();
    pool = null;
    sequences = null;
    groups = null;
  }

  public final boolean isGroup(byte number) {
    return number >= sequenceCount;
  }

  public final ByteBlock getGroup(byte number) {
    return groups[number - sequenceCount];
  }

  public final ItemList getSequence(int number) {
    return sequences[number];
  }
}
