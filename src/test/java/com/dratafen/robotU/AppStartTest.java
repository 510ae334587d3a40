/*
 * Checks MainActivity start-up and several small SDK helpers under Robolectric: the splash view,
 * the language reply sent to Unity, the stored robot and app types, dialog layouts found by
 * resource name, opening the Wi-Fi settings, and the RobotClass and Utils checks on robot types
 * and versions. Unity calls go through MainActivity.unityWrapperHandler, and replies are read back
 * from the log through AndroidHost. tearDown restores the default locale and calls
 * AndroidHost.reset so no static state carries over to the next test.
 */
package com.dratafen.robotU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.DialogActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Saved when the test instance is built, so tearDown can undo the locale changes made in
     * languageTwIsReportedOnlyForChinese.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
        AndroidHost.reset();
    }

    @Test
    public void startShowsTheSplashUntilUnityHidesIt() {
        MainActivity main = AndroidHost.launchMain();
        // The first child of the content view holds the splash as its only child, which is
        // recognised by having a background.
        ViewGroup unityView = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, unityView.getChildCount());
        assertNotNull(unityView.getChildAt(0).getBackground());

        MainActivity.unityWrapperHandler.Unity2Platform_HideSplash();
        AndroidHost.pump(50);
        assertEquals(0, unityView.getChildCount());
    }

    @Test
    public void languageTwIsReportedOnlyForChinese() {
        AndroidHost.launchMain();
        MainActivity.unityWrapperHandler.Unity2Platform_InitScanLib("root");
        AndroidHost.pump(50);
        // Three calls are made, under TAIWAN, CHINA and US, but only two replies may arrive: "1"
        // for TAIWAN and "0" for CHINA, none for US.
        Locale.setDefault(Locale.TAIWAN);
        MainActivity.unityWrapperHandler.Unity2Platform_GetIsLanguageTW("");
        Locale.setDefault(Locale.CHINA);
        MainActivity.unityWrapperHandler.Unity2Platform_GetIsLanguageTW("");
        Locale.setDefault(Locale.US);
        MainActivity.unityWrapperHandler.Unity2Platform_GetIsLanguageTW("");
        assertEquals("1", AndroidHost.waitForUnity("IsLanguageTW", 0, 100));
        assertEquals("0", AndroidHost.waitForUnity("IsLanguageTW", 1, 100));
        assertEquals(2, AndroidHost.countUnity("IsLanguageTW"));
    }

    @Test
    public void robotAndAppTypesAreKept() {
        MainActivity main = AndroidHost.launchMain();
        MainActivity.unityWrapperHandler.Unity2Platform_SetRobotType("12");
        MainActivity.unityWrapperHandler.Unity2Platform_SetAppType("5");
        // Robot type 12 and app type 5 are stored under the keys "type" and "app_type"; 0 is the
        // default read when a key is missing.
        assertEquals(12, SharedPreferencesUtils.getInt(main, "type", 0));
        assertEquals(5, SharedPreferencesUtils.getInt(main, "app_type", 0));
    }

    @Test
    public void dialogShowsTheLayoutFoundByName() {
        AndroidHost.launchMain();
        int layout = Utils.getResourceIdByName("R.layout.confirm_prompt_dialog_new");
        // The lookup by name must return the generated R id; an unknown name yields 0, as checked
        // at the end of the test.
        assertEquals(R.layout.confirm_prompt_dialog_new, layout);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        Intent intent = new Intent(AndroidHost.app(), DialogActivity.class).putExtra("type", 3)
                .putExtra("message", "hello").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AndroidHost.app().startActivity(intent);
        Activity dialog = AndroidHost.waitForTop(DialogActivity.class, 2000);
        TextView content = dialog.findViewById(Utils.getResourceIdByName("R.id.tv_confirm_content"));
        assertEquals("hello", content.getText().toString());
        assertEquals(0, Utils.getResourceIdByName("R.layout.no_such_layout"));
    }

    // The SDK set up with the application context still opens the Wi-Fi settings.
    @Test
    public void wifiSettingsOpenFromTheApplicationContext() {
        AndroidHost.launchMain();
        // Setting the SDK up with the application context instead of MainActivity is the case this
        // test covers.
        ScanQRAsyncTask.getAsyncTask().init(AndroidHost.app());
        ScanQRAsyncTask.getAsyncTask().openWifiSettings(null);
        AndroidHost.pump(50);
        // No activity of this app handles the settings intent, so AndroidHost lists it in
        // otherIntents.
        assertEquals("android.settings.WIFI_SETTINGS", AndroidHost.otherIntents().get(0).getAction());
    }

    @Test
    public void robotFamiliesAndMatching() {
        // Type 80 belongs to the B201 family but not to the D or F families.
        assertTrue(RobotClass.isBranB201Robot(80));
        assertFalse(RobotClass.isBranDRobot(80));
        assertFalse(RobotClass.isFRobot(80));
        assertTrue(RobotClass.isBranDRobot(RobotClass.TYPE_C0) && RobotClass.isBranDRobot(RobotClass.TYPE_COMM));
        assertTrue(RobotClass.isMBranDRobot(RobotClass.TYPE_M2_1));
        // Case by case: a second argument of 0 or of the same type matches, C0 against 80 does
        // not, and M0 against C0 does.
        assertTrue(RobotClass.matchRobotType(80, 0));
        assertTrue(RobotClass.matchRobotType(80, 80));
        assertFalse(RobotClass.matchRobotType(RobotClass.TYPE_C0, 80));
        assertTrue(RobotClass.matchRobotType(RobotClass.TYPE_M0, RobotClass.TYPE_C0));
        assertEquals(80, Utils.analysisRobotType("80"));
        // A type string that is not a number gives -1.
        assertEquals(-1, Utils.analysisRobotType("C0"));
        // Versions are compared part by part as numbers: 10 is greater than 9 in the third part,
        // although "10" sorts before "9" as text. "1.2" and "1.2.1" must not compare as equal.
        assertTrue(Utils.compareVersion("1.2.10", "1.2.9") > 0);
        assertNotEquals(0, Utils.compareVersion("1.2", "1.2.1"));
    }
}
