/*
 * Drives ScoreWallActivity under Robolectric against a local HTTP server that serves a fresh copy
 * of stubs/data for each test, so a test may rewrite those files. setUp starts the server and
 * tearDown stops it. Each test opens the activity, then uses helpers that read views by id,
 * dispatch drags and run the main looper with real sleeps in between, because answers come from
 * another thread. Page state is checked through the static CURRENT_INDEX and isHeadFresh fields as
 * well as through the views.
 */
package com.study.mmy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.study.mmy.R;
import com.study.mmy.stub.AdServerStub;
import com.study.mmy.ui.view.MyHorizontalScrollView;
import com.study.mmy.ui.view.PullToRefreshView;
import com.study.mmy.ui.view.ScrollLayout;

/**
 * The score wall's jobs, run as a user would, with the ad server's stand-in serving a copy of stubs/data.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreWallActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File data = null;
	private AdServerStub server = null;
	ScoreWallActivity activity = null;

	@Before
	public void setUp() throws Exception {
		data = folder.newFolder();
		for (File file : new File("stubs/data").listFiles()) {
			Files.copy(file.toPath(), new File(data, file.getName()).toPath());
		}
		// The port comes from the app's ge_server address, so the activity's requests reach this
		// server.
		String address = RuntimeEnvironment.getApplication().getString(R.string.ge_server);
		server = new AdServerStub(URI.create(address).getPort(), data);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void open() throws Exception {
		activity = Robolectric.buildActivity(ScoreWallActivity.class).setup().get();
		// Both values match the copied data. Waiting on the row count too makes sure page 0's load
		// has finished, not just the score's.
		waitFor(() -> "120".equals(text(R.id.tv_scorewall_score)) && rows(0) == 3);
	}

	private void write(String name, String content) throws Exception {
		Files.write(new File(data, name).toPath(), content.getBytes("UTF-8"));
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	ScrollLayout pages() {
		// Child 0 of the pull view is its header, and child 1 is the pages.
		return (ScrollLayout) ((ViewGroup) activity.findViewById(R.id.pull_view)).getChildAt(1);
	}

	int rows(int page) {
		ListView list = (ListView) pages().getChildAt(page);
		// -1 means the page has no adapter yet, so it never loaded.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	private void assertOnPage(int page) {
		assertEquals(page, ScoreWallActivity.CURRENT_INDEX);
		assertEquals(page == 0, activity.findViewById(R.id.btn1).isSelected());
		assertEquals(page == 1, activity.findViewById(R.id.btn2).isSelected());
		// The offset must sit exactly on the page, so this also fails while a settle is still
		// running.
		assertEquals(page * pages().getWidth(), pages().getScrollX());
	}

	/** Runs the main looper, time passing, until done holds or some seconds are up. */
	static void waitFor(BooleanSupplier done) throws Exception {
		// Runs at most 300 rounds. The 10 ms of real sleep gives the server thread time to answer,
		// and the 50 ms of looper time lets posted work and scroll frames run.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(done.getAsBoolean());
	}

	/** Gives a request that must change nothing time to do so. */
	private static void pause() throws Exception {
		// Longer than a waitFor round on both clocks, so a wrongly started reload or scroll would
		// have shown by now.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** A finger's drag on the view, step ms a move (100: slow); the main looper does not run meanwhile. */
	private static void drag(View view, float x0, float y0, float x1, float y1, int step) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++) {
			// Five even moves. A 60 px drag in 10 ms steps moves about 1200 px/s, over
			// ScrollLayout's 600, while 100 ms steps give about 120 px/s.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * step, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 6 * step, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void opensWithScoreAndTasksFromTheServer() throws Exception {
		open();
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue(activity.findViewById(R.id.iv_scorewall_back) instanceof ImageView
				&& activity.findViewById(R.id.sv_actionbar) instanceof MyHorizontalScrollView
				&& activity.findViewById(R.id.pull_view) instanceof PullToRefreshView);
		assertEquals(activity.getString(R.string.ge_deep_task), text(R.id.tv_scorewall_deep_runnable));
		assertEquals("0", text(R.id.tv_deep_task_num));
		assertEquals(2, pages().getChildCount());
		assertOnPage(0);
		View row = ((ListView) pages().getChildAt(0)).getChildAt(0);
		assertEquals("Install the reader", ((TextView) row.findViewById(R.id.tv_ge_title)).getText());
		assertEquals("Open it once", ((TextView) row.findViewById(R.id.tv_ge_introduce)).getText());
		assertEquals("30", ((TextView) row.findViewById(R.id.tv_ge_score)).getText());
	}

	@Test
	public void swipePastHalfOrFlingChangesPageAndShortDragSnapsBack() throws Exception {
		open();
		View pull = activity.findViewById(R.id.pull_view);
		int width = pull.getWidth();
		// Drags 0.3 of a width slowly: under half a page and no fling, so the pages snap back and
		// page 1 never loads.
		drag(pull, width * 0.8f, 200, width * 0.5f, 200, 100);
		pause();
		assertOnPage(0);
		assertEquals(-1, rows(1));
		// Passes half a page, so the pages settle on page 1, which loads its two deep tasks.
		drag(pull, width * 0.9f, 200, width * 0.2f, 200, 100);
		waitFor(() -> rows(1) == 2 && "2".equals(text(R.id.tv_deep_task_num)));
		assertOnPage(1);
		// A fast 60 px flick to the right: short of half a page, but the fling returns to page 0.
		drag(pull, 100, 200, 160, 200, 10);
		waitFor(() -> ScoreWallActivity.CURRENT_INDEX == 0);
		assertOnPage(0);
	}

	@Test
	public void pullPastHeaderReloadsPageAndShortPullDoesNot() throws Exception {
		open();
		write("tasks0.json", "[{\"title\": \"Fresh\", \"introduce\": \"new\", \"score\": 5}]");
		PullToRefreshView pull = activity.findViewById(R.id.pull_view);
		View header = pull.getChildAt(0);
		// Half the header height is a short pull, so the header hides and the rewritten
		// tasks0.json is not fetched.
		drag(pull, 100, 100, 100, 100 + header.getHeight() / 2, 100);
		pause();
		assertEquals(3, rows(0));
		assertTrue(header.getBottom() <= 0);
		drag(pull, 100, 100, 100, 120 + header.getHeight(), 100);
		// Already true before the looper runs, because PullToRefreshView calls its listener within
		// the up event.
		assertTrue(ScoreWallActivity.isHeadFresh);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// One looper pass lays out the zero top margin, so the header is fully shown.
		assertEquals(header.getHeight(), header.getBottom());
		// The reload brings the single fresh row, and then the header hides again.
		waitFor(() -> rows(0) == 1 && header.getBottom() <= 0);
		assertFalse(ScoreWallActivity.isHeadFresh);
	}

	@Test
	public void deepTaskLabelOpensPageOne() throws Exception {
		open();
		activity.findViewById(R.id.tv_scorewall_deep_runnable).performClick();
		waitFor(() -> rows(1) == 2 && "2".equals(text(R.id.tv_deep_task_num)));
		assertOnPage(1);
	}

	@Test
	public void longPressOnScoreAsksTheServerAgain() throws Exception {
		open();
		write("score.txt", "150");
		// performLongClick returns true only when a long-click listener handled the press.
		assertTrue(activity.findViewById(R.id.tv_scorewall_score).performLongClick());
		waitFor(() -> "150".equals(text(R.id.tv_scorewall_score)));
	}

	@Test
	public void broadcastsChangeScoreAndDeepTaskCount() throws Exception {
		open();
		write("score.txt", "90");
		activity.sendBroadcast(new Intent(ScoreWallActivity.SCORE_ACTION));
		waitFor(() -> "90".equals(text(R.id.tv_scorewall_score)));
		activity.sendBroadcast(new Intent(ScoreWallActivity.GET_SCORE_SUCCESS_ACTION).putExtra("score", 75));
		waitFor(() -> "75".equals(text(R.id.tv_scorewall_score)));
		activity.sendBroadcast(new Intent(ScoreWallActivity.GET_SCORE_ERROR_ACTION));
		waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.ge_ad_load_error)));

		// While page 1 has never loaded, TASK_ACTION leaves the count at 0. After the load it
		// lowers the count by one.
		activity.sendBroadcast(new Intent(ScoreWallActivity.TASK_ACTION));
		pause();
		assertEquals("0", text(R.id.tv_deep_task_num));
		activity.findViewById(R.id.tv_scorewall_deep_runnable).performClick();
		waitFor(() -> "2".equals(text(R.id.tv_deep_task_num)));
		activity.sendBroadcast(new Intent(ScoreWallActivity.TASK_ACTION));
		waitFor(() -> "1".equals(text(R.id.tv_deep_task_num)));

		// myHandler is private, so reflection sends CHANGE_DEEP_TASK to it directly, and the count
		// must stay at 1.
		Field handler = ScoreWallActivity.class.getDeclaredField("myHandler");
		handler.setAccessible(true);
		((Handler) handler.get(activity)).obtainMessage(ScoreWallActivity.CHANGE_DEEP_TASK).sendToTarget();
		pause();
		assertEquals("1", text(R.id.tv_deep_task_num));
	}

	@Test
	public void backFinishesAndLaterBroadcastsChangeNothing() throws Exception {
		open();
		activity.findViewById(R.id.iv_scorewall_back).performClick();
		assertTrue(activity.isFinishing());
		activity.sendBroadcast(new Intent(ScoreWallActivity.GET_SCORE_SUCCESS_ACTION).putExtra("score", 5));
		pause();
		assertEquals("120", text(R.id.tv_scorewall_score));
	}

	@Test
	public void serverDownShowsToastsAndStillEndsTheRefresh() throws Exception {
		// The server is stopped before the activity opens, so both first loads fail with a toast
		// each.
		server.stop();
		activity = Robolectric.buildActivity(ScoreWallActivity.class).setup().get();
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(activity.getString(R.string.ge_ad_load_error), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, rows(0));
		View header = ((ViewGroup) activity.findViewById(R.id.pull_view)).getChildAt(0);
		drag(activity.findViewById(R.id.pull_view), 100, 100, 100, 120 + header.getHeight(), 100);
		// A failed refresh still shows a toast and hides the header again.
		waitFor(() -> ShadowToast.shownToastCount() == 3 && header.getBottom() <= 0);
		activity.findViewById(R.id.tv_scorewall_deep_runnable).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 4);
		assertEquals(activity.getString(R.string.ge_deep_load_error), ShadowToast.getTextOfLatestToast());
	}
}
