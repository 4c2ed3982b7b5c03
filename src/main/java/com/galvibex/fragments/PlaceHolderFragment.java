/*
 * Shows a placeholder layout whose background is painted with the current theme's background
 * color.
 */
package com.galvibex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;

public class PlaceHolderFragment extends Fragment {
    UberSocialApplication application;
    View placeholderView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        application = (UberSocialApplication) getActivity().getApplication();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference so the destroyed view is not held while the fragment lives on.
        placeholderView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs right after onCreateView has assigned placeholderView, so the theme color can be
        // applied here; onActivityCreated fetches application again afterwards.
        application = (UberSocialApplication) getActivity().getApplication();
        if (application != null)
            placeholderView.setBackgroundColor(application.getUberSocialTheme().getBackgroundColor());
    }

    public PlaceHolderFragment() {
        super();
        // The instance is not retained, so it is recreated along with its host.
        setRetainInstance(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        placeholderView = inflater.inflate(R.layout.fragment_placeholder, container, false);

        return placeholderView;
    }
}
