/*
 * Shows one client across four swipeable tabs (details, key people, projects, visits), built from
 * the client JSON passed in the intent. The header's right button changes with the tab. On the
 * key-people tab it opens an editor for a new key person, and on the projects tab it opens a
 * dialog that creates a project on the server. When either finishes, the matching tab fragment is
 * taken from the adapter's list and told to refresh, which relies on every tab being kept alive by
 * the offscreen limit.
 */
package com.welrorio.www.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welrorio.www.bean.ClientBean;
import com.welrorio.www.fragment.ClientEditFragment;
import com.welrorio.www.fragment.ClientVisitListFragment;
import com.welrorio.www.fragment.KeyPersonListFragment;
import com.welrorio.www.fragment.ProjectListFragment;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragment;
import com.talvevio.custom.BaseFragmentActivity;
import com.talvevio.custom.CustomDialog;
import com.talvevio.custom.PagerSlidingTabStrip;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.validator.FormValidator;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

public class ClientDetailActivity extends BaseFragmentActivity {
	private ImageButton ibRight;
	private ClientBean client;
	/**
	 * Tab titles. The adapter's page count comes from this array, so it must have as many entries
	 * as the fragments added in onCreate.
	 */
	public static final String [] CLIENT_DETAIL_TITLES = new String[]{"基本信息", "关键人", "项目列表", "拜访记录"};
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	private ListPagerAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_list);
		
		pager = (ViewPager)findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip)findViewById(R.id.tabs);
		// The extra holds the client as JSON text, the same originData that the list screen passes
		// in.
		client = ClientBean.getBean(getIntent().getStringExtra("client"));
		adapter = new ListPagerAdapter(getSupportFragmentManager(), 
				new ArrayList<BaseFragment>(), new ArrayList<String>(Arrays.asList(CLIENT_DETAIL_TITLES)));
		adapter.listFragment.add(ClientEditFragment.getInstance(client));
		adapter.listFragment.add(KeyPersonListFragment.getInstance(client)); 
		adapter.listFragment.add(ProjectListFragment.getInstance(client.id));
		adapter.listFragment.add(ClientVisitListFragment.getInstance(client.id, client));
		// After recreation the fragment manager has already restored the pages under
		// FragmentPagerAdapter's tag format, so those instances replace the fresh ones. Otherwise
		// the refresh calls would reach fragments that were never attached.
		for (int i = 0; savedInstanceState != null && i < adapter.listFragment.size(); i++) {
			Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			if (f != null) {
				adapter.listFragment.set(i, (BaseFragment) f);
			}
		}
		pager.setAdapter(adapter);
		tabs.setViewPager(pager);
		tabs.setOnPageChangeListener(pagerChangeListener);
		// Keeping every page alive lets the later refresh calls reach a fragment whose views are
		// still in place.
		pager.setOffscreenPageLimit(adapter.listFragment.size());
		BaseActivity.initActivityHeader(this, R.string.client_detail_title, R.drawable.icon_back, R.drawable.icon_person_add);
		ibRight = (ImageButton)findViewById(R.id.ibRightHeader);
		// The button is hidden at start because the first tab shown is the details tab, and the
		// page listener only fires on a change.
		ibRight.setVisibility(View.GONE);
	}
	
	ViewPager.OnPageChangeListener pagerChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Index 1 is key people and index 2 is projects, the same indices that
			// rightHeaderIconClick and the refresh code use.
			if (position == 1) {
				ibRight.setImageResource(R.drawable.icon_person_add);
				ibRight.setVisibility(View.VISIBLE); 
			}else if (position == 2){
				ibRight.setImageResource(R.drawable.icon_project_add);
				ibRight.setVisibility(View.VISIBLE);
			}else{
				ibRight.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	
	@Override
	public void rightHeaderIconClick(){
		int page = pager.getCurrentItem();
		if (page == 1) {
			Intent i = new Intent(this, KeyPersonEditActivity.class);
			i.putExtra("id", client.id);
			// Request code 100 is not checked on return. onActivityResult refreshes key people on
			// result code 1 from any request.
			startActivityForResult(i, 100);
			overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
		}else if (page == 2) {
			showCreateProjectDialog();
		}
	}
	
	EditText etName, etDesc;
	private CustomDialog createDialog;
	private void showCreateProjectDialog() {
		// The dialog and its two fields are built once and reused, and the fields are cleared on
		// each show.
		if (createDialog == null) {
			createDialog = new CustomDialog.Builder(this)
			.setTitle(R.string.create_project_title)
			.setContentView(R.layout.layout_project_edit)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
					if (FormValidator.notEmptyValidator(ClientDetailActivity.this, etName) 
							&& FormValidator.notEmptyValidator(ClientDetailActivity.this, etDesc)) {
						// Disabling the button while the request runs keeps a second tap from
						// posting the project again. onComplete turns it back on.
						createDialog.findViewById(R.id.positiveButton).setEnabled(false);
						new Ajax(ClientDetailActivity.this, "data/createProject") {
							@Override
							public void onSuccess(JsonData jsonData) throws JSONException {
								Toast.makeText(ClientDetailActivity.this, R.string.create_success, Toast.LENGTH_SHORT).show();
								// The dialog closes only on success, so after a failure the typed
								// name and description stay for another try.
								dialog.dismiss();
								
								BaseFragment f = adapter.listFragment.get(2);
								if (f instanceof ProjectListFragment) {
									((ProjectListFragment)f).refresh();
								}
							}
							
							@Override
							public void onFailure(JsonData jsonData) throws JSONException {
								Toast.makeText(ClientDetailActivity.this, R.string.create_failure, Toast.LENGTH_SHORT).show();
							}
							
							@Override
							public void onComplete() {
								createDialog.findViewById(R.id.positiveButton).setEnabled(true);
							}
						}
						.addParam("client_id", client.id + "")
						.addParam("project_name", etName.getText().toString())
						.addParam("project_desc", etDesc.getText().toString())
						.post();
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
			
			etName = (EditText)createDialog.findViewById(R.id.etName);
			etDesc = (EditText)createDialog.findViewById(R.id.etDesc);
		}
		etName.setText("");
		etDesc.setText("");
		createDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			BaseFragment f = adapter.listFragment.get(1);
			if (f instanceof KeyPersonListFragment) {
				((KeyPersonListFragment)f).refresh();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	static class ListPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<BaseFragment> listFragment;
		private ArrayList<String> listTitles;
		
        public ListPagerAdapter(FragmentManager fm, ArrayList<BaseFragment> listFragment, ArrayList<String> listTitles) {
            super(fm);
            this.listFragment = listFragment;
            this.listTitles = listTitles;
        }

        @Override
        public Fragment getItem(int position) {
            return listFragment.get(position);
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            return listTitles.get(position);
        }

        @Override
        public int getCount() {
            return listTitles.size();
        }
    }
}
