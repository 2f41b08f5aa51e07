/*
 * Multi-tap text field: each digit key cycles through the characters of its segmap row, and
 * pressing a different key or waiting out a timeout moves the caret on. The text is shown by a
 * child ListItem, the editor, and paint draws a blinking caret over it. handleKey edits text,
 * textLength, cursor and the caret pixel offset cursorX; onTick commits a pending character once
 * more than 1000 ticks have passed since the last key and drives the blink. readExtra swaps in an
 * editor configured from the stream, and onCreate then clears the text and measures charWidth.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TextInput extends LayoutContainer
{
    public String text;
    /**
     * Kept equal to text.length() after every edit; handleKey and onTick both bound the cursor by
     * it.
     */
    public int textLength;
    /**
     * Child label that renders the text; in mode 1 its left position is moved to scroll the text
     * sideways.
     */
    private ListItem editor;
    private int textColor;
    private int shadowColor;
    private int styleFlags;
    /**
     * Only handed to the editor's argument array; the limit on the caret is capacity.
     */
    private int maxChars;
    private int capacity;
    /**
     * Caret blink period in ticks, since the caret toggles every blinkPeriod / 2 ticks; it must
     * be at least 2 or the division in onTick fails.
     */
    private int blinkPeriod;
    private boolean showCursor;
    private boolean numericOnly;
    private boolean allowSpace;
    private boolean allowSymbols;
    /**
     * 0 repacks the field around the text after each edit; 1 keeps the size and scrolls the editor
     * so the caret stays visible.
     */
    private int mode;
    /**
     * showCursor as of the last onTick, so that switching the caret on or off is noticed once.
     */
    private boolean wasShowing;
    private int lastKeyTime;
    /**
     * Character index of the caret, kept between 0 and textLength; while a key is pending it
     * indexes the character being cycled.
     */
    private int cursor;
    private int cursorX;
    /**
     * keyMask of the key whose character is still being cycled, or 65535 when no character is
     * pending.
     */
    private int lastKey;
    /**
     * Count of repeat presses of lastKey, taken modulo the row length to pick the character.
     */
    private int repeatCount;
    /**
     * Width of "W", used in mode 1 as the right-hand margin when scrolling.
     */
    private int charWidth;
    private boolean cursorBlink;
    private Rect cursorBounds;

    /**
     * The placeholder editor keeps editor non-null until readExtra builds the configured one.
     */
    public TextInput(GameCanvas canvas)
    {
        super(canvas, 0);
        text = new String();
        cursorBounds = new Rect();
        editor = new ListItem(canvas);
        allowSpace = true;
        lastKeyTime = -1;
        kind = 8;
        showCursor = true;
    }

    /**
     * Caret x inside the editor: the width of the text before the cursor plus the 2-pixel left
     * inset, so cursor 0 gives 2.
     */
    private int cursorPixelOffset()
    {
        return canvas.fontRenderer.measureText(text.substring(0, cursor)) + 2;
    }

    /**
     * Replaces the whole text and puts the caret at the start with no pending key. In mode 0 the
     * container is packed around the new label and setInnerSize gets its inner width plus 3, then
     * the editor is shifted 2 pixels right of where pack left it; in mode 1 the editor goes back
     * to the 2-pixel inset.
     */
    public final void setText(String value)
        throws IOException
    {
        cursor = 0;
        cursorX = 2;
        lastKey = 65535;
        text = value;
        textLength = value.length();
        editor.setLabel(text, true);
        if (mode == 0)
        {
            pack();
            setInnerSize(getInnerWidth() + 1 + 2, getInnerHeight());
            editor.setLocation(editor.getLeft() + 2, editor.getTop());
        }
        else
        {
            editor.setLocation(2, editor.getTop());
        }
        invalidate();
    }

    public final void onTick(int tick)
        throws IOException
    {
        propagateBounds(null);
        boolean previousCursorBlink = cursorBlink;
        int previousCursor = cursor;
        // Blink phase: with blinkPeriod 500 the caret is on for ticks 250 to 499, off for 500 to
        // 749, and so on.
        cursorBlink = ((tick / (blinkPeriod >> 1)) & 1) > 0;
        // Commits a pending multi-tap character: the caret moves past it while staying within
        // capacity and textLength, and lastKey is cleared so that the next press starts a new
        // character.
        if ((tick - (lastKeyTime) > 1000) && (lastKey != 65535))
        {
            if (cursor < (capacity))
            {
                if (cursor < textLength)
                {
                    cursor++;
                }
            }

            lastKey = 65535;
            if (text != null)
            {
                cursorX = cursorPixelOffset();
            }
            else
            {
                cursorX = 2;
            }
            
            // In mode 1 the editor slides so the caret stays in view: right when the caret would
            // fall left of the 2-pixel inset, and, when the caret passes inner width - 4 -
            // charWidth and the whole text is wider than the field, far enough left that the caret
            // sits exactly at that x (inner width 100 and charWidth 8 put it at 88).
            if (mode == 1)
            {
                int tmp = this.editor.getLeft() + cursorX;
                if (tmp < 2)
                {
                    this.editor.setLocation(2 - cursorX, this.editor.getTop());
                }
                int rightX = getInnerWidth() - 4;
                if (tmp > rightX - charWidth)
                {
                    tmp = canvas.fontRenderer.measureText(text.substring(0, textLength));
                    if (tmp + 4 > getInnerWidth())
                    {
                        editor.setLocation(2 - cursorX + (rightX - charWidth) - 2, editor.getTop());
                    }
                }
            }
        }
        if (previousCursor != cursor)
        {
            propagateBounds(null);
        }
        // Only a change of showCursor or of the blink phase needs work here; when the caret is
        // shown, wasShowing is updated and the method returns early, and when it is hidden,
        // propagateBounds runs only if it was shown before.
        if ((wasShowing != showCursor) || (cursorBlink != previousCursorBlink))
        {
            if (showCursor)
            {
                propagateBounds(null);
                wasShowing = showCursor;
                return;
            }
            if (wasShowing)
            {
                propagateBounds(null);
            }
            wasShowing = showCursor;
        }
    }

    /**
     * Handles one key event and always returns true. Action 268435456 deletes; otherwise the
     * one-bit keyMask values 1 to 512 pick segmap rows 0 to 9 and 2048 picks the space row, and a
     * key with no row can only move the caret through action 32768 or 65536. Typing replaces the
     * character at the cursor, or appends when the cursor is at the end.
     */
    public final boolean handleKey(int keyMask, int action)
        throws IOException
    {
        int row;
        // characters cycled through by repeated presses of each key
        String segmap[] = {"0", "1.@?!-_,&:'", "ABC2", "DEF3", "GHI4", "JKL5",
                "MNO6", "PQRS7", "TUV8", "WXYZ9", " "};
        row = -1;
        invalidate();
        lastKeyTime = GameCanvas.currentTime();
        switch (action)
        {
            // Removes the character before the caret, or the first character when the caret is at
            // 0, and drops any pending multi-tap key.
            case 268435456:
                lastKey = 65535;
                if (textLength > 0)
                {
                    if (cursor > 0)
                    {
                        text = new StringBuffer().append(text.substring(0, cursor - 1))
                                .append(text.substring(cursor, text.length())).toString();
                        cursor--;
                        cursorX = cursorPixelOffset();
                    }
                    else
                    {
                        text = text.substring(1, text.length());
                    }
                    textLength--;
                    editor.setLabel(text, true);
                    if (mode == 0)
                    {
                        pack();
                        setInnerSize(getInnerWidth() + 1 + 2, getInnerHeight());
                        editor.setLocation(editor.getLeft() + 2, editor.getTop());
                    }
                }
                break;
            default:
                switch (keyMask)
                {
                    case 1:
                        row = 0;
                        break;

                    case 2:
                        row = 1;
                        break;

                    case 4:
                        row = 2;
                        break;

                    case 8:
                        row = 3;
                        break;

                    case 16:
                        row = 4;
                        break;

                    case 32:
                        row = 5;
                        break;

                    case 64:
                        row = 6;
                        break;

                    case 128:
                        row = 7;
                        break;

                    case 256:
                        row = 8;
                        break;

                    case 512:
                        row = 9;
                        break;

                    case 2048:
                        // The space row is only reachable when letters are allowed and allowSpace
                        // is set.
                        if (!numericOnly && allowSpace)
                        {
                            row = 10;
                        }
                        break;

                    default:
                        break;
                }
                // A key with no segmap row can only move the caret, and such a move also ends any
                // pending multi-tap character.
                if (row == -1)
                {
                    switch (action)
                    {
                        default:
                            break;

                        case 32768:
                            lastKey = 65535;
                            if (cursor > 0)
                            {
                                cursor--;
                                cursorX = cursorPixelOffset();
                            }
                            break;

                        case 65536:
                            lastKey = 65535;
                            if (cursor < textLength)
                            {
                                cursor++;
                                cursorX = cursorPixelOffset();
                            }
                            break;
                    }
                    break;
                }

                // Nothing is typed once the caret has reached capacity.
                if (cursor < (capacity))
                {
                    if (!numericOnly)
                    {
                        // A different key while a character is pending first steps past that
                        // character, and the same key again only bumps repeatCount. At capacity -
                        // 1 the caret never steps on, so a new key overwrites that last character.
                        if (cursor != (capacity - 1) && lastKey != 65535
                                && lastKey != keyMask)
                        {
                            cursor++;
                            repeatCount = 0;
                        }
                        else if (keyMask != lastKey)
                        {
                            repeatCount = 0;
                        }
                        else
                        {
                            repeatCount++;
                        }
                    }
                    if (!numericOnly)
                    {
                        // Example with capacity 10, text "AB", cursor 2 and nothing pending: mask
                        // 4 gives "ABA", a second mask 4 gives "ABB", and mask 8 then moves the
                        // caret to 3 and gives "ABBD".
                        int repeatIndex = repeatCount % segmap[row].length();
                        // Key mask 2 always yields the first character of its row, '1', unless
                        // allowSymbols is set.
                        if ((keyMask == 2) && !allowSymbols)
                        {
                            repeatIndex = 0;
                        }
                        String prefix = "";
                        // The text before the caret is kept and the rest is taken from cursor + 1,
                        // so the new character replaces the one at the cursor instead of being
                        // inserted.
                        if (text.length() > 0 && cursor <= text.length())
                        {
                            prefix = new String(text.substring(0, cursor));
                        }
                        String updated = new StringBuffer().append(prefix)
                                .append(segmap[row].charAt(repeatIndex)).toString();
                        if (text.length() > 0 && cursor + 1 <= text.length())
                        {
                            updated = new StringBuffer(updated).append(
                                    new String(text.substring(cursor + 1, text
                                            .length()))).toString();
                        }
                        text = new String(updated);
                        textLength = text.length();
                    }
                    else
                    {
                        // Numeric mode writes the digit itself and advances the caret at once, so
                        // nothing cycles; at capacity - 1 the caret stays put and further digits
                        // overwrite the last one.
                        String prefix = "";
                        if (text.length() > 0 && cursor <= text.length())
                        {
                            prefix = new String(text.substring(0, cursor));
                        }
                        String updated = new StringBuffer().append(prefix)
                                .append(Integer.toString(row)).toString();
                        if (text.length() > 0 && cursor + 1 <= text.length())
                        {
                            updated = new StringBuffer(updated).append(
                                    new String(text.substring(cursor + 1, text
                                            .length()))).toString();
                        }
                        text = new String(updated);
                        textLength = text.length();
                        if (cursor < capacity - 1)
                        {
                            cursor++;
                            repeatCount = 0;
                            // the digit is already passed, so nothing is left for onTick to commit
                            keyMask = 65535;
                        }
                    }
                    // Remembered so that the next press of the same key cycles this character.
                    lastKey = keyMask;
                    editor.setLabel(text, true);
                    if (mode == 0)
                    {
                        pack();
                        setInnerSize(getInnerWidth() + 1 + 2, getInnerHeight());
                        editor.setLocation(editor.getLeft() + 2, editor.getTop());
                    }
                    // Recomputed after the label update so the caret matches the new text.
                    cursorX = cursorPixelOffset();
                }
                break;
        }
        // Same scrolling as in onTick, applied after every key.
        if (mode == 1)
        {
            int tmp = this.editor.getLeft() + cursorX;
            if (tmp < 2)
            {
                this.editor.setLocation(2 - cursorX, this.editor.getTop());
            }
            int rightX = getInnerWidth() - 4;
            if (tmp > rightX - charWidth)
            {
                tmp = canvas.fontRenderer.measureText(text.substring(0, textLength));
                if (tmp + 4 > getInnerWidth())
                {
                    editor.setLocation(2 - cursorX + (rightX - charWidth) - 2, editor.getTop());
                }
            }
        }
        invalidate();
        return true;
    }

    public final void paint(Renderer g)
    {
        int caretX = cursorX;
        // In mode 1 the editor may be scrolled, so the caret is placed relative to the editor's
        // current left edge.
        if (mode == 1)
        {
            caretX += editor.getLeft();
        }
        super.paint(g);
        if (showCursor && cursorBlink)
        {
            // Moves the origin to the content area so the caret's coordinates are local to it;
            // both translations are undone in reverse order below.
            g.translate(getLeft(), getTop());
            g.translate(getPadLeft(), getPadTop());
            // Mask 2 draws a 3-pixel-wide block filled with textColor and outlined with
            // shadowColor, mask 1 draws a two-column caret in both colors, and otherwise a
            // single line is drawn in textColor.
            if ((styleFlags & 2) != 0)
            {
                cursorBounds.set(caretX, 1, 3, editor.getHeight() - 2);
                g.drawBox(cursorBounds, shadowColor, textColor);
            }
            else if ((styleFlags & 1) != 0)
            {
                g.drawLine(caretX, 1, caretX, editor.getHeight() - 3, textColor);
                g.drawLine(caretX + 1, 2, caretX + 1, editor.getHeight() - 2, shadowColor);
            }
            else
            {
                g.drawLine(caretX, 1, caretX, editor.getHeight() - 2, textColor);
            }
            g.translate(-getPadLeft(), -getPadTop());
            g.translate(-getLeft(), -getTop());
        }
    }

    public final void readExtra(DataInputStream dis)
        throws IOException
    {
        readHeader(dis);
        layoutMode = 0;
        textColor = dis.readInt();
        shadowColor = dis.readInt();
        styleFlags = dis.readInt();
        maxChars = dis.readShort();
        capacity = dis.readShort();
        blinkPeriod = dis.readInt();
        showCursor = dis.readBoolean();
        numericOnly = dis.readBoolean();
        allowSpace = dis.readBoolean();
        allowSymbols = dis.readBoolean();
        mode = dis.readShort();
        // Starting opposite to showCursor makes the first onTick see a change.
        wasShowing = !showCursor;
        // The shared buffer is filled in ListItem's argument order: foreground code, shadow
        // code, shadow style, alignment 1, text index -1 for no table text, args[5] with maxChars,
        // and args[6] set to 1 for sizeToText.
        int args[] = GameCanvas.getIntBuffer();
        args[0] = textColor;
        args[1] = shadowColor;
        args[2] = styleFlags;
        args[3] = 1;
        args[4] = -1;
        args[5] = maxChars;
        args[6] = 1;
        editor = new ListItem(canvas, args);
        addChild(editor);
    }

    public final void onCreate()
        throws IOException
    {
        super.onCreate();
        editor.setLabel("", true);
        text = "";
        cursor = 0;
        cursorX = 2;
        repeatCount = 0;
        lastKeyTime = -1;
        lastKey = 65535;
        textLength = 0;
        // Measured once here and used in mode 1 as the right-hand scroll margin.
        charWidth = canvas.fontRenderer.measureText("W");
        if (mode == 0)
        {
            pack();
            setInnerSize(getInnerWidth() + 1 + 2, getInnerHeight());
        }
        else
        {
            // Mode 1 sizes the field from its inner width plus 4 and the editor's height without
            // packing, so the text scrolls inside a fixed width.
            setInnerSize(getInnerWidth() + 2 + 2, editor.getInnerHeight());
        }
        // Both modes start the editor at the 2-pixel inset that cursorX = 2 assumes.
        editor.setLocation(2, editor.getTop());
    }

    public final void onDestroy()
    {
    }

}
