import java.io.DataInputStream;
import java.io.IOException;

public final class StringRef {
  private StringTable table;
  private int index;
  public byte shiftX;
  public byte shiftY;
  public byte flags;
  public int advance;
  public boolean enabled2;

  public final void read(StringTable table, DataInputStream stream) throws IOException {
    for (int i=0; i<2; i++) {
      stream.readUnsignedShort();
    }

    index = stream.readShort();
    shiftX = (byte)stream.readShort();
    shiftY = (byte)stream.readShort();
    flags = (byte)stream.readInt();
    advance = stream.readInt();
    enabled2 = stream.readBoolean();

    this.table = table;
  }

  public final String getText() {
    return table.getString(index);
  }
}
