/*
 * Photo question whose capture button launches the camera, which writes to a fixed path built from
 * the field name under Constant.FIELD_DIR. setImage crops that file on a background thread, then
 * decodes it scaled to the image view's width. getValueMap reports the path under the field name,
 * and validate requires the file to exist before running the base emptiness check. destory
 * recycles the bitmap and deletes the file in the background. initValue instead shows a remote
 * image from the first option's value.
 */
package com.talvevio.field;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.welrorio.www.base.Constant;
import com.jalrito.www.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.FileUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageField extends BaseField {
    private String fileName = "";
    private String filePath = "";
    private Bitmap bmImage = null;
    protected ImageView ivInput;
    protected Button btnCapture;

    public ImageField(Context context, JSONObject config, int index)
            throws JSONException {
        super(context, config, index);
        View wrap = AndroidUtils.getViewByLayoutId(context,
                R.layout.field_picture);

        svContent.addView(wrap);

        btnCapture = (Button) wrap.findViewById(R.id.btnTakePicture);
        ivInput = (ImageView) wrap.findViewById(R.id.ivImage);
        initActions();

        // The name comes from the first option id, so name "12" gives "12.jpg" inside the field
        // directory.
        fileName = name + ".jpg";
        filePath = FileUtils.getFullPath(context, Constant.FIELD_DIR + File.separator + fileName);
    }

    private void initActions() {
        btnCapture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // context is cast to Activity, so this field must be built with an Activity
                // context.
                AndroidUtils.startCameraActivity((Activity) context, filePath, Constant.REQUEST_CODE_FOR_CAMERA);
            }
        });
    }

    @Override
    public String getValue() {
        return fileName;
    }

    @Override
    public void setValue(JSONObject value) throws JSONException {
        // Keeps only the last path segment, so "a/b/12.jpg" becomes "12.jpg". setImage still reads
        // filePath, so fileName only decides whether loading happens and what getValue returns.
        fileName = value.optString(name, "");
        if (!fileName.equals("")) {

            fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);

        } else {
            return;
        }
        setImage();
    }

    public void setImage() {
        if (fileName.equals("")) {
            return;
        }

        // Nothing to show until a photo has been written to filePath.
        if (!new File(filePath).exists()) {
            return;
        }

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // Cropping runs off the UI thread. Decoding and display follow on the UI thread in
                // onPostExecute, using the view's measured width at that moment.
                FileUtils.cropImage(context, filePath, 500);
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                bmImage = FileUtils.getBitmapFromImage(context, filePath, ivInput.getMeasuredWidth());
                ivInput.setImageBitmap(bmImage);
            }
        }.execute("");
    }

    @Override
    public ValidateCode validate() {
        ValidateCode code = ValidateCode.NO_ERROR;
        // The file check runs even when blanks are allowed. If the file exists, the base check
        // sees filePath, which is not empty.
        boolean isExist = new File(filePath).exists();
        if (!isExist) {
            Toast.makeText(context, context.getString(R.string.not_empty_error), Toast.LENGTH_SHORT).show();
        	code = ValidateCode.ERROR_NOT_ALLOW_BLANK;
        }else {
        	code = super.validate();
		}
        return code;
    }

    public Bitmap getImageBitmap() {
        return bmImage;
    }

    @Override
    public FieldUtils.FieldType getType() {
        return FieldUtils.FieldType.IMAGE;
    }

    @Override
    public View getInputField() {
        return ivInput;
    }

    @Override
    public HashMap<String, String> getValueMap() {
        HashMap<String, String> values = new HashMap<String, String>();
        // Always holds exactly one entry, the path, even before any photo exists.
        values.put(name, filePath);
        return values;
    }

    public void releaseBitmap() {
        // Clears the view first so it no longer holds the bitmap that is recycled next.
        ivInput.setImageResource(android.R.color.transparent);
        if (bmImage != null && !bmImage.isRecycled()) {
            bmImage.recycle();
        }
    }

    @Override
    public void destory() {
        // The bitmap is recycled and dropped, and the photo file is deleted on a background
        // thread.
        if (bmImage != null && !bmImage.isRecycled()) {
            bmImage.recycle();
            bmImage = null;
        }
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                File file = new File(params[0]);
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
                return null;
            }
        }.execute(filePath);
    }

    @Override
    public void disable() {
        // Only hides the capture button; an image already shown stays visible.
        btnCapture.setVisibility(View.GONE);
    }

    @Override
    public String getTypeName() {
        return context.getString(R.string.field_type_image);
    }

    @Override
    public void initValue() throws JSONException {
        if (ivInput != null) {
            // getJSONObject(0) throws JSONException if the option list is empty. The URL is loaded
            // into the view by the shared ImageLoader instance.
            String url = options.getJSONObject(0).optString("value", "");
            if (url.length() > 0) {
                ImageLoader.getInstance().displayImage(url, ivInput);
            }
        }

        super.initValue();
    }
}
