package com.tortato.app;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.function.Consumer;

public class WebActivity extends AppCompatActivity implements Reader.Listener {

    private WebView web;
    private ProgressBar progress;
    private TextView titleView;
    private SharedPreferences prefs;
    private final Handler loadHandler = new Handler(Looper.getMainLooper());
    static final long LOAD_TIMEOUT_MS = 60_000;
    /**
     * Each method-reference evaluation makes a new object, and Handler.removeCallbacks cancels
     * only the instance that was posted.
     */
    private final Runnable loadWatchdog = this::onLoadTimedOut;
    static final long SLOW_TIP_MS = 8_000;
    private final Runnable slowTipRunnable = this::showSlowTip;
    static final long TAP_NAV_DELAY_MS = 160;
    private String pendingTapNav;
    private Runnable pendingTapRun;
    private boolean assistEntry = false;
    private boolean cozeEntry   = false;
    private boolean cozePending = false;
    private boolean cozeOpenFinished = false;
    private int cozeOpenAttempt = 0;
    private final Runnable cozeOpenTick = this::cozeOpenTick;
    private TextView loadingPill;

    private boolean isArticle = false;
    private boolean bookListenFallback = false;
    private boolean errorShown = false;
    private String scrollPromptedFor = null;
    private boolean finishedLoading = false;
    /**
     * Each outcome is reported through send, which passes tok back; errors from the bridge call
     * are swallowed. Missing or non-numeric c and v become 0. The quote falls back to the
     * verse-hero text, and a page with neither book nor quote is refused.
     */
    static final String JS_RENDER_RUI_CARD =
        "(function(tok){function send(o){try{NCApp.onShareCardReady(JSON.stringify(o),tok);}catch(e){}}"
        + "if(!window.RuiShareCard||typeof RuiShareCard.renderShareCard!=='function'){send({ok:false,error:'本页没有生成分享卡的功能'});return;}"
        + "var u;try{u=new URL(location.href);}catch(e){u=null;}"
        + "var book=u&&u.searchParams.get('book')||'';"
        + "var c=u&&parseInt(u.searchParams.get('c')||'0',10)||0;"
        + "var v=u&&parseInt(u.searchParams.get('v')||'0',10)||0;"
        + "var quote='';"
        + "var refZh='';"
        + "var card=document.querySelector('.rui-share-bar')?document.querySelector('.rui-share-bar').closest('.card'):null;"
        + "if(!card){var ql=document.querySelector('.quote-line');if(ql)card=ql.closest('.card');}"
        + "if(card){var q=card.querySelector('.quote-line,.share-copy');if(q)quote=(q.textContent||'').replace(/\\s+/g,' ').trim();}"
        + "var rz=document.querySelector('.ref-zh');if(rz)refZh=(rz.textContent||'').replace(/\\s+/g,' ').trim();"
        + "var vh=document.querySelector('.verse-hero');var verseText=vh?(vh.textContent||'').replace(/\\s+/g,' ').trim():'';"
        + "if(!quote&&verseText)quote=verseText;"
        + "if(!book&&!quote){send({ok:false,error:'当前没有可生成的分享卡内容'});return;}"
        + "RuiShareCard.renderShareCard({quote:quote,refZh:refZh,verseText:verseText,book:book,c:c,v:v,aspect:'4:3'})"
        + ".then(function(out){var data=out&&(out.dataUrl||out.dataURL)||'';if(!data){send({ok:false,error:'分享卡没有返回图片'});return;}"
        + "send({ok:true,dataUrl:data,filename:out.filename||'',mime:out.mime||'',title:document.title,url:location.href.split('#')[0]});})"
        + ".catch(function(e){send({ok:false,error:'分享卡生成失败：'+(e&&e.message||'未知错误')});});})";
    /**
     * The style id makes repeat injection a no-op.
     */
    static final String JS_RUI_NATIVE_UI =
        "(function(){if(document.getElementById('nc-rui-native'))return;"
        + "var s=document.createElement('style');s.id='nc-rui-native';"
        + "s.textContent='#rui-inline-tools [data-tts],#rui-inline-tools .rt-tts-prefs,#rui-read-status,#rui-read-tip{display:none!important}';"
        + "document.head.appendChild(s);})()";
    /**
     * Only the innermost matches inside .card.step, .verse-hero or .verse-list are kept, so nested
     * text is not listed twice. Badges and buttons are stripped from a clone, leaving the page
     * unchanged. Each kept element gets data-ncr equal to its index in p, which jsHighlight looks
     * up. With no #main or main, an empty list without m is returned.
     */
    static final String JS_RUI_PARAGRAPHS =
        "(function(){var c=document.querySelector('#main,main');var P=[];"
        + "if(!c)return JSON.stringify({t:document.title,p:P});"
        + "var sel='.verse-list .body,.verse-hero,p,h2,h3,h4,h5,h6,li,blockquote,dd,dt';"
        + "var L=c.querySelectorAll(sel);"
        + "for(var i=0;i<L.length;i++){var e=L[i];"
        + "if(e.querySelector(sel)||e.closest('script,style,nav,button,select,.crumb,.draft-note,.verse-strip,.nav-prev-next,.rui-share-bar,.rui-share-actions,.rui-share-preview,.coverage-empty-note,.muted,.ncs-noread,#rui-inline-tools,#rui-tools'))continue;"
        + "if(!e.closest('.card.step,.verse-hero,.verse-list'))continue;"
        + "var n=e.cloneNode(true);"
        + "n.querySelectorAll('.meta,.badge,script,style,button,select').forEach(function(x){x.remove();});"
        + "var t=(n.textContent||'').replace(/\\s+/g,' ').trim();"
        + "if(!t)continue;"
        + "e.setAttribute('data-ncr',String(P.length));P.push(t);}"
        + "return JSON.stringify({t:document.title,p:P,m:true});})()";
    static final String JS_SCROLL_Y =
        "(function(){return String(window.pageYOffset||window.scrollY||document.documentElement.scrollTop||0);})()";
    /**
     * Handlers are installed only once per page, guarded by window.__ncAppTapFx, but the
     * quick-link spacing pass below runs on every injection. An element's original inline styles
     * are saved only on its first highlight, so a repeat tap never stores highlight values as the
     * originals. A clear skips elements whose tap stamp is newer than its own, so an old timer
     * cannot remove a fresh highlight. Release clears after 350 ms, or else the 1500 ms timer
     * does. The spacing pass reruns at 400, 1500 and 4000 ms to reach content that renders late.
     */
    static final String JS_TAP_FX_FN =
        "if(!window.__ncAppTapFx){"
        + "window.__ncAppTapFx=1;"
        + "var ncTapCur=null;"
        + "var ncTapP=['outline','outline-offset','box-shadow','background-color','border-radius','transition','opacity'];"
        + "var ncTapSet=function(x){try{var st=x.style,sv={};"
        + "for(var j=0;j<ncTapP.length;j++){var q=ncTapP[j];if(!x.__ncTapSv)sv[q]=[st.getPropertyValue(q),st.getPropertyPriority(q)];}"
        + "if(!x.__ncTapSv)x.__ncTapSv=sv;"
        + "st.setProperty('outline','3px solid #f0c86a','important');"
        + "st.setProperty('outline-offset','2px','important');"
        + "st.setProperty('box-shadow','0 0 0 3px #f0c86a','important');"
        + "st.setProperty('transition','none','important');"
        + "if(x.tagName==='IMG'){st.setProperty('opacity','0.7','important');}"
        + "else{st.setProperty('background-color','rgba(240,200,106,0.35)','important');st.setProperty('border-radius','4px','important');}"
        + "}catch(e){}};"
        + "var ncTapUnset=function(x){try{var sv=x.__ncTapSv;if(!sv)return;x.__ncTapSv=null;var st=x.style;"
        + "for(var q in sv){if(sv[q][0])st.setProperty(q,sv[q][0],sv[q][1]);else st.removeProperty(q);}"
        + "}catch(e){}};"
        + "var ncTapClr=function(l,s){for(var i=0;i<l.length;i++){try{if(!(l[i].__ncTapS>s)){l[i].classList.remove('ncapp-tap');ncTapUnset(l[i]);}}catch(e){}}};"
        + "var ncTapOn=function(e){try{var t=e.target;"
        + "if(t&&t.nodeType!==1)t=t.parentElement;if(!t||!t.closest)return;"
        + "var a=t.closest('a[href],area[href],[role=button]');"
        + "if(!a)return;"
        + "var l=[a];"
        + "var im=(t.tagName==='IMG')?t:(t.querySelector?t.querySelector('img'):null);"
        + "if(im&&im!==a)l.push(im);"
        + "var s=Date.now();"
        + "for(var i=0;i<l.length;i++){l[i].__ncTapS=s;l[i].classList.add('ncapp-tap');ncTapSet(l[i]);}"
        + "ncTapCur=l;"
        + "setTimeout(function(){ncTapClr(l,s);},1500);"
        + "}catch(e){}};"
        + "var ncTapOff=function(){var l=ncTapCur;if(!l)return;ncTapCur=null;var s=Date.now();setTimeout(function(){ncTapClr(l,s);},350);};"
        + "['touchstart','pointerdown','mousedown'].forEach(function(n){document.addEventListener(n,ncTapOn,{capture:true,passive:true});});"
        + "['touchend','touchcancel','pointerup','pointercancel','mouseup','mouseleave'].forEach(function(n){document.addEventListener(n,ncTapOff,{capture:true,passive:true});});"
        + "window.addEventListener('pageshow',function(){try{document.querySelectorAll('.ncapp-tap').forEach(function(x){x.classList.remove('ncapp-tap');ncTapUnset(x);});}catch(e){}});"
        + "}"
        + "var ncQGap=function(){try{var bs=document.getElementsByTagName('b');for(var i=0;i<bs.length;i++){"
        + "if((bs[i].textContent||'').replace(/\\s/g,'')!=='快速链接')continue;"
        + "var p=bs[i].parentNode;if(!p)continue;"
        + "for(var c=p.firstChild;c;c=c.nextSibling){"
        + "if(c.nodeType===1&&c.tagName==='A'){c.style.marginLeft='0.65em';}"
        + "else if(c.nodeType===3&&/[?？]/.test(c.nodeValue||'')){c.nodeValue=c.nodeValue.replace(/[?？]/g,'');}"
        + "}}}catch(e){}};"
        + "ncQGap();setTimeout(ncQGap,400);setTimeout(ncQGap,1500);setTimeout(ncQGap,4000);";
    private static final int REQ_SAVE_IMAGE = 11415;
    private static final String JS_SHARE_CARD =
        "JSON.stringify(window.__ncShareCard?window.__ncShareCard():{title:document.title,desc:'',url:location.href.split('#')[0]})";

    private View errorView;
    private TextView errorTitle, errorMsg;
    private String failedUrl;
    private Runnable pendingShareAction = null;
    private String ua;
    /**
     * Indexed together with ZOOM_NAMES, so both arrays must keep the same length.
     */
    private static final int[] ZOOMS = {100,125,150};
    private static final String[] ZOOM_NAMES = {"标准字","大字","特大字"};
    private TextView fontBtn;  // 字号按钮
    private String bridgeToken = null;

    private String lastPosUrl;
    private int lastPosY;

    private boolean imageJobRunning = false;
    private ShareImage.Payload pendingSave = null;
    private String lastFinishedUrl;

    private TextView readBtn, speedBtn, pauseBtn;
    private View readBar;
    private Reader reader;

    private Runnable pendingRendered = null;

    private String lastCommittedUrl;

    private SiteCache siteCache;

    private Consumer<ShareImage.Payload> shareCardConsumer;

    private final Runnable restoreTitle = () ->
            { titleView.setText(getIntent().getBooleanExtra("coze", false) || getIntent().getBooleanExtra("assistant", false) ? "瑞学助手" : ""); titleView.setTextColor(0xFFFFFFFF); };

    // 高亮第 g 段朗读文字并滚动到可见处；g<0 时只清除高亮
    private static String jsHighlight(int g) {
        // The previous inline background is kept in data-ncr-on, with '-' meaning none, and
        // restored on the next call. It scrolls only when the top is above 60 px or below 60% of
        // the viewport. With H=800 and top=700 it scrolls by 500, which puts the paragraph at 25%.
        return "(function(i){var o=document.querySelectorAll('[data-ncr-on]');for(var k=0;k<o.length;k++){var b=o[k].getAttribute('data-ncr-on');o[k].style.backgroundColor=(b==='-'?'':b);o[k].removeAttribute('data-ncr-on');}if(i<0)return;var e=document.querySelector('[data-ncr~=\"'+i+'\"]');if(!e)return;e.setAttribute('data-ncr-on',e.style.backgroundColor||'-');e.style.backgroundColor='#fff0b3';var r=e.getBoundingClientRect();var H=window.innerHeight;if(r.top<60||r.top>H*0.6)window.scrollBy({top:r.top-H*0.25,behavior:'smooth'});})("
            + g + ")";
    }

    // 是否为 rui-bible 的经文内容页（仅限 https、默认端口）
    static boolean isRuiContent(String u) {
        // getPort() is -1 only when no port is written, so even an explicit :443 is refused. The
        // whole encoded path must match, e.g. .../rui-bible/gen/1.html or .../gen/1/3.html.
        if (u == null) return false;
        android.net.Uri x = android.net.Uri.parse(u);
        if (!"https".equals(x.getScheme())
                || !"f.cdn.zhuolaoshi.cn".equals(x.getHost())
                || x.getPort() != -1) return false;
        String path = x.getEncodedPath();
        return "/user/YOUR_ID/app/rui-bible/verse.html".equals(path)
                || (path != null && path.matches(
                "/user/YOUR_ID/app/rui-bible/[a-z0-9]+/[0-9]+(?:/[0-9]+)?\\.html"));
    }
}
