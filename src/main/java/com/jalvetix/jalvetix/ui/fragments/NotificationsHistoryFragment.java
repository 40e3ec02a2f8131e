/*
 * Lists the stored push notifications and opens a notification's URL when its row is tapped.
 * fillList reads them from DbHelper on view creation and again on every resume, and switches
 * between the list and an empty placeholder. The list's adapter is created on the first non-empty
 * fill and later only given new data.
 */
package com.jalvetix.jalvetix.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ad4screen.sdk.A4S;
import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.ui.adapters.NotificationsListAdapter;
import com.jalvetix.jalvetix.util.model.Notification;
import com.jalvetix.jalvetix.util.storage.DbHelper;

import java.util.ArrayList;

public class NotificationsHistoryFragment extends Fragment {

    /**
     * Root view kept from onViewCreated; fillList finds the list and the placeholder through it,
     * so it can only run once the view exists.
     */
    private View mainView;

    public static NotificationsHistoryFragment newInstance() {
        return new NotificationsHistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        A4S.get(getActivity()).setView("NotificationsHistory");
        return inflater.inflate(R.layout.fragment_notificaciones, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainView = view;
        ((ListView)mainView.findViewById(R.id.list_notifications)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items come from the NotificationsListAdapter set in fillList; a row whose URL is
                // null or empty does nothing when tapped.
                Notification not = (Notification) parent.getAdapter().getItem(position);
                if (not.getUrl()!= null && !not.getUrl().equals("")) {
                    // A generic view intent, so whichever installed app handles the URL's scheme
                    // receives it.
                    Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(not.getUrl()));
                    startActivity(intent);
                }
            }
        });
        fillList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereading on resume picks up notifications stored while the screen was hidden.
        fillList();
    }

    private void fillList(){
        ArrayList<Notification> notifications = DbHelper.readPush(mainView.getContext());

        // A null result and an empty list are treated alike: the placeholder shows and the list is
        // hidden.
        if (notifications != null && notifications.size() != 0){
            mainView.findViewById(R.id.list_notifications).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.empty_notifications).setVisibility(View.GONE);
            ListView list = (ListView)mainView.findViewById(R.id.list_notifications);
            // The adapter is created once; later fills swap its data and call notifyDataSetChanged
            // so the same ListView redraws.
            if (list.getAdapter() == null){
                NotificationsListAdapter adapter = new NotificationsListAdapter();
                adapter.setNotifications(notifications);
                list.setAdapter(adapter);
            } else {
                ((NotificationsListAdapter) list.getAdapter()).setNotifications(notifications);
                ((NotificationsListAdapter) list.getAdapter()).notifyDataSetChanged();
            }
        } else {
            mainView.findViewById(R.id.list_notifications).setVisibility(View.GONE);
            mainView.findViewById(R.id.empty_notifications).setVisibility(View.VISIBLE);
        }
    }
}
