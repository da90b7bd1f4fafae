/*
 * Runs a shake-to-draw lottery screen that shows the date and score passed in the launching
 * intent. A shake stops the shake listener, animates the image and vibrates, and three seconds
 * later posts data/drawLottery. The reply switches between three panels: waiting to shake, a prize
 * panel with the goods name and image, and a no-prize panel. Only a prize shows the share icon,
 * which shares the last goods won. The continue buttons return to the waiting panel and restart
 * the listener, while a failed or erroring request restarts it directly.
 */
package com.welrorio.www.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.ShareResultCallback;

import com.welrorio.www.base.AppHelper;
import com.jalrito.www.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvevio.custom.BaseActivity;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.listener.ShakeListener;
import com.talvevio.utils.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LotteryActivity extends BaseActivity {

    private TextView tvDate;
    private TextView tvScore;
    private ImageView ivImage;
    private TextView tvGift;
    private TextView tvScoreLeft;
    private TextView tvFailureScoreLeft;
    private ImageView ivGift;
    private Button btnToShoppingcart;
    private Button btnContinueLottery;
    private Button btnFailureContinueLottery;
    /**
     * Stopped on each shake so that only one draw is in flight, and restarted by the continue
     * buttons or by a failed request; onDestroy stops it.
     */
    ShakeListener mShakeListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvScore = (TextView) findViewById(R.id.tvScore);
        ivImage = (ImageView) findViewById(R.id.ivImage);
        tvGift = (TextView) findViewById(R.id.tvGift);
        tvScoreLeft = (TextView) findViewById(R.id.tvScoreLeft);
        tvFailureScoreLeft = (TextView) findViewById(R.id.tvFailureScoreLeft);
        ivGift = (ImageView) findViewById(R.id.ivGift);
        btnToShoppingcart = (Button) findViewById(R.id.btnToShoppingcart);
        btnContinueLottery = (Button) findViewById(R.id.btnContinueLottery);
        btnFailureContinueLottery = (Button) findViewById(R.id.btnFailureContinueLottery);

        layoutLottery = findViewById(R.id.layoutLottery);
        layoutLotterySuccess = findViewById(R.id.layoutLotterySuccess);
        layoutLotteryFailure = findViewById(R.id.layoutLotteryFailure);
        Intent i = getIntent();
        tvDate.setText(getString(R.string.lottery_date, i.getStringExtra("date")));
        tvScore.setText(getString(R.string.lottery_score, i.getStringExtra("score")));


        mShakeListener = new ShakeListener(this);
        mShakeListener.setOnShakeListener(shakeListener);

        btnToShoppingcart.setOnClickListener(viewClickListener);
        btnContinueLottery.setOnClickListener(viewClickListener);
        btnFailureContinueLottery.setOnClickListener(viewClickListener);

        initActivityHeader(this, R.string.lottery, R.drawable.icon_back, R.drawable.icon_share);
        // The header is built with a share icon, but the icon stays hidden until a draw wins
        // goods.
        showShareIcon(false);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden button takes no space in the header.
     */
    private void showShareIcon(boolean isVisib) {
        findViewById(R.id.ibRightHeader).setVisibility(isVisib ? View.VISIBLE : View.GONE);
    }

    ShakeListener.OnShakeListener shakeListener = new ShakeListener.OnShakeListener() {
        @Override
        public void onShake() {
            // Stopping first keeps further shakes during the animation and the 3000 ms wait from
            // scheduling a second draw.
            mShakeListener.stop();
            ivImage.startAnimation(AnimationUtils.loadAnimation(LotteryActivity.this, R.anim.shake));
            AndroidUtils.Vibrate(LotteryActivity.this, new long[]{500, 200, 500, 200}, false);
            // Posted on the activity's handler so that onDestroy can cancel a draw that is still
            // pending when the screen goes away.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doLottery();
                }
            }, 3000);

        }

    };
    /**
     * Created while the activity is constructed on the main thread, so the delayed doLottery call
     * runs on the main thread.
     */
    Handler handler = new Handler();
    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i;
            switch (v.getId()) {
                case R.id.btnContinueLottery:
                case R.id.btnFailureContinueLottery:
                    showShareIcon(false);
                    layoutLottery.setVisibility(View.VISIBLE);
                    layoutLotteryFailure.setVisibility(View.GONE);
                    layoutLotterySuccess.setVisibility(View.GONE);
                    // Clears the previous prize image so it does not appear on the next win while
                    // the new image loads.
                    ivGift.setImageResource(android.R.color.transparent);
                    mShakeListener.start();
                    break;
                case R.id.btnToShoppingcart:
                    i = new Intent(LotteryActivity.this, ShoppingcartActivity.class);
                    startActivityForResult(i, 508);
                    finish();
                    overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
                    break;
            }

        }
    };

    private View layoutLottery;
    private View layoutLotterySuccess;
    private View layoutLotteryFailure;

    @Override
    public void rightHeaderIconClick() {
        // The share text and image come from the last goods won. Both are set only in the success
        // branch of doLottery, and the share icon that leads here is shown only after that branch
        // runs.
        AppHelper.showShare(this, getString(R.string.lottery_success_share, lotterGoodsName), null, lotterGoodsImage, null, new ShareResultCallback() {
            @Override
            public void onSuccess() {
                Toast.makeText(getApplicationContext(), R.string.share_completed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure() {
                Toast.makeText(getApplicationContext(), R.string.share_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(getApplicationContext(), R.string.share_canceled, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String lotterGoodsName = "";
    private String lotterGoodsImage = "";

    private void doLottery() {
        // The progress dialog is disabled. The shaking image, whose animation onComplete clears,
        // is the only sign that a draw is running.
        new Ajax(this, "data/drawLottery") {
            @Override
            public void onSuccess(JsonData jsonData) throws JSONException {
                // The reply can arrive after the user has left; the isFinishing check stops
                // updates to a closing screen.
                if (!isFinishing() && layoutLottery != null) {
                    // A goods object in addon marks a win, and its absence selects the no-prize
                    // panel. Both branches fill lottery_score_left with addon score read as a
                    // string and times read as an int.
                    if (jsonData.addon.optJSONObject("goods") != null) {
                        JSONObject goods = jsonData.addon.getJSONObject("goods");
                        tvGift.setText(getString(R.string.lottery_success_msg, goods.getString("goods_name")));
                        ImageLoader.getInstance().displayImage(goods.getString("goods_image"), ivGift);
                        tvScoreLeft.setText(getString(R.string.lottery_score_left, jsonData.addon.getString("score"), jsonData.addon.getInt("times")));
                        layoutLottery.setVisibility(View.GONE);
                        layoutLotteryFailure.setVisibility(View.GONE);
                        layoutLotterySuccess.setVisibility(View.VISIBLE);
                        //如果是成功，执行成功的小功能
                        lotterGoodsName = goods.getString("goods_name");
                        lotterGoodsImage = goods.getString("goods_image");
                        showShareIcon(true);
                    } else {
                        layoutLottery.setVisibility(View.GONE);
                        layoutLotteryFailure.setVisibility(View.VISIBLE);
                        layoutLotterySuccess.setVisibility(View.GONE);
                        tvFailureScoreLeft.setText(getString(R.string.lottery_score_left, jsonData.addon.getString("score"), jsonData.addon.getInt("times")));
                        showShareIcon(false);
                    }

                }
            }

            @Override
            public void onFailure(JsonData jsonData) throws JSONException {
                showShareIcon(false);
                // Restarting the listener lets the user shake again at once, because no panel
                // changes on failure.
                mShakeListener.start();
            }

            @Override
            public void onError(String content) throws JSONException {
                // An error reply also returns the screen to listening without changing panels.
                mShakeListener.start();
            }

            @Override
            public void onComplete() {
                // Ends the shake animation started in onShake.
                ivImage.clearAnimation();
            }
        }.setEnableShowProgress(false).post();
    }

    @Override
    protected void onDestroy() {
        mShakeListener.stop();
        // Passing null removes every pending callback, including a draw that onShake scheduled but
        // has not yet run.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
