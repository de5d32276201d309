/*
 * Hosts a SubscriptionFragment in subscriptions_fragment_container and has it load its data as
 * soon as the activity is created. If a fragment is already in the container, for example after a
 * configuration change, it is reused so that only one exists. Otherwise a new one is added and the
 * transaction runs at once, so the fragment is in place before initData calls its init.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.MenuItem;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

public class SubscriptionActivity extends DataAccessActivity {
    public SubscriptionFragment subscriptionFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);

        subscriptionFragment = (SubscriptionFragment) getSupportFragmentManager()
                .findFragmentById(R.id.subscriptions_fragment_container);
        if (subscriptionFragment == null) {
            subscriptionFragment = SubscriptionFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.subscriptions_fragment_container, subscriptionFragment)
                    .commitAllowingStateLoss();
            // Runs the add right away; otherwise the fragment would not be attached yet when init
            // starts its load, which needs getActivity and getString.
            getSupportFragmentManager().executePendingTransactions();
        }

        initData();
    }

    @Override
    public void initData() {
        subscriptionFragment.init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up/home button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);

    }
}
