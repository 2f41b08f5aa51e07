/*
 * Drives entity behaviour on a tile map: painting sprites and tile frames, reacting to contact and
 * pickup events, firing projectiles, and choosing a first step toward a target tile with an A*
 * search. New entities such as projectiles are made by writing a short record into a byte stream
 * and handing it to loadSprite; their parameters are then filled in, and dispatchAction gives them
 * a sprite chosen by parameter 0. The static Offset and Rect fields are shared scratch values, so
 * their contents only hold until the next call that writes them. Path searches share nodeGrid,
 * openList and closedList. initNodeGrid must run first, and clearSearch must run between searches
 * because findPath leaves cells in the lists with their state bits set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Board extends TileMap
{

	/**
	 * Reusable cell that findPath scores when rechecking an already-open neighbour, so the
	 * neighbour's own fields change only if the new estimate is lower.
	 */
	private LevelCell scratchNode = new LevelCell();

	public Host renderer;
	private static final byte[] frameOffsetX;
	private static final byte[] frameOffsetY;
	public int bodyX;
	public int bodyZ;
	public int bodyY;
	public int hitX;
	public int hitZ;
	public int hitY;
	public AnimatedSprite spriteSet;
	public AnimatedSprite animator;
	public AnimatedSprite hitSprite;
	public Image iconMain;
	public Image[] tileImages2;
	public AnimatedSprite[] frameTiles;
	public AnimatedSprite[] frameAlts;
	public LevelCell[] nodeGrid;
	public NodeList openList;
	public NodeList closedList;
	/**
	 * Width and height of the search window in tiles. Cells are indexed as row * 15 + col over the
	 * 225 cells of nodeGrid, so the limit must not exceed 15.
	 */
	private int searchLimit = 15;
	/**
	 * findPath stores the start tile here, first in map coordinates and then relative to the
	 * search window.
	 */
	public int goalX;
	public int goalY;
	/**
	 * Target tile of the search, first absolute and then window-relative; cellCost measures its
	 * distance estimate against it.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Map tile of the search window's low corner; adding it to a window coordinate gives the map
	 * tile passed to isBlocked.
	 */
	public int minX;
	public int minY;
	public boolean searching;
	public int[] frameOffX;
	public int[] frameOffY;
	public int[] frameSizeX;
	public int[] altOffX;
	public int[] altOffY;
	public int[] altSize;
	public int[][] costTable;
	public static Offset idleTableA = new Offset();
	public static Offset advanceStep;
	public static Offset exitPoint;
	public static Offset clearPassages;
	public static Offset floorPoint;
	public static Offset bullets = new Offset();
	public static Offset checkGoal;
	public static Offset applyEffects;
	public static Offset clearFlags;
	public static Offset idleTableB;
	public static Offset cursorVector;
	public static Offset cameraPosition = new Offset();
	public static Rect blockers = new Rect();
	public static Rect drawFrame = new Rect();
	public static LevelSlot hitResult;
	public static Rect animTimer;
	public static final int[] FRAME_TABLE;
	public static final int[] flagMasks = {15728644, 8, 16, 2, 0};
	public static final int[][] directionOffsets;
	public boolean active;
	public boolean isFinished;
	public boolean active2;
	public boolean paused2;
	public boolean dirty;
	public Entity currentTarget;
	public boolean finished;
	public boolean armed;
	public int phase;
	public int currentPhase;
	public boolean locked;
	public boolean aligned;
	public int counterA;

	/** Search node of the path-finding grid. */
	static final class LevelCell extends ListNode {
		/**
		 * Bit 0 marks a cell already seen (opened or closed), and bit 1 marks it as currently in
		 * the open list. findPath sets 3 on opening and clears bit 1 when the cell is expanded.
		 */
		public int state = 2;
		public int parent = 14;
		public int cost;
		public int estimate;
		public int col;
		public int row;

		@Override
		public final void reset() {
			// 16383 is the no-parent marker: a cell keeping it is the search start, and both
			// cellCost and reconstructPath stop walking parents there.
			parent = 16383;
			cost = 0;
			estimate = 0;
			state = 0;
		}
	}

	/** Result of a path search; the first value holds the step direction. */
	static final class LevelSlot {
		/**
		 * Only values[0] is written, by reconstructPath.
		 */
		public int[] values = new int[32];
	}

	/**
	 * Draws the hitSprite frame for the entity's type, raised by one tile height. When the
	 * entity's current frame is not -1, it also draws iconMain at the horizontal middle of the
	 * sprite bounds, at the bounds' top minus the icon height minus 3.
	 */
	private void paintSprite(Entity entity, Object graphicsObj) {
		Painter graphics = (Painter)graphicsObj;
		Board self = (Board)entity.world;
		int bounds = typeToIndex(entity);
		AnimatedSprite sprite = self.hitSprite;
		short x = entity.screenX;
		short y = entity.screenY;
		sprite.paintFrame(graphics, x, y - self.tileHeight, bounds);
		byte marker;
		if ((marker = entity.getCurrentFrame()) != -1) {
			sprite.drawBounds(drawFrame, x, y - self.tileHeight);
			graphics.drawImage(self.iconMain, drawFrame.x + (drawFrame.width >> 1), drawFrame.y - self.iconMain.getHeight() - 3);
		}
	}

	/**
	 * Maps the definition's type id to a hitSprite frame index from 0 to 7; any other id yields
	 * 255.
	 */
	private static int typeToIndex(Entity entity) {
		final int tag = entity.definition.typeId;
		switch (tag) {
			case 514988460:
				return 3;
			case 328704975:
				return 6;
			case -995070609:
				return 0;
			case 1936622897:
				return 5;
			case -1054913993:
				return 2;
			case 573883395:
				return 4;
			case -386032406:
				return 7;
			case -2124883900:
				return 1;
			default:
				return 255;
		}
	}

	/**
	 * Puts copies of frameTiles[2] and frameAlts[1] in sprite slots 0 and 1 with their matching
	 * offsets, runs initUnit, then sets parameter 74 to 1; initDualSpritesAlt is identical except
	 * that it sets parameter 74 to 0.
	 */
	private static void initDualSprites(Entity entity, int param, int time) throws IOException {
		Board board = (Board) entity.world;
		AnimatedSprite spriteA = new AnimatedSprite(board.frameTiles[2]);
		AnimatedSprite spriteB = new AnimatedSprite(board.frameAlts[1]);
		entity.setSprite(0, spriteA, board.frameOffX[2], board.frameOffY[2], board.frameSizeX[2]);
		entity.setSprite(1, spriteB, board.altOffX[1], board.altOffY[1], board.altSize[1]);
		initUnit(entity, param, time);
		entity.setParam(74, 1);
		entity.setParam(75, 0);
	}

	private static void initDualSpritesAlt(Entity entity, int param, int time) throws IOException {
		Board board = (Board) entity.world;
		AnimatedSprite spriteA = new AnimatedSprite(board.frameTiles[2]);
		AnimatedSprite spriteB = new AnimatedSprite(board.frameAlts[1]);
		entity.setSprite(0, spriteA, board.frameOffX[2], board.frameOffY[2], board.frameSizeX[2]);
		entity.setSprite(1, spriteB, board.altOffX[1], board.altOffY[1], board.altSize[1]);
		initUnit(entity, param, time);
		entity.setParam(74, 0);
		entity.setParam(75, 0);
	}
	/**
	 * Looks up the frame for the kind in parameter 0, sizes the sprite bounds for it and stores
	 * the frame in parameter 1, where drawTileFrame reads it. Kind 20 is also marked and dropped
	 * to z offset 0, and updateTile refreshes its tile after the change.
	 */
	private static void applyAction(Entity entity) {
		int paramIndex = 0;
		int kind = entity.getParam(paramIndex);
		int frame = FRAME_TABLE[kind];
		computeSpriteBounds(entity, frame);
		paramIndex = 1;
		entity.setParam(paramIndex, frame);
		if (kind == 20) {
			entity.setMarked(true);
			entity.zOffset = 0;
			entity.updateTile();
		}
	}

	private void clearChildren(Entity entity) throws IOException {
		detachChildren(entity);
	}

	/**
	 * Only moving entities with extended state advance. The position is saved in clearPassages
	 * before moveBy so that shiftChain can move the chained entities by the same displacement
	 * afterwards.
	 */
	private void advanceSprite(Entity entity, int paramIndex, int dayTime) throws IOException {
		if (entity.hasExtendedState() && entity.moving) {
			int speed = 262144;
			int moveParam = GameScreen.fixedMul(speed, dayTime);
			clearPassages.set(entity.getPosX(), entity.getPosY(), 0);
			entity.moveBy(moveParam, paramIndex);
			shiftChain(entity, clearPassages);
		}
	}

	private static void drawTileFrame(Entity entity, Object graphicsObj) {
		Painter graphics = (Painter) graphicsObj;
		Board board = (Board) entity.world;
		Image[] tileImages = board.tileImages2;
		// Parameter 1 must be a valid index into tileImages2, frameOffsetX and frameOffsetY, as
		// set by applyAction.
		int frame = entity.getParam(1);
		short screenX = entity.screenX;
		short screenY = entity.screenY;
		graphics.drawImage(tileImages[frame], screenX - frameOffsetX[frame], screenY - frameOffsetY[frame]);
	}

	/**
	 * Event 8 is handled per entity type, with data being the other entity. Event 4 is handled per
	 * kind in parameter 0, with data being the entity that touched it. Other events are ignored.
	 */
	private void handleEvent(Entity entity, int event, int dayTime, Object data) throws IOException {
		if (event == 8) {
			Entity other = (Entity) data;
			switch (entity.definition.typeId) {
				case -1087246963: {
					// Because the entity is pinned before spawning, a pinned entity skips this
					// branch, so the spawn happens only once.
					if (entity.isPinned()) break;
					entity.world.markOccupied(entity, false);
					entity.pin();
					// The record holds a fixed int tag, a zero int, the entity's tile column and
					// row and two zero bytes; loadSprite builds a new entity from it at that tile.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream out;
					(out = new DataOutputStream(baos)).writeInt(2146321141);
					out.writeInt(0);
					out.writeByte(entity.tileCol);
					out.writeByte(entity.tileRow);
					out.writeByte(0);
					out.writeByte(0);
					ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
					DataInputStream in = new DataInputStream(bais);
					// Kind 4 makes dispatchAction give the new entity spriteSet frame 98, and it
					// is disabled right after. Its slot 0 links back to this entity.
					Entity defenseProjectile;
					(defenseProjectile = entity.world.loadSprite(in, dayTime)).setParam(0, 4);
					defenseProjectile.setParam(1, 0);
					defenseProjectile.setParam(2, 0);
					defenseProjectile.setParam(3, 9);
					defenseProjectile.setParam(4, entity.getPosX());
					defenseProjectile.setParam(5, entity.getPosY());
					defenseProjectile.setParam(6, -1);
					defenseProjectile.setChild(0, entity);
					dispatchAction(defenseProjectile, dayTime);
					defenseProjectile.setEnabled(false);
					break;
				}
				case -386962727: {
					if (isSpecialKind(other) && other.getParam(6) == 0) {
						Board self = (Board) entity.world;
						if (self.currentPhase == 17 && other.spriteFrame == 1) {
							Entity child = null;
							boolean exists = false;
							// Scans every entity inside this entity's bounds, passing the last
							// match back into findNextInRect to continue. It looks for one of the
							// given type with parameter 0 equal to 13, and a new one is spawned
							// only if none exists.
							entity.fillBounds(animTimer);
							while ((child = entity.world.findNextInRect(animTimer, true, child)) != null) {
								if (child.definition.typeId != -291974428 || child.getParam(0) != 13) continue;
								exists = true;
								break;
							}
							if (!exists) {
								// The spawn point is the other entity's position with 65536 taken
								// from its green coordinate.
								idleTableB.copyFrom(other.position);
								idleTableB.green -= 65536;
								spawnUnit(entity, idleTableB, 13, dayTime);
								// Label 38 counts spawns and picks the queued value: raising it
								// from n to n + 1 queues 37 + n, so the first spawn from 0 queues
								// 37. When it reaches 8, counterA is set to 5000 after the current
								// time.
								self.setLabel(38, self.getLabelIndex(38) + 1);
								self.queueValue(37 + self.getLabelIndex(38) - 1);
								if (self.getLabelIndex(38) == 8)
									self.counterA = dayTime + 5000;
							}
						}
					}
					break;
				}
				default: {
					if (!entity.hasExtendedState()) break;
					if (isSpecialKind(other) && other.getParam(6) == 0) {
						entity.stopMove();
						Entity unit = (Entity) data;
						// Turns toward the other entity along the axis with the larger gap. For dx
						// = 5 and dy = -2 the horizontal axis wins and dir is 3, while equal gaps
						// choose the vertical axis. Queued moves are dropped only if startMove
						// accepts the direction.
						int dx = unit.getPosX() - entity.getPosX();
						int dy = unit.getPosY() - entity.getPosY();
						int dir;
						if (Math.abs(dx) > Math.abs(dy)) {
							dir = dx >= 0 ? 3 : 0;
						} else {
							dir = dy >= 0 ? 1 : 2;
						}
						if (entity.startMove((byte) dir)) {
							entity.clearQueued();
						}
					}
				}
			}
		} else if (event == 4) {
			Board self = (Board) entity.world;
			int kind = entity.getParam(0);
			TileMap map = entity.world;
			Entity other = (Entity) data;
			switch (kind) {
				case 30: {
					// Kinds 30 to 33 respond only to entities of type -869587791. Each queues its
					// own value (102 to 105), adds one to its own label (25 to 28) and pins this
					// entity.
					if (other.definition.typeId == -869587791) {
						self.queueValue(102);
						map.setLabel(25, map.getLabelIndex(25) + 1);
						entity.pin();
					}
				}
				break;
				case 31: {
					if (other.definition.typeId == -869587791) {
						self.queueValue(103);
						map.setLabel(26, map.getLabelIndex(26) + 1);
						entity.pin();
					}
				}
				break;
				case 32: {
					if (other.definition.typeId == -869587791) {
						self.queueValue(104);
						map.setLabel(27, map.getLabelIndex(27) + 1);
						entity.pin();
					}
				}
				break;
				case 33: {
					if (other.definition.typeId == -869587791) {
						self.queueValue(105);
						map.setLabel(28, map.getLabelIndex(28) + 1);
						entity.pin();
					}
				}
				break;
				case 34: {
					// Refills parameter 3 by 250, capped at parameter 4, and only while it is
					// below the cap; with 900 of 1000 it becomes 1000.
					if (other.definition.typeId == -869587791 && other.getParam(3) < other.getParam(4)) {
						self.queueValue(62);
						other.setParam(3, Math.min(other.getParam(3) + 250, other.getParam(4)));
						entity.pin();
					}
				}
				break;
				case 36: {
					// Kinds 36 to 43 each add to one slot through tryIncrement. The entity is
					// pinned and a value is queued only when the slot actually grew, so a full
					// slot leaves this entity unpinned.
					if (tryIncrement((Entity) data, 1, dayTime)) {
						self.queueValue(51);
						entity.pin();
					}
				}
				break;
				case 37: {
					if (tryIncrement((Entity) data, 4, dayTime)) {
						self.queueValue(54);
						entity.pin();
					}
				}
				break;
				case 38: {
					if (tryIncrement((Entity) data, 2, dayTime)) {
						self.queueValue(52);
						entity.pin();
					}
				}
				break;
				case 39: {
					if (tryIncrement((Entity) data, 8, dayTime)) {
						self.queueValue(58);
						entity.pin();
					}
				}
				break;
				case 40: {
					if (tryIncrement((Entity) data, 9, dayTime)) {
						self.queueValue(59);
						entity.pin();
					}
				}
				break;
				case 41: {
					if (tryIncrement((Entity) data, 3, dayTime)) {
						self.queueValue(53);
						entity.pin();
					}
				}
				break;
				case 42: {
					if (tryIncrement((Entity) data, 10, dayTime)) {
						self.queueValue(60);
						entity.pin();
					}
				}
				break;
				case 43: {
					if (tryIncrement((Entity) data, 5, dayTime)) {
						self.queueValue(55);
						entity.pin();
					}
				}
				break;
			}
		}
	}


	/**
	 * Unlinks the whole chain hanging from slot 2: the head's slot 2 is cleared, then each
	 * following entity's slot 0 link is set to null in turn. Nothing happens when slot 2 is empty.
	 */
	private static void detachChildren(Entity entity) throws IOException {
		Entity child;
		if ((child = entity.getChild(2)) != null) {
			entity.setChild(2, null);
			Entity next;
			do {
				next = child.getChild(0);
				child.setChild(0, null);
			} while ((child = next) != null);
			return;
		}
	}

	// Moves every entity chained behind the given one by the offset between its position and origin.
	private static void shiftChain(Entity entity, Offset origin) {
		Entity child;
		if ((child = entity.getChild(2)) != null) {
			// The displacement is taken once from the head and added to every entity reached
			// through slot 0 links, each of which then refreshes its tile.
			floorPoint.red = entity.getPosX() - origin.red;
			floorPoint.green = entity.getPosY() - origin.green;
			do {
				Offset pos;
				(pos = child.position).red += floorPoint.red;
				pos.green += floorPoint.green;
				child.updateTile();
			} while ((child = child.getChild(0)) != null);
			return;
		}
	}

	/**
	 * Adds to slot idx of an entity of type -869587791. The total is parameter 26+idx plus
	 * parameter 38+idx, and the cap is getRange(idx). Bit idx of parameter 5 is set before the cap
	 * check, so it is set even when nothing is added.
	 */
	private static boolean tryIncrement(Entity entity, int idx, int dayTime) {
		int a1 = 0;
		int a2 = 0;
		int a3 = 0;
		int a4 = 0;
		if (entity.definition.typeId != -869587791) {
			return false;
		}
		int mask = entity.getParam(5);
		entity.setParam(5, mask | 1 << idx);
		Board map = (Board) entity.world;
		int damage = map.getDamage(idx);
		int range = map.getRange(idx);
		int current = entity.getParam(26 + idx) + entity.getParam(38 + idx);
		if (current >= range) {
			return false;
		}
		// Filling an empty slot sets its ready time in parameter 50+idx to the cooldown after now.
		if (current == 0) {
			entity.setParam(50 + idx, map.getCooldown(idx) + dayTime);
		}
		// Only the part above parameter 38+idx is stored back. With 2 stored, 3 in parameter
		// 38+idx, damage 4 and range 8, the total 5 rises to min(9, 8) = 8 and 5 is stored.
		current = Math.min(current + damage, range);
		entity.setParam(26 + idx, current - entity.getParam(38 + idx));
		return true;
	}

	/**
	 * Fills nodeGrid in row-major order, so cell i sits at column i % 15 and row i / 15, each
	 * reset to no parent and state 0.
	 */
	private void initNodeGrid() {
		int i = 0;
		int x = 0;
		int y = 0;
		while (i < 225) {
			nodeGrid[i] = new LevelCell();
			nodeGrid[i].reset();
			nodeGrid[i].col = x;
			nodeGrid[i].row = y;
			if (++x >= 15) {
				x = 0;
				y++;
			}
			i++;
		}
		hitResult = new LevelSlot();
		searching = false;
	}

	/**
	 * Always returns true.
	 */
	private boolean setSearchLimit(int limit) {
		searchLimit = limit;
		searching = true;
		return searching;
	}

	/**
	 * Resets every cell left in either list, so state bits, costs and parents are back to their
	 * defaults for the next search.
	 */
	private void clearSearch() {
		while (!openList.isEmpty()) {
			ListNode node;
			(node = openList.removeFirst()).reset();
		}
		while (!closedList.isEmpty()) {
			ListNode node;
			(node = closedList.removeFirst()).reset();
		}
		searching = false;
	}

	// A* search on a 15x15 node grid placed around the start and target tiles.
	private boolean findPath(Entity entity, int targetCol, int targetRow, LevelSlot resultSlot) {
		// Returns true with resultSlot.values[0] set when a route exists inside the window.
		// Returns false when the target and all its neighbours are blocked, when the start equals
		// the chosen target, when the tiles are too far apart, or when the open list runs out.
		goalX = entity.tileCol;
		goalY = entity.tileRow;
		boolean blocked = isBlocked(targetCol, targetRow);
		// A blocked target is replaced by its unblocked four-way neighbour closest to the start by
		// squared distance; on a tie the earlier direction is kept.
		if (blocked) {
			int bestDist = 2147483647;
			for (int dir = 0; dir < 4; dir++) {
				int nx = targetCol + directionOffsets[dir][0];
				int ny = targetRow + directionOffsets[dir][1];
				if (!isBlocked(nx, ny)) {
					int dx = goalX - nx;
					int dy = goalY - ny;
					int dist = dx * dx + dy * dy;
					if (dist < bestDist) {
						targetX = nx;
						targetY = ny;
						bestDist = dist;
					}
				}
			}
			if (bestDist == 2147483647) {
				return false;
			}
		} else {
			targetX = targetCol;
			targetY = targetRow;
		}
		if (goalX == targetX && goalY == targetY) {
			return false;
		}
		int maxX;
		int rangeX;
		if (goalX <= targetX) {
			minX = goalX;
			maxX = targetX;
		} else {
			minX = targetX;
			maxX = goalX;
		}
		int maxY;
		int rangeY;
		if (goalY <= targetY) {
			minY = goalY;
			maxY = targetY;
		} else {
			minY = targetY;
			maxY = goalY;
		}
		// Both spans must be below searchLimit. The window then adds half the spare space on the
		// low side: start column 3, target 7 and limit 15 give span 4 and spare 11, so minX = 3 -
		// 5 = -2, placing the start at local 5 and the target at local 9.
		if ((rangeX = maxX - minX) >= searchLimit || (rangeY = maxY - minY) >= searchLimit) {
			return false;
		}
		int leftSpace = searchLimit - rangeX;
		minX -= leftSpace >> 1;
		int topSpace = searchLimit - rangeY;
		minY -= topSpace >> 1;
		goalX -= minX;
		goalY -= minY;
		targetX -= minX;
		targetY -= minY;
		// The start is opened with state 3 and no parent, so cellCost charges its neighbours a
		// single step.
		LevelCell startNode;
		(startNode = nodeGrid[goalY * 15 + goalX]).state = 3;
		openList.append(startNode);
		do {
			// The open list is kept sorted by estimate, so its head is the cheapest cell; clearing
			// bit 1 marks the cell as expanded.
			LevelCell current = (LevelCell) openList.removeFirst();
			current.state = current.state & 0xFFFFFFFD;
			if (current.col == targetX && current.row == targetY) {
				// The goal cell is put back in the open list so that clearSearch resets it.
				openList.append(current);
				return reconstructPath(current, resultSlot);
			}
			int parentIdx = current.row * 15 + current.col;
			for (int dir = 0; dir < 4; dir++) {
				int nx = current.col + directionOffsets[dir][0];
				int ny = current.row + directionOffsets[dir][1];
				// Neighbours outside the window are skipped, and the blocked test converts back to
				// map tiles by adding minX and minY.
				if (nx >= 0 && nx < searchLimit && ny >= 0 && ny < searchLimit) {
					LevelCell neighbour = nodeGrid[ny * 15 + nx];
					boolean nBlocked = isBlocked(minX + nx, minY + ny);
					if (!nBlocked) {
						if ((neighbour.state & 0x1) == 0) {
							neighbour.state = neighbour.state | 0x3;
							neighbour.parent = parentIdx;
							neighbour.estimate = cellCost(neighbour);
							insertSorted(openList, neighbour);
						} else if ((neighbour.state & 0x2) != 0) {
							// For a cell still open, scratchNode is placed at the current cell
							// with the current cell as parent and scored. If that estimate is
							// lower, the neighbour is re-parented and reinserted so the list stays
							// sorted.
							scratchNode.parent = parentIdx;
							scratchNode.col = current.col;
							scratchNode.row = current.row;
							scratchNode.estimate = cellCost(scratchNode);
							if (scratchNode.estimate < neighbour.estimate) {
								neighbour.parent = parentIdx;
								neighbour.estimate = scratchNode.estimate;
								openList.remove(neighbour);
								insertSorted(openList, neighbour);
							}
						}
					} else if ((neighbour.state & 0x1) == 0) {
						// Blocked cells are marked seen and parked in the closed list, so they are
						// tested only once and reset later.
						neighbour.state = neighbour.state | 0x1;
						closedList.append(neighbour);
					}
				}
			}
			closedList.append(current);
		} while (!openList.isEmpty());
		return false;
	}

	private boolean reconstructPath(LevelCell node, LevelSlot resultSlot) {
		// Follows parent links back from the goal to the cell whose parent is the start, then
		// codes the direction of that first step: 1 for a higher column, 193 for a lower column,
		// 129 for a higher row and 65 for a lower row. For a start at (5,5) and a first step at
		// (6,5) the result is 1.
		LevelCell cur = node;
		LevelCell parent;
		do parent = nodeGrid[cur.parent];
		while (parent.parent != 16383 && (cur = parent) != null);  // loop until no more parents
		if (parent.col != cur.col) {
			if (parent.col < cur.col) {
				resultSlot.values[0] = 1;
			} else {
				resultSlot.values[0] = 193;
			}
		} else if (parent.row < cur.row) {
			resultSlot.values[0] = 129;
		} else {
			resultSlot.values[0] = 65;
		}
		return true;
	}

	// Path cost so far (turns cost 8) plus the Manhattan distance to the target.
	private int cellCost(LevelCell node) {
		// Also stores the path cost in node.cost. A grandparent at (2,2), parent at (3,2) and node
		// at (3,3) differ in both column and row, so the step adds 8. A node 4 columns and 1 row
		// from the target with path cost 9 scores 9 + 5 = 14.
		LevelCell parent = nodeGrid[node.parent];
		int cost = parent.cost;
		if (parent.parent == 16383) {
			cost++;
		} else {
			LevelCell gp = nodeGrid[parent.parent];
			int deltaX = gp.col - node.col;
			int deltaY = gp.row - node.row;
			cost += deltaX != 0 && deltaY != 0 ? 8 : 1;
		}
		node.cost = cost;
		return cost + (Math.abs(node.col - targetX) + Math.abs(node.row - targetY));
	}

	/**
	 * Inserts before the first cell whose estimate is greater or equal, so a new cell goes ahead
	 * of equal ones. On an empty list, or when its estimate is the largest, the cell is appended
	 * at the end.
	 */
	private static void insertSorted(NodeList list, LevelCell node) {
		ListNode cur = list.head;
		while (cur != null) {
			LevelCell cell = (LevelCell) cur;
			if (cell.estimate >= node.estimate)
				break;
			cur = cur.next;
		}
		if (cur != null) {
			list.insertBefore(node, cur);
		} else {
			list.append(node);
		}
	}

	/**
	 * Each accessor reads one column from the row for idx in costTable: 8 for cooldown, 2 for
	 * size, 7 for damage, 9 for range and 10 for priority.
	 */
	public final int getCooldown(int idx) {
		return costTable[idx][8];
	}

	private int getSize(int idx) {
		return costTable[idx][2];
	}
	public final int getDamage(int idx) {
		return costTable[idx][7];
	}
	public final int getRange(int idx) {
		return costTable[idx][9];
	}
	private int getPriority(int idx) {
		return costTable[idx][10];
	}

	/**
	 * Returns -1 for kinds 0, 6, 7 and 11, 1 for kinds 1 to 5 and 8 to 10, and 0 for any other
	 * value, negatives included.
	 */
	public static int directionOf(int kind) {
		switch (kind) {
			case 0:
			case 6:
			case 7:
			case 11:
				return -1;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 8:
			case 9:
			case 10:
				return 1;
			default:
				return 0;
		}
	}

	/**
	 * Picks a sprite by parameter 0. Kind 2 plays sequence 7 of an animator copy with the hit
	 * offsets, kinds 3 and 4 show frame 99 or 98 of a spriteSet copy, and kind 5 plays a spriteSet
	 * sequence. These kinds are enabled, set to z offset 65534, re-tiled and bottom-aligned; any
	 * other kind is disabled.
	 */
	private static void dispatchAction(Entity entity, int time) {
		AnimatedSprite sprite;
		int kind = entity.getParam(0);
		if (kind == 2) {
			Board map = (Board) entity.world;
			sprite = new AnimatedSprite(map.animator);
			sprite.playSequence(7, time);
			entity.setSprite(0, sprite, map.hitX, map.hitY, map.hitZ);
			entity.setEnabled(true);
			entity.zOffset = 65534;
			entity.updateTile();
			alignSpriteBottom(entity, sprite);
		}
		else if (kind != 3 && kind != 4) {
			if (kind == 5) {
				Board map = (Board) entity.world;
				sprite = new AnimatedSprite(map.spriteSet);
				Entity owner;
				// Sequence 0 is used when the entity in slot 0 has spriteFrame 0 or 3, and
				// sequence 1 otherwise, so slot 0 must hold an entity.
				if ((owner = entity.getChild(0)).spriteFrame != 0 && owner.spriteFrame != 3) {
					sprite.playSequence(1, time);
				} else {
					sprite.playSequence(0, time);
				}
				entity.setSprite(0, sprite, map.bodyX, map.bodyY, map.bodyZ);
				entity.setEnabled(true);
				entity.zOffset = 65534;
				entity.updateTile();
				alignSpriteBottom(entity, sprite);
				return;
			}
			entity.setEnabled(false);
		}
		else {
			Board map = (Board) entity.world;
			sprite = new AnimatedSprite(map.spriteSet);
			if (kind == 3) {
				sprite.setFrame(99);
			} else {
				sprite.setFrame(98);
			}
			entity.setSprite(0, sprite, map.bodyX, map.bodyY, map.bodyZ);
			entity.setEnabled(true);
			entity.zOffset = 65534;
			entity.updateTile();
			alignSpriteBottom(entity, sprite);
		}
	}


	/**
	 * Fires the kind in parameter 6 if its count in parameter 38+kind is above zero, returning the
	 * first spawned projectile. With a count of zero it returns null and changes nothing.
	 */
	private Entity spawnProjectiles(Entity entity, int time) throws IOException {
		Entity result = null;
		int kind = entity.getParam(6);
		int remaining;
		if ((remaining = entity.getParam(38 + kind)) == 0) {
			return null;
		}
		entity.setParam(38 + kind, --remaining);
		switch (kind) {
			case 1:
			case 3:
			case 4:
			case 10: {
				// For kinds 1, 3, 4 and 10, the renderer, which must be a GameScreen, triggers
				// effect 1 only while its effectState is 0.
				boolean hasA = (((GameScreen)renderer).effectState == 0);
				if (hasA)
					((GameScreen)renderer).triggerEffect(1, 0);
				break;
			}
		}
		// The delay is column 6 of the kind's row but at least 64, or the cooldown column when
		// this was the last round and the cooldown is larger. The next ready time counts from the
		// later of the stored time and now: stored 1000, now 1500 and delay 64 give 1564.
		int delay = Math.max(costTable[kind][6], 64);
		int cooldown;
		if (remaining == 0 && (cooldown = costTable[kind][8]) > delay) {
			delay = cooldown;
		}
		int nowTime = entity.getParam(50 + kind);
		entity.setParam(50 + kind, Math.max(nowTime, time) + delay);
		entity.setParam(14, time + 200);
		int spriteId = costTable[kind][4];
		int speed = costTable[kind][5];
		int rangeSq;
		int size = costTable[kind][2];
		rangeSq = size * size;
		Entity target = entity.getChild(1);
		advanceStep.clear();
		// Without a target in slot 1, the shot goes straight along spriteFrame: 0 is +red, 3 is
		// -red, 1 is -green and 2 is +green.
		if (target == null) {
			switch (entity.spriteFrame) {
				case 0:
					advanceStep.red = speed;
					break;
				case 1:
					advanceStep.green = -speed;
					break;
				case 2:
					advanceStep.green = speed;
					break;
				case 3:
					advanceStep.red = -speed;
					break;
			}
		} else {
			// When aiming at a target with a nonzero size, a distance whose square exceeds size
			// squared is clamped to size, and a shorter distance replaces rangeSq with its own
			// square.
			exitPoint.red = target.getPosX() - entity.getPosX();
			exitPoint.green = target.getPosY() - entity.getPosY();
			exitPoint.blue = 0;
			int qLen = exitPoint.quantize();
			if (rangeSq != 0) {
				int qRangeSq;
				if ((qRangeSq = GameScreen.fixedToInt(GameScreen.fixedMul(qLen, qLen))) > rangeSq) {
					qLen = GameScreen.intToFixed(size);
				} else if (qRangeSq < rangeSq) {
					rangeSq = qRangeSq;
				}
			}
			exitPoint.scale(speed);
			advanceStep.red = exitPoint.red;
			advanceStep.green = exitPoint.green;
			// n2a is the distance divided by speed, and it sets the vertical start speed below.
			int n2a = GameScreen.fixedDiv(qLen, speed);
			// vertical start speed of the projectile's arc
			int barrel = -116523 - GameScreen.fixedMul(-107042, GameScreen.fixedMul(n2a, n2a));
			advanceStep.blue = GameScreen.fixedDiv(barrel, n2a);
		}
		// Kind 4 fires five projectiles, and every other kind fires one.
		int count = (kind != 4) ? 1 : 5;
		for (int i = 0; i < count; i++) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out;
			int dx, dy;
			(out = new DataOutputStream(baos)).writeInt(2146321141);
			out.writeInt(0);
			out.writeByte(entity.tileCol);
			out.writeByte(entity.tileRow);
			out.writeByte(0);
			out.writeByte(0);
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			DataInputStream in = new DataInputStream(bais);
			Entity child = entity.world.loadSprite(in, time);
			dx = advanceStep.red;
			dy = advanceStep.green;
			// extra projectiles spread sideways from the main direction
			if (i > 0) {
				// Shift binds looser than +, so this is -dx >> (1 + i). With dx = 4096, the side
				// steps for i = 1 to 4 are -1024, -512, 1024 and 512.
				if (dx != 0) {
					if (i < 3) {
						dy = -dx >> 1 + i;
					} else {
						dy = dx >> 1 + i - 2;
					}
				} else {
					if (i < 3) {
						dx = -dy >> 1 + i;
					} else {
						dx = dy >> 1 + i - 2;
					}
				}
			} else {
				result = child;
			}
			// Parameter 0 gets column 4 of the kind's row, which dispatchAction then reads as the
			// sprite kind.
			child.setParam(0, spriteId);
			child.setParam(1, dx);
			child.setParam(2, dy);
			child.setParam(8, advanceStep.blue);
			child.setParam(3, kind);
			child.setParam(4, entity.getPosX());
			child.setParam(5, entity.getPosY());
			child.setParam(6, GameScreen.intToFixed(rangeSq));
			child.setParam(9, time);
			child.setChild(0, entity);
			if (kind == 5) {
				// checkGoal refers to the child's own position, so these nudges move the new
				// projectile 52429 along each moving axis before its tile is refreshed.
				checkGoal = child.position;
				boolean changed = false;
				if (advanceStep.red > 0) {
					checkGoal.red += 52429;
					changed = true;
				} else if (advanceStep.red < 0) {
					checkGoal.red -= 52429;
					changed = true;
				}
				if (advanceStep.green > 0) {
					checkGoal.green += 52429;
					changed = true;
				} else if (advanceStep.green < 0) {
					checkGoal.green -= 52429;
					changed = true;
				}
				if (changed) {
					child.updateTile();
				}
			}
			dispatchAction(child, time);
		}
		return result;
	}
}
