/*
 * Board is a TileMap subclass that holds one level's play state and a set of static handlers, each
 * of which reaches that state through the board of the entity it is given. Moving pieces go
 * through moveInSegments, which calls stepPieceMovement once per segment. stepPieceMovement moves
 * the piece and removes it when it runs out of range, lands on a solid tile or overlaps another
 * piece; some piece types then call revealAroundPiece to send events and spawn effects over the
 * tiles around them. The remaining handlers set flags, counters, phases and music tracks, and post
 * byte-coded events to activePiece or to an entity found by key or type, storing targetPiece
 * first. The static Offset and Rect objects are shared scratch space, so their contents only mean
 * something inside the call that last wrote them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Because the handlers below cast an entity's board to this class, their flag, counter, phase,
 * event and lookup calls all act on one shared instance per level.
 */
public final class Board extends TileMap {

    /**
     * It is cast to GameCanvas to get random numbers and is also used for music: every handler
     * that plays a track sets its looping field first.
     */
    public Host renderer;
    public boolean active;
    public boolean isFinished;
    public boolean active2;
    public boolean paused2;
    public boolean dirty;

    /**
     * Only computeStepCost's first class branch assigns this field, so the other branch reads
     * whatever entity an earlier call left here.
     */
    public Entity currentTarget;
    public boolean hasTarget;
    public int levelNumber;
    public int moveCount;
    public boolean isSelecting;
    public int lastTileIndex;
    public int levelIndex;
    public boolean isDefeated;
    public int energy;
    public int actionCode;
    public boolean hasKey;
    public boolean fresh;
    public long elapsedTime;
    public int pieceCount;
    /**
     * This entity receives most of the byte-coded events the handlers post, and applyTimerBonus
     * reads its properties directly, so it must be non-null when those handlers run.
     */
    public Entity activePiece;
    /**
     * Every handler that assigns this field does so before it posts its event, so the new target
     * is already stored when postEvent runs.
     */
    public Entity targetPiece;
    /**
     * removeSlotAndAdvance clears entries here by a caller-supplied index, so that index must lie
     * within the array.
     */
    public Entity[] boardSlots;

    public int cameraMinX;
    public int cameraX;
    public int cameraY;
    public int actionTimer;
    public boolean isBlocked;
    public boolean finished;
    public boolean flagZ;
    public boolean locked;
    public boolean flagAB;
    public boolean flagAC;
    public boolean flagAD;
    public boolean armed;
    public boolean aligned;
    /**
     * computeStepCost reads each row as a base cost followed by a cost per unit, and picks the row
     * from a piece property, so every value that property can hold needs a row.
     */
    public int[][] costTable;
    public static Offset idleTableA = new Offset();
    public static Offset bullets = new Offset();
    public static Rect blockers = new Rect();
    public static Rect drawFrame = new Rect();
    public static LevelSlot hitResult;
    public static final int[] flagMasks = {15728644, 8, 16, 2, 0};

    public static Offset applyEffects = new Offset();
    public static Offset defendTable = new Offset();
    public static Offset clearPassages;
    public static Offset floorPoint;
    public static Rect animTimer;
    public static final int[] FRAME_TABLE;
    public static final int[][] directionOffsets;
    public static Offset advanceStep;
    public static Offset exitPoint;
    public static Offset checkGoal;
    public static Offset idleTableB;
    /**
     * Scratch point that revealAroundPiece rewrites for every tile it visits; it holds nothing
     * once that loop ends.
     */
    public static Offset cursorVector;
    /**
     * After stepPieceMovement runs, this refers to the moving entity's own position object, so a
     * write through it moves that entity.
     */
    public static Offset cameraPosition;
    /**
     * Holds a piece's position from before its current step; impact effects spawn from it even
     * after the piece has been removed.
     */
    public static Offset clearFlags;
    /**
     * Scratch rectangle that drawPieceInfo refills before each drawBox call.
     */
    public static Rect clipRect;

    /**
     * Covers the 3×3 tiles centred on the piece. It sends event 8 to every other flagged entity in
     * those tiles and spawns one effect at a random point in each tile, then spawns one more
     * effect a tile left of and below the piece.
     */
    private static void revealAroundPiece(Entity self, int stateInfo) throws IOException {
        int value = self.getProperty(0);
        int left = self.tileX - 1;
        int top = self.tileY - 1;
        int right = self.tileX + 2;
        int bottom = self.tileY + 2;
        Board board = (Board)self.board;
        // A piece whose property 0 is 3 spawns effect 11 per tile; every other piece spawns effect
        // 2.
        int offset = value == 3 ? 11 : 2;
        // right and bottom are exclusive bounds, so i and j each take three values, from one tile
        // before the piece to one tile after it.
        for (int i = left; i < right; ++i) {
            for (int j = top; j < bottom; ++j) {
                Entity entry = null;
                while ((entry = board.nextEntityAt(i, j, entry)) != null) {
                    // The piece itself is never sent the event, and an entity receives it only if
                    // it has at least one of the bits in the mask.
                    if (entry != self && (entry.flags & 458752) != 0) {
                        TileMap.sendSpriteEvent(self, entry, (byte)8, stateInfo);
                    }
                }
                // A tile's fixed-point coordinate minus half a unit, plus a random value below one
                // unit, gives a point within half a tile of that coordinate. For tile 3 this is
                // 3.0 − 0.5 + r, which is between 2.5 and just under 3.5.
                cursorVector.x = GameCanvas.intToFixed(i) - 32768;
                cursorVector.x += ((GameCanvas)board.renderer).randomBelow(65536);
                cursorVector.y = GameCanvas.intToFixed(j) - 32768;
                cursorVector.y += ((GameCanvas)board.renderer).randomBelow(65536);
                cursorVector.z = 0;
                advanceSpriteFrom(self, cursorVector, offset, stateInfo);
            }
        }
        // This runs once, outside both loops, so effect 12 appears exactly once per reveal,
        // whatever the 3×3 loop found.
        idleTableB.set(self.getX() - 65536, self.getY() + 65536, 0);
        advanceSpriteFrom(self, idleTableB, 12, stateInfo);
    }

    /**
     * Cost of one step for a piece: (base + unit value × per-unit cost), doubled in one flagged
     * case. The table row comes from property 3 or property 6, depending on the piece's class.
     */
    private int computeStepCost(Entity self) {
        int idx = 0;
        int v1 = self.info.classId;
        int v2 = 1;
        // Only this branch updates currentTarget, from link 0. The second branch and the default
        // branch (row 0) depend on a target stored earlier, and the lines below dereference it.
        if (v1 == 2146321141) {
            idx = self.getProperty(3);
            currentTarget = self.getLink(0);
        } else if (v1 == -520539526) {
            idx = self.getProperty(6);
        }

        int baseCost = costTable[idx][0];

        int v3;
        // The row index also decides which target property is used as the unit value: property 1
        // when directionOf gives 1, otherwise property 2.
        if (directionOf(idx) == 1) {
            v3 = currentTarget.getProperty(1);
        } else {
            v3 = currentTarget.getProperty(2);
        }

        // v2 stays 1 unless the target has this type id and board flag 2 is set.
        if (currentTarget.info.typeId == -869587791 &&
            isFlagSet(2)) {
            v2 = 2;
        }

        // With the row {10, 3} and a unit value of 4 this returns 10 + 4·3 = 22, or 44 when
        // doubled.
        return (baseCost + v3 * costTable[idx][1]) * v2;
    }

    /**
     * A zero value skips the dispatch, so callers can pass a raw flag or property without testing
     * it first.
     */
    private static void applyIfFlagged(Entity self, int stateInfo, int value) {
        if (value != 0) {
            dispatchAction(self, stateInfo);
        }
    }

    // Splits a move longer than one tile into several smaller steps.
    private static void moveInSegments(Entity self, int delta, int dt, Object unused) throws IOException {
        // A piece removed before the call gets no movement at all, not even one short step.
        if (self.isRemoved()) {
            return;
        }
        // Per-axis displacement for this frame. Only the larger axis decides whether the move is
        // split, so a diagonal move counts its longer component.
        int vx = GameCanvas.fixedMul(self.getProperty(1), dt);
        int vy = GameCanvas.fixedMul(self.getProperty(2), dt);
        int vDist = Math.max(Math.abs(vx), Math.abs(vy));
        if (vDist > 65536) {
            // Adding one unit before taking the whole part gives one more segment than the whole
            // number of tiles: a distance of 2.5 tiles gives wholePart(3.5) = 3 segments, and
            // exactly 1.0 tile never gets here because the test is strict.
            int segments = GameCanvas.wholePart(vDist + 65536);
            int timePerStep = GameCanvas.fixedDiv(dt, GameCanvas.intToFixed(segments));
            int distPerStep = GameCanvas.wholePart(GameCanvas.fixedMul(timePerStep, 65536000));
            // Each segment gets an equal share of dt. The first segment's stamp starts distPerStep
            // × segments before delta and grows by distPerStep each time, so with 3 segments the
            // stamps are delta − 3d, delta − 2d and delta − d.
            int offset = delta - distPerStep * segments;
            for (int i = 0; i < segments; ++i) {
                stepPieceMovement(self, offset, timePerStep);
                // A segment can remove the piece through a hit or range check, and the remaining
                // segments must not move a removed piece.
                if (self.isRemoved()) {
                    return;
                }
                offset += distPerStep;
            }
        } else {
            stepPieceMovement(self, delta, dt);
        }
    }

    /**
     * Paints the piece's sprite 25 pixels above an anchor at half a tile right of and half a tile
     * above its screen position. The sprite is raised further by the piece's height. In one case a
     * 4×4 grey box is also drawn at the unraised anchor.
     */
    private static void drawPieceInfo(Entity self, Object mapObj) {
        TileMap board = (Board)self.board;
        Painter painter = (Painter)mapObj;
        int x = self.screenX + (board.tileWidth >> 1);
        int nominal_y = self.screenY - (board.tileHeight >> 1);
        Sprite sprite = self.getSprite(0);
        int type = self.getProperty(0);
        int y = nominal_y;
        // A height of zero leaves the sprite at the anchor. Otherwise the height is scaled in
        // fixed point and converted to pixels before being subtracted, so a greater height draws
        // the sprite higher on screen.
        if (self.getHeight() != 0) {
            int height = GameCanvas.fixedMul(self.getHeight(), 1400026);
            y -= GameCanvas.fixedToInt(height);
        }
        // Both branches paint the sprite at the same spot. The box is added only when the sprite
        // has no animation (id −1) or the piece is type 5, and its centre stays at nominal_y, so
        // it shows the piece's ground point however high the sprite is drawn.
        if (sprite.animationId != -1 && type != 5) {
            sprite.paint(painter, x, y - 25);
        } else {
            sprite.paint(painter, x, y - 25);
            clipRect.set(x - 2, nominal_y - 2, 4, 4);
            painter.drawBox(clipRect, 4210752);
        }
    }

    /**
     * Moves the piece by its velocity times deltaTime, then checks, in this order, range, tile
     * bounds and solidity, and overlap with the other pieces of its group. Any of these can remove
     * the piece. The sprite animation is advanced last, whether or not the piece was removed.
     */
    private static void stepPieceMovement(Entity self, int stateInfo, int deltaTime) throws IOException {
        int pieceType = self.getProperty(0);
        int v4 = 0;
        // Only types 3 and 4 reveal the area around them when they stop; the other types are just
        // removed.
        if (pieceType == 3 || pieceType == 4) {
            v4 = 1;
        }
        // Assigning the reference rather than copying makes the two additions below write straight
        // into the piece's position.
        cameraPosition = self.position;
        clearFlags.copyFrom(cameraPosition);
        cameraPosition.x += GameCanvas.fixedMul(self.getProperty(1), deltaTime);
        cameraPosition.y += GameCanvas.fixedMul(self.getProperty(2), deltaTime);
        int v6 = self.getProperty(8);
        // A nonzero property 8 sets the height on a parabola over the time since property 9. With
        // t taken from that time, z = constant + v6·t − k·t², so the piece rises and then falls,
        // and v6 sets how steep the rise is.
        if (v6 != 0) {
            int v7 = GameCanvas.fixedMul(GameCanvas.intToFixed(stateInfo - self.getProperty(9)), 66);
            int v8 = GameCanvas.fixedMul(v7, v7);
            cameraPosition.z = 116523 + GameCanvas.fixedMul(v6, v7) + GameCanvas.fixedMul(-107042, v8);
        }
        int v9 = self.getProperty(6);
        // Property 6 is a limit on the squared distance from the start point in properties 4 and
        // 5. Comparing squared values avoids a square root: a limit of 4.0 removes the piece once
        // it is 2 tiles away.
        if (v9 != 0) {
            int v10 = self.getX() - self.getProperty(4);
            int v11 = self.getY() - self.getProperty(5);
            int v12 = GameCanvas.fixedMul(v10, v10) + GameCanvas.fixedMul(v11, v11);
            if (v12 >= v9) {
                if (v4 != 0) {
                    revealAroundPiece(self, stateInfo);
                }
                // After removal the tile is still updated, but the isRemoved check below skips the
                // solid-tile and overlap tests for this piece.
                self.remove();
            }
        }
        byte oldTileX = self.tileX;
        byte oldTileY = self.tileY;
        self.updateTile();
        if (!self.isRemoved()) {
            Board board = (Board)self.board;
            // A piece that enters a solid tile is removed. Types 0 and 1 also leave an effect at
            // their position from before the move, taken from clearFlags, because their new
            // position is inside the solid tile.
            if (board.isSolidTile(self.tileX, self.tileY)) {
                if (v4 != 0) {
                    revealAroundPiece(self, stateInfo);
                }
                self.remove();
                if (pieceType == 0 || pieceType == 1) {
                    advanceSpriteFrom(self, clearFlags, 1, stateInfo);
                }
            } else {
                byte newTileX = self.tileX;
                byte newTileY = self.tileY;
                // The overlap tests run only inside the board bounds; a piece that is out of
                // bounds just keeps moving.
                if (board.isInBounds(newTileX, newTileY)) {
                    Entity collisionEntity = self.getLink(0);
                    boolean moved = newTileX != oldTileX || newTileY != oldTileY;

                    // The low five bits of the tile value give its kind, and kind 13 sets property
                    // 7 on the piece, which the special-kind test below reads.
                    if ((byte)(board.tileAt(newTileX, newTileY) & 31) == 13) {
                        self.setProperty(7, 1);
                    }
                    ListNode node = self.group.pieces.head;
                    while (node != null) {
                        Entity other = (Entity)node;
                        // The other piece must cover the new tile. Horizontally it spans tileX up
                        // to tileX + spanX − 1; vertically it spans upward from tileY to tileY −
                        // spanY + 1. The linked entity in link 0 and the piece itself are never
                        // hit.
                        if (other != self &&
                            other != collisionEntity &&
                            (other.flags & 393216) != 0 &&
                            other.tileX <= newTileX &&
                            other.tileX + other.spanX > newTileX &&
                            other.tileY >= newTileY &&
                            other.tileY - other.spanY < newTileY) {
                            boolean collide = false;
                            // One flag bit makes the piece collide on every frame. Without it, a
                            // piece can only collide on the frame it enters a new tile.
                            if ((other.flags & 131072) != 0) {
                                collide = true;
                            } else if (moved) {
                                // This class blocks by chance: property 3 is a percentage, so with
                                // 30 the piece collides when randomBelow(100) returns 0 to 29,
                                // which is 30 rolls out of 100.
                                if (other.info.classId == -710943524) {
                                    int threshold = other.getProperty(3);
                                    int roll = ((GameCanvas) board.renderer).randomBelow(100);
                                    collide = roll < threshold;
                                }
                                // A tile change that does not cause a collision still sets
                                // property 7, so a later hit on a special-kind piece will check
                                // its property 62.
                                if (!collide) {
                                    self.setProperty(7, 1);
                                }
                            }
                            if (collide) {
                                // Types 3 and 4 reveal the area and stop at their first collision;
                                // they skip the special-kind test and never send the direct hit
                                // event.
                                if (v4 != 0) {
                                    revealAroundPiece(self, stateInfo);
                                    self.remove();
                                    break;
                                }
                                boolean skip = true;
                                // skip starts true, which means the piece sends event 8 and is
                                // removed. For a special kind with property 7 set, that happens
                                // only when the other piece's property 62 is zero; without
                                // property 7 set, it always happens.
                                if (isSpecialKind(other)) {
                                    if (self.getProperty(7) != 0) {
                                        skip = other.getProperty(62) == 0;
                                    }
                                } else if (pieceType == 0 || pieceType == 1) {
                                    // Types 0 and 1 make these two classes spawn an effect from
                                    // the pre-move point when the class's property 2 is nonzero.
                                    // The hit itself still goes ahead because skip stays true.
                                    boolean shouldAdvance = false;
                                    int otherType = other.info.classId;
                                    if (otherType == -710943524) {
                                        shouldAdvance = other.getProperty(2) != 0;
                                    } else if (otherType == 231135088) {
                                        shouldAdvance = other.getProperty(2) != 0;
                                    }
                                    if (shouldAdvance) {
                                        advanceSpriteFrom(other, clearFlags, 1, stateInfo);
                                    }
                                }
                                // The break ends the scan at the first piece that takes the hit,
                                // so one moving piece never hits two pieces in the same step.
                                if (skip) {
                                    TileMap.sendSpriteEvent(self, other, (byte)8, stateInfo);
                                    self.remove();
                                    break;
                                }
                            }
                        }
                        node = node.next;
                    }
                }
            }
        }
        // When sprite.update returns true the method stops there. Otherwise a finished animation
        // on a type 2 piece switches to animation 8.
        if (self.isAnimated()) {
            Sprite sprite = self.getSprite(0);
            if (sprite.update(stateInfo)) {
                return;
            }
            if (sprite.isDone()) {
                if (pieceType == 2) {
                    sprite.setAnimation(8, 0);
                }
            }
        }
    }

    /**
     * Walks every entity in every piece list and calls startEscape on those with one of the listed
     * type ids, a positive property 3, and both property 20 and property 66 equal to zero.
     */
    private void advanceTypedPieces(int stateInfo) throws IOException {
        ListNode node1 = pieceLists.head;
        while (node1 != null) {
            PieceList pieceList = (PieceList)node1;
            ListNode node2 = pieceList.pieces.head;
            while (node2 != null) {
                Entity entity = (Entity)node2;
                int typeId = entity.info.typeId;
                if ((typeId == -47247768 ||
                    typeId == 1680236498 ||
                    typeId == -852606780 ||
                    typeId == -652737603 ||
                    typeId == -709570442 ||
                    typeId == 150034435 ||
                    typeId == 1903537310 ||
                    typeId == -2100702537) &&
                    entity.getProperty(3) > 0 &&
                    entity.getProperty(20) == 0 &&
                    entity.getProperty(66) == 0) {
                    startEscape(entity, stateInfo);
                }
                node2 = node2.next;
            }
            node1 = node1.next;
        }
    }

    /**
     * Uses the same type and property filter as advanceTypedPieces. applyCostStep,
     * applyCostStepAndStop and advanceFlagFive call this version.
     */
    private void advanceTypedPiecesAgain(int stateInfo) throws IOException {
        ListNode node1 = pieceLists.head;
        while (node1 != null) {
            PieceList pieceList = (PieceList)node1;
            ListNode node2 = pieceList.pieces.head;
            while (node2 != null) {
                Entity entity = (Entity)node2;
                int typeId = entity.info.typeId;
                if ((typeId == -47247768 ||
                    typeId == 1680236498 ||
                    typeId == -852606780 ||
                    typeId == -652737603 ||
                    typeId == -709570442 ||
                    typeId == 150034435 ||
                    typeId == 1903537310 ||
                    typeId == -2100702537) &&
                    entity.getProperty(3) > 0 &&
                    entity.getProperty(20) == 0 &&
                    entity.getProperty(66) == 0) {
                    startEscape(entity, stateInfo);
                }
                node2 = node2.next;
            }
            node1 = node1.next;
        }
    }

    /**
     * First posts event 9 to the first entity with this type id, then runs the same escape pass as
     * advanceTypedPieces.
     */
    private void resetAndAdvancePieces(int stateInfo) throws IOException {
        Entity entity = findNextInRow(-869587791, (Entity)null);
        // dispatchByte reads the entity's board, so an entity of this type must exist. It receives
        // 0 rather than stateInfo as the event's last argument.
        dispatchByte(entity, 9, 0);
        ListNode node1 = pieceLists.head;
        while (node1 != null) {
            PieceList pieceList = (PieceList)node1;
            ListNode node2 = pieceList.pieces.head;
            while (node2 != null) {
                Entity e = (Entity)node2;
                int typeId = e.info.typeId;
                if ((typeId == -47247768 ||
                    typeId == 1680236498 ||
                    typeId == -852606780 ||
                    typeId == -652737603 ||
                    typeId == -709570442 ||
                    typeId == 150034435 ||
                    typeId == 1903537310 ||
                    typeId == -2100702537) &&
                    e.getProperty(3) > 0 &&
                    e.getProperty(20) == 0 &&
                    e.getProperty(66) == 0) {
                    startEscape(e, stateInfo);
                }
                node2 = node2.next;
            }
            node1 = node1.next;
        }
    }

    private static void enableYFlag(Entity self) {
        Board board = (Board)self.board;
        board.isFinished = true;
    }

    private static void enableZFlag(Entity self) {
        Board board = (Board)self.board;
        board.setCounter(45, 1);
        board.active2 = true;
    }

    private static void enableZFlagAgain(Entity self) {
        Board board = (Board)self.board;
        board.setCounter(45, 1);
        board.active2 = true;
    }

    /**
     * Looks up the keyed entity, sets flag 63 and then seals that entity's tile. The lookup is
     * made on the caller's board, not on this instance.
     */
    private void activatePieceById(Entity caller, int stateInfo) throws IOException {
        TileMap board = (Board)caller.board;
        Entity e = board.findSpriteByKey(-1290931987);
        board.setFlag(63, true);
        sealTile(e);
    }

    /**
     * Flag 73 decides which event the active piece receives: 6 when the flag is set, 8 when it is
     * not.
     */
    private static void advanceWithFallback(Entity self, int stateInfo) throws IOException {
        Board board = (Board)self.board;
        if (board.testFlag((byte)73)) {
            board.postEvent(board.activePiece, (byte)6, 0, stateInfo);
        } else {
            board.postEvent(board.activePiece, (byte)8, 0, stateInfo);
        }
    }

    /**
     * The target is stored before event 5 is posted, so it is already in place when postEvent
     * runs.
     */
    private static void setTargetAndAdvance(Entity self, int stateInfo) throws IOException {
        Board board = (Board)self.board;
        Entity candidate = board.findSpriteByKey(-130018065);
        board.targetPiece = candidate;
        board.postEvent(board.activePiece, (byte)5, 0, stateInfo);
    }

    private static void advanceSeven(Entity self, int stateInfo) throws IOException {
        Board board = (Board)self.board;
        board.postEvent(board.activePiece, (byte)7, 0, stateInfo);
    }

    private static void advanceSevenAlt(Entity self, int stateInfo) throws IOException {
        Board board = (Board)self.board;
        board.postEvent(board.activePiece, (byte)7, 0, stateInfo);
    }

    private static void resetState(Entity self) {
        Board board = (Board)self.board;
        board.refreshState();
    }

    private static void selectAndRecord(Entity self, int stateInfo) throws IOException {
        advanceFlagSet(self, true, stateInfo);
    }

    /**
     * Posts event 0 to the first entity of one of two types. Counter 32 must be strictly greater
     * than counter 31 to switch to the second type, so with counters 5 and 3 the second type is
     * chosen, and a tie keeps the first.
     */
    private static void advanceBestPiece(Entity self, int stateInfo) throws IOException {
        TileMap board = (Board)self.board;
        Entity e1 = board.findNextInRow(-1539030588, null);
        if (board.getCounter(32) > board.getCounter(31)) {
            Entity e2 = board.findNextInRow(1044304463, null);
            e1 = e2;
        }
        board.postEvent(e1, (byte)0, 0, stateInfo);
    }

    /**
     * Phase −1 is set before the music changes: looping is turned off, then track 18 is started.
     */
    private static void resetWeights(Entity self) throws IOException {
        Board board = (Board)self.board;
        board.setPhase(-1);
        board.renderer.looping = false;
        board.renderer.playTrack(18, true, 1);
    }

    private static void runZPhase(Entity self, int stateInfo) throws IOException {
        Board board = (Board)self.board;
        board.advanceTypedPieces(stateInfo);
    }

    /**
     * Same escape pass as runZPhase, then the calling entity is moved to state 4.
     */
    private static void runZPhaseAndStop(Entity self, int stateInfo) throws IOException {
        Board board = (Board)self.board;
        board.advanceTypedPieces(stateInfo);
        self.setState((byte)4);
    }

    /**
     * With flag 3 set it runs the escape pass and posts event 3 to itself, which is the flag that
     * checkCompletionFlag sets; without it, event 18 goes to the active piece.
     */
    private static void advanceIfFlagB(Entity self, int stateInfo) throws IOException {
        Board board = (Board)self.board;
        if (board.testFlag((byte)3)) {
            board.advanceTypedPieces(stateInfo);
            board.postEvent(self, (byte)3, 0, stateInfo);
        } else {
            board.postEvent(board.activePiece, (byte)18, 0, stateInfo);
        }
    }

    /**
     * Sets flag 3, which advanceIfFlagB tests, and moves the board to phase 2.
     */
    private static void checkCompletionFlag(Entity self) throws IOException {
        Board board = (Board)self.board;
        board.setFlag(3, true);
        board.setPhase(2);
    }

    /**
     * Event 15 is posted only while flag 82 is clear; setTypeEightCounters sets that flag.
     */
    private static void advanceUnlessFlag82(Entity self, int stateInfo) throws IOException {
        Board board = (Board)self.board;
        if (!board.testFlag((byte)82)) {
            board.postEvent(board.activePiece, (byte)15, 0, stateInfo);
        }
    }

    private static void enableYFlagAlt(Entity self) {
        Board board = (Board)self.board;
        board.isFinished = true;
    }

    private static void applyCostStep(Entity self, int stateInfo) throws IOException {
        Board board = (Board)self.board;
        board.advanceTypedPiecesAgain(stateInfo);
    }

    /**
     * Same pass as applyCostStep, after which the calling entity is moved to state 1.
     */
    private static void applyCostStepAndStop(Entity self, int stateInfo) throws IOException {
        Board board = (Board)self.board;
        board.advanceTypedPiecesAgain(stateInfo);
        self.setState((byte)1);
    }

    /**
     * Works like advanceIfFlagB but tests flag 5, which setBoardFour sets: on success it posts
     * event 0 to itself, and otherwise event 3 to the active piece.
     */
    private static void advanceFlagFive(Entity self, int stateInfo) throws IOException {
        Board board = (Board)self.board;
        if (board.testFlag((byte)5)) {
            board.advanceTypedPiecesAgain(stateInfo);
            board.postEvent(self, (byte)0, 0, stateInfo);
        } else {
            board.postEvent(board.activePiece, (byte)3, 0, stateInfo);
        }
    }

    private static void setBoardFour(Entity self) throws IOException {
        Board board = (Board)self.board;
        board.setFlag(5, true);
        board.setPhase(4);
    }

    /**
     * The escape pass runs before the phase is set to −1.
     */
    private static void resetAndAdvanceFrom(Entity self, int stateInfo) throws IOException {
        Board board = (Board)self.board;
        board.resetAndAdvancePieces(stateInfo);
        board.setPhase(-1);
    }

    private static void resetTo(Entity unused, int stateInfo) throws IOException {
        Board board = (Board)unused.board;
        board.resetAndAdvancePieces(stateInfo);
    }

    private static void resetToAndEnd(Entity unused, int stateInfo) throws IOException {
        Board board = (Board)unused.board;
        board.resetAndAdvancePieces(stateInfo);
        board.setPhase(-1);
    }

    /**
     * The flag index comes from the second argument, so whoever calls this chooses the flag.
     */
    private static void dispatchBoolTrue(Entity unused, int stateInfo) throws IOException {
        unused.board.setFlag(stateInfo, true);
    }

    private static void dispatchBoolFalse(Entity unused, int stateInfo) throws IOException {
        unused.board.setFlag(stateInfo, false);
    }

    /**
     * Posts the event to the entity itself. codeValue is narrowed to a byte, so only its low eight
     * bits are kept.
     */
    private static void dispatchByte(Entity unused, int codeValue, int stateInfo) throws IOException {
        unused.board.postEvent(unused, (byte)codeValue, 0, stateInfo);
    }

    /**
     * The two halves are masked separately, so both are unsigned in 0..65535. For 0x00030005, val1
     * is 5 and val2 is 3.
     */
    private static void dispatchPacked(Entity unused, int packed) {
        Board board = (Board)unused.board;
        int val1 = packed & 0xFFFF;
        int val2 = (packed >> 16) & 0xFFFF;
        board.setCoordinates(val1, val2);
    }

    /**
     * Each boost handler sets its own flag, sets aligned, turns looping on and then starts its own
     * track. This one sets finished and plays track 11.
     */
    private static void enableBoostOne(Entity unused) throws IOException {
        Board board = (Board)unused.board;
        board.finished = true;
        board.aligned = true;
        board.renderer.looping = true;
        board.renderer.playTrack(11, true, 1);
    }

    private static void enableBoostTwo(Entity self) throws IOException {
        Board board = (Board)self.board;
        board.flagZ = true;
        board.aligned = true;
        board.renderer.looping = true;
        board.renderer.playTrack(15, true, 1);
    }

    private static void enableBoostThree(Entity self) throws IOException {
        Board board = (Board)self.board;
        board.locked = true;
        board.aligned = true;
        board.renderer.looping = true;
        board.renderer.playTrack(12, true, 1);
    }

    private static void enableBoostFour(Entity self) throws IOException {
        Board board = (Board)self.board;
        board.flagAB = true;
        board.aligned = true;
        board.renderer.looping = true;
        board.renderer.playTrack(17, true, 1);
    }

    private static void enableBoostFive(Entity self) throws IOException {
        Board board = (Board)self.board;
        board.flagAC = true;
        board.aligned = true;
        board.renderer.looping = true;
        board.renderer.playTrack(13, true, 1);
    }

    private static void enableBoostSix(Entity self) throws IOException {
        Board board = (Board)self.board;
        board.flagAD = true;
        board.aligned = true;
        board.renderer.looping = true;
        board.renderer.playTrack(16, true, 1);
    }

    /**
     * Copies property 4 of the active piece into its property 3.
     */
    private static void applyTimerBonus(Entity self) {
        Board board = (Board)self.board;
        Entity target = board.activePiece;
        target.setProperty(3, target.getProperty(4));
    }

    /**
     * Counts one more into counter 22 and then finishes the step with the secondary value.
     * stateInfo is not used.
     */
    private static void advanceCounterTwo(Entity self, int stateInfo, int secondary) throws IOException {
        Board board = (Board)self.board;
        int count = board.getCounter(22);
        board.setCounter(22, count + 1);
        board.finishStep(secondary);
    }

    private static void advanceCounterThree(Entity self, int stateInfo, int secondary) throws IOException {
        Board board = (Board)self.board;
        int count = board.getCounter(23);
        board.setCounter(23, count + 1);
        board.finishStep(secondary);
    }

    /**
     * Bumps counter 24 and resets the caller's position. The slot is cleared before finishStep
     * runs, so finishStep already sees the slot as empty.
     */
    private static void removeSlotAndAdvance(Entity caller, int index, int param) throws IOException {
        Board board = (Board)caller.board;
        int count = board.getCounter(24);
        board.setCounter(24, count + 1);
        resetPosition(caller);
        board.boardSlots[index] = null;
        board.finishStep(param);
    }

    /**
     * Does nothing while flag 92 is set. Both entities are looked up before the escape pass runs.
     * When main exists, aux, if found, becomes the active target, and then main receives event 8.
     */
    private void refreshLinkedPieces(Entity self, int param) throws IOException {
        Board board = (Board)self.board;
        if (!board.testFlag((byte)92)) {
            Entity main = board.findNextInRow(1095923720, (Entity)null);
            Entity aux = board.findSpriteByKey(1172548802);
            board.advanceTypedPieces(param);
            if (main != null) {
                if (aux != null) {
                    board.targetPiece = aux;
                    aux.setActive(true);
                }
                dispatchByte(main, 8, param);
            }
        }
    }

    private static void advancePieceMerge(Entity self, int param) throws IOException {
        Board board = (Board)self.board;
        Entity e = board.findNextInRow(-1468054223, (Entity)null);
        dispatchByte(e, 0, param);
    }

    /**
     * Returns at the first entity of the three types that still has property 3 above −500 and
     * property 66 equal to zero. Flag 29 is therefore set only when every such entity fails that
     * test, which includes the case where none exists.
     */
    private static void checkTriggerSet(Entity self) throws IOException {
        TileMap board = (Board)self.board;
        int[] typeArr = {-852606780, -652737603, -709570442};
        for (int i = 0; i < 3; ++i) {
            Entity indicator = null;
            while ((indicator = board.findNextInRow(typeArr[i], indicator)) != null) {
                if (indicator.getProperty(3) > -500 && indicator.getProperty(66) == 0) {
                    return;
                }
            }
        }
        board.setFlag(29, true);
    }

    /**
     * Stores the keyed target and sets flag 30, then posts event 1 to the first entity of this
     * type. advancePieceMerge and advanceMergeThird post events 0 and 2 to the same entity.
     */
    private static void advanceMergeSecond(Entity self, int param) throws IOException {
        Board board = (Board)self.board;
        Object e1 = null;
        Entity e2 = board.findSpriteByKey(-1187939767);
        board.targetPiece = e2;
        board.setFlag(30, true);
        Entity e = board.findNextInRow(-1468054223, (Entity)null);
        dispatchByte(e, 1, param);
    }

    /**
     * Counters 42, 43 and 44 are set together here, and also in setTypeEightCounters,
     * setDelayedCounters and setSingleCounter, each with its own values. This is the only one of
     * those methods that clears flag 27 and then calls refreshState.
     */
    private static void setThreeCounters(Entity self) throws IOException {
        Board board = (Board)self.board;
        board.setCounter(42, 2);
        board.setCounter(43, -1);
        board.setCounter(44, 13);
        board.setFlag(27, false);
        board.refreshState();
    }

    private static void advanceMergeThird(Entity self, int param) throws IOException {
        Board board = (Board)self.board;
        Entity e = board.findNextInRow(-1468054223, (Entity)null);
        dispatchByte(e, 2, param);
    }

    private static void resetToZero(Entity self) throws IOException {
        Board board = (Board)self.board;
        board.setFlag(31, true);
        board.setPhase(0);
    }

    private static void setTypeEightCounters(Entity self) throws IOException {
        TileMap board = (Board)self.board;
        board.setFlag(82, true);
        board.setCounter(42, 3);
        board.setCounter(43, 0);
        board.setCounter(44, 4);
    }

    private static void setNumberSixCounters(Entity self) throws IOException {
        Board board = (Board)self.board;
        board.setFlag(80, false);
        board.setFlag(20, true);
        board.setPhase(3);
    }

    private static void setTwoStepCounters(Entity self) throws IOException {
        Board board = (Board)self.board;
        board.setFlag(18, true);
        board.setFlag(2, true);
        board.setPhase(1);
    }

    /**
     * Sets flag 14 and runs activateBoostOne, then calls advanceOneInternal on every entity of two
     * types. Finally, for every entity of each source type, it creates a new entity of the paired
     * type on the same tile.
     */
    private void buildWireMessage(Entity self, int param, int secondary) throws IOException {
        TileMap board = (Board)self.board;
        Entity iter1 = null;
        Object spare = null;
        // Each pair holds {type to search for, type id of the entity to create}.
        int[][] typeArr = { {-1152854882, -47247768}, {574719268, -652737603}, {1430697394, -709570442}, {-886956015, 150034435} };
        board.setFlag(14, true);
        activateBoostOne(self, secondary);
        while ((iter1 = board.findNextInRow(-1288748182, iter1)) != null) {
            advanceOneInternal(iter1);
        }
        Entity iter2 = null;
        while ((iter2 = board.findNextInRow(802968516, iter2)) != null) {
            advanceOneInternal(iter2);
        }
        // Every entity found gets its own record built on fresh streams, so records never run into
        // each other and each loadEntity call reads exactly one.
        for (int idx = 0; idx < 4; ++idx) {
            Entity candidate = null;
            while ((candidate = board.findNextInRow(typeArr[idx][0], candidate)) != null) {
                // The record is an int type id, an int 0, one byte each for tileX and tileY, and
                // two zero bytes. loadEntity must read this same layout.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bos);
                out.writeInt(typeArr[idx][1]);
                out.writeInt(0);
                out.writeByte(candidate.tileX);
                out.writeByte(candidate.tileY);
                out.writeByte(0);
                out.writeByte(0);
                ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
                board.loadEntity(new DataInputStream(bin), 0);
            }
        }
    }

    /**
     * Sets flag 13 and sends state code 6 to the keyed entity. activateBoostTwo reverses both,
     * clearing the flag and sending code 0.
     */
    private static void activateBoostOne(Entity unused, int param) throws IOException {
        TileMap board = (Board)unused.board;
        Entity e = board.findSpriteByKey(222718679);
        board.setFlag(13, true);
        sendStateCode(e, 6, param);
    }

    private static void activateBoostTwo(Entity unused, int param) throws IOException {
        TileMap board = (Board)unused.board;
        Entity e = board.findSpriteByKey(222718679);
        board.setFlag(13, false);
        sendStateCode(e, 0, param);
    }

    /**
     * Stores the keyed entity as the target, then posts event 11 to the active piece.
     * advanceLinkedPieceAlt does the same with another key and event 14.
     */
    private static void setBoardThree(Entity unused, int param) throws IOException {
        Board board = (Board)unused.board;
        Entity e = board.findSpriteByKey(-1349636352);
        board.targetPiece = e;
        dispatchByte(board.activePiece, 11, param);
    }

    private static void advanceLinkedPieceAlt(Entity unused, int param) throws IOException {
        Board board = (Board)unused.board;
        Entity e = board.findSpriteByKey(1234265217);
        board.targetPiece = e;
        dispatchByte(board.activePiece, 14, param);
    }

    /**
     * Only acts while flag 19 is set. It sets flags 11 and 78 and phase −1 before event 7 reaches
     * the keyed entity.
     */
    private static void triggerStateIfAllowed(Entity unused, int param) throws IOException {
        Board board = (Board)unused.board;
        if (board.testFlag((byte)19)) {
            Entity e = board.findSpriteByKey(222718679);
            board.setFlag(11, true);
            board.setPhase(-1);
            board.setFlag(78, true);
            dispatchByte(e, 7, param);
        }
    }

    /**
     * Clears flags 11 and 78, which triggerStateIfAllowed set, moves to phase 7, and sets counter
     * 45 and active2 the same way enableZFlag does.
     */
    private static void advanceSpecialPiece(Entity unused) throws IOException {
        Board board = (Board)unused.board;
        board.setFlag(11, false);
        board.setPhase(7);
        board.setFlag(78, false);
        board.setCounter(45, 1);
        board.active2 = true;
    }

    private static void setDelayedCounters(Entity unused) throws IOException {
        TileMap board = (Board)unused.board;
        board.setFlag(79, false);
        board.setCounter(42, 3);
        board.setCounter(43, 1);
        board.setCounter(44, 14);
    }

    private static void setDoubleCounter(Entity unused) throws IOException {
        Board board = (Board)unused.board;
        board.setFlag(16, true);
        board.setPhase(7);
    }

    private static void setSingleCounter(Entity unused) throws IOException {
        TileMap board = (Board)unused.board;
        board.setFlag(78, false);
        board.setCounter(42, 1);
        board.setCounter(43, 6);
        board.setCounter(44, 0);
    }

    /**
     * Starts the countdown selected by codeParam with a fixed length of 3000.
     */
    private static void clearDirtyAndFinish(Entity self, int codeParam) {
        Board board = (Board)self.board;
        board.startCountdown(codeParam, 3000);
    }

}
