/*
 * Reads a length-prefixed list of bytes from a stream and returns them by index. read must run
 * before byteAt is used, and size reports zero until a non-empty list has been read.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ByteBlock {
  private byte[] data;

  public final void read(DataInputStream stream) throws IOException {
    for (int x=0; x < 2; x++) {
      stream.readUnsignedShort();
    }

    int count = 0;
    int value = 0;
    if ((value = stream.readUnsignedByte()) > 0) {
      data = new byte[count = value];
      for (int i=0; i<count; i++) {
        // Each element takes a full int in the stream, and only its low byte is kept.
        data[i] = (byte)stream.readInt();
      }
    }
  }

  public final int size() {
    if (data == null) {
      return 0;
    }

    return data.length;
  }

  public final byte byteAt(int i) {
    return data[i];
  }
}
