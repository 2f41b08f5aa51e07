/*
 * Applies hits, state changes and animation choices to entities on a tile board, keeping each
 * entity's state in numbered params: 3 is health with -500 as the dead floor, 6 the action slot, 8
 * the state with its start time in 9, and 11 the command with its time in 12. A hit enters through
 * adjustLinkedPair, which may alert nearby entities and lets param 63 absorb damage, then
 * adjustPairMoves either kills the target or pushes it into a facing and picks a reaction command.
 * State changes go through dispatchSlot, which undoes what the old state held before recording and
 * entering the new one. Outgoing events are written as a short byte record and fed back through
 * dispatchEvent, and setDirectionPair keeps sprites 0 and 1 on matching sequences.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Board extends TileMap {

    public static Offset floorPoint = new Offset();
    public static Offset cursorVector = new Offset();
    public static Rect blockers = new Rect();
    public static Rect animTimer = new Rect();
    public static LevelSlot hitResult;
    public static final int[] flagMasks = {15728644, 8, 16, 2, 0};
    public static Offset idleTableA = new Offset();
    public static Offset applyEffects = new Offset();
    public static Rect checkExit = new Rect();
    public static Offset cameraPosition;
    public static Offset clearFlags;
    public static Rect drawFrame;
    public static final int[] FRAME_TABLE;
    public static final int[][] directionOffsets;
    public static Offset exitPoint;
    public static Offset bullets;
    public static Offset clearPassages;
    public static Offset advanceStep;
    public static Offset defendTable;
    /**
     * Cast to GameCanvas wherever a random number is drawn, so every path that rolls dice needs it
     * to be a GameCanvas.
     */
    public Host renderer;
    public boolean isFinished;
    public boolean active;
    public boolean isBlocked;
    public int levelNumber;
    /**
     * Command 6 in handleCommand aims at the tile computed from this piece by computeFrontTile.
     */
    public Entity activePiece;
    public boolean locked;
    public boolean active2;
    public int lastTileId;
    public boolean aligned;
    public boolean armed;
    /**
     * -1 means no forced action; any other value replaces the slot from selectAction in
     * writeModeHeader, even when selectAction found none.
     */
    public int forcedAction;
    /**
     * When set, an entity of kind -869587791 whose slot-11 state finds no live target takes its
     * slot back from param 83.
     */
    public boolean hasTurn;
    /**
     * Filled by computeFrontTile and packed into param 76 by command 6; being static, the pair is
     * shared by every board.
     */
    private static int cursorX;
    private static int cursorY;

    // Sends the event that belongs to the chosen action slot; false when no slot applies.
    private static boolean writeModeHeader(Entity entity) throws IOException {
        // Entities of kind -869587791 never send this event.
        if (entity.definition.typeId == -869587791)
            return false;
        Board board = (Board) entity.world;
        int eventCode = 0;
        int slot = board.selectAction(2);
        int forced;
        // The forced action is checked after selectAction, so a forced value wins; for example
        // forcedAction 2 gives slot actionOf(2).
        if ((forced = board.forcedAction) != -1) {
            slot = board.actionOf(forced);
        } else if (slot == -1) {
            return false;
        }
        // Slot 4 stands for a random pick, and nextInt(4) maps it onto one of the four slots that
        // have an event code.
        if (slot == 4)
            slot = ((GameCanvas) board.renderer).nextInt(4);
        switch (slot) {
            case 0:
                eventCode = 1461910943;
                break;

            case 1:
                eventCode = 1844882245;
                break;

            case 2:
                eventCode = 857940342;
                break;

            case 3:
                eventCode = -332776709;
                break;

            default:
                break;
        }
        // A slot outside 0..3 leaves eventCode at 0, so nothing is sent, yet true is still
        // returned and dispatchSlot then skips writeFlagHeader.
        if (eventCode != 0) {
            // Record layout: int event code, int 0, tile column and row as single bytes (only
            // their low 8 bits survive), then two zero bytes, 12 bytes in all, read back by
            // dispatchEvent as if from a stream.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(stream)).writeInt(eventCode);
            out.writeInt(0);
            out.writeByte(entity.tileCol);
            out.writeByte(entity.tileRow);
            out.writeByte(0);
            out.writeByte(0);
            ByteArrayInputStream in = new ByteArrayInputStream(stream.toByteArray());
            board.dispatchEvent(new DataInputStream(in), 0);
        }
        return true;
    }

    // Tests the given bits of param 15 and clears them when asked.
    private static boolean testAndClearFlag(Entity entity, int mask, boolean clear) {
        // Returns the bits as they were before clearing, so a flag can be tested and consumed in
        // one call; flags 6, mask 2, clear true leaves 4 and returns true.
        int flags = entity.getParam(15);
        if (clear)
            entity.setParam(15, flags & ~mask);
        if ((flags & mask) != 0)
            return true;
        return false;
    }

    // Sends the event for the highest-priority bit of param 5, then clears it.
    private static void writeFlagHeader(Entity entity) throws IOException {
        // Entities of kind -869587791 return here before the clear below, so their param 5 keeps
        // its bits.
        if (entity.definition.typeId == -869587791)
            return;
        TileMap board = (Board) entity.world;
        int flags = entity.getParam(5);
        int eventCode = 0;
        // Only the first matching bit in this order counts: 2, 0x10, 4, 0x200, 0x100, 0x20, 0x400,
        // 8; flags 0x14 send the 0x10 code and 4 is dropped when param 5 is cleared.
        if ((2 & flags) != 0)
            eventCode = -1590976273;
        else if ((0x10 & flags) != 0)
            eventCode = 1353306893;
        else if ((4 & flags) != 0)
            eventCode = -86486997;
        else if ((0x200 & flags) != 0)
            eventCode = 131387852;
        else if ((0x100 & flags) != 0)
            eventCode = -723033251;
        else if ((0x20 & flags) != 0)
            eventCode = 1886762783;
        else if ((0x400 & flags) != 0)
            eventCode = -1378696033;
        else if ((8 & flags) != 0)
            eventCode = 714078572;
        if (eventCode != 0) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(stream)).writeInt(eventCode);
            out.writeInt(0);
            out.writeByte(entity.tileCol);
            out.writeByte(entity.tileRow);
            out.writeByte(0);
            out.writeByte(0);
            ByteArrayInputStream in = new ByteArrayInputStream(stream.toByteArray());
            board.dispatchEvent(new DataInputStream(in), 0);
        }
        // Cleared even when no listed bit matched, so one call fires at most one event and
        // discards the rest.
        entity.setParam(5, 0);
    }

    /**
     * Applies a hit from source to target: alerting, shield absorption, then health and reaction
     * in adjustPairMoves.
     */
    private static void adjustLinkedPair(Entity target, Entity source, int time)
            throws IOException {
        TileMap board = (Board) target.world;
        // Kind -1815913618 ignores hits until board bit 63 is set.
        if (target.definition.typeId == -1815913618 && !board.isBitSet(63))
            return;
        // A target already at the -500 floor takes no further hits.
        if (target.getParam(3) <= -500)
            return;
        // Alerting happens only while the target has command 0 and is not kind 856764515.
        if (target.definition.typeId != 856764515 && target.getParam(11) == 0) {
            // A target that is not escaping (param 20 zero) gets param 19 set and command 1.
            if (target.getParam(20) == 0 && target.definition.typeId != -869587791) {
                setFlagAndStep(target, true, time);
                handleCommand(target, 1, time);
            }
            // Idle entities of these kinds within range are switched to command 1 as well.
            for (ListNode node = target.world.groups.head; node != null; node = node.next) {
                EntityGroup group;
                for (ListNode member = (group = (EntityGroup) node).members.head; member != null; member = member.next) {
                    Entity other;
                    int kind;
                    if ((other = (Entity) member) != target && ((kind = other.definition.typeId) == -47247768
                            || kind == 1680236498 || kind == -852606780 || kind == -652737603
                            || kind == -709570442 || kind == 150034435 || kind == 1903537310
                            || kind == -2100702537) && other.getParam(20) == 0
                            && distanceBetween(target, other) <= 49) {
                        setFlagAndStep(target, true, time);
                        handleCommand(other, 1, time);
                    }
                }
            }
        }
        // Owner is resolved before the damage checks; a negative damage ends the hit, and zero
        // only may send the target into state 6.
        int damage = computeDamage(source, target);
        Entity owner = getOwner(source);
        if (damage < 0)
            return;
        if (damage == 0) {
            rewindIfBlocked(target, time);
            return;
        }
        int shield;
        // Param 63 absorbs damage first: shield 5 against damage 8 leaves shield 0 and damage 3;
        // shield 10 against damage 4 leaves shield 6 and damage 0, which still goes on to
        // adjustPairMoves.
        if ((shield = target.getParam(63)) > 0) {
            if ((shield -= damage) < 0) {
                damage = shield * -1;
                shield = 0;
            } else {
                damage = 0;
            }
            target.setParam(63, shield);
        }
        adjustPairMoves(target, source, owner, damage, time);
    }

    private static void adjustPairMoves(Entity target, Entity source, Entity owner, int damage, int time)
            throws IOException {
        int objectType1 = 0;
        // The hit effect (type 0) is spawned for every hit that gets this far, even one fully
        // absorbed.
        spawnEffect(target, target.position, 0, time);
        int health;
        // Health never drops below -500. Example: health 10, damage 15 gives -5; a non-special
        // source turns any value at or below 0 into -500.
        if ((health = Math.max(target.getParam(3) - damage, -500)) <= 0)
            if (isSpecialKind(source)) {
                int kind = target.definition.typeId;
                int stamp = target.stamp;
                // objectType1 is read only on this path, so it stays 0 for non-special sources and
                // the low-health branch further down cannot fire for them.
                objectType1 = owner.getParam(6);
                if (kind == -869587791 || kind == 856764515 || stamp == 989846864) {
                    health = -500;
                } else if (objectType1 != 0 && objectType1 != 7 && health <= 0)
                    health = -500;
            } else if (health <= 0 || target.definition.typeId == -869587791)
                health = -500;
        target.setParam(3, health);

        // Death: release child 0, clear params 69 and 6, stop, clear high-flag bits 16 and 17
        // (mask 0xfffcffff), show, detach, mark, then state 5 to send the death event.
        if (health <= -500) {
            Entity child = target.getChild(0);
            child.pin();
            target.setChild(0, null);
            target.setParam(69, -1);
            target.setParam(6, 0);
            target.stopMove();
            target.setHighFlags(target.getHighFlags() & 0xfffcffff);
            target.setHidden(false);
            target.setAttached(false);
            target.setMarked(true);
            dispatchSlot(target, 5, time);
            boolean heavyHit = false;
            // Kind 2146321141 with param 0 from 2 to 5 counts as heavy and plays sequence 38;
            // otherwise spriteFrame 0 or 3 picks 37 and the rest 36.
            if (source.definition.typeId == 2146321141) {
                switch (source.getParam(0)) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        heavyHit = true;
                        break;
                }
            }
            if (heavyHit)
                setDirectionPair(target, 38, 4, time);
            else if (target.spriteFrame != 0 && target.spriteFrame != 3)
                setDirectionPair(target, 36, 4, time);
            else
                setDirectionPair(target, 37, 4, time);
            // Death effect 9, then sprite event 9 to the target itself and 14 to the owner.
            spawnEffect(target, target.position, 9, time);
            TileMap.sendSpriteEvent(target, target, (byte) 9, time);
            TileMap.sendSpriteEvent(target, owner, (byte) 14, time);
            return;
        }

        int dx;
        int dy;

        // State 8, set by startRetreat, gets no knockback or reaction.
        if (target.getParam(8) == 8)
            return;

        // Kind -869587791 reacts at most once per 2000 time units, timed with param 84.
        if (target.definition.typeId == -869587791) {
            if (time - target.getParam(84) < 2000)
                return;
            target.setParam(84, time);
        }
        // When source is not its owner, source params 4 and 5 give the origin point; otherwise the
        // source's own position does.
        if (source != owner) {
            dx = source.getParam(4) - target.getPosX();
            dy = source.getParam(5) - target.getPosY();
        } else {
            dx = source.getPosX() - target.getPosX();
            dy = source.getPosY() - target.getPosY();
        }
        // The larger axis decides: dx larger gives 3 when dx is at least 0, else 0; otherwise 1
        // when dy is at least 0, else 2. Example dx -7, dy 3 gives 0.
        int facing;
        if (Math.abs(dx) > Math.abs(dy))
            facing = dx >= 0 ? 3 : 0;
        else
            facing = dy >= 0 ? 1 : 2;
        target.stopMove();
        target.startMove((byte) facing);
        // State 2 and sequence 12 play the hit pose in the facing just chosen.
        dispatchSlot(target, 2, time);
        setDirectionPair(target, 12, target.spriteFrame, time);
        if (target.definition.typeId == -869587791)
            return;
        // Only alerted targets (param 19) choose a reaction; the threshold is param 4 scaled by
        // param 7 as a fixed-point factor.
        if (target.getParam(19) != 0) {
            int threshold = GameCanvas.fromFixed(GameCanvas.mulFixed(
                    target.getParam(7),
                    GameCanvas.toFixed(target.getParam(4))));
            // Health at or below 0 can only be reached here when a special source left the target
            // alive below zero; such a target escapes.
            if (health <= 0) {
                startEscape(target, time);
                TileMap.sendSpriteEvent(target, target, (byte) 11, time);
                TileMap.sendSpriteEvent(target, owner, (byte) 11, time);
                return;
            }
            // Low health sends the target wandering with command 3, but only when the owner's
            // param 6 was read and is neither 0 nor 7.
            if (health <= threshold && objectType1 != 0 && objectType1 != 7) {
                handleCommand(target, 3, time);
                return;
            }
            // A special owner with a different param 79 is remembered by index and time in params
            // 80 and 81, and the target switches to command 1.
            if (isSpecialKind(owner) && target.getParam(79) != owner.getParam(79) && target.definition.typeId != -869587791) {
                target.setParam(80, owner.index);
                target.setParam(81, time);
                handleCommand(target, 1, time);
                return;
            }
        } else if (target.definition.typeId == 856764515)
            handleCommand(target, 3, time);
    }

    private static void rewindIfBlocked(Entity entity, int time)
            throws IOException {
        int state = entity.getParam(8);
        Board board = (Board) entity.world;
        // Unless already in state 6 or 8, nextInt(50) > 0 gives a 49 in 50 chance of stopping and
        // entering state 6.
        if (state != 6 && state != 8 && ((GameCanvas) board.renderer).nextInt(50) > 0) {
            entity.stopMove();
            dispatchSlot(entity, 6, time);
        }
    }

    private static void dispatchSlot(Entity entity, int state, int time)
            throws IOException {
        // Exit work for the previous state runs first, so whatever that state held is released
        // before the new one starts.
        int previous;
        switch (previous = entity.getParam(8)) {
            case 3:
                setFlagBit(entity, 1, false);
                break;

            // State 6 owns a chain hung on child 3 and linked through child 0; each link is
            // detached before it is pinned.
            case 6:
                Entity chain;
                if ((chain = entity.getChild(3)) != null) {
                    entity.setChild(3, null);
                    for (; ; ) {
                        Entity next = chain.getChild(0);
                        chain.setChild(0, null);
                        chain.pin();
                        if (next == null)
                            break;
                        chain = next;
                    }
                }
                break;

            // State 9 owns the effect in child 1 spawned by applyFinalStep; kind -869587791 also
            // undoes its flag step for the current slot.
            case 9:
                Entity effect;
                if ((effect = entity.getChild(1)) != null) {
                    effect.pin();
                    entity.setChild(1, null);
                }
                if (entity.getChild(2) != null)
                    entity.setChild(2, null);
                if (entity.definition.typeId == -869587791)
                    applyFlagStep(entity, entity.getParam(6), false);
                break;

            default:
                break;
        }
        // State and start time are stored before the entry work, so nested calls such as the
        // dispatchSlot to state 0 below see state 3 as the one being left.
        entity.setParam(8, state);
        entity.setParam(9, time);
        switch (state) {
            case 0:
                chooseNextStep(entity, entity.spriteFrame, time);
                break;

            case 1:
            case 2:
            default:
                break;

            case 3:
                int slot = entity.getParam(6);

                boolean found = false;
                // Slot 11 holds state 3 only while the tile directly ahead has a special-kind
                // entity that is escaping, not retreating and alive; otherwise the entity returns
                // to state 0, whose exit clears flag bit 1.
                if (slot == 11) {
                    for (Entity neighbour = nextNeighbour(entity, null,
                            1); neighbour != null; neighbour = nextNeighbour(entity, neighbour, 1))
                        if (isSpecialKind(neighbour) && neighbour.getParam(20) != 0 &&
                                neighbour.getParam(66) == 0 && neighbour.getParam(3) > -500) {
                            found = true;
                            break;
                        }

                    if (!found) {
                        if (entity.definition.typeId == -869587791 &&
                                ((Board) entity.world).hasTurn) {
                            entity.setParam(6, entity.getParam(83));
                        }
                        setDirectionPair(entity, -1, entity.spriteFrame, time);
                        dispatchSlot(entity, 0, time);
                    }
                }
                break;

            case 4:
                break;

            // Entering 10 straight from 5 still records state 10 and its time but sends no event.
            case 10:
                if (previous == 5)
                    return;
                // falls through

            case 5:
                // Kinds other than 856764515 have a one in three chance to send the action event;
                // if none goes out, the flag event from param 5 is tried.
                Board board = (Board) entity.world;
                boolean sent = false;
                if (entity.definition.typeId != 856764515) {
                    if (((GameCanvas) board.renderer)
                            .nextInt(100) < 33)
                        sent = writeModeHeader(entity);
                    if (!sent)
                        writeFlagHeader(entity);
                }
                break;

            case 6:
                // Param 23 is 10000 - health * 10 clamped to 2000..10000: health 300 gives 7000,
                // 900 gives 2000, -5 gives 10000.
                entity.setParam(23,
                        GameCanvas.clamp(10000 - entity.getParam(3) * 10,
                                2000, 10000));
                entity.setParam(6, 0);
                chooseNextStep(entity, entity.spriteFrame, time);
                break;

            case 7:
            case 8:
            case 9:
                break;
        }
    }

    /**
     * Sprite 0 band base for the current slot, -1 for none; slot 0 gives 0 only when flag is true,
     * and command 1 hides slots 1 to 5.
     */
    private static int destroySprite(Entity entity, boolean flag) {
        switch (entity.getParam(6)) {
            case 0:
                if (flag)
                    return 0;
                else
                    return -1;

            case 10:
                return 28;

            case 3:
            case 4:
            case 5:
                if (entity.getParam(11) == 1)
                    return -1;
                else
                    return 20;

            case 1:
            case 2:
                if (entity.getParam(11) == 1)
                    return -1;
                else
                    return 16;

            case 6:
            case 7:
                return 24;

            case 8:
            case 9:
                return -1;
        }
        return -1;
    }

    /**
     * Sprite 1 band base for the current slot; unlike destroySprite, slots 0, 8 and 9 give -1.
     */
    private static int scanHeightBand(Entity entity) {
        switch (entity.getParam(6)) {
            case 10:
                return 28;

            case 3:
            case 4:
            case 5:
                if (entity.getParam(11) == 1)
                    return -1;
                else
                    return 20;

            case 1:
            case 2:
                if (entity.getParam(11) == 1)
                    return -1;
                else
                    return 16;

            case 6:
            case 7:
            case 8:
            case 9:
                return -1;
        }
        return -1;
    }

    /**
     * Only slots 8 and 9 have a band, 4; stepRoute plays it while firing.
     */
    private static int scanDepthBand(Entity entity) {
        switch (entity.getParam(6)) {
            case 8:
            case 9:
                return 4;

            default:
                return -1;
        }
    }

    /**
     * Slots 0 and 11 give 8, slots 6 and 7 give 4, anything else -1.
     */
    private static int scanWidthBand(Entity entity) {
        switch (entity.getParam(6)) {
            case 0:
                return 8;

            case 11:
                return 8;

            case 6:
            case 7:
                return 4;
        }
        return -1;
    }

    // Sequence base of sprite 0 with the direction bits removed, except for the 36..40 specials.
    private static int readHorizontalMode(Entity entity) {
        Sprite sprite = entity.getSprite(0);
        int sequence;
        if ((sequence = sprite.sequence) == -1)
            return -1;
        // Sequences 36 to 40 have no direction variants and are returned whole; any other drops
        // its low two bits, so 23 gives 20.
        if (sequence == 36 || sequence == 37 || sequence == 38 || sequence == 39 || sequence == 40)
            return sequence;
        else
            return sequence >> 2 << 2;
    }

    /**
     * Same rule as readHorizontalMode but for sprite 1, which applyFinalStep checks before
     * starting an effect.
     */
    private static int readVerticalMode(Entity entity) {
        Sprite sprite = entity.getSprite(1);
        int sequence;
        if ((sequence = sprite.sequence) == -1)
            return -1;
        if (sequence == 36 || sequence == 37 || sequence == 38 || sequence == 39 || sequence == 40)
            return sequence;
        else
            return sequence >> 2 << 2;
    }

    /**
     * Base -1 builds both sequences from the slot bands plus offset, e.g. slot 3 under command 0
     * with offset 2 plays 22 on both; bases 36 to 40 play unchanged on both sprites.
     */
    private static void setDirectionPair(Entity entity, int base, int offset, int time) {
        int firstSequence = base;
        int secondSequence = base;
        boolean looping = false;
        if (base == -1) {
            int band;
            if ((band = destroySprite(entity, false)) != -1)
                firstSequence = band + offset;
            else
                firstSequence = -1;
            int upperBand;
            if ((upperBand = scanHeightBand(entity)) != -1)
                secondSequence = upperBand + offset;
            else
                secondSequence = -1;
        } else if (base != 36 && base != 37 && base != 38 && base != 39 && base != 40) {
            secondSequence = base + offset;
            // With param 16 set, sprite 1 follows entity.direction, except when offset is its
            // opposite (0 and 3, 1 and 2), where it takes offset and loops; sprite 0 switches to
            // the destroySprite band.
            if (base == 0 && entity.getParam(16) != 0) {
                byte dir;
                switch (dir = entity.direction) {
                    case 0:
                        if (offset == 3) {
                            dir = 3;
                            looping = true;
                        }
                        break;

                    case 1:
                        if (offset == 2) {
                            dir = 2;
                            looping = true;
                        }
                        break;

                    case 2:
                        if (offset == 1) {
                            dir = 1;
                            looping = true;
                        }
                        break;

                    case 3:
                        if (offset == 0) {
                            dir = 0;
                            looping = true;
                        }
                        break;
                }
                secondSequence = base + dir;
                base = destroySprite(entity, true);
            }
            firstSequence = base + offset;
        }
        Sprite first = entity.getSprite(0);
        Sprite second = entity.getSprite(1);
        // Sequences restart only when they change, so calling this every update keeps animations
        // running; a change of looping alone also restarts sprite 1.
        if (first.sequence != firstSequence) {
            first.playSequence(firstSequence, time);
            first.seekTime(time);
        }
        if ((second.isLooping() != looping || second.sequence != secondSequence)) {
            second.setLooping(looping);
            second.playSequence(secondSequence, time);
            second.seekTime(time);
        }
    }

    private static void setBothDirections(Entity entity, int time) {
        Sprite first = entity.getSprite(0);
        Sprite second = entity.getSprite(1);

        // Moves both sprites to the same time so their animations stay in step.
        first.seekTime(time);
        second.seekTime(time);
    }

    private static boolean isDirectionSet(Entity entity, int time) {
        Sprite sprite = entity.getSprite(0);
        return sprite.isPlaying();
    }

    /**
     * Priority: retreating (param 66) plays 40, escaping (param 20) plays 39, param 62 zero plays
     * the slot bands, otherwise 32.
     */
    private static void chooseNextStep(Entity entity, int facing, int time) {
        if (entity.getParam(66) != 0) {
            setDirectionPair(entity, 40, facing, time);
            return;
        }
        if (entity.getParam(20) != 0) {
            setDirectionPair(entity, 39, 4, time);
            return;
        }
        // Base 0 first sets sprite 1 from the direction, frame 3 is set, then the band call
        // replaces either sprite only where its sequence differs.
        if (entity.getParam(62) == 0) {
            setDirectionPair(entity, 0, facing, time);
            Sprite sprite;
            (sprite = entity.getSprite(1)).setFrame(3);
            setDirectionPair(entity, -1, facing, time);
        } else {
            setDirectionPair(entity, 32, facing, time);
        }
    }

    // Moves on to the next slot whose bit is set in param 5, wrapping after 11.
    private static void pickRandomSlot(Entity entity, int time)
            throws IOException {
        // Param 5 needs at least one of bits 0 to 11 set for the search to stop. Example: slot 0
        // with enabled 5 moves to 2; slot 11 wraps to 0.
        int slot = entity.getParam(6);
        int enabled = entity.getParam(5);
        do {
            if (++slot == 12)
                slot = 0;
        } while ((enabled & 1 << slot) == 0);
        applyFinalStep(entity, slot, time);
    }

    private static void applyFinalStep(Entity entity, int slot, int time)
            throws IOException {
        // The slot is stored before chooseNextStep so the animation bands use it.
        entity.setParam(6, slot);
        chooseNextStep(entity, entity.spriteFrame, time);
        // These slots set param 67 to 1.
        switch (slot) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                entity.setParam(67, 1);
                break;
        }
        int mode;
        // Effects start only when sprite 1 is idle or on base 0, 28 or 4; slot 10 uses effect 5
        // and slots 8 and 9 effect 7, held in child 1 until state 9 is left.
        if ((mode = readVerticalMode(entity)) == -1 || mode == 0 || mode == 28 || mode == 4)
            if (slot == 10) {
                entity.setChild(1, spawnEffect(entity, entity.position,
                        5, time));
                dispatchSlot(entity, 9, time);
            } else if (slot == 8 || slot == 9) {
                entity.setChild(1, spawnEffect(entity, entity.position,
                        7, time));
                dispatchSlot(entity, 9, time);
                if (entity.definition.typeId == -869587791)
                    applyFlagStep(entity, slot, true);
            }
        // Runs again because state 9 and the flag step may have changed what the bands select.
        chooseNextStep(entity, entity.spriteFrame, time);
    }

    private static void propagateTimers(Entity entity, int time)
            throws IOException {
        Entity neighbour = null;
        // Sends event 8 to every entity on the tile ahead that has flag bit 16 (0x10000), then
        // schedules the next round at time plus param 21 in param 13.
        while ((neighbour = nextNeighbour(entity, neighbour, 1)) != null)
            if ((neighbour.flags & 0x10000) != 0)
                TileMap.sendSpriteEvent(entity, neighbour, (byte) 8, time);
        entity.setParam(13, time + entity.getParam(21));
    }

    // Next entity after the given one on the tile that lies the given distance ahead.
    private static Entity nextNeighbour(Entity entity, Entity after, int distance) {
        // Frame 0 looks at a higher column, 1 a lower row, 2 a higher row, 3 a lower column, any
        // other frame at its own tile; from (5,5) with frame 1 and distance 1 the tile is (5,4).
        // Pass null to start and the last result to go on.
        int col = entity.tileCol;
        int row = entity.tileRow;
        switch (entity.spriteFrame) {
            case 0:
                col += distance;
                break;

            case 1:
                row -= distance;
                break;

            case 2:
                row += distance;
                break;

            case 3:
                col -= distance;
                break;
        }
        return entity.world.findNextCovering(col, row, after);
    }

    /**
     * Releases child 0, clears high-flag bits 16 and 17, shows and detaches the entity, then pins
     * it.
     */
    private static void resetPosition(Entity entity)
            throws IOException {
        Entity child;
        if ((child = entity.getChild(0)) != null) {
            child.pin();
            entity.setChild(0, null);
        }
        entity.setHighFlags(entity.getHighFlags() & 0xfffcffff);
        entity.setHidden(false);
        entity.setAttached(false);
        entity.pin();
    }


    private static void stepRoute(Entity entity, int time, int elapsed, boolean finish)
            throws IOException {
        Board board = (Board) entity.world;
        byte facing = entity.spriteFrame;
        int band = scanDepthBand(entity);
        int slot = entity.getParam(6);
        int remaining = entity.getParam(82);
        setDirectionPair(entity, band, facing, time);
        // One spawn step per 1024 units of elapsed, at least one, spaced 15 apart up to time - 15:
        // elapsed 3000 gives 2 steps at time - 30 and time - 15.
        int steps = Math.max(elapsed >> 10, 1);
        int stepTime = time - steps * 15;
        for (int step = 0; step < steps; step++) {
            // A step fires once past the ready time in param 50 plus slot, set by command 5;
            // remaining -1 never counts down, so only positive counts limit the shots, and a null
            // spawn stops the loop.
            if (stepTime > entity.getParam(50 + slot) && remaining != 0) {
                if (board.spawnProjectiles(entity, stepTime) == null)
                    break;
                if (remaining > 0)
                    remaining--;
            }
            stepTime += 15;
        }

        entity.setParam(82, remaining);
        if (finish)
            dispatchSlot(entity, 4, time);
    }

    private static void handleCommand(Entity entity, int command, int time)
            throws IOException {
        // Entities with stamp 222718679 ignore command 3 and keep their current command.
        if (command == 3 && entity.stamp == 222718679)
            return;
        entity.setParam(11, command);
        entity.setParam(12, time);
        switch (command) {
            case 2:
                // -1 shots remaining lets stepRoute fire without a count.
                entity.setParam(82, -1);
                break;

            case 4:
                entity.setParam(69, -1);
                break;

            case 5:
                int slot = entity.getParam(6);
                Board slotBoard = (Board) entity.world;
                // Arms the current slot: ready at time plus param 22, with a shot count from
                // getPriority.
                entity.setParam(50 + slot, time + entity.getParam(22));
                entity.setParam(82, slotBoard.getPriority(slot));
                break;

            case 0:
                setFlagBit(entity, -1, false);
                break;

            case 1:
                entity.world.setFlag(32, true);
                break;

            case 7:
                entity.clearQueued();
                setFlagBit(entity, -1, false);
                break;

            case 3:
                // Picks a target tile within 12 tiles, clamped to the board.
                Board board;
                // nextInt(24) - 12 gives offsets -12 to 11; from tile (3,20) with offsets -7 and 4
                // on a board 10 wide and 22 high the target is (0,21).
                int offsetX = ((GameCanvas) (board = (Board) entity.world)
                        .renderer).nextInt(24) - 12;
                int offsetY = ((GameCanvas) board.renderer)
                        .nextInt(24) - 12;
                int targetX = offsetX + entity.tileCol;
                int targetY = offsetY + entity.tileRow;
                if (targetX < 0)
                    targetX = 0;
                else if (targetX >= board.width)
                    targetX = board.width - 1;
                if (targetY < 0)
                    targetY = 0;
                else if (targetY >= board.height)
                    targetY = board.height - 1;
                // Column in the high 16 bits, row in the low 16.
                entity.setParam(76, targetX << 16 | 0xffff & targetY);
                // nextInt(100) > 60 holds for 39 of 100 values, then param 69 gets 69 to 72.
                if (((GameCanvas) board.renderer).nextInt(100) > 60)
                    entity.setParam(69, ((GameCanvas) board.renderer)
                            .nextInt(4) + 69);
                break;

            case 6:
                Board pieceBoard = (Board) entity.world;
                Entity piece = pieceBoard.activePiece;
                computeFrontTile(piece);
                // Reads the static cursor pair that computeFrontTile has just filled.
                entity.setParam(76, cursorX << 16 | 0xffff & cursorY);
                break;
        }
    }

    private static void startRetreat(Entity entity, int time)
            throws IOException {
        entity.stopMove();
        // Param 66 marks retreat; state 8 then blocks knockback in adjustPairMoves and the state-6
        // rewind.
        entity.setParam(66, 1);
        entity.setParam(6, 0);
        entity.setParam(69, -1);
        setFlagAndStep(entity, false, time);
        dispatchSlot(entity, 8, time);
        setDirectionPair(entity, 40, 4, time);
    }

    private static void startEscape(Entity entity, int time)
            throws IOException {
        Board board = (Board) entity.world;
        entity.stopMove();
        // Param 20 marks escape, which also blocks later alerting in setFlagAndStep; param 69 gets
        // 18 or 19 at even odds.
        entity.setParam(20, 1);
        entity.setParam(6, 0);
        entity.setParam(69, ((GameCanvas) board.renderer).nextInt(2) != 0 ? 19
                : 18);
        setFlagAndStep(entity, false, time);
        dispatchSlot(entity, 7, time);
        setDirectionPair(entity, 39, 4, time);
        board.tryTrigger(entity, time);
    }

    private static void setFlagAndStep(Entity entity, boolean flag, int time)
            throws IOException {
        // Escaping entities can never be alerted.
        if (entity.getParam(20) != 0)
            flag = false;
        entity.setParam(19, flag ? 1 : 0);
        // Clearing the alert also resets the command to 0; setting it resets the current frame to
        // -1.
        if (!flag) {
            handleCommand(entity, 0, time);
            setFlagBit(entity, -1, false);
        } else {
            entity.setCurrentFrame((byte) -1);
        }
    }

}
