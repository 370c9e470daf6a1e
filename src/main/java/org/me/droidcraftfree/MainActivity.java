/*
 * Runs a top-down tile survival game from one activity. A background thread calls updateGame about
 * every 34 ms; each call advances the day cycle, draws the loaded map, actors and explosions onto
 * a SurfaceView, and moves the player across map edges. Touches, the options menu and the back key
 * change the same fields; the menu handler and respawns hold the activity lock that a frame also
 * holds. Player stats, items, recipes, per-map enemies, storage bins and a spawn point are saved
 * as small ObjectOutputStream files in a folder on external storage. MoveToMap saves the map being
 * left, then loads the next one and stitches in its neighbours' edges and holes.
 */
package org.me.droidcraftfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Random;

import org.me.droidcraftfree.FBMap.BLOCK_TYPE;

public class MainActivity extends Activity
{
	/**
	 * When true, LoadPlayer adds a free-edition tag to the first-run welcome text.
	 */
	public static final boolean FREE_VERSION = true;
	/**
	 * Random spawning is tried only while AllActors, which also holds the player, has fewer than 7
	 * entries. LoadEnemies adds saved actors without checking this cap.
	 */
	public static final int MAX_ACTORS = 7;
	/**
	 * Bounds for loadedMap.SunLight. updateGame moves it one step per frame toward 48 at night and
	 * toward 255 by day, so a full fade takes 207 frames.
	 */
	public static final short NIGHT_LIGHT = 48;
	public static final short DAY_LIGHT = 255;
	/**
	 * Frames in each day or night half. dayTimer counts down from this once per frame while no
	 * inventory is shown, so with the 34 ms sleep a half lasts at least about 76 seconds.
	 */
	public static final int DAY_TIME = 2250;
	public static final int ITEM_TIMER = DAY_TIME + 50;
	/**
	 * Damage given to the FBBoom that a tap on a TNT block creates.
	 */
	public static final int BOOM_DAMAGE = 60;
	
	/**
	 * updateGame calls spawnEnemy when rand.nextInt(30) returns 0, so on about one frame in 30
	 * while below MAX_ACTORS.
	 */
	public static final int GENERATE_RATE = 30;	
	/**
	 * Frames a finger must stay down before processLongPress acts on the selected tile. Storage
	 * blocks need twice as many, 16.
	 */
	public static final int LONG_PRESS_TIME = 8;
	public static final int ENEMY_SOUND_DELAY = 120;
	
	public DrawView gameView;
    SurfaceHolder dHolder;
    RunThread runningThread;
    /**
     * ScreenWidth holds the short screen side and ScreenHeight the long one; onCreate swaps them
     * when needed and surfaceChanged stores height as width. The map X axis runs along the short
     * side, so touch Y becomes map X. ScreenOffsetX and ScreenOffsetY are the camera's top-left
     * corner in map pixels.
     */
    public int ScreenWidth, ScreenHeight, ScreenOffsetX, ScreenOffsetY;
    public float ScreenScale;
    /**
     * Vertical touch coordinate below which a tap on the inventory screen leaves it. DrawItems
     * recomputes it on every inventory frame.
     */
    int _returnY;
    /**
     * stopThreads ends the RunThread loop. wantsReset makes that thread call StartGame once the
     * loop ends. needsLightsUpdate defers a full ProcessAllLights call to the next frame.
     */
    public boolean isNight, stopThreads, wasStopped, wantsReset, needsLightsUpdate;
    public MediaPlayer ambientPlayer;
    public FBMap loadedMap, borderMap;
    public Bitmap[] TileTextures, ActorTextures;
    public Bitmap menuButton;
    public FBActor Player;
    /**
     * dayTimer counts down the current half day. BossX and BossY, together with depth 3, pick the
     * map where MoveToMap places the portal. QuestLevel decides whether that portal starts engaged
     * and which scroll text a pickup shows.
     */
    public int dayTimer, itemTimer, PlayerImageIndex, Sound_Enemy_Timer, QuestLevel, BossX, BossY;
    /**
     * Sound_Enemy is -1 when no enemy sound is playing. BlockXSel and BlockYSel are the tile
     * picked by the last quick tap and mean something only while BlockSel is true. longPressCnt is
     * 0 whenever no finger is down.
     */
    public int Sound_Enemy = -1, BlockXSel, BlockYSel, longPressCnt;
    /**
     * The player stays in AllActors so it is updated and drawn with the other actors. Entries in
     * ActorsToRemove are dropped only after the frame is posted, outside the loop that walks
     * AllActors.
     */
    public ArrayList<FBActor> AllActors, ActorsToRemove;
    /**
     * Explosions queued by taps and menu actions. The next frame applies every queued entry once
     * and then clears the list.
     */
    public ArrayList<FBBoom> Booms;
    /**
     * Built in onCreate as 64 grey multiply filters, with channel values i*4 for i from 0 to 63,
     * so 0 to 252.
     */
    public ArrayList<LightingColorFilter> LightingFilters;
    /**
     * drawingInventory is null during normal play. It equals Player.HeldItems while the player's
     * own inventory is shown; any other list means a storage bin is open. combineList is non-null
     * only in recipe-selection mode and holds the parts and counts chosen so far.
     */
    public ArrayList<FBItem> drawingInventory, combineList;
    /**
     * Ids of the recipes found so far, used as keys into FBItem.recipes. AddRecipe keeps the ids
     * unique.
     */
    public ArrayList<Integer> SavedRecipes;
    public File storageDir;
    public String drawingInvName;
    public boolean BlockSel = false, _hasPortal;
    public static Random rand;
    private PowerManager.WakeLock wakeLock;
    /**
     * Text waiting to be shown as a toast by MessageWatcher; an empty string means nothing is
     * pending.
     */
    String globalMessage = "";
    /**
     * Actor type ids, which also index ActorTextures (Count slots). In updateGame only ids below
     * NPC1 attack the player. LoadEnemies keeps those only underground or in low sunlight, and
     * keeps ids from NPC1 upward except at night. The PLAYER_ ids are the player's looks.
     */
    public static final class ENEMY_TYPE {
    	public static final int Count = 32;
    	public static final int ZOMBIE = 0, FAST_ZOMBIE = 1, POISON_ZOMBIE = 2,
    			DETONATE_ZOMBIE = 3, INVIS_ZOMBIE = 4, MUMMY = 5,
    			PLAYER_NORMAL = 6, PLAYER_STONE = 7, PLAYER_IRON = 8, 
    			PLAYER_POWER = 9, DEATH = 10,
    			NPC1 = 11, NPC2 = 12, NPC3 = 13, NPC4 = 14, NPC5 = 15,
    			NPC6 = 16, NPC7 = 17, NPC8 = 18, NPC9 = 19,
    			NPC10 = 20, NPC11 = 21, NPC12 = 22, NPC13 = 23,
    			NPC14 = 24, NPC15 = 25, NPC16 = 26, NPC17 = 27,
    			NPC18 = 28, NPC19 = 29, NPCELDER = 30, NPCFIRST = 31
    			;
    }
    /**
     * One builder serves every dialog. Each caller sets the message and both buttons before show,
     * passing null to clear a button it does not use.
     */
    private AlertDialog.Builder dialog;
    /**
     * Posted through the view's handler, so this shows the toast on the UI thread even when the
     * game thread raised the message. A second MakeGlobalMessage before it runs replaces the text;
     * the first run shows the newer text and the later run finds nothing pending.
     */
    public Runnable MessageWatcher = new Runnable()
    {
		public void run() {
			if( globalMessage != "" ) {
				// show message!
				MessageBox(globalMessage);
				globalMessage = "";
			}
		}
    };
    
    /**
     * Puts back the three starting recipe ids 0, 1 and 2. LoadPlayer calls this before reading
     * saved recipes, so these ids are present whether or not a recipe file exists.
     */
    public void ResetRecipes() {
		SavedRecipes.clear();
		// basic ones
		SavedRecipes.add(0);
		SavedRecipes.add(1);
		SavedRecipes.add(2);
    }
    
    /**
     * Adds an id only if it is absent. Saved lists that also hold the starting ids therefore load
     * without duplicates.
     */
    public void AddRecipe( Integer i ) {
    	if( SavedRecipes.contains(i) == false )
    		SavedRecipes.add(i);
    }
    
    /**
     * getHandler returns null while the view is not attached to a window; the message is then
     * shown at once on the calling thread.
     */
    public void MakeGlobalMessage( String msg) {
    	globalMessage = msg;
    	Handler h = gameView.getHandler();
    	if( h == null ) MessageWatcher.run();
    	else h.post(MessageWatcher);
    }

    String globalHelp = "";
    String globalHelpButton = "OK";
    /**
     * Number of conversation pages waiting. StartGame creates both arrays with 4 slots each.
     */
    public int _convos;
    public String _convoMsg[], _convoButton[];
    /**
     * Shows stacked pages last in, first out. Each run decrements _convos and shows that slot, and
     * the page's button runs ShowHelp again while pages remain. Example: stacking A, then B shows
     * B first, then A. With nothing stacked, it shows globalHelp with globalHelpButton.
     */
    public Runnable ShowHelp = new Runnable()
    {
		public void run() {
			if( _convos > 0 ) {
				_convos--;
				DialogInterface.OnClickListener retListener = new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						if( _convos > 0 ) ShowHelp.run();
					}
				};
				dialog.setMessage(_convoMsg[_convos]).setNegativeButton( null, null ).setPositiveButton( _convoButton[_convos], retListener ).show();
			} else
				dialog.setMessage(globalHelp).setNegativeButton( null, null ).setPositiveButton( globalHelpButton, null ).show();
		}
    };

    /**
     * Resets the button label to OK on every call. Stacked conversation pages still come first,
     * because ShowHelp checks _convos before globalHelp.
     */
    public void ShowGlobalHelp( String msg ) {
    	globalHelp = msg;
    	globalHelpButton = "OK";
    	Handler h = gameView.getHandler();
    	if( h == null ) ShowHelp.run();
    	else h.post(ShowHelp);
    }
    
    public void StackConvo( String msg, String button ) {
    	// Drops the page once four are already stacked, which keeps the index inside the 4-slot
    	// arrays.
    	if( _convos > 3 ) return;
    	_convoMsg[_convos] = msg;
    	_convoButton[_convos] = button;
    	_convos++;
    }

    public void ShowConvo() {
    	Handler h = gameView.getHandler();
    	if( h == null ) ShowHelp.run();
    	else h.post(ShowHelp);
    }
    
    /**
     * Builds one line per ingredient as "count name", then an output line. Example: one ingredient
     * with count 1 that yields 3 gives "1 <name>\n => Makes 3 <name>", where the names come from
     * FBMap.getBlockName.
     */
    public String GetRecipeString( Integer recipe ) {
    	String hint = "";
    	ArrayList<FBItem> r = FBItem.recipes.get( recipe );
    	for( int i=0; i<r.size(); i++ ) {
    		FBItem itm = r.get(i);
    		hint += Integer.toString(itm.itemCount) + " " + FBMap.getBlockName(itm.itemType) + "\n";
    	}
    	FBItem out = FBItem.recipe_output.get( recipe );
    	hint += " => Makes " + Integer.toString(out.itemCount) + " " + FBMap.getBlockName(out.itemType);
        return hint;    	
    }
    
    /**
     * Draws MAX_ITEM_SLOTS boxes whether or not the list fills them. Slots are 1.5 blocks wide,
     * placed 2 blocks apart along the long side, and wrap to a new row once dx passes ScreenHeight
     * minus two blocks. Example: BLOCK_SIZE 40 and ScreenHeight 800 put columns at 40, 120 and so
     * on up to 680, nine per row, which is the column count onTouchEvent's index math yields.
     */
    public void DrawItems( Canvas canvas, ArrayList<FBItem> items, String sourceName ) {
    	FBItem myItem = Player.SelectedItem;
        canvas.drawColor( Color.BLACK );
        // The top 25 pixels stay black for the header text; the grey area starts below them.
        canvas.drawRect( 0, 25, ScreenHeight, ScreenWidth, _greybg );
        if( combineList != null ) {
        	WriteText( sourceName + ": Select Recipe", canvas, 5, 18, 22, 255, 192, 255, 192, Paint.Align.LEFT );
        } else if( myItem != null ) {
			WriteText( sourceName + " (" + FBMap.getBlockName(myItem.itemType) + ")", canvas, 5, 18, 22, 255, 255, 192, 192, Paint.Align.LEFT );
        } else
        	WriteText( sourceName, canvas, 5, 18, 22, 255, 255, 192, 192, Paint.Align.LEFT );
        int dx = FBMap.BLOCK_SIZE, dy = FBMap.BLOCK_SIZE;
        for( int i=0; i<FBActor.MAX_ITEM_SLOTS; i++ ) {
        	// The map's shared rect is reused as the icon's destination, placed 7 pixels inside
        	// the slot's left edge.
        	loadedMap._drawrect.left = dx+7;
        	loadedMap._drawrect.top = dy;
        	loadedMap._drawrect.bottom = loadedMap._drawrect.top + FBMap.BLOCK_SIZE;
			loadedMap._drawrect.right = loadedMap._drawrect.left + FBMap.BLOCK_SIZE;
        	canvas.drawRect( dx-5, dy-5, (float)(FBMap.BLOCK_SIZE * 1.5) + dx, (float)(FBMap.BLOCK_SIZE * 1.5) + dy, _blackboxes );
    		if( i < items.size() ) {
				FBItem itm;
				// If the slot cannot be fetched, the layout still advances, so later items keep
				// their boxes.
				try {
					itm = items.get(i);
				} catch( Exception e ) {
					dx += FBMap.BLOCK_SIZE * 2;
					if( dx > ScreenHeight - FBMap.BLOCK_SIZE * 2 ) {
						dx = FBMap.BLOCK_SIZE;
						dy += FBMap.BLOCK_SIZE * 2;
					}
					continue;
				}
    			// Outside recipe mode, the selected held item gets a blue frame. In recipe mode,
    			// parts already chosen get a green frame and the chosen count is printed under the
    			// owned count.
    			if( combineList == null ) {
	    			if( myItem != null && itm == myItem ) {
	    				canvas.drawRect( dx-5, dy-5, (float)(FBMap.BLOCK_SIZE * 1.5) + dx, (float)(FBMap.BLOCK_SIZE * 1.5) + dy, _selbg );
	    				_itemsbox.setARGB(255, 192, 192, 255);
	    				canvas.drawRect( dx-5, dy-5, (float)(FBMap.BLOCK_SIZE * 1.5) + dx, (float)(FBMap.BLOCK_SIZE * 1.5) + dy, _itemsbox );
	    			}
    			} else {
    				// item is used?
    				int countUsed = Helpers.GetItem( combineList, itm.itemType ).itemCount;
    				if( countUsed > 0 ) {
	    				canvas.drawRect( dx-5, dy-5, (float)(FBMap.BLOCK_SIZE * 1.5) + dx, (float)(FBMap.BLOCK_SIZE * 1.5) + dy, _selbg );
	    				_itemsbox.setARGB(255, 192, 255, 192);
	    				canvas.drawRect( dx-5, dy-5, (float)(FBMap.BLOCK_SIZE * 1.5) + dx, (float)(FBMap.BLOCK_SIZE * 1.5) + dy, _itemsbox );
	    				WriteText( Integer.toString(countUsed), canvas, FBMap.BLOCK_SIZE / 2 + dx + 7, FBMap.BLOCK_SIZE + dy + 15, 20, 255, 192, 255, 192, Paint.Align.CENTER );
    				}
    			}
    			// TileTextures is indexed by block type id, which is also the item type.
    			canvas.drawBitmap(TileTextures[itm.itemType], null, loadedMap._drawrect, null);
    			WriteText( Integer.toString(itm.itemCount), canvas, FBMap.BLOCK_SIZE / 2 + dx + 7, FBMap.BLOCK_SIZE + dy - 5, 20, 255, 255, 255, 255, Paint.Align.CENTER );
    		}
    		dx += FBMap.BLOCK_SIZE*2;
    		if( dx > ScreenHeight - FBMap.BLOCK_SIZE*2 ) {
	    		dx = FBMap.BLOCK_SIZE;
	    		dy+=FBMap.BLOCK_SIZE*2;
    		}
        }
        // Example: ScreenWidth 480, a 40-pixel menu button and ScreenScale 1.5 give 480 - 42 = 438
        // for the label line.
        _returnY = (int)(ScreenWidth - (menuButton.getHeight() * ScreenScale * .70f));
        WriteText( "(tap this area to return)", canvas, (int)(ScreenHeight*.50f),_returnY, 20, 255, 255, 255, 255, Paint.Align.CENTER );
        // Moves the tap threshold half a block above the label, so touches on the label itself
        // also count. With BLOCK_SIZE 40 the example above becomes 418.
        _returnY -= FBMap.BLOCK_SIZE*0.5f;
    }
    
	/**
	 * File layout: an int count, then per item one byte type and one int count, so types must fit
	 * in a byte (ids here go up to 84). An open error is swallowed and leaves whatever was on disk;
	 * a write error is swallowed too, after closing the file, and leaves it cut short. Only
	 * unmounted storage reaches the caller as an exception.
	 */
	public void SaveItems( Context ctx, ArrayList<FBItem> items, String filename ) throws IOException {
    	FileOutputStream out;
    	verifyStorage();
    	try {
			try {
				out = new FileOutputStream( storageDir.getAbsolutePath() + "/" + filename );
			} catch( FileNotFoundException e ) {
				return;
			}

			ObjectOutputStream oout = new ObjectOutputStream(out);
			try {
				oout.writeInt(items.size());
				for( int i=0; i<items.size(); i++ ) {
					FBItem itm = items.get(i);
					oout.writeByte(itm.itemType);
					oout.writeInt(itm.itemCount);
				}
			} finally {
				oout.close();
			}
    	} catch( IOException e ) {
    	}
	}

	/**
	 * Reads the format SaveItems writes. The list is cleared before the file is opened, so a
	 * missing file gives an empty list, which is how a new storage bin starts. A read error part
	 * way through keeps the items read so far. Unmounted storage throws before the list is
	 * touched.
	 */
	public void LoadItems( Context ctx, ArrayList<FBItem> intoList, String filename ) throws IOException {
    	FileInputStream in;
		int totalItems;
    	verifyStorage();
    	try {
			try {
				intoList.clear();
				in = new FileInputStream( storageDir.getAbsolutePath() + "/" + filename );
			} catch( FileNotFoundException e ) {
				return;
			}

			ObjectInputStream oin = new ObjectInputStream(in);
			totalItems = oin.readInt();
			for( int i=0; i<totalItems; i++ ) {
				FBItem itm = new FBItem();
				itm.itemType = oin.readByte();
				itm.itemCount = oin.readInt();
				intoList.add( itm );
			}
			oin.close();
    	} catch( IOException e ) {
    	}
    }

    /**
     * Throws an IOException with no message when external storage is not mounted; otherwise it
     * creates the save folder if needed. Callers pass that exception on so the top-level handlers
     * can reach handleNoStorage.
     */
    public void verifyStorage() throws IOException {
    	 
	    String state = Environment.getExternalStorageState();
	 
	    if (!Environment.MEDIA_MOUNTED.equals(state)) {
	        throw new IOException();
	    }
	    
	    storageDir.mkdirs();
    }

	/**
	 * Field order must match the reads in LoadPlayer exactly. The map coordinates written are
	 * loadedMap's current ones, so MoveToMap calls this before it changes them. Held items go to
	 * playerItems.dat, and recipes go to PlayerRecipes.dat as an int count followed by the ids. If
	 * a file cannot be opened, the method returns and skips the files after it.
	 */
	public void SavePlayer( Context ctx ) throws IOException {
		if( loadedMap == null ) return;
    	FileOutputStream out;
    	verifyStorage();
    	try {
			try {
				out = new FileOutputStream( storageDir.getAbsolutePath() + "/PlayerSave.dat", false );
			} catch( FileNotFoundException e ) {
				return;
			}
			ObjectOutputStream oout = new ObjectOutputStream(out);
			oout.writeFloat(Player.X);
			oout.writeFloat(Player.Y);
			oout.writeInt(Player.Health);
			oout.writeInt(Player.PoisonCounter);
			oout.writeBoolean(isNight);
			oout.writeShort(loadedMap.SunLight);
			oout.writeInt(dayTimer);
			oout.writeInt(loadedMap.MyX);
			oout.writeInt(loadedMap.MyY);
			oout.writeInt(loadedMap.MyZ);
			oout.writeInt(itemTimer);
			oout.writeInt(BossX);
			oout.writeInt(BossY);
			oout.writeInt(QuestLevel);
			oout.close();

			// SaveItems catches its own write errors, so a failure there does not stop the recipe
			// save below.
			SaveItems(ctx, Player.HeldItems, "playerItems.dat");

			// save recipes
			try {
				out = new FileOutputStream( storageDir.getAbsolutePath() + "/PlayerRecipes.dat", false );
			} catch( FileNotFoundException e ) {
				return;
			}
			oout = new ObjectOutputStream(out);
			oout.writeInt(SavedRecipes.size());
			for( int i=0; i<SavedRecipes.size(); i++ ) oout.writeInt(SavedRecipes.get(i));
			oout.close();
    	} catch( IOException e ) {
    	}
	}

    public void SaveEnemies( Context ctx ) throws IOException {
		if( loadedMap == null ) return;
    	FileOutputStream out;
    	verifyStorage();
    	try {
			try {
				// One file per map coordinate triple; map (1, -1, 0) uses Enemies1_-1_0.dat. Each
				// actor's record is float X, float Y, int Health, int Type.
				out = new FileOutputStream( storageDir.getAbsolutePath() + "/Enemies" + Integer.toString(loadedMap.MyX) + "_" + Integer.toString(loadedMap.MyY) + "_" + Integer.toString(loadedMap.MyZ) + ".dat", false );
			} catch( FileNotFoundException e ) {
				return;
			}
			ObjectOutputStream oout = new ObjectOutputStream(out);
			// The player is taken out so it is not saved as an enemy. The finally block adds it
			// back even if writing fails, and it ends up last in AllActors.
			AllActors.remove(Player);		
			try {
				oout.writeInt(AllActors.size());
				for( int i=0; i<AllActors.size(); i++ ) {
					FBActor a = AllActors.get(i);
					oout.writeFloat(a.X);
					oout.writeFloat(a.Y);
					oout.writeInt(a.Health);
					oout.writeInt(a.Type);
				}
			} finally {
				AllActors.add(Player);
				oout.close();
			}
    	} catch( IOException e ) {
    	}
	}
    
    /**
     * A missing file throws here, is caught, and leaves the map with no saved actors. Each record
     * goes back through spawnEnemy, and the saved health is applied only when that returns an
     * actor.
     */
    public void LoadEnemies( Context ctx ) throws IOException {
    	FileInputStream in;
    	verifyStorage();
    	try {
			in = new FileInputStream( storageDir.getAbsolutePath() + "/Enemies" + Integer.toString(loadedMap.MyX) + "_" + Integer.toString(loadedMap.MyY) + "_" + Integer.toString(loadedMap.MyZ) + ".dat" );

			ObjectInputStream oin = new ObjectInputStream(in);
			int count = oin.readInt(), aT;
			float aX, aY;
			int aH;
			for( int i=0; i<count; i++ ) {
				aX = oin.readFloat();
				aY = oin.readFloat();
				aH = oin.readInt();
				aT = oin.readInt();
				// Example: a hostile type saved at depth 0 is skipped while SunLight is above
				// FBMap.ENEMY_LIGHT. An NPC type passes the first test in any light, but the inner
				// test skips it while isNight is true.
				if( loadedMap.MyZ != 0 || loadedMap.SunLight <= FBMap.ENEMY_LIGHT || aT >= ENEMY_TYPE.NPC1 )
					if( isNight == false || aT < ENEMY_TYPE.NPC1 ) { // no perm actors during night
						FBActor enemy = loadedMap.spawnEnemy( aX, aY, aT );
						if( enemy != null ) enemy.Health = aH;
					}
			}
			oin.close();
    	} catch( IOException e ) {
    	}
    }

    /**
     * Restores state in the order SavePlayer wrote it. When PlayerSave.dat cannot be opened or
     * read, fields not yet read keep their defaults and a welcome dialog is shown. Recipes are
     * loaded in either case, and then the player enters the saved map.
     */
    public void LoadPlayer( Context ctx ) throws IOException {
		FileInputStream in;
    	verifyStorage();
		short sunlight = DAY_LIGHT;
		int mapx = 0, mapy = 0, mapz = 0;
		// playerx -1 marks that no saved position was read, so the random spot RespawnPlayer picks
		// is kept.
		float playerx = -1, playery = 0;
		try {
			in = new FileInputStream( storageDir.getAbsolutePath() + "/PlayerSave.dat" );

			ObjectInputStream oin = new ObjectInputStream(in);
			playerx = oin.readFloat();
			playery = oin.readFloat();
			Player.Health = oin.readInt();
			Player.PoisonCounter = oin.readInt();
			isNight = oin.readBoolean();
			sunlight = oin.readShort();
			dayTimer = oin.readInt();
			mapx = oin.readInt();
			mapy = oin.readInt();
			mapz = oin.readInt();
			// A file that ends before these fields makes readInt throw. Only the missing fields
			// then take new-game defaults; the fields read earlier keep their loaded values.
			try {
				itemTimer = oin.readInt();
			} catch( Exception e ) { itemTimer = 0; }
			try {
				BossX = oin.readInt();
				BossY = oin.readInt();
				QuestLevel = oin.readInt();
			} catch( Exception e ) {
				// Each of BossX and BossY becomes -1, 0 or 1, so the boss map is one of the nine
				// maps in the 3 by 3 block around map 0, 0.
				BossX = rand.nextInt(3)-1;
				BossY = rand.nextInt(3)-1;
				QuestLevel = 0;
			}
			oin.close();

			LoadItems(ctx, Player.HeldItems, "playerItems.dat");
		} catch( IOException e ) {
			// Fields read before the failure keep their loaded values. Only poison and the quest
			// fields are reset here.
			Player.PoisonCounter = 0;
			// pick random area to highlight boss
			BossX = rand.nextInt(3)-1;
			BossY = rand.nextInt(3)-1;
			QuestLevel = 0;
			// show initial help
			String welcomeText = "Welcome to DroidCraft v1.36";
			if( FREE_VERSION ) welcomeText += " FREE";
			ShowGlobalHelp (welcomeText + "\n\nFull version has enemies, more items and depths. Want a new 3D open-world game? Check out 3079 @ http://game-site.example/" + "\n\nYou wake in a large flat landscape. You have no idea how you got" +
				" here or even where you came from. Everything is a blurry haze in your mind. You survey" + 
				" your surroundings and find a piece of paper lying next to you. It reads:\n\n" +
				" * 1 Wood = 3 Sticks\n * 2 Sticks + 1 Coal = 2 Fireplaces\n * 1 Wood + 1 Stick + 1 Stone = 1 Workbench\n\n" +
				" You put it in your pocket; it might come in handy. You then see some people in the distance;" +
				" you decide to see if they can be of some help.\n\n" +
				"Tap to move and select terrain. Long-press screen anywhere to dig selection.\n\n" +
				"Move to edges of map to travel to adjacent map.\n\n" +
				"Tap enemies to move and attack. Getting hit will daze you temporarily.\n\n" +
				"Menu will populate with actions depending on item and terrain selection.\n\n" +
				"A contextual 'Help' menu option will always be available for more.\n\n" +
				"Dig recipe hints (paper sheets) for more recipes!"
				);
		}

		// load recipes
		ResetRecipes();
		// ResetRecipes has already put back the starting ids, so they remain even when
		// PlayerRecipes.dat is missing.
		try {
			in = new FileInputStream( storageDir.getAbsolutePath() + "/PlayerRecipes.dat" );
			ObjectInputStream oin = new ObjectInputStream(in);
			int rcount = oin.readInt();
			for( int i=0; i<rcount; i++ ) AddRecipe(oin.readInt());
			oin.close();
		} catch( IOException e ) {
		}

		// With skipSave true, RespawnPlayer keeps the loaded health and items, ignores any spawn
		// point and saves nothing. Because StartGame set loadedMap to null, MoveToMap builds a new
		// map for the saved coordinates.
		RespawnPlayer(mapx,mapy,mapz, true);
		// Set after RespawnPlayer, because loadedMap does not exist until that call creates it.
		loadedMap.SunLight = sunlight;
		// fix player
		if( playerx >= 0 ) {
			Player.X = playerx;
			Player.Y = playery;
			Player.XTarget = Player.X;
			Player.YTarget = Player.Y;
		}
    } // end LoadPlayer

    private Paint strokePaint, textPaint, _greybg, _itemsbox, _selbg, _blackboxes;

    /**
     * Draws the text twice at the same spot: first a black 2-pixel bold outline with strokePaint,
     * then the fill in the given ARGB, so it stays readable over any tile. Null or empty text
     * draws nothing. Both paints are shared, so size and alignment are set on every call.
     */
    public void WriteText( String text, Canvas canvas, int xx, int yy, int size, int A, int R, int G, int B, Paint.Align align ) {
    	if( text == null || text.equals("") ) return;
    	strokePaint.setTextSize( size );
    	textPaint.setTextSize( size );
    	textPaint.setARGB( A, R, G, B );
    	textPaint.setTextAlign( align );
    	strokePaint.setTextAlign( align );
    	canvas.drawText(text, xx, yy, strokePaint);
    	canvas.drawText(text, xx, yy, textPaint);
    }

    public void MoveToMap( int x, int y, int z, boolean skipSave ) {
    	// The order matters. Enemies, player and map are saved under the old coordinates before
    	// MyX, MyY and MyZ change, because the same loadedMap object is reused. Any storage
    	// IOException ends in handleNoStorage.
    	try {
	    	// save enemies
	    	SaveEnemies(this);
			// The list is reset to just the player. Speeds are zeroed because updateGame's edge
			// check needs speed toward the edge; an arrival inside the edge band therefore does
			// not send the player straight back.
			AllActors.clear();
	    	AllActors.add(Player);
	    	Player.XSpeed = 0;
	    	Player.YSpeed = 0;
	    	BlockSel = false;
	    	Player.Target = null;
	    	// On the first call there is nothing to save yet, so skipSave is forced to true.
	    	// SaveEnemies above has already returned without writing, because loadedMap was null.
	    	if( loadedMap == null ) {
	    		loadedMap = new FBMap( x, y, z, false );
	    		skipSave = true;
	    		PlayProperAmbient();
	    	}
	    	if( skipSave == false ) {
	    		SavePlayer( this );
	    		loadedMap.Save(this);
	    	}
	    	loadedMap.MyX = x;
	    	loadedMap.MyY = y;
	    	// PlayProperAmbient picks its track from MyZ, so it runs after MyZ is set and only
	    	// when the depth changes.
	    	if( loadedMap.MyZ != z ) {
				loadedMap.MyZ = z;
	    		PlayProperAmbient();
	    	} else
	    		loadedMap.MyZ = z;
	    	// _hasPortal is cleared before Load, so only the map being loaded can set it.
	    	loadedMap.ClearAll();
	    	_hasPortal = false;
	    	boolean wasLoaded = loadedMap.Load(this);
	    	// load border maps?
	    	if( borderMap == null ) borderMap = new FBMap( 0, 0, 0, false );
	    	// borderMap is a scratch map loaded once per neighbour. When a neighbour exists, its
	    	// touching row or column overwrites this map's edge, so both maps show the same border
	    	// blocks. edgesLoaded uses slot 0 for y+1, 1 for y-1, 2 for x+1 and 3 for x-1, each 1
	    	// when that neighbour was found.
	    	borderMap.MyX = x;
	    	borderMap.MyY = y + 1;
	    	borderMap.MyZ = z;
	    	if( borderMap.Load(this) ) {
	    		loadedMap.edgesLoaded[0] = 1;
	    		for( int xx=0; xx<FBMap.MAP_SIZE; xx++ )
	    			loadedMap.Block[xx][FBMap.MAP_SIZE-1] = borderMap.Block[xx][0];
	    	} else
	    		loadedMap.edgesLoaded[0] = 0;
	    	borderMap.MyY = y - 1;
	    	if( borderMap.Load(this) ) {
	    		loadedMap.edgesLoaded[1] = 1;
	    		for( int xx=0; xx<FBMap.MAP_SIZE; xx++ )
	    			loadedMap.Block[xx][0] = borderMap.Block[xx][FBMap.MAP_SIZE-1];
	    	} else
	    		loadedMap.edgesLoaded[1] = 0;
	    	borderMap.MyX = x + 1;
	    	borderMap.MyY = y;
	    	if( borderMap.Load(this) ) {
	    		loadedMap.edgesLoaded[2] = 1;
	    		for( int yy=0; yy<FBMap.MAP_SIZE; yy++ )
	    			loadedMap.Block[FBMap.MAP_SIZE-1][yy] = borderMap.Block[0][yy];
	    	} else
	    		loadedMap.edgesLoaded[2] = 0;
	    	borderMap.MyX = x - 1;
	    	borderMap.MyY = y;
	    	if( borderMap.Load(this) ) {
	    		loadedMap.edgesLoaded[3] = 1;
	    		for( int yy=0; yy<FBMap.MAP_SIZE; yy++ )
	    			loadedMap.Block[0][yy] = borderMap.Block[FBMap.MAP_SIZE-1][yy];
	    	} else
	    		loadedMap.edgesLoaded[3] = 0;
	    	// Generate runs only for a map with no save, after the edge flags are set and the
	    	// neighbour edges are copied.
	    	if( wasLoaded == false )
	    		loadedMap.Generate();
	    	// check for holes
	    	borderMap.MyX = x;
	    	// Every HOLE_DOWN on the map above becomes HOLE_UP on the same tile here, and every
	    	// HOLE_UP on the map below becomes HOLE_DOWN. Holes dug from either level therefore
	    	// line up, and Enter Hole lands on the matching tile.
	    	borderMap.MyY = y;
	    	borderMap.MyZ = z - 1; // check above
	    	if( borderMap.Load(this) )
	    		for( int xx=0; xx<FBMap.MAP_SIZE; xx++ )
	    			for( int yy=0; yy<FBMap.MAP_SIZE; yy++ )
	    				if( borderMap.Block[xx][yy] == BLOCK_TYPE.HOLE_DOWN )
	    					loadedMap.Block[xx][yy] = BLOCK_TYPE.HOLE_UP;
	    	borderMap.MyZ = z + 1; // check below
	    	if( borderMap.Load(this) )
	    		for( int xx=0; xx<FBMap.MAP_SIZE; xx++ )
	    			for( int yy=0; yy<FBMap.MAP_SIZE; yy++ )
	    				if( borderMap.Block[xx][yy] == BLOCK_TYPE.HOLE_UP )
	    					loadedMap.Block[xx][yy] = BLOCK_TYPE.HOLE_DOWN;
	    	// if quest location, generate boss portal
	    	if( loadedMap.MyX==BossX && loadedMap.MyY==BossY && loadedMap.MyZ==3 && _hasPortal==false ) {
	    		// Chooses a tile from 5 to 42 on both axes that is not a hole and paints stone
	    		// floor around it. The portal starts engaged only once QuestLevel has reached 6.
	    		int px,py;
	    		do {
	    			px=rand.nextInt(38)+5;
	    			py=rand.nextInt(38)+5;
	    		} while( loadedMap.Block[px][py] == BLOCK_TYPE.HOLE_DOWN || loadedMap.Block[px][py] == BLOCK_TYPE.HOLE_UP );
	    		loadedMap.PaintBlocks( BLOCK_TYPE.STONE_FLOOR, px, py, 3, false, BLOCK_TYPE.NULL );
	    		if( QuestLevel < 6 ) loadedMap.Block[px][py] = BLOCK_TYPE.PORTALOFF;
	    		else loadedMap.Block[px][py] = BLOCK_TYPE.PORTALON;    		
	    	}
	    	// Full lighting runs once, after all the block edits above.
	    	loadedMap.ProcessAllLights();
	    	// load enemies
	    	LoadEnemies(this);
    	} catch( IOException e ) {
    		handleNoStorage();
    	}
    }
    
    /**
     * The stopThreads guard makes this run only once. It shows the storage message as a long
     * toast, releases the wake lock, ends the game loop and finishes the activity.
     */
    public void handleNoStorage() {
    	if( stopThreads != true ) {
			MakeGlobalMessage( "External memory not mounted: disconnect PC or insert SD card." );
			try {
				if( wakeLock.isHeld() ) wakeLock.release();
			} catch( Exception e ) {
			}
			stopThreads = true;
			runningThread = null;
			finish();
    	}
    }
    
    /**
     * Reads PlayerSpawn.dat in the order UpdateSpawnPoint writes it: map X, Y, Z, then tile X, Y.
     * It moves to that map and puts the player at the tile centre; tile 10 with BLOCK_SIZE 40
     * gives 10.5 × 40 = 420. If the file cannot be opened, nothing changes.
     */
    public void UseSpawnPoint( Context ctx, boolean skipSave ) {
    FileInputStream in;
    	try {
			in = new FileInputStream( new File(storageDir, "PlayerSpawn.dat"));
			ObjectInputStream oin = new ObjectInputStream(in);
			int zx = oin.readInt();
			int zy = oin.readInt();
			int zz = oin.readInt();
			MoveToMap(zx,zy,zz, skipSave);
			Player.X = (float)(oin.readInt() + 0.5) * FBMap.BLOCK_SIZE;
			Player.Y = (float)(oin.readInt() + 0.5) * FBMap.BLOCK_SIZE;
			Player.XTarget = Player.X;
			Player.YTarget = Player.Y;
			Player.XSpeed = 0;
			Player.YSpeed = 0;
			oin.close();
		} catch( IOException e ) { }
    }

    public void DeleteSpawnPoint( Context ctx ) {
    	File SpawnPointFile = new File(storageDir, "PlayerSpawn.dat");
    	SpawnPointFile.delete();
    }
    
    public boolean SpawnPointExists( Context ctx ) {
    	File spf = new File(storageDir, "PlayerSpawn.dat");
    	return spf.exists();
    }

    /**
     * Overwrites PlayerSpawn.dat with five ints: map X, Y, Z and tile X, Y. Open and write errors
     * are ignored.
     */
    public void UpdateSpawnPoint( Context ctx, int zx, int zy, int zz, int xx, int yy ) {
    	FileOutputStream out;
		try {
			out = new FileOutputStream( new File(storageDir, "PlayerSpawn.dat"), false );
		} catch( FileNotFoundException e ) {
			return;
		}
		ObjectOutputStream oout;
		try {
			oout = new ObjectOutputStream(out);
			oout.writeInt(zx);
			oout.writeInt(zy);
			oout.writeInt(zz);
			oout.writeInt(xx);
			oout.writeInt(yy);
			oout.close();
		} catch (IOException e) {
		}
    }
    
    /**
     * Stops and releases the previous player first, ignoring errors. At depth 0 it picks the night
     * or day track from isNight; any other depth gets the cave track. MediaPlayer.create returns
     * null when it cannot build a player, hence the check. Called at thread start, on each
     * day/night flip and on each depth change.
     */
    public void PlayProperAmbient() {
		// stop the old ambient, if playing, and release it
		try {
			if( ambientPlayer != null ) {
				if( ambientPlayer.isPlaying() )
					ambientPlayer.stop();
				ambientPlayer.release();
			}
		} catch( Exception e ) {
		}
		// start new ambient
		if( loadedMap.MyZ == 0 ) {
			if( isNight )
				ambientPlayer = MediaPlayer.create(this, R.raw.droidfieldnight);
			else
				ambientPlayer = MediaPlayer.create(this, R.raw.droidfieldday);
		} else
			ambientPlayer = MediaPlayer.create(this, R.raw.droidcave);
		if( ambientPlayer != null ) {
			ambientPlayer.setLooping(true);
			ambientPlayer.setVolume( 0.55f, 0.55f );
			ambientPlayer.start();
		}
    }

    /**
     * The distance is in tiles, from the selected tile's centre to the player, and must be under
     * INTERACT_DIST. A selected empty bucket on water or lava is swapped for one filled bucket,
     * and the press ends without digging. Any other case digs the tile with DigOut and clears the
     * selection.
     */
    public void processLongPress() {
    	// are we close enough?
		if( Helpers.Distance(BlockXSel + .5f, BlockYSel + .5f, Player.X / FBMap.BLOCK_SIZE, Player.Y / FBMap.BLOCK_SIZE) < FBMap.INTERACT_DIST ) {
			// fill bucket?
			if( Player.SelectedItem != null && Player.SelectedItem.itemType == BLOCK_TYPE.BUCKET && BlockSel ) {
				switch( loadedMap.Block[BlockXSel][BlockYSel] ) {
				case BLOCK_TYPE.WATER:
				case BLOCK_TYPE.WATER2:
					Helpers.RemoveItem( Player.HeldItems, BLOCK_TYPE.BUCKET, 1 );
					Helpers.AddItem( Player.HeldItems, BLOCK_TYPE.BUCKETWATER, 1  );
					MakeGlobalMessage("Water bucket filled");
					BlockSel = false;
					return;
				case BLOCK_TYPE.LAVA:
				case BLOCK_TYPE.LAVA2:
					Helpers.RemoveItem( Player.HeldItems, BLOCK_TYPE.BUCKET, 1 );
					Helpers.AddItem( Player.HeldItems, BLOCK_TYPE.BUCKETLAVA, 1  );
					MakeGlobalMessage("Lava bucket filled");
					BlockSel = false;
					return;
				}
			}
			loadedMap.DigOut( BlockXSel, BlockYSel, true, true );
			BlockSel = false;
		}
    }

    /**
     * A frame runs under the activity's lock. Menu actions, respawns, saves and the TNT tap take
     * it too, so they never change the map, the actors or the explosions in the middle of a frame.
     */
    public synchronized void updateGame() {
    	// recalculate map offsets
		ScreenOffsetX = (int)Player.X - ScreenWidth / 2;
		ScreenOffsetY = (int)Player.Y - ScreenHeight / 2;
		// The camera centres on the player and is then clamped to the map. Example: Player.X 100
		// with ScreenWidth 480 gives -140, which is raised to 0. Near the far side it is capped at
		// MAP_SIZE×BLOCK_SIZE minus the screen side.
		if( ScreenOffsetX < 0 ) ScreenOffsetX = 0;
		if (ScreenOffsetX > (FBMap.MAP_SIZE*FBMap.BLOCK_SIZE)-ScreenWidth) ScreenOffsetX = (FBMap.MAP_SIZE*FBMap.BLOCK_SIZE) - ScreenWidth;
		if( ScreenOffsetY < 0 ) ScreenOffsetY = 0;
		if (ScreenOffsetY > (FBMap.MAP_SIZE*FBMap.BLOCK_SIZE)-ScreenHeight) ScreenOffsetY = (FBMap.MAP_SIZE*FBMap.BLOCK_SIZE) - ScreenHeight;

		// lockCanvas returns null while the surface is not ready. That frame then skips
		// everything, including dead-actor removal and edge travel.
		Canvas canvas = dHolder.lockCanvas();
		if (canvas != null) {
			// World time, spawning and actors advance only while no inventory screen is shown.
			if( drawingInventory == null ) {
				dayTimer--;
				// Example: once dayTimer falls below 0, it is reset to 2250, isNight flips and the
				// matching ambient track starts.
				if( dayTimer < 0 ) {
					dayTimer = DAY_TIME;
					isNight = !isNight;
					PlayProperAmbient();
				}
				if( itemTimer > 0 ) itemTimer--;
				if( Sound_Enemy_Timer > 0 ) Sound_Enemy_Timer--;
				if( isNight && loadedMap.SunLight > NIGHT_LIGHT ) loadedMap.SunLight--;
				else if( isNight == false && loadedMap.SunLight < DAY_LIGHT ) loadedMap.SunLight++;
				if( loadedMap != null ) {
					// long press
					if( longPressCnt > 0 && BlockSel ) {
						// The counter starts at 1 on ACTION_DOWN and counts only while an earlier
						// tap has selected a tile, so a long press acts on that tile. With
						// LONG_PRESS_TIME 8 it fires once the count passes 8, or 16 for storage,
						// then resets to 0.
						longPressCnt++;
						if( (longPressCnt > LONG_PRESS_TIME && loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.STORAGE) || 
							(longPressCnt > LONG_PRESS_TIME*2 && loadedMap.Block[BlockXSel][BlockYSel] == BLOCK_TYPE.STORAGE) ) {
							longPressCnt = 0;
							processLongPress();
						}
					}
					if( needsLightsUpdate ) {
						loadedMap.ProcessAllLights();
						needsLightsUpdate = false;
					}
					loadedMap.DrawMap( canvas );
					// Explosions are applied after the map is drawn, so they draw over it. The
					// list is then cleared, so each boom acts once.
					if( Booms.size() > 0 ) {
		    			FBBoom boom;
		    			for( int b=0; b<Booms.size(); b++ ) {
		    				boom = Booms.get(b);
		    				loadedMap.Explode( boom.x, boom.y, boom.size, boom.damage, canvas, boom.playerplaced );
		    			}
		    			Booms.clear();
					}
				}
				// update enemy
				if( AllActors.size() < MAX_ACTORS && rand.nextInt( GENERATE_RATE ) == 0 )
					loadedMap.spawnEnemy( -1, -1, -1 );
				FBActor a;
				// Every actor is updated and drawn. A non-player actor with a hostile type attacks
				// on a random half of frames.
				for( int i=0; i<AllActors.size(); i++ ) {
					a = AllActors.get(i);
					a.Update();
					a.Draw( canvas );
					if( a != Player )
						if( rand.nextBoolean() )
							if( a.Type < ENEMY_TYPE.NPC1 )
								a.Attack( Player, canvas );
				}
				// The player swings at a tapped target on a random half of frames. When Attack
				// returns true, the target is cleared.
				if( Player.Target != null ) {
					if( rand.nextBoolean() ) {
						if( Player.Attack( Player.Target, canvas ) )
							Player.Target = null;
					}
				}
				loadedMap.DrawTopLayer( canvas );
				canvas.drawBitmap(menuButton, ScreenHeight - 40f * ScreenScale, ScreenWidth - 40f * ScreenScale, null);
				WriteText( "Life: " + Integer.toString(Player.Health) + "%", canvas, 5, 22, 22, 255, 255, 96, 96, Paint.Align.LEFT );
				if( Player.SelectedItem != null ) {
					FBItem selItm = Player.SelectedItem;
					// The compass label shows MyY as X and MyX as Y, matching the swapped screen
					// axes.
					if( selItm.itemType == BLOCK_TYPE.COMPASS ) {
		   				WriteText( "Item: Compass (X:" + Integer.toString(loadedMap.MyY) + " Y:" +
		   						Integer.toString(loadedMap.MyX) + " Z:" + Integer.toString(loadedMap.MyZ) + ")", canvas, 5, 46, 22, 255, 192, 255, 96, Paint.Align.LEFT );    					
					} else
		   				WriteText( "Item: " + FBMap.getBlockName(selItm.itemType), canvas, 5, 46, 22, 255, 192, 255, 96, Paint.Align.LEFT );
					// place items?
					if( BlockSel ) {
						// Placement happens on its own each frame while a placeable item is
						// selected and a tile in reach is selected that does not already hold that
						// block. Solid tiles and the listed special tiles cannot be replaced.
						if( FBMap.Placeable( selItm.itemType )) {
							if( loadedMap.Block[BlockXSel][BlockYSel] != selItm.itemType ) {
								if( Helpers.Distance(Player.X / FBMap.BLOCK_SIZE, Player.Y / FBMap.BLOCK_SIZE, BlockXSel + .5f, BlockYSel + .5f) < FBMap.INTERACT_DIST ) {
									if( loadedMap.CheckSolid(BlockXSel, BlockYSel, true) == false && 
											loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.DOOROPEN &&
											loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.FIREPLACE &&
											loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.POWER_LIGHT &&
											loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.HOLE_DOWN &&
											loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.RECIPEHINT &&
											loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.TRAP &&
											loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.SPAWNPOOL &&
											loadedMap.Block[BlockXSel][BlockYSel] != BLOCK_TYPE.HOLE_UP ) {
										// The old block is kept so the placement can be undone if
										// the new block overlaps the player.
										byte oldblock = loadedMap.Block[BlockXSel][BlockYSel];
										switch( selItm.itemType ) {
										case BLOCK_TYPE.BUCKETWATER:
											loadedMap.Block[BlockXSel][BlockYSel] = BLOCK_TYPE.WATER;
											break;
										case BLOCK_TYPE.BUCKETLAVA:
											loadedMap.Block[BlockXSel][BlockYSel] = BLOCK_TYPE.LAVA;
											break;
										case BLOCK_TYPE.SPAWNPOOL:
											if( SpawnPointExists(this) ) MakeGlobalMessage("Spawn point replaced"); else MakeGlobalMessage("Spawn point set");
											UpdateSpawnPoint( this, loadedMap.MyX, loadedMap.MyY, loadedMap.MyZ, BlockXSel, BlockYSel );
											loadedMap.Block[BlockXSel][BlockYSel] = BLOCK_TYPE.SPAWNPOOL;
											break;
										default:
											loadedMap.Block[BlockXSel][BlockYSel] = selItm.itemType;
											break;
										}
										if( Player.checkCollision( Player.X, Player.Y ) ) {
											loadedMap.Block[BlockXSel][BlockYSel] = oldblock;
										} else {
											Player.XSpeed = 0;
											Player.YSpeed = 0;
											Player.XTarget = Player.X;
											Player.YTarget = Player.Y;
											// Light sources relight locally at once. Other blocks
											// that are solid once placed request a full relight on
											// the next frame instead.
											if( selItm.itemType == BLOCK_TYPE.FIREPLACE || selItm.itemType == BLOCK_TYPE.POWER_LIGHT || selItm.itemType == BLOCK_TYPE.BUCKETLAVA ) {
												loadedMap.ProcessLight( BlockXSel, BlockYSel );
											} else {
												// does it affect sun lighting?
												if( loadedMap.CheckSolid(BlockXSel, BlockYSel, false) ) {
													needsLightsUpdate = true;
												}
											}
											// A filled bucket stays in the inventory unless the
											// 1-in-15 roll breaks it; every other item loses one
											// unit per placement.
											if( selItm.itemType == BLOCK_TYPE.BUCKETLAVA || selItm.itemType == BLOCK_TYPE.BUCKETWATER ) {
												// bucket breaks?
												if( rand.nextInt( 15 ) == 0 ) {
													SoundManager.playSound(0, 1f, 1f, 0); // break sound
													MakeGlobalMessage("Bucket broke!");
													Helpers.RemoveItem( Player.HeldItems, selItm.itemType, 1 );
												} // don't play general place sound
												SoundManager.playSound(15, .8f, 1f, 0); // bucket sound!
											} else {
												Helpers.RemoveItem( Player.HeldItems, selItm.itemType, 1 );
												SoundManager.playSound(13, .8f, 1f, 0); // block place
											}
											BlockSel = false;
										}
									}
								}
							}
						}
					}
				}
			} // end of normal running
			else {
				// drawing inventory
				// refresh quest scroll
				if( drawingInventory != Player.HeldItems ) {
					// Quest scroll shown in a storage bin. Example: with QuestLevel 3 at depth 2
					// and no scroll held, the bin's scroll count is set to 1. In any other case
					// the scroll is removed from the bin.
					FBItem scrollItem = Helpers.GetItem( drawingInventory, BLOCK_TYPE.SCROLL );
					if( scrollItem.itemCount > 0 ) {
						if( (QuestLevel-1) == loadedMap.MyZ && Helpers.GetItem( Player.HeldItems, BLOCK_TYPE.SCROLL ).itemCount <= 0 ) {
							// player has made discovery, fill up inventory w/ item
							scrollItem.itemCount = 1;
						} else {
							// otherwise, keep it empty
							Helpers.RemoveItem( drawingInventory, BLOCK_TYPE.SCROLL, 999 );
						}
					}
				}
				DrawItems( canvas, drawingInventory, drawingInvName );
				canvas.drawBitmap(menuButton, ScreenHeight - 40f * ScreenScale, ScreenWidth - 40f * ScreenScale, null);
			}
			// finish
			dHolder.unlockCanvasAndPost(canvas);
			// Dead actors are removed only after the frame is posted, so the list is not changed
			// while the loop above walks it.
			gameView.postInvalidate();
			// remove any dead actors
			for( int i=0; i<ActorsToRemove.size(); i++ )
				AllActors.remove(ActorsToRemove.get(i));
			ActorsToRemove.clear();
			// check if we need to go to a new or old map (adjacent grid)
			if( Player.X < FBMap.BLOCK_SIZE && Player.XSpeed < 0 ) {
				// Moving left inside the first block column enters map x-1 at 47.5 block widths,
				// keeping Y. Targets are reset so the player does not walk back toward the old
				// position.
				MoveToMap( loadedMap.MyX - 1, loadedMap.MyY, loadedMap.MyZ, false );
				Player.X = 47.5f * FBMap.BLOCK_SIZE;
				Player.XTarget = Player.X;
				Player.YTarget = Player.Y;
			}
			// The other three edges work the same way: the player arrives 0.5 block widths in from
			// the opposite side.
			if( Player.X > ((FBMap.MAP_SIZE-1)*FBMap.BLOCK_SIZE) && Player.XSpeed > 0 ) {
				MoveToMap( loadedMap.MyX + 1, loadedMap.MyY, loadedMap.MyZ, false );
				Player.X = 0.5f*FBMap.BLOCK_SIZE;
				Player.XTarget = Player.X;
				Player.YTarget = Player.Y;
			}
			if( Player.Y < FBMap.BLOCK_SIZE && Player.YSpeed < 0 ) {
				MoveToMap( loadedMap.MyX, loadedMap.MyY - 1, loadedMap.MyZ, false );
				Player.Y = 47.5f * FBMap.BLOCK_SIZE;
				Player.XTarget = Player.X;
				Player.YTarget = Player.Y;
			}
			if( Player.Y > ((FBMap.MAP_SIZE-1)*FBMap.BLOCK_SIZE) && Player.YSpeed > 0 ) {
				MoveToMap( loadedMap.MyX, loadedMap.MyY + 1, loadedMap.MyZ, false );
				Player.Y = 0.5f*FBMap.BLOCK_SIZE;
				Player.XTarget = Player.X;
				Player.YTarget = Player.Y;
			}
		} // end of canvas (drawing lock)
    } // end updateGame

    /**
     * A SurfaceView used only as a drawing target; updateGame draws into it from the game thread.
     * surfaceChanged stores the new size using the same swapped width and height naming.
     */
    public class DrawView extends SurfaceView 
    {
    	SurfaceHolder.Callback surfaceHolderListener = new SurfaceHolder.Callback()
        {
	    	  public void surfaceCreated(SurfaceHolder holder) {
	    	  }

	    	  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    		  MainActivity.this.ScreenWidth = height;
	    		  MainActivity.this.ScreenHeight = width;
	    	  }

	    	  public void surfaceDestroyed(SurfaceHolder holder) {
	    	  }
        };
        
	    public DrawView(Context ctx) 
	    {
	    	super(ctx);
    		MainActivity.this.dHolder = getHolder();
    		MainActivity.this.dHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
    		MainActivity.this.dHolder.addCallback(surfaceHolderListener);
	    }
	    
	    /**
	     * Touch Y maps to map X and touch X maps to map Y, matching the camera offsets. A release
	     * shorter than 400 ms counts as a tap.
	     */
	    @Override
	    public boolean onTouchEvent(MotionEvent event) 
	    {
	    	// While the player is dead, touches are consumed and ignored; only the menu responds.
	    	if( Player.Health <= 0 ) return true;
	        long presstime = event.getEventTime() - event.getDownTime();
	        
	        // check for long press
	        switch( event.getAction() ) {
	        // This counter feeds the long-press check in updateGame, which runs each frame and
	        // digs once the count passes the limit.
	        case MotionEvent.ACTION_DOWN:
	        	longPressCnt = 1;
	        	break;
	        case MotionEvent.ACTION_UP:
	        	longPressCnt = 0;
	        	break;
	        }

	        if( drawingInventory == null ) {
	        	// not drawing inventory
		        if( event.getAction() == MotionEvent.ACTION_UP ) {
		        	// Only quick taps select tiles or move. Any release, long or short, still runs
		        	// the targeting loop below.
		        	if( presstime < 400 ) { // quick tap
		        		float _posX = event.getY();
		        		float _posY = event.getX();
				        // The bottom-right corner, 45 density-scaled pixels square, opens the
				        // options menu instead of selecting a tile.
				        if( _posX > ScreenWidth - 45 * ScreenScale && _posY > ScreenHeight - 45 * ScreenScale ) {
				        	openOptionsMenu();
				        } else {
			        		float xpos = _posX + ScreenOffsetX;
			        		float ypos = _posY + ScreenOffsetY;
			        		// The touch point plus the camera offset, divided by the block size,
			        		// gives the tile, which is then clamped into the grid.
			        		BlockXSel = (int)(xpos / FBMap.BLOCK_SIZE);
			        		BlockYSel = (int)(ypos / FBMap.BLOCK_SIZE);
			        		if( BlockXSel < 0 ) BlockXSel = 0;
			        		if( BlockYSel < 0 ) BlockYSel = 0;
			        		if( BlockXSel > FBMap.MAP_SIZE-1 ) BlockXSel = FBMap.MAP_SIZE-1;
			        		if( BlockYSel > FBMap.MAP_SIZE-1 ) BlockYSel = FBMap.MAP_SIZE-1;
			        		BlockSel = true;
			        		// boom?
			        		switch( loadedMap.Block[BlockXSel][BlockYSel] ) {
			        		case BLOCK_TYPE.TNT:
			        			// Booms is read and cleared by the game thread inside the
			        			// synchronized updateGame, so this add takes the same lock.
			        			synchronized( MainActivity.this ) { Booms.add( new FBBoom( BlockXSel, BlockYSel, 4, BOOM_DAMAGE, true ) ); }
			        			// ...and get rid of tnt
			        			loadedMap.Block[BlockXSel][BlockYSel] = BLOCK_TYPE.DIRT_FLOOR;
			        			BlockSel = false;
			        			break;
			        		case BLOCK_TYPE.DOORCLOSED:
			        			// door is toggleable
			        			loadedMap.Block[BlockXSel][BlockYSel] = BLOCK_TYPE.DOOROPEN;
			        			needsLightsUpdate = true;
			        			// perform move too
				        		Player.XTarget = xpos;
				        		Player.YTarget = ypos;
			        			break;
			        		case BLOCK_TYPE.DOOROPEN:
			        			// door is toggleable
				        		loadedMap.Block[BlockXSel][BlockYSel] = BLOCK_TYPE.DOORCLOSED;
				        		// Closing a door onto the player's own tile is undone: the door
				        		// stays open.
				        		if( Player.checkCollision( Player.X, Player.Y ) ) {
				        			// if we hit player, return door to open
					        		loadedMap.Block[BlockXSel][BlockYSel] = BLOCK_TYPE.DOOROPEN;
				        		} else {
				        			needsLightsUpdate = true;
			        			// perform move too
					        		Player.XTarget = xpos;
					        		Player.YTarget = ypos;
				        		}
			        			break;
			        		default:
			        			Player.XTarget = xpos;
			        			Player.YTarget = ypos;
			        			break;
			        		}
				       }
		        	}
					FBActor a;
					for( int i=0; i<AllActors.size(); i++ ) {
						a = AllActors.get(i);
			        	// Compares each actor's on-screen position with the touch, axes swapped;
			        	// any actor within one block becomes the target, and the last one found
			        	// wins.
			        	if( Helpers.Distance(a.X - ScreenOffsetX, a.Y - ScreenOffsetY, event.getY(), event.getX() ) <= FBMap.BLOCK_SIZE ) {
			        		if( a != Player.Target && a != Player ) // toggle
			        			Player.Target = a;
			        	}
			        }
			        return true;
		        }
		        return true;
	        }
	        
	        // drawing inventory
	        if( event.getAction() == MotionEvent.ACTION_UP )
	        	if( event.getY() > _returnY ) { // return to game!
			        // A tap below _returnY either opens the menu at the right end or closes the
			        // inventory screen.
			        if( event.getX() > ScreenHeight - 45 * ScreenScale )
			        	openOptionsMenu();
			        else {
			        	// An item selected in a storage bin belongs to that bin's list, not to
			        	// HeldItems, so the selection is cleared when leaving.
			        	if( drawingInventory != Player.HeldItems )
			        		Player.SelectedItem = null;
			        	drawingInventory = null;
			        	BlockSel = false;
			        }
	        	} else { // select item method
       				// Row times columns per row plus column, with slots 2 blocks apart starting 1
       				// block in. Example: BLOCK_SIZE 40 and ScreenHeight 800 give 9 columns; a
       				// touch at x 250, y 130 is row 1, column 2, index 11.
       				int itemIndex = 0;
	        		itemIndex += (int)( (event.getY() - FBMap.BLOCK_SIZE) / (FBMap.BLOCK_SIZE * 2) );
	        		itemIndex *= (ScreenHeight-FBMap.BLOCK_SIZE) / (FBMap.BLOCK_SIZE * 2);
	        		itemIndex += (int)( (event.getX() - FBMap.BLOCK_SIZE) / (FBMap.BLOCK_SIZE * 2) );
       				if( itemIndex >= 0 && itemIndex < drawingInventory.size() ) {
		        		FBItem itemSel = drawingInventory.get(itemIndex);
		        		if( combineList == null )
		        			Player.SelectedItem = itemSel;
		        		else {
		        			// A quick tap adds one unit but never more than the stack holds; a
		        			// long press removes one unit from the working recipe.
		        			if( presstime < 400 ) { // quick tap
		        				int alreadyAdded = Helpers.GetItem(combineList, itemSel.itemType).itemCount;
		        				if( alreadyAdded != itemSel.itemCount )
		        					Helpers.AddItem(combineList, itemSel.itemType, 1);
		        			} else { // long press
		        				Helpers.RemoveItem(combineList, itemSel.itemType, 1);
		        			}
		        		}
       				}
	        	}

	        return true;
	    } 
	    
	}

    class RunThread implements Runnable 
    {
    	/**
    	 * Starts a new thread as soon as it is built. stopThreads is cleared first, because a
    	 * leftover true would end the loop at once. onResume builds one only when runningThread is
    	 * null.
    	 */
    	public RunThread() 
    	{
    		// create thread
    		stopThreads=false;
    		Thread thread = new Thread (this);
    		thread.start();
    	} // end ctor
		
	    public void run() 
	    {	    	
	    	// start ambient sound, if a map is loaded
            if (loadedMap != null) {
            	PlayProperAmbient();
            }
		    
		    // One frame, then a 34 ms sleep, until stopThreads is set by onPause, handleNoStorage
		    // or a confirmed reset.
		    while (stopThreads == false) {
		    	updateGame();
		        try {
		        	Thread.sleep(34);
		        } catch( InterruptedException e ) {	}
		    }
		    
		    SoundManager.stopSound( Sound_Enemy );
		    Sound_Enemy = -1;
		    
		    // end thread
		    if( wantsReset ) {
		    	// After a reset, StartGame runs on this ending thread and starts a fresh
		    	// RunThread. Otherwise the ambient player is stopped and released.
		    	wantsReset = false;
		    	StartGame();
		    } else if( ambientPlayer != null ) {
		    	try {
			    	ambientPlayer.stop();
		    	} catch( Exception e ) {
		    	}
		    	ambientPlayer.release();
		    }
	    }

    } // end of RunThread
    
	// Creates the menu items
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// The menu is rebuilt from the current state each time it opens. The titles are the exact
		// strings onOptionsItemSelected compares against.
		menu.clear();
		menu.add("Help").setIcon(R.drawable.mi_help);
		
		// A dead player gets only Help, Reset World and Respawn.
		if( Player.Health <= 0 ) {
			menu.add("Reset World").setIcon(R.drawable.mi_reset);
			menu.add("Respawn").setIcon(R.drawable.mi_respawn);
		} else {
		
		if( drawingInventory == null ) {
			menu.add("Respawn").setIcon(R.drawable.mi_respawn);
			menu.add("Reset World").setIcon(R.drawable.mi_reset);
			menu.add("Manage Inventory").setIcon(R.drawable.mi_inventory);
			// Actions tied to the selected tile's block type.
			if( BlockSel ) {
				switch( loadedMap.Block[BlockXSel][BlockYSel] ) {
				case BLOCK_TYPE.HOLE_UP:
					menu.add("Enter Hole").setIcon(R.drawable.mi_enterholeup);
					break;
				case BLOCK_TYPE.HOLE_DOWN:
					menu.add("Enter Hole").setIcon(R.drawable.mi_enterholedown);
					break;
				case BLOCK_TYPE.STORAGE:
					menu.add("View Storage").setIcon(R.drawable.mi_storage);
					break;
				case BLOCK_TYPE.FBOMB:
					menu.add("Activate").setIcon(R.drawable.mi_rescued);
					break;
				case BLOCK_TYPE.WATER:
				case BLOCK_TYPE.WATER2:
					// fishing?
					if( Player.SelectedItem != null )
						if( Player.SelectedItem.itemType == BLOCK_TYPE.FISHINGROD )
							menu.add("Fish").setIcon(R.drawable.mi_fish);
					break;
				case BLOCK_TYPE.PORTALOFF:
					menu.add("Engage").setIcon(R.drawable.mi_portal);
					break;
				case BLOCK_TYPE.PORTALON:
					menu.add("Enter").setIcon(R.drawable.mi_portal);
					break;
				}
			}
			// A shovel offers Dig Down only on the surface and Dig Up only at depth 1.
			if( Player.SelectedItem != null ) {
				if( Player.SelectedItem.itemType == BLOCK_TYPE.STONE_SHOVEL || Player.SelectedItem.itemType == BLOCK_TYPE.IRON_SHOVEL
					|| Player.SelectedItem.itemType == BLOCK_TYPE.POWER_SHOVEL ) {
					if( loadedMap.MyZ == 0 ) {
						menu.add("Dig Down").setIcon(R.drawable.mi_digdown);
					}
					if( loadedMap.MyZ == 1 )
						menu.add("Dig Up").setIcon(R.drawable.mi_digup);
				}
				menu.add("Stop Item Use").setIcon(R.drawable.mi_stopitem);
			}
		} else {
			// drawing inventory
			if( drawingInventory == Player.HeldItems ) {
				// Own inventory: outside recipe mode, the selected item's actions appear; in
				// recipe mode, only Cancel and Combine! appear.
				menu.add("Recipe Book").setIcon(R.drawable.mi_recipebook);
				if( combineList == null ) {
					if( Player.SelectedItem != null ) {
						// Scroll, portal key and controller cannot be stored, used or destroyed
						// from this menu.
						if( Player.SelectedItem.itemType != BLOCK_TYPE.SCROLL &&
							Player.SelectedItem.itemType != BLOCK_TYPE.PORTALKEY &&
							Player.SelectedItem.itemType != BLOCK_TYPE.CONTROLLER ) {
							if( BlockSel ) {
								if( loadedMap.Block[BlockXSel][BlockYSel] == BLOCK_TYPE.STORAGE )
									menu.add("Store Selected").setIcon(R.drawable.mi_store);
							}
							if( Player.SelectedItem.itemType == BLOCK_TYPE.HEALTH_HERB ||
								Player.SelectedItem.itemType == BLOCK_TYPE.POISON_HERB )
								menu.add("Use Herb").setIcon(R.drawable.mi_herb);
							else if( Player.SelectedItem.itemType == BLOCK_TYPE.COOKEDMEAT ||
								Player.SelectedItem.itemType == BLOCK_TYPE.FISH )
								menu.add("Eat").setIcon(R.drawable.mi_eat);
							else if( Player.SelectedItem.itemType == BLOCK_TYPE.PILL )
								menu.add("Swallow").setIcon(R.drawable.mi_eat);
							menu.add("Destroy Selected").setIcon(R.drawable.mi_destroy);
						}
					}
					menu.add("Select Recipe").setIcon(R.drawable.mi_selectrecipe);
				} else {
					menu.add("Cancel").setIcon(R.drawable.mi_stopitem); // X
					menu.add("Combine!").setIcon(R.drawable.mi_combine); // +
				}
			} else { // in some form of storage
				// In an open storage bin, the only item action is taking part of the selected
				// stack.
				if( Player.SelectedItem != null )
					menu.add("Pick up").setIcon(R.drawable.mi_pickup);
			}
		}
		
		if( menu.size() == 0 ) MessageBox("No actions available");
		
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Runs under the activity's lock, like updateGame, so no action lands in the middle of a
     * frame. It dispatches on the menu title. Confirmation dialogs apply their change later, in
     * click listeners on the UI thread. A storage IOException ends in handleNoStorage.
     */
    @Override
    public synchronized boolean onOptionsItemSelected(MenuItem item) {
        // Handle itemSelected clicks.
    	int bx, by;
    	String optionName = item.getTitle().toString();
		try {
	    	if( optionName == "Manage Inventory" ) {
	    		// Opens the player's own inventory in selection mode.
	    		drawingInventory = Player.HeldItems;
	    		combineList = null;
	    		drawingInvName = "Your Inventory";
	    		MakeGlobalMessage("Tap to select, menu for more");
	    	} else if( optionName == "Fish" ) {
	    		if( Helpers.Distance(BlockXSel + .5f, BlockYSel + .5f, Player.X / FBMap.BLOCK_SIZE, Player.Y / FBMap.BLOCK_SIZE) > FBMap.INTERACT_DIST )
	    			MessageBox("Too far away!");
	    		else {
		    		boolean catchFish,breakRod;
		    		// Catch and break are rolled separately, but a break counts only when no fish
		    		// was caught: 3/4 × 1/10, about 7.5% per cast.
		    		if( rand.nextInt(4) == 0 ) catchFish = true; else catchFish = false;
		    		if( rand.nextInt(10) == 0 ) breakRod = true; else breakRod = false;
		    		if( catchFish ) {
		    			Helpers.AddItem(Player.HeldItems, BLOCK_TYPE.FISH, 1);
		    			if( rand.nextBoolean() ) MakeGlobalMessage("You caught a big one!");
		    			else MakeGlobalMessage("Not a big fish, but it will do!");
		    			SoundManager.playSound(4, 1f, 1f, 0); // got item
		    		} else if( breakRod ) {
		    			Helpers.RemoveItem(Player.HeldItems, BLOCK_TYPE.FISHINGROD, 1);
		    			MakeGlobalMessage("Fishing rod broke!");
		    			SoundManager.playSound(1, 1f, 1f, 0); // item broke
		    		} else {
		    			MakeGlobalMessage("Nothing biting...");
		    		}
		    	}
	    	} else if( optionName == "Recipe Book" ) {
				String msg = "Recipe Book:";
				for( int i=0; i<SavedRecipes.size(); i++ )
					msg += "\n\n" + GetRecipeString( SavedRecipes.get(i) );
				// Example: 5 found of 12 defined shows "Recipes found: 5/12".
				msg += "\n\nRecipes found: " + Integer.toString(SavedRecipes.size()) + "/" + Integer.toString(FBItem.recipes.size());
				ShowGlobalHelp(msg);
	    		
        		return true;
	    	} else if( optionName == "Help" ) {
	    		if( drawingInventory == null )
	    			ShowGlobalHelp (
	    				"Your ultimate goal is to build, survive and return home!\n\n" + 
	        			"Quick taps will select terrain and move. Long-pressing the screen will dig selected terrain and put it in your inventory (if space is available). Some terrain will require 'picks' to dig properly.\n\n" +
	        			"Some placed items (like doors and TNT) can be activated by quickly tapping them. Other selections provide options in the context menu.\n\n" +
	        			"Each time you want to take a swing at an enemy, you need to tap the enemy. If you get hit, you may have to back off for a second to regain your composure. You will automatically use the strongest armor you have in your inventory.\n\n" +
	        			"If you have a selected item, you will place it at the selected terrain location. If it cannot be placed, you will fight, use or dig with the selected item (digging available via the context menu).\n\n" +
	        			"To stop using or placing an item, select 'Stop Item Use' from the menu."
	    				);
	    		else
	    			ShowGlobalHelp (
	    				"Here you can select items to use or craft recipes.\n\n" + 
	        			"To select an item, just quickly tap it. Return to the game by tapping below and your selected item will be in use (if you are not viewing storage). Some selected items will provide new options in-game and in this inventory screen.\n\n" +
	        			"To craft recipies, select 'Select Recipe' from the menu. Let's say you want to make a workbench: Tap 1 Stick, 1 Stone and 1 Wood. Then, select 'Combine!' from the menu. You can keep selecting 'Combine!' as long as you have the parts to make another workbench.\n\n" +
	        			"To use a workbench, you must first select a nearby one in-game, then go to 'Manage Inventory'. You will need a workbench to make things with more than 3 parts.\n\n" +
	        			"If you select too many parts, a long tap will remove a part from your working recipe.\n\n" +
	        			"To stop making recipes, select 'Cancel' from the menu. You will return to item selection mode.\n\n" +
	        			"Recipes can be discovered by reading 'Recipe Hints' scattered about the world. You may view discovered recipes by selecting 'Recipe Book' in the menu.\n\n" +
	        			"To put things in storage, first select the storage in-game and then select 'Manage Inventory'. Then you can select and store via the menu. To pick up things from storage, select the storage in-game and then select 'View Storage'. You will be able to 'Pick Up' things from this inventory display.\n\n" +
	        			"Digging up a storage bin will destroy all of its contents."
	    				);
			} else if( optionName == "Activate" ) {
    			// The explosion has size 5 and 0 damage and is queued for the next frame.
    			Booms.add( new FBBoom( BlockXSel, BlockYSel, 5, 0, true ) );
	    	} else if( optionName == "Engage" ) {
    			boolean hasController, hasKey;
    			// The message depends on which of the two items the player holds; both are needed.
    			if( Helpers.GetItem( Player.HeldItems, BLOCK_TYPE.CONTROLLER ).itemCount > 0 )
    				hasController = true;
    			else
    				hasController = false;
    			if( Helpers.GetItem( Player.HeldItems, BLOCK_TYPE.PORTALKEY ).itemCount > 0 )
    				hasKey = true;
    			else
    				hasKey = false;
    			if( (hasController == false) && (hasKey == false)) MakeGlobalMessage("I need some items first...");
    			else if( hasController == true && hasKey == false) MakeGlobalMessage("I need the Elder's key!");
    			else if( hasController == false && hasKey == true) MakeGlobalMessage("A monster nearby has the last piece...");
    			else {
					SoundManager.playSound(4, 1f, 1f, 0);
					Helpers.RemoveItem(Player.HeldItems, BLOCK_TYPE.CONTROLLER, 999);
    				Helpers.RemoveItem(Player.HeldItems, BLOCK_TYPE.PORTALKEY, 999);
    				loadedMap.Block[BlockXSel][BlockYSel] = BLOCK_TYPE.PORTALON;
    				needsLightsUpdate = true;
    				// QuestLevel 6 is also the level at which MoveToMap creates this portal
    				// already engaged.
    				QuestLevel = 6;
    				ShowGlobalHelp("The portal springs to life! You spot footprints leading away from the portal, up a small shaft. You realize the footprints are your own! You must have stumbled up to the surface before collapsing. Of course, you don't remember any of it.");
    			}
	    	} else if( optionName == "Reset World" || optionName == "Enter") {
	    		DialogInterface.OnClickListener retListener = new DialogInterface.OnClickListener()
	    		{
		    		public void onClick( DialogInterface dialog, int which )
		    		{
		    			try {
				    		// Deletes every entry listFiles returns from the save folder, then
				    		// ends the loop with wantsReset set, so RunThread calls StartGame with
				    		// no saves. Any exception just skips the rest.
				    		File[] files = storageDir.listFiles();
				    		for( int i=0; i<files.length; i++ )
				    			files[i].delete();
		    				ResetRecipes();
				    		wantsReset = true;
				    		stopThreads = true;
		    			} catch( Exception e ) { }
		    		}
	    		};
	    		// Both titles share the same wipe-and-restart listener; only the dialog text
	    		// differs.
	    		if( optionName == "Reset World" )
	    			dialog.setMessage("Are you sure? This will reset your player and world.").setNegativeButton("No", null).setPositiveButton( "Yes", retListener ).show();
	    		else
	    			dialog.setMessage("WARNING: Entering will reset your game!\n\nYou've done it. You can now go home and hopefully recover your lost memory. However, you've also grown quite comfortable here. The thought of staying doesn't sound bad... and who knows what's on the other side of the portal. What should you do?")
	    				.setNegativeButton("Stay", null).setPositiveButton( "Enter", retListener ).show();	    			
	    	} else if( optionName == "Select Recipe" ) {
	    		// An empty working recipe switches the inventory screen to part selection.
	    		combineList = new ArrayList<FBItem>();
	    		MakeGlobalMessage("Tap to add, long tap to remove");
	    	} else if( optionName == "Cancel" ) {
	    		combineList = null;
	    	} else if( optionName == "Pick up" ) {
	    		byte itemPickingUp = Player.SelectedItem.itemType;
	    		// Takes half the stack, rounded up: 5 gives ceil(2.5) = 3. Only the part AddItem
	    		// does not return as left over is removed from the bin.
	    		int tryingToPickUp = (int)Math.ceil(Player.SelectedItem.itemCount / 2f);
	    		int left = Helpers.AddItem( Player.HeldItems, itemPickingUp, tryingToPickUp );
	    		SoundManager.playSound(4, 1f, 1f, 0); // got item
	    		Helpers.RemoveItem( drawingInventory, itemPickingUp, tryingToPickUp - left );
	    		// was this a discovery?
				if( left == 0 && itemPickingUp == BLOCK_TYPE.SCROLL ) {
					switch( QuestLevel ) {
					case 2:
						ShowGlobalHelp("We---know whence we came---must survive---volcano---erupt---burying everything....\n\nThis is interesting. You should show it to the Elder.");
						break;
					case 3:
						ShowGlobalHelp("Colonization agenda:\n\n1) Set up temporary shelter.\n2) Explore region for hostiles\n3) Locate possible sources of food\n4) Report back conditions and viability for mass exodus\n\nInteresting. You should bring this to the Elder immediately.");
						break;
					case 4:
						ShowGlobalHelp("Portal malfunction.....memory gone....return procedures....key....dial....must remember....can't remember..\n\nThings are getting interesting. Apparently the portal was affecting the settlers' memory. That must be what happened to you. But how did you get above ground? You'd best take this to the Elder and see what he can make of it.");
						break;
					}
	    		}
	    		// The bin's file is rewritten at once, so the pickup persists.
	    		SaveItems( this, drawingInventory, loadedMap.getStorageFN(BlockXSel, BlockYSel) );
	    	} else if( optionName == "Store Selected" ) {
	    		if( Helpers.Distance(BlockXSel + .5f, BlockYSel + .5f, Player.X / FBMap.BLOCK_SIZE, Player.Y / FBMap.BLOCK_SIZE) > FBMap.INTERACT_DIST )
	    			MessageBox("Too far away!");
	    		else {
		    		SoundManager.playSound(4, 1f, 1f, 0); // got item	    		
	    			ArrayList<FBItem> itmList = new ArrayList<FBItem>();
	    			LoadItems(this, itmList, loadedMap.getStorageFN(BlockXSel, BlockYSel) );
	    			// The bin is loaded, receives the whole selected stack, and is saved again.
	    			// The player loses only the part AddItem does not return as left over.
	    			int left = Helpers.AddItem( itmList, Player.SelectedItem.itemType, Player.SelectedItem.itemCount );
	    			Helpers.RemoveItem( Player.HeldItems, Player.SelectedItem.itemType, Player.SelectedItem.itemCount - left );
	    			SaveItems(this, itmList, loadedMap.getStorageFN(BlockXSel, BlockYSel) );
	    		}
	    	} else if( optionName == "View Storage" ) {
	    		if( Helpers.Distance(BlockXSel + .5f, BlockYSel + .5f, Player.X / FBMap.BLOCK_SIZE, Player.Y / FBMap.BLOCK_SIZE) > FBMap.INTERACT_DIST )
	    			MessageBox("Too far away!");
	    		else {
	    			// The selection is cleared because any pick in the bin will refer to the bin's
	    			// list.
	    			Player.SelectedItem = null;
	    		
	    			drawingInventory = new ArrayList<FBItem>();
	    			combineList = null;
	    			drawingInvName = "Storage";
	    			LoadItems(this, drawingInventory, loadedMap.getStorageFN(BlockXSel, BlockYSel) );
	    		}
	    	} else if( optionName == "Eat" ) {
	    		SoundManager.playSound(4, 1f, 1f, 0);
				// if player isn't crazy healthy, and moves selected item towards health
				if( Player.Health <= 100 ) {
					// Health at or below 100 gains 40, capped at 100; health above 100 is left
					// alone. Example: 90 becomes 130, then 100.
					Player.Health += 40;
					if( Player.Health > 100 ) Player.Health = 100;
				}
				Helpers.RemoveItem( Player.HeldItems, Player.SelectedItem.itemType, 1 );
	    	} else if( optionName == "Swallow" ) {
	    		SoundManager.playSound(4, 1f, 1f, 0); // got swallow item
	    		// Four equally likely effects. One selected unit is used up in every case.
	    		switch( rand.nextInt( 4 ) ) {
	    			case 0: // healing
	    				Player.Health = 200;
	    				Player.PoisonCounter = 0;
	    				MakeGlobalMessage("I feel good!");
	    				break;
	    			case 1: // random movement
	    				// Each axis moves by -1, 0 or 1 map, so 1 time in 9 the player stays on
	    				// the same map.
	    				MoveToMap( loadedMap.MyX + rand.nextInt(3) - 1, loadedMap.MyY + rand.nextInt(3) - 1, loadedMap.MyZ, false );
	    				do {
		    				// Tries random tile corners 1 to 46 blocks in until the player no
		    				// longer collides.
		    				Player.X = (rand.nextInt(46)+1) * FBMap.BLOCK_SIZE;
		    				Player.Y = (rand.nextInt(46)+1) * FBMap.BLOCK_SIZE;
	    				} while( Player.checkCollision(Player.X, Player.Y) == true );
	    				Player.XTarget = Player.X;
	    				Player.YTarget = Player.Y;
	    				MakeGlobalMessage("Where am I?");
	    				break;
	    			case 2: // decrease enemy health
	    				// Every other actor on this map is left at 1 health, unable to move, and
	    				// effectively never attacks again.
	    				for( int i=0; i<AllActors.size(); i++ ) {
	    					FBActor a = AllActors.get(i);
	    					if( a == Player ) continue;
	    					a.Health = 1;
	    					a.MaxSpeed = 0;
	    					a.attackRate = Integer.MAX_VALUE;
	    				}
	    				MakeGlobalMessage("Nothing happened to you...");
	    				break;
	    			case 3:
	    				Player.PoisonCounter = FBActor.POISON_TIME;
	    				MakeGlobalMessage("I feel sick!");
	    				break;	
	    		}
				Helpers.RemoveItem( Player.HeldItems, Player.SelectedItem.itemType, 1 );    		
	    	} else if( optionName == "Use Herb" ) {
	    		SoundManager.playSound(4, 1f, 1f, 0); // got herb
	    		if( Player.SelectedItem.itemType == BLOCK_TYPE.HEALTH_HERB ) {
					// if player isn't crazy healthy, move selected item towards health
					if( Player.Health <= 125 ) {
						// Health at or below 125 gains 65, capped at 125. Example: 80 becomes 145,
						// then 125. A poison herb clears poison and gives 45 under the same cap.
						Player.Health += 65;
						if( Player.Health > 125 ) Player.Health = 125;
					}
	    		} else if( Player.SelectedItem.itemType == BLOCK_TYPE.POISON_HERB ) {
	    			Player.PoisonCounter = 0;
					if( Player.Health <= 125 ) {
						Player.Health += 45;
						if( Player.Health > 125 ) Player.Health = 125;
					}
	    		}
				Helpers.RemoveItem( Player.HeldItems, Player.SelectedItem.itemType, 1 );
	    	} else if( optionName == "Dig Down" || optionName == "Dig Up" ) {
	    		// The hole goes on the tile under the player, not on the selected tile.
	    		bx = (int)(Player.X/FBMap.BLOCK_SIZE);
	    		by = (int)(Player.Y/FBMap.BLOCK_SIZE);
	    		if( loadedMap.Block[bx][by] != BLOCK_TYPE.HOLE_DOWN && loadedMap.Block[bx][by] != BLOCK_TYPE.HOLE_UP ) {
	    			if( optionName == "Dig Down" ) {
	    				// Dig Down: depth 0 takes any shovel, depth 1 iron or power, depth 2 power
	    				// only. Dig Up uses the same table one level deeper. One shovel is used up
	    				// per hole.
	    				if( loadedMap.MyZ == 0 && ( Player.SelectedItem.itemType == BLOCK_TYPE.STONE_SHOVEL || Player.SelectedItem.itemType == BLOCK_TYPE.IRON_SHOVEL || Player.SelectedItem.itemType == BLOCK_TYPE.POWER_SHOVEL) ) {
	    					loadedMap.Block[bx][by] = BLOCK_TYPE.HOLE_DOWN;
	    					Helpers.RemoveItem( Player.HeldItems, Player.SelectedItem.itemType, 1 );
	    					SoundManager.playSound(11, 1f, 1f, 0);
	    					return true;
	    				}
	    				if( loadedMap.MyZ == 1 && ( Player.SelectedItem.itemType == BLOCK_TYPE.IRON_SHOVEL || Player.SelectedItem.itemType == BLOCK_TYPE.POWER_SHOVEL) ) {
	    					loadedMap.Block[bx][by] = BLOCK_TYPE.HOLE_DOWN;
	    					Helpers.RemoveItem( Player.HeldItems, Player.SelectedItem.itemType, 1 );
	    					SoundManager.playSound(11, 1f, 1f, 0);
	    					return true;
	    				}
	    				if( loadedMap.MyZ == 2 && Player.SelectedItem.itemType == BLOCK_TYPE.POWER_SHOVEL ) {
	    					loadedMap.Block[bx][by] = BLOCK_TYPE.HOLE_DOWN;
	    					Helpers.RemoveItem( Player.HeldItems, Player.SelectedItem.itemType, 1 );
	    					SoundManager.playSound(11, 1f, 1f, 0);
	    					return true;
	    				}
	    			} else {
	    				if( loadedMap.MyZ == 1 && ( Player.SelectedItem.itemType == BLOCK_TYPE.STONE_SHOVEL || Player.SelectedItem.itemType == BLOCK_TYPE.IRON_SHOVEL || Player.SelectedItem.itemType == BLOCK_TYPE.POWER_SHOVEL) ) {
	    					loadedMap.Block[bx][by] = BLOCK_TYPE.HOLE_UP;
	    					loadedMap.ProcessLight( bx, by );
	    					Helpers.RemoveItem( Player.HeldItems, Player.SelectedItem.itemType, 1 );
	    					SoundManager.playSound(11, 1f, 1f, 0);
	    					return true;
	    				}
	    				if( loadedMap.MyZ == 2 && ( Player.SelectedItem.itemType == BLOCK_TYPE.IRON_SHOVEL || Player.SelectedItem.itemType == BLOCK_TYPE.POWER_SHOVEL) ) {
	    					loadedMap.Block[bx][by] = BLOCK_TYPE.HOLE_UP;
	    					loadedMap.ProcessLight( bx, by );
	    					Helpers.RemoveItem( Player.HeldItems, Player.SelectedItem.itemType, 1 );
	    					SoundManager.playSound(11, 1f, 1f, 0);
	    					return true;
	    				}
	    				if( loadedMap.MyZ == 3 && Player.SelectedItem.itemType == BLOCK_TYPE.POWER_SHOVEL ) {
	    					loadedMap.Block[bx][by] = BLOCK_TYPE.HOLE_UP;
	    					loadedMap.ProcessLight( bx, by );
	    					Helpers.RemoveItem( Player.HeldItems, Player.SelectedItem.itemType, 1 );
	    					SoundManager.playSound(11, 1f, 1f, 0);
	    					return true;
	    				}
	    			}
	    			MessageBox("Shovel inadequate...");
	    		} else
	    			MessageBox("Hole already here!");
	    	} else if( optionName == "Enter Hole" ) {
	    		// Moving through a hole keeps the tile. MoveToMap has mirrored the hole on the new
	    		// level, so the player arrives on the matching hole's centre.
	    		if( BlockSel && Helpers.Distance(BlockXSel + .5f, BlockYSel + .5f, Player.X / FBMap.BLOCK_SIZE, Player.Y / FBMap.BLOCK_SIZE) < FBMap.INTERACT_DIST ) {
	    			if( loadedMap.Block[BlockXSel][BlockYSel] == BLOCK_TYPE.HOLE_UP ) {
	    				MoveToMap( loadedMap.MyX, loadedMap.MyY, loadedMap.MyZ - 1, false );
	    				Player.X = (float)(BlockXSel + 0.5) * FBMap.BLOCK_SIZE;
	    				Player.Y = (float)(BlockYSel + 0.5) * FBMap.BLOCK_SIZE;
	    				Player.XTarget = Player.X;
	    				Player.YTarget = Player.Y;
	    			} else if( loadedMap.Block[BlockXSel][BlockYSel] == BLOCK_TYPE.HOLE_DOWN ) {
	    				MoveToMap( loadedMap.MyX, loadedMap.MyY, loadedMap.MyZ + 1, false );
	    				Player.X = (float)(BlockXSel + 0.5) * FBMap.BLOCK_SIZE;
	    				Player.Y = (float)(BlockYSel + 0.5) * FBMap.BLOCK_SIZE;
	    				Player.XTarget = Player.X;
	    				Player.YTarget = Player.Y;
	    			}
	    		}
	    	} else if( optionName == "Stop Item Use" ) {
	    		Player.SelectedItem = null;
	    	} else if( optionName == "Destroy Selected" ) {
	    		DialogInterface.OnClickListener retListener = new DialogInterface.OnClickListener()
	    		{
		    		public void onClick( DialogInterface dialog, int which )
		    		{
		    			try {
		    				// The whole selected stack is removed from the shown list; the menu
		    				// offers this only for the player's own inventory.
		    				Helpers.RemoveItem( drawingInventory, Player.SelectedItem.itemType, Player.SelectedItem.itemCount );
		    			} catch( Exception e ) { }
		    		}
	    		};
	    		dialog.setMessage("Destroy selected item?").setNegativeButton("No", null).setPositiveButton( "Yes", retListener ).show();
	    	} else if( optionName == "Combine!" ) {
	    		// a selected block next to the player may act as a workbench
	    		byte usingBlock = BLOCK_TYPE.NULL;
	    		// The block counts as the workbench only when it is selected and the player is in
	    		// reach.
	    		if( BlockSel && Helpers.Distance(Player.X / FBMap.BLOCK_SIZE, Player.Y / FBMap.BLOCK_SIZE, BlockXSel + .5f, BlockYSel + .5f) < FBMap.INTERACT_DIST )
	    			usingBlock = loadedMap.Block[BlockXSel][BlockYSel];
	    		// A failed combine clears the chosen parts and leaves recipe mode on.
	    		if( FBItem.ProcessRecipe( combineList, Player.HeldItems, usingBlock ) ) {
	    			// take used parts away and shrink the working recipe to what is left
	    			for( int i=0; i<combineList.size(); i++ ) {
	    				FBItem ir = combineList.get(i);
	    				Helpers.RemoveItem( Player.HeldItems, ir.itemType, ir.itemCount );
	    				int itmLeft = Helpers.GetItem( Player.HeldItems, ir.itemType ).itemCount;
	    				FBItem itmInRecipe = Helpers.GetItem( combineList, ir.itemType );
	    				// Example: with 2 sticks chosen and 3 held, one combine leaves 1 held, so
	    				// the recipe drops to 1 stick. At 0 held the part is removed, and i steps
	    				// back so the next part is not skipped.
	    				if( itmInRecipe.itemCount > itmLeft ) {
	    					itmInRecipe.itemCount = itmLeft;
	    					if( itmLeft <= 0 ) {
	    						combineList.remove( itmInRecipe );
	    						i--;
	    					}
	    				}
	    			}
	    		} else
	    			combineList.clear();
	    	} else if( optionName == "Respawn" ) {
	    		// A living player must confirm, because respawning empties the inventory; a dead
	    		// player respawns at once.
	    		if( Player.Health > 0 ) {
		    		DialogInterface.OnClickListener retListener = new DialogInterface.OnClickListener()
		    		{
			    		public void onClick( DialogInterface dialog, int which )
			    		{
			    			RespawnPlayer( 0, 0, 0, false );
			    		}
		    		};
		    		dialog.setMessage("Are you sure? You will lose all your items!").setNegativeButton("No", null).setPositiveButton( "Yes", retListener ).show();
	    		} else
	    			RespawnPlayer( 0, 0, 0, false );
	    	}
		} catch( IOException e ) {
			handleNoStorage();
		}
		return true;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back leaves the inventory screen. Otherwise, or when no inventory is shown, it falls
      // through to the platform's default handling.
      switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	if( drawingInventory != null ) {
	        	if( drawingInventory != Player.HeldItems )
	        		Player.SelectedItem = null;
	        	drawingInventory = null;
	        	BlockSel = false;
	        	return true;
        	}

        default:
      }
      return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onDestroy() {
    	try {
	    	if( wakeLock.isHeld() ) wakeLock.release();
    	} catch( Exception e ) { }
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
    	// The loop is asked to stop, and then everything is saved. FullGameSave takes the activity
    	// lock, so it cannot run in the middle of a frame.
    	try {
	    	if( wakeLock.isHeld() ) wakeLock.release();
    	} catch( Exception e ) { }
    	stopThreads = true;
    	runningThread = null;
    	FullGameSave();
	    super.onPause();
    }

    @Override
    public void onResume()
    {
	    super.onResume();
	    try {
		    if( wakeLock.isHeld() == false ) wakeLock.acquire();
    	} catch( Exception e ) { }
	    // onCreate's StartGame has already started a thread, so the first resume does not start a
	    // second one.
	    if( runningThread == null )
	    	runningThread = new RunThread();
    }
    
    /**
     * The null checks let this run before the game is fully built.
     */
    public synchronized void FullGameSave() {
    	try {
			if( loadedMap != null )
				loadedMap.Save(this);
			if( Player != null )
				SavePlayer(this);
			if( AllActors != null )
				SaveEnemies(this);
    	} catch( IOException e ) {
    		handleNoStorage();
    	}
    }
    
    /**
     * Rebuilds the game from the save files. Called from onCreate and, after a reset, from the
     * ending game thread. loadedMap is set to null so MoveToMap builds a fresh map. The loop
     * starts only after LoadPlayer succeeds.
     */
    public void StartGame() {
    	// load map
    	loadedMap = null;
    	AllActors.clear();
    	ActorsToRemove.clear();
    	Booms.clear();
    	// setup actors
		isNight = false;
    	itemTimer = 0;
		Player = new FBActor( ENEMY_TYPE.PLAYER_NORMAL );
		PlayerImageIndex = ENEMY_TYPE.PLAYER_NORMAL;
		AllActors.add( Player );
    	dayTimer = DAY_TIME;
		_convos = 0;
		_convoMsg = new String[4];
		_convoButton = new String[4];
		// load player
		try {
			LoadPlayer(this);
	        runningThread = new RunThread();
		} catch( IOException e ) {
			handleNoStorage();
		}
    }

    /**
     * Order matters. Storage must be available before anything else. Collections, paints, textures
     * and the static hooks other classes read must all be set before StartGame, the last step.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);   
        
        rand = new Random();
        setContentView(R.layout.main);
        gameView = new DrawView(this);
        LinearLayout mainView = (LinearLayout)findViewById(R.id.mainlayout);
        mainView.addView(gameView);
        
        // setup storage location
        storageDir = new File(Environment.getExternalStorageDirectory(), "droidcraft/");

        // make sure we have storage
      try {
		// Without mounted storage, the activity shows the message and finishes before any game
		// state is built.
		verifyStorage();
	} catch (IOException e1) {
		handleNoStorage();
		return;
	}

      // move files?
      try {
	  	// Moves files left in the app's internal files folder into the external save folder. A
	  	// file that fails to copy is kept where it is.
	  	String[] files = this.fileList();
    	for( int i=0; i<files.length; i++ ) {
    	  	try {
   	    		Helpers.copy( new File( this.getFilesDir(), files[i] ), new File( storageDir, files[i] ) );
   	    		this.deleteFile(files[i]);
    	  	} catch( IOException e ) { }
    	}
      } catch( Exception e ) { }

      PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
      try {
    	  // The wake lock keeps the screen bright during play; onPause and onDestroy release it,
    	  // and onResume takes it back.
    	  if( wakeLock == null )
    		  wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BrightScreen");
    	  if (!wakeLock.isHeld())
    		  wakeLock.acquire();
      } catch( Exception e ) { }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up sound
        SoundManager.getInstance();
        SoundManager.initSounds(getBaseContext());
        SoundManager.loadSounds();
        // This placeholder player is released by the first PlayProperAmbient call.
        ambientPlayer = new MediaPlayer();
        
        // Screen size will always be based off of landscape mode
        DisplayMetrics metrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ScreenWidth = metrics.widthPixels;
        ScreenHeight = metrics.heightPixels;
        ScreenScale = metrics.density;
        // Makes ScreenWidth the short side and ScreenHeight the long side, whatever the current
        // orientation.
        if( ScreenWidth > ScreenHeight ) {
        	int bigVal = ScreenWidth;
        	ScreenWidth = ScreenHeight;
        	ScreenHeight = bigVal;
        }
        // set block size based on screen size
        float sizeAdj = (1.0f + (float)ScreenHeight / 800f) / 2.0f;
        // The block size grows with the long side: 800 pixels gives (1 + 1) / 2 = 1.0 and 40
        // pixels; 1280 gives 1.3 and 52 pixels.
        FBMap.BLOCK_SIZE = Math.round(40f * sizeAdj);
        
        // setup paints
        strokePaint = new Paint ();
        strokePaint.setARGB(255, 0, 0, 0);
        strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);
        _itemsbox = new Paint();
        _itemsbox.setStyle(Paint.Style.STROKE);
        _itemsbox.setStrokeWidth(2.5f);
        _greybg = new Paint();
        _greybg.setColor( Color.DKGRAY );
        _selbg = new Paint();
        _selbg.setColor( Color.argb(255, 24, 46, 64) );
    	_blackboxes = new Paint();
    	_blackboxes.setColor(Color.BLACK);
    	_itemsbox = new Paint();
    	_itemsbox.setStyle(Paint.Style.STROKE);
    	_itemsbox.setStrokeWidth(2.5f);
        textPaint = new Paint ();
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // init ligting filters
        LightingFilters = new ArrayList<LightingColorFilter>();
        // 255/4 is 63 in integer math, so 64 filters are built.
        for( int i=0; i<=255/4; i++ )
        	LightingFilters.add( new LightingColorFilter(Color.argb(255, i*4, i*4, i*4), Color.BLACK));
        
        // load in
        LoadTextures();

        // setup some class hooks
        FBMap.mainGame = this;
        // FBMap, FBActor, FBItem and Helpers reach the activity through these static fields.
        FBActor.mainGame = this;
        FBItem.mainGame = this;
        Helpers.mainGame = this;
        
        // init collections
    	AllActors = new ArrayList<FBActor>();
        ActorsToRemove = new ArrayList<FBActor>();
        Booms = new ArrayList<FBBoom>();
    	SavedRecipes = new ArrayList<Integer>();
    	
    	// init recipes
        FBItem.PrepareRecipes();
        
        // init dialog
        dialog = new AlertDialog.Builder(this);

        // Runs last, because LoadPlayer and MoveToMap use everything set up above.
        StartGame();
    }
    
    /**
     * The storage message contains "mounted" and gets a long toast; every other message gets a
     * short one.
     */
    public void MessageBox( String message ) {
    	if( message.indexOf("mounted") > -1 )
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    	else
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tile bitmaps are indexed by block type id, the same index DrawItems uses; ids with no line
     * here stay null. Actor bitmaps are indexed by ENEMY_TYPE.
     */
    public void LoadTextures() {
        menuButton = BitmapFactory.decodeResource( getResources(), R.drawable.menubutton );
        
        TileTextures = new Bitmap[FBMap.BLOCK_TYPE.Count];
        TileTextures[0] = BitmapFactory.decodeResource( getResources(), R.drawable.grass );
        TileTextures[1] = BitmapFactory.decodeResource( getResources(), R.drawable.dirt );
        TileTextures[4] = BitmapFactory.decodeResource( getResources(), R.drawable.lava );
        TileTextures[8] = BitmapFactory.decodeResource( getResources(), R.drawable.sand );
        TileTextures[3] = BitmapFactory.decodeResource( getResources(), R.drawable.water );
        TileTextures[2] = BitmapFactory.decodeResource( getResources(), R.drawable.treetrunk );
        TileTextures[13] = BitmapFactory.decodeResource( getResources(), R.drawable.dirt_floor );
TileTextures[14] = BitmapFactory.decodeResource( getResources(), R.drawable.stone_floor );
        TileTextures[5] = BitmapFactory.decodeResource( getResources(), R.drawable.stone );
        TileTextures[21] = BitmapFactory.decodeResource( getResources(), R.drawable.wood );
TileTextures[22] = BitmapFactory.decodeResource( getResources(), R.drawable.stick );
        TileTextures[23] = BitmapFactory.decodeResource( getResources(), R.drawable.fire1 );
        TileTextures[24] = BitmapFactory.decodeResource( getResources(), R.drawable.fire2 );

TileTextures[15] = BitmapFactory.decodeResource( getResources(), R.drawable.coal );
TileTextures[16] = BitmapFactory.decodeResource( getResources(), R.drawable.iron );
TileTextures[10] = BitmapFactory.decodeResource( getResources(), R.drawable.workbench );
TileTextures[26] = BitmapFactory.decodeResource( getResources(), R.drawable.stone_shovel );
TileTextures[27] = BitmapFactory.decodeResource( getResources(), R.drawable.hole_down );
TileTextures[7] = BitmapFactory.decodeResource( getResources(), R.drawable.hole_up );
TileTextures[6] = BitmapFactory.decodeResource( getResources(), R.drawable.hardrock );
TileTextures[18] = BitmapFactory.decodeResource( getResources(), R.drawable.iron_pick );
TileTextures[33] = BitmapFactory.decodeResource( getResources(), R.drawable.stone_pick );
TileTextures[12] = BitmapFactory.decodeResource( getResources(), R.drawable.iron_shovel );
TileTextures[31] = BitmapFactory.decodeResource( getResources(), R.drawable.ironsword );
TileTextures[34] = BitmapFactory.decodeResource( getResources(), R.drawable.power_pick );
TileTextures[11] = BitmapFactory.decodeResource( getResources(), R.drawable.processor );
TileTextures[17] = BitmapFactory.decodeResource( getResources(), R.drawable.powerstone);
TileTextures[29] = BitmapFactory.decodeResource( getResources(), R.drawable.woodsword );
TileTextures[28] = BitmapFactory.decodeResource( getResources(), R.drawable.power_shovel );
TileTextures[32] = BitmapFactory.decodeResource( getResources(), R.drawable.powersword );
TileTextures[30] = BitmapFactory.decodeResource( getResources(), R.drawable.stonesword );
TileTextures[35] = BitmapFactory.decodeResource( getResources(), R.drawable.power_light );
TileTextures[38] = BitmapFactory.decodeResource( getResources(), R.drawable.greenherb );
TileTextures[37] = BitmapFactory.decodeResource( getResources(), R.drawable.yellowherb );
TileTextures[36] = BitmapFactory.decodeResource( getResources(), R.drawable.redherb );
TileTextures[9] = BitmapFactory.decodeResource( getResources(), R.drawable.storage );
TileTextures[25] = BitmapFactory.decodeResource( getResources(), R.drawable.glass );
TileTextures[40] = BitmapFactory.decodeResource( getResources(), R.drawable.healthherb );
TileTextures[39] = BitmapFactory.decodeResource( getResources(), R.drawable.poisonherb );
TileTextures[41] = BitmapFactory.decodeResource( getResources(), R.drawable.blackpowder );
TileTextures[42] = BitmapFactory.decodeResource( getResources(), R.drawable.tnt );
TileTextures[43] = BitmapFactory.decodeResource( getResources(), R.drawable.water2 );
TileTextures[44] = BitmapFactory.decodeResource( getResources(), R.drawable.lava2 );
TileTextures[47] = BitmapFactory.decodeResource( getResources(), R.drawable.recipehint );
TileTextures[45] = BitmapFactory.decodeResource( getResources(), R.drawable.doorclosed );
TileTextures[46] = BitmapFactory.decodeResource( getResources(), R.drawable.dooropen );
TileTextures[48] = BitmapFactory.decodeResource( getResources(), R.drawable.radiopart );
TileTextures[49] = BitmapFactory.decodeResource( getResources(), R.drawable.radiotower );
TileTextures[50] = BitmapFactory.decodeResource( getResources(), R.drawable.fleshchunk );
TileTextures[51] = BitmapFactory.decodeResource( getResources(), R.drawable.cookedmeat );
TileTextures[52] = BitmapFactory.decodeResource( getResources(), R.drawable.compass );
TileTextures[53] = BitmapFactory.decodeResource( getResources(), R.drawable.raft );
TileTextures[54] = BitmapFactory.decodeResource( getResources(), R.drawable.spiketrap );
TileTextures[55] = BitmapFactory.decodeResource( getResources(), R.drawable.bucket );
TileTextures[57] = BitmapFactory.decodeResource( getResources(), R.drawable.bucketlava );
TileTextures[56] = BitmapFactory.decodeResource( getResources(), R.drawable.bucketwater );
TileTextures[58] = BitmapFactory.decodeResource( getResources(), R.drawable.stonearmor );
TileTextures[59] = BitmapFactory.decodeResource( getResources(), R.drawable.ironarmor );
TileTextures[60] = BitmapFactory.decodeResource( getResources(), R.drawable.powerarmor );
TileTextures[19] = BitmapFactory.decodeResource( getResources(), R.drawable.pill );
TileTextures[61] = BitmapFactory.decodeResource( getResources(), R.drawable.spawner );
TileTextures[63] = BitmapFactory.decodeResource( getResources(), R.drawable.cliff_back );
TileTextures[69] = BitmapFactory.decodeResource( getResources(), R.drawable.cliff_backleft );
TileTextures[68] = BitmapFactory.decodeResource( getResources(), R.drawable.cliff_backright );
TileTextures[62] = BitmapFactory.decodeResource( getResources(), R.drawable.cliff_front );
TileTextures[67] = BitmapFactory.decodeResource( getResources(), R.drawable.cliff_frontleft );
TileTextures[66] = BitmapFactory.decodeResource( getResources(), R.drawable.cliff_frontright );
TileTextures[64] = BitmapFactory.decodeResource( getResources(), R.drawable.cliff_left );
TileTextures[65] = BitmapFactory.decodeResource( getResources(), R.drawable.cliff_right );
TileTextures[70] = BitmapFactory.decodeResource( getResources(), R.drawable.treeleaves );
TileTextures[71] = BitmapFactory.decodeResource( getResources(), R.drawable.grass2 );
TileTextures[72] = BitmapFactory.decodeResource( getResources(), R.drawable.grass3 );
TileTextures[75] = BitmapFactory.decodeResource( getResources(), R.drawable.stone2 );
TileTextures[73] = BitmapFactory.decodeResource( getResources(), R.drawable.dirt_floor2 );
TileTextures[74] = BitmapFactory.decodeResource( getResources(), R.drawable.stone_floor2 );
TileTextures[76] = BitmapFactory.decodeResource( getResources(), R.drawable.hardrock2 );
TileTextures[77] = BitmapFactory.decodeResource( getResources(), R.drawable.spawnpool );
TileTextures[78] = BitmapFactory.decodeResource( getResources(), R.drawable.key );
TileTextures[79] = BitmapFactory.decodeResource( getResources(), R.drawable.portal_on );
TileTextures[80] = BitmapFactory.decodeResource( getResources(), R.drawable.portal_off );
TileTextures[81] = BitmapFactory.decodeResource( getResources(), R.drawable.scroll );
TileTextures[82] = BitmapFactory.decodeResource( getResources(), R.drawable.controller );
TileTextures[83] = BitmapFactory.decodeResource( getResources(), R.drawable.fishingrod );
TileTextures[84] = BitmapFactory.decodeResource( getResources(), R.drawable.fish );

        ActorTextures = new Bitmap[ ENEMY_TYPE.Count ];
        ActorTextures[ ENEMY_TYPE.ZOMBIE ] = BitmapFactory.decodeResource( getResources(), R.drawable.evilgoddess );
        ActorTextures[ ENEMY_TYPE.FAST_ZOMBIE ] = BitmapFactory.decodeResource( getResources(), R.drawable.groaner );
        ActorTextures[ ENEMY_TYPE.POISON_ZOMBIE ] = BitmapFactory.decodeResource( getResources(), R.drawable.crocbeast );
        ActorTextures[ ENEMY_TYPE.DETONATE_ZOMBIE ] = BitmapFactory.decodeResource( getResources(), R.drawable.powergoddess );
        ActorTextures[ ENEMY_TYPE.INVIS_ZOMBIE ] = BitmapFactory.decodeResource( getResources(), R.drawable.ghost );
        ActorTextures[ ENEMY_TYPE.PLAYER_NORMAL ] = BitmapFactory.decodeResource( getResources(), R.drawable.hero );
        ActorTextures[ ENEMY_TYPE.PLAYER_STONE ] = BitmapFactory.decodeResource( getResources(), R.drawable.stonehero );
        ActorTextures[ ENEMY_TYPE.PLAYER_IRON ] = BitmapFactory.decodeResource( getResources(), R.drawable.ironhero );
        ActorTextures[ ENEMY_TYPE.PLAYER_POWER ] = BitmapFactory.decodeResource( getResources(), R.drawable.powerhero );
        ActorTextures[ ENEMY_TYPE.DEATH ] = BitmapFactory.decodeResource( getResources(), R.drawable.death_fire );
        ActorTextures[ ENEMY_TYPE.MUMMY ] = BitmapFactory.decodeResource( getResources(), R.drawable.mummy );
        ActorTextures[ ENEMY_TYPE.NPC1 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc1 );
        ActorTextures[ ENEMY_TYPE.NPC2 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc2 );
        ActorTextures[ ENEMY_TYPE.NPC3 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc3 );
        ActorTextures[ ENEMY_TYPE.NPC4 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc4 );
        ActorTextures[ ENEMY_TYPE.NPC5 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc5 );
        ActorTextures[ ENEMY_TYPE.NPC6 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc6 );
        ActorTextures[ ENEMY_TYPE.NPC7 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc7 );
        ActorTextures[ ENEMY_TYPE.NPC8 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc8 );
        ActorTextures[ ENEMY_TYPE.NPC9 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc9 );
        ActorTextures[ ENEMY_TYPE.NPC10 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc10 );
        ActorTextures[ ENEMY_TYPE.NPC11 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc11 );
        ActorTextures[ ENEMY_TYPE.NPC12 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc12 );
        ActorTextures[ ENEMY_TYPE.NPC13 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc13 );
        ActorTextures[ ENEMY_TYPE.NPC14 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc14 );
        ActorTextures[ ENEMY_TYPE.NPC15 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc15 );
        ActorTextures[ ENEMY_TYPE.NPC16 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc16 );
        ActorTextures[ ENEMY_TYPE.NPC17 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc17 );
        ActorTextures[ ENEMY_TYPE.NPC18 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc18 );
        ActorTextures[ ENEMY_TYPE.NPC19 ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc19 );
        ActorTextures[ ENEMY_TYPE.NPCELDER ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc_elder );
        ActorTextures[ ENEMY_TYPE.NPCFIRST ] = BitmapFactory.decodeResource( getResources(), R.drawable.npcc_first );
}
    /**
     * With skipSave false, this is a real respawn: health 100, no poison, empty inventory, and the
     * spawn point if one is set, else map sx, sy, sz. With skipSave true, from LoadPlayer, stats
     * stay and nothing is saved. The random ground tile is 2 to 47 on each axis, not solid and not
     * water, and the player goes to its centre: tile 10 with BLOCK_SIZE 40 gives 420.
     */
    public synchronized void RespawnPlayer( int sx, int sy, int sz, boolean skipSave ) {
    	// reset stats
    	if( skipSave == false ) {
	    	Player.Health = 100;
	    	Player.PoisonCounter = 0;
	    	Player.HeldItems.clear();
    	}
    	Player.SelectedItem = null;
    	Helpers.UpdatePlayerImage();    	
    	// spawn point load?
    	if( skipSave == false && SpawnPointExists( this ) ) {
    		UseSpawnPoint( this, skipSave );
    	} else {
    		MoveToMap( sx, sy, sz, skipSave );
        	// find random ground
        	int px,py;
        	do {
        		px=rand.nextInt( 46 ) + 2;
        		py=rand.nextInt( 46 ) + 2;
        	} while( loadedMap.CheckSolid( px, py, true ) == true || loadedMap.Block[ px ][ py ] == BLOCK_TYPE.WATER || loadedMap.Block[ px ][ py ] == BLOCK_TYPE.WATER2 );
        	Player.X = FBMap.BLOCK_SIZE * px + FBMap.BLOCK_SIZE / 2;
        	Player.Y = FBMap.BLOCK_SIZE * py + FBMap.BLOCK_SIZE / 2;
        	Player.XTarget = Player.X;
        	Player.YTarget = Player.Y;
    	}
    }

} // end of MainActivity
