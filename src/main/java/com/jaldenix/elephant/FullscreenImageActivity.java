/*
 * Opens a full-screen pager over the photos passed in the starting intent, with the adapter
 * building one page per photo and the pager starting at the requested index.
 */
package com.jaldenix.elephant;

import adapters.FullScreenImageAdapter;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import models.AsignFotoProyectoContent.NewProductsList;

/**
 * Shows the photos of "listaFotos" full screen, starting at "posicionActual"; swiping pages
 * through the others.
 */
public class FullscreenImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image);

        // The list comes back as parcelables, so each NewProductsList put in "listaFotos" must be
        // written to the intent with putParcelableArrayListExtra.
        ArrayList<NewProductsList> listaFotos = getIntent().getParcelableArrayListExtra("listaFotos");
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new FullScreenImageAdapter(this, listaFotos));
        // Without "posicionActual" the pager stays on the first photo.
        viewPager.setCurrentItem(getIntent().getIntExtra("posicionActual", 0));
    }
}
