/*
 * Builds the top-level offline catalog: one large card per category from OfflineStore, in the
 * order categories() returns them. Each card shows the title, and the subtitle with the count of
 * direct items. Tapping a card opens OfflineListActivity with that category's id. The listen flag
 * from the intent picks the header and tip text and is passed unchanged to the list screen.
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
 * 离线版总目录。
 */
public class OfflineCatalogActivity extends AppCompatActivity {

    static final String EXTRA_LISTEN = "listen";
    /**
     * Stored as a field because the card click lambdas read it after onCreate.
     */
    private boolean listen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_catalog);
        listen = getIntent().getBooleanExtra(EXTRA_LISTEN, false);
        ((TextView) findViewById(R.id.tip)).setText(listen
                ? "离线收听：点开文章后可朗读，无需联网、无需登录"
                : "离线阅读：网站打不开时也能读，点文章内的「朗读」可听");
        ((TextView) findViewById(R.id.top_title)).setText(listen ? "离线收听" : "离线阅读");
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        LinearLayout list = findViewById(R.id.list);
        float dp = getResources().getDisplayMetrics().density;
        for (OfflineStore.Cat c : OfflineStore.get(this).categories()) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.bg_card);
            row.setClickable(true);
            row.setFocusable(true);
            int p = (int) (18 * dp);
            row.setPadding(p, p, p, p);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.bottomMargin = (int) (12 * dp);
            row.setLayoutParams(lp);
            // A minimum height of 110 dp keeps the cards tall even when both text lines are short.
            row.setMinimumHeight((int) (110 * dp));
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView t1 = new TextView(this);
            t1.setText(c.title);
            t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            t1.setTypeface(Typeface.DEFAULT_BOLD);
            t1.setTextColor(0xFF1E3A5F);
            row.addView(t1);
            TextView t2 = new TextView(this);
            // The count is c.items.size(), the category's direct entries only. A subcategory entry
            // counts as one however many documents it holds, so a subtitle X with 7 items reads
            // X（7）.
            t2.setText(c.subtitle + "（" + c.items.size() + "）");
            t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            t2.setTextColor(0xFF6B5A3A);
            t2.setPadding(0, (int) (6 * dp), 0, 0);
            row.addView(t2);
            // Only the id is passed on; the list screen looks the category up again by this id.
            final String catId = c.id;
            row.setOnClickListener(v -> {
                Intent it = new Intent(this, OfflineListActivity.class);
                it.putExtra(OfflineListActivity.EXTRA_CAT, catId);
                it.putExtra(OfflineListActivity.EXTRA_LISTEN, listen);
                startActivity(it);
            });
            list.addView(row);
        }
    }
}
