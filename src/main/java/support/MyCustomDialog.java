/*
 * Shows a title-less dialog with take-photo, choose-photo and cancel options, sized to four fifths
 * of the screen's smaller dimension. The two photo options are published in static fields so other
 * code can attach listeners once the dialog has been shown and onCreate has run. They are null
 * before that and after onStop. Cancel simply dismisses the dialog.
 */
package support;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldenix.elephant.R;

public class MyCustomDialog extends Dialog {
    private Activity activity;
    /**
     * Static, so all instances share them, and they hold the views of the last dialog created.
     */
    public static TextView tvChooseImageDialogTakePhoto, tvChooseImageDialogChoosePhoto;

    public MyCustomDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_image_dialog);

        LinearLayout llDialogTemplate = findViewById(R.id.llDialogTemplate);
        tvChooseImageDialogTakePhoto = findViewById(R.id.tvChooseImageDialogTakePhoto);
        tvChooseImageDialogChoosePhoto = findViewById(R.id.tvChooseImageDialogChoosePhoto);
        TextView tvChooseImageDialogCancel = findViewById(R.id.tvChooseImageDialogCancel);

        // Set the dialog's width dynamically
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Divides before multiplying. For example, a 1080x1920 screen gives 1080 / 5 = 216,
            // then 216 * 4 = 864 pixels, and any remainder of the division is lost.
            int width = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 5 * 4; // 4/5 of the smaller screen dimension
            // The height wraps content, so only the width is forced.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
            llDialogTemplate.setLayoutParams(layoutParams);
        } catch (Exception ex) {
            // If sizing fails, the layout keeps the width given in its XML.
            ex.printStackTrace();
        }

        tvChooseImageDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once dismissed, the static fields let go of the views and of the screen they belong to.
        tvChooseImageDialogTakePhoto = null;
        tvChooseImageDialogChoosePhoto = null;
    }
}
