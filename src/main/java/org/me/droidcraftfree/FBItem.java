/*
 * Describes an inventory stack as a type code plus a count, and holds the crafting table and loot
 * filter built on that pair. PrepareRecipes fills two parallel static lists, where the ingredient
 * list at index i yields the output stack at the same index, and it must run before ProcessRecipe
 * reads them. ProcessRecipe checks a submitted ingredient list against the selected block, finds
 * the matching known recipe through RecipeCount and HasSameItemCount, and hands the product to
 * Helpers.AddItem. IsLoot is a separate filter that says whether a type may be offered for a given
 * Z. The static mainGame must be set before ProcessRecipe runs, since every outcome there is
 * reported through it.
 */
package org.me.droidcraftfree;

import java.util.ArrayList;

import org.me.droidcraftfree.FBMap.BLOCK_TYPE;

public class FBItem {
    /**
     * Shared game reference used in this class only for the MessageBox calls in ProcessRecipe;
     * being static, one assignment serves every item.
     */
    public static MainActivity mainGame;
	/**
	 * Type code compared against the BLOCK_TYPE constants; equality on this byte is what makes two
	 * stacks count as the same item.
	 */
	public byte itemType;
	/**
	 * Number of units in the stack; recipe matching compares it exactly, not as a minimum.
	 */
	public int itemCount;
	
	/**
	 * Leaves type and count at their defaults of 0; Helpers.AddItem and the fallback in
	 * Helpers.GetItem build items this way.
	 */
	public FBItem() {
		
	}
	
	public FBItem(byte type,int count) {
		itemType=type;
		itemCount=count;
	}
	
	/**
	 * Starts from true and clears the flag for any type excluded by the Z-specific list or by the
	 * lists that apply for every Z, so a type named nowhere is always loot. For example IRON_PICK
	 * gives true for Z 2 but false for Z 0, while POWERSTONE is false only for Z 0 or 1.
	 */
	public static boolean IsLoot(byte checkType,int Z) {
		boolean retval=true;
		
		switch(Z) {
			// Z of 2 bans a smaller set than Z of 0 or 1; POWERSTONE, HARD_ROCK, TRAP, the herbs
			// other than POISON_HERB and the iron gear stay allowed here.
			case 2:
				if (checkType==BLOCK_TYPE.POWERARMOR||checkType==BLOCK_TYPE.POWER_LIGHT||checkType==BLOCK_TYPE.PROCESSOR||checkType==BLOCK_TYPE.POWER_PICK||checkType==BLOCK_TYPE.POWER_SWORD||
				checkType==BLOCK_TYPE.POWER_SHOVEL||checkType==BLOCK_TYPE.POISON_HERB||checkType==BLOCK_TYPE.TNT||
				checkType==BLOCK_TYPE.BUCKETLAVA||checkType==BLOCK_TYPE.BOMBPART) retval=false;
				break;
				
			// Cases 0 and 1 share one list, the widest of the Z-specific bans.
			case 0:
			case 1:
				if (checkType==BLOCK_TYPE.POWERSTONE||checkType==BLOCK_TYPE.POWERARMOR||checkType==BLOCK_TYPE.PROCESSOR||
				checkType==BLOCK_TYPE.POWER_LIGHT||checkType==BLOCK_TYPE.POWER_PICK||checkType==BLOCK_TYPE.POWER_SWORD||
				checkType==BLOCK_TYPE.POWER_SHOVEL||checkType==BLOCK_TYPE.BLACKPOWDER||checkType==BLOCK_TYPE.TNT||checkType==BLOCK_TYPE.TRAP||
				checkType==BLOCK_TYPE.BUCKETLAVA||checkType==BLOCK_TYPE.HARD_ROCK||checkType==BLOCK_TYPE.FISHINGROD||checkType==BLOCK_TYPE.POISON_HERB||checkType==BLOCK_TYPE.HEALTH_HERB  ||  
				checkType==BLOCK_TYPE.GREEN_HERB||checkType==BLOCK_TYPE.BOMBPART||checkType==BLOCK_TYPE.IRONARMOR||checkType==BLOCK_TYPE.IRON_PICK||
				checkType==BLOCK_TYPE.IRON_SHOVEL||checkType==BLOCK_TYPE.IRON_SWORD) retval=false;
				
				break;
				
			// Any other Z skips straight to the common checks, so only those can reject a type.
			default:
				break;
		}
		
		// From here on the checks run for every Z and can only turn the result to false, never
		// back to true, so their order does not matter; BLACKPOWDER is banned here even though the
		// 0 and 1 list also names it.
		if (checkType==BLOCK_TYPE.RAWMEAT||checkType==BLOCK_TYPE.COOKEDMEAT||checkType==BLOCK_TYPE.BLACKPOWDER) retval=false;
		
		// Terrain, liquid and map-feature types are rejected whatever Z is.
		if (checkType==BLOCK_TYPE.TREE||checkType==BLOCK_TYPE.LAVA||checkType==BLOCK_TYPE.LAVA2||checkType==BLOCK_TYPE.GRASS2) retval=false;
		if (checkType==BLOCK_TYPE.GRASS3) retval=false;
		if (checkType==BLOCK_TYPE.STONE2) retval=false;
		if (checkType==BLOCK_TYPE.STONE_FLOOR2) retval=false;
		if (checkType==BLOCK_TYPE.HARDROCK2) retval=false;
		if (checkType==BLOCK_TYPE.DIRT_FLOOR) retval=false;
		if (checkType==BLOCK_TYPE.DIRT_FLOOR2) retval=false;
		if (checkType==BLOCK_TYPE.SPAWNPOOL) retval=false;
		if (checkType==BLOCK_TYPE.WATER) retval=false;
		if (checkType==BLOCK_TYPE.HOLE_DOWN) retval=false;
		if (checkType==BLOCK_TYPE.HOLE_UP) retval=false;
		if (checkType==BLOCK_TYPE.NULL) retval=false;
		if (checkType==BLOCK_TYPE.FBOMB) retval=false;
		if (checkType==BLOCK_TYPE.FIREPLACE2) retval=false;
		if (checkType==BLOCK_TYPE.RECIPEHINT) retval=false;
		if (checkType==BLOCK_TYPE.ENEMYSPAWNER) retval=false;
		if (checkType==BLOCK_TYPE.DOOROPEN) retval=false;
		if (checkType==BLOCK_TYPE.TREELEAVES) retval=false;
		
		//item
		if (checkType==BLOCK_TYPE.PORTALKEY) retval=false;
		if (checkType==BLOCK_TYPE.PORTALON) retval=false;
		if (checkType==BLOCK_TYPE.PORTALOFF) retval=false;
		if (checkType==BLOCK_TYPE.SCROLL) retval=false;
		if (checkType==BLOCK_TYPE.CONTROLLER) retval=false;
		if (checkType==BLOCK_TYPE.CLIFF_BACK) retval=false;
		if (checkType==BLOCK_TYPE.CLIFF_BACKLEFT) retval=false;
		if (checkType==BLOCK_TYPE.CLIFF_BACKRIGHT) retval=false;
		if (checkType==BLOCK_TYPE.CLIFF_FRONT) retval=false;
		if (checkType==BLOCK_TYPE.CLIFF_FRONTLEFT) retval=false;
		if (checkType==BLOCK_TYPE.CLIFF_FRONTRIGHT) retval=false;
		if (checkType==BLOCK_TYPE.CLIFF_LEFT) retval=false;
		if (checkType==BLOCK_TYPE.CLIFF_RIGHT) retval=false;
		if (checkType==BLOCK_TYPE.WATER2) retval=false;
		
		return retval;
	}

	public static int RECIPE_COUNT=12;
	/**
	 * Output stack per recipe; entry i is what the ingredient list at index i of recipes produces,
	 * so both lists must always be appended together.
	 */
	public static ArrayList<FBItem> recipe_output;
	/**
	 * Known ingredient lists, each a group of type and count pairs; the order of entries inside
	 * one list does not affect matching.
	 */
	public static ArrayList<ArrayList<FBItem>> recipes;
	
	/**
	 * Rebuilds both lists from scratch, so a second call replaces any earlier table rather than
	 * doubling it. Each block below creates a fresh list, appends it to recipes and then appends
	 * the matching output, which keeps the two indexes in step.
	 */
	public static void PrepareRecipes() {
		recipe_output=new ArrayList<FBItem>();
		recipes=new ArrayList<ArrayList<FBItem>>();
		
		//woodsticks recipe
			ArrayList<FBItem> newRecipe=new ArrayList<FBItem>();
			// One WOOD gives three STICK; with a total of 1 unit it needs no workbench in
			// ProcessRecipe.
			newRecipe.add(new FBItem(BLOCK_TYPE.WOOD,1));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.STICK,3));
		
		//fireplace recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.STICK,2));
			newRecipe.add(new FBItem(BLOCK_TYPE.COAL,1));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.FIREPLACE,3));
		
		//workbench recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.WOOD,1));
			newRecipe.add(new FBItem(BLOCK_TYPE.STONE,1));
			newRecipe.add(new FBItem(BLOCK_TYPE.STICK,1));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.WORKBENCH,1));
			
		//plate of glass recipe
			newRecipe=new ArrayList<FBItem>();
			// FIREPLACE is itself an ingredient here; at 5 units in total this recipe passes the
			// size check only with a workbench selected.
			newRecipe.add(new FBItem(BLOCK_TYPE.FIREPLACE,1));
			newRecipe.add(new FBItem(BLOCK_TYPE.SAND,4));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.GLASS,4));
			
		//tnt recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.BLACKPOWDER,2));
			newRecipe.add(new FBItem(BLOCK_TYPE.SAND,2));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.TNT,1));
		
		//fbomb recipe
			newRecipe=new ArrayList<FBItem>();
			// Contains POWERSTONE, so ProcessRecipe demands a processor even though the 6-unit
			// total alone would only ask for a workbench.
			newRecipe.add(new FBItem(BLOCK_TYPE.BOMBPART,3));
			newRecipe.add(new FBItem(BLOCK_TYPE.POWERSTONE,2));
			newRecipe.add(new FBItem(BLOCK_TYPE.IRON,1));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.FBOMB,1));
			
		//processor recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.IRON,2));
			newRecipe.add(new FBItem(BLOCK_TYPE.STONE,3));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.PROCESSOR,1));
			
		//plight recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.POWERSTONE,1));
			newRecipe.add(new FBItem(BLOCK_TYPE.IRON,2));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.POWER_LIGHT,2));
			
		//huge herb recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.RED_HERB,2));
			newRecipe.add(new FBItem(BLOCK_TYPE.YELLOW_HERB,2));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.HEALTH_HERB,1));
			
		//ancient herb recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.YELLOW_HERB,2));
			newRecipe.add(new FBItem(BLOCK_TYPE.GREEN_HERB,2));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.POISON_HERB,1));
			
		//door recipe
			newRecipe=new ArrayList<FBItem>();
			// A single entry of four WOOD, total 4, so a workbench is required.
			newRecipe.add(new FBItem(BLOCK_TYPE.WOOD,4));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.DOORCLOSED,1));
			
		//storage recipe
			newRecipe=new ArrayList<FBItem>();
			// Five WOOD; its total of 5 differs from the door's 4, so a submitted list can never
			// match both.
			newRecipe.add(new FBItem(BLOCK_TYPE.WOOD,5));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.STORAGE,1));
			
		//stone pickaxe recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.STONE,3));
			newRecipe.add(new FBItem(BLOCK_TYPE.STICK,2));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.STONE_PICK,1));
			
		//iron pick recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.IRON,3));
			newRecipe.add(new FBItem(BLOCK_TYPE.STICK,2));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.IRON_PICK,1));
			
		//power pick recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.POWERSTONE,3));
			newRecipe.add(new FBItem(BLOCK_TYPE.STICK,2));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.POWER_PICK,1));
			
		//stone shovel
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.STONE,2));
			newRecipe.add(new FBItem(BLOCK_TYPE.STICK,3));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.STONE_SHOVEL,1));
			
		//iron shovel
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.IRON,2));
			newRecipe.add(new FBItem(BLOCK_TYPE.STICK,3));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.IRON_SHOVEL,1));
			
		//power shovel
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.POWERSTONE,2));
			newRecipe.add(new FBItem(BLOCK_TYPE.STICK,3));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.POWER_SHOVEL,1));
			
		//wood sword
			newRecipe=new ArrayList<FBItem>();
			// Totals 4 like the door, but the door's single WOOD 4 entry has no exact-count twin
			// in a stick 2 plus wood 2 list, so the two stay distinct.
			newRecipe.add(new FBItem(BLOCK_TYPE.STICK,2));
			newRecipe.add(new FBItem(BLOCK_TYPE.WOOD,2));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.WOOD_SWORD,1));
			
		//stone sword
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.STICK,2));
			newRecipe.add(new FBItem(BLOCK_TYPE.STONE,2));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.STONE_SWORD,1));
			
		//iron sword
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.STICK,2));
			newRecipe.add(new FBItem(BLOCK_TYPE.IRON,2));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.IRON_SWORD,1));
			
		//power sword
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.STICK,2));
			newRecipe.add(new FBItem(BLOCK_TYPE.POWERSTONE,2));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.POWER_SWORD,1));
			
		//cooked meat
			newRecipe=new ArrayList<FBItem>();
			// FIREPLACE counts as an ingredient with count 1, so it must appear in the submitted
			// list for the meat to cook.
			newRecipe.add(new FBItem(BLOCK_TYPE.RAWMEAT,1));
			newRecipe.add(new FBItem(BLOCK_TYPE.FIREPLACE,1));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.COOKEDMEAT,1));
		
		//compass
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.STONE,2));
			newRecipe.add(new FBItem(BLOCK_TYPE.IRON,2));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.COMPASS,1));
			
		//raft
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.STONE,1));
			newRecipe.add(new FBItem(BLOCK_TYPE.IRON,1));
			newRecipe.add(new FBItem(BLOCK_TYPE.WOOD,2));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.RAFT,1));
			
		//trap
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.IRON,1));
			newRecipe.add(new FBItem(BLOCK_TYPE.POWERSTONE,1));
			newRecipe.add(new FBItem(BLOCK_TYPE.STONE_FLOOR,1));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.TRAP,1));
			
		//bucket
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.IRON,3));
			newRecipe.add(new FBItem(BLOCK_TYPE.STONE,1));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.BUCKET,1));
			
		//stone armor
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.STONE,5));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.STONEARMOR,1));
			
		//iron armor
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.IRON,5));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.IRONARMOR,1));
			
		//power armor
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.POWERSTONE,5));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.POWERARMOR,1));
			
		//spawn pool
			newRecipe=new ArrayList<FBItem>();
			// Totals 4 with no POWERSTONE, so this needs a workbench.
			newRecipe.add(new FBItem(BLOCK_TYPE.BUCKETWATER,1));
			newRecipe.add(new FBItem(BLOCK_TYPE.STONE,1));
			newRecipe.add(new FBItem(BLOCK_TYPE.STICK,2));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.SPAWNPOOL,1));
			
		//rod
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem(BLOCK_TYPE.STICK,3));
			newRecipe.add(new FBItem(BLOCK_TYPE.IRON,1));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem(BLOCK_TYPE.FISHINGROD,1));
	}
	
	/**
	 * Sums itemCount over every entry, ignoring types; wood 1, stone 1, stick 1 gives 3, and an
	 * empty list gives 0. ProcessRecipe uses it both for the workbench threshold and as a quick
	 * filter before comparing entries.
	 */
	public static int RecipeCount(ArrayList<FBItem> recipe) {
		int retval=0;
		for (int i=0;i<recipe.size();i++) retval+=recipe.get(i).itemCount;
		
		return retval;
	}
	
	/**
	 * True only when batch holds an entry with the same type and exactly the same count; stick 2
	 * against a batch holding stick 3 is false. Stops at the first hit.
	 */
	public static boolean HasSameItemCount(FBItem ingredient, ArrayList<FBItem> batch) {
		boolean retval=false;
		
		for (int i=0;i<batch.size();i++) {
			FBItem oi=batch.get(i);
			
			if (ingredient.itemType == oi.itemType && ingredient.itemCount == oi.itemCount) {
				retval=true;
				break;
			}
		}
		
		return retval;
	}
	
	/**
	 * Matches the submitted ingredient list against the table and, on success, adds the product
	 * stack to out. Returns false after showing a message when the list is empty or sums to 0,
	 * when the needed workbench or processor is not the selected block, or when nothing matches;
	 * returns true after the product is added.
	 */
	public static boolean ProcessRecipe(ArrayList<FBItem> recipe, ArrayList<FBItem> out, byte usingBlock) {
		// The null and size checks come before RecipeCount so it is never called on a null list.
		if (recipe==null || recipe.size()==0 || RecipeCount(recipe)==0) {
			mainGame.MessageBox("Empty recipe!");
			return false;
		}
		
		boolean hasPowerstone=false;
		
		// Any POWERSTONE entry, whatever its count, switches the requirement to a processor.
		for (int i=0;i<recipe.size();i++) {
			if (recipe.get(i).itemType==BLOCK_TYPE.POWERSTONE) {
				hasPowerstone=true;
				break;
			}
		}
			
		//we have a big enough recipe to need a workbench
		if (RecipeCount(recipe)>3 && usingBlock!=BLOCK_TYPE.WORKBENCH) {
			// Powerstone recipes skip the workbench message so the processor check below reports
			// them instead; the power pick at 3+2=5 units with a workbench selected fails with the
			// processor message.
			if (!hasPowerstone) {
				mainGame.MessageBox("Select a placed workbench first");
				return false;
			}
		}
		
		// A processor alone does not cover large recipes without POWERSTONE: 5 such units at a
		// processor already failed the workbench check above.
		if (hasPowerstone && usingBlock!=BLOCK_TYPE.PROCESSOR) {
			mainGame.MessageBox("Select a placed processor first");
			return false;
		}
		
		//search recipe list for match
		int makeItemIndex=-1;
		
		// Every recipe is checked and a later match overwrites an earlier one, so if two entries
		// ever matched, the higher index would win.
		for (int i=0;i<recipes.size();i++) {
			ArrayList<FBItem> r=recipes.get(i);
			
			//recipe item count needs to be same
			if (RecipeCount(r)==RecipeCount(recipe)) {
				// Equal totals plus every known ingredient found at its exact count means a match;
				// stick 2, coal 1 submitted against the fireplace entry gives totals 3 and 3 with
				// both entries found, so index 1 is chosen.
				boolean isSame=true;
				
				//compare each item in each recipe
				for (int j=0;j<r.size();j++) {
					
					if (HasSameItemCount(r.get(j),recipe)==false) {isSame=false;break;}
				}
				if (isSame) makeItemIndex=i;
			}
		}
		
		if (makeItemIndex>-1) {
			// The output is read at the same index as the matched ingredient list, which is why
			// both lists are filled in step.
			FBItem outitem=recipe_output.get(makeItemIndex);
			// Helpers.AddItem merges into an existing stack of the same type or opens a new slot;
			// its return value, the count that did not fit, is not read here.
			Helpers.AddItem(out,outitem.itemType, outitem.itemCount);
			mainGame.MessageBox(FBMap.getBlockName(outitem.itemType) + " Constructed");
			SoundManager.playSound(4,1,1,0);
		} else {
			mainGame.MessageBox("Unknown recipe...");
			return false;
		}
		return true;
	}
}
