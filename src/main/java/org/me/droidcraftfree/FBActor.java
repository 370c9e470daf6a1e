/*
 * Models every moving creature in the world (the player, hostile monsters and talking NPCs) as one
 * class holding pixel position, speed, health, held items and AI goals. Update advances one tick:
 * AI goal picking, fading, damage from sunlight, traps, lava and poison, then knockback or
 * steering, friction and wall collision. Draw renders the sprite lit by the map, with extras for
 * the player and its target. Attack resolves one strike, routing hits on NPCs into HandleNPCTalk
 * and hurting the victim through ArmorDamage. Every actor reaches the map, player, sounds and
 * messages through the static mainGame, and fields such as attackRate, knockAngle and
 * _deathcounter carry state from one call to later ticks and to Draw.
 */
package org.me.droidcraftfree;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

import org.me.droidcraftfree.FBMap.BLOCK_TYPE;
import org.me.droidcraftfree.MainActivity.ENEMY_TYPE;

public class FBActor {
	/**
	 * Shared game instance every actor reads for the map, the player, sounds and messages; it must
	 * be set before any actor method runs, since all of them dereference it.
	 */
	public static MainActivity mainGame;
	/**
	 * Speed multiplier applied every Update; with the steering push of 4 per tick, speed would
	 * settle near 9.33 (v = 0.7 * (v + 4)) before the MaxSpeed clamp cuts it.
	 */
	public static float GROUND_FRICTION = 0.7f;
	/**
	 * Ticks an attacker waits after a hit; the victim is held for (int)(15 * 1.333) = 19 ticks
	 * instead.
	 */
	public static int ATTACK_RATE = 15;
	public static int BASE_DAMAGE = 2;
	/**
	 * Poisoned ticks set by a POISON_ZOMBIE hit; Update removes one health with a 1 in 6 chance
	 * per tick, about 30 health over all 180.
	 */
	public static int POISON_TIME = 180;
	public static int MAX_ITEM_SLOTS = 28;
	public static int MAX_ITEM_COUNT = 99;
	// Properties
	public float X, Y, SizeX, SizeY, MaxSpeed;
	/**
	 * Base opacity; Draw sets it to 128 while the actor stands in water or lava without a raft,
	 * and to 255 otherwise.
	 */
	public int Alpha;
	public float XSpeed, YSpeed;
	public float XTarget, YTarget;
	public int ImageType;
	public int Type;
	public int Health = 100;
	/**
	 * Fade added to Alpha, zero or negative: lowered by 25 when sight to the player is blocked and
	 * by 10 per tick for NPCs at night; Draw skips the actor once Alpha plus this reaches zero.
	 */
	public int VisAlphaOffset;
	/**
	 * Pending knockback direction set by Attack; -361 means none, and Update consumes any value
	 * above -360 once, then restores -361.
	 */
	public float knockAngle = -361;

	// Array handling
	public ArrayList<FBItem> HeldItems;
	// Ai Stuff
	public FBActor Target;
	/**
	 * CurrentFrame picks the sprite sheet column (0 to 2) and WalkDir the row, each cell 24 by 32
	 * scaled by ScreenScale.
	 */
	public int CurrentFrame, WalkDir;
	/**
	 * attackRate is the cooldown in ticks before this actor may strike again, counted down in
	 * Update; PoisonCounter counts poisoned ticks left.
	 */
	public int attackRate, PoisonCounter;
	/**
	 * Orange paint shared by the hit line, hit circle and target ring; Draw changes its style and
	 * colour for the ring and restores both afterwards.
	 */
	private Paint attackLine;

	/**
	 * For the player, the item in hand: it sets sword damage in Attack, lets the player cross
	 * water on a raft, and is drawn over the hand.
	 */
	public FBItem SelectedItem;


	private Matrix _m = new Matrix();
	/**
	 * Death fade, 0 while alive; Update lowers it by 10 per tick after death down to -255, and
	 * Draw adds it to 255 for the death sprite's opacity.
	 */
	private int _deathcounter = 0;

	// Blank variables
	private Rect _drawrect = new Rect();
	private Rect _srcrect = new Rect();
	private Paint _p;

	/**
	 * BLOCK_SIZE is an int, so MaxSpeed uses integer division: a block size of 32 gives MaxSpeed 6
	 * and a 29 by 29 body. XTarget -1 marks no movement goal, so Update leaves a new actor
	 * unsteered until a goal is set.
	 */
	public FBActor(int img) {
		ImageType = img;
		CurrentFrame = 0;
		MaxSpeed = FBMap.BLOCK_SIZE / 5; //5
		SizeX = FBMap.BLOCK_SIZE - 3;
		SizeY = FBMap.BLOCK_SIZE - 3;
		HeldItems = new ArrayList<FBItem>();
		XTarget = -1;
		Alpha = 255;
		attackLine = new Paint();
		attackLine.setStrokeWidth(4);
		attackLine.setARGB(164, 255, 92, 32);
	}

	/**
	 * Spends one unit of the selected item and returns true, or returns false with no change when
	 * the actor is dead or has nothing selected; at zero the stack leaves HeldItems and the
	 * selection is cleared so no empty stack stays in hand.
	 */
	public boolean UseSelectedItem() {
		boolean ret = false;
		if (Health > 0 && SelectedItem != null){
			SelectedItem.itemCount--; ret = true;
			if (SelectedItem.itemCount <= 0) {
				HeldItems.remove(SelectedItem);
				SelectedItem = null;
			}
		}
		return ret;
	}

	/**
	 * Actors other than the player lose the full amount; the player's loss is scaled by the armor
	 * shown by PlayerImageIndex, and that armor may break. Example: 13 damage in iron armor is
	 * Math.round(13 * 0.6) = Math.round(7.8) = 8.
	 */
	public void ArmorDamage(int amt, boolean reduced) {
		if (this != mainGame.Player) {
			Health -= amt;
			return;
		}
		float modifier = 1.0f;
		byte armor = BLOCK_TYPE.NULL;
		int chance = 0;
		switch (mainGame.PlayerImageIndex) {
		case ENEMY_TYPE.PLAYER_STONE:
			modifier = 0.7f;
			chance = 12; // 12
			armor = BLOCK_TYPE.STONEARMOR;
			break;
		case ENEMY_TYPE.PLAYER_IRON:
			modifier = 0.6f;
			chance = 24; // 24
			armor = BLOCK_TYPE.IRONARMOR;
			break;
		case ENEMY_TYPE.PLAYER_POWER:
			modifier = 0.5f;
			chance = 36; // 36
			armor = BLOCK_TYPE.POWERARMOR;
			break;
		}
		Health -= Math.round(amt * modifier);
		// Halving the divisor doubles the break odds, so iron goes from 1 in 24 to 1 in 12 when
		// reduced is true.
		if (reduced) {
			chance = chance / 2;
		}
		if (armor != BLOCK_TYPE.NULL) {
			// The chance > 0 test keeps nextInt from a zero bound, which throws
			// IllegalArgumentException; a break removes one of that armor from the player's items.
			if (chance > 0 && MainActivity.rand.nextInt(chance) == 0) {
				SoundManager.playSound(0, 1, 1, 0);
				Helpers.RemoveItem(HeldItems, armor, 1);
				mainGame.MakeGlobalMessage(FBMap.getBlockName(armor) + " broke!");
			}
		}
	}
	/**
	 * Talks with the NPC held in Target, not the actor passed to Attack, so Target must already
	 * point at that NPC. Both get the player's position as walk goal, so the NPC approaches; when
	 * this is the player its goal becomes its own spot. Target is cleared at the end.
	 */
	private void HandleNPCTalk() {
		XTarget = mainGame.Player.X;
		YTarget = mainGame.Player.Y;
		Target.XTarget = XTarget;
		Target.YTarget = YTarget;
		switch (Target.Type) {
		case ENEMY_TYPE.NPC19:
			// itemTimer is a shared cooldown: a gift is given only at zero, and the timer is then
			// reset to ITEM_TIMER.
			if (mainGame.itemTimer == 0) {
				byte itemtype;
				// Draws random block types until one counts as loot at the current map depth MyZ,
				// then gives 1 to 3 of it.
				do {
					itemtype = (byte) MainActivity.rand.nextInt(BLOCK_TYPE.Count);
				} while (FBItem.IsLoot(itemtype, mainGame.loadedMap.MyZ) != true);
				Helpers.AddItem(mainGame.Player.HeldItems, itemtype, MainActivity.rand.nextInt(3) + 1);
				mainGame.itemTimer = MainActivity.ITEM_TIMER;
				mainGame.ShowGlobalHelp("Hey, look what I found! Take it, it's yours.");
			} else {
				mainGame.ShowGlobalHelp("I just like finding stuff, I don't actually keep it.");
			}
			break;
		case ENEMY_TYPE.NPCELDER:
			{
				// The elder moves QuestLevel from 0 or 1 to 2; each scroll handed in then adds one
				// level, and at level 4 the scroll also yields the portal key, giving level 5.
				switch (mainGame.QuestLevel) {
					case 0:
					case 1:
					// Each follow-up is stacked before the line that leads to it, so the greeting
					// is the last call; NPCFIRST uses the same order.
					mainGame.StackConvo("Ah, so you have no recollection of how you got here or where you came from, but you wish to go back? There is only one way off this land, and that is through the portal. But the portal has not been seen in generations, no one even knows if it actually exists. If it does exist, you will likely find it underground since volcanic activity here used to be quite frequent. let me know if you find anything.", "Will do");
					mainGame.StackConvo("Greetings stranger, I have not seen you in DroiCraftia. But then I am old and my memory is failing. What advice do you seek from an elder such as myself?", "It's hard to explain....");
					mainGame.QuestLevel = 2;
					break;
					case 2:
					// RemoveItem is asked for 999 scrolls, and QuestLevel rises by exactly one
					// whatever the count held.
					if (Helpers.GetItem(mainGame.Player.HeldItems, BLOCK_TYPE.SCROLL).itemCount > 0) {
						mainGame.StackConvo("Ah, you have found an ancient scroll from our ancestors. Maybe there are more scrolls like this underground. Be careful though, the creatures grow in strength the further down you go and digging through solid rock will be difficult. You will need much stronger materials for crafting if you wish to complete your quest.", "Good idea");
						Helpers.RemoveItem(mainGame.Player.HeldItems, BLOCK_TYPE.SCROLL, 999);
						mainGame.QuestLevel = 3;
					} else {
						mainGame.StackConvo("Let me know if you find something.. anything valuable usually ends up in dungeon chests.", "OK");
					}
					break;
					case 3:
					if (Helpers.GetItem(mainGame.Player.HeldItems, BLOCK_TYPE.SCROLL).itemCount > 0) {
						mainGame.StackConvo("Hmm. This is most intriguing. A colony was sent through the portal from some other place. I wonder what became of them? Is it possible they were our ancestors? You would think some of us would remember something like that or have written records of such a journey. This is most fascinating. Go and see if you can find more papers underground.", "On it");
						Helpers.RemoveItem(mainGame.Player.HeldItems, BLOCK_TYPE.SCROLL, 999);
						mainGame.QuestLevel = 4;
					} else {
						mainGame.StackConvo("I suspect more scrolls are deeper underground, keep checking the dungeons.", "OK");
					}
					break;
					case 4:
					if (Helpers.GetItem(mainGame.Player.HeldItems, BLOCK_TYPE.SCROLL).itemCount > 0) {
						mainGame.StackConvo("This is fascinating! It explains why everyone barely remembers the portal; going through it erases the person's memory. That must be what happened to you - why you can't remember where you came from. Well maybe if we can reactivate the portal with this key mentioned, you can go home. In fact, this necklace was passed down to me by my great-great-great grandfather; it look suspiciously like a key. Here, take it and see if you can find that portal. It will likely be deep underground and you will undoubtedly need some kind of controller to operate it.", "Wish me luck!");
						Helpers.RemoveItem(mainGame.Player.HeldItems, BLOCK_TYPE.SCROLL, 999);
						Helpers.AddItem(mainGame.Player.HeldItems, BLOCK_TYPE.PORTALKEY, 1);
						mainGame.QuestLevel = 5;
					} else {
						mainGame.StackConvo("I believe we almost have the answer... keep looking deep underground for another scroll.", "OK");
					}
					break;
					case 5:
					// Level 5 only checks for the key and hands out a replacement when it is
					// missing; this method never sets level 6.
					if (Helpers.GetItem(mainGame.Player.HeldItems, BLOCK_TYPE.PORTALKEY).itemCount > 0) {
						mainGame.StackConvo("If you happen to lose the key, come back and see me. We have many replicas.", "OK");
					} else {
						mainGame.StackConvo("Lost the key? Try to be more careful with this replica.. we'll make sure we have another, just in case.", "Thanks...");
						Helpers.AddItem(mainGame.Player.HeldItems, BLOCK_TYPE.PORTALKEY, 1);
					}
					break;
					case 6:
					mainGame.StackConvo("Glad to see you stick around after activating the portal. Now our people can move between worlds freely all thanks to you. Please enjoy your stay as long as you like.", "Thanks!");
					break;
				}
				mainGame.ShowConvo();
				break;
			}
		case ENEMY_TYPE.NPCFIRST:
			{
				switch (mainGame.QuestLevel) {
					case 0:
					mainGame.StackConvo("You say you don’t know, but you must get back? A strange problem indeed. You should speak to the Elder. He may be able to help you. Just look for a man in a black robe and pointed hat.", "Will do");
					mainGame.StackConvo("You look confused. Welcome to DroiCraftia, we are the Craftians. We’re a small, but proud people. Where do you come from?", "I don't know...");
					// Only level 0 advances here; the elder also accepts level 0, so meeting this
					// NPC first is not required.
					mainGame.QuestLevel++;
					break;
					case 1:
					mainGame.StackConvo("Have you spoken with the Elder yet? Here should be right around here.", "Not yet..");
					break;
					case 6:
					mainGame.StackConvo("Thank you for activating the portal! Someday I may venture to the other side...", "Good luck");
					break;
					default:
					mainGame.StackConvo("Good luck working with the Elder!", "Thanks!");
					break;
				}
				mainGame.ShowConvo();
				break;
			}
		case ENEMY_TYPE.NPC2:
			{
				if (mainGame.QuestLevel < 2) {
					mainGame.ShowGlobalHelp("Who are you? I haven't seen you here before.");
				} else if (mainGame.QuestLevel == 6) {
					mainGame.ShowGlobalHelp("The portal has re-opened! You are a hero!");
				} else {
					mainGame.ShowGlobalHelp("I hear you are working with the Elder. Good luck!");
				}
				break;
			}
		case ENEMY_TYPE.NPC3:
			mainGame.ShowGlobalHelp("I always keep a compass on-hand -- helps me stay centered.");
			break;
		case ENEMY_TYPE.NPC4:
			mainGame.ShowGlobalHelp("Light will keep monsters from spawning... I think...");
			break;
		case ENEMY_TYPE.NPC5:
			mainGame.ShowGlobalHelp("Careful when picking up a storage chest; things tend to fall out and become lost.");
			break;
		case ENEMY_TYPE.NPC6:
			mainGame.ShowGlobalHelp("You'll be needing a sword to defend yourself. Take a couple sticks, some good metal or something else hard and you'll be ready for anything.");
			break;
		case ENEMY_TYPE.NPC7:
			mainGame.ShowGlobalHelp("I'm the weatherman. Today's forecast: monster-killing sunshine!");
			break;
		case ENEMY_TYPE.NPC8:
			mainGame.ShowGlobalHelp("Don't eat raw meat! Cook it with a fireplace to restore your strength.");
			break;
		case ENEMY_TYPE.NPC9:
			mainGame.ShowGlobalHelp("You'll need a workbench to craft with more than three objects. Why? Because you do!");
			break;
		case ENEMY_TYPE.NPC10:
			mainGame.ShowGlobalHelp("To craft something from your inventory, press 'Menu', then 'Select Recipe'. Select the items to combine, press 'Menu' and finally 'Combine!'. At least that's what they tell me...");
			break;
		case ENEMY_TYPE.NPC11:
			mainGame.ShowGlobalHelp("To really make something good, open your inventory after selecting your workbench.");
			break;
		case ENEMY_TYPE.NPC12:
			mainGame.ShowGlobalHelp("Those crocbeasts are scary. I got bit by one and couldn't see straight for days!");
			break;
		case ENEMY_TYPE.NPC13:
			mainGame.ShowGlobalHelp("Beware the beautiful blue goddess. Her power is too much for any mortal to bear.");
			break;
		case ENEMY_TYPE.NPC14:
			mainGame.ShowGlobalHelp("I stayed out one night to see the beautiful goddesses of the earth. Boy, was that a mistake.");
			break;
		case ENEMY_TYPE.NPC15:
			mainGame.ShowGlobalHelp("Some say at night, the dead come back to haunt the living. Not that anyone has stayed up that late to find out...");
			break;
		case ENEMY_TYPE.NPC16:
			mainGame.ShowGlobalHelp("Beware when digging underground. Some say that's where the night monsters dwell.");
			break;
		case ENEMY_TYPE.NPC17:
			mainGame.ShowGlobalHelp("To fight well, you must be patient and methodical; don't swing wildly. If you get hit, fall back and cool off.");
			break;
		case ENEMY_TYPE.NPC18:
			mainGame.ShowGlobalHelp("Wanna dig a hole? It's easy. Just grab your shovel and select 'Dig Down' from the menu. You can even dig up too! Who knew?");
			break;
		default:
			// Any NPC type without its own case lands here, its line switching once QuestLevel
			// reaches 6.
			if (mainGame.QuestLevel < 6) {
				mainGame.ShowGlobalHelp("I am glitch.");
			} else {
				mainGame.ShowGlobalHelp("I am fixed!");
			}
			break;
		}
		Target = null;
	}

	/**
	 * Returns true when something happened (a hit, a talk, a shielded mummy or a detonation),
	 * false when blocked by cooldown, either side being dead, range or sight. Range is
	 * INTERACT_DIST blocks, 20 percent longer for the player, and GetLOS must return 0 for a clear
	 * line.
	 */
	public boolean Attack(FBActor actor, Canvas c) {
		if (attackRate > 0) {
			return false;
		}
		if (actor.Health <= 0) {
			return false;
		}
		if (Health <= 0) {
			return false;
		}
		float attackRange = FBMap.INTERACT_DIST * FBMap.BLOCK_SIZE;
		if (this == mainGame.Player) {
			attackRange = (float) (attackRange * (1 + 0.20));
		}
		if (Helpers.Distance(X, Y, actor.X, actor.Y) > attackRange) {
			return false;
		}
		if (mainGame.loadedMap.GetLOS(X, Y, actor.X, actor.Y, true) != 0) {
			return false;
		}
		// Types from NPC1 up are talkers; this branch returns before any cooldown starts, so a
		// talk leaves attackRate unchanged.
		if (actor.Type >= ENEMY_TYPE.NPC1) {
			HandleNPCTalk();
			return true;
		}
		// A mummy above 100 health takes no melee damage; the strike still returns true but starts
		// no cooldown.
		if (actor.Health > 100 && actor.Type == ENEMY_TYPE.MUMMY) {
			mainGame.MakeGlobalMessage("Monster needs a 'boom'!");
			return true;
		}
		// Player damage is 2 bare-handed and 5, 9, 14 or 20 with a wood, stone, iron or power
		// sword; monster damage is 2 plus 4 to 11, so 6 to 13.
		int dmg = BASE_DAMAGE;
		if (this == mainGame.Player) {
			// Check if we're hitting with the Player's fighting ability
			if (mainGame.Player.SelectedItem != null) {
				// Players using items
				int chance = 0;
				switch (SelectedItem.itemType) {
				case BLOCK_TYPE.WOOD_SWORD:
					dmg += 3;
					chance = 10;
					break;
				case BLOCK_TYPE.STONE_SWORD:
					dmg += 7;
					chance = 20;
					break;
				case BLOCK_TYPE.IRON_SWORD:
					dmg += 12;
					chance = 30;
					break;
				case BLOCK_TYPE.POWER_SWORD:
					dmg += 18;
					chance = 40;
					break;
				}
				// A sword breaks with odds 1 in chance, from 1 in 10 for wood to 1 in 40 for
				// power, yet still adds its bonus to the hit that breaks it, since dmg is already
				// raised.
				if (chance > 0) {
					if (MainActivity.rand.nextInt(chance) == 0) {
						if (SelectedItem.itemType == BLOCK_TYPE.WOOD_SWORD) {
							SoundManager.playSound(1, 1.0f, 1.0f, 0);
						} else {
							SoundManager.playSound(0, 1.0f, 1.0f, 0);
						}
						mainGame.MakeGlobalMessage(FBMap.getBlockName(SelectedItem.itemType) + " broke!");
						Helpers.RemoveItem(HeldItems, SelectedItem.itemType, 1);
					} else {
						SoundManager.playSound(12, 0.9f, 1.0f, 0);
					}
				} else {
					SoundManager.playSound(5, 1.0f, 0.9f, 0);
				}
			} else {
				SoundManager.playSound(5, 1.0f, 0.9f, 0);
			}
		} else {
			// Monsters attacking
			if (Type == ENEMY_TYPE.DETONATE_ZOMBIE) {
				// A detonating zombie sets its own health to 1 and spawns a boom at its block cell
				// instead of striking, returning before knockback and cooldowns.
				Health = 1;
				mainGame.Booms.add(new FBBoom((int)(X / FBMap.BLOCK_SIZE), (int)(Y / FBMap.BLOCK_SIZE), 4, MainActivity.BOOM_DAMAGE, false));
				return true;
			}
			SoundManager.playSound(6, 0.9f, 0.9f, 0);
			dmg += MainActivity.rand.nextInt(8) + 4;
		}
		// Do actual hurt
		actor.knockAngle = Helpers.GetAngle(X, Y, actor.X, actor.Y);
		// The knockAngle set above is used by the victim's next Update; ArmorDamage scales the hit
		// only when the victim is the player.
		actor.ArmorDamage(dmg, false);
		// A hit player loses its own target
		if (actor == mainGame.Player) {
			actor.Target = null;
		} else if (actor.Health <= 0) {
			// They just died!
			Helpers.ProcessItemDrop(actor.Type);
		}
		// The victim is held for 19 ticks against the attacker's 15, so the attacker can strike
		// again before the victim can answer.
		actor.attackRate = (int) (ATTACK_RATE * 1.333);
		if (Type == ENEMY_TYPE.POISON_ZOMBIE) actor.PoisonCounter = POISON_TIME; // Poison counter
		this.attackRate = ATTACK_RATE;
		// Canvas x comes from Y and canvas y from X, the same swap Draw uses, so the line runs
		// from attacker to victim with a circle on the victim.
		c.drawLine(Y - mainGame.ScreenOffsetY, X - mainGame.ScreenOffsetX, actor.Y - mainGame.ScreenOffsetY, actor.X - mainGame.ScreenOffsetX, attackLine);
		c.drawCircle(actor.Y - mainGame.ScreenOffsetY, actor.X - mainGame.ScreenOffsetX, actor.SizeX / 2, attackLine);
		return true;
	}

	/**
	 * Skips actors that are fully faded or off screen, lights the sprite with the map's paint for
	 * its block, adds a raft, held item or target ring where they apply, and shows a fading death
	 * animation once health is gone.
	 */
	public void Draw(Canvas c) {
		if ((Alpha + VisAlphaOffset) <= 0) {
			return;
		}
		// ax, from X, later sets the rectangle's top and bottom, and ay, from Y, its left and
		// right.
		float ax = X - mainGame.ScreenOffsetX;
		float ay = Y - mainGame.ScreenOffsetY;
		// Out of bounds checks, no need to draw them!
		if (ax + SizeX < 0)
			return;
		if (ax - SizeX > mainGame.ScreenWidth)
			return;
		if (ay + SizeY < 0)
			return;
		if (ay - SizeY > mainGame.ScreenHeight)
			return;
		// Define screen location
		_drawrect.top = (int) (ax - SizeX);
		// The body rectangle reaches a full SizeX above ax but only half below, and SizeY / 1.75
		// to each side of ay; with size 29 that is 29 up, about 14 down and about 16 each way.
		_drawrect.bottom = (int) (ax + SizeX / 2);
		_drawrect.left = (int) (ay - SizeY / 1.75);
		_drawrect.right = (int) (ay + SizeY / 1.75);

		int mybx = (int) (X / FBMap.BLOCK_SIZE);
		int myby = (int) (Y / FBMap.BLOCK_SIZE);

		// Source cell: column CurrentFrame, row WalkDir. With ScreenScale 1.5, frame 2 and WalkDir
		// 1 it is left 72, right 108, top 48, bottom 96.
		_srcrect.left = (int) (24 * mainGame.ScreenScale * CurrentFrame);
		_srcrect.right = _srcrect.left + (int) (24 * mainGame.ScreenScale);
		_srcrect.top = (int) (32 * mainGame.ScreenScale * WalkDir);
		_srcrect.bottom = _srcrect.top + (int) (32 * mainGame.ScreenScale);

		boolean useRaft = false;
		// The paint is the map's light for the actor's block; its alpha is set below on every
		// draw.
		_p = mainGame.loadedMap.getLight(mybx, myby);
		if (mainGame.loadedMap.Block[mybx][myby] == BLOCK_TYPE.WATER || mainGame.loadedMap.Block[mybx][myby] == BLOCK_TYPE.LAVA || mainGame.loadedMap.Block[mybx][myby] == BLOCK_TYPE.WATER2 || mainGame.loadedMap.Block[mybx][myby] == BLOCK_TYPE.LAVA2) {
			if (SelectedItem != null && SelectedItem.itemType == BLOCK_TYPE.RAFT) {
				useRaft = true;
			} else {
				useRaft = false;
			}
			// Fading in/out
			if (useRaft == false) {
				// The splash plays only on the frame Alpha drops from above 128, not while the
				// actor stays in the water.
				if (Alpha > 128) {
					SoundManager.playSound(15, 0.5f, 1, 0);
					Alpha = 128;
				}
			} else {
				Alpha = 255;
			}
		} else {
			Alpha = 255;
		}
		if ((Alpha + VisAlphaOffset) < 0) {
			return;
		}
		_p.setAlpha(Alpha + VisAlphaOffset);
		// Switch off image
		if (Health > 0) {
			if (this == mainGame.Player) {
				// BITMAP RAFT
				if (useRaft) {
					// The raft is drawn 3 pixels larger on each side, then the rectangle is
					// restored so the player sprite drawn next keeps its normal size.
					_drawrect.top -= 3;
					_drawrect.bottom += 3;
					_drawrect.left -= 3;
					_drawrect.right += 3;
					c.drawBitmap(mainGame.TileTextures[BLOCK_TYPE.RAFT], null, _drawrect, _p);
					_drawrect.top += 3;
					_drawrect.bottom -= 3;
					_drawrect.left += 3;
					_drawrect.right -= 3;
				}
				// BITMAP PLAYER-----------------------------------
				c.drawBitmap(mainGame.ActorTextures[mainGame.PlayerImageIndex], _srcrect, _drawrect, _p);
				if (SelectedItem != null) {
					// A raft in use is already drawn under the player, so it is not drawn again in
					// the hand.
					if (SelectedItem.itemType != BLOCK_TYPE.RAFT || useRaft == false) {
						// Draw Item held over hand
						byte it = SelectedItem.itemType;
						// The matrix starts from identity each frame: placeable blocks are drawn
						// at half size, other items at 0.65, then mirrored and moved to the other
						// side when WalkDir is 1.
						_m.reset();
						if (FBMap.Placeable(it)) {
							_m.postScale(0.5f, 0.5f);
						} else {
							_m.postScale(0.65f, 0.65f);
						}
						switch (WalkDir) {
						case 1:
							// Left
							_m.postScale(-1, 1);
							_m.postTranslate(_drawrect.left + (float) (SizeX * 1.4), _drawrect.top + SizeY / 2);
							break;
						default:
							// Right
							_m.postTranslate(_drawrect.left - SizeX / 3, _drawrect.top + SizeY / 2);
							break;
						}
						c.drawBitmap(mainGame.TileTextures[it], _m, _p);
					}
				}
			} else {
				// NON PLAYERS------------------------------------------
				/*** First Draw IMAGE ***/
				c.drawBitmap(mainGame.ActorTextures[ImageType], _srcrect, _drawrect, _p);
				// The ring marks the player's current target, orange for monsters and green for
				// NPCs; colour and style are put back because Attack draws with the same paint.
				if (this == mainGame.Player.Target) {
					// Draw target circle
					if (Type < ENEMY_TYPE.NPC1) {
						attackLine.setStyle(Paint.Style.STROKE);
						c.drawCircle(ay, ax, SizeX / 2 + 3, attackLine);
						attackLine.setStyle(Paint.Style.FILL);
					} else {
						// NPC green target
						attackLine.setStyle(Paint.Style.STROKE);
						attackLine.setARGB(255, 32, 255, 32);
						c.drawCircle(ay, ax, SizeX / 2 + 3, attackLine);
						attackLine.setARGB(164, 255, 92, 32);
						attackLine.setStyle(Paint.Style.FILL);
					}
				}
			}
		} else {
			// Dead actors cycle frames 0 to 2 from the first row of the DEATH sheet, their opacity
			// 255 plus _deathcounter falling as Update counts it down.
			CurrentFrame++;
			if (CurrentFrame > 2)
				CurrentFrame = 0;
			_srcrect.left = (int) (24 * mainGame.ScreenScale * CurrentFrame);
			_srcrect.right = _srcrect.left + (int) (24 * mainGame.ScreenScale);
			_srcrect.top = 0;
			_srcrect.bottom = (int) (32 * mainGame.ScreenScale);

			_p.setAlpha(_deathcounter + 255);
			c.drawBitmap(mainGame.ActorTextures[ENEMY_TYPE.DEATH], _srcrect, _drawrect, _p);
		}
	}

	/**
	 * Tests a SizeX by SizeY box centred on (x, y) against every block cell its edges span,
	 * inclusive. With block size 32, SizeX 29 and x 50, columns run from (50 - 14.5) / 32 = 1 to
	 * (50 + 14.5) / 32 = 2.
	 */
	public boolean checkCollision(float x, float y) {
		int sx, sy, ex, ey;
		sx = (int) (((x - SizeX / 2) / FBMap.BLOCK_SIZE));
		sy = (int) (((y - SizeY / 2) / FBMap.BLOCK_SIZE));
		ex = (int) (((x + SizeX / 2) / FBMap.BLOCK_SIZE));
		ey = (int) (((y + SizeY / 2) / FBMap.BLOCK_SIZE));
		for (int xx = sx; xx <= ex; xx++) {
			for (int yy = sy; yy <= ey; yy++) {
				if (mainGame.loadedMap.CheckSolid(xx, yy, true)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Moves the actor to the centre of a random cell, 1 to 46 on each axis, that is neither solid
	 * nor lava; after 20 rejected picks it returns and leaves the position unchanged.
	 */
	public void FixLocation() {
		// Get this actor out of the wall!
		int ax, ay;
		int attempts = 0;
		do {
			ax = MainActivity.rand.nextInt(46) + 1;
			ay = MainActivity.rand.nextInt(46) + 1;
			attempts++;
			if (attempts > 20) {
				return;
			}
		} while (mainGame.loadedMap.CheckSolid(ax, ay, true) || mainGame.loadedMap.Block[ax][ay] == BLOCK_TYPE.LAVA || mainGame.loadedMap.Block[ax][ay] == BLOCK_TYPE.LAVA2);
		// Got a new location!
		X = (float) (ax + 0.5) * FBMap.BLOCK_SIZE;
		Y = (float) (ay + 0.5) * FBMap.BLOCK_SIZE;
	}

	/**
	 * Non-players first run AI goals, fading, sunlight and trap damage; then every actor counts
	 * down its cooldown, takes lava damage, follows knockback or steers toward XTarget, and moves
	 * under friction, speed limits and wall collision, before the death fade and poison.
	 */
	public void Update() {
		try {
			// For Player and NPCs
			int myblockx = (int) (X / FBMap.BLOCK_SIZE);
			int myblocky = (int) (Y / FBMap.BLOCK_SIZE);
			if (this != mainGame.Player) {
				// Non Players
				if (Health > 0) {
					// AI
					if (Target == null) {
						// Look for target
						if (MainActivity.rand.nextInt(40) == 0) {
							int destX = 0, destY = 0;
							// Find a free slot
							for (int i = 0; i < 8; i++) {
								// Up to 8 tries for a cell within 5 blocks each way that is on the
								// map and not water; if all fail, the last pick stays, and the
								// clamp below pulls an off-map goal back to the edge. The goal is
								// the cell's corner, not its centre.
								destX = (int) (MainActivity.rand.nextInt(11) - 5 + (X / FBMap.BLOCK_SIZE));
								destY = (int) (MainActivity.rand.nextInt(11) - 5 + (Y / FBMap.BLOCK_SIZE));
								if (destX >= FBMap.MAP_SIZE || destX < 0 || destY >= FBMap.MAP_SIZE || destY < 0) continue;
								if (mainGame.loadedMap.Block[destX][destY] != BLOCK_TYPE.WATER && mainGame.loadedMap.Block[destX][destY] != BLOCK_TYPE.WATER2) {
									break;
								}
							}
							XTarget = FBMap.BLOCK_SIZE * destX;
							YTarget = FBMap.BLOCK_SIZE * destY;
						}
						// With 1 in 20 odds per tick, any non-player with a clear line to the
						// player takes the player as Target; NPCs drop it again below.
						if (MainActivity.rand.nextInt(20) == 0) {
							if (mainGame.loadedMap.GetLOS(X, Y, mainGame.Player.X, mainGame.Player.Y, true) == 0) {
								Target = mainGame.Player;
							}
						}
					} else {
						// Has a target
						if (MainActivity.rand.nextInt(55) == 0) {
							// Pick a location near the target and at diff block
							XTarget = Target.X + MainActivity.rand.nextInt(FBMap.BLOCK_SIZE * 6) - FBMap.BLOCK_SIZE * 3;
							// nextInt(6 blocks) minus 3 blocks gives an offset from -3 blocks up
							// to just under +3 on each axis around the target.
							YTarget = Target.Y + MainActivity.rand.nextInt(FBMap.BLOCK_SIZE * 6) - FBMap.BLOCK_SIZE * 3;
							// Monster sounds here
							if (mainGame.Sound_Enemy_Timer == 0) {
								// Lower volume w/ distance
								float vol = 1 - Helpers.Distance(mainGame.Player.X, mainGame.Player.Y, X, Y) / (FBMap.BLOCK_SIZE * 15);
								// Volume falls linearly to zero at 15 blocks, so 6 blocks away
								// gives 0.6; farther away nothing plays and the shared
								// Sound_Enemy_Timer is not restarted.
								if (vol > 0) {
									mainGame.Sound_Enemy_Timer = MainActivity.ENEMY_SOUND_DELAY;
									switch (Type) {
									case ENEMY_TYPE.MUMMY:
									case ENEMY_TYPE.POISON_ZOMBIE:
										mainGame.Sound_Enemy = SoundManager.playSound(2, vol, 1, 0);
										break;
									case ENEMY_TYPE.DETONATE_ZOMBIE:
										mainGame.Sound_Enemy = SoundManager.playSound(9, vol, 1, 0);
										break;
									case ENEMY_TYPE.ZOMBIE:
										mainGame.Sound_Enemy = SoundManager.playSound(8, vol, 1, 0);
										break;
									case ENEMY_TYPE.FAST_ZOMBIE:
										mainGame.Sound_Enemy = SoundManager.playSound(10, vol, 1, 0);
										break;
									case ENEMY_TYPE.INVIS_ZOMBIE:
										mainGame.Sound_Enemy = SoundManager.playSound(7, vol, 1, 0);
										break;
									}
								}
							}
						}
						if (MainActivity.rand.nextInt(30) == 0) {
							// Here GetLOS returning 1 means blocked, and a blocked chase is
							// dropped on about 1 tick in 30.
							if (mainGame.loadedMap.GetLOS(X, Y, Target.X, Target.Y, true) == 1) {
								Target = null;
							}
						}
					}
					// Goals are kept within 0 to BLOCK_SIZE * MAP_SIZE, so a live non-player never
					// keeps the -1 no-goal value.
					if (XTarget < 0) XTarget = 0;
					if (YTarget < 0) YTarget = 0;
					if (XTarget > FBMap.BLOCK_SIZE * FBMap.MAP_SIZE) XTarget = FBMap.BLOCK_SIZE * FBMap.MAP_SIZE;
					if (YTarget > FBMap.BLOCK_SIZE * FBMap.MAP_SIZE) YTarget = FBMap.BLOCK_SIZE * FBMap.MAP_SIZE;
					// NPCs never keep a target and fade away at night
					if (Type >= ENEMY_TYPE.NPC1) {
						Target = null;
						if (mainGame.isNight) {
							VisAlphaOffset -= 10;
							// At 10 per tick an NPC reaches -255 after 26 night ticks and is
							// queued in ActorsToRemove.
							if (VisAlphaOffset <= -255) {
								mainGame.ActorsToRemove.add(this);
							}
						}
					} else {
						// Monsters
						if (mainGame.loadedMap.MyZ == 0) {
							// Only on the surface layer, MyZ 0, and while SunLight exceeds
							// ENEMY_LIGHT, a monster loses 1 health on about one tick in 8.
							if (mainGame.loadedMap.SunLight > FBMap.ENEMY_LIGHT) {
								if (MainActivity.rand.nextInt(8) == 0) {
									// Sun is taking this monster out
									Health--;
								}
							}
						}
					}
				}
				// The offset drops 25 per check from 0 and can reach -275, since the test runs
				// before subtracting.
				if (MainActivity.rand.nextBoolean()) {
					// Look for new LOS, can be really quite time consuming
					if (mainGame.loadedMap.GetLOS(X, Y, mainGame.Player.X, mainGame.Player.Y, false) == 1) {
						// Line of sight blocked: fade out
						if (VisAlphaOffset > -255) {
							VisAlphaOffset -= 25;
						}
					} else {
						// Clear sight restores full visibility for monsters at any time, but for
						// NPCs only by day, so the night fade continues.
						if (Type < ENEMY_TYPE.NPC1 || mainGame.isNight == false) {
							VisAlphaOffset = 0;
						}
					}
				}
				// Burn actors
				if (mainGame.loadedMap.Block[myblockx][myblocky] == BLOCK_TYPE.TRAP && Health > 0) {
					// A live actor on a trap is frozen and loses 3 health per tick; the kill drops
					// its loot and, with 1 in 3 odds, turns the trap into stone floor.
					XSpeed = 0;
					YSpeed = 0;
					Health -= 3;
					if (Health <= 0) {
						// Just burned to death
						Helpers.ProcessItemDrop(Type);
						if (MainActivity.rand.nextInt(3) == 0) {
							mainGame.loadedMap.Block[myblockx][myblocky] = BLOCK_TYPE.STONE_FLOOR;
						}
					}
				}
			}
			// Runs for the player too, so every cooldown set by Attack counts down here.
			if (attackRate > 0)
				attackRate--;
			// Blocks 4 and 44 drain health
			if (mainGame.loadedMap.Block[myblockx][myblocky] == BLOCK_TYPE.LAVA || mainGame.loadedMap.Block[myblockx][myblocky] == BLOCK_TYPE.LAVA2) {
				Health--;
			}
			if (XTarget != -1) {
				// Knocked back by a hit
				if (knockAngle > -360) {
					// Knockback replaces speed with MaxSpeed in the hit direction and returns at
					// once, skipping friction, collision, movement, death fade and poison this
					// tick; the push moves the actor next tick. Actors whose XTarget is -1 never
					// reach this.
					XSpeed = Helpers.moveToValueX(knockAngle) * MaxSpeed;
					YSpeed = Helpers.moveToValueY(knockAngle) * MaxSpeed;
					knockAngle = -361;
					return;
				} else if (Health > 0) {
					if (Helpers.Distance(X, Y, XTarget, YTarget) > 4) {
						// Quadrants of 90 degrees centred on 0, 90, 180 and 270 map to rows 2, 1,
						// 0 and 3; Rotation 100 gives (int)(145 / 90) = 1, row 1, and 315 or more
						// falls to the default row 2.
						float Rotation = Helpers.GetAngle(X, Y, XTarget, YTarget);
						// Face the walking direction
						switch ((int) ((Rotation + 45) / 90f)) {
						case 0:
							WalkDir = 2;
							break;
						case 1:
							WalkDir = 1;
							break;
						case 2:
							WalkDir = 0;
							break;
						case 3:
							WalkDir = 3;
							break;
						default:
							WalkDir = 2;
							break;
						}
						// Frames advance only while moving faster than 0.1 on an axis, so an actor
						// at rest keeps its pose.
						if (Math.abs(XSpeed) > 0.1 || Math.abs(YSpeed) > 0.1) {
							CurrentFrame++;
							if (CurrentFrame > 2)
								CurrentFrame = 0;
						}
						final float v = 4;
						XSpeed += Helpers.moveToValueX(Rotation) * v;
						YSpeed += Helpers.moveToValueY(Rotation) * v;
						// Water or lava without a raft divides the whole accumulated speed by 1.75
						// each tick, not just the new push.
						if (mainGame.loadedMap.Block[myblockx][myblocky] == BLOCK_TYPE.WATER || mainGame.loadedMap.Block[myblockx][myblocky] == BLOCK_TYPE.LAVA || mainGame.loadedMap.Block[myblockx][myblocky] == BLOCK_TYPE.WATER2 || mainGame.loadedMap.Block[myblockx][myblocky] == BLOCK_TYPE.LAVA2) {
							if (SelectedItem == null || SelectedItem.itemType != BLOCK_TYPE.RAFT) {
								// Running through water is slow
								XSpeed = (float) (XSpeed / 1.75);
								YSpeed = (float) (YSpeed / 1.75);
							}
						}
					} else {
						// Within 4 pixels the actor stops and takes its own spot as goal, so it
						// stays put until a new goal is set.
						XSpeed = 0;
						YSpeed = 0;
						XTarget = X;
						YTarget = Y;
					}
				}
			}
			// Friction
			XSpeed *= GROUND_FRICTION;
			YSpeed *= GROUND_FRICTION;

			// Each axis is clamped on its own, so a diagonal move can reach MaxSpeed on both axes
			// at once.
			if (XSpeed > MaxSpeed)
				XSpeed = MaxSpeed;
			if (XSpeed < -MaxSpeed)
				XSpeed = -MaxSpeed;
			if (YSpeed > MaxSpeed)
				YSpeed = MaxSpeed;
			if (YSpeed < -MaxSpeed)
				YSpeed = -MaxSpeed;
			// Squeeze to avoid hitting walls
			if (mainGame.loadedMap != null) {
				// Axes are tested alone, then together, so an actor slides along a wall; only a
				// move blocked solely at a diagonal corner zeroes both.
				if (checkCollision(X + XSpeed, Y)) {
					XSpeed = 0;
				}

				if (checkCollision(X, Y + YSpeed)) {
					YSpeed = 0;
				}

				if (checkCollision(X + XSpeed, Y + YSpeed)) {
					XSpeed = 0;
					YSpeed = 0;
				}
			}
			X += XSpeed;
			Y += YSpeed;
			// The death sound plays on the first dead tick while _deathcounter is still 0; after
			// 26 ticks at -10 each it is clamped to -255 and the actor is queued for removal.
			if (Health <= 0) {
				if (_deathcounter == 0)
					SoundManager.playSound(14, 0.8f, 1.0f, 0);
				// Man has died, fade out
				_deathcounter -= 10;
				if (_deathcounter < -255) {
					_deathcounter = -255;
					mainGame.ActorsToRemove.add(this);
				}
			}
			if (PoisonCounter > 0) {
				if (MainActivity.rand.nextInt(6) == 0)
					Health--;
				PoisonCounter--;
			}
		} catch (Exception ex) {
			// Any exception, such as a block index out of range when the actor stands off the map,
			// relocates the actor instead of ending the tick with an error.
			FixLocation();
		}
	}
}
