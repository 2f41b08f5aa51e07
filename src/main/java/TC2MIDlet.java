public class TC2MIDlet
    extends BaseMIDlet
{
    public final GameView createDisplay() {
        return new Host(this, this.sharedState);
    }
}
