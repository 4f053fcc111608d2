/*
 * Exercises the plug-in through a fresh, non-printing Host for each test, with Robolectric shadows
 * standing in for the microphone, speaker, storage and toasts. Each test sends actions with exec
 * and waits on their replies with reply. While it waits, it idles the main looper so work posted
 * there runs. Recordings are fed synthetic tones or silence and stopped once enough JavaScript
 * calls show the audio was read. The tests cover activation, engine init and reuse, scoring, error
 * replies, cancel, playback, the status calls, release and the activity's pause and destroy.
 */
package com.lanvatia.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.lanvatia.core.AiSpeechEngine;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AIEnginePluginTest {
    /**
     * getStatus returns the status ordinal, so the expected statuses are kept as ints.
     */
    private static final int OK = PluginResult.Status.OK.ordinal(), ERROR = PluginResult.Status.ERROR.ordinal();
    /**
     * Two cores in this order; initBuildsReusesAndRebuildsTheEngine swaps them to force a rebuild.
     */
    private static final String CORES = "[{coreList:[{coreType:'en.sent.score',speechLowSeek:0},{coreType:'en.pred.exam',speechLowSeek:0}]}]";
    private Host host;

    @Before
    public void setUp() {
        host = new Host(false);
    }

    /** A 440 Hz tone at 16 kHz, 16-bit little-endian. */
    private static byte[] tone(double seconds) {
        // Two bytes per sample at 16000 samples a second, so 0.3 s gives 4800 samples and 9600
        // bytes.
        byte[] pcm = new byte[(int) (seconds * 16000) * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            // Amplitude 8000 of 32768 gives an RMS of about 8000 / 32768 / √2 ≈ 0.17 of full
            // scale, above the 0.1 that the volume check expects.
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    private PluginResult call(String action, String args) throws InterruptedException {
        return host.reply(host.exec(action, args));
    }

    private static void assertReply(int status, Object message, PluginResult result) {
        assertEquals(status, result.getStatus());
        // String messages are compared as text; others are compared by their JSON text, so an
        // expected 1 matches a message of "1".
        assertEquals(String.valueOf(message), message instanceof String ? result.getStrMessage() : result.getMessage());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 tries of 50 ms, about ten seconds, and the final assert fails if the condition
        // never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String ready() throws InterruptedException {
        call("activate", "[]");
        PluginResult init = call("init", CORES);
        assertEquals(OK, init.getStatus());
        // init's message identifies the engine, and later tests compare it to tell reuse from
        // rebuild.
        return init.getMessage();
    }

    /** Starts a recording of the PCM, stops it once the PCM and some silence are in, returns start's id. */
    private String record(String args, byte[] pcm) throws InterruptedException {
        Host.microphone(pcm);
        int before = host.javascript.size();
        String start = host.exec("start", args);
        // 3200 bytes is a tenth of a second at 16 kHz 16-bit; this waits for one JavaScript call
        // per such read of the PCM plus three more, so some silence has been read too (9600 bytes
        // give 3 + 3 = 6).
        await(() -> host.javascript.size() >= before + pcm.length / 3200 + 3);
        host.exec("stop", "[]");
        return start;
    }

    private String startLongRecording() throws InterruptedException {
        ready();
        // Five seconds of tone keeps the recording running while the test cancels or pauses it.
        Host.microphone(tone(5));
        String start = host.exec("start", start("en.sent.score"));
        await(() -> host.javascript.size() >= 3);
        return start;
    }

    private static String start(String coreType) {
        return "[{refText:'hello world',recordDuration:10,coreType:'" + coreType + "'}]";
    }

    @Test
    public void activateIsRefusedButLeavesDeviceIdAndResources() throws Exception {
        // The refusal still leaves the device id stored in preferences and the resource zip
        // unpacked under files.
        assertReply(ERROR, "语音服务协议不存在(2)", call("activate", "[]"));
        String deviceId = AiSpeechEngine.getDeviceId(host.activity);
        assertTrue(host.activity.getSharedPreferences("test_device_id", 0).contains(deviceId));
        assertTrue(new File(host.activity.getFilesDir(), "aiengine.resource/resource.txt").isFile());
    }

    @Test
    public void initBuildsReusesAndRebuildsTheEngine() throws Exception {
        // init before activate fails.
        assertReply(ERROR, "初始化引擎失败", call("init", CORES));
        String engine = ready();
        assertTrue(new File(host.activity.getExternalFilesDir(null), "aiengine.provision").isFile());
        assertTrue(new File(host.activity.getFilesDir(), "vad.0.10.20131216.bin").isFile());
        // The same core list returns the same engine, while the reversed order counts as a
        // different one.
        assertEquals(engine, call("init", CORES).getMessage());
        String reordered = "[{coreList:[{coreType:'en.pred.exam',speechLowSeek:0},{coreType:'en.sent.score',speechLowSeek:0}]}]";
        PluginResult rebuilt = call("init", reordered);
        assertEquals(OK, rebuilt.getStatus());
        assertNotEquals(engine, rebuilt.getMessage());
        // Options without a coreList are refused.
        assertReply(ERROR, "arguments err", call("init", "[{}]"));
    }

    @Test
    public void startThenStopScoresEachRecordingAndReportsVolume() throws Exception {
        ready();
        JSONObject first = new JSONObject(host.reply(record(start("en.sent.score"), tone(0.3))).getMessage());
        // lastScore repeats the result's overall score, and the recording is kept as id.wav under
        // the external record folder.
        assertEquals(first.getJSONObject("result").getInt("overall"), first.getInt("lastScore"));
        assertTrue(new File(host.activity.getExternalFilesDir("record"), first.getString("lastRecordId") + ".wav").isFile());
        String volume = host.javascript.get(0);
        assertTrue(volume.startsWith("aiengine.volumeCallBack(") && volume.endsWith(");"));
        // Character 24 is just past "aiengine.volumeCallBack(", and the last two characters ");"
        // are dropped.
        assertTrue(Double.parseDouble(volume.substring(24, volume.length() - 2)) > 0.1);

        // en.pred.memorize is expected to be scored on the en.pred.exam core with the reference
        // text as its lm, and a longer tone to score differently.
        PluginResult memorize = host.reply(record(start("en.pred.memorize"), tone(0.6)));
        JSONObject second = new JSONObject(memorize.getMessage());
        assertEquals(OK, memorize.getStatus());
        assertEquals("en.pred.exam", second.getJSONObject("result").getString("coreType"));
        assertEquals("hello world", second.getJSONObject("result").getJSONObject("refText").getString("lm"));
        assertNotEquals(first.getInt("lastScore"), second.getInt("lastScore"));
    }

    @Test
    public void startAnswersErrorsForArgsCoreTypeSilenceAndStorage() throws Exception {
        assertReply(ERROR, "引擎未初始化", call("start", start("en.sent.score")));
        ready();
        // Without coreType, start is refused.
        assertReply(ERROR, "not enough args", call("start", "[{refText:'hello',recordDuration:10}]"));

        // A core outside the init list gives errId 40001, and silence alone gives 40002.
        PluginResult unknownCore = host.reply(record(start("en.word.score"), tone(0.3)));
        assertEquals(ERROR, unknownCore.getStatus());
        assertEquals(40001, new JSONObject(unknownCore.getMessage()).getInt("errId"));

        PluginResult silence = host.reply(record(start("en.sent.score"), new byte[0]));
        assertEquals(40002, new JSONObject(silence.getMessage()).getInt("errId"));

        // With external storage removed, start is refused before recording.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertReply(ERROR, "外部存储不可用", call("start", start("en.sent.score")));
    }

    @Test
    public void microphoneFailureShowsThePermissionTip() throws Exception {
        ready();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // Every read fails with -3, so the recording ends on a read error, which is
                // expected to surface as the permission toast.
                return -3;
            }
        });
        host.exec("start", start("en.sent.score"));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("您禁止了录音权限，请到系统管理软件中允许录音权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelDuringRecordingAnswersAndNoScoreFollows() throws Exception {
        String start = startLongRecording();
        assertReply(OK, 1, call("isRecording", "[]"));
        // cancel ends the recording at once; stop is then refused, and start gets no reply within
        // 500 ms.
        assertEquals(OK, call("cancel", "[]").getStatus());
        assertReply(OK, 0, call("isRecording", "[]"));
        assertReply(ERROR, "error status : 没有在录音", call("stop", "[]"));
        assertNull(host.reply(start, 500));
    }

    @Test
    public void playbackAnswersWhenTheReplayEndsOrIsStopped() throws Exception {
        ready();
        String recordId = new JSONObject(host.reply(record(start("en.sent.score"), tone(0.3))).getMessage()).getString("lastRecordId");
        String playback = "[{recordId:'" + recordId + "'}]";
        // An undisturbed replay runs to its end and answers OK.
        assertEquals(OK, call("playback", playback).getStatus());

        AtomicInteger writes = new AtomicInteger();
        // Each chunk written to the track takes a second, so the replay is still running when
        // playbackStop arrives.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            writes.incrementAndGet();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        String replay = host.exec("playback", playback);
        await(() -> writes.get() > 0);
        assertReply(OK, 1, call("isReplaying", "[]"));
        host.exec("playbackStop", "[]");
        // A stopped replay still answers its playback call, and a second playbackStop is refused
        // since nothing plays.
        assertEquals(OK, host.reply(replay, 2000).getStatus());
        assertReply(ERROR, "error status: 录音还没有开始播放", call("playbackStop", "[]"));
    }

    @Test
    public void statusCallsNeedAnEngine() throws Exception {
        // Each status call answers an error until init has built an engine.
        assertReply(ERROR, "engine == null", call("isInitialized", "[]"));
        assertReply(ERROR, "engine == null", call("isRecording", "[]"));
        assertReply(ERROR, "engine == null", call("isReplaying", "[]"));
        ready();
        assertReply(OK, 1, call("isInitialized", "[]"));
        assertReply(OK, 0, call("isReplaying", "[]"));
    }

    @Test
    public void releaseFreesTheEngineOnce() throws Exception {
        ready();
        assertEquals(OK, call("release", "[]").getStatus());
        // A second release is refused, and the engine is gone after the first.
        assertReply(ERROR, "引擎还未初始化", call("release", "[]"));
        assertReply(ERROR, "engine == null", call("isInitialized", "[]"));
    }

    @Test
    public void pauseResetsARecordingAndDestroyReleasesTheEngine() throws Exception {
        String start = startLongRecording();
        // Pausing the activity ends the recording with no score reply, and destroying it drops the
        // engine.
        host.pluginManager.onPause(false);
        assertReply(OK, 0, call("isRecording", "[]"));
        assertNull(host.reply(start, 500));

        host.pluginManager.onDestroy();
        assertReply(ERROR, "engine == null", call("isInitialized", "[]"));
    }
}
