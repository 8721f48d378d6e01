package obnobex.mactechinteractiv.obnobex.Fragments;

import androidx.fragment.app.Fragment;

/**
 * The radio screen's place in R.id.fragment; the player panel itself, radio1, lives in
 * activity_main, where MainActivity looks its views up.
 */
public class FragmentRadio extends Fragment {
}
