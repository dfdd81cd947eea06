// Does the Weex host's part: creates the plug-ins over a Robolectric Activity, calls them with the command line's input and prints what comes back.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.dorbevan.android.yunpay.YunPayWXModule;
import com.raltaria.lottie.LottieModel;
import com.raltaria.lottie.LottieView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Counts answers so that waitUntil can tell when every download has reported.
     */
    private final List<Object> callbacks = new ArrayList<>();
    private final JSCallback print = new JSCallback() {
        public void invoke(Object data) {
            // Both callback methods do the same thing, so each answer is printed and counted once
            // whichever one the plug-in calls.
            invokeAndKeepAlive(data);
        }

        public void invokeAndKeepAlive(Object data) {
            System.out.println("callback " + data);
            callbacks.add(data);
        }
    };

    /**
     * Waits at most 200 rounds of 50 ms, about 10 s, draining the main looper each round. It
     * returns without error on timeout.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        // Set before any download, so that saving into Download is allowed, as LottieTest's
        // mounted case requires.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(activity);

        // Each input comes from a system property, and an unset property skips its step.
        String urls = System.getProperty("download.urls");
        if (urls != null) {
            LottieModel model = new LottieModel();
            model.mWXSDKInstance = instance;
            model.downloadUrls(urls, print);
            // Expects one answer per comma-separated URL; for example, "a,b" waits for 2. A URL
            // that never answers makes this wait the full 10 s.
            waitUntil(() -> callbacks.size() >= urls.split(",").length);
        }

        // Each row pairs the kind of source with its property value, so a file and a URL can both
        // be played in one run.
        String[][] animations = {{"filePath", System.getProperty("lottie.file")}, {"url", System.getProperty("lottie.url")}};
        for (String[] prop : animations) {
            if (prop[1] == null) {
                continue;
            }
            LottieView view = new LottieView(instance, null, new BasicComponentData());
            // Each view gets its own 100 by 100 host, added beside any earlier one.
            activity.addContentView(view.getHostView(), new ViewGroup.LayoutParams(100, 100));
            // Registered before playing, so the end of the animation fires statechange and it is
            // printed below.
            view.addEvent("statechange");
            if (prop[0].equals("url")) {
                view.setUrl(prop[1]);
            } else {
                view.setFilePath(prop[1]);
            }
            view.playAnimation();
            // Waits for a composition. A source that never loads waits out about 10 s and then
            // prints "nothing".
            waitUntil(() -> view.getHostView().getComposition() != null);
            // Ten seconds of looper time lets an animation up to that length run to its end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            System.out.println("played " + prop[1] + ": " + (view.getHostView().getComposition() == null ? "nothing"
                    : view.getHostView().getComposition().getDuration() + " ms, progress " + view.getHostView().getProgress()));
            for (String event : instance.firedEvents) {
                System.out.println("event " + event);
            }
            // Cleared so that the next view prints only its own events.
            instance.firedEvents.clear();
        }

        String tn = System.getProperty("pay.tn");
        if (tn != null) {
            // Boolean.getBoolean is true only when pay.wallet is "true", ignoring case. Otherwise
            // no wallet is installed and show answers at once.
            if (Boolean.getBoolean("pay.wallet")) {
                PackageInfo wallet = new PackageInfo();
                wallet.packageName = "com.unionpay";
                shadowOf(activity.getPackageManager()).installPackage(wallet);
            }
            YunPayWXModule pay = new YunPayWXModule();
            pay.mWXSDKInstance = instance;
            JSONObject config = new JSONObject();
            config.put("title", tn);
            pay.show(config, print);
            // Null when show started no pay screen, as happens without a wallet.
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            if (screen != null) {
                System.out.println("pay screen started: " + screen.intent + " " + screen.intent.getExtras());
                // Any pay.result other than fail, including an unset one, answers cancel.
                String answer = "fail".equals(System.getProperty("pay.result")) ? "fail" : "cancel";
                // Passes back the request code the pay screen was started with, as Weex forwards
                // an activity result to the module.
                pay.onActivityResult(screen.requestCode, Activity.RESULT_OK, new Intent().putExtra("pay_result", answer));
                System.out.println("toast " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
