/*
 * A three-step region picker dialog that walks through province, city and district pages held in a
 * ViewFlipper, with each page a LinearLayoutForListViewAboutRegion fed from the tree in
 * BaseApplication.areaBean, where a DistrictBean's children are the next level down. Builder owns
 * all shared state: the page now shown, the chosen row in each of the three lists, and the views
 * found in create(). Row clicks record a row, rebuild the deeper lists and move forward one page.
 * The next button on the last page writes districtId and regionText into the dialog, resets to the
 * first page and calls finishListener. initValues must be called before create() to take effect,
 * and create() must run before any listener fires because the listeners use views it assigns.
 */
package com.talvevio.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.bean.AreaBean.DistrictBean;
import com.talvevio.custom.LinearLayoutForListViewAboutRegion.RegionAdaper;

import java.util.ArrayList;

public class CustomRegionDialog extends Dialog {

    public CustomRegionDialog(Context context) {
        super(context);
    }

    public CustomRegionDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Starts as "-1" and create() sets it back to "-1". It is replaced on confirm, or by dId in
     * create() when the preselected province and city are both found.
     */
    public String districtId = "-1";
    public String regionText = "";

    /**
     * Scrolls every page from index through page 2 back to the top, so a page reached after a new
     * higher-level choice never opens at an old scroll offset. For index 1 that means the city and
     * district pages. The cast assumes the flipper holds at least three children and that each one
     * is a ScrollView.
     */
    static void resetScroll(ViewFlipper flipper, int index) {
        for (int i = index; i < 3; ++i) {
            ScrollView sv = (ScrollView) flipper.getChildAt(i);

            sv.fullScroll(ScrollView.FOCUS_UP);
            sv.pageScroll(ScrollView.FOCUS_UP);
        }
    }

    public static class Builder {
        Context context;
        private String positiveButtonText;
        private String negativeButtonText;
        private String title;
        private DialogInterface.OnClickListener closeButtonClickListener;

        Button btnPrev, btnNext;
        DialogInterface.OnClickListener finishListener;
        ViewFlipper flipper;
        LinearLayoutForListViewAboutRegion lvProvince;
        LinearLayoutForListViewAboutRegion lvCity;
        LinearLayoutForListViewAboutRegion lvDistrict;
        String pId;
        String cId;
        String dId;
        /**
         * index is the flipper page now shown (0 province, 1 city, 2 district). pIndex, cIndex and
         * dIndex are the chosen rows in the three lists, which the confirm branch of the next
         * button reads.
         */
        int index = 0;
        int pIndex = 0;
        int cIndex = 0;
        int dIndex = 0;


        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }



        public Builder setFinishListener(
                DialogInterface.OnClickListener listener) {
            this.finishListener = listener;
            return this;
        }

        /**
         * These ids are only read by create(), so this must be called first. A null pId skips
         * preselection and opens on the first province and its first city.
         */
        public Builder initValues(String pId, String cId, String dId) {
            this.pId = pId;
            this.cId = cId;
            this.dId = dId;

            return this;
        }

        /**
         * The tag read here is the row position that fillLinearLayout stores on every row.
         * Choosing a province resets city and district to row 0. The city list is rebuilt from
         * that province and the district list from its first city, which fails if the province has
         * no cities. showNext moves one page forward from whatever is shown, and that is page 0
         * since the province list only shows there.
         */
        View.OnClickListener provinceViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pIndex = (Integer) v.getTag();
                cIndex = 0;
                dIndex = 0;

                lvProvince.selectRow(pIndex);
                RegionAdaper provinceAdapter = (RegionAdaper) lvProvince.adapter;
                DistrictBean district = provinceAdapter.listItems.get(pIndex);

                lvCity.setAdapter(new RegionAdaper(context, district.children));
                lvDistrict.setAdapter(new RegionAdaper(context,
                        district.children.get(0).children));

                flipper.setInAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.slide_in_right));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(context,
                        android.R.anim.fade_out));
                index = 1;
                flipper.showNext();
                btnPrev.setVisibility(View.VISIBLE);

                // With index 1 this resets both the city and district pages.
                resetScroll(flipper, index);
            }
        };

        /**
         * A city choice resets the district to row 0 and rebuilds the district list from the
         * city's children. It then moves to page 2 and relabels the next button as confirm,
         * because the next press there ends the dialog.
         */
        View.OnClickListener cityViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cIndex = (Integer) v.getTag();
                dIndex = 0;

                lvCity.selectRow(cIndex);
                RegionAdaper cityAdapter = (RegionAdaper) lvCity.adapter;

                DistrictBean district = cityAdapter.listItems.get(cIndex);

                lvDistrict.setAdapter(new RegionAdaper(context,
                        district.children));

                flipper.setInAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.slide_in_right));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(context,
                        android.R.anim.fade_out));
                index = 2;
                flipper.showNext();

                btnNext.setText(context.getResources().getString(
                        R.string.confirm));

                resetScroll(flipper, index);
            }
        };

        /**
         * A district click only records and marks the row. The choice is committed by the next
         * button on page 2.
         */
        View.OnClickListener districtViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dIndex = (Integer) v.getTag();
                lvDistrict.selectRow(dIndex);
            }
        };

        /**
         * Each call builds a new dialog but overwrites the builder's view fields. The shared row
         * listeners therefore act on the views of the most recent dialog created. The dialog is
         * returned without being shown.
         */
        @SuppressWarnings("deprecation")
        public CustomRegionDialog create() {

            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final CustomRegionDialog dialog = new CustomRegionDialog(context,
                    R.style.Dialog);
            dialog.districtId = "-1";

            View layout = inflater.inflate(R.layout.dialog_region, null);
            // The width comes from CustomDialog.getDialogWidth and the height wraps the content.
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    CustomDialog.getDialogWidth(context),
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            if (title != null) {
                ((TextView) layout.findViewById(R.id.title)).setText(title);
            }

            // The view with id negativeButton acts as Next and the one with id positiveButton acts
            // as Prev.
            btnNext = (Button) layout.findViewById(R.id.negativeButton);
            btnPrev = (Button) layout.findViewById(R.id.positiveButton);

            View.OnClickListener next = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Below page 2, a press advances one page without touching the lists, so they
                    // keep whatever create() or the last row click put there. Reaching page 2
                    // changes the label to confirm. On page 2 the press confirms instead.
                    if (index < 2) {
                        index++;
                        flipper.setInAnimation(AnimationUtils.loadAnimation(
                                context, R.anim.slide_in_right));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(
                                context, android.R.anim.fade_out));

                        flipper.showNext();
                        btnPrev.setVisibility(View.VISIBLE);

                        if (index == 2) {
                            btnNext.setText(context.getResources().getString(
                                    R.string.confirm));
                        } else {
                            resetScroll(flipper, index);
                        }
                    } else {
                        RegionAdaper provinceAdapter = (RegionAdaper) lvProvince.adapter;
                        RegionAdaper cityAdapter = (RegionAdaper) lvCity.adapter;
                        RegionAdaper districtAdapter = (RegionAdaper) lvDistrict.adapter;

                        // The three titles are joined with no separator, so "A", "B" and "C" give
                        // "ABC". The chosen row indexes are kept, so a reopened dialog shows the
                        // same selection.
                        dialog.districtId = districtAdapter.listItems
                                .get(dIndex).id;

                        dialog.regionText = provinceAdapter.listItems.get(pIndex).title +
                                cityAdapter.listItems.get(cIndex).title +
                                districtAdapter.listItems.get(dIndex).title;

                        // The dialog is reset to page 0 with Prev hidden before finishListener
                        // runs. setFinishListener must have been called, since the call here is
                        // unguarded.
                        dialog.dismiss();
                        index = 0;
                        btnPrev.setVisibility(View.GONE);
                        flipper.setDisplayedChild(0);
                        finishListener.onClick(dialog,
                                DialogInterface.BUTTON_POSITIVE);
                        btnNext.setText(context.getResources().getString(
                                R.string.next));
                    }
                }

            };

            // This mirrors the next button with reversed animations and does nothing on page 0.
            // Leaving page 2 back to page 1 restores the next label, and arriving at page 0 hides
            // Prev.
            View.OnClickListener prev = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index > 0) {
                        index--;
                        flipper.setInAnimation(AnimationUtils.loadAnimation(
                                context, android.R.anim.fade_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(
                                context, R.anim.slide_out_right));

                        flipper.showPrevious();
                        if (index == 0) {
                            btnPrev.setVisibility(View.GONE);
                        }
                        if (index == 1)
                            btnNext.setText(context.getResources().getString(
                                    R.string.next));
                    }
                }

            };
            btnNext.setOnClickListener(next);
            btnPrev.setOnClickListener(prev);

            // Prev starts hidden because the dialog opens on page 0.
            layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
            // Closing runs the same reset and listener call as confirm but leaves districtId and
            // regionText untouched. districtId therefore stays "-1" unless preselection set it.
            layout.findViewById(R.id.ivCloseButton).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            index = 0;
                            btnPrev.setVisibility(View.GONE);
                            flipper.setDisplayedChild(0);
                            finishListener.onClick(dialog,
                                    DialogInterface.BUTTON_POSITIVE);
                            btnNext.setText(context.getResources().getString(
                                    R.string.next));
                        }
                    });

            // These lookups can follow the listener definitions because the listeners read the
            // fields only when clicked.
            flipper = (ViewFlipper) layout.findViewById(R.id.flipper);
            lvProvince = (LinearLayoutForListViewAboutRegion) layout
                    .findViewById(R.id.lvProvince);
            lvCity = (LinearLayoutForListViewAboutRegion) layout
                    .findViewById(R.id.lvCity);
            lvDistrict = (LinearLayoutForListViewAboutRegion) layout
                    .findViewById(R.id.lvDistrict);

            // These are set before any adapter is assigned, because fillLinearLayout attaches the
            // listener only to rows it builds.
            lvProvince.setOnclickLinstener(provinceViewClickListener);
            lvCity.setOnclickLinstener(cityViewClickListener);
            lvDistrict.setOnclickLinstener(districtViewClickListener);

            // When areaBean is null, no adapter is set and all three lists stay empty.
            if (BaseApplication.areaBean != null) {
                // Preselection path. Each search loop leaves i equal to the list size when no id
                // matches, and then that level and the deeper ones start at their first rows.
                if (pId != null) {
                    ArrayList<DistrictBean> provinceList = BaseApplication.areaBean.listDistrict;
                    lvProvince.setAdapter(new RegionAdaper(context,
                            provinceList));

                    // i is declared outside the loop so that its final value survives the loop.
                    // That value is the matching row, or the list size when nothing matched.
                    int i = 0;
                    int len;

                    for (len = provinceList.size(); i < len; ++i) {
                        DistrictBean item = provinceList.get(i);
                        if (item.id.equals(pId)) {
                            lvProvince.selectRow(i);
                            break;
                        }
                    }
                    pIndex = i;

                    // For example, with 3 provinces and pId matching the second one, i is 1 and
                    // its cities are loaded. With no match i is 3 and the else branch falls back
                    // to province 0.
                    if (i < provinceList.size()) {
                        ArrayList<DistrictBean> cityList = provinceList.get(i).children;

                        lvCity.setAdapter(new RegionAdaper(context, cityList));

                        for (i = 0, len = cityList.size(); i < len; ++i) {
                            DistrictBean item = cityList.get(i);
                            if (item.id.equals(cId)) {
                                lvCity.selectRow(i);
                                break;
                            }
                        }
                        cIndex = i;

                        if (i < cityList.size()) {
                            ArrayList<DistrictBean> districtList = cityList.get(i).children;
                            lvDistrict.setAdapter(new RegionAdaper(context,
                                    districtList));

                            for (i = 0, len = districtList.size(); i < len; ++i) {
                                DistrictBean item = districtList.get(i);
                                if (item.id.equals(dId)) {
                                    lvDistrict.selectRow(i);
                                    break;
                                }
                            }

                            // districtId takes dId even when no district row matched, and in that
                            // case dIndex falls back to 0. With 5 districts and no match, i ends
                            // at 5, so dIndex becomes 0.
                            dialog.districtId = dId;
                            dIndex = i < districtList.size() ? i : 0;
                        } else {
                            // With no matching city, the first city's districts are shown and
                            // cIndex is 0. No row is explicitly selected, but a new RegionAdaper
                            // draws row 0 as checked.
                            cIndex = 0;
                            lvDistrict.setAdapter(new RegionAdaper(context,
                                    cityList.get(0).children));
                        }
                    } else {
                        // With no matching province, the first province and its first city are
                        // used. This throws if either list is empty.
                        pIndex = 0;
                        lvCity.setAdapter(new RegionAdaper(context,
                                provinceList.get(0).children));
                        lvDistrict.setAdapter(new RegionAdaper(context,
                                provinceList.get(0).children.get(0).children));
                    }
                } else {
                    // No pId means the defaults: the first province, its first city and that
                    // city's districts.
                    lvProvince.setAdapter(new RegionAdaper(context,
                            BaseApplication.areaBean.listDistrict));
                    lvCity.setAdapter(new RegionAdaper(context,
                            BaseApplication.areaBean.listDistrict.get(0).children));
                    lvDistrict.setAdapter(new RegionAdaper(context,
                            BaseApplication.areaBean.listDistrict.get(0).children
                                    .get(0).children));
                }
            }
            return dialog;
        }

    }
}
