/*
 * Keeps a fixed table of up to MAX_NPCS map entries: characters, scenery and invisible blocking
 * tiles. spawn fills the first free slot, sets its tile position and the animation sequence for
 * each facing, may spawn extra KIND_MOVE_TILE entries around large objects, and loads an
 * AnimationPlayer for the type. Each frame, drawAll clears the drawn marks and paints entries in
 * depth order, taking them one at a time from nextToDraw. For interactive entries on the player's
 * screen it may also queue a random step. draw turns a queued step into a 15-pixel half-step on
 * one frame and moves the tile on the next, so a step spans two draws. The offsets, follower
 * state, focus sprite and GameMap.mapMode are static, so every entry shares them.
 */
import javax.microedition.lcdui.Graphics;

public class NpcList {
	public static final byte DIR_UP=0;
	public static final byte DIR_DOWN=1;
	public static final byte DIR_LEFT=2;
	public static final byte DIR_RIGHT=3;
	public static final byte FRAME_COUNT=5;
	public static final byte FRAME_LAST=6;
	public static final int STATE_IDLE=7;
	public static final int STATE_WALK=8;
	public static final int KIND_ELF_A=12;
	public static final int KIND_ELF_B=13;
	public static final int KIND_XUYUAN=14;
	public static final int KIND_NPC5_A=15;
	public static final int KIND_NPC5_B=16;
	public static final int KIND_NPC5_C=17;
	public static final int KIND_NPC2_A=18;
	public static final int KIND_NPC4_A=19;
	public static final int KIND_NPC5_D=20;
	public static final byte FRAME_SPEED=21;
	public static final byte FRAME_OFFSET=22;
	public static final byte KIND_XIANG=23;
	public static final byte KIND_NPC2_B=24;
	public static final int KIND_NPC4_B=25;
	public static final int KIND_NPC3_A=26;
	public static final int KIND_NPC2_C=27;
	public static final int KIND_NPC1_A=30;
	public static final int KIND_NPC2_D=31;
	public static final int KIND_NPC3_B=32;
	public static final int KIND_NPC4_C=33;
	public static final int KIND_NPC5_E=34;
	public static final int KIND_NPC6_A=35;
	public static final int KIND_NPC7=36;
	public static final short KIND_NPC3_C=39;
	public static final int KIND_NPC4_D=40;
	public static final int KIND_NPC4_E=41;
	public static final int KIND_NPC4_F=42;
	public static final int KIND_NPC4_G=43;
	public static final int KIND_NPC4_H=44;
	public static final int KIND_NPC4_I=45;
	public static final int KIND_NPC4_J=46;
	public static final int KIND_NPC4_K=47;
	public static final int KIND_NPC4_L=48;
	
	public static final int KIND_QINGCHU=50;
	public static final int KIND_QIU=51;
	public static final int KIND_SHUIJING=52;
	public static final int KIND_KULOU=53;
	public static final int KIND_FUBING=54;
	
	public static final int KIND_STONE=96;
	public static final int KIND_MOVE_TILE=97;
	public static final int KIND_STONE_B=101;
	public static final int KIND_STONE_C=102;
	public static final int KIND_STONE_D=103;
	public static final int KIND_STONE_E=104;
	public static final int KIND_STONE_F=105;
	
	public static final int KIND_ELF_C=106;
	public static final int KIND_ELF_D=107;
	public static final int KIND_ELF_E=108;
	public static final int KIND_ELF_F=109;
	public static final int KIND_ELF_G=110;
	public static final int KIND_ELF_H=111;
	public static final int KIND_MEN=112;
	public static final int KIND_STONE_G=113;
	public static final int KIND_STONE_H=114;
	public static final int KIND_STONE_I=115;
	public static final int KIND_STONE_J=116;
	public static final int KIND_STONE_K=117;
	
	public static final int KIND_PAI_A=120;
	public static final int KIND_PAI_B=121;
	public static final int KIND_PAI_C=122;
	public static final int KIND_CAO_A=125;
	public static final int KIND_CAO_B=126;
	public static final int KIND_CAO_C=127;
	public static final int KIND_ITEM_A=131;
	public static final int KIND_ITEM_B=132;
	public static final int KIND_ITEM_C=133;
	public static final int KIND_ITEM_D=134;
	public static final int KIND_ITEM_E=135;
	public static final int KIND_ITEM_F=136;
	public static final int KIND_FANG_A=150;
	public static final int KIND_FANG_B=151;
	public static final int KIND_FANG_C=152;
	public static final int KIND_FANG_D=153;
	public static final int KIND_FANG_E=154;
	public static final int KIND_FANG_F=155;	
	public static final int KIND_FANG_G=156;	
	public static final int KIND_FANG_H=157;
		
	/**
	 * Size of npcs; spawn returns -1 once all slots are taken.
	 */
	public static final int MAX_NPCS	= 160;

	/**
	 * tileX/tileY give the screen the entry is on and are compared with the board's player screen;
	 * tileCol/tileRow give the cell inside that screen, normally 0..7.
	 */
	public byte tileX = -1;
	public byte tileY = -1;
	public byte tileCol = -1;
	public byte tileRow = -2;
	public int type=-1;
	/**
	 * Half of a 30-pixel cell, so one half-step plus the tile change on the next frame covers a
	 * whole cell.
	 */
	public static final byte MOVE_STEP = 15;
	
	public boolean visible=true;
	/**
	 * Added to every entry's and the follower's pixel position.
	 */
	public static int offsetX=0;
	public static int offsetY=0;
	/**
	 * Sequence index for each facing, indexed by DIR_UP..DIR_RIGHT; single-look types such as CAO
	 * and FANG store their look in slot 0.
	 */
	public int[] frames=new int []{0,1,2,3,4,5};
	/**
	 * True between the frame that starts a half-step and the frame that commits the tile change.
	 */
	private boolean moving=false;
	public boolean interactive=false;
	/**
	 * Queued step requests read by draw; only the first set flag, checked in up, down, left, right
	 * order, is used per frame.
	 */
	public boolean pendingUp=false;
	public boolean pendingDown=false;
	public boolean pendingLeft=false;
	public boolean pendingRight=false;
	public int direction=0;
	/**
	 * Starts at -1 so the first draw always sets the sequence.
	 */
	private int lastDirection=-1;
	/**
	 * Per-frame mark used by nextToDraw so each entry is picked once per drawAll pass.
	 */
	private boolean drawn=false;
	public static NpcList[] npcs = new NpcList[MAX_NPCS];
	public AnimationPlayer sprite;
	public static byte[] flags=new byte[160];
	public int getDirection()
	{
		return direction;
	}
	/**
	 * Private, so entries come only from spawn, which places them in npcs.
	 */
	private NpcList(int npcID)
	{
		type=npcID;
	}
	/**
	 * Releases each sprite and empties each slot, so later spawns start filling again from index
	 * 0.
	 */
	public static void clearAll()
	{
		for(int i=0; i<npcs.length; i++)
			if(npcs[i]!=null)
			{
				npcs[i].release();
				npcs[i]=null;
			}
		BattleScreen.sleepBriefly();
	}
	/**
	 * The slot stays in npcs; type -1 makes draw return at once and findByType stop matching the
	 * old type.
	 */
	public void release()
	{
		if(sprite!=null)
			sprite.release();
		
		sprite=null;
		type=-1;
		visible=false;
		interactive=false;
	}
	/**
	 * Same as release, except the sprite is released only when releaseSprite is true and the
	 * sprite field is not cleared.
	 */
	public void reset(boolean releaseSprite)
	{
		if(releaseSprite&&sprite!=null)
			sprite.release();
		type=-1;
		visible=false;
		interactive=false;
	}
	/**
	 * Returns the slot index, or -1 when npcs is full. Coordinates are cast to byte, so values
	 * must fit -128..127.
	 */
	public static int spawn(int type,int x,int y,int cellX,int cellY, boolean interactive)
	{
		int newNpcID=-1;
		for(int i=0;i<npcs.length;i++)
		{
			if(npcs[i]==null)
			{
				newNpcID=i;
				break;
			}
		}
		if(newNpcID>-1)
		{
			npcs[newNpcID]=new NpcList(type);
			npcs[newNpcID].tileX = (byte)x;
			npcs[newNpcID].tileY = (byte)y;
			npcs[newNpcID].tileCol = (byte)cellX;
			npcs[newNpcID].tileRow = (byte)cellY;
			npcs[newNpcID].interactive = interactive;
			// Types above 100 (objects) start hidden. Others face down; objects keep direction 0.
			if (type > 100)
				npcs[newNpcID].visible=false;
			else
				npcs[newNpcID].direction = DIR_DOWN;
		}
		else
		{
			System.err.println("Error! NPCList Out!");
			return newNpcID;
		}
		
		// These types use sequence 0 whatever the facing.
		if ((type >= 11 && type <= KIND_XUYUAN) || type == KIND_XIANG)
		{
			npcs[newNpcID].frames[DIR_UP] = 0;
			npcs[newNpcID].frames[DIR_DOWN] = 0;
			npcs[newNpcID].frames[DIR_LEFT] = 0;
			npcs[newNpcID].frames[DIR_RIGHT] = 0;
		}
		// Types 30..36 map facings directly: up 0, down 1, left 2, right 3.
		if (type >= KIND_NPC1_A && type <= KIND_NPC7)
		{
			npcs[newNpcID].frames[DIR_UP] = 0;
			npcs[newNpcID].frames[DIR_DOWN] = 1;
			npcs[newNpcID].frames[DIR_LEFT] = 2;
			npcs[newNpcID].frames[DIR_RIGHT] = 3;
		}	
		else if (type == KIND_NPC3_C)
		{
			// Up uses sequence 3, the same as right.
			npcs[newNpcID].frames[DIR_UP] = 3;
			npcs[newNpcID].frames[DIR_DOWN] = 1;
			npcs[newNpcID].frames[DIR_LEFT] = 2;
			npcs[newNpcID].frames[DIR_RIGHT] = 3;
		}
		else if (type == NpcList.KIND_QINGCHU)
		{
			npcs[newNpcID].direction = DIR_UP;
		}
		else if (type == KIND_CAO_A || type == KIND_CAO_B || type == KIND_CAO_C)
		{
			// Slot 0 gets 0, 1 or 2; e.g. KIND_CAO_C gives 127-125 = 2.
			npcs[newNpcID].frames[DIR_UP]=type-KIND_CAO_A;
		}
		else if (type == KIND_PAI_A || type == KIND_PAI_B || type == KIND_PAI_C)
		{
			npcs[newNpcID].visible=true;
		}
		else if (type==KIND_STONE_G||type==KIND_STONE_H)
		{
			npcs[newNpcID].frames[DIR_UP] = 1;
			npcs[newNpcID].frames[DIR_DOWN] = 1;
			npcs[newNpcID].frames[DIR_LEFT] = 1;
			npcs[newNpcID].frames[DIR_RIGHT] = 1;
		}

		// large objects occupy extra blocking tiles around their anchor cell
		if(type==KIND_XUYUAN)
		{
			// Each recursive spawn takes the next free slot; if the table is full it prints the
			// error and returns -1, and the anchor keeps its slot.
			spawn(KIND_MOVE_TILE,x,y,cellX-1,cellY,false);
			spawn(KIND_MOVE_TILE,x,y,cellX+1,cellY,false);
		}
		else if (type >= KIND_FANG_A && type <= 160)
		{
			// KIND_FANG_A blocks 16 cells: the anchor row from -3..+3 minus the anchor, the row
			// above at -3, 0 and +3 only, and the full -3..+3 two rows up.
			if (type == KIND_FANG_A)
			{
				spawn(KIND_MOVE_TILE, x, y, cellX-1, cellY,false);
				spawn(KIND_MOVE_TILE, x, y, cellX-2, cellY,false);
				spawn(KIND_MOVE_TILE, x, y, cellX-3, cellY,false);
				spawn(KIND_MOVE_TILE, x, y, cellX+1, cellY,false);
				spawn(KIND_MOVE_TILE, x, y, cellX+2, cellY,false);
				spawn(KIND_MOVE_TILE, x, y, cellX+3, cellY,false);
				spawn(KIND_MOVE_TILE, x, y, cellX-3, cellY-1,false);
				spawn(KIND_MOVE_TILE, x, y, cellX-0, cellY-1,false);
				spawn(KIND_MOVE_TILE, x, y, cellX+3, cellY-1,false);
				spawn(KIND_MOVE_TILE, x, y, cellX-1, cellY-2,false);
				spawn(KIND_MOVE_TILE, x, y, cellX-2, cellY-2,false);
				spawn(KIND_MOVE_TILE, x, y, cellX-3, cellY-2,false);
				spawn(KIND_MOVE_TILE, x, y, cellX-0, cellY-2,false);
				spawn(KIND_MOVE_TILE, x, y, cellX+1, cellY-2,false);
				spawn(KIND_MOVE_TILE, x, y, cellX+2, cellY-2,false);
				spawn(KIND_MOVE_TILE, x, y, cellX+3, cellY-2,false);
			}
			else
			{
				// The other FANG types block a 3x3 area with the anchor at its bottom centre, 8
				// cells in all.
				spawn(KIND_MOVE_TILE, x, y, cellX-1, cellY,false);
				spawn(KIND_MOVE_TILE, x, y, cellX+1, cellY,false);
				spawn(KIND_MOVE_TILE, x, y, cellX-1, cellY-1,false);
				spawn(KIND_MOVE_TILE, x, y, cellX-0, cellY-1,false);
				spawn(KIND_MOVE_TILE, x, y, cellX+1, cellY-1,false);
				spawn(KIND_MOVE_TILE, x, y, cellX-1, cellY-2,false);
				spawn(KIND_MOVE_TILE, x, y, cellX-0, cellY-2,false);
				spawn(KIND_MOVE_TILE, x, y, cellX+1, cellY-2,false);
			}
			// Picks the look stored in slot 0; KIND_FANG_A keeps the default 0. The other three
			// slots are zeroed after.
			if (type==KIND_FANG_B)
				npcs[newNpcID].frames[DIR_UP] = 1;
			else if (type==KIND_FANG_C)
				npcs[newNpcID].frames[DIR_UP] = 0;
			else if (type==KIND_FANG_D)
				npcs[newNpcID].frames[DIR_UP] = 2;
			else if (type==KIND_FANG_E)
				npcs[newNpcID].frames[DIR_UP] = 1;
			else if (type==KIND_FANG_F)
				npcs[newNpcID].frames[DIR_UP] = 0;
			else if (type==KIND_FANG_G)
				npcs[newNpcID].frames[DIR_UP] = 3;
			else if (type==KIND_FANG_H)
				npcs[newNpcID].frames[DIR_UP] = 3;
			npcs[newNpcID].frames[DIR_DOWN] = 0;
			npcs[newNpcID].frames[DIR_LEFT] = 0;
			npcs[newNpcID].frames[DIR_RIGHT] = 0;
		}	
		
		
		// KIND_MOVE_TILE and KIND_STONE_K never get a sprite. createSprite returns null for
		// unlisted types, and draw returns early for 101..111.
		if(npcs[newNpcID].sprite==null && npcs[newNpcID].type!=KIND_MOVE_TILE && npcs[newNpcID].type!=KIND_STONE_K)
			npcs[newNpcID].sprite = createSprite(type);
		
		return newNpcID;
	}
	/**
	 * Overrides the facing spawn chose, including for objects that spawn left at 0; on -1 nothing
	 * is changed.
	 */
	public static int spawnWithDirection(int type,int x,int y,int cx,int cy,int dir, boolean interactive)
	{
		int newNpcID=spawn(type,x,y,cx,cy,interactive);
		if(newNpcID>-1)
		{
			npcs[newNpcID].direction=dir;
		}
		return newNpcID;
	}
	public void setDirection(int direction)
	{
		this.direction=direction;
	}
	/**
	 * A negative direction keeps the current facing.
	 */
	public void setPosition(int x, int y, int cellX, int cellY, int direction)
	{
		this.tileX=(byte)x;
		this.tileY=(byte)y;
		this.tileCol=(byte)cellX;
		this.tileRow=(byte)cellY;
		if(direction>=0)
		{
			this.direction=direction;
		}
	}
	/**
	 * Maps a type to an animation resource name, and several types share one resource; any type
	 * not listed yields null.
	 */
	private static AnimationPlayer createSprite(int npcID)
	{
		AnimationPlayer sprite = null;

		if(npcID==0)
		{
			sprite=new AnimationPlayer("tangshop");
		}
		else if(npcID==1)
		{
			sprite=new AnimationPlayer("npc1");
		}
		else if(npcID==2)
		{
			sprite=new AnimationPlayer("npc2");
		}
		else if(npcID==3)
		{
			sprite=new AnimationPlayer("npc6");
		}
		else if(npcID==4)
		{
			sprite=new AnimationPlayer("npc6");
		}
		else if(npcID==5)
		{
			sprite=new AnimationPlayer("npc4");
		}
		else if(npcID==6)
		{
			sprite=new AnimationPlayer("npc5");
		}
		else if(npcID==8)
		{
			sprite=new AnimationPlayer("npc2");
		}
		else if(npcID==7)
		{
			sprite=new AnimationPlayer("npc6");
		}
		else if(npcID == KIND_NPC3_C)
		{
			sprite=new AnimationPlayer("npc3");
		}
		else if (npcID == KIND_PAI_A || npcID == KIND_PAI_B || npcID == KIND_PAI_C)
		{
			sprite = new AnimationPlayer("pai");
		}
		else if(npcID == KIND_ELF_A || npcID == KIND_ELF_B)
		{
			sprite=new AnimationPlayer("elf");
		}
		else if(npcID == KIND_NPC5_A)
		{
			sprite=new AnimationPlayer("npc5");
		}
		else if(npcID>=KIND_NPC4_D && npcID<=KIND_NPC4_L)
		{
			sprite=new AnimationPlayer("npc4");
		}
		else if(npcID == KIND_NPC5_B)
		{
			sprite=new AnimationPlayer("npc5");
		}
		else if(npcID == KIND_NPC5_C)
		{
			sprite=new AnimationPlayer("npc5");
		}
		else if(npcID == KIND_NPC2_A)
		{
			sprite=new AnimationPlayer("npc2");
		}
		else if(npcID == KIND_NPC4_A)
		{
			sprite=new AnimationPlayer("npc4");
		}
		else if(npcID == KIND_NPC5_D)
		{
			sprite=new AnimationPlayer("npc5");
		}
		else if(npcID == KIND_NPC4_B)
		{
			sprite=new AnimationPlayer("npc4");
		}
		else if(npcID == KIND_NPC3_A)
		{
			sprite=new AnimationPlayer("npc3");
		}
		else if(npcID == KIND_NPC2_C)
		{
			sprite=new AnimationPlayer("npc2");
		}
		else if(npcID == KIND_STONE)
		{
			sprite=new AnimationPlayer("stone");
		}
		else if(npcID == KIND_MEN)
		{
			sprite=new AnimationPlayer("men");
		}
		else if (npcID==KIND_STONE_G||npcID==KIND_STONE_H)
		{
			sprite=new AnimationPlayer("stone");
		}
		else if (npcID==KIND_QIU)
		{
			sprite = new AnimationPlayer("qiu");
		}
		else if (npcID==KIND_SHUIJING)
		{
			sprite = new AnimationPlayer("shuijing");
		}
		else if (npcID==KIND_QINGCHU)
		{
			sprite = new AnimationPlayer("qingchu");
		}
		else if (npcID==KIND_KULOU)
		{
			sprite = new AnimationPlayer("kulou");
		}
		else if (npcID==KIND_FUBING)
		{
			sprite = new AnimationPlayer("fubing");
		}
		else if (npcID==KIND_ITEM_A || npcID==KIND_ITEM_B || npcID==KIND_ITEM_C
				|| npcID==KIND_ITEM_D || npcID==KIND_ITEM_E || npcID==KIND_ITEM_F)
		{
			sprite = new AnimationPlayer("item");
		}
		else if (npcID == KIND_CAO_A || npcID == KIND_CAO_B || npcID == KIND_CAO_C)
		{
			sprite = new AnimationPlayer("cao");
		}
		else if (npcID == KIND_FANG_A)
		{
			sprite = new AnimationPlayer("fang2");
		}
		else if (npcID == KIND_FANG_B)
		{
			sprite = new AnimationPlayer("fang1");
		}
		else if (npcID == KIND_FANG_C)
		{
			sprite = new AnimationPlayer("fang1");	
		}
		else if (npcID == KIND_FANG_D)
		{
			sprite = new AnimationPlayer("fang1");	
		}
		else if (npcID == KIND_FANG_E)
		{
			sprite = new AnimationPlayer("fang1");	
		}
		else if (npcID == KIND_FANG_F)
		{
			sprite = new AnimationPlayer("fang1");	
		}
		else if (npcID==KIND_FANG_G)
		{
			sprite = new AnimationPlayer("fang1");
		}
		else if (npcID==KIND_FANG_H)
		{
			sprite = new AnimationPlayer("fang1");
		}
		else if (npcID==KIND_NPC1_A)
		{
			sprite=new AnimationPlayer("npc1");
		}
		else if(npcID == KIND_NPC2_D)
		{
			sprite=new AnimationPlayer("npc2");
		}
		else if(npcID == KIND_NPC3_B)
		{
			sprite=new AnimationPlayer("npc3");
		}
		else if(npcID == KIND_NPC4_C)
		{
			sprite=new AnimationPlayer("npc4");
		}
		else if(npcID == KIND_NPC5_E)
		{
			sprite=new AnimationPlayer("npc5");
		}
		else if(npcID == KIND_NPC6_A)
		{
			sprite=new AnimationPlayer("npc6");
		}
		else if(npcID == KIND_NPC7)
		{
			sprite=new AnimationPlayer("npc7");
		}
		else if(npcID == 22)
		{
			sprite=new AnimationPlayer("npc2");
		}
		else if(npcID == KIND_XUYUAN)
		{
			sprite=new AnimationPlayer("xuyuan");
		}
		else if(npcID == 21)
		{
			sprite=new AnimationPlayer("npc4");
		}
		else if(npcID == KIND_XIANG)
		{
			sprite=new AnimationPlayer("xiang");
		}
		else if(npcID == KIND_NPC2_B)
		{
			sprite=new AnimationPlayer("npc2");
		}
	
		return sprite;
	}
	// picks the not yet drawn NPC with the smallest depth (row + tileY*8); ties go to objects (type > 100)
	private static int nextToDraw()
	{
		int nextToDraw=-1;
		int nextToDrawDepth=999;
		for(int i=0;i<npcs.length;i++)
		{
			// Strict less-than keeps the earlier slot on a tie, so only the equal-depth branch
			// below can replace it.
			if(npcs[i]!=null && npcs[i].drawn==false && npcs[i].tileRow+(npcs[i].tileY<<3)<nextToDrawDepth)
			{
				nextToDraw=i;
				nextToDrawDepth=npcs[i].tileRow+(npcs[i].tileY<<3);
			}
			else if(npcs[i]!=null && npcs[i].drawn==false && npcs[i].tileRow+(npcs[i].tileY<<3)==nextToDrawDepth && npcs[i].type > 100)
			{
				// Among equal depths, the last object with type above 100 wins over characters.
				nextToDraw=i;
			}
		}
		// Marking here is what makes drawAll's loop end after each entry is returned once.
		if(nextToDraw>-1)
			npcs[nextToDraw].drawn=true;
		return nextToDraw;
	}
	/**
	 * Returns the lowest slot holding that type, or -1 if none does.
	 */
	public static int findByType(int kind)
	{
		int i=-1;
		for(int c=0;c<npcs.length;c++)
		{
			if(npcs[c]!=null && npcs[c].type==kind)
			{
				i=c;
				break;
			}
		}
		return i;
	}
	/**
	 * Paints entries from lowest depth upward, so lower rows overlap higher ones. Mode 1 and 2
	 * overlays are drawn after all entries.
	 */
	public static void drawAll(Graphics g)
	{
		// Must run before the first nextToDraw, or entries drawn last frame would be skipped.
		for(int i=0;i<npcs.length;i++)
		{
			if(npcs[i]!=null)
				npcs[i].drawn=false;
		}
		int next = nextToDraw();
		while(next>-1)
		{
			// in mode 1, npcs[0] is drawn once, over the blackout below
			if(GameMap.mapMode!=1 || next!=0)
				npcs[next].draw(g);
			if(npcs[next].interactive)
			{
				
				// Only results 0..3 queue a step, so a wanderer on the player's screen moves only
				// on a few frames out of the range.
				int goRandom = GameCanvas.randomRange(0,100);
				// Only NPCs on the player's screen wander; any other screen forces 99,
				// which matches no branch.
				if(npcs[next].tileX!=BattleScreen.board.playerX || npcs[next].tileY!=BattleScreen.board.playerY)
					goRandom=99;
				// Bounds stop a request off the 0..7 grid; draw still asks canMove before
				// stepping.
				if(goRandom==0 && npcs[next].tileRow>0)
					npcs[next].pendingUp=true;
				else if(goRandom==1 && npcs[next].tileRow<7)
					npcs[next].pendingDown=true;
				else if(goRandom==2 && npcs[next].tileCol>0)
					npcs[next].pendingLeft=true;
				else if(goRandom==3 && npcs[next].tileCol<7)
					npcs[next].pendingRight=true;
			}
			next=nextToDraw();
		}
		// mode 1 blacks out everything but npcs[0]; mode 2 leaves a 3x3 window around npcs[0]
		if (GameMap.mapMode==1)
		{
			g.setColor (0);
			// 240 is 8 cells of 30 pixels; 25 is the top margin used by every paint here.
			g.fillRect (0, 25, 240, 240);
			npcs[0].draw(g);
		}
		else if (GameMap.mapMode==2)
		{
			
			g.setColor (0);
			// For npcs[0] at col 3, row 4, the four rectangles cover cols 0..4 rows 0..2, cols
			// 5..7 rows 0..5, cols 0..1 rows 3..7, and cols 2..7 from row 6. That leaves cols
			// 2..4, rows 3..5 open.
			g.fillRect (0, 25, 30*(npcs[0].tileCol+2), 30*(npcs[0].tileRow-1));
			g.fillRect (30*(npcs[0].tileCol+2), 25, 30*(8-npcs[0].tileCol-2), 30*(npcs[0].tileRow+2));
			g.fillRect (0, 30*(npcs[0].tileRow-1)+25, 30*(npcs[0].tileCol-1), 30*(8-npcs[0].tileRow+1));
			g.fillRect (30*(npcs[0].tileCol-1), 30*(npcs[0].tileRow+2)+25, 30*(8-npcs[0].tileCol+1), 30*(8-npcs[0].tileRow+1));
			
			// Created once on first use and kept for later frames.
			if (focusSprite == null)
				focusSprite = new AnimationPlayer("focus");
			
			// +15 centres the sprite on the npcs[0] cell.
			focusSprite.paint (g, 30*npcs[0].tileCol+15, 30*npcs[0].tileRow+15+25);
			focusSprite.nextTick ();
		}	

	}
	/**
	 * Set after the follower's first half-step; the next frame completes the second half.
	 */
	static boolean followStep;
	/**
	 * Follower pixel position, updated in MOVE_STEP increments.
	 */
	static int followX;
	static int followY;
	static AnimationPlayer follower = null;
	static AnimationPlayer focusSprite = null;
	/**
	 * When false, draw drops the follower; turning it back on places a fresh one behind the type 0
	 * entry.
	 */
	static boolean followEnabled;
	/**
	 * Paints one entry and advances its step state; it must be called once per frame for a step to
	 * finish.
	 */
	private void draw(Graphics g)
	{
		// Skips freed entries, blocking tiles and types 101..111.
		if(type<0 || type==KIND_MOVE_TILE || type==KIND_STONE_K || (type>=KIND_STONE_B && type<KIND_MEN))
			return;

		int playerX=BattleScreen.board.playerX;
		int playerY=BattleScreen.board.playerY;
		
		// Only NPCs on the player's screen or one of its eight neighbours are drawn; neighbours are
		// shifted by a whole board width or canvas height.
		if(GameCanvas.absInt(playerX-tileX)>1 || GameCanvas.absInt(playerY-tileY)>1)
			return;
	
		int myoffsetX=0;
		int myoffsetY=0;
		if(playerX>tileX)
		{
			// A neighbouring screen is shifted one full canvas width or height so it lines up with
			// the player's.
			myoffsetX-=BattleScreen.canvasWidth;
		}
		else if(playerX<tileX)
		{
			myoffsetX+=BattleScreen.canvasWidth;
		}
		if(playerY>tileY)
		{
			myoffsetY-=BattleScreen.canvasHeight;
		}
		else if(playerY<tileY)
		{
			myoffsetY+=BattleScreen.canvasHeight;
		}
		
		// directions: 0 up, 1 down, 2 left, 3 right
		if(!moving)
		{
			if(pendingUp)
			{
				direction=DIR_UP;
				// canMove must return true for the step to start; a blocked step still turns the
				// NPC but leaves it in place.
				if(BattleScreen.board.canMove(tileCol,tileRow-1))
				{
					myoffsetY-=MOVE_STEP;
					moving=true;
				}
				pendingUp=false;
			}
			else if(pendingDown)
			{
				direction=DIR_DOWN;
				if(BattleScreen.board.canMove(tileCol,tileRow+1))
				{
					myoffsetY+=MOVE_STEP;
					moving=true;
				}
				pendingDown=false;
			}
			else if(pendingLeft)
			{
				direction=DIR_LEFT;
				if(BattleScreen.board.canMove(tileCol-1,tileRow))
				{
					myoffsetX-=MOVE_STEP;
					moving=true;
				}
				pendingLeft=false;
			}
			else if(pendingRight)
			{
				direction=DIR_RIGHT;
				if(BattleScreen.board.canMove(tileCol+1,tileRow))
				{
					myoffsetX+=MOVE_STEP;
					moving=true;
				}
				pendingRight=false;
			}

			
			// The sequence is reset only when the facing changes, so a steady facing keeps its
			// running sequence.
			if(direction != lastDirection)
			{
				sprite.setSequence(frames[direction],true);
			}
			
			// STONE_G/H are forced to sequence 1 on every idle frame, overriding the facing.
			if (type==KIND_STONE_G || type==KIND_STONE_H)
				sprite.setSequence(1,false);
			
			if (type >= KIND_ITEM_A && type <= KIND_ITEM_F)
			{
				// The item kind picks the sequence, e.g. KIND_ITEM_C gives 133-131 = 2.
				sprite.setSequence(type-KIND_ITEM_A, true);
			}
			lastDirection = direction;
	
		}
		else if(moving)
		{
			// The tile changes only here, one frame after the half-step offset was drawn, so the
			// entry lands on the target cell.
			if(direction==DIR_UP)
				tileRow--;
			else if(direction==DIR_DOWN)
				tileRow++;
			else if(direction==DIR_LEFT)
				tileCol--;
			else if(direction==DIR_RIGHT)
				tileCol++;
			moving=false;
		}	
		
		int drawX=0;
		int drawY=0;
		// drawY is the bottom edge of the cell: row 2 gives 90, plus 25 when painted.
		drawX = tileCol*30+offsetX+myoffsetX;
		drawY = ((tileRow+1)*30)+offsetY+myoffsetY;
		
		// companion sprite that trails the type 0 NPC
		if(type==0)
		{
			if (followEnabled)
			{
				// A new follower appears one cell behind the leader's facing: 30 pixels below when
				// facing up, to the right when facing left.
				if (follower == null)
				{
					follower = new AnimationPlayer ("npc1");
					follower.setSequence (direction, true);
					switch (direction)
					{
						case DIR_UP:
							followX = drawX;
							followY = drawY+30;
							break;
						case DIR_DOWN:
							followX = drawX;
							followY = drawY-30;
							break;
						case DIR_LEFT:
							followX = drawX+30;
							followY = drawY;
							break;
						case DIR_RIGHT:
							followX = drawX-30;
							followY = drawY;
							break;
					}
				}
				else
				{
					// A nonzero offset means a half-step began this frame, or the entry sits on a
					// neighbouring screen. The follower then moves half a cell along its own
					// current sequence.
					if (myoffsetX != 0 || myoffsetY != 0)
					{
						switch (follower.getSequence ())
						{
							case 0:
								followY -= MOVE_STEP;
								break;
							case 1:
								followY += MOVE_STEP;
								break;
							case 2:
								followX -= MOVE_STEP;
								break;
							case 3:
								followX += MOVE_STEP;
								break;
						}
						followStep = true;
					}
					else if (followStep)
					{
						switch (follower.getSequence ())
						{
							case 0:
								followY -= MOVE_STEP;
								break;
							case 1:
								followY += MOVE_STEP;
								break;
							case 2:
								followX -= MOVE_STEP;
								break;
							case 3:
								followX += MOVE_STEP;
								break;
						}
						followStep = false;
						follower.setSequence (direction, false);
					}
				}
			}
			else
			{
				// Dropping the reference lets the sprite be collected before the next enable.
				if (follower != null)
				{
					follower = null;
					System.gc ();
					System.out.println("=========");
				}
			}
		}


		
		// Cells outside 0..7 are pulled half a cell back in, e.g. col -1 gives -30+15 = -15.
		if(tileCol < 0)
			drawX+=15;
		else if(tileCol > 7)
			drawX-=15;
		if(tileRow < 0)
			drawY+=15;
		else if(tileRow > 7)
			drawY-=15;

		// shadow under characters
		if(type <= KIND_NPC4_L && type!=KIND_ELF_A && type!=KIND_ELF_B && type!=KIND_XUYUAN)
		{
			// Characters up to KIND_NPC4_L, except elves and KIND_XUYUAN, are lifted 10 pixels
			// above a 20x8 black ellipse.
			drawY-=10;

			g.setColor(0x00);
			g.fillArc(drawX + 5, (drawY - 6)+25, 20, 8, 0, 360);
		}
		// A follower higher on screen than the leader is painted first, so the leader overlaps it;
		// a lower one is painted after, at 848.
		if (type == 0 && followEnabled && follower != null && drawY > followY)
		{
				follower.paint (g, followX+offsetX, followY-10+offsetY+25);
				follower.nextTick ();
		}

		// Paints the sprite 25 pixels down for the top margin.
		sprite.paint(g,(drawX),drawY+25);

		if (type == 0 && followEnabled && follower != null && drawY < followY)
		{
				g.setColor(0x00);
				g.fillArc(followX + 5, (followY - 16)+25, 20, 8, 0, 360);
				follower.paint (g, followX+offsetX, followY-10+offsetY+25);
				follower.nextTick ();
		}
		// Advances the animation one frame per draw, after painting.
		sprite.nextTick();
	}
}
