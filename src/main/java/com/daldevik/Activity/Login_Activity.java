/*
 * Runs the login screen and the static login and status requests that other screens also call. The
 * screen has a password mode and a phone-plus-SMS-code mode, checks the input, and sends a login
 * either to a SOAP service or to a newer HTTP endpoint, chosen by Activity_Main.MG.web_api_k. A
 * successful newer-style login fills Activity_Main.MG with account records and product lists and
 * saves settings. It then chains three status queries (get_user_state, then get_user_state_Check,
 * then get_user_cxrysbcs) and fetches a boot image. Each request fills a shared sorted parameter
 * map, runs on a new thread, and posts its string result to a Handler made in the same call, so
 * the result is handled on the thread that made the call. Static fields such as LA and btn_login
 * let these methods run with or without a live login screen.
 */
package com.daldevik.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galviro.ppdata.PPDataEvent;
import com.galviro.ppdata.PPDataSDK;
import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.Base64Object;
import com.daldevik.rcsfrz.CSI_data;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.GsonUtil;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;
import com.daldevik.rcsfrz.YY_duxie;
import com.daldevik.rcsfrz.xml_utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * The PPDataEvent callbacks are all empty here except OnLoginEvent, which turns a result code into
 * a message dialog.
 */
public class Login_Activity extends Activity implements PPDataEvent
{
	private myapp myApp;
	private PPDataSDK lPpSDK = null;
	/**
	 * Points to the live screen. It is set in onCreate and cleared in onDestroy. The static
	 * response handlers use it to finish the screen and as dialog context, falling back to
	 * Activity_Main.main_Activity when it is null. It also decides the LoginAction value sent by
	 * web_login_new.
	 */
	public static Login_Activity LA;

	/**
	 * Disabled while a login request is in flight and re-enabled when the response arrives. After
	 * a successful login it is set to null, and the null checks in the handlers then skip it.
	 */
	public static Button btn_login = null;

	/**
	 * 0 means login name plus password; 1 means phone number plus SMS code. It is static so that
	 * web_login can pick the login way without an instance.
	 */
	public static int Login_mode = 0;
	/**
	 * Hold the last credentials given to web_login. The SOAP callback saves str_Password after
	 * success, and web_login_new reads both when it builds the request.
	 */
	public static String str_Login_name = "";
	public static String str_Password = "";
	/**
	 * Reused by every web_login_new call. Each call overwrites its action, obname and jsondata
	 * keys, and the worker thread reads the map only when it runs.
	 */
	public static SortedMap<String, String> param = new TreeMap<String, String>();
	/**
	 * Replaced on each web_login_new call. The worker thread reads this static field when its
	 * request ends, so a result is delivered to whichever handler is current at that moment.
	 */
	public static Handler mHandler_web_api = null;
	// 查询人员认证状态
	public static SortedMap<String, String> param_c_cxryzfzt = new TreeMap<String, String>();
	/**
	 * Recreated by each get_user_state call. Like the other handlers below, a result reaches the
	 * most recently created handler.
	 */
	public static Handler mHandler_web_api_c_cxryzfzt = null;
	// 核查人员是否已通过
	public static SortedMap<String, String> param_c_cxryhczt = new TreeMap<String, String>();
	/**
	 * Shared by both get_user_state_Check overloads, so a result goes to the handler of whichever
	 * overload ran last.
	 */
	public static Handler mHandler_web_api_c_cxryhczt = null;
	// 查询自动审核失败次数
	public static SortedMap<String, String> param_c_cxrysbcs = new TreeMap<String, String>();
	public static Handler mHandler_web_api_c_cxrysbcs = null;

	/**
	 * Taps on the support text. The first two taps only count up; the third and every later tap
	 * opens the cloud-address picker, because the count is never reset.
	 */
	int IP_first_cloud_n = 0;
	/**
	 * Tap count for the hidden full-modules login; it works the same way as IP_first_cloud_n.
	 */
	int All_modules_n = 0;
	Button button_vc;
	/**
	 * Seconds left in the SMS countdown. A new code is requested only when this is zero or below.
	 */
	int vc_time = 0;
	Handler mHandler_vc;
	public Handler mHandler_web_api_dx;
	SortedMap<String, String> param_dx = new TreeMap<String, String>();
	/**
	 * Holds the "hmac" value from the SMS-code response. It is cleared before each new request.
	 */
	String Verification_Code = "";
	/**
	 * Set when the login worker thread starts; the success path logs the time elapsed since then.
	 */
	public static long startTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LA = this;
		setContentView(R.layout.activity_login);

		YY_duxie Read_write = new YY_duxie();
		Read_write.duqu_shezhi();

		final EditText text = findViewById(R.id.editText);
		// Starts in password mode, which sets the hint, the length limit and which fields are
		// visible.
		Login_mode0();

		final Button button = findViewById(R.id.Button_sjdl);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Switches between the two input modes. Each switch clears the login field.
				if (Login_mode == 0)
				{
					Login_mode1();
				} else if (Login_mode == 1)
				{
					Login_mode0();
				}
			}
		});

		btn_login = findViewById(R.id.button_login);
		// 程序启动记录标识，已登陆直接调用登陆成功
		if ((Activity_Main.MG.get_Login_name() != null)
				&& (Activity_Main.MG.get_Login_name().length() > 0))
		{
			btn_login.setEnabled(false);
			web_login(Activity_Main.MG.get_Login_name(),
					Activity_Main.MG.get_Login_Password());
		}
		btn_login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Login();
			}
		});

		Button button_register = findViewById(R.id.button_register);
		button_register.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ordinary users must have GPS on before registering. Staff users instead see the
				// device registration code in a dialog.
				if (!Activity_Main.MG.CSI_Personnel)
				{
					LocationManager alm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					// 判断GPS模块是否开启，如果没有则开启
					if (!alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))
					{
						Toast.makeText(Login_Activity.this, "请开启GPS导航...",
								Toast.LENGTH_SHORT).show();
						// Confirm opens the system location settings. Cancel still goes on to the
						// registration screen without GPS.
						AlertDialog dialog = new AlertDialog.Builder(
								Login_Activity.this).setTitle(R.string.app_name)
								.setCancelable(false)// 手机的返回键也不灵
								.setMessage("请开启GPS导航...")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener()
										{
											// 设置确定按钮
											@Override
											public void onClick(
													DialogInterface dialog,
													int which)
											{
												// 跳转到手机原生设置页面
												Intent intent = new Intent(
														Settings.ACTION_LOCATION_SOURCE_SETTINGS);
												startActivityForResult(intent,
														0);
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(
													DialogInterface dialog,
													int which)
											{
												MyLog.i("取消开启GPS导航", "");
												Intent intent = new Intent(
														Login_Activity.this,
														newRegister_Activity.class);
												startActivity(intent);
											}
										}).create();

						dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
						{
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event)
							{
								// Consuming back and menu means the dialog can only be closed with
								// its buttons.
								if ((keyCode == KeyEvent.KEYCODE_BACK)
										|| (keyCode == KeyEvent.KEYCODE_MENU))
								{
									return true;
								} else
								{
									return false; // 默认返回 false
								}
							}
						});
						dialog.show();
					} else
					{
						// 定位模块已开启
						Intent intent = new Intent(Login_Activity.this,
								newRegister_Activity.class);
						startActivity(intent);
					}
				} else
				{
					new AlertDialog.Builder(Login_Activity.this)
							.setTitle("当前手机注册码")
							.setMessage(
									Activity_Main.MG.get_registration_code())
							.setPositiveButton("确定", null).show();
				}
			}
		});

		button_vc = findViewById(R.id.button_switching2);
		button_vc.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Taps during the countdown do nothing.
				if (vc_time <= 0)
				{
					EditText etl = findViewById(R.id.editText);
					String pu = etl.getText().toString();
					MyLog.i("登陆获取验证码", pu);
					// Only an 11-character number is accepted. The countdown starts before the
					// request, so the button is locked at once even if the request fails.
					if ((pu != null && pu.length() == 11) || (pu == null))
					{
						verification_code_b();
						web_verify_implement(pu);
					} else
					{
						Toast.makeText(Login_Activity.this, "手机号码输入有误",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		if (btn_login.isEnabled())
		{// 保存的登录(可能是工作人员)正在发送时不重置
			Activity_Main.MG.CSI_Personnel = false;
		}
		CheckBox chkbox = findViewById(R.id.checkBox_csi);
		chkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				// Both branches reset to password mode first. The staff hint is set after
				// Login_mode0 because Login_mode0 overwrites the hint.
				Activity_Main.MG.CSI_Personnel = isChecked;
				if (Activity_Main.MG.CSI_Personnel)
				{
					Login_mode0();
					Button button_sjdl = findViewById(R.id.Button_sjdl);
					button_sjdl.setVisibility(View.GONE);
					EditText etl = findViewById(R.id.editText);
					etl.setHint("请输入身份证号码");
					Button button_register = findViewById(R.id.button_register);
					button_register.setText("显示注册码");
				} else
				{
					Login_mode0();
					Button button_sjdl = findViewById(R.id.Button_sjdl);
					button_sjdl.setVisibility(View.VISIBLE);
					Button button_register = findViewById(R.id.button_register);
					button_register.setText("注    册");
				}
			}
		});

		TextView textView_support = findViewById(R.id.textView_support);
		textView_support.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// See IP_first_cloud_n: this opens the picker only on the third tap.
				IP_first_cloud_p();
			}
		});

		TextView textView7 = findViewById(R.id.textView7);
		textView7.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				All_modules();
			}
		});

		Face_Activity.Login_name_temporary = "";

		// Hides the SMS-login switch when SMS login is off. onResume checks this again each time
		// the screen returns.
		if (!Activity_Main.MG.yzm_state)
		{
			Button button_sjdl = findViewById(R.id.Button_sjdl);
			button_sjdl.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// An older instance being destroyed must not clear a reference that a newer instance has
		// already set.
		if (LA == this)
		{
			LA = null;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// On return from registration, prefills the login field with the ID entered there.
		if (newRegister_Activity.newRegister_Activity_ic != null
				&& newRegister_Activity.newRegister_Activity_ic.length() > 0)
		{
			EditText et_ic = findViewById(R.id.editText);
			et_ic.setText(newRegister_Activity.newRegister_Activity_ic);
		}
		if (!Activity_Main.MG.yzm_state)
		{
			Button button_sjdl = findViewById(R.id.Button_sjdl);
			button_sjdl.setVisibility(View.GONE);
		} else
		{
			Button button_sjdl = findViewById(R.id.Button_sjdl);
			button_sjdl.setVisibility(View.VISIBLE);
		}
	}

	private void Login_mode0()
	{
		Login_mode = 0;
		EditText etl = findViewById(R.id.editText);
		etl.setHint("身份证号码或手机号或用户名");
		// Password mode allows up to 18 characters. Example: an 18-character ID fits, but a 19th
		// character is rejected by the filter.
		etl.setFilters(new InputFilter[]
		{ new InputFilter.LengthFilter(18) });
		// Clearing the field means switching modes discards anything typed.
		etl.setText("");
		EditText etp = findViewById(R.id.editText2);
		etp.setVisibility(View.VISIBLE);
		EditText etvc = findViewById(R.id.editText3);
		etvc.setVisibility(View.GONE);
		Button button_vc = findViewById(R.id.button_switching2);
		button_vc.setVisibility(View.GONE);

		Button button = findViewById(R.id.Button_sjdl);
		button.setText("使用手机号验证码登录");
	}

	private void Login_mode1()
	{
		Login_mode = 1;
		EditText etl = findViewById(R.id.editText);
		etl.setHint("请输入手机号码");
		// SMS mode limits input to 11 characters, the length the login and code buttons both
		// require.
		etl.setFilters(new InputFilter[]
		{ new InputFilter.LengthFilter(11) });
		etl.setText("");
		EditText etp = findViewById(R.id.editText2);
		etp.setVisibility(View.GONE);
		EditText etvc = findViewById(R.id.editText3);
		etvc.setVisibility(View.VISIBLE);
		Button button_vc = findViewById(R.id.button_switching2);
		button_vc.setVisibility(View.VISIBLE);

		Button button = findViewById(R.id.Button_sjdl);
		button.setText("使用身份证号码或手机号或用户名登录");
	}

	private void Login()
	{
		// Cleared on every normal login. All_modules sets it again only after calling this method.
		Activity_Main.MG.All_modules_b = false;
		EditText etl = findViewById(R.id.editText);
		EditText etp = findViewById(R.id.editText2);
		EditText etvc = findViewById(R.id.editText3);
		String vc = etvc.getText().toString();
		// SMS mode needs an 11-character number and a non-empty code. Password mode needs both
		// fields non-empty. Each failure shows a toast and sends nothing.
		if (Login_mode == 1)
		{
			if (etl != null && etl.length() == 11)
			{
			} else
			{
				Toast.makeText(Login_Activity.this, "手机号码输入有误",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (!(vc != null && vc.length() > 0))
			{
				Toast.makeText(Login_Activity.this, "验证码不能为空",
						Toast.LENGTH_SHORT).show();
				return;
			}
		} else
		{
			if (etl.getText().toString().length() < 1)
			{
				Toast.makeText(Login_Activity.this, "请输入身份证号",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (etp.getText().toString().length() < 1)
			{
				Toast.makeText(Login_Activity.this, "请输入密码",
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// The login name is lower-cased, so an ID ending in uppercase X is sent with a lowercase
		// x. In SMS mode the password text is passed along, but web_login sends an empty password
		// for that mode.
		btn_login.setEnabled(false);
		web_login(etl.getText().toString().toLowerCase(), etp.getText()
				.toString());
	}

	private void IP_first_cloud_p()
	{
		if (IP_first_cloud_n < 2)
		{
			IP_first_cloud_n++;
		} else
		{
			// The picker's position indexes into IP_first_cloud_cs_new or IP_first_cloud_cs_old,
			// depending on web_api_k. Both arrays therefore need at least three entries.
			final String[] str_ip =
					{ "rco-o", ".7", ".9" };
			
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("请选择需要使用的一层云").setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setSingleChoiceItems(str_ip, 0, // 默认选中第一项
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									if (Activity_Main.MG.web_api_k)
									{
										Activity_Main.MG.IP_first_cloud = Activity_Main.MG.IP_first_cloud_cs_new[which];
									} else
									{
										Activity_Main.MG.IP_first_cloud = Activity_Main.MG.IP_first_cloud_cs_old[which];
									}
									Toast.makeText(
											Login_Activity.this,
											"当前选择一层云: " + str_ip[which],
											Toast.LENGTH_SHORT).show();
									dialog.dismiss();
								}
							})
					.setNegativeButton("取消", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Cancelling the picker closes the login screen entirely.
							Login_Activity.this.finish();
						}
					}).create();
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event)
				{
					if ((keyCode == KeyEvent.KEYCODE_BACK)
							|| (keyCode == KeyEvent.KEYCODE_MENU))
					{
						return true;
					} else
					{
						return false; // 默认返回 false
					}
				}
			});
			alertDialog.show();
		}
	}

	private void All_modules()
	{
		if (All_modules_n < 2)
		{
			All_modules_n++;
		} else
		{
			// Login clears All_modules_b before it returns, and the flag is set true afterwards.
			// It is therefore true for this path even though the response arrives later.
			Login();
			Activity_Main.MG.All_modules_b = true;
		}
	}

	/**
	 * Request body for the SOAP login. GsonUtil turns it into JSON with just the ID and the IMEI.
	 */
	public static class Student
	{
		public String IdCard = "";
		public String IMEI = "";

		Student(String IdCard, String IMEI)
		{
			this.IdCard = IdCard;
			this.IMEI = IMEI;
		}
	}

	/**
	 * Row shape of a SOAP login response. The callback reads only IdCard from the first row.
	 */
	public static class P_Student
	{
		public String Name = "";
		public String TelePhone = "";
		public String IdCard = "";
		public String InsuranceAccount = "";
		public String InsuranceName = "";
		public String ServerIp = "";
		public String ServerPort = "";
		public boolean IsCarrieroperator = false;
		public String IMEI = "";
		public String IsCarrierMsg = "";
	}

	/**
	 * Stores the credentials, then picks an API. With web_api_k set, mode 0 becomes loginway 5 and
	 * mode 1 becomes loginway 1 with an empty password. Otherwise the SOAP service at
	 * IP_first_cloud plus webregist.asmx is called.
	 */
	public static void web_login(String Login_name, String str_Password)
	{
		Login_Activity.str_Login_name = Login_name;
		Login_Activity.str_Password = str_Password;
		if (Activity_Main.MG.web_api_k)
		{
			if (Login_mode == 0)
			{
				web_login_new(5, str_Login_name, Login_Activity.str_Password);
			} else if (Login_mode == 1)
			{
				web_login_new(1, str_Login_name, "");
			}
			return;
		}
		MyLog.i("web方式登录", "进入方法");

		// The SOAP payload holds only the login name and IMEI; the password is only saved locally
		// after the server accepts.
		Student sd = new Student(str_Login_name, Activity_Main.MG.get_IMEI());
		String str_gson = GsonUtil.BeanToJson(sd);

		// 网络访问地址
		WebServiceUtils.web_url = Activity_Main.MG.IP_first_cloud
				+ "webregist.asmx";
		// WEB调用接口方法名称
		WebServiceUtils.web_methodName = "Invoke";
		HashMap<String, String> web_properties = new HashMap<String, String>();
		web_properties.put("action", "login");
		web_properties.put("obname", "AndroidRegist");
		web_properties.put("jsondata", str_gson);
		MyLog.i("web方式登录", "WEB_URL:" + WebServiceUtils.web_url
				+ " methodName:" + WebServiceUtils.web_methodName
				+ " properties:" + web_properties);
		// 调用WEB服务
		WebServiceUtils
				.callWebService(WebServiceUtils.web_url,
						WebServiceUtils.web_methodName, web_properties,
						new WebServiceUtils.WebServiceCallBack()
						{
							@Override
							public void callBack(SoapObject result)
							{
								// The button is re-enabled whatever the outcome, so the user can
								// try again.
								if (btn_login != null)
								{
									btn_login.setEnabled(true);
								}
								if (result != null)
								{
									// The SOAP reply carries its payload in a property named after
									// the method plus "Result", here "InvokeResult".
									String ss = result
											.getProperty(
													WebServiceUtils.web_methodName
															+ "Result")
											.toString();
									BaseDto bsedto = GsonUtil.GsonToBean(ss,
											BaseDto.class);
									// On Code 200 the first returned row's IdCard becomes the
									// saved login name, then the settings are written and the
									// screen closes.
									if (bsedto.Code == 200)
									{
										List<P_Student> P_sd = GsonUtil
												.jsonToList(
														bsedto.Data.toString(),
														P_Student[].class);
										Activity_Main.MG
												.set_Login_name(P_sd.get(0).IdCard);
										Activity_Main.MG
												.set_Login_Password(Login_Activity.str_Password);
										YY_duxie Read_write = new YY_duxie();
										Read_write.xieru_shezhi();
										if (LA != null)
										{
											LA.finish();
										} // 关闭本页面
										btn_login = null;
									} else
									{
										MyLog.i("web方式登录", "登录失败,Code:"
												+ bsedto.Code + "错误内容:"
												+ bsedto.Msg);
										new AlertDialog.Builder(
												LA != null ? LA
														: Activity_Main.main_Activity)
												.setTitle("登录失败")
												.setMessage(bsedto.Msg)
												.setPositiveButton("确定", null)
												.show();
									}
								} else
								{
									// A null result is treated as a timeout. Clearing the saved
									// name stops onCreate from auto-logging in with it next time.
									MyLog.i("连接超时", "连接超时");
									Activity_Main.MG.set_Login_name("");
									new AlertDialog.Builder(
											LA != null ? LA
													: Activity_Main.main_Activity)
											.setTitle("登录失败")
											.setMessage("连接超时,请稍后再试")
											.setPositiveButton("确定", null)
											.show();
								}
							}
						}); // 监听回调
	}

	// mode: 1=手机号验证码登录, 2=身份证号码登录, 3/5=用户名登录
	public static void web_login_new(final int mode, String Login_name,
			String str_Password)
	{
		MyLog.i("新web方式登录", "进入方法");
		str_Login_name = Login_name;
		Login_Activity.str_Password = str_Password;
		// Handles the login response on the thread that called web_login_new. Only message 0,
		// which the worker sends, is handled.
		mHandler_web_api = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 0:
					if (btn_login != null)
					{
						btn_login.setEnabled(true);
					}
					String result = (String) msg.obj;

					if (result != null)
					{
						BaseDto bsedto = JsonUtils.GetObject(result,
								BaseDto.class);
						// A body that is not valid JSON becomes Code 700, with the raw body as the
						// message. It then goes to the failure dialog below.
						if (bsedto == null)
						{
							bsedto = new BaseDto();
							bsedto.Code = 700;
							bsedto.Msg = result;
						}
						if (bsedto.Code == 200)
						{
							try
							{
								// Data is turned back into JSON to read it as an array. Data2 is
								// parsed separately into the product list that is matched to each
								// account.
								String jsondata = JsonUtils.ToJSon(bsedto.Data);
								JSONArray jsonArray = new JSONArray(jsondata);
								ArrayList<CSI_data.pay_data_c> pay_data = pay_data(bsedto.Data2);
								int max_ja = jsonArray.length();
								// An empty array does nothing more: no dialog, no saved state, and
								// the screen stays open with the button enabled.
								if (max_ja > 0)
								{
									String IMEI = "";
									String IMSI = "";
									// Rebuilt from scratch with one CSI_data per returned row.
									// Login name, password, UserName, AreaCode and Id are
									// overwritten on each pass, so the last row's values are the
									// ones kept.
									Activity_Main.MG.csi_data.clear();
									for (int i = 0; i < max_ja; i++)
									{// 遍历 jsonarray 数组
										JSONObject jsonObject = jsonArray
												.getJSONObject(i);
										Activity_Main.MG
												.set_Login_name(jsonObject
														.optString("IdCard"));
										Activity_Main.MG
												.set_Login_Password(jsonObject
														.optString("PassWord"));
										Activity_Main.MG.Login_name_id = jsonObject
												.optString("UserName");
										Activity_Main.MG.AreaCode_l = jsonObject
												.optString("AreaCode");
										Activity_Main.MG.user_ID = "" + jsonObject.optInt("Id");
										
										// A staff login whose row has no IdCard falls back to
										// UserName, so the saved login name is not empty.
										if (Activity_Main.MG.CSI_Personnel
												&& Activity_Main.MG.get_Login_name().length() <= 0)
										{
											Activity_Main.MG
													.set_Login_name(Activity_Main.MG.Login_name_id);
										}

										// Each field below is written to the entry just appended,
										// reached as the last index of the list.
										Activity_Main.MG
												.csi_data.add(new CSI_data());
										Activity_Main.MG
												.csi_data
												.get(Activity_Main.MG.csi_data
														.size() - 1).user_name = jsonObject
												.optString("Name");
										Activity_Main.MG
												.csi_data
												.get(Activity_Main.MG.csi_data
														.size() - 1).user_phone = jsonObject
												.optString("TelePhone");
										Activity_Main.MG
												.csi_data
												.get(Activity_Main.MG.csi_data
														.size() - 1).IP_PPD = jsonObject
												.optString("ServerIp");
										Activity_Main.MG
												.csi_data
												.get(Activity_Main.MG.csi_data
														.size() - 1).ACCOUNT_name = jsonObject
												.optString("InsuranceAccount");
										// A "+" in the insurance name becomes a line break.
										// Example: "A+B" is shown as A and B on two lines.
										Activity_Main.MG
												.csi_data
												.get(Activity_Main.MG.csi_data
														.size() - 1).type_name = jsonObject
												.optString("InsuranceName").replace(
														"+", "\n");
										Activity_Main.MG
												.csi_data
												.get(Activity_Main.MG.csi_data
														.size() - 1).two_Service_port = jsonObject
												.optString("ServerPort");
										Activity_Main.MG
												.csi_data
												.get(Activity_Main.MG.csi_data
														.size() - 1).IMEI_message = jsonObject
												.optString("IsCarrierMsg");

										Activity_Main.MG
												.csi_data
												.get(Activity_Main.MG.csi_data
														.size() - 1).IsNeedPay = jsonObject
												.optBoolean("IsNeedPay");
										// set_city is applied before the product match below,
										// which reads this entry's city_id.
										Activity_Main.MG
												.csi_data.get(Activity_Main.MG.csi_data
														.size() - 1)
												.set_city(jsonObject
														.optString("ServerArea"));
										Activity_Main.MG
												.csi_data
												.get(Activity_Main.MG.csi_data
														.size() - 1).csitype = jsonObject
												.optInt("InsuranceType");
										Activity_Main.MG
												.csi_data
												.get(Activity_Main.MG.csi_data
														.size() - 1).IsCarrieroperator = jsonObject
												.optBoolean("IsCarrieroperator");

										Activity_Main.MG
												.csi_data
												.get(Activity_Main.MG.csi_data
														.size() - 1).IsCarrierMsg = jsonObject
												.optString("IsCarrierMsg");

										// Attaches to this account each product whose areacode
										// equals the entry's city_id. When pay_data is null (Data2
										// empty or unparsable), accounts get no products.
										if (pay_data != null)
										{
											for (int j = 0; j < pay_data.size(); j++)
											{
												if (pay_data
														.get(j).areacode
														.equals(Activity_Main.MG.csi_data
																.get(Activity_Main.MG.csi_data
																		.size() - 1).city_id))
												{
													Activity_Main.MG
															.csi_data
															.get(Activity_Main.MG.csi_data
																	.size() - 1)
															.add_pay(
																	pay_data
																			.get(j).productid,
																	pay_data.get(j).pname,
																	pay_data.get(j).price,
																	pay_data.get(j).cat_id,
																	pay_data.get(j).areacode,
																	pay_data.get(j).remarks,
																	pay_data.get(j).csitype,
																	pay_data.get(j).scitype,
																	pay_data.get(j).status,
																	pay_data.get(j).startdate,
																	pay_data.get(j).enddate);
												}
											}
										}

										// Overwritten on each row, so the check below compares the
										// last row's IMEI and IMSI.
										IMEI = jsonObject.optString("IMEI");
										IMSI = jsonObject.optString("IMSI");

										MyLog.i(
												"web方式登录成功",
												"第"
														+ i
														+ "条数据:"
														+ "Name "
														+ jsonObject
																.optString("Name")
														+ " TelePhone "
														+ jsonObject
																.optString("TelePhone")
														+ " ServerIp "
														+ jsonObject
																.optString("ServerIp")
														+ " IsCarrieroperator "
														+ (jsonObject
																.optBoolean("IsCarrieroperator") ? "true"
																: "false"));
									}
									/***
									 * IMSI判断
									 */
									if (LA == null)
									{
										String imei_l = Activity_Main.MG
												.get_IMEI();
										String imsi_l = Activity_Main.MG
												.get_IMSI();
										if (!(IMEI.equals(imei_l) && IMSI
												.equals(imsi_l)))
										{
											MyLog.i("新web方式登录",
													"IMEI或IMSI对比失败" + "\nIMEI:"
															+ IMEI + "  "
															+ imei_l + "\n"
															+ "+IMSI:" + IMSI
															+ "  " + imsi_l);
											Toast.makeText(
													Activity_Main.main_Activity,
													"IMEI或IMSI对比失败,请手动登录",
													Toast.LENGTH_SHORT).show();
											Activity_Main.MG
													.PPD_Cancel();
											return;
										}
									}

									MyLog.deleteDir();
									// Keeps the selected account index valid for the new list.
									// Example: with 3 accounts and Select_n of 5, it becomes 0.
									// The list has at least one entry here, so index 0 exists.
									if (Activity_Main.MG.Select_n > Activity_Main.MG.csi_data
											.size() - 1
											|| Activity_Main.MG.Select_n < 0)
									{
										Activity_Main.MG.Select_n = 0;
									}
									Activity_Main.MG.Select_city = Activity_Main.MG.csi_data
											.get(Activity_Main.MG.Select_n).city;
									Activity_Main.MG.Select_city_id = Activity_Main.MG.csi_data
											.get(Activity_Main.MG.Select_n).city_id;
									YY_duxie Read_write = new YY_duxie();
									Read_write.xieru_shezhi();

									// 登陆成功后获取用户模块信息
									Activity_Main.MG.get_user_Modular(
											Activity_Main.main_Activity, null);
									get_user_state();
									web_implement_Boot_page(); // 查询开机广告图片
									if (LA != null)
									{
										LA.finish();
									} // 关闭本页面
									btn_login = null;
									MyLog.i("登陆消耗时间",
											(System.currentTimeMillis() - startTime)
													+ "毫秒");
								}
							} catch (JSONException ex)
							{
								Activity_Main.MG.set_Login_name("");
								MyLog.i("新web方式登录", "登录失败,解析JSON失败,错误:"
										+ ex.getMessage());
								new AlertDialog.Builder(
										LA != null ? LA
												: Activity_Main.main_Activity)
										.setTitle("登录失败,解析JSON失败")
										.setMessage(bsedto.Msg)
										.setPositiveButton("确定", null).show();
							}
						} else
						{
							// Any server code other than 200 clears the saved name and shows the
							// server's message.
							Activity_Main.MG.set_Login_name("");
							MyLog.i("新web方式登录", "登录失败,Code:" + bsedto.Code
									+ "错误内容:" + bsedto.Msg);
							new AlertDialog.Builder(
									LA != null ? LA
											: Activity_Main.main_Activity)
									.setTitle("登录失败").setMessage(bsedto.Msg)
									.setPositiveButton("确定", null).show();
						}
					} else
					{
						Activity_Main.MG.set_Login_name("");
						MyLog.i("新web方式登录,连接超时", "连接超时");
						new AlertDialog.Builder(LA != null ? LA
								: Activity_Main.main_Activity).setTitle("登录失败")
								.setMessage("连接超时,请稍后再试")
								.setPositiveButton("确定", null).show();
					}
					break;
				default:
					break;
				}
			}
		};

		param.put("action", "login");
		SortedMap<String, String> paramdata = new TreeMap<String, String>();

		// Staff log in as enterpriseuser with name, password and the device registration code. All
		// other users log in as generaluser with fields chosen by mode.
		if (Activity_Main.MG.CSI_Personnel)
		{
			Activity_Main.MG.CSI_Personnel_name = str_Login_name;
			param.put("obname", "enterpriseuser");
			paramdata.put("name", str_Login_name);
			paramdata.put("password", Login_Activity.str_Password);
			paramdata.put("phonecode",
					Activity_Main.MG.get_registration_code());

		} else
		{
			Activity_Main.MG.CSI_Personnel_name = "";
			param.put("obname", "generaluser");
			// Mode 1 reads the SMS code from the live screen's code field. Modes other than 1, 2,
			// 3 and 5 add no loginway and no credentials.
			if (mode == 1)
			{
				paramdata.put("loginway", "1");
				paramdata.put("TelePhone", str_Login_name);
				EditText etvc = (EditText) LA.findViewById(R.id.editText3);
				String vc = etvc.getText().toString();
				paramdata.put("PhoneHMAC", vc);
			} else if (mode == 2)
			{
				paramdata.put("loginway", "2");
				paramdata.put("IdCard", str_Login_name);
				paramdata.put("password", Login_Activity.str_Password);
			} else if (mode == 3)
			{
				paramdata.put("loginway", "3");
				paramdata.put("name", str_Login_name);
				paramdata.put("password", Login_Activity.str_Password);
			} else if (mode == 5)
			{
				paramdata.put("loginway", "5");
				paramdata.put("name", str_Login_name);
				paramdata.put("password", Login_Activity.str_Password);
			}
			// "0" marks a login with no login screen present, and "1" one sent from the screen.
			paramdata.put("LoginAction", LA == null ? "0" : "1");

			// 判断是否选择地理位置，没有则调用选择的城市编码
			String city_id = Activity_Main.MG.get_gps_city_id();
			// Falls back to the stored city code when GPS gave no code, an empty one, or the
			// literal "空".
			if (city_id == null || city_id.length() < 1
					|| city_id.equals("空"))
			{
				city_id = Activity_Main.MG.Select_city_id;
				MyLog.i("web新接口", "城市编码为空,使用记录的城市:"
						+ Activity_Main.MG.Select_city + "编码:" + city_id);
			}
			paramdata.put("areacode", city_id);
		}
		// IMEI and IMSI are sent for both staff and ordinary users.
		paramdata.put("IMEI", Activity_Main.MG.get_IMEI());
		paramdata.put("IMSI", Activity_Main.MG.get_IMSI());

		Gson g = new Gson();
		// TreeMap keys are serialized in sorted order, uppercase before lowercase. Example: a mode
		// 2 body is ordered IMEI, IMSI, IdCard, LoginAction, areacode, loginway, password.
		String json = g.toJson(paramdata);
		param.put("jsondata", json);

		// The HTTP call runs off the calling thread. Its result, which may be null, goes back
		// through mHandler_web_api as message 0.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String web_path = Activity_Main.MG.IP_first_cloud
						+ "api/AppLogin/AppInvoke";
				MyLog.i("web新接口path", web_path);
				startTime = System.currentTimeMillis();
				String result = WebServiceUtils.HttpRequest(web_path, param,
						"UTF-8", "POST");
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result;
				mHandler_web_api.sendMessage(msg);
			}
		}).start();
	}

	/***
	 * 
	 * 商品列表
	 * 
	 */
	public static ArrayList<CSI_data.pay_data_c> pay_data(Object Data)
	{
		// Stays null unless an array is parsed; callers treat null as "no products".
		ArrayList<CSI_data.pay_data_c> pay_l = null;
		try
		{
			String jsondata_pay = JsonUtils.ToJSon(Data);
			JSONArray jsonArray_pay = null;
			// Texts of 10 characters or fewer are not parsed at all. Example: "[]" (2 characters)
			// or "null" (4 characters) both return null.
			if (jsondata_pay.length() > 10)
			{
				jsonArray_pay = new JSONArray(jsondata_pay);
			}
			if (jsonArray_pay != null)
			{
				pay_l = new ArrayList<CSI_data.pay_data_c>();
				for (int i = 0; i < jsonArray_pay.length(); i++)
				{// 遍历 jsonarray 数组
					JSONObject jsonObject = jsonArray_pay.getJSONObject(i);
					int productid = jsonObject.optInt("productid");
					// pname, price and productarea are required. If any is missing, the exception
					// is caught below and the whole list becomes null, not just that item.
					String pname = jsonObject.getString("pname");
					double price = jsonObject.getDouble("price");
					int cat_id = jsonObject.optInt("cat_id");
					String areacode = jsonObject.getString("productarea");
					String remarks = "";
					// remarks is optional and stays empty when absent.
					try
					{
						remarks = jsonObject.getString("remarks");
					} catch (JSONException e)
					{
					}
					int csitype = jsonObject.optInt("csitype");
					int scitype = jsonObject.optInt("scitype");
					int status = jsonObject.optInt("status");
					String startdate_s = "";
					String enddate_s = "";
					try
					{
						// A "T" between date and time becomes a space. If enddate is missing,
						// startdate keeps its value and enddate stays empty.
						startdate_s = jsonObject.getString("startdate").replace(
								"T", " ");
						enddate_s = jsonObject.getString("enddate").replace(
								"T", " ");
					} catch (JSONException e)
					{
					}
					pay_l.add(new CSI_data.pay_data_c(productid, pname, price, cat_id,
							areacode, remarks, csitype, scitype, status,
							startdate_s, enddate_s));
				}
			}
		} catch (JSONException e)
		{
			// Any parse failure discards the products already read and logs the input.
			pay_l = null;
			MyLog.i("商品列表转换错误", "错误内容:" + e.getMessage() + "\n转换内容:"
					+ (Data == null ? "null" : Data.toString()));
		}
		return pay_l;
	}

	/**
	 * Plain holder for the two verification flags. The handler below writes them straight into
	 * Activity_Main.MG instead.
	 */
	public class user_Modular
	{
		// 身份证认证、公安认证
		public int idcardverify;
		public int policeverify;
	}

	/***
	 * 查询人员认证状态
	 */
	public static void get_user_state()
	{
		if (Activity_Main.MG.CSI_Personnel)
		{
			return;
		}

		if (Activity_Main.MG.get_type_IP().length() < 1)
		{
			return;
		}

		mHandler_web_api_c_cxryzfzt = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 0:
					String result = (String) msg.obj;
					if (result != null)
					{
						BaseDto bsedto = JsonUtils.GetObject(result,
								BaseDto.class);
						if (bsedto == null)
						{
							bsedto = new BaseDto();
							bsedto.Code = 700;
							bsedto.Msg = result;
						}
						if (bsedto.Code == 200)
						{
							try
							{
								String jsondata = JsonUtils.ToJSon(bsedto.Data);
								// A Data text shorter than 10 characters is treated as no result
								// and ends the chain without a message.
								if (jsondata != null && jsondata != "null"
										&& jsondata.length() >= 10)
								{
									JSONArray jsonArray = new JSONArray(jsondata);
									int max_ja = jsonArray.length();
									if (max_ja > 0)
									{
										JSONObject jsonObject = jsonArray.getJSONObject(0);
										if (jsonObject.has("idcardverify"))
										{
											// The value may arrive as a floating-point string.
											// Removing ".0" lets parseInt read it; example: "1.0"
											// becomes 1.
											Activity_Main.MG.idcardverify = Integer.parseInt(jsonObject.optString(
													"idcardverify").replace(".0", ""));
										}
										if (jsonObject.has("policeverify"))
										{
											Activity_Main.MG.policeverify = Integer.parseInt(jsonObject.optString("policeverify").replace(".0", ""));
										}
										if (jsonObject.has("userid"))
										{
											Activity_Main.MG.user_ID_2 = ""
													+ jsonObject.optInt("userid");
										}
										MyLog.i("查询人员认证状态", "身份证认证状态:" + Activity_Main.MG.idcardverify + " 公安验证状态:" + Activity_Main.MG.policeverify);
										if (Activity_Main.MG.get_cs())
										{
										}

										// Runs only after a successful parse, so a failed status
										// query also skips the check and fail-count queries.
										get_user_state_Check();

										if (LA != null)
										{
											LA.finish();
										} // 关闭本页面
										btn_login = null;
									}
								}
							} catch (JSONException ex)
							{
								MyLog.i("查询人员认证状态", "查询人员认证状态失败,解析JSON失败,错误:"+ ex.getMessage());
								new AlertDialog.Builder(Activity_Main.main_Activity).setTitle("查询人员认证状态失败,解析JSON失败").setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
							}
						} else
						{
							MyLog.i("查询人员认证状态", "查询人员认证状态失败,Code:"
									+ bsedto.Code + "错误内容:" + bsedto.Msg);
							new AlertDialog.Builder(
									Activity_Main.main_Activity)
									.setTitle("查询人员认证状态失败")
									.setMessage(bsedto.Msg)
									.setPositiveButton("确定", null).show();
						}
					} else
					{
						MyLog.i("连接超时", "连接超时.");
						new AlertDialog.Builder(Activity_Main.main_Activity)
								.setTitle("查询人员认证状态失败")
								.setMessage("连接超时,稍后再试")
								.setPositiveButton("确定", null).show();
					}
					break;
				default:
					break;
				}
			}
		};

		// The body is built by xml_utils under the "select_user_verify" name, with the account
		// name and the saved login name as ACCOUNT and ICCARD.
		xml_utils xml_u = new xml_utils("select_user_verify", Activity_Main.MG.get_ACCOUNT_name());
		xml_u.no_add("ACCOUNT", Activity_Main.MG.get_ACCOUNT_name());
		xml_u.no_add("ICCARD", Activity_Main.MG.get_Login_name());

		param_c_cxryzfzt.put("action", "interface");
		param_c_cxryzfzt.put("obname", "invoke");
		param_c_cxryzfzt.put("jsondata", xml_u.get_String());

		MyLog.i("web新接口json", param_c_cxryzfzt.toString());

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Sent to the account's second-level service address, not to IP_first_cloud.
				String web_path = Activity_Main.MG.get_type_two_Service_port()
						+ "/api/Interfaces/Interface";
				MyLog.i("web新接口path", web_path);

				String result = WebServiceUtils.HttpRequest(web_path,
						param_c_cxryzfzt, "UTF-8", "POST");
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result;
				mHandler_web_api_c_cxryzfzt.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Holder for a check result: the message and the registration value. The handlers below copy
	 * these into Activity_Main.MG or pass them to Check_adopt.
	 */
	public class user_Modular_Check
	{
		// 核查状态描述、登记状态
		public String return_msg;
		public int return_value;
	}

	/***
	 * 核查人员是否已通过
	 */
	public static void get_user_state_Check()
	{
		if (Activity_Main.MG.CSI_Personnel)
		{
			return;
		}

		mHandler_web_api_c_cxryhczt = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 0:
					String result = (String) msg.obj;
					if (result != null)
					{
						BaseDto bsedto = JsonUtils.GetObject(result,
								BaseDto.class);
						if (bsedto == null)
						{
							bsedto = new BaseDto();
							bsedto.Code = 700;
							bsedto.Msg = result;
						}
						if (bsedto.Code == 200)
						{
							try
							{
								String jsondata = JsonUtils.ToJSon(bsedto.Data);
								if (jsondata != null && jsondata != "null"
										&& jsondata.length() >= 10)
								{
									JSONArray jsonArray = new JSONArray(jsondata);
									int max_ja = jsonArray.length();
									if (max_ja > 0)
									{
										for (int i = 0; i < max_ja; i++)
										{// 遍历 jsonarray 数组
											JSONObject jsonObject = jsonArray
													.getJSONObject(i);
											// Uses the same ".0" removal as the status query:
											// "2.0" becomes 2.
											Activity_Main.MG.register = Integer
													.parseInt(jsonObject
															.optString(
																	"return_value")
															.replace(".0", ""));
											Activity_Main.MG.Check_msg = jsonObject
													.optString("return_msg");
										}
										MyLog.i("查询人员核查状态",
												"核查状态:"
														+ Activity_Main.MG.Check_msg
														+ " 登记状态:"
														+ Activity_Main.MG.register);

										get_user_cxrysbcs();

										if (LA != null)
										{
											LA.finish();
										} // 关闭本页面
										btn_login = null;
									}
								}
							} catch (JSONException ex)
							{
								MyLog.i("查询人员核查状态", "查询人员核查状态失败,解析JSON失败,错误:"
										+ ex.getMessage());
								new AlertDialog.Builder(Activity_Main.main_Activity).setTitle("查询人员核查状态失败,解析JSON失败").setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
							}
						} else
						{
							MyLog.i("查询人员核查状态", "查询人员核查状态失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
							new AlertDialog.Builder(Activity_Main.main_Activity)
									.setTitle("查询人员核查状态失败")
									.setMessage(bsedto.Msg)
									.setPositiveButton("确定", null).show();
						}
					} else
					{
						MyLog.i("连接超时", "连接超时.");
						new AlertDialog.Builder(Activity_Main.main_Activity)
								.setTitle("查询人员核查状态失败")
								.setMessage("连接超时,稍后再试")
								.setPositiveButton("确定", null).show();
					}
					break;
				default:
					break;
				}
			}
		};

		// Same request shape as get_user_state, under the "verify_cycle" name.
		xml_utils xml_u = new xml_utils("verify_cycle", Activity_Main.MG.get_ACCOUNT_name());
		xml_u.no_add("ACCOUNT", Activity_Main.MG.get_ACCOUNT_name());
		xml_u.no_add("ICCARD", Activity_Main.MG.get_Login_name());

		param_c_cxryhczt.put("action", "interface");
		param_c_cxryhczt.put("obname", "invoke");
		param_c_cxryhczt.put("jsondata", xml_u.get_String());

		MyLog.i("web新接口json", param_c_cxryhczt.toString());

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String web_path = Activity_Main.MG.get_type_two_Service_port()
						+ "/api/Interfaces/Interface";
				MyLog.i("web新接口path", web_path);

				String result = WebServiceUtils.HttpRequest(web_path,
						param_c_cxryhczt, "UTF-8", "POST");
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result;
				mHandler_web_api_c_cxryhczt.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Receives the first row's message and registration value from the overload below.
	 */
	public interface Check_adopt
	{
		public void c_adopt(String check_msg, int register);
	}

	/**
	 * Checks a given ID and reports through check_adopt instead of writing shared state. Unlike
	 * the other overload it has no staff check, and it uses the given context for dialogs. It
	 * shares the static handler and parameter map with that overload.
	 */
	public static void get_user_state_Check(final Context context,
			String ICCARD, final Check_adopt check_adopt)
	{
		mHandler_web_api_c_cxryhczt = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 0:
					String result = (String) msg.obj;
					if (result != null)
					{
						BaseDto bsedto = JsonUtils.GetObject(result,
								BaseDto.class);
						if (bsedto == null)
						{
							bsedto = new BaseDto();
							bsedto.Code = 700;
							bsedto.Msg = result;
						}
						if (bsedto.Code == 200)
						{
							try
							{
								String jsondata = JsonUtils.ToJSon(bsedto.Data);
								if (jsondata != null && jsondata != "null"
										&& jsondata.length() >= 10)
								{
									JSONArray jsonArray = new JSONArray(jsondata);
									int max_ja = jsonArray.length();
									if (max_ja > 0)
									{
											JSONObject jsonObject = jsonArray
													.getJSONObject(0);
											int register = Integer
													.parseInt(jsonObject
															.optString(
																	"return_value")
															.replace(".0", ""));
											String Check_msg = jsonObject
													.optString("return_msg");
											// The callback runs only when the array has rows. On
											// every error path it is not called, and only a dialog
											// is shown.
											check_adopt.c_adopt(Check_msg,
													register);

										if (LA != null)
										{
											LA.finish();
										} // 关闭本页面
										btn_login = null;
									}
								}
							} catch (JSONException ex)
							{
								MyLog.i("查询人员核查状态", "查询人员核查状态失败,解析JSON失败,错误:"+ ex.getMessage());
								new AlertDialog.Builder(context).setTitle("查询人员核查状态失败,解析JSON失败").setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
							}
						} else
						{
							MyLog.i("查询人员核查状态", "查询人员核查状态失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);
							new AlertDialog.Builder(context).setTitle("查询人员核查状态失败").setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
						}
					} else
					{
						MyLog.i("连接超时", "连接超时.");
						new AlertDialog.Builder(context).setTitle("查询人员核查状态失败").setMessage("连接超时,稍后再试").setPositiveButton("确定", null).show();
					}
					break;
				default:
					break;
				}
			}
		};

		xml_utils xml_u = new xml_utils("verify_cycle", Activity_Main.MG.get_ACCOUNT_name());
		xml_u.no_add("ACCOUNT", Activity_Main.MG.get_ACCOUNT_name());
		xml_u.no_add("ICCARD", ICCARD);

		param_c_cxryhczt.put("action", "interface");
		param_c_cxryhczt.put("obname", "invoke");
		param_c_cxryhczt.put("jsondata", xml_u.get_String());

		MyLog.i("web新接口json", param_c_cxryhczt.toString());

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String web_path = Activity_Main.MG.get_type_two_Service_port()
						+ "/api/Interfaces/Interface";
				MyLog.i("web新接口path", web_path);

				String result = WebServiceUtils.HttpRequest(web_path,
						param_c_cxryhczt, "UTF-8", "POST");
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result;
				mHandler_web_api_c_cxryhczt.sendMessage(msg);
			}
		}).start();
	}

	/***
	 * 查询自动审核失败次数
	 */
	public static void get_user_cxrysbcs()
	{
		if (Activity_Main.MG.CSI_Personnel)
		{
			return;
		}

		mHandler_web_api_c_cxrysbcs = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 0:
					String result = (String) msg.obj;
					if (result != null)
					{
						BaseDto bsedto = JsonUtils.GetObject(result,
								BaseDto.class);
						if (bsedto == null)
						{
							bsedto = new BaseDto();
							bsedto.Code = 700;
							bsedto.Msg = result;
						}
						if (bsedto.Code == 200)
						{
							try
							{
								String jsondata = JsonUtils.ToJSon(bsedto.Data);
								if (jsondata != null && jsondata != "null"
										&& jsondata.length() >= 10)
								{
									JSONArray jsonArray = new JSONArray(jsondata);
									int max_ja = jsonArray.length();
									if (max_ja > 0)
									{
										JSONObject jsonObject = jsonArray
												.getJSONObject(0);
										String remotelock = jsonObject
												.optString("remotelock")
												.replace(".0", "");
										// A missing value gives an empty string after the ".0"
										// removal, and the old remotelock is kept.
										if (remotelock != null
												&& remotelock.length() > 0)
										{
											Activity_Main.MG.remotelock = Integer
													.parseInt(jsonObject
															.optString(
																	"remotelock")
															.replace(".0", ""));
										}
										MyLog.i("查询自动审核失败次数",
												"标识:" + Activity_Main.MG.remotelock);
										if (LA != null)
										{
											LA.finish();
										} // 关闭本页面
										btn_login = null;

										// main_Activity itself is used without a null check here;
										// only its f_home is checked.
										if (Activity_Main.main_Activity.f_home != null)
										{
											Activity_Main.main_Activity.f_home
													.update_UI_text_home_head();
										}
									}
								}
							} catch (JSONException ex)
							{
								MyLog.i("查询自动审核失败次数", "查询自动审核失败次数失败,解析JSON失败,错误:"
										+ ex.getMessage());
								new AlertDialog.Builder(Activity_Main.main_Activity)
										.setTitle("查询自动审核失败次数失败,解析JSON失败")
										.setMessage(bsedto.Msg)
										.setPositiveButton("确定", null).show();
							}
						} else
						{
							MyLog.i("查询自动审核失败次数",
									"查询自动审核失败次数失败,Code:" + bsedto.Code
											+ "错误内容:" + bsedto.Msg);
							new AlertDialog.Builder(Activity_Main.main_Activity)
									.setTitle("查询自动审核失败次数失败")
									.setMessage(bsedto.Msg)
									.setPositiveButton("确定", null).show();
						}
					} else
					{
						MyLog.i("连接超时", "连接超时.");
						new AlertDialog.Builder(Activity_Main.main_Activity)
								.setTitle("查询自动审核失败次数失败")
								.setMessage("连接超时,稍后再试")
								.setPositiveButton("确定", null).show();
					}
					break;
				default:
					break;
				}
			}
		};

		// The "select_failnum" request sends only the ID, under the lowercase key idcard.
		xml_utils xml_u = new xml_utils("select_failnum", Activity_Main.MG.get_ACCOUNT_name());
		xml_u.no_add("idcard", Activity_Main.MG.get_Login_name());

		param_c_cxrysbcs.put("action", "interface");
		param_c_cxrysbcs.put("obname", "invoke");
		param_c_cxrysbcs.put("jsondata", xml_u.get_String());

		MyLog.i("web新接口json", param_c_cxrysbcs.toString());

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String web_path = Activity_Main.MG.get_type_two_Service_port()
						+ "/api/Interfaces/Interface";
				MyLog.i("web新接口path", web_path);

				String result = WebServiceUtils.HttpRequest(web_path,
						param_c_cxrysbcs, "UTF-8", "POST");
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result;
				mHandler_web_api_c_cxrysbcs.sendMessage(msg);
			}
		}).start();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back cancels the pending login, warns that features are limited without login, and
		// closes the screen. Because false is returned for every key, default key handling also
		// runs.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK)
		{
			MyLog.deleteDir();
			Activity_Main.MG.PPD_Cancel();
			Toast.makeText(this, "没有登录,可用功能受到限制", Toast.LENGTH_SHORT).show();
			finish();
		}
		return false;
	}

	/***
	 * 获取SD卡路径
	 */
	public static String getNormalSDCardPath()
	{
		return Environment.getExternalStorageDirectory().getPath();
	}

	@Override
	public void OnDebugEvent(String strMsg)
	{
	}

	@Override
	public void OnReLoginEvent()
	{
	}

	@Override
	public void OnLoginEvent(int nResult, byte[] Buf, int nLength)
	{
		String str_Result = "";
		if (Buf != null && Buf.length > 4)
		{
			try
			{
				byte[] bt_n = new byte[4];
				System.arraycopy(Buf, 0, bt_n, 0, bt_n.length);
				switch (bytesToInt(bt_n, 0))
				{
				// Code 1 decodes the text and returns at once, so no dialog is shown and the
				// button is not re-enabled.
				case 1:
					byte[] bt_str = new byte[Buf.length - bt_n.length];
					System.arraycopy(Buf, bt_n.length, bt_str, 0,
							bt_str.length);
					str_Result = new String(bt_str, ("GBK"));
					String s = "地址列表\n" + str_Result;
					str_Result.split("\\|");
					return;
				case 10:
					byte[] bt_str2 = new byte[Buf.length - bt_n.length];
					System.arraycopy(Buf, bt_n.length, bt_str2, 0,
							bt_str2.length);
					str_Result = new String(bt_str2, ("GBK"));
					String s2 = "人员工资已暂停发放\n" + str_Result;
					nResult = -10;
					break;

				case 12:
					byte[] bt_str3 = new byte[Buf.length - bt_n.length];
					System.arraycopy(Buf, bt_n.length, bt_str3, 0,
							bt_str3.length);
					str_Result = new String(bt_str3, ("GBK"));
					nResult = -12;
					break;

				case 13:
					byte[] bt_str1 = new byte[Buf.length - bt_n.length];
					System.arraycopy(Buf, bt_n.length, bt_str1, 0,
							bt_str1.length);
					str_Result = new String(bt_str1, ("GBK"));
					nResult = -13;
					break;
				}
			} catch (UnsupportedEncodingException e)
			{
				MyLog.i("登录返回结果解析错误", "错误代码:" + e.getMessage());
			}
		}

		// Any non-zero result shows a message and re-enables the button. Codes -1 through -8 have
		// fixed texts, -10, -12 and -13 append the decoded text, and any other value, -9 included,
		// falls to the default text.
		if (nResult != 0)
		{
			String s = "";
			new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
			switch (nResult)
			{
			case -1:
				s = "登录失败--远程网络访问超时!";
				break;
			case -2:
				s = "登录失败--身份证号码不存在!";
				break;
			case -3:
				s = " 登录失败--远程账号或密码错误!";
				break;
			case -4:
				s = "登录失败--在线用户数已达授权值!";
				break;

			case -5:
				s = "登录失败--服务已到期,请续费!";
				break;

			case -6:
				s = " 登录失败--已审核通过,不能再次登录!";
				break;

			case -7:
				s = "登录失败--服务器无人员在线，请稍后再试或联系社保中心!";
				break;

			case -8:
				s = "登录失败--已登记,请等待核查通知!";
				break;

			case -10:
				s = "人员工资已暂停发放\n" + str_Result;
				break;

			case -12:
				s = "本次认证已成功\n" + str_Result;
				break;

			case -13:
				s = "登陆失败\n" + str_Result;
				break;

			default:
				s = "登录失败 -- 请重新下载应用";
				break;
			}
			new AlertDialog.Builder(this).setTitle("提示")
					.setMessage(s).setPositiveButton("确认", null).create().show();
			if (lPpSDK != null)
			{
				lPpSDK.Logout();
			}
			btn_login.setEnabled(true);
		}

	}

	/**
	 * Reads 4 bytes as a little-endian int, so src needs at least offset+4 bytes. Example: {0x01,
	 * 0x02, 0x00, 0x00} gives 0x0201 = 513, and {0x0A, 0, 0, 0} gives 10.
	 */
	public static int bytesToInt(byte[] src, int offset)
	{
		return (src[offset] & 0xFF) | ((src[offset + 1] & 0xFF) << 8)
				| ((src[offset + 2] & 0xFF) << 16) | ((src[offset + 3] & 0xFF) << 24);
	}

	@Override
	public void OnUserListEvent(int nCount, byte[] DevInfo, String[] UserNameAry)
	{
	}

	@Override
	public void OnUserOnlineEvent(String szUserName)
	{
	}

	@Override
	public void OnUserOfflineEvent(String szUserName)
	{
	}

	@Override
	public void OnSelfOfflineEvent(int nResion, long nParam1, long nParam2)
	{
	}

	@Override
	public void OnUserInfoEvent(int nResult, String szUserName, int nDevInfo)
	{
	}

	@Override
	public void OnP2PMsgSendedEvent(int nResult, String szRcvUser, int nAppID, int nType)
	{
	}

	@Override
	public void OnP2PMsgReceivedEvent(String szFromUser, int nAppID, int nType,
			byte[] Buf, int nLength)
	{
	}

	@Override
	public void OnP2PConnectedEvent(int nSocketIdx, int nResult, int nError)
	{
	}

	@Override
	public void OnP2PDisconnectedEvent(int nSocketIdx)
	{
	}

	@Override
	public void OnP2PDataProgressEvent(int nSocketIdx, int nChannelIdx, int nResult, int nPercent_Snd,
			int nPercent_Rcv, String szFile_Snd, String szFile_Rcv)
	{
	}

	@Override
	public void OnP2PDataArrivedEvent(int nSocketIdx, int nChannelIdx, int nDataType, int nPacketIdx,
			int nPacketNum, byte[] Buffer, int nDataSize)
	{
	}

	/***
	 * 验证码获取倒计时
	 */
	public void verification_code_b()
	{
		vc_time = 30;
		button_vc.setBackgroundColor(0xff808080);
		button_vc.setText("重新获取(" + vc_time + "s)");
		mHandler_vc = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 0:
					vc_time--;
					button_vc.setText("重新获取(" + vc_time + "s)");
					if (vc_time <= 0)
					{
						button_vc.setBackgroundColor(0xffff983d);
						button_vc.setText("获取验证码");
					}
					break;
				default:
					break;
				}
			}
		};
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The worker checks vc_time right after posting a tick, while the decrement
				// happens on the handler's thread. It stops once it sees a value of zero or below.
				boolean b = true;
				while (b)
				{
					try
					{
						Thread.sleep(1000);
						mHandler_vc.sendEmptyMessage(0);
						if (vc_time <= 0)
						{
							b = false;
						}
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/***
	 * 调用新网络接口获取手机验证码
	 * 
	 * @param phone_number
	 */
	private void web_verify_implement(String phone_number)
	{
		MyLog.i("新短信验证码接口", "进入方法");
		Verification_Code = "";
		// Runs on the UI thread because this is called from the code button's click. It may fill
		// the code field directly.
		mHandler_web_api_dx = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 0:
					String result = (String) msg.obj;
					if (result != null)
					{
						BaseDto bsedto = JsonUtils.GetObject(result,
								BaseDto.class);
						if (bsedto == null)
						{
							bsedto = new BaseDto();
							bsedto.Code = 700;
							bsedto.Msg = result;
						}
						if (bsedto.Code == 200)
						{
							try
							{
								MyLog.i("新短信验证码", "成功");
								String jsondata = JsonUtils.ToJSon(bsedto.Data);
								JSONObject jsonObject = new JSONObject(jsondata);
								Verification_Code = jsonObject
										.optString("hmac");
								
								// When get_cs() is true, the received code is put straight into
								// the code field.
								if (Activity_Main.MG.get_cs())
								{
								EditText etp = findViewById(R.id.editText3);
								etp.setText(Verification_Code);
								}
								
								// Success returns without a dialog; the user then types the SMS
								// code, which Login sends as PhoneHMAC.
								return;
							} catch (JSONException ex)
							{
								MyLog.i("新短信验证码", "新短信验证码失败,解析JSON失败,错误:"
										+ ex.getMessage());
								new AlertDialog.Builder(Activity_Main.main_Activity).setTitle("短信验证码失败,解析JSON失败").setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
							}
						} else
						{
							MyLog.i("新短信验证码", "新短信验证码失败,Code:" + bsedto.Code
									+ "错误内容:" + bsedto.Msg);
							new AlertDialog.Builder(Login_Activity.this)
									.setTitle("新短信验证码失败")
									.setMessage(bsedto.Msg)
									.setPositiveButton("确定", null).show();
						}
					} else
					{
						MyLog.i("连接超时", "连接超时.");
						new AlertDialog.Builder(Login_Activity.this)
								.setTitle("Web注册失败")
								.setMessage("连接超时,稍后再试")
								.setPositiveButton("确定", null).show();
					}
					break;
				default:
					break;
				}
			}
		};

		// Sent to the same AppInvoke endpoint as login, with the phone number as the only data
		// field.
		param_dx.put("action", "verify");
		param_dx.put("obname", "phonehmac");
		SortedMap<String, String> paramdata = new TreeMap<String, String>();
		paramdata.put("telephone", phone_number);

		Gson g = new Gson();
		String json = g.toJson(paramdata);
		param_dx.put("jsondata", json);
		MyLog.i("web新接口json", json);

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String web_path = Activity_Main.MG.IP_first_cloud
						+ "api/AppLogin/AppInvoke";
				MyLog.i("web新接口path", web_path);

				String result = WebServiceUtils.HttpRequest(web_path, param_dx,
						"UTF-8", "POST");
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result;
				mHandler_web_api_dx.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Shared by web_implement_Boot_page calls, as the login map is shared by login calls.
	 */
	static SortedMap<String, String> param_Boot_page = new TreeMap<String, String>();

	public static Handler mHandler_web_api_Boot_page = null;

	/**
	 * Asks for the boot image of the selected city. The current picture id is sent so the reply
	 * can be matched to it. A reply with Data stores the city, the id and the decoded Data2 image,
	 * then saves them with xieru_guide.
	 */
	public static void web_implement_Boot_page()
	{
		MyLog.i("查询闪屏图片", "进入方法");
		mHandler_web_api_Boot_page = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 0:
					String result = (String) msg.obj;
					if (result != null)
					{
						BaseDto bsedto = JsonUtils.GetObject(result,
								BaseDto.class);
						if (bsedto == null)
						{
							bsedto = new BaseDto();
							bsedto.Code = 700;
							bsedto.Msg = result;
						}
						if (bsedto.Code == 200)
						{
							// A null Data leaves the stored image as it is. Failures are only
							// logged, because this runs in the background after login.
							if (bsedto.Data != null)
							{
								YY_duxie Read_write = new YY_duxie();
								Guide_Activity.Boot_page_city_id = Activity_Main.MG.Select_city_id;
								Guide_Activity.Boot_page_id = bsedto.Data
										.toString();
								Guide_Activity.Boot_page_img_bt = Base64Object.base64ToBitmap(bsedto.Data2.toString());
								Read_write.xieru_guide();
							}
							return;
						} else
						{
							MyLog.i("查询闪屏图片", "查询闪屏图片失败,Code:" + bsedto.Code
									+ "错误内容:" + bsedto.Msg);
						}
					} else
					{
						MyLog.i("连接超时", "连接超时.");
					}
					break;
				default:
					break;
				}
			}
		};
		// A picture id from another city is not sent; it is replaced by -1 when the selected city
		// has changed.
		if (!Guide_Activity.Boot_page_city_id.equals(Activity_Main.MG.Select_city_id))
		{
			Guide_Activity.Boot_page_id = "-1";
		}
		param_Boot_page.put("action", "select");
		param_Boot_page.put("obname", "loginimages");
		SortedMap<String, String> paramdata = new TreeMap<String, String>();
		paramdata.put("AreaCode", Activity_Main.MG.Select_city_id);
		paramdata.put("PicCode", Guide_Activity.Boot_page_id);
		paramdata.put("account", Activity_Main.MG.get_ACCOUNT_name());

		Gson g = new Gson();
		String json = g.toJson(paramdata);
		param_Boot_page.put("jsondata", json);
		MyLog.i("web新接口json", json);

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String web_path = Activity_Main.MG.IP_first_cloud
						+ "api/AppLogin/AppInvoke";
				MyLog.i("web新接口path", web_path);

				String result = WebServiceUtils.HttpRequest(web_path,
						param_Boot_page, "UTF-8", "POST");
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result;
				mHandler_web_api_Boot_page.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Decodes a Base64 string into a bitmap. Any exception, such as invalid Base64, returns null,
	 * and BitmapFactory also yields null for bytes it cannot decode.
	 */
	public static Bitmap convertStringToIcon(String st)
	{
		Bitmap bitmap = null;
		try
		{
			byte[] bitmapArray;
			bitmapArray = Base64
					.decode(st, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
					bitmapArray.length);
			return bitmap;
		} catch (Exception e)
		{
			return null;
		}
	}
}
