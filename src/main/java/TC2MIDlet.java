/**
 * Supplies the canvas: a Host built from this MIDlet and its settings.
 */
public class TC2MIDlet
    extends BaseMIDlet
{
    public final GameCanvas createCanvas() {
        return new Host(this, this.settings);
    }
}
