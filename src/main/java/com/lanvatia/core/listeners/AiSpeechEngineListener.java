package com.lanvatia.core.listeners;

import com.lanvatia.core.AiSpeechEngine;

/**
 * Receives what an {@link AiSpeechEngine} reports. Stop types, for recording and replay alike: 0 ran
 * to its end, 1 abandoned by reset(), 2 stopped by stop() or stopReplay().
 */
public interface AiSpeechEngineListener {
    void onRecording(AiSpeechEngine engine, float duration, double volume);

    void onReceiveResponseJson(AiSpeechEngine engine, String recordId, String json);

    void onReceiveVadJson(AiSpeechEngine engine, String recordId, String json);

    void onFinishRecording(AiSpeechEngine engine, int stopType);

    void onFinishReplaying(AiSpeechEngine engine, int stopType);

    void onRecordException(int code);
}
