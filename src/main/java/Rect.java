/**
 * Mutable integer rectangle made of a top-left corner and a size, whose right and bottom edges (x
 * + width, y + height) are exclusive, so rectangles that only touch do not overlap. intersect
 * clips this rectangle in place to another and clears it to all zeros when they are disjoint; for
 * example {0,0,10,10} intersected with {5,5,10,10} becomes {5,5,5,5} and returns true. intersects
 * runs the same test without changing anything. union grows this rectangle to the smallest box
 * covering both, so even a zero-size other pulls in its corner point. The containment and equality
 * tests only compare fields.
 */
public final class Rect
{
    public int x, y;

    public int width, height;


    public Rect()
    {
    }

    public Rect(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void set(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void copyFrom(Rect other)
    {
        x = other.x;
        y = other.y;
        width = other.width;
        height = other.height;
    }

    public final void clear()
    {
        height = 0;
        width = 0;
        y = 0;
        x = 0;
    }

    public final boolean intersect(Rect other)
    {
        int otherRight = other.x + other.width;
        int otherBottom = other.y + other.height;
        int right = x + width;
        int bottom = y + height;
        if (other.x >= right || other.y >= bottom || x >= otherRight
                || y >= otherBottom)
        {
            clear();
            return false;
        }

        if (x < other.x)
        {
            width -= other.x - x;
            x = other.x;
        }

        if (y < other.y)
        {
            height -= other.y - y;
            y = other.y;
        }

        if (x + width > other.x + other.width)
        {
            width = other.x + other.width - x;
        }

        if (y + height > other.y + other.height)
        {
            height = other.y + other.height - y;
        }

        return width > 0 && height > 0;
    }

    /**
     * Reports whether the two rectangles overlap, leaving this rectangle unchanged.
     *
     * @param other second rectangle to test against
     * @return whether the two rectangles overlap
     */
    public final boolean intersects(Rect other)
    {
        int otherRight = other.x + other.width;
        int otherBottom = other.y + other.height;
        int right = x + width;
        int bottom = y + height;
        return other.x < right && other.y < bottom && x < otherRight
                && y < otherBottom;
    }

    public final void union(Rect other)
    {
        include(other.x, other.y, other.width, other.height);
    }

    private void include(int left, int top, int w, int h)
    {
        int end, otherEnd;
        end = x + width;
        otherEnd = left + w;
        if (x > left)
        {
            x = left;
        }

        if (end > otherEnd)
        {
            width = end - x;
        }
        else
        {
            width = otherEnd - x;
        }

        end = y + height;
        otherEnd = top + h;
        if (y > top)
        {
            y = top;
        }

        if (end > otherEnd)
        {
            height = end - y;
        }
        else
        {
            height = otherEnd - y;
        }
    }

    /**
     * Tests whether a point lies inside the rectangle; the right and bottom edges are excluded.
     *
     * @param px horizontal point coordinate
     * @param py vertical point coordinate
     * @return whether the point lies inside the rectangle
     */
    public final boolean contains(int px, int py)
    {
        if (px < x || py < y || px >= x + width
                || py >= y + height)
        {
            return false;
        }
        return true;
    }

    public final boolean containsRect(Rect other)
    {
        if (other.x < x || other.y < y || other.x
                + other.width > x + width || other.y + other.height > y + height)
        {
            return false;
        }
        return true;
    }

    public final boolean equalsRect(Rect other)
    {
        if (x != other.x || y != other.y || width != other.width
                || height != other.height)
        {
            return false;
        }
        return true;
    }

    public final String toString()
    {
        return new String(new StringBuffer().append("{ x=").append(x)
                .append(" y=").append(y).append(" dx=").append(width).append(
                " dy=").append(height).append(" }").toString());
    }
}
