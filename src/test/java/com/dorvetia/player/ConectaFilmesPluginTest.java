/*
 * Drives ConectaFilmes.abrir through the Capacitor bridge with MainActivityTest.chamar, reading
 * the FilmePlayerActivity intent it starts. The tests check that intent's extras, the rule of one
 * pending film at a time, URL validation, and what reaches the page once the result is delivered
 * with receiveResult.
 */
package com.dorvetia.player;

import static com.dorvetia.player.MainActivityTest.chamar;
import static com.dorvetia.player.MainActivityTest.paraAPagina;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConectaFilmesPluginTest {
    /**
     * An HTTPS film with no title, used where the default title and a second request are checked.
     */
    private static final String FILME = "{\"url\":\"https://filmes.test/b.mp4\"}";

    @Test
    public void abrirLevaOFilmeAoPlayerEDevolveOResultado() {
        MainActivity activity = MainActivityTest.iniciar();
        ShadowActivity shadow = shadowOf(activity);
        // posicao is in seconds and goes to the player in milliseconds, so 90.5 becomes a
        // posicaoMs of 90500.
        chamar(activity, "ConectaFilmes", "abrir", "{\"url\":\"http://filmes.test/a.mp4\",\"titulo\":\"A\",\"posicao\":90.5}");
        Intent intent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FilmePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://filmes.test/a.mp4", intent.getStringExtra("url"));
        assertEquals("A", intent.getStringExtra("titulo"));
        assertEquals(90500L, intent.getLongExtra("posicaoMs", 0));

        // While the first film's result is still pending, a second abrir is rejected and starts no
        // activity.
        assertTrue(chamar(activity, "ConectaFilmes", "abrir", FILME)
            .contains("\"message\":\"Já existe um filme aberto no player nativo.\""));
        assertNull(shadow.getNextStartedActivityForResult());

        // The page gets seconds back from the milliseconds in the result: 125000 becomes 125 and
        // 6000000 becomes 6000, with the two flags passed through.
        shadow.receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("posicaoMs", 125000L)
            .putExtra("duracaoMs", 6000000L).putExtra("concluido", false).putExtra("iniciado", true));
        assertTrue(paraAPagina(activity)
            .contains("\"data\":{\"posicao\":125,\"duracao\":6000,\"concluido\":false,\"iniciado\":true}"));
    }

    @Test
    public void enderecoSemHttpRejeitaECanceladoLiberaONovoFilme() {
        MainActivity activity = MainActivityTest.iniciar();
        ShadowActivity shadow = shadowOf(activity);
        // The rejected cases are a missing url, an ftp scheme, and "http:/" with a single slash.
        for (String opcoes : new String[] {"{}", "{\"url\":\"ftp://filmes.test/a.mp4\"}", "{\"url\":\"http:/a.mp4\"}"}) {
            assertTrue(opcoes, chamar(activity, "ConectaFilmes", "abrir", opcoes)
                .contains("\"message\":\"O endereço do filme precisa ser HTTP ou HTTPS.\""));
        }
        assertNull(shadow.getNextStartedActivityForResult());

        chamar(activity, "ConectaFilmes", "abrir", FILME);
        Intent intent = shadow.getNextStartedActivityForResult().intent;
        // With no titulo in the options, the intent carries the title "Filme".
        assertEquals("Filme", intent.getStringExtra("titulo"));
        // A cancelled result with no data still answers the page, and it frees the pending slot,
        // so the next abrir starts an activity again.
        shadow.receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(paraAPagina(activity).contains("\"data\":{\"cancelado\":true}"));
        chamar(activity, "ConectaFilmes", "abrir", FILME);
        assertNotNull(shadow.getNextStartedActivityForResult());
    }
}
