/*
 * A plain SurfaceView that can be built from layout XML through the two-argument constructor; it
 * adds no behaviour.
 */
package com.daldevik.rcsfrz.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * 摄像头预览界面 (预览由 cs_Activity 通过 getHolder() 控制)
 */
public class CameraSurfaceView extends SurfaceView {

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
