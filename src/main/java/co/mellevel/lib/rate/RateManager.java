/*
 * Decides whether a rating dialog may be shown for a named scene, and builds the dialog when it
 * may. getRateScene goes through checkScene, which loads a JSON config on demand, first from
 * AssetUtils.getConfig and otherwise from the packaged asset, into one RateConfig per scene in
 * sceneMap, and then runs checkConditions. The checks use counters kept in RatePrefs together with
 * static fields holding the last applied config values and the time of the last passing check, so
 * a result depends on earlier calls in the same process. needFeedbackPage is set during checks and
 * read and cleared through two package-level accessors.
 */
package co.mellevel.lib.rate;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.rate.model.RateConfig;
import co.mellevel.lib.rate.util.RatePrefs;
import co.mellevel.lib.rate.util.RateTracker;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.AssetUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateManager {

    /**
     * Keyed by scene name and filled only by parseConfig; a reparse replaces entries but never
     * removes them.
     */
    private static final HashMap<String, RateConfig> sceneMap = new HashMap<>();
    /**
     * The last JSON that parsed; if a later text fails to parse, this earlier object stays and is
     * parsed again.
     */
    private static JSONObject config;
    /**
     * These start at the values shown and are overwritten in checkConditions only when the current
     * scene's value passes its test, so a scene lacking a usable value inherits what an earlier
     * checked scene set.
     */
    private static int cycleDays = 1;
    private static int minShowTimes = 1;
    private static int newUserGuardTimes = 3;
    private static int rateCycle = 0;
    private static int showIntervalTimes = 1;
    private static boolean needFeedbackPage;
    /**
     * Held in memory only and 0 until a check passes, which puts the first date threshold far in
     * the past.
     */
    private static long lastShowMillis;
    /**
     * Becomes true only when AssetUtils.getConfig supplies text; after the asset fallback it stays
     * false, so every call reads and parses again.
     */
    private static boolean configLoaded;

    /**
     * Returns null for an unknown scene or when any condition fails; a rejected call may still
     * have raised the stored try counter.
     */
    public static RateDialog getRateScene(final Context context, final String scene) {
        return checkScene(context, scene, false);
    }

    /**
     * With justCheck true, checkConditions is skipped and any configured scene yields a dialog;
     * getRateScene always passes false.
     */
    private static RateDialog checkScene(Context context, String scene, boolean justCheck) {
        loadConfig();
        RateConfig rateConfig = sceneMap.get(scene);
        if (rateConfig == null) {
            StatAgent.onEventWithParam(context, "rate_debug_rateParam", scene + "/getRateScene null");
            return null;
        }

        // 版本更新后，未超过阈值的点星记录清零
        if (RateTracker.getVersionCode(context) != RatePrefs.getInt(context, "version_code")) {
            // Example: with goMarketMinRate 4, a stored 3 is cleared to 0, while a stored 5 stays
            // and keeps blocking the prompt in checkConditions.
            if (RatePrefs.getInt(context, "click_star_num") < rateConfig.getGoMarketMinRate()) {
                RatePrefs.putInt(context, "click_star_num", 0);
            }
            // Storing the current version makes the reset run only once after each version change.
            RatePrefs.putInt(context, "version_code", RateTracker.getVersionCode(context));
        }

        if (justCheck || checkConditions(context, scene, false)) {
            RateDialog dialog = new RateDialog();
            dialog.setSource(scene);
            dialog.applyConfig(rateConfig);
            return dialog;
        }

        return null;
    }

    /**
     * Every scene gets its own RateConfig, built from its named entry under "conditions" plus a
     * copy of all "common" values. A JSONException, such as a scene without a "condition" string
     * or one naming a condition missing from "conditions", stops the loop, and scenes read before
     * it stay in sceneMap.
     */
    private static void parseConfig() {
        if (config == null || config.length() == 0) {
            return;
        }

        JSONObject asCommon = config.optJSONObject("common");
        JSONObject asScene = config.optJSONObject("scene");
        JSONObject asCondition = config.optJSONObject("conditions");
        if (asScene == null) {
            return;
        }

        Iterator<String> keys = asScene.keys();
        String scene;
        try {
            while (keys.hasNext()) {
                scene = keys.next();
                RateConfig rateConfig = new RateConfig();
                JSONObject asSceneItem = asScene.optJSONObject(scene);
                // optBoolean yields false for a missing "enable", so such a scene is never shown
                // through checkConditions.
                rateConfig.setEnable(asSceneItem.optBoolean("enable"));

                if (asCondition != null) {
                    JSONObject asConditionItem = asCondition.getJSONObject(asSceneItem.getString("condition"));
                    // optInt yields 0 for missing keys; checkConditions applies a 0 for
                    // new_show_times and rate_cycle (tested >= 0) but keeps the previous value
                    // when show_times_after_cycle is 0.
                    rateConfig.setTemplate(asConditionItem.optInt("template"));
                    rateConfig.setNewShowTimes(asConditionItem.optInt("new_show_times"));
                    rateConfig.setRateCycle(asConditionItem.optInt("rate_cycle"));
                    rateConfig.setShowTimesAfterCycle(asConditionItem.optInt("show_times_after_cycle"));
                }

                if (asCommon != null) {
                    rateConfig.setStartCount(asCommon.optInt("start_count"));
                    rateConfig.setStartDay(asCommon.optInt("start_day"));
                    rateConfig.setGoMarketMinRate(asCommon.optInt("go_market_min_rate"));
                    rateConfig.setMaxRateCount(asCommon.optInt("max_rate_count"));
                    rateConfig.setRateDelayLowStar(asCommon.optInt("rate_delay_low_star"));
                    rateConfig.setBackSecondsLimit(asCommon.optInt("back_seconds_limit"));

                    JSONArray asCountryArray = asCommon.optJSONArray("low_star_rate_country");
                    if (asCountryArray != null) {
                        ArrayList<String> countries = new ArrayList<>();
                        for (int i = 0; i < asCountryArray.length(); i++) {
                            String country = asCountryArray.optString(i);
                            countries.add(country);
                        }
                        // "??" is appended only when at least one entry was read, so an empty
                        // array gives an empty list.
                        if (countries.size() != 0) {
                            countries.add("??");
                        }

                        rateConfig.setLowStarRateCountry(countries);
                    }

                    rateConfig.setTimesAfterLowStar(asCommon.optInt("times_after_low_star"));
                    rateConfig.setNewMaxRateCount(asCommon.optInt("new_max_rate_count"));
                    rateConfig.setNeedFeedbackPage(asCommon.optBoolean("need_feedback_page"));
                    rateConfig.setShowMarketHint(asCommon.optBoolean("show_market_hint"));
                    rateConfig.setRateTitle(asCommon.optString("rate_title"));
                    rateConfig.setRateDesc(asCommon.optString("rate_desc"));
                    rateConfig.setCancelText(asCommon.optString("cancel_text"));
                    rateConfig.setRateText(asCommon.optString("rate_text"));
                    rateConfig.setFbTitle(asCommon.optString("fb_title"));
                    rateConfig.setFbDesc(asCommon.optString("fb_desc"));
                    rateConfig.setFbText(asCommon.optString("fb_text"));
                }

                sceneMap.put(scene, rateConfig);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void loadConfig() {
        if (configLoaded) {
            return;
        }

        // Runs on every checkScene call until configLoaded turns true, and each run reparses into
        // sceneMap.
        String strConfig = AssetUtils.getConfig("rating_config2.json", false);
        if (TextUtils.isEmpty(strConfig)) {
            strConfig = AssetUtils.readAsset("rating_config2.json");
            configLoaded = false;
        } else {
            configLoaded = true;
        }

        if (!TextUtils.isEmpty(strConfig)) {
            try {
                // If parsing fails, config keeps its earlier value (null on the first try) and
                // parseConfig still runs, returning at once on null.
                config = new JSONObject(strConfig);
            } catch (JSONException e) {
                e.printStackTrace();
                RateTracker.log("JSON 解析出错，请检查 JSON 格式！");
            }
            parseConfig();
        }
    }

    /**
     * Gates run in order: enabled scene, day threshold, minimum try count, earlier star clicks,
     * maximum shows, then the cycle pattern; only a full pass updates lastShowMillis.
     */
    private static boolean checkConditions(Context context, String scene, boolean justCheck) {
        RateConfig rateConfig = sceneMap.get(scene);
        if (rateConfig == null || !rateConfig.isEnable()) {
            RateTracker.log("配置为空或该场景为 disable");
            return false;
        }

        // A start_day of 0 or 1 leaves cycleDays as it was, 1 by default.
        if (rateConfig.getStartDay() > 1) {
            cycleDays = rateConfig.getStartDay();
        }
        // The threshold is local midnight of the day cycleDays - 1 days after lastShowMillis, the
        // time of the last check that passed. Example: cycleDays 3 and a last show on Monday 15:00
        // allow showing from Wednesday 00:00. Before any show (0) the threshold is long past.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastShowMillis);
        calendar.add(Calendar.DATE, cycleDays - 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // With cycleDays 1 the threshold is midnight of the last show's own day, so any later
        // moment passes.
        if (System.currentTimeMillis() < calendar.getTimeInMillis()) {
            RateTracker.log("第" + cycleDays + "天才允许评星");
            return false;
        }

        // Copied before the remaining gates, so the flag changes even when this check later
        // returns false.
        needFeedbackPage = rateConfig.isNeedFeedbackPage();
        if (rateConfig.getNewShowTimes() >= 0) {
            newUserGuardTimes = rateConfig.getNewShowTimes();
        }
        if (rateConfig.getRateCycle() >= 0) {
            rateCycle = rateConfig.getRateCycle();
        }
        if (rateConfig.getShowTimesAfterCycle() != 0) {
            showIntervalTimes = rateConfig.getShowTimesAfterCycle();
        }
        if (rateConfig.getStartCount() > 0) {
            minShowTimes = rateConfig.getStartCount();
        }

        // The try counter is saved before the minimum-count gate, so each call reaching this point
        // counts, rejected or not.
        int showTimes = RatePrefs.getInt(context, "rate_try_show_times") + 1;
        if (!justCheck) {
            RatePrefs.putInt(context, "rate_try_show_times", showTimes);
        }
        RateTracker.log(">>当前第" + showTimes + "次");
        // Example: minShowTimes 3 rejects tries 1 and 2 and lets the third go on.
        if (showTimes < minShowTimes) {
            RateTracker.log("第" + minShowTimes + "次后才允许评星");
            return false;
        }

        int isClick = RatePrefs.getInt(context, "click_star_num");
        // A stored star value above goMarketMinRate blocks every later prompt; the version-change
        // reset in checkScene never clears it.
        if (isClick > rateConfig.getGoMarketMinRate()) {
            RateTracker.log("已经评星");
            return false;
        }

        // A stored value from 1 up to goMarketMinRate blocks too. Example: timesAfterLowStar 3 and
        // count_click_star 10: try 12 gives 12 - 10 = 2, both values are cleared, this call still
        // fails and the next one can go on.
        if (isClick > 0) {
            RateTracker.log("点击过1~3星，屏蔽" + rateConfig.getTimesAfterLowStar() + "次");
            int countClickStar = RatePrefs.getInt(context, "count_click_star");
            if (showTimes - countClickStar == rateConfig.getTimesAfterLowStar() - 1) {
                RatePrefs.putInt(context, "click_star_num", 0);
                RatePrefs.putInt(context, "count_click_star", 0);
            }
            return false;
        }

        // 触发评星次数
        int maxShowTimes;
        // RateTracker.isNewUser picks which cap applies; rate_show_times is read here but not
        // written in this class.
        if (RateTracker.isNewUser(context)) {
            maxShowTimes = rateConfig.getNewMaxRateCount();
        } else {
            maxShowTimes = rateConfig.getMaxRateCount();
        }
        // -1 代表不限量
        if (maxShowTimes != -1 && RatePrefs.getInt(context, "rate_show_times") >= maxShowTimes) {
            RateTracker.log("不符条件，超过最多次数:" + maxShowTimes + "次");
            return false;
        }

        if (!isShowTimesValid(showTimes)) {
            RateTracker.log("不符合：每" + rateCycle + "次展示" + showIntervalTimes + "次");
            return false;
        }

        // Sets the base for the next call's day threshold.
        lastShowMillis = System.currentTimeMillis();
        return true;
    }

    /**
     * Expects rateShowTimes of at least minShowTimes, which checkConditions ensures. Tries
     * minShowTimes up to minShowTimes + newUserGuardTimes - 1 always pass; later tries run in
     * blocks of rateCycle + showIntervalTimes, where the first rateCycle of each block fail and
     * the rest pass.
     */
    private static boolean isShowTimesValid(int rateShowTimes) {
        if (minShowTimes <= rateShowTimes && rateShowTimes < (minShowTimes + newUserGuardTimes)) {
            RateTracker.log("新用户前" + newUserGuardTimes + "次一定展示");
            return true;
        }

        // Example: minShowTimes 1, guard 3, rateCycle 2, interval 1: tries 1 to 3 pass; try 4
        // gives num 1, index 1 (fail), try 5 gives index 2 (fail), try 6 gives index 3 (pass), and
        // try 7 starts over at index 1.
        int num = rateShowTimes - minShowTimes - newUserGuardTimes + 1;
        int part = rateCycle + showIntervalTimes;
        // Subtracting the whole blocks before num leaves its 1-based position within its block,
        // from 1 to part.
        int index = num - (num - 1) / part * part;

        if (index <= rateCycle) {
            return false;
        } else //noinspection RedundantIfStatement
            if (index > part) {
                return false;
            }

        return true;
    }

    /**
     * Package-level, so only code in this package reads or clears the flag.
     */
    static boolean getNeedFeedbackPage() {
        return needFeedbackPage;
    }

    static void resetNeedFeedbackPage() {
        needFeedbackPage = false;
    }
}
