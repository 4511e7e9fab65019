// Stand-in for the EasySideBar city picker screen: a plain list of the cities it is given, under
// its index items (the first one heads the located city, the second the hot cities), then the rest
// of the city list. The index items beside the list jump to their part. Choosing a city returns its
// name in extra "selected"; a located city that is empty is shown and returned as "空".
package com.esaysidebar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * onCreate builds rows once, in this order: the first index item's heading row (its position is
 * recorded in headers), the located city, the second heading, the hot cities, then each city not
 * already among the hot cities. Heading rows cannot be chosen and are drawn bold in the index
 * colour, which is blue by default. Only as many index entries appear beside the list as there are
 * heading rows, so index items past the second get no entry.
 */
public class EasySideBarActivity extends Activity {
    static final String TITLE = "title";
    static final String INDEX_COLOR = "indexColor";
    static final String HOT_CITIES = "hotCities";
    static final String INDEX_ITEMS = "indexItems";
    static final String LOCATION_CITY = "locationCity";
    static final String CITIES = "cities";

    private final ArrayList<String> rows = new ArrayList<>();
    private final ArrayList<Integer> headers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        final int indexColor = in.getIntExtra(INDEX_COLOR, Color.BLUE);
        String[] indexItems = in.getStringArrayExtra(INDEX_ITEMS);
        if (indexItems == null) {
            indexItems = new String[0];
        }
        String location = in.getStringExtra(LOCATION_CITY);
        ArrayList<String> hot = in.getStringArrayListExtra(HOT_CITIES);
        String[] cities = in.getStringArrayExtra(CITIES);

        if (indexItems.length > 0) {
            headers.add(rows.size());
            rows.add(indexItems[0]);
        }
        rows.add(location == null || location.length() == 0 ? "空" : location);
        if (indexItems.length > 1) {
            headers.add(rows.size());
            rows.add(indexItems[1]);
        }
        if (hot != null) {
            rows.addAll(hot);
        }
        if (cities != null) {
            for (String city : cities) {
                if (hot == null || !hot.contains(city)) {
                    rows.add(city);
                }
            }
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(in.getStringExtra(TITLE));
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 24, 0, 24);
        root.addView(title);

        LinearLayout body = new LinearLayout(this);
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        final ListView list = new ListView(this);
        body.addView(list, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        LinearLayout index = new LinearLayout(this);
        index.setOrientation(LinearLayout.VERTICAL);
        body.addView(index, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < indexItems.length && i < headers.size(); i++) {
            final int header = headers.get(i);
            TextView item = new TextView(this);
            item.setText(indexItems[i]);
            item.setTextColor(indexColor);
            item.setPadding(16, 16, 16, 16);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    list.setSelection(header);
                }
            });
            index.addView(item);
        }

        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows) {
            @Override
            public boolean isEnabled(int position) {
                return !headers.contains(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, null, parent);
                if (headers.contains(position)) {
                    view.setTextColor(indexColor);
                    view.setTypeface(Typeface.DEFAULT_BOLD);
                }
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("selected", rows.get(position)));
                finish();
            }
        });
        setContentView(root);
    }
}
