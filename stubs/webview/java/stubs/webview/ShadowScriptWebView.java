/*
 * Unlike a device WebView, where JavaScript stays off until
 * WebSettings.setJavaScriptEnabled(true), this shadow runs every page's scripts without reading
 * that setting.
 */
package stubs.webview;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptStackElement;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the script engine of Android's WebView, which Robolectric lacks: a Robolectric shadow
 * of android.webkit.WebView that runs pages' scripts on Rhino. Registered by the tests and the start
 * command with {@code @Config(shadows = ShadowScriptWebView.class)}.
 * <ul>
 * <li>loadUrl("file://…"), loadDataWithBaseURL, loadData: the page's &lt;script&gt; elements run in
 * document order (inline ones and src= files, file:// paths or paths relative to the base URL; file:///android_asset/
 * is read from the app's assets, for loadUrl too) in one
 * scope per page, with the addJavascriptInterface objects bound under their names beforehand (only
 * their @JavascriptInterface methods are callable, chosen by name and argument count as the WebView's
 * bridge does); then the WebViewClient's onPageFinished.</li>
 * <li>loadUrl("javascript:…") and evaluateJavascript run in the page's scope (the latter hands the
 * result to its callback as JSON).</li>
 * <li>console.log/info/warn/error and uncaught errors reach the WebChromeClient's onConsoleMessage.</li>
 * <li>As on a device, a page's scripts, and the bridge calls they make, run in turn on a thread of the
 * WebView's own; only what a WebView hands the app there (onPageFinished, onConsoleMessage,
 * evaluateJavascript's result) is posted on the main looper. The tests' idle helpers wait with
 * {@link #awaitScripts}. window is the page's global object.</li>
 * <li>document is a plain one with the members the app's own generated pages call, with no layout, CSS or
 * other events: addEventListener for DOMContentLoaded (its listeners run after the page's scripts, before
 * onPageFinished), getElementById (elements with textContent and innerHTML), querySelectorAll and
 * querySelector by tag name, and createElement. Its elements are parsed from the page's HTML as a page nests
 * them; the text of script, style, noscript, textarea and title stays as written, as a WebView with
 * scripts on keeps it, and no entity is decoded.</li>
 * </ul>
 */
@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {

    private static final Pattern SCRIPT = Pattern.compile("<script\\b([^>]*)>(.*?)</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SRC = Pattern.compile("\\bsrc\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG = Pattern.compile("<!--.*?-->|<![^>]*>|<(/?)([a-zA-Z][\\w-]*)([^>]*)>", Pattern.DOTALL);
    private static final Pattern ID = Pattern.compile("(?<![\\w-])id\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Set<String> VOID = Set.of("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "source", "track", "wbr");
    private static final Set<String> RAW_TEXT = Set.of("script", "style", "noscript", "textarea", "title");

    /** Every page's shadow, for {@link #awaitScripts}. */
    private static final Set<ShadowScriptWebView> PAGES = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    @RealObject private WebView webView;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Object> interfaces = new ConcurrentHashMap<>();
    /** The page's script thread, with a looper as the device's bridge thread has; it ends with destroy(). */
    private HandlerThread engineThread;
    private Handler engine;
    private volatile Thread running;
    private long sleepingSince;
    private ScriptableObject scope;
    private Document document;
    private String pageUrl;
    private volatile boolean destroyed;

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        load(url);
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        postTask(() -> runPage(baseUrl == null ? "about:blank" : baseUrl, data));
    }

    @Override
    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        // Data that is not base64 is used exactly as given, whereas a WebView decodes the %xx
        // escapes that loadData's contract asks for in such data.
        String html = "base64".equalsIgnoreCase(encoding) ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8) : data;
        postTask(() -> runPage("about:blank", html));
    }

    @Override
    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    @Override
    @Implementation
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        interfaces.remove(name);
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        postTask(() -> {
            Object result = run(script, "evaluateJavascript");
            if (resultCallback != null) {
                String json = toJson(result);
                postMain(() -> resultCallback.onReceiveValue(json));
            }
        });
    }

    @Override
    @Implementation
    protected void destroy() {
        super.destroy();
        destroyed = true;
        synchronized (this) {
            if (engineThread != null) engineThread.quitSafely();
        }
    }

    private void load(String url) {
        if (url.startsWith("javascript:")) {
            String code = decodePercent(url.substring("javascript:".length()));
            postTask(() -> run(code, pageUrl));
        } else if (url.startsWith("file:")) {
            postTask(() -> {
                String html = "";
                try {
                    // A file that can't be read only leads to onPageFinished here; a WebView would
                    // also report the failure to the WebViewClient's onReceivedError.
                    html = read(URI.create(url.replace(" ", "%20")));
                } catch (Exception e) {
                    // a page that can't be read loads empty, as a WebView shows an error page
                }
                runPage(url, html);
            });
        } else {
            // Any other scheme, http and https included, fetches nothing: the page runs as empty
            // and onPageFinished still follows, where a WebView would load the page over the
            // network.
            postTask(() -> runPage(url, ""));
        }
    }

    /** The text of a file: URL; file:///android_asset/&lt;path&gt; is the app's asset, as a WebView reads it. */
    private static String read(URI file) throws IOException {
        String path = file.getPath();
        if (path != null && path.startsWith("/android_asset/")) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path.substring("/android_asset/".length()))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
    }

    /** Queues work on the page's script thread. */
    private synchronized void postTask(Runnable r) {
        if (engine == null) {
            engineThread = new HandlerThread("JavaBridge");
            engineThread.setDaemon(true);
            engineThread.start();
            engine = new Handler(engineThread.getLooper());
            PAGES.add(this);
        }
        engine.post(() -> {
            running = Thread.currentThread();
            try {
                if (!destroyed) r.run();
            } finally {
                running = null;
            }
        });
    }

    /** Hands a WebView callback to the app on the main looper. */
    private void postMain(Runnable r) {
        main.post(() -> {
            if (!destroyed) r.run();
        });
    }

    /**
     * True while the page has a script to run or runs one. One that waits for another thread counts as
     * idle; one that sleeps counts as idle once it has slept a whole round of the app's UI polling
     * (JSMUi waits for the user's answer in 200 ms sleeps), so an answer already given is seen first.
     */
    private boolean busy(long now) {
        Thread t = running;
        if (!engine.getLooper().getQueue().isIdle()) return true; // work queued on the thread's looper
        Thread.State state = engineThread.getState();
        if (t == null) return state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED; // the app's own work on the thread's looper
        if (state != Thread.State.TIMED_WAITING) sleepingSince = 0;
        else if (sleepingSince == 0) sleepingSince = now;
        return state != Thread.State.WAITING && (state != Thread.State.TIMED_WAITING || now - sleepingSince < TimeUnit.MILLISECONDS.toNanos(250));
    }

    /**
     * Waits, in real time and at most timeoutMs, until no page's script thread is busy (see busy);
     * answers whether none is. For the tests' idle helpers.
     */
    public static boolean awaitScripts(long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        synchronized (PAGES) {
            for (ShadowScriptWebView page : PAGES) page.sleepingSince = 0;
        }
        while (true) {
            boolean busy = false;
            synchronized (PAGES) {
                for (ShadowScriptWebView page : PAGES) busy |= page.busy(System.nanoTime());
            }
            if (!busy) return true;
            if (System.nanoTime() > end) return false;
            Thread.sleep(5);
        }
    }

    /** Runs a page's scripts in a new scope, then tells the WebViewClient the page finished. */
    private void runPage(String url, String html) {
        pageUrl = url;
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            NativeObject console = new NativeObject();
            console.put("log", console, new Console(ConsoleMessage.MessageLevel.LOG));
            console.put("info", console, new Console(ConsoleMessage.MessageLevel.TIP));
            console.put("warn", console, new Console(ConsoleMessage.MessageLevel.WARNING));
            console.put("error", console, new Console(ConsoleMessage.MessageLevel.ERROR));
            scope.put("console", scope, console);
            scope.put("window", scope, scope);
            document = new Document(html);
            scope.put("document", scope, document);
            for (Map.Entry<String, Object> e : interfaces.entrySet()) {
                scope.put(e.getKey(), scope, new Bridge(e.getValue()));
            }
        } finally {
            Context.exit();
        }
        Matcher m = SCRIPT.matcher(html);
        while (m.find()) {
            Matcher src = SRC.matcher(m.group(1));
            if (!src.find()) {
                run(m.group(2), url);
                continue;
            }
            try {
                // With a base URL that is not file:, a relative src stays unresolved, and any URI
                // that is not absolute or not file: fails in read, so that script is skipped; a
                // WebView would fetch it.
                URI file = url.startsWith("file:") ? URI.create(url.replace(" ", "%20")).resolve(src.group(1).replace(" ", "%20")) : URI.create(src.group(1).replace(" ", "%20"));
                run(read(file), file.toString());
            } catch (Exception e) {
                // a script that can't be loaded is skipped, as in a page
            }
        }
        contentLoaded();
        postMain(() -> {
            if (getWebViewClient() != null) {
                getWebViewClient().onPageFinished(webView, url);
            }
        });
    }

    /** Hands DOMContentLoaded to the page's listeners in turn; an uncaught error goes to the console as ERROR. */
    private void contentLoaded() {
        Context cx = enter();
        try {
            Scriptable event = cx.newObject(scope);
            event.put("type", event, "DOMContentLoaded");
            for (Function listener : List.copyOf(document.listeners)) {
                try {
                    listener.call(cx, scope, document, new Object[] {event});
                } catch (RhinoException e) {
                    console(ConsoleMessage.MessageLevel.ERROR, "Uncaught " + e.details(), e.sourceName(), e.lineNumber());
                }
            }
        } finally {
            Context.exit();
        }
    }

    /** Evaluates code in the page's scope; an uncaught error goes to the console as ERROR. */
    private Object run(String code, String source) {
        if (scope == null) {
            runPage("about:blank", "");
        }
        Context cx = enter();
        try {
            return cx.evaluateString(scope, code, source == null ? "" : source, 1, null);
        } catch (RhinoException e) {
            console(ConsoleMessage.MessageLevel.ERROR, "Uncaught " + e.details(), e.sourceName(), e.lineNumber());
            return Undefined.instance;
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        // Rhino's ES6 mode covers only part of the JavaScript a device WebView runs, so newer
        // syntax or built-ins can fail here as an uncaught error on the console.
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        return cx;
    }

    private void console(ConsoleMessage.MessageLevel level, String message, String source, int line) {
        postMain(() -> {
            if (getWebChromeClient() != null) {
                getWebChromeClient().onConsoleMessage(new ConsoleMessage(message, source == null ? "" : source, line, level));
            }
        });
    }

    private String toJson(Object value) {
        if (value == null || value instanceof Undefined) return "null";
        Context cx = enter();
        try {
            Object json = NativeJSON.stringify(cx, scope, value, null, null);
            return json instanceof String ? (String) json : "null";
        } finally {
            Context.exit();
        }
    }

    private static String decodePercent(String s) {
        StringBuilder out = new StringBuilder();
        byte[] pending = new byte[s.length()];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                pending[n++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                i += 2;
                continue;
            }
            if (n > 0) {
                out.append(new String(pending, 0, n, StandardCharsets.UTF_8));
                n = 0;
            }
            out.append(c);
        }
        if (n > 0) out.append(new String(pending, 0, n, StandardCharsets.UTF_8));
        return out.toString();
    }

    /** console.log/info/warn/error: the arguments joined by spaces, at the caller's line. */
    private class Console extends BaseFunction {
        private final ConsoleMessage.MessageLevel level;

        Console(ConsoleMessage.MessageLevel level) {
            this.level = level;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            StringBuilder text = new StringBuilder();
            for (Object a : args) {
                if (text.length() > 0) text.append(' ');
                text.append(Context.toString(a));
            }
            ScriptStackElement[] stack = new EvaluatorException("").getScriptStack();
            console(level, text.toString(), stack.length > 0 ? stack[0].fileName : "", stack.length > 0 ? stack[0].lineNumber : 0);
            return Undefined.instance;
        }
    }

    /** A Java object handed to the page: its @JavascriptInterface methods, by name and argument count. */
    private static class Bridge extends ScriptableObject {
        private final Object target;

        Bridge(Object target) {
            this.target = target;
        }

        @Override
        public String getClassName() {
            return "Object";
        }

        @Override
        public Object get(String name, Scriptable start) {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
                    return new BaseFunction() {
                        @Override
                        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                            return invoke(name, args);
                        }
                    };
                }
            }
            return NOT_FOUND;
        }

        @Override
        public boolean has(String name, Scriptable start) {
            return get(name, start) != NOT_FOUND;
        }

        private Object invoke(String name, Object[] args) {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class) && m.getParameterCount() == args.length) {
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        values[i] = toJava(args[i], m.getParameterTypes()[i]);
                    }
                    try {
                        m.setAccessible(true);
                        return toScript(m.invoke(target, values));
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw Context.reportRuntimeError("Java exception was raised during method invocation: " + e.getCause());
                    } catch (IllegalAccessException e) {
                        throw Context.reportRuntimeError(e.toString());
                    }
                }
            }
            throw Context.reportRuntimeError("Method not found");
        }

        private static Object toJava(Object value, Class<?> type) {
            boolean number = value instanceof Number;
            double d = number ? ((Number) value).doubleValue() : 0;
            if (type == String.class) {
                if (value == null || value instanceof Undefined) return null;
                if (number && d == Math.rint(d) && !Double.isInfinite(d)) return String.valueOf((long) d);
                return value instanceof CharSequence || number || value instanceof Boolean ? Context.toString(value) : null;
            }
            if (type == int.class) return (int) d;
            if (type == long.class) return (long) d;
            if (type == short.class) return (short) d;
            if (type == byte.class) return (byte) d;
            if (type == char.class) return (char) d;
            if (type == double.class) return number ? d : Double.NaN;
            if (type == float.class) return number ? (float) d : Float.NaN;
            if (type == boolean.class) return value instanceof Boolean && (Boolean) value;
            return null;
        }

        private static Object toScript(Object value) {
            if (value == null) return null;
            if (value instanceof String || value instanceof Boolean) return value;
            if (value instanceof Number) return ((Number) value).doubleValue();
            if (value instanceof Character) return String.valueOf(value);
            return new Bridge(value);
        }
    }

    /**
     * An element of the page: its tag, its start tag's attributes as written and its children (elements,
     * and text as written); innerHTML to read and set, textContent to read. Any other property is a
     * plain one of the object (onload, className, …).
     */
    private static class Element extends ScriptableObject {
        final String tag;
        final String attributes;
        final List<Object> children = new ArrayList<>();

        Element(String tag, String attributes) {
            this.tag = tag;
            this.attributes = attributes;
        }

        @Override
        public String getClassName() {
            return "Object";
        }

        String id() {
            Matcher m = ID.matcher(attributes);
            return m.find() ? m.group(1) : "";
        }

        @Override
        public Object get(String name, Scriptable start) {
            switch (name) {
                case "innerHTML": return html(children);
                case "textContent": return text(new StringBuilder()).toString();
                default: return super.get(name, start);
            }
        }

        @Override
        public void put(String name, Scriptable start, Object value) {
            if (!"innerHTML".equals(name)) {
                // Assigning textContent, id or any other DOM property only stores a plain
                // property. textContent is still read from the children, and id() reads the start
                // tag's attributes, so in a browser such a change would alter the element and
                // getElementById, but here it does neither.
                super.put(name, start, value);
                return;
            }
            children.clear();
            parse(Context.toString(value), this);
        }

        private StringBuilder text(StringBuilder out) {
            for (Object c : children) {
                if (c instanceof Element) ((Element) c).text(out);
                else out.append(c);
            }
            return out;
        }

        /** The elements below this one, in document order. */
        void collect(List<Element> into) {
            for (Object c : children) {
                if (c instanceof Element) {
                    into.add((Element) c);
                    ((Element) c).collect(into);
                }
            }
        }

        private static String html(List<Object> nodes) {
            StringBuilder out = new StringBuilder();
            for (Object n : nodes) {
                if (!(n instanceof Element)) {
                    out.append(n);
                    continue;
                }
                Element e = (Element) n;
                out.append('<').append(e.tag).append(e.attributes).append('>').append(html(e.children));
                if (!VOID.contains(e.tag)) out.append("</").append(e.tag).append('>');
            }
            return out.toString();
        }

        /** Adds the elements and text of html below parent, nested as a page's parser nests them (comments dropped). */
        static void parse(String html, Element parent) {
            Deque<Element> open = new ArrayDeque<>();
            open.push(parent);
            Matcher m = TAG.matcher(html);
            int at = 0;
            while (m.find(at)) {
                if (m.start() > at) open.peek().children.add(html.substring(at, m.start()));
                at = m.end();
                if (m.group(2) == null) continue;
                String tag = m.group(2).toLowerCase(Locale.ROOT);
                if (!m.group(1).isEmpty()) {
                    // an end tag closes the open element of its name and those inside it; a stray one is ignored
                    Element closed = null;
                    for (Element o : open) {
                        if (o != parent && o.tag.equals(tag)) {
                            closed = o;
                            break;
                        }
                    }
                    if (closed != null) while (open.pop() != closed) { }
                    continue;
                }
                Element e = new Element(tag, m.group(3));
                open.peek().children.add(e);
                if (RAW_TEXT.contains(tag)) {
                    Matcher end = Pattern.compile("</" + tag + "\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
                    int stop = end.find(at) ? end.start() : html.length();
                    if (stop > at) e.children.add(html.substring(at, stop));
                    at = stop < html.length() ? end.end() : stop;
                } else if (!VOID.contains(tag) && !m.group(3).endsWith("/")) {
                    open.push(e);
                }
            }
            if (at < html.length()) open.peek().children.add(html.substring(at));
        }
    }

    /** The page's document (see the class comment). */
    private static class Document extends Element {
        final List<Function> listeners = new ArrayList<>();

        Document(String html) {
            super("#document", "");
            parse(html, this);
        }

        @Override
        public Object get(String name, Scriptable start) {
            switch (name) {
                case "addEventListener":
                case "getElementById":
                case "querySelectorAll":
                case "querySelector":
                case "createElement":
                    return new BaseFunction() {
                        @Override
                        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                            return invoke(name, cx, scope, args);
                        }
                    };
                default:
                    return super.get(name, start);
            }
        }

        private Object invoke(String name, Context cx, Scriptable scope, Object[] args) {
            String arg = args.length > 0 ? Context.toString(args[0]) : "";
            if ("addEventListener".equals(name)) {
                if ("DOMContentLoaded".equals(arg) && args.length > 1 && args[1] instanceof Function) listeners.add((Function) args[1]);
                return Undefined.instance;
            }
            // The new element has no appendChild or other DOM methods, so it can never join the
            // document, and getElementById and the query methods never find it.
            if ("createElement".equals(name)) return new Element(arg.toLowerCase(Locale.ROOT), "");
            List<Element> all = new ArrayList<>();
            collect(all);
            List<Object> found = new ArrayList<>();
            for (Element e : all) {
                if ("getElementById".equals(name) ? e.id().equals(arg) : e.tag.equalsIgnoreCase(arg)) found.add(e);
            }
            if ("querySelectorAll".equals(name)) return cx.newArray(scope, found.toArray());
            return found.isEmpty() ? null : found.get(0);
        }
    }
}
