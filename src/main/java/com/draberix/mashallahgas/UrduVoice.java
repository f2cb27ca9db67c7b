/*
 * Turns a PCM float buffer into Urdu text with a CTC acoustic model run through ONNX Runtime, and
 * ranks optional candidate phrases by how well the same frame scores explain them. load copies the
 * model out of the app assets once, reads the token vocabulary into static arrays and opens a
 * shared session. recognize calls load itself, normalizes the audio and runs the model once. It
 * then greedily decodes the text and scores each candidate with the CTC forward pass over the same
 * log-probabilities, returning both as a JSON string.
 */
package com.draberix.mashallahgas;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UrduVoice {
    private static OrtEnvironment env;
    private static OrtSession session;
    private static String[] tokens;
    private static int blank, space;
    private static final Map<Character, Integer> charIndex = new HashMap<>();

    public static synchronized void load(Context context) throws Exception {
        // Once a session exists, later calls return here, so the vocabulary and session are built
        // only once per process.
        if (session != null) return;
        File model = new File(context.getFilesDir(), "urdu-ctc-v1.onnx");
        // A missing model file, or one under 1000 bytes, is copied from assets into a temp file
        // first and renamed only after the copy completes.
        if (!model.exists() || model.length() < 1000) {
            File tmp = new File(context.getFilesDir(), "urdu-ctc.tmp");
            try (InputStream in = context.getAssets().open("asr/urdu-ctc.onnx");
                 OutputStream out = new java.io.FileOutputStream(tmp)) {
                byte[] b = new byte[64 * 1024]; int n; while ((n = in.read(b)) > 0) out.write(b, 0, n);
            }
            tmp.renameTo(model);
        }
        StringBuilder vb = new StringBuilder();
        try (java.io.Reader in = new java.io.InputStreamReader(context.getAssets().open("asr/urdu-vocab.json"), "UTF-8")) {
            char[] b = new char[4096]; int n; while ((n = in.read(b)) > 0) vb.append(b, 0, n);
        }
        JSONObject vo = new JSONObject(vb.toString());
        JSONArray jt = vo.getJSONArray("tokens");
        tokens = new String[jt.length()];
        for (int i = 0; i < jt.length(); i++) {
            tokens[i] = jt.getString(i);
            // Only single-character tokens go into charIndex, so candidate text can only be
            // labelled with those tokens, and greedy output only ever emits them.
            if (tokens[i].length() == 1) charIndex.put(tokens[i].charAt(0), i);
        }
        // blank and space are token indices that the decoder and the alignment both rely on.
        blank = vo.getInt("blank"); space = vo.getInt("space");
        env = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions opt = new OrtSession.SessionOptions();
        // Thread count is clamped to 2..4: 8 cores give 4, 1 core gives 2.
        opt.setIntraOpNumThreads(Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors())));
        opt.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        session = env.createSession(model.getAbsolutePath(), opt);
    }

    public static boolean ready() { return session != null; }

    /**
     * candidates may be null, which yields an empty ranked array.
     */
    public static String recognize(Context context, float[] pcm, JSONArray candidates) throws Exception {
        load(context);
        // per-utterance zero-mean unit-variance normalization
        double mean = 0; for (float v : pcm) mean += v; mean /= pcm.length;
        double sq = 0; for (float v : pcm) sq += (v - mean) * (v - mean);
        // The small epsilon keeps a constant (silent) buffer from dividing by zero.
        float std = (float) Math.sqrt(sq / pcm.length) + 1e-7f;
        float[] norm = new float[pcm.length];
        for (int i = 0; i < norm.length; i++) norm[i] = (float) ((pcm[i] - mean) / std);
        float[][] lp;
        try (OnnxTensor input = OnnxTensor.createTensor(env, FloatBuffer.wrap(norm), new long[]{1, norm.length});
             OrtSession.Result out = session.run(Collections.singletonMap("input_values", input))) {
            lp = ((float[][][]) out.get(0).getValue())[0]; // [frames][vocab]
        }
        // Subtracting each row's log-sum-exp turns raw scores into log-probabilities and leaves
        // rows that already are log-probabilities nearly unchanged: a row [0, 0] gives ls = log 2
        // and becomes [-0.693, -0.693].
        for (float[] row : lp) { // ensure log-softmax
            float mx = -Float.MAX_VALUE; for (float v : row) mx = Math.max(mx, v);
            double s = 0; for (float v : row) s += Math.exp(v - mx);
            float ls = (float) (mx + Math.log(s));
            for (int i = 0; i < row.length; i++) row[i] -= ls;
        }
        StringBuilder text = new StringBuilder();
        int prev = -1;
        for (float[] row : lp) {
            // Greedy argmax per frame, where ties keep the lower index.
            int best = 0; for (int i = 1; i < row.length; i++) if (row[i] > row[best]) best = i;
            // Repeats collapse and blanks drop, but a blank between equal tokens resets prev, so
            // frames a, a, blank, a yield "aa".
            if (best != prev && best != blank && tokens[best].length() == 1) text.append(tokens[best]);
            prev = best;
        }
        // score each candidate by its length-normalized CTC forced-alignment log-likelihood
        ArrayList<Object[]> scored = new ArrayList<>();
        if (candidates != null) {
            for (int c = 0; c < candidates.length(); c++) {
                String cand = candidates.getString(c);
                int[] target = label(cand);
                if (target.length == 0) continue;
                // Dividing by target length + 1 keeps long candidates from losing only because of
                // length: a log-likelihood of -12 for 3 tokens scores -3.
                scored.add(new Object[]{cand, ctc(lp, target) / (target.length + 1)});
            }
        }
        // Sorted descending, so the best-fitting candidate comes first.
        scored.sort((a, b) -> Double.compare((double) b[1], (double) a[1]));
        JSONArray ranked = new JSONArray();
        // At most 8 entries are kept, each score rounded to two decimals, so -3.14159 becomes
        // -3.14.
        for (int i = 0; i < Math.min(8, scored.size()); i++) {
            ranked.put(new JSONArray().put(scored.get(i)[0]).put(Math.round((double) scored.get(i)[1] * 100) / 100.0));
        }
        return new JSONObject().put("text", text.toString().trim()).put("ranked", ranked).toString();
    }

    /**
     * Folds several letter variants onto one form, drops characters missing from the vocabulary
     * and the blank token, and collapses whitespace runs into a single space token.
     */
    private static int[] label(String word) {
        String norm = word.replace('\u0622', '\u0627').replace('\u0623', '\u0627').replace('\u0625', '\u0627')
                .replace('\u0626', '\u06cc').replace('\u0624', '\u0648').replace('\u064a', '\u06cc').replace('\u0643', '\u06a9').replace('\u0629', '\u06c3');
        ArrayList<Integer> seq = new ArrayList<>();
        // Starting as true suppresses leading spaces.
        boolean lastSpace = true;
        for (char ch : norm.toCharArray()) {
            if (Character.isWhitespace(ch)) {
                if (!lastSpace) { seq.add(space); lastSpace = true; }
                continue;
            }
            Integer idx = charIndex.get(ch);
            if (idx == null || idx == blank) continue;
            seq.add(idx);
            lastSpace = false;
        }
        while (!seq.isEmpty() && seq.get(seq.size() - 1) == space) seq.remove(seq.size() - 1);
        int[] out = new int[seq.size()];
        for (int i = 0; i < out.length; i++) out[i] = seq.get(i);
        return out;
    }

    /**
     * Runs the CTC forward algorithm in log space over the target with a blank before, between and
     * after its labels: target [a, b] becomes [blank, a, blank, b, blank], so S is 5.
     */
    private static double ctc(float[][] lp, int[] target) {
        int S = 2 * target.length + 1, T = lp.length;
        int[] ext = new int[S];
        for (int i = 0; i < S; i++) ext[i] = i % 2 == 0 ? blank : target[i / 2];
        double[] alpha = new double[S], next = new double[S];
        // -1e30 stands for log 0, the value lse2 ignores.
        java.util.Arrays.fill(alpha, -1e30);
        alpha[0] = lp[0][blank];
        if (S > 1) alpha[1] = lp[0][ext[1]];
        for (int t = 1; t < T; t++) {
            for (int s = 0; s < S; s++) {
                double v = alpha[s];
                if (s > 0) v = lse2(v, alpha[s - 1]);
                // Skipping a blank is allowed only between different labels, because repeated
                // labels must be separated by a blank.
                if (s > 1 && ext[s] != blank && ext[s] != ext[s - 2]) v = lse2(v, alpha[s - 2]);
                next[s] = v + lp[t][ext[s]];
            }
            double[] tmp = alpha; alpha = next; next = tmp;
        }
        // A valid path ends on either the last label or the trailing blank.
        return (S > 1) ? lse2(alpha[S - 1], alpha[S - 2]) : alpha[S - 1];
    }

    // log(exp(a) + exp(b)), treating values below -1e29 as log(0)
    private static double lse2(double a, double b) {
        // Swapping so a is the larger value keeps exp(b - a) at most 1, which avoids overflow.
        if (a < b) { double t = a; a = b; b = t; }
        return b < -1e29 ? a : a + Math.log1p(Math.exp(b - a));
    }
}
