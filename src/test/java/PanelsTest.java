/*
 * Checks that the menu resource packs load on a canvas constructed with null, and that each menu
 * panel holds the nodes its screen expects. SCREENS lists the panel ids built from pack 181.
 * LOOKUPS pairs node ids with the classes they must be, and some rows are scoped to a container
 * that is looked up first. The second test checks the text table, both font renderers and a set of
 * sprites from pack 180.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu resources load: the text table and fonts (pack 0), the menu images (pack 180), and
 * every panel (pack 181), each holding the node ids its screen looks up, of the type the screen
 * casts them to.
 */
public class PanelsTest {
  static GameCanvas canvas;

  @BeforeClass
  public static void device() {
    assertTrue(Device.started());
    canvas = new GameCanvas(null);
  }

  /**
   * Every id here must name a panel in pack 181, even one that no LOOKUPS row names, because
   * createPanel and activate run for each.
   */
  static final int[] SCREENS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
      1001, 1002, 1003};

  /**
   * These ids appear in several containers of one panel, so every row that uses them gives a scope
   * id.
   */
  static final int YES = -1334350608, NO = 1117962113;

  /**
   * {screens, id, class[, id of the container it is looked up in]}, from the findById calls of
   * MainMenuScreen, MediaScreen and ScrollMap.
   */
  static final Object[][] LOOKUPS = {
    {new int[] {3}, 410066494, ListItem.class},
    {new int[] {4, 8}, 1469927595, ListItem.class},
    {new int[] {4, 8}, -829161199, ListItem.class},
    {new int[] {4}, -1181535865, ListItem.class},
    {new int[] {4}, 670540836, ListItem.class},
    {new int[] {4}, 1357943986, ListItem.class},
    {new int[] {4}, -201790059, LayoutContainer.class},
    {new int[] {4}, YES, ListItem.class, -201790059},
    {new int[] {4}, NO, ListItem.class, -201790059},
    {new int[] {4}, -604382074, LayoutContainer.class},
    {new int[] {4}, YES, ListItem.class, -604382074},
    {new int[] {4}, NO, ListItem.class, -604382074},
    {new int[] {5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17}, 351066823, ListItem.class},
    {new int[] {5}, -36056739, LayoutContainer.class},
    {new int[] {5}, YES, ListItem.class, -36056739},
    {new int[] {5}, NO, ListItem.class, -36056739},
    {new int[] {6}, -2146921549, TextInput.class},
    {new int[] {9, 10}, -1569513538, Dialog.class},
    {new int[] {11, 12}, -1399239866, LayoutContainer.class},
    {new int[] {11, 12}, 120710066, LayoutContainer.class},
    {new int[] {11, 12}, -1157810077, LayoutContainer.class},
    {new int[] {11, 12}, 894166935, LayoutContainer.class},
    {new int[] {11, 12}, YES, ListItem.class, 894166935},
    {new int[] {11, 12}, NO, ListItem.class, 894166935},
    {new int[] {11, 12}, -1058772696, LayoutContainer.class},
    {new int[] {11, 12}, 1508718738, LayoutContainer.class},
    {new int[] {11, 12}, -1719713796, ListItem.class},
    {new int[] {11, 12}, -1623106112, ListItem.class},
    {new int[] {11, 12}, 330159584, ListItem.class},
    {new int[] {11, 12, 14}, 1285410121, ListItem.class},
    {new int[] {11, 12}, 914038074, ListItem.class},
    {new int[] {11, 12}, 1469927595, ListItem.class},
    {new int[] {11, 12}, -829161199, ListItem.class},
    {new int[] {11, 12}, -1181535865, ListItem.class},
    {new int[] {11, 12}, 670540836, ListItem.class},
    {new int[] {14}, -989894026, ListItem.class},
    {new int[] {14}, -1083584727, ListItem.class},
    {new int[] {14}, -1876010440, ListItem.class},
    {new int[] {14}, 507001047, ListItem.class},
    {new int[] {18}, -1838041901, Dialog.class},
    {new int[] {1001}, 1327597844, LayoutContainer.class},
    {new int[] {1001}, -1510518473, ListItem.class},
    {new int[] {1001}, 963736325, LayoutContainer.class},
    {new int[] {1001}, -585047408, Dialog.class, 963736325},
    {new int[] {1001}, 573643703, LayoutContainer.class, 963736325},
    {new int[] {1001}, 1226127143, ListItem.class, 963736325},
    {new int[] {1002}, -243627045, LayoutContainer.class},
    {new int[] {1002}, -1569513538, Dialog.class},
    {new int[] {1002}, 351066823, LayoutNode.class},
  };

  @Test
  public void panelsHoldTheNodesTheirScreensLookUp() throws IOException {
    for (int screen : SCREENS) {
      LayoutContainer panel = canvas.createPanel(181, screen);
      panel.activate();
      for (Object[] row : LOOKUPS) {
        // A row is checked once for each of its screens that matches, and rows for other screens
        // are skipped.
        for (int s : (int[]) row[0]) {
          if (s == screen) {
            // A scope that is missing fails with NullPointerException on the next lookup. One that
            // is not a LayoutContainer fails with ClassCastException rather than an assertion.
            LayoutContainer scope = row.length > 3 ? (LayoutContainer) panel.findById((Integer) row[3]) : panel;
            LayoutNode node = scope.findById((Integer) row[1]);
            assertNotNull(screen + ": " + row[1], node);
            // The messages name the screen and id and, on a type mismatch, the class actually
            // found.
            assertTrue(screen + ": " + row[1] + " is " + node.getClass(), ((Class<?>) row[2]).isInstance(node));
          }
        }
      }
    }
  }

  @Test
  public void textsFontsAndImagesLoad() throws IOException {
    assertNotNull(canvas.fontRenderer);
    assertNotNull(canvas.blackRenderer);
    // The fonts give a 9-pixel line, and entry 180 of the text table reads Paused.
    assertEquals(9, canvas.fontRenderer.getLineHeight());
    assertEquals("Paused", GameCanvas.getText(180));
    // Each pair is an image index and a second index in pack 180, with -1 meaning there is no
    // second index.
    int[][] sprites = {{1, -1}, {2, -1}, {3, -1}, {4, -1}, {5, -1}, {6, -1}, {7, -1}, {8, -1},
        {9, -1}, {10, 11}, {12, 13}, {20, -1}, {21, 22}};
    for (int[] s : sprites) {
      // Without a second index, both its pack and its index are passed as -1.
      assertNotNull(canvas.createSprite(180, s[0], -1, -1, s[1] == -1 ? -1 : 180, s[1]));
    }
  }
}
