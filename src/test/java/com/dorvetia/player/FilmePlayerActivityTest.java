/*
 * Tests FilmePlayerActivity and provides helpers that other tests import. player finds the
 * PlayerView in the layout, rodar advances the simulated clock while letting background threads
 * work, and abrir starts the activity at 60 s. The tests check the result intent after Back and at
 * the end of the film, and that failed loads are retried from the saved position.
 */
package com.dorvetia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FilmePlayerActivityTest {
    /** The player of the PlayerView that the activity puts first in its container. */
    static Player player(Activity activity) {
        // This relies on the layout: the first child of the content view is a ViewGroup whose
        // first child is the PlayerView, and any other arrangement makes these casts fail.
        ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((PlayerView) container.getChildAt(0)).getPlayer();
    }

    /** Moves the main looper's clock on by ms, in 10 ms steps, letting the player's loader thread run. */
    static void rodar(long ms) throws InterruptedException {
        // Time moves in 10 ms steps, so a value that is not a multiple of 10 rounds up; for
        // example, 15 runs steps 0 and 10, which is 20 ms.
        for (long passo = 0; passo < ms; passo += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // esperar idles every looper, not only the main one, so messages on the player's own
            // threads are handled at each step.
            MainActivityTest.esperar();
            // The real one-millisecond sleep gives the network thread time to finish I/O before
            // the next simulated step.
            Thread.sleep(1);
        }
    }

    static FilmePlayerActivity abrir(String url) {
        // Every film opened here starts at 60000 ms.
        Intent intent = new Intent().putExtra("url", url).putExtra("posicaoMs", 60000L);
        return Robolectric.buildActivity(FilmePlayerActivity.class, intent).setup().get();
    }

    @Test
    public void semEnderecoFechaSemResultado() {
        FilmePlayerActivity activity = Robolectric.buildActivity(FilmePlayerActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void voltarDevolveAPosicao() {
        // Nothing is expected to load before Back is pressed, yet the result must report the 60000
        // ms start position and iniciado true.
        FilmePlayerActivity activity = abrir("http://localhost:9/filme.mp4");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent resultado = shadowOf(activity).getResultIntent();
        assertEquals(60000L, resultado.getLongExtra("posicaoMs", 0));
        assertFalse(resultado.getBooleanExtra("concluido", true));
        assertTrue(resultado.getBooleanExtra("iniciado", false));
    }

    @Test
    public void fimDoFilmeDevolveConcluido() throws Exception {
        // Every request gets the one-second WAV. The test expects the player to finish with a 1000
        // ms duration and concluido true, even though it was asked to start at 60 s.
        HttpServer servidor = CanalPlayerActivityTest.servidor(pedido -> true);
        FilmePlayerActivity activity = abrir(CanalPlayerActivityTest.endereco(servidor));
        rodar(3000);
        servidor.stop(0);
        assertTrue(activity.isFinishing());
        Intent resultado = shadowOf(activity).getResultIntent();
        assertEquals(1000L, resultado.getLongExtra("duracaoMs", 0));
        assertTrue(resultado.getBooleanExtra("concluido", false));
    }

    @Test
    public void erroReconectaTresVezesNaPosicao() throws Exception {
        // No request gets media, so every load fails.
        HttpServer servidor = CanalPlayerActivityTest.servidor(pedido -> false);
        FilmePlayerActivity activity = abrir(CanalPlayerActivityTest.endereco(servidor));
        Player player = player(activity);
        List<Long> reconexoes = new ArrayList<>();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int estado) {
                // Each entry to BUFFERING records the position. The listener is added after setup,
                // so the three entries expected are the three reconnections, each back at 60000
                // ms, and the player ends IDLE.
                if (estado == Player.STATE_BUFFERING) reconexoes.add(player.getCurrentPosition());
            }
        });
        rodar(15000);
        servidor.stop(0);
        assertEquals(List.of(60000L, 60000L, 60000L), reconexoes);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }
}
