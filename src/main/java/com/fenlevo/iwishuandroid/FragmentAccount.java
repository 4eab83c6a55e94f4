/*
 * Shows the stored account holder's full name and email address. Both are read from the private
 * SharedPreferences file named by the settings_file_name resource, using the keys "nome",
 * "cognome" and "email". The fragment also applies the Lato fonts to the name, the email and the
 * logout button.
 */
package com.fenlevo.iwishuandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class FragmentAccount extends Fragment {

    private TextView nome;
    private TextView mail;
    private Button logoutButton;
    String name, surname, email;
    Typeface LatoBold;
    Typeface LatoLight;
    public SharedPreferences settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        // Missing keys fall back to an empty string, so with nothing stored the name line shows a
        // single space and the email line is empty.
        settings = getActivity().getSharedPreferences(getString(R.string.settings_file_name), Context.MODE_PRIVATE);
        name = settings.getString("nome", "");
        surname = settings.getString("cognome", "");
        email = settings.getString("email", "");

        LatoBold = Typeface.createFromAsset(getActivity().getAssets(),  "font/Lato-Bold.ttf");
        LatoLight = Typeface.createFromAsset(getActivity().getAssets(),  "font/Lato-Light.ttf");

        nome= (TextView) view.findViewById(R.id.nome);
        mail=(TextView) view.findViewById(R.id.mail);
        logoutButton = (Button) view.findViewById(R.id.logoutButton);

        nome.setTypeface(LatoBold);
        mail.setTypeface(LatoLight);
        logoutButton.setTypeface(LatoBold);

        // First name and surname are joined with one space.
        nome.setText(name + " " + surname);
        mail.setText(email);

        return view;

    }

}
