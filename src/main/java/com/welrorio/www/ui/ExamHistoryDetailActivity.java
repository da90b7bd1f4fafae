/*
 * Shows the answers recorded for one exam history entry, read from the JSON string that
 * ExamHistoryActivity passes under the "exam_history" extra, with no network request. onCreate
 * parses that string into an ExamHistoryBean and styles the column header row. loadData then
 * points the adapter at the bean's answer list and sets the title, and initListView turns
 * pull-to-refresh off and attaches an empty view.
 */
package com.welrorio.www.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.bean.ExamHistoryBean;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.utils.AndroidUtils;

import java.util.ArrayList;

public class ExamHistoryDetailActivity extends BaseActivity {

	
	private PullToRefreshListView lvContent;
	private TextView tvTitle;
	private ListItemAdapter adapter = new ListItemAdapter(new ArrayList<ExamHistoryBean.Answer>());
	private View mFooterView;
	private int totalCount = 0;
	private ExamHistoryBean examHistoryBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_history_detail);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		lvContent = (PullToRefreshListView) findViewById(R.id.lvContent);
		initActivityHeader(this, R.string.exam_history_detail_title,R.drawable.icon_back,0);
		
		// The string is the originData of the row tapped in the history list.
		examHistoryBean = ExamHistoryBean.getBean(getIntent().getStringExtra("exam_history"));
		
		int padding = AndroidUtils.dip2px(this, 10);
		TextView tvName = (TextView) findViewById(R.id.tvName);
		TextView tvAverage = (TextView) findViewById(R.id.tvAverage);
		TextView tvScore = (TextView) findViewById(R.id.tvScore);
		int color = getResources().getColor(R.color.text_color_gray_light);
		tvName.setTextColor(color);
		tvAverage.setTextColor(color);
		tvScore.setTextColor(color);
		// All header cells here use 17sp, unlike the 19sp/15sp mix on the list screen.
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tvAverage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tvScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tvName.setPadding(padding, 0, 0, 0);
		
		lvContent.setAdapter(adapter);
		loadData();
		initListView(this);
		
	}
	
	void initListView(Activity activity) {
		mFooterView = AndroidUtils.getViewByLayoutId(this,R.layout.layout_load_complete);
		// DISABLED because the data is fixed for this screen, so neither pull direction reloads
		// anything.
		lvContent.setMode(PullToRefreshBase.Mode.DISABLED);
		View emptyView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_empty_list);
		((ViewGroup)lvContent.getParent()).addView(emptyView);
		lvContent.setEmptyView(emptyView);
	}
	
	private void loadData() {
		// The adapter now holds the bean's own list, not a copy, so later changes to listAnswer
		// appear after notifyDataSetChanged.
		adapter.listItems = examHistoryBean.listAnswer;
		adapter.notifyDataSetChanged();
		tvTitle.setText(examHistoryBean.title);
		
		// When the empty view is a ViewSwitcher, its second child is shown.
		View emptyView = lvContent.getRefreshableView().getEmptyView();
		if (emptyView instanceof ViewSwitcher) 
			((ViewSwitcher)emptyView).setDisplayedChild(1);
	}
	
	class ListItemAdapter extends BaseAdapter {
		public ArrayList<ExamHistoryBean.Answer> listItems;

		public ListItemAdapter(ArrayList<ExamHistoryBean.Answer> listItems) {
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (vi == null)
				vi = LayoutInflater.from( ExamHistoryDetailActivity.this ).inflate(R.layout.list_item_exam_history_detail, null);
			
			TextView tvName = (TextView) vi.findViewById(R.id.tvName);
			TextView tvAverage = (TextView) vi.findViewById(R.id.tvAverage);
			TextView tvScore = (TextView) vi.findViewById(R.id.tvScore);
			ExamHistoryBean.Answer answer = listItems.get(position);
			// The colour is set on every bind, so recycled rows also get the light grey name text.
			tvName.setTextColor(getResources().getColor(R.color.text_color_gray_light));
			// The three columns show the answer's begin time, point and score.
			tvName.setText(answer.timeBegin);
			tvAverage.setText(answer.point);
			tvScore.setText(answer.score);
			return vi;
		}
	}
	
}
