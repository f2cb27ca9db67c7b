/*
 * Robolectric tests drive MainActivity through its WebView and the JavaScript bridge registered
 * under "Android", then read back what the shadows recorded: loaded URLs, evaluated JavaScript,
 * started intents, MediaStore rows and print output. start() builds a fresh activity for each test
 * and first clears FileProvider's per-process root cache. attach() has to run again after any
 * recreate, because the activity, WebView and bridge are then new objects. Two shadow classes
 * replace the WebView file-chooser result parser and the print service, so those paths run without
 * a real provider.
 */
package com.draberix.mashallahgas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The Config shadows apply to every test in the class, so PrintManager.print and
 * FileChooserParams.parseResult run the code below instead of the framework's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.CapturingPrintManager.class, MainActivityTest.ProviderFileChooserParams.class})
public class MainActivityTest {
    // The asset URL the activity must load first; tests also append fragments such as "#list" to
    // it to stay on the same page.
    static final String INDEX = "https://appassets.androidplatform.net/assets/index.html";
    static final byte[] PDF = "%PDF-1.4 test".getBytes();
    // NO_WRAP gives one unbroken line; the bridge methods receive this text as the file content,
    // and the tests compare what they write back against PDF byte for byte.
    static final String B64 = Base64.encodeToString(PDF, Base64.NO_WRAP);

    /** Robolectric has no WebView provider: this answers for it as WebView does, with the picked Uri or null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ProviderFileChooserParams {
        /**
         * Only RESULT_OK with a non-null Intent that carries data gives a one-element array; a
         * cancel, a null Intent or a missing Uri all give null, which is what
         * fileChooserHandsPickedUriOrNull expects the callback to receive.
         */
        @Implementation protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    /** Robolectric has no print service: this takes the adapter that MainActivity hands over. */
    @Implements(PrintManager.class)
    public static class CapturingPrintManager {
        /**
         * Static so that printsThePdf can read it after print() returns and drive onLayout and
         * onWrite itself; it holds the most recent adapter until print() is called again.
         */
        static PrintDocumentAdapter adapter;
        /**
         * No PrintJob is returned; only the adapter is kept.
         */
        @Implementation protected android.print.PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes attrs) {
            adapter = a;
            return null;
        }
    }

    // These four fields are reassigned together by attach(), so they always refer to the current
    // activity instance.
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    MainActivity.Bridge bridge;

    @Before public void start() throws Exception {
        // FileProvider keeps each authority's roots for the process; each test here has a new cache dir.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup() takes the activity through create, start and resume, so the WebView, its clients
        // and the bridge exist before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        attach();
    }

    void attach() {
        activity = controller.get();
        // Expects the WebView to be the first child of the content view; the cast fails if the
        // activity lays out anything else there first.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Returns the object registered under "Android"; several tests assert it is non-null to
        // show the bridge survived loading or recreation.
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android");
    }

    // A main-frame GET with a gesture, no redirect and no headers, so the client's decisions can
    // depend only on the URL.
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static byte[] readAll(InputStream in) throws Exception {
        try (InputStream i = in) { return i.readAllBytes(); }
    }

    // Null until something has been evaluated, which stopSpeakStopsBothEngines uses to show that
    // no callback reached the page.
    String lastJs() { return shadowOf(web).getLastEvaluatedJavascript(); }

    ShadowActivity shadow() { return shadowOf(activity); }

    @Test public void startLoadsIndexServedFromAssets() throws Exception {
        assertEquals(INDEX, shadowOf(web).getLastLoadedUrl());
        // The client must serve INDEX itself from the app assets; the response is checked for an
        // HTML MIME type and for bytes identical to the index.html asset.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(INDEX));
        assertEquals("text/html", page.getMimeType());
        byte[] html = readAll(page.getData());
        assertArrayEquals(readAll(activity.getAssets().open("index.html")), html);
        assertNotNull(bridge);
        // The non-greedy group stops at the first closing tag; find() must succeed before group(1)
        // can be printed.
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(new String(html, "UTF-8"));
        assertTrue(title.find());
        System.out.println("WebView loads: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Page title: " + title.group(1));
    }

    // After recreate, the WebView must come back on the last history entry with both entries kept,
    // which shows the state was restored rather than INDEX being loaded again.
    @Test public void rotateRestoresHistoryWithoutReload() {
        // what the real WebView records as the page loads and moves on
        shadowOf(web).pushEntryToHistory(INDEX);
        shadowOf(web).pushEntryToHistory(INDEX + "#list");
        controller.recreate();
        // Without this, the fields would still point at the destroyed activity's WebView and
        // bridge.
        attach();
        assertEquals(INDEX + "#list", shadowOf(web).getLastLoadedUrl());
        assertEquals(2, web.copyBackForwardList().getSize());
        assertNotNull(bridge);
    }

    @Test public void linksStayOrOpenOutside() {
        // A fragment on the app's own page returns false, so the WebView navigates itself and no
        // activity is started; each getNextStartedActivity call consumes one intent, so the next
        // checks see only later starts.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(INDEX + "#more")));
        assertNull(shadow().getNextStartedActivity());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.com/a")));
        Intent view = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("tel:+923001234567")));
        assertEquals("tel:+923001234567", shadow().getNextStartedActivity().getDataString());

        // onCreateWindow receives the transport in msg.obj, must put a new WebView into it and
        // return true; that popup's client then sends even INDEX outside as ACTION_VIEW, so
        // nothing opened in a new window stays in the app.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg));
        WebView popup = transport.getWebView();
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(INDEX)));
        view = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(INDEX, view.getDataString());
    }

    @Test public void fileChooserHandsPickedUriOrNull() {
        // A one-element array lets the lambda store the result; the second round overwrites it, so
        // the null check shows the cancel reached the callback.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        Uri doc = Uri.parse("content://docs/1");
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, cb, params));
        Intent chooser = shadow().getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // The result goes through ProviderFileChooserParams.parseResult, so RESULT_OK with data
        // yields exactly {doc}.
        shadow().receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(doc));
        assertArrayEquals(new Uri[]{doc}, got[0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, cb, params);
        // A cancel with a null Intent must still call the callback, with null, so the page is not
        // left waiting.
        shadow().receiveResult(shadow().getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    // Polls for up to 60 s, idling the main looper every 50 ms so that JavaScript posted from the
    // speech thread is evaluated; the empty-string argument marks the end of the Urdu engine's
    // run, while the TextToSpeech path ends with no argument.
    @Test public void speaksUrduWithUrduTts() throws Exception {
        bridge.speak("سلام۔ آپ کیسے ہیں؟", "ur");
        String done = "window.onSpeakEnd && window.onSpeakEnd('')";
        // Robolectric's AudioTrack never plays, so UrduTts waits out its 5 s deadline per request.
        for (long end = System.currentTimeMillis() + 60000; !done.equals(lastJs()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(done, lastJs());
    }

    @Test public void startPrefetchesTheSpeechModels() throws Exception {
        // Only starting the activity should bring both model files into getFilesDir(); the test
        // waits up to 20 s and then requires each to be larger than 1000 bytes.
        File vocoder = new File(activity.getFilesDir(), "tts-vocos-v2.onnx"), acoustic = new File(activity.getFilesDir(), "tts-matcha-v1.onnx");
        for (long end = System.currentTimeMillis() + 20000; !(vocoder.exists() && acoustic.exists()) && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertTrue(vocoder.length() > 1000);
        assertTrue(acoustic.length() > 1000);
    }

    @Test public void speaksOtherLanguagesWithTextToSpeech() {
        // Marks en-IN as available, so the "en" request is expected to be spoken in that locale.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "IN"));
        bridge.speak("hello", "en");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Nothing is spoken until the engine reports a successful init, so the test calls onInit
        // by hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("hello", shadowOf(tts).getLastSpokenText());
        assertEquals(new Locale("en", "IN"), shadowOf(tts).getCurrentLanguage());
        // The end notice is posted to the main thread, so the looper must be idled before the page
        // call shows up.
        shadowOf(tts).getUtteranceProgressListener().onDone("sum");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onSpeakEnd && window.onSpeakEnd()", lastJs());
    }

    // No language is made available here, so after init nothing is spoken, the page gets 'nolang'
    // and the activity asks the system to install voice data.
    @Test public void missingVoiceDataAnswersNolang() {
        bridge.speak("hello", "en");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertNull(shadowOf(tts).getLastSpokenText());
        assertEquals("window.onSpeakEnd && window.onSpeakEnd('nolang')", lastJs());
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadow().getNextStartedActivity().getAction());
    }

    // "en" creates a TextToSpeech instance and "ur" starts work on threads whose names begin with
    // "tts-". stopSpeak must stop the former, and after joining those threads (up to 60 s each)
    // and idling the looper, no JavaScript may have reached the page from either engine.
    @Test public void stopSpeakStopsBothEngines() throws Exception {
        bridge.speak("hello", "en");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        bridge.speak("سلام دنیا", "ur");
        bridge.stopSpeak();
        assertTrue(shadowOf(tts).isStopped());
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("tts-")) t.join(60000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lastJs());
    }

    @Test public void voiceInputReachesThePage() {
        bridge.listen("ur", "نام بولیں");
        Intent ask = shadow().getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        // The "ur" code is sent to the recognizer as "ur-PK", with the free-form model and the
        // prompt passed through unchanged.
        assertEquals("ur-PK", ask.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("free_form", ask.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals("نام بولیں", ask.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        ArrayList<String> heard = new ArrayList<>(Collections.singletonList("علی \"خان\""));
        shadow().receiveResult(ask, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        // The first result is passed as a double-quoted JavaScript string with its inner quotes
        // escaped as \", so the page gets the original quote marks back.
        assertEquals("window.onVoice && window.onVoice(\"علی \\\"خان\\\"\")", lastJs());

        bridge.listen("ur", "نام بولیں");
        shadow().receiveResult(shadow().getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancel still calls onVoice, with an empty string.
        assertEquals("window.onVoice && window.onVoice(\"\")", lastJs());
    }

    // Finds the Downloads row by display name, checks its MIME type and that its relative path
    // starts with "Download/Sample Depot", then reads the file through the row's _ID appended to
    // the table Uri; moveToFirst fails the test if no row exists.
    byte[] savedBytes(String name, String mime) throws Exception {
        Uri table = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        try (Cursor c = activity.getContentResolver().query(table, new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.MIME_TYPE,
                MediaStore.Downloads.RELATIVE_PATH}, MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(mime, c.getString(1));
            assertTrue(c.getString(2).startsWith("Download/Sample Depot"));
            return readAll(activity.getContentResolver().openInputStream(Uri.withAppendedPath(table, c.getString(0))));
        }
    }

    @Test public void savesIntoDownloads() throws Exception {
        // saveFile takes no MIME type, yet the row must read application/pdf; saveAny takes an
        // explicit one.
        assertTrue(bridge.saveFile("bill.pdf", B64));
        assertArrayEquals(PDF, savedBytes("bill.pdf", "application/pdf"));
        byte[] text = "name qty".getBytes();
        // Base64.DEFAULT wraps and ends the text with a newline, so this shows the decoder accepts
        // it; input that is not base64 makes saveFile return false.
        assertTrue(bridge.saveAny("list.txt", Base64.encodeToString(text, Base64.DEFAULT), "text/plain"));
        assertArrayEquals(text, savedBytes("list.txt", "text/plain"));
        assertFalse(bridge.saveFile("bad.pdf", "@@not base64@@"));
    }

    @Test public void printsThePdf() throws Exception {
        bridge.printPdf("bill.pdf", B64);
        PrintDocumentAdapter adapter = CapturingPrintManager.adapter;
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // Layout with default attributes, no old attributes and no extras must finish with a
        // single page.
        adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo i, boolean changed) { info[0] = i; }
        }, null);
        assertEquals(1, info[0].getPageCount());
        File out = new File(activity.getCacheDir(), "printed.pdf");
        PageRange[][] written = new PageRange[1][];
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
            // The adapter must copy the decoded bytes unchanged into the descriptor and report
            // ALL_PAGES as written.
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override public void onWriteFinished(PageRange[] pages) { written[0] = pages; }
            });
        }
        assertArrayEquals(new PageRange[]{PageRange.ALL_PAGES}, written[0]);
        assertArrayEquals(PDF, Files.readAllBytes(out.toPath()));
    }

    @Test public void sharesToWhatsApp() throws Exception {
        // Expects ACTION_SEND sent straight to the com.whatsapp package, carrying a FileProvider
        // Uri under the share path, a "jid" extra built from the number, the caption as
        // EXTRA_TEXT, and a read grant on the Uri.
        bridge.shareWhatsAppText("bill.pdf", B64, "923001234567", "آپ کا بل");
        Intent wa = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, wa.getAction());
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals(Uri.parse("content://com.draberix.mashallahgas.files/share/bill.pdf"), wa.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("923001234567@s.whatsapp.net", wa.getStringExtra("jid"));
        assertEquals("آپ کا بل", wa.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((wa.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        bridge.shareWhatsApp("bill.pdf", B64, "923001234567");
        // Without a caption, no EXTRA_TEXT is set.
        assertNull(shadow().getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // no WhatsApp installed; the system's share sheet is
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter share = new IntentFilter(Intent.ACTION_CHOOSER);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, share);
        bridge.shareWhatsAppText("bill.pdf", B64, "923001234567", "آپ کا بل");
        Intent sheet = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        assertNull(((Intent) sheet.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void sharesThroughTheShareSheet() {
        // Unlike the direct share, this always wraps ACTION_SEND in a chooser; the inner intent
        // carries the same FileProvider Uri and the read grant.
        bridge.shareFile("bill.pdf", B64);
        Intent sheet = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        Intent send = sheet.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.draberix.mashallahgas.files/share/bill.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void backAsksThePageFirst() {
        // Back runs JavaScript on the page first: the result "true" keeps the activity open, while
        // "null" lets it finish.
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }
}
