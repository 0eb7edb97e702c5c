/*
 * Capacitor plugin whose "definir" method switches the host activity between sensor landscape with
 * system bars hidden and portrait with the bars shown. The "horizontal" boolean, false by default,
 * selects the mode. The work runs on the UI thread, and any exception rejects the call with a
 * message.
 */
package com.dorvetia.player;

import android.content.pm.ActivityInfo;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ConectaTela")
public class ConectaTelaPlugin extends Plugin {
    @PluginMethod
    public void definir(PluginCall call) {
        boolean horizontal = call.getBoolean("horizontal", false);
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().setRequestedOrientation(
                    horizontal
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                );

                Window window = getActivity().getWindow();
                WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(window, window.getDecorView());
                if (horizontal) {
                    // With this behavior a swipe shows the bars only temporarily, and they hide
                    // again on their own.
                    controller.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    );
                    controller.hide(WindowInsetsCompat.Type.systemBars());
                } else {
                    controller.show(WindowInsetsCompat.Type.systemBars());
                }
                // Resolves only after both the orientation and the bars were applied without an
                // exception.
                call.resolve();
            } catch (Exception erro) {
                call.reject("Não foi possível ajustar a tela do player.", erro);
            }
        });
    }
}
