/*
 * Runs a user registration screen that checks the entered city, ID card number, 11-character phone
 * number, 6-character password and SMS code, then talks to one server endpoint in up to three
 * steps. Every request first looks up the ID card in the selected area (web_implement_c). That
 * reply leads either to an SMS code request (web_verify_implement, when no password was passed) or
 * to the registration itself (web_regist_implement, when one was). Each request runs on a new
 * thread and posts its raw reply string to a Handler built on the UI thread for that call. City
 * id, city name and the SMS-code switch live in Activity_Main.MG, which the city picker and the
 * lookup reply both overwrite and which the registration payload reads back.
 */
package com.daldevik.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.esaysidebar.EasySideBarBuilder;
import com.google.gson.Gson;
import com.daldevik.rcsfrz.Activity_Main;
import com.daldevik.rcsfrz.MyLog;
import com.daldevik.rcsfrz.R;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.IDCard;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.WebServiceUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class newRegister_Activity extends Activity {
	/**
	 * Filled from the "hmac" field of a successful SMS reply and cleared when each SMS request
	 * starts; it is only copied into the code field when MG.get_cs() is true.
	 */
	String Verification_Code="";//短信验证码
	/**
	 * Set only when an SMS request returns Code 200; while codes are required, register_b refuses
	 * a phone number that differs from it, so editing the number after requesting a code blocks
	 * registration until a new code is requested.
	 */
	String phone_number_Verification="";//获取验证码的手机号
	Button Button_reg;//注册按钮
	String name="";
	/**
	 * Reset to true before each lookup and set false when the stored record's phone differs from
	 * the entered one; TelePhone then holds that stored number for the dialog and its "use this
	 * number" button.
	 */
	boolean TelePhone_b=true;
	String TelePhone="";
	/**
	 * Seconds left in the resend countdown; while above zero, the code button does not send a new
	 * request, and every SMS failure path sets it to 0 so the countdown ends on its next tick.
	 */
	int vc_time=0;//获取验证码计时	
	Button button_vc;
	/**
	 * In-flight flag for the ID lookup: set when a lookup starts and cleared when its reply
	 * reaches the handler, so taps made in between are ignored.
	 */
	boolean cxrysj_b=false;
	Handler mHandler_vc;
	/**
	 * Static, cleared on every onCreate and set to the lowercased ID number only when the user
	 * confirms the success dialog, so it stays empty unless this screen completed a registration.
	 */
	public static String newRegister_Activity_ic="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_register);
		
		//设置默认城市
		Activity_Main.MG.city=Activity_Main.MG.GPS_city;
		Activity_Main.MG.Select_city_id=Activity_Main.MG.GPS_city_id;
		
		newRegister_Activity_ic="";
		Button_reg=findViewById(R.id.button_register_ok);
		Button_reg.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {		            	
            	register_b(); //注册
            }
        });	
		//取消按钮
		Button button_no= findViewById(R.id.button_register_no);
		button_no.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) {
				finish();
			}
		});
		
		//选择城市按钮
		Button button_city= findViewById(R.id.gps_button_switching3);
		button_city.setOnClickListener(new OnClickListener() 
		{
            public void onClick(View v) {
            	open_city();
            }
        });
		//获取验证码按钮
		button_vc= findViewById(R.id.gps_button_switching4);
		button_vc.setOnClickListener(new OnClickListener() 
		{
            public void onClick(View v) {
                // While a countdown is running the button sends nothing; in that case it only
                // refills the code field when MG.get_cs() allows it.
                if(vc_time<=0){
                	String pu=((EditText)findViewById(R.id.editText_phone)).getText().toString();//手机
                	MyLog.i("获取验证码",pu);
        			// The only phone check is length: exactly 11 characters, with no digit check.
        			if(pu!=null&&pu.length()!=11)				
        			{
        				Toast.makeText(newRegister_Activity.this, "手机号码输入有误", Toast.LENGTH_SHORT).show();
        			}
        			else{
        				// Lowercased the same way as in register_b and in the success handler, so
        				// all three read the ID in the same form.
        				String ic=((EditText)findViewById(R.id.editText_register)).getText().toString().toLowerCase();//账号
                      	if(ic!=null&&ic.length()<1||ic=="空"){
                      		Toast.makeText(newRegister_Activity.this, "请输入身份证号码", Toast.LENGTH_SHORT).show();
                      	}else{
                      		// IDCardValidate can reject an ID in two ways, by returning false or
                      		// by throwing ParseException; both show the same toast and stop before
                      		// any request.
                      		try {
	                      		if(!IDCard.IDCardValidate(ic)){                      				
	        	       				Toast.makeText(newRegister_Activity.this, "输入的身份证号码格式不正确", Toast.LENGTH_SHORT).show();
	        	       				return;
	                      		}
                      		} catch (ParseException e) {
                      			Toast.makeText(newRegister_Activity.this, "输入的身份证号码格式不正确", Toast.LENGTH_SHORT).show();
        	       				return;
							}
        					// Passes an empty password, so a matching lookup leads to the SMS
        					// request rather than to registration.
        					web_implement_c(Activity_Main.MG.Select_city_id,pu,ic,"");
                      	}
        			}
                	
                }else{
                	if(Activity_Main.MG.get_cs()){
                		((EditText)findViewById(R.id.editText_yzm)).setText(Verification_Code);
                	}
                }
            }
        });
		// With codes switched off, the code button and field are hidden, and register_b skips both
		// code checks because they depend on yzm_state.
		if(!Activity_Main.MG.yzm_state){
			((Button)findViewById(R.id.gps_button_switching4)).setVisibility(View.GONE);
			((EditText)findViewById(R.id.editText_yzm)).setVisibility(View.GONE);
		}
		//用户注册协议
		TextView textView_yhxy=(TextView)this.findViewById(R.id.textView52);
		// Html.fromHtml renders the <u> tag, so the agreement label is shown underlined.
		textView_yhxy.setText(Html.fromHtml("<u>"+"用户注册协议"+"</u>"));
		textView_yhxy.setOnClickListener(new OnClickListener() {
           public void onClick(View v) {
               // The agreement page sits under the same server base address as the API and opens
               // in whatever app handles ACTION_VIEW for that URI.
               Uri uri = Uri.parse(Activity_Main.MG.IP_first_cloud+"!FilesData/Agreement.html");  
               Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
               startActivity(intent);
           }
       });
	}
	//验证码发出后,计时
	public void verification_code_b(){
		// Starts a 30-second countdown. A background thread posts message 0 about once a second,
		// and the UI-thread handler decrements the counter and updates the label. When the counter
		// reaches 0 or below, the handler restores the original label. If a failure sets vc_time
		// to 0 mid-count, the next tick takes it to -1, the label is restored, and the thread's
		// loop then sees vc_time<=0 and stops.
		vc_time=30;
		button_vc.setBackgroundColor(0xFF808080);
		button_vc.setText("重新获取("+vc_time+"s)");
		// Built here on the UI thread, so handleMessage runs there and may touch button_vc; each
		// call replaces the previous handler.
		mHandler_vc=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);					
				switch (msg.what) {
				case 0:
					vc_time--;
					button_vc.setText("重新获取("+vc_time+"s)");
					if(vc_time<=0){
						button_vc.setBackgroundColor(0xFFFF983D);
						button_vc.setText("获取验证码");						
					}
					break;
				}
			}
		};
		//获取验证码计时
		new Thread(new Runnable() {
			public void run() {
				// The sleep comes before the post and the loop tests vc_time afterwards, so at
				// least one tick is always sent; the loop stops once the UI thread has brought
				// vc_time to 0 or below.
				do {									
					try {
						Thread.sleep(1000);
						mHandler_vc.sendEmptyMessage(0);							
					} catch (InterruptedException e) {
						e.printStackTrace();
					}					
				} while (vc_time>0);
			}
		}).start();
	}
	
	/**
	 * Runs after onActivityResult when the city picker closes, so the label picks up MG.city;
	 * register_b later reads this label as the chosen city.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.textView_City3)).setText(Activity_Main.MG.city);
        
    }
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        }
        return false;
    }

    public void open_city(){
    	// The keys of Open_cityMap (city names) fill both the hot-city list and the full city
    	// list, so the picker only offers cities present in that map.
    	ArrayList<String> hotCityList = new ArrayList<>();
    	Set<Map.Entry<String, String>> set=Activity_Main.MG.Open_cityMap.entrySet();
    	for (Map.Entry<String, String> me : set) {
    		String key = me.getKey();
    		String value = me.getValue();
    		hotCityList.add(key);
    	}
    	//显示开通的城市
    	String[] mIndexItems = {"定位", "开通"};
        String[] ss = new String[]{"临汾","运城","隰县","绛县","所有城市"};
        
        String[] CityList = hotCityList.toArray(new String[hotCityList.size()]);
        
        // 宿主Activity实现onActivityResult(), 在onActivityResult()中处理Activity返回的数据.
        EasySideBarBuilder builder = new EasySideBarBuilder(this);
        builder.setTitle("城市选择")
              .setIndexColor(0xFF0095EE)
              .setHotCityList(hotCityList) // 热门城市
              .setIndexItems(mIndexItems) // 索引选项
              .setLocationCity(Activity_Main.MG.GPS_city) // 已定位城市
              .setMaxOffset(80)
              .setCityList(CityList)//开通城市数据
              .start();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 17:
                if (data != null) {
                    String city = data.getStringExtra("selected");
                    if (city .equals("空")) {
                    	
                    }else{
                    	// A name missing from Open_cityMap leaves the city and the code switch
                    	// unchanged; an empty area code means the service is not open there and
                    	// falls back to the GPS city; otherwise the picked city and its code are
                    	// stored.
                    	String AREACODE=Activity_Main.MG.Open_cityMap.get(city);
                    	if (AREACODE!=null) {
                    		if (AREACODE.length()<1) {
                        		Toast.makeText(Activity_Main.main_Activity, "当前选择的城市未开通服务", Toast.LENGTH_SHORT).show();
                        		Activity_Main.MG.city=Activity_Main.MG.GPS_city;
                            	Activity_Main.MG.Select_city_id=Activity_Main.MG.GPS_city_id;
    						}else{
    							Activity_Main.MG.city=city;
    							Activity_Main.MG.Select_city_id=AREACODE;
    						}
                    		boolean yzm_b=true;
                    		// Runs against Select_city_id after any fallback, so the GPS city's id
                    		// is also checked; a match with any entry in
                    		// not_Verification_Code_City turns codes off.
                    		for (int i = 0; i < Activity_Main.MG.not_Verification_Code_City.length; i++) {
                    			//不用获取验证码的城市
                    			if(Activity_Main.MG.Select_city_id.equals(Activity_Main.MG.not_Verification_Code_City[i])){
            						yzm_b=false;
    							}
							}
    						if (!yzm_b) {
    							Activity_Main.MG.yzm_state=false;
    							((Button)findViewById(R.id.gps_button_switching4)).setVisibility(View.GONE);
    							((EditText)findViewById(R.id.editText_yzm)).setVisibility(View.GONE);
    							// Leaves the switch at once, so the lines below that turn codes
    							// back on and show the controls only run for cities that need a
    							// code.
    							break;
    						}
                    		Activity_Main.MG.yzm_state=true;
    						((Button)findViewById(R.id.gps_button_switching4)).setVisibility(View.VISIBLE);
    						((EditText)findViewById(R.id.editText_yzm)).setVisibility(View.VISIBLE);
                    	}
                    	
                    }                      
                }
                break;

            default:
        }
    }    
	private void switch_gps(){
		Intent intent =new Intent(this, Activity_GPS.class);
		startActivity(intent);
	}
	private void switch_pu(){
		Intent intent =new Intent(this, Activity_phone_number.class);
		startActivity(intent);
	}
	/**
	 * Checks run in a fixed order, and the first failure shows a toast and stops: phone length,
	 * then the code and the verified phone (only while codes are required), then city label,
	 * phone, ID presence and format, password presence, length exactly 6, confirmation presence
	 * and equality. For example, "12345" stops at the length check, and "123456" with a
	 * confirmation of "123457" stops at the equality check. If everything passes, the ID lookup
	 * runs with the password, so registration only happens through that lookup's reply.
	 */
	private void register_b(){
		
		String city=((TextView)findViewById(R.id.textView_City3)).getText().toString();//城市
		
		String ic=((EditText)findViewById(R.id.editText_register)).getText().toString().toLowerCase();//账号
		String Password1=((EditText)findViewById(R.id.editText_Password)).getText().toString();//密码
		String Password2=((EditText)findViewById(R.id.editText_Password_2)).getText().toString();//确认密码
		String phone_number=((EditText)findViewById(R.id.editText_phone)).getText().toString();//手机
		String vc=((EditText)findViewById(R.id.editText_yzm)).getText().toString();//验证码
		MyLog.i("确定事件",phone_number+" "+vc+" 获取验证码的手机号:"+phone_number_Verification);
		if(phone_number!=null&&phone_number.length()!=11)				
		{
			Toast.makeText(this, "手机号码输入有误", Toast.LENGTH_SHORT).show();
		}
		else if(vc!=null&&vc.length()<=0&&Activity_Main.MG.yzm_state)
		{
			Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
		}
		else if(!phone_number_Verification.equals(phone_number)&&Activity_Main.MG.yzm_state)
		{
			Toast.makeText(this, "获取验证码的手机号与当前输入手机号不一致", Toast.LENGTH_SHORT).show();
		}
		else
		{
			MyLog.i("注册事件",city+"\n"+phone_number+"\n"+ic);
			// Only checks that the label is filled in; the request itself sends MG.Select_city_id,
			// not this text.
			if (city!=null&&city.length()<1||city=="空") {
				Toast.makeText(this, "没有选择城市", Toast.LENGTH_SHORT).show();
			}			
			else if (phone_number!=null&&phone_number.length()<1||phone_number=="空") {
				Toast.makeText(this, "请先验证手机号", Toast.LENGTH_SHORT).show();
			}
			else if (ic!=null&&ic.length()<1||ic=="空") {
				Toast.makeText(this, "请输入身份证号码", Toast.LENGTH_SHORT).show();
			}
			else {
				try {
            		if(!IDCard.IDCardValidate(ic)){                      				
       				Toast.makeText(this, "输入的身份证号码格式不正确", Toast.LENGTH_SHORT).show();
       				return;
            		}
        		} catch (ParseException e) {
        			Toast.makeText(this, "输入的身份证号码格式不正确", Toast.LENGTH_SHORT).show();
					return;
				}
				if (Password1!=null&&Password1.length()<1||Password1=="空") {
					Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
				}
				else if (Password1.length()!=6) {
					Toast.makeText(this,"请输入6位密码", Toast.LENGTH_SHORT).show();
				}
				else if (Password2!=null&&Password2.length()<1||Password2=="空") {
					Toast.makeText(this, "请输入确认密码", Toast.LENGTH_SHORT).show();
				}
				else if (!(Password1.equals(Password2))) {
					Toast.makeText(this,"两次输入的密码不一致", Toast.LENGTH_SHORT).show();
				}	
				else {
					//查询人员在当前城市的数据
					web_implement_c(Activity_Main.MG.Select_city_id,phone_number,ic,Password1);
				}
			}					
		}    
	}
	public Handler mHandler_web_api_c;
	/**
	 * Reused across calls; each call writes the same three keys again, so the earlier values are
	 * replaced.
	 */
	SortedMap<String, String> param_c = new TreeMap<String, String>();
	//查询人员在当前城市的数据
	private void web_implement_c(final String AreaCode,final String phone_number,final String str_id,final String Password){
		MyLog.i("查询人员在当前城市的数据","进入方法");
		if (!cxrysj_b) {
			cxrysj_b=true;
			name="";
			TelePhone_b=true;
			mHandler_web_api_c=new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);					
					if (isFinishing()) return;
					switch (msg.what) {
					case 0:
						String result=(String)msg.obj;
						cxrysj_b=false;
						if (result!=null) {
							BaseDto bsedto=JsonUtils.GetObject(result, BaseDto.class);
							if(bsedto==null)
							{
								bsedto=new BaseDto();
								bsedto.Code=700;
								bsedto.Msg=result;
							}
							if (bsedto.Code==200) {
								JSONArray jsonArray;
								try {
									// Data is turned back into JSON text so org.json can read it
									// as an array.
									String jsondata=JsonUtils.ToJSon(bsedto.Data);
									jsonArray = new JSONArray(jsondata);
									int max_ja = jsonArray.length();
									if(max_ja > 0 ){
										JSONObject jsonObject = jsonArray.getJSONObject(0);
										name=jsonObject.optString("UserName");
										Activity_Main.MG.Select_city_id=jsonObject.optString("ServerArea");//城市ID,可确定手机号是哪个地市
										if(phone_number.equals(jsonObject.optString("TelePhone"))){
											MyLog.i("查询人员在当前城市的数据","执行注册");
											if(Password.length()>0){											
												web_regist_implement(phone_number,str_id,Password);
											}else{
												//把获取验证码按钮换成计时按钮
												verification_code_b();
												//获取短信验证码
												web_verify_implement(phone_number);
											}
											
										}else{
											// When the stored phone differs, nothing is sent until
											// the user chooses: "continue" takes the same
											// password/SMS branch as a match, while "use the
											// stored number" only fills the phone field, so the
											// user must tap again.
											TelePhone_b=false;
											TelePhone=jsonObject.optString("TelePhone");
											MyLog.i("查询人员在当前城市的数据","手机号码不同,库里手机号:"+TelePhone+" 输入的手机号:"+phone_number);
											AlertDialog  alertDialog =new AlertDialog.Builder(newRegister_Activity.this) 
											.setTitle("社保注册的手机号码为:\n"+TelePhone+"\n与输入的手机号码不同")
											.setCancelable(false)
											.setMessage(bsedto.Msg)
											.setPositiveButton("继续", new DialogInterface.OnClickListener() { 
											public void onClick(DialogInterface dialog,int which) 
											{
												MyLog.i("查询人员在当前城市的数据","执行注册");
												if(Password.length()>0){											
													web_regist_implement(phone_number,str_id,Password);
												}else{
													//把获取验证码按钮换成计时按钮
													verification_code_b();
													//获取短信验证码
													web_verify_implement(phone_number);
												}
											} 
											}) 						
											.setNegativeButton("使用社保注册的手机号", new DialogInterface.OnClickListener() { 
											public void onClick(DialogInterface dialog,int which) 
											{
												((EditText)findViewById(R.id.editText_phone)).setText(TelePhone);
											} 
											}) 
											.create();
											// Together with setCancelable(false), swallowing Back
											// and Menu means only the dialog's buttons can close
											// it.
											alertDialog.setOnKeyListener(new OnKeyListener() {					
												public boolean onKey(DialogInterface dialog, int keyCode,
														KeyEvent event) {
													if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU){					
												       return true;
													}else{
													   return false;
													}
												}
											});
											alertDialog.show(); 
											
										}
									} 
									MyLog.i("查询人员在当前城市的数据","成功");
									
								} catch (JSONException e) {
									MyLog.i("查询人员在当前城市的数据","查询人员在当前城市的数据失败,解析JSON失败,错误:"+e.getMessage());
									new AlertDialog.Builder(newRegister_Activity.this)
									.setTitle("查询人员在当前城市的数据失败,解析JSON失败")
									.setMessage(bsedto.Msg)
									.setPositiveButton("确定", null)
									.show();
								}
								
							}else {
								MyLog.i("Web查询人员在当前城市的数据","查询人员在当前城市的数据失败,Code:"+bsedto.Code+"错误内容:"+bsedto.Msg);
								if(Password.length()>0){											
									web_regist_implement(phone_number,str_id,Password);
								}else{
									// With no record found and no password, the user either goes
									// ahead with an SMS request for this phone or reopens the city
									// picker to retry in another area.
									AlertDialog  alertDialog =new AlertDialog.Builder(newRegister_Activity.this) 
									.setTitle(R.string.app_name)
									.setCancelable(false)
									.setMessage("当前所选城市没有找到所选人员,是否继续注册")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
										public void onClick(DialogInterface dialog,int which) 
										{
											//把获取验证码按钮换成计时按钮
											verification_code_b();
											//获取短信验证码
											web_verify_implement(phone_number);
										} 
									}) 
									.setNegativeButton("切换城市", new DialogInterface.OnClickListener() { 
										public void onClick(DialogInterface dialog,int which) 
										{
											open_city();
										} 
									})
									.create(); 
									alertDialog.setOnKeyListener(new OnKeyListener() {					
										public boolean onKey(DialogInterface dialog, int keyCode,
												KeyEvent event) {
											if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU){					
										       return true;
											}else{
											   return false;
											}
										}
									});
									alertDialog.show(); 
								}

							}
						}else {
							MyLog.i("连接超时","连接超时.");
							new AlertDialog.Builder(newRegister_Activity.this)
							.setTitle("Web注册失败")
							.setMessage("连接超时,稍后再试")
							.setPositiveButton("确定", null)
							.show();
						}
						
						break;
					}
				}
			};
			
			
			// The server picks the operation from action and obname; the parameters go as one JSON
			// string in jsondata. Both maps are TreeMaps, so keys come out in sorted order.
			param_c.put("action", "verify");
			param_c.put("obname", "idcardinfor");
			SortedMap<String, String> paramdata = new TreeMap<String, String>();
			
			paramdata.put("AreaCode", AreaCode);
			paramdata.put("IdCard", str_id);		
			
			Gson g = new Gson();  
			String json = g.toJson(paramdata);
			param_c.put("jsondata", json);
			MyLog.i("web新接口json", json);
			new Thread(new Runnable() {
				
				public void run() {				
					// The same endpoint serves all three requests; a null result from HttpRequest
					// is what the handler treats as a timeout.
					String web_path=Activity_Main.MG.IP_first_cloud+"api/AppLogin/AppInvoke";
					MyLog.i("web新接口path",web_path);
					String result=WebServiceUtils.HttpRequest(web_path, param_c, "UTF-8", "POST");
					Message msg = new Message();
					msg.what = 0;
					msg.obj=result;
					mHandler_web_api_c.sendMessage(msg);
				}
			}).start();
		}		
	}
	public Handler mHandler_web_api;
	SortedMap<String, String> param = new TreeMap<String, String>();
	//注册接口
	private void web_regist_implement(final String phone_number,final String str_id,final String Password){
		MyLog.i("新注册接口","进入方法");
			mHandler_web_api=new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);					
					if (isFinishing()) return;
					switch (msg.what) {
					case 0:
						// Button_reg is re-enabled only when Login_Activity.btn_login is non-null.
						if (Login_Activity.btn_login!=null) {
							//注册按钮恢复可用
							Button_reg.setEnabled(true);
							
						}					
						String result=(String)msg.obj;
						if (result!=null) {
							BaseDto bsedto=JsonUtils.GetObject(result, BaseDto.class);
							if(bsedto==null)
							{
								bsedto=new BaseDto();
								bsedto.Code=700;
								bsedto.Msg=result;
							}
							if (bsedto.Code==200) {
								//注册成功									
								AlertDialog  alertDialog =new AlertDialog.Builder(newRegister_Activity.this) 
								.setTitle("注册成功")
								.setCancelable(false)
								.setMessage(bsedto.Msg)
								.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
								public void onClick(DialogInterface dialog,int which) 
								{
									newRegister_Activity_ic=((EditText)findViewById(R.id.editText_register)).getText().toString().toLowerCase();//账号
									finish();
								} 
								}) 
								.create();
								alertDialog.setOnKeyListener(new OnKeyListener() {					
									public boolean onKey(DialogInterface dialog, int keyCode,
											KeyEvent event) {
										if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU){					
									       return true;
										}else{
										   return false;
										}
									}
								});
								alertDialog.show(); 									
							}
							else {
								MyLog.i("Web注册","注册失败,Code:"+bsedto.Code+"错误内容:"+bsedto.Msg);
								new AlertDialog.Builder(newRegister_Activity.this)
								.setTitle("注册失败")
								.setMessage(bsedto.Msg)
								.setPositiveButton("确定", null)
								.show();
							}
						}else {
							MyLog.i("连接超时","连接超时.");
							new AlertDialog.Builder(newRegister_Activity.this)
							.setTitle("Web注册失败")
							.setMessage("连接超时,稍后再试")
							.setPositiveButton("确定", null)
							.show();
						}
						
						break;
					}
				}
			};
			
			
			param.put("action", "regist");
			param.put("obname", "generaluser");
			SortedMap<String, String> paramdata = new TreeMap<String, String>();
			paramdata.put("telephone", phone_number);
			// Read at send time, so it carries the ServerArea from the latest successful lookup
			// when one was found, otherwise the picked city's code.
			paramdata.put("AreaCode", Activity_Main.MG.Select_city_id);
			paramdata.put("IdCard", str_id);
			// Empty when the lookup found no record, because web_implement_c resets name before
			// each lookup.
			paramdata.put("username", name);
			paramdata.put("PassWord", Password);
			paramdata.put("PhoneHMAC", ((EditText)findViewById(R.id.editText_yzm)).getText().toString());//验证码由服务器核对
			paramdata.put("imei", Activity_Main.MG.get_IMEI());
			paramdata.put("imsi", Activity_Main.MG.get_IMSI());
			Gson g = new Gson();  
			String json = g.toJson(paramdata);
			param.put("jsondata", json);
			new Thread(new Runnable() {
				
				public void run() {				
					String web_path=Activity_Main.MG.IP_first_cloud+"api/AppLogin/AppInvoke";
					MyLog.i("web新接口path",web_path);
					String result=WebServiceUtils.HttpRequest(web_path, param, "UTF-8", "POST");
					Message msg = new Message();
					msg.what = 0;
					msg.obj=result;
					mHandler_web_api.sendMessage(msg);
				}
			}).start();
    }	
	//新短信验证码接口
	public Handler mHandler_web_api_dx;
	SortedMap<String, String> param_dx = new TreeMap<String, String>();
	/**
	 * Requests an SMS code for the phone. It clears Verification_Code before sending. On Code 200
	 * it records the phone as the verified number and then reads "hmac" from the Data object. On
	 * failure, a parse error or a null reply, it sets vc_time to 0 so the countdown ends and a new
	 * request can be made.
	 */
	private void web_verify_implement(final String phone_number){
		MyLog.i("新短信验证码接口","进入方法");
			Verification_Code="";
			mHandler_web_api_dx=new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);					
					if (isFinishing()) return;
					switch (msg.what) {
					case 0:
						String result=(String)msg.obj;
						if (result!=null) {
							BaseDto bsedto=JsonUtils.GetObject(result, BaseDto.class);						
							if(bsedto==null)
							{
								bsedto=new BaseDto();
								bsedto.Code=700;
								bsedto.Msg=result;
							}							
							if (bsedto.Code==200) {
								try {
									MyLog.i("新短信验证码","成功");
									// Set before Data is parsed, so a 200 reply whose Data fails
									// to parse still leaves this phone recorded as the verified
									// number.
									phone_number_Verification=phone_number;//手机
									String jsondata=JsonUtils.ToJSon(bsedto.Data);
									JSONObject jsonObject = new JSONObject(jsondata);
									Verification_Code=jsonObject.optString("hmac");
									Toast.makeText(newRegister_Activity.this, "短信已发送至手机", Toast.LENGTH_SHORT).show(); 
									if(Activity_Main.MG.get_cs()){
										((EditText)findViewById(R.id.editText_yzm)).setText(Verification_Code);
									}
								} catch (JSONException e) {
									vc_time=0;
									MyLog.i("新短信验证码","新短信验证码失败,解析JSON失败,错误:"+e.getMessage());
									new AlertDialog.Builder(newRegister_Activity.this)
									.setTitle("获取短信验证码失败,解析JSON失败")
									.setMessage(bsedto.Msg)
									.setPositiveButton("确定", null)
									.show();
								}
							}else {
								MyLog.i("新短信验证码","新短信验证码失败,Code:"+bsedto.Code+"错误内容:"+bsedto.Msg);
								vc_time=0;
								new AlertDialog.Builder(newRegister_Activity.this)
								.setTitle("获取短信验证码失败")
								.setMessage(bsedto.Msg)
								.setPositiveButton("确定", null)
								.show();
							}
						}else {
							MyLog.i("连接超时","连接超时.");
							vc_time=0;
							new AlertDialog.Builder(newRegister_Activity.this)
							.setTitle("Web注册失败")
							.setMessage("连接超时,稍后再试")
							.setPositiveButton("确定", null)
							.show();
						}
						
						break;
					}
				}
			};
			// The only parameter sent is the phone number, wrapped in jsondata the same way as the
			// other two requests.
			param_dx.put("action", "verify");
			param_dx.put("obname", "phonehmac");
			SortedMap<String, String> paramdata = new TreeMap<String, String>();
			
			paramdata.put("telephone", phone_number);					
			Gson g = new Gson();  
			String json = g.toJson(paramdata);
			param_dx.put("jsondata", json);
			MyLog.i("web新接口json", json);
			new Thread(new Runnable() {
				
				public void run() {				
					String web_path=Activity_Main.MG.IP_first_cloud+"api/AppLogin/AppInvoke";
					MyLog.i("web新接口path",web_path);
					String result=WebServiceUtils.HttpRequest(web_path, param_dx, "UTF-8", "POST");
					Message msg = new Message();
					msg.what = 0;
					msg.obj=result;
					mHandler_web_api_dx.sendMessage(msg);
				}
			}).start();
  }
}
