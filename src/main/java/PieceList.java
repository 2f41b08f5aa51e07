/**
 * List node holding a state word whose mask-2 flag is set by disable and cleared by enable, a
 * 16-slot int array, bounds, and a NodeList into which updateChild appends entities whose
 * definition kind is -1 and inserts all others at its head.
 */
public final class PieceList extends ListNode
{
    public int state;
    public int spacing;
    public int padding;
    public int[] slots;
    public Rect bounds;
    public NodeList layout;

    public PieceList()
    {
        slots = new int[16];
        bounds = new Rect();
        layout = new NodeList();
    }

    public final void disable()
    {
        state |= 2;
    }

    public final void enable()
    {
        state &= ~2;
    }

    public final void updateChild(Entity child)
    {
        if (child.definition.kind == -1)
        {
            layout.add(child);
        }
        else
        {
            layout.addFirst(child);
        }
    }

    public final void detachChild(Entity child)
    {
        layout.remove(child);
    }

}
