/*
 * Runs the per-tick behaviour, drawing and first-time setup of units that live on a Board tile
 * map. updateUnit applies queued damage, then runs a state machine keyed on param 8. Input arrives
 * as bits in param 15 and is consumed through testAndClearFlag, and state changes go through
 * dispatchSlot. drawUnit paints the two unit sprites, overlay frames from the board's spriteSet, a
 * health bar, icons and a text label. All three methods keep their per-unit data in the numbered
 * params of Entity, expect the unit's world to be a Board, and reuse the static scratch shapes
 * declared here instead of allocating each frame.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Board extends TileMap {

    /**
     * Scratch references used by the cursor-facing step in updateUnit, which reassigns them to the
     * unit's and the cursor's own position objects rather than copying values, so after that step
     * they alias live positions.
     */
    public static Offset idleTableA = new Offset();
    public static Offset idleTableB = new Offset();
    /**
     * Reused rectangle for the health bar, rebuilt on every drawUnit call, so drawing must stay
     * single-threaded.
     */
    public static Rect bar = new Rect();
    /**
     * Reused rectangle that receives sprite bounds before icons and labels are placed above a
     * unit.
     */
    public static Rect box = new Rect();
    /**
     * Units registered by initUnit, each held at most once because of the contains check.
     */
    private Vector history = new Vector();
    public static LevelSlot hitResult;
    // Key masks for the four facings: down, left, right, up
    public static final int[] FACING_REVERSE = {15728644, 8, 16, 2, 0};
    public static Offset moveStep = new Offset();
    public static Offset chargeTable = new Offset();
    public static Rect ghostBody = new Rect();
    public static Offset idleNoise;
    public static Offset advanceTable;
    public static Rect procBnd;
    public static final int[] FRAME_TABLE;
    public static final int[][] FINAL_STEP_DATA;
    public static Offset wobbleStep;
    public static Offset idleFactor;
    public static Offset localStep;
    public static Offset spread;
    public static Offset nearDelta;
    public static Offset winnerA;
    public static Rect winnerB;
    public Renderer renderer;
    /**
     * Cleared together with dirty whenever the strafe or slow toggle changes in updateUnit.
     */
    public boolean flagged;
    public boolean paused2;
    public boolean dirty;
    /**
     * Its param 15 loses bits 0x40 and 0x80 whenever a unit's strafe or slow toggle flips.
     */
    public Entity activePiece;
    public boolean ready;
    public int counter;
    public boolean locked;
    public BitmapFont font;
    public Image iconAlt;
    public Image iconMain;
    /**
     * Sheet that supplies the overlay, effect and spark frames drawn by drawUnit.
     */
    public Sprite spriteSet;

    /**
     * One simulation step for a unit: now is the current time in ms and tickSize the elapsed time.
     * Ends by updating axis direction and snapping child 0 to the unit's position, whatever the
     * state did.
     */
    private static void updateUnit(Entity entity, int now, int tickSize) throws IOException {
        Board il = (Board) entity.world;

        // Damage-over-time accumulation
        int damageMask = entity.getParam(5);
        if (damageMask != 0) {
            // For each of 12 slots whose bit is set in param 5 and whose active amount (38+k) is
            // empty. A positive pending amount (26+k) becomes due once now reaches 50+k. It then
            // moves min(pending, getDamage(k)) into active, e.g. pending 30 and damage 20 gives
            // active 20 and pending 10. A negative pending value refills active with getDamage(k)
            // each time it empties and is never used up. Zero pending does nothing.
            for (int k2 = 0; k2 < 12; ++k2) {
                if ((damageMask & 1 << k2) == 0 || entity.getParam(38 + k2) != 0) continue;
                if (entity.getParam(26 + k2) > 0) {
                    if (now < entity.getParam(50 + k2)) continue;
                    entity.setParam(38 + k2, Math.min(entity.getParam(26 + k2), il.getDamage(k2)));
                    entity.setParam(26 + k2, entity.getParam(26 + k2) - entity.getParam(38 + k2));
                    continue;
                }
                if (entity.getParam(26 + k2) >= 0 || now < entity.getParam(50 + k2)) continue;
                entity.setParam(38 + k2, il.getDamage(k2));
            }
        }

        // State codes are set elsewhere through dispatchSlot: 0 idle, 1 moving, 2 scripted move, 3
        // and 4 wait for direction, 5 and 8 timed fade-outs, 6 a timed sequence, 9 cursor
        // targeting.
        int state = entity.getParam(8);
        switch (state) {
            case 0: {
                // With a -1 mask this asks whether any input bit is present at all; with none, the
                // idle state does nothing.
                if (!testAndClearFlag(entity, -1, false)) break;
                int dirChanged = 0;
                if (testAndClearFlag(entity, 32, true)) {
                    pickRandomSlot(entity, now);
                    // If the random slot changed the state, dirChanged blocks every later input
                    // branch in this tick.
                    if (state != entity.getParam(8)) {
                        dirChanged = 1;
                    }
                }
                int toggle = entity.getParam(62);
                // Flag 256 flips param 62. Turning it off also applies the final step for the unit
                // type in param 6.
                if (dirChanged == 0 && testAndClearFlag(entity, 256, true)) {
                    toggle ^= 1;
                    entity.setParam(62, toggle);
                    chooseNextStep(entity, entity.spriteFrame, now);
                    if (toggle == 0) {
                        applyFinalStep(entity, entity.getParam(6), now);
                    }
                }
                // Flag 64 toggles strafing (param 16) only while slow mode (param 70) is off, and
                // flag 128 does the reverse, so the two modes never turn on together through these
                // branches.
                if (dirChanged == 0 && testAndClearFlag(entity, 64, true)) {
                    if (entity.getParam(70) == 0) {
                        entity.setParam(16, entity.getParam(16) ^ 1);
                    }
                    il.activePiece.setParam(15, il.activePiece.getParam(15) & ~0x40 & ~0x80);
                    il.paused2 = false;
                    il.dirty = false;
                }
                if (dirChanged == 0 && testAndClearFlag(entity, 128, true)) {
                    if (entity.getParam(16) == 0) {
                        entity.setParam(70, entity.getParam(70) ^ 1);
                    }
                    il.activePiece.setParam(15, il.activePiece.getParam(15) & ~0x40 & ~0x80);
                    il.paused2 = false;
                    il.dirty = false;
                }
                // Action input. With toggle on it only resets the toggle (the else branch).
                // Otherwise it tries neighbour interactions first, then falls back to route or
                // target movement.
                if (dirChanged == 0 && testAndClearFlag(entity, 1, false)) {
                    if (toggle == 0) {
                        Entity flash = null;
                        Entity paths = null;
                        Entity target = null;
                        boolean isolated = true;
                        boolean canEnterCorridor = false;
                        boolean flushFlash = false;
                        boolean canEnterHotland = false;
                        if (entity.definition.typeId == -869587791) {
                            // Neighbours in range 1. Those with flag 0x80 and a current frame
                            // receive dispatchByte and count as handled. For special units, param
                            // 3 at or below -500 enables the hotland case only when this unit's
                            // param 6 is 11, while any other special neighbour with param 66 zero
                            // sets canEnterCorridor. That flag blocks both of the following
                            // branches.
                            while ((flash = nextNeighbour(entity, flash, 1)) != null) {
                                if ((flash.flags & 0x80) != 0 && flash.getCurrentFrame() != -1) {
                                    dispatchByte(flash, flash.getCurrentFrame(), now);
                                    setFlagBit(entity, 512, false);
                                    isolated = false;
                                    continue;
                                }
                                if (isSpecial(flash)) {
                                    if (flash.getParam(3) <= -500) {
                                        if (entity.getParam(6) == 11) {
                                            canEnterHotland = true;
                                        }
                                        continue;
                                    }
                                    if (flash.getParam(3) > -500 && flash.getParam(66) == 0) {
                                        canEnterCorridor = true;
                                    }
                                    continue;
                                }
                                // Neighbours of these two types are remembered as the pair for
                                // sprite event 5. The last one found wins.
                                switch (flash.definition.typeId) {
                                    case -1288748182:
                                    case 802968516:
                                        paths = entity;
                                        target = flash;
                                        flushFlash = true;
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                        }
                        if (canEnterHotland && !canEnterCorridor) {
                            setFlagBit(entity, 512, false);
                            isolated = false;
                            dispatchSlot(entity, 3, now);
                        }
                        if (flushFlash && !canEnterCorridor) {
                            TileMap.sendSpriteEvent(paths, target, (byte) 5, now);
                            setFlagBit(paths, 512, false);
                            isolated = false;
                            dispatchSlot(entity, 3, now);
                        }
                        // Nothing handled yet: scan range 2, but only for neighbours with flag
                        // 0x80 and a current frame.
                        if (isolated) {
                            flash = null;
                            if (entity.definition.typeId == -869587791) {
                                while ((flash = nextNeighbour(entity, flash, 2)) != null) {
                                    if ((flash.flags & 0x80) == 0 || flash.getCurrentFrame() == -1) continue;
                                    dispatchByte(flash, flash.getCurrentFrame(), now);
                                    setFlagBit(entity, 512, false);
                                    isolated = false;
                                }
                            }
                        }
                        if (isolated) {
                            // directionOf(param 6) of 1 follows a route. -1 turns toward the
                            // target and enters state 3, but only once now passes param 13. Param
                            // 68 is reset so state 3 propagates timers again.
                            int direction = directionOf(entity.getParam(6));
                            if (direction == 1) {
                                stepRoute(entity, now, tickSize, true);
                                dirChanged = 1;
                            } else if (direction == -1 && now > entity.getParam(13)) {
                                byte s = entity.spriteFrame;
                                int dr = setFacingFromTarget(entity);
                                entity.setParam(68, 0);
                                setDirectionPair(entity, dr, s, now);
                                dispatchSlot(entity, 3, now);
                                dirChanged = 1;
                            }
                            // Slow mode is kept only while the nearest range-1 neighbour is of the
                            // one listed type.
                            flash = nextNeighbour(entity, null, 1);
                            if (flash == null || flash.definition.typeId != -386962727) {
                                entity.setParam(70, 0);
                            }
                        } else {
                            // Something was handled, so bit 1 of param 15 is explicitly removed to
                            // stop the action from repeating.
                            setFlagBit(entity, 1, false);
                        }
                    } else {
                        toggle = 0;
                        entity.setParam(62, 0);
                        chooseNextStep(entity, entity.spriteFrame, now);
                        applyFinalStep(entity, entity.getParam(6), now);
                    }
                }
                if (dirChanged == 0 && testAndClearFlag(entity, 15728670, false)) {
                    byte dir;
                    // Order sets the priority when several keys are held: the first mask wins, and
                    // the last case assumes key 2.
                    if (testAndClearFlag(entity, 15728644, false)) {
                        dir = 0;
                    } else if (testAndClearFlag(entity, 8, false)) {
                        dir = 1;
                    } else if (testAndClearFlag(entity, 16, false)) {
                        dir = 2;
                    } else {
                        testAndClearFlag(entity, 2, false);
                        dir = 3;
                    }
                    // While strafing the sprite keeps its facing
                    boolean strafing = entity.getParam(16) != 0;
                    // A turn costs one tick with no movement, and param 17 adds a 100 ms delay
                    // before a step may start in the new facing.
                    if (!strafing && entity.spriteFrame != dir) {
                        entity.setParam(17, now + 100);
                        entity.spriteFrame = dir;
                        chooseNextStep(entity, dir, now);
                        break;
                    }
                    if (now > entity.getParam(17)) {
                        // When strafing, the move follows the pressed key but the sprite keeps its
                        // current facing.
                        byte moveDir = dir;
                        if (strafing) {
                            dir = entity.spriteFrame;
                        }
                        // A move starts only with toggle off and startMove accepting the step.
                        // Otherwise only the animation is refreshed.
                        if (toggle == 0 && entity.startMove(moveDir)) {
                            setDirectionPair(entity, 0, dir, now);
                            dispatchSlot(entity, 1, now);
                            break;
                        }
                        chooseNextStep(entity, dir, now);
                    }
                }
                break;
            }
            case 1: {
                // Key mask for each facing, matching the first four FACING_REVERSE entries. If the
                // key for the current travel direction is no longer held, queued movement is
                // dropped.
                int[] dirToKey = new int[]{15728644, 8, 16, 2};
                byte dir = entity.spriteFrame;
                if (entity.getParam(16) != 0) {
                    dir = entity.facing;
                }
                if (!testAndClearFlag(entity, dirToKey[dir], false)) {
                    entity.clearQueued();
                }
                int speed = entity.getParam(18);
                if (entity.getParam(70) != 0) {
                    // Slow mode halves speed with a shift, e.g. 7 becomes 3.
                    speed >>= 1;
                }
                // Advance in slices of at most 1980 ms
                int gTick = 0;
                // tickSize 5000 is split into slices 1980, 1980 and 1040. The loop stops early
                // once moveBy reports arrival, the unit is still in state 1 and no longer moving,
                // which returns it to idle.
                while (gTick < tickSize) {
                    int gs = tickSize - gTick;
                    if (gs >= 1980) {
                        gs = 1980;
                    }
                    if (entity.moveBy(GameCanvas.fixedMul(speed, gs), now) && entity.getParam(8) == 1 && !entity.moving) {
                        dispatchSlot(entity, 0, now);
                        break;
                    }
                    gTick += 1980;
                }
                break;
            }
            case 2: {
                // Param 9 holds the time the state was entered. After 200 ms queued input is
                // dropped. The move runs at a fixed 262144 speed, and idle resumes only after
                // movement ends and 350 ms have passed.
                int dt = now - entity.getParam(9);
                int monsterType = entity.getParam(6);
                if (dt >= 200) {
                    entity.clearQueued();
                }
                if (entity.moving) {
                    entity.moveBy(GameCanvas.fixedMul(262144, tickSize), now);
                }
                if (entity.moving || dt < 350) break;
                dispatchSlot(entity, 0, now);
                // Types 8 to 10 also apply their final step on return to idle.
                switch (monsterType) {
                    case 8:
                    case 9:
                    case 10: {
                        applyFinalStep(entity, monsterType, now);
                    }
                }
                break;
            }
            case 3: {
                // Param 68 latches so timers are propagated once. In modes 4 and 8 this waits
                // until sprite frame 1 is shown.
                if (entity.getParam(68) == 0) {
                    int mode = readHorizontalMode(entity);
                    Sprite spr2 = entity.getSprite(0);
                    if (mode != 4 && mode != 8 || spr2.frameIndex == 1) {
                        entity.setParam(68, 1);
                        propagateTimers(entity, now);
                    }
                }
                if (!isDirectionSet(entity, now)) break;
                int monsterType = entity.getParam(6);
                if (monsterType == 11) {
                    // Type 11 holds this state for up to 3000 ms, but only while flag 1 is present
                    // and a range-1 neighbour exists. At 3000 ms it sends event 10 to range-1
                    // neighbours when its own category check passes, then returns to idle.
                    int sinceSeq = now - entity.getParam(9);
                    if (sinceSeq >= 3000) {
                        Entity que2 = null;
                        while ((que2 = nextNeighbour(entity, que2, 1)) != null) {
                            if (entity.definition.categoryId != -520539526) continue;
                            TileMap.sendSpriteEvent(entity, que2, (byte) 10, now);
                        }
                        dispatchSlot(entity, 0, now);
                        break;
                    }
                    if (testAndClearFlag(entity, 1, false)) {
                        Entity flash = nextNeighbour(entity, null, 1);
                        if (flash == null) {
                            dispatchSlot(entity, 0, now);
                            break;
                        }
                        break;
                    }
                    dispatchSlot(entity, 0, now);
                    break;
                }
                dispatchSlot(entity, 0, now);
                break;
            }
            case 4: {
                if (!isDirectionSet(entity, now)) break;
                dispatchSlot(entity, 0, now);
                break;
            }
            case 5: {
                if (entity.stamp == -1187939767) break;
                int lifetime = now - entity.getParam(9);
                // Before 4000 ms the unit stays as it is. From 4000 ms it blinks on bit 8 of the
                // elapsed time (256 ms periods), from 6000 ms on bit 7 (128 ms periods), and at
                // 8000 ms it is disabled and sent to slot 10. For example, lifetime 4300 gives
                // 4300>>8 = 16, an even number, so the unit is disabled for that tick.
                if (lifetime < 4000) break;
                if (lifetime >= 8000) {
                    entity.setEnabled(false);
                    dispatchSlot(entity, 10, now);
                    break;
                }
                // Blink faster shortly before disappearing
                if (lifetime >= 6000) {
                    entity.setEnabled((lifetime >> 7 & 1) != 0);
                    break;
                }
                entity.setEnabled((lifetime >> 8 & 1) != 0);
                break;
            }
            case 6: {
                int elapsed = now - entity.getParam(9);
                int bx = 0;
                int by = 0;
                // Param 23 sets the total length. The first 1000 ms shake the unit with offsets of
                // -3 plus nextRandom(6). After that the offsets return to zero and a three-part
                // chain is spawned once.
                if (elapsed > entity.getParam(23)) {
                    dispatchSlot(entity, 0, now);
                } else if (elapsed > 1000) {
                    Entity efwf = entity.getChild(3);
                    if (efwf == null) {
                        Entity[] children = new Entity[3];
                        // t2 runs -400, -221, -42, so the children get spawn times now+400,
                        // now+221 and now+42. They are linked as child 3 of the unit, then each as
                        // child 0 of the previous, with fixed offsets in params 1 and 2.
                        int t2 = -400;
                        for (int i2 = 0; i2 < children.length; ++i2) {
                            children[i2] = spawnUnit(entity, entity.position, 10, now - t2);
                            t2 += 179;
                        }
                        children[0].setParam(1, -8);
                        children[0].setParam(2, -36);
                        children[1].setParam(1, 9);
                        children[1].setParam(2, -35);
                        children[2].setParam(1, 0);
                        children[2].setParam(2, -42);
                        entity.setChild(3, children[0]);
                        children[0].setChild(0, children[1]);
                        children[1].setChild(0, children[2]);
                    }
                } else {
                    // Shake offset
                    bx = -3 + ((GameCanvas) il.renderer).nextRandom(6);
                    by = -3 + ((GameCanvas) il.renderer).nextRandom(6);
                }
                // Written every tick, so leaving the shake phase resets the draw offset to zero.
                entity.setParam(24, bx);
                entity.setParam(25, by);
                break;
            }
            case 8: {
                // The countdown starts only once no frame is current and 1000 ms have passed, then
                // clears high flags 0x30000.
                if (entity.getCurrentFrame() != -1) break;
                int elapsed = now - entity.getParam(9);
                if (elapsed < 1000) break;
                entity.setHighFlags(entity.getHighFlags() & ~0x30000);
                Entity galien = entity.getChild(0);
                // At 4000 ms the linked child 0 is destroyed and unlinked, and the unit is
                // disabled and sent to slot 10. From 2500 ms it blinks every 128 ms, before that
                // every 256 ms, and the child copies the unit's enabled state.
                if (elapsed >= 4000) {
                    if (galien != null) {
                        galien.destroy();
                        galien = null;
                        entity.setChild(0, null);
                    }
                    entity.setEnabled(false);
                    entity.setHidden(false);
                    entity.setAttached(false);
                    dispatchSlot(entity, 10, now);
                } else if (elapsed >= 2500) {
                    entity.setEnabled((elapsed >> 7 & 1) != 0);
                } else {
                    entity.setEnabled((elapsed >> 8 & 1) != 0);
                }
                if (galien == null) break;
                galien.setEnabled(entity.isEnabled());
                break;
            }
            case 9: {
                int mode = readHorizontalMode(entity);
                // Finishing an action in mode 4 releases its damage slot. When both pending and
                // active amounts for slot param 6 are zero, its bit is removed from param 5 and
                // the unit returns to idle.
                if (mode == 4 && isDirectionSet(entity, now)) {
                    chooseNextStep(entity, entity.spriteFrame, now);
                    int slot = entity.getParam(6);
                    int pending = entity.getParam(26 + slot);
                    int active = entity.getParam(38 + slot);
                    if (pending == 0 && active == 0) {
                        entity.setParam(5, entity.getParam(5) & ~(1 << slot));
                        dispatchSlot(entity, 0, now);
                        applyFinalStep(entity, 0, now);
                    }
                }
                Entity marker = entity.getChild(2);
                // Child 2 is dropped once it reports done.
                if (marker != null && marker.isDone()) {
                    entity.setChild(2, null);
                }
                // Confirm: follow a route to the cursor (child 1) unless it sits on the unit's own
                // tile. Flags 32 or 256 cancel and return to idle.
                if (testAndClearFlag(entity, 1, true)) {
                    Entity cursor = entity.getChild(1);
                    if (cursor != null && (entity.tileX != cursor.tileX || entity.tileY != cursor.tileY)) {
                        stepRoute(entity, now, tickSize, false);
                    }
                    break;
                }
                if (!testAndClearFlag(entity, 32, false) && !testAndClearFlag(entity, 256, false)) {
                    // Cursor moves repeat at most every 100 ms, using param 17 as the next allowed
                    // time.
                    if (testAndClearFlag(entity, 15728670, false) && now > entity.getParam(17)) {
                        entity.setParam(17, now + 100);
                        // Move the target cursor one tile, clamped to the map
                        Entity cursor = entity.getChild(1);
                        Offset cursorPos = cursor.position;
                        int cx = cursorPos.x;
                        int cy = cursorPos.y;
                        if (testAndClearFlag(entity, 15728644, false)) {
                            // 65536 is one tile in the 16.16 fixed-point form used by toFixed.
                            // Each axis is clamped to the range 0 to the map size.
                            cx = Math.min(cx + 65536, GameCanvas.toFixed(il.mapWidth));
                        }
                        if (testAndClearFlag(entity, 8, false)) {
                            cy = Math.max(cy - 65536, 0);
                        }
                        if (testAndClearFlag(entity, 16, false)) {
                            cy = Math.min(cy + 65536, GameCanvas.toFixed(il.mapHeight));
                        }
                        if (testAndClearFlag(entity, 2, false)) {
                            cx = Math.max(cx - 65536, 0);
                        }
                        // Adding half a tile rounds to the nearest tile. For example, cx 229376
                        // (3.5 tiles) plus 32768 gives tile 4.
                        int tx = GameCanvas.fromFixed(cx + 32768);
                        int ty = GameCanvas.fromFixed(cy + 32768);
                        int action = entity.getParam(6);
                        // For action 10 the cursor may only enter a reachable tile that has bit
                        // 0x40 or a low-5-bit kind of 12 or 13. Other actions ask canMoveTo. A
                        // rejected step leaves the cursor where it was.
                        if (action == 10) {
                            if (il.canReach(tx, ty, entity.tileX, entity.tileY)) {
                                byte tile = il.tileAt(tx, ty);
                                byte kind = (byte) (tile & 0x1f);
                                if ((tile & 0x40) != 0 || kind == 13 || kind == 12) {
                                    cursorPos.x = cx;
                                    cursorPos.y = cy;
                                }
                            }
                        } else if (canMoveTo(entity, action, tx, ty, true)) {
                            cursorPos.x = cx;
                            cursorPos.y = cy;
                        }
                        cursor.updateTile();
                        // A cursor on the unit's own tile is hidden and the turn is skipped.
                        if (entity.tileX == cursor.tileX && entity.tileY == cursor.tileY) {
                            cursor.setEnabled(false);
                            break;
                        }
                        cursor.setEnabled(true);
                        int action2 = entity.getParam(6);
                        if (!isDirectionSet(entity, now) && action2 != 10) {
                            break;
                        }
                        // Turn to face the cursor
                        Entity target = entity.getChild(1);
                        idleTableA = entity.position;
                        idleTableB = target.position;
                        // The deltas are unit minus cursor. A larger horizontal gap picks facing 3
                        // (cursor to the left or level) or 0. Otherwise it picks 1 (cursor above
                        // or level) or 2, so ties go vertical. For example, dx -3 tiles and dy 1
                        // tile gives facing 0.
                        int dx = idleTableA.x - idleTableB.x;
                        int dy = idleTableA.y - idleTableB.y;
                        int facing;
                        if (Math.abs(dx) > Math.abs(dy)) {
                            if (dx >= 0) {
                                facing = 3;
                            } else {
                                facing = 0;
                            }
                        } else if (dy >= 0) {
                            facing = 1;
                        } else {
                            facing = 2;
                        }
                        if (facing != entity.spriteFrame) {
                            entity.spriteFrame = (byte) facing;
                            chooseNextStep(entity, facing, now);
                        }
                    }
                    break;
                }
                dispatchSlot(entity, 0, now);
                break;
            }
            default:
                break;
        }
        setBothAxisDirection(entity, now);
        Entity galien = entity.getChild(0);
        if (galien != null) {
            galien.position.copyFrom(entity.position);
            galien.updateTile();
        }
    }

    /**
     * objg must be a Graphics. Param 24 and 25 shake offsets apply to everything drawn, and spr2
     * is painted first so spr1 and the overlays sit above it.
     */
    private static void drawUnit(Entity entity, int delta, int now, Object objg) {
        Graphics g = (Graphics) objg;
        Board il = (Board) entity.world;
        int act = entity.getParam(8);
        Sprite spr1 = entity.getSprite(0);
        Sprite spr2 = entity.getSprite(1);
        int id = entity.definition.typeId;
        int x = entity.screenX + entity.getParam(24);
        int y = entity.screenY + entity.getParam(25);
        spr2.paintAt(g, x, y);
        // For param 11 values 2 and 5, the absolute screen point at the top of spr2's hit box is
        // computed. When it falls outside the media screen's view, it is queued there.
        switch (entity.getParam(11)) {
            case 2:
            case 5: {
                MediaScreen qs = (MediaScreen) ((GameCanvas) il.renderer).getScreen(1001);
                int gx = x + g.originX;
                int gy = y + g.originY - spr2.hitBox.height;
                if (gx < 0 || gx > qs.viewWidth() || gy < 0 || gy > qs.viewHeight()) {
                    qs.queueRect(gx, gy);
                }
            }
        }
        int mode = readHorizontalMode(entity);
        int bob = readVerticalMode(entity);
        // Mode 20 without vertical mode 20 nudges the main sprite toward its facing by 3 px
        // horizontally or 2 px vertically.
        if (mode == 20 && bob != 20) {
            switch (entity.spriteFrame) {
                case 0: {
                    x += 3;
                    break;
                }
                case 1: {
                    y -= 2;
                    break;
                }
                case 2: {
                    y += 2;
                    break;
                }
                case 3: {
                    x -= 3;
                }
            }
        }
        spr1.paintAt(g, x, y);
        // Overlays are skipped in mode 12, in vertical mode 32, and in vertical mode 0 unless
        // strafing.
        if (mode != 12 && bob != 32 && (bob != 0 || entity.getParam(16) != 0)) {
            int act2 = entity.getParam(6);
            Sprite spr3 = il.spriteSet;
            int i = -1;
            int i2 = -1;
            int i3 = -1;
            int t2 = entity.spriteFrame;
            boolean q = true;
            // With param 11 equal to 1, overlays are suppressed for actions 1 to 5.
            if (entity.getParam(11) == 1) {
                switch (act2) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        q = false;
                    }
                }
            }
            if (q) {
                // i is the base overlay frame, i2 an extra frame and i3 a recoil frame. Each is
                // offset by the facing t2 within a block of four per action.
                switch (act2) {
                    case 0: {
                        if (mode == 8 && spr1.frameIndex == 1) {
                            i2 = 94 + t2;
                        }
                        break;
                    }
                    case 1: {
                        i = 0 + t2;
                        i3 = 64 + t2;
                        break;
                    }
                    case 2: {
                        i = 4 + t2;
                        if (entity.getParam(40) > 0) {
                            int base = 82 + t2 * 3;
                            // Cycles every 32 ms through 0, 1, 2, 2, so the last frame shows twice
                            // as long. For example, facing 1 at now 100 gives 100>>5&3 = 3,
                            // clamped to 2, so frame 85+2 = 87.
                            int ww = now >> 5 & 3;
                            if (ww > 2) {
                                ww = 2;
                            }
                            i2 = base + ww;
                        }
                        break;
                    }
                    case 3: {
                        i = 8 + t2;
                        i3 = 60 + t2;
                        break;
                    }
                    case 4: {
                        i = 12 + t2;
                        i3 = 60 + t2;
                        break;
                    }
                    case 5: {
                        i = 16 + t2;
                        break;
                    }
                    case 6: {
                        if (mode == 24) {
                            i = 28 + t2;
                            break;
                        }
                        // Actions 6 and 7 use two frames per facing and switch to the second once
                        // the main sprite has left frame 0. At frame 1 they also add the 56-block
                        // frame.
                        i = 20 + (t2 << 1);
                        int n = spr1.frameIndex;
                        if (n > 0) {
                            ++i;
                            if (n == 1) {
                                i2 = 56 + t2;
                            }
                        }
                        break;
                    }
                    case 7: {
                        if (mode == 24) {
                            i = 40 + t2;
                            break;
                        }
                        i = 32 + (t2 << 1);
                        int n = spr1.frameIndex;
                        if (n > 0) {
                            ++i;
                            if (n == 1) {
                                i2 = 56 + t2;
                            }
                        }
                        break;
                    }
                    case 8: {
                        if (mode != 4) break;
                        if (spr1.frameIndex != 0) break;
                        i = 44 + t2;
                        break;
                    }
                    case 9: {
                        if (mode != 4) break;
                        if (spr1.frameIndex != 0) break;
                        i = 48 + t2;
                        break;
                    }
                    case 10: {
                        i = 52 + t2;
                        i3 = 68 + t2;
                    }
                }
            }
            if (i != -1 || i2 != -1) {
                int ox = x;
                int oy = y;
                // The recoil frame shows only until the time in param 14, shifted 1 px against the
                // facing, and only when i or i2 is also drawn.
                if (i3 != -1) {
                    // Recoil nudge opposite to the facing while the effect lasts
                    if (now < entity.getParam(14)) {
                        switch (entity.spriteFrame) {
                            case 0: {
                                --ox;
                                break;
                            }
                            case 1: {
                                ++oy;
                                break;
                            }
                            case 2: {
                                --oy;
                                break;
                            }
                            case 3: {
                                ++ox;
                            }
                        }
                    } else {
                        i3 = -1;
                    }
                }
                if (i != -1) {
                    spr3.paintFrame(g, ox, oy, i);
                }
                if (i2 != -1) {
                    spr3.paintFrame(g, ox, oy, i2);
                }
                if (i3 != -1) {
                    spr3.paintFrame(g, ox, oy, i3);
                }
            }
        }
        // During the first 1000 ms of state 6, one of four frames from 72 is picked at random each
        // draw.
        if (act == 6 && now - entity.getParam(9) <= 1000) {
            Sprite spr3 = il.spriteSet;
            spr3.paintFrame(g, x, y, 72 + ((GameCanvas) il.renderer).nextRandom(4));
        }
        // Health bar
        if (id != -869587791 && entity.getParam(3) > 0) {
            // The bar is 15 by 4 px, centred on the tile's middle (half tile width minus 7). It is
            // drawn as a background box, then filled 1 px inset.
            bar.x = x + (entity.world.tileWidth >> 1);
            bar.y = y;
            bar.x -= 7;
            bar.width = 15;
            bar.height = 4;
            int fillColor;
            // Fill colour depends on params 19 and 67. Param 19 zero uses the third colour.
            if (entity.getParam(19) != 0) {
                if (entity.getParam(67) != 0) {
                    fillColor = 12845312;
                } else {
                    fillColor = 12895232;
                }
            } else {
                fillColor = 115712;
            }
            g.fillBox(bar, 0);
            int v = entity.getParam(3);
            int vv = entity.getParam(4);
            if (v > 0) {
                if (v == vv) {
                    bar.width = 15;
                } else {
                    // Fill width is proportional to current over max health with integer division.
                    // For example, 30 of 100 gives 450/100 = 4, and after the 2 px inset 2 px
                    // remain; full health gives 13 px.
                    bar.width = v * 15 / vv;
                }
                bar.x++;
                bar.y++;
                bar.width -= 2;
                bar.height -= 2;
                g.fillBox(bar, fillColor);
            }
        }
        // iconMain marks a unit with a current frame. Otherwise iconAlt is shown over the listed
        // types while they have positive health, with bounds shifted 3 px left. Both are drawn 3
        // px above the bounds plus the image height.
        if (entity.getCurrentFrame() != -1) {
            spr1.drawBounds(box, x, y);
            g.drawImage(il.iconMain, box.x + (box.width >> 1), box.y - il.iconMain.getHeight() - 3);
        } else if (!(entity.definition.typeId != -475418655 && entity.definition.typeId != 229101261 && entity.definition.typeId != -1815913618 && entity.definition.typeId != 2110601794 && entity.definition.typeId != 989846864 || entity.getParam(3) <= 0)) {
            spr1.drawBounds(box, x - 3, y);
            g.drawImage(il.iconAlt, box.x + (box.width >> 1), box.y - il.iconAlt.getHeight() - 3);
        }
        // Param 69 of -1 means no label. The text is centred on the bounds' x and raised two line
        // heights above the bounds' top.
        int item = entity.getParam(69);
        if (item != -1) {
            spr1.drawBounds(box, x, y);
            String name = il.getLabel(item);
            int height = il.font.getLineHeight();
            int width = il.font.measureText(name);
            g.drawText(name, ((GameCanvas) il.renderer).textStyle, box.x - (width >> 1), box.y - (height << 1));
        }
    }

    /**
     * tickSize 0 marks first-time setup: pick the start animation, spawn child 0 of kind 4, and
     * fill health. Calls with a nonzero tickSize only realign the sprites and register the unit.
     */
    private static void initUnit(Entity entity, int now, int tickSize) throws IOException {
        Sprite spr1 = entity.getSprite(0);
        Sprite spr2 = entity.getSprite(1);
        alignSpriteBetween(entity, spr1, spr2);
        if (tickSize == 0) {
            chooseNextStep(entity, entity.spriteFrame, 0);
            entity.setChild(0, spawnUnit(entity, entity.position, 4, now));
            // Max health is param 78 plus 100 per unit of param 77. For example, 2 and 50 give
            // 250, stored as both max (4) and current (3) health.
            int maxLife = entity.getParam(78) + entity.getParam(77) * 100;
            entity.setParam(4, maxLife);
            entity.setParam(3, maxLife);
            entity.setParam(80, -1);
            applyFinalStep(entity, entity.getParam(6), 0);
        }
        Board il = (Board) entity.world;
        Vector stories = il.history;
        // Registration repeats on every call, but the contains check keeps each unit listed once.
        if (!stories.contains(entity)) {
            stories.addElement(entity);
        }
    }

    // Sets or clears the given bits in parameter 15
    private static void setFlagBit(Entity entity, int mask, boolean set) {
        // mask may hold several bits, all set or cleared in one write, and other bits of param 15
        // are kept.
        int flags = entity.getParam(15);
        if (set) {
            entity.setParam(15, flags | mask);
            return;
        }
        entity.setParam(15, flags & ~mask);
    }
}
