/*
 * Exercises the menu layout and input code on one shared GameCanvas built once before the tests,
 * with both of its renderers set to the same DrawTest font so that text widths are predictable.
 * Nodes made by node() are stacked, packed and aligned inside LayoutContainer objects, and the
 * child links and count are checked after a removal. The canvas's key mapping and its fixed-point
 * helpers, which use 16 fraction bits, are checked at their bit and rounding edges. field()
 * serialises a record, reads it into a TextInput and activates it; key presses and clock ticks
 * then drive multi-tap entry.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class LayoutTest {
  static GameCanvas canvas;

  @BeforeClass
  public static void device() throws IOException {
    // Fails the whole class at once if Device.started() is false, before any canvas is made.
    assertTrue(Device.started());
    canvas = new GameCanvas(null);
    canvas.fontRenderer = canvas.defaultRenderer = DrawTest.font(5);
  }

  /**
   * Returns a node of the given size on the shared canvas that is not yet in any container.
   */
  static LayoutNode node(int w, int h) {
    LayoutNode node = new LayoutNode(canvas);
    node.setSize(w, h);
    return node;
  }

  @Test
  public void verticalAndHorizontalContainersStackTheirChildren() {
    // Mode 1 stacks top to bottom: with spacing 2, b's top is 0 + 5 + 2 = 7 and c's top is 7 + 7 +
    // 2 = 16.
    LayoutContainer column = new LayoutContainer(canvas, 1);
    column.setSpacing(2);
    LayoutNode a = node(10, 5), b = node(20, 7), c = node(5, 5);
    column.addChild(a);
    column.addChild(b);
    column.addChild(c);
    assertEquals(0, a.getTop());
    assertEquals(7, b.getTop());
    assertEquals(16, c.getTop());

    // Mode 2 stacks left to right with no spacing set, so e starts at d's width, 10.
    LayoutContainer row = new LayoutContainer(canvas, 2);
    LayoutNode d = node(10, 5), e = node(20, 7);
    row.addChild(d);
    row.addChild(e);
    assertEquals(10, e.getLeft());
    // Removing the head relinks the list: e becomes first, loses its back link, and the count
    // drops to 1.
    row.removeChild(d);
    assertSame(e, row.firstChild);
    assertNull(e.previous);
    assertEquals(1, row.childCount);
  }

  @Test
  public void packMovesChildrenToTheCornerAndSizesTheContainer() {
    LayoutContainer box = new LayoutContainer(canvas, 0);
    LayoutNode a = node(10, 10), b = node(10, 10);
    box.addChild(a);
    box.addChild(b);
    a.setLocation(5, 8);
    b.setLocation(12, 20);
    // The children span x 5 to 22 and y 8 to 30, so pack shifts both by (-5, -8). That puts b at
    // (7, 12) and sizes the box to 17 by 22.
    box.pack();
    assertEquals(0, a.getLeft());
    assertEquals(0, a.getTop());
    assertEquals(7, b.getLeft());
    assertEquals(17, box.getInnerWidth());
    assertEquals(22, box.getInnerHeight());
  }

  @Test
  public void nodesAlignToTheirParentAndToThePreviousSibling() {
    LayoutContainer box = new LayoutContainer(canvas, 0);
    box.setSize(100, 50);
    LayoutNode first = node(20, 10);
    first.alignX = 2;
    first.alignY = 3;
    first.offsetY = -4;
    box.addChild(first);
    // Across 100, (100 - 20) / 2 = 40 centres the node. Down 50, 50 - 10 - 4 = 36 is the bottom
    // edge plus offsetY.
    first.layout();
    assertEquals(40, first.getLeft());
    assertEquals(36, first.getTop());

    LayoutNode second = node(6, 6);
    second.alignX = 6;
    second.alignY = 5;
    box.addChild(second);
    // Its left, 60, is first's right edge (40 + 20). Its top, 38 = 36 + (10 - 6) / 2, centres it
    // on first's height.
    second.layout();
    assertEquals(60, second.getLeft());
    assertEquals(38, second.getTop());
  }

  @Test
  public void listItemTakesItsTextFromTheTableAndSizesToIt() throws IOException {
    ListItem item = new ListItem(canvas);
    item.setLabelIndex(1, true);
    assertEquals(GameCanvas.getText(1), item.label);
    assertTrue(item.label.length() > 0);
    // The width is the measured label plus 2 and the height is the line height plus 3.
    assertEquals(canvas.fontRenderer.measureText(item.label) + 2, item.getInnerWidth());
    assertEquals(canvas.fontRenderer.getLineHeight() + 3, item.getInnerHeight());
    // Index -1 gives an empty label, which leaves only the 2-pixel width margin.
    item.setLabelIndex(-1, true);
    assertEquals("", item.label);
    assertEquals(2, item.getInnerWidth());
  }

  @Test
  public void keyCodesBecomeKeyMasksAndActions() {
    // keyMask gives one bit per key: digit n maps to 1 << n (5 gives 32), star to 1 << 10 and
    // pound to 1 << 11.
    assertEquals(1, canvas.keyMask(Canvas.KEY_NUM0));
    assertEquals(32, canvas.keyMask(Canvas.KEY_NUM5));
    assertEquals(1024, canvas.keyMask(Canvas.KEY_STAR));
    assertEquals(2048, canvas.keyMask(Canvas.KEY_POUND));
    // keyAction maps left, right, up, down and fire to bits 15 to 19, digit 0 and star to bits 25
    // and 26, and raw codes -6 and -7 to bits 27 and 28.
    assertEquals(32768, canvas.keyAction(canvas.getKeyCode(Canvas.LEFT)));
    assertEquals(65536, canvas.keyAction(canvas.getKeyCode(Canvas.RIGHT)));
    assertEquals(131072, canvas.keyAction(canvas.getKeyCode(Canvas.UP)));
    assertEquals(262144, canvas.keyAction(canvas.getKeyCode(Canvas.DOWN)));
    assertEquals(524288, canvas.keyAction(canvas.getKeyCode(Canvas.FIRE)));
    assertEquals(33554432, canvas.keyAction(Canvas.KEY_NUM0));
    assertEquals(67108864, canvas.keyAction(Canvas.KEY_STAR));
    assertEquals(134217728, canvas.keyAction(-6));
    assertEquals(268435456, canvas.keyAction(-7));
  }

  @Test
  public void fixedPointMathAtItsEdges() {
    // fromFixed floors, so -1 (just below zero) gives -1, and 3 plus 65535/65536 still gives 3.
    assertEquals(-1, GameCanvas.fromFixed(-1));
    assertEquals(3, GameCanvas.fromFixed(GameCanvas.toFixed(3) + 65535));
    // roundFixed rounds half up: 0x18000 is exactly 1.5 and gives 2, while one step less gives 1.
    assertEquals(2, GameCanvas.roundFixed(0x18000));
    assertEquals(1, GameCanvas.roundFixed(0x17fff));
    // This is 32767 × 0.5. The raw product needs more than 32 bits, so the exact 16383.5
    // (0x3fff8000) shows that nothing overflows in between.
    assertEquals(0x3fff8000, GameCanvas.mulFixed(0x7fff0000, 0x8000));
    assertEquals(-0x30000, GameCanvas.mulFixed(-0x20000, 0x18000));
    // 65536 / 3 = 21845.33 truncates to 21845. The 10000 / 100 case checks that a large dividend
    // does not overflow when scaled.
    assertEquals(21845, GameCanvas.divFixed(1 << 16, 3 << 16));
    assertEquals(100 << 16, GameCanvas.divFixed(10000 << 16, 100 << 16));
    assertEquals(5 << 16, GameCanvas.vectorLength(3 << 16, 4 << 16, 0));
    int[] unit = new int[3];
    // The call returns length 5 and fills unit with (0, 0.6, -0.8), truncated toward zero to 39321
    // and -52428. A zero vector returns 0.
    assertEquals(5 << 16, GameCanvas.normalizeVector(0, 3 << 16, -4 << 16, unit));
    assertEquals(39321, unit[1]);
    assertEquals(-52428, unit[2]);
    assertEquals(0, GameCanvas.normalizeVector(0, 0, 0, unit));
    assertEquals(-5, GameCanvas.clamp(-9, -5, 5));
    assertEquals(5, GameCanvas.clamp(9, -5, 5));
  }

  /**
   * The capacity is written twice and numeric sets one flag; every other field is fixed. The first
   * int equals the id PanelsTest looks up as the screen-6 TextInput.
   */
  static TextInput field(int capacity, boolean numeric) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(-2146921549);
    for (int i = 0; i < 8; i++) out.writeShort(0);
    out.writeInt(0);
    out.writeInt(0);
    out.writeInt(0);
    out.writeInt(0);
    out.writeBoolean(true);
    for (int i = 0; i < 6; i++) out.writeShort(0);
    out.writeBoolean(true);
    out.writeShort(0);
    out.writeShort(0);
    out.writeBoolean(false);
    out.writeInt(0xffffff);
    out.writeInt(0);
    out.writeInt(0);
    out.writeShort(capacity);
    out.writeShort(capacity);
    out.writeInt(500);
    out.writeBoolean(true);
    out.writeBoolean(numeric);
    out.writeBoolean(true);
    out.writeBoolean(false);
    out.writeShort(0);
    TextInput field = new TextInput(canvas);
    field.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    field.activate();
    return field;
  }

  @Test
  public void multiTapCyclesAKeysLettersAndADifferentKeyMovesOn() throws IOException {
    TextInput field = field(10, false);
    // Mask 4 is the 2 key, so two quick presses cycle its letters to the second one, B. Mask 8,
    // the 3 key, commits B and starts D.
    field.handleKey(4, 0);
    field.handleKey(4, 0);
    assertEquals("B", field.text);
    field.handleKey(8, 0);
    assertEquals("BD", field.text);
    // Pound appends a space. After a tick 1500 later, the action bit for raw code -7 deletes the
    // last character and leaves length 2.
    field.handleKey(2048, 0);
    assertEquals("BD ", field.text);
    field.onTick(GameCanvas.currentTime() + 1500);
    field.handleKey(0, 268435456);
    assertEquals("BD", field.text);
    assertEquals(2, field.textLength);
  }

  @Test
  public void aPendingLetterIsCommittedAfterTheTimeout() throws IOException {
    TextInput field = field(10, false);
    field.handleKey(4, 0);
    // 500 later the letter is still pending, so the second press cycles A to B. After 1500 it has
    // been committed, and the next press starts a new A.
    field.onTick(GameCanvas.currentTime() + 500);
    field.handleKey(4, 0);
    assertEquals("B", field.text);
    field.onTick(GameCanvas.currentTime() + 1500);
    field.handleKey(4, 0);
    assertEquals("BA", field.text);
  }

  @Test
  public void capacityStopsTheCaretAndNumericFieldsTypeDigits() throws IOException {
    TextInput field = field(2, true);
    // The two 3s fill both cells, and the caret stays on the last one, so the 4 replaces the
    // second 3.
    field.handleKey(8, 0);
    field.handleKey(8, 0);
    field.handleKey(16, 0);
    assertEquals("34", field.text);
    // a digit typed over the text is passed at once, and the timeout moves the caret no further
    field = field(5, true);
    field.handleKey(8, 0);
    field.handleKey(16, 0);
    field.handleKey(32, 0);
    // After 3, 4 and 5 the caret is at 3. Two left actions bring it to 1, the 6 overwrites the 4,
    // and the 7 overwrites the 5 at index 2.
    field.handleKey(0, 32768);
    field.handleKey(0, 32768);
    field.handleKey(64, 0);
    field.onTick(GameCanvas.currentTime() + 1500);
    field.handleKey(128, 0);
    assertEquals("367", field.text);
  }
}
