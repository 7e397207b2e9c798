/*
 * Turns a package prefix or a class name into loaded Class objects. scanClasses either collects
 * names through listPackage, which reads the class loader's directory and jar resources and falls
 * back to the app's dex file when those give nothing, or takes the name as given. addClassName
 * keeps only the direct top-level classes of the package. Each name is then loaded without
 * initialising it and filtered against base.
 */
package com.lorrazo.ba.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds classes on the app's class path: the classes of a package (name ending with '.') listed
 * from the class loader's resources (directories and jars) or, on a device, from the app's dex
 * file; or one class by its full name.
 */
public class LibLoaderScanner {

    // 包下（pkgPrefix 以 '.' 结尾）所有非抽象的 base 子类
    public static List<Class<?>> findClasses(Context ctx, String pkgPrefix, Class<?> base) {
        return scanClasses(ctx, pkgPrefix, base);
    }

    public static List<Class<?>> scanClasses(Context ctx, String name, Class<?> base) {
        ClassLoader cl = ctx.getClassLoader();
        // The TreeSet drops a name found twice, for example in both a directory and a jar, and
        // returns the result sorted by name.
        TreeSet<String> names = new TreeSet<String>();
        if (name.endsWith(".")) {
            listPackage(ctx, cl, name, names);
        } else {
            names.add(name);
        }
        List<Class<?>> ret = new ArrayList<Class<?>>();
        for (String clsName : names) {
            try {
                Class<?> cls = Class.forName(clsName, false, cl);
                // With base null every loaded class is kept; otherwise base itself and abstract
                // types are left out, and interfaces count as abstract.
                if (base == null || (base.isAssignableFrom(cls) && cls != base && !Modifier.isAbstract(cls.getModifiers())))
                    ret.add(cls);
            } catch (ClassNotFoundException e) {
                // not on the class path
            } catch (LinkageError e) {
                Log.w("LibLoaderScanner", "skip " + clsName + ": " + e);
            }
        }
        return ret;
    }

    private static void listPackage(Context ctx, ClassLoader cl, String pkgPrefix, TreeSet<String> names) {
        String path = pkgPrefix.replace('.', '/');
        try {
            Enumeration<URL> urls = cl.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    // A directory URL lists plain file names such as "B.class", which are joined
                    // to the prefix to give "com.a.B.class".
                    String[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).list();
                    for (String f : files != null ? files : new String[0])
                        addClassName(pkgPrefix + f, pkgPrefix, names);
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); )
                        addClassName(e.nextElement().getName().replace('/', '.'), pkgPrefix, names);
                }
            }
            // The dex file is read only when no resource gave a name; dex entries are already
            // dotted class names, so ".class" is added to reuse the same filter.
            if (names.isEmpty()) {
                // 设备上类在dex文件中
                dalvik.system.DexFile dex = new dalvik.system.DexFile(ctx.getPackageCodePath());
                for (Enumeration<String> e = dex.entries(); e.hasMoreElements(); )
                    addClassName(e.nextElement() + ".class", pkgPrefix, names);
            }
        } catch (Throwable t) {
            Log.w("LibLoaderScanner", "scan " + pkgPrefix + ": " + t);
        }
    }

    // 只取包中直接的顶层类
    private static void addClassName(String fileName, String pkgPrefix, TreeSet<String> names) {
        if (fileName.startsWith(pkgPrefix) && fileName.endsWith(".class")) {
            String cls = fileName.substring(0, fileName.length() - 6);
            // Example with prefix "com.a.": "com.a.B" is kept, while "com.a.B$1" (nested) and
            // "com.a.sub.C" (a '.' after the prefix, so a sub-package) are dropped.
            if (cls.indexOf('$') < 0 && cls.indexOf('.', pkgPrefix.length()) < 0)
                names.add(cls);
        }
    }
}
