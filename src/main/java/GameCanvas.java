/*
 * The engine canvas: a full-screen lcdui Canvas (through Ganvas) whose thread ticks the current
 * screen with the clock, lays out and repaints the areas that changed, and paints through a
 * Renderer. Key codes and game actions become the masks that onKeyDown/onKeyUp read. It also
 * serves the resources, by pack and entry number, from the files /<pack>/<entry> on the class path
 * (pack 0 holds the engine's own: entry 0 the text table, 1 the font frame set, 2 to 5 the default,
 * green, red and black font images), records by name, sound, 16.16 fixed-point math and random
 * numbers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Ganvas implements Runnable
{
    private static final long START = System.currentTimeMillis();
    private static StringTable texts;
    private static final int[] intBuffer = new int[8];

    public MIDlet midlet;
    /**
     * The screen that gets ticks, keys and paints; screens holds every attached screen, for lookup
     * by typeId.
     */
    public LayoutContainer currentScreen;
    public Vector screens = new Vector();
    public TextRenderer fontRenderer;
    public TextRenderer defaultRenderer;
    public TextRenderer greenRenderer;
    public TextRenderer redRenderer;
    public TextRenderer blackRenderer;
    public Random random = new Random();
    /**
     * 100 asks the menu to start the music again; musicState is 1 while a sound plays.
     */
    public int midiState = 100;
    public int musicState;
    /**
     * The device effect that runs (1 a short vibration), 0 when none; it ends at effectEnd.
     */
    public int effectState;
    private int effectEnd;

    private Player[] players = new Player[2];
    private boolean soundOn = true;
    private int leftSoftKey = -1;
    private int rightSoftKey = -1;
    private Rect dirtyArea = new Rect();
    private Renderer renderer;
    private Graphics rendererGraphics;
    private Thread thread;
    private boolean running;
    /**
     * The next step of the current screen's loadNext while it loads, -1 once it returned 100.
     */
    private int loadStep = -1;
    /**
     * While set, a box with this text and a bar of loadingProgress percent is drawn over the
     * screen.
     */
    private String loadingText;
    private int loadingProgress;

    public GameCanvas(MIDlet midlet)
    {
        this.midlet = midlet;
        try
        {
            FrameSet glyphs = loadFrameSet(0, 1);
            fontRenderer = defaultRenderer = loadFont(2, glyphs);
            greenRenderer = loadFont(3, glyphs);
            redRenderer = loadFont(4, glyphs);
            blackRenderer = loadFont(5, glyphs);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private static TextRenderer loadFont(int entry, FrameSet glyphs)
        throws IOException
    {
        TextRenderer font = new TextRenderer();
        font.font = new Sprite(loadImage(0, entry), glyphs);
        return font;
    }

    // ---------------------------------------------------------------- the loop

    public final void start()
    {
        if (thread == null)
        {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void stop()
    {
        running = false;
        thread = null;
        stopSound();
    }

    public void run()
    {
        while (running)
        {
            int now = currentTime();
            try
            {
                tick(now);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            synchronized (dirtyArea)
            {
                if (dirtyArea.width > 0)
                {
                    repaint(dirtyArea.x, dirtyArea.y, dirtyArea.width, dirtyArea.height);
                    dirtyArea.width = 0;
                }
            }
            serviceRepaints();
            int rest = 40 - (currentTime() - now);
            try
            {
                Thread.sleep(rest > 5 ? rest : 5);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * One frame: a screen that was just attached loads one step through loadNext, until it
     * reports 100; after that it gets onTick with the clock.
     */
    public void tick(int now)
        throws IOException
    {
        if (effectState != 0 && now - effectEnd >= 0)
        {
            effectState = 0;
        }
        if (currentScreen != null && loadStep >= 0)
        {
            if (currentScreen.loadNext(loadStep++) >= 100)
            {
                loadStep = -1;
            }
        }
        else if (currentScreen != null)
        {
            currentScreen.onTick(now);
        }
    }

    protected void paint(Graphics g)
    {
        if (renderer == null || g != rendererGraphics || renderer.height != getHeight())
        {
            renderer = new Renderer(g, getWidth(), getHeight());
            rendererGraphics = g;
        }
        renderer.setOrigin(0, 0);
        renderer.clipTo(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        renderer.fillBox(null, 0);
        LayoutContainer screen = currentScreen;
        if (screen != null && screen.active)
        {
            screen.paint(renderer);
        }
        int line = fontRenderer.getLineHeight();
        if (loadingText != null)
        {
            Rect box = new Rect(10, (getHeight() - line) / 2 - 6, getWidth() - 20, line + 14);
            renderer.drawBox(box, 0xffffff, 0);
            renderer.drawText(loadingText, defaultRenderer, (getWidth() - fontRenderer.measureText(loadingText)) / 2,
                    box.y + 3);
            box.set(box.x + 3, box.y + line + 6, (box.width - 6) * loadingProgress / 100, 4);
            renderer.fillBox(box, 0x00ff00);
        }
        if (leftSoftKey != -1)
        {
            renderer.drawText(getText(leftSoftKey), defaultRenderer, 2, getHeight() - line - 1);
        }
        if (rightSoftKey != -1)
        {
            String label = getText(rightSoftKey);
            renderer.drawText(label, defaultRenderer, getWidth() - fontRenderer.measureText(label) - 2,
                    getHeight() - line - 1);
        }
    }

    // ---------------------------------------------------------------- screens and layout

    public final int screenWidth()
    {
        return getWidth();
    }

    public final int screenHeight()
    {
        return getHeight();
    }

    /**
     * Attaches a screen as the current one: it is sized to the canvas, activated, and repainted.
     */
    public final void setCurrent(LayoutContainer screen)
        throws IOException
    {
        if (!screens.contains(screen))
        {
            screens.addElement(screen);
            loadStep = 0;
        }
        currentScreen = screen;
        screen.attached = true;
        if (!screen.active)
        {
            screen.activate();
        }
        screen.setLocation(0, 0);
        screen.setSize(getWidth(), getHeight());
        screen.invalidate();
    }

    /**
     * Closes a screen: it is detached, deactivated and its children dropped.
     */
    public void closeScreen(LayoutContainer screen)
        throws IOException
    {
        screens.removeElement(screen);
        screen.attached = false;
        screen.dispose();
        if (currentScreen == screen)
        {
            currentScreen = null;
        }
    }

    public final LayoutContainer findNode(int typeId)
    {
        for (int index = screens.size() - 1; index >= 0; index--)
        {
            LayoutContainer screen = (LayoutContainer) screens.elementAt(index);
            if (screen.typeId == typeId)
            {
                return screen;
            }
        }
        return null;
    }

    public final void queueLayout(LayoutContainer root)
    {
        queueBounds(root, root.bounds);
    }

    public final void queueBounds(LayoutContainer root, Rect area)
    {
        if (root != currentScreen)
        {
            return;
        }
        synchronized (dirtyArea)
        {
            if (dirtyArea.width > 0)
            {
                dirtyArea.union(area);
            }
            else
            {
                dirtyArea.copyFrom(area);
            }
        }
    }

    public final void queueClip(LayoutContainer root, Rect area)
    {
        queueBounds(root, area);
    }

    public final void setSoftKeys(int left, int right)
    {
        leftSoftKey = left;
        rightSoftKey = right;
        repaint();
    }

    /**
     * Starts the loading box with a text; setLoadingProgress moves its bar and takes it away at
     * 100.
     */
    public final void showLoading(String text)
    {
        loadingText = text;
        loadingProgress = 0;
        repaint();
    }

    public final void setLoadingProgress(int progress)
    {
        loadingProgress = progress;
        if (progress >= 100)
        {
            loadingText = null;
        }
        repaint();
    }

    /**
     * Repaints the whole canvas at once.
     */
    public final void flushScreen()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Clears the soft keys and repaints everything.
     */
    public final void resetDisplay()
    {
        setSoftKeys(-1, -1);
    }

    /**
     * Builds a node of a panel: 0 LayoutContainer, 1 ListItem, 2 SliderWidget, 3 Dialog, 8
     * TextInput.
     */
    public final LayoutNode createNode(int kind)
    {
        switch (kind)
        {
            case 1:
                return new ListItem(this);
            case 2:
                return new SliderWidget(this);
            case 3:
                return new Dialog(this);
            case 8:
                return new TextInput(this);
            default:
                return new LayoutContainer(this, 0);
        }
    }

    /**
     * Reads a panel from a pack entry: i16 kind, then the node as LayoutNode.readFrom reads it.
     */
    public final LayoutContainer createPanel(int pack, int entry)
        throws IOException
    {
        DataInputStream in = openStream(pack, entry);
        LayoutContainer panel = (LayoutContainer) createNode(in.readShort());
        panel.readFrom(in);
        return panel;
    }

    // ---------------------------------------------------------------- keys

    /**
     * digits 1 << n, '*' 1024, '#' 2048; the left soft key also sets 16384.
     */
    public final int keyMask(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (keyCode)
        {
            case KEY_STAR:
                return 1024;
            case KEY_POUND:
                return 2048;
            case -6:
                return 16384;
            default:
                return 0;
        }
    }

    /**
     * LEFT 32768, RIGHT 65536, UP 131072, DOWN 262144, FIRE 524288, GAME_A 1048576, GAME_B 2097152,
     * GAME_C 4194304, GAME_D 8388608, '0' 33554432, '*' 67108864, left soft key 134217728, right
     * soft key 268435456.
     */
    public final int keyAction(int keyCode)
    {
        if (keyCode == -6)
        {
            return 134217728;
        }
        if (keyCode == -7)
        {
            return 268435456;
        }
        if (keyCode == KEY_NUM0)
        {
            return 33554432;
        }
        if (keyCode == KEY_STAR)
        {
            return 67108864;
        }
        int action = 0;
        try
        {
            action = getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
        }
        switch (action)
        {
            case LEFT:
                return 32768;
            case RIGHT:
                return 65536;
            case UP:
                return 131072;
            case DOWN:
                return 262144;
            case FIRE:
                return 524288;
            case GAME_A:
                return 1048576;
            case GAME_B:
                return 2097152;
            case GAME_C:
                return 4194304;
            case GAME_D:
                return 8388608;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode)
    {
        try
        {
            if (currentScreen != null)
            {
                currentScreen.onKeyDown(keyMask(keyCode), keyAction(keyCode));
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    protected void keyReleased(int keyCode)
    {
        try
        {
            if (currentScreen != null)
            {
                currentScreen.onKeyUp(keyMask(keyCode), keyAction(keyCode));
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Command 4 tells the current screen that the held keys are gone.
     */
    public final void resetKeys()
        throws IOException
    {
        if (currentScreen != null)
        {
            currentScreen.onCommand(4);
        }
    }

    protected void hideNotify()
    {
        try
        {
            if (currentScreen != null)
            {
                currentScreen.onCommand(1);
            }
            resetKeys();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    protected void showNotify()
    {
        try
        {
            if (currentScreen != null)
            {
                currentScreen.onCommand(3);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- resources

    public static final InputStream openResource(int pack, int entry)
        throws IOException
    {
        InputStream in = GameCanvas.class.getResourceAsStream("/" + pack + "/" + entry);
        if (in == null)
        {
            throw new IOException("no resource " + pack + "/" + entry);
        }
        return in;
    }

    public static final byte[] loadBytes(int pack, int entry)
        throws IOException
    {
        InputStream in = openResource(pack, entry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;)
        {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static final DataInputStream openStream(int pack, int entry)
        throws IOException
    {
        return new DataInputStream(new ByteArrayInputStream(loadBytes(pack, entry)));
    }

    public static final Image loadImage(int pack, int entry)
        throws IOException
    {
        return Image.createImage(openResource(pack, entry));
    }

    public static final FrameSet loadFrameSet(int pack, int entry)
        throws IOException
    {
        FrameSet frames = new FrameSet();
        frames.load(openStream(pack, entry));
        return frames;
    }

    public final FrameSet frameSetFor(int pack, int entry)
        throws IOException
    {
        return loadFrameSet(pack, entry);
    }

    /**
     * A sprite of image imagePack/image; framePack -1 leaves it without frames, showing the whole
     * image. The second pair is not used by this engine.
     */
    public final Sprite createSprite(int imagePack, int image, int maskPack, int mask, int framePack, int frames)
        throws IOException
    {
        return new Sprite(loadImage(imagePack, image), framePack == -1 ? null : loadFrameSet(framePack, frames));
    }

    public static final String getText(int index)
    {
        if (texts == null)
        {
            try
            {
                texts = new StringTable();
                texts.read(openStream(0, 0));
            }
            catch (IOException e)
            {
                texts = null;
                return "";
            }
        }
        return texts.getString(index);
    }

    /**
     * A shared scratch array of eight ints, for building arguments.
     */
    public static final int[] getIntBuffer()
    {
        return intBuffer;
    }

    // ---------------------------------------------------------------- records

    /**
     * Whether the record store can be opened; create makes it when it is missing.
     */
    public static final boolean recordExists(String name, boolean create)
    {
        try
        {
            RecordStore.openRecordStore(name, create).closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static final void closeQuietly(InputStream in)
    {
        try
        {
            in.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Lets go of what the last level's resources held.
     */
    public static final void collectGarbage()
    {
        System.gc();
    }

    public static final void deleteRecord(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e)
        {
        }
    }

    public static final DataInputStream readRecord(String name)
        throws IOException
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        catch (Exception e)
        {
            throw new IOException(e.toString());
        }
    }

    public static final void writeRecord(String name, byte[] data)
        throws IOException
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            throw new IOException(e.toString());
        }
    }

    // ---------------------------------------------------------------- sound

    public final void setSound(boolean on)
    {
        soundOn = on;
        if (on)
        {
            midiState = 100;
        }
        else
        {
            stopSound();
        }
    }

    public final boolean isSoundLoaded(int slot)
    {
        return players[slot] != null;
    }

    /**
     * Readies pack/entry of the given type in a sound slot; a device that can't play it stays
     * silent.
     */
    public final void loadSound(int pack, int entry, int slot, String type)
    {
        try
        {
            players[slot] = Manager.createPlayer(openResource(pack, entry), type);
            players[slot].realize();
        }
        catch (Exception e)
        {
            players[slot] = null;
        }
    }

    /**
     * Plays a slot loopCount times (-1 for ever), stopping what played before.
     */
    public final void playSound(int slot, int loopCount)
    {
        stopSound();
        midiState = 0;
        if (!soundOn || players[slot] == null)
        {
            return;
        }
        try
        {
            players[slot].setLoopCount(loopCount);
            players[slot].start();
            musicState = 1;
        }
        catch (Exception e)
        {
        }
    }

    public final void playSound(int slot)
    {
        playSound(slot, 1);
    }

    public final void stopSound()
    {
        musicState = 0;
        for (int slot = 0; slot < players.length; slot++)
        {
            try
            {
                if (players[slot] != null)
                {
                    players[slot].stop();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public final void triggerEffect(int effect, int variant)
    {
        effectState = effect;
        effectEnd = currentTime() + 150;
        if (midlet != null)
        {
            Display.getDisplay(midlet).vibrate(150);
        }
    }

    /**
     * A numeric option of this deployment, from the application property Option-<index>; 0 when
     * it is not set.
     */
    public final int getOption(int index)
    {
        String value = midlet == null ? null : midlet.getAppProperty("Option-" + index);
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    // ---------------------------------------------------------------- clock and numbers

    public static final int currentTime()
    {
        return (int) (System.currentTimeMillis() - START);
    }

    public final int nextRandom(int bound)
    {
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    public static final int clamp(int value, int min, int max)
    {
        return value < min ? min : value > max ? max : value;
    }

    public static final int toFixed(int value)
    {
        return value << 16;
    }

    public static final int fromFixed(int value)
    {
        return value >> 16;
    }

    public static final short roundFixed(int value)
    {
        return (short) ((value + 32768) >> 16);
    }

    public static final int mulFixed(int a, int b)
    {
        return (int) (((long) a * b) >> 16);
    }

    public static final int divFixed(int a, int b)
    {
        return (int) (((long) a << 16) / b);
    }

    /**
     * Length of the fixed-point vector (x, y, z).
     */
    public static final int vectorLength(int x, int y, int z)
    {
        long squares = (long) x * x + (long) y * y + (long) z * z;
        long root = 0;
        for (long bit = 1L << 62; bit != 0; bit >>= 2)
        {
            if (squares >= root + bit)
            {
                squares -= root + bit;
                root = (root >> 1) + bit;
            }
            else
            {
                root >>= 1;
            }
        }
        return (int) root;
    }

    /**
     * Writes (x, y, z) scaled to length 1.0 into out and returns the length it had; a zero vector
     * stays zero.
     */
    public static final int normalizeVector(int x, int y, int z, int[] out)
    {
        int length = vectorLength(x, y, z);
        if (length == 0)
        {
            out[0] = out[1] = out[2] = 0;
            return 0;
        }
        out[0] = divFixed(x, length);
        out[1] = divFixed(y, length);
        out[2] = divFixed(z, length);
        return length;
    }
}
