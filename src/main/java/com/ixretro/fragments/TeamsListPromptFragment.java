/*
 * Inflates a fixed prompt layout and keeps a page title set through setPageTitle. The title field
 * is protected, so subclasses and classes in the same package can read it.
 */
package com.ixretro.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixretro.v2.R;

public class TeamsListPromptFragment extends Fragment {

    protected String pageTitle = "TeamsListPromptFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, layout parameters on the layout's own root element are not applied.
        return inflater.inflate(R.layout.fragment_team_prompt, null);
    }

    public void setPageTitle(String title) {
        pageTitle = title;
    }
}
