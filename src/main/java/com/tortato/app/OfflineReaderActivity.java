/*
 * Shows text saved on the device, either a single document or one section of a book, and reads it
 * aloud through the shared Reader. onCreate wires the buttons and calls loadContent, which fills
 * paragraphs, titleText and docKey. startListen later hands those same three values to the Reader.
 * docKey is matched against reader.url() to decide whether the Reader is busy with this page,
 * which controls the play bar and section jumps. Scroll position and bookmarks use a separate key
 * from bookmarkUrl, which is built from the file name rather than the content id.
 */
package com.tortato.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 离线阅读页：阅读并朗读已保存在本机的内容。
 *
 * 传入参数：
 *   EXTRA_FILE            离线文件名；单篇文章
 *   EXTRA_FILE + 节下标    原文书的某一节（带上一节/下一节）
 */
public class OfflineReaderActivity extends AppCompatActivity implements Reader.Listener {

    static final String EXTRA_FILE = "file";
    static final String EXTRA_SECTION = "section";
    /** 进来就开始朗读。 */
    static final String EXTRA_LISTEN = "listen";

    /**
     * Holds the chosen font index under "font"; it is private to this page and survives restarts.
     */
    private SharedPreferences prefs;
    private Reader reader;
    /**
     * Set the first time listen mode starts reading, so a recreated page does not start reading
     * again.
     */
    private boolean autoStarted;
    /**
     * In listen mode, reading starts on entry and again after each section jump.
     */
    private boolean listenMode;

    private String file;     // 离线文章或书的文件
    private int sectionIndex = -1; // 原文书当前节；-1 表示单篇
    /**
     * Either "offline:<doc id>" or "offline:<book id>#<section>", so each book section keeps its
     * own saved reading position.
     */
    private String docKey;           // 朗读进度的稳定标识
    private OfflineStore.Book book;
    private String titleText = "";
    private List<String> paragraphs = new ArrayList<>();

    private ScrollView scroll;
    private TextView topTitle, body, btnPlay, btnPause, btnStop, btnSpeed, btnVoice,
            btnPrev, btnNext, btnFont;
    private LinearLayout readBar, navBar;

    /**
     * Text sizes in sp; each index also picks the label at the same place in FONT_LABELS.
     */
    private final int[] FONT_SP = {22, 26, 30};
    private final String[] FONT_LABELS = {"标准字", "大字", "特大字"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_reader);
        prefs = getSharedPreferences("offline_reader", MODE_PRIVATE);

        file = getIntent().getStringExtra(EXTRA_FILE);
        sectionIndex = getIntent().getIntExtra(EXTRA_SECTION, -1);
        listenMode = getIntent().getBooleanExtra(EXTRA_LISTEN, false);
        // A recreated page (after rotation, say) stays on its section and does not start reading again.
        if (savedInstanceState != null) {
            sectionIndex = savedInstanceState.getInt(EXTRA_SECTION, sectionIndex);
            autoStarted = savedInstanceState.getBoolean("autoStarted");
        }

        topTitle = findViewById(R.id.top_title);
        body = findViewById(R.id.body);
        scroll = findViewById(R.id.scroll);
        btnPlay = findViewById(R.id.btn_play);
        btnPause = findViewById(R.id.btn_pause);
        btnStop = findViewById(R.id.btn_stop);
        btnSpeed = findViewById(R.id.btn_speed);
        btnVoice = findViewById(R.id.btn_voice);
        btnPrev = findViewById(R.id.btn_prev);
        btnNext = findViewById(R.id.btn_next);
        btnFont = findViewById(R.id.btn_font);
        readBar = findViewById(R.id.read_bar);
        navBar = findViewById(R.id.nav_bar);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_home).setOnClickListener(v -> {
            // Reading is stopped before the task is cleared, so speech does not carry on into the
            // home page.
            reader.stop();
            finishAffinity();
            startActivity(new Intent(this, HomeActivity.class));
        });
        btnFont.setOnClickListener(v -> cycleFont());
        findViewById(R.id.btn_bookmark).setOnClickListener(v -> addBookmark());

        btnPlay.setOnClickListener(v -> startListen());
        btnPause.setOnClickListener(v -> {
            if (reader.state() == Reader.State.PLAYING) reader.pause();
            else if (reader.state() == Reader.State.PAUSED) reader.resume();
        });
        btnStop.setOnClickListener(v -> reader.stop());
        btnSpeed.setOnClickListener(v -> {
            reader.cycleRate();
            refreshSpeedLabel();
        });
        btnVoice.setOnClickListener(v -> showVoiceDialog());
        btnPrev.setOnClickListener(v -> jumpSection(-1));
        btnNext.setOnClickListener(v -> jumpSection(1));

        // The Reader is fetched before applyFont and loadContent, because the speed label and any
        // auto-start depend on it.
        reader = Reader.get(this);
        applyFont();
        refreshSpeedLabel();
        loadContent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is only registered while the page is visible, and syncBar catches up on
        // state changes missed while it was stopped.
        reader.addListener(this);
        syncBar();
    }

    @Override
    protected void onPause() {
        // Saved on every pause, not only on exit, so the scroll spot survives the app being killed
        // in the background.
        saveReadPosition();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_SECTION, sectionIndex);
        outState.putBoolean("autoStarted", autoStarted);
    }

    @Override
    protected void onStop() {
        reader.removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // 页面结束时停止离线朗读。
        if (isFinishing() && reader.url() != null && reader.url().startsWith("offline:")) {
            reader.stop();
        }
        super.onDestroy();
    }

    /** 载入内容：单篇文章或整本书的某一节。 */
    private void loadContent() {
        try {
            // Book mode is chosen when a section index is passed or the file path contains
            // "works/". A book opened without an index starts at section 0.
            if (sectionIndex >= 0 || (file != null && file.contains("works/"))) {
                book = OfflineStore.get(this).loadBook(file);
                if (sectionIndex < 0) sectionIndex = 0;
                // An index past the end is clamped to the last section; with 10 sections, index 12
                // becomes 9.
                if (sectionIndex >= book.sections.size()) sectionIndex = book.sections.size() - 1;
                showBookSection();
            } else {
                OfflineStore.Doc d = OfflineStore.get(this).loadDoc(file);
                titleText = d.title;
                topTitle.setText(d.title);
                // Copied into a new list, so later changes to paragraphs cannot reach the loaded
                // document.
                paragraphs = new ArrayList<>(d.paragraphs);
                docKey = "offline:" + d.id;
                // A single document has no sections, so the previous/next bar is hidden.
                navBar.setVisibility(View.GONE);
                renderBody(d.author);
            }

            // 带 EXTRA_LISTEN 进入时自动开始朗读，只自动开始一次。
            if (listenMode && !autoStarted) {
                autoStarted = true;
                // Posted rather than called directly, so any dialog that startListen shows opens
                // after onCreate has finished and the views exist.
                body.post(this::startListen);
            }
        } catch (Exception e) {
            topTitle.setText("打开失败");
            body.setText("无法读取离线内容：\n" + e.getMessage());
            btnPlay.setEnabled(false);
        }
    }

    private void showBookSection() {
        OfflineStore.Section sec = book.sections.get(sectionIndex);
        titleText = book.title + " · " + sec.name(book.unit());
        topTitle.setText(titleText);
        docKey = "offline:" + book.id + "#" + sectionIndex;

        String text;
        try {
            text = OfflineStore.get(this).sectionText(book, sectionIndex);
        } catch (Exception e) {
            // A section that cannot be read shows this message as its text, so the page and the
            // navigation still work.
            text = "无法读取本" + book.unit() + "：" + e.getMessage();
        }
        paragraphs = splitSection(text);
        navBar.setVisibility(View.VISIBLE);
        // Previous/next are disabled at either end, and their labels lose the unit word; for
        // example, section 0 shows just "◀".
        btnPrev.setEnabled(sectionIndex > 0);
        btnNext.setEnabled(sectionIndex < book.sections.size() - 1);
        btnPrev.setText(sectionIndex > 0 ? "◀ 上一" + book.unit() : "◀");
        btnNext.setText(sectionIndex < book.sections.size() - 1 ? "下一" + book.unit() + " ▶" : "▶");
        renderBody(book.author);
    }

    /** 整节原文按空行拆段。 */
    private List<String> splitSection(String text) {
        List<String> out = new ArrayList<>();
        // Blocks are split on two or more line breaks, so a single line break inside a block keeps
        // it as one paragraph.
        for (String block : text.replace('\r', '\n').split("\n\n+")) {
            String s = block.trim();
            if (s.isEmpty()) continue;
            // 超过 500 字的段再按 280 字切分。
            if (s.length() > 500) out.addAll(Reader.chunk(s, 280));
            else out.add(s.replace('\n', ' ').trim());
        }
        // If every block was blank, the trimmed whole text becomes the single entry, so the
        // returned list is never empty.
        if (out.isEmpty()) out.add(text.trim());
        return out;
    }

    private void renderBody(String author) {
        StringBuilder sb = new StringBuilder();
        // The body is laid out as title, author if any, a blank line, then each paragraph followed
        // by a blank line.
        sb.append(titleText).append("\n");
        if (author != null && !author.isEmpty()) sb.append(author).append("\n");
        sb.append("\n");
        for (String p : paragraphs) sb.append(p).append("\n\n");
        body.setText(sb.toString());
        // Posted so the scroll view has laid out the new text before a saved offset is applied or
        // reset.
        scroll.post(this::maybePromptReadPosition);
    }

    private void jumpSection(int delta) {
        if (book == null) return;
        int target = sectionIndex + delta;
        // Jumps past either end are ignored, so repeated taps at the first or last section do
        // nothing.
        if (target < 0 || target >= book.sections.size()) return;
        // 本节正在朗读时，切换前先停止。
        if (reader.state() != Reader.State.IDLE && docKey != null && docKey.equals(reader.url())) {
            reader.stop();
        }
        sectionIndex = target;
        showBookSection();
        if (listenMode) startListen();
    }

    // ---------------------------------------------------------------- 朗读

    private void startListen() {
        // All checks run inside whenReady, so the engine's Chinese support is only tested once the
        // engine has reported in.
        reader.whenReady(() -> {
            if (!reader.isReady() || !reader.hasChinese()) {
                BigDialog.show(this, "需要中文语音", TtsEngines.missingChineseMessage(),
                        new BigDialog.Btn("打开语音设置", true, this::openTtsSettings),
                        new BigDialog.Btn("重新检测", false, () -> reader.reconnectEngines(this::startListen)),
                        new BigDialog.Btn("知道了", false, null));
                return;
            }
            if (paragraphs.isEmpty()) {
                BigDialog.show(this, "没有可朗读的文字", null, new BigDialog.Btn("知道了", true, null));
                return;
            }
            int resume = reader.savedPosition(docKey);
            // Reading starts from paragraph 0 with no question if there is no saved spot, the
            // saved index is out of range, or the Reader is already busy.
            if (resume <= 0 || resume >= paragraphs.size() || reader.state() != Reader.State.IDLE) {
                reader.start(docKey, titleText, paragraphs, 0);
                return;
            }
            // The saved index is zero-based, so a saved 4 out of 10 is shown as paragraph 5 of 10.
            BigDialog.show(this, "接着听？",
                    "上次听到第 " + (resume + 1) + " 段（共 " + paragraphs.size() + " 段）",
                    new BigDialog.Btn("接着听", true, () -> reader.start(docKey, titleText, paragraphs, resume)),
                    new BigDialog.Btn("从头开始", false, () -> reader.start(docKey, titleText, paragraphs, 0)));
        });
    }

    private void showVoiceDialog() {
        reader.whenReady(() -> {
            List<Reader.VoiceItem> voices = reader.chineseVoices();
            List<BigDialog.Btn> items = new ArrayList<>();
            for (Reader.VoiceItem v : voices) {
                String id = v.name;
                // The current voice is both marked with a check and passed as the highlighted
                // flag.
                items.add(new BigDialog.Btn(v.label + (id.equals(reader.voiceName()) ? " ✓" : ""), id.equals(reader.voiceName()), () -> {
                    reader.setVoiceName(id);
                }));
            }
            for (int i = 0; i < Reader.PITCH_NAMES.length; i++) {
                // The loop index is copied into p because the lambda needs a value that does not
                // change.
                int p = i;
                items.add(new BigDialog.Btn(
                        "音调 · " + Reader.PITCH_NAMES[i] + (p == reader.pitchIndex() ? " ✓" : ""),
                        false, () -> reader.setPitchIndex(p)));
            }
            items.add(new BigDialog.Btn((reader.skipNav() ? "✓ " : "") + "朗读时跳过导航按钮",
                    reader.skipNav(), () -> reader.setSkip(!reader.skipNav(), reader.skipRefs())));
            items.add(new BigDialog.Btn((reader.skipRefs() ? "✓ " : "") + "朗读时跳过参见段号",
                    reader.skipRefs(), () -> reader.setSkip(reader.skipNav(), !reader.skipRefs())));
            items.add(new BigDialog.Btn("换更好听的声音（系统设置）", false, this::openTtsSettings));
            // After reconnecting, the dialog is rebuilt so the voice list reflects the engines
            // found.
            items.add(new BigDialog.Btn("重新检测中文引擎", false, () -> reader.reconnectEngines(this::showVoiceDialog)));
            items.add(new BigDialog.Btn("关闭", false, null));
            BigDialog.show(this, "选择声音", voices.isEmpty() ? TtsEngines.missingChineseMessage() : null,
                    items.toArray(new BigDialog.Btn[0]));
        });
    }

    // ---------------------------------------------------------------- UI

    private void cycleFont() {
        // Cycles through the sizes with wrap-around, starting from the default of 1; 1 goes to 2,
        // and 2 goes back to 0.
        int idx = (prefs.getInt("font", 1) + 1) % FONT_SP.length;
        prefs.edit().putInt("font", idx).apply();
        applyFont();
        BigDialog.show(this, FONT_LABELS[idx], null, new BigDialog.Btn("好的", true, null));
    }

    private void applyFont() {
        int idx = prefs.getInt("font", 1);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SP[idx]);
        btnFont.setText("字号");
    }

    private void refreshSpeedLabel() {
        int i = reader.rateIndex();
        // The rate index from the Reader picks the display name from RATE_NAMES.
        btnSpeed.setText("速度\n" + Reader.RATE_NAMES[i]);
    }

    private void syncBar() {
        Reader.State st = reader.state();
        boolean mineLoaded = docKey != null && docKey.equals(reader.url());
        // The control bar is shown only when the Reader is playing or paused on this page's own
        // docKey; otherwise only the play button is shown.
        if (st == Reader.State.IDLE || !mineLoaded) {
            readBar.setVisibility(View.GONE);
            btnPlay.setVisibility(View.VISIBLE);
            btnPlay.setText("🔊 朗读");
        } else {
            readBar.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.GONE);
            btnPause.setText(st == Reader.State.PAUSED ? "▶ 继续" : "⏸ 暂停");
            refreshSpeedLabel();
        }
    }

    @Override public void onReaderState(Reader.State state, String url) { syncBar(); }
    /**
     * Paragraph progress is not shown on this page.
     */
    @Override public void onParagraph(int index, String url) { }

    private String bookmarkUrl() {
        if (file == null || file.isEmpty()) return null;
        // Book sections get a "#index" suffix, so each section has its own bookmark and scroll
        // position.
        if (book != null && sectionIndex >= 0) return "offline:" + file + "#" + sectionIndex;
        return "offline:" + file;
    }

    private void addBookmark() {
        String url = bookmarkUrl();
        if (url == null) {
            // With no file to point at, a bookmark is not possible, so the bookmark list opens
            // instead.
            startActivity(new Intent(this, BookmarksActivity.class));
            return;
        }
        // 输入框默认填当前标题。
        BigDialog.prompt(this, "添加书签",
                "书签只保存在本机，不需要登录，也不会同步到网上。",
                titleText == null || titleText.trim().isEmpty() ? "离线阅读" : titleText,
                "保存书签", text -> {
                    Toast.makeText(this, Bookmarks.add(this, text, url) != null ? "已保存到我的书签" : "书签没能保存",
                            Toast.LENGTH_SHORT).show();
                });
    }

    private void maybePromptReadPosition() {
        String url = bookmarkUrl();
        int saved = ReadPositions.getScroll(this, url);
        // ReadPositions decides whether the saved offset is worth asking about. If it is not, the
        // view is reset to the top, so a new section does not open at the old section's scroll
        // spot.
        if (!ReadPositions.shouldPrompt(saved, scroll.getScrollY())) {
            scroll.scrollTo(0, 0);
            return;
        }
        BigDialog.show(this, "从上次阅读的位置继续？",
                "上次看到本页较下面的位置。进入时不会自动开始朗读。",
                new BigDialog.Btn("继续阅读", true, () -> scroll.scrollTo(0, saved)),
                new BigDialog.Btn("从头看", false, () -> {
                    // Choosing "start over" also clears the saved offset, so the question is not
                    // asked again on the next visit.
                    ReadPositions.clearScroll(this, bookmarkUrl());
                    scroll.scrollTo(0, 0);
                }));
    }

    private void saveReadPosition() {
        // Guards against onPause running before onCreate has found the scroll view.
        if (scroll == null) return;
        ReadPositions.saveScroll(this, bookmarkUrl(), scroll.getScrollY());
    }

    private void openTtsSettings() {
        // Tries the system text-to-speech settings first, and falls back to accessibility settings
        // if that screen cannot be opened. If both fail, nothing happens.
        try { startActivity(new Intent("com.android.settings.TTS_SETTINGS")); }
        catch (Exception e) {
            try { startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
            catch (Exception ignored) { }
        }
    }
}
