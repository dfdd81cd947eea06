/*
 * Weex component wrapping a Lottie LottieAnimationView. The url and filePath props are alternative
 * sources, and setting one clears the other. playAnimation loads from whichever is set, trying url
 * first, then starts playback, while loop and contentModel act on the host view at once. A
 * listener attached when the host view is built fires a statechange event with an empty detail
 * object on end, cancel and repeat. It fires only while a statechange listener is registered,
 * which addEvent and removeEvent track. pause, resume and cancel forward directly to the view.
 */
package com.raltaria.lottie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieResult;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LottieView extends WXComponent<LottieAnimationView> {
    /**
     * After either setter runs, at most one of _url and _filePath is non-null. Setting a source
     * only stores it; nothing loads until playAnimation.
     */
    private String _url;
    private String _filePath;
    private Boolean _loop;
    /**
     * Starts false so no event is sent before the page subscribes to statechange.
     */
    private Boolean _statechange = false;
    private String _contentModel;

    public LottieView(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public LottieView(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @WXComponentProp(name = "url")
    public void setUrl(String url) {
        this._filePath = null;
        this._url = url;
    }

    @WXComponentProp(name = "filePath")
    public void setFilePath(String filePath) {
        this._url = null;
        this._filePath = filePath;
    }

    @WXComponentProp(name = "loop")
    public void setLoop(Boolean loop) {
        this._loop = loop;
        // True sets LottieDrawable.INFINITE repeats; false sets 0, so the animation plays once.
        if (_loop) {
            getHostView().setRepeatCount(LottieDrawable.INFINITE);
        } else
            getHostView().setRepeatCount(0);
    }

    @WXComponentProp(name = "contentModel")
    public void setContentModel(String contentModel) {
        this._contentModel = contentModel;

        // Maps "ScaleToFill" to FIT_XY, "AspectFill" to CENTER_CROP and "Center" to FIT_CENTER.
        // Any other string leaves the current scale type unchanged.
        if (_contentModel.equals("ScaleToFill")) {
            getHostView().setScaleType(ImageView.ScaleType.FIT_XY);

        } else if (_contentModel.equals("AspectFill")) {
            getHostView().setScaleType(ImageView.ScaleType.CENTER_CROP);

        } else if (_contentModel.equals("Center")) {
            getHostView().setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    @Override
    public void addEvent(String event) {
        // super is called first so the base component keeps its own event handling. The flag only
        // gates the statechange firing in the animator listener.
        super.addEvent(event);
        if (event.equals("statechange")) {
            _statechange = true;
        }
    }

    @Override
    public void removeEvent(String event) {
        super.removeEvent(event);
        if (event.equals("statechange")) {
            _statechange = false;
        }
    }

    @Override
    protected LottieAnimationView initComponentHostView(@NonNull Context context) {
        final LottieAnimationView animationView = new LottieAnimationView(context);
        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The payload is {"detail": {}} in all three callbacks, so listeners cannot tell
                // end, cancel and repeat apart from its contents.
                JSONObject json = new JSONObject();
                try {
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("detail", json);

                    if (_statechange) {
                        LottieView.this.fireEvent("statechange", resultJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                JSONObject json = new JSONObject();
                try {
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("detail", json);
                    if (_statechange) {
                        LottieView.this.fireEvent("statechange", resultJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                JSONObject json = new JSONObject();
                try {
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("detail", json);
                    if (_statechange) {
                        LottieView.this.fireEvent("statechange", resultJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        animationView.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
            }
        });

        return animationView;
    }

    /**
     * Reads the whole file into a byte array sized from File.length and decodes it as UTF-8. Any
     * IOException, including the explicit one for files over Integer.MAX_VALUE bytes, yields null.
     * An empty file yields "", so callers must test for null rather than emptiness.
     */
    public static String readFileContentStr(String filePath) {
        String fileContentStr = "";
        try {
            DataInputStream is = new DataInputStream(new FileInputStream(filePath));
            try {
                File file = new File(filePath);
                long fileLength = file.length();
                if (fileLength > Integer.MAX_VALUE) {
                    throw new IOException("File " + filePath + " too large, was " + fileLength + " bytes.");
                }
                byte[] bytes = new byte[(int) fileLength];
                is.readFully(bytes);
                fileContentStr = new String(bytes, "UTF-8");
            } finally {
                is.close();
            }
            Log.d("readFileContentStr", "Successfully to read out string from file " + filePath);
        } catch (IOException e) {
            Log.d("readFileContentStr", "Fail to read out string from file " + filePath);
            fileContentStr = null;
        }
        return fileContentStr;
    }

    @JSMethod(uiThread = true)
    public void playAnimation() {
        // A non-empty _url wins, an empty string falls through to _filePath, and with neither set
        // the call does nothing.
        if (_url != null && _url.length() > 0) {
            getHostView().setAnimationFromUrl(_url);
            getHostView().playAnimation();
        } else if (_filePath != null && _filePath.length() > 0) {
            String jsonStr = readFileContentStr(_filePath);
            if (jsonStr == null) {
                return;
            }

            // 传递给animationView。
            LottieResult<LottieComposition> lottieResult = LottieCompositionFactory.fromJsonStringSync(jsonStr, _filePath);
            // _filePath serves as the cache key for fromJsonStringSync. If parsing fails the
            // result value is null and nothing plays.
            if (lottieResult.getValue() != null) {
                getHostView().setComposition(lottieResult.getValue());
                getHostView().playAnimation();
            }
        }
    }

    /**
     * Pausing keeps the current progress, so resumeAnimation continues from there. cancelAnimation
     * stops playback and, through the cancel callback above, fires statechange if subscribed.
     */
    @JSMethod(uiThread = true)
    public void pauseAnimation() {
        getHostView().pauseAnimation();
    }

    @JSMethod(uiThread = true)
    public void resumeAnimation() {
        getHostView().resumeAnimation();
    }

    @JSMethod(uiThread = true)
    public void cancelAnimation() {
        getHostView().cancelAnimation();
    }
}
