/*
 * A box of text, by string id or literal, wrapped to the box's inner width and drawn in the
 * default font from its first visible line; moveUp and moveDown scroll it by one line while more
 * lines than fit remain. Panels build it as node kind 3, with a text id (-1 for none) after the
 * container's own fields.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Dialog extends LayoutContainer
{
    private String text = "";
    private Vector lines = new Vector();
    private int topLine;

    public Dialog(GameCanvas canvas)
    {
        super(canvas, 0);
        kind = 3;
    }

    public final void readExtra(DataInputStream stream) throws IOException
    {
        super.readExtra(stream);
        int textIndex = stream.readShort();
        if (textIndex != -1)
        {
            text = GameCanvas.getText(textIndex);
        }
    }

    public final void setText(int textIndex)
    {
        setText(GameCanvas.getText(textIndex));
    }

    public final void setText(String value)
    {
        text = value;
        topLine = 0;
        wrap();
        invalidate();
    }

    public final void onCreate() throws IOException
    {
        super.onCreate();
        topLine = 0;
        wrap();
    }

    /**
     * Breaks the text at spaces and newlines into lines no wider than the inner width.
     */
    private void wrap()
    {
        lines.removeAllElements();
        TextRenderer font = canvas.defaultRenderer;
        int width = getInnerWidth();
        int start = 0;
        int length = text.length();
        while (start < length)
        {
            int end = start;
            int fit = -1;
            while (end < length && text.charAt(end) != '\n')
            {
                if (text.charAt(end) == ' ')
                {
                    if (font.measureText(text.substring(start, end)) > width && fit != -1)
                    {
                        break;
                    }
                    fit = end;
                }
                end++;
            }
            if (end == length || text.charAt(end) == '\n')
            {
                if (font.measureText(text.substring(start, end)) <= width || fit == -1)
                {
                    fit = end;
                }
            }
            else if (fit == -1)
            {
                fit = end;
            }
            lines.addElement(text.substring(start, fit));
            start = fit + 1;
        }
    }

    private int visibleLines()
    {
        return getInnerHeight() / canvas.defaultRenderer.getLineHeight();
    }

    public final void moveUp()
    {
        if (topLine > 0)
        {
            topLine--;
            invalidate();
        }
    }

    public final void moveDown()
    {
        if (topLine + visibleLines() < lines.size())
        {
            topLine++;
            invalidate();
        }
    }

    public void paint(Renderer graphics)
    {
        super.paint(graphics);
        TextRenderer font = canvas.defaultRenderer;
        int line = font.getLineHeight();
        graphics.translate(getLeft() + getPadLeft(), getTop() + getPadTop());
        for (int index = topLine, y = 0; index < lines.size() && y + line <= getInnerHeight(); index++, y += line)
        {
            graphics.drawText((String) lines.elementAt(index), font, 0, y);
        }
        graphics.translate(-getLeft() - getPadLeft(), -getTop() - getPadTop());
    }
}
