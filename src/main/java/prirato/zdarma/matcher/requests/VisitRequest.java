package prirato.zdarma.matcher.requests;

import android.app.Activity;

/**
 * Posts that I visited one user ("yes") to api/user/visit. The reply is only logged.
 */
public class VisitRequest extends ReviewRequest {

    public VisitRequest(Activity context, String id, String userid, String visit) {
        super(context, id, userid, visit, "visit");
    }
}
