/*
 * End-to-end tests of the account flows, run under Robolectric against the local server set up by
 * AppTestCase: registration, password reset and change, personal info, app statistics, logout,
 * session renewal and the address form. Each test drives the real screens by clicking views and
 * filling fields, follows each started intent with next, and uses waitFor to let the main looper
 * and the HTTP threads run. Results are checked on screen, in BaseApplication.customerBean, in
 * shared preferences, and in the server's store and request log. The private helpers at the end
 * fill forms, open account-hub entries, pick and crop an avatar, and read the validation codes the
 * server logs.
 */
package com.welrorio.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.validator.FormValidator;
import com.welrorio.www.base.BaseActions;
import com.welrorio.www.bean.CustomerBean;
import com.welrorio.www.bean.QuantityBean;
import com.welrorio.www.ui.AccountManagerActivity;
import com.welrorio.www.ui.AddressNewActivity;
import com.welrorio.www.ui.AppInfoActivity;
import com.welrorio.www.ui.ChangePasswordActivity;
import com.welrorio.www.ui.EditPersonalInfoActivity;
import com.welrorio.www.ui.ForgetPasswordActivity;
import com.welrorio.www.ui.HomeActivity;
import com.welrorio.www.ui.LoginActivity;
import com.welrorio.www.ui.QuantityDetailActivity;
import com.welrorio.www.ui.RegisterActivity;
import com.welrorio.www.ui.SplashActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestCase {

	@Test
	public void registerWithCodeCompanyAndAvatarOpensHomeWithPoints() throws Exception {
		// Registration is reached from the login screen, so the register screen is opened from the
		// intent that login starts.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btnToRegister).performClick();
		RegisterActivity reg = next(login, RegisterActivity.class);
		String phone = "13900000009";
		text(reg, R.id.etUserPhone, phone);
		reg.findViewById(R.id.btnCode).performClick();
		// Waiting for the captcha toast makes sure the code request has reached the server, so
		// code(phone) finds the code in the log instead of returning null.
		waitFor(() -> reg.getString(R.string.captcha_msg).equals(ShadowToast.getTextOfLatestToast()));
		fill(reg, code(phone), "abc123");
		// The company field is filled from the channel code that fill entered; fill waits for it
		// to appear.
		assertEquals("北方信息技术有限公司", text(reg, R.id.etUserCompany));
		pickAvatar(reg);

		reg.findViewById(R.id.btnRegister).performClick();
		// Registration replies asynchronously; peek leaves the intent queued so it can be read on
		// the next line.
		waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
		Intent home = shadowOf(reg).peekNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// The home screen receives the points as a JSON string with gain and total; a new account
		// starts with 100 of both.
		JSONObject score = new JSONObject(home.getStringExtra("score"));
		assertEquals("100", score.getString("gain"));
		assertEquals("100", score.getString("total"));
		assertEquals(phone, BaseApplication.customerBean.code);
		JSONObject account = server.store().accountByCode(phone);
		assertEquals("4", account.getString("customer_position"));
		assertEquals("华北区", account.getString("region"));
		// The stored avatar value, with its first six characters removed, must be a key in the
		// server's files, which shows the cropped picture was uploaded.
		assertTrue(server.store().files.containsKey(account.getString("customer_avatar").substring(6)));
	}

	@Test
	public void registerRefusesMismatchedPasswordsAndWrongCode() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// A phone number this short sets an error on the field when a code is requested.
		text(reg, R.id.etUserPhone, "139000");
		reg.findViewById(R.id.btnCode).performClick();
		assertNotNull(((EditText) reg.findViewById(R.id.etUserPhone)).getError());
		((EditText) reg.findViewById(R.id.etUserPhone)).setError(null);
		text(reg, R.id.etUserPhone, "17900000009");
		reg.findViewById(R.id.btnCode).performClick();
		assertNull(((EditText) reg.findViewById(R.id.etUserPhone)).getError());
		// The email rule is checked on its own with a separate field, using an address whose local
		// part contains a dot and a plus.
		EditText email = new EditText(reg);
		email.setText("first.last+sales@example.com");
		assertTrue(FormValidator.emailValidator(reg, email));
		text(reg, R.id.etUserPhone, "13900000009");
		// Both the code and the repeated password are wrong. The first click stops at the local
		// password check before any request, and only the second click reaches the server.
		fill(reg, "000000", "abc124");
		reg.findViewById(R.id.btnRegister).performClick();
		assertNotNull(((EditText) reg.findViewById(R.id.etUserRePassword)).getError());
		text(reg, R.id.etUserRePassword, "abc123");
		reg.findViewById(R.id.btnRegister).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// The server refused the code, so no account was stored for the phone.
		assertNull(server.store().find("accounts", "customer_phone", "13900000009"));
	}

	@Test
	public void forgottenPasswordIsResetWithTheCodeSentToThePhone() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tvForgetPassword).performClick();
		ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
		text(forget, R.id.etPhone, USER);
		forget.findViewById(R.id.btnNext).performClick();
		// The second step of the form appears only after the server accepts the phone and sends a
		// code.
		waitFor(() -> forget.findViewById(R.id.layoutPsdStep2).getVisibility() == View.VISIBLE);
		text(forget, R.id.etNewPassword, "newpass");
		text(forget, R.id.etConfirmPassword, "newpass");
		text(forget, R.id.etCode, code(USER));
		forget.findViewById(R.id.btnSubmit).performClick();
		// The reset screen finishes itself once the server accepts the new password.
		waitFor(forget::isFinishing);

		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// These logins leave false the flags that signIn sets to true, so they change neither the
		// preferences nor the saved login.
		BaseActions.doLogin(from, USER, PASSWORD, false, false, false, null);
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(BaseApplication.customerBean);
		BaseActions.doLogin(from, USER, "newpass", false, false, false, null);
		waitFor(() -> BaseApplication.customerBean != null);
	}

	@Test
	public void changedPasswordIsUsedByTheNextAutoLogin() {
		// The helper signs in with auto-login first, so the preferences already hold a password
		// that the change must replace.
		ChangePasswordActivity change = changePassword(PASSWORD, "changed1");
		waitFor(change::isFinishing);
		assertEquals(change.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());
		assertEquals("changed1", prefs().getString("user_psd", ""));

		// the next start signs in by itself with the saved password
		BaseApplication.customerBean = null;
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advances the main looper clock by two seconds so that any step the splash screen posted
		// with a delay runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongOldPasswordShowsTheServersMessage() throws Exception {
		ChangePasswordActivity change = changePassword("wrong", "changed1");
		waitFor(() -> ShadowToast.showedToast("原密码错误"));
		assertFalse(change.isFinishing());
		// A refused change leaves the server's password as it was.
		assertEquals(PASSWORD, server.store().accountByCode(USER).getString("customer_password"));
	}

	@Test
	public void mistypedConfirmationIsRefusedByTheForm() {
		ChangePasswordActivity change = changePassword(PASSWORD, "changed2");
		// Settling gives any request that was sent time to reach the log before the log is
		// checked.
		settle();
		assertEquals(change.getString(R.string.user_psd_confirm_error),
				String.valueOf(((EditText) change.findViewById(R.id.etPasswordConfirm)).getError()));
		assertTrue(server.log.stream().noneMatch(l -> l.contains("data/changePassword")));
	}

	@Test
	public void personalInfoIsShownSavedAndReportedAtTheNextSignIn() throws Exception {
		signIn();
		EditPersonalInfoActivity edit = open(R.id.tvPersonalInfo, EditPersonalInfoActivity.class);
		assertEquals("张明", text(edit, R.id.etUserName));
		assertTrue(((CheckBox) edit.findViewById(R.id.cbSellTeamLeader)).isChecked());
		// The company is loaded asynchronously from the stored channel code, so it arrives after
		// the screen opens.
		waitFor(() -> text(edit, R.id.etUserCompany).equals("华东科技有限公司"));

		text(edit, R.id.etUserName, "张明明");
		text(edit, R.id.etUserNickname, "明哥");
		text(edit, R.id.etUserChannelCode, "C1002");
		// Changing the channel code reloads the company name.
		waitFor(() -> text(edit, R.id.etUserCompany).equals("北方信息技术有限公司"));
		((Spinner) edit.findViewById(R.id.spIndustry)).setSelection(4);
		((CheckBox) edit.findViewById(R.id.cbTraderDesktop)).setChecked(false);
		((CheckBox) edit.findViewById(R.id.cbTechServer)).setChecked(true);
		pickAvatar(edit);
		edit.findViewById(R.id.btnRegister).performClick();
		waitFor(() -> edit.getString(R.string.save_personal_info_success).equals(ShadowToast.getTextOfLatestToast()));

		BaseApplication.customerBean = null;
		// Signing in again reads the saved fields back from the server, not from the edited
		// screen.
		signIn();
		CustomerBean c = BaseApplication.customerBean;
		// The fields are compared as one string, so a failure shows all of them at once.
		assertEquals("张明明 明哥 C1002 5 6,10", c.name + " " + c.nickName + " " + c.channelCode + " " + c.industryCategoryId + " " + c.positon);
		assertTrue(c.avatar.contains("/files/avatar_"));
	}

	@Test
	public void appStatisticsListRegisteredAndActiveSales() {
		signIn();
		AppInfoActivity info = open(R.id.tvAppInfo, AppInfoActivity.class);
		// tvActive is checked because the other counts are already set by the time it is filled.
		waitFor(() -> text(info, R.id.tvActive).length() > 0);
		assertEquals(info.getString(R.string.app_info_download, 36), text(info, R.id.tvDownload));
		assertEquals(info.getString(R.string.app_info_register, 2), text(info, R.id.tvRegister));
		// One active account out of the two registered gives 50%, which matches the single name
		// listed on the active detail screen below.
		assertEquals(info.getString(R.string.app_info_active, "50%"), text(info, R.id.tvActive));

		info.findViewById(R.id.tvRegister).performClick();
		assertEquals(List.of("李华", "张明"), names(next(info, QuantityDetailActivity.class)));
		info.findViewById(R.id.tvActive).performClick();
		assertEquals(List.of("张明"), names(next(info, QuantityDetailActivity.class)));
	}

	@Test
	public void logoutReturnsToLoginAndTheNextStartShowsLogin() {
		signIn();
		AccountManagerActivity hub = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		hub.findViewById(R.id.btnLogout).performClick();
		// exitApp closes the hub together with every other screen of the old session.
		assertTrue(hub.isFinishing());
		LoginActivity login = next(hub, LoginActivity.class);
		assertNull(BaseApplication.customerBean);
		assertFalse(prefs().contains("save_user"));
		// The user name stays saved after logout, so the login form opens already filled in.
		assertEquals(USER, text(login, R.id.etUserName));
		// The login screen was opened with the logout extra, so back finishes it instead of
		// returning to the closed screens.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
		assertTrue(app().appActivities.stream().allMatch(Activity::isFinishing));

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// auto_login is now false, so the splash screen leads to the login screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void expiredSessionSignsInAgainAndRepeatsTheCall() {
		signIn();
		// as after a restart: the customer comes back from save_user, the server knows no session
		BaseApplication.customerBean = null;
		server.forgetSessions();
		// Only log lines added after this point belong to the renewal being checked.
		int from = server.log.size();
		AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
		waitFor(() -> text(info, R.id.tvRegister).length() > 0);
		List<String> calls = new ArrayList<String>();
		for (String line : new ArrayList<String>(server.log).subList(from, from + 3)) {
			// Reduces each line to its path and the two tokens after the arrow; for example "POST
			// /api/data/getAppInfo … -> false 401 …" becomes "data/getAppInfo false 401".
			calls.add(line.replaceAll("^POST /api/(\\S+).*-> (\\S+ \\S+).*$", "$1 $2"));
		}
		// The first call is refused with 401, the app authenticates, and then it repeats the same
		// call successfully.
		assertEquals(List.of("data/getAppInfo false 401", "common/authenticate true 200", "data/getAppInfo true 200"), calls);
	}

	@Test
	public void addressFormAsksForADistrictWhileTheTreeIsMissing() {
		signIn();
		// The district tree request now fails with 500, and the next test starts with a new
		// server.
		failing("data/getDistrictTree");
		AddressNewActivity form = Robolectric.buildActivity(AddressNewActivity.class).setup().get();
		// Lets the failed tree reply arrive before the area field is clicked.
		settle();
		// With no tree loaded, clicking the area field leaves no district chosen, so the form must
		// refuse to submit.
		form.findViewById(R.id.etAddressArea).performClick();
		text(form, R.id.etAddressName, "王芳");
		text(form, R.id.etAddressPhone, "13512345678");
		text(form, R.id.etAddressDetail, "人民路5号");
		text(form, R.id.etAddressZipcode, "215000");
		form.findViewById(R.id.btnConfirmAdd).performClick();
		assertEquals(form.getString(R.string.address_no_select_district), ShadowToast.getTextOfLatestToast());
	}

	/** Submits the change form with the old password, new password "changed1" and the confirmation */
	private static ChangePasswordActivity changePassword(String old, String confirm) {
		signIn();
		ChangePasswordActivity change = open(R.id.tvChangePassword, ChangePasswordActivity.class);
		text(change, R.id.etOldPassword, old);
		text(change, R.id.etNewPassword, "changed1");
		text(change, R.id.etPasswordConfirm, confirm);
		change.findViewById(R.id.btnSave).performClick();
		return change;
	}

	/** Fills the register form but the phone; the company comes from the channel code. */
	private static void fill(RegisterActivity reg, String code, String repeated) {
		text(reg, R.id.etCode, code);
		text(reg, R.id.etUserEmail, "wang@example.com");
		text(reg, R.id.etUserName, "王芳");
		text(reg, R.id.etUserNickname, "芳芳");
		text(reg, R.id.etUserPassword, "abc123");
		text(reg, R.id.etUserRePassword, repeated);
		text(reg, R.id.etUserChannelCode, "C1002");
		((CheckBox) reg.findViewById(R.id.cbTraderServer)).setChecked(true);
		// Waits for the company lookup that the channel code triggers, so the form is complete
		// before it is submitted.
		waitFor(() -> text(reg, R.id.etUserCompany).length() > 0);
	}

	/** Opens the hub's entry, as the user does from the account screen. */
	private static <T extends Activity> T open(int entry, Class<T> type) {
		// A new hub is built for each entry; next checks that the click started the expected
		// screen.
		AccountManagerActivity hub = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		hub.findViewById(entry).performClick();
		return next(hub, type);
	}

	/** Picks a 300x200 picture from the gallery for the avatar and lets the crop screen crop it. */
	private static void pickAvatar(Activity activity) throws Exception {
		activity.findViewById(R.id.ivAvatar).performClick();
		// Item 1 of the avatar dialog is the gallery, which the check on ACTION_PICK below
		// confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File picture = new File(activity.getCacheDir(), "gallery.png");
		// Writes a real 300x200 PNG so the crop screen has an image it can decode.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadowOf(activity).getNextStartedActivity();
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		// Passes the crop screen's result back to the calling screen, as the system would.
		shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// the screen then crops it to 300x300 itself in the background
		String path = crop.getStringExtra(CropImage.IMAGE_PATH);
		// The cropped file is written in the background; its width reaches 300 once it is
		// finished.
		waitFor(() -> width(path) == 300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int width(String path) {
		try {
			return ImageIO.read(new File(path)).getWidth();
		} catch (Exception e) {
			// A missing or half-written file reads as width 0, so waitFor keeps polling.
			return 0;
		}
	}

	/** The validate code the stand-in wrote to its log for the phone. */
	private static String code(String phone) {
		String code = null;
		for (String line : new ArrayList<String>(server.log)) {
			if (line.startsWith("validate code " + phone + " ")) {
				// Takes the last word of the line, for example "4821" from "validate code <phone>
				// 4821". The last matching line wins, so a resent code replaces an earlier one;
				// with no match the result is null.
				code = line.substring(line.lastIndexOf(' ') + 1);
			}
		}
		return code;
	}

	private static List<String> names(QuantityDetailActivity detail) {
		ListView list = (ListView) detail.findViewById(R.id.lvContent);
		// The list first shows other items until the data arrives, so it waits for a QuantityBean
		// in the first position.
		waitFor(() -> list.getAdapter().getItem(0) instanceof QuantityBean);
		List<String> names = new ArrayList<String>();
		// Collects items until the first one that is not a QuantityBean, such as a footer entry.
		for (int i = 0; list.getAdapter().getItem(i) instanceof QuantityBean; i++) {
			names.add(((QuantityBean) list.getAdapter().getItem(i)).name);
		}
		return names;
	}

	private static void text(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("welrorio", Context.MODE_PRIVATE);
	}
}
