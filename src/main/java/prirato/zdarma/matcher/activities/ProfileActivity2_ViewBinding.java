/*
 * Copies five views of a ProfileActivity2 into its fields and clears them again. Each constructor
 * looks every id up under a source view, by default the window's decor view, and checks the view's
 * type; a missing view or a wrong type makes Utils throw an IllegalStateException that names the
 * field. unbind() nulls those fields and can succeed only once.
 */
package prirato.zdarma.matcher.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import prirato.zdarma.matcher.R;

public class ProfileActivity2_ViewBinding implements Unbinder {
  private ProfileActivity2 target;

  @UiThread
  public ProfileActivity2_ViewBinding(ProfileActivity2 target) {
    // Uses the decor view as the source, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileActivity2_ViewBinding(ProfileActivity2 target, View source) {
    this.target = target;

    target.birthday = Utils.findRequiredViewAsType(source, R.id.birthday, "field 'birthday'", TextView.class);
    target.about = Utils.findRequiredViewAsType(source, R.id.et_about, "field 'about'", EditText.class);
    target.work = Utils.findRequiredViewAsType(source, R.id.et_work, "field 'work'", EditText.class);
    target.school = Utils.findRequiredViewAsType(source, R.id.et_school, "field 'school'", EditText.class);
    target.hobbies = Utils.findRequiredViewAsType(source, R.id.et_hobbies, "field 'hobbies'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileActivity2 target = this.target;
    // A second unbind() call throws because the target was already cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference first means a later unbind sees null and fails before it touches the
    // fields.
    this.target = null;

    target.birthday = null;
    target.about = null;
    target.work = null;
    target.school = null;
    target.hobbies = null;
  }
}
