/*
 * Checks for a newer app build by downloading a version text from versionUrl, parsing a number
 * from it and comparing that number with the installed version code. When the remote number is
 * higher, it reports GET_VERSION_UPDATE and shows a confirm dialog; confirming downloads the
 * package from apkUrl under apkName and passes it to the installer. Otherwise it reports
 * GET_VERSION_NOT_UPDATE, or GET_VERSION_FAILURE if the download fails, through onGetVersion,
 * which subclasses override.
 */
package com.talvevio.helper;

import android.content.Context;
import android.content.DialogInterface;

import com.jalrito.www.R;
import com.talvevio.custom.CustomDialog;
import com.talvevio.http.DownloadFile;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.StringUtils;

public class DetectAppVersion {
	
	/**
	 * Status codes passed to onGetVersion.
	 */
	public static final int GET_VERSION_FAILURE = -1;
	public static final int GET_VERSION_NOT_UPDATE = 0;
	public static final int GET_VERSION_UPDATE = 1;
	
	private String versionUrl = "https://updates.example/apk/version";
	private String apkUrl = "https://updates.example/apk/appupdate.apk";
	private String apkName = "appupdate.apk";
	private Context context;

	public DetectAppVersion(Context context) {
		super();
		this.context = context;
	}
	
	public DetectAppVersion(Context context,String versionUrl,String apkUrl,String apkName) {
		super();
		this.context = context;
		this.versionUrl = versionUrl;
		this.apkUrl = apkUrl;
		this.apkName = apkName;
	}

	public void start(){
		DownloadFile df = new DownloadFile(context, versionUrl){
			@Override
			protected void onSuccess(String result, String path) {
				super.onSuccess(result, path);
				// Stays 0 if parsing throws, so an unreadable response is reported as no update
				// rather than as a failure.
				int version=0;
				try {
					version = StringUtils.getNum(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Example: a remote 12 against an installed 11 offers the update, while 11 against
				// 11 reports no update.
				if(version>AndroidUtils.getAppVersionCode(context)){
					onGetVersion(GET_VERSION_UPDATE);
					
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							DownloadFile df = new DownloadFile(context, apkUrl, apkName) {
								
								@Override
								protected void onSuccess(String result, String path) {
									super.onSuccess(result, path);
									// Installs from the download's directory using the same
									// apkName the file was saved under.
									AndroidUtils.installApp(context, getDir(), apkName);
								}
							};
							df.start();
						}
					};
					
					CustomDialog.Builder builder = new CustomDialog
							.Builder(context).setTitle(R.string.prompt)
							.setMessage(R.string.update_version_msg)
							.setPositiveButton(R.string.confirm, listener)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					// onGetVersion has already been called by this point, so the callback does not
					// wait for the user's choice.
					builder.create().show();
				}else{
					onGetVersion(GET_VERSION_NOT_UPDATE);
				}
			}

			@Override
			protected void onFailure(String result) {
				super.onFailure(result);
				onGetVersion(GET_VERSION_FAILURE);
			}
			
		};
		df.start(false);
	}
	
	
	/**
	 * Empty hook; override it to react to the status codes above.
	 */
	protected void onGetVersion(int status){
		
	}
	
	protected void onDoUpdate(boolean update){
		
	}
	

}
