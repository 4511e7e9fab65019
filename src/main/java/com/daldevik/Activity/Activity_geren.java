/*
 * Shows the personal-info layout and nothing else; the back key closes it through a_close, and
 * onKeyDown still returns false.
 */
package com.daldevik.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.daldevik.rcsfrz.R;

public class Activity_geren extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_geren);
    }

    public void a_close() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                a_close();
                break;
        }
        return false;
    }
}
