/*
 * Capacitor plugin whose "abrir" method validates a film URL, converts the start position from
 * seconds to milliseconds and launches FilmePlayerActivity for a result. The abrindo flag, set on
 * the UI thread and cleared in aoFecharFilme, rejects a second open while one is in progress. When
 * the activity returns, its millisecond values are converted back to seconds and resolve the
 * original call. A result without data resolves with cancelado instead.
 */
package com.dorvetia.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ConectaFilmes")
public class ConectaFilmesPlugin extends Plugin {
    private boolean abrindo = false;

    @PluginMethod
    public void abrir(PluginCall call) {
        String url = call.getString("url", "");
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme) || uri.getHost() == null) {
            call.reject("O endereço do filme precisa ser HTTP ou HTTPS.");
            return;
        }

        // NaN and infinite values become 0, and negatives are clamped to 0. Example: 90.5 seconds
        // gives 90500 ms.
        double segundos = call.getData().optDouble("posicao", 0);
        long posicaoMs = Double.isNaN(segundos) || Double.isInfinite(segundos)
            ? 0
            : Math.max(0L, (long) (segundos * 1000));

        getActivity().runOnUiThread(() -> {
            // Only one film may be open at a time. The flag is reset only by the callback or by a
            // failed launch.
            if (abrindo) {
                call.reject("Já existe um filme aberto no player nativo.");
                return;
            }
            abrindo = true;

            Intent intent = new Intent(getActivity(), FilmePlayerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("titulo", call.getString("titulo", "Filme"));
            intent.putExtra("posicaoMs", posicaoMs);

            try {
                // "aoFecharFilme" names the @ActivityCallback method below, which receives this
                // same call when the activity finishes.
                startActivityForResult(call, intent, "aoFecharFilme");
            } catch (Exception e) {
                // Reset so a failed launch does not block later attempts.
                abrindo = false;
                call.reject("Não foi possível abrir o player nativo. Confira a instalação dos arquivos Android.");
            }
        });
    }

    @ActivityCallback
    private void aoFecharFilme(PluginCall call, ActivityResult resultado) {
        abrindo = false;
        // The flag is cleared before this check, so a missing call still unblocks the next open.
        if (call == null) return;

        Intent data = resultado.getData();
        // A non-OK result, such as the default RESULT_CANCELED when the activity never called
        // setResult, resolves rather than rejects.
        if (resultado.getResultCode() != Activity.RESULT_OK || data == null) {
            JSObject cancelado = new JSObject();
            cancelado.put("cancelado", true);
            call.resolve(cancelado);
            return;
        }

        JSObject retorno = new JSObject();
        // Milliseconds to seconds. Example: 125000 gives 125.0.
        retorno.put("posicao", data.getLongExtra("posicaoMs", 0L) / 1000.0);
        retorno.put("duracao", data.getLongExtra("duracaoMs", 0L) / 1000.0);
        retorno.put("concluido", data.getBooleanExtra("concluido", false));
        retorno.put("iniciado", data.getBooleanExtra("iniciado", false));
        call.resolve(retorno);
    }
}
