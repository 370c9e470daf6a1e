/*
 * Plain holder for a position, size, damage value and a player-placed flag, filled by the
 * constructor.
 */
package org.me.droidcraftfree;

public class FBBoom {
	int x;
	int y;
	int size;
	int damage;
	boolean playerplaced;
	
	public FBBoom(int x, int y, int size,int damage,boolean playerplaced) {
	      this.x = x;
	      this.y = y;
	      this.size=size;
	      this.damage=damage;
	      this.playerplaced=playerplaced;
	   }
}
