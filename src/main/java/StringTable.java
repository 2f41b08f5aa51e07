import java.io.DataInputStream;
import java.io.IOException;

public final class StringTable {
  private byte[] data;
  private int count;

  public final void read(DataInputStream stream) throws IOException {
    int size = stream.readInt();
    data = new byte[size];
    stream.readFully(data, 0, size);

    int hi = data[0];
    int lo = data[1];
    if (hi < 0) hi += 0x100;
    if (lo < 0) lo += 0x100;
    count = hi << 8 | lo;
  }

  public final void release() {
    data = null;
  }

  public final String getString(int index) {
    // read start offset at data[2 + index*2]
    // next offset   at data[2 + (index+1)*2]
    int offset = 2 + (index << 1);
    // read big-endian offsets as unsigned
    int startHi = data[offset + 0], startLo = data[offset + 1];
    if (startHi < 0) startHi += 0x100;
    if (startLo < 0) startLo += 0x100;
    int start = startHi << 8 | startLo;

    String result;

    if (index < count - 1) {
      // not the last entry
      // load next start offset at data[2 + (index+1)*2]
      int nextHi = data[offset + 2], nextLo = data[offset + 3];
      if (nextHi < 0) nextHi += 0x100;
      if (nextLo < 0) nextLo += 0x100;
      int next = nextHi << 8 | nextLo;
      // length = nextOffset - currentOffset
      // subtract 1 for null terminator
      int length = next - start - 1;
      result = new String(data, start, length);
    } else {
      int end;
      // last entry
      for (end = start; data[end] != 0; end++);
      result = new String(data, start, end - start);
    }

    return result;
  }
}
