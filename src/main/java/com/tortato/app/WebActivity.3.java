package com.tortato.app;

import androidx.appcompat.app.AppCompatActivity;

// JavaScript sources that the activity injects into its web pages: hiding floating widgets,
// recognising share cards, opening the assistant, reading article paragraphs and spacing quick links.
public class WebActivity extends AppCompatActivity implements Reader.Listener {

    /**
     * ncFootOpen waits for the chat widget using the cumulative times in w. Each timer runs for
     * the gap to the previous entry, so checks happen at 400, 1500, 4000, 8000 and 15000 ms after
     * the press; the second wait is 1500-400 = 1100 ms. After the fifth miss it shows a 4000 ms
     * toast and hands over to ncFootLatePoll. That poll checks once a second up to 60 times, and
     * stops early once ncFootWant is cleared. The ncFootBusy and ncFootLate flags keep a second
     * tap from starting another chain.
     */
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
     * Any exception also yields 'wait', so 'wait' means only that nothing was opened, not that
     * loading is still in progress.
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
     * fa.click() is used only when __ncAppFootOpen is set, because only then is the capture click
     * listener installed. The click then goes through ncFootOpen and gets its debounce, retries
     * and toast. Otherwise showChatBot is called directly, once, with no retry. The script returns
     * nothing in every case, so the caller gets no status.
     */
    static final String JS_OPEN_FOOTER_ASSISTANT =
            "(function(){try{var fa=document.getElementById('nc-footer-assistant');"
            + "if(fa&&window.__ncAppFootOpen){fa.click();return;}"
            + "if(window.__ncCoze&&typeof window.__ncCoze.showChatBot==='function'){window.__ncCoze.showChatBot();}"
            + "}catch(e){}})()";

}
