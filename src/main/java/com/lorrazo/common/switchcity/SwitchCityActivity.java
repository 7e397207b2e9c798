package com.lorrazo.common.switchcity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.common.BaseActivity;
import com.lorrazo.common.R;

import java.util.List;
import java.util.Map;

/**
 * City switcher screen: a searchable city list grouped by initial letter, with a letter index beside
 * it, driven by CityPicker.
 * Extras: title, cvtId, gResultParam, gResDefProperty, showLocCity, showMars, showExtraCity,
 * addparam*.
 */
public class SwitchCityActivity extends BaseActivity {
    public int cvtId = 610061;
    public boolean showLocationCity = true;
    public Map<String, Integer> alphaIndexer;
    public String[] sections;
    public CityPicker picker = new CityPicker();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_comm_switch_city);
        helper.attach(this);
        listView = (ListView) findViewById(R.id.list_view);
        EditText search = (EditText) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on every edit. Surrounding spaces are trimmed, so " be" filters the same
                // as "be".
                picker.filterCities(s.toString().trim());
            }
        });
        picker.init(this);
        // picker.title is read only after picker.init. When it is null, the default title text is
        // shown.
        helper.titleText.setText(picker.title != null ? picker.title : "选择城市");
    }

    /** Shows the cities, and beside them one letter per group that jumps to its first city. */
    public void showCityList(List<Map<String, String>> cities) {
        // CityAdapter is an inner class of CityPicker, so it is created through this picker.
        listView.setAdapter(picker.new CityAdapter(this, cities));
        LinearLayout letters = (LinearLayout) findViewById(R.id.MyLetterListView01);
        // Clears the old letters, so calling this again does not add a second set.
        letters.removeAllViews();
        for (final String letter : sections) {
            // A null entry in sections gets no letter view.
            if (letter == null)
                continue;
            TextView tv = new TextView(this);
            tv.setText(letter);
            tv.setGravity(Gravity.CENTER);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // alphaIndexer gives the list position of each letter's first city. When the
                    // picker shows a header row, that row takes position 0, so the position moves
                    // down by one: a letter at 5 is selected at 6.
                    listView.setSelection(alphaIndexer.get(letter) + (picker.showHeader() ? 1 : 0));
                }
            });
            letters.addView(tv);
        }
    }

    /** The group letter of a city: its upper-case initial, or "#" when that is not A-Z. */
    public String getAlpha(String str) {
        // A null or blank name falls into the "#" group.
        if (str == null || str.trim().length() == 0)
            return "#";
        // Only ASCII A-Z get their own group. " beijing" gives "B", while "9th" or an accented
        // initial gives "#".
        char c = Character.toUpperCase(str.trim().charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }
}
