package org.me.droidcraftfree;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Launches the game as Android does and drives it as a player: touches, menu, dialogs, frames. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected ActivityController<MainActivity> controller;
	protected MainActivity game;
	protected int bs;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Launches, then stops the game's own loop so that the test drives the frames. */
	protected void launch() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		game = controller.get();
		stopLoop();
	}

	/** Stops the loop; a reset may start a new one while the old one ends, so this looks twice. */
	protected void stopLoop() throws InterruptedException {
		for (int quiet = 0; quiet < 2; quiet++) {
			game.stopThreads = true;
			for (Thread t : Thread.getAllStackTraces().keySet())
				for (StackTraceElement e : t.getStackTrace())
					if (e.getClassName().endsWith("RunThread")) {
						t.join(20000);
						quiet = -1;
						break;
					}
			Thread.sleep(50);
		}
		idle();
		bs = FBMap.BLOCK_SIZE;
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An all-grass cell with no other actors and the player on the centre of block (x, y). */
	protected void flatWorld(int x, int y) {
		for (byte[] row : game.loadedMap.Block) Arrays.fill(row, (byte) 0);
		game.AllActors.clear();
		game.AllActors.add(game.Player);
		game.BlockSel = false;
		standAt(x, y);
		frames(1);
	}

	protected void standAt(int x, int y) {
		FBActor p = game.Player;
		p.X = p.XTarget = (x + 0.5f) * bs;
		p.Y = p.YTarget = (y + 0.5f) * bs;
		p.XSpeed = p.YSpeed = 0;
	}

	protected void frames(int n) {
		for (int i = 0; i < n; i++) game.updateGame();
		idle();
	}

	protected void give(int type, int count) {
		Helpers.AddItem(game.Player.HeldItems, (byte) type, count);
	}

	protected int count(int type) {
		return Helpers.GetItem(game.Player.HeldItems, (byte) type).itemCount;
	}

	/** Taps the inventory cell that holds the given type. */
	protected void pick(int type) {
		tapSlot(game.drawingInventory.indexOf(Helpers.GetItem(game.drawingInventory, (byte) type)), 50);
	}

	/** Opens the inventory, taps the item and goes back to the world with it selected. */
	protected void equip(int type) {
		choose("Manage Inventory");
		frames(1);
		pick(type);
		back();
	}

	protected void back() {
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	protected void touch(float screenX, float screenY, int action, long held) {
		long t = SystemClock.uptimeMillis();
		game.gameView.onTouchEvent(MotionEvent.obtain(t, t + held, action, screenX, screenY, 0));
		idle();
	}

	protected void tapScreen(float screenX, float screenY, long held) {
		touch(screenX, screenY, MotionEvent.ACTION_DOWN, 0);
		touch(screenX, screenY, MotionEvent.ACTION_UP, held);
	}

	/** A quick tap on map block (x, y): map X runs down the screen, map Y across. */
	protected void tap(int x, int y) {
		tapScreen((y + 0.5f) * bs - game.ScreenOffsetY, (x + 0.5f) * bs - game.ScreenOffsetX, 50);
	}

	/** Selects block (x, y), then holds a touch for the frames that fire a long press. */
	protected void longPress(int x, int y, int frameCount) {
		tap(x, y);
		touch(10, 10, MotionEvent.ACTION_DOWN, 0);
		frames(frameCount);
		touch(10, 10, MotionEvent.ACTION_UP, 1000);
	}

	/** The inventory cell of slot i, as DrawItems lays it out. */
	protected void tapSlot(int i, long held) {
		int perRow = (game.ScreenHeight - bs) / (bs * 2);
		tapScreen(bs * (2 * (i % perRow) + 1.5f), bs * (2 * (i / perRow) + 1.5f), held);
	}

	protected List<String> menu() {
		RoboMenu m = new RoboMenu(game);
		game.onPrepareOptionsMenu(m);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < m.size(); i++) titles.add(m.getItem(i).getTitle().toString());
		return titles;
	}

	protected void choose(String title) {
		RoboMenu m = new RoboMenu(game);
		game.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				game.onOptionsItemSelected(item);
				idle();
				return;
			}
		}
		fail("no menu item " + title + " in " + menu());
	}

	protected String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected void clickYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
