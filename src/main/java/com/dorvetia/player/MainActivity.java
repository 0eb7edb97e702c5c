/*
 * Capacitor host activity. It registers the two native plugins before super.onCreate builds the
 * bridge, and turns the hardware back key into a "conecta-voltar" event for the web page instead
 * of system navigation.
 */
package com.dorvetia.player;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ConectaFilmesPlugin.class);
        registerPlugin(ConectaTelaPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * Captura a tecla voltar e avisa a interface web com o evento
     * "conecta-voltar" em vez de deixar o sistema tratar a tecla.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key other than back goes through normal dispatch.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }

        // Until a bridge and a WebView exist, back falls through to the system's default handling.
        if (getBridge() == null) return super.dispatchKeyEvent(event);
        WebView webView = getBridge().getWebView();
        if (webView == null) return super.dispatchKeyEvent(event);

        // Consome KeyDown e KeyUp, mas so dispara o evento no KeyUp nao cancelado
        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            // cancelable:true lets page listeners call preventDefault. The script's result is
            // ignored.
            String script = "window.dispatchEvent(new Event('conecta-voltar',{cancelable:true}));";
            webView.evaluateJavascript(script, null);
        }
        
        return true; // Tecla consumida
    }
}
