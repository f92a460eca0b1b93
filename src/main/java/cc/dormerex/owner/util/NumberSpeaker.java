package cc.dormerex.owner.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Speaks sums in Chinese with Android's TextToSpeech. A text that comes before the engine is
 * ready is spoken once onInit succeeds.
 */
public class NumberSpeaker implements TextToSpeech.OnInitListener {
    private final TextToSpeech textToSpeech;
    private boolean ready;
    private String pending;

    public NumberSpeaker(Context context) {
        textToSpeech = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            textToSpeech.setLanguage(Locale.CHINESE);
            ready = true;
            if (pending != null) {
                speak(pending);
                pending = null;
            }
        }
    }

    public void speak(String content) {
        if (!ready) {
            pending = content;
            return;
        }
        textToSpeech.speak(content, TextToSpeech.QUEUE_ADD, null, content);
    }
}
