package com.draberix.mashallahgas;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * Urdu neural text-to-speech.
 * Pipeline: Urdu text -> (ONNX Matcha acoustic model) -> 80-bin mel -> (ONNX Vocos head:
 * mel in -> complex spectrum out) -> our own inverse-STFT (Hann window, 256 hop, 1024 FFT) -> PCM.
 * Model files are copied from the app assets into filesDir on first use.
 */
public final class UrduTts {

    // Vocos head parameters
    private static final int NFFT = 1024, HOP = 256, SR = 22050;

    private static final Map<Character, Integer> stoi = new HashMap<>();
    private static int spaceId = 17;

    private static volatile int gen = 0;                 // bumped by stop() to cancel in-flight speech
    private static OrtEnvironment env;
    private static OrtSession acousticModel, vocoder;
    private static AudioTrack track;
    public static volatile String lastError = "";        // message of the last synthesis/playback failure

    public interface Done { void done(String status); }

    /** Copy a model asset to filesDir (skip if already present, non-trivial size). Returns the file. */
    private static synchronized File copy(Context c, String asset, String fileName) throws Exception {
        File f = new File(c.getFilesDir(), fileName);
        // Anything 1000 bytes or smaller is treated as a broken copy and copied again.
        if (f.exists() && f.length() > 1000) return f;
        // Writing to a .tmp file and renaming means the final name only ever holds a complete
        // copy, even if the copy is interrupted.
        File tmp = new File(c.getFilesDir(), fileName + ".tmp");
        try (InputStream in = c.getAssets().open(asset); OutputStream out = new FileOutputStream(tmp)) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        }
        if (!tmp.renameTo(f)) throw new Exception("copy failed");
        return f;
    }

    /** Prefetch model files into filesDir ahead of the first speak().
     *  No ONNX session opened here — just the file copy. */
    public static void prepare(Context c) {
        try {
            copy(c, "tts/vocos.onnx", "tts-vocos-v2.onnx");
            copy(c, "tts/matcha.onnx", "tts-matcha-v1.onnx");
        } catch (Throwable ignored) { /* real error surfaces on first speak() */ }
    }

    public static synchronized void load(Context c) throws Exception {
        if (acousticModel != null) return;
        File matcha = copy(c, "tts/matcha.onnx", "tts-matcha-v1.onnx");
        new File(c.getFilesDir(), "tts-vocos-v1.onnx").delete(); // remove the old v1 vocoder file
        File vocNet = copy(c, "tts/vocos.onnx", "tts-vocos-v2.onnx");
        StringBuilder sb = new StringBuilder();
        try (java.io.Reader in = new java.io.InputStreamReader(c.getAssets().open("tts/vocab.json"), "UTF-8")) {
            char[] b = new char[4096]; int n;
            while ((n = in.read(b)) > 0) sb.append(b, 0, n);
        }
        JSONObject o = new JSONObject(sb.toString());
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            // Only single-character keys become entries; longer keys are ignored.
            if (k.length() == 1) stoi.put(k.charAt(0), o.getInt(k));
        }
        if (stoi.containsKey(' ')) spaceId = stoi.get(' ');
        env = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions so = new OrtSession.SessionOptions();
        // Thread count is clamped to 2..4 whatever the core count.
        so.setIntraOpNumThreads(Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors())));
        so.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        vocoder = env.createSession(vocNet.getAbsolutePath(), so);
        // The acoustic session is created last, so a non-null acousticModel, which ready() and the
        // guard above check, means both sessions exist.
        acousticModel = env.createSession(matcha.getAbsolutePath(), so);
    }

    public static boolean ready() { return acousticModel != null; }

    // Split into sentences; also split at commas once the current piece is longer than 90 chars.
    static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i); cur.append(ch);
            // 0x06D4 and 0x061F are the Arabic full stop and question mark; 0x060C is the Arabic
            // comma.
            boolean strongEnd = ch == 0x06D4 || ch == '.' || ch == 0x061F || ch == '?' || ch == '!' || ch == '\n';
            boolean clauseEnd = (ch == 0x060C || ch == ',') && cur.length() > 90;
            if (strongEnd || clauseEnd) {
                // Pieces of one character or less after trimming, such as lone punctuation, are
                // dropped.
                String s = cur.toString().trim(); if (s.length() > 1) out.add(s); cur.setLength(0);
            }
        }
        String s = cur.toString().trim(); if (s.length() > 1) out.add(s);
        return out;
    }

    // ---- full TTS: text -> mel -> our istft (pure Java) -> PCM ----
    static float[] synth(String text) throws Exception {
        String t = text.replaceAll("\\s+", " ").trim();
        int L = t.length();
        // token ids interleaved with blanks (id 0)
        long[] ids = new long[L * 2 + 1];
        for (int i = 0; i < L; i++) { Integer v = stoi.get(t.charAt(i)); ids[i * 2 + 1] = v != null ? v : spaceId; }
        float[][][] mel; // (1, 80, T)
        try (OnnxTensor x = OnnxTensor.createTensor(env, LongBuffer.wrap(ids), new long[]{1, ids.length});
             OnnxTensor xl = OnnxTensor.createTensor(env, LongBuffer.wrap(new long[]{ids.length}), new long[]{1});
             OnnxTensor sc = OnnxTensor.createTensor(env, FloatBuffer.wrap(new float[]{0.667f, 1.0f}), new long[]{2})) {
            Map<String, OnnxTensor> feeds = new HashMap<>();
            feeds.put("x", x); feeds.put("x_lengths", xl); feeds.put("scales", sc);
            try (OrtSession.Result r = acousticModel.run(feeds)) { mel = (float[][][]) r.get(0).getValue(); }
        }
        int T = mel[0][0].length;
        float[] flat = new float[80 * T];
        // Row-major flattening, flat[h * T + t] = mel[0][h][t], matches the {1, 80, T} shape given
        // below.
        for (int h = 0; h < 80; h++) System.arraycopy(mel[0][h], 0, flat, h * T, T);
        float[][] mag, sx, sy;
        try (OnnxTensor m = OnnxTensor.createTensor(env, FloatBuffer.wrap(flat), new long[]{1, 80, T});
             OrtSession.Result r2 = vocoder.run(Collections.singletonMap("mels", m))) {
            mag = ((float[][][]) r2.get(0).getValue())[0];
            sx  = ((float[][][]) r2.get(1).getValue())[0];
            sy  = ((float[][][]) r2.get(2).getValue())[0];
        }
        return istft(mag, sx, sy);
    }

    // ---- Inverse STFT: our own iterative radix-2 FFT -> Hann window + COLA overlap-add ----
    private static double[] cosT, sinT, win;     // 512-entry twiddle tables, 1024-sample hann window
    private static int[] rev;                    // bit-reversal permutation for NFFT=1024

    private static synchronized void initFft() {
        if (cosT != null) return;
        int half = NFFT / 2;
        cosT = new double[half]; sinT = new double[half];
        for (int i = 0; i < half; i++) {
            cosT[i] = Math.cos(2 * Math.PI * i / NFFT);
            sinT[i] = Math.sin(2 * Math.PI * i / NFFT);
        }
        win = new double[NFFT];
        for (int i = 0; i < NFFT; i++) win[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / NFFT);
        rev = new int[NFFT];
        int bits = Integer.numberOfTrailingZeros(NFFT);
        // With 10 bits, reverse(i) >>> 22 mirrors the low 10 bits. For example, 1 maps to 512.
        for (int i = 0; i < NFFT; i++) rev[i] = Integer.reverse(i) >>> (32 - bits);
    }

    // In-place inverse FFT (twiddle = +angle); 1/N scaling is done at the istft fold-in below.
    private static void ifft(double[] re, double[] im) {
        for (int i = 0; i < NFFT; i++) {
            int j = rev[i];
            // Swapping only when j > i swaps each pair once; swapping on both visits would undo
            // it.
            if (j > i) { double tr = re[i]; re[i] = re[j]; re[j] = tr; double ti = im[i]; im[i] = im[j]; im[j] = ti; }
        }
        for (int len = 2; len <= NFFT; len <<= 1) {
            int half = len >> 1, step = NFFT / len;
            for (int i = 0; i < NFFT; i += len) {
                for (int k = 0; k < half; k++) {
                    double wr = cosT[k * step], wi = sinT[k * step];
                    int a = i + k, b = a + half;
                    double br = re[b], bi = im[b];
                    double pr = br * wr - bi * wi, pi = br * wi + bi * wr;
                    re[b] = re[a] - pr; im[b] = im[a] - pi;
                    re[a] += pr; im[a] += pi;
                }
            }
        }
    }

    // ---- inverse STFT: (bins x F) complex spectrum -> mono PCM ----
    static float[] istft(float[][] mag, float[][] sx, float[][] sy) {
        initFft();
        int bins = mag.length;
        // bufLen leaves NFFT extra samples so the last frame, which starts at (F - 1) * 256, fits.
        // For F = 100, outLen = 25344 and bufLen = 26368.
        int F = mag[0].length, outLen = (F - 1) * HOP, bufLen = outLen + NFFT;
        double[] out = new double[bufLen], winsum = new double[bufLen];
        double[] re = new double[NFFT], im = new double[NFFT];
        for (int f = 0; f < F; f++) {
            // This assumes bins = NFFT / 2 + 1 = 513, so indices 0..512 are filled here and
            // 513..1023 come from the mirror below.
            for (int k = 0; k < bins; k++) {
                re[k] = mag[k][f] * sx[k][f]; im[k] = mag[k][f] * sy[k][f];
            }
            // The DC and Nyquist bins get a zero imaginary part, and the mirror makes the spectrum
            // conjugate-symmetric, so the inverse FFT is real and im can be ignored.
            im[0] = 0; im[NFFT / 2] = 0;
            for (int k = 1; k < NFFT / 2; k++) { re[NFFT - k] = re[k]; im[NFFT - k] = -im[k]; } // conjugate mirror
            ifft(re, im);
            int start = f * HOP;
            for (int i = 0; i < NFFT; i++) {
                out[start + i] += (re[i] / NFFT) * win[i];
                winsum[start + i] += win[i] * win[i];
            }
        }
        // The offset is (1024 - 256) / 2 = 384, and pcm holds F * 256 samples. For F = 100 the
        // last index read is 384 + 25599 = 25983, which is inside bufLen = 26368.
        int offset = (NFFT - HOP) / 2; // skip the first (NFFT - HOP) / 2 samples; F * HOP samples are returned
        float[] pcm = new float[Math.max(0, outLen + HOP)];
        for (int i = 0; i < pcm.length; i++) {
            int idx = offset + i;
            // Dividing by the summed squared window undoes the overlapped windowing. The 1e-11
            // floor avoids division by zero where the window sum is near zero.
            pcm[i] = (float) (out[idx] / Math.max(winsum[idx], 1e-11));
        }
        return pcm;
    }

    public static void stop() {
        // Pause and flush drop audio already buffered, so output stops at once instead of
        // draining.
        gen++;
        AudioTrack t = track;
        if (t != null) { try { t.pause(); t.flush(); } catch (Exception ignored) { } }
    }

    /**
     * Synthesize Urdu text and play through AudioTrack. Sentences are synthesized AHEAD on a
     * producer thread while the player plays (produce/play pipelining => low first-audio latency).
     * done.done("ok"|"error"); not called when stopped.
     */
    public static void speak(final Context ctx, final String text, final Done done) {
        // This call's generation. Any later speak() or stop() makes gen differ, and both threads
        // end at their next check.
        final int my = ++gen;
        final LinkedBlockingQueue<float[]> q = new LinkedBlockingQueue<>();
        // END is matched by identity (==). A fresh array per call keeps it distinct from real
        // chunks.
        final float[] END = new float[0];
        // Producer: runs the ORT models (one thread only => a single in-flight tensor set)
        new Thread(() -> {
            try {
                load(ctx);
                for (String s : sentences(text)) {
                    if (gen != my) break;
                    float[] z = synth(s);
                    // per-sentence peak normalize to 0.85, with the gain capped at 4x
                    float mx = 0.001f;
                    for (int i = 0, n = z.length; i < n; i++) mx = Math.max(mx, Math.abs(z[i]));
                    float g = Math.min(4f, 0.85f / mx);
                    for (int i = 0; i < z.length; i++) z[i] *= g;
                    q.put(z);
                }
            } catch (Throwable e) { lastError = String.valueOf(e.getMessage()); q.offer(new float[]{Float.NaN}); }
            q.offer(END);
        }, "tts-make").start();
        // Consumer: plays chunks as they arrive (blocks while producing the next one)
        new Thread(() -> {
            AudioTrack t = null;
            int written = 0, minBuf;
            String status = "error";
            try {
                minBuf = AudioTrack.getMinBufferSize(SR, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT);
                t = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_FLOAT).setSampleRate(SR).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                    .setBufferSizeInBytes(Math.max(minBuf, SR / 2 * 4)) // >= 500 ms
                    .setTransferMode(AudioTrack.MODE_STREAM).build();
                // Only the newest track is kept in the field, so stop() pauses the one playing
                // now, and the previous one is released.
                AudioTrack old = track; track = t; if (old != null) try { old.release(); } catch (Exception ignored) { }
                t.play();
                // 0.20 * 22050 = 4410 samples.
                final float[] PAD = new float[(int) (SR * 0.20f)]; // 200 ms silence between sentences
                String result;
                for (;;) {
                    float[] z = q.take();
                    // The generation is checked before END, so a cancel wins over a normal finish.
                    if (gen != my) { result = "stopped"; break; }
                    if (z == END) {
                        result = "ok";
                        break;
                    }
                    if (z.length == 1 && Float.isNaN(z[0])) { result = "error"; break; }
                    t.write(z, 0, z.length, AudioTrack.WRITE_BLOCKING);
                    written += z.length;
                    t.write(PAD, 0, PAD.length, AudioTrack.WRITE_BLOCKING);
                    written += PAD.length;
                }
                // let the final audio actually leave the speaker (head is frames), while still honoring cancel
                if (gen == my && "ok".equals(result)) {
                    long deadline = System.currentTimeMillis() + 5000;
                    while (gen == my && t.getPlaybackHeadPosition() < written
                        && System.currentTimeMillis() < deadline) Thread.sleep(40);
                }
                status = gen != my ? "stopped" : result;
            } catch (Throwable e) { lastError = String.valueOf(e.getMessage()); }
            if (t != null) {
                try { t.stop(); } catch (Exception ignored) { }
                // Clear the field only if a newer speak() has not already replaced it.
                if (track == t) track = null;
                try { t.release(); } catch (Exception ignored) { }
            }
            if (!"stopped".equals(status)) done.done(status);
        }, "tts-play").start();
    }
}
