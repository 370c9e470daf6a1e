package org.me.droidcraftfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** One test for each job that the game offers, driven as a player does. */
public class JobsTest extends GameTestBase {
	@Test
	public void startsNewGame() throws Exception {
		launch();
		assertTrue(dialogText().startsWith("Welcome to"));
		FBMap map = game.loadedMap;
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
		assertEquals(timer - 3, game.dayTimer);
		assertNotNull(((ShadowGameSurface.ScreenHolder) game.dHolder).lastFrame);
	}

	@Test
	public void unmountedStorageFinishes() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("External memory not mounted"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapSelectsMovesAndTogglesDoors() throws Exception {
		launch();
		flatWorld(10, 10);
		tap(10, 14);
		assertTrue(game.BlockSel);
		assertEquals(14, game.BlockYSel);
		frames(40);
		assertEquals(14, (int) (game.Player.Y / bs));
		game.loadedMap.Block[12][14] = 45;
		tap(12, 14);
		assertEquals(46, game.loadedMap.Block[12][14]);
		tap(12, 14);
		assertEquals(45, game.loadedMap.Block[12][14]);
		game.loadedMap.Block[10][14] = 46;
		tap(10, 14);
		assertEquals(46, game.loadedMap.Block[10][14]);
		tapScreen(game.ScreenHeight - 5, game.ScreenWidth - 5, 50);
		assertNotNull(shadowOf(game).getOptionsMenu());
	}
}
