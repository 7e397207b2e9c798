/*
 * Checks DataUtil's value conversions, its JSON parsing and writing, and how it turns column-name
 * and row-array tables into lists of row maps. Each case also checks the fallback the helper gives
 * on null, blank, unparsable or absent input. Results are chained through the helpers: parseJson
 * output goes into toMap and toList, and getMapList output goes into toInt.
 */
package com.lorrazo.ba.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataUtilTest {

    @Test
    public void conversionsFallBackOnNullBlankOrBadValues() {
        assertNull(DataUtil.toStr(null));
        assertEquals("", DataUtil.toText(null));
        assertEquals("7", DataUtil.toStr(7));
        // toInt trims spaces and accepts a decimal form, so " 12 " and "12.0" both give 12. The
        // one-argument form gives 0 for null. The two-argument form returns its default for blank
        // or non-numeric text.
        assertEquals(12, DataUtil.toInt(" 12 "));
        assertEquals(12, DataUtil.toInt("12.0"));
        assertEquals(0, DataUtil.toInt(null));
        assertEquals(5, DataUtil.toInt("", 5));
        assertEquals(5, DataUtil.toInt("abc", 5));
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so this checks that toLong does not
        // go through an int.
        assertEquals(3000000000L, DataUtil.toLong("3000000000"));
        assertEquals(2.5, DataUtil.toDouble("2.5"), 0);
        assertEquals(1.5, DataUtil.toDouble("x", 1.5), 0);
        // As asserted, "1" and upper-case "TRUE" count as true, while "0" and null count as false.
        assertTrue(DataUtil.toBoolean("1"));
        assertTrue(DataUtil.toBoolean("TRUE"));
        assertFalse(DataUtil.toBoolean("0"));
        assertFalse(DataUtil.toBoolean(null));
    }

    @Test
    public void jsonTextAndMapsRoundTripWithNesting() {
        // "sub" nests an object and an array, "ext" is a string holding escaped JSON, and "none"
        // is an explicit null. Together they show that objects become maps and lists, while
        // strings and nulls keep their form.
        Map<String, Object> m = DataUtil.parseJson(
                "{\"id\":3,\"sub\":{\"tags\":[\"a\",{\"k\":\"v\"}]},\"ext\":\"{\\\"attId\\\":9}\",\"none\":null}");
        assertEquals(3, DataUtil.toInt(m.get("id")));
        List tags = DataUtil.toList(DataUtil.toMap(m.get("sub")).get("tags"));
        assertEquals("v", DataUtil.toMap(tags.get(1)).get("k"));
        // JSON text held in a string field stays text until asked for
        assertEquals("{\"attId\":9}", m.get("ext"));
        // getValueOfKey parses the text and returns the field as a string, so the number 9 comes
        // back as "9".
        assertEquals("9", DataUtil.getValueOfKey((String) m.get("ext"), "attId"));
        assertTrue(m.containsKey("none"));
        assertNull(m.get("none"));
        // Writing the map with mapToJson and parsing it again gives an equal map, including the
        // key whose value is null.
        assertEquals(m, DataUtil.parseJson(DataUtil.mapToJson(m)));
        // Unparsable text gives null rather than an exception, and toMap(null) is null as well.
        assertNull(DataUtil.parseJson("not json"));
        assertNull(DataUtil.toMap(null));
    }

    @Test
    public void tablesBecomeRowMaps() {
        // colNameList names the columns and itemList holds one array per row. getMapList zips the
        // two, so row [2,"b"] becomes a map with ID 2 and "b" under the second column name.
        Map<String, Object> data = DataUtil.parseJson("{\"colNameList\":[\"ID\",\"标题\"],"
                + "\"itemList\":[[1,\"a\"],[2,\"b\"]],"
                + "\"附件信息\":{\"colNameList\":[\"ID\"],\"itemList\":[[7]]},"
                + "\"团购券\":[{\"ID\":5}]}");
        List<Map<String, Object>> rows = DataUtil.getMapList(data, null, "itemList", "colNameList");
        assertEquals(2, rows.size());
        assertEquals("b", rows.get(1).get("标题"));
        assertEquals(2, DataUtil.toInt(rows.get(1).get("ID")));
        // a key holding its own table, or rows that are already maps
        assertEquals(7, DataUtil.toInt(DataUtil.getList(data, null, "附件信息", "附件信息").get(0).get("ID")));
        assertEquals(5, DataUtil.toInt(DataUtil.queryList(data, null, "团购券", "团购券").get(0).get("ID")));
        // a key holding the table as JSON text
        data.put("附件信息", "{\"colNameList\":[\"ID\"],\"itemList\":[[8]]}");
        assertEquals(8, DataUtil.toInt(DataUtil.getList(data, null, "附件信息", "附件信息").get(0).get("ID")));
        // A missing key, or null data, yields an empty list rather than null, so callers can loop
        // over the result without a null check.
        assertEquals(0, DataUtil.getMapList(data, null, "优惠券", "优惠券").size());
        assertEquals(0, DataUtil.getMapList(null, null, "itemList", "colNameList").size());
    }
}
