/*
 * Frame and sequence tables of one sprite sheet. Each frame is a window (imageX, imageY, clipWidth
 * by clipHeight) of the sheet, drawn with its pivot at the sprite position; frameWidth is the
 * frame's advance (a font's glyph width). A sequence plays sequenceLengths frames at the rate in
 * the low 6 bits of sequenceRates (frames per second; bit 0x40 loops), each step naming a frame, its
 * flips (bit 1 vertical, bit 2 horizontal) and an offset.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class FrameSet
{
    public short[] imageX, imageY;
    public short[] frameWidth, frameHeight;
    public short[] pivotX, pivotY;
    public short[] clipOffsetX, clipOffsetY;
    public short[] clipWidth, clipHeight;

    public byte[] sequenceRates;
    public byte[] sequenceLengths;
    public short[] sequencePivotX, sequencePivotY;
    public short[] sequenceWidth, sequenceHeight;
    public short[][] sequenceFrames;
    public byte[][] sequenceFlips;
    public short[][] sequenceOffsetX, sequenceOffsetY;

    /**
     * Reads u16 frames, each i16 imageX, imageY, frameWidth, frameHeight, pivotX, pivotY,
     * clipOffsetX, clipOffsetY, clipWidth, clipHeight; then u16 sequences, each u8 rate, i16
     * pivotX, pivotY, width, height, u8 length and length steps of i16 frame, u8 flips, i16
     * offsetX, i16 offsetY.
     */
    public final void load(DataInputStream dis)
        throws IOException
    {
        int frames = dis.readUnsignedShort();
        imageX = new short[frames];
        imageY = new short[frames];
        frameWidth = new short[frames];
        frameHeight = new short[frames];
        pivotX = new short[frames];
        pivotY = new short[frames];
        clipOffsetX = new short[frames];
        clipOffsetY = new short[frames];
        clipWidth = new short[frames];
        clipHeight = new short[frames];
        for (int i = 0; i < frames; i++)
        {
            imageX[i] = dis.readShort();
            imageY[i] = dis.readShort();
            frameWidth[i] = dis.readShort();
            frameHeight[i] = dis.readShort();
            pivotX[i] = dis.readShort();
            pivotY[i] = dis.readShort();
            clipOffsetX[i] = dis.readShort();
            clipOffsetY[i] = dis.readShort();
            clipWidth[i] = dis.readShort();
            clipHeight[i] = dis.readShort();
        }
        int sequences = dis.readUnsignedShort();
        sequenceRates = new byte[sequences];
        sequenceLengths = new byte[sequences];
        sequencePivotX = new short[sequences];
        sequencePivotY = new short[sequences];
        sequenceWidth = new short[sequences];
        sequenceHeight = new short[sequences];
        sequenceFrames = new short[sequences][];
        sequenceFlips = new byte[sequences][];
        sequenceOffsetX = new short[sequences][];
        sequenceOffsetY = new short[sequences][];
        for (int s = 0; s < sequences; s++)
        {
            sequenceRates[s] = dis.readByte();
            sequencePivotX[s] = dis.readShort();
            sequencePivotY[s] = dis.readShort();
            sequenceWidth[s] = dis.readShort();
            sequenceHeight[s] = dis.readShort();
            int length = dis.readUnsignedByte();
            sequenceLengths[s] = (byte) length;
            sequenceFrames[s] = new short[length];
            sequenceFlips[s] = new byte[length];
            sequenceOffsetX[s] = new short[length];
            sequenceOffsetY[s] = new short[length];
            for (int i = 0; i < length; i++)
            {
                sequenceFrames[s][i] = dis.readShort();
                sequenceFlips[s][i] = dis.readByte();
                sequenceOffsetX[s][i] = dis.readShort();
                sequenceOffsetY[s][i] = dis.readShort();
            }
        }
    }
}
