/*
 * Adds nothing to Fragment; all behaviour comes from the androidx base class.
 */
package app.main.fragments;

import androidx.fragment.app.Fragment;

public class AllSongsFragment extends Fragment {
}
