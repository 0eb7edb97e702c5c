/*
 * Exercises CanalPlayerActivity against two kinds of local endpoint: an HTTP server that gives
 * each request either one second of WAV or unreadable bytes, and a socket that accepts connections
 * but never answers. The servidor, endereco and abrir helpers are shared with
 * FilmePlayerActivityTest. The static pedidos list holds the time of every request in looper-clock
 * milliseconds, so tests can measure reconnection gaps after advancing time with rodar. servidor
 * clears that list, so each test must use only one server at a time.
 */
package com.dorvetia.player;

import static com.dorvetia.player.FilmePlayerActivityTest.player;
import static com.dorvetia.player.FilmePlayerActivityTest.rodar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import androidx.media3.common.Player;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntPredicate;

@RunWith(RobolectricTestRunner.class)
public class CanalPlayerActivityTest {
    /** The clock time of each request that servidor got. */
    private static final List<Long> pedidos = Collections.synchronizedList(new ArrayList<>());

    /**
     * Serves, on this machine, one second of silent 8 kHz WAV to the requests that comMidia picks
     * (counted from 1), and bytes no extractor reads to the others.
     */
    static HttpServer servidor(IntPredicate comMidia) throws IOException {
        // Request numbers passed to comMidia come from the size of this shared list, so clearing
        // it here restarts the count at 1 for every new server.
        pedidos.clear();
        // Port 0 lets the system choose a free port, and endereco reads it back from getAddress.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        servidor.createContext("/", troca -> {
            // The size is a 44-byte header plus 16000 data bytes: 8000 samples per second × 2
            // bytes (16-bit mono) × 1 s. The header's byte rate is therefore 16000 and its block
            // align is 2, and the RIFF size 36 + 16000 is the file length minus 8.
            ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000);
            // The time is added before the size check, so the first request is tested as number 1;
            // uptimeMillis follows the Robolectric clock that rodar advances, not real time.
            pedidos.add(SystemClock.uptimeMillis());
            // With pedido -> pedido == 4, requests 1 to 3 get the nine text bytes and only the
            // fourth gets the WAV.
            byte[] corpo = comMidia.test(pedidos.size()) ? wav.array() : "sem midia".getBytes();
            // The declared length is the exact body length, so the client reads the whole body and
            // the exchange closes cleanly.
            troca.sendResponseHeaders(200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
        return servidor;
    }

    static String endereco(HttpServer servidor) {
        return "http://localhost:" + servidor.getAddress().getPort() + "/canal";
    }

    static ActivityController<CanalPlayerActivity> abrir(String url) {
        Intent intent = new Intent().putExtra("url", url);
        return Robolectric.buildActivity(CanalPlayerActivity.class, intent).setup();
    }

    @Test
    public void semEnderecoFechaSemPlayer() {
        // With no "url" extra, the activity must finish during setup without ever creating a
        // player.
        CanalPlayerActivity activity = Robolectric.buildActivity(CanalPlayerActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(player(activity));
    }

    @Test
    public void erroReconectaDepoisDeDoisSegundosAteTresVezesPorReady() throws Exception {
        // Requests 1 to 3 fail; the 4th plays to its end, which READY made a fresh budget for.
        HttpServer servidor = servidor(pedido -> pedido == 4);
        CanalPlayerActivity activity = abrir(endereco(servidor)).get();
        Player player = player(activity);
        assertEquals(endereco(servidor), player.getCurrentMediaItem().localConfiguration.uri.toString());
        rodar(20000);
        servidor.stop(0);
        // This is the gap between the first and second requests. The 2000 ms floor is the
        // reconnection delay, and the 500 ms above it allows for the 10 ms steps and load time.
        long espera = pedidos.get(1) - pedidos.get(0);
        assertTrue(espera >= 2000 && espera < 2500);
        // 1 + 3 reconnections, READY, ENDED, then 3 more.
        assertEquals(7, pedidos.size());
    }

    @Test
    public void buffereParadoReconectaEmDozeSegundosESairParaTudo() throws Exception {
        List<Socket> conexoes = new ArrayList<>();
        // The accepted sockets are never read or written, so the player's load stalls in buffering
        // instead of failing.
        try (ServerSocket travado = new ServerSocket(0)) {
            Thread aceitar = new Thread(() -> {
                try {
                    while (true) conexoes.add(travado.accept());
                } catch (IOException fechado) {
                }
            });
            aceitar.start();
            ActivityController<CanalPlayerActivity> controller = abrir("http://localhost:" + travado.getLocalPort() + "/canal");
            rodar(11500);
            // At 11.5 s only the first connection exists, and by 14.5 s there is a second one, so
            // the stall reconnects at the twelve-second mark.
            assertEquals(1, conexoes.size());
            rodar(3000);
            assertEquals(2, conexoes.size());

            // After the user leaves, the player must be IDLE with playWhenReady off. The following
            // 15 s must bring no new connection, so no reconnection timer survives.
            controller.userLeaving();
            Player player = player(controller.get());
            assertEquals(Player.STATE_IDLE, player.getPlaybackState());
            assertFalse(player.getPlayWhenReady());
            rodar(15000);
            assertEquals(2, conexoes.size());
        }
        // The client sockets are closed only after the server socket, so the accept thread has
        // already stopped adding to the list.
        for (Socket conexao : conexoes) conexao.close();
    }
}
