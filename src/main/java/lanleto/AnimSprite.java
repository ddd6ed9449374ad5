package lanleto;

import javax.microedition.lcdui.Graphics;

/**
 * Sequence timing and frame counts come from FrameRenderer (the race's part ids, up to 271: a
 * piece's id is its duration), and elapsed is in the same units as timeDelta.
 */
public final class AnimSprite
{
	/*a sprite player: it plays animation sequences for 2D
	sprites. the update() method must be called for each
	sprite whenever the frame changes
	*/
	
	public int sequence = -1;
	public int frame;
	
	private int elapsed;
	private int flags;
	
	/*
	flags:
	
	PLAY              0x0002
	REVERSE           0x0008
	LOOP	      	  0x0004
	START_FROM_BEGIN  0x0010
	*/
	public AnimSprite()
	{
		sequence = -1;
		frame = 0;
		elapsed = 0;
		flags = 0;
	}
	
	/**
	 * Returns true only on a call that moves to another frame. With PLAY clear it returns false
	 * and elapsed does not grow, so paused time is never made up later.
	 */
	public final boolean update(int timeDelta)
	{
		/*advance the current frame index for this animation
		sequence depending on how much time has elapsed
		since the last frame was drawn. 
		*/
		// get the current sequence table and scan to the index
		if ((flags & 0x0002) == 0)
		{
			// not playing
			return false;
		}
		
		boolean result = false;
		// The test is strictly greater. With a frame duration of 100, elapsed 100 keeps the frame
		// and elapsed 101 advances it, leaving 1.
		elapsed += timeDelta;
		
		// Only one frame advances per call, however large timeDelta is; the leftover time carries
		// over.
		if (elapsed > FrameRenderer.getFrameDuration(sequence, frame))
		{
			// advance the animation by 1 frame
			result = true;
			
			if ((flags & 0x0008) != 0)
			{
				elapsed -= FrameRenderer.getFrameDuration(sequence, frame);
				if (elapsed < 0) elapsed = 0;
				// In reverse, the loop wraps past frame 0 to the last frame (count - 1); a play
				// that does not loop stops on frame 0.
				frame -= 1;
				
				// reached the beginning
				if (frame < 0)
				{
					if ((flags & 0x0004) != 0)
					{
						// loop the animation
						frame = FrameRenderer.getFrameCount(sequence) - 1;
					}
					
					else
					{
						frame = 0;
						flags &= ~0x0002;
					}
				}
			}
			
			else
			{
				elapsed -= FrameRenderer.getFrameDuration(sequence, frame);
				if (elapsed < 0) elapsed = 0;
				frame += 1;
				
				// reached the end
				if (frame >= FrameRenderer.getFrameCount(sequence))
				{
					if ((flags & 0x0004) != 0)
					{
						// loop the animation
						frame = 0;
					}
					
					else
					{
						// This works out to count - 1, the last frame; a forward play that does not
						// loop stops on it.
						frame
							= FrameRenderer.getFrameCount(sequence)
							 - 1;
						
						// turn off animation
						flags &= ~0x0002;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The frame restarts only when the sequence changes or START_FROM_BEGIN is given. Otherwise
	 * the current frame is kept and only pulled back into range, and elapsed carries on.
	 */
	public final void setSequence(int sequenceIndex, int newFlags)
	{
		/*an animation is "played" by supplying
		the index of the animation script to use
		*/
		final boolean fromStart
			= (newFlags 
			& 0x0010) != 0;
		
		if (fromStart || this.sequence != sequenceIndex)
		{
			this.sequence = sequenceIndex;
			
			// The new play's direction decides the starting frame.
			if ((newFlags & 0x0008) != 0)
			{
				// play backwards
				frame = FrameRenderer.getFrameCount(sequence) - 1;
			}
			
			else
			{
				// play forwards
				frame = 0;
			}
			
			elapsed = 0;
		}
		
		else
		{
			// neither set a new sequence nor restart from beginning
			
			if (frame >= FrameRenderer.getFrameCount(sequence))
			{
				frame = 0;
			}
			
			else if (frame < 0)
			{
				frame = FrameRenderer.getFrameCount(sequence) - 1;
			}
		}
		
		// extract the flags necessary from the argument list
		flags = 0x0003;
		// Of newFlags only REVERSE and LOOP are stored; START_FROM_BEGIN acts once above. Every
		// call leaves the sprite playing.
		flags |= newFlags & (0x0008 | 0x0004);
	}
	
	public final void draw(Graphics g, int x, int y)
	{
		// A sequence of -1, the initial value, means nothing has been set, so nothing is drawn.
		if (sequence >= 0)
		{
			// paint using the current index into the animation script;
			// the current delay value is ignored
			
			FrameRenderer.drawPart(g, sequence, frame, x, y);
			
		}
	}
	
	public final boolean isActive()
	{
		return (flags & 0x0002) != 0;
	}
	
	public final void setPlaying(boolean play)
	{
		// Resuming keeps the current frame and elapsed time.
		if (play) flags |= 0x0002;
		else flags &= ~0x0002;
	}
}
