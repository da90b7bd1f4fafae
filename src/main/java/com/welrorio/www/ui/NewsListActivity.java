/*
 * Hosts the news list: onCreate puts a new NewsListFragment into the flContent container and sets
 * the shared header through BaseActivity's static helper. The right header icon opens the account
 * manager screen with a slide-in animation.
 */
package com.welrorio.www.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welrorio.www.fragment.NewsListFragment;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;

import java.util.ArrayList;

public class NewsListActivity extends BaseFragmentActivity {

	ArrayList<NewsListFragment> listFragment = new ArrayList<NewsListFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keyperson_edit);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace means only this fragment is left in flContent.
		fragmentTransaction.replace(R.id.flContent, NewsListFragment.getInstance());
		fragmentTransaction.commit();

		BaseActivity.initActivityHeader(this, R.string.home_cell_news, R.drawable.icon_back, R.drawable.icon_account);
	}

	@Override
	public void rightHeaderIconClick() {
		Intent i = new Intent(this, AccountManagerActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}
}
