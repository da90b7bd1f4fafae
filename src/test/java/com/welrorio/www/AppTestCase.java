package com.welrorio.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.github.daldetro.cachemanager.CacheManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvevio.app.BaseApplication;
import com.talvevio.base.Config;
import com.welrorio.www.base.AppHelper;
import com.welrorio.www.base.BaseActions;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Reply;
import standin.StandInServer;

/** Runs the app under Robolectric against the stand-in server, fresh data for every test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	public static final String USER = "13800000001";
	public static final String PASSWORD = "123456";
	protected static StandInServer server;
	/** Set when a test made an endpoint fail; the next test then gets a fresh server */
	private static boolean endpointReplaced;

	@Before
	public void startServer() throws Exception {
		BaseApplication.customerBean = null;
		BaseApplication.cartBean = null;
		BaseApplication.areaBean = null;
		AppHelper.initCheckUpdate();
		// CacheManager keeps the cache directory of the test that first used it
		Field cache = CacheManager.class.getDeclaredField("instance");
		cache.setAccessible(true);
		cache.set(null, null);
		if (server != null && endpointReplaced) {
			server.stop();
			server = null;
			endpointReplaced = false;
		}
		if (server == null) {
			server = StandInServer.start(URI.create(Config.BASE_HOST).getPort(),
					new File(System.getProperty("standin.data")));
		} else {
			server.reset();
		}
	}

	/** Lets replies still on their way arrive in this test rather than the next. */
	@After
	public void letRepliesArrive() {
		settle();
	}

	/** Lets the main looper and the HTTP threads run until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.nanoTime() + 15_000_000_000L;
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Lets replies already on their way arrive. */
	public static void settle() {
		long end = System.nanoTime() + 500_000_000L;
		waitFor(() -> System.nanoTime() > end);
	}

	/** Signs in through the app's own login action, remembered with auto-login. */
	public static void signIn() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BaseActions.doLogin(activity, USER, PASSWORD, true, true, false, null);
		waitFor(() -> BaseApplication.customerBean != null);
	}

	/** Opens the screen started by the given activity, as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getSimpleName() + " but got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static BaseApplication app() {
		return (BaseApplication) RuntimeEnvironment.getApplication();
	}

	/** Stands in for the device's media scanner, which a legacy app's camera request for a file goes through */
	public static class MediaScanner extends ContentProvider {
		@Override public Bundle call(String method, String file, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Releases a pull on the list, as the pull-to-refresh view does when the user lets go */
	@SuppressWarnings("unchecked")
	public static void pull(View ptr, boolean down) throws Exception {
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(ptr);
		if (down) {
			l.onPullDownToRefresh((PullToRefreshBase<ListView>) ptr);
		} else {
			l.onPullUpToRefresh((PullToRefreshBase<ListView>) ptr);
		}
	}

	/** Makes the stand-in answer the path with a server error for the rest of this test */
	public static void failing(String path) {
		endpointReplaced = true;
		server.on(path, request -> Reply.fail(500, "stand-in error"));
	}

	/** Adds copies of the first row of the stand-in's array key, each with its own id, until it holds count rows */
	public static void fill(String key, String idField, int count) throws JSONException {
		JSONArray rows = server.store().array(key);
		while (rows.length() < count) {
			JSONObject copy = new JSONObject(rows.getJSONObject(0).toString());
			copy.put(idField, server.store().nextId(key, idField));
			rows.put(copy);
		}
	}

	/** The list's own rows, without the header and footer views */
	public static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * Pulls up until every row is in, pulls down to reload the first page, and checks that pulling up is on again;
	 * the number of all rows
	 */
	public static int checkPagingAfterReload(View view) throws Exception {
		PullToRefreshListView ptr = (PullToRefreshListView) view;
		ListView list = ptr.getRefreshableView();
		waitFor(() -> rows(list) > 0);
		while (ptr.getMode() != PullToRefreshBase.Mode.PULL_FROM_START) {
			int before = rows(list);
			pull(ptr, false);
			waitFor(() -> rows(list) > before);
		}
		int all = rows(list);
		ptr.setRefreshing(false);
		pull(ptr, true);
		waitFor(() -> !ptr.isRefreshing());
		if (rows(list) >= all) {
			fail("the reload kept all " + all + " rows");
		}
		assertEquals(PullToRefreshBase.Mode.BOTH, ptr.getMode());
		return all;
	}

	/** checkPagingAfterReload, pulls up to every row again, refreshes them all, then checkPullEndsOnFailure */
	public static void checkListPaging(View ptr, Runnable refresh, String path) throws Exception {
		int all = checkPagingAfterReload(ptr);
		ListView list = ((PullToRefreshListView) ptr).getRefreshableView();
		pull(ptr, false);
		waitFor(() -> rows(list) == all);
		refresh.run();
		settle();
		assertEquals(all, rows(list));
		checkPullEndsOnFailure(ptr, path);
	}

	/** Pulls the list down as a user does while the stand-in fails the path, and checks that the pull ends */
	public static void checkPullEndsOnFailure(View view, String path) throws Exception {
		PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) view;
		failing(path);
		ptr.setRefreshing(false);
		pull(ptr, true);
		waitFor(() -> !ptr.isRefreshing());
	}

	public static void installMediaScanner() {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}
}
