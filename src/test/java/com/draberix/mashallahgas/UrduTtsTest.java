/*
 * Robolectric tests for UrduTts's static helpers: synthesis with the loaded models, sentence
 * splitting and the inverse STFT on a hand-built spectrum.
 */
package com.draberix.mashallahgas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrduTtsTest {

    @Test public void synthComputesAudioFromTheText() throws Exception {
        // load must run before synth; the longer text must give more samples and the short one a
        // non-zero peak.
        UrduTts.load(RuntimeEnvironment.getApplication());
        float[] shortText = UrduTts.synth("سلام"), longText = UrduTts.synth("سلام آپ کیسے ہیں");
        assertTrue(longText.length > shortText.length);
        float peak = 0;
        for (float v : shortText) peak = Math.max(peak, Math.abs(v));
        assertTrue(peak > 0);
    }

    @Test public void sentencesSplitAtEndsAndLongClauses() {
        // Splits after ۔, ؟ and ! and at newlines; a comma in a short clause does not split, but
        // after 91 letters it does, and a lone ۔ between spaces is dropped.
        assertEquals(Arrays.asList("پہلا جملہ۔", "دوسرا؟", "تیسرا!", "آخری"), UrduTts.sentences("پہلا جملہ۔ دوسرا؟\nتیسرا! آخری"));
        assertEquals(Arrays.asList("ایک، دو"), UrduTts.sentences("ایک، دو"));
        String longClause = "ب".repeat(91) + "،";
        assertEquals(Arrays.asList(longClause, "دو"), UrduTts.sentences(longClause + " دو"));
        assertEquals(Arrays.asList("سلام۔", "جی"), UrduTts.sentences("سلام۔ ۔ جی"));
    }

    @Test public void istftOfOneBinIsASine() {
        int frames = 16, bin = 32;
        // 513 bins suggest a 1024-point frame; each frame adds 256 samples, so 16 frames give
        // 4096.
        float[][] mag = new float[513][frames], cos = new float[513][frames], sin = new float[513][frames];
        Arrays.fill(mag[bin], 1f);
        Arrays.fill(cos[bin], 1f);
        float[] pcm = UrduTts.istft(mag, cos, sin);
        assertEquals(frames * 256, pcm.length);
        // where four Hann windows overlap, the window sums are 2 and 1.5: amplitude 2/1024 * 2/1.5
        for (int i = 1024; i < pcm.length - 1024; i++)
            assertEquals(Math.cos(2 * Math.PI * bin * (i + 384) / 1024) / 384, pcm[i], 1e-6);
    }
}
