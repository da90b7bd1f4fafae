/*
 * Lets the user write a reply to a topic, with text of 10 to 140 characters and images from the
 * camera or the gallery, and posts it. Before the camera or picker starts, each picture gets a new
 * numbered path under Constant.TOPIC_DIR, held in mFileTemp. onActivityResult fills that file, and
 * showPicture shrinks it in the background before adding a thumbnail cell and the path to
 * imageLists. Tapping a thumbnail opens ViewTopicImageActivity, whose returned list replaces
 * imageLists and rebuilds the cells. mFileTemp and index are saved across recreation so a pending
 * capture still lands in a known file.
 */
package com.welrorio.www.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.TopicBean;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.CustomDialog;
import com.talvevio.custom.CustomMenu;
import com.talvevio.custom.RowLayout;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.FileUtils;
import com.talvevio.utils.ImageViewUtils;
import com.talvevio.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 
 * Compose topic reply page
 * 
 */
public class TopicReplyEditActivity extends BaseActivity {
	
	/**
	 * Request codes that tell the results apart in onActivityResult.
	 */
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x02;
	public static final int REQUEST_CODE_GALLERY = 0x01;
	public static final int REQUEST_CODE_VIEW_TOPIC_IMAGE = 8738;

    private TopicBean		topicBean;
    private EditText        etContent;  
    private TextView        tvCount;  
    /**
     * Image paths in the order their cells appear; sent as the reply's files and handed to the
     * image viewer.
     */
    private ArrayList<String> imageLists = new ArrayList<String>();
    private ImageButton 	ibtnAddImage;
    private RowLayout		layoutImageWrap;
    /**
     * Number put into each image file name; it is advanced per menu selection, so pictures get
     * topic_image_0.jpg, topic_image_1.jpg and so on, and it is saved so a recreated page does not
     * reuse a name.
     */
    private int				index = 0;
    /**
     * Path pattern relative to app storage; FileUtils.getFullPath turns the formatted name into a
     * full path.
     */
    private static final String IMAGE_FILE_PREFIX = Constant.TOPIC_DIR + "topic_image_%d.jpg";
	private File 			mFileTemp = null;	// Temp file to get content from image

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_reply_edit);
        // Topic passed in the "topic" extra; its id is sent with the reply.
        topicBean			= TopicBean.getBean(getIntent().getStringExtra("topic"));
        etContent           = (EditText)findViewById(R.id.etContent);
        tvCount           	= (TextView)findViewById(R.id.tvCount);
        initActivityHeader(this, R.string.topic_reply_edit_title, R.drawable.icon_back, 0);
        setActionHeader(this, R.string.topic_reply_send);
        layoutImageWrap		= (RowLayout)findViewById(R.id.layoutImageWrap);
        ibtnAddImage		= (ImageButton)findViewById(R.id.ibtnAddImage);
        // Restores the pending target file and the name counter after the page was recreated, for
        // example while the camera was in front.
        if (savedInstanceState != null) {
        	mFileTemp = (File) savedInstanceState.getSerializable("file_temp");
        	index = savedInstanceState.getInt("index");
        }

        // Runs once before the watcher is added so the counter shows 140 minus any text already
        // present.
        setCount();
		etContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
	              setCount();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		ibtnAddImage.setOnClickListener(viewClickListener);
		
		// Removes image files left in TOPIC_DIR by an earlier session, on a background thread. A
		// recreated page keeps them, as the camera or gallery may be writing to mFileTemp there.
		if (savedInstanceState == null)
			clearTopicImages();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The camera writes to this file while the page may be gone, so the path must come back
    	// for onActivityResult to read it.
    	outState.putSerializable("file_temp", mFileTemp);
    	outState.putInt("index", index);
    }

    private void clearTopicImages(){
    	new AsyncTask<String, String, String>(){

			@Override
			protected String doInBackground(String... params) {
				// Deletes the whole directory, so any images already picked for this reply are
				// removed as well.
				FileUtils.deleteDirectory(new File(FileUtils.getFullPath(TopicReplyEditActivity.this, Constant.TOPIC_DIR)));
				return null;
			}
        	
        }.execute("");
    }
    
    /**
     * Clear image buttons and add them again
     */
    private void reloadImageWrapLayout(){
    	// Cells are always inserted before the last child, the add button, so removing indices
    	// len-2 down to 0 clears only thumbnails; going downward keeps the remaining indices
    	// valid.
    	int len = layoutImageWrap.getChildCount();
    	
    	for(int i = len - 2; i >= 0; i--)
    		layoutImageWrap.removeViewAt(i);
    	
    	for(String filePath: imageLists){
    		addImageCell(filePath);
    	}
    }
    
    private void addImageCell(String filePath){
		ImageView ivCell = new ImageView(this);
    	// Copies the add button's layout params so each thumbnail is the same size, and decodes
    	// the image at the button's measured width.
    	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ibtnAddImage.getLayoutParams());
    	
    	ivCell.setLayoutParams(params);
    	ivCell.setTag(filePath);	// Set path to image view tag for further operations
    	ivCell.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	
    	ImageViewUtils.setImageViewWithPath(this, filePath, ivCell, ibtnAddImage.getMeasuredWidth());
		// Inserts at getChildCount()-1 so the add button stays last.
		layoutImageWrap.addView(ivCell, layoutImageWrap.getChildCount() - 1);
		ivCell.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getTag() != null){
					Intent i = new Intent(TopicReplyEditActivity.this, ViewTopicImageActivity.class);
					i.putExtra("images", imageLists);
					// The tag holds the path, so its position in imageLists tells the viewer which
					// image to open first.
					i.putExtra("index", imageLists.indexOf(v.getTag()));
					startActivityForResult(i, REQUEST_CODE_VIEW_TOPIC_IMAGE);
			        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				}
			}
		});
    }
    
    private View.OnClickListener viewClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.ibtnAddImage:
				AndroidUtils.hideKeyboard(TopicReplyEditActivity.this);
				showPictureMenu();
				break;
			}
		}
    	
    };
    
	/**
	 * Show menu to take new picture or select one
	 */
	private void showPictureMenu(){
		// Keys 0 and 1 are the selection values handled in the switch below.
		HashMap<Integer, String> menuItems = new HashMap<Integer, String>();
		menuItems.put(0, getResources().getString(R.string.take_picture));
		menuItems.put(1, getResources().getString(R.string.select_local_picture));
        CustomMenu.show(this, menuItems, new CustomMenu.OnMenuItemSelectedListener() {
			
			@Override
			public void MenuItemSelectedEvent(Integer selection) {
				switch(selection){
				case 0:
					// Post-increment uses the current index for this file, then advances it for
					// the next one.
					mFileTemp = new File(FileUtils.getFullPath(TopicReplyEditActivity.this, 
							String.format(IMAGE_FILE_PREFIX, index++)));
					takePicture();
					break;
				case 1:
					mFileTemp = new File(FileUtils.getFullPath(TopicReplyEditActivity.this, 
							String.format(IMAGE_FILE_PREFIX, index++)));
					openGallery();
					break;
				}
			}
		});
	}
	
	/**
	 * Use system camera to take new picture
	 */
	private void takePicture(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// Passing the file URI as EXTRA_OUTPUT makes the camera write the full image into
			// mFileTemp, which is why the take-picture result only needs to call showPicture.
			Uri mImageCaptureUri = Uri.fromFile(mFileTemp);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("return-data", false);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
	        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			
			Log.d("welrorio", "cannot take picture", e);
		}
	}
	
	/**
	 * Read image from local album
	 */
	private void openGallery(){
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_GALLERY:
			if (resultCode == RESULT_OK) {
				try {
					// The picker returns a content URI; its bytes are copied into mFileTemp so the
					// rest of the flow works on a local file path, as with the camera.
					InputStream inputStream = getContentResolver().openInputStream(data.getData());

					FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
					StringUtils.copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();
					
					showPicture();
				} catch (Exception e) {
					e.printStackTrace();
					
					Log.e("welrorio", "Error while creating temp file", e);
				}
			}

			break;
		case REQUEST_CODE_TAKE_PICTURE:
			if (resultCode == RESULT_OK) {
				showPicture();
			}
			break;
		case REQUEST_CODE_VIEW_TOPIC_IMAGE:
			// Result code 1 means the viewer returns a changed list; any other code leaves the
			// images as they are.
			if (resultCode == 1){
				imageLists = data.getStringArrayListExtra("images");
				reloadImageWrapLayout();
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	/**
	 * Scales and compresses the temp image in background, then adds it to the image list.
	 */
	private void showPicture(){
		final File file = mFileTemp;	// mFileTemp may be taken for the next picture before this one is done
		new AsyncTask<String, String, String>(){

			@Override
			protected String doInBackground(String... params) {
				// Decodes with a target size of 640, then overwrites the same file with the
				// compressed image.
				Bitmap bmp = FileUtils.getBitmapExactImage(TopicReplyEditActivity.this, file.getPath(), 640);
				FileUtils.compressImage(bmp, file.getPath());

				return "";
			}

            @Override
            protected void onPostExecute(String result){
            	// Runs on the UI thread after compression, so cells and list grow in the order the
            	// pictures finish.
            	addImageCell(file.getPath());
        		imageLists.add(file.getPath());
            }
			
		}.execute("");
	}
    
	@Override
	public void leftHeaderIconClick(){
		// Back icon asks for confirmation: continuing only closes the dialog, giving up deletes
		// the image directory and closes the page.
		new CustomDialog.Builder(this)
		.setTitle(R.string.prompt)
		.setMessage(R.string.topic_reply_in_process)
        .setPositiveButton(R.string.continue_do, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .setNegativeButton(R.string.give_up, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
				clearTopicImages();
                finishNow();
                overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
            }
        })
        .create()
        .show();
	}
	
	@Override
	public void actionHeaderClick(){
		super.actionHeaderClick();

		final String strContent  = etContent.getText().toString();
		
		// Accepted lengths are 10 to 140 inclusive; the upper bound matches the 140 used by
		// setCount.
		if(strContent.length() < 10){
			Toast.makeText(this, R.string.topic_reply_content_not_empty, Toast.LENGTH_SHORT).show();
			return ;
		}
		
		if(strContent.length() > 140){
			Toast.makeText(this, R.string.topic_reply_content_long, Toast.LENGTH_SHORT).show();
			return ;
		}

		// On success returns result code 1 with the "addon" JSON as a string to the caller; on
		// failure shows the server's detail message and stays open.
		new Ajax(this, "data/createTopicReply"){

			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				Toast.makeText(TopicReplyEditActivity.this, R.string.topic_reply_success, Toast.LENGTH_SHORT).show();

				Intent i = new Intent();
				i.putExtra("addon", jsonData.addon.toString());
				setResult(1, i);
				finishNow();
			}
            
            @Override
            public void onFailure(JsonData jsonData) throws JSONException{
            	Toast.makeText(TopicReplyEditActivity.this, jsonData.detail, Toast.LENGTH_SHORT).show();
            }	
			
		}.addParam("topic_id", topicBean.id)
		.addParam("topic_reply_content", strContent)
		.addFileArrayParam("topic_reply_image", imageLists)
		.post();

	}

    /**
     * Rest characters left counter
     */
    private void setCount() {
        // Goes negative past the limit, for example 150 characters gives -10.
        int count = 140 - etContent.getText().toString().length();
        String msg = getResources().getString(
                R.string.topic_reply_edit_count, count);
        
        // Enlarges the first place the number text appears in the formatted message, such as
        // "-10", by a factor of 1.1.
        int i = msg.indexOf("" + count);
        Spannable textSpan = new SpannableString(msg);
        textSpan.setSpan(
                new RelativeSizeSpan(1.1f), i, i
                        + ("" + count).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvCount.setText(textSpan);
    }
}
