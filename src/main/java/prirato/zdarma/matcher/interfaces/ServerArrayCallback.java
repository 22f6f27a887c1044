/*
 * Declares one callback that hands its implementer a JSONArray result.
 */
package prirato.zdarma.matcher.interfaces;

import org.json.JSONArray;

public interface ServerArrayCallback {


    public void onSuccess(JSONArray filterSettings);

}
