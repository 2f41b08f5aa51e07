/*
 * Screen 1003, shown over a paused board: OK (the left soft key or fire) resumes the board and
 * goes back to the screen below, the right soft key returns to the main menu. Its panel is entry
 * 1003 of pack 181.
 */
import java.io.IOException;

public final class PauseScreen extends LayoutContainer
{
    private Board board;
    private Host host;

    public PauseScreen(Board board, Host host)
    {
        super(host, 0);
        this.board = board;
        this.host = host;
        this.typeId = 1003;
        host.setSoftKeys(147, 148);
    }

    public final boolean onKeyDown(int keyMask, int action)
        throws IOException
    {
        if (action == 134217728 || action == 524288)
        {
            board.setPaused(false);
            host.popScreen();
            host.setSoftKeys(-1, 145);
        }
        else if (action == 268435456)
        {
            host.changeScreen(4, true, 2);
        }
        return true;
    }
}
