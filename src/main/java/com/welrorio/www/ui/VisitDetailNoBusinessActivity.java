/*
 * Builds a visit bean and a client bean from the string extras "visit" and "client" and shows a
 * VisitEditFragment for them in flContent, inside the key-person edit layout. The header has a
 * back icon and no right icon (0).
 */
package com.welrorio.www.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welrorio.www.bean.ClientBean;
import com.welrorio.www.bean.ClientVisitBean;
import com.welrorio.www.fragment.VisitEditFragment;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;

public class VisitDetailNoBusinessActivity extends BaseFragmentActivity {
	
	private ClientVisitBean visit;
	private ClientBean client;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyperson_edit);
        
        visit = ClientVisitBean.getBean(getIntent().getStringExtra("visit"));
		client = ClientBean.getBean(getIntent().getStringExtra("client"));
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace swaps out any fragment already in flContent. Since this runs in every onCreate,
		// a fragment restored after recreation is replaced too.
		fragmentTransaction.replace(R.id.flContent, VisitEditFragment.getInstance(client, visit));
		fragmentTransaction.commit();
		BaseActivity.initActivityHeader(this, R.string.visit_detail_title, R.drawable.icon_back, 0);
	}
}
