package com.tortato.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.EngineInfo;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Reader {

    enum State { IDLE, PLAYING, PAUSED }

    /**
     * RATES and RATE_NAMES are parallel arrays and must stay the same length. PITCHES and
     * PITCH_NAMES are paired the same way.
     */
    static final float[] RATES = {0.5f, 0.6f, 0.7f, 0.9f, 1.2f};
    static final String[] RATE_NAMES = {"更慢", "较慢", "慢", "正常", "快"};
    static final float[] LEGACY_RATES = {0.7f, 0.9f, 1.2f}; // legacy stored rate indices
    static final float[] PITCHES = {0.85f, 1.0f, 1.15f};
    static final String[] PITCH_NAMES = {"低沉", "正常", "清亮"};
    // Chinese ordinal numerals for prettifying repeated voices (男声2 → 男声二) / generic (声音三).
    static final String[] NUMS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    // A voice only counts as local Chinese if its language is zh, its country is empty or CN,
    // it isn't flagged notInstalled and it doesn't require a network.
    static boolean isLocalChineseVoice(Voice v) {
        if (v == null || v.getLocale() == null) return false;
        if (!"zh".equalsIgnoreCase(v.getLocale().getLanguage())) return false;
        String country = v.getLocale().getCountry();
        // Chinese voices with another country code (e.g. zh-HK / zh-TW) are not accepted.
        if (!country.isEmpty() && !"CN".equalsIgnoreCase(country)) return false;
        if (v.getFeatures() != null && v.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) return false;
        try { if (v.isNetworkConnectionRequired()) return false; } catch (Exception ignored) {}
        return true;
    }

    // Probe whether an engine can speak Chinese. Binds setLanguage(zh-CN), falling back to zh.
    // When the engine lists Chinese voices, the first local one is bound; returns false if
    // Chinese voices exist but none is local, or if binding fails.
    static boolean probeChinese(TextToSpeech engine) {
        if (engine == null) return false;
        try {
            int r = engine.setLanguage(Locale.SIMPLIFIED_CHINESE);
            // Negative results (missing data or unsupported language) retry with plain zh.
            if (r < 0) r = engine.setLanguage(Locale.CHINESE);
            boolean langOk = r >= 0;
            Set<Voice> set = null;
            try { set = engine.getVoices(); } catch (Exception ignored) {}
            // If voice enumeration is unavailable, the result rests on the setLanguage binding
            // alone.
            if (set == null) return langOk; // can't enumerate; trust the language binding
            boolean anyZh = false;
            Voice bestLocal = null;
            for (Voice v : set) {
                if (v == null || v.getLocale() == null) continue;
                if (!"zh".equalsIgnoreCase(v.getLocale().getLanguage())) continue;
                anyZh = true;
                // The first local Chinese voice in iteration order is taken.
                if (isLocalChineseVoice(v)) { bestLocal = v; break; }
            }
            if (!anyZh) return langOk; // no Chinese voices listed; trust the language binding
            if (bestLocal == null) return false; // a Chinese voice exists but isn't local
            // Explicitly bind the local Chinese voice.
            try { return engine.setVoice(bestLocal) == TextToSpeech.SUCCESS; } catch (Exception e) { return false; }
        } catch (Exception e) {
            return false;
        }
    }

    // When the default engine can't speak Chinese (caught by probeChinese in handleTtsInit),
    // walk the installed engines in priority order (preferred-first, then others) and swap to
    // the first one that passes the Chinese probe. If none passes, TTS stays unavailable
    // (hasChinese()=false).
    private void tryFallbackEngines() {
        List<EngineInfo> engines = null;
        String defaultId = null;
        try {
            if (tts != null) {
                engines = tts.getEngines();
                defaultId = tts.getDefaultEngine();
            }
        } catch (Exception ignored) {}
        if (engines == null || engines.isEmpty()) {
            initDone = true;
            flushOnInit();
            return;
        }
        // Preference: a previously successful Chinese engine goes first.
        String preferred = prefs.getString("tts_engine", null);
        // Reordering is skipped when the preferred engine is the default, which was already
        // probed.
        if (preferred != null && !preferred.isEmpty() && !preferred.equals(defaultId)) {
            List<EngineInfo> ordered = new ArrayList<>();
            for (EngineInfo e : engines) if (e != null && preferred.equals(e.name)) ordered.add(e);
            for (EngineInfo e : engines) if (e != null && !preferred.equals(e.name)) ordered.add(e);
            engines = ordered;
        }
        tryEngineAt(engines, 0, defaultId);
    }

    private void tryEngineAt(final List<EngineInfo> engines, final int index, final String defaultId) {
        if (index >= engines.size()) {
            initDone = true;
            flushOnInit();
            return;
        }
        EngineInfo info = engines.get(index);
        // The default engine is skipped because handleTtsInit has already probed it.
        if (info == null || info.name == null || info.name.isEmpty() || info.name.equals(defaultId)) {
            tryEngineAt(engines, index + 1, defaultId);
            return;
        }
        final String name = info.name;
        // Hold the candidate in an array so its own init listener can reference it.
        final TextToSpeech[] engRef = new TextToSpeech[1];
        try {
            TextToSpeech engine = new TextToSpeech(app, status -> main.post(() -> {
                TextToSpeech newer = engRef[0];
                if (status == TextToSpeech.SUCCESS && probeChinese(newer) && newer != null) {
                    // This engine can speak Chinese; swap it in.
                    try { if (tts != null) tts.shutdown(); } catch (Exception ignored) {}
                    tts = newer;
                    attachUtteranceListener();
                    ready = true;
                    zh = true;
                    // Persist the working engine as the preferred one for future starts.
                    prefs.edit().putString("tts_engine", name).apply();
                    initDone = true;
                    flushOnInit();
                } else {
                    // Each rejected candidate is shut down before the next is tried, so at most
                    // one probe engine is alive at a time.
                    if (newer != null) try { newer.shutdown(); } catch (Exception ignored) {}
                    tryEngineAt(engines, index + 1, defaultId);
                }
            }), name);
            engRef[0] = engine;
        } catch (Exception e) {
            // A constructor that throws counts as a failed candidate.
            tryEngineAt(engines, index + 1, defaultId);
        }
    }

    private static Reader instance;

    private TextToSpeech tts;
    private final Context app;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();

    private boolean ready = false;
    private boolean zh = false;
    private boolean initDone = false;
    private final List<Runnable> onInit = new ArrayList<>();

    private List<String> paragraphs = new ArrayList<>();
    private String url = null;
    private String title = "";
    private int current = 0;                 // paragraph index being played / last to stop before resume
    private State state = State.IDLE;
    private int session = 0;                 // bumped on every (re)start; stale callbacks no-op
    private long lastProgress = 0;           // anti-stall watchdog
    private int stallRetries = 0;
    private final Runnable stallCheck = this::checkStall;

    static synchronized Reader get(Context c) {
        // Keeps only the application context, so the singleton holds no activity.
        if (instance == null) instance = new Reader(c.getApplicationContext());
        return instance;
    }

    private Reader(Context c) {
        app = c;
        prefs = c.getSharedPreferences("reader", Context.MODE_PRIVATE);
        initTts();
    }

    private void initTts() { initTts(null, true); }

    // Creates a fresh TextToSpeech for [engineName] (or the system default when null). `fallback`
    // controls whether a result without Chinese walks to another engine. If the engine-specific
    // constructor throws, the default engine is tried instead.
    private void initTts(String engineName, final boolean fallback) {
        TextToSpeech.OnInitListener l = status ->
                main.post(() -> handleTtsInit(status, fallback));
        try {
            if (engineName == null || engineName.isEmpty())
                tts = new TextToSpeech(app, l);
            else
                tts = new TextToSpeech(app, l, engineName);
        } catch (Exception e) {
            try { tts = new TextToSpeech(app, l); } catch (Exception e2) {
                // Even total failure marks init done, so queued whenReady actions still run and
                // see hasChinese() false.
                ready = false; zh = false; initDone = true; flushOnInit();
            }
        }
    }

    private void handleTtsInit(int status, boolean fallback) {
        ready = status == TextToSpeech.SUCCESS;
        zh = false;
        if (ready) {
            zh = probeChinese(tts);
            attachUtteranceListener();
        }
        // Engines created by the fallback walk skip this path; they report through their own
        // listener.
        if (!hasChinese() && fallback) {
            // Default engine failed the Chinese probe; walk alternatives.
            tryFallbackEngines();
            return;
        }
        initDone = true;
        flushOnInit();
    }

    private void attachUtteranceListener() {
        if (tts == null) return;
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            public void onStart(String id) {
                // Any chunk starting is proof of life, so the escalation ladder resets.
                main.post(() -> { lastProgress = SystemClock.uptimeMillis(); stallRetries = 0; });
            }
            public void onDone(String id) { main.post(() -> chunkDone(id)); }
            // Errors are treated like completion, so a failed chunk is skipped instead of halting
            // playback.
            public void onError(String id) { main.post(() -> chunkDone(id)); }
            public void onError(String id, int code) { main.post(() -> chunkDone(id)); }
        });
    }

    private void flushOnInit() {
        for (Runnable r : onInit) r.run();
        onInit.clear();
    }

    // Re-create the TTS engine. Tolerant of init failure.
    void reconnectEngines(Runnable then) {
        // Queued before the rebuild, so it runs after the new engine finishes init, or after the
        // fallback walk ends.
        if (then != null) onInit.add(then);
        // Existing chunk callbacks are dropped, but state is not changed here.
        session++;                       // invalidate all in-flight chunk callbacks
        main.removeCallbacks(stallCheck);
        try { if (tts != null) tts.shutdown(); } catch (Exception ignored) {}
        ready = false; zh = false; initDone = false;
        initTts();
    }

    void whenReady(Runnable r) {
        // Runs synchronously on the caller's thread if init is already done.
        if (initDone) r.run(); else onInit.add(r);
    }

    // ---- queries ----
    int count() { return paragraphs.size(); }
    float rateValue() {
        // Old versions stored a 3-value index; migrate once to the continuous value.
        if (prefs.contains("rate_value")) return prefs.getFloat("rate_value", 0.9f);
        int idx = prefs.getInt("rate", 1);
        // A legacy index outside 0..2 falls back to 0.9. Example: an old stored rate of 0 migrates
        // to 0.7, which rateIndex then maps to RATES index 2.
        float v = (idx >= 0 && idx < LEGACY_RATES.length) ? LEGACY_RATES[idx] : 0.9f;
        prefs.edit().putFloat("rate_value", v).apply();
        return v;
    }
    // The cached stepper holds one of the five RATES; map the saved value to the nearest.
    int rateIndex() {
        float r = rateValue();
        int best = 3; float bd = Float.MAX_VALUE;
        for (int i = 0; i < RATES.length; i++) {
            float d = Math.abs(RATES[i] - r);
            // A strict less-than means a tie goes to the lower index. Example: a stored 0.8 is 0.1
            // from both 0.7 and 0.9 and resolves to index 2.
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }
    // Cycle the cached stepper to the next rate value; while playing, restart the current
    // paragraph so the new rate takes effect immediately.
    void cycleRate() {
        // The rate wraps from the fastest back to the slowest. Example: from 1.2 (index 4) the
        // next is 0.5 (index 0).
        int next = (rateIndex() + 1) % RATES.length;
        prefs.edit().putFloat("rate_value", RATES[next]).apply();
        if (state == State.PLAYING) speakFrom(current);
    }
    // Spoken-text cleanup: skip navigation text and reference markers (both default on).
    boolean skipNav() { return prefs.getBoolean("tts_skip_nav", true); }
    boolean skipRefs() { return prefs.getBoolean("tts_skip_refs", true); }
    void setSkip(boolean nav, boolean refs) {
        prefs.edit().putBoolean("tts_skip_nav", nav).putBoolean("tts_skip_refs", refs).apply();
        if (state == State.PLAYING) speakFrom(current);
    }
    String spokenText(String raw) { return TtsFilter.filter(raw, skipNav(), skipRefs()); }
    int pitchIndex() { return prefs.getInt("pitch", 1); }
    void setPitchIndex(int idx) { prefs.edit().putInt("pitch", idx).apply(); if (state == State.PLAYING) speakFrom(current); }
    String voiceName() { return prefs.getString("voice", null); }
    void setVoiceName(String name) {
        // Reject voice names that resolve to a non-local / non-Chinese voice on the active engine.
        if (name != null && tts != null) {
            try {
                Set<Voice> set = tts.getVoices();
                if (set != null) {
                    for (Voice v : set) {
                        // Only a name that matches a voice on this engine and fails the
                        // local-Chinese test is rejected. Unknown names are stored, and null
                        // clears the choice.
                        if (name.equals(v.getName()) && !isLocalChineseVoice(v)) return;
                    }
                }
            } catch (Exception ignored) {}
        }
        prefs.edit().putString("voice", name).apply();
        if (state == State.PLAYING) speakFrom(current);
    }

    static final class VoiceItem {
        final String name;   // engine voice id (stored)
        final String label;  // Chinese label shown to the user

        VoiceItem(String name, String label) { this.name = name; this.label = label; }
    }

    // Chinese-only local voices, sorted and labelled: 女声/男声/声音 with Chinese ordinals so
    // repeated genders stay distinct (女声, 女声二, 女声三). The TTS id is stored; only the label
    // is Chinese. Only local Chinese voices are listed.
    List<VoiceItem> chineseVoices() {
        List<String> names = new ArrayList<>();
        try {
            Set<Voice> set = tts.getVoices();
            if (set != null) for (Voice v : set) if (isLocalChineseVoice(v)) names.add(v.getName());
        } catch (Exception ignored) {}
        Collections.sort(names);
        return labelVoices(names);
    }

    // Map sorted voice ids → Chinese labels.
    static List<VoiceItem> labelVoices(List<String> names) {
        List<VoiceItem> out = new ArrayList<>();
        int f = 0, m = 0, g = 0;
        for (String n : names) {
            String low = n.toLowerCase(Locale.ROOT);
            String base;
            String idx;
            // "female" contains "male", so the female test must come before the male one, or every
            // female voice would be labelled 男声.
            if (low.contains("female") || n.contains("女")) { f++;
                // The first voice of a gender gets no ordinal, and later ones get 二, 三 and so on.
                // From the tenth on, every label repeats 十.
                idx = f > 1 ? NUMS[Math.min(f, NUMS.length) - 1] : "";
                base = "女声"; }
            else if (low.contains("male") || n.contains("男")) { m++;
                idx = m > 1 ? NUMS[Math.min(m, NUMS.length) - 1] : "";
                base = "男声"; }
            else { g++;
                // Voices of unknown gender always carry an ordinal, starting at 声音一.
                idx = NUMS[Math.min(g, NUMS.length) - 1];
                base = "声音"; }
            out.add(new VoiceItem(n, base + idx));
        }
        return out;
    }

    // Bind the saved Chinese voice. This runs every time playback starts, so the voice is
    // re-bound rather than left to an engine default. A saved voice that is not a local Chinese
    // voice is ignored, and the first installed local Chinese voice is bound instead.
    // Online voices are never used.
    private void applyVoice() {
        String name = voiceName();
        try {
            Set<Voice> set = tts.getVoices();
            if (set != null) {
                if (name != null) {
                    for (Voice v : set) {
                        // setVoice's result is not checked here. ensureLocalChineseVoice verifies
                        // the bound voice afterwards.
                        if (name.equals(v.getName()) && isLocalChineseVoice(v)) { tts.setVoice(v); return; }
                    }
                }
                // Saved name missing or not local Chinese; bind the first installed local
                // Chinese voice.
                for (Voice v : set) {
                    // Falls back to the first local Chinese voice in the engine's set iteration
                    // order.
                    if (isLocalChineseVoice(v)) { tts.setVoice(v); return; }
                }
            }
        } catch (Exception ignored) {}
    }

    // Final safety gate; true only if the engine currently has a local Chinese voice
    // bound. Called before playback starts.
    boolean ensureLocalChineseVoice() {
        if (!hasChinese() || tts == null) return false;
        applyVoice();
        try {
            Voice v = tts.getVoice();
            // A null current voice passes; only a bound voice that is known to be non-local fails.
            if (v != null && !isLocalChineseVoice(v)) return false;
        } catch (Exception ignored) {}
        return hasChinese();
    }

    // Jump playback to a paragraph of the chapter owning the current reader session (url +
    // paragraph index), speaking from that point. Returns false if not applicable.
    boolean jumpTo(String jumpUrl, int paragraph) {
        // Works while PAUSED as well as PLAYING, and resumes playback at the target.
        if (state == State.IDLE || url == null || !url.equals(jumpUrl) || paragraph < 0 || paragraph >= paragraphs.size()) return false;
        speakFrom(paragraph);
        return true;
    }

    // Saved reading position (0-based paragraph) per chapter url. Persisted on every paragraph
    // advance and cleared on finish.
    int savedPosition(String u) { return prefs.getInt("pos:" + u, 0); }

    void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    void removeListener(Listener l) { listeners.remove(l); }

    // ---- playback control ----

    void start(String u, String t, List<String> paras, int from) {
        if (!hasChinese()) return;
        url = u; title = t == null ? "" : t; paragraphs = paras;
        startService();
        // With an empty list this yields 0. speakParagraph then sees index >= size and finishes at
        // once.
        int start = Math.max(0, Math.min(from, paras.size() - 1));
        speakFrom(start);
    }

    void pause() {
        if (state != State.PLAYING) return;
        session++;      // invalidate callbacks; retain current paragraph for cheap resume
        main.removeCallbacks(stallCheck);
        stallRetries = 0;
        tts.stop();
        setState(State.PAUSED);
    }

    void resume() {
        if (state != State.PAUSED) return;
        speakFrom(current);
    }

    void stop() {
        session++;
        main.removeCallbacks(stallCheck);
        stallRetries = 0;
        if (tts != null) tts.stop();
        boolean wasActive = state != State.IDLE;
        setState(State.IDLE);
        // The foreground service is stopped only if playback had been active.
        if (wasActive) app.stopService(new Intent(app, ReadAloudService.class));
    }

    private void speakFrom(int index) {
        // Hard gate: refuse to speak until the engine is bound to a local Chinese voice.
        if (!ensureLocalChineseVoice()) { zh = false; stop(); return; }
        session++;
        // Flushes whatever the previous session had queued before the new rate and pitch are set.
        tts.stop();
        applyVoice();
        tts.setSpeechRate(RATES[rateIndex()]);
        // The stored pitch must be 0..2 to index PITCHES.
        tts.setPitch(PITCHES[pitchIndex()]);
        current = index;
        setState(State.PLAYING);
        speakParagraph(index, session);
    }

    private void speakParagraph(int index, int sess) {
        if (sess != session) return;
        if (index >= paragraphs.size()) { finished(); return; }
        current = index;
        // The position is saved before speaking, so a resume starts at the paragraph that was
        // interrupted.
        if (url != null) prefs.edit().putInt("pos:" + url, index).apply();
        // Listeners are iterated over a copy so that one can remove itself during the callback.
        for (Listener l : new ArrayList<>(listeners)) l.onParagraph(index, url);
        ReadAloudService.refresh(app);
        String text = spokenText(paragraphs.get(index));
        List<String> chunks = chunk(text, 1500);
        // A paragraph that filters to nothing is skipped straight to the next one.
        if (chunks.isEmpty()) { speakParagraph(index + 1, sess); return; }
        int len = 0;
        for (int i = 0; i < chunks.size(); i++) {
            boolean last = i == chunks.size() - 1;
            // Id format is session:paragraph:chunk:L|M. chunkDone reads parts 0, 1 and 3, and only
            // the L chunk advances to the next paragraph.
            String id = sess + ":" + index + ":" + i + ":" + (last ? "L" : "M");
            len += chunks.get(i).length();
            // QUEUE_ADD is used because speakFrom already flushed the engine with stop(). Every
            // chunk of the paragraph is queued at once.
            if (tts.speak(chunks.get(i), TextToSpeech.QUEUE_ADD, null, id) != TextToSpeech.SUCCESS) {
                // A rejected speak counts toward the same three-strike limit as stalls, and each
                // strike rebuilds the engine.
                if (++stallRetries >= 3) { stop(); return; }
                recoverEngine();
                return;
            }
        }
        lastProgress = SystemClock.uptimeMillis();
        armStall(len);
    }

    // Delay after which a playing engine is treated as stalled: an estimate of the expected
    // duration (assuming 2.5 chars/s at 1.0x) scaled by the current speed, plus a 15 s slack.
    // Capped at 15 minutes.
    static long stallDelayMs(int chars, float rate) {
        // Example: 100 chars at 0.9x takes 100 / 2.5 / 0.9 = 44.4 s, giving 59,444 ms. 1500 chars
        // at 0.5x gives 1,215,000 ms, capped at 900,000.
        float secs = chars / 2.5f / (rate <= 0 ? 1f : rate);
        return Math.min((long) (secs * 1000f) + 15_000L, 900_000L);
    }

    private void armStall(int chars) {
        main.removeCallbacks(stallCheck);
        // Uses the quantized rate that speakFrom actually applied, not the raw stored value.
        main.postDelayed(stallCheck, stallDelayMs(chars, RATES[rateIndex()]));
    }

    private void checkStall() {
        if (state != State.PLAYING) return;
        boolean speaking;
        try { speaking = tts != null && tts.isSpeaking(); } catch (Exception e) { speaking = false; }
        // Engine genuinely busy (long paragraph): re-arm instead of escalating —
        // never kill off a voice that is merely slower than the estimate.
        if (speaking) { main.postDelayed(stallCheck, 10_000L); return; }
        // Not speaking though state is PLAYING: only escalate when progress is also stale.
        //
        // Progress-stale gate: isSpeaking() can transiently read false between consecutive
        // chunks while the engine is fine. If a callback fired recently we're not actually
        // stalled; re-arm and trust it. Only a genuinely silent engine (no progress for the
        // full window) should escalate.
        if (SystemClock.uptimeMillis() - lastProgress < 8_000L) {
            // Also covers the gap between a chunk ending and the next starting, when isSpeaking()
            // can briefly read false.
            main.postDelayed(stallCheck, 8_000L);
            return;
        }

        // 1st = try speaking the current paragraph again on the existing engine; 2nd = recover the
        // engine and retry; 3rd = give up and stop.
        int retries = stallRetries + 1;
        stallRetries = retries;
        if (retries >= 3) { stop(); return; }
        if (retries >= 2) recoverEngine();
        else speakFrom(current);
    }

    // Rebuild the engine after repeated stalls. The re-initialized engine may bind a different
    // voice than before, so the local Chinese voice + rate + pitch are re-applied on init. If the
    // rebuilt engine no longer has zh (hasChinese), stop instead of forging ahead.
    private void recoverEngine() {
        // current is captured before the rebuild, and the resume runs only once init has finished.
        final int at = current;
        session++;
        main.removeCallbacks(stallCheck);
        try { if (tts != null) tts.shutdown(); } catch (Exception ignored) {}
        ready = false; initDone = false;
        initTts(); // default engine; fallback walks to a Chinese-capable one if needed
        whenReady(() -> {
            // After a rebind, confirm the engine still has a local Chinese voice
            // before resuming; otherwise stop.
            if (state == State.PLAYING && hasChinese()) speakFrom(at);
            else stop();
        });
    }

    private void chunkDone(String id) {
        String[] parts = id.split(":");
        if (parts.length < 4) return;
        int sess = Integer.parseInt(parts[0]);
        // Callbacks from an older session or a non-playing state are ignored. This is what makes
        // pause, stop and rebuilds discard queued utterances.
        if (sess != session || state != State.PLAYING) return;
        lastProgress = SystemClock.uptimeMillis();
        if ("L".equals(parts[3])) speakParagraph(Integer.parseInt(parts[1]) + 1, sess);
    }

    private void finished() {
        // The saved position is cleared before stop(), so finishing restarts this chapter from
        // paragraph 0.
        if (url != null) prefs.edit().remove("pos:" + url).apply(); // finished: clear the saved position
        stop();
    }

    private void setState(State s) {
        state = s;
        for (Listener l : new ArrayList<>(listeners)) l.onReaderState(s, url);
        ReadAloudService.refresh(app);
    }

    private void startService() {
        Intent i = new Intent(app, ReadAloudService.class);
        try {
            // From API 26 a service started from the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) app.startForegroundService(i); else app.startService(i);
        } catch (Exception ignored) {}
    }

    // ---- text chunking ----

    // Split on sentence ends, but never inside a bracket group, so bracketed notes stay whole.
    static String[] splitOutsideParens(String p) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            // Full-width and ASCII brackets are counted alike, so a （ can be closed by ) and the
            // reverse.
            if (c == '（' || c == '(') { depth++; cur.append(c); }
            else if ((c == '）' || c == ')') && depth > 0) { depth--; cur.append(c); }
            else {
                if (depth == 0) {
                    cur.append(c);
                    // The delimiter stays at the end of its sentence. A newline counts as a
                    // sentence end.
                    if ("。！？；!?\n".indexOf(c) >= 0) { out.add(cur.toString()); cur.setLength(0); }
                } else cur.append(c);
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out.toArray(new String[0]);
    }

    // Index to cut a too-long string at: the cap itself unless a bracket opened before the cap
    // is still open there; then just after its closing bracket (searched up to 200 chars from
    // the opening one), else just before the opening bracket.
    static int safeCut(String t, int maxEnd) {
        int depth = 0, unStart = -1;
        for (int i = 0; i < maxEnd; i++) {
            char c = t.charAt(i);
            if (c == '（' || c == '(') { if (depth++ == 0) unStart = i; }
            else if ((c == '）' || c == ')') && depth > 0) depth--;
        }
        if (depth == 0) return maxEnd; // no bracket open at the cap: hard cut
        // An open bracket crosses the cap: cut after its match (bounded), else just before it.
        int afterClose = -1;
        // The match is only searched within 200 chars of the opening bracket. If that bound is at
        // or before the cap, the loop does not run.
        int stop = Math.min(t.length(), unStart + 200);
        for (int i = maxEnd; i < stop; i++) {
            char c = t.charAt(i);
            if (c == '（' || c == '(') depth++;
            else if (c == '）' || c == ')') { if (--depth == 0) { afterClose = i + 1; break; } }
        }
        // afterClose is always past maxEnd, so the piece may exceed maxLen by up to about 200
        // chars to keep the bracket group whole.
        if (afterClose > 0) return afterClose;
        // If the open bracket is at index 0 and has no match in range, fall back to a hard cut at
        // the cap. Returning 0 would make the cutting loop in chunk spin forever.
        return unStart > 0 ? unStart : maxEnd;
    }

    static List<String> chunk(String paragraph, int maxLen) {
        List<String> out = new ArrayList<>();
        String[] sentences = splitOutsideParens(paragraph.replace('\u00a0', ' '));
        StringBuilder cur = new StringBuilder();
        for (String s : sentences) {
            // Spaces, tabs and CRs collapse to one space, while newlines are kept.
            s = s.replaceAll("[ \\t\\r]+", " ");
            if (s.trim().isEmpty()) continue;
            // hard-cut any overlong piece, bracket-aware so 注：…。/ （…） dodge the knife
            while (s.length() > maxLen) {
                if (cur.length() > 0) { out.add(cur.toString()); cur.setLength(0); }
                int cut = safeCut(s, maxLen);
                out.add(s.substring(0, cut));
                s = s.substring(cut);
            }
            // After the cutting loop s is at most maxLen, so this only flushes a non-empty buffer
            // before it would overflow.
            if (cur.length() + s.length() > maxLen) { out.add(cur.toString()); cur.setLength(0); }
            cur.append(s);
        }
        // A buffer holding only whitespace is dropped, so a blank paragraph yields an empty list.
        if (cur.toString().trim().length() > 0) out.add(cur.toString());
        return out;
    }

    // ---- state accessors ----
    int current() { return current; }
    boolean hasChinese() { return ready && zh; }
    boolean isReady() { return ready; }
    State state() { return state; }
    String title() { return title; }
    String url() { return url; }

    // ---- listener ----

    interface Listener {
        void onParagraph(int index, String url);
        void onReaderState(State state, String url);
    }
}
