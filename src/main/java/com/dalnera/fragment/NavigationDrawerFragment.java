/*
 * Builds its view in code as a white RecyclerView with a vertical LinearLayoutManager. On every
 * resume it sets a fresh DrawerAdapter, passing itself to the adapter. The DrawerLayout belongs to
 * MainActivity and is reached through that activity's public field, so hideDrawerLayout and
 * isDrawerOpen only work inside MainActivity.
 */
package com.dalnera.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnera.MainActivity;
import com.dalnera.adapter.DrawerAdapter;

/**
 * The drawer of MainActivity: a RecyclerView holding DrawerAdapter's single row.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * Created in onCreateView, which runs before onResume, so it is set by the time the adapter is
     * attached.
     */
    private RecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRecyclerView = new RecyclerView(getActivity());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setBackgroundColor(Color.WHITE);
        return mRecyclerView;
    }

    /**
     * DrawerAdapter reads the user's name, email and photo when it builds its row, so a new one
     * shows what changed while the activity was away, such as a picked photo.
     */
    @Override
    public void onResume() {
        super.onResume();
        mRecyclerView.setAdapter(new DrawerAdapter(getActivity(), this));
    }

    public void hideDrawerLayout() {
        getDrawerLayout().closeDrawer(GravityCompat.START);
    }

    public boolean isDrawerOpen() {
        return getDrawerLayout().isDrawerOpen(GravityCompat.START);
    }

    private DrawerLayout getDrawerLayout() {
        // In any other activity this cast throws ClassCastException.
        return ((MainActivity) getActivity()).mDrawerLayout;
    }
}
