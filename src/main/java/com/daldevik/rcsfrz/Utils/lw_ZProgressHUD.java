/*
 * A modal spinner-and-text dialog that the user cannot cancel, kept as one shared instance per
 * Context. getInstance rebuilds it whenever a different Context asks for it. show cancels any
 * pending delayed close and brings the spinner back. The dismiss variants that take text hide the
 * spinner, show the text and close the dialog one second later through a main-looper Handler; the
 * variants without text close at once.
 */
package com.daldevik.rcsfrz.Utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 进度提示(转圈+文字); 带文字结束时先显示文字再关闭
 */
public class lw_ZProgressHUD extends Dialog {
    private static lw_ZProgressHUD instance;
    private Context context;
    private ProgressBar progressBar;
    private TextView message;
    private Handler handler = new Handler(Looper.getMainLooper());

    /** 每个Context一个实例 */
    public static lw_ZProgressHUD getInstance(Context context) {
        // Contexts are compared by identity, so every new Activity gets a dialog of its own, since
        // a Dialog stays bound to the Context it was built with.
        if (instance == null || instance.context != context) {
            instance = new lw_ZProgressHUD(context);
        }
        return instance;
    }

    private lw_ZProgressHUD(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        progressBar = new ProgressBar(context);
        message = new TextView(context);
        message.setPadding(30, 0, 0, 0);
        layout.addView(progressBar);
        layout.addView(message);
        setContentView(layout);
        setCancelable(false);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    @Override
    public void show() {
        // Passing null removes every pending callback on this handler, so a close scheduled by
        // dismissWithText cannot shut a dialog that was shown again within that second.
        handler.removeCallbacksAndMessages(null);
        // Brings back the spinner that dismissWithText set to GONE.
        progressBar.setVisibility(View.VISIBLE);
        super.show();
    }

    public void dismissWithSuccess() {
        dismiss();
    }

    public void dismissWithSuccess(String text) {
        dismissWithText(text);
    }

    public void dismissWithFailure() {
        dismiss();
    }

    public void dismissWithFailure(String text) {
        dismissWithText(text);
    }

    private void dismissWithText(String text) {
        progressBar.setVisibility(View.GONE);
        message.setText(text);
        // The text stays up for 1000 ms before the dialog closes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 1000);
    }
}
