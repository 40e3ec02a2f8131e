/*
 * A title-less dialog built from the alert layout, shown in one of two modes. showSimple displays
 * a single ok button, and showMultiple displays yes and no buttons. Each mode sets the optional
 * icon, the title and the message, then sets the visibility of all three buttons before showing,
 * so one instance can switch modes between uses. In two-button mode the same click listener goes
 * on both buttons, so it has to tell them apart by the clicked view.
 */
package com.jalvetix.jalvetix.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.jalvetix.jalvetix.R;

public class JalvetixAlert extends Dialog{

    public Dialog d;

    private RobotoButton yes, no, ok;
    private ImageView imagealert;
    private RobotoTextView titlealert, messagealert;

    private View.OnClickListener escolta;
    private int tipusAlerta;
    private Integer icon;
    private String title;
    private String message;

    public JalvetixAlert(Context context) {
        super(context);

        // Must run before setContentView, because Android rejects window features once the content
        // has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.alertlayout);


        // The views are looked up once here; both show methods dereference them, so the layout
        // must provide all six ids.
        this.yes                    = (RobotoButton) this.findViewById(R.id.buttonyes);
        this.no                     = (RobotoButton) this.findViewById(R.id.buttonno);
        this.ok                     = (RobotoButton) this.findViewById(R.id.buttonok);

        this.imagealert             = (ImageView) this.findViewById(R.id.ImageAlert);
        this.titlealert             = (RobotoTextView) this.findViewById(R.id.titleAlert);
        this.messagealert           = (RobotoTextView) this.findViewById(R.id.messageAlert);
    }

    /**
     * Single-button mode: the listener is attached only to ok, and Button1 becomes its label.
     */
    public void showSimple(View.OnClickListener Escolta,
            Integer icon,
                           String title,
                           String message,
                           String Button1) {

        escolta                 = Escolta;
        this.icon               = icon;
        this.title              = title;
        this.message            = message;

        // A null icon hides the image view entirely instead of leaving an empty slot.
        if (icon != null) {
            imagealert.setVisibility(View.VISIBLE);
            imagealert.setImageResource(icon);
        } else {
            imagealert.setVisibility(View.GONE);
        }

        titlealert.setText(title);
        messagealert.setText(message);

        // Hides yes and no so a dialog reused after showMultiple shows only ok.
        yes.setVisibility(View.GONE);
        no.setVisibility(View.GONE);
        ok.setVisibility(View.VISIBLE);
        ok.setText(Button1);
        ok.setOnClickListener(escolta);
        show();
    }

    /**
     * Two-button mode: Button1 labels yes and Button2 labels no, and both share the one listener.
     */
    public void showMultiple(View.OnClickListener Escolta,
             Integer icon,
             String title,
             String message,
             String Button1,
             String Button2) {

        escolta                 = Escolta;
        this.icon               = icon;
        this.title              = title;
        this.message            = message;

        if (icon != null) {
            imagealert.setVisibility(View.VISIBLE);
            imagealert.setImageResource(icon);
        } else {
            imagealert.setVisibility(View.GONE);
        }
        titlealert.setText(title);
        messagealert.setText(message);

        // Hides ok so that a dialog shown earlier with showSimple does not display three buttons.
        ok.setVisibility(View.GONE);
        yes.setVisibility(View.VISIBLE);
        no.setVisibility(View.VISIBLE);
        yes.setText(Button1);
        yes.setOnClickListener(escolta);
        no.setText(Button2);
        no.setOnClickListener(escolta);
        show();
    }

}
