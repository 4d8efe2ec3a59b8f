package com.ixnenex.tv.ui;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixnenex.tv.MainActivity;
import com.ixnenex.tv.R;
import com.ixnenex.tv.util.I18nManager;
import com.ixnenex.tv.util.TokenManager;

import java.util.Random;

/**
 * Màn hình chấm điểm sau mỗi bài hát.
 * Hiển thị animation điểm số tăng dần.
 * Tự động quay về Idle sau 5 giây.
 */
public class ScoreFragment extends Fragment {
    
    /**
     * The screen returns to idle this many ms after the view is created.
     */
    private static final long DISPLAY_DURATION = 5000;

    /**
     * Every timer of this screen is posted through this handler, so that onDestroyView can remove
     * them all.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // When the feature is off, the switch to idle is posted instead of run directly, because
        // it would otherwise change fragments while this view is still being created.
        if (!TokenManager.hasFeature(requireContext(), "enable_score_screen")) {
            // Feature disabled, skip to idle
            handler.post(() -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showIdleScreen();
                }
            });
            // Return an empty view — fragment will transition before user sees it
            return new FrameLayout(requireContext());
        }
        return inflater.inflate(R.layout.fragment_score, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty view of a disabled score screen has nothing to set up.
        if (view.findViewById(R.id.tv_score_title) == null) return;

        I18nManager i18n = I18nManager.getInstance();

        // Simulate score (80-100)
        Random random = new Random();
        // The total score ranges over 80-100 inclusive, and each sub-score over 75-100 inclusive.
        int totalScore = 80 + random.nextInt(21);
        int rhythm = 75 + random.nextInt(26);
        int emotion = 75 + random.nextInt(26);
        int stability = 75 + random.nextInt(26);

        TextView tvTitle = view.findViewById(R.id.tv_score_title);
        TextView tvScore = view.findViewById(R.id.tv_total_score);
        TextView tvRhythmLabel = view.findViewById(R.id.tv_rhythm_label);
        TextView tvEmotionLabel = view.findViewById(R.id.tv_emotion_label);
        TextView tvStabilityLabel = view.findViewById(R.id.tv_stability_label);
        ProgressBar pbRhythm = view.findViewById(R.id.pb_rhythm);
        ProgressBar pbEmotion = view.findViewById(R.id.pb_emotion);
        ProgressBar pbStability = view.findViewById(R.id.pb_stability);

        // Set title
        tvTitle.setText(i18n.t("score.title"));

        // Determine grade
        String grade;
        // Grade thresholds: 95+ is excellent, 90-94 great, 85-89 good, and 80-84 the encouragement
        // text.
        if (totalScore >= 95) grade = i18n.t("score.excellent");
        else if (totalScore >= 90) grade = i18n.t("score.great");
        else if (totalScore >= 85) grade = i18n.t("score.good");
        else grade = i18n.t("score.continue");

        // Animate total score: count up from 0 to final
        animateCountUp(tvScore, totalScore);

        // Animate sub-scores with delay
        animateSubScore(tvRhythmLabel, pbRhythm, i18n.t("score.rhythm"), rhythm, 300);
        animateSubScore(tvEmotionLabel, pbEmotion, i18n.t("score.emotion"), emotion, 600);
        animateSubScore(tvStabilityLabel, pbStability, i18n.t("score.stability"), stability, 900);

        // Fade in and scale up the total score
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(500);
        ScaleAnimation scaleUp = new ScaleAnimation(0.3f, 1f, 0.3f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp.setDuration(500);
        AnimationSet scoreIn = new AnimationSet(true);
        scoreIn.addAnimation(fadeIn);
        scoreIn.addAnimation(scaleUp);
        tvScore.startAnimation(scoreIn);

        // After count-up (~2.5s), change title to grade message
        // This fires after the count-up finishes at about 2.5 s. The isAdded check skips it if the
        // screen has already been left.
        handler.postDelayed(() -> {
            if (tvTitle != null && isAdded()) {
                tvTitle.setText(grade);
                AlphaAnimation gradeFade = new AlphaAnimation(0f, 1f);
                gradeFade.setDuration(300);
                tvTitle.startAnimation(gradeFade);
            }
        }, 2800);

        // Auto-back to idle after DISPLAY_DURATION
        handler.postDelayed(() -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showIdleScreen();
            }
        }, DISPLAY_DURATION);
    }

    /**
     * The count-up has three timed phases. It runs 0 to 70 in 500 ms, then 70 to target-5 by 1300
     * ms, then creeps to the target by 2500 ms. For a target of 90, at 900 ms it shows 70 +
     * 15*400/800 = 77. At 1900 ms it shows 85 + (int)2.5 = 87.
     */
    private void animateCountUp(TextView tv, int targetScore) {
        long startTime = System.currentTimeMillis();
        Runnable countUp = new Runnable() {
            @Override
            public void run() {
                long elapsed = System.currentTimeMillis() - startTime;
                int currentValue;
                if (elapsed < 500) {
                    // Fast start: 0-70
                    currentValue = (int)(elapsed * 70.0 / 500);
                } else if (elapsed < 1300) {
                    // Slow down: 70 -> target - 5
                    long phase2Elapsed = elapsed - 500;
                    int remaining = targetScore - 5 - 70;
                    currentValue = 70 + (int)(remaining * phase2Elapsed / 800.0);
                } else if (elapsed < 2500) {
                    // Creep to target: target - 5 -> target
                    long phase3Elapsed = elapsed - 1300;
                    int startVal = targetScore - 5;
                    currentValue = startVal + (int)(phase3Elapsed * 5.0 / 1200);
                } else {
                    currentValue = targetScore;
                }
                // Clamping keeps rounding from overshooting the target. Posting stops once the
                // target is shown.
                currentValue = Math.min(currentValue, targetScore);
                tv.setText(String.valueOf(currentValue));
                if (currentValue < targetScore) {
                    // Delay depends on phase
                    long delay = currentValue >= targetScore - 5 ? 200 : (currentValue >= 70 ? 30 : 7);
                    handler.postDelayed(this, delay);
                }
            }
        };
        handler.post(countUp);
    }

    /**
     * The label and bar start at 0% immediately. The 1.5 s animation to the target begins after
     * delayMs, so the sub-scores appear at 300, 600 and 900 ms.
     */
    private void animateSubScore(TextView label, ProgressBar pb, String prefix, int target, long delayMs) {
        label.setText(prefix + " 0%");
        pb.setProgress(0);
        handler.postDelayed(() -> {
            ValueAnimator anim = ValueAnimator.ofInt(0, target);
            anim.setDuration(1500);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addUpdateListener(animation -> {
                int val = (int) animation.getAnimatedValue();
                label.setText(prefix + " " + val + "%");
                pb.setProgress(val);
            });
            anim.start();
        }, delayMs);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
    }
}
