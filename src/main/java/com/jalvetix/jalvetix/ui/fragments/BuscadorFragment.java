/*
 * Search screen that keeps a history of past queries in a private file and suggests matching
 * entries while the user types. onCreateView reads the history map before the view is wired, so
 * the text watcher and checkSearch always have a map to use. Each keystroke filters that map,
 * sorts it and hands it to the list adapter. checkSearch records a query, rewrites the file,
 * reports it to AppsFlyer and A4S, and opens DealsActivity with the text. A query passed to the
 * factory is run once, in place of focusing the field and showing the keyboard.
 */
package com.jalvetix.jalvetix.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ad4screen.sdk.A4S;
import com.appsflyer.AppsFlyerLib;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.activities.DealsActivity;
import com.jalvetix.jalvetix.ui.adapters.SearchHistoryAdapter;
import com.jalvetix.jalvetix.util.model.SearchText;
import com.jalvetix.jalvetix.utils.MyProgressDialog;
import com.jalvetix.jalvetix.utils.RobotoButton;
import com.jalvetix.jalvetix.utils.RobotoEditText;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class BuscadorFragment extends Fragment {

    private RobotoEditText searchEdit;
    /**
     * Maps the trimmed, lower-cased query to its entry, so repeating a search replaces the old
     * entry and refreshes its date instead of adding a duplicate.
     */
    private HashMap<String, SearchText> historial;
    private SearchHistoryAdapter hAdapter;
    /**
     * Keeps the factory query from running again when the view is rebuilt for the same fragment
     * instance; once it is set, onViewCreated and onResume treat the screen as a normal search.
     */
    private boolean hasDoneAutoSearch = false;
    private String autoSearch;
    MyProgressDialog progress;
    public static BuscadorFragment newInstance() {

        //Fragment nuevo
        return new BuscadorFragment();
    }
    public static BuscadorFragment newInstance(String autoSearch) {
        //Fragment nuevo
        BuscadorFragment frag = new BuscadorFragment();
        // Set directly on the new instance rather than put into arguments, so the value exists
        // only on this object.
        frag.autoSearch = autoSearch;
    return frag;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        final View mainView = inflater.inflate(R.layout.buscador_fragment_layout, null);
        // Loaded here because onViewCreated, which runs next, installs listeners that read and
        // write this map.
        historial = loadHistorial();
        return mainView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        //Bacground del edit text
        LinearLayout searchLayout = (LinearLayout)view.findViewById(R.id.homeSearchLayout);
        searchLayout.setBackgroundResource(R.drawable.search_border);
        // Converts 5 dp to pixels; at density 2.0 this gives 10 px, and at density 1.5 it gives 7
        // px, because the cast truncates 7.5.
        final float dpiScaleFactor = getResources().getDisplayMetrics().density;
        int padding = (int) (5*dpiScaleFactor);
        searchLayout.setPadding(padding, padding, padding, padding);

        searchEdit = (RobotoEditText)view.findViewById(R.id.homeSearchEdit);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        checkSearch(searchEdit);
                        break;
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the search.
                return false;
            }
        });

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the setText calls in this class, so the
                // suggestion list always matches the current text.
                configHistorial(searchEdit.getText().toString());
            }
        };

        searchEdit.addTextChangedListener(watcher);
        RobotoButton bSearch = (RobotoButton)view.findViewById(R.id.homeSearchButton);
        bSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
               checkSearch(searchEdit);
            }
        });

        hAdapter = new SearchHistoryAdapter(getActivity());
        ListView historyList = (ListView)view.findViewById(R.id.searchHistoryList);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Setting the text fires the watcher first; the search then runs with the chosen
                // history entry.
                searchEdit.setText(hAdapter.getItem(i));
                checkSearch(searchEdit);
            }
        });
        historyList.setAdapter(hAdapter);

        // On the first view creation with a factory query, that query is searched at once; on
        // every other path the field gets focus and the keyboard instead.
        if(autoSearch!=null && !hasDoneAutoSearch){
            //Buscar lo que nos han pedido
           searchEdit.setText(autoSearch);
           hasDoneAutoSearch = true;
            checkSearch(searchEdit);
        }else{
            //Definir el seach elit focus y mostrar teclado
            searchEdit.requestFocus();
            showKeyboard(searchEdit);

        }
        // Moves the cursor to the end of any text already in the field.
        int position = searchEdit.getText().toString().length();
        searchEdit.setSelection(position);
    }

    private void showKeyboard(EditText e){
        InputMethodManager imm = (InputMethodManager)e.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(e, 0);
    }

    private void hideKeyboard(EditText e){
        InputMethodManager imm = (InputMethodManager)e.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
    }
    @Override
    public void onResume(){
        super.onResume();
        // The keyboard is skipped only while a factory query is still waiting to run, because that
        // search hides it anyway.
        if(searchEdit!=null && (autoSearch==null || hasDoneAutoSearch)){
            showKeyboard(searchEdit);
            int position = searchEdit.getText().toString().length();
            searchEdit.setSelection(position);
        }

    }

    private void checkSearch(RobotoEditText e){
        hideKeyboard(e);
        // Needs at least three characters after trimming; "  tv " trims to "tv" and is ignored,
        // although the keyboard has already been hidden.
        if(e.getText().toString().trim().length()>2){
            SearchText sT = new SearchText();
            sT.setDate(new Date());
            // For input "Pizza ", the stored key is "pizza", while tracking and the DealsActivity
            // extra receive the untrimmed "Pizza ".
            sT.setKey(e.getText().toString().trim().toLowerCase());
            historial.put(sT.getKey(), sT);
            // The whole map is written on each search, so the file always holds the complete
            // current history.
            saveHistorial();
            AppsFlyerLib.sendTrackingWithEvent(getActivity(), "Search", e.getText().toString());
            A4S.get(getActivity()).trackEvent(1001L, e.getText().toString());
            Intent nextIntent = new Intent(getActivity(), DealsActivity.class);
            nextIntent.putExtra("searchText", e.getText().toString());
            getActivity().startActivity(nextIntent);
            getActivity().overridePendingTransition (R.anim.nothing, R.anim.nothing);
        }
    }

    private void configHistorial(String searchText){
        Iterator<String> iterator = historial.keySet().iterator();
        ArrayList<SearchText> history = new ArrayList<SearchText>();

        while (iterator.hasNext()){
            String key = iterator.next().toString();
            SearchText sT = historial.get(key);
            // The typed text is lower-cased to match the lower-case keys, and an exact match is
            // left out. With keys "pizza" and "pizzeria", typing "pizz" lists both, while typing
            // "pizza" lists only "pizzeria". Empty text matches every key.
            if(key.contains(searchText.toLowerCase()) && !key.equalsIgnoreCase(searchText)){
                //Lo debemo meter
                history.add(sT);
            }
        }
        //Ordenamos el historial
        Collections.sort(history,new Comparator<SearchText>() {
            @Override
            public int compare(SearchText s, SearchText s2) {
                // Negating the date comparison sorts newest first.
                return -s.getDate().compareTo(s2.getDate());
            }
        });

        hAdapter.setSearchTexts(history);
        hAdapter.notifyDataSetChanged();

    }


    private void saveHistorial(){
        try {
            // MODE_PRIVATE replaces the file's previous contents. Write errors are ignored, and
            // the in-memory map keeps the new entry either way.
            FileOutputStream fStream = getActivity().openFileOutput("jalvetixSearchHistory.bin", Context.MODE_PRIVATE);
            ObjectOutputStream oStream = new ObjectOutputStream (fStream);
            oStream.writeObject(historial);
            oStream.flush();
            oStream.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, SearchText> loadHistorial(){
        HashMap<String, SearchText> hash;
        try {
            FileInputStream fStream = getActivity().openFileInput("jalvetixSearchHistory.bin");
            ObjectInputStream iStream = new ObjectInputStream(fStream);
            hash = (HashMap<String, SearchText>) iStream.readObject();
        }catch (Exception e){
            hash = new HashMap<String, SearchText>();
        }
        return hash;
    }
}
