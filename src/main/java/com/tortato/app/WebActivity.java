/*
 * Runs a full-screen WebView over the site, injects page scripts into it, and reads article text
 * aloud through the shared Reader with a bottom control bar. onCreate configures the WebView, its
 * clients and the NCApp bridge. onPageStarted resets per-page state and arms a load watchdog.
 * onPageFinished injects the chrome and hook scripts, decides whether the page is readable, marks
 * its paragraphs with data-ncr indexes and may offer to resume a saved scroll position. Page
 * scripts call back through Bridge with bridgeToken, and authorizedBridge also requires the
 * current page to pass trustedUrl; share-card images pass through loadShareSrc one job at a time
 * before being saved, shared or reported to the page through settleShare.
 */
package com.tortato.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内置浏览器：全屏 WebView 加底部朗读栏。
 *
 * <p>Activity that also implements Reader.Listener. hideChromeJs builds the script it injects into
 * its pages.
 *
 * <p>Holds the scripts this activity evaluates in its page. JS_APP_HOOKS is an uncalled function
 * expression taking a token, so the caller must append the call with the token. It does nothing in
 * frames or when window.NCApp is missing. A second run only swaps the token through __ncRetok, so
 * listeners are never added twice. Every NCApp call sends the current token. After a failed image
 * share, a text-only navigator.share call made in the same microtask turn is rejected rather than
 * sent as text. JS_COLLECT_SHARE_IMAGE and JS_COZE_PROBE return JSON strings. The probe returns
 * {err} instead of throwing.
 */
public class WebActivity extends AppCompatActivity implements Reader.Listener {

    /**
     * Boolean intent extra. When true, onCreate sets assistEntry, titles the bar and queues open
     * retries whose script tries window.ncOpenAsst before showChatBot; restoreTitle reads the same
     * extra to choose the title it puts back.
     */
    static final String EXTRA_ASSISTANT = "assistant";

    /**
     * String intent extra naming the first page. onCreate discards it unless trustedUrl accepts
     * it, then falls back to the saved last_path and finally to Site.HOME; originUrl consults it
     * only after the live, committed and finished URLs.
     */
    static final String EXTRA_URL = "url";

    /**
     * Boolean intent extra stored in cozeEntry. When online it switches to sensor landscape and
     * the desktop user agent, and hideChromeJs returns the variant that does not remove #nc-yd,
     * which the non-assistant retry script may click.
     */
    static final String EXTRA_COZE = "coze";

    /**
     * Desktop user-agent string. onCreate appends Site.UA_MARKER and copies the result into ua
     * too, so Site.checkLogin is later called with the same agent the WebView sends.
     */
    static final String COZE_DESKTOP_UA = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";


    // 注入页面的钩子：接管 navigator.share、分享卡保存与长按、段落点击和滚动上报
    static final String JS_APP_HOOKS =
            "(function(tok){"
                    + "if(window!==window.top||!window.NCApp)return;"
                    + "if(window.__ncRetok){window.__ncRetok(tok);return;}"
                    + "var box={v:tok};window.__ncRetok=function(t){box.v=t;};function tkn(){return box.v;}"
                    + "var blockTextFor='',waits={};"
                    + "window.__ncShareDone=function(id,ok,msg){var w=waits[id];if(!w)return;delete waits[id];"
                    + "if(ok){w.resolve();return;}"
                    + "blockTextFor=id;w.reject(new Error(msg||'share failed'));"
                    + "Promise.resolve().then(function(){Promise.resolve().then(function(){if(blockTextFor===id)blockTextFor='';});});};"
                    + "function meta(n){var m=document.querySelector('meta[property=\"'+n+'\"],meta[name=\"'+n+'\"]');"
                    + "return m?(m.getAttribute('content')||'').trim():'';}"
                    + "function card(){var c=null;try{c=window.ncShareCardCompute?window.ncShareCardCompute():window.ncShareCard;}catch(e){}c=c||{};"
                    + "var t=c.title||meta('og:title')||document.title||'\u6c49\u8bed\u65b0\u6559\u4f1a';"
                    + "var d=c.desc||meta('og:description')||meta('description')||'';"
                    + "function cl(x){return String(x||'').replace(/\\u25B6/g,'').replace(/\\s+/g,' ').trim();}"
                    + "var img=c.image||meta('og:image')||'';"
                    + "return {title:cl(t),desc:cl(d),url:location.href.split('#')[0],image:img};}"
                    + "window.__ncShareCard=card;"
                    + "function go(d){var c=card();d=d||{};NCApp.share(d.title||c.title,d.text||c.desc,d.url||c.url,tkn());}"
                    + "function previewSrc(){var box=document.querySelector('.rui-share-preview');if(!box)return '';"
                    + "var hidden=box.hidden||box.getAttribute('hidden')!=null||(box.style&&box.style.display==='none');"
                    + "if(hidden)return '';var img=box.querySelector('img');if(!img)return '';"
                    + "return img.currentSrc||img.src||'';}"
                    + "function shareWithImage(d,id){d=d||{};var src=previewSrc();var c=card();"
                    + "var title=d.title||c.title,text=d.text||c.desc,url=d.url||c.url||location.href.split('#')[0];id=id||'';"
                    + "if(src){NCApp.shareImage(src,title,text,url,tkn(),id);return;}"
                    + "if(d.files&&d.files.length){var f=d.files[0];"
                    + "if(f&&f.type&&String(f.type).indexOf('image/')===0){var r=new FileReader();"
                    + "r.onload=function(){NCApp.shareImage(String(r.result),title,text,url,tkn(),id);};"
                    + "r.onerror=function(){NCApp.shareImageFailed('\u65e0\u6cd5\u8bfb\u53d6\u8981\u5206\u4eab\u7684\u56fe\u7247\uff0c\u672a\u6539\u4e3a\u53ea\u53d1\u6587\u5b57',tkn(),id);};"
                    + "r.readAsDataURL(f);return;}"
                    + "NCApp.shareImageFailed('\u8fd9\u6b21\u5206\u4eab\u6ca1\u6709\u53ef\u7528\u7684\u56fe\u7247\uff0c\u672a\u6539\u4e3a\u53ea\u53d1\u6587\u5b57',tkn(),id);return;}"
                    + "go(d);if(id&&window.__ncShareDone)window.__ncShareDone(id,true,'');}"
                    + "var sh=function(d){return new Promise(function(resolve,reject){d=d||{};"
                    + "var wantFiles=!!(d.files&&d.files.length);"
                    + "if(!wantFiles&&blockTextFor){blockTextFor='';reject(new Error('image share failed; not falling back to text'));return;}"
                    + "var id='s'+Date.now()+Math.random();waits[id]={resolve:resolve,reject:reject};"
                    + "if(wantFiles){shareWithImage(d,id);return;}"
                    + "delete waits[id];go(d);resolve();});};"
                    + "try{Object.defineProperty(navigator,'share',{configurable:true,value:sh});}catch(e){try{navigator.share=sh;}catch(e2){}}"
                    + "try{Object.defineProperty(navigator,'canShare',{configurable:true,value:function(d){return true;}});}catch(e){}"
                    + "document.addEventListener('click',function(e){"
                    + "var b=e.target&&e.target.closest&&e.target.closest('#nc-share-btn,[data-nc-share]');if(!b)return;"
                    + "e.preventDefault();e.stopImmediatePropagation();shareWithImage(null,'');},true);"
                    + "document.addEventListener('click',function(e){"
                    + "var a=e.target&&e.target.closest&&e.target.closest('.rui-share-preview a[download],.rui-share-actions a[download],a[download]');if(!a)return;"
                    + "var box=a.closest('.rui-share-preview,.rui-share-actions,.rui-share-bar');if(!box)return;"
                    + "e.preventDefault();e.stopImmediatePropagation();"
                    + "var src=previewSrc()||a.href||'';"
                    + "if(src)NCApp.saveShareImage(src,a.getAttribute('download')||'',tkn());"
                    + "else NCApp.shareImageFailed('\u5f53\u524d\u6ca1\u6709\u53ef\u4fdd\u5b58\u7684\u5206\u4eab\u5361\u56fe\u7247',tkn(),'');},true);"
                    + "document.addEventListener('contextmenu',function(e){"
                    + "var img=e.target&&e.target.closest&&e.target.closest('.rui-share-preview img');if(!img)return;"
                    + "e.preventDefault();NCApp.shareCardLongPress(img.currentSrc||img.src||'',tkn());},true);"
                    + "document.addEventListener('click',function(e){var t=e.target;if(!t||!t.closest)return;"
                    + "if(t.closest('a,button,input,select,textarea,label,summary,[onclick]'))return;"
                    + "var s=window.getSelection?String(window.getSelection()):'';if(s&&s.length)return;"
                    + "var el=t.closest('[data-ncr]');if(!el)return;"
                    + "var i=parseInt(el.getAttribute('data-ncr').split(' ')[0],10);if(isNaN(i))return;"
                    + "NCApp.tapPara(i,false,tkn());},false);"
                    + "var st=null;document.addEventListener('scroll',function(){if(st)return;"
                    + "st=setTimeout(function(){st=null;"
                    + "try{NCApp.reportScroll(parseInt(window.pageYOffset||window.scrollY||0,10),location.href.split('#')[0],tkn());}catch(e){}"
                    + "},200);},{passive:true});"
                    + "})";


    /**
     * Defines ncFootAsst and runs it now and after 400, 1500 and 4000 ms, so a footer rendered
     * late still gets the link. ncFootAsst inserts the nc-footer-assistant link after the anchor
     * whose whitespace-free text matches, makes it a role=button with a no-op href, and rewrites a
     * matching hint div. Handlers are installed once per document via window.__ncAppFootOpen.
     * ncFootOpen ignores calls within 600 ms, may reload with nclive=1, else retries at 400, 1500,
     * 4000, 8000 and 15000 ms (gaps 400, 1100, 2500, 4000, 7000) and then polls each second, up to
     * 60 times.
     */
    static final String JS_FOOTER_ASSISTANT_FN =
            "function ncFootAsst(){"
                    + "try{"
                    + "if(!document.getElementById('nc-footer-assistant')){"
                    + "var as=document.querySelectorAll('a'),d=null;"
                    + "for(var i=0;i<as.length;i++){var t=(as[i].textContent||'').replace(/\\s/g,'');if(t==='\u5949\u732e')d=as[i];}"
                    + "if(d&&d.parentNode){var a=document.createElement('a');a.id='nc-footer-assistant';"
                    + "a.setAttribute('style','color:#f0c86a;text-decoration:underline;text-underline-offset:3px;font-weight:bold;');"
                    + "a.textContent='\u745e\u5b66\u52a9\u624b';"
                    + "var sp=document.createTextNode(' ');d.parentNode.insertBefore(sp,d.nextSibling);d.parentNode.insertBefore(a,sp.nextSibling);}"
                    + "}"
                    + "var fa=document.getElementById('nc-footer-assistant');if(!fa)return;"
                    + "if(fa.getAttribute('href')!=='javascript:void(0)')fa.setAttribute('href','javascript:void(0)');"
                    + "fa.removeAttribute('target');fa.setAttribute('role','button');"
                    + "fa.title='\u6253\u5f00\u745e\u5b66\u52a9\u624b\u5bf9\u8bdd';fa.onclick=null;"
                    + "var row=fa.parentNode,box=row&&row.parentNode;"
                    + "if(box){var dv=box.querySelectorAll('div');for(var k=0;k<dv.length;k++){var x=dv[k];"
                    + "if(x.children.length===0&&(x.textContent||'').indexOf('\u624b\u673a\u7ad9\u6682\u7528\u7535\u8111\u7248\u6253\u5f00\u745e\u5b66\u52a9\u624b')===0)"
                    + "x.textContent='\u70b9\u4e0a\u65b9\u300c\u745e\u5b66\u52a9\u624b\u300d\u5373\u53ef\u6253\u5f00\u5bf9\u8bdd\u3002';"
                    + "}}"
                    + "}catch(e){}"
                    + "}"
                    + "if(!window.__ncAppFootOpen){"
                    + "window.__ncAppFootOpen=1;"
                    + "var ncFootBusy=0,ncFootTs=0,ncFootX=0,ncFootY=0,ncFootMv=0,ncFootWant=0,ncFootLate=0,ncToastT=0;"
                    // 提示 toast，让用户知道已经点中、在自动重试
                    + "var ncToast=function(msg,ms){try{var t=document.getElementById('ncapp-toast');"
                    + "if(!t){t=document.createElement('div');t.id='ncapp-toast';"
                    + "t.setAttribute('role','status');t.setAttribute('aria-live','polite');"
                    + "t.setAttribute('style','position:fixed;left:50%;bottom:18%;transform:translateX(-50%);"
                    + "z-index:2147483647;background:rgba(22,26,38,0.94);color:#f0c86a;font-size:16px;"
                    + "line-height:1.5;font-weight:bold;padding:10px 22px;border-radius:999px;"
                    + "box-shadow:0 4px 18px rgba(0,0,0,0.35);pointer-events:none;max-width:86%;"
                    + "text-align:center;white-space:nowrap;');"
                    + "(document.body||document.documentElement).appendChild(t);}"
                    + "t.textContent=msg;t.style.display='block';clearTimeout(ncToastT);"
                    + "if(ms)ncToastT=setTimeout(function(){t.style.display='none';},ms);"
                    + "}catch(e){}};"
                    + "var ncToastHide=function(){clearTimeout(ncToastT);var t=document.getElementById('ncapp-toast');if(t)t.style.display='none';};"
                    + "var ncFootTry=function(){try{if(window.__ncCoze&&typeof window.__ncCoze.showChatBot==='function'){"
                    + "ncFootWant=0;ncToastHide();window.__ncCoze.showChatBot();return true;}"
                    + "}catch(e){}return false;};"
                    // 首轮重试用尽后每秒再轮询，最多 60 次
                    + "var ncFootLatePoll=function(){if(ncFootLate)return;ncFootLate=1;var k=0;(function lp(){setTimeout(function(){"
                    + "if(!ncFootWant||ncFootTry()||++k>=60){ncFootLate=0;return;}lp();},1000);})();};"
                    // 判断 Coze 是否已加载或页面已带有其加载脚本
                    + "var ncFootBoot=function(){try{if(window.__ncCoze||window.__ncAppCozeBoot)return true;"
                    + "var sc=document.scripts||[];for(var i=0;i<sc.length;i++){"
                    + "if((sc[i].text||'').indexOf('nc-app-coze-'+'m-v1')>=0)return true;"
                    + "}}catch(e){}return false;};"
                    // 加 nclive=1 重新加载本页，并记下重载后自动打开助手
                    + "var ncFootLive=function(){try{if(document.readyState==='loading'||ncFootBoot())return false;"
                    + "var h=location.href,ix=h.indexOf('#'),hs=ix>=0?h.substring(ix):'',b=ix>=0?h.substring(0,ix):h;"
                    + "if(/[?&]nclive=1(&|$)/.test(b))return false;"
                    + "try{sessionStorage.setItem('ncOpenCoze','1');}catch(e){}"
                    + "location.replace(b+(b.indexOf('?')>=0?'&':'?')+'nclive=1'+hs);return true;"
                    + "}catch(e){}return false;};"
                    + "var ncFootOpen=function(){"
                    + "var now=Date.now();if(now-ncFootTs<600)return;ncFootTs=now;"
                    + "if(ncFootTry())return;"
                    + "ncFootWant=1;ncToast('\u6b63\u5728\u6253\u5f00\u745e\u5b66\u52a9\u624b\u2026',0);"
                    + "if(ncFootLive())return;"
                    + "if(ncFootBusy)return;ncFootBusy=1;"
                    // 按递增间隔重试，约 15s 后放弃并转入慢速轮询
                    + "var w=[400,1500,4000,8000,15000],n=0;(function step(){"
                    + "setTimeout(function(){if(!ncFootWant||ncFootTry()){ncFootBusy=0;return;}if(++n<w.length){step();return;}"
                    + "ncFootBusy=0;ncToast('\u745e\u5b66\u52a9\u624b\u8fd8\u5728\u51c6\u5907\uff0c\u8bf7\u518d\u70b9\u4e00\u6b21',4000);ncFootLatePoll();},w[n]-(n?w[n-1]:0));})();"
                    + "};"
                    + "var ncFootHit=function(e){var t=e.target;return t&&t.closest&&t.closest('[id=nc-footer-assistant]');};"
                    + "document.addEventListener('touchstart',function(e){if(!ncFootHit(e))return;"
                    + "var p=e.touches&&e.touches[0];ncFootMv=0;ncFootX=p?p.clientX:0;ncFootY=p?p.clientY:0;"
                    + "},{capture:true,passive:true});"
                    + "document.addEventListener('touchmove',function(e){var p=e.touches&&e.touches[0];"
                    + "if(p&&(Math.abs(p.clientX-ncFootX)>10||Math.abs(p.clientY-ncFootY)>10))ncFootMv=1;},{capture:true,passive:true});"
                    + "document.addEventListener('touchend',function(e){if(!ncFootHit(e)||ncFootMv)return;"
                    + "e.preventDefault();e.stopImmediatePropagation();ncFootOpen();},{capture:true,passive:false});"
                    + "document.addEventListener('click',function(e){if(!ncFootHit(e))return;"
                    + "e.preventDefault();e.stopImmediatePropagation();ncFootOpen();},true);"
                    // 重载后读取并清除标记，自动续打开助手
                    + "var ncOC=null;try{ncOC=sessionStorage.getItem('ncOpenCoze');if(ncOC)sessionStorage.removeItem('ncOpenCoze');}catch(e){}"
                    + "if(ncOC){ncFootTs=0;ncFootOpen();}"
                    + "}"
                    + "ncFootAsst();"
                    + "setTimeout(ncFootAsst,400);setTimeout(ncFootAsst,1500);setTimeout(ncFootAsst,4000);";

    /**
     * Evaluates to true only when there is no #ncs-works-hub, .articleContent holds more than 30
     * non-whitespace characters, and link text is under half of them. Example: 100 characters with
     * 49 in links gives 98 < 100, true; with 50 in links, 100 < 100 is false.
     */
    static final String JS_HAS_ARTICLE =
            "(function(){"
                    + "if(document.getElementById('ncs-works-hub'))return false;"
                    + "var c=document.querySelector('.articleContent');if(!c)return false;"
                    + "var t=(c.innerText||'').replace(/\\s/g,'');"
                    + "if(t.length<=30)return false;"
                    + "var as=c.querySelectorAll('a[href]'),lt=0;"
                    + "for(var i=0;i<as.length;i++)lt+=(as[i].innerText||'').replace(/\\s/g,'').length;"
                    + "return lt*2<t.length;"
                    + "})()";


    // 查找本页可分享的卡片图片，以 JSON 返回其来源
    static final String JS_COLLECT_SHARE_IMAGE =
            "(function(){"
                    + "function ok(o){return JSON.stringify(o);}"
                    + "function fail(m){return ok({ok:false,error:m});}"
                    // 1) 站点卡片还在就直接用
                    + "var box=document.querySelector('.rui-share-preview');"
                    + "if(box){var hidden=box.hidden||box.getAttribute('hidden')!=null||(box.style&&box.style.display==='none');"
                    + "var img=box.querySelector('img');var src=img&&(img.currentSrc||img.src)||'';"
                    + "if(!hidden&&src){var a=box.querySelector('a[download]');"
                    + "return ok({ok:true,kind:'preview',src:src,filename:(a&&a.download)||''});}}"
                    // 2) 有共享渲染模块时告知需要重新渲染
                    + "if(window.RuiShareCard&&typeof window.RuiShareCard.renderShareCard==='function')return ok({ok:true,kind:'need-render'});"
                    // 3) 本页自带的分享卡远程图
                    + "var c=null;try{c=window.ncShareCardCompute?window.ncShareCardCompute():window.ncShareCard;}catch(e){}c=c||{};"
                    + "if(c.image)return ok({ok:true,kind:'remote',src:c.image,title:c.title||'',desc:c.desc||'',url:c.url||location.href.split('#')[0]});"
                    + "return fail('\u672c\u9875\u6ca1\u6709\u53ef\u7528\u7684\u5206\u4eab\u5361\u56fe\u7247');"
                    + "})()";


    // 探测视口尺寸、主机名，以及 Coze 和浮动按钮是否就绪
    static final String JS_COZE_PROBE =
            "(function(){try{return JSON.stringify({"
                    + "iw:window.innerWidth|0,h:window.innerHeight|0,"
                    + "host:String(location.hostname||''),"
                    + "hasCoze:!!(window.__ncCoze&&window.__ncCoze.showChatBot),"
                    + "hasFloat:!!document.getElementById('nc-yd')"
                    + "});}catch(e){return JSON.stringify({err:String(e)});}})()";

    /*
     * The constant below is a single JavaScript program built from a Java string, so each JavaScript
     * backslash is doubled: "\\s" reaches the page as "\s". The CSS text sits inside a single-quoted
     * JavaScript string, so it must never contain a single quote.
     */
    // Injected into loaded pages: removes floating widgets, adds the app's reading CSS and tap
    // highlighting, tidies the quick-link row, and wires the footer assistant link to the chat bot.
    static final String JS_HIDE_KEEP_COZE_FLOAT = "(function(){"
            + "try{sessionStorage.removeItem('nc-sharesum-v1');}catch(e){}"
            + "function kill(){['nc-share-btn','nc-share-tip',"
            + "'nc-fab-collapse','nc-fab-restore','nc-fab-dock'].forEach(function(id){"
            + "var el=document.getElementById(id);if(el&&el.parentNode)try{el.parentNode.removeChild(el);}catch(e){}});"
            + "try{document.querySelectorAll('[id^=nc-fab],[class*=nc-fab]').forEach(function(el){"
            + "if(el&&el.parentNode)el.parentNode.removeChild(el);});}catch(e){}}"
            + "if(!document.getElementById('ncapp-css-coze')){var s=document.createElement('style');s.id='ncapp-css-coze';"
            + "s.textContent="
            + "'#nc-fs,.nc-fs,#ncsr-bar,#ncsr-float,#nc-pwa-hint,#nc-pwa-btn,"
            + "#nc-share-btn,#nc-share-tip,#nc-fab-collapse,#nc-fab-restore,#nc-fab-dock,[id^=nc-fab],[class*=nc-fab]{display:none!important;visibility:hidden!important;pointer-events:none!important;opacity:0!important}"
            + "[data-ncr-on]{border-radius:6px;box-shadow:0 0 0 4px #fff0b3}"
            + ".articleContent,.articleContent p,.articleContent li,.articleContent span,.articleContent div{line-height:1.9!important;font-size:18px!important}"
            + ".articleContent a,.articleContent a:link,.articleContent a:visited{font-size:18px!important;line-height:1.9!important;color:#1e3a5f!important}"
            + "#ncs-ac,#ncs-ac p,#ncs-ac li,#ncs-ac ul,#ncs-ac span:not(.iconfont),#ncs-ac div,#ncs-ac a{font-size:18px!important;line-height:1.9!important}"
            + "#ncs-ac li span{font-size:15px!important;color:#999}"
            + "a,a *,[role=button],area{-webkit-tap-highlight-color:rgba(240,200,106,0.45)!important}"
            + "a.ncapp-tap,area.ncapp-tap,[role=button].ncapp-tap,"
            + "html body a.ncapp-tap,html body area.ncapp-tap,html body [role=button].ncapp-tap,html body a[href].ncapp-tap{"
            + "background-color:rgba(240,200,106,0.35)!important;"
            + "outline:3px solid #f0c86a!important;outline-offset:2px!important;box-shadow:0 0 0 3px #f0c86a!important;"
            + "border-radius:4px!important;transition:none!important}"
            + "a.ncapp-tap img,a img.ncapp-tap,img.ncapp-tap,"
            + "html body a.ncapp-tap img,html body a img.ncapp-tap,html body img.ncapp-tap{"
            + "opacity:0.7!important;outline:3px solid #f0c86a!important;outline-offset:2px!important;box-shadow:0 0 0 3px #f0c86a!important;transition:none!important}"
            + ".a_css_2 li a,.a_css_2 li a:visited,.a_css_0 li a,.a_css_0 li a:visited{font-size:16px!important}';"
            + "(document.head||document.documentElement).appendChild(s);}"
            + "kill();"
            + "if(!window.__ncAppNoFloatMoCoze&&typeof MutationObserver==='function'){try{window.__ncAppNoFloatMoCoze=1;"
            + "var mo=new MutationObserver(kill);mo.observe(document.documentElement,{childList:true,subtree:true});"
            + "setTimeout(function(){try{mo.disconnect();}catch(e){}},120000);}catch(e){}}"
            + "setTimeout(kill,400);setTimeout(kill,1500);setTimeout(kill,4000);"
            + "if(!window.__ncAppTapFx){window.__ncAppTapFx=1;var ncTapCur=null;"
            + "var ncTapP=['outline','outline-offset','box-shadow','background-color','border-radius','transition','opacity'];"
            + "var ncTapSet=function(x){try{var st=x.style,sv={};for(var j=0;j<ncTapP.length;j++){var q=ncTapP[j];if(!x.__ncTapSv)sv[q]=[st.getPropertyValue(q),st.getPropertyPriority(q)];}"
            + "if(!x.__ncTapSv)x.__ncTapSv=sv;st.setProperty('outline','3px solid #f0c86a','important');st.setProperty('outline-offset','2px','important');"
            + "st.setProperty('box-shadow','0 0 0 3px #f0c86a','important');st.setProperty('transition','none','important');"
            + "if(x.tagName==='IMG'){st.setProperty('opacity','0.7','important');}else{st.setProperty('background-color','rgba(240,200,106,0.35)','important');st.setProperty('border-radius','4px','important');}}catch(e){}};"
            // Restores the inline style values saved before highlighting, removing those that were unset
            + "var ncTapUnset=function(x){try{var sv=x.__ncTapSv;if(!sv)return;x.__ncTapSv=null;var st=x.style;for(var q in sv){if(sv[q][0])st.setProperty(q,sv[q][0],sv[q][1]);else st.removeProperty(q);}}catch(e){}};"
            + "var ncTapClr=function(l,s){for(var i=0;i<l.length;i++){try{if(!(l[i].__ncTapS>s)){l[i].classList.remove('ncapp-tap');ncTapUnset(l[i]);}}catch(e){}}};"
            + "var ncTapOn=function(e){try{var t=e.target;if(t&&t.nodeType!==1)t=t.parentElement;if(!t||!t.closest)return;"
            + "var a=t.closest('a[href],area[href],[role=button]');if(!a)return;var l=[a];"
            + "var im=(t.tagName==='IMG')?t:(t.querySelector?t.querySelector('img'):null);if(im&&im!==a)l.push(im);"
            + "var s=Date.now();for(var i=0;i<l.length;i++){l[i].__ncTapS=s;l[i].classList.add('ncapp-tap');ncTapSet(l[i]);}"
            + "ncTapCur=l;setTimeout(function(){ncTapClr(l,s);},1500);}catch(e){}};"
            + "var ncTapOff=function(){var l=ncTapCur;if(!l)return;ncTapCur=null;var s=Date.now();setTimeout(function(){ncTapClr(l,s);},350);};"
            + "['touchstart','pointerdown','mousedown'].forEach(function(n){document.addEventListener(n,ncTapOn,{capture:true,passive:true});});"
            + "['touchend','touchcancel','pointerup','pointercancel','mouseup','mouseleave'].forEach(function(n){document.addEventListener(n,ncTapOff,{capture:true,passive:true});});"
            + "window.addEventListener('pageshow',function(){try{document.querySelectorAll('.ncapp-tap').forEach(function(x){x.classList.remove('ncapp-tap');ncTapUnset(x);});}catch(e){}});}"
            + "var ncQGap=function(){try{var bs=document.getElementsByTagName('b');for(var i=0;i<bs.length;i++){"
            + "if((bs[i].textContent||'').replace(/\\s/g,'')!=='快速链接')continue;var p=bs[i].parentNode;if(!p)continue;"
            + "for(var c=p.firstChild;c;c=c.nextSibling){"
            + "if(c.nodeType===1&&c.tagName==='A'){c.style.marginLeft='0.65em';}"
            + "else if(c.nodeType===3&&/[?\\uff1f]/.test(c.nodeValue||'')){c.nodeValue=c.nodeValue.replace(/[?\\uff1f]/g,'');}}}}catch(e){}};"
            + "ncQGap();setTimeout(ncQGap,400);setTimeout(ncQGap,1500);setTimeout(ncQGap,4000);"
            + "function ncFootAsst(){try{"
            + "if(!document.getElementById('nc-footer-assistant')){"
            + "var as=document.querySelectorAll('a'),d=null;for(var i=0;i<as.length;i++){"
            + "var t=(as[i].textContent||'').replace(/\\s/g,'');if(t==='奉献')d=as[i];}"
            + "if(d&&d.parentNode){var a=document.createElement('a');a.id='nc-footer-assistant';"
            + "a.setAttribute('style','color:#f0c86a;text-decoration:underline;text-underline-offset:3px;font-weight:bold;');"
            + "a.textContent='瑞学助手';var sp=document.createTextNode(' ');"
            + "d.parentNode.insertBefore(sp,d.nextSibling);d.parentNode.insertBefore(a,sp.nextSibling);}}"
            + "var fa=document.getElementById('nc-footer-assistant');if(!fa)return;"
            + "if(fa.getAttribute('href')!=='javascript:void(0)')fa.setAttribute('href','javascript:void(0)');"
            + "fa.removeAttribute('target');fa.setAttribute('role','button');fa.title='打开瑞学助手对话';fa.onclick=null;"
            + "var row=fa.parentNode,box=row&&row.parentNode;if(box){var dv=box.querySelectorAll('div');"
            + "for(var k=0;k<dv.length;k++){var x=dv[k];if(x.children.length===0&&"
            + "(x.textContent||'').indexOf('手机站暂用电脑版打开瑞学助手')===0)x.textContent='点上方「瑞学助手」即可打开对话。';}}"
            + "}catch(e){}}"
            + "if(!window.__ncAppFootOpen){window.__ncAppFootOpen=1;"
            + "var ncFootBusy=0,ncFootTs=0,ncFootX=0,ncFootY=0,ncFootMv=0,ncFootWant=0,ncFootLate=0,ncToastT=0;"
            + "var ncToast=function(msg,ms){try{var t=document.getElementById('ncapp-toast');"
            + "if(!t){t=document.createElement('div');t.id='ncapp-toast';t.setAttribute('role','status');"
            + "t.setAttribute('aria-live','polite');t.setAttribute('style',"
            + "'position:fixed;left:50%;bottom:18%;transform:translateX(-50%);z-index:2147483647;"
            + "background:rgba(22,26,38,0.94);color:#f0c86a;font-size:16px;line-height:1.5;font-weight:bold;"
            + "padding:10px 22px;border-radius:999px;box-shadow:0 4px 18px rgba(0,0,0,0.35);"
            + "pointer-events:none;max-width:86%;text-align:center;white-space:nowrap;');"
            + "(document.body||document.documentElement).appendChild(t);}"
            + "t.textContent=msg;t.style.display='block';clearTimeout(ncToastT);"
            + "if(ms)ncToastT=setTimeout(function(){t.style.display='none';},ms);}catch(e){}};"
            + "var ncToastHide=function(){clearTimeout(ncToastT);var t=document.getElementById('ncapp-toast');if(t)t.style.display='none';};"
            + "var ncFootTry=function(){try{if(window.__ncCoze&&typeof window.__ncCoze.showChatBot==='function')"
            + "{ncFootWant=0;ncToastHide();window.__ncCoze.showChatBot();return true;}}catch(e){}return false;};"
            + "var ncFootLatePoll=function(){if(ncFootLate)return;ncFootLate=1;var k=0;"
            + "(function lp(){setTimeout(function(){if(!ncFootWant||ncFootTry()||++k>=60){ncFootLate=0;return;}lp();},1000);})();};"
            + "var ncFootBoot=function(){try{if(window.__ncCoze||window.__ncAppCozeBoot)return true;"
            + "var sc=document.scripts||[];for(var i=0;i<sc.length;i++){if((sc[i].text||'').indexOf('nc-app-coze-'+'m-v1')>=0)return true;}"
            + "}catch(e){}return false;};"
            + "var ncFootLive=function(){try{if(document.readyState==='loading'||ncFootBoot())return false;"
            + "var h=location.href,ix=h.indexOf('#'),hs=ix>=0?h.substring(ix):'',b=ix>=0?h.substring(0,ix):h;"
            + "if(/[?&]nclive=1(&|$)/.test(b))return false;"
            + "try{sessionStorage.setItem('ncOpenCoze','1');}catch(e){}"
            + "location.replace(b+(b.indexOf('?')>=0?'&':'?')+'nclive=1'+hs);return true;"
            + "}catch(e){}return false;};"
            + "var ncFootOpen=function(){var now=Date.now();if(now-ncFootTs<600)return;ncFootTs=now;"
            + "if(ncFootTry())return;ncFootWant=1;ncToast('正在打开瑞学助手…',0);"
            + "if(ncFootLive())return;if(ncFootBusy)return;ncFootBusy=1;"
            + "var w=[400,1500,4000,8000,15000],n=0;(function step(){setTimeout(function(){"
            + "if(!ncFootWant||ncFootTry()){ncFootBusy=0;return;}if(++n<w.length){step();return;}"
            + "ncFootBusy=0;ncToast('瑞学助手还在准备，请再点一次',4000);"
            + "ncFootLatePoll();},w[n]-(n?w[n-1]:0));})();};"
            + "var ncFootHit=function(e){var t=e.target;return t&&t.closest&&t.closest('[id=nc-footer-assistant]');};"
            + "document.addEventListener('touchstart',function(e){if(!ncFootHit(e))return;"
            + "var p=e.touches&&e.touches[0];ncFootMv=0;ncFootX=p?p.clientX:0;ncFootY=p?p.clientY:0;"
            + "},{capture:true,passive:true});"
            + "document.addEventListener('touchmove',function(e){var p=e.touches&&e.touches[0];"
            + "if(p&&(Math.abs(p.clientX-ncFootX)>10||Math.abs(p.clientY-ncFootY)>10))ncFootMv=1;"
            + "},{capture:true,passive:true});"
            + "document.addEventListener('touchend',function(e){if(!ncFootHit(e)||ncFootMv)return;"
            + "e.preventDefault();e.stopImmediatePropagation();ncFootOpen();},{capture:true,passive:false});"
            + "document.addEventListener('click',function(e){if(!ncFootHit(e))return;"
            + "e.preventDefault();e.stopImmediatePropagation();ncFootOpen();},true);"
            + "var ncOC=null;try{ncOC=sessionStorage.getItem('ncOpenCoze');if(ncOC)sessionStorage.removeItem('ncOpenCoze');}catch(e){}"
            + "if(ncOC){ncFootTs=0;ncFootOpen();}}"
            + "ncFootAsst();setTimeout(ncFootAsst,400);setTimeout(ncFootAsst,1500);setTimeout(ncFootAsst,4000);"
            + "})();";

    // JavaScript sources that the activity injects into its web pages: hiding floating widgets,
    // recognising share cards, opening the assistant, reading article paragraphs and spacing quick links.
    static final String JS_HIDE_WEB_READER =
            "(function(){try{sessionStorage.removeItem('nc-sharesum-v1');}catch(e){}" +
            "function kill(){['nc-yd','nc-share-btn','nc-share-tip','nc-fab-collapse','nc-fab-restore','nc-fab-dock'].forEach(function(id){var el=document.getElementById(id);if(el&&el.parentNode)try{el.parentNode.removeChild(el);}catch(e){}});" +
            "try{document.querySelectorAll('[id^=nc-fab],[class*=nc-fab]').forEach(function(el){if(el&&el.parentNode)el.parentNode.removeChild(el);});}catch(e){}}" +
            "if(!document.getElementById('ncapp-css')){var s=document.createElement('style');s.id='ncapp-css';" +
            "s.textContent='#nc-fs,.nc-fs,#ncsr-bar,#ncsr-float,#nc-pwa-hint,#nc-pwa-btn,#nc-share-btn,#nc-share-tip,#nc-yd,.nc-yd,#nc-fab-collapse,#nc-fab-restore,#nc-fab-dock,[id^=nc-fab],[class*=nc-fab]{display:none!important;visibility:hidden!important;pointer-events:none!important;opacity:0!important}[data-ncr-on]{border-radius:6px;box-shadow:0 0 0 4px #fff0b3}" +
            ".articleContent,.articleContent p,.articleContent li,.articleContent span,.articleContent div{line-height:1.9!important;font-size:18px!important}" +
            ".articleContent a,.articleContent a:link,.articleContent a:visited{font-size:18px!important;line-height:1.9!important;color:#1e3a5f!important}" +
            "#ncs-ac,#ncs-ac p,#ncs-ac li,#ncs-ac ul,#ncs-ac span:not(.iconfont),#ncs-ac div,#ncs-ac a{font-size:18px!important;line-height:1.9!important}" +
            "#ncs-ac li span{font-size:15px!important;color:#999}" +
            "a,a *,[role=button],area{-webkit-tap-highlight-color:rgba(240,200,106,0.45)!important}" +
            "a.ncapp-tap,area.ncapp-tap,[role=button].ncapp-tap,html body a.ncapp-tap,html body area.ncapp-tap,html body [role=button].ncapp-tap,html body a[href].ncapp-tap{background-color:rgba(240,200,106,0.35)!important;outline:3px solid #f0c86a!important;outline-offset:2px!important;box-shadow:0 0 0 3px #f0c86a!important;border-radius:4px!important;transition:none!important}" +
            "a.ncapp-tap img,a img.ncapp-tap,img.ncapp-tap,html body a.ncapp-tap img,html body a img.ncapp-tap,html body img.ncapp-tap{opacity:0.7!important;outline:3px solid #f0c86a!important;outline-offset:2px!important;box-shadow:0 0 0 3px #f0c86a!important;transition:none!important}" +
            ".a_css_2 li a,.a_css_2 li a:visited,.a_css_0 li a,.a_css_0 li a:visited{font-size:16px!important}';" +
            "(document.head||document.documentElement).appendChild(s);}" +
            "kill();" +
            "if(!window.__ncAppNoFloatMo&&typeof MutationObserver==='function'){try{window.__ncAppNoFloatMo=1;var mo=new MutationObserver(kill);mo.observe(document.documentElement,{childList:true,subtree:true});setTimeout(function(){try{mo.disconnect();}catch(e){}},120000);}catch(e){}}" +
            "setTimeout(kill,400);setTimeout(kill,1500);setTimeout(kill,4000);" +
            "if(!window.__ncAppTapFx){window.__ncAppTapFx=1;" +
            "var ncTapCur=null;" +
            "var ncTapP=['outline','outline-offset','box-shadow','background-color','border-radius','transition','opacity'];" +
            "var ncTapSet=function(x){try{var st=x.style,sv={};for(var j=0;j<ncTapP.length;j++){var q=ncTapP[j];if(!x.__ncTapSv)sv[q]=[st.getPropertyValue(q),st.getPropertyPriority(q)];}if(!x.__ncTapSv)x.__ncTapSv=sv;" +
            "st.setProperty('outline','3px solid #f0c86a','important');st.setProperty('outline-offset','2px','important');st.setProperty('box-shadow','0 0 0 3px #f0c86a','important');st.setProperty('transition','none','important');" +
            "if(x.tagName==='IMG'){st.setProperty('opacity','0.7','important');}else{st.setProperty('background-color','rgba(240,200,106,0.35)','important');st.setProperty('border-radius','4px','important');}}catch(e){}};" +
            "var ncTapUnset=function(x){try{var sv=x.__ncTapSv;if(!sv)return;x.__ncTapSv=null;var st=x.style;for(var q in sv){if(sv[q][0])st.setProperty(q,sv[q][0],sv[q][1]);else st.removeProperty(q);}}catch(e){}};" +
            "var ncTapClr=function(l,s){for(var i=0;i<l.length;i++){try{if(!(l[i].__ncTapS>s)){l[i].classList.remove('ncapp-tap');ncTapUnset(l[i]);}}catch(e){}}};" +
            "var ncTapOn=function(e){try{var t=e.target;if(t&&t.nodeType!==1)t=t.parentElement;if(!t||!t.closest)return;var a=t.closest('a[href],area[href],[role=button]');if(!a)return;var l=[a];" +
            "var im=(t.tagName==='IMG')?t:(t.querySelector?t.querySelector('img'):null);if(im&&im!==a)l.push(im);var s=Date.now();for(var i=0;i<l.length;i++){l[i].__ncTapS=s;l[i].classList.add('ncapp-tap');ncTapSet(l[i]);}" +
            "ncTapCur=l;setTimeout(function(){ncTapClr(l,s);},1500);}catch(e){}};" +
            "var ncTapOff=function(){var l=ncTapCur;if(!l)return;ncTapCur=null;var s=Date.now();setTimeout(function(){ncTapClr(l,s);},350);};" +
            "['touchstart','pointerdown','mousedown'].forEach(function(n){document.addEventListener(n,ncTapOn,{capture:true,passive:true});});" +
            "['touchend','touchcancel','pointerup','pointercancel','mouseup','mouseleave'].forEach(function(n){document.addEventListener(n,ncTapOff,{capture:true,passive:true});});" +
            "window.addEventListener('pageshow',function(){try{document.querySelectorAll('.ncapp-tap').forEach(function(x){x.classList.remove('ncapp-tap');ncTapUnset(x);});}catch(e){}});" +
            "}" +
            "var ncQGap=function(){try{var bs=document.getElementsByTagName('b');for(var i=0;i<bs.length;i++){" +
            "if((bs[i].textContent||'').replace(/\\s/g,'')!=='快速链接')continue;" +
            "var p=bs[i].parentNode;if(!p)continue;" +
            "for(var c=p.firstChild;c;c=c.nextSibling){" +
            "if(c.nodeType===1&&c.tagName==='A'){c.style.marginLeft='0.65em';}" +
            "else if(c.nodeType===3&&/[?\\uff1f]/.test(c.nodeValue||'')){c.nodeValue=c.nodeValue.replace(/[?\\uff1f]/g,'');}" +
            "}}}catch(e){}};" +
            "ncQGap();setTimeout(ncQGap,400);setTimeout(ncQGap,1500);setTimeout(ncQGap,4000);" +
            "function ncFootAsst(){try{" +
            "if(!document.getElementById('nc-footer-assistant')){" +
            "var as=document.querySelectorAll('a'),d=null;" +
            "for(var i=0;i<as.length;i++){var t=(as[i].textContent||'').replace(/\\s/g,'');if(t==='奉献')d=as[i];}" +
            "if(d&&d.parentNode){var a=document.createElement('a');a.id='nc-footer-assistant';" +
            "a.setAttribute('style','color:#f0c86a;text-decoration:underline;text-underline-offset:3px;font-weight:bold;');" +
            "a.textContent='瑞学助手';var sp=document.createTextNode(' ');" +
            "d.parentNode.insertBefore(sp,d.nextSibling);d.parentNode.insertBefore(a,sp.nextSibling);}}" +
            "var fa=document.getElementById('nc-footer-assistant');if(!fa)return;" +
            "if(fa.getAttribute('href')!=='javascript:void(0)')fa.setAttribute('href','javascript:void(0)');" +
            "fa.removeAttribute('target');fa.setAttribute('role','button');fa.title='打开瑞学助手对话';fa.onclick=null;" +
            "var row=fa.parentNode,box=row&&row.parentNode;" +
            "if(box){var dv=box.querySelectorAll('div');" +
            "for(var k=0;k<dv.length;k++){var x=dv[k];" +
            "if(x.children.length===0&&(x.textContent||'').indexOf('手机站暂用电脑版打开瑞学助手')===0)" +
            "x.textContent='点上方「瑞学助手」即可打开对话。';}}}catch(e){}}" +
            "if(!window.__ncAppFootOpen){window.__ncAppFootOpen=1;" +
            "var ncFootBusy=0,ncFootTs=0,ncFootX=0,ncFootY=0,ncFootMv=0,ncFootWant=0,ncFootLate=0,ncToastT=0;" +
            "var ncToast=function(msg,ms){try{var t=document.getElementById('ncapp-toast');" +
            "if(!t){t=document.createElement('div');t.id='ncapp-toast';t.setAttribute('role','status');t.setAttribute('aria-live','polite');" +
            "t.setAttribute('style','position:fixed;left:50%;bottom:18%;transform:translateX(-50%);z-index:2147483647;background:rgba(22,26,38,0.94);color:#f0c86a;font-size:16px;line-height:1.5;font-weight:bold;padding:10px 22px;border-radius:999px;box-shadow:0 4px 18px rgba(0,0,0,0.35);pointer-events:none;max-width:86%;text-align:center;white-space:nowrap;');" +
            "(document.body||document.documentElement).appendChild(t);}" +
            "t.textContent=msg;t.style.display='block';clearTimeout(ncToastT);" +
            "if(ms)ncToastT=setTimeout(function(){t.style.display='none';},ms);}catch(e){}};" +
            "var ncToastHide=function(){clearTimeout(ncToastT);var t=document.getElementById('ncapp-toast');if(t)t.style.display='none';};" +
            "var ncFootTry=function(){try{if(window.__ncCoze&&typeof window.__ncCoze.showChatBot==='function'){ncFootWant=0;ncToastHide();window.__ncCoze.showChatBot();return true;}}catch(e){}return false;};" +
            "var ncFootLatePoll=function(){if(ncFootLate)return;ncFootLate=1;" +
            "var k=0;(function lp(){setTimeout(function(){if(!ncFootWant||ncFootTry()||++k>=60){ncFootLate=0;return;}lp();},1000);})();};" +
            "var ncFootBoot=function(){try{if(window.__ncCoze||window.__ncAppCozeBoot)return true;" +
            "var sc=document.scripts||[];for(var i=0;i<sc.length;i++){if((sc[i].text||'').indexOf('nc-app-coze-'+'m-v1')>=0)return true;}" +
            "}catch(e){}return false;};" +
            "var ncFootLive=function(){try{" +
            "if(document.readyState==='loading'||ncFootBoot())return false;" +
            "var h=location.href,ix=h.indexOf('#'),hs=ix>=0?h.substring(ix):'',b=ix>=0?h.substring(0,ix):h;" +
            "if(/[?&]nclive=1(&|$)/.test(b))return false;" +
            "try{sessionStorage.setItem('ncOpenCoze','1');}catch(e){}" +
            "location.replace(b+(b.indexOf('?')>=0?'&':'?')+'nclive=1'+hs);return true;" +
            "}catch(e){}return false;};" +
            "var ncFootOpen=function(){var now=Date.now();" +
            "if(now-ncFootTs<600)return;ncFootTs=now;" +
            "if(ncFootTry())return;" +
            "ncFootWant=1;ncToast('正在打开瑞学助手…',0);" +
            "if(ncFootLive())return;" +
            "if(ncFootBusy)return;ncFootBusy=1;" +
            "var w=[400,1500,4000,8000,15000],n=0;" +
            "(function step(){setTimeout(function(){" +
            "if(!ncFootWant||ncFootTry()){ncFootBusy=0;return;}" +
            "if(++n<w.length){step();return;}" +
            "ncFootBusy=0;ncToast('瑞学助手还在准备，请再点一次',4000);ncFootLatePoll();" +
            "},w[n]-(n?w[n-1]:0));})();};" +
            "var ncFootHit=function(e){var t=e.target;return t&&t.closest&&t.closest('[id=nc-footer-assistant]');};" +
            "document.addEventListener('touchstart',function(e){if(!ncFootHit(e))return;" +
            "var p=e.touches&&e.touches[0];ncFootMv=0;ncFootX=p?p.clientX:0;ncFootY=p?p.clientY:0;},{capture:true,passive:true});" +
            "document.addEventListener('touchmove',function(e){var p=e.touches&&e.touches[0];" +
            "if(p&&(Math.abs(p.clientX-ncFootX)>10||Math.abs(p.clientY-ncFootY)>10))ncFootMv=1;},{capture:true,passive:true});" +
            "document.addEventListener('touchend',function(e){if(!ncFootHit(e)||ncFootMv)return;" +
            "e.preventDefault();e.stopImmediatePropagation();ncFootOpen();},{capture:true,passive:false});" +
            "document.addEventListener('click',function(e){if(!ncFootHit(e))return;" +
            "e.preventDefault();e.stopImmediatePropagation();ncFootOpen();},true);" +
            "var ncOC=null;try{ncOC=sessionStorage.getItem('ncOpenCoze');if(ncOC)sessionStorage.removeItem('ncOpenCoze');}catch(e){}" +
            "if(ncOC){ncFootTs=0;ncFootOpen();}}" +
            "ncFootAsst();setTimeout(ncFootAsst,400);setTimeout(ncFootAsst,1500);setTimeout(ncFootAsst,4000);})();";

    // 收集正文段落：返回 {t:标题,p:段落文字[]}，并给各段所在块元素标上 data-ncr 序号
    static final String JS_PARAGRAPHS =
            "(function(){var c=document.querySelector('.articleContent');if(!c)return JSON.stringify({t:'',p:[]});"
            + "if(document.getElementById('ncs-works-hub'))return JSON.stringify({t:'',p:[]});"
            + "var EX='script,style,noscript,input,button,select,textarea,iframe,form,.ncs-noread,#ncs-slot,#ncsr-bar,#ncsr-float,#nc-fs,#ncsw';"
            + "var NAV=/^(?:[\\u2039\\u203a\\u00ab\\u00bb<>\\s]|上一节|下一节|上一章|下一章|上一篇|下一篇|返回目录|回到目录|目录|返回)+$/;"
            + "var old=document.querySelectorAll('[data-ncr]');for(var i=0;i<old.length;i++)old[i].removeAttribute('data-ncr');"
            + "var oi=document.querySelectorAll('.ncapp-play');for(var i=0;i<oi.length;i++)oi[i].parentNode.removeChild(oi[i]);"
            + "function clean(t){return (t||'').replace(/[\\s\\u00a0\\u3000]+/g,' ').trim();}"
            + "function inl(e){var d=getComputedStyle(e).display;return d==='inline'||d==='inline-block'||d==='contents'||d==='ruby';}"
            + "function blockOf(n){var e=n.parentElement;while(e&&e!==c){if(!inl(e))return e;e=e.parentElement;}return c;}"
            + "function linkOnly(e){if(!e||e.nodeType!==1)return true;"
            + "var tag=e.tagName.toUpperCase();if(tag==='A'&&e.hasAttribute('href'))return true;"  // 元素本身就是链接（<a href>）：整段不读
            + "var as=e.querySelectorAll('a[href]');if(!as.length)return false;"
            + "if(tag==='LI'||tag==='TD'||tag==='TH')return true;"  // 列表项/表格单元格：只要包含任何链接就整段排除
            + "var tx=clean(e.innerText||''),lt=0;"
            + "for(var i=0;i<as.length;i++)lt+=clean(as[i].innerText||'').length;"
            + "return lt*2>=tx.length;}"  // 其他块元素：链接文字占一半以上才排除
            + "var G=[],cur=null,tw=document.createTreeWalker(c,NodeFilter.SHOW_TEXT,null),n;"
            + "while((n=tw.nextNode())){var v=n.nodeValue;if(!v||!/\\S/.test(v))continue;"
            + "var pe=n.parentElement;if(!pe||pe.closest(EX)||!pe.getClientRects().length)continue;"
            + "var b=blockOf(n);if(b.closest&&b.closest(EX))continue;"
            + "if(linkOnly(b))continue;"
            + "if(cur&&cur.b===b)cur.t+=v;else{cur={b:b,t:v};G.push(cur);}}"
            + "var h=document.querySelector('#main_content h1, .box_css_content h1');"
            + "var title=h?clean(h.innerText):document.title;"
            + "var P=[];"
            + "function mark(e,i){var o=e.getAttribute('data-ncr');e.setAttribute('data-ncr',o?o+' '+i:String(i));}"
            + "for(var i=0;i<G.length;i++){var tx=clean(G[i].t);if(!tx||NAV.test(tx)||tx.length<2)continue;"
            + "mark(G[i].b,P.length);P.push(tx);}"
            + "return JSON.stringify({t:title,p:P,m:true});})()";
    // “快速链接”一行：链接之间加间距，去掉多余的问号
    static final String JS_QUICK_GAP =
            "var ncQGap=function(){try{var bs=document.getElementsByTagName('b');for(var i=0;i<bs.length;i++){"
            + "if((bs[i].textContent||'').replace(/\\s/g,'')!=='快速链接')continue;"
            + "var p=bs[i].parentNode;if(!p)continue;"
            + "for(var c=p.firstChild;c;c=c.nextSibling){"
            + "if(c.nodeType===1&&c.tagName==='A'){c.style.marginLeft='0.65em';}"
            + "else if(c.nodeType===3&&/[?\\uff1f]/.test(c.nodeValue||'')){c.nodeValue=c.nodeValue.replace(/[?\\uff1f]/g,'');}"
            + "}}}catch(e){}};"
            + "ncQGap();setTimeout(ncQGap,400);setTimeout(ncQGap,1500);setTimeout(ncQGap,4000);";
    // 判断图片地址是否为分享卡片预览里的图：是则返回 'rui'，否则返回空串
    static final String JS_IS_SHARE_CARD_SRC =
            "(function(src){src=String(src||'');var box=document.querySelector('.rui-share-preview');"
            + "if(box){var img=box.querySelector('img');if(img&&((img.currentSrc||'')===src||(img.src||'')===src))return 'rui';}return '';})";
    /**
     * Returns 'ok' after calling window.ncOpenAsst or, failing that, __ncCoze.showChatBot; returns
     * 'wait' when neither exists or a call throws. cozeOpenTick runs the same text for the
     * assistant entry and stops retrying once the result contains ok.
     */
    static final String JS_OPEN_ASSIST_M =  // m 页打开瑞学助手（优先 ncOpenAsst，否则调 __ncCoze.showChatBot）
            "(function(){try{if(typeof window.ncOpenAsst==='function'){window.ncOpenAsst();return 'ok';}"
            + "if(window.__ncCoze&&typeof window.__ncCoze.showChatBot==='function'){window.__ncCoze.showChatBot();return 'ok';}"
            + "return 'wait';}catch(e){return 'wait';}})()";
    // m 页打开 Coze：有 __ncCoze.showChatBot 就直接调，否则点 #nc-yd，都没有则返回 'wait'。
    static final String JS_OPEN_COZE =
            "(function(){try{if(window.__ncCoze&&typeof window.__ncCoze.showChatBot==='function'){window.__ncCoze.showChatBot();return 'ok';}"
            + "var b=document.getElementById('nc-yd');if(b){b.click();return 'click';}return 'wait';}catch(e){return 'wait';}})()";
    /**
     * Clicks the footer link only when window.__ncAppFootOpen shows its handlers are installed, so
     * the click runs ncFootOpen with its retries; otherwise it calls showChatBot directly if
     * present. It returns nothing, so a caller cannot tell whether the chat opened.
     */
    static final String JS_OPEN_FOOTER_ASSISTANT =
            "(function(){try{var fa=document.getElementById('nc-footer-assistant');"
            + "if(fa&&window.__ncAppFootOpen){fa.click();return;}"
            + "if(window.__ncCoze&&typeof window.__ncCoze.showChatBot==='function'){window.__ncCoze.showChatBot();}"
            + "}catch(e){}})()";

    /**
     * Set in onCreate and nulled in onDestroy after destroy(); callbacks that can arrive late
     * check it for null before use.
     */
    private WebView web;
    private ProgressBar progress;
    private TextView titleView;
    /**
     * The "ui" preferences file, which holds the zoom index, last_path, tip_tap and asked_notif.
     */
    private SharedPreferences prefs;
    /**
     * Time after onPageStarted at which onLoadTimedOut shows the timeout error, unless the page
     * has finished or an error is already on screen.
     */
    static final long LOAD_TIMEOUT_MS = 60_000;
    /**
     * Kept as one instance so cancelLoadWatchdog removes exactly what armLoadWatchdog posted;
     * removeCallbacks matches by identity, and a fresh method reference would not match.
     */
    private final Runnable loadWatchdog = this::onLoadTimedOut;
    /**
     * After this delay the loading pill text changes to the slow-site message, provided the page
     * is still loading without error.
     */
    static final long SLOW_TIP_MS = 8_000;
    private final Runnable slowTipRunnable = this::showSlowTip;
    /**
     * Delay scheduleTapNav waits before loading a tapped main-frame link; a back press during this
     * window cancels the navigation instead of going back.
     */
    static final long TAP_NAV_DELAY_MS = 160;
    /**
     * Target of the queued tap navigation; scheduleTapNav ignores a second request for the same
     * target instead of restarting the delay.
     */
    private String pendingTapNav;
    /**
     * Non-null only while a tap navigation is queued; cleared when it fires and by
     * cancelPendingTapNav, and onBackPressed checks it first.
     */
    private Runnable pendingTapRun;
    /**
     * True when the launch intent asked for the assistant entry; it selects the ncOpenAsst script
     * in cozeOpenTick and the message in showCozeOpenFailed, and suppresses the resume-position
     * prompt.
     */
    private boolean assistEntry = false;
    /**
     * Set in onCreate and consumed by the first onPageFinished that sees it, which clears it
     * before starting the retries so later pages do not start them again.
     */
    private boolean cozePending = false;
    /**
     * Once true, cozeOpenTick returns at once and late evaluateJavascript callbacks are ignored;
     * set on success and by showCozeOpenFailed.
     */
    private boolean cozeOpenFinished = false;
    /**
     * Number of open scripts sent so far; compared with COZE_OPEN_MAX_TRIES both before sending
     * and in each callback.
     */
    private int cozeOpenAttempt = 0;
    private TextView loadingPill;

    /**
     * True while the error view is up. It hides the read button, makes onPageFinished skip
     * injection and makes stillShowing fail; onPageStarted, retry, goHome and the error branch of
     * onBackPressed clear it.
     */
    private boolean errorShown = false;
    /**
     * Function expression that needs the bridge token appended as its call argument. It reads
     * book, c and v from the query, where missing or non-numeric numbers become 0, takes the quote
     * from the share card or else the verse-hero text, and fails when there is neither a book nor
     * a quote. The outcome is posted through NCApp.onShareCardReady with the token, as
     * {ok:true,dataUrl,...} or {ok:false,error}; collectShareImage builds the same text inline.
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
     * Adds one style element, guarded by its id so reruns do nothing, that hides the page's own
     * read-aloud controls; onPageFinished runs the same text inline on isRuiContent pages.
     */
    static final String JS_RUI_NATIVE_UI =
        "(function(){if(document.getElementById('nc-rui-native'))return;"
        + "var s=document.createElement('style');s.id='nc-rui-native';"
        + "s.textContent='#rui-inline-tools [data-tts],#rui-inline-tools .rt-tts-prefs,#rui-read-status,#rui-read-tip{display:none!important}';"
        + "document.head.appendChild(s);})()";
    /**
     * Collects readable blocks inside #main or main. An element that contains another matching
     * element is skipped, so only innermost blocks are read: an li wrapping a p yields the p
     * alone. Each kept element gets data-ncr set to one index equal to its position in p, which
     * tapPara and jsHighlight depend on.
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
    /**
     * Returns the offset as a string, so the callback receives a quoted JSON string that
     * decodeJsString unwraps and Float.parseFloat reads, fractional offsets included.
     */
    static final String JS_SCROLL_Y =
        "(function(){return String(window.pageYOffset||window.scrollY||document.documentElement.scrollTop||0);})()";
    /**
     * Installs tap highlighting once per document, then spaces the quick-link row. ncTapSet saves
     * an element's inline values only on its first call, so repeated taps cannot overwrite the
     * originals. Each tap stamps elements with __ncTapS, and ncTapClr skips any element stamped
     * later than its own time: a release at 1100 ms schedules a clear with s=1100, and a new tap
     * at 1200 restamps to 1200, so that clear leaves it lit.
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
    /**
     * Request code that ties onRequestPermissionsResult to the payload parked in pendingSave.
     */
    private static final int REQ_SAVE_IMAGE = 11415;
    /**
     * Asks the page for window.__ncShareCard, which jsAppHooks installs, falling back to the
     * document title and the URL without its fragment.
     */
    private static final String JS_SHARE_CARD =
        "JSON.stringify(window.__ncShareCard?window.__ncShareCard():{title:document.title,desc:'',url:location.href.split('#')[0]})";

    private View errorView;
    private TextView errorTitle, errorMsg;
    /**
     * Address of the load that failed or timed out; retry reloads it, and onLoadTimedOut falls
     * back to it when the WebView reports no URL.
     */
    private String failedUrl;
    private Runnable pendingShareAction = null;
    /**
     * User agent the WebView sends; onCreate adds Site.UA_MARKER only when no TortaToApp/ token is
     * present, and onReadTapped passes this value to Site.checkLogin.
     */
    private String ua;
    /**
     * 字号档（文字缩放百分比）。Indexed together with ZOOM_NAMES, so both arrays must keep the same length.
     */
    private static final int[] ZOOMS = {100,125,150};
    /**
     * Labels shown briefly in the title by cycleFont; entry i names the zoom in ZOOMS[i].
     */
    private static final String[] ZOOM_NAMES = {"标准字","大字","特大字"};
    private TextView fontBtn;  // 字号按钮
    /**
     * Random UUID created on first use, before the layout is set. Page scripts receive it as the
     * argument of the jsAppHooks expression and must pass it back on every bridge call;
     * re-injection into an already hooked document hands it over through __ncRetok.
     */
    private String bridgeToken = null;

    /**
     * Latest scroll position known for the current document. onPageStarted resets it to 0 when the
     * URL changes beyond the fragment, and persistLeaving writes it to ReadPositions.
     */
    private String lastPosUrl;
    private int lastPosY;

    /**
     * Single-flight guard for loadShareSrc; the wrapped callback clears it, so a request made
     * while one is running is refused with a toast and a null result.
     */
    private boolean imageJobRunning = false;
    /**
     * Payload waiting for the storage permission on API levels below 29;
     * onRequestPermissionsResult takes and clears it.
     */
    private ShareImage.Payload pendingSave = null;
    /**
     * URL of the latest onPageFinished; a fallback for originUrl, for the outgoing page in
     * onPageStarted, and for the offline book lookup.
     */
    private String lastFinishedUrl;

    private TextView readBtn, speedBtn, pauseBtn;
    private View readBar;
    private Reader reader;

    private Runnable pendingRendered = null;

    /**
     * URL passed to the latest onPageStarted; used to persist the outgoing page on the next start,
     * and preferred by originUrl when the live URL is missing.
     */
    private String lastCommittedUrl;

    /**
     * Cache from SiteCache.get: serves intercepted requests and resolves offline book listening
     * for non-article pages.
     */
    private SiteCache siteCache;

    /**
     * One-slot callback waiting for NCApp.onShareCardReady. acceptRenderedShareCard takes and
     * clears it, so a second request before the first answers replaces the earlier callback.
     */
    private Consumer<ShareImage.Payload> shareCardConsumer;


    // 高亮第 g 段朗读文字并滚动到可见处；g<0 时只清除高亮
    private static String jsHighlight(int g) {
        // The script first restores every highlighted block from data-ncr-on, where '-' means no
        // inline colour was set. It then matches [data-ncr~="i"], which finds i inside a
        // space-separated list such as "3 4" written by the article marker. It scrolls only when
        // the top is above 60 px or below 60% of the viewport: with H=800 and top=700, 700 > 480,
        // so it scrolls by 700-200=500, leaving the block a quarter down.
        return "(function(i){var o=document.querySelectorAll('[data-ncr-on]');for(var k=0;k<o.length;k++){var b=o[k].getAttribute('data-ncr-on');o[k].style.backgroundColor=(b==='-'?'':b);o[k].removeAttribute('data-ncr-on');}if(i<0)return;var e=document.querySelector('[data-ncr~=\"'+i+'\"]');if(!e)return;e.setAttribute('data-ncr-on',e.style.backgroundColor||'-');e.style.backgroundColor='#fff0b3';var r=e.getBoundingClientRect();var H=window.innerHeight;if(r.top<60||r.top>H*0.6)window.scrollBy({top:r.top-H*0.25,behavior:'smooth'});})("
            + g + ")";
    }

    // 是否为 rui-bible 的经文内容页（仅限 https、默认端口）
    static boolean isRuiContent(String u) {
        // Requires https, the CDN host and no explicit port, so an address naming port 443 fails
        // because getPort() returns 443 instead of -1. The path must be verse.html or a
        // lowercase-alphanumeric book segment followed by one or two numeric segments, such as
        // .../rui-bible/abc/3.html or .../abc/3/16.html; uppercase letters do not match.
        if (u == null) return false;
        android.net.Uri x = android.net.Uri.parse(u);
        if (!"https".equals(x.getScheme())
                || !"f.cdn.zhuolaoshi.cn".equals(x.getHost())
                || x.getPort() != -1) return false;
        String path = x.getEncodedPath();
        return "/user/site00000/app/rui-bible/verse.html".equals(path)
                || (path != null && path.matches(
                "/user/site00000/app/rui-bible/[a-z0-9]+/[0-9]+(?:/[0-9]+)?\\.html"));
    }

    /**
     * Builds the screen in order: token, layout, preferences and cache, views and listeners,
     * WebView settings, bridge and clients, reader, then the start URL and entry mode, and finally
     * the load. The entry-mode block must run before loadUrl so that, under cozeEntry, the first
     * request already carries the desktop agent.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any page loads, so the first injected hook script already carries a token
        // that authorizedBridge accepts.
        ensureBridgeToken();
        setContentView(R.layout.activity_web);
        prefs = getSharedPreferences("ui", MODE_PRIVATE);
        siteCache = SiteCache.get(this);
        siteCache.warm();
        web = findViewById(R.id.webview);
        progress = findViewById(R.id.progress);
        loadingPill = findViewById(R.id.loading_pill);
        readBtn = findViewById(R.id.btn_read);
        titleView = findViewById(R.id.title);
        fontBtn = findViewById(R.id.btn_font);
        readBar = findViewById(R.id.read_bar);
        pauseBtn = findViewById(R.id.btn_pause);
        speedBtn = findViewById(R.id.btn_speed);
        errorView = findViewById(R.id.error_view);
        errorTitle = findViewById(R.id.error_title);
        errorMsg = findViewById(R.id.error_msg);

        findViewById(R.id.btn_home).setOnClickListener(v -> goHome());
        findViewById(R.id.btn_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_err_home).setOnClickListener(v -> goHome());
        findViewById(R.id.btn_retry).setOnClickListener(v -> retry());
        // -1 means no starting paragraph, so beginReading may offer the saved position instead.
        readBtn.setOnClickListener(v -> onReadTapped(-1));
        fontBtn.setOnClickListener(v -> cycleFont());
        // Toggles on the reader state: PLAYING pauses and any other state resumes; onReaderState
        // then relabels the button through updateReadUi.
        pauseBtn.setOnClickListener(v -> {
            if (reader.state() == Reader.State.PLAYING) reader.pause(); else reader.resume();
        });
        findViewById(R.id.btn_stop).setOnClickListener(v -> reader.stop());
        // updateReadUi is called right away so the label shows the new rate name.
        speedBtn.setOnClickListener(v -> { reader.cycleRate(); updateReadUi(); });
        findViewById(R.id.btn_voice).setOnClickListener(v -> showVoiceDialog());
        findViewById(R.id.btn_share).setOnClickListener(v -> shareCurrentPage());
        findViewById(R.id.btn_bookmark).setOnClickListener(v -> addOrOpenBookmark());

        // ── WebView setup ────────────────────────────────────
        CookieManager cm = CookieManager.getInstance();
        // Cookies, third-party ones included, are accepted for this WebView; onPageFinished and
        // onPause flush the store so they persist.
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Pages never load http subresources inside an https page.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // A null agent is treated as empty, and the contains check keeps the marker from being
        // appended twice.
        ua = (s.getUserAgentString() == null ? "" : s.getUserAgentString());
        if (!ua.contains("TortaToApp/")) ua += Site.UA_MARKER;
        s.setUserAgentString(ua);

        // Needs prefs and web assigned above; applies the saved zoom index to the text zoom.
        applyFont();

        // Registered as NCApp, the name the injected scripts test with window.NCApp; in a page
        // without it the hooks return without doing anything.
        web.addJavascriptInterface(new Bridge(), "NCApp");

        // onWebLongClick returns false, so the WebView's own long-press handling still runs after
        // its check.
        web.setOnLongClickListener(v -> onWebLongClick());

        // Downloads from a trusted page: save them only when they are shareable images.
        web.setDownloadListener((url, ua, cd, mime, len) -> {
            // Downloads are ignored unless the page on screen passes trustedUrl; then only
            // data:image URLs, or addresses ShareImage.isAllowedSrc accepts, are saved.
            if (!trustedUrl(pageUrl())) return;
            if (url != null && (url.startsWith("data:image/") || ShareImage.isAllowedSrc(url)))
                saveShareSrc(url, null);
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                // Any exception from the cache falls back to the normal network load rather than
                // failing the request.
                try {
                    WebResourceResponse r = siteCache.intercept(req);
                    if (r != null) return r;
                } catch (Exception ignored) {}
                return super.shouldInterceptRequest(view, req);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Non-http(s) links are handed to the system; returning true cancels the WebView
                // load even when no app can handle the intent.
                Uri u = request.getUrl();
                String scheme = u.getScheme();
                if (!"http".equals(scheme) && !"https".equals(scheme)) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (ActivityNotFoundException ignored) {}
                    return true;
                }
                // Subframes load normally; top-level navigations are handled here.
                // A tap on the assistant home URL cancels the navigation and opens
                // the assistant inside the current page instead.
                if (request.isForMainFrame()) {
                    // isRedirect is wrapped because the call may throw; a throw counts as not a
                    // redirect. Only a non-redirect main-frame request for the home address is
                    // turned into an in-page assistant open.
                    boolean redirect = false;
                    try { redirect = request.isRedirect(); } catch (Throwable ignored) {}
                    if (!redirect && isAssistantHomeUrl(u.toString())) {
                        // A queued tap navigation is dropped first so it cannot fire after the
                        // assistant opens.
                        cancelPendingTapNav();
                        // Click the page's footer assistant button when it is ready,
                        // otherwise call the chat bot directly.
                        view.evaluateJavascript(
                            "(function(){try{"
                            + "var fa=document.getElementById('nc-footer-assistant');"
                            + "if(fa&&window.__ncAppFootOpen){fa.click();return;}"
                            + "if(window.__ncCoze&&typeof window.__ncCoze.showChatBot==='function'){"
                            + "window.__ncCoze.showChatBot();}"
                            + "}catch(e){}})()", null);
                        return true;
                    }
                    // Shown before deciding on the delay, so the pill is also visible during the
                    // TAP_NAV_DELAY_MS wait.
                    showLoading();
                    String target = u.toString();
                    // Saves the outgoing page's scroll position before the navigation starts.
                    persistLeaving(view.getUrl());
                    // Only navigations that shouldDelayTapNav accepts are held and replayed by
                    // scheduleTapNav; returning true cancels this attempt.
                    if (shouldDelayTapNav(request, view.getUrl())) {
                        scheduleTapNav(view, target);
                        return true;
                    }
                }
                // false lets the WebView load subframes, redirects and undelayed navigations
                // itself.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Commit the outgoing page.
                String from = lastCommittedUrl != null ? lastCommittedUrl : lastFinishedUrl;
                // The outgoing page is persisted only when it differs from the new one beyond the
                // fragment, so an anchor change does not write it.
                if (from != null && !sameUrl(from, url)) persistLeaving(from);
                // Recorded before the resets below so originUrl can return it while the new page
                // is loading.
                lastCommittedUrl = url;
                // New document: reset the remembered scroll position
                if (!sameUrl(lastPosUrl, url)) { lastPosUrl = url; lastPosY = 0; }
                showLoading();
                // Re-armed on each start, which also cancels any slow tip and watchdog left from
                // an earlier load.
                armLoadWatchdog();
                // Per-page flags are reset so the read button stays hidden until this page
                // finishes and is judged.
                isArticle = false;
                bookListenFallback = false;
                finishedLoading = false;
                errorShown = false;
                errorView.setVisibility(View.GONE);
                // Stop reading aloud when leaving the page being read.
                if (reader.state() != Reader.State.IDLE && reader.url() != null
                        && !sameUrl(reader.url(), url)) {
                    reader.stop();
                }
                updateReadUi();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Subresource and subframe errors are ignored; only the main document shows the
                // error view, and errorShown stops a second error from redrawing it.
                if (!req.isForMainFrame()) return;
                if (errorShown) return;
                cancelLoadWatchdog();
                hideLoading();
                showNetworkError(req.getUrl().toString());
                updateReadUi();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Cancelled before the error check so the watchdog cannot fire after any finish.
                cancelLoadWatchdog();
                hideLoading();
                // updateReadUi and stillShowing also require !errorShown, so this being true after
                // an error does not show the read button.
                finishedLoading = true;
                // Writes cookies such as the login session to persistent storage.
                CookieManager.getInstance().flush();
                // After an error nothing is injected and the article checks are skipped.
                if (errorShown) return;
                // On RUI pages, hide the page's own read-aloud controls; the app's
                // reader takes their place.
                if (isRuiContent(url)) {
                    view.evaluateJavascript("(function(){if(document.getElementById('nc-rui-native'))return;"
                        + "var s=document.createElement('style');s.id='nc-rui-native';"
                        + "s.textContent='#rui-inline-tools [data-tts],#rui-inline-tools .rt-tts-prefs,"
                        + "#rui-read-status,#rui-read-tip{display:none!important}';"
                        + "document.head.appendChild(s);})()", null);
                }
                // Also called from onProgressChanged past 30%, so both scripts run several times
                // per page; ids and window flags inside them keep reruns from adding styles or
                // listeners twice.
                injectPageChrome(view);
                // Remember the last page we were on (used to open on it next time)
                lastFinishedUrl = url;
                // last_path is stored only for URLs containing the site domain, without the
                // fragment and after SiteCache.stripLiveFlag, and onCreate reopens it on the next
                // launch.
                if (url != null && url.contains("chapel.example")) {
                    prefs.edit().putString("last_path", SiteCache.stripLiveFlag(url.split("#")[0])).apply();
                }
                // Is this an article page (body text, not a list of links)?
                final String urlF = url;
                // The result arrives as the text true or false; anything else, null included,
                // counts as not an article.
                view.evaluateJavascript(
                    "(function(){if(document.getElementById('ncs-works-hub'))return false;"
                    + "var c=document.querySelector('.articleContent');if(!c)return false;"
                    + "var t=(c.innerText||'').replace(/\\s/g,'');if(t.length<=30)return false;"
                    // links must not make up half of the text
                    + "var as=c.querySelectorAll('a[href]'),lt=0;"
                    + "for(var i=0;i<as.length;i++)lt+=(as[i].innerText||'').replace(/\\s/g,'').length;"
                    + "return lt*2<t.length;})()",
                    v -> {
                        // RUI pages always count as articles; other pages that are not
                        // articles may still offer book listening.
                        isArticle = isRuiContent(urlF) || "true".equals(v);
                        // Reset first; a BookListen found for a non-article URL turns it on so the
                        // read button still shows for offline book reading.
                        bookListenFallback = false;
                        if (!isArticle) {
                            SiteCache.BookListen b = siteCache != null
                                ? siteCache.resolveBookListen(urlF) : null;
                            bookListenFallback = b != null;
                        }
                        updateReadUi();
                        // Paragraphs are marked now, before reading starts, so a tap already
                        // reports a data-ncr index; the result is discarded here and collected
                        // again in onReadTapped.
                        if (isArticle) {
                            // Collect the paragraphs to read and mark each source block
                            // with data-ncr = its paragraph index.
                            view.evaluateJavascript(isRuiContent(urlF)
                                ? "(function(){var c=document.querySelector('#main,main');"
                                  + "var P=[];if(!c)return JSON.stringify({t:document.title,p:P});"
                                  + "var sel='.verse-list .body,.verse-hero,p,h2,h3,h4,h5,h6,li,blockquote,dd,dt';"
                                  + "var L=c.querySelectorAll(sel);"
                                  // innermost matching blocks only, outside page chrome
                                  + "for(var i=0;i<L.length;i++){var e=L[i];"
                                  + "if(e.querySelector(sel)||"
                                  + "e.closest('script,style,nav,button,select,.crumb,.draft-note,.verse-strip,.nav-prev-next,.rui-share-bar,.rui-share-actions,.rui-share-preview,.coverage-empty-note,.muted,.ncs-noread,#rui-inline-tools,#rui-tools'))continue;"
                                  + "if(!e.closest('.card.step,.verse-hero,.verse-list'))continue;"
                                  + "var n=e.cloneNode(true);"
                                  + "n.querySelectorAll('.meta,.badge,script,style,button,select').forEach(function(x){x.remove();});"
                                  + "var t=(n.textContent||'').replace(/\\s+/g,' ').trim();"
                                  + "if(!t)continue;e.setAttribute('data-ncr',String(P.length));P.push(t);}"
                                  + "return JSON.stringify({t:document.title,p:P,m:true});})()"
                                : "(function(){var c=document.querySelector('.articleContent');"
                                  + "if(!c)return JSON.stringify({t:'',p:[]});"
                                  // a works hub is a list of works, not an article
                                  + "if(document.getElementById('ncs-works-hub'))return JSON.stringify({t:'',p:[]});"
                                  // elements never read aloud
                                  + "var EX='script,style,noscript,input,button,select,textarea,iframe,form,.ncs-noread,#ncs-slot,#ncsr-bar,#ncsr-float,#nc-fs,#ncsw';"
                                  // lines made only of navigation words
                                  + "var NAV=/^(?:[\\u2039\\u203a\\u00ab\\u00bb<>\\s]|上一节|下一节|上一章|下一章|上一篇|下一篇|返回目录|回到目录|目录|返回)+$/;"
                                  // clear marks and play icons from an earlier pass
                                  + "var old=document.querySelectorAll('[data-ncr]');"
                                  + "for(var i=0;i<old.length;i++)old[i].removeAttribute('data-ncr');"
                                  + "var oi=document.querySelectorAll('.ncapp-play');"
                                  + "for(var i=0;i<oi.length;i++)oi[i].parentNode.removeChild(oi[i]);"
                                  + "function clean(t){return (t||'').replace(/[\\s\\u00a0\\u3000]+/g,' ').trim();}"
                                  + "function inl(e){var d=getComputedStyle(e).display;"
                                  + "return d==='inline'||d==='inline-block'||d==='contents'||d==='ruby';}"
                                  // nearest block-level ancestor of a text node
                                  + "function blockOf(n){var e=n.parentElement;"
                                  + "while(e&&e!==c){if(!inl(e))return e;e=e.parentElement;}return c;}"
                                  // blocks that are links, or dominated by links, are not body text
                                  + "function linkOnly(e){if(!e||e.nodeType!==1)return true;"
                                  + "var tag=e.tagName.toUpperCase();"
                                  + "if(tag==='A'&&e.hasAttribute('href'))return true;"
                                  + "var as=e.querySelectorAll('a[href]');if(!as.length)return false;"
                                  + "if(tag==='LI'||tag==='TD'||tag==='TH')return true;"
                                  + "var tx=clean(e.innerText||''),lt=0;"
                                  + "for(var i=0;i<as.length;i++)lt+=clean(as[i].innerText||'').length;"
                                  + "return lt*2>=tx.length;}"
                                  // group visible text nodes by their block
                                  + "var G=[],cur=null,"
                                  + "tw=document.createTreeWalker(c,NodeFilter.SHOW_TEXT,null),n;"
                                  + "while((n=tw.nextNode())){var v=n.nodeValue;"
                                  + "if(!v||!/\\S/.test(v))continue;"
                                  + "var pe=n.parentElement;"
                                  + "if(!pe||pe.closest(EX)||!pe.getClientRects().length)continue;"
                                  + "var b=blockOf(n);"
                                  + "if(b.closest&&b.closest(EX))continue;"
                                  + "if(linkOnly(b))continue;"
                                  + "if(cur&&cur.b===b)cur.t+=v;else{cur={b:b,t:v};G.push(cur);}}"
                                  + "var h=document.querySelector('#main_content h1, .box_css_content h1');"
                                  + "var title=h?clean(h.innerText):document.title;"
                                  // a block may hold several paragraphs, so indexes are appended
                                  + "var P=[];function mark(e,i){var o=e.getAttribute('data-ncr');"
                                  + "e.setAttribute('data-ncr',o?o+' '+i:String(i));}"
                                  + "for(var i=0;i<G.length;i++){"
                                  + "var tx=clean(G[i].t);"
                                  + "if(!tx||NAV.test(tx)||tx.length<2)continue;"
                                  + "mark(G[i].b,P.length);P.push(tx);}"
                                  + "return JSON.stringify({t:title,p:P,m:true});})()",
                                null);
                        }
                        // Offer to continue from the saved reading position.
                        maybePromptReadPosition(urlF);
                    });
                // Assistant entry: start the open retries once the first page is up.
                if (cozePending) { cozePending = false; startCozeOpenRetries(); }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // Progress drives the bar and the pill; past 30% the chrome and hooks are injected
            // early, before onPageFinished.
            @Override public void onProgressChanged(WebView view, int p) {
                progress.setProgress(p);
                if (p >= 100) hideLoading(); else showLoading();
                if (p > 30) injectPageChrome(view);
            }
        });

        // Reader.get supplies the reader this activity listens to; onDestroy removes the listener
        // again.
        reader = Reader.get(this);
        reader.addListener(this);

        // Open the launch URL, else the last page we were on, else the home page.
        String startUrl = getIntent().getStringExtra(EXTRA_URL);
        // An untrusted launch URL is dropped and the saved page or home is used instead.
        if (startUrl != null && !trustedUrl(startUrl)) startUrl = null;
        if (startUrl == null) {
            startUrl = prefs.getString("last_path", null);
            if (startUrl == null || !startUrl.startsWith("https://")) startUrl = Site.HOME;
        }

        assistEntry = getIntent().getBooleanExtra(EXTRA_ASSISTANT, false);
        cozeEntry = getIntent().getBooleanExtra(EXTRA_COZE, false);
        // Either entry mode starts the open retries after the first page, unless an offline check
        // below clears this.
        cozePending = cozeEntry || assistEntry; // start the open retries once page 1 is up
        if (assistEntry) {
            // Both entry modes title the bar the same way restoreTitle does.
            titleView.setText("瑞学助手");
            // Offline: explain up front that the assistant needs the network.
            if (!isOnline()) {
                // Offline, no retries are started and only the explanation dialog shows; the page
                // still loads.
                cozePending = false;
                BigDialog.show(this,
                        "瑞学助手需要联网",
                        "现在没有网络，暂时打不开瑞学助手。\n请连上网络后再点一次。",
                        new BigDialog.Btn("知道了", true, null));
            }
        }
        if (cozeEntry) {
            titleView.setText("瑞学助手");
            // For this entry, offline means no landscape switch and no desktop agent; pages and
            // reading still work.
            if (!isOnline()) {
                // No network: the assistant can't open.
                cozePending = false;
                BigDialog.show(this,
                        "瑞学助手需要联网",
                        "现在没有网络，暂时打不开瑞学助手。\n您仍可浏览已下载的页面，也能朗读。",
                        new BigDialog.Btn("知道了", true, null));
            } else {
                // Online: show the assistant in landscape with a desktop user agent.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                // The desktop agent is set on the settings and copied into ua so Site.checkLogin
                // matches what the WebView sends.
                WebSettings ws = web.getSettings();
                ws.setUseWideViewPort(true);
                ws.setLoadWithOverviewMode(true);
                ws.setUserAgentString(COZE_DESKTOP_UA + Site.UA_MARKER);
                ua = COZE_DESKTOP_UA + Site.UA_MARKER;
            }
        }

        // A restored WebView state is used instead of loading the start URL; the settings above
        // still apply to it.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        } else {
            web.loadUrl(startUrl);
        }

        // When online: check for app updates and sync content in the background.
        if (isOnline()) {
            // Update check and content sync start only when isOnline reports a connection; the
            // sync callback ignores its result.
            UpdateChecker.maybeCheck(this, false);
            ContentSync.runAsync(this, false, r -> {});
        }
    }

  /** 当前显示的是否是可朗读的文章。 */
  private boolean isArticle = false;
  /** 按离线书目朗读的回退模式。 */
  private boolean bookListenFallback = false;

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
    // Compares everything before the first '#': "p?a=1#x" equals "p?a=1#y", but "p?a=1" differs
    // from "p?a=2". A null on either side gives false, so two nulls do not match and onPageStarted
    // resets the position when lastPosUrl is null.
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
    // The chrome script runs before the hooks on each call.
    if (v == null) return;
    v.evaluateJavascript(hideChromeJs(), null);
    v.evaluateJavascript(jsAppHooks(), null);
  }

  /** 本页 WebView 专属令牌，页面脚本每次调用桥都要带上。 */
  private String ensureBridgeToken() {
    // Created once per activity instance and reused for every injection.
    if (bridgeToken == null) bridgeToken = UUID.randomUUID().toString();
    return bridgeToken;
  }

  /**
   * 分享覆盖、图片分享、段落点击、滚动上报、令牌更新。
   */
  private String jsAppHooks() {
    // JSONObject.quote produces a quoted literal that JavaScript also parses; it is passed as tok
    // at the end.
    String t = JSONObject.quote(ensureBridgeToken());
    StringBuilder sb = new StringBuilder();
    sb.append("(function(tok){");
    // 只给顶层文档挂桥。
    sb.append("if(window!==window.top||!window.NCApp)return;");
    // On a second injection into the same document only the token in box changes and the function
    // returns, so no listener is added twice.
    sb.append("if(window.__ncRetok){window.__ncRetok(tok);return;}");
    sb.append("var box={v:tok};window.__ncRetok=function(t){box.v=t;};");
    sb.append("function tkn(){return box.v;}");
    // 图片分享失败后，紧接着的那次纯文字分享会被拒绝，不退回只发文字。
    sb.append("var blockTextFor='',waits={};");
    // settleShare calls this with a share id. Success resolves the waiting promise; failure
    // rejects it and sets blockTextFor, cleared after two microtask hops, so only a text-only
    // share started while that rejection is being handled is refused.
    sb.append("window.__ncShareDone=function(id,ok,msg){var w=waits[id];if(!w)return;delete waits[id];if(ok){w.resolve();return;}blockTextFor=id;w.reject(new Error(msg||'share failed'));Promise.resolve().then(function(){Promise.resolve().then(function(){if(blockTextFor===id)blockTextFor='';});});};");
    sb.append("function meta(n){var m=document.querySelector('meta[property=\"'+n+'\"],meta[name=\"'+n+'\"]');return m?(m.getAttribute('content')||'').trim():'';}");
    // card prefers ncShareCardCompute, then ncShareCard, then meta tags and the title; a throwing
    // page function is ignored and treated as no card.
    sb.append("function card(){var c=null;try{c=window.ncShareCardCompute?window.ncShareCardCompute():window.ncShareCard;}catch(e){}c=c||{};");
    sb.append("var t=c.title||meta('og:title')||document.title||'汉语新教会';var d=c.desc||meta('og:description')||meta('description')||'';");
    sb.append("function cl(x){return String(x||'').replace(/\\u25B6/g,'').replace(/\\s+/g,' ').trim();}");
    sb.append("var img=c.image||meta('og:image')||'';return {title:cl(t),desc:cl(d),url:location.href.split('#')[0],image:img};}");
    sb.append("window.__ncShareCard=card;");
    // go sends a text-only share; fields supplied by the page win over card values.
    sb.append("function go(d){var c=card();d=d||{};NCApp.share(d.title||c.title,d.text||c.desc,d.url||c.url,tkn());}");
    // 取当前可见预览图的 src。
    sb.append("function previewSrc(){var box=document.querySelector('.rui-share-preview');if(!box)return '';var hidden=box.hidden||box.getAttribute('hidden')!=null||(box.style&&box.style.display==='none');if(hidden)return '';var img=box.querySelector('img');if(!img)return '';return img.currentSrc||img.src||'';}");
    sb.append("function shareWithImage(d,id){d=d||{};var src=previewSrc();var c=card();var title=d.title||c.title,text=d.text||c.desc,url=d.url||c.url||location.href.split('#')[0];id=id||'';");
    // 有预览图：交给原生分享图片。
    sb.append("if(src){NCApp.shareImage(src,title,text,url,tkn(),id);return;}");
    // 页面传了图片文件：读成 data URL 交给原生；读不到就明示失败。
    sb.append("if(d.files&&d.files.length){var f=d.files[0];if(f&&f.type&&String(f.type).indexOf('image/')===0){var r=new FileReader();r.onload=function(){NCApp.shareImage(String(r.result),title,text,url,tkn(),id);};r.onerror=function(){NCApp.shareImageFailed('无法读取要分享的图片，未改为只发文字',tkn(),id);};r.readAsDataURL(f);return;}NCApp.shareImageFailed('这次分享没有可用的图片，未改为只发文字',tkn(),id);return;}");
    // Reached with no preview and no files, as from the share button; it sends text, and a
    // non-empty id is resolved as success.
    sb.append("go(d);if(id&&window.__ncShareDone)window.__ncShareDone(id,true,'');}");
    // 覆盖 navigator.share，图片分享的 Promise 在原生回调后才结束。
    sb.append("var sh=function(d){return new Promise(function(resolve,reject){d=d||{};var wantFiles=!!(d.files&&d.files.length);if(!wantFiles&&blockTextFor){blockTextFor='';reject(new Error('image share failed; not falling back to text'));return;}var id='s'+Date.now()+Math.random();waits[id]={resolve:resolve,reject:reject};if(wantFiles){shareWithImage(d,id);return;}delete waits[id];go(d);resolve();});};");
    // defineProperty is tried first because navigator.share may not be writable; plain assignment
    // is the fallback, and if both fail the page keeps its own share.
    sb.append("try{Object.defineProperty(navigator,'share',{configurable:true,value:sh});}catch(e){try{navigator.share=sh;}catch(e2){}}");
    // canShare reports true for any data, so pages offer sharing even when the WebView has none of
    // its own.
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
    // Closes the function expression and calls it with the quoted token.
    sb.append("})(").append(t).append(")");
    return sb.toString();
  }

  /** 按保存的字号档设置文字缩放。 */
  private void applyFont() { web.getSettings().setTextZoom(ZOOMS[prefs.getInt("zoom", 0)]); }

  /**
   * The index wraps over the three ZOOMS: 0 to 1, 1 to 2, 2 to 0. The title shows the new size
   * name in gold for 2.5 s; restoreTitle is removed first, so rapid taps restart the wait instead
   * of reverting early.
   */
  private void cycleFont() {
    int next = (prefs.getInt("zoom", 0) + 1) % ZOOMS.length;
    prefs.edit().putInt("zoom", next).apply();
    applyFont();
    // 借标题栏短暂提示（2.5s 回到正常标题）
    titleView.removeCallbacks(restoreTitle);
    titleView.setText(ZOOM_NAMES[next]);
    titleView.setTextColor(0xFFC4A35A);
    titleView.postDelayed(restoreTitle, 2500);
  }

  /**
   * Reads the intent extras rather than the fields, so it restores the same title onCreate set for
   * either entry mode, and resets the colour to white.
   */
  private final Runnable restoreTitle = () -> {
    // 助手入口显示“瑞学助手”，其他入口标题留空。
    boolean asst = getIntent().getBooleanExtra(EXTRA_COZE, false)
        || getIntent().getBooleanExtra(EXTRA_ASSISTANT, false);
    titleView.setText(asst ? "瑞学助手" : "");
    titleView.setTextColor(0xFFFFFFFF);
  };

  /** 朗读是否绑在当前页。 */
  private boolean readingThisPage() {
    // Reading belongs to this page only when the reader is not IDLE and its URL matches the page
    // apart from the fragment.
    return reader.state() != Reader.State.IDLE && sameUrl(reader.url(), pageUrl());
  }

  /**
   * Every state change refreshes the bar; on IDLE, jsHighlight(-1) also removes any paragraph
   * highlight.
   */
  @Override public void onReaderState(Reader.State s, String u) {
    updateReadUi();
    // 读完或停止时清掉段落高亮
    if (s == Reader.State.IDLE && web != null) web.evaluateJavascript(jsHighlight(-1), null);
  }

  /**
   * Paragraph events carry the reader's URL and are applied only while that page is on screen.
   */
  @Override public void onParagraph(int index, String url) {
    if (web != null && sameUrl(url, pageUrl())) web.evaluateJavascript(jsHighlight(index), null);
  }

  /**
   * The read bar and the read button exclude each other: the bar while this page is being read,
   * otherwise the button when the page is readable, finished and free of errors.
   */
  private void updateReadUi() {
    boolean mine = readingThisPage();
    readBar.setVisibility(mine ? View.VISIBLE : View.GONE);
    readBtn.setVisibility(!mine && (isArticle || bookListenFallback)
        && finishedLoading && !errorShown ? View.VISIBLE : View.GONE);
    if (mine) pauseBtn.setText(reader.state() == Reader.State.PLAYING ? "⏸ 暂停" : "▶ 继续");
    // The speed label is refreshed on every call, whether or not the bar is showing.
    speedBtn.setText("速度\n" + Reader.RATE_NAMES[reader.rateIndex()]);
  }

  /** Whether url is still the page shown, finished loading and without error. */
  private boolean stillShowing(String url) {
    // Asynchronous callbacks use this to drop results after the user has moved on or an error has
    // appeared.
    return sameUrl(url, pageUrl()) && finishedLoading && !errorShown;
  }

  /** 点了朗读（para 为起读段下标，负数表示未指定）。 */
  void onReadTapped(int para) {
    // Disabled until a callback below re-enables it, so a second tap cannot start a parallel
    // check. On the non-RUI path it is re-enabled once the login check answers, before the reader
    // is ready.
    readBtn.setEnabled(false);
    // Requests POST_NOTIFICATIONS at most once, on API 33 and later.
    askNotificationPermission();
    String url = pageUrl();
    // RUI verse pages skip the login check and are read with the RUI paragraph script.
    if (isRuiContent(url)) {
      reader.whenReady(() -> {
        readBtn.setEnabled(true);
        // The page may have changed while the engine was starting, so nothing is collected unless
        // url is still shown.
        if (stillShowing(url)) {
          // Without a Chinese voice the no-voice dialog replaces reading.
          if (!reader.hasChinese()) {
            showNoVoice();
            return;
          }
          // Re-marks the blocks, so indexes match the list handed to the reader even if the page
          // changed after onPageFinished.
          web.evaluateJavascript("(function(){var c=document.querySelector('#main,main');var P=[];if(!c)return JSON.stringify({t:document.title,p:P});var sel='.verse-list .body,.verse-hero,p,h2,h3,h4,h5,h6,li,blockquote,dd,dt';var L=c.querySelectorAll(sel);for(var i=0;i<L.length;i++){var e=L[i];if(e.querySelector(sel)||e.closest('script,style,nav,button,select,.crumb,.draft-note,.verse-strip,.nav-prev-next,.rui-share-bar,.rui-share-actions,.rui-share-preview,.coverage-empty-note,.muted,.ncs-noread,#rui-inline-tools,#rui-tools'))continue;if(!e.closest('.card.step,.verse-hero,.verse-list'))continue;var n=e.cloneNode(true);n.querySelectorAll('.meta,.badge,script,style,button,select').forEach(function(x){x.remove();});var t=(n.textContent||'').replace(/\\s+/g,' ').trim();if(!t)continue;e.setAttribute('data-ncr',String(P.length));P.push(t);}return JSON.stringify({t:document.title,p:P,m:true});})()",
              json -> {
                // 回调到达前页面可能已换走
                if (stillShowing(url)) {
                  startFromJs(json, para);
                }
              });
        }
      });
      return;
    }
    // Login state is checked with the same user agent the WebView sends.
    Site.checkLogin(ua, state -> {
      readBtn.setEnabled(true);
      SiteCache cache = siteCache;
      // 只在联网、且正文不是来自缓存时才要求登录
      if ((cache == null || !cache.lastMainFromCache) && isOnline() && !bookListenFallback) {
        if (state == Site.LoginState.LOGGED_OUT) {
          showLoginGate();
          return;
        }
        // UNKNOWN blocks reading with a network message instead of treating the user as logged in.
        if (state == Site.LoginState.UNKNOWN) {
          BigDialog.show(this, "网络不太好",
              "暂时无法确认登录状态，请检查网络后再试。",
              new BigDialog.Btn("知道了", true, null));
          return;
        }
      }
      reader.whenReady(() -> {
        // As on RUI pages: the page may have changed or failed while waiting.
        if (!stillShowing(url)) return;
        if (!reader.hasChinese()) {
          showNoVoice();
          return;
        }
        // In book fallback the paragraphs come from the offline cache, not from the page.
        if (bookListenFallback) {
          startFromOfflineBook(para);
          return;
        }
        // Clears earlier data-ncr marks and re-marks, so the indexes sent by tapPara match the
        // list passed to the reader.
        web.evaluateJavascript("(function(){var c=document.querySelector('.articleContent');if(!c)return JSON.stringify({t:'',p:[]});if(document.getElementById('ncs-works-hub'))return JSON.stringify({t:'',p:[]});var EX='script,style,noscript,input,button,select,textarea,iframe,form,.ncs-noread,#ncs-slot,#ncsr-bar,#ncsr-float,#nc-fs,#ncsw';var NAV=/^(?:[\\u2039\\u203a\\u00ab\\u00bb<>\\s]|\u4e0a\u4e00\u8282|\u4e0b\u4e00\u8282|\u4e0a\u4e00\u7ae0|\u4e0b\u4e00\u7ae0|\u4e0a\u4e00\u7bc7|\u4e0b\u4e00\u7bc7|\u8fd4\u56de\u76ee\u5f55|\u56de\u5230\u76ee\u5f55|\u76ee\u5f55|\u8fd4\u56de)+$/;var old=document.querySelectorAll('[data-ncr]');for(var i=0;i<old.length;i++)old[i].removeAttribute('data-ncr');var oi=document.querySelectorAll('.ncapp-play');for(var i=0;i<oi.length;i++)oi[i].parentNode.removeChild(oi[i]);function clean(t){return (t||'').replace(/[\\s\\u00a0\\u3000]+/g,' ').trim();}function inl(e){var d=getComputedStyle(e).display;return d==='inline'||d==='inline-block'||d==='contents'||d==='ruby';}function blockOf(n){var e=n.parentElement;while(e&&e!==c){if(!inl(e))return e;e=e.parentElement;}return c;}function linkOnly(e){if(!e||e.nodeType!==1)return true;var tag=e.tagName.toUpperCase();if(tag==='A'&&e.hasAttribute('href'))return true;var as=e.querySelectorAll('a[href]');if(!as.length)return false;if(tag==='LI'||tag==='TD'||tag==='TH')return true;var tx=clean(e.innerText||''),lt=0;for(var i=0;i<as.length;i++)lt+=clean(as[i].innerText||'').length;return lt*2>=tx.length;}var G=[],cur=null,tw=document.createTreeWalker(c,NodeFilter.SHOW_TEXT,null),n;while((n=tw.nextNode())){var v=n.nodeValue;if(!v||!/\\S/.test(v))continue;var pe=n.parentElement;if(!pe||pe.closest(EX)||!pe.getClientRects().length)continue;var b=blockOf(n);if(b.closest&&b.closest(EX))continue;if(linkOnly(b))continue;if(cur&&cur.b===b)cur.t+=v;else{cur={b:b,t:v};G.push(cur);}}var h=document.querySelector('#main_content h1, .box_css_content h1');var title=h?clean(h.innerText):document.title;var P=[];function mark(e,i){var o=e.getAttribute('data-ncr');e.setAttribute('data-ncr',o?o+' '+i:String(i));}for(var i=0;i<G.length;i++){var tx=clean(G[i].t);if(!tx||NAV.test(tx)||tx.length<2)continue;mark(G[i].b,P.length);P.push(tx);}return JSON.stringify({t:title,p:P,m:true});})()",
            json -> { if (stillShowing(url)) startFromJs(json, para); });
      });
    });
  }

  /** 解析页面脚本回报的 {t:标题, p:[段落]} 并开始朗读；取不到段落时改试离线书。 */
  private void startFromJs(String raw, int para) {
    // A null result makes the JSONObject constructor throw; the catch leaves paras empty, which
    // leads to the offline book attempt.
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
    // With no paragraphs the offline book is tried first, then the nothing-to-read dialog.
    if (paras.isEmpty()) {
      if (tryStartOfflineBook(para)) return;
      BigDialog.show(this, "本页没有可朗读的文字", null,
          new BigDialog.Btn("知道了", true, null));
      return;
    }
    // pageUrl is read at callback time; the callers have just checked it with stillShowing.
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
    // Looks the book up by pageUrl, or by lastFinishedUrl when the WebView has none; false also
    // covers a book with no cached paragraphs.
    if (siteCache == null) return false;
    String url = pageUrl();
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
    // A paragraph inside the list starts there without asking; -1 or an out-of-range index falls
    // through to the saved position.
    if (para >= 0 && para < paras.size()) {
      reader.start(url, pageTitle, paras, para);
      showTapTipOnce();
      return;
    }
    int saved = reader.savedPosition(url);
    // Only a saved index past the first paragraph and inside the list prompts: saved=4 with 10
    // paragraphs asks about paragraph 5 of 10, while saved=0 or 12 starts from the beginning.
    if (saved > 0 && saved < paras.size()) {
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

  private void showTapTipOnce() {
    // The flag is written before the dialog shows, so the tip appears once for this preferences
    // file even if dismissed at once.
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
    // Ignored unless this page is being read; the jump uses the reader's own URL, and singlePage
    // is not consulted.
    if (!readingThisPage()) return;
    reader.jumpTo(reader.url(), index);
  }

  // ===== 来源校验 =====

  private boolean authorizedBridge(String token) {
    // Both the token and the page origin must pass; ensureBridgeToken is never null here, so a
    // missing token from the page fails the equals check.
    return ensureBridgeToken().equals(token) && trustedUrl(originUrl());
  }

  /** 当前最可靠的来源页；优先实时页面 URL。 */
  private String originUrl() {
    // Order: the live URL unless empty or about:blank, then the committed URL, the finished URL
    // and the launch extra; null when none exist.
    String live = pageUrl();
    if (live != null && !live.isEmpty() && !"about:blank".equals(live)) return live;
    if (lastCommittedUrl != null && !lastCommittedUrl.isEmpty()) return lastCommittedUrl;
    if (lastFinishedUrl != null && !lastFinishedUrl.isEmpty()) return lastFinishedUrl;
    Intent i = getIntent();
    return i == null ? null : i.getStringExtra(EXTRA_URL);
  }

  /**
   * 优先按实时页面判断；实时页面为空或 about:blank 时，再看目标地址与来源页。
   */
  private boolean trustedForJavaHelper(String target) {
    // A real live page decides alone; the target and origin count only when the live URL is empty
    // or about:blank.
    String live = pageUrl();
    if (live != null && !live.isEmpty() && !"about:blank".equals(live)) {
      return trustedUrl(live);
    }
    if (trustedUrl(target)) return true;
    return trustedUrl(originUrl());
  }

  private boolean trustedPage() {
    return trustedUrl(pageUrl());
  }

  /**
   * Exact match of three host names after lowercasing; any other subdomain fails.
   */
  static boolean trustedHost(String host) {
    if (host == null) return false;
    String h = host.toLowerCase(java.util.Locale.ROOT);
    return h.equals("chapel.example") || h.equals("www.chapel.example") || h.equals("m.chapel.example");
  }

  /**
   * Only https passes, so an http page on the site fails. The site's hosts pass on any path; the
   * CDN host passes only below /user/site00000/.
   */
  static boolean trustedUrl(String url) {
    if (url == null) return false;
    Uri u;
    try { u = Uri.parse(url); } catch (Exception e) { return false; }
    String scheme = u.getScheme();
    if (scheme == null || !"https".equalsIgnoreCase(scheme)) return false;
    String h = u.getHost();
    if (h == null) return false;
    String nh = h.toLowerCase(java.util.Locale.ROOT);
    if (trustedHost(nh)) return true;
    if (nh.equals("f.cdn.zhuolaoshi.cn")) {
      String p = u.getPath();
      return p != null && p.startsWith("/user/site00000/");
    }
    return false;
  }

  // ===== 分享 =====

  /** 纯文本分享内容：标题、摘要（最多 120 字）与链接。 */
  static String shareBody(String title, String desc, String url) {
    // ▶ is removed and both parts trimmed; an empty title becomes the default, a description equal
    // to the title is dropped, and one over 120 characters is cut to 120 plus an ellipsis, so 121
    // characters become 120 and "…".
    String t = title == null ? "" : title.replace("▶", "").trim();
    String d = desc == null ? "" : desc.replace("▶", "").trim();
    if (t.isEmpty()) t = "示例网站";
    StringBuilder sb = new StringBuilder().append(t);
    if (!d.isEmpty() && !d.equals(t)) {
      sb.append("\n").append(d.length() > 120 ? d.substring(0, 120) + "…" : d);
    }
    if (url != null && !url.isEmpty()) sb.append("\n").append(url);
    return sb.toString();
  }

  /** 系统分享面板分享纯文本。 */
  void shareText(String title, String desc, String url) {
    // A missing or non-http(s) url is replaced by the WebView's current URL.
    final String finalUrl = (url == null || url.isEmpty()
        || !(url.startsWith("https://") || url.startsWith("http://"))) ? pageUrl() : url;
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT,
            (title == null || title.isEmpty()) ? "示例网站" : title)
        .putExtra(Intent.EXTRA_TEXT, shareBody(title, desc, finalUrl));
    startActivity(Intent.createChooser(send, "分享给朋友"));
  }

  private void shareCurrentPage() {
    // With an error on screen or no page, the home page text is shared instead.
    if (errorShown || web.getUrl() == null) {
      shareText("示例网站", "", Site.HOME);
      return;
    }
    // 取当前页标题、描述与分享地址
    web.evaluateJavascript(
        "JSON.stringify(window.__ncShareCard?window.__ncShareCard():"
        + "{title:document.title,desc:'',url:location.href.split('#')[0]})",
        r -> {
          // The WebView title and URL are the defaults when the JSON is unreadable or lacks a
          // field.
          String t = web.getTitle(), d = "";
          String fallback = web.getUrl(), u = fallback;
          try {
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
    // The dialog is built only after the engine is ready, so the voice list is current.
    reader.whenReady(() -> {
      List<Reader.VoiceItem> vs = reader.chineseVoices();
      List<BigDialog.Btn> btns = new ArrayList<>();
      String cur = reader.voiceName();
      // Voices are listed only when there is more than one Chinese voice; if the current name is
      // not among them, the first entry is marked selected.
      if (vs.size() > 1) {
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
      // The toggle actions read the reader's values at tap time, not the ones captured here for
      // the labels.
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
    // Below API 33 there is no runtime notification permission to ask for.
    if (Build.VERSION.SDK_INT < 33) return;
    if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
    // The flag is set before requesting, so a denial is not asked again.
    if (prefs.getBoolean("asked_notif", false)) return;
    prefs.edit().putBoolean("asked_notif", true).apply();
    requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 7);
  }

  // ===== JS 与弹窗 =====
  /** evaluateJavascript 约定：回调为 JSON 语法字符串；安全解码后再 JSON.parse */
  private static String decodeJsString(String raw) {
    // evaluateJavascript returns JSON text: "null" for null or undefined, a quoted string for
    // strings. JsonReader unwraps the quotes and escapes; a number comes back as its text, and
    // other values or malformed input give null.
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
        new BigDialog.Btn("去登录", true, () -> web.loadUrl(Site.LOGIN)),
        new BigDialog.Btn("注册", false, () -> web.loadUrl(Site.REGISTER)),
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

  /**
   * Tries each action in order and stops at the first that starts; if every one throws, nothing
   * happens.
   */
  private void openTtsSettings() {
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
  static boolean shouldDelayTapNav(boolean committed, boolean hasGesture, boolean redirect,
      String httpMethod, String url, String committedOrigin) {
    // Delays only main-frame GET requests with a gesture that are not redirects. Example: a tap
    // from /list to /article/1 gives true; a tap to /login/x, to a URL containing nclive=1, to the
    // home address, or to /list#top from /list gives false. A null method counts as GET, and a
    // non-http(s) scheme gives false.
    if (!committed || !hasGesture || redirect || url == null) return false;
    if (httpMethod != null && !"GET".equalsIgnoreCase(httpMethod)) return false;
    Uri u = Uri.parse(url);
    String scheme = u.getScheme();
    if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
    if (url.contains("nclive=1")) return false;
    if (isAssistantHomeUrl(url)) return false;
    List<String> seg = u.getPathSegments();
    // Only the first path segment is compared, lowercased, so /Donate/x matches donate.
    String path0 = seg == null || seg.isEmpty() ? "" : seg.get(0).toLowerCase(Locale.ROOT);
    if ("login".equals(path0) || "userreg".equals(path0)
        || "m".equals(path0) || "donate".equals(path0) || "webadmin".equals(path0)
        || "inc".equals(path0)) return false;
    // Comparing without fragments lets same-document anchor jumps load at once.
    if (committedOrigin != null && stripHash(committedOrigin).equals(stripHash(url))) return false;
    return true;
  }

  /** 纯判定（可单测）：按原始 URL 判定是否为站点主页（收听入口 nclive=1 除外）。 */
  static boolean isAssistantHomeUrl(String url) {
    // True only for http or https on the two site root hosts with an empty or "/" path. nclive=1
    // anywhere in the URL, the fragment included, excludes it; other queries do not, so "/?a=1"
    // still counts.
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
    if (!"www.chapel.example".equals(hl) && !"chapel.example".equals(hl)) return false;
    String p = u.getPath();
    if (p != null && !p.isEmpty() && !"/".equals(p)) return false;
    // 收听入口 nclive=1 不算主页
    String q = u.getQuery();
    if (q != null && q.contains("nclive=1")) return false;
    if (url.contains("nclive=1")) return false;
    return true;
  }

    /**
     * Bound to the main looper, so the watchdog, delayed navigation and assistant retries run on
     * the UI thread alongside the WebView callbacks.
     */
    private final Handler loadHandler = new Handler(Looper.getMainLooper());

    /**
     * hasGesture defaults to true and isRedirect to false when the call throws.
     */
    private static boolean shouldDelayTapNav(WebResourceRequest r, String committedOrigin) {
        boolean g = true;
        try { g = r.hasGesture(); } catch (Throwable ignored) {}
        boolean rd = false;
        try { rd = r.isRedirect(); } catch (Throwable ignored) {}
        return shouldDelayTapNav(r.isForMainFrame(), g, rd, r.getMethod(),
                r.getUrl().toString(), committedOrigin);
    }

    private static String stripHash(String u) {
        int i = u.indexOf('#');
        return i < 0 ? u : u.substring(0, i);
    }

    /**
     * A repeat of the pending target keeps the running timer; a different target cancels it and
     * starts a new delay.
     */
    private void scheduleTapNav(final WebView view, final String to) {
        if (to.equals(pendingTapNav)) return;
        cancelPendingTapNav();
        pendingTapNav = to;
        // The source page is captured now, for persistLeaving and the Referer when the load fires.
        final String from = view.getUrl();
        pendingTapRun = () -> {
            pendingTapRun = null;
            pendingTapNav = null;
            // Dropped if the activity is finishing or the WebView was destroyed or replaced
            // meanwhile.
            if (isFinishing() || web == null || view != web) return;
            // Persisted again with the latest reported position, which may have changed during the
            // delay.
            persistLeaving(from);
            Map<String, String> hdr = new HashMap<>();
            // A Referer is sent only when the source page was http(s).
            if (from != null
                    && (from.startsWith("http://") || from.startsWith("https://"))) {
                hdr.put("Referer", from);
            }
            view.loadUrl(to, hdr);
        };
        loadHandler.postDelayed(pendingTapRun, TAP_NAV_DELAY_MS);
    }

    private void cancelPendingTapNav() {
        if (pendingTapRun != null) loadHandler.removeCallbacks(pendingTapRun);
        pendingTapRun = null;
        pendingTapNav = null;
    }

    /**
     * A zero progress is bumped to 8 so the bar shows before the first progress callback.
     */
    private void showLoading() {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
            if (progress.getProgress() == 0) progress.setProgress(8);
        }
        if (loadingPill != null) {
            loadingPill.setText("正在打开…");
            loadingPill.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both indicators; the null checks cover calls made before the views exist.
     */
    private void hideLoading() {
        if (progress != null) progress.setVisibility(View.GONE);
        if (loadingPill != null) loadingPill.setVisibility(View.GONE);
    }

    /**
     * Changes the text only while the pill is visible and the page is still loading without error.
     */
    private void showSlowTip() {
        if (!finishedLoading && !errorShown
                && loadingPill != null && loadingPill.getVisibility() == View.VISIBLE) {
            loadingPill.setText("网站较慢，请稍候");
        }
    }

    /**
     * Cancels first so only one slow tip and one watchdog are ever pending.
     */
    private void armLoadWatchdog() {
        cancelLoadWatchdog();
        loadHandler.postDelayed(slowTipRunnable, SLOW_TIP_MS);
        loadHandler.postDelayed(loadWatchdog, LOAD_TIMEOUT_MS);
    }

    private void cancelLoadWatchdog() {
        loadHandler.removeCallbacks(loadWatchdog);
        loadHandler.removeCallbacks(slowTipRunnable);
    }

    /**
     * Does nothing when the load has finished or already failed.
     */
    private void onLoadTimedOut() {
        if (finishedLoading || errorShown) return;
        String target = pageUrl();
        // Retry target falls back to the failed URL, then to the home page.
        if (target == null) target = failedUrl != null ? failedUrl : Site.HOME;
        hideLoading();
        // A failing stopLoading is ignored; the timeout view is shown anyway.
        try { web.stopLoading(); } catch (Exception ignored) {}
        showTimeoutError(target);
        updateReadUi();
    }

    /**
     * Clears finishedLoading and records the URL for retry before showing the view.
     */
    private void showNetworkError(String url) {
        errorShown = true;
        finishedLoading = false;
        failedUrl = url;
        if (errorTitle != null) errorTitle.setText("网络连接不上");
        if (errorMsg != null) {
            errorMsg.setText("请检查手机是否已连上网络\n（无线网 Wi-Fi 或 手机流量）\n然后点下面的「重试」");
        }
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Same state changes as the network error, with timeout wording.
     */
    private void showTimeoutError(String url) {
        errorShown = true;
        finishedLoading = false;
        failedUrl = url;
        if (errorTitle != null) errorTitle.setText("打开太久了");
        if (errorMsg != null) {
            errorMsg.setText("网站现在比较慢，请再试一次。\n点「重试」继续等待打开。\n也可以先回到首页。");
        }
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the error so the next onPageStarted and onPageFinished proceed normally, then reloads
     * the failed URL, else the current page, else home.
     */
    private void retry() {
        cancelLoadWatchdog();
        errorView.setVisibility(View.GONE);
        errorShown = false;
        String u = failedUrl != null ? failedUrl : pageUrl();
        if (u == null) u = Site.HOME;
        // The page on screen is persisted before reloading.
        persistLeaving(pageUrl());
        showLoading();
        web.loadUrl(u);
    }

    /**
     * With 500 ms between an answer and the next try, 40 tries take about 20 s plus script time.
     */
    private static final int COZE_OPEN_MAX_TRIES = 40;
    private static final int COZE_OPEN_STEP_MS = 500;

    /**
     * Resets the counter and flag; removing cozeOpenTick first prevents two chains of ticks
     * running at once.
     */
    private void startCozeOpenRetries() {
        cozeOpenFinished = false;
        cozeOpenAttempt = 0;
        loadHandler.removeCallbacks(cozeOpenTick);
        loadHandler.post(cozeOpenTick);
    }

    /**
     * Stops quietly after success, destruction or an error; at the limit it reports failure.
     */
    private void cozeOpenTick() {
        if (cozeOpenFinished || web == null || errorShown) return;
        if (cozeOpenAttempt >= COZE_OPEN_MAX_TRIES) {
            showCozeOpenFailed();
            return;
        }
        cozeOpenAttempt++;
        final int n = cozeOpenAttempt;
        // The assistant entry uses the ncOpenAsst script; the other can also click #nc-yd and then
        // returns 'click'.
        String js = assistEntry
                ? "(function(){try{if(typeof window.ncOpenAsst==='function'){window.ncOpenAsst();return 'ok';}"
                + "if(window.__ncCoze&&typeof window.__ncCoze.showChatBot==='function'){"
                + "window.__ncCoze.showChatBot();return 'ok';}"
                + "return 'wait';}catch(e){return 'wait';}})()"
                : "(function(){try{if(window.__ncCoze&&typeof window.__ncCoze.showChatBot==='function'){"
                + "window.__ncCoze.showChatBot();return 'ok';}"
                + "var b=document.getElementById('nc-yd');if(b){b.click();return 'click';}"
                + "return 'wait';}catch(e){return 'wait';}})()";
        web.evaluateJavascript(js, v -> {
            if (cozeOpenFinished) return;
            // The result arrives JSON-quoted, so quotes are removed before matching. 'wait', null
            // or anything else schedules the next tick until the nth callback reaches the limit.
            String s = v == null ? "" : v.replace("\"", "");
            if (s.contains("ok") || s.contains("click")) {
                cozeOpenFinished = true;
                loadHandler.removeCallbacks(cozeOpenTick);
            } else if (n >= COZE_OPEN_MAX_TRIES) {
                showCozeOpenFailed();
            } else {
                loadHandler.postDelayed(cozeOpenTick, COZE_OPEN_STEP_MS);
            }
        });
    }

    /**
     * cozeOpenFinished makes repeat calls do nothing, and pending ticks are removed.
     */
    private void showCozeOpenFailed() {
        if (cozeOpenFinished) return;
        cozeOpenFinished = true;
        loadHandler.removeCallbacks(cozeOpenTick);
        if (web == null) {
            BigDialog.show(this, "瑞学助手未能自动打开",
                    "请返回首页后横屏再试，或点页面上的浮动书本按钮。",
                    new BigDialog.Btn("知道了", true, null));
            return;
        }
        if (assistEntry) {
            BigDialog.show(this, "瑞学助手暂时打不开",
                    "网页还没准备好。\n请稍等片刻，点页面最下方的「瑞学助手」再试一次；\n仍不行请返回首页重试。",
                    new BigDialog.Btn("知道了", true, null));
            return;
        }
        // For the non-assistant entry, the viewport, host and readiness are probed, and the JSON
        // with quotes removed is appended to the dialog text.
        String probe = "(function(){try{return JSON.stringify({iw:window.innerWidth|0,h:window.innerHeight|0,"
                + "host:String(location.hostname||''),hasCoze:!!(window.__ncCoze&&window.__ncCoze.showChatBot),"
                + "hasFloat:!!document.getElementById('nc-yd')});}catch(e){return JSON.stringify({err:String(e)});}})()";
        web.evaluateJavascript(probe, p -> {
            String body = "未能打开对话窗。\n请确认已横屏；若有浮动书本按钮请点它。\n仍不行请返回首页重试。"
                    + "\n\n诊断（可截图发给我们）：\n" + (p == null ? "" : p.replace("\"", ""));
            BigDialog.show(this, "瑞学助手未能自动打开", body,
                    new BigDialog.Btn("知道了", true, null));
        });
    }

    /**
     * Stops reading, clears the error, then brings an existing HomeActivity forward with CLEAR_TOP
     * and SINGLE_TOP before finishing.
     */
    private void goHome() {
        reader.stop();
        errorView.setVisibility(View.GONE);
        errorShown = false;
        Intent i = new Intent(this, HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Order: a queued tap navigation is cancelled; else reading of this page stops; else the page
     * is persisted and history goes back, hiding the error view first if it was showing; else the
     * activity closes.
     */
    @Override
    public void onBackPressed() {
        if (pendingTapRun != null) {
            cancelPendingTapNav();
            hideLoading();
            return;
        }
        if (readingThisPage()) {
            reader.stop();
            return;
        }
        persistLeaving(pageUrl());
        if (errorView.getVisibility() == View.VISIBLE && web.canGoBack()) {
            errorView.setVisibility(View.GONE);
            errorShown = false;
            web.goBack();
            return;
        }
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    /**
     * Reader state may have changed while paused, so the bar is refreshed.
     */
    @Override protected void onResume() { super.onResume(); updateReadUi(); }

    private void toastFail(String m) { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }

    /**
     * The image buttons appear only with a payload; the text option and cancel are always offered.
     */
    private void showShareChoices(ShareImage.Payload payload,
                                  String title, String desc, String url) {
        ArrayList<BigDialog.Btn> btns = new ArrayList<>();
        if (payload != null) {
            btns.add(new BigDialog.Btn("保存分享卡到相册", true,
                    () -> savePayload(payload)));
            btns.add(new BigDialog.Btn("用图片分享", true,
                    () -> sharePayload(payload, title, desc, url)));
        }
        btns.add(new BigDialog.Btn("只分享文字和链接", false,
                () -> shareText(title, desc, url)));
        btns.add(new BigDialog.Btn("取消", false, null));
        String msg = payload != null
                ? "将保存或分享当前这一张分享卡。失败时不会改成只发文字却提示成功。"
                : "本页没有可用的分享卡图片，只能分享文字和链接。";
        BigDialog.show(this, "分享", msg, btns.toArray(new BigDialog.Btn[0]));
    }

    /**
     * Hands cons a payload or null; null leaves only the text options in showShareChoices.
     */
    private void collectShareImage(final Consumer<ShareImage.Payload> cons) {
        if (web == null) {
            cons.accept(null);
            return;
        }
        // Reports one of three kinds: a visible preview image, need-render when the page has
        // RuiShareCard.renderShareCard, or a remote image from the page's card; otherwise
        // {ok:false}.
        String js =
                "(function(){"
                + "function ok(o){return JSON.stringify(o);}"
                + "function fail(m){return ok({ok:false,error:m});}"
                + "var box=document.querySelector('.rui-share-preview');"
                + "if(box){var hidden=box.hidden||box.getAttribute('hidden')!=null"
                + "||(box.style&&box.style.display==='none');"
                + "var img=box.querySelector('img');var src=img&&(img.currentSrc||img.src)||'';"
                + "if(!hidden&&src){var a=box.querySelector('a[download]');"
                + "return ok({ok:true,kind:'preview',src:src,filename:(a&&a.download)||''});}}"
                + "if(window.RuiShareCard&&typeof window.RuiShareCard.renderShareCard==='function')"
                + "return ok({ok:true,kind:'need-render'});"
                + "var c=null;try{c=window.ncShareCardCompute?window.ncShareCardCompute():window.ncShareCard;}catch(e){}"
                + "c=c||{};"
                + "if(c.image)return ok({ok:true,kind:'remote',src:c.image,title:c.title||'',"
                + "desc:c.desc||'',url:c.url||location.href.split('#')[0]});"
                + "return fail('本页没有可用的分享卡图片');})()";
        web.evaluateJavascript(js, raw -> {
            try {
                JSONObject o = new JSONObject(decodeJsString(raw));
                if (!o.optBoolean("ok", false)) {
                    cons.accept(null);
                    return;
                }
                String kind = o.optString("kind", "");
                // Preview and remote images load through loadShareSrc, with the download name when
                // one was found.
                if ("preview".equals(kind) || "remote".equals(kind)) {
                    loadShareSrc(o.optString("src"), o.optString("filename", null), cons);
                    return;
                }
                // For need-render, cons is stored in shareCardConsumer; the render script answers
                // through NCApp.onShareCardReady and acceptRenderedShareCard completes it, so this
                // callback returns without calling cons.
                if ("need-render".equals(kind)) {
                    pendingRendered = () -> {};
                    // save callback for onShareCardReady
                    final Consumer<ShareImage.Payload>[] holder =
                            new Consumer[]{cons};
                    pendingRendered = () -> {};
                    shareCardConsumer = holder[0];
                    // The token is appended as the call argument, an empty string when none
                    // exists.
                    String call = "(function(tok){"
                            + "function send(o){try{NCApp.onShareCardReady(JSON.stringify(o),tok);}catch(e){}}"
                            + "if(!window.RuiShareCard||typeof RuiShareCard.renderShareCard!=='function')"
                            + "{send({ok:false,error:'本页没有生成分享卡的功能'});return;}"
                            + "var u;try{u=new URL(location.href);}catch(e){u=null;}"
                            + "var book=u&&u.searchParams.get('book')||'';"
                            + "var c=u&&parseInt(u.searchParams.get('c')||'0',10)||0;"
                            + "var v=u&&parseInt(u.searchParams.get('v')||'0',10)||0;"
                            + "var quote='';var refZh='';var card=document.querySelector('.rui-share-bar')?document.querySelector('.rui-share-bar').closest('.card'):null;"
                            + "if(!card){var ql=document.querySelector('.quote-line');if(ql)card=ql.closest('.card');}"
                            + "if(card){var q=card.querySelector('.quote-line,.share-copy');if(q)quote=(q.textContent||'').replace(/\\s+/g,' ').trim();}"
                            + "var rz=document.querySelector('.ref-zh');if(rz)refZh=(rz.textContent||'').replace(/\\s+/g,' ').trim();"
                            + "var vh=document.querySelector('.verse-hero');var verseText=vh?(vh.textContent||'').replace(/\\s+/g,' ').trim():'';"
                            + "if(!quote&&verseText)quote=verseText;"
                            + "if(!book&&!quote){send({ok:false,error:'当前没有可生成的分享卡内容'});return;}"
                            + "RuiShareCard.renderShareCard({quote:quote,refZh:refZh,verseText:verseText,"
                            + "book:book,c:c,v:v,aspect:'4:3'})"
                            + ".then(function(out){"
                            + "var data=out&&(out.dataUrl||out.dataURL)||'';"
                            + "if(!data){send({ok:false,error:'分享卡没有返回图片'});return;}"
                            + "send({ok:true,dataUrl:data,filename:out.filename||'',mime:out.mime||'',"
                            + "title:document.title,url:location.href.split('#')[0]});"
                            + "})"
                            + ".catch(function(e){"
                            + "send({ok:false,error:'分享卡生成失败：'+(e&&e.message||'未知错误')});"
                            + "});"
                            + "})(" + JSONObject.quote(bridgeToken != null ? bridgeToken : "")
                            + ")";
                    web.evaluateJavascript(call, null);
                    return;
                }
            } catch (Exception ignored) {}
            // Any other outcome, such as an unknown kind, bad JSON or an exception, gives null.
            cons.accept(null);
        });
    }

    /**
     * One Runnable instance shared by post, postDelayed and removeCallbacks, so cancellation
     * matches what was posted.
     */
    private final Runnable cozeOpenTick = this::cozeOpenTick;


    /**
     * With no page or an error on screen it opens the bookmarks list; otherwise it prompts with
     * the page title or Bookmarks.defaultName.
     */
    private void addOrOpenBookmark() {
        String cur = pageUrl();
        if (cur == null || errorShown) {
            startActivity(new Intent(this, BookmarksActivity.class));
            return;
        }
        String title = web.getTitle();
        BigDialog.prompt(this, "添加书签", "书签只保存在本机，不需要登录，也不会同步到网上。",
                title == null || title.trim().isEmpty() ? Bookmarks.defaultName(cur) : title,
                "保存书签", name -> {
                    Toast.makeText(this, Bookmarks.add(this, name, cur) != null ? "已保存到我的书签" : "书签没能保存",
                            Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Only image hits are checked. The src is embedded in a single-quoted literal with backslashes
     * escaped before quotes, and the script answers 'rui' only when it equals the preview image's
     * src.
     */
    private boolean onWebLongClick() {
        WebView.HitTestResult hit = web == null ? null : web.getHitTestResult();
        if (hit == null) return false;
        int type = hit.getType();
        if (type != WebView.HitTestResult.IMAGE_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            return false;
        }
        String src = hit.getExtra();
        if (src == null || src.isEmpty()) return false;
        // 只认分享卡预览里的那张图
        String js = "(function(src){src=String(src||'');var box=document.querySelector('.rui-share-preview');"
                + "if(box){var img=box.querySelector('img');if(img&&((img.currentSrc||'')===src||(img.src||'')===src))return 'rui';}"
                + "return '';})('" + src.replace("\\", "\\\\").replace("'", "\\'") + "')";
        web.evaluateJavascript(js, jsRaw -> {
            if ("rui".equals(decodeJsString(jsRaw))) onShareCardLongPress(src);
        });
        // false keeps the WebView's default long-press behaviour.
        return false;
    }

    private void maybePromptReadPosition(String url) {
        // Assistant entries never get the resume prompt.
        if (url == null || assistEntry || cozeEntry) return;
        String k = ReadPositions.kindOf(url);
        // Only page kinds works and rui keep scroll positions.
        if (!"works".equals(k) && !"rui".equals(k)) return;
        int saved = ReadPositions.getScroll(this, url);
        // Checked against 0 first so no script runs when no prompt could be due.
        if (!ReadPositions.shouldPrompt(saved, 0)) return;
        if (scrollPromptedFor != null && sameUrl(scrollPromptedFor, url)) return;
        // 按页面当前的滚动位置再判一次是否需要提示
        web.evaluateJavascript(
                "(function(){return String(window.pageYOffset||window.scrollY||document.documentElement.scrollTop||0);})()",
                raw -> {
                    int nowY = 0;
                    // Unparseable results count as 0.
                    try { nowY = (int) Float.parseFloat(decodeJsString(raw)); } catch (Exception e) { nowY = 0; }
                    // Rechecked against the page's actual offset, since the WebView may already
                    // have restored it.
                    if (!ReadPositions.shouldPrompt(saved, nowY)) return;
                    if (scrollPromptedFor != null && sameUrl(scrollPromptedFor, url)) return;
                    // Marked before the dialog, so a second onPageFinished for the same page does
                    // not ask again.
                    scrollPromptedFor = url;
                    BigDialog.show(this, "从上次阅读的位置继续？", "上次看到本页较下面的位置。进入时不会自动开始朗读。",
                            new BigDialog.Btn("继续阅读", true, () ->
                                    web.evaluateJavascript("window.scrollTo(0," + saved + ")", null)),
                            new BigDialog.Btn("从头看", false, () -> {
                                ReadPositions.clearScroll(this, url);
                                web.evaluateJavascript("window.scrollTo(0,0)", null);
                            }));
                });
    }

    /**
     * Called from onPause; reads the live scroll offset from the page.
     */
    private void saveReadPosition() {
        if (web == null) return;
        String url = pageUrl();
        if (url == null) return;
        String k = ReadPositions.kindOf(url);
        if (!"works".equals(k) && !"rui".equals(k)) return;
        web.evaluateJavascript(
                "(function(){return String(window.pageYOffset||window.scrollY||document.documentElement.scrollTop||0);})()",
                raw -> {
                    // The value is dropped if another page is on screen by the time it arrives.
                    if (!sameUrl(url, pageUrl())) return;
                    int y = 0;
                    try { y = (int) Float.parseFloat(decodeJsString(raw)); } catch (Exception e) { y = 0; }
                    ReadPositions.saveScroll(this, url, y);
                });
    }


    /**
     * Completes a render or blob conversion started by collectShareImage or loadShareSrcUnlocked.
     */
    void acceptRenderedShareCard(String resultJson) {
        // Taken and cleared first, so a duplicate or late answer finds no callback and is ignored.
        Consumer<ShareImage.Payload> cb = shareCardConsumer;
        shareCardConsumer = null;
        if (cb == null) return;
        try {
            JSONObject r = new JSONObject(resultJson);
            if (!r.optBoolean("ok", false)) {
                toastFail(r.optString("error", "分享卡生成失败，未改为只发文字。"));
                cb.accept(null);
                return;
            }
            String dataUrl = r.optString("dataUrl", "");
            String filename = r.optString("filename", "");
            // Only non-empty data:image URLs that ShareImage.dataUrlExceedsPriorLimits does not
            // reject go on to decoding.
            if (dataUrl.isEmpty() || !dataUrl.startsWith("data:image/")
                    || ShareImage.dataUrlExceedsPriorLimits(dataUrl)) {
                toastFail("分享卡图片无法解码或过大，未改为只发文字。");
                cb.accept(null);
                return;
            }
            loadShareSrc(dataUrl, filename.isEmpty() ? null : filename, cb);
        } catch (Exception e) {
            toastFail("分享卡结果无效，未改为只发文字。");
            cb.accept(null);
        }
    }

    // 同一时间只处理一张分享卡图片
    private void loadShareSrc(String src, String filename, Consumer<ShareImage.Payload> cb) {
        // An empty source gives null at once; otherwise the guard is set and the wrapped callback
        // clears it before passing the result on.
        if (src == null || src.isEmpty()) { cb.accept(null); return; }
        if (imageJobRunning) {
            toastFail("正在处理上一张分享卡，请稍后再试。未改为只发文字。");
            cb.accept(null);
            return;
        }
        imageJobRunning = true;
        loadShareSrcUnlocked(src, filename, p -> {
            imageJobRunning = false;
            cb.accept(p);
        });
    }


    /**
     * Chooses by scheme: blob through a page canvas, data:image decoded locally, any other address
     * fetched only if ShareImage.isAllowedSrc accepts it.
     */
    private void loadShareSrcUnlocked(String src, String filename, Consumer<ShareImage.Payload> cb) {
        if (src == null || src.isEmpty()) { cb.accept(null); return; }
        // The script draws the preview image to a canvas, refusing sizes over 8192 pixels on a
        // side, and falls back to a data:image source if drawing throws.
        if (src.startsWith("blob:")) {
            // 从显示中的预览 <img> 画到 canvas 导出，结果经 NCApp.onShareCardReady 回传
            String js = "(function(s,tok){" +
                    "var img=document.querySelector('.rui-share-preview img');" +
                    "function send(u){NCApp.onShareCardReady(JSON.stringify(u?{ok:true,dataUrl:u}:{ok:false,error:'无法把当前分享卡转成图片'}),tok);}" +
                    "if(img&&((img.currentSrc||img.src)===s||!s)){try{var c=document.createElement('canvas');c.width=img.naturalWidth||img.width;c.height=img.naturalHeight||img.height;if(c.width>8192||c.height>8192){send('');return;}c.getContext('2d').drawImage(img,0,0);send(c.toDataURL('image/png'));return;}catch(e){}" +
                    "if((img.currentSrc||img.src||'').indexOf('data:image/')===0){send(img.currentSrc||img.src);return;}}" +
                    "if(String(s).indexOf('data:image/')===0){send(s);return;}send('');})(" +
                    JSONObject.quote(src) + "," + JSONObject.quote(bridgeToken == null ? "" : bridgeToken) + ")";
            // The canvas result comes back through NCApp.onShareCardReady, and
            // acceptRenderedShareCard hands it on through this callback.
            shareCardConsumer = cb;
            web.evaluateJavascript(js, null);
            return;
        }
        // Decoded off the UI thread; an OutOfMemoryError becomes null with a toast, and the result
        // is delivered on the UI thread.
        if (src.startsWith("data:image/")) {
            new Thread(() -> {
                ShareImage.Payload p = null;
                try { p = ShareImage.decodeDataUrl(src); }
                catch (OutOfMemoryError e) {}
                // A given filename replaces the decoded one after ShareImage.sanitizeName.
                if (p != null && filename != null && !filename.trim().isEmpty()) {
                    p = new ShareImage.Payload(p.bytes, p.mime, ShareImage.sanitizeName(filename));
                }
                ShareImage.Payload out = p;
                runOnUiThread(() -> {
                    if (out == null) toastFail("当前分享卡图片无法使用或过大，未改为只发文字。");
                    cb.accept(out);
                });
            }).start();
            return;
        }
        // Addresses outside the allowed set are not downloaded.
        if (!ShareImage.isAllowedSrc(src)) {
            toastFail("该图片地址不在本站或瑞读分享卡范围内，未下载，也未改为只发文字。");
            cb.accept(null);
            return;
        }
        // Fetched off the UI thread; any exception becomes a toast with ShareImage.safeMsg and a
        // null result.
        new Thread(() -> {
            try {
                ShareImage.Payload p = ShareImage.fetchHttps(src);
                if (filename != null && !filename.trim().isEmpty()) {
                    p = new ShareImage.Payload(p.bytes, p.mime, ShareImage.sanitizeName(filename));
                }
                ShareImage.Payload out = p;
                runOnUiThread(() -> cb.accept(out));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    toastFail("分享卡图片获取失败：" + ShareImage.safeMsg(e) + "。未改为只发文字。");
                    cb.accept(null);
                });
            }
        }).start();
    }

    /**
     * A missing image settles the page's share as failed rather than sending text.
     */
    void handleShareImageSrc(String src, String title, String extra, String url, boolean saveToGallery, String shareId) {
        loadShareSrc(src, null, p -> {
            if (p == null) {
                settleShare(shareId, false, "没有可分享的分享卡图片，未改为只发文字。");
                return;
            }
            if (saveToGallery) savePayload(p);
            else sharePayload(p, title, extra, url, shareId);
        });
    }

    /**
     * A null result saves nothing; loadShareSrc has already shown a toast for most failures.
     */
    void saveShareSrc(String src, String filename) {
        loadShareSrc(src, filename, p -> { if (p != null) savePayload(p); });
    }

    /**
     * An empty source only shows a toast; otherwise the image is loaded before the save-or-share
     * dialog opens.
     */
    void onShareCardLongPress(String src) {
        if (src == null || src.isEmpty()) {
            toastFail("当前没有可保存的分享卡图片");
            return;
        }
        loadShareSrc(src, null, p -> {
            if (p == null) return;
            BigDialog.show(this, "分享卡", "长按的是当前这一张分享卡。",
                    new BigDialog.Btn("保存到相册", true, () -> savePayload(p)),
                    new BigDialog.Btn("用图片分享", true, () -> sharePayload(p, web.getTitle(), "", pageUrl())),
                    new BigDialog.Btn("取消", false, null));
        });
    }

    /**
     * Below API 29, writing to the gallery needs the storage permission; the payload is parked and
     * the request sent.
     */
    void savePayload(ShareImage.Payload p) {
        if (p == null) {
            toastFail("没有可保存的分享卡图片");
            return;
        }
        // Android 10 以下写相册需要存储权限，授权后在 onRequestPermissionsResult 里重试
        if (Build.VERSION.SDK_INT < 29 &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingSave = p;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_SAVE_IMAGE);
            return;
        }
        // The result message is shown either way, as a long toast.
        ShareImage.Result r = ShareImage.saveToGallery(this, p);
        if (r.ok) Toast.makeText(this, r.message, Toast.LENGTH_LONG).show();
        else toastFail(r.message);
    }

    /**
     * Share without an id, as used by dialogs; settleShare then notifies nothing.
     */
    void sharePayload(ShareImage.Payload p, String title, String extra, String url) {
        sharePayload(p, title, extra, url, null);
    }


    /**
     * Handles only REQ_SAVE_IMAGE; a grant retries savePayload, anything else reports the failure.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_SAVE_IMAGE) {
            ShareImage.Payload p = pendingSave;
            pendingSave = null;
            if (p == null) return;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) savePayload(p);
            else toastFail("没有存储权限，分享卡未保存。");
        }
    }

    /**
     * A null payload is reported both as a toast and to the page, and no text share is sent.
     */
    void sharePayload(ShareImage.Payload p, String title, String extra, String url, String shareId) {
        if (p == null) {
            toastFail("没有可分享的分享卡图片，未改为只发文字。");
            settleShare(shareId, false, "没有可分享的分享卡图片，未改为只发文字。");
            return;
        }
        // The chooser gets the shareBody text alongside the image.
        ShareImage.Result r = ShareImage.shareViaChooser(this, p, title, shareBody(title, extra, url));
        if (r.ok) Toast.makeText(this, r.message, Toast.LENGTH_SHORT).show();
        else toastFail(r.message);
        // The page is told the outcome on failure as well as success. Calls without a share id,
        // such as the long-press share, notify nothing.
        settleShare(shareId, r.ok, r.message);
    }

    // 把分享结果告诉页面（window.__ncShareDone）
    void settleShare(String shareId, boolean ok, String message) {
        // Needs a share id and a WebView. Ids and messages go through JSONObject.quote, and ok is
        // concatenated as true or false, e.g. __ncShareDone("s1", false, "msg").
        if (shareId == null || shareId.isEmpty() || web == null) return;
        String js = "(function(){try{if(window.__ncShareDone)window.__ncShareDone(" +
                JSONObject.quote(shareId) + "," + ok + "," +
                JSONObject.quote(message == null ? "" : message) + ");}catch(e){}})()";
        web.evaluateJavascript(js, null);
    }

    /**
     * Needs a valid token, a trusted source URL and a source matching originUrl apart from the
     * fragment.
     */
    void applyReportedScroll(int y, String sourceUrl, String token) {
        if (!authorizedBridge(token)) return;
        if (sourceUrl == null || sourceUrl.isEmpty() || !trustedUrl(sourceUrl)) return;
        String origin = originUrl();
        // origin 为空或 about:blank 时直接记下；否则只接受与 origin 同一页的进度
        if (origin != null && !origin.isEmpty() && !"about:blank".equals(origin) && !sameUrl(sourceUrl, origin)) return;
        rememberScroll(sourceUrl, y);
    }

    /**
     * Negative offsets are clamped to 0.
     */
    void rememberScroll(String url, int y) {
        if (url == null) return;
        lastPosUrl = url;
        lastPosY = Math.max(0, y);
    }

    /**
     * Writes lastPosY when the URL matches lastPosUrl; when nothing has been reported and the URL
     * is the WebView's own, the view's scroll offset is used; otherwise nothing is written.
     */
    void persistLeaving(String currentUrl) {
        if (currentUrl == null || currentUrl.isEmpty()) return;
        int y = 0;
        if (sameUrl(currentUrl, lastPosUrl)) y = lastPosY;
        else if (lastPosUrl == null && web != null && sameUrl(currentUrl, web.getUrl()))
            y = Math.max(0, web.getScrollY());
        else return;
        ReadPositions.saveScroll(this, currentUrl, y);
    }

    private String scrollPromptedFor = null; // 已为哪页提示过，免得一页追问两遍

    /**
     * Saves the live scroll offset and flushes cookies on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveReadPosition();
        CookieManager.getInstance().flush();
    }

    /**
     * The WebView's history is saved so onCreate can restore it instead of loading the start URL.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (web != null) web.saveState(outState);
    }

    /**
     * Pending timers are removed before destroy so none runs on a destroyed WebView; reading stops
     * only when finishing, so recreating the activity does not stop it.
     */
    @Override
    protected void onDestroy() {
        cancelPendingTapNav();
        cancelLoadWatchdog();
        loadHandler.removeCallbacks(cozeOpenTick);
        reader.removeListener(this);
        if (isFinishing() && readingThisPage()) reader.stop();
        if (web != null) {
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /**
     * Set in onCreate before the first load; hideChromeJs reads it on every injection.
     */
    private boolean cozeEntry;

    /** 注入壳页：隐藏悬浮控件 + 护眼/热点金色描边 + 点击反馈 + 页脚「瑞学助手」入口 */
    private String hideChromeJs() {
        // The cozeEntry variant does not remove #nc-yd and uses its own style id and observer
        // flag; it keeps the observer for 120 s and rechecks at 400, 1500 and 4000 ms.
        if (cozeEntry) {
            return "(function(){" +
                "try{sessionStorage.removeItem('nc-sharesum-v1');}catch(e){}" +
                "function kill(){" +
                "['nc-share-btn','nc-share-tip','nc-fab-collapse','nc-fab-restore','nc-fab-dock']" +
                ".forEach(function(id){var el=document.getElementById(id);" +
                "if(el&&el.parentNode)try{el.parentNode.removeChild(el);}catch(e){}});" +
                "try{document.querySelectorAll('[id^=nc-fab],[class*=nc-fab]').forEach(function(el){" +
                "if(el&&el.parentNode)el.parentNode.removeChild(el);});}catch(e){}" +
                "}" +
                "if(!document.getElementById('ncapp-css-coze')){" +
                "var s=document.createElement('style');" +
                "s.id='ncapp-css-coze';" +
                "s.textContent='#nc-fs,.nc-fs,#ncsr-bar,#ncsr-float,#nc-pwa-hint,#nc-pwa-btn," +
                "#nc-share-btn,#nc-share-tip,#nc-fab-collapse,#nc-fab-restore,#nc-fab-dock," +
                "[id^=nc-fab],[class*=nc-fab]{display:none!important;visibility:hidden!important;" +
                "pointer-events:none!important;opacity:0!important}" +
                // 护眼高亮（外圈光晕，不抬内容 → 不改行高，避免正文重排跳动）
                "[data-ncr-on]{border-radius:6px;box-shadow:0 0 0 4px #fff0b3}" +
                // 正文 .articleContent 与 #ncs-ac 容器：统一 1.9 / 18px
                ".articleContent,.articleContent p,.articleContent li,.articleContent span,.articleContent div{line-height:1.9!important;font-size:18px!important}" +
                ".articleContent a,.articleContent a:link,.articleContent a:visited{font-size:18px!important;line-height:1.9!important;color:#1e3a5f!important}" +
                "#ncs-ac,#ncs-ac p,#ncs-ac li,#ncs-ac ul,#ncs-ac span:not(.iconfont),#ncs-ac div,#ncs-ac a{font-size:18px!important;line-height:1.9!important}" +
                "#ncs-ac li span{font-size:15px!important;color:#999}" +
                "a,a *,[role=button],area{-webkit-tap-highlight-color:rgba(240,200,106,0.45)!important}" +
                "a.ncapp-tap,area.ncapp-tap,[role=button].ncapp-tap,html body a.ncapp-tap,html body area.ncapp-tap,html body [role=button].ncapp-tap,html body a[href].ncapp-tap{" +
                "background-color:rgba(240,200,106,0.35)!important;outline:3px solid #f0c86a!important;outline-offset:2px!important;box-shadow:0 0 0 3px #f0c86a!important;" +
                "border-radius:4px!important;transition:none!important}" +
                "a.ncapp-tap img,a img.ncapp-tap,img.ncapp-tap,html body a.ncapp-tap img,html body a img.ncapp-tap,html body img.ncapp-tap{opacity:0.7!important;outline:3px solid #f0c86a!important;outline-offset:2px!important;box-shadow:0 0 0 3px #f0c86a!important;transition:none!important}" +
                ".a_css_2 li a,.a_css_2 li a:visited,.a_css_0 li a,.a_css_0 li a:visited{font-size:16px!important}" +
                "';" +
                "(document.head||document.documentElement).appendChild(s);" +
                "}" +
                "kill();" +
                "if(!window.__ncAppNoFloatMoCoze&&typeof MutationObserver==='function'){" +
                "try{window.__ncAppNoFloatMoCoze=1;" +
                "var mo=new MutationObserver(kill);" +
                "mo.observe(document.documentElement,{childList:true,subtree:true});" +
                "setTimeout(function(){try{mo.disconnect();}catch(e){}},120000);}catch(e){}}" +
                "setTimeout(kill,400);setTimeout(kill,1500);setTimeout(kill,4000);" +
                // 链接/按钮：点到才出边框，松开后约 350ms 清除（pointerup/touchend/mouseup 同样收尾）
                "if(!window.__ncAppTapFx){window.__ncAppTapFx=1;var ncTapCur=null;" +
                "var ncTapP=['outline','outline-offset','box-shadow','background-color','border-radius','transition','opacity'];" +
                "var ncTapSet=function(x){try{var st=x.style,sv={};for(var j=0;j<ncTapP.length;j++){var q=ncTapP[j];if(!x.__ncTapSv)sv[q]=[st.getPropertyValue(q),st.getPropertyPriority(q)];}if(!x.__ncTapSv)x.__ncTapSv=sv;" +
                "st.setProperty('outline','3px solid #f0c86a','important');st.setProperty('outline-offset','2px','important');st.setProperty('box-shadow','0 0 0 3px #f0c86a','important');st.setProperty('transition','none','important');" +
                "if(x.tagName==='IMG'){st.setProperty('opacity','0.7','important');}else{st.setProperty('background-color','rgba(240,200,106,0.35)','important');st.setProperty('border-radius','4px','important');}" +
                "}catch(e){}};" +
                "var ncTapUnset=function(x){try{var sv=x.__ncTapSv;if(!sv)return;x.__ncTapSv=null;var st=x.style;" +
                "for(var q in sv){if(sv[q][0])st.setProperty(q,sv[q][0],sv[q][1]);else st.removeProperty(q);}}catch(e){}};" +
                "var ncTapClr=function(l,s){for(var i=0;i<l.length;i++){try{if(!(l[i].__ncTapS>s)){l[i].classList.remove('ncapp-tap');ncTapUnset(l[i]);}}catch(e){}}};" +
                "var ncTapOn=function(e){try{var t=e.target;if(t&&t.nodeType!==1)t=t.parentElement;if(!t||!t.closest)return;" +
                "var a=t.closest('a[href],area[href],[role=button]');if(!a)return;var l=[a];" +
                "var im=(t.tagName==='IMG')?t:(t.querySelector?t.querySelector('img'):null);if(im&&im!==a)l.push(im);" +
                "var s=Date.now();for(var i=0;i<l.length;i++){l[i].__ncTapS=s;l[i].classList.add('ncapp-tap');ncTapSet(l[i]);}ncTapCur=l;setTimeout(function(){ncTapClr(l,s);},1500);}catch(e){}};" +
                "var ncTapOff=function(){var l=ncTapCur;if(!l)return;ncTapCur=null;var s=Date.now();setTimeout(function(){ncTapClr(l,s);},350);};" +
                "['touchstart','pointerdown','mousedown'].forEach(function(n){document.addEventListener(n,ncTapOn,{capture:true,passive:true});});" +
                "['touchend','touchcancel','pointerup','pointercancel','mouseup','mouseleave'].forEach(function(n){document.addEventListener(n,ncTapOff,{capture:true,passive:true});});" +
                "window.addEventListener('pageshow',function(){try{document.querySelectorAll('.ncapp-tap').forEach(function(x){x.classList.remove('ncapp-tap');ncTapUnset(x);});}catch(e){}});" +
                "}" +
                // 「快速链接」：去掉其后的问号，并把紧随的链接左距加宽(0.65em)
                "var ncQGap=function(){try{var bs=document.getElementsByTagName('b');" +
                "for(var i=0;i<bs.length;i++){if((bs[i].textContent||'').replace(/\\s/g,'')!=='快速链接')continue;" +
                "var p=bs[i].parentNode;if(!p)continue;" +
                "for(var c=p.firstChild;c;c=c.nextSibling){" +
                "if(c.nodeType===1&&c.tagName==='A'){c.style.marginLeft='0.65em';}" +
                "else if(c.nodeType===3&&/[?\\uff1f]/.test(c.nodeValue||'')){c.nodeValue=c.nodeValue.replace(/[?\\uff1f]/g,'');}}" +
                "}}catch(e){}};" +
                "ncQGap();setTimeout(ncQGap,400);setTimeout(ncQGap,1500);setTimeout(ncQGap,4000);" +
                "function ncFootAsst(){try{" +
                "if(!document.getElementById('nc-footer-assistant')){" +
                "var as=document.querySelectorAll('a'),d=null;" +
                "for(var i=0;i<as.length;i++){var t=(as[i].textContent||'').replace(/\\s/g,'');" +
                "if(t==='奉献')d=as[i];}" +
                "if(d&&d.parentNode){var a=document.createElement('a');a.id='nc-footer-assistant';" +
                "a.setAttribute('style','color:#f0c86a;text-decoration:underline;text-underline-offset:3px;font-weight:bold;');" +
                "a.textContent='瑞学助手';" +
                "var sp=document.createTextNode(' ');" +
                "d.parentNode.insertBefore(sp,d.nextSibling);" +
                "d.parentNode.insertBefore(a,sp.nextSibling);}}" +
                "var fa=document.getElementById('nc-footer-assistant');if(!fa)return;" +
                "if(fa.getAttribute('href')!=='javascript:void(0)')fa.setAttribute('href','javascript:void(0)');" +
                "fa.removeAttribute('target');fa.setAttribute('role','button');" +
                "fa.title='打开瑞学助手对话';" +
                "fa.onclick=null;" +
                "var row=fa.parentNode,box=row&&row.parentNode;" +
                "if(box){var dv=box.querySelectorAll('div');for(var k=0;k<dv.length;k++){var x=dv[k];" +
                "if(x.children.length===0&&(x.textContent||'').indexOf('手机站暂用电脑版打开瑞学助手')===0)" +
                "x.textContent='点上方「瑞学助手」即可打开对话。';}}" +
                "}catch(e){}}" +
                "if(!window.__ncAppFootOpen){window.__ncAppFootOpen=1;" +
                "var ncFootBusy=0,ncFootTs=0,ncFootX=0,ncFootY=0,ncFootMv=0,ncFootWant=0,ncFootLate=0,ncToastT=0;" +
                // 应用内轻提示（底部居中暗底金字），ms 为 0 时常驻直到下次显示/收起
                "var ncToast=function(msg,ms){try{var t=document.getElementById('ncapp-toast');" +
                "if(!t){t=document.createElement('div');t.id='ncapp-toast';t.setAttribute('role','status');t.setAttribute('aria-live','polite');" +
                "t.setAttribute('style','position:fixed;left:50%;bottom:18%;transform:translateX(-50%);z-index:2147483647;" +
                "background:rgba(22,26,38,0.94);color:#f0c86a;font-size:16px;line-height:1.5;font-weight:bold;" +
                "padding:10px 22px;border-radius:999px;box-shadow:0 4px 18px rgba(0,0,0,0.35);pointer-events:none;" +
                "max-width:86%;text-align:center;white-space:nowrap;');" +
                "(document.body||document.documentElement).appendChild(t);}" +
                "t.textContent=msg;t.style.display='block';clearTimeout(ncToastT);" +
                "if(ms)ncToastT=setTimeout(function(){t.style.display='none';},ms);}catch(e){}};" +
                "var ncToastHide=function(){clearTimeout(ncToastT);var t=document.getElementById('ncapp-toast');if(t)t.style.display='none';};" +
                "var ncFootTry=function(){try{if(window.__ncCoze&&typeof window.__ncCoze.showChatBot==='function'){ncFootWant=0;ncToastHide();window.__ncCoze.showChatBot();return true;}}catch(e){}return false;};" +
                // 兜底：SDK 迟迟未就绪时每秒轮询（最多 60 次），到了就直接打开
                "var ncFootLatePoll=function(){if(ncFootLate)return;ncFootLate=1;var k=0;(function lp(){setTimeout(" +
                "function(){if(!ncFootWant||ncFootTry()||++k>=60){ncFootLate=0;return;}lp();},1000);})();};" +
                "var ncFootBoot=function(){try{if(window.__ncCoze||window.__ncAppCozeBoot)return true;" +
                "var sc=document.scripts||[];for(var i=0;i<sc.length;i++){if((sc[i].text||'').indexOf('nc-app-coze-'+'m-v1')>=0)return true;}" +
                "}catch(e){}return false;};" +
                // 页面未带助手脚本时替换到同 URL+nclive=1，并记住到页后要打开
                "var ncFootLive=function(){try{if(document.readyState==='loading'||ncFootBoot())return false;" +
                "var h=location.href,ix=h.indexOf('#'),hs=ix>=0?h.substring(ix):'',b=ix>=0?h.substring(0,ix):h;" +
                "if(/[?&]nclive=1(&|$)/.test(b))return false;" +
                "try{sessionStorage.setItem('ncOpenCoze','1');}catch(e){}" +
                "location.replace(b+(b.indexOf('?')>=0?'&':'?')+'nclive=1'+hs);return true;" +
                "}catch(e){}return false;};" +
                "var ncFootOpen=function(){var now=Date.now();if(now-ncFootTs<600)return;ncFootTs=now;" +
                "if(ncFootTry())return;ncFootWant=1;" +
                "ncToast('正在打开瑞学助手…',0);" +
                "if(ncFootLive())return;" +
                "if(ncFootBusy)return;ncFootBusy=1;" +
                "var w=[400,1500,4000,8000,15000],n=0;" +
                "(function step(){setTimeout(function(){if(!ncFootWant||ncFootTry()){ncFootBusy=0;return;}" +
                "if(++n<w.length){step();return;}ncFootBusy=0;" +
                "ncToast('瑞学助手还在准备，请再点一次',4000);ncFootLatePoll();},w[n]-(n?w[n-1]:0));})();};" +
                "var ncFootHit=function(e){var t=e.target;return t&&t.closest&&t.closest('[id=nc-footer-assistant]');};" +
                "document.addEventListener('touchstart',function(e){if(!ncFootHit(e))return;" +
                "var p=e.touches&&e.touches[0];ncFootMv=0;ncFootX=p?p.clientX:0;ncFootY=p?p.clientY:0;},{capture:true,passive:true});" +
                "document.addEventListener('touchmove',function(e){var p=e.touches&&e.touches[0];" +
                "if(p&&(Math.abs(p.clientX-ncFootX)>10||Math.abs(p.clientY-ncFootY)>10))ncFootMv=1;},{capture:true,passive:true});" +
                "document.addEventListener('touchend',function(e){if(!ncFootHit(e))return;if(ncFootMv)return;" +
                "e.preventDefault();e.stopImmediatePropagation();ncFootOpen();},{capture:true,passive:false});" +
                "document.addEventListener('click',function(e){if(!ncFootHit(e))return;" +
                "e.preventDefault();e.stopImmediatePropagation();ncFootOpen();},true);" +
                // 替换跳转后到页时兑现「打开瑞学助手」
                "var ncOC=null;try{ncOC=sessionStorage.getItem('ncOpenCoze');if(ncOC)sessionStorage.removeItem('ncOpenCoze');}catch(e){}" +
                "if(ncOC){ncFootTs=0;ncFootOpen();}" +
                "}" +
                "ncFootAsst();setTimeout(ncFootAsst,400);setTimeout(ncFootAsst,1500);setTimeout(ncFootAsst,4000);" +
                "})();";
        }
        // The default variant also removes and hides #nc-yd; the observer and delayed rechecks
        // catch widgets added after load.
        return "(function(){" +
            "try{sessionStorage.removeItem('nc-sharesum-v1');}catch(e){}" +
            "function kill(){" +
            "['nc-yd','nc-share-btn','nc-share-tip','nc-fab-collapse','nc-fab-restore','nc-fab-dock']" +
            ".forEach(function(id){var el=document.getElementById(id);" +
            "if(el&&el.parentNode)try{el.parentNode.removeChild(el);}catch(e){}});" +
            "try{document.querySelectorAll('[id^=nc-fab],[class*=nc-fab]').forEach(function(el){" +
            "if(el&&el.parentNode)el.parentNode.removeChild(el);});}catch(e){}" +
            "}" +
            "if(!document.getElementById('ncapp-css')){" +
            "var s=document.createElement('style');" +
            "s.id='ncapp-css';" +
            "s.textContent='#nc-fs,.nc-fs,#ncsr-bar,#ncsr-float,#nc-pwa-hint,#nc-pwa-btn," +
            "#nc-share-btn,#nc-share-tip,#nc-yd,.nc-yd,#nc-fab-collapse,#nc-fab-restore,#nc-fab-dock," +
            "[id^=nc-fab],[class*=nc-fab]{display:none!important;visibility:hidden!important;" +
            "pointer-events:none!important;opacity:0!important}" +
            // 护眼高亮（外圈光晕，不抬内容 → 不改行高，避免正文重排跳动）
            "[data-ncr-on]{border-radius:6px;box-shadow:0 0 0 4px #fff0b3}" +
            // 正文 .articleContent 与 #ncs-ac 容器：统一 1.9 / 18px
            ".articleContent,.articleContent p,.articleContent li,.articleContent span,.articleContent div{line-height:1.9!important;font-size:18px!important}" +
            ".articleContent a,.articleContent a:link,.articleContent a:visited{font-size:18px!important;line-height:1.9!important;color:#1e3a5f!important}" +
            "#ncs-ac,#ncs-ac p,#ncs-ac li,#ncs-ac ul,#ncs-ac span:not(.iconfont),#ncs-ac div,#ncs-ac a{font-size:18px!important;line-height:1.9!important}" +
            "#ncs-ac li span{font-size:15px!important;color:#999}" +
            "a,a *,[role=button],area{-webkit-tap-highlight-color:rgba(240,200,106,0.45)!important}" +
            "a.ncapp-tap,area.ncapp-tap,[role=button].ncapp-tap,html body a.ncapp-tap,html body area.ncapp-tap,html body [role=button].ncapp-tap,html body a[href].ncapp-tap{" +
            "background-color:rgba(240,200,106,0.35)!important;outline:3px solid #f0c86a!important;outline-offset:2px!important;box-shadow:0 0 0 3px #f0c86a!important;" +
            "border-radius:4px!important;transition:none!important}" +
            "a.ncapp-tap img,a img.ncapp-tap,img.ncapp-tap,html body a.ncapp-tap img,html body a img.ncapp-tap,html body img.ncapp-tap{opacity:0.7!important;outline:3px solid #f0c86a!important;outline-offset:2px!important;box-shadow:0 0 0 3px #f0c86a!important;transition:none!important}" +
            ".a_css_2 li a,.a_css_2 li a:visited,.a_css_0 li a,.a_css_0 li a:visited{font-size:16px!important}" +
            "';" +
            "(document.head||document.documentElement).appendChild(s);" +
            "}" +
            "kill();" +
            "if(!window.__ncAppNoFloatMo&&typeof MutationObserver==='function'){" +
            "try{window.__ncAppNoFloatMo=1;" +
            "var mo=new MutationObserver(kill);" +
            "mo.observe(document.documentElement,{childList:true,subtree:true});" +
            "setTimeout(function(){try{mo.disconnect();}catch(e){}},120000);}catch(e){}}" +
            "setTimeout(kill,400);setTimeout(kill,1500);setTimeout(kill,4000);" +
            // 链接/按钮：点到才出边框，松开后约 350ms 清除（pointerup/touchend/mouseup 同样收尾）
            "if(!window.__ncAppTapFx){window.__ncAppTapFx=1;var ncTapCur=null;" +
            "var ncTapP=['outline','outline-offset','box-shadow','background-color','border-radius','transition','opacity'];" +
            "var ncTapSet=function(x){try{var st=x.style,sv={};for(var j=0;j<ncTapP.length;j++){var q=ncTapP[j];if(!x.__ncTapSv)sv[q]=[st.getPropertyValue(q),st.getPropertyPriority(q)];}if(!x.__ncTapSv)x.__ncTapSv=sv;" +
            "st.setProperty('outline','3px solid #f0c86a','important');st.setProperty('outline-offset','2px','important');st.setProperty('box-shadow','0 0 0 3px #f0c86a','important');st.setProperty('transition','none','important');" +
            "if(x.tagName==='IMG'){st.setProperty('opacity','0.7','important');}else{st.setProperty('background-color','rgba(240,200,106,0.35)','important');st.setProperty('border-radius','4px','important');}" +
            "}catch(e){}};" +
            "var ncTapUnset=function(x){try{var sv=x.__ncTapSv;if(!sv)return;x.__ncTapSv=null;var st=x.style;" +
            "for(var q in sv){if(sv[q][0])st.setProperty(q,sv[q][0],sv[q][1]);else st.removeProperty(q);}}catch(e){}};" +
            "var ncTapClr=function(l,s){for(var i=0;i<l.length;i++){try{if(!(l[i].__ncTapS>s)){l[i].classList.remove('ncapp-tap');ncTapUnset(l[i]);}}catch(e){}}};" +
            "var ncTapOn=function(e){try{var t=e.target;if(t&&t.nodeType!==1)t=t.parentElement;if(!t||!t.closest)return;" +
            "var a=t.closest('a[href],area[href],[role=button]');if(!a)return;var l=[a];" +
            "var im=(t.tagName==='IMG')?t:(t.querySelector?t.querySelector('img'):null);if(im&&im!==a)l.push(im);" +
            "var s=Date.now();for(var i=0;i<l.length;i++){l[i].__ncTapS=s;l[i].classList.add('ncapp-tap');ncTapSet(l[i]);}ncTapCur=l;setTimeout(function(){ncTapClr(l,s);},1500);}catch(e){}};" +
            "var ncTapOff=function(){var l=ncTapCur;if(!l)return;ncTapCur=null;var s=Date.now();setTimeout(function(){ncTapClr(l,s);},350);};" +
            "['touchstart','pointerdown','mousedown'].forEach(function(n){document.addEventListener(n,ncTapOn,{capture:true,passive:true});});" +
            "['touchend','touchcancel','pointerup','pointercancel','mouseup','mouseleave'].forEach(function(n){document.addEventListener(n,ncTapOff,{capture:true,passive:true});});" +
            "window.addEventListener('pageshow',function(){try{document.querySelectorAll('.ncapp-tap').forEach(function(x){x.classList.remove('ncapp-tap');ncTapUnset(x);});}catch(e){}});" +
            "}" +
            // 「快速链接」：去掉其后的问号，并把紧随的链接左距加宽(0.65em)
            "var ncQGap=function(){try{var bs=document.getElementsByTagName('b');" +
            "for(var i=0;i<bs.length;i++){if((bs[i].textContent||'').replace(/\\s/g,'')!=='快速链接')continue;" +
            "var p=bs[i].parentNode;if(!p)continue;" +
            "for(var c=p.firstChild;c;c=c.nextSibling){" +
            "if(c.nodeType===1&&c.tagName==='A'){c.style.marginLeft='0.65em';}" +
            "else if(c.nodeType===3&&/[?\\uff1f]/.test(c.nodeValue||'')){c.nodeValue=c.nodeValue.replace(/[?\\uff1f]/g,'');}}" +
            "}}catch(e){}};" +
            "ncQGap();setTimeout(ncQGap,400);setTimeout(ncQGap,1500);setTimeout(ncQGap,4000);" +
            "function ncFootAsst(){try{" +
            "if(!document.getElementById('nc-footer-assistant')){" +
            "var as=document.querySelectorAll('a'),d=null;" +
            "for(var i=0;i<as.length;i++){var t=(as[i].textContent||'').replace(/\\s/g,'');" +
            "if(t==='奉献')d=as[i];}" +
            "if(d&&d.parentNode){var a=document.createElement('a');a.id='nc-footer-assistant';" +
            "a.setAttribute('style','color:#f0c86a;text-decoration:underline;text-underline-offset:3px;font-weight:bold;');" +
            "a.textContent='瑞学助手';" +
            "var sp=document.createTextNode(' ');" +
            "d.parentNode.insertBefore(sp,d.nextSibling);" +
            "d.parentNode.insertBefore(a,sp.nextSibling);}}" +
            "var fa=document.getElementById('nc-footer-assistant');if(!fa)return;" +
            "if(fa.getAttribute('href')!=='javascript:void(0)')fa.setAttribute('href','javascript:void(0)');" +
            "fa.removeAttribute('target');fa.setAttribute('role','button');" +
            "fa.title='打开瑞学助手对话';" +
            "fa.onclick=null;" +
            "var row=fa.parentNode,box=row&&row.parentNode;" +
            "if(box){var dv=box.querySelectorAll('div');for(var k=0;k<dv.length;k++){var x=dv[k];" +
            "if(x.children.length===0&&(x.textContent||'').indexOf('手机站暂用电脑版打开瑞学助手')===0)" +
            "x.textContent='点上方「瑞学助手」即可打开对话。';}}" +
            "}catch(e){}}" +
            "if(!window.__ncAppFootOpen){window.__ncAppFootOpen=1;" +
            "var ncFootBusy=0,ncFootTs=0,ncFootX=0,ncFootY=0,ncFootMv=0,ncFootWant=0,ncFootLate=0,ncToastT=0;" +
            // 应用内轻提示（底部居中暗底金字），ms 为 0 时常驻直到下次显示/收起
            "var ncToast=function(msg,ms){try{var t=document.getElementById('ncapp-toast');" +
            "if(!t){t=document.createElement('div');t.id='ncapp-toast';t.setAttribute('role','status');t.setAttribute('aria-live','polite');" +
            "t.setAttribute('style','position:fixed;left:50%;bottom:18%;transform:translateX(-50%);z-index:2147483647;" +
            "background:rgba(22,26,38,0.94);color:#f0c86a;font-size:16px;line-height:1.5;font-weight:bold;" +
            "padding:10px 22px;border-radius:999px;box-shadow:0 4px 18px rgba(0,0,0,0.35);pointer-events:none;" +
            "max-width:86%;text-align:center;white-space:nowrap;');" +
            "(document.body||document.documentElement).appendChild(t);}" +
            "t.textContent=msg;t.style.display='block';clearTimeout(ncToastT);" +
            "if(ms)ncToastT=setTimeout(function(){t.style.display='none';},ms);}catch(e){}};" +
            "var ncToastHide=function(){clearTimeout(ncToastT);var t=document.getElementById('ncapp-toast');if(t)t.style.display='none';};" +
            "var ncFootTry=function(){try{if(window.__ncCoze&&typeof window.__ncCoze.showChatBot==='function'){ncFootWant=0;ncToastHide();window.__ncCoze.showChatBot();return true;}}catch(e){}return false;};" +
            // 兜底：SDK 迟迟未就绪时每秒轮询（最多 60 次），到了就直接打开
            "var ncFootLatePoll=function(){if(ncFootLate)return;ncFootLate=1;var k=0;(function lp(){setTimeout(" +
            "function(){if(!ncFootWant||ncFootTry()||++k>=60){ncFootLate=0;return;}lp();},1000);})();};" +
            "var ncFootBoot=function(){try{if(window.__ncCoze||window.__ncAppCozeBoot)return true;" +
            "var sc=document.scripts||[];for(var i=0;i<sc.length;i++){if((sc[i].text||'').indexOf('nc-app-coze-'+'m-v1')>=0)return true;}" +
            "}catch(e){}return false;};" +
            // 页面未带助手脚本时替换到同 URL+nclive=1，并记住到页后要打开
            "var ncFootLive=function(){try{if(document.readyState==='loading'||ncFootBoot())return false;" +
            "var h=location.href,ix=h.indexOf('#'),hs=ix>=0?h.substring(ix):'',b=ix>=0?h.substring(0,ix):h;" +
            "if(/[?&]nclive=1(&|$)/.test(b))return false;" +
            "try{sessionStorage.setItem('ncOpenCoze','1');}catch(e){}" +
            "location.replace(b+(b.indexOf('?')>=0?'&':'?')+'nclive=1'+hs);return true;" +
            "}catch(e){}return false;};" +
            "var ncFootOpen=function(){var now=Date.now();if(now-ncFootTs<600)return;ncFootTs=now;" +
            "if(ncFootTry())return;ncFootWant=1;" +
            "ncToast('正在打开瑞学助手…',0);" +
            "if(ncFootLive())return;" +
            "if(ncFootBusy)return;ncFootBusy=1;" +
            "var w=[400,1500,4000,8000,15000],n=0;" +
            "(function step(){setTimeout(function(){if(!ncFootWant||ncFootTry()){ncFootBusy=0;return;}" +
            "if(++n<w.length){step();return;}ncFootBusy=0;" +
            "ncToast('瑞学助手还在准备，请再点一次',4000);ncFootLatePoll();},w[n]-(n?w[n-1]:0));})();};" +
            "var ncFootHit=function(e){var t=e.target;return t&&t.closest&&t.closest('[id=nc-footer-assistant]');};" +
            "document.addEventListener('touchstart',function(e){if(!ncFootHit(e))return;" +
            "var p=e.touches&&e.touches[0];ncFootMv=0;ncFootX=p?p.clientX:0;ncFootY=p?p.clientY:0;},{capture:true,passive:true});" +
            "document.addEventListener('touchmove',function(e){var p=e.touches&&e.touches[0];" +
            "if(p&&(Math.abs(p.clientX-ncFootX)>10||Math.abs(p.clientY-ncFootY)>10))ncFootMv=1;},{capture:true,passive:true});" +
            "document.addEventListener('touchend',function(e){if(!ncFootHit(e))return;if(ncFootMv)return;" +
            "e.preventDefault();e.stopImmediatePropagation();ncFootOpen();},{capture:true,passive:false});" +
            "document.addEventListener('click',function(e){if(!ncFootHit(e))return;" +
            "e.preventDefault();e.stopImmediatePropagation();ncFootOpen();},true);" +
            // 替换跳转后到页时兑现「打开瑞学助手」
            "var ncOC=null;try{ncOC=sessionStorage.getItem('ncOpenCoze');if(ncOC)sessionStorage.removeItem('ncOpenCoze');}catch(e){}" +
            "if(ncOC){ncFootTs=0;ncFootOpen();}" +
            "}" +
            "ncFootAsst();setTimeout(ncFootAsst,400);setTimeout(ncFootAsst,1500);setTimeout(ncFootAsst,4000);" +
            "})();";
    }

    /**
     * Exposed to pages as NCApp. Each method posts to the UI thread before checking the token with
     * authorizedBridge, so page calls never touch views from the bridge thread.
     */
    @SuppressWarnings("unused")
    final class Bridge {
        /**
         * Text share request from the page script.
         */
        @JavascriptInterface
        public void share(String title, String text, String url, String token){
            runOnUiThread(() -> {
                if (!authorizedBridge(token)) return;
                shareText(title, text, url);
            });
        }

        /**
         * Share with an image; the shareId lets settleShare resolve or reject the page's promise.
         */
        @JavascriptInterface
        public void shareImage(String cardSrc, String title, String text,
                               String url, String token, String shareId) {
            runOnUiThread(() -> {
                if (!authorizedBridge(token)) return;
                handleShareImageSrc(cardSrc, title, text, url, false, shareId);
            });
        }

        /**
         * Save request from a download link in the share area.
         */
        @JavascriptInterface
        public void saveShareImage(String cardSrc, String filename, String token) {
            runOnUiThread(() -> {
                if (!authorizedBridge(token)) return;
                saveShareSrc(cardSrc, filename);
            });
        }

        /**
         * Long press on the share preview image.
         */
        @JavascriptInterface
        public void shareCardLongPress(String cardSrc, String token) {
            runOnUiThread(() -> {
                if (!authorizedBridge(token)) return;
                onShareCardLongPress(cardSrc);
            });
        }

        /**
         * A blank reason is replaced by the default message, which is toasted and sent back to the
         * page.
         */
        @JavascriptInterface
        public void shareImageFailed(String reason, String token, String shareId) {
            runOnUiThread(() -> {
                if (!authorizedBridge(token)) return;
                String msg = reason != null && !reason.trim().isEmpty()
                        ? reason : "带图分享失败，未改为只发文字。";
                toastFail(msg);
                settleShare(shareId, false, msg);
            });
        }

        /**
         * Result of a render or canvas conversion, handed to acceptRenderedShareCard.
         */
        @JavascriptInterface
        public void onShareCardReady(String resultJson, String token) {
            runOnUiThread(() -> {
                if (!authorizedBridge(token)) return;
                acceptRenderedShareCard(resultJson);
            });
        }

        /**
         * Tap on a marked paragraph; onParaTapped ignores it unless this page is being read.
         */
        @JavascriptInterface
        public void tapPara(int idx, boolean hasNote, String token) {
            runOnUiThread(() -> {
                if (!authorizedBridge(token)) return;
                onParaTapped(idx, hasNote);
            });
        }

        public void share(String title, String text, String url) {
            runOnUiThread(() -> {
                if (!trustedForJavaHelper(url)) return;
                shareText(title, text, url);
            });
        }

        /**
         * Same as the annotated tapPara but for Java callers, checked with trustedForJavaHelper.
         */
        public void tapPara(int idx, boolean hasNote) {
            runOnUiThread(() -> {
                if (!trustedForJavaHelper(null)) return;
                onParaTapped(idx, hasNote);
            });
        }

        /**
         * The token check happens inside applyReportedScroll on the UI thread.
         */
        @JavascriptInterface
        public void reportScroll(int px, String pageUrl, String token) {
            runOnUiThread(() -> applyReportedScroll(px, pageUrl, token));
        }
    }
}
