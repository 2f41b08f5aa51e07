/**
 * Mutable red, green and blue triple whose channel math is done by GameCanvas: scale replaces each
 * channel with its scaleChannel result and returns this for chaining, pack combines the channels
 * into one int, and quantize stores back the channels that quantizeColor writes into a fresh
 * three-element array, then returns its packed result.
 */
public final class Offset
{
    public int red, green, blue;

    public final void set(int red, int green, int blue)
    {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public final void copyFrom(Offset other)
    {
        red = other.red;
        green = other.green;
        blue = other.blue;
    }

    public final void clear()
    {
        red = 0;
        green = 0;
        blue = 0;
    }

    public final Offset scale(int factor)
    {
        red = GameCanvas.mulFixed((red), factor);
        green = GameCanvas.mulFixed((green), factor);
        blue = GameCanvas.mulFixed((blue), factor);
        return this;
    }

    public final int pack()
    {
        return GameCanvas.packColor((red), (green), (blue));
    }

    public final int quantize()
    {
        int packed;
        int[] rgb = new int[3];
        packed = GameCanvas.quantizeColor(red, green, blue, rgb);
        red = rgb[0];
        green = rgb[1];
        blue = rgb[2];
        return packed;
    }

}
