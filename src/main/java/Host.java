/*
 * The game's own canvas. It moves between screens: ids 0 to 18 are the pages of one MainMenuScreen,
 * 1001 the level (MediaScreen), 1002 the world map (ScrollMap) and 1003 the pause screen, each with
 * its panel from pack 181. A history of ids lets popScreen go back; a change with close set drops
 * all of it (mode 2) or its top (mode 0) first, and mode 1, or close unset, keeps what is there.
 * The menu is closed when a game screen shows, and a new one made for the next menu page. It also
 * hands values from one screen to the next, and keeps the settings and the game's saves in
 * records.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Host extends GameCanvas
{
    private static final String SETTINGS_RECORD = "tc2_settings.vvv";

    public Settings settings;
    public Board board;
    /**
     * The slot the level screen loads (-1 the autosave) and the name a new game starts with; 3
     * means nothing is pending.
     */
    public int resultIndex = 3;
    public String resultData;
    /**
     * Set when the game opens a menu screen that returns to it; cleared when that screen closes.
     */
    public boolean returnPending;
    public boolean midiReady;
    /**
     * The world map's cursor; Integer.MAX_VALUE until it is placed.
     */
    public int e = Integer.MAX_VALUE;
    public int f = Integer.MAX_VALUE;

    private MainMenuScreen menu;
    private Vector history = new Vector();

    public Host(TC2MIDlet midlet, Settings settings)
    {
        super(midlet);
        this.settings = settings;
        try
        {
            changeScreen(1, true, 2);
        }
        catch (IOException failure)
        {
            failure.printStackTrace();
        }
    }

    public final void changeScreen(int id, boolean close, int mode)
        throws IOException
    {
        pushScreen(id, close, mode);
    }

    public final void pushScreen(int id, boolean close, int mode)
        throws IOException
    {
        if (close)
        {
            while (!history.isEmpty() && (mode == 2 || mode == 0))
            {
                closeTop();
                if (mode == 0)
                {
                    break;
                }
            }
        }
        history.addElement(new Integer(id));
        show(id);
    }

    public final void popScreen()
        throws IOException
    {
        if (((Integer) history.lastElement()).intValue() < 1000)
        {
            returnPending = false;
        }
        closeTop();
        show(((Integer) history.lastElement()).intValue());
    }

    /**
     * Closing a screen from within drops its id from the history too, and shows the game screen
     * left under it; a menu page under it is not entered again, as its caller goes on elsewhere.
     */
    public final void closeScreen(LayoutContainer screen)
        throws IOException
    {
        history.removeElement(new Integer(screen.typeId));
        super.closeScreen(screen);
        if (!history.isEmpty() && ((Integer) history.lastElement()).intValue() >= 1000)
        {
            show(((Integer) history.lastElement()).intValue());
        }
    }

    private void closeTop()
        throws IOException
    {
        Integer id = (Integer) history.lastElement();
        history.removeElementAt(history.size() - 1);
        LayoutContainer screen;
        if (!history.contains(id) && (screen = findNode(id.intValue())) != null)
        {
            super.closeScreen(screen);
        }
    }

    private void show(int id)
        throws IOException
    {
        if (id < 1000)
        {
            if (menu == null)
            {
                menu = new MainMenuScreen(board, this);
            }
            setCurrent(menu);
            menu.enterScreen(id);
            return;
        }
        if (menu != null && menu.attached)
        {
            super.closeScreen(menu);
            menu = null;
        }
        LayoutContainer screen = findNode(id);
        if (screen == null)
        {
            if (id == 1001)
            {
                screen = new MediaScreen(board, this);
            }
            else if (id == 1002)
            {
                screen = new ScrollMap(board, this);
            }
            else
            {
                screen = new PauseScreen(board, this);
            }
            screen.addChild(createPanel(181, id));
        }
        setCurrent(screen);
    }

    public final Board createBoard()
        throws IOException
    {
        board = new Board();
        board.loadResources(this);
        return board;
    }

    /**
     * Reads the settings saved by an earlier run.
     */
    public final void loadSettings()
    {
        try
        {
            DataInputStream in = readRecord(SETTINGS_RECORD);
            settings.sound = in.readInt();
            settings.difficulty = in.readInt();
        }
        catch (IOException none)
        {
        }
    }

    public final void saveSettings()
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(settings.sound);
        out.writeInt(settings.difficulty);
        writeRecord(SETTINGS_RECORD, bytes.toByteArray());
    }

    public final void quitGame()
    {
        stop();
        midlet.notifyDestroyed();
    }

    /**
     * Reads a game record into the board: mode 1 the state alone, mode 2 with the level.
     */
    public final void loadRecord(String name, int mode)
        throws IOException
    {
        DataInputStream in = readRecord(name);
        if (mode == 1)
        {
            board.readState(in);
        }
        else
        {
            board.readStateWithLevel(in);
        }
    }

    public final void saveRecord(String name, boolean replace, int mode)
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (mode == 1)
        {
            board.writeState(out);
        }
        else
        {
            board.writeStateWithLevel(out);
        }
        writeRecord(name, bytes.toByteArray());
    }
}
