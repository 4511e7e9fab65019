/*
 * Lets the current account pay a personal contribution for a chosen fee base and year. On creation
 * it starts three independent server calls: one returns the years already paid, which are struck
 * from the candidate years before the year spinner is filled; one returns the fee bases for the
 * amount spinner; one fetches remark text shown in a non-cancelable dialog. Pressing the confirm
 * button hands control to Activity_pay through its static fields, and only when that screen
 * reports success does web_implement_s post the payment record, after which the paid year is
 * removed from the list. Worker threads pass raw responses to Handlers created on the UI thread,
 * which parse a BaseDto whose Code 200 means success.
 */
package com.daldevik.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.Method_General;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.Utils_WebAPI;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;
import com.daldevik.rcsfrz.xml_utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_pay_gr extends AppCompatActivity {

	/**
	 * Self reference so anonymous callbacks, such as the WebAPI result, can pass this activity as
	 * a Context.
	 */
	Activity_pay_gr activity;


	/**
	 * Adapter behind the year spinner; it is only ever filled by clearing it and re-adding the
	 * current contents of jfny, never edited item by item.
	 */
	private ArrayAdapter<String> provinceAdapter_nf;

	Spinner spinner_fee, spinner_jfyear;

	Button Button_ok;


	/**
	 * Stays -1 until a fee item is selected, and in that case the module name becomes "个人缴费-1";
	 * selecting the first fee (position 0) gives "个人缴费1".
	 */
	int spinner_n = -1;// 回传的数值,为0开始(写入时+1)

	/**
	 * Serves both as the log tag and as the prefix of the failure dialog titles, e.g. name + "失败".
	 */
	String name = "个人缴费";

	/**
	 * Candidate years, newest first. njzl replaces this array with a shorter copy each time a year
	 * is found paid, so it shrinks for the life of the activity, and the year spinner shows the
	 * change only after a reload.
	 */
	String[] jfny = {"2018", "2017", "2016", "2015", "2014", "2013", "2012", "2011", "2010", "2009", "2008", "2007",
			"2006", "2005", "2004", "2003", "2002", "2001", "2000"};

	/**
	 * 创建方法
	 *
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_gr);
		// 初始化
		activity = this;
		// ImageButton返回
		ImageButton ib_return = (ImageButton) findViewById(R.id.imageButton_return);
		ib_return.setOnTouchListener(Method_General.TouchDark);
		ib_return.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 关闭当前Activity
				finish();
			}
		});

		// 按钮:
		Button_ok = (Button) findViewById(R.id.gps_button_switching6);
		// The payment itself happens on another screen; this listener only checks preconditions
		// and configures Activity_pay before switching to it.
		Button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No year left to pay (or none loaded yet): the payment could not be recorded.
				if (spinner_jfyear.getSelectedItem() == null) {
					new AlertDialog.Builder(Activity_pay_gr.this).setTitle(name + "失败")
							.setMessage("没有可缴纳的年份").setPositiveButton("确定", null).show();
					return;
				}

				// Appending spinner_n ties each fee base to its own payment module; the third fee
				// item yields "个人缴费3".
				String module_name = "个人缴费" + spinner_n;
				//判断支付模块是否存在
				if (Activity_Main.MG.get_CSI_data().pay_module_b(module_name)) {
					//设置支付模块
					Activity_pay.pay_module_name = module_name;
					// Activity_pay reads the module name and later calls this callback; a false
					// result does nothing, so no payment record is sent.
					Activity_pay.pay_adopt = new Activity_pay.Pay_adopt() {
						@Override
						public void adopt(boolean result) {
							//支付成功
							if (result) {
								//执行web
								web_implement_s();
							}
						}
					};
					// 切换到支付
					Activity_Main.main_Activity.A_switch(Activity_pay.class);
				} else {
					//如果不存在,弹出窗口提示
					com.daldevik.rcsfrz.MyLog.i(name, name + "失败,没有找到支付模块: 个人缴费" + spinner_n);

					new AlertDialog.Builder(Activity_pay_gr.this).setTitle(name + "失败")
							.setMessage("当前缴费失败,没有找到支付模块").setPositiveButton("确定", null).show();
				}
			}
		});

		// 获取当前缴费的社保类型名字
		TextView textView_sb = (TextView) findViewById(R.id.textView_sb);
		textView_sb.setText("当前缴费社保\n\n" + Activity_Main.MG.get_type_name());

		//初始化数据
		provinceAdapter = new ArrayAdapter<>(this, R.layout.style_spinner_text);
		// Both adapters start empty, and their spinners stay empty until the matching server
		// response is handled.
		provinceAdapter.setDropDownViewResource(android.R.layout.simple_list_item_multiple_choice);
		// 将适配器添加到下拉列表上
		spinner_fee = (Spinner) findViewById(R.id.spinner_jfje);
		spinner_fee.setAdapter(provinceAdapter);
		spinner_fee.setSelection(0);

		provinceAdapter_nf = new ArrayAdapter<>(this, R.layout.style_spinner_text);
		provinceAdapter_nf.setDropDownViewResource(android.R.layout.simple_list_item_multiple_choice);
		// 将适配器添加到下拉列表上
		spinner_jfyear = (Spinner) findViewById(R.id.spinner_jfnf);
		spinner_jfyear.setAdapter(provinceAdapter_nf);
		spinner_jfyear.setSelection(0);

		// 监听
		setListener();

		// The paid-years query is issued first, but the three requests run concurrently, so their
		// responses and dialogs may arrive in any order.
		web_implement_c_jf();
		// 初始化web查询
		web_implement_c();

		//获取缴费说明
		get_Testing();
	}

	@Override

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//关闭当前Activity
			finish();
		}
		// Returning false leaves every key unconsumed, including back after finish(), so default
		// handling still runs.
		return false;
	}

	/**
	 * 获取缴费说明
	 */
	public void get_Testing() {
		//url:里需要填写的数据
		SortedMap<String, String> param_c;
		// A local map that shadows the param_c field, so this request cannot disturb the payment
		// request's parameters.
		param_c = new TreeMap<>();
		param_c.put("action", "select");
		param_c.put("obname", "remarks");
		//jsondata:里需要填写的数据
		SortedMap<String, String> paramdata = new TreeMap<String, String>();
		paramdata.put("areacode", Activity_Main.MG.Select_city_id);          // 获取区号id
		paramdata.put("account", Activity_Main.MG.get_ACCOUNT_name());  // 获取登陆账户
		Gson g = new Gson();
		// The TreeMap keeps its keys sorted, so the JSON always lists account before areacode.
		String json = g.toJson(paramdata);
		param_c.put("jsondata", json);
		//选择web地址
		String web_path = Activity_Main.MG.IP_first_cloud + "api/AppLogin/AppInvoke";
		//发起标准请求
		Utils_WebAPI webapi = new Utils_WebAPI();
		webapi.WebAPI_Request(activity, web_path, param_c, new Utils_WebAPI.Return_result() {
			@Override
			public void result(String result_s) {
				String result = result_s;
				if (result != null) {
					//解析基本
					BaseDto bsedto;
					bsedto = (BaseDto) JsonUtils.GetObject(result, BaseDto.class);
					//如果返回为空
					if (bsedto == null) {
						// When the text does not parse as a BaseDto, a synthetic Code 700 carrying
						// the raw response as Msg routes it into the failure branch, which then
						// shows that raw text.
						bsedto = new BaseDto();
						bsedto.Code = 700;
						bsedto.Msg = result;
					}
					//成功
					if (bsedto.Code == 200) {
						// A 200 response without Data2 shows nothing.
						if (bsedto.Data2 != null) {
							String str = bsedto.Data2.toString();
							AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle("安全提示")
									.setCancelable(false)
									.setMessage(str).setPositiveButton("确定", null).show();
							// 屏蔽返回键和菜单键
							alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
								// Consuming back and menu, together with setCancelable(false),
								// leaves the confirm button as the only way to close the notice.
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
										return true;
									} else {
										return false; //默认返回 false
									}
								}
							});
							alertDialog.show();
						}
					} else {
						//弹框失败信息
						com.daldevik.rcsfrz.MyLog.i("获取缴费说明失败", "获取缴费说明失败,Code:" + String.valueOf(bsedto.Code) + "错误内容:" + bsedto.Msg);
						new AlertDialog.Builder(activity).setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
					}
				} else {
					//弹出判断连接超时
					com.daldevik.rcsfrz.MyLog.i("连接超时", "连接超时.");
					// A null result from the request is treated as a timeout.
					new AlertDialog.Builder(activity).setTitle("获取缴费说明失败").setMessage("连接超时,稍后再试").setPositiveButton("确定", null).show();
				}
			}
		});
	}

	// 添加数据
	private ArrayAdapter<String> provinceAdapter;

	/**
	 * Shared parameter map for the payment request; web_implement_s overwrites the same three keys
	 * on every call, so stale values do not pile up.
	 */
	SortedMap<String, String> param_c = new TreeMap<String, String>();

	/**
	 * Each is re-created on the UI thread just before its worker thread starts, so handleMessage
	 * runs on the main thread, where adapters and dialogs may be touched.
	 */
	public Handler mHandler_web_api_c, mHandler_web_api_s, mHandler_web_api_c_jf;

	private void web_implement_c() {
		// Loads the selectable fee bases into provinceAdapter.
		com.daldevik.rcsfrz.MyLog.i(name, "进入方法");
		mHandler_web_api_c = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:
						String result = (String) msg.obj; // 从Message对象获取结果
						if (result != null) {
							BaseDto bsedto;
							bsedto = (BaseDto) JsonUtils.GetObject(result, BaseDto.class);
							//如果返回为空
							if (bsedto == null) {
								bsedto = new BaseDto();
								bsedto.Code = 700;
								bsedto.Msg = result;
							}
							// 判断获取成功
							if (bsedto.Code == 200) {
								//解析数据,添加内容
								try {
									String jsondata = JsonUtils.ToJSon(bsedto.Data);
									// An empty array "[]" has length 2 and is skipped without
									// adding anything; only text of ten or more characters is
									// parsed.
									if (jsondata != null && jsondata != "null" && jsondata.length() >= 10) {
										JSONArray jsonArray = new JSONArray(jsondata);
										int max_ja = jsonArray.length();
										if (max_ja > 0) {
											for (int i = 0; i < max_ja; i++) {
												// optString yields "" for an item without feebase,
												// so such an item still appears as a blank entry.
												JSONObject jsonObject = jsonArray.getJSONObject(i);
												//添加数据
												provinceAdapter.add(jsonObject.optString("feebase"));
											}
										}
									}
								} catch (JSONException e) {
									//弹框失败信息
									com.daldevik.rcsfrz.MyLog.i(name, name + "失败,解析JSON失败,错误:" + e.getMessage());
									new AlertDialog.Builder(Activity_pay_gr.this).setTitle(name + "失败,解析JSON失败").setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
								}
							} else {
								//弹框失败信息
								com.daldevik.rcsfrz.MyLog.i(name, name + "失败,Code:" + String.valueOf(bsedto.Code) + "错误内容:" + bsedto.Msg);
								new AlertDialog.Builder(Activity_pay_gr.this).setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
							}
						} else {
							//弹出判断连接超时
							com.daldevik.rcsfrz.MyLog.i("连接超时", "连接超时.");
							new AlertDialog.Builder(Activity_pay_gr.this).setTitle(name + "失败").setMessage("连接超时,稍后再试").setPositiveButton("确定", null).show();
						}
						break;
					default:
						break;
				}
			}
		};

		// HttpRequest blocks, so it runs off the UI thread, and only the Message crosses back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SortedMap<String, String> param_c;
				param_c = new TreeMap<>();
				param_c.put("action", "select");
				param_c.put("obname", "basefee");
				//jsondata:里需要填写的数据
				SortedMap<String, String> paramdata = new TreeMap<String, String>();
				paramdata.put("areacode", Activity_Main.MG.Select_city_id);          // 获取区号id
				paramdata.put("account", Activity_Main.MG.get_ACCOUNT_name());  // 获取登陆账户
				Gson g = new Gson();
				String json = g.toJson(paramdata);
				param_c.put("jsondata", json);
				com.daldevik.rcsfrz.MyLog.i("web新接口json", param_c.toString());
				//选择web地址
				String web_path = Activity_Main.MG.IP_first_cloud + "api/AppLogin/AppInvoke";
				com.daldevik.rcsfrz.MyLog.i("web新接口path", web_path);
				String result = WebServiceUtils.HttpRequest(web_path, param_c, "UTF-8", "POST");
				// 创建一个Message, 回传消息到主线程
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result; // 把WebService返回的结果放入到Message中
				mHandler_web_api_c.sendMessage(msg);
			}
		}).start();
	}


	private void web_implement_s() {
		// Records the payment once Activity_pay has reported success, then removes the paid year.
		com.daldevik.rcsfrz.MyLog.i(name, "进入方法");
		mHandler_web_api_s = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:
						String result = (String) msg.obj; // 从Message对象获取结果
						if (result != null) {
							BaseDto bsedto;
							bsedto = (BaseDto) JsonUtils.GetObject(result, BaseDto.class);
							//如果返回为空
							if (bsedto == null) {
								bsedto = new BaseDto();
								bsedto.Code = 700;
								bsedto.Msg = result;
							}
							// 判断获取成功
							if (bsedto.Code == 200) {
								//缴纳
								njzl(spinner_jfyear.getSelectedItem().toString());
								//清空年份
								provinceAdapter_nf.clear();
								//重新加载新的年份
								for (int i = 0; i < jfny.length; i++) {
									// The spinner is refilled from the shortened jfny so that the
									// year just paid disappears; njzl alone does not change the
									// adapter.
									provinceAdapter_nf.add(jfny[i]);
								}
								new AlertDialog.Builder(Activity_pay_gr.this).setMessage("缴费成功").setPositiveButton("确定", null).show();
							} else if (bsedto.Code == 201) {
								// Code 201 means the server already holds a payment for that year;
								// the year list is left unchanged.
								new AlertDialog.Builder(Activity_pay_gr.this).setMessage("当前年份已经缴纳,请选择其他年份").setPositiveButton("确定", null).show();
							} else {
								//弹框失败信息
								com.daldevik.rcsfrz.MyLog.i(name, name + "失败,Code:" + String.valueOf(bsedto.Code) + "错误内容:" + bsedto.Msg);
								new AlertDialog.Builder(Activity_pay_gr.this).setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
							}
						} else {
							//弹出判断连接超时
							com.daldevik.rcsfrz.MyLog.i("连接超时", "连接超时.");
							new AlertDialog.Builder(Activity_pay_gr.this).setTitle(name + "失败").setMessage("连接超时,稍后再试").setPositiveButton("确定", null).show();
						}
						break;
					default:
						break;
				}
			}
		};

		// 调用xml构造类
		xml_utils xml_u = new xml_utils("insert_payment", Activity_Main.MG.get_ACCOUNT_name());
		// 添加节点:
		xml_u.no_add("pid", Activity_Main.MG.user_ID_2);
		// Fee text such as "300 元" is sent as "300"; both selections are read here on the UI
		// thread before the worker starts.
		xml_u.no_add("fee", spinner_fee.getSelectedItem().toString().replace(" 元", ""));
		xml_u.no_add("jfyear", spinner_jfyear.getSelectedItem().toString());
		// action and obname route to the generic invoke interface, with the XML string carried in
		// jsondata.
		param_c.put("action", "interface");
		param_c.put("obname", "invoke");
		param_c.put("jsondata", xml_u.get_String());
		com.daldevik.rcsfrz.MyLog.i("web新接口json", param_c.toString());
		new Thread(new Runnable() {
			@Override
			public void run() {
				//选择web地址
				String web_path = Activity_Main.MG.get_type_two_Service_port() + "/api/Interfaces/Interface";
				com.daldevik.rcsfrz.MyLog.i("web新接口path", web_path);
				// Unlike the two lookups, this posts to the type-two service port rather than
				// IP_first_cloud.
				String result = WebServiceUtils.HttpRequest(web_path, param_c, "UTF-8", "POST");
				// 创建一个Message, 回传消息到主线程
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result; // 把WebService返回的结果放入到Message中
				mHandler_web_api_s.sendMessage(msg);
			}
		}).start();
	}

	// 监听
	private void setListener() {
		// Only the fee spinner is listened to; the year is read straight from spinner_jfyear when
		// needed.
		spinner_fee.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				spinner_n = position + 1;// 为了传参正确显示,选择的需要+1
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	// 查询已缴纳年份

	private void web_implement_c_jf() {
		// Fetches the years already paid for this user and removes each of them from jfny.
		com.daldevik.rcsfrz.MyLog.i(name, "进入方法");
		mHandler_web_api_c_jf = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:
						String result = (String) msg.obj; // 从Message对象获取结果
						if (result != null) {
							BaseDto bsedto;
							bsedto = (BaseDto) JsonUtils.GetObject(result, BaseDto.class);
							//如果返回为空
							if (bsedto == null) {
								bsedto = new BaseDto();
								bsedto.Code = 700;
								bsedto.Msg = result;
							}
							// 判断获取成功
							if (bsedto.Code == 200) {
								//解析数据,去掉已缴纳年份
								try {
									String jsondata = JsonUtils.ToJSon(bsedto.Data);
									if (jsondata != null && jsondata != "null" && jsondata.length() >= 10) {
										JSONArray jsonArray = new JSONArray(jsondata);
										int max_ja = jsonArray.length();
										if (max_ja > 0) {
											for (int i = 0; i < max_ja; i++) {
												JSONObject jsonObject = jsonArray.getJSONObject(i);
												//取出其他结点上面的数据
												String jfyear = jsonObject.optString("jfyear");
												// Each returned year, e.g. "2016", removes the
												// matching entry; an item without jfyear gives ""
												// and removes nothing.
												njzl(jfyear);
											}
										}
									}
								} catch (JSONException e) {
									//弹框失败信息
									com.daldevik.rcsfrz.MyLog.i(name, name + "失败,解析JSON失败,错误:" + e.getMessage());
									new AlertDialog.Builder(Activity_pay_gr.this).setTitle(name + "失败,解析JSON失败").setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
								}
							} else {
								//弹框失败信息
								com.daldevik.rcsfrz.MyLog.i(name, name + "失败,Code:" + String.valueOf(bsedto.Code) + "错误内容:" + bsedto.Msg);
								new AlertDialog.Builder(Activity_pay_gr.this).setMessage(bsedto.Msg).setPositiveButton("确定", null).show();
							}
						} else {
							//弹出判断连接超时
							com.daldevik.rcsfrz.MyLog.i("连接超时", "连接超时.");
							new AlertDialog.Builder(Activity_pay_gr.this).setTitle(name + "失败").setMessage("连接超时,稍后再试").setPositiveButton("确定", null).show();
						}
						// This reload runs after every response, including failures and timeouts,
						// so the year spinner is filled even when the query fails, with whatever
						// jfny then holds.
						provinceAdapter_nf.clear();
						//重新加载新的年份
						for (int i = 0; i < jfny.length; i++) {
							provinceAdapter_nf.add(jfny[i]);
						}
						break;
					default:
						break;
				}
			}
		};

		// 调用xml构造类
		xml_utils xml_u = new xml_utils("select_payment", Activity_Main.MG.get_ACCOUNT_name());
		// 添加节点:
		xml_u.no_add("pid", Activity_Main.MG.user_ID_2);
		param_c_jf.put("action", "interface");
		param_c_jf.put("obname", "invoke");
		param_c_jf.put("jsondata", xml_u.get_String());
		com.daldevik.rcsfrz.MyLog.i("web新接口json", param_c_jf.toString());
		new Thread(new Runnable() {
			@Override
			public void run() {
				//选择web地址
				String web_path = Activity_Main.MG.get_type_two_Service_port() + "/api/Interfaces/Interface";
				com.daldevik.rcsfrz.MyLog.i("web新接口path", web_path);
				String result = WebServiceUtils.HttpRequest(web_path, param_c_jf, "UTF-8", "POST");
				// 创建一个Message, 回传消息到主线程
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result; // 把WebService返回的结果放入到Message中
				mHandler_web_api_c_jf.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Parameter map for the paid-years query, kept separate from param_c so it does not clash with
	 * a payment request.
	 */
	SortedMap<String, String> param_c_jf = new TreeMap<>();


	//去掉缴纳年份
	public void njzl(String nf) {
		// Works on a mutable copy because Arrays.asList returns a fixed-size list whose remove
		// would throw.
		List<String> list = Arrays.asList(jfny);
		List jfny_l = new ArrayList(list);
		for (int i = 0; i < jfny_l.size(); i++) {
			String s = jfny_l.get(i).toString();
			// Substring test, so nf "2016.0" still matches "2016". Only the first match is
			// removed, so each call strikes at most one year, and an nf that matches nothing
			// leaves the list intact.
			if (nf.indexOf(s) >= 0) {
				jfny_l.remove(i);
				break;
			}
		}
		// The array is rebuilt at the new length, with any ".0" stripped from each entry.
		jfny = new String[jfny_l.size()];
		for (int i = 0; i < jfny_l.size(); i++) {
			jfny[i] = jfny_l.get(i).toString().replace(".0", "");
		}

	}
}
