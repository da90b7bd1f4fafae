/*
 * Hosts the client edit fragment, given no client, to add a new client, and closes itself once a
 * screen started with request code 100 returns.
 */
package com.welrorio.www.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welrorio.www.fragment.ClientEditFragment;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;

public class ClientCreateActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_keyperson_edit);		
		FragmentManager fManager = getSupportFragmentManager();
    	FragmentTransaction ft = fManager.beginTransaction();
    	// Using replace rather than add means a recreated activity does not stack a second
    	// fragment in the container.
    	ft.replace(R.id.flContent, ClientEditFragment.getInstance(null));
    	ft.commit();
		
		BaseActivity.initActivityHeader(this, R.string.client_add_title, R.drawable.icon_back, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result on request code 100 closes this screen, whatever the result code, and slides
		// it out to the right.
		if(requestCode == 100){
			finish();
			overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
