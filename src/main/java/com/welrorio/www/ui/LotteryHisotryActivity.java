/*
 * Shows the lottery draw history in a pull-to-refresh list that is loaded page by page from
 * data/getLotteryList. One Ajax object is created on the first load and reused, and each call only
 * rewrites its start and limit params. The pull handlers set the isClearAll and isAllRefresh flags
 * that decide those params. On success, rows are cleared or appended, and once the loaded count
 * reaches the server's totalCount a load-complete footer appears and pull-up is turned off.
 */
package com.welrorio.www.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.LotteryHistoryBean;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class LotteryHisotryActivity extends BaseActivity {

    private PullToRefreshListView lvContent;

    /**
     * Built with an empty list during construction; the Ajax callback changes listItems directly
     * and then notifies the adapter.
     */
    private ListItemAdapter adapter = new ListItemAdapter(new ArrayList<LotteryHistoryBean>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery_history);
        lvContent = (PullToRefreshListView) findViewById(R.id.lvContent);
        initActivityHeader(this, R.string.lottery_history_title, R.drawable.icon_back, 0);
        // Styles the static header row's three columns; 10 dp is converted to pixels for the name
        // column's left padding.
        int padding = AndroidUtils.dip2px(this, 10);
        TextView tvName = (TextView) findViewById(R.id.tvName);
        TextView tvAverage = (TextView) findViewById(R.id.tvAverage);
        TextView tvScore = (TextView) findViewById(R.id.tvScore);
        int grayColor = this.getResources().getColor(R.color.text_color_gray_light);
        tvName.setTextColor(grayColor);
        tvAverage.setTextColor(grayColor);
        tvScore.setTextColor(grayColor);
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tvAverage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tvScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tvName.setPadding(padding, 0, 0, 0);
        lvContent.setAdapter(adapter);
        // Runs before initListView with both flags false and no rows, so the first request sends
        // start 0 and limit Constant.LIMIT, with the progress dialog shown.
        loadData();
        initListView(this);
    }

    private View mFooterView;

    void initListView(Activity activity) {
        mFooterView = AndroidUtils.getViewByLayoutId(this, R.layout.layout_load_complete);
        lvContent.setMode(PullToRefreshBase.Mode.BOTH);
        View emptyView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_empty_list);
        ((ViewGroup) lvContent.getParent()).addView(emptyView);
        lvContent.setEmptyView(emptyView);
        lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down reloads from the first row. The list is cleared only when the reply
                // arrives, so the old rows stay on screen until then.
                isClearAll = true;
                ListViewUtils.setLastUpdateTime(getApplicationContext(), lvContent);
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-up appends the next page, so both flags are cleared.
                isClearAll = false;
                isAllRefresh = false;
                loadData();
            }
        });
    }

    private void loadData() {
        // Created only on the first call and reused after that, so later loads share these
        // callbacks and change only start and limit below.
        if (ajax == null) {
            ajax = new Ajax(LotteryHisotryActivity.this, "data/getLotteryList") {
                @Override
                public void onSuccess(JsonData jsonData) throws JSONException {
                    if (!isFinishing() && lvContent != null) {
                        View layoutEmptyList = findViewById(R.id.layoutEmptyList);
                        if (layoutEmptyList != null) {
                            // The empty placeholder follows the server's totalCount, not the
                            // number of rows in this page.
                            layoutEmptyList.setVisibility(jsonData.totalCount > 0 ? View.GONE : View.VISIBLE);
                        }
                        // Rows are cleared only here, when a reply succeeds, so a pull-down that
                        // gets no success reply keeps the old rows.
                        if (isClearAll || isAllRefresh) {
                            adapter.listItems.clear();
                        }

                        int len = jsonData.items.length();
                        for (int i = 0; i < len; i++) {
                            adapter.listItems.add(LotteryHistoryBean.getBean(jsonData.items.getJSONObject(i)));
                        }
                        adapter.notifyDataSetChanged();
                        lvContent.onRefreshComplete();
                        totalCount = jsonData.totalCount;
                        // With totalCount 23 and 23 rows loaded, the footer is attached and
                        // pull-up is disabled. With 20 of 23 loaded, the footer is removed and
                        // pull-up is enabled again for start 20.
                        if (adapter.listItems.size() >= totalCount) {
                            if (mFooterView != null) {
                                // Removing the footer before adding it stops repeated replies from
                                // stacking copies; isSelectable false keeps the footer from acting
                                // as a clickable row.
                                lvContent.getRefreshableView().removeFooterView(mFooterView);
                                lvContent.getRefreshableView().addFooterView(mFooterView, null, false);
                            }
                            lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            lvContent.getRefreshableView().removeFooterView(mFooterView);
                            lvContent.setMode(PullToRefreshBase.Mode.BOTH);
                        }

                        View emptyView = lvContent.getRefreshableView().getEmptyView();
                        // Once a reply has arrived, an empty view built as a ViewSwitcher is
                        // switched to its second child.
                        if (emptyView instanceof ViewSwitcher) {
                            ((ViewSwitcher) emptyView).setDisplayedChild(1);
                        }
                    }
                }

                // Ends the pull-to-refresh indicator without touching the rows.
                public void onCommonFailure() {
                    lvContent.onRefreshComplete();
                }
            };
        }
        if (isClearAll) {
            ajax.addParam("start", "0");
            ajax.addParam("limit", "" + Constant.LIMIT);
        } else {
            // Reloads every row loaded so far in one request: with 40 rows, start is 0 and limit
            // is 40.
            if (isAllRefresh) {
                ajax.addParam("start", "0");
                ajax.addParam("limit", "" + adapter.listItems.size());
            } else {
                // The next page starts after the rows already held: with 20 rows loaded, start is
                // 20.
                ajax.addParam("start", "" + adapter.listItems.size());
                ajax.addParam("limit", "" + Constant.LIMIT);
            }

        }
        // The progress dialog appears only for a pull-down or for a load into an empty list.
        ajax.setEnableShowProgress(isClearAll || adapter.listItems.size() == 0);
        ajax.post();
    }


    private boolean isAllRefresh = false;
    private boolean isClearAll = false;
    private Ajax ajax;
    private int totalCount = 0;


    class ListItemAdapter extends BaseAdapter {
        public ArrayList<LotteryHistoryBean> listItems;

        public ListItemAdapter(ArrayList<LotteryHistoryBean> items) {
            listItems = items;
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
            // Reuses convertView when one is given and inflates list_item_lottery only for new
            // rows; the three views are looked up again on every call.
            if (vi == null)
                vi = LayoutInflater.from(LotteryHisotryActivity.this).inflate(R.layout.list_item_lottery, null);
            TextView tvName = (TextView) vi.findViewById(R.id.tvName);
            TextView tvAverage = (TextView) vi.findViewById(R.id.tvAverage);
            TextView tvScore = (TextView) vi.findViewById(R.id.tvScore);
            int grayColor = LotteryHisotryActivity.this.getResources().getColor(R.color.text_color_gray_light);
            LotteryHistoryBean history = listItems.get(position);
            tvName.setText(history.timeCreate);
            tvName.setTextColor(grayColor);
            // Points spent are shown with a minus sign, so score 50 renders as -50.
            tvAverage.setText("-" + history.score);
            // Status 1 shows the goods name; any other status shows the failure string.
            if (history.status == 1) {
                tvScore.setText(history.goodsName);
            } else {
                tvScore.setText(R.string.lottery_result_failure);
            }
            return vi;
        }
    }
}
