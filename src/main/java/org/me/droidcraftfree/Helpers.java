/*
 * Shared static utilities: a file copy, degree-based direction and distance math, and inventory
 * operations on lists of FBItem stacks. AddItem and RemoveItem act on the first stack of a given
 * type, and each calls UpdatePlayerImage when a stack is added to or removed from the player's
 * held list, so the player's image index follows the armor carried. The static mainGame must be
 * set before the inventory methods run.
 */
package org.me.droidcraftfree;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.me.droidcraftfree.FBMap.BLOCK_TYPE;
import org.me.droidcraftfree.MainActivity.ENEMY_TYPE;

public class Helpers {
    public static MainActivity mainGame;
	//helper functions
	public static void copy(File src, File dst) throws IOException {
	    // Copies in 1024-byte chunks until read reports the end of the stream; try-with-resources
	    // closes both streams even if a read or write throws.
	    try (InputStream in = new FileInputStream(src);
	    		OutputStream out = new FileOutputStream(dst)) {
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) 
		        out.write(buf, 0, len);
	    }
	}
		
	/**
	 * Scales ang by a factor close to pi/180 and returns sin(90-ang), which equals cos(ang); ang 0
	 * gives 1.
	 */
	public static float moveToValueX(float ang) {
		return (float) Math.sin((90 - ang) * 0.0174520069808);
	}
	
	/**
	 * Returns cos(90-ang), which equals sin(ang); ang 90 gives 1.
	 */
	public static float moveToValueY(float ang) {
		return (float) Math.cos((90 - ang) * 0.0174520069808);
	}

	public static float GetAngle(float X1,float Y1,float X2, float Y2) {
		// atan2 of point 1 minus point 2 points back toward point 1; adding 180 turns it toward
		// point 2 and shifts the range to (0, 360]. For (0,0) to (1,0): atan2(0,-1) is 180, giving
		// 360.
		return 180 + (float) (Math.atan2(Y1 - Y2, X1 - X2) * 180.0/Math.PI);
	}

	public static float AngleDiff(float ang1,float ang2) {
		// Wraps only once into -180..180, so both angles should lie within one turn; 350-10=340
		// becomes -20.
		float ang=ang1-ang2;
		if (ang>180) ang = -(360-ang);
		if (ang<-180) ang = 360+ang;
		return ang;
	}
	
	public static float Distance(float X1,float Y1,float X2, float Y2)
	{
		return (float) Math.sqrt(Math.pow((X1-X2), 2) + Math.pow((Y1-Y2), 2));
	}
	
	public static int AddItem(ArrayList<FBItem> items, byte itemType, int count) {
		if (count<=0) return 0;
		int retval=0;
		
		if (itemType==BLOCK_TYPE.NULL) return retval;
		
		//does item exist in array allready?
		for (int i=0;i<items.size();i++) {
			FBItem itm = items.get(i);
			
			if (itm.itemType==itemType) {
				//it does, add to stack
				itm.itemCount+=count;
				
				//return overflow
				if (itm.itemCount>FBActor.MAX_ITEM_COUNT) {
					// Keeps the stack at the cap and returns the excess; if the cap were 99, a
					// stack of 95 plus 10 reaches 105, is set to 99, and 6 is returned.
					retval=itm.itemCount-FBActor.MAX_ITEM_COUNT;
					itm.itemCount=FBActor.MAX_ITEM_COUNT;
                    mainGame.MakeGlobalMessage("Max item count reached!");
				}
				
				return retval;
			}
		}
		
		// A type with no stack and no free slot is rejected whole, returning the full count.
		if (items.size()==FBActor.MAX_ITEM_SLOTS) {
            mainGame.MakeGlobalMessage("No inventory room!");
			return count;
		}
		
		//it dosn't, add new item
		FBItem newItem=new FBItem();
		newItem.itemType=itemType;
		newItem.itemCount=count;
		items.add(newItem);

        // Only a new stack on the player's own list can change the armor carried, so the image
        // refresh is skipped for other lists.
        if (items==mainGame.Player.HeldItems) UpdatePlayerImage();
		
		return 0;
	}
	
	public static void RemoveItem(ArrayList<FBItem> items, byte itemType, int count) {
		if (count<=0) return;
		
		for (int i=0;i<items.size();i++) {
			FBItem itm = items.get(i);
			
			if (itm.itemType==itemType) {
				itm.itemCount-=count;
				
				// A count reaching zero or below removes the stack, and the player's selection is
				// cleared if it pointed at that stack.
				if (itm.itemCount<=0) {
					items.remove(itm);

                    if (items==mainGame.Player.HeldItems) UpdatePlayerImage();

                    if (mainGame.Player.SelectedItem==itm) {
                        mainGame.Player.SelectedItem=null;
                    }
				}
				break;
			}
		}
	}
	
	public static void UpdatePlayerImage() {
		int i;
		byte currentArmor=BLOCK_TYPE.NULL;
		
		// POWERARMOR wins at once; otherwise IRONARMOR beats STONEARMOR regardless of list order.
		for (i=0;i<mainGame.Player.HeldItems.size();i++) {
            switch (mainGame.Player.HeldItems.get(i).itemType) {
                case BLOCK_TYPE.STONEARMOR:
                    if (currentArmor==BLOCK_TYPE.NULL) currentArmor=BLOCK_TYPE.STONEARMOR;
                    break;
                case BLOCK_TYPE.IRONARMOR:
                    currentArmor=BLOCK_TYPE.IRONARMOR;
                    break;
                case BLOCK_TYPE.POWERARMOR:
                    mainGame.PlayerImageIndex = ENEMY_TYPE.PLAYER_POWER;
                    return;
            }
		}
		
		switch (currentArmor) {
			case BLOCK_TYPE.NULL:
                mainGame.PlayerImageIndex =ENEMY_TYPE.PLAYER_NORMAL;
				break;
			case BLOCK_TYPE.STONEARMOR:
                mainGame.PlayerImageIndex =ENEMY_TYPE.PLAYER_STONE;
				break;
			case BLOCK_TYPE.IRONARMOR:
                mainGame.PlayerImageIndex =ENEMY_TYPE.PLAYER_IRON;
				break;
		}
	}
	
	public static FBItem _blankitem;
	public static void ProcessItemDrop(int EnemyType) {
        switch (EnemyType) {
            case ENEMY_TYPE.ZOMBIE:
                AddItem(mainGame.Player.HeldItems, BLOCK_TYPE.RAWMEAT, 1);
                break;
            case ENEMY_TYPE.DETONATE_ZOMBIE:
                AddItem(mainGame.Player.HeldItems, BLOCK_TYPE.BLACKPOWDER, 1);
                break;
            case ENEMY_TYPE.INVIS_ZOMBIE:
                AddItem(mainGame.Player.HeldItems, BLOCK_TYPE.BOMBPART, 1);
                break;
            case ENEMY_TYPE.MUMMY:
                AddItem(mainGame.Player.HeldItems, BLOCK_TYPE.CONTROLLER, 1);
                break;
        }
	}
	
	public static FBItem GetItem(ArrayList<FBItem> items, byte itemType) {
		// The same blank item is returned for every miss, so callers never get null and see count
		// 0 unless something has changed it.
		if (_blankitem==null) _blankitem=new FBItem();
		if (items==null || items.size()==0) return _blankitem;
		
		//does item exist in array allready?
		for (int i=0;i<items.size();i++) {
			FBItem itm = items.get(i);
			
			if (itm.itemType==itemType) {
				//it does, return it
				return itm;
			}
		}
		
		return _blankitem;	//not found
	}
}
