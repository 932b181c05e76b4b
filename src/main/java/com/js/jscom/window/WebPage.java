/*
 * Turns a fetched request result into a parsed jsoup document and a matching HTML string for
 * display. A failed request with an empty body gets the bundled error template, and a
 * download-type or oversized response gets the bundled download template. WML cards are rewritten
 * into HTML, and script hooks are injected so that forms and anchors report to the host object.
 * Each page is also a node in a doubly linked history list. It keeps zoom and scroll state,
 * round-trips through JSON, and can move its HTML to a temp file and read it back. Query methods
 * search body text, links, images and inputs, optionally within a slice of visible body HTML
 * between two markers. The submit methods build a FormInfo from a queue of input values. html and
 * doc must be kept in step: edits either reparse through initDoc or rewrite html from doc.html(),
 * and several of those writes lock on the instance.
 */
package com.js.jscom.window;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.js.jscom.App;
import com.js.jscom.MainActivity;
import com.js.jscom.R;
import com.js.jscom.model.FormInfo;
import com.js.jscom.preference.SettingActivity;
import com.js.jscom.utils.JsoupHelper;
import com.js.jscom.utils.MyUtils;
import com.js.jscom.utils.ScreenshotUtil;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class WebPage {

    /**
     * Added to the head only when the page has no viewport meta of its own; see
     * initFixPageDensity.
     */
    private static final String DefaultViewPortMeta = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>";
    /**
     * The trailing newline is part of the text. checkNightMode inserts this exact string before
     * </head> and later looks for it again to detect or remove it, so any edit here changes both
     * steps.
     */
    private static final String nightCssHtml = "<link rel=\"stylesheet\" href=\"file:///android_asset/night.css\"/>\n";

    /**
     * Parsed form of html. It is null until a non-empty html has been parsed, and again after
     * saveDiskCache or recycle.
     */
    private Document doc;
    private String html;
    private String url;
    /**
     * Base address of a bundled template page, set only when a template replaced the content while
     * url was known. In that case url keeps the requested address for display and history, and
     * getBaseUrl prefers this value.
     */
    private String fileUrl;
    private String title;

    /**
     * 页面HTML的磁盘缓存文件路径，保存后内存中的html会被释放
     */
    private String savedHtmlPath;

    /**
     * Body HTML without script and style elements, built lazily for marker searches. initDoc
     * clears it so that it is rebuilt from the current doc.
     */
    private String pureVisibleBodyHtml;

    /**
     * Lazily built plain text of the body. Each reparse in initDoc clears it, and so does dropping
     * the content.
     */
    private String bodyText;

    /** meta refresh 的重定向url */
    private String redirectUrl;
    /** 执行重定向前的等待时间（毫秒） */
    private int redirectDelay = 1000;

    /**
     * Boxed so that null means no zoom has been recorded. getScale also returns null for the home
     * page.
     */
    private Float scale;
    private int scrollX;
    private int scrollY;

    /**
     * Previous and next pages in the history list. linkNextPage and swapPage keep both directions
     * consistent, and recycle detaches them.
     */
    private WebPage lastPage;
    private WebPage nextPage;
    /**
     * Records whether nightCssHtml is currently in html. Without it, checkNightMode could not tell
     * whether it must strip the stylesheet when the setting turns off.
     */
    private boolean isNightMode = false;
    private boolean isLoadErrorPage;
    /** 缓存页面可视部分截图 */
    private String cachedViewPath;

    /**
     * Used only by valueOf(JSONObject), which fills the fields itself and skips the constructor's
     * rewriting steps.
     */
    private WebPage() {}

    /**
     * Picks one of three content sources. A failed request keeps the server body when it has
     * content and otherwise uses the error template. A download content type, or a length above
     * WebCore.maxEntityLength, gets the download template. Any other result uses the decoded body.
     * The chosen HTML is then parsed and post-processed: redirect detection, form hooks or WML
     * conversion, title, viewport, an empty-body notice, and night mode.
     */
    public WebPage(RequestResult result) {
        if (result == null) {
            result = new RequestResult();
        }
        url = result.getFinalUrl();//重定向后的URL
        if (!result.isRequestSuc()) {
            html = result.decodeResult();
            if (html != null) {
                // This parse exists only so that isBodyEmpty can inspect the server's error body.
                // The document is parsed again after the branches.
                initDoc();
            }
            // isBodyEmpty also reports true when nothing could be parsed. Either way, the page is
            // treated as an error page.
            if (html == null || isBodyEmpty()) {
                isLoadErrorPage = true;
                //url为空时直接使用错误页地址，否则只替换基础地址
                if (url == null) {
                    url = "file:///android_asset/errorpage/error.html";
                } else {
                    fileUrl = "file:///android_asset/errorpage/error.html";
                }
                try {
                    // The %error and %link placeholders receive the HTML-encoded status text and
                    // URL. If the asset cannot be read, html keeps whatever the failed response
                    // decoded to, possibly null.
                    String errorHtml = MyUtils.readInputStream(MainActivity.getInstance().getAssets().open("errorpage/error.html"));
                    //开始解析错误页面模板，替换错误提示
                    html = errorHtml.replace("%error", TextUtils.htmlEncode(result.getStatusStr()))
                            .replace("%link", TextUtils.htmlEncode(url));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (result.isDownloadContentType() || result.getContentLength() > WebCore.maxEntityLength) {
            //显示下载页面
            if (url == null) {
                url = "file:///android_asset/downloadPage/downloadpage.html";
            } else {
                fileUrl = "file:///android_asset/downloadPage/downloadpage.html";
            }
            try {
                String downloadHtml = MyUtils.readInputStream(MainActivity.getInstance().getAssets().open("downloadPage/downloadpage.html"));
                // A URL with no path segment, such as a bare host, gives an empty name.
                String name = Uri.parse(url).getLastPathSegment();
                //开始解析下载页面模板，替换下载地址
                html = downloadHtml.replace("%size", TextUtils.htmlEncode(MyUtils.sizeToString(result.getContentLength())))
                        .replace("%name", TextUtils.htmlEncode(name == null ? "" : name))
                        .replace("%link", TextUtils.htmlEncode(url));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Normal case: the decoded response body is used as is.
            html = result.decodeResult();
        }
        // The result is released here, once its content has been taken. Nothing below reads it
        // again.
        result.recycle();
        // initDoc returns early on empty or null html. In that case doc stays null, unless the
        // earlier error-body parse set it, and all of the post-processing below is skipped.
        initDoc();
        if (doc != null) {
            // The calls short-circuit. WML conversion runs only when the page has no meta refresh
            // and no form elements. Because the redirect check runs first, a refresh meta is
            // always neutralised and recorded even on form or WML pages.
            if (!initRedirectUrl() && !initForms()) {
                initWmlToHtml();
            }
            initTitle();
            initFixPageDensity();
            // Without this text, a redirecting or empty page would show a blank screen. The
            // message shown depends on whether a refresh target was found.
            if (isBodyEmpty()) {
                if (redirectUrl == null) {
                    doc.body().appendText(App.getResString(R.string.Commons_PageBodyIsEmpty));
                } else {
                    doc.body().appendText(App.getResString(R.string.Commons_Redirecting));
                }
            }
            // Serialises the edited DOM back into html. Injected scripts, moved metas, WML buttons
            // and the notice text are carried into the string only by this step, so any DOM edit
            // must come before it.
            html = doc.html();
            // Runs last so that the night stylesheet is added to the final string, after which the
            // document is reparsed.
            checkNightMode();
        }
    }

    /**
     * Parses html against url as the base URI, which is what makes absUrl resolve relative links.
     * Empty html, or a parse exception, leaves doc as it was. Both derived text caches are cleared
     * so that they are rebuilt from the new tree.
     */
    private void initDoc() {
        if (TextUtils.isEmpty(html)) return;
        try {
            doc = Jsoup.parse(html, url);
            // With pretty printing off, doc.html() keeps the source whitespace instead of
            // reindenting it.
            doc.outputSettings().prettyPrint(false);
            // XML output syntax makes jsoup write void elements in self-closed form.
            doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
            bodyText = null;
            pureVisibleBodyHtml = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPureVisibleBodyHtml() {
        if (doc != null) {
            // Cloned so that removing scripts and styles does not alter the live document that the
            // WebView and the other queries use.
            Element body = doc.body().clone();
            body.select("script, style").remove();
            pureVisibleBodyHtml = body.html();
        }
    }

    /**
     * Prefers the document title. Otherwise it takes the title attribute of the first WML card
     * that has a non-empty one, and if neither exists, title is left unchanged.
     */
    private void initTitle() {
        String doc_title = doc.title();
        if (doc_title != null && doc_title.length() > 0) {
            title = doc_title;
            return;
        }
        //如果页面的标题为空,那么寻找 card 元素的 title 属性
        for (Element card : doc.getElementsByTag("card")) {
            String card_title = card.attr("title");
            if (card_title != null && card_title.length() > 0) {
                title = card_title;
                break;
            }
        }
    }

    /**
     * Updates both html and doc. In the constructor, html is regenerated from doc right
     * afterwards, so the DOM append is the edit that lasts. A string without </head> is simply
     * left unchanged by replaceFirst.
     */
    private void initFixPageDensity() {

        if (doc.head().select("meta[name=viewport]").size() == 0) {
            html = html.replaceFirst("</head>", DefaultViewPortMeta + "</head>");
            doc.head().append(DefaultViewPortMeta);
        }

    }

    /**
     * Returns the WML anchor elements in body order, or null if the lookup throws, for example
     * when doc is null.
     */
    public Elements getAnchors() {
        try {
            return doc.body().getElementsByTag("anchor");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs only when the body contains a WML card, and returns false for ordinary HTML. It
     * converts the card's timer into a meta refresh, turns each anchor into a clickable button
     * with a script handler, moves WML meta elements into the head, and maps select attributes to
     * their HTML forms. The return value is not used by the constructor.
     */
    private boolean initWmlToHtml() {
        Element wmlCard = JsoupHelper.findFirstElementByTagName("card", doc.body());
        if (wmlCard == null) {
            //是正常页面
            return false;
        }

        /*
         * Wml Timer
         */
        String ontimer = wmlCard.attr("ontimer");
        // Falls back to the first ontimer or onenterforward onevent and its go href, resolved
        // against the base URI. If any piece is missing, the exception is swallowed and ontimer
        // stays empty.
        if (ontimer == null || ontimer.length() == 0) {
            try {
                ontimer = wmlCard.select("onevent[type=ontimer], onevent[type=onenterforward]").get(0).select("go[href]").first().absUrl("href");
            } catch (Exception e) {

            }
        }
        if (ontimer != null && ontimer.length() > 0) {
            Element meta_refresh = new Element(Tag.valueOf("meta"), doc.baseUri());
            meta_refresh.attr("http-equiv", "refresh");
            // Delay in seconds used when the card has no timer element or its value does not
            // parse.
            int timerNum = 10;
            try {
                Element timer = JsoupHelper.findFirstElementByTagName("timer", wmlCard);
                if (timer != null) {
                    // A WML timer value counts tenths of a second, so it is divided by ten and
                    // truncated; a value of 25 becomes 2.5 and then 2 seconds. The timer element
                    // is removed so that it is not rendered.
                    timerNum = (int) (Float.valueOf(timer.val()) / 10);
                    timer.remove();
                }
            } catch (Exception e) {
            }
            meta_refresh.attr("content", timerNum + "; url=" + ontimer);
            doc.head().appendChild(meta_refresh);
            wmlCard.removeAttr("ontimer");
        }

        /*
         * <anchor></anchor>
         */
        boolean is_prev_event = false;
        // These flags are declared outside the loop and cleared for each anchor, so an anchor with
        // no child elements counts as neither prev nor refresh.
        boolean is_refresh_event = false;
        AbstractCollection<Element> anchors = getAnchors();
        for (Element anchor : anchors) {
            is_prev_event = is_refresh_event = false;
            //获取anchor的child值（如果是prev和refresh的话，以JS方法处理）
            try {
                // child(0) throws when the anchor has no child elements. The exception is caught,
                // and both flags stay false.
                is_prev_event = anchor.child(0).tagName().equalsIgnoreCase("prev");
                try {
                    is_refresh_event = anchor.child(0).tagName().equalsIgnoreCase("refresh");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //为anchor添加button
            Element button = new Element(Tag.valueOf("button"), doc.baseUri());
            button.text(anchor.text());

            for (int i = 0; i < anchor.childNodes().size(); i++) {
                Node node = anchor.childNodes().get(i);
                if (node instanceof TextNode) {
                    node.remove();
                }
            }
            anchor.prependChild(button);
            // A prev child becomes a host back call and a refresh child becomes a page reload.
            // Every other anchor goes through dealanchor.
            if (is_prev_event) {
                anchor.attr("onclick", "local_obj.back()");
            } else if (is_refresh_event) {
                anchor.attr("onclick", "location.reload()");
            } else {
                anchor.attr("onclick", "dealanchor(this)");
            }
        }
        // dealanchor records the anchor's zero-based index and its text. It resolves go's href
        // through a temporary a element and collects the postfields, looking up the value of a
        // same-named input, select or textarea for each value starting with $. The result is
        // passed as JSON to local_obj.anchorForm, and any script error is reported through
        // local_obj.alert.
        if (anchors.size() > 0) {
            doc.head().append("<script>" +
                    "function dealanchor(anchor) {\n" +
                    "    function getInputValue(inputName) {\n" +
                    "        while (inputName.substr(0, 1) == '(') {\n" +
                    "            inputName = inputName.substring(1, inputName.length - 1);\n" +
                    "        }\n" +
                    "        var element = document.querySelector('input[name=' + inputName + '],select[name=' + inputName + '],textarea[name=' + inputName + ']');\n" +
                    "        return element && element.value || '';\n" +
                    "    }\n" +
                    "    try {\n" +
                    "        var forminfo = {};\n" +
                    "        var anchors = document.querySelectorAll('anchor');\n" +
                    "        for (var i = 0; i < anchors.length; i++) {\n" +
                    "            if (anchors[i] == anchor) {\n" +
                    "                forminfo.index = i;\n" +
                    "                break;\n" +
                    "            }\n" +
                    "        }\n" +
                    "        forminfo.btnStr = anchor.innerText;\n" +
                    "        forminfo.baseUrl = document.URL;\n" +
                    "        var go = anchor.querySelector('go');\n" +
                    "        var convertA = document.createElement('a');\n" +
                    "        convertA.href = go.getAttribute('href');\n" +
                    "        forminfo.url = convertA.href;\n" +
                    "        forminfo.method = go.getAttribute('method');\n" +
                    "        forminfo.inputs = [];\n" +
                    "        var postfields = anchor.querySelectorAll('postfield');\n" +
                    "        for (var i = 0; i < postfields.length; i++) {\n" +
                    "            var postf = postfields[i];\n" +
                    "            var name = postf.getAttribute('name');\n" +
                    "            if (name == '' || name == null) continue;\n" +
                    "            var value = postf.getAttribute('value');\n" +
                    "            var isHidden = true;\n" +
                    "            if (value.substr(0, 1) == '$') {\n" +
                    "                isHidden = false;\n" +
                    "                value = getInputValue(value.substr(1));\n" +
                    "            }\n" +
                    "            forminfo.inputs.push({'name': name, 'value': value, 'isHidden': isHidden});\n" +
                    "        }\n" +
                    "        window.local_obj.anchorForm(JSON.stringify(forminfo));\n" +
                    "    } catch (e) {\n" +
                    "        window.local_obj.alert('error', '' + e);\n" +
                    "    }\n" +
                    "}" + "</script>");
        }

        /*
         * <meta />
         */
        Element head = doc.head();
        // Only direct meta children of the wml element are moved. If there is no wml element, the
        // resulting null dereference is caught and logged.
        try {
            Element wml = JsoupHelper.findFirstElementByTagName("wml", doc.body());
            for (Element elm : wml.children()) {
                if (elm.tagName().equalsIgnoreCase("meta")) {
                    elm.remove();
                    head.appendChild(elm);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /*
         * <select>
         * 1.by "multiple" attr
         * 2.by option value
         */
        for (Element select : wmlCard.getElementsByTag("select")) {
            if ("false".equals(select.attr("multiple"))) {
                select.removeAttr("multiple");
            } else if ("true".equals(select.attr("multiple"))) {
                select.attr("multiple", "multiple");
            }
            String select_val = select.val();
            for (Element option : select.getElementsByTag("option")) {
                if (option.val().equals(select_val)) {
                    option.attr("selected", "selected");
                }
            }
            select.removeAttr("value");
        }

        return true;
    }

    /**
     * Never returns null: a page without a document gives an empty list.
     */
    public Elements getForms() {
        if (doc == null) {
            return new Elements();
        }
        return doc.body().getElementsByTag("form");
    }

    /**
     * Returns false when there are no forms. Otherwise it injects dealform and wires submit and
     * image inputs, plus button elements with type=submit, to call it. dealform gathers the
     * clicked form's index, URL, method and fields, and returns the host's answer from
     * local_obj.form. Because handlers are written as "return dealform(this)", a false answer
     * cancels the browser's own submission, while a script error returns true and lets it proceed.
     */
    private boolean initForms() {
        AbstractCollection<Element> forms = getForms();
        if (forms.size() <= 0) {
            return false;
        }
        doc.head().append("<script>" +
                "function dealform(submitBtn) {\n" +
                "    try {\n" +
                "        var form = submitBtn.parentNode;\n" +
                "        while (form.tagName !== 'FORM') {\n" +
                "            form = form.parentNode;\n" +
                "        }\n" +
                "        var forminfo = {};\n" +
                "        var allForms = document.querySelectorAll('form');\n" +
                "        for (var i = 0; i < allForms.length; i++) {\n" +
                "            if (form === allForms[i]) {\n" +
                "                forminfo.index = i;\n" +
                "                break;\n" +
                "            }\n" +
                "        }\n" +
                "        var btnStr = submitBtn.value;\n" +
                "        forminfo.btnStr = btnStr;\n" +
                "        forminfo.baseUrl = document.URL;\n" +
                "        forminfo.url = form.action;\n" +
                "        if (typeof forminfo.url !== 'string') forminfo.url = form.getAttribute('action');\n" +
                "        forminfo.method = form.getAttribute('method');\n" +
                "        forminfo.inputs = [];\n" +
                "        var inputs = form.querySelectorAll('input,select,textarea');\n" +
                "        for (var i = 0; i < inputs.length; i++) {\n" +
                "            var input = inputs[i];\n" +
                "            var type = input.getAttribute('type');\n" +
                "            var name = input.getAttribute('name');\n" +
                "            var values = input.value;\n" +
                "            if (type == 'submit') {\n" +
                "                if (name && input === submitBtn) forminfo.inputs.push({'name': name, 'value': values, 'isHidden': true});\n" +
                "            } else if(type == 'image') {\n" +
                "                if (input !== submitBtn) continue;\n" +
                "                var prefix = name ? name + '.' : '';\n" +
                "                forminfo.inputs.push({'name': prefix + 'x', 'value': '11', 'isHidden': true});\n" +
                "                forminfo.inputs.push({'name': prefix + 'y', 'value': '6', 'isHidden': true});\n" +
                "            } else if(type == 'radio' || type == 'checkbox') {\n" +
                "                if (input.checked) {\n" +
                "                   forminfo.inputs.push({'name': name, 'value': values, 'isHidden': false});\n" +
                "                }\n" +
                "            } else if (name) {\n" +
                "                forminfo.inputs.push({'name': name, 'value': values, 'isHidden': type == 'hidden'});\n" +
                "            }\n" +
                "        }\n" +
                "        return window.local_obj.form(JSON.stringify(forminfo));\n" +
                "    } catch (e) {\n" +
                "        return true;\n" +
                "    }\n" +
                "}" +
                "</script>");
        for (Element form : forms) {

            for (Element button : form.getElementsByTag("input")) {
                String type = button.attr("type");
                // A handler already set by the page is kept, so only plain submit controls are
                // routed to the host.
                if (!TextUtils.isEmpty(button.attr("onclick"))) {
                    continue;
                }
                if (type.equalsIgnoreCase("submit") || type.equalsIgnoreCase("image")) {
                    button.attr("onclick", "return dealform(this)");
                }
            }
            // Only buttons with an explicit type=submit attribute match this selector.
            for (Element button : form.select("button[type=submit]")) {
                if (!TextUtils.isEmpty(button.attr("onclick"))) {
                    continue;
                }
                button.attr("onclick", "return dealform(this)");
            }
        }

        return true;

    }

    /**
     * A body counts as non-empty when it has at least two descendant elements or any non-blank
     * text. For example, body plus a single br gives a count of 2 and is empty, while body plus
     * two elements gives 3 and is not.
     */
    private boolean isBodyEmpty() {
        if (doc != null) {
            Element body = doc.body();
            if (body != null && (body.getAllElements().size() >= 3 || !TextUtils.isEmpty(body.text().trim()))) {
                //getAllElements 包含 body 本身
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when any meta refresh exists, even if no URL could be parsed from it. Each such
     * meta is renamed so that the WebView ignores it; the caller performs the redirect from
     * redirectUrl and redirectDelay instead. If several refresh metas exist, the last one that
     * parses wins.
     */
    private boolean initRedirectUrl() {
        boolean result = false;
        for (Element meta : doc.head().getElementsByTag("meta")) {
            if (meta.attr("http-equiv").equalsIgnoreCase("refresh")) {
                result = true;
                //屏蔽页面刷新
                meta.attr("http-equiv", "zd-refresh");
                String content = meta.attr("content");
                // For content "5; url=next.html", pointIndex finds the semicolon and urlIndex
                // finds the first equals sign. The text after that sign is resolved against the
                // base, and the delay becomes 5 × 1000 = 5000 ms. A content of "0.5;url=x" gives
                // 500 ms. An unparsable delay keeps the previous value, 1000 ms by default.
                int pointIndex = content.indexOf(";");
                int urlIndex = content.indexOf("=");
                if (urlIndex != -1 && pointIndex != -1) {
                    String url = content.substring(urlIndex + 1);
                    Element a = new Element(Tag.valueOf("a"), doc.baseUri());
                    a.attr("href", url);
                    redirectUrl = a.absUrl("href");
                    try {
                        redirectDelay = (int) (Float.valueOf(content.substring(0, pointIndex)) * 1000);
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Brings html in line with the night-mode setting. It returns true only when it rewrote html
     * and reparsed doc, which happens on inserting the stylesheet or removing it. Insertion is
     * skipped when the exact stylesheet text is already present, so repeated calls do not stack
     * copies. It is synchronized with the other methods that swap html and doc.
     */
    public synchronized boolean checkNightMode() {
        boolean result = false;
        if (html == null) return result;
        if (SettingActivity.isNightMode()) {
            if (!isNightMode && !html.contains(nightCssHtml)) {
                //切换到夜间模式时插入夜间样式
                html = html.replaceFirst("</head>", nightCssHtml + "</head>");
                initDoc();
                result = true;
            }
            isNightMode = true;
        } else {
            if (isNightMode) {
                html = html.replaceFirst(nightCssHtml, "");
                initDoc();
                result = true;
            }
            isNightMode = false;
        }
        return result;
    }

    public void saveState(float scale, int scrollX, int scrollY) {
        this.scale = scale;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    public Float getScale() {
        // The home page never restores a stored zoom.
        if (url.equals(BrowserWindow.getHomeUrl())) {
            return null;
        }
        return scale;
    }

    /**
     * A null value is ignored here, whereas the Float overload stores null.
     */
    public void setScale(Double scale) {
        if (scale != null) {
            this.scale = scale.floatValue();
        }
    }

    public String getBaseUrl() {
        // Bundled template pages load from their asset address but keep the requested URL for
        // display.
        return !TextUtils.isEmpty(fileUrl) ? fileUrl : url;
    }

    /**
     * Reparses immediately. Empty html keeps the previous doc, because initDoc returns early.
     */
    public void setHtml(String html) {
        this.html = html;
        this.initDoc();
    }

    public String getEncoding() {
        // Reports the platform default charset, not any charset declared by the page.
        return Charset.defaultCharset().name();
    }


    /**
     * Returns null when the text is not valid JSON or the page cannot be built.
     */
    public static WebPage valueOf(String json) {
        try {
            return valueOf(new JSONObject(json));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the same keys that toJSON writes. Only content, addresses, title, zoom and scroll are
     * restored. History links, the redirect target and the error flag start empty, and the page is
     * not re-run through the constructor's rewriting.
     */
    public static WebPage valueOf(JSONObject webData) {
        WebPage webPage = null;
        try {
            webPage = new WebPage();
            webPage.url = webData.optString("url", null);
            webPage.fileUrl = webData.optString("fixedUrl", null);
            webPage.html = webData.optString("html", null);
            // toJSON stores an empty html for the home page, so its content is taken from the
            // app's cached home HTML instead.
            if (BrowserWindow.getHomeUrl().equals(webPage.url)) {
                //首页从不保存页面内容
                webPage.html = App.getCachedHomeFileHTML();
            }
            webPage.title = webData.optString("title", null);
            // optDouble returns NaN for a missing or non-numeric key, which leaves scale null.
            Double scale = webData.optDouble("scale");
            if (scale != null && !scale.isNaN()) {
                webPage.scale = scale.floatValue();
            }
            webPage.scrollX = webData.optInt("scrollx", 0);
            webPage.scrollY = webData.optInt("scrolly", 0);
            //init doc
            webPage.initDoc();
            return webPage;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The org.json bundled with Android drops a key when its value is null, so null fields are
     * absent here and come back as null through optString in valueOf.
     */
    public JSONObject toJSON() throws Exception {
        return new JSONObject()
                .put("url", url)
                .put("fixedUrl", fileUrl)
                .put("html", BrowserWindow.getHomeUrl().equals(url) ? "" : html)
                .put("title", title)
                .put("scale", scale)
                .put("scrollx", scrollX)
                .put("scrolly", scrollY);

    }

    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.toString();
    }

    /**
     * A null argument is ignored. Otherwise both directions of the link are set, replacing any
     * current next page.
     */
    public void linkNextPage(WebPage nextPage) {
        if (nextPage == null) return;
        this.nextPage = nextPage;
        this.nextPage.lastPage = this;
    }

    /**
     * Splices newPage into this page's slot in the history list. Both links are cleared before
     * recycle. Otherwise recycle would null out the neighbours' pointers, which now point to
     * newPage. This page's content and cache files are then released.
     */
    public void swapPage(WebPage newPage) {
        if (lastPage != null) {
            lastPage.nextPage = newPage;
            newPage.lastPage = lastPage;
        }
        if (nextPage != null) {
            nextPage.lastPage = newPage;
            newPage.nextPage = nextPage;
        }
        lastPage = null;
        nextPage = null;
        recycle();
    }

    /**
     * Writes html to a new timestamped file under the app temp directory, creating the directory
     * if needed. The previous file is deleted only after the new write succeeds. If anything
     * fails, savedHtmlPath keeps its old value.
     */
    private void savePageHtml() {
        if (TextUtils.isEmpty(html)) {
            Log.w("fax", "savePageHtml: html is empty");
            return;
        }
        try {
            File tempDir = App.getDataTempDir();
            Log.d("fax", "savePageHtml: tempDir=" + (tempDir != null ? tempDir.getAbsolutePath() : "null") + ", exists=" + (tempDir != null ? tempDir.exists() : false));
            if (tempDir != null && !tempDir.exists()) {
                tempDir.mkdirs();
                Log.d("fax", "savePageHtml: mkdirs result=" + tempDir.exists());
            }
            if (tempDir != null && tempDir.exists()) {
                File cacheFile = new File(tempDir, "page_" + System.currentTimeMillis() + ".html");
                Log.d("fax", "savePageHtml: writing to " + cacheFile.getAbsolutePath());
                MyUtils.writeOutputStream(html, new FileOutputStream(cacheFile));
                //删除旧版本缓存
                if (savedHtmlPath != null) {
                    new File(savedHtmlPath).delete();
                }
                savedHtmlPath = cacheFile.getPath();
                Log.d("fax", "savePageHtml: saved, path=" + savedHtmlPath);
            } else {
                Log.e("fax", "savePageHtml: tempDir not available");
            }
        } catch (Exception e) {
            Log.e("fax", "savePageHtml: error", e);
        }
    }

    /**
     * The stored path is replaced only when the bitmap was written. setCachedViewPath then deletes
     * the screenshot it supersedes.
     */
    public void saveViewCache(Bitmap cache) {
        File cacheFile = new File(App.getDataTempDir(), "page_" + System.currentTimeMillis() + ".cache");
        if (ScreenshotUtil.savePic(cache, cacheFile)) {
            this.setCachedViewPath(cacheFile.getPath());
        }
    }

    private void setCachedViewPath(String cachedViewPath) {
        if (this.cachedViewPath != null) {
            //删除旧版本缓存
            new File(this.cachedViewPath).delete();
        }
        this.cachedViewPath = cachedViewPath;
    }

    /**
     * Needs both a recorded path and the file still being on disk.
     */
    public boolean isCachedView() {
        return cachedViewPath != null && new File(cachedViewPath).exists();
    }

    /**
     * When content was dropped by saveDiskCache, it is read back from savedHtmlPath and reparsed.
     * Returns true when html is now in memory. It returns false when there is no saved file, the
     * file is gone, or reading fails.
     */
    public synchronized boolean checkRestoreFromCache() {
        if (html == null || doc == null) {
            Log.d("fax", "checkRestoreFromCache: need restore, html=" + (html != null) + ", savedHtmlPath=" + savedHtmlPath);
            if (savedHtmlPath == null) {
                Log.e("fax", "checkRestoreFromCache: savedHtmlPath is null");
                return false;
            }
            File cacheFile = new File(savedHtmlPath);
            if (!cacheFile.exists()) {
                Log.e("fax", "checkRestoreFromCache: file not exists: " + savedHtmlPath);
                return false;
            }
            try {
                html = MyUtils.readInputStream(new FileInputStream(cacheFile));
                initDoc();
                boolean restored = html != null;
                Log.d("fax", "checkRestoreFromCache: restored, htmlLen=" + (html != null ? html.length() : 0) + ", doc=" + (doc != null));
                return restored;
            } catch (Exception e) {
                Log.e("fax", "checkRestoreFromCache: error", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Memory is released only when savedHtmlPath is set after the save. If the first save fails,
     * the page keeps its content rather than losing it.
     */
    public synchronized void saveDiskCache() {
        savePageHtml();
        if (savedHtmlPath != null) {
            html = null;
            doc = null;
            pureVisibleBodyHtml = null;
            bodyText = null;
        }
    }

    /**
     * Unlinks both neighbours by clearing their pointers back to this page; it does not link the
     * two neighbours to each other. It then drops the content under the instance lock and deletes
     * both cache files. Afterwards the page has no content until setHtml is called.
     */
    public void recycle() {
        if (lastPage != null) {
            lastPage.setNextPage(null);
            lastPage = null;
        }
        if (nextPage != null) {
            nextPage.setLastPage(null);
            nextPage = null;
        }
        title = null;
        synchronized (this) {
            html = null;
            doc = null;
            pureVisibleBodyHtml = null;
        }
        bodyText = null;
        if (cachedViewPath != null) {
            new File(cachedViewPath).delete();
            cachedViewPath = null;
        }
        if (savedHtmlPath != null) {
            new File(savedHtmlPath).delete();
            savedHtmlPath = null;
        }
    }

    public String getBodyPlainText() {
        // Computed once per parse. The result is null while doc is null.
        if (bodyText == null && doc != null) {
            bodyText = JsoupHelper.getPlainText(doc.body());
        }
        return bodyText;
    }

    @Deprecated
    public String getAllBodyNodesStr() {
        return getBodyPlainText();
    }

    public ArrayList<Node> getAllBodyNodes() {
        ArrayList<Node> result;
        try {
            // A missing document makes this throw, and an empty list is returned instead.
            result = MyUtils.getAllNode(doc.body());
        } catch (Exception e) {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * An empty pattern always matches. Alternatives are separated by ASCII or full-width
     * semicolons, and empty parts are skipped. For example, "next；more" is true when the body text
     * contains "next" or "more".
     */
    public boolean contains(String str) {
        if (str.length() == 0) {
            return true;
        }
        str = str.replace("；", ";");
        String[] strl = str.split(";");
        String all = getBodyPlainText();
        for (String s : strl) {
            if (s.length() > 0 && all != null && all.contains(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like the one-argument form, but searches only the part of the plain text that
     * MyUtils.cutString takes between the two markers. With both markers empty, it falls back to
     * the whole body, and an empty cut gives false.
     */
    public boolean contains(String str, String elementStart, String elementEnd) {
        if (str.length() == 0) {
            return true;
        }
        if (TextUtils.isEmpty(elementStart) && TextUtils.isEmpty(elementEnd)) {
            return contains(str);
        }
        String cutText = MyUtils.cutString(getBodyPlainText(), elementStart, elementEnd);
        if (TextUtils.isEmpty(cutText)) {
            return false;
        }
        str = str.replace("；", ";");
        String[] strl = str.split(";");
        for (String s : strl) {
            if (s.length() > 0 && cutText.contains(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects links whose text equals, or contains, str. For n counting from one, it returns as
     * soon as the nth match is seen; other values of n go to MyUtils.getAppearNumInList over all
     * matches. With links "Next", "Next page" and "Prev", str "Next" and n 2, the containing mode
     * returns the href of "Next page". An empty str first tries the nth link of any text.
     */
    private String getLinkByTextImpl(Element startElement, String str, int n, boolean equally) {
        if (str == null || startElement == null) return null;
        Elements linkList = startElement.select("a[href]");
        if (str.length() == 0) {//如果规则为空，返回第n个链接
            Element link = MyUtils.getAppearNumInList(linkList, n);
            if (link != null) {
                return link.absUrl("href");
            }
        }
        Elements bySome = new Elements();
        String text;
        for (Element link : linkList) {
            text = link.text();
            if ((equally && text.equals(str)) || (!equally && text.contains(str))) {
                bySome.add(link);
                if (n == bySome.size()) {
                    return link.absUrl("href");
                }
            }
        }
        Element link = MyUtils.getAppearNumInList(bySome, n);
        if (link != null) {
            return link.absUrl("href");
        } else {
            return null;
        }
    }

    public String getLinkByText(String str) {
        return getLinkByText(str, null, null, 1, false);
    }

    public String getLinkByText(String str, String elementStart, String elementEnd, int n) {
        return getLinkByText(str, elementStart, elementEnd, n, false);
    }

    /**
     * The search area is the body, or, when a marker is given, the visible-HTML slice between the
     * markers reparsed on its own. Semicolon-separated alternatives are tried in order, and the
     * first non-empty href wins. A marker that cuts nothing gives null.
     */
    public String getLinkByText(String str, String elementStart, String elementEnd, int n, boolean equally) {
        if (str == null || doc == null) return null;
        Element searchArea;
        if (TextUtils.isEmpty(elementStart) && TextUtils.isEmpty(elementEnd)) {
            searchArea = doc.body();
        } else {
            Document searchDoc = getSearchDocFromCutHtml(elementStart, elementEnd);
            if (searchDoc != null) {
                searchArea = searchDoc.body();
            } else {
                searchArea = null;
            }
        }
        if (searchArea == null) {
            return null;
        }
        if (str.length() == 0) {//如果规则为空，返回第n个链接
            return getLinkByTextImpl(searchArea, str, n, equally);
        }
        //按；拆分，依次查找
        for (String s : str.replace("；", ";").split(";")){
            if (s.length() == 0) {
                continue;
            }
            String result = getLinkByTextImpl(searchArea, s, n, equally);
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        }
        return null;
    }

    public List<String> getImageLinks() {
        return getImageLinks(doc);
    }

    private List<String> getImageLinks(Document used) {
        List<String> links = new ArrayList<>();
        // Only img elements with a src are scanned. A link is taken only when
        // the image is wrapped in an anchor that has no text of its own and a non-fragment href.
        for (Element element : used.getElementsByTag("img")) {
            if (!TextUtils.isEmpty(element.attr("src"))) {
                Element parent = element.parent();
                if (parent.tagName().equalsIgnoreCase("a") && TextUtils.isEmpty(parent.text())
                        && !parent.attr("href").startsWith("#")) {
                    links.add(parent.absUrl("href"));
                }
            }
        }
        return links;
    }

    private List<Element> getImageElements(Document used) {
        List<Element> imgs = new ArrayList<>();
        for (Element element : used.getElementsByTag("img")) {
            if (!TextUtils.isEmpty(element.attr("src"))) {
                imgs.add(element);
            }
        }
        return imgs;
    }

    /**
     * Text and password inputs are included, as well as any element without a type. Textareas
     * normally have no type attribute, so they are always included.
     */
    private List<Element> getInputableElements(Document used) {
        List<Element> inputables = new ArrayList<>();
        for (Element element : used.select("input, textarea")) {
            String type = element.attr("type");
            if ("text".equalsIgnoreCase(type) || "password".equalsIgnoreCase(type) || TextUtils.isEmpty(type)) {
                inputables.add(element);
            }
        }
        return inputables;
    }

    /**
     * The markers are matched against HTML source with script and style removed, tags included,
     * not against plain text as contains() does. The slice is parsed with the page's base URI so
     * that relative links still resolve through absUrl.
     */
    private Document getSearchDocFromCutHtml(String elementStart, String elementEnd) {
        if (pureVisibleBodyHtml == null) {
            initPureVisibleBodyHtml();
        }
        if (pureVisibleBodyHtml == null) {
            return null;
        }
        String elementCut = MyUtils.cutString(pureVisibleBodyHtml, elementStart, elementEnd);
        if (TextUtils.isEmpty(elementCut)) {
            return null;
        } else {
            return Jsoup.parseBodyFragment(elementCut, doc.baseUri());
        }
    }

    /**
     * Returns the nth wrapping-link address from getImageLinks within the body or the marker
     * slice. Returns null when there is nothing to search.
     */
    public String getImageLink(String elementStart, String elementEnd, int n) {
        Document searchDoc;
        if (TextUtils.isEmpty(elementStart) && TextUtils.isEmpty(elementEnd)) {
            searchDoc = doc;
        } else {
            searchDoc = getSearchDocFromCutHtml(elementStart, elementEnd);
        }
        if (searchDoc == null) {
            return null;
        }
        List<String> imgLinks = getImageLinks(searchDoc);
        return MyUtils.getAppearNumInList(imgLinks, n);
    }

    /**
     * Same search area as getImageLink, but it returns the nth img element that has a src, whether
     * or not it is wrapped in a link.
     */
    public Element getImageElement(String elementStart, String elementEnd, int n) {
        Document searchDoc;
        if (TextUtils.isEmpty(elementStart) && TextUtils.isEmpty(elementEnd)) {
            searchDoc = doc;
        } else {
            searchDoc = getSearchDocFromCutHtml(elementStart, elementEnd);
        }
        if (searchDoc == null) {
            return null;
        }
        List<Element> imgLinks = getImageElements(searchDoc);
        return MyUtils.getAppearNumInList(imgLinks, n);
    }

    /**
     * Returns the nth element from getInputableElements within the body or the marker slice.
     */
    public Element getInputableElement(String elementStart, String elementEnd, int n) {
        Document searchDoc;
        if (TextUtils.isEmpty(elementStart) && TextUtils.isEmpty(elementEnd)) {
            searchDoc = doc;
        } else {
            searchDoc = getSearchDocFromCutHtml(elementStart, elementEnd);
        }
        if (searchDoc == null) {
            return null;
        }
        List<Element> inputables = getInputableElements(searchDoc);
        return MyUtils.getAppearNumInList(inputables, n);
    }

    /**
     * Prefers a single exact text match. The first scan stops after two exact hits. With exactly
     * one, that link alone is returned. With none, or two or more, every link whose text contains
     * str is returned, including the exact ones.
     */
    public String[] getLinksByText(String str) {
        if (str == null) {
            return new String[0];
        }
        ArrayList<String> linkList = new ArrayList<>();
        Element element;
        Elements links = doc.body().select("a[href]");
        for (Iterator<Element> it = links.iterator(); it.hasNext(); ) {
            element = it.next();
            if (element.text().equals(str)) {
                linkList.add(element.absUrl("href"));
                if (linkList.size() >= 2) {
                    break;
                }
            }
        }
        if (linkList.size() == 1) {
            return linkList.toArray(new String[1]);
        }
        linkList.clear();
        for (Iterator<Element> it = links.iterator(); it.hasNext(); ) {
            element = it.next();
            if (element.text().contains(str)) {
                linkList.add(element.absUrl("href"));
            }
        }
        //输出结果
        return linkList.toArray(new String[linkList.size()]);
    }

    public Elements getTextByLink(String url) {
        Elements elements = new Elements();

        if (url == null) return elements;
        Elements aElements = doc.body().select("a[href]");
        Element aElement;
        for (; url.endsWith("/") || url.endsWith("?"); )
            url = url.substring(0, url.length() - 1);
        String href;
        for (Iterator<Element> it = aElements.iterator(); it.hasNext(); ) {
            aElement = it.next();
            href = aElement.absUrl("href");
            if (TextUtils.isEmpty(href)) continue;
            for (; href.endsWith("/") || href.endsWith("?"); )
                href = href.substring(0, href.length() - 1);
            if (url.equals(href)) {
                elements.add(aElement);
            }
        }
        return elements;
    }

    /**
     * 获取在"text"后的数字
     */
    public Long getNumAfterText(String text) {
        return getNumAfterText(text, null, 1);
    }

    /**
     * 获取在"text"和"end"之间的第n个数字
     */
    public Long getNumAfterText(String text, String end, int n) {
        // A digit run too long for a long makes Long.valueOf throw, and null is returned.
        String numStr = getNumStrAfterText(text, end, n);
        if (numStr == null) return null;
        try {
            return Long.valueOf(numStr);
        } catch (Exception e) {
            return null;
        }
    }

    public String getNumStrAfterText(String text, String end, int n) {
        String body = getBodyPlainText();
        String cutText = MyUtils.cutString(body, text, end);
        if (TextUtils.isEmpty(cutText)) {
            return null;
        }
        // \d* also matches the empty string at every non-digit position. Empty matches are
        // skipped, so only runs of ASCII digits are collected. For "page 3 of 12", with n 2, the
        // result is "12".
        Pattern pattern = Pattern.compile("\\d*");
        Matcher matcher = pattern.matcher(cutText);
        ArrayList<String> matches = new ArrayList<>();
        String r;
        while (matcher.find()) {
            r = matcher.group().trim();
            if (!"".equals(r)) {
                matches.add(r);
                if (matches.size() == n) {
                    return r;
                }
            }
        }
        try {
            return MyUtils.getAppearNumInList(matches, n);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the same selection as submitInputs, with forms taking priority over anchors, and
     * reports only whether the chosen form or anchor exists. The index comes from btnStr when it
     * is not given, and defaults to 1.
     */
    public boolean checkCanSubmitInputs(Integer form_index, String btnStr) {
        Elements anchors = getAnchors();
        Elements forms = getForms();
        //表单检测是否可以提交
        if (forms != null && forms.size() > 0) {
            if (form_index == null && !TextUtils.isEmpty(btnStr)) {
                form_index = getFormIndexBySubmitValue(btnStr);
            }
            Element currForm = MyUtils.getAppearNumInList(forms, form_index == null ? 1 : form_index);
            return currForm != null;
        } else if (anchors != null && anchors.size() > 0) {
            if (form_index == null && !TextUtils.isEmpty(btnStr)) {
                form_index = getAnchorIndexByButStr(btnStr);
            }
            Element anchor = MyUtils.getAppearNumInList(anchors, form_index == null ? 1 : form_index);
            return anchor != null;
        }
        return false;
    }

    /**
     * 根据表单或anchor生成提交地址和提交信息
     */
    public FormInfo submitInputs(Integer form_index, String btnStr, ArrayList<String> inputs, boolean write) {
        Elements anchors = getAnchors();
        Elements forms = getForms();
        String method = "get";
        String url = null;
        ArrayList<NameValuePair> params = null;
        //优先使用表单
        if (forms != null && forms.size() > 0) {
            if (form_index == null && !TextUtils.isEmpty(btnStr)) {
                form_index = getFormIndexBySubmitValue(btnStr);
            }
            Element currForm = MyUtils.getAppearNumInList(forms, form_index == null ? 1 : form_index);
            if (currForm == null) {
                return null;
            }
            params = getInputListFromForm(currForm, new ArrayList<>(inputs), btnStr, write);
            // jsoup's attr gives an empty string, not null, for a missing attribute, so a form
            // without a method yields an empty method here.
            method = currForm.attr("method");
            url = currForm.absUrl("action");
        } else if (anchors != null && anchors.size() > 0) {
            if (form_index == null && !TextUtils.isEmpty(btnStr)) {
                form_index = getAnchorIndexByButStr(btnStr);
            }
            Element anchor = MyUtils.getAppearNumInList(anchors, form_index == null ? 1 : form_index);
            if (anchor == null) {
                return null;
            }
            params = getInputListFromAnchor(anchor, new ArrayList<>(inputs), write);
            method = "get";
            try {
                method = JsoupHelper.findFirstElementByTagName("go", anchor).attr("method");
            } catch (Exception e) {
            }
            try {
                url = JsoupHelper.findFirstElementByTagName("go", anchor).absUrl("href");
            } catch (Exception e) {
            }
        }
        method = method == null ? "get" : method;
        if (params != null && url != null) {
            return new FormInfo(url, method, params);
        } else {
            return null;
        }
    }

    /**
     * Returns one plus the position of the first form having a submit input whose value contains
     * the text. Button elements are not considered.
     */
    private Integer getFormIndexBySubmitValue(String value) {
        if (!TextUtils.isEmpty(value)) {
            Elements forms = getForms();
            if (forms != null) {
                for (int i = 0; i < forms.size(); i++) {
                    for (Element submit : forms.get(i).select("input[type=submit]")) {
                        if (submit.attr("value").contains(value)) {
                            return i + 1;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks each anchor's generated button text first, then its whole text, and takes the first
     * anchor that matches. Returns one plus its position, or null.
     */
    private Integer getAnchorIndexByButStr(String value) {
        Integer result = null;
        if (!TextUtils.isEmpty(value)) {
            Elements anchors = getAnchors();
            if (anchors != null) {
                for (int i = 0; i < anchors.size(); i++) {
                    try {
                        if (JsoupHelper.findFirstElementByTagName("button", anchors.get(i)).text().contains(value)) {
                            result = i + 1;
                            break;
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (anchors.get(i).text().contains(value)) {
                            result = i + 1;
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Both forms and anchors are filled when both exist. Failures in either step are logged
     * without stopping the other.
     */
    public void fillInputList(Integer form_index, List<NameValuePair> inputs) {
        AbstractCollection<Element> anchors = getAnchors();
        Elements forms = getForms();
        if (forms.size() > 0) {
            try {
                fillFormInputList(form_index, inputs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (anchors.size() > 0) {
            try {
                fillAnchorsInputList(form_index, inputs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * form_index is used directly as a zero-based position, unlike the numbering used when
     * submitting. Hidden and image inputs are skipped. Checkboxes and radios are checked when
     * their value equals the supplied one, while other fields get a value attribute. html is then
     * regenerated so that the filled values appear when the page is shown again.
     */
    private void fillFormInputList(Integer form_index, List<NameValuePair> inputs) {
        if (form_index == null) {
            return;
        }
        Elements forms = getForms();
        if (forms.size() > form_index) {
            Element form = forms.get(form_index);
            int index;
            String name, type, value;
            for (Element node : form.select("input, select, textarea")) {
                type = node.attr("type");
                if ("hidden".equalsIgnoreCase(type) || "image".equalsIgnoreCase(type)) {
                    continue;
                }
                name = node.attr("name");
                index = MyUtils.getIndexFromInputsByName(inputs, name);
                if (index >= 0 && index < inputs.size()) {
                    value = inputs.get(index).getValue();
                    if (value == null) {
                        continue;
                    }
                    if ("checkbox".equalsIgnoreCase(type) || "radio".equalsIgnoreCase(type)) {
                        if (value.equals(node.attr("value"))) {
                            node.attr("checked", true);
                        }
                    } else {
                        node.attr("value", value);
                    }
                }
            }
            synchronized (this) {
                html = doc.html();
            }
        }
    }

    /**
     * For each postfield whose value references a field, such as "$(user)", the parentheses are
     * stripped to give "user". The first body field with that name receives the value stored under
     * the postfield's own name. html is then regenerated from the DOM.
     */
    private void fillAnchorsInputList(Integer form_index, List<NameValuePair> inputs) {
        if (form_index == null) {
            return;
        }
        Elements anchors = getAnchors();
        if (anchors.size() > form_index) {
            Element anchor = anchors.get(form_index);
            Elements postfields = anchor.getElementsByTag("postfield");
            int index;
            Element input;
            String name, value, inputs_name;

            Elements bodyInputs = doc.body().select("input, select, textarea");

            for (Element postfield : postfields) {
                name = postfield.attr("name");
                value = postfield.attr("value");
                if (value == null || !value.startsWith("$")) {
                    continue;
                }
                value = value.substring(1);
                while (value.startsWith("(")) {
                    value = value.substring(1);
                }
                while (value.endsWith(")")) {
                    value = value.substring(0, value.length() - 1);
                }
                inputs_name = value;
                for (Iterator<Element> it = bodyInputs.iterator(); it.hasNext(); ) {
                    input = it.next();
                    if (inputs_name.equals(input.attr("name"))) {
                        index = MyUtils.getIndexFromInputsByName(inputs, name);
                        if (index >= 0 && index < inputs.size()) {
                            value = inputs.get(index).getValue();
                            if (value != null) {
                                input.attr("value", value);
                            }
                        }
                        break;
                    }
                }
            }
            synchronized (this) {
                html = doc.html();
            }
        }
    }

    /**
     * Postfields are handled in order. Literal values are sent as they are. Each $ reference takes
     * the next queued value and fills the first matching body field. That field is removed from
     * the local list, so a later reference to the same name reaches the next field. With
     * hadEmpObj, the field's existing value is sent instead of the queued one. An empty queue
     * sends an empty string, and a reference with no matching field sends nothing.
     */
    private ArrayList<NameValuePair> getInputListFromAnchor(Element anchor, ArrayList<String> inputs, boolean hadEmpObj) {
        ArrayList<NameValuePair> params = new ArrayList<>();
        Element postfield;
        Elements bodyInputs = doc.body().select("input, select, textarea");
        String name, value, inputs_name;
        Element input;
        for (Iterator<Element> it = anchor.getElementsByTag("postfield").iterator(); it.hasNext(); ) {
            postfield = it.next();
            value = postfield.attr("value");
            if (!value.startsWith("$")) {
                params.add(new BasicNameValuePair(postfield.attr("name"), postfield.attr("value")));
                continue;
            }
            value = value.substring(1);
            while (value.startsWith("(")) {
                value = value.substring(1);
            }
            while (value.endsWith(")")) {
                value = value.substring(0, value.length() - 1);
            }
            inputs_name = value;
            for (int i = 0; i < bodyInputs.size(); i++) {
                input = bodyInputs.get(i);
                if (inputs_name.equals(input.attr("name"))) {
                    if (inputs.size() > 0) {
                        value = inputs.remove(0);
                        input = bodyInputs.remove(i);
                        if (hadEmpObj) {
                            params.add(new BasicNameValuePair(postfield.attr("name"), input.val()));
                        } else {
                            params.add(new BasicNameValuePair(postfield.attr("name"), value));
                        }
                        input.val(value);
                    } else {
                        params.add(new BasicNameValuePair(postfield.attr("name"), ""));
                    }
                    break;
                }
            }
        }
        synchronized (this) {
            html = doc.html();
        }
        return params;
    }

    /**
     * Walks every element of the form in document order, treating lst as a queue. Text, password
     * and untyped inputs, textareas and selects each take the next value, or an empty string when
     * the queue is empty, and have it written into the DOM. Hidden inputs send their own value
     * without using the queue. A checkbox or radio is sent only when the next value equals its own
     * value. Only the first image input or matching submit input is sent. For inputs, textareas
     * and selects, when getObjVal is set, an empty queued value keeps the field's existing value.
     */
    private ArrayList<NameValuePair> getInputListFromForm(Element form, ArrayList<String> lst, String submitBtnName, boolean getObjVal) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        boolean isPostedSubmit = false;
        String name, tagName, input_type, input_text;
        Element input;
        Elements inputs = form.getAllElements();
        for (int current = 0; current < inputs.size(); current++) {
            input = inputs.get(current);
            tagName = input.tagName();
            name = input.attr("name");
            if (name == null || name.length() == 0) {
                continue;
            }
            if (tagName.equalsIgnoreCase("input")) {
                if (getObjVal && lst.size() > 0 && TextUtils.isEmpty(lst.get(0))) {
                    //所给值为空时，使用输入框中已有的值
                    lst.remove(0);
                    params.add(new BasicNameValuePair(name, input.val()));
                    continue;
                }
                input_type = input.attr("type");
                if (input_type == null) {
                    input_type = "text";
                }
                if (input_type.equalsIgnoreCase("hidden")) {
                    params.add(new BasicNameValuePair(name, input.val()));
                } else if (input_type.equals("")
                        || input_type.equalsIgnoreCase("text")
                        || input_type.equalsIgnoreCase("password")) {
                    input_text = "";
                    if (lst.size() > 0) {
                        input_text = lst.get(0);
                        lst.remove(0);
                    }
                    params.add(new BasicNameValuePair(name, input_text));
                    input.val(input_text);
                } else if (input_type.equalsIgnoreCase("checkbox") || input_type.equalsIgnoreCase("radio")) {
                    if (lst.size() > 0) {
                        input_text = lst.get(0);
                        if (input_text != null && input_text.equals(input.val())) {
                            lst.remove(0);
                            params.add(new BasicNameValuePair(name, input_text));
                        }
                    }
                } else if (input_type.equalsIgnoreCase("image")) {
                    if (isPostedSubmit) continue;
                    // An image submit sends fixed click coordinates under name.x and name.y.
                    params.add(new BasicNameValuePair(name + ".x", "2"));
                    params.add(new BasicNameValuePair(name + ".y", "1"));
                    isPostedSubmit = true;
                } else if (input_type.equalsIgnoreCase("submit")) {
                    if (isPostedSubmit) continue;
                    input_text = input.val();
                    // With a button name given, only a submit whose value contains it is sent. A
                    // queued value that appears in the button's text is consumed, so it does not
                    // shift the following fields.
                    if (submitBtnName != null && !input.val().contains(submitBtnName)) {
                        continue;
                    }
                    if (lst.size() > 0 && input_text.contains(lst.get(0))) {
                        lst.remove(0);
                    }
                    isPostedSubmit = true;
                    params.add(new BasicNameValuePair(name, input_text));
                }
            } else if (tagName.equalsIgnoreCase("textarea") || tagName.equalsIgnoreCase("select")) {
                if (getObjVal && lst.size() > 0 && TextUtils.isEmpty(lst.get(0))) {
                    //所给值为空时，使用输入框中已有的值
                    lst.remove(0);
                    params.add(new BasicNameValuePair(name, input.val()));
                    continue;
                }
                input_text = "";
                if (lst.size() > 0) {
                    input_text = lst.get(0);
                    lst.remove(0);
                }
                params.add(new BasicNameValuePair(name, input_text));
                input.val(input_text);
            }
        }
        // The input.val calls above edited the DOM, so html is regenerated to carry the submitted
        // values.
        synchronized (this) {
            html = doc.html();
        }
        return params;
    }

    //<editor-fold desc="getter setter">
    public String getCachedViewPath() {
        return cachedViewPath;
    }

    public Document getDoc() {
        // May be null after saveDiskCache or recycle. Callers can use checkRestoreFromCache to
        // bring it back.
        return doc;
    }

    public String getHtml() {
        // Null after saveDiskCache until checkRestoreFromCache reloads it.
        return html;
    }

    public WebPage getLastPage() {
        return lastPage;
    }

    public WebPage getNextPage() {
        return nextPage;
    }

    public int getRedirectDelay() {
        return redirectDelay;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isLoadErrorPage() {
        return isLoadErrorPage;
    }

    public void setLastPage(WebPage lastPage) {
        this.lastPage = lastPage;
    }

    public void setNextPage(WebPage nextPage) {
        this.nextPage = nextPage;
    }

    /**
     * Unlike the Double overload, null is stored here and clears the saved zoom.
     */
    public void setScale(Float scale) {
        this.scale = scale;
    }

    //</editor-fold>
}
