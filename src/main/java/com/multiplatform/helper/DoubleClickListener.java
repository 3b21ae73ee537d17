/*
 * Tells a lone click from a quick pair of clicks on a view and reports them through the two
 * abstract callbacks.
 */
package com.multiplatform.helper;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public abstract class DoubleClickListener implements View.OnClickListener {

    long lastClickTime = 0;
    Handler handler;

    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        // A click within 300 ms of the previous one cancels the pending callback and calls
        // onSingleClick; any other click posts onDoubleClick for 320 ms later. Clicks at 0 and 200
        // ms give one onSingleClick, and a click at 0 alone gives onDoubleClick at 320 ms.
        if (clickTime - lastClickTime < 300) {
            if(handler!=null)
                handler.removeCallbacksAndMessages(null);
            onSingleClick(v);
        } else {
            if (handler == null) {
                // The handler is built only once, so its callback always passes the view from the
                // click that created it.
                handler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        onDoubleClick(v);
                    }
                };
            }
            handler.sendEmptyMessageDelayed(1, 320);
        }
        lastClickTime = clickTime;
    }

    public abstract void onSingleClick(View v);
    public abstract void onDoubleClick(View v);
}
