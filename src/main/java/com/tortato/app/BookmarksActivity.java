/*
 * Shows the stored bookmarks as cards built in code, each with a kind label, the name and open,
 * rename and delete buttons. The list is rebuilt from Bookmarks.list on every onResume and after
 * each rename or delete, so the cards match what is in the file. Opening sends offline: URLs to
 * the offline reader with an optional section, and every other URL to the web screen. Rename and
 * delete go through BigDialog prompts.
 */
package com.tortato.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/** 书签界面。本机记录，无需登录。 */
public class BookmarksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rendering here rather than in onCreate refreshes the list each time the user comes back
        // to this screen.
        render();
    }

    private void render() {
        LinearLayout container = findViewById(R.id.list);
        // Cleared first because render runs repeatedly and would otherwise stack duplicate cards.
        container.removeAllViews();
        List<Bookmarks.Item> items = Bookmarks.list(this);
        TextView hint = findViewById(R.id.hint);
        // With no items only the hint changes, and the container stays empty.
        if (items.isEmpty()) {
            hint.setText("还没有书签。打开著作或瑞读页面后，点「书签」即可添加。书签只保存在本机，不需要登录。");
            return;
        }
        hint.setText("书签只保存在本机，不需要登录，也不会同步到网上。共 " + items.size() + " 条。");
        float d = getResources().getDisplayMetrics().density;

        // Cards follow the stored order, newest first; each lambda captures its own final item.
        for (final Bookmarks.Item it : items) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.bg_card);
            int pad = (int) (16 * d);
            row.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.bottomMargin = (int) (12 * d);
            row.setLayoutParams(rlp);

            TextView kind = new TextView(this);
            kind.setText(Bookmarks.kindLabel(it.kind));
            kind.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            kind.setTextColor(0xFF1E3A5F);
            row.addView(kind);

            TextView name = new TextView(this);
            name.setText(it.name);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
            name.setTextColor(0xFF1A1A1A);
            name.setPadding(0, (int) (6 * d), 0, (int) (6 * d));
            row.addView(name);

            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.addView(action("打开", true, v -> open(it)));
            actions.addView(action("改名", false, v -> rename(it)));
            actions.addView(action("删除", false, v -> confirmDelete(it)));
            row.addView(actions);

            container.addView(row);
        }
    }

    private TextView action(String label, boolean primary, View.OnClickListener l) {
        float d = getResources().getDisplayMetrics().density;
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        t.setGravity(android.view.Gravity.CENTER);
        t.setMinHeight((int) (52 * d));
        t.setBackgroundResource(primary ? R.drawable.bg_navy : R.drawable.bg_card);
        t.setTextColor(primary ? 0xFFFFFFFF : 0xFF1E3A5F);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // The last button gets the 8dp right gap too.
        lp.rightMargin = (int) (8 * d);
        t.setLayoutParams(lp);
        t.setOnClickListener(l);
        return t;
    }

    private void open(Bookmarks.Item it) {
        if (it.url != null && it.url.startsWith("offline:")) {
            // For offline:book.html#3 the file is book.html and the section 3; with #x the parse
            // fails, section stays -1 and no section extra is sent; without # the whole rest is
            // the file name.
            String rest = it.url.substring("offline:".length());
            int h = rest.indexOf('#');
            String file = h >= 0 ? rest.substring(0, h) : rest;
            int section = -1;
            if (h >= 0) { try { section = Integer.parseInt(rest.substring(h + 1)); } catch (Exception ignore) { } }
            Intent intent = new Intent(this, OfflineReaderActivity.class);
            intent.putExtra(OfflineReaderActivity.EXTRA_FILE, file);
            if (section >= 0) intent.putExtra(OfflineReaderActivity.EXTRA_SECTION, section);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra(WebActivity.EXTRA_URL, it.url);
            startActivity(intent);
        }
    }

    private void rename(final Bookmarks.Item it) {
        BigDialog.prompt(this, "给书签改名", null, it.name, "保存", value -> {
            // Shows a short notice instead of saving an empty name.
            if (value == null || value.trim().isEmpty()) {
                Toast.makeText(this, "请填写名称", Toast.LENGTH_SHORT).show();
                return;
            }
            Bookmarks.rename(this, it.id, value);
            // Rereads the file, so the card shows the stored name.
            render();
        });
    }

    private void confirmDelete(final Bookmarks.Item it) {
        BigDialog.show(this, "删除这本书签？", it.name,
                new BigDialog.Btn("删除", true, () -> {
                    // Runs after the confirm dialog has closed; the cancel button has no action
                    // and only closes it.
                    Bookmarks.remove(this, it.id);
                    render();
                }),
                new BigDialog.Btn("取消", false, null));
    }
}
