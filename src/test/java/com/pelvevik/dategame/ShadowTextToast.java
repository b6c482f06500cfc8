package com.pelvevik.dategame;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone's text toast for an app that targets SDK 29 (the manifest's targetSdkVersion): it
 * keeps its view (the system's text toast layout with android.R.id.message), which CustomToast
 * styles. Robolectric's own makeText leaves the view null, as for apps targeting 30 and later.
 * Set for every test in robolectric.properties.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }
}
