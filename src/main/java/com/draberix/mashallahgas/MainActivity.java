/*
 * Hosts a single-page web app from bundled assets in a WebView and gives it native services
 * through a JavaScript bridge named Android. The page calls Bridge methods for speech output,
 * voice input, and saving, printing or sharing PDFs. Results go back to the page by evaluating
 * window.onVoice and window.onSpeakEnd, and the back key asks window.appBack first. Voice input
 * goes to the system speech recognizer while canOffline returns false. The offline path records
 * through AudioRecord on a worker thread and decodes with UrduVoice. Bridge calls arrive off the
 * UI thread, so anything that touches views, dialogs or activities is posted with runOnUiThread.
 */
package com.draberix.mashallahgas;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
  private WebView web;
  /**
   * Holds the pending file chooser callback between onShowFileChooser and onActivityResult; it is
   * cleared after one use so a result is never delivered twice.
   */
  private ValueCallback<Uri[]> fileCb;
  private TextToSpeech tts;
  /**
   * Request codes that let onActivityResult and onRequestPermissionsResult tell the file picker,
   * the speech recognizer and the microphone permission apart.
   */
  static final int PICK = 43, VOICE = 41, MIC_PERM = 42;
  private android.app.AlertDialog voiceDlg;
  private TextView voiceMsg;
  private volatile boolean offlineBroken = false; // fall back to Google if offline ASR fails
  private volatile String waText = null; // caption for the next WhatsApp share
  // candidate names passed to offline recognition
  private volatile org.json.JSONArray voiceCands = new org.json.JSONArray();
  @SuppressLint("SetJavaScriptEnabled")
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    web = new WebView(this);
    setContentView(web);
    // Maps requests under the loader's default host and /assets/ path onto files bundled in the
    // APK, so the page gets an https origin while file access stays off.
    final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
        .build();
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true);
    s.setTextZoom(100); s.setAllowFileAccess(false);
    s.setMediaPlaybackRequiresUserGesture(false); // lets media play without a user gesture
    web.setWebViewClient(new WebViewClient() {
      // The loader returns null for URLs outside its host and path, which lets the WebView fetch
      // those from the network normally.
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) { return loader.shouldInterceptRequest(req.getUrl()); }
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        // Only the asset host navigates inside the WebView; every other link goes to an external
        // app, and returning true keeps the current page even when no app can open it.
        if ("appassets.androidplatform.net".equals(req.getUrl().getHost())) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl())); } catch (Exception e) {}
        return true;
      }
    });
    // popup windows open in an external app + file attachments
    s.setSupportMultipleWindows(true);
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onCreateWindow(WebView wv, boolean dialog, boolean user, android.os.Message msg) {
        // The popup WebView is never attached to the layout; it exists only so its first
        // navigation can be caught and sent to an external app.
        WebView popup = new WebView(MainActivity.this);
        popup.setWebViewClient(new WebViewClient() {
          @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, r.getUrl())); } catch (Exception e) {}
            return true;
          }
        });
        ((WebView.WebViewTransport) msg.obj).setWebView(popup);
        msg.sendToTarget();
        return true;
      }
      @Override public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // The callback is kept until onActivityResult; if the chooser intent cannot start, it is
        // dropped and false tells the WebView no chooser is showing.
        fileCb = cb;
        try { startActivityForResult(p.createIntent(), PICK); return true; }
        catch (Exception e) { fileCb = null; return false; }
      }
    });
    web.addJavascriptInterface(new Bridge(), "Android");
    // On recreation the saved history and page state come back from the Bundle instead of
    // reloading the start page.
    if (b != null) { web.restoreState(b); } else { web.loadUrl("https://appassets.androidplatform.net/assets/index.html"); }

    // Load the offline Urdu voice models now so the first mic tap is instant.
    new Thread(() -> { try { Thread.sleep(1500); } catch (InterruptedException e) {}
        // The warm-up waits 1.5 s and runs at background priority; UrduVoice.load is skipped while
        // canOffline is false, and a failure there only sets offlineBroken.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        UrduTts.prepare(MainActivity.this);
        if (canOffline()) { try { UrduVoice.load(MainActivity.this); } catch (Throwable t) { offlineBroken = true; } }
    }).start();
  }

  // online Urdu recognition via the system speech recognizer, free-form dictation
  private void googleVoice() {
    // Asks the system recognizer for free-form Urdu (Pakistan) dictation with an on-screen prompt;
    // the transcript comes back to onActivityResult under VOICE.
    Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
    it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ur-PK");
    it.putExtra(RecognizerIntent.EXTRA_PROMPT, "نام بولیں");
    // If no recognizer activity exists, the page still gets an empty result so it is not left
    // waiting.
    try { startActivityForResult(it, VOICE); } catch (Exception e) { sendVoice(""); }
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Pairs with restoreState in onCreate.
    web.saveState(out);
  }

  @Override public void onBackPressed() {
    // let the web page close its modals/panels first
    web.evaluateJavascript("window.appBack ? window.appBack() : false", res -> {
      if (!"true".equals(res)) finish();   // nothing open → exit the app
    });
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req == PICK) {
      // parseResult gives a Uri array, or null on cancel; the callback is cleared either way so it
      // is used once.
      if (fileCb != null) fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
      fileCb = null; return;
    }
    if (req == VOICE) {
      String out = "";
      if (res == RESULT_OK && data != null) {
        // Only the first transcript is passed on; a cancelled or empty result becomes the empty
        // string.
        java.util.ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (r != null && !r.isEmpty()) out = r.get(0);
      }
      sendVoice(out);
    }
  }

  private void sendVoice(String text) {
    // JSONObject.quote turns the text into a quoted, escaped JavaScript string literal, so quotes
    // or newlines in a transcript cannot break the script; for example He said "hi" becomes "He
    // said \"hi\"".
    web.evaluateJavascript("window.onVoice && window.onVoice(" + JSONObject.quote(text == null ? "" : text) + ")", null);
  }

  // offline Urdu dictation: show a recording panel, record until Stop or silence,
  // trim the silence around the speech and decode.
  private volatile boolean recStop, recCancel;
  /**
   * Live level display for the recording panel, fed from the recording thread through push.
   */
  private LevelView levels;
  @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
    super.onRequestPermissionsResult(req, perms, res);
    // A denied request, or an empty result array, sends an empty transcript so the page stops
    // waiting.
    if (req != MIC_PERM) return;
    if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startOfflineVoice();
    else sendVoice("");
  }
  private void startOfflineVoice() {
    // Without the permission the method only requests it; onRequestPermissionsResult calls it
    // again on grant.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC_PERM);
      return;
    }
    // Both flags are reset before each session because the recording thread reads them while the
    // buttons set them.
    recStop = false; recCancel = false;
    float dp = getResources().getDisplayMetrics().density;
    LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER); box.setPadding((int)(24*dp),(int)(28*dp),(int)(24*dp),(int)(20*dp));
    TextView mic = new TextView(this); mic.setText("🎤"); mic.setTextSize(30f); mic.setGravity(Gravity.CENTER);
    voiceMsg = new TextView(this); voiceMsg.setText("نام بولیں…"); voiceMsg.setTextSize(24f);
    voiceMsg.setTextColor(Color.parseColor("#14213D")); voiceMsg.setGravity(Gravity.CENTER); voiceMsg.setPadding(0,(int)(10*dp),0,(int)(18*dp));
    Button done = new Button(this); done.setText("بس"); done.setTextSize(20f); done.setTextColor(Color.WHITE); done.setAllCaps(false);
    GradientDrawable btn = new GradientDrawable(); btn.setColor(Color.parseColor("#1D4EB0")); btn.setCornerRadius(16*dp); done.setBackground(btn);
    done.setOnClickListener(v -> recStop = true);
    Button cancel = new Button(this); cancel.setText("منسوخ"); cancel.setTextSize(17f); cancel.setAllCaps(false);
    cancel.setBackgroundColor(Color.TRANSPARENT); cancel.setTextColor(Color.parseColor("#5B6472"));
    cancel.setOnClickListener(v -> { recCancel = true; recStop = true; });
    levels = new LevelView(this);
    box.addView(mic);
    box.addView(levels, new LinearLayout.LayoutParams(-1, (int)(70*dp)));
    box.addView(voiceMsg);
    box.addView(done, new LinearLayout.LayoutParams(-1, (int)(54*dp)));
    box.addView(cancel, new LinearLayout.LayoutParams(-1, (int)(48*dp)));
    // Not cancelable, so the session ends only through the two buttons, the silence rules or the 8
    // s limit.
    voiceDlg = new android.app.AlertDialog.Builder(this).setView(box).setCancelable(false).create();
    voiceDlg.show();
    // make sure the offline voice models are loaded by the time the user speaks
    new Thread(() -> { try { UrduVoice.load(MainActivity.this); } catch (Throwable t) {} }).start();
    new Thread(this::recordAndRecognize).start();
  }
  /**
   * Called from the recording thread, so the text change is posted to the UI thread.
   */
  private void setVoiceMsg(String s) { runOnUiThread(() -> { if (voiceMsg != null) voiceMsg.setText(s); }); }

  // chunked capture: React instantly to sound/silence, store up to 8 s, and decode what was heard.
  private void recordAndRecognize() {
    // At 16 kHz a chunk of 800 samples is 50 ms and 128000 samples is 8 s, so tmp holds at most
    // 160 chunks.
    final int SR = 16000, MAX = 128000, CHUNK = 800; // 8 s max, 50 ms chunks
    int minBuf = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    AudioRecord rec = null; String text = "";
    try {
      // The buffer is at least four chunks: 800 × 4 = 3200 bytes, which is 1600 16-bit samples or
      // 100 ms, unless the device minimum is larger.
      rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, CHUNK * 4));
      rec.startRecording();
      short[] cb = new short[CHUNK]; float[] tmp = new float[MAX];
      int n = 0, chunks = 0, quiet = 0; double noise = 0; boolean speech = false;
      // The n + CHUNK <= MAX test makes sure a full chunk still fits in tmp before each read.
      while (!recStop && n + CHUNK <= MAX) {
        // Zero or negative returns from read add nothing, and the loop still checks recStop each
        // round.
        int r = rec.read(cb, 0, CHUNK); if (r <= 0) continue;
        // Samples are scaled to floats in [-1, 1) and stored while the chunk's energy is summed
        // for its RMS.
        double e = 0; for (int i = 0; i < r; i++) { tmp[n + i] = cb[i] / 32768f; e += tmp[n + i] * tmp[n + i]; }
        n += r; chunks++; double rms = Math.sqrt(e / r);
        // The first four chunks (200 ms) only estimate background noise as their loudest RMS; they
        // are drawn in the idle color and never count as speech.
        if (chunks <= 4) { noise = Math.max(noise, rms); if (levels != null) levels.push((float) (rms * 12), false); continue; }
        // The speech gate is 2.5 times the noise floor, but never below 0.015; with noise 0.01 the
        // gate is max(0.015, 0.025) = 0.025.
        double gate = Math.max(0.015, noise * 2.5);
        if (rms > gate) { speech = true; quiet = 0; } else if (speech) quiet++;
        // Bar height is RMS × 12 capped at 1, so an RMS of 0.05 fills 60% of the height, drawn in
        // the speaking color when above the gate.
        if (levels != null) levels.push((float) Math.min(1, rms * 12), rms > gate);
        // 14 quiet chunks after speech is 14 × 50 ms = 0.7 s; 100 chunks without speech is 5 s,
        // counting the noise window.
        if ((speech && quiet >= 14) || (!speech && chunks >= 100)) break; // 0.7 s trailing silence, or 5 s without speech
      }
      rec.stop();
      // Decoding runs only if the user did not cancel and more than 8000 samples (0.5 s) were
      // captured; otherwise text stays empty.
      if (!recCancel && n > 8000) {
        setVoiceMsg("سمجھ رہا ہوں…");
        // Trimming uses a lower level than the gate, twice the noise with a floor of 0.01. s moves
        // forward to the first sample at or above it and e2 moves back past the last, always
        // keeping at least one sample between them.
        float tail = (float) Math.max(0.01, noise * 2.0); int s = 0, e2 = n;
        while (s < n - 1 && Math.abs(tmp[s]) < tail) s++;
        while (e2 > s + 1 && Math.abs(tmp[e2 - 1]) < tail) e2--;
        // 3200 samples (0.2 s) of padding are kept on each side, clamped to the recorded range, so
        // soft word edges below the trim level are kept.
        float[] t = java.util.Arrays.copyOfRange(tmp, Math.max(0, s - 3200), Math.min(n, e2 + 3200));
        // If decoding throws, the panel closes and the system recognizer takes over. The early
        // return skips sendVoice because that recognizer reports through onActivityResult, and
        // finally still releases the recorder.
        try { text = UrduVoice.recognize(this, t, voiceCands); }
        catch (Throwable t2) { offlineBroken = true; runOnUiThread(() -> { if (voiceDlg != null) voiceDlg.dismiss(); googleVoice(); }); return; }
      }
    } catch (Throwable e) { }
    finally { if (rec != null) { try { rec.release(); } catch (Throwable t) {} } }
    // A cancel always sends an empty string, whatever was decoded.
    String fin = recCancel ? "" : text;
    runOnUiThread(() -> { if (voiceDlg != null) voiceDlg.dismiss(); sendVoice(fin); });
  }

  /**
   * Tells the page that platform speech finished or failed; the utterance id is not used.
   */
  private void ttsDone(String id) { runOnUiThread(() -> web.evaluateJavascript("window.onSpeakEnd && window.onSpeakEnd()", null)); }

  // -------- text-to-speech --------
  private boolean ttsReady = false;
  /**
   * Holds the text and, in ttsLang, the language of the request that created the engine, until
   * initialisation reports back.
   */
  private String ttsPending = null;   // request arrived before the engine finished loading
  private String ttsLang = "ur";
  private void ttsSay(String text, String lang) {
    // Any lang other than "ur" uses the English (India) locale; for Urdu, plain Urdu is tried when
    // the Pakistan variant lacks data or support.
    int r = tts.setLanguage("ur".equals(lang) ? new Locale("ur", "PK") : new Locale("en", "IN"));
    if ("ur".equals(lang) && (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED))
      r = tts.setLanguage(new Locale("ur"));
    // When no usable locale is found, the page gets onSpeakEnd('nolang') and the system TTS data
    // installer is opened if one exists.
    if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
      runOnUiThread(() -> web.evaluateJavascript("window.onSpeakEnd && window.onSpeakEnd('nolang')", null));
      try { startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)); } catch (Exception e) {}
      return;
    }
    tts.setSpeechRate(0.92f);
    // QUEUE_FLUSH drops anything still being spoken; passing the utterance id "sum" makes the
    // progress listener report the end, which drives onSpeakEnd.
    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "sum");
  }

  // animated recording waveform: vertical bars driven by the live mic energy
  static class LevelView extends View {
    /**
     * lv is a ring buffer of 28 levels; head is the slot written next, which also holds the oldest
     * value.
     */
    final float[] lv = new float[28]; int head = 0; boolean speaking = false;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); final RectF r = new RectF();
    LevelView(android.content.Context c) { super(c); }
    /**
     * postInvalidate lets the recording thread ask for a redraw; the speaking flag colors all bars
     * at once.
     */
    void push(float v, boolean s) { lv[head] = v; head = (head + 1) % lv.length; speaking = s; postInvalidate(); }
    @Override protected void onDraw(Canvas cv) {
      int n = lv.length, w = getWidth(), h = getHeight();
      float step = w / (float) n, mid = h / 2f;
      p.setColor(Color.parseColor(speaking ? "#D3242B" : "#1D4EB0"));
      for (int i = 0; i < n; i++) {
        // Reading from head puts the oldest level on the left and the newest on the right. Heights
        // range from 8% to 95% of the view, so silent bars stay visible, and each bar is 60% of
        // its slot with 20% margins.
        float bh = Math.max(0.08f * h, Math.min(1f, lv[(head + i) % n]) * h * 0.95f), x = i * step + step * 0.2f;
        r.set(x, mid - bh / 2f, x + step * 0.6f, mid + bh / 2f);
        // Alpha rises from 110 on the oldest bar to 110 + 145 × 27 / 28 = 249 on the newest.
        p.setAlpha(110 + (int) (145f * i / n));
        cv.drawRoundRect(r, step * 0.3f, step * 0.3f, p);
      }
    }
  }


  @Override protected void onDestroy() { if (tts != null) tts.shutdown(); super.onDestroy(); }

  // offline recognition is switched off; voice input goes to the system recognizer
  private boolean canOffline() {
    // Returning false routes every listenFor call to googleVoice and skips model loading in
    // onCreate.
    return false;
  }

  /**
   * Page scripts call these methods on a WebView background thread, hence the runOnUiThread posts
   * around UI and activity work.
   */
  class Bridge {
    @JavascriptInterface public void speak(String text, String lang) {
      // Urdu goes to UrduTts. Its status callback reports an error as "err:" plus
      // UrduTts.lastError, and any other status as an empty string.
      if ("ur".equals(lang)) { // Urdu is spoken by UrduTts
        UrduTts.speak(MainActivity.this, text, status -> {
          runOnUiThread(() -> web.evaluateJavascript("window.onSpeakEnd && window.onSpeakEnd(" +
              ("error".equals(status) ? JSONObject.quote("err:" + UrduTts.lastError) : "''") + ")", null));
        });
        return;
      }
      runOnUiThread(() -> {
        if (tts == null) {
          ttsPending = text; ttsLang = lang;
          // The text that created the engine waits in ttsPending and is spoken once init succeeds.
          // Requests that arrive after creation but before ttsReady turns true are not spoken.
          tts = new TextToSpeech(MainActivity.this, status -> {
            ttsReady = (status == TextToSpeech.SUCCESS);
            if (!ttsReady) { web.evaluateJavascript("window.onSpeakEnd && window.onSpeakEnd('nolang')", null); return; }
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
              @Override public void onStart(String id) {}
              @Override public void onDone(String id) { ttsDone(id); }
              @Override public void onError(String id) { ttsDone(id); }
            });
            if (ttsPending != null) { ttsSay(ttsPending, ttsLang); ttsPending = null; }
          });
        } else if (ttsReady) ttsSay(text, lang);
      });
    }
    /**
     * Stops both engines; the platform engine is touched only on the UI thread and only if it
     * exists.
     */
    @JavascriptInterface public void stopSpeak() { UrduTts.stop(); runOnUiThread(() -> { if (tts != null) tts.stop(); }); }

    // voice input without candidate names
    @JavascriptInterface public void listen(String lang, String prompt) { listenFor(lang, prompt, "[]"); }

    @JavascriptInterface public void listenFor(String lang, String prompt, String candidatesJson) {
      // Malformed JSON falls back to an empty candidate list, which only the offline recognizer
      // reads.
      try { voiceCands = new org.json.JSONArray(candidatesJson); } catch (Exception e) { voiceCands = new org.json.JSONArray(); }
      runOnUiThread(() -> {
        if (canOffline()) startOfflineVoice(); else googleVoice();
      });
    }

    // save any file to Downloads (the app's own external Downloads folder before Android 10)
    @JavascriptInterface public boolean saveAny(String name, String b64, String mime) {
      // On Android 10 and later the bytes go through MediaStore into a subfolder of the shared
      // Downloads. Earlier versions write to the app-specific external Downloads directory,
      // overwriting a file of the same name. Any exception, including bad Base64, returns false.
      try {
        byte[] data = Base64.decode(b64, Base64.DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          android.content.ContentValues cv = new android.content.ContentValues();
          cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name);
          cv.put(android.provider.MediaStore.Downloads.MIME_TYPE, mime);
          cv.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Sample Depot");
          Uri uri = getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
          try (OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(data); }
        } else {
          File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
          File f = new File(dir, name);
          try (FileOutputStream os = new FileOutputStream(f)) { os.write(data); }
        }
        return true;
      } catch (Exception e) { return false; }
    }

    // save the PDF to Downloads (the app's own external Downloads folder before Android 10).
    // Returns true if saved.
    @JavascriptInterface public boolean saveFile(String name, String b64) {
      // Same steps as saveAny with the MIME type fixed to application/pdf.
      try {
        byte[] data = Base64.decode(b64, Base64.DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          android.content.ContentValues cv = new android.content.ContentValues();
          cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name);
          cv.put(android.provider.MediaStore.Downloads.MIME_TYPE, "application/pdf");
          cv.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Sample Depot");
          Uri uri = getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
          try (OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(data); }
        } else {
          File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
          File f = new File(dir, name);
          try (FileOutputStream os = new FileOutputStream(f)) { os.write(data); }
        }
        return true;
      } catch (Exception e) { return false; }
    }

    // printing: hand the PDF to Android's print framework
    @JavascriptInterface public void printPdf(String name, String b64) {
      // Decoding happens on the bridge thread; only the print job is posted to the UI thread.
      final byte[] data = Base64.decode(b64, Base64.DEFAULT);
      runOnUiThread(() -> {
        android.print.PrintManager pm = (android.print.PrintManager) getSystemService(PRINT_SERVICE);
        pm.print(name, new android.print.PrintDocumentAdapter() {
          @Override public void onLayout(android.print.PrintAttributes o, android.print.PrintAttributes n,
                  android.os.CancellationSignal c, LayoutResultCallback cb, Bundle extras) {
            // The document is declared as one page with changed set to true; onWrite then copies
            // the whole PDF and reports ALL_PAGES.
            cb.onLayoutFinished(new android.print.PrintDocumentInfo.Builder(name)
                .setContentType(android.print.PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
          }
          @Override public void onWrite(android.print.PageRange[] r, android.os.ParcelFileDescriptor fd,
                  android.os.CancellationSignal c, WriteResultCallback cb) {
            try (FileOutputStream os = new FileOutputStream(fd.getFileDescriptor())) {
              os.write(data);
              cb.onWriteFinished(new android.print.PageRange[]{android.print.PageRange.ALL_PAGES});
            } catch (Exception e) { cb.onWriteFailed(e.toString()); }
          }
        }, null);
      });
    }

    // share the PDF to WhatsApp with a caption text
    @JavascriptInterface public void shareWhatsAppText(String name, String b64, String phone, String text) {
      // The caption travels through waText, which shareWhatsApp attaches and then clears on every
      // path.
      waText = text;
      shareWhatsApp(name, b64, phone);
    }

    // share the PDF to a specific contact's WhatsApp chat.
    // Tries WhatsApp → WhatsApp Business, then falls back to the plain share sheet.
    @JavascriptInterface public void shareWhatsApp(String name, String b64, String phone) {
      try {
        // The file goes to cache/share under the given name, overwriting an earlier share of that
        // name; the authority string must match a FileProvider declared for the app.
        File dir = new File(getCacheDir(), "share"); dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(f)) { os.write(Base64.decode(b64, Base64.DEFAULT)); }
        Uri uri = FileProvider.getUriForFile(MainActivity.this, "com.draberix.mashallahgas.files", f);
        String[] pkgs = {"com.whatsapp", "com.whatsapp.w4b"};
        // start the activity on the UI thread so a missing package can fall through to the next one
        runOnUiThread(() -> {
          // Packages are tried in order; startActivity throws when one is not installed, so the
          // loop moves on, and the first that starts ends the post.
          for (String pkg : pkgs) {
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType("application/pdf");
            it.setPackage(pkg);
            it.putExtra(Intent.EXTRA_STREAM, uri);
            // The phone string is used as given to build the chat id.
            it.putExtra("jid", phone + "@s.whatsapp.net");
            if (waText != null) it.putExtra(Intent.EXTRA_TEXT, waText);
            // Read permission on the content URI lets the receiving app open the cached file.
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { startActivity(it); waText = null; return; }
            catch (Exception ignore) { /* try next package */ }
          }
          waText = null;
          shareFile(name, b64);
        });
        // Returns before the posted block runs, so the caption stays in waText until that block
        // clears it.
        return;
      } catch (Exception e) { /* fall through to share sheet */ }
      // A failure writing the file or building the URI also drops the caption and falls back to
      // the share sheet.
      waText = null;
      shareFile(name, b64);
    }

    // hand the PDF to the system share sheet
    @JavascriptInterface public void shareFile(String name, String b64) {
      try {
        // Writes the same cache file as shareWhatsApp; any failure is dropped silently and the
        // page gets no result.
        File dir = new File(getCacheDir(), "share"); dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(f)) { os.write(Base64.decode(b64, Base64.DEFAULT)); }
        Uri uri = FileProvider.getUriForFile(MainActivity.this, "com.draberix.mashallahgas.files", f);
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("application/pdf");
        it.putExtra(Intent.EXTRA_STREAM, uri);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser is titled with the file name and started on the UI thread.
        runOnUiThread(() -> startActivity(Intent.createChooser(it, name)));
      } catch (Exception e) { /* ignore */ }
    }
  }
}
