/*
 * Binds the description and instruction TextViews of AndroidPermissionsStep to views looked up by
 * id in its inflated layout. unbind nulls them, so the fragment holds no views once its layout is
 * gone.
 */
package net.landera.ns_client.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.landera.ns_client.R;

public class AndroidPermissionsStep_ViewBinding implements Unbinder {
  private AndroidPermissionsStep target;

  @UiThread
  public AndroidPermissionsStep_ViewBinding(AndroidPermissionsStep target, View source) {
    this.target = target;

    target.permissionDescView = Utils.findRequiredViewAsType(source, R.id.permission_desc, "field 'permissionDescView'", TextView.class);
    target.permissionInstructionView = Utils.findRequiredViewAsType(source, R.id.permission_instruction, "field 'permissionInstructionView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AndroidPermissionsStep target = this.target;
    // unbind may run once per binding; target is nulled on the first call, so any later call
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.permissionDescView = null;
    target.permissionInstructionView = null;
  }
}
