/*
 * Runs a face-capture session screen: it shows the camera preview, logs in to a cloud service
 * through PPDataSDK, and, once a P2P socket is open, streams each preview frame on channel 3. Each
 * frame is cropped to 320x240 (240x320 in portrait) and H.264-encoded, and carries an MD5 prefix,
 * a frame number and a pose code. Incoming channel data sets prompt text, plays received audio,
 * toggles the face-frame overlay and triggers resends of queued frames. Every main-text change
 * goes through mHandler_update_UI, whose handler also calls Analysis_Msg to pick a sound, a pose
 * code for later frames and a guide animation. A background thread posts a random prompt from
 * str_cs_l each second. Teardown is guarded by the over flag, so camera close and logout run once
 * from either onPause or Login_off.
 */
package com.daldevik.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Region;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvedex.h264coder.H264Encoder;
import com.galviro.ppdata.PPDataEvent;
import com.galviro.ppdata.PPDataSDK;
import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.GifView;
import com.daldevik.rcsfrz.Method_General;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.camera.CameraInterface;
import com.daldevik.rcsfrz.camera.CameraSurfaceView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Implements PPDataEvent to receive the SDK's login, user-list and P2P callbacks, and
 * Camera.PreviewCallback so that onPreviewFrame receives each NV21 preview frame.
 */
public class Activity_cs extends Activity implements PPDataEvent, Camera.PreviewCallback {
    /**
     * Created in onCreate and set to null by Login_Logout, after which a repeated Login_Logout
     * skips all its SDK calls.
     */
    private PPDataSDK lPpSDK = null;

    /**
     * Set once teardown starts, in onPause or Login_off. After that, onPreviewFrame,
     * OnP2PDataArrivedEvent, h264_again and Analysis_Msg all return at once.
     */
    boolean over = false;

    /**
     * Number of preview frames the light-level text stays visible: channel 5 sets it to 30, and
     * onPreviewFrame counts it down and clears the label when it reaches 0.
     */
    int light_t = 0;


    /**
     * False while onPreviewFrame is working on a frame; Login_off polls it before closing the
     * camera.
     */
    boolean handle_ok = true;


    /**
     * Prompts that MyThread picks from at random. Each contains a keyword that Analysis_Msg and
     * update_UI_GIF_auxiliary match, so posting one drives the sound, pose code and animation. The
     * last entry only selects the waiting animation and plays no sound.
     */
    String[] str_cs_l = {"请正视摄像头","请向左轻微转动","请向右轻微转动","请轻微左右摇头","请正面摄像头闭眼","请正面摄像头抬头","请正面摄像头低头","等待"};
    /**
     * Keeps MyThread looping; only the back key clears it.
     */
    boolean cs_t_k =true;
    Random rand = new Random();

    TextView text_main;
    TextView text_auxiliary;
    /**
     * Current guide animation. The start value 88 matches no branch in update_UI_GIF_auxiliary, so
     * the first keyword always causes a switch.
     */
    int GIF_ID = 88;
    /**
     * Current face-box style. Because it starts at 0, update_UI_RXK_auxiliary(0) does nothing
     * until another style has been set.
     */
    int RXK_ID = 0;
    ImageView image_face_box;
    /**
     * Loaded on first use by update_UI_RXK_auxiliary and reused afterwards.
     */
    Bitmap face_0head_ui;
    Bitmap face_0head_ui_l;

    ImageButton ib_switch_camera;
    ImageButton ib_exit;
    /**
     * Seconds left before ib_show's ticker dims the buttons; 0 or below means they are dimmed.
     */
    int time_ib = 0;
    /**
     * True while ib_show's one-second ticker thread is running.
     */
    boolean T_ib = false;

    Button button_zt;

    /**
     * Set once the account step in select_ACCOUNT has run; TS_Quit shows nothing before then.
     */
    boolean ACCOUNT_T_b = false;

    // Who the session is for, sent with the login: the ID number, and the kind of session (Land_ID)
    // in the extra byte. The test screen sends neither.
    String Login_ID = "";
    byte[] Login_extra = new byte[1];

    /**
     * Handle of the open P2P socket, or -1 when there is none. Set in OnP2PConnectedEvent and
     * cleared on failure or disconnect. Frames are encoded and sent only while it is above -1.
     */
    private int nSckIdx=   -1         ;
    /**
     * First socket handle seen by OnP2PDataArrivedEvent, kept only so that a later change can be
     * logged.
     */
    private int nSckIdx_2= -1       ;

    GifView gif_v;

    private myapp myApp;

    int time_zt = 5;

    /**
     * Names from the last user list plus one trailing placeholder when any name is kept; its size
     * is shown as the queue position.
     */
    private List<String> ListPerson  = new ArrayList<>();

    /**
     * Last channel-1 text shown. An identical text arriving next is dropped without reposting.
     */
    String str_news_limit = "";

    private CameraInterface cameraInterface = null;
    Camera camera;
    CameraSurfaceView sView;
    SurfaceHolder surfaceHolder;
    /**
     * Replaced in Camera_Init by the saved open_Camera preference when one exists.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;//默认使用前置摄像头
    /**
     * Set true by a successful initCamera and false by Camera_Close and switchCamera; initCamera
     * opens nothing while it is true.
     */
    boolean isPreview = false;

    /**
     * Created in surfaceCreated and again after each camera switch, using the EncWidth x EncHeight
     * that initCamera has just set.
     */
    private H264Encoder MyEncoder;
    /**
     * 0 in landscape; -1 for a front camera and 1 for a back camera in portrait. It selects the
     * rotation applied in YUV420spProcess.
     */
    private int RotateFlag = 0;
    /**
     * Encoder frame size. initCamera overwrites these 640x480 start values with
     * Settings_Width/Settings_Height, swapped in portrait.
     */
    private int EncWidth = 640;
    private int EncHeight = 480;
    private int DecWidth = 640;
    private int DecHeight = 480;
    /**
     * Size that each preview frame is cropped to around its centre before rotation and encoding.
     */
    public int Settings_Width = 320;
    public int Settings_Height = 240;
    private boolean m_runVideoFlag = false;//是否运行录像标志位
    private byte[] m_YuvBytes = null;//回调，传递摄像头的数据

    /**
     * Main-thread handler created by update_UI; every main and auxiliary text change passes
     * through it.
     */
    Handler mHandler_update_UI;
    Handler mHandler_ACCOUNT;
    Handler mHandler_ib;
    Handler mHandler_zt;

    /**
     * Countdown that limits how often the transfer-failed toast appears; see onPreviewFrame.
     */
    int shibai_n = 0;

    /**
     * Highest type-1 frame number reported on channel 3, and how many times it has been repeated
     * since. onPreviewFrame prunes queued frames numbered below Return_id.
     */
    int Return_id = 0;
    int Return_n = 0;
    /**
     * The same tracking for type-2 reports; these trigger resends but do not prune the queue.
     */
    int Return_cache_id = 0;
    int Return_cache_n = 0;

    /**
     * Encoded frames kept for resending, in send order. onPreviewFrame stops encoding while 10 are
     * held, and a new connection empties it.
     */
    Vector<h264_c> v_h264 = new Vector<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole session; Camera_Init adds the same flag again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_face);
        MyLog.deleteFile();

        //创建更新UI方法（包括更新数据和GIF）
        update_UI();

        // update_UI has already created mHandler_update_UI, which the text calls below need.
        // Posted messages are handled after onCreate returns, by which time these views are set.
        text_main = findViewById(R.id.text_main);
        text_auxiliary = findViewById(R.id.text_auxiliary);

        ((TextView)findViewById(R.id.textView_yc)).setText("");
        ((TextView)findViewById(R.id.textView_gx)).setText("");
        ((TextView)findViewById(R.id.textView_rxk)).setText("");

        update_UI_text_main("资源加载中...");

        // Sets the waiting animation and its auxiliary text; this switch is not skipped because
        // GIF_ID starts at 88.
        update_UI_GIF_auxiliary("等待");

        image_face_box = findViewById(R.id.image_sfz_box);

        // Only registers the surface callbacks; the camera itself opens in surfaceCreated.
        Camera_Init();

        ib_switch_camera = findViewById(R.id.face_switch_camera);
        ib_exit = findViewById(R.id.face_exit);

        ib_switch_camera.setOnTouchListener(Method_General.TouchLight);
        ib_exit.setOnTouchListener(Method_General.TouchDark);

        // Every press on either button first calls ib_show before doing its own work.
        ib_switch_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ib_show();
                switchCamera();
            }
        });

        ib_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ib_show();
                // Offers an exit confirmation with a working cancel button; it shows nothing until
                // the account step has finished.
                TS_Quit("确定退出吗?",true);
            }
        });

        ib_show();//调用按键是否显示，是否隐藏的方法

        myApp = (myapp)getApplication();


        // The SDK gets the app's internal files directory and the external storage path, sends its
        // callbacks to this activity, and is shared through the application object.
        lPpSDK = new PPDataSDK();
        lPpSDK.Initialize(getApplicationContext().getFilesDir().getAbsolutePath(),getNormalSDCardPath());
        lPpSDK.PPDataSDK_RegEvents(this);
        // The registration result is only logged; the session continues whether it succeeded or
        // not.
        boolean ppd_Reg = lPpSDK.RegSDK("YOUR_APP_ID", "YOUR_APP_KEY");
        myApp.setPpSDK(lPpSDK);

        MyLog.i("PPD初始化注册","注册结果: "+ (ppd_Reg ? "成功": "失败"));


        Activity_Main.MG.GetCurrentNetType(Activity_cs.this);

        // Starts the account choice and login, which fire three seconds later on the main thread,
        // then starts the random prompt thread.
        select_ACCOUNT();
        new Thread(new MyThread()).start();
    }

    /**
     * Returns a random int from q to z inclusive. The remainder of nextInt() by the range size
     * lies between -(size-1) and size-1, and its absolute value lies in 0..size-1. For q=0, z=7
     * the size is 8, so results run from 0 to 7. z must not be below q.
     */
    public int HQ_suiji(int q, int z) {
        return SF_jdz(rand.nextInt() % (z + 1 - q)) + q;
    }

    public int SF_jdz(int a) {
        return a < 0 ? -a : a;
    }

    /**
     * Back clears cs_t_k so MyThread stops, then finishes; onPause then does the teardown. Every
     * key, back included, returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == event.KEYCODE_BACK) {
            cs_t_k = false;
            finish();
        }
        return false;
    }

    /**
     * Leaving the screen ends the session. The first pause marks over, stops the shared sound,
     * closes camera and encoder, logs out and finishes. If Login_off already ran, over is true and
     * only the super call happens.
     */
    @Override
    protected void onPause(){
        MyLog.i("onPause","1");
        if(!over){
            MyLog.i("Activity暂停","此时退出当前Activity");
            over = true;
            Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
            Camera_Close();
            Login_Logout();
            finish();
        }
        super.onPause();
        MyLog.i("onPause","2");
    }

    /**
     * Creates the main-thread text handler and must run before any update_UI_* call. Without it,
     * those calls hit a null handler; the exception is caught inside them and only logged.
     */
    public void update_UI(){
        MyLog.i("update_UI","1");
        mHandler_update_UI = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages without obj are ignored. The update_UI_* methods and MyThread each post
                // such an empty message before the real one, so only the second message has an
                // effect.
                if(msg.obj != null){
                    switch (msg.what) {
                        case 0:
                            // Every main-text change is also parsed by Analysis_Msg, which chooses
                            // sound, pose code and animation from keywords in it.
                            text_main.setText((String) msg.obj);
                            Analysis_Msg((String) msg.obj);
                            break;
                        case 1:
                            text_auxiliary.setText((String) msg.obj);
                            break;

                    }

                }
            }
        };
        MyLog.i("update_UI","2");
    }


    /**
     * Handler.sendMessage may be called from any thread; the text is applied later on the
     * handler's thread, in posting order.
     */
    public void update_UI_text_main(String str){
        MyLog.i("update_UI_text_main","1");
        MyLog.i("更新UI主文字","1~ "+str);
        try {
            mHandler_update_UI.sendEmptyMessage(0);
            Message msg = new Message();
            msg.what = 0;   // 消息id
            msg.obj = str;  // 消息内容
            mHandler_update_UI.sendMessage(msg);
        } catch (RuntimeException e) {
            MyLog.i("更变界面内容函数出错",e.toString());
        }

        MyLog.i("更新UI主文字","2~ "+str);
        MyLog.i("update_UI_text_main","2");
    }

    /**
     * Works like update_UI_text_main but with what=1, so only the auxiliary label changes and
     * Analysis_Msg does not run.
     */
    public void update_UI_text_auxiliary(String str){
        MyLog.i("update_UI_text_auxiliary","1");
        MyLog.i("更新UI辅助文字","1~ "+str);
        try {
            mHandler_update_UI.sendEmptyMessage(0);
            Message msg = new Message();
            msg.what = 1;   // 消息id
            msg.obj = str;  // 消息内容
            mHandler_update_UI.sendMessage(msg);
        } catch (RuntimeException e) {
            MyLog.i("界面辅助文字内容更变出错",e.toString());
        }

        MyLog.i("更新UI辅助文字","1~ "+str);
        MyLog.i("update_UI_text_auxiliary","2");
    }

    /**
     * Switches the guide animation and auxiliary text by the first keyword found, in the order
     * checked. If that animation is already current it returns early and changes nothing. For
     * example, 请正面摄像头抬头 contains none of the earlier keywords and matches 抬头, giving GIF_ID 6. A
     * string with no keyword leaves both unchanged.
     */
    public void update_UI_GIF_auxiliary(String str){
        MyLog.i("update_UI_GIF_auxiliary","1");
        MyLog.i("切换GIF","1~ "+str);
        try {
            // Found on the first call and kept for later ones.
            if(gif_v == null){
                gif_v = findViewById(R.id.gif_Example);
            }
            if(str.indexOf("正视") >= 0){
                //与上一次相同则不重复切换
                if(GIF_ID == 1){
                    return;
                }else{
                    GIF_ID = 1;
                    update_UI_text_auxiliary("请正视");
                }


                gif_v.setMovieResource(R.mipmap.gif_zhengmian);

            }else if(str.indexOf("向左") >= 0){
                if(GIF_ID == 2){
                    return;
                }else{
                    GIF_ID = 2;
                    update_UI_text_auxiliary("请向左轻微转动");
                }

                gif_v.setMovieResource(R.mipmap.gif_xiangzuo);
            }else if(str.indexOf("向右") >= 0){
                if(GIF_ID == 3){
                    return;
                }else{
                    GIF_ID = 3;
                    update_UI_text_auxiliary("请向右轻微转动");
                }
                gif_v.setMovieResource(R.mipmap.gif_xiangyou);
            }else if(str.indexOf("闭眼") >= 0){
                if(GIF_ID == 4){
                    return;
                }else{
                    GIF_ID = 4;
                    update_UI_text_auxiliary("请正面闭眼");
                }
                gif_v.setMovieResource(R.mipmap.gif_biyan);
            }else if(str.indexOf("张开嘴") >= 0){
                if(GIF_ID == 5){
                    return;
                }else{
                    GIF_ID = 5;
                    update_UI_text_auxiliary("请张开嘴");
                }
                gif_v.setMovieResource(R.mipmap.gif_zhangzui);
            }else if(str.indexOf("抬头") >= 0){
                if(GIF_ID == 6){
                    return;
                }else{
                    GIF_ID = 6;
                    update_UI_text_auxiliary("请抬头");
                }
                // Up, down and waiting reuse the front-facing animation, so only GIF_ID and the
                // auxiliary text tell them apart.
                gif_v.setMovieResource(R.mipmap.gif_zhengmian);
            }else if(str.indexOf("低头") >= 0){
                if(GIF_ID == 7){
                    return;
                }else{
                    GIF_ID = 7;
                    update_UI_text_auxiliary("请低头");
                }
                gif_v.setMovieResource(R.mipmap.gif_zhengmian);
            }else if(str.indexOf("左右摇头") >= 0){
                if(GIF_ID == 8){
                    return;
                }else{
                    GIF_ID = 8;
                    update_UI_text_auxiliary("请左右摇头");
                }
                gif_v.setMovieResource(R.mipmap.gif_yaotou);

            }else if(str.indexOf("等待") >= 0){
                if(GIF_ID == 0){
                    return;
                }else{
                    GIF_ID = 0;
                    update_UI_text_auxiliary("等待中...");
                }
                gif_v.setMovieResource(R.mipmap.gif_zhengmian);
            }

        } catch (RuntimeException e) {
            MyLog.i("切换GIF错误",e.toString());
        }

        MyLog.i("切换GIF","2~ "+str);
        MyLog.i("update_UI_GIF_auxiliary","2");
    }

    /**
     * Changes the face-box overlay only when style n differs from the last one. Styles 1 and 2
     * show two cached frame images, 3 draws three nested rectangles over the second image, and any
     * other value draws one rectangle around the centre of the camera view.
     */
    public void update_UI_RXK_auxiliary(int n){
        MyLog.i("update_UI_RXK_auxiliary","1");
        if(RXK_ID != n){
            RXK_ID = n;
            switch (n){
                case 1:
                    if(face_0head_ui == null){
                        face_0head_ui = Method_General.getBitmap(R.mipmap.face_0head_ui);
                    }
                    image_face_box.setImageBitmap(face_0head_ui);
                    break;
                case 2:
                    if(face_0head_ui_l == null){
                        face_0head_ui_l = Method_General.getBitmap(R.mipmap.face_0head_ui_l);
                    }
                    image_face_box.setImageBitmap(face_0head_ui_l);
                    break;
                case 3:
                    // A fresh ARGB canvas the size of the second frame image; the image is fetched
                    // again from Method_General.getBitmap rather than from the cached
                    // face_0head_ui_l.
                    Bitmap bmp_v = Bitmap.createBitmap(Method_General.getBitmap(R.mipmap.face_0head_ui_l).getWidth(), Method_General.getBitmap(R.mipmap.face_0head_ui_l).getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas_v = new Canvas(bmp_v);
                    Paint paint_v = new Paint();
                    paint_v.setStyle(Paint.Style.STROKE);
                    paint_v.setColor(0xff000000);
                    canvas_v.clipRect(0,0,bmp_v.getWidth(),bmp_v.getHeight(), Region.Op.REPLACE);
                    canvas_v.drawBitmap(Method_General.getBitmap(R.mipmap.face_0head_ui_l),0,0,paint_v);
                    // Insets of a quarter, a sixth and an eighth, computed in integer division,
                    // give three nested outlines. On a 400x400 image they span 100-300, 66-334 and
                    // 50-350.
                    canvas_v.drawRect(bmp_v.getWidth()/4,bmp_v.getHeight()/4,bmp_v.getWidth()-bmp_v.getWidth()/4,bmp_v.getHeight()-bmp_v.getHeight()/4,paint_v);
                    canvas_v.drawRect(bmp_v.getWidth()/6,bmp_v.getHeight()/6,bmp_v.getWidth()-bmp_v.getWidth()/6,bmp_v.getHeight()-bmp_v.getHeight()/6,paint_v);

                    canvas_v.drawRect(bmp_v.getWidth()/8,bmp_v.getHeight()/8,bmp_v.getWidth()-bmp_v.getWidth()/8,bmp_v.getHeight()-bmp_v.getHeight()/8,paint_v);

                    image_face_box.setImageBitmap(bmp_v);


                    break;
                default:
                    // Draws one outline over the central half of the camera view on each axis: on
                    // a 1080x1440 view it spans 270,360 to 810,1080. The view must already be laid
                    // out, because createBitmap throws for a zero width or height.
                    CameraSurfaceView csv=findViewById(R.id.CameraSurfaceView);
                    Bitmap bmp_n = Bitmap.createBitmap(csv.getWidth(), csv.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp_n);
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(0xff000000);
                    canvas.clipRect(0,0,bmp_n.getWidth(),bmp_n.getHeight(), Region.Op.REPLACE);
                    canvas.drawRect(bmp_n.getWidth()/4,bmp_n.getHeight()/4,bmp_n.getWidth()/4+bmp_n.getWidth()/2,bmp_n.getHeight()/4+bmp_n.getHeight()/2,paint);
                    image_face_box.setImageBitmap(bmp_n);




                    break;
            }

            MyLog.i("update_UI_RXK_auxiliary","2");
        }
    }

    /**
     * While the ticker runs, this restores full opacity and restarts a five-second countdown. When
     * it is not running, this call only starts it. A handler on the calling thread then decrements
     * time_ib each second and dims both buttons to alpha 100 at 0 or below, and the thread stops
     * once it reads time_ib at 0 or below. The start path leaves time_ib as it is, so a call after
     * a finished countdown dims again on the first tick.
     */
    public void ib_show(){
        MyLog.i("ib_show","1");
        if(T_ib){
            ib_switch_camera.getBackground().setAlpha(255);
            ib_exit.getBackground().setAlpha(255);
            time_ib = 5;
        }else{
            T_ib = true;
            mHandler_ib = null;
            mHandler_ib = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 0:
                            time_ib --;
                            if(time_ib <= 0){
                                ib_switch_camera.getBackground().setAlpha(100);
                                ib_exit.getBackground().setAlpha(100);
                            }
                            break;
                    }
                }
            };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (T_ib){
                        try {
                            Thread.sleep(1*1000);
                            mHandler_ib.sendEmptyMessage(0);
                            if(time_ib<=0){
                                T_ib = false;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            MyLog.i("ib_show","2");
        }
    }

    //直接退出登陆/或者点击退出按键的时候
    public void Login_off(){
        MyLog.i("Login_off","1");
        // Runs only once per activity; over is shared with onPause. Setting over first makes
        // onPreviewFrame return at once. The loop then waits up to 10 x 200 ms, about 2 seconds,
        // for a frame already in progress to set handle_ok before the camera and encoder are
        // closed.
        if(!over){
            over = true;
            try {
                for (int i = 0; i < 10;i++){
                    if(handle_ok){
                        break;
                    }else{
                        Thread.sleep(200);
                    }
                }
            } catch (InterruptedException e) {

            }
            Camera_Close();
            Login_Logout();
            myApp = null;
            Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
            MyLog.i("Login_off","2");
        }

    }

    //账号选择完成（ACCOUNT_T_b为true）后才弹出退出提示
    public void TS_Quit(String str,boolean qx){
        MyLog.i("TS_Quit","1");
        // The dialog cannot be cancelled by touching outside it. Confirming logs off and finishes.
        // With qx false, the negative button has an empty label and is disabled.
        if(ACCOUNT_T_b)
        {
            AlertDialog alertDialog=new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)//不允许使用返回键
                    .setMessage(str)
                    .setPositiveButton("确定",new DialogInterface.OnClickListener() {//确定监听
                        public void onClick(DialogInterface dialog,int which) {
                            Login_off();
                            finish();//结束
                        }
                    }).setNegativeButton(qx?"取消":"",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            MyLog.i("取消退出","");
                        }
                    }).create();
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        //弹出来之后就不允许退出了，必须点确定或取消
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_MENU:
                            return true;
                        default:
                            return false;
                    }

                }
            });
            alertDialog.show();
            // getButton returns a button only after show(), so the disable has to follow it.
            if(!qx){
                //qx为false时禁用取消按钮
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            }
            MyLog.i("TS_Quit","2");
        }

    }

    /**
     * Consumes every touch and uses it only to call ib_show; the coordinates of at most two
     * pointers are read into local arrays.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MyLog.i("onTouchEvent","1");
        int action = event.getAction();
        int eventmax=event.getPointerCount();
        if(eventmax>2){
            eventmax=2;
        }
        int [] x = new int[eventmax];
        int [] y = new int[eventmax];
        for(int i=0;i<eventmax;i++){
            x[i]=(int)event.getX(i);
            y[i]=(int)event.getY(i);
        }

        ib_show();
        MyLog.i("onTouchEvent","2");
        return true;//返回true表示已消耗该触摸事件
    }

    /**
     * Waits three seconds on a background thread, then acts on the main thread. With several
     * service types it lets the user pick one; with fewer than two entries it logs in directly.
     * Picking logs in with mark 1, and cancel finishes the activity. ACCOUNT_T_b is set as soon as
     * the dialog is shown or the direct login returns, so exit prompts work from then on.
     */
    public void select_ACCOUNT() {
        MyLog.i("select_ACCOUNT", "1");
        mHandler_ACCOUNT = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        if (Activity_Main.MG.csi_data.size() > 1) {
                            //选择用户
                            //准备要添加的数据条目
                            String[] type_name = new String[Activity_Main.MG.csi_data.size()];
                            for (int i = 0; i < type_name.length; i++) {
                                type_name[i] = Activity_Main.MG.csi_data.get(i).type_name;
                            }
                            // Dialog对话框
                            AlertDialog alertDialog = new AlertDialog.Builder(Activity_cs.this)
                                    .setTitle("请选择社保类型")
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setSingleChoiceItems(type_name, Activity_Main.MG.Select_n, new DialogInterface.OnClickListener() {
                                        //第二个参数是默认选中项
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The choice is stored in the shared MG.Select_n;
                                            // Login_cloud and Login_Logout read it to find the
                                            // address and account.
                                            Activity_Main.MG.Select_n = which;
                                            Toast.makeText(Activity_cs.this, Activity_Main.MG.csi_data.get(Activity_Main.MG.Select_n).type_name, Toast.LENGTH_SHORT).show();
                                            Login_cloud(1);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).create();
                            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    switch (keyCode) {
                                        //弹出来之后就不允许退出了，必须点确定或取消
                                        case KeyEvent.KEYCODE_BACK:
                                        case KeyEvent.KEYCODE_MENU:
                                            return true;
                                        default:
                                            return false;
                                    }

                                }
                            });
                            alertDialog.show();
                        } else {
                            Login_cloud(1);
                        }
                        ACCOUNT_T_b = true;
                        break;
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3 * 1000);
                    if (mHandler_ACCOUNT != null) {
                        mHandler_ACCOUNT.sendEmptyMessage(0);
                    }
                } catch (InterruptedException e) {
                    MyLog.i("等待加载声音文件错误", "错误代码:" + e.getMessage());
                }
            }
        }).start();
        MyLog.i("select_ACCOUNT", "2");
    }

    /**
     * Logs in with the selected entry's server address and account, plus the shared port, local
     * address and sign type. L_mark is 1 for the first attempt and 2 when continuing after a pause
     * notice. Logins are spaced at least 6 seconds apart through MG.T_login: if the last one was
     * 2500 ms ago, this first sleeps 3500 ms on the calling thread. On success the selected type
     * name is shown; on failure a dialog finishes the activity. OnLoginEvent handles the result
     * codes.
     */
    public void Login_cloud(int L_mark){// 主动发起连接请求，登录云服务器
        MyLog.i("Login_cloud", "1");
        update_UI_text_main("登录中,请稍后...");
        //连接指定的服务器
        long start = System.currentTimeMillis() - Activity_Main.MG.T_login;
        if (start < 6000) {
            try {
                Thread.sleep(6000 - start);
            } catch (InterruptedException e) {
                MyLog.i("二层云登陆时延迟错误", "错误代码:" + e.getMessage());
            }
        }
        MyLog.i("二层云执行登录", "用户:IP:" + Activity_Main.MG.csi_data.get(Activity_Main.MG.Select_n).IP_PPD + "工作组:" + Activity_Main.MG.csi_data.get(Activity_Main.MG.Select_n).ACCOUNT_name + " 登陆标识:" + L_mark);
        if (lPpSDK.Login(Activity_Main.MG.csi_data.get(Activity_Main.MG.Select_n).IP_PPD, Activity_Main.MG.Port_PPD, Activity_Main.MG.csi_data.get(Activity_Main.MG.Select_n).ACCOUNT_name, Activity_Main.MG.csi_data.get(Activity_Main.MG.Select_n).ACCOUNT_PASSWORD, Login_ID, Activity_Main.MG.Local_IP, Activity_Main.MG.nSignType, Login_extra, L_mark)) {
            // The timestamp is stored only on success, so a failed attempt does not delay the next
            // one.
            Activity_Main.MG.T_login = System.currentTimeMillis();

            TextView txt_acc = findViewById(R.id.text_ACCOUNT);
            txt_acc.setText(Activity_Main.MG.csi_data.get(Activity_Main.MG.Select_n).type_name);

        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)//不允许使用返回键
                    .setMessage("登陆失败")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {//确定监听
                        public void onClick(DialogInterface dialog, int which) {
                            finish();//结束
                        }
                    }).create();
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        //弹出来之后就不允许退出了，必须点确定或取消
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_MENU:
                            return true;
                        default:
                            return false;
                    }

                }
            });
            alertDialog.show();
        }
        MyLog.i("Login_cloud", "2");
    }

    /**
     * Closes the P2P socket if one is open, then logs out and releases the SDK. lPpSDK is null
     * afterwards, so a second call skips all of it.
     */
    public void Login_Logout(){// 主动断开连接并退出云服务器登录
        MyLog.i("Login_Logout","1");
        if(lPpSDK != null){
            if(nSckIdx != -1){
                lPpSDK.P2PUdpDisconnect(nSckIdx);
            }
            MyLog.i("二层云执行下线","nSckIdx:"+nSckIdx+" 用户:"+Activity_Main.MG.get_Login_name()+"IP:"+Activity_Main.MG.csi_data.get(Activity_Main.MG.Select_n).IP_PPD+"工作组:"+Activity_Main.MG.csi_data.get(Activity_Main.MG.Select_n).ACCOUNT_name);
            lPpSDK.Logout();
            lPpSDK.Uninitialize();
            lPpSDK = null;
        }
        MyLog.i("Login_Logout","2");
    }

    public static String getNormalSDCardPath()  {
        return Environment.getExternalStorageDirectory().getPath();
    }

    @Override
    public void OnDebugEvent(String strMsg) {
        MyLog.i("OnDebugEvent","nSckIdx:"+nSckIdx+" PPD日志: " + strMsg);
    }

    @Override
    public void OnReLoginEvent() {
        MyLog.i("OnReLoginEvent","nSckIdx:"+nSckIdx+" ");
    }

    /**
     * When Buf is longer than 4 bytes, it starts with a little-endian message id that can override
     * nResult. Id 1 ends handling silently; id 10 shows the pause notice through zanting and
     * returns. Ids 12 and 13 decode the rest as GBK text and map to codes -12 and -13. Code 0
     * means success; any other code shows a blocking dialog whose only button finishes the
     * activity. For example, bytes 0D 00 00 00 followed by text give id 13 and a login-failed
     * dialog showing that text.
     */
    @Override
    public void OnLoginEvent(int nResult, byte[] Buf, int nLength) {
        MyLog.i("OnLoginEvent","1");
        MyLog.i("OnLoginEvent","nSckIdx:"+nSckIdx+" ");
        String str = "";
        String str_Result = "";
        // A Buf of 4 bytes or fewer, or null, leaves nResult as given.
        if(Buf != null && Buf.length > 4){
            try {
                byte[] bt_n = new byte[4];
                System.arraycopy(Buf,0,bt_n,0,bt_n.length);
                int MessageID = bytesToInt(bt_n,0);
                switch (MessageID){
                    case 1:
                        return;
                    case 10: {
                        byte[] bt_str = new byte[Buf.length-bt_n.length];
                        System.arraycopy(Buf,bt_n.length,bt_str,0,bt_str.length);
                        str_Result = new String(bt_str,"GBK");
                        str = "人员工资已暂停发放"+"\n"+str_Result;
                        //重新定义返回结果码
                        nResult = -10;
                        zanting(str);
                        return;
                    }
                    case 12: {
                        byte[] bt_str = new byte[Buf.length-bt_n.length];
                        System.arraycopy(Buf,bt_n.length,bt_str,0,bt_str.length);
                        str_Result = new String(bt_str,"GBK");
                        //重新定义返回结果码
                        nResult = -12;
                        break;
                    }
                    case 13: {
                        byte[] bt_str = new byte[Buf.length-bt_n.length];
                        System.arraycopy(Buf,bt_n.length,bt_str,0,bt_str.length);
                        str_Result = new String(bt_str,"GBK");
                        //重新定义返回结果码
                        nResult = -13;
                        break;
                    }
                }
            } catch (UnsupportedEncodingException e1) {
                MyLog.i("登录返回结果解析错误","错误代码:"+e1.getMessage());
            }
        }
        if(nResult == 0){
            MyLog.i("登录结果","登录成功");
            update_UI_text_main("登录成功");
            Toast.makeText(this,"登录成功",Toast.LENGTH_SHORT).show();
        }else{
            SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM,5);
            switch (nResult) {
                case -13: str = "登陆失败"+"\n"+str_Result;
                    break;
                case -12: str = "本次认证已成功"+"\n"+str_Result;
                    break;
                case -10: str = "人员工资已暂停发放"+"\n"+str_Result;
                    break;
                case -8: str = "登录失败--已登记,请等待核查通知!";
                    break;
                case -7: str = "登录失败--服务器无人员在线，请稍后再试或联系社保中心!";
                    break;
                case -6: str = " 登录失败--已审核通过,不能再次登录!";
                    break;
                case -5: str = "登录失败--服务已到期,请续费!";
                    break;
                case -4: str = "登录失败--在线用户数已达授权值!";
                    break;
                case -3: str = " 登录失败--远程账号或密码错误!";
                    break;
                case -2: str = "登录失败--身份证号码不存在!";
                    break;
                case -1: str = "登录失败--远程网络访问超时!";
                    break;
                // Codes not listed, including positive ones, fall through to the generic message.
                default: str = "登录失败 -- 请重新下载应用";
                    break;
            }
            MyLog.i("登录结果","登录失败:"+str);
            update_UI_text_main("登录失败");

            soundPool.play(1,1, 1, 0, 0, 1.0f);

            AlertDialog alertDialog=new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)//不允许使用返回键
                    .setMessage(str)
                    .setPositiveButton("确定",new DialogInterface.OnClickListener() {//确定监听
                        public void onClick(DialogInterface dialog,int which) {
                            finish();//结束
                        }
                    }).create();
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        //弹出来之后就不允许退出了，必须点确定或取消
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_MENU:
                            return true;
                        default:
                            return false;
                    }

                }
            });
            alertDialog.show();
        }
        MyLog.i("OnLoginEvent","2");
    }

    /**
     * Shows the pause notice with two choices: continue, which logs in again with mark 2, and
     * quit, which finishes the activity.
     */
    public void zanting(String str){
            MyLog.i("zanting","1");
            // The continue button stays disabled for 5 one-second ticks and shows the seconds
            // left.
            time_zt = 5;
            AlertDialog alertDialog=new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)//不允许使用返回键
                    .setMessage(str)
                    .setPositiveButton("继续认证",new DialogInterface.OnClickListener() {//确定监听
                        public void onClick(DialogInterface dialog,int which) {
                            Login_cloud(2);
                        }
                    })
                    .setNegativeButton("退出认证",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            finish();
                        }
                    })
                    .create();
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        //弹出来之后就不允许退出了，必须点确定或取消
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_MENU:
                            return true;
                        default:
                            return false;
                    }

                }
            });
            alertDialog.show();
            // The positive button exists only after show(). It is disabled here and re-enabled by
            // mHandler_zt: the label counts 继续(4) down to 继续(1), then becomes 继续 and is enabled on
            // the fifth tick.
            button_zt = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button_zt.setEnabled(false);
            mHandler_zt = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 0:
                            time_zt --;
                            button_zt.setText("继续("+time_zt+")");
                            if(time_zt<=0){
                                button_zt.setText("继续");
                                button_zt.setEnabled(true);
                            }
                            break;
                    }
                }
            };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true){
                        try {
                            Thread.sleep(1*1000);
                            mHandler_zt.sendEmptyMessage(0);
                            if(time_zt<=0){
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            MyLog.i("zanting","2");
    }


    /**
     * Reads four bytes at offset as a little-endian int, the inverse of intToBytes: 0A 00 00 00
     * gives 10, and FF FF FF FF gives -1. src needs at least offset+4 bytes.
     */
    public static int bytesToInt(byte[] src, int offset) {
        return (src[offset] & 0xFF) | ((src[offset + 1] & 0xFF)<<8) | ((src[offset + 2] & 0xFF)<<16) | ((src[offset + 3] & 0xFF) << 24);
    }

    /**
     * Rebuilds the queue list from the first nCount names, skipping any that contain RCSERVER. One
     * placeholder is added when any name remains, so the shown position is the kept count plus
     * one: three kept names display position 4. A null name array leaves the list empty, and the
     * plain waiting text is shown.
     */
    @Override
    public void OnUserListEvent(int nCount, byte[] DevInfo, String[] UserNameAry) {
        MyLog.i("OnUserListEvent","1");
        MyLog.i("OnUserListEvent","nSckIdx:"+nSckIdx+" ");

        ListPerson.clear();
        for(int i=0;i<nCount;i++){
            if((UserNameAry != null) && (UserNameAry[i].indexOf("RCSERVER") < 0)){
                ListPerson.add(UserNameAry[i]);
            }
        }

        if(ListPerson.size()>0){
            ListPerson.add("additional");
        }
        DisplayPersonCurrentPosition();
        MyLog.i("OnUserListEvent","2");
    }

    /**
     * Refreshes the shown position only while no P2P socket is open. The new name is not added to
     * ListPerson, so the count stays as the last list left it.
     */
    @Override
    public void OnUserOnlineEvent(String szUserName) {
        MyLog.i("OnUserOnlineEvent","1");
        MyLog.i("OnUserOnlineEvent","nSckIdx:"+nSckIdx+" szUserName:"+szUserName);
        if(nSckIdx == -1){
            if(nSckIdx == -1){
                DisplayPersonCurrentPosition();
            }
            MyLog.i("OnUserOnlineEvent","2");
        }
    }

    /**
     * While no socket is open, removes the name from the queue list and shows the new position.
     * The placeholder stays, so removing the last real name leaves a count of 1.
     */
    @Override
    public void OnUserOfflineEvent(String szUserName) {
        MyLog.i("OnUserOfflineEvent","1");
        MyLog.i("OnUserOfflineEvent","nSckIdx:"+nSckIdx+" szUserName:"+szUserName);
        if(nSckIdx == -1){
            if (szUserName != null && ListPerson.contains(szUserName)) {
                ListPerson.remove(szUserName);
            }
            if(nSckIdx == -1){
                DisplayPersonCurrentPosition();
            }
            MyLog.i("OnUserOfflineEvent","2");
        }
    }

    // 设置人员排队位置显示信息
    public void DisplayPersonCurrentPosition() {
        // Shows the list size as the queue position, or a plain waiting text when the list is
        // empty.
        int count = ListPerson.size();

        if (count == 0) {
            update_UI_text_main("正在排队中，请耐心等待。");
        } else {
            update_UI_text_main("您当前排在第"+count+"位，请耐心等待。");
        }
    }

    /**
     * Reasons 0 and 1 give texts containing 断开连接. Posting that as main text makes Analysis_Msg
     * call Login_off and open its own quit prompt in addition to this dialog. Other reasons post
     * an empty text. Confirming here calls Login_off, which does nothing if over is already set,
     * then finishes.
     */
    @Override
    public void OnSelfOfflineEvent(int nResion, long nParam1, long nParam2) {
        MyLog.i("OnSelfOfflineEvent","1");
        MyLog.i("OnSelfOfflineEvent","nSckIdx:"+nSckIdx+" ");
        String str = "";
        switch (nResion) {
            case 0: str = "自己被迫离线，网络连接超时!,断开连接";
                break;
            case 1: str = "自己被迫离线，用户在别处登录!,断开连接";
                break;
        }
        Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);

        MyLog.i("被迫离线",""+str);
        update_UI_text_main(str);
        AlertDialog alertDialog=new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setCancelable(false)//不允许使用返回键
                .setMessage(str)
                .setPositiveButton("确定",new DialogInterface.OnClickListener() {//确定监听
                    public void onClick(DialogInterface dialog,int which) {
                        Login_off();
                        finish();
                    }
                }).create();
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    //弹出来之后就不允许退出了，必须点确定或取消
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_MENU:
                        return true;
                    default:
                        return false;
                }

            }
        });
        alertDialog.show();
        MyLog.i("OnSelfOfflineEvent","2");
    }

    @Override
    public void OnUserInfoEvent(int nResult, String szUserName, int nDevInfo) {
        MyLog.i("OnUserInfoEvent","nSckIdx:"+nSckIdx+" szUserName:"+szUserName);
    }

    @Override
    public void OnP2PMsgSendedEvent(int nResult, String szRcvUser, int nAppID, int nType) {

        MyLog.i("P2P消息发送结果通知","nResult: "+nResult+" 接收方szRcvUser: "+szRcvUser+" nAppID: "+nAppID+" nType:"+nType);
    }

    /**
     * Shows any P2P message as main text, so its keywords drive Analysis_Msg; if GBK decoding
     * throws, an empty string is posted.
     */
    @Override
    public void OnP2PMsgReceivedEvent(String szFromUser, int nAppID, int nType, byte[] Buf, int nLength) {
        MyLog.i("OnP2PMsgReceivedEvent","1");
        String str = "";
        try {
            str = new String(Buf,"GBK");
        } catch (UnsupportedEncodingException e) {
            MyLog.i("字符串解析","字符串解析错误,云服务器消息");
        }
        MyLog.i("OnP2PMsgReceivedEvent","nSckIdx:"+nSckIdx+" 内容:"+str);
        update_UI_text_main(str);
        MyLog.i("OnP2PMsgReceivedEvent","2");
    }

    // 连接连接成功或失败通知
    @Override
    public void OnP2PConnectedEvent(int nSocketIdx, int nResult, int nError) {
        MyLog.i("OnP2PConnectedEvent","1");
        MyLog.i("OnP2PConnectedEvent","nSckIdx:"+nSckIdx+" nSocketIdx:"+nSocketIdx+"1");
        // While a socket is in use, a result for a different socket is ignored. On success the
        // socket becomes nSckIdx, the resend queue is emptied and DUP_n restarts, so frames on the
        // new socket are numbered from 0. On failure nSckIdx returns to -1. Error codes 0, 1, 2,
        // 11 and 12 give the UDP traversal failure text; any other code posts an empty text.
        if(nSckIdx != -1 && nSckIdx != nSocketIdx){
            MyLog.i("OnP2PConnectedEvent","nSckIdx:"+nSckIdx+" nSocketIdx:"+nSocketIdx+" 发生重连问题");
            return;
        }
        String MsgTxt = "";
        if (nResult == 1){
            // 连接成功，nSocketIdx为连接句柄
            if(nSckIdx > -1){
                lPpSDK.P2PUdpDisconnect(nSckIdx);
            }
            nSckIdx = -1;
            nSckIdx = nSocketIdx;

            if(v_h264!=null){
                v_h264.removeAllElements();
            }
            DUP_n = 0;
            MsgTxt = "连接成功";
            // 连接成功 in the main text makes Analysis_Msg play the connected sound.
            update_UI_text_main(MsgTxt);
            MyLog.i("OnP2PConnectedEvent","nSckIdx:"+nSckIdx+" 2_"+MsgTxt);
        }else{
            switch (nError){
                case 0:
                case 1:
                case 2:
                case 11:
                case 12: MsgTxt = "连接失败，UDP穿透失败!";
                    break;
            }
            nSckIdx = -1;
            update_UI_text_main(MsgTxt);
            MyLog.i("OnP2PConnectedEvent","nSckIdx:"+nSckIdx+" 3 连接失败_"+MsgTxt);
        }
        MyLog.i("OnP2PConnectedEvent","2");
    }

    // P2P断开事件
    @Override
    public void OnP2PDisconnectedEvent(int nSocketIdx) {
        // Only a disconnect of the current socket clears nSckIdx; onPreviewFrame stops sending
        // once it is -1.
        MyLog.i("OnP2PDisconnectedEvent","nSckIdx:"+nSckIdx+" nSocketIdx:"+nSocketIdx);
        if(nSocketIdx == nSckIdx) nSckIdx = -1;
    }

    // 数据传输进度通知
    @Override
    public void OnP2PDataProgressEvent(int nSocketIdx, int nChannelIdx,
                                       int nResult, int nPercent_Snd, int nPercent_Rcv, String szFile_Snd,
                                       String szFile_Rcv) {
        MyLog.i("OnP2PDataProgressEvent","nSckIdx:"+nSckIdx+" nSocketIdx:"+nSocketIdx+" nChannelIdx:"+nChannelIdx+" nResult:"+nResult+" nPercent_Snd:"+nPercent_Snd+" nPercent_Rcv:"+nPercent_Rcv+" szFile_Snd:"+szFile_Snd+" szFile_Rcv:"+szFile_Rcv);
    }

    // 数据到达事件
    @Override
    public void OnP2PDataArrivedEvent(int nSocketIdx, int nChannelIdx,int nDataType,
                                      int nPacketIdx, int nPacketNum, byte[] Buffer, int nDataSize) {
        // Handles data on the current socket by channel: 1 is prompt text, 2 an audio clip, 3
        // frame-number reports that trigger resends, 4 face-box mode, and 5 light or other status
        // text. Data arriving after teardown, with no bytes, or with fewer bytes than nDataSize is
        // dropped. Data from any other socket is only logged.
        MyLog.i("OnP2PDataArrivedEvent","1");
        if(over){
            return;
        }
        MyLog.i("OnP2PDataArrivedEvent","1.1");
        // A null Buffer is logged and dropped.
        if(Buffer == null){
            MyLog.i("OnP2PDataArrivedEvent","nSckIdx:"+nSckIdx+" 收到空Buffer");
            return;
        }
        MyLog.i("OnP2PDataArrivedEvent","1.2");

        MyLog.i("OnP2PDataArrivedEvent","nSckIdx:"+nSckIdx+" 收到消息: "+nChannelIdx +"Buffer: "+Buffer.length +"nDataSize: "+nDataSize);

        MyLog.i("OnP2PDataArrivedEvent","1.3");
        if(nDataSize == 0){
            MyLog.i("OnP2PDataArrivedEvent","收到消息长度为0");
            return;
        }else if(Buffer.length < nDataSize){
            MyLog.i("OnP2PDataArrivedEvent","收到消息长度小于nDataSize");
            return;
        }else if(Buffer.length != nDataSize){
            //Buffer有时候比nDataSize大，但是以nDataSize为准，我们把Buffer里面的nDataSize长度的数据拷贝出来。
            byte[] bt_l = new byte[nDataSize];
            System.arraycopy(Buffer,0,bt_l,0,nDataSize);
            Buffer = new byte[nDataSize];
            System.arraycopy(bt_l,0,Buffer,0,nDataSize);
            MyLog.i("OnP2PDataArrivedEvent","数组长度与传来的长度不一致Buffer: "+Buffer.length +"nDataSize: "+nDataSize);
        }
        // Records the first socket seen; a later change is only logged and does not stop
        // processing.
        if(nSckIdx_2 == -1){
            nSckIdx_2 = nSckIdx;
        }else if(nSckIdx_2!=nSckIdx){
            MyLog.i("OnP2PDataArrivedEvent","nSckIdx发生变化,之前:"+nSckIdx_2+" 当前:"+nSckIdx);
        }

        String str_Buffer = "";
        if (nSocketIdx == nSckIdx){
            switch (nChannelIdx){
                // A text identical to the last one is dropped, so the same prompt is not reposted
                // and Analysis_Msg does not run again for it.
                case 1://文本消息通道
                    String str_t_1 = "";
                    try {
                        str_t_1 = new String(Buffer,"GBK");
                    } catch (UnsupportedEncodingException e1) {
                        MyLog.i("字符串解析","字符串解析错误");
                    }

                    MyLog.i("OnP2PDataArrivedEvent","收到命令通道1,内容:"+str_t_1);

                    if(str_news_limit.equals(str_t_1)){
                        return;
                    }
                    str_news_limit = str_t_1;


                    update_UI_text_main(str_t_1);
                    if(Buffer[0]!=0&&Buffer[0]!=1&&Buffer[0]==7){
                    }
                    break;
                case 2:
                    MyLog.i("OnP2PDataArrivedEvent","收到语音通道2");
                    try {
                        // Stops the current clip, writes the bytes to ts.rs on external storage
                        // and loads the file into the s_ls slot of the shared pool; the listener
                        // plays it once loading finishes. s_Current is set to 88, the value
                        // Analysis_Msg uses to mean no sound.
                        Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                        String str = "/ts.rs";
                        createFileWithByte_s(Buffer,str);
                        Activity_Main.af_SoundPool.s_id[Face_Activity_SoundPool.s_ls] = Activity_Main.af_SoundPool.soundPool.load(Environment.getExternalStorageDirectory()+str,1);
                        Activity_Main.af_SoundPool.s_Current = 88;
                        Activity_Main.af_SoundPool.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                                       int status) {
                                //播放也需要设置音量
                                Activity_Main.af_SoundPool.s_n = soundPool.play(Activity_Main.af_SoundPool.s_id[Face_Activity_SoundPool.s_ls], 1, 1, 0, 0, 1);
                            }
                        });
                    } catch (Exception e) {
                        MyLog.i("OnP2PDataArrivedEvent","语音文件解析错误:"+e.getMessage());
                    }
                    break;
                case 4:
                    try {
                        str_Buffer = new String(Buffer,"GBK");
                    } catch (UnsupportedEncodingException e1) {
                        MyLog.i("字符串解析","字符串解析错误,通道"+nChannelIdx);
                    }
                    // sjbosok switches to the second frame image and clears the hint; sjboson
                    // switches to the first and shows the hint to put the head in the frame. Other
                    // texts change nothing.
                    if(str_Buffer.indexOf("sjbosok")>=0){
                        update_UI_RXK_auxiliary(2);

                        ((TextView)findViewById(R.id.textView_rxk)).setText("");
                    }else if (str_Buffer.indexOf("sjboson")>=0){
                        update_UI_RXK_auxiliary(1);

                        ((TextView)findViewById(R.id.textView_rxk)).setText("请将头像放入镜框内");

                    }

                    break;
                case 5:
                    try {
                        str_Buffer = new String(Buffer,"GBK");
                    } catch (UnsupportedEncodingException e1) {
                        MyLog.i("字符串解析","字符串解析错误,通道"+nChannelIdx);
                    }
                    // Text containing 光线 goes to the light label and stays for 30 preview frames.
                    // Any other text replaces the textView_yc label and stays there.
                    if(str_Buffer.indexOf("光线")>=0){
                        MyLog.i("OnP2PDataArrivedEvent","收到光线数据通道2,内容:"+str_Buffer );

                        light_t = 30;
                        ((TextView)findViewById(R.id.textView_gx)).setText(str_Buffer);
                    }else{
                        ((TextView)findViewById(R.id.textView_yc)).setText(str_Buffer);
                    }
                    break;
                case 3:
                    String str_id="";
                    try {
                        str_id = new String(Buffer, "GBK");//字节数组转字符串
                    } catch (UnsupportedEncodingException e2) {
                        MyLog.i("字符串解析", "字符串解析错误,通道" + nChannelIdx);
                    }
                    MyLog.i("OnP2PDataArrivedEvent", "收到命令通道3,内容:" + str_id);

                    // A non-numeric report leaves id at 0, which matches no branch below.
                    int id = 0;

                    try {
                        id = Integer.parseInt(str_id);//把字符串转成int
                    } catch (Exception e) {

                    }

                    // The smallest queued frame number, starting from 10000, is only logged.
                    int a = 10000;
                    for (int k = 0; k < v_h264.size(); k++) {
                        if (v_h264.elementAt(k).move_n < a) {
                            a = v_h264.elementAt(k).move_n;
                        }
                    }
                    Log.d("mini", "<<<< " + a + "<<<<" + id);

                    // For example, 251 is frame 25 of type 1. A first 251 that is above Return_id
                    // makes 25 the new Return_id with count 0; the third repeat after that resends
                    // frame 25 and resets the count. Reports below the current id are ignored.
                    if (id >= 10) {
                        // 个位为类型（1或2），其余为帧ID
                        if(id%10==1){
                            id = id / 10;
                            if (Return_id == id) {
                                Return_n++;
                                if (Return_n >= 3) {
                                    Return_n = 0;
                                    h264_again(id);
                                }
                            } else {
                                if (id > Return_id) {
                                    Return_id = id;
                                    Return_n = 0;
                                }
                            }

                        }else{

                            // Type-2 reports use their own id and counter but resend in the same
                            // way; any other last digit is ignored.
                            if(id%10==2){
                                id = id / 10;
                                if (Return_cache_id == id) {
                                    Return_cache_n++;
                                    if (Return_cache_n >= 3) {
                                        Return_cache_n = 0;
                                        h264_again(id);
                                    }
                                } else {
                                    if (id > Return_cache_id) {
                                        Return_cache_id = id;
                                        Return_cache_n = 0;

                                    }
                                }
                            }
                        }


                    } else {
                        // A single-digit report acts only when it is 1 and no type-1 report has
                        // yet been seen; frame 0 is then resent.
                        if(Return_id==0&&id==1){
                            h264_again(0);
                        }
                    }

                    break;
            }
        }
        MyLog.i("OnP2PDataArrivedEvent","nSckIdx:"+nSckIdx+" 收到消息: "+nChannelIdx +"结束");
        MyLog.i("OnP2PDataArrivedEvent","2");
    }



    /**
     * Replaces the named file in the external storage root with the given bytes; errors are only
     * printed and are not reported to the caller.
     */
    private void createFileWithByte_s(byte[] bytes,String fileName) {
        MyLog.i("createFileWithByte_s","1");
        /**
         * 创建File对象，其中包含文件所在的目录以及文件的命名
         */
        File file = new File(Environment.getExternalStorageDirectory(),fileName);
        // 创建FileOutputStream对象
        FileOutputStream outputStream = null;
        // 创建BufferedOutputStream对象
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // 如果文件存在则删除
            if (file.exists()) {
                file.delete();
            }
            // 在文件系统中根据路径创建一个新的空文件
            file.createNewFile();
            // 获取FileOutputStream对象
            outputStream = new FileOutputStream(file);
            // 获取BufferedOutputStream对象
            bufferedOutputStream = new BufferedOutputStream(outputStream);
            // 往文件所在的缓冲输出流中写byte数据
            bufferedOutputStream.write(bytes);
            // 刷出缓冲输出流，该步很关键，要是不执行flush()方法，那么文件的内容是空的。
            bufferedOutputStream.flush();
        } catch (Exception e) {
            // 打印异常信息
            e.printStackTrace();
        } finally {
            // 关闭创建的流对象
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        MyLog.i("createFileWithByte_s","2");
    }



    /**
     * On API 23 and above, asks for camera access at run time with request code 1 if it is not yet
     * granted. The request is asynchronous, and this method returns at once.
     */
    public static void verifyPermissions_Camera(Activity activity) {
        MyLog.i("verifyPermissions_Camera","1");
        // 申请权限
        if (Build.VERSION.SDK_INT > 22) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
                MyLog.i("摄像头", "动态申请权限");
            }
        }
        MyLog.i("verifyPermissions_Camera","2");
    }

    /**
     * Prepares the surface and chooses the camera. Opening it, attaching the preview and creating
     * the encoder all wait for surfaceCreated, because setPreviewDisplay needs a surface that
     * exists.
     */
    public void Camera_Init(){
        MyLog.i("Camera_Init","1");
        cameraInterface = new CameraInterface();
        sView = findViewById(R.id.CameraSurfaceView);
        surfaceHolder = sView.getHolder();
        // 读取上次使用的摄像头
        String ui_cameraId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("open_Camera","");
        if(ui_cameraId.trim().length() > 0){
            // The saved id comes from switchCamera's preference write.
            cameraId = Integer.valueOf(ui_cameraId);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Every size change runs an autofocus; on success the focus mode is set and the
                // preview restarted.
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if(success){
                            cameraInterface.setCameraFocusMode(camera);
                            camera.startPreview();
                            camera.cancelAutoFocus();
                        }
                    }
                });
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // initCamera sets EncWidth/EncHeight, so the encoder must be created after it.
                initCamera();
                camera.cancelAutoFocus();
                MyEncoder = new H264Encoder(EncWidth, EncHeight);
                MyEncoder.OpenCoder();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Detaches the preview callback before stopping and releasing, so no frame is
                // delivered for a released camera.
                if(camera != null){
                    camera.setPreviewCallback(null);
                    if(isPreview){
                        camera.stopPreview();
                    }
                    camera.release();
                    camera = null;
                }
            }
        });
        MyLog.i("Camera_Init","2");
    }

    /**
     * Opens cameraId and configures it unless a preview is already running. Preview and picture
     * sizes are the supported ones nearest 640x480, and the fps range is the last one listed. NV21
     * is the semi-planar layout that the crop and rotate helpers work on. In portrait the display
     * turns 90 degrees and frames are rotated before encoding, so the encoder size is 240x320; in
     * landscape it is 320x240. Errors are logged and leave isPreview false.
     */
    private void initCamera(){
        MyLog.i("initCamera","1");
        if(!isPreview){
            camera = Camera.open(cameraId);
        }
        if(camera != null && !isPreview){
            try {
                Camera.Parameters parameters = camera.getParameters();
                List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                Camera.Size PrevSize = getOptimalPreviewSize(supportedPreviewSizes, 640, 480);
                List<int[]> SupPreFpsRangeList = parameters.getSupportedPreviewFpsRange();
                int[] SupPreRange = new int[2];
                // 取支持列表中的最后一个帧率范围
                for(int num = 0; num < SupPreFpsRangeList.size(); num++){
                    SupPreRange = SupPreFpsRangeList.get(num);
                }
                parameters.setPreviewFpsRange(SupPreRange[0], SupPreRange[1]);
                parameters.setPreviewSize(PrevSize.width, PrevSize.height);
                List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
                Camera.Size PicSize = getOptimalPreviewSize(supportedPictureSizes, 640, 480);
                parameters.setPictureSize(PicSize.width, PicSize.height);
                if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
                    camera.setDisplayOrientation(90);
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, info);
                    if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                        RotateFlag = -1;
                    }else{
                        RotateFlag = 1;
                    }
                    // The picture-size values are overwritten at once by the fixed Settings size,
                    // swapped in portrait so that the rotated frame's width comes first.
                    EncWidth = PicSize.height;
                    EncHeight = PicSize.width;
                    EncWidth = Settings_Height;
                    EncHeight = Settings_Width;
                }else{
                    camera.setDisplayOrientation(0);
                    RotateFlag = 0;
                    EncWidth = PicSize.width;
                    EncHeight = PicSize.height;
                    EncWidth = Settings_Width;
                    EncHeight = Settings_Height;
                }
                parameters.setPreviewFormat(ImageFormat.NV21);
                camera.setParameters(parameters);
                camera.setPreviewDisplay(surfaceHolder);
                camera.setPreviewCallback(this);
                if(!m_runVideoFlag){
                    m_runVideoFlag = true;
                    // Allocated only once, for the first encoder size: 240 x 320 x 3/2 = 115200
                    // bytes.
                    m_YuvBytes = new byte[EncWidth * EncHeight * 3 / 2];
                }
                camera.setParameters(parameters);
                camera.startPreview();
                tryAutoFocus(true, true);
                isPreview = true;
                MyLog.i("摄像头","开启完成");
            } catch (Exception e) {
                MyLog.i("摄像头开启错误","错误内容:"+e.getMessage());
            }
        }
        MyLog.i("initCamera","2");
    }

    /**
     * Acts only when a camera is open, and closes the encoder in the same step, so MyEncoder must
     * exist whenever camera is non-null.
     */
    private void Camera_Close(){
        MyLog.i("Camera_Close","1");
        if(camera != null){
            MyEncoder.CloseCoder();
            camera.setPreviewCallback(null);
            if(isPreview){
                camera.stopPreview();
                isPreview = false;
            }
            camera.release();
            camera = null;
        }
        MyLog.i("Camera_Close","2");
    }

    // 优先选择宽高比接近且高度最接近目标的尺寸
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h){
        MyLog.i("getOptimalPreviewSize","1");
        // The first pass keeps sizes whose width/height ratio is within 0.1 of w/h and takes the
        // one whose height is nearest h. The second pass drops the ratio rule only if nothing
        // passed. For 640x480, among 1280x720 (ratio 1.78, rejected), 800x600 and 640x480, the
        // result is 640x480. A null list returns null.
        double targetRatio = (double) w / h;
        Camera.Size optimalSize;
        if(sizes == null){
            optimalSize = null;
        }else{
            optimalSize = null;
            double minDiff = Double.MAX_VALUE;
            int targetHeight = h;
            for(Camera.Size size : sizes){
                double ratio = (double) size.width / size.height;
                if(!(Math.abs(ratio - targetRatio) > 0.1) && Math.abs(size.height - targetHeight) < minDiff){
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
            if(optimalSize == null){
                minDiff = Double.MAX_VALUE;
                for(Camera.Size size : sizes){
                    if(Math.abs(size.height - targetHeight) < minDiff){
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
            MyLog.i("getOptimalPreviewSize","2");
        }
        return optimalSize;
    }

    /**
     * Runs only in auto or macro focus mode. At startup the flash is turned off before focusing.
     * When focus finishes, or when autoFocus throws and the callback is called directly with
     * false, the flash mode is set to auto.
     */
    private void tryAutoFocus(boolean startup, boolean manual){
        MyLog.i("tryAutoFocus","1");
        if(camera != null){
            Camera.Parameters parameters = camera.getParameters();
            String focus_mode = parameters.getFocusMode();
            if(focus_mode != null && (focus_mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focus_mode.equals(Camera.Parameters.FOCUS_MODE_MACRO))){
                String old_flash = parameters.getFlashMode();
                if(startup && old_flash != null && old_flash != Camera.Parameters.FLASH_MODE_OFF){
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                }
                Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        camera.setParameters(parameters);
                    }
                };
                try {
                    camera.autoFocus(autoFocusCallback);
                } catch (RuntimeException e) {
                    autoFocusCallback.onAutoFocus(false, camera);
                    e.printStackTrace();
                }
            }
        }
        MyLog.i("tryAutoFocus","2");
    }

    /**
     * With more than one camera: closes the current camera and its encoder, then opens the next id
     * modulo the count (with two cameras, 1 becomes 0). It saves that id as open_Camera for the
     * next Camera_Init and starts a new encoder at the size initCamera just chose. With a single
     * camera nothing happens.
     */
    private void switchCamera(){
        MyLog.i("switchCamera","1");
        int n_cameras = Camera.getNumberOfCameras();
        if(n_cameras > 1){
            if(camera != null){
                MyEncoder.CloseCoder();
                camera.setPreviewCallback(null);
                if(isPreview){
                    camera.stopPreview();
                    isPreview = false;
                }
                camera.release();
                camera = null;
            }
            cameraId = (cameraId + 1) % n_cameras;
            initCamera();
            // 保存当前使用的摄像头
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("open_Camera", String.valueOf(cameraId));
            editor.apply();
            MyEncoder = new H264Encoder(EncWidth, EncHeight);
            MyEncoder.OpenCoder();
        }
        MyLog.i("switchCamera","2");
    }

    /**
     * Returns null for an empty array; otherwise returns BitmapFactory's result, which is also
     * null when the bytes are not an image.
     */
    public Bitmap BytesBitmap(byte[] b) {
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        else {
            return null;
        }
    }

    /**
     * For each frame while a socket is open: crops and rotates the NV21 data to the encoder size
     * and drops queued frames numbered below Return_id. It encodes only while fewer than 10 frames
     * are queued, and sends each encoded frame on channel 3 tagged with DUP_n and Attitude_n.
     * handle_ok is false throughout so that Login_off can wait for it.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        MyLog.i("onPreviewFrame","1");
        if(over){
            return;
        }
        handle_ok = false;
        try {
            if(light_t > 0){
                light_t--;
                if(light_t <= 0){
                    ((TextView)findViewById(R.id.textView_gx)).setText("");
                }
            }
            if(nSckIdx > -1){
                D2_data = new byte[data.length];
                System.arraycopy(data,0,D2_data,0,data.length);


                int H264_size = 0;
                // Output room of three bytes per pixel of the encoder size, e.g. 230400 bytes for
                // 320x240; the cropped input is 320 x 240 x 3/2 = 115200 bytes.
                byte[] H264_b = new byte[EncWidth*EncHeight*3];
                byte[] YuvBytes = new byte[Settings_Width * Settings_Height * 3/2];


                // The source size is the actual preview size, e.g. 640x480, from which the centre
                // 320x240 is cut.
                int Cm_w = camera.getParameters().getPreviewSize().width;
                int Cm_h = camera.getParameters().getPreviewSize().height;
                YUV420spProcess(D2_data, Cm_w, Cm_h,YuvBytes, Settings_Width, Settings_Height, RotateFlag);


                for (int i = 0; i < v_h264.size(); i++) {
                    // i-- keeps the index on the element that moved into the removed slot.
                    if (v_h264.elementAt(i).move_n < Return_id) v_h264.remove(i--);
                }
                if(v_h264.size()<10){
                    H264_size = MyEncoder.StartCodec(YuvBytes, YuvBytes.length, H264_b);
                }else{
                    // With 10 frames waiting, nothing is encoded or sent for this frame.
                    D2_data = null;
                }


                if(H264_size > 0){
                    byte[] h264_l = new byte[H264_size];
                    System.arraycopy(H264_b,0,h264_l,0,H264_size);

                    // Packet layout: the 32-character MD5 hex text, then the frame number and the
                    // pose code as 4-byte little-endian ints, then the H.264 bytes; h264_again
                    // rebuilds the same layout. A 1000-byte frame gives a 1040-byte packet, or
                    // 1008 bytes if hashing failed and the text is empty.
                    v_h264.addElement(new h264_c(DUP_n, h264_l,Attitude_n));
                    byte[] bt = Activity_cs.intToBytes(v_h264.elementAt(v_h264.size() - 1).move_n);
                    byte[] bt_Attitude = Activity_cs.intToBytes(v_h264.elementAt(v_h264.size() - 1).Attitude_id);
                    byte[] bt_MD5 = v_h264.elementAt(v_h264.size() - 1).str_md5.getBytes();
                    bt = Activity_cs.byteMerger(bt,bt_Attitude);
                    bt = Activity_cs.byteMerger(bt,v_h264.elementAt(v_h264.size() - 1).h264);
                    byte[] h264Buff = Activity_cs.byteMerger(bt_MD5,bt);

                    H264_size = h264Buff.length;
                    // DUP_n advances only for frames actually encoded, so queued frame numbers are
                    // consecutive.
                    DUP_n++;
                    MyLog.i("传输摄像头捕捉内容","nSckIdx:"+nSckIdx+"张数ID:"+DUP_n+"长度:"+H264_size);

                    boolean P2PUdpData_b = lPpSDK.P2PUdpData(nSckIdx, 3, h264Buff, H264_size,false,true);
                    MyLog.i("传输摄像头捕捉内容",(P2PUdpData_b ? "发送成功":"发送失败")+"nSckIdx:"+nSckIdx+"传输执行完成");
                    if(!P2PUdpData_b){
                        // The toast shows on the first failure, then again only after 30 more
                        // failures, while shibai_n counts 30 down to 0.
                        if(shibai_n==0){
                            Toast.makeText(this,"传输失败",Toast.LENGTH_SHORT).show();
                            shibai_n = 30;
                        }else{
                            shibai_n--;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            MyLog.i("摄像头回调出错",e.toString());
        }
        handle_ok = true;
        MyLog.i("onPreviewFrame","2");

    }

    /**
     * Converts an NV21 frame to one opaque ARGB int per pixel in rgb, which needs width*height
     * entries. Each chroma pair, V then U, serves two pixels across and two rows down. Channels
     * are clamped to 0..262143, an 18-bit range, and their top 8 bits are packed. For example, a
     * pixel with Y byte 16 and both chroma bytes 128 becomes 0xff000000.
     */
    public static void decodeYUV420SPrgb565(int[] rgb, byte[] yuv420sp, int width, int height) {
        final int frameSize = width * height;

        for (int j = 0, yp = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = (0xff & ((int) yuv420sp[yp])) - 16;
                if (y < 0) {
                    y = 0;
                }
                if ((i & 1) == 0) {
                    v = (0xff & ((int) yuv420sp[uvp++])) - 128;
                    u = (0xff & ((int) yuv420sp[uvp++])) - 128;
                }
                int y1192 = 1192 * y;
                int r = y1192 + 1634 * v;
                int g = y1192 - 833 * v - 400 * u;
                int b = y1192 + 2066 * u;
                r = r < 0 ? 0 : ((r > 262143) ? 262143 : r);
                g = g < 0 ? 0 : ((g > 262143) ? 262143 : g);
                b = b < 0 ? 0 : ((b > 262143) ? 262143 : b);
                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000)
                        | ((g >> 2) & 0xff00)
                        | ((b >> 10) & 0xff);
            }
        }
    }




    /**
     * One encoded frame kept for resending. str_md5 is the uppercase hex MD5 of the frame number,
     * pose code and H.264 bytes in that order, the same bytes that follow it in the sent packet;
     * if hashing throws, it stays empty.
     */
    public class h264_c{
        /**
         * Frame number taken from DUP_n; compared with Return_id and with resend ids.
         */
        int move_n = 0;
        byte[] h264;
        String str_md5 = "";
        int Attitude_id = 0;

        h264_c(int n,byte[] bt,int Attitude){
            move_n = n;
            h264 = bt;
            Attitude_id = Attitude;
            byte[] bt_q = intToBytes(move_n);
            byte[] bt_zt = intToBytes(Attitude_id);
            bt_q= byteMerger(bt_q,bt_zt);
            byte[] bs = byteMerger(bt_q,h264);
            try {
                str_md5 = getFileMD5(bs);
            } catch (NoSuchAlgorithmException | IOException e) {
            }
        }
    }

    /**
     * Every second, posts a random prompt from str_cs_l as main text, which also drives
     * Analysis_Msg, until the back key clears cs_t_k. The message keeps the default what of 0, so
     * the handler treats it as main text.
     */
    class MyThread implements Runnable {
        @Override
        public void run() {
            while (cs_t_k) {
                try {
                    Thread.sleep(1 * 1000);
                    int n = HQ_suiji(0, str_cs_l.length - 1);
                    mHandler_update_UI.sendEmptyMessage(0);
                    Message msg = new Message();
                    msg.obj = str_cs_l[n];
                    mHandler_update_UI.sendMessage(msg);
                } catch (InterruptedException e) {
                    MyLog.i("循环线程出错", "错误代码:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Crops the NV21 frame around its centre to Process_w x Process_h, then rotates it by
     * RotateFlag: 1 turns it 90 degrees clockwise, -1 the other way, and 0 copies it. str_mode is
     * fixed, and both mode cases do the same work. Process_Data must hold Process_w*Process_h*3/2
     * bytes.
     */
    private void YUV420spProcess(byte[] Original_Data,int Original_w,int Original_h,byte[] Process_Data,int Process_w,int Process_h,int RotateFlag){
        String str_mode = "不缩放";
        byte[] newData = new byte[Process_w*Process_h*3/2];

        switch (str_mode){
            case"不缩放":
                YUV420spCut(Original_Data,Original_w,Original_h,newData,Process_w,Process_h);
                if(RotateFlag==1){
                    YUV420sp90(newData,Process_Data,Process_w,Process_h);
                }else if (RotateFlag==-1){
                    YUV420sp270(newData,Process_Data,Process_w,Process_h);
                }else{
                    System.arraycopy(newData,0,Process_Data,0,newData.length);
                }
                break;
            case"缩放":
                YUV420spCut(Original_Data,Original_w,Original_h,newData,Process_w,Process_h);
                if(RotateFlag==1){
                    YUV420sp90(newData,Process_Data,Process_w,Process_h);
                }else if (RotateFlag==-1){
                    YUV420sp270(newData,Process_Data,Process_w,Process_h);
                }else{
                    System.arraycopy(newData,0,Process_Data,0,newData.length);
                }
                break;
        }
    }

    /**
     * Cuts the centre Process_w x Process_h block out of an Original_w x Original_h semi-planar
     * frame, which must be at least that large. Offsets are made even so that each chroma pair
     * stays whole; for 640x480 to 320x240 they are 160 and 120. The two bytes of every chroma pair
     * are swapped on copy, so NV21's V-U order leaves as U-V.
     */
    private void YUV420spCut(byte[] Original_Data,int Original_w,int Original_h,byte[] Process_Data,int Process_w,int Process_h) {
        // 1:剪切y分量
        int w_div = (Original_w - Process_w) / 2;
        if (w_div % 2 != 0) {
            w_div--;
        }
        int h_div = (Original_h - Process_h) / 2;
        if (h_div % 2 != 0) {
            h_div--;
        }
        {
            for (int i = 0; i < Process_h; i++) {
                for (int j = 0; j < Process_w; j++) {
                    Process_Data[i * Process_w + j] = Original_Data[(i + h_div) * Original_w + j + w_div];
                }
            }
        }
        // 2:重新排列uv分量
        {
            int src_y_length = Original_w * Original_h;
            int dst_y_length = Process_w * Process_h;
            int index = dst_y_length;
            int p;
            // Chroma rows are half height, so the vertical offset is h_div/2 rows. The horizontal
            // offset stays w_div bytes because each chroma row holds width bytes in pairs. For
            // 640x480 to 320x240 this is 307200 + 60*640 + 160.
            int src_begin = src_y_length + (h_div / 2) * Original_w + w_div;
            for (int i = 0; i < Process_h / 2; i++) {
                for (int j = 0; j < Process_w / 2; j++) {
                    p = (i * Original_w) + src_begin + j * 2;

                    Process_Data[index] = Original_Data[p + 1];
                    Process_Data[index + 1] = Original_Data[p];
                    index += 2;
                }
            }
        }
    }

    /**
     * Rotates a Process_w x Process_h semi-planar frame 90 degrees clockwise into one that is
     * Process_h wide and Process_w high: output row i is input column i read from bottom to top.
     * The chroma plane is turned the same way, one pair at a time, keeping each pair's byte order.
     */
    private void YUV420sp90(byte[] Original_Data,byte[] Process_Data,int Process_w,int Process_h) {
        int wh = Process_w * Process_h;
        int k = 0;
        {
            for (int i = 0; i < Process_w; i++) {
                for (int j = Process_h - 1; j >= 0; j--) {
                    Process_Data[k] = Original_Data[Process_w * j + i];
                    k++;
                }
            }
        }
        {
            for (int i = 0; i < Process_w; i += 2) {
                for (int j = Process_h / 2 - 1; j >= 0; j--) {
                    Process_Data[k] = Original_Data[Process_w * j + wh + i];
                    Process_Data[k + 1] = Original_Data[Process_w * j + wh + i + 1];
                    k += 2;
                }
            }
        }
    }

    /**
     * Rotates 90 degrees counter-clockwise: output row i is input column Process_w-1-i read from
     * top to bottom, giving a Process_h-wide frame. The chroma pairs are read column by column
     * from the right edge, keeping each pair's byte order.
     */
    private void YUV420sp270(byte[] Original_Data,byte[] Process_Data,int Process_w,int Process_h) {
        int wh = Process_w * Process_h;
        int k = 0;
        for (int i = 0; i < Process_w; i++) {
            for (int j = 0; j < Process_h; j++) {
                Process_Data[k] = Original_Data[Process_w - 1 - i + Process_w * j];
                k++;
            }
        }
        for (int i = 0; i < Process_w; i += 2) {
            int nPos = wh + Process_w - 1;
            for (int j = 0; j < Process_h / 2; j++) {
                Process_Data[k] = Original_Data[nPos - i - 1];//V
                Process_Data[k + 1] = Original_Data[nPos - i];//U
                k += 2;
                nPos += Process_w;
            }
        }
    }

    /**
     * Little-endian, lowest byte first: 258 gives 02 01 00 00, and bytesToInt reverses it.
     */
    public static byte[] intToBytes(int value)
    {
        byte[] byte_src = new byte[4];
        byte_src[3] =  (byte) ((value & 0xFF000000)>>24);
        byte_src[2] =  (byte) ((value & 0x00FF0000)>>16);
        byte_src[1] =  (byte) ((value & 0x0000FF00)>>8);
        byte_src[0] =  (byte) (value & 0x000000FF);
        return byte_src;
    }

    /**
     * Returns a new array holding byte_1 followed by byte_2; neither input is changed.
     */
    public static byte[] byteMerger(byte[] byte_1, byte[] byte_2){
        byte[] byte_3 = new byte[byte_1.length+byte_2.length];
        System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
        System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
        return byte_3;
    }

    private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4','5', '6', '7', '8','9', 'A', 'B', 'C', 'D',  'E', 'F'};

    /**
     * MD5 of the whole array, returned as 32 uppercase hex characters.
     */
    private static String getFileMD5(byte[] bt) throws NoSuchAlgorithmException, IOException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(bt, 0, bt.length);
        return toHexString(md5.digest());
    }

    // 把字节数组转换为16进制(字符串表示)
    public static String toHexString(byte[] b) {
        // Two characters per byte, high nibble first: byte 0xAB (-85 as a Java byte) becomes AB,
        // and 0x05 becomes 05.
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);/* 取出这个字节的高4位，通过HEX_DIGITS[]数组得为'0'-'F'中的某一个 */
            sb.append(HEX_DIGITS[b[i] & 0x0f]);  /* 取出这个字节的低4位，通过HEX_DIGITS[]数组得为'0'-'F'中的某一个 */
        }
        return sb.toString();
    }


    /**
     * Resends the first queued frame numbered id on the current socket, in the same packet layout
     * as onPreviewFrame; an id no longer queued sends nothing. A failed send is followed by a
     * 4-byte probe {0,1,2,3} on the same channel, whose result is only logged.
     */
    public void h264_again(int id){
        MyLog.i("h264_again","1");
        if (over) {
            return;
        } else {
            for (int k = 0; k < v_h264.size(); k++) {
                if (v_h264.elementAt(k).move_n == id) {
                    byte[] bt = Activity_cs.intToBytes(v_h264.elementAt(k).move_n);
                    byte[] bt_Attitude = Activity_cs.intToBytes(v_h264.elementAt(k).Attitude_id);
                    byte[] bt_MD5 = v_h264.elementAt(k).str_md5.getBytes();
                    bt = Activity_cs.byteMerger(bt,bt_Attitude);
                    bt = Activity_cs.byteMerger(bt,v_h264.elementAt(k).h264);
                    byte[] h264Buff = Activity_cs.byteMerger(bt_MD5,bt);
                    boolean P2PUdpData_b = lPpSDK.P2PUdpData(nSckIdx, 3, h264Buff, h264Buff.length,false,true);
                    MyLog.i("重发"+(P2PUdpData_b ? "发送成功":"发送失败"),"nSckIdx:"+nSckIdx+" cf_ID "+id+" ");
                    if(!P2PUdpData_b){
                        byte[] bt_cs = {0,1,2,3};
                        boolean P2PUdpData_b_cs = lPpSDK.P2PUdpData(nSckIdx, 3, bt_cs, bt_cs.length,false,true);
                        MyLog.i("重发测试"+(P2PUdpData_b_cs ? "发送成功":"发送失败"),"nSckIdx:"+nSckIdx);
                    }
                    // cf_n counts consecutive resends of the same id. When it passes cf_max (30),
                    // the packet is written to cfnr.txt as comma-separated signed byte values (65
                    // and -1 give "65,-1,") and the count restarts. For a new id this first
                    // happens on its 32nd consecutive resend.
                    if(cf_id!=id){
                        cf_id = id;
                        cf_n = 0;
                    }else{
                        cf_n++;
                    }
                    if(cf_n>cf_max){
                        cf_n = 0;
                        String cf_s = "";
                        for(int i=0;i<h264Buff.length;i++){
                            cf_s+=(int)h264Buff[i]+",";
                        }
                        createFileWithByte(cf_s.getBytes());
                    }
                    MyLog.i("重发","cf_max: "+cf_max+" cf_n: "+cf_n);
                    break;
                }
            }
            MyLog.i("h264_again","2");
        }
    }

    /**
     * Number given to the next encoded frame; reset to 0 on each new connection.
     */
    int DUP_n = 0;
    int cf_n = 0;
    int cf_max = 30;
    int cf_id = 0;

    /**
     * Copy of the latest preview frame before cropping; set to null when the queue is full.
     */
    byte[] D2_data;

    /**
     * Same replace-and-write as createFileWithByte_s, but with the fixed name cfnr.txt in the
     * external storage root.
     */
    private void createFileWithByte(byte[] bytes) {
        MyLog.i("createFileWithByte","1");
        /**
         * 创建File对象，其中包含文件所在的目录以及文件的命名
         */
        File file = new File(Environment.getExternalStorageDirectory(),"cfnr.txt");
        // 创建FileOutputStream对象
        FileOutputStream outputStream = null;
        // 创建BufferedOutputStream对象
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // 如果文件存在则删除
            if (file.exists()) {
                file.delete();
            }
            // 在文件系统中根据路径创建一个新的空文件
            file.createNewFile();
            // 获取FileOutputStream对象
            outputStream = new FileOutputStream(file);
            // 获取BufferedOutputStream对象
            bufferedOutputStream = new BufferedOutputStream(outputStream);
            // 往文件所在的缓冲输出流中写byte数据
            bufferedOutputStream.write(bytes);
            // 刷出缓冲输出流，该步很关键，要是不执行flush()方法，那么文件的内容是空的。
            bufferedOutputStream.flush();
        } catch (Exception e) {
            // 打印异常信息
            e.printStackTrace();
        } finally {
            // 关闭创建的流对象
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        MyLog.i("createFileWithByte","2");
    }

    /**
     * Pose code tagged onto each new frame. Analysis_Msg sets it from the prompt: 0 front, 1 left,
     * 2 right, 3 up, 4 down, 5 open mouth, 8 eyes closed. It stays 88 until a posing prompt
     * arrives.
     */
    int Attitude_n = 88;

    /**
     * Prefix from the last register or check outcome, put in front of the disconnect text in the
     * quit prompt; empty until such an outcome has been seen.
     */
    String Check_s = "";

//这里主要依据主文字的内容来分析，决定播放的语音和GIF
    public void Analysis_Msg(String str_Msg){
        MyLog.i("Analysis_Msg","1");
        if(over){
            return;
        }
            // A disconnect text ends the session: Login_off runs once, and the quit prompt has no
            // cancel. Parsing does not stop, so the sound and animation steps below still run on
            // the same text.
            if(str_Msg.indexOf("断开连接")>=0){
                MyLog.i("分析内容","收到断开命令");

                Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                Login_off();

                TS_Quit(Check_s+"断开连接",false);
            }
            // n is the sound slot to play, with 88 meaning none. max is the SoundPool loop count:
            // 0 plays once, -1 repeats until stopped, and 1 plays twice.
            int n = 88;
            int max = 0;

            // Only the first matching branch runs, so more specific texts come first. For example,
            // 正在检测,请正视摄像头 is tested before 请正视摄像头, giving its own sound, pose 0 and one repeat
            // instead of endless looping. Most branches do not restart a sound that equals
            // s_Current, and leave n at 88.
            if(str_Msg.indexOf("连接成功") >= 0){
                // Connection results always restart their sound, without the s_Current check.
                Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                max = 0;
                n = Face_Activity_SoundPool.s_ljcg_qddsh;
            }else if(str_Msg.indexOf("连接失败") >= 0){
                Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                max = 0;
                n = Face_Activity_SoundPool.s_ljsb;
            }else if(str_Msg.indexOf("秒钟后开始登记") >= 0){
                max = 0;
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_dj_rxdj){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_dj_rxdj;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
            }else if(str_Msg.indexOf("进行人像核查") >= 0){
                max = 0;
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_sh_rxsh) {
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_sh_rxsh;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
            }else if(str_Msg.indexOf("开始姿态检测") >= 0){
                max = 0;
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_sh_zt_rxsh){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_sh_zt_rxsh;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
            }else if(str_Msg.indexOf("重新进行姿态检测") >= 0){
                max = 0;
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_sh_zt_cxjc){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_sh_zt_cxjc;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
            }else if(str_Msg.indexOf("请将头部向右轻微转动") >= 0){
                Attitude_n = 2;
                max = -1;
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_sh_zt_xyzd){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_sh_zt_xyzd;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
            }else if(str_Msg.indexOf("请将头部向左轻微转动") >= 0){
                Attitude_n = 1;
                max = -1;
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_sh_zt_xzzd){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_sh_zt_xzzd;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
            }else if(str_Msg.indexOf("请张开嘴") >= 0){
                Attitude_n = 5;
                max = -1;
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_sh_zt_qzz){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_sh_zt_qzz;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
            }else if(str_Msg.indexOf("验证成功,剩余") >= 0){
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_sh_zt_yzcg){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_sh_zt_yzcg;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
                max = 0;
            }else if(str_Msg.indexOf("姿态验证成功") >= 0){
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_sh_zt_ztyzcg){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_sh_zt_ztyzcg;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
                max = 0;
            }else if(str_Msg.indexOf("秒钟后开始检测") >= 0){
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_sh_jt_rxsh){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_sh_jt_rxsh;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
                max = 0;
            }else if(str_Msg.indexOf("审核图片达到上限") >= 0){
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_sh_jt_tpsx){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_sh_jt_tpsx;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
                max = 0;
            }else if(str_Msg.indexOf("正在检测,请正视摄像头") >= 0){
                Attitude_n = 0;
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_sh_jt_zssxt){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_sh_jt_zssxt;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
                max = 1;
            }else if(str_Msg.indexOf("静态人像验证成功") >= 0){
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_shcg){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_shcg;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
                max = 0;
            }else if(str_Msg.indexOf("请正视摄像头") >= 0){
                Attitude_n = 0;
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_dj_zssxt){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_dj_zssxt;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
                max = -1;
            }else if(str_Msg.indexOf("请向左轻微转动") >= 0){
                Attitude_n = 1;
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_dj_xzzd){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_dj_xzzd;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
                max = -1;
            }else if(str_Msg.indexOf("请向右轻微转动") >= 0){
                Attitude_n = 2;
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_dj_xyzd){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_dj_xyzd;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
                max = -1;
            }else if(str_Msg.indexOf("请轻微左右摇头") >= 0){
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_dj_zyyt){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_dj_zyyt;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
                max = -1;
            }else if(str_Msg.indexOf("请正面摄像头闭眼") >= 0){
                Attitude_n = 8;
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_dj_by){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_dj_by;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
                max = -1;
            }else if(str_Msg.indexOf("请正面摄像头抬头") >= 0){
                Attitude_n = 3;
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_dj_tt){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_dj_tt;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
                max = -1;
            }else if(str_Msg.indexOf("请正面摄像头低头") >= 0){
                Attitude_n = 4;
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_dj_dt){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_dj_dt;
                    Activity_Main.af_SoundPool.s_Current = n;
                }
                max = -1;
            }else if(str_Msg.indexOf("登记成功") >= 0){
                // Each outcome sets Check_s even when its sound is already current. The label
                // reset and face-box style 1 happen only when the sound changes.
                Check_s = "登记成功,";
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_djcg){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_djcg;
                    Activity_Main.af_SoundPool.s_Current = n;
                    max = 0;
                    ((TextView)findViewById(R.id.textView_rxk)).setText("");
                    update_UI_RXK_auxiliary(1);
                }
            }else if(str_Msg.indexOf("登记失败") >= 0){
                Check_s = "登记失败,";
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_djsb){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_djsb;
                    Activity_Main.af_SoundPool.s_Current = n;
                    max = 0;
                    ((TextView)findViewById(R.id.textView_rxk)).setText("");
                    update_UI_RXK_auxiliary(1);
                }
            }else if(str_Msg.indexOf("核查成功") >= 0){
                Check_s = "核查成功,";
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_shcg){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_shcg;
                    Activity_Main.af_SoundPool.s_Current = n;
                    max = 0;
                    ((TextView)findViewById(R.id.textView_rxk)).setText("");
                    update_UI_RXK_auxiliary(1);
                }
            }else if(str_Msg.indexOf("核查失败") >= 0){
                Check_s = "核查失败,";
                if(Activity_Main.af_SoundPool.s_Current != Face_Activity_SoundPool.s_shsb){
                    Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                    n = Face_Activity_SoundPool.s_shsb;
                    Activity_Main.af_SoundPool.s_Current = n;
                    max = 0;
                    ((TextView)findViewById(R.id.textView_rxk)).setText("");
                    update_UI_RXK_auxiliary(1);
                }
            }
            // The same text also picks the guide animation. 等待结果 then forces the waiting animation
            // and stops the sound, overriding any sound chosen above.
            update_UI_GIF_auxiliary(str_Msg);
            if(str_Msg.indexOf("等待结果") >= 0){
                update_UI_GIF_auxiliary("等待");

                Activity_Main.af_SoundPool.soundPool.stop(Activity_Main.af_SoundPool.s_n);
                n = 88;
            }

            // The returned stream id is kept in s_n so that later stop calls reach it.
            if(n != 88){
                Activity_Main.af_SoundPool.s_n = Activity_Main.af_SoundPool.soundPool.play(Activity_Main.af_SoundPool.s_id[n], 1, 1, 0, max, 1);
            }


        MyLog.i("Analysis_Msg","2");
    }
}
