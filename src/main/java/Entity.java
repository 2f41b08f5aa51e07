/*
 * Models one placed map object built from an ItemInfo definition, holding a fixed-point position,
 * a flag word, per-instance parameters, a sorted key table of event links, optional waypoints,
 * child entities and sprite slots. load reads the initial placement, while save and restore write
 * and read the full runtime state in matching order, and saveChildren and loadChildren carry child
 * references and sprite slots as a separate block. Movement runs as startMove, then repeated
 * moveBy calls until arrival or stopMove. After each position change, updateTile recomputes the
 * tile, region membership, screen offset and depth. While flag 0x10 is set, the movement code
 * reserves and clears tile areas in the world.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Entity extends ListNode
{
	private GameCanvas canvas;

	/**
	 * Counted up by retain and down by release; nothing in this class frees the entity when the
	 * count reaches zero.
	 */
	public short refCount;

	public TileMap world;

	/**
	 * Region list the entity is currently registered in; updateTile moves it between lists when
	 * the tile changes.
	 */
	public PieceList region;

	public int index;

	public int stamp;

	public final ItemInfo definition;

	public int depth;
	public int zOffset;

	public Offset position = new Offset();

	/**
	 * Bits used here: 1 visible, 2 touchable, 8 pinned, 0x10 attached (occupies tiles), 0x20
	 * extended movement state, 0x40 and 0x80 sequence selection, 0x100 drawn first; the upper 16
	 * bits are handled as a block.
	 */
	public int flags;

	public int[] params;

	/**
	 * Kept in ascending order because findKeyIndex binary-searches it; gates and pairs are
	 * parallel arrays indexed the same way.
	 */
	private byte[] keys;
	private byte[] gates;
	/**
	 * Each row is null or laid out as {count, key0, value0, key1, value1, ...}.
	 */
	private int[][] pairs;

	private Entity[] children;

	/**
	 * Four parallel arrays of equal length indexed by sprite slot; setSprite grows them together.
	 */
	private Sprite[] sprites;
	private short[] spritePacks;
	private byte[] spriteImages;
	private byte[] spriteFrameSets;

	/**
	 * Low seven bits give the waypoint count, and the top bit marks a looping route.
	 */
	private byte waypointCountAndLoop;
	private int[] waypointPauses;
	private byte[] waypointCols;
	private byte[] waypointRows;

	public short screenX;
	public short screenY;

	private byte keyCount;
	private short paramCount;

	public byte facing;
	public byte direction;

	public byte width;
	public byte height;

	public byte tileCol;
	public byte tileRow;
	public byte tileSpan;


	/**
	 * Start tile and target tile of the current step, kept so their reserved areas can be cleared
	 * on arrival or stop.
	 */
	private byte prevCol;
	private byte prevRow;
	private byte nextCol;
	private byte nextRow;

	public boolean moving;
	private boolean queued;

	public final void retain()
	{
		refCount++;
	}


	public final boolean release()
	{
		// Returns true once the count falls to zero or below, e.g. a single retain followed by one
		// release.
		if (--refCount <= 0)
		{
			return true;
		}
		return false;
	}

	public Entity(GameCanvas canvas, TileMap world, ItemInfo info, int index)
	{
		this.canvas = canvas;
		this.world = world;
		this.index = index;
		definition = info;
		flags = info.defaultFlags;
		width = info.width;
		height = info.height;
		// Stays -1 until setTileSpan is called.
		tileSpan = -1;

		// Added into depth by updateTile.
		zOffset = 32768;
	}

	/**
	 * Reads the initial placement: stamp, tile column and row, key table and waypoints, with
	 * parameters reset to the definition defaults before the spawn event fires.
	 */
	public final void load(DataInputStream in, int time) throws IOException
	{
		stamp = in.readInt();
		tileCol = in.readByte();
		tileRow = in.readByte();

		position.x = GameCanvas.toFixed(tileCol);
		position.y = GameCanvas.toFixed(tileRow);
		position.z = 0;
		updateTile();

		readKeys(in);
		readWaypoints(in);

		// Starting from the defaults matters because save writes only the values that differ from
		// them.
		paramCount = definition.paramCount;
		if (paramCount > 0)
		{
			params = new int[paramCount];
			for (int i = 0; i < paramCount; i++)
			{
				params[i] = definition.defaultParams[i];
			}
		}

		if ((flags & 0x20) != 0)
		{
			facing = definition.initialFacing;
			direction = definition.initialFacing;
			moving = false;
			queued = false;
		}

		// An attached entity reserves its tiles in the world as soon as it is placed.
		if ((flags & 0x10) != 0)
		{
			world.markOccupied(this, true);
		}

		byte eventId;
		if ((eventId = definition.spawnEvent) != -1)
		{
			world.onSpriteUpdate(eventId, this, time, 0, null);
		}

	}

	/**
	 * The destroy event fires first, so its handler still sees the children and per-instance data
	 * that are cleared below.
	 */
	public final void destroy() throws IOException
	{
		byte eventId;
		if ((eventId = definition.destroyEvent) != -1)
		{
			world.onSpriteUpdate(eventId, this, 0, 0, null);
		}

		releaseChildren();

		waypointPauses = null;
		waypointCols = null;
		waypointRows = null;
		keys = null;
		gates = null;
		pairs = null;
		params = null;
	}

	/**
	 * Each non-null child is removed from the world and its slot cleared; the array keeps its
	 * length.
	 */
	public final void releaseChildren() throws IOException
	{
		if (children == null)
		{
			return;
		}

		int length = children.length;
		for (int idx = 0; idx < length; idx++)
		{
			if (children[idx] != null)
			{
				world.removeSprite(children[idx]);
				children[idx] = null;
			}
		}
	}

	/**
	 * Stream layout: unsigned count byte, then per key two shorts truncated to bytes (key, gate),
	 * an unsigned pair count byte, and that many int key/value pairs.
	 */
	private void readKeys(DataInputStream in) throws IOException
	{
		keyCount = (byte) in.readUnsignedByte();
		if (keyCount <= 0)
		{
			return;
		}

		keys = new byte[keyCount];
		gates = new byte[keyCount];
		pairs = new int[keyCount][];

		for (int idx = 0; idx < keyCount; idx++)
		{
			keys[idx] = (byte) in.readShort();
			gates[idx] = (byte) in.readShort();

			int count;
			if ((count = in.readUnsignedByte()) > 0)
			{
				// Slot 0 holds the pair count, followed by key/value pairs.
				pairs[idx] = new int[1 + (count << 1)];
				pairs[idx][0] = count;

				for (int p = 0; p < count; p++)
				{
					int pairKey = in.readInt();
					int pairValue = in.readInt();

					// For p = 2 the offset is 4, so the key lands at index 5 and the value at
					// index 6.
					int offset = p << 1;
					pairs[idx][1 + offset] = pairKey;
					pairs[idx][2 + offset] = pairValue;
				}
			}
		}
	}

	/**
	 * Stream layout: one byte whose low seven bits give the count, then per waypoint a column
	 * byte, a row byte and an int pause.
	 */
	private void readWaypoints(DataInputStream in) throws IOException
	{
		waypointCountAndLoop = (byte) in.readUnsignedByte();

		int count;
		if ((count = waypointCountAndLoop & 0x7f) <= 0)
		{
			return;
		}

		waypointPauses = new int[count];
		waypointCols = new byte[count];
		waypointRows = new byte[count];

		for (int idx = 0; idx < count; idx++)
		{
			waypointCols[idx] = (byte) in.readUnsignedByte();
			waypointRows[idx] = (byte) in.readUnsignedByte();
			waypointPauses[idx] = in.readInt();
		}
	}

	/**
	 * restore starts reading at the two constant shorts, so the index and definition id written
	 * first are not read by restore.
	 */
	public final void save(DataOutputStream out) throws IOException
	{

		out.writeInt(index);
		out.writeInt(definition.id);

		out.writeShort(61306);
		out.writeShort(10);
		out.writeInt(stamp);
		out.writeInt(flags);

		out.writeInt(position.x);
		out.writeInt(position.y);
		out.writeInt(position.z);
		out.writeInt(zOffset);

		out.writeByte(width);
		out.writeByte(height);

		// Only parameters differing from the definition defaults are written, eight per mask byte.
		if (paramCount > 0)
		{
			// Example with ten params where only params 1 and 9 differ: the first group writes
			// mask 0x02 followed by params[1], and the trailing group of two writes mask 0x02
			// followed by params[9].
			int mask = 0;
			int bit = 0;
			int base = 0;

			for (int idx = 0; idx < paramCount; idx++)
			{
				if (params[idx] != definition.defaultParams[idx])
				{
					mask |= (1 << bit);
				}

				if (++bit == 8)
				{
					out.writeByte(mask);
					if (mask != 0)
					{
						for (int bitIdx = 0; bitIdx < 8; bitIdx++)
						{
							if ((mask & (1 << bitIdx)) != 0)
							{
								out.writeInt(params[base + bitIdx]);
							}
						}
					}
					base += 8;
					mask = 0;
					bit = 0;
				}
			}

			// Flushes a final group of fewer than eight; its unused mask bits stay zero, so
			// scanning all eight bits reads nothing past the end.
			if (bit != 0)
			{
				out.writeByte(mask);
				if (mask != 0)
				{
					for (int bitIdx = 0; bitIdx < 8; bitIdx++)
					{
						if ((mask & (1 << bitIdx)) != 0)
						{
							out.writeInt(params[base + bitIdx]);
						}
					}
				}
			}
		}

		// Keys and gates go out as shorts and each pair as two ints, which is the layout readKeys
		// expects.
		out.writeByte(keyCount);
		for (int idx = 0; idx < keyCount; idx++)
		{
			out.writeShort(keys[idx]);
			out.writeShort(gates[idx]);

			if (pairs[idx] != null)
			{
				int pairCount = pairs[idx][0];
				out.writeByte(pairCount);

				for (int p = 0; p < pairCount; p++)
				{
					int offset = p << 1;
					byte key = (byte) pairs[idx][1 + offset];
					int value = pairs[idx][2 + offset];

					out.writeInt(key);
					out.writeInt(value);
				}
			} else
			{
				out.writeByte(0);
			}
		}

		out.writeByte(waypointCountAndLoop);

		int count;
		if ((count = waypointCountAndLoop & 0x7f) > 0)
		{
			for (int idx = 0; idx < count; idx++)
			{
				out.writeByte(waypointCols[idx]);
				out.writeByte(waypointRows[idx]);
				out.writeInt(waypointPauses[idx]);
			}
		}

		// restore tests the same flag after reading flags back, so both sides agree on whether
		// these eight fields are present.
		if (hasExtendedState())
		{
			out.writeByte(facing);
			out.writeByte(direction);
			out.writeByte(prevCol);
			out.writeByte(prevRow);
			out.writeByte(nextCol);
			out.writeByte(nextRow);
			out.writeBoolean(moving);
			out.writeBoolean(queued);
		}

	}

	/**
	 * Reads the fields in the order save wrote them, beginning with the two constant shorts, which
	 * are discarded.
	 */
	public final void restore(DataInputStream in) throws IOException
	{
		in.readUnsignedShort();
		in.readUnsignedShort();

		stamp = in.readInt();
		flags = in.readInt();

		position.x = in.readInt();
		position.y = in.readInt();
		position.z = in.readInt();
		zOffset = in.readInt();

		width = (byte) in.readUnsignedByte();
		height = (byte) in.readUnsignedByte();
		updateTile();

		paramCount = definition.paramCount;
		if (paramCount > 0)
		{
			params = new int[paramCount];
			int idx;
			for (idx = 0; idx < paramCount; idx++)
			{
				params[idx] = definition.defaultParams[idx];
			}

			// A zero mask byte skips a whole group of eight defaults.
			idx = 0;
			int bits = 0;
			// Starting at 8 forces a mask byte to be read on the first pass.
			int bit = 8;
			do
			{
				if (bit == 8)
				{
					if ((bits = in.readUnsignedByte()) == 0)
					{
						idx += 8;
						// In a do-while, continue jumps to the loop test, so a zero mask skips
						// eight params and the next pass reads a fresh mask because bit is still
						// 8.
						continue;
					}
					bit = 0;
				}

				if ((bits & (1 << bit)) != 0)
				{
					params[idx] = in.readInt();
				}
				bit++;
				idx++;
			} while (idx < paramCount);
		}

		readKeys(in);
		readWaypoints(in);

		if (hasExtendedState())
		{
			facing = (byte) in.readUnsignedByte();
			direction = (byte) in.readUnsignedByte();
			prevCol = (byte) in.readUnsignedByte();
			prevRow = (byte) in.readUnsignedByte();
			nextCol = (byte) in.readUnsignedByte();
			nextRow = (byte) in.readUnsignedByte();
			moving = in.readBoolean();
			queued = in.readBoolean();
		}

		if ((flags & 0x10) != 0)
		{
			world.markOccupied(this, true);
		}

		// Because the region is dropped right after this call, the entity ends restore outside
		// every region list until a later updateTile sees its tile change.
		updateTile();

		PieceList oldRegion;
		if ((oldRegion = region) != null)
		{
			oldRegion.removeEntity(this);
			region = null;
		}
	}

	/**
	 * Packs one presence bit per child slot, followed by one per sprite slot, into a single byte,
	 * so those slots together must number no more than eight for every bit to be written.
	 */
	public final void saveChildren(DataOutputStream out) throws IOException
	{
		Entity child;
		Sprite spriteEntry;
		int mask = 0;
		int bit = 0;

		int childCount;
		if (children != null)
		{
			childCount = children.length;
		} else
		{
			childCount = 0;
		}

		for (int idx = 0; idx < childCount; idx++)
		{
			if ((child = children[idx]) != null)
			{
				mask |= 1 << bit;
			}
			bit++;
		}

		int spriteCount;
		if (sprites != null)
		{
			spriteCount = sprites.length;
		} else
		{
			spriteCount = 0;
		}

		for (int idx = 0; idx < spriteCount; idx++)
		{
			if ((spriteEntry = sprites[idx]) != null)
			{
				mask |= 1 << bit;
			}
			bit++;
		}

		out.writeByte(mask);
		out.writeByte(childCount);
		out.writeByte(spriteCount);

		for (int idx = 0; idx < childCount; idx++)
		{
			if ((child = children[idx]) != null)
			{
				// Children are stored by index and resolved again through findSpriteById in
				// loadChildren.
				out.writeInt(child.index);
			}
		}

		for (int idx = 0; idx < spriteCount; idx++)
		{
			if ((spriteEntry = sprites[idx]) != null)
			{
				spriteEntry.save(out);
				out.writeShort(spritePacks[idx]);
				out.writeByte(spriteImages[idx]);
				out.writeByte(spriteFrameSets[idx]);
			}
		}
	}

	/**
	 * Reads the block written by saveChildren; bit runs on from the child slots into the sprite
	 * slots, in the same order it was set.
	 */
	public final void loadChildren(DataInputStream in, int time) throws IOException
	{
		int bit = 0;

		int mask = in.readUnsignedByte();

		int childCount;
		if ((childCount = in.readUnsignedByte()) > 0)
		{
			children = new Entity[childCount];
		}

		int spriteCount;
		if ((spriteCount = in.readUnsignedByte()) > 0)
		{
			sprites = new Sprite[spriteCount];
			spritePacks = new short[spriteCount];
			spriteImages = new byte[spriteCount];
			spriteFrameSets = new byte[spriteCount];
		}

		for (int idx = 0; idx < childCount; idx++)
		{
			if ((mask & (1 << bit)) != 0)
			{
				int childIndex = in.readInt();
				children[idx] = world.findSpriteById(childIndex);
				// Each resolved child gets a retain, matching the removeSprite done in
				// releaseChildren and setChild.
				TileMap.retainSprite(children[idx]);
			}

			bit++;
		}

		byte eventId;
		// Runs after the children are resolved and before the sprite slots are read, passing 1
		// where load passes 0.
		if ((eventId = definition.spawnEvent) != -1)
		{
			world.onSpriteUpdate(eventId, this, time, 1, null);
		}

		for (int idx = 0; idx < spriteCount; idx++)
		{
			if ((mask & (1 << bit)) != 0)
			{
				// The slot must already hold a Sprite here; the spawn event call is the only thing
				// that runs between allocating the array and this loop.
				sprites[idx].load(in);
				spritePacks[idx] = in.readShort();
				spriteImages[idx] = in.readByte();
				spriteFrameSets[idx] = in.readByte();
			}
			bit++;
		}
	}

	/**
	 * Looks up link in the key table; a gate that world.checkPassable rejects stops everything.
	 * Otherwise the definition's trigger event fires, then each pair whose key is not -1 is
	 * dispatched with its value. An unknown link still fires the trigger but has no gate or pairs.
	 */
	public final void fireEvent(Entity source, byte link, int data) throws IOException
	{
		int slot;
		if ((slot = findKeyIndex(link)) != -1)
		{
			byte gate;
			if ((gate = gates[slot]) != -1)
			{
				if (!world.checkPassable(gate))
				{
					return;
				}
			}
		}

		byte eventId;
		if ((eventId = definition.triggerEvent) != -1)
		{
			world.onSpriteUpdate(eventId, this, link, data, source);
		}

		if (slot != -1 && pairs[slot] != null)
		{
			int pairCount = pairs[slot][0];

			for (int p = 0; p < pairCount; p++)
			{
				int offset = p << 1;

				byte key = (byte) pairs[slot][1 + offset];
				int value = pairs[slot][2 + offset];

				if (key != -1)
				{
					world.onSpriteEvent(key, this, value, data);
				}
			}
		}
	}

	public final boolean isVisible()
	{
		if ((this.flags & 1) != 0)
		{
			return true;
		}
		return false;
	}

	public final void setVisible(boolean visible)
	{
		if (visible)
		{
			flags |= 1;
		} else
		{
			flags &= ~1;
		}
	}

	public final void setTouchable(boolean touchable)
	{
		if (touchable)
		{
			flags |= 2;
		} else
		{
			flags &= ~2;
		}
	}

	public final boolean isAttached()
	{
		if ((flags & 0x10) != 0)
		{
			return true;
		}
		return false;
	}


	/**
	 * Detaching, or asking for the current state, always returns true. Attaching returns false,
	 * with flags and the world unchanged, when the world reports the entity blocked.
	 */
	public final boolean setAttached(boolean attach)
	{
		boolean current;
		if ((current = (flags & 0x10) != 0) != attach)
		{
			if (attach)
			{
				if (world.isSpriteBlocked(this))
				{
					return false;
				}
			}

			world.markOccupied(this, attach);

			if (attach)
			{
				flags |= 0x10;
			} else
			{
				flags &= ~0x10;
			}
		}

		return true;
	}

	public final boolean hasExtendedState()
	{
		if ((this.flags & 0x20) != 0)
		{
			return true;
		}
		return false;
	}

	public final void setDrawnFirst(boolean first)
	{
		if (first)
		{
			flags |= 0x100;
		} else
		{
			flags &= ~0x100;
		}
	}

	/**
	 * The upper bits stay in place and are not shifted down.
	 */
	public final int getHighFlags()
	{
		return flags & ~0xffff;
	}

	public final void setHighFlags(int value)
	{
		// value is OR-ed in unmasked, so any low 16 bits set in it also set the low flags.
		flags &= 0xffff;
		flags |= value;
	}

	public final Sprite getSprite(int slot)
	{
		if (sprites != null && slot < sprites.length)
		{
			return sprites[slot];
		}
		return null;
	}

	/**
	 * Grows the arrays to exactly slot + 1 and copies the old entries, e.g. slot 3 on length 1
	 * gives length 4 with slots 1 and 2 empty.
	 */
	public final void setSprite(int slot, Sprite sprite, int pack, int image, int frames)
	{
		if (sprites == null || slot >= sprites.length)
		{
			Sprite[] newSprites = new Sprite[slot + 1];
			short[] newPacks = new short[slot + 1];
			byte[] newImages = new byte[slot + 1];
			byte[] newFrameSets = new byte[slot + 1];

			if (sprites != null)
			{
				System.arraycopy(sprites, 0, newSprites, 0, sprites.length);
				System.arraycopy(spritePacks, 0, newPacks, 0, spritePacks.length);
				System.arraycopy(spriteImages, 0, newImages, 0, spriteImages.length);
				System.arraycopy(spriteFrameSets, 0, newFrameSets, 0, spriteFrameSets.length);
			}

			sprites = newSprites;
			spritePacks = newPacks;
			spriteImages = newImages;
			spriteFrameSets = newFrameSets;
		}

		sprites[slot] = sprite;
		spritePacks[slot] = (short) pack;
		spriteImages[slot] = (byte) image;
		spriteFrameSets[slot] = (byte) frames;
	}

	public final void releaseSprites()
	{
		if (sprites == null)
		{
			return;
		}

		int length = sprites.length;
		for (int idx = 0; idx < length; idx++)
		{
			if (sprites[idx] != null)
			{
				sprites[idx].release();
			}
		}
	}

	/**
	 * Releases every sprite and then reloads its image and frame set from the pack, image and
	 * frame-set numbers stored for its slot.
	 */
	public final void refreshSprites() throws IOException
	{
		if (sprites == null)
		{
			return;
		}

		releaseSprites();

		int length = sprites.length;
		for (int idx = 0; idx < length; idx++)
		{
			if (sprites[idx] != null)
			{
				sprites[idx].image = GameCanvas.loadImage(spritePacks[idx], spriteImages[idx]);
				sprites[idx].frameSet = canvas.frameSetFor(spritePacks[idx], spriteFrameSets[idx]);
			}
		}
	}

	public final Entity getChild(int slot)
	{
		if (children != null && slot < children.length)
		{
			return children[slot];
		}
		return null;
	}

	public final void setChild(int slot, Entity sprite) throws IOException
	{
		if (children == null || slot >= children.length)
		{
			Entity[] newChildren = new Entity[slot + 1];
			if (children != null)
			{
				System.arraycopy(children, 0, newChildren, 0, children.length);
			}
			children = newChildren;
		}

		// The displaced child is removed from the world before the new one is stored and retained.
		if (children[slot] != null)
		{
			world.removeSprite(children[slot]);
		}

		children[slot] = sprite;

		if (sprite != null)
		{
			TileMap.retainSprite(sprite);
		}
	}

	public final int getParam(int index)
	{
		return params[index];
	}

	public final void setParam(int index, int value)
	{
		params[index] = value;
	}

	public final int getPosX()
	{
		return position.x;
	}

	public final int getPosY()
	{
		return position.y;
	}

	public final int getPosZ()
	{
		return position.z;
	}

	public final void fillBounds(Rect rect)
	{
		rect.x = tileCol;
		// tileRow is the bottom row of the footprint, so tileRow 10 with height 3 covers rows 8 to
		// 10.
		rect.y = tileRow - height + 1;
		rect.width = width;
		rect.height = height;
	}

	/**
	 * Returns -1 unless flag 0x80 is set; otherwise reads parameter 5 when 0x40 is set, or
	 * parameter 0 if not.
	 */
	public final byte getSequence()
	{
		if ((this.flags & 0x80) != 0)
		{
			int idx;
			if ((flags & 0x40) != 0)
			{
				idx = 5;
			} else
			{
				idx = 0;
			}
			return (byte) getParam(idx);
		}
		return -1;
	}

	/**
	 * Unlike getSequence, this does not check flag 0x80.
	 */
	public final void setSequence(byte sequence)
	{
		int idx;
		if ((this.flags & 0x40) != 0)
		{
			idx = 5;
		} else
		{
			idx = 0;
		}
		setParam(idx, sequence);
	}

	/**
	 * Directions 0 to 3 step the column +1, the row -1, the row +1 and the column -1; any other
	 * value targets the current tile. The direction and start/target tiles are stored before the
	 * blocked check, so a false return still leaves them updated.
	 */
	public final boolean startMove(byte direction)
	{
		byte nextTileCol = tileCol;
		byte nextTileRow = tileRow;

		this.direction = direction;
		prevCol = nextTileCol;
		prevRow = nextTileRow;

		switch (this.direction)
		{
			case 0:
				nextTileCol++;
				break;

			case 1:
				nextTileRow--;
				break;

			case 2:
				nextTileRow++;
				break;

			case 3:
				nextTileCol--;
				break;
		}

		nextCol = nextTileCol;
		nextRow = nextTileRow;

		if ((flags & 0x10) != 0)
		{
			if (world.isAreaBlocked(this, nextTileCol, nextTileRow))
			{
				return false;
			}
			world.markArea(this, nextTileCol, nextTileRow, true);
		}

		moving = true;
		queued = true;
		return true;
	}

	public final void clearQueued()
	{
		queued = false;
	}

	/**
	 * Advances step fixed units along direction and returns true only on the call that reaches a
	 * tile centre. Arrival snaps the position, swaps reserved areas, notifies touchable entities
	 * and, if queued, starts the next step at once. startMove sets queued again, so motion
	 * continues until clearQueued or stopMove.
	 */
	public final boolean moveBy(int step, int data) throws IOException
	{
		boolean crossedTile;

		if (step == 0)
		{
			return false;
		}

		int startX = position.x;
		int startY = position.y;

		switch (direction)
		{
			case 0:
				position.x += step;
				break;

			case 1:
				position.y -= step;
				break;

			case 2:
				position.y += step;
				break;

			case 3:
				position.x -= step;
				break;
		}

		// Rounds each axis to the nearest tile centre; moving right from toFixed(5), this stays
		// toFixed(5) for short steps and becomes toFixed(6) past the midpoint.
		int newX = GameCanvas.toFixed(GameCanvas.fromFixed(position.x + 0x8000));
		int newY = GameCanvas.toFixed(GameCanvas.fromFixed(position.y + 0x8000));

		// Snap to the tile centre once the step reaches or passes it.
		crossedTile = false;
		if (startX > newX && position.x <= newX ||
				startX < newX && position.x >= newX ||
				startY > newY && position.y <= newY ||
				startY < newY && position.y >= newY)
		{
			position.x = newX;
			position.y = newY;
			updateTile();
			crossedTile = true;

			if ((flags & 0x10) != 0)
			{
				world.markArea(this, prevCol, prevRow, false);
				world.markArea(this, nextCol, nextRow, false);
				world.markArea(this, tileCol, tileRow, true);
			}

			if ((flags & 2) != 0)
			{
				world.notifySpriteMoved(this, data);
			}

			if (moving)
			{
				moving = false;
				if (queued)
				{
					startMove(direction);
				}
			}
		} else
		{
			updateTile();
		}

		return crossedTile;
	}

	/**
	 * Returns false when no step is in progress. Otherwise it frees both reserved tiles and
	 * reserves the tile now under the position, which is not snapped to a centre.
	 */
	public final boolean stopMove()
	{
		if (!moving)
		{
			return false;
		}

		if ((flags & 0x10) != 0)
		{
			world.markArea(this, prevCol, prevRow, false);
			world.markArea(this, nextCol, nextRow, false);
		}

		updateTile();
		if ((flags & 0x10) != 0)
		{
			world.markArea(this, tileCol, tileRow, true);
		}

		moving = false;
		queued = false;
		return true;
	}

	public final int getWaypointCount()
	{
		return (waypointCountAndLoop & 0x7f);
	}

	public final boolean waypointsLoop()
	{
		if ((waypointCountAndLoop & 0x80) != 0)
		{
			return true;
		}

		return false;
	}

	public final int getWaypointCol(int idx)
	{
		return waypointCols[idx];
	}

	public final int getWaypointRow(int idx)
	{
		return waypointRows[idx];
	}

	public final int getWaypointPause(int idx)
	{
		return waypointPauses[idx];
	}

	/**
	 * Rounds the position to a tile. Region lists are changed only when the tile differs, with
	 * joinOutsideRegion used when no region covers it. The screen offset and depth are recomputed
	 * on every call.
	 */
	public final void updateTile()
	{
		PieceList oldRegion;
		byte oldTileCol = tileCol;
		byte oldTileRow = tileRow;

		tileCol = (byte) GameCanvas.fromFixed(position.x + 0x8000);
		tileRow = (byte) GameCanvas.fromFixed(position.y + 0x8000);
		if (oldTileCol != tileCol || oldTileRow != tileRow)
		{
			PieceList newRegion;
			newRegion = world.regionAt(tileCol, tileRow);
			oldRegion = region;

			region = newRegion;
			if (region != oldRegion)
			{
				if (oldRegion != null)
				{
					oldRegion.removeEntity(this);
				}
				if (region != null)
				{
					region.addEntity(this);
				}
			}
			if (region == null)
			{
				region = world.joinOutsideRegion(this);
			}
		}

		world.computeDrawOffset(position);

		screenX = (short) world.drawOffsetX;
		screenY = (short) world.drawOffsetY;

		int scaledWidth = GameCanvas.toFixed(world.width);
		int scaledCol = GameCanvas.toFixed(tileCol);
		// Row times map width plus column, all in fixed units, plus zOffset, so each row adds a
		// full map width to the depth.
		depth = GameCanvas.mulFixed(GameCanvas.toFixed(tileRow), scaledWidth) + scaledCol + zOffset;
	}

	public final void setTileSpan(int value)
	{
		int tileHeight = world.tileHeight;
		// Ceiling division: value 33 with tileHeight 16 gives (33 + 15) / 16 = 3.
		tileSpan = (byte) ((value + tileHeight - 1) / tileHeight);
	}

	public final boolean isPinned()
	{
		if ((flags & 8) != 0)
		{
			return true;
		}
		return false;
	}

	public final void pin()
	{
		flags |= 8;
	}

	/**
	 * Binary search over the first keyCount entries of the ascending keys array; with keyCount 0
	 * the loop never runs and -1 is returned without touching keys.
	 */
	private int findKeyIndex(byte key)
	{
		int left = 0;
		int right = keyCount - 1;
		while (left <= right)
		{
			int mid = (left + right) >> 1;
			byte value = keys[mid];
			if (key == value)
			{
				return mid;
			}
			if (key < value)
			{
				right = mid - 1;
				continue;
			}
			left = mid + 1;
		}

		return -1;
	}
}
