/*
 * Shows a star rating dialog in one of six templates and routes the user by the chosen score.
 * applyConfig must run before the view is created for its template and texts to apply, since
 * onCreateView calls resolveDefaults to pick the layout and fill missing texts. On first resume
 * the stars pop in one after another, then a dot flies toward the fifth star until a click, stop
 * or pause. A score above lowStarThreshold opens the data activity. A lower one switches to the
 * feedback area, or with that flow off opens the data activity or requests feedback and dismisses.
 */
package co.mellevel.lib.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.activity.ACRateHintActivity;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.HashMap;

import co.mellevel.lib.rate.model.RateConfig;
import co.mellevel.lib.rate.util.RateAnimations;
import co.mellevel.lib.rate.util.RatePrefs;
import co.mellevel.lib.rate.util.RateTracker;

public class RateDialog extends DialogFragment {
    /**
     * Template ids that applyConfig accepts; any other positive value keeps the current template.
     * Its length minus two, which is 4, also indexes the fifth star as the dot target.
     */
    public static final int[] RATE_LEVELS = new int[]{ 1, 2, 3, 4, 5, 6 };
    private Context context;
    private View rootView;
    /**
     * resolveDefaults replaces this with the layout for the template, so the default applies only
     * until onCreateView.
     */
    private int layoutRes = R.layout.fragment_rate_template2;
    private RelativeLayout areaRate, areaFeedback;

    private TextView rateButton;
    /**
     * Package-private so DescBottomMeasure can read its bottom edge after the intro.
     */
    TextView descView;
    private TextView feedbackBtn;
    private RelativeLayout titleBar;
    private TextView feedbackTitle;
    private ImageView closeView, closeFeedbackView, dotView;
    private LinearLayout starsLayout, feedbackLayout;
    /**
     * Five star views, index 0 for one star up to index 4 for five; filled in onViewCreated.
     */
    ImageView[] starViews;
    /**
     * Found only for template 6 and null otherwise, which LottieHighlightTask checks before use.
     */
    LottieAnimationView lottieView;
    /**
     * Layout and behavior selector; resolveDefaults resets any value outside 1 to 6 to 2, and the
     * helper classes read it directly.
     */
    int template = 2;
    private String titleText, descText, rateText, cancelText, feedbackTitleText, feedbackDescText, feedbackBtnText;
    private RateCallback callback;
    /**
     * Only applyConfig turns this off. When it is off, a low score skips the feedback area and
     * either opens the data activity or requests feedback and dismisses.
     */
    private boolean useFeedbackFlow = true;
    /**
     * Chooses what the feedback button does: true asks the callback for feedback, false opens the
     * data activity. animateFeedbackSwitch sets it from the country exclusion check.
     */
    private boolean feedbackMode = true;
    /**
     * A score must be strictly greater than this to count as high; with the default 4, only five
     * stars opens the data activity.
     */
    private int lowStarThreshold = 4;
    /**
     * Passed to the data activity as back_seconds_limit.
     */
    private int backSecondsLimit = 20;
    /**
     * Checked through RateTracker.isExcluded; applyConfig replaces it with whatever the config
     * returns.
     */
    private ArrayList<String> excludeList = new ArrayList<>();
    private String source = "default";
    /**
     * Last star clicked, 0 until a click; the template 1 rate button hands it to handleRating.
     */
    private int starCount = 0;
    private int normalStarRes = R.drawable.ic_star_normal_tmpl1;
    int checkedStarRes = R.drawable.ic_star_checked_tmpl2;
    /**
     * Every delayed step posts here, and removeCallbacks on dotAnimTask cancels only posts made
     * through this same handler.
     */
    Handler handler = new Handler();
    /**
     * Set by any click and never cleared in this class; it ends the dot loop and makes onStart
     * dismiss the dialog.
     */
    private boolean stopped = false;
    /**
     * Counts finished intro pops; StarPopListener acts on the finish that reads 4, the fifth.
     */
    int animDoneCount = 0;
    /**
     * Holds the most recently started intro pop; each star's StarPopAnim overwrites it.
     */
    Animator popAnimator;
    /**
     * Screen y of the description's bottom, written by DescBottomMeasure; stays 0 until the intro
     * pops end.
     */
    int descBottomY;
    /**
     * Loops a dot flight from the dot view toward the fifth star. Each run starts one flight, and
     * the flight's end posts the next run 600 ms later, until stopped or paused.
     */
    Runnable dotAnimTask = new Runnable() {

        @Override
        public void run() {
            if (stopped) return;

            Rect start = new Rect();
            dotView.getGlobalVisibleRect(start);
            Rect end = new Rect();
            // RATE_LEVELS.length - 2 is 4, the fifth star.
            starViews[RATE_LEVELS.length - 2].getGlobalVisibleRect(end);
            int destX = end.centerX();
            int destY = end.centerY();
            // A zero center coordinate on either rectangle is taken as not yet positioned, so the
            // run retries after 100 ms instead of animating.
            if (start.centerX() != 0 && start.centerY() != 0 && destX != 0 && destY != 0) {
                // Offsets from the star to the dot: a dot center of (540, 900) and a star center
                // of (700, 600) give dx -160 and dy 300.
                float dx = start.centerX() - destX;
                float dy = start.centerY() - destY;
                dotView.setVisibility(View.VISIBLE);
                AnimatorSet animatorSet = RateAnimations.createDotFlight(dotView, dx, dy);
                animatorSet.cancel();
                animatorSet.start();
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Pausing or stopping during a flight ends the loop here; a later onResume
                        // posts it again.
                        if (stopped || paused) {
                            handler.removeCallbacks(dotAnimTask);
                            return;
                        }
                        if (dotView != null) dotView.setVisibility(View.INVISIBLE);
                        handler.postDelayed(dotAnimTask, 600L);
                    }
                });
            } else {
                handler.postDelayed(dotAnimTask, 100L);
            }
        }
    };
    /**
     * Guards templates 3 to 5 so the title fade and star slide run at most once.
     */
    private boolean animated = false;
    /**
     * Set in onPause and cleared in onResume; checked only when a dot flight ends.
     */
    private boolean paused = false;

    /**
     * Handles every clickable view. The title and description also route here, where no branch
     * matches, so clicking them only sets stopped and ends the dot loop.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            stopped = true;
            final int id = v.getId();
            if (id == R.id.iv_close) {
                RateTracker.logSourceEvent(context, "rate_close_rate_", source);
                if (callback != null) callback.onRateCancel();
                dismissDialog();
            } else if (id == R.id.iv_close_feedback) {
                RateTracker.logSourceEvent(context, "rate_close_feedback_", source);
                dismissDialog();
            } else if (id == R.id.tv_feedback_btn) {
                // animateFeedbackSwitch chooses feedbackMode from the country check.
                if (feedbackMode) {
                    RateTracker.logSourceEvent(context, "rate_click_feedback_", source);
                    if (callback != null) callback.onFeedbackRequested();
                    dismissDialog();
                } else {
                    // Resets the manager's feedback-page state before opening the data activity,
                    // which reads that state in showHintOrDismiss.
                    RateManager.resetNeedFeedbackPage();
                    openDataActivity();
                }
            } else if (id == R.id.iv_star1) {
                // Each star branch stores the score for the rate button before reacting to it.
                starCount = 1;
                onStarSelected(1);
            } else if (id == R.id.iv_star2) {
                starCount = 2;
                onStarSelected(2);
            } else if (id == R.id.iv_star3) {
                starCount = 3;
                onStarSelected(3);
            } else if (id == R.id.iv_star4) {
                starCount = 4;
                onStarSelected(4);
            } else if (id == R.id.iv_star5) {
                starCount = 5;
                onStarSelected(5);
            } else if (id == R.id.tv_rate) {
                // Template 1 only: the button is enabled after a star click, so starCount is 1 to
                // 5 here.
                handleRating(starCount);
                if (callback != null) callback.onGoMarket();
            } else if (id == R.id.tv_cancel) {
                // The cancel button reports onRateClick, not onRateCancel.
                if (callback != null) callback.onRateClick();
                dismissDialog();
            }
        }
    };
    /**
     * Separates the first resume, which plays the intro pops, from later ones, which only reset
     * the stars and restart the dot loop.
     */
    private boolean introStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // Must run before inflating because it sets layoutRes from template. It also fills missing
        // texts, and its getString calls need the fragment attached.
        resolveDefaults();
        rootView = inflater.inflate(layoutRes, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Hidden on each resume; the next dot flight shows it again.
        dotView.setVisibility(View.INVISIBLE);
        // Template 6 keeps its window height; the other templates get a fixed dialog height from
        // resources.
        if (template != 6 && getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
            p.height = (int) getResources().getDimension(R.dimen.ac_rate_dialog_height);
            getDialog().getWindow().setAttributes(p);
        }

        // On later resumes, removeCallbacks leaves only the one new dot run, posted 700 ms out.
        if (introStarted) {
            resetStars();
            handler.removeCallbacks(dotAnimTask);
            handler.postDelayed(dotAnimTask, 700L);
        } else {
            if (template == 6) {// reset drawable for template 6
                normalStarRes = R.drawable.ic_star_normal_tmpl4;
                checkedStarRes = R.drawable.ic_star_checked_tmpl4;
            }
            // Stars pop 80 ms apart starting at 200 ms: 200, 280, 360, 440 and 520 ms for the five
            // stars.
            long delay = 200L;
            for (ImageView iv : starViews) {
                handler.postDelayed(new StarPopAnim(this, iv), delay);
                delay += 80L;
            }
            introStarted = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any earlier click set stopped, so a dialog that starts again after one closes at once.
        if (stopped) {
            dismissDialog();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        areaRate = view.findViewById(R.id.layout_area_rate);
        areaFeedback = view.findViewById(R.id.layout_area_feedback);
        TextView title = view.findViewById(R.id.tv_rate_title);
        descView = view.findViewById(R.id.tv_rate_desc);
        starViews = new ImageView[5];
        starViews[0] = view.findViewById(R.id.iv_star1);
        starViews[1] = view.findViewById(R.id.iv_star2);
        starViews[2] = view.findViewById(R.id.iv_star3);
        starViews[3] = view.findViewById(R.id.iv_star4);
        starViews[4] = view.findViewById(R.id.iv_star5);
        dotView = view.findViewById(R.id.iv_dot);
        feedbackBtn = view.findViewById(R.id.tv_feedback_btn);
        // Each template has its own controls. Views looked up here for one template stay null in
        // the others, so later code checks template before using them.
        if (template == 2 || template == 6) {
            closeView = view.findViewById(R.id.iv_close);
            closeView.setOnClickListener(clickListener);
        } else if (template == 1) {
            rateButton = view.findViewById(R.id.tv_rate);
            TextView cancelButton = view.findViewById(R.id.tv_cancel);
            rateButton.setOnClickListener(clickListener);
            cancelButton.setOnClickListener(clickListener);
            // Stays disabled until a star is clicked in onStarSelected.
            rateButton.setEnabled(false);
            rateButton.setText(rateText);
            cancelButton.setText(cancelText);
        } else if (template == 3 || template == 4 || template == 5) {
            feedbackTitle = view.findViewById(R.id.tv_fb_title);
            feedbackTitle.setText(feedbackTitleText);
            feedbackLayout = view.findViewById(R.id.layout_feedback);
            titleBar = view.findViewById(R.id.layout_rate_title_bar);
            starsLayout = view.findViewById(R.id.layout_stars);
        }
        if (template == 6) {
            lottieView = view.findViewById(R.id.rate_click_lottie_view);
        }

        title.setOnClickListener(clickListener);
        descView.setOnClickListener(clickListener);
        starViews[0].setOnClickListener(clickListener);
        starViews[1].setOnClickListener(clickListener);
        starViews[2].setOnClickListener(clickListener);
        starViews[3].setOnClickListener(clickListener);
        starViews[4].setOnClickListener(clickListener);
        title.setText(titleText);
        // From Android N the flags variant of fromHtml is used; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descView.setText(Html.fromHtml(descText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            descView.setText(Html.fromHtml(descText));
        }
        // Templates 1, 2 and 6 have a separate feedback area with its own texts and close button.
        if (template == 2 || template == 1 || template == 6) {
            TextView feedbackTitle = view.findViewById(R.id.tv_feedback_title);
            TextView feedbackDesc = view.findViewById(R.id.tv_feedback_desc);
            feedbackTitle.setText(feedbackTitleText);
            feedbackDesc.setText(feedbackDescText);
            closeFeedbackView = view.findViewById(R.id.iv_close_feedback);
            closeFeedbackView.setOnClickListener(clickListener);
        }
        feedbackBtn.setText(feedbackBtnText);
        feedbackBtn.setOnClickListener(clickListener);

        // Capacity 4 with load factor 1 holds the three event fields without resizing.
        HashMap<String, String> data = new HashMap<String, String>(4, 1.0f);
        data.put("country", RateTracker.getCountry(context));
        data.put("user_type", RateTracker.isNewUser(context) ? "New" : "Old");
        data.put("source", source);
        RateTracker.logMapEvent(context, "rate_show_main", data);
        // Counts dialog shows in preferences by reading the stored value and writing it plus one.
        int times = RatePrefs.getInt(context, "rate_show_times");
        RatePrefs.putInt(context, "rate_show_times", times + 1);
        // A stored 0 means no first-show time yet, so the time is written only once.
        if (RatePrefs.getLong(context, "new_show_millis") == 0L) {
            RatePrefs.putLong(context, "new_show_millis", System.currentTimeMillis());
        }
    }

    /**
     * Shows all stars with the unlit drawable: the template 4 one for template 6, the template 2
     * one for every other template.
     */
    final void resetStars() {
        int normalResId = R.drawable.ic_star_normal_tmpl2;
        if (template == 6) normalResId = R.drawable.ic_star_normal_tmpl4;
        for (ImageView iv : starViews) {
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(getResources().getDrawable(normalResId));
        }
    }

    /**
     * Second phase for template 6: fades all stars back in unlit. When the fifth one finishes, it
     * waits 480 ms and then, if the dialog is still visible, starts the dot loop 300 ms later.
     */
    private void animateStarsIn() {
        for (int i = 0; i < starViews.length; i++) {
            ImageView star = starViews[i];
            int resId = R.drawable.ic_star_normal_tmpl4;
            star.setVisibility(View.VISIBLE);
            star.setImageDrawable(getResources().getDrawable(resId));

            Animator fadeIn = RateAnimations.createStarIn(star);
            if (i == 4) {
                fadeIn.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isVisible()) {
                                    handler.postDelayed(dotAnimTask, 300L);
                                }
                            }
                        }, 480L);
                    }
                });
            }
            fadeIn.start();
        }
    }

    /**
     * Swaps the rating view for the feedback view after 0 ms for templates 3 to 5, or 500 ms
     * otherwise.
     */
    private void animateFeedbackSwitch() {
        long switchDelay = template == 3 || template == 4 || template == 5 ? 0L : 500L;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // In every template but 1, the feedback button's text and mode follow the country
                // check. An excluded country gets the rate text, and a click then opens the data
                // activity.
                if (template != 1) {
                    if (RateTracker.isExcluded(context, excludeList)) {
                        feedbackMode = false;
                        feedbackBtn.setText(rateText);
                    } else {
                        feedbackMode = true;
                        feedbackBtn.setText(feedbackBtnText);
                    }
                }

                // Templates 1, 2 and 6 animate the rate area out and the feedback area in, and
                // stop here.
                if (template == 1 || template == 2 || template == 6) {
                    areaRate.startAnimation(RateAnimations.createRateAreaAnim(areaRate));
                    areaFeedback.startAnimation(RateAnimations.createFeedbackAreaAnim(areaFeedback));
                    return;
                }

                if (template == 3 || template == 4 || template == 5) {
                    if (animated) return;

                    Animator titleFadeOut = RateAnimations.createFadeOut(titleBar);
                    titleFadeOut.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            titleBar.setVisibility(View.INVISIBLE);
                        }
                    });
                    titleFadeOut.start();
                    Animator fbTitleFadeIn = RateAnimations.createFadeIn(feedbackTitle);
                    fbTitleFadeIn.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            feedbackTitle.setVisibility(View.VISIBLE);
                        }
                    });
                    fbTitleFadeIn.start();
                    Animator feedbackTabFadeIn = RateAnimations.createFadeIn(feedbackLayout);
                    feedbackTabFadeIn.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            feedbackLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    feedbackTabFadeIn.start();

                    // The stars slide vertically. By default the fifth star's center moves to the
                    // dialog's center: a dialog center of 800 and a star center of 1000 give dy
                    // -200. With no fragment view, dy is 0.
                    Rect star5Rect = new Rect();
                    starViews[4].getGlobalVisibleRect(star5Rect);
                    int star5CenterY = star5Rect.centerY();
                    float dy;
                    if (getView() != null) {
                        Rect dialogRect = new Rect();
                        getView().getGlobalVisibleRect(dialogRect);
                        dy = dialogRect.centerY() - star5CenterY;
                    } else {
                        dy = 0;
                    }
                    // Templates 4 and 5 instead lift the fifth star's center to the description's
                    // bottom: a bottom of 600 and a center of 900 give dy -300. descBottomY is
                    // still 0 if the intro never finished.
                    if (template == 4 || template == 5) {
                        dy = -(star5CenterY - descBottomY);
                    }
                    Animator slideY = RateAnimations.createSlideY(starsLayout, dy);
                    slideY.start();
                    animated = true;
                }
            }
        }, switchDelay);
    }

    /**
     * With the feedback-page flag set, shows a hint activity. On API 21 and below, a countdown
     * waits for the app to go to the background; above it, the launch comes after 2 s. Without the
     * flag it just dismisses.
     */
    private void showHintOrDismiss() {
        if (RateManager.getNeedFeedbackPage()) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                new HintCountdown().start();
            } else {
                handler.postDelayed(new HintActivityLauncher(), 2000L);
            }
        } else {
            dismissDialog();
        }
    }

    /**
     * Fills each empty text with its string resource and maps template to a layout. Template 2
     * uses the template1 layout and template 1 the template2 layout; any other value falls back to
     * template 2.
     */
    private void resolveDefaults() {
        if (TextUtils.isEmpty(titleText)) {
            titleText = getString(R.string.rate_title);
        }
        if (TextUtils.isEmpty(descText)) {
            descText = getString(R.string.rate_desc);
        }
        if (TextUtils.isEmpty(rateText)) {
            rateText = getString(R.string.rate_sure);
        }
        if (TextUtils.isEmpty(cancelText)) {
            cancelText = getString(R.string.rate_cancel);
        }
        if (TextUtils.isEmpty(feedbackTitleText)) {
            feedbackTitleText = getString(R.string.rate_fb_title);
        }
        if (TextUtils.isEmpty(feedbackDescText)) {
            feedbackDescText = getString(R.string.rate_fb_desc);
        }
        if (TextUtils.isEmpty(feedbackBtnText)) {
            feedbackBtnText = getString(R.string.rate_fb_text);
        }
        if (template == 2) {
            layoutRes = R.layout.fragment_rate_template1;
        } else if (template == 1) {
            layoutRes = R.layout.fragment_rate_template2;
        } else if (template == 3) {
            layoutRes = R.layout.fragment_rate_template3;
        } else if (template == 4) {
            layoutRes = R.layout.fragment_rate_template_monster;
        } else if (template == 5) {
            layoutRes = R.layout.fragment_rate_template_monster_dialog;
        } else if (template == 6) {
            layoutRes = R.layout.fragment_rate_template4;
        } else {
            template = 2;
            layoutRes = R.layout.fragment_rate_template1;
        }
    }

    /**
     * Does nothing when the fragment is detached, which delayed callers can hit after dismissal.
     * Otherwise it opens the data activity with the back limit, records the rating as done, then
     * shows the hint or dismisses.
     */
    private void openDataActivity() {
        if (!isAdded()) return;

        Intent intent = new Intent(context, ACDataActivity.class);
        intent.putExtra("back_seconds_limit", backSecondsLimit);
        startActivity(intent);
        RateTracker.recordRateDone(context, RateTracker.getRateKey(context));
        showHintOrDismiss();
    }

    private boolean hasText(String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * First phase for template 6: fades out all stars at once. 20 ms after the fifth fade ends, it
     * fades them back in if the dialog is still visible.
     */
    final void animateStarsOut() {
        for (int i = 0; i < starViews.length; i++) {
            ImageView star = starViews[i];
            Animator fadeOut = RateAnimations.createFadeOut(star);
            if (i == 4) {
                fadeOut.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isVisible()) return;
                                animateStarsIn();
                            }
                        }, 20L);
                    }
                });
            }
            fadeOut.start();
        }
    }

    /**
     * Polls once a second for 10 s until the app is in the background, then schedules the hint
     * launch 1 s later; after that, the remaining ticks return early.
     */
    private class HintCountdown extends CountDownTimer {
        private Context activity;
        private boolean launched = false;

        private HintCountdown() {
            super(10 * 1000L, 1000L);
            // Activity captured at construction; a null one turns every tick into a no-op.
            activity = getActivity();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (launched) return;
            if (activity == null) return;

            launched = RateTracker.isAppBackground(activity.getApplicationContext());
            if (launched) handler.postDelayed(new HintActivityLauncher(), 1000L);
        }

        @Override
        public void onFinish() {
        }
    }

    /**
     * Opens the hint activity in a new task, except for template 6 or when detached, and dismisses
     * the dialog in every case.
     */
    private class HintActivityLauncher implements Runnable {
        private Context activity;

        private HintActivityLauncher() {
            activity = getActivity();
        }

        @Override
        public void run() {
            if (template != 6) {
                if (activity != null && isAdded()) {
                    Intent intent = new Intent(activity, ACRateHintActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }

            dismissDialog();
        }
    }

    /**
     * Reacts to a star click with a score of 1 to 5: logs it and lights the stars for the
     * template. For templates other than 1 it then picks the next step by score; template 1 waits
     * for the rate button instead.
     */
    private void onStarSelected(int score) {
        // Copies the stored try-show count into count_click_star.
        int times = RatePrefs.getInt(context, "rate_try_show_times");
        RatePrefs.putInt(context, "count_click_star", times);
        // stopped already ends the dot loop, and the dot is removed from view here.
        dotView.setVisibility(View.GONE);
        HashMap<String, String> data = new HashMap<String, String>(4, 1.0f);
        data.put("country", RateTracker.getCountry(context));
        data.put("user_type", RateTracker.isNewUser(context) ? "New" : "Old");
        data.put("start_num", String.valueOf(score));
        data.put("source", source);
        RateTracker.logMapEvent(context, "rate_click_rate_main", data);
        if (rateButton != null) {
            rateButton.setEnabled(true);
        }
        for (int i = 0; i < starViews.length; i++) {
            if (template == 2 || template == 3 || template == 4 || template == 5) {
                // For templates 2 to 5, every lit star gets the drawable named by the score: score
                // 3 lights stars 0 to 2 with ic_star3_tmpl2. Unlit stars use the template 2 unlit
                // drawable.
                starViews[i].setImageResource(score > i ? RateTracker.resolveStarDrawable("ic_star" + score + "_tmpl2", context) : R.drawable.ic_star_normal_tmpl2);
            } else if (template == 1) {
                starViews[i].setImageResource(score > i ? checkedStarRes : normalStarRes);
            } else if (template == 6) {
                // Template 6 plays the staggered fill for a high score and lights stars directly
                // otherwise.
                if (score > lowStarThreshold) animateStarsFill(score);
                else starViews[i].setImageResource(score > i ? checkedStarRes : normalStarRes);
            }
        }

        RatePrefs.putInt(context, "click_star_num", starCount);
        if (callback != null) callback.onStarSelected(score);
        // High scores open the data activity after 800 ms, or 1500 ms for template 6.
        if (score > lowStarThreshold && template != 1) {
            long delay = 800L;
            if (template == 6) delay = 1500L;

            if (template == 6) dotView.setVisibility(View.INVISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openDataActivity();
                }
            }, delay);
        } else if (template != 1) {
            // With the feedback flow, low scores switch to the feedback view: template 6 after
            // 1500 ms, the others after 10 ms with the root's bottom padding set to 16 dp.
            if (useFeedbackFlow) {
                long switchDelay;
                if (template == 6) switchDelay = 1500L;
                else switchDelay = 10L;

                if (template == 6) dotView.setVisibility(View.INVISIBLE);
                else {// adjust paddingBottom
                    View reverseEndSpace = rootView.findViewById(R.id.rate_root_view);
                    if (reverseEndSpace != null) {
                        reverseEndSpace.setPadding(reverseEndSpace.getPaddingLeft(), reverseEndSpace.getPaddingTop(), reverseEndSpace.getPaddingRight(), RateTracker.dpToPx(context, 16.0F));
                    }
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateFeedbackSwitch();
                    }
                }, switchDelay);
            } else {
                // Without the feedback flow, an excluded country goes to the data activity. Any
                // other country requests feedback and dismisses after 500 ms, or 1500 ms in
                // template 6.
                if (RateTracker.isExcluded(context, excludeList)) {
                    RateManager.resetNeedFeedbackPage();
                    openDataActivity();
                } else {
                    if (callback != null) callback.onFeedbackRequested();
                    long dismissDelay = 500L;
                    if (template == 6) dismissDelay = 1500L;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog();
                        }
                    }, dismissDelay);
                }
            }
        }
    }

    public void setCallback(RateCallback callback) {
        this.callback = callback;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Copies config values over the defaults; a null config changes nothing. Only template ids in
     * RATE_LEVELS, nonempty texts and positive numbers replace current values.
     */
    public void applyConfig(RateConfig config) {
        if (config == null) return;

        int newTemplate = config.getTemplate();
        if (isPositive(newTemplate)) {
            for (int i = 0; i < RATE_LEVELS.length; i++) {
                if (RATE_LEVELS[i] == newTemplate) {
                    template = newTemplate;
                }
            }
        }
        if (hasText(config.getRateTitle())) {
            titleText = config.getRateTitle();
        }
        if (hasText(config.getRateDesc())) {
            descText = config.getRateDesc();
        }
        if (hasText(config.getRateText())) {
            rateText = config.getRateText();
        }
        if (hasText(config.getCancelText())) {
            cancelText = config.getCancelText();
        }
        // Only a false value is copied, so applyConfig can turn the feedback flow off but never
        // back on.
        if (!config.isNeedFeedbackPage()) {
            useFeedbackFlow = config.isNeedFeedbackPage();
        }
        if (hasText(config.getFbTitle())) {
            feedbackTitleText = config.getFbTitle();
        }
        if (hasText(config.getFbDesc())) {
            feedbackDescText = config.getFbDesc();
        }
        if (hasText(config.getFbText())) {
            feedbackBtnText = config.getFbText();
        }
        if (isPositive(config.getGoMarketMinRate())) {
            lowStarThreshold = config.getGoMarketMinRate();
        }
        if (isPositive(config.getBackSecondsLimit())) {
            backSecondsLimit = config.getBackSecondsLimit();
        }
        // Replaced without any check, unlike the other values.
        excludeList = config.getLowStarRateCountry();
    }

    private boolean isPositive(int value) {
        return value > 0;
    }

    /**
     * Resets every star up to and including index count to unlit and posts one fill per lit star,
     * 40 ms apart from 10 ms. For count 5 the fills start at 10, 50, 90, 130 and 170 ms.
     */
    private void animateStarsFill(int count) {
        long beginDelay = 10L;
        for (int i = 0; i < starViews.length; i++) {
            starViews[i].setImageResource(normalStarRes);
            if (count <= i) break;
            handler.postDelayed(new StarFillTask(this, i, count), beginDelay);
            if (i < count - 1) beginDelay += 40L;
        }
    }

    /**
     * Rate button path for template 1: the same score split as onStarSelected, with 500 ms delays
     * and no extra delay before the feedback switch.
     */
    private void handleRating(int rating) {
        if (rating > lowStarThreshold) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openDataActivity();
                }
            }, 500L);
        } else {
            if (useFeedbackFlow) {
                animateFeedbackSwitch();
            } else {
                if (RateTracker.isExcluded(context, excludeList)) {
                    RateManager.resetNeedFeedbackPage();
                    openDataActivity();
                } else {
                    if (callback != null) callback.onFeedbackRequested();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog();
                        }
                    }, 500L);
                }
            }
        }
    }

    /**
     * Dismisses with state loss allowed, so it also works after the state is saved, then notifies
     * the callback.
     */
    private void dismissDialog() {
        dismissAllowingStateLoss();
        if (callback != null) callback.onDismiss();
    }
}
