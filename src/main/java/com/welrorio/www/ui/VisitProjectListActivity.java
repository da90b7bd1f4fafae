/*
 * Screen that lists a client's projects for a visit in an editable ProjectListFragment and lets
 * the user create a new project. The header's right icon is always shown and always opens a
 * dialog. That dialog posts "data/createProject" with the client id and the entered name and
 * description, and on success refreshes the list.
 */
package com.welrorio.www.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.EditText;
import android.widget.Toast;

import com.welrorio.www.fragment.ProjectListFragment;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;
import com.talvevio.custom.CustomDialog;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.validator.FormValidator;

import org.json.JSONException;

public class VisitProjectListActivity extends BaseFragmentActivity{
	private int visitId;
	private int keyPersonId;
	private int clientId;
	private ProjectListFragment projectListFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_keyperson_edit);
		
		// Each missing extra defaults to 0.
		this.visitId = this.getIntent().getIntExtra("visit_id", 0);
		this.keyPersonId = this.getIntent().getIntExtra("keyperson_id", 0);
		this.clientId = this.getIntent().getIntExtra("client_id", 0);
		
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		projectListFragment = ProjectListFragment.getInstance(
				this.clientId
				,this.visitId);
		// Set before the commit, so the fragment has the flag when it is attached.
		projectListFragment.flgEditable = true;
		
		fragmentTransaction.replace(R.id.flContent, projectListFragment);
		fragmentTransaction.commit();
		
		// The right icon is passed unconditionally, so each click reaches rightHeaderIconClick.
		BaseActivity.initActivityHeader(this
				,R.string.visit_project_select_title
				,R.drawable.icon_back
				,R.drawable.icon_project_add
				);
	}

	@Override
	public void rightHeaderIconClick() {
		showCreateProjectDialog();
	}
	
	private CustomDialog createDialog;
	private EditText etName;
	private EditText etDesc;
	
	/**
	 * The dialog is created once and kept. The two fields are emptied on every call, so each
	 * showing starts blank.
	 */
	private void showCreateProjectDialog() {
		if ( null == createDialog ) {
			createDialog = new CustomDialog.Builder(this)
					.setTitle(R.string.create_project_title)
					.setContentView(R.layout.layout_project_edit)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, int which) {
									// Name is checked before description. If either is empty the
									// click returns and nothing is posted.
									if ( !FormValidator.notEmptyValidator(VisitProjectListActivity.this, etName) ) {
										return;
									}
									
									if ( !FormValidator.notEmptyValidator(VisitProjectListActivity.this, etDesc) ) {
										return;
									}
									
									// Turned off before the request so a second tap cannot send
									// another create while this one is pending; onComplete turns
									// it back on.
									createDialog.findViewById(R.id.positiveButton).setEnabled(false);
									
									new Ajax(VisitProjectListActivity.this, "data/createProject") {
												
												@Override
												public void onSuccess(JsonData jsonData)
														throws JSONException {
													
													
													Toast.makeText(
															VisitProjectListActivity.this, 
															R.string.create_success, 
															Toast.LENGTH_SHORT
															).show();
													
													// The dialog closes only on success. On failure it
													// stays open with the entered text, after a toast.
													dialog.dismiss();
													
													projectListFragment.refresh();
												}
												
												public void onFailure(JsonData jsonData) 
														throws JSONException {
													Toast.makeText(
															VisitProjectListActivity.this, 
															R.string.create_failure, 
															Toast.LENGTH_SHORT).show();
												};
												
												@Override
												public void onComplete() {
													createDialog.findViewById(R.id.positiveButton).setEnabled(true);
												}
											}.addParam("client_id", ""+VisitProjectListActivity.this.clientId)
									         .addParam("project_name", etName.getText().toString())
									       	 .addParam("project_desc", etDesc.getText().toString())
											 .post(); 
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
			
			etName = (EditText)createDialog.findViewById(R.id.etName);
			etDesc = (EditText)createDialog.findViewById(R.id.etDesc);
		}
		
		// Done outside the build block so it also applies on later showings.
		etName.setText("");
		etDesc.setText("");
		
		createDialog.show();
	}
}
