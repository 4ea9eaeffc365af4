/*
 * Hooks a rating prompt calls on its events; only onDismiss and onFeedbackRequested must be
 * implemented, and the other hooks do nothing by default.
 */
package co.mellevel.lib.rate;

public interface RateCallback {
    void onDismiss();

    /**
     * 触发引导评分
     */
    default void onRateClick() {
    }

    /**
     * 选择星级
     *
     * @param rate 评星的分数
     */
    default void onStarSelected(int rate) {
    }

    /**
     * 跳转商店评分
     */
    default void onGoMarket() {
    }

    void onFeedbackRequested();

    default void onRateCancel() {
    }
}
