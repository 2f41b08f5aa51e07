public class TC2MIDlet
    extends BaseMIDlet
{
    public final GameCanvas createDisplay() {
        return new Host(this, this.sharedState);
    }
}
