/*
 * Drives the autonomous units on a tile board and keeps their blocking cells in step with the map.
 * updateBehavior is a per-tick state machine keyed on entity parameter 11; it picks a target
 * through pickTarget and plans routes with setSearchLimit, processAction on the shared hitResult,
 * then clearSearch. It turns the first path step into movement flag bits through flagMasks, and
 * switches state through handleCommand. spawnUnit builds a sprite unit from a small in-memory
 * record, and drawUnit paints it. sealTile and unsealTile swap the cells a piece occupies and
 * enable or disable its chain of child units.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Board extends TileMap {
   public static Offset cursorVector = new Offset();
   public static Offset cameraPosition = new Offset();
   public static Rect checkExit = new Rect();
   public static Rect drawFrame = new Rect();
   /**
    * Candidate list that pickTarget scans when it re-picks a target; every element is cast to
    * Entity.
    */
   private Vector history = new Vector();
   /**
    * Shared search output: processAction fills it, and the callers read the first step's direction
    * from bits 6–7 of cells[0].
    */
   public static LevelSlot hitResult;
   /**
    * Movement flag per direction 0–3, matching the facings used in updateBehavior; index 4 holds
    * 0, so a failed search sets no direction bit.
    */
   public static final int[] flagMasks = new int[]{15728644, 8, 16, 2, 0};
   public static Offset advanceStep = new Offset();
   public static Offset bullets = new Offset();
   public static Rect blockers = new Rect();
   public static Offset floorPoint;
   public static Offset clearFlags;
   public static Rect animTimer;
   public static final int[] FRAME_TABLE;
   public static final int[][] directionOffsets;
   public static Offset checkGoal;
   public static Offset defendTable;
   public static Offset idleTableA;
   public static Offset idleTableB;
   public static Offset pivotOffset;
   public static Offset originOffset;
   public static Offset workOffset;
   public Host renderer;
   public boolean active;
   public boolean dirty;
   public Entity activePiece;
   public boolean locked;
   public boolean finished;
   public int phase;
   public Sprite animator;
   /**
    * Placement passed to setSprite by beginAnimation for every sprite copied from animator.
    */
   public int hitX;
   public int hitY;
   public int hitZ;
   /**
    * Corner column left by a successful isClearPath; case 1 of updateBehavior reads it right after
    * the call, together with resultTileY.
    */
   private static int levelCounter;
   private static int resultTileY;

   // Looks for an L-shaped path to the target through a corner tile; the corner is left in levelCounter/resultTileY.
   private static boolean isClearPath(Entity entity, Entity target) {
      Board board = (Board)entity.world;
      byte col = entity.tileCol;
      byte row = entity.tileRow;
      byte targetCol = target.tileCol;
      byte targetRow = target.tileRow;
      // A route that is out of range or blocked keeps MAX_VALUE, so it loses every comparison
      // below.
      int colSteps = Integer.MAX_VALUE;
      int rowSteps = Integer.MAX_VALUE;
      // The vertical-first route is only tried when the columns differ by at most 9.
      if (Math.abs(targetCol - col) <= 9) {
         int step;
         // When targetRow equals row, step is -1 and the loop starts at row-1, which already
         // equals its end value, so no tile is walked.
         if (targetRow - row > 0) {
            step = 1;
         } else {
            step = -1;
         }

         // Signed row difference, kept as this route's cost when nothing along it is blocked.
         rowSteps = targetRow - row;
         // Walks column col from the row after the start up to and including targetRow, so a
         // blocked corner tile also rejects the route.
         for(int r = row + step; r != targetRow + step; r += step) {
            if (board.isBlocked(col, r)) {
               rowSteps = Integer.MAX_VALUE;
               break;
            }
         }

         // The second leg runs along targetRow from the corner (col, targetRow) to the target. For
         // example, from (2,3) to (5,7) it checks column 2 for rows 4–7, then the span
         // (2,7)–(5,7).
         if (rowSteps != Integer.MAX_VALUE && !board.isSpanClear(col, targetRow, targetCol, targetRow)) {
            rowSteps = Integer.MAX_VALUE;
         }
      }

      if (Math.abs(targetRow - row) <= 9) {
         int step;
         if (targetCol - col > 0) {
            step = 1;
         } else {
            step = -1;
         }

         // Mirror of the route above: first along the start row to targetCol, then down targetCol,
         // with the corner at (targetCol, row).
         colSteps = targetCol - col;
         for(int c = col + step; c != targetCol + step; c += step) {
            if (board.isBlocked(c, row)) {
               colSteps = Integer.MAX_VALUE;
               break;
            }
         }

         if (colSteps != Integer.MAX_VALUE && !board.isSpanClear(targetCol, row, targetCol, targetRow)) {
            colSteps = Integer.MAX_VALUE;
         }
      }

      // The vertical-first corner is used when its signed cost is below the other route's cost;
      // otherwise the horizontal-first corner is used whenever it is open.
      if (rowSteps < colSteps) {
         levelCounter = col;
         resultTileY = targetRow;
         return true;
      }

      if (colSteps != Integer.MAX_VALUE) {
         levelCounter = targetCol;
         resultTileY = row;
         return true;
      }

      return false;
   }

   // Re-picks the nearest hostile target when none is set or the current pick is stale; falls back to the active piece.
   private static Entity pickTarget(Entity entity, int now) {
      Board board = (Board)entity.world;
      Entity target = board.activePiece;
      // Parameter 80 holds the chosen target's id, with -1 for none, and parameter 81 holds the
      // time of that pick.
      int targetId = entity.getParam(80);
      int team = entity.getParam(79);
      int best = Integer.MAX_VALUE;
      int pickedAt = entity.getParam(81);
      // Rescans in state 1 once 3000 ms have passed since the pick, or whenever no id is stored.
      // Picked at 1000, a call at 3900 keeps the target, while a call at 4000 rescans.
      if (entity.getParam(11) == 1 && now - pickedAt >= 3000 || targetId == -1) {
         Vector entities = board.history;
         int size = entities.size();
         for(int i = 0; i < size; ++i) {
            Entity other = (Entity)entities.elementAt(i);
            int dist;
            // A candidate must differ in parameter 79, be alive and not removed, have parameter 8
            // other than 5 and parameter 66 equal to 0. The smallest squared distance wins.
            if (other.getParam(79) != team && other.isAlive() && !other.isRemoved() && (dist = distanceSquared(other, entity)) < best
                  && other.getParam(8) != 5 && other.getParam(66) == 0) {
               best = dist;
               target = other;
            }
         }
      } else if (targetId != -1 && (target = board.findEntity(targetId)) != null
            && (!target.isAlive() || target.getParam(8) == 5 || target.getParam(66) != 0)) {
         target = null;
      }

      // A rescan that finds nothing leaves target as activePiece, so that piece's id is stored
      // rather than -1.
      if (target != null) {
         entity.setParam(80, target.id);
         // The pick time is reset only when the id changes, so keeping the same target does not
         // delay the next rescan.
         if (target.id != targetId) {
            entity.setParam(81, now);
         }
      } else {
         entity.setParam(80, -1);
         target = board.activePiece;
      }

      return target;
   }

   /**
    * Reports whether any slot allowed by parameter 5, after the fixed mask, still has a positive
    * count in the same two per-slot counters (38+slot, 26+slot) that updateBehavior reads as ammo
    * for the current weapon.
    */
   private static boolean hasPendingEffect(Entity entity) {
      int slots = entity.getParam(5) & 0x73a;
      if (slots != 0) {
         for(int slot = 0; slot < 12; ++slot) {
            if ((slots & 1 << slot) != 0) {
               if (entity.getParam(38 + slot) > 0) {
                  return true;
               }

               if (entity.getParam(26 + slot) > 0) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Only an entity with parameter 66 at 0 and a nonzero parameter 19 or 20 reacts. It sends event
    * 13 to itself and to the other entity, then starts its retreat.
    */
   private static void resolveContact(Entity entity, Entity other, int now) throws IOException {
      if (entity.getParam(66) == 0) {
         if (entity.getParam(19) != 0 || entity.getParam(20) != 0) {
            TileMap.sendSpriteEvent(entity, entity, (byte)13, now);
            TileMap.sendSpriteEvent(entity, other, (byte)13, now);
            startRetreat(entity, now);
         }

      }
   }

   /**
    * States, from parameter 11: 0 watch or patrol, 1 chase, 2 steer a projectile, 3 and 6 walk to
    * a packed goal, 4 timed wait, 5 aim, 7 stay near the player. Transitions go through
    * handleCommand with a command number.
    */
   private static void updateBehavior(Entity entity, int now) throws IOException {
      // Entities whose parameter 3 is -500 or lower skip all behaviour.
      if (entity.getParam(3) <= -500) {
         return;
      }

      int state = entity.getParam(11);
      Board board = (Board)entity.world;
      switch(state) {
      case 0: {
         Entity player = board.activePiece;
         // Detection is on squared distance: under 36 in phase 17, otherwise under 49. At 6 tiles
         // straight ahead, 36 fails in phase 17 but passes 49.
         if (entity.getParam(19) != 0) {
            int dist = distanceSquared(entity, player);
            int range;
            if (board.phase == 17) {
               range = 36;
            } else {
               range = 49;
            }

            if (dist < range && board.hasPathBetween(entity, player)) {
               // A player with parameter 70 set must also fall inside the view cone; otherwise
               // being near with a path is enough.
               if (player.getParam(70) != 0) {
                  // Scan a widening cone in front of the entity for the player.
                  int left = entity.tileCol;
                  int top = entity.tileRow;
                  byte facing = entity.spriteFrame;
                  int width;
                  int height;
                  // Facings 0 and 2 start with a 7-tile strip that includes the entity's own tile,
                  // in the direction of increasing column or row. Facings 3 and 1 start with the 7
                  // tiles before the entity. Any other facing value is treated like 2.
                  if (facing == 0) {
                     width = 7;
                     height = 1;
                  } else if (facing == 3) {
                     left -= 7;
                     width = 7;
                     height = 1;
                  } else if (facing == 1) {
                     top -= 7;
                     height = 7;
                     width = 1;
                  } else {
                     height = 7;
                     width = 1;
                  }

                  boolean seen = false;
                  byte playerCol = player.tileCol;
                  byte playerRow = player.tileRow;

                  // Seven rectangles are tested. For facing 0 at (10,5): step 0 covers columns
                  // 10–16 on row 5, step 1 covers columns 11–16 on rows 4–6, and step 6 covers
                  // column 16 on rows -1 to 11.
                  for(int step = 0; step < 7; ++step) {
                     if (playerCol >= left && playerCol < left + width && playerRow >= top && playerRow < top + height) {
                        seen = true;
                        break;
                     }

                     switch(facing) {
                     case 0:
                        ++left;
                        --top;
                        --width;
                        height += 2;
                        break;
                     case 1:
                        --left;
                        width += 2;
                        --height;
                        break;
                     case 2:
                        --left;
                        ++top;
                        width += 2;
                        --height;
                        break;
                     case 3:
                        --top;
                        --width;
                        height += 2;
                        break;
                     default:
                        break;
                     }
                  }

                  if (seen) {
                     handleCommand(entity, 1, now);
                  }
               } else {
                  handleCommand(entity, 1, now);
               }
            }
         }

         int waypointCount;
         // Patrol runs only if the checks above left the state at 0 and the entity has waypoints.
         // The extra list supplies column (kind), row (flag) and pause (value).
         if (entity.getParam(11) == 0 && (waypointCount = entity.getExtraCount()) > 0) {
            setFlagBit(entity, -1, false);
            // Parameter 72 is the earliest time to leave the current waypoint, and parameter 71 is
            // its index.
            if (!entity.moving && now > entity.getParam(72)) {
               int waypoint = entity.getParam(71);
               int waypointCol = entity.getExtraKind(waypoint);
               int waypointRow = entity.getExtraFlag(waypoint);
               if (entity.tileCol == waypointCol && entity.tileRow == waypointRow) {
                  entity.setParam(72, now + entity.getExtraValue(waypoint));
                  int reversed = entity.getParam(73);
                  boolean loops = entity.hasExtraFlag();
                  // Parameter 73 is the direction, 0 forward and 1 backward. Without the loop
                  // flag, the route turns at each end: with 3 waypoints, going forward at index 2
                  // sets backward and moves to index 1.
                  if (reversed == 0) {
                     if (waypoint < waypointCount - 1) {
                        ++waypoint;
                     } else if (loops) {
                        waypoint = 0;
                     } else {
                        entity.setParam(73, 1);
                        if (waypoint > 0) {
                           --waypoint;
                        } else {
                           // With a single waypoint there is nowhere to turn to, so the departure
                           // time becomes MAX_VALUE and now never exceeds it.
                           entity.setParam(72, Integer.MAX_VALUE);
                        }
                     }
                  } else if (waypoint > 0) {
                     --waypoint;
                  } else {
                     entity.setParam(73, 0);
                     if (waypoint < waypointCount - 1) {
                        ++waypoint;
                     } else {
                        entity.setParam(72, Integer.MAX_VALUE);
                     }
                  }

                  entity.setParam(71, waypoint);
                  return;
               }

               // The search is bounded by the limit passed to setSearchLimit. clearSearch must
               // follow every search that was started, so each path through here calls it before
               // returning.
               if (board.setSearchLimit(15)) {
                  boolean found = board.processAction(entity, waypointCol, waypointRow, hitResult);
                  if (found) {
                     int dir = hitResult.cells[0] >> 6 & 3;
                     setFlagBit(entity, flagMasks[dir], true);
                  }

                  board.clearSearch();
                  return;
               }
            }
         }
         break;
      }
      case 1: {
         // The facing is toward the dominant axis, and ties go to the vertical facing. For
         // example, dx=3 and dy=-3 gives facing 1.
         Entity target = pickTarget(entity, now);
         int dx = target.tileCol - entity.tileCol;
         int dy = target.tileRow - entity.tileRow;
         int moveDir = 4;
         int absDx = Math.abs(dx);
         int absDy = Math.abs(dy);
         int weapon = entity.getParam(6);
         int weaponKind = directionOf(weapon);
         int facing;
         if (absDx > absDy) {
            if (dx >= 0) {
               facing = 0;
            } else {
               facing = 3;
            }
         } else if (dy >= 0) {
            facing = 2;
         } else {
            facing = 1;
         }

         if (!entity.moving && board.setSearchLimit(11)) {
            int goalCol = target.tileCol;
            int goalRow = target.tileRow;
            // For direction kind 1, the goal becomes the isClearPath corner so the unit lines up
            // on the target's row or column. Otherwise it walks straight at the target tile.
            if (weaponKind == 1 && isClearPath(entity, target)) {
               goalCol = levelCounter;
               goalRow = resultTileY;
            }

            boolean found = board.processAction(entity, goalCol, goalRow, hitResult);
            if (found) {
               moveDir = hitResult.cells[0] >> 6 & 3;
            }

            board.clearSearch();
         }

         setFlagBit(entity, -1, false);
         setFlagBit(entity, flagMasks[moveDir], true);
         int ammo = entity.getParam(38 + weapon);
         boolean empty = false;
         // Bit 32 is raised when both counters for the current weapon are zero.
         if (ammo != -1 && ammo == 0 && entity.getParam(26 + weapon) == 0) {
            empty = true;
            setFlagBit(entity, 32, true);
         }

         int kind = directionOf(weapon);
         if (!empty && hasPendingEffect(entity) && kind != 1) {
            setFlagBit(entity, 32, true);
         }

         // Kind-1 weapons other than 8, 9 and 10 need the target on the same row or column with a
         // clear line. Weapons 8–10 act once the target is within getSize tiles on both axes.
         if (kind == 1) {
            if (weapon != 8 && weapon != 9 && weapon != 10) {
               if (absDx != 0 && absDy != 0 || !board.hasLineBetween(entity, target)) {
                  break;
               }

               if (facing == entity.spriteFrame) {
                  if (distanceSquared(entity, target) <= 81) {
                     // 15728670 is the sum of the four direction entries of flagMasks
                     // (15728644+8+16+2), so this clears all movement before aiming. Squared
                     // distance 81 allows up to 9 tiles, the same limit isClearPath uses.
                     setFlagBit(entity, 15728670, false);
                     handleCommand(entity, 5, now);
                     if (getAnimState(entity) != 12) {
                        setDirectionPair(entity, -1, entity.spriteFrame, now);
                        return;
                     }
                  }
                  break;
               }

               // When not yet facing the target, the unit only sets the turn flag this tick and
               // acts on a later one.
               setFlagBit(entity, -1, false);
               setFlagBit(entity, flagMasks[facing], true);
               return;
            }

            int reach = board.getSize(weapon);
            if (absDx <= reach && absDy <= reach) {
               handleCommand(entity, 2, now);
               return;
            }
            break;
         }

         // Melee needs the target one tile away orthogonally; diagonal neighbours fall through to
         // plain chasing.
         if (absDx == 1 && absDy == 0 || absDx == 0 && absDy == 1) {
            if (facing == entity.spriteFrame) {
               handleCommand(entity, 0, now);
               setFlagBit(entity, 1, true);
               return;
            }

            setFlagBit(entity, -1, false);
            setFlagBit(entity, flagMasks[facing], true);
            return;
         }
         break;
      }
      case 2: {
         Entity target = pickTarget(entity, now);
         int weapon = entity.getParam(6);
         if (entity.getParam(38 + weapon) == 0) {
            handleCommand(entity, 1, now);
            return;
         }

         // Child slot 1 holds the projectile. Its position, not the owner's, is steered toward the
         // target, using the same flag values that flagMasks gives for facings 0, 3, 2 and 1.
         Entity projectile = entity.getChild(1);
         setFlagBit(entity, -1, false);
         if (projectile != null) {
            int dx = target.tileCol - projectile.tileCol;
            int dy = target.tileRow - projectile.tileRow;
            int absDx = Math.abs(dx);
            int absDy = Math.abs(dy);
            // On the target tile, bit 1 fires only if the owner is within getSize tiles by squared
            // distance and has a path; for reach 3, squared distance up to 9 passes.
            if (absDx == 0 && absDy == 0) {
               int dist = distanceSquared(entity, target);
               int reach = board.getSize(weapon);
               if (dist <= reach * reach && board.hasPathBetween(entity, target)) {
                  setFlagBit(entity, 1, true);
                  return;
               }
               break;
            }

            if (absDx > absDy) {
               if (dx >= 0) {
                  setFlagBit(entity, 15728644, true);
                  return;
               }

               setFlagBit(entity, 2, true);
               return;
            }

            if (dy >= 0) {
               setFlagBit(entity, 16, true);
               return;
            }

            setFlagBit(entity, 8, true);
            return;
         }

         handleCommand(entity, 1, now);
         return;
      }
      case 3:
      case 6: {
         // The goal is packed into parameter 76 with the column in the high 16 bits and the row in
         // the low 16: 0x00050009 gives column 5, row 9.
         int goalCol = entity.getParam(76) >> 16;
         int goalRow = entity.getParam(76) & 0xffff;
         int dx = goalCol - entity.tileCol;
         int dy = goalRow - entity.tileRow;
         int moveDir = 4;
         if (!entity.moving && board.setSearchLimit(15)) {
            boolean found = board.processAction(entity, goalCol, goalRow, hitResult);
            if (found) {
               moveDir = hitResult.cells[0] >> 6 & 3;
            } else {
               // An unreachable goal makes the state re-issue its own command (3 or 6). The search
               // is cleared first because this branch returns early.
               if (state == 3) {
                  handleCommand(entity, 3, now);
                  board.clearSearch();
                  return;
               }

               if (state == 6) {
                  handleCommand(entity, 6, now);
                  board.clearSearch();
                  return;
               }
            }

            board.clearSearch();
         }

         setFlagBit(entity, -1, false);
         setFlagBit(entity, flagMasks[moveDir], true);
         if (state == 3) {
            // dx and dy were taken before this tick's move, so arrival is seen on the tick after
            // the unit stands on the goal.
            if (dx == 0 && dy == 0) {
               handleCommand(entity, 4, now);
               return;
            }
            break;
         }

         if (state == 6) {
            Entity player = board.activePiece;
            byte playerCol = player.tileCol;
            byte playerRow = player.tileRow;
            // A player in any of the 8 surrounding tiles switches to state 7, before the arrival
            // check.
            if (Math.abs(playerCol - entity.tileCol) <= 1 && Math.abs(playerRow - entity.tileRow) <= 1) {
               handleCommand(entity, 7, now);
               return;
            }

            if (dx == 0 && dy == 0) {
               handleCommand(entity, 6, now);
               return;
            }
         }
         break;
      }
      case 4:
         // State 4 waits 800 ms after the time stored in parameter 12 before issuing command 3.
         if (now - entity.getParam(12) >= 800) {
            handleCommand(entity, 3, now);
            return;
         }
         break;
      case 5: {
         Entity target = pickTarget(entity, now);
         int weapon = entity.getParam(6);
         // Parameter 50+weapon is the earliest time this weapon may fire; parameter 82 being 0
         // means aiming is not complete, so command 5 is issued again.
         int readyAt = entity.getParam(50 + weapon);
         int dx = target.tileCol - entity.tileCol;
         int dy = target.tileRow - entity.tileRow;
         int aimed = entity.getParam(82);
         if (entity.getParam(38 + weapon) == 0 && entity.getParam(26 + weapon) == 0) {
            setFlagBit(entity, 32, true);
            handleCommand(entity, 1, now);
            return;
         }

         // Losing the shared row or column or the clear line sends the unit back to chasing.
         if (dx != 0 && dy != 0 || !board.hasLineBetween(entity, target)) {
            handleCommand(entity, 1, now);
            return;
         }

         if (aimed == 0) {
            handleCommand(entity, 5, now);
            return;
         }

         if (readyAt <= now) {
            setFlagBit(entity, 1, true);
         }
         break;
      }
      case 7: {
         Entity player = board.activePiece;
         byte playerCol = player.tileCol;
         byte playerRow = player.tileRow;
         if (!entity.moving) {
            trackFacing(entity, entity.spriteFrame, now);
         }

         // State 7 holds while the player is within 2 tiles on both axes; further away, command 6
         // resumes the walk.
         if (Math.abs(playerCol - entity.tileCol) <= 2 && Math.abs(playerRow - entity.tileRow) <= 2) {
            break;
         }

         handleCommand(entity, 6, now);
         return;
      }
      default:
         break;
      }

   }

   /**
    * The returned unit has its draw offsets in parameters 1 and 2, which drawUnit adds, and its
    * solid flag in parameter 3, which is 0 only for kind 9.
    */
   private static Entity spawnUnit(Entity owner, Offset at, int kind, int now) throws IOException {
      // Build a minimal serialized record so the unit loads like any other sprite.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      // Layout read back by loadSprite: a fixed int, an int 0, the encoded x and y bytes, then two
      // zero bytes.
      out.writeInt(-291974428);
      out.writeInt(0);
      out.writeByte(GameCanvas.encodeByte(at.x));
      out.writeByte(GameCanvas.encodeByte(at.y));
      out.writeByte(0);
      out.writeByte(0);
      ByteArrayInputStream bytesIn = new ByteArrayInputStream(buffer.toByteArray());
      DataInputStream in = new DataInputStream(bytesIn);
      Board board = (Board)owner.world;
      Entity unit = board.loadSprite(in, now);
      unit.position.copyFrom(at);
      unit.setParam(0, kind);
      // Depth by kind: 6 and 13 get 65534; 4 and 8 get 65535 and are marked; 9 and 12 get 1 and
      // are marked; 10 gets 65535; other kinds keep what loadSprite set.
      if (kind != 6 && kind != 13) {
         if (kind != 4 && kind != 8) {
            if (kind != 9 && kind != 12) {
               if (kind == 10) {
                  unit.zOffset = 65535;
               }
            } else {
               unit.setMarked(true);
               unit.zOffset = 1;
            }
         } else {
            unit.setMarked(true);
            unit.zOffset = 65535;
         }
      } else {
         unit.zOffset = 65534;
      }

      unit.updateTile();
      Sprite sprite = unit.getSprite(0);
      GameCanvas canvas = board.renderer;
      int offsetX = 0;
      int offsetY = 0;
      int solid = 1;
      switch(kind) {
      case 0:
         offsetY = -25;
         sprite.playSequence(2, now);
         break;
      case 1:
         offsetY = -25;
         sprite.playSequence(3, now);
         break;
      case 2:
         sprite.playSequence(0, now);
         break;
      case 3:
         sprite.playSequence(1, now);
         break;
      case 4:
         sprite.setFrame(14);
         break;
      case 5:
         sprite.playSequence(-1, now);
         sprite.setVisible(false);
         break;
      case 6: {
         // Kind 6 gets a random draw offset from the canvas generator, so repeated spawns do not
         // stack exactly.
         offsetY = -37 + canvas.nextRandom(24);
         offsetX = -6 + canvas.nextRandom(12);
         sprite.setFrame(15);
         int typeCode = owner.definition.typeCode;
         // Only owners with these two type codes keep kind-6 units in their child chain: slot 2 on
         // the owner, then slot 0 on each unit. sealTile and unsealTile walk the same chain.
         if (typeCode != -710943524 && typeCode != 231135088) {
            break;
         }

         // Append the new unit to the end of the owner's child chain.
         Entity last;
         Entity next;
         for(last = owner.getChild(2); last != null && (next = last.getChild(0)) != null; last = next) {
         }

         if (last != null) {
            last.setChild(0, unit);
            break;
         }

         owner.setChild(2, unit);
         break;
      }
      case 7:
         sprite.setFrame(16);
         break;
      case 8:
         sprite.playSequence(-1, now);
         sprite.setVisible(false);
         break;
      case 9:
         sprite.playSequence(4, now);
         solid = 0;
         break;
      case 10:
         sprite.playSequence(5, now);
         break;
      case 11:
         sprite.playSequence(6, now);
         break;
      case 12:
         sprite.setFrame(29);
         break;
      case 13:
         sprite.setFrame(30);
         break;
      default:
         break;
      }

      unit.setParam(1, offsetX);
      unit.setParam(2, offsetY);
      unit.setParam(3, solid);
      // Kinds 5 and 8 hide their sprite, so they get a full tile-height span instead of a
      // sprite-based alignment.
      if (sprite.isVisible()) {
         alignSpriteBottom(unit, sprite);
      } else {
         unit.setTileSpan(board.tileHeight);
      }

      return unit;
   }

   /**
    * Each call copies the board's animator into sprite slot 0. A nonzero align applies the same
    * bottom alignment or tile span that spawnUnit uses.
    */
   private static void beginAnimation(Entity entity, int align) {
      Board board = (Board)entity.world;
      Sprite sprite = new Sprite(board.animator);
      entity.setSprite(0, sprite, board.hitX, board.hitY, board.hitZ);
      if (align != 0) {
         if (sprite.isVisible()) {
            alignSpriteBottom(entity, sprite);
         } else {
            entity.setTileSpan(board.tileHeight);
         }

      }
   }

   private static void tryResume(Entity entity, int now) {
      Sprite sprite = entity.getSprite(0);
      // A sequence of -1 means nothing is playing. Otherwise the sprite is advanced to now, and
      // when seekTime returns false while still playing, entities with a nonzero parameter 3 are
      // pinned.
      if (sprite.sequence != -1) {
         if (sprite.seekTime(now)) {
            return;
         }

         if (sprite.isPlaying() && entity.getParam(3) != 0) {
            entity.pin();
         }
      }
   }

   private static void drawUnit(Entity entity, Object target) {
      Board board = (Board)entity.world;
      Graphics graphics = (Graphics)target;
      int kind = entity.getParam(0);
      if (kind == 5) {
         // Sight line from the active piece to this unit: green when blocked, red when visible.
         Entity piece = board.activePiece;
         // Anchor point: half a tile right of screenX and half a tile up from screenY. The line
         // endpoints are lifted a further 25 pixels. With 32-pixel tiles the x anchor is
         // screenX+16.
         int unitX = entity.screenX + (board.tileWidth >> 1);
         int unitY = entity.screenY - (board.tileHeight >> 1);
         int pieceX = piece.screenX + (board.tileWidth >> 1);
         int pieceY = piece.screenY - (board.tileHeight >> 1);
         if (!board.isLineClear(entity.tileCol, entity.tileRow, piece.tileCol, piece.tileRow)) {
            graphics.drawLine(pieceX, pieceY - 25, unitX, unitY - 25, 65280);
            return;
         }

         graphics.drawLine(pieceX, pieceY - 25, unitX, unitY - 25, 16711680);
         return;
      }

      // Other kinds paint their sprite at the same tile anchor, shifted by the offsets spawnUnit
      // stored.
      int drawX = entity.screenX + (board.tileWidth >> 1) + entity.getParam(1);
      int drawY = entity.screenY - (board.tileHeight >> 1) + entity.getParam(2);
      Sprite sprite = entity.getSprite(0);
      sprite.paintAt(graphics, drawX, drawY);
   }

   /**
    * Parameter 4 is the sealed flag, so sealing twice does nothing. Flipped pieces release
    * (col,row) and (col+1,row); others release (col,row) and (col,row-1). Both mark (col-1,row+1)
    * instead.
    */
   private void sealTile(Entity entity) {
      if (entity.getParam(4) != 0) {
         return;
      }

      TileMap map = (Board)entity.world;
      byte col = entity.tileCol;
      byte row = entity.tileRow;
      if (isFlipped(entity)) {
         if (map.isBlocked(col - 1, row + 1)) {
            return;
         }

         map.markCell(col, row, false);
         map.markCell(col + 1, row, false);
         map.markCell(col - 1, row + 1, true);
      } else {
         if (map.isBlocked(col - 1, row + 1)) {
            return;
         }

         map.markCell(col, row, false);
         map.markCell(col, row - 1, false);
         map.markCell(col - 1, row + 1, true);
      }

      // Parameter 4 is set before computeSpriteBounds because computeFacing reads it to choose 8
      // or 24 over 9 or 23.
      entity.updateTile();
      entity.setParam(4, 1);
      entity.setHighFlags(entity.getHighFlags() & ~0x20000);
      computeSpriteBounds(entity, computeFacing(entity));
      // Every unit in the child chain built by spawnUnit is disabled while the piece is sealed.
      Entity child = entity.getChild(2);
      if (child != null) {
         do {
            child.setEnabled(false);
         } while((child = child.getChild(0)) != null);
      }

      PieceList region = entity.tile;
      if (region != null) {
         map.activateRegion(region);
      }

   }

   /**
    * Reverses sealTile. It requires both cells the piece returns to to be unblocked first, and
    * otherwise leaves everything unchanged.
    */
   private void unsealTile(Entity entity) {
      if (entity.getParam(4) == 0) {
         return;
      }

      TileMap map = (Board)entity.world;
      byte col = entity.tileCol;
      byte row = entity.tileRow;
      if (isFlipped(entity)) {
         if (map.isBlocked(col, row) || map.isBlocked(col + 1, row)) {
            return;
         }

         map.markCell(col, row, true);
         map.markCell(col + 1, row, true);
         map.markCell(col - 1, row + 1, false);
      } else {
         if (map.isBlocked(col, row) || map.isBlocked(col, row - 1)) {
            return;
         }

         map.markCell(col, row, true);
         map.markCell(col, row - 1, true);
         map.markCell(col - 1, row + 1, false);
      }

      entity.updateTile();
      entity.setParam(4, 0);
      // Bit 0x20000 of the high flags is set while unsealed and cleared while sealed.
      entity.setHighFlags(entity.getHighFlags() | 0x20000);
      computeSpriteBounds(entity, computeFacing(entity));
      Entity child = entity.getChild(2);
      if (child != null) {
         do {
            child.setEnabled(true);
         } while((child = child.getChild(0)) != null);
      }

      PieceList region = entity.tile;
      if (region != null) {
         map.deactivateRegion(region);
      }

   }

   /**
    * Sealed pieces get 8 when flipped and 24 otherwise; unsealed pieces get 9 or 23.
    */
   private int computeFacing(Entity entity) {
      int facing;
      if (entity.getParam(4) != 0) {
         if (isFlipped(entity)) {
            facing = 8;
         } else {
            facing = 24;
         }
      } else if (isFlipped(entity)) {
         facing = 9;
      } else {
         facing = 23;
      }

      return facing;
   }

   /**
    * Orientation comes only from the definition's name hash; any other hash is treated as not
    * flipped.
    */
   private static boolean isFlipped(Entity entity) {
      return entity.definition.nameHash == -1288748182;
   }
}
