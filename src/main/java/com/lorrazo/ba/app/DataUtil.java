/*
 * Converts the loosely typed values found in parsed JSON, XML, URL text and form data into
 * strings, numbers, booleans, dates and Map/List trees, and adds small id, pixel and file helpers.
 * Each kind of conversion has one core method and many aliases that only delegate to it, so a
 * change to a core method reaches all of its aliases. The JSON side passes through toObject and
 * fromJson, which turn JSON text or org.json objects into LinkedHashMap and ArrayList trees.
 * getMapList and tableRows build on that to turn tables of column names plus value arrays into row
 * maps. The class keeps no state.
 */
package com.lorrazo.ba.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class DataUtil {

    // 对象转字符串，null 仍为 null
    public static String toStr(Object o) {
        // Unlike toText, null stays null, so callers can tell a missing value from an empty one;
        // every alias below keeps that rule.
        return (o == null) ? null : String.valueOf(o);
    }

    public static String asStr(Object o) { return toStr(o); }
    public static String asString(Object o) { return toStr(o); }
    public static String getStr(Object o) { return toStr(o); }
    public static String getString(Object o) { return toStr(o); }
    public static String objToStr(Object o) { return toStr(o); }
    public static String objToString(Object o) { return toStr(o); }
    public static String toStrOrNull(Object o) { return toStr(o); }
    public static String toValueStr(Object o) { return toStr(o); }
    public static String valueToString(Object o) { return toStr(o); }
    public static String getNumberString(Object o) { return toStr(o); }
    public static String intToStr(Object o) { return toStr(o); }
    public static String toIdStr(Object o) { return toStr(o); }
    public static String toNumStr(Object o) { return toStr(o); }
    public static String toParam(Object o) { return toStr(o); }
    public static String toParamStr(Object o) { return toStr(o); }
    public static String toParamValue(Object o) { return toStr(o); }
    public static String toStrValue(Object o) { return toStr(o); }
    public static String valueToStr(Object o) { return toStr(o); }
    public static String toFilePath(Object o) { return toStr(o); }

    // 对象转显示文本，null 转为 ""
    public static String toText(Object o) {
        // Every non-null value goes through String.valueOf, so a Number prints as Java prints it;
        // a Double 12.0 gives "12.0".
        return (o == null) ? "" : String.valueOf(o);
    }

    public static String asText(Object o) { return toText(o); }
    public static String asNonNullString(Object o) { return toText(o); }
    public static String asStringSafe(Object o) { return toText(o); }
    public static String getStringOrEmpty(Object o) { return toText(o); }
    public static String getStringSafe(Object o) { return toText(o); }
    public static String getStringValue(Object o) { return toText(o); }
    public static String getStrOrEmpty(Object o) { return toText(o); }
    public static String getText(Object o) { return toText(o); }
    public static String getValueText(Object o) { return toText(o); }
    public static String objToText(Object o) { return toText(o); }
    public static String toDisplayStr(Object o) { return toText(o); }
    public static String toDisplayString(Object o) { return toText(o); }
    public static String toNonNullStr(Object o) { return toText(o); }
    public static String toPlainString(Object o) { return toText(o); }
    public static String toSafeStr(Object o) { return toText(o); }
    public static String toStringValue(Object o) { return toText(o); }

    public static String objToUrlParam(Object o) {
        try {
            // null becomes "" before encoding, and URLEncoder writes a space as "+". UTF-8 is a
            // charset every Java platform must support, so the wrapped exception is not expected
            // in practice.
            return URLEncoder.encode(toText(o), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    // 整数转换，空值或无法解析时返回 def，"12.0" 按 12 处理
    public static int toInt(Object o, int def) {
        // Number inputs are narrowed by intValue, so 12.9 gives 12 and a Long outside the int
        // range wraps, e.g. 4294967297 gives 1.
        if (o instanceof Number)
            return ((Number) o).intValue();
        String s = (o == null) ? "" : String.valueOf(o).trim();
        try {
            // When the integer parse fails, the text is retried as a double. "12.0" gives 12.0 and
            // then 12, and "3000000000" gives Integer.MAX_VALUE because a double-to-int cast
            // saturates. Text such as "abc", "" or null falls back to def.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return (int) toDouble(s, def);
        }
    }

    public static int toInt(Object o) { return toInt(o, 0); }
    public static int asInt(Object o) { return toInt(o, 0); }
    public static int asInt(Object o, int def) { return toInt(o, def); }
    public static int asIntOrDefault(Object o, int def) { return toInt(o, def); }
    public static int getInt(Object o) { return toInt(o, 0); }
    public static int getInt(Object o, int def) { return toInt(o, def); }
    public static int getIntOrDefault(Object o, int def) { return toInt(o, def); }
    public static int getIntValue(Object o) { return toInt(o, 0); }
    public static int getIntValue(Object o, int def) { return toInt(o, def); }
    public static int objToInt(Object o) { return toInt(o, 0); }
    public static int objToInt(Object o, int def) { return toInt(o, def); }
    public static int parseIdOrDefault(Object o, int def) { return toInt(o, def); }
    public static int parseInt(Object o) { return toInt(o, 0); }
    public static int parseInt(Object o, int def) { return toInt(o, def); }
    public static int parseIntOrDefault(Object o, int def) { return toInt(o, def); }
    public static int toIntDef(Object o, int def) { return toInt(o, def); }
    public static int toIntOr(Object o, int def) { return toInt(o, def); }
    public static int toIntOrDefault(Object o, int def) { return toInt(o, def); }

    public static long toLong(Object o) {
        if (o instanceof Number)
            return ((Number) o).longValue();
        // Same steps as toInt with a fixed default of 0: "12.5" gives 12, and unparsable or null
        // input gives 0.
        String s = (o == null) ? "" : String.valueOf(o).trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return (long) toDouble(s, 0);
        }
    }

    public static long asLong(Object o) { return toLong(o); }
    public static long getLong(Object o) { return toLong(o); }

    public static double toDouble(Object o, double def) {
        if (o instanceof Number)
            return ((Number) o).doubleValue();
        // Non-numbers go through String.valueOf, so null becomes the text "null", fails the parse
        // and returns def like any other unparsable text.
        try {
            return Double.parseDouble(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double toDouble(Object o) { return toDouble(o, 0); }
    public static double getDouble(Object o, double def) { return toDouble(o, def); }
    public static double getDoubleOrDefault(Object o, double def) { return toDouble(o, def); }
    public static double getDoubleValue(Object o, double def) { return toDouble(o, def); }
    public static double objToDouble(Object o) { return toDouble(o, 0); }
    public static double objToDoubleOrDefault(Object o, double def) { return toDouble(o, def); }
    public static double parseDouble(Object o) { return toDouble(o, 0); }
    public static double parseDouble(Object o, double def) { return toDouble(o, def); }

    public static boolean toBoolean(Object o) {
        // Numbers count as true when non-zero, so 0.5 is true. Text is true only for "1", "true"
        // or "yes" in any case, so null, "" or "on" give false.
        if (o instanceof Boolean)
            return (Boolean) o;
        if (o instanceof Number)
            return ((Number) o).doubleValue() != 0;
        String s = toText(o).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    // 数值字符串转为数字，便于排序时按数值比较
    public static Object convert(Object o) {
        // Every number becomes a Double and numeric text is parsed the same way. An Integer 2, a
        // Long 10 and the text "3" thus come back as 2.0, 10.0 and 3.0 and order numerically, not
        // as strings where "10" sorts before "3". Other values come back unchanged.
        if (o instanceof Number)
            return ((Number) o).doubleValue();
        if (o instanceof String) {
            try {
                return Double.parseDouble(((String) o).trim());
            } catch (NumberFormatException e) {
            }
        }
        return o;
    }

    // JSON 文本、JSONObject、JSONArray 转为 Map/List，其它对象原样返回
    private static Object toObject(Object o) {
        if (o instanceof String) {
            // Only trimmed text that starts with { or [ is treated as JSON; other text such as
            // "abc" is returned as the original, untrimmed string.
            String s = ((String) o).trim();
            if (!s.startsWith("{") && !s.startsWith("["))
                return o;
            try {
                // Malformed JSON text yields null instead of an exception, so toMap and toList
                // report it the same way as a value of the wrong type.
                o = new JSONTokener(s).nextValue();
            } catch (JSONException e) {
                return null;
            }
        }
        // Array elements are copied into a new list without being converted themselves.
        if (o instanceof Object[])
            return new ArrayList<Object>(Arrays.asList((Object[]) o));
        return fromJson(o);
    }

    // JSON 中的字符串值保持为字符串，不再解析
    private static Object fromJson(Object v) {
        // JSON null becomes Java null, so the Map/List tree holds plain null where the JSON had
        // null.
        if (v == JSONObject.NULL)
            return null;
        // Objects keep their key order through LinkedHashMap, and nested arrays and objects are
        // converted recursively, element by element.
        if (v instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            jsonToMap((JSONObject) v, m);
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<Object>();
            for (int i = 0; i < a.length(); i++)
                l.add(fromJson(a.opt(i)));
            return l;
        }
        return v;
    }

    public static void jsonToMap(JSONObject src, Map<String, Object> dst) {
        // Entries are added to whatever dst already holds, overwriting equal keys; dst is not
        // cleared first.
        Iterator<String> keys = src.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            dst.put(k, fromJson(src.opt(k)));
        }
    }

    public static void fillJson(JSONObject dst, Map<String, Object> src) throws JSONException {
        // JSONObject.wrap turns nested maps, collections and arrays into JSON values before they
        // are stored.
        for (Map.Entry<String, Object> e : src.entrySet())
            dst.put(e.getKey(), JSONObject.wrap(e.getValue()));
    }

    public static Map toMap(Object o) {
        // Returns null for anything that is not a JSON object: a JSON array, plain text, malformed
        // JSON and null all give null.
        o = toObject(o);
        return (o instanceof Map) ? (Map) o : null;
    }

    public static Map asMap(Object o) { return toMap(o); }
    public static Map objToMap(Object o) { return toMap(o); }
    public static Map toObjMap(Object o) { return toMap(o); }
    public static Map<String, Object> jsonToMap(Object o) { return toMap(o); }
    public static Map<String, Object> parseJson(Object o) { return toMap(o); }
    public static Map<String, Object> parseJsonMap(Object o) { return toMap(o); }
    public static Map<String, Object> parseMap(Object o) { return toMap(o); }
    public static Map<String, Object> strToMap(Object o) { return toMap(o); }

    public static List toList(Object o) {
        // Same as toMap but keeps only lists. JSON array text, a JSONArray, a List or an Object[]
        // gives a list, and everything else gives null.
        o = toObject(o);
        return (o instanceof List) ? (List) o : null;
    }

    public static List toMapList(Object o) { return toList(o); }
    public static List objToMapList(Object o) { return toList(o); }
    public static List getMapList(Object o) { return toList(o); }

    public static String mapToJson(Map map) {
        // A null map stays null instead of becoming "{}".
        return (map == null) ? null : new JSONObject(map).toString();
    }

    public static String encodeMap(Map map) { return mapToJson(map); }
    public static String mapToStr(Map map) { return mapToJson(map); }
    public static String mapToString(Map map) { return mapToJson(map); }
    public static String serializeMap(Map map) { return mapToJson(map); }
    public static String toJson(Map map) { return mapToJson(map); }
    public static String toJsonString(Map map) { return mapToJson(map); }

    public static String getValueOfKey(String text, String key) {
        // For the text {"a":1} and key "a" the result is "1". It is null when the text is not a
        // JSON object, or the key is missing or maps to JSON null.
        Map m = toMap(text);
        return (m == null) ? null : toStr(m.get(key));
    }

    public static Map<String, String> toStringMap(Map<String, Object> src) {
        Map<String, String> ret = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> e : src.entrySet())
            ret.put(e.getKey(), toStr(e.getValue()));
        return ret;
    }

    // "a=1; b=2" 形式的文本按分隔符拆成 Map
    public static Map<String, Object> splitToMap(String s, String sep) {
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        // A null text gives an empty map, never null.
        if (s == null)
            return ret;
        // The separator is quoted, so characters such as "|" or "." split literally. With sep ";"
        // the text "a=1; b=2;c" gives {a=1, b=2}, because "c" has no "=", and an item that starts
        // with "=" is skipped too. Only the first "=" splits, so "k=a=b" maps k to "a=b", and a
        // repeated key keeps its last value.
        for (String item : s.split(Pattern.quote(sep))) {
            int p = item.indexOf('=');
            if (p > 0)
                ret.put(item.substring(0, p).trim(), item.substring(p + 1).trim());
        }
        return ret;
    }

    public static String extractBetween(String s, String start, String end, boolean trim) {
        // The end marker is searched for only after the start marker, so "x[ab]y" with "[" and "]"
        // gives "ab". Null text, a missing start or a missing end all give null.
        int i = (s == null) ? -1 : s.indexOf(start);
        int j = (i < 0) ? -1 : s.indexOf(end, i + start.length());
        if (j < 0)
            return null;
        String r = s.substring(i + start.length(), j);
        return trim ? r.trim() : r;
    }

    /**
     * 列表数据：{"colNameList":[列名...],"itemList":[[值...],...]} 按列名转为行 Map；行本身是 Map 的原样返回。
     * colInfo 为 List 时作为列名，为 String 时先取 data 中该键下的数据；listKey 为空时取 data 本身；
     * listKey 下的值也可以是同样格式的表（或 JSON 文本），如 getMapList(item, null, "附件信息", "附件信息")。
     */
    public static List<Map<String, Object>> getMapList(Map data, Object colInfo, String listKey, String colKey) {
        // A List colInfo supplies the column names directly. A String colInfo instead names the
        // key in data whose value, possibly JSON text, is the table source.
        List cols = (colInfo instanceof List) ? (List) colInfo : null;
        Object src = data;
        if (colInfo instanceof String && data != null)
            src = toObject(data.get(colInfo));
        // With a non-empty listKey the rows come from that key, and colKey is read for column
        // names only when none were given and it differs from listKey. For the loader call
        // (dataMap, null, "itemList", "colNameList"), colNameList ["id","name"] and itemList
        // [[1,"a"]] give [{id=1, name=a}]. When colKey equals listKey, as in the javadoc example,
        // the value under that key must carry its own colNameList.
        if (src instanceof Map && listKey != null && listKey.length() > 0) {
            if (cols == null && colKey != null && !colKey.equals(listKey))
                cols = toList(((Map) src).get(colKey));
            src = ((Map) src).get(listKey);
        }
        return tableRows(src, cols, listKey);
    }

    private static List<Map<String, Object>> tableRows(Object src, List cols, String listKey) {
        // The returned list is always new and never null.
        List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
        // src may still be JSON text here, for example a table stored as a string under listKey.
        src = toObject(src);
        if (src instanceof Map) {
            Map m = (Map) src;
            // A wrapped table such as {"colNameList":[..],"itemList":[..]} is unwrapped, and
            // column names passed in by the caller win over its own colNameList.
            if (m.containsKey("itemList"))
                return tableRows(m.get("itemList"), (cols != null) ? cols : toList(m.get("colNameList")), listKey);
            // Recursing with listKey null stops a value that again contains the same key from
            // being unwrapped a second time.
            if (listKey != null && m.containsKey(listKey))
                return tableRows(m.get(listKey), cols, null);
        }
        // Anything that is still not a list, including null, gives an empty list.
        if (!(src instanceof List))
            return ret;
        for (Object row : (List) src) {
            row = toObject(row);
            // A row that is already a Map is added as that same object, not a copy.
            if (row instanceof Map) {
                ret.add((Map<String, Object>) row);
            } else if (row instanceof List && cols != null) {
                List vals = (List) row;
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                for (int i = 0; i < cols.size() && i < vals.size(); i++)
                    m.put(toStr(cols.get(i)), vals.get(i));
                ret.add(m);
            }
        }
        return ret;
    }

    public static List<Map<String, Object>> extractItemList(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> extractList(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> extractListFromMap(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> extractRows(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> findList(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> getDataList(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> getItemList(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> getList(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> getListFromMap(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> getNestedList(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> getRowList(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> getSubList(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> getTableRows(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> parseList(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> parseTableData(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> queryList(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> tableToList(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> toList(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }
    public static List<Map<String, Object>> toRowList(Map data, Object colInfo, String listKey, String colKey) { return getMapList(data, colInfo, listKey, colKey); }

    // xml 文本转 Map：根元素下每个子元素名对应其文本或子 Map，同名元素合成 List
    public static Map<String, Object> xmlToMap(String xml) {
        try {
            // The text is encoded as UTF-8 bytes before parsing. Any failure, including null input
            // or malformed XML, is rethrown as an unchecked RuntimeException.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
            // The root element's own name and all attributes are dropped; only child elements
            // become keys.
            return xmlElementToMap(root);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Map<String, Object> xmlElementToMap(Element el) {
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        NodeList nodes = el.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Text, comment and other non-element nodes directly under el are skipped.
            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element c = (Element) nodes.item(i);
            // getElementsByTagName("*") matches any descendant element. An element with child
            // elements becomes a nested map and its own loose text is lost, while a leaf gives its
            // text content.
            boolean hasChild = c.getElementsByTagName("*").getLength() > 0;
            Object v = hasChild ? xmlElementToMap(c) : c.getTextContent();
            Object old = ret.get(c.getTagName());
            // The first occurrence of a tag is stored as a plain value and a second one turns it
            // into a list, so <r><a>1</a><a>2</a><b>x</b></r> gives {a=[1, 2], b=x}. A tag seen
            // once is never a list.
            if (old == null) {
                ret.put(c.getTagName(), v);
            } else {
                if (!(old instanceof List)) {
                    old = new ArrayList<Object>(Arrays.asList(old));
                    ret.put(c.getTagName(), old);
                }
                ((List<Object>) old).add(v);
            }
        }
        return ret;
    }

    public static String newSessionId() {
        // Each call, including every alias below, returns a new random 32-character lowercase hex
        // string: a UUID with its dashes removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String createSessionId() { return newSessionId(); }
    public static String generateSessionId() { return newSessionId(); }
    public static String getSessionId() { return newSessionId(); }
    public static String newUniqueKey() { return newSessionId(); }
    public static String uniqueId() { return newSessionId(); }
    public static String uniqueString() { return newSessionId(); }
    public static String newBoundary() { return newSessionId(); }

    public static int dip2px(Context ctx, float dp) {
        // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 instead of the truncated 4.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPx(Context ctx, float dp) { return dip2px(ctx, dp); }
    public static int dp2px(Context ctx, float dp) { return dip2px(ctx, dp); }
    public static int dpToPx(Context ctx, float dp) { return dip2px(ctx, dp); }

    public static String formatDate(Date d, String pattern) {
        // A new SimpleDateFormat is made on each call, using the default locale and time zone.
        return new SimpleDateFormat(pattern).format(d);
    }

    public static String currentTimeText() {
        // parseDate reads this text back through its first pattern, which stops after the seconds,
        // so the milliseconds are lost.
        return formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
    }

    public static Date parseDate(String s) {
        if (s == null)
            return null;
        // Patterns run from most to least detailed, and parse needs only a leading match.
        // Date-and-time text therefore fits the first pattern, while a bare date fails the first
        // two and fits the last. Text that none of them fits gives null.
        for (String p : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
            try {
                return new SimpleDateFormat(p).parse(s.trim());
            } catch (ParseException e) {
            }
        }
        return null;
    }

    public static Date toDate(Object o) {
        // A Date is returned as the same object, and a Number is read as milliseconds since the
        // epoch. Anything else goes through its text, so null gives null.
        if (o instanceof Date)
            return (Date) o;
        if (o instanceof Number)
            return new Date(((Number) o).longValue());
        return parseDate(toStr(o));
    }

    // 确保文件所在目录存在，返回原路径
    public static String checkFilePath(String path) {
        // A bare file name has no parent, so nothing is created. The result of mkdirs is not
        // checked, so the same path string comes back whether or not the directory could be made.
        File dir = new File(path).getParentFile();
        if (dir != null && !dir.exists())
            dir.mkdirs();
        return path;
    }

    public static String ensureFilePath(String path) { return checkFilePath(path); }
    public static String prepareFilePath(String path) { return checkFilePath(path); }
    public static String preparePath(String path) { return checkFilePath(path); }
    public static String resolvePath(String path) { return checkFilePath(path); }

    // 删除目录下的所有文件，目录本身保留
    public static void clearDir(String dir) {
        // A null path, a missing path or a plain file gives a null listing, and the method returns
        // without doing anything.
        File[] files = (dir == null) ? null : new File(dir).listFiles();
        if (files == null)
            return;
        for (File f : files) {
            // Subdirectories are emptied first because File.delete removes only an empty
            // directory. Failed deletes are ignored.
            if (f.isDirectory())
                clearDir(f.getPath());
            f.delete();
        }
    }
}
