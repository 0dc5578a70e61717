/*
 * Shows short messages as toasts. showMessage reuses one system Toast and posts every update to
 * the main thread, so it can be called from any thread. ToastCustom wraps its own Toast around a
 * layout loaded from a given path, with its own background and text padding.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravalio.platform.android.Constant;

public class XinydToastUtil {
    // 定义Handler对象
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static Toast toast = null;
    private static Object synObj = new Object();

    // 弹窗提示
    public static void showMessage(final Context act, final String msg) {
        showMessage(act, msg, Toast.LENGTH_LONG);
    }

    public static void showMessage(final Context act, final String msg, final int len) {
        handler.post(new Runnable() {
            public void run() {
                // One shared Toast is reused, so a new message replaces the text of the current
                // one instead of queuing another toast.
                synchronized (synObj) { // toast重用
                    if (toast == null) {
                        toast = Toast.makeText(act, msg, len);
                    } else {
                        toast.setText(msg);
                        toast.setDuration(len);
                        // Only the reused toast is centered; the first one created keeps the
                        // default position.
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    }
                    toast.show();
                }

            }
        });
    }
    public static class ToastCustom {
        private  Activity mActivity;
        private  Toast toastCustom;
        private  TextView toastTextField;
        private  RelativeLayout toastBackground;
        public  ToastCustom(Activity activity,String path){
            this.mActivity=activity;
            toastCustom=new Toast(activity);
            // The layout comes from the given path, and its views are found by resource name in
            // Constant.resPackageName; if a view is not found, its field stays null.
            View toastRoot=XinydPictureUtils.getXmlPaserView(activity,path,"xinyd_toast");
            toastTextField=(TextView)toastRoot.findViewById(activity.getResources().getIdentifier("toast_text", "id", Constant.resPackageName));
            toastBackground=(RelativeLayout)toastRoot.findViewById(activity.getResources().getIdentifier("toast", "id", Constant.resPackageName));
            if(toastBackground!=null){
                toastBackground.setBackground(XinydPictureUtils.createDrawableWithSuffix(activity,"toast_background.png"));
            }
            toastCustom.setView(toastRoot);
        }
        public void setGravity(int gravity, int xOffset, int yOffset){
            toastCustom.setGravity(gravity, xOffset, yOffset);
        }
        public void setDuration(int duration){
            toastCustom.setDuration(duration);
        }
        public void setText(String msg){
            // 10 dp is converted to pixels for the screen density before it is used as padding on
            // all four sides; when the text view is missing, nothing is set.
            int padding=XinydUtils.dip2px(mActivity, 10.0f);
            if(toastTextField!=null){
                toastTextField.setPadding(padding, padding, padding, padding);
                toastTextField.setText(msg);
            }
        }
        /**
         * Builds the toast and applies gravity, text and duration in one call; the caller still
         * has to call show.
         */
        public static ToastCustom makeText(Activity activity,String msg,String path,int gravity, int xOffset, int yOffset,int duration){
            ToastCustom tmp=new ToastCustom(activity,path);
            tmp.setGravity(gravity,xOffset,yOffset);
            tmp.setText(msg);
            tmp.setDuration(duration);
            return tmp;
        }
        public void show(){
            toastCustom.show();
        }
    }
}
