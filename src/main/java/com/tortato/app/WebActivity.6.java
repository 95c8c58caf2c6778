package com.tortato.app;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内置浏览器：全屏 WebView 加底部朗读栏。
 */
public class WebActivity extends AppCompatActivity implements Reader.Listener {

  private WebView web;
  private TextView titleView;
  private View readBar;
  private TextView readBtn;
  private TextView pauseBtn, speedBtn;
  private SharedPreferences prefs;
  private Reader reader;
  private SiteCache siteCache;
  private String ua;
  private String lastFinishedUrl;
  private String bridgeToken;

  /** 字号档（文字缩放百分比）。 */
  private static final int[] ZOOMS = {100, 125, 150};
  private static final String[] ZOOM_NAMES = {"标准字", "大字", "特大字"};

  /** 当前显示的是否是可朗读的文章。 */
  private boolean isArticle = false;
  /** 按离线书目朗读的回退模式。 */
  private boolean bookListenFallback = false;
  private boolean errorShown = false;

  /** 用系统连通性判断是否联网；判断不出时按联网处理。 */
  private boolean isOnline() {
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
      return ni != null && ni.isConnected();
    } catch (Exception e) { return true; }
  }

  /** 页面已加载完且无错时才显示朗读按钮。 */
  private boolean finishedLoading = false;

  /** 比较两个 URL，忽略 # 之后的部分。 */
  private static boolean sameUrl(String a, String b) {
    // A null on either side compares unequal, even when both are null.
    if (a == null || b == null) return false;
    int ia = a.indexOf('#');
    String pa = ia >= 0 ? a.substring(0, ia) : a;
    int ib = b.indexOf('#');
    return pa.equals(ib >= 0 ? b.substring(0, ib) : b);
  }

  /** WebView 当前的 URL；WebView 未建好时为 null。 */
  private String pageUrl() {
    return web == null ? null : web.getUrl();
  }

  /** 注入隐藏站点头尾的脚本和 App 桥钩子。 */
  private void injectPageChrome(WebView v) {
    if (v == null) return;
    v.evaluateJavascript(hideChromeJs(), null);
    v.evaluateJavascript(jsAppHooks(), null);
  }

  /** 本页 WebView 专属令牌，页面脚本每次调用桥都要带上。 */
  private String ensureBridgeToken() {
    // Created on first use and reused after that, so re-injected scripts get the same value.
    if (bridgeToken == null) bridgeToken = UUID.randomUUID().toString();
    return bridgeToken;
  }

  /**
   * 分享覆盖、图片分享、段落点击、滚动上报、令牌更新。
   */
  private String jsAppHooks() {
    String t = JSONObject.quote(ensureBridgeToken());
    StringBuilder sb = new StringBuilder();
    sb.append("(function(tok){");
    // 只给顶层文档挂桥。
    sb.append("if(window!==window.top||!window.NCApp)return;");
    // On repeat injection only the token is swapped and the function returns, so the click, scroll
    // and contextmenu listeners are never added twice to one document.
    sb.append("if(window.__ncRetok){window.__ncRetok(tok);return;}");
    sb.append("var box={v:tok};window.__ncRetok=function(t){box.v=t;};");
    sb.append("function tkn(){return box.v;}");
    // 图片分享失败后，紧接着的那次纯文字分享会被拒绝，不退回只发文字。
    sb.append("var blockTextFor='',waits={};");
    // A failed image share sets blockTextFor, so a text-only navigator.share made right after it
    // is refused. The flag clears after two microtask turns, which lets a catch handler chained on
    // the rejected promise run into the block first.
    sb.append("window.__ncShareDone=function(id,ok,msg){var w=waits[id];if(!w)return;delete waits[id];if(ok){w.resolve();return;}blockTextFor=id;w.reject(new Error(msg||'share failed'));Promise.resolve().then(function(){Promise.resolve().then(function(){if(blockTextFor===id)blockTextFor='';});});};");
    sb.append("function meta(n){var m=document.querySelector('meta[property=\"'+n+'\"],meta[name=\"'+n+'\"]');return m?(m.getAttribute('content')||'').trim():'';}");
    sb.append("function card(){var c=null;try{c=window.ncShareCardCompute?window.ncShareCardCompute():window.ncShareCard;}catch(e){}c=c||{};");
    sb.append("var t=c.title||meta('og:title')||document.title||'汉语新教会';var d=c.desc||meta('og:description')||meta('description')||'';");
    sb.append("function cl(x){return String(x||'').replace(/\\u25B6/g,'').replace(/\\s+/g,' ').trim();}");
    sb.append("var img=c.image||meta('og:image')||'';return {title:cl(t),desc:cl(d),url:location.href.split('#')[0],image:img};}");
    sb.append("window.__ncShareCard=card;");
    sb.append("function go(d){var c=card();d=d||{};NCApp.share(d.title||c.title,d.text||c.desc,d.url||c.url,tkn());}");
    // 取当前可见预览图的 src。
    sb.append("function previewSrc(){var box=document.querySelector('.rui-share-preview');if(!box)return '';var hidden=box.hidden||box.getAttribute('hidden')!=null||(box.style&&box.style.display==='none');if(hidden)return '';var img=box.querySelector('img');if(!img)return '';return img.currentSrc||img.src||'';}");
    sb.append("function shareWithImage(d,id){d=d||{};var src=previewSrc();var c=card();var title=d.title||c.title,text=d.text||c.desc,url=d.url||c.url||location.href.split('#')[0];id=id||'';");
    // 有预览图：交给原生分享图片。
    sb.append("if(src){NCApp.shareImage(src,title,text,url,tkn(),id);return;}");
    // 页面传了图片文件：读成 data URL 交给原生；读不到就明示失败。
    sb.append("if(d.files&&d.files.length){var f=d.files[0];if(f&&f.type&&String(f.type).indexOf('image/')===0){var r=new FileReader();r.onload=function(){NCApp.shareImage(String(r.result),title,text,url,tkn(),id);};r.onerror=function(){NCApp.shareImageFailed('无法读取要分享的图片，未改为只发文字',tkn(),id);};r.readAsDataURL(f);return;}NCApp.shareImageFailed('这次分享没有可用的图片，未改为只发文字',tkn(),id);return;}");
    // With no preview image and no files, the text share is sent and the waiting promise is
    // resolved as success.
    sb.append("go(d);if(id&&window.__ncShareDone)window.__ncShareDone(id,true,'');}");
    // 覆盖 navigator.share，图片分享的 Promise 在原生回调后才结束。
    sb.append("var sh=function(d){return new Promise(function(resolve,reject){d=d||{};var wantFiles=!!(d.files&&d.files.length);if(!wantFiles&&blockTextFor){blockTextFor='';reject(new Error('image share failed; not falling back to text'));return;}var id='s'+Date.now()+Math.random();waits[id]={resolve:resolve,reject:reject};if(wantFiles){shareWithImage(d,id);return;}go(d);resolve();});};");
    // configurable:true allows a later re-definition. Plain assignment is the fallback where
    // defineProperty throws.
    sb.append("try{Object.defineProperty(navigator,'share',{configurable:true,value:sh});}catch(e){try{navigator.share=sh;}catch(e2){}}");
    // canShare always says yes, so pages go on to call share with files.
    sb.append("try{Object.defineProperty(navigator,'canShare',{configurable:true,value:function(d){return true;}});}catch(e){}");
    // 显式分享按钮 → 直交原生，阻断冒泡。
    sb.append("document.addEventListener('click',function(e){var b=e.target&&e.target.closest&&e.target.closest('#nc-share-btn,[data-nc-share]');if(!b)return;e.preventDefault();e.stopImmediatePropagation();shareWithImage(null,'');},true);");
    // 分享区里的下载链接：在捕获阶段接住，交给原生保存；无图则提示。
    sb.append("document.addEventListener('click',function(e){var a=e.target&&e.target.closest&&e.target.closest('.rui-share-preview a[download],.rui-share-actions a[download],a[download]');if(!a)return;var box=a.closest('.rui-share-preview,.rui-share-actions,.rui-share-bar');if(!box)return;e.preventDefault();e.stopImmediatePropagation();var src=previewSrc()||a.href||'';if(src)NCApp.saveShareImage(src,a.getAttribute('download')||'',tkn());else NCApp.shareImageFailed('当前没有可保存的分享卡图片',tkn(),'');},true);");
    // 分享预览图长按：拦截系统菜单，交给原生。
    sb.append("document.addEventListener('contextmenu',function(e){var img=e.target&&e.target.closest&&e.target.closest('.rui-share-preview img');if(!img)return;e.preventDefault();NCApp.shareCardLongPress(img.currentSrc||img.src||'',tkn());},true);");
    // 点正文段落（非控件、无选区）→ 把该段 data-ncr 下标报给原生。
    sb.append("document.addEventListener('click',function(e){var t=e.target;if(!t||!t.closest)return;if(t.closest('a,button,input,select,textarea,label,summary,[onclick]'))return;var s=window.getSelection?String(window.getSelection()):'';if(s&&s.length)return;var el=t.closest('[data-ncr]');if(!el)return;var i=parseInt(el.getAttribute('data-ncr').split(' ')[0],10);if(isNaN(i))return;NCApp.tapPara(i,false,tkn());},false);");
    // 滚动上报（200ms 节流）：当前 Y + URL + 令牌。
    sb.append("var st=null;document.addEventListener('scroll',function(){if(st)return;st=setTimeout(function(){st=null;try{NCApp.reportScroll(parseInt(window.pageYOffset||window.scrollY||0,10),location.href.split('#')[0],tkn());}catch(e){}},200);},{passive:true});");
    // JSONObject.quote turns the token into a valid JS string literal for the wrapper's argument.
    sb.append("})(").append(t).append(")");
    return sb.toString();
  }

  /** 按保存的字号档设置文字缩放。 */
  private void applyFont() { web.getSettings().setTextZoom(ZOOMS[prefs.getInt("zoom", 0)]); }

  private void cycleFont() {
    // Cycles 0→1→2→0. applyFont indexes ZOOMS directly, so the stored value must stay within 0..2.
    int next = (prefs.getInt("zoom", 0) + 1) % ZOOMS.length;
    prefs.edit().putInt("zoom", next).apply();
    applyFont();
    // 借标题栏短暂提示（2.5s 回到正常标题）
    titleView.removeCallbacks(restoreTitle);
    titleView.setText(ZOOM_NAMES[next]);
    titleView.setTextColor(0xFFC4A35A);
    titleView.postDelayed(restoreTitle, 2500);
  }

  private final Runnable restoreTitle = () -> {
    // 助手入口显示“瑞学助手”，其他入口标题留空。
    boolean asst = getIntent().getBooleanExtra("coze", false)
        || getIntent().getBooleanExtra("assistant", false);
    titleView.setText(asst ? "瑞学助手" : "");
    titleView.setTextColor(0xFFFFFFFF);
  };

  /** 朗读是否绑在当前页。 */
  private boolean readingThisPage() {
    // The reader may be busy with another page. This counts only when it is non-idle on this URL,
    // ignoring any fragment.
    return reader.state() != Reader.State.IDLE && sameUrl(reader.url(), pageUrl());
  }

  @Override public void onReaderState(Reader.State s, String u) {
    updateReadUi();
    // 读完或停止时清掉段落高亮
    if (s == Reader.State.IDLE && web != null) web.evaluateJavascript(jsHighlight(-1), null);
  }

  @Override public void onParagraph(int index, String url) {
    // Paragraph events for a page other than the one shown are ignored.
    if (web != null && sameUrl(url, pageUrl())) web.evaluateJavascript(jsHighlight(index), null);
  }

  private void updateReadUi() {
    boolean mine = readingThisPage();
    readBar.setVisibility(mine ? View.VISIBLE : View.GONE);
    // Shown only when this page is not already being read, is readable (article or book fallback),
    // and finished loading without error.
    readBtn.setVisibility(!mine && (isArticle || bookListenFallback)
        && finishedLoading && !errorShown ? View.VISIBLE : View.GONE);
    if (mine) pauseBtn.setText(reader.state() == Reader.State.PLAYING ? "⏸ 暂停" : "▶ 继续");
    speedBtn.setText("速度\n" + Reader.RATE_NAMES[reader.rateIndex()]);
  }

  /** 点了朗读（para 为起读段下标，负数表示未指定）。 */
  void onReadTapped(int para) {
    // Stays disabled until the login or reader callback re-enables it, which blocks double taps.
    readBtn.setEnabled(false);
    askNotificationPermission();
    String url = pageUrl();
    if (isRuiContent(url)) {
      reader.whenReady(() -> {
        readBtn.setEnabled(true);
        // The page may have changed or failed while waiting for the reader.
        if (sameUrl(url, pageUrl()) && finishedLoading && !errorShown) {
          if (!reader.hasChinese()) {
            showNoVoice();
            return;
          }
          // Only innermost matches are kept, so nested text is not read twice. data-ncr is set to
          // the index in P, which keeps taps and highlights aligned with the paragraph list.
          web.evaluateJavascript("(function(){var c=document.querySelector('#main,main');var P=[];if(!c)return JSON.stringify({t:document.title,p:P});var sel='.verse-list .body,.verse-hero,p,h2,h3,h4,h5,h6,li,blockquote,dd,dt';var L=c.querySelectorAll(sel);for(var i=0;i<L.length;i++){var e=L[i];if(e.querySelector(sel)||e.closest('script,style,nav,button,select,.crumb,.draft-note,.verse-strip,.nav-prev-next,.rui-share-bar,.rui-share-actions,.rui-share-preview,.coverage-empty-note,.muted,.ncs-noread,#rui-inline-tools,#rui-tools'))continue;if(!e.closest('.card.step,.verse-hero,.verse-list'))continue;var n=e.cloneNode(true);n.querySelectorAll('.meta,.badge,script,style,button,select').forEach(function(x){x.remove();});var t=(n.textContent||'').replace(/\\s+/g,' ').trim();if(!t)continue;e.setAttribute('data-ncr',String(P.length));P.push(t);}return JSON.stringify({t:document.title,p:P,m:true});})()",
              json -> {
                // 回调到达前页面可能已换走
                if (sameUrl(url, pageUrl()) && finishedLoading && !errorShown) {
                  startFromJs(json, para);
                }
              });
        }
      });
      return;
    }
    Site.checkLogin(ua, state -> {
      readBtn.setEnabled(true);
      SiteCache cache = siteCache;
      // 只在联网、且正文不是来自缓存时才要求登录
      if ((cache == null || !cache.lastMainFromCache) && isOnline() && !bookListenFallback) {
        if (state == Site.LoginState.LOGGED_OUT) {
          showLoginGate();
          return;
        }
        if (state == Site.LoginState.UNKNOWN) {
          BigDialog.show(this, "网络不太好",
              "暂时无法确认登录状态，请检查网络后再试。",
              new BigDialog.Btn("知道了", true, null));
          return;
        }
      }
      reader.whenReady(() -> {
        if (!reader.hasChinese()) {
          showNoVoice();
          return;
        }
        if (bookListenFallback) {
          startFromOfflineBook(para);
          return;
        }
        // Text nodes are grouped by their nearest non-inline ancestor, so inline runs in one block
        // join into one paragraph. Link-heavy blocks (link text at least half the text),
        // navigation labels and texts under 2 characters are dropped. One block can take several
        // indices, space-separated in data-ncr.
        web.evaluateJavascript("(function(){var c=document.querySelector('.articleContent');if(!c)return JSON.stringify({t:'',p:[]});if(document.getElementById('ncs-works-hub'))return JSON.stringify({t:'',p:[]});var EX='script,style,noscript,input,button,select,textarea,iframe,form,.ncs-noread,#ncs-slot,#ncsr-bar,#ncsr-float,#nc-fs,#ncsw';var NAV=/^(?:[\\u2039\\u203a\\u00ab\\u00bb<>\\s]|\u4e0a\u4e00\u8282|\u4e0b\u4e00\u8282|\u4e0a\u4e00\u7ae0|\u4e0b\u4e00\u7ae0|\u4e0a\u4e00\u7bc7|\u4e0b\u4e00\u7bc7|\u8fd4\u56de\u76ee\u5f55|\u56de\u5230\u76ee\u5f55|\u76ee\u5f55|\u8fd4\u56de)+$/;var old=document.querySelectorAll('[data-ncr]');for(var i=0;i<old.length;i++)old[i].removeAttribute('data-ncr');var oi=document.querySelectorAll('.ncapp-play');for(var i=0;i<oi.length;i++)oi[i].parentNode.removeChild(oi[i]);function clean(t){return (t||'').replace(/[\\s\\u00a0\\u3000]+/g,' ').trim();}function inl(e){var d=getComputedStyle(e).display;return d==='inline'||d==='inline-block'||d==='contents'||d==='ruby';}function blockOf(n){var e=n.parentElement;while(e&&e!==c){if(!inl(e))return e;e=e.parentElement;}return c;}function linkOnly(e){if(!e||e.nodeType!==1)return true;var tag=e.tagName.toUpperCase();if(tag==='A'&&e.hasAttribute('href'))return true;var as=e.querySelectorAll('a[href]');if(!as.length)return false;if(tag==='LI'||tag==='TD'||tag==='TH')return true;var tx=clean(e.innerText||''),lt=0;for(var i=0;i<as.length;i++)lt+=clean(as[i].innerText||'').length;return lt*2>=tx.length;}var G=[],cur=null,tw=document.createTreeWalker(c,NodeFilter.SHOW_TEXT,null),n;while((n=tw.nextNode())){var v=n.nodeValue;if(!v||!/\\S/.test(v))continue;var pe=n.parentElement;if(!pe||pe.closest(EX)||!pe.getClientRects().length)continue;var b=blockOf(n);if(b.closest&&b.closest(EX))continue;if(linkOnly(b))continue;if(cur&&cur.b===b)cur.t+=v;else{cur={b:b,t:v};G.push(cur);}}var h=document.querySelector('#main_content h1, .box_css_content h1');var title=h?clean(h.innerText):document.title;var P=[];function mark(e,i){var o=e.getAttribute('data-ncr');e.setAttribute('data-ncr',o?o+' '+i:String(i));}for(var i=0;i<G.length;i++){var tx=clean(G[i].t);if(!tx||NAV.test(tx)||tx.length<2)continue;mark(G[i].b,P.length);P.push(tx);}return JSON.stringify({t:title,p:P,m:true});})()",
            json -> startFromJs(json, para));
      });
    });
  }

  /** 解析页面脚本回报的 {t:标题, p:[段落]} 并开始朗读；取不到段落时改试离线书。 */
  private void startFromJs(String raw, int para) {
    // evaluateJavascript hands back the script's string result JSON-quoted, so it is unquoted once
    // before being parsed as an object.
    String json = decodeJsString(raw);
    List<String> paras = new ArrayList<>();
    String pageTitle = "";
    try {
      JSONObject o = new JSONObject(json);
      pageTitle = o.optString("t", "");
      JSONArray arr = o.getJSONArray("p");
      for (int k = 0; k < arr.length(); k++) {
        String p = arr.getString(k).trim();
        // 空段用句号占位，保持下标与 data-ncr 对应
        if (p.isEmpty()) p = "。";
        paras.add(p);
      }
    } catch (Exception ignored) { }
    if (paras.isEmpty()) {
      if (tryStartOfflineBook(para)) return;
      BigDialog.show(this, "本页没有可朗读的文字", null,
          new BigDialog.Btn("知道了", true, null));
      return;
    }
    beginReading(pageUrl(), pageTitle, paras, para);
  }

  private void startFromOfflineBook(int para) {
    if (!tryStartOfflineBook(para)) {
      BigDialog.show(this, "本页没有可朗读的文字", null,
          new BigDialog.Btn("知道了", true, null));
    }
  }

  /** 用离线缓存里的书目段落开始朗读；没有可用内容时返回 false。 */
  private boolean tryStartOfflineBook(int para) {
    if (siteCache == null) return false;
    String url = pageUrl();
    // When the WebView has no URL yet, the last fully loaded URL is used for both lookup and
    // reading.
    SiteCache.BookListen book = siteCache.resolveBookListen(url != null ? url : lastFinishedUrl);
    if (book == null) return false;
    List<String> paras = siteCache.bookListenParagraphs(book);
    if (paras.isEmpty()) return false;
    beginReading(url == null ? lastFinishedUrl : url, book.title, paras, para);
    return true;
  }

  /** 开始朗读。指定了有效段落就从该段读，否则有上次位置时问是否接着听。 */
  private void beginReading(String url, String pageTitle, List<String> paras, int para) {
    if (pageTitle == null) pageTitle = "";
    // An out-of-range para is treated as unspecified. An explicit valid para skips the resume
    // prompt.
    if (para >= 0 && para < paras.size()) {
      reader.start(url, pageTitle, paras, para);
      showTapTipOnce();
      return;
    }
    int saved = reader.savedPosition(url);
    // saved 0 starts from the top without asking. For example, saved=4 of 10 paragraphs shows "第 5
    // 段（共 10 段）".
    if (saved > 0 && saved < paras.size()) {
      // pageTitle is reassigned above, so the lambdas need this final copy.
      String t = pageTitle;
      BigDialog.show(this, "接着上次听？",
          "上次听到第 " + (saved + 1) + " 段（共 " + paras.size() + " 段）。",
          new BigDialog.Btn("接着听", true, () -> reader.start(url, t, paras, saved)),
          new BigDialog.Btn("从头开始", false, () -> reader.start(url, t, paras, 0)));
    } else {
      reader.start(url, pageTitle, paras, 0);
    }
    showTapTipOnce();
  }
}
