/*
 * Displays one message whose time, title, id, HTML body and status arrive as intent extras, and
 * renders the body inside a WebView page. A message opened with status -1 is marked read on the
 * server. The header back button returns 1 to the caller in that case and 0 otherwise.
 */
package com.welrorio.www.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.TimeUtils;

import java.util.Date;

import org.json.JSONException;

public class MessageDetailActivity extends BaseActivity {

    private TextView tvTime;
    private TextView tvTitle;
    private WebView wvContent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        wvContent = (WebView) findViewById(R.id.wvContent);
        Intent i=getIntent();
        msgTime=i.getStringExtra("message_time");
        msgContent=i.getStringExtra("message_content");
        msgId=i.getStringExtra("message_id");
        msgTitle=i.getStringExtra("message_title");
        tvTime.setText(TimeUtils.getTimeButSecond(msgTime));
        tvTitle.setText(msgTitle);
        try {
            // The base URL resolves relative references against the app's assets. The current time
            // appended to the stylesheet query makes each load request a different URL.
            wvContent.loadDataWithBaseURL("file:///android_asset/", "<!DOCTYPE><html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"http://www.appsite.example/resource/zmdoc.css?" + new Date().getTime() + "\" /><style>html,body,ul,ol,li{margion:0;padding:0;}img{width:100%;}</style></head><body><div  class=\"zmdoc\">" + msgContent + "</div></body></html>", "text/html", "UTF-8", "");
            wvContent.setBackgroundColor(Color.TRANSPARENT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        initActivityHeader(this, R.string.message_detail_title, R.drawable.icon_back, 0);
        // A missing status defaults to 1, so only an explicit -1 marks the message read.
        if(i.getIntExtra("message_status",1)==-1){
            markRead();
        }
    }
    String msgTime;
    String msgContent;
    String msgId;
    String msgTitle;
    int result=0;
    void markRead(){
        // Set before the request is sent, so the caller receives 1 even if marking fails; a
        // failure only shows a toast.
        result=1;
        new Ajax(this,"data/markMessageRead"){
            @Override
            public void onSuccess(JsonData jsonData) throws JSONException {

            }

            @Override
            public void onFailure(JsonData jsonData) throws JSONException {
                super.onFailure(jsonData);
                Toast.makeText(MessageDetailActivity.this,R.string.message_mark_failure,Toast.LENGTH_SHORT).show();
            }
        }.addParam("message_id",msgId).post();
    }

    @Override
    public void leftHeaderIconClick() {
        // This header handler is the only place in the class that calls setResult.
        this.setResult(result);
        this.finishNow();
    }
}
