/*
 * Contract a view gives its presenter: a context and the hosting activity.
 */
package app.mvp;

import android.content.Context;

/**
 * View 页面接口
 */
public interface MvpView {

    Context getContext();

    androidx.appcompat.app.AppCompatActivity getActivity();
}
