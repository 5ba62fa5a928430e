// Stand-in for n.a.b_2, the shrunk build's copy of org.json's JSONException. The app code catches
// b_2 around the calls of n.a.c_2 and n.a.a that can fail; those hand on to Android's own org.json
// and rethrow its JSONException as this class (a JSONException itself, so the message is kept).
package n.a;

import org.json.JSONException;

public class b_2 extends JSONException {
    public b_2(JSONException cause) {
        super(cause.getMessage(), cause);
    }
}
