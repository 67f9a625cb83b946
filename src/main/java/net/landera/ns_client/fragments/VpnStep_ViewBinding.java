/*
 * Connects VpnStep's description and instruction text fields to their views in the inflated
 * layout, and nulls both on unbind. The binding can be undone only once.
 */
package net.landera.ns_client.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.landera.ns_client.R;

public class VpnStep_ViewBinding implements Unbinder {
  private VpnStep target;

  @UiThread
  public VpnStep_ViewBinding(VpnStep target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing from the layout or does not resolve to a TextView,
    // so both views must exist in the permission-step layout.
    target.permissionDescView = Utils.findRequiredViewAsType(source, R.id.permission_desc, "field 'permissionDescView'", TextView.class);
    target.permissionInstructionView = Utils.findRequiredViewAsType(source, R.id.permission_instruction, "field 'permissionInstructionView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VpnStep target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.permissionDescView = null;
    target.permissionInstructionView = null;
  }
}
