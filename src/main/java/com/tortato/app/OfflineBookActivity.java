/*
 * Shows the section list of one offline book, which OfflineStore loads from the file path passed
 * in the intent. If no from/to range is given and the book has more than 150 sections, it lists
 * groups of GROUP sections instead. Tapping a group starts this same activity again with that
 * group's index range, and that second screen lists single sections. Opening a section sends the
 * file, the section's index in book.sections and the listen flag on to OfflineReaderActivity.
 */
package com.tortato.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * 离线版分章书的节目录。几百节时先点分段再点单节。
 */
public class OfflineBookActivity extends AppCompatActivity {

    static final String EXTRA_FILE = "file";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_LISTEN = "listen";
    /**
     * from and to form a half-open index range into book.sections: from is included and to is not.
     * When from is missing it reads as -1, and the whole book is used.
     */
    static final String EXTRA_FROM = "from";
    static final String EXTRA_TO = "to";
    /**
     * Sections per group. For 360 sections the groups are indices 0–99, 100–199, 200–299 and
     * 300–359, with the last one cut short at the size.
     */
    static final int GROUP = 100;

    /**
     * file and listen are fields because the click lambdas and open() read them after onCreate
     * returns.
     */
    private String file;
    private boolean listen;
    private OfflineStore.Book book;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_list);
        file = getIntent().getStringExtra(EXTRA_FILE);
        listen = getIntent().getBooleanExtra(EXTRA_LISTEN, false);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        TextView top = findViewById(R.id.top_title);
        LinearLayout list = findViewById(R.id.list);
        float dp = getResources().getDisplayMetrics().density;

        // If loading throws, only the error text is shown and onCreate returns, so no button or
        // row that reads book is built. The header then uses the intent title, or 著作 when none was
        // passed.
        try {
            book = OfflineStore.get(this).loadBook(file);
        } catch (Exception e) {
            top.setText(title == null ? "著作" : title);
            TextView t = new TextView(this);
            t.setText("打开失败：" + e.getMessage());
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            list.addView(t);
            return;
        }

        int from = getIntent().getIntExtra(EXTRA_FROM, -1);
        int to = getIntent().getIntExtra(EXTRA_TO, -1);
        top.setText(book.title);

        // needGroups must be computed before from is replaced below. Only a screen started without
        // a range can group, so a group screen always lists single sections. With no range, 151
        // sections give groups and 150 give a flat list.
        boolean needGroups = from < 0 && book.sections.size() > 150;
        // No range means the whole book, indices 0 up to size.
        if (from < 0) { from = 0; to = book.sections.size(); }

        // 从起始节直接开读的大按钮
        LinearLayout all = new LinearLayout(this);
        all.setOrientation(LinearLayout.VERTICAL);
        all.setBackgroundResource(R.drawable.bg_navy);
        all.setClickable(true);
        all.setFocusable(true);
        // 16 dp in pixels; at density 2.0, p is 32. The same padding is reused for group rows and
        // section rows.
        int p = (int) (16 * dp);
        all.setPadding(p, p, p, p);
        LinearLayout.LayoutParams apl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        apl.bottomMargin = (int) (14 * dp);
        all.setLayoutParams(apl);
        TextView at = new TextView(this);
        at.setText((listen ? "🔊 从" : "📖 从") + book.sections.get(from).name(book.unit())
                + (listen ? "开始听" : "开始读"));
        at.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        at.setTypeface(Typeface.DEFAULT_BOLD);
        at.setTextColor(0xFFFFFFFF);
        at.setGravity(Gravity.CENTER);
        all.addView(at);
        // from is reassigned above, so the lambda needs this final copy.
        final int fromFinal = from;
        all.setOnClickListener(v -> open(fromFinal));
        list.addView(all);

        TextView tip = new TextView(this);
        tip.setText(needGroups
                ? ("共 " + book.sections.size() + " " + book.unit()
                    + " · 先点一组，再点某一" + book.unit())
                : ("点下面某一" + book.unit() + "打开"));
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tip.setTextColor(0xFF6B5A3A);
        tip.setPadding(0, 0, 0, (int) (10 * dp));
        list.addView(tip);

        if (needGroups) {
            for (int gs = 0; gs < book.sections.size(); gs += GROUP) {
                int ge = Math.min(gs + GROUP, book.sections.size());
                OfflineStore.Section a = book.sections.get(gs);
                OfflineStore.Section b = book.sections.get(ge - 1);
                String label;
                // For the book with id com, the label counts positions from 1, so the group
                // gs=100, ge=200 reads 第101–200段. Other books show the n values of the group's
                // first and last sections, which need not match the positions.
                if ("com".equals(book.id)) {
                    label = "第" + (gs + 1) + "–" + ge + "段";
                } else {
                    label = "第" + a.n + "–" + b.n + "节";
                }
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setBackgroundResource(R.drawable.bg_card);
                row.setClickable(true);
                row.setFocusable(true);
                row.setPadding(p, p, p, p);
                LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                pl.bottomMargin = (int) (8 * dp);
                row.setLayoutParams(pl);
                TextView t = new TextView(this);
                t.setText(label);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                t.setTypeface(Typeface.DEFAULT_BOLD);
                t.setTextColor(0xFF1E3A5F);
                row.addView(t);
                // gS and gE go out as EXTRA_FROM and EXTRA_TO. The child screen then lists indices
                // gS to gE-1, and its big button starts at index gS.
                final int gS = gs, gE = ge;
                row.setOnClickListener(v -> {
                    Intent it = new Intent(this, OfflineBookActivity.class);
                    it.putExtra(EXTRA_FILE, file);
                    it.putExtra(EXTRA_TITLE, book.title);
                    it.putExtra(EXTRA_LISTEN, listen);
                    it.putExtra(EXTRA_FROM, gS);
                    it.putExtra(EXTRA_TO, gE);
                    startActivity(it);
                });
                list.addView(row);
            }
        } else {
            // Walks only the range [from, to), which is the whole book on a screen that does not
            // group.
            for (int i = from; i < to; i++) {
                OfflineStore.Section s = book.sections.get(i);
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setBackgroundResource(R.drawable.bg_card);
                row.setClickable(true);
                row.setFocusable(true);
                row.setPadding(p, (int) (12 * dp), p, (int) (12 * dp));
                LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                rl.bottomMargin = (int) (8 * dp);
                row.setLayoutParams(rl);
                TextView name = new TextView(this);
                name.setText(s.name(book.unit()));
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                name.setTypeface(Typeface.DEFAULT_BOLD);
                name.setTextColor(0xFF1E3A5F);
                row.addView(name);
                TextView pv = new TextView(this);
                pv.setText(s.preview + "…");
                pv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                pv.setTextColor(0xFF6B5A3A);
                pv.setPadding(0, (int) (4 * dp), 0, 0);
                row.addView(pv);
                final int idx = i;
                row.setOnClickListener(v -> open(idx));
                list.addView(row);
            }
        }
    }

    /**
     * idx is an index into book.sections, not the section's n.
     */
    private void open(int idx) {
        // Only the file path goes to the reader, not the book already loaded here.
        Intent it = new Intent(this, OfflineReaderActivity.class);
        it.putExtra(OfflineReaderActivity.EXTRA_FILE, file);
        it.putExtra(OfflineReaderActivity.EXTRA_SECTION, idx);
        it.putExtra(OfflineReaderActivity.EXTRA_LISTEN, listen);
        startActivity(it);
    }
}
