/*
 * Receives a share's outcome, with one method each for success, failure and cancellation.
 */
package cn.sharesdk.onekeyshare;

public interface ShareResultCallback {

	public void onSuccess();
	
	public void onFailure();
	
	public void onCancel();
}
