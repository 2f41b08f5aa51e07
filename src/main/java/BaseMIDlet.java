/*
 * The MIDlet base: it holds the state that outlives a display, shows the canvas that
 * createCanvas builds when the application starts, and stops it when it is paused or destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMIDlet extends MIDlet
{
    public Settings settings = new Settings();
    private GameCanvas canvas;

    public abstract GameCanvas createCanvas();

    protected void startApp()
    {
        if (canvas == null)
        {
            canvas = createCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp()
    {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        if (canvas != null)
        {
            canvas.stop();
        }
    }
}
