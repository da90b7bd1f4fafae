/*
 * Shows the project history entries of one visit and project in a pull-to-refresh list, and lets
 * editable entries be changed through a popup dialog. getInstance puts the visit id, project id
 * and edit flag into the arguments. Once the view exists, init reads them back, wires the adapter
 * and the item click listener, and makes the first loadData call. Each load goes through one
 * cached Ajax request, whether it comes from init, a pull, refresh, a save or a delete. Its reply
 * either replaces or extends the adapter's rows, depending on the isClearAll and isAllRefresh
 * flags.
 */
package com.welrorio.www.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.bean.ProjectHistoryBean;
import com.welrorio.www.ui.VisitProjectHistoryActivity;
import com.jalrito.www.R;
import com.talvevio.custom.BaseFragment;
import com.talvevio.custom.CustomDialog;
import com.talvevio.helper.InputFilterMinMax;
import com.talvevio.helper.ListItemAdapterHelper;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ListViewUtils;
import com.talvevio.validator.FormValidator;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Its state is shared by the adapter, the click listeners, the edit dialog and the cached Ajax
 * request, all of which run on callbacks of this fragment.
 */
public class VisitProjectHistoryFragment extends BaseFragment {
    /**
     * Footer shown under the list once the loaded rows reach the server's total; it is created in
     * initListView.
     */
    private View mFooterView;
    /**
     * Assigned in init and null before that, which the delete callback checks before reloading.
     */
    PullToRefreshListView lvContent;
    /** 历史投资计划弹出编辑框 */
    private CustomDialog projectHistoryDialog;
    /** 是否整体刷新列表 */
    private boolean isAllRefresh = false;
    // 是否清空列表
    private boolean isClearAll = false;
    // 拜访Id
    private int visitId = 0;
    // 项目Id
    private int projectId = 0;
    // 是否满足编辑条件
    private boolean isEditable = true;

    /************************************** 弹出编辑框控件 *************************************/
    private EditText etProcess, etPrice, etDemand, etProcessDesc;

    /**
     * Built on the first loadData call and reused afterwards, so the visit and project parameters
     * it carries are fixed at that moment.
     */
    private Ajax ajax;

    /**
     * Holds the rows in listItems, which loadData fills and both click listeners index into.
     */
    ListItemAdapterHelper<ProjectHistoryBean> adapter = new ListItemAdapterHelper<ProjectHistoryBean>(
            new ArrayList<ProjectHistoryBean>()) {
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows keep whatever an earlier bind set on them, so every text view below is
            // set again on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.list_item_project_history, null);
            }
            ProjectHistoryBean history = listItems.get(position);

            TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            TextView tvTitleSub = (TextView) convertView.findViewById(R.id.tvTitleSub);
            TextView tvProcess = (TextView) convertView.findViewById(R.id.tvProcess);
            TextView tvSubContent1 = (TextView) convertView.findViewById(R.id.tvSubContent1);
            TextView tvSubContent2 = (TextView) convertView.findViewById(R.id.tvSubContent2);
            TextView tvSubContent3 = (TextView) convertView.findViewById(R.id.tvSubContent3);
            Button btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
            // The arrow is made visible when both the fragment and the row allow editing, the same
            // condition the item click listener uses to open the dialog.
            if (isEditable && history.flgEditable == 1) {
                convertView.findViewById(R.id.ivArrow).setVisibility(View.VISIBLE);
            }
            // The row's action area is hidden on every bind.
            convertView.findViewById(R.id.layoutAction).setVisibility(View.GONE);

            tvTitle.setText(getString(R.string.create_project_name) + " " + history.projectName);
            tvTitleSub.setVisibility(View.VISIBLE);
            tvTitleSub.setText(getString(R.string.visit_project_history_time_create) + " " + history.timeCreate);
            // A space is put in front of the progress value before it goes into the format string.
            tvProcess.setText(getString(
                    R.string.project_process_format, " " + history.progress));
            tvSubContent1.setText(getString(R.string.project_demand_format, history.demand));
            tvSubContent2.setText(getString(R.string.project_price_format, history.price));
            tvSubContent3.setText(getString(R.string.project_progress_desc_format, history.progressDesc));

            // position is zero-based, so position 1, the second row, gets the even background and
            // position 0 the odd one.
            if (position % 2 == 1) {
                convertView.setBackgroundResource(R.drawable.bg_list_item_even);
            } else {
                convertView.setBackgroundResource(R.drawable.bg_list_item_odd);
            }
            return convertView;
        }
    };

    public String type = "";
    /**
     * Total row count from the latest reply; loadData compares the number of loaded rows with it
     * to decide whether everything is loaded.
     */
    private int totalCount = 0;

    AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> adapterView, View view, final int pos, long id) {
            // Position 0 is skipped and other positions are shifted down by one to skip the list
            // header, so pos 3 opens listItems index 2.
            if (pos > 0) {
                final ProjectHistoryBean history = adapter.listItems.get(pos - 1); // 减去列表头部
                if (isEditable && history.flgEditable == 1) {
                    buildVisitProjectHistoryDialog(history);
                }
            }

        }
    };
    /**
     * Handles the delete button: its tag is read as a direct index into listItems, with no header
     * offset, and nothing is sent until the user confirms.
     */
    private View.OnClickListener viewClickListener = new View.OnClickListener() {

        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnDelete:
                    // Without a tag there is no row to delete, so the click does nothing.
                    if (view.getTag() != null) {
                        final int pos = (Integer) view.getTag();
                        final ProjectHistoryBean history = adapter.listItems.get(pos);
                        new CustomDialog.Builder(getActivity()).setTitle(R.string.prompt)
                                .setMessage(getResources()
                                        .getString(R.string.delete_project_history_msg_format, history.projectName))
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Sends only the row's id; the list is then reloaded from
                                        // the server rather than the row being removed locally.
                                        new Ajax(getActivity(), "data/deleteProjectHistory") {
                                            @Override
                                            public void onSuccess(JsonData jsonData)
                                                    throws JSONException {
                                                // Skips the reload, toast and activity update when
                                                // the list view was never set up.
                                                if (lvContent != null) {
                                                    isAllRefresh = true;
                                                    loadData();
                                                    Toast
                                                            .makeText(getActivity(),
                                                                    R.string.delete_success, Toast.LENGTH_SHORT)
                                                            .show();
                                                    // Tells the hosting activity that adding history is
                                                    // possible again, but only when the host is a
                                                    // VisitProjectHistoryActivity.
                                                    if (getActivity() instanceof VisitProjectHistoryActivity) {
                                                        ((VisitProjectHistoryActivity) getActivity()).setProjectHistoryAddable();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(JsonData jsonData)
                                                    throws JSONException {
                                                // Keeps the default failure handling of Ajax and
                                                // adds a toast on top of it.
                                                super.onFailure(jsonData);
                                                Toast
                                                        .makeText(getActivity(),
                                                                R.string.delete_failure, Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        }.addParam("project_history_id", String.valueOf(history.id))
                                                .post();
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                    }

                    break;
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain lvContent, because init looks it up in this view.
        return inflater.inflate(R.layout.fragment_exam_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // init runs here because it needs getView(), which exists only after onCreateView has
        // returned.
        super.onActivityCreated(savedInstanceState);
        init();
    }

    /**
     * flg_edit equal to 1 enables editing and any other value makes the fragment read-only. The
     * values go into the fields and also into the arguments Bundle, which the framework keeps when
     * it recreates the fragment.
     */
    public static VisitProjectHistoryFragment getInstance(int visitId, int projectId, int flg_edit) {
        VisitProjectHistoryFragment instance = new VisitProjectHistoryFragment();
        instance.visitId = visitId;
        instance.projectId = projectId;
        instance.isEditable = flg_edit == 1;
        Bundle args = new Bundle();
        args.putInt("visitId", visitId);
        args.putInt("projectId", projectId);
        args.putBoolean("isEditable", instance.isEditable);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Reads the ids and edit flag back from the arguments, so they are set even on an instance not
     * made by getInstance; it must run after the view exists.
     */
    void init() {
        visitId = getArguments().getInt("visitId");
        projectId = getArguments().getInt("projectId");
        isEditable = getArguments().getBoolean("isEditable");
        lvContent = (PullToRefreshListView) getView().findViewById(R.id.lvContent);
        lvContent.setAdapter(adapter);
        lvContent.setOnItemClickListener(listItemClickListener);
        initListView(getActivity());
        loadData();
    }

    /**
     * 根据条件是否刷新数据
     */
    public void refresh() {
        // The whole list is fetched again, so the reply replaces the rows shown.
        isAllRefresh = true;
        loadData();
    }

    /**
     * Sets up pull-down refreshing, the load-complete footer and the empty view.
     */
    void initListView(final Activity activity) {
        this.mFooterView = AndroidUtils
                .getViewByLayoutId(getActivity(), R.layout.layout_load_complete);
        this.lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        View emptyView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_empty_list);
        ((ViewGroup) this.lvContent.getParent()).addView(emptyView);
        this.lvContent.setEmptyView(emptyView);
        this.lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down starts over: with isClearAll set, the next reply replaces all rows.
                isClearAll = true;
                ListViewUtils.setLastUpdateTime(getActivity().getApplicationContext(),
                        lvContent);
                loadData();

            }

            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling up clears both flags, so the rows in the reply are appended after the
                // current ones.
                isClearAll = false;
                isAllRefresh = false;
                loadData();
            }
        });
    }

    /** The row the edit dialog was last opened for */
    private ProjectHistoryBean editing;

    private void buildVisitProjectHistoryDialog(final ProjectHistoryBean history) {
        // The dialog and its four fields are built only on the first call; later calls only refill
        // the fields, and the confirm listener saves the item passed on the latest call.
        editing = history;
        if (projectHistoryDialog == null) {
            projectHistoryDialog = new CustomDialog.Builder(getActivity())
                    .setTitle(R.string.project_history_list)
                    .setContentView(R.layout.layout_edit_project_history)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        // The four fields are checked in order and the check stops at the first
                        // empty one; nothing is sent until all four have text.
                        public void onClick(final DialogInterface dialog, int which) {
                            // 验证输入
                            if (FormValidator.notEmptyValidator(getActivity(), etProcess)
                                    && FormValidator.notEmptyValidator(getActivity(), etPrice)
                                    && FormValidator.notEmptyValidator(getActivity(), etDemand)
                                    && FormValidator.notEmptyValidator(getActivity(), etProcessDesc)) {
                                // Row ids come from editing while the texts come from the four
                                // fields; on success the whole list is reloaded.
                                new Ajax(getActivity(), "data/editProjectHistory") {
                                    @Override
                                    public void onSuccess(JsonData jsonData) throws JSONException {
                                        Toast.makeText(getActivity(), R.string.save_success,
                                                Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                        isAllRefresh = true;
                                        loadData();

                                    }
                                }.addParam("project_history_id", editing.id + "")
                                        .addParam("project_id", editing.projectId + "")
                                        .addParam("client_visit_id", visitId + "")
                                        .addParam("project_demand", etDemand.getText().toString())
                                        .addParam("business_price", etPrice.getText().toString())
                                        .addParam("project_progress_desc", etProcessDesc.getText().toString())
                                        .addParam("project_progress", etProcess.getText().toString())
                                        .post();
                            }

                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).create();

            etProcess = (EditText) projectHistoryDialog.findViewById(R.id.etProcess);
            etPrice = (EditText) projectHistoryDialog.findViewById(R.id.etPrice);
            etDemand = (EditText) projectHistoryDialog.findViewById(R.id.etDemand);
            etProcessDesc = (EditText) projectHistoryDialog.findViewById(R.id.etProcessDesc);

            // The progress field gets an InputFilterMinMax with bounds 0 and 100.
            etProcess.setFilters(new InputFilter[]{new InputFilterMinMax(0, 100)});
            // When the fragment is read-only, the confirm button is hidden and every field is
            // disabled, leaving a view-only dialog.
            if (!isEditable) {
                projectHistoryDialog.findViewById(R.id.positiveButton).setVisibility(View.GONE);
                etProcess.setEnabled(false);
                etPrice.setEnabled(false);
                etDemand.setEnabled(false);
                etProcessDesc.setEnabled(false);
            }
        }
        // A null history leaves the fields as they are and does not show the dialog.
        if (history != null) {
            // 设置默认值
            etProcess.setText(history.progress + "");
            etPrice.setText(history.price);
            etDemand.setText(history.demand);
            etProcessDesc.setText(history.progressDesc);
            projectHistoryDialog.show();
        }
    }

    /**
     * 获取数据
     */
    void loadData() {
        if (this.ajax == null) {
            this.ajax = new Ajax(getActivity(), "data/getProjectHistoryList") {
                public void onSuccess(JsonData jsonData) throws JSONException {
                    // The reply can arrive after the view is destroyed or the fragment is
                    // detached, and using lvContent then would fail, so the reply is dropped.
                    if (getView() == null || isDetached()) {
                        return;
                    }
                    // Either flag set means the reply replaces the rows; with both clear, they are
                    // appended. isAllRefresh is not reset here, so it stays set until a pull up
                    // clears it.
                    if (isClearAll || isAllRefresh) {
                        adapter.listItems.clear();
                    }
                    int len = jsonData.items.length();
                    for (int i = 0; i < len; i++) {
                        adapter.listItems.add(ProjectHistoryBean.getBean(jsonData.items.getJSONObject(i)));
                    }
                    adapter.notifyDataSetChanged();
                    lvContent.onRefreshComplete();
                    totalCount = jsonData.totalCount;
                    // When the loaded rows reach the server total (for example 20 rows with a
                    // totalCount of 20), the footer is shown and the list stays pull-down only.
                    // The footer is removed before it is added again, so repeated complete loads
                    // leave a single, non-selectable footer.
                    if (adapter.listItems.size() >= totalCount) {
                        // 如果加载完全
                        if (mFooterView != null) {
                            lvContent.getRefreshableView().removeFooterView(mFooterView);
                            lvContent.getRefreshableView().addFooterView(mFooterView, null,
                                    false);
                        }
                        lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                    // When the empty view is a ViewSwitcher, its second child is displayed once a
                    // reply has been handled.
                    View emptyView = lvContent.getRefreshableView().getEmptyView();
                    if (emptyView instanceof ViewSwitcher) {
                        ((ViewSwitcher) emptyView)
                                .setDisplayedChild(1);
                    }
                }

                @Override
                public void onCommonFailure() {
                    // Ends the refresh indicator so that a failed request does not leave it
                    // running.
                    lvContent.onRefreshComplete();
                }
            };
            // The visit id is sent only when it is positive, while the project id is always sent.
            if (this.visitId > 0) {
                this.ajax.addParam("client_visit_id", visitId + "");
            }
            this.ajax.addParam("project_id", String.valueOf(projectId));
        }
        // Turns off the request's own progress display on every call.
        this.ajax.setEnableShowProgress(false);

        // Puts the list into its refreshing state when the rows are about to be replaced after a
        // pull down, or when nothing is loaded yet, as on the first load.
        if (isClearAll || this.adapter.listItems.size() == 0) {
            lvContent.setRefreshing(false);
        }
        this.ajax.post();

    }

}
