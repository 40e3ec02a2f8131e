package com.jalvetix.jalvetix.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.jalvetix.jalvetix.AppTest;
import com.jalvetix.jalvetix.R;
import com.jalvetix.ui.activities.HomeActivity;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void firstRunWithoutLocationOpensTheCityList() throws Exception {
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        // The user refuses the location permission that the splash asks for.
        int request = shadowOf(splash).getLastRequestedPermission().requestCode;
        splash.onRequestPermissionsResult(request, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { -1 });
        Intent citiesIntent = waitForStarted(splash, CiudadesActivity.class);
        assertEquals(true, citiesIntent.getBooleanExtra("todas", false));
        CiudadesActivity cities = follow(citiesIntent);
        settle();
        ListView list = (ListView) cities.findViewById(R.id.llistaCiutats);
        shadowOf(list).performItemClick(0);
        click(cities.findViewById(R.id.aceptar_ciudades));
        assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());
        shadowOf(splash).receiveResult(citiesIntent, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        HomeActivity home = follow(waitForStarted(splash, HomeActivity.class));
        settle();
        Thread.sleep(3000);
        settle();
        System.out.println(host.Screen.describe(home));
    }
}
