/*
 * Lets the user discover nearby Bluetooth devices, pick one and pair with it, storing the label
 * and address of the choice in Activity_Main.MG.BR_str and BR_Address. onCreate requests location
 * permission, which leads to fetching the adapter, asks for Bluetooth to be turned on and clears
 * the stored selection. The search button runs discovery for ten seconds while a receiver adds one
 * radio button for each new address. Selecting a radio button pulls the address out of its label.
 * The pair button starts bonding through the reflected createBond method and closes the window
 * once the device reports bonded.
 */
package com.daldevik.Activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.Method_General;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.R;

import java.lang.reflect.Method;
import java.util.Set;

public class Activity_sfz_BR extends Activity {

    public static Handler uiHandler;
    Bitmap bmp_ic;
    String str_ic = "";
    Button button_off;

    /**
     * 蓝牙设置
     */
    String br_filter = "";
    RadioGroup radioGroup_sfz_br;
    boolean isDiscovering;
    Button button_search;
    /**
     * br_filter holds every address found so far, joined together; a substring check adds each
     * device only once. The label has the form name, newline, address, newline, which the
     * checked-change listener depends on. Bond-state and adapter-state broadcasts are received but
     * ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (br_filter.indexOf(device.getAddress()) == -1) {
                    br_filter += device.getAddress();
                    MyLog.i("扫描到蓝牙设备", device.getName() + "\n" + device.getAddress());
                    RadioButton RB = new RadioButton(Activity_sfz_BR.this);
                    RB.setText(device.getName() + "\n" + device.getAddress() + "\n");
                    RB.setTextSize(20);
                    RB.setTextColor(0xFFFFFFFF);
                    RB.setPadding(30, 0, 0, 0);
                    radioGroup_sfz_br.addView(RB);
                }

            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            }
        }
    };
    Handler mHandler;

    /**
     * 搜索设备
     * 扫描蓝牙设备 10秒
     * 在蓝牙接收器中获取数据
     */
    private void search_Bluetooth() {
        MyLog.i("扫描蓝牙设备", "");
        // Clears the list and the filter so every search starts empty.
        radioGroup_sfz_br.removeAllViews();
        br_filter = "";
        isDiscovering = mBluetoothAdapter.startDiscovery();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

        // Created on the main thread, so the timeout message re-enables the search button and
        // stops discovery there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        button_search.setText("搜索完成");
                        button_search.setEnabled(true);
                        mBluetoothAdapter.cancelDiscovery();
                        break;
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The 10-second wait limits each search; its message ends discovery even if
                    // devices are still appearing.
                    Thread.sleep(10000);
                    mHandler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 获取设备蓝牙适配器
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    private void get_Bluetooth() {
        MyLog.i("获取蓝牙适配器", "");
        // getDefaultAdapter returns null when the device has no Bluetooth; mBluetoothAdapter then
        // stays null and only a toast is shown.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 检查设备上是否支持蓝牙
        if (mBluetoothAdapter == null) {
            MyLog.i("蓝牙不可用", "");
            Toast.makeText(this, "蓝牙不可用", Toast.LENGTH_LONG).show();
        } else {
            // Reads the local name, address and bonded devices, but only writes them to the log.
            String name = mBluetoothAdapter.getName();
            String address = mBluetoothAdapter.getAddress();
            Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
            String devices_s = "";
            for (BluetoothDevice bonddevice : devices) {
                devices_s += bonddevice.getName() + "\n" + bonddevice.getAddress() + "\n";
            }
            MyLog.i("本机蓝牙数据", "本机蓝牙:" + name +
                    "\n地址:" + address +
                    "\n以配对数量:" + devices.size() +
                    "\n" + devices_s);
        }
    }

    /**
     * 打开设备蓝牙
     */
    private boolean open_Bluetooth() {
        // Returns false and asks the system to enable Bluetooth (request code 2) when the adapter
        // is off or not yet fetched, for example while the permission request is pending. Callers
        // then skip their action, and the user has to tap again.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            MyLog.i("蓝牙没有打开,尝试开启蓝牙", "");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 2);
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sfz_br);
        WindowManager wm = getWindowManager();
        ConstraintLayout cl = findViewById(R.id.activity_sfz_br);
        ViewGroup.LayoutParams lp = cl.getLayoutParams();
        lp.width = wm.getDefaultDisplay().getWidth() - Method_General.dip2px(Activity_Main.main_Activity, 20);
        lp.height = wm.getDefaultDisplay().getHeight() - Method_General.dip2px(Activity_Main.main_Activity, 70);
        cl.setLayoutParams(lp);

        //关闭
        button_off = findViewById(R.id.sfz_br_button_off);
        button_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a_close();
            }
        });

        // Permission comes first because it fetches the adapter when permission is already held.
        // If the request is still pending, the adapter is null, so open_Bluetooth sends the enable
        // request anyway.
        requestPermission();
        open_Bluetooth();

        // Clearing the previous choice makes Bluetooth_pairing refuse until a device is picked in
        // this window.
        Activity_Main.MG.BR_str = "";
        Activity_Main.MG.BR_Address = "";
        radioGroup_sfz_br = findViewById(R.id.radioGroup_sfz_br);
        radioGroup_sfz_br.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = group.findViewById(checkedId);
                String result = radioButton.getText().toString();
                // Keeps the second line of the label. For "Reader\nAA:BB:CC:DD:EE:FF\n", the first
                // substring gives "AA:BB:CC:DD:EE:FF\n" and the second gives the address alone.
                result = result.substring(result.indexOf("\n") + 1, result.length());
                result = result.substring(0, result.indexOf("\n"));
                Activity_Main.MG.BR_str = radioButton.getText().toString();
                Activity_Main.MG.BR_Address = result;
            }
        });

        //配对
        findViewById(R.id.sfz_br_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (open_Bluetooth())
                    Bluetooth_pairing();
            }
        });

        //搜索设备
        button_search = findViewById(R.id.button_search);
        button_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (open_Bluetooth()) {
                    button_search.setText("正在搜索设备...");
                    button_search.setEnabled(false);
                    search_Bluetooth();
                }
            }
        });
    }

    /**
     * 关闭
     */
    public void a_close() {
        MyLog.i("关闭蓝牙身份证阅读设备窗口", "");
        // Discovery is stopped before finishing; it is independent of this window and would
        // otherwise keep running.
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.cancelDiscovery(); //代码关闭搜索
        finish();
    }

    /**
     * 绑定物理返回键关闭窗体
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            a_close();
        }
        // Returning false leaves the event unconsumed; only the back key closes the window.
        return false;
    }

    /**
     * 动态申请权限
     */
    private void requestPermission() {
        // From API 23, fine location permission is required for discovery results. If it is
        // missing, the request is made with code 1 and fetching the adapter waits for the result.
        // Below API 23, the adapter is fetched at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // 检查当前是否获取到了某一个权限

            int checkAccessFinePermission = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if (checkAccessFinePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                MyLog.i("蓝牙权限", "没有权限，请求权限");
                return;
            }
        }
        get_Bluetooth();
    }

    /**
     * 权限申请结果:获取蓝牙适配器
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Fetches the adapter whatever the result, granted or denied.
        get_Bluetooth();
    }

    /**
     * 配对设备
     */
    protected void Bluetooth_pairing() {
        // A device must first be chosen in the radio group.
        if (Activity_Main.MG.BR_Address == null || Activity_Main.MG.BR_Address.length() < 1) {
            Toast.makeText(this, "请先选择设备", Toast.LENGTH_LONG).show();
            return;
        }
        BluetoothDevice mBluetoothDevice;
        try {
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(Activity_Main.MG.BR_Address);
            // Only an unbonded device gets createBond. Any other state, including bonding, is
            // reported as paired and closes the window. That branch does not return, so the log
            // line and receiver registration after the try still run.
            if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                Method creMethod = BluetoothDevice.class
                        .getMethod("createBond");
                MyLog.i("开始配对", Activity_Main.MG.BR_str);
                //通过反射调用隐藏的 createBond() 方法发起配对
                creMethod.invoke(mBluetoothDevice);
            } else {
                MyLog.i("蓝牙配对", "当前设备已经配对成功");
                Toast.makeText(this, "配对成功", Toast.LENGTH_LONG).show();
                a_close();
            }
        } catch (Exception e) {
            // Any exception, such as an invalid address, a null adapter or a reflection failure,
            // shows a failure toast and returns before the receiver is registered.
            MyLog.i("蓝牙配对异常,无法配对！", e.getMessage());
            Toast.makeText(this, "配对失败", Toast.LENGTH_LONG).show();
            return;
        }
        MyLog.i("配对执行成功", Activity_Main.MG.BR_str);
        //监听配对状态改变的广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // From here on, bond-state changes for the device are reported through pairing_mReceiver.
        registerReceiver(pairing_mReceiver, intentFilter);
    }

    /**
     * 配对状态改变后会被发送的广播。
     */
    private final BroadcastReceiver pairing_mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // BONDED closes the window. NONE only logs and falls through to default, so a
                // cancelled or failed pairing shows no message.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        Toast.makeText(Activity_sfz_BR.this, "配对中..", Toast.LENGTH_LONG).show();
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Toast.makeText(Activity_sfz_BR.this, "配对成功", Toast.LENGTH_LONG).show();
                        a_close();
                        break;
                    case BluetoothDevice.BOND_NONE:
                        MyLog.i("蓝牙配对", "取消配对");
                    default:
                        break;
                }
            }
        }
    };
}
