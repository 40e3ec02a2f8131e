/*
 * Shows the title of one deal. newInstance stores the deal in the fragment's arguments, and
 * onViewCreated reads it back and sets the title view.
 */
package com.jalvetix.jalvetix.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Deal;
import com.jalvetix.jalvetix.utils.RobotoTextView;

public class HomeDealFragment extends Fragment {

    /**
     * Filled only in onViewCreated, from the arguments, so it is null before that.
     */
    private Deal currentDeal;

    /**
     * The deal is kept in the fragment's arguments, so a rebuilt fragment has it too. onViewCreated
     * reads its title, so a non-null deal must be passed here.
     */
    public static HomeDealFragment newInstance(Deal deal) {
        HomeDealFragment homeDealFragment = new HomeDealFragment();
        Bundle args = new Bundle();
        args.putSerializable("deal", deal);
        homeDealFragment.setArguments(args);
        return homeDealFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_deal_fragment_layout, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read from the arguments, not from a field set when the fragment is built, so the same
        // code works after the system rebuilds the fragment.
        currentDeal = (Deal) getArguments().getSerializable("deal");
        RobotoTextView title = (RobotoTextView) view.findViewById(R.id.homeDealFragmentTitle);
        title.setText(currentDeal.getTitle());
    }
}
