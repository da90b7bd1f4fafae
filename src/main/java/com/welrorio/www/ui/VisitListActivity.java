/*
 * Lists one client's visits in a pull-to-refresh list, loaded page by page from
 * "data/getClientVisitList". loadData reuses one Ajax object and picks start and limit from two
 * flags. With isClearAll it reloads the first page, with isAllRefresh it reloads as many rows as
 * are already loaded, and with neither it appends the next page. onSuccess replaces or appends
 * rows, then compares the row count with the server's total to toggle the "load complete" footer
 * and the pull-up mode. Tapping a row opens the edit or the no-business screen, and any return
 * with request code 100 reloads the first page.
 */
package com.welrorio.www.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.ClientBean;
import com.welrorio.www.bean.ClientVisitBean;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.CustomDialog;
import com.talvevio.helper.ListItemAdapterHelper;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ArrayUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class VisitListActivity extends BaseActivity {
    PullToRefreshListView lvContent;
    private ClientBean client;
    private View mFooterView;
    private ListItemAdapterHelper<ClientVisitBean> adapter = new ListItemAdapterHelper<ClientVisitBean>(
            new ArrayList<ClientVisitBean>()) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given and inflates a new row only when it is null. The text
            // fields are then filled again for the visit at this position.
            View vi = convertView;
            if (vi == null) {
                vi = LayoutInflater.from(VisitListActivity.this).inflate(
                        R.layout.list_item_project_history, null);
            }
            ClientVisitBean visit = listItems.get(position);
            TextView tvTitle = (TextView) vi.findViewById(R.id.tvTitle);
            TextView tvProcess = (TextView) vi.findViewById(R.id.tvProcess);
            TextView tvSubContent1 = (TextView) vi
                    .findViewById(R.id.tvSubContent1);
            TextView tvSubContent2 = (TextView) vi
                    .findViewById(R.id.tvSubContent2);
            TextView tvSubContent3 = (TextView) vi
                    .findViewById(R.id.tvSubContent3);
            tvTitle.setText(visit.keypersonName);
            // id2name maps the visit type to a string resource through ARR_VISIT_TYPE.
            int visitType = ArrayUtils.id2name(visit.type,
                    ClientVisitBean.ARR_VISIT_TYPE);
            String strVisit = "";
            // Only a result above 0 is used as a resource id. Otherwise the type slot in
            // visit_type_format is filled with an empty string.
            if (visitType > 0) {
                strVisit = getString(visitType);
            }
            tvProcess.setText(getString(R.string.visit_type_format, strVisit));
            tvSubContent1.setText(getString(R.string.visit_time_format, visit.time));
            // Any businessStatus above 0 counts as having business and is drawn in green; 0 or
            // below gets the no-business text.
            if (visit.businessStatus > 0) {
                tvSubContent2.setText(R.string.visit_has_business);
                tvSubContent2.setTextColor(getResources().getColor(
                        R.color.text_color_green));
            } else {
                tvSubContent2.setText(R.string.visit_no_business);
            }
            tvSubContent3.setVisibility(View.GONE);
            // Alternates backgrounds by position: position 0 uses bg_list_item_odd and position 1
            // uses bg_list_item_even.
            if (position % 2 == 1) {
                vi.setBackgroundResource(R.drawable.bg_list_item_even);
            } else {
                vi.setBackgroundResource(R.drawable.bg_list_item_odd);
            }
            return vi;
        }
    };
    /**
     * The two flags are not cleared after a load. They keep steering loadData until a pull-up
     * resets both or other code sets them again.
     */
    private boolean isAllRefresh = false;
    private boolean isClearAll = false;
    /**
     * Total row count reported by the last successful response. When the loaded row count reaches
     * it, the list stops paging.
     */
    private int totalCount = 0;
    private int clientId = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // clientId, read from the "id" extra with 0 as default, filters the list request. client,
        // decoded from "data", is only forwarded to the screens opened from here.
        clientId = getIntent().getIntExtra("id", 0);
        client = ClientBean.getBean(getIntent().getStringExtra(
                "data"));
        initActivityHeader(this, R.string.visit_list_title,
                R.drawable.icon_back, R.drawable.icon_add);
        lvContent = (PullToRefreshListView) findViewById(R.id.lvContent);
        lvContent.setAdapter(adapter);
        lvContent.setOnItemClickListener(listItemClickListener);
        // The first load runs with both flags false and an empty list. It therefore asks for start
        // 0 and limit Constant.LIMIT, with the progress indicator shown because the list is empty.
        loadData();
        initListView(this);
    }
    void initListView(Activity activity) {
        mFooterView = AndroidUtils.getViewByLayoutId(activity,
                R.layout.layout_load_complete);
        // BOTH allows pull-down and pull-up. onSuccess narrows this to pull-down only once every
        // row is loaded.
        lvContent.setMode(PullToRefreshBase.Mode.BOTH);
        View emptyView = AndroidUtils.getViewByLayoutId(activity,
                R.layout.layout_empty_list);
        ((ViewGroup) lvContent.getParent()).addView(emptyView);
        lvContent.setEmptyView(emptyView);
        lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Pull-down asks loadData for a fresh first page. isAllRefresh is left as is, but
                // isClearAll is checked first in loadData, so it decides start and limit.
                isClearAll = true;
                ListViewUtils.setLastUpdateTime(getApplicationContext(),
                        lvContent);
                loadData();
            }
            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Pull-up resets both flags, so loadData appends the rows after those already
                // loaded.
                isClearAll = false;
                isAllRefresh = false;
                loadData();
            }
        });
    }
    /**
     * Created once on the first loadData and reused for later loads. client_id is added only at
     * creation, while start and limit are added on every call.
     */
    private Ajax ajax;
    private void loadData() {
        if (ajax == null) {
            ajax = new Ajax(this,"data/getClientVisitList") {
                @Override
                public void onSuccess(JsonData jsonData) throws JSONException {
                    // Drops a response that arrives after the activity has started finishing.
                    if (isFinishing() || lvContent == null) {
                        return;
                    }
                    // Either reload mode replaces the rows; otherwise the new rows are appended to
                    // those already shown.
                    if (isClearAll || isAllRefresh) {
                        adapter.listItems.clear();
                    }
                    int len = jsonData.items.length();
                    for (int i = 0; i < len; i++) {
                        adapter.listItems.add(ClientVisitBean
                                .getBean(jsonData.items.getJSONObject(i)));
                    }
                    adapter.notifyDataSetChanged();
                    lvContent.onRefreshComplete();
                    totalCount = jsonData.totalCount;
                    // Example: with 23 rows loaded and totalCount 23, the footer is removed and
                    // added again so exactly one copy shows, and pull-up is turned off. With 20 of
                    // 23 loaded, the footer is removed and pull-up comes back.
                    if (adapter.listItems.size() >= totalCount) {
                        if (mFooterView != null) {
                            lvContent.getRefreshableView().removeFooterView(
                                    mFooterView);
                            lvContent.getRefreshableView().addFooterView(
                                    mFooterView, null, false);
                        }
                        lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        lvContent.getRefreshableView().removeFooterView(mFooterView);
                        lvContent.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    // After the first response, an empty view that is a ViewSwitcher is switched
                    // to its child at index 1.
                    View emptyView = lvContent.getRefreshableView()
                            .getEmptyView();
                    if (emptyView instanceof ViewSwitcher) {
                        ((ViewSwitcher) emptyView).setDisplayedChild(1);
                    }
                }

                // Ends the refresh animation on this failure callback, so the list does not stay
                // stuck refreshing.
                public void onCommonFailure() {
                    lvContent.onRefreshComplete();
                }
            };
            ajax.addParam("client_id", ""+clientId);
        }
        // isClearAll takes precedence over isAllRefresh. Example: with 35 rows loaded, a clear
        // asks for start 0 and limit Constant.LIMIT, isAllRefresh asks for start 0 and limit 35,
        // and an append asks for start 35 and limit Constant.LIMIT.
        if (isClearAll) {
            ajax.addParam("start", "0");
            ajax.addParam("limit", "" + Constant.LIMIT);
        } else if (isAllRefresh) {
            ajax.addParam("start", "0");
            ajax.addParam("limit", ""+adapter.listItems.size());
        } else {
            ajax.addParam("start", ""+adapter.listItems.size());
            ajax.addParam("limit", "" + Constant.LIMIT);
        }
        // The blocking progress indicator appears only for a full reload or when the list is
        // empty. Pull-up appends and isAllRefresh reloads of a non-empty list run without it.
        ajax.setEnableShowProgress(isClearAll || adapter.listItems.size() == 0);
        ajax.post();
    }
    @Override
    public void rightHeaderIconClick() {
        super.rightHeaderIconClick();
        Intent i = new Intent(this, VisitNewActivity.class);
        i.putExtra("data", client.originData);
        startActivityForResult(i, 100);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }
    AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Position 0 is ignored and the adapter row is read at position-1, so the first item
            // appears at list position 1.
            if (position > 0) {
                ClientVisitBean bean = adapter.listItems.get(position-1);
                Intent i = new Intent(VisitListActivity.this,VisitEditActivity.class);
                // Only a businessStatus of exactly 0 opens the no-business detail screen. Any
                // other value opens VisitEditActivity, which receives the client and visit as raw
                // strings.
                if(bean.businessStatus == 0)
                {
                    i = new Intent(VisitListActivity.this,VisitDetailNoBusinessActivity.class);
                }
                i.putExtra("client",client.originData);
                i.putExtra("visit",bean.originData);
                startActivityForResult(i,100);
                overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
            }
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result with request code 100 reloads the first page, whatever the resultCode,
        // because only the request code is checked.
        if (requestCode == 100) {
            isClearAll = true;
            loadData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Deletes the visit whose adapter position is stored in the button's tag, after a confirmation
     * dialog that shows the visit time. A button without a tag does nothing.
     */
    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btnDelete:
                if (v.getTag() != null) {
                    final int pos = (Integer) v.getTag();
                    final ClientVisitBean visit = adapter.listItems.get(pos);
                    new CustomDialog.Builder(VisitListActivity.this)
                            .setTitle(R.string.prompt)
                            .setMessage(
                                    getResources().getString(
                                            R.string.delete_visit_msg_format,
                                            visit.time))
                            .setPositiveButton(
                                    R.string.confirm,
                                    new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                final DialogInterface dialog,
                                                int which) {
                                            // The confirmation dialog closes before the request is
                                            // sent. Success or failure is reported only by a
                                            // toast.
                                            dialog.dismiss();
                                            new Ajax(VisitListActivity.this,"data/deleteClientVisit") {
                                                @Override
                                                public void onSuccess(
                                                        JsonData jsonData)
                                                        throws JSONException {
                                                    if (!isFinishing()
                                                            && lvContent != null) {
                                                        // Reloads the same number of rows from the start, so
                                                        // the deleted row disappears and the rows after it
                                                        // move up without shrinking the loaded window.
                                                        isAllRefresh = true;
                                                        loadData();
                                                        Toast.makeText(
                                                                getApplicationContext(),
                                                                R.string.delete_success,
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                }
                                                @Override
                                                public void onFailure(
                                                        JsonData jsonData)
                                                        throws JSONException {
                                                    super.onFailure(jsonData);
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            R.string.delete_failure,
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            }.addParam("client_id",
                                            String.valueOf(visit.id))
                                                    .post();
                                        }
                                    })
                            .setNegativeButton(
                                    R.string.cancel,
                                    new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                final DialogInterface dialog,
                                                int which) {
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
