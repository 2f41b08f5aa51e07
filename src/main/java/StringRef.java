/*
 * Reads one entry from a stream: a text index followed by per-entry fields, after two skipped
 * shorts. read must run before getText, which looks the index up in the table that was passed to
 * read.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StringRef {
  private StringTable table;
  private int index;
  public byte nextSequence;
  public byte condition;
  public byte eventScript;
  public int eventState;
  public boolean closes;

  public final void read(StringTable table, DataInputStream stream) throws IOException {
    for (int i=0; i<2; i++) {
      stream.readUnsignedShort();
    }

    index = stream.readShort();
    nextSequence = (byte)stream.readShort();
    condition = (byte)stream.readShort();
    // Only the low byte of this four-byte field is kept.
    eventScript = (byte)stream.readInt();
    eventState = stream.readInt();
    closes = stream.readBoolean();

    this.table = table;
  }

  public final String getText() {
    return table.getString(index);
  }
}
