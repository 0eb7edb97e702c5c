/*
 * Makes no assertions and only prints. It reuses the launch and bridge helpers from
 * MainActivityTest and the player and clock helpers from FilmePlayerActivityTest, and nothing runs
 * beyond the page check unless the filme or canal system property is set.
 */
package com.dorvetia.player;

import static com.dorvetia.player.FilmePlayerActivityTest.player;
import static com.dorvetia.player.FilmePlayerActivityTest.rodar;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.media3.common.Player;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start command, run under Robolectric (the Android host): launches the app as the
 * launcher does and prints what it sees. With -Dfilme=URL the page's ConectaFilmes.abrir plays that
 * film (at most 30 s, then back) and prints what the page gets; with -Dcanal=URL it starts
 * CanalPlayerActivity as an explicit intent with the "url" extra and prints its player after 10 s.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {
    /**
     * Indexed by the Player.STATE_ constants 1 to 4, so slot 0 is never used.
     */
    private static final String[] ESTADOS = {"", "IDLE", "BUFFERING", "READY", "ENDED"};

    @Test
    public void iniciar() throws Exception {
        MainActivity activity = MainActivityTest.iniciar();
        Bridge bridge = activity.getBridge();
        System.out.println("Página carregada: " + shadowOf(bridge.getWebView()).getLastLoadedUrl()
            + " (assets/public/index.html, " + activity.getAssets().open("public/index.html").available() + " bytes)");
        System.out.println("Plugins: " + bridge.getPlugin("ConectaFilmes").getInstance().getClass().getSimpleName()
            + ", " + bridge.getPlugin("ConectaTela").getInstance().getClass().getSimpleName());

        String filme = System.getProperty("filme");
        if (filme != null) {
            String paraAPagina = MainActivityTest.chamar(activity, "ConectaFilmes", "abrir",
                new JSONObject().put("url", filme).toString());
            // This is null when the plugin rejected the URL, and then the printed text is that
            // rejection script.
            ShadowActivity.IntentForResult aberto = shadowOf(activity).getNextStartedActivityForResult();
            if (aberto != null) {
                ActivityController<FilmePlayerActivity> player =
                    Robolectric.buildActivity(FilmePlayerActivity.class, aberto.intent).setup();
                // Time advances one second at a time for at most 30 s, stopping early once the
                // player finishes by itself.
                for (int segundo = 0; segundo < 30 && !player.get().isFinishing(); segundo++) rodar(1000);
                // If the film is still open, Back makes the activity set its result.
                if (!player.get().isFinishing()) player.get().onBackPressed();
                // The activity is taken down to destroyed before its result is relayed.
                player.pause().stop().destroy();
                // The player's own result code and intent are delivered to MainActivity, so the
                // page gets the same answer it would get on a real return.
                shadowOf(activity).receiveResult(aberto.intent, shadowOf(player.get()).getResultCode(),
                    shadowOf(player.get()).getResultIntent());
                paraAPagina = MainActivityTest.paraAPagina(activity);
            }
            System.out.println("Filme, para a página: " + paraAPagina);
        }

        String canal = System.getProperty("canal");
        if (canal != null) {
            Intent intent = new Intent().setClassName(activity, CanalPlayerActivity.class.getName()).putExtra("url", canal);
            // The intent names its class explicitly, so it resolves against the manifest
            // declaration, and the exported flag comes from there.
            System.out.println("Canal declarado, exported=" + activity.getPackageManager().resolveActivity(intent, 0).activityInfo.exported);
            Player player = player(Robolectric.buildActivity(CanalPlayerActivity.class, intent).setup().get());
            rodar(10000);
            System.out.println("Canal: " + player.getCurrentMediaItem().localConfiguration.uri + ", "
                + ESTADOS[player.getPlaybackState()] + ", " + player.getCurrentPosition() + " ms");
        }
    }
}
