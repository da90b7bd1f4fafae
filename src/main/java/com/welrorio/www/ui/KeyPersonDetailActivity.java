/*
 * Shows the details of an existing key person, using the same layout and edit fragment as
 * creation. It rebuilds the person bean from the JSON string in the "keyperson" extra, then passes
 * the person and their client id to the fragment under the detail title and a back icon. The extra
 * is read without a null check, so callers must always supply it.
 */
package com.welrorio.www.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welrorio.www.bean.KeyPersonBean;
import com.welrorio.www.fragment.KeyPersonEditFragment;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;

public class KeyPersonDetailActivity extends BaseFragmentActivity {

	private KeyPersonBean keyperson;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keyperson_edit);

		keyperson=KeyPersonBean.getBean(getIntent().getStringExtra("keyperson"));
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.flContent, KeyPersonEditFragment.getInstance(keyperson.clientId,keyperson));
		fragmentTransaction.commit();

		BaseActivity.initActivityHeader(this, R.string.key_person_detail_title, R.drawable.icon_back, 0);
	}
}
