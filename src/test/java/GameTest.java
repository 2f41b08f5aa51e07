import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Board as the game runs it: the host builds it, the level screen's steps load a new game from
 * the resources, the level screen hands it keys and frames, and the map's scripts reach Board's
 * handlers through the dispatchers.
 */
public class GameTest {
  static final int LEFT = 32768, RIGHT = 65536, UP = 131072, DOWN = 262144, FIRE = 524288, OK = 134217728;
  /** The key that puts a unit out: the action on a special neighbour, key 0. */
  static final int ZERO = 33554432;
  static final int GUARDED = 856764515, UNIT = -47247768;

  Host host;
  Board board;
  int clock;

  @BeforeClass
  public static void device() {
    assertTrue(Device.started());
  }

  /** One frame of the level screen, 40 ms after the last. */
  boolean frame() throws IOException {
    clock += 40;
    return board.updateFrame(clock, new Rect());
  }

  /** A new game in slot 0, loaded step by step as the level screen does: level 19 and its player. */
  Board newGame() throws IOException {
    host = new Host(null, new Settings());
    host.changeScreen(2, true, 2);
    board = host.board;
    int step = 0;
    while (board.initStage(step++) < 100);
    board.startNamedGame(0, "Ann");
    for (int frames = 0; !board.levelReady; frames++) {
      frame();
      assertTrue("the load ends", frames < 20);
    }
    return board;
  }

  @Test
  public void aNewGameLoadsLevel19WithThePlayerOnItsSpawnCell() throws IOException {
    newGame();
    assertEquals(19, board.currentPhase);
    assertEquals(-869587791, board.activePiece.definition.id);
    assertEquals(2, board.activePiece.tileCol);
    assertEquals(5, board.activePiece.tileRow);
    assertTrue("the new game is saved at once", board.slotExists(0));
  }

  @Test
  public void aHeldArrowKeyMovesThePlayerAndAWallStopsIt() throws IOException {
    newGame();
    Entity player = board.activePiece;
    // fire first closes the greeting that level 19 opens
    board.handleKeyAction(FIRE);
    board.releaseKeyAction(FIRE);
    assertNull(board.currentSequence);
    board.handleKeyAction(RIGHT);
    for (int i = 0; i < 60; i++) {
      frame();
    }
    board.releaseKeyAction(RIGHT);
    // from (2, 5) to the wall cell (6, 5) of level 19, which it does not enter
    assertEquals(5, player.tileCol);
    assertEquals(5, player.tileRow);
  }

  @Test
  public void stateScript10WinsTheLevelSavesAndOpensTheWorldMap() throws IOException {
    newGame();
    board.onSpriteEvent((byte) 10, board.activePiece, 0, clock);
    assertTrue(board.worldMapRequested);
    frame();
    assertEquals(-1, board.currentPhase);
    assertNotNull(host.findNode(1002));
    assertEquals("the player's slot, kept for the next level", 0, board.getLabelIndex(3));
  }

  @Test
  public void stateScript4LosesTheLevelAndReloadsTheSavedSlot() throws IOException {
    newGame();
    Entity player = board.activePiece;
    board.onSpriteEvent((byte) 4, player, 0, clock);
    do {
      frame();
    } while (!board.levelReady || board.currentPhase == -1);
    assertEquals(19, board.currentPhase);
    assertNotSame(player, board.activePiece);
    assertEquals(2, board.activePiece.tileCol);
  }

  @Test
  public void theAutosaveBringsBackTheLevelWithThePlayerWhereItStood() throws IOException {
    newGame();
    Entity player = board.activePiece;
    player.setParam(3, 42);
    board.release();
    assertTrue(board.slotExists(-1));
    assertEquals(-1, board.currentPhase);
    board.loadSlot(-1, false);
    while (!board.levelReady || board.currentPhase == -1) {
      frame();
    }
    assertEquals(19, board.currentPhase);
    assertEquals(2, board.activePiece.tileCol);
    assertEquals(42, board.activePiece.getParam(3));
    assertEquals("Ann", board.playerName);
  }

  @Test
  public void theCheatCode189OnTheCodeScreenGivesEverySlot() throws IOException {
    newGame();
    host.changeScreen(9, true, 2);
    MainMenuScreen menu = (MainMenuScreen) host.currentScreen;
    int[] keys = {2048, 2, 256, 512, 1024};
    for (int key : keys) {
      menu.onKeyDown(key, 0);
    }
    assertEquals(-1, board.getLabelIndex(1));
    assertEquals(-1, board.activePiece.getParam(5));
  }

  @Test
  public void theTwelvePointsOfFourTradedTokensBuyACrewLevel() throws IOException {
    newGame();
    board.setLabel(29, 12);
    int strength = board.activePiece.getParam(1);
    // state script 40 opens the crew screen, as the trader's menu does
    board.onSpriteEvent((byte) 40, board.activePiece, 0, clock);
    MainMenuScreen menu = (MainMenuScreen) host.currentScreen;
    assertEquals(15, menu.currentScreen);
    menu.onKeyDown(0, RIGHT);
    menu.onKeyDown(0, OK);
    assertEquals(1, board.getLabelIndex(4));
    assertEquals(strength + 1, board.activePiece.getParam(1));
  }

  /** Presses a key on the host, holds it for the given frames of the host, then releases it. */
  void key(int gameAction, int frames) throws IOException {
    int code = host.getKeyCode(gameAction);
    host.keyPressed(code);
    for (int i = 0; i < frames; i++) {
      host.tick(clock += 40);
    }
    host.keyReleased(code);
    host.tick(clock += 40);
  }

  /** Presses and releases a key on the host, then runs a few of the host's frames. */
  void key(int gameAction) throws IOException {
    key(gameAction, 3);
  }

  /** A new game on the level screen as the host runs it, with level 19's greeting closed. */
  void levelScreen() throws Exception {
    host = new Host(null, new Settings());
    host.changeScreen(2, true, 2);
    board = host.board;
    host.resultIndex = 0;
    host.resultData = "Ann";
    host.pushScreen(1001, true, 2);
    while (!board.levelReady) {
      host.tick(clock += 40);
    }
    // the level screen takes keys half a second after it shows; fire closes level 19's greeting
    Thread.sleep(500);
    key(Canvas.FIRE);
  }

  @Test
  public void theGameAKeyOpensTheActionSelectionThatDownAndFireWork() throws Exception {
    levelScreen();
    Entity player = board.activePiece;
    assertEquals(0, player.getParam(6));
    key(Canvas.GAME_A);
    assertEquals(0, board.actionCode);
    assertTrue(board.paused);
    // a new game allows the actions 0, 7 and 11 (label 1, 2177)
    key(Canvas.DOWN);
    assertEquals(7, board.actionCode);
    key(Canvas.FIRE);
    assertEquals(-1, board.actionCode);
    assertFalse(board.paused);
    assertEquals(7, player.getParam(6));
  }

  /**
   * A new game whose won level leaves a job on the world map, then that job loaded from its marker
   * as the map loads it, with its briefing closed.
   */
  void job() throws IOException {
    newGame();
    board.onSpriteEvent((byte) 10, board.activePiece, 0, clock);
    frame();
    int entry = 0;
    while (board.getTileId(entry) == -1) {
      entry++;
    }
    board.requestLevel(~entry, 0);
    board.clearBlocked();
    do {
      frame();
    } while (!board.levelReady || board.currentPhase == -1);
    board.handleKeyAction(FIRE);
    board.releaseKeyAction(FIRE);
  }

  /** A number of the player's blows on the target, each as the player's attack sends it. */
  void blows(Entity target, int count) throws IOException {
    for (int i = 0; i < count; i++) {
      TileMap.sendSpriteEvent(board.activePiece, target, (byte) 8, board.time);
    }
  }

  @Test
  public void aJobsRoundIsWonWhenEveryUnitIsPutOut() throws IOException {
    job();
    assertEquals(2, board.currentPhase);
    assertEquals(GUARDED, board.boardSlots[0].definition.id);
    for (int slot = 1; slot <= 2; slot++) {
      Entity unit = board.boardSlots[slot];
      assertEquals(UNIT, unit.definition.id);
      blows(unit, 2);
      assertEquals("it gives up", 1, unit.getParam(20));
      // what the player's held action sends when it ends
      TileMap.sendSpriteEvent(board.activePiece, unit, (byte) 10, board.time);
      assertEquals(1, unit.getParam(66));
    }
    assertEquals(2, board.getLabelIndex(23));
    assertEquals(1, board.getLabelIndex(36));
    assertEquals(0, board.getLabelIndex(37));
    assertEquals("the round is over", -1, board.lastTileId);
    assertTrue("the won banner shows", board.wonBannerUntil > board.time);
    // the units put out leave after 4 s, and the game saves without them
    for (int i = 0; i < 120; i++) {
      frame();
    }
    board.release();
    assertTrue(board.slotExists(-1));
  }

  @Test
  public void aJobsRoundIsLostWhenTheGuardedPieceFalls() throws IOException {
    job();
    Entity guarded = board.boardSlots[0];
    blows(guarded, 5);
    assertEquals(-500, guarded.getParam(3));
    // the round ends at the next unit put out
    Entity unit = board.boardSlots[1];
    blows(unit, 2);
    TileMap.sendSpriteEvent(board.activePiece, unit, (byte) 10, board.time);
    assertEquals(1, board.getLabelIndex(37));
    assertEquals(0, board.getLabelIndex(36));
    assertTrue("the lost banner shows", board.lostBannerUntil > board.time);
  }

  @Test
  public void holdingZeroBesideAUnitThatGaveUpPutsItOut() throws IOException {
    job();
    Entity player = board.activePiece;
    // the player walks towards the units and they come to it
    board.handleKeyAction(RIGHT);
    Entity unit = null;
    int dx = 0, dy = 0;
    for (int frames = 0; unit == null; frames++) {
      assertTrue("a unit comes", frames < 300);
      if (player.tileCol >= 5) {
        board.releaseKeyAction(RIGHT);
      }
      frame();
      for (int slot = 1; slot <= 2; slot++) {
        Entity u = board.boardSlots[slot];
        dx = u.tileCol - player.tileCol;
        dy = u.tileRow - player.tileRow;
        if (Math.abs(dx) + Math.abs(dy) == 1 && !player.moving) {
          unit = u;
          break;
        }
      }
    }
    // the player turns to it, both units give up, and the player holds 0 for the action's 3 s
    int face = dx == 1 ? RIGHT : dx == -1 ? LEFT : dy == 1 ? DOWN : UP;
    board.handleKeyAction(face);
    frame();
    board.releaseKeyAction(face);
    frame();
    blows(board.boardSlots[1], 2);
    blows(board.boardSlots[2], 2);
    board.handleKeyAction(ZERO);
    for (int i = 0; i < 90; i++) {
      frame();
    }
    board.releaseKeyAction(ZERO);
    assertEquals(1, unit.getParam(66));
    assertEquals(1, board.getLabelIndex(23));
  }

  @Test
  public void aHitGuardAlertsTheOtherGuardWithinSevenTiles() throws IOException {
    job();
    Entity near = board.boardSlots[1], far = board.boardSlots[2];
    // both guards load alerted; the held action's end puts far out without its giving up, which
    // leaves it unalerted (param 19 0) and not escaping (param 20 0)
    TileMap.sendSpriteEvent(board.activePiece, far, (byte) 10, board.time);
    assertEquals(0, far.getParam(19));
    // a blow on near, idle at (10, 3), alerts far at (10, 7) again and sets it chasing
    blows(near, 1);
    assertEquals(1, far.getParam(19));
    assertEquals(1, far.getParam(11));
  }

  @Test
  public void aUnitPutOutThatHasReleasedItsChildStillDiesOfBlows() throws IOException {
    job();
    Entity unit = board.boardSlots[2];
    blows(unit, 2);
    TileMap.sendSpriteEvent(board.activePiece, unit, (byte) 10, board.time);
    for (int i = 0; i < 120; i++) {
      frame();
    }
    assertNull("4 s after it is put out its child 0 is released", unit.getChild(0));
    // from 0, 25 blows of 20 reach the -500 floor
    blows(unit, 25);
    assertEquals(-500, unit.getParam(3));
    assertEquals("the death state", 5, unit.getParam(8));
    assertEquals(-1, unit.getParam(69));
  }

  @Test
  public void aGuardSeesThePlayerInCoverOnAClearLineAfterAnotherLineCrossedAnOccupant() throws IOException {
    job();
    Entity player = board.activePiece, near = board.boardSlots[1], far = board.boardSlots[2];
    // the player in cover at (10, 1); near at (10, 3) is made an occupant that lines cross
    // (0x40000), so far's line from (10, 7), walked first, crosses it and near's is clear
    player.setParam(62, 1);
    player.position.x = GameCanvas.toFixed(10);
    player.position.y = GameCanvas.toFixed(1);
    player.updateTile();
    near.setHighFlags(0x40000);
    frame();
    assertEquals("far does not see the player in cover past near", 0, far.getParam(11));
    assertEquals("near sees it and gives chase", 1, near.getParam(11));
  }

  /**
   * Buys the item on the given row of the trader's shop (state script 38), goes back to the level
   * with the right soft key and picks the action in the action selection.
   */
  void buyAndPick(int row, int action) throws Exception {
    board.onSpriteEvent((byte) 38, board.activePiece, 0, clock);
    for (int i = 0; i < row; i++) {
      key(Canvas.RIGHT);
    }
    // fire asks, and fire again takes the dialog's yes
    key(Canvas.FIRE);
    key(Canvas.FIRE);
    host.keyPressed(-7);
    host.keyReleased(-7);
    Thread.sleep(500);
    key(Canvas.GAME_A);
    while (board.actionCode != action) {
      key(Canvas.DOWN);
    }
    key(Canvas.FIRE);
  }

  @Test
  public void aGunBoughtInTheShopFiresItsLoadedRounds() throws Exception {
    levelScreen();
    Entity player = board.activePiece;
    // the first row is the gun, item 1, for a new game's 500
    buyAndPick(0, 1);
    assertEquals(0, board.getLabelIndex(2));
    host.tick(clock += 40);
    assertEquals("three rounds loaded", 3, player.getParam(39));
    key(Canvas.FIRE, 30);
    assertEquals("all three fired", 0, player.getParam(39));
  }

  @Test
  public void theTargetCursorOfAction10PaintsItsSightLineOnADiagonal() throws Exception {
    levelScreen();
    board.setLabel(2, 10000);
    board.setLabel(31, 250);
    // rows 1, 2, 4, 8 and 10: the player already has item 7
    buyAndPick(4, 10);
    Entity cursor = board.activePiece.getChild(1);
    Renderer screen = new Renderer(Image.createImage(176, 220).getGraphics(), 176, 220);
    // the cursor goes from the player at (2, 5) to (6, 8)
    for (int i = 0; i < 3; i++) {
      key(Canvas.RIGHT);
      key(Canvas.DOWN);
    }
    key(Canvas.RIGHT);
    assertEquals(6, cursor.tileCol);
    assertEquals(8, cursor.tileRow);
    host.currentScreen.paint(screen);
  }
}
