/*
 * Checks the rules that the jobs rest on, calling them directly instead of through touches:
 * recipes and loot, item stacks and slots, armour images and angles, map solidity, line of sight,
 * light, saving and edge painting, combat and collision, and the raw save-file layouts. Each test
 * still launches the game first, because these checks use its Player, its map and its toasts and
 * dialogs.
 */
package org.me.droidcraftfree;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules that the jobs rest on, part by part. */
public class RulesTest extends GameTestBase {
	/**
	 * Reads alternating type and count values; for example, items(17, 1, 16, 2) gives a 17 with
	 * count 1 and then a 16 with count 2. An odd number of values throws at the last pair.
	 */
	private static ArrayList<FBItem> items(int... typeAndCount) {
		ArrayList<FBItem> list = new ArrayList<>();
		for (int i = 0; i < typeAndCount.length; i += 2) list.add(new FBItem((byte) typeAndCount[i], typeAndCount[i + 1]));
		return list;
	}

	@Test
	public void recipesNeedTheirStationAndExactParts() throws Exception {
		launch();
		ArrayList<FBItem> out = new ArrayList<>();
		// The same parts fail at station 10, with a toast, and succeed at station 11.
		assertFalse(FBItem.ProcessRecipe(items(17, 1, 16, 2), out, (byte) 10));
		assertEquals("Select a placed processor first", ShadowToast.getTextOfLatestToast());
		assertTrue(FBItem.ProcessRecipe(items(17, 1, 16, 2), out, (byte) 11));
		assertTrue(FBItem.ProcessRecipe(items(17, 5), out, (byte) 11));
		assertTrue(FBItem.ProcessRecipe(items(21, 4), out, (byte) 10));
		// The three successful recipes leave three stacks in out: two 35s, one 60 and one 45.
		assertEquals(2, Helpers.GetItem(out, (byte) 35).itemCount);
		assertEquals(1, Helpers.GetItem(out, (byte) 60).itemCount);
		assertEquals(1, Helpers.GetItem(out, (byte) 45).itemCount);
		assertFalse(FBItem.ProcessRecipe(new ArrayList<FBItem>(), out, (byte) 10));
		// An empty list and a zero-count part both fail without adding to out; only the zero-count
		// part toasts "Empty recipe!".
		assertFalse(FBItem.ProcessRecipe(items(21, 0), out, (byte) 10));
		assertEquals("Empty recipe!", ShadowToast.getTextOfLatestToast());
		assertEquals(3, out.size());
		// HasSameItemCount needs both type and count to match some stack in the list; its position
		// in the list does not matter.
		assertTrue(FBItem.HasSameItemCount(new FBItem((byte) 21, 2), items(5, 1, 21, 2)));
		assertFalse(FBItem.HasSameItemCount(new FBItem((byte) 21, 1), items(21, 2)));
		assertFalse(FBItem.IsLoot((byte) 17, 0));
		// IsLoot depends on the second argument: 17 passes at 2 but not at 0, 60 only at 3, and 81
		// fails even at 3.
		assertTrue(FBItem.IsLoot((byte) 17, 2));
		assertFalse(FBItem.IsLoot((byte) 60, 2));
		assertTrue(FBItem.IsLoot((byte) 60, 3));
		assertFalse(FBItem.IsLoot((byte) 81, 3));
	}

	@Test
	public void helpersKeepStacksSlotsArmourAndAngles() throws Exception {
		launch();
		ArrayList<FBItem> held = game.Player.HeldItems;
		give(5, 97);
		// AddItem returns what does not fit: 97 + 5 stops at 99 and returns 3.
		assertEquals(3, Helpers.AddItem(held, (byte) 5, 5));
		assertEquals(99, count(5));
		idle();
		assertTrue(ShadowToast.showedToast("Max item count reached!"));
		for (int type = 21; held.size() < FBActor.MAX_ITEM_SLOTS; type++) give(type, 1);
		// Once every slot holds a stack, a new type is refused whole, and both items are returned.
		assertEquals(2, Helpers.AddItem(held, (byte) 84, 2));
		idle();
		assertEquals("No inventory room!", ShadowToast.getTextOfLatestToast());
		ArrayList<FBItem> fresh = new ArrayList<>();
		// Adding type 20 to an empty list returns 0, yet the list stays empty.
		assertEquals(0, Helpers.AddItem(fresh, (byte) 20, 3));
		assertEquals(0, fresh.size());
		game.Player.SelectedItem = Helpers.GetItem(held, (byte) 5);
		Helpers.RemoveItem(held, (byte) 5, 200);
		// Removing more than is held empties the stack and also clears SelectedItem.
		assertNull(game.Player.SelectedItem);
		assertEquals(0, count(5));
		// Missing types give the same instance from both lists.
		assertSame(Helpers.GetItem(held, (byte) 83), Helpers.GetItem(fresh, (byte) 1));
		held.clear();
		held.add(new FBItem((byte) 59, 1));
		held.add(new FBItem((byte) 58, 1));
		Helpers.UpdatePlayerImage();
		// Items 59 and 58 together give image 8 and 58 alone gives 7; give() also updates the
		// image, and adding 60 gives 9. An empty list gives 6.
		assertEquals(8, game.PlayerImageIndex);
		held.remove(0);
		Helpers.UpdatePlayerImage();
		assertEquals(7, game.PlayerImageIndex);
		give(60, 1);
		assertEquals(9, game.PlayerImageIndex);
		held.clear();
		Helpers.UpdatePlayerImage();
		assertEquals(6, game.PlayerImageIndex);
		// GetAngle reports due +X as 360, not 0. AngleDiff is signed, so crossing 0 gives -20 one
		// way and +20 the other.
		assertEquals(360, Helpers.GetAngle(0, 0, 1, 0), 0.01);
		assertEquals(90, Helpers.GetAngle(0, 0, 0, 1), 0.01);
		assertEquals(-20, Helpers.AngleDiff(350, 10), 0.01);
		assertEquals(20, Helpers.AngleDiff(10, 350), 0.01);
		assertEquals(1, Helpers.moveToValueX(0), 0.001);
		assertEquals(1, Helpers.moveToValueY(90), 0.001);
	}

	@Test
	public void mapSolidsSightLightSavingAndEdges() throws Exception {
		launch();
		flatWorld(10, 10);
		FBMap m = game.loadedMap;
		m.Block[5][5] = 10;
		// Block 10 is solid only when the flag is true, and points off the map count as solid
		// either way.
		assertTrue(m.CheckSolid(5, 5, true));
		assertFalse(m.CheckSolid(5, 5, false));
		assertTrue(m.CheckSolid(-1f, 10f, false));
		assertTrue(m.CheckSolid(48, 0, false));
		assertFalse(FBMap.Diggable((byte) 3));
		assertFalse(FBMap.Diggable((byte) 70));
		assertTrue(FBMap.Diggable((byte) 2));
		assertFalse(FBMap.Placeable((byte) 22));
		assertTrue(FBMap.Placeable((byte) 9));
		float from = 10.5f * bs, to = 14.5f * bs;
		assertEquals(0, m.GetLOS(from, from, from, to, true));
		m.Block[10][12] = 10;
		// GetLOS gives 0 for a clear path and 1 when the block 10 lies between the points with the
		// flag true. With the flag false, a target 14 blocks away also gives 1.
		assertEquals(1, m.GetLOS(from, from, from, to, true));
		assertEquals(0, m.GetLOS(from, from, from, to, false));
		assertEquals(1, m.GetLOS(from, from, from, 24.5f * bs, false));
		m.Block[20][20] = 23;
		m.Block[20][23] = 5;
		m.ProcessAllLights();
		m.ProcessAllLights();
		// After two passes, the 23 is at 212 and both [20][22] and the block 5 at [20][23] are at
		// 164. Cells far away stay at MIN_LIGHT.
		assertEquals(212, m.BlockLight[20][20]);
		assertEquals(164, m.BlockLight[20][22]);
		assertEquals(164, m.BlockLight[20][23]);
		assertEquals(FBMap.MIN_LIGHT, m.BlockLight[20][40]);
		m.Block[1][1] = 43;
		m.Block[1][2] = 44;
		m.Block[1][3] = 80;
		m.Save(game);
		game._hasPortal = false;
		FBMap loaded = new FBMap(0, 0, 0, false);
		assertTrue(loaded.Load(game));
		// Saved 43 and 44 load back as 3 and 4, while 23 loads unchanged. The 80 sets _hasPortal
		// again during Load.
		assertEquals(3, loaded.Block[1][1]);
		assertEquals(4, loaded.Block[1][2]);
		assertEquals(23, loaded.Block[20][20]);
		assertTrue(game._hasPortal);
		m.edgesLoaded[0] = 1;
		m.PaintBlocks((byte) 8, 24, 45, 4, true, (byte) 20);
		// With edgesLoaded[0] set, the painted 8s stop at column 46 and the edge column 47 stays
		// 0; cleared, the paint reaches 47.
		assertEquals(0, m.Block[24][47]);
		assertEquals(8, m.Block[24][46]);
		m.edgesLoaded[0] = 0;
		m.PaintBlocks((byte) 8, 24, 45, 4, true, (byte) 20);
		assertEquals(8, m.Block[24][47]);
	}

	@Test
	public void actorsArmourReachTalkItemsAndCollision() throws Exception {
		launch();
		flatWorld(10, 10);
		FBActor p = game.Player;
		Canvas c = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		give(59, 1);
		p.ArmorDamage(12, false);
		// With armour 59 held, a 12-point hit costs the player 7 health, while the monster without
		// armour loses the full 12.
		assertEquals(93, p.Health);
		FBActor m = game.loadedMap.spawnEnemy(10.5f * bs, 12f * bs, 15);
		m.Type = 0;
		m.Health = 20;
		m.ArmorDamage(12, false);
		assertEquals(8, m.Health);
		assertFalse(m.Attack(p, c));
		assertTrue(p.Attack(m, c));
		// The monster's attack fails and the player's lands, dealing BASE_DAMAGE and setting
		// attackRate to ATTACK_RATE.
		assertEquals(8 - FBActor.BASE_DAMAGE, m.Health);
		assertEquals(FBActor.ATTACK_RATE, p.attackRate);
		p.attackRate = 0;
		FBActor npc = game.loadedMap.spawnEnemy(11.5f * bs, 10.5f * bs, 20);
		p.Target = npc;
		// With attackRate cleared, hitting the type 20 NPC brings its health to 10, clears Target
		// and opens its crafting dialog.
		assertTrue(p.Attack(npc, c));
		assertEquals(10, npc.Health);
		assertNull(p.Target);
		idle();
		assertTrue(dialogText().startsWith("To craft something"));
		give(22, 1);
		p.SelectedItem = Helpers.GetItem(p.HeldItems, (byte) 22);
		// Using the only 22 removes it and clears the selection, so a second use returns false.
		assertTrue(p.UseSelectedItem());
		assertEquals(0, count(22));
		assertNull(p.SelectedItem);
		assertFalse(p.UseSelectedItem());
		game.loadedMap.Block[10][11] = 5;
		// Standing exactly on the player's centre does not collide; 5 pixels further in Y does,
		// with a 5 placed on the next block.
		assertFalse(p.checkCollision(10.5f * bs, 10.5f * bs));
		assertTrue(p.checkCollision(10.5f * bs, 10.5f * bs + 5));
	}

	/**
	 * Writes each value with the stream's primitive writer for its boxed type. Anything not a
	 * Float, Boolean or Short must be an Integer, or the cast throws. The order has to match what
	 * the game's loaders read.
	 */
	private void writeFields(String name, Object... values) throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(game.storageDir, name)))) {
			for (Object v : values) {
				if (v instanceof Float) out.writeFloat((Float) v);
				else if (v instanceof Boolean) out.writeBoolean((Boolean) v);
				else if (v instanceof Short) out.writeShort((Short) v);
				else out.writeInt((Integer) v);
			}
		}
	}

	@Test
	public void saveFilesPlayerEnemiesAndSpawnPoint() throws Exception {
		launch();
		// The ten values load as position, health, SunLight and dayTimer. itemTimer and QuestLevel
		// come out as 0, and the boss cell is within one of 0.
		writeFields("PlayerSave.dat", 5.5f * bs, 6.5f * bs, 55, 0, false, (short) 200, 500, 0, 0, 0);
		game.QuestLevel = 4;
		game.itemTimer = 99;
		game.LoadPlayer(game);
		assertEquals(5.5f * bs, game.Player.X, 0);
		assertEquals(55, game.Player.Health);
		assertEquals(200, game.loadedMap.SunLight);
		assertEquals(500, game.dayTimer);
		assertEquals(0, game.itemTimer);
		assertEquals(0, game.QuestLevel);
		assertTrue(Math.abs(game.BossX) <= 1 && Math.abs(game.BossY) <= 1);
		// A count of 2, then records of X, Y, health and type. By day only the type 15 record is
		// kept, and at night neither is.
		writeFields("Enemies0_0_0.dat", 2, 5.5f * bs, 5.5f * bs, 7, 15, 8.5f * bs, 8.5f * bs, 20, 0);
		game.isNight = false;
		game.loadedMap.SunLight = 255;
		game.AllActors.clear();
		game.LoadEnemies(game);
		assertEquals(1, game.AllActors.size());
		assertEquals(15, game.AllActors.get(0).Type);
		assertEquals(7, game.AllActors.get(0).Health);
		game.isNight = true;
		game.AllActors.clear();
		game.LoadEnemies(game);
		assertEquals(0, game.AllActors.size());
		game.isNight = false;
		game.UpdateSpawnPoint(game, 0, 0, 0, 7, 9);
		// A spawn point written for cell (0, 0, 0) at block (7, 9) puts the player on that block's
		// centre.
		game.UseSpawnPoint(game, true);
		assertEquals(7.5f * bs, game.Player.X, 0);
		assertEquals(9.5f * bs, game.Player.Y, 0);
		game.DeleteSpawnPoint(game);
		assertFalse(game.SpawnPointExists(game));
	}
}
