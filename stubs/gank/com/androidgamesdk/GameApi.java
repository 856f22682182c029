// Stand-in for the game platform's SDK, which no registry serves.
// Logs every call (tag GameApi). Sign-in answers at once from the system properties game.url, game.open and
// game.notice; billing always answers unpaid.
package gank.com.androidgamesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.renribex.sdkcommunication.entity.AuthEntity;
import com.renribex.sdkcommunication.entity.CommonPay;
import com.renribex.sdkcommunication.entity.RoleParam;
import com.renribex.sdkcommunication.entity.SdkConfig;
import com.renribex.sdkcommunication.listener.SdkExitListener;
import com.renribex.sdkcommunication.listener.SdkInitListener;
import com.renribex.sdkcommunication.listener.SdkLoginListener;
import com.renribex.sdkcommunication.listener.SdkPayListener;

public class GameApi {
    private static final String TAG = "GameApi";
    private static final int PAY_UNPAID = -1;
    private static final GameApi INSTANCE = new GameApi();

    private final Gson gson = new Gson();
    private SdkLoginListener loginListener;

    public static GameApi getInstance() {
        return INSTANCE;
    }

    private void log(String message) {
        Log.i(TAG, message);
    }

    public void onCreate(Activity activity) {
        log("onCreate " + activity);
    }

    public void onStart(Activity activity) {
        log("onStart " + activity);
    }

    public void onRestart(Activity activity) {
        log("onRestart " + activity);
    }

    public void onPause(Activity activity) {
        log("onPause " + activity);
    }

    public void onResume(Activity activity) {
        log("onResume " + activity);
    }

    public void onStop(Activity activity) {
        log("onStop " + activity);
    }

    public void onDestroy(Activity activity) {
        log("onDestroy " + activity);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        log("onNewIntent " + intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        log("onActivityResult " + requestCode + " " + resultCode + " " + data);
    }

    public void sdkInit(Context context, SdkConfig config, SdkInitListener listener) {
        log("sdkInit " + gson.toJson(config));
        listener.onSucceed(context);
    }

    public void sdkLogin(Activity activity, SdkLoginListener listener) {
        loginListener = listener;
        AuthEntity user = new AuthEntity(System.getProperty("game.url", "http://localhost:8080/index.html"),
                Boolean.parseBoolean(System.getProperty("game.open", "true")),
                System.getProperty("game.notice", "The server is closed for maintenance."));
        log("sdkLogin answers " + gson.toJson(user));
        listener.onLoginSuccess(user);
    }

    public void logout(Activity activity) {
        log("logout");
        if (loginListener != null) {
            loginListener.onLogout();
        }
    }

    public void sdkReport(RoleParam role) {
        log("sdkReport " + gson.toJson(role));
    }

    public void sdkPayPrice(CommonPay order, SdkPayListener listener, Activity activity) {
        log("sdkPayPrice " + gson.toJson(order));
        listener.payError(PAY_UNPAID, order == null ? "Payment refused: no order was given"
                : "Payment refused: " + order.productName + " for " + order.amount + " is unpaid");
    }

    public void setExitNotifier(SdkExitListener listener, Activity activity) {
        log("setExitNotifier answers onExit");
        listener.onExit(activity);
    }
}
