/*
 * Lets the user type feedback of up to FEEDBACK_MAX_CNT characters, shows how many are left, and
 * posts the text with the app id and version as form parameters to a feedback endpoint. A text
 * watcher redraws the counter after every edit. The submit button runs three checks in order: the
 * phone must not be on the camera's Wi-Fi, the text must not be empty, and it must not be too
 * long. Only then does it show a waiting dialog and send the request. Both Volley callbacks close
 * the dialog and post REQ_SUCCESS or REQ_ERROR to mHandler, which gives the result to the user.
 */
package com.renvebex.common.feedback;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.renvebex.common.http.NetworkCallBack;
import com.renvebex.common.http.VolleyManager;
import com.renvebex.common.util.Utils;
import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.base.BaseActivity;
import com.renvebex.selfiedv.beans.PtpConstant;
import com.renvebex.selfiedv.ui.dialog.ConnectingCameraDialog;
import com.renvebex.selfiedv.util.AppUtil;
import com.renvebex.selfiedv.util.Dbug;

import java.util.HashMap;
import java.util.Map;

public class FeedBackActivity extends BaseActivity {

    private EditText contentEdt;
    private TextView lengthView;
    /**
     * The counter and the submit check both use this limit, and the counter shows it as its
     * starting value.
     */
    public static final int FEEDBACK_MAX_CNT = 200;

    /**
     * These are used as Message.what codes between the Volley callbacks and mHandler.
     */
    private static final int REQ_ERROR = -1;
    private static final int REQ_SUCCESS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_feedback);
        contentEdt = (EditText) findViewById(R.id.content_edt);
        lengthView = (TextView) findViewById(R.id.length_view);
        // The field starts empty, so the counter starts at the full limit. After that,
        // MyTextWatcher replaces it with the remaining count.
        lengthView.setText(String.valueOf(FEEDBACK_MAX_CNT));
        contentEdt.addTextChangedListener(new MyTextWatcher(FEEDBACK_MAX_CNT));
        ImageButton backImageButton = (ImageButton) findViewById(R.id.back);
        Button finishBtn = (Button) findViewById(R.id.finish_btn);
        FeedBackOnClickImp feedBackOnClickImp = new FeedBackOnClickImp();
        backImageButton.setOnClickListener(feedBackOnClickImp);
        finishBtn.setOnClickListener(feedBackOnClickImp);
    }

    /**
     * One listener serves both the back and the submit buttons and picks its action by view id.
     */
    private class FeedBackOnClickImp implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    // Runs right after finish() so that the closing screen slides out to the
                    // right.
                    overridePendingTransition(R.anim.push_right_in,
                            R.anim.push_right_out);
                    break;
                case R.id.finish_btn:
                    // Trimmed here, so text made only of whitespace counts as empty and is never
                    // sent.
                    String commentStr = contentEdt.getText().toString().trim();
                    String alarmStr = FeedBackActivity.this.getResources().getString(R.string.empty_alarm);
                    // 当前连接的是相机热点时，提示连接其他网络
                    String currentSSID = AppUtil.getCurrentWifiSSID(FeedBackActivity.this);
                    // The match is a substring test on the SSID, so any network whose name
                    // contains the prefix blocks sending. The break leaves the switch before
                    // validation or the request.
                    if (currentSSID!=null&&currentSSID.contains(PtpConstant.WIFI_CAMERA_PREFIX)) {//连接的是相机WiFi
                        String str = getResources().getString(R.string.connect_other_network);
                        Utils.showCenterToastByStr(FeedBackActivity.this,str);
                        break;
                    }
                    if(TextUtils.isEmpty(commentStr)){
                        String feedbackStr = FeedBackActivity.this.getResources().getString(R.string.title_feedback);
                        // The alarm string is a format template, and the feedback title is put
                        // into it.
                        String str =String.format(alarmStr,feedbackStr);
                        Utils.showCenterToastByStr(FeedBackActivity.this,str);
                        break;
                    }
                    //编辑框长度
                    if (FEEDBACK_MAX_CNT < commentStr.length()) {
                        String hint = FeedBackActivity.this.getResources().getString(R.string.title_feedback);
                        String str = FeedBackActivity.this.getResources().getString(R.string.length_alarm);
                        str =String.format(str,hint);
                        Utils.showCenterToastByStr(FeedBackActivity.this,str);
                        break;
                    }
                    // The dialog is shown before the request starts, and both callbacks close it,
                    // so it never stays up once a reply or an error arrives.
                    final ConnectingCameraDialog updateDialog = ConnectingCameraDialog.newInstance(R.string.submit_update, R.string.cancel, "waiting_dialog");
                    updateDialog.show(getSupportFragmentManager(), "FeedBackActivity");
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("appid", "selfieDV");
                    // Concatenating with an empty string turns the int version code into the
                    // string the parameter map needs.
                    params.put("versioncode", ""+ AppUtil.getVersionCode());
                    params.put("versionname", AppUtil.getVersionName());
                    params.put("feedback", commentStr);
                    VolleyManager.stringRequestUsePost("http://server.example/version/feedback/",params,new NetworkCallBack<String>() {
                        @Override
                        public void onResponse(String response) {
                            Dbug.e("Volleyon_Response", "result: " + response);
                            updateDialog.dismiss();
                            // Only a result equal to VolleyManager.RESULT_SUCC counts as success.
                            // Every other value goes to the error branch.
                            int result= VolleyManager.getIntByKey(response,"result");
                            // result=1 提交成功
                            if (VolleyManager.RESULT_SUCC == result){
                                Message mMessage = mHandler.obtainMessage();
                                mMessage.what = REQ_SUCCESS;
                                mHandler.sendMessage(mMessage);
                            }else{
                                mHandler.sendEmptyMessage(REQ_ERROR);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Dbug.e("Volleyon_onErrorResponse", "result: " + volleyError.toString());
                            updateDialog.dismiss();
                            Message mMessage = mHandler.obtainMessage();
                            mMessage.what = REQ_ERROR;
                            mHandler.sendMessage(mMessage);
                        }
                    });
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * The Handler is built in a field initializer while the activity is being created on the main
     * thread, so it binds to the main looper and handleMessage can update views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case REQ_SUCCESS:
                    // The field is cleared before the screen closes, and the same slide-out
                    // animation as the back button is used.
                    contentEdt.setText("");
                    Utils.showCenterToastById(FeedBackActivity.this,R.string.feedback_success);
                    finish();
                    overridePendingTransition(R.anim.push_right_in,
                            R.anim.push_right_out);
                    break;
                // On error the screen stays open and keeps the text, so the user can submit again.
                case REQ_ERROR:
                    Utils.showCenterToastById(FeedBackActivity.this,R.string.network_error);
                    break;
            }
        }
    };

    /**
     * Works out the count from the whole current text after each change rather than from the
     * change details, so the two earlier callbacks are left empty.
     */
    private class MyTextWatcher implements TextWatcher {
        private int maxLen;

        public MyTextWatcher(int maxLen) {
            this.maxLen = maxLen;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String feedBackStr = contentEdt.getText().toString().trim();
            int len = Utils.lengthOfFeedBackStr(feedBackStr);
            // The difference is the remaining count. For example, with a limit of 200 and a
            // measured length of 205, the counter shows -5 in red, and at 150 it shows 50 in gray.
            int diff = maxLen-len;
            lengthView.setText(String.valueOf(diff));
            if (diff < 0) {
                lengthView.setTextColor(Color.RED);
            } else {
                lengthView.setTextColor(getResources().getColor(R.color.text_gray));
            }
        }
    }
}
