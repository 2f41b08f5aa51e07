/*
 * Reads one record from a binary stream: two skipped unsigned shorts, an int value, a signed short
 * index into the shared StringTable, and an unsigned-byte count of StringRef children, which each
 * read themselves from the same stream. The pool is kept so that getText can resolve the index
 * later, so load must run before the getters.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ItemList
{
    public int value;
    private StringTable pool;
    private int textIndex;
    private StringRef[] children;


    public final void load(StringTable pool, DataInputStream dis)
        throws IOException
    {
        dis.readUnsignedShort();
        dis.readUnsignedShort();
        value = dis.readInt();
        textIndex = dis.readShort();
        int childCount;
        // A count of zero leaves children null, and getChildCount reports that as 0.
        if ((childCount = dis.readUnsignedByte()) > 0)
        {
            children = new StringRef[childCount];
            for (int index = 0; index < childCount; index++)
            {
                children[index] = new StringRef();
                children[index].read(pool, dis);
            }
        }
        this.pool = pool;
    }

    public final String getText()
    {
        return pool.getString(textIndex);
    }

    public final int getChildCount()
    {
        if (children == null)
        {
            return 0;
        }
        return children.length;
    }

    public final StringRef getChild(int index)
    {
        return children[index];
    }

}
