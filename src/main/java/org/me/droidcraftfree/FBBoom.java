package org.me.droidcraftfree;

/**
 * Plain data holder: position, size, damage, and whether the player placed it.
 */
public class FBBoom {
	int x;
	int y;
	int size;
	int damage;
	boolean playerplaced;
	
	public FBBoom(int xx, int yy, int sze,int dam,boolean playerp) {
	      this.x = xx;
	      this.y = yy;
	      this.size=sze;
	      this.damage=dam;
	      this.playerplaced=playerp;
	   }
}
