/*
 * Lists the entries of one category, found by the id in the intent, as large cards. A missing
 * category shows 没有内容, and an empty one shows a short note. A subcategory entry appears only when
 * that category exists and totalDocs reports documents for it. Tapping it starts this same
 * activity for the subcategory, so categories can nest. A document entry is resolved to a file
 * path first; books go to OfflineBookActivity, other files go to OfflineReaderActivity, and a
 * missing file opens a dialog.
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
 * 离线分类列表，大卡片样式。
 */
public class OfflineListActivity extends AppCompatActivity {

    static final String EXTRA_CAT = "cat";
    static final String EXTRA_LISTEN = "listen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_list);
        String catId = getIntent().getStringExtra(EXTRA_CAT);
        boolean listen = getIntent().getBooleanExtra(EXTRA_LISTEN, false);
        // When cat is null the header falls back to 离线, and the check below returns before any row
        // is built.
        OfflineStore.Cat cat = OfflineStore.get(this).category(catId);
        TextView top = findViewById(R.id.top_title);
        top.setText(cat == null ? "离线" : cat.title);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        LinearLayout list = findViewById(R.id.list);
        float dp = getResources().getDisplayMetrics().density;
        if (cat == null) {
            TextView t = new TextView(this); t.setText("没有内容"); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            list.addView(t);
            return;
        }
        // An empty category shows only this note; the loop below then adds nothing.
        if (cat.items.isEmpty()) {
            TextView t = new TextView(this);
            t.setText("这一栏暂时没有文章。联网后会自动补充。");
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            t.setPadding(0, (int) (20 * dp), 0, 0);
            list.addView(t);
        }
        for (OfflineStore.Item item : cat.items) {
            // 子目录不存在或没有文章时不显示
            if (item.isCat()) {
                OfflineStore.Cat sub = OfflineStore.get(this).category(item.refId);
                // The null check must come first so totalDocs never receives null. Subcategories
                // with no documents are skipped the same way.
                if (sub == null || OfflineStore.get(this).totalDocs(sub) == 0) continue;
            }
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.bg_card);
            row.setClickable(true);
            row.setFocusable(true);
            int p = (int) (16 * dp);
            row.setPadding(p, p, p, p);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.bottomMargin = (int) (10 * dp);
            row.setLayoutParams(lp);
            row.setMinimumHeight((int) (88 * dp));
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView t1 = new TextView(this);
            t1.setText(item.title);
            t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            t1.setTypeface(Typeface.DEFAULT_BOLD);
            t1.setTextColor(0xFF1E3A5F);
            row.addView(t1);
            String subtitle = item.subtitle;
            if (item.isCat()) {
                // The filter above already showed that sub is non-null and has at least one
                // document, so n here is at least 1.
                OfflineStore.Cat sub = OfflineStore.get(this).category(item.refId);
                int n = OfflineStore.get(this).totalDocs(sub);
                StringBuilder sb = new StringBuilder();
                // A subtitle X with 12 documents reads X · 共 12 篇; a null or empty subtitle gives
                // just 共 12 篇.
                if (subtitle != null && !subtitle.isEmpty()) sb.append(subtitle).append(" · ");
                sb.append("共 ").append(n).append(" 篇");
                subtitle = sb.toString();
                t1.setText(item.title + "  ›");
            }
            // A plain entry with no subtitle gets only the title line.
            if (subtitle != null && !subtitle.isEmpty()) {
                TextView t2 = new TextView(this);
                t2.setText(subtitle);
                t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                t2.setTextColor(0xFF6B5A3A);
                t2.setPadding(0, (int) (4 * dp), 0, 0);
                row.addView(t2);
            }
            row.setOnClickListener(v -> openItem(item, listen));
            list.addView(row);
        }
    }

    /**
     * Chooses the next screen from the item's kind. isCat is tested before any file lookup, so
     * subcategories never need a file.
     */
    private void openItem(OfflineStore.Item item, boolean listen) {
        if (item.isCat()) {
            Intent it = new Intent(this, OfflineListActivity.class);
            it.putExtra(EXTRA_CAT, item.refId);
            it.putExtra(EXTRA_LISTEN, listen);
            startActivity(it);
            return;
        }
        // A null path means the offline file is not there, so only the dialog is shown and no
        // screen is started.
        String file = OfflineStore.get(this).resolveFile(item);
        if (file == null) {
            BigDialog.show(this, "无法打开", "离线文件缺失",
                new BigDialog.Btn("知道了", true, null));
            return;
        }
        // A book also needs a resolved file, which OfflineBookActivity loads to build its section
        // list.
        if (item.isBook()) {
            // 分章书先进节目录
            Intent it = new Intent(this, OfflineBookActivity.class);
            it.putExtra(OfflineBookActivity.EXTRA_FILE, file);
            it.putExtra(OfflineBookActivity.EXTRA_TITLE, item.title);
            it.putExtra(OfflineBookActivity.EXTRA_LISTEN, listen);
            startActivity(it);
            return;
        }
        Intent it = new Intent(this, OfflineReaderActivity.class);
        // The section extra is not set, so the reader uses its own default.
        it.putExtra(OfflineReaderActivity.EXTRA_FILE, file);
        it.putExtra(OfflineReaderActivity.EXTRA_LISTEN, listen);
        startActivity(it);
    }
}
