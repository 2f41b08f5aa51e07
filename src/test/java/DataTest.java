/*
 * Round-trips hand-built big-endian records through the game's readers: StringTable, ValueTable,
 * ItemList with its StringRef children, and ByteBlock. writeStrings builds the string pool that
 * the other records embed or are loaded with, and in wraps a written buffer for reading. Each test
 * writes its bytes field by field, loads them and checks the fields that come back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class DataTest {
  /** Writes a StringTable record: i32 size, then u16 count, u16 offsets and NUL-ended strings. */
  static void writeStrings(DataOutputStream out, String... strings) throws IOException {
    ByteArrayOutputStream blob = new ByteArrayOutputStream();
    DataOutputStream b = new DataOutputStream(blob);
    b.writeShort(strings.length);
    // Offsets count from the blob's start, past the 2-byte count and one 2-byte offset per string:
    // for "ab", "", "cde", "f" they come to 10, 13, 14 and 18.
    int offset = 2 + 2 * strings.length;
    for (String s : strings) {
      b.writeShort(offset);
      offset += s.length() + 1;
    }
    for (String s : strings) {
      b.writeBytes(s);
      b.writeByte(0);
    }
    // Trailing bytes inside the blob after the last NUL, so a reader that ran to the blob's end
    // instead of the NUL would give the last string a tail.
    b.writeBytes("junk");
    out.writeInt(blob.size());
    out.write(blob.toByteArray());
  }

  static DataInputStream in(ByteArrayOutputStream bytes) {
    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  @Test
  public void stringTableReadsEachEntryByOffsetAndTheLastUpToItsNul() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    writeStrings(new DataOutputStream(bytes), "ab", "", "cde", "f");
    StringTable table = new StringTable();
    table.read(in(bytes));
    assertEquals("ab", table.getString(0));
    assertEquals("", table.getString(1));
    assertEquals("cde", table.getString(2));
    assertEquals("f", table.getString(3));
  }

  @Test
  public void valueTableLoadsSavesAndReadsItsValuesBack() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Two shorts that no assertion reads, then the value count 3 and the three values.
    out.writeShort(1);
    out.writeShort(2);
    out.writeInt(3);
    out.writeInt(10);
    out.writeInt(-20);
    out.writeInt(30);
    writeStrings(out, "name");
    ValueTable table = new ValueTable();
    table.load(in(bytes));
    assertEquals(3, table.count);
    assertEquals(-20, table.getValue(1));
    assertEquals("name", table.getString(0));

    table.setValue(1, 99);
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    table.save(new DataOutputStream(saved));
    // The save is 16 bytes, one four-byte field plus four per value and no strings; zeroing the
    // values before loadValues shows that 10, 99 and 30 really come back from those bytes.
    assertEquals(4 + 3 * 4, saved.size());
    table.setValue(0, 0);
    table.setValue(1, 0);
    table.loadValues(in(saved));
    assertEquals(10, table.getValue(0));
    assertEquals(99, table.getValue(1));
    assertEquals(30, table.getValue(2));
  }

  @Test
  public void valueTableWithNoValuesStillReadsItsStrings() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The same four header bytes as above, then a count of 0: values stays null, yet the string
    // table after it is still read.
    out.writeInt(0);
    out.writeInt(0);
    writeStrings(out, "only");
    ValueTable table = new ValueTable();
    table.load(in(bytes));
    assertNull(table.values);
    assertEquals("only", table.getString(0));
  }

  static void writeRef(DataOutputStream out, int text, int next, int cond, int command, int param, boolean resume)
      throws IOException {
    // No assertion checks the leading int; each later field maps to one StringRef field checked in
    // the test below.
    out.writeInt(0);
    out.writeShort(text);
    out.writeShort(next);
    out.writeShort(cond);
    out.writeInt(command);
    out.writeInt(param);
    out.writeBoolean(resume);
  }

  @Test
  public void itemListReadsItsTextAndStringRefChildren() throws IOException {
    ByteArrayOutputStream strings = new ByteArrayOutputStream();
    writeStrings(new DataOutputStream(strings), "who", "yes", "no");
    StringTable pool = new StringTable();
    pool.read(in(strings));

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Two ItemList records back to back in one stream: value 77, text index 0 and two children,
    // then value 12, text index 2 and none; loading the second from the same stream checks that
    // the first load takes exactly its record.
    out.writeInt(0);
    out.writeInt(77);
    out.writeShort(0);
    out.writeByte(2);
    writeRef(out, 1, 4, -1, 300, 5, true);
    writeRef(out, 2, -1, 7, 0, 0, false);
    out.writeInt(0);
    out.writeInt(12);
    out.writeShort(2);
    out.writeByte(0);
    DataInputStream dis = in(bytes);

    ItemList list = new ItemList();
    list.load(pool, dis);
    assertEquals(77, list.value);
    assertEquals("who", list.getText());
    assertEquals(2, list.getChildCount());
    StringRef first = list.getChild(0);
    assertEquals("yes", first.getText());
    assertEquals(4, first.nextSequence);
    assertEquals(-1, first.condition);
    // The command is written as an int but kept as a byte: 300 narrows to 44.
    assertEquals((byte) 300, first.eventScript);
    assertEquals(5, first.eventState);
    assertTrue(first.closes);
    assertEquals("no", list.getChild(1).getText());
    assertEquals(7, list.getChild(1).condition);

    ItemList empty = new ItemList();
    empty.load(pool, dis);
    assertEquals(0, empty.getChildCount());
    assertEquals("no", empty.getText());
  }

  @Test
  public void byteBlockNarrowsEachIntToAByte() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(0);
    out.writeByte(2);
    out.writeInt(3);
    // 257 is 0x101, so narrowing keeps its low byte, 1.
    out.writeInt(257);
    ByteBlock block = new ByteBlock();
    block.read(in(bytes));
    assertEquals(2, block.size());
    assertEquals(3, block.byteAt(0));
    assertEquals(1, block.byteAt(1));
  }
}
