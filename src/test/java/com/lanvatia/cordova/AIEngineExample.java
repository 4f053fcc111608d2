/*
 * Runs one full session against the plug-in the way a Cordova app would, with a WAV file standing
 * in for the microphone, and lets Host print every call, reply and JavaScript call. The steps are
 * activate, init with one core, start, stop once the audio has played, playback of the kept
 * recording, and release. Each call's reply is awaited before the next call, except start, whose
 * reply arrives only after stop. It checks nothing and only shows the traffic.
 */
package com.lanvatia.cordova;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a Cordova app's calls on a 16 kHz mono 16-bit WAV file that stands for the
 * learner's voice, printing every call, reply and JavaScript call.
 * mvn test -Dtest=AIEngineExample -Dwav=hello.wav -DrefText="hello world" -DcoreType=en.sent.score
 */
@RunWith(RobolectricTestRunner.class)
public class AIEngineExample {
    @Test
    public void run() throws Exception {
        Host host = new Host(true);
        byte[] wav = Files.readAllBytes(Paths.get(System.getProperty("wav")));
        // ISO-8859-1 maps each byte to one char, so the index is a byte offset; adding 8 skips the
        // "data" tag and its 4-byte size, for example 36 + 8 = 44 in a plain 44-byte header.
        int data = new String(wav, "ISO-8859-1").indexOf("data") + 8;
        byte[] pcm = Arrays.copyOfRange(wav, data, wav.length);
        Host.microphone(pcm);
        String coreType = System.getProperty("coreType", "en.sent.score");

        host.reply(host.exec("activate", "[]"));
        JSONObject core = new JSONObject().put("coreType", coreType).put("speechLowSeek", 0);
        host.reply(host.exec("init", args(new JSONObject().put("coreList", new JSONArray().put(core)))));
        String start = host.exec("start", args(new JSONObject().put("refText", System.getProperty("refText"))
                .put("recordDuration", 10).put("coreType", coreType)));
        // At 16 kHz mono 16-bit the audio takes 32 bytes per millisecond, so 64000 bytes wait 2000
        // ms, plus 500 ms of silence before stop.
        Thread.sleep(pcm.length / 32 + 500);
        host.exec("stop", "[]");
        // The scoring result comes as start's reply, and its lastRecordId names the recording that
        // playback replays.
        String recordId = new JSONObject(host.reply(start).getMessage()).optString("lastRecordId");
        host.reply(host.exec("playback", args(new JSONObject().put("recordId", recordId))));
        host.reply(host.exec("release", "[]"));
    }

    /**
     * Cordova passes arguments as a JSON array, here holding the one options object.
     */
    private static String args(JSONObject options) {
        return new JSONArray().put(options).toString();
    }
}
