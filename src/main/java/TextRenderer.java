/**
 * Draws and measures strings with a font sprite whose frames are glyphs, so font must be set
 * before either call. glyphIndex puts digits at frames 0 to 9 and letters at 10 to 35, with
 * lowercase sharing the uppercase frames. Accented Latin-1 letters start at frame 0x45, and the
 * minus 1 on the upper ranges closes the gap left by skipping 0xd7 and 0xf7. Punctuation comes
 * from a table, and other characters give 0xff, which adds 4 pixels without drawing. A drawn glyph
 * adds its frame width plus 1, so measureText matches how far drawText advances: "A1" with widths
 * 5 and 3 gives 10.
 */
public final class TextRenderer {
  public Sprite font;

  public TextRenderer() {
    font = null;
  }

  public final void drawText(Renderer graphics, String s, int x, int y) {
    for (int i=0; i != s.length(); i++) {
      char c = s.charAt(i);
      int index;
      if ((index = glyphIndex(c)) == 0xff) {
        // unknown character
        x += 4;
      } else {
        // draw glyph at position, advance cursor by glyph width + 1
        font.paintFrame(graphics, x, y, index);
        x += font.frameSet.frameWidth[index] + 1;
      }
    }
  }

  private static int glyphIndex(char c) {
    int i;

    if (c >= '0' && c <= '9') {
      i = c - 0x30;
    } else if (c >= 'A' && c <= 'Z') {
      i = c - 0x41 + 0xa;
    } else if (c >= 'a' && c <= 'z') {
      // use uppercase glyph for lowercase
      i = c - 0x20 - 0x41 + 0xa;
    } else if (c >= 0xc0 && c <= 0xd6) {
      // accented uppercase
      i = c - 0xc0 + 0x45;
    } else if (c >= 0xe0 && c <= 0xf6) {
      // use uppercase glyph for lowercase
      i = c - 0x20 - 0xc0 + 0x45;
    } else if (c >= 0xd8 && c <= 0xdd) {
      i = c - 0xc0 + 0x45 - 1;
    } else if (c >= 0xf8 && c <= 0xfd) {
      i = c - 0x20 - 0xc0 + 0x45 - 1;
    } else {
      switch (c) {
      case '#':
        i = 0x3e;
        break;
      case '$':
        i = 0x33;
        break;
      case '%':
        i = 0x3b;
        break;
      case '&':
        i = 0x2c;
        break;
      case '\'':
        i = 0x2d;
        break;
      case '(':
        i = 0x3a;
        break;
      case ')':
        i = 0x39;
        break;
      case '*':
        i = 0x2e;
        break;
      case '+':
        i = 0x3d;
        break;
      case ',':
        i = 0x32;
        break;
      case '-':
        i = 0x38;
        break;
      case '.':
        i = 0x3c;
        break;
      case '/':
        i = 0x30;
        break;
      case ':':
        i = 0x31;
        break;
      case ';':
        i = 0x41;
        break;
      case '<':
        i = 0x37;
        break;
      case '=':
        i = 0x34;
        break;
      case '>':
        i = 0x36;
        break;
      case '[':
        i = 0x25;
        break;
      case ']':
        i = 0x26;
        break;
      case '^':
        i = 0x27;
        break;
      case '_':
        i = 0x28;
        break;
      case '`':
        i = 0x29;
        break;
      case '{':
        i = 0x2a;
        break;
      case '}':
        i = 0x2b;
        break;
      case '!':
        i = 0x24;
        break;
      case '\u00bf':
        i = 0x43;
        break;
      case '\u00a9':
        i = 0x42;
        break;
      case '\u00a1':
        i = 0x44;
        break;
      case '\u00df':
        i = 0xb;
        break;
      case '?':
        i = 0x3f;
        break;
      case '"':
        i = 0x40;
        break;
      case '@':
        i = 0x2f;
        break;
      case '\\':
        i = 0x35;
        break;
      default:
        i = 0xff;
      }
    }
    return i;
  }

  public final int measureText(String s) {
    int width = 0;
    for (int i=0; i != s.length(); i++) {
      char c = s.charAt(i);
      int index;
      if ((index = glyphIndex(c)) == 0xff) {
        // unknown character
        width += 4;
      } else {
        // add glyph width + 1
        width += font.frameSet.frameWidth[index] + 1;
      }
    }
    return width;
  }

  public final int getLineHeight() {
    return font.getHeight();
  }
}
