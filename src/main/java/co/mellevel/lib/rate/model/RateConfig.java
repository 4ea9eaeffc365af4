/*
 * Plain holder of rating settings, with getters and setters and no logic. Every setter stores its
 * argument as given, with no range or null check, so whatever values the config carries reach
 * RateManager and RateDialog unchanged. Unset ints read as 0, booleans as false and texts as null,
 * so a config that was never filled in has enable set to false.
 */
package co.mellevel.lib.rate.model;

import java.util.ArrayList;

/**
 * One scene's rating settings: its condition (template and cadence) plus the shared "common" values
 * of rating_config2.json. RateManager decides from it whether to show; RateDialog takes its texts
 * and thresholds.
 */
public class RateConfig {
    /**
     * False by default, so a config on which setEnable was never called stays disabled.
     */
    private boolean enable;
    private int template;
    /**
     * The counts and limits from here on are plain ints; no unit or range is enforced in this
     * class, and zero or negative values are kept as given.
     */
    private int newShowTimes;
    private int rateCycle;
    private int showTimesAfterCycle;
    private int startCount;
    private int startDay;
    private int goMarketMinRate;
    private int maxRateCount;
    private int rateDelayLowStar;
    private int backSecondsLimit;
    /**
     * Starts as an empty list, so reading it before any set does not give null;
     * RateTracker.isExcluded also treats a null list as excluding no country.
     */
    private ArrayList<String> lowStarRateCountry = new ArrayList<>();
    private int timesAfterLowStar;
    private int newMaxRateCount;
    private boolean needFeedbackPage;
    private boolean showMarketHint;
    /**
     * The dialog texts default to null whenever the config does not set them.
     */
    private String rateTitle;
    private String rateDesc;
    private String cancelText;
    private String rateText;
    private String fbTitle;
    private String fbDesc;
    private String fbText;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getTemplate() {
        return template;
    }

    public void setTemplate(int template) {
        this.template = template;
    }

    public int getNewShowTimes() {
        return newShowTimes;
    }

    public void setNewShowTimes(int newShowTimes) {
        this.newShowTimes = newShowTimes;
    }

    public int getRateCycle() {
        return rateCycle;
    }

    public void setRateCycle(int rateCycle) {
        this.rateCycle = rateCycle;
    }

    public int getShowTimesAfterCycle() {
        return showTimesAfterCycle;
    }

    public void setShowTimesAfterCycle(int showTimesAfterCycle) {
        this.showTimesAfterCycle = showTimesAfterCycle;
    }

    public int getStartCount() {
        return startCount;
    }

    public void setStartCount(int startCount) {
        this.startCount = startCount;
    }

    public int getStartDay() {
        return startDay;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public int getGoMarketMinRate() {
        return goMarketMinRate;
    }

    public void setGoMarketMinRate(int goMarketMinRate) {
        this.goMarketMinRate = goMarketMinRate;
    }

    public int getMaxRateCount() {
        return maxRateCount;
    }

    public void setMaxRateCount(int maxRateCount) {
        this.maxRateCount = maxRateCount;
    }

    public void setRateDelayLowStar(int rateDelayLowStar) {
        this.rateDelayLowStar = rateDelayLowStar;
    }

    public int getBackSecondsLimit() {
        return backSecondsLimit;
    }

    public void setBackSecondsLimit(int backSecondsLimit) {
        this.backSecondsLimit = backSecondsLimit;
    }

    /**
     * Returns the stored list itself, so changes made through it change this config.
     */
    public ArrayList<String> getLowStarRateCountry() {
        return lowStarRateCountry;
    }

    /**
     * Replaces the list with the one given; null is accepted and is then returned by the getter.
     */
    public void setLowStarRateCountry(ArrayList<String> lowStarRateCountry) {
        this.lowStarRateCountry = lowStarRateCountry;
    }

    public int getTimesAfterLowStar() {
        return timesAfterLowStar;
    }

    public void setTimesAfterLowStar(int timesAfterLowStar) {
        this.timesAfterLowStar = timesAfterLowStar;
    }

    public int getNewMaxRateCount() {
        return newMaxRateCount;
    }

    public void setNewMaxRateCount(int newMaxRateCount) {
        this.newMaxRateCount = newMaxRateCount;
    }

    public boolean isNeedFeedbackPage() {
        return needFeedbackPage;
    }

    public void setNeedFeedbackPage(boolean needFeedbackPage) {
        this.needFeedbackPage = needFeedbackPage;
    }

    public void setShowMarketHint(boolean showMarketHint) {
        this.showMarketHint = showMarketHint;
    }

    public String getRateTitle() {
        return rateTitle;
    }

    public void setRateTitle(String rateTitle) {
        this.rateTitle = rateTitle;
    }

    public String getRateDesc() {
        return rateDesc;
    }

    public void setRateDesc(String rateDesc) {
        this.rateDesc = rateDesc;
    }

    public String getCancelText() {
        return cancelText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public String getRateText() {
        return rateText;
    }

    public void setRateText(String rateText) {
        this.rateText = rateText;
    }

    public String getFbTitle() {
        return fbTitle;
    }

    public void setFbTitle(String fbTitle) {
        this.fbTitle = fbTitle;
    }

    public String getFbDesc() {
        return fbDesc;
    }

    public void setFbDesc(String fbDesc) {
        this.fbDesc = fbDesc;
    }

    public String getFbText() {
        return fbText;
    }

    public void setFbText(String fbText) {
        this.fbText = fbText;
    }
}
