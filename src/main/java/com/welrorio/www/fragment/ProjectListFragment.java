/*
 * Shows a customer's projects in a pull-to-refresh list that is loaded page by page from the
 * server. It has two modes, chosen by whether a visit id above zero was passed in. Without a
 * visit, rows carry a delete button and a tap opens a dialog with that project's history. With a
 * visit, rows may show a checkbox and a tap opens VisitProjectHistoryActivity, whose return
 * triggers a reload. Every list load goes through loadData, which reuses one Ajax request and
 * picks start and limit from the isClearAll and isAllRefresh flags. The response handler then
 * replaces or appends rows and turns pull-up and the footer on or off against the server's total
 * count.
 */
package com.welrorio.www.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.ProjectBean;
import com.welrorio.www.bean.ProjectHistoryBean;
import com.welrorio.www.ui.VisitProjectHistoryActivity;
import com.jalrito.www.R;
import com.talvevio.custom.BaseFragment;
import com.talvevio.custom.CustomDialog;
import com.talvevio.helper.InputFilterMinMax;
import com.talvevio.helper.ListItemAdapterHelper;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ListViewUtils;
import com.talvevio.validator.FormValidator;

import java.util.ArrayList;

import org.json.JSONException;

public class ProjectListFragment extends BaseFragment {
	
	PullToRefreshListView lvContent;
	ListItemAdapter adapter;
	/**
	 * Rows behind adapter; loadData either appends to it or clears and refills it, and its size
	 * serves as the paging offset for the next pull-up.
	 */
	ArrayList<ProjectBean> listItems=new ArrayList<ProjectBean>();
	/**
	 * Built on the first loadData call and reused afterwards, so the endpoint and the client and
	 * visit parameters are fixed by the ids present at that first call.
	 */
	private Ajax ajax;
	/**
	 * Set true by a successful delete and by refresh(); the next load then asks again from row 0
	 * for as many rows as are currently shown and replaces the list.
	 */
	private boolean isAllRefresh = false;
	/**
	 * Set true by pull-down and false by pull-up. loadData tests it before isAllRefresh, so while
	 * it stays true a refresh() fetches only the first Constant.LIMIT rows.
	 */
	private boolean isClearAll=false;
	private View mFooterView;
	public String type = "";
	/**
	 * Total reported by the last list response; comparing it with listItems.size() decides whether
	 * pull-up stays enabled.
	 */
	private int totalCount = 0;
	/**
	 * Read only in visit mode, where it controls the row checkbox and the flg_editable extra
	 * passed to the history screen.
	 */
	public boolean flgEditable=false;
	CustomDialog historyDialog;
	private ListView lvHistory;
	private CustomDialog projectHistoryDialog;
	private EditText etDemand;
	private EditText etPrice;
	private EditText etProcess;
	private EditText etProcessDesc;
	private int clientId=0;
	/**当前所选客户的拜访id，大于0时加载该拜访的项目列表*/
	private int visitId=0;
	/**
	 * 
	 * @param clientId 客户id
	 */
	public static ProjectListFragment getInstance(int clientId) { 
		// Ids go both into the fields and into the arguments Bundle; init re-reads them from the
		// Bundle, because Android keeps only arguments when it recreates a fragment.
		ProjectListFragment instance = new ProjectListFragment();
		instance.clientId=clientId;
		Bundle args = new Bundle();
		args.putInt("client_id", clientId);
		instance.setArguments(args);
		return instance;
	}
	/**
	 * 
	 * @param clientId 客户id
	 * @param visitId 拜访id
	 */
	public static ProjectListFragment getInstance(int clientId,int visitId) { 
		ProjectListFragment instance = new ProjectListFragment();
		instance.clientId=clientId;
		instance.visitId=visitId;
		Bundle args = new Bundle();
		args.putInt("client_id", clientId);
		args.putInt("visit_id", visitId);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_exam_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	void init() {
		// getInt gives 0 for a missing key, so an instance made by the one-argument factory runs
		// with visitId 0, the mode without a visit.
		clientId = getArguments().getInt("client_id");
		visitId = getArguments().getInt("visit_id");
		lvContent = (PullToRefreshListView) getView().findViewById(R.id.lvContent);
		adapter = new ListItemAdapter();
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(listItemClickListener);
		initListView(getActivity());
		loadData();
		// lvHistory must exist before the dialog is built; passing false only builds the history
		// dialog, without showing it or sending a request.
		lvHistory = (ListView) AndroidUtils.getViewByLayoutId(getActivity(), R.layout.layout_listview);
		showProjectHistoryDialog(false,"0");
		
	}

	/**
	 * 
	 * 初始化项目列表的下拉和上滑加载更多的监听
	 */
	void initListView(Activity activity) {
		mFooterView = AndroidUtils.getViewByLayoutId(getActivity(), R.layout.layout_load_complete);
		// Starts with both directions enabled; loadData narrows this to pull-down only once every
		// row has been loaded.
		lvContent.setMode(PullToRefreshBase.Mode.BOTH);
		View emptyView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_empty_list);
		((ViewGroup) lvContent.getParent()).addView(emptyView);
		// The empty layout is added to the list's own parent container and shows whenever the
		// adapter has no rows.
		lvContent.setEmptyView(emptyView);
		lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			// 下拉刷新数据时的操作
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				isClearAll = true;
				ListViewUtils.setLastUpdateTime(getActivity().getApplicationContext(), lvContent);
				loadData();
			}

			// 上拉获取更多的数据数据的操作
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				isClearAll = false;
				// isAllRefresh is cleared only here. After a delete or refresh(), later loads keep
				// reloading the whole list until the next pull-up.
				isAllRefresh = false;
				loadData();
			}
		});

	}

	/**
	 * Adapter over listItems, using 0-based positions. The click listener's positions are offset
	 * by one because of the pull-to-refresh header.
	 */
	class ListItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_project, null);
			}
			ProjectBean bean = listItems.get(position);
			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);//项目名称
			TextView tvProcess = (TextView) view.findViewById(R.id.tvProcess);//当前进度
			Button btnDelete=(Button) view.findViewById(R.id.btnDelete);
			ImageView ivFlag= (ImageView) view.findViewById(R.id.ivFlag);
			tvTitle.setText(getString(R.string.create_project_name) + " " + bean.name);
			tvProcess.setText(getString(R.string.project_current_process) + " " + bean.progress);
			// Delete is offered only when there is no visit; the tag holds the row position that
			// viewClickListener reads back.
			if (visitId==0) {
				btnDelete.setTag(position);
				btnDelete.setOnClickListener(viewClickListener);
				btnDelete.setVisibility(View.VISIBLE);
				ivFlag.setVisibility(View.GONE);
			}else{
				btnDelete.setVisibility(View.GONE);
				if (flgEditable) {
					ivFlag.setVisibility(View.VISIBLE);
					// The image is the reverse of the flag: flgSelectable 1 shows the unchecked
					// box, and any other value shows the checked box.
					if (bean.flgSelectable==1) {
						ivFlag.setImageResource(R.drawable.checkbox_unchecked);
					}else{
						ivFlag.setImageResource(R.drawable.checkbox_checked);
					}
				}
			}
			// Positions start at 0, so the second row (position 1) gets the even background.
			if (position % 2 == 1) {
				view.setBackgroundResource(R.drawable.bg_list_item_even);
			} else {
				view.setBackgroundResource(R.drawable.bg_list_item_odd);
			}
			return view;
		}

	}

	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
			// 位置0是下拉刷新的头部
			if (pos>0) {
				// Tapping the first project gives pos 1, which maps to listItems index 0.
				ProjectBean project=listItems.get(pos-1);
				if (visitId>0) {
					Intent intent = new Intent(getActivity(),VisitProjectHistoryActivity.class);
					intent.putExtra("visit_id", visitId);
					intent.putExtra("project_id", project.id);
					// Passes true only when this fragment is editable and the project itself has
					// flgSelectable 1.
					intent.putExtra("flg_editable", flgEditable?(project.flgSelectable==1):false);
					// Request code 101 is the one onActivityResult checks before reloading the
					// list.
					startActivityForResult(intent, 101);
					getActivity().overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				}else{
					showProjectHistoryDialog(true, project.id+"");
				}
			}
			
		}
	};
	
	private View.OnClickListener viewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btnDelete:
				if (view.getTag()!=null) {
					// Tag is the adapter position set in getView, so it indexes listItems directly
					// with no header offset.
					final int pos=(Integer) view.getTag();
					final ProjectBean project=listItems.get(pos);
					new CustomDialog.Builder(getActivity())
							.setTitle(R.string.prompt)
							.setMessage(
									getResources().getString(
											R.string.delete_project_msg_formt, project.name))
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									new Ajax(getActivity(), "data/deleteProject") {
										@Override
										public void onSuccess(JsonData jsonData)
												throws JSONException {
											if (lvContent != null) {
												// Reloads everything shown. With 20 rows loaded and
												// one deleted, the request is start 0, limit 20, and
												// the list is cleared and refilled from that
												// response.
												isAllRefresh = true;
												loadData();
												Toast.makeText(getActivity(), R.string.delete_success, Toast.LENGTH_SHORT).show();
											}
										}

										@Override
										public void onFailure(JsonData jsonData)
												throws JSONException {
											super.onFailure(jsonData);
											Toast.makeText(getActivity(), R.string.delete_failure, Toast.LENGTH_SHORT).show();
										}
									}.addParam("project_id", String.valueOf(project.id)).post();
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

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

	/**
	 * Adapter for the history dialog. Inside it, listItems refers to the helper's own list of
	 * history beans, not to the fragment's project list.
	 */
	private ListItemAdapterHelper<ProjectHistoryBean> adapterProjectHistoryList = new ListItemAdapterHelper<ProjectHistoryBean>(
			new ArrayList<ProjectHistoryBean>()) {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_project_history, null);
			}
			ProjectHistoryBean bean = listItems.get(position);
			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			TextView tvProcess = (TextView) view.findViewById(R.id.tvProcess);
			TextView tvSubContent1 = (TextView) view.findViewById(R.id.tvSubContent1);
			TextView tvSubContent2 = (TextView) view.findViewById(R.id.tvSubContent2);
			TextView tvSubContent3 = (TextView) view.findViewById(R.id.tvSubContent3);
			Button button = (Button) view.findViewById(R.id.btnDelete);
			tvTitle.setText(getString(R.string.visit_project_history_time_create) + " " + bean.timeCreate);
			tvProcess.setText(getString(R.string.project_process_format, " " + bean.progress));
			tvSubContent1.setText(getString(R.string.project_demand_format, bean.demand));
			tvSubContent2.setText(getString(R.string.project_price_format, bean.price));
			tvSubContent3.setText(getString(R.string.project_progress_desc_format, bean.progressDesc));
			if (position % 2 == 1) {
				view.setBackgroundResource(R.drawable.bg_list_item_even);
			} else {
				view.setBackgroundResource(R.drawable.bg_list_item_odd);
			}
			return view;
		}

	};

	private void showProjectHistoryDialog(boolean showDialog,String projectId) {
		// The dialog, its height and its empty view are set up once; later calls only show the
		// dialog and fetch data.
		if (historyDialog == null) {
			historyDialog = new CustomDialog.Builder(getActivity()).setTitle(R.string.project_history_list)
					.setContentView(lvHistory).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			int size[] = AndroidUtils.getScreenSize(getActivity());
			ViewGroup.LayoutParams params = lvHistory.getLayoutParams();
			// List height is 65% of the second value from getScreenSize; for example, 1920 gives
			// 1248.
			params.height = (int) (size[1] * 0.65);
			View emptyView = AndroidUtils.getViewByLayoutId(getActivity(), R.layout.layout_empty_list);
			((ViewGroup) lvHistory.getParent()).addView(emptyView);
			lvHistory.setEmptyView(emptyView);
			lvHistory.setAdapter(adapterProjectHistoryList);
		}
		if (showDialog) {
			historyDialog.show();
			// Every opening fetches the history again for the given projectId.
			new Ajax(getActivity(), "data/getProjectHistoryList") {
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					// Cleared first so that the rows of a previously opened project do not mix
					// with the new ones.
					adapterProjectHistoryList.listItems.clear();
					int len = jsonData.items.length();
					for (int i = 0; i < len; i++) {
						adapterProjectHistoryList.listItems.add(ProjectHistoryBean.getBean(jsonData.items
								.getJSONObject(i)));
					}
					adapterProjectHistoryList.notifyDataSetChanged();
					View emptyView = lvHistory.getEmptyView();
					if (emptyView instanceof ViewSwitcher) {
						((ViewSwitcher) emptyView).setDisplayedChild(1);
					}
				}

				@Override
				public void onFailure(JsonData jsonData) throws JSONException {
					// A failed request closes the dialog that was opened before the request was
					// sent.
					historyDialog.dismiss();
				}
			}.addParam("project_id", projectId).post();
		}
	}

	private void buildVisitProjectHistoryEditDialog(final int projectId) {
		if (projectHistoryDialog == null) {
			projectHistoryDialog = new CustomDialog.Builder(getActivity()).setTitle(R.string.project_history_list)
					.setContentView(R.layout.layout_edit_project_history)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							if (FormValidator.notEmptyValidator(getActivity(), etProcess)
									&& FormValidator.notEmptyValidator(getActivity(), etPrice)
									&& FormValidator.notEmptyValidator(getActivity(), etDemand)
									&& FormValidator.notEmptyValidator(getActivity(), etProcessDesc)) {
								new Ajax(getActivity(), "data/editProjectHistory") {
									@Override
									public void onSuccess(JsonData jsonData) throws JSONException {
										Toast.makeText(getActivity(), R.string.save_success, Toast.LENGTH_SHORT).show();
										dialog.dismiss();
										refresh();
									}

								}.addParam("project_history_id", "0").addParam("project_id", projectId + "")
										.addParam("client_visit_id", visitId + "")
										.addParam("project_demand", etDemand.getText().toString())
										.addParam("business_price", etPrice.getText().toString())
										.addParam("project_progress_desc", etProcessDesc.getText().toString())
										.addParam("project_progress", etProcess.getText().toString()).post();
							}
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			etProcess = (EditText) projectHistoryDialog.findViewById(R.id.etProcess);
			etPrice = (EditText) projectHistoryDialog.findViewById(R.id.etPrice);
			etDemand = (EditText) projectHistoryDialog.findViewById(R.id.etDemand);
			etProcessDesc = (EditText) projectHistoryDialog.findViewById(R.id.etProcessDesc);
			etProcess.setFilters(new InputFilter[]{new InputFilterMinMax(0, 100)});
		}
		if (projectId > 0) {
			etProcess.setText("");
			etPrice.setText("");
			etDemand.setText("");
			etProcessDesc.setText("");
			projectHistoryDialog.show();
		}
	}

	/**
	 * Re-fetches every row currently loaded, unless isClearAll is still set from a pull-down, in
	 * which case only the first page is fetched.
	 */
	public void refresh() {
		isAllRefresh = true;
		loadData();
	}

	void loadData() {
		if (ajax == null) {
			// The endpoint is chosen only once, by visitId at the time of the first load.
			ajax = new Ajax(getActivity(), visitId>0?"data/getClientVisitProjectList":"data/getProjectList") {
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					// The response can arrive after the view is destroyed or the fragment is
					// detached; it is then dropped without touching any views.
					if (ProjectListFragment.this.getView() == null || ProjectListFragment.this.isDetached()) {
						return;
					}
					if (isClearAll || isAllRefresh) {
						listItems.clear();
					}
					int len = jsonData.items.length();
					for (int i = 0; i < len; i++) {
						listItems.add(ProjectBean.getBean(jsonData.items.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
					lvContent.onRefreshComplete();
					totalCount = jsonData.totalCount;
					// Example: with a total of 25 and 25 rows held, the footer is shown and only
					// pull-down remains. The footer is removed before being added, so it never
					// appears twice.
					if (listItems.size()>= totalCount) {
						if (mFooterView != null) {
							lvContent.getRefreshableView().removeFooterView(mFooterView);
							lvContent.getRefreshableView().addFooterView(mFooterView, null, false);
						}
						lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						// More rows remain, so the footer is removed and pull-up is enabled again.
						if (mFooterView != null) {
							lvContent.getRefreshableView().removeFooterView(mFooterView);
						}
						lvContent.setMode(PullToRefreshBase.Mode.BOTH);
					}
					View emptyView = lvContent.getRefreshableView().getEmptyView();
					// Once a response has arrived, the empty layout switches to its child at index
					// 1.
					if (emptyView instanceof ViewSwitcher) {
						((ViewSwitcher) emptyView).setDisplayedChild(1);
					}

				}

				@Override
				public void onCommonFailure() {
					// Ends the pull indicator on failure so the list does not stay in the
					// refreshing state.
					lvContent.onRefreshComplete();
				}
			};
			ajax.addParam("client_id", String.valueOf(clientId));
			if (visitId>0) {
				ajax.addParam("client_visit_id", visitId+"");
			}
		}
		// Three cases. Pull-down asks for the first page. refresh() or delete reloads from 0 up to
		// the current size. Otherwise the next page starts after the rows held, so with 20 rows a
		// pull-up sends start 20.
		if (isClearAll) {
			ajax.addParam("start", 0 + "");
			ajax.addParam("limit", Constant.LIMIT + "");
		} else if (isAllRefresh) {
			ajax.addParam("start", 0 + "");
			ajax.addParam("limit", listItems.size() + "");
		} else {
			ajax.addParam("start", listItems.size() + "");
			ajax.addParam("limit", Constant.LIMIT + "");
		}
		ajax.setEnableShowProgress(false);
		// The refreshing state is shown only for a first-page load or while the list is empty.
		if (isClearAll || listItems.size() == 0) {
			lvContent.setRefreshing(false);
		}
		ajax.post();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 101 matches the request started from a row click. The rows shown are fetched again
		// whatever resultCode the screen returns.
		if (requestCode==101) {
			refresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
