/*
 * Loads, runs and tears down a tile-map game level on top of TileMap. loadResources must run
 * first: it stores the renderer, reads the level info, cost and level tables from resource 186,
 * and loads the map. initStage then builds the sprites and images one step per call and returns a
 * percentage that reaches 100 at step 13; buildRegions drops them again. Each frame, updateFrame
 * either advances a pending level load or updates the map and handles finish, reload and
 * level-change requests. Key presses and releases become bits in parameter 15 of the active piece,
 * and each entity's script number picks its handler in onMessage and onStateChange.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Board extends TileMap {
    /**
     * Static offsets and rectangles belong to the class, not to one board, so any write to them is
     * seen by every Board instance.
     */
    public static Offset idleTableA = new Offset();
    public static Offset bullets = new Offset();
    public static Rect drawFrame = new Rect();
    public static Rect clipRect = new Rect();
    public static SharedState sharedState;
    /**
     * The first four entries equal the key bits that handleKeyAction sets for keys 65536, 131072,
     * 262144 and 32768.
     */
    public static final int[] FRAME_TABLE = {15728644, 8, 16, 2, 0};
    public static Offset idleTableB = new Offset();
    public static Offset scratchOffset = new Offset();
    public static Rect dirtyRect = new Rect();
    public static Offset floorPoint;
    public static Offset exitPoint;
    public static Rect animTimer;
    public static final int[] stepTable;
    public static final int[][] directionOffsets;
    public static Offset originPoint;
    public static Offset targetPoint;
    public static Offset anchorPoint;
    public static Offset spawnPoint;
    public static Offset pivotPoint;
    public static Offset markerPoint;
    public static Offset cursorPoint;
    public static Rect hitRect;
    /**
     * Indexed by slot 0..31 in initStage step 11. An entry of -1 leaves that slot of imageArrayOne
     * null; any other entry selects the image loaded for the slot.
     */
    private static final byte[] codeTable;
    /**
     * Set by loadResources and cast to GameCanvas wherever it is used, so it must be a GameCanvas
     * and must be set before initStage, release or updateFrame run.
     */
    public Host renderer;
    public boolean active;
    public boolean isFinished;
    public boolean active2;
    public boolean paused2;
    public boolean dirty;
    public Entity selectedEntity;
    public boolean hasTarget;
    /**
     * -10 means no level load is in progress. updateFrame puts a level number here to start a load
     * and resets it to -10 when loadStep reports 100; moveCount and isSelecting are passed to
     * loadStep along with it.
     */
    public int levelNumber;
    public int moveCount;
    public boolean isSelecting;
    public int lastTileIndex;
    public int levelIndex;
    public boolean isDefeated;
    public int energy;
    /**
     * -1 means the action selection is closed. Otherwise it holds a code 0..11, and
     * handleKeyAction moves it only onto codes whose bit is set in actionTimer.
     */
    public int actionCode;
    public boolean hasKey;
    public boolean fresh;
    public long elapsedTime;
    public int pieceCount;
    public Entity activePiece;
    public Entity focusEntity;
    public Entity[] boardSlots;
    public int cameraMinX;
    public int cameraX;
    public int cameraY;
    /**
     * Read as a 12-bit mask of selectable action codes while actionCode is not -1. At least one of
     * bits 0..11 must be set then, or the cycling loops in handleKeyAction never end.
     */
    public int actionTimer;
    public boolean isBlocked;
    public boolean finished;
    public boolean flagZ;
    public boolean locked;
    public boolean flagAB;
    public boolean flagAC;
    public boolean flagAD;
    public int phase;
    /**
     * updateFrame treats -8767421 as no pending level change. Any other value is taken as the next
     * level: it is handed to unloadLevel and then loaded step by step.
     */
    public int pathIndex;
    public int stateD;
    /**
     * -1 means no level is running. In that case updateFrame skips the map update and release
     * skips the save to slot -1.
     */
    public int currentPhase;
    public boolean armed;
    public boolean aligned;
    public int[] tileIds;
    public int[] tileVariants;
    public boolean flagAT;
    public String playerName;
    public int[] stack;
    public boolean flagAC2;
    public LevelCell[] nodeGrid;
    public NodeList openList;
    public NodeList closedList;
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
    public int spriteX;
    public int spriteY;
    public int spriteZ;
    public int hitX;
    public int hitY;
    public int hitZ;
    /**
     * For each frame sprite, the first, second and last createSprite arguments are recorded at the
     * same index in these parallel arrays. initWithFrameSprites attaches new sprites with the
     * matching values.
     */
    public int[] frameOffX;
    public int[] frameOffY;
    public int[] frameSizeX;
    public int[] altOffX;
    public int[] altOffY;
    public int[] altSize;
    /**
     * One row per record read in loadResources: 52 rows. In the stream they are followed by
     * costTable as 12 rows of 11 ints and levelTable as 15 rows of 2 shorts.
     */
    public LevelRow[] levelInfos;
    public int[][] costTable;
    public short[][] levelTable;
    public Offset stepPosition;
    private Offset cachedRegion;

    // One record of the level info table read in loadResources.
    public final class LevelRow {
        /**
         * Every field is stored in the stream as a 4-byte int. kind, mode and flag keep only the
         * low 8 bits, so a stored 200 becomes -56.
         */
        public byte kind;
        public int value;
        public byte mode;
        public int count;
        public byte flag;
        public int[] values = new int[8];
        /**
         * Read as unsigned bytes 0..255 and then narrowed, so a stored 255 is held as -1.
         */
        public byte[] flags = new byte[8];
    }

    /**
     * Starts with levelNumber at -10 and moveCount at -1, so updateFrame begins with no level load
     * pending; the tile id and variant slots start at -1.
     */
    public Board() {
        new Rect();
        this.levelNumber = -10;
        this.moveCount = -1;
        this.isSelecting = false;
        this.lastTileIndex = 0;
        this.hasKey = false;
        this.boardSlots = new Entity[8];
        this.tileIds = new int[3];
        this.tileVariants = new int[3];
        this.playerName = new String();
        this.stack = new int[8];
        this.flagAC2 = false;
        this.nodeGrid = new LevelCell[225];
        this.openList = new NodeList();
        this.closedList = new NodeList();
        this.imageArrayOne = new Image[32];
        this.tileImages2 = new Image[48];
        this.frameTiles = new Sprite[4];
        this.frameAlts = new Sprite[2];
        this.frameOffX = new int[4];
        this.frameOffY = new int[4];
        this.frameSizeX = new int[4];
        this.altOffX = new int[4];
        this.altOffY = new int[4];
        this.altSize = new int[4];
        this.levelInfos = new LevelRow[52];
        this.costTable = new int[12][11];
        this.levelTable = new short[15][2];
        this.stepPosition = new Offset();
        this.cachedRegion = new Offset();
        for(int index = 0; index < 3; index++) {
            this.tileIds[index] = -1;
            this.tileVariants[index] = -1;
        }
    }

    // Loads one step of the level resources and returns the progress in percent.
    public final int initStage(int index) throws IOException {
        // Each step loads one piece and returns the total percentage reached so far, from 1 at
        // step 0 to 100 at step 13. Indexes beyond 13 also report 100 without doing anything. Step
        // 0 reads the renderer, so loadResources must have run first.
        switch(index) {
        case 0:
            this.font = ((GameCanvas)this.renderer).textRenderer;
            return 1;
        case 1:
            // Besides the sprite, the first, second and last createSprite arguments are kept in
            // the parallel offset arrays; here 183, 2 and 3 go to slot 0.
            this.frameTiles[0] = ((GameCanvas)this.renderer).createSprite(183, 2, -1, -1, 183, 3);
            this.frameOffX[0] = 183;
            this.frameOffY[0] = 2;
            this.frameSizeX[0] = 3;
            return 12;
        case 2:
            this.frameTiles[1] = ((GameCanvas)this.renderer).createSprite(184, 0, -1, -1, 184, 1);
            this.frameOffX[1] = 184;
            this.frameOffY[1] = 0;
            this.frameSizeX[1] = 1;
            return 24;
        case 3:
            this.frameTiles[2] = ((GameCanvas)this.renderer).createSprite(184, 0, -1, -1, 184, 1);
            this.frameOffX[2] = 184;
            this.frameOffY[2] = 0;
            this.frameSizeX[2] = 1;
            return 36;
        case 4:
            this.frameAlts[0] = ((GameCanvas)this.renderer).createSprite(185, 0, -1, -1, 185, 1);
            this.altOffX[0] = 185;
            this.altOffY[0] = 0;
            this.altSize[0] = 1;
            return 46;
        case 5:
            this.frameAlts[1] = ((GameCanvas)this.renderer).createSprite(183, 4, -1, -1, 183, 5);
            this.altOffX[1] = 183;
            this.altOffY[1] = 4;
            this.altSize[1] = 5;
            return 54;
        case 6:
            this.spriteSet = ((GameCanvas)this.renderer).createSprite(182, 0, -1, -1, 182, 1);
            this.spriteX = 182;
            this.spriteY = 0;
            this.spriteZ = 1;
            return 59;
        case 7:
            this.animator = ((GameCanvas)this.renderer).createSprite(182, 2, -1, -1, 182, 3);
            // The values for animator are kept in hitX, hitY and hitZ, while hitSprite in step 9
            // records none.
            this.hitX = 182;
            this.hitY = 2;
            this.hitZ = 3;
            return 64;
        case 8:
            this.frameTiles[3] = ((GameCanvas)this.renderer).createSprite(185, 2, -1, -1, 185, 3);
            this.frameOffX[3] = 185;
            this.frameOffY[3] = 2;
            this.frameSizeX[3] = 3;
            return 69;
        case 9:
            this.hitSprite = ((GameCanvas)this.renderer).createSprite(183, 0, -1, -1, 183, 1);
            return 72;
        case 10:
            // Step 10 loads all 48 images of resource 191 by index. It is one large step, taking
            // progress from 72 to 93.
            for(int index2 = 0; index2 < 48; ++index2) {
                this.tileImages2[index2] = GameCanvas.loadImage(191, index2);
            }
            return 93;
        case 11:
            for(int index2 = 0; index2 < 32; ++index2) {
                // Slots whose codeTable entry is -1 stay null.
                if(codeTable[index2] != -1) {
                    this.imageArrayOne[index2] = GameCanvas.loadImage(190, codeTable[index2]);
                }
            }
            return 98;
        case 12:
            this.iconMain = GameCanvas.loadImage(183, 6);
            this.iconAlt = GameCanvas.loadImage(183, 7);
            // Once the icons are loaded, every entity in every piece list of regionList gets
            // refreshSprites. buildRegions walks the same lists with retainSprites.
            for(ListNode regionNode = this.regionList.head; regionNode != null; regionNode = regionNode.next) {
                PieceList pieces = (PieceList) regionNode;
                for(ListNode pieceNode = pieces.layout.head; pieceNode != null; pieceNode = pieceNode.next) {
                    Entity entity = (Entity) pieceNode;
                    entity.refreshSprites();
                }
            }
            return 99;
        case 13:
            // Hands imageArrayOne to the map as its tile images, so step 11 must have filled it
            // first.
            this.setTileImages(this.imageArrayOne);
            return 100;
        default:
            return 100;
        }
    }

    public final void buildRegions() {
        // Undoes initStage. After the frame is cleared, each entity gets retainSprites. Then the
        // map's tile images, the font, both image arrays, the frame sprites and the icons are set
        // to null. Running initStage again from step 0 sets them again.
        GameCanvas.clearFrame();
        for(ListNode regionNode = this.regionList.head; regionNode != null; regionNode = regionNode.next) {
            PieceList pieces = (PieceList) regionNode;
            for(ListNode pieceNode = pieces.layout.head; pieceNode != null; pieceNode = pieceNode.next) {
                Entity entity = (Entity) pieceNode;
                entity.retainSprites();
            }
        }
        this.setTileImages((Image[])null);
        this.font = null;
        for(int index = 0; index < 32; ++index) {
            this.imageArrayOne[index] = null;
        }
        for(int index = 0; index < 48; ++index) {
            this.tileImages2[index] = null;
        }
        this.spriteSet = null;
        this.animator = null;
        this.frameTiles[0] = null;
        this.frameTiles[1] = null;
        this.frameTiles[2] = null;
        this.frameTiles[3] = null;
        this.frameAlts[0] = null;
        this.frameAlts[1] = null;
        this.iconMain = null;
        this.iconAlt = null;
    }

    public final void loadResources(Host renderer) throws IOException {
        this.renderer = renderer;
        // The stream must hold the records in exactly this order: 52 level rows of 60 bytes each
        // (5 ints, 8 ints, 8 bytes), then the 12 by 11 cost table, then the 15 by 2 level table.
        // Reading past the end throws an EOFException from DataInputStream.
        DataInputStream stream = super.readTileData(186, 0);
        for(int index = 0; index < 52; ++index) {
            this.levelInfos[index] = new LevelRow();
            this.levelInfos[index].kind = (byte)stream.readInt();
            this.levelInfos[index].value = stream.readInt();
            this.levelInfos[index].mode = (byte)stream.readInt();
            this.levelInfos[index].count = stream.readInt();
            this.levelInfos[index].flag = (byte)stream.readInt();
            for(int index2 = 0; index2 < 8; ++index2) {
                this.levelInfos[index].values[index2] = stream.readInt();
            }
            for(int index2 = 0; index2 < 8; ++index2) {
                this.levelInfos[index].flags[index2] = (byte)stream.readUnsignedByte();
            }
        }
        for(int index = 0; index < 12; ++index) {
            for(int index2 = 0; index2 < 11; ++index2) {
                this.costTable[index][index2] = stream.readInt();
            }
        }
        for(int index = 0; index < 15; ++index) {
            for(int index2 = 0; index2 < 2; ++index2) {
                this.levelTable[index][index2] = (short)stream.readInt();
            }
        }
        // The node grid and the state are prepared before loadMap reads map resources 186/2 and
        // 186/3 with the values 5 and 3.
        this.initNodeGrid();
        this.resetState();
        super.loadMap(renderer, super.readTileData(186, 2), super.readTileData(186, 3), 5, 3);
    }

    public final void release() throws IOException {
        // A running level (currentPhase not -1) is saved to slot -1 only while label 45 is 0. The
        // save happens before the level is unloaded with -2 and before the map's own release runs.
        if(this.currentPhase != -1 && this.getLabelIndex(45) == 0) {
            this.saveSlot(-1);
        }
        this.unloadLevel(-2);
        super.release();
        ((GameCanvas)this.renderer).flush();
    }

    public final boolean handleKeyAction(int keyCode) throws IOException {
        if(this.activePiece == null) {
            return false;
        }
        boolean handled = false;
        // While the action selection is open, every key is consumed here and none of them touches
        // parameter 15.
        if(this.actionCode != -1) {
            switch(keyCode) {
            // Moves backward through the codes, wrapping from 0 to 11 and skipping codes whose
            // actionTimer bit is clear. Example: actionTimer 9 (bits 0 and 3) with actionCode 0
            // steps to -1, wraps to 11, passes 10 down to 4, and stops at 3.
            case 131072:
                do {
                    --this.actionCode;
                    if(this.actionCode < 0) {
                        this.actionCode = 11;
                    }
                } while((this.actionTimer & 1 << this.actionCode) == 0);
                break;
            // Moves forward the same way, wrapping from 11 back to 0. With actionTimer 9 and
            // actionCode 3 it stops at 0.
            case 262144:
                do {
                    ++this.actionCode;
                    if(this.actionCode >= 12) {
                        this.actionCode = 0;
                    }
                } while((this.actionTimer & 1 << this.actionCode) == 0);
                break;
            case 524288:
            case 1048576:
            case 134217728:
                // Outside phase 0, a confirm key finishes the move but leaves actionCode
                // unchanged, so the selection stays open. In phase 0, a nonzero code queues the
                // value 90, and the code then falls through to close the selection.
                if(this.phase != 0) {
                    this.finishMove();
                    ((GameCanvas)this.renderer).sendCommand(-1, 145);
                    break;
                }
                if(this.actionCode != 0) {
                    this.queueValue(90);
                }
                // falls through: the selection is closed as well
            case 268435456:
                // Closing resets actionCode to -1, sends command 145 and unpauses.
                this.actionCode = -1;
                ((GameCanvas)this.renderer).sendCommand(-1, 145);
                this.setPaused(false);
                break;
            default:
                break;
            }
            handled = true;
        } else if(!this.isBlocked && !this.finished && !this.locked && !this.flagAB && !this.flagAC && !this.flagAD && !this.flagZ) {
            switch(keyCode) {
            // Directional and confirm keys are first offered to handleFlagA with 1, 0 or 2. If it
            // takes the key, no bits are set below.
            case 32768:
                handled = this.handleFlagA((byte)1);
                break;
            case 65536:
                handled = this.handleFlagA((byte)0);
                break;
            case 524288:
            case 134217728:
                handled = this.handleFlagA((byte)2);
                break;
            default:
                break;
            }
            // In phases 12 and 13, the key counts as handled without setting any bits unless
            // checkPassable accepts 83 or 81 respectively.
            if(this.phase == 12 && !this.checkPassable((byte)83) || this.phase == 13 && !this.checkPassable((byte)81)) {
                return true;
            }
            // Once flagAT is set, later presses also skip the bit update.
            if(this.flagAT) {
                handled = true;
            }
            if(!handled) {
                // Each key ORs its own bit into the held-key mask in parameter 15, and
                // releaseKeyAction clears the same bit with its complement. For example, 65536
                // adds 15728644 and is removed with -15728645, which is ~15728644.
                int keys = this.activePiece.getParam(15);
                switch(keyCode) {
                case 32768:
                    keys |= 2;
                    break;
                case 65536:
                    keys |= 15728644;
                    break;
                case 131072:
                    keys |= 8;
                    break;
                case 262144:
                    keys |= 16;
                    break;
                case 524288:
                case 134217728:
                    keys |= 1;
                    break;
                case 1048576:
                    keys |= 32;
                    // Piece kinds 8, 9 and 10 set flagAT. Releasing this key then spawns and
                    // dispatches a child and starts an action.
                    int kind = this.activePiece.getParam(6);
                    if(kind == 8 || kind == 9 || kind == 10) {
                        this.flagAT = true;
                    }
                    break;
                case 2097152:
                    keys |= 64;
                    // While paused2 or dirty is true, releaseKeyAction keeps bit 64 or 128 set
                    // after the key goes up.
                    this.paused2 = true;
                    break;
                case 4194304:
                    keys |= 128;
                    this.dirty = true;
                    break;
                case 8388608:
                    // This key only sets active and adds no bit; releasing it clears active.
                    this.active = true;
                    break;
                case 33554432:
                    // Bit 512 is added only when the piece's parameter 62 is 0 and some neighbour
                    // from nextNeighbour with 1 qualifies. A neighbour qualifies if it is a
                    // special kind, its parameter 3 is above -500, its parameter 66 is 0, and
                    // either flag bit 128 is clear or its current frame is -1.
                    if(this.activePiece.getParam(62) == 0) {
                        Entity neighbour = null;
                        boolean found = false;
                        while((neighbour = this.nextNeighbour(this.activePiece, neighbour, 1)) != null && !found) {
                            if(this.isSpecialKind(neighbour) && neighbour.getParam(3) > -500 && neighbour.getParam(66) == 0 && ((neighbour.flags & 128) == 0 || neighbour.getCurrentFrame() == -1)) {
                                found = true;
                            }
                        }
                        if(found) {
                            keys |= 512;
                        }
                    }
                    break;
                case 67108864:
                    keys |= 256;
                    break;
                default:
                    break;
                }
                this.activePiece.setParam(15, keys);
                handled = true;
            }
        }
        return handled;
    }

    public final boolean releaseKeyAction(int keyCode) throws IOException {
        // Always returns true once there is an active piece, even for keys that have no bit.
        if(this.activePiece == null) {
            return false;
        }
        int keys = this.activePiece.getParam(15);
        switch(keyCode) {
        case 32768:
            // Each mask is the complement of the bit the press added: -3 is ~2, -9 is ~8, -17 is
            // ~16, -2 is ~1, and so on down to -257, which is ~256.
            keys &= -3;
            break;
        case 65536:
            keys &= -15728645;
            break;
        case 131072:
            keys &= -9;
            break;
        case 262144:
            keys &= -17;
            break;
        case 524288:
        case 134217728:
            keys &= -2;
            break;
        case 1048576:
            keys &= -33;
            // With flagAT set, releasing this key dispatches the child spawned for type -869587791
            // and starts the action with false.
            if(this.flagAT) {
                this.dispatchSlot(this.spawnChild(-869587791, (Entity)null), 0, this.frameTime);
                this.startAction(false);
            }
            break;
        case 2097152:
            // While paused2 is true, the bit set by the press stays held. The press always sets
            // paused2, so the bit is cleared here only if paused2 was reset in between.
            if(!this.paused2) {
                keys &= -65;
            }
            break;
        case 4194304:
            // Same rule as above, with dirty and bit 128.
            if(!this.dirty) {
                keys &= -129;
            }
            break;
        case 8388608:
            this.active = false;
            break;
        case 33554432:
            keys &= -513;
            break;
        case 67108864:
            keys &= -257;
            break;
        default:
            break;
        }
        this.activePiece.setParam(15, keys);
        return true;
    }

    public final void adjustCounter(int index) {
        // Raises one of three levels, each capped at 5 and stored in labels 4, 5 and 6.
        // activePiece must not be null.
        switch(index) {
        case 0:
            int level;
            // Levels 0..4 advance by one and add one to parameter 1; at level 5 nothing changes.
            if((level = this.getLabelIndex(4)) < 5) {
                ++level;
                this.activePiece.setParam(1, this.activePiece.getParam(1) + 1);
                this.setLabel(4, level);
            }
            break;
        case 1:
            if((level = this.getLabelIndex(5)) < 5) {
                ++level;
                this.activePiece.setParam(2, this.activePiece.getParam(2) + 1);
                this.setLabel(5, level);
            }
            break;
        case 2:
            if((level = this.getLabelIndex(6)) < 5) {
                // The new maximum in parameter 4 is the base in parameter 78 plus 100 per level,
                // and the current value in parameter 3 is scaled to match. Example: base 200 and
                // current 150 of an old maximum 300, going from level 1 to 2, gives a new maximum
                // of 400 and a current value of 400 * 150 / 300 = 200. Multiplying before dividing
                // keeps integer precision; an old maximum of 0 throws ArithmeticException.
                int oldMax = this.activePiece.getParam(4);
                int base = this.activePiece.getParam(78);
                ++level;
                int newMax = base + level * 100;
                this.activePiece.setParam(4, newMax);
                // keeps the current value in proportion to the new maximum
                this.activePiece.setParam(3, newMax * this.activePiece.getParam(3) / oldMax);
                this.activePiece.setParam(77, level);
                this.setLabel(6, level);
            }
            break;
        default:
            break;
        }
    }

    public final boolean updateFrame(int time, Rect region) throws IOException {
        // Until hasKey is set, a pending level load takes the whole frame. Each call runs one
        // loadStep, shows its progress and returns true, and at 100 the load fields return to
        // their idle values.
        if(!this.hasKey) {
            if(this.levelNumber != -10) {
                int progress = this.loadStep(this.levelNumber, this.moveCount, this.isSelecting);
                ((GameCanvas)this.renderer).setScreen(progress);
                if(progress == 100) {
                    this.levelNumber = -10;
                    this.moveCount = -1;
                    this.isSelecting = false;
                    this.lastTileIndex = 0;
                }
                return true;
            }
            // With no load and no level change pending, the level is ready and hasKey becomes
            // true. Command 145 is sent unless screen 1001 exists and holds an enabled node with
            // id 963736325.
            if(this.levelNumber == -10 && this.pathIndex == -8767421) {
                this.hasKey = true;
                LayoutContainer screen = (MediaScreen)((GameCanvas)this.renderer).getScreen(1001);
                boolean notify = true;
                LayoutNode node;
                if(screen != null && (node = (LayoutContainer)screen.findById(963736325)) != null && node.enabled) {
                    notify = false;
                }
                if(notify) {
                    ((GameCanvas)this.renderer).sendCommand(-1, 145);
                }
            }
        }
        // Requests are handled one per frame, in a fixed order. A finish request reloads slot
        // pieceCount when checkCompletion accepts it and fresh is false; otherwise it loads the
        // named state for playerName. Either way the frame ends there.
        if(this.isFinished) {
            this.isFinished = false;
            if(this.checkCompletion(this.pieceCount) && !this.fresh) {
                this.loadSlot(this.pieceCount, false);
            } else {
                this.loadNamedState(this.pieceCount, this.playerName);
            }
            return true;
        }
        // A pending finishLoad also takes a frame on its own.
        if(this.active2) {
            this.active2 = false;
            this.finishLoad();
            return true;
        }
        // With a level running, the view rectangle is copied into region for the caller before the
        // map update. While paused, the focus entity set by attachFocusEntity is moved as well.
        if(this.currentPhase != -1) {
            region.copyFrom(this.viewRect);
            super.update(time, 65536);
            if(this.paused && this.focusEntity != null) {
                this.moveSprite(this.focusEntity, 0, 1048);
            }
        }
        // An alignment request drops all held keys, clears active, and hands back a region of
        // width 0 for this frame.
        if(this.aligned) {
            this.aligned = false;
            region.width = 0;
            this.active = false;
            this.activePiece.setParam(15, 0);
            return true;
        }
        // A level change saves the target, sets pathIndex back to the idle value and unloads the
        // current level. It also clears hasKey, so the following frames take the loading branch
        // above, with moveCount taken from stateD and isSelecting true.
        if(this.pathIndex != -8767421) {
            int nextLevel = this.pathIndex;
            this.pathIndex = -8767421;
            this.unloadLevel(nextLevel);
            this.hasKey = false;
            this.levelNumber = nextLevel;
            this.moveCount = this.stateD;
            this.isSelecting = true;
            this.lastTileIndex = 0;
            ((GameCanvas)this.renderer).setNextScreen(GameCanvas.loadResource(176));
        }
        // A new-game request runs after any level change has been set up. Frames that only updated
        // the map or started a level change return false.
        if(this.armed) {
            this.startNewGame();
            return true;
        }
        return false;
    }

    private void attachFocusEntity(Entity entity, int time) throws IOException {
        // Spawns the 989846864 child of the owner board and records it as focusEntity, which
        // updateFrame moves while paused. The child is linked and set to state 0, the source
        // entity is signalled, and the view focuses on the 1680216449 entity.
        Board board = (Board) entity.owner;
        Entity focus = board.spawnChild(989846864, (Entity)null);
        board.focusEntity = focus;
        linkEntity(focus, 1, time);
        signalEntity(entity, time, -852606780);
        setState(focus, 0, time);
        focusOn(board.lookupEntity(1680216449));
    }

    private static void updateFocusState(Entity entity, int time) throws IOException {
        TileMap map = (Board) entity.owner;
        Entity focus = map.spawnChild(1303881929, null);
        // The child spawned for 1303881929 changes state only when checkPassable rejects 73. It
        // goes to state 3 if its parameter 3 is -500 or below, and to state 0 otherwise; the -500
        // limit matches the one used for neighbours in handleKeyAction.
        if(!map.checkPassable((byte)73)) {
            if(focus.getParam(3) <= -500) {
                setState(focus, 3, time);
                return;
            }
            setState(focus, 0, time);
        }
    }

    /**
     * Sets flags 17 and 93, and sets labels 42, 43 and 44 to 3, -1 and 5; markFlag23 writes the
     * same three labels as 5, 8 and 0.
     */
    private static void markFlag17(Entity entity) throws IOException {
        TileMap map = (Board) entity.owner;
        map.setFlag(17, true);
        map.setFlag(93, true);
        map.setLabel(42, 3);
        map.setLabel(43, -1);
        map.setLabel(44, 5);
    }

    /**
     * In this and the other stage helpers, setStage follows the flag: flag 19 goes with stage 2,
     * 22 with 5, and 24 with 6.
     */
    private static void markFlag19(Entity entity) throws IOException {
        Board board = (Board) entity.owner;
        board.setFlag(19, true);
        board.setStage(2);
    }

    private static void markFlag21(Entity entity) throws IOException {
        Board board = (Board) entity.owner;
        board.setFlag(21, true);
    }

    private static void markFlag22(Entity entity) throws IOException {
        Board board = (Board) entity.owner;
        board.setFlag(22, true);
        board.setStage(5);
    }

    private static void markFlag23(Entity entity) throws IOException {
        TileMap map = (Board) entity.owner;
        map.setFlag(23, true);
        map.setLabel(42, 5);
        map.setLabel(43, 8);
        map.setLabel(44, 0);
    }

    private static void markFlag24(Entity entity) throws IOException {
        Board board = (Board) entity.owner;
        board.setFlag(24, true);
        board.setStage(6);
    }

    private static void swapFlag74For80(Entity entity) throws IOException {
        TileMap map = (Board) entity.owner;
        map.setFlag(74, false);
        map.setFlag(80, true);
    }

    private static void initWithFrameSprites(Entity entity, int message, int time) throws IOException {
        // Needs initStage steps 5 and 8 to have run, since the new sprites are built from
        // frameTiles[3] and frameAlts[1] and attached with the offsets recorded beside them. After
        // initActor, parameters 74 and 75 take renderer options 4 and 5.
        Board board = (Board) entity.owner;
        Sprite frame = new Sprite(board.frameTiles[3]);
        Sprite alt = new Sprite(board.frameAlts[1]);
        entity.attachSprite(0, frame, board.frameOffX[3], board.frameOffY[3], board.frameSizeX[3]);
        entity.attachSprite(1, alt, board.altOffX[1], board.altOffY[1], board.altSize[1]);
        initActor(entity, message, time);
        entity.setParam(74, ((GameCanvas) board.renderer).getOption(4));
        entity.setParam(75, ((GameCanvas) board.renderer).getOption(5));
    }

    private static void routeMessage(Entity entity, int message, int time, Object data) throws IOException {
        // Messages 8 and 10 carry the other entity as data and go to the arrival and leaving
        // handlers. Message 9 sets the current frame to -1 and puts entities of type 222718679
        // into state 8.
        switch(message) {
        case 8:
            onSenderArrived(entity, (Entity) data, time);
            return;
        case 9:
            entity.setCurrentFrame((byte)-1);
            if(entity.typeId == 222718679) {
                setState(entity, 8, time);
            }
            break;
        case 10:
            onSenderLeft(entity, (Entity) data, time);
            return;
        default:
            break;
        }
    }

    // Forwards a message to the handler of the given script.
    public final void onMessage(byte script, Entity entity, int message, int time, Object data) throws IOException {
        // Script numbers not listed are ignored. Several scripts share a handler: 13, 15, 20, 22,
        // 23, 24 and 29 use scriptMessage13; 16, 17, 18, 19, 21 and 30 use scriptMessage16; and 27
        // and 65 use scriptMessage27. Each handler gets only the arguments it takes.
        switch(script) {
        case 1:
            scriptMessage1(entity, message, time, data);
            return;
        case 2:
            scriptMessage2(entity, message, time);
            return;
        case 4:
            scriptMessage4(entity, message, time, data);
            return;
        case 6:
            scriptMessage6(entity, time);
            return;
        case 7:
            scriptMessage7(entity, message);
            return;
        case 8:
            scriptMessage8(entity, data);
            return;
        case 10:
            scriptMessage10(entity, message, time);
            return;
        case 11:
            scriptMessage11(entity);
            return;
        case 12:
            scriptMessage12(entity, data);
            return;
        case 13:
            scriptMessage13(entity, message, time);
            return;
        case 14:
            scriptMessage14(entity, message, time, data);
            return;
        case 15:
            scriptMessage13(entity, message, time);
            return;
        case 16:
            scriptMessage16(entity, message, time);
            return;
        case 17:
            scriptMessage16(entity, message, time);
            return;
        case 18:
            scriptMessage16(entity, message, time);
            return;
        case 19:
            scriptMessage16(entity, message, time);
            return;
        case 20:
            scriptMessage13(entity, message, time);
            return;
        case 21:
            scriptMessage16(entity, message, time);
            return;
        case 22:
            scriptMessage13(entity, message, time);
            return;
        case 23:
            scriptMessage13(entity, message, time);
            return;
        case 24:
            scriptMessage13(entity, message, time);
            return;
        case 25:
            scriptMessage25(entity, message, time, data);
            return;
        case 26:
            scriptMessage26(entity, message, time, data);
            return;
        case 27:
            scriptMessage27(entity, message, time, data);
            return;
        case 29:
            scriptMessage13(entity, message, time);
            return;
        case 30:
            scriptMessage16(entity, message, time);
            return;
        case 32:
            scriptMessage32(entity, time);
            return;
        case 34:
            scriptMessage34(entity, data);
            return;
        case 35:
            scriptMessage35(entity, message, time);
            return;
        case 37:
            scriptMessage37(entity);
            return;
        case 41:
            scriptMessage41(entity, time);
            return;
        case 42:
            scriptMessage42(entity, message, time);
            return;
        case 43:
            scriptMessage43(entity, data);
            return;
        case 44:
            scriptMessage44(entity);
            return;
        case 45:
            scriptMessage45(entity, message, time, data);
            return;
        case 46:
            scriptMessage46(entity, message, time, data);
            return;
        case 47:
            scriptMessage47(entity, message, time);
            return;
        case 48:
            scriptMessage48(entity, message, time, data);
            return;
        case 49:
            scriptMessage49(entity);
            return;
        case 51:
            scriptMessage51(entity, message, time);
            return;
        case 52:
            scriptMessage52(entity, data);
            return;
        case 53:
            scriptMessage53(entity, message, time, data);
            return;
        case 54:
            scriptMessage54(entity);
            return;
        case 55:
            scriptMessage55(entity, message, time);
            return;
        case 56:
            scriptMessage56(entity, data);
            return;
        case 57:
            scriptMessage57(entity);
            return;
        case 59:
            scriptMessage59(entity, message, time);
            return;
        case 60:
            scriptMessage60(entity, message, time, data);
            return;
        case 61:
            scriptMessage61(entity, data);
            return;
        case 63:
            routeMessage(entity, message, time, data);
            return;
        case 64:
            initWithFrameSprites(entity, message, time);
            return;
        case 65:
            scriptMessage27(entity, message, time, data);
            break;
        default:
            break;
        }
    }

    // Runs the state handler of the given script.
    public final void onStateChange(byte script, Entity entity, int state, int time) throws IOException {
        // Unlisted scripts are ignored. Script 2 applies the given state directly with setState,
        // and scripts 15, 22, 23, 25, 26, 33, 64, 65 and 66 run the local helpers instead of a
        // scriptState method. Besides script 2, only scripts 0, 1, 3, 6, 7, 37 and 47 pass the
        // state on.
        switch(script) {
        case 0:
            scriptState0(entity, state);
            return;
        case 1:
            scriptState1(entity, state);
            return;
        case 2:
            setState(entity, state, time);
            return;
        case 3:
            scriptState3(entity, state);
            return;
        case 4:
            scriptState4(entity);
            return;
        case 5:
            scriptState5(entity);
            return;
        case 6:
            scriptState6(entity, state, time);
            return;
        case 7:
            scriptState7(entity, state, time);
            return;
        case 9:
            scriptState9(entity);
            return;
        case 10:
            scriptState10(entity);
            return;
        case 11:
            scriptState11(entity);
            return;
        case 12:
            scriptState12(entity, time);
            return;
        case 13:
            scriptState13(entity, time);
            return;
        case 14:
            scriptState14(entity, time);
            return;
        case 15:
            markFlag17(entity);
            return;
        case 16:
            scriptState16(entity, time);
            return;
        case 17:
            scriptState17(entity, time);
            return;
        case 18:
            scriptState18(entity, time);
            return;
        case 19:
            scriptState19(entity, time);
            return;
        case 20:
            scriptState20(entity, time);
            return;
        case 21:
            scriptState21(entity, time);
            return;
        case 22:
            markFlag19(entity);
            return;
        case 23:
            markFlag23(entity);
            return;
        case 24:
            scriptState24(entity, time);
            return;
        case 25:
            markFlag24(entity);
            return;
        case 26:
            markFlag21(entity);
            return;
        case 27:
            scriptState27(entity);
            return;
        case 28:
            scriptState28(entity, time);
            return;
        case 29:
            scriptState29(entity, time);
            return;
        case 30:
            scriptState30(entity, time);
            return;
        case 31:
            scriptState31(entity, time);
            return;
        case 32:
            scriptState32(entity);
            return;
        case 33:
            markFlag22(entity);
            return;
        case 34:
            scriptState34(entity, time);
            return;
        case 35:
            scriptState35(entity, time);
            return;
        case 36:
            scriptState36(entity);
            return;
        case 37:
            scriptState37(entity, state, time);
            return;
        case 38:
            scriptState38(entity);
            return;
        case 39:
            scriptState39(entity, time);
            return;
        case 40:
            scriptState40(entity);
            return;
        case 41:
            scriptState41(entity, time);
            return;
        case 42:
            scriptState42(entity);
            return;
        case 43:
            scriptState43(entity);
            return;
        case 44:
            scriptState44(entity);
            return;
        case 45:
            scriptState45(entity);
            return;
        case 46:
            scriptState46(entity);
            return;
        case 47:
            scriptState47(entity, state, time);
            return;
        case 48:
            scriptState48(entity, time);
            return;
        case 49:
            scriptState49(entity, time);
            return;
        case 50:
            scriptState50(entity, time);
            return;
        case 51:
            scriptState51(entity, time);
            return;
        case 52:
            scriptState52(entity, time);
            return;
        case 53:
            scriptState53(entity);
            return;
        case 54:
            scriptState54(entity);
            return;
        case 55:
            scriptState55(entity);
            return;
        case 56:
            scriptState56(entity);
            return;
        case 57:
            scriptState57(entity);
            return;
        case 58:
            scriptState58(entity, time);
            return;
        case 59:
            scriptState59(entity);
            return;
        case 60:
            scriptState60(entity, time);
            return;
        case 61:
            scriptState61(entity);
            return;
        case 62:
            scriptState62(entity);
            return;
        case 63:
            scriptState63(entity);
            return;
        case 64:
            swapFlag74For80(entity);
            return;
        case 65:
            attachFocusEntity(entity, time);
            return;
        case 66:
            updateFocusState(entity, time);
            return;
        case 67:
            scriptState67(entity);
            return;
        case 68:
            scriptState68(entity, time);
            return;
        case 69:
            scriptState69(entity, time);
            break;
        default:
            break;
        }
    }
}
