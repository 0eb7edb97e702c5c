/*
 * Checks ConectaTela.definir through the bridge. horizontal true must lock the screen to sensor
 * landscape and hide the status and navigation bars, which return by swipe. horizontal false must
 * go back to portrait and show the bars again, leaving the activity open.
 */
package com.dorvetia.player;

import static com.dorvetia.player.MainActivityTest.chamar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConectaTelaPluginTest {
    /**
     * A mask of both bar types, so a single isVisible call checks the status bar and the
     * navigation bar together.
     */
    private static final int BARRAS = WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars();

    @Test
    public void definirViraATelaEEscondeOuMostraAsBarras() {
        MainActivity activity = MainActivityTest.iniciar();
        View decor = activity.getWindow().getDecorView();
        assertTrue(chamar(activity, "ConectaTela", "definir", "{\"horizontal\":true}").contains("\"success\":true"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // The insets are read from the decor view after the call, so they reflect what the plugin
        // applied to the window.
        assertFalse(ViewCompat.getRootWindowInsets(decor).isVisible(BARRAS));
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            WindowCompat.getInsetsController(activity.getWindow(), decor).getSystemBarsBehavior());

        assertTrue(chamar(activity, "ConectaTela", "definir", "{\"horizontal\":false}").contains("\"success\":true"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(ViewCompat.getRootWindowInsets(decor).isVisible(BARRAS));
        assertFalse(activity.isFinishing());
    }
}
