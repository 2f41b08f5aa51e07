/*
 * Starts the MIDlet and follows its menu through screens 1 to 4, pressing the 5 key on screen 1
 * and fire on screen 3. waitFor polls every 50 ms for up to 200 tries, about 10 seconds. It then
 * asserts the screen, so a timeout fails and shows the screen actually reached.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class StartTest {
  static int menuScreen(Host host) {
    return ((MainMenuScreen) host.currentScreen).currentScreen;
  }

  static void waitFor(Host host, int screen) throws InterruptedException {
    for (int i = 0; i < 200 && (host.currentScreen == null || menuScreen(host) != screen); i++) {
      Thread.sleep(50);
    }
    assertEquals(screen, menuScreen(host));
  }

  @Test
  public void theMidletGoesThroughLogoLoadingAndTitleToTheMainMenu() throws Exception {
    MIDlet midlet = Device.startMIDlet("TC2MIDlet");
    for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) {
      Thread.sleep(50);
    }
    Host host = (Host) Display.getDisplay(midlet).getCurrent();
    waitFor(host, 1);
    host.keyPressed(Canvas.KEY_NUM5);
    waitFor(host, 2);
    assertNotNull(host.board);
    waitFor(host, 3);
    host.keyPressed(host.getKeyCode(Canvas.FIRE));
    waitFor(host, 4);
    assertNotNull(((MainMenuScreen) host.currentScreen).currentPanel.findById(1469927595));
  }
}
