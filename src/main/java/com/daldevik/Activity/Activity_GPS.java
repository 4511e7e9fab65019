/*
 * Shows one line of status while it finds the newest last-known fix across enabled providers,
 * turns it into an address with Geocoder on a worker thread, and hands the result back to the UI
 * thread through a Handler. Location permission is requested first, and the lookup runs after the
 * permission reply whatever it is. The chosen place name and its number from cityMap are written
 * into shared state on Activity_Main.MG, where other screens read them.
 */
package com.daldevik.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.TextView;

import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.MyLog;

import java.util.List;
import java.util.Locale;

/**
 * 定位: finds the city of the phone's last known location and keeps it as the GPS city
 * (MG.GPS_city, MG.GPS_city_id from MG.cityMap), the finest of province, city and district that
 * is known, as the start screen does.
 */
public class Activity_GPS extends Activity {
    TextView text_city;
    Handler mHandler_get_City;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text_city = new TextView(this);
        text_city.setGravity(Gravity.CENTER);
        text_city.setTextSize(20);
        setContentView(text_city);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            get_Location();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs whatever the grant result; if permission was denied, the lookup hits
        // SecurityException, location stays null and the failure text is shown.
        get_Location();
    }

    private void get_Location() {
        text_city.setText("正在定位...");
        Location location = null;
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Keeps the fix with the largest getTime among enabled providers; a provider with no
            // fix is skipped.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (location == null || l.getTime() > location.getTime())) {
                    location = l;
                }
            }
        } catch (SecurityException e) {
            MyLog.i("GPS", "没有定位权限:" + e.getMessage());
        }
        if (location == null) {
            text_city.setText("定位失败,请检查网络或GPS是否打开");
            return;
        }
        // Created here on the UI thread, so handleMessage runs there and may touch text_city.
        mHandler_get_City = new Handler() {
            public void handleMessage(Message msg) {
                List<Address> addresses = (List<Address>) msg.obj;
                if (addresses == null || addresses.size() < 1) {
                    text_city.setText("定位失败,没有找到所在城市");
                    return;
                }
                // Province, then city, then district; each non-empty name overwrites the last, so
                // the finest known one wins. Example: 山西省, null, 太原市 leaves GPS_city as 太原市 with
                // its map number, or 空 when the name is not in cityMap.
                for (String name : new String[]{addresses.get(0).getAdminArea(), addresses.get(0).getSubAdminArea(), addresses.get(0).getLocality()}) {
                    if (name != null && name.length() > 0) {
                        String id = Activity_Main.MG.cityMap.get(name);
                        Activity_Main.MG.GPS_city = name;
                        Activity_Main.MG.GPS_city_id = id != null ? id : "空";
                    }
                }
                MyLog.i("GPS", "定位城市:" + Activity_Main.MG.GPS_city + " 编号:" + Activity_Main.MG.GPS_city_id);
                text_city.setText("定位城市: " + Activity_Main.MG.GPS_city);
            }
        };
        // A final copy, since the anonymous Runnable can only capture final locals.
        final Location loc = location;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> result = null;
                try {
                    // getFromLocation does a blocking lookup, hence the worker thread; on an
                    // exception result stays null and the handler shows the failure text.
                    result = new Geocoder(Activity_GPS.this, Locale.getDefault()).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                } catch (Exception e) {
                    MyLog.i("GPS", "获取地址信息出错:" + e.getMessage());
                }
                mHandler_get_City.sendMessage(mHandler_get_City.obtainMessage(0, result));
            }
        }).start();
    }
}
