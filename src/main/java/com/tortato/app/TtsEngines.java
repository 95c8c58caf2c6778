/*
 * Picks which installed text-to-speech engine to use for Chinese and builds the Chinese status
 * text shown about it. Each engine is a Candidate snapshot, and only its hasChinese flag makes it
 * usable. pickPreferred ranks candidates, chineseOnly and anyChinese filter or test them, and
 * readyMessage turns the chosen one into a message.
 */
package com.tortato.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection policy for installed TTS engines that can speak Chinese.
 * This class contains no URLs and never tells the app to fetch speech from the Internet.
 */
final class TtsEngines {
    private TtsEngines() {}

    /**
     * Immutable description of one engine; hasChinese gates every selection and filter below.
     */
    static final class Candidate {
        final String packageName;
        final String label;
        final boolean hasChinese;
        final boolean isDefault;

        Candidate(String packageName, String label, boolean hasChinese, boolean isDefault) {
            this.packageName = packageName;
            this.label = label;
            this.hasChinese = hasChinese;
            this.isDefault = isDefault;
        }
    }

    /**
     * Three passes in priority order: the saved package, then the default engine, then any engine;
     * within a pass, list order breaks ties. For example, if saved "a" lacks Chinese and default
     * "b" has it, b is returned. Null when nothing has Chinese.
     */
    static Candidate pickPreferred(List<Candidate> candidates, String savedPackage) {
        if (candidates == null || candidates.isEmpty()) return null;
        // Prefer the saved engine if it still has a Chinese voice; otherwise fall back to
        // the system default, then any Chinese engine.
        if (savedPackage != null && !savedPackage.isEmpty()) {
            for (Candidate c : candidates) {
                if (savedPackage.equals(c.packageName) && c.hasChinese) return c;
            }
        }
        for (Candidate c : candidates) {
            if (c.isDefault && c.hasChinese) return c;
        }
        for (Candidate c : candidates) {
            if (c.hasChinese) return c;
        }
        return null;
    }

    /**
     * Keeps input order and returns a new list, empty rather than null for null input.
     */
    static List<Candidate> chineseOnly(List<Candidate> candidates) {
        List<Candidate> out = new ArrayList<>();
        if (candidates == null) return out;
        for (Candidate c : candidates) {
            if (c.hasChinese) out.add(c);
        }
        return out;
    }

    static boolean anyChinese(List<Candidate> candidates) {
        if (candidates == null) return false;
        for (Candidate c : candidates) if (c.hasChinese) return true;
        return false;
    }

    /**
     * A null choice yields the missing-voice text, so the result of pickPreferred can be passed
     * straight in; a blank label gets a generic engine name.
     */
    static String readyMessage(Candidate chosen) {
        if (chosen == null) return missingChineseMessage();
        String name = chosen.label == null || chosen.label.trim().isEmpty()
                ? "系统语音引擎" : chosen.label;
        return "将使用已安装的本地中文语音：" + name + "。" +
                "朗读在手机本地完成，不会使用联网声音，也不会把正文发送到网上。";
    }

    static String missingChineseMessage() {
        return "这台手机现在没有可用的本地中文（普通话）语音，所以还不能朗读。\n\n" +
                "请打开系统「设置」→「文字转语音 / 语音引擎」（多在「辅助功能」或「语言和输入法」里），" +
                "选择系统自带、可离线使用的中文引擎，并下载「中文（普通话）」语音包。\n\n" +
                "本应用只用已安装的本地中文声音，不会使用需要联网合成的声音，也不会把正文发到网上。\n" +
                "华为及部分鸿蒙兼容安卓，请使用系统里已经安装的离线中文引擎；本应用不会替您下载或安装第三方引擎。\n" +
                "设置好后请回到这里再点「重新检测」或「朗读本页」。";
    }
}
