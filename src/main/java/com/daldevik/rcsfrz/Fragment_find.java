/*
 * Discovery tab that hosts a WebView page and the city header. onCreateView creates the
 * loading-overlay Handler, picks the start URL by login state and calls open_web. open_web
 * configures the WebView and sends page start and finish to that Handler, which shows and hides
 * the overlay. While visible, the fragment registers itself in
 * Activity_Main.main_Activity.fg_find, and onKeyDown steps back through page history. Geolocation
 * prompts are granted only to the start URL's origin.
 */
package com.daldevik.rcsfrz;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

public class Fragment_find extends Fragment {

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            // Only the visible instance is published, and hiding clears the reference, so fg_find
            // is null whenever this tab is not shown.
            Activity_Main.main_Activity.fg_find = this;
        } else {
            Activity_Main.main_Activity.fg_find = null;
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    View view; //这个变量是所有内容的总和
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_find, container, false);

        //城市点击开始启动城市查询
        TextView tv_City = view.findViewById(R.id.textView_t_City3);
        tv_City.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!Activity_Main.MG.CSI_Personnel)//非特殊人员点击
                    Activity_Main.MG.open_city();
            }
        });

        /******************************************
         * 使用handler处理网页加载事件，显示或隐藏加载界面
         *****************************************/
        mHandler=new Handler(){
            // Message 0 shows the loading overlay, message 1 hides it, and other codes are
            // ignored. The Handler is assigned before open_web so the page callbacks always find
            // it set.
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        ((ConstraintLayout)view.findViewById(R.id.find_Loading)).setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        ((ConstraintLayout)view.findViewById(R.id.find_Loading)).setVisibility(View.GONE);
                        break;
                }
            }
        };

        /********************************
         * 启动网页
         */
        String Url_s=Activity_Main.MG.IP_first_cloud+"!FilesData/App_FatherPage.html";
        // A non-empty login name switches to a page under the service port built from city id and
        // account name. Example: city id 12 and account abc give the port, then
        // /!FilesData/!html/12/abc/App_FatherPage.html. Without a login, the shared page on the
        // cloud host loads.
        if(Activity_Main.MG.get_Login_name().length()>0){
            //登陆成功后默认网页
            Url_s=Activity_Main.MG.get_type_two_Service_port()+"/!FilesData/!html/"+Activity_Main.MG.Select_city_id+"/"+Activity_Main.MG.get_ACCOUNT_name()+"/App_FatherPage.html";
        }
        MyLog.i("加载的链接地址",Url_s);
        open_web(R.id.Toweb,Url_s);

        ImageButton ib_return = view.findViewById(R.id.imageButton_return);
        ib_return.setOnTouchListener(Method_General.TouchDark);
        ib_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebView browser = view.findViewById(R.id.Toweb);
                browser.goBack();            }
        });
        // The back button exists in the layout but stays hidden, so history navigation goes
        // through onKeyDown.
        ib_return.setVisibility(View.GONE);//隐藏返回按钮
        return view;
    }

    //监听返回按钮
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Not a Fragment override, so it runs only when key events are forwarded here. It goes
        // back when the key is Back and history exists. It returns true in every case, reporting
        // the key as handled even when nothing changed.
        WebView browser = view.findViewById(R.id.Toweb);
        if (keyCode == KeyEvent.KEYCODE_BACK && browser.canGoBack()) {

            browser.goBack();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        update_UI_city();
    }

    /**
     * Same fallback chain as the home tab's city header, written to this layout's own label.
     */
    public void update_UI_city() {
        String CITYSET=Activity_Main.MG.Select_city;
        //有CSI数据时显示所选CSI类型中的城市
        if(Activity_Main.MG.csi_data!=null&&Activity_Main.MG.csi_data.size()>0&&Activity_Main.MG.Select_n>=0){
            CITYSET=Activity_Main.MG.csi_data.get(Activity_Main.MG.Select_n).city;
        }

        if(CITYSET==null||CITYSET.length()<1||CITYSET.equals("空"))
            CITYSET=Activity_Main.MG.GPS_city;
        if(CITYSET==null||CITYSET.length()<1||CITYSET.equals("空"))
            CITYSET="城市";
        TextView tv_City = view.findViewById(R.id.textView_t_City3);
        tv_City.setText(CITYSET);
    }

    /********************************
     * 打开网页
     */
    WebView webView;
    public Handler mHandler;//网页加载开始和结束时使用
    /**
     * Starts the load and then applies the settings and clients to the same WebView. homeUrl keeps
     * the start URL so geolocation checks compare against it, not against later pages.
     */
    private void open_web(int id_int,String Url){
        webView = view.findViewById(id_int);
        webView.loadUrl(Url);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);//不显示缩放按钮

        //不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setAllowFileAccess(true);//允许访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//设置在js中可以开启新的窗口
        webSettings.setLoadsImagesAutomatically(true); //自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");//设置编码格式
        webSettings.setDomStorageEnabled(true);
        final String homeUrl = Url;
        webView.setWebChromeClient(new WebChromeClient(){

            @Override //与打开的网页同源时直接允许定位权限
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Allows geolocation only when the requesting origin matches the start URL in
                // scheme, host and port. The false argument means the choice is not retained, so
                // the question comes again next time.
                callback.invoke(origin, isSameOrigin(origin, homeUrl), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //在当前WebView中打开链接
                view.loadUrl(url);
                // Returning true after loading the URL itself tells WebView that this navigation
                // was already handled.
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Message msg = new Message();
                msg.what = 0;
                msg.obj="";
                mHandler.sendMessage(msg);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = "";
                mHandler.sendMessage(msg);
            }
            @Override
            public void onLoadResource(WebView view, String url) {
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error, including one on the start page, replaces the page with the
                // bundled error page. That new load sends the overlay messages again.
                MyLog.i("加载网页链接错误","errorCode:"+errorCode+" description:"+description+" failingUrl"+failingUrl);
                //error_handle.html为项目assets目录下对报错进行处理的页面
                view.loadUrl("file:///android_asset/error_handle.html");
            }
        });
    }

    /**
     * Compares scheme and host ignoring case, and ports exactly. Uri.getPort gives -1 when no port
     * is written, so an explicit default port and an omitted one differ: 443 against -1 gives
     * false. A null argument, or an origin without scheme or host, also gives false.
     */
    private static boolean isSameOrigin(String origin, String url) {
        if (origin == null || url == null) {
            return false;
        }
        Uri a = Uri.parse(origin);
        Uri b = Uri.parse(url);
        return a.getScheme() != null && a.getHost() != null
                && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost().equalsIgnoreCase(b.getHost())
                && a.getPort() == b.getPort();
    }

}
