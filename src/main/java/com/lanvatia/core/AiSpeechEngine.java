/*
 * Each call to startRecord opens a native session and starts a worker thread that reads the
 * microphone, feeds every chunk to the engine and optionally writes it to a WAV file. The caller
 * steers that thread only through the volatile stop-type fields set by stop and reset, and the
 * thread ends the session by either stopping it for a JSON result or cancelling it. The
 * constructor must have obtained a native handle, and setCurrentEngine should come before
 * startRecord. release must come last, because it deletes the handle once reset has joined both
 * threads.
 */
package com.lanvatia.core;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import com.lanvatia.AIEngine;
import com.lanvatia.core.listeners.AiSpeechEngineListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the native speech-evaluation engine: records 16-bit mono PCM from the microphone into an
 * evaluation session, keeps each recording as a WAV file and replays it. Recording and replay each
 * run on a thread of their own and report through the listener with the stop types that
 * {@link AiSpeechEngineListener} lists.
 */
public class AiSpeechEngine {
    private static final String TAG = AiSpeechEngine.class.getSimpleName();
    public static final int END = 0, RESET = 1, STOPPED = 2;

    private Engine engine;
    /**
     * Passed as the core type to aiengine_start; it stays null until setCurrentEngine is called.
     */
    private String currentEngine;
    /**
     * Set by startRecord; startReplay looks up id.wav in this folder, so replay finds only files
     * from the latest recording directory.
     */
    private String recordDir;
    private volatile AiSpeechEngineListener listener;
    /**
     * Volatile because the caller's thread writes these and the worker threads poll them in their
     * loops.
     */
    private volatile boolean recording, replaying;
    private volatile int recordStopType, replayStopType;
    private Thread recordThread, replayThread;

    /**
     * The native engine's handle and the cores it was created for, in the form coreType then
     * speechLowSeek for each entry of the coreList.
     */
    public static class Engine {
        private final long engine;
        private final String currentEngines;

        Engine(long engine, String currentEngines) {
            this.engine = engine;
            this.currentEngines = currentEngines;
        }

        public long getEngine() {
            return engine;
        }

        public String getCurrentEngines() {
            return currentEngines;
        }
    }

    /**
     * Creates a native engine on the unpacked resource folder for the cores of coreList. With no
     * folder, or when the native engine refuses, the engine is not initialized.
     */
    public AiSpeechEngine(Context context, File resourceDir, JSONObject cfg, JSONArray coreList) {
        // Builds a string such as "word1" from coreType "word" and speechLowSeek 1; entries that
        // lack either key are left out.
        String currentEngines = "";
        for (int i = 0; i < coreList.length(); i++) {
            try {
                JSONObject core = coreList.getJSONObject(i);
                currentEngines += core.getString("coreType") + core.getInt("speechLowSeek");
            } catch (JSONException e) {
                Log.w(TAG, "core skipped", e);
            }
        }
        if (resourceDir != null) {
            try {
                // Changes the caller's cfg object, which afterwards holds the resource and
                // coreList keys too.
                cfg.put("resource", resourceDir.getAbsolutePath());
                cfg.put("coreList", coreList);
                long handle = AIEngine.aiengine_new(cfg.toString());
                // A zero handle means the native engine refused, so engine stays null and
                // isInitialized reports false.
                if (handle != 0) {
                    engine = new Engine(handle, currentEngines);
                }
            } catch (JSONException e) {
                Log.e(TAG, "bad config", e);
            }
        }
    }

    public static String getDeviceId(Context context) {
        // The native side fills a zeroed 1024-byte buffer; trim strips the unused NUL bytes that
        // follow the id.
        byte[] deviceId = new byte[1024];
        AIEngine.aiengine_get_device_id(deviceId, context);
        return new String(deviceId).trim();
    }

    public Engine getEngine() {
        return engine;
    }

    public boolean isInitialized() {
        return engine != null;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isReplaying() {
        return replaying;
    }

    public void setAiSpeechEngineListener(AiSpeechEngineListener listener) {
        this.listener = listener;
    }

    /**
     * The core that the next recording is evaluated on.
     */
    public void setCurrentEngine(String coreType) {
        currentEngine = coreType;
    }

    /**
     * Starts a session and records into it until param.vad.refDuration seconds are recorded or
     * stop() is called. With keep, the recording stays as dir/id.wav for replay. Returns the
     * recording's id, or null when it could not start.
     */
    public String startRecord(String dir, boolean keep, final int audioSource, JSONObject param) {
        // Allows only one recording at a time.
        if (engine == null || recording) {
            return null;
        }
        byte[] id = new byte[64];
        // A nonzero return means the session did not open, so no thread is started.
        if (AIEngine.aiengine_start(engine.engine, currentEngine, param.toString(), id) != 0) {
            return null;
        }
        final String recordId = new String(id).trim();
        final int sampleRate = param.optJSONObject("audio").optInt("sampleRate");
        // param must hold audio.sampleRate and vad.refDuration; for example, 20 s at 16000 Hz
        // gives a limit of 320000 samples.
        final long maxSamples = (long) (param.optJSONObject("vad").optDouble("refDuration") * sampleRate);
        final File wav = keep ? new File(dir, recordId + ".wav") : null;
        recordDir = dir;
        // Set before the thread starts, so isRecording is true at once and a stop type left from
        // an earlier run cannot end this one.
        recording = true;
        recordStopType = END;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(recordId, wav, audioSource, sampleRate, maxSamples);
            }
        });
        recordThread.start();
        return recordId;
    }

    private void record(String recordId, File wav, int audioSource, int sampleRate, long maxSamples) {
        long handle = engine.engine;
        int error = 0;
        long samples = 0;
        AudioRecord recorder = null;
        RandomAccessFile out = null;
        try {
            int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Holds 0.1 s of audio: at 16000 Hz that is 1600 samples, or 3200 bytes.
            byte[] buffer = new byte[sampleRate / 10 * 2];
            recorder = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, buffer.length * 2));
            recorder.startRecording();
            // If recording did not start, error is set, the loop is skipped and the session is
            // cancelled below.
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                error = AudioRecord.ERROR;
            }
            if (wav != null) {
                // setLength(0) truncates an older file with the same id, and the 44 zero bytes
                // hold the header's place until the length is known.
                out = new RandomAccessFile(wav, "rw");
                out.setLength(0);
                out.write(new byte[44]);
            }
            // The loop ends on a read error, on stop or reset, or when the sample limit is
            // reached.
            while (error == 0 && recordStopType == END && samples < maxSamples) {
                // Never reads past the limit: with 100 samples left it asks for at most 200 bytes.
                int n = recorder.read(buffer, 0, (int) Math.min(buffer.length, (maxSamples - samples) * 2));
                if (n < 0) {
                    error = n;
                    break;
                }
                AIEngine.aiengine_feed(handle, buffer, n);
                if (out != null) {
                    out.write(buffer, 0, n);
                }
                // Each 16-bit mono sample takes two bytes.
                samples += n / 2;
                AiSpeechEngineListener l = listener;
                if (l != null) {
                    // Passes the elapsed time in seconds: 8000 samples at 16000 Hz gives 0.5.
                    l.onRecording(this, samples / (float) sampleRate, volume(buffer, n));
                }
            }
            if (out != null) {
                writeWavHeader(out, sampleRate, samples * 2);
            }
        } catch (Exception e) {
            Log.e(TAG, "record failed", e);
            error = AudioRecord.ERROR;
        } finally {
            if (recorder != null) {
                recorder.release();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
        // Cleared before any callback, so listeners already see isRecording as false.
        recording = false;
        // Read once, so that the callback and the choice between stop and cancel agree.
        int stopType = recordStopType;
        AiSpeechEngineListener l = listener;
        // On failure the session is cancelled, the partial WAV is deleted and only
        // onRecordException is called.
        if (error != 0) {
            AIEngine.aiengine_cancel(handle);
            if (wav != null) {
                wav.delete();
            }
            if (l != null) {
                l.onRecordException(error);
            }
            return;
        }
        if (l != null) {
            l.onFinishRecording(this, stopType);
        }
        // After a reset the listener still gets onFinishRecording, but the session is cancelled
        // and no JSON follows.
        if (stopType == RESET) {
            AIEngine.aiengine_cancel(handle);
            return;
        }
        String json = AIEngine.aiengine_stop(handle);
        l = listener;
        if (l != null) {
            l.onReceiveResponseJson(this, recordId, json);
        }
    }

    /**
     * The root mean square of 16-bit little-endian samples, from 0 to 1.
     */
    private static double volume(byte[] pcm, int length) {
        double sum = 0;
        // Decodes each little-endian pair; i + 1 < length skips a trailing odd byte. A sample of
        // -32768 gives -1.0.
        for (int i = 0; i + 1 < length; i += 2) {
            double sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)) / 32768.0;
            sum += sample * sample;
        }
        // Divides by the sample count; buffers shorter than two bytes give 0 instead of a division
        // by zero.
        return length < 2 ? 0 : Math.sqrt(sum / (length / 2));
    }

    private static void writeWavHeader(RandomAccessFile out, int sampleRate, long dataBytes) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Fields are the RIFF size (36 plus the data), a 16-byte fmt chunk, PCM format 1, one
        // channel, sample rate, byte rate of rate times 2, block align 2, 16 bits, then the data
        // size. One second at 16000 Hz gives 32000 data bytes and 32036 as the RIFF size.
        header.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt((int) dataBytes);
        // Overwrites the 44-byte placeholder at the start of the file.
        out.seek(0);
        out.write(header.array());
    }

    /**
     * Ends the recording; its answer follows through the listener.
     */
    public void stop() {
        if (recording) {
            // Only sets the flag; the thread sees it after its current read, within about 0.1 s.
            recordStopType = STOPPED;
        }
    }

    /**
     * Abandons a recording or replay, with no answer from the engine, and waits for it to end.
     */
    public void reset() {
        if (recording) {
            recordStopType = RESET;
        }
        if (replaying) {
            replayStopType = RESET;
        }
        // Joins only after both flags are set; join skips the calling thread, so a reset made from
        // a listener callback on a worker does not wait on itself.
        join(recordThread);
        join(replayThread);
    }

    private static void join(Thread thread) {
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the other thread's join is still tried.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Plays the recording kept under this id, if any, and reports when it ends.
     */
    public void startReplay(String recordId) {
        final File wav = new File(recordDir, recordId + ".wav");
        if (engine == null || replaying || !wav.isFile()) {
            return;
        }
        replaying = true;
        replayStopType = END;
        replayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                replay(wav);
            }
        });
        replayThread.start();
    }

    private void replay(File wav) {
        AudioTrack track = null;
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            // Offset 24 is the sample-rate field that writeWavHeader writes; readInt reads
            // big-endian, hence reverseBytes.
            in.seek(24);
            int sampleRate = Integer.reverseBytes(in.readInt());
            in.seek(44);
            byte[] buffer = new byte[sampleRate / 10 * 2];
            int minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, buffer.length * 2), AudioTrack.MODE_STREAM);
            track.play();
            int n;
            // Plays until stopReplay or reset changes the stop type, or the file runs out.
            while (replayStopType == END && (n = in.read(buffer)) > 0) {
                track.write(ByteBuffer.wrap(buffer, 0, n), n, AudioTrack.WRITE_BLOCKING);
            }
        } catch (Exception e) {
            Log.e(TAG, "replay failed", e);
        } finally {
            if (track != null) {
                track.stop();
                track.release();
            }
        }
        // If playback throws, replayStopType is still END, so the listener gets 0 as for a normal
        // end.
        replaying = false;
        AiSpeechEngineListener l = listener;
        if (l != null) {
            l.onFinishReplaying(this, replayStopType);
        }
    }

    public void stopReplay() {
        if (replaying) {
            replayStopType = STOPPED;
        }
    }

    /**
     * Abandons any recording or replay and frees the native engine.
     */
    public void release() {
        // reset runs first so that no worker thread still uses the handle when it is deleted.
        reset();
        if (engine != null) {
            AIEngine.aiengine_delete(engine.engine);
            engine = null;
        }
    }
}
