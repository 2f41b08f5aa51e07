/**
 * List node holding a state word whose mask-2 flag is set by open and cleared by close, its index
 * among the regions, up to 16 neighbour indexes, bounds, and a NodeList into which addEntity
 * appends entities whose definition kind is -1 and inserts all others at its head.
 */
public final class PieceList extends ListNode
{
    public int state;
    public int index;
    public int neighbourCount;
    public int[] neighbours;
    public Rect bounds;
    public NodeList entities;

    public PieceList()
    {
        neighbours = new int[16];
        bounds = new Rect();
        entities = new NodeList();
    }

    public final void open()
    {
        state |= 2;
    }

    public final void close()
    {
        state &= ~2;
    }

    public final void addEntity(Entity child)
    {
        if (child.definition.kind == -1)
        {
            entities.add(child);
        }
        else
        {
            entities.addFirst(child);
        }
    }

    public final void removeEntity(Entity child)
    {
        entities.remove(child);
    }

}
