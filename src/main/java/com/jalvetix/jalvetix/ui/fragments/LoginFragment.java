/*
 * Shows an email-and-password login form and runs the login request on a background task through
 * WSManager. A click on the start area validates both fields with AppConfig, then starts getLogin.
 * The task calls loginUser and turns NetworkException, GrpApiException or JSONException into a
 * message string that onPostExecute shows as an error. On a User result it stores the user and the
 * sent credentials in AppConfig and updates the session through etur. The compra and promo flags,
 * reread from the arguments in onCreateView, decide where the register link leads and what happens
 * after a successful login.
 */
package com.jalvetix.jalvetix.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.etur.EturUtils;
import com.jalvetix.jalvetix.ui.activities.BaseHomeActivity;
import com.jalvetix.jalvetix.ui.activities.CrearCuentaActivity;
import com.jalvetix.jalvetix.ui.activities.JalvetixApplication;
import com.jalvetix.jalvetix.ui.activities.IdentificateActivity;
import com.jalvetix.jalvetix.ui.activities.RecuperarPasswordActivity;
import com.jalvetix.jalvetix.ui.adapters.EmailAutoComplete;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.User;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.utils.RobotoEditText;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;
import com.jalvetix.ui.activities.HomeActivity;
import com.jalvetix.ui.activities.MyApplication;

import org.json.JSONException;

public class LoginFragment extends Fragment {

    /**
     * compra is tested before promo in onViewCreated and in onPostExecute, so when both are set
     * the compra behaviour wins.
     */
    boolean compra = false, promo = false;

    /**
     * The flags are kept in the arguments Bundle too, so a fragment rebuilt by the system through
     * its no-argument constructor keeps them.
     */
    public static LoginFragment newInstance(boolean compra, boolean promo) {
        LoginFragment fragment = new LoginFragment();
        fragment.compra = compra;
        fragment.promo = promo;
        Bundle arguments = new Bundle();
        arguments.putBoolean("compra", compra);
        arguments.putBoolean("promo", promo);
        fragment.setArguments(arguments);
        return fragment;
    }

    //	Campos para el login: email y contraseña.
    AutoCompleteTextView email;
    RobotoEditText pass;
    RobotoTextView passwordolvidado, registrateaqui;

    /**
     * Created in onCreateView; used only after a successful login, to update the session.
     */
    private EturUtils etur;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The flags are reread from the arguments so a rebuilt fragment gets them back, which
        // means the fragment must be built through newInstance or there are no arguments to read.
        compra = getArguments().getBoolean("compra");
        promo = getArguments().getBoolean("promo");
        etur = new EturUtils();
        return inflater.inflate(R.layout.identificatelayout, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RelativeLayout iniciar = (RelativeLayout) view.findViewById(R.id.iniciar);
        iniciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks stop at the first failure, so only one error shows: email format first,
                // then the password rule; only when both pass is the request sent with the fields'
                // current text.
                if (!AppConfig.getInstance().checkEmail(email.getText().toString()))
                    AppConfig.getInstance().showError(getActivity(), getString(R.string.login_emailerror));
                else if (!AppConfig.getInstance().checkPass(pass.getText().toString()))
                    AppConfig.getInstance().showError(getActivity(), getString(R.string.login_passerror));
                else
                    new getLogin().execute(email.getText().toString(), pass.getText().toString());
            }
        });
        // The listener above reads email and pass only when clicked, which is after they are bound
        // here.
        email = (AutoCompleteTextView) view.findViewById(R.id.email_edit);
        pass = (RobotoEditText) view.findViewById(R.id.password_edit);
        passwordolvidado = (RobotoTextView) view.findViewById(R.id.passwordolvidado);
        passwordolvidado.setPaintFlags(passwordolvidado.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        registrateaqui = (RobotoTextView) view.findViewById(R.id.registrateaqui);
        // Must run after passwordolvidado is bound above, since it attaches the click handler to
        // that view.
        passOlvidado();

        EmailAutoComplete adapter = new EmailAutoComplete(email.getContext(), android.R.layout.simple_list_item_1);
        email.setAdapter(adapter);

        // The register link is shown only for compra or promo; otherwise its visibility is
        // whatever the layout sets.
        if (compra) {
            registrateaqui.setVisibility(View.VISIBLE);
            registrateaqui.setPaintFlags(registrateaqui.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            registrateaqui.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent (getActivity(), CrearCuentaActivity.class);
                    // The start goes through the hosting IdentificateActivity, so the result for
                    // request code 1111 reaches that activity's onActivityResult, not this
                    // fragment.
                    getLoginActivity().startActivityForResult(intent, 1111);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
                }

            });

        } else if (promo){
            registrateaqui.setVisibility(View.VISIBLE);
            registrateaqui.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View arg0) {
                    // Inside HomeActivity registration is another fragment, so this one is left
                    // first and then the register entry is selected.
                    getHomeActivity().goBack();
                    getHomeActivity().selectItem(BaseHomeActivity.FragmentKeys.kRegister);
                }

            });
        }


    }


    /**
     * Opens RecuperarPasswordActivity with a slide-in from the right; nothing comes back from it.
     */
    public void passOlvidado(){
        passwordolvidado.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intento = new Intent(getActivity(), RecuperarPasswordActivity.class);
                startActivity(intento);
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
            }
        });
    }

    /**
     * One login attempt; execute takes email then password. The result is a User on success,
     * otherwise a message string or null, so onPostExecute branches on the type. As an inner class
     * it reads the fragment's flags and activity when it finishes.
     */
    public class getLogin extends AsyncTask<String,Void, Object>{
        /**
         * Copied from params in doInBackground so saveLogin stores the credentials that were sent,
         * not whatever the fields hold by then.
         */
        String email, pass;
        MyProgressDialog dialog;
        Activity activity;
        @Override
        protected void onPreExecute() {
            // Read here, on the UI thread: the request may run after the user has left the screen.
            activity = getActivity();
            dialog = new MyProgressDialog(getActivity());
            dialog.show(getActivity(), "", "");
        }
        @Override
        protected Object doInBackground(String... params) {
            Object result;
            email = params[0];
            pass = params[1];
            try {
                // Each of the three caught exception types becomes its message; any other
                // exception is not caught here.
                result = WSManager.getInstance().loginUser(params[0], params[1], false, activity);
            } catch (NetworkException e) {
                result = e.getMessage();
            } catch (GrpApiException e) {
                result = e.er.getMessage();
            } catch (JSONException e) {
                result = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object res) {
            // The progress dialog is hidden before any outcome is handled. A screen left or
            // rebuilt meanwhile has no activity to show the outcome in.
            if (dialog!= null)
                dialog.amaga();
            if (getActivity() == null)
                return;
            // A null result, for example from an exception with no message, falls back to the
            // generic network error text; any other non-User result is shown as is.
            if (!(res instanceof User)){
                if (res != null)
                    AppConfig.getInstance().showError(getActivity(), res.toString());
                else
                    AppConfig.getInstance().showError(getActivity(), getString(R.string.error_networkerror));
            } else if (res instanceof User){
                // The user is set first so the calls after it in this branch run with it in place;
                // getMemberId below reads it back from AppConfig.
                AppConfig.getInstance().setUser((User)res);
                AppConfig.getInstance().saveLogin(pass, email, getActivity());
                etur.upsertSession((MyApplication) getActivity().getApplication(), getActivity());
                try {
                    // Any exception from the tag push is swallowed, so it never stops the
                    // navigation and tracking that follow.
                    JalvetixApplication.pushToTagManager(getActivity(), "id", AppConfig.getInstance().getUser().getMemberId());
                } catch (Exception e) {
                }

                // compra: result code 888 with a "result" extra of "ok" goes to the
                // IdentificateActivity, which then closes with a reverse slide. Neither flag:
                // HomeActivity goes back. promo alone: the screen stays as it is.
                if (compra) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", "ok");
                    getLoginActivity().setResult(888, returnIntent);
                    getLoginActivity().finish();
                    getLoginActivity().overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                } else if (!promo){
                    getHomeActivity().goBack(true);
                }

                // Runs in all three success cases, in the compra case after finish() has been
                // requested.
                AppConfig.getInstance().trackUser(getActivity());

            } else {
                AppConfig.getInstance().showNetworkError(getActivity(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new getLogin().execute(email, pass);
                    }
                });
            }
        }
    }

    /**
     * The host cast to HomeActivity, or null when any other activity hosts the fragment.
     */
    private HomeActivity getHomeActivity(){
        return getActivity() instanceof HomeActivity ? ((HomeActivity)getActivity()) : null;
    }

    /**
     * The host cast to IdentificateActivity, or null when any other activity hosts the fragment.
     */
    private IdentificateActivity getLoginActivity(){
        return getActivity() instanceof IdentificateActivity ? ((IdentificateActivity)getActivity()) : null;
    }
}
