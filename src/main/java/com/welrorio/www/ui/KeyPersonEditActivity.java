/*
 * Hosts the key person edit fragment for a new person, under the create title. It passes the
 * client id from the int "id" extra, which defaults to 0 when absent, together with a null person,
 * so the fragment starts with no existing person.
 */
package com.welrorio.www.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welrorio.www.fragment.KeyPersonEditFragment;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;

public class KeyPersonEditActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keyperson_edit);

		int clientId=getIntent().getIntExtra("id", 0);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.flContent, KeyPersonEditFragment.getInstance(clientId,null));
		fragmentTransaction.commit();

		BaseActivity.initActivityHeader(this, R.string.key_person_create_title, R.drawable.icon_back, 0);
	}
}
