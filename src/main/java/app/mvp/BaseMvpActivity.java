/*
 * Base activity that ties a presenter to the activity lifecycle. The presenter is created and
 * attached to this activity the first time getPresenter is called. onResume, onPause and onDestroy
 * each run the superclass step first and then forward to that presenter.
 */
package app.mvp;

import android.content.Context;

import com.velvovia.vpn.activity.ToolbarActivity;

public abstract class BaseMvpActivity<P extends Presenter> extends ToolbarActivity implements MvpView {

    private P presenter;

    @Override
    public Context getContext() {
        // Hands out the application context rather than this activity; callers that need the
        // activity itself use getActivity.
        return getApplicationContext();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If nothing asked for the presenter earlier, getPresenter creates and attaches one here
        // before destroy runs.
        getPresenter().destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPresenter().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPresenter().onResume();
    }

    /**
     * createPresenter and attachView run only on the first call; every later call, including those
     * from the lifecycle methods, returns the same instance.
     */
    protected P getPresenter() {
        if (presenter == null) {
            presenter = createPresenter();
            presenter.attachView(this);
        }
        return presenter;
    }

    @Override
    public androidx.appcompat.app.AppCompatActivity getActivity() {
        return this;
    }

    public abstract P createPresenter();

}
