/*
 * Lists the song titles held by the host activity's DataLoader by reusing its ArrayAdapter, so
 * titles added later show up without rebinding.
 */
package app.main.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.ListFragment;

import com.zenlabex.mp3.BaseActivity;

public class DashboardFragment extends ListFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host to be a BaseActivity.
        setListAdapter(((BaseActivity) getActivity()).dataLoader.songs);
    }
}
