/*
 * Wraps the Baidu SpeechSynthesizer singleton: the constructor gives it a context and initialises
 * it, and speak hands text straight to it.
 */
package cc.dormerex.owner.util;

import android.content.Context;

import com.baidu.tts.client.SpeechSynthesizer;

/**
 * Speaks any text with Baidu's speech synthesizer.
 */
public class BaiduSpeaker {
    private final SpeechSynthesizer synthesizer;

    public BaiduSpeaker(Context context) {
        synthesizer = SpeechSynthesizer.getInstance();
        synthesizer.setContext(context);
        synthesizer.initTts();
    }

    public void speak(String text) {
        synthesizer.speak(text);
    }
}
