/*
 * An empty fragment; everything it does is inherited from Fragment.
 */
package app.main.fragments;

import androidx.fragment.app.Fragment;

public class MyPlaylistFragment extends Fragment {
}
