/*
 * Holds the emoji catalogue as three arrays matched by index: bracketed text, drawable id and
 * drawable name. It turns that catalogue into pages for the picker and into image spans for text.
 * buildPages pairs each id with its '[text]' token and splits the list into pages of twenty plus a
 * delete cell, which FaceFragment renders as grids. toSpannable scans a string for bracketed
 * tokens, maps each known one to a drawable name through resourceNameMap (filled in the
 * constructor) and covers the token with an ImageSpan. createIconSpan and dpToPx are static and
 * need no instance.
 */
package com.lorrazo.chatface;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceManager {
    /**
     * Face text by index; each entry becomes a '[text]' token. No entry may contain a comma, since
     * buildPages joins id and token with one and toPages splits on it.
     */
    String[] faceTexts = new String[]{"呵呵", "不要这样", "爱你", "呆", "酷", "泪",
            "害羞", "闭嘴", "睡觉", "哭", "不理你", "怒",
            "调皮", "嘻嘻", "惊讶", "伤心", "耍酷", "尴尬",
            "抓狂", "难受", "偷笑", "萌萌哒", "惊", "懒得理你",
            "馋嘴", "困", "吓到", "无奈", "哈哈",
            "大兵", "奋斗", "怒骂", "不知道", "嘘", "晕",
            "很抓狂", "衰", "骷髅", "敲你", "再见", "擦汗",
            "挖鼻屎", "鼓掌", "哼哼", "坏笑", "左哼哼",
            "右哼哼", "无聊", "鄙视", "委屈", "好委屈",
            "奸笑", "嘟嘟", "什么", "可怜", "菜刀", "西瓜",
            "干杯", "篮球", "乒乓球", "咖啡", "米饭", "猪头",
            "玫瑰花", "花枯萎了", "亲亲", "心", "心碎了",
            "蛋糕", "雷电", "炸弹", "剑", "足球", "七星瓢虫",
            "大便", "月亮", "太阳", "礼物", "抱抱", "good", "弱",
            "握手", "耶", "拜托", "来", "拳头", "尾指", "噢耶",
            "不要", "ok", "亲嘴", "飞吻", "开心", "滑倒", "大叫",
            "太开心", "鞠躬", "回头看", "跳绳", "丢手绢",
            "泪崩", "正奔跑", "侧奔跑", "女舞", "男舞", "囍",
            "鞭炮", "灯笼", "打麻将", "话筒", "购物去", "邮件",
            "帅", "庆祝", "蜡烛", "囧", "棒棒糖", "奶瓶",
            "面", "香蕉", "飞机", "汽车", "左火车头", "车厢",
            "右火车头", "白云", "下雨", "钱", "熊猫", "电灯泡",
            "风车", "钟", "雨伞", "气球", "戒指", "沙发", "卷纸",
            "药", "手枪"};

    /**
     * Drawable ids in the same order as faceTexts. Its length drives the loops in the constructor
     * and in buildPages, so faceTexts and faceResourceNames must be at least as long.
     */
    int[] faceIconIds = new int[]{R.drawable.em_001, R.drawable.em_002,
            R.drawable.em_003, R.drawable.em_004, R.drawable.em_005,
            R.drawable.em_006, R.drawable.em_007, R.drawable.em_008,
            R.drawable.em_009, R.drawable.em_010, R.drawable.em_011,
            R.drawable.em_012, R.drawable.em_013, R.drawable.em_014,
            R.drawable.em_015, R.drawable.em_016, R.drawable.em_017,
            R.drawable.em_018, R.drawable.em_019, R.drawable.em_020,
            R.drawable.em_021, R.drawable.em_022, R.drawable.em_023,
            R.drawable.em_024, R.drawable.em_025, R.drawable.em_026,
            R.drawable.em_027, R.drawable.em_028, R.drawable.em_029,
            R.drawable.em_030, R.drawable.em_031, R.drawable.em_032,
            R.drawable.em_033, R.drawable.em_034, R.drawable.em_035,
            R.drawable.em_036, R.drawable.em_037, R.drawable.em_038,
            R.drawable.em_039, R.drawable.em_040, R.drawable.em_041,
            R.drawable.em_042, R.drawable.em_043, R.drawable.em_044,
            R.drawable.em_045, R.drawable.em_046, R.drawable.em_047,
            R.drawable.em_048, R.drawable.em_049, R.drawable.em_050,
            R.drawable.em_051, R.drawable.em_052, R.drawable.em_053,
            R.drawable.em_054, R.drawable.em_055, R.drawable.em_056,
            R.drawable.em_057, R.drawable.em_058, R.drawable.em_059,
            R.drawable.em_060, R.drawable.em_061, R.drawable.em_062,
            R.drawable.em_063, R.drawable.em_064, R.drawable.em_065,
            R.drawable.em_066, R.drawable.em_067, R.drawable.em_068,
            R.drawable.em_069, R.drawable.em_070, R.drawable.em_071,
            R.drawable.em_072, R.drawable.em_073, R.drawable.em_074,
            R.drawable.em_075, R.drawable.em_076, R.drawable.em_077,
            R.drawable.em_078, R.drawable.em_079, R.drawable.em_080,
            R.drawable.em_081, R.drawable.em_082, R.drawable.em_083,
            R.drawable.em_084, R.drawable.em_085, R.drawable.em_086,
            R.drawable.em_087, R.drawable.em_089, R.drawable.em_090,
            R.drawable.em_091, R.drawable.em_092, R.drawable.em_093,
            R.drawable.em_094, R.drawable.em_095, R.drawable.em_096,
            R.drawable.em_097, R.drawable.em_098, R.drawable.em_099,
            R.drawable.em_100, R.drawable.em_101, R.drawable.em_102,
            R.drawable.em_103, R.drawable.em_104, R.drawable.em_105,
            R.drawable.em_106, R.drawable.em_107, R.drawable.em_108,
            R.drawable.em_109, R.drawable.em_110, R.drawable.em_111,
            R.drawable.em_112, R.drawable.em_113, R.drawable.em_114,
            R.drawable.em_115, R.drawable.em_116, R.drawable.em_117,
            R.drawable.em_118, R.drawable.em_119, R.drawable.em_120,
            R.drawable.em_121, R.drawable.em_122, R.drawable.em_123,
            R.drawable.em_124, R.drawable.em_125, R.drawable.em_126,
            R.drawable.em_127, R.drawable.em_128, R.drawable.em_129,
            R.drawable.em_130, R.drawable.em_131, R.drawable.em_132,
            R.drawable.em_133, R.drawable.em_134, R.drawable.em_135,
            R.drawable.em_136, R.drawable.em_137, R.drawable.em_138,
            R.drawable.em_139, R.drawable.em_140};


    /**
     * Faces per page before the delete cell is added, so each finished page has pageSize + 1
     * cells.
     */
    private int pageSize = 20;
    // 表情键值对
    private HashMap<String, String> faceNames = new HashMap<String, String>();
    // 表情map键
    String[] faceResourceNames = new String[]{"em_001",
            "em_002", "em_003", "em_004", "em_005", "em_006",
            "em_007", "em_008", "em_009", "em_010", "em_011",
            "em_012", "em_013", "em_014", "em_015", "em_016",
            "em_017", "em_018", "em_019", "em_020", "em_021",
            "em_022", "em_023", "em_024", "em_025", "em_026",
            "em_027", "em_028", "em_029", "em_030", "em_031",
            "em_032", "em_033", "em_034", "em_035", "em_036",
            "em_037", "em_038", "em_039", "em_040", "em_041",
            "em_042", "em_043", "em_044", "em_045", "em_046",
            "em_047", "em_048", "em_049", "em_050", "em_051",
            "em_052", "em_053", "em_054", "em_055", "em_056",
            "em_057", "em_058", "em_059", "em_060", "em_061",
            "em_062", "em_063", "em_064", "em_065", "em_066",
            "em_067", "em_068", "em_069", "em_070", "em_071",
            "em_072", "em_073", "em_074", "em_075", "em_076",
            "em_077", "em_078", "em_079", "em_080", "em_081",
            "em_082", "em_083", "em_084", "em_085", "em_086",
            "em_087",
            "em_089", "em_090", "em_091", "em_092",
            "em_093", "em_094", "em_095", "em_096", "em_097",
            "em_098", "em_099", "em_100", "em_101", "em_102",
            "em_103", "em_104", "em_105", "em_106", "em_107",
            "em_108", "em_109", "em_110", "em_111", "em_112",
            "em_113", "em_114", "em_115", "em_116", "em_117",
            "em_118", "em_119", "em_120", "em_121", "em_122",
            "em_123", "em_124", "em_125", "em_126", "em_127",
            "em_128", "em_129", "em_130", "em_131", "em_132",
            "em_133", "em_134", "em_135", "em_136", "em_137",
            "em_138", "em_139", "em_140"};
    /**
     * Maps each '[text]' token to its drawable name. It is filled once in the constructor and read
     * by replaceFaces, so a token missing here stays plain text.
     */
    private HashMap<String, String> resourceNameMap = new HashMap<String, String>();
    /**
     * Every face item built by toPages, in catalogue order. buildPage slices pages from it, so
     * toPages must fill it first, and calling buildPages twice on one instance appends the items
     * again.
     */
    private List<FaceItem> faceItems = new ArrayList<>();

    /**
     * Builds the token lookup that toSpannable needs; buildPages does not read it.
     */
    public FaceManager() {
        for (int i = 0; i < faceIconIds.length; i++) {
            resourceNameMap.put("[" + faceTexts[i] + "]", faceResourceNames[i]);
        }
    }

    /**
     * Returns faceString as a SpannableString with each resolvable token covered by an image
     * faceSize dp square. Unresolved tokens stay as text. An exception stops the scan, keeps any
     * spans set so far and is only logged.
     */
    public SpannableString toSpannable(Context context, String faceString, int faceSize) {
        SpannableString sb = new SpannableString(faceString);
        // Matches '[', then one or more characters other than ']', then ']'. So '[]' never
        // matches, and a '[' inside a token counts as part of it: '[a[酷]' matches as one unknown
        // token.
        String key = "\\[[^\\]]+\\]";
        Pattern p = Pattern.compile(key, Pattern.CASE_INSENSITIVE);// 通过正则表达式来生成一个pattern
        try {
            replaceFaces(context, sb, p, 0, faceSize);
        } catch (Exception e) {
            Log.e("dealExpression", e.getMessage());
        }
        return sb;
    }

    /**
     * Wraps the whole text in one span showing drawable id at 30 dp square, aligned to the line
     * bottom. It returns null for null or empty text, so callers must check for that or pass text.
     */
    public static SpannableString createIconSpan(Context context, int id, String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Drawable drawable = context.getResources().getDrawable(id);
        drawable.setBounds(0, 0, dpToPx(context, 30), dpToPx(context, 30));
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        SpannableString sb = new SpannableString(text);
        sb.setSpan(imageSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Uses the same rounding as FaceFragment.dpToPx: dp times density plus 0.5, truncated.
     */
    public static int dpToPx(Context context, final float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 验证表情,递归
     */
    private SpannableString replaceFaces(Context context, SpannableString sb, Pattern p, int start, int faceSize) throws Exception {
        // Each call sets at most one span. A fresh matcher rescans from the beginning and skips
        // matches that start before start. It covers the first resolvable token, recurses from
        // that token's end and then breaks, so recursion depth grows with the number of faces in
        // the text.
        Matcher m = p.matcher(sb);
        while (m.find()) {
            String faceName = m.group();
            if (m.start() < start) {
                continue;
            }
            // Unknown tokens are passed over, and the scan goes on to the next match.
            String faceReName = resourceNameMap.get(faceName);
            if (TextUtils.isEmpty(faceReName)) {
                continue;
            }
            // The drawable is looked up by name at run time; a name with no matching drawable
            // gives 0 and is skipped.
            int resId = context.getResources().getIdentifier(faceReName, "drawable", context.getPackageName());
            if (resId == 0) {
                continue;
            }

            Drawable drawable = context.getResources().getDrawable(resId);
            drawable.setBounds(0, 0, dpToPx(context, faceSize), dpToPx(context, faceSize));
            // 跨度底部应与所在行的底部对齐
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            // For 'a[呵呵]b' the match starts at 1 and the token is 4 characters long, so the span
            // covers 1 to 5 and the next call starts at 5.
            int end = m.start() + faceName.length();
            sb.setSpan(imageSpan, m.start(), end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // There is no recursion when the token ends the text, since nothing can follow it.
            if (end < sb.length()) {
                replaceFaces(context, sb, p, end, faceSize);
            }
            break;
        }
        return sb;
    }

    /**
     * Encodes each face as 'id,[text]' and hands the list to toPages; it also fills faceNames with
     * the same token-to-name pairs as resourceNameMap.
     */
    public List<List<FaceItem>> buildPages() {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < faceIconIds.length; i++) {
            String text = faceIconIds[i] + "," + "[" + faceTexts[i] + "]";
            faceNames.put("[" + faceTexts[i] + "]", faceResourceNames[i]);
            result.add(text);
        }
        return toPages(result);
    }

    /**
     * Returns null if result is null or any parse fails; otherwise it returns the pages in order.
     */
    private List<List<FaceItem>> toPages(List<String> result) {
        List<List<FaceItem>> pages = new ArrayList<>();
        if (result == null)
            return null;

        try {
            for (int i = 0; i < result.size(); i++) {
                String temp = result.get(i);
                String[] items = temp.split(",");
                // Ids of 0 are dropped, so faceItems can end up shorter than the arrays.
                int resid = Integer.parseInt(items[0]);
                if (resid == 0)
                    continue;

                FaceItem item = new FaceItem();
                item.setIconId(resid);
                item.setText(items[1]);
                faceItems.add(item);
            }
            // The integer division happens before 0.1 is added. With 139 faces, 139/20 is 6, plus
            // 0.1 gives 6.1, which rounds up to 7 pages, the last holding the final 19 faces.
            int pageCount = (int) Math.ceil(faceItems.size() / pageSize + 0.1);
            for (int i = 0; i < pageCount; i++) {
                List<FaceItem> page = buildPage(i);
                pages.add(page);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return pages;
    }

    /**
     * Slices one page of up to pageSize faces from faceItems, pads it with blank items and then
     * adds the delete cell. For page 6 of 139 faces, the slice is 120 to 139: 19 faces, one blank,
     * then the delete cell, 21 cells in all.
     */
    private List<FaceItem> buildPage(int page) {
        int begin = pageSize * page;
        int end = begin + pageSize > faceItems.size() ? faceItems.size() : begin + pageSize;
        List<FaceItem> pageFaces = new ArrayList<>();
        pageFaces.addAll(faceItems.subList(begin, end));

        if (pageFaces.size() < pageSize) {
            for (int i = pageFaces.size(); i < pageSize; i++) {
                FaceItem item = new FaceItem();
                pageFaces.add(item);
            }
        }

        // 将删除按钮添加到每一页中
        if (pageFaces.size() == pageSize) {
            FaceItem mFaceItem = new FaceItem();
            mFaceItem.setIconId(R.drawable.face_del_icon);
            pageFaces.add(mFaceItem);
        }
        return pageFaces;
    }

}
