package app.mvp;

/**
 * Presenter 接口，持有并操作绑定的 View。
 */
public interface Presenter<V extends MvpView> {

    /**
     * 绑定 View
     */
    void attachView(V view);

    /**
     * 页面 onResume 时调用
     */
    void onResume();

    /**
     * 页面 onPause 时调用
     */
    void onPause();

    /**
     * 页面 onDestroy 时调用
     */
    void destroy();

    /**
     * Extra hook beyond the lifecycle callbacks; BasePresenter leaves it empty.
     */
    void start();
}
