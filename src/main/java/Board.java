/*
 * Board is a tile-map board that holds shared static scratch offsets and rectangles, fixed lookup
 * tables, per-level state, and two private handlers that react when another entity interacts with
 * one on the board. Both handlers act only on event 4, take the other entity from the param, and
 * dispatch on that entity's prototype hash and then on the receiving entity's type hash. Each
 * reaction checks board flags or counters, looks up a target entity, then starts a scene, shows a
 * dialog or toggles a switch, and returns as soon as one reaction fires. The handlers share state
 * through the entity's board, mainly interactionTarget, which is set before a scene starts.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Board extends TileMap
{

	public static Offset spriteOffsets = new Offset();
	public static Offset offsetD = new Offset();
	public static Rect tileRect = new Rect();
	public static Rect tileRect2 = new Rect();
	private Vector effects = new Vector<>();
	public static LevelSlot levelSlot;
	public static final int[] flagMasks = { 15728644, 8, 16, 2, 0 };
	public static Offset spriteCenterOffset = new Offset();
	public static Offset screenOffset = new Offset();
	public static Rect pendingRects = new Rect();
	public static Offset endOffsetB;
	public static Offset existingKeyBuffer;
	public static Rect cameraTarget;
	/**
	 * Filled in the static block with 44 entries, where 255 sits at indices 12, 15, 18, 21 and 26
	 * between otherwise distinct values.
	 */
	public static final int[] RESULT_TABLE;
	/**
	 * Four {dx, dy} steps where index d and index 3 - d are opposite moves; for example, 1 gives
	 * (0, -1) and 3 - 1 = 2 gives (0, 1), while 0 gives (1, 0) and 3 gives (-1, 0).
	 */
	public static final int[][] DIR_DELTA;
	private int slotCapacity = 15;
	/**
	 * Anonymous Tracker with its own field initial values, mode 2 and mask 14, which reset
	 * replaces.
	 */
	private Tracker sentinelSlot = new Tracker() {
		public int mode = 2;
		public int mask = 14;
		public int posX;
		public int posY;
		public int sizeX;
		public int sizeY;

		// Sets mask to 16383 rather than back to its initial 14, and zeroes mode and position, but
		// leaves sizeX and sizeY as they were.
		public final void reset() {
			mask = 16383;
			posX = 0;
			posY = 0;
			mode = 0;
		}
	};
	public static Offset cursorVector;
	public static Offset exitPoint;
	public static Offset checkGoal;
	public static Offset advanceStep;
	public static Offset idleTableB;
	public static Offset cameraPosition;
	public static Offset goalOffset;
	public static Rect clipRect;
	private static final byte[] frameIndexTable;
	public Host renderer;
	private static final byte[] frameOffsetArrayY;
	private static final byte[] frameOffsetArrayX;
	public boolean visualFlag1;
	public boolean isFinished;
	public boolean debugEnabled;
	public boolean visualFlag2;
	public boolean dirty;
	public Entity aiTarget;
	public boolean targetFound;
	public int levelNumber;
	public int visualCounter;
	public boolean lastInputConsumed;
	public int firstTileX;
	public int currentState;
	public boolean visualFlag3;
	public int actionCode;
	public int actionParam;
	public boolean gameOver;
	public boolean unlocked;
	public long startTs;
	public int money;
	public Entity activeAgent;
	public Entity interactionTarget;
	public Entity[] entities;
	public int debugTileX;
	public int debugTileY;
	public int firstVisibleRow;
	public int firstVisibleCol;
	public boolean running;
	public boolean finished;
	public boolean shake;
	public boolean isProjectionMode;
	public boolean cameraLock;
	public boolean alpha;
	public boolean beta;
	public int effectTimer;
	public int doCheckExit;
	public int currentActionId;
	public int lastAction;
	public int gamePhase;
	public int moveSpeed;
	public boolean exitReached;
	public boolean subMode;
	public int[] flags;
	public int[] regionGrid;
	public int flagPtr;
	public int totalState;
	public int searchCount;
	public int targetFlag;
	public int currentTileMode;
	public boolean targetAlt;
	public boolean pathBlocked;
	public String statusText;
	public int[] tileModes;
	public int regionStickyRowOrRaw;
	public int currentTileY;
	public int downTileX;
	public int downTileY;
	public boolean inputLocked;
	public boolean redrawPending;
	public Tracker[] slotStates;
	public NodeList buyList;
	public NodeList sellList;
	public int tickCount;
	public int horizontalMode;
	public int currentLevelIndex;
	public int scrollX;
	public int scrollY;
	public int cursorIndex;
	public boolean overlayVisible;
	public TextRenderer font;
	public Image iconAlt;
	public Image iconMain;
	public Image[] imageArrayOne;
	public Image[] tileImages2;
	public Sprite spriteSet;
	public Sprite animator;
	public Sprite hitSprite;
	public Sprite[] frameTiles;
	public Sprite[] frameAlts;
	public int bodyX;
	public int bodyY;
	public int bodyZ;
	public int hitX;
	public int hitY;
	public int hitZ;
	public int[] frameOffX;
	public int[] frameOffY;
	public int[] frameSizeX;
	public int[] altOffX;
	public int[] altOffY;
	public int[] altSize;
	public LevelRow[] levelInfos;
	public int[][] occupancyGrid;
	public short[][] tagGrid;
	/**
	 * These search results are static, so every Board instance shares and overwrites the same
	 * values.
	 */
	private static int resultTileX;
	private static int resultTileY;
	private static int searchStartX;
	private static int searchStartY;
	private static boolean blockedByLiveVertical;
	public static Rect hitRect;
	public static Rect viewRect;
	public Offset scratchOffset;
	private Offset tempOffset;

	static {
		new Rect();
		endOffsetB = new Offset();
		existingKeyBuffer = new Offset();
		cameraTarget = new Rect();
		RESULT_TABLE = new int[] { 16, 17, 19, 5, 18, 15, 11, 13, 12, 2, 14, 10, 255, 1, 0, 255, 3, 4, 255, 7, 21, 255, 25, 26, 27,
				28, 255, 30, 33, 34, 35, 36, 37, 38, 39, 22, 40, 41, 42, 43, 44, 45, 46, 47 };
		DIR_DELTA = new int[][] { { 1, 0 }, { 0, -1 }, { 0, 1 }, { -1, 0 } };
		cursorVector = new Offset();
		exitPoint = new Offset();
		checkGoal = new Offset();
		advanceStep = new Offset();
		idleTableB = new Offset();
		cameraPosition = new Offset();
		goalOffset = new Offset();
		clipRect = new Rect();
		frameIndexTable = new byte[] { 0, 1, 2, 3, 4, 5, 3, 4, 5, 3, 4, 5, 6, 7, 8, 9, 10, -1, -1, -1, -1, -1, -1, 11, 11, 11, -1, 12,
				12, 12, 13, 14 };
		// The Y and X offset arrays both hold 48 entries, so any index from 0 to 47 is valid in
		// both.
		frameOffsetArrayY = new byte[] { -2, 0, 0, -1, -3, -3, 5, 0, 6, 6, 0, 0, 0, 0, 0, -2, 0, 0, 0, -6, 0, 0, 0, 24, 24, 0, -4, 2, -3,
				0, 0, -4, -1, 0, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		frameOffsetArrayX = new byte[] { 23, 23, 37, 25, 26, 17, 90, 34, 48, 48, 46, 26, 26, 26, 18, 33, 28, 49, 36, 17, 50, 12, 45, 63,
				63, 36, 27, 26, 32, 50, 24, 43, 27, 47, 23, 13, 13, 13, 13, 13, 9, 7, 9, 9, 18, 12, 9, 0 };
		hitRect = new Rect();
		viewRect = new Rect();
	}

	// Event 4: another entity (param) touched this entity; dispatch by both type hashes.
	private void handleTouchEvent(Entity entity, int event, int tick, Object param) throws IOException {
		// The handler works on the entity's own board rather than this one, and the cast requires
		// that board to be a Board.
		Board board = (Board) entity.board;
		switch (event) {
			case 4:
				{
					Entity other;
					// A null param does nothing, and the event is simply ignored.
					if ((other = (Entity) param) != null) {
						if (other.prototype.hash == -869587791) {
							int hash;
							// Each nested test asks whether the hash lies outside a group, and a
							// hash inside the group drops past the nested block to the branch that
							// follows it; for example, typeHash -48247095 fails this first test
							// and lands at the flag 57 check at the end.
							if ((hash = entity.typeHash) != 1679204211 && hash != -48247095 && hash != -1978073505) {
								if (hash != -459272102 && hash != 2108244448) {
									if (hash != 179204470 && hash != -1798642475) {
										if (hash != -473050045 && hash != 2059699705 && hash != 230929775 && hash != -1652774658) {
											if (hash != -360998808 && hash != -1967386227) {
												if (hash != -38067941 && hash != 1689415841) {
													// Unlike its sibling branches, this one needs flag
													// 92 to be set rather than clear, and it clears flag
													// 85 before playing scene 9. If either condition
													// fails, the break skips every remaining branch.
													if (hash == 330645559) {
														Entity target;
														if (board.isFlagSet((byte) 92)
																&& (target = board.findEntity(1095923720, (Entity) null)) != null) {
															board.setFlag(85, false);
															playScene(target, 9, tick);
															return;
														}
														break;
													}
													if (hash != -2126713402 && hash != 406174844) {
														if (hash != 72312478 && hash != -1656342748) {
															// Scene 0 plays only when the hash is one of this
															// pair and checkCondition(63) is false; any other
															// hash that reaches here does nothing.
															if (hash != 1282364826 && hash != -1487343975 || board.checkCondition(63)) {
																break;
															}
															Entity target;
															playScene(target = board.findEntity(-1815913618, (Entity) null), 0, tick);
															return;
														}
														// Scenes 20 and 19 play on the touching entity
														// itself rather than on a looked-up target.
														playScene(other, 20, tick);
														return;
													}
													playScene(other, 19, tick);
													return;
												}
												// In this pattern, scene 7 needs flag 97 clear and
												// the 1095923720 entity present. The linked entity
												// becomes interactionTarget only if it is found, and
												// the scene plays even without it.
												if (!board.isFlagSet((byte) 97)) {
													Entity target = board.findEntity(1095923720, (Entity) null);
													Entity linked = board.findByHash(-1126906236);
													if (target != null) {
														if (linked != null) {
															board.interactionTarget = linked;
														}
														playScene(target, 7, tick);
														return;
													}
												}
												break;
											}
											if (!board.isFlagSet((byte) 98)) {
												Entity target = board.findEntity(1095923720, (Entity) null);
												Entity linked = board.findByHash(581980967);
												if (target != null) {
													if (linked != null) {
														board.interactionTarget = linked;
													}
													playScene(target, 6, tick);
													return;
												}
											}
											break;
										}
										if (!board.isFlagSet((byte) 95)) {
											Entity target = board.findEntity(1095923720, (Entity) null);
											Entity linked = board.findByHash(1438081969);
											if (target != null) {
												if (linked != null) {
													// This branch also sets the linked entity's mode to
													// 1 before storing it, which its sibling branches do
													// not do.
													setMode(linked, 1, tick);
													board.interactionTarget = linked;
												}
												playScene(target, 4, tick);
												return;
											}
										}
										break;
									}
									Entity target;
									// With no linked lookup, interactionTarget keeps whatever
									// value it already had.
									if (!board.isFlagSet((byte) 99) && (target = board.findEntity(1095923720, (Entity) null)) != null) {
										playScene(target, 3, tick);
										return;
									}
									break;
								}
								if (!board.isFlagSet((byte) 94)) {
									Entity target = board.findEntity(1095923720, (Entity) null);
									Entity linked = board.findByHash(-859950581);
									if (target != null) {
										if (linked != null) {
											board.interactionTarget = linked;
										}
										playScene(target, 0, tick);
										return;
									}
								}
								break;
							}
							// Here interactionTarget is replaced by the lookup result
							// unconditionally, and the scene receives 0 instead of the current
							// tick.
							if (!board.isFlagSet((byte) 57)) {
								Entity target = board.findEntity(-475418655, (Entity) null);
								board.interactionTarget = target;
								playScene(target, 0, 0);
								return;
							}
							break;
						}
						// For this prototype only typeHash -1217477465 reacts: it sets var 19 to 1
						// on the first -1815913618 entity and activates it. The return runs for
						// every hash, so the switch check below is never reached.
						if (other.prototype.hash == -1815913618) {
							int hash;
							switch (hash = entity.typeHash) {
								case -1217477465:
									{
										Entity target;
										(target = board.findEntity(-1815913618, (Entity) null)).setVar(19, 1);
										target.setActive(true);
										break;
									}
								default:
									break;
							}
							return;
						}
						// This test compares the toucher's typeHash, not its prototype hash, and
						// only the ten listed receiver hashes toggle.
						if (other.typeHash == 222718679) {
							switch (entity.typeHash) {
								case -1479979515:
								case -1367408082:
								case -1178616995:
								case -791773549:
								case -677135734:
								case -646434120:
								case 967695270:
								case 1052778431:
								case 1237790505:
								case 1319824176:
									toggleSwitch(entity, tick);
									break;
								default:
									break;
							}
						}
					}
					break;
				}
			default:
				break;
		}
	}

	// Event 4: another entity (param) activated this entity; picks a dialog by type hash.
	private void handleActivateEvent(Entity entity, int event, int tick, Object param) throws IOException {
		Board board = (Board) entity.board;
		switch (event) {
			case 4:
				{
					Entity other;
					// Only a toucher with this prototype hash reaches the dialog logic, and its
					// var 8 must be 0 or 1; any other value returns without further action.
					if ((other = (Entity) param) != null && other.prototype.hash == -869587791) {
						int state;
						if ((state = other.getVar(8)) != 0 && state != 1) {
							return;
						}
						// Phase 17 overrides the type-based dialogs. For example, if counter 38 is
						// 7 the active agent gets applyFacing with 1, and if it is 8 the
						// interaction ends.
						switch (board.gamePhase) {
							case 17:
								if (board.getCounter(38) < 8) {
									board.applyFacing(board.activeAgent, (byte) 1, 0, tick);
									return;
								}
								board.endInteraction();
								return;
							default:
								{
									int hash;
									// Receiver hashes are grouped in pairs or fours per dialog id.
									// An unlisted hash ends the interaction instead of showing a
									// dialog.
									switch (hash = entity.typeHash) {
										case -2023162270:
										case -261107980:
										case 420244417:
										case 1768333134:
											showDialog(entity, 65547);
											return;
										case -1852020391:
										case 143997155:
											showDialog(entity, 15);
											return;
										case -1658232786:
										case 69218708:
											showDialog(entity, 12);
											return;
										case -677256554:
										case 1319678764:
											showDialog(entity, 65548);
											return;
										default:
											board.endInteraction();
											return;
									}
								}
						}
					}
					// Every path through the prototype branch above returns, so this line is
					// reached only for a null or differently typed toucher. A movable one whose
					// var 11 is 3 then gets code 15 dispatched, with itself as both source and
					// target.
					if (other != null && isMovable(other) && other.getVar(11) == 3) {
						TileMap.dispatch(other, other, (byte) 15, tick);
					}
					break;
				}
			default:
				break;
		}
	}

}
