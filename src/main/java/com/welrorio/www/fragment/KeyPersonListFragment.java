/*
 * Paged, pull-to-refresh list of one client's key persons. loadData reuses a single Ajax request
 * to data/getKeyPersonList, and the flags isClearAll and isAllRefresh decide the start and limit
 * and whether results replace or extend listItems. The response's total count decides whether
 * pulling up to load more stays enabled. Tapping a row either hands the chosen person back to the
 * caller (select mode) or opens the detail screen. Each row's delete button asks for confirmation,
 * deletes, then reloads every row already shown.
 */
package com.welrorio.www.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.ClientBean;
import com.welrorio.www.bean.KeyPersonBean;
import com.welrorio.www.ui.KeyPersonDetailActivity;
import com.jalrito.www.R;
import com.talvevio.custom.BaseFragment;
import com.talvevio.custom.CustomDialog;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class KeyPersonListFragment extends BaseFragment {

    PullToRefreshListView lvContent;

    /**
     * Rows the adapter shows, in server order; adapter positions index it directly, while
     * list-click positions are one higher because of the header.
     */
    ArrayList<KeyPersonBean> listItems = new ArrayList<KeyPersonBean>();

    ListItemAdapter adapter;

    /**
     * Created on the first loadData with client_id attached once; start and limit are added again
     * on every load.
     */
    private Ajax ajax;

    private View mFooterView;

    /**
     * When set, the next load re-fetches from 0 as many rows as are currently shown, replacing the
     * list.
     */
    private boolean isAllRefresh = false;

    /**
     * When set, the next load re-fetches only the first page of Constant.LIMIT rows, replacing the
     * list.
     */
    private boolean isClearAll = false;

    public String type = "";

    /**
     * Server-reported total; once listItems reaches it, pull-up loading is turned off.
     */
    private int totalCount = 0;

    /**
     * Select mode returns the tapped person to the caller instead of opening its details.
     */
    public boolean isSelect = false;

    private ClientBean client;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exam_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    /**
     * Reloads every row currently shown, for example after the detail screen reports a change.
     */
    public void refresh() {
        isAllRefresh = true;
        loadData();
    }

    public static KeyPersonListFragment getInstance(ClientBean client) {
        KeyPersonListFragment instance = new KeyPersonListFragment();
        instance.client = client;
        Bundle args = new Bundle();
        // client must be non-null; its JSON is stored so a recreated instance can rebuild it in
        // init.
        args.putString("client", client.originData);
        instance.setArguments(args);
        return instance;
    }

    void init() {
        client = ClientBean.getBean(getArguments().getString("client"));
        lvContent = (PullToRefreshListView) getView().findViewById(R.id.lvContent);
        adapter = new ListItemAdapter();
        lvContent.setAdapter(adapter);
        lvContent.setOnItemClickListener(listItemClickListener);
        initListView(getActivity());
        loadData();
    }

    AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
            // position 0 is the pull-to-refresh header
            if (pos > 0) {
                // Subtract one to skip the header and reach the list index.
                KeyPersonBean keyperson = listItems.get(pos - 1);
                if (isSelect) {
                    Intent data = new Intent();
                    // The caller receives the id and name with result code 1.
                    data.putExtra("id", keyperson.id);
                    data.putExtra("name", keyperson.name);
                    getActivity().setResult(1, data);
                    getActivity().finish();
                    getActivity().overridePendingTransition(android.R.anim.fade_in,
                            R.anim.slide_out_right);
                } else {
                    Intent i = new Intent(getActivity(), KeyPersonDetailActivity.class);
                    i.putExtra("keyperson", keyperson.originData);
                    // The host activity receives the result back in onActivityResult.
                    getActivity().startActivityForResult(i, Constant.REQUEST_CODE_FOR_EDIT_KEYPERSON);
                    getActivity().overridePendingTransition(R.anim.slide_in_right,
                            android.R.anim.fade_out);
                }
            }
        }
    };

    void initListView(Activity activity) {
        mFooterView =
                AndroidUtils.getViewByLayoutId(getActivity(), R.layout.layout_load_complete);
        // BOTH allows pull-down refresh and pull-up load-more; loadData narrows this once all rows
        // are loaded.
        lvContent.setMode(PullToRefreshBase.Mode.BOTH);
        // The empty view is added to the list's parent so it can take the list's place when there
        // are no rows.
        View emptyView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_empty_list);
        ((ViewGroup) lvContent.getParent()).addView(emptyView);
        lvContent.setEmptyView(emptyView);
        lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
                // A pull-down resets to the first page; isAllRefresh is left as it was, but
                // isClearAll takes precedence in loadData.
                isClearAll = true;
                ListViewUtils.setLastUpdateTime(getActivity().getApplicationContext(), lvContent);
                loadData();
            }

            @Override
            public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
                // Clearing both flags makes the next load append the following page.
                isClearAll = false;
                isAllRefresh = false;
                loadData();
            }

        });
    }

    /**
     * Picks the window from the flags. If Constant.LIMIT were 20 and 60 rows were shown, a clear
     * load sends start 0 limit 20, a full refresh sends start 0 limit 60, and load-more sends
     * start 60 limit 20.
     */
    void loadData() {
        if (ajax == null) {
            ajax = new Ajax(getActivity(), "data/getKeyPersonList") {
                @Override
                public void onSuccess(JsonData jsonData) throws JSONException {
                    // A response arriving after the view is gone or the fragment is detached is
                    // dropped, so no stale views are touched.
                    if (KeyPersonListFragment.this.getView() == null || KeyPersonListFragment.this.isDetached()) {
                        return;
                    }
                    // Either refresh mode replaces the list; otherwise the new page is appended.
                    if (isClearAll || isAllRefresh) {
                        listItems.clear();
                    }
                    int len = jsonData.items.length();
                    for (int i = 0; i < len; i++) {
                        listItems.add(KeyPersonBean.getBean(jsonData.items.getJSONObject(i)));
                    }
                    adapter.notifyDataSetChanged();
                    lvContent.onRefreshComplete();
                    totalCount = jsonData.totalCount;
                    // For example, with totalCount 45 and 45 rows loaded, the completion footer
                    // appears and only pull-down stays enabled; with fewer rows the footer goes
                    // and pull-up returns.
                    if (listItems.size() >= totalCount) {
                        if (mFooterView != null) {
                            // Removing before adding keeps repeated full loads from stacking
                            // duplicate footers.
                            lvContent.getRefreshableView().removeFooterView(mFooterView);
                            // The false argument makes the footer non-selectable.
                            lvContent.getRefreshableView().addFooterView(mFooterView, null, false);
                        }
                        lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        if (mFooterView != null) {
                            lvContent.getRefreshableView().removeFooterView(mFooterView);
                        }
                        lvContent.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    View emptyView = lvContent.getRefreshableView().getEmptyView();
                    // Once any response arrives, the empty view switches to its second child.
                    if (emptyView instanceof ViewSwitcher) {
                        ((ViewSwitcher) emptyView).setDisplayedChild(1);
                    }
                }

                @Override
                public void onCommonFailure() {
                    lvContent.onRefreshComplete();
                }
            };
            ajax.addParam("client_id", String.valueOf(client.id));
        }
        if (isClearAll) {
            ajax.addParam("start", "0");
            ajax.addParam("limit", "" + Constant.LIMIT);
        } else if (isAllRefresh) {
            ajax.addParam("start", "0");
            ajax.addParam("limit", "" + listItems.size());
        } else {
            ajax.addParam("start", "" + listItems.size());
            ajax.addParam("limit", "" + Constant.LIMIT);
        }
        ajax.setEnableShowProgress(false);
        // The spinner is shown by code on the first load and on a clear load, which are the cases
        // where a pull gesture may not have started it.
        if (isClearAll || listItems.size() == 0) {
            lvContent.setRefreshing(false);
        }
        ajax.post();
    }

    class ListItemAdapter extends BaseAdapter {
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
            // Reuses a recycled row view when one is offered and inflates a new one only
            // otherwise.
            if (vi == null)
                vi = LayoutInflater.from(getActivity()).inflate(
                        R.layout.list_item_key_person, null);
            KeyPersonBean keyperson = listItems.get(position);
            TextView tvName = (TextView) vi.findViewById(R.id.tvName);
            TextView tvType = (TextView) vi.findViewById(R.id.tvType);
            TextView tvCity = (TextView) vi.findViewById(R.id.tvCity);
            TextView tvIndustry = (TextView) vi.findViewById(R.id.tvIndustry);
            Button btnDelete = (Button) vi.findViewById(R.id.btnDelete);
            // The row's adapter position travels with the button, so the shared click handler
            // knows which person to delete.
            btnDelete.setTag(position);
            btnDelete.setOnClickListener(viewClickListener);
            tvName.setText(getString(R.string.key_person_name_format, keyperson.name));
            tvType.setText(getString(R.string.key_person_phone_format, keyperson.phone));
            tvCity.setText(getString(R.string.key_person_birthday_format, keyperson.birthday));
            tvIndustry.setText(getString(R.string.key_person_full_address_format, keyperson.fullAddress));
            // Rows alternate between two backgrounds by position parity.
            if (position % 2 == 1) {
                vi.setBackgroundResource(R.drawable.bg_list_item_even);
            } else {
                vi.setBackgroundResource(R.drawable.bg_list_item_odd);
            }
            return vi;
        }
    }

    private View.OnClickListener viewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.btnDelete:
                    if (v.getTag() != null) {
                        // The tag holds an adapter position, so it indexes listItems with no
                        // header offset.
                        int pos = (Integer) v.getTag();
                        final KeyPersonBean keyperson = listItems.get(pos);
                        new CustomDialog.Builder(getActivity())
                                .setTitle(R.string.prompt)
                                .setMessage(
                                        getResources().getString(R.string.delete_key_person_msg_formt,
                                                keyperson.name))
                                .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                new Ajax(getActivity(), "data/deleteKeyPerson") {
                                                    @Override
                                                    public void onSuccess(JsonData jsonData) throws JSONException {
                                                        if (lvContent != null) {
                                                            // Reloads with the current size, which still counts
                                                            // the deleted row. With 20 rows shown, deleting one
                                                            // requests start 0 limit 20, which refills the list
                                                            // to 20 if the server has more.
                                                            isAllRefresh = true;
                                                            loadData();
                                                            Toast.makeText(KeyPersonListFragment.this.getActivity(),
                                                                    R.string.delete_success, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(JsonData jsonData) throws JSONException {
                                                        // Keeps the base failure handling, then also shows a
                                                        // deletion-failed toast.
                                                        super.onFailure(jsonData);
                                                        Toast.makeText(KeyPersonListFragment.this.getActivity(),
                                                                R.string.delete_failure, Toast.LENGTH_SHORT).show();
                                                    }
                                                }.addParam("key_person_id", String.valueOf(keyperson.id)).post();
                                            }

                                        }).setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
