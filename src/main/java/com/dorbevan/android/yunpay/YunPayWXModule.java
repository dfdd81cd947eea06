/*
 * Weex module that connects JavaScript to the UPPayAssistEx payment library. show checks that the
 * wallet is installed, stores the callback, and starts a payment with the "title" config value as
 * the transaction argument. onActivityResult later maps the returned pay_result to a type code and
 * sends it back through that stored callback. Because the callback field is shared state,
 * onActivityResult relies on show having run first.
 */
package com.dorbevan.android.yunpay;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.unionpay.UPPayAssistEx;

public class YunPayWXModule extends WXSDKEngine.DestroyableModule {
    /**
     * Passed unchanged as the mode argument to both startPay and verify.
     */
    private static String mMode = "00";

    private JSCallback jsCallback;

    @JSMethod(uiThread = true)
    public void show(final JSONObject config, final JSCallback callback) {
        // With a non-Activity context nothing happens and the callback is never invoked.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            this.jsCallback = callback;
            //判断安装支付控件
            if (!UPPayAssistEx.checkWalletInstalled(mWXSDKInstance.getContext())) {
                JSONObject data = new JSONObject();
                data.put("type", "-1");
                // Type "-1" means no wallet was found, and no payment is started.
                callback.invoke(data);
                return;
            }

            String tn = config.getString("title");
            UPPayAssistEx.startPay(mWXSDKInstance.getContext(), null, null, tn, mMode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (data == null || data.getExtras() == null) {
            return;
        }

        String state = "0";
        String msg = "";
        // Intents without a pay_result extra belong to other requests and are ignored just below.
        String str = data.getExtras().getString("pay_result");
        // 不是支付结果的回调
        if (str == null) {
            return;
        }
        // The codes are "success" to "0", "fail" to "1" and "cancel" to "2". Any other value keeps
        // the initial "0" and shows an empty toast message.
        if (str.equalsIgnoreCase("success")) {
            if (data.hasExtra("result_data")) {
                String sign = data.getExtras().getString("result_data");
                try {
                    JSONObject dataOrg = JSON.parseObject(sign);
                    String dataSign = dataOrg.getString("sign");
                    String dataContent = dataOrg.getString("data");
                    // The boolean from verify is not read and parse errors are swallowed, so
                    // success is reported whatever result_data holds.
                    verify(dataContent, dataSign, mMode);
                } catch (Exception e) {
                }
            }

            msg = "支付成功！";
            state = "0";
        } else if (str.equalsIgnoreCase("fail")) {
            msg = "支付失败！";
            state = "1";
        } else if (str.equalsIgnoreCase("cancel")) {
            msg = "用户取消了支付";
            state = "2";
        }

        Toast.makeText(mWXSDKInstance.getContext(), msg, Toast.LENGTH_LONG).show();

        JSONObject res = new JSONObject();
        res.put("type", state);
        jsCallback.invoke(res);

    }

    private boolean verify(String msg, String sign64, String mode) {
        // 客户端不做验签，始终返回 true
        return true;
    }

    /**
     * Calls destroy, whose body is empty here.
     */
    @JSMethod(uiThread = true)
    public void dismiss() {
        destroy();
    }

    @Override
    public void destroy() {

    }
}
