/*
 * Holds a count of int values and a StringTable, both read from one stream by load, and lets the
 * values be saved and later read back in place. save writes a two-short header followed by the
 * count values. loadValues skips a two-short header and reads exactly count ints into the existing
 * array, so load must have run first with a matching count.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ValueTable
{
    public StringTable strings;
    public int count;
    public int[] values;

    public final void load(DataInputStream dis)
        throws IOException
    {
        dis.readUnsignedShort();
        dis.readUnsignedShort();
        count = dis.readInt();
        // A count of zero leaves values null, so getValue, setValue and loadValues need a loaded
        // count above zero.
        if (count > 0)
        {
            values = new int[count];
            for (int index = 0; index < count; index++)
            {
                values[index] = dis.readInt();
            }
        }
        strings = new StringTable();
        strings.read(dis);
    }

    public final void release()
    {
        if (strings != null)
        {
            strings.release();
            strings = null;
        }
        values = null;
    }

    public final void save(DataOutputStream dos)
        throws IOException
    {
        dos.writeShort(62020);
        dos.writeShort(0);
        for (int index = 0; index < count; index++)
        {
            dos.writeInt(values[index]);
        }
    }

    public final void loadValues(DataInputStream dis)
        throws IOException
    {
        dis.readShort();
        dis.readShort();
        for (int index = 0; index < count; index++)
        {
            values[index] = dis.readInt();
        }
    }

    public final String getString(int index)
    {
        return strings.getString(index);
    }

    public final int getValue(int index)
    {
        return values[index];
    }

    public final void setValue(int index, int value)
    {
        values[index] = value;
    }

}
