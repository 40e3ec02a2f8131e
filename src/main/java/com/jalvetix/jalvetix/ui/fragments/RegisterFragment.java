/*
 * Shows an account-creation form and sends the registration through WSManager on a background
 * task. The create button checks email format, password rule, matching repeat password and the
 * conditions box in that order, and starts getRegister only when all pass. On a User result the
 * user and login are saved in AppConfig and the session is updated through etur. The compra flag,
 * reread from the arguments, decides whether the host activity finishes with RESULT_OK or
 * HomeActivity goes back. A failure with a message shows it; a null result offers a network-error
 * dialog whose button retries with the same values.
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

import com.ad4screen.sdk.A4S;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.etur.EturUtils;
import com.jalvetix.jalvetix.ui.activities.CondicionesActivity;
import com.jalvetix.jalvetix.ui.adapters.EmailAutoComplete;
import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.User;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.utils.RobotoCheckBox;
import com.jalvetix.jalvetix.utils.RobotoEditText;
import com.jalvetix.jalvetix.utils.RobotoTextView;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;
import com.jalvetix.ui.activities.HomeActivity;
import com.jalvetix.ui.activities.MyApplication;

import org.json.JSONException;

public class RegisterFragment extends Fragment{


    /**
     * When true, a successful registration finishes the host activity with RESULT_OK instead of
     * going back in HomeActivity.
     */
    boolean compra;

    /**
     * compra is kept in the arguments Bundle too, so a fragment rebuilt by the system keeps it.
     */
    public static RegisterFragment newInstance(boolean compra) {
        RegisterFragment fragment = new RegisterFragment();
        fragment.compra = compra;
        Bundle arguments = new Bundle();
        arguments.putBoolean("compra", compra);
        fragment.setArguments(arguments);
        return fragment;
    }

    //	Campos para el registro: email, contraseña y 2º contraseña.
    AutoCompleteTextView email;
    /**
     * Bound in onViewCreated after the create listener is set; that listener reads them only on
     * click, when they are already assigned.
     */
    RobotoEditText name, lastname, pass, repetirPass;
    RobotoCheckBox acepto;
    RobotoTextView aceptotxt;
    private EturUtils etur;



    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reread from the arguments so a rebuilt fragment keeps it, which means the fragment must
        // be built through newInstance.
        compra = getArguments().getBoolean("compra");
        etur = new EturUtils();
        A4S.get(getActivity()).setView("Register");
        return inflater.inflate(R.layout.crearcuentalayout, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RelativeLayout crear  = (RelativeLayout) view.findViewById(R.id.crearcuenta);
        crear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks stop at the first failure so one error shows at a time; the repeat
                // password is compared only after the password itself passes checkPass, and the
                // conditions box comes last.
                if (!AppConfig.getInstance().checkEmail(email.getText().toString()))
                    AppConfig.getInstance().showError(getActivity(), getString(R.string.login_emailerror));
                else if (!AppConfig.getInstance().checkPass(pass.getText().toString()))
                    AppConfig.getInstance().showError(getActivity(), getResources().getString(R.string.login_passerror));
                else if (!pass.getText().toString().equals(repetirPass.getText().toString()))
                    AppConfig.getInstance().showError(getActivity(), getString(R.string.login_passwordsdiferenteserror));
                else if (!acepto.isChecked())
                    AppConfig.getInstance().showError(getActivity(), getString(R.string.login_aceptocondicioneserror));
                else
                    new getRegister().execute(email.getText().toString(), pass.getText().toString(), name.getText().toString(), lastname.getText().toString());
            }
        });
        email = (AutoCompleteTextView) view.findViewById(R.id.email_edit);
        name = (RobotoEditText) view.findViewById(R.id.nameedit);
        lastname = (RobotoEditText) view.findViewById(R.id.lastnameedit);
        pass = (RobotoEditText) view.findViewById(R.id.password_edit);
        repetirPass = (RobotoEditText) view.findViewById(R.id.repetir_password_edit);
        acepto = (RobotoCheckBox) view.findViewById(R.id.aceptocondiciones);
        aceptotxt=(RobotoTextView) view.findViewById(R.id.acepto);
        aceptotxt.setPaintFlags(aceptotxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Tapping the underlined label only opens the conditions screen; ticking the box stays a
        // separate step.
        aceptotxt.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getActivity(),CondicionesActivity.class);
                intent.putExtra("text", "legal");
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
            }

        });

        EmailAutoComplete adapter = new EmailAutoComplete(email.getContext(), android.R.layout.simple_list_item_1);
        email.setAdapter(adapter);
    }

    /**
     * One registration attempt; execute takes email, password, name and last name in that order.
     * The result is a User on success, otherwise a message string or null.
     */
    public class getRegister extends AsyncTask<String,Void, Object>{
        /**
         * Copied from params so the retry in the network-error dialog resends the same four
         * values.
         */
        String mail, pass, name, latname;
        MyProgressDialog dialog;
        boolean error = false;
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
            mail = params[0];
            pass = params[1];
            name = params[2];
            latname = params[3];
            try {
                // Each of the three caught exception types becomes its message; other exceptions
                // are not caught here.
                result = WSManager.getInstance().registerUser(activity, params[0], params[1], params[2], params[3]);
            } catch (NetworkException e) {
                error = true;
                result= e.getMessage();
            } catch (GrpApiException e) {
                error = true;
                result= e.er.getMessage();
            } catch (JSONException e) {
                error = true;
                result= e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object res) {
            if (dialog!= null)
                dialog.amaga();
            // A screen left or rebuilt meanwhile has no activity to show the outcome in.
            if (getActivity() == null)
                return;
            if (res instanceof User){
                AppConfig.getInstance().setUser((User)res);
                AppConfig.getInstance().saveLogin(pass, email.getText().toString(), getActivity());
                AppConfig.getInstance().setUser((User)res);
                etur.upsertSession((MyApplication) getActivity().getApplication(), getActivity());

                // compra: the host gets RESULT_OK with a "result" extra of "ok" and is finished;
                // otherwise HomeActivity goes back.
                if (compra) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", "ok");
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                    getActivity().finish();
                } else {
                    getHomeActivity().goBack(true);
                }

                // trackUser is called only when the host is a HomeActivity.
                if (getHomeActivity() != null)
                    AppConfig.getInstance().trackUser(getHomeActivity());

            } else if (!(res instanceof User) && res != null){
                // A non-null failure result is an exception's message and is shown as is.
                AppConfig.getInstance().showError(getActivity(), res.toString());
            } else {
                // A null result shows the network-error dialog. Its button starts a new task,
                // because an AsyncTask instance can be executed only once.
                AppConfig.getInstance().showNetworkError(getActivity(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new getRegister().execute(mail, pass, name, latname);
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
}
