/*
 * Stand-in for Baidu's speech synthesizer (com.baidu.tts.client), whose SDK and online service
 * can't be had here: the members that BaiduSpeaker calls, handing the text to Android's
 * TextToSpeech. A text that comes before the engine is ready is spoken once it is.
 */
package com.baidu.tts.client;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class SpeechSynthesizer implements TextToSpeech.OnInitListener {
    private static final SpeechSynthesizer INSTANCE = new SpeechSynthesizer();

    private Context context;
    private TextToSpeech engine;
    private boolean ready;
    private String pending;

    public static SpeechSynthesizer getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void initTts() {
        ready = false;
        engine = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            engine.setLanguage(Locale.CHINESE);
            ready = true;
            if (pending != null) {
                speak(pending);
                pending = null;
            }
        }
    }

    public void speak(String text) {
        if (!ready) {
            pending = text;
            return;
        }
        engine.speak(text, TextToSpeech.QUEUE_ADD, null, text);
    }
}
