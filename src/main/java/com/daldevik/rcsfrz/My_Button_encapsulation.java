/*
 * Builds a grid of My_Button views inside a given LinearLayout: buttons are sized from the layout
 * width and the fixed row height, checked against the module hide list, and collected in my_b_l.
 * show() then places them in horizontal rows of Per_row buttons and resizes the outer layout to
 * fit. Buttons must all be added before show() is called, because show() reads my_b_l only once.
 * TouchDark is a separate listener that darkens a view's background while it is pressed.
 */
package com.daldevik.rcsfrz;

import android.graphics.ColorMatrixColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class My_Button_encapsulation {
	LinearLayout my_Layout;
	int Per_row=0;
	int Per_row_height=0;
	
	/**
	 * Buttons waiting to be placed, in the order they were added; show() places them in this
	 * order.
	 */
	public ArrayList<My_Button> my_b_l=new ArrayList<My_Button>();//声明ArrayList，即集合，
	
	/**
	 * When per_row is zero or negative no field is assigned, so my_Layout stays null and Per_row
	 * stays 0.
	 */
	public My_Button_encapsulation(LinearLayout main_Layout, int per_row,int per_row_height) {
		if(per_row>0){
			this.my_Layout=main_Layout;
			this.Per_row=per_row;
			this.Per_row_height=per_row_height;
		}
	}	
	
	public void add(String bmp_str,String str,int id,int bmp_style, int str_style, int str_Color,int str_size) {
		// Each button gets an equal share of the layout's current width, for example 1080 / 4 =
		// 270 pixels for four per row.
		int W=(my_Layout.getWidth())/Per_row;
		int H=Per_row_height;
		My_Button my_b=new My_Button(bmp_str,str,id,	W,H, bmp_style,str_style,str_Color,str_size);
		add_my_b(my_b);
	}
	
	public void add(My_Button my_b) {
		add_my_b(my_b);
	}
	
	public void add_bmmk(String bmp_str,String str,int id,int bmp_style, int str_style, int str_Color,int str_size,String str_bz) {
		int W=(my_Layout.getWidth())/Per_row;
		int H=Per_row_height;
		My_Button my_bmfw=new My_Button(bmp_str,str,id,	W,H, bmp_style,str_style,str_Color,str_size);
		// Offsets of 10 and 30 dp are converted to pixels for the main text, and 10 and 55 dp for
		// the note text str_bz, which is drawn in color 0x5A5A5A at size 10.
		my_bmfw.set_str_location(Method_General.dip2px(Activity_Main.main_Activity, 10), Method_General.dip2px(Activity_Main.main_Activity, 30));
		my_bmfw.set_aux_str(str_bz, Method_General.dip2px(Activity_Main.main_Activity, 10), Method_General.dip2px(Activity_Main.main_Activity, 55), 0x5A5A5A, 10);
		my_bmfw.set_str_bold();
		add_my_b(my_bmfw);
	}
	
	//加入集合,并进行权限过滤
	public void add_my_b(My_Button my_b){		
		// Filtered-out buttons are silently dropped and never reach show().
		if(filter(my_b.button_ID)){
			my_b_l.add(my_b);
		}
	}
	
	//过滤
	public boolean filter(int button_ID){
		boolean shown=true;
		// When All_modules_b is true every button is kept. Otherwise the ID is compared as a
		// decimal string, so ID 12 is hidden if Modular_hide contains "12".
		if(!Activity_Main.MG.All_modules_b){
			for (int i = 0; i < Activity_Main.MG.Modular_hide.length; i++) {
				if(Activity_Main.MG.Modular_hide[i].equals(button_ID+"")){
					shown= false;
					break;
				}
			}
		}

		return shown;
	}
	
	
	/**
	 * The color matrix adds an offset of -50 to red, green and blue and leaves alpha alone, which
	 * darkens the background. BT_NOT_SELECTED is the identity matrix, which restores it.
	 */
	private final float[] BT_SELECTED = new float[] { 1, 0, 0, 0, -50,
			0, 1, 0, 0, -50, 0, 0, 1, 0, -50, 0, 0, 0, 1, 0 };
	private final float[] BT_NOT_SELECTED = new float[] { 1, 0, 0, 0, 0,
			0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 };

	public final View.OnTouchListener TouchDark = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.getBackground().setColorFilter( new ColorMatrixColorFilter(BT_SELECTED));
				v.setBackgroundDrawable(v.getBackground());
			} else if (event.getAction() == MotionEvent.ACTION_UP) {				
				v.getBackground().setColorFilter(new ColorMatrixColorFilter(BT_NOT_SELECTED));
				v.setBackgroundDrawable(v.getBackground());
			}
			// Returning false leaves the event unconsumed, so click handling on the view still
			// runs.
			return false;
		}
	};
	
	//显示
	public void show(){
		int Per_row_n=0;
		LinearLayout my_LinearLayout =null;
		for(int i=0;i<my_b_l.size();i++){
			// A new row starts at each multiple of Per_row. With 7 buttons and Per_row 3 the rows
			// hold 3, 3 and 1 buttons, and Per_row_n ends at 3.
			if(i%Per_row==0){
				if(my_LinearLayout !=null){
					this.my_Layout.addView(my_LinearLayout);
					Per_row_n=Per_row_n+1;
				}
				my_LinearLayout =new LinearLayout(Activity_Main.main_Activity);
				my_LinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			}
			my_LinearLayout.addView(my_b_l.get(i));
		}
		
		// The last row, full or partial, is only attached here, after the loop.
		if(my_LinearLayout !=null){
			this.my_Layout.addView(my_LinearLayout);
			Per_row_n=Per_row_n+1;
		}
		
		//动态设置布局的宽和高
		ViewGroup.LayoutParams lp= my_Layout.getLayoutParams();

		lp.width=my_Layout.getWidth();
		//布局宽度未知时取屏幕宽度
		if(my_Layout.getWidth()<=0){
			lp.width=Activity_Main.main_Activity.getWindowManager().getDefaultDisplay().getWidth();
		}

		// Three rows of height 150 give an outer height of 450. With no buttons the height becomes
		// 0.
		lp.height=Per_row_height*Per_row_n;

		my_Layout.setLayoutParams(lp);
	}

}
