package co.mellevel.lib.rate;

/**
 * Listener for rating-flow events; onStarSelected receives the chosen star count.
 */
public interface RateCallback {
    void onDismiss();

    /**
     * 触发引导评分
     */
    void onRateClick();

    /**
     * 选择星级
     *
     * @param rate 评星的分数
     */
    void onStarSelected(int rate);

    /**
     * 跳转商店评分
     */
    void onGoMarket();

    void onFeedbackRequested();

    void onRateCancel();
}
