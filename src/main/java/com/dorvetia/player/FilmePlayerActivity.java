/*
 * Plays a film from the "url" extra, starting at "posicaoMs", and hands progress back as the
 * activity result read by ConectaFilmesPlugin. retornarProgresso builds that result once, guarded
 * by dadosEnviados. It is called from the back button, back press, end of playback and onDestroy.
 * Playback errors trigger delayed reconnections that resume near the current position, at most
 * three until READY or ENDED resets tentativas. Time to the first rendered frame is measured from
 * inicioAberturaMs and logged.
 */
package com.dorvetia.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

public class FilmePlayerActivity extends AppCompatActivity {
    private static final int MAX_TENTATIVAS = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private ExoPlayer player;
    private PlayerView playerView;
    private String urlFilme;
    private long posicaoInicial = 0;
    private long inicioAberturaMs;
    private boolean primeiroQuadroRegistrado = false;
    private ProgressBar progressBar;
    private ImageButton btnVoltar;
    private Runnable reconectar;
    private boolean dadosEnviados = false;
    private int tentativas = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate, so the first-frame time includes the whole activity
        // startup.
        inicioAberturaMs = SystemClock.elapsedRealtime();
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        urlFilme = getIntent().getStringExtra("url");
        // Default 0 means start from the beginning.
        posicaoInicial = getIntent().getLongExtra("posicaoMs", 0);

        playerView = new PlayerView(this);
        playerView.setUseController(true);
        playerView.setControllerShowTimeoutMs(5000);
        playerView.setControllerHideOnTouch(true);
        playerView.setControllerAutoShow(true);

        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        pbParams.gravity = Gravity.CENTER;

        btnVoltar = new ImageButton(this);
        btnVoltar.setImageResource(android.R.drawable.ic_menu_revert);
        btnVoltar.setBackgroundColor(Color.parseColor("#80000000"));
        btnVoltar.setPadding(24, 24, 24, 24);
        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        btnParams.gravity = Gravity.TOP | Gravity.START;
        btnParams.setMargins(32, 32, 0, 0);
        // The result is set before finish() so it accompanies the close.
        btnVoltar.setOnClickListener(v -> {
            retornarProgresso();
            finish();
        });

        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);
        container.addView(playerView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        container.addView(progressBar, pbParams);
        container.addView(btnVoltar, btnParams);
        setContentView(container);

        // With no URL, player stays null, retornarProgresso returns early and no result is set, so
        // the plugin sees a cancelled open.
        if (urlFilme == null || urlFilme.isEmpty()) {
            finish();
            return;
        }

        inicializarPlayer();
    }

    private void inicializarPlayer() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        // Longer 20-second timeouts than the live player.
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
            .setUserAgent("VLC/3.0.18 LibVLC/3.0.18")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(20000)
            .setReadTimeoutMs(20000);

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true);

        player = new ExoPlayer.Builder(this)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(factory))
            .build();

        playerView.setPlayer(player);

        player.addListener(new Player.Listener() {
            @Override
            public void onRenderedFirstFrame() {
                // Logs only the first frame of the activity's life, not frames after
                // reconnections.
                if (primeiroQuadroRegistrado) return;
                primeiroQuadroRegistrado = true;
                long primeiroQuadroMs = SystemClock.elapsedRealtime() - inicioAberturaMs;
                Log.i("ConectaFilmesPerf", "Primeiro quadro: " + primeiroQuadroMs + " ms");
            }

            @Override
            public void onPlaybackStateChanged(int estado) {
                if (estado == Player.STATE_BUFFERING) {
                    if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                } else if (estado == Player.STATE_READY || estado == Player.STATE_ENDED) {
                    // ENDED also resets tentativas and hides the spinner before closing.
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    tentativas = 0;
                    if (estado == Player.STATE_ENDED) {
                        // At ENDED the position is near the duration, so concluido will normally
                        // be true.
                        retornarProgresso();
                        finish();
                    } else {
                        // Untracked post; onDestroy's removeCallbacksAndMessages clears it.
                        handler.postDelayed(() -> {
                            if (playerView != null) playerView.hideController();
                        }, 5000);
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException erro) {
                Log.e("ConectaFilmes", "Erro ao carregar filme", erro);
                // Every error goes through the shared three-attempt budget.
                tentarReconectarFilme();
            }
        });

        MediaItem midia = MediaItem.fromUri(Uri.parse(urlFilme));
        if (posicaoInicial > 0) {
            player.setMediaItem(midia, posicaoInicial);
        } else {
            player.setMediaItem(midia);
        }
        player.prepare();
        player.play();
    }

    private void tentarReconectarFilme() {
        // Once the budget is used up, only the spinner is hidden. Playback is left as the error
        // left it.
        if (isFinishing() || isDestroyed() || tentativas >= MAX_TENTATIVAS) {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            return;
        }

        tentativas++;
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        // Each call replaces the field and posts a new runnable 3 seconds later.
        reconectar = () -> {
            if (player == null || isFinishing() || isDestroyed()) return;
            // Negative positions are clamped to 0.
            long posicaoAtual = Math.max(0, player.getCurrentPosition());
            // After a frame was shown, or once the position moved, playback resumes where it was.
            // Otherwise it uses the requested start. Example: an error before any frame with a
            // position of 0 and posicaoInicial of 60000 resumes at 60000.
            long posicaoRetomar = primeiroQuadroRegistrado || posicaoAtual > 0
                ? posicaoAtual
                : Math.max(0, posicaoInicial);
            player.stop();
            player.setMediaItem(MediaItem.fromUri(Uri.parse(urlFilme)), posicaoRetomar);
            player.prepare();
            player.play();
        };
        handler.postDelayed(reconectar, 3000);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Only pauses, so position and loaded media stay in place when the user returns.
        if (player != null) {
            player.pause();
        }
    }

    private void retornarProgresso() {
        // One-shot. A null player, for example after a missing URL, sets no result at all.
        if (dadosEnviados || player == null) return;
        dadosEnviados = true;

        long posicaoAtual = player.getCurrentPosition();
        long duracaoTotal = player.getDuration();
        // "Finished" means within the last 5 seconds. Example: a duration of 6000000 and a
        // position of 5996000 gives true. A duration of 0 or less, such as an unknown one, is
        // always false.
        boolean concluido = duracaoTotal > 0 && posicaoAtual >= duracaoTotal - 5000;
        Intent resultado = new Intent();
        resultado.putExtra("posicaoMs", posicaoAtual);
        resultado.putExtra("duracaoMs", duracaoTotal);
        resultado.putExtra("concluido", concluido);
        resultado.putExtra("iniciado", true);
        setResult(Activity.RESULT_OK, resultado);
    }

    @Override
    public void onBackPressed() {
        // Called before super.onBackPressed so the result is set before the activity finishes.
        retornarProgresso();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Covers exits that skipped the back paths, and does nothing if a result was already set.
        // It runs before release, while the player can still report its position.
        retornarProgresso();
        handler.removeCallbacksAndMessages(null);
        if (playerView != null) {
            playerView.setPlayer(null);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
