/*
 * Screen that lists the project-history entries of one visit and one project, shown through
 * VisitProjectHistoryFragment. It can post one new entry. The isAdded flag and the header's right
 * button work together. When the screen starts with flg_editable, or after
 * setProjectHistoryAddable, the button opens a dialog that sends "data/editProjectHistory". A
 * successful save refreshes the fragment, then clears the flag and hides the button until
 * setProjectHistoryAddable is called again.
 */
package com.welrorio.www.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welrorio.www.fragment.VisitProjectHistoryFragment;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;
import com.talvevio.custom.CustomDialog;
import com.talvevio.helper.InputFilterMinMax;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.validator.FormValidator;

import org.json.JSONException;

public class VisitProjectHistoryActivity extends BaseFragmentActivity {
	private int visitId;
	private int projectId;
	private VisitProjectHistoryFragment visitProjectHistoryFragment;
	private boolean isAdded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_keyperson_edit);
		
		// Missing extras default to 0 for both ids and false for the flag.
		this.visitId = this.getIntent().getIntExtra("visit_id", 0);
		this.projectId = this.getIntent().getIntExtra("project_id", 0);
		this.isAdded = this.getIntent().getBooleanExtra("flg_editable", false);
		
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		visitProjectHistoryFragment = VisitProjectHistoryFragment.getInstance(this.visitId, this.projectId, 1);
				
		fragmentTransaction.replace(R.id.flContent, visitProjectHistoryFragment);
		fragmentTransaction.commit();
		
		// The right icon is drawn only when the flag is set; 0 is passed when it is not.
		BaseActivity.initActivityHeader(this
				,R.string.visit_project_history_title
				,R.drawable.icon_back
				,this.isAdded ? R.drawable.icon_add : 0
				);
		
		// Looked up after initActivityHeader so the header views exist; setProjectHistoryAddable
		// relies on this having run.
		ibtnRight = (ImageButton)this.findViewById(R.id.ibRightHeader);
	}
	
	private ImageButton ibtnRight;
	
	private CustomDialog projectHistoryDialog;
	private EditText etProcess;
	private EditText etProcessDesc;
	private EditText etPrice;
	private EditText etDemand;
	
	/**
	 * The dialog and its four fields are built on the first call and reused afterwards. The fields
	 * are not cleared here, so their text stays between showings.
	 */
	private void buildVisitProjectHistoryDialog() {
		if ( null == projectHistoryDialog ) {
			projectHistoryDialog = 
					new CustomDialog.Builder(this)
					.setTitle(R.string.project_history_list)
					.setContentView(R.layout.layout_edit_project_history)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, int which) {
									
									// Checks run in this order: progress, price, demand,
									// description. The first empty one stops the click before
									// anything is sent.
									if ( !FormValidator.notEmptyValidator(VisitProjectHistoryActivity.this, etProcess) ) {
										return;
									}
									
									if ( !FormValidator.notEmptyValidator(VisitProjectHistoryActivity.this, etPrice) ) {
										return;
									}
									
									if ( !FormValidator.notEmptyValidator(VisitProjectHistoryActivity.this, etDemand) ) {
										return;
									}
									
									if ( !FormValidator.notEmptyValidator(VisitProjectHistoryActivity.this, etProcessDesc) ) {
										return;
									}
									
									new Ajax(VisitProjectHistoryActivity.this, "data/editProjectHistory") {

											@Override
											public void onSuccess(JsonData jsonData)
													throws JSONException {
												
												Toast.makeText(
														VisitProjectHistoryActivity.this, 
														R.string.save_success, 
														Toast.LENGTH_SHORT
														).show();
												
												// The outer dialog parameter is final so this
												// callback can close it when the response arrives.
												dialog.dismiss();
												visitProjectHistoryFragment.refresh();
												
												// Together with hiding the button, this lets only
												// one entry be added per grant. A header click after
												// this does nothing.
												isAdded = false;
												ibtnRight.setVisibility(View.GONE);
											}
											
									}.addParam("project_history_id", "0")
									 .addParam("project_id", ""+projectId)
							         .addParam("client_visit_id", ""+visitId)
							       	 .addParam("project_demand", etDemand.getText().toString())
							       	 .addParam("business_price", etPrice.getText().toString())
							       	 .addParam("project_progress_desc", etProcessDesc.getText().toString())
									 .addParam("project_progress", etProcess.getText().toString())
									 .post(); 
									
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).create();
			
			etProcess = (EditText)projectHistoryDialog.findViewById(R.id.etProcess);
			etPrice = (EditText)projectHistoryDialog.findViewById(R.id.etPrice);
			etDemand = (EditText)projectHistoryDialog.findViewById(R.id.etDemand);
			etProcessDesc = (EditText)projectHistoryDialog.findViewById(R.id.etProcessDesc);
			// Only the progress field is given this filter, with bounds 0 and 100.
			etProcess.setFilters(new InputFilter[]{new InputFilterMinMax(0, 100)});
		}
		
		projectHistoryDialog.show();
	}
	
	@Override
	public void rightHeaderIconClick() {
		// Checked again here, so a click while the flag is false does not open the dialog.
		if ( this.isAdded )
			buildVisitProjectHistoryDialog();
	}
	
	/**
	 * Expects onCreate to have assigned ibtnRight first.
	 */
	public void setProjectHistoryAddable() {
		this.isAdded = true;
		ibtnRight.setVisibility(View.VISIBLE);
	}
}
