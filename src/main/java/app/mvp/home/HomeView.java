package app.mvp.home;

import app.mvp.MvpView;

import co.mellevel.lib.ad.base.AdBase;

/**
 * Home screen callbacks driven by the presenter: progress, ads, results and messages.
 */
public interface HomeView extends MvpView {
    void setIconRes(int resId);

    void hideContent();

    void setLoading(boolean isLoading);

    void setStepIndex(int stepIndex);

    void setProgress(float progress);

    void showError();

    void showInterstitial(AdBase adBase);

    boolean showAdAt(final AdBase adBase, int showPosition);

    void onRetry();

    void onDone();

    void showSuccess();

    void showMessage(String message);
}
