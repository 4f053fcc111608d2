package com.lanvatia;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the native speech-evaluation library and its cloud service, which can't be had.
 * It keeps only what this project calls: the device id, engines created from a JSON config, one
 * evaluation session per engine that is fed 16-bit PCM and answers on stop, and the device
 * registration, which always refuses as the licence service does for keys it does not know.
 * A session's overall score compares how long the audio is voiced with how long the reference
 * text takes to read (0.4 s a word); it is not a pronunciation assessment.
 */
public class AIEngine {
    private static final double SECONDS_PER_WORD = 0.4;
    private static final int VOICED_LEVEL = 500;
    private static final Map<Long, Set<String>> engines = new HashMap<>();
    private static final Map<Long, Session> sessions = new HashMap<>();
    private static long lastEngine;

    private static class Session {
        final String core;
        final JSONObject param;
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();

        Session(String core, JSONObject param) {
            this.core = core;
            this.param = param;
        }
    }

    /**
     * Writes this device's id, the same on every call, and returns its length.
     */
    public static int aiengine_get_device_id(byte[] deviceId, Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] id = UUID.nameUUIDFromBytes((Build.MANUFACTURER + Build.MODEL + androidId).getBytes())
                .toString().replace("-", "").getBytes();
        int length = Math.min(id.length, deviceId.length);
        System.arraycopy(id, 0, deviceId, 0, length);
        return length;
    }

    /**
     * Registers a device with the service and returns its reply. No key is known here, so it
     * always refuses.
     */
    public static String aiengine_register_device(String request) throws JSONException {
        JSONObject json = new JSONObject(request);
        if (TextUtils.isEmpty(json.optString("appKey")) || TextUtils.isEmpty(json.optString("secretKey"))) {
            return "{\"error\":\"invalid parameters\"}";
        }
        return "{\"error\":\"invalid appKey, not found\"}";
    }

    /**
     * Creates an engine from cfg, which names the resource folder and the coreList; returns its
     * handle, or 0 when the folder is missing or no core is given.
     */
    public static synchronized long aiengine_new(String cfg) {
        try {
            JSONObject json = new JSONObject(cfg);
            JSONArray coreList = json.getJSONArray("coreList");
            Set<String> cores = new HashSet<>();
            for (int i = 0; i < coreList.length(); i++) {
                cores.add(coreList.getJSONObject(i).optString("coreType"));
            }
            if (cores.isEmpty() || !new File(json.getString("resource")).isDirectory()) {
                return 0;
            }
            engines.put(++lastEngine, cores);
            return lastEngine;
        } catch (JSONException e) {
            return 0;
        }
    }

    public static synchronized int aiengine_delete(long engine) {
        sessions.remove(engine);
        return engines.remove(engine) == null ? -1 : 0;
    }

    /**
     * Opens a session on the given core for the request param and writes its id.
     */
    public static synchronized int aiengine_start(long engine, String core, String param, byte[] id) {
        if (!engines.containsKey(engine)) {
            return -1;
        }
        try {
            sessions.put(engine, new Session(core, new JSONObject(param)));
        } catch (JSONException e) {
            return -1;
        }
        byte[] token = UUID.randomUUID().toString().replace("-", "").getBytes();
        System.arraycopy(token, 0, id, 0, Math.min(token.length, id.length));
        return 0;
    }

    public static synchronized int aiengine_feed(long engine, byte[] data, int size) {
        Session session = sessions.get(engine);
        if (session == null) {
            return -1;
        }
        session.audio.write(data, 0, size);
        return 0;
    }

    public static synchronized int aiengine_cancel(long engine) {
        return sessions.remove(engine) == null ? -1 : 0;
    }

    /**
     * Ends the session and returns its answer: a result with overall from 0 to the request's rank,
     * or errId and error when the core is not one the engine was created with or no voice was fed.
     */
    public static synchronized String aiengine_stop(long engine) {
        Session session = sessions.remove(engine);
        JSONObject request = session.param.optJSONObject("request");
        int sampleRate = session.param.optJSONObject("audio").optInt("sampleRate");
        byte[] pcm = session.audio.toByteArray();
        int frame = sampleRate / 50 * 2;
        int voicedFrames = 0;
        for (int start = 0; start + frame <= pcm.length; start += frame) {
            double sum = 0;
            for (int i = start; i < start + frame; i += 2) {
                int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                sum += (double) sample * sample;
            }
            if (Math.sqrt(sum / (frame / 2)) > VOICED_LEVEL) {
                voicedFrames++;
            }
        }
        double voiced = voicedFrames * 0.02;
        Object refText = request.opt("refText");
        String text = refText instanceof JSONObject ? ((JSONObject) refText).optString("lm") : String.valueOf(refText);
        double expected = SECONDS_PER_WORD * text.trim().split("\\s+").length;
        JSONObject answer = new JSONObject();
        try {
            if (!engines.get(engine).contains(session.core)) {
                answer.put("errId", 40001).put("error", "coreType not loaded: " + session.core);
            } else if (voicedFrames == 0) {
                answer.put("errId", 40002).put("error", "no voice detected");
            } else {
                JSONObject result = new JSONObject();
                result.put("overall", Math.round(request.optInt("rank") * Math.min(voiced, expected) / Math.max(voiced, expected)));
                result.put("duration", pcm.length / 2.0 / sampleRate);
                result.put("coreType", request.opt("coreType"));
                result.put("refText", refText);
                answer.put("result", result);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer.toString();
    }
}
