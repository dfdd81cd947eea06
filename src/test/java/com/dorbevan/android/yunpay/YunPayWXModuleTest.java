/*
 * Tests the UnionPay Weex module against a Robolectric Activity. When no wallet package is
 * installed, show answers type -1 at once. Otherwise it starts the wallet's pay screen, with the
 * config title as tn and mode 00. onActivityResult then turns the pay_result extra into a toast
 * and a type code. setUp builds a fresh Activity and module for each test, and one list gathers
 * every callback payload in order, so callbacks.toString() shows all answers.
 */
package com.dorbevan.android.yunpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YunPayWXModuleTest {
    /**
     * Both invoke and invokeAndKeepAlive add to this list, so the assertions see every answer
     * whichever one the module calls.
     */
    private final List<Object> callbacks = new ArrayList<>();
    private final JSCallback callback = new JSCallback() {
        public void invoke(Object data) {
            callbacks.add(data);
        }

        public void invokeAndKeepAlive(Object data) {
            callbacks.add(data);
        }
    };
    private Activity activity;
    private YunPayWXModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new YunPayWXModule();
        // Set by hand, as Weex would set it on a module. The instance's context is the Activity
        // whose package manager and started activities the tests inspect.
        module.mWXSDKInstance = new WXSDKInstance(activity);
    }

    private void showWithWallet() {
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "com.unionpay";
        // Registering this package makes the stub's checkWalletInstalled find the wallet. Without
        // it, show takes the no-wallet path.
        shadowOf(activity.getPackageManager()).installPackage(wallet);
        JSONObject config = new JSONObject();
        // This title comes back as the tn extra of the pay intent, as
        // showWithWalletStartsPayScreen checks.
        config.put("title", "TN2026");
        module.show(config, callback);
    }

    @Test
    public void showWithoutWalletAnswersMinusOne() {
        module.show(new JSONObject(), callback);
        // Exactly one answer, and its type is the string "-1", not a number.
        assertEquals("[{\"type\":\"-1\"}]", callbacks.toString());
        // Null means no activity was started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void showWithWalletStartsPayScreen() {
        showWithWallet();
        // The stub's startPay starts com.unionpay.PayActivity with request code 10.
        Intent pay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.unionpay", pay.getComponent().getPackageName());
        assertEquals("TN2026", pay.getStringExtra("tn"));
        assertEquals("00", pay.getStringExtra("mode"));
        // No answer yet; it only comes once the pay result reaches onActivityResult.
        assertEquals(0, callbacks.size());
    }

    @Test
    public void payResultsGiveToastAndType() {
        showWithWallet();
        // Each row holds a pay_result value, the expected toast text and the expected type code.
        String[][] cases = {{"success", "支付成功！", "0"}, {"fail", "支付失败！", "1"}, {"cancel", "用户取消了支付", "2"}};
        for (String[] c : cases) {
            // Cleared for each case so that the assertion sees only that result's single answer.
            callbacks.clear();
            // Request code 10 matches UPPayAssistEx.REQUEST_PAY, which the stub's startPay used.
            module.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", c[0])
                    .putExtra("result_data", "{\"sign\":\"s\",\"data\":\"d\"}"));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertEquals("[{\"type\":\"" + c[2] + "\"}]", callbacks.toString());
        }
    }

    @Test
    public void resultWithoutPayResultIsIgnored() {
        showWithWallet();
        // One intent has no extras and one has only an unrelated extra; neither may produce a
        // callback.
        module.onActivityResult(10, Activity.RESULT_OK, new Intent());
        module.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("other", "x"));
        assertEquals(0, callbacks.size());
    }
}
