package com.jaldenix.elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void elLanzadorMuestraElFormularioDeIngreso() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // The class comes from the launch intent, not from MainActivity directly, so the test
        // fails if the manifest points elsewhere.
        Intent lanzador = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(lanzador.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(clase, lanzador).setup().get();

        assertEquals(MainActivity.class, activity.getClass());
        EditText email = activity.findViewById(R.id.email);
        EditText password = activity.findViewById(R.id.password);
        Button entrar = activity.findViewById(R.id.sign_in);
        assertEquals(View.VISIBLE, email.getVisibility());
        assertEquals(View.VISIBLE, password.getVisibility());
        assertEquals("Entrar", entrar.getText().toString());
        assertTrue(email.getHint().length() > 0);
    }
}
