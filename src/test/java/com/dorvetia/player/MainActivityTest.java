/*
 * Launches MainActivity from the launcher intent and provides the bridge helpers used by the
 * plugin tests. chamar posts a message in the form the page's bridge script sends, esperar runs
 * every looper, and paraAPagina reads the last script evaluated on the WebView. The tests check
 * that the page loads with both plugins and that Back becomes a page event.
 */
package com.dorvetia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Launches the app as the launcher does, on a device whose WebView is version 120. */
    static MainActivity iniciar() {
        PackageInfo webViewInstalado = new PackageInfo();
        webViewInstalado.packageName = "com.google.android.webview";
        webViewInstalado.versionName = "120.0";
        // The reported WebView package is set before the activity is built, so the bridge sees
        // version 120 when it starts.
        ShadowWebView.setCurrentWebViewPackage(webViewInstalado);
        android.content.Context contexto = RuntimeEnvironment.getApplication();
        Intent intent = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
        // This confirms the manifest's launcher entry points at MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Posts what native-bridge.js would post for Capacitor.Plugins[plugin][metodo](opcoes), runs
     * the plugin thread and the main thread, and gives what the page gets back.
     */
    static String chamar(MainActivity activity, String plugin, String metodo, String opcoes) {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + (++chamadas) + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + metodo + "\",\"options\":" + opcoes + "}");
        return paraAPagina(activity);
    }

    /** Runs the plugin thread and the main thread, and gives the last script sent to the page. */
    static String paraAPagina(MainActivity activity) {
        // The plugin answers from its own thread and the reply is then posted to the main thread,
        // so every looper must run before the script is read.
        esperar();
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    static void esperar() {
        // A message that one looper posts to a looper already idled in this pass waits for the
        // next pass, so three passes cover chains of up to three such hops.
        for (int vez = 0; vez < 3; vez++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    /**
     * A static counter that is never reset, so ids keep rising across calls and tests.
     */
    private static int chamadas;

    @Test
    public void inicioAbreAPaginaComOsPlugins() throws Exception {
        MainActivity activity = iniciar();
        assertNotNull(activity.getBridge().getPlugin("ConectaFilmes"));
        assertNotNull(activity.getBridge().getPlugin("ConectaTela"));
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertTrue(new String(activity.getAssets().open("public/index.html").readAllBytes()).contains("ConectaFilmes"));
    }

    @Test
    public void voltarViraEventoDaPagina() {
        MainActivity activity = iniciar();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // A key other than Back is not consumed.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Back on key-down sends nothing to the page. Only the key-up dispatches the cancelable
        // conecta-voltar event, and the activity stays open.
        assertNull(webView.getLastEvaluatedJavascript());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("window.dispatchEvent(new Event('conecta-voltar',{cancelable:true}));",
            webView.getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }
}
