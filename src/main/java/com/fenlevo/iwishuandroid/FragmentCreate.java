/*
 * Inflates the page with the capture and browse buttons and sets both to Lato Bold, loaded from
 * the app's assets each time the view is created; the click handling lives in the hosting
 * activity, not here.
 */
package com.fenlevo.iwishuandroid;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Second page of HomeActivity. Its buttons call HomeActivity's captureVideo and browseVideo
 * through android:onClick.
 */
public class FragmentCreate extends Fragment {

    private Button captureButton;
    private Button browseButton;
    Typeface LatoBold;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create, container, false);

        // The font is loaded through getActivity(), which needs the fragment to be attached to its
        // activity; inside onCreateView it is.
        LatoBold = Typeface.createFromAsset(getActivity().getAssets(),  "font/Lato-Bold.ttf");

        captureButton = (Button) view.findViewById(R.id.captureButton);
        browseButton = (Button) view.findViewById(R.id.browseButton);

        captureButton.setTypeface(LatoBold);
        browseButton.setTypeface(LatoBold);

        return view;
    }

}
