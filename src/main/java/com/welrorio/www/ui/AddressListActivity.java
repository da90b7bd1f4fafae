/*
 * Shows the user's addresses in a list fetched from the server and lets them add, edit, delete or
 * set a default address. loadData posts a request and refills listItems, which the inner adapter
 * reads. Each row's buttons carry their row position as a tag, so one shared click listener can
 * find the address. Delete and set-default post their own requests and reload on success, while
 * add and edit open AddressNewActivity and reload when it returns result code 1. Without a
 * "my_account" extra, tapping a row returns that address to the caller.
 */
package com.welrorio.www.ui;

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

import com.welrorio.www.base.Constant;
import com.jalrito.www.R;
import com.talvevio.bean.AddressBean;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.CustomDialog;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class AddressListActivity extends BaseActivity {
	ListView lvAddress;
	/**
	 * Reads listItems directly, so notifyDataSetChanged after changing that list is all it needs
	 * to redraw.
	 */
	ListItemAdapter adapter = new ListItemAdapter();
	/**
	 * Rows in display order; adapter positions and button tags index into this list, and each
	 * successful load replaces its contents.
	 */
	ArrayList<AddressBean> listItems = new ArrayList<AddressBean>();
	/**
	 * Set from the "my_account" extra; it turns off row selection, hides each row's arrow and
	 * enables change tracking.
	 */
	boolean isFromMyAccount = false;
	/**
	 * Only ever set while isFromMyAccount is true, after a default change or a saved add or edit,
	 * so the back button can report result 1.
	 */
	boolean isChangeData = false;
	boolean isFromOrderConfirm = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_list);
		// Only the presence of these extras matters; their values are never read.
		if(getIntent().hasExtra("my_account"))
			isFromMyAccount = true;
		if(getIntent().hasExtra("order_confirm"))
			isFromOrderConfirm = true;
		lvAddress = (ListView) this.findViewById(R.id.lvAddress);
		// Row taps return the chosen address to the caller; from my account rows act only through
		// their buttons.
		if(!isFromMyAccount)
			lvAddress.setOnItemClickListener(listItemClickListener);
		// The empty view is added to the list's parent because setEmptyView only toggles
		// visibility and does not attach the view to the layout.
		View emptyView = AndroidUtils.getViewByLayoutId(this,R.layout.layout_empty_list); 
		((ViewGroup)lvAddress.getParent()).addView(emptyView);
		lvAddress.setEmptyView(emptyView);
		lvAddress.setAdapter(adapter);
		this.loadData();
		
		this.initActivityHeader(this, R.string.address_list_title,
				R.drawable.icon_back, 0);
		this.setActionHeader(this, R.string.address_new_header);
	}

	@Override
	public void leftHeaderIconClick() {
		// Result 1 tells the caller something changed; since isChangeData is only set from my
		// account, other entries fall back to the base class's back behaviour.
		if ((isFromMyAccount || isFromOrderConfirm) && isChangeData) {
			this.setResult(1);
			this.finish();
			this.overridePendingTransition(android.R.anim.fade_in,
					R.anim.slide_out_right);
		} else {
			super.leftHeaderIconClick();
		}
	}

	@Override
	public void actionHeaderClick() {
		super.actionHeaderClick();
		Intent i = new Intent(this, AddressNewActivity.class);
		startActivityForResult(i, Constant.REQUEST_CODE_FOR_ADDRESS_NEW);
		this.overridePendingTransition(R.anim.slide_in_right,
				android.R.anim.fade_out);
	}

	/**
	 * Finishes with result 1, passing the tapped row's id as "address_id" and its raw server data
	 * as "address".
	 */
	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Intent i = new Intent();
			i.putExtra("address_id", listItems.get(position).id);
			i.putExtra("address", listItems.get(position).orginData);
			AddressListActivity.this.setResult(1, i);
			finish();
			AddressListActivity.this.overridePendingTransition(android.R.anim.fade_in,
					R.anim.slide_out_right);
		}
	};

	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int pos;
			switch (v.getId()) {
			case R.id.btnDelete:
				// The position comes from the tag set in getView for this row.
				pos = (Integer) v.getTag(R.string.id_list_position);
				doDelete(pos);
				break;
			case R.id.btnSetDefault:
				pos = (Integer) v.getTag(R.string.id_list_position);
				// Sends only the address id; on success the list is reloaded so the default flag,
				// and with it the hidden buttons, move to the new row.
				new Ajax(AddressListActivity.this, "data/setAddressDefault") {
					@Override
					public void onSuccess(JsonData jsonData)
							throws JSONException {
						// Skips the update if the response arrives after the screen has started
						// closing.
						if (!isFinishing() && lvAddress != null) {
							loadData();
							if(isFromMyAccount)
								isChangeData = true;
							Toast.makeText(getApplicationContext(),
									R.string.address_set_default_success,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(JsonData jsonData)
							throws JSONException {
						super.onFailure(jsonData);
						Toast.makeText(
								getApplicationContext(),
								R.string.address_set_default_failure,
								Toast.LENGTH_SHORT).show();
					}
				}.addParam("address_id", listItems.get(pos).id).post();
				break;
			case R.id.btnEdit:
				pos = (Integer) v.getTag(R.string.id_list_position);
				Intent i = new Intent(AddressListActivity.this,
						AddressNewActivity.class);
				i.putExtra("address_bean", listItems.get(pos).toJsonString());
				startActivityForResult(i, Constant.REQUEST_CODE_FOR_ADDRESS_NEW);
				AddressListActivity.this.overridePendingTransition(
						R.anim.slide_in_right, android.R.anim.fade_out);
				break;
			}

		}
	};

	/**
	 * Asks for confirmation, showing the address text, and posts the delete only when confirmed.
	 * The address is captured before the dialog opens, so the id sent is the one shown even if
	 * listItems is reloaded meanwhile.
	 */
	private void doDelete(int pos) {
		final AddressBean addr = listItems.get(pos);
		new CustomDialog.Builder(this)
				.setTitle(R.string.prompt)
				.setMessage(
						getResources().getString(
								R.string.delete_address_msg,
								addr.fullContent))
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								new Ajax(AddressListActivity.this,
										"data/deleteAddress") {
									@Override
									public void onSuccess(JsonData jsonData)
											throws JSONException {
										if (!isFinishing() && lvAddress != null) {
											loadData();
											Toast.makeText(
													getApplicationContext(),
													R.string.address_delete_success,
													Toast.LENGTH_SHORT).show();
										}
									}

									@Override
									public void onFailure(JsonData jsonData)
											throws JSONException {
										super.onFailure(jsonData);
										Toast.makeText(
												getApplicationContext(),
												R.string.address_delete_falure,
												Toast.LENGTH_SHORT).show();
									}
								}.addParam("address_id", addr.id).post();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Fetches the full address list; on success it rebuilds listItems and redraws, and on failure
	 * it shows a toast and leaves the current rows unchanged.
	 */
	void loadData() {
		new Ajax(this, "data/getAddressList") {
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				if (!isFinishing() && lvAddress != null) {
					// Clearing first makes a reload replace the rows instead of appending
					// duplicates after each delete or edit.
					listItems.clear();
					int len = jsonData.items.length();
					for (int i = 0; i < len; i++) {
						listItems.add(AddressBean.getBean(jsonData.items
								.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
					View emptyView = lvAddress.getEmptyView();
					// If the empty layout is a ViewSwitcher, it shows child index 1 only after a
					// successful response.
					if (emptyView instanceof ViewSwitcher) {
						((ViewSwitcher) emptyView).setDisplayedChild(1);
					}
				}
			}

			@Override
			public void onFailure(JsonData jsonData) throws JSONException {
				super.onFailure(jsonData);
				Toast.makeText(getApplicationContext(),
						R.string.address_get_failed, Toast.LENGTH_SHORT).show();
			}
		}.post();
	}

	class ListItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int postion) {
			return listItems.get(postion);
		}

		@Override
		public long getItemId(int postion) {
			// Item ids are just positions; nothing here relies on stable ids.
			return postion;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup vg) {
			View vi = convertView;
			// Reuses a recycled row when given one, so every field, tag and visibility below must
			// be set again on each call.
			if (vi == null)
				vi = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.list_item_address, null);
			TextView tvName = (TextView) vi.findViewById(R.id.tvName);
			TextView tvphone = (TextView) vi.findViewById(R.id.tvPhone);
			TextView tvZipcode = (TextView) vi.findViewById(R.id.tvZipcode);
			TextView tvContent = (TextView) vi.findViewById(R.id.tvContent);
			Button btnSetDefault = (Button) vi.findViewById(R.id.btnSetDefault);
			Button btnEdit = (Button) vi.findViewById(R.id.btnEdit);
			Button btnDelete = (Button) vi.findViewById(R.id.btnDelete);

			AddressBean addr = listItems.get(position);
			tvName.setText(addr.name);
			tvphone.setText(addr.phone);
			tvZipcode.setText(addr.zipcode);
			tvContent.setText(addr.fullContent);
			// The position tags let the shared viewClickListener map a button back to its address
			// in listItems.
			btnSetDefault.setTag(R.string.id_list_position, position);
			btnEdit.setTag(R.string.id_list_position, position);
			btnDelete.setTag(R.string.id_list_position, position);

			btnEdit.setOnClickListener(viewClickListener);
			// the default address can be neither deleted nor set default again
			if (addr.defaultStatus.equals("1")) {
				btnDelete.setVisibility(View.GONE);
				btnSetDefault.setVisibility(View.GONE);
			} else {
				btnDelete.setVisibility(View.VISIBLE);
				btnSetDefault.setVisibility(View.VISIBLE);
				btnDelete.setOnClickListener(viewClickListener);
				btnSetDefault.setOnClickListener(viewClickListener);
			}
			// Never made visible again, which is consistent because isFromMyAccount is fixed for
			// the activity's life.
			if(isFromMyAccount){
				vi.findViewById(R.id.ivArrow).setVisibility(View.INVISIBLE);
			}
			vi.setBackgroundResource(R.drawable.bg_list_item_even);
			return vi;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// AddressNewActivity returns 1 only after a successful save, so other results leave the
		// list alone.
		if (requestCode == Constant.REQUEST_CODE_FOR_ADDRESS_NEW && resultCode == 1) {
			loadData();
			if(isFromMyAccount)
				isChangeData = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
