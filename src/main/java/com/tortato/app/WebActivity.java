package com.tortato.app;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Holds the scripts this activity evaluates in its page. JS_APP_HOOKS is an uncalled function
 * expression taking a token, so the caller must append the call with the token. It does nothing in
 * frames or when window.NCApp is missing. A second run only swaps the token through __ncRetok, so
 * listeners are never added twice. Every NCApp call sends the current token. After a failed image
 * share, a text-only navigator.share call made in the same microtask turn is rejected rather than
 * sent as text. JS_COLLECT_SHARE_IMAGE and JS_COZE_PROBE return JSON strings. The probe returns
 * {err} instead of throwing.
 */
public class WebActivity extends AppCompatActivity implements Reader.Listener {

    private static final int COZE_OPEN_MAX_ATTEMPTS = 40;


    /**
     * Intent extra keys; senders must use these exact strings, since a mismatched key simply reads
     * as absent.
     */
    static final String EXTRA_ASSISTANT = "assistant";

    static final String EXTRA_URL = "url";

    static final String EXTRA_COZE = "coze";



    /**
     * A desktop Linux Chrome user-agent string; pages that branch on user agent see a desktop
     * browser instead of this device.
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
                    + "go(d);resolve();});};"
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
     * Evaluates to a boolean. It is false when the works hub is present, when there is no
     * .articleContent, or when the text without whitespace has 30 characters or fewer. Otherwise
     * it is true only if link text is under half of that text. With 100 characters, 40 in links
     * gives 80 < 100, which is true; 50 in links gives 100 < 100, which is false.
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

}
