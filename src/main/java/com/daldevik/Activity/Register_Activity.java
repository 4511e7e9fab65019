/*
 * Registration screen where the user picks a province, city and district from spinners filled from
 * a bundled city.json asset, picks one of three insurance types, and enters an ID and a six-digit
 * password twice. On the register click, get_Code turns the selected city and district names into
 * ids through the parallel name and id maps. web_regist then checks the input and sends the
 * request through either the SOAP service or an HTTP POST made on a worker thread, depending on
 * Activity_Main.MG.web_api_k. Both paths show the server's BaseDto message in a dialog. The
 * spinner listeners cascade: a province selection refills the cities, and a city selection refills
 * the districts.
 */
package com.daldevik.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.GsonUtil;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class Register_Activity extends Activity
{
	private Spinner spinner_sheng;
	private Spinner spinner_shi;
	private Spinner spinner_qu;
	private Spinner mySpinner_type;
	private ArrayAdapter<String> mAdapter_type;
	private ArrayAdapter<String> provinceAdapter;
	private ArrayAdapter<String> cityAdapter;
	private ArrayAdapter<String> areaAdapter;
	Button Button_reg;

	private String provinceName;
	private String cityName;
	private String areaName;
	private String address;
	private String allAddress;
	/**
	 * Words of the "address" intent extra split on spaces: index 0 province, 1 city, 2 district.
	 * It is set only when both address extras are non-empty.
	 */
	private String[] allSpinList;
	private JSONObject jsonObject;
	private String[] allProv;
	/**
	 * True until the city spinner's first selection callback. While it is true, the province
	 * listener applies the preset city and district from allSpinList and the city listener does
	 * not reload districts.
	 */
	private Boolean isFirstLoad = true;
	private Boolean ifSetFirstAddress = true;
	/**
	 * Maps a province name to its city names, with "省直" at index 0. cityMap_id holds the matching
	 * ids at the same indexes, with "" at index 0.
	 */
	private Map<String, String[]> cityMap = new HashMap<String, String[]>();
	private Map<String, String[]> cityMap_id = new HashMap<String, String[]>();
	/**
	 * Maps a city name to its district names, with "市直" at index 0. areaMap_id is parallel, with
	 * "" at index 0. Cities without an "a" array have no entry.
	 */
	private Map<String, String[]> areaMap = new HashMap<String, String[]>();
	private Map<String, String[]> areaMap_id = new HashMap<String, String[]>();
	/**
	 * The selected position plus one is sent as InsuranceType, so the second entry gives "2".
	 */
	private String[] str_type = {"城乡居民养老保险", "企业养老保险", "机关事业养老保险"};
	String province_id = "";
	String city_id = "";
	String area_id = "";

	/**
	 * Outer request fields for the HTTP path. The map is kept as a field and reused, and each call
	 * overwrites the same three keys. A TreeMap keeps them in key order.
	 */
	SortedMap<String, String> param = new TreeMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// The order matters: initDatas reads the jsonObject parsed by initJsonData, and
		// setSpinnerData needs both the spinners from initView and allProv from initDatas.
		initJsonData();
		initDatas();
		initView();

		setSpinnerData();

		mySpinner_type = findViewById(R.id.spinner_register_type);
		mAdapter_type = new TypeArrayAdapter(Register_Activity.this, str_type);
		mySpinner_type.setAdapter(mAdapter_type);
		mySpinner_type
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
				{

					public void onItemSelected(AdapterView<?> parent, View view,
											   int position, long id)
					{

						Toast.makeText(Register_Activity.this, "您选择的是："
										+ mAdapter_type.getItem(position), Toast.LENGTH_SHORT)
								.show();

					}

					public void onNothingSelected(AdapterView<?> parent)
					{
						Toast.makeText(Register_Activity.this,
								"没有选择", Toast.LENGTH_SHORT).show();
					}
				});

		Button_reg = findViewById(R.id.button_register_ok);
		Button_reg.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// The validation failures in web_regist and the response handlers turn the button
				// back on.
				Button_reg.setEnabled(false);

				// get_Code must run first, because web_regist reads the city_id and area_id it
				// sets.
				get_Code();
				web_regist();
			}
		});
		findViewById(R.id.button_register_no).setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				finish();
			}
		});

	}

	private void get_Code()
	{
		// The spinner values are read at click time. getSelectedItem returns null on an empty
		// spinner, so toString throws here for the city, while an empty district spinner (a city
		// without districts) gives an empty areaName.
		try
		{
			cityName = spinner_shi.getSelectedItem().toString();//让用户选择了城市
			areaName = spinner_qu.getSelectedItem() == null ? "" : spinner_qu.getSelectedItem().toString();//让用户选择了区/县区

		}
		catch(Exception e)
		{
			// An empty city spinner (a province without cities) clears the ids and returns early.
			// The empty city_id then makes web_regist show "请选择城市".
			city_id = "";//选择的市  拆分后省直等储存的id内容
			area_id = "";//选择的市

			return;
		}
		province_id = "";//选择的省
		city_id = "";//选择的市

		// Example: cities ["省直","X"] with ids ["","101"]. Choosing "X" sets city_id to "101";
		// choosing "省直" leaves city_id as "", which web_regist rejects.
		String[] cities = cityMap.get(provinceName);
		String[] cities_id = cityMap_id.get(provinceName);

		// This assumes cityMap and cityMap_id hold parallel arrays for provinceName. A province
		// without cities has an empty city spinner and has returned above.
		for (int i = 0; i < cities.length; i++)
		{
			if (cities[i].equals(cityName))
			{
				city_id = cities_id[i];
				break;
			}
		}
		//选择的区域
		area_id = "";
		// areaName is empty when the city has no districts.
		if (areaName != null && areaName.length() >= 1)
		{

			// The district name is looked up only in the selected city's entry. "市直" at index 0
			// yields area_id "", so the city id is sent instead.
			String[] area = areaMap.get(cityName);
			String[] areae_id = areaMap_id.get(cityName);

			for (int i = 0; i < area.length; i++)
			{
				if (area[i].equals(areaName))
				{
					area_id = areae_id[i];
					break;
				}
			}
			//获取拆分后的 区 编码 完成
		}
	}

	private void web_regist()//这步判断密码
	{
		EditText et_l = findViewById(R.id.editText_register);
		String et_Password = ((EditText) findViewById(R.id.editText_Password)).getText().toString();

		// Only the length is checked: exactly six characters of any kind.
		if (et_Password.length() != 6)
		{
			new AlertDialog.Builder(Register_Activity.this)
					.setTitle("失败")
					.setMessage("请输入6位密码")
					.setPositiveButton("确定", null)
					.show();
			Button_reg.setEnabled(true);
			return;
		}
		//判断密码
		else
		{
			if (!et_Password.equals(((EditText) findViewById(R.id.editText_Password_2)).getText().toString()))
			{
				new AlertDialog.Builder(Register_Activity.this)
						.setTitle("失败")
						.setMessage("两次输入的密码不一致")
						.setPositiveButton("确定", null)
						.show();
				Button_reg.setEnabled(true);
				return;
			}
			// city_id is empty when no city was found or when "省直" was picked, since its id is "".
			if (city_id == null || city_id.length() <= 0)
			{
				new AlertDialog.Builder(Register_Activity.this)
						.setTitle("失败")
						.setMessage("请选择城市")
						.setPositiveButton("确定", null)
						.show();
				Button_reg.setEnabled(true);
				return;
			}
			// The flag picks the transport: the HTTP JSON endpoint or the SOAP "Invoke" method.
			// The ID is lowercased for both.
			if (Activity_Main.MG.web_api_k)
			{
				web_regist_implement(et_l.getText().toString().toLowerCase(), et_Password);
			}
			else
			{
				web_regist_implement_old(et_l.getText().toString().toLowerCase(), et_Password);
			}

			return;
		}
	}

	private void web_regist_implement_old(String str_id, String Password)
	{
		// The constructor takes the password second and the area code third. The district id is
		// used when present; otherwise the city id is used.
		Student sd = new Student(str_id, Password,
				area_id != null && area_id.length() > 0 ? area_id : city_id,
				"" + (mySpinner_type.getSelectedItemPosition() + 1));

		String str_gson = GsonUtil.BeanToJson(sd);

		// These are static fields of WebServiceUtils, so they stay set for any later caller.
		WebServiceUtils.web_url = Activity_Main.MG.IP_first_cloud + "webregist.asmx";
		WebServiceUtils.web_methodName = "Invoke";
		HashMap<String, String> web_properties = new HashMap<String, String>();
		web_properties.put("action", "regist");
		web_properties.put("obname", "AndroidRegist");
		web_properties.put("jsondata", str_gson);
		WebServiceUtils.callWebService(WebServiceUtils.web_url,
				WebServiceUtils.web_methodName, web_properties,
				new WebServiceUtils.WebServiceCallBack()
				{

					public void callBack(SoapObject result)
					{
						// The callback can arrive after the screen has started closing; no dialog
						// is shown then.
						if (isFinishing()) return;
						Button_reg.setEnabled(true);
						if (result != null)
						{

							// The SOAP response carries JSON text in the "InvokeResult" property,
							// which is parsed as a BaseDto; Code 200 means success.
							String ss = result.getProperty(WebServiceUtils.web_methodName + "Result").toString();

							BaseDto bsedto = GsonUtil.GsonToBean(ss, BaseDto.class);

							if (bsedto.Code == 200)
							{
								new AlertDialog.Builder(Register_Activity.this)
										.setTitle("注册成功")
										.setMessage(bsedto.Msg)
										.setPositiveButton("确定", null)
										.show();
							}
							else
							{
								MyLog.i("Web注册", "注册失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);

								new AlertDialog.Builder(Register_Activity.this)
										.setTitle("注册失败")
										.setMessage(bsedto.Msg)
										.setPositiveButton("确定", null)
										.show();
							}
						}
						else
						{
							// A null result is reported to the user as a timeout.
							MyLog.i("连接超时", "连接超时");
							new AlertDialog.Builder(Register_Activity.this)
									.setTitle("Web注册失败")
									.setMessage("连接超时,稍后再试")
									.setPositiveButton("确定", null)
									.show();
						}
					}
				});
	}

	/**
	 * A new handler is created for each HTTP registration on the thread running the click handler,
	 * so handleMessage runs there while the request runs on the worker thread below.
	 */
	public Handler mHandler_web_api = null;

	private void web_regist_implement(final String str_id, final String Password)
	{

		MyLog.i("新注册接口", "进入方法");

		mHandler_web_api = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				if (isFinishing()) return;

				switch (msg.what)
				{
					case 0:
						if(Login_Activity.btn_login != null)
						{
							Register_Activity.this.Button_reg.setEnabled(true);
						}
						String result = (String) msg.obj;

						if (result != null)
						{
							// A reply that does not parse to a BaseDto is shown as a failure, with
							// code 700 and the raw reply as the message.
							BaseDto bsedto = JsonUtils.GetObject(result, BaseDto.class);
							if(bsedto == null)
							{
								bsedto = new BaseDto();
								bsedto.Code = 700;
								bsedto.Msg = result;
							}
							if (bsedto.Code == 200)
							{
								new AlertDialog.Builder(Register_Activity.this)
										.setTitle("注册成功")
										.setMessage(bsedto.Msg)
										.setPositiveButton("确定", null)
										.show();
							}
							else
							{
								MyLog.i("Web注册", "注册失败,Code:" + bsedto.Code + "错误内容:" + bsedto.Msg);

								new AlertDialog.Builder(Register_Activity.this)
										.setTitle("注册失败")
										.setMessage(bsedto.Msg)
										.setPositiveButton("确定", null)
										.show();
							}
						}
						else
						{
							MyLog.i("连接超时", "连接超时.");
							new AlertDialog.Builder(Register_Activity.this)
									.setTitle("Web注册失败")
									.setMessage("连接超时,稍后再试")
									.setPositiveButton("确定", null)
									.show();
						}

						break;
					default:
						break;
				}
			}
		};

		param.put("action", "regist");
		param.put("obname", "GeneralUser");

		// The TreeMap makes Gson write the keys in sorted order: AreaCode, IdCard, InsuranceType,
		// PassWord.
		SortedMap<String, String> paramdata = new TreeMap<String, String>();
		paramdata.put("IdCard", str_id);
		paramdata.put("AreaCode", area_id != null && area_id.length() > 0 ? area_id : city_id);
		paramdata.put("InsuranceType", "" + (mySpinner_type.getSelectedItemPosition() + 1));
		paramdata.put("PassWord", Password);

		Gson g = new Gson();
		String json = g.toJson(paramdata);

		param.put("jsondata", json);

		new Thread(new Runnable()
		{

			public void run()
			{
				// The blocking POST runs off the UI thread. Its result, either null or the reply
				// text, goes back through mHandler_web_api as message 0.
				String web_path = Activity_Main.MG.IP_first_cloud + "api/AppLogin/AppInvoke";

				MyLog.i("web新接口path", web_path);

				String result = WebServiceUtils.HttpRequest(web_path, param, "UTF-8", "POST");

				Message msg = new Message();
				msg.what = 0;
				msg.obj = result;

				mHandler_web_api.sendMessage(msg);

			}
		}).start();

	}

	private void setSpinnerData()
	{
		// Both extras must be non-empty for a preset. For example, an address of "A B C" gives
		// allSpinList ["A","B","C"].
		address = this.getIntent().getStringExtra("address");
		allAddress = this.getIntent().getStringExtra("allAddress");
		if (address != null && !address.equals("") && allAddress != null
				&& !allAddress.equals(""))
			allSpinList = address.split(" ");

		provinceAdapter = new ArrayAdapter<String>(this, R.layout.style_spinner_text);
		for (int i = 0; i < allProv.length; i++) {
			if (address != null && !address.equals("") && allAddress != null
					&& !allAddress.equals("") && allSpinList.length > 0
					&& allSpinList[0].equals(allProv[i])) {
			}
			provinceAdapter.add(allProv[i]);
		}

		provinceAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_sheng.setAdapter(provinceAdapter);
		spinner_sheng.setSelection(3);

		// The city and district adapters start empty and are filled by the province listener
		// installed in setListener.
		cityAdapter = new ArrayAdapter<String>(this, R.layout.style_spinner_text);
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_shi.setAdapter(cityAdapter);

		areaAdapter = new ArrayAdapter<String>(this, R.layout.style_spinner_text);
		areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_qu.setAdapter(areaAdapter);

		setListener();
	}

	private void setListener()
	{
		spinner_sheng
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(AdapterView<?> parent, View view,
											   int position, long id)
					{
						// A preset city and district are used only on the first callback. Later
						// province changes start at the first city with no preset.
						provinceName = parent.getSelectedItem() + "";
						if (isFirstLoad)
						{
							// Two words give a preset city only; three or more give a city and a
							// district, and any extra words are ignored.
							if (address != null && !address.equals("") && allAddress != null
									&& !allAddress.equals("") && allSpinList.length > 1
									&& allSpinList.length < 3)
							{
								updateCityAndArea(provinceName, allSpinList[1], null);
							}
							else
								if (address != null && !address.equals("") && allAddress != null
										&& !allAddress.equals("") && allSpinList.length >= 3)
							{
								updateCityAndArea(provinceName, allSpinList[1],
										allSpinList[2]);
							}
							else
							{
								updateCityAndArea(provinceName, null, null);
							}
						}
						else
						{
							updateCityAndArea(provinceName, null, null);
						}

					}

					public void onNothingSelected(AdapterView<?> parent)
					{

					}
				});

		spinner_shi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id)
			{
				cityName = parent.getSelectedItem() + "";
				// On the first callback, updateCityAndArea has just loaded the preset districts.
				// Reloading here would reset the district selection to index 0.
				if (!isFirstLoad)
				{
					updateArea(cityName, null);
				}
				isFirstLoad = false;

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		spinner_qu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id)
			{
				areaName = parent.getSelectedItem() + "";

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});
	}

	private void updateCityAndArea(Object object, Object city, Object area)
	{
		int selectPosition = 0;
		// A province whose JSON entry had no "c" array gives null, and both the city and district
		// lists are emptied.
		String[] cities = cityMap.get(object);
		cityAdapter.clear();
		if (cities == null)
		{
			areaAdapter.clear();
		}
		else
		{
			for (int i = 0; i < cities.length; i++)
			{
				// The last matching index wins; with no match, the first city is selected.
				if (city != null && city.toString().equals(cities[i]))
				{
					selectPosition = i;
				}
				cityAdapter.add(cities[i]);
			}
			cityAdapter.notifyDataSetChanged();
			if (city == null)
			{
				// With no preset city the spinner is set back to index 0, so the areas of cities[0]
				// are loaded to match. That is "省直", which normally has no areas.
				spinner_shi.setSelection(0);
				updateArea(cities[0], null);
			}
			else
			{
				spinner_shi.setSelection(selectPosition);
				updateArea(city, area);
			}
		}
	}

	private void updateArea(Object object, Object myArea)
	{
		int selectPosition = 0;
		// Cities without districts give null. The district list then stays empty, and get_Code
		// reads areaName as "".
		String[] area = areaMap.get(object);
		areaAdapter.clear();
		if (area != null)
		{
			for (int i = 0; i < area.length; i++)
			{
				if (myArea != null && myArea.toString().equals(area[i]))
				{
					selectPosition = i;
				}
				areaAdapter.add(area[i]);
			}
			areaAdapter.notifyDataSetChanged();
			spinner_qu.setSelection(selectPosition);
		}
	}

	private void initDatas()
	{
		try
		{
			// Expected shape: citylist is an array of {p, c:[{n, i, a:[{s, i}]}]}, with names
			// under p, n and s and ids under i.
			JSONArray jsonArray = jsonObject.getJSONArray("citylist");
			allProv = new String[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject jsonP = jsonArray.getJSONObject(i);
				String provStr = jsonP.getString("p");
				allProv[i] = provStr;
				JSONArray jsonCity = null;
				try
				{
					/**
					 * Throws JSONException if the mapping doesn't exist or is not a
					 * JSONArray.
					 */
					jsonCity = jsonP.getJSONArray("c");
				}
				catch (Exception e1)
				{
					// A province without a "c" array is still listed in allProv but gets no
					// cityMap entry.
					continue;
				}
				// The arrays are one slot longer than the JSON array so index 0 can hold "省直" with
				// an empty id. For example, two cities give ["省直", c1, c2] and ["", id1, id2].
				String[] allCity = new String[jsonCity.length() + 1];
				String[] allCity_id = new String[jsonCity.length() + 1];
				allCity[0] = "省直";
				allCity_id[0] = "";
				for (int c = 1; c < jsonCity.length() + 1; c++)
				{
					JSONObject jsonCy = jsonCity.getJSONObject(c - 1);
					String cityStr = jsonCy.getString("n");
					allCity[c] = cityStr;

					String cityStr_id = jsonCy.getString("i");
					allCity_id[c] = cityStr_id;
					JSONArray jsonArea = null;
					try
					{
						/**
						 * Throws JSONException if the mapping doesn't exist or is not a
						 * JSONArray.
						 */
						jsonArea = jsonCy.getJSONArray("a");
					}
					catch (Exception e)
					{
						// A city without an "a" array gets no areaMap entry.
						continue;
					}

					String[] allArea = new String[jsonArea.length() + 1];
					String[] allArea_id = new String[jsonArea.length() + 1];
					allArea[0] = "市直";
					allArea_id[0] = "";
					for (int a = 1; a < jsonArea.length() + 1; a++)
					{
						JSONObject jsonAa = jsonArea.getJSONObject(a - 1);
						String areaStr = jsonAa.getString("s");
						allArea[a] = areaStr;

						String areaStr_id = jsonAa.getString("i");
						allArea_id[a] = areaStr_id;
					}
					areaMap.put(cityStr, allArea);
					areaMap_id.put(cityStr, allArea_id);
				}

				cityMap.put(provStr, allCity);
				cityMap_id.put(provStr, allCity_id);
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Only the maps and allProv are kept; the parsed tree is released.
		jsonObject = null;
	}

	private void initJsonData()
	{

		try
		{
			StringBuffer sb = new StringBuffer();
			// The buffer is sized by available() and filled in a loop until end of stream, and
			// each chunk is decoded as GB2312.
			InputStream is = getAssets().open("city.json");
			int len = -1;
			byte[] by = new byte[is.available()];
			while ((len = is.read(by)) != -1)
			{
				sb.append(new String(by, 0, len, "gb2312"));
			}
			is.close();
			jsonObject = new JSONObject(sb.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	private void initView()
	{
		spinner_sheng = findViewById(R.id.spinner_register_region_sheng);
		spinner_shi = findViewById(R.id.spinner_register_region_shi);
		spinner_qu = findViewById(R.id.spinner_register_region_qu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the screen. Returning false leaves every key event unconsumed, so default
		// handling also runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return false;
	}

	/**
	 * Draws each row from the array passed to the constructor, with 22sp black text in the closed
	 * spinner and 20sp in the drop-down. It reuses convertView when one is given.
	 */
	public class TypeArrayAdapter extends ArrayAdapter<String>
	{
		private Context mContext;
		private String[] mStringArray;

		public TypeArrayAdapter(Context context, String[] stringArray)
		{
			super(context, android.R.layout.simple_spinner_item, stringArray);
			mContext = context;
			mStringArray = stringArray;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			}

			TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setText(mStringArray[position]);
			tv.setTextSize(20f);
			tv.setTextColor(Color.BLACK);
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			}

			TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setText(mStringArray[position]);
			tv.setTextSize(22f);
			tv.setTextColor(Color.BLACK);
			return convertView;
		}
	}

	/**
	 * Request body for the SOAP path, with the same keys as paramdata in the HTTP path.
	 */
	public class Student
	{
		public String IdCard = "";
		public String AreaCode = "";
		public String InsuranceType = "";
		public String PassWord = "";

		Student(String IdCard, String PassWord, String AreaCode, String InsuranceType)
		{
			this.IdCard = IdCard;
			this.AreaCode = AreaCode;
			this.InsuranceType = InsuranceType;
			this.PassWord = PassWord;

		}
	}
}
