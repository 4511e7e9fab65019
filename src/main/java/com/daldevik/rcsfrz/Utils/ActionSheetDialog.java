/*
 * Builds a dialog anchored to the bottom of the screen, holding a vertical list of text options
 * with an optional title above them. builder() must run first, because it creates the layout,
 * title and dialog that setTitle, setCancelable, addSheetItem and show all use. Each option closes
 * the dialog and then passes its index to its own listener.
 */
package com.daldevik.rcsfrz.Utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 底部选项菜单: 标题 + 选项列表, 点击选项后关闭并回调(which从1开始)
 */
public class ActionSheetDialog {
    private Context context;
    private Dialog dialog;
    private LinearLayout layout;
    private TextView title;

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The title is hidden until setTitle is called, but it always stays child 0 of the layout.
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 20, 0, 20);
        title.setVisibility(View.GONE);
        layout.addView(title);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // The window is fetched after setContentView, and BOTTOM gravity places the dialog at the
        // foot of the screen.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return this;
    }

    public ActionSheetDialog setTitle(String text) {
        title.setText(text);
        title.setVisibility(View.VISIBLE);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
        // The index is the child count before adding. The title takes slot 0 even when hidden, so
        // the first option gets 1, the second 2, and so on.
        final int which = layout.getChildCount();
        TextView item = new TextView(context);
        item.setText(text);
        item.setTextSize(18);
        item.setTextColor(color.color);
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, 30, 0, 30);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs.
                dialog.dismiss();
                listener.onClick(which);
            }
        });
        layout.addView(item);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public enum SheetItemColor {
        /**
         * ARGB value with full alpha; Blue is the only colour defined.
         */
        Blue(0xff037bff);

        final int color;

        SheetItemColor(int color) {
            this.color = color;
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }
}
