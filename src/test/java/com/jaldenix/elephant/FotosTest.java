/*
 * Opens a project's photo summary from the premium summary screen and checks that project photos
 * and per-activity photos load as thumbnails. It also checks that the activity search narrows the
 * list and that a photo opens full screen and can be swiped to the next one. Every check on loaded
 * images waits through esperar, because images and lists fill in asynchronously.
 */
package com.jaldenix.elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The project's photos and its activities with photos, and a photo full screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotosTest extends ConServidor {

    /**
     * A loaded thumbnail is an ImageView showing a bitmap 16 pixels wide, the width this test
     * expects of each loaded photo; any other view or drawable is not loaded yet.
     */
    private static boolean miniatura(View vista) {
        return vista instanceof ImageView && ((ImageView) vista).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) vista).getDrawable()).getBitmap().getWidth() == 16;
    }

    @Test
    public void lasFotosDelProyectoYDeSusActividadesSeVenYSeAbren() throws Exception {
        // The screen hangs from the premium summary: a test may start behind the plan check.
        servidor.datos.getJSONArray("tblClientes").getJSONObject(0).put("IdVersionado", 2);
        SignInActivity signIn = proyectosCargados();
        GeneralInformation resumen = pulsar(signIn, R.id.con, GeneralInformation.class);
        resumen.findViewById(R.id.btn_ver_fotografias).performClick();
        InforProRenglonActivity fotos = abrir(resumen, InforProRenglonActivity.class);

        RecyclerView fotosProyecto = fotos.findViewById(R.id.rvProjectPhotos);
        assertEquals(3, fotosProyecto.getAdapter().getItemCount());
        // Waits until all three rows are laid out and both the first and last have their pictures.
        esperar(() -> fotosProyecto.getChildCount() == 3 && miniatura(fotosProyecto.getChildAt(0)) && miniatura(fotosProyecto.getChildAt(2)));
        assertEquals("40.00%", ((TextView) fotos.findViewById(R.id.txtFisico2)).getText().toString());

        RecyclerView actividades = fotos.findViewById(R.id.rvTasks);
        assertEquals(2, actividades.getAdapter().getItemCount());
        esperar(() -> actividades.getChildCount() > 0);
        assertEquals("Excavación estructural", ((TextView) actividades.getChildAt(0).findViewById(R.id.tvSubTaskName)).getText().toString());
        RecyclerView fotosExcavacion = actividades.getChildAt(0).findViewById(R.id.rvTasksPhotos);
        assertEquals(2, fotosExcavacion.getAdapter().getItemCount());
        esperar(() -> fotosExcavacion.getChildCount() == 2 && miniatura(fotosExcavacion.getChildAt(1)));

        ((SearchView) fotos.findViewById(R.id.searchViewTasks)).setQuery("VIGAS", false);
        // Two waits are needed: first the adapter filters down to one item, then the RecyclerView
        // lays out that single row. The query is upper case and the title is not, so the match
        // ignores case.
        esperar(() -> actividades.getAdapter().getItemCount() == 1);
        esperar(() -> actividades.getChildCount() == 1);
        assertEquals("Vigas de concreto presforzado", ((TextView) actividades.getChildAt(0).findViewById(R.id.tvSubTaskName)).getText().toString());

        // The first project photo full screen, then a swipe to the next one.
        fotosProyecto.getChildAt(0).performClick();
        FullscreenImageActivity pantallaCompleta = abrir(fotos, FullscreenImageActivity.class);
        ViewPager paginas = pantallaCompleta.findViewById(R.id.pager);
        assertEquals(3, paginas.getAdapter().getCount());
        assertEquals(0, paginas.getCurrentItem());
        // arrowScroll returns true only if the pager moved, here from page 0 to page 1.
        assertTrue(paginas.arrowScroll(View.FOCUS_RIGHT));
        assertEquals(1, paginas.getCurrentItem());
        // The second page's image must load, not just the page change.
        esperar(() -> paginas.getChildCount() >= 2 && miniatura(paginas.getChildAt(1).findViewById(R.id.imageView)));
    }
}
