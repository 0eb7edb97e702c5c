/*
 * Plays a live channel from the "url" intent extra in a full-screen ExoPlayer, with a spinner and
 * back button built in code. A player listener drives recovery. Each entry into BUFFERING starts a
 * 12-second watchdog. If the player is still buffering when it fires, or on ENDED or a playback
 * error, agendarReconexao reloads the same URL after 2 seconds. Reconnections are counted in
 * tentativas, capped at three, and the count resets once the stream reaches READY. Both delayed
 * tasks run on the main-thread handler and are tracked in verificarBuffer and reconectar so they
 * can be cancelled before onDestroy releases the player.
 */
package com.dorvetia.player;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class CanalPlayerActivity extends AppCompatActivity {

    private ExoPlayer player;
    private PlayerView playerView;
    private String urlCanal;
    private ProgressBar progressBar;
    private ImageButton btnVoltar;
    /**
     * Main-looper handler, so every posted runnable runs on the UI thread, where the player and
     * the views are touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A null value means no watchdog is pending. The runnable clears this field itself when it
     * runs.
     */
    private Runnable verificarBuffer;
    /**
     * A null value means no reconnection is pending. agendarReconexao uses this to avoid stacking
     * a second attempt while one is still waiting.
     */
    private Runnable reconectar;
    /**
     * Counts reconnections since the last READY. At MAX_TENTATIVAS, further attempts are refused.
     */
    private int tentativas = 0;
    private static final int MAX_TENTATIVAS = 3;

    /**
     * Clearing the field as well as the callback lets the next monitorarBuffer or agendarReconexao
     * call see that nothing is scheduled.
     */
    private void cancelarBuffer() {
        if (verificarBuffer != null) {
            handler.removeCallbacks(verificarBuffer);
            verificarBuffer = null;
        }
    }

    private void cancelarReconexao() {
        if (reconectar != null) {
            handler.removeCallbacks(reconectar);
            reconectar = null;
        }
    }

    private void agendarReconexao() {
        // Refuses to schedule when the player is gone, the activity is closing, an attempt is
        // already pending, or three attempts were used. In that case it only hides the spinner.
        // Example: a fourth error after attempts 1 to 3 with no READY in between reaches this
        // return.
        if (player == null || isFinishing() || isDestroyed() || reconectar != null || tentativas >= MAX_TENTATIVAS) {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            return;
        }
        // A reconnection is now under way, so a pending stall check is dropped.
        cancelarBuffer();
        tentativas++;
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        reconectar = () -> {
            // Cleared first so that a failure of this attempt can schedule the next one.
            reconectar = null;
            // The activity may have closed during the 2-second wait.
            if (player == null || isFinishing() || isDestroyed()) return;
            // stop() resets the player out of its error or ended state before the same URI is
            // loaded and prepared again.
            player.stop();
            player.setMediaItem(MediaItem.fromUri(Uri.parse(urlCanal)));
            player.prepare();
            player.play();
        };
        handler.postDelayed(reconectar, 2000);
    }

    /**
     * Restarts the 12-second timer on every BUFFERING. A READY in between cancels it, so only a
     * stall longer than 12 seconds triggers a reconnect. Example: buffering at 0 s and ready at 5
     * s does nothing; still buffering at 12 s schedules attempt 1.
     */
    private void monitorarBuffer() {
        cancelarBuffer();
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        verificarBuffer = () -> {
            verificarBuffer = null;
            if (player != null && player.getPlaybackState() == Player.STATE_BUFFERING) {
                agendarReconexao();
            }
        };
        handler.postDelayed(verificarBuffer, 12000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mantem ecra ativo durante o streaming
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Read before the layout is built but checked only after setContentView.
        urlCanal = getIntent().getStringExtra("url");

        playerView = new PlayerView(this);
        playerView.setUseController(true);
        playerView.setControllerShowTimeoutMs(5000);
        playerView.setControllerHideOnTouch(true);
        playerView.setControllerAutoShow(true);

        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        pbParams.gravity = Gravity.CENTER;

        // Botao voltar
        btnVoltar = new ImageButton(this);
        btnVoltar.setImageResource(android.R.drawable.ic_media_previous);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.parseColor("#99000000"));
        btnBg.setCornerRadius(24f);
        btnVoltar.setBackground(btnBg);
        btnVoltar.setPadding(24, 24, 24, 24);
        btnVoltar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Size and margins are raw pixels, not density-scaled.
        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(96, 96);
        btnParams.gravity = Gravity.TOP | Gravity.START;
        btnParams.setMargins(32, 32, 0, 0);
        btnVoltar.setOnClickListener(v -> finish());

        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);
        container.addView(playerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(progressBar, pbParams);
        container.addView(btnVoltar, btnParams);
        setContentView(container);

        // With no URL the activity closes before a player exists. player stays null, so onDestroy
        // and the handlers skip it.
        if (urlCanal == null || urlCanal.isEmpty()) { finish(); return; }

        // Factory com user-agent VLC e follow redirects
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
                .setUserAgent("VLC/3.0.18 LibVLC/3.0.18")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000);

        // Render factory com fallback de decoder
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);

        player = new ExoPlayer.Builder(this)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(factory))
                .build();

        playerView.setPlayer(player);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int estado) {
                // Every BUFFERING transition, including those after a reconnect, restarts the
                // stall watchdog.
                if (estado == Player.STATE_BUFFERING) {
                    monitorarBuffer();
                } else if (estado == Player.STATE_READY) {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    cancelarBuffer();
                    cancelarReconexao();
                    // A successful start gives a fresh budget of three reconnections.
                    tentativas = 0;
                    // Esconde controles automaticamente apos 5 segundos
                    handler.postDelayed(() -> {
                        if (playerView != null) playerView.hideController();
                    }, 5000);
                } else if (estado == Player.STATE_ENDED) {
                    // For a live channel, ENDED is treated as a dropped stream and reconnected.
                    cancelarBuffer();
                    agendarReconexao();
                }
            }
            @Override
            public void onPlayerError(PlaybackException erro) {
                Log.e("ConectaPlayer", "Erro na reproducao", erro);
                // Errors share the same attempt budget and 2-second delay as stalls.
                agendarReconexao();
            }
        });

        // Initial load. The first BUFFERING state from here starts the watchdog.
        player.setMediaItem(MediaItem.fromUri(Uri.parse(urlCanal)));
        player.prepare();
        player.play();
    }

    @Override
    protected void onUserLeaveHint() {
        // Usuario saiu do app - para a reproducao
        super.onUserLeaveHint();
        // stop() moves the player to IDLE, which the listener does not handle. The player is not
        // released, only emptied of playback.
        if (player != null) {
            player.pause();
            player.stop();
        }
    }

    @Override
    protected void onDestroy() {
        cancelarBuffer();
        cancelarReconexao();
        // Also removes the untracked 5-second hideController posts made on READY.
        handler.removeCallbacksAndMessages(null);
        // Desconecta o player da view antes de liberar
        if (playerView != null) {
            // The view is detached before release so it no longer refers to a released player.
            playerView.setPlayer(null);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
