/*
 * Shows one of four full-screen dialogs chosen by the "type" extra: a loading toast (1), a WiFi
 * password entry (2), a prompt with one confirm button (3) and a confirm/cancel choice that leads
 * to a scan screen (4). Each type picks a layout variant depending on whether
 * RobotClass.isBranB201Robot accepts the robot type held by the ScanQRAsyncTask singleton, and
 * that variant adds fonts and back/setting buttons. Button clicks reach DalmeliaService, which is
 * bound in onStart and unbound in onStop, and the singleton's 201 callback. KillActivityReceiver,
 * registered in onStart, closes the dialog on a kill broadcast or, for type 1, on connect success
 * or failure. Every close passes through the overridden finish, which sets
 * ActivityConfigs.isCancel, may stop scanning and plays the theme's close animation.
 */
package com.dalmelia.apdemo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.FontUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.util.WIFIUtils;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * 弹出式界面，统一处理多种窗口
 *
 */
public class DialogActivity extends Activity {

    /**
     * Dialog kind read from the "type" extra in init. It stays 0 when the intent has no extras, so
     * no layout is set and only the kill action is registered.
     */
    private int type;

    /**
     * Same object as this, set only when onCreate does not finish at once; the click listeners use
     * it as their Context.
     */
    private Context mContext;
    /**
     * Its onServiceConnected callback is the only place dalmeliaService gets assigned.
     */
    private ServiceConnection mServiceConnection;
    /**
     * Stays null until the binding completes, so every use checks it first.
     */
    private DalmeliaService dalmeliaService;

    /**
     * Layout resource id chosen in init for the current type and passed to setContentView.
     */
    int viewId;
    /**
     * Set once in init and read by every show method to choose fonts and the extra back/setting
     * buttons.
     */
    boolean isBranB201Robot = false;

    /**
     * The same instance must be passed to register and unregister, so it is created once in
     * onCreate.
     */
    private KillActivityReceiver killActivityReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * 退出动画
     */
    private int activityCloseEnterAnimation;
    /**
     * Both ids come from initAnim and are 0 when the theme defines no close animations; finish
     * passes them to overridePendingTransition.
     */
    private int activityCloseExitAnimation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An intent that only brought an existing instance to the front makes this new instance
        // finish at once, skipping all setup.
        if ((getIntent().getFlags() &
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            this.finish();
        } else {
            Utils.updateLanguage(this);
            mContext = this;
            killActivityReceiver = new KillActivityReceiver();
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    dalmeliaService = ((DalmeliaService.DalmeliaBinder) service).getService();
                }
            };
            // 去除标题&设置全屏
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Both run after the window features are set, because requestWindowFeature must come
            // before the setContentView call that init makes.
            initAnim();
            init();
        }
    }

    @Override
    protected void onStart() {
        // Binding is asynchronous: dalmeliaService stays null until onServiceConnected runs, so a
        // click right after the dialog appears can find it unset.
        Intent service = new Intent(getApplicationContext(), DalmeliaService.class);
        // BIND_AUTO_CREATE starts DalmeliaService if it is not running; this binding is released
        // in onStop.
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Runs after onCreate, so type is already set when the filter is built.
        registBroadCastReceiver();
        super.onStart();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // peekDecorView returns null before the window has a view, in which case the keyboard is
        // left as it is.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    private void initAnim() {

        // Two-step lookup: first the theme's windowAnimationStyle resource, then the close
        // animations inside that style. A missing attribute yields 0 through the default argument.
        TypedArray modalStyle = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowAnimationStyle});
        int modalStyleResId = modalStyle.getResourceId(0, 0);
        // TypedArrays must be recycled after use; the second one is recycled below for the same
        // reason.
        modalStyle.recycle();

        TypedArray animationStyle = getTheme().obtainStyledAttributes(modalStyleResId,
                new int[]{android.R.attr.activityCloseEnterAnimation,
                        android.R.attr.activityCloseExitAnimation
                });

        activityCloseEnterAnimation = animationStyle.getResourceId(0, 0);
        activityCloseExitAnimation = animationStyle.getResourceId(1, 0);
        animationStyle.recycle();
    }

    private void init() {
        Utils.closeKeyboard(this);
        Bundle bundle = getIntent().getExtras(); // 取出Bundle对象

        if (null != bundle) {
            // The robot type comes from the ScanQRAsyncTask singleton, not from the intent, so
            // that task must already hold the current type.
            isBranB201Robot = RobotClass.isBranB201Robot(ScanQRAsyncTask.getAsyncTask().getType());
            // getInt returns 0 for a missing key, which falls to the default branch and leaves the
            // window without content.
            type = bundle.getInt("type");

            switch (type) {
                case 1:
                    if (isBranB201Robot) {
                        viewId = Utils.getResourceIdByName("R.layout.braind_toast_layout_201");
                        LogMgr.d(">>>> R.layout.braind_toast_layout_201");
                    } else {
                        viewId = Utils.getResourceIdByName("R.layout.braind_toast_layout");
                    }
                    // Must run before findViewById below, otherwise the lookups return null.
                    setContentView(viewId);
                    if (isBranB201Robot) {
                        GifImageView gifImageView = (GifImageView) findViewById(Utils.getResourceIdByName("R.id.toast_image"));
                        TextView txLoading = (TextView) findViewById(Utils.getResourceIdByName("R.id.toast_text"));
                        txLoading.setTypeface(FontUtils.getBlackFont(this));
                        Button btnBack = (Button) findViewById(Utils.getResourceIdByName("R.id.btn_back"));
                        Button btnSetting = (Button) findViewById(Utils.getResourceIdByName("R.id.input_wifi_201_btn_seting"));
                        // Back only closes the dialog; unlike the WiFi back button it does not
                        // notify the service.
                        btnBack.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });

                        btnSetting.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The setting button forwards to the 201 callback only when one is
                                // set, then closes either way. The same pattern repeats in the
                                // other dialogs.
                                if (ScanQRAsyncTask.getAsyncTask().get201Callback() != null) {
                                    ScanQRAsyncTask.getAsyncTask().get201Callback().onSeting();
                                }
                                finish();
                            }
                        });
                        // For type 1 only the 201 variant updates the lesson views; the other
                        // layout gets no listeners here.
                        processRobotULessonUI();
                    }
                    break;
                case 2:
                    String wifiName = null;
                    if (isBranB201Robot) {
                        viewId = Utils.getResourceIdByName("R.layout.fragment_add_robot_input_wifi_201");
                        LogMgr.d(">>>> R.layout.fragment_add_robot_input_wifi_201");
                    } else {
                        viewId = Utils.getResourceIdByName("R.layout.wifi_chaining_dialog_new");
                    }
                    setContentView(viewId);
                    // A missing "wifiName" extra gives null, which the name field then shows as
                    // empty text.
                    wifiName = bundle.getString("wifiName");
                    showWifiDialog(wifiName);
                    processRobotULessonUI();
                    break;
                case 3:
                    String message = null;
                    if (isBranB201Robot) {
                        viewId = Utils.getResourceIdByName("R.layout.confirm_prompt_dialog_201");
                        LogMgr.d(">>>> R.layout.confirm_prompt_dialog_201");
                    } else {
                        viewId = Utils.getResourceIdByName("R.layout.confirm_prompt_dialog_new");
                    }
                    setContentView(viewId);
                    processRobotULessonUI();
                    message = bundle.getString("message");
                    // getInt returns 0 when the extra is absent.
                    int errorType = bundle.getInt("errorType");
                    LogMgr.d("3" + "message:" + message);

                    showPromptDialog(message, errorType);
                    break;

                case 4:
                    if (isBranB201Robot) {
                        viewId = Utils.getResourceIdByName("R.layout.confirm_select_dialog_201");
                    } else {
                        viewId = Utils.getResourceIdByName("R.layout.confirm_select_dialog_new");
                    }
                    setContentView(viewId);
                    // This type reads its own extras inside showSelectDialog rather than here.
                    showSelectDialog(bundle);
                    break;
                default:
                    break;
            }
            // -1 is MATCH_PARENT for width and height, so the window fills the screen. It runs
            // only when extras exist.
            getWindow().setLayout(-1, -1);
        }
    }

    /**
     * 显示WiFi输入弹窗
     *
     * @param wifiName
     */
    private void showWifiDialog(final String wifiName) {
        // Cleared while the dialog is open and set to true only when Next is tapped, so it tells
        // whether the user went on.
        ActivityConfigs.isNext = false;
        final TextView etWifiName = (TextView) this
                .findViewById(Utils.getResourceIdByName("R.id.id_et_wifi_name"));
        final EditText etWifiPas = (EditText) this
                .findViewById(Utils.getResourceIdByName("R.id.id_et_wifi_pas"));
        Button btnNext = (Button) this.findViewById(Utils.getResourceIdByName("R.id.id_btn_next"));
        Button btnBack = (Button) this.findViewById(Utils.getResourceIdByName("R.id.btn_back"));
        if (isBranB201Robot) {
            TextView wifi_title_201 = (TextView) this
                    .findViewById(Utils.getResourceIdByName("R.id.tx_wifi_title_201"));
            TextView wifi_content_201 = (TextView) this
                    .findViewById(Utils.getResourceIdByName("R.id.tx_wifi_content_201"));
            TextView wifi_name_201 = (TextView) this
                    .findViewById(Utils.getResourceIdByName("R.id.tv_wifi_name"));
            TextView wifi_psw_201 = (TextView) this
                    .findViewById(Utils.getResourceIdByName("R.id.tv_wifi_pas"));
            wifi_title_201.setTypeface(FontUtils.getBlackFont(this));
            wifi_content_201.setTypeface(FontUtils.getBoldFont(this));
            wifi_name_201.setTypeface(FontUtils.getBoldFont(this));
            wifi_psw_201.setTypeface(FontUtils.getBoldFont(this));
            etWifiName.setTypeface(FontUtils.getBoldFont(this));
            etWifiPas.setTypeface(FontUtils.getBoldFont(this));
            btnNext.setTypeface(FontUtils.getBlackFont(this));
            Button btnSetting = (Button) this
                    .findViewById(Utils.getResourceIdByName("R.id.input_wifi_201_btn_seting"));
            btnSetting.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (ScanQRAsyncTask.getAsyncTask().get201Callback() != null) {
                        ScanQRAsyncTask.getAsyncTask().get201Callback().onSeting();
                    }

                    finish();
                }
            });
        }
        etWifiName.setText(wifiName);
        // Focus goes to the name field.
        etWifiName.requestFocus();
        View.OnClickListener btnNextListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityConfigs.isNext = true;

                // The trimmed password may be empty; it is passed on without a check.
                String wifiPas = etWifiPas.getText().toString().trim();
                // If the service is not yet bound the tap keeps the dialog open, although isNext
                // is already true.
                if (dalmeliaService != null) {
                    // finish does not end this method, so next still runs after it with the
                    // captured name and password.
                    finish();
                    dalmeliaService.next(wifiName, wifiPas);
                }
            }
        };
        View.OnClickListener btnBackListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back tells the service only when bound, but closes the dialog in every case.
                if (dalmeliaService != null) {
                    dalmeliaService.nextBack();
                }
                finish();
            }

        };
        btnNext.setOnClickListener(btnNextListener);
        btnBack.setOnClickListener(btnBackListener);
    }

    /**
     * Returns WIFIUtils.getSecurity for the first scan result whose SSID equals ssid, or 0 when
     * startScan returns false or nothing matches. startScan only requests a scan, so
     * getScanResults returns the latest results already stored.
     */
    private int getWiFIType(String ssid) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.startScan()) {
            List<ScanResult> scanResultList = wifiManager.getScanResults();

            LogMgr.d("ssid:" + ssid);
            for (int i = 0; i < scanResultList.size(); i++) {
                ScanResult scanRet = scanResultList.get(i);
                if (scanRet.SSID != null && scanRet.SSID.equals(ssid))
                    return WIFIUtils.getSecurity(scanRet.capabilities);
            }
        }
        return 0;
    }

    /**
     * 通用选择弹窗 版本更新用
     *
     * @param bundle
     */
    private void showSelectDialog(Bundle bundle) {
        // The message extra is a resource name resolved by Utils.getResourceIdByName and then read
        // as a string resource.
        String messageId = bundle.getString(ActivityConfigs.BUNDLE_KEY_MESSAGE);
        String message = mContext.getResources().getString(Utils.getResourceIdByName(messageId));

        LogMgr.d("4" + "  message:" + message);

        // Held in finals so the confirm listener can store them when clicked; getInt yields 0 if
        // the app type is missing.
        final String appVersion = bundle.getString(ActivityConfigs.BUNDLE_KEY_APP_VERSION);
        final int appType = bundle.getInt(ActivityConfigs.BUNDLE_KEY_APP_TYPE);

        View.OnClickListener btnConfirmListener = new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Runs with the connection closed and the chosen app type and version stored both
                // globally and under "app_version" before switching screens. Until the service is
                // bound the tap does nothing.
                if (dalmeliaService == null) {
                    return;
                }
                dalmeliaService.closeAllConnection();
                GlobalConfig.APP_TYPE = appType;
                GlobalConfig.APP_VERSION = appVersion;
                GlobalConfig.IS_CARRY_OUT_OFF = false;
                SharedPreferencesUtils.putString(mContext, "app_version", GlobalConfig.APP_VERSION);
                Intent intent = new Intent();
                // 如果是C0机器人，跳转到C0App下载界面
                if (RobotClass.isBranDRobot(GlobalConfig.BRAIN_TYPE)) {
                    intent.setClass(mContext, ScanC0Activity.class);
                    Bundle extras = new Bundle();
                    // Only the ScanC0Activity path carries an "activity_action" extra.
                    extras.putInt("activity_action", ScanC0Activity.ACTION_SCAN);
                    intent.putExtras(extras);
                } else {
                    intent.setClass(mContext, ScanActivity.class);
                }
                startActivity(intent);
                // Reconnect is switched off both in GlobalConfig and on the scan task once the new
                // screen has started.
                GlobalConfig.IS_CONNECT_AGAIN = false;
                ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);
                finish();
            }
        };
        TextView tvConfirm_content = (TextView) this
                .findViewById(Utils.getResourceIdByName("R.id.tv_confirm_content"));

        tvConfirm_content.setText(message);
        Button btn_confirm = (Button) findViewById(Utils.getResourceIdByName("R.id.btn_confirm"));
        Button btn_cancel = (Button) findViewById(Utils.getResourceIdByName("R.id.btn_cancel"));

        btn_confirm.setOnClickListener(btnConfirmListener);
        // btnCancelListener is a field initialised when the activity is constructed, so it already
        // exists here. It reads dalmeliaService at click time, not at setup.
        btn_cancel.setOnClickListener(btnCancelListener);
        // Only the 201 layout has back and setting buttons, so listeners and fonts are set only
        // then.
        if (isBranB201Robot) {
            Button btnBack = (Button) this.findViewById(Utils.getResourceIdByName("R.id.btn_back"));
            Button btnSetting = (Button) this
                    .findViewById(Utils.getResourceIdByName("R.id.input_wifi_201_btn_seting"));
            btnBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            btnSetting.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (ScanQRAsyncTask.getAsyncTask().get201Callback() != null) {
                        ScanQRAsyncTask.getAsyncTask().get201Callback().onSeting();
                    }
                    finish();
                }
            });
            tvConfirm_content.setTypeface(FontUtils.getBlackFont(this));
            btn_confirm.setTypeface(FontUtils.getBlackFont(this));
            btn_cancel.setTypeface(FontUtils.getBlackFont(this));
        }
    }

    /**
     * Cancel asks the service to stop reconnecting when it is bound, and closes the dialog even
     * when it is not.
     */
    private View.OnClickListener btnCancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (dalmeliaService != null) {
                dalmeliaService.cancelReconnect();
            }
            finish();
        }
    };


    /**
     * 提示弹框
     */
    private void showPromptDialog(String message, int errorType) {
        TextView tvConfirm_content = (TextView) this
                .findViewById(Utils.getResourceIdByName("R.id.tv_confirm_content"));
        Button btnConfirm = (Button) this
                .findViewById(Utils.getResourceIdByName("R.id.btn_confirm"));
        // A null message shows as empty text.
        tvConfirm_content.setText(message);
        if (isBranB201Robot) {
            tvConfirm_content.setTypeface(FontUtils.getBlackFont(this));
            btnConfirm.setTypeface(FontUtils.getBlackFont(this));
            Button btnBack = (Button) this.findViewById(Utils.getResourceIdByName("R.id.btn_back"));
            Button btnSetting = (Button) this
                    .findViewById(Utils.getResourceIdByName("R.id.input_wifi_201_btn_seting"));
            btnBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            btnSetting.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (ScanQRAsyncTask.getAsyncTask().get201Callback() != null) {
                        ScanQRAsyncTask.getAsyncTask().get201Callback().onSeting();
                    }
                    finish();
                }
            });
        }
        // Focus goes to the confirm button.
        btnConfirm.requestFocus();
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // On 201 robots, confirming reports the finished connect state and keeps
                // auto-reconnect on; on others it turns auto-reconnect off. Both paths then cancel
                // the 40 s WiFi timeout if the service is bound.
                if (isBranB201Robot) {
                    if (ScanQRAsyncTask.getAsyncTask().get201Callback() != null) {
                        ScanQRAsyncTask.getAsyncTask().get201Callback().onConnectStateFinish();
                    }
                    ScanQRAsyncTask.getAsyncTask().setAutoReconnect(true);
                } else {
                    ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);
                }
                if (dalmeliaService != null) {
                    dalmeliaService.cancelWifi40STimeout();
                }
                finish();
            }
        });
    }

    /**
     * U
     * 点体验课程，机器人显示第几步骤
     */
    private void processRobotULessonUI() {
        // Only the 201 layouts are styled; the null checks let layouts without the lesson views
        // pass. An APP_U_FUNC_TYPE of 0 hides both views, and any other value shows them in the
        // black font.
        if (isBranB201Robot) {
            TextView tv_lesson_title = (TextView) (this
                    .findViewById(Utils.getResourceIdByName("R.id.tx_lesson_title")));
            TextView tv_lesson_step = (TextView) (this
                    .findViewById(Utils.getResourceIdByName("R.id.txt_201_lesson_number_2")));
            if (GlobalConfig.APP_U_FUNC_TYPE == 0) {
                if (tv_lesson_title != null) {
                    tv_lesson_title.setVisibility(View.GONE);
                }
                if (tv_lesson_step != null) {
                    tv_lesson_step.setVisibility(View.GONE);
                }
            } else {
                if (tv_lesson_title != null) {
                    tv_lesson_title.setTypeface(FontUtils.getBlackFont(this));
                    tv_lesson_title.setVisibility(View.VISIBLE);
                }
                if (tv_lesson_step != null) {
                    tv_lesson_step.setTypeface(FontUtils.getBlackFont(this));
                    tv_lesson_step.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Unbinding and unregistering mirror onStart; the final finish closes the dialog whenever
        // it stops being visible, so it is never restarted.
        super.onStop();
        unbindService(mServiceConnection);
        unRegistBroadCastReceiver();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Set on every close, whichever button or broadcast caused it.
        ActivityConfigs.isCancel = true;
        // 应用不在前台时关闭扫码
        if (!Utils.isAppOnForeground(this)) {
            ScanQRAsyncTask.getAsyncTask().closeScan();
        }
        //退出动画
        overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
    }

    @Override
    protected void onDestroy() {
        // Adds nothing beyond the framework's own teardown.
        super.onDestroy();
    }

    /**
     * Opens another instance of this activity as a type 1 loading dialog. FLAG_ACTIVITY_NEW_TASK
     * is needed because it starts from the application context, not from an activity.
     */
    private void showWIFILoadingDialog() {

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getBaseContext(), DialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        intent.putExtras(bundle);
        getApplicationContext().startActivity(intent);

    }

    /**
     * 注册广播接收器
     */
    private void registBroadCastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // The kill action is always handled, for every type.
        intentFilter.addAction(ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY);
        // The loading screen closes when the connect it shows ends, also when it failed before
        // this screen listened.
        if (type == 1) {
            intentFilter.addAction(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_SUCCESS);
            intentFilter.addAction(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED);
            // A failure stored on the static service instance is handed straight to the receiver
            // before registration. That shows the failure prompt and closes this dialog at once.
            if (DalmeliaService.service.connectFailure != null) {
                killActivityReceiver.onReceive(this, DalmeliaService.service.connectFailure);
            }
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this app process.
        localBroadcastManager.registerReceiver(killActivityReceiver, intentFilter);
    }

    private void unRegistBroadCastReceiver() {
        // Called from onStop, so it needs the registration made in the matching onStart.
        localBroadcastManager.unregisterReceiver(killActivityReceiver);
    }

    /**
     * Inner class so it can finish the enclosing dialog. Each action it is registered for closes
     * the dialog; a connect-failed action first asks the service to show the failure prompt with
     * the same intent.
     */
    public class KillActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogMgr.d(">>>> KillActivityReceiver action = " + action + "  context = " + context.getClass());
            if (ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED.equals(action)) {
                // Goes through the static DalmeliaService.service, not the bound dalmeliaService,
                // so it works before binding completes.
                DalmeliaService.service.showConnectFailedPrompt(intent);
            }
            DialogActivity.this.finish();
        }
    }


}
