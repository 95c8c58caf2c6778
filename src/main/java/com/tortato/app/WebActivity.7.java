package com.tortato.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.JsonReader;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

public class WebActivity extends AppCompatActivity implements Reader.Listener {

  private WebView web;
  private SharedPreferences prefs;
  private Reader reader;
  private boolean errorShown = false;
  private String lastFinishedUrl;
  private String lastCommittedUrl;
  private void showTapTipOnce() {
    // The flag is saved before the dialog is shown, so the tip appears at most once, even if it is
    // dismissed.
    if (prefs.getBoolean("tip_tap", false)) return;
    prefs.edit().putBoolean("tip_tap", true).apply();
    BigDialog.show(this, "点哪一段，就从哪一段接着读",
        "点「朗读本页」后，从文章开头开始读。\n"
            + "读的过程中（或暂停时），滑到想听的那一段，直接点那段文字，就会从那里接着读。\n"
            + "点链接仍会正常打开，不会开始朗读。",
        new BigDialog.Btn("知道了", true, null));
  }

  // ===== 点段位置续读 =====

  /** 本页朗读中，用户点了第 index 段，从那段起接着读 */
  void onParaTapped(int index, boolean singlePage) {
    // Taps are ignored unless this page is the one being read.
    if (!readingThisPage()) return;
    reader.jumpTo(reader.url(), index);
  }

  // ===== 来源校验 =====

  private boolean authorizedBridge(String currentUrl) {
    return ensureBridgeToken().equals(currentUrl) && trustedUrl(originUrl());
  }

  /** 当前最可靠的来源页；优先实时页面 URL。 */
  private String originUrl() {
    String live = pageUrl();
    // Empty and about:blank count as no live page. The fallback order is committed URL, then
    // finished URL, then the launching intent's "url" extra, which may be null.
    if (live != null && !live.isEmpty() && !"about:blank".equals(live)) return live;
    if (lastCommittedUrl != null && !lastCommittedUrl.isEmpty()) return lastCommittedUrl;
    if (lastFinishedUrl != null && !lastFinishedUrl.isEmpty()) return lastFinishedUrl;
    Intent i = getIntent();
    return i == null ? null : i.getStringExtra("url");
  }

  /**
   * 优先按实时页面判断；实时页面为空或 about:blank 时，再看目标地址与来源页。
   */
  private boolean trustedForJavaHelper(String target) {
    String live = pageUrl();
    // A real live page decides alone: an untrusted live page returns false even when the target is
    // trusted.
    if (live != null && !live.isEmpty() && !"about:blank".equals(live)) {
      return trustedUrl(live);
    }
    if (trustedUrl(target)) return true;
    return trustedUrl(originUrl());
  }

  private boolean trustedPage() {
    return trustedUrl(pageUrl());
  }

  static boolean trustedHost(String host) {
    if (host == null) return false;
    String h = host.toLowerCase(java.util.Locale.ROOT);
    return h.equals("site.example") || h.equals("www.site.example") || h.equals("m.site.example");
  }

  static boolean trustedUrl(String url) {
    if (url == null) return false;
    Uri u;
    try { u = Uri.parse(url); } catch (Exception e) { return false; }
    String scheme = u.getScheme();
    // Only https passes, so an http address on a listed host is rejected; the host is compared
    // lower-cased.
    if (scheme == null || !"https".equalsIgnoreCase(scheme)) return false;
    String h = u.getHost();
    if (h == null) return false;
    String nh = h.toLowerCase(java.util.Locale.ROOT);
    if (trustedHost(nh)) return true;
    if (nh.equals("f.cdn.zhuolaoshi.cn")) {
      String p = u.getPath();
      // This one extra host is accepted only under the fixed path prefix; any other path on it
      // returns false.
      return p != null && p.startsWith("/user/YOUR_SITE_ID/");
    }
    return false;
  }

  // ===== 分享 =====

  /** 纯文本分享内容：标题、摘要（最多 120 字）与链接。 */
  static String shareBody(String title, String desc, String url) {
    // "▶" is removed before the empty check, so a title made only of "▶" falls back to the
    // default.
    String t = title == null ? "" : title.replace("▶", "").trim();
    String d = desc == null ? "" : desc.replace("▶", "").trim();
    if (t.isEmpty()) t = "示例网站";
    StringBuilder sb = new StringBuilder().append(t);
    if (!d.isEmpty() && !d.equals(t)) {
      // A description equal to the title is dropped. Longer ones are cut: 130 characters become
      // the first 120 plus "…".
      sb.append("\n").append(d.length() > 120 ? d.substring(0, 120) + "…" : d);
    }
    if (url != null && !url.isEmpty()) sb.append("\n").append(url);
    return sb.toString();
  }

  /** 系统分享面板分享纯文本。 */
  void shareText(String title, String desc, String url) {
    // A non-http(s) or empty url is replaced by the current page URL. If that is null too,
    // shareBody leaves out the link line.
    final String finalUrl = (url == null || url.isEmpty()
        || !(url.startsWith("https://") || url.startsWith("http://"))) ? pageUrl() : url;
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT,
            (title == null || title.isEmpty()) ? "示例网站" : title)
        .putExtra(Intent.EXTRA_TEXT, shareBody(title, desc, finalUrl));
    startActivity(Intent.createChooser(send, "分享给朋友"));
  }

  private void shareCurrentPage() {
    // On an error page or with no URL, the site home is shared without running any script.
    if (errorShown || web.getUrl() == null) {
      shareText("示例网站", "", "https://m.site.example/");
      return;
    }
    // 取当前页标题、描述与分享地址
    web.evaluateJavascript(
        "JSON.stringify(window.__ncShareCard?window.__ncShareCard():"
        + "{title:document.title,desc:'',url:location.href.split('#')[0]})",
        r -> {
          String t = web.getTitle(), d = "";
          String fallback = web.getUrl(), u = fallback;
          try {
            // When decoding yields null or bad JSON, the exception is swallowed and the page title
            // and web.getUrl() stay as the fallbacks.
            JSONObject o = new JSONObject(decodeJsString(r));
            t = o.optString("title", t);
            d = o.optString("desc", "");
            u = o.optString("url", fallback);
          } catch (Exception ignored) {}
          final String title = t, desc = d, url = u;
          // 再采分享图，然后让用户选择分享方式
          collectShareImage(img -> showShareChoices(img, title, desc, url));
        });
  }

  // ===== 声音选择 =====

  /** 等朗读引擎就绪后，列出中文声音、音调与跳过选项 */
  void showVoiceDialog() {
    reader.whenReady(() -> {
      List<Reader.VoiceItem> vs = reader.chineseVoices();
      List<BigDialog.Btn> btns = new ArrayList<>();
      String cur = reader.voiceName();
      if (vs.size() > 1) {
        // If the current voice is not in the list, the first entry is shown as selected. Voice
        // buttons appear only when there is more than one voice.
        boolean any = false; for (Reader.VoiceItem v : vs) if (v.name.equals(cur)) any = true;
        for (int i = 0; i < vs.size(); i++) {
          Reader.VoiceItem item = vs.get(i);
          boolean sel = any ? item.name.equals(cur) : i == 0;
          btns.add(new BigDialog.Btn((sel ? "✓ " : "") + item.label, sel,
              () -> reader.setVoiceName(item.name)));
        }
      }
      for (int i = 0; i < Reader.PITCHES.length; i++) {
        boolean sel = reader.pitchIndex() == i;
        final int idx = i;
        // 只改状态，不重建弹窗。
        btns.add(new BigDialog.Btn((sel ? "✓ " : "") + "音调：" + Reader.PITCH_NAMES[i], sel,
            () -> reader.setPitchIndex(idx)));
      }
      // The labels use the state at open time, but each handler re-reads the current state, so a
      // toggle flips the real value.
      final boolean skipNav = reader.skipNav(), skipRefs = reader.skipRefs();
      btns.add(new BigDialog.Btn((skipNav ? "✓ " : "") + "朗读时跳过导航按钮", skipNav, () -> reader.setSkip(!reader.skipNav(), reader.skipRefs())));
      btns.add(new BigDialog.Btn((skipRefs ? "✓ " : "") + "朗读时跳过参见段号", skipRefs, () -> reader.setSkip(reader.skipNav(), !reader.skipRefs())));
      btns.add(new BigDialog.Btn("换更好听的声音", false, this::showBetterVoiceTip));
      btns.add(new BigDialog.Btn("关闭", false, null));
      BigDialog.show(this, "选择声音",
          vs.size() > 1
              ? "请选一种声音，也可以调音调。"
              : "您的手机现在只有一种中文声音。\n可以调音调，或点「换更好听的声音」。",
          btns.toArray(new BigDialog.Btn[0]));
    });
  }

  /** 诚实地说明：本应用不捆绑/下载第三方引擎，也不能保证每台手机都能朗读 */
  void showBetterVoiceTip() {
    BigDialog.show(this, "换更好听的声音",
        "朗读只用手机里已经安装好的语音引擎，正文不会发到网上。\n\n"
            + "1. 点下面「打开语音设置」（或在手机「设置」里搜索「文字转语音」）\n"
            + "2. 优先选择系统已经安装、并带「中文 / 普通话」的引擎（华为及部分鸿蒙兼容安卓请用系统自带中文引擎）\n"
            + "3. 如列表里还没有中文，请在系统设置里下载「中文（普通话）」语音包\n"
            + "4. 回到本应用，可再点「重新检测」，然后在「声音」里选择\n\n"
            + "本应用不会替您下载或安装第三方引擎，也不能保证每台华为/鸿蒙手机都一定能朗读，需要系统本身提供可用的中文引擎。",
        new BigDialog.Btn("打开语音设置", true, this::openTtsSettings),
        new BigDialog.Btn("重新检测", false, () -> reader.reconnectEngines(this::showVoiceDialog)),
        new BigDialog.Btn("知道了", false, null));
  }

  /** Android 13+ 通知权限：只请求一次 */
  private void askNotificationPermission() {
    if (Build.VERSION.SDK_INT < 33) return;
    if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
    // The flag is stored before the request, so a denial never leads to a second prompt. 7 is the
    // request code.
    if (prefs.getBoolean("asked_notif", false)) return;
    prefs.edit().putBoolean("asked_notif", true).apply();
    requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 7);
  }

  // ===== JS 与弹窗 =====
  /** evaluateJavascript 约定：回调为 JSON 语法字符串；安全解码后再 JSON.parse */
  private static String decodeJsString(String raw) {
    // evaluateJavascript yields the literal "null" when the script result is null or undefined.
    // Any decode failure also returns null, so callers must cope with null.
    if (raw == null || "null".equals(raw)) return null;
    try {
      JsonReader r = new JsonReader(new StringReader(raw));
      try {
        r.setLenient(true);
        return r.nextString();
      } finally {
        r.close();
      }
    } catch (Exception e) {
      return null;
    }
  }

  /** 朗读前需要登录：弹窗引导登录或注册 */
  void showLoginGate() {
    BigDialog.show(this, "登录后即可收听",
        "朗读功能需要先登录示例网站会员。\n还没有账号？请点「注册」。",
        new BigDialog.Btn("去登录", true, () -> web.loadUrl("https://m.site.example/login/")),
        new BigDialog.Btn("注册", false, () -> web.loadUrl("https://m.site.example/userReg/")),
        new BigDialog.Btn("以后再说", false, null));
  }

  /** 没有可用中文语音时的提示 */
  void showNoVoice() {
    BigDialog.show(this, "手机还没有中文语音",
        TtsEngines.missingChineseMessage(),
        new BigDialog.Btn("打开语音设置", true, this::openTtsSettings),
        new BigDialog.Btn("重新检测", false, () -> reader.reconnectEngines(() -> {
          if (reader.hasChinese()) {
            Toast.makeText(this, "已检测到可用的中文语音引擎", Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(this, "仍未检测到可用的中文语音，请先在系统设置中下载中文语音包", Toast.LENGTH_LONG).show();
          }
        })),
        new BigDialog.Btn("知道了", false, null));
  }

  private void openTtsSettings() {
    // The actions are tried in order and the first one that starts wins. If all of them throw,
    // nothing happens.
    for (String action : new String[]{"com.android.settings.TTS_SETTINGS",
        "android.speech.tts.engine.INSTALL_TTS_DATA", android.provider.Settings.ACTION_SETTINGS}) {
      try {
        startActivity(new Intent(action));
        return;
      } catch (Exception ignored) {}
    }
  }

  /** 纯函数（可单测）：主框架 GET 导航是否该延后处理。
   *  跳过：非 http(s)、收听入口、站点主页、登录/注册/捐款/后台等入口，以及与当前页只差锚点的地址。 */
  static boolean shouldDelayTapNav(boolean committed, boolean hasGesture, boolean resolveTimeout,
      String httpMethod, String url, String committedOrigin) {
    // Any missing precondition means the navigation is not delayed.
    if (!committed || !hasGesture || resolveTimeout || url == null) return false;
    if (httpMethod != null && !"GET".equalsIgnoreCase(httpMethod)) return false;
    Uri u = Uri.parse(url);
    String scheme = u.getScheme();
    if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
    if (url.contains("nclive=1")) return false;
    if (isAssistantHomeUrl(url)) return false;
    List<String> seg = u.getPathSegments();
    // The first path segment is lower-cased, so "/Login/x" matches "login" just like "/login/x".
    String path0 = seg == null || seg.isEmpty() ? "" : seg.get(0).toLowerCase(Locale.ROOT);
    if ("login".equals(path0) || "userreg".equals(path0)
        || "m".equals(path0) || "donate".equals(path0) || "webadmin".equals(path0)
        || "inc".equals(path0)) return false;
    // A target equal to the committed page after stripHash on both is not delayed.
    if (committedOrigin != null && stripHash(committedOrigin).equals(stripHash(url))) return false;
    return true;
  }

  /** 纯判定（可单测）：按原始 URL 判定是否为站点主页（收听入口 nclive=1 除外）。 */
  static boolean isAssistantHomeUrl(String url) {
    if (url == null) return false;
    Uri u;
    try {
      u = Uri.parse(url);
    } catch (Throwable t) {
      return false;
    }
    String scheme = u.getScheme();
    if (scheme == null) return false;
    String sl = scheme.toLowerCase(Locale.ROOT);
    if (!"http".equals(sl) && !"https".equals(sl)) return false;
    String h = u.getHost();
    if (h == null) return false;
    String hl = h.toLowerCase(Locale.ROOT);
    if (!"www.site.example".equals(hl) && !"site.example".equals(hl)) return false;
    String p = u.getPath();
    // Only an empty path or "/" counts as the home page; "/index" does not.
    if (p != null && !p.isEmpty() && !"/".equals(p)) return false;
    // 收听入口 nclive=1 不算主页
    String q = u.getQuery();
    if (q != null && q.contains("nclive=1")) return false;
    // The whole-URL check also catches nclive=1 outside the query, for example in the fragment.
    if (url.contains("nclive=1")) return false;
    return true;
  }

}
