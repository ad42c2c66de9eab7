/*
 * Static helpers for an Android app: parsing chat-style HTML that embeds numbered gif images,
 * measuring the screen and network, toggling the soft keyboard, converting comma-separated integer
 * lists, and clearing browser and WebView caches. The gif number from getPrefixName links the
 * parts. setNames uses it to fill the shared names and namesMap collections. getSpanText uses it
 * to pick a local drawable, and getSpanHighText builds on getSpanText to colour keyword matches.
 * Apart from the two static collections, each method keeps no state between calls. The timer
 * helpers run their work on a new Timer thread after the delay.
 */
package org.app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CacheManager;

import com.javgame.simplehall.support.NoLineClickSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tools {
    /**
     * Shared across the whole process and refilled by each setNames call; holds one rebuilt img
     * tag per gif image found, duplicates included.
     */
    final private static List<String> names = new ArrayList<String>();
    /**
     * Maps each rebuilt img tag to its gif number as a string; a repeated tag overwrites its
     * earlier entry.
     */
    final private static Map<String, String> namesMap = new HashMap<String, String>();

    /**
     * Returns the live map, so a later setNames call clears and refills what the caller holds.
     */
    public static Map<String, String> getNamesmap() {
        return namesMap;
    }

    public static List<String> getNames() {
        return names;
    }

    /**
     * Clears both collections first, so they describe only the latest content. Html.fromHtml is
     * called only for its ImageGetter callbacks, and its result is discarded.
     */
    public static void setNames(String content) {
        names.clear();
        namesMap.clear();
        Html.ImageGetter imgGetter = new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {
                Drawable drawable = null;
                if (source != null && source.endsWith(".gif")) {
                    // The tag is rebuilt from the src value, not copied from the input. Any other
                    // attributes or spacing in the original tag are lost.
                    String path = "<img src=\"" + source + "\"/>";
                    names.add(path);
                    // getPrefixName adds one, so subtracting one gives back the parsed number:
                    // "face/12.gif" gives 13, stored as "12". An unparsable name gives 1, stored
                    // as "0".
                    namesMap.put(path, getPrefixName(source) - 1 + "");
                }
                // Always null: no image is drawn, because only the side effects above matter.
                return drawable;
            }
        };
        Html.fromHtml(content, imgGetter, null);

    }


    /**
     * A new Timer is created on each call, and the task runs on that timer's thread after the
     * delay, then ends the timer and its thread. toggleSoftInput shows the keyboard when it is
     * hidden and hides it when it is shown.
     */
    public static void showSoftKeyboard(final Context context, long delay) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, delay);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @SuppressWarnings("deprecation")
    public static int[] getScreenSize(Activity context) {
        WindowManager wm = context.getWindowManager();
        Display display = wm.getDefaultDisplay();
        // Width and height follow the current orientation, so the pair swaps when the device
        // rotates.
        int height = display.getHeight();
        int width = display.getWidth();
        int screenWH[] = {width, height};
        return screenWH;
    }

    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Activity context) {
        WindowManager wm = context.getWindowManager();
        Display display = wm.getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();
        // Takes the larger side, so the value does not depend on orientation; getScreenWidth takes
        // the smaller.
        return height > width ? height : width;
    }

    public static float getDensity(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        dm = context.getApplicationContext().getResources().getDisplayMetrics();
        return dm.density;
    }

    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Activity context) {
        WindowManager wm = context.getWindowManager();
        Display display = wm.getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();
        return width < height ? width : height;
    }

    /**
     * An instance method, unlike most here, so callers need a Tools object.
     */
    public String getNetworkType(Activity mActivity) {
        ConnectivityManager connectMgr = (ConnectivityManager) mActivity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // A device without wifi or without a mobile radio has no NetworkInfo for it: that counts as
        // not connected.
        NetworkInfo info = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State state = info == null ? null : info.getState();
        if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
            // wifi联网
            return "wifi";
        } else {
            info = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            state = info == null ? null : info.getState();
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                // 移动网络联网
                TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);// 获取网络服务
                // Only reached when the mobile network is connected or connecting; CDMA is grouped
                // with the 2G types.
                switch (telephonyManager.getNetworkType()){
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return "2G";

                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return "3G";
                }
                // other mobile network types are not classified
                return null;
            }

        }
        return "none";
    }

    public boolean checkNetworkAvailable(Activity mActivity) {
        ConnectivityManager connectivity = (ConnectivityManager) mActivity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for the active network twice; it is null when no network is active, which returns
        // false.
        return connectivity.getActiveNetworkInfo() != null
                && connectivity.getActiveNetworkInfo().isAvailable();
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    public static Spannable getSpanText(final Context context, String txt, boolean isunderline, boolean setLinkColor) {
        Html.ImageGetter imgGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable drawable = null;
                if (source != null && source.endsWith(".gif")) {
                    LogUtil.d("source contains gif ", source);
                    // The gif is shown from a bundled drawable found by its number, not loaded
                    // from the src path.
                    drawable = getFromDrawable(context, source);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                } else {
                    // Non-gif images become a transparent drawable with zero bounds, so they take
                    // no space in the text.
                    drawable = new ColorDrawable(0x00FFFFFF);
                    drawable.setBounds(0, 0, 0, 0);
                }

                return drawable;
            }
        };
        // The cast needs fromHtml to return a Spannable object, because spans are removed and
        // added below.
        Spannable spanable = (Spannable) Html.fromHtml(txt, imgGetter, null);
        URLSpan[] urls = spanable.getSpans(0, spanable.length(), URLSpan.class);
        for (URLSpan span : urls) {
            // Start and end are read before removeSpan, because a detached span no longer reports
            // its position.
            int start = spanable.getSpanStart(span);
            int end = spanable.getSpanEnd(span);
            spanable.removeSpan(span);
            // Each link keeps its URL and exact text range but is replaced by a NoLineClickSpan
            // with flags 0.
            spanable.setSpan(setLinkColor ? new NoLineClickSpan(context, span.getURL(), isunderline, true)
                    : new NoLineClickSpan(context, span.getURL(), isunderline), start, end, 0);
        }

        return spanable;
    }

    public static String encodeHtml(String str) {
        // "&" is escaped first, so the "&" inside entities added later is not escaped again: "a<b"
        // gives "a&lt;b", not "a&amp;lt;b".
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "<br>");
    }

    public static String decodeHtml(String str) {
        // &amp; is decoded last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
        return str.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ")
                .replace("<br>", "\n").replace("&amp;", "&");
    }

    /**
     * 根据gif文件名中的数字取本地的drawable/f资源，找不到时使用drawable/f1
     */
    private static Drawable getFromDrawable(Context context, String source) {
        Drawable drawable = null;
        String realPrefix = getPrefixName(source) + "";
        // The name uses getPrefixName's value, which is the gif number plus one: "img/3.gif" looks
        // up drawable/f4. getIdentifier returns 0 when no such resource exists.
        int id = context.getResources().getIdentifier("drawable/f" + realPrefix, null, context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier("drawable/f1", null, context.getPackageName());
            drawable = context.getResources().getDrawable(id);
        } else {
            drawable = context.getResources().getDrawable(id);
        }
        return drawable;
    }

    public static int getPrefixName(String gifpath) {
        // Keeps the text after the last "/", or the whole string when there is no "/", then
        // removes every ".gif" in it.
        String filename = gifpath.substring(gifpath.lastIndexOf("/") + 1);
        if (filename.length() > 0) {
            filename = filename.replace(".gif", "");
        }
        int name = 1;
        try {
            // The parsed number is shifted up by one. "a/5.gif" gives 6, and a name that is not a
            // number, including an empty one, falls back to 1.
            name = Integer.parseInt(filename) + 1;
        } catch (Exception e) {
            LogUtil.e("", "can't parse " + filename + " to int");
        }
        return name;
    }


    public static boolean hasSDCard() {
        boolean vaild = false;
        // Only the fully mounted state counts; read-only or shared storage returns false.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            vaild = true;
        }
        return vaild;
    }

    /**
     * Joins values with commas, e.g. [1, 2, 3] gives "1,2,3". A null or empty list gives null, not
     * "".
     */
    public static String list2String(ArrayList<Integer> bindList) {
        String ret = null;
        if (bindList != null && bindList.size() != 0) {
            StringBuilder sb = new StringBuilder();
            for (Integer type : bindList) {
                sb.append(type).append(",");
            }
            // Drops the trailing comma left by the loop; the list is non-empty here, so there is
            // always one.
            return sb.deleteCharAt(sb.length() - 1).toString();
        }
        return ret;
    }

    /**
     * Appends to the given list without clearing it, or to a new list when it is null. Null or
     * blank input returns null, even when a list is passed in.
     */
    public static ArrayList<Integer> string2List(String bindListString, ArrayList<Integer> bindList) {
        if (bindListString == null || "".equals(bindListString.trim())) {
            return null;
        }
        String[] typeArray = bindListString.split(",");
        if (bindList == null) {
            bindList = new ArrayList<Integer>();
        }
        for (String type : typeArray) {
            // Empty pieces are skipped, so "1,,2" gives [1, 2]. Text that is not an integer,
            // including numbers with spaces around them, makes parseInt throw.
            if (!"".equals(type)) {
                bindList.add(Integer.parseInt(type));
            }
        }
        return bindList;
    }

    public static ArrayList<String> array2string(String[] array) {
        ArrayList<String> mList = new ArrayList<String>();
        // A null array yields an empty list rather than null.
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                mList.add(array[i]);
            }
        }
        return mList;
    }

    /**
     * Filters bindList in place, keeping only values that also occur in sourceList; a null list on
     * either side leaves bindList unchanged.
     */
    public static void parseBindString(List<Integer> bindList, List<Integer> sourceList) {
        if (bindList != null && sourceList != null) {
            for (int i = 0; i < bindList.size(); i++) {
                if (!sourceList.contains(bindList.get(i))) {
                    // get(i) returns an Integer, so this calls remove(Object) and removes by
                    // value, not by index.
                    bindList.remove(bindList.get(i));
                    // Steps back because removal shifts the next element into slot i, which must
                    // be checked again.
                    i--;
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    public static void startTimer(final Handler handler, long delay) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                // The message carries no what code or data, so the handler receives an empty
                // message after the delay. It is sent from the timer's thread.
                Message msg = handler.obtainMessage();
                msg.sendToTarget();
            }
        }, delay);
    }

    public static void clearWebviewCacheFiles(Context context, String url) {
        // Paths of the stock browser's cache and database folders under the system data directory.
        String mBrowserCache = Environment.getDataDirectory().toString() + "/data/com.android.browser/cache/";// browserCache
        String mBrowserDB = Environment.getDataDirectory().toString() + "/data/com.android.browser/databases/";// browserCacheDB
        clearBrowserCache(mBrowserCache);
        clearBrowserCache(mBrowserDB);
        File dir;
        if (CacheManager.getCacheFileBaseDir() != null) {
            dir = CacheManager.getCacheFileBaseDir();
            String webviewCache = dir.getAbsolutePath();

            clearBrowserCache(webviewCache);
        }

        // Also deletes the app's own WebView databases by name, after the cache folders are
        // emptied.
        context.deleteDatabase("webview.db");
        context.deleteDatabase("webviewCache.db");

    }

    private static void clearBrowserCache(String path) {
        File dir = new File(path);
        // listFiles returns null when the path is not a readable directory, which is the logged
        // case below.
        File[] files = dir.listFiles();

        if (files != null) {
            int fileCnt = files.length;

            LogUtil.i("clearBrowserCache", "---->>> There are " + fileCnt + " webviewCache files in " + path);
            for (int i = 0; i < fileCnt; i++) {
                // Deletes each entry listed in the folder; the folder itself is kept.
                FileUtils.deleteFile(files[i]);
            }
        } else {
            LogUtil.i("clearBrowserCache", "---->>> There is no webviewCache files in " + path);
        }
    }

    @SuppressWarnings("unused")
    public static void showUsedMemorySize() {
        long allocNativeHeap = Debug.getNativeHeapAllocatedSize() / 1024;
        // The MB figure uses integer division: 5000 KB logs as 4MB.
        LogUtil.i("showUsedMemorySize", "allocNativeHeap:" + allocNativeHeap + "KB  " + allocNativeHeap / 1024
                + "MB");
    }

    @SuppressWarnings("unchecked")
    public static CharSequence getSpanHighText(
            Activity context, String txt, String keyword) {
        Spannable spanable = null;

        // Links keep their colour setting and get no underline before the keyword is marked.
        spanable = getSpanText(context, txt, false, true);

        if (!(keyword == null || keyword.equals(""))) {
            // The keyword is matched literally, so characters such as "." or "(" stand for
            // themselves. The pattern is matched against the displayed text, not the HTML source.
            Pattern p = Pattern.compile(keyword, Pattern.LITERAL);
            Matcher m = p.matcher(spanable);
            // Matches do not overlap, and each one gets its own red span: "ab" in "abab" colours
            // 0–2 and 2–4.
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                spanable.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spanable;

        } else {
            return spanable;
        }

    }

    // 复制到剪切板功能。
    public static void copyToClipboard(Context context, String copyText) {
        android.text.ClipboardManager clip = (android.text.ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The cast works on newer platforms too, because android.content.ClipboardManager extends
        // the older android.text.ClipboardManager class.
        clip.setText(copyText);
    }


}
