/*
 * Non-input item that shows the numbered title as HTML in a WebView with JavaScript enabled. It
 * hides the standard title wrapper and divider, is marked as allowed blank so validate passes, and
 * returns empty values. disable and setValue do nothing.
 */
package com.talvevio.field;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalrito.www.R;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.WebViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayField extends BaseField {
	WebView webView;
	@SuppressLint("NewApi")
	public DisplayField(Context context, JSONObject config, int index) throws JSONException {
		super(context, config, index);
		// Lets the base validate return NO_ERROR without reading the always-empty value map.
		this.isAllowBlank = true;
		webView = (WebView)AndroidUtils.getViewByLayoutId(context, R.layout.field_display);
		svContent.addView(webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setJavaScriptEnabled(true);
		this.layout.findViewById(R.id.layoutFieldWrap).setVisibility(View.GONE);
		this.layout.findViewById(R.id.viewFieldDivilder).setVisibility(View.GONE);
		// Grey index text followed by the title, which already carries the getTypeName suffix from
		// the base constructor.
		String html = "<span style=\"color:#999;\">"+tvIndex.getText().toString() + "</span> " + tvTitle.getText().toString();
		WebViewUtils.loadHtml(context, webView, html );
	}

	@Override
	public String getValue() {
		return "";
	}

	@Override
	public HashMap<String, String> getValueMap() {
		return new HashMap<String, String>();
	}

	@Override
	public void setValue(JSONObject value) throws JSONException {
	}

	@Override
	public FieldUtils.FieldType getType() {
		return FieldUtils.FieldType.DISPLAY;
	}

	@Override
	public View getInputField() {
		return webView;
	}

	@Override
	public void disable() {
	}

	@Override
	public String getTypeName() {
		return context.getString(R.string.field_type_display);
	}
}
