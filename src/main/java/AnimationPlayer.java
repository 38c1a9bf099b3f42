import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

//===========================
public class AnimationPlayer
//===========================
{
	public int				group;
	public SpriteSheet	data;
	protected int			sequence;					//current sequence index
	protected boolean		looping	= true;		//default is on
	protected boolean		finished;
	protected int			frameIndex;					//current frame index
	public int				frame;						//current frame id
	protected int			tick;							//elapsed ticks for current frame
	//--------------
	protected boolean		flipped;						//are frames flipped
	protected boolean		mirrored;						//are frames mirrored
	protected boolean		visible;						//is object visible
	protected int			previousSequence;			//previous sequence index
	public int				speed;
	public int				priority;

	private String cacheKey;

	private static Hashtable cache	= new Hashtable();

	//--------------------
	public AnimationPlayer()
		//--------------------
	{
	}

	//---------------------------
	public AnimationPlayer(String baseName)
		//---------------------------
	{
		this(baseName, baseName);
	}

	//----------------------------------------------
	public AnimationPlayer(String baseName, String key)
		//----------------------------------------------
	{
		group	= 0;
		// A failed load is swallowed and leaves data null, and every method then does nothing on
		// frames.
		try{loadData(baseName, key);}catch(Exception ex){}
		sequence	= 0;
	}

	//-------------------------
	public void release()
		//-------------------------
	{
		if(data != null)
			data.release();

		data	= null;

		// This drops the shared entry, so other players holding the same sheet keep a released
		// reference, and the next load of that name reloads it.
		if(cacheKey != null)
			cache.remove(cacheKey);
	}

	// atribuir ao data de animation o SpriteSheet correto
	//------------------------------------------------
	private void loadData(String baseName, String key) throws Exception
		//------------------------------------------------
	{
		// Sheets are shared by base name, so players of the same base name reuse one loaded
		// SpriteSheet; the key is used only on the first load.
		SpriteSheet newData	= (SpriteSheet)cache.get(baseName);

		if(newData != null)
			data	= newData;
		else if(data == null)
		{
			data	= new SpriteSheet();
			data.load(baseName, key);
			cache.put(baseName, data);
		}

		this.cacheKey	= baseName;
	}

	// set the animation sequence
	//-------------------------------------------
	protected void setSequence(int seq, boolean force)
		//-------------------------------------------
	{
		// Without force, re-selecting the current sequence keeps its frame and tick, so a caller
		// setting it every update does not restart it.
		if(!force && sequence == seq) return;	//dont need to do anything if we are setting to the same sequence

		// A negative sequence selects the same sequence index drawn flipped, so -3 plays sequence
		// 3 flipped.
		if(seq < 0)
		{
			seq		= -seq;
			flipped	= true;
		}
		else
			flipped	= false;	//a non-negative sequence is always unflipped

		previousSequence	= sequence;
		sequence				= seq;
		frameIndex			= 0;

		if(data != null && data.frameIndices != null)
			if(data.frameIndices[sequence] != null)
				frame		= data.frameIndices[sequence][0] & 0x3ff;

		tick		= 0;	//reset tick
		finished	= false;
	}

	// get the animation sequence
	//----------------------
	protected int getSequence()
		//----------------------
	{
		return sequence;
	}

	//--------------------------
	public boolean isFinished()
		//--------------------------
	{
		return finished;
	}

	// set the animation frame
	//-------------------------------
	public void setFrame(int frameIdx)
		//-------------------------------
	{
		if(data != null)
			if(data.frameIndices != null)
				if(data.frameIndices[sequence] != null)
				{
					if(frameIdx >= data.frameIndices[sequence].length)
						frameIdx	= data.frameIndices[sequence].length -1;

					frameIndex	= frameIdx;
					frame		= data.frameIndices[sequence][frameIdx] & 0x3ff;
					// Each frameIndices entry packs the frame id into the low 10 bits and the tick
					// count into bits 10 to 15; masking with 0xffff first drops sign bits, so an
					// entry of 0x0C05 gives frame 5 and tick 3.
					tick		= (data.frameIndices[sequence][frameIdx] & 0xffff) >> 10;
					return;
				}
	}
	//-------------------
	public int getTick()
		//-------------------
	{
		return tick;
	}

	// sets a frame encoding including frame *and* tick
	//-----------------------------------------------------
	public void setFrameState(short state, int tick)
		//-----------------------------------------------------
	{
		frame	= state & 0x3ff;
		this.tick	= tick;
	}

	//-----------------------------
	public int getFrameIndex()
		//-----------------------------
	{
		return frameIndex;
	}

	// gets a frame encoding including frame *and* tick
	//------------------------------
	public short getFrameState()
		//------------------------------
	{
		// This is the inverse of the packing in frameIndices, so tick must stay below 64 to survive
		// the cast to short without changing the sign.
		return (short)((tick << 10) | (frame & 0x3ff));
	}

	// increment the tick
	//--------------------------
	public void nextTick()
		//--------------------------
	{
		if(data != null)
			if(data.frameIndices != null)
				if(data.frameIndices[sequence] != null)
				{
					tick++;

					// The frame holds until tick reaches the entry's duration, so a duration of 0
					// or 1 advances on the first call.
					if(tick < ( (data.frameIndices[sequence][frameIndex] & 0xffff) >> 10))
						return;

					frameIndex++;
	
					// Past the last frame, a looping player wraps to index 0, while a non-looping
					// one stays on the last frame; finished is set in both cases and only cleared
					// by setSequence.
					if(frameIndex >= data.frameIndices[sequence].length)
					{
						finished	= true;

						if(looping)
							frameIndex	= 0;
						else
							frameIndex--;
					}
	
					frame					= data.frameIndices[sequence][frameIndex] & 0x3ff;
					tick					= 0;
				}
	}

	// increment the tick; returns false once the sequence has ended
	//--------------------------
	public boolean advance()
		//--------------------------
	{
		if(data != null)
			if(data.frameIndices != null)
				if(data.frameIndices[sequence] != null)
				{
					tick++;

					if(tick < ( (data.frameIndices[sequence][frameIndex] & 0xffff) >> 10))
						return true;

					frameIndex++;

					// Unlike nextTick, this never wraps, so a caller can stop once it returns
					// false; frame and tick keep their last values.
					if(frameIndex >= data.frameIndices[sequence].length)
					{
						finished	= true;
						frameIndex--;
						return false;
					}

					frame					= data.frameIndices[sequence][frameIndex] & 0x3ff;
					tick					= 0;
					return true;
				}

		return false;
	}

	// paint the sprite
	//----------------------------------------------------
	public void paint(Graphics graphics, int x, int y)
		//----------------------------------------------------
	{
		if(data != null)
			data.drawFrame(graphics, x, y, flipped, mirrored, frame);

		// Drawing may narrow the clip, so it is reset to the full screen for whatever is painted
		// next.
		graphics.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
	}

	//---------------------------------
	public AnimationPlayer copy()
		//---------------------------------
	{
		AnimationPlayer lb	= new AnimationPlayer();

		lb.group				= group;
		// The sheet is shared, not duplicated, so releasing either player releases it for both.
		lb.data				= data;
		lb.sequence			= sequence;
		lb.looping			= looping;
		lb.finished			= finished;
		lb.frameIndex		= frameIndex;
		lb.frame				= frame;
		lb.tick				= tick;
		lb.flipped			= flipped;
		lb.mirrored			= mirrored;
		lb.visible			= visible;
		lb.previousSequence	= previousSequence;

		return lb;
	}

	//--------------------------
	public static void clearCache()
		//---------------------------
	{
		Enumeration elements	= cache.elements();
		
		while(elements.hasMoreElements())
			((SpriteSheet)elements.nextElement()).release();

		cache.clear();

		System.gc();
	}
}
