package org.me.droidcraftfree;

import java.util.ArrayList;

public class FBItem {
    public static MainActivity mainGame;
	public byte itemType;
	public int itemCount;
	
	public FBItem() {
		
	}
	
	public FBItem(byte type,int count) {
		itemType=type;
		itemCount=count;
	}
	
	/**
	 * Returns true unless checkType is excluded. Z picks an extra exclusion list: 2 uses one list,
	 * 0 and 1 share another, and any other Z uses only the common checks below.
	 */
	public static boolean IsLoot(byte checkType,int Z) {
		boolean retval=true;
		
		switch(Z) {
			case 2:
				if (checkType==60||checkType==35||checkType==11||checkType==34||checkType==32||
				checkType==28||checkType==39||checkType==42||
				checkType==57||checkType==48) retval=false;
				break;
				
			case 0:
			case 1:
				if (checkType==17||checkType==60||checkType==11||
				checkType==35||checkType==34||checkType==32||
				checkType==28||checkType==41||checkType==42||checkType==54||
				checkType==57||checkType==6||checkType==83||checkType==39||checkType==40  ||  
				checkType== 38||checkType==48||checkType==59||checkType==18||
				checkType==12||checkType==31) retval=false;
				
				break;
				
			default:
				break;
		}
		
		// These exclusions apply for every Z, after the switch, so they override any Z-specific
		// result.
		if (checkType==50||checkType==51||checkType==41) retval=false;
		
		if (checkType==2||checkType==4||checkType==44||checkType==71) retval=false;
		if (checkType==72) retval=false;
		if (checkType==75) retval=false;
		if (checkType==74) retval=false;
		if (checkType==76) retval=false;
		if (checkType==13) retval=false;
		if (checkType==73) retval=false;
		if (checkType==77) retval=false;
		if (checkType==3) retval=false;
		if (checkType==27) retval=false;
		if (checkType==7) retval=false;
		if (checkType==20) retval=false;
		if (checkType==49) retval=false;
		if (checkType==24) retval=false;
		if (checkType==47) retval=false;
		if (checkType==61) retval=false;
		if (checkType==46) retval=false;
		if (checkType==70) retval=false;
		
		//item
		if (checkType==78) retval=false;
		if (checkType==79) retval=false;
		if (checkType==80) retval=false;
		if (checkType==81) retval=false;
		if (checkType==82) retval=false;
		if (checkType==63) retval=false;
		if (checkType==69) retval=false;
		if (checkType==68) retval=false;
		if (checkType==62) retval=false;
		if (checkType==67) retval=false;
		if (checkType==66) retval=false;
		if (checkType==64) retval=false;
		if (checkType==65) retval=false;
		if (checkType==43) retval=false;
		
		return retval;
	}

	public static int RECIPE_COUNT=12;
	/**
	 * Parallel to recipes: recipe_output.get(i) is what recipes.get(i) makes, so entries must be
	 * added to both lists in the same order.
	 */
	public static ArrayList<FBItem> recipe_output;
	public static ArrayList<ArrayList<FBItem>> recipes;
	
	/**
	 * Must run before ProcessRecipe, which reads both lists without a null check. Calling it again
	 * replaces both lists with fresh ones.
	 */
	public static void PrepareRecipes() {
		recipe_output=new ArrayList<FBItem>();
		recipes=new ArrayList<ArrayList<FBItem>>();
		
		//woodsticks recipe
			ArrayList<FBItem> newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 21,1));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 22,3));
		
		//fireplace recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 22,2));
			newRecipe.add(new FBItem((byte) 15,1));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 23,3));
		
		//workbench recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 21,1));
			newRecipe.add(new FBItem((byte) 5,1));
			newRecipe.add(new FBItem((byte) 22,1));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 10,1));
			
		//plate of glass recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 23,1));
			newRecipe.add(new FBItem((byte) 8,4));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 25,4));
			
		//tnt recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 41,2));
			newRecipe.add(new FBItem((byte) 8,2));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 42,1));
		
		//fbomb recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 48,3));
			newRecipe.add(new FBItem((byte) 17,2));
			newRecipe.add(new FBItem((byte) 16,1));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 49,1));
			
		//processor recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 16,2));
			newRecipe.add(new FBItem((byte) 5,3));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 11,1));
			
		//plight recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 17,1));
			newRecipe.add(new FBItem((byte) 16,2));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 35,2));
			
		//huge herb recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 36,2));
			newRecipe.add(new FBItem((byte) 37,2));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 40,1));
			
		//ancient herb recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 37,2));
			newRecipe.add(new FBItem((byte) 38,2));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 39,1));
			
		//door recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 21,4));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 45,1));
			
		//storage recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 21,5));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 9,1));
			
		//stone pickaxe recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 5,3));
			newRecipe.add(new FBItem((byte) 22,2));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 33,1));
			
		//iron pick recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 16,3));
			newRecipe.add(new FBItem((byte) 22,2));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 18,1));
			
		//power pick recipe
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 17,3));
			newRecipe.add(new FBItem((byte) 22,2));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 34,1));
			
		//stone shovel
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 5,2));
			newRecipe.add(new FBItem((byte) 22,3));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 26,1));
			
		//iron shovel
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 16,2));
			newRecipe.add(new FBItem((byte) 22,3));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 12,1));
			
		//power shovel
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 17,2));
			newRecipe.add(new FBItem((byte) 22,3));
			
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 28,1));
			
		//wood sword
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 22,2));
			newRecipe.add(new FBItem((byte) 21,2));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 29,1));
			
		//stone sword
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 22,2));
			newRecipe.add(new FBItem((byte) 5,2));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 30,1));
			
		//iron sword
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 22,2));
			newRecipe.add(new FBItem((byte) 16,2));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 31,1));
			
		//power sword
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 22,2));
			newRecipe.add(new FBItem((byte) 17,2));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 32,1));
			
		//cooked meat
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 50,1));
			newRecipe.add(new FBItem((byte) 23,1));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 51,1));
		
		//compass
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 5,2));
			newRecipe.add(new FBItem((byte) 16,2));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 52,1));
			
		//raft
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 5,1));
			newRecipe.add(new FBItem((byte) 16,1));
			newRecipe.add(new FBItem((byte) 21,2));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 53,1));
			
		//trap
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 16,1));
			newRecipe.add(new FBItem((byte) 17,1));
			newRecipe.add(new FBItem((byte) 14,1));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 54,1));
			
		//bucket
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 16,3));
			newRecipe.add(new FBItem((byte) 5,1));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 55,1));
			
		//stone armor
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 5,5));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 58,1));
			
		//iron armor
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 16,5));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 59,1));
			
		//power armor
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 17,5));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 60,1));
			
		//spawn pool
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 56,1));
			newRecipe.add(new FBItem((byte) 5,1));
			newRecipe.add(new FBItem((byte) 22,2));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 77,1));
			
		//rod
			newRecipe=new ArrayList<FBItem>();
			newRecipe.add(new FBItem((byte) 22,3));
			newRecipe.add(new FBItem((byte) 16,1));
			recipes.add(newRecipe);
			recipe_output.add(new FBItem((byte) 83,1));
	}
	
	/**
	 * Total number of units in a recipe, not the number of entries. For example, the fireplace
	 * recipe (22 x2, 15 x1) gives 3.
	 */
	public static int RecipeCount(ArrayList<FBItem> recipe) {
		int retval=0;
		for (int i=0;i<recipe.size();i++) retval+=recipe.get(i).itemCount;
		
		return retval;
	}
	
	/**
	 * Matches only when both the type and the exact count agree. The same type with more or fewer
	 * units does not count as a match.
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
	 * Matches the supplied ingredient list against the known recipes and adds the output to out.
	 * Only the output is added here; nothing is removed from recipe or out. Returns false, after
	 * showing a message, on every failure path.
	 */
	public static boolean ProcessRecipe(ArrayList<FBItem> recipe, ArrayList<FBItem> out, byte usingBlock) {
		// An empty list and a list whose counts sum to 0 are both rejected as empty.
		if (recipe==null || recipe.size()==0 || RecipeCount(recipe)==0) {
			mainGame.MessageBox("Empty recipe!");
			return false;
		}
		
		boolean hasPowerstone=false;
		
		for (int i=0;i<recipe.size();i++) {
			if (recipe.get(i).itemType==17) {
				hasPowerstone=true;
				break;
			}
		}
			
		//we have a big enough recipe to need a workbench
		if (RecipeCount(recipe)>3 && usingBlock!=10) {
			if (!hasPowerstone) {
				mainGame.MessageBox("Select a placed workbench first");
				return false;
			}
		}
		
		// Any recipe containing type 17 needs block 11, whatever its size.
		if (hasPowerstone && usingBlock!=11) {
			mainGame.MessageBox("Select a placed processor first");
			return false;
		}
		
		//search recipe list for match
		int makeItemIndex=-1;
		
		for (int i=0;i<recipes.size();i++) {
			ArrayList<FBItem> r=recipes.get(i);
			
			//recipe item count needs to be same
			if (RecipeCount(r)==RecipeCount(recipe)) {
				boolean isSame=true;
				
				//compare each item in each recipe
				for (int j=0;j<r.size();j++) {
					
					if (HasSameItemCount(r.get(j),recipe)==false) {isSame=false;break;}
				}
				// No break here, so if several stored recipes match, the last one in the list
				// wins.
				if (isSame) makeItemIndex=i;
			}
		}
		
		if (makeItemIndex>-1) {
			FBItem outitem=recipe_output.get(makeItemIndex);
			// The overflow returned by AddItem is not used here.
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
