/*
 * Runs a full-screen WebView client that only follows links matching a comma-separated list of
 * allowed address prefixes. onCreate configures the WebView and restores the saved rotation. It
 * then starts loadMainSite and, ten seconds later if online, watchUrlChange, which runs checkUrls
 * on a worker thread and reloads once the saved base address changes. The address list, base
 * address, last visited path, rotation and cookies persist in SharedPreferences, and appUrl joins
 * the saved base and path for every load. readUpdateFile refreshes the address list from an update
 * file and compares a remote version number with the app's own. Two on-screen buttons, mirrored by
 * the remote's OK and down keys, rotate the page or clear stored data and start that check.
 */
package com.example.zcai_tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * The static address fields are read on the main thread and written from checkUrls' worker thread,
 * so a base address found there is what later saveCookies calls use.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set by hideButtons each time the buttons are hidden.
     */
    static String closeNotice = "";//关闭提示语
    /**
     * Fallback base address when preferences hold no "Url"; checkUrls replaces it with the first
     * address whose body contains the marker text, and saveCookies reads cookies for its host.
     */
    static String url_zcai ="https://www.app-site.example";
    /**
     * Default comma-separated prefix list, used when preferences hold no "URL_arr"; both the
     * navigation filter and checkUrls split it on commas.
     */
    static String URL_arr ="https://www.app-site.example";
    /**
     * readUpdateFile tries this address first and moves to the mirror only when this one throws or
     * its body lacks "tvapp".
     */
    static String url_update ="https://update.app-site.example/update2025.txt";//升级文件
    static String url_update_mirror ="https://update.app-mirror.example/update2025.txt";//升级文件备用地址

    /**
     * Preference file "zcai" holds the keys URL_arr, Url, Url1, Rotation and Rotation_text;
     * delete_data erases all of them.
     */
    SharedPreferences preferences;//本地化存储
    /**
     * Application context kept statically so worker threads and delayed runnables can check
     * connectivity and construct DownloadUtils.
     */
    private static Context context;
    /**
     * Screen size read once in onCreate; the rotation code swaps the two for 90 and 270 degrees.
     */
    int heightPixels, widthPixels;//宽高
    WebView webView;
    Button rotateButton,remoteButton;//中间翻转键,遥控器
    TextView button_txet,descView;//全局提示语

    /**
     * Written by the checkUrls worker thread for each address it tries; a request taking over
     * 10000 ms ends the scan.
     */
    long duration = 0;//网址响应时间
    /**
     * Incremented only when the last address fails, so the update-file refresh and the single
     * re-scan run at most once per activity instance.
     */
    int url_check = 0;//全部网址打不开后的重新检测次数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕不熄灭
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.text_WebView);
        webView.setBackgroundColor(Color.rgb(240, 240, 240));
        rotateButton = findViewById(R.id.button_xz);
        remoteButton = findViewById(R.id.button_ykq);
        descView = findViewById(R.id.tv_main_desc);
        button_txet = findViewById(R.id.button_txet);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); //获取屏幕尺寸
        widthPixels = displayMetrics.widthPixels; //获取宽
        heightPixels = displayMetrics.heightPixels; //获取高

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);// 支持js
        settings.setDomStorageEnabled(true);//支持缓存
        settings.setJavaScriptCanOpenWindowsAutomatically(true);// 支持通过js打开新窗口
        settings.setAllowFileAccess(true);// 设置可以访问文件
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true);//支持缩放,默认false
        settings.setSavePassword(true);//保存密码
        settings.setBuiltInZoomControls(true);//启用内置缩放装置
        settings.setUseWideViewPort(true);//自适应屏幕
        settings.setSupportMultipleWindows(true);//多窗口
        settings.setLoadWithOverviewMode(true);//适应屏幕缩放
        settings.setGeolocationEnabled(true);//启用地理定位
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);//缓存
        settings.setTextZoom(100);//文字字号
        webView.setKeepScreenOn(true);
        settings.setDatabaseEnabled(true);     //表示允许创建数据库
        settings.setLoadWithOverviewMode(true);
        context = getApplicationContext();
        preferences = getSharedPreferences("zcai", MODE_PRIVATE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Navigation is allowed only when the target starts with one of the prefixes: a
                // match sets "ok" and stops the loop, while each miss sets "no", so the final
                // value says whether any prefix matched.
                String urls = preferences.getString("URL_arr", URL_arr);
                String[] split = urls.split(",");
                String allowed = "ok";
                for (String site : split) {
                    if (url.startsWith(site)) {
                        allowed = "ok";
                        break;
                    }
                    allowed = "no";
                }
                if (allowed.equals("no")) {
                    // Returning true tells the WebView the load was handled, so links outside the
                    // list are not followed.
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Remembers the path from "/xbzst?" onward when that segment starts within the
                // first 30 characters, e.g. a finished URL ending in "/xbzst?id=5&app=true" stores
                // "/xbzst?id=5&app=true" as "Url1" for appUrl to reuse.
                if ((url.indexOf("/xbzst?") !=-1) && (url.indexOf("/xbzst") <30)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("Url1",url.substring(url.indexOf("/xbzst?"), url.length()));
                    editor.commit();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Cancelling the handler stops any page whose certificate fails validation instead
                // of loading it.
                handler.cancel();
            }
        });

        // Flips the buttons from their layout visibility; if they were GONE they appear and are
        // hidden again 30 seconds later.
        toggleButtons();

        // Angle saved by rotateScreen; with nothing saved the page starts turned 90 degrees.
        int rotation = preferences.getInt("Rotation", 90);

        // 获取WebView的LayoutParams
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) webView.getLayoutParams();
        // 根据旋转角度设置WebView的宽度和高度
        if (rotation == 90 || rotation == 270) {
            // 水平旋转时，宽度和高度需要互换
            layoutParams.width = heightPixels;
            layoutParams.height = widthPixels;
        } else {
            // 垂直旋转或未旋转时，宽度和高度保持一致
            layoutParams.width = widthPixels;
            layoutParams.height = heightPixels;
        }
        // Swapped dimensions with zero margins line the turned view up with the screen, e.g. on a
        // 1920x1080 display a 90-degree WebView is laid out 1080 wide and 1920 tall before
        // rotation.
        layoutParams.setMargins(0, 0, 0, 0);
        // 应用旋转
        webView.setRotation(rotation);
        // 更新WebView的LayoutParams
        webView.setLayoutParams(layoutParams);

        remoteButton.setText("摇控器:按(下)键重装APP,按(OK)键旋转屏幕");
        // loadMainSite loads the page after one second and retries while offline.
        loadMainSite();
        //10秒后有网络则检测网址
        new Handler().postDelayed(() -> {
            // Without a network at the ten-second mark, the address check is skipped for this
            // activity instance.
            if(isNetworkConnected(context)){
                watchUrlChange();
            }
        }, 10000);

        // Restores the label naming the next rotation, which rotateScreen uses as its state.
        rotateButton.setText(preferences.getString("Rotation_text","旋转270度"));
        rotateButton.setOnClickListener((v) -> rotateScreen(preferences,widthPixels,heightPixels));//中键翻转按键

        //触摸控制三键隐藏/显示
        webView.setOnTouchListener((v,event) -> {
            // Only ACTION_DOWN toggles, so one tap flips visibility once; returning false still
            // passes the touch on to the page.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                toggleButtons();
            }
            return false;
        });
        //重装键
        remoteButton.setOnTouchListener((v,event) -> {
            // Runs on every touch event of the button, not only on clicks; delete_data's label
            // check keeps the update check from starting more than once.
            delete_data();
            return false;
        });
    }

    /**
     * Replays the cookie string stored by saveCookies into CookieManager for the host of the given
     * URL. Each ';'-separated piece is split at its first '=' and rejoined unchanged. Nothing is
     * set when no cookies were stored.
     */
    public void setCookies(String url){
        // 加cookies
        Map<String, String> maps = new HashMap<>();
        SharedPreferences share = getSharedPreferences("cookie", MODE_PRIVATE);
        String cookies = share.getString("cookies", "");// 读取cookies
        if (!TextUtils.isEmpty(cookies)) {
            String[] cooks = cookies.split(";");
            for (int i = 0; i < cooks.length; i++) {
                int index = cooks[i].indexOf("=");
                cooks[i] = cooks[i].substring(0, index) + "=" + cooks[i].substring(index + 1);
                CookieManager.getInstance().setCookie(getDomain(url), cooks[i]);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving on both stop and start keeps the stored copy in step with the WebView's cookies
        // for the base host.
        saveCookies();
    }

    @Override
    protected void onStart() {
        super.onStart();
        saveCookies();
    }
    /**
     * 截取url地址
     */
    private String getDomain(final String argUrl) {
        // Strips an http or https prefix and cuts at the first slash, so a URL with a path yields
        // only its host part and a bare host comes back as given.
        String temp = argUrl.replace("http://", "");
        temp = temp.replace("https://","");
        return temp.contains("/") ? temp.substring(0, temp.indexOf('/')) : temp;
    }
    /**
     * 保存cookie
     */
    private void saveCookies() {
        // Reads cookies for the host of url_zcai, the current base address, and overwrites the
        // single "cookies" entry in the separate "cookie" preference file.
        String cookies = CookieManager.getInstance().getCookie(getDomain(url_zcai));
        SharedPreferences.Editor editor = getSharedPreferences("cookie", MODE_PRIVATE).edit();
        editor.putString("cookies", cookies);
        editor.commit();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // The back key ends the process when the WebView has history; otherwise it falls through
        // to default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()){
                System.exit(0);
                return true;
            }
        }
        // Remote shortcuts work only while the buttons are shown; requiring the first ACTION_DOWN
        // with repeat count 0 makes a held key act once.
        if (remoteButton.getVisibility()==View.VISIBLE){
            // 检查按键是否是 OK 键（KeyEvent.KEYCODE_DPAD_CENTER）
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // 调用按钮的点击事件处理方法
                rotateScreen(preferences,widthPixels,heightPixels);
                return true; // 消耗事件
            }
            // 向下键
            if (event.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN&& event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // 调用按钮的点击事件处理方法
                delete_data();
                return true; // 消耗事件
            }
        }
        return super.dispatchKeyEvent(event);

    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        if (webView != null) {
            webView.destroy();
        }
        super.finish();
    }

    //显示三按键和隐藏
    public void toggleButtons() {
        // remoteButton's visibility serves as the shown or hidden state for both buttons.
        if (remoteButton.getVisibility()==View.GONE) {
            rotateButton.setVisibility(View.VISIBLE);
            remoteButton.setVisibility(View.VISIBLE);
            hideButtonsAfter30s();
        }else
            hideButtons();
    }
    public void hideButtons(){
        closeNotice="关闭";
        rotateButton.setVisibility(View.GONE);
        remoteButton.setVisibility(View.GONE);
    }
    //30秒后隐藏按钮
    private void hideButtonsAfter30s() {
        // The Handler is created on the calling thread's looper, the main thread here, so
        // hideButtons runs there.
        new Handler().postDelayed(this::hideButtons,30000);
    }


    /**
     * Advances a three-step cycle keyed on the button label, which names the action the next press
     * performs: 270, then 90, then 0 degrees, then back to 270. Each step turns the WebView and
     * descView, swaps width and height for 90 and 270, and saves both the angle and the new label
     * so onCreate can restore them. It then reloads appUrl with the stored cookies.
     */
    public void rotateScreen(SharedPreferences preferences,int screenWidth,int screenHeight) {
        String rotateText = rotateButton.getText().toString();
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) webView.getLayoutParams();
        SharedPreferences.Editor editor = preferences.edit();
        // A label outside the three cases leaves the rotation and saved values untouched, but the
        // page still reloads.
        switch (rotateText) {
            case "旋转270度":
                rotateButton.setText("旋转90度");
                webView.setRotation(270);
                descView.setRotation(270);
                editor.putInt("Rotation",270);
                editor.putString("Rotation_text","旋转90度");
                layoutParams.width = screenHeight;
                layoutParams.height = screenWidth;
                break;
            case "旋转90度":
                rotateButton.setText("不旋转");
                webView.setRotation(90);
                descView.setRotation(90);
                editor.putInt("Rotation",90);
                editor.putString("Rotation_text","不旋转");
                layoutParams.width = screenHeight;
                layoutParams.height = screenWidth;
                break;
            case "不旋转":
                rotateButton.setText("旋转270度");
                webView.setRotation(0);
                descView.setRotation(0);
                editor.putInt("Rotation",0);
                editor.putString("Rotation_text","旋转270度");
                layoutParams.width =  screenWidth;
                layoutParams.height = screenHeight;
                break;
        }
        webView.setLayoutParams(layoutParams);
        String url = appUrl();
        setCookies(url);
        webView.loadUrl(url);
        editor.commit();
    }

    /**
     * True only when an active network exists and reports itself connected; a missing service or
     * no active network gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }
    /**
     * 加载主网站
     */
    private void loadMainSite() {
        // The counter i and messageText live in the anonymous Runnable, so each call keeps its own
        // count. Offline trace: checks run at 1, 6, 11, 16 and 21 seconds, and at 21 seconds i
        // reaches 5, which shows the final notice and posts no further retry.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int i = 0;
            String messageText = "";
            @Override
            public void run() {
                // 在延迟后执行的初始化操作
                i++;
                if (isNetworkConnected(context)) {
                    button_txet.setVisibility(View.GONE);
                    String url = appUrl();
                    setCookies(url);
                    // Once online the page loads and no further retry is posted.
                    webView.loadUrl(url);
                } else {
                    button_txet.setVisibility(View.VISIBLE);

                    if (i < 5) {
                        // 在重新请求的延迟后继续调用自身
                        handler.postDelayed(this, 5000);
                        messageText= "网络未连接，重新请求第" + i + "次！";
                    } else {
                        messageText="\n网络未连接,请检查网络.\n\n确保网络正常后重新打开【智彩电子图APP】！\n";
                    }
                    // 更新UI，显示消息
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            button_txet.setText(messageText);
                        }
                    });
                }
            }
        }, 1000); // 初始延迟为1秒
    }

    /**
     * Probes each saved address in order on a new thread and keeps the first whose body contains
     * the marker text. That address moves to the front of the list and becomes the saved "Url" and
     * url_zcai, which watchUrlChange polls for.
     */
    public void checkUrls(){
        new Thread(() -> {
            String url;
            HttpURLConnection connection = null;
            BufferedReader reader_http = null;
            StringBuilder response = new StringBuilder();
            String urls = preferences.getString("URL_arr", URL_arr);
            String[] URL_http_arr = urls.split(",");

            SharedPreferences.Editor editor = preferences.edit();
            for( int i = 0 ; i < URL_http_arr.length ; i++) {
                duration = 0 ;
                url=URL_http_arr[i];
                try {
                    URL url_http = new URL(url);
                    connection = (HttpURLConnection) url_http.openConnection();
                    connection.setConnectTimeout(10 * 1000);
                    connection.setReadTimeout(10 * 1000);
                    // 记录请求开始时间
                    long startTime = System.currentTimeMillis();
                    // 获取响应
                    int responseCode = connection.getResponseCode();
                    // 记录请求结束时间
                    long endTime = System.currentTimeMillis();
                    duration = endTime - startTime;
                    // A response slower than 10000 ms ends the whole scan instead of moving on to
                    // the next address.
                    if (duration>10000){
                        // 响应超时则停止检测
                        break;
                    }
                    InputStream http = connection.getInputStream();
                    reader_http = new BufferedReader(new InputStreamReader(http));
                    String line;
                    while ((line = reader_http.readLine()) != null) {
                        response.append(line);
                    }
                    if (response.toString().contains("10000000000重要不要删除")){
                        //先查询到当前数据的位置
                        int index = Arrays.asList(URL_http_arr).indexOf(url);
                        //把当前网址放到0位置
                        for (int k = index; k > 0; k--) {
                            // Shifts the earlier entries back one slot, e.g. list a,b,c with b
                            // matching gives index 1 and then b,a,c.
                            URL_http_arr[k] = URL_http_arr[k - 1];
                        }
                        URL_http_arr[0] = url;
                        // Arrays.toString gives "[b, a, c]"; removing the spaces and brackets
                        // turns it back into the comma list "b,a,c" that the other readers split.
                        String urlList=Arrays.toString(URL_http_arr).replace(" ", "").replace("[","").replace("]","");
                        url_zcai = url;
                        editor.putString("URL_arr",urlList);
                        editor.putString("Url",url_zcai);
                        editor.commit();
                        break;
                    }

                } catch (Exception e) {
                    // Only an exception on the last address counts, and url_check++ == 0 holds
                    // just once, so the update-file refresh and a re-scan five seconds later on
                    // the main looper happen a single time; that re-scan reads whatever list is
                    // stored by then.
                    if (i == URL_http_arr.length - 1 && url_check++ == 0) {
                        //全部网址都打不开，则需要升级软件,5秒后用升级文件的网址重新检测一次
                        readUpdateFile(false);
                        new Handler(Looper.getMainLooper()).postDelayed(this::checkUrls, 5000);
                    }
                    e.printStackTrace();
                } finally {
                    // The finally block runs after every attempt, including the break paths, so
                    // each connection is released.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (reader_http != null) {
                        try {
                            reader_http.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();

    }
    //监测是否地址变化
    public void watchUrlChange() {
        //检测并更新网址
        checkUrls();
        //开始检测网址是否变化
        String initialUrl = preferences.getString("Url", url_zcai);
        // Compares against the base read just after checkUrls starts, polling once a second. A
        // changed "Url" reloads the page, while an unchanged one repeats for up to 120 polls,
        // about two minutes.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int i = 0;
            @Override
            public void run() {
                // 在延迟后执行的初始化操作
                i++;
                String currentUrl = preferences.getString("Url", url_zcai);
                if (!Objects.equals(currentUrl, initialUrl)) {
                    button_txet.setVisibility(View.GONE);
                    String url = appUrl();
                    setCookies(url);
                    webView.loadUrl(url);
                }
                // Polling continues only while the address is unchanged, so each watch reloads at
                // most once.
                if (i < 120 && Objects.equals(currentUrl, initialUrl)) {
                    button_txet.setVisibility(View.GONE);
                    // 在重新请求的延迟后继续调用自身
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000); // 初始延迟为1秒
    }
    /**
     * 组合网址
     */
    public String appUrl() {

        // The saved path is used only if it contains both "/xbzst?" and "app=true"; otherwise
        // "/wode?xbzst=true&app=true" is appended, which is also what a fresh install gets.
        String url = preferences.getString("Url", url_zcai);
        String path = preferences.getString("Url1","");
        if (!(path.contains("/xbzst?") && path.contains("app=true"))){
            path = "/wode?xbzst=true&app=true";
        }
        return url + path;
    }

    //解析远程返回的json数据
    public void readUpdateFile(boolean manualUpdate){
        // Fetches the update file on a new thread, primary address first. A body without "tvapp",
        // or any exception, moves on to the mirror, and the first body that parses ends the loop.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;//输入流
                BufferedReader bufferedReader = null;//缓冲流
                for (int l = 0; l < 2; l++) {
                    String url;
                    if (l == 0)
                        url = url_update;
                    else
                        url = url_update_mirror;
                    try {
                        URL url_http = new URL(url);
                        HttpURLConnection connection = (HttpURLConnection) url_http.openConnection();
                        inputStream = connection.getInputStream();
                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuffer stringBuffer = new StringBuffer();
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuffer.append(line);
                        }
                        String result = stringBuffer.toString();
                        // The body is read as JSON, and its "url" field replaces the stored
                        // address list before any version check.
                        if (result.indexOf("tvapp") != -1) {
                            JSONObject jsonObject = new JSONObject(result);
                            String urls = jsonObject.getString("url");
                            SharedPreferences.Editor edit = preferences.edit();
                            edit.putString("URL_arr", urls);
                            edit.commit();
                            //是否手动更新数据
                            if (manualUpdate) {
                                //是否有最新版本升级
                                String tv_version_click = jsonObject.getString("tvapp_click");
                                // The expected value is a dashed number, a comma, then the package
                                // link; dashes are removed before parsing, e.g. "12-34,link" gives
                                // 1234.
                                String[] split_click = tv_version_click.split(",");
                                String tv_version_click_date = split_click[0].replace("-", "");
                                String tvapp_click_url = split_click[1];
                                int tv_version_click_number = Integer.parseInt(tv_version_click_date);

                                // versionName gets the same dash removal, so version "12-30"
                                // becomes 1230; being below 1234, it constructs DownloadUtils with
                                // the link. getVersion's fallback "0" compares as 0.
                                if (Integer.parseInt(getVersion().replace("-", "")) < tv_version_click_number) {
                                    new DownloadUtils(context, tvapp_click_url, "智彩电子图.apk");
                                }
                                break;
                            } else {
                                //自动检测版本升级
                                String tv_version = jsonObject.getString("tvapp");
                                // Automatic checks read the "tvapp" field, with the same format
                                // and comparison.
                                String[] split = tv_version.split(",");
                                String tv_version_date = split[0].replace("-", "");
                                String tvapp_url = split[1];
                                int tv_version_number = Integer.parseInt(tv_version_date);

                                if (Integer.parseInt(getVersion().replace("-", "")) < tv_version_number) {
                                    new DownloadUtils(context, tvapp_url, "智彩电子图.apk");
                                }
                                break;
                            }
                        } else
                            continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the streams of the attempt that just ran, before the mirror is
                        // tried.
                        try {
                            if (bufferedReader != null) {
                                bufferedReader.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    //获取版本号
    public String getVersion() {
        // Returns the installed versionName, or "0" if the package lookup throws.
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionName;

        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }
    /**删除所有数据*/
    public void delete_data() {//清除sp文件
        // Erases every key in "zcai", so the address list, base, saved path and rotation fall back
        // to their defaults on the next read.
        preferences.edit().clear().commit();//恢复所有数据,包括http地址
        CookieManager.getInstance().removeAllCookie();

        // Asks the loaded page to run its clearCookiesALL script function.
        webView.loadUrl("javascript:clearCookiesALL()");
        // The label changes on the first call, so later calls still clear data but start no
        // further update check; the new label also shows the SDK level.
        if (remoteButton.getText().toString().equals("摇控器:按(下)键重装APP,按(OK)键旋转屏幕")) {
            remoteButton.setText("正在重新安装APP，请不要关闭APP..." + Build.VERSION.SDK_INT);
            readUpdateFile(true);
        }
    }

}
