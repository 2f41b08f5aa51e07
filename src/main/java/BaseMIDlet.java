/*
 * The MIDlet base: it holds the state that outlives a display, shows the display that
 * createDisplay builds when the application starts, and stops it when it is paused or destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMIDlet extends MIDlet
{
    public Settings sharedState = new Settings();
    private GameCanvas display;

    public abstract GameCanvas createDisplay();

    protected void startApp()
    {
        if (display == null)
        {
            display = createDisplay();
        }
        Display.getDisplay(this).setCurrent(display);
        display.start();
    }

    protected void pauseApp()
    {
        display.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        if (display != null)
        {
            display.stop();
        }
    }
}
