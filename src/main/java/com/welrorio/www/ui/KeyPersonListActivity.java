/*
 * Lets the user pick a key person for one client, using the list fragment in select mode. The
 * client is rebuilt from the JSON string in the "data" extra. The right header icon opens
 * KeyPersonEditActivity with that client's id under request code 100.
 */
package com.welrorio.www.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welrorio.www.bean.ClientBean;
import com.welrorio.www.fragment.KeyPersonListFragment;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;

public class KeyPersonListActivity extends BaseFragmentActivity {

	private KeyPersonListFragment fragment;
	private ClientBean client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keyperson_edit);

		client=ClientBean.getBean(getIntent().getStringExtra("data"));
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragment=KeyPersonListFragment.getInstance(client);
		// Select mode is set before the transaction is committed, so the fragment already has it
		// when it attaches.
		fragment.isSelect=true;
		fragmentTransaction.replace(R.id.flContent, fragment);
		fragmentTransaction.commit();

		BaseActivity.initActivityHeader(this, R.string.key_person_select_title, R.drawable.icon_back, R.drawable.icon_person_add);
	}

	@Override
	public void rightHeaderIconClick() {
		Intent i=new Intent(this,KeyPersonEditActivity.class);
		i.putExtra("id", client.id);
		startActivityForResult(i, 100);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the create screen refreshes the list, whatever the result code, so a
		// newly saved person shows up.
		if(requestCode==100)
		{
			fragment.refresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
