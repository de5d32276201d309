/*
 * Base for item click listeners, holding the non-null fragment that subclasses use to reach their
 * activity and to start screens.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import androidx.fragment.app.Fragment;

import com.google.common.base.Preconditions;

/**
 * Base class for item click listeners
 */
public abstract class AbstractClickListener<Type> implements ClickListener<Type> {

    public final Fragment fragment;

    public AbstractClickListener(Fragment fragment) {
        // A null fragment fails here at construction instead of at click time.
        this.fragment = Preconditions.checkNotNull(fragment);
    }

    public Fragment getFragment() {
        return fragment;
    }

}
