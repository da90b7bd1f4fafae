/*
 * Shows the paged client list, with pull-down to reload, pull-up to load more, and per-row buttons
 * to delete a client or record a visit. One Ajax request object is created lazily and reused.
 * loadData picks its start and limit from two flags, and the success handler uses the same flags
 * to decide whether to clear the list before appending the page. After a delete, or on return from
 * the create, detail or visit screens, the flags are set and the list is reloaded. The footer and
 * pull mode are switched by comparing the loaded count with the server's total.
 */
package com.welrorio.www.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.ClientBean;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.CustomDialog;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ArrayUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;

import org.json.JSONException;

//客户列表
public class ClientListActivity extends BaseActivity{
	PullToRefreshListView lvContent;
	private ListItemAdapter adapter = new ListItemAdapter(new ArrayList<ClientBean>());
	/**
	 * isAllRefresh reloads everything already shown from offset 0, while isClearAll restarts from
	 * the first page. Both clear the list on success, and isClearAll wins in loadData when both
	 * are set.
	 */
	private boolean isAllRefresh = false;
	private boolean isClearAll = false;
	/**
	 * Total reported by the server, compared with the loaded count to tell whether more pages
	 * remain.
	 */
	private int totalCount = 0;
	private Ajax ajax;
	private View mFooterView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		initActivityHeader(this, R.string.home_cell_client, R.drawable.icon_back, R.drawable.icon_person_add);
		lvContent = (PullToRefreshListView)findViewById(R.id.lvContent);			
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(listItemClickListener);
		// The first load starts with both flags false, so it asks for offset 0 (the list is empty)
		// and one page, with the progress indicator shown.
		loadData();
		initListView(this);
	}
	
	@Override
	public void rightHeaderIconClick() {
		super.rightHeaderIconClick();
		Intent i = new Intent(this, ClientCreateActivity.class);
		startActivityForResult(i, 100);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}
	
	void initListView(Activity activity) {
		mFooterView = AndroidUtils.getViewByLayoutId(activity,
				R.layout.layout_load_complete);// 底部
		lvContent.setMode(PullToRefreshBase.Mode.BOTH);
		View emptyView =  AndroidUtils.getViewByLayoutId(activity, R.layout.layout_empty_list);
		((ViewGroup)lvContent.getParent()).addView(emptyView);
		lvContent.setEmptyView(emptyView);
		lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				isClearAll = true;
				ListViewUtils.setLastUpdateTime(getApplicationContext(), lvContent);
				loadData();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				isClearAll = false;
				// Loading more must append, so both flags are cleared. With 20 rows shown, this
				// sends start 20 and the default limit.
				isAllRefresh = false;
				loadData();
			}
		});
	}
	
	private void loadData() {
		if (ajax == null) {
			ajax = new Ajax(this, "data/getClientList"){
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					if (isFinishing() || lvContent == null) {
						return;
					}
					
					if (isClearAll || isAllRefresh) {
						// The list is cleared here, not before the request, so the old rows stay
						// visible until the new page arrives.
						adapter.listItems.clear();
					}
					int len = jsonData.items.length();
					for (int i = 0; i < len; i++) {
						adapter.listItems.add(ClientBean.getBean(jsonData.items.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
					
					lvContent.onRefreshComplete();
					totalCount = jsonData.totalCount;
					if(adapter.listItems.size() >= totalCount){
						if(mFooterView != null){
							// Removing before adding keeps repeated loads from stacking copies of
							// the footer, which is added as not selectable.
							lvContent.getRefreshableView().removeFooterView(mFooterView);
							lvContent.getRefreshableView().addFooterView(mFooterView,
									null, false);
						}
						// Example: a total of 45 with 45 rows loaded turns pull-up off and shows
						// the footer, while 40 of 45 leaves pull-up on.
						lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						lvContent.getRefreshableView().removeFooterView(mFooterView);
						lvContent.setMode(PullToRefreshBase.Mode.BOTH);
					}
					View emptyView = lvContent.getRefreshableView().getEmptyView();
					if (emptyView instanceof ViewSwitcher) {
						((ViewSwitcher)emptyView).setDisplayedChild(1);
					}
				}

				public void onCommonFailure() {
					lvContent.onRefreshComplete();
				}
			};
		}

		if(isClearAll){
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + Constant.LIMIT);
		} else if(isAllRefresh){
			ajax.addParam("start", "0");
			// Reuses the current row count as the limit. With 30 rows after a delete, it asks for
			// up to 30 rows from offset 0, keeping the length the user had scrolled to.
			ajax.addParam("limit", adapter.listItems.size() + "");
		} else{
			ajax.addParam("start", adapter.listItems.size() + "");
			ajax.addParam("limit", "" + Constant.LIMIT);
		}
		// The progress indicator shows only for a full reset or an empty list, not for paging.
		ajax.setEnableShowProgress(isClearAll || adapter.listItems.size() == 0);
		ajax.post();
	}
	
	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row positions are one ahead of the adapter's items, so position 0 is skipped and row
			// N maps to item N-1.
			if(position > 0){
				ClientBean bean = adapter.listItems.get(position - 1);
				Intent i = new Intent(ClientListActivity.this, ClientDetailActivity.class);
				i.putExtra("client", bean.originData);
				startActivityForResult(i, 533);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
			}
		}
	};

	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnDelete:
				if (v.getTag() != null) {
					// The position set as the tag in getView picks the client for this row.
					int pos = (Integer)v.getTag();
					final ClientBean client = adapter.listItems.get(pos);
					new CustomDialog.Builder(ClientListActivity.this)
					.setTitle(R.string.prompt)
					.setMessage(getResources().getString(R.string.delete_client_msg_formt, client.name))
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							new Ajax(ClientListActivity.this, "data/deleteClient") {
								
								@Override
								public void onSuccess(JsonData jsonData) throws JSONException {
									if (!isFinishing() && lvContent != null){
										// Asks for a reload of the rows already loaded, from
										// offset 0, so the deleted client drops out without losing
										// the scrolled pages.
										isAllRefresh = true;
										loadData();
										Toast.makeText(getApplicationContext(), R.string.delete_success, Toast.LENGTH_SHORT).show();
									}
								}
								
								@Override
								public void onFailure(JsonData jsonData) throws JSONException{
									super.onFailure(jsonData);
									Toast.makeText(getApplicationContext(), R.string.delete_failure, Toast.LENGTH_SHORT).show();
								}
							}
							.addParam("client_id", String.valueOf(client.id))
							.post();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create().show();
				}
				break;
			case R.id.btnVisit:
				if (v.getTag() != null) {
					int pos = (Integer)v.getTag();
					ClientBean client = adapter.listItems.get(pos);
					Intent i = new Intent(ClientListActivity.this, VisitNewActivity.class);
					i.putExtra("id", client.id);
					i.putExtra("data", client.originData);
					startActivityForResult(i, 533);
					overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				}
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 100 || requestCode == 533){
			// Setting both flags takes the clear-all branch in loadData: one page from offset 0,
			// with progress shown, after which the list is replaced.
			isClearAll = true;
			isAllRefresh = true;
			loadData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	class ListItemAdapter extends BaseAdapter{

		public ArrayList<ClientBean> listItems;

		public ListItemAdapter(ArrayList<ClientBean> listItems){
			this.listItems = listItems;
		}
		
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

			View vi = convertView;
			if (vi == null){
				vi = LayoutInflater.from(ClientListActivity.this).inflate(R.layout.list_item_client, null);
			}
			ClientBean client = listItems.get(position);
			TextView tvName = (TextView)vi.findViewById(R.id.tvName);
			TextView tvType = (TextView)vi.findViewById(R.id.tvType);
			TextView tvCity = (TextView)vi.findViewById(R.id.tvCity);
			TextView tvIndustry = (TextView)vi.findViewById(R.id.tvIndustry);
			Button btnVisit = (Button)vi.findViewById(R.id.btnVisit);
			Button btnDelete = (Button)vi.findViewById(R.id.btnDelete);
			
			// Storing the position as the tag lets one shared listener find the row's client. It
			// is reset on each call because views are recycled.
			btnVisit.setTag(position);
			btnDelete.setTag(position);
			btnDelete.setOnClickListener(viewClickListener);
			btnVisit.setOnClickListener(viewClickListener);
			
			tvName.setText(getString(R.string.client_name_format, client.name));
			int resId = ArrayUtils.id2name(client.type, ClientBean.ARR_CLIENT_TYPE);
			String txt = "";
			// Only a positive resource id is looked up. Anything else leaves the type text empty.
			if (resId > 0) {
				txt = getString(resId);
			}
			tvType.setText(getString(R.string.client_type_format, txt));
			tvCity.setText(getString(R.string.client_city_format, client.cityTitle));
			// Dealer clients hide the industry line.
			tvIndustry.setVisibility(client.type == ClientBean.CLIENT_TYPE_DEALER ? View.GONE : View.VISIBLE);
			tvIndustry.setText(getString(R.string.client_industry_format
					, ArrayUtils.id2name(String.valueOf(client.industryCategoryId), RegisterActivity.arrIndustryValue)));
			

			// Backgrounds alternate by position parity. They are set on every call because
			// recycled views keep the previous row's background.
			if (position % 2 == 1) {
				vi.setBackgroundResource(R.drawable.bg_list_item_even);
			}else{
				vi.setBackgroundResource(R.drawable.bg_list_item_odd);
			}
			
			return vi;
	
		}

	}
}
