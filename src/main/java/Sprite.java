/*
 * Holds an image that can be drawn whole or cut into frames and timed sequences described by a
 * FrameSet, each placed so its pivot lands on the sprite position. Starting a sequence records
 * start and end times; seekTime turns elapsed milliseconds into a frame index, updateFrame
 * resolves that to a frame number, and then bounds, hit box and draw flags are recomputed in that
 * order. Bits of attributes: 1 flips vertically, 2 flips horizontally, 4 reverses playback, 8
 * hides the sprite. Painting hands the clipped frame region to a Renderer, and save/load stream
 * the playback state.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Sprite 
{
	/**
	 * Scratch rectangle for paintAt: a copy of hitBox, or recomputed clip bounds when drawing away
	 * from posX/posY.
	 */
	public Rect screenBox = new Rect();
	/**
	 * Full frame or sequence extent, shifted by the pivot, at posX/posY; getWidth and getHeight
	 * read it.
	 */
	public Rect frameBox  = new Rect();
	/**
	 * Clipped drawn region at posX/posY.
	 */
	public Rect hitBox    = new Rect();
	
	public Image image;
	public FrameSet frameSet;
	
	/**
	 * Bit 31 marks a net horizontal flip and bit 30 a net vertical flip; zero selects the
	 * unflipped Renderer calls.
	 */
	public int flags;
	
	/**
	 * Milliseconds; endTime is startTime plus durationOf(sequence).
	 */
	public int currentTime;
	public int startTime;
	public int endTime;
	
	public int posX;
	public int posY;
	
	public int attributes;
	
	/**
	 * -1 means single-frame mode, where frameIndex is the frame number itself.
	 */
	public int sequence;
	
	public int frameIndex;
	public int frameNumber;
	

	/**
	 * Copies playback state but not attributes, so the copy starts unflipped, forward and visible;
	 * sequence is reset to -1, and updateFlags then clears flags.
	 */
	public Sprite(Sprite s) 
	{
		image = s.image;
		frameSet = s.frameSet;
		
        currentTime  = s.currentTime;
        startTime    = s.startTime;
        endTime      = s.endTime;
        
        posX         = s.posX;
        posY         = s.posY;
        
        frameIndex   = s.frameIndex;
        frameNumber  = s.frameNumber;
        
        flags        = s.flags;
        
        sequence = -1;
        updateBounds();
        updateHitBox();
        updateFlags();
	}
	
	/**
	 * With a null FrameSet, bounds are just the image size at the position.
	 */
	public Sprite(Image image,FrameSet fs) 
	{
		this.image = image;
		this.frameSet = fs;
		
        sequence = -1;
        updateBounds();
        updateHitBox();
        updateFlags();
    }
	
	public final void release() 
	{
		image = null;
		frameSet = null;
    }
    
	public final void setPosition(int x, int y) 
	{
		posX = x;
		posY = y;
		
		updateBounds();
		updateHitBox();
	}
	
	/**
	 * Low six bits of the rate are frames per second and must be nonzero: 12 frames at 24 fps give
	 * 12*1000/24 = 500 ms.
	 */
	private int durationOf(int seq) 
	{
		int fps = frameSet.sequenceRates[seq] & 0x3f;
		int nfr = frameSet.sequenceLengths[seq];
		
		return (nfr * 1000) / fps;
	}
	
	public final int getWidth() 
	{
		return frameBox.width;
	}
	
	public final int getHeight() 
	{
		return frameBox.height;
	}
	
	/**
	 * Places the rectangle so the pivot sits at (x, y); for example, pivot 4 in a width of 16,
	 * flipped horizontally, becomes 16-1-4 = 11, so r.x = x-11.
	 */
	public final void getFrameBounds(Rect r, int x, int y) 
	{
		if (frameSet == null) 
		{
            r.set(x, y, image.getWidth(), image.getHeight());
			return;
		}
		
		int cx, cy, w, h;

		if (sequence == -1) 
		{
			cx = frameSet.pivotX[frameNumber];
			cy = frameSet.pivotY[frameNumber];
			w  = frameSet.frameWidth[frameNumber];
			h  = frameSet.frameHeight[frameNumber];
		} 
		else 
		{
			cx = frameSet.sequencePivotX[sequence];
			cy = frameSet.sequencePivotY[sequence];
			w  = frameSet.sequenceWidth[sequence];
			h  = frameSet.sequenceHeight[sequence];
		}
		
        if ((attributes & 2) != 0) 
        {
			cx = w - 1 - cx;
        }
        if ((attributes & 1) != 0) 
        {
			cy = h - 1 - cy;
		}
		
		r.set(x - cx, y - cy, w, h);
	}
	
	/**
	 * Works on the clip rectangle of frameNumber, with the pivot measured from the clip offset; in
	 * a sequence, the per-frame flip mirrors it first, the per-frame offset shifts it, and the
	 * sprite's own flips mirror it last.
	 */
	public final void getClipBounds(Rect r, int x, int y) 
	{
		if (frameSet == null) 
		{
            r.set(x, y, image.getWidth(), image.getHeight());
			return;
		}
		
		int cx, cy, w, h;

		cx = frameSet.pivotX[frameNumber] - frameSet.clipOffsetX[frameNumber];
		cy = frameSet.pivotY[frameNumber] - frameSet.clipOffsetY[frameNumber];
		w  = frameSet.clipWidth[frameNumber];
		h  = frameSet.clipHeight[frameNumber];
		
		if (sequence != -1) 
		{
			if ((frameSet.sequenceFlips[sequence][frameIndex] & 2) != 0) 
			{
				cx = w - 1 - cx;
            }
			if ((frameSet.sequenceFlips[sequence][frameIndex] & 1) != 0) 
			{
				cy = h - 1 - cy;
            }
			cx -= frameSet.sequenceOffsetX[sequence][frameIndex];
			cy -= frameSet.sequenceOffsetY[sequence][frameIndex];
		}
		
		if ((attributes & 2) != 0) 
		{
			cx = w - 1 - cx;
        }
		if ((attributes & 1) != 0) 
		{
			cy = h - 1 - cy;
        }
		
		r.set(x - cx, y - cy, w, h);
	}
	
	/**
	 * Sequences whose rate has bit 0x40 loop and never finish; others finish only once currentTime
	 * is strictly past endTime.
	 */
	public final boolean isFinished() 
	{
		if (frameSet == null || sequence == -1) 
		{
			return true;
        }
		
		if ((frameSet.sequenceRates[sequence] & 0x40) != 0) 
		{
			return false;
        }
		
		if (currentTime > endTime) 
		{
			return true;
        }
		
		return false;
	}
	
	public final void setReversed(boolean reversed) 
	{
		if (reversed)
        {
			attributes |= 4;
        }
		else
        {
			attributes &= ~4;
        }
	}
	
	/**
	 * Stored inverted: bit 8 set means hidden.
	 */
	public final void setVisible(boolean visible) 
	{
		if (!visible)
        {
			attributes |= 8;
        }
		else 
		{
			attributes &= ~8;
        }
	}
	
	public final boolean isReversed() 
	{
		if ((attributes & 4) != 0) 
		{
			return true;
        }
		return false;
	}
	
	public final boolean isVisible() 
	{
		if ((attributes & 8) == 0) 
		{
			return true;
        }
		return false;
	}
	
	/**
	 * -1 freezes the current frame by making frameNumber the index. Otherwise seekTime uses the
	 * last seek time, not timestamp, and the explicit updates follow because seekTime refreshes
	 * only when the index changes.
	 */
	public final void playSequence(int sequence, int timestamp) 
	{
		if (sequence == -1) 
		{
			this.sequence = sequence;
            frameIndex = frameNumber;
			
            startTime    = timestamp;
            endTime      = timestamp;
			
            updateBounds();
            updateHitBox();
            updateFlags();
			
			return;
		}
		
		frameIndex = 0;
		startTime = timestamp;
		endTime = timestamp + durationOf(sequence);
		this.sequence = sequence;
		
		seekTime(currentTime);
		
		updateFrame();
		updateBounds();
		updateHitBox();
		updateFlags();
	}
	
	public final void setFrame(int frame) 
	{
		if (frameSet == null) 
		{
			return;
        }
        
        frameIndex = frame;
		
        updateFrame();
        updateBounds();
        updateHitBox();
        updateFlags();
	}
	
	/**
	 * Frame = elapsed * fps / 1000, so 250 ms at 24 fps gives frame 6; reversed playback maps it
	 * to length - 6 - 1. Returns true only when the index changed, after refreshing frame, bounds,
	 * hit box and flags.
	 */
	public final boolean seekTime(int time) 
	{
		if (sequence == -1) 
		{
			return false;
        }
		
		int old = frameIndex;
		int fr;
        currentTime = time;

        fr = (currentTime - startTime) * (frameSet.sequenceRates[sequence] & 0x3f) / 1000;
		if ((attributes & 4) != 0) 
		{
			fr = frameSet.sequenceLengths[sequence] - fr - 1;
		}
        if ((frameSet.sequenceRates[sequence] & 0x40) != 0) 
        {
			byte n = frameSet.sequenceLengths[sequence];
			if (fr < 0) 
			{
                // Wraps negative frames: with n = 5, fr = -1 gives 0 + 4 = 4 and fr = -2 gives -1
                // + 4 = 3.
                frameIndex = (fr + 1) % n + n - 1;
            } 
			else 
			{
                frameIndex = fr % n;
            }
        } 
        else 
        {
        	// Non-looping sequences clamp to the first and last frame.
        	if (fr < 0) 
        	{
                frameIndex = 0;
            } 
        	else 
        	{
        		if (fr >= frameSet.sequenceLengths[sequence]) 
        		{
                    frameIndex = frameSet.sequenceLengths[sequence] - 1;
                } 
        		else 
        		{
                    frameIndex = fr;
                }
            }
        }
		
		if (old != frameIndex) 
		{
			updateFrame();
			updateBounds();
			updateHitBox();
			updateFlags();
			return true;
		} 
		else 
			return false;
	}
	

	public final boolean paint(Renderer g) 
	{
		return paintAt(g, posX, posY);
	}
	
	/**
	 * Returns false without drawing when hidden; otherwise returns the Renderer's result.
	 */
	public final boolean paintAt(Renderer g, int x, int y) 
	{
		if ((attributes & 8) != 0) 
		{
			return false;
        }
		
		screenBox.copyFrom(hitBox);
		// hitBox already holds clip bounds for posX/posY, so they are recomputed only for another
		// position.
		if (x != posX || y != posY) 
		{
			getClipBounds(screenBox, x, y);
        }
		
		boolean dirty;
        if (frameSet == null) 
        {
        	if (flags == 0) 
        	{
                dirty = g.drawImage(image, screenBox.x, screenBox.y);
            } 
        	else 
        	{
                dirty = g.drawImageAt(image, screenBox.x, screenBox.y);
            }
        } 
        else 
        {
        	if (flags == 0) 
        	{
                // imageX/imageY give where the frame's pixels start within the image.
                dirty = g.drawImageAligned(image, screenBox.x, screenBox.y,
                        screenBox.width, screenBox.height,
                        frameSet.imageX[frameNumber], frameSet.imageY[frameNumber]);
            } 
        	else 
        	{
                dirty = g.drawImageAlignedAt(image, screenBox.x, screenBox.y,
                        screenBox.width, screenBox.height,
                        frameSet.imageX[frameNumber], frameSet.imageY[frameNumber]);
            }
        }
        
        return dirty;
	}

	/**
	 * Draws any frame number by its clip geometry, without sequence offsets or pivot mirroring,
	 * and the current flags pick the call; needs a FrameSet.
	 */
	public final boolean paintFrame(Renderer g, int x, int y, int frame) 
	{
		if (flags == 0)
        {
			return g.drawImageAligned(image, x - (frameSet.pivotX[frame] - frameSet.clipOffsetX[frame]),
                     			y - (frameSet.pivotY[frame] - frameSet.clipOffsetY[frame]),
                     			frameSet.clipWidth[frame], frameSet.clipHeight[frame],
                     			frameSet.imageX[frame], frameSet.imageY[frame]);
        }
		else
        {
			return g.drawImageAlignedAt(image, x - (frameSet.pivotX[frame] - frameSet.clipOffsetX[frame]),
                     			y - (frameSet.pivotY[frame] - frameSet.clipOffsetY[frame]),
                     			frameSet.clipWidth[frame], frameSet.clipHeight[frame],
                     			frameSet.imageX[frame], frameSet.imageY[frame]);
        }
	}
	
	private void updateBounds() 
	{
		getFrameBounds(frameBox, posX, posY);
	}
	
	private void updateHitBox() 
	{
		getClipBounds(hitBox, posX, posY);
	}
	
	/**
	 * Must run before updateBounds and updateHitBox, which read frameNumber.
	 */
	private void updateFrame() 
	{
		if (sequence == -1) 
		{
			frameNumber = frameIndex;
		}
        else 
        	frameNumber = frameSet.sequenceFrames[sequence][frameIndex];
	}
	
	private void updateFlags() 
	{
		flags = 0;
		
		if (frameSet == null || sequence == -1) 
		{
			// horizontal flip sets the top bit, vertical flip the next one
			if ((attributes & 2) != 0)
            {
				flags |= 0x80000000;
            }
			if ((attributes & 1) != 0) 
			{
				flags |= 0x40000000;
				return;
            }
            return;
		}

		// In a sequence, a per-frame flip cancels a sprite flip on the same axis (XOR).
		boolean xf = (attributes & 2) != 0;
		boolean yf = (attributes & 1) != 0;
        boolean frameXFlipped = (frameSet.sequenceFlips[sequence][frameIndex] & 2) != 0;
        boolean frameYFlipped = (frameSet.sequenceFlips[sequence][frameIndex] & 1) != 0;
        if (xf ^ frameXFlipped) 
        {
            flags |= 0x80000000;
        }
        if (yf ^ frameYFlipped) 
        {
            flags |= 0x40000000;
        }
	}
	
	/**
	 * Layout: two header shorts (0, 1), flags int, position and attributes as 16-bit shorts,
	 * sequence as a byte, then current and start times, or a frame index byte when no sequence
	 * plays.
	 */
	public final void save(DataOutputStream out) throws IOException 
	{
		out.writeShort(0);
		out.writeShort(1);
		out.writeInt(flags);
		out.writeShort(posX);
		out.writeShort(posY);
		out.writeShort(attributes);
		out.writeByte(sequence);
		if (sequence != -1) 
		{
			out.writeInt(currentTime);
			out.writeInt(startTime);
		}
        else
        	out.writeByte(frameIndex);
	}
	
	/**
	 * Reads the layout written by save, skipping both header shorts; flags come from the stream
	 * and updateFlags is not called.
	 */
	public final void load(DataInputStream in) throws IOException 
	{
		// version
		in.readUnsignedShort();
		in.readUnsignedShort();
		
		flags = in.readInt();
		
		posX = in.readShort();
		posY = in.readShort();
		
		attributes = in.readShort();
		sequence = in.readByte();
		
		if (sequence != -1) 
		{
			currentTime = in.readInt();
			startTime   = in.readInt();
						
			// The end time is recomputed from this sprite's FrameSet, so it must hold the same
			// sequences as when saved.
			endTime = startTime + durationOf(sequence);
			seekTime(currentTime);
		}
        else
        	frameIndex = in.readByte();
		
		updateFrame();
		updateBounds();
		updateHitBox();
	}

	/**
	 * Raw frame dimensions by frame number, without pivot or flips.
	 */
	public final int getFrameWidth(int i) 
	{
		return frameSet.frameWidth[i];
	}

	public final int getFrameHeight(int i) 
	{
		return frameSet.frameHeight[i];
	}	
}
