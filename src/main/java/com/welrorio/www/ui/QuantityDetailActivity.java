/*
 * Shows a paged list of records of one of two kinds, register or active, chosen by the boolean
 * intent extra "register". The kind picks the endpoint, the title and the time column label. It is
 * also handed to QuantityBean.getBean for each parsed row. loadData builds one Ajax request on
 * first use and reuses it for every later page. It sets start and limit from the two flags and the
 * adapter's current row count. onSuccess appends the parsed rows, clearing first when a flag asks,
 * and turns load-more off once the server's total is reached. Only load-more fetches more pages;
 * pull-to-refresh does nothing.
 */
package com.welrorio.www.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.QuantityBean;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.XListView;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class QuantityDetailActivity extends BaseActivity {

	private XListView lvContent;

	/**
	 * Set once in onCreate and read by loadData and by each parsed row.
	 */
	private QuantityBean.QuantityType type;
	
	/**
	 * Read by loadData to choose the paging parameters, and by onSuccess to decide whether the
	 * list is emptied before the new rows are added.
	 */
	private boolean isAllRefresh = false,isClearAll = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quantity_detail);
		
		// A missing extra reads as false, so the active list is shown by default.
		type = getIntent().getBooleanExtra("register", false)?QuantityBean.QuantityType.TYPE_REGISTER:QuantityBean.QuantityType.TYPE_ACTIVE;
		
		lvContent = (XListView)findViewById(R.id.lvContent);
		
		initActivityHeader(this, type.equals(QuantityBean.QuantityType.TYPE_REGISTER)? R.string.app_register_detail_title : R.string.app_active_detail_title, R.drawable.icon_back,0);
		
		lvContent = (XListView) findViewById(R.id.lvContent);
		lvContent.setXListViewListener(new XListView.IXListViewListener() {

			// Left empty, so a pull to refresh leaves the list and the server untouched.
			@Override
			public void onRefresh() {
			

			}

			@Override
			public void onLoadMore() {
				
				// With both flags false, loadData asks for the page that starts at the current row
				// count, and onSuccess appends it.
				isAllRefresh = false;
				
				isClearAll = false;
				
				loadData();

			}
		});
		
		TextView tvName = (TextView)findViewById(R.id.tvName);
		TextView tvTime = (TextView)findViewById(R.id.tvTime);
		int txtColor = getResources().getColor(R.color.text_color_gray_light);
		int padding = AndroidUtils.dip2px(this, 10);
		View layoutRowHeader = findViewById(R.id.layoutRowHeader);
		layoutRowHeader.setBackgroundResource(R.drawable.bg_row);
		layoutRowHeader.setPadding(0, padding, 0, padding);
		tvTime.setText(type.equals(QuantityBean.QuantityType.TYPE_REGISTER)? R.string.app_register_time : R.string.app_login_time);
		tvName.setTextColor(txtColor);
		tvTime.setTextColor(txtColor);
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tvTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

		// The adapter must be attached before the first load so that notifyDataSetChanged in
		// onSuccess reaches this list.
		lvContent.setAdapter(adapter);
		
		loadData();
	}
	
	private Ajax ajax;
	private void loadData(){
		// The request object is built only once; later calls reuse it and add this call's paging
		// parameters before posting.
		if(ajax == null){
			String url = "data/getRegisterSalesList";
			if(type.equals(QuantityBean.QuantityType.TYPE_ACTIVE)){
				url = "data/getActiveSalesList";
			}
			ajax = new Ajax(QuantityDetailActivity.this,
					url) {

				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					// A response that arrives after the screen has started finishing is dropped
					// without touching the views.
					if (isFinishing() || lvContent == null)
						return;
					if(isClearAll || isAllRefresh){
						adapter.listItems.clear();
					}
					for (int i = 0, len = jsonData.items.length(); i < len; i++) {
						adapter.listItems.add(QuantityBean.getBean(jsonData.items
								.getJSONObject(i),type));
					}

					adapter.notifyDataSetChanged();

					lvContent.stopLoadMore();

					// For example, with a total of 25, holding 20 rows keeps load-more on, while
					// holding 25 turns it off so no empty page is requested.
					if (adapter.listItems.size() >= jsonData.totalCount) {
						lvContent.setPullLoadEnable(false);
					} else {
						lvContent.setPullLoadEnable(true);
					}
				}

			};
		}
		
		// For example, with 30 rows loaded: clear-all asks for start 0 and the default page size,
		// full refresh asks for start 0 and limit 30 to reload the same rows, and plain paging
		// asks for start 30.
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
		
		// The progress indicator appears only on a clear-all or on the first load into an empty
		// list, not while paging.
		ajax.setEnableShowProgress(isClearAll || adapter.listItems.size() == 0 ? true : false);
		
		ajax.post();
	}
	
	ListItemAdapter adapter = new ListItemAdapter(new ArrayList<QuantityBean>());

	class ListItemAdapter extends BaseAdapter {
		public ArrayList<QuantityBean> listItems;

		public ListItemAdapter(ArrayList<QuantityBean> arrayList) {
			this.listItems = arrayList;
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
			// Row ids are simply the list positions.
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View vi = v;
			// A recycled row view is reused as is; a new one is inflated only when none is
			// offered.
			if (vi == null) {
				LayoutInflater inflater = LayoutInflater
						.from(QuantityDetailActivity.this);
				vi = inflater.inflate(R.layout.list_item_quantity_detail, null);
			}
			TextView tvName = (TextView)vi.findViewById(R.id.tvName);
			TextView tvTime = (TextView)vi.findViewById(R.id.tvTime);
			
			QuantityBean e = listItems.get(position);
			
			tvName.setText(e.name);
			tvTime.setText(e.timeCreate);
			
			return vi;
		}

	}
	
}
