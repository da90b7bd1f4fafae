/*
 * Shows the child categories of one CategoryBean in a pull-to-refresh list and opens a product
 * list for the tapped child. getInstance stores the category's JSON in the arguments. Once the
 * activity exists, init parses it back, binds the list and adapter, installs the empty view and
 * refresh listener, then calls loadData. loadData copies category.children into listItems, which
 * the adapter reads, and clears the list first when either refresh flag is set. reloadData,
 * refreshData and the pull gestures set those flags before calling loadData.
 */
package com.welrorio.www.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.bean.CategoryBean;
import com.welrorio.www.ui.ProductListActivity;
import com.jalrito.www.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvevio.custom.BaseFragment;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends BaseFragment {
    public CategoryBean category;
    /**
     * Backing list of the adapter; each change made in loadData is followed by
     * notifyDataSetChanged.
     */
    ArrayList<CategoryBean> listItems = new ArrayList<CategoryBean>();
    PullToRefreshListView lvContent;
    ListItemAdapter adapter;

    /**
     * When either flag is true, loadData empties listItems before copying the children; with both
     * false it appends after the items already there.
     */
    private boolean isAllRefresh = false;
    private boolean isClearAll = false;

    private int totalCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exam_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init needs getView(), which exists only after onCreateView has returned, so it runs
        // here.
        init();
    }

    /**
     * The category is also kept in the arguments as its JSON text, so an instance the system
     * recreates reads it back in init; loadData reads category.children.
     */
    public static CategoryFragment getInstance(CategoryBean category) {
        CategoryFragment instance = new CategoryFragment();
        instance.category = category;
        Bundle args = new Bundle();
        args.putString("category", category.originData);
        instance.setArguments(args);
        return instance;
    }

    void init() {
        try {
            // On a JSONException the stack trace is printed and category keeps the value
            // getInstance assigned.
            category = CategoryBean.getBean(new JSONObject(getArguments().getString("category")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 绑定控件
        lvContent = (PullToRefreshListView) getView().findViewById(R.id.lvContent);
        
        // The adapter must exist before loadData runs, because loadData calls notifyDataSetChanged
        // on it.
        adapter = new ListItemAdapter();
        lvContent.setAdapter(adapter);
        lvContent.setOnItemClickListener(listItemClickListener);

        initListView(getActivity());

        loadData();
    }
    
    /**
     * Mode DISABLED turns off both pull gestures; the refresh listener below is registered anyway.
     */
    void initListView(Activity activity) {
        // 设置默认关闭下拉刷新
        lvContent.setMode(PullToRefreshBase.Mode.DISABLED);

        // 添加空页面
        View emptyView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_empty_list);
        ((ViewGroup) lvContent.getParent()).addView(emptyView);
        // The empty view is added to the list's parent first so it is part of the layout when the
        // list shows it in place of no rows.
        lvContent.setEmptyView(emptyView);

        // 初始化滑动更新事件
        lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down sets the clear flag so the list is rebuilt from scratch.
                isClearAll = true;

                // 更新时间显示
                ListViewUtils.setLastUpdateTime(getActivity().getApplicationContext(), lvContent);

                // 重新加载数据
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With both flags false, loadData appends the children after the existing items.
                isClearAll = false;
                isAllRefresh = false;

                // 追加数据
                loadData();
            }
        });
    }

    void loadData() {
        // 如果需要重新加载以前的数据
        if (isClearAll || isAllRefresh) {
            listItems.clear();
        }

        // Example: with three children and a flag set, listItems is cleared and ends with those
        // three entries in the same order.
        int len = category.children.size();
        for (int i = 0; i < len; i++) {
            listItems.add(category.children.get(i));
        }

        adapter.notifyDataSetChanged();

        // 切换空数据背景图和列表背景
        View emptyView = lvContent.getRefreshableView().getEmptyView();
        // If the empty view is a ViewSwitcher, child 1 is shown after each load; any other view
        // type is left unchanged.
        if (emptyView instanceof ViewSwitcher) {
            ((ViewSwitcher) emptyView).setDisplayedChild(1);
        }
    }

    /**
     * 刷新下发分类数据
     */
    public void reloadData() {
        isAllRefresh = false;
        isClearAll = true;

        loadData();
    }

    /**
     * 刷新全部数据
     */
    public void refreshData() {
        isAllRefresh = true;
        isClearAll = true;

        loadData();
    }

    class ListItemAdapter extends BaseAdapter {

        public ListItemAdapter() {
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
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // A recycled row is reused, and only its contents and background are bound again.
            if (vi == null)
                vi = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_solution, null);

            TextView tvTitle = (TextView) vi.findViewById(R.id.tvTitle);
            TextView tvDesc = (TextView) vi.findViewById(R.id.tvDesc);
            ImageView ivImage = (ImageView) vi.findViewById(R.id.ivImage);

            CategoryBean item = listItems.get(position);

            tvTitle.setText(item.title);
            tvDesc.setText(item.desc);
            // Image loading goes to the shared ImageLoader instance, keyed by item.image.
            ImageLoader.getInstance().displayImage(item.image, ivImage);

            // The background is set on every bind because a recycled row keeps its last one:
            // positions 1, 3 and 5 get bg_list_item_even, and 0, 2 and 4 get bg_list_item_odd.
            if (position % 2 == 1) {
                vi.setBackgroundResource(R.drawable.bg_list_item_even);
            } else {
                vi.setBackgroundResource(R.drawable.bg_list_item_odd);
            }
            
            return vi;
        }
    }

    AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
            // position 0 is the pull-to-refresh header
            if (pos > 0) {
                // The header shifts list positions by one, so pos 1 maps to listItems index 0.
                CategoryBean bean = listItems.get(pos - 1);
                Intent intent = new Intent(getActivity(), ProductListActivity.class);
                // The product list gets the child's id and title as extras. It is started through
                // the activity, so its result goes to the activity and not to this fragment.
                intent.putExtra("id", bean.id);
                intent.putExtra("title", bean.title);
                getActivity().startActivityForResult(intent, 529);
                getActivity().overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
            }
        }
    };
}
