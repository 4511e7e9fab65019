/*
 * A custom Android View that paints an optional background colour, a scaled bitmap, an optional
 * auxiliary string and a title string at positions worked out in advance, and turns each tap into
 * a call to the static Button_Click dispatcher keyed by an integer ID. Layout is computed once,
 * not during drawing: set_size fixes button_Rect, then set_bmp scales and places the bitmap inside
 * that rect and set_str measures and places the text, so that order matters, and the Bitmap
 * constructor follows it. Button_Click keeps a static last-click time and ID shared by every
 * button, applies module gating, then routes each ID to an activity. Most routes pass through a
 * login check, Select_n_judge and pay, whose callback carries the flow on. get_user_state_Check
 * posts a request and writes register and Check_msg into Activity_Main.MG before calling back.
 */
package com.daldevik.rcsfrz;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daldevik.Activity.Activity_Apply;
import com.daldevik.Activity.Activity_GPS;
import com.daldevik.Activity.Activity_Setting;
import com.daldevik.Activity.Activity_cs;
import com.daldevik.Activity.Activity_geren;
import com.daldevik.Activity.Activity_getsfz_BR;
import com.daldevik.Activity.Activity_help;
import com.daldevik.Activity.Activity_lookup_Salary;
import com.daldevik.Activity.Activity_lookup_account;
import com.daldevik.Activity.Activity_lookup_apply;
import com.daldevik.Activity.Activity_lookup_bill;
import com.daldevik.Activity.Activity_lookup_check;
import com.daldevik.Activity.Activity_lookup_notice;
import com.daldevik.Activity.Activity_lookup_pay_gr;
import com.daldevik.Activity.Activity_modify_Password;
import com.daldevik.Activity.Activity_modify_User_name;
import com.daldevik.Activity.Activity_modify_phone;
import com.daldevik.Activity.Activity_pay;
import com.daldevik.Activity.Activity_pay_gr;
import com.daldevik.Activity.Activity_sfz_BR;
import com.daldevik.Activity.Activity_sfzrz;
import com.daldevik.Activity.Activity_sfzrz_BR;
import com.daldevik.Activity.Activity_sfzrz_scj;
import com.daldevik.Activity.Face_Activity;
import com.daldevik.Activity.Login_Activity;
import com.daldevik.rcsfrz.Utils.BaseDto;
import com.daldevik.rcsfrz.Utils.FileUtils;
import com.daldevik.rcsfrz.Utils.ImageUtils;
import com.daldevik.rcsfrz.Utils.JsonUtils;
import com.daldevik.rcsfrz.Utils.StringEncryptionUtils;
import com.daldevik.rcsfrz.Utils.Utils_WebAPI;
import com.daldevik.rcsfrz.Utils.lw_ZProgressHUD;
import com.daldevik.rcsfrz.lw.lw_PictureMainActivity2;
import com.daldevik.rcsfrz.lw.lw_TxtLog;

import java.text.ParseException;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class My_Button extends View implements View.OnClickListener {
	/**
	 * Rect in view-local coordinates (0,0,width,height) that set_bmp, set_str and onDraw use as
	 * the button's size; while it is empty, set_bmp does nothing and set_str positions text
	 * against a 0x0 box.
	 */
	public Rect button_Rect = new Rect();
	/**
	 * Picks the branch of Button_Click when this view is tapped; the default 0 leads to the "in
	 * development" toast.
	 */
	public int button_ID = 0;

	/**
	 * Top-left offset at which onDraw paints Button_bmp, computed by set_bmp or forced through
	 * set_bmp_location.
	 */
	int bmp_x = 0;
	int bmp_y = 0;
	/**
	 * Bitmap already scaled (or composed, for style 4) to fit button_Rect; null means no image is
	 * drawn.
	 */
	Bitmap Button_bmp;

	/**
	 * Drawn on every onDraw pass even when empty; set_str measures it with getTextBounds, so it
	 * must not be null.
	 */
	String Button_str = "";
	/**
	 * str_x is the left edge of the title; str_y is its baseline, obtained in set_str_location by
	 * adding the measured text height to the wanted top.
	 */
	int str_x = 0;
	int str_y = 0;
	/**
	 * Title colour; onDraw ORs in 0xff000000, so any alpha given here is ignored.
	 */
	private int mTitleTextRGB;
	/**
	 * Title size in pixels, converted from sp in set_str.
	 */
	private int mTitleTextSize;
	/**
	 * Null until set_str runs; set_str_location reads its height, so it needs set_str to have run
	 * first.
	 */
	private Rect mstr_Bound;
	/**
	 * Read by set_str when measuring, so set_str_bold has to be called before set_str for the
	 * centring to use bold widths; onDraw also reads it on each pass.
	 */
	boolean str_bold = false;
	//文字绘制时的水平偏移量
	int str_move_x = 0;
	
	/**
	 * -1 means no background fill; set_bottom_RGB stores only the 24-bit colour, so a set colour
	 * never equals -1.
	 */
	int bottom_RGB = -1;
	
	/**
	 * One paint is shared by measuring and drawing, so onDraw sets colour, size and typeface again
	 * before each element it draws.
	 */
	public Paint mPaint ;
	/**
	 * Drawn only when non-empty, under the title.
	 */
	String aux_str = "";
	int aux_str_x = 0;
	int aux_str_y = 0;
	int aux_str_RGB = 0;
	/**
	 * Auxiliary text size in pixels; set_aux_str also applies it to mPaint, and onDraw reapplies
	 * the title size afterwards.
	 */
	int aux_str_Size = 0;
	Rect aux_str_Bound;
	
	/**
	 * Time in milliseconds of the last accepted click; static, so shared by all buttons and by
	 * direct Button_Click calls.
	 */
	public static long myButton_T_l = 0;
	/**
	 * ID of the last accepted click; the debounce blocks only a repeat of this same ID.
	 */
	public static int  id_T_l = 0;
	public My_Button(Context context)
	{
		this(context, null);
	}

	public My_Button(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * The view registers itself as its own click listener, so a tap reaches onClick and then
	 * Button_Click without further setup.
	 */
	public My_Button(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		setOnClickListener(this);
	}
	
	/** 构造按钮
	 * @param bmp_str		按钮背景
	 * @param str			文字
	 * @param id			ID
	 * @param width			宽度
	 * @param height		高度
	 * @param bmp_style		背景样式
	 * 				0	不加载
	 * 				1	缩放居中(CENTER_INSIDE)
     * 				2	缩放铺满(FIT_XY)
     * 				3	缩放居中(CENTER_INSIDE)往上移一点
     * 				4	左侧贴图 右侧填空
	 * @param str_style		文字样式
	 * 				0	不设置文字
	 * 				1	居中靠下(高-字体高-5dp)
	 * 				2	居中(高/2-字体高/2)
	 * 				3	居中靠下(高-字体高-20dp)
     * 				4	左侧顶头(60dp)
	 * @param str_Color		文字颜色
	 * @param str_size		文字大小
	 */
	public My_Button(String bmp_str,String str,int id,int width,int height,int bmp_style,int str_style,int str_Color,int str_size )
	{
		// getButtonImage runs before the chained constructor; when it returns null, set_bmp skips
		// the image and the button shows text only.
		this(getButtonImage(bmp_str),str, id, width, height, bmp_style, str_style, str_Color,str_size);
	}
	
	/** 构造按钮
	 * @param bmp			按钮背景
	 * @param str			文字
	 * @param id			ID
	 * @param width			宽度
	 * @param height		高度
	 * @param bmp_style		背景样式
	 * 				0	不加载
	 * 				1	缩放居中(CENTER_INSIDE)
     * 				2	缩放铺满(FIT_XY)
     * 				3	缩放居中(CENTER_INSIDE)往上移一点
     * 				4	左侧贴图 右侧填空 
	 * @param str_style		文字样式
	 * 				0	不设置文字
	 * 				1	居中靠下(高-字体高-5dp)
	 * 				2	居中(高/2-字体高/2)
	 * 				3	居中靠下(高-字体高-20dp)
     * 				4	左侧顶头(60dp)
	 * @param str_Color		文字颜色
	 * @param str_size		文字大小
	 */
	public My_Button(Bitmap bmp,String str,int id,int width,int height,int bmp_style,int str_style,int str_Color,int str_size )
	{
		// Uses Activity_Main.main_Activity as the context, so that static must be set before any
		// button is built this way.
		this(Activity_Main.main_Activity,null);
		button_ID = id;
		// set_size must come first: set_bmp and set_str both compute positions from the
		// button_Rect it creates.
		set_size(width,height);
		set_bmp(bmp,bmp_style);
		set_str(str,str_style,str_Color,str_size);
		//刷新画布
		invalidate();
	}
	
	public void set_style(Bitmap bmp,String str)
	{
		// A coordinate sum of zero is taken to mean button_Rect was never set, so the current view
		// size is used; before layout getWidth and getHeight are 0, which leaves set_bmp doing
		// nothing.
		if(button_Rect.left+button_Rect.right+button_Rect.top+button_Rect.bottom==0)
		button_Rect = new Rect(0, 0,getWidth(),getHeight()); // 设定矩形大小
		// Fixed defaults: image centred inside the button (style 1), black 16sp text near the
		// bottom (style 1).
		set_bmp(bmp,1);
		set_str(str,1,Color.BLACK,16);
		invalidate();
	}
	
	/** 设置大小
	 * @param width	宽度
	 * @param height高度
	 */
	public void set_size(int width,int height)
	{
		// Replaces any layout params the view had with RelativeLayout params of the exact size.
		this.setLayoutParams(new RelativeLayout.LayoutParams(width,height));
		// The rect starts at the origin because all drawing happens in the view's own coordinates.
		button_Rect = new Rect(0, 0, width, height); //设定矩形大小
	}
	
	/** 设置背景图片
	 * @param bmp	背景图片
	 * @param style	图片样式
	 * 				0	不加载
	 * 				1	缩放居中(CENTER_INSIDE)
     * 				2	缩放铺满(FIT_XY)
     * 				3	缩放居中(CENTER_INSIDE)往上移一点
	 */
	public void set_bmp(Bitmap bmp,int style)
	{
		// Shared scale factor for the aspect-preserving styles 1 and 3 and the half-height style
		// 4.
		float f_Ratio;
		
		// A null bitmap or a zero-size rect leaves Button_bmp untouched, so any earlier image
		// stays.
		if(bmp!=null && button_Rect.width()!=0 && button_Rect.height()!=0)
		{
			switch(style)
			{
			case 1:
				// Fits by width first, then by height if that overflows. Example: rect 200x100,
				// bitmap 400x100 gives 0.5 and 50 < 100, so 200x50 at (0,25); bitmap 100x100 gives
				// 2, 200 >= 100, so ratio 1 and the same bitmap at (50,0).
				f_Ratio = (float)button_Rect.width()/bmp.getWidth();
				if(bmp.getHeight()*f_Ratio>=button_Rect.height())
					f_Ratio = (float)button_Rect.height()/bmp.getHeight();
				if(f_Ratio>0){
					bmp = bmp_sf(bmp,f_Ratio,f_Ratio);
				}
				// Centring uses integer division, so odd leftovers round the offset down.
				bmp_x = button_Rect.width()/2-bmp.getWidth()/2;
				bmp_y = button_Rect.height()/2-bmp.getHeight()/2;
				break;
			case 2://直接拉伸
				// The int overload scales to exactly the rect size; the aspect ratio is not kept.
				bmp = bmp_sf(bmp,button_Rect.width(),button_Rect.height());
				bmp_x = 0;
				bmp_y = 0;
				break;
			case 3:
				// Fits the image into a half-width, half-height box; width/2 is integer division
				// before the cast. Example: rect 200x200, bitmap 50x50 gives ratio 2 and height
				// 100 >= 100, so ratio 100/50 = 2 and a 100x100 image.
				f_Ratio = (float)(button_Rect.width()/2)/bmp.getWidth();
				if(bmp.getHeight()*f_Ratio>=button_Rect.height()/2)
					f_Ratio = (float)(button_Rect.height()/2)/bmp.getHeight();
				if(f_Ratio>0){
					bmp = bmp_sf(bmp,f_Ratio,f_Ratio);
				}
				bmp_x = button_Rect.width()/2-bmp.getWidth()/2;
				// Lifts the image 15dp above centre, leaving room under it for text styles 1 and 3
				// near the bottom.
				bmp_y = button_Rect.height()/2-bmp.getHeight()/2-Method_General.dip2px(Activity_Main.main_Activity, 15);
				break;
			case 4://左侧贴图 右侧填空 
				// Scales the image to half the button height. Example: height 120 and a
				// 60-pixel-tall bitmap give ratio 2, halved to 1, so the bitmap is used as is.
				f_Ratio = (float)button_Rect.height()/bmp.getHeight();
				bmp = bmp_sf(bmp,f_Ratio/2,f_Ratio/2);
				// Composes a full-size bitmap: white fill, the image 20dp from the left and
				// centred vertically, then a light grey 3-pixel outline; the result replaces bmp
				// and is drawn at (0,0).
				Bitmap bmp_canvas_4 = Bitmap.createBitmap(button_Rect.width(),button_Rect.height(), Bitmap.Config.ARGB_8888); // 位图
				Canvas canvas_4 = new Canvas(bmp_canvas_4);
				Paint paint_4 = new Paint();
				paint_4.setColor(Color.WHITE);
				canvas_4.drawRect(0, 0, button_Rect.width(), button_Rect.height(), paint_4);
				// Text style 4 starts at 60dp, to the right of the image placed here.
				canvas_4.drawBitmap(bmp, Method_General.dip2px(Activity_Main.main_Activity, 20), button_Rect.height()/2-bmp.getHeight()/2, paint_4);
				//绘制边框
				paint_4.setColor(0xfff0f0f0);
				paint_4.setStyle(Paint.Style.STROKE);//空心效果
				paint_4.setStrokeWidth(3);
				// The outline runs from -1 to width+1, so its left and right strokes fall mostly
				// outside the bitmap while the top and bottom lines stay visible.
				canvas_4.drawRect(-1, 0, button_Rect.width()+1, button_Rect.height(), paint_4);
				
				bmp = bmp_canvas_4;
				bmp_x = 0;
				bmp_y = 0;
				break;
			// Style 0 or any unknown style returns without touching Button_bmp.
			default:
				return;
			}
			Button_bmp = bmp;
		}
	}
	
	/** 强制设置背景图片位置，一般不需要用到
	 * @param x
	 * @param y
	 */
	public void set_bmp_location(int x,int y)
	{
		bmp_x = x;
		bmp_y = y;
	}
	
	/** 设置文字
	 * @param str	文字内容
	 * @param style			文字样式
	 * 				0	不设置文字
	 * 				1	居中靠下(高-字体高-5dp)
	 * 				2	居中(高/2-字体高/2)
	 * 				3	居中靠下(高-字体高-20dp)
     * 				4	左侧顶头(60dp)
	 * @param TextRGB		文字颜色
	 * @param TextSize		文字大小
	 */
	public void set_str(String str,int style,int TextRGB,int TextSize)
	{
		mTitleTextRGB  = TextRGB;
		// Converts sp to pixels with the display's scaled density; for example 16sp at a scale of
		// 2 gives 32px.
		mTitleTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				TextSize, getResources().getDisplayMetrics());
		mPaint.setTextSize(mTitleTextSize);
		Button_str = str;
		mstr_Bound = new Rect();
		// The typeface must be set before measuring, because bold text is wider and would change
		// the centring.
		if(str_bold)
			mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		else
		 	mPaint.setTypeface(Typeface.DEFAULT);
		 // Measures with the paint as just configured; the width and height feed the position
		 // cases below.
		 mPaint.getTextBounds(Button_str, 0, Button_str.length(), mstr_Bound);
		// Style 0 or an unknown style sets no position, so str_x and str_y keep their previous
		// values (0 on a new button).
		switch(style)
		{
		case 1:
			// Style 1: top = height - text height - 5dp, so the baseline sits 5dp above the
			// bottom. Example: height 100, text 20, 5dp = 10px gives top 70 and baseline 90.
			set_str_location(button_Rect.width()/2-mstr_Bound.width()/2,-Method_General.dip2px(Activity_Main.main_Activity, 5)+button_Rect.height()-mstr_Bound.height());
				break;
		case 2:
			// Style 2 centres vertically. Example: height 100, text height 20 gives top 40 and
			// baseline 60.
			set_str_location(button_Rect.width()/2-mstr_Bound.width()/2,button_Rect.height()/2-mstr_Bound.height()/2);
				break;
		case 3:
			// Style 3 is style 1 moved up a further 15dp, so the baseline is 20dp above the
			// bottom.
			set_str_location(button_Rect.width()/2-mstr_Bound.width()/2,-Method_General.dip2px(Activity_Main.main_Activity, 5)+button_Rect.height()-mstr_Bound.height()-Method_General.dip2px(Activity_Main.main_Activity, 15));
				break;
		case 4:
			// Style 4 puts the text 60dp from the left and centres it vertically, next to the
			// style 4 image.
			set_str_location(Method_General.dip2px(Activity_Main.main_Activity, 60),button_Rect.height()/2-mstr_Bound.height()/2);
			break;
		}
	}
	
	/**
	 * x and y give the top-left of the text box; y is turned into a baseline here because drawText
	 * expects one.
	 */
	public void set_str_location(int x,int y)
	{
		str_x = x;
		str_y = mstr_Bound.height()+y;
	}
	
	/** 设置文字加粗
	 * 默认不加粗
	 */
	public void set_str_bold()
	{
		// Only sets the flag: the measured bounds change on the next set_str, while onDraw picks
		// up the bold typeface at once.
		str_bold = true;
	}
	
	/** 设置背景颜色
	 * @param RGB	背景颜色
	 */
	public void set_bottom_RGB(int RGB)
	{
		// Only the colour is kept (onDraw makes it opaque), so opaque white is not taken for -1 (none).
		bottom_RGB = RGB & 0xffffff;
	}
	
	/** 设置辅助文字
	 * @param str	文字内容
	 * @param x		位置
	 * @param y
	 * @param RGB	颜色
	 * @param Size	大小
	 */
	public void set_aux_str(String str,int x,int y,int RGB,int Size)
	{
		// x is the left edge and y the top of the text box; the measured height is added to y to
		// get the baseline, as with the title. The string must not be null.
		aux_str_Size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				Size, getResources().getDisplayMetrics());
		mPaint.setTextSize(aux_str_Size);
		aux_str_Bound = new Rect();
		mPaint.getTextBounds(str, 0, str.length(), aux_str_Bound);
		aux_str = str;
		aux_str_x = x;
		aux_str_y = aux_str_Bound.height()+y;
		aux_str_RGB = RGB;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		
		// mPaint is created in the constructor, so this check only matters if the public field has
		// been set to null.
		if(mPaint != null)
		{
			//按钮背景颜色
			if(bottom_RGB!=-1)
			{
				// Alpha is forced to opaque, matching set_bottom_RGB, which keeps only the RGB
				// part.
				mPaint.setColor(bottom_RGB | 0xff000000);
				canvas.drawRect(0, 0, button_Rect.width(),
				button_Rect.height(), mPaint);
			}
			
			//按钮背景图片
			if(Button_bmp!=null)
				canvas.drawBitmap(Button_bmp, bmp_x, bmp_y, mPaint);
			
			//辅助文字
			if(aux_str.length()>0)
			{
				// Auxiliary text is drawn before the title, so the title paints over it where they
				// overlap.
				mPaint.setColor(aux_str_RGB | 0xff000000);
				mPaint.setTextSize(aux_str_Size);
				mPaint.setTypeface(Typeface.DEFAULT);
				canvas.drawText(aux_str, aux_str_x, aux_str_y, mPaint);
			}
			
			//按钮文字
			mPaint.setColor(mTitleTextRGB | 0xff000000);
			mPaint.setTextSize(mTitleTextSize);
			if(str_bold)mPaint.setTypeface(Typeface.DEFAULT_BOLD);else
			 	mPaint.setTypeface(Typeface.DEFAULT);
			 // str_move_x is applied only at draw time, so changing it shifts the text without
			 // measuring again.
			 canvas.drawText(Button_str, str_x+str_move_x, str_y, mPaint);
		}
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		//得到控件的宽度和高度
		int width = MeasureSpec.getSize(widthMeasureSpec) + getPaddingLeft()
				+ getPaddingRight();
		int height = MeasureSpec.getSize(heightMeasureSpec) + getPaddingTop()
				+ getPaddingBottom();
		setMeasuredDimension(width, height);
	}

	@Override
	public void onClick(View v) {
		// Forwards this instance's ID and title to the static dispatcher, which does not depend on
		// the view itself.
		Button_Click(button_ID,Button_str);
	}
	
	/** 点击方法
	 * @param button_ID		ID
	 * @param Button_str	文字
	 */
	public static void Button_Click(int button_ID,String Button_str)
	{
		//防连续点击
		if(System.currentTimeMillis() - myButton_T_l < 2000
				&& id_T_l == button_ID)
		{
			MyLog.i("My_Button点击", "连续点击到按钮");
			Toast.makeText(Activity_Main.main_Activity, "请勿连续点击",Toast.LENGTH_SHORT).show();
			return;
		}
		// Recorded before gating, so even a click later refused as "in development" starts a new
		// 2-second window for that ID.
		myButton_T_l = System.currentTimeMillis();
		id_T_l = button_ID;
		
		//开发模块判断
		if(!Activity_Main.MG.All_modules_b)
		{
			// Without get_cs(), every ID above 50 except 56 is refused.
			if(!Activity_Main.MG.get_cs()&&button_ID > 50&&button_ID!=56){
				Toast.makeText(Activity_Main.main_Activity, "开发中,敬请期待...",Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Entries are compared as decimal strings, so an entry "12" blocks button 12.
			for(int i=0;i<Activity_Main.MG.Modular_development.length;i++)
			{
				if(Activity_Main.MG.Modular_development[i].equals(button_ID+""))
				{
					Toast.makeText(Activity_Main.main_Activity, "开发中,敬请期待...",Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}
		switch (button_ID)
		{
			case 0:
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);	
				Toast.makeText(Activity_Main.main_Activity, "开发中,敬请期待...",Toast.LENGTH_SHORT).show();
				break;
			case 1://强制更新
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				Activity_Main.main_Activity.BDUpdate();
				break;
			case 2://人脸识别
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				// Without a logged-in user, the face check sends the user to login instead.
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户,请先登录", Toast.LENGTH_SHORT).show();
					Activity_Main.main_Activity.A_switch(Login_Activity.class);
				}else
				{
					if(Select_n_judge())
					{
						//最近5分钟内已核验成功
						if(System.currentTimeMillis() - Face_Activity.operations_l < 300000)
						{
							new AlertDialog.Builder(Activity_Main.main_Activity)
							.setMessage("您已核查成功,请等待下次通知...")
							.setPositiveButton("确定",null)
							.show();
							return;
						}
						
						//本地已核验不通过
						if(Activity_Main.MG.Check_msg.length()>0){
							AlertDialog alertDialog = new AlertDialog.Builder(Activity_Main.main_Activity)
							.setMessage(Activity_Main.MG.Check_msg)
							.setPositiveButton("确定",null)
							.show();
							return;
						}
						//本地核验短信卡
						if(Activity_Main.MG.get_CSI_data().IsCarrierMsg.length()>0)
						{
							Toast.makeText(Activity_Main.main_Activity, Activity_Main.MG.get_CSI_data().IsCarrierMsg, Toast.LENGTH_SHORT).show();
							return;
						}
						
						//查询人员核查状态
						get_user_state_Check(Activity_Main.main_Activity,new state_Check_adopt() {
							@Override
							public void adopt() {
								// register other than 1 asks before continuing to remote
								// registration; setCancelable(false) and the key listener that
								// swallows BACK and MENU leave only the two buttons to close the
								// dialog.
								if(Activity_Main.MG.register!=1)
								{
									AlertDialog alertDialog = new AlertDialog.Builder(Activity_Main.main_Activity)
									.setTitle(R.string.app_name)
									.setCancelable(false)
									.setMessage("人员未登记,是否进入远程登记")
									.setPositiveButton("确定",new DialogInterface.OnClickListener() 
									{
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// On a payment result of true, Land_ID 0 is set before
											// switch_Check opens the face activity.
											pay("审核认证",new Activity_pay.Pay_adopt() {
												@Override
												public void adopt(boolean result) {
													if(result)
													{
														Face_Activity.Land_ID = 0;
														switch_Check();
													}
												}
											});
										}})
									.setNegativeButton("取消",new DialogInterface.OnClickListener() 
									{
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}})
									.create();
									alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
								        @Override
								        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								             if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
								                 return true;
								             } else {
								                 return false; // 默认返回 false
								             }
								         }
								     });	
									alertDialog.show();
									return; 
								}
								// remotelock 2 warns about too many automatic checks but still
								// lets the user continue to payment.
								if(Activity_Main.MG.remotelock==2)
								{
									AlertDialog alertDialog = new AlertDialog.Builder(Activity_Main.main_Activity)
									.setTitle(R.string.app_name)
									.setCancelable(false)
									.setMessage("自动审核次数过多,请在工作日内登录进行人工审核,是否继续?")
									.setPositiveButton("继续",new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												pay("审核认证",new Activity_pay.Pay_adopt() {
													@Override
													public void adopt(boolean result) {
														if(result)
														{
															Face_Activity.Land_ID = 0;
															switch_Check();
														}
													}
												});
											}})
									.setNegativeButton("取消",new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
										}})
									.create();
									alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
								        @Override
								        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								             if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
								                 return true;
								             } else {
								                 return false; // 默认返回 false
								             }
								         }
								     });	
									alertDialog.show();
									return; 
								}
								// Normal path: no warning, straight to payment and then the face
								// check.
								pay("审核认证",new Activity_pay.Pay_adopt() {
								@Override
								public void adopt(boolean result) 
								{
									if(result)
									{
										Face_Activity.Land_ID = 0;
										switch_Check();
									}
								}});
							}
						});
					}
				}
				break;
			case 3://登录
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()>0)
				{
					Toast.makeText(Activity_Main.main_Activity, "已登录", Toast.LENGTH_SHORT).show();
				}else
				{
					Activity_Main.main_Activity.A_switch(Login_Activity.class);
				}
				break;
			case 4://注销登录
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				MyLog.i("注销登录", "身份证号: "+Activity_Main.MG.get_Login_name());
				// Clears the login through PPD_Cancel, then refreshes the personal fragment so it
				// shows the logged-out state.
				Activity_Main.MG.PPD_Cancel();
				Toast.makeText(Activity_Main.main_Activity, "注销成功", Toast.LENGTH_SHORT).show();
				Fragment_personal.type_update();
				Fragment_personal.personal_update();
				break;
			case 5://清理缓存
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				// Deletes the log file through MyLog; the debounce still applies to this button.
				MyLog.deleteFile();
				Toast.makeText(Activity_Main.main_Activity, "清理成功", Toast.LENGTH_SHORT).show();
				break;
			case 6://帮助与反馈
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				// a_ID is set before switching so the help activity can read it when it starts.
				Activity_help.a_ID = 1;
				Activity_Main.main_Activity.A_switch(Activity_help.class);
				break;
			case 7://关于我们
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				String str_Version ="";
				try {
					String pkName = Activity_Main.main_Activity.getPackageName();
					// The internal version code is added only in get_cs mode; any failure puts an
					// error text in the dialog instead.
					String versionName = Activity_Main.main_Activity.getPackageManager().getPackageInfo(
							pkName, 0).versionName;
					int versionCode = Activity_Main.main_Activity.getPackageManager()
							.getPackageInfo(pkName, 0).versionCode;
					str_Version += "版本号:" + versionName;
					if(Activity_Main.MG.get_cs())
						str_Version += "\n内部版本号:" + versionCode;
				} catch (Exception e) {
					Toast.makeText(Activity_Main.main_Activity, "获取版本号错误", Toast.LENGTH_SHORT).show();
					str_Version = "获取版本号错误";
				}
				new AlertDialog.Builder(Activity_Main.main_Activity)
				.setTitle("关于我们")
				.setMessage("星河示例工作室\n" +
						"QQ:10000000\n\n"+
						str_Version)
				.setPositiveButton("确定",null)
				.show();
				break;
			// Buttons from here on mostly follow one pattern: require a login, then require a
			// valid city entry through Select_n_judge.
			case 9://缴费
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						Activity_Main.main_Activity.A_switch(Activity_pay.class);
					}
				}
				break;
			case 10://缴费单
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
						Activity_Main.main_Activity.A_switch(Activity_lookup_bill.class);
				}
				break;
			case 11://工作人员登记
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						pay("工作人员登记",new Activity_pay.Pay_adopt() {
							@Override
							public void adopt(boolean result) 
							{
								if(result)
								{
									// Checks run in order: get_scj wins over get_BR; with neither,
									// Land_ID 31 leads to manual ID entry.
									if(Activity_Main.MG.get_scj())
									{
										Activity_sfzrz_scj.switch_garz = 2;
										Activity_Main.main_Activity.A_switch(Activity_sfzrz_scj.class);
									}else if(Activity_Main.MG.get_BR())
									{
										Activity_sfzrz_BR.switch_garz = 2;
										Activity_Main.main_Activity.A_switch(Activity_sfzrz_BR.class);
									}else
									{
										//默认
										Face_Activity.Land_ID = 31;
										input_sfzid();
									}
								}
							}
						});
					}
				}
				break;
			case 12://工作人员审核
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						pay("工作人员审核",new Activity_pay.Pay_adopt() {
							@Override
							public void adopt(boolean result) 
							{
								if(result)
								{
									// With get_BR the ID is read by Activity_getsfz_BR; otherwise
									// it is typed in through input_sfzid; Land_ID is 0 in both
									// cases.
									if(Activity_Main.MG.get_BR())
									{
										Face_Activity.Land_ID = 0;
										Activity_Main.main_Activity.A_switch(Activity_getsfz_BR.class);
									}else
									{//默认
										Face_Activity.Land_ID = 0;
										input_sfzid();
									}
								}
							}
						});
					}
				}
				break;
			case 13://公安验证身份
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						
						// Already-registered users are stopped before any payment.
						if(Activity_Main.MG.register==1)
						{
							new AlertDialog.Builder(Activity_Main.main_Activity)
							.setMessage("人员已登记")
							.setPositiveButton("确定",null)
							.show();
							return;  
						}
						//本地核验短信卡
						if(Activity_Main.MG.get_CSI_data().IsCarrierMsg.length()>0)
						{
							Toast.makeText(Activity_Main.main_Activity, Activity_Main.MG.get_CSI_data().IsCarrierMsg, Toast.LENGTH_SHORT).show();
						}else
						{
							pay("公安验证身份",new Activity_pay.Pay_adopt() {
								@Override
								public void adopt(boolean result) {
									if(result)
									{
										// switch_zzdj 1 and Land_ID 32 must be set before
										// switch_Check, because they are static values that
										// Face_Activity reads.
										Face_Activity.switch_zzdj = 1;
										Face_Activity.Land_ID = 32;
										switch_Check();
									}
								}
							});
						}
					}
				}
				break;
			case 14://自助登记
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						//最近5分钟内已核验成功
						if(System.currentTimeMillis() - Face_Activity.operations_l < 300000)
						{
							new AlertDialog.Builder(Activity_Main.main_Activity)
							.setMessage("您已核查成功,请等待下次通知...")
							.setPositiveButton("确定",null)
							.show();
							return;
						}
						
						if(Activity_Main.MG.register==1)
						{
							new AlertDialog.Builder(Activity_Main.main_Activity)
							.setMessage("人员已登记")
							.setPositiveButton("确定",null)
							.show();
							return;  
						}
						//本地核验短信卡
						if(Activity_Main.MG.get_CSI_data().IsCarrierMsg.length()>0)
						{
							Toast.makeText(Activity_Main.main_Activity, Activity_Main.MG.get_CSI_data().IsCarrierMsg, Toast.LENGTH_SHORT).show();
						}else
						{
							pay("自助登记",new Activity_pay.Pay_adopt() {
								@Override
								public void adopt(boolean result) {
									if(result)
									{
										// Chooses the next step from the verification flags: ID
										// card first when idcardverify is not 1, then the police
										// check when policeverify is not 1, otherwise Land_ID 31.
										// switch_zzdj is left unchanged in the last case.
										if(Activity_Main.MG.idcardverify !=1)
										{
											Face_Activity.switch_zzdj = 2;
											if(Activity_Main.MG.get_scj())
											{
												Activity_sfzrz_scj.switch_garz = 2;
												Activity_Main.main_Activity.A_switch(Activity_sfzrz_scj.class);
											}else
											{//默认
												Activity_sfzrz.switch_garz = 2;
												Activity_Main.main_Activity.A_switch(Activity_sfzrz.class);
											}
										}else if(Activity_Main.MG.policeverify != 1)
										{
											Face_Activity.switch_zzdj = 2;
											Face_Activity.Land_ID = 32;
											switch_Check();
										}else
										{
											Face_Activity.Land_ID = 31;
											switch_Check();
										}
									}
								}
							});
						}
					}
				}
				break;
			case 15://身份证认证
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						if(Activity_Main.MG.register==1)
						{
							new AlertDialog.Builder(Activity_Main.main_Activity)
							.setMessage("人员已登记")
							.setPositiveButton("确定",null)
							.show();
							return; 
						}
						//本地核验短信卡
						if(Activity_Main.MG.get_CSI_data().IsCarrierMsg.length()>0)
						{
							Toast.makeText(Activity_Main.main_Activity, Activity_Main.MG.get_CSI_data().IsCarrierMsg, Toast.LENGTH_SHORT).show();
						}else
						{
							pay("身份证认证",new Activity_pay.Pay_adopt() {
								@Override
								public void adopt(boolean result) {
									if(result)
									{
										// Same activity choice as button 11, but switch_garz 1
										// instead of 2.
										if(Activity_Main.MG.get_scj())
										{
											Activity_sfzrz_scj.switch_garz = 1;
											Activity_Main.main_Activity.A_switch(Activity_sfzrz_scj.class);
										}else if(Activity_Main.MG.get_BR())
										{
											Activity_sfzrz_BR.switch_garz = 1;
											Activity_Main.main_Activity.A_switch(Activity_sfzrz_BR.class);
										}else
										{//默认
											Activity_sfzrz.switch_garz = 1;
											Activity_Main.main_Activity.A_switch(Activity_sfzrz.class);
										}
									}
								}
							});
						}
					}
				}
				break;
			case 16:
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						Activity_Main.main_Activity.A_switch(Activity_sfz_BR.class);
					}
				}
				break;
			case 20://定位
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
						Activity_Main.main_Activity.A_switch(Activity_GPS.class);
				}
				break;
			case 21://系统设置
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				Activity_Main.main_Activity.A_switch(Activity_Setting.class);
				break;
			case 22://密码修改
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					Activity_Main.main_Activity.A_switch(Activity_modify_Password.class);
				}
				break;
			case 23://昵称修改
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					Activity_Main.main_Activity.A_switch(Activity_modify_User_name.class);
				}
				break;
			case 24://电话修改
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					Activity_Main.main_Activity.A_switch(Activity_modify_phone.class);
				}
				break;
			case 30://核查记录
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
						Activity_Main.main_Activity.A_switch(Activity_lookup_check.class);
				}
				break;
			case 31://个人申请
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						pay("个人申请",new Activity_pay.Pay_adopt() {
							@Override
							public void adopt(boolean result) {
								if(result)
									Activity_Main.main_Activity.A_switch(Activity_Apply.class);
							}
						});
					}
				}
				break;
			case 32://申请记录
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
						Activity_Main.main_Activity.A_switch(Activity_lookup_apply.class);
				}
				break;
			case 33://养老金查询
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						pay("养老金查询",new Activity_pay.Pay_adopt() {
							@Override
							public void adopt(boolean result) {
								if(result)
									Activity_Main.main_Activity.A_switch(Activity_lookup_Salary.class);
							}
						});
					}
				}
				break;
			case 34://申请运营商数据
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						// Hands the request to lw_TxtLog.web_sqyy with no further handling here.
						new lw_TxtLog().web_sqyy();
					}
				}
				break;
			case 35://查询通知
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
						Activity_Main.main_Activity.A_switch(Activity_lookup_notice.class);
				}
				break;
			case 36://账务明细
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						Activity_Main.main_Activity.A_switch(Activity_lookup_account.class);
					}
				}
				break;
			case 40://帮他人缴费
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						Activity_Main.main_Activity.A_switch(Activity_pay_gr.class);
					}
				}
				break;
			case 41://查询他人缴费
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						Activity_Main.main_Activity.A_switch(Activity_lookup_pay_gr.class);
					}
				}
				break;
			// Same flow as button 33; since the ID is above 50, the gating above also applies.
			case 51://养老金查询
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						pay("养老金查询",new Activity_pay.Pay_adopt() {
							@Override
							public void adopt(boolean result) {
								if(result)
									Activity_Main.main_Activity.A_switch(Activity_lookup_Salary.class);
							}
						});
					}
				}
				break;
			case 52:
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						// Uses the same module name as button 31, so both share one payment
						// decision in pay_module_b.
						pay("个人申请",new Activity_pay.Pay_adopt() {
							@Override
							public void adopt(boolean result) {
								if(result)
									Activity_Main.main_Activity.A_switch(lw_PictureMainActivity2.class);
							}
						});
					}
				}
				break;
			case 53:
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
						Activity_Main.main_Activity.A_switch(Activity_lookup_notice.class);
				}
				break;
			case 54:
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
						Activity_Main.main_Activity.A_switch(Activity_lookup_check.class);
				}
				break;
				
			case 55:
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					    Activity_Main.main_Activity.A_switch(Activity_lookup_apply.class);
				}
				break;
			case 56://上报日志
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						// The progress HUD is dismissed as soon as log_upload() returns.
						lw_ZProgressHUD mProgressHUD = lw_ZProgressHUD.getInstance(Activity_Main.main_Activity);
						mProgressHUD.setMessage("正在上报,请稍后...");
						mProgressHUD.show();
						new lw_TxtLog().log_upload();
						mProgressHUD.dismissWithSuccess("请稍后..");
					}
				}
				break;
			case 57:
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				if(Activity_Main.MG.get_Login_name().length()<=0)
				{
					Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
				}else
				{
					if(Select_n_judge())
					{
						Activity_Main.main_Activity.A_switch(Activity_geren.class);
					}
				}
				break;
			// Negative IDs are not affected by the above-50 gating.
			case -1:
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
				Activity_Main.main_Activity.A_switch(Activity_cs.class);
			break;
		   case -88://彩蛋
				MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
			   Toast.makeText(Activity_Main.main_Activity, "星河吉祥物", Toast.LENGTH_SHORT).show();
		   // Returns rather than breaks; either way nothing else follows the switch.
		   return;
			
		   // A silent ID: no log and no toast.
		   case -33:
			break;
		   default:
			   // Any unlisted ID logs the click and shows the ID in a toast.
			   MyLog.i("My_Button点击", "点击ID:"+button_ID+" 按钮名称:"+Button_str);
			   Toast.makeText(Activity_Main.main_Activity, "此ID:("+button_ID+") 没有绑定事件", Toast.LENGTH_SHORT).show();
		}
	}
	
	/** 判断用户所在城市
	 * @return
	 */
	private static boolean Select_n_judge()
	{
		// Checks and repairs the selected index: out of range, or an entry whose IP_PPD is empty,
		// resets Select_n to -1, and that reset is kept. Example: csi_data of size 3 with Select_n
		// 3 becomes -1 and returns false.
		if(Activity_Main.MG.Select_n>=0)
		{
			if(Activity_Main.MG.Select_n >= Activity_Main.MG.csi_data.size())
			{
				Activity_Main.MG.Select_n = -1;
			}else
			{
				if(Activity_Main.MG.csi_data.get(Activity_Main.MG.Select_n).IP_PPD.length()<1)
					Activity_Main.MG.Select_n = -1;
			}
		}
		
			
		if(Activity_Main.MG.Select_n<0)
		{
			// On failure it opens city selection through open_city and returns false, so the
			// caller does nothing more.
			Toast.makeText(Activity_Main.main_Activity, "您所在的社保不在当前城市", Toast.LENGTH_SHORT).show();
			Activity_Main.MG.open_city();
			return false;
		}
		return true;
	}
	
	/** 输入身份证号,验证通过后进入核查流程
	 * 
	 */
	private static void input_sfzid()
	{
		final EditText editText = new EditText(Activity_Main.main_Activity);
		// At most 18 characters, limited to digits and lowercase x by the key listener.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(18)});
		editText.setKeyListener(DigitsKeyListener.getInstance("0123456789x"));
		// A raw text input type asks for a text keyboard, so x can be typed while
		// DigitsKeyListener still filters the keys.
		editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
		editText.setSingleLine(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Main.main_Activity);
		 builder.setMessage("请输入身份证号码")
         .setView(editText)
         .setPositiveButton("确定", new DialogInterface.OnClickListener() {
        	 public void onClick(DialogInterface dialog, int which) {
        	 }
         })
         .setNegativeButton("取消", new DialogInterface.OnClickListener() {
        	 public void onClick(DialogInterface dialog, int which) {
        	 }
         })
         .create();
		 
		 // BACK and MENU are consumed, so the dialog can only be closed with its buttons.
		 builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	             if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
	                 return true;
	             } else {
	                 return false; // 默认返回 false
	             }
	         }
	     });
		 
		 final AlertDialog dialog = builder.create();
		 //固定弹窗
		 dialog.setCanceledOnTouchOutside(false);
		 // show() must come before getButton, because the dialog's buttons exist only once it has
		 // been shown.
		 dialog.show();
		 
		 //自行处理确定按钮,验证失败时不关闭弹窗
		 dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String neirong = editText.getText().toString();
				String Result = "";
				try {
					// Outside test mode IDCardValidate returns an error text, and an empty text
					// means valid; in test mode any non-empty input passes with Result left empty.
					if(!Activity_Main.MG.get_cs())
					{
						Result = Method_General.IDCardValidate(neirong);
					}else
					{
						if(neirong.length()<1)
						{
							Toast.makeText(Activity_Main.main_Activity, "就算是测试,,,你也好歹写个啥呀", Toast.LENGTH_SHORT).show();
							return;
						}
					}
				} catch (ParseException e1) {
					Toast.makeText(Activity_Main.main_Activity, "身份证验证出错,跳过验证", Toast.LENGTH_SHORT).show();
					return;
				}
				if(Result.length()>0)
				{
					Toast.makeText(Activity_Main.main_Activity, Result, Toast.LENGTH_SHORT).show();
				}else
				{
					switch_Check(neirong);
					dialog.dismiss();
				}
			}
		 });	
		
	}
	
	/** 输入身份证跳转登录流程
	 * @param str_name 用户输入身份证
	 */
	public static void switch_Check(String str_name)
	{
		// The typed ID is stored in Face_Activity.Login_name_temporary before the status query, so
		// it is already set when the callback opens the face flow.
		Face_Activity.Login_name_temporary = str_name;
		Toast.makeText(Activity_Main.main_Activity, "身份证号码:"+str_name, Toast.LENGTH_SHORT).show();
		Login_Activity.get_user_state_Check(Activity_Main.main_Activity, str_name, new Login_Activity.Check_adopt() {
			@Override
			public void c_adopt(String Check_msg,int register) 
			{
				// A non-empty check message is shown and stops the flow; otherwise the face check
				// starts.
				if(Check_msg.length()>0)
				{
					AlertDialog alertDialog = new AlertDialog.Builder(Activity_Main.main_Activity)
					.setMessage(Check_msg)
					.setPositiveButton("确定",null)
					.show();
					return;
				}else
				{
					switch_Check();
				}
			}
		});
	}
	
	public static void switch_Check()
	{
		// Requires a logged-in user; otherwise it goes to login and the HUD reports failure.
		lw_ZProgressHUD mProgressHUD = lw_ZProgressHUD.getInstance(Activity_Main.main_Activity);
		mProgressHUD.setMessage("正在配置");
		mProgressHUD.show();
		if(Activity_Main.MG.get_Login_name().length() > 0)
		{
			// Runtime permissions apply above API 22; without camera permission it asks for it and
			// does not open Face_Activity in that branch.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
			{
				if(ContextCompat.checkSelfPermission(Activity_Main.main_Activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
				{
					Face_Activity.verifyPermissions_Camera(Activity_Main.main_Activity);
				}else
				{
					mProgressHUD.dismissWithSuccess("正在开启");
					Activity_Main.main_Activity.A_switch(Face_Activity.class);
				}
			}else
			{
				mProgressHUD.dismissWithSuccess("正在开启");
				Activity_Main.main_Activity.A_switch(Face_Activity.class);
			}
		}else
		{
			Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
			Activity_Main.main_Activity.A_switch(Login_Activity.class);
			mProgressHUD.dismissWithFailure("没有登录用户");
		}
	}
	
	/** 缩放图片大小
	 * @param float sf_w	宽按源图比例
	 * @param float sf_h	高按源图比例
	 * @return
	 */
	public static Bitmap bmp_sf(Bitmap bmp,float sf_w,float sf_h)
	{
		// Factors of exactly 1 return the same instance with no copy; otherwise a new filtered
		// bitmap is made. Example: 200x100 with 0.5, 0.5 gives 100x50.
		if(sf_w != 1||sf_h != 1)
		{
			Matrix matrix = new Matrix();
			matrix.postScale(sf_w, sf_h);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}
		return bmp;
	}
	
	/** 缩放图片大小
	 * @param float width	宽
	 * @param float height	高
	 * @return
	 */
	public static Bitmap bmp_sf(Bitmap bmp,int w,int h)
	{
		// Factors come from the target size. Example: a 50x50 bitmap to 200x100 gives 4 and 2; a
		// bitmap already 200x100 gives 1 and 1 and is returned unchanged.
		float sf_w = (float)w/bmp.getWidth();
		float sf_h = (float)h/bmp.getHeight();
		if(sf_w != 1||sf_h != 1)
		{
			Matrix matrix = new Matrix();
			matrix.postScale(sf_w, sf_h);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}
		return bmp;
	}
	
	/** 支付
	 * @param module_name 模块名称
	 * 				审核认证		人脸审核
	 * 				工作人员登记
	 * 				工作人员审核
	 * 				公安验证身份
	 * 				自助登记
	 * 				身份证认证
	 * @param pay 支付成功后回调	Pay_adopt不能为空
	 */
	public static void pay(String module_name,Activity_pay.Pay_adopt pay)
	{
		MyLog.i("支付","module_name:"+module_name);
		// Without a login nothing is paid and the callback is never called; the user is sent to
		// login.
		if(Activity_Main.MG.get_Login_name().length()>0)
		{
			// When pay_module_b(module_name) is true, the callback is handed to Activity_pay;
			// otherwise it is called at once with true, before pay returns.
			if(Activity_Main.MG.get_CSI_data().pay_module_b(module_name))
			{
				pay_Jump(module_name,pay);
				Toast.makeText(Activity_Main.main_Activity, "人员没有支付", Toast.LENGTH_SHORT).show();
			}else
			{//人员无需支付
				pay.adopt(true);
			}
		}else
		{
			Toast.makeText(Activity_Main.main_Activity, "没有登录用户", Toast.LENGTH_SHORT).show();
			Activity_Main.main_Activity.A_switch(Login_Activity.class);
		}
	}
	
	/** 跳转到支付
	 * @param module_name 模块名称
	 * @param pay 支付成功后回调
	 */
	public static void pay_Jump(String module_name,Activity_pay.Pay_adopt pay)
	{
		// Static fields hold the pending module and callback, so a second pay_Jump replaces the
		// first one's callback.
		Activity_pay.pay_module_name = module_name;
		Activity_pay.pay_adopt = pay;
		Activity_Main.main_Activity.A_switch(Activity_pay.class);
	}
	
	/** 从资源读取图片
	 * 先从缓存文件读取,如没有，则从apk的res/mipmap文件夹读取
	 * @param imagename	mipmap文件夹下的文件名称(不含后缀)
	 * @return
	 */
	public static Bitmap getButtonImage(String imagename)
	{
		// Looks first for a cached "<name>.jpg" in an image folder under the XML path; if that
		// fails, it loads the mipmap resource with that name from this package.
		String imagepath = FileUtils.getXmlPath(Activity_Main.main_Activity) + StringEncryptionUtils.JM(Activity_Main.MG.get_type_two_Service_port())
				   + "image/";
		Bitmap bitmap = ImageUtils.getImageBitmap(imagepath + imagename + ".jpg");
		if (bitmap == null)
		{
			// A name with no matching resource resolves to id 0.
			int resId = Activity_Main.main_Activity.getResources().getIdentifier(
					imagename, "mipmap",
					"com.daldevik.rcsfrz");
			bitmap = BitmapFactory.decodeResource(Activity_Main.main_Activity.getResources(),
					resId);
		}
		return bitmap;
	}

	/**
	 * Callback for get_user_state_Check, called after a successful reply has been parsed.
	 */
	public interface state_Check_adopt{
		/** 核查通过处理
		 * 
		 */
		void adopt();
	}
	
	/** 发送请求核查人员状态(拍照核查请求之前执行)
	 * @param Check_adopt
	 */
	public static void get_user_state_Check(Activity activity,state_Check_adopt Check_adopt)
	{
		// Builds the request body from the account name and the login name, sent as the jsondata
		// parameter.
		xml_utils xml_u = new xml_utils("verify_cycle", Activity_Main.MG.get_ACCOUNT_name());
		xml_u.no_add("ACCOUNT", Activity_Main.MG.get_ACCOUNT_name());
		xml_u.no_add("ICCARD", Activity_Main.MG.get_Login_name());
		
		// A TreeMap keeps the parameters sorted by key.
		SortedMap<String, String> param_c = new TreeMap<String, String>();
		
		param_c.put("action", "interface");
		param_c.put("obname", "invoke");
		param_c.put("jsondata",xml_u.get_String());
		String web_path = Activity_Main.MG.get_type_two_Service_port()+"/api/Interfaces/Interface";
		Utils_WebAPI webapi = new Utils_WebAPI();
		webapi.WebAPI_Request(activity, web_path, param_c, new Utils_WebAPI.Return_result() {
			@Override
			public void result(String result)
			{
				// A null result is treated as a connection timeout and shown in a dialog.
				if (result != null) {
					BaseDto bsedto = JsonUtils.GetObject(result,
							BaseDto.class);
					// A reply that is not valid JSON becomes code 700 with the raw text as Msg, so
					// it ends in the failure dialog.
					if (bsedto == null) {
						bsedto = new BaseDto();
						bsedto.Code = 700;
						bsedto.Msg = result;
					}

					if (bsedto.Code == 200) {
						try {
							String jsondata = JsonUtils.ToJSon(bsedto.Data);
							// Data is turned back into JSON text and must be at least 10
							// characters long; shorter data such as "[]" calls no callback and
							// shows nothing.
							if (jsondata != null && jsondata != "null"
									&& jsondata.length() >= 10) {

								JSONArray jsonArray;
								jsonArray = new JSONArray(jsondata);
								int max_ja = jsonArray.length();
								if (max_ja > 0) {
									// Each row overwrites register and Check_msg, so the last
									// row's values win.
									for (int i = 0; i < max_ja; i++) {
										JSONObject jsonObject = jsonArray
												.getJSONObject(i);
										// A trailing ".0" is removed so a value such as "1.0"
										// parses as 1.
										Activity_Main.MG.register = Integer
												.parseInt(jsonObject.optString(
														"return_value")
														.replace(".0", ""));
										Activity_Main.MG.Check_msg = jsonObject.optString("return_msg");
									}
									MyLog.i("查询人员核查状态","核查状态:" + Activity_Main.MG.Check_msg + " 登记状态:"
											+ Activity_Main.MG.register);
								}
								// The callback runs even for an empty array, with register and
								// Check_msg left as they were.
								if(Check_adopt!=null)
									Check_adopt.adopt();
							}
						} catch (JSONException e) {
							// A JSON parse failure is logged and shown with the server Msg; the
							// callback is not called.
							MyLog.i("查询人员核查状态",
									"查询人员核查状态失败,解析JSON失败,错误:"
											+ e.getMessage());
							new AlertDialog.Builder(Activity_Main.main_Activity)
							.setTitle("查询人员核查状态失败,解析JSON失败")
							.setMessage(bsedto.Msg)
							.setPositiveButton("确定",null)
							.show();
						}
					} else {
						MyLog.i("查询人员核查状态",
								"查询人员核查状态失败,Code:" + bsedto.Code + "错误内容:"
										+ bsedto.Msg);
						new AlertDialog.Builder(Activity_Main.main_Activity)
						.setTitle("查询人员核查状态失败")
						.setMessage(bsedto.Msg)
						.setPositiveButton("确定",null)
						.show();
					}
				} else {// 无值说明连接超时
					MyLog.i("连接超时", "连接超时.");
					new AlertDialog.Builder(Activity_Main.main_Activity)
					.setTitle("查询人员核查状态失败")
					.setMessage("连接超时,稍后再试")
					.setPositiveButton("确定",null)
					.show();
				}
			}
		});
		
	}
}
