package net.landera.ns_client.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.landera.ns_client.R;

/**
 * Binds the views and the submit click; unbind may be called once, a second call throws.
 */
public class EnrollmentActivity_ViewBinding implements Unbinder {
  private EnrollmentActivity target;

  private View view2131230796;

  @UiThread
  public EnrollmentActivity_ViewBinding(EnrollmentActivity target) {
    // The window's decor view is the root, so ids anywhere in the layout resolve.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EnrollmentActivity_ViewBinding(final EnrollmentActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the view is missing or of another type; the string names the field in that error.
    target.enrollmentCodeEditView = Utils.findRequiredViewAsType(source, R.id.enrollment_code, "field 'enrollmentCodeEditView'", EditText.class);
    target.enrollCodeErrorView = Utils.findRequiredViewAsType(source, R.id.enroll_error_message_view, "field 'enrollCodeErrorView'", TextView.class);
    target.enrollErrorLayout = Utils.findRequiredViewAsType(source, R.id.enroll_error_layout, "field 'enrollErrorLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.enrollment_submit, "method 'submit'");
    view2131230796 = view;
    // Ignores clicks that arrive in quick succession, so rapid taps don't start several enroll
    // tasks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submit();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EnrollmentActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so a repeated call fails the check above.
    this.target = null;

    target.enrollmentCodeEditView = null;
    target.enrollCodeErrorView = null;
    target.enrollErrorLayout = null;

    view2131230796.setOnClickListener(null);
    view2131230796 = null;
  }
}
