/*
 * Lets the user pick score types with checkboxes, each mapped to a code string from "1" to "9". It
 * reads the current selection from the "filter" extra and returns the new one in the "filter"
 * extra with result code 1. The boxes form an "In" group and an "Out" group, and each group has an
 * "all" box that the shared click listener keeps in step with its members. Confirming in the
 * header rebuilds the list from the checked boxes. "View all" returns all nine codes whatever is
 * checked.
 */
package com.welrorio.www.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;

import java.util.ArrayList;

public class ScoreHistoryFilterActivity extends BaseActivity {
	/**
	 * The two *All boxes carry no code of their own; they only set or reflect the boxes of their
	 * group.
	 */
	private CheckBox cbInAll, cbInReasonForTrain, cbInReasonForExam, cbInReasonForSurvey, cbInReasonForLogin;
	private CheckBox cbInReasonForOrderCancel, cbInReasonForScoreAdjust, cbOutAll, cbOutReasonForLottery;
	private CheckBox cbOutReasonForOrder, cbOutReasonForScoreAdjust;
	private Button btnViewAll;
	/**
	 * Filled from the intent by initFilter, then cleared and rebuilt by actionHeaderClick or the
	 * "view all" button before backFilter returns it.
	 */
	private ArrayList<String> listFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score_history_filter);
		cbInAll = (CheckBox) findViewById(R.id.cbInAll);
		cbInReasonForTrain = (CheckBox) findViewById(R.id.cbInReasonForTrain);
		cbInReasonForExam = (CheckBox) findViewById(R.id.cbInReasonForExam);
		cbInReasonForSurvey = (CheckBox) findViewById(R.id.cbInReasonForSurvey);
		cbInReasonForLogin = (CheckBox) findViewById(R.id.cbInReasonForLogin);
		cbInReasonForOrderCancel = (CheckBox) findViewById(R.id.cbInReasonForOrderCancel);
		cbInReasonForScoreAdjust = (CheckBox) findViewById(R.id.cbInReasonForScoreAdjust);
		cbOutAll = (CheckBox) findViewById(R.id.cbOutAll);
		cbOutReasonForLottery = (CheckBox) findViewById(R.id.cbOutReasonForLottery);
		cbOutReasonForOrder = (CheckBox) findViewById(R.id.cbOutReasonForOrder);
		cbOutReasonForScoreAdjust = (CheckBox) findViewById(R.id.cbOutReasonForScoreAdjust);
		btnViewAll = (Button) findViewById(R.id.btnViewAll);

		// Every box and the button share one listener, which dispatches on the view id.
		cbInAll.setOnClickListener(viewClickListener);
		cbInReasonForTrain.setOnClickListener(viewClickListener);
		cbInReasonForExam.setOnClickListener(viewClickListener);
		cbInReasonForSurvey.setOnClickListener(viewClickListener);
		cbInReasonForLogin.setOnClickListener(viewClickListener);
		cbInReasonForOrderCancel.setOnClickListener(viewClickListener);
		cbInReasonForScoreAdjust.setOnClickListener(viewClickListener);
		cbOutAll.setOnClickListener(viewClickListener);
		cbOutReasonForLottery.setOnClickListener(viewClickListener);
		cbOutReasonForOrder.setOnClickListener(viewClickListener);
		cbOutReasonForScoreAdjust.setOnClickListener(viewClickListener);
		btnViewAll.setOnClickListener(viewClickListener);
		// setChecked does not fire OnClickListener, so initFilter has to set the "all" boxes
		// itself instead of relying on the listener.
		initFilter();

		initActivityHeader(this, R.string.score_history_filter_title, R.drawable.icon_back, 0);
		setActionHeader(this, R.string.confirm);
	}

	private void initFilter() {
		listFilter = getIntent().getStringArrayListExtra("filter");
		// A missing extra means no box starts checked. Codes outside "1" to "9" are ignored, and a
		// repeated code just checks the same box again.
		if(listFilter == null)
			listFilter = new ArrayList<String>();
		for (String filter : listFilter) {
			if (filter.equals("1")) 
				cbInReasonForTrain.setChecked(true);
			else if (filter.equals("2"))
				cbInReasonForExam.setChecked(true);
			else if (filter.equals("3"))
				cbInReasonForSurvey.setChecked(true);
			else if (filter.equals("4"))
				cbOutReasonForLottery.setChecked(true);
			else if (filter.equals("5"))
				cbOutReasonForOrder.setChecked(true);
			else if (filter.equals("6"))
				cbInReasonForOrderCancel.setChecked(true);
			else if (filter.equals("7"))
				cbInReasonForLogin.setChecked(true);
			else if (filter.equals("8"))
				cbInReasonForScoreAdjust.setChecked(true);
			else if (filter.equals("9"))
				cbOutReasonForScoreAdjust.setChecked(true);
		}
		// For example, a filter of 1, 2, 3, 6, 7 and 8 checks all six In boxes, so cbInAll starts
		// checked as well.
		if (cbInReasonForExam.isChecked() && cbInReasonForTrain.isChecked() && cbInReasonForSurvey.isChecked()
				&& cbInReasonForLogin.isChecked() && cbInReasonForOrderCancel.isChecked()
				&& cbInReasonForScoreAdjust.isChecked()) {
			cbInAll.setChecked(true);
		} 
		if (cbOutReasonForLottery.isChecked() && cbOutReasonForOrder.isChecked() && cbOutReasonForScoreAdjust.isChecked()) { 
			cbOutAll.setChecked(true);
		}
	}

	/**
	 * Codes are appended in numeric order from 1 to 9, so In and Out codes are interleaved. If
	 * nothing is checked, an empty list is returned.
	 */
	public void actionHeaderClick() {
		listFilter.clear();
		if (cbInReasonForTrain.isChecked()) {
			listFilter.add("1");
		}
		if (cbInReasonForExam.isChecked()) {
			listFilter.add("2");
		}
		if (cbInReasonForSurvey.isChecked()) {
			listFilter.add("3");
		}
		if (cbOutReasonForLottery.isChecked()) {
			listFilter.add("4");
		}
		if (cbOutReasonForOrder.isChecked()) {
			listFilter.add("5");
		}
		if (cbInReasonForOrderCancel.isChecked()) {
			listFilter.add("6");
		}
		if (cbInReasonForLogin.isChecked()) {
			listFilter.add("7");
		}
		if (cbInReasonForScoreAdjust.isChecked()) {
			listFilter.add("8");
		}
		if (cbOutReasonForScoreAdjust.isChecked()) { 
			listFilter.add("9");
		}
		backFilter();
	};

	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// btnViewAll is not a CheckBox, so checked stays false for it and goes unused in its
			// branch.
			boolean checked = false;
			if (v instanceof CheckBox) {
				checked = ((CheckBox) v).isChecked();
			}
			switch (v.getId()) {
			// The click has already toggled cbInAll, so its new state is copied to all six In
			// boxes.
			case R.id.cbInAll:
				cbInReasonForTrain.setChecked(checked);
				cbInReasonForExam.setChecked(checked);
				cbInReasonForSurvey.setChecked(checked);
				cbInReasonForLogin.setChecked(checked);
				cbInReasonForOrderCancel.setChecked(checked);
				cbInReasonForScoreAdjust.setChecked(checked);
				break;
			case R.id.cbInReasonForTrain:
			case R.id.cbInReasonForExam:
			case R.id.cbInReasonForSurvey:
			case R.id.cbInReasonForLogin:
			case R.id.cbInReasonForOrderCancel:
			case R.id.cbInReasonForScoreAdjust:
				// After any In box changes, cbInAll shows whether all six are now checked, so
				// unchecking one member also unchecks cbInAll.
				if (cbInReasonForExam.isChecked() && cbInReasonForTrain.isChecked()
						&& cbInReasonForSurvey.isChecked() && cbInReasonForLogin.isChecked()
						&& cbInReasonForOrderCancel.isChecked() && cbInReasonForScoreAdjust.isChecked()) {
					cbInAll.setChecked(true);
				} else {
					cbInAll.setChecked(false);
				}
				break;
			case R.id.cbOutAll:
				// Same as the In group: cbOutAll's new state is copied to its three members.
				cbOutReasonForLottery.setChecked(checked);
				cbOutReasonForOrder.setChecked(checked);
				cbOutReasonForScoreAdjust.setChecked(checked);
				break;
			case R.id.cbOutReasonForLottery:
			case R.id.cbOutReasonForOrder:
			case R.id.cbOutReasonForScoreAdjust:
				if (cbOutReasonForLottery.isChecked() && cbOutReasonForOrder.isChecked()
						&& cbOutReasonForScoreAdjust.isChecked()) {
					cbOutAll.setChecked(true);
				} else {
					cbOutAll.setChecked(false);
				}
				break;
			case R.id.btnViewAll:
				listFilter.clear();
				// All nine codes are returned whatever the boxes show.
				for (int i = 1; i <= 9; i++) {
					listFilter.add(i + "");
				}
				backFilter();
				break;
			}
		}
	};

	private void backFilter() {
		Intent i = new Intent();
		i.putExtra("filter", listFilter);
		// Result code 1 is the value ScoreHistoryActivity checks before applying the filter.
		setResult(1, i);
		finishNow();
	}
}
