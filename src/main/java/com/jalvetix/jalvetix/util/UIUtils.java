package com.jalvetix.jalvetix.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.DecimalFormat;

public class UIUtils 
{
    
    /**
     * Indica si el dispositivo actual es o no tablet.
     * 
     * @param p_Context - Contexto actual.
     * 
     * @return boolean  Indica si el dispositivo actual es o no tablet.
     */
    public static boolean isTablet(Context p_Context) 
    {
        // The size bits are masked out of screenLayout, and LARGE or XLARGE both pass because
        // XLARGE is the higher value.
        return (p_Context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    /**
     * Metodo que formatea un precio.
     * 
     * @param p_Price - El precio que queremos formatear.
     * 
     * @return String  - El precio formateado.
     */
    public static String formatFloat(double p_Price) 
    {
        String l_FormatPrice = "";
        
        /**
         * Los precios enteros se muestran sin decimales, el resto con dos.
         */
        int p = (int) p_Price;
        // The int cast truncates toward zero, so 12.0 gives "12" and 12.5 takes the two-decimal
        // path. Values beyond the int range saturate the cast, never compare equal and also take
        // that path.
        if ( p== p_Price ) {
            l_FormatPrice = Integer.valueOf(p).toString();
        } else {
            // Rounds to two places with DecimalFormat's default HALF_EVEN mode and the default
            // locale's separator: 3.456 gives "3.46" or "3,46".
            DecimalFormat fr = new DecimalFormat("0.00");
            l_FormatPrice = fr.format(p_Price);
        }
        
        return l_FormatPrice;
    }
    
    public static int getVersionCode(Context p_Context) 
    {
        
        // Stays 0 when the package lookup fails.
        int l_VersionCode = 0;
        
        try {
            
            l_VersionCode = p_Context.getPackageManager().getPackageInfo(p_Context.getPackageName(), 0).versionCode;
            
        } catch (PackageManager.NameNotFoundException p_Exception) { 
            
        }
        
        return l_VersionCode;
        
    }
    
    /**
     * The first answer is kept for the life of the class, so later changes in Play Services status
     * are not seen.
     */
    private static Boolean support_map = null;
    
    /**
     * Nos indica si el dispositivo soporta o no la versión 2 de Google Maps.
     *
     * @param p_Context - El contexto de la clase/actividad.
     *
     * @return boolean - Indicamos si el dispositivo actual puede usar la version 2 de Google Maps.
     */
    public static boolean supportMap (Context p_Context) 
    {
        
        if ( support_map == null ) {
            
            // Only a missing or disabled service means no map. Every other status falls through to
            // the OpenGL check.
            if ( GooglePlayServicesUtil.isGooglePlayServicesAvailable(p_Context) == ConnectionResult.SERVICE_MISSING || 
                    GooglePlayServicesUtil.isGooglePlayServicesAvailable(p_Context) == ConnectionResult.SERVICE_DISABLED ) {
                
                support_map = false;
                
            } else {
                
                // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the
                // lower, so 0x00020000 is ES 2.0 and this accepts 2.0 or later.
                final boolean supportsEs2 = 0x00020000 <= ((ActivityManager) (p_Context).getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion;
                
                if (supportsEs2) {
                    support_map = true;
                } else {
                    support_map = false;
                }   
                
            }
            
        }
        
        return support_map;
        
    }
    
    /**
     * <p>Obtenemos el tamaño del view y el tamaño del action bar.</p>
     * <p>int[0] contiene el tamaño horizontal de la pantalla.</p>
     * <p>int[1] contiene el tamaño vertical de la pantalla.</p>
     * <p>int[2] contiene el tamaño de la action bar.</p>
     * 
     * @param p_Context - El Context de la aplicacion actual.
     * 
     * @return int[]
     */
    @SuppressLint("NewApi")
    public static int[] getScreenMeasures(Context p_Context) 
    {
        
        // Slot 2 stays 0 when the theme does not resolve actionBarSize.
        int[] p_DeviceScreenMeasure = new int[3];
        
        Point size = new Point();
        WindowManager w = (WindowManager) p_Context.getSystemService(Context.WINDOW_SERVICE);
        
        Display d = w.getDefaultDisplay();  
        d.getSize(size);
        
        p_DeviceScreenMeasure[0] = size.x;
        p_DeviceScreenMeasure[1] = size.y;
        
        TypedValue tv = new TypedValue();
        if (p_Context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Converts the dimension to pixels for the current density, e.g. 56dp at density 2.0
            // gives 112.
            p_DeviceScreenMeasure[2] = TypedValue.complexToDimensionPixelSize(tv.data, p_Context.getResources().getDisplayMetrics());
        }
         
        return p_DeviceScreenMeasure;
        
    }
    
    /**
     * Indica si el dispositivo tablet está con la orientación grande o no.
     *
     * @param p_Resource - La instancia de Resources.
     *
     * @return boolean - Nos indica si el device actual esta en modo tablet grande y land o no.
     */
    public static boolean isLargeLand (Resources p_Resource) 
    {
        
        boolean large_screen = false;
        
        // True only when the screen size is LARGE or XLARGE and the orientation is landscape.
        if ( (p_Resource.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                (p_Resource.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ) {
            large_screen = true;
        }
        
        return 
                (p_Resource.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && large_screen);
        
    }

}
