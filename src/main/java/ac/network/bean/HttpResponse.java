/*
 * Response body with an error code and message; zero means success.
 */
package ac.network.bean;

import co.mellevel.lib.stat.bean.BaseBean;

public class HttpResponse extends BaseBean {

    public int errcode;
    public String message;

    public boolean isSuccessful() {
        return errcode == 0;
    }
}
