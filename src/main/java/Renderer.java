/*
 * Wraps an LCDUI Graphics with a software clip rectangle, a drawing origin and a dirty rectangle
 * that gathers the screen area touched since the last resetDirty. Callers pass coordinates local
 * to originX/originY; each draw method shifts them by the origin, tests them against clip, draws,
 * and merges the affected area into dirty through markDirty. Every method that changes clip also
 * mirrors it into Graphics.setClip. pushClip and popClip save and restore the clip on a fixed
 * 16-entry stack, so nested areas can narrow it and then undo it. Text is drawn by TextRenderer
 * objects, which receive this renderer back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer
{
    private Graphics graphics;
    /**
     * Current clip in screen coordinates (origin already applied); it starts as the full width
     * by height surface.
     */
    private Rect clip;
    /**
     * Union of the areas drawn since resetDirty; a width of 0 means empty.
     */
    private Rect dirty;
    private int width;
    /**
     * Shared work rectangle that nearly every method overwrites, so its contents are only
     * meaningful until the next call.
     */
    private Rect scratch;
    /**
     * Preallocated save slots for pushClip; clipDepth counts the slots in use, and every push
     * needs one matching pop.
     */
    private Rect[] clipStack;
    private int clipDepth;
    /**
     * Added to every local coordinate; translate adjusts it, and callers undo their own
     * translations.
     */
    public int originX;
    public int originY;
    public int height;

    /**
     * width and height bound the full surface used by resetClip and by the null cases of
     * fillBox, drawBox and drawBorder; all 16 stack slots are created here, so pushClip never
     * allocates.
     */
    public Renderer(Graphics graphics, int width, int height)
    {
        this.clip = new Rect();
        this.dirty = new Rect();
        this.scratch = new Rect();
        this.clipStack = new Rect[16];
        this.graphics = graphics;
        this.width = width;
        this.height = height;
        this.clip.set(0, 0, width, height);
        for (int index = 0; index < 16; index++)
        {
            this.clipStack[index] = new Rect();
        }
    }

    /**
     * The image's full bounds are tested against clip only to decide whether to draw and what to
     * mark dirty; the pixels themselves are cut by the Graphics clip, which the clip setters keep
     * in step. Anchor 20 is Graphics.TOP | Graphics.LEFT, so (drawX, drawY) is the image's
     * top-left corner. Returns false when no part is visible.
     */
    public final boolean drawImage(Image image, int x, int y)
    {
        int drawX, drawY;
        drawX = x + originX;
        drawY = y + originY;
        scratch.set(drawX, drawY, image.getWidth(), image.getHeight());
        if (!scratch.intersect(clip))
        {
            return false;
        }
        graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        markDirty(scratch);
        return true;
    }

    /**
     * Same steps and result as drawImage.
     */
    public final boolean drawImageAt(Image image, int x, int y)
    {
        int drawX, drawY;
        drawX = x + originX;
        drawY = y + originY;
        scratch.set(drawX, drawY, image.getWidth(), image.getHeight());
        if (!scratch.intersect(clip))
        {
            return false;
        }
        graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        markDirty(scratch);
        return true;
    }

    /**
     * Draws a width-by-height window of a larger image. The clip is narrowed to the window at (x,
     * y), and the image is drawn shifted left and up by anchorX/anchorY, so image pixel (anchorX,
     * anchorY) lands on the window's corner; with a strip of 16-pixel frames, anchorX 32 shows the
     * third frame. The clip is pushed first and popped on both paths, so the caller's clip is
     * unchanged, and the result is always true.
     */
    public final boolean drawImageAligned(Image image, int x, int y, int width, int height,
            int anchorX, int anchorY)
    {
        int drawX, drawY;
        drawX = x + originX;
        drawY = y + originY;
        scratch.set(drawX, drawY, width, height);
        pushClip();
        if (!intersectClip(scratch))
        {
            popClip();
            return true;
        }
        markDirty(clip);
        graphics.drawImage(image, drawX - anchorX, drawY - anchorY, Graphics.TOP | Graphics.LEFT);
        popClip();
        return true;
    }

    /**
     * Same window drawing as drawImageAligned with the branches swapped; the clip is restored on
     * both paths and the result is always true.
     */
    public final boolean drawImageAlignedAt(Image image, int x, int y, int width, int height,
            int anchorX, int anchorY)
    {
        int drawX, drawY;
        drawX = x + originX;
        drawY = y + originY;
        scratch.set(drawX, drawY, width, height);
        pushClip();
        if (intersectClip(scratch))
        {
            markDirty(clip);
            graphics.drawImage(image, drawX - anchorX, drawY - anchorY, Graphics.TOP | Graphics.LEFT);
            popClip();
            return true;
        }
        popClip();
        return true;
    }

    /**
     * The shadow copy is drawn one pixel right, one pixel down and one pixel diagonally, and the
     * main text goes on top at (x, y), so the shadow shows only on the lower-right side.
     */
    public final void drawTextShadow(String text, TextRenderer textRenderer, TextRenderer shadowRenderer, int x, int y)
    {
        shadowRenderer.drawText(this, text, (x + 1), y);
        shadowRenderer.drawText(this, text, x, (y + 1));
        shadowRenderer.drawText(this, text, (x + 1), (y + 1));
        textRenderer.drawText(this, text, x, y);
    }

    public final void drawText(String text, TextRenderer textRenderer, int x, int y)
    {
        textRenderer.drawText(this, text, x, y);
    }

    /**
     * The outline copy is drawn at all eight one-pixel neighbours of (x, y) before the main text,
     * leaving a one-pixel ring around each glyph.
     */
    public final void drawTextOutlined(String text, TextRenderer textRenderer, TextRenderer outlineRenderer, int x,
            int y)
    {
        outlineRenderer.drawText(this, text, x, (y - 1));
        outlineRenderer.drawText(this, text, (x + 1), (y - 1));
        outlineRenderer.drawText(this, text, (x - 1), (y - 1));
        outlineRenderer.drawText(this, text, x, (y + 1));
        outlineRenderer.drawText(this, text, (x + 1), (y + 1));
        outlineRenderer.drawText(this, text, (x - 1), (y + 1));
        outlineRenderer.drawText(this, text, (x - 1), y);
        outlineRenderer.drawText(this, text, (x + 1), y);
        textRenderer.drawText(this, text, x, y);
    }

    /**
     * Fills one rectangle and, if anything was filled, strokes its border.
     *
     * @param rect rectangle to draw, or {@code null} for the full surface
     * @param borderColor border color
     * @param fillColor fill color
     * @return whether any pixels were emitted
     */
    public final boolean drawBox(Rect rect, int borderColor, int fillColor)
    {
        // fillBox and drawBorder take a null rect as the full surface. The border is stroked only
        // when the fill emitted something, so a box lying wholly outside the clip draws nothing at
        // all.
        if (fillBox(rect, fillColor))
        {
            drawBorder(rect, borderColor);
            return true;
        }
        return false;
    }

    /**
     * Strokes one rectangle outline in the given color.
     *
     * @param rect rectangle to outline, or {@code null} for the full-surface border
     * @param color border color
     * @return whether any border pixels were emitted
     */
    public final boolean drawBorder(Rect rect, int color)
    {
        int savedColor;
        if (rect != null)
        {
            scratch.set(rect.x + originX, rect.y + originY, rect.width, rect.height);
        }
        else
        {
            // With no rectangle, the outline follows the full surface cut to the clip, with its
            // height reduced by one row before drawRect takes off one more.
            scratch.set(0, 0, width, height);
            scratch.intersect(clip);
            scratch.height--;
        }

        // The Graphics color is saved and restored so that the border color does not carry over
        // into later drawing.
        savedColor = graphics.getColor();
        graphics.setColor(color);
        // LCDUI drawRect covers width + 1 by height + 1 pixels, so passing width - 1 and height -
        // 1 keeps the outline within the rectangle's own columns and rows.
        graphics.drawRect(scratch.x, scratch.y, scratch.width - 1, scratch.height - 1);
        graphics.setColor(savedColor);

        // The outline has already been drawn at this point; this test only sets the return value
        // and the dirty area.
        if (!scratch.intersect(clip))
        {
            return false;
        }
        else
        {
            markDirty(scratch);
            return true;
        }
    }

    /**
     * Intersects one rectangle with the current clip and fills the clipped area with a raw RGB color.
     *
     * @param rect rectangle to fill, or {@code null} for the full surface
     * @param color raw RGB fill color
     * @return whether any pixels were emitted
     */
    public final boolean fillBox(Rect rect, int color)
    {
        int savedColor;
        if (rect != null)
        {
            scratch.set(rect.x + originX, rect.y + originY, rect.width, rect.height);
        }
        else
        {
            scratch.set(0, 0, width, height);
        }

        // intersect clips scratch in place, so the fill and the dirty area both cover only the
        // visible part; a rectangle outside the clip leaves scratch cleared and nothing is filled.
        if (!scratch.intersect(clip))
        {
            return false;
        }
        else
        {
            markDirty(scratch);
            savedColor = graphics.getColor();
            graphics.setColor(color);
            graphics.fillRect(scratch.x, scratch.y, scratch.width, scratch.height);
            graphics.setColor(savedColor);
            return true;
        }
    }

    /**
     * Sets one drawing color, translates one source line through current renderer origin, and emits one raster
     * line segment.
     *
     * @param x0 local line start x
     * @param y0 local line start y
     * @param x1 local line end x
     * @param y1 local line end y
     * @param color line color
     * @return {@code true}
     */
    public final boolean drawLine(int x0, int y0, int x1, int y1, int color)
    {
        int worldX0, worldY0, worldX1, worldY1, savedColor;
        worldX0 = x0 + originX;
        worldY0 = y0 + originY;
        worldX1 = x1 + originX;
        worldY1 = y1 + originY;
        savedColor = graphics.getColor();
        graphics.setColor(color);
        graphics.drawLine(worldX0, worldY0, worldX1, worldY1);
        graphics.setColor(savedColor);
        // The dirty box spans both endpoints inclusively, hence the + 1: with origin 0, a line
        // from (2,3) to (5,3) marks a 4-by-1 area at (2,3), which addDirty then cuts to the clip.
        addDirty(Math.min(worldX0, worldX1), Math.min(worldY0, worldY1), (Math.abs(worldX1 - worldX0) + 1), (Math
                .abs(worldY1 - worldY0) + 1));
        return true;
    }

    public final void resetDirty()
    {
        // Zeroing the width is enough, because the next markDirty overwrites the other fields.
        dirty.width = 0;
    }

    /**
     * Cuts a screen-space area to the current clip before merging it; an area wholly outside the
     * clip leaves dirty untouched.
     */
    private void addDirty(int x, int y, int w, int h)
    {
        scratch.set(x, y, w, h);
        if (scratch.intersect(clip))
        {
            markDirty(scratch);
        }
    }

    private void markDirty(Rect rect)
    {
        // a zero width marks the dirty area as empty, so it is replaced instead of grown
        if (dirty.width != 0)
        {
            dirty.union(rect);
        }
        else
        {
            dirty.copyFrom(rect);
        }
    }

    /**
     * Replaces the clip rectangle and mirrors it into the LCDUI clip.
     *
     * @param rect target clip rectangle
     */
    public final void setClip(Rect rect)
    {
        // rect is taken in screen coordinates: no origin is added and it is not limited to the
        // surface.
        clip.copyFrom(rect);
        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
    }

    /**
     * Pushes one copy of the current clip rectangle into the renderer's nested clip-state stack.
     */
    public final void pushClip()
    {
        // clipDepth must be below 16 here.
        clipStack[clipDepth++].copyFrom(clip);
    }

    /**
     * Restores the clip rectangle last pushed onto the stack and applies it to the LCDUI clip.
     */
    public final void popClip()
    {
        clip.copyFrom(clipStack[--clipDepth]);
        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
    }

    /**
     * Copies the current clip rectangle into the supplied object without changing renderer state.
     *
     * @param rect destination rectangle
     */
    public final void getClip(Rect rect)
    {
        rect.copyFrom(clip);
    }

    /**
     * Resets the clip to the full surface and intersects it with the given bounds.
     *
     * @param x clip x
     * @param y clip y
     * @param w clip width
     * @param h clip height
     */
    public final void clipTo(int x, int y, int w, int h)
    {
        // scratch holds the bounds only until resetClip folds them into clip.
        scratch.set(x, y, w, h);
        resetClip(scratch);
    }

    /**
     * Resets the clip to the full software surface, optionally intersects {@code rect},
     * and mirrors the result into the LCDUI clip.
     *
     * @param rect optional clip rectangle; {@code null} keeps the full-surface clip
     */
    public final void resetClip(Rect rect)
    {
        clip.set(0, 0, width, height);
        if (rect != null)
        {
            // A rectangle that misses the surface clears clip to zeros, after which every draw
            // test fails until the clip is reset.
            clip.intersect(rect);
        }
        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
    }

    /**
     * Intersects the current clip rectangle with one rectangle and mirrors the result
     * into the LCDUI clip.
     *
     * @param rect clip intersection rectangle
     * @return whether the result rectangle has positive area
     */
    public final boolean intersectClip(Rect rect)
    {
        // Narrowing only: the result can never exceed the previous clip, so getting the wider area
        // back takes popClip or resetClip.
        boolean intersect = clip.intersect(rect);
        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
        return intersect;
    }

    /**
     * Adds one draw offset to the current renderer origin.
     *
     * @param x draw-offset x delta
     * @param y draw-offset y delta
     */
    public final void translate(int x, int y)
    {
        // Adds rather than replaces, so nested painters translate by their own offset and then
        // translate back by its negative, as ListItem.paint and TextInput.paint do.
        originX += x;
        originY += y;
    }

    /**
     * Replaces the current renderer draw offset.
     *
     * @param x new draw-offset x
     * @param y new draw-offset y
     */
    public final void setOrigin(int x, int y)
    {
        originX = x;
        originY = y;
    }

}
