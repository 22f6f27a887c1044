/*
 * Copies six views of a ProfileActivityDetail into its fields, including the name label, and
 * clears them again. Each constructor finds every id under a source view, by default the window's
 * decor view, and checks its type. A missing view or a wrong type makes Utils throw an
 * IllegalStateException that names the field. unbind() sets those fields back to null and can be
 * called only once.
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

public class ProfileActivityDetail_ViewBinding implements Unbinder {
  private ProfileActivityDetail target;

  @UiThread
  public ProfileActivityDetail_ViewBinding(ProfileActivityDetail target) {
    // Uses the decor view as the source, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileActivityDetail_ViewBinding(ProfileActivityDetail target, View source) {
    this.target = target;

    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.birthday = Utils.findRequiredViewAsType(source, R.id.birthday, "field 'birthday'", TextView.class);
    target.about = Utils.findRequiredViewAsType(source, R.id.et_about, "field 'about'", EditText.class);
    target.work = Utils.findRequiredViewAsType(source, R.id.et_work, "field 'work'", EditText.class);
    target.school = Utils.findRequiredViewAsType(source, R.id.et_school, "field 'school'", EditText.class);
    target.hobbies = Utils.findRequiredViewAsType(source, R.id.et_hobbies, "field 'hobbies'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileActivityDetail target = this.target;
    // A repeated unbind() throws, because the first call already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so a second call fails at the check above.
    this.target = null;

    target.name = null;
    target.birthday = null;
    target.about = null;
    target.work = null;
    target.school = null;
    target.hobbies = null;
  }
}
