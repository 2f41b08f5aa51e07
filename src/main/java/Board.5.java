/*
 * Implements level-specific behaviour for a tile board: entity callbacks that pick sprite frames,
 * write entity params, toggle board flags and labels, and spawn new entities. Spawning works by
 * writing a small binary record into a byte stream and handing it to loadSprite. initEntityPair
 * copies board labels into a unit's params, and copyStateToBoard writes them back by undoing the
 * same split. Static scratch offsets and rects are shared by all callers and overwritten on each
 * use. handleMovePhase keeps per-board turn and press state in hasTurn, pressActive and
 * pressStartTime across frames.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Board extends TileMap {

	/**
	 * These static scratch objects are shared by every Board, and each method that uses one
	 * overwrites it, so a value read from one holds only until the next such call.
	 */
	public static Offset   idleTableA    = new Offset();
	public static Offset   defendTable   = new Offset();
	public static Rect     checkBlock    = new Rect();
	public static Rect     showFrame     = new Rect();
	public static LevelSlot hitResult;
	public static final int flagMasks[] = {
			15728644, 8, 16, 2, 0
	};
	public static Offset   scratchPosition = new Offset();
	public static Offset   highlightPoint  = new Offset();
	public static Rect     checkExit       = new Rect();
	public static Offset   previousPosition;
	public static Offset   cursorVector;
	public static Rect     clipRect;
	public static final int FRAME_TABLE[];
	public static final int directionOffsets[][];
	public static Offset   cursorPosition;
	public static Offset   cameraPosition;
	public static Offset   floorPoint;
	public static Offset   advanceStep;
	public static Offset   exitPoint;
	public static Offset   checkGoal;
	public static Offset   clearFlags;
	public static Rect     animTimer;

	public Host              renderer;

	private static final byte frameOffsetX[], frameOffsetY[];

	public boolean           active, finished, enabled, dirty;
	public int               levelNumber, moveCount;
	public boolean           isFinished;
	public Entity            activePiece;
	public Entity            focusEntity;
	public boolean           completed;
	public boolean           locked;
	public int               phase;
	public boolean           flagged;
	public boolean           aligned;
	/**
	 * Set in handleMovePhase when flag bit 5 is seen; later calls subtract it from the current
	 * time to measure how long the press has lasted.
	 */
	public int               pressStartTime;
	public boolean           pressActive;
	/**
	 * Toggled by handleMovePhase: set when bit 9 starts a turn and cleared on the next mode-0
	 * call, which replays the step saved in param 83.
	 */
	public boolean           hasTurn;
	/**
	 * Indexed by a frame number taken from computeFacing, param 5 or param 1; the same index
	 * selects the anchor shift in frameOffsetX and frameOffsetY.
	 */
	public Image             frameImages[];

	/**
	 * One sprite per board, reused by applyEntityOffset for every entity, which resets its frame
	 * before aligning.
	 */
	public Sprite            hitSprite;
	/**
	 * tiles[i] is used together with offsetX[i], offsetY[i] and sizeX[i]; moreTiles uses the more*
	 * arrays in the same way.
	 */
	public Sprite            tiles[], moreTiles[];
	public int               offsetX[], offsetY[], sizeX[];
	public int               moreOffsetX[], moreOffsetY[], moreSize[];

	/**
	 * Marks the entity's own cell and one neighbour: the cell to the right when flipped, else the
	 * cell above. Those cells are forced true if an attached blocker sits there, and otherwise get
	 * the inverse of param 4. The diagonal cell (mx-1, my+1) always gets param 4's truth value in
	 * both branches.
	 */
	private void markTileLinks(Entity q) {
		final TileMap m = (Board) q.world;
		computeSpriteBounds(q, computeFacing(q));

		final byte mx = q.tileCol, my = q.tileRow;
		final boolean flipped = isFlipped(q);

		final boolean finishedLevel = q.getParam(4) != 0;

		if( hasBlockerAt(q, mx, my) )
			m.markCell(mx, my, true);
		else
			m.markCell(mx, my, !finishedLevel);

		if( flipped ) {
			if( hasBlockerAt(q, mx + 1, my) )
				m.markCell(mx + 1, my, true);
			else
				m.markCell(mx + 1, my, !finishedLevel);
			m.markCell(mx - 1, my + 1, finishedLevel);
		} else {
			if( hasBlockerAt(q, mx, my - 1) )
				m.markCell(mx, my - 1, true);
			else
				m.markCell(mx, my - 1, !finishedLevel);
			m.markCell(mx - 1, my + 1, finishedLevel);
		}

		// Sets the draw depth, then updateTile re-derives the tile from the position.
		q.zOffset = 40000;
		q.updateTile();
	}

	/**
	 * Walks every entity at the cell, passing the previous result back to findNextAt; the first
	 * attached entity whose type id is not one of the two excluded ids counts as a blocker.
	 */
	private static boolean hasBlockerAt(Entity q, int mx, int my) {
		final TileMap m = (Board) q.world;
		Entity p = m.findNextAt(mx, my, null);
		while( p != null ) {
			if( p.definition.typeId != -1288748182
					&& p.definition.typeId != 802968516 && p.isAttached() )
				return true;
			p = m.findNextAt(mx, my, p);
		}
		return false;
	}

	private void drawTileImage(Entity q, Object arg) {
		final Painter g = (Painter) arg;
		final Board m = (Board) q.world;
		final Image img[] = m.frameImages;
		final int frame = computeFacing(q);
		final int sx = (int) q.screenX, sy = (int) q.screenY;
		// Shifts the image by the per-frame offset so that the entity's screen point is the
		// frame's anchor, not its top-left corner.
		g.drawImage(img[frame], sx - frameOffsetX[frame], sy - frameOffsetY[frame]);
	}

	/**
	 * Ignores every type but 5; param 4 then chooses between unsealing and sealing.
	 */
	private void handleStateFive(Entity q, int type, int timeDelta) {
		if( type == 5 ) {
			final boolean backSide = q.getParam(4) != 0;
			if( backSide )
				unsealTile(q);
			else
				sealTile(q);
		}
	}

	/**
	 * param carries the tile index for the first sprite; the second sprite always uses
	 * moreTiles[1]. The total width comes from value 1, or if that is negative from half the sum
	 * of labels 4, 5 and 6. The total is split into a start half rounded down and an end
	 * remainder: a total of 7 gives 3 and 4.
	 */
	private static void initPairSprites(Entity q, int type, int timeDelta, Object param) throws IOException {
		final Integer wrapper = (Integer) param;
		final int i = wrapper.intValue();
		final Board m = (Board) q.world;
		final Sprite b1 = new Sprite(m.tiles[i]);
		final Sprite b2 = new Sprite(m.moreTiles[1]);
		q.setSprite(0, b1, m.offsetX[i], m.offsetY[i], m.sizeX[i]);
		q.setSprite(1, b2, m.moreOffsetX[1], m.moreOffsetY[1], m.moreSize[1]);

		int halfWidth = m.getValue(1);
		if( halfWidth < 0 ) {
			halfWidth = (m.getLabelIndex(6) + m.getLabelIndex(5) + m.getLabelIndex(4)) >> 1;
		}
		final int startWidth = halfWidth >> 1, endWidth = halfWidth - startWidth;

		// The side in param 6 chooses the slot: 0, 6 and 7 store the start width in param 2, and
		// every other side stores it in param 1.
		final int side = q.getParam(6);
		if( side != 0 && side != 6 && side != 7 )
			q.setParam(1, startWidth);
		else
			q.setParam(2, startWidth);
		q.setParam(77, endWidth);

		initUnit(q, type, timeDelta);
	}

	private static void handleLinkStep(Entity q, int type, int timeDelta, Object param) throws IOException {
		updateBehavior(q, type);
		updateUnit(q, type, timeDelta);
	}

	/**
	 * Scans all row entities of one type id, continuing from the previous match. Each one with
	 * either of two stamps is sealed, and a new entity is spawned on its tile. The timeDelta
	 * argument becomes the first int of the spawn record, so callers pass a record key here, not a
	 * time.
	 */
	private void relinkSprites(Entity q, int type, int timeDelta) throws IOException {
		final TileMap m = (Board) q.world;
		Entity p = null;

		while( (p = m.findNextInRow(802968516, p)) != null ) {
			if( p.stamp == -1786866295 || p.stamp == 209175603 ) {
				sealTile(p);
				// Build a spawn record for a new entity on this piece's tile.
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				final DataOutputStream dos = new DataOutputStream(bos);
				dos.writeInt(timeDelta); dos.writeInt(0);
				dos.writeByte(p.tileCol); dos.writeByte(p.tileRow);
				dos.writeByte(0); dos.writeByte(0);
				final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
				final Entity tag = m.loadSprite(dis, 0);
				if( tag != null )
					 handleCommand(tag, 1, type);
			}
		}
	}

	/**
	 * Moves a unit through phases 0 to 3, stored in param 83, as health in param 3 drops below
	 * 2250, 1500 and 750. The switch reads the phase once, so a call advances at most one step:
	 * health 700 at phase 0 reaches only phase 1, and the next call moves it on.
	 */
	private void advancePhaseCounter(Entity q, int type, int timeDelta, Object param) throws IOException {
		final int health = q.getParam(3);
		final int phase = q.getParam(83);
		boolean advanced = false;
		int actionMask = -852606780;

		// Runs before the health check, so units at zero health still get their normal behaviour
		// and unit update.
		handleLinkStep(q, type, timeDelta, param);

		if( health <= 0 )
			return;

		switch( phase ) {
		case 0:
			if( health <= 2250 ) {
				q.setParam(83, 1);
				advanced = true;
				actionMask = 150034435;
				applyFinalStep(q, 5, type);
			}
			break;
		case 1:
			if( health <= 1500 ) {
				q.setParam(83, 2);
				actionMask = 1903537310;
				advanced = true;
				// Entering phase 2 also zeroes params 29, 31, 41 and 43, which belong to the
				// per-slot pairs at 26+i and 38+i.
				q.setParam(29, 0); q.setParam(31, 0);
				q.setParam(41, 0); q.setParam(43, 0);
			}
			break;
		case 2:
			if( health <= 750 ) {
				q.setParam(83, 3);
				advanced = true;
				actionMask = 150034435;
			}
			break;
		}

		// The chosen key goes in as relinkSprites' timeDelta and is written as the type of each
		// spawned entity.
		if( advanced )
			relinkSprites(q, type, actionMask);
	}

	/**
	 * Type 8 adjusts the linked pair. Types 9 and 10 change the entity and then, for one stamp
	 * only, dispatch command 5 to another entity when checkPassable(96) is false.
	 */
	private void dispatchCommand(Entity q, int type, int timeDelta, Object param) throws IOException {
		boolean relink = false;
		switch( type ) {
			case 8:
				adjustLinkedPair(q, (Entity) param, timeDelta);
				break;

			case 9:
				q.setCurrentFrame((byte) -1);
				relink = true;
				break;

			case 10:
				resolveContact(q, (Entity) param, timeDelta);
				relink = true;
				break;
		}
		if( relink ) {
			final TileMap m = (Board) q.world;
			switch( q.stamp ) {
				case 1438081969: {
					if( !m.checkPassable((byte) 96) ) {
						final Entity p = m.findNextInRow(1095923720, null);
						if( p != null )
							dispatchByte(p, 5, timeDelta);
					}
				}
				break;
			}
		}
	}

	private void initPairTwo(Entity q, int type, int timeDelta) throws IOException {
		initPairSprites(q, type, timeDelta, new Integer(2));
	}

	private void initPairOne(Entity q, int type, int timeDelta) throws IOException {
		initPairSprites(q, type, timeDelta, new Integer(1));
	}

	/**
	 * On type 0 the frame is chosen once (20 when param 0 is 12, else 29) and saved in param 5;
	 * later types reuse the saved value, so the choice lasts for the entity's life.
	 */
	private static void setSpriteState(Entity q, int type) {
		final int p5;
		if( type == 0 ) {
			// Pick the frame once and remember it in param 5.
			p5 = q.getParam(0) == 12 ? 20 : 29;
			q.setParam(5, p5);
		} else {
			p5 = q.getParam(5);
		}

		computeSpriteBounds(q, p5);
	}

	private static void drawIndexedImage(Entity q, Object arg) {
		final Painter g = (Painter) arg;
		final Board m = (Board) q.world;
		final Image img[] = m.frameImages;
		final int frame = q.getParam(5);
		final int sx = (int) q.screenX, sy = (int) q.screenY;
		g.drawImage(img[frame], sx - frameOffsetX[frame], sy - frameOffsetY[frame]);
	}
	/**
	 * r, q, q2, q3 and q5 are used without null checks, so those entities must exist; only q4 may
	 * be absent.
	 */
	private void setupTurnActions() throws IOException {
		if( !checkPassable((byte) 90) ) {
			final Entity e = findNextInRow(189275240, null);
			dispatchByte(e, 0, 0);
		}

		final Entity r = findNextInRow(-995070609, null);
		// The first true test wins and later ones are not checked; if none holds, r keeps its
		// current frame.
		if( checkPassable((byte) 78) )
			r.setCurrentFrame((byte) 0);
		else if (checkPassable((byte) 80) )
			r.setCurrentFrame((byte) 43);
		else if( checkPassable((byte) 86) )
			r.setCurrentFrame((byte) 35);
		else if( checkPassable((byte) 85) )
			r.setCurrentFrame((byte) 38);
		else if( checkPassable((byte) 6) && !checkPassable((byte) 25) )
			r.setCurrentFrame((byte) 22);
		else if( checkPassable((byte) 7) && !checkPassable((byte) 26) )
			r.setCurrentFrame((byte) 8);
		else if( checkPassable((byte) 8) && !checkPassable((byte) 27) )
			r.setCurrentFrame((byte) 9);

		final Entity q = findSpriteByKey(-2124883900);
		final int p31 = getLabelIndex(31), p32 = getLabelIndex(32);
		// Label 31 minus label 32: 5 and 20 give -15, frame 12; exactly -10 still counts as frame
		// 11 here.
		final int diff = p31 - p32;
		if( diff >= -10 )
			q.setCurrentFrame((byte) 11);
		else
			q.setCurrentFrame((byte) 12);

		final Entity q2 = findSpriteByKey(424698246);
		q2.setCurrentFrame((byte) 8);

		final Entity q3 = findSpriteByKey(1922527838);
		q3.setCurrentFrame((byte) 9);

		final Entity q4 = findSpriteByKey(336620781);
		if( q4 != null )
			q4.setCurrentFrame((byte) 10);

		final Entity q5 = findNextInRow(-869587791, null);
		q5.setParam(6, 0);
	}

	private void selectTurnAction() {
		final Entity q = findNextInRow(-1054913993, null);
		final int p31 = getLabelIndex(31), p32 = getLabelIndex(32);
		final int diff = p31 - p32;
		// Uses <= where setupTurnActions uses >=, so a difference of exactly -10 picks frame 10
		// here but frame 11 there.
		if( diff <= -10 )
			q.setCurrentFrame((byte) 10);
		else
			q.setCurrentFrame((byte) 11);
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
			setPhase(-1);
		} else {
			final Entity e2 = super.findNextInRow(-1152854882, null);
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
				q.setCurrentFrame((byte) -1);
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
			applyFinalStep(activePiece, 0, 0);

			final int types[] = { 989846864, -47247768, -47247768 };
			Entity cursor = null, theOtherSprite = null;
			// Pass 0 finds the first entity of one type and then resets the cursor, so passes 1
			// and 2 find the first and second entities of another type from the start. Only the
			// entity spawned on pass 0 is kept and set up after the loop.
			for(int i=0;i < 3;i++) {
				cursor = super.findNextInRow(i == 0 ? -1152854882 : 574719268, cursor);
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
					theOtherSprite = q;
			}

			theOtherSprite.setParam(19, 0);
			selectSprite(theOtherSprite, (byte) 4, 0, 0);
		}
	}

	private void finishTurn() throws IOException {
		final Entity q = findNextInRow(-1815913618, null);
		q.setCurrentFrame((byte) 0);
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
			setPhase(-1);
		}
	}

	private void sendLevelCommands() throws IOException {
		setFlag(70, false);
		setFlag(69, false);
		selectSprite(activePiece, (byte) 4, 0, 0);
	}

	private void prepareMove() throws IOException {
		final Entity e = findNextInRow(886354394, null);
		final Entity q = findSpriteByKey(1172548802);
		// Unhides the sprite before dispatch, so anything the dispatch triggers sees it visible.
		q.setHidden(false);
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
			adjustPairMoves(q, q, q, 500, currentTime);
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
		q.setCurrentFrame((byte) 0);
		// Params 4 and 3 are both set to 2000 so the entity starts full; initPieceSprites later
		// derives a quarter of param 4.
		q.setParam(4, 2000); q.setParam(3, 2000);
		q.setParam(18, 163340);
	}

	private void setDefaultCommand() {
		final Entity q = findNextInRow(-81686917, null);
		// checkPassable(0) takes priority over 89; if neither holds the frame is 0.
		if( checkPassable((byte) 0) )
			q.setCurrentFrame((byte) 2);
		else if( checkPassable((byte) 89) )
			q.setCurrentFrame((byte) 1);
		else
			q.setCurrentFrame((byte) 0);
	}

	private static void clearHighFlags(Entity q) {
		q.setHighFlags(0);
	}

	/**
	 * Maps action param 0 to a frame: 0 gives 6, 1 gives 22, 3 gives 31 and 4 gives 32, and any
	 * other value, including 2, gives 0. The frame is stored in param 1, which drawSmallImage
	 * reads. Only action 4 at time 0 also gets a new depth.
	 */
	private static void initOptionState(Entity q, int time) {
		int frame = 0;

		final int action = q.getParam(0);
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

		q.setParam(1, frame);
		computeSpriteBounds(q, frame);
		if( time == 0 && action == 4 ) {
			q.zOffset = 32800;
			q.updateTile();
		}
	}

	private void detachPiece(Entity q) throws IOException {
		detachChildren(q);
	}

	private void moveEntity(Entity q, int type, int timeDelta) throws IOException {
		final int action = q.getParam(0);
		// Saved before any movement so shiftChain can apply the same displacement to the chain at
		// the end, on every path.
		previousPosition.set(q.getPosX(), q.getPosY(), 0);
		if( q.hasExtendedState() ) {
			if( q.moving ) {
				// The extended-state path moves only while the moving flag is set, scaled by 1 <<
				// 18 and the time step.
				q.moveBy(FixedMath.mul(1 << 18, timeDelta), type);
			}
		} else {
			boolean update = false;
			if( action == 1 ) {
				final int attached = q.getParam(3);
				if( attached > 0 ) {
					// This assigns the reference, not a copy, so subtracting from
					// scratchPosition.x moves the entity itself, scaled by 1 << 19, twice the
					// factor of the other path.
					scratchPosition = q.position;
					scratchPosition.x -= FixedMath.mul(1 << 19, timeDelta);
					q.updateTile();

					// Wrap around to the right edge once fully past the left one.
					if( q.tileCol + q.width < 0 ) {
						scratchPosition.x = FixedMath.toFixed(q.world.width);
						q.updateTile();
					}
					update = true;
				}
			}
			// After a leftward move, every other entity in every region whose tile lies in columns
			// [tileCol, tileCol+width) and rows (tileRow-height, tileRow] is a candidate. Special
			// kinds with param 3 above -500 get adjusted with 9999.
			if( update ) {
				final byte tx = q.tileCol;
				final int right = q.tileCol + q.width,
						top = q.tileRow - q.height;
				final byte ty = q.tileRow;
				ListNode n = q.world.regionList.head;
				for(; n != null; n = n.next) {
					final PieceList rl = (PieceList) n;
					ListNode n2 = rl.layout.head;
					for(; n2 != null; n2 = n2.next) {
						final Entity q2 = (Entity) n2;
						if( q2 == q )
							continue;
						final byte tx2 = q2.tileCol, ty2 = q2.tileRow;
						if( tx <= tx2 && right > tx2 && ty >= ty2 && top < ty2 ) {
							if( isSpecialKind(q2) && q2.getParam(3) > -500 ) {
								adjustPairMoves(q2, q, q, 9999, type);
							}
						}
					}
				}
			}
		}
		shiftChain(q, previousPosition);
	}

	private static void drawSmallImage(Entity q, Object arg) {
		final Painter g = (Painter) arg;
		final Board m = (Board) q.world;
		final Image img[] = m.frameImages;
		final int frame = q.getParam(1);
		final int sx = (int) q.screenX, sy = (int) q.screenY;
		g.drawImage(img[frame], sx - frameOffsetX[frame], sy - frameOffsetY[frame]);
	}

	/**
	 * Sets up both sprite slots from index 0. At timeDelta 0 it also loads the unit's state from
	 * board labels, with label 6 set before initUnit and the rest after it.
	 */
	private static void initEntityPair(Entity q, int type, int timeDelta) throws IOException {
		final Board m = (Board) q.world;
		final Sprite b1 = new Sprite(m.tiles[0]);
		final Sprite b2 = new Sprite(m.moreTiles[0]);
		q.setSprite(0, b1, m.offsetX[0], m.offsetY[0], m.sizeX[0]);
		q.setSprite(1, b2, m.moreOffsetX[0], m.moreOffsetY[0], m.moreSize[0]);

		if( timeDelta == 0 )
			q.setParam(77, m.getLabelIndex(6));

		initUnit(q, type, timeDelta);

		if( timeDelta == 0 ) {
			q.setParam(5, m.getLabelIndex(1));
			q.setParam(1, m.getLabelIndex(4));
			q.setParam(2, m.getLabelIndex(5));

			q.setParam(3, m.getLabelIndex(7));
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
						delta = m.getDamage(off);
						if( delta > label ) delta = label;
						label -= delta;
					} else {
						delta = m.getDamage(off);
					}
				} else {
					delta = -1;
				}
				q.setParam(38 + off, delta);
				q.setParam(26 + off, label);
			}

			q.setParam(63, m.getLabelIndex(33));
			q.setParam(64, m.getLabelIndex(34));
			q.setParam(65, m.getLabelIndex(35));
			applyFinalStep(q, m.getLabelIndex(3), 0);

			m.moveSprite(q, type, 0);
		}
	}

	/**
	 * Inverse of initEntityPair's load: each slot writes param 26 plus param 38 back to label 8+o
	 * (6 + 4 gives 10 again), while -1 and -2 pass through unchanged.
	 */
	private static void copyStateToBoard(Entity q) {
		final TileMap m = q.world;
		m.setLabel(1, q.getParam(5));
		m.setLabel(3, q.getParam(6));
		// Label 7 takes param 3 while it is positive, else param 4.
		final int attachedCount = q.getParam(3);
		if( attachedCount > 0 )
			m.setLabel(7, q.getParam(3));
		else
			m.setLabel(7, q.getParam(4));

		int o;
		for(o=0;o < 12;o++) {
			int p8s = q.getParam(26 + o);
			if( p8s != -1 ) {
				if( p8s != -2)
					p8s += q.getParam(38 + o);
			}
			m.setLabel(8 + o, p8s);
		}

		m.setLabel(33, q.getParam(63));
		m.setLabel(34, q.getParam(64));
		m.setLabel(35, q.getParam(65));
	}

	/**
	 * The parameter order differs from the other callbacks: the second argument is the time,
	 * compared with pressStartTime, and the third is the type.
	 */
	private static void handleMovePhase(Entity q, int timeDelta, int type, Object param) throws IOException {
		final Board m = (Board) q.world;
		final int w8 = q.getParam(8);
		final int p6 = q.getParam(6);

		// While flag 1 is set param 18 is forced to 655360; once the flag clears, the default is
		// restored only if the value is still 655360, so other changes survive.
		if( m.isFlagSet(1) ) {
			q.setParam(18, 655360);
		} else if( q.getParam(18) == 655360 ) {
			q.setParam(18, q.definition.defaultParams[18]);
		}

		// In mode 0 a turn alternates over two calls. Bit 9 saves param 6 into param 83, applies
		// step 11 and sets hasTurn. The next call clears hasTurn and applies the saved step.
		if( w8 == 0 ) {
			if( m.hasTurn ) {
				m.hasTurn = false;
				applyFinalStep(q, q.getParam(83), timeDelta);
			} else if( testAndClearFlag(q, 1 << 9, false) ) {
				setFlagBit(q, -1, false);
				setFlagBit(q, 1 << 0, true);
				setFlagBit(q, 1 << 9, true);
				q.setParam(83, p6);
				applyFinalStep(q, 11, timeDelta);
				m.hasTurn = true;
			}

			final boolean zz = testAndClearFlag(q, 1 << 5, true);
			if( zz ) {
				m.pressStartTime = timeDelta;
				m.pressActive = true;
			} else {
				// Held for at least 500 time units.
				if( m.pressActive && m.getDamage(p6) > 1 && timeDelta - m.pressStartTime >= 500 ) {
					m.startAction(true);
				}
			}
		} else if( w8 == 3 && p6 == 11 ) {
			if( m.hasTurn && testAndClearFlag(q, 1 << 9, false) )
				setFlagBit(q, 1 << 0, true);
			else if( m.hasTurn )
				setFlagBit(q, 1 << 0, false);
		}

		updateUnit(q, timeDelta, type);

		// The view follows the explicit focus, else the deepest of the first two children.
		final Entity focus;
		// Child 2 is considered only when child 1 exists; with no children the unit follows
		// itself.
		if( m.focusEntity == null ) {
			final Entity p = q.getChild(1);
			if( p != null ) {
				final Entity p2 = q.getChild(2);
				if( p2 != null )
					focus = p2;
				else
					focus = p;
			} else {
				focus = q;
			}
		} else {
			focus = m.focusEntity;
		}
		final int offsetLeftX = 2;
		// The window spans 5 columns starting 2 left of the focus and 4 rows: a focus at column 10
		// gives columns 8 to 12.
		checkExit.x = focus.tileCol; checkExit.y = focus.tileRow;
		checkExit.x -= offsetLeftX;
		checkExit.width = 5; checkExit.height = 4;
		m.setMapBounds(checkExit);

		final int mode = q.getParam(8);
		if( mode == 6 )
			m.addTurnCount(timeDelta, 250);

		m.moveSprite(focus, timeDelta, type);

		// At zero health, phases 12 and 13 each set a flag and return early, depending on their
		// own checkPassable test; otherwise label 45 is set and finishLoad runs.
		if( q.getParam(3) <= 0 ) {
			if( m.phase == 12 && !m.checkPassable((byte) 83) ) {
				m.setFlag(77, true);
				m.regionAtCell(13, 1);
				return;
			}

			if( m.phase == 13 && !m.checkPassable((byte) 81) ) {
				m.setFlag(75, true);
				m.regionAtCell(13, 1);
				return;
			}

			m.setLabel(45, 1);
			m.finishLoad();
		}
	}

	/**
	 * The second argument is the command type here; case 8 is skipped while flag 0 is set.
	 */
	private static void handleCommandCase(Entity q, int timeDelta, int type, Object param) throws IOException {
		switch( timeDelta ) {
			case 8: {
				final Board m = (Board) q.world;
				if( !m.isFlagSet(0) )
					adjustLinkedPair(q, (Entity) param, type);
			}
			break;

			case 11: {
				setPairFlags(q, (Entity) param);
			}
			break;

			case 13: {
				resetAnimState(q);
			}
			break;

			case 14: {
				final Entity other = (Entity) param;
				int p5 = 0, p6 = 0;
				// For any other entity type: nonzero param 66 leaves both values 0. Else param 20
				// gives 5/0, param 19 gives 1/1 if param 67 is 0 and 0/2 otherwise, and neither
				// gives 10/0. The pair goes to scroll 32 and scroll 29.
				if( other.definition.typeId != -869587791 ) {
					if( other.getParam(66) == 0 ) {
						if( other.getParam(20) != 0 )
							p5 = 5;
						else if ( other.getParam(19) != 0 ) {
							if( other.getParam(67) == 0 ) {
								p6 = p5 = 1;
							} else
								p6 = 2;
						} else
							p5 = 10;
					}
					final Board v = (Board)q.world;
					v.setScroll(p5, 32);
					v.setScroll(p6, 29);
				}
			}
			break;
		}
	}

	/**
	 * Scans a square of radius getSize(type) around the entity, clamped to the map: tile (1,1)
	 * with radius 3 covers x 0 to 4. Cells that pass canSeeTarget and have tile-type bit 6 set get
	 * their highlight switched on or off.
	 */
	private static void highlightRange(Entity q, int type, boolean on) throws IOException {
		final Board m = (Board) q.world;
		final TileMap m2 = m;
		final int r = m.getSize(type);
		final byte tx = q.tileCol, ty = q.tileRow;
		final int x1 = Math.max(tx - r, 0), x2 = Math.min(tx + r + 1, m2.width);
		final int y1 = Math.max(ty - r, 0), y2 = Math.min(ty + r + 1, m2.height);
		for(int x=x1;x < x2;x++) {
			for(int y=y1;y < y2;y++) {
				if( canSeeTarget(q, type, x, y, on) ) {
					// highlightPoint is updated for every visible cell, even those whose tile type
					// lacks bit 6.
					highlightPoint.set(FixedMath.toFixed(x), FixedMath.toFixed(y), 0);

					final byte tt = q.world.getTileType(x, y);
					if( (tt & (1 << 6)) != 0 ) {
						q.world.setHighlight(x, y, on);
					}
				}
			}
		}
	}

	private static void resetAnimState(Entity q) {
		final Board m = (Board) q.world;
		m.setScroll(1, 31);
		m.setScroll(1, 29);
	}

	private static void setPairFlags(Entity q, Entity q2) {
		final Board m = (Board) q.world;
		int v1, v2;
		// Param 67 of the other entity chooses the pair: 0 writes 1 to both scrolls, and otherwise
		// 3 goes to scroll 31 and 2 to scroll 29.
		if( q2.getParam(67) == 0 ) {
			v1 = 1; v2 = 1;
		} else {
			v1 = 2; v2 = 3;
		}
		m.setScroll(v2, 31);
		m.setScroll(v1, 29);
	}

	private void applyEntityOffset(Entity q, int type, int timeDelta) throws IOException {
		final Board m = (Board) q.world;
		final int p = typeToIndex(q);
		// The shared hit sprite gets a frame chosen from the entity's type before alignment; a
		// unit is spawned only when timeDelta is 0.
		m.hitSprite.setFrame(p);
		alignSpriteBottom(q, m.hitSprite);
		if( timeDelta == 0 ) {
			spawnUnit(q, q.position, 4, type);
		}
	}
}
