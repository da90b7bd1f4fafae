/*
 * Shows training lists in two tabbed pagers, picked by two radio buttons that flip a ViewSwitcher
 * between them. Each pager holds one TrainListFragment per TRAINING_TYPES row, built with flag "0"
 * for the first pager and "1" for the second, plus the row's type id, and uses the row's second
 * column as tab title. The right header icon opens the account manager page.
 */
package com.welrorio.www.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewSwitcher;

import com.welrorio.www.fragment.TrainListFragment;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragment;
import com.talvevio.custom.BaseFragmentActivity;
import com.talvevio.custom.PagerSlidingTabStrip;

import java.util.ArrayList;

/**
 * 
 * Training page
 * 
 */
public class TrainActivity extends BaseFragmentActivity{

	/**
	 * Each row is a type id passed to the fragment and the tab title shown for it.
	 */
	private static final String TRAINING_TYPES[][] = {
		{"1", "产品话术"},
		{"2", "个人修养"},
		{"3", "客户谈资"}
	};
	ArrayList<TrainListFragment> listFragment = new ArrayList<TrainListFragment>();
    private ViewPager 	pagerUnexpired;
    private ViewPager 	pagerExpired;
    private PagerSlidingTabStrip tabUnexpired;
    private PagerSlidingTabStrip tabExpired;
    private ViewSwitcher vsContent;
    private RadioGroup	rgWrap;
    private RadioButton rbUnexpired;
    private RadioButton rbExpired;
	private ListPagerAdapter adapterUnexpired;
	private ListPagerAdapter adapterExpired;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solution_product);
        pagerUnexpired = (ViewPager)findViewById(R.id.pagerSolution);
        pagerExpired = (ViewPager)findViewById(R.id.pagerCategory);
        tabUnexpired = (PagerSlidingTabStrip)findViewById(R.id.tabSolution);
        tabExpired = (PagerSlidingTabStrip)findViewById(R.id.tabCategory);
        vsContent 	= (ViewSwitcher)findViewById(R.id.vsContent);
        rgWrap		= (RadioGroup)findViewById(R.id.rgWrap);
        rbUnexpired = (RadioButton)findViewById(R.id.rbUnexpired);
        rbExpired 	= (RadioButton)findViewById(R.id.rbExpired);
        rbUnexpired.setText(R.string.train_unexpired_title);
        rbExpired.setText(R.string.train_expired_title);
        rbUnexpired.setOnClickListener(viewClickListener);
        rbExpired.setOnClickListener(viewClickListener);
        
        // Pager of training lists with flag "0"
        ArrayList<BaseFragment> listFragments = new ArrayList<BaseFragment>();
        ArrayList<String> listTitles = new ArrayList<String>();
        for(String[] data: TRAINING_TYPES){
        	// Flag "0" plus the type id selects what this fragment lists; the second pager repeats
        	// this with "1".
        	listFragments.add(TrainListFragment.getInstance("0", data[0]));
        	listTitles.add(data[1]);
        }
        this.adapterUnexpired = new ListPagerAdapter(getSupportFragmentManager(), listFragments, listTitles);
        // Offscreen limit equal to the page count (3) keeps every fragment of the pager alive
        // while swiping.
        this.pagerUnexpired.setOffscreenPageLimit(listTitles.size());
        this.pagerUnexpired.setAdapter(adapterUnexpired);
        this.tabUnexpired.setViewPager(pagerUnexpired);

        // Pager of training lists with flag "1"
        ArrayList<BaseFragment> listFragments1 = new ArrayList<BaseFragment>();
        ArrayList<String> listTitles1 = new ArrayList<String>();
        for(String[] data: TRAINING_TYPES){
        	listFragments1.add(TrainListFragment.getInstance("1", data[0]));
        	listTitles1.add(data[1]);
        }
        this.adapterExpired = new ListPagerAdapter(getSupportFragmentManager(), listFragments1, listTitles1);
        this.pagerExpired.setOffscreenPageLimit(listTitles1.size());
        this.pagerExpired.setAdapter(adapterExpired);
        this.tabExpired.setViewPager(pagerExpired);
        BaseActivity.initActivityHeader(this, R.string.home_cell_traing, R.drawable.icon_back, R.drawable.icon_account);
    }

    View.OnClickListener viewClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Child 0 of vsContent must be the first pager and child 1 the second; checking the
			// group keeps the radio state in line with the shown pager.
			switch(v.getId()){
			case R.id.rbUnexpired:
				vsContent.setDisplayedChild(0);
				rgWrap.check(R.id.rbUnexpired);
				break;
	        case R.id.rbExpired:
	        	vsContent.setDisplayedChild(1);

				rgWrap.check(R.id.rbExpired);
				break;
			}
		}
    	
    };

    @Override
    public void rightHeaderIconClick(){
    	Intent i = new Intent(this, AccountManagerActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }
    
    /**
     * Serves prebuilt fragments by position; getCount uses the title list, so both lists passed in
     * must be the same length.
     */
    static class ListPagerAdapter extends FragmentPagerAdapter{
    	
    	private 	ArrayList<BaseFragment> listFragment;
    	private		ArrayList<String> listTitles;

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
	        return this.listTitles.get(position);
	    }

		@Override
		public int getCount() {
			return this.listTitles.size();
		}
    	
    }
}
