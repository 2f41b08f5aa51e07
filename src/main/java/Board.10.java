/*
 * Runs a tile board on top of TileMap: it eases and shakes the camera toward an entity, answers
 * line-of-sight and path questions over the tile grid, drives a paused action cycle, and maps
 * resource ids to tile data. The path helpers walk the cells between two tiles and reject blocking
 * tiles and occupants flagged 0x20000. They report through the static crossedBlocker whether a
 * type 13 tile or an occupant flagged 0x40000 was passed, so callers must read that flag right
 * after the walk. startAction pauses the board and records actionCode, and finishMove later
 * consumes it and unpauses. Static scratch fields such as resultSlotA, otherBounds, cursorX and
 * cursorY hold results only until the next call overwrites them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Tile queries go through TileMap helpers such as getTileType, getCellFlag and readTileData, which
 * this class combines with entity flags and params.
 */
public final class Board extends TileMap {

    public static Offset cameraPosition = new Offset();
    public static Offset defendTable = new Offset();
    public static Rect clipRect = new Rect();
    public static Rect drawFrame = new Rect();
    public static LevelSlot hitResult;
    public static final int[] masks = new int[]{
            15728644, 8, 16, 2, 0
    };
    public static Offset floorPoint = new Offset();
    public static Offset clearFlags;
    public static Rect blockers;
    public static final int[] FRAME_TABLE;
    public static Offset advanceStep;
    public static Offset idleTable;
    public static Offset bullets;
    public static Offset exitPoint;
    public static Rect animTimer;
    public Host renderer;
    private static final byte[] frameOffsetX;
    private static final byte[] frameOffsetY;
    public boolean active;
    public boolean aligned;
    public boolean armed;
    /**
     * Last attacker passed to computeDamage; getOwner hands it back for any entity on this board.
     */
    public Entity currentTarget;
    public int pathIndex;
    public boolean isBlocked;
    /**
     * Holds -1 when no action is pending; startAction copies it from the active piece's param 6
     * and finishMove consumes and resets it.
     */
    public int actionCode;
    public Entity activePiece;
    public Entity trackedPiece;
    /**
     * Time until which moveSprite adds random shake, compared against its now argument; once now
     * reaches this value the camera stops jittering.
     */
    public int cameraMinX;
    /**
     * Smoothed camera position before shake. moveSprite blends it toward the target each tick and
     * passes only a jittered copy to computeView, so the shake never builds up in these fields.
     */
    public int cameraX;
    public int cameraY;
    public int actionTimer;
    public boolean locked;
    public boolean finished;
    public boolean dirty;
    public boolean enabled;
    public int lastTileIndex;
    public int currentPhase;
    /**
     * Direction 0..7 whose flag setPhase currently holds set; setPhase clears that flag before it
     * sets the new one.
     */
    public int facingDirection;
    public boolean isDefeated;
    public boolean revealed;
    public boolean actionQueued;
    /**
     * Frame images, indexed alongside frameOffsetX and frameOffsetY; computeSpriteBounds reads all
     * three at the same index.
     */
    public Image[] frames;
    /**
     * Front tile written by computeFrontTile; values pass through a byte cast, so coordinates past
     * 127 wrap.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Shared result of the last path walk, read by hasPathBetween and hasLineBetween straight
     * after the walk that set it.
     */
    private static boolean crossedBlocker;
    public static Rect resultSlotA;
    public static Rect otherBounds;
    /**
     * Fixed-point sampling position that hasClearPath advances along a diagonal line.
     */
    public Offset stepPosition;
    /**
     * Scratch step vector for hasClearPath, rebuilt from the endpoint delta on every diagonal
     * query.
     */
    private Offset cachedRegion;

    /**
     * Eases the camera toward the entity each tick. The target is the entity position shifted by
     * 32768 on each axis. For the entity type checked below, when active or when param 8 is 1 or
     * param 16 is nonzero, the target moves further by spriteFrame: +x for 0, -y for 1, +y for 2,
     * -x for 3. That shift is 10 units when active, otherwise a quarter of the tile width or
     * height.
     */
    private void moveSprite(Entity entity, int now, int delta) {

        int posX = entity.getPosX();
        int posY = entity.getPosY();
        int targetX = posX + 32768;
        int targetY = posY - 32768;
        if (entity.definition.typeHash == -869587791 && (active || entity.getParam(8) == 1 || entity.getParam(16) != 0)) {
            int offsetX;
            int offsetY;
            if (active) {
                offsetX = GameCanvas.toFixed(10);
                offsetY = GameCanvas.toFixed(10);
            } else {
                offsetX = GameCanvas.toFixed(tileWidth >> 2);
                offsetY = GameCanvas.toFixed(tileHeight >> 2);
            }
            switch (entity.spriteFrame) {
                case 0:
                    targetX += offsetX;
                    break;
                case 1:
                    targetY -= offsetY;
                    break;
                case 2:
                    targetY += offsetY;
                    break;
                case 3:
                    targetX -= offsetX;
                    break;
            }

        }

        int transitionDistance = GameCanvas.mulFixed(131072, delta);

        // Floor for the blend weight: if delta gives a transitionDistance of 2000, 5000 is used
        // instead and keepWeight is 60536, so the camera still closes part of the gap on very
        // short ticks.
        int minDistance = 5000;

        int actualDistance = Math.max(transitionDistance, minDistance);

        // The two weights always sum to 65536, so each axis moves from its old value toward the
        // target by the share actualDistance takes of that total.
        int keepWeight = 65536 - actualDistance;

        // blend the camera towards the target position
        cameraX = GameCanvas.mulFixed(cameraX, keepWeight) + GameCanvas.mulFixed(targetX, actualDistance);

        cameraY = GameCanvas.mulFixed(cameraY, keepWeight) + GameCanvas.mulFixed(targetY, actualDistance);

        int newX = this.cameraX;
        int newY = this.cameraY;

        // random jitter while the shake period lasts
        if (now < this.cameraMinX) {
            // Jitter goes onto the copies only. Subtracting 8192 from a draw bounded by 16384
            // centres the offset around zero.
            newX += (-8192 + ((GameCanvas) this.renderer).nextRandom(16384));
            newY += (-8192 + ((GameCanvas) this.renderer).nextRandom(16384));
        }
        computeView(newX, newY);
    }


    /**
     * Tests whether a line from the start tile to the end tile passes no blocking tile or blocking
     * occupant. Either endpoint outside the grid gives false. A row or column goes to isLineClear.
     * Any other line is sampled in fixed point, and each new cell entered is checked until the end
     * cell is reached.
     */
    private boolean hasClearPath(int startX, int startY, int endX, int endY) {
        if (startX < 0 || startX >= width || startY < 0 || startY >= height) {
            return false;
        }


        if (endX < 0 || endX >= width || endY < 0 || endY >= height) {
            return false;
        }


        // For straight lines crossedBlocker is left as isLineClear leaves it; it is not reset
        // here.
        if (startX == endX || startY == endY) {
            return isLineClear(startX, startY, endX, endY);
        }


        // The cell delta is shrunk by divFixed(65536, length << 1), with length taken from pack(),
        // so each loop pass advances the sampler by a small increment.
        cachedRegion.red = GameCanvas.toFixed(endX - startX);
        cachedRegion.green = GameCanvas.toFixed(endY - startY);


        int length = cachedRegion.pack();


        cachedRegion.scale(GameCanvas.divFixed(65536, length << 1));


        stepPosition.red = GameCanvas.toFixed(startX);
        stepPosition.green = GameCanvas.toFixed(startY);

        boolean crossed = false;

        while (true) {

            int cellX = GameCanvas.fromFixed(stepPosition.red);
            int cellY = GameCanvas.fromFixed(stepPosition.green);


            // Each axis advances only while its cell has not reached the end coordinate on that
            // axis. A shallow line therefore keeps sliding along its long axis after the short
            // axis arrives, and an axis with equal start and end never moves.
            if (startX > endX) {

                if (cellX > endX) {
                    stepPosition.red += cachedRegion.red;
                }
            } else if (startX < endX) {

                if (cellX < endX) {
                    stepPosition.red += cachedRegion.red;
                }
            }

            if (startY > endY) {

                if (cellY > endY) {
                    stepPosition.green += cachedRegion.green;
                }
            } else if (startY < endY) {

                if (cellY < endY) {
                    stepPosition.green += cachedRegion.green;
                }
            }

            int nextX = GameCanvas.fromFixed(stepPosition.red);
            int nextY = GameCanvas.fromFixed(stepPosition.green);


            // still inside the same cell: keep stepping
            if (cellX == nextX && cellY == nextY) {
                continue;
            }


            // Neither the start nor the end cell is tested for tiles or occupants. Reaching the
            // end publishes the local crossed flag, which only occupants set on this path.
            if (nextX == endX && nextY == endY) {

                crossedBlocker = crossed;
                return true;
            }


            if (isBlockedTile(nextX, nextY)) {
                return false;
            }


            // Passing the previous result back to findNextCovering visits every entity covering
            // the cell. Any occupant with 0x20000 ends the walk with false; 0x40000 only marks the
            // line as crossed.
            Entity occupant = null;
            while ((occupant = findNextCovering(nextX, nextY, occupant)) != null) {
                if ((occupant.flags & 0x20000) != 0) return false;

                if ((occupant.flags & 0x40000) != 0) {
                    crossed = true;
                }
            }
        }
    }

    /**
     * Walks an axis-aligned line cell by cell, skipping both endpoints. From (2,5) to (6,5), steps
     * is 3 and cells x=3, 4 and 5 are checked. Adjacent or equal endpoints give no checks and
     * return true. It only ever sets crossedBlocker to true, either through isBlockedTile on a
     * type 13 tile or through an occupant flagged 0x40000.
     */
    private boolean isLineClear(int startX, int startY, int endX, int endY) {
        int steps;
        int stepX = endX - startX;
        int stepY = endY - startY;
        // only the axis used for counting is reduced to a unit step
        if (stepX != 0) {
            steps = Math.abs(stepX) - 1;

            if (stepX > 0) {
                stepX = 1;
            } else {
                stepX = -1;
            }
        } else {
            steps = Math.abs(stepY) - 1;

            if (stepY > 0) {
                stepY = 1;
            } else {
                stepY = -1;
            }
        }
        startX += stepX;
        startY += stepY;
        for (int step = 0; step < steps; step++) {

            if (isBlockedTile(startX, startY)) {
                return false;
            }


            Entity occupant = null;
            while ((occupant = findNextCovering(startX, startY, occupant)) != null) {
                if ((occupant.flags & 0x20000) != 0) return false;
                if ((occupant.flags & 0x40000) != 0) {
                    crossedBlocker = true;
                }
            }
            startX += stepX;
            startY += stepY;
        }
        return true;
    }

    /**
     * True when hasClearPath finds a route between the two entities' tiles and, if that route
     * crossed a blocker, both entities have param 62 equal to 0. crossedBlocker is read straight
     * after the walk because every query shares it.
     */
    private boolean hasPathBetween(Entity from, Entity to) {
        boolean result = true;


        if (hasClearPath(from.tileCol, from.tileRow, to.tileCol, to.tileRow)) {

            if (crossedBlocker) {
                if (from.getParam(62) == 0 && to.getParam(62) == 0) {
                    result = true;
                } else {
                    result = false;
                }
            }
            return result;
        }
        return false;
    }

    /**
     * Same rule as hasPathBetween but over isLineClear, so only cells strictly between the two
     * tiles along the counting axis are tested.
     */
    private boolean hasLineBetween(Entity from, Entity to) {
        boolean result = true;


        if (isLineClear(from.tileCol, from.tileRow, to.tileCol, to.tileRow)) {

            if (crossedBlocker) {
                if (from.getParam(62) == 0 && to.getParam(62) == 0) {
                    result = true;
                } else {
                    result = false;
                }
            }
            return result;
        }
        return false;
    }

    /**
     * Cells outside the grid count as walkable. An inside cell is walkable only when bit 0x20 is
     * set and its low five bits are neither 12 nor 13; every cell without 0x20 is not.
     */
    private boolean isWalkable(int x, int y) {


        if (x < 0 || y < 0) return true;
        if (x >= width || y >= height) return true;


        byte tile = getTileType(x, y);


        if ((tile & 0x20) != 0) {
            boolean result = true;
            byte type = (byte) (tile & 0x1f);
            if (type == 12) {
                result = false;
            } else if (type == 13) {
                result = false;
            }
            return result;
        }

        return false;
    }

    /**
     * Same test as isWalkable for cells with bit 0x20, but without a bounds check and with a side
     * effect: a type 13 tile sets crossedBlocker while still letting the line through. Types 12
     * and 13 pass, other 0x20 tiles block, and tiles without 0x20 pass.
     */
    private boolean isBlockedTile(int x, int y) {


        byte tile = getTileType(x, y);


        if ((tile & 0x20) != 0) {
            boolean result = true;
            byte type = (byte) (tile & 0x1f);
            if (type == 13) {


                crossedBlocker = true;
                result = false;
            }
            if (type == 12) {
                result = false;
            }

            return result;
        }


        return false;
    }

    /**
     * Completes the action recorded by startAction. applyFinalStep is skipped only when actionCode
     * equals the piece's current param 6 and is not 8, 9 or 10. For example, code 4 with param 6
     * equal to 4 is skipped, while code 9 with param 6 equal to 9 still runs. Afterwards the
     * pending code is cleared and the board unpauses.
     */
    private void finishMove() throws IOException {
        int kind = actionCode;
        boolean callAction = true;
        if (kind == activePiece.getParam(6)) {
            if (kind == 8 || kind == 9 || kind == 10) {
                callAction = true;
            } else {
                callAction = false;
            }
        }
        if (callAction) {
            applyFinalStep(activePiece, kind, time);
        }
        actionCode = -1;
        setPaused(false);
    }


    /**
     * Without resume, it records the piece's timer and action kind, posts an event and pauses the
     * board until finishMove. With resume, it adjusts the per-kind slots: param 38+kind counts
     * use, 26+kind holds a stored amount and 50+kind holds a time.
     */
    private void startAction(boolean resume) throws IOException {
        Entity piece = activePiece;
        actionQueued = false;
        if (resume) {

            // Example: kind 2, param 40 = 3, getDamage(2) = 5 and param 28 = 4. The use count is
            // under the limit and stored is positive, so param 40 becomes 0, param 28 becomes 7
            // and param 52 becomes time plus getCooldown(2). With stored equal to 0 nothing
            // changes.
            int kind = piece.getParam(6);

            int used = piece.getParam(38 + kind);

            if (used == -1 || used >= getDamage(kind)) {
                return;
            }

            int stored = piece.getParam(26 + kind);

            if (stored > 0) {

                piece.setParam(38 + kind, 0);

                piece.setParam(26 + kind, stored + used);

                int cooldown = getCooldown(kind);

                piece.setParam(50 + kind, time + cooldown);
                return;
            }

            // A negative stored amount keeps its value; only the use count resets and the cooldown
            // time is set.
            if (stored < 0) {

                piece.setParam(38 + kind, 0);

                int cooldown = getCooldown(kind);

                piece.setParam(50 + kind, time + cooldown);
            }
            return;
        }

        actionTimer = piece.getParam(5);
        actionCode = piece.getParam(6);
        ((GameCanvas) this.renderer).postEvent(-1, 146);
        setPaused(true);
    }

    /**
     * Dispatches only when the entity's stamp matches, checkPassable((byte) 91) is false and
     * findNextInRow finds a target. Short-circuiting means the lookup runs only after the first
     * two tests pass.
     */
    private void tryTrigger(Entity entity, int activeIndex) throws IOException {
        Entity target;
        if (entity.stamp == -859950581 && !checkPassable((byte) 91) && (target = findNextInRow(1095923720, (Entity) null)) != null) {
            dispatchByte(target, 2, activeIndex);
        }
    }

    /**
     * Each direction 0..7 owns one flag. The old direction's flag is cleared before the new one is
     * set, so facingDirection must still hold the old value during the first switch. A direction
     * outside 0..7 sets no flag but is still stored.
     */
    private void setPhase(int direction) throws IOException {

        switch (facingDirection) {
            case 0:
                setFlag(27, false);
                break;
            case 1:
                setFlag(53, false);
                break;
            case 2:
                setFlag(55, false);
                break;
            case 3:
                setFlag(60, false);
                break;
            case 4:
                setFlag(64, false);
                break;
            case 5:
                setFlag(65, false);
                break;
            case 6:
                setFlag(71, false);
                break;
            case 7:
                setFlag(73, false);
                break;
        }
        switch (direction) {
            case 0:
                setFlag(27, true);
                break;
            case 1:
                setFlag(53, true);
                break;
            case 2:
                setFlag(55, true);
                break;
            case 3:
                setFlag(60, true);
                break;
            case 4:
                setFlag(64, true);
                break;
            case 5:
                setFlag(65, true);
                break;
            case 6:
                setFlag(71, true);
                break;
            case 7:
                setFlag(73, true);
                break;
        }
        facingDirection = direction;
    }

    /**
     * Fills the static resultSlotA from the frame's offset tables and image size, and sets the
     * entity's tile span to the absolute value of frameOffsetY for that frame. Both an offset of
     * 20 and an offset of -6 give positive spans, 20 and 6.
     */
    private static void computeSpriteBounds(Entity entity, int frameIndex) {

        Board board = (Board) entity.world;

        resultSlotA.x = -frameOffsetX[frameIndex];
        resultSlotA.y = -frameOffsetY[frameIndex];
        resultSlotA.width = board.frames[frameIndex].getWidth();
        resultSlotA.height = board.frames[frameIndex].getHeight();


        int span = -resultSlotA.y;
        if (span < 0) {
            span = -span;
        }

        entity.setTileSpan(span);
    }

    /**
     * Same span rule as computeSpriteBounds, but the bounds come from the sprite's drawBounds at
     * origin 0,0 instead of the frame tables.
     */
    private static void alignSpriteBottom(Entity entity, Sprite sprite) {
        sprite.drawBounds(resultSlotA, 0, 0);

        int span = -resultSlotA.y;
        if (span < 0) {
            span = -span;
        }
        entity.setTileSpan(span);
    }

    /**
     * Span is the combined upward extent of two sprites, with no absolute value. A first y of -30
     * and a second y of -10 give 40, and positive y values can make it negative.
     */
    private static void alignSpriteBetween(Entity entity, Sprite first, Sprite second) {
        first.drawBounds(resultSlotA, 0, 0);

        second.drawBounds(otherBounds, 0, 0);
        entity.setTileSpan(-resultSlotA.y - otherBounds.y);
    }

    /**
     * Squared tile distance, compared against squared ranges without a square root; tiles 3
     * columns and 4 rows apart give 25.
     */
    private static int distanceSquared(Entity from, Entity to) {

        int dx = from.tileCol - to.tileCol;
        int dy = from.tileRow - to.tileRow;
        return (dx * dx) + (dy * dy);
    }


    /**
     * The table is indexed by spriteFrame, so only values 0..3 are valid. Frame 0 steps -1 column,
     * 1 steps +1 row, 2 steps -1 row and 3 steps +1 column.
     */
    private static void computeFrontTile(Entity entity) {
        byte[][] directions = new byte[][]{{-1, 0}, {0, 1}, {0, -1}, {1, 0}};
        cursorX = (byte) (entity.tileCol + directions[entity.spriteFrame][0]);
        cursorY = (byte) (entity.tileRow + directions[entity.spriteFrame][1]);
    }


    /**
     * Records the attacker as the board's currentTarget before computing, so getOwner can report
     * it afterwards. Attacker kinds not listed give 0.
     */
    private static int computeDamage(Entity attacker, Entity target) {
        Board board = (Board) attacker.world;
        board.currentTarget = attacker;


        int kind = attacker.definition.nameHash;
        int damage = 0;
        if (kind == 2146321141 || kind == -520539526) {
            damage = board.computeStepCost(attacker);
        } else if (kind == -710943524) {
            damage = board.computeStepCost(attacker.getChild(0));
            Entity child = attacker.getChild(1);
            // every further link in the chain scales the value down
            while (true) {
                // Scaling runs once for the first link and once per further child: a cost of 100
                // with no further child gives 100*38>>6 = 59, and one more child gives 59*38>>6 =
                // 35.
                damage = (damage * 38) >> 6;
                if (child == null) {
                    break;
                }
                child = child.getChild(1);
            }
        }


        // Against this target type the value is halved, then raised by half on difficulty 1 or
        // halved again on difficulty 2: 80 becomes 40, then 60 or 20.
        if (target.definition.typeHash == -869587791) {

            damage >>= 1;

            switch (board.renderer.settings.difficulty) {
                case 1:
                    damage += damage >> 1;
                    break;
                case 2:
                    damage >>= 1;
                    break;
            }
        }

        return damage;
    }


    /**
     * True only for one attacker kind, which computeDamage also costs directly with
     * computeStepCost.
     */
    private static boolean isSpecialKind(Entity entity) {
        if (entity.definition.nameHash == -520539526) {

            return true;
        }

        return false;
    }


    /**
     * Returns whatever the entity's board last recorded as currentTarget, which computeDamage sets
     * to the attacker.
     */
    private static Entity getOwner(Entity entity) {
        Board board = (Board) entity.world;
        return board.currentTarget;

    }


    /**
     * Flag 0x20 reacts only on a rising edge, when value is true and previous was false, and only
     * while currentPhase is 17. Each flag in the listed group drops trackedPiece when it becomes
     * true; clearing those flags has no effect, and other flags are ignored.
     */
    public final void onStateChange(int flagId, boolean value, boolean previous) throws IOException {
        switch (flagId) {
            case 0x20:
                if (currentPhase == 17 && value != previous && value) {
                    setDirectionPair(activePiece, (byte) 0, 0, time);
                }
                return;
            case 0x0c:
            case 0x1a:
            case 0x36:
            case 0x42:
            case 0x48:
            case 0x51:
            case 0x55:
            case 0x57:
            case 0x58:
            case 0x5a:
            case 0x5b:
                if (value) {

                    trackedPiece = null;
                    return;
                }
                return;
        }

    }


    /**
     * Forwards list changes to screen 1001 and does nothing when that screen is not open. Changes
     * 3 and 4 both refresh the selection, 2 clears the list and 1 shows the given items.
     */
    public final void onSequenceChange(ItemList items, byte change) throws IOException {
        MediaScreen screen = (MediaScreen) ((GameCanvas) this.renderer).findScreen(1001);
        if (screen == null) {
            return;
        }
        switch (change) {
            case 4:
                screen.refreshSelection();
                return;
            case 3:
                screen.refreshSelection();
                return;
            case 2:
                screen.clearList();
                return;
            case 1:
                screen.showList(items);
                return;
            default:
                return;
        }
    }

    /**
     * Maps a hash id to a group and entry for readTileData. Each id has a fixed entry in group 188
     * or 189, and some of them match hashes used elsewhere in this class, such as the type checked
     * in moveSprite.
     */
    public final DataInputStream openResource(int id) throws IOException {

        int group = -1;

        int entry = -1;

        switch (id) {
            case -2124883900:
                group = 188;
                entry = 3;
                break;
            case -2100702537:
                group = 188;
                entry = 12;
                break;
            case -2036358685:
                group = 189;
                entry = 3;
                break;
            case -2020480308:
                group = 189;
                entry = 0;
                break;
            case -1973727327:
                group = 189;
                entry = 14;
                break;
            case -1949789749:
                group = 189;
                entry = 13;
                break;
            case -1815913618:
                group = 188;
                entry = 16;
                break;
            case -1797241655:
                group = 188;
                entry = 32;
                break;
            case -1590976273:
                group = 189;
                entry = 28;
                break;
            case -1539030588:
                group = 189;
                entry = 41;
                break;
            case -1505037684:
                group = 188;
                entry = 37;
                break;
            case -1468054223:
                group = 189;
                entry = 39;
                break;
            case -1378696033:
                group = 189;
                entry = 33;
                break;
            case -1309469864:
                group = 189;
                entry = 4;
                break;
            case -1288748182:
                group = 188;
                entry = 36;
                break;
            case -1152854882:
                group = 188;
                entry = 41;
                break;
            case -1125470992:
                group = 188;
                entry = 35;
                break;
            case -1087246963:
                group = 189;
                entry = 21;
                break;
            case -1054913993:
                group = 188;
                entry = 4;
                break;
            case -1037415179:
                group = 188;
                entry = 28;
                break;
            case -1012610909:
                group = 189;
                entry = 12;
                break;
            case -995070609:
                group = 188;
                entry = 2;
                break;
            case -886956015:
                group = 188;
                entry = 44;
                break;
            case -869587791:
                group = 188;
                entry = 1;
                break;
            case -861241617:
                group = 188;
                entry = 30;
                break;
            case -852606780:
                group = 188;
                entry = 7;
                break;
            case -723033251:
                group = 189;
                entry = 31;
                break;
            case -711651846:
                group = 189;
                entry = 20;
                break;
            case -709570442:
                group = 188;
                entry = 9;
                break;
            case -652737603:
                group = 188;
                entry = 8;
                break;
            case -593761524:
                group = 188;
                entry = 33;
                break;
            case -475418655:
                group = 188;
                entry = 13;
                break;
            case -413974393:
                group = 188;
                entry = 34;
                break;
            case -386962727:
                group = 189;
                entry = 27;
                break;
            case -386032406:
                group = 189;
                entry = 22;
                break;
            case -332776709:
                group = 189;
                entry = 19;
                break;
            case -291974428:
                group = 188;
                entry = 38;
                break;
            case -287236885:
                group = 188;
                entry = 25;
                break;
            case -228189689:
                group = 189;
                entry = 6;
                break;
            case -163952752:
                group = 189;
                entry = 7;
                break;
            case -153710867:
                group = 189;
                entry = 2;
                break;
            case -92099633:
                group = 188;
                entry = 24;
                break;
            case -86486997:
                group = 189;
                entry = 32;
                break;
            case -81686917:
                group = 189;
                entry = 43;
                break;
            case -66404678:
                group = 188;
                entry = 20;
                break;
            case -47247768:
                group = 188;
                entry = 5;
                break;
            case 45912063:
                group = 188;
                entry = 22;
                break;
            case 119327103:
                group = 189;
                entry = 15;
                break;
            case 131387852:
                group = 189;
                entry = 30;
                break;
            case 150034435:
                group = 188;
                entry = 10;
                break;
            case 189275240:
                group = 189;
                entry = 40;
                break;
            case 229101261:
                group = 188;
                entry = 15;
                break;
            case 328704975:
                group = 189;
                entry = 24;
                break;
            case 351396284:
                group = 188;
                entry = 31;
                break;
            case 514988460:
                group = 189;
                entry = 23;
                break;
            case 519411657:
                group = 188;
                entry = 26;
                break;
            case 573883395:
                group = 189;
                entry = 26;
                break;
            case 574719268:
                group = 188;
                entry = 42;
                break;
            case 714078572:
                group = 189;
                entry = 34;
                break;
            case 746574969:
                group = 189;
                entry = 11;
                break;
            case 802968516:
                group = 189;
                entry = 5;
                break;
            case 824219192:
                group = 188;
                entry = 39;
                break;
            case 856764515:
                group = 189;
                entry = 10;
                break;
            case 857940342:
                group = 189;
                entry = 18;
                break;
            case 881027093:
                group = 188;
                entry = 14;
                break;
            case 886354394:
                group = 189;
                entry = 37;
                break;
            case 986060119:
                group = 189;
                entry = 38;
                break;
            case 989846864:
                group = 188;
                entry = 19;
                break;
            case 1044304463:
                group = 189;
                entry = 42;
                break;
            case 1095923720:
                group = 189;
                entry = 36;
                break;
            case 1130659174:
                group = 188;
                entry = 23;
                break;
            case 1167148290:
                group = 188;
                entry = 27;
                break;
            case 1170496976:
                group = 189;
                entry = 8;
                break;
            case 1239926968:
                group = 189;
                entry = 9;
                break;
            case 1303881929:
                group = 188;
                entry = 18;
                break;
            case 1353306893:
                group = 189;
                entry = 29;
                break;
            case 1360806094:
                group = 188;
                entry = 21;
                break;
            case 1369025886:
                group = 188;
                entry = 0;
                break;
            case 1422597005:
                group = 188;
                entry = 45;
                break;
            case 1430697394:
                group = 188;
                entry = 43;
                break;
            case 1461910943:
                group = 189;
                entry = 16;
                break;
            case 1680236498:
                group = 188;
                entry = 6;
                break;
            case 1727775035:
                group = 188;
                entry = 40;
                break;
            case 1787985042:
                group = 189;
                entry = 1;
                break;
            case 1844882245:
                group = 189;
                entry = 17;
                break;
            case 1886762783:
                group = 189;
                entry = 35;
                break;
            case 1903537310:
                group = 188;
                entry = 11;
                break;
            case 1936622897:
                group = 189;
                entry = 25;
                break;
            case 2110601794:
                group = 188;
                entry = 17;
                break;
            case 2146321141:
                group = 188;
                entry = 29;
                break;
        }


        // Ids not listed reach readTileData with group and entry both -1.
        return super.readTileData(group, entry);

    }


    /**
     * Only the low five bits decide, so bit 0x20, which isWalkable and isBlockedTile rely on, is
     * ignored here. Every value from 0 to 31 is listed in one of the two groups.
     */
    public final boolean canEnter(byte tile) {


        byte type = (byte) (tile & 0x1f);
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 26:
            case 30:
            case 31:
                return false;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 23:
            case 24:
            case 25:
            case 27:
            case 28:
            case 29:
                return true;
        }


        return false;
    }


    /**
     * True when the target tile lies within the board's range for rangeKind, is not the entity's
     * own tile, and has bit 0x40 or is of type 12 or 13. When needsClearPath is set the line to it
     * must also be open.
     */
    private static boolean canSeeTarget(Entity entity, int rangeKind, int targetX, int targetY, boolean needsClearPath) {

        Board board = (Board) entity.world;

        int range = board.getSize(rangeKind);

        int rangeSquared = range * range;

        byte fromX = entity.tileCol;

        byte fromY = entity.tileRow;

        int dx = targetX - fromX;
        int dy = targetY - fromY;
        if (dx == 0 && dy == 0) {
            return false;
        }
        // Ranges are compared squared: a range of 3 gives 9, so an offset of (2,2) at 8 is inside
        // and (3,1) at 10 is outside.
        if ((dx * dx) + (dy * dy) > rangeSquared) {
            return false;
        }

        // hasClearPath is evaluated first, so it runs and updates crossedBlocker even when
        // needsClearPath is false.
        if (!board.hasClearPath(fromX, fromY, targetX, targetY) && needsClearPath) {
            return false;
        }
        byte cell = board.getCellFlag(targetX, targetY);

        byte type = (byte) (cell & 0x1f);
        if ((cell & 0x40) != 0 || type == 13 || type == 12) {
            return true;
        }


        return false;
    }

}
