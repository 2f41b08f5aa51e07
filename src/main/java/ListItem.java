/*
 * Text label node whose text is either a literal set through setLabel or an index into
 * GameCanvas's string table. paint draws it inside the node's bounds and padding, aligned left,
 * centred or right, and plain, shadowed or outlined. resolveColors maps color codes, read from a
 * stream or passed in an argument array, to one of the canvas's shared TextRenderers. When asked,
 * setLabel also sizes the node to the measured text, and onCreate applies whichever text source
 * readExtra or the constructor left behind.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ListItem extends LayoutNode
{
    public String label;
    public TextRenderer textFont;
    public TextRenderer shadowFont;
    private int align;
    /**
     * Measured text width plus 2, or plus 3 when centred; paint aligns the text within it.
     */
    private int textWidth;
    private int textHeight;
    /**
     * String-table index of the text, or -1 when label holds a literal; paint uses it only while
     * label is null.
     */
    private int textIndex;
    private boolean sizeToText;
    private int fgColorCode;
    private int shadowColorCode;
    /**
     * 1 draws a shadow, 2 an outline, anything else plain text; shadowFont is only resolved when
     * this is not 0.
     */
    private int shadowStyle;

    public ListItem(GameCanvas canvas)
    {
        super(canvas);
        textIndex = -1;
        sizeToText = true;
        kind = 1;
    }


    /**
     * Reads args 0 to 4 as fgColorCode, shadowColorCode, shadowStyle, align and textIndex and
     * args[6] as the sizeToText flag, then resolves the colors at once.
     */
    public ListItem(GameCanvas canvas, int args[])
    {
        super(canvas);
        fgColorCode = args[0];
        shadowColorCode = args[1];
        shadowStyle = args[2];
        align = args[3];
        textIndex = args[4];
        sizeToText = args[6] != 0;
        label = null;
        resolveColors();
        kind = 1;
    }

    public final void setLabel(String value, boolean sizeToText)
            throws IOException
    {
        // A null value keeps the current label and size.
        if (value == null)
        {
            return;
        }
        // The identity check lets onCreate pass the current label back in without rebuilding it.
        if (value != label)
        {
            label = new String(value);
            int index;
            // The first "%version" is replaced by the MIDlet-Version application property; 8 is
            // the marker's length.
            if ((index = value.indexOf("%version")) >= 0)
            {
                label = new StringBuffer().append(value.substring(0, index))
                        .append(canvas.midlet.getAppProperty("MIDlet-Version"))
                        .append(value.substring(index + 8)).toString();
            }
            label.length();
            // A literal label takes priority over any table index.
            textIndex = -1;
        }
        // The size comes from measuring label: text width plus 2 (a 40-pixel centred text gives
        // 43) by line height plus 3.
        if (sizeToText && canvas.fontRenderer != null)
        {
            textWidth = canvas.fontRenderer.measureText(label) + 2;
            if (align == 1)
            {
                textWidth++;
            }
            textHeight = canvas.fontRenderer.getLineHeight() + 2 + 1;
            setInnerSize(textWidth, textHeight);
        }
    }

    public final void setLabelIndex(int i, boolean sizeToText)
            throws IOException
    {
        textIndex = i;
        // Index -1 sets an empty label; any other index loads that table string.
        if (i == -1)
        {
            setLabel("", sizeToText);
            return;
        }
        else
        {
            setLabel(GameCanvas.getText(i), sizeToText);
            return;
        }
    }

    public final void setFgColorCode(int value)
    {
        fgColorCode = value;
        resolveColors();
    }

    public final void paint(Renderer g)
    {
        int offset;
        super.paint(g);
        g.translate(bounds.x, bounds.y);
        g.translate(inner.x, inner.y);
        String text = label;
        int width;
        // A label set through setLabel uses the cached textWidth; only table-index text is
        // measured on each paint.
        if (text == null && textIndex >= 0)
        {
            text = GameCanvas.getText(textIndex);
            text.length();
            width = canvas.fontRenderer.measureText(text);
        }
        else
        {
            width = this.textWidth - 2;
            if (align == 1)
            {
                width--;
            }
        }
        if (text != null)
        {
            offset = 1;
            // offset is the x within textWidth: 1 for left, (textWidth - width + 1) / 2 for
            // centred, or textWidth - width for right; textWidth 43 with width 40 centres at 2.
            switch (align)
            {
                case 1:
                    offset = this.textWidth - width + 1 >> 1;
                    break;

                case 2:
                    offset = this.textWidth - width;
                    break;

                default:
                    break;
            }
            // y 1 keeps the outline's upper copy at y 0, inside the padded area.
            if (shadowStyle == 1)
            {
                g.drawTextShadow(text, textFont, shadowFont, offset, 1);
            }
            else if (shadowStyle == 2)
            {
                g.drawTextOutlined(text, textFont, shadowFont, offset, 1);
            }
            else
            {
                g.drawText(text, textFont, offset, 1);
            }
        }
        // Undoes the translations in reverse order so the renderer origin is left as it was found.
        g.translate(-inner.x, -inner.y);
        g.translate(-bounds.x, -bounds.y);
    }

    public final void onDestroy()
    {
    }

    public final void readExtra(DataInputStream dis)
            throws IOException
    {
        // Fields come in the stream's fixed order, and one short between textIndex and sizeToText
        // is skipped; onCreate resolves the colors later.
        fgColorCode = dis.readInt();
        shadowColorCode = dis.readInt();
        shadowStyle = dis.readInt();
        align = dis.readShort();
        textIndex = dis.readShort();
        dis.readShort();
        sizeToText = dis.readBoolean();
    }

    /**
     * Only the exact codes 65280, 0xff0000 and 0 select canvas.greenRenderer, redRenderer and
     * blackRenderer, and any other code gets defaultRenderer. When shadowStyle is 0, shadowFont
     * is left as it was.
     */
    private void resolveColors()
    {
        if (fgColorCode == 65280)
        {
            textFont = canvas.greenRenderer;
        }
        else if (fgColorCode == 0xff0000)
        {
            textFont = canvas.redRenderer;
        }
        else if (fgColorCode == 0)
        {
            textFont = canvas.blackRenderer;
        }
        else
        {
            textFont = canvas.defaultRenderer;
        }
        if (shadowStyle != 0)
        {
            if (shadowColorCode == 65280)
            {
                shadowFont = canvas.greenRenderer;
                return;
            }
            if (shadowColorCode == 0xff0000)
            {
                shadowFont = canvas.redRenderer;
                return;
            }
            if (shadowColorCode == 0)
            {
                shadowFont = canvas.blackRenderer;
                return;
            }
            shadowFont = canvas.defaultRenderer;
        }
    }

    public final void onCreate()
            throws IOException
    {
        resolveColors();
        // The table index wins when it is set; otherwise the literal label is applied, and a null
        // label leaves the size untouched.
        if (textIndex >= 0)
        {
            setLabelIndex(textIndex, sizeToText);
            return;
        }
        else
        {
            setLabel(label, sizeToText);
            return;
        }
    }
}
