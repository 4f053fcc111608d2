/*
 * Cordova plugin that connects JavaScript calls to a speech evaluation engine that records, scores
 * and replays. Before calling each action's handler, execute stores that action's callback in a
 * static field. The handlers and the engine listener answer later through those fields, so a new
 * call to an action replaces the callback it stored earlier. activate runs on a background thread:
 * it unpacks the resources into resourceDir, reads deviceId and fetches serialNumber. init also
 * runs in the background and builds the engine from resourceDir and deviceId, which only activate
 * sets. start records through recordvoice and keeps lastRecordId, and the listener compares each
 * response against that id to report a score on cb_start.
 */
package com.lanvatia.cordova;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanvatia.AIEngineHelper;
import com.lanvatia.common.AiUtil;
import com.lanvatia.common.AppConstant;
import com.lanvatia.core.AiSpeechEngine;
import com.lanvatia.core.listeners.AiSpeechEngineListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIEnginePlugin extends CordovaPlugin {
    private static final String TAG = AIEnginePlugin.class.getCanonicalName();

    /**
     * Set by activate from the bundled resource zip and passed to the engine constructor in init;
     * it is null until activate has run and also when unpacking fails.
     */
    private File resourceDir;
    /**
     * Read from the engine in activate and sent as deviceId in the configuration that init builds.
     */
    private String deviceId;
    /**
     * Null before init and after release. init stores the engine even when it fails to initialize,
     * so most handlers check isInitialized as well as null.
     */
    private AiSpeechEngine engine;
    /**
     * activate sets this to the raw server reply. On success it is replaced by the extracted
     * serial number; otherwise it keeps the reply. recordvoice copies it into every record
     * request.
     */
    private String serialNumber;
    /**
     * Limits the permission toast to one per recording attempt: showRecordExceptionTip clears it
     * and recordvoice sets it again.
     */
    private boolean showAudioBanTip = true;
    /**
     * Overall score of the latest matched result, sent back with that result.
     */
    private int lastScore;
    /**
     * Name of the JavaScript function that onRecording calls with each volume level; activate
     * fills in a default when it is empty.
     */
    public static String volumeCallBack;
    /**
     * Set true when start is called and false whenever any response JSON arrives.
     */
    public static boolean nativeIsGood = false;

    /**
     * Id of the recording whose result is awaited, or empty when none is pending. startRecord sets
     * it and resetStatus clears it.
     */
    private String lastRecordId = "";

    /**
     * 回调
     **/
    public static CallbackContext cb_init, cb_start, cb_stop, cb_cancel, cb_playback, cb_playbackStop, cb_release,
            cb_activate, cb_isInitialized, cb_isRecording, cb_isReplaying;

    /**
     * 方法名
     **/
    public static final String INIT = "init",
            START = "start",
            STOP = "stop",
            CANCEL = "cancel",
            PLAYBACK = "playback",
            PLAYBACK_STOP = "playbackStop",
            RELEASE = "release",
            ACTIVATE = "activate",
            IS_INITIALIZED = "isInitialized",
            IS_RECORDING = "isRecording",
            IS_REPLAYING = "isReplaying";

    /**
     * Returns true for every action name, including names no branch matches. The callback is
     * stored before the handler runs because the handler may reply later from another thread or
     * from the listener.
     */
    @Override
    public boolean execute(final String method, JSONArray args, CallbackContext callbackContext) throws JSONException {
        super.execute(method, args, callbackContext);

        if (INIT.equals(method)) {
            cb_init = callbackContext;
            this.init(args);
        } else if (START.equals(method)) {
            cb_start = callbackContext;
            this.start(args);
        } else if (STOP.equals(method)) {
            cb_stop = callbackContext;
            this.stop(args);
        } else if (CANCEL.equals(method)) {
            cb_cancel = callbackContext;
            this.cancel(args);
        } else if (PLAYBACK.equals(method)) {
            cb_playback = callbackContext;
            this.playback(args);
        } else if (PLAYBACK_STOP.equals(method)) {
            cb_playbackStop = callbackContext;
            this.playbackStop(args);
        } else if (IS_INITIALIZED.equals(method)) {
            cb_isInitialized = callbackContext;
            this.isInitialized(args);
        } else if (IS_RECORDING.equals(method)) {
            cb_isRecording = callbackContext;
            this.isRecording(args);
        } else if (IS_REPLAYING.equals(method)) {
            cb_isReplaying = callbackContext;
            this.isReplaying(args);
        } else if (RELEASE.equals(method)) {
            cb_release = callbackContext;
            this.release(args);
        } else if (ACTIVATE.equals(method)) {
            cb_activate = callbackContext;
            this.activate(args);
        }
        return true;
    }

    /**
     * 激活
     **/
    private void activate(JSONArray args) {
        // Default JavaScript volume handler, set only if nothing set one earlier.
        if (TextUtils.isEmpty(volumeCallBack)) {
            volumeCallBack = "aiengine.volumeCallBack";
        }
        // Unzipping and the network request for the serial number run off the caller's thread, and
        // their outcome returns through cb_activate.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                resourceDir = AiUtil.unzipFile(cordova.getActivity(), "aiengine.resource.zip");
                if (resourceDir == null) {
                    cb_activate.error("离线资源不存在");
                } else {
                    AIEnginePlugin.this.deviceId = AiSpeechEngine.getDeviceId(cordova.getActivity());

                    // Writes the device id as a key with an empty value into a private preferences
                    // file; recordvoice writes the same key again before each recording.
                    SharedPreferences mySharedPreferences = cordova.getActivity().getSharedPreferences("test_device_id", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mySharedPreferences.edit();
                    editor.putString(AIEnginePlugin.this.deviceId, "");
                    editor.commit();

                    JSONObject serialParams = new JSONObject();
                    try {
                        serialParams.put("appKey", AppConstant.VOICE_EVALUATE_APP_KEY);
                        serialParams.put("secretKey", AppConstant.VOICE_EVALUATE_APP_SECRET_KEY);

                        // The reply is handled as a string. An empty reply means no answer. A
                        // reply containing "serialNumber" is parsed as JSON. A reply containing
                        // "error" is mapped to a numbered message. Anything else is passed through
                        // unchanged.
                        serialNumber = AIEngineHelper.getSerialNumber(cordova.getActivity(), serialParams);
                        if (TextUtils.isEmpty(serialNumber)) {
                            cb_activate.error("网络不给力");
                        } else if (serialNumber.contains("serialNumber")) {
                            JSONObject json = new JSONObject(serialNumber);
                            serialNumber = json.optString("serialNumber");
                            cb_activate.success(serialNumber);
                        } else if (serialNumber.contains("error")) {
                            try {
                                JSONObject json = new JSONObject(serialNumber);
                                String s = json.getString("error");
                                // Each known server error text maps to a fixed Chinese message
                                // whose trailing number, (1) to (8), identifies the case to the
                                // JavaScript side.
                                if ("invalid parameters".equals(s)) {
                                    cb_activate.error("参数错误,请重试(1)");
                                } else if ("invalid appKey, not found".equals(s)) {
                                    cb_activate.error("语音服务协议不存在(2)");
                                } else if ("expired".equals(s)) {
                                    cb_activate.error("机构语音服务过期，程序不可用(3)");
                                } else if ("regist device: permission denied".equals(s)) {
                                    cb_activate.error("当前设备与程序冲突(4)");
                                } else if ("already reached the limits of device number".equals(s)) {
                                    cb_activate.error("机构语音服务到达上限(5)");
                                } else if ("userId is invalid".equals(s)) {
                                    cb_activate.error("激活码错误(6)");
                                } else if ("already reached the limits of device number per user".equals(s)) {
                                    cb_activate.error("当前账号已不能激活新设备(7)");
                                } else if ("exception".equals(s)) {
                                    cb_activate.error("其它错误(8)");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            cb_activate.error(serialNumber);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The JSON parse of a success reply or the parameter building failed; the
                        // outer catch reports a generic error.
                        cb_activate.error("json error");
                    }
                }
            }
        });
        thread.start();
    }


    /**
     * 释放资源
     **/
    private void release(JSONArray args) {
        // Success is reported only for an initialized engine. Otherwise the call answers with an
        // error and leaves any engine in place.
        if (engine != null && engine.isInitialized()) {
            engine.release();
            engine = null;
            cb_release.success();
        } else {
            cb_release.error("引擎还未初始化");
        }
    }

    /**
     * Internal variant with no callback, used by init and onDestroy; it releases the engine even
     * when it never initialized.
     */
    private void release() {
        if (engine != null) {
            engine.release();
            engine = null;
        }
    }

    /**
     * 判断播放状态
     **/
    private void isReplaying(JSONArray args) {
        // Answers with 1 or 0 rather than a boolean.
        if (engine != null) {
            cb_isReplaying.success(engine.isReplaying() ? 1 : 0);
        } else {
            cb_isReplaying.error("engine == null");
        }
    }

    /**
     * 判断录音状态
     **/
    private void isRecording(JSONArray args) {
        if (engine != null) {
            cb_isRecording.success(engine.isRecording() ? 1 : 0);
        } else {
            cb_isRecording.error("engine == null");
        }
    }

    private void isInitialized(JSONArray args) {
        // A non-null engine that failed to initialize answers 0, while a null engine answers with
        // an error.
        if (engine != null) {
            cb_isInitialized.success(engine.isInitialized() ? 1 : 0);
        } else {
            cb_isInitialized.error("engine == null");
        }
    }

    /**
     * 初始化
     **/
    private void init(final JSONArray args) {
        // Engine creation and asset copying run on a background thread, and the result is
        // delivered through cb_init.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                JSONArray coreList;
                String strIntentCoreList;
                try {
                    // Expects args[0] to be an object with a coreList array whose entries carry
                    // coreType and speechLowSeek.
                    JSONObject obj = args.getJSONObject(0);
                    coreList = obj.getJSONArray("coreList");
                    strIntentCoreList = getIntentEnginesInfo(coreList);

                    // An engine is reused only when every link is present and the requested
                    // signature equals the engine's current engines string. For example,
                    // [{coreType:"en.pred.exam",speechLowSeek:1}] must equal "en.pred.exam1".
                    if (engine != null && engine.getEngine() != null && !TextUtils.isEmpty(engine.getEngine().getCurrentEngines()) && strIntentCoreList.equals(engine.getEngine().getCurrentEngines())) {
                        // 当initialize 接口coreList没有变化时不需要释放引擎再重新初始化
                        cb_init.success(_getAIEngineInfo());
                        return;
                    } else {
                        // 当initialize 接口coreList已经有变化时需要释放引擎再重新初始化
                        release();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The arguments were malformed: the error is reported before release runs, so
                    // the existing engine stays as it was.
                    cb_init.error("arguments err");
                    return;
                }

                JSONObject cfgObject = new JSONObject();
                try {
                    cfgObject.put("appKey", AppConstant.VOICE_EVALUATE_APP_KEY);
                    cfgObject.put("secretKey", AppConstant.VOICE_EVALUATE_APP_SECRET_KEY);
                    cfgObject.put("deviceId", deviceId);

                    // The provision asset is copied into the external files directory so the
                    // engine receives a file path. If the copy throws, the error is only logged
                    // and the provision key is left out.
                    InputStream inputStream = cordova.getActivity().getAssets().open("aiengine.provision");
                    File provisionFile = new File(AiUtil.externalFilesDir(cordova.getActivity()), "aiengine.provision");
                    AiUtil.writeToFile(provisionFile, inputStream);
                    inputStream.close();
                    cfgObject.put("provision", provisionFile.getAbsolutePath());

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The VAD resource path goes into vad.res. Its sampleRate of 16000 matches the
                // audio settings that recordvoice sends.
                final String vadResPath = AIEngineHelper.extractResourceOnce(cordova.getActivity(), "vad.0.10.20131216.bin", false);
                JSONObject vadObject = new JSONObject();
                try {
                    vadObject.put("enable", 1);
                    vadObject.put("res", vadResPath);
                    vadObject.put("sampleRate", 16000);
                    vadObject.put("strip", 0);
                    cfgObject.put("vad", vadObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The prof section turns on engine output and directs it to the app cache
                // directory.
                JSONObject logObj = new JSONObject();
                try {
                    logObj.put("enable", 1);
                    logObj.put("output", cordova.getActivity().getCacheDir().getAbsolutePath());
                    cfgObject.put("prof", logObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                /** 创建引擎实例 **/
                engine = new AiSpeechEngine(cordova.getActivity(), resourceDir, cfgObject, coreList);
                // The listener is attached only after a successful initialization, so events from
                // a failed engine never reach JavaScript.
                if (engine.isInitialized()) {
                    cb_init.success(_getAIEngineInfo());
                    engine.setAiSpeechEngineListener(engineListener);
                } else {
                    cb_init.error("初始化引擎失败");
                }

            }
        });
        thread.start();
    }

    /**
     * Builds {"engineId": "<engine handle as text>"}. It needs engine and its inner engine to be
     * non-null, which both callers in init ensure.
     */
    private JSONObject _getAIEngineInfo() {
        JSONObject rv = new JSONObject();
        try {
            rv.put("engineId", engine.getEngine().getEngine() + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rv;
    }

    /**
     * Joins coreType and speechLowSeek from each entry in order:
     * [{coreType:"a",speechLowSeek:0},{coreType:"b",speechLowSeek:2}] gives "a0b2". An entry
     * missing either key is logged and skipped, and an empty list gives "".
     */
    private String getIntentEnginesInfo(JSONArray coreList) {
        String currentEngines = "";
        for (int i = 0; i < coreList.length(); i++) {
            try {
                JSONObject object = coreList.getJSONObject(i);
                String coreType = object.getString("coreType");
                int speechLowSeek = object.getInt("speechLowSeek");
                currentEngines += coreType + speechLowSeek;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return currentEngines;
    }

    /**
     * 开始录音
     **/
    private void start(JSONArray args) {
        // Set before any validation, so it is true even when start answers with an error.
        nativeIsGood = true;
        String refText;
        float recordDuration;
        String coreType;
        try {
            JSONObject obj = args.getJSONObject(0);
            // Each of the three keys must be present and not JSON null, or the call answers "not
            // enough args".
            if (obj == null || obj.isNull("refText") || obj.isNull("recordDuration") || obj.isNull("coreType")) {
                cb_start.error("not enough args");
            } else if (engine == null || !engine.isInitialized()) {
                cb_start.error("引擎未初始化");
            } else {
                refText = obj.getString("refText");
                // Read with getString, so both 20 and "20" become 20.0f.
                recordDuration = Float.parseFloat(obj.getString("recordDuration"));
                coreType = obj.getString("coreType");
                // en.pred.memorize runs on the en.pred.exam engine; recordvoice sends it as
                // en.pred.exam with word details.
                engine.setCurrentEngine(coreType.equals("en.pred.memorize") ? "en.pred.exam" : coreType);
                recordvoice(refText, recordDuration, coreType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 停止录音
     **/
    private void stop(JSONArray args) {
        // A successful stop sends nothing on cb_stop. The score arrives later through the listener
        // on cb_start.
        if (engine != null && engine.isInitialized()) {
            if (!engine.isRecording()) {
                cb_stop.error("error status : 没有在录音");
            } else {
                engine.stop();
            }
        }
    }

    /**
     * 播放
     **/
    private void playback(JSONArray args) {
        // If recordId is absent, the JSONException is logged and replayRecord receives null.
        String recordId = null;
        try {
            JSONObject obj = args.getJSONObject(0);
            recordId = obj.getString("recordId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        replayRecord(recordId);
    }

    /**
     * 停止播放
     **/
    private void playbackStop(JSONArray args) {
        // When a stop succeeds, it is reported through onFinishReplaying on cb_playback, not on
        // cb_playbackStop.
        if (engine != null && engine.isInitialized()) {
            if (!engine.isReplaying()) {
                cb_playbackStop.error("error status: 录音还没有开始播放");
            } else {
                engine.stopReplay();
            }
        }
    }

    /**
     * 取消操作
     **/
    private void cancel(JSONArray args) {
        // Resetting clears lastRecordId, so a late response for the cancelled recording no longer
        // matches and gives no score.
        if (engine != null && engine.isInitialized()) {
            resetStatus();
            cb_cancel.success();
        } else {
            cb_cancel.error("引擎未初始化");
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public void onDestroy() {
        // Detaches the listener so the engine stops calling into the destroyed webview, then
        // releases the engine.
        super.onDestroy();
        if (engine != null && engine.isInitialized()) {
            engine.setAiSpeechEngineListener(null);
        }
        release();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // Pausing the app resets the engine and drops the pending record id, so a result that
        // arrives afterwards gives no score.
        if (engine != null && engine.isInitialized()) {
            resetStatus();
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }

    /**
     * Sends engine events to JavaScript: volume through sendJavascript, results and errors through
     * cb_start, replay completion through cb_playback.
     */
    private AiSpeechEngineListener engineListener = new AiSpeechEngineListener() {
        @Override
        public void onRecording(AiSpeechEngine engine, float duration, double volume) {
            // With the default name and a volume of 0.5, this evaluates
            // "aiengine.volumeCallBack(0.5);" in the webview.
            webView.sendJavascript(volumeCallBack + "(" + volume + ");");
        }

        @Override
        public void onReceiveResponseJson(AiSpeechEngine engine, String recordId, String json) {
            Log.i(TAG, json);
            nativeIsGood = false;
            JSONObject dict;
            try {
                // Only the response for the latest recording delivers a score. Responses for other
                // ids are read only for errors, and only while no recording is pending. resetStatus
                // clears lastRecordId, so after a cancel or a new start, late results for the old
                // id carry no score.
                if (recordId.equals(lastRecordId)) {
                    dict = new JSONObject(json);
                    // An errId means the engine failed this recording. The status is reset so
                    // start can be called again, and the whole error object goes to JavaScript.
                    if (dict.has("errId")) {
                        // 返回错误时，则可重现录音
                        resetStatus();
                        cb_start.error(dict);
                    } else {
                        // For a response {"result":{"overall":85,...}}, JavaScript receives
                        // {lastScore:85, result:{...}, lastRecordId:<id>}.
                        int overall = dict.getJSONObject("result").getInt("overall");
                        lastScore = overall;
                        JSONObject obj = new JSONObject();
                        obj.put("lastScore", lastScore);
                        obj.put("result", dict.getJSONObject("result"));
                        obj.put("lastRecordId", lastRecordId);
                        cb_start.success(obj);
                    }
                } else {
                    dict = new JSONObject(json);
                    // An error for a different id is forwarded only when nothing is pending, i.e.
                    // lastRecordId is empty.
                    if (dict.has("errId") && TextUtils.isEmpty(lastRecordId)) {
                        // 返回错误时，则可重现录音
                        resetStatus();
                        cb_start.error(dict);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceiveVadJson(AiSpeechEngine engine, String recordId, String json) {

        }

        @Override
        public void onFinishRecording(AiSpeechEngine engine, int stopType) {
            // Plays the end-of-recording sound for every finish type.
            AiUtil.recordFinishSound(cordova.getActivity());
        }

        @Override
        public void onFinishReplaying(AiSpeechEngine engine, int stopType) {
            // Only a replay that ran to its end or was stopped reports success; a reset one does
            // not.
            if (stopType == AiSpeechEngine.END || stopType == AiSpeechEngine.STOPPED) {
                cb_playback.success();
            }
        }

        @Override
        public void onRecordException(int code) {
            showRecordExceptionTip();
        }
    };

    /**
     * The toast is posted to the UI thread because Android toasts must be shown from there.
     */
    private void showRecordExceptionTip() {
        //只提示一次
        if (showAudioBanTip) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(cordova.getActivity(), "您禁止了录音权限，请到系统管理软件中允许录音权限", Toast.LENGTH_LONG).show();
                }
            });
            showAudioBanTip = false;
        }
    }

    /**
     * Expects engine to be non-null. Clearing lastRecordId makes any later responses fall into the
     * non-matching branch of the listener.
     */
    private void resetStatus() {
        engine.reset();
        lastRecordId = "";
    }

    /**
     * Does nothing while the engine is recording or is not initialized. Otherwise it builds the
     * request, chooses a record directory and starts recording.
     */
    private void recordvoice(String refText, float recordDuration, String coreType) {

        if (engine != null && engine.isInitialized()) {
            showAudioBanTip = true;
            if (!engine.isRecording()) {
                // Resets before a new recording so that responses from an earlier recording stop
                // matching lastRecordId.
                resetStatus();
                JSONObject requestParams = new JSONObject();
                try {
                    // For example, coreType en.pred.memorize with refText "apple" sends refText
                    // {qid:<fixed>, lm:"apple"}, client_params {ext_subitem_rank4:0,
                    // ext_word_details:1} and coreType en.pred.exam. en.pred.exam omits
                    // ext_word_details.
                    if (coreType.equals("en.pred.exam") || coreType.equals("en.pred.memorize")) {
                        JSONObject refObj = new JSONObject();
                        refObj.put("qid", "PAPER-000005-QT-000002");
                        refObj.put("lm", refText);

                        requestParams.put("refText", refObj);
                        requestParams.put("precision", 1.0);
                        JSONObject clientparams = new JSONObject();
                        clientparams.put("ext_subitem_rank4", 0);
                        if (coreType.equals("en.pred.memorize")) {//单词背诵才有用
                            clientparams.put("ext_word_details", 1);
                            coreType = "en.pred.exam";
                        }
                        requestParams.put("client_params", clientparams);
                    } else {
                        requestParams.put("refText", refText);
                    }
                    requestParams.put("coreType", coreType);
                    requestParams.put("rank", 100);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Recording files go to external storage, so the call fails early if it is not
                // mounted.
                String state = Environment.getExternalStorageState();
                if (!state.equals(Environment.MEDIA_MOUNTED)) {
                    cb_start.error("外部存储不可用");
                } else {
                    // Uses the app's external "record" directory. If that is null or not a
                    // directory, it rebuilds the same app-specific path under the storage root and
                    // creates it.
                    File path = cordova.getActivity().getExternalFilesDir("record");
                    if (path != null) {
                        if (!path.isDirectory()) {
                            path.delete();
                            String DIR = "/Android/data/" + cordova.getActivity().getPackageName() + "/files/record";
                            String root = Environment.getExternalStorageDirectory().getPath();
                            File f = new File(root + DIR);
                            if (!f.exists()) {
                                f.mkdirs();
                            }
                            path = f;
                        }
                    } else {
                        String DIR = "/Android/data/" + cordova.getActivity().getPackageName() + "/files/record";
                        String root = Environment.getExternalStorageDirectory().getPath();
                        File f = new File(root + DIR);
                        if (!f.exists()) {
                            f.mkdirs();
                        }
                        path = f;
                    }

                    // If neither directory could be found or created, the call reports the same
                    // storage error.
                    if (!path.exists()) {
                        cb_start.error("外部存储不可用");
                    } else {
                        JSONObject recordObj = new JSONObject();
                        try {
                            JSONObject appObj = new JSONObject();
                            // The device id serves as userId and is stored in the same preferences
                            // file that activate writes.
                            appObj.put("userId", AiSpeechEngine.getDeviceId(cordova.getActivity()));
                            recordObj.put("app", appObj);
                            recordObj.put("serialNumber", serialNumber);

                            // 记录userId
                            SharedPreferences mySharedPreferences = cordova.getActivity().getSharedPreferences("test_device_id", Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = mySharedPreferences.edit();
                            editor.putString(appObj.getString("userId"), "");
                            editor.commit();

                            // Audio is 16 kHz mono WAV with 2 bytes per sample, matching the VAD
                            // sampleRate in init.
                            JSONObject audioObj = new JSONObject();
                            audioObj.put("audioType", "wav");
                            audioObj.put("sampleRate", 16000);
                            audioObj.put("channel", 1);
                            audioObj.put("sampleBytes", 2);
                            recordObj.put("audio", audioObj);

                            recordObj.put("request", requestParams);

                            JSONObject vadObj = new JSONObject();
                            vadObj.put("vadEnable", 1);
                            // refDuration takes recordDuration from start.
                            vadObj.put("refDuration", recordDuration);//最长录音时长
                            recordObj.put("vad", vadObj);

                            recordObj.put("volumeEnable", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        AiUtil.recordStartSound(cordova.getActivity());

                        // The returned id is what the listener matches against. A null id means no
                        // recording started, and resetStatus turns it back into an empty string.
                        lastRecordId = engine.startRecord(path.getPath(), true, 0, recordObj);
                        if (lastRecordId == null) {
                            resetStatus();
                        }
                    }
                }
            }

        }
    }

    /**
     * 回放
     **/
    private void replayRecord(String recordId) {
        // Ignored when the engine is not ready or is already replaying; completion is reported
        // through onFinishReplaying.
        if (engine != null && engine.isInitialized()) {
            if (!engine.isReplaying()) {
                engine.startReplay(recordId);
            }
        }
    }

}
