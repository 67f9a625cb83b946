/*
 * Assigns EnrollmentStep's five views from its inflated layout by id: code field, message text,
 * message row, message icon and help text. Each lookup is checked for presence and type. unbind
 * clears the stored target and nulls all five fields, so the fragment keeps no reference to the
 * old layout; calling it twice throws.
 */
package net.landera.ns_client.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.landera.ns_client.R;

public class EnrollmentStep_ViewBinding implements Unbinder {
  private EnrollmentStep target;

  @UiThread
  public EnrollmentStep_ViewBinding(EnrollmentStep target, View source) {
    this.target = target;

    // The string names the field in the error raised when this lookup fails.
    target.enrollmentCodeEditView = Utils.findRequiredViewAsType(source, R.id.enrollment_code, "field 'enrollmentCodeEditView'", EditText.class);
    target.enrollMessageView = Utils.findRequiredViewAsType(source, R.id.enroll_message_view, "field 'enrollMessageView'", TextView.class);
    target.enrollMessageLayout = Utils.findRequiredViewAsType(source, R.id.enroll_message_layout, "field 'enrollMessageLayout'", LinearLayout.class);
    target.enrollMessageImage = Utils.findRequiredViewAsType(source, R.id.enroll_message_image, "field 'enrollMessageImage'", ImageView.class);
    target.enrollHelpView = Utils.findRequiredViewAsType(source, R.id.enrollment_help, "field 'enrollHelpView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EnrollmentStep target = this.target;
    // Guards against a second unbind, since target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.enrollmentCodeEditView = null;
    target.enrollMessageView = null;
    target.enrollMessageLayout = null;
    target.enrollMessageImage = null;
    target.enrollHelpView = null;
  }
}
