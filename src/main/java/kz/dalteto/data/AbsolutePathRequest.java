/*
 * A JSON request whose getUrl returns the inherited path field unchanged instead of the
 * superclass's URL.
 */
package kz.dalteto.data;

import kz.albevo.sdk.network.JsonRequest;
import kz.albevo.sdk.network.Request;

public class AbsolutePathRequest extends JsonRequest {

    public AbsolutePathRequest(Request.Method method, String url) {
        super(method, url);
    }

    @Override
    public String getUrl() {
        return path;
    }
}
