/*
 * Holds one AsyncHttpClient for the whole app, so a setting made on it, such as a proxy, affects
 * every caller.
 */
package apptemplate.frosteye.ru.dom2_777.util;

import com.loopj.android.http.AsyncHttpClient;

public class U {
    public static final AsyncHttpClient CLIENT = new AsyncHttpClient();
}
