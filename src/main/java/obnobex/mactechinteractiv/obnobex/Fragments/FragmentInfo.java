/*
 * Builds the info screen by inflating fragment_info and putting Info.StationName into its
 * textViewStation; nothing else in the layout is filled here.
 */
package obnobex.mactechinteractiv.obnobex.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.inmystream.radiox.R;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;

/**
 * The info screen: the station's name and a short description.
 */
public class FragmentInfo extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves the attaching to the fragment host, which adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        ((TextView) view.findViewById(R.id.textViewStation)).setText(Info.StationName);
        return view;
    }
}
