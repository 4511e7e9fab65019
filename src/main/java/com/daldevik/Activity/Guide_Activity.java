/*
 * Shows a splash screen that closes itself after a six-second countdown and prepares shared app
 * state meanwhile. onCreate starts the countdown thread and, if the network is up, asks the server
 * for the expected version code. Only when that matches the installed versionCode does the
 * callback initialise Activity_Main.MG data, run ten seconds of network and GPS location, read
 * settings, show any boot image and fetch the SMS-exempt areas. Reverse-geocoded names are mapped
 * to a city id and stored both here and on MG. One tick before finishing, the countdown posts the
 * auto-login message, but only if the version callback has created mHandler_l.
 */
package com.daldevik.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.Method_General;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.Utils_WebAPI;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;
import com.daldevik.rcsfrz.YY_duxie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引导页面
 * */
public class Guide_Activity extends Activity {
	/**
	 * Loop flag for MyThread; it is cleared only when the countdown reaches zero, which ends the
	 * loop.
	 */
	boolean running = true;
	/**
	 * Countdown in seconds, decremented by MyThread: the value 1 triggers auto-login and 0 closes
	 * the page.
	 */
	int T_max = 6;
	/**
	 * Wall-clock time of the last countdown tick; MyThread compares it with the current time to
	 * decide when a full second has passed.
	 */
	long lastTickTime = 0;
	/**
	 * Stays null until the version check succeeds, so MyThread skips the login message whenever
	 * the check failed or has not answered yet.
	 */
	public Handler mHandler_l;
	/** GPS定位 */
	private LocationManager lm_GPS;
	/**
	 * Display name of the matched city, copied to Activity_Main.MG.GPS_city; it keeps its default
	 * value if no geocoded name is found in cityMap.
	 */
	public static String GPS_city = "空";
	/**
	 * City id that pairs with GPS_city, taken from Activity_Main.MG.cityMap.
	 */
	public static String GPS_city_id = "空";
	/**
	 * Reverse-geocoding result, written by a worker thread in get_City_v and read afterwards by
	 * mHandler_get_City on the thread that created it.
	 */
	List<Address> City;
	/**
	 * Sub-admin area of the first geocoded address; get_city_id tries it after the province.
	 */
	public String GPS_cityName;
	public String GPS_provinceName;
	/**
	 * Locality of the first geocoded address; it is tried last, so it wins over the province and
	 * the city when cityMap has it.
	 */
	public String GPS_areaName;
	/** 网络定位 */
	private LocationManager lm_NETWORK;
	/** 启动广告编号 */
	public static String Boot_page_id = "-1";
	/** 城市编号 */
	public static String Boot_page_city_id = "";
	/** 启动广告图片 */
	public static Bitmap Boot_page_img_bt = null;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both branches return false without calling super, so the event is reported as not
		// handled, whatever key was pressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return false;
		}
	}
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		lastTickTime =  System.currentTimeMillis();
		// The countdown starts before the network and version checks, so the page finishes after
		// about six seconds whatever those checks return.
		MyThread m = new MyThread();// 生成Runnable的实例
		new Thread(m).start();// 启动这个线程
		// With no network only a toast is shown; no version check, location or login is attempted,
		// and the countdown still closes the page.
		if (!Method_General.Network_state(this)) {
			Toast.makeText(this, "当前网络不通", Toast.LENGTH_LONG).show();
		} else {
			/** 验证版本号 */
			versionCode_inspect(this, new versionCode_inspect_adopt() {

				@Override
				public void adopt() {
					// Created inside the version callback so the countdown's login message exists
					// only for a matching version; it must be created on a thread with a Looper,
					// which the callback is assumed to run on.
					mHandler_l = new Handler() {
						public void handleMessage(android.os.Message msg) {
							super.handleMessage(msg);
							switch (msg.what) {
							// Message 0 comes from MyThread when T_max reaches 1; a login is sent
							// only if a non-empty login name is stored.
							case 0:
								/** 验证账户是否已登录 */
								if (Activity_Main.MG.get_Login_name() != null && Activity_Main.MG.get_Login_name().length() > 0) {
									/** 进行账号登录 */
									Login_Activity.web_login(Activity_Main.MG.get_Login_name(), Activity_Main.MG.get_Login_Password());
								}
								break;
							}
						};
					};
					/** 定义参数 */
					Activity_Main.MG.initDatas();
					/** 获取开通城市 */
					Activity_Main.MG.web_Open_city_implement();
					/** 获取GPS位置 */
					init_GPS();
					/** 读取配置文件 */
					YY_duxie Read_write = new YY_duxie();
					// Settings are read first, then the guide data, before the boot image field is
					// checked below.
					Read_write.duqu_shezhi();
					Read_write.duqu_guide();
					// The image is shown only if Boot_page_img_bt holds a bitmap by this point;
					// otherwise the layout's default image stays.
					if (Boot_page_img_bt != null) {
						((ImageView) findViewById(R.id.imageView11)).setImageBitmap(Boot_page_img_bt);
					}
					/** 获取不发短信验证码的城市数组 */
					yzm_inspect();
				}
			});
		}
	}
	/** 初始化GPS定位 */
	private void init_GPS() {
		/** 网络定位初始化 */
		wetwork_init();
		/** GPS 高精度定位 */
		gps_init();
		/** 定位计时器开始，十秒后结束所有定位 */
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Both providers stay active for ten seconds; Location_Stop then runs on this
					// background thread, not on the UI thread.
					Thread.sleep(10000);
					/** 定位结束 */
					Location_Stop();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/** 网络定位初始化 */
	private void wetwork_init() {
		// 获取系统LocationManager服务
		lm_NETWORK = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 判断网络定位是否开启
		if (lm_NETWORK.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
			// 获取Location Privider
			List<String> list = lm_NETWORK.getProviders(true);
			// The provider stays empty unless the network provider is in the enabled list; in the
			// other branch the page is also asked to finish.
			String provider = "";
			if (list.contains(android.location.LocationManager.NETWORK_PROVIDER)) {
				provider = android.location.LocationManager.NETWORK_PROVIDER;
			} else {
				// 当没有可用的位置提供器时，弹出Toast提示用户
				Toast.makeText(this, "请检查网络或GPS是否打开", Toast.LENGTH_LONG).show();
				finish();
			}
			// Only the last known network fix is used; no network updates are requested, so
			// network location gives at most one result.
			Location location = lm_NETWORK.getLastKnownLocation(provider);
			updateView(location, 1);
		}
	}
	/** GPS 高精度定位 */
	private void gps_init() {
		// 获取系统LocationManager服务
		lm_GPS = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 判断GPS模块是否开启
		if (lm_GPS.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			// 获取Location Privider
			String provider = lm_GPS.getBestProvider(getCriteria(), true);
			// 获取GPS信息
			Location location = lm_GPS.getLastKnownLocation(provider);
			// The last known fix from the chosen provider is geocoded at once, and live GPS
			// updates requested below may bring more.
			updateView(location, 0);
			// 通过GPS卫星定位
			if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R) { // Android 12起不再支持GpsStatus
				// GpsStatus listeners are registered only up to SDK level R; Location_Stop uses
				// the same check before removing the listener.
				lm_GPS.addGpsStatusListener(listener);
			}
			// Asks for GPS fixes at most once a second and only after a move of at least one
			// metre; each fix goes through updateView.
			lm_GPS.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 1000, 1,locationListener);
		}
	}
	/**
	 * 位置监听
	 */
	private LocationListener locationListener = new LocationListener() {
		/**
		 * 位置信息变化时触发
		 */
		public void onLocationChanged(Location location) {
			// Every live fix starts a new geocoding pass, so the city id may change several times
			// during the ten-second window.
			updateView(location, 0);
			MyLog.i("GPS", "时间：" + location.getTime());
			MyLog.i("GPS", "经度：" + location.getLongitude());
			MyLog.i("GPS", "纬度：" + location.getLatitude());
			MyLog.i("GPS", "海拔：" + location.getAltitude());
		}
		/**
		 * GPS状态变化时触发
		 */
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			// GPS状态为可见时
			case LocationProvider.AVAILABLE:
				MyLog.i("GPS", "当前GPS状态为可见状态");
				break;
			// GPS状态为服务区外时
			case LocationProvider.OUT_OF_SERVICE:
				MyLog.i("GPS", "当前GPS状态为服务区外状态");
				break;
			// GPS状态为暂停服务时
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				MyLog.i("GPS", "当前GPS状态为暂停服务状态");
				break;
			}
		}
		/**
		 * GPS开启时触发
		 */
		public void onProviderEnabled(String provider) {
			// When the provider is switched back on, its last known fix, if any, is geocoded at
			// once.
			Location location = lm_GPS.getLastKnownLocation(provider);
			updateView(location, 0);
		}
		/**
		 * GPS禁用时触发
		 */
		public void onProviderDisabled(String provider) {
			// A null location is ignored by updateView, so disabling the provider leaves the city
			// found so far unchanged.
			updateView(null, 0);
		}
	};
	/**
	 * GPS状态信息监听 
	 */
	GpsStatus.Listener listener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			switch (event) {
			// 定位启动
			case GpsStatus.GPS_EVENT_STARTED:
				MyLog.i("GPS", "定位启动");
				break;
			// 定位结束
			case GpsStatus.GPS_EVENT_STOPPED:
				MyLog.i("GPS", "定位结束");
				break;
			// 第一次定位
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				MyLog.i("GPS", "第一次定位");
				break;
			// 卫星状态改变
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// This branch only logs the number of satellites; satelliteList is filled here and
				// not used afterwards.
				MyLog.i("GPS", "卫星状态改变");
				// 获取当前状态
				GpsStatus gpsStatus = lm_GPS.getGpsStatus(null);
				// 获取卫星颗数的默认最大值
				int maxSatellites = gpsStatus.getMaxSatellites();
				// 创建一个迭代器保存所有卫星 
				Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
				int count = 0;
				ArrayList<GpsSatellite> satelliteList=new ArrayList<GpsSatellite>();
				// Counts the satellites reported, stopping once the count passes the maximum that
				// GpsStatus reports.
				while (iters.hasNext() && count <= maxSatellites) {
					GpsSatellite s = iters.next();
					satelliteList.add(s);
					count++;
				}
				MyLog.i("GPS", "搜索到：" + count + "颗卫星");
				break;
			}
		}
	};
	/** 定位结束 */
	private void Location_Stop() {
		// 结束GPS定位
		lm_GPS.removeUpdates(locationListener);
		// Mirrors the SDK check in gps_init, so a status listener is removed only where one was
		// added.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R) {
			lm_GPS.removeGpsStatusListener(listener);
		}
		// 结束网络定位
		lm_NETWORK.removeUpdates(locationListener);
	}
	/**
	 * 返回查询条件
	 * 
	 * @return
	 */
	private Criteria getCriteria() {
		// Asks for fine accuracy at low power and nothing else; getBestProvider in gps_init picks
		// an enabled provider that fits.
		Criteria criteria = new Criteria();
		// 设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// 设置是否要求速度
		criteria.setSpeedRequired(false);
		// 设置是否允许运营商收费
		criteria.setCostAllowed(false);
		// 设置是否需要方位信息
		criteria.setBearingRequired(false);
		// 设置是否需要海拔信息
		criteria.setAltitudeRequired(false);
		// 设置对电源的需求
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;
	}
	/**
	 * 更新位置信息
	 * */
	private void updateView(Location location, int location_mode) {
		// Modes 0 (GPS) and 1 (network) are handled the same way; null fixes and any other mode do
		// nothing.
		if (location_mode == 0) {
			// GPS定位
			if (location != null) {
				get_City(location);
			}
		} else if (location_mode == 1) {
			// 网络定位
			if (location != null) {
				get_City(location);
			}
		}
	}
	/*** 根据logintude与latitude得到城市信息对象 */
	private void get_City(final Location location) {
		get_City_v(location);
	}
	/** 通过Geocoder得到城市信息对象 */
	Handler mHandler_get_City;
	/**
	 * Reverse geocoding runs on a new worker thread and its result comes back through a handler
	 * created here. Each call replaces mHandler_get_City, so the worker posts to whichever handler
	 * the field holds when it finishes. All these handlers read the same City field.
	 */
	public void get_City_v(final Location location) {
		mHandler_get_City = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// A null or empty result from getAddress leaves the names and the city id as
					// they were.
					if (City != null && City.size() > 0) {
						// Only the first address is used, because getAddress asks Geocoder for at
						// most one result.
						GPS_provinceName = City.get(0).getAdminArea();
						GPS_cityName = City.get(0).getSubAdminArea();
						GPS_areaName = City.get(0).getLocality();
						get_city_id();
					}
					break;
				}
			};
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				City = getAddress(location);
				// Sent after City has been assigned, so the handler reads this worker's result
				// unless another worker has written City in between.
				mHandler_get_City.sendEmptyMessage(0);
			}
		}).start();
	}
	/*** 通过纬度和经度 来获取地址信息 */
	private List<Address> getAddress(Location location) {
		// Returns null when the location is null or when Geocoder throws, for example when no
		// geocoding service is available; callers treat null as no result.
		List<Address> result = null;
		try {
			if (location != null) {
				Geocoder gc = new Geocoder(this, Locale.getDefault());
				result = gc.getFromLocation(location.getLatitude(),location.getLongitude(), 1);
				MyLog.i("GPS", "获取地址:" + gc.toString() + "\n" + result.toString());
			}
		} catch (Exception e) {
			MyLog.i("GPS", "获取地址信息出错:" + e.getMessage());
		}
		return result;
	}
	/* 根据定位结果获取城市编号 */
	private void get_city_id() {
		/* 获取最子集城市编号(本地没有编号的地名不覆盖已得到的城市) */
		if (GPS_provinceName != null && Activity_Main.MG.cityMap.get(GPS_provinceName) != null) {
			// Names are tried from broad to narrow, and each hit overwrites the last, so the
			// narrowest name found in cityMap wins: with province and area both in cityMap but not
			// the city, the area's id is kept.
			GPS_city = GPS_provinceName;
			GPS_city_id = Activity_Main.MG.cityMap.get(GPS_provinceName);
		}
		if (GPS_cityName != null && Activity_Main.MG.cityMap.get(GPS_cityName) != null) {
			GPS_city = GPS_cityName;
			GPS_city_id = Activity_Main.MG.cityMap.get(GPS_cityName);
		}
		if (GPS_areaName != null && Activity_Main.MG.cityMap.get(GPS_areaName) != null) {
			GPS_city = GPS_areaName;
			GPS_city_id = Activity_Main.MG.cityMap.get(GPS_areaName);
		}
		// The result is published to the shared MG object even when nothing matched, in which case
		// the earlier values are copied again.
		Activity_Main.MG.GPS_city = GPS_city; Activity_Main.MG.GPS_city_id = GPS_city_id;
		MyLog.i("GPS", "获取到的最子集城市编号:"
				+ Activity_Main.MG.GPS_city_id);
	}
	public Handler mHandler_web_api_pay;
	/** 查询商品列表
	 * 
	 */
	private void web_implement_pay() {
		// Sends a POST with no parameters to the PayOrder endpoint on a worker thread, and handles
		// the reply on the handler created here.
		MyLog.i("查询商品列表", "进入方法");
		mHandler_web_api_pay = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// A null reply from HttpRequest is treated as a timeout and shown in a dialog.
					String result = (String) msg.obj;
					if (result != null) {
						// A reply that does not parse into BaseDto becomes code 700 with the raw
						// body as its message, so it takes the failure branch below.
						BaseDto bsedto = JsonUtils.GetObject(result,BaseDto.class);
						if (bsedto == null) {
							bsedto = new BaseDto();
							bsedto.Code = 700;
							bsedto.Msg = result;
						}
						//Code等于200时代表请求成功
						if(bsedto.Code == 200){
							
						try {
							String jsondata = JsonUtils.ToJSon(bsedto.Data);
							JSONArray jsonArray = new JSONArray(jsondata);
							int max_ja = jsonArray.length();
							
							if(max_ja > 0){
							for(int i=0; i<max_ja; i++){	
								// getString and getDouble throw JSONException on a missing key,
								// which ends the loop and shows the parse-error dialog, while
								// optInt gives 0 instead.
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								/*商品ID*/
								int productid = jsonObject.optInt("productid");
								/*商品名称*/
								String pname = jsonObject.getString("pname");
								/*商品价格*/
								double price = jsonObject.getDouble("price");
								/*商品内容*/
								String content = jsonObject.getString("content");
								/*商品分类ID*/
								int categoryid = jsonObject.optInt("categoryid");
							}
							}
							MyLog.i("查询商品列表", "成功");
						} catch (JSONException e) {
							MyLog.i("查询商品列表", "查询商品列表失败,解析JSON失败,错误:"+e.getMessage());
							// Dialogs are shown on Activity_Main.main_Activity, not on this splash
							// page, which may already have finished.
							new AlertDialog.Builder(Activity_Main.main_Activity)
							.setTitle("查询商品列表失败,解析JSON失败")
							.setMessage(bsedto.Msg)
							.setPositiveButton("确定", null).show();	
							}
						}else{
							/*请求失败（异常）*/
							MyLog.i("查询商品列表", "查询商品列表失败,Code:"+bsedto.Code+"错误内容:"+bsedto.Msg);
							new AlertDialog.Builder(Activity_Main.main_Activity)
							.setTitle("查询商品列表")
							.setMessage(bsedto.Msg)
							.setPositiveButton("确定", null).show();
						}
					}else{
							/*连接超时*/
							MyLog.i("连接超时", "连接超时.");
							new AlertDialog.Builder(Activity_Main.main_Activity)
							.setTitle("Web注册失败")
							.setMessage("连接超时,稍后再试")
							.setPositiveButton("确定", null).show();
					}
					break;
				}
			};
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				/*接口路径*/
				String web_path = Activity_Main.MG.IP_first_cloud+"api/Product/PayOrder";
				MyLog.i("web新接口path", web_path);
				
				String result = WebServiceUtils.HttpRequest(web_path,null, "UTF-8", "POST");
				/* 创建Message 对象交给Handler处理 */
				Message msg = new Message();
				msg.what = 0;// 这里可以放个整数作为标识每个线程
				msg.obj = result; // 将获取到的字符串对象作为参数传回给UI线程
				// msg.what 0 matches the single case handled by mHandler_web_api_pay.
				mHandler_web_api_pay.sendMessage(msg);
			}
		}).start();
	}
	
	/** 验证版本号
	 * @param activity
	 * @param adopt
	 */
	public void  versionCode_inspect(final Activity activity,final versionCode_inspect_adopt adopt){
		// Sends action select with obname version, and calls adopt only when the server's Data
		// equals the installed versionCode as a decimal string.
		MyLog.i("数据库版本号检测", "进入");
		/** 定义参数 */
		SortedMap<String, String> param_c = new TreeMap<String, String>();
		/** action */
		param_c.put("action", "select");
		/** obname */
		param_c.put("obname", "version");
		/** jsondata */
		param_c.put("jsondata", "无");
		
		/** 接口路径 */
		String web_path = Activity_Main.MG.IP_first_cloud+"api/AppLogin/AppInvoke";
		Utils_WebAPI webapi = new Utils_WebAPI();
		webapi.progressHUD_Off();//关闭进度条
		webapi.WebAPI_Request(activity, web_path, param_c, new Utils_WebAPI.Return_result() {
			@Override
			public void result(String result) {
			// The flag is reset before every check and set to 1 only on an exact match, so any
			// failure leaves it at 0.
			Activity_Main.MG.versionCode_inspect_b = 0;
			
			if (result != null) {
				BaseDto bsedto = JsonUtils.GetObject(result,BaseDto.class);
				if (bsedto == null) {
					bsedto = new BaseDto();
					bsedto.Code = 700;
					bsedto.Msg = result;
				}
				//Code等于200时代表请求成功
				if(bsedto.Code == 200){
				try {
					String pkName = Activity_Main.main_Activity.getPackageName();
					String versionName = Activity_Main.main_Activity.getPackageManager().getPackageInfo(pkName, 0).versionName;
					int versionCode = Activity_Main.main_Activity.getPackageManager().getPackageInfo(pkName, 0).versionCode;
					// Matching is by string: with versionCode 23, Data must print as exactly "23".
					// When it differs, adopt is not called and the splash just counts down.
					if (bsedto.Data.toString().equals(""+versionCode)) {
						Activity_Main.MG.versionCode_inspect_b = 1;
						if (adopt!=null) {
							adopt.adopt();
						}
					}
				} catch (Exception e) {
						// Any exception here, including one thrown by adopt, shows the same
						// version-error toast.
						Toast.makeText(Activity_Main.main_Activity, "获取版本号错误",	Toast.LENGTH_SHORT).show();
				}
			
				}else{
					/*请求失败（异常）*/
					MyLog.i("数据库版本号检测失败", "数据库版本号检测失败,Code:"+bsedto.Code+"错误内容:"+bsedto.Msg);
				}
			}else{
					/*连接超时*/
					MyLog.i("连接超时", "连接超时.");
			}
			}
		});
	}
	public interface versionCode_inspect_adopt{
		void adopt();
	}
	
	/** 查询不需要发送短信验证码的城市
	 * 
	 */
	public void  yzm_inspect(){
		// Fetches area codes that skip SMS verification and stores them in
		// Activity_Main.MG.not_Verification_Code_City.
		MyLog.i("不开通短信验证码的城市列表", "进入");
		/** 定义参数 */
		SortedMap<String, String> param_c = new TreeMap<String, String>();
		/** action */
		param_c.put("action", "select");
		/** obname */
		param_c.put("obname", "msghmacarea");
		/** jsondata */
		param_c.put("jsondata", "无");
		
		/** 接口路径 */
		String web_path = Activity_Main.MG.IP_first_cloud+"api/AppLogin/AppInvoke";
		Utils_WebAPI webapi = new Utils_WebAPI();
		webapi.progressHUD_Off();//关闭进度条
		webapi.WebAPI_Request(Activity_Main.main_Activity, web_path, param_c, new Utils_WebAPI.Return_result() {
			@Override
			public void result(String result) {
			if (result != null) {
				BaseDto bsedto = JsonUtils.GetObject(result,BaseDto.class);
				if (bsedto == null) {
					bsedto = new BaseDto();
					bsedto.Code = 700;
					bsedto.Msg = result;
				}
				//Code等于200时代表请求成功
				if(bsedto.Code == 200){
					/*请求成功*/
				try {
					String jsondata = JsonUtils.ToJSon(bsedto.Data);
					JSONArray jsonArray = new JSONArray(jsondata);
					int max_ja = jsonArray.length();
					
					if(max_ja > 0){
					// The shared array is replaced only for a non-empty list; an empty reply keeps
					// whatever array MG held before.
					Activity_Main.MG.not_Verification_Code_City = new String[max_ja];
					for(int i=0; i<max_ja; i++){	
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// A missing areacode key throws and ends the loop, leaving the rest of the
						// new array null.
						Activity_Main.MG.not_Verification_Code_City[i] = jsonObject.getString("areacode");																							
				}
					}
				} catch (JSONException e) {
					MyLog.i("不开通短信验证码的城市列表获取失败", "不开通短信验证码的城市列表获取失败,解析JSON失败,错误:"+e.getMessage());
					}

				}else{
					/*请求失败（异常）*/
					MyLog.i("不开通短信验证码的城市列表获取失败", "不开通短信验证码的城市列表获取失败,Code:"+bsedto.Code+"错误内容:"+bsedto.Msg);
				}
			}else{
				/*连接超时*/
				MyLog.i("连接超时", "连接超时.");
			}
			}
		});
	}
	
	 // 倒计时线程，每秒递减T_max，到0时结束页面
    class MyThread implements Runnable {
        /**
         * Polls the clock in a tight loop and counts down one step per elapsed second. Starting
         * from 6, the fifth tick makes T_max 1 and posts the login message, and the sixth makes it
         * 0, stops the loop and finishes the page.
         */
        public void run() {
            while (running) {
                long temp = System.currentTimeMillis();
                if (temp - lastTickTime >= 1000) {
                    // The clock is read again instead of reusing temp; either way the next tick
                    // comes at least a full second after this one.
                    lastTickTime = System.currentTimeMillis();
                	T_max--;
                	if (T_max<=0) {
                		running = false;
                    	/*结束此页面*/
                    	finish();
					}else if (T_max == 1) {
						// The message is posted only if the version callback has already created
						// the handler; otherwise this tick passes without a login.
						if (mHandler_l!=null) {
							mHandler_l.sendEmptyMessage(0);
						}
					}
                }
            }
        }
    }
}
