package net.landera.ns_client.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import net.landera.ns_client.helpers.ApplicationHelper;
import net.landera.ns_client.helpers.LogHelper;
import net.landera.ns_client.helpers.PermissionsHelper;

/**
 * Gives the app's activities their helpers; they are set before a subclass's onCreate goes on.
 */
public class BaseActivity extends FragmentActivity {
    protected LogHelper logHelper = new LogHelper();
    protected PermissionsHelper permissionsHelper = new PermissionsHelper();
    protected ApplicationHelper applicationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationHelper = new ApplicationHelper(this);
    }
}
