/*
 * Shows one client visit as two swipeable pages: a visit edit page and the list of that visit's
 * projects. onCreate decodes the "visit" and "client" intent strings, builds both fragments, swaps
 * in any that the system restored, and hands the list to a FragmentPagerAdapter. The radio buttons
 * and the page-change listener keep the checked tab and the current page in step. The listener
 * also shows the header's right button on the second page, but only for an editable visit. That
 * button opens a reused dialog that posts a new project and, on success, refreshes the fragment
 * held in projectListFragment.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.welrorio.www.bean.ClientBean;
import com.welrorio.www.bean.ClientVisitBean;
import com.welrorio.www.fragment.ProjectListFragment;
import com.welrorio.www.fragment.VisitEditFragment;
import com.welrorio.www.fragment.VisitProjectHistoryFragment;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragment;
import com.talvevio.custom.BaseFragmentActivity;
import com.talvevio.custom.CustomDialog;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.validator.FormValidator;

import java.util.ArrayList;

import org.json.JSONException;

public class VisitEditActivity extends BaseFragmentActivity {
    private ViewPager pager;
    private RadioGroup rgWrap;
    private RadioButton rbVisitInfo;
    private RadioButton rbProjects;
    private ClientVisitBean visit;
    private ClientBean client;
    private EditText etName;
    private EditText etDesc;
    private ImageButton ibRight;
    private CustomDialog createDialog;
    ProjectListFragment projectListFragment;
    /**
     * Backing list for the pager adapter: index 0 is the visit edit page and index 1 is the
     * project list. getItem, the restore loop and onActivityResult all address pages by this
     * position, so the order must not change.
     */
    ArrayList<BaseFragment> listFragment = new ArrayList<BaseFragment>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train);
        pager = (ViewPager) findViewById(R.id.pager);
        rgWrap = (RadioGroup) findViewById(R.id.rgWrap);
        rbVisitInfo = (RadioButton) findViewById(R.id.rbUnexpired);
        rbProjects = (RadioButton) findViewById(R.id.rbExpired);
        visit = ClientVisitBean.getBean(getIntent().getStringExtra(
                "visit"));
        client = ClientBean.getBean(getIntent().getStringExtra(
              "client"));
        listFragment.add(VisitEditFragment.getInstance( client,visit));
        projectListFragment = ProjectListFragment.
                getInstance(client.id, visit.id);
        projectListFragment.flgEditable = (visit.flg_editable == 1);
        listFragment.add(projectListFragment);
        // After a recreation the pager shows the fragments the system restored
        for (int i = 0; savedInstanceState != null && i < listFragment.size(); i++) {
            // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives the
            // fragments it adds. For example, position 1 finds the project list that was added
            // before the activity was recreated.
            Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            if (f != null) {
                listFragment.set(i, (BaseFragment) f);
            }
        }
        // Re-reads index 1 so that later refresh() calls reach the fragment the pager actually
        // shows. The cast requires the restored page at position 1 to be a ProjectListFragment.
        projectListFragment = (ProjectListFragment) listFragment.get(1);
        projectListFragment.flgEditable = (visit.flg_editable == 1);
        rbVisitInfo.setText(R.string.visit_info);
        rbProjects.setText(R.string.visit_project_history_title);
        rbVisitInfo.setOnClickListener(viewClickListener);
        rbProjects.setOnClickListener(viewClickListener);
        ListPagerAdapter adapter = new ListPagerAdapter(
                getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(viewPageChangeListener);
        BaseActivity.initActivityHeader(this, R.string.visit_detail_title,
                R.drawable.icon_back,
                visit.flg_editable==1?R.drawable.icon_project_add:0);
        // Hidden at start because page 0 is shown first. onPageSelected makes it visible on page
        // 1, and it stays hidden on every page when flg_editable is not 1.
        ibRight = (ImageButton)findViewById(R.id.ibRightHeader);
        ibRight.setVisibility(View.GONE);
    }
    @Override
    public void rightHeaderIconClick() {
        showCreateProjectDialog();
    }
    private void showCreateProjectDialog() {
        // The dialog is built only once and reused. etName and etDesc are looked up after create()
        // and cleared before each show, so text from an earlier use never carries over.
        if (createDialog == null) {
            createDialog = new CustomDialog.Builder(this)
                    .setTitle(R.string.create_project_title)
                    .setContentView(R.layout.layout_project_edit)
                    .setPositiveButton(R.string.confirm,
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog, int which) {
                                    // The request is sent only when both the name field and the
                                    // description field pass the non-empty check.
                                    if(FormValidator.notEmptyValidator(VisitEditActivity.this,etName)
                                            &&FormValidator.notEmptyValidator(VisitEditActivity.this,etDesc))
                                    {
                                         // Disabling the confirm button keeps a second tap from
                                         // posting the same project twice while the request runs;
                                         // onComplete enables it again.
                                         createDialog.findViewById(R.id.positiveButton).setEnabled(false);
                                        new Ajax(VisitEditActivity.this,"data/createProject") {
                                            @Override
                                            public void onSuccess(JsonData jsonData)
                                                    throws JSONException {
                                                Toast.makeText(VisitEditActivity.this,
                                                        R.string.create_success, Toast.LENGTH_SHORT)
                                                .show();
                                                // The dialog closes only on success. After a failure
                                                // it stays open with the entered text, so the user
                                                // can retry.
                                                dialog.dismiss();
                                                projectListFragment.refresh();
                                            }
                                            @Override
                                            public void onFailure(
                                                    JsonData jsonData)
                                                    throws JSONException {
                                                Toast.makeText(VisitEditActivity.this,
                                                        R.string.create_failure, Toast.LENGTH_SHORT)
                                                .show();
                                            }
                                            @Override
                                            public void onComplete() {
                                                createDialog.findViewById(R.id.positiveButton).setEnabled(true);
                                            }
                                        }
                                        .addParam("client_id", client.id+"")
                                        .addParam("project_name", etName.getText().toString())
                                        .addParam("project_desc", etDesc.getText().toString())
                                                .post();
                                    }
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
            etName = (EditText)createDialog.findViewById(R.id.etName);
            etDesc = (EditText)createDialog.findViewById(R.id.etDesc);
        }
        etName.setText("");
        etDesc.setText("");
        createDialog.show();
    }
    View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The layout's rbUnexpired and rbExpired buttons serve here as the visit-info tab and
            // the project tab, mapped to pages 0 and 1.
            switch (v.getId()) {
            case R.id.rbUnexpired:
                pager.setCurrentItem(0, true);
                rgWrap.check(R.id.rbUnexpired);
                break;
            case R.id.rbExpired:
                pager.setCurrentItem(1, true);
                rgWrap.check(R.id.rbExpired);
                break;
            default:
                break;
            }
        }
    };
    ViewPager.OnPageChangeListener viewPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Position 0 hides the add-project button and any other position shows it. Both
            // changes happen only for an editable visit (flg_editable == 1).
            if (position == 0) {
                rgWrap.check(R.id.rbUnexpired);
                if(visit.flg_editable ==1)
                {
                    ibRight.setVisibility(View.GONE);
                }
            } else {
                rgWrap.check(R.id.rbExpired);
                if(visit.flg_editable ==1)
                {
                    ibRight.setVisibility(View.VISIBLE);
                }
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 100, this refreshes the second page only when it is a
        // VisitProjectHistoryFragment. The result is then passed on to super.
        if (requestCode == 100) {
            BaseFragment f = listFragment.get(1);
            if(f instanceof VisitProjectHistoryFragment)
            {
                ((VisitProjectHistoryFragment)f).refresh();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Serves pages straight from listFragment, so the page count equals the list size (two here).
     * getItem returns the same instances each time rather than new ones.
     */
    class ListPagerAdapter extends FragmentPagerAdapter {
        public ListPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            return listFragment.get(position);
        }
        @Override
        public int getCount() {
            return listFragment.size();
        }
    }
}
