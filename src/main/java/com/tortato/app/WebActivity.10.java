package com.tortato.app;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity that also implements Reader.Listener. hideChromeJs builds the script it injects into
 * its pages.
 */
public class WebActivity extends AppCompatActivity implements Reader.Listener {

    /**
     * Only decides which script hideChromeJs returns. When true, #nc-yd and .nc-yd stay on the
     * page; otherwise they are removed and hidden too.
     */
    private boolean cozeEntry;

    /** 注入壳页：隐藏悬浮控件 + 护眼/热点金色描边 + 点击反馈 + 页脚「瑞学助手」入口 */
    private String hideChromeJs() {
        // The two branches build almost the same script. The coze one leaves #nc-yd and .nc-yd
        // alone and uses its own style id ('ncapp-css-coze') and observer flag
        // ('__ncAppNoFloatMoCoze'). Any change to the shared parts (tap feedback, quick-link gap,
        // footer assistant, toast, retry timings) has to be made in both strings, or the two modes
        // drift apart.
        if (cozeEntry) {
            // The script may be injected more than once into the same page. The stylesheet is
            // added only when its id is absent. The tap and footer handlers are guarded by
            // window.__ncAppTapFx and window.__ncAppFootOpen, so a repeat adds no second set of
            // listeners. Both variants use those same two flags, so whichever runs first on a page
            // owns those listeners.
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
        // Default branch. Same script as the coze one, except it also removes #nc-yd and hides
        // #nc-yd and .nc-yd. Its style id ('ncapp-css') and observer flag ('__ncAppNoFloatMo')
        // differ from the coze branch, so one variant's stylesheet and observer do not stop the
        // other's from being added.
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

}
