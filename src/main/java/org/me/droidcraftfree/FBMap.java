/*
 * Holds one 48 by 48 tile level at grid position (MyX, MyY, MyZ). MyZ 0 is the surface and 1 to 3
 * are deeper levels. Generate paints rivers, caverns, cliffs, ore clusters, herbs, an optional
 * dungeon and hint blocks over the base fill from ClearAll; Save and Load store the Block array as
 * a gzip file named from the grid position. ProcessAllLights builds BlockLight from emitting tiles
 * through GetLOS, and DrawMap and getLight turn that light into colour filters. Play-time methods
 * read and change Block through the shared static mainGame, so mainGame and BLOCK_SIZE must be set
 * before any of them run.
 */
package org.me.droidcraftfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.me.droidcraftfree.MainActivity.ENEMY_TYPE;

/**
 * Block is indexed [x][y]. Drawing puts block x on the screen's vertical axis and block y on its
 * horizontal axis, which is why Explode and DrawMap pair X with top and ScreenOffsetX.
 */
public class FBMap {

	/**
	 * One Paint shared by every getLight call; each call overwrites its filter and alpha, so a
	 * returned paint only holds until the next call.
	 */
	private Paint _lightpaint;
	/**
	 * Outline drawn around the selected block in DrawMap; its style and colour are set in the
	 * constructor.
	 */
	public Paint selBlockPaint;
	/**
	 * Fill used by Explode for a damaging blast; freezepaint below is used when Damage is zero or
	 * less.
	 */
	private Paint boompaint;
	private Paint freezepaint;
	
	/**
	 * Reused for every tile in DrawMap; the colour filter and alpha are reset per tile before
	 * drawing.
	 */
	private Paint _tilePaint = new Paint();
	
	/**
	 * Pixel size of one tile, shared by all maps; pixel positions divided by it give block
	 * indexes.
	 */
	public static int BLOCK_SIZE;
	
	/**
	 * Game state shared by every map: actors, player, textures, light filters and storage paths
	 * all come from here.
	 */
	public static MainActivity mainGame;
	
	/**
	 * Grid position of this map; it is used in the save file name and storage file names, and MyZ
	 * picks the level style during generation and lighting.
	 */
	public int MyX, MyY, MyZ;
	/**
	 * Tile ids from BLOCK_TYPE, MAP_SIZE by MAP_SIZE.
	 */
	public byte[][] Block = new byte[MAP_SIZE][MAP_SIZE];
	/**
	 * Light level per tile, reset to MIN_LIGHT and raised by ProcessLight, clamped to 255 there.
	 */
	public short[][] BlockLight = new short[MAP_SIZE][MAP_SIZE];
	/**
	 * Added to BlockLight only when MyZ is 0, in getLight, DrawMap and spawnEnemy.
	 */
	public short SunLight;
	/**
	 * Index order as read by PaintBlocks: 0 is the y = MAP_SIZE-1 edge, 1 is y = 0, 2 is x =
	 * MAP_SIZE-1, 3 is x = 0; a flagged edge is never painted over.
	 */
	public byte[] edgesLoaded = new byte[4]; // one per map edge, 1 if loaded
	/**
	 * Reused rectangle for every tile and leaf sprite drawn, to avoid allocating per draw.
	 */
	public Rect _drawrect;
	
	
	// cached treetops
	public int TreeTops;
	/**
	 * Filled by DrawMap for each visible TREE, in screen pixels offset half a tile up and left;
	 * TreeTopBX/BY keep the tree's block indexes so DrawTopLayer can light the leaves. The arrays
	 * hold 64 entries and TreeTops is the count in use.
	 */
	public int[] TreeTopX = new int[64];
	public int[] TreeTopY = new int[64];
	public int[] TreeTopBX = new int[64];
	public int[] TreeTopBY = new int[64];

	
	/**
	 * Byte ids shared by map tiles and inventory items. The value also indexes
	 * mainGame.TileTextures, so DrawMap can draw FIREPLACE + 1 to get FIREPLACE2, and Count is one
	 * past the largest id, used as the bound for random item rolls in MakeDungeon.
	 */
	public static final class BLOCK_TYPE {
		
		public static final byte GRASS = 0;
		public static final byte DIRT = 1;
		public static final byte TREE = 2;
		public static final byte WATER = 3;
		public static final byte LAVA = 4;
		public static final byte STONE = 5;
		public static final byte HARD_ROCK = 6;
		public static final byte HOLE_UP = 7;
		public static final byte SAND = 8;
		public static final byte STORAGE = 9;
		public static final byte WORKBENCH = 10;
		public static final byte PROCESSOR = 11;
		public static final byte IRON_SHOVEL = 12;
		public static final byte DIRT_FLOOR = 13;
		public static final byte STONE_FLOOR = 14;
		public static final byte COAL = 15;
		public static final byte IRON = 16;
		public static final byte POWERSTONE = 17;
		public static final byte IRON_PICK = 18;
		public static final byte PILL = 19;		
		/**
		 * Used as a "nothing" marker: DigOut gives no item for it, PaintBlocks treats it as
		 * "ignore no type", and Generate skips herbs when it is chosen.
		 */
		public static final byte NULL = 20;
		public static final byte WOOD = 21;
		public static final byte STICK = 22;
		public static final byte FIREPLACE = 23;
		public static final byte FIREPLACE2 = 24;
		public static final byte GLASS = 25;
		public static final byte STONE_SHOVEL = 26;
		public static final byte HOLE_DOWN = 27;
		public static final byte POWER_SHOVEL = 28;
		public static final byte WOOD_SWORD = 29;
		public static final byte STONE_SWORD = 30;		
		public static final byte IRON_SWORD = 31;
		public static final byte POWER_SWORD = 32;
		public static final byte STONE_PICK = 33;
		public static final byte POWER_PICK = 34;
		public static final byte POWER_LIGHT = 35;
		public static final byte RED_HERB = 36;
		public static final byte YELLOW_HERB = 37;
		public static final byte GREEN_HERB = 38;
		public static final byte POISON_HERB = 39;
		public static final byte HEALTH_HERB = 40;
		public static final byte BLACKPOWDER = 41;
		public static final byte TNT = 42;
		/**
		 * WATER2 and LAVA2 are alternate frames that DrawMap swaps in at random; Load turns them
		 * back into WATER and LAVA.
		 */
		public static final byte WATER2 = 43;
		public static final byte LAVA2 = 44;
		
		public static final byte DOORCLOSED = 45;
		public static final byte DOOROPEN = 46;

		public static final byte RECIPEHINT = 47;
		public static final byte BOMBPART = 48;
		public static final byte FBOMB = 49;
		
		public static final byte RAWMEAT = 50;
		public static final byte COOKEDMEAT = 51;
		public static final byte COMPASS = 52;
		public static final byte RAFT = 53;
		public static final byte TRAP = 54;
		
		public static final byte BUCKET = 55;
		public static final byte BUCKETWATER = 56;		
		public static final byte BUCKETLAVA = 57;
		
		public static final byte STONEARMOR = 58;
		public static final byte IRONARMOR = 59;
		public static final byte POWERARMOR = 60;
		
		public static final byte ENEMYSPAWNER = 61;
		
		public static final byte CLIFF_FRONT = 62;
		public static final byte CLIFF_BACK = 63;
		public static final byte CLIFF_LEFT = 64;
		public static final byte CLIFF_RIGHT = 65;
		public static final byte CLIFF_FRONTRIGHT = 66;
		public static final byte CLIFF_FRONTLEFT = 67;
		public static final byte CLIFF_BACKRIGHT = 68;
		public static final byte CLIFF_BACKLEFT = 69;
		public static final byte TREELEAVES = 70;
		public static final byte GRASS2 = 71;

		public static final byte GRASS3 = 72;
		public static final byte DIRT_FLOOR2 = 73;		  
		public static final byte STONE_FLOOR2 = 74;
		public static final byte STONE2 = 75;
		public static final byte HARDROCK2 = 76;
		
		public static final byte SPAWNPOOL = 77;
		public static final byte PORTALKEY = 78;
		public static final byte PORTALON = 79;
		public static final byte PORTALOFF = 80;
		
		public static final byte SCROLL = 81;
		
		public static final byte CONTROLLER = 82;
		
		public static final byte FISHINGROD = 83;
		public static final byte FISH = 84;
		
		/**
		 * Not a tile; the number of ids above.
		 */
		public static final byte Count = 85;
		
	}
	
	/**
	 * Creates an actor, places it and appends it to mainGame.AllActors. It returns null with
	 * nothing spawned unless it is day and MyZ is 0, and also when enemyType is 0 to 10, when 20
	 * random spot tries fail, or when the type resolves to DEATH. A non-negative (X, Y) that
	 * indexes an ENEMYSPAWNER tile is read as block indexes and a nearby spot is chosen; a
	 * negative X asks for a random spot; any other (X, Y) is used as the pixel position as given.
	 */
	public FBActor spawnEnemy(float X, float Y, int enemyType) {
		FBActor guy = null;
		
		boolean surface = false;
		
		float prefX = X, prefY = Y;
		
		// Surface is true only in daytime on level 0.
		if (!mainGame.isNight && MyZ == 0)
			surface = true;
		
		// only spawn on the surface during the day
		boolean cancelsunlight = false;
		
		if (!surface) {
			cancelsunlight = true;
		}
		
		// Everything below runs only on the daytime surface; otherwise guy stays null and null is
		// returned.
		if (!cancelsunlight) {
			// Explicit types 0 to 10 are refused here, so only -1 or ids from 11 up get past this
			// point.
			if (enemyType > -1 && enemyType < 11) {
				return null;
			}
			
			int tries = 0;
			// Ambient light counted in the darkness test: SunLight on level 0, nothing
			// underground.
			int tempLight = SunLight;
			if (MyZ != 0)
				tempLight = 0;
			boolean specialSpawn = false;
			// The bounds test comes first so a pixel-sized or negative X never indexes Block.
			if (prefX >= 0 && prefX < MAP_SIZE && prefY >= 0 && prefY < MAP_SIZE && Block[(int) prefX][(int) prefY] == BLOCK_TYPE.ENEMYSPAWNER) {
				specialSpawn = true;
			}
			
			// if no coords are specified or special check, look for random place
			if (prefX < 0 || specialSpawn) {
				boolean correct;
				int tryX, tryY;
					// A spot is accepted when it is not solid for movement, not water or lava, and
					// either a spawner is driving the search or the spot is at least half a screen
					// height in tiles from the player. With ScreenHeight 800 and BLOCK_SIZE 32
					// that is 800 / 64 = 12 blocks. The brightness clause only rejects a spot when
					// not on the surface.
					do {
						if (!specialSpawn) {
							tryX = MainActivity.rand.nextInt(MAP_SIZE);
							tryY = MainActivity.rand.nextInt(MAP_SIZE);
						}
						else { // work near spawner block
							// Spawner search covers a 5 by 5 area, offsets -2 to +2; a try off the
							// map is still safe because CheckSolid returns true out of range and
							// is evaluated before any Block lookup.
							tryX = (int)(prefX + (MainActivity.rand.nextInt(5) - 2));
							tryY = (int)(prefY + (MainActivity.rand.nextInt(5) - 2));
							
						}
						// Counts tries across both search modes; the 21st try gives up with null.
						tries++;
						if (tries > 20)
							return null;
						
							// choose a spawn spot that is maybe a bit off screen, but not too dark.
							if (!CheckSolid(tryX, tryY, true) && Block[tryX][tryY] != BLOCK_TYPE.WATER2 && Block[tryX][tryY] != BLOCK_TYPE.WATER && Block[tryX][tryY] != BLOCK_TYPE.LAVA && Block[tryX][tryY] != BLOCK_TYPE.LAVA2 &&
								(specialSpawn || (!((BlockLight[tryX][tryY] + tempLight > ENEMY_LIGHT) && !specialSpawn && !surface) && Helpers.Distance(tryX, tryY, mainGame.Player.X / BLOCK_SIZE, mainGame.Player.Y / BLOCK_SIZE) >= (mainGame.ScreenHeight / (BLOCK_SIZE*2)))))
								correct = true;
							else
								correct = false;
				
					} while(!correct);
						// Centre of the chosen tile in pixels: tryX 10 with BLOCK_SIZE 32 gives
						// 10.5 * 32 = 336.
						prefX = (float)(tryX + 0.5) * BLOCK_SIZE;
						prefY = (float)(tryY + 0.5) * BLOCK_SIZE;
			}
			
				// -1 asks for a type chosen from the current level and quest state.
				if (enemyType == -1) {
						if (!surface) {
							// Deeper levels allow higher types: MyZ 2 gives 0 to 3.
							enemyType = MainActivity.rand.nextInt(MyZ + 2);
							// On the boss map at level 3 the roll becomes DEATH, which is refused
							// below, unless the player holds a portal key but no controller and no
							// MUMMY is alive, in which case the mummy spawns.
							if (mainGame.BossX == MyX && mainGame.BossY == MyY && MyZ == 3) {
								enemyType = ENEMY_TYPE.DEATH;
								if (Helpers.GetItem(mainGame.Player.HeldItems, BLOCK_TYPE.PORTALKEY).itemCount > 0 && Helpers.GetItem(mainGame.Player.HeldItems,  BLOCK_TYPE.CONTROLLER).itemCount == 0) {
									// make sure it isn't spawned already
									boolean bossalive = false;
									for (int i=0;i<mainGame.AllActors.size();i++) {
										if (mainGame.AllActors.get(i).Type == ENEMY_TYPE.MUMMY)
											bossalive = true;
									}
									if (!bossalive)
										enemyType = ENEMY_TYPE.MUMMY;
								}
							}
						}
						else { // surface
													
							// Picks one of 21 consecutive types starting at NPC1.
							enemyType = MainActivity.rand.nextInt(21) + ENEMY_TYPE.NPC1;
							
							if (MyX == 0 && MyY == 0 && MyZ == 0) {
								// starting area, maybe put a bad guy here?
							}
						}
			 }
		
				// check for invalid enemy type
				if (enemyType == ENEMY_TYPE.DEATH)
					return null;
				
			// create enemy object and add!
			guy = new FBActor(enemyType);
			
			// Per-type health and speed multipliers; anything unlisted gets 10 health and base
			// speed.
			switch(enemyType) {	
			case ENEMY_TYPE.MUMMY:
				guy.Health = 9999999;
				guy.MaxSpeed *= 1.5;
				break;
			case ENEMY_TYPE.ZOMBIE:
				guy.Health = 20;
				break;
			case ENEMY_TYPE.POISON_ZOMBIE:
				guy.Health = 20;
				break;
			case ENEMY_TYPE.INVIS_ZOMBIE:
				guy.Health = 35;
				guy.MaxSpeed *= 0.75;
				break;
			case ENEMY_TYPE.FAST_ZOMBIE:
				guy.Health = 10;
				guy.MaxSpeed *= 1.5;
				break;
			case ENEMY_TYPE.DETONATE_ZOMBIE:
				guy.Health = 15;
				guy.MaxSpeed *= 1.25;
				break;
			default:
				guy.Health = 10;
				break;
			}
			
			// Applied after the multipliers, so a fast zombie ends at 1.5 / 2.5 = 0.6 of its base
			// speed and a plain type at 0.4.
			guy.MaxSpeed /= 2.5;
			
			guy.VisAlphaOffset = -255;
			guy.Type = enemyType;
			
			guy.X = prefX;
			guy.Y = prefY;
			guy.XTarget = guy.X;		
			guy.YTarget = guy.Y;
			mainGame.AllActors.add(guy);
			
		}
		
		return guy;
	}

	// line of sight check
	public int GetLOS(float X1, float Y1, float X2, float Y2, boolean moving) {
		// convert coords to block coords
		float Block1X = X1 / BLOCK_SIZE, Block1Y = Y1 / BLOCK_SIZE;
		// Returns 1 when the straight line between two pixel positions hits a solid tile, starts
		// in one, or spans more than MaxDistance blocks, and 0 when it is clear. Positions become
		// fractional block coordinates here and are turned back into pixels for each CheckSolid
		// call.
		float Block2X = X2 / BLOCK_SIZE, Block2Y = Y2 / BLOCK_SIZE;

		// ProcessLight sources reach at most 10 blocks per axis, but the square corners can exceed
		// 13: tile (10, 10) seen from a light at (20, 20) is about 14.1 blocks away and counts as
		// blocked.
		float MaxDistance = 13;
		
		// quit if too far
		if (Helpers.Distance(Block1X, Block1Y, Block2X, Block2Y) > MaxDistance)
			return 1; // return invalid
	
		// now 2D bresenham
		float MyPointX = Block1X, MyPointY = Block1Y;
		// Deltas are truncated toward zero, so the step counts are whole blocks even when the
		// positions are fractional.
		int dx = (int)(Block2X - Block1X), dy = (int)(Block2Y - Block1Y);
    	int ystep, xstep;
    	
		// A zero delta steps +1, which is harmless because the other axis then drives the loop.
		if (dx < 0) xstep = -1; else xstep = 1;
	    if (dy < 0) ystep = -1; else ystep = 1;
	    
	    dx = Math.abs(dx); dy = Math.abs(dy);    

	    // ProcessLight passes the lit tile as the first point, so a solid tile always reads as
	    // blocked and gets light only from the neighbour pass in ProcessLight.
	    if (CheckSolid(MyPointX * BLOCK_SIZE, MyPointY*BLOCK_SIZE, moving))
	    	return 1; // first pt
	    
		// split on axes
	    if (dx > dy) {
			// Bresenham error term for the x-major case: y moves one step whenever the accumulated
			// error is not negative.
			int error = 2 * dy - dx;
				
			// The walk also stops at the distance test below once it passes the target, which
			// covers positions whose float value never equals Block2X exactly.
			while (MyPointX != Block2X) {
						
						if (error >= 0) {
							MyPointY += ystep;
							error -= dx;
						}
						
						MyPointX += xstep;
						error += dy;
						
						if (Helpers.Distance(Block1X, Block1Y, MyPointX, MyPointY) > Helpers.Distance(Block1X, Block1Y, Block2X, Block2Y))
							return 0; // didn't hit
						
						// Tiles are tested as the walk enters them; the target tile is tested too
						// when reached.
						if (CheckSolid(MyPointX * BLOCK_SIZE, MyPointY*BLOCK_SIZE, moving)) { // if something was hit
							return 1; // return pt
						}
					}	
				}
				else {
					 // Same walk with the roles of x and y swapped for the y-major case.
					 int e = 2*dx-dy;    // error
			 	
					 while (MyPointY != Block2Y) {
						 if (e >= 0) {
							 MyPointX += xstep;
							 e -= dy;
						 }
		     			
						 MyPointY += ystep;
						 e += dx;
		     			
						 // check if we went too far
						 if (Helpers.Distance(Block1X, Block1Y, MyPointX, MyPointY) > Helpers.Distance(Block1X, Block1Y, Block2X, Block2Y))
							 return 0; // didn't hit
		     			
						 // check for hit something
						 if (CheckSolid(MyPointX * BLOCK_SIZE, MyPointY*BLOCK_SIZE, moving))
								return 1; //hit something
					 }
			}	
		
		return 0;
	}

	public static final float INTERACT_DIST = 1.33f;
	/**
	 * Every map is this many tiles per side; loops, random rolls and file sizes depend on it.
	 */
	public static final int MAP_SIZE = 48;
	/**
	 * Light lost per block of distance; a 255 source reaches 255 / 24 = 10 blocks.
	 */
	public static final int LIGHT_DROPOFF = 24;
	/**
	 * Light level that dim emitters give out, that stops lava from emitting again, and that the
	 * spawn darkness test compares against.
	 */
	public static final int ENEMY_LIGHT = 96;
	/**
	 * Floor that every tile's light is reset to and clamped at.
	 */
	public static final int MIN_LIGHT = 32;
	
	/**
	 * Returns false for the listed tools, weapons, armour and consumables and true for every other
	 * id, including ids not named in BLOCK_TYPE.
	 */
	public static boolean Placeable(byte blockType) {
		if (blockType == BLOCK_TYPE.STICK || blockType == BLOCK_TYPE.TREE || blockType == BLOCK_TYPE.PILL || blockType == BLOCK_TYPE.STONE_PICK || blockType == BLOCK_TYPE.PORTALKEY ||  blockType == BLOCK_TYPE.SCROLL || blockType == BLOCK_TYPE.CONTROLLER || blockType == BLOCK_TYPE.STONE_SHOVEL || blockType == BLOCK_TYPE.IRON_PICK || blockType == BLOCK_TYPE.POWER_PICK || blockType == BLOCK_TYPE.IRON_SHOVEL|| blockType == BLOCK_TYPE.POWER_SHOVEL || blockType == BLOCK_TYPE.WOOD_SWORD || blockType == BLOCK_TYPE.IRON_SWORD || blockType == BLOCK_TYPE.STONE_SWORD || blockType == BLOCK_TYPE.POWER_SWORD || blockType == BLOCK_TYPE.BOMBPART || blockType == BLOCK_TYPE.COMPASS || blockType == BLOCK_TYPE.COOKEDMEAT || blockType == BLOCK_TYPE.RAWMEAT || blockType == BLOCK_TYPE.BLACKPOWDER || blockType == BLOCK_TYPE.BUCKET 
				|| blockType == BLOCK_TYPE.POWERARMOR || blockType == BLOCK_TYPE.STONEARMOR || blockType == BLOCK_TYPE.IRONARMOR || blockType == BLOCK_TYPE.POISON_HERB || blockType == BLOCK_TYPE.HEALTH_HERB || blockType == BLOCK_TYPE.RAFT || blockType == BLOCK_TYPE.FISHINGROD || blockType == BLOCK_TYPE.FISH)
		return false;
		else return true;
	}
	
	/**
	 * Returns false for floors, liquids, holes, cliffs, portals, leaves and NULL. DigOut always
	 * leaves DIRT_FLOOR, so a dug tile cannot be dug again until something else is put there.
	 */
	public static boolean Diggable(byte blockType) {
		if (blockType == BLOCK_TYPE.DIRT_FLOOR || blockType == BLOCK_TYPE.DIRT_FLOOR2 || blockType == BLOCK_TYPE.WATER || blockType == BLOCK_TYPE.WATER2 || blockType == BLOCK_TYPE.LAVA || blockType == BLOCK_TYPE.LAVA2  || blockType == BLOCK_TYPE.HOLE_DOWN || blockType == BLOCK_TYPE.HOLE_UP || blockType == BLOCK_TYPE.CLIFF_FRONTLEFT 
				|| blockType == BLOCK_TYPE.CLIFF_BACKLEFT || blockType == BLOCK_TYPE.CLIFF_BACK || blockType == BLOCK_TYPE.CLIFF_BACKRIGHT || blockType == BLOCK_TYPE.CLIFF_FRONT || blockType == BLOCK_TYPE.CLIFF_FRONTRIGHT || blockType == BLOCK_TYPE.CLIFF_LEFT || blockType == BLOCK_TYPE.CLIFF_RIGHT || blockType == BLOCK_TYPE.PORTALON || blockType == BLOCK_TYPE.PORTALOFF || blockType == BLOCK_TYPE.TREELEAVES || blockType == BLOCK_TYPE.NULL)
			return false;
		else return true;
	}
	
	/**
	 * Display name for messages; both door states share one name and any id not listed, such as
	 * WATER or TREE, gives "Default".
	 */
	public static String getBlockName(byte blockType) {
		switch(blockType) {
		case BLOCK_TYPE.FISH:
			return "Fish";
		case BLOCK_TYPE.FISHINGROD:
			return "Fishing Rod";
		case BLOCK_TYPE.PORTALON:
			return "Active Portal";
		case BLOCK_TYPE.PORTALOFF:
			return "Inactive Portal";
		case BLOCK_TYPE.CONTROLLER:
			return "Portal Controller";
		case BLOCK_TYPE.RECIPEHINT:
			return "Recipe Hint";
		case BLOCK_TYPE.FIREPLACE:
			return "Fireplace";
		case BLOCK_TYPE.ENEMYSPAWNER:
			return "Enemy Spawner";
		case BLOCK_TYPE.PORTALKEY:
			return "Portal Key";
		case BLOCK_TYPE.SCROLL:
			return "Ancient Scroll";
		case BLOCK_TYPE.SPAWNPOOL:
			return "Spawning Pool";
		case BLOCK_TYPE.BOMBPART:
			return "Odd Part";
		case BLOCK_TYPE.BLACKPOWDER:
			return "Black Powder";
		case BLOCK_TYPE.TNT:
			return "TNT";
		case BLOCK_TYPE.FBOMB:
			return "Immobilizer";
		case BLOCK_TYPE.DOORCLOSED:
		case BLOCK_TYPE.DOOROPEN:
			return "Door";
		case BLOCK_TYPE.COMPASS:
			return "Compass";
		case BLOCK_TYPE.HARD_ROCK:
			return "Hard Rock";
		case BLOCK_TYPE.WOOD_SWORD:
			return "Wood Sword";
		case BLOCK_TYPE.STONE_SWORD:
			return "Stone Sword";	
		case BLOCK_TYPE.BUCKET:
			return "Empty Bucket";
		case BLOCK_TYPE.BUCKETWATER:
			return "Water Bucket";
		case BLOCK_TYPE.BUCKETLAVA:
			return "Lava Bucket";
		case BLOCK_TYPE.IRON_SWORD:
			return "Iron Sword";
		case BLOCK_TYPE.POWERSTONE:
			return "Powerstone";
		case BLOCK_TYPE.POWERARMOR:
			return "Power Armor";
		case BLOCK_TYPE.STONEARMOR:
			return "Stone Armor";
		case BLOCK_TYPE.IRONARMOR:
			return "Iron Armor";
		case BLOCK_TYPE.STONE_SHOVEL:
			return "Stone Shovel";
		case BLOCK_TYPE.STONE_PICK:
			return "Stone Pick";
		case BLOCK_TYPE.IRON_PICK:
			return "Iron Pick";
		case BLOCK_TYPE.IRON_SHOVEL:
			return "Iron Shovel";
		case BLOCK_TYPE.POWER_SWORD:
			return "Power Sword";
		case BLOCK_TYPE.POWER_PICK:
			return "Power Pick";
		case BLOCK_TYPE.POWER_SHOVEL:
			return "Power Shovel";
		case BLOCK_TYPE.POWER_LIGHT:
			return "Power Light";
		case BLOCK_TYPE.PILL:
			return "Unknown Pill";
		case BLOCK_TYPE.HEALTH_HERB:
			return "Healthy Herb";
		case BLOCK_TYPE.GREEN_HERB:
			return "Green Herb";
		case BLOCK_TYPE.RED_HERB:
			return "Red Herb";
		case BLOCK_TYPE.POISON_HERB:
			return "Antidote Herb";
		case BLOCK_TYPE.YELLOW_HERB:
			return "Yellow Herb";
		case BLOCK_TYPE.DIRT:
			return "Dirt Wall";
		case BLOCK_TYPE.GRASS:
			return "Grass";
		case BLOCK_TYPE.STONE:
			return "Stone";
		case BLOCK_TYPE.STONE_FLOOR:
			return "Stone Floor";
		case BLOCK_TYPE.HOLE_UP:
			return "Hole up";
		case BLOCK_TYPE.HOLE_DOWN:
			return "Hole down";
		case BLOCK_TYPE.GLASS:
			return "Glass";
		case BLOCK_TYPE.WORKBENCH:
			return "Workbench";
		case BLOCK_TYPE.STICK:
			return "Stick";
		case BLOCK_TYPE.STORAGE:
			return "Storage";
		case BLOCK_TYPE.SAND:
			return "Sand";
		case BLOCK_TYPE.PROCESSOR:
			return "Processor";
		case BLOCK_TYPE.COAL:
			return "Coal";
		case BLOCK_TYPE.IRON:
			return "Iron";
		case BLOCK_TYPE.WOOD:
			return "Wood";
		case BLOCK_TYPE.RAWMEAT:
			return "Flesh Chunk";
		case BLOCK_TYPE.COOKEDMEAT:
			return "Cooked Meat";
		case BLOCK_TYPE.RAFT:
			return "Raft";
		case BLOCK_TYPE.TRAP:
			return "Spike Trap";
		default: return "Default";
			
		}
	}
	
	/**
	 * Scratch list that MakeDungeon clears and refills for each storage before saving it.
	 */
	private ArrayList<FBItem> _lootgoodies;

	/**
	 * Blast centred on block (X, Y) with radius Size in blocks. Damage above zero digs out tiles
	 * and hurts actors; zero or less only freezes actors. giveLoot decides whether dug tiles and
	 * killed actors yield items.
	 */
	public void Explode(int X, int Y, int Size, int Damage, Canvas cv, boolean giveLoot) {
		float sizeToUse;
		
		SoundManager.playSound(3, 1.1f, 1.0f, 0);
		if (Damage > 0)
			cv.drawCircle((float)((Y+.5) * BLOCK_SIZE) - mainGame.ScreenOffsetY, (float)((X+.5) * BLOCK_SIZE) - mainGame.ScreenOffsetX, (BLOCK_SIZE * Size) / 2, boompaint);
		else
			cv.drawCircle((float)((Y+.5) * BLOCK_SIZE) - mainGame.ScreenOffsetY, (float)((X+.5) * BLOCK_SIZE) - mainGame.ScreenOffsetX, (BLOCK_SIZE * Size) / 2, freezepaint);

		if (Damage > 0) {
			// go in range and dig out!
	
			for (int TravX = X - Size; TravX < X+Size; TravX++)
				for (int TravY = Y - Size; TravY < Y+Size; TravY++) {
					if (TravX >= 0 && TravX < MAP_SIZE && TravY >= 0 && TravY < MAP_SIZE) {
						sizeToUse = Size;
						// if it's hardrock, make it a little smaller
						if (Block[TravX][TravY] == BLOCK_TYPE.HARD_ROCK || Block[TravX][TravY] == BLOCK_TYPE.POWERSTONE)
							sizeToUse /= 2.0f;
						
						// if it's in range
						if (Helpers.Distance(TravX, TravY, X, Y) <= sizeToUse) {
							// Caught TNT queues its own size-4 blast and is removed without giving
							// an item, so chains never hand out TNT.
							if (Block[TravX][TravY] == BLOCK_TYPE.TNT) {
								// spawn a bomb
								mainGame.Booms.add(new FBBoom(TravX, TravY, 4, MainActivity.BOOM_DAMAGE, true));
								// remove the block
								DigOut(TravX, TravY, false, false);
							}
							else
								DigOut(TravX, TravY, giveLoot, false);
						}
					}		
				}
		}
		
		
		// Every actor within Size tiles in pixels of the centre tile is hit, the player included.
		for (int i=0;i<mainGame.AllActors.size();i++) {
			FBActor tempEnemy = mainGame.AllActors.get(i);
			if (Helpers.Distance((float)((X+.5) * BLOCK_SIZE), (float)((Y+.5) * BLOCK_SIZE), tempEnemy.X, tempEnemy.Y) <= BLOCK_SIZE * Size) {
				// notify enemy of boom!
				if (Damage > 0) {

					// A damaging blast kills the mummy outright whatever its health.
					if (tempEnemy.Type == ENEMY_TYPE.MUMMY)
						tempEnemy.Health = 0;
					else
						tempEnemy.ArmorDamage(Damage, true);
					
					// Loot is rolled only for actors other than the player that this blast brought
					// to zero health or below.
					if (tempEnemy.Health <= 0 && tempEnemy != mainGame.Player) {
						if (giveLoot)
							Helpers.ProcessItemDrop(tempEnemy.Type);
					}
					// Knock-back points from the blast centre toward the actor.
					tempEnemy.knockAngle = Helpers.GetAngle((float)((X+.5) * BLOCK_SIZE), (float)((Y+.5) * BLOCK_SIZE), tempEnemy.X, tempEnemy.Y);
					tempEnemy.attackRate = (int)(FBActor.ATTACK_RATE * 1.5);
				}
				else { // freeze
					// only if not the player
					if (tempEnemy != mainGame.Player) {
						tempEnemy.MaxSpeed = 0;
						if (tempEnemy.Health > 15)
							tempEnemy.Health = 15;
					}
			
				}
			}
		}
	}
	
	/**
	 * Walks length steps from (tX, tY), painting a disc of Width at each one and moving opposite
	 * to Angle via the Helpers offsets. On the surface a sand disc two wider is painted first, so
	 * the trail gets sand banks. Each step has a 1 in 4 chance to turn by -15 to +15 degrees and
	 * change width by -2 to +2, clamped to 2..maxWidth. Existing WATER tiles are never painted
	 * over.
	 */
	private void MakeRiver(byte blockType, float tX, float tY, int Width, float Angle, int length, int maxWidth) {
		for (int i=0;i<length;i++) {
			if (MyZ == 0) {
				PaintBlocks(BLOCK_TYPE.SAND, (int)tX, (int)tY, Width+2, false, BLOCK_TYPE.WATER);
				PaintBlocks(blockType, (int)tX, (int)tY, Width, false, BLOCK_TYPE.WATER);
			}
			else PaintBlocks(blockType, (int)tX, (int)tY, Width, false, BLOCK_TYPE.WATER);
			
			tX -= Helpers.moveToValueX(Angle);
			tY -= Helpers.moveToValueY(Angle);
			
			if (MainActivity.rand.nextInt(4) == 0) {
				Angle += (float)(MainActivity.rand.nextInt(31) - 15);
				Width += (MainActivity.rand.nextInt(5) - 2);
				if (Width < 2)
					Width = 2;
				if (Width > maxWidth)
					Width = maxWidth;
			}
		}
	}
	
	// edges stuff
	public class FBEdgeInfo {
		/**
		 * One border run found by GetEdges: a start point, a half width and a direction for
		 * MakeRiver.
		 */
		public int X, Y, Width;
		public float Angle;
	}
	
	/**
	 * Walks along one border from (StartX, StartY) by (StepX, StepY) and records each run of Type.
	 * A run ends when the next tile differs or the walk leaves the map; only the upper bound is
	 * checked, so steps must be 0 or 1. Example on column x = 0: tiles y 10 to 14 are Type, after
	 * y 14 StartY is 15 and differs, Width 5 / 2 = 2, so Y = 15 - 2 = 13.
	 */
	private void GetEdges(ArrayList<FBEdgeInfo> theList, int StartX, int StartY, int StepX, int StepY, byte Type, float Angle) {
		int Width = 0;
		while (StartX < MAP_SIZE && StartY < MAP_SIZE) {
			// add to width
			if (Block[StartX][StartY] == Type) {
				Width += 1;
			}
			
			StartX += StepX;
			StartY += StepY;
			
			// check for coming off the edge
			if (Width > 0 && (StartX >= MAP_SIZE || StartY >= MAP_SIZE || Block[StartX][StartY] != Type)) {
				FBEdgeInfo toAdd = new FBEdgeInfo();
				
				// add info to this thingy!
				toAdd.Width = (int)Math.ceil(Width/2);
				
				// get centrepoint
				toAdd.X = StartX -(int)Math.ceil(toAdd.Width * StepX);
				toAdd.Y = StartY -(int)Math.ceil(toAdd.Width * StepY);
				

				// Jitters the direction by -9 to +10 degrees.
				toAdd.Angle = Angle + (MainActivity.rand.nextInt(20) - 9);
				
				theList.add(toAdd);
				
				Width = 0;
			}
		}
	}
	
	/**
	 * Scans the x = 0 column, the y = 0 row, the x = MAP_SIZE-1 column and the y = MAP_SIZE-1 row
	 * for runs of Type already on the border and continues each inward with MakeRiver. The
	 * returned run count lets Generate cut back its extra random rivers and caverns.
	 */
	public int ContinuePaths(byte Type, int pathLen, int maxWidth) { // continue existing paths on borders. Can be lava/water/caves...
		ArrayList<FBEdgeInfo> theEdges = new ArrayList<FBEdgeInfo>();
		
		GetEdges(theEdges, 0, 0, 0, 1, Type, 180);

		GetEdges(theEdges, 0, 0, 1, 0, Type, 90);
		
		GetEdges(theEdges, MAP_SIZE - 1, 0, 0, 1, Type, 0);
		
		GetEdges(theEdges, 0, MAP_SIZE - 1, 1, 0, Type, 270);
		
		// for each edge thingy, make a river there :D
		for (int i=0;i<theEdges.size();i++) {
			FBEdgeInfo toUse = theEdges.get(i);
			MakeRiver(Type, toUse.X, toUse.Y, toUse.Width, toUse.Angle, pathLen, maxWidth);
		}
		
		return theEdges.size();
	}
	
	/**
	 * Random walk that starts at 5..42 on each axis and keeps to the inner area 1..46, undoing any
	 * step that would leave it. perInst only drops when a tile actually changes, so the loop runs
	 * until perInst tiles have been turned into Type; for STONE each becomes STONE or STONE2 at
	 * random.
	 */
	public void PlaceGoodies(byte Type, int perInst) {
		int X = MainActivity.rand.nextInt(MAP_SIZE - 10) + 5, Y = MainActivity.rand.nextInt(MAP_SIZE - 10) + 5;
		
		int orgX, orgY;
		
		while (perInst > 0) {
			// go in a random direction
			orgX = X;
			orgY = Y;
			
			switch(MainActivity.rand.nextInt(4))
			{
				case 0: X++; break;
				case 1: X--; break;
				case 2: Y++; break;
				case 3: Y--; break;
			}
		
			if (X < 1 || Y < 1 || X >= MAP_SIZE-1 || Y >= MAP_SIZE-1) {
				X = orgX;
				Y = orgY;
			}
			
			if (Block[X][Y] != Type) {
				switch(Type)
				{
					case BLOCK_TYPE.STONE:	
						if (MainActivity.rand.nextBoolean())
							Block[X][Y] = BLOCK_TYPE.STONE;
						else
							Block[X][Y] = BLOCK_TYPE.STONE2;
						break;
					default:
						Block[X][Y] = Type;
						break;
					
				}
				perInst--;
			}
		}
	}
	
	
	/**
	 * Carves a square room of side 2*size+1 around (startX, startY), HARD_ROCK on the border and
	 * STONE_FLOOR inside, with a spawner at the centre. There is no bounds check here; Generate
	 * picks 10..37, so with size 4 the room spans 6..41 and stays on the map. Each storage gets
	 * loot saved to its own file.
	 */
	public void MakeDungeon(int startX, int startY)
	{

		// get random size and how many storages inside
		int size = MainActivity.rand.nextInt(2) + 3, storages = MainActivity.rand.nextInt(2) + 1;
		
		// paint big area as stone floor (walls are rock)
		for(int TravX = startX - size; TravX <= startX + size; TravX++)
			for(int TravY = startY - size; TravY <= startY + size; TravY++) {
				if (!(TravX == (startX - size) || TravX == (startX + size) || TravY == (startY - size) || TravY == (startY + size)))
					Block[TravX][TravY] = BLOCK_TYPE.STONE_FLOOR;
				else
					Block[TravX][TravY] = BLOCK_TYPE.HARD_ROCK;
			}
		
		// put a spawner in the middle
		Block[startX][startY] = BLOCK_TYPE.ENEMYSPAWNER;
		// put storages on the ring of floor around the spawner
		int storagex, storagey;
		// Storages land on the ring exactly two tiles from the spawner; the floor test keeps a
		// second storage off the first.
		for (int i=0;i<storages;i++) {
			
			// get a random place
			do {
				storagex = (startX + (MainActivity.rand.nextInt(5) - 2));
				storagey = (startY + (MainActivity.rand.nextInt(5) - 2));
			} while ((!(storagex == (startX-2) || storagex == (startX+2) || storagey == (startY-2) || storagey == (startY+2))) || Block[storagex][storagey] != BLOCK_TYPE.STONE_FLOOR);
			
			Block[storagex][storagey] = BLOCK_TYPE.STORAGE;
			
			// generate some random goodies
			_lootgoodies.clear();
			// 3 to 6 rolls, each of a random id accepted by FBItem.IsLoot for this depth, in
			// stacks of 1 to 3.
			int goodiesToGet = MainActivity.rand.nextInt(4) + 3;
			byte theItem;
			for (int c=0;c<goodiesToGet;c++) {
				// get a random item
				do {
					theItem = (byte)MainActivity.rand.nextInt(BLOCK_TYPE.Count);
				} while (!FBItem.IsLoot(theItem, MyZ));
				
				Helpers.AddItem(_lootgoodies, theItem, MainActivity.rand.nextInt(3) + 1);
						
			}
			
			// add the ancient spell scroll?
			switch(mainGame.QuestLevel)
			{	
			// Quest levels 2 to 4 also put an ancient scroll in every storage.
			case 2:
			case 3:
			case 4:
				Helpers.AddItem(_lootgoodies, BLOCK_TYPE.SCROLL, 1);
				break;
			}
			
			// save it
			try {
				mainGame.SaveItems(mainGame, _lootgoodies, getStorageFN(storagex, storagey));
			}
			catch (IOException ex) {
				// On a save failure the STORAGE tile already placed stays and no further storages
				// are placed.
				mainGame.handleNoStorage();
				return;
			}
		}
	}
		
	/**
	 * Returns true only when the whole outline is grass of any variant: rows startY and
	 * startY+extentY over x startX..startX+extentX-1, and columns startX and startX+extentX over y
	 * startY..startY+extentY-1. Generate keeps cx+cw at most 45, so these indexes stay on the map.
	 */
	public boolean CliffCheck(int startX, int startY, int extentX, int extentY) {
		for (int TravX = startX; TravX < startX + extentX; TravX++) {
			if (((Block[TravX][startY] != BLOCK_TYPE.GRASS && Block[TravX][startY] != BLOCK_TYPE.GRASS2 && Block[TravX][startY] != BLOCK_TYPE.GRASS3)) || (Block[TravX][startY + extentY] != BLOCK_TYPE.GRASS && Block[TravX][startY + extentY] != BLOCK_TYPE.GRASS2 && Block[TravX][startY + extentY] != BLOCK_TYPE.GRASS3))
				return false;
		}
		
		for (int TravY = startY; TravY < startY + extentY; TravY++) {
			if (((Block[startX][TravY] != BLOCK_TYPE.GRASS && Block[startX][TravY] != BLOCK_TYPE.GRASS2 && Block[startX][TravY] != BLOCK_TYPE.GRASS3)) || (Block[startX + extentX][TravY] != BLOCK_TYPE.GRASS && Block[startX + extentX][TravY] != BLOCK_TYPE.GRASS2 && Block[startX + extentX][TravY] != BLOCK_TYPE.GRASS3))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Outlines a rectangle with cliff tiles, corners first. On each axis one random position bitX
	 * or bitY, between start+1 and start+extent-2, gets a cliff on only one of its two sides; the
	 * other side keeps its grass, which leaves an opening. With extentX 5, bitX is
	 * startX+1..startX+3.
	 */
	public void PlaceCliffs(int startX, int startY, int extentX, int extentY) {
		Block[startX][startY] = BLOCK_TYPE.CLIFF_BACKLEFT;
		Block[startX][startY + extentY] = BLOCK_TYPE.CLIFF_BACKRIGHT;
		Block[startX + extentX][startY] = BLOCK_TYPE.CLIFF_FRONTLEFT;
		Block[startX + extentX][startY + extentY] = BLOCK_TYPE.CLIFF_FRONTRIGHT;
		
		// horizontal
		// get one bit
		int bitX = MainActivity.rand.nextInt(extentX - 2) + startX + 1;
		for (int TravX = startX + 1; TravX < startX + extentX; TravX++) {
			if (TravX != bitX) {
				Block[TravX][startY] = BLOCK_TYPE.CLIFF_LEFT;
				Block[TravX][startY + extentY] = BLOCK_TYPE.CLIFF_RIGHT;
			}
			else {
				// make this one a random side
				
				if (MainActivity.rand.nextBoolean())
					Block[TravX][startY] = BLOCK_TYPE.CLIFF_LEFT;
				else
					Block[TravX][startY + extentY] = BLOCK_TYPE.CLIFF_RIGHT;
			}
		}
		
		int bitY = MainActivity.rand.nextInt(extentY - 2) + startY + 1;
		for (int TravY = startY + 1; TravY < startY + extentY; TravY++) {				
			if (TravY != bitY) {
				Block[startX][TravY] = BLOCK_TYPE.CLIFF_BACK;
				Block[startX + extentX][TravY] = BLOCK_TYPE.CLIFF_FRONT;
			}
			else {
				// make this one a random side
				if (MainActivity.rand.nextBoolean())
					Block[startX][TravY] = BLOCK_TYPE.CLIFF_BACK;
				else
					Block[startX + extentX][TravY] = BLOCK_TYPE.CLIFF_FRONT;
			}
		}
		
	}
	
	/**
	 * Expects the base fill from ClearAll. The order matters: border continuations run first so
	 * their count can reduce later rivers, herbs go after terrain so they sit on open floor, and
	 * hints come last so nothing paints over them.
	 */
	public void Generate() {
		int i;

		// Level 3 carries lava instead of water.
		byte mainLiq = BLOCK_TYPE.WATER;
		
		if (MyZ == 3) {
			mainLiq = BLOCK_TYPE.LAVA;
		}
		
		// make rivers coming from sides?
		int cornerCount = ContinuePaths(mainLiq, MainActivity.rand.nextInt(MAP_SIZE) + 4, 16);
		
		byte herbToUse;
		
		if (MyZ == 0) {
			// sand river
			int sandRivers = MainActivity.rand.nextInt(3);
			for (i = 0; i < sandRivers; i++) {
				MakeRiver(BLOCK_TYPE.SAND, 12 + MainActivity.rand.nextInt(MAP_SIZE / 2), 12 + MainActivity.rand.nextInt(MAP_SIZE / 2), MainActivity.rand.nextInt(5) + 3, MainActivity.rand.nextInt(360), MainActivity.rand.nextInt(12) + 3, 12);
			}
		
	
			// 0 to 2 random rivers minus the border runs; a negative result runs no loop.
			int hugeRivers = MainActivity.rand.nextInt(3) - cornerCount;
			for (i = 0; i < hugeRivers; i++) {
				MakeRiver(BLOCK_TYPE.WATER, MainActivity.rand.nextInt(MAP_SIZE), MainActivity.rand.nextInt(MAP_SIZE), MainActivity.rand.nextInt(5) + 3, MainActivity.rand.nextInt(360), MainActivity.rand.nextInt(MAP_SIZE) + 4, 16);
			}
			
			// randomly place some cliffs for fun
			int cliffs = 8;
			int cx, cy, cw, ch;
			for (i=0;i<cliffs;i++) {
				
				cw = MainActivity.rand.nextInt(12) + 5;
				ch = MainActivity.rand.nextInt(12) + 5;
				cx = MainActivity.rand.nextInt(MAP_SIZE - cw - 4) + 2; cy = MainActivity.rand.nextInt(MAP_SIZE - ch - 4) + 2;
				
				// check the space is clear
				if (CliffCheck(cx, cy, cw, ch))
					PlaceCliffs(cx, cy, cw, ch);
			}
			
			// scatter trees over the grass
			int trees = MainActivity.rand.nextInt(110) + 60, treeX, treeY;
			for (i = 0; i < trees; i++) {
				treeX = MainActivity.rand.nextInt(MAP_SIZE - 2) + 1; treeY = MainActivity.rand.nextInt(MAP_SIZE - 2) + 1;
				
				if (Block[treeX][treeY] == BLOCK_TYPE.GRASS)
					Block[treeX][treeY] = BLOCK_TYPE.TREE;
			}
			
			int rocks = MainActivity.rand.nextInt(7) + 2;
			for (i = 0; i < rocks; i++) {
				PlaceGoodies(BLOCK_TYPE.STONE, MainActivity.rand.nextInt(6) + 3); 
			}
			
			int coal = MainActivity.rand.nextInt(3) + 1;
			for (i = 0; i < coal; i++) {
				PlaceGoodies(BLOCK_TYPE.COAL, MainActivity.rand.nextInt(2) + 1); 
			}
			
			herbToUse = BLOCK_TYPE.RED_HERB;
		}
		else {
			// cover underground levels in caves
			byte floorToUse, oreToUse, oreType2ToUse;
			
			// Per-level ore, second ore, floor and herb; level 3 uses NULL as its herb so no herbs
			// are placed there.
			switch(MyZ)
			{
				case 2:
					oreToUse = BLOCK_TYPE.IRON;
					oreType2ToUse = BLOCK_TYPE.POWERSTONE;
					floorToUse = BLOCK_TYPE.STONE_FLOOR;
					herbToUse = BLOCK_TYPE.GREEN_HERB;
					break;
				case 3:
					oreToUse = BLOCK_TYPE.POWERSTONE;
					oreType2ToUse = BLOCK_TYPE.IRON;
					floorToUse = BLOCK_TYPE.STONE_FLOOR;
					herbToUse = BLOCK_TYPE.NULL;
					break;
				default: // z = 1 cave!
					oreToUse = BLOCK_TYPE.COAL;
					oreType2ToUse = BLOCK_TYPE.IRON;
					floorToUse = BLOCK_TYPE.DIRT_FLOOR;
					herbToUse = BLOCK_TYPE.YELLOW_HERB;
					break;
					
			}
			
			// 3 to 5 caverns minus the floor runs already continued from the borders.
			int caverns_to_make = MainActivity.rand.nextInt(3) + 3;
			caverns_to_make -= ContinuePaths(floorToUse, MainActivity.rand.nextInt(MAP_SIZE) + 6, 4);
			
			for (i = 0; i < caverns_to_make; i++) {
				MakeRiver(floorToUse, MainActivity.rand.nextInt(MAP_SIZE), MainActivity.rand.nextInt(MAP_SIZE), MainActivity.rand.nextInt(5) + 3, MainActivity.rand.nextInt(360), MainActivity.rand.nextInt(MAP_SIZE) + 6, 4);
			}
			
			// 0 or 1 extra liquid river minus the border liquid runs.
			int liquidRivers = MainActivity.rand.nextInt(2) - cornerCount;
			for (i = 0; i < liquidRivers; i++) {
				MakeRiver(mainLiq, MainActivity.rand.nextInt(MAP_SIZE), MainActivity.rand.nextInt(MAP_SIZE), MainActivity.rand.nextInt(5) + 3, MainActivity.rand.nextInt(360), MainActivity.rand.nextInt(MAP_SIZE) + 4, 12); 
			}
			
			int goodies = MainActivity.rand.nextInt(5);
			for (i = 0; i < goodies; i++) {
				PlaceGoodies(oreType2ToUse, MainActivity.rand.nextInt(3) + 1); 
			}
			
			int lotsGoodies = MainActivity.rand.nextInt(6) + 2;
			for (i = 0; i < lotsGoodies; i++) {
				PlaceGoodies(oreToUse, MainActivity.rand.nextInt(4) + 2); 
			}
		}
		
		// place herbs last
		if (herbToUse != BLOCK_TYPE.NULL) {
			// 12 to 16 tries, each kept only on GRASS, DIRT_FLOOR or STONE_FLOOR; the variant
			// floors are skipped.
			int herbs = MainActivity.rand.nextInt(5) + 12, randX, randY;
			for (i = 0; i < herbs; i++) {
				randX = MainActivity.rand.nextInt(MAP_SIZE - 2) + 1; randY = MainActivity.rand.nextInt(MAP_SIZE - 2) + 1;
				
				if (Block[randX][randY] == BLOCK_TYPE.GRASS || Block[randX][randY] == BLOCK_TYPE.DIRT_FLOOR || Block[randX][randY] == BLOCK_TYPE.STONE_FLOOR)
					Block[randX][randY] = herbToUse;
			}
		}
	
		// optionally place a dungeon with loot in some caves (but not surface)
		if (MyZ > 0 && MainActivity.rand.nextBoolean()) {
			// Keeps a room of half-size up to 4 clear of the map edge.
			int chestX = MainActivity.rand.nextInt(MAP_SIZE - 20) + 10, chestY = MainActivity.rand.nextInt(MAP_SIZE - 20) + 10;
			
			// create a room!
			MakeDungeon(chestX, chestY);
		}
		
		// put a special hint somewhere too
		int hints = MainActivity.rand.nextInt(2) + 2;
		int tries;
		for (i=0;i<hints;i++) {
			// find a random place
			tries = 0;
			while (tries < 20) {
				tries++;
				
				int randX = MainActivity.rand.nextInt(MAP_SIZE - 2) + 1, randY = MainActivity.rand.nextInt(MAP_SIZE - 2) + 1;
				
				if (Block[randX][randY] == BLOCK_TYPE.GRASS || Block[randX][randY] == BLOCK_TYPE.DIRT_FLOOR || Block[randX][randY] == BLOCK_TYPE.STONE_FLOOR) {
					Block[randX][randY] = BLOCK_TYPE.RECIPEHINT;
					tries = 20; // exit loop!
				}
			}
		}
	}		
		
	/**
	 * Paints blockType over a square from X-Size to X+Size-1, or a disc of radius Size unless
	 * square is true. Tiles equal to ignoreType (unless it is NULL), holes and flagged border
	 * edges are left alone. DIRT_FLOOR and STONE_FLOOR get a 1 in 14 chance of their variant tile,
	 * never on the outer border.
	 */
	public void PaintBlocks(byte blockType, int X, int Y, int Size, boolean square, byte ignoreType) {
		for(int TravX = X - Size; TravX < X + Size; TravX++)
			for(int TravY = Y - Size; TravY < Y + Size; TravY++) {
				if (TravX >= 0 && TravY >= 0 && TravX < MAP_SIZE && TravY < MAP_SIZE) {
					// don't place over the ignore_type block (unless it's nothing! haha)
					if ((Block[TravX][TravY] != ignoreType || ignoreType == BLOCK_TYPE.NULL) && Block[TravX][TravY] != BLOCK_TYPE.HOLE_DOWN && Block[TravX][TravY] != BLOCK_TYPE.HOLE_UP) {
					
						// don't build on edges
						if (!((TravY == MAP_SIZE - 1 && edgesLoaded[0] == 1) || (TravY == 0 && edgesLoaded[1] == 1) || (TravX == MAP_SIZE - 1 && edgesLoaded[2] == 1) || (TravX == 0 && edgesLoaded[3] == 1))) {
							
							// check for requested shape
							if (square || !(Helpers.Distance(X, Y, TravX, TravY) > Size)) {
							
								// place with random dirt piles in it!
								switch(blockType) {
									case BLOCK_TYPE.DIRT_FLOOR:
										if (MainActivity.rand.nextInt(14) == 0 && (!(TravX == 0 || TravY == 0 || TravX == (MAP_SIZE-1) || TravY == (MAP_SIZE-1))))
											Block[TravX][TravY] = BLOCK_TYPE.DIRT_FLOOR2;
										else
											Block[TravX][TravY] = BLOCK_TYPE.DIRT_FLOOR;
										break;
									case BLOCK_TYPE.STONE_FLOOR:
										if (MainActivity.rand.nextInt(14) == 0 && (!(TravX == 0 || TravY == 0 || TravX == (MAP_SIZE-1) || TravY == (MAP_SIZE-1))))
											Block[TravX][TravY] = BLOCK_TYPE.STONE_FLOOR2;
										else
											Block[TravX][TravY] = BLOCK_TYPE.STONE_FLOOR;
										break;
									default:
										Block[TravX][TravY] = blockType;
									
								}
						
							}
						}
					}
				}
			}
	}
	
	/**
	 * Storage at (12, 30) on map (1, -2, 1) gives "12_30_1_-2_1.storage".
	 */
	public String getStorageFN(int storeX, int storeY) {
		return Integer.toString(storeX) + "_" + Integer.toString(storeY) + "_" + Integer.toString(MyX) + "_" + Integer.toString(MyY) + "_" + Integer.toString(MyZ) + ".storage";
	}
	
	
	/**
	 * Digs block (X, Y), where X of -1 means no target. The spawner needs an iron or power pick
	 * even when no item is given. With giveBlock it maps the tile to the item received, with
	 * counts and tool checks, adds it to the player, and may break the pick. The tile always
	 * becomes DIRT_FLOOR, also when a missing tool means nothing is given. Emitters, storages and
	 * solid tiles trigger extra clean-up.
	 */
	public void DigOut(int X, int Y, boolean giveBlock, boolean doSound) {
		if (X == -1)
			return;
		if (Diggable(Block[X][Y])) {
			if (Block[X][Y] == BLOCK_TYPE.ENEMYSPAWNER && ((mainGame.Player.SelectedItem == null) || (mainGame.Player.SelectedItem.itemType != BLOCK_TYPE.IRON_PICK && mainGame.Player.SelectedItem.itemType != BLOCK_TYPE.POWER_PICK))) {
				mainGame.MakeGlobalMessage("Iron/power pick required!");
			}
			else {
				
				if (giveBlock) {
					byte blockRec = Block[X][Y];
					int count = 1;
					boolean isItemBreakCheck = false;
										
					// Get the block we get from this >_>
					switch(blockRec) {
					// Gives nothing; the earlier check leaves only iron or power picks here, so an
					// iron pick always breaks and a power pick gets the random break roll.
					case BLOCK_TYPE.ENEMYSPAWNER:
						blockRec = BLOCK_TYPE.NULL;
						// only a power pick survives, anything else breaks
						if (mainGame.Player.SelectedItem.itemType == BLOCK_TYPE.POWER_PICK) {
							// pick has a chance to break!
							isItemBreakCheck = true;
						}
						else {
							SoundManager.playSound(0, 1.0f, 1.0f, 0);
							mainGame.MakeGlobalMessage(getBlockName(mainGame.Player.SelectedItem.itemType) + " broke!");
							Helpers.RemoveItem(mainGame.Player.HeldItems, mainGame.Player.SelectedItem.itemType, 1);
						}
						break;
							case BLOCK_TYPE.GRASS2:
							case BLOCK_TYPE.GRASS3:
								blockRec = BLOCK_TYPE.GRASS;
								break;
							case BLOCK_TYPE.TREE:			
								// A tree yields two wood.
								count = 2;
								blockRec = BLOCK_TYPE.WOOD;
								break;
							// Without a stone, iron or power pick the ore is still removed but
							// nothing is given.
							case BLOCK_TYPE.IRON:
								// iron needs a stone pick or better
								if (mainGame.Player.SelectedItem != null && (mainGame.Player.SelectedItem.itemType == BLOCK_TYPE.STONE_PICK || mainGame.Player.SelectedItem.itemType == BLOCK_TYPE.IRON_PICK || mainGame.Player.SelectedItem.itemType == BLOCK_TYPE.POWER_PICK))
									isItemBreakCheck = true; // check pick for break
								else  {
									blockRec = BLOCK_TYPE.NULL;
									mainGame.MakeGlobalMessage("Need better digging tool!");
								}
								break;
							case BLOCK_TYPE.POWERSTONE:
								// powerstone needs an iron or power pick
								if (mainGame.Player.SelectedItem != null && (mainGame.Player.SelectedItem.itemType == BLOCK_TYPE.IRON_PICK || mainGame.Player.SelectedItem.itemType == BLOCK_TYPE.POWER_PICK))
									isItemBreakCheck = true; // check pik 4 break
								else  {
									blockRec = BLOCK_TYPE.NULL;
									mainGame.MakeGlobalMessage("Need better digging tool!"); // fail :D
								}
								break;
							case BLOCK_TYPE.STONE2:
								blockRec = BLOCK_TYPE.STONE;
								break;
							case BLOCK_TYPE.HARDROCK2:
								blockRec = BLOCK_TYPE.HARD_ROCK;
								break;
							case BLOCK_TYPE.STONE_FLOOR2:
								blockRec = BLOCK_TYPE.STONE_FLOOR;
								break;
							// The spawn pool item is still given; the saved spawn point is removed
							// with it.
							case BLOCK_TYPE.SPAWNPOOL:
								if (mainGame.SpawnPointExists(mainGame)) {
									// delete the spawn point too!
									mainGame.DeleteSpawnPoint(mainGame);
									mainGame.MakeGlobalMessage("Spawn point deleted");
								}
								break;
							case BLOCK_TYPE.DOOROPEN:
								blockRec = BLOCK_TYPE.DOORCLOSED;
								break;
							case BLOCK_TYPE.RECIPEHINT:
								{
									blockRec = BLOCK_TYPE.NULL;
									// show the recipe hint
									Integer recipeToUse = 0;
									
									// Up to 20 random recipe rolls, stopping at one not yet known;
									// if all 20 are known, the last roll is used anyway.
									for (int tries = 0; tries < 20; tries++) {
										// choose a random recipe, preferring one not yet known
										recipeToUse = MainActivity.rand.nextInt(FBItem.recipes.size());
										
										if (!mainGame.SavedRecipes.contains(recipeToUse))
											break;
									}
									
									// show a message with the hint!
									String hintText = "Recipe hint!" + "\n\n" + mainGame.GetRecipeString(recipeToUse);
									mainGame.ShowGlobalHelp(hintText);
									mainGame.AddRecipe(recipeToUse);
								}
								break;
						}
					
						// only give item if it's not nothing! bahaha :>
						if (blockRec != BLOCK_TYPE.NULL) {						
							Helpers.AddItem(mainGame.Player.HeldItems, blockRec, count);
							
							// get sound!
							if (doSound) {
								SoundManager.playSound(11, 0.8f, 1.0f, 0);
							}
						}
						
												
						// pick has a chance to break!
						if (isItemBreakCheck) {
							// Break odds: nextInt(25) == 0 is 1 in 25 for an iron pick, 1 in 10
							// for stone, 1 in 40 for power.
							int breakChance = 1;

							// pick
							switch(mainGame.Player.SelectedItem.itemType) {
							case BLOCK_TYPE.IRON_PICK:
								breakChance = 25;
								break;
							case BLOCK_TYPE.STONE_PICK:
								breakChance = 10;
								break;
							case BLOCK_TYPE.POWER_PICK:
								breakChance = 40;
								break;
									
							}
							
							if (MainActivity.rand.nextInt(breakChance) == 0) {
								SoundManager.playSound(0, 1.0f, 1.0f, 0);
								mainGame.MakeGlobalMessage(getBlockName(mainGame.Player.SelectedItem.itemType) + " broke!");
								Helpers.RemoveItem(mainGame.Player.HeldItems, mainGame.Player.SelectedItem.itemType, 1);
							}												
						}
					}
				
				// Removing a light source requires the lighting to be recomputed.
				if (Block[X][Y] == BLOCK_TYPE.FIREPLACE || Block[X][Y] == BLOCK_TYPE.POWER_LIGHT) { 
					mainGame.needsLightsUpdate = true;
				}
				
				// remove storage file
				if (Block[X][Y] == BLOCK_TYPE.STORAGE)
					new File(mainGame.storageDir, getStorageFN(X, Y)).delete();
				
				
				// check for needing to do light!
				if (CheckSolid(X, Y, false))
				{
					Block[X][Y] = BLOCK_TYPE.DIRT_FLOOR;
					mainGame.needsLightsUpdate = true;
				}
				else
					Block[X][Y] = BLOCK_TYPE.DIRT_FLOOR;
			}
		}
	}
	
	/**
	 * Pixel overload; floor makes small negative pixels map to -1, which the int overload treats
	 * as solid.
	 */
	public boolean CheckSolid(float X, float Y, boolean moving) {
		int BlockX = (int)Math.floor(X / BLOCK_SIZE), BlockY = (int)Math.floor(Y / BLOCK_SIZE);
		
		return CheckSolid(BlockX, BlockY, moving);
	}
	
	/**
	 * Off-map is always solid. With moving true, spawners, cliffs, glass, furniture and explosives
	 * also block; with moving false, as lighting and GetLOS use, only walls, rock, ores, trees,
	 * wood and closed doors do. Water and lava are never solid here.
	 */
	public boolean CheckSolid(int BlockX, int BlockY, boolean moving) {
		if (BlockX < 0 || BlockY < 0 || BlockX >= MAP_SIZE || BlockY >= MAP_SIZE)
			return true;
		
		if (moving) {
				if (Block[BlockX][BlockY] == BLOCK_TYPE.ENEMYSPAWNER || 
						Block[BlockX][BlockY] == BLOCK_TYPE.CLIFF_BACK || Block[BlockX][BlockY] == BLOCK_TYPE.CLIFF_BACKLEFT ||
						Block[BlockX][BlockY] == BLOCK_TYPE.CLIFF_BACKRIGHT || Block[BlockX][BlockY] == BLOCK_TYPE.CLIFF_FRONT ||
						Block[BlockX][BlockY] == BLOCK_TYPE.CLIFF_FRONTLEFT || Block[BlockX][BlockY] == BLOCK_TYPE.CLIFF_FRONTRIGHT ||
						Block[BlockX][BlockY] == BLOCK_TYPE.CLIFF_LEFT || Block[BlockX][BlockY] == BLOCK_TYPE.CLIFF_RIGHT ||
						Block[BlockX][BlockY] == BLOCK_TYPE.GLASS || Block[BlockX][BlockY] == BLOCK_TYPE.STORAGE || Block[BlockX][BlockY] == BLOCK_TYPE.PROCESSOR || Block[BlockX][BlockY] == BLOCK_TYPE.WORKBENCH || Block[BlockX][BlockY] == BLOCK_TYPE.FBOMB || Block[BlockX][BlockY] == BLOCK_TYPE.TNT)
					return true;
								
			}
		
		return Block[BlockX][BlockY] == BLOCK_TYPE.HARD_ROCK || Block[BlockX][BlockY] == BLOCK_TYPE.HARDROCK2 || Block[BlockX][BlockY] == BLOCK_TYPE.TREE || Block[BlockX][BlockY] == BLOCK_TYPE.STONE 
		|| Block[BlockX][BlockY] == BLOCK_TYPE.STONE2 || Block[BlockX][BlockY] == BLOCK_TYPE.DIRT || Block[BlockX][BlockY] == BLOCK_TYPE.COAL || Block[BlockX][BlockY] ==  BLOCK_TYPE.POWERSTONE || Block[BlockX][BlockY] == BLOCK_TYPE.IRON  || Block[BlockX][BlockY] == BLOCK_TYPE.DOORCLOSED || Block[BlockX][BlockY] == BLOCK_TYPE.WOOD;
		
		
	}
	
	/**
	 * Lighting for one tile, the same rule DrawMap applies. The filter index is light / 4, giving
	 * 0 to 63 for 0 to 255: BlockLight 200 plus SunLight 100 clamps to 255 and uses filter 63.
	 * Underground ignores SunLight and lava always gets 63. Returns the shared _lightpaint.
	 */
	public Paint getLight(int x, int y) {
		if (MyZ == 0) {
			int LightToEmit = BlockLight[x][y] + SunLight;
			if (LightToEmit > 255)
				LightToEmit = 255;
			_lightpaint.setColorFilter(mainGame.LightingFilters.get(LightToEmit/4));
		}
		else {
			// light lava block at max light!
			if (Block[x][y] == BLOCK_TYPE.LAVA || Block[x][y] == BLOCK_TYPE.LAVA2)
				_lightpaint.setColorFilter(mainGame.LightingFilters.get(63));
			else
				_lightpaint.setColorFilter(mainGame.LightingFilters.get(BlockLight[x][y]/4));
		}

		
		// check for poison (sharing special case with main map loop)
		if (mainGame.Player.PoisonCounter > 0)
			_lightpaint.setAlpha(128);
		else
			_lightpaint.setAlpha(255);

		return _lightpaint;
	}
	
	/**
	 * Light adds onto what is already there, so all tiles must be reset before any source is
	 * processed.
	 */
	public void ProcessAllLights() {
		// first clear them all
		for (int TravX=0;TravX<MAP_SIZE;TravX++)
			for (int TravY=0;TravY<MAP_SIZE;TravY++)
				BlockLight[TravX][TravY] = MIN_LIGHT;
	
		for (int TravX=0;TravX<MAP_SIZE;TravX++)
			for (int TravY=0;TravY<MAP_SIZE;TravY++)
				ProcessLight(TravX, TravY);
		
	}
	
	
	/**
	 * Adds light from the tile at (BlockX, BlockY) if it emits: lava 255 while its own light is
	 * below ENEMY_LIGHT, power light 255, fireplace 180, hole up and active portal 96. The reach
	 * is emit / 24 blocks (10, 7 or 4) over a square from -reach to reach-1. Each tile in sight
	 * gets emit minus 24 per whole block of distance plus its current light, clamped to
	 * MIN_LIGHT..255. A fireplace 3 blocks from a tile at 32 gives 180 - 72 + 32 = 140.
	 */
	public void ProcessLight(int BlockX, int BlockY) {
			// check for active light producing thingies
			short LightToEmit = 0;
			switch(Block[BlockX][BlockY]) {
				case BLOCK_TYPE.LAVA:
				case BLOCK_TYPE.LAVA2:
					// Lava already lit to ENEMY_LIGHT by an earlier source does not emit, so
					// adjacent lava tiles do not each add a full 255.
					if (BlockLight[BlockX][BlockY] < ENEMY_LIGHT)
						LightToEmit = 255;					
					break;
				case BLOCK_TYPE.POWER_LIGHT:
					LightToEmit = 255;
					break;
				case BLOCK_TYPE.FIREPLACE:
					LightToEmit = 180;
					break;
				case BLOCK_TYPE.HOLE_UP:
				case BLOCK_TYPE.PORTALON:
					// dim light!
					LightToEmit = ENEMY_LIGHT;
				break;
			}
				
			if (LightToEmit != 0) { // active light source?
				// 'cast' light!
				int lightdist = (LightToEmit / LIGHT_DROPOFF);
				if (lightdist > 0) {
					for (int TravX = BlockX - lightdist; TravX < BlockX + lightdist; TravX++)
						for (int TravY = BlockY - lightdist; TravY < BlockY + lightdist; TravY++) {
							if (TravX >=0 && TravY >=0 && TravX < MAP_SIZE && TravY < MAP_SIZE) { // in game?
								if (GetLOS(BLOCK_SIZE * TravX, BLOCK_SIZE * TravY, BLOCK_SIZE * BlockX, BLOCK_SIZE * BlockY, false) != 1) {
								// distance calc please!
								int lightcalc = LightToEmit - ((int)Helpers.Distance(TravX, TravY, BlockX, BlockY) * LIGHT_DROPOFF);
								lightcalc += BlockLight[TravX][TravY];
								
								if (lightcalc < MIN_LIGHT)
									lightcalc = MIN_LIGHT; // minimum
								if (lightcalc > 255)
									lightcalc = 255;
								
								// set light here too
								BlockLight[TravX][TravY] = (short)lightcalc;
								
								// pre-process to light adjacent!
								if (TravX - 1 >= 0 && (BlockLight[TravX - 1][TravY]  < lightcalc) && CheckSolid(TravX - 1, TravY, false))
									BlockLight[TravX - 1][TravY] = (short)lightcalc;
								
								if (TravX + 1 < MAP_SIZE && (BlockLight[TravX + 1][TravY] < lightcalc) && CheckSolid(TravX + 1, TravY, false))
									BlockLight[TravX + 1][TravY] = (short)lightcalc;
								
								if (TravY - 1 >= 0 && (BlockLight[TravX][TravY - 1]  < lightcalc) && CheckSolid(TravX, TravY - 1, false))
									BlockLight[TravX][TravY - 1] = (short)lightcalc;
								
								if (TravY + 1 < MAP_SIZE && (BlockLight[TravX][TravY + 1] < lightcalc) && CheckSolid(TravX, TravY + 1, false))
									BlockLight[TravX][TravY + 1] = (short)lightcalc;
								
								}
							}
						}
				}
			}
	}
	
	
	/**
	 * Sets the grid position and builds the paints. Only PremadeMap true fills the level with
	 * ClearAll; otherwise Block stays at the array default of 0, which is GRASS, until Load or
	 * ClearAll runs.
	 */
	public FBMap(int X, int Y, int Z, boolean PremadeMap) {
		
		MyX = X; MyY = Y; MyZ = Z;
		
		_lightpaint = new Paint();
		
		_drawrect = new Rect();
		
		selBlockPaint = new Paint();
		selBlockPaint.setARGB(0xC0, 0xFF, 0xFF, 0xFF);
		selBlockPaint.setStyle(Paint.Style.STROKE);
		selBlockPaint.setStrokeWidth(2.5f);
		
		boompaint = new Paint();
		boompaint.setStyle(Paint.Style.FILL);
		boompaint.setARGB(192, 255, 192, 0);
		
		freezepaint = new Paint();
		freezepaint.setStyle(Paint.Style.FILL);
		freezepaint.setARGB(32, 148, 255, 0);
		
		_lootgoodies = new ArrayList<FBItem>();
		
		// create the map from scratch
		if (PremadeMap)
			ClearAll();
	}
	
	/**
	 * Base fill per level: surface grass with a 1 in 18 variant away from the border, dirt on 1,
	 * stone with one third STONE2 on 2, hard rock with one third HARDROCK2 on 3. Other MyZ values
	 * leave Block unchanged but still reset the light.
	 */
	public void ClearAll() {
		for(int TravX=0;TravX<MAP_SIZE;TravX++)
			for(int TravY=0;TravY<MAP_SIZE;TravY++) {
				switch(MyZ)
				{
					case 0: 
						// 1 in 18 chance of a grass variant there (never on the border)
						if (MainActivity.rand.nextInt(18) == 0 && (!(TravX == 0 || TravY == 0 || TravX == (MAP_SIZE-1) || TravY == (MAP_SIZE-1))))							
							switch(MainActivity.rand.nextInt(2)) {
							case 0: Block[TravX][TravY] = BLOCK_TYPE.GRASS2; break;
							case 1: Block[TravX][TravY] = BLOCK_TYPE.GRASS3; break;
							}
						else
							Block[TravX][TravY] = BLOCK_TYPE.GRASS; 
						break;
					case 1: Block[TravX][TravY] = BLOCK_TYPE.DIRT; break;
					case 2:
						if (MainActivity.rand.nextInt(3) != 0)
							Block[TravX][TravY] = BLOCK_TYPE.STONE;
						else Block[TravX][TravY] = BLOCK_TYPE.STONE2;
						break;
					case 3:
						if (MainActivity.rand.nextInt(3) != 0)
							Block[TravX][TravY] = BLOCK_TYPE.HARD_ROCK;
						else Block[TravX][TravY] = BLOCK_TYPE.HARDROCK2;
						break;
				
				}
				
				BlockLight[TravX][TravY] = MIN_LIGHT;
			}
	}
	
	/**
	 * Resets every tile to MIN_LIGHT without touching Block.
	 */
	public void ClearLight() {
		for(int TravX=0;TravX<MAP_SIZE;TravX++)
			for(int TravY=0;TravY<MAP_SIZE;TravY++) 
				BlockLight[TravX][TravY] = MIN_LIGHT;
	}
	

	/**
	 * Writes the 2304 tile bytes with x as the outer loop and y as the inner one, gzip-compressed,
	 * to "MyX_MyY_MyZ.dat" in storageDir, replacing any old file. Load reads in the same order, so
	 * both loops must stay matched. A file that cannot be opened returns silently and other IO
	 * errors are printed rather than thrown.
	 */
	public void Save(Context ct) throws IOException {
		mainGame.verifyStorage();
		try {
				int written = 0;
				FileOutputStream fileStream;

				byte ArrayToWrite[] = new byte[MAP_SIZE * MAP_SIZE];
				
				// copy map array into one large array
				for(int TravX=0;TravX<MAP_SIZE;TravX++)
					for(int TravY=0;TravY<MAP_SIZE;TravY++)
						ArrayToWrite[written++] = Block[TravX][TravY];
							
				
				try {
					fileStream = new FileOutputStream(mainGame.storageDir.getAbsolutePath() + "/" + Integer.toString(MyX) + "_" + Integer.toString(MyY) + "_" + Integer.toString(MyZ) + ".dat",false);
				}
				catch (FileNotFoundException ex) {
					return;
				}
				
				try {
					// The compressor buffer is sized to the whole map.
					GZIPOutputStream gzipStream = new GZIPOutputStream(fileStream, ArrayToWrite.length);
					gzipStream.write(ArrayToWrite,0,ArrayToWrite.length);
					gzipStream.flush(); gzipStream.close();
				} finally {
					fileStream.close();
				}
									
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	
	/**
	 * Returns false when the file is absent or any IO error occurs, including a file shorter than
	 * the map, which readFully reports; the copy into Block only happens after a full read, so a
	 * failed load leaves Block as it was. A portal tile found while loading sets
	 * mainGame._hasPortal, which is never cleared here.
	 */
	public boolean Load(Context ct) throws IOException {
		boolean result;
		
		mainGame.verifyStorage();
		
		try {
				int readPos = 0;
				FileInputStream fileStream;
				byte ArrayToRead[] = new byte[MAP_SIZE * MAP_SIZE];
				
				try {
					fileStream = new FileInputStream(mainGame.storageDir.getAbsolutePath() + "/" + Integer.toString(MyX) + "_" + Integer.toString(MyY) + "_" + Integer.toString(MyZ) + ".dat");
				}
				catch (FileNotFoundException ex) {
					// return false, cuz no map file exists
					return false;
				}
				
				try {
					GZIPInputStream gzipStream = new GZIPInputStream(fileStream, ArrayToRead.length);
					
					// one read may return less than the whole map, so read until it is full
					new DataInputStream(gzipStream).readFully(ArrayToRead);
					
					gzipStream.close();
				} finally {
					fileStream.close();
				}
				
				// paste array into map
				for(int TravX=0;TravX<MAP_SIZE;TravX++)
					for(int TravY=0;TravY<MAP_SIZE;TravY++) {
						Block[TravX][TravY] = ArrayToRead[readPos++];
						
						switch(Block[TravX][TravY]) {
						case BLOCK_TYPE.PORTALON:
						case BLOCK_TYPE.PORTALOFF:
							mainGame._hasPortal = true;
							break;
							
						// Alternate animation frames are stored as saved; they are turned back
						// into the base tiles here.
						case BLOCK_TYPE.WATER2:
							Block[TravX][TravY] = BLOCK_TYPE.WATER;
							break;
						case BLOCK_TYPE.LAVA2:
							Block[TravX][TravY] = BLOCK_TYPE.LAVA;
							break;
						}
					}
				
				// done!
				
				result = true;
				
				
			}
			catch (IOException ex) {
				// didn't work I see
				result = false;
			}
			
			return result;
		}
	
	/**
	 * Draws the leaves for trees recorded by the most recent DrawMap, so it must run after DrawMap
	 * in the same frame. Each sprite is one tile in the vertical axis and two in the horizontal
	 * one, lit by the tree's own tile.
	 */
	public void DrawTopLayer(Canvas cv) {
		for (int i=0;i<TreeTops;i++) {	
			_drawrect.top = TreeTopX[i];
			_drawrect.left = TreeTopY[i];
			_drawrect.bottom = _drawrect.top + BLOCK_SIZE;
			_drawrect.right = _drawrect.left + BLOCK_SIZE*2;
			
			// get light for this pos
			cv.drawBitmap(mainGame.TileTextures[BLOCK_TYPE.TREELEAVES], null, _drawrect, getLight(TreeTopBX[i], TreeTopBY[i]));
		
		}

	}
	
	/**
	 * Draws the visible tiles and refreshes the tree-top list. Start indexes come from the screen
	 * offset: offset 100 with BLOCK_SIZE 32 starts at block 3, and a 480 pixel screen adds 15
	 * blocks, giving 3 to 18. The end is clamped to MAP_SIZE-1. The draw also changes Block,
	 * flipping liquid frames, and may spawn enemies.
	 */
	public void DrawMap(Canvas cv) {
		int BlockX, BlockY, EndBlockX, EndBlockY;
				
		BlockX = (mainGame.ScreenOffsetX / BLOCK_SIZE);
		BlockY = (mainGame.ScreenOffsetY / BLOCK_SIZE);
		EndBlockX = BlockX  + (int)Math.ceil((float)mainGame.ScreenWidth / BLOCK_SIZE);
		EndBlockY = BlockY + (int)Math.ceil((float)mainGame.ScreenHeight / BLOCK_SIZE);
		
		// limit to actual map
		if (EndBlockX >= MAP_SIZE)
			EndBlockX = MAP_SIZE - 1;
		if (EndBlockY >= MAP_SIZE)
			EndBlockY = MAP_SIZE - 1;
		
		// re-init
		TreeTops = 0;
		
		for(int TravX=BlockX;TravX<= EndBlockX; TravX++)
			for(int TravY=BlockY;TravY<= EndBlockY; TravY++) {
				_drawrect.top = (BLOCK_SIZE * TravX) - mainGame.ScreenOffsetX;
				_drawrect.left = (BLOCK_SIZE * TravY) - mainGame.ScreenOffsetY;
				_drawrect.bottom = _drawrect.top + BLOCK_SIZE;
				_drawrect.right = _drawrect.left + BLOCK_SIZE;
				
				// Same lighting rule as getLight, set directly on _tilePaint.
				if (MyZ == 0) {
					int LightToEmit = BlockLight[TravX][TravY] + SunLight;
					if (LightToEmit > 255)
						LightToEmit = 255;
					
					_tilePaint.setColorFilter(mainGame.LightingFilters.get(LightToEmit/4));
				}
				else {
					// light lava block at max light!
					if (Block[TravX][TravY] == BLOCK_TYPE.LAVA || Block[TravX][TravY] == BLOCK_TYPE.LAVA2)
						_tilePaint.setColorFilter(mainGame.LightingFilters.get(63));
					else
						_tilePaint.setColorFilter(mainGame.LightingFilters.get(BlockLight[TravX][TravY]/4));
				}
					
				// check for poison (sharing special case with actors on screen)
				if (mainGame.Player.PoisonCounter > 0)
					_tilePaint.setAlpha(128);
				else
					_tilePaint.setAlpha(255);
					
				
				// process the block
				switch(Block[TravX][TravY]) {
				// Liquids have a 1 in 10 chance per frame to switch to their other frame, which
				// animates them by editing Block itself.
				case BLOCK_TYPE.LAVA:
					cv.drawBitmap(mainGame.TileTextures[Block[TravX][TravY]], null, _drawrect, _tilePaint);
					
					// random dirt on water and lava?
					if (MainActivity.rand.nextInt(10) == 0)
						Block[TravX][TravY] = BLOCK_TYPE.LAVA2;					
					break;
				case BLOCK_TYPE.LAVA2:
					cv.drawBitmap(mainGame.TileTextures[Block[TravX][TravY]], null, _drawrect, _tilePaint);
					// random dirt on water and lava?
					if (MainActivity.rand.nextInt(10) == 0)
						Block[TravX][TravY] = BLOCK_TYPE.LAVA;					
					break;
				case BLOCK_TYPE.WATER:
					cv.drawBitmap(mainGame.TileTextures[Block[TravX][TravY]], null, _drawrect, _tilePaint);
					// random dirt on water and lava?
					if (MainActivity.rand.nextInt(10) == 0)
						Block[TravX][TravY] = BLOCK_TYPE.WATER2;					
					break;
				case BLOCK_TYPE.WATER2:
					cv.drawBitmap(mainGame.TileTextures[Block[TravX][TravY]], null, _drawrect, _tilePaint);
					// random dirt on water and lava?
					if (MainActivity.rand.nextInt(10) == 0)
						Block[TravX][TravY] = BLOCK_TYPE.WATER;					
					break;
				// Trees are recorded here so DrawTopLayer can draw their leaves later.
				case BLOCK_TYPE.TREE:
					cv.drawBitmap(mainGame.TileTextures[Block[TravX][TravY]], null, _drawrect, _tilePaint);
					// store for treetop drawing!
					TreeTopX[TreeTops] = _drawrect.top - BLOCK_SIZE / 2;
					TreeTopY[TreeTops] = _drawrect.left - BLOCK_SIZE / 2;
					TreeTopBX[TreeTops] = TravX;
					TreeTopBY[TreeTops] = TravY;
					
					TreeTops++;
					break;
				case BLOCK_TYPE.FIREPLACE:
					// FIREPLACE2 follows FIREPLACE in the texture table, so adding 0 or 1 flickers
					// between the two images.
					cv.drawBitmap(mainGame.TileTextures[Block[TravX][TravY] + MainActivity.rand.nextInt(2)], null, _drawrect, _tilePaint);
					break;
				// Passes block indexes, so spawnEnemy sees the spawner tile and searches around
				// it; with at most 8 actors alive it spawns on average once per 30 frames that
				// draw this tile.
				case BLOCK_TYPE.ENEMYSPAWNER:
					// 1 in 30 chance of spawning something here, then drawn like any other block
					if (MainActivity.rand.nextInt(30) == 0 && mainGame.AllActors.size() < 8)
						spawnEnemy(TravX, TravY, -1);
				default:
					cv.drawBitmap(mainGame.TileTextures[Block[TravX][TravY]], null, _drawrect, _tilePaint);
					break;
				}
				
				// show selected block?
				if (TravX == mainGame.BlockXSel && TravY == mainGame.BlockYSel && mainGame.BlockSel)
					cv.drawRect(_drawrect, selBlockPaint);
				
				}
	}

}
