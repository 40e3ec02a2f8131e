/*
 * Shows a contact form where the user picks a reason, writes a message and gives an email address,
 * with a phone number that can be tapped to dial. onViewCreated binds the views and then calls
 * iniciar, which reads the reason list and phone texts from the shared container and installs the
 * submit handler. Submitting checks the email, then the message, then runs enviaContacto. That
 * task builds the text on the UI thread, sends it through WSManager in the background, and then
 * shows either an error or a confirmation that returns the host HomeActivity to its previous
 * screen.
 */
package com.jalvetix.jalvetix.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.activities.ContainerHolderSingleton;
import com.jalvetix.jalvetix.ui.activities.JalvetixApplication;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.utils.RobotoEditText;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;
import com.jalvetix.ui.activities.HomeActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactoFragment extends Fragment {

    /**
     * Set in iniciar from the container key "contact.tel.numero" and read only when the phone text
     * is tapped; before iniciar runs the dial URI would be "tel:null".
     */
    private String numTelefono;
    private String textCondiciones;
    public static ContactoFragment newInstance() {

        return new ContactoFragment();
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent, so the container plays no part in resolving the root view's
        // layout parameters.
        return inflater.inflate( R.layout.contacto, null);
    }

    RobotoEditText mail;
    RobotoEditText missatge;
    RobotoTextView motivo;
    RobotoTextView telefono;
    RobotoTextView condiciones;
    RelativeLayout iniciar;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        iniciar = (RelativeLayout) view.findViewById(R.id.iniciar);

        mail = (RobotoEditText) view.findViewById(R.id.mail);
        // For a logged-in user the stored address fills the hidden field, so the submit check and
        // the request both use that address.
        if (AppConfig.getInstance().getUser() != null) {
            mail.setText(AppConfig.getInstance().getUser().getMail());
            mail.setVisibility(View.GONE);
        }

        missatge = (RobotoEditText) view.findViewById(R.id.missatge);
        motivo = (RobotoTextView) view.findViewById(R.id.contactoMotivoSelector);
        motivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMotivoDialog();
            }
        });

        telefono = (RobotoTextView) view.findViewById(R.id.contactoTelefonoText);
        telefono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + numTelefono));
                startActivity(callIntent);
            }
        });

        condiciones = (RobotoTextView) view.findViewById(R.id.contactoCondicionesText);

        // Called last because iniciar writes into telefono, condiciones and motivo, which must
        // already be bound.
        iniciar();
    }
    private ArrayList<String> motivos ;
    /**
     * Needs an attached activity, since every container lookup goes through
     * getActivity().getApplicationContext().
     */
    private void iniciar() {

        // The options string is parsed as a JSON array and each element's toString becomes one
        // reason, so ["A","B"] gives A and B, and the label starts as A.
        String textMotivos = ContainerHolderSingleton.getContainerHolder((JalvetixApplication) getActivity().getApplicationContext()).getContainer().getString("contact.options");
        String textTelefono = ContainerHolderSingleton.getContainerHolder((JalvetixApplication) getActivity().getApplicationContext()).getContainer().getString("contact.tel.tit");
        String textTelf = ContainerHolderSingleton.getContainerHolder((JalvetixApplication) getActivity().getApplicationContext()).getContainer().getString("contact.tel.info");
        numTelefono = ContainerHolderSingleton.getContainerHolder((JalvetixApplication) getActivity().getApplicationContext()).getContainer().getString("contact.tel.numero");
        telefono.setText(textTelefono);
        condiciones.setText(textTelf);

        try {
            // The list is created before parsing, so invalid JSON leaves motivos empty rather than
            // null, and the label keeps its layout text.
            motivos = new ArrayList<>();
            JSONArray jArray = new JSONArray(textMotivos);
            for (int i = 0; i < jArray.length(); i++) {
                motivos.add(jArray.get(i).toString());
            }
            motivo.setText(motivos.get(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        iniciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first failing check is reported; the message is not checked while the
                // email is invalid.
                if (!checkMail(mail.getText().toString())) {
                    AppConfig.getInstance().showError(getActivity(), getString(R.string.login_emailerror));
                } else if (missatge.getText().length() == 0) {
                    AppConfig.getInstance().showError(getActivity(), getString(R.string.contacto_messageerror));
                } else {
                    new enviaContacto().execute();
                }

            }
        });

    }

    /**
     * Opens with the first item preselected whatever the label currently shows; while motivos is
     * still null the dialog is shown with no items.
     */
    private void showMotivoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (motivos != null){
            final String[] motivosString = new String[motivos.size()];

            for (int i = 0 ; i < motivos.size() ; i++){
                motivosString[i] = motivos.get(i);
            }
            builder.setSingleChoiceItems(motivosString, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    motivo.setText(motivosString[i]);

                    dialogInterface.dismiss();


                }
            });
        }

        builder.show();
    }

    /**
     * Not cancelable, so the only way out is OK, which dismisses the dialog and calls goBack on
     * the host activity.
     */
    public void showExit(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getHomeActivity().goBack();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    private boolean checkMail(String mail) {
        Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
        Matcher matcher = pattern.matcher(mail);
        return matcher.matches();
    }

    private String getMotivoMessage() {


        // Replaces " *" in the label resource with ":", so a label "X *" becomes "X:", followed by
        // a space and the chosen reason.
        return getString(R.string.contacto_motivo).replace(" *", ":") + " " + motivo.getText().toString();
    }

    public void envia(View v) {


    }

    /**
     * Returns null when the fragment is hosted by any other activity.
     */
    private HomeActivity getHomeActivity(){
        if (getActivity() instanceof HomeActivity){
            return (HomeActivity) getActivity();
        } else {
            return null;
        }
    }

    /**
     * A null result string is the failure signal that onPostExecute turns into a network error.
     */
    private class enviaContacto extends AsyncTask<String, Float, String> {
        MyProgressDialog progressDialog;
        Activity activity;
        String texto;

        @Override
        protected void onPreExecute() {
            // Read here, on the UI thread: the request may run after the user has left the screen.
            activity = getActivity();
            // The sent text is the reason line, a newline, then the message.
            texto = getMotivoMessage() + "\n" + missatge.getText().toString();
            progressDialog = new MyProgressDialog(getActivity());
            progressDialog.show(getActivity(), "", "");
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                // Network and API exceptions are only printed; both leave result null.
                result = WSManager.getInstance().contacto(mail.getText().toString(), texto, activity);
            } catch (NetworkException e) {
                e.printStackTrace();
            } catch (GrpApiException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            if (progressDialog != null) {
                // Hidden before the activity check so the progress dialog is closed even when the
                // screen is gone.
                progressDialog.amaga();
            }
            // A screen left or rebuilt meanwhile has no activity to show the outcome in.
            if (getActivity() == null) {
                return;
            }
            if (s == null) {
                AppConfig.getInstance().showError(getActivity(), getString(R.string.error_networkerror));
            } else {
                // The event is tracked only on a successful send.
                AppConfig.getInstance().trackEvent(getActivity(),"Contact Jalvetix");
                showExit(getString(R.string.contact_exit));
            }
        }
    }


}
