/*
 * Checks that the bridge's speak and synthesize hold text asked before the text-to-speech engine
 * reports success, and say later text at once, in order.
 */
package cc.dormerex.owner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

public class SpeakTest extends BridgeTest {
    /** The engine gets ready; what was asked before is spoken then, what comes after at once. */
    private static void assertSpokenAroundInit(Runnable before, Runnable after, String... spoken) {
        before.run();
        // The before call leaves its engine as the latest instance.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Nothing is spoken while init has not reported.
        assertEquals(Arrays.asList(), shadowOf(engine).getSpokenTextList());
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        after.run();
        assertEquals(Arrays.asList(spoken), shadowOf(engine).getSpokenTextList());
    }

    @Test
    public void speakSaysTheSum() {
        // 12.50 waits for init, and 8.00 then follows it directly.
        assertSpokenAroundInit(() -> bridge.speak("12.50"), () -> bridge.speak("8.00"), "12.50", "8.00");
    }

    @Test
    public void synthesizeSaysTheText() {
        assertSpokenAroundInit(() -> bridge.synthesize("收款成功"), () -> bridge.synthesize("谢谢"), "收款成功", "谢谢");
    }
}
