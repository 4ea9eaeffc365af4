package app.mvp.home;

import android.view.View;

import app.mvp.Presenter;

import co.mellevel.lib.ad.loader.AdLoader;

import com.velvovia.vpn.data.ActionConfig;

/**
 * Home screen contract: server config, ad loading and display, and connect or disconnect control.
 */
public interface HomePresenter extends Presenter<HomeView> {

    ActionConfig getServerData();

    void loadAd();

    void showAd();

    void dismissAd();

    boolean isAdLoaded();

    void setAdVisible(boolean visible);

    void showAdError();

    AdLoader getAdLoader();

    void connect();

    void disconnect();

    void bindAdViews(View showViewGroup, View hideViewGroup);

    void setAutoRefresh(boolean auto);

    void setProgressVisible(boolean visible);

    boolean isConnected();
}
