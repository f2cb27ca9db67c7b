/*
 * Robolectric tests feed UrduVoice.recognize with PCM built from the vocabulary asset and check
 * the JSON it returns: the recognized text, and the candidates ranked against it. The second test
 * rebuilds the assets in a zip so that the vocabulary is read across a chunk boundary. It swaps
 * the context's AssetManager and clears UrduVoice's static session before and after, so the model
 * is loaded from that zip and no other test reuses it.
 */
package com.draberix.mashallahgas;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrduVoiceTest {
    /**
     * Samples per frame; every tone and every gap in spell() lasts a whole number of frames.
     */
    static final int FRAME = 320;

    /** Audio that spells the word for the stand-in model: token k is a tone of k cycles a frame, silence is blank. */
    static float[] spell(Context c, String word) throws Exception {
        String json;
        try (InputStream in = c.getAssets().open("asr/urdu-vocab.json")) { json = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        // The position of a token in the "tokens" array is its id, which spell() uses as the
        // tone's cycle count.
        JSONArray vocab = new JSONObject(json).getJSONArray("tokens");
        List<String> tokens = new java.util.ArrayList<>();
        for (int i = 0; i < vocab.length(); i++) tokens.add(vocab.getString(i));
        // One blank frame, then two tone frames and one blank frame per character: 3n+2 frames in
        // all. A four-character word takes 14 frames, 4480 samples, and character i fills frames
        // 1+3i and 2+3i.
        float[] pcm = new float[FRAME * (3 * word.length() + 2)];
        for (int i = 0; i < word.length(); i++) {
            int k = tokens.indexOf(String.valueOf(word.charAt(i)));
            for (int n = 0; n < 2 * FRAME; n++) pcm[FRAME * (1 + 3 * i) + n] = (float) (0.3 * Math.cos(2 * Math.PI * k * n / FRAME));
        }
        return pcm;
    }

    @Test public void recognizesAndRanksCandidates() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        float[] pcm = spell(c, "سلام");
        // With three candidates, "ranked" must list all three with the recognized word first; each
        // entry is an array whose first element is the word.
        JSONObject out = new JSONObject(UrduVoice.recognize(c, pcm, new JSONArray(Arrays.asList("کتاب", "سلام", "پانی"))));
        assertEquals("سلام", out.getString("text"));
        assertEquals(3, out.getJSONArray("ranked").length());
        assertEquals("سلام", out.getJSONArray("ranked").getJSONArray(0).getString(0));

        // With null candidates, the text is still produced but "ranked" is empty.
        assertEquals(0, new JSONObject(UrduVoice.recognize(c, pcm, null)).getJSONArray("ranked").length());
    }

    @Test public void readsAVocabularyLongerThanOneReadChunk() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the same vocabulary after leading whitespace, so that "س" (two bytes) spans bytes 4095-4096
        String json = new String(app.getAssets().open("asr/urdu-vocab.json").readAllBytes(), StandardCharsets.UTF_8);
        // at is the character's offset just past its opening quote; the padding moves that
        // character to byte 4095.
        int at = json.indexOf("\"س\"") + 1;
        String padded = " ".repeat(4095 - json.substring(0, at).getBytes(StandardCharsets.UTF_8).length) + json;
        File apk = new File(app.getCacheDir(), "vocab.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The zip uses an apk layout with an assets/ prefix so that addAssetPath can serve it;
            // the model is copied in too, because recognize reads both files through this
            // AssetManager.
            zip.putNextEntry(new ZipEntry("assets/asr/urdu-vocab.json"));
            zip.write(padded.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/asr/urdu-ctc.onnx"));
            zip.write(app.getAssets().open("asr/urdu-ctc.onnx").readAllBytes());
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // The wrapper changes only getAssets(), so recognize reads from the zip while everything
        // else comes from the application.
        Context c = new ContextWrapper(app) { @Override public AssetManager getAssets() { return assets; } };
        Field session = UrduVoice.class.getDeclaredField("session");
        session.setAccessible(true);
        // Clearing the static session before the call forces recognize to load again through this
        // context, and the finally block clears it again so no later test reuses it.
        session.set(null, null);
        try {
            assertEquals("سلام", new JSONObject(UrduVoice.recognize(c, spell(app, "سلام"), null)).getString("text"));
        } finally { session.set(null, null); }
    }
}
