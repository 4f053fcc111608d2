package com.lanvatia;

import android.content.Context;
import android.util.Log;

import com.lanvatia.common.AiUtil;
import com.lanvatia.core.AiSpeechEngine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device registration and the engine's resource files.
 */
public class AIEngineHelper {
    private static final String TAG = AIEngineHelper.class.getSimpleName();

    /**
     * Registers this device with the evaluation service using the appKey and secretKey of params,
     * and returns the reply's text, or "" when no reply can be had.
     */
    public static String getSerialNumber(Context context, JSONObject params) throws JSONException {
        params.put("deviceId", AiSpeechEngine.getDeviceId(context));
        String reply = AIEngine.aiengine_register_device(params.toString());
        return reply == null ? "" : reply;
    }

    /**
     * Copies the asset, or with unzip unpacks it, into the app's files unless that was done
     * before, and returns the copy's absolute path, or null when the asset can't be had.
     */
    public static String extractResourceOnce(Context context, String assetName, boolean unzip) {
        File target = new File(context.getFilesDir(), unzip ? assetName.replaceFirst("\\.zip$", "") : assetName);
        if (!target.exists()) {
            if (unzip) {
                target = AiUtil.unzipFile(context, assetName);
            } else {
                try (InputStream in = context.getAssets().open(assetName)) {
                    AiUtil.writeToFile(target, in);
                } catch (IOException e) {
                    Log.e(TAG, "can't extract " + assetName, e);
                    target.delete();
                    target = null;
                }
            }
        }
        return target == null ? null : target.getAbsolutePath();
    }
}
