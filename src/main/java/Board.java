/*
 * Board is a tile-map board that holds shared static scratch offsets and rectangles, fixed lookup
 * tables, per-level state, and two private handlers that react when another entity interacts with
 * one on the board. Both handlers act only on event 4, take the other entity from the param, and
 * dispatch on that entity's prototype hash and then on the receiving entity's type hash. Each
 * reaction checks board flags or counters, looks up a target entity, then starts a scene, shows a
 * dialog or toggles a switch, and returns as soon as one reaction fires. The handlers share state
 * through the entity's board, mainly interactionTarget, which is set before a scene starts.
 *
 * Runs the per-tick behaviour, drawing and first-time setup of units that live on a Board tile
 * map. updateUnit applies queued damage, then runs a state machine keyed on param 8. Input arrives
 * as bits in param 15 and is consumed through testAndClearFlag, and state changes go through
 * enterState. drawUnit paints the two unit sprites, overlay frames from the board's spriteSet, a
 * health bar, icons and a text label. All three methods keep their per-unit data in the numbered
 * params of Entity, expect the unit's world to be a Board, and reuse the static scratch shapes
 * declared here instead of allocating each frame.
 *
 * Applies hits, state changes and animation choices to entities on a tile board, keeping each
 * entity's state in numbered params: 3 is health with -500 as the dead floor, 6 the action slot, 8
 * the state with its start time in 9, and 11 the command with its time in 12. A hit enters through
 * applyHit, which may alert nearby entities and lets param 63 absorb damage, then
 * applyDamage either kills the target or pushes it into a facing and picks a reaction command.
 * State changes go through enterState, which undoes what the old state held before recording and
 * entering the new one. Outgoing events are written as a short byte record and fed back through
 * loadSprite, and playSequences keeps sprites 0 and 1 on matching sequences.
 *
 * Drives the autonomous units on a tile board and keeps their blocking cells in step with the map.
 * updateBehavior is a per-tick state machine keyed on entity parameter 11; it picks a target
 * through pickTarget and plans routes with setSearchLimit, findPath on the shared pathResult,
 * then clearSearch. It turns the first path step into movement flag bits through flagMasks, and
 * switches state through handleCommand. spawnUnit builds a sprite unit from a small in-memory
 * record, and drawUnit paints it. sealTile and unsealTile swap the cells a piece occupies and
 * enable or disable its chain of child units.
 *
 * Implements level-specific behaviour for a tile board: entity callbacks that pick sprite frames,
 * write entity params, toggle board flags and labels, and spawn new entities. Spawning works by
 * writing a small binary record into a byte stream and handing it to loadSprite. initEntityPair
 * copies board labels into a unit's params, and copyStateToBoard writes them back by undoing the
 * same split. Static scratch offsets and rects are shared by all callers and overwritten on each
 * use. handleMovePhase keeps per-board turn and press state in hasTurn, flagAT and
 * pressStartTime across frames.
 *
 * Drives entity behaviour on a tile map: painting sprites and tile frames, reacting to contact and
 * pickup events, firing projectiles, and choosing a first step toward a target tile with an A*
 * search. New entities such as projectiles are made by writing a short record into a byte stream
 * and handing it to loadSprite; their parameters are then filled in, and dispatchAction gives them
 * a sprite chosen by parameter 0. The static Offset and Rect fields are shared scratch values, so
 * their contents only hold until the next call that writes them. Path searches share nodeGrid,
 * openList and closedList. initNodeGrid must run first, and clearSearch must run between searches
 * because findPath leaves cells in the lists with their state bits set.
 *
 * Board is a TileMap subclass that holds one level's play state and a set of static handlers, each
 * of which reaches that state through the board of the entity it is given. Moving pieces go
 * through moveInSegments, which calls stepPieceMovement once per segment. stepPieceMovement moves
 * the piece and removes it when it runs out of range, lands on a solid tile or overlaps another
 * piece; some piece types then call revealAroundPiece to send events and spawn effects over the
 * tiles around them. The remaining handlers set flags, counters and phases, open screens and post
 * byte-coded events to activePiece or to an entity found by key or type, storing interactionTarget
 * first. The static Offset and Rect objects are shared scratch space, so their contents only mean
 * something inside the call that last wrote them.
 *
 * Because the handlers below cast an entity's board to this class, their flag, counter, phase,
 * event and lookup calls all act on one shared instance per level.
 *
 * Loads, runs and tears down a tile-map game level on top of TileMap. loadResources must run
 * first: it stores the host, reads the level info, cost and level tables from resource 186,
 * and loads the map. initStage then builds the sprites and images one step per call and returns a
 * percentage that reaches 100 at step 13; releaseImages drops them again. Each frame, updateFrame
 * either advances a pending level load or updates the map and handles finish, reload and
 * level-change requests. Key presses and releases become bits in parameter 15 of the active piece,
 * and each entity's script number picks its handler in onMessage and onStateChange.
 *
 * Runs a tile-map game board. It resets or loads game state, loads a level in numbered steps,
 * spawns board slot pieces for a round and decides when that round is won or lost. It also reads
 * and writes its fields to named save records. A new game calls resetState, saveSlot and
 * readLabels, then sets loadStep to 0 so that runLoadStep starts from its first step. Saves
 * go through writeState or writeStateWithLevel into writeFields, and loads go through readState or
 * readStateWithLevel into readFields, which replays runLoadStep for the saved level and then re-links
 * pieces by their saved indexes. The value ring buffer, tileIds and tileVariants are shared by the
 * load steps, the save format and the public accessors.
 *
 * Game board: level loading, piece placement and save state.
 *
 * Runs a tile board on top of TileMap: it eases and shakes the camera toward an entity, answers
 * line-of-sight and path questions over the tile grid, drives a paused action cycle, and maps
 * resource ids to tile data. The path helpers walk the cells between two tiles and reject blocking
 * tiles and occupants flagged 0x20000. They report through the static crossedBlocker whether a
 * type 13 tile or an occupant flagged 0x40000 was passed, so callers must read that flag right
 * after the walk. startAction pauses the board and records actionCode, and finishMove later
 * consumes it and unpauses. Static scratch fields such as spriteBounds, secondBounds, frontCol and
 * frontRow hold results only until the next call overwrites them.
 *
 * Tile queries go through TileMap helpers such as getTileType, getCellFlag and openPackEntry, which
 * this class combines with entity flags and params.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Board extends TileMap
{

	// =========================================================================
	// Shared tables and scratch objects
	// =========================================================================
	/**
	 * Scratch references used by the cursor-facing step in updateUnit, which reassigns them to the
	 * unit's and the cursor's own position objects rather than copying values, so after that step
	 * they alias live positions.
	 */
	/**
	 * These static scratch objects are shared by every Board, and each method that uses one
	 * overwrites it, so a value read from one holds only until the next such call.
	 */
	/**
	 * Static offsets and rectangles belong to the class, not to one board, so any write to them is
	 * seen by every Board instance.
	 */
	public static Offset unitPosition = new Offset();
	public static Offset cursorPosition = new Offset();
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
	/**
	 * Candidate list that pickTarget scans when it re-picks a target; every element is cast to
	 * Entity.
	 */
	/**
	 * Filled in load step 8 with special-kind pieces, each piece at most once; emptied at the
	 * start of every load and by unloadLevel.
	 */
	private Vector units = new Vector<>();      // entities collected after a level load
	/**
	 * Shared search output: findPath fills it, and the callers read the first step's direction
	 * from bits 6–7 of cells[0].
	 */
	public static LevelSlot pathResult;
	// Key masks for the four facings: down, left, right, up
	/**
	 * Movement flag per direction 0–3, matching the facings used in updateBehavior; index 4 holds
	 * 0, so a failed search sets no direction bit.
	 */
	/**
	 * The first four entries equal the key bits that handleKeyAction sets for keys 65536, 131072,
	 * 262144 and 32768.
	 */
	public static final int[] flagMasks = { 15728644, 8, 16, 2, 0 };
	public static Offset movingPosition = new Offset();
	public static Offset visibleCell = new Offset();
	public static Rect cutawayWindow = new Rect();
	public static Offset positionBeforeMove;
	public static Offset chainShift;
	public static Rect scanBounds;
	/**
	 * Filled in the static block with 44 entries, where 255 sits at indices 12, 15, 18, 21 and 26
	 * between otherwise distinct values.
	 */
	public static final int[] FRAME_TABLE;
	/**
	 * Four {dx, dy} steps where index d and index 3 - d are opposite moves; for example, 1 gives
	 * (0, -1) and 3 - 1 = 2 gives (0, 1), while 0 gives (1, 0) and 3 gives (-1, 0).
	 */
	public static final int[][] directionOffsets;
	/**
	 * Width and height of the search window in tiles. Cells are indexed as row * 15 + col over the
	 * 225 cells of nodeGrid, so the limit must not exceed 15.
	 */
	private int searchLimit = 15;
	/**
	 * A LevelCell with its own field initial values, state 2 and parent 14, which reset
	 * replaces.
	 */
	/**
	 * Reusable cell that findPath scores when rechecking an already-open neighbour, so the
	 * neighbour's own fields change only if the new estimate is lower.
	 */
	private LevelCell scratchNode = new LevelCell();
	public static Offset shotVelocity;
	public static Offset aimVector;
	public static Offset shotPosition;
	public static Offset spawnPosition;
	/**
	 * Scratch point that revealAroundPiece rewrites for every tile it visits; it holds nothing
	 * once that loop ends.
	 */
	public static Offset effectPoint;
	/**
	 * After stepPieceMovement runs, this refers to the moving entity's own position object, so a
	 * write through it moves that entity.
	 */
	public static Offset piecePosition;
	/**
	 * Holds a piece's position from before its current step; impact effects spawn from it even
	 * after the piece has been removed.
	 */
	public static Offset positionBeforeStep;
	/**
	 * Scratch rectangle that drawPieceInfo refills before each drawBox call.
	 */
	public static Rect markerBox;
	/**
	 * Indexed by slot 0..31 in initStage step 11. An entry of -1 leaves that slot of mapTileImages
	 * null; any other entry selects the image loaded for the slot.
	 */
	private static final byte[] frameIndexTable;
	// =========================================================================
	// Host reference
	// =========================================================================
	/**
	 * Draws every random number, so every path that rolls dice needs it.
	 */
	/**
	 * It gives random numbers and also opens menu screens: every handler that opens one sets its
	 * returnPending field first.
	 */
	/**
	 * Set by loadResources, so it must be set before initStage, release or updateFrame run.
	 */
	public Host host;
	private static final byte[] frameOffsetX;
	private static final byte[] frameOffsetY;
	// =========================================================================
	// General state
	// =========================================================================
	public boolean active;
	public boolean reloadRequested;
	public boolean pauseRequested;
	/**
	 * Cleared together with slowPending whenever the strafe or slow toggle changes in updateUnit.
	 */
	public boolean strafePending;
	public boolean slowPending;
	/**
	 * Only computeStepCost's first class branch assigns this field, so the other branch reads
	 * whatever entity an earlier call left here.
	 */
	/**
	 * Last attacker passed to computeDamage; getLastAttacker hands it back for any entity on this board.
	 */
	public Entity lastAttacker;
	public boolean loadFieldsOnly;      // when set, loading a save only reads the fields
	/**
	 * -10 means no level load is in progress. updateFrame puts a level number here to start a load
	 * and resets it to -10 when runLoadStep reports 100; loadSpawnPoint and newGame are passed to
	 * runLoadStep along with it.
	 */
	public int loadRequest;
	public int loadSpawnPoint;
	public boolean newGame;
	public int loadStep;        // current step of the level load state machine
	public int loadingLevel;
	public boolean fromTileEntry;
	public int loadEntry;
	/**
	 * -1 means the action selection is closed. Otherwise it holds a code 0..11, and
	 * handleKeyAction moves it only onto codes whose bit is set in actionMask.
	 */
	/**
	 * Holds -1 when no action is pending; startAction copies it from the active piece's param 6
	 * and finishMove consumes and resets it.
	 */
	public int actionCode;
	public boolean levelReady;
	public boolean fresh;
	public long savedAt;
	public int currentSlot;          // save slot, -1 = autosave
	/**
	 * Its param 15 loses bits 0x40 and 0x80 whenever a unit's strafe or slow toggle flips.
	 */
	/**
	 * Command 6 in handleCommand aims at the tile computed from this piece by computeFrontTile.
	 */
	/**
	 * This entity receives most of the byte-coded events the handlers post, and refillHealth
	 * reads its properties directly, so it must be non-null when those handlers run.
	 */
	public Entity activePiece;
	/**
	 * Every handler that assigns this field does so before it posts its event, so the new target
	 * is already stored when selectSprite runs.
	 */
	public Entity interactionTarget;
	/**
	 * removeSlotAndAdvance clears entries here by a caller-supplied index, so that index must lie
	 * within the array.
	 */
	public Entity[] boardSlots;
	/**
	 * Time until which updateCamera adds random shake, compared against its now argument; once now
	 * reaches this value the camera stops jittering.
	 */
	public int shakeUntil;
	/**
	 * Smoothed camera position before shake. updateCamera blends it toward the target each tick and
	 * passes only a jittered copy to computeView, so the shake never builds up in these fields.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * Read as a 12-bit mask of selectable action codes while actionCode is not -1. At least one of
	 * bits 0..11 must be set then, or the cycling loops in handleKeyAction never end.
	 */
	public int actionMask;
	public boolean isBlocked;
	public boolean finished;
	public boolean shake;
	public boolean flagAB;
	public boolean flagAC;
	public boolean flagAD;
	public boolean flagZ;
	public int previousLevel;               // level loaded before the current one
	public int phase;                // currently loaded level
	/**
	 * updateFrame treats -8767421 as no pending level change. Any other value is taken as the next
	 * level: it is handed to unloadLevel and then loaded step by step.
	 */
	public int pendingLevel;
	public int pendingSpawnPoint;
	/**
	 * -1 means no level is running. In that case updateFrame skips the map update and release
	 * skips the save to slot -1.
	 */
	public int currentPhase;
	/**
	 * Stage 0..7 whose flag setStage currently holds set; setStage clears that flag before it
	 * sets the new one.
	 */
	public int currentStage;
	public boolean worldMapRequested;
	public boolean dropKeysRequested;
	/**
	 * Three entries, -1 when free. openWorldMap fills one, and a load of a negative level later uses it
	 * as an index into levelInfos.
	 */
	public int[] tileIds;
	/**
	 * Parallel to tileIds. openWorldMap keeps the three values distinct, and tile flag 33 + value
	 * stays set while the entry is held.
	 */
	public int[] tileVariants;
	/**
	 * -1 means no forced action; any other value replaces the slot from getValue(2) in
	 * sendSlotEvent, even when getValue found none.
	 */
	/**
	 * Level row of the board slot round in progress, or -1 when there is none; checkCompletion
	 * returns at once while it is -1.
	 */
	public int lastTileId;
	public int messageUntil;
	/**
	 * Set to time + 4000 when a round is won; lostBannerUntil gets the same value when a round is lost.
	 */
	public int wonBannerUntil;
	public int lostBannerUntil;
	/**
	 * Set in handleMovePhase when flag bit 5 is seen; later calls subtract it from the current
	 * time to measure how long the press has lasted.
	 */
	public int pressStartTime;
	public boolean flagAT;
	/**
	 * When set, an entity of kind -869587791 whose slot-11 state finds no live target takes its
	 * slot back from param 83.
	 */
	/**
	 * Toggled by handleMovePhase: set when bit 9 starts a turn and cleared on the next mode-0
	 * call, which replays the step saved in param 83.
	 */
	public boolean hasTurn;
	public String playerName;
	public int[] tickerQueue;              // ring buffer of 8 queued values
	/**
	 * Read pointer into tickerQueue, kept in 0..7 by masking with 7 after every increment.
	 */
	public int tickerQueueHead;
	/**
	 * Set to -1 at the start of every level load and stored as an int in saves.
	 */
	public int tickerShownAt;
	public int tickerMode;
	/**
	 * Bits 0 to 2 are toggled by applyCheatCode and tested through isCheatOn.
	 */
	public int cheatBits;
	public boolean hideTicker;
	public boolean resetPopups;
	public LevelCell[] nodeGrid;
	public NodeList openList;
	public NodeList closedList;
	/**
	 * findPath stores the start tile here, first in map coordinates and then relative to the
	 * search window.
	 */
	public int startX;
	public int startY;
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
	public TextRenderer font;
	public Image iconAlt;
	public Image iconMain;
	public Image[] mapTileImages;
	/**
	 * Indexed by a frame number taken from computeFrame, param 5 or param 1; the same index
	 * selects the anchor shift in frameOffsetX and frameOffsetY.
	 */
	/**
	 * Frame images, indexed alongside frameOffsetX and frameOffsetY; computeSpriteBounds reads all
	 * three at the same index.
	 */
	public Image[] frameImages;
	/**
	 * Sheet that supplies the overlay, effect and spark frames drawn by drawUnit.
	 */
	public Sprite spriteSet;
	public Sprite animator;
	/**
	 * One sprite per board, reused by applyEntityOffset for every entity, which resets its frame
	 * before aligning.
	 */
	public Sprite hitSprite;
	/**
	 * frameTiles[i] is used together with frameTilePack[i], frameTileImage[i] and frameTileFrames[i]; frameAlts uses the alt*
	 * arrays in the same way.
	 */
	public Sprite[] frameTiles;
	public Sprite[] frameAlts;
	public int spriteSetPack;
	public int spriteSetImage;
	public int spriteSetFrames;
	/**
	 * Placement passed to setSprite by beginAnimation for every sprite copied from animator.
	 */
	public int animatorPack;
	public int animatorImage;
	public int animatorFrames;
	/**
	 * For each frame sprite, the first, second and last createSprite arguments are recorded at the
	 * same index in these parallel arrays. initWithFrameSprites attaches new sprites with the
	 * matching values.
	 */
	public int[] frameTilePack;
	public int[] frameTileImage;
	public int[] frameTileFrames;
	public int[] frameAltPack;
	public int[] frameAltImage;
	public int[] frameAltFrames;
	// =========================================================================
	// Level data
	// =========================================================================
	/**
	 * One row per record read in loadResources: 52 rows. In the stream they are followed by
	 * costTable as 12 rows of 11 ints and levelTable as 15 rows of 2 shorts.
	 */
	public LevelRow[] levelInfos;
	/**
	 * computeStepCost reads each row as a base cost followed by a cost per unit, and picks the row
	 * from a piece property, so every value that property can hold needs a row.
	 */
	public int[][] costTable;
	/**
	 * Rows are indexed from the sum of slots 6, 4 and 5, and column 1 holds the threshold compared
	 * with slot 29; countFreeCrewPoints reads only rows below 15.
	 */
	public short[][] levelTable;
	/**
	 * These search results are static, so every Board instance shares and overwrites the same
	 * values.
	 */
	/**
	 * Corner column left by a successful findCornerRoute; case 1 of updateBehavior reads it right after
	 * the call, together with cornerRow.
	 */
	private static int cornerCol;
	private static int cornerRow;
	/**
	 * Filled by computeFrontTile and packed into param 76 by command 6; being static, the pair is
	 * shared by every board.
	 */
	/**
	 * Front tile written by computeFrontTile; values pass through a byte cast, so coordinates past
	 * 127 wrap.
	 */
	private static int frontCol;
	private static int frontRow;
	/**
	 * Shared result of the last path walk, read by hasPathBetween and hasLineBetween straight
	 * after the walk that set it.
	 */
	private static boolean crossedBlocker;
	public static Rect spriteBounds;
	public static Rect secondBounds;
	/**
	 * Fixed-point sampling position that hasClearPath advances along a diagonal line.
	 */
	public Offset samplePosition;
	/**
	 * Scratch step vector for hasClearPath, rebuilt from the endpoint delta on every diagonal
	 * query.
	 */
	private Offset sampleStep;

	static {
		new Rect();
		positionBeforeMove = new Offset();
		chainShift = new Offset();
		scanBounds = new Rect();
		FRAME_TABLE = new int[] { 16, 17, 19, 5, 18, 15, 11, 13, 12, 2, 14, 10, 255, 1, 0, 255, 3, 4, 255, 7, 21, 255, 25, 26, 27,
				28, 255, 30, 33, 34, 35, 36, 37, 38, 39, 22, 40, 41, 42, 43, 44, 45, 46, 47 };
		directionOffsets = new int[][] { { 1, 0 }, { 0, -1 }, { 0, 1 }, { -1, 0 } };
		shotVelocity = new Offset();
		aimVector = new Offset();
		shotPosition = new Offset();
		spawnPosition = new Offset();
		effectPoint = new Offset();
		piecePosition = new Offset();
		positionBeforeStep = new Offset();
		markerBox = new Rect();
		frameIndexTable = new byte[] { 0, 1, 2, 3, 4, 5, 3, 4, 5, 3, 4, 5, 6, 7, 8, 9, 10, -1, -1, -1, -1, -1, -1, 11, 11, 11, -1, 12,
				12, 12, 13, 14 };
		// The X and Y offset arrays both hold 48 entries, so any index from 0 to 47 is valid in
		// both.
		frameOffsetX = new byte[] { -2, 0, 0, -1, -3, -3, 5, 0, 6, 6, 0, 0, 0, 0, 0, -2, 0, 0, 0, -6, 0, 0, 0, 24, 24, 0, -4, 2, -3,
				0, 0, -4, -1, 0, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		frameOffsetY = new byte[] { 23, 23, 37, 25, 26, 17, 90, 34, 48, 48, 46, 26, 26, 26, 18, 33, 28, 49, 36, 17, 50, 12, 45, 63,
				63, 36, 27, 26, 32, 50, 24, 43, 27, 47, 23, 13, 13, 13, 13, 13, 9, 7, 9, 9, 18, 12, 9, 0 };
		spriteBounds = new Rect();
		secondBounds = new Rect();
	}

    /**
     * Starts with loadRequest at -10 and loadSpawnPoint at -1, so updateFrame begins with no level load
     * pending; the tile id and variant slots start at -1.
     */
    public Board() {
        new Rect();
        this.loadRequest = -10;
        this.loadSpawnPoint = -1;
        this.newGame = false;
        this.loadStep = 0;
        this.levelReady = false;
        this.boardSlots = new Entity[8];
        this.tileIds = new int[3];
        this.tileVariants = new int[3];
        this.playerName = new String();
        this.tickerQueue = new int[8];
        this.resetPopups = false;
        this.nodeGrid = new LevelCell[225];
        this.openList = new NodeList();
        this.closedList = new NodeList();
        this.mapTileImages = new Image[32];
        this.frameImages = new Image[48];
        this.frameTiles = new Sprite[4];
        this.frameAlts = new Sprite[2];
        this.frameTilePack = new int[4];
        this.frameTileImage = new int[4];
        this.frameTileFrames = new int[4];
        this.frameAltPack = new int[4];
        this.frameAltImage = new int[4];
        this.frameAltFrames = new int[4];
        this.levelInfos = new LevelRow[52];
        this.costTable = new int[12][11];
        this.levelTable = new short[15][2];
        this.samplePosition = new Offset();
        this.sampleStep = new Offset();
        for(int index = 0; index < 3; index++) {
            this.tileIds[index] = -1;
            this.tileVariants[index] = -1;
        }
    }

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

		// Sets parent to 16383 rather than back to its initial 14, and zeroes state and scores, but
		// leaves col and row as they were.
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

    // One record of the level info table read in loadResources.
    public final class LevelRow {
        /**
         * Every field is stored in the stream as a 4-byte int. level, slot and sequence keep only
         * the low 8 bits, so a stored 200 becomes -56.
         */
        public byte level;
        public int nameId;
        public byte slot;
        public int markerType;
        public byte sequence;
        public int[] slotTypes = new int[8];
        /**
         * Read as unsigned bytes 0..255 and then narrowed, so a stored 255 is held as -1.
         */
        public byte[] slotTeams = new byte[8];
    }

	// Event 4: another entity (param) touched this entity; dispatch by both type hashes.
	private void handleTouchEvent(Entity entity, int event, int tick, Object param) throws IOException {
		// The handler works on the entity's own board rather than this one, and the cast requires
		// that board to be a Board.
		Board board = (Board) entity.world;
		switch (event) {
			case 4:
				{
					Entity other;
					// A null param does nothing, and the event is simply ignored.
					if ((other = (Entity) param) != null) {
						if (other.definition.id == -869587791) {
							int hash;
							// Each nested test asks whether the hash lies outside a group, and a
							// hash inside the group drops past the nested block to the branch that
							// follows it; for example, stamp -48247095 fails this first test
							// and lands at the flag 57 check at the end.
							if ((hash = entity.stamp) != 1679204211 && hash != -48247095 && hash != -1978073505) {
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
														if (board.checkPassable((byte) 92)
																&& (target = board.findNextOfType(1095923720, null)) != null) {
															board.setFlag(85, false);
															dispatchByte(target, 9, tick);
															return;
														}
														break;
													}
													if (hash != -2126713402 && hash != 406174844) {
														if (hash != 72312478 && hash != -1656342748) {
															// Scene 0 plays only when the hash is one of this
															// pair and isBitSet(63) is false; any other
															// hash that reaches here does nothing.
															if (hash != 1282364826 && hash != -1487343975 || board.isBitSet(63)) {
																break;
															}
															dispatchByte(board.findNextOfType(-1815913618, null), 0, tick);
															return;
														}
														// Scenes 20 and 19 play on the touching entity
														// itself rather than on a looked-up target.
														dispatchByte(other, 20, tick);
														return;
													}
													dispatchByte(other, 19, tick);
													return;
												}
												// In this pattern, scene 7 needs flag 97 clear and
												// the 1095923720 entity present. The linked entity
												// becomes interactionTarget only if it is found, and
												// the scene plays even without it.
												if (!board.checkPassable((byte) 97)) {
													Entity target = board.findNextOfType(1095923720, null);
													Entity linked = board.findSpriteByKey(-1126906236);
													if (target != null) {
														if (linked != null) {
															board.interactionTarget = linked;
														}
														dispatchByte(target, 7, tick);
														return;
													}
												}
												break;
											}
											if (!board.checkPassable((byte) 98)) {
												Entity target = board.findNextOfType(1095923720, null);
												Entity linked = board.findSpriteByKey(581980967);
												if (target != null) {
													if (linked != null) {
														board.interactionTarget = linked;
													}
													dispatchByte(target, 6, tick);
													return;
												}
											}
											break;
										}
										if (!board.checkPassable((byte) 95)) {
											Entity target = board.findNextOfType(1095923720, null);
											Entity linked = board.findSpriteByKey(1438081969);
											if (target != null) {
												if (linked != null) {
													// This branch also sets the linked entity's mode to
													// 1 before storing it, which its sibling branches do
													// not do.
													handleCommand(linked, 1, tick);
													board.interactionTarget = linked;
												}
												dispatchByte(target, 4, tick);
												return;
											}
										}
										break;
									}
									Entity target;
									// With no linked lookup, interactionTarget keeps whatever
									// value it already had.
									if (!board.checkPassable((byte) 99) && (target = board.findNextOfType(1095923720, null)) != null) {
										dispatchByte(target, 3, tick);
										return;
									}
									break;
								}
								if (!board.checkPassable((byte) 94)) {
									Entity target = board.findNextOfType(1095923720, null);
									Entity linked = board.findSpriteByKey(-859950581);
									if (target != null) {
										if (linked != null) {
											board.interactionTarget = linked;
										}
										dispatchByte(target, 0, tick);
										return;
									}
								}
								break;
							}
							// Here interactionTarget is replaced by the lookup result
							// unconditionally, and the scene receives 0 instead of the current
							// tick.
							if (!board.checkPassable((byte) 57)) {
								Entity target = board.findNextOfType(-475418655, null);
								board.interactionTarget = target;
								dispatchByte(target, 0, 0);
								return;
							}
							break;
						}
						// For this prototype only stamp -1217477465 reacts: it sets var 19 to 1
						// on the first -1815913618 entity and activates it. The return runs for
						// every hash, so the switch check below is never reached.
						if (other.definition.id == -1815913618) {
							switch (entity.stamp) {
								case -1217477465:
									{
										Entity target;
										(target = board.findNextOfType(-1815913618, null)).setParam(19, 1);
										target.setVisible(true);
										break;
									}
								default:
									break;
							}
							return;
						}
						// This test compares the toucher's stamp, not its template id, and
						// only the ten listed receiver hashes toggle.
						if (other.stamp == 222718679) {
							switch (entity.stamp) {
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
									handleStateFive(entity, 5, tick);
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
		Board board = (Board) entity.world;
		switch (event) {
			case 4:
				{
					Entity other;
					// Only a toucher with this prototype hash reaches the dialog logic, and its
					// var 8 must be 0 or 1; any other value returns without further action.
					if ((other = (Entity) param) != null && other.definition.id == -869587791) {
						int state;
						if ((state = other.getParam(8)) != 0 && state != 1) {
							return;
						}
						// Phase 17 overrides the type-based dialogs. For example, if counter 38 is
						// 7 the active agent gets selectSprite with 1, and if it is 8 the
						// interaction ends.
						switch (board.currentPhase) {
							case 17:
								if (board.getLabelIndex(38) < 8) {
									board.selectSprite(board.activePiece, (byte) 1, 0, tick);
									return;
								}
								board.requestWorldMap();
								return;
							default:
								{
									// Receiver hashes are grouped in pairs or fours per dialog id.
									// An unlisted hash ends the interaction instead of showing a
									// dialog.
									switch (entity.stamp) {
										case -2023162270:
										case -261107980:
										case 420244417:
										case 1768333134:
											dispatchPacked(entity, 65547);
											return;
										case -1852020391:
										case 143997155:
											dispatchPacked(entity, 15);
											return;
										case -1658232786:
										case 69218708:
											dispatchPacked(entity, 12);
											return;
										case -677256554:
										case 1319678764:
											dispatchPacked(entity, 65548);
											return;
										default:
											board.requestWorldMap();
											return;
									}
								}
						}
					}
					// Every path through the prototype branch above returns, so this line is
					// reached only for a null or differently typed toucher. A movable one whose
					// var 11 is 3 then gets code 15 dispatched, with itself as both source and
					// target.
					if (other != null && isSpecialKind(other) && other.getParam(11) == 3) {
						TileMap.sendSpriteEvent(other, other, (byte) 15, tick);
					}
					break;
				}
			default:
				break;
		}
	}

    /**
     * One simulation step for a unit: now is the current time in ms and tickSize the elapsed time.
     * Ends by updating axis direction and snapping child 0 to the unit's position, whatever the
     * state did.
     */
    private static void updateUnit(Entity entity, int now, int tickSize) throws IOException {
        Board board = (Board) entity.world;

        // Damage-over-time accumulation
        int damageMask = entity.getParam(5);
        if (damageMask != 0) {
            // For each of 12 slots whose bit is set in param 5 and whose active amount (38+k) is
            // empty. A positive pending amount (26+k) becomes due once now reaches 50+k. It then
            // moves min(pending, getClipSize(k)) into active, e.g. pending 30 and damage 20 gives
            // active 20 and pending 10. A negative pending value refills active with getClipSize(k)
            // each time it empties and is never used up. Zero pending does nothing.
            for (int k = 0; k < 12; ++k) {
                if ((damageMask & 1 << k) == 0 || entity.getParam(38 + k) != 0) continue;
                if (entity.getParam(26 + k) > 0) {
                    if (now < entity.getParam(50 + k)) continue;
                    entity.setParam(38 + k, Math.min(entity.getParam(26 + k), board.getClipSize(k)));
                    entity.setParam(26 + k, entity.getParam(26 + k) - entity.getParam(38 + k));
                    continue;
                }
                if (entity.getParam(26 + k) >= 0 || now < entity.getParam(50 + k)) continue;
                entity.setParam(38 + k, board.getClipSize(k));
            }
        }

        // State codes are set elsewhere through enterState: 0 idle, 1 moving, 2 scripted move, 3
        // and 4 wait for direction, 5 and 8 timed fade-outs, 6 a timed sequence, 9 cursor
        // targeting.
        int state = entity.getParam(8);
        switch (state) {
            case 0: {
                // With a -1 mask this asks whether any input bit is present at all; with none, the
                // idle state does nothing.
                if (!testAndClearFlag(entity, -1, false)) break;
                int stateChanged = 0;
                if (testAndClearFlag(entity, 32, true)) {
                    selectNextSlot(entity, now);
                    // If the next slot changed the state, stateChanged blocks every later input
                    // branch in this tick.
                    if (state != entity.getParam(8)) {
                        stateChanged = 1;
                    }
                }
                int toggle = entity.getParam(62);
                // Flag 256 flips param 62. Turning it off also applies the final step for the unit
                // type in param 6.
                if (stateChanged == 0 && testAndClearFlag(entity, 256, true)) {
                    toggle ^= 1;
                    entity.setParam(62, toggle);
                    playPose(entity, entity.facing, now);
                    if (toggle == 0) {
                        selectSlot(entity, entity.getParam(6), now);
                    }
                }
                // Flag 64 toggles strafing (param 16) only while slow mode (param 70) is off, and
                // flag 128 does the reverse, so the two modes never turn on together through these
                // branches.
                if (stateChanged == 0 && testAndClearFlag(entity, 64, true)) {
                    if (entity.getParam(70) == 0) {
                        entity.setParam(16, entity.getParam(16) ^ 1);
                    }
                    board.activePiece.setParam(15, board.activePiece.getParam(15) & ~0x40 & ~0x80);
                    board.strafePending = false;
                    board.slowPending = false;
                }
                if (stateChanged == 0 && testAndClearFlag(entity, 128, true)) {
                    if (entity.getParam(16) == 0) {
                        entity.setParam(70, entity.getParam(70) ^ 1);
                    }
                    board.activePiece.setParam(15, board.activePiece.getParam(15) & ~0x40 & ~0x80);
                    board.strafePending = false;
                    board.slowPending = false;
                }
                // Action input. With toggle on it only resets the toggle (the else branch).
                // Otherwise it tries neighbour interactions first, then falls back to shots or
                // target movement.
                if (stateChanged == 0 && testAndClearFlag(entity, 1, false)) {
                    if (toggle == 0) {
                        Entity neighbour = null;
                        Entity source = null;
                        Entity target = null;
                        boolean isolated = true;
                        boolean liveUnitAhead = false;
                        boolean pairFound = false;
                        boolean deadUnitAhead = false;
                        if (entity.definition.id == -869587791) {
                            // Neighbours in range 1. Those with flag 0x80 and a current sequence
                            // receive dispatchByte and count as handled. For special units, param
                            // 3 at or below -500 enables the deadUnitAhead case only when this unit's
                            // param 6 is 11, while any other special neighbour with param 66 zero
                            // sets liveUnitAhead. That flag blocks both of the following
                            // branches.
                            while ((neighbour = nextNeighbour(entity, neighbour, 1)) != null) {
                                if ((neighbour.flags & 0x80) != 0 && neighbour.getSequence() != -1) {
                                    dispatchByte(neighbour, neighbour.getSequence(), now);
                                    setFlagBit(entity, 512, false);
                                    isolated = false;
                                    continue;
                                }
                                if (isSpecialKind(neighbour)) {
                                    if (neighbour.getParam(3) <= -500) {
                                        if (entity.getParam(6) == 11) {
                                            deadUnitAhead = true;
                                        }
                                        continue;
                                    }
                                    if (neighbour.getParam(3) > -500 && neighbour.getParam(66) == 0) {
                                        liveUnitAhead = true;
                                    }
                                    continue;
                                }
                                // Neighbours of these two types are remembered as the pair for
                                // sprite event 5. The last one found wins.
                                switch (neighbour.definition.id) {
                                    case -1288748182:
                                    case 802968516:
                                        source = entity;
                                        target = neighbour;
                                        pairFound = true;
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                        }
                        if (deadUnitAhead && !liveUnitAhead) {
                            setFlagBit(entity, 512, false);
                            isolated = false;
                            enterState(entity, 3, now);
                        }
                        if (pairFound && !liveUnitAhead) {
                            TileMap.sendSpriteEvent(source, target, (byte) 5, now);
                            setFlagBit(source, 512, false);
                            isolated = false;
                            enterState(entity, 3, now);
                        }
                        // Nothing handled yet: scan range 2, but only for neighbours with flag
                        // 0x80 and a current sequence.
                        if (isolated) {
                            neighbour = null;
                            if (entity.definition.id == -869587791) {
                                while ((neighbour = nextNeighbour(entity, neighbour, 2)) != null) {
                                    if ((neighbour.flags & 0x80) == 0 || neighbour.getSequence() == -1) continue;
                                    dispatchByte(neighbour, neighbour.getSequence(), now);
                                    setFlagBit(entity, 512, false);
                                    isolated = false;
                                }
                            }
                        }
                        if (isolated) {
                            // attackKind(param 6) of 1 fires shots. -1 turns toward the
                            // target and enters state 3, but only once now passes param 13. Param
                            // 68 is reset so state 3 notifies the tile ahead again.
                            int direction = attackKind(entity.getParam(6));
                            if (direction == 1) {
                                fireShots(entity, now, tickSize, true);
                                stateChanged = 1;
                            } else if (direction == -1 && now > entity.getParam(13)) {
                                byte facing = entity.facing;
                                int band = strikeBand(entity);
                                entity.setParam(68, 0);
                                playSequences(entity, band, facing, now);
                                enterState(entity, 3, now);
                                stateChanged = 1;
                            }
                            // Slow mode is kept only while the nearest range-1 neighbour is of the
                            // one listed type.
                            neighbour = nextNeighbour(entity, null, 1);
                            if (neighbour == null || neighbour.definition.id != -386962727) {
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
                        playPose(entity, entity.facing, now);
                        selectSlot(entity, entity.getParam(6), now);
                    }
                }
                if (stateChanged == 0 && testAndClearFlag(entity, 15728670, false)) {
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
                    if (!strafing && entity.facing != dir) {
                        entity.setParam(17, now + 100);
                        entity.facing = dir;
                        playPose(entity, dir, now);
                        break;
                    }
                    if (now > entity.getParam(17)) {
                        // When strafing, the move follows the pressed key but the sprite keeps its
                        // current facing.
                        byte moveDir = dir;
                        if (strafing) {
                            dir = entity.facing;
                        }
                        // A move starts only with toggle off and startMove accepting the step.
                        // Otherwise only the animation is refreshed.
                        if (toggle == 0 && entity.startMove(moveDir)) {
                            playSequences(entity, 0, dir, now);
                            enterState(entity, 1, now);
                            break;
                        }
                        playPose(entity, dir, now);
                    }
                }
                break;
            }
            case 1: {
                // Key mask for each facing, matching the first four flagMasks entries. If the
                // key for the current travel direction is no longer held, queued movement is
                // dropped.
                int[] dirToKey = new int[]{15728644, 8, 16, 2};
                byte dir = entity.facing;
                if (entity.getParam(16) != 0) {
                    dir = entity.direction;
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
                int spent = 0;
                // tickSize 5000 is split into slices 1980, 1980 and 1040. The loop stops early
                // once moveBy reports arrival, the unit is still in state 1 and no longer moving,
                // which returns it to idle.
                while (spent < tickSize) {
                    int slice = tickSize - spent;
                    if (slice >= 1980) {
                        slice = 1980;
                    }
                    if (entity.moveBy(GameCanvas.mulFixed(speed, slice), now) && entity.getParam(8) == 1 && !entity.moving) {
                        enterState(entity, 0, now);
                        break;
                    }
                    spent += 1980;
                }
                break;
            }
            case 2: {
                // Param 9 holds the time the state was entered. After 200 ms queued input is
                // dropped. The move runs at a fixed 262144 speed, and idle resumes only after
                // movement ends and 350 ms have passed.
                int dt = now - entity.getParam(9);
                int slot = entity.getParam(6);
                if (dt >= 200) {
                    entity.clearQueued();
                }
                if (entity.moving) {
                    entity.moveBy(GameCanvas.mulFixed(262144, tickSize), now);
                }
                if (entity.moving || dt < 350) break;
                enterState(entity, 0, now);
                // Types 8 to 10 also apply their final step on return to idle.
                switch (slot) {
                    case 8:
                    case 9:
                    case 10: {
                        selectSlot(entity, slot, now);
                    }
                }
                break;
            }
            case 3: {
                // Param 68 latches so the tile ahead is notified once. In modes 4 and 8 this waits
                // until sprite frame 1 is shown.
                if (entity.getParam(68) == 0) {
                    int mode = readFirstMode(entity);
                    Sprite sprite = entity.getSprite(0);
                    if (mode != 4 && mode != 8 || sprite.frameIndex == 1) {
                        entity.setParam(68, 1);
                        notifyTileAhead(entity, now);
                    }
                }
                if (!isSequenceDone(entity, now)) break;
                int slot = entity.getParam(6);
                if (slot == 11) {
                    // Type 11 holds this state for up to 3000 ms, but only while flag 1 is present
                    // and a range-1 neighbour exists. At 3000 ms it sends event 10 to range-1
                    // neighbours when its own category check passes, then returns to idle.
                    int elapsed = now - entity.getParam(9);
                    if (elapsed >= 3000) {
                        Entity neighbour = null;
                        while ((neighbour = nextNeighbour(entity, neighbour, 1)) != null) {
                            if (entity.definition.nameHash != -520539526) continue;
                            TileMap.sendSpriteEvent(entity, neighbour, (byte) 10, now);
                        }
                        enterState(entity, 0, now);
                        break;
                    }
                    if (testAndClearFlag(entity, 1, false)) {
                        Entity neighbour = nextNeighbour(entity, null, 1);
                        if (neighbour == null) {
                            enterState(entity, 0, now);
                            break;
                        }
                        break;
                    }
                    enterState(entity, 0, now);
                    break;
                }
                enterState(entity, 0, now);
                break;
            }
            case 4: {
                if (!isSequenceDone(entity, now)) break;
                enterState(entity, 0, now);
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
                    entity.setVisible(false);
                    enterState(entity, 10, now);
                    break;
                }
                // Blink faster shortly before disappearing
                if (lifetime >= 6000) {
                    entity.setVisible((lifetime >> 7 & 1) != 0);
                    break;
                }
                entity.setVisible((lifetime >> 8 & 1) != 0);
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
                    enterState(entity, 0, now);
                } else if (elapsed > 1000) {
                    Entity chain = entity.getChild(3);
                    if (chain == null) {
                        Entity[] children = new Entity[3];
                        // timeShift runs -400, -221, -42, so the children get spawn times now+400,
                        // now+221 and now+42. They are linked as child 3 of the unit, then each as
                        // child 0 of the previous, with fixed offsets in params 1 and 2.
                        int timeShift = -400;
                        for (int i = 0; i < children.length; ++i) {
                            children[i] = spawnUnit(entity, entity.position, 10, now - timeShift);
                            timeShift += 179;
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
                    bx = -3 + board.host.nextRandom(6);
                    by = -3 + board.host.nextRandom(6);
                }
                // Written every tick, so leaving the shake phase resets the draw offset to zero.
                entity.setParam(24, bx);
                entity.setParam(25, by);
                break;
            }
            case 8: {
                // The countdown starts only once no frame is current and 1000 ms have passed, then
                // clears high flags 0x30000.
                if (entity.getSequence() != -1) break;
                int elapsed = now - entity.getParam(9);
                if (elapsed < 1000) break;
                entity.setHighFlags(entity.getHighFlags() & ~0x30000);
                Entity child = entity.getChild(0);
                // At 4000 ms the linked child 0 is pinned, for the map to remove, and unlinked,
                // and the unit is disabled and sent to slot 10. From 2500 ms it blinks every 128
                // ms, before that every 256 ms, and the child copies the unit's enabled state.
                if (elapsed >= 4000) {
                    if (child != null) {
                        child.pin();
                        child = null;
                        entity.setChild(0, null);
                    }
                    entity.setVisible(false);
                    entity.setTouchable(false);
                    entity.setAttached(false);
                    enterState(entity, 10, now);
                } else if (elapsed >= 2500) {
                    entity.setVisible((elapsed >> 7 & 1) != 0);
                } else {
                    entity.setVisible((elapsed >> 8 & 1) != 0);
                }
                if (child == null) break;
                child.setVisible(entity.isVisible());
                break;
            }
            case 9: {
                int mode = readFirstMode(entity);
                // Finishing an action in mode 4 releases its damage slot. When both pending and
                // active amounts for slot param 6 are zero, its bit is removed from param 5 and
                // the unit returns to idle.
                if (mode == 4 && isSequenceDone(entity, now)) {
                    playPose(entity, entity.facing, now);
                    int slot = entity.getParam(6);
                    int pending = entity.getParam(26 + slot);
                    int active = entity.getParam(38 + slot);
                    if (pending == 0 && active == 0) {
                        entity.setParam(5, entity.getParam(5) & ~(1 << slot));
                        enterState(entity, 0, now);
                        selectSlot(entity, 0, now);
                    }
                }
                Entity marker = entity.getChild(2);
                // Child 2 is dropped once it reports done.
                if (marker != null && marker.isPinned()) {
                    entity.setChild(2, null);
                }
                // Confirm: fire toward the cursor (child 1) unless it sits on the unit's own
                // tile. Flags 32 or 256 cancel and return to idle.
                if (testAndClearFlag(entity, 1, true)) {
                    Entity cursor = entity.getChild(1);
                    if (cursor != null && (entity.tileCol != cursor.tileCol || entity.tileRow != cursor.tileRow)) {
                        fireShots(entity, now, tickSize, false);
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
                            cx = Math.min(cx + 65536, GameCanvas.toFixed(board.width));
                        }
                        if (testAndClearFlag(entity, 8, false)) {
                            cy = Math.max(cy - 65536, 0);
                        }
                        if (testAndClearFlag(entity, 16, false)) {
                            cy = Math.min(cy + 65536, GameCanvas.toFixed(board.height));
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
                        // 0x40 or a low-5-bit kind of 12 or 13. Other actions ask canSeeTarget. A
                        // rejected step leaves the cursor where it was.
                        if (action == 10) {
                            if (board.hasClearPath(tx, ty, entity.tileCol, entity.tileRow)) {
                                byte tile = board.getCellFlag(tx, ty);
                                byte kind = (byte) (tile & 0x1f);
                                if ((tile & 0x40) != 0 || kind == 13 || kind == 12) {
                                    cursorPos.x = cx;
                                    cursorPos.y = cy;
                                }
                            }
                        } else if (canSeeTarget(entity, action, tx, ty, true)) {
                            cursorPos.x = cx;
                            cursorPos.y = cy;
                        }
                        cursor.updateTile();
                        // A cursor on the unit's own tile is hidden and the turn is skipped.
                        if (entity.tileCol == cursor.tileCol && entity.tileRow == cursor.tileRow) {
                            cursor.setVisible(false);
                            break;
                        }
                        cursor.setVisible(true);
                        if (!isSequenceDone(entity, now) && entity.getParam(6) != 10) {
                            break;
                        }
                        // Turn to face the cursor
                        Entity target = entity.getChild(1);
                        unitPosition = entity.position;
                        cursorPosition = target.position;
                        // The deltas are unit minus cursor. A larger horizontal gap picks facing 3
                        // (cursor to the left or level) or 0. Otherwise it picks 1 (cursor above
                        // or level) or 2, so ties go vertical. For example, dx -3 tiles and dy 1
                        // tile gives facing 0.
                        int dx = unitPosition.x - cursorPosition.x;
                        int dy = unitPosition.y - cursorPosition.y;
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
                        if (facing != entity.facing) {
                            entity.facing = (byte) facing;
                            playPose(entity, facing, now);
                        }
                    }
                    break;
                }
                enterState(entity, 0, now);
                break;
            }
            default:
                break;
        }
        syncSprites(entity, now);
        Entity child = entity.getChild(0);
        if (child != null) {
            child.position.copyFrom(entity.position);
            child.updateTile();
        }
    }

    /**
     * objg must be a Renderer. Param 24 and 25 shake offsets apply to everything drawn, and spr2
     * is painted first so spr1 and the overlays sit above it.
     */
    private static void drawUnit(Entity entity, int delta, int now, Object objg) {
        Renderer g = (Renderer) objg;
        Board board = (Board) entity.world;
        int state = entity.getParam(8);
        Sprite spr1 = entity.getSprite(0);
        Sprite spr2 = entity.getSprite(1);
        int id = entity.definition.id;
        int x = entity.screenX + entity.getParam(24);
        int y = entity.screenY + entity.getParam(25);
        spr2.paintAt(g, x, y);
        // For param 11 values 2 and 5, the absolute screen point at the top of spr2's hit box is
        // computed. When it falls outside the media screen's view, it is queued there.
        switch (entity.getParam(11)) {
            case 2:
            case 5: {
                MediaScreen media = (MediaScreen) board.host.findNode(1001);
                int gx = x + g.originX;
                int gy = y + g.originY - spr2.hitBox.height;
                if (gx < 0 || gx > media.getInnerWidth() || gy < 0 || gy > media.getInnerHeight()) {
                    media.addMarker(gx, gy);
                }
            }
        }
        int mode = readFirstMode(entity);
        int secondMode = readSecondMode(entity);
        // Mode 20 without second mode 20 nudges the main sprite toward its facing by 3 px
        // horizontally or 2 px vertically.
        if (mode == 20 && secondMode != 20) {
            switch (entity.facing) {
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
        // Overlays are skipped in mode 12, in second mode 32, and in second mode 0 unless
        // strafing.
        if (mode != 12 && secondMode != 32 && (secondMode != 0 || entity.getParam(16) != 0)) {
            int slot = entity.getParam(6);
            Sprite sheet = board.spriteSet;
            int baseFrame = -1;
            int extraFrame = -1;
            int recoilFrame = -1;
            int facing = entity.facing;
            boolean showOverlays = true;
            // With param 11 equal to 1, overlays are suppressed for actions 1 to 5.
            if (entity.getParam(11) == 1) {
                switch (slot) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        showOverlays = false;
                    }
                }
            }
            if (showOverlays) {
                // baseFrame is the base overlay frame, extraFrame an extra frame and recoilFrame a
                // recoil frame. Each is offset by facing within a block of four per action.
                switch (slot) {
                    case 0: {
                        if (mode == 8 && spr1.frameIndex == 1) {
                            extraFrame = 94 + facing;
                        }
                        break;
                    }
                    case 1: {
                        baseFrame = 0 + facing;
                        recoilFrame = 64 + facing;
                        break;
                    }
                    case 2: {
                        baseFrame = 4 + facing;
                        if (entity.getParam(40) > 0) {
                            int base = 82 + facing * 3;
                            // Cycles every 32 ms through 0, 1, 2, 2, so the last frame shows twice
                            // as long. For example, facing 1 at now 100 gives 100>>5&3 = 3,
                            // clamped to 2, so frame 85+2 = 87.
                            int step = now >> 5 & 3;
                            if (step > 2) {
                                step = 2;
                            }
                            extraFrame = base + step;
                        }
                        break;
                    }
                    case 3: {
                        baseFrame = 8 + facing;
                        recoilFrame = 60 + facing;
                        break;
                    }
                    case 4: {
                        baseFrame = 12 + facing;
                        recoilFrame = 60 + facing;
                        break;
                    }
                    case 5: {
                        baseFrame = 16 + facing;
                        break;
                    }
                    case 6: {
                        if (mode == 24) {
                            baseFrame = 28 + facing;
                            break;
                        }
                        // Actions 6 and 7 use two frames per facing and switch to the second once
                        // the main sprite has left frame 0. At frame 1 they also add the 56-block
                        // frame.
                        baseFrame = 20 + (facing << 1);
                        int n = spr1.frameIndex;
                        if (n > 0) {
                            ++baseFrame;
                            if (n == 1) {
                                extraFrame = 56 + facing;
                            }
                        }
                        break;
                    }
                    case 7: {
                        if (mode == 24) {
                            baseFrame = 40 + facing;
                            break;
                        }
                        baseFrame = 32 + (facing << 1);
                        int n = spr1.frameIndex;
                        if (n > 0) {
                            ++baseFrame;
                            if (n == 1) {
                                extraFrame = 56 + facing;
                            }
                        }
                        break;
                    }
                    case 8: {
                        if (mode != 4) break;
                        if (spr1.frameIndex != 0) break;
                        baseFrame = 44 + facing;
                        break;
                    }
                    case 9: {
                        if (mode != 4) break;
                        if (spr1.frameIndex != 0) break;
                        baseFrame = 48 + facing;
                        break;
                    }
                    case 10: {
                        baseFrame = 52 + facing;
                        recoilFrame = 68 + facing;
                    }
                }
            }
            if (baseFrame != -1 || extraFrame != -1) {
                int ox = x;
                int oy = y;
                // The recoil frame shows only until the time in param 14, shifted 1 px against the
                // facing, and only when baseFrame or extraFrame is also drawn.
                if (recoilFrame != -1) {
                    // Recoil nudge opposite to the facing while the effect lasts
                    if (now < entity.getParam(14)) {
                        switch (entity.facing) {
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
                        recoilFrame = -1;
                    }
                }
                if (baseFrame != -1) {
                    sheet.paintFrame(g, ox, oy, baseFrame);
                }
                if (extraFrame != -1) {
                    sheet.paintFrame(g, ox, oy, extraFrame);
                }
                if (recoilFrame != -1) {
                    sheet.paintFrame(g, ox, oy, recoilFrame);
                }
            }
        }
        // During the first 1000 ms of state 6, one of four frames from 72 is picked at random each
        // draw.
        if (state == 6 && now - entity.getParam(9) <= 1000) {
            board.spriteSet.paintFrame(g, x, y, 72 + board.host.nextRandom(4));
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
            int health = entity.getParam(3);
            int maxHealth = entity.getParam(4);
            if (health > 0) {
                if (health == maxHealth) {
                    bar.width = 15;
                } else {
                    // Fill width is proportional to current over max health with integer division.
                    // For example, 30 of 100 gives 450/100 = 4, and after the 2 px inset 2 px
                    // remain; full health gives 13 px.
                    bar.width = health * 15 / maxHealth;
                }
                bar.x++;
                bar.y++;
                bar.width -= 2;
                bar.height -= 2;
                g.fillBox(bar, fillColor);
            }
        }
        // iconMain marks a unit with a current sequence. Otherwise iconAlt is shown over the listed
        // types while they have positive health, with bounds shifted 3 px left. Both are drawn 3
        // px above the bounds plus the image height.
        if (entity.getSequence() != -1) {
            spr1.getClipBounds(box, x, y);
            g.drawImage(board.iconMain, box.x + (box.width >> 1), box.y - board.iconMain.getHeight() - 3);
        } else if (!(entity.definition.id != -475418655 && entity.definition.id != 229101261 && entity.definition.id != -1815913618 && entity.definition.id != 2110601794 && entity.definition.id != 989846864 || entity.getParam(3) <= 0)) {
            spr1.getClipBounds(box, x - 3, y);
            g.drawImage(board.iconAlt, box.x + (box.width >> 1), box.y - board.iconAlt.getHeight() - 3);
        }
        // Param 69 of -1 means no label. The text is centred on the bounds' x and raised two line
        // heights above the bounds' top.
        int label = entity.getParam(69);
        if (label != -1) {
            spr1.getClipBounds(box, x, y);
            String name = board.getLabel(label);
            int height = board.font.getLineHeight();
            int width = board.font.measureText(name);
            g.drawText(name, board.host.fontRenderer, box.x - (width >> 1), box.y - (height << 1));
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
            playPose(entity, entity.facing, 0);
            entity.setChild(0, spawnUnit(entity, entity.position, 4, now));
            // Max health is param 78 plus 100 per unit of param 77. For example, 2 and 50 give
            // 250, stored as both max (4) and current (3) health.
            int maxLife = entity.getParam(78) + entity.getParam(77) * 100;
            entity.setParam(4, maxLife);
            entity.setParam(3, maxLife);
            entity.setParam(80, -1);
            selectSlot(entity, entity.getParam(6), 0);
        }
        Board board = (Board) entity.world;
        Vector units = board.units;
        // Registration repeats on every call, but the contains check keeps each unit listed once.
        if (!units.contains(entity)) {
            units.addElement(entity);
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

    // Sends the event that belongs to the chosen action slot; false when no slot applies.
    private static boolean sendSlotEvent(Entity entity) throws IOException {
        // Entities of kind -869587791 never send this event.
        if (entity.definition.id == -869587791)
            return false;
        Board board = (Board) entity.world;
        int eventCode = 0;
        int slot = board.getValue(2);
        int forced;
        // The forced action is checked after getValue(2), so a forced value wins; for example
        // lastTileId 2 gives slot getRowSlot(2).
        if ((forced = board.lastTileId) != -1) {
            slot = board.getRowSlot(forced);
        } else if (slot == -1) {
            return false;
        }
        // Slot 4 stands for a random pick, and nextRandom(4) maps it onto one of the four slots
        // that have an event code.
        if (slot == 4)
            slot = board.host.nextRandom(4);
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
        // returned and enterState then skips sendFlagEvent.
        if (eventCode != 0) {
            // Record layout: int event code, int 0, tile column and row as single bytes (only
            // their low 8 bits survive), then two zero bytes, 12 bytes in all, read back by
            // loadSprite as if from a stream.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(stream)).writeInt(eventCode);
            out.writeInt(0);
            out.writeByte(entity.tileCol);
            out.writeByte(entity.tileRow);
            out.writeByte(0);
            out.writeByte(0);
            ByteArrayInputStream in = new ByteArrayInputStream(stream.toByteArray());
            board.loadSprite(new DataInputStream(in), 0);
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
    private static void sendFlagEvent(Entity entity) throws IOException {
        // Entities of kind -869587791 return here before the clear below, so their param 5 keeps
        // its bits.
        if (entity.definition.id == -869587791)
            return;
        TileMap board = entity.world;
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
            board.loadSprite(new DataInputStream(in), 0);
        }
        // Cleared even when no listed bit matched, so one call fires at most one event and
        // discards the rest.
        entity.setParam(5, 0);
    }

    /**
     * Applies a hit from source to target: alerting, shield absorption, then health and reaction
     * in applyDamage.
     */
    private static void applyHit(Entity target, Entity source, int time)
            throws IOException {
        TileMap board = target.world;
        // Kind -1815913618 ignores hits until board bit 63 is set.
        if (target.definition.id == -1815913618 && !board.isBitSet(63))
            return;
        // A target already at the -500 floor takes no further hits.
        if (target.getParam(3) <= -500)
            return;
        // Alerting happens only while the target has command 0 and is not kind 856764515.
        if (target.definition.id != 856764515 && target.getParam(11) == 0) {
            // A target that is not escaping (param 20 zero) gets param 19 set and command 1.
            if (target.getParam(20) == 0 && target.definition.id != -869587791) {
                setAlerted(target, true, time);
                handleCommand(target, 1, time);
            }
            // Idle entities of these kinds within range are switched to command 1 as well.
            for (ListNode node = target.world.regionList.head; node != null; node = node.next) {
                for (ListNode member = ((PieceList) node).entities.head; member != null; member = member.next) {
                    Entity other;
                    int kind;
                    if ((other = (Entity) member) != target && ((kind = other.definition.id) == -47247768
                            || kind == 1680236498 || kind == -852606780 || kind == -652737603
                            || kind == -709570442 || kind == 150034435 || kind == 1903537310
                            || kind == -2100702537) && other.getParam(20) == 0
                            && distanceSquared(target, other) <= 49) {
                        setAlerted(other, true, time);
                        handleCommand(other, 1, time);
                    }
                }
            }
        }
        // Owner is resolved before the damage checks; a negative damage ends the hit, and zero
        // only may send the target into state 6.
        int damage = computeDamage(source, target);
        Entity owner = getLastAttacker(source);
        if (damage < 0)
            return;
        if (damage == 0) {
            tryStun(target, time);
            return;
        }
        int shield;
        // Param 63 absorbs damage first: shield 5 against damage 8 leaves shield 0 and damage 3;
        // shield 10 against damage 4 leaves shield 6 and damage 0, which still goes on to
        // applyDamage.
        if ((shield = target.getParam(63)) > 0) {
            if ((shield -= damage) < 0) {
                damage = shield * -1;
                shield = 0;
            } else {
                damage = 0;
            }
            target.setParam(63, shield);
        }
        applyDamage(target, source, owner, damage, time);
    }

    private static void applyDamage(Entity target, Entity source, Entity owner, int damage, int time)
            throws IOException {
        int ownerSlot = 0;
        // The hit effect (type 0) is spawned for every hit that gets this far, even one fully
        // absorbed.
        spawnUnit(target, target.position, 0, time);
        int health;
        // Health never drops below -500. Example: health 10, damage 15 gives -5; a non-special
        // source turns any value at or below 0 into -500.
        if ((health = Math.max(target.getParam(3) - damage, -500)) <= 0)
            if (isSpecialKind(source)) {
                int kind = target.definition.id;
                int stamp = target.stamp;
                // ownerSlot is read only on this path, so it stays 0 for non-special sources and
                // the low-health branch further down cannot fire for them.
                ownerSlot = owner.getParam(6);
                if (kind == -869587791 || kind == 856764515 || stamp == 989846864) {
                    health = -500;
                } else if (ownerSlot != 0 && ownerSlot != 7 && health <= 0)
                    health = -500;
            } else if (health <= 0 || target.definition.id == -869587791)
                health = -500;
        target.setParam(3, health);

        // Death: release child 0, clear params 69 and 6, stop, clear high-flag bits 16 and 17
        // (mask 0xfffcffff), show, detach, mark, then state 5 to send the death event.
        if (health <= -500) {
            Entity child = target.getChild(0);
            if (child != null)
                child.pin();
            target.setChild(0, null);
            target.setParam(69, -1);
            target.setParam(6, 0);
            target.stopMove();
            target.setHighFlags(target.getHighFlags() & 0xfffcffff);
            target.setTouchable(false);
            target.setAttached(false);
            target.setDrawnFirst(true);
            enterState(target, 5, time);
            boolean heavyHit = false;
            // Kind 2146321141 with param 0 from 2 to 5 counts as heavy and plays sequence 38;
            // otherwise facing 0 or 3 picks 37 and the rest 36.
            if (source.definition.id == 2146321141) {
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
                playSequences(target, 38, 4, time);
            else if (target.facing != 0 && target.facing != 3)
                playSequences(target, 36, 4, time);
            else
                playSequences(target, 37, 4, time);
            // Death effect 9, then sprite event 9 to the target itself and 14 to the owner.
            spawnUnit(target, target.position, 9, time);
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
        if (target.definition.id == -869587791) {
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
        enterState(target, 2, time);
        playSequences(target, 12, target.facing, time);
        if (target.definition.id == -869587791)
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
            if (health <= threshold && ownerSlot != 0 && ownerSlot != 7) {
                handleCommand(target, 3, time);
                return;
            }
            // A special owner with a different param 79 is remembered by index and time in params
            // 80 and 81, and the target switches to command 1.
            if (isSpecialKind(owner) && target.getParam(79) != owner.getParam(79) && target.definition.id != -869587791) {
                target.setParam(80, owner.index);
                target.setParam(81, time);
                handleCommand(target, 1, time);
                return;
            }
        } else if (target.definition.id == 856764515)
            handleCommand(target, 3, time);
    }

    private static void tryStun(Entity entity, int time)
            throws IOException {
        int state = entity.getParam(8);
        Board board = (Board) entity.world;
        // Unless already in state 6 or 8, nextRandom(50) > 0 gives a 49 in 50 chance of stopping
        // and entering state 6.
        if (state != 6 && state != 8 && board.host.nextRandom(50) > 0) {
            entity.stopMove();
            enterState(entity, 6, time);
        }
    }

    private static void enterState(Entity entity, int state, int time)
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

            // State 9 owns the effect in child 1 spawned by selectSlot; kind -869587791 also
            // undoes its flag step for the current slot.
            case 9:
                Entity effect;
                if ((effect = entity.getChild(1)) != null) {
                    effect.pin();
                    entity.setChild(1, null);
                }
                if (entity.getChild(2) != null)
                    entity.setChild(2, null);
                if (entity.definition.id == -869587791)
                    highlightRange(entity, entity.getParam(6), false);
                break;

            default:
                break;
        }
        // State and start time are stored before the entry work, so nested calls such as the
        // enterState to state 0 below see state 3 as the one being left.
        entity.setParam(8, state);
        entity.setParam(9, time);
        switch (state) {
            case 0:
                playPose(entity, entity.facing, time);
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
                        if (entity.definition.id == -869587791 &&
                                ((Board) entity.world).hasTurn) {
                            entity.setParam(6, entity.getParam(83));
                        }
                        playSequences(entity, -1, entity.facing, time);
                        enterState(entity, 0, time);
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
                if (entity.definition.id != 856764515) {
                    if (board.host
                            .nextRandom(100) < 33)
                        sent = sendSlotEvent(entity);
                    if (!sent)
                        sendFlagEvent(entity);
                }
                break;

            case 6:
                // Param 23 is 10000 - health * 10 clamped to 2000..10000: health 300 gives 7000,
                // 900 gives 2000, -5 gives 10000.
                entity.setParam(23,
                        GameCanvas.clamp(10000 - entity.getParam(3) * 10,
                                2000, 10000));
                entity.setParam(6, 0);
                playPose(entity, entity.facing, time);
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
    private static int firstSpriteBand(Entity entity, boolean flag) {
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
     * Sprite 1 band base for the current slot; unlike firstSpriteBand, slots 0, 8 and 9 give -1.
     */
    private static int secondSpriteBand(Entity entity) {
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
     * Only slots 8 and 9 have a band, 4; fireShots plays it while firing.
     */
    private static int shotBand(Entity entity) {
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
    private static int strikeBand(Entity entity) {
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
    private static int readFirstMode(Entity entity) {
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
     * Same rule as readFirstMode but for sprite 1, which selectSlot checks before
     * starting an effect.
     */
    private static int readSecondMode(Entity entity) {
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
    private static void playSequences(Entity entity, int base, int offset, int time) {
        int firstSequence = base;
        int secondSequence = base;
        boolean reversed = false;
        if (base == -1) {
            int band;
            if ((band = firstSpriteBand(entity, false)) != -1)
                firstSequence = band + offset;
            else
                firstSequence = -1;
            int secondBand;
            if ((secondBand = secondSpriteBand(entity)) != -1)
                secondSequence = secondBand + offset;
            else
                secondSequence = -1;
        } else if (base != 36 && base != 37 && base != 38 && base != 39 && base != 40) {
            secondSequence = base + offset;
            // With param 16 set, sprite 1 follows entity.direction, except when offset is its
            // opposite (0 and 3, 1 and 2), where it takes offset and loops; sprite 0 switches to
            // firstSpriteBand.
            if (base == 0 && entity.getParam(16) != 0) {
                byte dir;
                switch (dir = entity.direction) {
                    case 0:
                        if (offset == 3) {
                            dir = 3;
                            reversed = true;
                        }
                        break;

                    case 1:
                        if (offset == 2) {
                            dir = 2;
                            reversed = true;
                        }
                        break;

                    case 2:
                        if (offset == 1) {
                            dir = 1;
                            reversed = true;
                        }
                        break;

                    case 3:
                        if (offset == 0) {
                            dir = 0;
                            reversed = true;
                        }
                        break;
                }
                secondSequence = base + dir;
                base = firstSpriteBand(entity, true);
            }
            firstSequence = base + offset;
        }
        Sprite first = entity.getSprite(0);
        Sprite second = entity.getSprite(1);
        // Sequences restart only when they change, so calling this every update keeps animations
        // running; a change of reversed alone also restarts sprite 1.
        if (first.sequence != firstSequence) {
            first.playSequence(firstSequence, time);
            first.seekTime(time);
        }
        if ((second.isReversed() != reversed || second.sequence != secondSequence)) {
            second.setReversed(reversed);
            second.playSequence(secondSequence, time);
            second.seekTime(time);
        }
    }

    private static void syncSprites(Entity entity, int time) {
        Sprite first = entity.getSprite(0);
        Sprite second = entity.getSprite(1);

        // Moves both sprites to the same time so their animations stay in step.
        first.seekTime(time);
        second.seekTime(time);
    }

    private static boolean isSequenceDone(Entity entity, int time) {
        return entity.getSprite(0).isFinished();
    }

    /**
     * Priority: retreating (param 66) plays 40, escaping (param 20) plays 39, param 62 zero plays
     * the slot bands, otherwise 32.
     */
    private static void playPose(Entity entity, int facing, int time) {
        if (entity.getParam(66) != 0) {
            playSequences(entity, 40, facing, time);
            return;
        }
        if (entity.getParam(20) != 0) {
            playSequences(entity, 39, 4, time);
            return;
        }
        // Base 0 first sets sprite 1 from the direction, frame 3 is set, then the band call
        // replaces either sprite only where its sequence differs.
        if (entity.getParam(62) == 0) {
            playSequences(entity, 0, facing, time);
            entity.getSprite(1).setFrame(3);
            playSequences(entity, -1, facing, time);
        } else {
            playSequences(entity, 32, facing, time);
        }
    }

    // Moves on to the next slot whose bit is set in param 5, wrapping after 11.
    private static void selectNextSlot(Entity entity, int time)
            throws IOException {
        // Param 5 needs at least one of bits 0 to 11 set for the search to stop. Example: slot 0
        // with enabled 5 moves to 2; slot 11 wraps to 0.
        int slot = entity.getParam(6);
        int enabled = entity.getParam(5);
        do {
            if (++slot == 12)
                slot = 0;
        } while ((enabled & 1 << slot) == 0);
        selectSlot(entity, slot, time);
    }

    private static void selectSlot(Entity entity, int slot, int time)
            throws IOException {
        // The slot is stored before playPose so the animation bands use it.
        entity.setParam(6, slot);
        playPose(entity, entity.facing, time);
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
        if ((mode = readSecondMode(entity)) == -1 || mode == 0 || mode == 28 || mode == 4)
            if (slot == 10) {
                entity.setChild(1, spawnUnit(entity, entity.position,
                        5, time));
                enterState(entity, 9, time);
            } else if (slot == 8 || slot == 9) {
                entity.setChild(1, spawnUnit(entity, entity.position,
                        7, time));
                enterState(entity, 9, time);
                if (entity.definition.id == -869587791)
                    highlightRange(entity, slot, true);
            }
        // Runs again because state 9 and the flag step may have changed what the bands select.
        playPose(entity, entity.facing, time);
    }

    private static void notifyTileAhead(Entity entity, int time)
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
        switch (entity.facing) {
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
    private static void removeUnit(Entity entity)
            throws IOException {
        Entity child;
        if ((child = entity.getChild(0)) != null) {
            child.pin();
            entity.setChild(0, null);
        }
        entity.setHighFlags(entity.getHighFlags() & 0xfffcffff);
        entity.setTouchable(false);
        entity.setAttached(false);
        entity.pin();
    }

    private static void fireShots(Entity entity, int time, int elapsed, boolean finish)
            throws IOException {
        Board board = (Board) entity.world;
        byte facing = entity.facing;
        int band = shotBand(entity);
        int slot = entity.getParam(6);
        int remaining = entity.getParam(82);
        playSequences(entity, band, facing, time);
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
            enterState(entity, 4, time);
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
                // -1 shots remaining lets fireShots fire without a count.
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
                // nextRandom(24) - 12 gives offsets -12 to 11; from tile (3,20) with offsets -7 and
                // 4 on a board 10 wide and 22 high the target is (0,21).
                int offsetX = (board = (Board) entity.world)
                        .host.nextRandom(24) - 12;
                int offsetY = board.host
                        .nextRandom(24) - 12;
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
                // nextRandom(100) > 60 holds for 39 of 100 values, then param 69 gets 69 to 72.
                if (board.host.nextRandom(100) > 60)
                    entity.setParam(69, board.host
                            .nextRandom(4) + 69);
                break;

            case 6:
                Board pieceBoard = (Board) entity.world;
                computeFrontTile(pieceBoard.activePiece);
                // Reads the static cursor pair that computeFrontTile has just filled.
                entity.setParam(76, frontCol << 16 | 0xffff & frontRow);
                break;
        }
    }

    private static void startRetreat(Entity entity, int time)
            throws IOException {
        entity.stopMove();
        // Param 66 marks retreat; state 8 then blocks knockback in applyDamage and the state-6
        // stun.
        entity.setParam(66, 1);
        entity.setParam(6, 0);
        entity.setParam(69, -1);
        setAlerted(entity, false, time);
        enterState(entity, 8, time);
        playSequences(entity, 40, 4, time);
    }

    private static void startEscape(Entity entity, int time)
            throws IOException {
        Board board = (Board) entity.world;
        entity.stopMove();
        // Param 20 marks escape, which also blocks later alerting in setAlerted; param 69 gets
        // 18 or 19 at even odds.
        entity.setParam(20, 1);
        entity.setParam(6, 0);
        entity.setParam(69, board.host.nextRandom(2) != 0 ? 19
                : 18);
        setAlerted(entity, false, time);
        enterState(entity, 7, time);
        playSequences(entity, 39, 4, time);
        board.tryTrigger(entity, time);
    }

    private static void setAlerted(Entity entity, boolean flag, int time)
            throws IOException {
        // Escaping entities can never be alerted.
        if (entity.getParam(20) != 0)
            flag = false;
        entity.setParam(19, flag ? 1 : 0);
        // Clearing the alert also resets the command to 0; setting it resets the current sequence to
        // -1.
        if (!flag) {
            handleCommand(entity, 0, time);
            setFlagBit(entity, -1, false);
        } else {
            entity.setSequence((byte) -1);
        }
    }

   // Looks for an L-shaped path to the target through a corner tile; the corner is left in cornerCol/cornerRow.
   private static boolean findCornerRoute(Entity entity, Entity target) {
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
         if (rowSteps != Integer.MAX_VALUE && !board.isLineClear(col, targetRow, targetCol, targetRow)) {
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

         if (colSteps != Integer.MAX_VALUE && !board.isLineClear(targetCol, row, targetCol, targetRow)) {
            colSteps = Integer.MAX_VALUE;
         }
      }

      // The vertical-first corner is used when its signed cost is below the other route's cost;
      // otherwise the horizontal-first corner is used whenever it is open.
      if (rowSteps < colSteps) {
         cornerCol = col;
         cornerRow = targetRow;
         return true;
      }

      if (colSteps != Integer.MAX_VALUE) {
         cornerCol = targetCol;
         cornerRow = row;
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
         Vector entities = board.units;
         int size = entities.size();
         for(int i = 0; i < size; ++i) {
            Entity other = (Entity)entities.elementAt(i);
            int dist;
            // A candidate must differ in parameter 79, be alive and not removed, have parameter 8
            // other than 5 and parameter 66 equal to 0. The smallest squared distance wins.
            if (other.getParam(79) != team && other.isAttached() && !other.isPinned() && (dist = distanceSquared(other, entity)) < best
                  && other.getParam(8) != 5 && other.getParam(66) == 0) {
               best = dist;
               target = other;
            }
         }
      } else if (targetId != -1 && (target = board.findSpriteById(targetId)) != null
            && (!target.isAttached() || target.getParam(8) == 5 || target.getParam(66) != 0)) {
         target = null;
      }

      // A rescan that finds nothing leaves target as activePiece, so that piece's id is stored
      // rather than -1.
      if (target != null) {
         entity.setParam(80, target.index);
         // The pick time is reset only when the id changes, so keeping the same target does not
         // delay the next rescan.
         if (target.index != targetId) {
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
   private static boolean hasLoadedSlot(Entity entity) {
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
                  byte facing = entity.facing;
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
         if (entity.getParam(11) == 0 && (waypointCount = entity.getWaypointCount()) > 0) {
            setFlagBit(entity, -1, false);
            // Parameter 72 is the earliest time to leave the current waypoint, and parameter 71 is
            // its index.
            if (!entity.moving && now > entity.getParam(72)) {
               int waypoint = entity.getParam(71);
               int waypointCol = entity.getWaypointCol(waypoint);
               int waypointRow = entity.getWaypointRow(waypoint);
               if (entity.tileCol == waypointCol && entity.tileRow == waypointRow) {
                  entity.setParam(72, now + entity.getWaypointPause(waypoint));
                  int reversed = entity.getParam(73);
                  boolean loops = entity.waypointsLoop();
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
                  boolean found = board.findPath(entity, waypointCol, waypointRow, pathResult);
                  if (found) {
                     int dir = pathResult.values[0] >> 6 & 3;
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
         int weaponKind = attackKind(weapon);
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
            // For direction kind 1, the goal becomes the findCornerRoute corner so the unit lines up
            // on the target's row or column. Otherwise it walks straight at the target tile.
            if (weaponKind == 1 && findCornerRoute(entity, target)) {
               goalCol = cornerCol;
               goalRow = cornerRow;
            }

            boolean found = board.findPath(entity, goalCol, goalRow, pathResult);
            if (found) {
               moveDir = pathResult.values[0] >> 6 & 3;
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

         int kind = attackKind(weapon);
         if (!empty && hasLoadedSlot(entity) && kind != 1) {
            setFlagBit(entity, 32, true);
         }

         // Kind-1 weapons other than 8, 9 and 10 need the target on the same row or column with a
         // clear line. Weapons 8–10 act once the target is within getSize tiles on both axes.
         if (kind == 1) {
            if (weapon != 8 && weapon != 9 && weapon != 10) {
               if (absDx != 0 && absDy != 0 || !board.hasLineBetween(entity, target)) {
                  break;
               }

               if (facing == entity.facing) {
                  if (distanceSquared(entity, target) <= 81) {
                     // 15728670 is the sum of the four direction entries of flagMasks
                     // (15728644+8+16+2), so this clears all movement before aiming. Squared
                     // distance 81 allows up to 9 tiles, the same limit findCornerRoute uses.
                     setFlagBit(entity, 15728670, false);
                     handleCommand(entity, 5, now);
                     if (readFirstMode(entity) != 12) {
                        playSequences(entity, -1, entity.facing, now);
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
            if (facing == entity.facing) {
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
            boolean found = board.findPath(entity, goalCol, goalRow, pathResult);
            if (found) {
               moveDir = pathResult.values[0] >> 6 & 3;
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
            playPose(entity, entity.facing, now);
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
      out.writeByte(GameCanvas.fromFixed(at.x));
      out.writeByte(GameCanvas.fromFixed(at.y));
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
               unit.setDrawnFirst(true);
               unit.zOffset = 1;
            }
         } else {
            unit.setDrawnFirst(true);
            unit.zOffset = 65535;
         }
      } else {
         unit.zOffset = 65534;
      }

      unit.updateTile();
      Sprite sprite = unit.getSprite(0);
      GameCanvas canvas = board.host;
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
         int typeCode = owner.definition.nameHash;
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
      entity.setSprite(0, sprite, board.animatorPack, board.animatorImage, board.animatorFrames);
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

         if (sprite.isFinished() && entity.getParam(3) != 0) {
            entity.pin();
         }
      }
   }

   private static void drawUnit(Entity entity, Object graphicsObj) {
      Board board = (Board)entity.world;
      Renderer graphics = (Renderer)graphicsObj;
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
         if (!board.hasClearPath(entity.tileCol, entity.tileRow, piece.tileCol, piece.tileRow)) {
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

      TileMap map = entity.world;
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

      // Parameter 4 is set before computeSpriteBounds because computeFrame reads it to choose 8
      // or 24 over 9 or 23.
      entity.updateTile();
      entity.setParam(4, 1);
      entity.setHighFlags(entity.getHighFlags() & ~0x20000);
      computeSpriteBounds(entity, computeFrame(entity));
      // Every unit in the child chain built by spawnUnit is disabled while the piece is sealed.
      Entity child = entity.getChild(2);
      if (child != null) {
         do {
            child.setVisible(false);
         } while((child = child.getChild(0)) != null);
      }

      PieceList region = entity.region;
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

      TileMap map = entity.world;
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
      computeSpriteBounds(entity, computeFrame(entity));
      Entity child = entity.getChild(2);
      if (child != null) {
         do {
            child.setVisible(true);
         } while((child = child.getChild(0)) != null);
      }

      PieceList region = entity.region;
      if (region != null) {
         map.deactivateRegion(region);
      }

   }

   /**
    * Sealed pieces get 8 when flipped and 24 otherwise; unsealed pieces get 9 or 23.
    */
   private int computeFrame(Entity entity) {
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

	/**
	 * Marks the entity's own cell and one neighbour: the cell to the right when flipped, else the
	 * cell above. Those cells are forced true if an attached blocker sits there, and otherwise get
	 * the inverse of param 4. The diagonal cell (mx-1, my+1) always gets param 4's truth value in
	 * both branches.
	 */
	private void markTileLinks(Entity entity) {
		final TileMap m = entity.world;
		computeSpriteBounds(entity, computeFrame(entity));

		final byte mx = entity.tileCol, my = entity.tileRow;
		final boolean flipped = isFlipped(entity);

		final boolean sealed = entity.getParam(4) != 0;

		if( hasBlockerAt(entity, mx, my) )
			m.markCell(mx, my, true);
		else
			m.markCell(mx, my, !sealed);

		if( flipped ) {
			if( hasBlockerAt(entity, mx + 1, my) )
				m.markCell(mx + 1, my, true);
			else
				m.markCell(mx + 1, my, !sealed);
			m.markCell(mx - 1, my + 1, sealed);
		} else {
			if( hasBlockerAt(entity, mx, my - 1) )
				m.markCell(mx, my - 1, true);
			else
				m.markCell(mx, my - 1, !sealed);
			m.markCell(mx - 1, my + 1, sealed);
		}

		// Sets the draw depth, then updateTile re-derives the tile from the position.
		entity.zOffset = 40000;
		entity.updateTile();
	}

	/**
	 * Walks every entity at the cell, passing the previous result back to findNextAt; the first
	 * attached entity whose type id is not one of the two excluded ids counts as a blocker.
	 */
	private static boolean hasBlockerAt(Entity entity, int mx, int my) {
		final TileMap m = entity.world;
		Entity p = m.findNextAt(mx, my, null);
		while( p != null ) {
			if( p.definition.id != -1288748182
					&& p.definition.id != 802968516 && p.isAttached() )
				return true;
			p = m.findNextAt(mx, my, p);
		}
		return false;
	}

	private void drawTileImage(Entity entity, Object arg) {
		final Renderer g = (Renderer) arg;
		final Board m = (Board) entity.world;
		final Image img[] = m.frameImages;
		final int frame = computeFrame(entity);
		final int sx = entity.screenX, sy = entity.screenY;
		// Shifts the image by the per-frame offset so that the entity's screen point is the
		// frame's anchor, not its top-left corner.
		g.drawImage(img[frame], sx - frameOffsetX[frame], sy - frameOffsetY[frame]);
	}

	/**
	 * Ignores every event but 5; param 4 then chooses between unsealing and sealing.
	 */
	private void handleStateFive(Entity entity, int event, int time) {
		if( event == 5 ) {
			final boolean sealed = entity.getParam(4) != 0;
			if( sealed )
				unsealTile(entity);
			else
				sealTile(entity);
		}
	}

	/**
	 * param carries the tile index for the first sprite; the second sprite always uses
	 * frameAlts[1]. The total width comes from value 1, or if that is negative from half the sum
	 * of labels 4, 5 and 6. The total is split into a start half rounded down and an end
	 * remainder: a total of 7 gives 3 and 4.
	 */
	private static void initPairSprites(Entity entity, int now, int restored, Object param) throws IOException {
		final Integer wrapper = (Integer) param;
		final int i = wrapper.intValue();
		final Board m = (Board) entity.world;
		final Sprite b1 = new Sprite(m.frameTiles[i]);
		final Sprite b2 = new Sprite(m.frameAlts[1]);
		entity.setSprite(0, b1, m.frameTilePack[i], m.frameTileImage[i], m.frameTileFrames[i]);
		entity.setSprite(1, b2, m.frameAltPack[1], m.frameAltImage[1], m.frameAltFrames[1]);

		int halfWidth = m.getValue(1);
		if( halfWidth < 0 ) {
			halfWidth = (m.getLabelIndex(6) + m.getLabelIndex(5) + m.getLabelIndex(4)) >> 1;
		}
		final int startWidth = halfWidth >> 1, endWidth = halfWidth - startWidth;

		// The side in param 6 chooses the slot: 0, 6 and 7 store the start width in param 2, and
		// every other side stores it in param 1.
		final int side = entity.getParam(6);
		if( side != 0 && side != 6 && side != 7 )
			entity.setParam(1, startWidth);
		else
			entity.setParam(2, startWidth);
		entity.setParam(77, endWidth);

		initUnit(entity, now, restored);
	}

	private static void handleLinkStep(Entity entity, int now, int tickSize, Object param) throws IOException {
		updateBehavior(entity, now);
		updateUnit(entity, now, tickSize);
	}

	/**
	 * Scans all row entities of one type id, continuing from the previous match. Each one with
	 * either of two stamps is sealed, and a new entity is spawned on its tile. The spawnType
	 * argument becomes the first int of the spawn record, so callers pass a record key here, not a
	 * time.
	 */
	private void relinkSprites(Entity entity, int now, int spawnType) throws IOException {
		final TileMap m = entity.world;
		Entity p = null;

		while( (p = m.findNextOfType(802968516, p)) != null ) {
			if( p.stamp == -1786866295 || p.stamp == 209175603 ) {
				sealTile(p);
				// Build a spawn record for a new entity on this piece's tile.
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				final DataOutputStream dos = new DataOutputStream(bos);
				dos.writeInt(spawnType); dos.writeInt(0);
				dos.writeByte(p.tileCol); dos.writeByte(p.tileRow);
				dos.writeByte(0); dos.writeByte(0);
				final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
				final Entity spawned = m.loadSprite(dis, 0);
				if( spawned != null )
					 handleCommand(spawned, 1, now);
			}
		}
	}

	/**
	 * Moves a unit through phases 0 to 3, stored in param 83, as health in param 3 drops below
	 * 2250, 1500 and 750. The switch reads the phase once, so a call advances at most one step:
	 * health 700 at phase 0 reaches only phase 1, and the next call moves it on.
	 */
	private void advancePhaseCounter(Entity entity, int now, int tickSize, Object param) throws IOException {
		final int health = entity.getParam(3);
		final int phase = entity.getParam(83);
		boolean advanced = false;
		int spawnType = -852606780;

		// Runs before the health check, so units at zero health still get their normal behaviour
		// and unit update.
		handleLinkStep(entity, now, tickSize, param);

		if( health <= 0 )
			return;

		switch( phase ) {
		case 0:
			if( health <= 2250 ) {
				entity.setParam(83, 1);
				advanced = true;
				spawnType = 150034435;
				selectSlot(entity, 5, now);
			}
			break;
		case 1:
			if( health <= 1500 ) {
				entity.setParam(83, 2);
				spawnType = 1903537310;
				advanced = true;
				// Entering phase 2 also zeroes params 29, 31, 41 and 43, which belong to the
				// per-slot pairs at 26+i and 38+i.
				entity.setParam(29, 0); entity.setParam(31, 0);
				entity.setParam(41, 0); entity.setParam(43, 0);
			}
			break;
		case 2:
			if( health <= 750 ) {
				entity.setParam(83, 3);
				advanced = true;
				spawnType = 150034435;
			}
			break;
		}

		// The chosen key goes in as relinkSprites' spawnType and is written as the type of each
		// spawned entity.
		if( advanced )
			relinkSprites(entity, now, spawnType);
	}

	/**
	 * Type 8 adjusts the linked pair. Types 9 and 10 change the entity and then, for one stamp
	 * only, dispatch command 5 to another entity when checkPassable(96) is false.
	 */
	private void dispatchCommand(Entity entity, int event, int time, Object param) throws IOException {
		boolean relink = false;
		switch( event ) {
			case 8:
				applyHit(entity, (Entity) param, time);
				break;

			case 9:
				entity.setSequence((byte) -1);
				relink = true;
				break;

			case 10:
				resolveContact(entity, (Entity) param, time);
				relink = true;
				break;
		}
		if( relink ) {
			final TileMap m = entity.world;
			switch( entity.stamp ) {
				case 1438081969: {
					if( !m.checkPassable((byte) 96) ) {
						final Entity p = m.findNextOfType(1095923720, null);
						if( p != null )
							dispatchByte(p, 5, time);
					}
				}
				break;
			}
		}
	}

	private void initPairTwo(Entity entity, int now, int restored) throws IOException {
		initPairSprites(entity, now, restored, new Integer(2));
	}

	private void initPairOne(Entity entity, int now, int restored) throws IOException {
		initPairSprites(entity, now, restored, new Integer(1));
	}

	/**
	 * When restored is 0 the frame is chosen once (20 when param 0 is 12, else 29) and saved in
	 * param 5; a restored entity reuses the saved value, so the choice lasts for the entity's life.
	 */
	private static void setSpriteState(Entity entity, int restored) {
		final int frame;
		if( restored == 0 ) {
			// Pick the frame once and remember it in param 5.
			frame = entity.getParam(0) == 12 ? 20 : 29;
			entity.setParam(5, frame);
		} else {
			frame = entity.getParam(5);
		}

		computeSpriteBounds(entity, frame);
	}

	private static void drawIndexedImage(Entity entity, Object arg) {
		final Renderer g = (Renderer) arg;
		final Board m = (Board) entity.world;
		final Image img[] = m.frameImages;
		final int frame = entity.getParam(5);
		final int sx = entity.screenX, sy = entity.screenY;
		g.drawImage(img[frame], sx - frameOffsetX[frame], sy - frameOffsetY[frame]);
	}

	/**
	 * r, q, q2, q3 and q5 are used without null checks, so those entities must exist; only q4 may
	 * be absent.
	 */
	private void setupTurnActions() throws IOException {
		if( !checkPassable((byte) 90) ) {
			final Entity e = findNextOfType(189275240, null);
			dispatchByte(e, 0, 0);
		}

		final Entity r = findNextOfType(-995070609, null);
		// The first true test wins and later ones are not checked; if none holds, r keeps its
		// current sequence.
		if( checkPassable((byte) 78) )
			r.setSequence((byte) 0);
		else if (checkPassable((byte) 80) )
			r.setSequence((byte) 43);
		else if( checkPassable((byte) 86) )
			r.setSequence((byte) 35);
		else if( checkPassable((byte) 85) )
			r.setSequence((byte) 38);
		else if( checkPassable((byte) 6) && !checkPassable((byte) 25) )
			r.setSequence((byte) 22);
		else if( checkPassable((byte) 7) && !checkPassable((byte) 26) )
			r.setSequence((byte) 8);
		else if( checkPassable((byte) 8) && !checkPassable((byte) 27) )
			r.setSequence((byte) 9);

		final Entity q = findSpriteByKey(-2124883900);
		// Label 31 minus label 32: 5 and 20 give -15, frame 12; exactly -10 still counts as frame
		// 11 here.
		final int diff = getLabelIndex(31) - getLabelIndex(32);
		if( diff >= -10 )
			q.setSequence((byte) 11);
		else
			q.setSequence((byte) 12);

		final Entity q2 = findSpriteByKey(424698246);
		q2.setSequence((byte) 8);

		final Entity q3 = findSpriteByKey(1922527838);
		q3.setSequence((byte) 9);

		final Entity q4 = findSpriteByKey(336620781);
		if( q4 != null )
			q4.setSequence((byte) 10);

		final Entity q5 = findNextOfType(-869587791, null);
		q5.setParam(6, 0);
	}

	private void selectTurnAction() {
		final Entity q = findNextOfType(-1054913993, null);
		final int diff = getLabelIndex(31) - getLabelIndex(32);
		// Uses <= where setupTurnActions uses >=, so a difference of exactly -10 picks frame 10
		// here but frame 11 there.
		if( diff <= -10 )
			q.setSequence((byte) 10);
		else
			q.setSequence((byte) 11);
	}

	private void setIdleFlag() throws IOException {
		setFlag(54, false);
	}

	/**
	 * When checkPassable(83) holds, the active piece gets action 17 and the phase is reset.
	 * Otherwise a longer spawn record is built at the first entity of one type id.
	 */
	private void spawnActionSprite() throws IOException {
		if( checkPassable((byte) 83) ) {
			selectSprite(activePiece, (byte) 17, 0, 0);
			setFlag(74, true);
			setStage(-1);
		} else {
			final Entity e2 = super.findNextOfType(-1152854882, null);
			final byte px = e2.tileCol, py = e2.tileRow;

			final ByteArrayOutputStream bo = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bo);
			out.writeInt(881027093); out.writeInt(0);
			out.writeByte(px); out.writeByte(py);
			out.writeByte(1); out.writeShort(9); out.writeShort(-1); out.writeByte(1);
			out.writeInt(24); out.writeInt(0);
			out.writeByte(0);
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bo.toByteArray()));
			final Entity q = loadSprite(in, 0);
			// q comes straight from loadSprite and is used without a check when checkPassable(82)
			// holds.
			if( checkPassable((byte) 82) ) {
				q.setSequence((byte) -1);
			}
		}
	}

	private void spawnHelperSprite() throws IOException {
		if( !checkPassable((byte) 83) )
			selectSprite(activePiece, (byte) 16, 0, 0);
	}

	private void initPieceSprites() throws IOException {
		if( !checkPassable((byte) 81) ) {
			// Param 3 becomes a quarter of param 4 via the shift: 2000 gives 500.
			activePiece.setParam(3, activePiece.getParam(4) >> 2);
			activePiece.setParam(5, 2049);

			// Clears all 12 slot pairs, params 26..37 and 38..49, the same pairs initEntityPair
			// fills from labels.
			for(int i=0;i < 12;i++) {
				activePiece.setParam(26 + i, 0);
				activePiece.setParam(38 + i, 0);
			}
			selectSlot(activePiece, 0, 0);

			final int types[] = { 989846864, -47247768, -47247768 };
			Entity cursor = null, spawned = null;
			// Pass 0 finds the first entity of one type and then resets the cursor, so passes 1
			// and 2 find the first and second entities of another type from the start. Only the
			// entity spawned on pass 0 is kept and set up after the loop.
			for(int i=0;i < 3;i++) {
				cursor = super.findNextOfType(i == 0 ? -1152854882 : 574719268, cursor);
				final byte px = cursor.tileCol, py = cursor.tileRow;
				if( i == 0 ) cursor = null;

				final ByteArrayOutputStream bo = new ByteArrayOutputStream();
				final DataOutputStream out = new DataOutputStream(bo);
				out.writeInt(types[i]); out.writeInt(0);
				out.writeByte(px); out.writeByte(py);
				out.writeByte(0); out.writeByte(0);
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bo.toByteArray()));
				final Entity q = loadSprite(in, 0);
				if( i == 0 )
					spawned = q;
			}

			spawned.setParam(19, 0);
			selectSprite(spawned, (byte) 4, 0, 0);
		}
	}

	private void finishTurn() throws IOException {
		final Entity q = findNextOfType(-1815913618, null);
		q.setSequence((byte) 0);
		q.setParam(19, 0);
		// Clears param 19, detaches the entity and clears flag 63, after resetting its frame.
		q.setAttached(false);
		setFlag(63, false);
	}

	private void beginLevelStep() throws IOException {
		setLabel(38, 0);
		setFlag(32, false);
		selectSprite(activePiece, (byte) 2, 0, 0);
	}

	private void resetIfState8() throws IOException {
		// Label 38 equal to 8 sets flag 7 and resets the phase; any other value leaves the board
		// unchanged.
		if( getLabelIndex(38) == 8 ) {
			setFlag(7, true);
			setStage(-1);
		}
	}

	private void sendLevelCommands() throws IOException {
		setFlag(70, false);
		setFlag(69, false);
		selectSprite(activePiece, (byte) 4, 0, 0);
	}

	private void prepareMove() throws IOException {
		final Entity e = findNextOfType(886354394, null);
		final Entity q = findSpriteByKey(1172548802);
		// Unhides the sprite before dispatch, so anything the dispatch triggers sees it visible.
		q.setTouchable(false);
		dispatchByte(e, 0, 0);
	}

	/**
	 * Both lookups may return null and are checked. The first entity gets param 3 set to zero and
	 * is adjusted against itself with 500; the second is sealed.
	 */
	private void refreshCursor() throws IOException {
		Entity q = findSpriteByKey(-1187939767);
		if( q != null ) {
			q.setParam(3, 0);
			applyDamage(q, q, q, 500, time);
		}
		q = findSpriteByKey(-2086642555);
		if( q != null )
			sealTile(q);
	}

	private void setInitialValues() throws IOException {
		Entity q;

		setFlag(14, false);
		setFlag(13, false);
		q = findSpriteByKey(222718679);
		q.setSequence((byte) 0);
		// Params 4 and 3 are both set to 2000 so the entity starts full; initPieceSprites later
		// derives a quarter of param 4.
		q.setParam(4, 2000); q.setParam(3, 2000);
		q.setParam(18, 163340);
	}

	private void setDefaultCommand() {
		final Entity q = findNextOfType(-81686917, null);
		// checkPassable(0) takes priority over 89; if neither holds the frame is 0.
		if( checkPassable((byte) 0) )
			q.setSequence((byte) 2);
		else if( checkPassable((byte) 89) )
			q.setSequence((byte) 1);
		else
			q.setSequence((byte) 0);
	}

	private static void clearHighFlags(Entity entity) {
		entity.setHighFlags(0);
	}

	/**
	 * Maps action param 0 to a frame: 0 gives 6, 1 gives 22, 3 gives 31 and 4 gives 32, and any
	 * other value, including 2, gives 0. The frame is stored in param 1, which drawSmallImage
	 * reads. Only action 4 with restored 0 also gets a new depth.
	 */
	private static void initOptionState(Entity entity, int restored) {
		int frame = 0;

		final int action = entity.getParam(0);
		switch( action ) {
			case 0:
				frame = 6;
				break;

			case 1:
				frame = 22;
				break;

			case 3:
				frame = 31;
				break;

			case 4:
				frame = 32;
				break;
		}

		entity.setParam(1, frame);
		computeSpriteBounds(entity, frame);
		if( restored == 0 && action == 4 ) {
			entity.zOffset = 32800;
			entity.updateTile();
		}
	}

	private void detachPiece(Entity entity) throws IOException {
		detachChildren(entity);
	}

	private void moveEntity(Entity entity, int now, int tickSize) throws IOException {
		final int action = entity.getParam(0);
		// Saved before any movement so shiftChain can apply the same displacement to the chain at
		// the end, on every path.
		positionBeforeMove.set(entity.getPosX(), entity.getPosY(), 0);
		if( entity.hasExtendedState() ) {
			if( entity.moving ) {
				// The extended-state path moves only while the moving flag is set, scaled by 1 <<
				// 18 and the time step.
				entity.moveBy(GameCanvas.mulFixed(1 << 18, tickSize), now);
			}
		} else {
			boolean update = false;
			if( action == 1 ) {
				final int health = entity.getParam(3);
				if( health > 0 ) {
					// This assigns the reference, not a copy, so subtracting from
					// movingPosition.x moves the entity itself, scaled by 1 << 19, twice the
					// factor of the other path.
					movingPosition = entity.position;
					movingPosition.x -= GameCanvas.mulFixed(1 << 19, tickSize);
					entity.updateTile();

					// Wrap around to the right edge once fully past the left one.
					if( entity.tileCol + entity.width < 0 ) {
						movingPosition.x = GameCanvas.toFixed(entity.world.width);
						entity.updateTile();
					}
					update = true;
				}
			}
			// After a leftward move, every other entity in every region whose tile lies in columns
			// [tileCol, tileCol+width) and rows (tileRow-height, tileRow] is a candidate. Special
			// kinds with param 3 above -500 get adjusted with 9999.
			if( update ) {
				final byte tx = entity.tileCol;
				final int right = entity.tileCol + entity.width,
						top = entity.tileRow - entity.height;
				final byte ty = entity.tileRow;
				ListNode n = entity.world.regionList.head;
				for(; n != null; n = n.next) {
					final PieceList rl = (PieceList) n;
					ListNode n2 = rl.entities.head;
					for(; n2 != null; n2 = n2.next) {
						final Entity other = (Entity) n2;
						if( other == entity )
							continue;
						final byte tx2 = other.tileCol, ty2 = other.tileRow;
						if( tx <= tx2 && right > tx2 && ty >= ty2 && top < ty2 ) {
							if( isSpecialKind(other) && other.getParam(3) > -500 ) {
								applyDamage(other, entity, entity, 9999, now);
							}
						}
					}
				}
			}
		}
		shiftChain(entity, positionBeforeMove);
	}

	private static void drawSmallImage(Entity entity, Object arg) {
		final Renderer g = (Renderer) arg;
		final Board m = (Board) entity.world;
		final Image img[] = m.frameImages;
		final int frame = entity.getParam(1);
		final int sx = entity.screenX, sy = entity.screenY;
		g.drawImage(img[frame], sx - frameOffsetX[frame], sy - frameOffsetY[frame]);
	}

	/**
	 * Sets up both sprite slots from index 0. When restored is 0 it also loads the unit's state from
	 * board labels, with label 6 set before initUnit and the rest after it.
	 */
	private static void initEntityPair(Entity entity, int now, int restored) throws IOException {
		final Board m = (Board) entity.world;
		final Sprite b1 = new Sprite(m.frameTiles[0]);
		final Sprite b2 = new Sprite(m.frameAlts[0]);
		entity.setSprite(0, b1, m.frameTilePack[0], m.frameTileImage[0], m.frameTileFrames[0]);
		entity.setSprite(1, b2, m.frameAltPack[0], m.frameAltImage[0], m.frameAltFrames[0]);

		if( restored == 0 )
			entity.setParam(77, m.getLabelIndex(6));

		initUnit(entity, now, restored);

		if( restored == 0 ) {
			entity.setParam(5, m.getLabelIndex(1));
			entity.setParam(1, m.getLabelIndex(4));
			entity.setParam(2, m.getLabelIndex(5));

			entity.setParam(3, m.getLabelIndex(7));
			int off = 0;
			for(;off < 12;off++) {
				// -1 and -2 are special stored values; otherwise split into damage and remainder.
				int label = m.getLabelIndex(8 + off);
				int delta;
				// Example: label 10 with damage 4 gives param 38 = 4 and param 26 = 6, and damage
				// larger than the label is capped at it. -2 keeps the label as is with the full
				// damage, and -1 stores -1 in both.
				if( label != -1 ) {
					if( label != -2 ) {
						delta = m.getClipSize(off);
						if( delta > label ) delta = label;
						label -= delta;
					} else {
						delta = m.getClipSize(off);
					}
				} else {
					delta = -1;
				}
				entity.setParam(38 + off, delta);
				entity.setParam(26 + off, label);
			}

			entity.setParam(63, m.getLabelIndex(33));
			entity.setParam(64, m.getLabelIndex(34));
			entity.setParam(65, m.getLabelIndex(35));
			selectSlot(entity, m.getLabelIndex(3), 0);

			m.updateCamera(entity, now, 0);
		}
	}

	/**
	 * Inverse of initEntityPair's load: each slot writes param 26 plus param 38 back to label 8+o
	 * (6 + 4 gives 10 again), while -1 and -2 pass through unchanged.
	 */
	private static void copyStateToBoard(Entity entity) {
		final TileMap m = entity.world;
		m.setLabel(1, entity.getParam(5));
		m.setLabel(3, entity.getParam(6));
		// Label 7 takes param 3 while it is positive, else param 4.
		final int health = entity.getParam(3);
		if( health > 0 )
			m.setLabel(7, entity.getParam(3));
		else
			m.setLabel(7, entity.getParam(4));

		int o;
		for(o=0;o < 12;o++) {
			int label = entity.getParam(26 + o);
			if( label != -1 ) {
				if( label != -2)
					label += entity.getParam(38 + o);
			}
			m.setLabel(8 + o, label);
		}

		m.setLabel(33, entity.getParam(63));
		m.setLabel(34, entity.getParam(64));
		m.setLabel(35, entity.getParam(65));
	}

	/**
	 * The second argument is the current time, compared with pressStartTime, and the third is the
	 * tick size.
	 */
	private static void handleMovePhase(Entity entity, int now, int tickSize, Object param) throws IOException {
		final Board m = (Board) entity.world;
		final int state = entity.getParam(8);
		final int slot = entity.getParam(6);

		// While flag 1 is set param 18 is forced to 655360; once the flag clears, the default is
		// restored only if the value is still 655360, so other changes survive.
		if( m.isCheatOn(1) ) {
			entity.setParam(18, 655360);
		} else if( entity.getParam(18) == 655360 ) {
			entity.setParam(18, entity.definition.defaultParams[18]);
		}

		// In mode 0 a turn alternates over two calls. Bit 9 saves param 6 into param 83, applies
		// step 11 and sets hasTurn. The next call clears hasTurn and applies the saved step.
		if( state == 0 ) {
			if( m.hasTurn ) {
				m.hasTurn = false;
				selectSlot(entity, entity.getParam(83), now);
			} else if( testAndClearFlag(entity, 1 << 9, false) ) {
				setFlagBit(entity, -1, false);
				setFlagBit(entity, 1 << 0, true);
				setFlagBit(entity, 1 << 9, true);
				entity.setParam(83, slot);
				selectSlot(entity, 11, now);
				m.hasTurn = true;
			}

			final boolean pressed = testAndClearFlag(entity, 1 << 5, true);
			if( pressed ) {
				m.pressStartTime = now;
				m.flagAT = true;
			} else {
				// Held for at least 500 time units.
				if( m.flagAT && m.getClipSize(slot) > 1 && now - m.pressStartTime >= 500 ) {
					m.startAction(true);
				}
			}
		} else if( state == 3 && slot == 11 ) {
			if( m.hasTurn && testAndClearFlag(entity, 1 << 9, false) )
				setFlagBit(entity, 1 << 0, true);
			else if( m.hasTurn )
				setFlagBit(entity, 1 << 0, false);
		}

		updateUnit(entity, now, tickSize);

		// The view follows the explicit focus, else the deepest of the first two children.
		final Entity focus;
		// Child 2 is considered only when child 1 exists; with no children the unit follows
		// itself.
		if( m.interactionTarget == null ) {
			final Entity p = entity.getChild(1);
			if( p != null ) {
				final Entity p2 = entity.getChild(2);
				if( p2 != null )
					focus = p2;
				else
					focus = p;
			} else {
				focus = entity;
			}
		} else {
			focus = m.interactionTarget;
		}
		final int offsetLeftX = 2;
		// The window spans 5 columns starting 2 left of the focus and 4 rows: a focus at column 10
		// gives columns 8 to 12.
		cutawayWindow.x = focus.tileCol; cutawayWindow.y = focus.tileRow;
		cutawayWindow.x -= offsetLeftX;
		cutawayWindow.width = 5; cutawayWindow.height = 4;
		m.setCutaway(cutawayWindow);

		final int mode = entity.getParam(8);
		if( mode == 6 )
			m.extendShake(now, 250);

		m.updateCamera(focus, now, tickSize);

		// At zero health, phases 12 and 13 each set a flag and return early, depending on their
		// own checkPassable test; otherwise label 45 is set and showPauseScreen runs.
		if( entity.getParam(3) <= 0 ) {
			if( m.phase == 12 && !m.checkPassable((byte) 83) ) {
				m.setFlag(77, true);
				m.requestLevel(13, 1);
				return;
			}

			if( m.phase == 13 && !m.checkPassable((byte) 81) ) {
				m.setFlag(75, true);
				m.requestLevel(13, 1);
				return;
			}

			m.setLabel(45, 1);
			m.showPauseScreen();
		}
	}

	/**
	 * The second argument is the command type here; case 8 is skipped while flag 0 is set.
	 */
	private static void handleCommandCase(Entity entity, int event, int time, Object param) throws IOException {
		switch( event ) {
			case 8: {
				final Board m = (Board) entity.world;
				if( !m.isCheatOn(0) )
					applyHit(entity, (Entity) param, time);
			}
			break;

			case 11: {
				addToLabels31And29(entity, (Entity) param);
			}
			break;

			case 13: {
				addOneToLabels31And29(entity);
			}
			break;

			case 14: {
				final Entity other = (Entity) param;
				int amount32 = 0, amount29 = 0;
				// For any other entity type: nonzero param 66 leaves both values 0. Else param 20
				// gives 5/0, param 19 gives 1/1 if param 67 is 0 and 0/2 otherwise, and neither
				// gives 10/0. The pair goes to scroll 32 and scroll 29.
				if( other.definition.id != -869587791 ) {
					if( other.getParam(66) == 0 ) {
						if( other.getParam(20) != 0 )
							amount32 = 5;
						else if ( other.getParam(19) != 0 ) {
							if( other.getParam(67) == 0 ) {
								amount29 = amount32 = 1;
							} else
								amount29 = 2;
						} else
							amount32 = 10;
					}
					final Board v = (Board)entity.world;
					v.addToLabel(amount32, 32);
					v.addToLabel(amount29, 29);
				}
			}
			break;
		}
	}

	/**
	 * Scans a square of radius getSize(slot) around the entity, clamped to the map: tile (1,1)
	 * with radius 3 covers x 0 to 4. Cells that pass canSeeTarget and have tile-type bit 6 set get
	 * their highlight switched on or off.
	 */
	private static void highlightRange(Entity entity, int slot, boolean on) throws IOException {
		final Board m = (Board) entity.world;
		final int r = m.getSize(slot);
		final byte tx = entity.tileCol, ty = entity.tileRow;
		final int x1 = Math.max(tx - r, 0), x2 = Math.min(tx + r + 1, m.width);
		final int y1 = Math.max(ty - r, 0), y2 = Math.min(ty + r + 1, m.height);
		for(int x=x1;x < x2;x++) {
			for(int y=y1;y < y2;y++) {
				if( canSeeTarget(entity, slot, x, y, on) ) {
					// visibleCell is updated for every visible cell, even those whose tile type
					// lacks bit 6.
					visibleCell.set(GameCanvas.toFixed(x), GameCanvas.toFixed(y), 0);

					final byte tt = entity.world.getTileType(x, y);
					if( (tt & (1 << 6)) != 0 ) {
						entity.world.setHighlight(x, y, on);
					}
				}
			}
		}
	}

	private static void addOneToLabels31And29(Entity entity) {
		final Board m = (Board) entity.world;
		m.addToLabel(1, 31);
		m.addToLabel(1, 29);
	}

	private static void addToLabels31And29(Entity entity, Entity other) {
		final Board m = (Board) entity.world;
		int amount29, amount31;
		// Param 67 of the other entity chooses the pair: 0 writes 1 to both scrolls, and otherwise
		// 3 goes to scroll 31 and 2 to scroll 29.
		if( other.getParam(67) == 0 ) {
			amount29 = 1; amount31 = 1;
		} else {
			amount29 = 2; amount31 = 3;
		}
		m.addToLabel(amount31, 31);
		m.addToLabel(amount29, 29);
	}

	private void applyEntityOffset(Entity entity, int now, int restored) throws IOException {
		final Board m = (Board) entity.world;
		// The shared hit sprite gets a frame chosen from the entity's type before alignment; a
		// unit is spawned only when restored is 0.
		m.hitSprite.setFrame(typeToIndex(entity));
		alignSpriteBottom(entity, m.hitSprite);
		if( restored == 0 ) {
			spawnUnit(entity, entity.position, 4, now);
		}
	}

	/**
	 * Draws the hitSprite frame for the entity's type, raised by one tile height. When the
	 * entity's current sequence is not -1, it also draws iconMain at the horizontal middle of the
	 * sprite bounds, at the bounds' top minus the icon height minus 3.
	 */
	private void paintSprite(Entity entity, Object graphicsObj) {
		Renderer graphics = (Renderer)graphicsObj;
		Board board = (Board)entity.world;
		int frame = typeToIndex(entity);
		Sprite sprite = board.hitSprite;
		short x = entity.screenX;
		short y = entity.screenY;
		sprite.paintFrame(graphics, x, y - board.tileHeight, frame);
		if (entity.getSequence() != -1) {
			sprite.getClipBounds(box, x, y - board.tileHeight);
			graphics.drawImage(board.iconMain, box.x + (box.width >> 1), box.y - board.iconMain.getHeight() - 3);
		}
	}

	/**
	 * Maps the definition's type id to a hitSprite frame index from 0 to 7; any other id yields
	 * 255.
	 */
	private static int typeToIndex(Entity entity) {
		final int tag = entity.definition.id;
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
	private static void initDualSprites(Entity entity, int now, int restored) throws IOException {
		Board board = (Board) entity.world;
		Sprite spriteA = new Sprite(board.frameTiles[2]);
		Sprite spriteB = new Sprite(board.frameAlts[1]);
		entity.setSprite(0, spriteA, board.frameTilePack[2], board.frameTileImage[2], board.frameTileFrames[2]);
		entity.setSprite(1, spriteB, board.frameAltPack[1], board.frameAltImage[1], board.frameAltFrames[1]);
		initUnit(entity, now, restored);
		entity.setParam(74, 1);
		entity.setParam(75, 0);
	}

	private static void initDualSpritesAlt(Entity entity, int now, int restored) throws IOException {
		Board board = (Board) entity.world;
		Sprite spriteA = new Sprite(board.frameTiles[2]);
		Sprite spriteB = new Sprite(board.frameAlts[1]);
		entity.setSprite(0, spriteA, board.frameTilePack[2], board.frameTileImage[2], board.frameTileFrames[2]);
		entity.setSprite(1, spriteB, board.frameAltPack[1], board.frameAltImage[1], board.frameAltFrames[1]);
		initUnit(entity, now, restored);
		entity.setParam(74, 0);
		entity.setParam(75, 0);
	}

	/**
	 * Looks up the frame for the kind in parameter 0, sizes the sprite bounds for it and stores
	 * the frame in parameter 1, where drawTileFrame reads it. Kind 20 is also marked and dropped
	 * to z offset 0, and updateTile refreshes its tile after the change.
	 */
	private static void applyAction(Entity entity) {
		int kind = entity.getParam(0);
		int frame = FRAME_TABLE[kind];
		computeSpriteBounds(entity, frame);
		entity.setParam(1, frame);
		if (kind == 20) {
			entity.setDrawnFirst(true);
			entity.zOffset = 0;
			entity.updateTile();
		}
	}

	private void clearChildren(Entity entity) throws IOException {
		detachChildren(entity);
	}

	/**
	 * Only moving entities with extended state advance. The position is saved in positionBeforeMove
	 * before moveBy so that shiftChain can move the chained entities by the same displacement
	 * afterwards.
	 */
	private void advanceSprite(Entity entity, int now, int tickSize) throws IOException {
		if (entity.hasExtendedState() && entity.moving) {
			int speed = 262144;
			int moveParam = GameCanvas.mulFixed(speed, tickSize);
			positionBeforeMove.set(entity.getPosX(), entity.getPosY(), 0);
			entity.moveBy(moveParam, now);
			shiftChain(entity, positionBeforeMove);
		}
	}

	private static void drawTileFrame(Entity entity, Object graphicsObj) {
		Renderer graphics = (Renderer) graphicsObj;
		Board board = (Board) entity.world;
		Image[] tileImages = board.frameImages;
		// Parameter 1 must be a valid index into frameImages, frameOffsetX and frameOffsetY, as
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
	private void handleEvent(Entity entity, int event, int time, Object data) throws IOException {
		if (event == 8) {
			Entity other = (Entity) data;
			switch (entity.definition.id) {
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
					(defenseProjectile = entity.world.loadSprite(in, time)).setParam(0, 4);
					defenseProjectile.setParam(1, 0);
					defenseProjectile.setParam(2, 0);
					defenseProjectile.setParam(3, 9);
					defenseProjectile.setParam(4, entity.getPosX());
					defenseProjectile.setParam(5, entity.getPosY());
					defenseProjectile.setParam(6, -1);
					defenseProjectile.setChild(0, entity);
					dispatchAction(defenseProjectile, time);
					defenseProjectile.setVisible(false);
					break;
				}
				case -386962727: {
					if (isSpecialKind(other) && other.getParam(6) == 0) {
						Board board = (Board) entity.world;
						if (board.currentPhase == 17 && other.facing == 1) {
							Entity match = null;
							boolean exists = false;
							// Scans every entity inside this entity's bounds, passing the last
							// match back into findNextInRect to continue. It looks for one of the
							// given type with parameter 0 equal to 13, and a new one is spawned
							// only if none exists.
							entity.fillBounds(scanBounds);
							while ((match = entity.world.findNextInRect(scanBounds, true, match)) != null) {
								if (match.definition.id != -291974428 || match.getParam(0) != 13) continue;
								exists = true;
								break;
							}
							if (!exists) {
								// The spawn point is the other entity's position with 65536 taken
								// from its y coordinate.
								spawnPosition.copyFrom(other.position);
								spawnPosition.y -= 65536;
								spawnUnit(entity, spawnPosition, 13, time);
								// Label 38 counts spawns and picks the queued value: raising it
								// from n to n + 1 queues 37 + n, so the first spawn from 0 queues
								// 37. When it reaches 8, messageUntil is set to 5000 after the current
								// time.
								board.setLabel(38, board.getLabelIndex(38) + 1);
								board.queueTickerText(37 + board.getLabelIndex(38) - 1);
								if (board.getLabelIndex(38) == 8)
									board.messageUntil = time + 5000;
							}
						}
					}
					break;
				}
				default: {
					if (!entity.hasExtendedState()) break;
					if (isSpecialKind(other) && other.getParam(6) == 0) {
						entity.stopMove();
						// Turns toward the other entity along the axis with the larger gap. For dx
						// = 5 and dy = -2 the horizontal axis wins and dir is 3, while equal gaps
						// choose the vertical axis. Queued moves are dropped only if startMove
						// accepts the direction.
						int dx = other.getPosX() - entity.getPosX();
						int dy = other.getPosY() - entity.getPosY();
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
			Board board = (Board) entity.world;
			int kind = entity.getParam(0);
			TileMap map = entity.world;
			Entity other = (Entity) data;
			switch (kind) {
				case 30: {
					// Kinds 30 to 33 respond only to entities of type -869587791. Each queues its
					// own value (102 to 105), adds one to its own label (25 to 28) and pins this
					// entity.
					if (other.definition.id == -869587791) {
						board.queueTickerText(102);
						map.setLabel(25, map.getLabelIndex(25) + 1);
						entity.pin();
					}
				}
				break;
				case 31: {
					if (other.definition.id == -869587791) {
						board.queueTickerText(103);
						map.setLabel(26, map.getLabelIndex(26) + 1);
						entity.pin();
					}
				}
				break;
				case 32: {
					if (other.definition.id == -869587791) {
						board.queueTickerText(104);
						map.setLabel(27, map.getLabelIndex(27) + 1);
						entity.pin();
					}
				}
				break;
				case 33: {
					if (other.definition.id == -869587791) {
						board.queueTickerText(105);
						map.setLabel(28, map.getLabelIndex(28) + 1);
						entity.pin();
					}
				}
				break;
				case 34: {
					// Refills parameter 3 by 250, capped at parameter 4, and only while it is
					// below the cap; with 900 of 1000 it becomes 1000.
					if (other.definition.id == -869587791 && other.getParam(3) < other.getParam(4)) {
						board.queueTickerText(62);
						other.setParam(3, Math.min(other.getParam(3) + 250, other.getParam(4)));
						entity.pin();
					}
				}
				break;
				case 36: {
					// Kinds 36 to 43 each add to one slot through tryIncrement. The entity is
					// pinned and a value is queued only when the slot actually grew, so a full
					// slot leaves this entity unpinned.
					if (tryIncrement((Entity) data, 1, time)) {
						board.queueTickerText(51);
						entity.pin();
					}
				}
				break;
				case 37: {
					if (tryIncrement((Entity) data, 4, time)) {
						board.queueTickerText(54);
						entity.pin();
					}
				}
				break;
				case 38: {
					if (tryIncrement((Entity) data, 2, time)) {
						board.queueTickerText(52);
						entity.pin();
					}
				}
				break;
				case 39: {
					if (tryIncrement((Entity) data, 8, time)) {
						board.queueTickerText(58);
						entity.pin();
					}
				}
				break;
				case 40: {
					if (tryIncrement((Entity) data, 9, time)) {
						board.queueTickerText(59);
						entity.pin();
					}
				}
				break;
				case 41: {
					if (tryIncrement((Entity) data, 3, time)) {
						board.queueTickerText(53);
						entity.pin();
					}
				}
				break;
				case 42: {
					if (tryIncrement((Entity) data, 10, time)) {
						board.queueTickerText(60);
						entity.pin();
					}
				}
				break;
				case 43: {
					if (tryIncrement((Entity) data, 5, time)) {
						board.queueTickerText(55);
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
			chainShift.x = entity.getPosX() - origin.x;
			chainShift.y = entity.getPosY() - origin.y;
			do {
				Offset pos;
				(pos = child.position).x += chainShift.x;
				pos.y += chainShift.y;
				child.updateTile();
			} while ((child = child.getChild(0)) != null);
			return;
		}
	}

	/**
	 * Adds to slot idx of an entity of type -869587791. The total is parameter 26+idx plus
	 * parameter 38+idx, and the cap is getMaxRounds(idx). Bit idx of parameter 5 is set before the cap
	 * check, so it is set even when nothing is added.
	 */
	private static boolean tryIncrement(Entity entity, int idx, int time) {
		if (entity.definition.id != -869587791) {
			return false;
		}
		int mask = entity.getParam(5);
		entity.setParam(5, mask | 1 << idx);
		Board map = (Board) entity.world;
		int damage = map.getClipSize(idx);
		int range = map.getMaxRounds(idx);
		int current = entity.getParam(26 + idx) + entity.getParam(38 + idx);
		if (current >= range) {
			return false;
		}
		// Filling an empty slot sets its ready time in parameter 50+idx to the cooldown after now.
		if (current == 0) {
			entity.setParam(50 + idx, map.getCooldown(idx) + time);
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
		pathResult = new LevelSlot();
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
			openList.removeFirst().reset();
		}
		while (!closedList.isEmpty()) {
			closedList.removeFirst().reset();
		}
		searching = false;
	}

	// A* search on a 15x15 node grid placed around the start and target tiles.
	private boolean findPath(Entity entity, int targetCol, int targetRow, LevelSlot resultSlot) {
		// Returns true with resultSlot.values[0] set when a route exists inside the window.
		// Returns false when the target and all its neighbours are blocked, when the start equals
		// the chosen target, when the tiles are too far apart, or when the open list runs out.
		startX = entity.tileCol;
		startY = entity.tileRow;
		boolean blocked = isBlocked(targetCol, targetRow);
		// A blocked target is replaced by its unblocked four-way neighbour closest to the start by
		// squared distance; on a tie the earlier direction is kept.
		if (blocked) {
			int bestDist = Integer.MAX_VALUE;
			for (int dir = 0; dir < 4; dir++) {
				int nx = targetCol + directionOffsets[dir][0];
				int ny = targetRow + directionOffsets[dir][1];
				if (!isBlocked(nx, ny)) {
					int dx = startX - nx;
					int dy = startY - ny;
					int dist = dx * dx + dy * dy;
					if (dist < bestDist) {
						targetX = nx;
						targetY = ny;
						bestDist = dist;
					}
				}
			}
			if (bestDist == Integer.MAX_VALUE) {
				return false;
			}
		} else {
			targetX = targetCol;
			targetY = targetRow;
		}
		if (startX == targetX && startY == targetY) {
			return false;
		}
		int maxX;
		int rangeX;
		if (startX <= targetX) {
			minX = startX;
			maxX = targetX;
		} else {
			minX = targetX;
			maxX = startX;
		}
		int maxY;
		int rangeY;
		if (startY <= targetY) {
			minY = startY;
			maxY = targetY;
		} else {
			minY = targetY;
			maxY = startY;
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
		startX -= minX;
		startY -= minY;
		targetX -= minX;
		targetY -= minY;
		// The start is opened with state 3 and no parent, so cellCost charges its neighbours a
		// single step.
		LevelCell startNode;
		(startNode = nodeGrid[startY * 15 + startX]).state = 3;
		openList.add(startNode);
		do {
			// The open list is kept sorted by estimate, so its head is the cheapest cell; clearing
			// bit 1 marks the cell as expanded.
			LevelCell current = (LevelCell) openList.removeFirst();
			current.state = current.state & 0xFFFFFFFD;
			if (current.col == targetX && current.row == targetY) {
				// The goal cell is put back in the open list so that clearSearch resets it.
				openList.add(current);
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
							// For a cell still open, scratchNode is placed at the neighbour
							// with the current cell as parent and scored. If that estimate is
							// lower, the neighbour is re-parented and reinserted so the list stays
							// sorted.
							scratchNode.parent = parentIdx;
							scratchNode.col = nx;
							scratchNode.row = ny;
							scratchNode.estimate = cellCost(scratchNode);
							if (scratchNode.estimate < neighbour.estimate) {
								neighbour.parent = parentIdx;
								neighbour.cost = scratchNode.cost;
								neighbour.estimate = scratchNode.estimate;
								openList.remove(neighbour);
								insertSorted(openList, neighbour);
							}
						}
					} else if ((neighbour.state & 0x1) == 0) {
						// Blocked cells are marked seen and parked in the closed list, so they are
						// tested only once and reset later.
						neighbour.state = neighbour.state | 0x1;
						closedList.add(neighbour);
					}
				}
			}
			closedList.add(current);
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
			list.add(node);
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

	public final int getClipSize(int idx) {
		return costTable[idx][7];
	}

	public final int getMaxRounds(int idx) {
		return costTable[idx][9];
	}

	private int getPriority(int idx) {
		return costTable[idx][10];
	}

	/**
	 * Returns -1 for kinds 0, 6, 7 and 11, 1 for kinds 1 to 5 and 8 to 10, and 0 for any other
	 * value, negatives included.
	 */
	public static int attackKind(int kind) {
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
		Sprite sprite;
		int kind = entity.getParam(0);
		if (kind == 2) {
			Board map = (Board) entity.world;
			sprite = new Sprite(map.animator);
			sprite.playSequence(7, time);
			entity.setSprite(0, sprite, map.animatorPack, map.animatorImage, map.animatorFrames);
			entity.setVisible(true);
			entity.zOffset = 65534;
			entity.updateTile();
			alignSpriteBottom(entity, sprite);
		}
		else if (kind != 3 && kind != 4) {
			if (kind == 5) {
				Board map = (Board) entity.world;
				sprite = new Sprite(map.spriteSet);
				Entity owner;
				// Sequence 0 is used when the entity in slot 0 has facing 0 or 3, and
				// sequence 1 otherwise, so slot 0 must hold an entity.
				if ((owner = entity.getChild(0)).facing != 0 && owner.facing != 3) {
					sprite.playSequence(1, time);
				} else {
					sprite.playSequence(0, time);
				}
				entity.setSprite(0, sprite, map.spriteSetPack, map.spriteSetImage, map.spriteSetFrames);
				entity.setVisible(true);
				entity.zOffset = 65534;
				entity.updateTile();
				alignSpriteBottom(entity, sprite);
				return;
			}
			entity.setVisible(false);
		}
		else {
			Board map = (Board) entity.world;
			sprite = new Sprite(map.spriteSet);
			if (kind == 3) {
				sprite.setFrame(99);
			} else {
				sprite.setFrame(98);
			}
			entity.setSprite(0, sprite, map.spriteSetPack, map.spriteSetImage, map.spriteSetFrames);
			entity.setVisible(true);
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
				// For kinds 1, 3, 4 and 10, the host triggers
				// effect 1 only while its effectState is 0.
				if (host.effectState == 0)
					host.triggerEffect(1, 0);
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
		int readyTime = entity.getParam(50 + kind);
		entity.setParam(50 + kind, Math.max(readyTime, time) + delay);
		entity.setParam(14, time + 200);
		int spriteId = costTable[kind][4];
		int speed = costTable[kind][5];
		int rangeSq;
		int size = costTable[kind][2];
		rangeSq = size * size;
		Entity target = entity.getChild(1);
		shotVelocity.clear();
		// Without a target in slot 1, the shot goes straight along facing: 0 is +x, 3 is
		// -x, 1 is -y and 2 is +y.
		if (target == null) {
			switch (entity.facing) {
				case 0:
					shotVelocity.x = speed;
					break;
				case 1:
					shotVelocity.y = -speed;
					break;
				case 2:
					shotVelocity.y = speed;
					break;
				case 3:
					shotVelocity.x = -speed;
					break;
			}
		} else {
			// When aiming at a target with a nonzero size, a distance whose square exceeds size
			// squared is clamped to size, and a shorter distance replaces rangeSq with its own
			// square.
			aimVector.x = target.getPosX() - entity.getPosX();
			aimVector.y = target.getPosY() - entity.getPosY();
			aimVector.z = 0;
			int qLen = aimVector.normalize();
			if (rangeSq != 0) {
				int qRangeSq;
				if ((qRangeSq = GameCanvas.fromFixed(GameCanvas.mulFixed(qLen, qLen))) > rangeSq) {
					qLen = GameCanvas.toFixed(size);
				} else if (qRangeSq < rangeSq) {
					rangeSq = qRangeSq;
				}
			}
			aimVector.scale(speed);
			shotVelocity.x = aimVector.x;
			shotVelocity.y = aimVector.y;
			// flightTime is the distance divided by speed, and it sets the vertical start speed
			// below.
			int flightTime = GameCanvas.divFixed(qLen, speed);
			// vertical start speed of the projectile's arc
			int barrel = -116523 - GameCanvas.mulFixed(-107042, GameCanvas.mulFixed(flightTime, flightTime));
			shotVelocity.z = GameCanvas.divFixed(barrel, flightTime);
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
			dx = shotVelocity.x;
			dy = shotVelocity.y;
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
			child.setParam(8, shotVelocity.z);
			child.setParam(3, kind);
			child.setParam(4, entity.getPosX());
			child.setParam(5, entity.getPosY());
			child.setParam(6, GameCanvas.toFixed(rangeSq));
			child.setParam(9, time);
			child.setChild(0, entity);
			if (kind == 5) {
				// shotPosition refers to the child's own position, so these nudges move the new
				// projectile 52429 along each moving axis before its tile is refreshed.
				shotPosition = child.position;
				boolean changed = false;
				if (shotVelocity.x > 0) {
					shotPosition.x += 52429;
					changed = true;
				} else if (shotVelocity.x < 0) {
					shotPosition.x -= 52429;
					changed = true;
				}
				if (shotVelocity.y > 0) {
					shotPosition.y += 52429;
					changed = true;
				} else if (shotVelocity.y < 0) {
					shotPosition.y -= 52429;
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

    /**
     * Covers the 3×3 tiles centred on the piece. It sends event 8 to every other flagged entity in
     * those tiles and spawns one effect at a random point in each tile, then spawns one more
     * effect a tile left of and below the piece.
     */
    private static void revealAroundPiece(Entity self, int now) throws IOException {
        int pieceType = self.getParam(0);
        int left = self.tileCol - 1;
        int top = self.tileRow - 1;
        int right = self.tileCol + 2;
        int bottom = self.tileRow + 2;
        Board board = (Board)self.world;
        // A piece whose property 0 is 3 spawns effect 11 per tile; every other piece spawns effect
        // 2.
        int effectKind = pieceType == 3 ? 11 : 2;
        // right and bottom are exclusive bounds, so i and j each take three values, from one tile
        // before the piece to one tile after it.
        for (int i = left; i < right; ++i) {
            for (int j = top; j < bottom; ++j) {
                Entity entry = null;
                while ((entry = board.findNextAt(i, j, entry)) != null) {
                    // The piece itself is never sent the event, and an entity receives it only if
                    // it has at least one of the bits in the mask.
                    if (entry != self && (entry.flags & 458752) != 0) {
                        TileMap.sendSpriteEvent(self, entry, (byte)8, now);
                    }
                }
                // A tile's fixed-point coordinate minus half a unit, plus a random value below one
                // unit, gives a point within half a tile of that coordinate. For tile 3 this is
                // 3.0 − 0.5 + r, which is between 2.5 and just under 3.5.
                effectPoint.x = GameCanvas.toFixed(i) - 32768;
                effectPoint.x += board.host.nextRandom(65536);
                effectPoint.y = GameCanvas.toFixed(j) - 32768;
                effectPoint.y += board.host.nextRandom(65536);
                effectPoint.z = 0;
                spawnUnit(self, effectPoint, effectKind, now);
            }
        }
        // This runs once, outside both loops, so effect 12 appears exactly once per reveal,
        // whatever the 3×3 loop found.
        spawnPosition.set(self.getPosX() - 65536, self.getPosY() + 65536, 0);
        spawnUnit(self, spawnPosition, 12, now);
    }

    /**
     * Cost of one step for a piece: (base + unit value × per-unit cost), doubled in one flagged
     * case. The table row comes from property 3 or property 6, depending on the piece's class.
     */
    private int computeStepCost(Entity self) {
        int idx = 0;
        int typeHash = self.definition.nameHash;
        int multiplier = 1;
        // Only this branch updates lastAttacker, from link 0. The second branch and the default
        // branch (row 0) depend on a target stored earlier, and the lines below dereference it.
        if (typeHash == 2146321141) {
            idx = self.getParam(3);
            lastAttacker = self.getChild(0);
        } else if (typeHash == -520539526) {
            idx = self.getParam(6);
        }

        int baseCost = costTable[idx][0];

        int unitValue;
        // The row index also decides which target property is used as the unit value: property 1
        // when attackKind gives 1, otherwise property 2.
        if (attackKind(idx) == 1) {
            unitValue = lastAttacker.getParam(1);
        } else {
            unitValue = lastAttacker.getParam(2);
        }

        // multiplier stays 1 unless the target has this type id and board flag 2 is set.
        if (lastAttacker.definition.id == -869587791 &&
            isCheatOn(2)) {
            multiplier = 2;
        }

        // With the row {10, 3} and a unit value of 4 this returns 10 + 4·3 = 22, or 44 when
        // doubled.
        return (baseCost + unitValue * costTable[idx][1]) * multiplier;
    }

    /**
     * A zero value skips the dispatch, so callers can pass a raw flag or property without testing
     * it first.
     */
    private static void applyIfFlagged(Entity self, int now, int restored) {
        if (restored != 0) {
            dispatchAction(self, now);
        }
    }

    // Splits a move longer than one tile into several smaller steps.
    private static void moveInSegments(Entity self, int now, int dt, Object unused) throws IOException {
        // A piece removed before the call gets no movement at all, not even one short step.
        if (self.isPinned()) {
            return;
        }
        // Per-axis displacement for this frame. Only the larger axis decides whether the move is
        // split, so a diagonal move counts its longer component.
        int vx = GameCanvas.mulFixed(self.getParam(1), dt);
        int vy = GameCanvas.mulFixed(self.getParam(2), dt);
        int vDist = Math.max(Math.abs(vx), Math.abs(vy));
        if (vDist > 65536) {
            // Adding one unit before taking the whole part gives one more segment than the whole
            // number of tiles: a distance of 2.5 tiles gives fromFixed(3.5) = 3 segments, and
            // exactly 1.0 tile never gets here because the test is strict.
            int segments = GameCanvas.fromFixed(vDist + 65536);
            int timePerStep = GameCanvas.divFixed(dt, GameCanvas.toFixed(segments));
            int msPerStep = GameCanvas.fromFixed(GameCanvas.mulFixed(timePerStep, 65536000));
            // Each segment gets an equal share of dt. The first segment's stamp starts msPerStep
            // × segments before now and grows by msPerStep each time, so with 3 segments the
            // stamps are now − 3d, now − 2d and now − d.
            int stamp = now - msPerStep * segments;
            for (int i = 0; i < segments; ++i) {
                stepPieceMovement(self, stamp, timePerStep);
                // A segment can remove the piece through a hit or range check, and the remaining
                // segments must not move a removed piece.
                if (self.isPinned()) {
                    return;
                }
                stamp += msPerStep;
            }
        } else {
            stepPieceMovement(self, now, dt);
        }
    }

    /**
     * Paints the piece's sprite 25 pixels above an anchor at half a tile right of and half a tile
     * above its screen position. The sprite is raised further by the piece's height. In one case a
     * 4×4 grey box is also drawn at the unraised anchor.
     */
    private static void drawPieceInfo(Entity self, Object graphicsObj) {
        TileMap board = self.world;
        Renderer painter = (Renderer)graphicsObj;
        int x = self.screenX + (board.tileWidth >> 1);
        int nominal_y = self.screenY - (board.tileHeight >> 1);
        Sprite sprite = self.getSprite(0);
        int type = self.getParam(0);
        int y = nominal_y;
        // A height of zero leaves the sprite at the anchor. Otherwise the height is scaled in
        // fixed point and converted to pixels before being subtracted, so a greater height draws
        // the sprite higher on screen.
        if (self.getPosZ() != 0) {
            int height = GameCanvas.mulFixed(self.getPosZ(), 1400026);
            y -= GameCanvas.fromFixed(height);
        }
        // Both branches paint the sprite at the same spot. The box is added only when the sprite
        // has no animation (id −1) or the piece is type 5, and its centre stays at nominal_y, so
        // it shows the piece's ground point however high the sprite is drawn.
        if (sprite.sequence != -1 && type != 5) {
            sprite.paintAt(painter, x, y - 25);
        } else {
            sprite.paintAt(painter, x, y - 25);
            markerBox.set(x - 2, nominal_y - 2, 4, 4);
            painter.fillBox(markerBox, 4210752);
        }
    }

    /**
     * Moves the piece by its velocity times deltaTime, then checks, in this order, range, tile
     * bounds and solidity, and overlap with the other pieces of its group. Any of these can remove
     * the piece. The sprite animation is advanced last, whether or not the piece was removed.
     */
    private static void stepPieceMovement(Entity self, int now, int deltaTime) throws IOException {
        int pieceType = self.getParam(0);
        int reveal = 0;
        // Only types 3 and 4 reveal the area around them when they stop; the other types are just
        // removed.
        if (pieceType == 3 || pieceType == 4) {
            reveal = 1;
        }
        // Assigning the reference rather than copying makes the two additions below write straight
        // into the piece's position.
        piecePosition = self.position;
        positionBeforeStep.copyFrom(piecePosition);
        piecePosition.x += GameCanvas.mulFixed(self.getParam(1), deltaTime);
        piecePosition.y += GameCanvas.mulFixed(self.getParam(2), deltaTime);
        int riseSpeed = self.getParam(8);
        // A nonzero property 8 sets the height on a parabola over the time since property 9. With
        // t taken from that time, z = constant + riseSpeed·t − k·t², so the piece rises and then
        // falls, and riseSpeed sets how steep the rise is.
        if (riseSpeed != 0) {
            int t = GameCanvas.mulFixed(GameCanvas.toFixed(now - self.getParam(9)), 66);
            int tSquared = GameCanvas.mulFixed(t, t);
            piecePosition.z = 116523 + GameCanvas.mulFixed(riseSpeed, t) + GameCanvas.mulFixed(-107042, tSquared);
        }
        int maxDistSq = self.getParam(6);
        // Property 6 is a limit on the squared distance from the start point in properties 4 and
        // 5. Comparing squared values avoids a square root: a limit of 4.0 removes the piece once
        // it is 2 tiles away.
        if (maxDistSq != 0) {
            int dx = self.getPosX() - self.getParam(4);
            int dy = self.getPosY() - self.getParam(5);
            int distSq = GameCanvas.mulFixed(dx, dx) + GameCanvas.mulFixed(dy, dy);
            if (distSq >= maxDistSq) {
                if (reveal != 0) {
                    revealAroundPiece(self, now);
                }
                // After removal the tile is still updated, but the isPinned check below skips the
                // solid-tile and overlap tests for this piece.
                self.pin();
            }
        }
        byte oldTileX = self.tileCol;
        byte oldTileY = self.tileRow;
        self.updateTile();
        if (!self.isPinned()) {
            Board board = (Board)self.world;
            // A piece that enters a solid tile is removed. Types 0 and 1 also leave an effect at
            // their position from before the move, taken from positionBeforeStep, because their new
            // position is inside the solid tile.
            if (board.isSolidCell(self.tileCol, self.tileRow)) {
                if (reveal != 0) {
                    revealAroundPiece(self, now);
                }
                self.pin();
                if (pieceType == 0 || pieceType == 1) {
                    spawnUnit(self, positionBeforeStep, 1, now);
                }
            } else {
                byte newTileX = self.tileCol;
                byte newTileY = self.tileRow;
                // The overlap tests run only inside the board bounds; a piece that is out of
                // bounds just keeps moving.
                if (newTileX >= 0 && newTileX < board.width && newTileY >= 0 && newTileY < board.height) {
                    Entity collisionEntity = self.getChild(0);
                    boolean moved = newTileX != oldTileX || newTileY != oldTileY;

                    // The low five bits of the tile value give its kind, and kind 13 sets property
                    // 7 on the piece, which the special-kind test below reads.
                    if ((byte)(board.getCellFlag(newTileX, newTileY) & 31) == 13) {
                        self.setParam(7, 1);
                    }
                    ListNode node = self.region.entities.head;
                    while (node != null) {
                        Entity other = (Entity)node;
                        // The other piece must cover the new tile. Horizontally it spans tileCol up
                        // to tileCol + width − 1; vertically it spans upward from tileRow to
                        // tileRow − height + 1. The linked entity in link 0 and the piece itself
                        // are never hit.
                        if (other != self &&
                            other != collisionEntity &&
                            (other.flags & 393216) != 0 &&
                            other.tileCol <= newTileX &&
                            other.tileCol + other.width > newTileX &&
                            other.tileRow >= newTileY &&
                            other.tileRow - other.height < newTileY) {
                            boolean collide = false;
                            // One flag bit makes the piece collide on every frame. Without it, a
                            // piece can only collide on the frame it enters a new tile.
                            if ((other.flags & 131072) != 0) {
                                collide = true;
                            } else if (moved) {
                                // This class blocks by chance: property 3 is a percentage, so with
                                // 30 the piece collides when nextRandom(100) returns 0 to 29,
                                // which is 30 rolls out of 100.
                                if (other.definition.nameHash == -710943524) {
                                    int threshold = other.getParam(3);
                                    int roll = board.host.nextRandom(100);
                                    collide = roll < threshold;
                                }
                                // A tile change that does not cause a collision still sets
                                // property 7, so a later hit on a special-kind piece will check
                                // its property 62.
                                if (!collide) {
                                    self.setParam(7, 1);
                                }
                            }
                            if (collide) {
                                // Types 3 and 4 reveal the area and stop at their first collision;
                                // they skip the special-kind test and never send the direct hit
                                // event.
                                if (reveal != 0) {
                                    revealAroundPiece(self, now);
                                    self.pin();
                                    break;
                                }
                                boolean hit = true;
                                // hit starts true, which means the piece sends event 8 and is
                                // removed. For a special kind with property 7 set, that happens
                                // only when the other piece's property 62 is zero; without
                                // property 7 set, it always happens.
                                if (isSpecialKind(other)) {
                                    if (self.getParam(7) != 0) {
                                        hit = other.getParam(62) == 0;
                                    }
                                } else if (pieceType == 0 || pieceType == 1) {
                                    // Types 0 and 1 make these two classes spawn an effect from
                                    // the pre-move point when the class's property 2 is nonzero.
                                    // The hit itself still goes ahead because hit stays true.
                                    boolean spawnEffect = false;
                                    int otherType = other.definition.nameHash;
                                    if (otherType == -710943524) {
                                        spawnEffect = other.getParam(2) != 0;
                                    } else if (otherType == 231135088) {
                                        spawnEffect = other.getParam(2) != 0;
                                    }
                                    if (spawnEffect) {
                                        spawnUnit(other, positionBeforeStep, 1, now);
                                    }
                                }
                                // The break ends the scan at the first piece that takes the hit,
                                // so one moving piece never hits two pieces in the same step.
                                if (hit) {
                                    TileMap.sendSpriteEvent(self, other, (byte)8, now);
                                    self.pin();
                                    break;
                                }
                            }
                        }
                        node = node.next;
                    }
                }
            }
        }
        // When sprite.seekTime returns true the method stops there. Otherwise a finished animation
        // on a type 2 piece switches to animation 8.
        if (self.isVisible()) {
            Sprite sprite = self.getSprite(0);
            if (sprite.seekTime(now)) {
                return;
            }
            if (sprite.isFinished()) {
                if (pieceType == 2) {
                    sprite.playSequence(8, 0);
                }
            }
        }
    }

    /**
     * Walks every entity in every piece list and calls startEscape on those with one of the listed
     * type ids, a positive property 3, and both property 20 and property 66 equal to zero.
     */
    private void startEscapeOfTypedPieces(int time) throws IOException {
        ListNode node1 = regionList.head;
        while (node1 != null) {
            PieceList pieceList = (PieceList)node1;
            ListNode node2 = pieceList.entities.head;
            while (node2 != null) {
                Entity entity = (Entity)node2;
                int typeId = entity.definition.id;
                if ((typeId == -47247768 ||
                    typeId == 1680236498 ||
                    typeId == -852606780 ||
                    typeId == -652737603 ||
                    typeId == -709570442 ||
                    typeId == 150034435 ||
                    typeId == 1903537310 ||
                    typeId == -2100702537) &&
                    entity.getParam(3) > 0 &&
                    entity.getParam(20) == 0 &&
                    entity.getParam(66) == 0) {
                    startEscape(entity, time);
                }
                node2 = node2.next;
            }
            node1 = node1.next;
        }
    }

    /**
     * Uses the same type and property filter as startEscapeOfTypedPieces. applyCostStep,
     * applyCostStepAndStop and advanceFlagFive call this version.
     */
    private void startEscapeOfTypedPiecesAgain(int time) throws IOException {
        ListNode node1 = regionList.head;
        while (node1 != null) {
            PieceList pieceList = (PieceList)node1;
            ListNode node2 = pieceList.entities.head;
            while (node2 != null) {
                Entity entity = (Entity)node2;
                int typeId = entity.definition.id;
                if ((typeId == -47247768 ||
                    typeId == 1680236498 ||
                    typeId == -852606780 ||
                    typeId == -652737603 ||
                    typeId == -709570442 ||
                    typeId == 150034435 ||
                    typeId == 1903537310 ||
                    typeId == -2100702537) &&
                    entity.getParam(3) > 0 &&
                    entity.getParam(20) == 0 &&
                    entity.getParam(66) == 0) {
                    startEscape(entity, time);
                }
                node2 = node2.next;
            }
            node1 = node1.next;
        }
    }

    /**
     * First posts event 9 to the first entity with this type id, then runs the same escape pass as
     * startEscapeOfTypedPieces.
     */
    private void postEventNineAndStartEscape(int time) throws IOException {
        Entity entity = findNextOfType(-869587791, null);
        // dispatchByte reads the entity's board, so an entity of this type must exist. It receives
        // 0 rather than time as the event's last argument.
        dispatchByte(entity, 9, 0);
        ListNode node1 = regionList.head;
        while (node1 != null) {
            PieceList pieceList = (PieceList)node1;
            ListNode node2 = pieceList.entities.head;
            while (node2 != null) {
                Entity e = (Entity)node2;
                int typeId = e.definition.id;
                if ((typeId == -47247768 ||
                    typeId == 1680236498 ||
                    typeId == -852606780 ||
                    typeId == -652737603 ||
                    typeId == -709570442 ||
                    typeId == 150034435 ||
                    typeId == 1903537310 ||
                    typeId == -2100702537) &&
                    e.getParam(3) > 0 &&
                    e.getParam(20) == 0 &&
                    e.getParam(66) == 0) {
                    startEscape(e, time);
                }
                node2 = node2.next;
            }
            node1 = node1.next;
        }
    }

    private static void requestReload(Entity self) {
        Board board = (Board)self.world;
        board.reloadRequested = true;
    }

    private static void requestPause(Entity self) {
        Board board = (Board)self.world;
        board.setLabel(45, 1);
        board.pauseRequested = true;
    }

    private static void requestPauseAgain(Entity self) {
        Board board = (Board)self.world;
        board.setLabel(45, 1);
        board.pauseRequested = true;
    }

    /**
     * Looks up the keyed entity, sets flag 63 and then seals that entity's tile. The lookup is
     * made on the caller's board, not on this instance.
     */
    private void activatePieceById(Entity caller, int time) throws IOException {
        TileMap board = caller.world;
        Entity e = board.findSpriteByKey(-1290931987);
        board.setFlag(63, true);
        sealTile(e);
    }

    /**
     * Flag 73 decides which event the active piece receives: 6 when the flag is set, 8 when it is
     * not.
     */
    private static void advanceWithFallback(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        if (board.checkPassable((byte)73)) {
            board.selectSprite(board.activePiece, (byte)6, 0, time);
        } else {
            board.selectSprite(board.activePiece, (byte)8, 0, time);
        }
    }

    /**
     * The target is stored before event 5 is posted, so it is already in place when selectSprite
     * runs.
     */
    private static void setTargetAndAdvance(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        board.interactionTarget = board.findSpriteByKey(-130018065);
        board.selectSprite(board.activePiece, (byte)5, 0, time);
    }

    private static void advanceSeven(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        board.selectSprite(board.activePiece, (byte)7, 0, time);
    }

    private static void advanceSevenAlt(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        board.selectSprite(board.activePiece, (byte)7, 0, time);
    }

    private static void requestWorldMap(Entity self) {
        Board board = (Board)self.world;
        board.requestWorldMap();
    }

    private static void selectAndRecord(Entity self, int time) throws IOException {
        setAlerted(self, true, time);
    }

    /**
     * Posts event 0 to the first entity of one of two types. Counter 32 must be strictly greater
     * than counter 31 to switch to the second type, so with counters 5 and 3 the second type is
     * chosen, and a tie keeps the first.
     */
    private static void advanceBestPiece(Entity self, int time) throws IOException {
        TileMap board = self.world;
        Entity e1 = board.findNextOfType(-1539030588, null);
        if (board.getLabelIndex(32) > board.getLabelIndex(31)) {
            e1 = board.findNextOfType(1044304463, null);
        }
        board.selectSprite(e1, (byte)0, 0, time);
    }

    /**
     * Phase −1 is set before the screen changes: returnPending is cleared, then screen 18 opens.
     */
    private static void resetWeights(Entity self) throws IOException {
        Board board = (Board)self.world;
        board.setStage(-1);
        board.host.returnPending = false;
        board.host.changeScreen(18, true, 1);
    }

    private static void runZPhase(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        board.startEscapeOfTypedPieces(time);
    }

    /**
     * Same escape pass as runZPhase, then the calling entity is moved to state 4.
     */
    private static void runZPhaseAndStop(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        board.startEscapeOfTypedPieces(time);
        self.setSequence((byte)4);
    }

    /**
     * With flag 3 set it runs the escape pass and posts event 3 to itself, which is the flag that
     * checkCompletionFlag sets; without it, event 18 goes to the active piece.
     */
    private static void advanceIfFlagB(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        if (board.checkPassable((byte)3)) {
            board.startEscapeOfTypedPieces(time);
            board.selectSprite(self, (byte)3, 0, time);
        } else {
            board.selectSprite(board.activePiece, (byte)18, 0, time);
        }
    }

    /**
     * Sets flag 3, which advanceIfFlagB tests, and moves the board to phase 2.
     */
    private static void checkCompletionFlag(Entity self) throws IOException {
        Board board = (Board)self.world;
        board.setFlag(3, true);
        board.setStage(2);
    }

    /**
     * Event 15 is posted only while flag 82 is clear; setTypeEightCounters sets that flag.
     */
    private static void advanceUnlessFlag82(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        if (!board.checkPassable((byte)82)) {
            board.selectSprite(board.activePiece, (byte)15, 0, time);
        }
    }

    private static void requestReloadAlt(Entity self) {
        Board board = (Board)self.world;
        board.reloadRequested = true;
    }

    private static void applyCostStep(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        board.startEscapeOfTypedPiecesAgain(time);
    }

    /**
     * Same pass as applyCostStep, after which the calling entity is moved to state 1.
     */
    private static void applyCostStepAndStop(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        board.startEscapeOfTypedPiecesAgain(time);
        self.setSequence((byte)1);
    }

    /**
     * Works like advanceIfFlagB but tests flag 5, which setBoardFour sets: on success it posts
     * event 0 to itself, and otherwise event 3 to the active piece.
     */
    private static void advanceFlagFive(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        if (board.checkPassable((byte)5)) {
            board.startEscapeOfTypedPiecesAgain(time);
            board.selectSprite(self, (byte)0, 0, time);
        } else {
            board.selectSprite(board.activePiece, (byte)3, 0, time);
        }
    }

    private static void setBoardFour(Entity self) throws IOException {
        Board board = (Board)self.world;
        board.setFlag(5, true);
        board.setStage(4);
    }

    /**
     * The escape pass runs before the phase is set to −1.
     */
    private static void resetAndAdvanceFrom(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        board.postEventNineAndStartEscape(time);
        board.setStage(-1);
    }

    private static void resetTo(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        board.postEventNineAndStartEscape(time);
    }

    private static void resetToAndEnd(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        board.postEventNineAndStartEscape(time);
        board.setStage(-1);
    }

    /**
     * The flag index comes from the second argument, so whoever calls this chooses the flag.
     */
    private static void setFlagOn(Entity self, int flag) throws IOException {
        self.world.setFlag(flag, true);
    }

    private static void setFlagOff(Entity self, int flag) throws IOException {
        self.world.setFlag(flag, false);
    }

    /**
     * Posts the event to the entity itself. codeValue is narrowed to a byte, so only its low eight
     * bits are kept.
     */
    private static void dispatchByte(Entity entity, int codeValue, int time) throws IOException {
        entity.world.selectSprite(entity, (byte)codeValue, 0, time);
    }

    /**
     * The two halves are masked separately, so both are unsigned in 0..65535. For 0x00030005, x
     * is 5 and y is 3.
     */
    private static void dispatchPacked(Entity self, int packed) {
        Board board = (Board)self.world;
        int x = packed & 0xFFFF;
        int y = (packed >> 16) & 0xFFFF;
        board.requestLevel(x, y);
    }

    /**
     * Each boost handler sets its own flag, sets dropKeysRequested, turns returnPending on and then opens its
     * own menu screen. This one sets finished and opens screen 11.
     */
    private static void enableBoostOne(Entity self) throws IOException {
        Board board = (Board)self.world;
        board.finished = true;
        board.dropKeysRequested = true;
        board.host.returnPending = true;
        board.host.changeScreen(11, true, 1);
    }

    private static void enableBoostTwo(Entity self) throws IOException {
        Board board = (Board)self.world;
        board.shake = true;
        board.dropKeysRequested = true;
        board.host.returnPending = true;
        board.host.changeScreen(15, true, 1);
    }

    private static void enableBoostThree(Entity self) throws IOException {
        Board board = (Board)self.world;
        board.flagAB = true;
        board.dropKeysRequested = true;
        board.host.returnPending = true;
        board.host.changeScreen(12, true, 1);
    }

    private static void enableBoostFour(Entity self) throws IOException {
        Board board = (Board)self.world;
        board.flagAC = true;
        board.dropKeysRequested = true;
        board.host.returnPending = true;
        board.host.changeScreen(17, true, 1);
    }

    private static void enableBoostFive(Entity self) throws IOException {
        Board board = (Board)self.world;
        board.flagAD = true;
        board.dropKeysRequested = true;
        board.host.returnPending = true;
        board.host.changeScreen(13, true, 1);
    }

    private static void enableBoostSix(Entity self) throws IOException {
        Board board = (Board)self.world;
        board.flagZ = true;
        board.dropKeysRequested = true;
        board.host.returnPending = true;
        board.host.changeScreen(16, true, 1);
    }

    /**
     * Copies property 4 of the active piece into its property 3.
     */
    private static void refillHealth(Entity self) {
        Board board = (Board)self.world;
        Entity target = board.activePiece;
        target.setParam(3, target.getParam(4));
    }

    /**
     * Counts one more into counter 22 and then finishes the step with time.
     * stateInfo is not used.
     */
    private static void advanceCounterTwo(Entity self, int stateInfo, int time) throws IOException {
        Board board = (Board)self.world;
        int count = board.getLabelIndex(22);
        board.setLabel(22, count + 1);
        board.checkCompletion(time);
    }

    private static void advanceCounterThree(Entity self, int stateInfo, int time) throws IOException {
        Board board = (Board)self.world;
        int count = board.getLabelIndex(23);
        board.setLabel(23, count + 1);
        board.checkCompletion(time);
    }

    /**
     * Bumps counter 24 and resets the caller's position. The slot is cleared before checkCompletion
     * runs, so checkCompletion already sees the slot as empty.
     */
    private static void removeSlotAndAdvance(Entity caller, int index, int time) throws IOException {
        Board board = (Board)caller.world;
        int count = board.getLabelIndex(24);
        board.setLabel(24, count + 1);
        removeUnit(caller);
        board.boardSlots[index] = null;
        board.checkCompletion(time);
    }

    /**
     * Does nothing while flag 92 is set. Both entities are looked up before the escape pass runs.
     * When main exists, aux, if found, becomes the active target, and then main receives event 8.
     */
    private void refreshLinkedPieces(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        if (!board.checkPassable((byte)92)) {
            Entity main = board.findNextOfType(1095923720, null);
            Entity aux = board.findSpriteByKey(1172548802);
            board.startEscapeOfTypedPieces(time);
            if (main != null) {
                if (aux != null) {
                    board.interactionTarget = aux;
                    aux.setVisible(true);
                }
                dispatchByte(main, 8, time);
            }
        }
    }

    private static void advancePieceMerge(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        Entity e = board.findNextOfType(-1468054223, null);
        dispatchByte(e, 0, time);
    }

    /**
     * Returns at the first entity of the three types that still has property 3 above −500 and
     * property 66 equal to zero. Flag 29 is therefore set only when every such entity fails that
     * test, which includes the case where none exists.
     */
    private static void checkTriggerSet(Entity self) throws IOException {
        TileMap board = self.world;
        int[] typeArr = {-852606780, -652737603, -709570442};
        for (int i = 0; i < 3; ++i) {
            Entity indicator = null;
            while ((indicator = board.findNextOfType(typeArr[i], indicator)) != null) {
                if (indicator.getParam(3) > -500 && indicator.getParam(66) == 0) {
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
    private static void advanceMergeSecond(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        board.interactionTarget = board.findSpriteByKey(-1187939767);
        board.setFlag(30, true);
        Entity e = board.findNextOfType(-1468054223, null);
        dispatchByte(e, 1, time);
    }

    /**
     * Counters 42, 43 and 44 are set together here, and also in setTypeEightCounters,
     * setDelayedCounters and setSingleCounter, each with its own values. This is the only one of
     * those methods that clears flag 27 and then calls requestWorldMap.
     */
    private static void setThreeCounters(Entity self) throws IOException {
        Board board = (Board)self.world;
        board.setLabel(42, 2);
        board.setLabel(43, -1);
        board.setLabel(44, 13);
        board.setFlag(27, false);
        board.requestWorldMap();
    }

    private static void advanceMergeThird(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        Entity e = board.findNextOfType(-1468054223, null);
        dispatchByte(e, 2, time);
    }

    private static void resetToZero(Entity self) throws IOException {
        Board board = (Board)self.world;
        board.setFlag(31, true);
        board.setStage(0);
    }

    private static void setTypeEightCounters(Entity self) throws IOException {
        TileMap board = self.world;
        board.setFlag(82, true);
        board.setLabel(42, 3);
        board.setLabel(43, 0);
        board.setLabel(44, 4);
    }

    private static void setNumberSixCounters(Entity self) throws IOException {
        Board board = (Board)self.world;
        board.setFlag(80, false);
        board.setFlag(20, true);
        board.setStage(3);
    }

    private static void setTwoStepCounters(Entity self) throws IOException {
        Board board = (Board)self.world;
        board.setFlag(18, true);
        board.setFlag(2, true);
        board.setStage(1);
    }

    /**
     * Sets flag 14 and runs activateBoostOne, then calls unsealTile on every entity of two
     * types. Finally, for every entity of each source type, it creates a new entity of the paired
     * type on the same tile.
     */
    private void buildWireMessage(Entity self, int param, int time) throws IOException {
        TileMap board = self.world;
        Entity iter1 = null;
        // Each pair holds {type to search for, type id of the entity to create}.
        int[][] typeArr = { {-1152854882, -47247768}, {574719268, -652737603}, {1430697394, -709570442}, {-886956015, 150034435} };
        board.setFlag(14, true);
        activateBoostOne(self, time);
        while ((iter1 = board.findNextOfType(-1288748182, iter1)) != null) {
            unsealTile(iter1);
        }
        Entity iter2 = null;
        while ((iter2 = board.findNextOfType(802968516, iter2)) != null) {
            unsealTile(iter2);
        }
        // Every entity found gets its own record built on fresh streams, so records never run into
        // each other and each loadSprite call reads exactly one.
        for (int idx = 0; idx < 4; ++idx) {
            Entity candidate = null;
            while ((candidate = board.findNextOfType(typeArr[idx][0], candidate)) != null) {
                // The record is an int type id, an int 0, one byte each for tileCol and tileRow,
                // and two zero bytes. loadSprite must read this same layout.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bos);
                out.writeInt(typeArr[idx][1]);
                out.writeInt(0);
                out.writeByte(candidate.tileCol);
                out.writeByte(candidate.tileRow);
                out.writeByte(0);
                out.writeByte(0);
                ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
                board.loadSprite(new DataInputStream(bin), 0);
            }
        }
    }

    /**
     * Sets flag 13 and sends state code 6 to the keyed entity. activateBoostTwo reverses both,
     * clearing the flag and sending code 0.
     */
    private static void activateBoostOne(Entity self, int time) throws IOException {
        TileMap board = self.world;
        Entity e = board.findSpriteByKey(222718679);
        board.setFlag(13, true);
        enterState(e, 6, time);
    }

    private static void activateBoostTwo(Entity self, int time) throws IOException {
        TileMap board = self.world;
        Entity e = board.findSpriteByKey(222718679);
        board.setFlag(13, false);
        enterState(e, 0, time);
    }

    /**
     * Stores the keyed entity as the target, then posts event 11 to the active piece.
     * advanceLinkedPieceAlt does the same with another key and event 14.
     */
    private static void setBoardThree(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        board.interactionTarget = board.findSpriteByKey(-1349636352);
        dispatchByte(board.activePiece, 11, time);
    }

    private static void advanceLinkedPieceAlt(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        board.interactionTarget = board.findSpriteByKey(1234265217);
        dispatchByte(board.activePiece, 14, time);
    }

    /**
     * Only acts while flag 19 is set. It sets flags 11 and 78 and phase −1 before event 7 reaches
     * the keyed entity.
     */
    private static void triggerStateIfAllowed(Entity self, int time) throws IOException {
        Board board = (Board)self.world;
        if (board.checkPassable((byte)19)) {
            Entity e = board.findSpriteByKey(222718679);
            board.setFlag(11, true);
            board.setStage(-1);
            board.setFlag(78, true);
            dispatchByte(e, 7, time);
        }
    }

    /**
     * Clears flags 11 and 78, which triggerStateIfAllowed set, moves to phase 7, and sets counter
     * 45 and pauseRequested the same way requestPause does.
     */
    private static void advanceSpecialPiece(Entity self) throws IOException {
        Board board = (Board)self.world;
        board.setFlag(11, false);
        board.setStage(7);
        board.setFlag(78, false);
        board.setLabel(45, 1);
        board.pauseRequested = true;
    }

    private static void setDelayedCounters(Entity self) throws IOException {
        TileMap board = self.world;
        board.setFlag(79, false);
        board.setLabel(42, 3);
        board.setLabel(43, 1);
        board.setLabel(44, 14);
    }

    private static void setDoubleCounter(Entity self) throws IOException {
        Board board = (Board)self.world;
        board.setFlag(16, true);
        board.setStage(7);
    }

    private static void setSingleCounter(Entity self) throws IOException {
        TileMap board = self.world;
        board.setFlag(78, false);
        board.setLabel(42, 1);
        board.setLabel(43, 6);
        board.setLabel(44, 0);
    }

    /**
     * Starts the countdown from time with a fixed length of 3000.
     */
    private static void startShake(Entity self, int time) {
        Board board = (Board)self.world;
        board.extendShake(time, 3000);
    }

    // Loads one step of the level resources and returns the progress in percent.
    public final int initStage(int index) throws IOException {
        // Each step loads one piece and returns the total percentage reached so far, from 1 at
        // step 0 to 100 at step 13. Indexes beyond 13 also report 100 without doing anything. Step
        // 0 reads the host, so loadResources must have run first.
        switch(index) {
        case 0:
            this.font = this.host.fontRenderer;
            return 1;
        case 1:
            // Besides the sprite, the first, second and last createSprite arguments are kept in
            // the parallel offset arrays; here 183, 2 and 3 go to slot 0.
            this.frameTiles[0] = this.host.createSprite(183, 2, -1, -1, 183, 3);
            this.frameTilePack[0] = 183;
            this.frameTileImage[0] = 2;
            this.frameTileFrames[0] = 3;
            return 12;
        case 2:
            this.frameTiles[1] = this.host.createSprite(184, 0, -1, -1, 184, 1);
            this.frameTilePack[1] = 184;
            this.frameTileImage[1] = 0;
            this.frameTileFrames[1] = 1;
            return 24;
        case 3:
            this.frameTiles[2] = this.host.createSprite(184, 0, -1, -1, 184, 1);
            this.frameTilePack[2] = 184;
            this.frameTileImage[2] = 0;
            this.frameTileFrames[2] = 1;
            return 36;
        case 4:
            this.frameAlts[0] = this.host.createSprite(185, 0, -1, -1, 185, 1);
            this.frameAltPack[0] = 185;
            this.frameAltImage[0] = 0;
            this.frameAltFrames[0] = 1;
            return 46;
        case 5:
            this.frameAlts[1] = this.host.createSprite(183, 4, -1, -1, 183, 5);
            this.frameAltPack[1] = 183;
            this.frameAltImage[1] = 4;
            this.frameAltFrames[1] = 5;
            return 54;
        case 6:
            this.spriteSet = this.host.createSprite(182, 0, -1, -1, 182, 1);
            this.spriteSetPack = 182;
            this.spriteSetImage = 0;
            this.spriteSetFrames = 1;
            return 59;
        case 7:
            this.animator = this.host.createSprite(182, 2, -1, -1, 182, 3);
            // The values for animator are kept in animatorPack, animatorImage and animatorFrames, while hitSprite in step 9
            // records none.
            this.animatorPack = 182;
            this.animatorImage = 2;
            this.animatorFrames = 3;
            return 64;
        case 8:
            this.frameTiles[3] = this.host.createSprite(185, 2, -1, -1, 185, 3);
            this.frameTilePack[3] = 185;
            this.frameTileImage[3] = 2;
            this.frameTileFrames[3] = 3;
            return 69;
        case 9:
            this.hitSprite = this.host.createSprite(183, 0, -1, -1, 183, 1);
            return 72;
        case 10:
            // Step 10 loads all 48 images of resource 191 by index. It is one large step, taking
            // progress from 72 to 93.
            for(int index2 = 0; index2 < 48; ++index2) {
                this.frameImages[index2] = GameCanvas.loadImage(191, index2);
            }
            return 93;
        case 11:
            for(int index2 = 0; index2 < 32; ++index2) {
                // Slots whose frameIndexTable entry is -1 stay null.
                if(frameIndexTable[index2] != -1) {
                    this.mapTileImages[index2] = GameCanvas.loadImage(190, frameIndexTable[index2]);
                }
            }
            return 98;
        case 12:
            this.iconMain = GameCanvas.loadImage(183, 6);
            this.iconAlt = GameCanvas.loadImage(183, 7);
            // Once the icons are loaded, every entity in every piece list of regionList gets
            // refreshSprites. releaseImages walks the same lists with releaseSprites.
            for(ListNode regionNode = this.regionList.head; regionNode != null; regionNode = regionNode.next) {
                PieceList pieces = (PieceList) regionNode;
                for(ListNode pieceNode = pieces.entities.head; pieceNode != null; pieceNode = pieceNode.next) {
                    Entity entity = (Entity) pieceNode;
                    entity.refreshSprites();
                }
            }
            return 99;
        case 13:
            // Hands mapTileImages to the map as its tile images, so step 11 must have filled it
            // first.
            this.setTileImages(this.mapTileImages);
            return 100;
        default:
            return 100;
        }
    }

    public final void releaseImages() {
        // Undoes initStage. After the frame is cleared, each entity gets releaseSprites. Then the
        // map's tile images, the font, both image arrays, the frame sprites and the icons are set
        // to null. Running initStage again from step 0 sets them again.
        GameCanvas.collectGarbage();
        for(ListNode regionNode = this.regionList.head; regionNode != null; regionNode = regionNode.next) {
            PieceList pieces = (PieceList) regionNode;
            for(ListNode pieceNode = pieces.entities.head; pieceNode != null; pieceNode = pieceNode.next) {
                Entity entity = (Entity) pieceNode;
                entity.releaseSprites();
            }
        }
        this.setTileImages(null);
        this.font = null;
        for(int index = 0; index < 32; ++index) {
            this.mapTileImages[index] = null;
        }
        for(int index = 0; index < 48; ++index) {
            this.frameImages[index] = null;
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

    public final void loadResources(Host host) throws IOException {
        this.host = host;
        // The stream must hold the records in exactly this order: 52 level rows of 60 bytes each
        // (5 ints, 8 ints, 8 bytes), then the 12 by 11 cost table, then the 15 by 2 level table.
        // Reading past the end throws an EOFException from DataInputStream.
        DataInputStream stream = super.openPackEntry(186, 0);
        for(int index = 0; index < 52; ++index) {
            this.levelInfos[index] = new LevelRow();
            this.levelInfos[index].level = (byte)stream.readInt();
            this.levelInfos[index].nameId = stream.readInt();
            this.levelInfos[index].slot = (byte)stream.readInt();
            this.levelInfos[index].markerType = stream.readInt();
            this.levelInfos[index].sequence = (byte)stream.readInt();
            for(int index2 = 0; index2 < 8; ++index2) {
                this.levelInfos[index].slotTypes[index2] = stream.readInt();
            }
            for(int index2 = 0; index2 < 8; ++index2) {
                this.levelInfos[index].slotTeams[index2] = (byte)stream.readUnsignedByte();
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
        // The node grid and the state are prepared before load reads map resources 186/2 and
        // 186/3 with the values 5 and 3.
        this.initNodeGrid();
        this.resetState();
        super.load(host, super.openPackEntry(186, 2), super.openPackEntry(186, 3), 5, 3);
    }

    public final void release() throws IOException {
        // A running level (currentPhase not -1) is saved to slot -1 only while label 45 is 0. The
        // save happens before the level is unloaded with -2 and the map is emptied; the board
        // stays for the next level.
        if(this.currentPhase != -1 && this.getLabelIndex(45) == 0) {
            this.saveSlot(-1);
        }
        this.unloadLevel(-2);
        super.reset();
        this.host.flushScreen();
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
            // actionMask bit is clear. Example: actionMask 9 (bits 0 and 3) with actionCode 0
            // steps to -1, wraps to 11, passes 10 down to 4, and stops at 3.
            case 131072:
                do {
                    --this.actionCode;
                    if(this.actionCode < 0) {
                        this.actionCode = 11;
                    }
                } while((this.actionMask & 1 << this.actionCode) == 0);
                break;
            // Moves forward the same way, wrapping from 11 back to 0. With actionMask 9 and
            // actionCode 3 it stops at 0.
            case 262144:
                do {
                    ++this.actionCode;
                    if(this.actionCode >= 12) {
                        this.actionCode = 0;
                    }
                } while((this.actionMask & 1 << this.actionCode) == 0);
                break;
            case 524288:
            case 1048576:
            case 134217728:
                // Outside phase 0, a confirm key finishes the move but leaves actionCode
                // unchanged, so the selection stays open. In phase 0, a nonzero code queues the
                // value 90, and the code then falls through to close the selection.
                if(this.phase != 0) {
                    this.finishMove();
                    this.host.setSoftKeys(-1, 145);
                    break;
                }
                if(this.actionCode != 0) {
                    this.queueTickerText(90);
                }
                // falls through: the selection is closed as well
            case 268435456:
                // Closing resets actionCode to -1, sets soft key 145 and unpauses.
                this.actionCode = -1;
                this.host.setSoftKeys(-1, 145);
                this.setPaused(false);
                break;
            default:
                break;
            }
            handled = true;
        } else if(!this.isBlocked && !this.finished && !this.flagAB && !this.flagAC && !this.flagAD && !this.flagZ && !this.shake) {
            switch(keyCode) {
            // Directional and confirm keys are first offered to handleCommand with 1, 0 or 2. If it
            // takes the key, no bits are set below.
            case 32768:
                handled = this.handleCommand((byte)1);
                break;
            case 65536:
                handled = this.handleCommand((byte)0);
                break;
            case 524288:
            case 134217728:
                handled = this.handleCommand((byte)2);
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
                    // While strafePending or slowPending is true, releaseKeyAction keeps bit 64 or 128 set
                    // after the key goes up.
                    this.strafePending = true;
                    break;
                case 4194304:
                    keys |= 128;
                    this.slowPending = true;
                    break;
                case 8388608:
                    // This key only sets active and adds no bit; releasing it clears active.
                    this.active = true;
                    break;
                case 33554432:
                    // Bit 512 is added only when the piece's parameter 62 is 0 and some neighbour
                    // from nextNeighbour with 1 qualifies. A neighbour qualifies if it is a
                    // special kind, its parameter 3 is above -500, its parameter 66 is 0, and
                    // either flag bit 128 is clear or its current sequence is -1.
                    if(this.activePiece.getParam(62) == 0) {
                        Entity neighbour = null;
                        boolean found = false;
                        while((neighbour = this.nextNeighbour(this.activePiece, neighbour, 1)) != null && !found) {
                            if(this.isSpecialKind(neighbour) && neighbour.getParam(3) > -500 && neighbour.getParam(66) == 0 && ((neighbour.flags & 128) == 0 || neighbour.getSequence() == -1)) {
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
                this.enterState(this.findNextOfType(-869587791, null), 0, this.time);
                this.startAction(false);
            }
            break;
        case 2097152:
            // While strafePending is true, the bit set by the press stays held. The press always sets
            // strafePending, so the bit is cleared here only if strafePending was reset in between.
            if(!this.strafePending) {
                keys &= -65;
            }
            break;
        case 4194304:
            // Same rule as above, with slowPending and bit 128.
            if(!this.slowPending) {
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

    public final void raiseCrewLevel(int index) {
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
        // Until levelReady is set, a pending level load takes the whole frame. Each call runs one
        // runLoadStep, shows its progress and returns true, and at 100 the load fields return to
        // their idle values.
        if(!this.levelReady) {
            if(this.loadRequest != -10) {
                int progress = this.runLoadStep(this.loadRequest, this.loadSpawnPoint, this.newGame);
                this.host.setLoadingProgress(progress);
                if(progress == 100) {
                    this.loadRequest = -10;
                    this.loadSpawnPoint = -1;
                    this.newGame = false;
                    this.loadStep = 0;
                }
                return true;
            }
            // With no load and no level change pending, the level is ready and levelReady becomes
            // true. Soft key 145 is set unless screen 1001 exists and holds an enabled node with
            // id 963736325.
            if(this.loadRequest == -10 && this.pendingLevel == -8767421) {
                this.levelReady = true;
                LayoutContainer screen = this.host.findNode(1001);
                boolean notify = true;
                LayoutNode node;
                if(screen != null && (node = screen.findById(963736325)) != null && node.enabled) {
                    notify = false;
                }
                if(notify) {
                    this.host.setSoftKeys(-1, 145);
                }
            }
        }
        // Requests are handled one per frame, in a fixed order. A finish request reloads slot
        // currentSlot when slotExists accepts it and fresh is false; otherwise it loads the
        // named state for playerName. Either way the frame ends there.
        if(this.reloadRequested) {
            this.reloadRequested = false;
            if(this.slotExists(this.currentSlot) && !this.fresh) {
                this.loadSlot(this.currentSlot, false);
            } else {
                this.startNamedGame(this.currentSlot, this.playerName);
            }
            return true;
        }
        // A pending showPauseScreen also takes a frame on its own.
        if(this.pauseRequested) {
            this.pauseRequested = false;
            this.showPauseScreen();
            return true;
        }
        // With a level running, the view rectangle is copied into region for the caller before the
        // map update. While paused, the focus entity set by attachFocusEntity is moved as well.
        if(this.currentPhase != -1) {
            region.copyFrom(this.viewRect);
            super.update(time, 65536);
            if(this.paused && this.interactionTarget != null) {
                this.updateCamera(this.interactionTarget, 0, 1048);
            }
        }
        // An alignment request drops all held keys, clears active, and hands back a region of
        // width 0 for this frame.
        if(this.dropKeysRequested) {
            this.dropKeysRequested = false;
            region.width = 0;
            this.active = false;
            this.activePiece.setParam(15, 0);
            return true;
        }
        // A level change saves the target, sets pendingLevel back to the idle value and unloads the
        // current level. It also clears levelReady, so the following frames take the loading branch
        // above, with loadSpawnPoint taken from pendingSpawnPoint and newGame true.
        if(this.pendingLevel != -8767421) {
            int nextLevel = this.pendingLevel;
            this.pendingLevel = -8767421;
            this.unloadLevel(nextLevel);
            this.levelReady = false;
            this.loadRequest = nextLevel;
            this.loadSpawnPoint = this.pendingSpawnPoint;
            this.newGame = true;
            this.loadStep = 0;
            this.host.showLoading(GameCanvas.getText(176));
        }
        // A new-game request runs after any level change has been set up. Frames that only updated
        // the map or started a level change return false.
        if(this.worldMapRequested) {
            this.openWorldMap();
            return true;
        }
        return false;
    }

    private void attachFocusEntity(Entity entity, int time) throws IOException {
        // Spawns the 989846864 child of the owner board and records it as interactionTarget, which
        // updateFrame moves while paused. The child is linked and set to state 0, the source
        // entity is signalled, and the view focuses on the 1680216449 entity.
        Board board = (Board) entity.world;
        Entity focus = board.findNextOfType(989846864, null);
        board.interactionTarget = focus;
        handleCommand(focus, 1, time);
        relinkSprites(entity, time, -852606780);
        enterState(focus, 0, time);
        setAnchor(board.findSpriteByKey(1680216449));
    }

    private static void updateFocusState(Entity entity, int time) throws IOException {
        TileMap map = entity.world;
        Entity focus = map.findNextOfType(1303881929, null);
        // The child spawned for 1303881929 changes state only when checkPassable rejects 73. It
        // goes to state 3 if its parameter 3 is -500 or below, and to state 0 otherwise; the -500
        // limit matches the one used for neighbours in handleKeyAction.
        if(!map.checkPassable((byte)73)) {
            if(focus.getParam(3) <= -500) {
                enterState(focus, 3, time);
                return;
            }
            enterState(focus, 0, time);
        }
    }

    /**
     * Sets flags 17 and 93, and sets labels 42, 43 and 44 to 3, -1 and 5; markFlag23 writes the
     * same three labels as 5, 8 and 0.
     */
    private static void markFlag17(Entity entity) throws IOException {
        TileMap map = entity.world;
        map.setFlag(17, true);
        map.setFlag(93, true);
        map.setLabel(42, 3);
        map.setLabel(43, -1);
        map.setLabel(44, 5);
    }

    /**
     * In this and the other stage helpers, setStage follows the flag: flag 19 goes with phase 2,
     * 22 with 5, and 24 with 6.
     */
    private static void markFlag19(Entity entity) throws IOException {
        Board board = (Board) entity.world;
        board.setFlag(19, true);
        board.setStage(2);
    }

    private static void markFlag21(Entity entity) throws IOException {
        Board board = (Board) entity.world;
        board.setFlag(21, true);
    }

    private static void markFlag22(Entity entity) throws IOException {
        Board board = (Board) entity.world;
        board.setFlag(22, true);
        board.setStage(5);
    }

    private static void markFlag23(Entity entity) throws IOException {
        TileMap map = entity.world;
        map.setFlag(23, true);
        map.setLabel(42, 5);
        map.setLabel(43, 8);
        map.setLabel(44, 0);
    }

    private static void markFlag24(Entity entity) throws IOException {
        Board board = (Board) entity.world;
        board.setFlag(24, true);
        board.setStage(6);
    }

    private static void swapFlag74For80(Entity entity) throws IOException {
        TileMap map = entity.world;
        map.setFlag(74, false);
        map.setFlag(80, true);
    }

    private static void initWithFrameSprites(Entity entity, int message, int time) throws IOException {
        // Needs initStage steps 5 and 8 to have run, since the new sprites are built from
        // frameTiles[3] and frameAlts[1] and attached with the offsets recorded beside them. After
        // initUnit, parameters 74 and 75 take host options 4 and 5.
        Board board = (Board) entity.world;
        Sprite frame = new Sprite(board.frameTiles[3]);
        Sprite alt = new Sprite(board.frameAlts[1]);
        entity.setSprite(0, frame, board.frameTilePack[3], board.frameTileImage[3], board.frameTileFrames[3]);
        entity.setSprite(1, alt, board.frameAltPack[1], board.frameAltImage[1], board.frameAltFrames[1]);
        initUnit(entity, message, time);
        entity.setParam(74, board.host.getOption(4));
        entity.setParam(75, board.host.getOption(5));
    }

    private static void routeMessage(Entity entity, int message, int time, Object data) throws IOException {
        // Messages 8 and 10 carry the other entity as data and go to the arrival and leaving
        // handlers. Message 9 sets the current sequence to -1 and puts the entity with stamp 222718679
        // into state 8.
        switch(message) {
        case 8:
            applyHit(entity, (Entity) data, time);
            return;
        case 9:
            entity.setSequence((byte)-1);
            if(entity.stamp == 222718679) {
                enterState(entity, 8, time);
            }
            break;
        case 10:
            resolveContact(entity, (Entity) data, time);
            return;
        default:
            break;
        }
    }

    // Forwards a message to the handler of the given script.
    public final void onSpriteUpdate(byte script, Entity entity, int message, int time, Object data) throws IOException {
        // Script numbers not listed are ignored. Several scripts share a handler: 13, 15, 20, 22,
        // 23, 24 and 29 use the handler of 13; 16, 17, 18, 19, 21 and 30 that of 16; and 27 and 65
        // that of 27. Each handler gets only the arguments it takes.
        switch(script) {
        case 1:
            dispatchCommand(entity, message, time, data);
            return;
        case 2:
            initPairTwo(entity, message, time);
            return;
        case 4:
            advancePhaseCounter(entity, message, time, data);
            return;
        case 6:
            beginAnimation(entity, time);
            return;
        case 7:
            tryResume(entity, message);
            return;
        case 8:
            drawUnit(entity, data);
            return;
        case 10:
            handleStateFive(entity, message, time);
            return;
        case 11:
            markTileLinks(entity);
            return;
        case 12:
            drawTileImage(entity, data);
            return;
        case 13:
            initDualSprites(entity, message, time);
            return;
        case 14:
            drawUnit(entity, message, time, data);
            return;
        case 15:
            initDualSprites(entity, message, time);
            return;
        case 16:
            initDualSpritesAlt(entity, message, time);
            return;
        case 17:
            initDualSpritesAlt(entity, message, time);
            return;
        case 18:
            initDualSpritesAlt(entity, message, time);
            return;
        case 19:
            initDualSpritesAlt(entity, message, time);
            return;
        case 20:
            initDualSprites(entity, message, time);
            return;
        case 21:
            initDualSpritesAlt(entity, message, time);
            return;
        case 22:
            initDualSprites(entity, message, time);
            return;
        case 23:
            initDualSprites(entity, message, time);
            return;
        case 24:
            initDualSprites(entity, message, time);
            return;
        case 25:
            handleTouchEvent(entity, message, time, data);
            return;
        case 26:
            handleActivateEvent(entity, message, time, data);
            return;
        case 27:
            handleLinkStep(entity, message, time, data);
            return;
        case 29:
            initDualSprites(entity, message, time);
            return;
        case 30:
            initDualSpritesAlt(entity, message, time);
            return;
        case 32:
            setSpriteState(entity, time);
            return;
        case 34:
            drawIndexedImage(entity, data);
            return;
        case 35:
            initPairOne(entity, message, time);
            return;
        case 37:
            clearHighFlags(entity);
            return;
        case 41:
            initOptionState(entity, time);
            return;
        case 42:
            moveEntity(entity, message, time);
            return;
        case 43:
            drawSmallImage(entity, data);
            return;
        case 44:
            detachPiece(entity);
            return;
        case 46:
            handleCommandCase(entity, message, time, data);
            return;
        case 47:
            initEntityPair(entity, message, time);
            return;
        case 48:
            handleMovePhase(entity, message, time, data);
            return;
        case 49:
            copyStateToBoard(entity);
            return;
        case 51:
            applyEntityOffset(entity, message, time);
            return;
        case 52:
            paintSprite(entity, data);
            return;
        case 53:
            handleEvent(entity, message, time, data);
            return;
        case 54:
            applyAction(entity);
            return;
        case 55:
            advanceSprite(entity, message, time);
            return;
        case 56:
            drawTileFrame(entity, data);
            return;
        case 57:
            clearChildren(entity);
            return;
        case 59:
            applyIfFlagged(entity, message, time);
            return;
        case 60:
            moveInSegments(entity, message, time, data);
            return;
        case 61:
            drawPieceInfo(entity, data);
            return;
        case 63:
            routeMessage(entity, message, time, data);
            return;
        case 64:
            initWithFrameSprites(entity, message, time);
            return;
        case 65:
            handleLinkStep(entity, message, time, data);
            break;
        default:
            break;
        }
    }

    // Runs the state handler of the given script.
    public final void onSpriteEvent(byte script, Entity entity, int state, int time) throws IOException {
        // Unlisted scripts are ignored. Script 2 applies the given state directly with setState,
        // and scripts 15, 22, 23, 25, 26, 33, 64, 65 and 66 run the local helpers defined above.
        // Besides script 2, only scripts 0, 1, 3, 6, 7, 37 and 47 pass the state on.
        switch(script) {
        case 0:
            setFlagOn(entity, state);
            return;
        case 1:
            setFlagOff(entity, state);
            return;
        case 2:
            enterState(entity, state, time);
            return;
        case 3:
            dispatchPacked(entity, state);
            return;
        case 4:
            requestReload(entity);
            return;
        case 5:
            requestPause(entity);
            return;
        case 6:
            advanceCounterTwo(entity, state, time);
            return;
        case 7:
            advanceCounterThree(entity, state, time);
            return;
        case 9:
            requestPauseAgain(entity);
            return;
        case 10:
            requestWorldMap(entity);
            return;
        case 11:
            resetWeights(entity);
            return;
        case 12:
            activatePieceById(entity, time);
            return;
        case 13:
            advanceWithFallback(entity, time);
            return;
        case 14:
            setTargetAndAdvance(entity, time);
            return;
        case 15:
            markFlag17(entity);
            return;
        case 16:
            advanceSeven(entity, time);
            return;
        case 17:
            advanceSevenAlt(entity, time);
            return;
        case 18:
            selectAndRecord(entity, time);
            return;
        case 19:
            advanceBestPiece(entity, time);
            return;
        case 20:
            runZPhase(entity, time);
            return;
        case 21:
            runZPhaseAndStop(entity, time);
            return;
        case 22:
            markFlag19(entity);
            return;
        case 23:
            markFlag23(entity);
            return;
        case 24:
            advanceIfFlagB(entity, time);
            return;
        case 25:
            markFlag24(entity);
            return;
        case 26:
            markFlag21(entity);
            return;
        case 27:
            checkCompletionFlag(entity);
            return;
        case 28:
            advanceUnlessFlag82(entity, time);
            return;
        case 29:
            applyCostStep(entity, time);
            return;
        case 30:
            applyCostStepAndStop(entity, time);
            return;
        case 31:
            advanceFlagFive(entity, time);
            return;
        case 32:
            requestReloadAlt(entity);
            return;
        case 33:
            markFlag22(entity);
            return;
        case 34:
            resetAndAdvanceFrom(entity, time);
            return;
        case 35:
            resetTo(entity, time);
            return;
        case 36:
            setBoardFour(entity);
            return;
        case 37:
            removeSlotAndAdvance(entity, state, time);
            return;
        case 38:
            enableBoostOne(entity);
            return;
        case 39:
            resetToAndEnd(entity, time);
            return;
        case 40:
            enableBoostTwo(entity);
            return;
        case 41:
            refreshLinkedPieces(entity, time);
            return;
        case 42:
            enableBoostThree(entity);
            return;
        case 43:
            enableBoostFour(entity);
            return;
        case 44:
            enableBoostFive(entity);
            return;
        case 45:
            enableBoostSix(entity);
            return;
        case 46:
            refillHealth(entity);
            return;
        case 47:
            buildWireMessage(entity, state, time);
            return;
        case 48:
            advancePieceMerge(entity, time);
            return;
        case 49:
            advanceMergeSecond(entity, time);
            return;
        case 50:
            advanceMergeThird(entity, time);
            return;
        case 51:
            activateBoostOne(entity, time);
            return;
        case 52:
            activateBoostTwo(entity, time);
            return;
        case 53:
            checkTriggerSet(entity);
            return;
        case 54:
            setThreeCounters(entity);
            return;
        case 55:
            resetToZero(entity);
            return;
        case 56:
            setTypeEightCounters(entity);
            return;
        case 57:
            setNumberSixCounters(entity);
            return;
        case 58:
            setBoardThree(entity, time);
            return;
        case 59:
            setTwoStepCounters(entity);
            return;
        case 60:
            advanceLinkedPieceAlt(entity, time);
            return;
        case 61:
            advanceSpecialPiece(entity);
            return;
        case 62:
            setDelayedCounters(entity);
            return;
        case 63:
            setDoubleCounter(entity);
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
            setSingleCounter(entity);
            return;
        case 68:
            triggerStateIfAllowed(entity, time);
            return;
        case 69:
            startShake(entity, time);
            break;
        default:
            break;
        }
    }

    /**
     * Runs when the board is paused. It clears param 15 of the active piece and active, and
     * when flagAT is set it also triggers the piece from findNextOfType(-869587791, null) and
     * updates the view. It does nothing while there is no active piece.
     */
    private void flushPendingState() throws IOException {
        if (this.activePiece == null) {
            return;
        }
        this.activePiece.setParam(15, 0);
        this.active = false;
        if (this.flagAT) {
            enterState(this.findNextOfType(-869587791, null), 0, this.time);
            this.startAction(false);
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
    public final void paintLevel(Renderer g) throws IOException {
        // currentPhase stays -1 from unloadLevel or resetState until load step 8, so nothing is
        // drawn while no level is loaded.
        if (this.currentPhase != -1) {
            super.render(g);
        }
    }

    /**
     * Add amount to the given counter slot (slot 29 also feeds slot 30) and show
     * the change on screen 1001 for slots 29, 31 and 32.
     */
    public final void addToLabel(int amount, int slot) {
        // The screen is fetched before the zero check. A zero amount changes no slot and shows no
        // effect.
        MediaScreen screen = (MediaScreen) this.host.findNode(1001);
        if (amount == 0) {
            return;
        }
        setLabel(slot, this.getLabelIndex(slot) + amount);
        // Slot 29 is mirrored into slot 30. For example, amount 5 with slot 29 at 10 and slot 30
        // at 3 leaves them at 15 and 8.
        if (slot == 29) {
            setLabel(30, this.getLabelIndex(30) + amount);
        }
        // Slots 29, 32 and 31 map to effect kinds 3, 1 and 2. Any other slot changes without an
        // effect, and so does every slot when screen 1001 is absent.
        if (screen != null) {
            switch (slot) {
                case 29:
                    screen.addPopup(3, amount, this.time);
                    break;
                case 32:
                    screen.addPopup(1, amount, this.time);
                    break;
                case 31:
                    screen.addPopup(2, amount, this.time);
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
    private void queueTickerText(int value) {
        // The scan starts at the read pointer and wraps with & 7, so tickerQueueHead 6 checks slots 6, 7,
        // 0, 1 and so on; -1 marks a free slot. When all eight slots are taken the value is not
        // stored.
        int p = this.tickerQueueHead;
        for (int i = 0; i < 8; i++) {
            if (this.tickerQueue[p] == -1) {
                this.tickerQueue[p] = value;
                return;
            }
            ++p;
            p &= 7;
        }
    }

    /**
     * Clear the value at the read pointer and advance it.
     */
    public final void dropTickerText() {
        // Freeing the slot before moving on lets queueTickerText reuse it. The & 7 wraps index 7 back
        // to 0.
        this.tickerQueue[this.tickerQueueHead] = -1;
        ++this.tickerQueueHead;
        this.tickerQueueHead &= 7;
    }

    /**
     * Read value at read pointer.
     */
    public final int peekTickerText() {
        // Returns -1 when the slot at the read pointer is empty.
        return this.tickerQueue[this.tickerQueueHead];
    }

    /**
     * Start a new game in the given slot under the given player name.
     */
    public final void startNamedGame(int slot, String name) throws IOException {
        // unloadLevel does not read its argument, so -2 only stands as passed; any loaded level is
        // torn down here.
        this.unloadLevel(-2);
        // playerName is written with writeUTF on every save, so it must not be null by then.
        this.playerName = new String(name);
        this.currentSlot = slot;
        this.resetState();
        // The record is written from the freshly reset state, before the level data from stream
        // (186, 3) is applied to it.
        this.saveSlot(this.currentSlot);
        DataInputStream stream = super.openPackEntry(186, 3);
        this.readLabels(stream);
        this.clearBits();
        this.setLabel(1, 2177);
        this.setStage(-1);
        this.loadRequest = 19;
        this.levelReady = false;
        this.loadSpawnPoint = 0;
        this.newGame = true;
        // With loadStep at 0, the next runLoadStep call begins at step 0.
        this.loadStep = 0;
        this.host.showLoading(GameCanvas.getText(176));
    }

    /**
     * Load the save in the given slot.
     */
    public final void loadSlot(int slotId, boolean fieldsOnly) throws IOException {
        // The current level is unloaded before the record load starts, so no stale pieces remain
        // when readFields runs.
        this.unloadLevel(-2);

        this.currentSlot = slotId;
        // When fieldsOnly is set, readFields stops after reading the fields: it neither replays the
        // level load nor switches screens.
        this.loadFieldsOnly = fieldsOnly;

        // Slot -1 uses the autosave record with mode 2, and numbered slots use tc2_<slot>.vvv with
        // mode 1. These are the same names saveSlot writes.
        if (slotId == -1) {
            this.host.loadRecord("tc2_autosave.vvv", 2);
        } else {
            String fileName = new StringBuffer().append("tc2_").append(slotId).append(".vvv").toString();
            this.host.loadRecord(fileName, 1);
        }
    }

    // =========================================================================
    // Save/Load
    // =========================================================================

    public final void readState(DataInputStream is) throws IOException {
        // Both read entry points pass loadFieldsOnly, as set by loadSlot, through to readFields.
        this.readFields(is, this.loadFieldsOnly);
    }

    public final void writeState(DataOutputStream os) throws IOException {
        // Writes without the level block: no piece indexes or camera fields, and save receives
        // false.
        this.writeFields(os, false);
    }

    public final void readStateWithLevel(DataInputStream is) throws IOException {
        // Reads the same format as readState; whether a level block is present is taken from the
        // stream itself.
        this.readFields(is, this.loadFieldsOnly);
    }

    public final void writeStateWithLevel(DataOutputStream os) throws IOException {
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
            this.host.saveRecord("tc2_autosave.vvv", true, 2);
        } else {
            String fileName = new StringBuffer().append("tc2_").append(slotId).append(".vvv").toString();
            this.host.saveRecord(fileName, true, 1);
        }
    }

    /**
     * Check if a save file slot exists.
     */
    public final boolean slotExists(int slot) {
        // Uses the same slot-to-name rule as saveSlot; -1 selects the autosave record.
        String fileName;
        if (slot == -1) {
            fileName = "tc2_autosave.vvv";
        } else {
            fileName = new StringBuffer().append("tc2_").append(slot).append(".vvv").toString();
        }
        return GameCanvas.recordExists(fileName, false);
    }

    /**
     * Delete a save file slot.
     */
    public final void deleteSlot(int slot) {
        // Uses the same slot-to-name rule as saveSlot, so deleting slot n removes what saveSlot(n)
        // wrote.
        String fileName;
        if (slot == -1) {
            fileName = "tc2_autosave.vvv";
        } else {
            fileName = new StringBuffer().append("tc2_").append(slot).append(".vvv").toString();
        }
        GameCanvas.deleteRecord(fileName);
    }

    public final void requestLevel(int level, int spawnPoint) {
        // pendingLevel is written to and read from saves, while pendingSpawnPoint is not saved.
        this.pendingLevel = level;
        this.pendingSpawnPoint = spawnPoint;
    }

    private void requestWorldMap() {
        // worldMapRequested is saved with the game and cleared by resetState and openWorldMap.
        this.worldMapRequested = true;
    }

    // =========================================================================
    // Level info getters
    // =========================================================================

    private int getRowSlot(int row) {
        // Indexed by level row, like getRowNameId.
        return this.levelInfos[row].slot;
    }

    public final int getTileId(int slot) {
        // Indexed by one of the three tile entries; returns -1 when that entry is free.
        return this.tileIds[slot];
    }

    public final int getRowNameId(int row) {
        // Indexed by a level row, unlike getTileId and getTileVariant, which take one of the three
        // tile entries.
        return this.levelInfos[row].nameId;
    }

    public final int getTileVariant(int slot) {
        // Returns the variant held by the given tile entry, or -1 when the entry is free.
        return this.tileVariants[slot];
    }

    public final boolean isActionMenuOpen() {
        // -1 means the action selection is closed; resetState and unloadLevel both set it.
        return this.actionCode != -1;
    }

    public final void closeActionMenu() {
        this.actionCode = -1;
    }

    /**
     * Count the level table rows, starting at the sum of slots 6, 4 and 5,
     * whose threshold is reached by slot 29.
     */
    public final int countFreeCrewPoints() {
        // Counts consecutive rows only. The scan stops at the first row whose threshold is above
        // slot 29.
        int levels = 0;
        int slot6Level = this.getLabelIndex(6);
        int slot4Level = this.getLabelIndex(4);
        int slot5Level = this.getLabelIndex(5);
        // For example, slots 6, 4 and 5 at 2, 3 and 1 start the scan at row 6. With slot 29 at 40
        // and rows 6, 7 and 8 at thresholds 30, 40 and 55, the result is 2.
        int row = slot6Level + slot4Level + slot5Level;
        int slot29 = this.getLabelIndex(29);
        // The bound of 15 is checked first, so row 15 and beyond are never read; a start of 15 or
        // more returns 0.
        while (row < 15 && this.levelTable[row][1] <= slot29) {
            row++;
            levels++;
        }
        return levels;
    }

    public final void clearBlocked() {
        // isBlocked makes readFields switch to screen 1002 after a load; openWorldMap sets it.
        this.isBlocked = false;
    }

    /**
     * Clear all pending screen flags.
     */
    public final void clearFlags() {
        // isBlocked is left alone here; clearBlocked clears it separately.
        this.finished = false;
        this.flagAB = false;
        this.flagAC = false;
        this.flagAD = false;
        this.flagZ = false;
        this.shake = false;
        this.strafePending = false;
        this.slowPending = false;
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
                if (this.isCheatOn(0)) {
                    this.cheatBits &= -2;
                } else {
                    this.cheatBits |= 1;
                }
                break;
            case 66567:
                if (this.isCheatOn(1)) {
                    this.cheatBits &= -3;
                } else {
                    this.cheatBits |= 2;
                }
                break;
            case 131586:
                if (this.isCheatOn(2)) {
                    this.cheatBits &= -5;
                } else {
                    this.cheatBits |= 4;
                }
                break;
            case 67593:
                this.setLabel(1, -1);
                if (this.activePiece != null) {
                    this.activePiece.setParam(5, -1);
                }
                break;
            case 66307:
                // Grants items 0, 1 and 2 five times each, and only while an active piece exists.
                if (this.activePiece != null) {
                    for (int g = 0; g < 3; ++g) {
                        for (int t = 0; t < 5; ++t) {
                            this.raiseCrewLevel(g);
                        }
                    }
                }
                break;
            case 66822:
                // Copies getCooldown(1) to getCooldown(10) into slots 9 to 18 and, when there is
                // an active piece, into its params 27 to 36.
                for (int i = 1; i < 11; ++i) {
                    this.setLabel(8 + i, this.getCooldown(i));
                    if (this.activePiece != null) {
                        this.activePiece.setParam(26 + i, this.getCooldown(i));
                    }
                }
                break;
            default:
                break;
        }
    }

    private boolean isCheatOn(int id) {
        // Shift binds tighter than &, so this tests bit id; id 2, for example, tests mask 4.
        return (this.cheatBits & 1 << id) != 0;
    }

    private void showPauseScreen() throws IOException {
        // Screen 1001 must be present, because the result is used with no null check.
        MediaScreen screen = (MediaScreen) this.host.findNode(1001);
        screen.showPause();
    }

    /**
     * Reset all game state.
     */
    private void resetState() {
        this.activePiece = null;
        this.interactionTarget = null;
        // All eight board slots and all three tile entries are cleared, so openWorldMap sees every
        // tile entry as free.
        for (int i = 0; i < 8; ++i) {
            this.boardSlots[i] = null;
        }
        for (int i = 0; i < 3; ++i) {
            this.tileIds[i] = -1;
            this.tileVariants[i] = -1;
        }
        this.fresh = true;
        this.savedAt = 0L;
        this.actionCode = -1;
        // phase keeps this start value until load step 3 copies the first loadingLevel into it.
        this.previousLevel = -8767421;
        this.phase = -8767421;
        this.pendingLevel = -8767421;
        this.dropKeysRequested = false;
        this.isBlocked = false;
        this.finished = false;
        this.shake = false;
        this.flagAB = false;
        this.flagAC = false;
        this.flagAD = false;
        this.flagZ = false;
        this.worldMapRequested = false;
        // A currentPhase of -1 means no level is loaded, so paintLevel draws nothing and unloadLevel
        // skips its teardown.
        this.currentPhase = -1;
        this.currentStage = -1;
        this.lastTileId = -1;
        this.messageUntil = 0;
        this.wonBannerUntil = 0;
        this.lostBannerUntil = 0;
        this.cheatBits = 0;
        this.active = false;
        this.reloadRequested = false;
        this.pauseRequested = false;
        this.strafePending = false;
        this.slowPending = false;
    }

    /**
     * Leaves a won level for the world map: picks a random tile id and a distinct random variant,
     * then saves.
     */
    private void openWorldMap() throws IOException {
        // The host is kept aside for the screen switch at the end.
        Host host = this.host;
        this.worldMapRequested = false;
        this.isBlocked = true;
        this.fresh = false;
        this.unloadLevel(-1);
        // A tile entry is filled only when checkPassable((byte) 100) holds and the randomly
        // chosen one of the three entries is free. Otherwise this call adds nothing.
        if (this.checkPassable((byte) 100)) {
            int entry = this.host.nextRandom(3);
            if (this.tileIds[entry] == -1) {
                // The stored value is later used as an index into levelInfos by a load of a negative
                // level.
                this.tileIds[entry] = this.host.nextRandom(52);
                boolean duplicate = true;
                // Redraws the variant until it differs from the other two entries' variants. For
                // example, with the others at 4 and 11, a draw of 4 is rejected and drawn again.
                while (duplicate) {
                    duplicate = false;
                    this.tileVariants[entry] = this.host.nextRandom(20);
                    for (int other = 0; other < 3; ++other) {
                        if (other == entry) continue;
                        if (this.tileVariants[entry] == this.tileVariants[other]) {
                            duplicate = true;
                            break;
                        }
                    }
                }
                // Flag 33 + variant stays set while the entry is held; load step 5 clears the same
                // flag when the entry is spent.
                this.setFlag(33 + this.tileVariants[entry], true);
            }
        }
        // The game is saved before the switch to screen 1002, which readFields also opens when
        // isBlocked is set.
        this.saveSlot(this.currentSlot);
        host.pushScreen(1002, true, 0);
    }

    // =========================================================================
    // Level load state machine
    // =========================================================================

    /**
     * Run one step of the level load and return the progress percentage;
     * 100 means the load is complete.
     */
    private int runLoadStep(int level, int spawnPoint, boolean isNewGame) throws IOException {
        // loadStep selects the step and each step advances it, so the caller loops until the
        // result is 100. readFields does this after setting loadStep to 0. The results rise
        // as 10, 20, 25, 40, 60, 60, 70, 75 and 100.
        switch (this.loadStep) {
            case 0: {
                this.units.removeAllElements();

                this.loadEntry = level;
                this.loadingLevel = this.loadEntry;
                this.fromTileEntry = false;
                this.resetPopups = true;
                this.flagAT = false;
                // A negative level encodes a tile entry. ~level gives the entry, so -1 means entry 0
                // and -3 means entry 2, and the level is taken from that entry's level row.
                if (this.loadEntry < 0) {
                    this.loadEntry ^= 0xFFFFFFFF;
                    this.fromTileEntry = true;
                    this.loadingLevel = this.levelInfos[this.tileIds[this.loadEntry]].level;
                }
                // The ring buffer is emptied by putting -1 in every slot, and the read pointer
                // returns to 0.
                for (int i = 0; i < 8; ++i) {
                    this.tickerQueue[i] = -1;
                }
                this.tickerQueueHead = 0;
                this.tickerShownAt = -1;
                this.tickerMode = 2;
                this.hideTicker = true;

                ++this.loadStep;
                return 10;
            }
            case 1: {
                DataInputStream mapFile = null;
                try {
                    // Levels 10 and up come from stream group 187 at index level - 10, and lower
                    // levels from group 186 at index 4 + level. Level 12 reads (187, 2), for
                    // example, and level 3 reads (186, 7).
                    if (this.loadingLevel >= 10) {
                        mapFile = super.openPackEntry(187, 0 + this.loadingLevel - 10);
                    } else {
                        mapFile = super.openPackEntry(186, 4 + this.loadingLevel);
                    }
                    super.loadMap(mapFile, isNewGame);
                } finally {
                    // The stream is closed even when loadMap throws.
                    GameCanvas.closeQuietly(mapFile);
                }
                ++this.loadStep;
                return 20;
            }
            case 2: {
                // For a restored game, steps 3 to 7 are skipped and the load goes straight to
                // collecting entities; readFields takes this path.
                if (!isNewGame) {
                    this.loadStep = 8;
                    return 75;
                }
                ++this.loadStep;
                return 25;
            }
            case 3: {
                this.shakeUntil = 0;
                // The previous level moves to previousLevel before phase takes the new one.
                this.previousLevel = this.phase;
                this.phase = this.loadingLevel;
                this.activePiece = this.findNextOfType(-869587791, null);
                ++this.loadStep;
                return 40;
            }
            case 4: {
                // When no piece of that type exists yet, a spawn template chosen by spawnPoint 0
                // or 1 is looked up. If there is none, the load falls back to
                // findNextOfType(1422597005, null), and a new piece is built at that entity's cell.
                if (this.activePiece == null) {
                    int spawnKey = 0;
                    switch (spawnPoint) {
                        default:
                            break;
                        case 0:
                            spawnKey = 1422597005;
                            break;
                        case 1:
                            spawnKey = -239310022;
                    }
                    Entity spawn = null;
                    if (spawnKey != 0) {
                        spawn = this.findSpriteByKey(spawnKey);
                    }
                    if (spawn == null) {
                        spawn = this.findNextOfType(1422597005, null);
                    }
                    // Build a lead entity record at the spawn entity's cell
                    ByteArrayOutputStream abaos = new ByteArrayOutputStream();
                    DataOutputStream ados = new DataOutputStream(abaos);
                    // Record layout: type, an int 0, column and row bytes, then two zero bytes.
                    // spawnBoardSlots uses the same layout for type 856764515.
                    ados.writeInt(-869587791);
                    ados.writeInt(0);
                    ados.writeByte(spawn.tileCol);      // col
                    ados.writeByte(spawn.tileRow);      // row
                    ados.writeByte(0);
                    ados.writeByte(0);
                    ByteArrayInputStream abais = new ByteArrayInputStream(abaos.toByteArray());
                    DataInputStream adis = new DataInputStream(abais);
                    this.activePiece = this.loadSprite(adis, 0);
                }
                ++this.loadStep;
                return 60;
            }
            case 5: {
                // A defeat load spends its tile entry. The level row becomes lastTileId, that
                // row's board slots are spawned, and the entry and its variant flag are cleared so
                // the entry cannot be used again.
                if (this.fromTileEntry) {
                    this.lastTileId = this.tileIds[this.loadEntry];
                    this.spawnBoardSlots(this.tileIds[this.loadEntry]);
                    this.tileIds[this.loadEntry] = -1;
                    this.setFlag(33 + this.tileVariants[this.loadEntry], false);
                    this.tileVariants[this.loadEntry] = -1;
                }
                this.refreshRegions(this.activePiece);
                this.setAnchor(this.activePiece);
                // cameraX and cameraY record the active piece's position after refreshRegions has
                // updated it.
                this.cameraX = this.activePiece.getPosX();
                this.cameraY = this.activePiece.getPosY();
                this.updateCamera(this.activePiece, 0, 0);
                ++this.loadStep;
                return 60;
            }
            case 6: {
                // Reads lastTileId, which step 5 sets, so this step must follow step 5 within the
                // same load.
                if (this.fromTileEntry) {
                    this.dispatchByte(this.findNextOfType(886354394, null), this.levelInfos[this.lastTileId].sequence, 0);
                }
                ++this.loadStep;
                return 70;
            }
            case 7: {
                // Only the listed levels run extra setup; any other level passes straight to step
                // 8.
                switch (this.loadingLevel) {
                    default:
                        break;
                    case 0:
                        this.setupTurnActions();
                        break;
                    case 3:
                        this.selectTurnAction();
                        break;
                    case 11:
                        this.spawnActionSprite();
                        break;
                    case 12:
                        this.spawnHelperSprite();
                        break;
                    case 13:
                        this.initPieceSprites();
                        break;
                    case 16:
                        this.finishTurn();
                        break;
                    case 17:
                        this.beginLevelStep();
                        break;
                    case 18:
                        this.sendLevelCommands();
                        break;
                    case 19:
                        this.prepareMove();
                        break;
                    case 20:
                        this.refreshCursor();
                        break;
                    case 21:
                        this.setInitialValues();
                        break;
                    case 22:
                        this.setDefaultCommand();
                }
                ++this.loadStep;
                return 75;
            }
            case 8: {
                // Walks every region's piece layout and records each special-kind piece;
                // units.contains keeps duplicates out.
                ListNode regionNode = this.regionList.head;
                while (regionNode != null) {
                    PieceList pieces = (PieceList) regionNode;
                    ListNode pieceNode = pieces.entities.head;
                    while (pieceNode != null) {
                        Entity piece = (Entity) pieceNode;
                        if (Board.isSpecialKind(piece) && !this.units.contains(piece)) {
                            this.units.addElement(piece);
                        }
                        pieceNode = pieceNode.next;
                    }
                    regionNode = regionNode.next;
                }
                // Setting currentPhase marks the level as loaded, which turns on rendering in
                // paintLevel and teardown in unloadLevel.
                this.currentPhase = this.loadingLevel;
                ++this.loadStep;
                return 100;
            }
        }
        // Reached when loadStep is past step 8, or -1 as readFields leaves it, so a finished
        // load keeps reporting 100.
        return 100;
    }

    /**
     * Unload the current level, if any, and clear the collected entities.
     */
    private void unloadLevel(int nextLevel) throws IOException {
        // Teardown runs only when a level is loaded. Levels 10 and 17 first release their own
        // data.
        if (this.currentPhase != -1) {
            switch (this.currentPhase) {
                case 10: {
                    this.setIdleFlag();
                    break;
                }
                case 17: {
                    this.resetIfState8();
                }
            }
            this.finishMove();
            this.activePiece = null;
            this.lastAttacker = null;
            this.interactionTarget = null;
            for (int j = 0; j < 8; ++j) {
                this.boardSlots[j] = null;
            }
            this.actionCode = -1;
            this.currentPhase = -1;
            this.messageUntil = 0;
            this.wonBannerUntil = 0;
            this.lostBannerUntil = 0;
            super.reset();
        }
        // units is emptied even when no level was loaded.
        this.units.removeAllElements();
    }

    // =========================================================================
    // Level tile placement / checking
    // =========================================================================

    /**
     * Spawn the board slot entities of a level row on free cells.
     */
    private void spawnBoardSlots(int index) throws IOException {
        // Each of the eight slots is filled from the level row; a type of 0 spawns nothing for
        // that slot.
        for (int slot = 0; slot < 8; ++slot) {
            int type = this.levelInfos[index].slotTypes[slot];
            if (type == 0) continue;

            Entity p = null;
            boolean blocked = true;
            byte xPos = 0;
            byte yPos = 0;
            // Calls findNextOfType with the previous candidate again until one stands on a cell
            // that isBlocked reports as free.
            while (blocked) {
                p = this.findNextOfType(this.levelInfos[index].markerType, p);
                xPos = p.tileCol;
                yPos = p.tileRow;
                blocked = this.isBlocked(xPos, yPos);
            }
            ByteArrayOutputStream abaos = new ByteArrayOutputStream();
            DataOutputStream ados = new DataOutputStream(abaos);
            ados.writeInt(type);
            ados.writeInt(0);
            ados.writeByte(xPos);
            ados.writeByte(yPos);
            // Types other than 856764515 get a byte 3 and three groups, each ending in this slot's
            // number, then a 0 byte. Type 856764515 gets two 0 bytes instead.
            if (type != 856764515) {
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
            // param 69 set to 16 or 73, depending on nextRandom(2).
            this.boardSlots[slot].setParam(79, this.levelInfos[index].slotTeams[slot]);
            if (type == 856764515) {
                this.boardSlots[slot].setParam(69, this.host.nextRandom(2) == 0 ? 16 : 73);
            }
        }
        // Slots 22 to 24 start at 0 every time a row is placed.
        this.setLabel(22, 0);
        this.setLabel(23, 0);
        this.setLabel(24, 0);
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
        int roundOver = 0;
        int success = 1;
        // A live 856764515 slot whose param 3 is at -500 or below ends the round as lost; param 3
        // at -520 is one such case.
        for (int i = 0; i < 8; ++i) {
            if (this.boardSlots[i] != null && this.boardSlots[i].definition.id == 856764515 && this.boardSlots[i].getParam(3) <= -500) {
                roundOver = 1;
                success = 0;
                break;
            }
        }
        if (roundOver == 0) {
            roundOver = 1;
            // Otherwise the round is won only when every other slot with param 3 above -500 has a
            // non-zero param 66. Empty slots and slots at or below -500 do not hold it back.
            for (int i = 0; i < 8; ++i) {
                if (this.boardSlots[i] != null && this.boardSlots[i].definition.id != 856764515 && this.boardSlots[i].getParam(3) > -500 && this.boardSlots[i].getParam(66) == 0) {
                    roundOver = 0;
                    break;
                }
            }
        }
        if (roundOver != 0) {
            if (success != 0) {
                this.setLabel(36, this.getLabelIndex(36) + 1);
                this.wonBannerUntil = time + 4000;
                Entity p = null;
                // Visits every piece of type 856764515 until findNextOfType returns null, skipping
                // pieces whose param 8 is 5.
                while ((p = this.findNextOfType(856764515, p)) != null) {
                    if (p.getParam(8) != 5) {
                        this.handleCommand(p, 0, time);
                        p.setParam(69, this.host.nextRandom(3) + 74);
                    }
                }
                // Slot 42 counts down wins. The win that takes it from 1 to 0 sets the tile flag
                // in slot 43 when that value is not negative, and runs the action in slot 44 on
                // piece 986060119. A slot 42 that starts at 0 never counts.
                int remaining = this.getLabelIndex(42);
                if (remaining > 0) {
                    --remaining;
                    this.setLabel(42, remaining);
                    if (remaining == 0) {
                        int flag = this.getLabelIndex(43);
                        int action = this.getLabelIndex(44);
                        if (flag >= 0) {
                            this.setFlag(flag, true);
                        }
                        this.selectSprite(this.findNextOfType(986060119, null), (byte) action, 0, this.time);
                    }
                }
            } else {
                this.lostBannerUntil = time + 4000;
                this.setLabel(37, this.getLabelIndex(37) + 1);
            }
            // Clearing lastTileId ends the round, so later calls return at once.
            this.lastTileId = -1;
        }
    }

    // =========================================================================
    // Save/Load
    // =========================================================================

    // withLevel: also write the piece ids and camera fields
    private void writeFields(DataOutputStream os, boolean withLevel) throws IOException {
        // The current wall-clock time in milliseconds replaces savedAt and is saved with the
        // state.
        this.savedAt = Calendar.getInstance().getTime().getTime();
        // readFields reads these two shorts and discards them.
        os.writeShort(5716);
        os.writeShort(38);

        os.writeBoolean(this.fresh);
        os.writeLong(this.savedAt);
        os.writeInt(this.currentSlot);
        // The withLevel flag is stored so that readFields knows whether the piece and camera block
        // follows.
        os.writeBoolean(withLevel);
        os.writeUTF(this.playerName);
        if (withLevel) {
            // activePiece must be non-null when withLevel is set. Missing secondary or board slot
            // pieces are written as -1.
            os.writeInt(this.activePiece.index);
            if (this.interactionTarget != null) {
                os.writeInt(this.interactionTarget.index);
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
            os.writeInt(this.shakeUntil);
            os.writeInt(this.cameraX);
            os.writeInt(this.cameraY);
            os.writeInt(this.actionMask);
        }
        os.writeBoolean(this.isBlocked);
        os.writeBoolean(this.finished);
        os.writeBoolean(this.flagAB);
        os.writeBoolean(this.flagAC);
        os.writeBoolean(this.flagAD);
        os.writeBoolean(this.flagZ);
        os.writeInt(this.previousLevel);
        os.writeInt(this.phase);
        os.writeInt(this.pendingLevel);

        os.writeInt(this.currentPhase);
        os.writeInt(this.currentStage);
        os.writeBoolean(this.worldMapRequested);
        os.writeBoolean(this.dropKeysRequested);
        // Each tickerQueue value is written as a short, so it must fit in 16 bits; readShort
        // sign-extends, so -1 comes back unchanged.
        for (int i = 0; i < 8; ++i) {
            os.writeShort(this.tickerQueue[i]);
        }
        os.writeByte(this.tickerQueueHead);
        os.writeInt(this.tickerShownAt);
        os.writeByte(this.tickerMode);
        for (int i = 0; i < 3; ++i) {
            os.writeInt(this.tileIds[i]);
            os.writeInt(this.tileVariants[i]);
        }
        os.writeInt(this.lastTileId);
        os.writeInt(this.messageUntil);
        os.writeInt(this.wonBannerUntil);
        os.writeInt(this.lostBannerUntil);
        // The field order must match readFields exactly, with the map data last.
        super.save(os, withLevel);
    }

    // fieldsOnly: only read the fields, without rebuilding the level
    private void readFields(DataInputStream is, boolean fieldsOnly) throws IOException {
        // These locals hold the saved piece indexes until restore has rebuilt the pieces they
        // refer to.
        int activeIndex = 0;
        int targetIndex = 0;
        int[] slotIndexes = new int[8];
        int i = 0;
        boolean hasLevel = false;

        is.readUnsignedShort(); // version
        is.readUnsignedShort();
        this.fresh = is.readBoolean();
        this.savedAt = is.readLong();
        this.currentSlot = is.readInt();
        // hasLevel is the withLevel flag written by writeFields. It tells whether piece indexes were
        // saved and whether the level is rebuilt below.
        hasLevel = is.readBoolean();
        this.playerName = is.readUTF();
        if (hasLevel) {
            activeIndex = is.readInt();
            targetIndex = is.readInt();
            for (i = 0; i < 8; ++i) {
                slotIndexes[i] = is.readInt();
            }
            this.shakeUntil = is.readInt();
            this.cameraX = is.readInt();
            this.cameraY = is.readInt();
            this.actionMask = is.readInt();
        }
        this.isBlocked = is.readBoolean();
        this.finished = is.readBoolean();
        this.flagAB = is.readBoolean();
        this.flagAC = is.readBoolean();
        this.flagAD = is.readBoolean();
        this.flagZ = is.readBoolean();
        this.previousLevel = is.readInt();
        this.phase = is.readInt();
        this.pendingLevel = is.readInt();
        this.currentPhase = is.readInt();
        this.currentStage = is.readInt();
        this.worldMapRequested = is.readBoolean();
        this.dropKeysRequested = is.readBoolean();
        for (i = 0; i < 8; ++i) {
            this.tickerQueue[i] = is.readShort();
        }
        this.tickerQueueHead = is.readUnsignedByte();
        this.tickerShownAt = is.readInt();
        this.tickerMode = is.readUnsignedByte();
        for (i = 0; i < 3; ++i) {
            this.tileIds[i] = is.readInt();
            this.tileVariants[i] = is.readInt();
        }
        this.lastTileId = is.readInt();

        this.messageUntil = is.readInt();
        this.wonBannerUntil = is.readInt();
        this.lostBannerUntil = is.readInt();
        // With loadFieldsOnly set, the method returns here, before any level work or screen change.
        if (fieldsOnly) {
            return;
        }
        if (hasLevel) {
            // The saved level in phase is loaded again from step 0 with isNewGame false, so steps
            // 3 to 7 are skipped. Afterwards loadStep is -1, for which runLoadStep returns
            // 100 at once.
            this.currentPhase = -1;
            this.loadStep = 0;
            for (int res = 0; res != 100; res = this.runLoadStep(this.phase, 0, !hasLevel)) {
            }
            this.loadStep = -1;
        }
        // The map is read after the level is rebuilt, so the saved indexes below can be resolved
        // against it.
        super.restore(is, hasLevel);
        if (hasLevel) {
            // An index of -1 leaves the active or secondary piece as it was, while a board slot
            // with -1 is set to null.
            if (activeIndex != -1) {
                this.activePiece = super.findSpriteById(activeIndex);
            }
            if (targetIndex != -1) {
                this.interactionTarget = super.findSpriteById(targetIndex);
            }
            for (i = 0; i < 8; ++i) {
                if (slotIndexes[i] != -1) {
                    this.boardSlots[i] = super.findSpriteById(slotIndexes[i]);
                    continue;
                }
                this.boardSlots[i] = null;
            }
            ListNode regionNode = this.regionList.head;
            while (regionNode != null) {
                PieceList pieces = (PieceList) regionNode;
                ListNode pieceNode = pieces.entities.head;
                while (pieceNode != null) {
                    Entity piece = (Entity) pieceNode;
                    int type = piece.definition.id;
                    // A region holding a piece of either type is closed when that piece's param 4
                    // is 0 and opened otherwise; the last such piece in the region decides.
                    if (type == -1288748182 || type == 802968516) {
                        if (piece.getParam(4) == 0) {
                            pieces.close();
                        } else {
                            pieces.open();
                        }
                    }
                    pieceNode = pieceNode.next;
                }
                regionNode = regionNode.next;
            }
            this.refreshRegions(this.activePiece);
            this.setAnchor(this.activePiece);
        }
        // The first set flag picks the screen: isBlocked switches to 1002, and finished, flagAB,
        // flagAC, flagAD and flagZ open screens 11, 12, 17, 13 and 16 with returnPending set.
        if (this.isBlocked) {
            this.host.pushScreen(1002, true, 0);
        } else if (this.finished) {
            this.host.returnPending = true;
            this.host.changeScreen(11, true, 1);
        } else if (this.flagAB) {
            this.host.returnPending = true;
            this.host.changeScreen(12, true, 1);
        } else if (this.flagAC) {
            this.host.returnPending = true;
            this.host.changeScreen(17, true, 1);
        } else if (this.flagAD) {
            this.host.returnPending = true;
            this.host.changeScreen(13, true, 1);
        } else if (this.flagZ) {
            this.host.returnPending = true;
            this.host.changeScreen(16, true, 1);
        } else {
            // With none of those flags set, a rebuilt level is paused. If the board is paused with
            // no popup, screen 1001's playback is stopped.
            if (hasLevel) {
                this.setPaused(true);
            }
            if (this.paused && this.currentSequence == null) {
                MediaScreen screen = (MediaScreen) this.host.findNode(1001);
                screen.showPause();
            }
        }
    }

    /**
     * Raise shakeUntil to now + duration if that is larger.
     */
    private void extendShake(int now, int duration) {
        // For example, now 3 and duration 4 raise shakeUntil from 5 to 7, but leave it unchanged
        // when it is already 9.
        int end = now + duration;
        if (end > this.shakeUntil) {
            this.shakeUntil = end;
        }
    }

    /**
     * Eases the camera toward the entity each tick. The target is the entity position shifted by
     * 32768 on each axis. For the entity type checked below, when active or when param 8 is 1 or
     * param 16 is nonzero, the target moves further by facing: +x for 0, -y for 1, +y for 2,
     * -x for 3. That shift is 10 units when active, otherwise a quarter of the tile width or
     * height.
     */
    private void updateCamera(Entity entity, int now, int delta) {

        int posX = entity.getPosX();
        int posY = entity.getPosY();
        int targetX = posX + 32768;
        int targetY = posY - 32768;
        if (entity.definition.id == -869587791 && (active || entity.getParam(8) == 1 || entity.getParam(16) != 0)) {
            int offsetX;
            int offsetY;
            if (active) {
                offsetX = GameCanvas.toFixed(10);
                offsetY = GameCanvas.toFixed(10);
            } else {
                offsetX = GameCanvas.toFixed(tileWidth >> 2);
                offsetY = GameCanvas.toFixed(tileHeight >> 2);
            }
            switch (entity.facing) {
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
        if (now < this.shakeUntil) {
            // Jitter goes onto the copies only. Subtracting 8192 from a draw bounded by 16384
            // centres the offset around zero.
            newX += (-8192 + this.host.nextRandom(16384));
            newY += (-8192 + this.host.nextRandom(16384));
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


        // For straight lines crossedBlocker is left as isLineClear leaves it.
        if (startX == endX || startY == endY) {
            return isLineClear(startX, startY, endX, endY);
        }


        // The cell delta is shrunk by divFixed(65536, length << 1), with length taken from pack(),
        // so each loop pass advances the sampler by a small increment.
        sampleStep.x = GameCanvas.toFixed(endX - startX);
        sampleStep.y = GameCanvas.toFixed(endY - startY);


        int length = sampleStep.length();


        sampleStep.scale(GameCanvas.divFixed(65536, length << 1));


        samplePosition.x = GameCanvas.toFixed(startX);
        samplePosition.y = GameCanvas.toFixed(startY);

        boolean crossed = false;
        crossedBlocker = false;

        while (true) {

            int cellX = GameCanvas.fromFixed(samplePosition.x);
            int cellY = GameCanvas.fromFixed(samplePosition.y);


            // Each axis advances only while its cell has not reached the end coordinate on that
            // axis. A shallow line therefore keeps sliding along its long axis after the short
            // axis arrives, and an axis with equal start and end never moves.
            if (startX > endX) {

                if (cellX > endX) {
                    samplePosition.x += sampleStep.x;
                }
            } else if (startX < endX) {

                if (cellX < endX) {
                    samplePosition.x += sampleStep.x;
                }
            }

            if (startY > endY) {

                if (cellY > endY) {
                    samplePosition.y += sampleStep.y;
                }
            } else if (startY < endY) {

                if (cellY < endY) {
                    samplePosition.y += sampleStep.y;
                }
            }

            int nextX = GameCanvas.fromFixed(samplePosition.x);
            int nextY = GameCanvas.fromFixed(samplePosition.y);


            // still inside the same cell: keep stepping
            if (cellX == nextX && cellY == nextY) {
                continue;
            }


            // Neither the start nor the end cell is tested for tiles or occupants. Reaching the
            // end adds the local crossed flag, which occupants set, to what type 13 tiles set.
            if (nextX == endX && nextY == endY) {

                crossedBlocker |= crossed;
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
     * return true. It clears crossedBlocker, then sets it either through isBlockedTile on a
     * type 13 tile or through an occupant flagged 0x40000.
     */
    private boolean isLineClear(int startX, int startY, int endX, int endY) {
        crossedBlocker = false;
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
    private boolean isSolidCell(int x, int y) {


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
     * Same test as isSolidCell for cells with bit 0x20, but without a bounds check and with a side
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
     * Completes the action recorded by startAction. selectSlot is skipped when no action is
     * recorded (actionCode -1, as when unloadLevel calls it) and when actionCode equals the piece's
     * current param 6 and is not 8, 9 or 10. For example, code 4 with param 6 equal to 4 is
     * skipped, while code 9 with param 6 equal to 9 still runs. Afterwards the pending code is
     * cleared and the board unpauses.
     */
    private void finishMove() throws IOException {
        int kind = actionCode;
        boolean callAction = kind != -1;
        if (kind == activePiece.getParam(6)) {
            if (kind == 8 || kind == 9 || kind == 10) {
                callAction = true;
            } else {
                callAction = false;
            }
        }
        if (callAction) {
            selectSlot(activePiece, kind, time);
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
        flagAT = false;
        if (resume) {

            // Example: kind 2, param 40 = 3, getClipSize(2) = 5 and param 28 = 4. The use count is
            // under the limit and stored is positive, so param 40 becomes 0, param 28 becomes 7
            // and param 52 becomes time plus getCooldown(2). With stored equal to 0 nothing
            // changes.
            int kind = piece.getParam(6);

            int used = piece.getParam(38 + kind);

            if (used == -1 || used >= getClipSize(kind)) {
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

        actionMask = piece.getParam(5);
        actionCode = piece.getParam(6);
        this.host.setSoftKeys(-1, 146);
        setPaused(true);
    }

    /**
     * Dispatches only when the entity's stamp matches, checkPassable((byte) 91) is false and
     * findNextOfType finds a target. Short-circuiting means the lookup runs only after the first
     * two tests pass.
     */
    private void tryTrigger(Entity entity, int activeIndex) throws IOException {
        Entity target;
        if (entity.stamp == -859950581 && !checkPassable((byte) 91) && (target = findNextOfType(1095923720, null)) != null) {
            dispatchByte(target, 2, activeIndex);
        }
    }

    /**
     * Each stage 0..7 owns one flag. The old stage's flag is cleared before the new one is
     * set, so currentStage must still hold the old value during the first switch. A stage
     * outside 0..7 sets no flag but is still stored.
     */
    private void setStage(int stage) throws IOException {

        switch (currentStage) {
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
        switch (stage) {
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
        currentStage = stage;
    }

    /**
     * Fills the static spriteBounds from the frame's offset tables and image size, and sets the
     * entity's tile span to the absolute value of frameOffsetY for that frame. Both an offset of
     * 20 and an offset of -6 give positive spans, 20 and 6.
     */
    private static void computeSpriteBounds(Entity entity, int frameIndex) {

        Board board = (Board) entity.world;

        spriteBounds.x = -frameOffsetX[frameIndex];
        spriteBounds.y = -frameOffsetY[frameIndex];
        spriteBounds.width = board.frameImages[frameIndex].getWidth();
        spriteBounds.height = board.frameImages[frameIndex].getHeight();


        int span = -spriteBounds.y;
        if (span < 0) {
            span = -span;
        }

        entity.setTileSpan(span);
    }

    /**
     * Same span rule as computeSpriteBounds, but the bounds come from the sprite's getClipBounds at
     * origin 0,0 instead of the frame tables.
     */
    private static void alignSpriteBottom(Entity entity, Sprite sprite) {
        sprite.getClipBounds(spriteBounds, 0, 0);

        int span = -spriteBounds.y;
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
        first.getClipBounds(spriteBounds, 0, 0);

        second.getClipBounds(secondBounds, 0, 0);
        entity.setTileSpan(-spriteBounds.y - secondBounds.y);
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
     * The table is indexed by facing, so only values 0..3 are valid. Frame 0 steps -1 column,
     * 1 steps +1 row, 2 steps -1 row and 3 steps +1 column.
     */
    private static void computeFrontTile(Entity entity) {
        byte[][] directions = new byte[][]{{-1, 0}, {0, 1}, {0, -1}, {1, 0}};
        frontCol = (byte) (entity.tileCol + directions[entity.facing][0]);
        frontRow = (byte) (entity.tileRow + directions[entity.facing][1]);
    }

    /**
     * Records the attacker as the board's lastAttacker before computing, so getLastAttacker can report
     * it afterwards. Attacker kinds not listed give 0.
     */
    private static int computeDamage(Entity attacker, Entity target) {
        Board board = (Board) attacker.world;
        board.lastAttacker = attacker;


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
        if (target.definition.id == -869587791) {

            damage >>= 1;

            switch (board.host.settings.difficulty) {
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
     * Returns whatever the entity's board last recorded as lastAttacker, which computeDamage sets
     * to the attacker.
     */
    private static Entity getLastAttacker(Entity entity) {
        Board board = (Board) entity.world;
        return board.lastAttacker;

    }

    /**
     * Flag 0x20 reacts only on a rising edge, when value is true and previous was false, and only
     * while currentPhase is 17. Each flag in the listed group drops interactionTarget when it becomes
     * true; clearing those flags has no effect, and other flags are ignored.
     */
    public final void onStateChange(int flagId, boolean value, boolean previous) throws IOException {
        switch (flagId) {
            case 0x20:
                if (currentPhase == 17 && value != previous && value) {
                    playSequences(activePiece, (byte) 0, 0, time);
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

                    interactionTarget = null;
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
        MediaScreen screen = (MediaScreen) this.host.findNode(1001);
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
     * Maps a hash id to a group and entry for openPackEntry. Each id has a fixed entry in group 188
     * or 189, and some of them match hashes used elsewhere in this class, such as the type checked
     * in updateCamera.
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


        // Ids not listed reach openPackEntry with group and entry both -1.
        return super.openPackEntry(group, entry);

    }

    /**
     * Only the low five bits decide, so bit 0x20, which isSolidCell and isBlockedTile rely on, is
     * ignored here. Every value from 0 to 31 is listed in one of the two groups.
     */
    public final boolean isSolid(byte tile) {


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
