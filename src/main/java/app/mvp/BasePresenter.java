/*
 * Presenter that holds its view only through a WeakReference, so the view can be garbage-collected
 * while the presenter lives. attachView replaces any earlier reference. getView and isViewAttached
 * treat a cleared or collected referent as absent. The lifecycle hooks and start do nothing.
 */
package app.mvp;

import java.lang.ref.WeakReference;

public class BasePresenter<V extends MvpView> implements Presenter<V> {

    private WeakReference<V> viewRef;

    @Override
    public void attachView(V view) {
        this.viewRef = new WeakReference<>(view);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void destroy() {
        // If the referent was already collected, the reference object is left in place; getView
        // still returns null in that case.
        if (isViewAttached()) {
            clearView();
        }
    }

    public void clearView() {
        if (null != viewRef) {
            viewRef.clear();
            viewRef = null;
        }
    }

    public V getView() {
        // Null when attachView was never called, after clearView, or once the view has been
        // collected.
        return null == viewRef ? null : viewRef.get();
    }

    public final boolean isViewAttached() {
        return viewRef != null && viewRef.get() != null;
    }

    @Override
    public void start() {

    }
}
