/*
 * Builds large-print dialogs entirely in code: a vertical panel with a bold centered title, an
 * optional text block and full-width tall buttons, wrapped in a ScrollView and set as the view of
 * a plain AlertDialog. show renders the caller's buttons in order, and each one dismisses the
 * dialog before running its action. prompt adds a single-line text field with fixed confirm and
 * cancel buttons, and hands the trimmed text to a callback. Both methods turn dp sizes into pixels
 * by multiplying by the screen density and truncating to int.
 */
package com.tortato.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 大字号对话框。
 *
 * <p>用纯代码构造一个可滚动的面板：标题 28sp、正文 22sp、按钮 24sp、按钮高 64dp，
 * 按钮直接使用项目中的 bg_navy / bg_card 背景。</p>
 */
final class BigDialog {

    /** 按钮描述 */
    static final class Btn {
        final String label;
        /**
         * True picks the navy background with white text; false picks the card background with the
         * same text color as the title.
         */
        final boolean primary;
        /**
         * Runs after the dialog is dismissed; null makes the button only close the dialog.
         */
        final Runnable action;

        Btn(String label, boolean primary, Runnable action) {
            this.label = label;
            this.primary = primary;
            this.action = action;
        }
    }

    private BigDialog() { }

    /**
     * 显示大字号对话框。
     *
     * @param host   Activity 上下文
     * @param title  主标题（28sp）
     * @param body   正文（22sp），可为 null
     * @param buttons 按钮列表（按数组顺序排列）
     */
    static void show(final Activity host, final String title, final String body,
                     final Btn... buttons) {
        // Pixels per dp; at density 2.75 the 24dp padding becomes (int) 66.0 = 66 px, the 16dp
        // bottom padding 44 px and the 64dp button height 176 px.
        final float density = host.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        final int padding = (int) (24 * density);
        root.setPadding(padding, padding, padding, (int) (16 * density));

        // 标题
        TextView tvTitle = new TextView(host);
        tvTitle.setText(title);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setTextColor(0xFF1E3A5F);
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 正文
        if (body != null) {
            TextView tvBody = new TextView(host);
            tvBody.setText(body);
            tvBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
            tvBody.setTextColor(0xFF1A1A1A);
            // Keeps the font's own line height but multiplies it by 1.3, spacing out wrapped
            // lines.
            tvBody.setLineSpacing(0f, 1.3f);
            tvBody.setPadding(0, (int) (16 * density), 0, (int) (8 * density));
            root.addView(tvBody, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // 滚动容器：内容超过屏幕时仍可滚动
        ScrollView scroll = new ScrollView(host);
        // The whole panel, buttons included, scrolls as one, so long text or many buttons stay
        // reachable on small screens.
        scroll.addView(root);

        // Created before the buttons because every click listener needs this final reference to
        // dismiss it; the buttons added afterwards still appear since the panel is already the
        // dialog's view.
        final AlertDialog dialog = new AlertDialog.Builder(host)
                .setView(scroll)
                .create();

        // 按钮
        for (final Btn b : buttons) {
            TextView tvBtn = new TextView(host);
            tvBtn.setText(b.label);
            tvBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
            tvBtn.setTypeface(Typeface.DEFAULT_BOLD);
            tvBtn.setGravity(Gravity.CENTER);
            // A minimum only; a label that wraps makes the button taller than 64dp.
            tvBtn.setMinHeight((int) (64 * density));
            // 主按钮用主色背景，其余用卡片背景
            tvBtn.setBackgroundResource(b.primary ? R.drawable.bg_navy : R.drawable.bg_card);
            tvBtn.setTextColor(b.primary ? 0xFFFFFFFF : 0xFF1E3A5F);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Applies to the first button as well, separating it from the title or body.
            lp.topMargin = (int) (12 * density);
            tvBtn.setLayoutParams(lp);
            // Dismiss comes first, so the action runs after this dialog is told to close and can
            // open another dialog or redraw the screen behind it.
            tvBtn.setOnClickListener(v -> {
                dialog.dismiss();
                if (b.action != null) b.action.run();
            });
            root.addView(tvBtn);
        }

        dialog.show();
    }

    /**
     * 大字号输入对话框：输入框 22sp，按钮 24sp、64dp 高，用于书签改名。
     */
    interface NameAction { void run(String value); }

    /**
     * Same panel as show, with an EditText between the optional message and two fixed buttons:
     * confirm passes the trimmed text to ok, and cancel closes without calling anything. Blank
     * input reaches ok as an empty string, so callers must check it.
     */
    static void prompt(final Activity host, final String title, final String message,
                       final String value, final String okLabel, final NameAction ok) {
        final float density = host.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (24 * density);
        root.setPadding(pad, pad, pad, (int) (16 * density));

        TextView t = new TextView(host);
        t.setText(title);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(0xFF1E3A5F);
        t.setGravity(Gravity.CENTER);
        root.addView(t, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if (message != null) {
            TextView tv = new TextView(host);
            tv.setText(message);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
            tv.setTextColor(0xFF1A1A1A);
            tv.setLineSpacing(0f, 1.3f);
            tv.setPadding(0, (int) (16 * density), 0, (int) (8 * density));
            root.addView(tv, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        final EditText input = new EditText(host);
        // A null starting value gives an empty field.
        input.setText(value == null ? "" : value);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
        input.setTextColor(0xFF1A1A1A);
        input.setSingleLine(true);
        // The current text is selected when the field gains focus, so typing replaces the old name
        // at once.
        input.setSelectAllOnFocus(true);
        int p = (int) (12 * density);
        input.setPadding(p, (int) (16 * density), p, (int) (16 * density));
        root.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(host);
        scroll.addView(root);
        final AlertDialog dialog = new AlertDialog.Builder(host).setView(scroll).create();

        TextView btnOk = new TextView(host);
        // A null label falls back to a fixed default confirm text.
        btnOk.setText(okLabel == null ? "确定" : okLabel);
        btnOk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
        btnOk.setTypeface(Typeface.DEFAULT_BOLD);
        btnOk.setGravity(Gravity.CENTER);
        btnOk.setMinHeight((int) (64 * density));
        btnOk.setBackgroundResource(R.drawable.bg_navy);
        btnOk.setTextColor(0xFFFFFFFF);
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        okLp.topMargin = (int) (12 * density);
        btnOk.setLayoutParams(okLp);
        btnOk.setOnClickListener(v -> {
            // The text is read before dismissing, and surrounding spaces are removed, so "  Psalms
            // " arrives as "Psalms".
            String out = input.getText() == null ? "" : input.getText().toString().trim();
            dialog.dismiss();
            if (ok != null) ok.run(out);
        });
        root.addView(btnOk);

        TextView btnCancel = new TextView(host);
        btnCancel.setText("取消");
        btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
        btnCancel.setTypeface(Typeface.DEFAULT_BOLD);
        btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setMinHeight((int) (64 * density));
        btnCancel.setBackgroundResource(R.drawable.bg_card);
        btnCancel.setTextColor(0xFF1E3A5F);
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelLp.topMargin = (int) (12 * density);
        btnCancel.setLayoutParams(cancelLp);
        // Cancel never calls ok, so the caller gets no signal that the prompt was abandoned.
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        root.addView(btnCancel);

        dialog.show();
        // Focus is requested once the dialog is shown, which triggers the select-all set above.
        input.requestFocus();
    }
}
