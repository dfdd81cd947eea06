// Stand-in for the Weex SDK's page instance: it holds the context and keeps the events fired to it.
package com.taobao.weex;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {
    public final List<String> firedEvents = new ArrayList<>();
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void fireEvent(String type, Map<String, Object> data) {
        firedEvents.add(type + " " + data);
    }
}
