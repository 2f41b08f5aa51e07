/**
 * Mutable fixed-point 3-vector whose math is done by GameCanvas: scale multiplies each coordinate
 * by a fixed-point factor and returns this for chaining, length returns the vector's length, and
 * normalize scales the vector to length 1.0 and returns the length it had.
 */
public final class Offset
{
    public int x, y, z;

    public final void set(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void copyFrom(Offset other)
    {
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public final void clear()
    {
        x = 0;
        y = 0;
        z = 0;
    }

    public final Offset scale(int factor)
    {
        x = GameCanvas.mulFixed(x, factor);
        y = GameCanvas.mulFixed(y, factor);
        z = GameCanvas.mulFixed(z, factor);
        return this;
    }

    public final int length()
    {
        return GameCanvas.vectorLength(x, y, z);
    }

    public final int normalize()
    {
        int length;
        int[] unit = new int[3];
        length = GameCanvas.normalizeVector(x, y, z, unit);
        x = unit[0];
        y = unit[1];
        z = unit[2];
        return length;
    }

}
