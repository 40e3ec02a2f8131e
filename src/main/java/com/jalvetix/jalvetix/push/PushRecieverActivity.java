package com.jalvetix.jalvetix.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.jalvetix.jalvetix.ui.activities.SplashActivity;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;
import com.jalvetix.jalvetix.webservice.AppConfig;

/**
 * Activity with no UI. It stores the push url as "pushTag" and routes it to HomeActivity, or to
 * SplashActivity when no home is set.
 */
public class PushRecieverActivity extends MyFragmentActivityExtended {

    public PushRecieverActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        final Bundle box = getIntent().getExtras();
        // A push carries "a4surl" in its extras; otherwise (a link, whose extras are the browser's)
        // the intent data is read.
        String data = null;
        if (box != null && box.getString("a4surl") != null) {
            //Obtenemos el url que hay que abrir directamente del Bundle
            data = box.getString("a4surl");
        } else {
            //Recogemos el intent de la app que desencadena la apertura de la app externa
            Uri dataAux = this.getIntent().getData();
            if (dataAux != null) {
                data = dataAux.toString();
                Log.e("data", "NO NULO");
            }else{
                Log.e("data", "NULO");
            }
        }
        //Lo guardamos en las sharedPreferences
        SharedPreferences jalvetixPreferences = this.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
        // A null data is stored as well, replacing the previous tag. commit() writes synchronously
        // before home or splash can read it.
        jalvetixPreferences.edit().putString("pushTag", data).commit();
        //abrimos la HomeActivity o si no la hemos inicializado nos vamos directamente al SplashScreen
        if (AppConfig.getInstance().getHomeActivity() != null) {
            // With a home activity registered, the tag is delivered directly. Otherwise it waits
            // in preferences for the splash flow.
            AppConfig.getInstance().getHomeActivity().pushTag(data);
        } else {
            startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        finish();

    }

}
