/*
 * Hosts VisitCreateFragment for creating a visit for one client, decoded from the "data" extra.
 * The header has a back icon and no right icon. Any result with request code 100 closes this
 * screen with a slide-out animation. VisitListActivity starts this screen with code 100, so it
 * reloads its list afterward.
 */
package com.welrorio.www.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welrorio.www.bean.ClientBean;
import com.welrorio.www.fragment.VisitCreateFragment;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;

public class VisitNewActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取传递的对象
        setContentView(R.layout.activity_keyperson_edit);
        ClientBean client = ClientBean.getBean(getIntent().getStringExtra("data")); 
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        // replace runs on every onCreate, including after recreation, so a new fragment always
        // takes the place of whatever sits in flContent.
        fragmentTransaction.replace(R.id.flContent,VisitCreateFragment.getInstance(client));
        fragmentTransaction.commit();
        BaseActivity.initActivityHeader(this, R.string.visit_create_title,
                R.drawable.icon_back,0);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 100)
        {
            // Closes the screen whatever the resultCode; super still receives the result
            // afterward.
            finish();
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
   
}
