/*
 * Runs a tile-map game board. It resets or loads game state, loads a level in numbered steps,
 * spawns board slot pieces for a round and decides when that round is won or lost. It also reads
 * and writes its fields to named save records. A new game calls resetState, saveSlot and
 * applyStream, then sets lastTileIndex to 0 so that runLoadStep starts from its first step. Saves
 * go through writeState or writeStateAlt into writeFields, and loads go through readState or
 * readStateAlt into readFields, which replays runLoadStep for the saved level and then re-links
 * pieces by their saved indexes. The value ring buffer, tileIds and tileVariants are shared by the
 * load steps, the save format and the public accessors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

/**
 * Game board: level loading, piece placement and save state.
 */
public final class Board extends TileMap {

    // =========================================================================
    // Shared tables and scratch objects
    // =========================================================================
    public static Offset idleOffset = new Offset();
    public static Offset tiltOffset = new Offset();
    public static Rect blockerRect = new Rect();
    public static Rect goalRect = new Rect();
    /**
     * Filled in load step 8 with special-kind pieces, each piece at most once; emptied at the
     * start of every load and by unloadLevel.
     */
    private Vector history = new Vector<>();      // entities collected after a level load
    public static Settings settings;
    public static final int[] FRAME_TABLE = {15728644, 8, 16, 2, 0};
    public static Offset stepOffset = new Offset();
    public static Offset goalOffset = new Offset();
    public static Rect clipRect = new Rect();
    public static Offset cursorOffset;
    public static Offset cameraOffset;
    public static Rect frameRect;
    public static final int[] valueTable;
    public static final int[][] directionOffsets;
    public static Offset effectOffset;
    public static Offset defendOffset;
    public static Offset exitCheckOffset;
    public static Offset exitOffset;
    public static Offset passageOffset;
    public static Offset floorOffset;
    public static Offset bulletOffset;
    public static Rect animRect;

    // =========================================================================
    // Renderer reference
    // =========================================================================
    public Host renderer;

    // =========================================================================
    // General state
    // =========================================================================
    public boolean needsFlush;
    public boolean dirty;
    public boolean hasKey;
    public boolean active2;
    public boolean paused2;
    public Entity currentTarget;
    public boolean isSelecting;      // when set, loading a save only reads the fields
    public int stage;
    public int moveCount;
    public boolean newGame;
    public int lastTileIndex;        // current step of the level load state machine
    public int levelIndex;
    public boolean isDefeated;
    public int actionCode;
    public int pendingLevel;
    public boolean moved;
    public boolean fresh;
    public long elapsedTime;
    public int levelNumber;          // save slot, -1 = autosave
    public Entity activePiece;
    public Entity secondaryPiece;
    public Entity[] boardSlots;
    public int cameraMinX;
    public int cameraX;
    public int cameraY;
    public int actionTimer;
    public boolean isBlocked;
    public boolean isFinished;
    public boolean active;
    public boolean flagAB;
    public boolean flagAC;
    public boolean flagAD;
    public boolean flagZ;
    public int stateA;               // level loaded before the current one
    public int phase;                // currently loaded level
    public int pathIndex;
    public int stateD;
    public int currentPhase;
    public int facingDirection;
    public boolean armed;
    public boolean aligned;
    /**
     * Three entries, -1 when free. startNewGame fills one, and a negative load step later uses it
     * as an index into levelInfos.
     */
    public int[] tileIds;
    /**
     * Parallel to tileIds. startNewGame keeps the three values distinct, and tile flag 33 + value
     * stays set while the entry is held.
     */
    public int[] tileVariants;
    /**
     * Level row of the board slot round in progress, or -1 when there is none; checkCompletion
     * returns at once while it is -1.
     */
    public int lastTileId;
    public int counterA;
    /**
     * Set to time + 4000 when a round is won; counterC gets the same value when a round is lost.
     */
    public int counterB;
    public int counterC;
    public boolean flagAT;
    public String playerName;
    public int[] stack;              // ring buffer of 8 queued values
    /**
     * Read pointer into stack, kept in 0..7 by masking with 7 after every increment.
     */
    public int stackTop;
    /**
     * Set to -1 at the start of every level load and stored as an int in saves.
     */
    public int stackSize;
    public int stackMode;
    /**
     * Bits 0 to 2 are toggled by applyCheatCode and tested through isFlagSet.
     */
    public int optionBits;
    public boolean flagAB2;
    public boolean flagAC2;

    // =========================================================================
    // Level data
    // =========================================================================
    public LevelRow[] levelInfos;
    /**
     * Rows are indexed from the sum of slots 6, 4 and 5, and column 1 holds the threshold compared
     * with slot 29; countLockedTiles reads only rows below 15.
     */
    public short[][] levelTable;

    /**
     * Runs when the board is paused. It clears param 15 of the active piece and needsFlush, and
     * when flagAT is set it also triggers the piece from createPiece(-869587791, null) and updates
     * the view. It does nothing while there is no active piece.
     */
    private void flushPendingState() throws IOException {
        if (this.activePiece == null) {
            return;
        }
        this.activePiece.setParam(15, 0);
        this.needsFlush = false;
        if (this.flagAT) {
            Entity lead;
            triggerEntity(lead = this.createPiece(-869587791, (Entity) null), 0, this.time);
            this.updateView(false);
        }
    }

    /**
     * The superclass changes the paused state first; only a pause, never a resume, flushes pending
     * state.
     */
    public final void setPaused(boolean paused) throws IOException {
        super.setPaused(paused);
        if (paused) {
            this.flushPendingState();
        }
    }

    /**
     * Render the tile map while a level is loaded.
     */
    public final void saveTo(DrawContext g) throws IOException {
        // currentPhase stays -1 from unloadLevel or resetState until load step 8, so nothing is
        // drawn while no level is loaded.
        if (this.currentPhase != -1) {
            super.render(g);
        }
    }

    /**
     * Add amount to counter slot offset (slot 29 also feeds slot 30) and show
     * the change on screen 1001 for slots 29, 31 and 32.
     */
    public final void setScroll(int amount, int offset) {
        // The screen is fetched before the zero check. A zero amount changes no slot and shows no
        // effect.
        Renderer1 canvas1 = (Renderer1) ((MainCanvas) this.renderer).getScreen(1001);
        if (amount == 0) {
            return;
        }
        setSlotValue(offset, this.getSlotValue(offset) + amount);
        // Slot 29 is mirrored into slot 30. For example, amount 5 with slot 29 at 10 and slot 30
        // at 3 leaves them at 15 and 8.
        if (offset == 29) {
            setSlotValue(30, this.getSlotValue(30) + amount);
        }
        // Slots 29, 32 and 31 map to effect kinds 3, 1 and 2. Any other slot changes without an
        // effect, and so does every slot when screen 1001 is absent.
        if (canvas1 != null) {
            switch (offset) {
                case 29:
                    canvas1.addCounterEffect(3, amount, this.time);
                    break;
                case 32:
                    canvas1.addCounterEffect(1, amount, this.time);
                    break;
                case 31:
                    canvas1.addCounterEffect(2, amount, this.time);
                    break;
            }
        }
    }

    // =========================================================================
    // Value ring buffer
    // =========================================================================

    /**
     * Put a value into the first free ring buffer slot at or after the read pointer.
     */
    private void queueValue(int value) {
        // The scan starts at the read pointer and wraps with & 7, so stackTop 6 checks slots 6, 7,
        // 0, 1 and so on; -1 marks a free slot. When all eight slots are taken the value is not
        // stored.
        int p = this.stackTop;
        for (int i = 0; i < 8; i++) {
            if (this.stack[p] == -1) {
                this.stack[p] = value;
                return;
            }
            ++p;
            p &= 7;
        }
    }

    /**
     * Clear the value at the read pointer and advance it.
     */
    public final void linkRegions() {
        // Freeing the slot before moving on lets queueValue reuse it. The & 7 wraps index 7 back
        // to 0.
        this.stack[this.stackTop] = -1;
        ++this.stackTop;
        this.stackTop &= 7;
    }

    /**
     * Read value at read pointer.
     */
    public final int peekValue() {
        // Returns -1 when the slot at the read pointer is empty.
        return this.stack[this.stackTop];
    }

    /**
     * Start a new game in the given slot under the given player name.
     */
    public final void loadNamedState(int pageIndex, String name) throws IOException {
        // unloadLevel does not read its argument, so -2 only stands as passed; any loaded level is
        // torn down here.
        this.unloadLevel(-2);
        // playerName is written with writeUTF on every save, so it must not be null by then.
        this.playerName = new String(name);
        this.levelNumber = pageIndex;
        this.resetState();
        // The record is written from the freshly reset state, before the level data from stream
        // (186, 3) is applied to it.
        this.saveSlot(this.levelNumber);
        DataInputStream tc = super.openStream(186, 3);
        this.applyStream(tc);
        this.clearPassages();
        this.setSlotValue(1, 2177);
        this.setPhase(-1);
        this.stage = 19;
        this.moved = false;
        this.moveCount = 0;
        this.newGame = true;
        // With lastTileIndex at 0, the next runLoadStep call begins at step 0.
        this.lastTileIndex = 0;
        ((MainCanvas) this.renderer).showMessage(MainCanvas.message(176));
    }

    /**
     * Load the save in the given slot.
     */
    public final void loadSlot(int slotId, boolean mode) throws IOException {
        // The current level is unloaded before the record load starts, so no stale pieces remain
        // when readFields runs.
        this.unloadLevel(-2);

        this.levelNumber = slotId;
        // When mode is set, readFields stops after reading the fields: it neither replays the
        // level load nor switches screens.
        this.isSelecting = mode;

        // Slot -1 uses the autosave record with mode 2, and numbered slots use tc2_<slot>.vvv with
        // mode 1. These are the same names saveSlot writes.
        if (slotId == -1) {
            this.renderer.loadRecord("tc2_autosave.vvv", 2);
        } else {
            String fileName = new StringBuffer().append("tc2_").append(slotId).append(".vvv").toString();
            this.renderer.loadRecord(fileName, 1);
        }
    }

    // =========================================================================
    // Save/Load
    // =========================================================================

    public final void readState(DataInputStream is) throws IOException {
        // Both read entry points pass isSelecting, as set by loadSlot, through to readFields.
        this.readFields(is, this.isSelecting);
    }

    public final void writeState(DataOutputStream os) throws IOException {
        // Writes without the level block: no piece indexes or camera fields, and saveMap receives
        // false.
        this.writeFields(os, false);
    }

    public final void readStateAlt(DataInputStream is) throws IOException {
        // Reads the same format as readState; whether a level block is present is taken from the
        // stream itself.
        this.readFields(is, this.isSelecting);
    }

    public final void writeStateAlt(DataOutputStream os) throws IOException {
        // Writes the level block too, namely piece indexes and camera fields, so readFields can
        // rebuild the loaded level.
        this.writeFields(os, true);
    }

    /**
     * Save current game state to slot.
     */
    private void saveSlot(int slotId) throws IOException {
        // Naming matches loadSlot, slotExists and deleteSlot, so all four agree on every slot;
        // slot 3, for example, becomes tc2_3.vvv.
        if (slotId == -1) {
            this.renderer.saveRecord("tc2_autosave.vvv", true, 2);
        } else {
            String fileName = new StringBuffer().append("tc2_").append(slotId).append(".vvv").toString();
            this.renderer.saveRecord(fileName, true, 1);
        }
    }

    /**
     * Check if a save file slot exists.
     */
    public final boolean slotExists(int levelIndex) {
        // Uses the same slot-to-name rule as saveSlot; -1 selects the autosave record.
        String fileName;
        if (levelIndex == -1) {
            fileName = "tc2_autosave.vvv";
        } else {
            fileName = new StringBuffer().append("tc2_").append(levelIndex).append(".vvv").toString();
        }
        return MainCanvas.recordExists(fileName, false);
    }

    /**
     * Delete a save file slot.
     */
    public final void deleteSlot(int levelIndex) {
        // Uses the same slot-to-name rule as saveSlot, so deleting slot n removes what saveSlot(n)
        // wrote.
        String fileName;
        if (levelIndex == -1) {
            fileName = "tc2_autosave.vvv";
        } else {
            fileName = new StringBuffer().append("tc2_").append(levelIndex).append(".vvv").toString();
        }
        MainCanvas.deleteRecord(fileName);
    }

    public final void regionAtCell(int x, int y) {
        // pathIndex is written to and read from saves, while stateD is not saved.
        this.pathIndex = x;
        this.stateD = y;
    }

    private void markDirty() {
        // armed is saved with the game and cleared by resetState and startNewGame.
        this.armed = true;
    }

    // =========================================================================
    // Level info getters
    // =========================================================================

    private int getLevelOffset(int mapNum) {
        // Indexed by level row, like getTileIdB.
        return this.levelInfos[mapNum].offset;
    }

    public final int getTileIdA(int slot) {
        // Indexed by one of the three tile entries; returns -1 when that entry is free.
        return this.tileIds[slot];
    }

    public final int getTileIdB(int mapIndex) {
        // Indexed by a level row, unlike the A and C getters, which take one of the three tile
        // entries.
        return this.levelInfos[mapIndex].tileType;
    }

    public final int getTileIdC(int slot) {
        // Returns the variant held by the given tile entry, or -1 when the entry is free.
        return this.tileVariants[slot];
    }

    public final boolean hasPendingLevel() {
        // -1 means no level is pending; resetState and unloadLevel both set it.
        return this.pendingLevel != -1;
    }

    public final void clearPendingLevel() {
        this.pendingLevel = -1;
    }

    /**
     * Count the level table rows, starting at the sum of slots 6, 4 and 5,
     * whose threshold is reached by slot 29.
     */
    public final int countLockedTiles() {
        // Counts consecutive rows only. The scan stops at the first row whose threshold is above
        // slot 29.
        int levels = 0;
        int tcOffset = this.getSlotValue(6);
        int counter = this.getSlotValue(4);
        int counter_2 = this.getSlotValue(5);
        // For example, slots 6, 4 and 5 at 2, 3 and 1 start the scan at row 6. With slot 29 at 40
        // and rows 6, 7 and 8 at thresholds 30, 40 and 55, the result is 2.
        int posData1 = tcOffset + counter + counter_2;
        int scoreTc = this.getSlotValue(29);
        // The bound of 15 is checked first, so row 15 and beyond are never read; a start of 15 or
        // more returns 0.
        while (posData1 < 15 && this.levelTable[posData1][1] <= scoreTc) {
            posData1++;
            levels++;
        }
        return levels;
    }

    public final void clearFlagX() {
        // isBlocked makes readFields switch to screen 1002 after a load; startNewGame sets it.
        this.isBlocked = false;
    }

    /**
     * Clear all pending screen flags.
     */
    public final void clearFlags() {
        // isBlocked is left alone here; clearFlagX clears it separately.
        this.isFinished = false;
        this.flagAB = false;
        this.flagAC = false;
        this.flagAD = false;
        this.flagZ = false;
        this.active = false;
        this.active2 = false;
        this.paused2 = false;
    }

    /**
     * Apply a cheat code.
     */
    public final void applyCheatCode(int code) throws IOException {
        // Only the low 24 bits of the code are matched; unknown codes do nothing.
        switch (code & 0xFFFFFF) {
            case 66051:
                // The first three codes toggle option bits 0, 1 and 2. A set bit is cleared with
                // its complement mask (-2, -3 or -5), and a clear bit is set.
                if (this.isFlagSet(0)) {
                    this.optionBits &= -2;
                } else {
                    this.optionBits |= 1;
                }
                break;
            case 66567:
                if (this.isFlagSet(1)) {
                    this.optionBits &= -3;
                } else {
                    this.optionBits |= 2;
                }
                break;
            case 131586:
                if (this.isFlagSet(2)) {
                    this.optionBits &= -5;
                } else {
                    this.optionBits |= 4;
                }
                break;
            case 67593:
                this.setSlotValue(1, -1);
                if (this.activePiece != null) {
                    this.activePiece.setParam(5, -1);
                }
                break;
            case 66307:
                // Grants items 0, 1 and 2 five times each, and only while an active piece exists.
                if (this.activePiece != null) {
                    for (int g = 0; g < 3; ++g) {
                        for (int t = 0; t < 5; ++t) {
                            this.grantItem(g);
                        }
                    }
                }
                break;
            case 66822:
                // Copies getCooldown(1) to getCooldown(10) into slots 9 to 18 and, when there is
                // an active piece, into its params 27 to 36.
                for (int i = 1; i < 11; ++i) {
                    this.setSlotValue(8 + i, this.getCooldown(i));
                    if (this.activePiece != null) {
                        this.activePiece.setParam(26 + i, this.getCooldown(i));
                    }
                }
                break;
            default:
                break;
        }
    }

    private boolean isFlagSet(int id) {
        // Shift binds tighter than &, so this tests bit id; id 2, for example, tests mask 4.
        return (this.optionBits & 1 << id) != 0;
    }

    private void finishLoad() throws IOException {
        // Screen 1001 must be present, because the result is used with no null check.
        Renderer1 canvas1 = (Renderer1) ((MainCanvas) this.renderer).getScreen(1001);
        canvas1.stopPlayback();
    }

    /**
     * Reset all game state.
     */
    private void resetState() {
        this.activePiece = null;
        this.secondaryPiece = null;
        // All eight board slots and all three tile entries are cleared, so startNewGame sees every
        // tile entry as free.
        for (int i = 0; i < 8; ++i) {
            this.boardSlots[i] = null;
        }
        for (int i = 0; i < 3; ++i) {
            this.tileIds[i] = -1;
            this.tileVariants[i] = -1;
        }
        this.fresh = true;
        this.elapsedTime = 0L;
        this.pendingLevel = -1;
        // phase keeps this start value until load step 3 copies the first levelIndex into it.
        this.stateA = -8767421;
        this.phase = -8767421;
        this.pathIndex = -8767421;
        this.aligned = false;
        this.isBlocked = false;
        this.isFinished = false;
        this.active = false;
        this.flagAB = false;
        this.flagAC = false;
        this.flagAD = false;
        this.flagZ = false;
        this.armed = false;
        // A currentPhase of -1 means no level is loaded, so saveTo draws nothing and unloadLevel
        // skips its teardown.
        this.currentPhase = -1;
        this.facingDirection = -1;
        this.lastTileId = -1;
        this.counterA = 0;
        this.counterB = 0;
        this.counterC = 0;
        this.optionBits = 0;
        this.needsFlush = false;
        this.dirty = false;
        this.hasKey = false;
        this.active2 = false;
        this.paused2 = false;
    }

    /**
     * Start new game: picks a random tile id and a distinct random variant,
     * then saves.
     */
    private void startNewGame() throws IOException {
        // The renderer is kept aside for the screen switch at the end.
        Host g = this.renderer;
        this.armed = false;
        this.isBlocked = true;
        this.fresh = false;
        this.unloadLevel(-1);
        // A tile entry is filled only when isLevelUnlocked((byte) 100) holds and the randomly
        // chosen one of the three entries is free. Otherwise this call adds nothing.
        if (this.isLevelUnlocked((byte) 100)) {
            int tcVar = ((MainCanvas) this.renderer).random(3);
            if (this.tileIds[tcVar] == -1) {
                // The stored value is later used as an index into levelInfos by a negative load
                // step.
                this.tileIds[tcVar] = ((MainCanvas) this.renderer).random(52);
                boolean bl = true;
                // Redraws the variant until it differs from the other two entries' variants. For
                // example, with the others at 4 and 11, a draw of 4 is rejected and drawn again.
                while (bl) {
                    bl = false;
                    this.tileVariants[tcVar] = ((MainCanvas) this.renderer).random(20);
                    for (int d = 0; d < 3; ++d) {
                        if (d == tcVar) continue;
                        if (this.tileVariants[tcVar] == this.tileVariants[d]) {
                            bl = true;
                            break;
                        }
                    }
                }
                // Flag 33 + variant stays set while the entry is held; load step 5 clears the same
                // flag when the entry is spent.
                this.setTileFlag(33 + this.tileVariants[tcVar], true);
            }
        }
        // The game is saved before the switch to screen 1002, which readFields also opens when
        // isBlocked is set.
        this.saveSlot(this.levelNumber);
        g.switchScreen(1002, true, 0);
    }

    // =========================================================================
    // Level load state machine
    // =========================================================================

    /**
     * Run one step of the level load and return the progress percentage;
     * 100 means the load is complete.
     */
    private int runLoadStep(int step, int stateValue, boolean isNewGame) throws IOException {
        // lastTileIndex selects the step and each step advances it, so the caller loops until the
        // result is 100. readFields does this after setting lastTileIndex to 0. The results rise
        // as 10, 20, 25, 40, 60, 60, 70, 75 and 100.
        switch (this.lastTileIndex) {
            case 0: {
                this.history.removeAllElements();

                this.actionCode = step;
                this.levelIndex = this.actionCode;
                this.isDefeated = false;
                this.flagAC2 = true;
                this.flagAT = false;
                // A negative step encodes a tile entry. ~step gives the entry, so -1 means entry 0
                // and -3 means entry 2, and the level is taken from that entry's level row.
                if (this.actionCode < 0) {
                    this.actionCode ^= 0xFFFFFFFF;
                    this.isDefeated = true;
                    this.levelIndex = this.levelInfos[this.tileIds[this.actionCode]].level;
                }
                // The ring buffer is emptied by putting -1 in every slot, and the read pointer
                // returns to 0.
                for (int i = 0; i < 8; ++i) {
                    this.stack[i] = -1;
                }
                this.stackTop = 0;
                this.stackSize = -1;
                this.stackMode = 2;
                this.flagAB2 = true;

                ++this.lastTileIndex;
                return 10;
            }
            case 1: {
                DataInputStream mapFile = null;
                try {
                    // Levels 10 and up come from stream group 187 at index level - 10, and lower
                    // levels from group 186 at index 4 + level. Level 12 reads (187, 2), for
                    // example, and level 3 reads (186, 7).
                    if (this.levelIndex >= 10) {
                        mapFile = super.openStream(187, 0 + this.levelIndex - 10);
                    } else {
                        mapFile = super.openStream(186, 4 + this.levelIndex);
                    }
                    super.readMap(mapFile, isNewGame);
                } finally {
                    // The stream is closed even when readMap throws.
                    MainCanvas.closeQuietly((InputStream) mapFile);
                }
                ++this.lastTileIndex;
                return 20;
            }
            case 2: {
                // For a restored game, steps 3 to 7 are skipped and the load goes straight to
                // collecting entities; readFields takes this path.
                if (!isNewGame) {
                    this.lastTileIndex = 8;
                    return 75;
                }
                ++this.lastTileIndex;
                return 25;
            }
            case 3: {
                this.cameraMinX = 0;
                // The previous level moves to stateA before phase takes the new one.
                this.stateA = this.phase;
                this.phase = this.levelIndex;
                this.activePiece = this.createPiece(-869587791, (Entity) null);
                ++this.lastTileIndex;
                return 40;
            }
            case 4: {
                // When no piece of that type exists yet, a spawn template chosen by stateValue 0
                // or 1 is looked up. If there is none, the load falls back to
                // createPiece(1422597005, null), and a new piece is built at that entity's cell.
                if (this.activePiece == null) {
                    int charType = 0;
                    switch (stateValue) {
                        default:
                            break;
                        case 0:
                            charType = 1422597005;
                            break;
                        case 1:
                            charType = -239310022;
                    }
                    Entity sp = null;
                    if (charType != 0) {
                        sp = this.loadTemplate(charType);
                    }
                    if (sp == null) {
                        sp = this.createPiece(1422597005, (Entity) null);
                    }
                    // Build a lead entity record at the spawn entity's cell
                    ByteArrayOutputStream abaos = new ByteArrayOutputStream();
                    DataOutputStream ados = new DataOutputStream(abaos);
                    // Record layout: type, an int 0, column and row bytes, then two zero bytes.
                    // placeTiles uses the same layout for type 856764515.
                    ados.writeInt(-869587791);
                    ados.writeInt(0);
                    ados.writeByte(sp.tileCol);      // col
                    ados.writeByte(sp.tileRow);      // row
                    ados.writeByte(0);
                    ados.writeByte(0);
                    ByteArrayInputStream abais = new ByteArrayInputStream(abaos.toByteArray());
                    DataInputStream adis = new DataInputStream(abais);
                    this.activePiece = this.loadSprite(adis, 0);
                }
                ++this.lastTileIndex;
                return 60;
            }
            case 5: {
                // A defeat load spends its tile entry. The level row becomes lastTileId, that
                // row's board slots are spawned, and the entry and its variant flag are cleared so
                // the entry cannot be used again.
                if (this.isDefeated) {
                    this.lastTileId = this.tileIds[this.actionCode];
                    this.placeTiles(this.tileIds[this.actionCode]);
                    this.tileIds[this.actionCode] = -1;
                    this.setTileFlag(33 + this.tileVariants[this.actionCode], false);
                    this.tileVariants[this.actionCode] = -1;
                }
                this.refreshSprite(this.activePiece);
                this.centerOn(this.focusEntity);
                // cameraX and cameraY record the active piece's position after refreshSprite has
                // updated it.
                this.cameraX = this.activePiece.getPosX();
                this.cameraY = this.activePiece.getPosY();
                this.moveSprite(this.activePiece, 0, 0);
                ++this.lastTileIndex;
                return 60;
            }
            case 6: {
                // Reads lastTileId, which step 5 sets, so this step must follow step 5 within the
                // same load.
                if (this.isDefeated) {
                    Entity sp;
                    this.dispatchByte(sp = this.createPiece(886354394, (Entity) null), this.levelInfos[this.lastTileId].action, 0);
                }
                ++this.lastTileIndex;
                return 70;
            }
            case 7: {
                // Only the listed levels run extra setup; any other level passes straight to step
                // 8.
                switch (this.levelIndex) {
                    default:
                        break;
                    case 0:
                        this.runStage0();
                        break;
                    case 3:
                        this.runStage3();
                        break;
                    case 11:
                        this.runStage11();
                        break;
                    case 12:
                        this.runStage12();
                        break;
                    case 13:
                        this.runStage13();
                        break;
                    case 16:
                        this.runStage16();
                        break;
                    case 17:
                        this.runStage17();
                        break;
                    case 18:
                        this.runStage18();
                        break;
                    case 19:
                        this.runStage19();
                        break;
                    case 20:
                        this.runStage20();
                        break;
                    case 21:
                        this.runStage21();
                        break;
                    case 22:
                        this.runStage22();
                }
                ++this.lastTileIndex;
                return 75;
            }
            case 8: {
                // Walks every region's piece layout and records each special-kind piece;
                // history.contains keeps duplicates out.
                ListNode lt = this.regionList.head;
                while (lt != null) {
                    PieceList le = (PieceList) lt;
                    ListNode e = le.layout.head;
                    while (e != null) {
                        Entity piece = (Entity) e;
                        if (Board.isSpecialKind(piece) && !this.history.contains(piece)) {
                            this.history.addElement(piece);
                        }
                        e = e.next;
                    }
                    lt = lt.next;
                }
                // Setting currentPhase marks the level as loaded, which turns on rendering in
                // saveTo and teardown in unloadLevel.
                this.currentPhase = this.levelIndex;
                ++this.lastTileIndex;
                return 100;
            }
        }
        // Reached when lastTileIndex is past step 8, or -1 as readFields leaves it, so a finished
        // load keeps reporting 100.
        return 100;
    }

    /**
     * Unload the current level, if any, and clear the collected entities.
     */
    private void unloadLevel(int autochar) throws IOException {
        // Teardown runs only when a level is loaded. Levels 10 and 17 first release their own
        // data.
        if (this.currentPhase != -1) {
            switch (this.currentPhase) {
                case 10: {
                    this.clearLevelData();
                    break;
                }
                case 17: {
                    this.releaseLevelAssets();
                }
            }
            this.finishMove();
            this.activePiece = null;
            this.currentTarget = null;
            this.secondaryPiece = null;
            for (int j = 0; j < 8; ++j) {
                this.boardSlots[j] = null;
            }
            this.pendingLevel = -1;
            this.currentPhase = -1;
            this.counterA = 0;
            this.counterB = 0;
            this.counterC = 0;
        }
        // history is emptied even when no level was loaded.
        this.history.removeAllElements();
    }

    // =========================================================================
    // Level tile placement / checking
    // =========================================================================

    /**
     * Spawn the board slot entities of a level row on free cells.
     */
    private void placeTiles(int index) throws IOException {
        // Each of the eight slots is filled from the level row; a type of 0 spawns nothing for
        // that slot.
        for (int slot = 0; slot < 8; ++slot) {
            int tcType = this.levelInfos[index].slotTypes[slot];
            if (tcType == 0) continue;

            Entity p = null;
            boolean blocked = true;
            byte xPos = 0;
            byte yPos = 0;
            // Calls createPiece with the previous candidate again until one stands on a cell that
            // isTileBlocked reports as free.
            while (blocked) {
                p = this.createPiece(this.levelInfos[index].spawnType, p);
                xPos = p.tileCol;
                yPos = p.tileRow;
                blocked = this.isTileBlocked(xPos, yPos);
            }
            ByteArrayOutputStream abaos = new ByteArrayOutputStream();
            DataOutputStream ados = new DataOutputStream(abaos);
            ados.writeInt(tcType);
            ados.writeInt(0);
            ados.writeByte(xPos);
            ados.writeByte(yPos);
            // Types other than 856764515 get a byte 3 and three groups, each ending in this slot's
            // number, then a 0 byte. Type 856764515 gets two 0 bytes instead.
            if (tcType != 856764515) {
                ados.writeByte(3);
                ados.writeShort(9);
                ados.writeShort(-1);
                ados.writeByte(1);
                ados.writeInt(6);
                ados.writeInt(slot);
                ados.writeShort(10);
                ados.writeShort(-1);
                ados.writeByte(1);
                ados.writeInt(7);
                ados.writeInt(slot);
                ados.writeShort(15);
                ados.writeShort(-1);
                ados.writeByte(1);
                ados.writeInt(37);
                ados.writeInt(slot);
                ados.writeByte(0);
            } else {
                ados.writeByte(0);
                ados.writeByte(0);
            }
            ByteArrayInputStream abais = new ByteArrayInputStream(abaos.toByteArray());
            DataInputStream adis = new DataInputStream(abais);
            this.boardSlots[slot] = this.loadSprite(adis, 0);
            // Param 79 takes the per-slot value from the level row. Type 856764515 pieces also get
            // param 69 set to 16 or 73, depending on random(2).
            this.boardSlots[slot].setParam(79, this.levelInfos[index].slotParams[slot]);
            if (tcType == 856764515) {
                this.boardSlots[slot].setParam(69, ((MainCanvas) this.renderer).random(2) == 0 ? 16 : 73);
            }
        }
        // Slots 22 to 24 start at 0 every time a row is placed.
        this.setSlotValue(22, 0);
        this.setSlotValue(23, 0);
        this.setSlotValue(24, 0);
    }

    /**
     * Check whether the current board slot round is over. A slot of type
     * 856764515 at or below -500 ends it as failed; otherwise it ends as won
     * once every other live slot has param 66 set.
     */
    private void checkCompletion(int time) throws IOException {
        // Runs only while a round is in progress, that is, after a defeat load has set lastTileId.
        if (this.lastTileId == -1) {
            return;
        }
        int finished = 0;
        int success = 1;
        // A live 856764515 slot whose param 3 is at -500 or below ends the round as lost; param 3
        // at -520 is one such case.
        for (int i = 0; i < 8; ++i) {
            if (this.boardSlots[i] != null && this.boardSlots[i].definition.typeId == 856764515 && this.boardSlots[i].getParam(3) <= -500) {
                finished = 1;
                success = 0;
                break;
            }
        }
        if (finished == 0) {
            finished = 1;
            // Otherwise the round is won only when every other slot with param 3 above -500 has a
            // non-zero param 66. Empty slots and slots at or below -500 do not hold it back.
            for (int i = 0; i < 8; ++i) {
                if (this.boardSlots[i] != null && this.boardSlots[i].definition.typeId != 856764515 && this.boardSlots[i].getParam(3) > -500 && this.boardSlots[i].getParam(66) == 0) {
                    finished = 0;
                    break;
                }
            }
        }
        if (finished != 0) {
            if (success != 0) {
                this.setSlotValue(36, this.getSlotValue(36) + 1);
                this.counterB = time + 4000;
                Entity p = null;
                // Visits every piece of type 856764515 until createPiece returns null, skipping
                // pieces whose param 8 is 5.
                while ((p = this.createPiece(856764515, p)) != null) {
                    if (p.getParam(8) != 5) {
                        this.handleCommand(p, 0, time);
                        p.setParam(69, ((MainCanvas) this.renderer).random(3) + 74);
                    }
                }
                // Slot 42 counts down wins. The win that takes it from 1 to 0 sets the tile flag
                // in slot 43 when that value is not negative, and runs the action in slot 44 on
                // piece 986060119. A slot 42 that starts at 0 never counts.
                int remaining = this.getSlotValue(42);
                if (remaining > 0) {
                    --remaining;
                    this.setSlotValue(42, remaining);
                    if (remaining == 0) {
                        int byte1 = this.getSlotValue(43);
                        int byte2 = this.getSlotValue(44);
                        if (byte1 >= 0) {
                            this.setTileFlag(byte1, true);
                        }
                        this.processAction(this.createPiece(986060119, (Entity) null), (byte) byte2, 0, this.time);
                    }
                }
            } else {
                this.counterC = time + 4000;
                this.setSlotValue(37, this.getSlotValue(37) + 1);
            }
            // Clearing lastTileId ends the round, so later calls return at once.
            this.lastTileId = -1;
        }
    }

    // =========================================================================
    // Save/Load
    // =========================================================================

    // levels: also write the piece ids and camera fields
    private void writeFields(DataOutputStream os, boolean levels) throws IOException {
        // The current wall-clock time in milliseconds replaces elapsedTime and is saved with the
        // state.
        this.elapsedTime = Calendar.getInstance().getTime().getTime();
        // readFields reads these two shorts and discards them.
        os.writeShort(5716);
        os.writeShort(38);

        os.writeBoolean(this.fresh);
        os.writeLong(this.elapsedTime);
        os.writeInt(this.levelNumber);
        // The levels flag is stored so that readFields knows whether the piece and camera block
        // follows.
        os.writeBoolean(levels);
        os.writeUTF(this.playerName);
        if (levels) {
            // activePiece must be non-null when levels is set. Missing secondary or board slot
            // pieces are written as -1.
            os.writeInt(this.activePiece.index);
            if (this.secondaryPiece != null) {
                os.writeInt(this.secondaryPiece.index);
            } else {
                os.writeInt(-1);
            }
            for (int i = 0; i < 8; ++i) {
                if (this.boardSlots[i] != null) {
                    os.writeInt(this.boardSlots[i].index);
                    continue;
                }
                os.writeInt(-1);
            }
            os.writeInt(this.cameraMinX);
            os.writeInt(this.cameraX);
            os.writeInt(this.cameraY);
            os.writeInt(this.actionTimer);
        }
        os.writeBoolean(this.isBlocked);
        os.writeBoolean(this.isFinished);
        os.writeBoolean(this.flagAB);
        os.writeBoolean(this.flagAC);
        os.writeBoolean(this.flagAD);
        os.writeBoolean(this.flagZ);
        os.writeInt(this.stateA);
        os.writeInt(this.phase);
        os.writeInt(this.pathIndex);

        os.writeInt(this.currentPhase);
        os.writeInt(this.facingDirection);
        os.writeBoolean(this.armed);
        os.writeBoolean(this.aligned);
        // Each stack value is written as a short, so it must fit in 16 bits; readShort
        // sign-extends, so -1 comes back unchanged.
        for (int i = 0; i < 8; ++i) {
            os.writeShort(this.stack[i]);
        }
        os.writeByte(this.stackTop);
        os.writeInt(this.stackSize);
        os.writeByte(this.stackMode);
        for (int i = 0; i < 3; ++i) {
            os.writeInt(this.tileIds[i]);
            os.writeInt(this.tileVariants[i]);
        }
        os.writeInt(this.lastTileId);
        os.writeInt(this.counterA);
        os.writeInt(this.counterB);
        os.writeInt(this.counterC);
        // The field order must match readFields exactly, with the map data last.
        super.saveMap(os, levels);
    }

    // levels: only read the fields, without rebuilding the level
    private void readFields(DataInputStream is, boolean levels) throws IOException {
        // These locals hold the saved piece indexes until loadMap has rebuilt the pieces they
        // refer to.
        int charId = 0;
        int sp = 0;
        int[] bdTypes = new int[8];
        int i = 0;
        boolean flag = false;

        is.readUnsignedShort(); // version
        is.readUnsignedShort();
        this.fresh = is.readBoolean();
        this.elapsedTime = is.readLong();
        this.levelNumber = is.readInt();
        // flag is the levels flag written by writeFields. It tells whether piece indexes were
        // saved and whether the level is rebuilt below.
        flag = is.readBoolean();
        this.playerName = is.readUTF();
        if (flag) {
            charId = is.readInt();
            sp = is.readInt();
            for (i = 0; i < 8; ++i) {
                bdTypes[i] = is.readInt();
            }
            this.cameraMinX = is.readInt();
            this.cameraX = is.readInt();
            this.cameraY = is.readInt();
            this.actionTimer = is.readInt();
        }
        this.isBlocked = is.readBoolean();
        this.isFinished = is.readBoolean();
        this.flagAB = is.readBoolean();
        this.flagAC = is.readBoolean();
        this.flagAD = is.readBoolean();
        this.flagZ = is.readBoolean();
        this.stateA = is.readInt();
        this.phase = is.readInt();
        this.pathIndex = is.readInt();
        this.currentPhase = is.readInt();
        this.facingDirection = is.readInt();
        this.armed = is.readBoolean();
        this.aligned = is.readBoolean();
        for (i = 0; i < 8; ++i) {
            this.stack[i] = is.readShort();
        }
        this.stackTop = is.readUnsignedByte();
        this.stackSize = is.readInt();
        this.stackMode = is.readUnsignedByte();
        for (i = 0; i < 3; ++i) {
            this.tileIds[i] = is.readInt();
            this.tileVariants[i] = is.readInt();
        }
        this.lastTileId = is.readInt();

        this.counterA = is.readInt();
        this.counterB = is.readInt();
        this.counterC = is.readInt();
        // With isSelecting set, the method returns here, before any level work or screen change.
        if (levels) {
            return;
        }
        if (flag) {
            // The saved level in phase is loaded again from step 0 with isNewGame false, so steps
            // 3 to 7 are skipped. Afterwards lastTileIndex is -1, for which runLoadStep returns
            // 100 at once.
            this.currentPhase = -1;
            this.lastTileIndex = 0;
            for (int res = 0; res != 100; res = this.runLoadStep(this.phase, 0, !flag)) {
            }
            this.lastTileIndex = -1;
        }
        // The map is read after the level is rebuilt, so the saved indexes below can be resolved
        // against it.
        super.loadMap(is, flag);
        if (flag) {
            // An index of -1 leaves the active or secondary piece as it was, while a board slot
            // with -1 is set to null.
            if (charId != -1) {
                this.activePiece = super.findById(charId);
            }
            if (sp != -1) {
                this.secondaryPiece = super.findById(sp);
            }
            for (i = 0; i < 8; ++i) {
                if (bdTypes[i] != -1) {
                    this.boardSlots[i] = super.findById(bdTypes[i]);
                    continue;
                }
                this.boardSlots[i] = null;
            }
            ListNode lt = this.regionList.head;
            while (lt != null) {
                PieceList le = (PieceList) lt;
                ListNode e = le.layout.head;
                while (e != null) {
                    Entity s = (Entity) e;
                    int b = s.definition.typeId;
                    // A region holding a piece of either type is enabled when that piece's param 4
                    // is 0 and disabled otherwise; the last such piece in the region decides.
                    if (b == -1288748182 || b == 802968516) {
                        if (s.getParam(4) == 0) {
                            le.enable();
                        } else {
                            le.disable();
                        }
                    }
                    e = e.next;
                }
                lt = lt.next;
            }
            this.refreshSprite(this.activePiece);
            this.centerOn(this.activePiece);
        }
        // The first set flag picks the screen: isBlocked switches to 1002, and isFinished, flagAB,
        // flagAC, flagAD and flagZ open screens 11, 12, 17, 13 and 16 with returnPending set.
        if (this.isBlocked) {
            Host g = this.renderer;
            g.switchScreen(1002, true, 0);
        } else if (this.isFinished) {
            this.renderer.returnPending = true;
            this.renderer.openScreen(11, true, 1);
        } else if (this.flagAB) {
            this.renderer.returnPending = true;
            this.renderer.openScreen(12, true, 1);
        } else if (this.flagAC) {
            this.renderer.returnPending = true;
            this.renderer.openScreen(17, true, 1);
        } else if (this.flagAD) {
            this.renderer.returnPending = true;
            this.renderer.openScreen(13, true, 1);
        } else if (this.flagZ) {
            this.renderer.returnPending = true;
            this.renderer.openScreen(16, true, 1);
        } else {
            // With none of those flags set, a rebuilt level is paused. If the board is paused with
            // no popup, screen 1001's playback is stopped.
            if (flag) {
                this.setPaused(true);
            }
            if (this.paused && this.popup == null) {
                Renderer1 canvas1 = (Renderer1) ((MainCanvas) this.renderer).getScreen(1001);
                canvas1.stopPlayback();
            }
        }
    }

    /**
     * Raise cameraMinX to moves + slot if that is larger.
     */
    private void addTurnCount(int moves, int slot) {
        // For example, moves 3 and slot 4 raise cameraMinX from 5 to 7, but leave it unchanged
        // when it is already 9.
        int movesDone = moves + slot;
        if (movesDone > this.cameraMinX) {
            this.cameraMinX = movesDone;
        }
    }
}
