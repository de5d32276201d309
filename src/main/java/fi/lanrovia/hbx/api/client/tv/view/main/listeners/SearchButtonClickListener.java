/*
 * Opens SearchActivity when the search button is clicked, starting it from the held MainFragment
 * with an empty title and, as extras, the contexts list given at construction.
 */
package fi.lanrovia.hbx.api.client.tv.view.main.listeners;

import android.content.Intent;
import android.view.View;

import fi.lanrovia.hbx.api.client.tv.view.main.MainFragment;
import fi.lanrovia.hbx.api.client.tv.view.search.SearchActivity;

import java.util.ArrayList;

public final class SearchButtonClickListener implements android.view.View.OnClickListener {

    public final MainFragment mainFragment;
    public final ArrayList contexts;


    public SearchButtonClickListener(MainFragment fragment, ArrayList collections) {
        mainFragment = fragment;

        // collection for the context list
        contexts = collections;
    }


    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(mainFragment.getActivity(), SearchActivity.class);
        // Set the title
        intent.putExtra("title","");

        // A raw ArrayList matches the Serializable overload of putExtra, so the receiving activity
        // has to read "contexts" back as a Serializable.
        intent.putExtra("contexts", contexts);
        mainFragment.startActivity(intent);
    }
}
