/*
 * Drives Sprite, TextRenderer and Renderer against images made by the headless device: sequence
 * timing and looping, hit and frame boxes, save and load, text widths, clipping and glyph drawing.
 * frames writes a FrameSet record in memory, and font wraps such a set in a TextRenderer. Pixels
 * are read back through pixel to check what was drawn.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawTest {
  @BeforeClass
  public static void device() {
    assertTrue(Device.started());
  }

  /** Frames of w by h in a row, pivot at their top-left; one sequence per {rate, frames...}. */
  static FrameSet frames(int count, int w, int h, int[]... sequences) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(count);
    for (int i = 0; i < count; i++) {
      // Frame i sits at x i*w of a horizontal strip; its other fields are zero or repeat w and h.
      int[] f = { i * w, 0, w, h, 0, 0, 0, 0, w, h };
      for (int v : f) out.writeShort(v);
    }
    out.writeShort(sequences.length);
    for (int[] s : sequences) {
      out.writeByte(s[0]);
      out.writeShort(0);
      out.writeShort(0);
      out.writeShort(w);
      out.writeShort(h);
      out.writeByte(s.length - 1);
      for (int i = 1; i < s.length; i++) {
        out.writeShort(s[i]);
        out.writeByte(0);
        // The second entry of every sequence gets an offset of 3, which the bounds test reads back
        // as a 3-pixel shift of the hit box.
        out.writeShort(i == 2 ? 3 : 0);
        out.writeShort(0);
      }
    }
    FrameSet set = new FrameSet();
    set.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    return set;
  }

  @Test
  public void sequenceStopsOnItsLastFrameUnlessItLoops() throws IOException {
    Sprite once = new Sprite(Image.createImage(40, 10), frames(4, 10, 10, new int[] { 10, 0, 1, 2, 3 }));
    // Rate 10 gives 100 ms per frame from the start time 1000: at 1250, 250 ms in, index 2 shows
    // frame 2; at 1900 index 9 is past the end, so frame 3 holds.
    once.playSequence(0, 1000);
    assertFalse(once.isFinished());
    assertTrue(once.seekTime(1250));
    assertEquals(2, once.frameNumber);
    once.seekTime(1900);
    assertEquals(3, once.frameNumber);
    once.seekTime(5000);
    assertEquals(3, once.frameNumber);
    assertTrue(once.isFinished());

    // With bit 0x40 the sequence wraps: from time 0, 450 ms is index 4, which wraps to 0 and shows
    // frame 3; 1050 ms is index 10, wrapping to 2, which shows frame 1.
    Sprite loop = new Sprite(Image.createImage(40, 10), frames(4, 10, 10, new int[] { 10 | 0x40, 3, 2, 1, 0 }));
    loop.playSequence(0, 0);
    loop.seekTime(450);
    assertEquals(3, loop.frameNumber);
    loop.seekTime(1050);
    assertEquals(1, loop.frameNumber);
    assertFalse(loop.isFinished());
  }

  @Test
  public void boundsAndHitBoxFollowTheFrameAndItsStepOffset() throws IOException {
    Sprite sprite = new Sprite(Image.createImage(40, 10), frames(4, 10, 8, new int[] { 10, 0, 1 }));
    sprite.setPosition(50, 60);
    assertEquals(50, sprite.hitBox.x);
    assertEquals(8, sprite.hitBox.height);
    sprite.playSequence(0, 0);
    // 150 ms in is the sequence's second entry, frame 1, whose offset of 3 moves the hit box from
    // 50 to 53 while the frame box stays at the position.
    sprite.seekTime(150);
    assertEquals(1, sprite.frameNumber);
    assertEquals(53, sprite.hitBox.x);
    assertEquals(50, sprite.frameBox.x);
    assertEquals(10, sprite.getWidth());
  }

  @Test
  public void saveAndLoadKeepTheSequenceTimeAndPosition() throws IOException {
    FrameSet set = frames(4, 10, 10, new int[] { 10, 0, 1, 2, 3 });
    Sprite sprite = new Sprite(Image.createImage(40, 10), set);
    sprite.setPosition(7, 9);
    sprite.playSequence(0, 100);
    // 220 ms after the start at 100 is index 2, so the saved sprite shows frame 2.
    sprite.seekTime(320);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    sprite.save(new DataOutputStream(bytes));

    Sprite copy = new Sprite(Image.createImage(40, 10), set);
    copy.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(0, copy.sequence);
    assertEquals(2, copy.frameNumber);
    assertEquals(7, copy.posX);
    assertEquals(9, copy.posY);
    assertEquals(sprite.hitBox.x, copy.hitBox.x);
    // The copy keeps running to the end of its sequence, so the saved state carries its place in
    // time.
    copy.seekTime(2000);
    assertTrue(copy.isFinished());
  }

  static TextRenderer font(int advance) throws IOException {
    TextRenderer font = new TextRenderer();
    // 92 frames of advance by 8 and no sequences; only the frame widths matter for measuring.
    font.font = new Sprite(Image.createImage(92 * advance, 8), frames(92, advance, 8));
    return font;
  }

  @Test
  public void textWidthCountsGlyphAdvancesAndFourPixelsForUnknownCharacters() throws IOException {
    TextRenderer font = font(5);
    // Each known glyph counts its frame width plus 1: 5 + 1 = 6 per character.
    assertEquals(6 * 3, font.measureText("aB9"));
    // '~' has no glyph and counts 4 with no extra pixel.
    assertEquals(6 + 4 + 6, font.measureText("A~?"));
    font.font.frameSet.frameWidth[0x3f] = 9;
    // Widening frame 0x3f to 9 makes '?' measure 10, so '?' is measured with that frame.
    assertEquals(10, font.measureText("?"));
    font.font.frameSet.frameWidth[0x45] = 2;
    // Both accented letters are measured with frame 0x45: 2 + 1 each.
    assertEquals(3 + 3, font.measureText("\u00c0\u00e0"));
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // The mask drops the alpha byte so comparisons use plain RGB.
    return rgb[0] & 0xffffff;
  }

  @Test
  public void clipStackAndOriginCutWhatIsDrawn() {
    Image image = Image.createImage(20, 20);
    Graphics g = image.getGraphics();
    Renderer r = new Renderer(g, 20, 20);
    r.fillBox(null, 0x0000ff);
    r.pushClip();
    assertTrue(r.intersectClip(new Rect(5, 5, 5, 5)));
    r.translate(3, 3);
    // The origin moves the box to 3,3 and the clip cuts it to the square from 5 to 9; fillBox
    // returns true because part of it remains.
    assertTrue(r.fillBox(new Rect(0, 0, 20, 20), 0xff0000));
    // At origin 3 this box lands at 13,13, wholly outside the clip, so nothing is drawn and
    // fillBox returns false.
    assertFalse(r.fillBox(new Rect(10, 10, 2, 2), 0x00ff00));
    r.translate(-3, -3);
    r.popClip();
    assertEquals(0xff0000, pixel(image, 5, 5));
    assertEquals(0xff0000, pixel(image, 9, 9));
    assertEquals(0x0000ff, pixel(image, 10, 10));
    assertEquals(0x0000ff, pixel(image, 4, 5));
    // After popClip the whole surface is drawable again, and the origin is back at 0.
    assertTrue(r.fillBox(new Rect(15, 15, 2, 2), 0x00ff00));
    assertEquals(0x00ff00, pixel(image, 16, 16));
    // a null box is the whole surface, whatever the origin
    r.translate(3, 3);
    assertTrue(r.drawBox(null, 0xffffff, 0xff0000));
    // The edge pixel takes the first colour and an inner pixel the second.
    assertEquals(0xffffff, pixel(image, 0, 0));
    assertEquals(0xff0000, pixel(image, 2, 2));
  }

  @Test
  public void textIsDrawnGlyphByGlyphThroughTheRenderer() throws IOException {
    TextRenderer font = font(4);
    Graphics fg = font.font.image.getGraphics();
    fg.setColor(0xffffff);
    // The font strip is solid white, so each glyph draws as a white block.
    fg.fillRect(0, 0, 92 * 4, 8);
    Image image = Image.createImage(30, 10);
    Renderer r = new Renderer(image.getGraphics(), 30, 10);
    r.fillBox(null, 0);
    r.drawText("A B", font, 1, 1);
    // A covers x 1 to 4 and x 5 is the one-pixel gap after it; B reaches x 10 after the space's 4
    // pixels, the width measureText gives an unknown character.
    assertEquals(0xffffff, pixel(image, 1, 1));
    assertEquals(0, pixel(image, 5, 1));
    assertEquals(0xffffff, pixel(image, 10, 1));
  }
}
