import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The game resources load the way the game joins them: the tables, conditions and labels of pack
 * 186 (Board.loadResources), the sprites and images (Board.initStage), every level there is a file
 * for (186/4+L, 187/L-10), entered as the world map enters it, with the player on it, and every
 * template of packs 188 and 189 through the id Board.openResource maps to it.
 */
public class GameDataTest {
  @Test
  public void everyLevelAndTemplateLoads() throws IOException {
    assertTrue(Device.started());
    Board board = new Host(null, new Settings()).createBoard();
    for (int step = 0; board.initStage(step) < 100; step++);
    Rect view = new Rect();
    for (int level = 0; level < 23; level++) {
      if (GameCanvas.class.getResource(level < 10 ? "/186/" + (4 + level) : "/187/" + (level - 10)) == null) continue;
      board.requestLevel(level, 0);
      for (int frame = 0; frame < 20 && board.currentPhase != level; frame++) {
        board.updateFrame(GameCanvas.currentTime(), view);
      }
      assertEquals(level, board.currentPhase);
      assertNotNull("player on level " + level, board.activePiece);
    }
    int templates = 0;
    for (int pack = 188; pack <= 189; pack++) {
      for (int entry = 0; GameCanvas.class.getResource("/" + pack + "/" + entry) != null; entry++, templates++) {
        int id = GameCanvas.openStream(pack, entry).readInt();
        DataInputStream in = board.openResource(id);
        ItemInfo template = new ItemInfo();
        template.load(in);
        assertEquals(pack + "/" + entry, id, template.id);
        assertEquals(pack + "/" + entry, 0, in.available());
      }
    }
    assertEquals(90, templates);
  }
}
