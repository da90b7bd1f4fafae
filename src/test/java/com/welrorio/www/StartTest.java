/*
 * Boots the app the way a user does: splash timing and auto-login, the login form and the choices
 * it saves, Home's banner, badges, cells, share and double-back exit, and the update prompt with
 * its apk download. Each test builds an activity with Robolectric, advances the main looper or
 * polls until replies from the shared server arrive, then checks the next started intent, toasts,
 * dialogs or SharedPreferences.
 */
package com.welrorio.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.custom.CustomDialog;
import com.welrorio.www.ui.AccountManagerActivity;
import com.welrorio.www.ui.ClientListActivity;
import com.welrorio.www.ui.ExamActivity;
import com.welrorio.www.ui.GoodsListActivity;
import com.welrorio.www.ui.HomeActivity;
import com.welrorio.www.ui.LoginActivity;
import com.welrorio.www.ui.MessageListActivity;
import com.welrorio.www.ui.NewsListActivity;
import com.welrorio.www.ui.SolutionProductActivity;
import com.welrorio.www.ui.SplashActivity;
import com.welrorio.www.ui.SurveyActivity;
import com.welrorio.www.ui.TopicListActivity;
import com.welrorio.www.ui.TrainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, log in, auto-login, home and the update check. */
public class StartTest extends AppTestCase {

	/**
	 * The private "welrorio" preferences file where the login screen keeps its remember,
	 * auto-login, password and user choices.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("welrorio", Context.MODE_PRIVATE);
	}

	/**
	 * Fills the two fields without pressing login, so each test decides when and whether to click.
	 */
	private LoginActivity typeLogin(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etUserName)).setText(user);
		((EditText) login.findViewById(R.id.etUserPassword)).setText(password);
		return login;
	}

	@Test
	public void startShowsSplashThenLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("v1.0", ((TextView) splash.findViewById(R.id.tvAppVersion)).getText().toString());
		// The splash moves on only after 2000 ms of looper time and finishes itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		next(splash, LoginActivity.class);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void backDuringTheSplashOpensNothing() {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity splash = controller.get();
		// Back finishes the splash; once it is destroyed, the 2000 ms delayed step must not start
		// any screen.
		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(splash.isFinishing());
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void loginSavesTheChoicesAndOpensHome() {
		LoginActivity login = typeLogin(USER, PASSWORD);
		((CheckBox) login.findViewById(R.id.cbAutoLogin)).setChecked(true);
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> login.isFinishing());
		HomeActivity home = next(login, HomeActivity.class);
		// The signed-in customer's code equals the name that was typed.
		assertEquals(USER, BaseApplication.customerBean.code);
		assertTrue(prefs().getBoolean("remember_psd", false));
		assertTrue(prefs().getBoolean("auto_login", false));
		assertEquals(PASSWORD, prefs().getString("user_psd", ""));
		assertTrue(prefs().getString("save_user", "").contains(USER));
		// the first sign-in of the day grants points, shown by the pop-up on Home
		assertTrue(home.getIntent().hasExtra("score"));
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStays() {
		LoginActivity login = typeLogin(USER, "wrong");
		login.findViewById(R.id.btnLogin).performClick();
		// The reply comes back asynchronously, so the test polls until a toast has been shown.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(BaseApplication.customerBean);
	}

	@Test
	public void emptyPasswordIsRefusedByTheForm() {
		LoginActivity login = typeLogin(USER, "");
		login.findViewById(R.id.btnLogin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An empty password is caught by the field error, and no authenticate request shows up in
		// the server log.
		assertNotNull(((EditText) login.findViewById(R.id.etUserPassword)).getError());
		assertTrue(server.log.stream().noneMatch(l -> l.contains("common/authenticate")));
	}

	@Test
	public void autoLoginGoesFromSplashToHome() {
		signIn();
		// Clearing the customer bean after signIn means reaching Home proves the splash signed in
		// by itself.
		BaseApplication.customerBean = null;
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		waitFor(() -> splash.isFinishing());
		next(splash, HomeActivity.class);
	}

	@Test
	public void homeShowsBannerBadgesAndOpensItsScreens() throws Exception {
		signIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TextView cart = (TextView) home.findViewById(R.id.tvBadgeShoppingcart);
		TextView unread = (TextView) home.findViewById(R.id.tvBadgeMessage);
		ViewPager banner = (ViewPager) home.findViewById(R.id.pager);
		// Cart badge 3 and unread count 2 come from the seeded data; the banner has one page per
		// notice.
		waitFor(() -> banner.getAdapter() != null && "3".equals(cart.getText().toString())
				&& "2".equals(unread.getText().toString()));
		assertEquals(server.store().array("notices").length(), banner.getAdapter().getCount());

		Class<?>[] cells = { TrainActivity.class, NewsListActivity.class, SolutionProductActivity.class,
				MessageListActivity.class, ExamActivity.class, TopicListActivity.class, GoodsListActivity.class,
				SurveyActivity.class, ClientListActivity.class, AccountManagerActivity.class };
		// Cell ids tvHomeCell0 to tvHomeCell9 are looked up by name; getNextStartedActivity
		// removes the intent it returns, so each check sees only its own click.
		for (int i = 0; i < cells.length; i++) {
			home.findViewById(home.getResources().getIdentifier("tvHomeCell" + i, "id", home.getPackageName()))
					.performClick();
			assertEquals(cells[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		home.findViewById(R.id.ibRightHeader).performClick();
		assertEquals(AccountManagerActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home.findViewById(R.id.tvTechSupport).performClick();
		Intent call = shadowOf(home).getNextStartedActivity();
		// Tech support dials the configured number through ACTION_CALL with a tel: URI.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + home.getString(R.string.tech_support_phone), call.getDataString());
	}

	@Test
	public void homeSharesThroughTheShareStandIn() {
		// Registers a fake target for plain-text ACTION_SEND so the share chooser has something to
		// resolve.
		ResolveInfo shareApp = new ResolveInfo();
		shareApp.activityInfo = new ActivityInfo();
		shareApp.activityInfo.packageName = "com.example.share";
		shareApp.activityInfo.name = "ShareActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), shareApp);
		signIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Waits for the share content request and lets its reply apply before tapping share.
		waitFor(() -> server.log.stream().anyMatch(l -> l.contains("data/getHomeShareContent")));
		settle();
		home.findViewById(R.id.ibLeftHeader).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		// The chooser intent carries the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
				.contains(server.store().data.optString("home_sharecontent")));
		assertEquals(home.getString(R.string.share_completed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closedHomeStopsTurningTheBanner() {
		signIn();
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		ViewPager banner = (ViewPager) controller.get().findViewById(R.id.pager);
		waitFor(() -> banner.getAdapter() != null);
		controller.pause().stop().destroy();
		// the banner turns every 7 s of real time
		long end = System.nanoTime() + 7_500_000_000L;
		waitFor(() -> System.nanoTime() > end);
		assertEquals(0, banner.getCurrentItem());
	}

	@Test
	public void backTwiceLeavesHome() {
		signIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		long now = SystemClock.uptimeMillis();
		// The two presses carry event times 500 ms apart: the first only shows the press-again
		// toast, the second finishes Home.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertFalse(home.isFinishing());
		assertEquals(home.getString(R.string.press_twice_exit), ShadowToast.getTextOfLatestToast());
		home.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(now + 500, now + 500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertTrue(home.isFinishing());
	}

	@Test
	public void newerVersionBringsTheUpdatePromptAndDownloadsTheApk() throws Exception {
		// A versionCode of 2 on the server makes the login screen offer the update prompt.
		server.store().data.getJSONObject("apk").put("versionCode", 2);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
		CustomDialog prompt = (CustomDialog) ShadowDialog.getLatestDialog();
		prompt.findViewById(R.id.positiveButton).performClick();
		Intent[] install = new Intent[1];
		// The lambda cannot assign a local variable, so the one-element array holds the install
		// intent once it has been started.
		waitFor(() -> (install[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		// The downloaded file must hold exactly the body the server offers as the apk.
		assertEquals(server.store().data.getJSONObject("apk").getString("body"),
				new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}
}
