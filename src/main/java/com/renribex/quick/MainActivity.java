/*
 * Hosts a web game in a full-screen activity. It pads the root layout below any display notch
 * reported by NotchScreenUtil and starts the GameApi SDK, whose init success triggers login. A
 * login or account switch stores the game URL and, one second later, the main-thread handler
 * either shows the web view and loads that URL or shows the account's open-content text as a
 * toast. The page calls back through a JavaScript bridge for payment, role reporting and logout,
 * and every lifecycle callback is forwarded to GameApi. A global layout listener resizes the
 * content child as the soft keyboard shows or hides.
 */
package com.renribex.quick;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renribex.sdkcommunication.ToastUtil;
import com.renribex.sdkcommunication.entity.AuthEntity;
import com.renribex.sdkcommunication.entity.CommonPay;
import com.renribex.sdkcommunication.entity.RoleParam;
import com.renribex.sdkcommunication.entity.SdkConfig;
import com.renribex.sdkcommunication.listener.SdkExitListener;
import com.renribex.sdkcommunication.listener.SdkInitListener;
import com.renribex.sdkcommunication.listener.SdkLoginListener;
import com.renribex.sdkcommunication.listener.SdkPayListener;
import com.google.gson.Gson;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import gank.com.androidgamesdk.GameApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings("WeakerAccess")
public class MainActivity extends Activity implements SdkPayListener, SdkLoginListener {

    /**
     * Holds this activity and is set first in onCreate, so SDK calls, the exit flow and toasts all
     * use it as their context.
     */
    private Activity mContext = null;
    private View mChildOfContent;
    /**
     * Last visible-frame height seen by possiblyResizeChildOfContent; it starts at 0, so the first
     * layout pass always applies a height.
     */
    private int usableHeightPrevious;
    /**
     * Layout params of the content child, captured once in onCreate and then changed in place on
     * each resize.
     */
    private FrameLayout.LayoutParams constantLayoutParams;
    private X5WebView mGame;
    private LinearLayout clRoot;
    private FrameLayout clGameParent;
    private LinearLayout clSplash;
    /**
     * Game address from the latest login or account switch; the ToGame handler loads it and
     * GameClient compares links against it.
     */
    private String mUrl;
    private LinearLayout clLoading;
    /**
     * Stays 0 unless a brand branch below finds a notch; used as the root's top padding.
     */
    private int notchHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // A window feature must be requested before setContentView, which Android refuses to
        // accept once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        GameApi.getInstance().onCreate(this);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Any failure while parsing the version string is swallowed, and the window then simply
        // lacks the hardware-acceleration flag.
        try {
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }

        } catch (Exception e) {
        }
        setContentView(R.layout.activity_main);
        // The system content frame holds the inflated layout; its first child, read below, is the
        // view the keyboard resize adjusts.
        clGameParent = findViewById(android.R.id.content);
        mGame = findViewById(R.id.gameweb);
        clRoot = findViewById(R.id.cl_root);
        clSplash = findViewById(R.id.cl_splash);
        clLoading = findViewById(R.id.cl_loading);
        // Tapping the loading view retries login, with this activity receiving the result.
        clLoading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameApi.getInstance().sdkLogin(MainActivity.this, MainActivity.this);
            }
        });

        // 0: Xiaomi, 1: Oppo, 2: Huawei, 3: Vivo, 4: Samsung
        int deviceBrand = NotchScreenUtil.getDeviceBrand();
        // A brand code outside the listed ones matches no branch, so notchHeight stays 0 and no
        // padding is added.
        if (deviceBrand == 0) {
            if (NotchScreenUtil.hasNotchInScreenAtXiaomi(this)) {
                notchHeight = NotchScreenUtil.getNotchSizeAtXiaomi(this);
            }
        } else if (deviceBrand == 2) {
            if (NotchScreenUtil.hasNotchInScreenAtHuawei(mContext)) {
                notchHeight = NotchScreenUtil.getNotchSizeAtHuawei(mContext);
            }
        } else if (deviceBrand == 1) {
            if (NotchScreenUtil.hasNotchInScreenAtOppo(mContext)) {
                notchHeight = NotchScreenUtil.getNotchSizeAtOppo(mContext);
            }
        } else if (deviceBrand == 3) {
            if (NotchScreenUtil.hasNotchInScreenAtVivo(this)) {
                notchHeight = NotchScreenUtil.getNotchSizeAtVivo(this);
            }
        } else if (deviceBrand == 4) {
            if (NotchScreenUtil.hasNotchInScreenAtSamsung(this)) {
                notchHeight = NotchScreenUtil.getNotchSizeAtSamsung(this);
            }
        }

        clRoot.setPadding(0, notchHeight, 0, 0);
        mChildOfContent = clGameParent.getChildAt(0);
        View decorView = getWindow().getDecorView();
        // This fires on every layout pass of the window, keyboard changes included;
        // possiblyResizeChildOfContent ignores passes where the visible height did not change.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        // Layout only runs after onCreate returns, so these params are set before the listener can
        // first use them.
        constantLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();

        mGame.setWebViewClient(new GameClient());
        mGame.getSettings().setJavaScriptEnabled(true);
        // The page must call the bridge by exactly this global name, spelling included.
        mGame.addJavascriptInterface(new GameInterface(), "andriod");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            InjectUtil.closeAndroidPDialog();
        }
        // Starts the chain: init success calls sdkLogin, and the result arrives at onLoginSuccess
        // or onAccoutSwitch.
        gameApiInit();
    }

    private void gameApiInit() {
        SdkConfig sdkConfig = new SdkConfig();
        sdkConfig.setAssit_showing(2);
        sdkConfig.setScrren_oritentation(1);
        GameApi.getInstance().sdkInit(mContext, sdkConfig, new SdkInitListener() {
            @Override
            public void onError(Context context) {

            }

            @Override
            public void onSucceed(Context context) {
                GameApi.getInstance().sdkLogin(MainActivity.this, MainActivity.this);
            }
        });
    }

    /**
     * Example: root height 2000 and visible height 1200 give a difference of 800, which is above
     * 500 (a quarter of 2000), so the child becomes 1200 tall. Visible height 1950 gives a
     * difference of 50, so the child is restored to 2000.
     */
    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            // The root view's height does not shrink when the keyboard opens, so it serves as the
            // full height.
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;

            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                constantLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // keyboard probably just became hidden
                constantLayoutParams.height = usableHeightSansKeyboard;
            }
            mChildOfContent.requestLayout();
            // Remembering the height ends the loop: requestLayout causes another global layout,
            // and that pass now sees equal heights and does nothing.
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // The visible display frame leaves out the area hidden by the keyboard and the system
        // bars.
        return (r.bottom - r.top);
    }


    private class GameClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // only the game's own origin keeps the page's bridge; other links and schemes go to the system
            Uri link = Uri.parse(url), game = Uri.parse(mUrl);
            // Scheme and encoded authority must both match; the authority includes any port, so
            // the same host on another port counts as foreign.
            if (TextUtils.equals(link.getScheme(), game.getScheme())
                    && TextUtils.equals(link.getEncodedAuthority(), game.getEncodedAuthority())) {
                view.loadUrl(url);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, link));
                } catch (ActivityNotFoundException e) {
                    Log.e("res", url);
                }
            }
            Log.e("res", "fins");
            // Returning true in every branch means the WebView never navigates by itself;
            // same-origin pages load only through the explicit loadUrl above.
            return true;
        }
    }

    //自定义与H5页面互通的类,供js调用java代码
    private class GameInterface {

        /**
         * Bridge calls arrive on a WebView worker thread, so the pay flow is posted to the UI
         * thread before it touches the SDK.
         */
        @JavascriptInterface
        public void requestGamePay(String payobj) {
            // 访问游戏支付
            Log.e("resPAY", payobj);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gamePay(payobj);
                }
            });
        }

        @JavascriptInterface
        public void setGameLoad(String roleObj) {
            // 设置角色信息
            Log.e("resPAY", roleObj);
            // This runs directly on the bridge thread. parseRoleObj returns null for malformed
            // JSON, and that value is stored and reported unchanged.
            roleParam = parseRoleObj(roleObj);
            GameApi.getInstance().sdkReport(roleParam);
        }

        @JavascriptInterface
        public void gameLogout() {
            // 游戏退出登录
            mHandler.sendEmptyMessage(ToLogin);
        }
    }

    /**
     * The order most recently parsed from the page, kept after gamePay hands it to the SDK.
     */
    CommonPay payEventParam;

    private void gamePay(String param) {
        mParam = param;
        payEventParam = parsePayObj(mParam);
        // Failure messages from this listener become long toasts through showMessage; this
        // activity is passed as the context.
        GameApi.getInstance().sdkPayPrice(payEventParam, new SdkPayListener() {
            @Override
            public void paySucess() {

            }

            @Override
            public void payError(int code, String message) {
                showMessage(message);
            }
        }, this);
    }

    String mParam;

    /**
     * Safe to call from any thread, because the text reaches the toast through the main-looper
     * handler.
     */
    public void showMessage(String msg) {
        Message message = new Message();
        message.what = ShowToastLong;
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    /**
     * Gson maps the JSON fields onto CommonPay; if parsing throws, the message is logged and null
     * is returned.
     */
    private CommonPay parsePayObj(String param) {
        CommonPay result = null;
        try {
            result = new Gson().fromJson(param, CommonPay.class);
            Log.e("res", param);
        } catch (Exception e) {
            Log.e("res", e.getMessage());
        }

        return result;
    }


    private RoleParam parseRoleObj(String param) {
        RoleParam result = null;
        try {
            result = new Gson().fromJson(param, RoleParam.class);
        } catch (Exception e) {
            Log.e("res", e.getMessage());
        }

        return result;
    }

    @Override
    public void payError(int errorCode, String errorMessage) {

    }

    RoleParam roleParam;

    @Override
    public void paySucess() {

    }

    /**
     * isOpen decides the path: an open account gets ToGame after 1000 ms, and a closed one gets a
     * ShowToast message carrying the user, whose open content the handler shows.
     */
    @Override
    public void onLoginSuccess(AuthEntity user) {
        mUrl = user.getGameurl();
        if (user.isOpen()) {
            mHandler.sendEmptyMessageDelayed(ToGame, 1000);
        } else {
            Message message = new Message();
            message.what = ShowToast;
            message.obj = user;
            mHandler.sendMessageDelayed(message, 1000);
        }
    }

    @Override
    public void onError(String errorMessage) {

    }

    @Override
    public void onLogout() {
        // Returns the screen to the splash state and asks for login again at once, so the activity
        // never stays logged out.
        clSplash.setVisibility(View.VISIBLE);
        mGame.setVisibility(View.GONE);
        clLoading.setVisibility(View.GONE);
        GameApi.getInstance().sdkLogin(this, this);
    }

    @Override
    public void onLoginCancel() {

    }

    @Override
    public void onAccoutSwitch(AuthEntity user) {
        mUrl = user.getGameurl();
        if (user.isOpen()) {
            mHandler.sendEmptyMessageDelayed(ToGame, 1000);
        } else {
            Message message = new Message();
            message.what = ShowToast;
            message.obj = user;
            mHandler.sendMessageDelayed(message, 1000);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the navigation and status bar state each time the window gains or loses
        // focus.
        InjectUtil.NavigationBarStatusBar(this, hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means a held back key triggers the exit prompt only once; returning
        // true consumes the key, so the default back handling never finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            // Only a confirmed exit reaches killAppProcess; cancelling leaves the game running.
            GameApi.getInstance().setExitNotifier(new SdkExitListener() {
                @Override
                public void onExit(Context context) {
                    killAppProcess();
                }

                @Override
                public void cancelExit() {

                }
            }, this);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void killAppProcess() {
        //注意：不能先杀掉主进程，否则逻辑代码无法继续执行，需先杀掉相关进程最后杀掉主进程
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : processes) {
            // Every listed process except the current one is killed first, so this code keeps
            // running until the last step.
            if (runningAppProcessInfo.pid != android.os.Process.myPid()) {
                android.os.Process.killProcess(runningAppProcessInfo.pid);
            }

        }
        android.os.Process.killProcess(android.os.Process.myPid());
        // Reached only if killProcess has not already ended the current process.
        System.exit(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GameApi.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GameApi.getInstance().onRestart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GameApi.getInstance().onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameApi.getInstance().onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GameApi.getInstance().onStop(this);
    }

    /**
     * Bound to the main looper, so every message code runs on the UI thread whichever thread sent
     * it. ShowToast expects an AuthEntity in obj, and ShowToastLong uses obj's text.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ShowToast:
                    AuthEntity authEntity = (AuthEntity) msg.obj;
                    ToastUtil.showToastShort(mContext, authEntity.getOpenContent());
                    break;
                case ShowToastLong:
                    ToastUtil.showToastLong(mContext, msg.obj.toString());
                    break;
                case ToGame:
                    mGame.setVisibility(View.VISIBLE);
                    // mUrl was set before the delayed message was posted, so this loads the
                    // address from the login that scheduled it.
                    mGame.loadUrl(mUrl);
                    clSplash.setVisibility(View.GONE);
                    break;
                case ToLogin:
                    GameApi.getInstance().logout(MainActivity.this);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    protected void onDestroy() {
        // The WebView is torn down and nulled before any queued messages are removed.
        if (mGame != null) {
            mGame.removeAllViews();
            mGame.destroy();
            mGame = null;
        }
        if(mHandler != null){
            // Dropping pending messages stops a ToGame posted within the last second from reaching
            // the destroyed, now null web view.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
        GameApi.getInstance().onDestroy(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GameApi.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GameApi.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    public static final int ROUNDED_IN_SCREEN_VIVO_MARK = 0x00000008;
    public static final int NOTCH_IN_SCREEN_VIVO_MARK = 0x00000020;

    public final int FLAG_NOTCH_SUPPORT = 65536;


    /**
     * Message codes for mHandler; they only need to be distinct from one another.
     */
    final static private int ShowToast = 3;
    final static private int ShowToastLong = 4;
    final static private int ToGame = 2;
    final static private int ToLogin = 6;

    private boolean menuLogout = false;

    /**
     * Fetches an archive asynchronously with OkHttp. The callback runs on a background thread,
     * streams the body into the app files directory under a fixed name, and logs progress whenever
     * the whole-number percent changes.
     */
    public void download() {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url("http://cdn.example/sdkdome/ganksdk136.zip")
                .addHeader("Connection", "close")
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // 储存下载文件的目录
                String savePath = getFilesDir().getPath();
                File filedir = new File(savePath);
                if (!filedir.exists()) {
                    filedir.mkdir();
                }

                try {
                    // A non-2xx status becomes an IOException that the outer catch logs, so no
                    // file is deleted or created.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    File file = new File(savePath, "ganksdk136.zip");
                    // Any earlier copy is removed before writing starts.
                    if (file.exists()) {
                        file.delete();
                    }
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    try {
                        int progress = -1;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            sum += len;
                            // Example: with a total of 10000 bytes, after 2048 bytes p is 20
                            // (20.48 truncated), and after 4096 bytes it is 40.
                            int p = (int) ((sum * 1.0f / total) * 100);
                            // 下载中
                            if (progress != p) {
                                progress = p;
                                Log.i("test", "下载进度" + p);
                            }
                        }
                        fos.flush();

                    } catch (Exception e) {
                        Log.e("test", "下载失败" + e.getMessage());
                    }
                } catch (Exception e) {
                    Log.e("test", "下载失败" + e.getMessage());
                } finally {
                    // Each stream closes in its own try, so a failure closing one still lets the
                    // other close. The directory check is logged last.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                        Log.e("test", "11" + e.getMessage());
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        Log.e("test", "22" + e.getMessage());
                    }
                    logFolderExists(filedir);
                }
            }
        });
    }


    /**
     * Logs whether the given directory exists.
     */
    public void logFolderExists(File path) {
        if (path.exists()) {
            Log.e("test", "存在");
        } else {
            Log.e("test", "不存在");
        }
    }

}
