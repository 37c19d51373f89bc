/*
 * Supplies a pager with one full-screen page per project photo. Each page is inflated and its
 * image is fetched from a URL built from the photo's name, client and project ids. The page view
 * itself is returned as the key, which is why isViewFromObject compares view and object by
 * identity.
 */
package adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import api.DownloadImageTask;

import com.jaldenix.elephant.R;

import java.util.ArrayList;

import models.AsignFotoProyectoContent.NewProductsList;

public class FullScreenImageAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<NewProductsList> listaFotos;
    private LayoutInflater layoutInflater;

    public FullScreenImageAdapter(Context context, ArrayList<NewProductsList> listaFotos) {
        this.context = context;
        this.listaFotos = listaFotos;
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listaFotos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = null;
        String URL;

        try {
            itemView = layoutInflater.inflate(R.layout.activity_fullscreen_image_item, container, false);
            ImageView imageView = itemView.findViewById(R.id.imageView);

            NewProductsList selectedItem = listaFotos.get(position);

            // The string resource is a format pattern, filled in order with NombreFoto, IdCliente,
            // IdProyecto and the fixed size "600".
            URL = context.getResources().getString(R.string.url_thumbnail_fotos,
                    selectedItem.NombreFoto,
                    selectedItem.IdCliente,
                    selectedItem.IdProyecto,
                    "600");

            if (!URL.equals(""))
                new DownloadImageTask(imageView).execute(URL);

            container.addView(itemView);

        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast needs the root of activity_fullscreen_image_item to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }
}
