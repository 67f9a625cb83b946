/*
 * Connects StartStep's notCustomerView field to the view with the matching id in the inflated
 * layout, and clears that field again on unbind.
 */
package net.landera.ns_client.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.landera.ns_client.R;

public class StartStep_ViewBinding implements Unbinder {
  private StartStep target;

  @UiThread
  public StartStep_ViewBinding(StartStep target, View source) {
    this.target = target;

    // Throws if the layout has no view with this id or the view is not a TextView.
    target.notCustomerView = Utils.findRequiredViewAsType(source, R.id.not_customer_view, "field 'notCustomerView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StartStep target = this.target;
    // A second unbind throws, because the first one nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.notCustomerView = null;
  }
}
