package com.lanvatia.cordova;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.mockito.AdditionalAnswers;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Cordova app's part, under Robolectric: the host activity, a web view that records (and
 * optionally prints) each reply and JavaScript call, and the PluginManager that runs the plug-in
 * registered as AIEngine. The microphone is Robolectric's AudioRecord fed with PCM in real time.
 */
class Host {
    final AppCompatActivity activity = mock(AppCompatActivity.class,
            AdditionalAnswers.delegatesTo(Robolectric.buildActivity(Activity.class).setup().get()));
    final CordovaWebView webView = mock(CordovaWebView.class);
    final List<String> javascript = new CopyOnWriteArrayList<>();
    final PluginManager pluginManager;
    private final Map<String, BlockingQueue<PluginResult>> replies = new ConcurrentHashMap<>();
    private final boolean print;
    private int calls;

    Host(boolean print) {
        this.print = print;
        doAnswer(call -> {
            PluginResult result = call.getArgument(0);
            if (print) {
                System.out.println("reply " + call.getArgument(1) + ": " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
            }
            queue(call.getArgument(1)).add(result);
            return null;
        }).when(webView).sendPluginResult(any(), anyString());
        doAnswer(call -> {
            if (print) {
                System.out.println("javascript: " + call.getArgument(0));
            }
            javascript.add(call.getArgument(0));
            return null;
        }).when(webView).sendJavascript(anyString());
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity),
                List.of(new PluginEntry("AIEngine", "com.lanvatia.cordova.AIEnginePlugin", false)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private BlockingQueue<PluginResult> queue(String callbackId) {
        return replies.computeIfAbsent(callbackId, id -> new LinkedBlockingQueue<>());
    }

    /**
     * Calls the action as cordova.exec does and returns its callback id.
     */
    String exec(String action, String args) {
        String callbackId = "AIEngine" + ++calls;
        if (print) {
            System.out.println("call " + callbackId + ": " + action + " " + args);
        }
        pluginManager.exec("AIEngine", action, callbackId, args);
        return callbackId;
    }

    /**
     * Waits up to ten seconds for the next reply to the call, running the main looper meanwhile;
     * null when none came.
     */
    PluginResult reply(String callbackId) throws InterruptedException {
        return reply(callbackId, 10000);
    }

    PluginResult reply(String callbackId, long millis) throws InterruptedException {
        for (long i = 0; i < millis; i += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            PluginResult result = queue(callbackId).poll(50, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Feeds the PCM once, then silence, to the recordings that follow, each read taking as long
     * as its audio.
     */
    static void microphone(byte[] pcm) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int position;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = position < pcm.length ? pcm[position++] : 0;
                }
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }
}
