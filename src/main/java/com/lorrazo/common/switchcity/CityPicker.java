/*
 * Drives the city-switch screen: init reads the launching intent's extras, configures a
 * CvtDataLoader and loads the city list from cache or the server. The loaded rows get sort hints
 * and optional extra entries, are handed to SwitchCityActivity for display, and may be followed by
 * a device location lookup whose result LocateCallback writes into statusView. CityAdapter renders
 * an optional header row above letter-grouped city rows, and its click listeners route choices to
 * selectCity. selectCity either makes the city the app-wide current city and persists it, or
 * stores it under keys derived from resultKey; both paths finish the activity.
 */
package com.lorrazo.common.switchcity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CvtDataLoader;
import com.lorrazo.ba.util.helpers.PagedLoader;
import com.lorrazo.common.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提供app切换显示项目所在城市的功能代码类
 */
public class CityPicker{
    /**
     * 最新开通的城市
     */
    public static String[] OPEN_CITIES = new String[]{"广州","珠海","南京","苏州","无锡","镇江","南通","连云港","中山","安阳"};
    /**
     * Fetches and caches the city list; init configures it and both loadCityList and
     * CityDataCallback read its rows.
     */
    public CvtDataLoader dataLoader = new CvtDataLoader();
    /**
     * Set by init; almost every other method dereferences it, so init must run before anything
     * else.
     */
    public SwitchCityActivity activity = null;
    /**
     * Rows from the last successful load, annotated in place; selectCity, filterCities and
     * LocateCallback read it, and it stays null until a load succeeds.
     */
    public List<Map<String, String>> cityList = null;
    /**
     * Current location helper; locateCity resets any previous helper before creating a new one,
     * and LocateCallback ignores every result while this is null.
     */
    public PagedLoader locator = null;
    /**
     * Name view of the header row, captured by getView so LocateCallback can write location
     * progress and results into it.
     */
    public TextView statusView;
    /**
     * When non-null, selectCity publishes the pick under this key and leaves the app's current
     * city alone; init turns an empty value into null.
     */
    public String resultKey = null;//支持结果返回用于业务中选择一个城市
    /**
     * Optional extra column name whose row value selectCity also stores under resultKey_<column>;
     * an empty value becomes null.
     */
    public String resultDefProperty = null;
    /**
     * Screen title from the intent; the arrival-city prompt title switches off the open-city gate
     * used by the adapter and click listeners.
     */
    public String title = null;

    /**
     * The CITY_INFO preferences file in which selectCity persists the chosen current city.
     */
    private SharedPreferences prefs;
    private boolean showMars = false;//显示火星和月球
    /**
     * Stays true when the showExtraCity extra is absent, empty or "1"; together with
     * showLocationCity it decides whether a header row is shown.
     */
    public boolean showExtraCity = true;
    /**
     * Reads options from the intent extras, builds the loader's request parameters, then loads the
     * list. With no extras every option keeps its default and only the two fixed parameters are
     * sent.
     */
    public void init(SwitchCityActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("CITY_INFO", 0);

        Bundle params = activity.getIntent().getExtras();
        // Reset before reading extras, so it stays false when the intent has no extras.
        showMars = false;
        if (params != null) {
            title = params.getString("title");
            int cvtId = DataUtil.toInt(params.getString("cvtId"));
            // A cvtId of zero or less leaves the activity's existing cvtId unchanged.
            if (cvtId > 0)
                activity.cvtId = cvtId;
            resultKey = params.getString("gResultParam");
            // Empty strings are normalized to null so every later check only has to test for null.
            if (resultKey != null && resultKey.length() == 0)
                resultKey = null;
            resultDefProperty = params.getString("gResDefProperty");
            if (resultDefProperty != null && resultDefProperty.length() == 0)
                resultDefProperty = null;
            // Location lookup is only ever turned off here: when picking for a result or when
            // showLocCity is "0"; nothing in init turns it on.
            if (resultKey != null || "0".equals(params.getString("showLocCity")))
                activity.showLocationCity = false;
            // Only the exact value "1" enables the two extra entries added by annotateCities.
            showMars = params.getString("showMars") != null && params.getString("showMars").equals("1");
            showExtraCity = params.getString("showExtraCity")==null || params.getString("showExtraCity").length()==0 || "1".equals(params.getString("showExtraCity"));
        }

        //增加一项特殊额外的参数，通知服务端返回演示模式的城市列表
        dataLoader.init(activity, activity.cvtId);

        // Always starts with the demo-mode parameter, so each piece appended below can begin with
        // "&".
        dataLoader.extraParams ="addparam=P_DEMOMODE:${GPARAM[DEMO_MODE]}";
        if (params != null) {
            for (String key : params.keySet()) {
                // Every extra whose key starts with addparam is forwarded as another addparam
                // value; e.g. key addparam1 with value X:1 appends "&addparam=X:1".
                if (key.startsWith("addparam")) {
                    dataLoader.extraParams += "&addparam=" + params.getString(key);
                }
            }
        }
        // The default P_SYSTYPE from the city_sys_type resource is added only when no forwarded
        // parameter already contains the text P_SYSTYPE.
        if (dataLoader.extraParams.indexOf("P_SYSTYPE")<0)
        {
            dataLoader.extraParams += "&addparam=P_SYSTYPE:" + AppUrlManager.getAndroidResourceString(activity, "city_sys_type");
        }

        // Cached lists stay valid for 24 hours: 24 * 3600 * 1000 = 86,400,000 ms.
        dataLoader.cacheExpireTm = 24*3600*1000L;

        // Prefers the cache; on a cache hit the list is displayed before init returns.
        loadCityList(false);
    }

    /**
     * Starts a location lookup only when the app has no location city yet; once one is known the
     * header shows it without locating again.
     */
    final void locateCity() {
        if ((UserApp.getInstance().getLocationCity() == null || "".equals(UserApp
                .getInstance().getLocationCity()))) {
            // Any earlier helper is reset before it is replaced, so only one lookup is active at a
            // time from here.
            if (locator != null)
                locator.reset();
            locator = UserApp.getInstance().createHelper();
            locator.pageNo = 2;
            locator.loading = true;
            PagedLoader.LocationCallback callback = new LocateCallback(this);
            // Results arrive in LocateCallback, which updates statusView and the app's location
            // city.
            locator.startLocation(activity,callback,false);
        }
    }

    /**
     * Used by selectCity when no row matches and no resultKey is set.
     */
    public void showNotOpen(String name) {
        UserApp.showShortToast(activity, "抱歉，" + name + "暂没有开通");
    }

    /**
     * Matches the trimmed name against cityList by NAME or NAME plus the 市 suffix, and also by
     * CITY_CODE when cityCode is non-null; the first match wins. Example: "苏州市" with a null code
     * matches the row whose NAME is 苏州. cityList must already be loaded.
     */
    public void selectCity(String nameFull,String cityCode) {
        // A null name is ignored: nothing is stored and the activity stays open.
        if (nameFull == null)
            return;
        String name = nameFull.trim();
        for (Map<String,String> city : cityList)
        {
            if ((name.equals(city.get("NAME")) || name.equals(city.get("NAME") + "市"))
                    && (cityCode==null||cityCode.equals(city.get("CITY_CODE"))))
            {
                // Without a resultKey the matched row becomes the app-wide current city.
                if (resultKey == null)
                {
                    String cityName = city.get("NAME");
                    String cityCodeTmp = city.get("CITY_CODE");
                    String shortName = city.get("SHORTNAME");
                    String provinceName = city.get("PROVICENAME");
                    // Updates the in-memory app state first, using the row's values rather than
                    // the name the caller passed.
                    UserApp.getInstance().setCityName(cityName);
                    UserApp.getInstance().setCityCode(cityCodeTmp);
                    UserApp.getInstance().setCityGeoInfo(city.get("GEOINFO") );
                    UserApp.getInstance().setShortName(shortName);
                    UserApp.getInstance().setProvinceName(provinceName);
                    UserApp.getInstance().putCityInfo("CUR_PROVICECODE", city.get("PROVICECODE"));


                    // Writes the same six fields to the CITY_INFO preferences, one edit and commit
                    // per key.
                    prefs.edit().putString("cur_city", cityName).commit();
                    prefs.edit().putString("cur_code",cityCodeTmp).commit();
                    prefs.edit().putString("cur_cityGeoInfo", city.get("GEOINFO") ).commit();
                    prefs.edit().putString("cur_shortname", shortName).commit();
                    prefs.edit().putString("cur_provicename", provinceName).commit();
                    prefs.edit().putString("cur_provicecode", city.get("PROVICECODE")).commit();

                    //将AUTOCHECK_LOCATION_CITY设为本次选择的城市名
                    UserApp.getInstance().setAppParam("AUTOCHECK_LOCATION_CITY", cityName);

                    //清空已选的起止城市
                    UserApp.getInstance().putCityObject("PASSTRAN_SEL_START_CITY", "");
                    UserApp.getInstance().putCityObject("PASSTRAN_SEL_START_CITY_ID", "");
                    UserApp.getInstance().putCityObject("PASSTRAN_SEL_START_CITY_CITYCODE", "");
                    UserApp.getInstance().putCityObject("PASSTRAN_SEL_END_CITY", "");
                    UserApp.getInstance().putCityObject("PASSTRAN_SEL_END_CITY_ID", "");
                    UserApp.getInstance().putCityObject("PASSTRAN_SEL_END_CITY_CITYCODE", "");


                    // Ship and airport selections are cleared the same way, each key set to an
                    // empty string rather than removed.
                    UserApp.getInstance().putCityObject("SHIP_SEL_START_CITY", "");
                    UserApp.getInstance().putCityObject("SHIP_SEL_END_CITY","");
                    UserApp.getInstance().putCityObject("SHIP_SEL_START_CITY_CITYCODE", "");
                    UserApp.getInstance().putCityObject("SHIP_SEL_END_CITY_CITYCODE","");


                    UserApp.getInstance().putCityObject("AIRPORT_SEL_START_CITY", "");
                    UserApp.getInstance().putCityObject("AIRPORT_SEL_END_CITY","");
                    UserApp.getInstance().putCityObject("AIRPORT_SEL_START_CITY_CITYCODE", "");
                    UserApp.getInstance().putCityObject("AIRPORT_SEL_END_CITY_CITYCODE","");


                    // Finishes only after all state above has been written.
                    activity.finish();
                }else
                {
                    // Result mode: the pick is published under resultKey plus suffixed keys.
                    // Example: resultKey START gives START, START_CITYCODE, START_SHORTNAME,
                    // START_PROVICENAME, START_PROVICECODE, START_CITYINFO holding the whole row,
                    // and START_ID when the row has an ID.
                    UserApp.getInstance().putCityObject(resultKey, city.get("NAME"));
                    UserApp.getInstance().putCityObject(resultKey+"_CITYCODE", city.get("CITY_CODE"));
                    UserApp.getInstance().putCityObject(resultKey+"_SHORTNAME", city.get("SHORTNAME"));
                    UserApp.getInstance().putCityObject(resultKey+"_PROVICENAME", city.get("PROVICENAME"));
                    UserApp.getInstance().putCityObject(resultKey+"_PROVICECODE", city.get("PROVICECODE"));
                    if (this.resultDefProperty!=null) {
                        // Example: resultDefProperty LETTER also stores START_LETTER with the
                        // row's LETTER value, or null when the row lacks that column.
                        UserApp.getInstance().putCityObject(resultKey + "_" + resultDefProperty, city.get(resultDefProperty));
                    }
                    UserApp.getInstance().putCityObject(resultKey+"_CITYINFO", city);
                    if (city.get("ID")!=null)
                        UserApp.getInstance().putCityObject(resultKey+"_ID", city.get("ID"));
                    activity.finish();
                }
                // Stops at the first match, so with a null cityCode and duplicate names the
                // earlier row is chosen.
                return;
            }
        }
        // No row matched: in result mode the raw name and code are returned anyway, with the
        // untrimmed name also used as the short name; no province, CITYINFO or ID keys are
        // written.
        if (resultKey!=null)
        {
            UserApp.getInstance().putCityObject(resultKey, nameFull);
            UserApp.getInstance().putCityObject(resultKey+"_CITYCODE", cityCode);
            UserApp.getInstance().putCityObject(resultKey+"_SHORTNAME", nameFull);
            activity.finish();
            return;
        }
        // Otherwise the user is only told the city is not open and the activity stays on screen.
        showNotOpen(name);
    }

    /**
     * Without forceReload, a successful tryLoadFromCache is used at once; otherwise, or on a cache
     * miss, the request runs through the loader and CityDataCallback finishes the same steps.
     */
    public void loadCityList(boolean forceReload) {
        if (!forceReload && dataLoader.tryLoadFromCache()) {
            cityList = dataLoader.getCurrentDataListSS();
            // Annotation happens before display so the LETTER and PYCAP overrides and any extra
            // entries are in the shown list.
            annotateCities(cityList);
            activity.showCityList(cityList);

            if (activity.showLocationCity) {
                locateCity();
            }
        }else
        {
            CtDataLoader.OnCtDataEvent callback = new CityDataCallback(this);
            // The callback is registered before the request starts; a new callback object is
            // created for each network load.
            dataLoader.setCtDataEvt(callback);
            dataLoader.loadingMessage = "正在获取列表...";
            // A forced reload calls refreshData; a normal cache miss calls loadData.
            if (forceReload)
                dataLoader.refreshData();
            else
                dataLoader.loadData();
        }
    }

    /**
     * Mutates the rows in place and, when isShowMars is true, appends two entries on each call.
     */
    void annotateCities(List<Map<String, String>> cityList)
    {
        // A null list is left as it is.
        if (cityList==null)
            return;
        //将重庆[CQ]、长沙[CS]、长治[CZ]、长春[CC]、宿州[SZ]、宿迁[SQ]等不按标准全拼排序，增加其多音字区分属性用于排序
        for (Map<String,String> city: cityList)
        {
            // Overrides LETTER and PYCAP for six names whose first character has more than one
            // reading; e.g. 重庆 gets LETTER C and PYCAP CQ, so it groups under C and typing "cq"
            // finds it through filterCities.
            if ("重庆".equals(city.get("NAME")))
            {
                city.put("LETTER", "C");
                city.put("PYCAP","CQ");
            }else if ("长沙".equals(city.get("NAME")))
            {
                city.put("LETTER", "C");
                city.put("PYCAP","CS");
            }else if ("长治".equals(city.get("NAME")))
            {
                city.put("LETTER", "C");
                city.put("PYCAP","CZ");
            }else if ("长春".equals(city.get("NAME")))
            {
                city.put("LETTER", "C");
                city.put("PYCAP","CC");
            }else if ("宿州".equals(city.get("NAME")))
            {
                city.put("LETTER", "S");
                city.put("PYCAP","SZ");
            }else if ("宿迁".equals(city.get("NAME")))
            {
                city.put("LETTER", "S");
                city.put("PYCAP","SQ");
            }
        }
        //添加火星与月球，分别用H与Y筛选，放在列表最后
        if (isShowMars()) {
            // The two entries are ordinary rows, so selectCity stores MARS or MOON as the city
            // code; they have no province or GEOINFO keys, so those lookups give null.
            Map<String, String> mars = new HashMap<String, String>();
            mars.put("NAME", "火星");
            mars.put("LETTER", "H");
            mars.put("PYCAP", "HX");
            mars.put("CITY_CODE", "MARS");
            mars.put("SHORTNAME","火星");
            cityList.add(mars);

            Map<String, String> moon = new HashMap<String, String>();
            moon.put("NAME", "月球");
            moon.put("LETTER", "Y");
            moon.put("PYCAP", "YQ");
            moon.put("CITY_CODE", "MOON");
            moon.put("SHORTNAME","月球");
            cityList.add(moon);
        }
    }

    /**
     * Shows a subset without changing cityList; a null or empty filter shows the full list again.
     */
    public void filterCities(String filter) {
        if (cityList == null)
            return;
        if (filter != null && filter.length() > 0)
        {
            // Uppercased so matching ignores case: NAME and PYCAP match by prefix, ENNAME only as
            // the whole string. Example: "s" becomes "S" and matches PYCAP SZ and SQ.
            filter = filter.toUpperCase();
            List<Map<String,String>> newList = new ArrayList<Map<String,String>>();
            for(Map<String,String> city : cityList)
            {
                // Null rows are skipped rather than shown.
                if (city!=null){
                    if (city.get("NAME")!=null && city.get("NAME").toUpperCase().startsWith(filter))
                        newList.add(city);
                    else if (city.get("PYCAP")!=null && city.get("PYCAP").toUpperCase().startsWith(filter))
                        newList.add(city);
                    else if (city.get("ENNAME")!=null && city.get("ENNAME").toUpperCase().equals(filter))
                        newList.add(city);
                }
            }
            activity.showCityList(newList);
        }else
            activity.showCityList(cityList);
    }

    public boolean isShowMars() {
        return showMars;
    }

    /****
     * 确认城市是否已经开通
     */
    public boolean isOpenCity(String city) {

        // A null or empty OPEN_CITIES switches the gate off and treats every city as open.
        if (OPEN_CITIES==null || OPEN_CITIES.length==0)
            return true;

        for (String c: OPEN_CITIES) {
            // Exact match only: a name with the 市 suffix or extra spaces counts as not open, and a
            // null name gives false.
            if (c.equals(city)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when a header row sits above the cities, showing either the location city or the
     * current city; CityAdapter shifts every city position by one in that case.
     */
    public boolean showHeader()
    {
        return activity.showLocationCity || showExtraCity;
    }

    /**
     * The constructor builds the activity's letter index; rows are then rendered as an optional
     * header at position 0 followed by the cities.
     */
    public class CityAdapter extends BaseAdapter {
        /**
         * The enclosing picker, which the click listeners reach through this field.
         */
        CityPicker owner = CityPicker.this;
        private LayoutInflater inflater;
        private List<Map<String, String>> cities;
        /**
         * The context passed in must be a SwitchCityActivity; the constructor casts it and writes
         * its index fields.
         */
        SwitchCityActivity activity;

        public CityAdapter(Context context, List<Map<String, String>> cities) {
            this.inflater = LayoutInflater.from(context);
            this.cities = cities;
            this.activity = (SwitchCityActivity) context;

            // Rebuilds the section index: the first list index of each letter group is recorded,
            // and sections is sized to the list with the gaps left null. If getAlpha returns A, A,
            // B for the first rows, alphaIndexer gets A→0 and B→2 and sections begins [A, null,
            // B]. Indexes are positions in cities, without the header offset.
            activity.alphaIndexer = new HashMap<String, Integer>();
            activity.sections = new String[cities.size()];
            for (int i = 0; i < cities.size(); i++) {

                String currentChar = cities.get(i).get("LETTER");
                String currentStr = activity.getAlpha(currentChar);
                // The first row is compared with a single space, so it starts a new group unless
                // getAlpha itself returns a space.
                String previewStr = (i - 1) >= 0 ? activity.getAlpha(cities.get(i - 1).get("LETTER"))
                        : " ";
                if (!previewStr.equals(currentStr)) {
                    String name = activity.getAlpha(currentChar);
                    activity.alphaIndexer.put(name, i);
                    activity.sections[i] = name;
                }
            }
        }

        @Override
        public int getCount() {
            // One extra row for the header when showHeader is true.
            return showHeader() ? cities.size() + 1 : cities.size();
        }

        @Override
        public Object getItem(int position) {
            return cities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return showHeader() ? position + 1 : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // View-holder recycling: child views are looked up once when inflated, then taken from
            // the tag on reuse.
            if (convertView == null) {
                convertView = inflater.inflate(
                        com.lorrazo.common.R.layout.act_comm_switch_city_item, null);
                viewHolder = new ViewHolder();
                viewHolder.letterView = (TextView) convertView.findViewById(R.id.letter);
                viewHolder.cityNameView = (TextView) convertView.findViewById(R.id.city_name);
                viewHolder.container = (RelativeLayout) convertView.findViewById(R.id.relative);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Header row: shows the location city when location is enabled, otherwise the current
            // city, and in both cases registers its name view as statusView.
            if (position == 0 && showHeader()) {
                viewHolder.letterView.setVisibility(View.VISIBLE);
                if (owner.activity.showLocationCity) {
                    viewHolder.letterView.setText("定位城市");
                    // Until a location city is known the row shows a placeholder; LocateCallback
                    // later writes the result into this view through statusView.
                    if (!"".equals(UserApp.getInstance().getLocationCity())
                            && UserApp.getInstance().getLocationCity() != null) {
                        //未开通的城市显示为灰色
                        if (String.valueOf(owner.activity.cvtId).equals("610061") && !"选择到达城市".equals(owner.title)) {
                            if (owner.isOpenCity(UserApp.getInstance().getLocationCity())) {
                                viewHolder.cityNameView.setTextColor(Color.BLACK);
                            } else {
                                viewHolder.cityNameView.setTextColor(Color.GRAY);
                            }
                        }else {
                            viewHolder.cityNameView.setTextColor(Color.BLACK);
                        }
                        viewHolder.cityNameView.setText(UserApp.getInstance().getLocationCity());
                    }else
                        viewHolder.cityNameView.setText("正在定位城市...");
                    // The click selects the located city only once one is known; see
                    // LocateItemClickListener.
                    viewHolder.container.setOnClickListener(new LocateItemClickListener(this));
                }else {
                    viewHolder.letterView.setText("当前城市");

                    if (String.valueOf(owner.activity.cvtId).equals("610061") && !"选择到达城市".equals(owner.title)) {
                        if (owner.isOpenCity(UserApp.getInstance().getCityName())) {
                                viewHolder.cityNameView.setTextColor(Color.BLACK);
                            } else {
                                viewHolder.cityNameView.setTextColor(Color.GRAY);
                            }
                        }else {
                            viewHolder.cityNameView.setTextColor(Color.BLACK);
                        }
                    viewHolder.cityNameView.setText(UserApp.getInstance().getCityName());
                    viewHolder.container.setOnClickListener(new CurrentCityClickListener(this));
                }
                // Re-registered on each bind of the header, so location updates go to the most
                // recently bound header view.
                owner.statusView = viewHolder.cityNameView;
            } else {
                if (owner.showHeader()) {
                    // Converts the adapter position to a list index: with a header, position 1 is
                    // cities[0].
                    position--;
                }
                final Map cityInfo = cities.get(position);
                viewHolder.cityNameView.setText((String) cityInfo.get("NAME"));

                //判断该城市是否开通
                if (String.valueOf(owner.activity.cvtId).equals("610061") && !"选择到达城市".equals(owner.title)) {
                    if (owner.isOpenCity((String) cityInfo.get("NAME"))) {
                        viewHolder.cityNameView.setTextColor(Color.BLACK);
                    } else {
                        viewHolder.cityNameView.setTextColor(Color.GRAY);
                    }
                }else {
                    viewHolder.cityNameView.setTextColor(Color.BLACK);
                }

                // The letter heading appears only on the first row of each group, by comparing
                // with the previous row's getAlpha value; recycled views need the explicit GONE
                // below.
                String currentStr = activity.getAlpha((String) cityInfo.get("LETTER"));

                String previewStr = (position - 1) >= 0 ? activity
                        .getAlpha((String) cities.get(position - 1).get("LETTER"))
                        : " ";
                if (!previewStr.equals(currentStr)) {
                    viewHolder.letterView.setVisibility(View.VISIBLE);
                    viewHolder.letterView.setText(currentStr);
                } else {
                    viewHolder.letterView.setVisibility(View.GONE);
                }
                // A new listener per bind captures this row's data, so a recycled view never keeps
                // the previous row's city.
                viewHolder.container.setOnClickListener(new CityItemClickListener(this, cityInfo));
            }

            return convertView;
        }

        /**
         * Child views of one row layout, kept in the row's tag.
         */
        public class ViewHolder {
            RelativeLayout container;
            TextView letterView;
            TextView cityNameView;
        }
    }
}
