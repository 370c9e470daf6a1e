/*
 * Drives the game the way a player does, with one test for each job: starting, walking across map
 * edges, digging, placing, the inventory, crafting, storage, quests, fighting, respawning,
 * resetting, saving, day and night, help and sound. Each test calls launch() first, which halts
 * the game's own loop, so frames advance only through frames(), which calls updateGame directly.
 * flatWorld then gives a known grass map that holds only the player. The checks read the game's
 * public fields and Robolectric's shadows (toasts, dialogs, the media player and the sound pool)
 * rather than the drawn screen.
 */
package org.me.droidcraftfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/** One test for each job that the game offers, driven as a player does. */
public class JobsTest extends GameTestBase {
	@Test
	public void startsNewGame() throws Exception {
		launch();
		// dialogText reads the newest AlertDialog, so this checks the dialog that a fresh launch
		// leaves open.
		assertTrue(dialogText().startsWith("Welcome to"));
		FBMap map = game.loadedMap;
		// The OR is 0 only when all three coordinates are 0; for example, MyY = 1 gives 1.
		assertEquals(0, map.MyX | map.MyY | map.MyZ);
		int trees = 0, grass = 0;
		for (byte[] row : map.Block)
			for (byte b : row) {
				if (b == 2) trees++;
				if (b == 0) grass++;
			}
		assertTrue(trees > 0 && grass > 0);
		assertFalse(map.CheckSolid(game.Player.X, game.Player.Y, true));
		assertEquals(R.raw.droidfieldday, shadowOf(game.ambientPlayer).getSourceResId());
		int timer = game.dayTimer;
		frames(3);
		// Each frames(1) runs one updateGame, so three frames lower dayTimer by exactly three.
		assertEquals(timer - 3, game.dayTimer);
		// lastFrame is kept by ShadowGameSurface's holder, so a non-null value shows that these
		// updates drew at least one frame.
		assertNotNull(((ShadowGameSurface.ScreenHolder) game.dHolder).lastFrame);
	}

	@Test
	public void unmountedStorageFinishes() {
		// This overrides the mounted state that mountStorage set before the test; create() alone
		// is enough for the activity to toast and finish.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("External memory not mounted"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapSelectsMovesAndTogglesDoors() throws Exception {
		launch();
		flatWorld(10, 10);
		// tap passes map Y as the screen X, so (10, 14) is four blocks along map Y from the player
		// standing on (10, 10).
		tap(10, 14);
		assertTrue(game.BlockSel);
		assertEquals(14, game.BlockYSel);
		// Forty frames let the player walk the four blocks; only the block index along Y is
		// checked.
		frames(40);
		assertEquals(14, (int) (game.Player.Y / bs));
		game.loadedMap.Block[12][14] = 45;
		// Block 45 becomes 46 on one tap and goes back to 45 on the next. The later 46 under the
		// player, at (10, 14), stays 46 when tapped.
		tap(12, 14);
		assertEquals(46, game.loadedMap.Block[12][14]);
		tap(12, 14);
		assertEquals(45, game.loadedMap.Block[12][14]);
		game.loadedMap.Block[10][14] = 46;
		tap(10, 14);
		assertEquals(46, game.loadedMap.Block[10][14]);
		assertNull(shadowOf(game).getOptionsMenu());
		// The corner at screen (ScreenHeight - 5, ScreenWidth - 5) opens the options menu, which
		// was null before.
		tapScreen(game.ScreenHeight - 5, game.ScreenWidth - 5, 50);
		assertNotNull(shadowOf(game).getOptionsMenu());
	}

	@Test
	public void walkingOverAnEdgeTravelsAndBack() throws Exception {
		launch();
		flatWorld(24, 45);
		// The player stands at Y 45, and the tap at 47 walks off the last column of the 48-wide
		// map. Block 5 at [5][47] should appear at [5][0] on the next map, and the 8 marks the
		// first map for the walk back.
		game.loadedMap.Block[5][47] = 5;
		game.loadedMap.Block[20][30] = 8;
		tap(24, 47);
		// Frames stop as soon as MyY changes; the 60-frame limit keeps a failure from looping
		// forever.
		for (int i = 0; i < 60 && game.loadedMap.MyY == 0; i++) frames(1);
		assertEquals(1, game.loadedMap.MyY);
		assertEquals(5, game.loadedMap.Block[5][0]);
		assertTrue(game.Player.Y < bs);
		// Leaving a map writes it to a file named after its X_Y_Z cell, here 0_0_0.dat.
		assertTrue(new java.io.File(game.storageDir, "0_0_0.dat").exists());
		// Columns 1 to 47 are cleared and column 0 is kept, so nothing blocks the walk back across
		// Y 0.
		for (byte[] row : game.loadedMap.Block) java.util.Arrays.fill(row, 1, 48, (byte) 0);
		standAt(24, 2);
		frames(1);
		tap(24, 0);
		for (int i = 0; i < 60 && game.loadedMap.MyY == 1; i++) frames(1);
		assertEquals(0, game.loadedMap.MyY);
		// Back on MyY 0 the earlier 8 is still there, so the first map was reloaded from its save,
		// and the player enters beyond 47 blocks.
		assertEquals(8, game.loadedMap.Block[20][30]);
		assertTrue(game.Player.Y > 47 * bs);
	}

	@Test
	public void longPressDigsWithinReach() throws Exception {
		launch();
		flatWorld(10, 10);
		FBMap map = game.loadedMap;
		map.Block[10][11] = 2;
		// longPress taps the block to select it, then holds a touch for LONG_PRESS_TIME + 1
		// updateGame calls.
		longPress(10, 11, MainActivity.LONG_PRESS_TIME + 1);
		assertEquals(2, count(21));
		// Digging block 2 gives two of item 21 and leaves block 13 in its place.
		assertEquals(13, map.Block[10][11]);
		map.Block[11][10] = 16;
		longPress(11, 10, MainActivity.LONG_PRESS_TIME + 1);
		// Block 16 is not dug without item 33 selected: the game toasts and no 16 is added.
		assertTrue(ShadowToast.showedToast("Need better digging tool!"));
		assertEquals(0, count(16));
		give(33, 1);
		equip(33);
		map.Block[11][10] = 16;
		longPress(11, 10, MainActivity.LONG_PRESS_TIME + 1);
		assertEquals(1, count(16));
		map.Block[9][10] = 47;
		longPress(9, 10, MainActivity.LONG_PRESS_TIME + 1);
		assertTrue(dialogText().startsWith("Recipe hint!"));
		// Digging block 47 shows a recipe hint and brings SavedRecipes to 4 entries.
		assertEquals(4, game.SavedRecipes.size());
		map.Block[10][9] = 3;
		give(55, 1);
		equip(55);
		longPress(10, 9, MainActivity.LONG_PRESS_TIME + 1);
		// With item 55 selected, a long press on block 3 swaps the 55 for one 56.
		assertEquals(1, count(56));
		assertEquals(0, count(55));
		map.Block[10][12] = 5;
		map.Block[10][13] = 2;
		standAt(10, 11);
		// With the player at (10, 11), the block 5 at [10][12] lies between the player and the 2
		// at [10][13], and that 2 stays in place.
		longPress(10, 13, MainActivity.LONG_PRESS_TIME + 1);
		assertEquals(2, map.Block[10][13]);
	}

	@Test
	public void selectedItemIsPlacedWithinReach() throws Exception {
		launch();
		flatWorld(10, 10);
		FBMap map = game.loadedMap;
		give(5, 3);
		give(56, 1);
		give(23, 1);
		give(77, 1);
		equip(5);
		tap(10, 13);
		// Fifteen frames give the placing time to finish; one of the three 5s is used.
		frames(15);
		assertEquals(5, map.Block[10][13]);
		assertEquals(2, count(5));
		int px = (int) (game.Player.X / bs), py = (int) (game.Player.Y / bs);
		tap(px, py);
		frames(3);
		// A tap on the player's own block places nothing: the block stays 0 and two 5s remain.
		assertEquals(0, map.Block[px][py]);
		assertEquals(2, count(5));
		standAt(10, 10);
		equip(56);
		tap(13, 10);
		frames(15);
		// Both outcomes of placing 56 are allowed, block 3 or 43 and either the 56 kept or a
		// "Bucket broke!" toast, so the check does not depend on chance.
		assertTrue(map.Block[13][10] == 3 || map.Block[13][10] == 43);
		assertTrue(count(56) == 1 || ShadowToast.showedToast("Bucket broke!"));
		standAt(10, 10);
		equip(23);
		tap(7, 10);
		frames(15);
		assertEquals(23, map.Block[7][10]);
		// Placing block 23 lights its block above MIN_LIGHT.
		assertTrue(map.BlockLight[7][10] > FBMap.MIN_LIGHT);
		standAt(10, 10);
		equip(77);
		tap(10, 7);
		frames(15);
		assertEquals(77, map.Block[10][7]);
		// Placing item 77 also records a spawn point, which SpawnPointExists then finds.
		assertTrue(ShadowToast.showedToast("Spawn point set"));
		assertTrue(game.SpawnPointExists(game));
	}

	@Test
	public void inventorySelectsDestroysAndLeaves() throws Exception {
		launch();
		flatWorld(10, 10);
		give(21, 2);
		give(5, 3);
		choose("Manage Inventory");
		// assertSame shows that the inventory screen draws the player's own list, so taps on it
		// act on HeldItems.
		assertSame(game.Player.HeldItems, game.drawingInventory);
		frames(1);
		pick(5);
		assertEquals(5, game.Player.SelectedItem.itemType);
		choose("Destroy Selected");
		assertEquals("Destroy selected item?", dialogText());
		clickYes();
		assertEquals(0, count(5));
		// Destroying the selected stack also clears SelectedItem, so no reference to the removed
		// item remains.
		assertNull(game.Player.SelectedItem);
		pick(21);
		// A tap at the far screen edge closes the inventory and keeps 21 selected.
		tapScreen(100, game.ScreenWidth - 5, 50);
		assertNull(game.drawingInventory);
		assertEquals(21, game.Player.SelectedItem.itemType);
		choose("Stop Item Use");
		assertNull(game.Player.SelectedItem);
		choose("Manage Inventory");
		// The back key closes the inventory, like the edge tap above.
		back();
		assertNull(game.drawingInventory);
	}

	@Test
	public void craftingCombinesKnownRecipes() throws Exception {
		launch();
		flatWorld(10, 10);
		give(21, 6);
		give(5, 2);
		choose("Manage Inventory");
		frames(1);
		choose("Select Recipe");
		pick(21);
		choose("Combine!");
		// Combining a single 21 turns six 21s into five 21s and three 22s.
		assertEquals(3, count(22));
		assertEquals(5, count(21));
		pick(5);
		pick(22);
		pick(22);
		// This cell is tapped with a 600 ms hold rather than the usual 50 ms. The combine that
		// follows makes one 10 and uses one each of 21, 5 and 22.
		tapSlot(game.Player.HeldItems.indexOf(Helpers.GetItem(game.Player.HeldItems, (byte) 22)), 600);
		choose("Combine!");
		assertEquals(1, count(10));
		assertEquals(4, count(21));
		assertEquals(1, count(5));
		assertEquals(2, count(22));
		pick(21);
		pick(21);
		pick(21);
		choose("Combine!");
		// Three 21s need a placed workbench; the failed combine toasts and empties combineList.
		assertTrue(ShadowToast.showedToast("Select a placed workbench first"));
		assertEquals(0, game.combineList.size());
		pick(5);
		choose("Combine!");
		// Adding a 5 gives a mix that no recipe matches.
		assertTrue(ShadowToast.showedToast("Unknown recipe..."));
		choose("Cancel");
		// Cancel drops combineList completely, where the failed combines above only emptied it.
		assertNull(game.combineList);
		choose("Recipe Book");
		// Three recipes are known at this point, out of the FBItem.recipes total.
		assertTrue(dialogText().endsWith("Recipes found: 3/" + FBItem.recipes.size()));
	}

	@Test
	public void storageBinKeepsStoresAndLosesItsContents() throws Exception {
		launch();
		flatWorld(10, 10);
		FBMap map = game.loadedMap;
		map.Block[10][11] = 9;
		give(21, 5);
		tap(10, 11);
		choose("Manage Inventory");
		frames(1);
		pick(21);
		// Block 9 was selected by the tap above, so Store Selected moves all five 21s into it.
		choose("Store Selected");
		assertEquals(0, count(21));
		back();
		tap(10, 11);
		choose("View Storage");
		assertEquals(5, Helpers.GetItem(game.drawingInventory, (byte) 21).itemCount);
		frames(1);
		pick(21);
		choose("Pick up");
		// Pick up moves three of the five stored 21s and leaves two in the bin.
		assertEquals(3, count(21));
		assertEquals(2, Helpers.GetItem(game.drawingInventory, (byte) 21).itemCount);
		back();
		// Twice LONG_PRESS_TIME + 1 frames digs up the bin itself as one item 9. When placed again
		// it opens empty, so the two 21s left inside were lost.
		longPress(10, 11, MainActivity.LONG_PRESS_TIME * 2 + 1);
		assertEquals(1, count(9));
		equip(9);
		standAt(10, 9);
		tap(10, 11);
		frames(15);
		assertEquals(9, map.Block[10][11]);
		tap(10, 11);
		choose("View Storage");
		assertEquals(0, game.drawingInventory.size());
		back();
		standAt(10, 3);
		tap(10, 11);
		choose("View Storage");
		// From eight blocks away, View Storage only toasts and leaves drawingInventory null.
		assertTrue(ShadowToast.showedToast("Too far away!"));
		assertNull(game.drawingInventory);
	}

	@Test
	public void scrollFoundAtItsDepthTellsItsStory() throws Exception {
		launch();
		flatWorld(10, 10);
		FBMap map = game.loadedMap;
		game.QuestLevel = 2;
		// QuestLevel 2 at depth 1 is what the dungeon builder is given, and the test expects one
		// item 81 in its block 9.
		map.MyZ = 1;
		map.MakeDungeon(20, 20);
		int bx = 0, by = 0;
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 48; y++)
				if (map.Block[x][y] == 9) {
					bx = x;
					by = y;
				}
		// The scan keeps the last 9 found. If it lies two blocks from X 20, the player steps one
		// block toward 20 in X; otherwise the step is in Y, toward 20.
		if (Math.abs(bx - 20) == 2) standAt(bx - Integer.signum(bx - 20), by);
		else standAt(bx, by - Integer.signum(by - 20));
		frames(1);
		tap(bx, by);
		choose("View Storage");
		frames(1);
		assertEquals(1, Helpers.GetItem(game.drawingInventory, (byte) 81).itemCount);
		pick(81);
		choose("Pick up");
		// Picking up 81 opens the story dialog and puts the scroll in the player's items.
		assertTrue(dialogText().startsWith("We---know whence we came"));
		assertEquals(1, count(81));
	}

	@Test
	public void eatingAndHerbsHealAndEachUsesOne() throws Exception {
		launch();
		flatWorld(10, 10);
		FBActor p = game.Player;
		give(51, 2);
		give(84, 1);
		give(40, 1);
		give(39, 1);
		give(19, 1);
		choose("Manage Inventory");
		frames(1);
		p.Health = 70;
		pick(51);
		choose("Eat");
		// Eating 51 at 70 health ends at exactly 100, while herb 40 later takes 70 to 125, so the
		// herb can pass 100.
		assertEquals(100, p.Health);
		assertEquals(1, count(51));
		p.Health = 30;
		pick(84);
		choose("Eat");
		assertEquals(70, p.Health);
		assertEquals(0, count(84));
		pick(40);
		choose("Use Herb");
		assertEquals(125, p.Health);
		p.Health = 50;
		p.PoisonCounter = 100;
		pick(39);
		choose("Use Herb");
		assertEquals(95, p.Health);
		// Herb 39 adds 45 health (50 to 95) and clears the poison counter.
		assertEquals(0, p.PoisonCounter);
		pick(19);
		choose("Swallow");
		assertEquals(0, count(19));
		String said = ShadowToast.getTextOfLatestToast();
		// The effect of swallowing 19 is random, so any of the four toasts passes.
		assertTrue(said, java.util.Arrays.asList("I feel good!", "Where am I?", "Nothing happened to you...", "I feel sick!").contains(said));
	}

	@Test
	public void shovelDigsHolesAndHolesLeadBetweenDepths() throws Exception {
		launch();
		flatWorld(10, 10);
		give(26, 2);
		equip(26);
		choose("Dig Down");
		// Dig Down with item 26 turns the player's block into 27 and uses one 26.
		assertEquals(27, game.loadedMap.Block[10][10]);
		assertEquals(1, count(26));
		choose("Dig Down");
		assertTrue(ShadowToast.showedToast("Hole already here!"));
		tap(10, 10);
		// Enter Hole chosen while the loop draws a frame waits for the frame to end
		Thread ui = Thread.currentThread();
		// The latch opens once updateGame reaches the added actor's Update on the loop thread.
		CountDownLatch inFrame = new CountDownLatch(1);
		int[] depthAtFrameEnd = {-1};
		// This actor's Update spins until the test thread is BLOCKED on the lock that choose
		// needs, or two seconds pass, and then records the depth.
		game.AllActors.add(new FBActor(MainActivity.ENEMY_TYPE.NPC1) {
			@Override
			public void Update() {
				inFrame.countDown();
				long end = System.currentTimeMillis() + 2000;
				while (ui.getState() != Thread.State.BLOCKED && System.currentTimeMillis() < end) Thread.yield();
				depthAtFrameEnd[0] = game.loadedMap.MyZ;
			}
		});
		// updateGame runs on a second thread so that the test thread can call choose while a frame
		// is in progress.
		Thread loop = new Thread(game::updateGame);
		loop.start();
		inFrame.await();
		choose("Enter Hole");
		loop.join();
		// Depth 0 at the end of the frame, then depth 1 after join, shows that the map change
		// happened only after the frame.
		assertEquals(0, depthAtFrameEnd[0]);
		assertEquals(1, game.loadedMap.MyZ);
		// Below, the hole lands on block 7, the X block is kept and the cave track plays.
		assertEquals(7, game.loadedMap.Block[10][10]);
		assertEquals(10, (int) (game.Player.X / bs));
		assertEquals(R.raw.droidcave, shadowOf(game.ambientPlayer).getSourceResId());
		game.loadedMap.Block[10][11] = 13;
		standAt(10, 11);
		// Dig Up from block 13 makes a 7 and uses the last 26.
		choose("Dig Up");
		assertEquals(7, game.loadedMap.Block[10][11]);
		assertEquals(0, count(26));
		frames(1);
		tap(10, 10);
		choose("Enter Hole");
		assertEquals(0, game.loadedMap.MyZ);
		// Entering that hole leads back to depth 0 and the 27, with the day track playing again.
		assertEquals(27, game.loadedMap.Block[10][10]);
		assertEquals(R.raw.droidfieldday, shadowOf(game.ambientPlayer).getSourceResId());
	}

	@Test
	public void fishingCatchesOrBreaksTheRod() throws Exception {
		launch();
		flatWorld(10, 10);
		game.loadedMap.Block[10][11] = 3;
		give(83, 99);
		equip(83);
		tap(10, 11);
		// Catching is random, so Fish is tried up to 200 times until one 84 is caught; rods may be
		// used up but at least one must remain.
		for (int i = 0; i < 200 && count(84) == 0; i++) choose("Fish");
		assertEquals(1, count(84));
		assertTrue(count(83) > 0 && count(83) <= 99);
		standAt(10, 7);
		choose("Fish");
		// Four blocks away is out of reach, and no second fish is caught.
		assertEquals("Too far away!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(84));
	}

	/** FREE_VERSION spawns no monsters; this puts one beside the player as the full spawner would. */
	private FBActor monster(int type, int health, int x, int y) {
		FBActor m = new FBActor(type);
		m.Type = type;
		m.Health = health;
		// Dividing MaxSpeed by 2.5 slows the monster so that fights and chases finish within the
		// frame limits used below.
		m.MaxSpeed /= 2.5;
		m.X = m.XTarget = (x + 0.5f) * bs;
		m.Y = m.YTarget = (y + 0.5f) * bs;
		game.AllActors.add(m);
		return m;
	}

	@Test
	public void fightingKillsMonstersAndDeathLeavesThreeChoices() throws Exception {
		launch();
		flatWorld(10, 10);
		FBMap map = game.loadedMap;
		FBActor p = game.Player;
		give(32, 1);
		give(58, 1);
		equip(32);
		// Selecting item 32 sets PlayerImageIndex to 7.
		assertEquals(7, game.PlayerImageIndex);
		map.SunLight = 0;
		FBActor zombie = monster(0, 20, 11, 11);
		map.Block[10][11] = 5;
		map.Block[11][10] = 5;
		// Block 49 is activated next to the zombie. One frame later the zombie has MaxSpeed 0 and
		// has lost 5 health, from 20 to 15.
		map.Block[12][12] = 49;
		tap(12, 12);
		choose("Activate");
		frames(1);
		assertEquals(0, zombie.MaxSpeed, 0);
		assertEquals(15, zombie.Health);
		// Tapping the zombie's block targets it, and the player fights for up to 30 frames; the
		// kill gives one 50.
		tap((int) (zombie.X / bs), (int) (zombie.Y / bs));
		for (int i = 0; i < 30 && zombie.Health > 0; i++) frames(1);
		assertTrue(zombie.Health <= 0);
		assertEquals(1, count(50));
		flatWorld(10, 10);
		map.Block[15][10] = 42;
		map.Block[15][12] = 5;
		tap(15, 10);
		frames(1);
		// One frame after the tap on block 42, the 5 two blocks away has become 13 and one 5 has
		// been added to the items.
		assertEquals(13, map.Block[15][12]);
		assertEquals(1, count(5));
		monster(2, 20, 10, 11);
		p.Health = 3;
		for (int i = 0; i < 300 && p.Health > 0; i++) frames(1);
		assertTrue(p.Health <= 0);
		// Type 2 kills the player, starting at 3 health, within 300 frames and leaves
		// PoisonCounter within 10 of POISON_TIME. A dead player's menu offers only these three
		// entries.
		assertEquals(FBActor.POISON_TIME, p.PoisonCounter, 10);
		assertEquals(java.util.Arrays.asList("Help", "Reset World", "Respawn"), menu());
	}

	/** Puts an NPC beside the player through the game's own spawner, taps it and waits for a reply. */
	private void talkTo(int type) {
		game.AllActors.clear();
		game.AllActors.add(game.Player);
		standAt(10, 10);
		// Only the game's own spawner is used here. ShadowAlertDialog.reset then clears older
		// dialogs, so the loop waits for this NPC's reply, for up to 40 frames.
		game.loadedMap.spawnEnemy(10.5f * bs, 11.5f * bs, type);
		frames(1);
		ShadowAlertDialog.reset();
		tap(10, 11);
		for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) frames(1);
	}

	@Test
	public void villagersTalkAndTheQuestLeadsToThePortal() throws Exception {
		launch();
		flatWorld(10, 10);
		java.util.Set<Integer> met = new java.util.HashSet<>();
		// Random spawns are tried up to 3000 times to show that types 30 and 31 can both appear.
		for (int i = 0; i < 3000 && !(met.contains(30) && met.contains(31)); i++) {
			FBActor a = game.loadedMap.spawnEnemy(-1, -1, -1);
			if (a != null) met.add(a.Type);
		}
		assertTrue(met.contains(30) && met.contains(31));
		talkTo(31);
		assertTrue(dialogText().startsWith("You look confused."));
		clickYes();
		assertTrue(dialogText().startsWith("You say you don"));
		// Talking to 31 and answering yes raises QuestLevel to 1; type 30 then raises it to 2.
		assertEquals(1, game.QuestLevel);
		talkTo(30);
		assertTrue(dialogText().startsWith("Greetings stranger"));
		clickYes();
		assertTrue(dialogText().startsWith("Ah, so you have no recollection"));
		assertEquals(2, game.QuestLevel);
		// Each 81 brought to 30 raises QuestLevel by one and is taken away, up to level 5. After
		// that, one 78 is held.
		for (int level = 3; level <= 5; level++) {
			give(81, 1);
			talkTo(30);
			assertEquals(level, game.QuestLevel);
			assertEquals(0, count(81));
		}
		assertEquals(1, count(78));
		int held = game.Player.HeldItems.size();
		talkTo(29);
		assertEquals("Hey, look what I found! Take it, it's yours.", dialogText());
		// Type 29 gives one new stack on the first talk and nothing after that.
		assertEquals(held + 1, game.Player.HeldItems.size());
		talkTo(29);
		assertEquals("I just like finding stuff, I don't actually keep it.", dialogText());
		game.AllActors.clear();
		game.AllActors.add(game.Player);
		game.loadedMap.Block[10][11] = 80;
		tap(10, 11);
		choose("Engage");
		// Engage on block 80 toasts until an 82 is held. Then it turns into 79 and QuestLevel
		// becomes 6.
		assertEquals("A monster nearby has the last piece...", ShadowToast.getTextOfLatestToast());
		give(82, 1);
		choose("Engage");
		assertEquals(79, game.loadedMap.Block[10][11]);
		assertEquals(6, game.QuestLevel);
		assertTrue(dialogText().startsWith("The portal springs to life!"));
		choose("Enter");
		assertTrue(dialogText().startsWith("WARNING: Entering will reset your game!"));
		clickYes();
		assertTrue(game.wantsReset);
		// Entering the portal marks the game for reset and leaves the storage directory empty.
		assertEquals(0, game.storageDir.listFiles().length);
	}

	@Test
	public void respawnClearsTheHeroAndUsesTheSpawnPoint() throws Exception {
		launch();
		flatWorld(10, 10);
		give(21, 3);
		game.Player.Health = 40;
		choose("Respawn");
		assertEquals("Are you sure? You will lose all your items!", dialogText());
		clickYes();
		assertEquals(100, game.Player.Health);
		// Respawn restores 100 health, removes every held stack and puts the player on a block
		// that is not solid.
		assertEquals(0, game.Player.HeldItems.size());
		assertFalse(game.loadedMap.CheckSolid(game.Player.X, game.Player.Y, true));
		flatWorld(10, 10);
		give(77, 1);
		equip(77);
		// Placing 77 at (10, 13) sets the spawn point; respawning from (30, 30) then lands on that
		// block's centre, 10.5 and 13.5 blocks.
		tap(10, 13);
		frames(15);
		standAt(30, 30);
		frames(1);
		choose("Respawn");
		clickYes();
		assertEquals(10.5f * bs, game.Player.X, 0);
		assertEquals(13.5f * bs, game.Player.Y, 0);
		frames(1);
		// Digging up the 77 deletes the spawn point.
		longPress(10, 13, MainActivity.LONG_PRESS_TIME + 1);
		assertTrue(ShadowToast.showedToast("Spawn point deleted"));
		assertFalse(game.SpawnPointExists(game));
	}

	@Test
	public void resetWorldEmptiesTheSaveAndStartsANewGame() throws Exception {
		launch();
		flatWorld(10, 10);
		give(21, 3);
		game.QuestLevel = 3;
		// pause() and resume() take the activity through its lifecycle before the reset.
		controller.pause().resume();
		choose("Reset World");
		assertEquals("Are you sure? This will reset your player and world.", dialogText());
		clickYes();
		// The reset finishes off the test thread, so the test sleeps 25 ms and idles the main
		// looper up to 400 times, about 10 s, until the welcome dialog appears. stopLoop then
		// halts the loop that the reset started.
		for (int i = 0; i < 400 && !dialogText().startsWith("Welcome to"); i++) {
			Thread.sleep(25);
			idle();
		}
		stopLoop();
		assertTrue(dialogText().startsWith("Welcome to"));
		assertEquals(0, game.QuestLevel);
		assertEquals(0, count(21));
	}

	@Test
	public void pausingSavesAndALaunchResumes() throws Exception {
		launch();
		flatWorld(10, 10);
		standAt(12, 20);
		give(21, 4);
		game.Player.Health = 70;
		game.AddRecipe(7);
		game.loadedMap.Block[3][3] = 9;
		game.loadedMap.Block[47][47] = 9;
		// Pausing through destroy saves the world; blocks at [3][3] and at the far corner [47][47]
		// check that the whole map is written.
		controller.pause().stop().destroy();
		// a map file stored without compression reads back whole too
		File map = new File(game.storageDir, "0_0_0.dat");
		byte[] saved;
		try (InputStream in = new GZIPInputStream(new FileInputStream(map))) {
			saved = in.readAllBytes();
		}
		// The initializer of this anonymous subclass sets the inherited def Deflater to
		// NO_COMPRESSION before anything is written. The same bytes are therefore stored as
		// uncompressed gzip blocks.
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(map)) {{ def.setLevel(Deflater.NO_COMPRESSION); }}) {
			out.write(saved);
		}
		// Clearing dialogs lets the last check show that resuming a save opens no welcome dialog.
		ShadowAlertDialog.reset();
		launch();
		assertEquals(9, game.loadedMap.Block[47][47]);
		assertEquals(12.5f * bs, game.Player.X, 0);
		assertEquals(20.5f * bs, game.Player.Y, 0);
		assertEquals(70, game.Player.Health);
		assertEquals(4, count(21));
		assertTrue(game.SavedRecipes.contains(7));
		assertEquals(9, game.loadedMap.Block[3][3]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void dayTurnsToNightAndAnOpenInventoryPausesTime() throws Exception {
		launch();
		flatWorld(10, 10);
		FBActor npc = game.loadedMap.spawnEnemy(10.5f * bs, 14.5f * bs, 15);
		frames(5);
		game.dayTimer = 0;
		// Setting dayTimer to 0 and running one frame turns the game to night and resets the timer
		// to DAY_TIME.
		frames(1);
		assertTrue(game.isNight);
		assertEquals(MainActivity.DAY_TIME, game.dayTimer);
		assertEquals(R.raw.droidfieldnight, shadowOf(game.ambientPlayer).getSourceResId());
		assertTrue(shadowOf(game.ambientPlayer).isReallyPlaying());
		frames(30);
		// Thirty-one frames have passed since night began, the one above plus thirty, and SunLight
		// is 31 below DAY_LIGHT. The type 15 NPC spawned earlier is gone.
		assertEquals(MainActivity.DAY_LIGHT - 31, game.loadedMap.SunLight);
		assertFalse(game.AllActors.contains(npc));
		choose("Manage Inventory");
		int timer = game.dayTimer;
		frames(5);
		// While the inventory is open, frames leave both dayTimer and SunLight unchanged.
		assertEquals(timer, game.dayTimer);
		assertEquals(MainActivity.DAY_LIGHT - 31, game.loadedMap.SunLight);
	}

	@Test
	public void helpExplainsTheWorldAndTheInventory() throws Exception {
		launch();
		choose("Help");
		assertTrue(dialogText().startsWith("Your ultimate goal"));
		choose("Manage Inventory");
		// Help text depends on the screen: the world gives one text and the open inventory
		// another.
		choose("Help");
		assertTrue(dialogText().startsWith("Here you can select items"));
	}

	@Test
	public void actionsPlayTheirSoundEffects() throws Exception {
		launch();
		// Sound_Enemy starts at -1, the value that stopSound ignores.
		assertEquals(-1, game.Sound_Enemy);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(game.ambientPlayer).getState());
		flatWorld(10, 10);
		game.loadedMap.Block[10][11] = 2;
		longPress(10, 11, MainActivity.LONG_PRESS_TIME + 1);
		game.loadedMap.Block[15][10] = 42;
		tap(15, 10);
		frames(1);
		ShadowSoundPool pool = shadowOf(pool());
		// The dig is played at 0.8; playSound passes the same volume to both sides, so the left
		// side shows it.
		assertEquals(0.8f, pool.getResourcePlaybacks(R.raw.snd_dig).get(0).leftVolume, 0);
		ShadowSoundPool.Playback boom = pool.getResourcePlaybacks(R.raw.snd_explosion).get(0);
		// The explosion from block 42 is played at volume 1.1 and normal rate 1.0.
		assertEquals(1.1f, boom.rightVolume, 0);
		assertEquals(1.0f, boom.rate, 0);
	}

	/**
	 * mSoundPool is private and static, so reflection reads it with a null receiver.
	 */
	private static SoundPool pool() throws Exception {
		java.lang.reflect.Field f = SoundManager.class.getDeclaredField("mSoundPool");
		f.setAccessible(true);
		return (SoundPool) f.get(null);
	}
}
