/*
 * Replaces the page side of Robolectric's WebView: every script the app evaluates is kept in
 * order, and each callback is held until a test answers it. Tests use ran to check what the app
 * ran and answer to play the page's reply.
 */
package kr.jalviro.umobile4lib;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The page side of the WebView: keeps every script the app runs in the page, and lets a test
 * answer a script's callback as the page would.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();
    /**
     * Scripts whose callback has not yet been answered, paired with their text; each entry is
     * answered at most once.
     */
    private final List<Map.Entry<String, ValueCallback<String>>> waiting = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Calls super first so ShadowWebView keeps its own bookkeeping.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (callback != null) waiting.add(new SimpleEntry<>(script, callback));
    }

    /** Answers each waiting script that contains the given text with a JSON value. */
    public void answer(String scriptPart, String value) {
        List<Map.Entry<String, ValueCallback<String>>> matched = new ArrayList<>();
        // Removes and collects matches in one pass; add always returns true, so only the contains
        // test decides.
        waiting.removeIf(entry -> entry.getKey().contains(scriptPart) && matched.add(entry));
        // Callbacks run only after the removal pass, so one that evaluates new scripts adds them
        // to waiting without disturbing the pass and is not answered by this same call.
        matched.forEach(entry -> entry.getValue().onReceiveValue(value));
    }

    public boolean ran(String scriptPart) {
        // Substring match over every script since the activity started or the list was last
        // cleared.
        return scripts.stream().anyMatch(script -> script.contains(scriptPart));
    }
}
