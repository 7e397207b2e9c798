/*
 * Static file helpers with no state. getMimeType maps a name's extension to a coarse type label;
 * sortFiles uses that label for its type order, and filterFiles uses it to keep only wanted kinds.
 * formatSize turns a byte count into a short readable size.
 */
package com.lorrazo.sq_common.selectlist;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileUtils {
    /**
     * 获取文件类型
     */
    public static String getMimeType(String name) {
        String type = "*/*";
        if (name == null || !name.contains(".")) {
            return type;
        }
        name = name.substring(name.lastIndexOf(".") + 1);

        if ("jpg".equalsIgnoreCase(name) || "png".equalsIgnoreCase(name) || "gif".equalsIgnoreCase(name) || "bmp".equalsIgnoreCase(name) || "jpeg".equalsIgnoreCase(name)) {
            type = "image/*";
        } else if ("mp3".equalsIgnoreCase(name) || "m4a".equalsIgnoreCase(name) || "mid".equalsIgnoreCase(name) || "ogg".equalsIgnoreCase(name) || "wav".equalsIgnoreCase(name) || "aac".equalsIgnoreCase(name) || "wma".equalsIgnoreCase(name)) {
            type = "audio/*";
        } else if ("mp4".equalsIgnoreCase(name) || "3gp".equalsIgnoreCase(name) || "avi".equalsIgnoreCase(name) || "rmvb".equalsIgnoreCase(name) || "rm".equalsIgnoreCase(name) || "asf".equalsIgnoreCase(name) || "wmv".equalsIgnoreCase(name) || "mkv".equalsIgnoreCase(name) || "flv".equalsIgnoreCase(name)) {
            type = "video/*";
        } else if ("txt".equalsIgnoreCase(name)) {
            type = "txt/*";
        } else if ("zip".equalsIgnoreCase(name) || "rar".equalsIgnoreCase(name)) {
            type = "zip/*";
        } else if ("docx".equalsIgnoreCase(name) || "doc".equalsIgnoreCase(name)) {
            type = "docx/*";
        } else if ("ppt".equalsIgnoreCase(name) || "pptx".equalsIgnoreCase(name)) {
            type = "ppt/*";
        } else if ("xls".equalsIgnoreCase(name) || "xlsx".equalsIgnoreCase(name)) {
            type = "xls/*";
        } else if ("pdf".equalsIgnoreCase(name)) {
            type = "pdf/*";
        }
        return type;
    }

    /**
     * 根据不同的排序规则排序
     */
    public static void sortFiles(File[] files, String type) {
        // Sorts the array in place; a null or unknown type falls through to the name order at the
        // end.
        Comparator<File> comparator = null;
        if ("type".equals(type)) {
            comparator = new Comparator<File>() {
                public int compare(File file1, File file2) {
                    // Directories come before files; otherwise files are ordered by their type.
                    if (file1.isDirectory() && file2.isFile())
                        return -1;
                    if (file2.isDirectory() && file1.isFile())
                        return 1;
                    return getMimeType(file1.getName()).compareTo(getMimeType(file2.getName()));
                }
            };
        } else if ("size".equals(type)) {
            comparator = new Comparator<File>() {
                public int compare(File file1, File file2) {
                    if (file1.isDirectory() && file2.isFile())
                        return -1;
                    if (file2.isDirectory() && file1.isFile())
                        return 1;
                    // Directories are ordered among themselves by full path ignoring case, rather
                    // than by length.
                    if (file1.isDirectory() && file2.isDirectory())
                        return file1.getPath().compareToIgnoreCase(
                                file2.getPath());

                    long s1 = file1.length();
                    long s2 = file2.length();
                    // Equal sizes or times compare as 0.
                    return Long.compare(s1, s2);
                }
            };
        } else if ("time".equals(type)) {
            comparator = new Comparator<File>() {
                public int compare(File file1, File file2) {
                    // This order alone does not put directories first; everything goes oldest
                    // first by modification time.
                    long s1 = file1.lastModified();
                    long s2 = file2.lastModified();
                    return Long.compare(s1, s2);
                }
            };
        } else {
            comparator = new Comparator<File>() {
                public int compare(File file1, File file2) {
                    if (file1.isDirectory() && file2.isFile())
                        return -1;
                    if (file2.isDirectory() && file1.isFile())
                        return 1;
                    String name1 = file1.getName();
                    String name2 = file2.getName();

                    int compareResult;
                    // When the first letters match ignoring case, the whole names compare
                    // case-sensitively, so Apple sorts before apple because uppercase codes are
                    // lower; otherwise case is ignored, so apple sorts before Banana.
                    if (name1.toLowerCase().charAt(0) == name2.toLowerCase()
                            .charAt(0)) {
                        compareResult = name1.compareTo(name2);
                    } else {
                        compareResult = name1.toLowerCase()
                                .compareTo(name2.toLowerCase());
                    }
                    return compareResult;
                }
            };
        }
        // Any error during the sort, such as a null entry, is printed and swallowed, so callers
        // get no signal and the array keeps whatever order the sort reached.
        try {
            Arrays.sort(files, comparator);
        } catch (Throwable po) {
            po.printStackTrace();
        }
    }

    /**
     * Divides by 1024 per step up to G and shows at most two decimals: 1536 gives 1.5K and 1048576
     * gives 1M, while values above 1024 G stay in G, as in 2048G. Below 1024 the fraction is cut
     * off, so 500.7 gives 500B.
     */
    public static String formatSize(float size) {
        String fileSize;
        DecimalFormat formater = new DecimalFormat("#.##");
        if (size >= 1024) {
            size = size / 1024;
            if (size >= 1024) {
                size = size / 1024;
                if (size >= 1024) {
                    size = size / 1024;
                    fileSize = formater.format(size) + "G";
                } else {
                    fileSize = formater.format(size) + "M";
                }
            } else {
                fileSize = formater.format(size) + "K";
            }
        } else {
            fileSize = (int) size + "B";
        }
        return fileSize;
    }

    /**
     * Keeps every directory and each file whose getMimeType label equals one of types exactly, in
     * input order; with no types only directories remain, and a label passed twice adds each
     * matching file twice.
     */
    public static File[] filterFiles(File[] files, String... types) {
        List<File> temp = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            File item = files[i];
            if (item.isDirectory()) {
                temp.add(item);
            } else {
                String mimeType = getMimeType(item.getName());
                for (int j = 0; j < types.length; j++) {
                    if (mimeType.equals(types[j])) {
                        temp.add(item);
                    }
                }
            }
        }
        File[] rts = new File[temp.size()];
        for (int k = 0; k < temp.size(); k++) {
            rts[k] = temp.get(k);
        }
        return rts;
    }
}
