// Stand-in for EasySideBarBuilder of the EasySideBar city picker: gathers what the picker lists and
// starts EasySideBarActivity for result on request code 17; the chosen city comes back in the
// result's extra "selected".
package com.esaysidebar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class EasySideBarBuilder {
    private static final int REQUEST_CODE = 17;
    private final Context context;
    private final Intent intent;

    public EasySideBarBuilder(Context context) {
        this.context = context;
        intent = new Intent(context, EasySideBarActivity.class);
    }

    public EasySideBarBuilder setTitle(String title) {
        intent.putExtra(EasySideBarActivity.TITLE, title);
        return this;
    }

    public EasySideBarBuilder setIndexColor(int color) {
        intent.putExtra(EasySideBarActivity.INDEX_COLOR, color);
        return this;
    }

    public EasySideBarBuilder setHotCityList(ArrayList<String> hotCityList) {
        intent.putStringArrayListExtra(EasySideBarActivity.HOT_CITIES, hotCityList);
        return this;
    }

    public EasySideBarBuilder setIndexItems(String[] indexItems) {
        intent.putExtra(EasySideBarActivity.INDEX_ITEMS, indexItems);
        return this;
    }

    public EasySideBarBuilder setLocationCity(String city) {
        intent.putExtra(EasySideBarActivity.LOCATION_CITY, city);
        return this;
    }

    /** How far the pressed index letter bulges out; the plain picker's index does not bulge. */
    public EasySideBarBuilder setMaxOffset(int maxOffset) {
        return this;
    }

    public EasySideBarBuilder setCityList(String[] cityList) {
        intent.putExtra(EasySideBarActivity.CITIES, cityList);
        return this;
    }

    public void start() {
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
    }
}
