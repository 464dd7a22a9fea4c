package com.pelrotro.onchargeanims.views.components;

import android.app.Dialog;
import android.content.Context;

/**
 * The dialog that shows the about, feedback and battery-tone forms.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }
}
