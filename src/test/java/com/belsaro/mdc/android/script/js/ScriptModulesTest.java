package com.belsaro.mdc.android.script.js;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.script.core.JSEvaluator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * Script modules registered on the script WebView and called the way a page's script calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptModulesTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    private WebView webView;

    @Before
    public void setUp() {
        app.startup(null);
        webView = new WebView(app);
        JSEvaluator evaluator = new JSEvaluator(app, "APP", webView, false, null);
        evaluator.addJavascriptInterface(new JSMCache(evaluator, null, null), JSMCache.getName());
        evaluator.addJavascriptInterface(new JSMSecurity(evaluator, null, null), JSMSecurity.getName());
    }

    @After
    public void tearDown() {
        app.shutDown();
    }

    @Test
    public void cacheStoresTheGlobalValuesAScriptSets() {
        JSMCache cache = (JSMCache) shadowOf(webView).getJavascriptInterface("JSMCache");
        cache.setGlobalValue("token", " abc ");
        assertEquals("abc", cache.getGlobalValue("token"));
        cache.setGlobalValue("token", "def");
        assertEquals("def", cache.getGlobalValue("token"));
        assertEquals("", cache.getGlobalValue("missing"));
    }

    @Test
    public void securityEncryptsWithThePublicKeyAndDecryptsWithThePrivateOne() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String pub = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String priv = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP);

        JSMSecurity security = (JSMSecurity) shadowOf(webView).getJavascriptInterface("JSMSecurity");
        String encrypted = security.getBase64EncryptedString_RSA1024("card 4242", pub);
        assertEquals("card 4242", security.getDecryptedStringFromBase64_RSA(encrypted, priv));
    }
}
