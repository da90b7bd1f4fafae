/*
 * Shows one client's visit records in a pull-to-refresh list that pages through the
 * "data/getClientVisitList" endpoint. getInstance packs the client into the arguments, init
 * unpacks it and wires the list, and loadData handles every fetch. The isClearAll and isAllRefresh
 * flags are set by the pull handlers, the delete callback and onActivityResult, and they decide
 * which rows are requested and whether the current rows are dropped first. Tapping a row opens a
 * visit screen with request code 100, and each row's delete button confirms, posts a delete and
 * then reloads the rows already shown.
 */
package com.welrorio.www.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.ClientBean;
import com.welrorio.www.bean.ClientVisitBean;
import com.welrorio.www.ui.VisitDetailNoBusinessActivity;
import com.welrorio.www.ui.VisitEditActivity;
import com.jalrito.www.R;
import com.talvevio.custom.BaseFragment;
import com.talvevio.custom.CustomDialog;
import com.talvevio.helper.ListItemAdapterHelper;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ArrayUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class ClientVisitListFragment extends BaseFragment {

	private Ajax ajax;
	PullToRefreshListView lvContent;
	private ClientBean client;
	private View mFooterView;
	/**
	 * Holds the visits in listItems, which loadData fills and both click listeners index into.
	 * getView sets every child of the row because a recycled convertView may still show another
	 * visit.
	 */
	private ListItemAdapterHelper<ClientVisitBean> adapter = new ListItemAdapterHelper<ClientVisitBean>(
			new ArrayList<ClientVisitBean>()) {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (vi == null) {
				vi = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_project_history, null);
			}
			final ClientVisitBean visit = listItems.get(position);
			TextView tvTitle = (TextView) vi.findViewById(R.id.tvTitle);
			TextView tvTitleSub = (TextView) vi.findViewById(R.id.tvTitleSub);
			TextView tvProcess = (TextView) vi.findViewById(R.id.tvProcess);
			TextView tvSubContent1 = (TextView) vi.findViewById(R.id.tvSubContent1);
			TextView tvSubContent2 = (TextView) vi.findViewById(R.id.tvSubContent2);
			TextView tvSubContent3 = (TextView) vi.findViewById(R.id.tvSubContent3);
			vi.findViewById(R.id.ivArrow).setVisibility(View.VISIBLE);
			Button btnDelete = (Button) vi.findViewById(R.id.btnDelete);
			vi.findViewById(R.id.layoutAction).setVisibility(View.VISIBLE);

			tvTitle.setText(getString(R.string.visit_client_name) + " " + visit.clientName);
			tvTitleSub.setText(getString(R.string.visit_keyperson_name) + " " + visit.keypersonName);

			tvTitleSub.setVisibility(View.VISIBLE);
			// id2name maps the visit's type through ClientVisitBean.ARR_VISIT_TYPE to a string
			// resource. A result of 0 or below leaves the type text blank instead of being passed
			// to getString.
			int visitType = ArrayUtils.id2name(visit.type, ClientVisitBean.ARR_VISIT_TYPE);
			String strVisit = "";
			if (visitType > 0) {
				strVisit = getString(visitType);
			}
			tvProcess.setText(getString(R.string.visit_type_format, strVisit));
			tvSubContent1.setText(getString(R.string.visit_time_format, visit.time));
			// Any positive businessStatus shows the green has-business text; 0 or a negative value
			// shows the gray no-business text.
			if (visit.businessStatus > 0) {
				tvSubContent2.setText(R.string.visit_has_business);
				tvSubContent2.setTextColor(getResources().getColor(R.color.text_color_green));
			} else {
				tvSubContent2.setText(R.string.visit_no_business);
				tvSubContent2.setTextColor(getResources().getColor(R.color.text_color_gray_light));
			}

			tvSubContent3.setVisibility(View.GONE);

			// The row position is stored as the button's tag so viewClickListener can find the
			// visit. It is set again on each bind because the view may be recycled for another
			// row.
			btnDelete.setTag(position);
			btnDelete.setOnClickListener(viewClickListener);

			if (position % 2 == 1) {
				vi.setBackgroundResource(R.drawable.bg_list_item_even);
			} else {
				vi.setBackgroundResource(R.drawable.bg_list_item_odd);
			}
			return vi;
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_exam_list, container, false);
	}

	/**
	 * Stores clientId and the client's originData in the arguments as well as the fields, because
	 * init reads both back from the arguments and overwrites the fields.
	 */
	public static ClientVisitListFragment getInstance(int clientId, ClientBean client) {
		ClientVisitListFragment instance = new ClientVisitListFragment();
		instance.client = client;
		instance.clientId = clientId;
		Bundle args = new Bundle();
		args.putInt("client_id", clientId);
		args.putString("client", client.originData);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	/**
	 * Runs from onActivityCreated, after onCreateView, so getView() already contains lvContent.
	 * mFooterView is still null when this first loadData call is made, and onSuccess checks it for
	 * null before use.
	 */
	private void init() {
		clientId = getArguments().getInt("client_id");
		client = ClientBean.getBean(getArguments().getString("client"));
		lvContent = (PullToRefreshListView) getView().findViewById(R.id.lvContent);
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(listItemClickListener);
		loadData();
		initListView(getActivity());
	}

	/**
	 * 初始化pulltoll
	 * 
	 * @param activity
	 */
	void initListView(Activity activity) {
		// 加载完成脚部视图
		mFooterView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_load_complete);

		lvContent.setMode(PullToRefreshBase.Mode.BOTH);

		// 空白项目视图定义
		View emptyView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_empty_list);
		((ViewGroup) lvContent.getParent()).addView(emptyView);
		// The empty view is added to the list's parent before it is registered. onSuccess later
		// switches it to its second child if it is a ViewSwitcher.
		lvContent.setEmptyView(emptyView);

		lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				isClearAll = true;
				ListViewUtils.setLastUpdateTime(getActivity().getApplicationContext(), lvContent);
				loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up clears both flags so loadData takes its append branch, which starts
				// after the rows already shown.
				isClearAll = false;
				isAllRefresh = false;
				loadData();
			}
		});
	}

	private boolean isAllRefresh = false;
	private boolean isClearAll = false;
	private int totalCount = 0;

	/**
	 * The Ajax object and its callbacks are built once and reused, so client_id is set only on the
	 * first call, while start and limit are set on every call. With 20 rows shown, a full reload
	 * asks for start 0 and Constant.LIMIT rows. A refresh after a delete asks for start 0 and
	 * limit 20. A pull-up asks for start 20 and Constant.LIMIT rows.
	 */
	private void loadData() {
		if (ajax == null) {
			ajax = new Ajax(getActivity(), "data/getClientVisitList") {
				public void onSuccess(JsonData jsonData) throws JSONException {
					if (lvContent == null) {
						return;
					}

					if (isClearAll || isAllRefresh) {
						adapter.listItems.clear();
					}
					int len = jsonData.items.length();

					for (int i = 0; i < len; i++) {
						adapter.listItems.add(ClientVisitBean.getBean(jsonData.items.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
					lvContent.onRefreshComplete();
					totalCount = jsonData.totalCount;
					// When the row count reaches the server's totalCount, the footer is shown and
					// pull-up is turned off. The footer is removed before it is added so that it
					// does not appear twice. With totalCount 45, 45 loaded rows lock the list to
					// pull-down, while 40 rows keep both directions.
					if (adapter.listItems.size() >= totalCount) {
						if (mFooterView != null) {
							lvContent.getRefreshableView().removeFooterView(mFooterView);
							lvContent.getRefreshableView().addFooterView(mFooterView, null, false);
						}
						lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						if (mFooterView != null) {
							lvContent.getRefreshableView().removeFooterView(mFooterView);
						}
						lvContent.setMode(PullToRefreshBase.Mode.BOTH);
					}
					View emptyView = lvContent.getRefreshableView().getEmptyView();
					if (emptyView instanceof ViewSwitcher) {
						((ViewSwitcher) emptyView).setDisplayedChild(1);
					}

				}

				// Ends the refresh indicator on failure and leaves the loaded rows and flags as
				// they were.
				public void onCommonFailure() {
					lvContent.onRefreshComplete();
				}

			};
			ajax.addParam("client_id", "" + clientId);
		}
		if (isClearAll) {
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + Constant.LIMIT);
		} else if (isAllRefresh) {
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + adapter.listItems.size());
		} else {
			ajax.addParam("start", "" + adapter.listItems.size());
			ajax.addParam("limit", "" + Constant.LIMIT);
		}
		// Progress is shown only for a full reload or while the list is still empty, not when
		// paging or refreshing with rows on screen.
		ajax.setEnableShowProgress(isClearAll || adapter.listItems.size() == 0);
		ajax.post();
	}

	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is skipped and the rest are shifted by one because the list counts a
			// header row before the adapter's items. Without the shift, the wrong visit would
			// open.
			if (position > 0) {
				ClientVisitBean bean = adapter.listItems.get(position - 1);
				Intent i = new Intent(getActivity(), VisitEditActivity.class);
				// Only a businessStatus of exactly 0 opens the no-business detail screen; any
				// other value opens the edit screen.
				if (bean.businessStatus == 0) {
					i = new Intent(getActivity(), VisitDetailNoBusinessActivity.class);
				}
				i.putExtra("client", client.originData);
				i.putExtra("visit", bean.originData);
				startActivityForResult(i, 100);
				getActivity().overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
			}
		}
	};

	private View.OnClickListener viewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnDelete:
				// The tag is the adapter position set in getView. The visit is read before the
				// dialog opens so that its time can appear in the message.
				if (v.getTag() != null) {
					int pos = (Integer) v.getTag();
					final ClientVisitBean visit = adapter.listItems.get(pos);
					new CustomDialog.Builder(getActivity()).setTitle(R.string.prompt)
							.setMessage(
									getResources().getString(R.string.delete_visit_msg_format, visit.time))
							.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Sends the visit's id under the key client_id. On success, if
									// the list still exists, isAllRefresh makes loadData fetch as
									// many rows as are shown, starting from 0, and replace the
									// list so the deleted row disappears.
									new Ajax(getActivity(), "data/deleteClientVisit") {
										@Override
										public void onSuccess(JsonData jsonData) throws JSONException {
											if (lvContent != null) {
												isAllRefresh = true;
												loadData();
												Toast.makeText(getActivity(), R.string.delete_success, Toast.LENGTH_SHORT)
														.show();
											}
										}

										public void onFailure(JsonData jsonData) throws JSONException {
											super.onFailure(jsonData);
											Toast.makeText(getActivity(), R.string.delete_failure, Toast.LENGTH_SHORT)
													.show();
										}
									}.addParam("client_id", String.valueOf(visit.id)).post();
								}
							})
							.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();
				}
				break;

			default:
				break;
			}
		}
	};

	private int clientId = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// result code 1: the visit was changed, reload the list
		if (requestCode == 100 && resultCode == 1) {
			// Only request code 100 from the item click reaches this point. isClearAll makes the
			// reload drop the current rows and restart at the first page.
			isClearAll = true;
			loadData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
