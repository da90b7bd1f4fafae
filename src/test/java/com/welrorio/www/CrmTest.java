/*
 * Robolectric tests of the client-management screens: clients, key persons, projects, visits and
 * project history. The test server's store holds three seeded clients and their records. Each test
 * moves through screens as a user would, passes results back by hand with `back`, and checks the
 * stored JSON records through `find`. Some tests recreate screens, or make an endpoint fail, to
 * check that forms and lists keep their data and still save. The helpers at the end find views in
 * an activity, a dialog or a view by id. They also convert data indexes to adapter positions past
 * the pull-to-refresh header rows and drain the main looper where spinners and tabs update later.
 */
package com.welrorio.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jalrito.www.R;
import com.welrorio.www.bean.*;
import com.welrorio.www.ui.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Reply;

public class CrmTest extends AppTestCase {

	@Before
	public void signInFirst() {
		// Every test starts signed in.
		signIn();
	}

	@Test
	public void clientsFromHomeCreateAndDelete() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		tap(home, R.id.tvHomeCell8);
		ClientListActivity list = next(home, ClientListActivity.class);
		ListView lv = lv(list);
		// The client list shows two clients, with 华东经销商 in data row 0.
		waitFor(() -> count(lv) == 2);
		assertEquals("华东经销商", ((ClientBean) item(lv, 0)).name);
		tap(list, R.id.ibRightHeader);
		ClientCreateActivity create = next(list, ClientCreateActivity.class);
		waitFor(() -> sp(create, R.id.spProvince).getCount() == 2);
		// Saving with an empty name must set an error on the name field and save nothing.
		tap(create, R.id.btnSave);
		assertNotNull(((TextView) v(create, R.id.etName)).getError());
		sp(create, R.id.spType).setSelection(1);
		sp(create, R.id.spIndustry).setSelection(2);
		sp(create, R.id.spProvince).setSelection(1);
		// Choosing a province fills the city spinner only after pending main-looper work runs, so
		// the city can be chosen only then.
		idle();
		sp(create, R.id.spCity).setSelection(1);
		set(create, R.id.etName, "苏州银行");
		set(create, R.id.etDesc, "城商行");
		tap(create, R.id.btnSave);
		waitFor(create::isFinishing);
		// The new client is stored with client_id 4. Industry spinner position 2 arrives as
		// industry_category_id 3.
		JSONObject c = find("clients", "client_id", 4);
		assertEquals("苏州银行", c.getString("client_name"));
		assertEquals(320500, c.getInt("city_id"));
		assertEquals(3, c.getInt("industry_category_id"));
		// Handing the create screen's result back makes the list reload with the new client at the
		// top.
		back(list, create);
		waitFor(() -> count(lv) == 3);
		assertEquals("苏州市", ((ClientBean) item(lv, 0)).cityTitle);
		// Data row 2 is now the client with id 1. The confirm dialog names it before it is
		// deleted.
		tap(row(lv, 2), R.id.btnDelete);
		assertEquals("确定删除客户“苏州仁和医院”吗？", text(dialog(), R.id.dialogMessage));
		confirm();
		waitFor(() -> count(lv) == 2);
		assertNull(find("clients", "client_id", 1));
		// Deleting that client also leaves no project histories in the store.
		assertEquals(0, server.store().array("project_histories").length());
	}

	@Test
	public void clientListPagesAgainAfterReloadAndEndsAFailedPull() throws Exception {
		fill("clients", "client_id", 25);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		tap(home, R.id.tvHomeCell8);
		View ptr = v(next(home, ClientListActivity.class), R.id.lvContent);
		checkPagingAfterReload(ptr);
		checkPullEndsOnFailure(ptr, "data/getClientList");
	}

	@Test
	public void visitListPagesAgainAfterReloadAndEndsAFailedPull() throws Exception {
		fill("client_visits", "client_visit_id", 25);
		// The visit list needs the client's id and its stored JSON as the "data" extra.
		View ptr = v(Robolectric.buildActivity(VisitListActivity.class, new Intent(app(), VisitListActivity.class)
				.putExtra("id", 1).putExtra("data", find("clients", "client_id", 1).toString())).setup().get(), R.id.lvContent);
		checkPagingAfterReload(ptr);
		checkPullEndsOnFailure(ptr, "data/getClientVisitList");
	}

	@Test
	public void detailPagesAndEditKeepsProvinceAndCity() throws Exception {
		ClientDetailActivity detail = detail(0);
		// The detail screen has four tabs; the last one, 拜访记录, lists visits.
		assertEquals(4, tabs(detail).getChildCount());
		assertEquals("拜访记录", ((TextView) tabs(detail).getChildAt(3)).getText().toString());
		waitFor(() -> sp(detail, R.id.spCity).getCount() == 2);
		// Once the cities have arrived, idling lets the stored province and city be selected
		// before the checks.
		idle();
		assertEquals(1, sp(detail, R.id.spProvince).getSelectedItemPosition());
		assertEquals(1, sp(detail, R.id.spCity).getSelectedItemPosition());
		set(detail, R.id.etName, "苏州仁和总院");
		tap(detail, R.id.btnSave);
		waitFor(() -> find("clients", "client_id", 1).optString("client_name").equals("苏州仁和总院"));
		// Saving a new name must keep the stored city.
		assertEquals(320500, find("clients", "client_id", 1).getInt("city_id"));
	}

	@Test
	public void keyPersonCreateWithDateAndRegionPickers() throws Exception {
		ClientDetailActivity detail = detail(1);
		tap(detail, R.id.ibRightHeader);
		KeyPersonEditActivity edit = next(detail, KeyPersonEditActivity.class);
		// Waits until the form fragment's private "dialog" field is set before touching the
		// fields.
		waitFor(() -> ReflectionHelpers.getField(form(edit), "dialog") != null);
		set(edit, R.id.etName, "李娜");
		// DatePicker months count from zero, so month 2 is stored as March: "1980-03-07".
		pickDate(edit, R.id.etBirthday, 1980, 2, 7);
		tap(edit, R.id.etAddressArea);
		Dialog region = dialog();
		((ViewGroup) v(region, R.id.lvProvince)).getChildAt(1).performClick();
		((ViewGroup) v(region, R.id.lvCity)).getChildAt(1).performClick();
		// After a province and a city are tapped, the negative button closes the picker and fills
		// the area field with the full area.
		tap(region, R.id.negativeButton);
		assertEquals("江苏省苏州市虎丘区", text(edit, R.id.etAddressArea));
		tap(edit, R.id.btnSave);
		waitFor(edit::isFinishing);
		// The new key person gets id 2, with the district of the chosen area.
		JSONObject k = find("key_persons", "key_person_id", 2);
		assertEquals("1980-03-07", k.getString("key_person_birthday"));
		assertEquals(320505, k.getInt("district_id"));
		// Passing the result back to the detail screen refreshes its key-person tab.
		back(detail, edit);
		ListView lv = lv(frag(detail, 1).getView());
		waitFor(() -> "李娜".equals(((KeyPersonBean) item(lv, 0)).name));
	}

	@Test
	public void keyPersonEditKeepsAddressAndDescriptionThenDelete() throws Exception {
		ClientDetailActivity detail = detail(1);
		ListView lv = lv(frag(detail, 1).getView());
		waitFor(() -> count(lv) == 1);
		lv.performItemClick(null, 1, 0);
		KeyPersonDetailActivity edit = next(detail, KeyPersonDetailActivity.class);
		// The detail form opens with the stored address and description filled in.
		assertEquals("科技路1号", text(edit, R.id.etAddressDetail));
		assertEquals("决策人", text(edit, R.id.etDesc));
		waitFor(() -> ReflectionHelpers.getField(form(edit), "dialog") != null);
		set(edit, R.id.etPhone, "13900000099");
		tap(edit, R.id.btnSave);
		waitFor(edit::isFinishing);
		JSONObject k = find("key_persons", "key_person_id", 1);
		// Only the phone changes; the address, description and district must be saved unchanged.
		assertEquals("13900000099 科技路1号 决策人 320505", k.getString("key_person_phone") + " "
				+ k.getString("key_person_address_content") + " " + k.getString("key_person_desc") + " " + k.get("district_id"));
		tap(row(lv, 0), R.id.btnDelete);
		confirm();
		waitFor(() -> count(lv) == 0);
		assertNull(find("key_persons", "key_person_id", 1));
	}

	@Test
	public void newVisitWithBusinessAddsProjectHistory() throws Exception {
		ClientListActivity list = Robolectric.buildActivity(ClientListActivity.class).setup().get();
		waitFor(() -> count(lv(list)) == 2);
		// Data row 1 is the client with id 1; its visit button opens a new visit for that client.
		tap(row(lv(list), 1), R.id.btnVisit);
		VisitNewActivity visit = next(list, VisitNewActivity.class);
		pickDate(visit, R.id.etVisitDate, 2026, 2, 5);
		tap(visit, R.id.etVisitTime);
		TimePickerDialog time = (TimePickerDialog) dialog();
		time.updateTime(9, 5);
		// 9:05 is saved as "09:05:00" and joined to the date picked above, where month 2 again
		// means March.
		time.onClick(time, DialogInterface.BUTTON_POSITIVE);
		tap(visit, R.id.rbHasBusiness);
		tap(visit, R.id.btnSave);
		// A visit marked as having business cannot be saved without a key person; it shows this
		// error toast.
		assertEquals(visit.getString(R.string.error_no_keyperson), ShadowToast.getTextOfLatestToast());
		tap(visit, R.id.tvKeyperson);
		KeyPersonListActivity pick = next(visit, KeyPersonListActivity.class);
		waitFor(() -> count(lv(pick)) == 1);
		lv(pick).performItemClick(null, 1, 0);
		// The chosen key person comes back through the result handed to the visit screen.
		back(visit, pick);
		assertEquals("王伟", text(visit, R.id.tvKeyperson));
		tap(visit, R.id.btnSave);
		waitFor(() -> shadowOf(visit).peekNextStartedActivity() != null);
		// Saving the visit opens its project list with the new visit id 3.
		assertEquals(3, shadowOf(visit).peekNextStartedActivity().getIntExtra("visit_id", 0));
		assertEquals("2026-03-05 09:05:00", find("client_visits", "client_visit_id", 3).getString("client_visit_time"));

		VisitProjectListActivity projects = next(visit, VisitProjectListActivity.class);
		ListView lv = lv(projects);
		waitFor(() -> count(lv) == 1);
		lv.performItemClick(null, 1, 0);
		VisitProjectHistoryActivity history = next(projects, VisitProjectHistoryActivity.class);
		ListView rows = lv(history);
		// The project already has two history rows.
		waitFor(() -> count(rows) == 2);
		tap(history, R.id.ibRightHeader);
		Dialog add = dialog();
		set(add, R.id.etProcess, "60");
		set(add, R.id.etPrice, "150000");
		set(add, R.id.etDemand, "扩容");
		set(add, R.id.etProcessDesc, "报价");
		confirm();
		waitFor(() -> count(rows) == 3);
		// Once a history row exists for this visit, the add button is hidden.
		assertEquals(View.GONE, v(history, R.id.ibRightHeader).getVisibility());
		assertEquals(3, find("project_histories", "project_history_id", 3).getInt("client_visit_id"));
		back(projects, history);
		// Back on the project list, the project is no longer selectable and shows the new progress
		// of 60.
		waitFor(() -> ((ProjectBean) item(lv, 0)).flgSelectable == 0);
		assertEquals(60, ((ProjectBean) item(lv, 0)).progress);
	}

	@Test
	public void visitsOpenAndDelete() throws Exception {
		ClientDetailActivity detail = detail(3);
		ListView lv = lv(frag(detail, 3).getView());
		waitFor(() -> count(lv) == 2);
		lv.performItemClick(null, 1, 0);
		VisitEditActivity open = next(detail, VisitEditActivity.class);
		idle();
		// The edit screen fills the key person's name only after pending main-looper work runs.
		assertEquals("王伟", text(open, R.id.etKeypersonName));
		// Deleting data row 1, the visit with id 1, leaves visit 2 and removes history 1 along
		// with it.
		tap(row(lv, 1), R.id.btnDelete);
		confirm();
		waitFor(() -> count(lv) == 1);
		assertEquals(2, ((ClientVisitBean) item(lv, 0)).id);
		assertNull(find("project_histories", "project_history_id", 1));
	}

	@Test
	public void projectsCreateAndDelete() throws Exception {
		ClientDetailActivity detail = detail(2);
		ListView lv = lv(frag(detail, 2).getView());
		waitFor(() -> count(lv) == 1);
		// The client's one project shows progress 40.
		assertEquals(40, ((ProjectBean) item(lv, 0)).progress);
		tap(detail, R.id.ibRightHeader);
		set(dialog(), R.id.etName, "机房改造");
		set(dialog(), R.id.etDesc, "新建机房");
		confirm();
		// A new project appears at the top of the list.
		waitFor(() -> "机房改造".equals(((ProjectBean) item(lv, 0)).name));
		tap(row(lv, 0), R.id.btnDelete);
		confirm();
		// Deleting the top row removes project 2 and leaves project 1 first.
		waitFor(() -> ((ProjectBean) item(lv, 0)).id == 1);
		assertNull(find("projects", "project_id", 2));
	}

	@Test
	public void clientListsPageAgainAfterReloadAndEndAFailedPull() throws Exception {
		fill("key_persons", "key_person_id", 25);
		fill("projects", "project_id", 25);
		fill("client_visits", "client_visit_id", 25);
		ClientDetailActivity detail = detail(1);
		View keyPersons = v(frag(detail, 1).getView(), R.id.lvContent);
		View projects = v(frag(detail, 2).getView(), R.id.lvContent);
		View visits = v(frag(detail, 3).getView(), R.id.lvContent);
		checkPagingAfterReload(keyPersons);
		checkPagingAfterReload(projects);
		checkPagingAfterReload(visits);
		checkPullEndsOnFailure(keyPersons, "data/getKeyPersonList");
		checkPullEndsOnFailure(projects, "data/getProjectList");
		checkPullEndsOnFailure(visits, "data/getClientVisitList");
	}

	@Test
	public void clientDetailListsKeepTheirClientWhenRecreated() throws Exception {
		// A second detail screen is built from the first one's intent and recreated, as after a
		// rotation.
		ActivityController<ClientDetailActivity> c = Robolectric.buildActivity(ClientDetailActivity.class, detail(0).getIntent()).setup();
		c.recreate();
		ClientDetailActivity detail = c.get();
		ListView keyPersons = lv(frag(detail, 1).getView());
		ListView projects = lv(frag(detail, 2).getView());
		ListView visits = lv(frag(detail, 3).getView());
		// Each list must reload for the same client after recreation: 1 key person, 1 project and
		// 2 visits.
		waitFor(() -> count(keyPersons) == 1 && count(projects) == 1 && count(visits) == 2);
		tap(detail, R.id.btnSave);
		settle();
		// Saving the recreated form updates the client and adds no fourth client record.
		assertEquals(3, server.store().array("clients").length());
		visits.performItemClick(null, 1, 0);
		next(detail, VisitEditActivity.class);
		// Switches to the projects tab so the header button adds a project there.
		tabs(detail).getChildAt(2).performClick();
		idle();
		tap(detail, R.id.ibRightHeader);
		set(dialog(), R.id.etName, "机房改造");
		set(dialog(), R.id.etDesc, "新建机房");
		confirm();
		waitFor(() -> "机房改造".equals(((ProjectBean) item(projects, 0)).name));
	}

	@Test
	public void editingALaterHistoryRowSavesThatRow() throws Exception {
		Intent i = new Intent().putExtra("visit_id", 2).putExtra("project_id", 1);
		VisitProjectHistoryActivity history = Robolectric.buildActivity(VisitProjectHistoryActivity.class, i).setup().get();
		ListView rows = lv(history);
		waitFor(() -> count(rows) == 2);
		rows.performItemClick(null, 1, 0);
		// Row 1 is the newer history with progress 40; row 2 is history id 1.
		assertEquals("40", text(dialog(), R.id.etProcess));
		tap(dialog(), R.id.negativeButton);
		rows.performItemClick(null, 2, 0);
		set(dialog(), R.id.etProcess, "30");
		confirm();
		waitFor(() -> find("project_histories", "project_history_id", 1).optInt("project_progress") == 30);
		// Editing row 2 must change only history 1; history 2 keeps 40.
		assertEquals(40, find("project_histories", "project_history_id", 2).getInt("project_progress"));
		waitFor(() -> ((ProjectHistoryBean) item(rows, 1)).progress == 30);
		checkPullEndsOnFailure(history.findViewById(R.id.lvContent), "data/getProjectHistoryList");
	}

	@Test
	public void visitFormsKeepTheirRecordsWhenRecreated() throws Exception {
		String client = find("clients", "client_id", 1).toString();
		// Each screen is opened and recreated, then must still show its record.
		VisitNewActivity create = recreated(VisitNewActivity.class, new Intent().putExtra("data", client));
		assertEquals("苏州仁和医院", text(create, R.id.etVisitClientName));
		Intent visit = new Intent().putExtra("client", client).putExtra("visit", find("client_visits", "client_visit_id", 1).toString());
		VisitDetailNoBusinessActivity open = recreated(VisitDetailNoBusinessActivity.class, visit);
		// The visit with no business shows its stored time after recreation.
		assertEquals("2026-02-10 10:00:00", text(open, R.id.etVisitTime));
		Intent i = new Intent().putExtra("visit_id", 2).putExtra("project_id", 1);
		VisitProjectHistoryActivity history = recreated(VisitProjectHistoryActivity.class, i);
		waitFor(() -> count(lv(history)) == 2);
		settle();
		// No toast may appear, so the recreated history screen raised no error.
		assertNull(ShadowToast.getTextOfLatestToast());
		// The business visit screen gets visit 2 with flg_editable set to 1.
		visit.putExtra("visit", new JSONObject(find("client_visits", "client_visit_id", 2).toString()).put("flg_editable", 1).toString());
		VisitEditActivity business = recreated(VisitEditActivity.class, visit);
		tap(business, R.id.rbExpired);
		// The projects list on pager position 1 is found by the tag FragmentPagerAdapter gives it.
		ListView projects = lv(business.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView());
		waitFor(() -> count(projects) == 1);
		tap(business, R.id.ibRightHeader);
		set(dialog(), R.id.etName, "机房改造");
		set(dialog(), R.id.etDesc, "新建机房");
		confirm();
		waitFor(() -> count(projects) > 0 && "机房改造".equals(((ProjectBean) item(projects, 0)).name));
	}

	@Test
	public void formsSaveWithoutRegionWhileTheDistrictTreeIsMissing() throws Exception {
		// Every request for the district tree fails during this test.
		failing("data/getDistrictTree");
		// stored regions are kept
		ClientDetailActivity detail = detail(0);
		tap(detail, R.id.btnSave);
		detail = detail(1);
		ListView lv = lv(frag(detail, 1).getView());
		waitFor(() -> count(lv) == 1);
		lv.performItemClick(null, 1, 0);
		KeyPersonDetailActivity edit = next(detail, KeyPersonDetailActivity.class);
		tap(edit, R.id.btnSave);
		waitFor(edit::isFinishing);
		// Saving without the tree keeps the stored district of the key person and the city of the
		// client.
		assertEquals(320505, find("key_persons", "key_person_id", 1).getInt("district_id"));
		assertEquals(320500, find("clients", "client_id", 1).getInt("city_id"));
		KeyPersonEditActivity person = Robolectric.buildActivity(KeyPersonEditActivity.class, new Intent().putExtra("id", 1)).setup().get();
		settle();
		tap(person, R.id.etAddressArea);
		set(person, R.id.etName, "李娜");
		tap(person, R.id.btnSave);
		waitFor(person::isFinishing);
		// A key person created without the tree is stored with district_id -1.
		assertEquals(-1, find("key_persons", "key_person_id", 2).getInt("district_id"));
		// a reply that lacks the tree
		server.on("data/getDistrictTree", r -> Reply.ok());
		ClientCreateActivity client = Robolectric.buildActivity(ClientCreateActivity.class).setup().get();
		settle();
		set(client, R.id.etName, "苏州银行");
		tap(client, R.id.btnSave);
		waitFor(client::isFinishing);
		// When the reply holds no tree, a new client is saved with city_id 0.
		assertEquals(0, find("clients", "client_id", 4).getInt("city_id"));
	}

	/** The screen opened with the intent, then recreated by the system as after a rotation */
	private static <T extends Activity> T recreated(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().recreate().get();
	}

	private static void pickDate(Activity a, int id, int year, int month, int day) {
		// Taps the field, sets the date in the dialog it opens and presses OK. The month counts
		// from zero.
		tap(a, id);
		DatePickerDialog date = (DatePickerDialog) dialog();
		date.updateDate(year, month, day);
		date.onClick(date, DialogInterface.BUTTON_POSITIVE);
	}

	/** The first client's detail, on the given page chosen by its tab */
	private static ClientDetailActivity detail(int page) {
		ClientListActivity list = Robolectric.buildActivity(ClientListActivity.class).setup().get();
		waitFor(() -> count(lv(list)) == 2);
		lv(list).performItemClick(null, 2, 0);
		ClientDetailActivity detail = next(list, ClientDetailActivity.class);
		tabs(detail).getChildAt(page).performClick();
		idle();
		return detail;
	}

	private static ViewGroup tabs(Activity a) {
		// The tabs view holds one child, and that child holds the tab views in page order.
		return (ViewGroup) ((ViewGroup) v(a, R.id.tabs)).getChildAt(0);
	}

	private static Spinner sp(Activity a, int id) {
		return (Spinner) v(a, id);
	}

	private static Fragment frag(ClientDetailActivity a, int page) {
		// Reads the page's fragment from the pager's FragmentPagerAdapter.
		return ((FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.pager)).getAdapter()).getItem(page);
	}

	private static Fragment form(FragmentActivity a) {
		// The edit screens hold their form as the fragment in the content frame.
		return a.getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	/** Hands the child's result back to the screen that started it */
	private static void back(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/**
	 * Returns the stored record whose field equals the id, or null as the delete checks expect
	 * once it is gone. It rethrows checked exceptions unchecked.
	 */
	private static JSONObject find(String key, String field, int id) {
		try {
			return server.store().find(key, field, "" + id);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Dialog dialog() {
		// Always the most recently shown dialog, so a helper acts on whatever dialog the last tap
		// opened.
		return ShadowDialog.getLatestDialog();
	}

	private static void confirm() {
		// Presses the positive button of the latest dialog.
		tap(dialog(), R.id.positiveButton);
	}

	private static void idle() {
		// Runs pending main-looper tasks, such as spinner selection callbacks and tab switches.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view of that id in an activity, a dialog or a view */
	private static View v(Object root, int id) {
		return root instanceof Activity ? ((Activity) root).findViewById(id)
				: root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
	}

	private static void tap(Object root, int id) {
		v(root, id).performClick();
	}

	private static void set(Object root, int id, String value) {
		((TextView) v(root, id)).setText(value);
	}

	private static String text(Object root, int id) {
		return ((TextView) v(root, id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static ListView lv(Object root) {
		return ((PullToRefreshBase<ListView>) v(root, R.id.lvContent)).getRefreshableView();
	}

	/** Data rows: the adapter less the pull-to-refresh header and footer rows */
	private static int count(ListView lv) {
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static Object item(ListView lv, int index) {
		// Shifts the data index past the header rows.
		return lv.getAdapter().getItem(index + lv.getHeaderViewsCount());
	}

	private static View row(ListView lv, int index) {
		// Builds a new row view from the adapter, so the row's buttons can be tapped without the
		// row being on screen.
		return lv.getAdapter().getView(index + lv.getHeaderViewsCount(), null, lv);
	}
}
