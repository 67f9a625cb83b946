/*
 * Assigns EnrollCompleteStep's status TextView from the inflated layout by id. unbind nulls both
 * that field and the stored target, so a second unbind throws.
 */
package net.landera.ns_client.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.landera.ns_client.R;

public class EnrollCompleteStep_ViewBinding implements Unbinder {
  private EnrollCompleteStep target;

  @UiThread
  public EnrollCompleteStep_ViewBinding(EnrollCompleteStep target, View source) {
    this.target = target;

    // Fails at once if the id is missing or the view is not a TextView.
    target.clientStatusView = Utils.findRequiredViewAsType(source, R.id.enroll_complete_client_status, "field 'clientStatusView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EnrollCompleteStep target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.clientStatusView = null;
  }
}
