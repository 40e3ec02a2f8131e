/*
 * Full-screen page that shows a block of text in a WebView, chosen by the "text" extra. Some
 * keywords load bundled HTML assets. Any other text is converted to numeric character entities and
 * loaded as inline HTML. The close label, close(View) and the back key all finish the page with
 * the same slide-down exit animation.
 */
package com.jalvetix.jalvetix.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.utils.RobotoTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CondicionesActivity extends Activity {

    WebView mainText;
    RobotoTextView closex;
    RobotoTextView condiciones;
    String text;

    /**
     * Writes every char from U+00A0 up as a decimal numeric entity, so 'ñ' (U+00F1, 241) becomes
     * "&#241;". Chars below that, including '<' and '&', pass through, so HTML markup in the input
     * is kept. A null argument throws.
     */
    public static String stringToHTMLString(String string) {
        // The initial capacity is the input length, but the output grows whenever a char is
        // expanded. For example, the single char "ñ" becomes the six chars "&#241;".
        StringBuffer sb = new StringBuffer(string.length());
        int len = string.length();

        for (int i = 0; i < len; i++) {
            char c = string.charAt(i);

            // characters from U+00A0 upwards are written as numeric entities
            if ((int) c >= 0xa0) {
                sb.append("&#").append((new Integer((int) c)).toString()).append(
                        ';');
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.condiciones);

        closex = (RobotoTextView) findViewById(R.id.closex);
        mainText = (WebView) findViewById(R.id.condiciones);
        // Passing true also deletes the WebView's disk-cached files, not only the in-memory cache.
        mainText.clearCache(true);
        condiciones = (RobotoTextView) findViewById(R.id.texte);

        try {

            // The checks run in this order: "insurance" anywhere in the text, then "info999"
            // anywhere, then an exact case-insensitive "legal". Text containing both "insurance"
            // and "info999" therefore loads the insurance asset. If the extras or the key are
            // missing, text is null and the resulting exception lands in the catch, which leaves
            // the WebView empty and the heading visible.
            text = getIntent().getExtras().getString("text");

            if (text.contains("insurance")) {

                mainText.loadUrl("file:///android_asset/insurance_spanish.html");
                condiciones.setVisibility(View.GONE);

            } else if (text.contains("info999")) {

                // The "info999" marker is stripped so it is not rendered. Only this branch
                // replaces the heading with the information title string.
                text = text.replace("info999", "");

                // A literal percent is written as "&#37;" first. loadDataWithBaseURL reads the data
                // as it is, so the '#' of the character references is kept. The result is plain
                // ASCII, so the ISO-8859-15 charset does not alter it.
                mainText.loadDataWithBaseURL(null, stringToHTMLString(text.replace("%", "&#37;")), "text/html", "ISO-8859-15", null);
                condiciones.setVisibility(View.VISIBLE);
                condiciones.setText(getResources().getString(R.string.detallecupon_titleInformacion));

            } else if (text.equalsIgnoreCase("legal")) {

                mainText.loadUrl("file:///android_asset/legales.html");
                condiciones.setVisibility(View.GONE);
                
            } else {

                // Fallback for arbitrary text: it is rendered with the same escaping, and the
                // heading keeps the text set in the layout.
                mainText.loadDataWithBaseURL(null, stringToHTMLString(text.replace("%", "&#37;")), "text/html", "ISO-8859-15", null);
                condiciones.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            condiciones.setVisibility(View.VISIBLE);
        }

        closex.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                // The first argument is the animation for the screen underneath, which does not
                // move. The second slides this page down out of view.
                overridePendingTransition(R.anim.nothing, R.anim.slide_out_down);
            }
        });

    }
    
    /**
     * Reads an asset as UTF-8 and joins its lines with no separator. result is only assigned after
     * the whole file is read, so an IOException partway through still returns "" rather than a
     * partial text.
     */
    private String loadStringFromAssets(String filename) {
        String result = "";
        StringBuilder buf = new StringBuilder();
        try {

            InputStream inputStream = getAssets().open(filename);
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
            result = buf.toString();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void close(View v) {
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_down);

    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is applied after super.onBackPressed() has finished the activity.
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_down);
    }

}
