package com.software.jvgomez.administraciodefinques;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FinquesTest extends ProvaAmbServidor {

    @Test
    public void presentacioAnimaElLogoIAls4SegonsObreTriaFinca() throws Exception {
        long inici = System.currentTimeMillis();
        ActivityController<Presentacio> c = Robolectric.buildActivity(Presentacio.class).create();
        Presentacio p = c.get();
        assertEquals(3000, ((ImageView) p.findViewById(R.id.imageLogo)).getAnimation().getDuration());
        c.start().resume().visible();
        assertNull(shadowOf(p).peekNextStartedActivity());
        while (shadowOf(p).peekNextStartedActivity() == null && System.currentTimeMillis() - inici < 15000) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(System.currentTimeMillis() - inici >= 4000);
        assertEquals(TriaFinca.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertTrue(p.isFinishing());
    }
}
