package com.lanvatia.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File and sound helpers for the engine's resources and recordings.
 */
public class AiUtil {
    private static final String TAG = AiUtil.class.getSimpleName();
    private static ToneGenerator toneGenerator;

    /**
     * Unpacks an asset zip into the folder of the app's files named after it, for example
     * aiengine.resource.zip into files/aiengine.resource. Returns null when the asset is missing or
     * can't be unpacked.
     */
    public static File unzipFile(Context context, String assetName) {
        File dir = new File(context.getFilesDir(), assetName.replaceFirst("\\.zip$", ""));
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName))) {
            dir.mkdirs();
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    writeToFile(file, zip);
                }
            }
            return dir;
        } catch (IOException e) {
            Log.e(TAG, "can't unpack " + assetName, e);
            return null;
        }
    }

    /**
     * The app's external files folder.
     */
    public static File externalFilesDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    /**
     * Writes the rest of the stream into the file, which is replaced; the stream stays open.
     */
    public static void writeToFile(File file, InputStream inputStream) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = inputStream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    public static void recordStartSound(Context context) {
        tone(ToneGenerator.TONE_PROP_BEEP);
    }

    public static void recordFinishSound(Context context) {
        tone(ToneGenerator.TONE_PROP_ACK);
    }

    private static synchronized void tone(int toneType) {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        }
        toneGenerator.startTone(toneType, 150);
    }
}
